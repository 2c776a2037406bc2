package com.example.mymod.prototype.usurper;

import net.minecraft.world.phys.Vec3;

/**
 * A cast's playback: its sampled poses and the per-time hooks the choreography
 * reads. Every hook but {@link #poses()} has a neutral default.
 */
public interface UsurperScript {
    /**
     * The only hook with no default.
     */
    double[][] poses();
    /**
     * Null by default.
     */
    default double[][] body() { return null; }
    default double written() { return 0; }
    /** Root position for time t; the cast's origin by default. */
    default Vec3 root(UsurperChoreo.Cast c, double t) { return c.origin(); }
    /**
     * turn, charge, holy and wings all default to zero.
     */
    default float turn(UsurperChoreo.Cast c, double t) { return 0; }
    default double height(double t) { return 0; }
    /** Offset carried on top of the root: the height for time t when positive. */
    default Vec3 carry(UsurperChoreo.Cast c, double t) { double h = height(t); return h > 0 ? new Vec3(0, h, 0) : Vec3.f_82478_; }
    /** Body facing yaw for time t (deg); the cast's yaw by default. */
    default float facing(UsurperChoreo.Cast c, double t) { return c.yaw(); }
    /** Body tilt for time t; zero by default. */
    default float tilt(UsurperChoreo.Cast c, double t) { return 0; }
    default float charge(double t) { return 0; }
    default float holy(double t) { return 0; }
    default float wings(double t) { return 0; }
    /** Divinity for time t given the sampled scale; the scale itself by default. */
    default float divinity(double t, float scale) { return scale; }
    /** Reach for the given value; unchanged by default. */
    default double reach(double t) { return t; }
    /** Cut value for the given index; 7 by default. */
    default float cut(int index) { return 7f; }
    /** Per-tick side effects while the cast plays. Default no-op. */
    default void tick(UsurperEntity body, UsurperChoreo.Cast cast,
                      int sample, UsurperFrame frame) {}
}
