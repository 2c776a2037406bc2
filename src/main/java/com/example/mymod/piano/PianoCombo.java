/*
 * Defines fixed tables and geometry for the Piano's melee combo: five moves cycle in declaration
 * order, each with a total length, a ready tick, a lunge and one or more timed contacts. next and
 * ready decide chaining from a tick count within a move. firstNote numbers contacts across the
 * whole sequence, and reaches tests a target's offset against a contact's line, arc or ring.
 * waveFront and underWave describe a forward band that widens and advances with age.
 */
package com.example.mymod.piano;

import java.util.Locale;

/** Pure timing and hit-shape data for the melee grammar of the Piano. */
public final class PianoCombo {
    private PianoCombo() {
    }

    public enum Shape { LINE, ARC, RING }

    /**
     * tick is when the contact lands within the move; width is a distance for LINE, a half-angle
     * in degrees for ARC, and unused by RING.
     */
    public record Contact(int tick, float damage, Shape shape, float reach, float width, float push, float lift) {
    }

    /**
     * Declaration order is the combo order; TRIPLE carries three contacts and every other move
     * carries one.
     */
    public enum Move {
        THRUST(9, 5, 0.32f, new Contact(3, 1f, Shape.LINE, 3.6f, 0.7f, 0.16f, 0.24f)),
        BACKHAND(10, 6, 0.14f, new Contact(4, 0.9f, Shape.ARC, 3.3f, 75f, 0.14f, 0.22f)),
        RISING(11, 7, 0.18f, new Contact(5, 1f, Shape.ARC, 3.7f, 45f, 0.04f, 0.45f)),
        TRIPLE(18, 15, 0.3f, new Contact(7, 0.45f, Shape.LINE, 4.3f, 0.8f, 0.04f, 0.14f),
                new Contact(10, 0.45f, Shape.LINE, 4.3f, 0.8f, 0.04f, 0.14f),
                new Contact(13, 0.7f, Shape.LINE, 4.3f, 0.8f, 0.22f, 0.26f)),
        CADENCE(22, 20, 0.26f, new Contact(9, 1.3f, Shape.RING, 3.4f, 0f, 0.15f, 0.22f));

        public final int length;
        /**
         * Tick within the move from which the next input is accepted; see ready.
         */
        public final int ready;
        public final float lunge;
        public final Contact[] contacts;

        Move(int length, int ready, float lunge, Contact... contacts) {
            this.length = length;
            this.ready = ready;
            this.lunge = lunge;
            this.contacts = contacts;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Cached once, because values() returns a new array on each call.
     */
    private static final Move[] MOVES = Move.values();
    /**
     * Grace ticks after a move's length during which the next press still continues the chain.
     */
    public static final int CHAIN = 10;
    public static final int KEEP_FROM = 2;
    public static final int TURN_TICKS = 6;
    /**
     * The wave front stays at WAVE_START until age WAVE_FROM and reaches WAVE_REACH WAVE_TICKS
     * later.
     */
    public static final int WAVE_FROM = 9;
    public static final int WAVE_TICKS = 9;
    public static final float WAVE_START = 1f;
    public static final float WAVE_REACH = 9f;
    public static final float WAVE_HEIGHT = 2.2f;
    public static final float WAVE_DAMAGE = 1f;
    public static final float WAVE_PUSH = 0.95f;
    public static final float WAVE_LIFT = 0.5f;

    public static Move move(int index) {
        return index >= 0 && index < MOVES.length ? MOVES[index] : null;
    }

    /**
     * Example: after THRUST (length 9), tick 19 leads to BACKHAND but tick 20 restarts at THRUST;
     * CADENCE wraps back to THRUST through the modulo.
     */
    public static Move next(Move current, long tick) {
        if (current == null || tick > current.length + CHAIN) {
            return Move.THRUST;
        }
        return MOVES[(current.ordinal() + 1) % MOVES.length];
    }

    /**
     * A null move means nothing is playing, so input is always ready.
     */
    public static boolean ready(Move move, long tick) {
        return move == null || tick >= move.ready;
    }

    /**
     * Sums the contact counts of earlier moves: THRUST 0, BACKHAND 1, RISING 2, TRIPLE 3, CADENCE
     * 6; a null move gets the total, 7.
     */
    public static int firstNote(Move move) {
        int index = 0;
        for (Move candidate : MOVES) {
            if (candidate == move) {
                return index;
            }
            index += candidate.contacts.length;
        }
        return index;
    }

    /**
     * Quadratic ease-out from WAVE_START to WAVE_REACH. Example: age 13.5 gives time 0.5 and an
     * eased factor of 0.75, so the front is 1 + 8 × 0.75 = 7.
     */
    public static float waveFront(float age) {
        float time = (age - WAVE_FROM) / WAVE_TICKS;
        if (time <= 0f) {
            return WAVE_START;
        }
        float eased = Math.min(1f, time);
        return WAVE_START + (WAVE_REACH - WAVE_START) * (1f - (1f - eased) * (1f - eased));
    }

    public static float waveHalf(float front) {
        // Grows linearly, from 1.2 at front distance 0 to 3.2 at front distance 8.
        return 1.2f + front * 0.25f;
    }

    public static boolean reaches(
            Contact contact,
            double dx,
            double dy,
            double dz,
            double radius,
            double halfHeight,
            float yaw,
            float pitch) {
        // Horizontal facing from yaw: yaw 0 faces +z and yaw 90 faces -x.
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        switch (contact.shape()) {
            case LINE -> {
                double pitchRadians = Math.toRadians(pitch);
                // Aim axis tilted by pitch, with positive pitch pointing downward.
                double ax = fx * Math.cos(pitchRadians);
                double ay = -Math.sin(pitchRadians);
                double az = fz * Math.cos(pitchRadians);
                // Projection onto the aim axis; a target behind the player or past the reach, each
                // padded by radius, misses.
                double along = dx * ax + dy * ay + dz * az;
                if (along < -radius || along > contact.reach() + radius) {
                    return false;
                }
                // The perpendicular distance from the aim axis is compared with width plus the
                // larger of the target's radius and half height.
                double px = dx - ax * along;
                double py = dy - ay * along;
                double pz = dz - az * along;
                return Math.sqrt(px * px + py * py + pz * pz)
                        <= contact.width() + Math.max(radius, halfHeight);
            }
            case ARC -> {
                // An arc hit needs horizontal range plus a vertical window from 2 below to 1.5
                // above, measured against the target's extent.
                if (horizontal > contact.reach() + radius
                        || dy + halfHeight < -2.0
                        || dy - halfHeight > 1.5) {
                    return false;
                }
                // A target hugging the player is hit regardless of angle; for a non-negative
                // radius this also keeps horizontal non-zero for the division below.
                if (horizontal < radius + 0.5) {
                    return true;
                }
                // Clamping guards acos against rounding just outside -1 to 1. silhouette widens
                // the arc by the target's angular half-size: radius 0.3 at distance 3 adds about
                // 5.7 degrees, so BACKHAND reaches roughly 80.7 degrees off facing.
                double cosine = (dx * fx + dz * fz) / horizontal;
                double angle = Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, cosine))));
                double silhouette = Math.toDegrees(Math.atan2(radius, horizontal));
                return angle <= contact.width() + silhouette;
            }
            default -> {
                // RING ignores facing and tests a cylinder of reach plus radius, from 2.6 below to
                // 1.0 above.
                return horizontal <= contact.reach() + radius
                        && dy + halfHeight >= -2.6
                        && dy - halfHeight <= 1.0;
            }
        }
    }

    public static boolean underWave(
            double dx,
            double dy,
            double dz,
            double radius,
            double halfHeight,
            float yaw,
            float front) {
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        double along = dx * fx + dz * fz;
        // side is the horizontal distance from the facing line, since (fx, fz) is a unit vector.
        double side = Math.abs(dx * fz - dz * fx);
        // Hits only a band 1.2 deep whose far edge sits at distance front, padded by the target
        // radius.
        return along >= front - 1.2 - radius
                && along <= front + radius
                && side <= waveHalf(front) + radius
                && dy + halfHeight >= -0.6
                && dy - halfHeight <= WAVE_HEIGHT;
    }
}
