package com.example.mymod.prototype;

import net.minecraft.world.phys.Vec3;

/**
 * A playable motion timeline: length, beat grid, positions and per-frame poses.
 */
public interface MotionTimeline {
    int length();

    /** Beat boundaries in art frames. */
    int[] beats();

    /** Cast-time world position. */
    Vec3 origin();

    Vec3 anchor();

    ProtoChoreo.Frame frame(double focused, double gameAge);

    /** Visual time at an in-art frame, derived from the beats. */
    default double visual(double frame) {
        return ProtoChoreo.visual(beats(), frame);
    }

    default boolean hasPrevious() {
        return false;
    }

    /** Flight value for a stroke at the given phase. */
    default double flight(int idx, double phase) {
        return 0.0;
    }

    /** Smear anchor for a stroke; the weapon's grip by default. */
    default Vec3 smearAnchor(int idx, ProtoChoreo.Weapon w) {
        return w.grip();
    }

    /** Smear span for a stroke at the given phase. */
    default double smearSpan(int idx, double q) {
        // The same 3.0 applies to every stroke and phase.
        return 3.0;
    }

    /** A smear is visible only while its span is positive. */
    default boolean smearVisible(int idx, double q) {
        // Zero and negative spans both hide the smear. Overriding smearSpan alone also changes
        // this result.
        return smearSpan(idx, q) > 0;
    }

    /** Whether the weapon renders for this stroke. */
    default boolean weaponVisible(int idx) {
        return true;
    }
}
