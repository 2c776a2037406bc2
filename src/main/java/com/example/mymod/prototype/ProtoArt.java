package com.example.mymod.prototype;

/**
 * Prototype arts with their length, hit windows, beat frames and tempo rows.
 */
public enum ProtoArt {
    /**
     * Even NONE gets the window {0, 1}, so window(0) returns 0 for it.
     */
    NONE(0, 0, 0, new int[0]),
    ORBIT_REAP(52, 16, 31, new int[]{}, new double[][]{{4, 16, 22, 3.6}}),
    RISING_CROSS(60, 18, 33, new int[]{24, 31},
        new double[][]{{12, 24, 28, 3.4}, {28, 31, 36, 3.0}}),
    SUITE(196, ProtoSuite.WINDOWS, new int[]{62, 164, 172},
        new double[][]{{10, 22, 26, 3.8}, {28, 38, 42, 3.7}, {46, 62, 66, 3.95},
            {74, 88, 92, 3.6}, {98, 108, 112, 3.6}, {146, 164, 168, 3.95}, {168, 172, 176, 3.6}}),
    THROW(70, new int[][]{{26, 31}, {31, 36}, {36, 41}, {44, 49}, {49, 54}, {54, 59}},
        new int[]{28, 33, 38, 46, 51, 56}, new double[][]{}),
    CHARGE(80, new int[][]{{58, 59}}, new int[]{58}, new double[][]{{46, 58, 64, 3.95}}),
    STARS(90, new int[][]{{36, 37}, {46, 47}, {56, 57}}, new int[]{36, 46, 56},
        new double[][]{{30, 36, 40, 3.8}, {40, 46, 50, 3.8}, {50, 56, 60, 3.8}}),
    BLINK(60, new int[][]{{18, 22}, {24, 28}, {30, 34}, {40, 45}}, new int[]{19, 25, 31, 42},
        new double[][]{{16, 19, 22, 3.8}, {22, 25, 28, 3.8}, {28, 31, 34, 3.8}, {36, 42, 46, 3.95}});

    /** in-art length in frames */
    public final int length;
    /** overall hit range: [hitFrom, hitTo] in-art frames, inclusive */
    public final int hitFrom;
    public final int hitTo;
    /** beat frames */
    public final int[] beats;
    /** hit windows as [from, to) frame pairs */
    public final int[][] windows;
    public final double[][] tempo;

    /** single window, no tempo rows */
    ProtoArt(int length, int hitFrom, int hitTo, int[] beats) {
        this(length, hitFrom, hitTo, beats, new double[][]{});
    }

    /** single window from an inclusive frame range */
    ProtoArt(int length, int hitFrom, int hitTo, int[] beats, double[][] tempo) {
        // Turns the inclusive end into an exclusive one, so frames 16..31 become the window {16,
        // 32}.
        this(length, new int[][]{{hitFrom, hitTo + 1}}, beats, tempo);
    }

    ProtoArt(int length, int[][] windows, int[] beats, double[][] tempo) {
        this.length = length;
        this.windows = windows;
        this.tempo = tempo;
        // hitFrom and hitTo come from the first and last windows in array order. With no windows
        // both are 0.
        this.hitFrom = windows.length == 0 ? 0 : windows[0][0];
        // hitTo is inclusive again, one below the last window's end. For THROW, the last window
        // {54, 59} gives hitTo 58.
        this.hitTo = windows.length == 0 ? 0 : windows[windows.length - 1][1] - 1;
        this.beats = beats;
    }

    /** Index of the hit window containing frame f, or -1. */
    public int window(int f) {
        for (int i = 0; i < windows.length; i++) {
            // The start is inclusive and the end exclusive, so in THROW frame 31 falls in window
            // 1, not window 0.
            if (f >= windows[i][0] && f < windows[i][1]) return i;
        }
        return -1;
    }

    public static ProtoArt of(int id) {
        // Out-of-range ids, negatives included, map to NONE rather than throwing.
        return id >= 0 && id < ProtoArt.values().length ? ProtoArt.values()[id] : NONE;
    }
}
