/*
 * Holds one player's counter and form as a state machine that cycles ORIGINAL, ENTERING,
 * MANIFESTED, COLLAPSING, RETURNING and back to ORIGINAL. The counter bao rises only in ORIGINAL,
 * through passive ticks capped at 107 and through cultivate. The step to 108 stores the original
 * body and starts entry. Out-of-phase transition calls return false or 0 and leave the state
 * unchanged, while malformed arguments throw. snapshot and restore convert to and from Snapshot,
 * and restore enforces the same per-phase field rules that the transitions produce.
 */
package com.example.mymod.baoshi;

/** Complete persistent/runtime state of one player's passive accumulation and form. */
public final class BaoshiBodyState {
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_BAO = 108;
    /**
     * One below MAX_BAO, so passive gain alone never triggers entry; the last point has to come
     * from cultivate.
     */
    public static final int PASSIVE_CAP = 107;
    /**
     * 12000 ticks. Passive gain from 0 reaches PASSIVE_CAP after exactly this many ticks.
     */
    public static final int PASSIVE_FILL_TICKS = 20 * 60 * 10;
    public static final float FORM_MAX_HEALTH = 108.0F;
    public static final double RETURN_RADIUS = 8.0D;

    public enum Phase { ORIGINAL, ENTERING, MANIFESTED, COLLAPSING, RETURNING }

    public record OriginalBody(float health, float maxHealth, int food, float saturation, float exhaustion) {
        public OriginalBody {
            // Rejects any snapshot that could not be restored later: health must be in (0,
            // maxHealth], food in 0..20, saturation in 0..food, exhaustion non-negative, and every
            // float finite.
            if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || health <= 0.0F || maxHealth <= 0.0F || health > maxHealth || food < 0 || food > 20 || !Float.isFinite(saturation) || saturation < 0.0F || saturation > food || !Float.isFinite(exhaustion) || exhaustion < 0.0F) {
                throw new IllegalArgumentException("Invalid original body snapshot");
            }
        }

        /**
         * Clamps raw player values into the constructor's ranges instead of throwing. For example,
         * food 25 and saturation 30 become 20 and 20, and health 50 with max 40 becomes 40. It
         * returns null only when health or max is non-finite or not positive.
         */
        public static OriginalBody capture(float health, float maxHealth, int food, float saturation, float exhaustion) {
            if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || health <= 0.0F || maxHealth <= 0.0F) return null;
            int cleanFood = Math.max(0, Math.min(20, food));
            float cleanSaturation = Float.isFinite(saturation) ? Math.max(0.0F, Math.min(cleanFood, saturation)) : 0.0F;
            float cleanExhaustion = Float.isFinite(exhaustion) ? Math.max(0.0F, exhaustion) : 0.0F;
            return new OriginalBody(Math.min(health, maxHealth), maxHealth, cleanFood, cleanSaturation, cleanExhaustion);
        }

        /**
         * Caps the saved health to the player's current maximum. For example, a saved 17 with a
         * current max of 10 gives 10.
         */
        public float restoredHealth(float actualMaximum) {
            requirePositiveFinite(actualMaximum);
            return Math.min(this.health, actualMaximum);
        }
    }

    public record Snapshot(int version, Phase phase, int bao, int passiveRemainder, float formHealth, OriginalBody original, float lethalDamage, boolean retaliationClaimed) {
    }

    private Phase phase = Phase.ORIGINAL;
    private int bao;
    private int passiveRemainder;
    private float formHealth;
    private OriginalBody original;
    private float lethalDamage;
    private boolean retaliationClaimed;

    public Phase phase() { return this.phase; }
    public int bao() { return this.bao; }
    public float formHealth() { return this.formHealth; }
    public OriginalBody original() { return this.original; }
    public float lethalDamage() { return this.lethalDamage; }

    /**
     * Uses fixed-point accrual: each tick adds PASSIVE_CAP units, and every PASSIVE_FILL_TICKS
     * units give one bao. For example, 120 ticks from 0 give 12840 units, which is bao 1 with
     * remainder 840. The long math keeps large tick counts from overflowing. The remainder stays
     * below PASSIVE_FILL_TICKS, as restore requires, and it is zeroed once the cap is reached.
     */
    public void accumulatePassive(int ticks) {
        if (ticks < 0) throw new IllegalArgumentException("Negative ticks");
        if (this.phase != Phase.ORIGINAL || this.bao >= PASSIVE_CAP) return;
        long next = this.passiveRemainder + ticks * (long) PASSIVE_CAP;
        this.bao = (int) Math.min((long) PASSIVE_CAP, this.bao + next / PASSIVE_FILL_TICKS);
        this.passiveRemainder = this.bao == PASSIVE_CAP ? 0 : (int) (next % PASSIVE_FILL_TICKS);
    }

    /** Returns true only on the 107 -> 108 transition. */
    public boolean cultivate(OriginalBody body) {
        // The null check comes after the phase check, so a null body throws on any ORIGINAL-phase
        // call, even one that would not reach MAX_BAO.
        if (this.phase != Phase.ORIGINAL) return false;
        if (body == null) throw new IllegalArgumentException("Missing original body");
        this.bao++;
        if (this.bao < MAX_BAO) return false;
        // Entry sets exactly the fields that restore expects for ENTERING: bao 108, form health
        // 108, remainder 0 and a non-null original.
        this.original = body;
        this.formHealth = FORM_MAX_HEALTH;
        this.passiveRemainder = 0;
        this.phase = Phase.ENTERING;
        return true;
    }

    public boolean finishEntry() {
        if (this.phase != Phase.ENTERING) return false;
        this.phase = Phase.MANIFESTED;
        return true;
    }

    /** Returns whether the incoming amount was lethal and has been intercepted. */
    public boolean damage(float amount) {
        // An invalid amount throws even when the phase would ignore the call.
        requirePositiveFinite(amount);
        if (this.phase != Phase.MANIFESTED) return false;
        // Damage equal to the remaining form health also counts as lethal. For example, with 68
        // left, a hit of 200 records lethalDamage 200, zeroes the form and moves to COLLAPSING. A
        // hit of 40 on 108 instead leaves 68 and returns false.
        if (amount >= this.formHealth) {
            this.lethalDamage = amount;
            this.formHealth = 0.0F;
            this.phase = Phase.COLLAPSING;
            return true;
        }
        this.formHealth -= amount;
        return false;
    }

    public float rewindKersain(float amount) {
        requirePositiveFinite(amount);
        if (this.phase != Phase.MANIFESTED) return 0.0F;
        // Heals only up to the missing amount and returns what was applied. For example, 10 on 68
        // gives 78 and returns 10, while any amount at 108 returns 0.
        float healed = Math.min(amount, FORM_MAX_HEALTH - this.formHealth);
        this.formHealth += healed;
        return healed;
    }

    public boolean claimRetaliation() {
        // Succeeds at most once per collapse, because the flag is cleared only by finishReturn.
        if (this.phase != Phase.COLLAPSING || this.retaliationClaimed) return false;
        this.retaliationClaimed = true;
        return true;
    }

    /** Return starts only from a collapsed form whose retaliation has been claimed. */
    public boolean beginReturn() {
        if (this.phase != Phase.COLLAPSING || !this.retaliationClaimed) return false;
        this.phase = Phase.RETURNING;
        return true;
    }

    public boolean finishReturn() {
        // Resets every field to the values restore requires for ORIGINAL, so the next cycle starts
        // from bao 0.
        if (this.phase != Phase.RETURNING) return false;
        this.phase = Phase.ORIGINAL;
        this.bao = 0;
        this.passiveRemainder = 0;
        this.formHealth = 0.0F;
        this.original = null;
        this.lethalDamage = 0.0F;
        this.retaliationClaimed = false;
        return true;
    }

    /**
     * Always stamps the current SCHEMA_VERSION, whatever version the state was restored from.
     */
    public Snapshot snapshot() {
        return new Snapshot(SCHEMA_VERSION, this.phase, this.bao, this.passiveRemainder, this.formHealth, this.original, this.lethalDamage, this.retaliationClaimed);
    }

    public static BaoshiBodyState restore(Snapshot snap) {
        // The checks common to every phase; the remainder range is the one that accumulatePassive
        // keeps.
        if (snap == null || snap.version() != SCHEMA_VERSION || snap.phase() == null || snap.passiveRemainder() < 0 || snap.passiveRemainder() >= PASSIVE_FILL_TICKS || !Float.isFinite(snap.formHealth()) || !Float.isFinite(snap.lethalDamage())) {
            throw new IllegalArgumentException("Invalid body state schema");
        }
        boolean ok = switch (snap.phase()) {
            case ORIGINAL -> snap.bao() >= 0 && snap.bao() <= PASSIVE_CAP && snap.original() == null && snap.formHealth() == 0.0F && snap.lethalDamage() == 0.0F && !snap.retaliationClaimed();
            case ENTERING -> snap.bao() == MAX_BAO && snap.original() != null && snap.formHealth() == FORM_MAX_HEALTH && snap.lethalDamage() == 0.0F && !snap.retaliationClaimed() && snap.passiveRemainder() == 0;
            case MANIFESTED -> snap.bao() == MAX_BAO && snap.original() != null && snap.formHealth() > 0.0F && snap.formHealth() <= FORM_MAX_HEALTH && snap.lethalDamage() == 0.0F && !snap.retaliationClaimed() && snap.passiveRemainder() == 0;
            // COLLAPSING accepts either value of retaliationClaimed, but RETURNING requires it to
            // be true, which mirrors beginReturn.
            case COLLAPSING, RETURNING -> snap.bao() == MAX_BAO && snap.original() != null && snap.formHealth() == 0.0F && snap.lethalDamage() > 0.0F && snap.passiveRemainder() == 0 && (snap.phase() != Phase.RETURNING || snap.retaliationClaimed());
        };
        if (!ok) throw new IllegalArgumentException("Inconsistent body state");
        BaoshiBodyState restored = new BaoshiBodyState();
        restored.phase = snap.phase();
        restored.bao = snap.bao();
        restored.passiveRemainder = snap.passiveRemainder();
        restored.formHealth = snap.formHealth();
        restored.original = snap.original();
        restored.lethalDamage = snap.lethalDamage();
        restored.retaliationClaimed = snap.retaliationClaimed();
        return restored;
    }

    /**
     * Rejects NaN, infinities, zero and negative values.
     */
    private static void requirePositiveFinite(float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F) throw new IllegalArgumentException("Invalid amount");
    }
}
