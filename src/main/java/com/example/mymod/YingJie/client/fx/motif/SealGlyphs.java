/*
 * Builds seeded stroke lists for seal and talisman glyphs, where each float array is one polyline
 * of x,y pairs laid out in a unit square. seal picks one of four frames and then adds a seeded
 * number of bars or hooks snapped to a coarse grid. talisman draws a central spine, a seeded set
 * of cross bands and a fixed closing curve. Each decision reads its own YingJieBrush.hash slot, so
 * choices made from the same seed do not share inputs.
 */
package com.example.mymod.YingJie.client.fx.motif;

import com.example.mymod.YingJie.client.fx.YingJieBrush;

import java.util.ArrayList;
import java.util.List;

/** Seed-driven stroke sets for seal and talisman glyphs. */
public final class SealGlyphs {
    private SealGlyphs() {}

    public static List<float[]> seal(long seed) {
        List<float[]> strokes = new ArrayList<>();
        float margin = 0.14F;
        // The frame is the hash times four, truncated toward zero: a hash of 0.6 gives 2.4 and so
        // frame 2. Any result other than 0, 1 or 2 falls through to the last branch.
        int frame = (int) (YingJieBrush.hash(seed, 0) * 4.0F);
        if (frame == 0) {
            // Frame 0 is an open-topped U made of the left side, the bottom and the right side,
            // with both sides starting at y 0.20.
            strokes.add(new float[] { margin, 0.20F, margin, 1.0F - margin, 1.0F - margin, 1.0F - margin, 1.0F - margin, 0.20F });
        } else if (frame == 1) {
            strokes.add(new float[] { margin, margin, 1.0F - margin, margin });
            strokes.add(new float[] { 0.5F, margin, 0.5F, 1.0F - margin });
        } else if (frame == 2) {
            strokes.add(new float[] { margin, margin, margin, 1.0F - margin });
            strokes.add(new float[] { margin, 0.5F, 1.0F - margin, 0.5F });
        } else {
            strokes.add(new float[] { margin, 1.0F - margin, 1.0F - margin, 1.0F - margin });
            strokes.add(new float[] { 0.30F, margin, 0.30F, 1.0F - margin });
        }

        // A hash of 0.5 gives 2 + 1, so three extra strokes.
        int count = 2 + (int) (YingJieBrush.hash(seed, 1) * 3.0F);
        for (int i = 0; i < count; i++) {
            // Stroke i reads slots 10+5i through 13+5i, so stroke 0 uses 10 to 13 and stroke 1
            // uses 15 to 18, and no two strokes share an input.
            float blade = YingJieBrush.hash(seed, 10 + i * 5);
            float a = grid(YingJieBrush.hash(seed, 11 + i * 5));
            float start = grid(YingJieBrush.hash(seed, 12 + i * 5));
            float end = grid(YingJieBrush.hash(seed, 13 + i * 5));
            if (blade < 0.40F) {
                // A horizontal bar at row a runs 0.18 past the larger grid point. For example,
                // start 0.38 and end 0.14 give x from 0.14 to 0.56.
                strokes.add(new float[] { Math.min(start, end), a, Math.max(start, end) + 0.18F, a });
            } else if (blade < 0.75F) {
                strokes.add(new float[] { a, Math.min(start, end), a, Math.max(start, end) + 0.18F });
            } else {
                // This is an L hook: it goes down from (a, start) to joinY and then right to
                // joinX, and both ends are clamped to 1 - margin (0.86).
                float joinX = Math.min(1.0F - margin, a + 0.28F);
                float joinY = Math.min(1.0F - margin, start + 0.30F);
                strokes.add(new float[] { a, start, a, joinY, joinX, joinY });
            }
        }
        return strokes;
    }

    public static List<float[]> talisman(long seed) {
        List<float[]> strokes = new ArrayList<>();
        strokes.add(new float[] { 0.5F, 0.08F, 0.5F, 0.92F });
        int bands = 3 + (int) (YingJieBrush.hash(seed, 2) * 3.0F);
        for (int i = 0; i < bands; i++) {
            // The bands are centred in equal slices of 0.16 to 0.86. With four bands, band 0 sits
            // at 0.16 + 0.70 × 0.5 / 4, which is about 0.2475.
            float y = 0.16F + 0.70F * (i + 0.5F) / bands;
            float reach = 0.18F + YingJieBrush.hash(seed, 20 + i) * 0.22F;
            if (YingJieBrush.hash(seed, 40 + i) < 0.5F) {
                strokes.add(new float[] { 0.5F - reach, y, 0.5F + reach, y });
            } else {
                float side = YingJieBrush.hash(seed, 60 + i) < 0.5F ? -1.0F : 1.0F;
                // This is a three-point hook that leaves the spine toward the chosen side, then
                // bends back to 60% of the reach, 0.13 lower.
                strokes.add(new float[] { 0.5F, y, 0.5F + side * reach, y + 0.06F, 0.5F + side * reach * 0.60F, y + 0.13F });
            }
        }
        strokes.add(new float[] { 0.36F, 0.80F, 0.30F, 0.90F, 0.50F, 0.96F, 0.70F, 0.90F, 0.64F, 0.80F });
        return strokes;
    }

    private static float grid(float value) {
        // Snaps a value to one of the points 0.14, 0.38, 0.62 and 0.86 for inputs from 0 to 1. For
        // example, 0.5 times 3 rounds to 2, which gives 0.62.
        return 0.14F + Math.round(value * 3.0F) * 0.24F;
    }
}
