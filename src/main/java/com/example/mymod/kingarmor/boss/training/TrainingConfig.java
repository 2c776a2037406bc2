/*
 * Holds one test's settings as an immutable record. sanitized() builds the bounded copy: it clamps
 * the numbers, replaces null enums and passes the nine switches through unchanged.
 */
package com.example.mymod.kingarmor.boss.training;

/**
 * The settings of one training test, as the dummy screen edits them and TrainingGroundManager runs
 * them. The wire layout lives in TrainingDummySnapshotPacket.writeConfig/readConfig, shared by the
 * snapshot and the action packet.
 */
public record TrainingConfig(int durationSeconds, float referenceHealth, float armor, float toughness,
                             int resistanceLevel, int protectionLevel, Mode mode, TargetType targetType,
                             boolean undead, boolean flying, boolean aquatic, boolean lightBlessingCurse,
                             boolean logosAdventSix, boolean simulatedAttacks, boolean retainWeaponDebuffs,
                             boolean showLiveDps, boolean showDamageNumbers) {
    /** A one-minute DPS test against 1000 health with no defences; live DPS and hit numbers shown. */
    public static final TrainingConfig DEFAULT = new TrainingConfig(60, 1000.0F, 0.0F, 0.0F, 0, 0,
            Mode.DPS, TargetType.NORMAL, false, false, false, false, false, false, false, true, true);

    /** DPS measures damage over the duration; KILL times how long the reference health lasts. */
    public enum Mode { DPS, KILL }

    /** How the dummy counts for weapons that treat elites and bosses differently. */
    public enum TargetType { NORMAL, ELITE, BOSS }

    /**
     * The config clamped to the screen's ranges: duration 5..600 s, health 1..10,000,000, armour
     * 0..30, toughness 0..20, Resistance 0..III, Protection 0..IV. Missing enums fall back to the
     * default's, and a non-finite number to the default's value.
     */
    public TrainingConfig sanitized() {
        // Worked example: duration 0 becomes 5, armour 45 becomes 30, Resistance -1 becomes 0 and
        // Protection 9 becomes 4. Integers need no finiteness check, so only the floats go through
        // clamp. DEFAULT already sits inside every range, so sanitizing it gives an equal config.
        return new TrainingConfig(
                Math.max(5, Math.min(600, durationSeconds)),
                clamp(referenceHealth, 1.0F, 10_000_000.0F, DEFAULT.referenceHealth),
                clamp(armor, 0.0F, 30.0F, DEFAULT.armor),
                clamp(toughness, 0.0F, 20.0F, DEFAULT.toughness),
                Math.max(0, Math.min(3, resistanceLevel)),
                Math.max(0, Math.min(4, protectionLevel)),
                mode == null ? DEFAULT.mode : mode,
                targetType == null ? DEFAULT.targetType : targetType,
                undead, flying, aquatic, lightBlessingCurse, logosAdventSix, simulatedAttacks,
                retainWeaponDebuffs, showLiveDps, showDamageNumbers);
    }

    private static float clamp(float value, float min, float max, float fallback) {
        // NaN and both infinities take the fallback rather than a bound: an infinite
        // referenceHealth becomes 1000, not 10,000,000, while a finite 2e7 is clamped to
        // 10,000,000.
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
