/*
 * Draws one spread of a chapter's shelf: the left page holds a header plate and the first nine
 * entry tiles, and the right page holds up to twelve more, with a pager underneath. The route's
 * index picks the spread, and the entries come from the archive when the page is built. Clicking a
 * tile pushes an entry route. Arrow keys, page keys, scrolling and the pager chevrons all call
 * turn, which swaps in a shelf route for the next or previous spread.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

/** One page of a chapter shelf — codex entries, twenty-one to a spread. */
final class ShelfPage extends TomePage {

    static final float TILE_GAP = 6;
    static final float TILE_H = 58;
    static final int COLUMNS = 3;
    static final int LEFT_ROWS = 3;
    static final int RIGHT_ROWS = 4;
    /**
     * 3 × (3 + 4) = 21 entries per spread: 9 on the left page and 12 on the right.
     */
    static final int PER_SPREAD = COLUMNS * (LEFT_ROWS + RIGHT_ROWS);

    private final CodexCategory category;
    private final List<CodexArchive.Entry> entries;

    ShelfPage(Tome tome, Route route) {
        super(tome, route);
        this.category = route.category();
        this.entries = tome.archive.chapter(category);
    }

    private int spreads() {
        // Ceiling division with a floor of one, so an empty chapter still has a single spread. For
        // example, 22 entries give (22 + 20) / 21 = 2 spreads.
        return Math.max(1, (entries.size() + PER_SPREAD - 1) / PER_SPREAD);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(route.tab()));
    }

    @Override
    Component headRight() {
        // The spread number is shown 1-based, so index 0 reads as spread 1.
        return Component.m_237110_("codex.fantasyweapons.tome.shelf.head",
                route.index() + 1, spreads());
    }

    @Override
    Component footRight() {
        return spreads() > 1 ? Component.m_237119_() : null;
    }

    @Override
    void drawLeft(GuiGraphics g) {
        drawPlate(g);
        layoutTiles(g, route.index() * PER_SPREAD, 62, 124, LEFT_ROWS);
    }

    @Override
    void drawRight(GuiGraphics g) {
        // The right page continues after the left page's 9 tiles. On spread 1 it starts at 21 + 9
        // = 30.
        int start = route.index() * PER_SPREAD + LEFT_ROWS * COLUMNS;
        // Clamped to 0..12, so a spread whose left page runs out of entries shows nothing here.
        int shown = Math.max(0, Math.min(RIGHT_ROWS * COLUMNS, entries.size() - start));
        float top = 56;
        // With at most half the right page filled, centre a watermark in the empty space below the tiles.
        if (shown <= RIGHT_ROWS / 2 * COLUMNS) {
            float rows = (float) Math.ceil(shown / (double) COLUMNS);
            float font = top + rows * (TILE_H + TILE_GAP);
            float area = 314 - font;
            watermark(g, 458, font + area * 0.5f, 58, chapter().ink);
        }
        layoutTiles(g, start, 338, top, RIGHT_ROWS);
        if (spreads() > 1) drawPager(g);
    }

    private void drawPlate(GuiGraphics g) {
        TomeInk.Chapter c = chapter();
        int recorded = tome.archive.recordedCount(category);
        int total = entries.size();
        int unread = tome.archive.unreadCount(category);
        // The chapter's own device, bled onto the shelf.
        float dx = 82, dy = 82;
        // The glow goes on its own painter and is ended before the main painter opens, so it sits
        // beneath the rings and glyph.
        HudPainter halo = light(g);
        halo.glow(dx, dy, 26, c.ink, 0.2f);
        end(halo);

        HudPainter w = paint(g);
        w.circle(dx, dy, 18, 0.7f, c.ink, 0.8f);
        TomeDraw.dashedRing(w, dx, dy, 22, 0.5f, 24, 0.45f, time() * 0.01, c.ink, 0.5f);
        TomeFrame.glyph(w, route.tab(), dx, dy, 10, c.glow, 1f);
        float bx = 110, by = 111, bw = 302;
        // The fill fraction is recorded / total, and an empty chapter gives 0 instead of dividing
        // by zero.
        TomeDraw.bar(w, bx, by, bw, 2.2f, total == 0 ? 0 : recorded / (float) total,
                2762802, 1f, c.ink, 0.95f);
        end(w);

        bold(g, tome.chapterName(route.tab()), bx, 62, 1.5f, c.glow, 1f);
        MutableComponent count = Component.m_237110_("codex.fantasyweapons.tome.recorded_count", recorded, total);
        text(g, count, bx, 81, TomeDraw.small, 12959148, 1f);
        if (unread > 0) {
            // The chip starts 6 units past the measured width of the count text, so it follows the
            // count whatever its length.
            chip(g, Component.m_237110_("codex.fantasyweapons.tome.unread", unread),
                    bx + 6 + width(count, TomeDraw.small), 79.5f, 15034750, true);
        }
        Component flavor = Component.m_237115_("codex.fantasyweapons.tome.shelf."
                + category.name().toLowerCase(Locale.ROOT) + ".flavor");
        text(g, fit(flavor, 192, TomeDraw.small), bx, 95, TomeDraw.small, 9603965, 1f);
    }

    private void layoutTiles(GuiGraphics g, int start, float x, float y, int rows) {
        float w = 76;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                int idx = start + r * COLUMNS + c;
                // Entries fill row by row, and the first index past the list ends both loops.
                if (idx >= entries.size()) return;
                CodexArchive.Entry entry = entries.get(idx);
                // The column step is the tile width plus the gap: 76 + 6 = 82.
                float tx = x + c * (w + TILE_GAP);
                float ty = y + r * (TILE_H + TILE_GAP);
                tile(g, entry, tx, ty, tx + w, ty + TILE_H, TileBadge.NONE, true,
                        () -> { tome.click(); tome.push(Route.entry(entry.id(), category, 0)); });
            }
        }
    }

    private void drawPager(GuiGraphics g) {
        float mid = 458, y = 327;
        int page = route.index(), last = spreads() - 1;
        boolean canPrev = page > 0, canNext = page < last;
        // Hover amounts are only asked for on a chevron that can act. A disabled chevron keeps a
        // fixed colour and gets no hit region.
        float prev = canPrev ? tome.hits.hover("shelf:prev") : 0;
        float next = canNext ? tome.hits.hover("shelf:next") : 0;

        HudPainter w = paint(g);
        TomeGlyphs.chevron(w, mid - 26, y, 3.5f, false,
                canPrev ? TomeDraw.mix(9603965, chapter().ink, prev) : 4867155, 1f);
        TomeGlyphs.chevron(w, mid + 26, y, 3.5f, true,
                canNext ? TomeDraw.mix(9603965, chapter().ink, next) : 4867155, 1f);
        end(w);
        centered(g, Component.m_237113_((page + 1) + " / " + (last + 1)), mid, y - 3, TomeDraw.small, 9603965, 1f);
        // Each hit box is 16 × 14 and centred on its chevron at mid ± 26.
        if (canPrev) tome.hits.add("shelf:prev", mid - 34, y - 7, mid - 18, y + 7, () -> turn(-1));
        if (canNext) tome.hits.add("shelf:next", mid + 18, y - 7, mid + 34, y + 7, () -> turn(1));
    }

    private void turn(int delta) {
        int to = route.index() + delta;
        // The bounds are checked again here because keys and scrolling call this without checking
        // first.
        if (to < 0 || to >= spreads()) return;
        // The delta is passed along so the tome knows which way the page turns.
        tome.replace(new Route(Route.Kind.SHELF, "", to, category), delta);
    }

    @Override
    boolean keyPressed(int key) {
        // The key counts as handled even at the first or last spread, where turn does nothing.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_PAGE_UP) { turn(-1); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_PAGE_DOWN) { turn(1); return true; }
        return false;
    }

    @Override
    boolean scrolled(float mx, float my, double delta) {
        // With a single spread the scroll is not consumed, so other handlers can take it.
        if (spreads() <= 1) return false;
        // Scrolling down (negative delta) moves to the next spread.
        turn(delta < 0 ? 1 : -1);
        return true;
    }
}
