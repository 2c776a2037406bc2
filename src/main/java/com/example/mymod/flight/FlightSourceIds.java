/*
 * String keys for flight sources: the two minecraft ids are answered from the game mode by
 * FlightSourceManager, and the rest get the fantasyweapons namespace through id().
 */
package com.example.mymod.flight;

public final class FlightSourceIds {
    public static final String VANILLA_CREATIVE = "minecraft:creative";
    public static final String VANILLA_SPECTATOR = "minecraft:spectator";
    public static final String AZURE_COMMAND = id("azure_command");
    public static final String GODFORM_AZURE = id("godform_azure");
    public static final String VOID_WALKER = id("void_walker");
    public static final String YING_JIE_THREE_FLOWERS = id("ying_jie_three_flowers");
    public static final String YING_JIE_DALUO = id("ying_jie_daluo");
    public static final String TIANSHU_FORMATION = id("tianshu_formation");

    private FlightSourceIds() {
    }

    /**
     * For example, id("void_walker") gives "fantasyweapons:void_walker".
     */
    private static String id(String name) {
        return "fantasyweapons:" + name;
    }
}
