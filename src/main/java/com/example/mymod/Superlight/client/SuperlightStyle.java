/*
 * Holds shared visual constants: five style IDs mapped to six-color palettes, plus an eight-point
 * figure with per-point size factors and the index pairs joined by lines. palette turns a style ID
 * into its Palette, and SuperlightShapes reads the figure tables.
 */
package com.example.mymod.Superlight.client;

public final class SuperlightStyle {

    public static final int SUN_MEASURE = 0;
    public static final int STAR_STRING = 1;
    public static final int GOLDEN_CROW = 2;
    public static final int PURPLE_POLARIS = 3;
    public static final int IMPERIAL_CHARIOT = 4;

    /**
     * Points lie in a rough -1..1 box. DIPPER_MAGNITUDE and callers' brightness arrays use this
     * same index order.
     */
    public static final float[][] DIPPER = {
            {-0.92f, 0.52f}, {-0.95f, 0.07f}, {-0.40f, -0.16f}, {-0.13f, 0.13f},
            {0.33f, 0.04f}, {0.69f, -0.05f}, {1.00f, -0.52f}, {0.76f, 0.05f}
    };
    public static final float[] DIPPER_MAGNITUDE = {1.0f, 0.86f, 0.80f, 0.62f, 0.96f, 0.90f, 0.90f, 0.42f};
    /**
     * Pairs of DIPPER indices. The first four close the loop 0-1-2-3, and the rest run from 3 out
     * to 6. Point 7 has no line.
     */
    public static final int[][] DIPPER_LINES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {3, 4}, {4, 5}, {5, 6}
    };

    private SuperlightStyle() {
    }

    /**
     * Any ID other than the four listed, including SUN_MEASURE, gets SUN.
     */
    public static Palette palette(int style) {
        return switch (style) {
            case STAR_STRING -> STAR;
            case GOLDEN_CROW -> CROW;
            case PURPLE_POLARIS -> POLARIS;
            case IMPERIAL_CHARIOT -> CHARIOT;
            default -> SUN;
        };
    }

    /**
     * Each component is a 0xRRGGBB color.
     */
    public record Palette(int core, int light, int body, int deep, int alt, int shade) {
    }

    private static final Palette SUN = new Palette(0xFFF8E8, 0xF4E2B0, 0xD6AA58, 0x8A6526, 0xFFE9A8, 0x2A1D0C);
    private static final Palette STAR = new Palette(0xF7FBFF, 0xDCEEFF, 0x94C3EC, 0x4A73A6, 0xFFF1C2, 0x0D1726);
    private static final Palette CROW = new Palette(0xFFF9E0, 0xFFE08A, 0xFFA83C, 0xD8501C, 0x9C2E12, 0x341005);
    private static final Palette POLARIS = new Palette(0xF7F2FF, 0xDCCBFF, 0xA98CFF, 0x5B4ED6, 0x7FA2FF, 0x130D2E);
    private static final Palette CHARIOT = new Palette(0xFFFAEA, 0xF2E2B8, 0xD9B870, 0x8C7440, 0xB7DDE4, 0x10181C);
}
