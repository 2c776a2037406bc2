package com.example.mymod.title;

/**
 * The quill animation for the Author's name-plate, as one pure function of the
 * time since the name first appeared and a repeating animation clock.
 *
 * <p>The name is written once over {@link #WRITE} seconds. After that, every
 * {@link #CYCLE} runs one revision: from {@link #STRIKE_AT} the name is struck
 * through over {@link #STRIKE} seconds and then pales towards {@link #PALE_TO}
 * over {@link #PALE} seconds; from {@link #REWRITE_AT} it is rewritten over
 * {@link #REWRITE} seconds, and from {@link #END} the clean name is drawn
 * again.</p>
 */
public final class AuthorRevision {

    /** The length of one revision cycle, in seconds. */
    public static final double CYCLE = 16.0;

    /** How long the first appearance takes to write the name. */
    static final double WRITE = 1.4;

    /** Where the strike begins within each cycle. */
    public static final double STRIKE_AT = 9.0;

    /** How long the original name takes to be struck through (relative to {@link #STRIKE_AT}). */
    static final double STRIKE = 0.35;

    /** How long the struck name takes to fade once the strike is done. */
    static final double PALE = 0.35;

    /** Where the rewrite begins within each cycle. */
    static final double REWRITE_AT = 9.9;

    /** How long the replacement name takes to be written (relative to {@link #REWRITE_AT}). */
    static final double REWRITE = 1.0;

    /** Where the revision ends within each cycle. */
    static final double END = 11.2;

    /** The settled strike shade, kept visible rather than erased. */
    static final float PALE_TO = 0.40F;

    private AuthorRevision() {}

    /**
     * The frame for one render.
     *
     * @param underline how much of the name the first appearance has written, {@code 0..1}
     * @param strikeTo  fraction of the name struck through, {@code 0..1}; {@code 0}
     *                  outside the revision
     * @param rewrite   how much of the name has been rewritten, {@code 0..1};
     *                  {@code 0} outside the revision
     * @param pale      opacity of the struck letters, from {@code 1} down to {@link #PALE_TO}
     * @param nib       how far the quill has travelled, {@code 0..1} while a
     *                  stroke is drawn, or {@code -1} when the mark should not
     *                  be drawn at all
     */
    public record Frame(float underline, float strikeTo, float rewrite, float pale, float nib) {

        /** How much of letter {@code index} is visible this frame, {@code 0..1}. */
        public float letter(float index) {
            // The index is compared directly with the 0..1 fractions, so callers pass the letter's
            // position on that same 0..1 scale. Outside the revision strikeTo is 0, and every
            // letter is full.
            if (strikeTo <= 0.0F || index < rewrite) return 1.0F;
            // Letters already struck but not yet rewritten draw at the pale opacity.
            return index <= strikeTo ? pale : 1.0F;
        }
    }

    /**
     * The frame for a name that first appeared {@code sinceCycle} seconds ago,
     * at animation clock {@code animationTime} (seconds).
     */
    public static Frame at(double sinceCycle, double animationTime) {
        // 0.7 seconds after the name appears, t is 0.5 and underline is 0.75.
        float underline = ease((float) (sinceCycle / WRITE));
        // The nib is shown only while the first appearance is still writing.
        float nib = underline < 1.0F ? underline : -1.0F;

        // Position inside the cycle, kept non-negative for a negative clock.
        double phase = ((animationTime % CYCLE) + CYCLE) % CYCLE;
        // Before the first writing is done, or outside the revision, the name
        // is drawn whole.
        if (sinceCycle < WRITE || phase < STRIKE_AT || phase >= END) {
            // While the first writing runs, the nib still follows the underline here.
            return new Frame(underline, 0.0F, 0.0F, 1.0F, nib);
        }
        // The strike completes at STRIKE_AT + STRIKE = 9.35. At phase 9.175, t is 0.5 and strike
        // is 0.75.
        float strike = ease((float) ((phase - STRIKE_AT) / STRIKE));
        // ease clamps the negative t, so pale stays 1 until 9.35 and then falls to PALE_TO by 9.7.
        // At phase 9.525, pale is 1 - 0.6 * 0.75 = 0.55.
        float pale = 1.0F - (1.0F - PALE_TO) * ease((float) ((phase - STRIKE_AT - STRIKE) / PALE));
        // This is 0 before 9.9 and reaches 1 at 10.9. Until END at 11.2 the rewritten name holds.
        float rewrite = ease((float) ((phase - REWRITE_AT) / REWRITE));
        // The nib follows the strike while it runs, then the rewrite while that runs.
        float mark = nib;
        // Between 9.35 and 9.9, and after the rewrite completes, mark keeps nib. nib is -1 here
        // because the first writing has finished, so no mark is drawn.
        if (phase < STRIKE_AT + STRIKE) mark = strike;
        else if (phase >= REWRITE_AT && rewrite < 1.0F) mark = rewrite;
        return new Frame(underline, strike, rewrite, pale, mark);
    }

    /** Ease-out, so the quill lands hard and settles. */
    private static float ease(float t) {
        // Clamping makes any phase before a stage give 0 and any phase after it give 1.
        if (t <= 0.0F) return 0.0F;
        if (t >= 1.0F) return 1.0F;
        return 1.0F - (1.0F - t) * (1.0F - t);
    }
}
