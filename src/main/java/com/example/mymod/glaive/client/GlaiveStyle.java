package com.example.mymod.glaive.client;

/** Glow palettes per look key; anything out of range reads as the base palette. */
final class GlaiveStyle {
    /**
     * Each array holds three colour components in 0..1.
     */
    record Palette(float[] dark, float[] hot, float[] warm, float[] rim) {}

    /**
     * Order must match the look keys in GlaiveRig: base, tide, grove, sky.
     */
    private static final Palette[] PALETTES = {
        // base: red
        new Palette(new float[] {0.50f, 0.02f, 0.04f}, new float[] {1.00f, 0.13f, 0.08f},
            new float[] {1.00f, 0.42f, 0.22f}, new float[] {1.00f, 0.93f, 0.84f}),
        // tide: blue
        new Palette(new float[] {0.02f, 0.16f, 0.32f}, new float[] {0.12f, 0.62f, 0.78f},
            new float[] {0.35f, 0.85f, 1.0f}, new float[] {0.92f, 0.99f, 1.0f}),
        // grove: green
        new Palette(new float[] {0.07f, 0.20f, 0.06f}, new float[] {0.32f, 0.72f, 0.20f},
            new float[] {0.78f, 0.86f, 0.36f}, new float[] {0.97f, 0.95f, 0.76f}),
        // sky: violet with gold
        new Palette(new float[] {0.04f, 0.03f, 0.12f}, new float[] {0.42f, 0.34f, 0.86f},
            new float[] {1.00f, 0.86f, 0.52f}, new float[] {1.00f, 0.97f, 0.88f}),
    };

    /** Palette for a look key; out of range reads as the base palette. */
    static Palette of(int key) {
        // Negative keys and keys past the last palette both get the base palette.
        return PALETTES[key >= 0 && key < PALETTES.length ? key : 0];
    }

    private GlaiveStyle() {}
}
