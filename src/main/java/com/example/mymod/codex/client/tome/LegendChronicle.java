package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Lays out a legend's chronicle into page-sized leaves and draws them in the tome.
 *
 * Chapter bodies are split into blocks at blank lines. A block of "◆" forces a new
 * leaf, "◇" is a section break, and the prefixes "@@", "##" and "~~" mark lines in
 * the other hand, margin notes and verse. Unheard chapters show only a sealed notice.
 * Layouts are cached per legend, language and heard chapters.
 */
final class LegendChronicle {

    /** Page layout, in tome canvas units. */
    static final float SCALE = 1.0f;
    static final float LINE = 11f;
    static final float PARAGRAPH = 4f;
    static final float TOP = 56f;
    static final float BOTTOM = 312f;
    static final float OPENING = 50f; //↝ room below TOP for a chapter's heading
    static final float WIDTH = 230f;
    static final char BURNT = '\u2587'; //↝ marks a burnt character in chronicle text

    enum Kind { TEXT, BREAK, NOTE, OTHER_HAND, VERSE, SEALED }

    //↝ `y` is the top of the line on the page
    record Line(String text, Kind kind, float y) {}

    /** One page of a chapter; `opening` marks the chapter's first page. */
    record Leaf(int chapter, boolean opening, List<Line> lines) {}

    /**
     * Entries are only added, one per distinct key.
     */
    private static final Map<String, List<Leaf>> CACHE = new HashMap<>();

    private LegendChronicle() {}

    /** All leaves of a legend's chronicle. */
    static List<Leaf> leaves(Font font, Legends.Legend legend) {
        // Legends with no chapters are not cached.
        if (legend.chapters() <= 0) return List.of();
        //↝ the language earns its way into the key: toggling takes effect from the open page.
        //↝ Which chapters are heard changes the layout, so it is part of the key too.
        String key = legend.id() + "|" + Minecraft.m_91087_().m_91102_().m_264236_()
                + "|" + Legends.heardMask(legend)
                + (legend == Legends.VISITOR ? "|" + VisitorChronicle.body().hashCode() : "");
        // The font is not in the key, so each layout keeps the widths measured with the font of
        // its first call. The visitor's body goes in by hash, so two bodies with equal hashes
        // share a layout.
        return CACHE.computeIfAbsent(key, unused -> build(font, legend));
    }

    /** Number of two-page spreads in the chronicle. */
    static int spreads(Font font, Legends.Legend legend) {
        // Rounds up. For example, five leaves make three spreads, and leaf n sits on spread n / 2,
        // on the left page when n is even.
        return (leaves(font, legend).size() + 1) / 2;
    }

    /** The spread on which the given chapter opens, or 0 if it has none. */
    static int spreadOf(Font font, Legends.Legend legend, int chapter) {
        List<Leaf> all = leaves(font, legend);
        for (int i = 0; i < all.size(); i++) if (all.get(i).chapter() == chapter && all.get(i).opening()) return i / 2;
        // A chapter with no opening leaf gives the first spread.
        return 0;
    }

    private static List<Leaf> build(Font font, Legends.Legend legend) {
        List<Leaf> out = new ArrayList<>();
        int textWidth = (int) WIDTH;
        for (int chapter = 1; chapter <= legend.chapters(); chapter++) {
            if (!Legends.heard(legend, chapter)) {              //↝ unheard chapters show only a sealed notice
                List<Line> seal = new ArrayList<>();
                // The sealed notice starts at TOP + 90 = 146.
                float y = TOP + 90f;
                for (String line : TomeLineBreaker.lines(I18n.m_118938_(I18n.m_118936_(legend.key("sealed")) ? legend.key("sealed") : "codex.fantasyweapons.legend.sealed"), textWidth, font::m_92895_)) {
                    seal.add(new Line(line, Kind.SEALED, y)); y += LINE;
                }
                out.add(new Leaf(chapter, true, seal));
                continue;
            }
            String body = legend == Legends.VISITOR ? VisitorChronicle.body() : I18n.m_118938_(legend.key("chronicle." + chapter + ".body"));
            List<Line> sheet = new ArrayList<>();
            boolean begins = true;
            // The first leaf starts at TOP + 50 = 106, the room OPENING names, below the number,
            // title and rule drawn at TOP + 2, 15 and 34.
            float y = TOP + OPENING;
            // Blocks part at blank lines. Extra newlines are stripped away or leave empty blocks,
            // which are skipped.
            for (String block : body.split("\n\n")) {
                block = block.strip();
                if (block.isEmpty()) continue;
                if (block.equals("◆")) {
                    //↝ forced leaf break
                    if (!sheet.isEmpty()) { out.add(leaf(chapter, begins, sheet)); sheet = new ArrayList<>(); begins = false; y = TOP; }
                    continue;
                }
                if (block.equals("◇")) {
                    //↝ section break; when it does not fit, the leaf turns instead
                    if (y + LINE * 2 > BOTTOM) {
                        if (!sheet.isEmpty()) { out.add(leaf(chapter, begins, sheet)); sheet = new ArrayList<>(); begins = false; y = TOP; }
                        continue;
                    }
                    sheet.add(new Line("", Kind.BREAK, y));
                    // A break takes 15 units and skips the paragraph gap added after text blocks.
                    y += LINE + PARAGRAPH;
                    continue;
                }
                // Only the first two characters pick the kind. The marker and the space after it
                // are removed, while plain text keeps its whole block.
                Kind kind = block.startsWith("@@") ? Kind.OTHER_HAND : block.startsWith("##") ? Kind.NOTE
                        : block.startsWith("~~") ? Kind.VERSE : Kind.TEXT;
                for (String line : TomeLineBreaker.lines(kind == Kind.TEXT ? block : block.substring(2).strip(),
                        kind == Kind.NOTE ? (int) (WIDTH - NOTE_INDENT) : textWidth, font::m_92895_)) {
                    // The leaf turns before a line whose bottom would pass BOTTOM.
                    if (y + LINE > BOTTOM) { out.add(leaf(chapter, begins, sheet)); sheet = new ArrayList<>(); begins = false; y = TOP; }
                    sheet.add(new Line(line, kind, y));
                    y += LINE;
                }
                y += PARAGRAPH;
            }
            // Always added, even when empty. A chapter with no text still gets an opening leaf for
            // its heading, and a trailing "◆" leaves an empty leaf.
            out.add(leaf(chapter, begins, sheet));
        }
        // Cached lists cannot be changed through callers.
        return List.copyOf(out);
    }

    static final float NOTE_INDENT = 14f;

    static final int NOTE = 0xD4C198;

    /** A continued leaf written only in the other hand is centred vertically on the page. */
    private static Leaf leaf(int chapter, boolean begins, List<Line> sheet) {
        // Only continued leaves are centred; an opening leaf keeps its lines below the heading.
        // For example, three lines starting at TOP give (56 + 312 - 33) / 2 = 167.5, an offset of
        // 111.5, so the block is centred on 184.
        if (!begins && !sheet.isEmpty() && sheet.stream().allMatch(l -> l.kind() == Kind.OTHER_HAND)) {
            float offset = (TOP + BOTTOM - sheet.size() * LINE) * 0.5f - sheet.get(0).y();
            sheet = sheet.stream().map(l -> new Line(l.text(), l.kind(), l.y() + offset)).toList();
        }
        return new Leaf(chapter, begins, sheet);
    }

    /** Draws one leaf with the other hand fully shown. */
    static void drawLeaf(GuiGraphics g, Font font, TomeCanvas canvas, Legends.Legend legend, int n, float left, float right, boolean leftPage, float time) {
        drawLeaf(g, font, canvas, legend, n, left, right, leftPage, time, -1);
    }

    /** Number of code points written in the other hand on leaf n. */
    static int handLength(Font font, Legends.Legend legend, int n) {
        List<Leaf> all = leaves(font, legend);
        if (n < 0 || n >= all.size()) return 0;
        int code = 0;
        // Counts code points, not chars, to match the handShown budget in drawLeaf.
        for (Line line : all.get(n).lines()) if (line.kind() == Kind.OTHER_HAND) code += line.text().codePointCount(0, line.text().length());
        return code;
    }

    /** The y of the first line in the other hand on leaf n, or -1 if there is none. */
    static float handY(Font font, Legends.Legend legend, int n) {
        List<Leaf> all = leaves(font, legend);
        if (n < 0 || n >= all.size()) return -1f;
        for (Line line : all.get(n).lines()) if (line.kind() == Kind.OTHER_HAND) return line.y();
        return -1f;
    }

    static void drawLeaf(GuiGraphics g, Font font, TomeCanvas canvas, Legends.Legend legend, int n,
                                 float left, float right, boolean leftPage, float time, int handShown) {
        List<Leaf> all = leaves(font, legend);
        //↝ handShown limits how many code points of the other hand are revealed; -1 shows all
        int hands = handShown;
        int ink = legend.ink();
        // Ash stains are drawn first, under the text, over fixed page spans rather than left and
        // right.
        if (legend.paper() == Legends.Paper.ASHES)
            ashes(g, canvas, leftPage ? 44f : 320f, leftPage ? 320f : 596f, leftPage, time);
        // Past the last leaf, such as the right page after an odd leaf count, only a rule at TOP +
        // 114 is drawn.
        if (n >= all.size()) {
            //↝ past the last leaf: only a short rule on the empty page
            HudPainter vellum = TomeDraw.paint(g, canvas, false);
            TomeDraw.rule(vellum, (left + right) * 0.5f - 30f, (left + right) * 0.5f + 30f, TOP + 114f,
                    0x4A4453, 0.9f, true);
            TomeDraw.end(vellum);
            return;
        }
        Leaf leaf = all.get(n);
        float cx = (left + right) * 0.5f;

        //↝ the pressed rose rests on the right page of a chapter's opening spread
        if (legend.paper() == Legends.Paper.ROSE && !leftPage && (leaf.opening() || all.get(n - 1).opening())) {
            HudPainter map = TomeDraw.paint(g, canvas, false);
            pressedRose(map, TomeDraw.mix(legend.ink(), 0x9A7A62, 0.45f));
            TomeDraw.end(map);
        }

        if (leaf.opening()) {
            Component number = Component.m_237115_(legend.key("chronicle." + leaf.chapter() + ".number"));
            Component title = Legends.chapterTitle(legend, leaf.chapter());
            TomeDraw.centered(g, font, number, cx, TOP + 2f, TomeDraw.small, TomeDraw.argb(ink, 1f));
            // The title shrinks to fit the page less 10 units, up to 1.3. For example, 220 units
            // of room for a 300-unit title gives 0.73. Math.max keeps an empty title from dividing
            // by zero.
            float titleScale = Math.min(1.3f, (right - left - 10f) / Math.max(1f, TomeDraw.width(font, title, 1f)));
            TomeDraw.centeredBold(g, font, title, cx, TOP + 15f, titleScale, TomeDraw.argb(TomeDraw.mix(ink, 0xF6DDA0, 0.35f), 1f));
            HudPainter vellum = TomeDraw.paint(g, canvas, false);
            TomeDraw.rule(vellum, cx - 60f, cx + 60f, TOP + 34f, ink, 0.6f, true);
            TomeDraw.end(vellum);
        }

        for (Line line : leaf.lines()) {
            switch (line.kind()) {
                case TEXT -> drawLine(g, font, canvas, line.text(), left + 5f, line.y(), 0xC5BDAC, time);
                case NOTE -> {                                         //↝ margin note with a rule at its left
                    HudPainter ink2 = TomeDraw.paint(g, canvas, false);
                    ink2.line(left + 9f, line.y() - 1.5f, left + 9f, line.y() + LINE - 2.5f,
                            0.6f, NOTE, 0.45f, NOTE, 0.45f);
                    TomeDraw.end(ink2);
                    TomeDraw.text(g, font, Component.m_237113_(line.text()),
                            left + 5f + NOTE_INDENT, line.y(), 1f, TomeDraw.argb(NOTE, 0.92f), false);
                }
                case BREAK -> {                                        //↝ section break ornament
                    HudPainter rest = TomeDraw.paint(g, canvas, false);
                    rest.diamond(cx, line.y() + 4f, 1.8f, ink, 0.8f);
                    rest.line(cx - 22f, line.y() + 4f, cx - 6f, line.y() + 4f,
                            0.5f, ink, 0.0f, ink, 0.6f);
                    rest.line(cx + 6f, line.y() + 4f, cx + 22f, line.y() + 4f,
                            0.5f, ink, 0.6f, ink, 0.0f);
                    TomeDraw.end(rest);
                }
                case VERSE -> TomeDraw.centered(g, font, Component.m_237113_(line.text()), cx, line.y(), 1f, TomeDraw.argb(0xC5BDAC, 1f));
                case SEALED -> TomeDraw.centered(g, font, Component.m_237113_(line.text()), cx, line.y(), 1f, TomeDraw.argb(0x5F5A53, 0.9f));
                case OTHER_HAND -> {
                    if (handShown >= 0) {                              //↝ reveal the other hand letter by letter, with a glowing pen tip
                        int total = line.text().codePointCount(0, line.text().length());
                        int shown = Math.min(total, hands);
                        hands -= shown;
                        if (shown <= 0) break;
                        float fullWidth = TomeDraw.width(font, Component.m_237113_(line.text()), 1f);
                        Component part = Component.m_237113_(line.text().substring(0, line.text().offsetByCodePoints(0, shown)));
                        float partWidth = TomeDraw.width(font, part, 1f);
                        // The partial line is drawn left-aligned from where the full centred line
                        // would start, so revealed letters stay put as more appear.
                        float lx = cx - fullWidth * 0.5f;
                        HudPainter glow = TomeDraw.paint(g, canvas, true);
                        glow.glow(lx + partWidth * 0.5f, line.y() + 4f, partWidth * 0.7f + 10f, 9f, legend.hand(), 0.14f, 0f);
                        // The pen tip shows only while the line is still being written.
                        if (shown < total) glow.softDisc(lx + partWidth + 1f, line.y() + 4.5f, 0.4f, 3.2f, legend.hand(), 0.9f);
                        TomeDraw.end(glow);
                        TomeDraw.text(g, font, part, lx, line.y(), 1f, TomeDraw.argb(legend.hand(), 0.95f), false);
                        break;
                    }
                    Component component = Component.m_237113_(line.text());
                    float width = TomeDraw.width(font, component, 1f);
                    HudPainter glow = TomeDraw.paint(g, canvas, true);
                    glow.glow(cx, line.y() + 4f, width * 0.7f + 10f, 9f, legend.hand(), 0.12f + 0.05f * Mth.m_14031_(time * 0.05f), 0f);
                    TomeDraw.end(glow);
                    TomeDraw.centered(g, font, component, cx, line.y(), 1f, TomeDraw.argb(legend.hand(), 0.95f));
                }
            }
        }
    }

    /** Draws a line of text; runs of BURNT characters are drawn as scorched marks
     *  instead of glyphs. */
    static void drawLine(GuiGraphics g, Font font, TomeCanvas canvas, String raw, float x, float y,
                         int argb, float time) {
        if (raw.indexOf(BURNT) < 0) {
            TomeDraw.text(g, font, Component.m_237113_(raw), x, y, 1f, TomeDraw.argb(argb, 1f), false);
            return;
        }
        float pen = x;
        for (int i = 0; i < raw.length();) {
            boolean burnt = raw.charAt(i) == BURNT;
            int j = i;
            while (j < raw.length() && (raw.charAt(j) == BURNT) == burnt) j++;
            String chunk = raw.substring(i, j);
            // A scorch takes the width the burnt glyphs would, so following text keeps its place.
            float visible = font.m_92895_(chunk) * 1f;
            // The run's start index seeds the embers, so they stay in place from frame to frame.
            if (burnt) scorch(g, canvas, pen, y, visible, time, i);
            else TomeDraw.text(g, font, Component.m_237113_(chunk), pen, y, 1f, TomeDraw.argb(argb, 1f), false);
            pen += visible;
            i = j;
        }
    }

    /** A dark scorched patch with a glowing edge and flickering embers. */
    private static void scorch(GuiGraphics g, TomeCanvas canvas, float x, float y, float width, float time, int seed) {
        HudPainter map = TomeDraw.paint(g, canvas, false);
        TomeDraw.roundedRect(map, x - 0.5f, y - 1.2f, x + width + 0.5f, y + LINE - 2.4f, 2.5f, 0x1B0F0B, 0.96f);
        map.glow(x + width * 0.5f, y + 3.7f, width * 0.62f, 7f, 0x0A0605, 0.6f, 0f);
        TomeDraw.end(map);

        HudPainter spores = TomeDraw.paint(g, canvas, true);
        //↝ a thin glowing line along the bottom edge
        spores.line(x + 0.5f, y + LINE - 2.6f, x + width - 0.5f, y + LINE - 2.6f, 0.6f,
                0xE0643C, 0.0f, 0xE0643C, 0.35f);
        // One ember per 7 units, at least one. For example, a run 30 wide gets 4, alternating
        // between the bottom and top edges.
        int count = Math.max(1, (int) (width / 7f));
        for (int i = 0; i < count; i++) {
            // Positions come from the seed only; time changes just the brightness.
            float p = TomeDraw.hash(seed * 31 + i * 7);
            float flare = 0.35f + 0.35f * (float) Math.sin(time * 0.08f + p * 6f);
            spores.softDisc(x + width * (0.15f + 0.7f * p), y + (i % 2 == 0 ? LINE - 2.8f : -0.8f),
                    0.2f, 0.9f, 0xF08A48, flare);
        }
        TomeDraw.end(spores);
    }

    /** A pressed rose: a stem with a leaf, six outer petals and five inner ones. */
    static void pressedRose(HudPainter map, int rose) {
        // Fixed canvas position on the right page.
        float cx = 583f;
        float cy = 323f;
        //↝ the stem and its leaf
        map.line(cx, cy, cx - 17f, cy - 11f, 0.7f, 0x7E8C6A, 0.35f, 0x7E8C6A, 0.12f);
        petal(map, cx - 11f, cy - 5f, 4.2f, 1.8f, 0.35, 0x7E8C6A, 0.22f);
        for (int i = 0; i < 6; i++) {                  //↝ outer corolla
            // Outer petals are 60 degrees apart and the heart's are 72 degrees apart, with offsets
            // so the two rings do not line up.
            double angle = i * Math.PI / 3.0 + 0.2;
            petal(map, cx + (float) Math.cos(angle) * 3.6f, cy + (float) Math.sin(angle) * 3.0f, 3.8f, 2.6f, angle, rose, 0.2f);
        }
        for (int i = 0; i < 5; i++) {                  //↝ heart
            double angle = i * Math.PI * 0.4 + 0.9;
            petal(map, cx + (float) Math.cos(angle) * 1.6f, cy + (float) Math.sin(angle) * 1.4f, 2.4f, 1.6f, angle, rose, 0.26f);
        }
        map.softDisc(cx, cy, 0.3f, 1.6f, TomeDraw.mix(rose, 0x3A1E24, 0.45f), 0.4f);   //↝ the boss
    }

    private static void petal(HudPainter map, float cx, float cy, float rx, float ry,
                              double angle, int color, float alpha) {
        // Each petal is a 12-sided ellipse rotated by angle.
        int sides = 12;
        float[] px = new float[sides], py = new float[sides];
        double ca = Math.cos(angle), sa = Math.sin(angle);
        for (int i = 0; i < sides; i++) {
            double t = i * Math.PI * 2.0 / sides;
            double x = Math.cos(t) * rx, y = Math.sin(t) * ry;
            px[i] = cx + (float) (x * ca - y * sa);
            py[i] = cy + (float) (x * sa + y * ca);
        }
        map.polygon(px, py, sides, color, alpha);
    }

    /** Ash paper: soot darkening at the page corners and a few faint embers near
     *  the outer bottom corner. */
    static void ashes(GuiGraphics g, TomeCanvas canvas, float left, float right, boolean leftPage, float time) {
        // cx is the page's outer edge.
        float cx = leftPage ? left : right;
        HudPainter spots = TomeDraw.paint(g, canvas, false);
        spots.glow(cx, 338f, 70f, 46f, 0x0C0705, 0.7f, 0f);
        spots.glow(cx, 24f, 48f, 30f, 0x0C0705, 0.55f, 0f);
        spots.glow(leftPage ? right : left, 338f, 34f, 18f, 0x0C0705, 0.35f, 0f);
        TomeDraw.end(spots);
        HudPainter fibers = TomeDraw.paint(g, canvas, true);
        for (int i = 0; i < 7; i++) {          //↝ embers along the outer edge
            float yp = TomeDraw.hash(i * 13 + (leftPage ? 3 : 11));
            float jitter = TomeDraw.hash(i * 29 + 5);
            // Embers move inward from the outer edge, rightward on the left page and leftward on
            // the right.
            float fx = leftPage ? cx + 3f + yp * 26f : cx - 3f - yp * 26f;
            fibers.softDisc(fx, 335f - jitter * 22f,
                    0.2f, 1.0f + jitter, 0xE0643C, 0.25f + 0.3f * (float) Math.sin(time * 0.05f + yp * 6f));
        }
        TomeDraw.end(fibers);
    }
}
