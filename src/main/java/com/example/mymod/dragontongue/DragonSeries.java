package com.example.mymod.dragontongue;

import java.awt.Color;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The inscriptions are a series of seven items; owning every piece makes
 * the set whole.
 *
 * <p>The server pushes the whole flag and the known-word bitmask; names
 * are animated on the client from those, never from packets per tick.</p>
 */
public final class DragonSeries
{
    private DragonSeries() {}

    // ---- The seven ----
    public static final List<String> ITEMS = List.of(
            "fantasyweapons:sorach_throat",
            "fantasyweapons:sorach_horn_crown",
            "fantasyweapons:sorach_breast_scales",
            "fantasyweapons:sorach_spine",
            "fantasyweapons:sorach_talons",
            "fantasyweapons:unfalling_glaive",
            "fantasyweapons:dawn_hymn");

    /** Gold colour of the whole set. */
    public static final int GOLD = 0xFFAA00;

    /** Period of the hue cycle along the text. */
    private static final long RUN = 5200;

    /** One bright point walks the text once per this. */
    private static final long SAID = 3400;

    // ---- What this client has been told (defaults: nothing) ----
    public static volatile boolean wholeHere = false;

    /** Bits of the special words this client knows, by word ordinal. */
    public static volatile long knownHere = 0;

    /** Ordinary words are always known; special words only when their bit is set. */
    public static boolean knowsHere(DragonWord word)
    {
        // Bits are indexed by ordinal in a long, so this holds only while ordinals stay below 64.
        return !word.special() || (knownHere >> word.ordinal() & 1) != 0;
    }

    /** The server's reading — bitmask by word ordinal. */
    public static long known(Predicate<String> observed)
    {
        long mask = 0;
        for (DragonWord word : DragonWord.values())
        {
            // 1L keeps the shift 64-bit; an int 1 would wrap at ordinal 32.
            if (word.special() && DragonInscription.knows(observed, word)) mask |= 1L << word.ordinal();
        }
        return mask;
    }

    public static boolean whole(Predicate<String> observed)
    {
        // All seven must be observed; an empty ITEMS would count as whole.
        for (String item : ITEMS) if (!observed.test(item)) return false;
        return true;
    }

    /**
     * Colour of one code point: a hue cycling along the text, washed out to
     * white where a bright point sweeps past.
     */
    public static int colour(int index, int total, long now)
    {
        // seat runs from 0 at the first code point to 1 at the last; a single point sits at 0.
        float seat = total <= 1 ? 0 : (float) index / (total - 1);
        float drawn = (now % RUN) / (float) RUN - seat * 0.8f;
        // This wraps the hue into [0, 1), even where the offset pushed it negative.
        drawn -= (float) Math.floor(drawn);
        // flare is 0 where the sweep, running from -0.3 to 2.3, meets seat; 0.16 sets its width.
        // At now % SAID = 392, seat 0 gets flare 0.
        float flare = ((now % SAID) / (float) SAID * 2.6f - 0.3f - seat) / 0.16f;
        // Saturation is 0.82 away from the sweep and 0 at its centre, which gives white. The mask
        // drops the alpha byte.
        return Color.HSBtoRGB(drawn, 0.82f * (1f - (float) Math.exp(-flare * flare)), 1f) & 0xFFFFFF;
    }

    /** The text, coloured code point by code point. */
    public static MutableComponent name(String glyphs, long now)
    {
        var out = Component.m_237113_("");
        // Counted in code points, so a surrogate pair gets one colour and one seat.
        int total = glyphs.codePointCount(0, glyphs.length());
        int seat = 0;
        for (int i = 0; i < glyphs.length(); )
        {
            int point = glyphs.codePointAt(i);
            int hue = colour(seat++, total, now);
            out.m_7220_(Component.m_237113_(new String(Character.toChars(point)))
                    .m_130938_(style -> style.m_178520_(hue)));
            i += Character.charCount(point);
        }
        return out;
    }
}
