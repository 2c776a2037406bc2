package com.example.mymod.piano;

/**
 * Piano sample bank: 23 recordings at a 3 semitone stride, in three velocity layers. Keys without
 * their own recording are pitch-shifted from the nearest recorded one.
 */
public final class PianoBank {

    /**
     * Recorded keys are MIDI 30, 33, ..., 96, since 30 + 3 * 22 = 96.
     */
    public static final int LOWEST_SAMPLE = 30;
    public static final int SAMPLE_STEP = 3;
    public static final int SAMPLES = 23;

    /** pp, mf, ff */
    public static final String[] LAYERS = {"pp", "mf", "ff"};

    /**
     * The playable range 29..99 goes past the recordings: 29 is shifted down from 30, and 97..99
     * are shifted up from 96.
     */
    public static final int LOWEST = 29;
    public static final int TOP_STRETCH = 3;
    public static final int HIGHEST = 99;

    private static final String[] NAMES = {"c", "db", "d", "eb", "e", "f", "gb", "g", "ab", "a", "bb", "b"};

    private PianoBank() {}

    public static boolean playable(int midi) {
        return midi >= LOWEST && midi <= HIGHEST;
    }

    /** Index of the nearest recorded sample. */
    public static int sample(int midi) {
        // Rounds to the nearest sample: 31 uses 30 and 32 uses 33. It is clamped at both ends, so
        // 99 gives 23, which becomes 22 (key 96).
        return Math.max(0, Math.min(SAMPLES - 1, Math.round((midi - LOWEST_SAMPLE) / (float) SAMPLE_STEP)));
    }

    public static int sampleMidi(int sample) {
        return LOWEST_SAMPLE + SAMPLE_STEP * sample;
    }

    /** Playback rate that shifts the key's sample to the key's pitch. */
    public static float pitch(int midi) {
        // 32 plays sample 33 at 2^(-1/12), about 0.944. 99 plays sample 96 at 2^(3/12), about
        // 1.189.
        return (float) Math.pow(2.0, (midi - sampleMidi(sample(midi))) / 12.0);
    }

    public static String soundName(int layer, int sample) {
        int midi = sampleMidi(sample);
        // Layer must be 0..2. Key 60 gives "c4" and key 30 gives "gb1".
        return "piano." + LAYERS[layer] + "." + NAMES[midi % 12] + (midi / 12 - 1);
    }

    /**
     * Two-layer dynamics: below half level pp blends into mf, above it mf blends into ff.
     */
    public static Blend blend(float level) {
        // Below 0.18 the result is pure pp and near 0.5 pure mf; 0.34 mixes them half and half.
        // From 0.5 to 0.55 it stays pure mf, and from 0.9 up it is pure ff.
        if (level < 0.5f) return new Blend(0, 1, clamp((level - 0.18f) / 0.32f));
        return new Blend(1, 2, clamp((level - 0.55f) / 0.35f));
    }

    /** Loudness curve for a level in [0, 1]. */
    public static float gain(float level) {
        // Never silent: level 0 gives 0.15, 0.5 gives about 0.45, and 1 gives 1.0.
        return 0.15f + 0.85f * (float) Math.pow(clamp(level), 1.5);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * The two layer volumes always add up to gain(level).
     */
    public record Blend(int first, int second, float weight) {
        public float firstVolume(float level) { return gain(level) * (1f - weight); }
        public float secondVolume(float level) { return gain(level) * weight; }
    }
}
