package com.example.mymod.title;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.resources.ResourceLocation;

/**
 * The divine titles, each drawn with a seal glyph from {@link #FONT} in front
 * of its name and a colour ramp of its own. Titles are matched by id, and the
 * marked parts of a plate carry {@link #mark()} as their insertion.
 */
public enum DivineTitle {
    /**
     * Ids must equal the registry's title ids, because PlayerTitleDefinition finds these through
     * of(id).
     */
    WATCHER("higher_dimensional_overseer", "\uE001", 0xB9A6F2, 0xF1EAFF),
    FATHER("heavenly_father",              "\uE002", 0xF3CF74, 0xFFF6DA),
    /**
     * Both ramp ends are equal, so every letter and rgb() come out the same colour.
     */
    PERFECT("perfect_one",                 "\uE003", 0xF4F1EA, 0xF4F1EA),
    MOTHER("mother",                       "\uE004", 0xF2DCA6, 0xD6EE9C);

    /** The font the seal glyphs live in. */
    public static final ResourceLocation FONT = new ResourceLocation("fantasyweapons", "title");

    /** The marker namespace; the mark is this plus the title id. */
    private static final String MARK_PREFIX = "fantasyweapons:title/";

    private final String id;
    private final String seal;
    private final int from;
    private final int to;

    DivineTitle(String id, String seal, int from, int to) {
        this.id = id;
        this.seal = seal;
        this.from = from;
        this.to = to;
    }

    public String id() {
        return id;
    }

    /** The title's stable marker, carried by the marked parts of its plate. */
    public String mark() {
        // For MOTHER this is "fantasyweapons:title/mother". strip and find compare it exactly.
        return MARK_PREFIX + id;
    }

    /** The translation key of the title's name. */
    public String nameKey() {
        return "title.fantasyweapons." + id + ".name";
    }

    /** The title's single representative colour, 35% along its ramp. */
    public int rgb() {
        // For WATCHER, red runs from 185 to 241: round(185 + 56 * 0.35) = round(204.6) = 205.
        return lerp(from, to, 0.35F);
    }

    /** The title that owns {@code titleId}, if any. */
    @Nullable
    public static DivineTitle of(String titleId) {
        // Returns null for an unknown id, including "author".
        for (DivineTitle title : values()) {
            if (title.id.equals(titleId)) return title;
        }
        return null;
    }

    /** The decorated name-plate: the seal, a marked space, and the name in bold {@link #rgb()}. */
    public MutableComponent decorate(Component name) {
        String mark = mark();
        return Component.m_237119_()
                .m_7220_(seal())
                .m_7220_(Component.m_237113_(" ").m_130948_(Style.f_131099_.m_131138_(mark)))
                .m_7220_(name.m_6881_()
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb())).m_131136_(true)
                                .m_131138_(mark)));
    }

    /**
     * The name-plate for an already resolved name: the seal, a plain space,
     * and the name drawn along the gradient.
     */
    public MutableComponent decorateResolved(String resolved) {
        // As with the Author plate, only the seal is marked, so strip keeps the gradient letters.
        return Component.m_237119_()
                .m_7220_(seal())
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(gradient(resolved));
    }

    /** The seal glyph alone, white in its own font and carrying the mark. */
    public MutableComponent seal() {
        return Component.m_237113_(seal)
                .m_130948_(Style.f_131099_.m_131150_(FONT).m_131148_(TextColor.m_131266_(0xFFFFFF))
                        .m_131138_(mark()));
    }

    /** The name as one bold component per codepoint, inked along this title's ramp. */
    public MutableComponent gradient(String resolved) {
        MutableComponent painted = Component.m_237119_();
        int[] points = resolved.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            painted.m_7220_(Component.m_237113_(new String(points, i, 1))
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(inkAt(i, points.length)))
                            .m_131136_(true)));
        }
        return painted;
    }

    /** The same letter ramp {@link AuthorTitleStyle#inkAt} draws, in this title's pair. */
    public int inkAt(int index, int length) {
        // A one-letter name uses 0.35, the same point rgb() uses, rather than the ramp's start.
        float t = length <= 1 ? 0.35F : (float) index / (float) (length - 1);
        return lerp(from, to, t);
    }

    /** Which divine title's marker a component tree carries, if any. */
    @Nullable
    public static DivineTitle find(Component lines) {
        String mark = lines.m_7383_().m_131189_();
        // A prefixed mark with an unknown id does not end the search; it carries on into the
        // siblings.
        if (mark != null && mark.startsWith(MARK_PREFIX)) {
            DivineTitle found = of(mark.substring(MARK_PREFIX.length()));
            if (found != null) return found;
        }
        // Depth-first: when several plates are present, the first one found wins.
        for (Component sibling : lines.m_7360_()) {
            DivineTitle found = find(sibling);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * {@code lines} with this title's plate removed, keeping its style. A plain
     * single space right after the plate goes with it. Matched exactly, so one
     * title's pass leaves the others' plates alone.
     */
    public MutableComponent strip(Component lines) {
        // The flag is shared across the whole walk, as in AuthorTitleText.strip.
        MutableComponent stripped = strip(lines, mark(), new boolean[] {false});
        return stripped == null ? Component.m_237119_() : stripped;
    }

    private static MutableComponent strip(Component lines, String mark, boolean[] pending) {
        if (mark.equals(lines.m_7383_().m_131189_())) {
            pending[0] = true;
            return null;
        }
        ComponentContents contents = lines.m_214077_();
        if (pending[0] && contents instanceof LiteralContents literal
                && literal.f_237368_().equals(" ") && lines.m_7360_().isEmpty()) {
            pending[0] = false;
            return null;
        }
        // Nodes whose contents are f_237124_ leave the flag set; any other node clears it.
        if (contents != ComponentContents.f_237124_) pending[0] = false;
        MutableComponent kept = MutableComponent.m_237204_(contents).m_6270_(lines.m_7383_());
        for (Component sibling : lines.m_7360_()) {
            MutableComponent part = strip(sibling, mark, pending);
            if (part != null) kept.m_7220_(part);
        }
        return kept;
    }

    private static int lerp(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
