package com.example.mymod.title;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * How the Author's name-plate is set: a wordmark glyph in its own font, a
 * space, and the name. Every place that draws the plate builds it here, and
 * each marked part carries {@link #MARK} as its insertion so it can be found
 * and removed again.
 */
public final class AuthorTitleStyle {
    /** The colour of the Author's name in {@link #decorate}. */
    public static final int NAME = 0xF1D59A;

    /** The font the wordmark glyph is drawn in. */
    public static final ResourceLocation FONT = new ResourceLocation("fantasyweapons", "author");

    /** The Private-Use-Area codepoint the wordmark is printed under. */
    public static final String NIB = "\uE000";

    /** The insertion tag the marked parts of the plate are stamped with. */
    public static final String MARK = "fantasyweapons:author_title";

    /** The start of the name's colour ramp. */
    private static final int GRADIENT_FROM = 0xE2B45C;

    /** The end of the name's colour ramp. */
    private static final int GRADIENT_TO = 0xFFF3D6;

    private AuthorTitleStyle() {}

    /**
     * The full name-plate: the wordmark, a marked space, and the name in bold
     * {@link #NAME} colour.
     */
    public static MutableComponent decorate(Component name) {
        // The space and the name carry MARK as well, so AuthorTitleText.strip drops the whole
        // plate.
        return Component.m_237119_()
                .m_7220_(nib())
                .m_7220_(Component.m_237113_(" ").m_130948_(Style.f_131099_.m_131138_(MARK)))
                .m_7220_(name.m_6881_()
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(NAME)).m_131136_(true)
                                .m_131138_(MARK)));
    }

    /**
     * The name-plate for an already resolved name: the wordmark, a plain space,
     * and the name drawn along the gradient.
     */
    public static MutableComponent decorateResolved(String name) {
        // Only the wordmark is marked here. strip removes it and the single plain space after it,
        // but keeps the unmarked gradient letters.
        return Component.m_237119_()
                .m_7220_(nib())
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(gradient(name));
    }

    /** The wordmark glyph, white in its own font and carrying the mark. */
    public static MutableComponent nib() {
        return Component.m_237113_(NIB)
                .m_130948_(Style.f_131099_.m_131150_(FONT).m_131148_(TextColor.m_131266_(0xFFFFFF))
                        .m_131138_(MARK));
    }

    /**
     * The name as one bold component per letter, each inked along the
     * gradient. Split per codepoint rather than per {@code char}, so a
     * surrogate pair is never cut in half.
     */
    public static MutableComponent gradient(String name) {
        MutableComponent painted = Component.m_237119_();
        int[] points = name.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            // One codepoint per component, which may be two chars.
            painted.m_7220_(Component.m_237113_(new String(points, i, 1))
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(inkAt(i, points.length)))
                            .m_131136_(true)));
        }
        return painted;
    }

    /** The ink for letter {@code index} of {@code length}, from the ramp's start to its end. */
    public static int inkAt(int index, int length) {
        // Names of zero or one letter use t = 0, which avoids dividing by zero. For length 5,
        // letter 2 gets t = 0.5.
        float t = length <= 1 ? 0.0F : (float) index / (float) (length - 1);
        return lerp(GRADIENT_FROM, GRADIENT_TO, t);
    }

    private static int lerp(int from, int to, float t) {
        // Each channel is interpolated and rounded on its own. At t = 0.5, red goes 226 + 29 * 0.5
        // = 240.5 and rounds to 241.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        // For t in 0..1 each channel stays within 0..255, so the result is a plain 0xRRGGBB with
        // no alpha.
        return (r << 16) | (g << 8) | b;
    }
}
