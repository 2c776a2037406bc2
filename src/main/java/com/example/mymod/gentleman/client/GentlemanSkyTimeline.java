package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanRun;

/**
 * Client-side sky over the encounter, derived from the run phase and the age
 * of that phase in ticks.
 *
 * <p>Pure and stateless.
 */
public final class GentlemanSkyTimeline {

    /** What the renderer paints this frame. */
    public record Sky(
            float[] zenith, float[] horizon, float sunElevation, float[] sunColor,
            float sunGlow, float stars, float shadow, float eyes, float loom,
            float host, float fires, float halo, float daylight, float[] tint,
            float rose, float dispel) {}

    private GentlemanSkyTimeline() {}

    /**
     * DEFENSE walks the prayer over 3600 ticks and then holds its last key, because prayer clamps
     * t to 1.
     */
    public static Sky at(GentlemanRun.Phase phase, float age) {
        return switch (phase) {
            case STAGING -> prayer(0f, 0f);
            case FAILED -> withoutShadow(prayer(1f, 0f));
            case DEFENSE -> prayer(age / 3600f, 0f);
            case RESPONSE -> {
                // The answer lands 240 ticks into RESPONSE. Dispel runs from 0 at tick 240 to 1 at
                // tick 310.
                float responseStart = 240f;
                float p = (age - responseStart) / DISPEL_TICKS;
                float s = smooth(p);
                // Before the answer the rose climbs up from the hint; after it,
                // the rose eases back down.
                float rose = age < responseStart
                    ? Math.max(ROSE_HINT, smooth((age - 20f) / 110f))
                    : 1f - 0.55f * smooth((age - responseStart - 60f) / 140f);
                // The sky moves from the held night to ANSWERED over ticks 240 to 340. The night's
                // shadow, eyes, loom, host and fires fade with 1 - s and are gone by tick 310.
                Sky held = blend(prayer(1f, 0f), fixed(ANSWERED, 0.9f, 0f, 0f, 0.6f), smooth((age - responseStart) / 100f), 1f - s);
                // The eyes fade as the rose rises and as the dark is dispelled.
                float eyes = held.eyes * (1f - 0.6f * Math.min(1f, rose)) * (1f - s);
                // Rose and dispel replace the values from blend. The rose reaches 1 by tick 130,
                // holds until tick 300 and eases to 0.45 by tick 440.
                yield new Sky(held.zenith, held.horizon, held.sunElevation, held.sunColor, held.sunGlow,
                        held.stars, held.shadow, eyes, held.loom, held.host, held.fires, held.halo,
                        held.daylight, held.tint, rose, s);
            }
            case DUEL -> withRose(fixed(ANSWERED, 1f, 0f, 0f, 0.6f), DUEL_ROSE);
            case VICTORY -> {
                // The sky eases from ANSWERED to DAWN over 230 ticks, and the rose drops from 0.3
                // to 0 on the same curve. A shadowFade of 0 zeroes the night layers.
                float rest = smooth(age / 230f);
                // The rose falls back to nothing over the aftermath.
                float rose = DUEL_ROSE * (1f - smooth(age / 230f));
                yield withRose(blend(fixed(ANSWERED, 1f, 0f, 0f, 0.6f),
                        fixed(DAWN, 0.2f, 0f, 0f, 0.25f), rest, 0f), rose);
            }
        };
    }

    /** The held night at the end of the prayer, without the shadow layers. */
    public static Sky idle() {
        return withoutShadow(prayer(1f, 0f));
    }

    /** Rose level held through the duel. */
    public static final float DUEL_ROSE = 0.3f;

    /** Ticks after the answer over which the dark is dispelled. */
    public static final float DISPEL_TICKS = 70f;

    /** Faint rose at the very end of the prayer; also the floor of the rose before the answer. */
    public static final float ROSE_HINT = 0.12f;

    /** Fraction of the prayer at which the loom starts. */
    public static final float LOOM_FROM = 0.7111111f;

    /** Fraction of the prayer at which the loom is complete. */
    public static final float LOOM_FULL = 0.9777778f;

    /**
     * at is a fraction of the prayer. Keys in PRAYER need strictly increasing at values from 0 to
     * 1, or the segment search misorders and prayer divides by zero.
     */
    private record Key(float at, float[] zenith, float[] horizon, float sun,
                       float[] sunColor, float glow, float daylight, float[] tint) {}

    private static final Key[] PRAYER = {
        // day
        new Key(0.00f, rgb(0.36f, 0.55f, 0.86f), rgb(0.78f, 0.83f, 0.90f), 38f, rgb(1.0f, 0.95f, 0.82f), 0.35f, 0.85f, rgb(1.0f, 0.98f, 0.92f)),
        // warm afternoon
        new Key(0.11f, rgb(0.32f, 0.49f, 0.80f), rgb(0.88f, 0.80f, 0.64f), 24f, rgb(1.0f, 0.86f, 0.60f), 0.50f, 0.75f, rgb(1.0f, 0.93f, 0.80f)),
        // evening
        new Key(0.29f, rgb(0.27f, 0.33f, 0.58f), rgb(0.96f, 0.62f, 0.34f), 9f, rgb(1.0f, 0.66f, 0.32f), 0.90f, 0.55f, rgb(1.0f, 0.80f, 0.60f)),
        // sunset
        new Key(0.39f, rgb(0.18f, 0.18f, 0.38f), rgb(0.92f, 0.40f, 0.22f), 0f, rgb(1.0f, 0.42f, 0.20f), 1.00f, 0.40f, rgb(1.0f, 0.68f, 0.50f)),
        // dusk
        new Key(0.51f, rgb(0.07f, 0.07f, 0.19f), rgb(0.40f, 0.15f, 0.19f), -8f, rgb(0.80f, 0.25f, 0.20f), 0.50f, 0.18f, rgb(0.78f, 0.66f, 0.86f)),
        // night
        new Key(0.67f, rgb(0.015f, 0.015f, 0.035f), rgb(0.11f, 0.035f, 0.045f), -20f, rgb(0.50f, 0.10f, 0.10f), 0.00f, 0.04f, rgb(0.60f, 0.60f, 0.80f)),
        // held night
        new Key(1.00f, rgb(0.005f, 0.005f, 0.012f), rgb(0.085f, 0.025f, 0.032f), -30f, rgb(0.50f, 0.10f, 0.10f), 0.00f, 0.00f, rgb(0.60f, 0.60f, 0.80f)),
    };

    /**
     * fixed() hands these arrays to the Sky unchanged, so a Sky's colour arrays must never be
     * written to.
     */
    private static final Key ANSWERED = new Key(0f, rgb(0.040f, 0.050f, 0.120f), rgb(0.160f, 0.140f, 0.200f), -30f, rgb(1f, 1f, 1f), 0f, 0.3f, rgb(1.0f, 0.95f, 0.85f));
    private static final Key DAWN = new Key(0f, rgb(0.450f, 0.550f, 0.750f), rgb(1.000f, 0.800f, 0.580f), 4f, rgb(1.0f, 0.85f, 0.60f), 0.8f, 0.80f, rgb(1.0f, 0.93f, 0.82f));

    /** The prayer's sky at a fraction of the timeline. */
    static Sky prayer(float t, float halo) {
        // Out-of-range t is clamped: negative values give the day key, and values past 1 give the
        // held night.
        t = Math.max(0f, Math.min(1f, t));
        int i = 0;
        // The loop stops at length - 2 so that PRAYER[i + 1] always exists. A t equal to a key's
        // at stays in the earlier segment. For t = 0.2 this picks the 0.11 to 0.29 segment, giving
        // f = smooth(0.5) = 0.5.
        while (i < PRAYER.length - 2 && t > PRAYER[i + 1].at) {
            i++;
        }
        Key a = PRAYER[i];
        Key b = PRAYER[i + 1];
        float f = smooth((t - a.at) / (b.at - a.at));
        // Stars rise with the night and ease off toward the end.
        float nightIn = smooth((t - 0.37f) / 0.20f) * (1f - 0.60f * smooth((t - 0.69f) / 0.20f));
        float shadow = smooth((t - 0.34f) / 0.35f);
        // The eyes open late; the loom closes in over the last stretch and dims the stars.
        float eyes = smooth((t - 0.49f) / 0.25f);
        // Over a 3600-tick DEFENSE the loom runs from tick 2560 to 3520, and the rose hint starts
        // at tick 3540.
        float loom = smooth((t - LOOM_FROM) / (LOOM_FULL - LOOM_FROM));
        // At t = 1 the stars are 0.4 from nightIn times 0.3 from the full loom, which is 0.12.
        float hold = nightIn * (1f - 0.7f * loom);
        // the host is partly present from the start and fully by sunset
        float host = 0.55f + 0.45f * smooth(t / 0.39f);
        // the fires kindle toward evening and flare under the loom
        float fires = smooth((t - 0.24f) / 0.30f) * (1f + 0.6f * loom);
        // a faint rose in the last moments of the prayer
        float hint = ROSE_HINT * smooth((t - 0.98333335f) / (1f - 0.98333335f));
        // Most outputs stay in 0..1, but fires reaches 1.6 under a full loom.
        return new Sky(mix(a.zenith, b.zenith, f), mix(a.horizon, b.horizon, f), lerp(a.sun, b.sun, f),
            mix(a.sunColor, b.sunColor, f), lerp(a.glow, b.glow, f), hold, shadow, eyes, loom, host, fires,
            halo, lerp(a.daylight, b.daylight, f), mix(a.tint, b.tint, f),
            hint, 0f);
    }

    private static Sky fixed(Key k, float stars, float shadow, float eyes, float halo) {
        return new Sky(k.zenith, k.horizon, k.sun, k.sunColor, k.glow, stars, shadow, eyes, 0f, 0f, 0f,
            halo, k.daylight, k.tint, 0f, 0f);
    }

    /** The given sky with its rose level replaced. */
    private static Sky withRose(Sky s, float rose) {
        return new Sky(s.zenith, s.horizon, s.sunElevation, s.sunColor, s.sunGlow,
                s.stars, s.shadow, s.eyes, s.loom, s.host, s.fires, s.halo, s.daylight, s.tint, rose, s.dispel);
    }

    /**
     * Colours, sun, stars, halo, daylight, tint and rose move from a to b by f. The night layers
     * come only from a, scaled by shadowFade, and dispel is always a's.
     */
    private static Sky blend(Sky a, Sky b, float f, float shadowFade) {
        return new Sky(mix(a.zenith, b.zenith, f), mix(a.horizon, b.horizon, f),
                lerp(a.sunElevation, b.sunElevation, f), mix(a.sunColor, b.sunColor, f), lerp(a.sunGlow, b.sunGlow, f),
                lerp(a.stars, b.stars, f), a.shadow * shadowFade, a.eyes * shadowFade, a.loom * shadowFade, a.host * shadowFade,
                a.fires * shadowFade, lerp(a.halo, b.halo, f), lerp(a.daylight, b.daylight, f),
                mix(a.tint, b.tint, f), lerp(a.rose, b.rose, f), a.dispel);
    }

    private static float[] rgb(float r, float g, float b) {
        return new float[] {r, g, b};
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t)};
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * This is a clamped smoothstep, 3t² - 2t³. It gives 0 below 0 and 1 above 1, and smooth(0.5) =
     * 0.5.
     */
    static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    /**
     * Keeps the colours, sun, stars and halo, but zeroes shadow, eyes, loom, host, fires, rose and
     * dispel.
     */
    private static Sky withoutShadow(Sky s) {
        return new Sky(s.zenith, s.horizon, s.sunElevation, s.sunColor, s.sunGlow,
                s.stars, 0f, 0f, 0f, 0f, 0f, s.halo, s.daylight, s.tint, 0f, 0f);
    }
}
