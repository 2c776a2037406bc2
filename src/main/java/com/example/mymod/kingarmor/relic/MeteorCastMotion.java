/*
 * Two clamped easing curves that map [0, 1] onto [0, 1]: traverse is symmetric and ascent is
 * front-loaded.
 */
package com.example.mymod.kingarmor.relic;

public final class MeteorCastMotion {
    private MeteorCastMotion() {
    }

    /** Smoothstep easing over [0, 1]. */
    public static double traverse(double elapsed) {
        double progress = Math.max(0.0, Math.min(1.0, elapsed));
        // An input of 0.25 gives 0.15625; 0.5 gives exactly 0.5.
        return progress * progress * (3.0 - 2.0 * progress);
    }

    /** Cubic ease-out over [0, 1]. */
    public static double ascent(double elapsed) {
        double progress = Math.max(0.0, Math.min(1.0, elapsed));
        double inverse = 1.0 - progress;
        // An input of 0.5 maps to 0.875.
        return 1.0 - inverse * inverse * inverse;
    }
}
