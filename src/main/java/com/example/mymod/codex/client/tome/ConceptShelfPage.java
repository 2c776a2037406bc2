/*
 * Shows a paged grid of every archive entry the concept deconstruction registry supports, recorded
 * or not, under an attunement plate. Each spread draws 21 tiles through layout: nine in three rows
 * on the left page and twelve in four rows on the right, offset by the route's index. Clicking a
 * tile pushes that entry's concept route. The pager, the arrow keys and scrolling all call turn,
 * which replaces the route with the same shelf at a neighbouring index.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The concept chapter's shelf page: a grid of the entries that support concept
 * deconstruction, headed by an attunement summary.
 */
final class ConceptShelfPage extends TomePage {

    private static final int COLUMNS = 3;
    /**
     * Seven rows of three per spread.
     */
    private static final int PER_SPREAD = COLUMNS * 7;

    private final List<CodexArchive.Entry> entries = new ArrayList<>();

    ConceptShelfPage(Tome tome, Route route) {
        super(tome, route);
        // Entries keep the archive's order, so tiles run by category with recorded entries first.
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (ConceptDeconstructionRegistry.supports(entry.id())) {
                entries.add(entry);
            }
        }
    }

    private int spreads() {
        // Ceiling division with a floor of one, so an empty shelf still has a spread; e.g. 22
        // entries give (22 + 20) / 21 = 2.
        return Math.max(1, (entries.size() + PER_SPREAD - 1) / PER_SPREAD);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.CONCEPT));
    }

    @Override
    Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.concept.title");
    }

    @Override
    Component footRight() {
        // An empty footer is returned only with several spreads; otherwise null is returned.
        return spreads() > 1 ? Component.m_237119_() : null;
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        drawPlate(graphics);
        // Tiles for this spread start at index times 21.
        layout(graphics, route.index() * PER_SPREAD, 62, 124, 3);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        // The left page holds three rows under the plate, the right page the remaining four.
        layout(graphics, route.index() * PER_SPREAD + 9, 338, 56, 4);
        if (spreads() > 1) {
            drawPager(graphics);
        }
    }

    private void drawPlate(GuiGraphics graphics) {
        TomeInk.Chapter chapter = chapter();
        // max adds every supported entry's maximum, recorded or not, while total and mastered
        // count only recorded entries. Example: two entries with maximum 5, one recorded at level
        // 5, give total 5, max 10, mastered 1 and a half-filled bar.
        int total = 0;
        int max = 0;
        int mastered = 0;
        for (CodexArchive.Entry entry : entries) {
            ConceptDeconstructionDefinition definition = ConceptDeconstructionRegistry.get(entry.id()).orElse(null);
            if (definition == null) {
                continue;
            }
            max += definition.maxAttunement();
            if (!entry.recorded()) {
                continue;
            }
            int level = tome.host.conceptLevel(entry.id());
            total += level;
            if (level >= definition.maxAttunement()) {
                mastered++;
            }
        }
        // Chapter emblem and the overall attunement bar.
        float gpuX = 82;
        float gpuY = 82;
        // The glow layer is ended before the paint layer begins, so each layer is opened and
        // closed in turn.
        HudPainter glowLayer = light(graphics);
        glowLayer.glow(gpuX, gpuY, 26, chapter.ink, 0.22F);
        end(glowLayer);
        HudPainter hudLayer = paint(graphics);
        hudLayer.circle(gpuX, gpuY, 18, 0.7F, chapter.ink, 0.80F);
        // The ring's phase grows with time(), so the ring slowly turns.
        TomeDraw.dashedRing(hudLayer, gpuX, gpuY, 22, 0.5F, 24, 0.45F, time() * 0.01, chapter.ink, 0.5F);
        TomeGlyphs.hexastar(hudLayer, gpuX, gpuY, 11, chapter.glow, 1);
        // The zero check leaves the bar empty instead of computing 0 / 0 when no definitions
        // resolve.
        float fill = max == 0 ? 0 : total / (float) max;
        TomeDraw.bar(hudLayer, 110, 111, 302, 2.2F, fill,
                0x1E2A2C, 1, chapter.ink, 0.95F);
        end(hudLayer);
        bold(graphics, tome.chapterName(Route.Tab.CONCEPT), 110, 62, 1.5F, chapter.glow, 1);
        text(graphics, fit(Component.m_237110_("codex.fantasyweapons.tome.concept.total", total, max, mastered),
                        192, TomeDraw.small),
                110, 81, TomeDraw.small, 0xC5BDAC, 1);

        text(graphics, fit(Component.m_237115_("codex.fantasyweapons.tome.concept.flavor"), 192, TomeDraw.small),
                110, 95, TomeDraw.small, 0x928B7D, 1);
    }

    private void layout(GuiGraphics graphics, int from, float origin, float startY, int rows) {
        float cell = 76;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Returning here ends both loops at the last entry, so a partial final spread
                // leaves its later cells empty.
                int index = from + row * COLUMNS + column;
                if (index >= entries.size()) {
                    return;
                }
                CodexArchive.Entry entry = entries.get(index);
                // Each cell is 76 wide with a 6 gap, so columns are 82 apart; rows are 64 apart
                // and each tile is 58 tall.
                float x = origin + column * (cell + 6);
                float y = startY + row * 64;
                tile(graphics, entry, x, y, x + cell, y + 58, TileBadge.CONCEPT, true, () -> {
                    tome.click();
                    tome.push(Route.concept(entry.id()));
                });
            }
        }
    }

    private void drawPager(GuiGraphics graphics) {
        float cx = 458;
        float y = 327;
        int here = route.index();
        int all = spreads();
        HudPainter glyphs = paint(graphics);
        // A chevron is dimmed when there is no spread in its direction.
        TomeGlyphs.chevron(glyphs, cx - 26, y, 3.5F, false, here > 0 ? chapter().ink : 0x4A4453, 1);
        TomeGlyphs.chevron(glyphs, cx + 26, y, 3.5F, true, here < all - 1 ? chapter().ink : 0x4A4453, 1);
        end(glyphs);
        centered(graphics, Component.m_237113_((here + 1) + " / " + all), cx, y - 3, TomeDraw.small, 0x928B7D, 1);
        // Click boxes, 16 by 14 around each chevron, are added only where a turn is possible.
        if (here > 0) {
            tome.hits.add("concept:prev", cx - 34, y - 7, cx - 18, y + 7, () -> turn(-1));
        }
        if (here < all - 1) {
            tome.hits.add("concept:next", cx + 18, y - 7, cx + 34, y + 7, () -> turn(1));
        }
    }

    private void turn(int delta) {
        int target = route.index() + delta;
        // Out-of-range targets are ignored; the new route keeps the category, and delta is passed
        // along with it.
        if (target >= 0 && target < spreads()) {
            tome.replace(new Route(Route.Kind.CONCEPT_SHELF, "", target, route.category()), delta);
        }
    }

    @Override
    boolean keyPressed(int key) {
        // GLFW left arrow
        if (key == 263) {
            turn(-1);
            // The key is consumed even at the first or last spread, where turn does nothing.
            return true;
        }
        // GLFW right arrow
        if (key == 262) {
            turn(1);
            return true;
        }
        return false;
    }

    @Override
    boolean scrolled(float mouseX, float mouseY, double delta) {
        if (spreads() <= 1) {
            return false;
        }
        // A negative delta moves to the next spread and a positive one to the previous spread.
        turn(delta < 0 ? 1 : -1);
        return true;
    }
}
