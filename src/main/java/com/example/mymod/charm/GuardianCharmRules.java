/*
 * Pure rules with no game state: cooldown arithmetic in game ticks, the experience cost of a
 * remaining cooldown, shield gain and absorption, the suppression threshold, and fixed damage,
 * radius, duration and attribute values. Shield inputs are sanitized so that NaN, infinite or
 * negative values behave as zero.
 */
package com.example.mymod.charm;

/** Pure timing, duration, and modifier rules for the Guardian Charm. */
public final class GuardianCharmRules {
    public static final int SUPPRESSION_THRESHOLD = 5;
    public static final int SECOND_ATTUNEMENT_SUPPRESSION_THRESHOLD = 4;
    public static final float SPECIAL_SUPPRESSION_PRIMARY_DAMAGE = 2.0F;
    public static final float SPECIAL_SUPPRESSION_AREA_DAMAGE = 1.0F;
    public static final int SPECIAL_SUPPRESSION_RADIUS = 3;
    public static final int SPECIAL_SUPPRESSION_AREA_EFFECT_TICKS = 80;
    public static final float FIFTH_ATTUNEMENT_PRIMARY_DAMAGE = 3.0F;
    public static final float FIFTH_ATTUNEMENT_AREA_DAMAGE = 2.0F;
    public static final int FIFTH_ATTUNEMENT_RADIUS = 4;
    public static final int FIFTH_ATTUNEMENT_AREA_EFFECT_TICKS = 160;
    public static final float STARWARD_SHIELD_PER_FULL_HEAL = 2.0F;
    public static final float STARWARD_SHIELD_MAX = 10.0F;
    public static final float SIXTH_ATTUNEMENT_SHIELD_MAX = 20.0F;
    public static final int SIXTH_ATTUNEMENT_DURATION_TICKS = 400;
    public static final int STARVEIL_DURATION_TICKS = 80;
    public static final float STARVEIL_DAMAGE_MULTIPLIER = 0.75F;

    public static final double MOVEMENT_SPEED_BONUS = 0.05D;
    public static final double ATTACK_SPEED_BONUS = 0.05D;
    public static final double ARMOR_BONUS = 2.0D;
    public static final double THIRD_ATTUNEMENT_MOVEMENT_SPEED_BONUS = 0.075D;
    public static final double THIRD_ATTUNEMENT_ATTACK_SPEED_BONUS = 0.075D;
    public static final double THIRD_ATTUNEMENT_ARMOR_BONUS = 3.0D;

    private GuardianCharmRules() {}

    /**
     * Never negative: an end at or before now gives 0, which callers treat as off cooldown.
     */
    public static long remainingCooldown(long nowGameTime, long cooldownUntilGameTime) {
        return Math.max(0L, cooldownUntilGameTime - nowGameTime);
    }

    /** One experience point per started second of remaining cooldown. */
    public static int requiredExperience(long nowGameTime, long cooldownUntilGameTime) {
        // Rounds up to whole 20-tick seconds; for example, 41 remaining ticks gives (41 + 19) / 20
        // = 3.
        long remaining = remainingCooldown(nowGameTime, cooldownUntilGameTime);
        if (remaining <= 0L) return 0;
        // The min keeps a very long remainder from overflowing the int cast.
        return (int) Math.min(Integer.MAX_VALUE, (remaining + 19L) / 20L);
    }

    public static final int PASSIVE_RECOVERY_INTERVAL_TICKS = 200;
    /**
     * At 20 ticks per second this is 1200 seconds, so a full resurgence cooldown costs 1200
     * experience through requiredExperience.
     */
    public static final int RESURGENCE_COOLDOWN_TICKS = 24000;

    /**
     * Uses the default cap of STARWARD_SHIELD_MAX, which is 10.
     */
    public static float addStarwardShield(float current) { return addStarwardShield(current, STARWARD_SHIELD_MAX); }

    /** Adds one shield step to the current shield, capped at the given maximum. */
    public static float addStarwardShield(float current, float cap) {
        current = finiteNonNegative(current);
        // For example, current 9.5 with cap 10 gives min(10, 11.5) = 10, and a NaN current counts
        // as 0, giving 2.
        return Math.min(Math.max(0.0F, finiteNonNegative(cap)), current + STARWARD_SHIELD_PER_FULL_HEAL);
    }

    public record ShieldAbsorption(float remainingShield, float remainingDamage, float absorbedDamage) {}

    public static int suppressionThreshold(boolean secondAttunement) {
        // The second attunement lowers the threshold from 5 to 4.
        return secondAttunement ? SECOND_ATTUNEMENT_SUPPRESSION_THRESHOLD : SUPPRESSION_THRESHOLD;
    }

    public static ShieldAbsorption absorbStarwardShield(float shield, float damage) {
        // Clamps the incoming shield to 20 first, so a larger value never absorbs more than 20.
        // For example, shield 3 and damage 5 leave 0 shield and 2 damage, with 3 absorbed.
        shield = Math.min(SIXTH_ATTUNEMENT_SHIELD_MAX, finiteNonNegative(shield));
        damage = finiteNonNegative(damage);
        float absorbed = Math.min(shield, damage);
        return new ShieldAbsorption(shield - absorbed, damage - absorbed, absorbed);
    }

    /** Treats NaN, infinite and negative values as zero. */
    private static float finiteNonNegative(float value) {
        // Used by every shield rule, so neither the cap nor the result can go negative or become
        // NaN.
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }
}
