package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class TomeFrame {

    /**
     * The class holds only static drawing helpers and is never instantiated.
     */
    private TomeFrame() {
    }

    // === Ambiance =============================================================

    /** Clouded backdrop, quiet candle-glow and drifting motes. */
    static void backdrop(Tome t, GuiGraphics g) {
        TomeCanvas c = t.canvas;
        float time = t.time;

        HudPainter bg = TomeDraw.paint(g, c, false);
        bg.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, 0x05060A, 0.9f);
        bg.glow(320f, 186f, 420f, 260f, 0x1A1B2A, 0.9f, 0f);
        TomeDraw.end(bg);

        HudPainter fg = TomeDraw.paint(g, c, true);
        fg.glow(320f, 190f, 360f, 210f, 0x8C6A34, 0.12f, 0f);
        // Rings resting behind the book.
        double spin = time * 0.0022;
        fg.circle(320f, 181f, 262f, 0.6f, 0xD9B66F, 0.07f);
        TomeDraw.dashedRing(fg, 320f, 181f, 282f, 0.8f, 72, 0.35f, spin, 0xD9B66F, 0.07f);
        TomeDraw.ticks(fg, 320f, 181f, 294f, 300f, 24, -spin * 0.6, 0.6f, 0xD9B66F, 0.08f);
        fg.circle(320f, 181f, 330f, 0.5f, 0x6F86B8, 0.05f);
        for (int i = 0; i < 46; i++) {
            // The different multipliers and offsets keep the hash inputs for speed, x, phase,
            // twinkle and size apart for the same index. Speed ranges from 0.08 to 0.20 per unit
            // of time.
            float speed = 0.08f + TomeDraw.hash(i * 7 + 1) * 0.12f;
            float span = c.screenBottom - c.screenTop + 20f;
            float x = c.screenLeft + TomeDraw.hash(i * 13 + 5) * (c.screenRight - c.screenLeft)
                + (float) Math.sin(time * 0.02f + i) * 6f;
            // Motes rise from 10 px below the bottom edge to 10 px above the top, then wrap. The
            // extra 20 px in span lets them leave the screen before reappearing. Java's % keeps
            // the sign of the dividend, so this holds only while time is non-negative.
            float y = c.screenBottom + 10f - (time * speed + TomeDraw.hash(i * 3 + 2) * span) % span;
            // tw stays in 0..1, so mote alpha runs from 0.08 to 0.30.
            float tw = 0.5f + 0.5f * (float) Math.sin(
                time * (0.05f + TomeDraw.hash(i) * 0.08f) + i * 1.7f);
            // Every fifth mote (10 of the 46) takes the cooler colour.
            fg.disc(x, y, 0.5f + TomeDraw.hash(i * 31) * 0.9f,
                i % 5 == 0 ? 0x9FB6E8 : 0xF6DDA0, 0.08f + 0.22f * tw);
        }
        TomeDraw.end(fg);
    }

    // === The book =============================================================

    /**
     * The bound book itself: a drop-shadow under the board, corner ornaments
     * and the spine between the pages.
     */
    static void book(Tome t, GuiGraphics g) {
        HudPainter h = TomeDraw.paint(g, t.canvas, false);

        // Floor shadow.
        TomeDraw.shadow(h, 38f, 24f, 602f, 348f, 10f, 16f, 0.75f);

        // The board (leather just outside the two pages).
        TomeDraw.roundedRect(h, 34f, 16f, 606f, 346f, 7f,
            0x1B1722, 1f, 0x0E0C12, 1f);
        TomeDraw.roundedOutline(h, 34.5f, 16.5f, 605.5f, 345.5f, 6.5f, 0.8f, 0x2E2733, 1f);
        TomeDraw.roundedOutline(h, 37f, 19f, 603f, 343f, 5f, 0.6f, 0x8C6A34, 0.55f);

        // Corner ornaments.
        cornerOrnament(h, 37f, 19f, 1, 1);
        // The sign pair points both arms from each corner toward the book's interior.
        cornerOrnament(h, 603f, 19f, -1, 1);
        cornerOrnament(h, 37f, 343f, 1, -1);
        cornerOrnament(h, 603f, 343f, -1, -1);

        // The spine shading (center) and the clasp bosses.
        h.rectH(311f, 16f, 320f, 346f, 0x0E0C12, 0f, 0x050407, 0.8f);
        h.rectH(320f, 16f, 329f, 346f, 0x050407, 0.8f, 0x0E0C12, 0f);
        TomeDraw.roundedRect(h, 314f, 19f, 326f, 25f, 2f, 0x5A2A2A, 1f, 0x2A1414, 1f);
        TomeDraw.roundedRect(h, 314f, 337f, 326f, 343f, 2f, 0x2A1414, 1f, 0x5A2A2A, 1f);
        // This draws five gilt bars at 2.2 px spacing, from 315.6 to 324.4, on both clasp bosses.
        for (int i = -2; i <= 2; i++) {
            h.line(320f + i * 2.2f, 19.5f, 320f + i * 2.2f, 24.5f, 0.5f, 0x8C6A34, 0.6f);
            h.line(320f + i * 2.2f, 337.5f, 320f + i * 2.2f, 342.5f, 0.5f, 0x8C6A34, 0.6f);
        }

        // Page edges: layered bands along each outer edge.
        for (int layer = 3; layer >= 1; layer--) {
            float off = layer * 1.3f;
            // Layers 3, 2 and 1 mix at 0.75, 0.5 and 0.25 and are offset 3.9, 2.6 and 1.3 px. The
            // outermost is drawn first so each inner band paints over it.
            int c0 = TomeDraw.mix(0x2A2833, 0x0C0B10, (float) layer / 4f);
            // Both halves meet at x = 320. Only the outer edge and the bottom are pushed out by
            // the offset.
            h.rect(44f - off, 24f + off * 0.6f, 320f, 338f + off, c0, 1f);
            h.rect(320f, 24f + off * 0.6f, 596f + off, 338f + off, c0, 1f);
        }

        // The two pages themselves, a little lighter toward the seam.
        h.rectH(44f, 24f, 320f, 338f, 0x14141B, 1f, 0x1D1C25, 1f);
        h.rectH(320f, 24f, 596f, 338f, 0x1D1C25, 1f, 0x14141B, 1f);
        // Faint highlight over the upper half.
        h.quad(44f, 24f, 0xFFFFFF, 0.025f,
            320f, 24f, 0xFFFFFF, 0.01f,
            320f, 180f, 0xFFFFFF, 0f,
            44f, 180f, 0xFFFFFF, 0f);
        h.quad(320f, 24f, 0xFFFFFF, 0.01f,
            596f, 24f, 0xFFFFFF, 0.025f,
            596f, 180f, 0xFFFFFF, 0f,
            320f, 180f, 0xFFFFFF, 0f);
        // Outer page edges.
        h.line(44.4f, 24f, 44.4f, 338f, 0.6f, 0x33303C, 1f);
        h.line(595.6f, 24f, 595.6f, 338f, 0.6f, 0x33303C, 1f);

        TomeDraw.end(h);
    }

    /** One corner: two short fading arms and a tiny diamond. */
    private static void cornerOrnament(HudPainter h, float cx, float cy, int sx, int sy) {
        // The arms are 16 px long and inset 3 px from the corner point, fading to zero alpha at
        // their ends.
        float a = 16f;
        h.line(cx, cy + sy * 3f, cx + sx * a, cy + sy * 3f, 0.7f, 0xD9B66F, 0.55f, 0xD9B66F, 0f);
        h.line(cx + sx * 3f, cy, cx + sx * 3f, cy + sy * a, 0.7f, 0xD9B66F, 0.55f, 0xD9B66F, 0f);
        h.diamond(cx + sx * 3f, cy + sy * 3f, 1.6f, 0xD9B66F, 0.8f);
    }

    // === The spine between the pages =========================================

    static void gutter(Tome t, GuiGraphics g) {
        HudPainter h = TomeDraw.paint(g, t.canvas, false);
        // Seam shadow, darkening toward the spine.
        h.rectH(300f, 24f, 320f, 338f, 0x07070B, 0f, 0x07070B, 0.6f);
        h.rectH(320f, 24f, 340f, 338f, 0x07070B, 0.6f, 0x07070B, 0f);
        // A narrow 4 px band on top of the 20 px fade deepens the shadow right at the seam.
        h.rectH(316f, 24f, 320f, 338f, 0x07070B, 0f, 0x07070B, 0.5f);
        h.rectH(320f, 24f, 324f, 338f, 0x07070B, 0.5f, 0x07070B, 0f);
        // A hairline gilt thread down the seam.
        h.line(320f, 26f, 320f, 336f, 0.5f, 0x8C6A34, 0.35f);
        TomeDraw.end(h);
    }

    // === Turning pages ========================================================

    /**
     * The turning sheet: a filled trapezoid whose edge on one side rises with
     * {@code amount}.
     */
    static void sheet(Tome t, GuiGraphics g, float from, float to, float amount, boolean toward) {
        // Widths under 0.3 px draw nothing. This also covers a reversed span where to < from.
        if (to - from < 0.3f) {
            return;
        }
        HudPainter h = TomeDraw.paint(g, t.canvas, false);
        final float page = 24f;
        final float height = 338f;
        // At amount 1 the lifted corners stand 7 px beyond the page's top and bottom. sheetShade
        // reuses the same 7 px factor for its gilt line, so the two must change together.
        float lift = amount * 7f; // corner lift
        int side = 0x1D1C25;
        // The lifted edge shifts from the page colour toward the lighter fold colour as amount
        // goes from 0 to 1.
        int fold = TomeDraw.mix(0x1D1C25, 0x2A2833, amount);
        if (toward) {
            // The left edge is the lifted one.
            h.quad(from, page - lift,  fold, 1f,
                   to, page,           side, 1f,
                   to, height,         side, 1f,
                   from, height + lift, fold, 1f);
        } else {
            h.quad(from, page,          side, 1f,
                   to, page - lift,     fold, 1f,
                   to, height + lift,   fold, 1f,
                   from, height,        side, 1f);
        }
        TomeDraw.end(h);
    }

    /** Shading across the turning sheet, with a gilt line along its lifted edge. */
    static void sheetShade(Tome t, GuiGraphics g, float from, float to, float amount, boolean toward) {
        if (to - from < 0.3f) {
            return;
        }
        HudPainter h = TomeDraw.paint(g, t.canvas, false);
        // The dark band is at most 30 px wide and sits at the end opposite the lifted edge. A
        // broad, fainter wash covers the whole sheet.
        float width = Math.min(to - from, 30f);
        if (toward) {
            h.rectH(to - width, 24f, to, 338f, 0x000000, 0f, 0x000000, 0.45f * amount);
            h.rectH(from, 24f, to, 338f, 0x000000, 0.18f * amount, 0x000000, 0f);
        } else {
            h.rectH(from, 24f, from + width, 338f, 0x000000, 0.45f * amount, 0x000000, 0f);
            h.rectH(from, 24f, to, 338f, 0x000000, 0f, 0x000000, 0.18f * amount);
        }
        TomeDraw.end(h);

        HudPainter em = TomeDraw.paint(g, t.canvas, true);
        // The gilt line sits on the lifted edge chosen in sheet and extends by the same amount * 7
        // px lift.
        float edge = toward ? from : to;
        em.line(edge, 24f - amount * 7f, edge, 338f + amount * 7f, 0.8f, 0xD9B66F, 0.35f * amount);
        TomeDraw.end(em);
    }

    /**
     * The shadow the lifted sheet casts upon the page beneath it, widening
     * with {@code amount}.
     */
    static void castShadow(Tome t, GuiGraphics g, float from, float to,
                           boolean toward, float amount) {
        if (to - from < 0.3f) {
            return;
        }
        HudPainter h = TomeDraw.paint(g, t.canvas, false);
        // The shadow widens from 10 px at amount 0 to 32 px at amount 1, never wider than the
        // sheet itself.
        float width = Math.min(to - from, 10f + 22f * amount);
        if (toward) {
            h.rectH(from, 24f, from + width, 338f, 0x000000, 0.5f * amount, 0x000000, 0f);
        } else {
            h.rectH(to - width, 24f, to, 338f, 0x000000, 0f, 0x000000, 0.5f * amount);
        }
        TomeDraw.end(h);
    }

    /**
     * A board face drawn as a trapezoid; the board with {@code toward == false}
     * carries a ring-and-diamond medallion when wide enough.
     */
    static void board(HudPainter h, float from, float to, float height,
                      boolean toward, float alpha) {
        if (to - from < 0.3f || alpha <= 0.01f) {
            return;
        }
        final float top = 16f;
        final float bottom = 346f;
        int edge = toward ? 0x15121A : 0x1B1722;
        int core = toward ? 0x0B0A0F : 0x0E0C12;
        // Slight trapezoid: the corners of one side spread with the lift.
        float k = height * 10f;
        float x0 = from, x1 = to;
        float topOut = top - k, bottomOut = bottom + k;
        // Board corners as a quad (the spread side depends on toward).
        float[] xs = toward ? new float[] {x0, x1, x1, x0} : new float[] {x0, x1, x1, x0};
        float[] ys = toward ? new float[] {topOut, top, bottom, bottomOut}
                            : new float[] {top, topOut, bottomOut, bottom};
        h.quad(
            xs[0], ys[0], edge, alpha,
            xs[1], ys[1], edge, alpha,
            xs[2], ys[2], core, alpha,
            xs[3], ys[3], core, alpha);
        // The medallion, only on a board wide enough to hold the geometry.
        float width = x1 - x0;
        // Below 30 px wide, the scaled medallion would collapse, so only the plain board is drawn.
        if (!toward && width > 30f) {
            float cx = (x0 + x1) * 0.5f;
            float cy = (top + bottom) * 0.5f;
            // 286 is the width of one half of the board (34 to 320), so size is 1 at full width.
            // At a width of 143 it is 0.5. Only x is scaled, so the ring flattens into an ellipse
            // as the board narrows.
            float size = width / 286f;
            float r = 46f;
            for (int i = 0; i < 48; i++) {
                double a0 = Math.PI * 2.0 * i / 48.0;
                double a1 = Math.PI * 2.0 * (i + 1) / 48.0;
                h.line(cx + (float) Math.cos(a0) * r * size, cy + (float) Math.sin(a0) * r,
                       cx + (float) Math.cos(a1) * r * size, cy + (float) Math.sin(a1) * r,
                       0.8f, 0xD9B66F, 0.7f * alpha);
            }
            h.diamond(cx, cy, 18f * size, 30f, 0.0, 0xD9B66F, 0.55f * alpha);
            h.diamond(cx, cy, 8f * size, 14f, 0.0, 0x0E0C12, alpha);
            // Rules near the top and bottom of the board.
            h.line(x0 + 8f * size, top + 8f, x1 - 8f * size, top + 8f, 0.6f, 0x8C6A34, 0.6f * alpha);
            h.line(x0 + 8f * size, bottom - 8f, x1 - 8f * size, bottom - 8f, 0.6f, 0x8C6A34, 0.6f * alpha);
        }
        // A gilt ruling along the seam edge of the board.
        float seam = toward ? x0 : x1;
        // The gilt ruling runs from topOut to bottomOut, so it follows the spread corners on the
        // seam side.
        h.line(seam, topOut, seam, bottomOut, 1f, 0x8C6A34, 0.8f * alpha);
    }

    // === Running heads and page marks =========================================

    /** The running head above the text block and the foot line below it. */
    static void runningHead(Tome t, GuiGraphics g, TomePage page, boolean left) {
        TomeInk.Chapter chapter = page.chapter();
        // Text blocks are 240 px wide, inset 18 px from both the outer page edge and the seam
        // (pages span 44–320 and 320–596).
        float margin = left ? 62f : 338f;
        float margin2 = left ? 302f : 578f;
        Component head = left ? page.headLeft() : page.headRight();
        Component foot = left ? page.footLeft() : page.footRight();

        HudPainter h = TomeDraw.paint(g, t.canvas, false);
        // A rule under the head; the left page also gets a small diamond.
        if (left) {
            h.diamond(margin + 2.5f, 35.5f, 2.2f, chapter.ink, 0.9f);
            TomeDraw.leadRule(h, margin, margin2, 44f, chapter.ink, 0.35f);
        } else {
            h.line(margin, 44f, margin2, 44f, 0.6f, chapter.ink, 0f,
                chapter.ink, 0.35f);
        }
        // The folio rule, drawn only when there is no foot text.
        float mid = (margin + margin2) * 0.5f;
        // Foot text sits at y 324, close to the rule at 327, so the two are never drawn together.
        if (foot == null) {
            TomeDraw.rule(h, mid - 26f, mid + 26f, 327f, 0x4A4453, 0.9f, true);
        }
        TomeDraw.end(h);

        if (head != null) {
            if (left) {
                // The left head is shifted 8 px to clear the diamond, and its fit width is reduced
                // by 10 px.
                TomeDraw.text(g, t.font,
                    TomeDraw.fit(t.font, head, margin2 - margin - 10f, TomeDraw.small),
                    margin + 8f, 33f, TomeDraw.small, TomeDraw.argb(chapter.ink, 0.95f), false);
            } else {
                // The right head is right-aligned at margin2 and may use the full block width.
                Component fit = TomeDraw.fit(t.font, head, margin2 - margin, TomeDraw.small);
                TomeDraw.right(g, t.font, fit, margin2, 33f, TomeDraw.small, TomeDraw.argb(0x928B7D, 1f));
            }
        }
        if (foot != null) {
            TomeDraw.centered(g, t.font, foot, mid, 324f, TomeDraw.small, TomeDraw.argb(0x928B7D, 1f));
        }
    }

    // === The spine tabs =======================================================

    static void tabs(Tome t, GuiGraphics g) {
        Route.Tab active = t.route().tab();
        float x0 = Tome.tabX();
        float height = Tome.tabHeight();
        for (Route.Tab tab : Route.Tab.values()) {
            float y = Tome.tabY(tab);
            // The same handle string keys both the hover lookup and the hit registration, so the
            // two must match.
            String handle = "tab:" + tab.name();
            float hover = t.hits.hover(handle);
            boolean on = tab == active;
            // The active tab is 24 px wide. Inactive tabs grow from 17 px to 21 px with hover.
            // Every tab starts 8 px left of tabX.
            float width = on ? 24f : 17f + 4f * hover;
            HudPainter h = TomeDraw.paint(g, t.canvas, false);
            // The tab cut into the spine, with its chapter's ink at the edge.
            TomeDraw.shadow(h, x0 - 8f, y + 1f, x0 + width, y + height - 1f, 4f, 3f, 0.5f);
            TomeDraw.roundedRect(h, x0 - 8f, y, x0 + width, y + height, 4f,
                on ? TomeDraw.mix(tab.chapter.wash, tab.chapter.ink, 0.35f) : 0x221E28, 1f,
                on ? tab.chapter.wash : 0x18151C, 1f);
            TomeDraw.roundedOutline(h, x0 - 8f, y, x0 + width, y + height, 4f, 0.6f,
                on ? tab.chapter.ink : 0x2E2733, on ? 0.8f : 1f);
            // Chapter ink edge.
            h.line(x0 + width - 1.2f, y + 4f, x0 + width - 1.2f, y + height - 4f, 1f,
                tab.chapter.ink, on ? 0.9f : 0.35f + 0.4f * hover);
            // The chapter's glyph (glow color when active, muted ink when not).
            float cx = x0 + (width - 1f) * 0.5f;
            float cy = y + height * 0.5f;
            glyph(h, tab, cx, cy, 5.2f,
                on ? tab.chapter.glow : TomeDraw.mix(0x928B7D, tab.chapter.ink, hover),
                on ? 1f : 0.85f);
            // Unread marker.
            int unread = tabUnread(t, tab);
            if (unread > 0) {
                h.disc(x0 + width - 4f, y + 4.5f, 1.8f, 0xE5697E, 1f);
            }
            TomeDraw.end(h);

            if (on) {
                HudPainter em = TomeDraw.paint(g, t.canvas, true);
                em.glow(cx, cy, 12f, tab.chapter.ink, 0.22f);
                TomeDraw.end(em);
            }
            // The hit area starts at x0, not x0 - 8, so the part tucked into the spine does not
            // respond.
            t.hits.add(handle, x0, y, x0 + width, y + height,
                () -> {
                    t.click();
                    t.openTab(tab);
                }, tabTooltip(t, tab));
        }
    }

    /** The painted-glyph atlas for the spine: one device per chapter. */
    static void glyph(HudPainter h, Route.Tab tab, float cx, float cy, float size,
                      int color, float alpha) {
        // Tabs with no listed case draw no glyph.
        switch (tab) {
            case HOME      -> TomeGlyphs.astrolabe(h, cx, cy, size, color, alpha);
            case WEAPON    -> TomeGlyphs.sword(h, cx, cy, size, color, alpha);
            case EQUIPMENT -> TomeGlyphs.shield(h, cx, cy, size, color, alpha);
            case ITEM      -> TomeGlyphs.gem(h, cx, cy, size, color, alpha);
            case CONCEPT    -> TomeGlyphs.hexastar(h, cx, cy, size, color, alpha);
            case APPEARANCE -> TomeGlyphs.pentacle(h, cx, cy, size, color, alpha);
            case TITLES     -> TomeGlyphs.banner(h, cx, cy, size, color, alpha);
            case LEGENDS    -> Legends.glyph(h, Legends.Glyph.HELM_TAB, cx, cy, size, color, alpha);
            case MALL       -> TomeGlyphs.priceTag(h, cx, cy, size, color, alpha);
            default -> {
            }
        }
    }

    /** Unread entries in the tab's codex category; zero for other tabs. */
    private static int tabUnread(Tome t, Route.Tab tab) {
        return switch (tab) {
            case WEAPON -> t.archive.unreadCount(CodexCategory.WEAPON);
            case EQUIPMENT -> t.archive.unreadCount(CodexCategory.EQUIPMENT);
            case ITEM -> t.archive.unreadCount(CodexCategory.ITEM);
            default -> 0;
        };
    }

    private static List<Component> tabTooltip(Tome t, Route.Tab tab) {
        Component name = t.chapterName(tab);
        return switch (tab) {
            // The tooltip shows recorded entries against the chapter's total entry count.
            case WEAPON, EQUIPMENT, ITEM -> {
                CodexCategory category = tab.route().category();
                int met = t.archive.recordedCount(category);
                int all = t.archive.chapter(category).size();
                yield List.of(name, Component.m_237110_("codex.fantasyweapons.tome.count", met, all)
                    .m_130940_(ChatFormatting.GRAY));
            }
            // The tooltip shows legends met against the full legend list.
            case LEGENDS -> {
                int met = LegendShelfPage.metCount(t);
                yield List.of(name, Component.m_237110_("codex.fantasyweapons.tome.count", met, Legends.ALL.size())
                    .m_130940_(ChatFormatting.GRAY));
            }
            default -> List.of(name);
        };
    }

    // === Page chrome ==========================================================

    static void chrome(Tome t, GuiGraphics g) {
        HudPainter h = TomeDraw.paint(g, t.canvas, false);

        // The close button at the top of the spine.
        float closeX = Tome.tabX() + 10f;
        float closeY = 26f;
        float ch = t.hits.hover("close");
        h.disc(closeX, closeY, 8f, 0x1C1920, 1f);
        h.circle(closeX, closeY, 8f, 0.6f, TomeDraw.mix(0x4A4453, 0xD9B66F, ch), 1f);
        TomeGlyphs.close(h, closeX, closeY, 4.2f,
            TomeDraw.mix(0x928B7D, 0xECE5D4, ch), 1f);

        // The back arrow: only when there is somewhere to go back to.
        boolean canBack = t.canGoBack();
        float bh = t.hits.hover("back");
        if (canBack) {
            float bx = 18f;
            float by = 42f;
            h.disc(bx, by, 10f, 0x1C1920, 1f);
            h.circle(bx, by, 10f, 0.7f, TomeDraw.mix(0x4A4453, 0xD9B66F, bh), 1f);
            TomeGlyphs.chevron(h, bx - 0.6f, by, 5f, false,
                TomeDraw.mix(0xC5BDAC, 0xF6DDA0, bh), 1f);
        }
        TomeDraw.end(h);

        // The close hit box is 18 px square around the 8 px-radius disc.
        t.hits.add("close", closeX - 9f, closeY - 9f, closeX + 9f, closeY + 9f,
            () -> {
                t.click();
                t.host.close();
            }, List.of(Component.m_237115_("codex.fantasyweapons.tome.close")));
        if (canBack) {
            // These coordinates repeat those used when drawing the back button and must stay in
            // step with them. The 22 px hit box surrounds the 10 px-radius disc.
            float bx = 18f;
            float by = 42f;
            t.hits.add("back", bx - 11f, by - 11f, bx + 11f, by + 11f,
                () -> {
                    t.click();
                    t.back();
                }, List.of(Component.m_237115_("codex.fantasyweapons.tome.back")));
        }
    }
}
