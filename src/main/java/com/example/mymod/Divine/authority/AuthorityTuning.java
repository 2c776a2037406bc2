/*
 * Balance constants for the powers, grouped by feature: veto, ignition, apostle beam and judgment,
 * colossus rise, attacks and walking, terrain probing, and slowdown and seating.
 */
package com.example.mymod.Divine.authority;

/** 神之权柄的平衡常量。 */
public final class AuthorityTuning {
    // 否决
    public static final double VETO_RADIUS = 48.0;
    public static final double VETO_SIGHT = 64.0;
    /**
     * A ratio rather than a flat amount; 0.15 is fifteen percent.
     */
    public static final double VETO_BOSS_RATIO = 0.15;
    public static final int VETO_MAX_MARKS = 12;

    // 点燃与蔓延
    public static final int IGNITE_TICK = 12, IGNITE_CHAIN = 8, IGNITE_SPREAD_DELAY = 3;
    /**
     * IGNITE_RATIO and IGNITE_BOSS_CAP are multipliers, not distances, unlike IGNITE_RADIUS beside
     * them.
     */
    public static final double IGNITE_RADIUS = 16.0, IGNITE_RATIO = 1.5, IGNITE_BOSS_CAP = 0.08;
    public static final double IGNITE_SPREAD_RADIUS = 12.0;

    // 使徒射线、拦截与审判
    public static final int APOSTLE_BEAM_INTERVAL = 20, APOSTLE_RECENT_TICKS = 200;
    public static final int APOSTLE_INTERCEPT_INTERVAL = 5;
    public static final int JUDGMENT_DELAY = 30;
    public static final double APOSTLE_BEAM_DAMAGE = 12.0, APOSTLE_RECENT_RANGE = 64.0;
    public static final double APOSTLE_SEARCH_RANGE = 32.0, APOSTLE_INTERCEPT_RADIUS = 6.0;
    public static final double JUDGMENT_SIGHT = 128.0, JUDGMENT_SEARCH_RANGE = 48.0;
    public static final double JUDGMENT_RADIUS = 8.0, JUDGMENT_DAMAGE = 60.0;

    // 巨像升起、下沉与骑乘
    public static final int RISE_TICKS = 140, SINK_TICKS = 110, KEY_INTERVAL = 2, MAX_RIDERS = 4;
    // 巨像攻击
    public static final int STRIKE_COOLDOWN = 20, GREAT_COOLDOWN = 200, GREAT_MIN_CHARGE = 20;
    /**
     * GREAT_FULL_CHARGE sits 40 above GREAT_MIN_CHARGE, which is the span between a minimal and a
     * full great charge.
     */
    public static final int GREAT_FULL_CHARGE = 60, GREAT_ROOT_TICKS = 60;
    public static final int STRIKE_LAND = 9, GREAT_LAND = 16;
    public static final int RETURN_TICKS = 70;
    public static final double COLOSSUS_ATTACK_RANGE = 256.0;
    public static final double STRIKE_DAMAGE = 24.0, STRIKE_RADIUS = 4.0;
    public static final double GREAT_DAMAGE_MIN = 40.0, GREAT_DAMAGE_MAX = 120.0;
    public static final double GREAT_RADIUS_MIN = 10.0, GREAT_RADIUS_MAX = 18.0;

    // 行走
    public static final double PACE_FAST = 1.0;
    /**
     * Pace rates are fractions of PACE_FAST: acceleration is slowest at 1/120, coasting is faster
     * at 1/60, and braking is fastest at 1/24.
     */
    public static final double PACE_ACCEL = 1.0 / 120.0;
    public static final double PACE_COAST = 1.0 / 60.0;
    public static final double PACE_BRAKE = 1.0 / 24.0;
    public static final double TURN_RATE = 0.6, OBSTACLE_LOOKAHEAD = 32.0, MAX_RISE = 30.0;
    public static final double START_GROUND_TOLERANCE = 3.0;
    public static final float RIDER_HEAL = 2.0f;
    public static final int RIDER_HEAL_INTERVAL = 40;

    // 地形探测与释放落点
    public static final int TERRAIN_PROBE = 48, RELEASE_SEARCH_RADIUS = 8, OBSTACLE_ANGLE_STEP = 15;

    // 减速与其他状态
    public static final int ROOT_SLOW_AMPLIFIER = 255, BOSS_SLOW_AMPLIFIER = 1;
    /**
     * Ranges here vary widely, from 24 for BOARD_RANGE up to 2,400 for FAR_MOON_RANGE.
     */
    public static final double FAR_MOON_RANGE = 2_400.0;
    public static final float NOTICED_WOUND = 60.0f;
    public static final double HEED_RANGE = 48.0, FLEE_RANGE = 56.0;
    public static final double RIPEN_RANGE = 40.0, BOARD_RANGE = 24.0;
    // 座位间距与释放位置
    public static final double SEAT_SPACING = 0.9, RELEASE_SIDE = 6.0, INTERCEPT_PADDING = 0.5;

    private AuthorityTuning() {}
}
