package com.example.mymod.piano.client;

import com.example.mymod.piano.PianoCombo;

/**
 * Keyframe tables for the piano combo moves: client-only and stateless, sampled with
 * cubic-Hermite interpolation.
 *
 * <p><b>Layout:</b> each move has one track for the {@code third} pose and one for the
 * {@code first} pose. Every key is {@code {time, v0, v1, v2, v3, v4, v5}}; {@link #sample}
 * returns the six values at a given time, clamped to the first and last key outside the track.
 */
final class PianoComboChoreo {
    /**
     * TP is the length of the TRIPLE spin in time units. TRIPLE's first track reaches 360 in its
     * last value at t = 6 to match it.
     */
    static final int TP = 6, FP = 6;

    /** Pose that the {@code third} tracks start from and return to. */
    static final float[] GUARD =
            {50, -5, 30, 0, 0.3f, 0};

    private static final float[] REST = {0, 0, 0, 0, 0, 0};

    /**
     * Indexed by Move ordinal, so every move needs a put() in the static block below; a move
     * without one leaves null here and sampling it throws. These fields and GUARD and REST are
     * declared before the static block, so they are set when it runs.
     */
    private static final float[][][] THIRD = new float[PianoCombo.Move.values().length][][];
    private static final float[][][] FIRST = new float[PianoCombo.Move.values().length][][];

    private PianoComboChoreo() {}

    /** Builds a key: the time followed by the given values. */
    private static float[] k(float t, float... v) {
        // A key is one longer than its values. For example, k(0, GUARD) gives seven floats with
        // time 0 first.
        float[] r = new float[v.length + 1];
        r[0] = t;
        System.arraycopy(v, 0, r, 1, v.length);
        return r;
    }

    /**
     * Stores the arrays themselves and replaces any earlier tracks for the same move.
     */
    private static void put(PianoCombo.Move m, float[][] tp, float[][] fp) {
        THIRD[m.ordinal()] = tp;
        FIRST[m.ordinal()] = fp;
    }

    static float[] third(PianoCombo.Move m, float t) {
        // Every key must hold at least six values after its time, or sample() reads past the key.
        return sample(THIRD[m.ordinal()], t, 6);
    }

    static float[] first(PianoCombo.Move m, float t) {
        return sample(FIRST[m.ordinal()], t, 6);
    }

    /** Axial spin (deg): a smoothstep from 0 to 360 over the first 6 time units of TRIPLE; 0 otherwise. */
    static float spin(PianoCombo.Move m, float t) {
        // At t = TP this returns 0 rather than 360, which is the same angle. At t = 3, u = 0.5 and
        // the result is 360 * 0.25 * 2 = 180.
        if (m != PianoCombo.Move.TRIPLE || t <= 0 || t >= TP) {
            return 0;
        }
        float u = t / TP;
        return 360f * u * u * (3f - 2f * u);
    }

    /**
     * Cubic-Hermite sample of {@code dim} values at time {@code t}. Inner keys use the slope
     * between their neighbours as tangent; the first and last keys use a zero tangent.
     */
    static float[] sample(float[][] keys, float t, int dim) {
        float[] out = new float[dim];
        // Key times must be strictly increasing. Equal times give dt = 0 below.
        if (t <= keys[0][0]) {
            System.arraycopy(keys[0], 1, out, 0, dim);
            return out;
        }
        int last = keys.length - 1;
        if (t >= keys[last][0]) {
            System.arraycopy(keys[last], 1, out, 0, dim);
            return out;
        }
        int i = 0;
        // Ends with keys[i][0] < t <= keys[i + 1][0]. This always stops because t is below the
        // last key's time.
        while (keys[i + 1][0] < t) {
            i++;
        }
        float t0 = keys[i][0], t1 = keys[i + 1][0];
        float dt = t1 - t0;
        float h = (t - t0) / dt, h2 = h * h, h3 = h2 * h;
        float a = 2 * h3 - 3 * h2 + 1, b = h3 - 2 * h2 + h;
        float c = -2 * h3 + 3 * h2, d = h3 - h2;
        for (int j = 0; j < dim; j++) {
            float p0 = keys[i][j + 1], p1 = keys[i + 1][j + 1];
            // Both tangents are per time unit and are scaled by dt below. A zero tangent at the
            // first and last key eases the pose into and out of the track ends.
            float m0 = i == 0 ? 0 : (p1 - keys[i - 1][j + 1]) / (t1 - keys[i - 1][0]);
            float m1 = i + 1 == last ? 0 : (keys[i + 2][j + 1] - p0) / (keys[i + 2][0] - t0);
            // Example: THRUST third, value 0, t = 0.75. Here dt = 1.5, m0 = 0 and m1 = (88 - 50) /
            // 3. With h = 0.5 the result is 25 + 27.5 - 0.125 * 1.5 * 12.67 = 50.125.
            out[j] = a * p0 + b * dt * m0 + c * p1 + d * dt * m1;
        }
        return out;
    }

    static {
        // Each move: the third track starts and ends at GUARD, the first track at REST
        // (TRIPLE's first track ends with its last value at 360).
        put(PianoCombo.Move.THRUST,
                new float[][]{
                        k(0, GUARD),
                        k(1.5f, 55, 12, 8, 25, 0.4f, 0),
                        k(3, 88, -4, 2, -20, 1.0f, 8),
                        k(5, 86, -4, 4, -18, 1.0f, 6),
                        k(9, GUARD)
                },
                new float[][]{
                        k(0, REST),
                        k(1.5f, 0.05f, -0.05f, 0.12f, -40, 0, 0),
                        k(3, -0.28f, 0.12f, -0.30f, -78, 8, 0),
                        k(5, -0.26f, 0.10f, -0.26f, -74, 8, 0),
                        k(9, REST)
                });
        put(PianoCombo.Move.BACKHAND,
                new float[][]{
                        k(0, GUARD),
                        k(2, 80, -42, 12, -25, 0.6f, 4),
                        k(4, 82, 28, 6, 10, 0.7f, 4),
                        k(6, 78, 52, 4, 25, 0.6f, 2),
                        k(10, GUARD)
                },
                new float[][]{
                        k(0, REST),
                        k(2, -0.35f, 0.05f, -0.15f, -72, 55, -20),
                        k(4, 0.0f, 0.05f, -0.20f, -76, -10, 0),
                        k(6, 0.15f, 0.02f, -0.15f, -72, -60, 15),
                        k(10, REST)
                });
        put(PianoCombo.Move.RISING,
                new float[][]{
                        k(0, GUARD),
                        k(2.5f, 25, 10, -40, 10, 0.7f, 12),
                        k(5, 150, 0, 70, -10, 0.5f, -4),
                        k(7, 160, -5, 80, -12, 0.4f, -6),
                        k(11, GUARD)
                },
                new float[][]{
                        k(0, REST),
                        k(2.5f, -0.10f, -0.25f, -0.10f, -150, 10, 0),
                        k(5, -0.15f, 0.20f, -0.20f, -20, 5, 0),
                        k(7, -0.12f, 0.24f, -0.18f, -10, 5, 0),
                        k(11, REST)
                });
        put(PianoCombo.Move.TRIPLE,
                new float[][]{
                        k(0, GUARD),
                        k(3, 80, 40, 10, 0, 0.4f, 0),
                        k(6, 55, 10, 8, 20, 0.5f, 0),
                        k(7, 88, -4, 2, -15, 1.0f, 6),
                        k(8.5f, 62, 6, 8, 15, 0.8f, 2),
                        k(10, 88, 6, 2, -15, 1.0f, 6),
                        k(11.5f, 62, -4, 8, 15, 0.8f, 2),
                        k(13, 90, 0, 0, -25, 1.0f, 10),
                        k(15, 86, 0, 4, -22, 1.0f, 8),
                        k(18, GUARD)
                },
                new float[][]{
                        k(0, REST),
                        k(3, -0.15f, 0.05f, -0.10f, -60, 10, 180),
                        k(6, 0.05f, -0.03f, 0.10f, -50, 8, 360),
                        k(7, -0.28f, 0.12f, -0.32f, -80, 8, 360),
                        k(8.5f, 0.0f, 0.0f, 0.05f, -60, 6, 360),
                        k(10, -0.30f, 0.10f, -0.32f, -80, 12, 360),
                        k(11.5f, 0.0f, 0.0f, 0.05f, -60, 6, 360),
                        k(13, -0.32f, 0.13f, -0.36f, -82, 8, 360),
                        k(15, -0.30f, 0.12f, -0.33f, -80, 8, 360),
                        k(18, 0, 0, 0, 0, 0, 360)
                });
        put(PianoCombo.Move.CADENCE,
                new float[][]{
                        k(0, GUARD),
                        k(4, 170, -10, 88, 0, 0.2f, -4),
                        k(6.5f, 172, -8, 90, 0, 0.2f, -5),
                        k(9, 60, 0, -55, -10, 0.9f, 15),
                        k(15, 62, 0, -50, -8, 0.9f, 14),
                        k(22, GUARD)
                },
                new float[][]{
                        k(0, REST),
                        k(4, -0.30f, 0.30f, -0.05f, 8, 10, 0),
                        k(6.5f, -0.30f, 0.32f, -0.05f, 10, 10, 0),
                        k(9, -0.25f, -0.05f, -0.38f, -125, 8, 0),
                        k(15, -0.25f, -0.03f, -0.36f, -122, 8, 0),
                        k(22, REST)
                });
    }
}
