// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (plain replacement; the real game can't be had here).
package net.minecraft.util;

import java.util.UUID;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float RAD_TO_DEG = 180.0F / PI;
    /** DEG_TO_RAD */
    public static final float f_14126_ = PI / 180.0F;
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private Mth() {
    }

    /** sin */
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    /** cos */
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor */
    public static int m_14143_(float value) {
        int i = (int) value;
        return value < (float) i ? i - 1 : i;
    }

    public static int m_14107_(double value) {
        int i = (int) value;
        return value < (double) i ? i - 1 : i;
    }

    /** ceil */
    public static int m_14167_(float value) {
        int i = (int) value;
        return value > (float) i ? i + 1 : i;
    }

    public static int m_14165_(double value) {
        int i = (int) value;
        return value > (double) i ? i + 1 : i;
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** frac */
    public static float m_14187_(float value) {
        return value - (float) m_14143_(value);
    }

    /** positiveModulo */
    public static float m_14091_(float numerator, float denominator) {
        return (numerator % denominator + denominator) % denominator;
    }

    public static double m_14109_(double numerator, double denominator) {
        return (numerator % denominator + denominator) % denominator;
    }

    /** wrapDegrees */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static double m_14175_(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }

    /** degreesDifference */
    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    /** approach */
    public static float m_14121_(float value, float target, float maxStep) {
        maxStep = Math.abs(maxStep);
        return value < target ? m_14036_(value + maxStep, value, target) : m_14036_(value - maxStep, target, value);
    }

    /** approachDegrees */
    public static float m_14148_(float value, float target, float maxStep) {
        float difference = m_14177_(target - value);
        return m_14121_(value, value + difference, maxStep);
    }

    /** createInsecureUUID */
    public static UUID m_14002_() {
        return m_216261_(RANDOM);
    }

    public static UUID m_216261_(RandomSource random) {
        long most = random.m_188505_() & -61441L | 16384L;
        long least = random.m_188505_() & 4611686018427387903L | Long.MIN_VALUE;
        return new UUID(most, least);
    }

    /** hsvToRgb: hue, saturation and value in 0..1 to a packed 0xRRGGBB colour */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            case 5 -> { r = value; g = p; b = q; }
            // Throws IllegalArgumentException, where the game throws a plain RuntimeException. A
            // negative hue such as -0.2 gives sector -1 and lands here.
            default -> throw new IllegalArgumentException("Bad HSV " + hue + ", " + saturation + ", " + value);
        }
        return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8
                | m_14045_((int) (b * 255.0F), 0, 255);
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** lerp */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** rotLerp */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** smoothstep */
    public static double m_14197_(double value) {
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }
}
