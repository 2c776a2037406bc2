/*
 * Holds the string keys for action locks, each built by prefixing a path with the mod namespace.
 * For example, METEOR_FALL becomes "fantasyweapons:meteor_fall".
 */
package com.example.mymod.action;

public final class ActionLockIds {
    public static final String YING_JIE_DALUO = id("ying_jie_daluo");
    public static final String METEOR_FALL = id("meteor_fall");
    public static final String IRON_CAVALRY = id("iron_cavalry");
    public static final String VOID_WALKER = id("void_walker");
    public static final String VICTORY_ULTIMATE = id("victory_ultimate");
    public static final String VICTORY_SELF_CHARGE = id("victory_self_charge");
    public static final String TIANSHU_FORMATION = id("tianshu_formation");
    public static final String DORIA_RITUAL = id("doria_ritual");
    public static final String YUKONG_AIR_STEP = id("yukong_air_step");
    public static final String DRAGON_ALL_HEAR = id("dragon_all_hear");
    public static final String GLAIVE_IMPALED = id("glaive_impaled");

    private ActionLockIds() {
    }

    /**
     * The manager compares ids with equals and orders them as strings, so the namespace prefix is
     * part of every comparison.
     */
    private static String id(String path) {
        return "fantasyweapons:" + path;
    }
}
