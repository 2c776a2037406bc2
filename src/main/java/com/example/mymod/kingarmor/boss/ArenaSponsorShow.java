package com.example.mymod.kingarmor.boss;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry and timing of the sponsor show: the flight from a thrower point,
 * offset from the arena centre, toward the centre, plus the tick constants of
 * its phases.
 */
public final class ArenaSponsorShow {
    private ArenaSponsorShow() {}

    /** Offset of the thrower from the arena centre. */
    public static final Vec3 THROWER = new Vec3(-34, 215, 70);
    /** How far behind the thrower the flight starts. */
    public static final double BEHIND = 96;
    /** Ticks before the flight starts. */
    public static final int WINDUP = 80;
    /** Flight speed in blocks per tick. */
    public static final double SPEED = 18.0;

    public static final int MOTHER_TICKS = 200;
    public static final int ASH_TICKS = 400;

    public static final int GAZE_AT = 60;
    public static final int GAZE_HOLD = 150;
    public static final int GAZE_SHOW = 270;
    public static final int GAZE_WEAKEN = 200;
    public static final int COUNTER_BEFORE = 14;
    public static final int COUNTER_SHOW = 180;
    public static final int COUNTER_SHATTER = 90;

    public static final Vec3 GAZE_EYE = new Vec3(0, 55, -78);
    public static final double GAZE_RADIUS = 34.0;

    /** The thrower's position for an arena centred at {@code center}. */
    public static Vec3 thrower(Vec3 center) {
        // The thrower sits at the centre plus (-34, 215, 70).
        return center.m_82549_(THROWER);
    }

    /** The line of flight: thrower → arena. */
    public static Vec3 direction(Vec3 center) {
        // A unit vector pointing from the thrower toward the centre.
        return center.m_82546_(thrower(center)).m_82541_();
    }

    /** Where the flight starts: {@link #BEHIND} blocks behind the thrower on the line of flight. */
    public static Vec3 origin(Vec3 center) {
        // Subtracting moves the start away from the centre, so the flight passes the thrower on
        // its way in.
        return thrower(center).m_82546_(direction(center).m_82490_(BEHIND));
    }

    /** The tick at which the flight reaches {@code center}. */
    public static int landing(Vec3 center) {
        // The flight distance is |THROWER| + 96 ≈ 228.65 + 96 = 324.65, whatever the centre.
        // 324.65 / 18 ≈ 18.04 rounds up to 19, so landing is 80 + 19 = 99.
        return WINDUP + (int) Math.ceil(origin(center).m_82554_(center) / SPEED);
    }
}
