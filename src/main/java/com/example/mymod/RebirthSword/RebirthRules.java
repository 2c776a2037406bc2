package com.example.mymod.RebirthSword;

/**
 * Rule values and arithmetic for the Rebirth Sword.
 *
 * <p>Nothing here touches Minecraft, so all of it can be tested without a
 * game running.
 */
public final class RebirthRules {
    /* ----------------------------------------------------------------
     * The swing: a four-step cycle, each step with its own hit delay and
     * recovery.
     * ---------------------------------------------------------------- */

    /** Steps in a full cycle. */
    public static final int STEPS = 4;

    /** Ticks from the swing to the blow, per step. */
    public static final int[] HIT_DELAY = {1, 1, 4, 6};

    /** Ticks before the next swing may begin, per step. */
    public static final int[] RECOVERY = {5, 5, 9, 16};

    /** Ticks past recovery after which the chain resets to the first step. */
    public static final int CHAIN_GRACE = 10;

    /** An input counts if it comes at most this many ticks after the step is ready. */
    public static final int BUFFER = 6;

    /* ----------------------------------------------------------------
     * The strikes themselves.
     * ---------------------------------------------------------------- */

    public static final float[] MULTIPLIER = {0.35F, 0.42F, 0.55F, 0.85F};

    /** Reach per strike. */
    public static final double[] RANGE = {3.4, 3.8, 4.2, 4.8};

    /** Half-width of each arc, degrees. */
    public static final double[] HALF_ARC = {35.0, 50.0, 75.0, 60.0};

    /* ----------------------------------------------------------------
     * The sheathe, Grief and marks.
     * ---------------------------------------------------------------- */

    public static final int SHEATHE_CLICK = 18;

    /** Maximum Grief. */
    public static final int GRIEF_MAX = 9;

    /** Maximum marks. */
    public static final int MARKS_MAX = 9;

    /** How long a mark lasts, in ticks. */
    public static final int MARK_LIFE = 400;

    public static final double DEBUFF_RADIUS = 16.0;

    /** In ticks. */
    public static final int DEBUFF_COOLDOWN = 40;

    /** In ticks. */
    public static final int KILL_GRIEF_COOLDOWN = 200;

    /** Held this long, an input becomes the cast. */
    public static final int HOLD_TO_CAST = 8;

    /** Maximum overflow stored beyond full Grief. */
    public static final int OVERFLOW_MAX = 3;

    /** The step that follows {@code current}; too long a pause restarts the cycle. */
    public static int nextStep(int current, long previousHit, long thisHit) {
        // A negative step means no step yet, so the cycle starts at 0; this check must come before
        // RECOVERY is indexed. A step of STEPS or more would throw.
        if (current < 0) return 0;
        // After step 3 (recovery 16), a gap of up to 26 ticks keeps the chain and 27 restarts it.
        // The step does not change how step 3 wraps to 0.
        if (thisHit - previousHit > RECOVERY[current] + CHAIN_GRACE) return 0;
        return (current + 1) % STEPS;
    }

    /** When a step becomes striking-ready, given the moment it was struck. */
    public static long readyAt(int step, long hitAt) {
        // With no step yet, the earliest possible tick is returned, so the sword counts as ready
        // at any time. It also keeps RECOVERY from being indexed with a negative step.
        if (step < 0) return Long.MIN_VALUE;
        return hitAt + RECOVERY[step];
    }

    /**
     * Whether an input arriving {@code now} is buffered: it must come after
     * {@code readyAt} and by no more than {@link #BUFFER} ticks.
     */
    public static boolean buffers(long readyAt, long now) {
        // The bounds are strict below and inclusive above. With readyAt 100, inputs at 101 to 106
        // buffer, while inputs at 100 or 107 do not.
        return readyAt < now && now - readyAt <= BUFFER;
    }

    /**
     * A negative amount subtracts. The result always stays in 0..GRIEF_MAX, so 7 + 5 gives 9 and 2
     * - 5 gives 0.
     */
    public static int addGrief(int current, int added) {
        return Math.max(0, Math.min(GRIEF_MAX, current + added));
    }

    /**
     * Split a total into Grief and overflow. Overflow fills only once Grief
     * is at its maximum.
     */
    public static int[] fill(int grief, int overflow, int souls) {
        // The sum of all three inputs is clamped to 0..12. For example, 8 + 3 + 0 = 11 gives Grief
        // 9 and overflow 2.
        int total = Math.max(0, Math.min(GRIEF_MAX + OVERFLOW_MAX, grief + overflow + souls));
        int newGrief = Math.min(GRIEF_MAX, total);
        // The overflow part is at most OVERFLOW_MAX.
        int newOverflow = Math.min(OVERFLOW_MAX, total - newGrief);
        return new int[] {newGrief, newOverflow};
    }

    /**
     * This works like addGrief but is bounded by MARKS_MAX.
     */
    public static int addMarks(int current, int added) {
        return Math.max(0, Math.min(MARKS_MAX, current + added));
    }

    /* ----------------------------------------------------------------
     * The cast: rain, sheathe and return, on one timeline in ticks.
     * --------------------------------------------------------------- */

    /** Ticks into the cast at which each blow of the rain lands. */
    public static final int[] RAIN = {16, 26, 36};

    /** Where the rain ends and the sheathe begins. */
    public static final int SHEATHE_FROM = 44;

    /** Where the return begins. */
    public static final int RETURN = 58;

    /** When the cast is over. */
    public static final int END = 62;

    /** Ticks for colour to leave, and for it to come back. */
    public static final int COLOUR_IN = 10;
    public static final int COLOUR_BACK = 16;

    public static final double RADIUS = 12.0;
    /**
     * A player within this distance of the cast origin hears the rain loop at full volume; beyond
     * it, silence.
     */
    public static final double DOMAIN = 24.0;

    /** Marks spent per blow of the rain. */
    public static final int SPEND_PER_RAIN = 3;

    public static final float RAIN_MULTIPLIER = 3.6F;

    /**
     * The splash per blow is this times the marks spent: 0.5 × 3 = 1.5.
     */
    public static final float MARK_MULTIPLIER = 0.5F;
    /** The return pays per mark, on top of its base multiplier. */
    public static final float RETURN_MULTIPLIER = 1.5F;
    /**
     * With 5 marks, the return multiplier is 1.5 + 0.2 × 5 = 2.5.
     */
    public static final float RETURN_PER_MARK = 0.2F;

    public static final float GUARD = 0.5F;

    /* ----------------------------------------------------------------
     * The parry.
     * --------------------------------------------------------------- */

    /** First tick at which a parry counts. */
    public static final int PARRY_FROM = 5;
    public static final int PARRY_WINDOW = 6;
    /** Ticks before another parry after a miss. */
    public static final int PARRY_COOLDOWN = 30;

    /** How long an enemy stays revealed, and the damage bonus against it. */
    public static final int REVEALED_LIFE = 60;
    public static final float REVEALED_BONUS = 1.3F;

    /** The amount spent, clamped to 0..3. */
    public static int spent(int overflowCharge) {
        // The bounds are fixed at 0..3 here, not read from OVERFLOW_MAX.
        return Math.min(3, Math.max(0, overflowCharge));
    }

    /** Splash grows with what is spent. */
    public static float rainSplash(int spendPerRain) {
        return MARK_MULTIPLIER * spendPerRain;
    }

    public static float returnMultiplier(int marks) {
        // Negative marks count as zero, so the result is never below 1.5.
        return RETURN_MULTIPLIER + RETURN_PER_MARK * Math.max(0, marks);
    }

    /**
     * How far colour has left the world at a given cast age: eased in over
     * {@link #COLOUR_IN}, held until {@link #RETURN}, eased back over
     * {@link #COLOUR_BACK}.
     */
    public static float voidAmount(double age) {
        // NaN must be caught here. It fails every comparison below and would make the result NaN.
        if (Double.isNaN(age) || age < 0) return 0.0F;
        if (age < COLOUR_IN) {
            // At age 5 this gives smooth(0.5) = 0.5.
            return smooth(age / COLOUR_IN);
        }
        if (age < RETURN) {
            return 1.0F;
        }
        // The colour is fully back at 58 + 16 = 74. After that, smooth clamps to 1 and this
        // returns 0.
        return 1.0F - smooth((age - RETURN) / COLOUR_BACK);
    }

    /** Whether a cast of this age is still shown. */
    public static boolean castShowing(double age) {
        // END + 12 = 74, which is also RETURN + COLOUR_BACK. The show ends as the colour finishes
        // returning. A NaN age is never showing.
        return age >= 0 && age < END + 12;
    }

    /** Whether a parry at this age is perfect. */
    public static boolean perfectParry(int age) {
        // Both ends are inclusive, so ages 5 through 11 are perfect: seven ticks.
        return age >= PARRY_FROM && age <= PARRY_FROM + PARRY_WINDOW;
    }

    /** Smoothstep over a clamped 0..1 input. */
    static float smooth(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        // This computes 3c² − 2c³, giving 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both
        // ends.
        return (float) (c * c * (3.0 - 2.0 * c));
    }

    private RebirthRules() {}

    /**
     * A concept can form a pact unless it is blank or lies in the
     * {@code fantasyweapons} namespace.
     */
    public static boolean canFormPact(String concept) {
        if (concept == null || concept.isBlank()) return false;
        int separator = concept.indexOf(':');
        // Only the text before the first colon is checked. "fantasyweapons:x" is refused, while
        // "minecraft:stone" and "stone" are accepted.
        return separator < 0 || !concept.substring(0, separator).equals("fantasyweapons");
    }
}
