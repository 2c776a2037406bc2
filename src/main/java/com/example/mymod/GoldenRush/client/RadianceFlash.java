/*
 * Holds a timed visual event's anchor, direction, strength and seed; age measures time since
 * start, and finished becomes true only once time passes start plus life.
 */
package com.example.mymod.GoldenRush.client;

import net.minecraft.world.phys.Vec3;

/** Short-lived anchor for a release, impact, or phase change. */
record RadianceFlash(RadianceFlash.Kind kind, int entityId, Vec3 center, Vec3 dir,
                     double start, double life, float strength, long seed) {

    enum Kind {
        RUSH_START, RUSH_RING, RUSH_HIT, RUSH_DETONATE, RUSH_END,
        SPEAR_RELEASE, SPEAR_SEAL, SPEAR_SHATTER, PURSUIT_DEPART, JUDGMENT
    }

    double age(double time) {
        return time - start;
    }

    boolean finished(double time) {
        return time > start + life;
    }
}
