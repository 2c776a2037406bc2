package com.example.mymod.gentleman.lance;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Every line that dresses the weapon, as translation keys with a fixed number of lines each.
 */
public enum LanceShout {
    CALL(4),
    STAND(4),
    WAVE(22),
    EARNED(3),
    STATUE(3),
    FINALE_RISE(3),
    FINALE(3),
    EXIT(4);

    public final int count;

    LanceShout(int count) {
        this.count = count;
    }

    public String key(int index) {
        // Lines are numbered from 1, so index 0 maps to ".1".
        return "shout.fantasyweapons.lance." + name().toLowerCase(Locale.ROOT) + "." + (index + 1);
    }

    /** Pick a line other than {@code previous} so rapid triggers do not sound like a loop. */
    public int pick(RandomSource random, int previous) {
        if (count <= 1) return 0;
        // With a valid previous, draw from count - 1 and shift indices at or above previous up by
        // one. For count 4 and previous 2, draws 0..2 become 0, 1, 3, so previous never repeats
        // and the rest stay equally likely.
        int index = random.m_188503_(count - (previous >= 0 && previous < count ? 1 : 0));
        return previous >= 0 && previous < count && index >= previous ? index + 1 : index;
    }

    /** Packs the shout type and the line index into one code. */
    public int encode(int index) {
        // 100 codes per type, so an index must stay below 100 to decode back to the same type.
        return ordinal() * 100 + index;
    }

    public static String keyOf(int code) {
        LanceShout[] values = values();
        int type = code / 100;
        int index = code % 100;
        // An unknown type yields an empty key. An index past the end falls back to the last line.
        if (type < 0 || type >= values.length) return "";
        return values[type].key(Math.min(index, values[type].count - 1));
    }
}
