package com.example.mymod.prototype.usurper;

/**
 * Pure transitions of the history clock. State is {@code [strain, borrow]}.
 */
public final class UsurperHistory {

    public static final float STRAIN_FULL = 960.0f;
    public static final float TIME_FULL = 9600.0f;
    public static final float BANK_FULL = 0.03f;
    public static final float BOOST_MAX = 2.0f;

    private UsurperHistory() {}

    /** One tick: the borrow is repaid into the strain at a boosted rate, and the
     * strain stays clamped below {@code open} (strictly below when not geared). */
    public static void tick(float[] state, boolean geared, float open) {
        float strain = state[0];
        float borrow = state[1];
        // Geared strain rises by 1/9600 per tick, so each unit of strain takes 9600 ticks.
        float rate = 1.0f / TIME_FULL;
        // Repayment speed scales with the borrow: a borrow of 0.015 gives boost 1.0, and 0.03 or
        // more reaches the 2.0 cap.
        float boost = Math.min(BOOST_MAX, BOOST_MAX * (borrow / BANK_FULL));
        float spend = Math.min(borrow, rate * boost);
        borrow -= spend;
        // Ungeared strain stops 0.001 short of open.
        strain = Math.min(geared ? open : open - 0.001f, strain + (geared ? rate : 0.0f) + spend);
        state[0] = strain;
        // Borrow is capped by the room left below open and never goes negative.
        state[1] = Math.min(borrow, Math.max(0.0f, open - strain));
    }

    public static float strike(float strain, float rate, float elapsed, float held, float open) {
        return strike(strain, rate, elapsed, held, open, 1.0f);
    }

    /** New borrow after a strike, capped by the room left below {@code open}. */
    public static float strike(float strain, float rate, float elapsed, float held, float open, float io) {
        // Example: strain 0.5, open 1, rate 0, elapsed 480, held 240 and io 1 give 240 / 960 =
        // 0.25.
        return Math.min(Math.max(0.0f, open - strain), rate + Math.min(elapsed, held) / (STRAIN_FULL * Math.max(1.0f, io)));
    }

    /** +0.4 per participant beyond the first. */
    public static float partyScale(int participants) {
        return 1.0f + 0.4f * Math.max(0, participants - 1);
    }
}
