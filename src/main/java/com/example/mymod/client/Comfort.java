package com.example.mymod.client;

/**
 * Softened versions of full-screen flashes, view shakes and FOV punches, used when the player
 * has asked for reduced effects. A single place for the numbers keeps every effect reduced the
 * same way.
 */
public final class Comfort {
    /** Fraction of a full-screen flash kept when effects are reduced. */
    static final float FLASH_KEEP = 0.3f;

    /** Ceiling on a reduced flash, in addition to {@link #FLASH_KEEP}. */
    static final float FLASH_CAP = 0.15f;

    /** Fraction of a view shake kept when effects are reduced. */
    static final double SHAKE_KEEP = 0.2;

    /** Share of a FOV punch's distance from 1.0 kept when effects are reduced. */
    static final double FOV_KEEP = 0.35;

    private Comfort() {}

    /**
     * Returns false while the config is not loaded, so effects stay at full strength.
     */
    public static boolean reduced() {
        return ClientPrefs.reduceEffects();
    }

    /** For a full-screen overlay's alpha. Attenuates instead of zeroing. */
    public static float flash(float alpha) {
        return flash(alpha, reduced());
    }

    /**
     * Takes the flag directly, so the numbers can be worked out without reading the config.
     */
    static float flash(float alpha, boolean reduced) {
        // The cap only applies above alpha 0.5. For example, 1.0 gives 0.15 and 0.4 gives 0.12.
        return reduced ? Math.min(alpha * FLASH_KEEP, FLASH_CAP) : alpha;
    }

    /** For the magnitude of a camera shake. */
    public static double shake(double amount) {
        return shake(amount, reduced());
    }

    static double shake(double amount, boolean reduced) {
        // For example, a shake of 2.0 becomes 0.4.
        return reduced ? amount * SHAKE_KEEP : amount;
    }

    /** For a FOV multiplier: scales down its distance from 1.0. */
    public static double fov(double delta) {
        return fov(delta, reduced());
    }

    /**
     * For example, 1.2 becomes 1.07 and 0.8 becomes 0.93. A value of 1.0 is unchanged either way.
     */
    static double fov(double delta, boolean reduced) {
        // The value rides on top of 1.0, so soften the part beyond it, not the whole value.
        return reduced ? 1.0 + (delta - 1.0) * FOV_KEEP : delta;
    }
}
