package com.example.mymod.piano;

/**
 * Where the hammer stands while the hymn plays, and where it is heading, as a pure function
 * of the song time.
 */
public final class PianoConduct {
    /** Beats closer together than this, in milliseconds, are conducted as a single unit. */
    public static final int ONE_BELOW = 300;
    /** How long before the first downbeat the hammer is already tracing the bar. */
    public static final int PREP_MS = 700;
    /** How long it takes to drop back to rest after the last note. */
    public static final int CLOSE_MS = 900;
    /** The longest grid step onGrid keeps before subdividing a beat. */
    public static final int GRID_MS = 130;
    /** How late after a grid step a time may fall and still stand as it is. */
    public static final int GRID_LATE = 25;

    private PianoConduct() {
    }

    /** A point in the hammer's frame. accent is strongest at the start of a beat and fades after it. */
    public record Point(float x, float y, float accent) {
    }

    /**
     * The beat pattern: where the hammer stands on the ictus of beat {@code position} in a bar
     * of {@code beats}.
     */
    public static float[] ictus(int beats, int position) {
        // The first beat of any bar, and every beat of a one-beat bar, is the downbeat.
        if (position == 0) {
            return new float[]{0, -1.0f};
        }
        if (beats <= 1) {
            return new float[]{0, -1.0f};
        }
        if (position == beats - 1) {
            return beats == 2 ? new float[]{0.35f, -0.55f} : new float[]{0.30f, -0.35f};
        }
        if (beats == 3) {
            return new float[]{0.85f, -0.70f};
        }
        // Inner beats are those between the downbeat and the last beat. For 5 beats the middle
        // one, t = 0.5, stands at (0.025, -0.58).
        int inner = beats - 2;
        int slot = position - 1;
        if (inner == 2) {
            return slot == 0 ? new float[]{-0.75f, -0.70f} : new float[]{0.85f, -0.70f};
        }
        float t = slot / (float) (inner - 1);
        return new float[]{-0.8f + 1.65f * t, -0.7f + 0.12f * (float) Math.sin(Math.PI * t)};
    }

    /**
     * The hammer's place at {@code ms} into the song. {@code ticks} are the beat times in
     * milliseconds and {@code chords} the indices of the beats that open a bar.
     *
     * Before the first beat the hammer rises into place, after the last it drops back to rest,
     * and in between it travels a cubic from one beat's ictus to the next.
     */
    public static Point at(int[] ticks, int[] chords, int ms) {
        // Fewer than two beats leave nothing to conduct. The hammer stays at the origin with no
        // accent.
        if (ticks.length < 2) {
            return new Point(0, 0, 0);
        }
        int last = ticks.length - 1;
        if (ms < ticks[0]) {
            // The bar up: the hammer is there before the first note, so the phrase lands.
            float on = clamp(1 - (float) (ticks[0] - ms) / Math.min(PREP_MS, Math.max(1, ticks[0])));
            PianoConduct.Unit unit = unit(ticks, chords, ticks[0]);
            float[] pos = ictus(unit.n, unit.k);
            return bezier(
                    new float[]{0.15f, -0.15f}, new float[]{0.15f, 0.45f},
                    new float[]{pos[0], pos[1] + 1.4f}, pos, ease(on), 0);
        }
        if (ms >= ticks[last]) {
            // Past the end: the hammer drops back to rest while the accent fades out.
            float off = clamp((ms - ticks[last]) / (float) CLOSE_MS);
            float[] down = ictus(2, 0);
            return bezier(down, new float[]{down[0] + 0.10f, down[1] + 0.9f},
                    new float[]{0.05f, 0.2f}, new float[]{0.05f, 0},
                    ease(off), (1 - off) * 0.3f);
        }
        PianoConduct.Unit unit = unit(ticks, chords, ms);
        // The max guards against two beats at the same time.
        float frac = (ms - unit.from) / (float) Math.max(1, unit.to - unit.from);
        float[] a = ictus(unit.n, unit.k);
        float[] b = ictus(unit.nextN, unit.nextK);
        // Between two beats the hammer travels from one ictus to the next; the pair shapes
        // the stroke.
        float nudge = 0.15f * (b[0] - a[0]);
        float sway = unit.n == 1 ? 0.28f : 0;
        // Heading into a downbeat the stroke lifts higher before it falls.
        float span = unit.nextK == 0 ? 1 : 0;
        float[] c1 = {a[0] + nudge + sway, a[1] + 0.5f + span * 0.45f};
        float[] c2 = {b[0] - nudge + sway * 0.4f, b[1] + 0.45f + span * 1.15f};
        // The accent falls off fast: at frac 0.5 it is about 0.05. Beats that are not downbeats
        // get 0.6 of it.
        float decay = (float) Math.exp(-frac * 6.0f);
        float weight = unit.k == 0 ? 1.0f : 0.6f;
        // An exponent above 1 makes the hammer linger early and hurry late, e.g. frac 0.5 moves
        // 37% of the way.
        return bezier(a, c1, c2, b, (float) Math.pow(frac, 1.45f), decay * weight);
    }

    /** One beat's span in milliseconds, its place {@code k} in a bar of {@code n}, and the beat after it. */
    record Unit(int from, int to, int n, int k, int nextN, int nextK) {
    }

    /**
     * ticks and chords must be ascending, since floor searches them by halving.
     */
    static Unit unit(int[] ticks, int[] chords, int ms) {
        int last = ticks.length - 1;
        // Capped at last - 1 so that beat + 1 is always a valid index.
        int beat = Math.max(0, Math.min(floor(ticks, ms), last - 1));
        if (chords.length == 0) {
            return new Unit(ticks[beat], ticks[beat + 1], 1, 0, 1, 0);
        }
        if (beat < chords[0]) {
            // A pickup before the first bar, counted in that bar's meter.
            int first = chords[0];
            int count = Math.max(1, (chords.length > 1 ? chords[1] : last) - first);
            // The pickup is counted back from the first bar. With the bar at beat 2 and four beats
            // per bar, beat 0 sits at position 2.
            int position = Math.floorMod(beat - first, count);
            if (ticks[beat + 1] - ticks[beat] < ONE_BELOW) {
                return new Unit(ticks[0], ticks[first], 1, 0, 1, 0);
            }
            int next = beat + 1 >= first ? 0 : position + 1;
            return new Unit(ticks[beat], ticks[beat + 1], count, position, count, next);
        }
        // Only reached with beat >= chords[0], so the 0 floor returns for "none" cannot misplace
        // it.
        int bar = floor(chords, beat);
        int start = chords[bar];
        int end = bar + 1 < chords.length ? chords[bar + 1] : last;
        int count = Math.max(1, end - start);
        int position = beat - start;
        // A bar whose beats are too quick to beat one by one is conducted as a single stroke.
        if ((ticks[end] - ticks[start]) / count < ONE_BELOW) {
            return new Unit(ticks[start], ticks[end], 1, 0, 1, 0);
        }
        int nextCount = count;
        int next = position + 1;
        if (next >= count) {
            next = 0;
            // When leaving the bar, the next beat is the next bar's downbeat, in that bar's meter.
            nextCount = Math.max(1, (bar + 2 < chords.length ? chords[bar + 2] : last) - end);
        }
        return new Unit(ticks[beat], ticks[beat + 1], count, position, nextCount, next);
    }

    /** The hammer's scale at a loudness. */
    public static float size(int level) {
        // Level 30 or below gives 0.75, and 110 or above gives 1.30.
        return 0.75f + 0.55f * clamp((level - 30) / 80.0f);
    }

    /** The loudness at {@code ms}, interpolated between the levels of the surrounding beats. */
    public static int loudness(int[] ticks, byte[] levels, int ms) {
        if (levels.length == 0) {
            return 70;
        }
        int i = Math.max(0, Math.min(levels.length - 1, floor(ticks, ms)));
        int j = Math.min(levels.length - 1, i + 1);
        float frac = i + 1 < ticks.length
                ? clamp((ms - ticks[i]) / (float) Math.max(1, ticks[i + 1] - ticks[i]))
                : 0;
        // Levels are read as unsigned bytes, 0..255.
        return Math.round((levels[i] & 0xFF) * (1 - frac) + (levels[j] & 0xFF) * frac);
    }

    /**
     * Snaps a time inside the song onto the next step of its beat's grid, unless it falls just
     * after a step already.
     */
    public static int onGrid(int[] ticks, int ms) {
        if (ticks.length < 2 || ms < ticks[0] || ms >= ticks[ticks.length - 1]) {
            return ms;
        }
        int beat = Math.min(ticks.length - 2, floor(ticks, ms));
        int gap = ticks[beat + 1] - ticks[beat];
        if (gap <= 0) {
            return ms;
        }
        int parts = 1;
        // The gap is halved until a step is at most GRID_MS, at most 8 parts. A gap of 500 gives 4
        // steps of 125.
        while ((double) gap / parts > GRID_MS && parts < 8) {
            parts *= 2;
        }
        double step = gap / (double) parts;
        double gone = ms - ticks[beat];
        double start = ticks[beat] + Math.floor(gone / step) * step;
        // With steps of 125, a time 15 ms past a step stays put, while one 35 ms past it moves to
        // the next step.
        if (ms - start <= GRID_LATE) {
            return ms;
        }
        return (int) Math.round(start + step);
    }

    /** Index of the last entry at or before ms, or 0 when there is none. */
    private static int floor(int[] ends, int ms) {
        int lo = 0;
        int hi = ends.length - 1;
        int out = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (ends[mid] <= ms) {
                out = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return out;
    }

    private static Point bezier(float[] p0, float[] p1, float[] p2, float[] p3, float t, float accent) {
        float u = 1 - t;
        float w0 = u * u * u;
        float w1 = 3 * u * u * t;
        float w2 = 3 * u * t * t;
        float w3 = t * t * t;
        return new Point(w0 * p0[0] + w1 * p1[0] + w2 * p2[0] + w3 * p3[0],
                w0 * p0[1] + w1 * p1[1] + w2 * p2[1] + w3 * p3[1], accent);
    }

    private static float ease(float t) {
        // Smoothstep: 0 maps to 0 and 1 to 1, with flat slopes at both ends.
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
