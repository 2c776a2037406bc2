/*
 * Holds the tuning numbers and pure formulas for a glaive's combo moves: per-move timing, damage
 * and hit-shape data, damage scaling, and eased curves that turn a tick count into a fraction or
 * offset. Move carries each move's contact ticks and chaining timings. Its next() links the ground
 * pair G1 to G2 and the airborne string LIFT through A7, and GlaiveSequence reads these to pick
 * the following move. Most curve helpers take the ticks since a move began and clamp to a fixed
 * start and end value, so callers can sample any tick.
 */
package com.example.mymod.glaive;

public final class GlaiveRules {
    public static final double LINE_HALF_WIDTH = 0.55;

    private GlaiveRules() {}

    /**
     * Index 0 gives -12 and index 1 gives 12; every other index, negative ones included, gives 0.
     */
    public static float thrustAngle(int index) {
        return switch (index) {
            case 0 -> -12f;
            case 1 -> 12f;
            default -> 0f;
        };
    }

    public enum Shape {
        ARC, CIRCLE, LINE
    }

    /*
     * The G1 and A4 sweeps take talent levels in reach (see sweepReach).
     */
    public enum Move {
        G1(false, new int[]{8}, 7, 14, 22, 7.0f, Shape.ARC, 4.0, 75, 0.20, 2.4),
        G2(false, new int[]{9}, 8, 16, 24, 8.0f, Shape.ARC, 4.0, 80, 0.20, 2.6),
        LIFT(false, new int[]{3}, 7, 12, 14, 3.0f, Shape.CIRCLE, 3.0, 0, 0.60, 2.6),
        A1(true, new int[]{3}, 2, 7, 12, 3.0f, Shape.ARC, 4.2, 100, 2.40, 1.8),
        A2(true, new int[]{4}, 3, 8, 13, 3.0f, Shape.ARC, 4.2, 100, 2.40, 1.8),
        A3(true, new int[]{3, 5, 7}, 6, 10, 15, 1.5f, Shape.LINE, 4.8, 0, 2.40, 1.8),
        A4(true, new int[]{3, 6, 9, 12}, 10, 15, 20, 1.25f, Shape.CIRCLE, 3.6, 0, 2.60, 2.00),
        /**
         * FALL lists no contacts, so lastContact() gives 0 for it, and airChainTotal still counts
         * its damage once.
         */
        FALL(true, new int[0], 0, 0, 0, 8.0f, Shape.CIRCLE, 3.5, 0, 0.50, 2.50),
        THRUST(false, new int[]{7}, 0, 0, 19, 5.0f, Shape.LINE, 2.6, 0, 0.40, 2.20),
        SOAR(false, new int[]{3}, 0, 0, 18, 3.0f, Shape.LINE, 1.6, 0, 0.0, 2.40),
        A5(true, new int[]{3, 7}, 4, 10, 15, 1.5f, Shape.ARC, 4.2, 100, 2.40, 1.8),
        A6(true, new int[]{3, 5, 7, 9, 11}, 9, 13, 18, 0.8f, Shape.ARC, 4.4, 75, 2.40, 1.8),
        A7(true, new int[]{6}, 5, 11, 16, 3.5f, Shape.ARC, 4.6, 70, 3.00, 1.8);

        public final boolean air;
        /**
         * Ticks within the move at which it hits, in rising order in every row. Their count
         * multiplies damage in airChainTotal, and the last one gates the thrust and fall cancels
         * in GlaiveSequence.
         */
        public final int[] contacts;
        /**
         * GlaiveSequence.attack only chains into next() once the current move's age reaches both
         * window and chain, so the larger one rules; for A1 that is 7.
         */
        public final int window;
        public final int chain;
        public final int length;
        public final float damage;
        public final Shape shape;
        public final double reach;
        public final double halfAngle;
        public final double below, above;

        Move(boolean air, int[] contacts, int window, int chain, int length, float damage,
                Shape shape, double reach, double halfAngle, double below, double above) {
            this.air = air;
            this.contacts = contacts;
            this.window = window;
            this.chain = chain;
            this.length = length;
            this.damage = damage;
            this.shape = shape;
            this.reach = reach;
            this.halfAngle = halfAngle;
            this.below = below;
            this.above = above;
        }

        /**
         * Only G1 and LIFT through A6 have a successor. G2, A7, FALL, THRUST and SOAR return null,
         * which ends a combo.
         */
        public Move next() {
            return switch (this) {
                case G1 -> G2;
                case LIFT -> A1;
                case A1 -> A2;
                case A2 -> A3;
                case A3 -> A4;
                case A4 -> A5;
                case A5 -> A6;
                case A6 -> A7;
                default -> null;
            };
        }

        /** True for every airborne move except FALL. */
        public boolean chainBlow() {
            return air && this != FALL;
        }

        public int lastContact() {
            return contacts.length == 0 ? 0 : contacts[contacts.length - 1];
        }
    }

    /**
     * Its order from LIFT to A7 follows the next() links, with THRUST before and FALL after.
     */
    public static final Move[] CHAIN = {
            Move.THRUST, Move.LIFT, Move.A1, Move.A2, Move.A3,
            Move.A4, Move.A5, Move.A6, Move.A7, Move.FALL };

    /** Sum of the damage over every contact of every move in CHAIN. */
    public static float airChainTotal() {
        float total = 0f;
        for (Move move : CHAIN) {
            // Math.max lets FALL, with no contacts, count once. With this table: THRUST 5, LIFT 3,
            // A1 3, A2 3, A3 1.5×3=4.5, A4 1.25×4=5, A5 1.5×2=3, A6 0.8×5=4, A7 3.5 and FALL 8,
            // totalling 42.
            total += move.damage * Math.max(1, move.contacts.length);
        }
        return total;
    }

    /**
     * Matches what airChainTotal() yields for the table above; editing a move's damage or contact
     * count makes the two differ.
     */
    public static final float AIR_CHAIN_DAMAGE = 42.0f;
    public static final double REFERENCE_ATTACK = 6.0;

    public static double blow(double damage, double attack, double enchantment) {
        // Negative values count as 0. For damage 6, attack 2.4 and enchantment 1.8: 6 * 4.2 / 6 = 4.2.
        return damage * (Math.max(0, attack) + Math.max(0, enchantment)) / REFERENCE_ATTACK;
    }

    public static final float AIR_GUARD = 0.6f;
    public static final float AIR_GUARD_HELD = 0.25f;

    public static final int THRUST_WINDUP = 7;
    public static final int THRUST_DASH = 4;
    public static final double THRUST_BACKSTEP = 0.45;
    public static final double BACKSTEP_FROM = 0.5;
    public static final double BACKSTEP_TO = 2.5;
    public static final double THRUST_DISTANCE = 8.0;
    public static final int FLICK_COOLDOWN = 120;
    public static final int THRUST_WHIFF_COOLDOWN = 30;
    public static final int IMPALE_HOLD = 30;
    public static final double IMPALE_LIFT = 0.6;
    public static final double IMPALE_ANGLE = 50.0;
    public static final double IMPALE_HAND_AHEAD = 0.55;
    public static final double IMPALE_HAND_UP = 1.05;
    public static final float IMPALE_ANGLE_F = 50f;
    public static final double IMPALE_ALONG = 1.7;
    public static final double IMPALE_SPACING_ALONG = 0.6;
    public static final double IMPALE_ALONG_MIN = 0.55;
    public static final int IMPALE_RAISE = 4;

    public static double thrustFraction(double t) {
        // Ease-out cubic over the THRUST_DASH ticks after THRUST_WINDUP. It is 0 up to tick 7 and
        // 1 from tick 11; at t=9, k=0.5 and the result is 1-0.125=0.875.
        double k = (t - THRUST_WINDUP) / THRUST_DASH;
        return k <= 0 ? 0 : k >= 1 ? 1 : 1 - (1 - k) * (1 - k) * (1 - k);
    }

    // Forward dash minus a smoothstep backstep taken before the dash starts.
    public static double thrustOffset(double t, double distance) {
        double k = (t - BACKSTEP_FROM) / (BACKSTEP_TO - BACKSTEP_FROM);
        k = k <= 0 ? 0 : k >= 1 ? 1 : k * k * (3 - 2 * k);
        // The dash term is scaled by distance plus the backstep. Once both curves finish (t≥11),
        // the backstep terms cancel and the offset is exactly distance. Between t=2.5 and t=7 it
        // rests at -0.45.
        return (distance + THRUST_BACKSTEP) * thrustFraction(t) - THRUST_BACKSTEP * k;
    }

    public static double thrustDistance(int dash) {
        // Each dash level adds 1.5: dash 2 gives 11.
        return THRUST_DISTANCE + 1.5 * dash;
    }

    public static int impaleHold(boolean observed) {
        // Integer halving: 15 when observed, 30 otherwise.
        return observed ? IMPALE_HOLD / 2 : IMPALE_HOLD;
    }

    public static double impaleRaise(double t) {
        if (t <= 0) return 0;
        if (t >= IMPALE_RAISE) return 1;
        // Ease-out cubic over IMPALE_RAISE ticks: t=2 gives k=0.5 and a result of 0.875.
        double k = 1 - t / IMPALE_RAISE;
        return 1 - k * k * k;
    }

    public static double[] impaleHoist(int index, double t) {
        // Each higher index shortens the slack by 0.6, floored at 0.55. Index 0 gives 1.7 and
        // index 1 gives 1.1; index 2 would give 0.5, so it is clamped to 0.55.
        double slack = Math.max(IMPALE_ALONG_MIN, IMPALE_ALONG - IMPALE_SPACING_ALONG * index);
        double ang = Math.toRadians(IMPALE_ANGLE);
        // With cos 50°≈0.643 and sin 50°≈0.766, index 0 at t=0 gives about {1.64, 2.35}. The
        // second component then drops by 0.55 per unit of t.
        return new double[] {
                IMPALE_HAND_AHEAD + slack * Math.cos(ang),
                IMPALE_HAND_UP + slack * Math.sin(ang) - 0.55 * t
        };
    }

    public static final int FLICK_EARLIEST = 3;
    public static final double FLICK_RADIUS = 3.0;
    public static final float SHAKE_DAMAGE = 2f;
    public static final int SHAKE_RECOVER = 10;

    public static final float SOAR_PITCH = -45f;
    public static final int SOAR_RISE = 12;
    public static final double SOAR_HEIGHT = 16.0;

    public static int soarApex() {
        // Contact tick 3 plus 12 rise ticks puts the apex at tick 15.
        return Move.SOAR.contacts[0] + SOAR_RISE;
    }

    public static double soarHeight(int talents) {
        return SOAR_HEIGHT + 2.0 * talents;
    }

    public static final int SOAR_FALL_WINDOW = 30;

    public static final int COMBO_GRACE = 8;
    public static final int BUFFER = 10;

    public static final int LIFT_CANCEL_AFTER_CONTACT = 2;

    public static final double LIFT_HEIGHT = 7.0;
    public static final double HEAVY_RISE = 2.5;
    public static final double MIN_CHAIN_RISE = 1.0;

    public static final int FALL_SETTLE = 3;

    public static final int LIFT_RISE = 10;

    public static final int WIELDER_DELAY = 1;

    public static final int EMPTY_LIFT_COOLDOWN = 120;

    public static final int MAX_HELD = 8;

    public static final int SUSPEND_GRACE = 50;

    public static final int SUSPEND_GRACE_PLAYER = 25;

    public static final int[] GRADE_AT = {4, 8, 12, 16};
    public static final double GRADE_STEP = 0.2;
    public static final float COMMAND_FALL_POWER = 2.0f;
    public static final float EDGE_MAGIC = 0.5f;

    public static float edgeMagic(int talents) {
        // Negative talent counts give 0 rather than a negative amount.
        return EDGE_MAGIC * Math.max(0, talents);
    }

    public static int grade(int held) {
        int g = 0;
        // Counts the GRADE_AT thresholds that held reaches, so with four thresholds the result is
        // 0 to 4. Held 9 passes 4 and 8 and gives 2.
        for (int at : GRADE_AT) {
            if (held >= at) {
                g++;
            }
        }
        return g;
    }

    public static float commandScale(int held) {
        // Each grade adds 0.2: held 9 gives 1.4, and held 16 or more gives the top value, 1.8.
        return (float) (1.0 + GRADE_STEP * grade(held));
    }

    public static final double GATHER_AHEAD = 2.2;
    public static final double GATHER_BELOW = 0.6;
    public static final double HIT_PUSH = 0.35;

    public static final int GATHER_TICKS = 6;
    public static final double GATHER_SPREAD = 0.7;

    public static final int AIR_MAX = 220;
    public static final double AIR_DRIFT = 0.35;
    public static final double AIR_HIT_LIFT = 0.08;
    public static final int FALL_WINDUP = 4;
    public static final double FALL_RISE = 0.5;
    public static final double DIVE_SPEED = 2.4;
    public static final int DIVE_MAX = 8;
    public static final double FALL_RADIUS = 3.5;
    public static final int FALL_RECOVER = 10;

    public static final int HANG = 100;

    public static final int HANG_SLOW_FALL = 30;
    public static final double HANG_FALL_SPEED = 0.08;

    public static final double BORROWED_MOMENTUM = 0.3;

    public static final int RECALL_FLIGHT = 5;
    public static final float RECALL_DAMAGE = 2f;
    public static final double RECALL_WIDTH = 1.2;
    public static final float HANG_DROP_DAMAGE = 3f;
    public static final double HANG_DROP_RADIUS = 2.5;
    public static final double HANG_DROP_SPEED = 1.5;

    public static final String CONCEPT = "fantasyweapons:unfalling_glaive";

    public static final int IMPALE_HOLD_ATTUNED = 10;
    public static final int IMPALE_HOLD_MAX = 40;
    public static final int SKEWER_MAX = 3;
    public static final double SKEWER_BONUS = 0.25;
    public static final double SKEWER_SPACING = 0.7;
    public static final double AIR_ATTUNED = 0.15;

    public static final int HANG_STRIKE_EVERY = 10;
    public static final double HANG_STRIKE_RADIUS = 3.0;
    public static final float HANG_STRIKE_DAMAGE = 2f;

    public static final int RECALL_DOUBLE_AFTER = 30;
    public static final double COMMAND_RADIUS = 8.0;
    public static final double COMMAND_ABOVE = 24.0;
    public static final int COMMAND_DROP = 4;

    public static double riseFraction(double t) {
        if (t <= 0) return 0;
        if (t >= LIFT_RISE) return 1;
        // The same ease-out cubic as impaleRaise, spread over LIFT_RISE (10) ticks; t=5 gives
        // 0.875.
        double k = 1 - t / LIFT_RISE;
        return 1 - k * k * k;
    }

    public static int diveTicks(double distance) {
        // The negated test also sends NaN, as well as zero and negative distances, to the one-tick
        // minimum.
        if (!(distance > 0)) {
            return 1;
        }
        // Half a unit is added before dividing by DIVE_SPEED, and the result is clamped to
        // 1..DIVE_MAX. Distance 7 gives ceil(7.5/2.4)=4 ticks, and any distance above 16.3 hits
        // the cap of 8.
        return Math.max(1, Math.min(DIVE_MAX,
                (int) Math.ceil((distance + 0.5) / DIVE_SPEED)));
    }

    public static double diveFraction(double k) {
        // An accelerating curve from 0 to 1: k=0.5 gives 0.25×0.7=0.175.
        return k <= 0 ? 0 : k >= 1 ? 1 : k * k * (0.4 + 0.6 * k);
    }

    public static int fallContact(double distance) {
        return FALL_WINDUP + diveTicks(distance);
    }

    public static int fallLength(double distance) {
        // For distance 7 the contact lands at tick 4+4=8, and the move lasts 18 ticks.
        return fallContact(distance) + FALL_RECOVER;
    }

    // Short rise during the windup, then the dive down past the starting height.
    public static double fallOffset(double t, double distance, int dive) {
        if (t <= 0) {
            return 0;
        }
        if (t < FALL_WINDUP) {
            // The windup eases up to FALL_RISE and reaches exactly 0.5 at t=4, so the dive starts
            // where the rise ends.
            double k = 1 - t / FALL_WINDUP;
            return FALL_RISE * (1 - k * k);
        }
        // The dive covers FALL_RISE plus distance and settles at -distance once k reaches 1. With
        // distance 7 and dive 4, t=6 gives 0.5-7.5×0.175≈-0.81. A dive of zero or less counts as 1
        // tick.
        double k = (t - FALL_WINDUP) / Math.max(1, dive);
        return FALL_RISE - (FALL_RISE + Math.max(0, distance)) * diveFraction(k);
    }

    public static double liftHeight(int talents) {
        return LIFT_HEIGHT + 0.5 * talents;
    }

    public static double liftReach(int talents) {
        return 3.0 + 0.4 * talents;
    }

    public static double fallShove(int forcefulness) {
        return 0.6 + 0.4 * forcefulness;
    }

    public static double sweepReach(Move move, int talents) {
        // G1 with 2 talents reaches 4.0+0.8=4.8; every other move keeps its table reach.
        return move == Move.G1 || move == Move.A4 ? move.reach + 0.4 * talents : move.reach;
    }

    public static double gatherSpread(int momentum) {
        return GATHER_SPREAD + 0.08 * momentum;
    }

    public static double[] gatherSlot(int slot, double spread) {
        // Slot 0 or less sits at the origin.
        if (slot <= 0) {
            return new double[] { 0, 0, 0 };
        }
        if (slot <= 6) {
            // Slots 1 to 6 sit on a ring 60 degrees apart, starting at 30, with the third
            // component squeezed to 0.8. Even slots are raised to 0.35 and odd ones lowered to
            // -0.25, so slot 2 gives roughly {0, 0.35, 0.8×spread}.
            double ang = Math.toRadians(30 + 60 * (slot - 1));
            return new double[] { Math.cos(ang) * spread,
                    slot % 2 == 0 ? 0.35 : -0.25,
                    Math.sin(ang) * spread * 0.8 };
        }
        // Slots past 6 stack along the second component 0.95 apart: slot 8 gives {0, 1.9, 0}.
        return new double[] { 0, 0.95 * (slot - 6), 0 };
    }

    public static int hangTicks(int endurance) {
        return HANG + 30 * endurance;
    }

    public static int recallFlight(int talents) {
        // Each talent takes a tick off the flight, down to a floor of 2 that is reached at 3
        // talents.
        return Math.max(2, RECALL_FLIGHT - talents);
    }

    public static float recallDamage(int talents) {
        return RECALL_DAMAGE + talents;
    }

    public static int emptyLiftCooldown(int talents) {
        // Each talent takes off 25, floored at 40: 3 talents give 45, and 4 or more give 40.
        return Math.max(40, EMPTY_LIFT_COOLDOWN - 25 * talents);
    }

    public static double impalingMultiplier(int talents, boolean impalingEnchant) {
        return impalingEnchant ? 1.0 + 0.04 * talents : 1.0;
    }

    public static int impaleHold(boolean stabbing, boolean human) {
        // The hold is 30 ticks, or 40 when human, then halved by integer division when stabbing,
        // giving 15 or 20.
        int hold = IMPALE_HOLD + (human ? IMPALE_HOLD_ATTUNED : 0);
        return stabbing ? hold / 2 : hold;
    }

    public static int thrustWhiffCooldown(boolean stabbing) {
        return stabbing ? THRUST_WHIFF_COOLDOWN / 2 : THRUST_WHIFF_COOLDOWN;
    }

    public static float skewerScale(int skewered) {
        // The count is clamped to 0..SKEWER_MAX, so the scale runs from 1.0 to 1.75.
        return (float) (1.0 + SKEWER_BONUS * Math.max(0, Math.min(SKEWER_MAX, skewered)));
    }

    public static float airAttunedScale(Move move, boolean human, boolean live) {
        // Only airborne moves other than FALL scale, by 0.15 for each true flag: both true gives
        // 1.3.
        return move.air && move != Move.FALL
                ? (float) (1.0 + AIR_ATTUNED * ((human ? 1 : 0) + (live ? 1 : 0)))
                : 1f;
    }
}
