/*
 * Static helpers for the shield logic, each computed from its arguments alone with no shared
 * state.
 */
package com.example.mymod.shield;

/** Pure recovery, attunement, and cooldown arithmetic. */
public final class KersainRules {
    public static final int PULSE_TICKS = 5, REWIND_INTERVAL = 20,
            BOON_TICKS = 100, RECENT_ATTACK_TICKS = 600;
    public static final double TARGET_RANGE = 32.0;

    private KersainRules() {}

    public static boolean shouldBegin(float current, float max, float accepted,
                                      boolean active, boolean aftermath, long remaining) {
        // Begins only when health after the hit would fall below 30% of max; e.g. max 20, health
        // 10, hit 5 leaves 5, which is under 6.
        return !active && !aftermath && remaining <= 0 && Float.isFinite(accepted)
                && accepted > 0 && current > 0 && current - accepted < max * 0.30f;
    }

    public static float sparedDamage(float incoming, float currentHealth) {
        // Leaves at least 1 damage and never spares more than current health; e.g. a hit of 8 at
        // health 5 spares 5.
        return Math.max(0f, Math.min(currentHealth, incoming - 1f));
    }

    public static float healingPulse(float maxHealth) {
        return Math.max(0f, maxHealth * 0.05f);
    }

    public static int cooldown(boolean deepAttunement) { return deepAttunement ? 1000 : 1200; }

    public static long reduced(long remaining, double fraction) {
        if (remaining <= 0) return 0;
        // Rounds up and never returns below 1, so a running timer is shortened but not cleared;
        // e.g. 7 at 0.5 gives 4.
        return Math.max(1, (long) Math.ceil(remaining * (1 - fraction)));
    }

    public static float actualHealing(float before, float after) {
        return Float.isFinite(after) ? Math.max(0f, after - before) : 0f;
    }

    /**
     * Scales accepted damage by the share of health above originalHealth within the pool of
     * health plus absorption.
     */
    public static float overflow(float accepted, float health, float absorption, float originalHealth) {
        double pool = (double) health + Math.max(0f, absorption);
        if (pool <= 0 || !Float.isFinite(accepted) || accepted <= 0) return 0;
        // E.g. accepted 10, health 15, absorption 5, original 10: pool 20, share 5/20, result 2.5.
        double healthDamage = accepted * Math.min(1, Math.max(0, (double) health - originalHealth) / pool);
        return (float) healthDamage;
    }
}
