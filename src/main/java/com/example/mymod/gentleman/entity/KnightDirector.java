package com.example.mymod.gentleman.entity;

/**
 * The choice.
 *
 * <p>Everything in this file is a pure function of a reading of the world and
 * it takes that reading as an argument. Nothing here looks at the knight or
 * the level.</p>
 */
public final class KnightDirector {

    /** Spacing between skills, in ticks. */
    public static final int SPACING = 120;

    public static final double ROSE_HASTE = 0.6;
    /**
     * A knight who has not vowed and whose health is at or below this vows, even before spacing
     * allows other skills.
     */
    public static final double ROSE_THRESHOLD = 0.3;

    /** Everything the director reads, already decided. */
    public record Reading(
            double health,
            boolean vowed,
            boolean crowded,
            boolean spaced,
            boolean courtReady,
            boolean chargeReady,
            boolean helmReady,
            boolean challengeReady,
            boolean rideReady,
            double rangedShare,
            double rangedDamage,
            double topShare,
            int guardians,
            double targetDistance,
            /** How far the players are spread out. */
            double spread) {
    }

    private KnightDirector() {
    }

    /**
     * Decides. Hard reasons first, then the seed, a random value, settles
     * what they left open.
     */
    public static Skill choose(final Reading r, final double seed) {
        // The vow outranks spacing.
        if (!r.vowed() && r.health() <= ROSE_THRESHOLD) return Skill.VOW;

        // A crowd calls for the court when it is ready.
        if (r.crowded() && r.courtReady()) return Skill.COURT;

        // Nothing else until spaced.
        if (!r.spaced()) return Skill.NONE;

        // No constraint above this point depends on anything random.

        if (r.helmReady() && r.rangedShare() >= 0.55 && r.rangedDamage() >= 18.0) {
            // Every rule above this one ignores the seed, so for a given reading those outcomes
            // are fixed.
            return Skill.HELM;
        }
        if (r.challengeReady() && r.topShare() >= 0.50 && r.guardians() >= 1) {
            return Skill.CHALLENGE;
        }

        final boolean far = r.targetDistance() >= 9.0;

        // Ride at a spread field or a distant target, unless a far target
        // rolls a charge.
        if (r.rideReady() && (r.spread() >= 6.0 || r.targetDistance() >= 7.0)
                && !(far && r.chargeReady() && seed < 0.5)) return Skill.RIDE;

        // Charge a far target.
        if (r.chargeReady() && far) return Skill.CHARGE;

        // Otherwise by readiness and seed.
        if (r.courtReady()) return Skill.COURT;
        // Here the order matters: a ride-ready knight with seed below 0.5 rides, so the challenge
        // below only wins when ride is not ready.
        if (r.rideReady() && seed < 0.7) return Skill.RIDE;
        if (r.challengeReady() && seed < 0.5) return Skill.CHALLENGE;
        // A charge that is not far still needs distance 6.
        if (r.chargeReady() && r.targetDistance() >= 6.0) return Skill.CHARGE;

        return Skill.NONE;
    }


    /** One of the knight's skills. */
    public enum Skill {
        NONE, VOW, COURT, HELM, CHALLENGE, CHARGE, RIDE
    }

    /** Ticks before each skill may first be used. */
    public static int first(Skill skill) {
        return switch (skill) {
            case COURT -> 400;
            case CHARGE -> 200;
            case HELM -> 240;
            case CHALLENGE -> 500;
            case RIDE -> 300;
            default -> 0;
        };
    }

    /** How long each one is put away for once spent. */
    public static int cooldown(Skill skill) {
        return switch (skill) {
            case COURT -> 900;
            case RIDE -> 550;
            case CHALLENGE -> 900;
            case HELM -> 600;
            case CHARGE -> 400;
            default -> 0;
        };
    }
}
