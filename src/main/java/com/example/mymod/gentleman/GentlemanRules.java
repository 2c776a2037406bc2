/*
 * Holds the encounter's tuning constants and three small formulas: a blessing-tip position rotated
 * by yaw, duel health scaled by party size, and a grace radius that shrinks over the defense
 * phase. Tick values count game ticks; for example, DEFENSE_TICKS of 3,600 lasts three minutes at
 * Minecraft's 20 ticks per second.
 */
package com.example.mymod.gentleman;

import net.minecraft.world.phys.Vec3;

/** Tuning values for the Gentleman encounter. */
public final class GentlemanRules {
    private GentlemanRules() {}

    public static final int STAGING_TICKS = 200;
    public static final int DEFENSE_TICKS = 3_600;
    public static final int RESPONSE_TICKS = 400;

    public static final int RISE_TICK = 40;
    public static final int BLOOM_TICK = 240;
    public static final int BLESS_TICKS = 70;
    public static final int BLESS_HEAL_TICK = 44;
    public static final int SALUTE_TICKS = 48;
    public static final int DUEL_OPENING = 118;
    /**
     * Offset of the tip from the center before rotation; TIP_Y is added without rotation.
     */
    private static final double TIP_X = -0.328;
    private static final double TIP_Y = 4.893;
    private static final double TIP_Z = -0.292;
    public static final int FINALE_TICKS = 230;

    /**
     * DEFENSE_HEALTH and DUEL_HEALTH are equal here, and only DUEL_HEALTH is scaled by duelHealth.
     */
    public static final double DEFENSE_HEALTH = 500.0;
    public static final double DUEL_HEALTH = 500.0;
    public static final double DUEL_ARMOR = 20.0;
    public static final double DUEL_TOUGHNESS = 10.0;
    public static final double CHOSEN_HEALTH = 100.0;
    public static final double CHOSEN_ARMOR = 2.0;

    public static final double SPAWN_RADIUS_MIN = 40.0;
    public static final double SPAWN_RADIUS_MAX = 46.0;
    public static final double SPAWN_CLEARANCE = 10.0;
    public static final double INTERCEPT_RANGE = 6.0;
    public static final double CAP_PER_EXTRA_PLAYER = 0.35;

    /* Elite wave. */
    public static final double ELITE_HEALTH = 100.0;
    public static final double ELITE_ARMOR = 8.0;
    public static final double ELITE_TOUGHNESS = 2.0;
    public static final double ELITE_DAMAGE = 9.0;
    public static final double ELITE_METEOR_RANGE = 36.0;
    public static final int ELITE_FIRST_METEOR = 400;
    public static final int ELITE_METEOR_COOLDOWN = 800;
    public static final float ELITE_METEOR_CHANCE = 0.04F;
    public static final int ELITE_SKILL_GAP = 100;
    public static final double ELITE_THRUST_REACH = 11.0;
    public static final double ELITE_THRUST_DAMAGE = 10.0;
    public static final int ELITE_THRUST_COOLDOWN = 160;
    public static final int ELITE_LEAP_COOLDOWN = 240;
    public static final double ELITE_HEAL = 0.05;

    public static final double PILGRIM_HEALTH = 16.0;
    public static final double PILGRIM_SPEED = 0.27;
    public static final double PILGRIM_REACH = 2.4;
    public static final int PILGRIM_WINDUP = 30;
    public static final float PILGRIM_DAMAGE = 14.0F;
    public static final int PILGRIM_RECOVER = 40;
    public static final int PILGRIM_STAGGER = 16;

    public static final double PRIEST_HEALTH = 30.0;
    public static final double PRIEST_SPEED = 0.22;
    public static final double BELL_RADIUS = 10.0;
    public static final int BELL_WINDUP = 24;
    public static final int BELL_COOLDOWN = 200;
    public static final int BELL_HASTE_TICKS = 120;
    public static final double BELL_HASTE = 0.3;

    public static final double WINDMILL_HEALTH = 160.0;
    public static final double WINDMILL_SPEED = 0.13;
    public static final int WINDMILL_WINDUP = 30;
    public static final int WINDMILL_EXPOSED = 70;
    public static final int WINDMILL_COOLDOWN = 80;
    public static final float WINDMILL_SLAM_DAMAGE = 14.0F;
    public static final float WINDMILL_SLAM_KNIGHT_DAMAGE = 16.0F;
    public static final double WINDMILL_SLAM_LENGTH = 6.5;
    public static final double WINDMILL_SLAM_WIDTH = 5.0;
    public static final float WINDMILL_CLOSED_TAKEN = 0.35F;
    public static final float WINDMILL_EXPOSED_TAKEN = 1.6F;

    public static final double STEED_CHARGE_STEP = 0.25;
    public static final double STEED_GALLOP_SPEED = 0.80;
    public static final double STEED_WALK_SPEED = 0.22;
    public static final double STEED_ENTRY_RADIUS = 44.0;
    public static final double STEED_REAR_OFFSET = 2.6;
    public static final double STEED_TRAMPLE_WIDTH = 1.9;
    public static final float STEED_TRAMPLE_DAMAGE = 4.0F;
    public static final double STEED_TRAMPLE_KNOCKBACK = 1.1;
    public static final double STEED_STOMP_RADIUS = 7.5;
    public static final float STEED_STOMP_DAMAGE = 6.0F;
    public static final double STEED_STOMP_KNOCKBACK = 1.8;
    public static final double STEED_STATION_DISTANCE = 40.0;

    public static final double GRACE_RADIUS_START = 30.0;
    public static final double GRACE_RADIUS_END = 4.0;
    public static final double GRACE_SLOW = 0.40;
    public static final int DROWN_FROM = 1_400;

    /**
     * Rotates the (TIP_X, TIP_Z) offset about the vertical axis by -yaw and adds it to the center.
     * Example: yaw 0 gives center + (-0.328, 4.893, -0.292); yaw 90 gives sin -1 and cos 0, so x =
     * -0.292 × -1 = 0.292 and z = 0.328 × -1 = -0.328, giving center + (0.292, 4.893, -0.328).
     */
    public static Vec3 blessTip(Vec3 center, float yaw) {
        double radians = Math.toRadians(-yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return center.m_82520_(
                TIP_X * cos + TIP_Z * sin,
                TIP_Y,
                -TIP_X * sin + TIP_Z * cos);
    }

    /** Duel health grows by 40% for each participant beyond the first. */
    public static double duelHealth(int participants) {
        // Example: 1 participant gives 500 and 3 give 500 × 1.8 = 900; zero or negative counts are
        // clamped to the base 500.
        return DUEL_HEALTH * (1.0 + 0.4 * Math.max(0, participants - 1));
    }

    /** Shrinks linearly from the start to the end radius over the defense phase. */
    public static double graceRadius(double elapsed) {
        // Progress is clamped to 0..1 of DEFENSE_TICKS, so the radius stays between 30 and 4.
        // Example: elapsed 1,800 gives 0.5 and a radius of 30 + (4 − 30) × 0.5 = 17, while elapsed
        // 5,000 gives 4.
        double progress = Math.max(0.0, Math.min(1.0, elapsed / DEFENSE_TICKS));
        return GRACE_RADIUS_START + (GRACE_RADIUS_END - GRACE_RADIUS_START) * progress;
    }
}
