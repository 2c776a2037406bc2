package com.example.mymod.gentleman;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The trial of virtues: Oath, Valor and Constancy. The knight holds every virtue
 * that has not been claimed; a claimed virtue belongs to one player at most, or
 * to nobody. The Oath gives a damage shield, Valor raises damage dealt, and
 * Constancy lowers damage taken.
 *
 * <p>Everything here is pure Java, so the trial can be tested without a game.</p>
 */
public final class GentlemanTrial {
    /** Trial length in ticks (one minute). */
    public static final int DURATION = 20 * 60;

    /** The height at which the ritual is invoked. */
    public static final double HEIGHT = 11.2;

    /** The statue's health and its armour. */
    public static final double STATUE_HEALTH = 30.0;
    public static final double STATUE_ARMOR = 5.0;

    /** Radius of the arena. */
    public static final double RADIUS = 17.0;

    /** The knight's initial shield, emptied once the Oath is claimed. */
    public static final float KNIGHT_SHIELD = 50.0f;

    /**
     * Valor makes damage dealt 1.4 times; Constancy below makes damage taken 0.6 times. Both are
     * multipliers.
     */
    public static final double VALOR_BONUS = 0.4;
    public static final double CONSTANCY_TAKEN = 0.6;

    /** The three virtues of the trial. */
    public enum Virtue { OATH, VALOR, CONSTANCY }

    /**
     * Health ratios (descending) at which the next virtue falls due.
     */
    public static final double[] TRIGGERS = {0.70, 0.35};

    private final long start;
    /** Who holds each claimed virtue: a player, or {@link #NOBODY}. The knight holds the absent ones. */
    private final EnumMap<Virtue, UUID> holder = new EnumMap<>(Virtue.class);
    /** The shield of each Oath claimant, current and maximum. */
    private final Map<UUID, float[]> shields = new HashMap<>();
    /** The knight's own shield, used only while he keeps the Oath. */
    private float knightShield = KNIGHT_SHIELD;

    public GentlemanTrial(long start) {
        this.start = start;
    }

    public long start() {
        return start;
    }

    public long end() {
        // DURATION is 1200 ticks, so a trial started at tick 500 ends at tick 1700, and over is
        // true from that tick on.
        return start + DURATION;
    }

    public boolean over(long now) {
        return now >= end();
    }

    public boolean knightHas(Virtue v) {
        // Absence from the map, not a stored entry, means the knight still holds the virtue.
        return !holder.containsKey(v);
    }

    public boolean has(UUID player, Virtue v) {
        return player != null && player.equals(holder.get(v));
    }

    public UUID holder(Virtue v) {
        return holder.get(v);
    }

    /** One virtue, one wielder: returns false if it is already taken. */
    public boolean claim(Virtue v, UUID player, float shield) {
        // Checked before the Oath handling, so a second claim cannot reset the knight's or a
        // player's shield.
        if (holder.containsKey(v)) {
            return false;
        }
        // A null player is stored as NOBODY so the virtue still leaves the knight.
        holder.put(v, player == null ? NOBODY : player);
        if (v == Virtue.OATH) {
            // The knight loses his shield even when the Oath goes to nobody.
            knightShield = 0f;
            if (player != null) {
                // Starts full: current and maximum both equal the given amount.
                shields.put(player, new float[] {shield, shield});
            }
        }
        return true;
    }

    /** The knight's shield: only while the Oath is on him. */
    public float knightShield() {
        return knightHas(Virtue.OATH) ? knightShield : 0f;
    }

    /** A player's shield, zero unless he holds the Oath. */
    public float shield(UUID player) {
        float[] s = shields.get(player);
        // A null player, or one without the Oath, reads zero.
        return s == null || !has(player, Virtue.OATH) ? 0f : s[0];
    }

    public float shieldMax(UUID player) {
        float[] s = shields.get(player);
        return s == null ? 0f : s[1];
    }

    /** Absorbs a blow and returns what passes through: the Oath is armour before health. */
    public float absorbKnight(float amount) {
        if (!knightHas(Virtue.OATH) || knightShield <= 0f) {
            return amount;
        }
        // Example: a shield of 50 taking a 30 blow lets 0 through and keeps 20; a second 30 blow
        // lets 10 through and empties it.
        float soaked = Math.min(knightShield, amount);
        knightShield -= soaked;
        return amount - soaked;
    }

    /** Absorbs a blow and returns what passes through: the Oath is armour before health. */
    public float absorb(UUID player, float amount) {
        float[] s = shields.get(player);
        if (s == null || !has(player, Virtue.OATH) || s[0] <= 0f) {
            return amount;
        }
        // Same as absorbKnight, on the player's own shield; once it is empty, blows pass whole.
        float soaked = Math.min(s[0], amount);
        s[0] -= soaked;
        return amount - soaked;
    }

    /** The knight's damage multiplier when null, the player's otherwise. */
    public double dealt(UUID knownPlayer) {
        // Null selects the knight's Valor, otherwise the given player's.
        return (knownPlayer == null ? knightHas(Virtue.VALOR) : has(knownPlayer, Virtue.VALOR))
                ? 1.0 + VALOR_BONUS : 1.0;
    }

    /**
     * Damage multiplier for a blow taken: the knight's when null, the player's
     * otherwise, lowered by Constancy. Blows flagged as elemental are never lowered.
     */
    public double taken(UUID attacker, boolean elemental) {
        // Elemental blows skip Constancy entirely, whoever holds it.
        if (elemental) {
            return 1.0;
        }
        return (attacker == null ? knightHas(Virtue.CONSTANCY) : has(attacker, Virtue.CONSTANCY))
                ? CONSTANCY_TAKEN : 1.0;
    }

    /** Whether the next threshold is reached by {@code ratio}, given {@code fired} already passed. */
    public static boolean due(double ratio, int fired) {
        // Example: with none fired, a ratio of 0.68 is due; after one, nothing is due until 0.35;
        // after both, never again.
        return fired < TRIGGERS.length && ratio <= TRIGGERS[fired];
    }

    /** Marks a virtue taken from the knight without going to any player. */
    public static final UUID NOBODY = new UUID(0L, 0L);
}
