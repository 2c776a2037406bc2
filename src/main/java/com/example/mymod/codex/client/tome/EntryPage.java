/*
 * Draws one spread of a codex entry across the two pages of the book and handles moving between
 * spreads and entries. The constructor looks up the entry in the archive and picks the spread for
 * the route index. drawLeft and drawRight then branch on the spread's layout, and text leaves go
 * through drawBody, which reveals lines as tome.revealProgress rises after shown() starts the
 * reveal. Each button, dot and chevron registers a region in tome.hits while it is drawn, and
 * reads its hover amount back under the same id to blend its colours. Arrow keys, the wheel and
 * clicks all lead into step and gotoEntry, which move between spreads first and only move to a
 * neighbouring entry at either end.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.playerdata.FirstEditionLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Codex entry spread. The left leaf shows an artifact plate, a set constellation or a text leaf;
 * the right leaf shows a text leaf with the spread pager and links to neighbouring entries.
 */
final class EntryPage extends TomePage {
    /**
     * Null when the archive has no entry for the route id. In that case the draw, key, scroll and
     * click handlers return early, and the header shows an empty name.
     */
    @Nullable
    private final CodexArchive.Entry entry;
    private final CodexEntryDefinition.SpreadDefinition spread;
    /**
     * At least 1, so the header's "x of y" and the pager never count zero spreads, even for an
     * entry with none.
     */
    private final int spreadCount;
    /**
     * Each text leaf keeps its own scroll state, so the two columns scroll independently.
     * scrolled() offers the wheel to the left leaf first.
     */
    private final Scroll leftScroll = new Scroll();
    private final Scroll rightScroll = new Scroll();

    EntryPage(Tome tome, Route route) {
        super(tome, route);
        this.entry = tome.archive.get(route.entryId());
        // A missing entry is treated like an entry with no spreads.
        List<CodexEntryDefinition.SpreadDefinition> spreads = entry == null ? List.of() : entry.definition().spreads();
        this.spreadCount = Math.max(1, spreads.size());
        // With no spreads, a fallback definition built from the entry id, passed for both
        // arguments, supplies spread 0. Otherwise the route index is passed through Mth.m_14045_
        // with bounds 0 and size - 1 before indexing.
        this.spread = spreads.isEmpty()
                ? CodexEntryDefinition.fallback(route.entryId(), route.entryId()).spreads().get(0)
                : spreads.get(Mth.m_14045_(route.index(), 0, spreads.size() - 1));
    }

    /**
     * Starts the reveal for this entry. drawBody and drawSetPlate read tome.revealProgress, which
     * depends on it.
     */
    @Override void shown() { if (entry != null) tome.beginReveal(entry); }

    @Override Component headLeft() {
        // The breadcrumb joins the chapter name for the route's tab with the entry name. A missing
        // entry gives an empty component there.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb", tome.chapterName(route.tab()),
                entry == null ? Component.m_237119_() : entry.name());
    }

    @Override Component headRight() {
        // The index is shown one-based. For example, route index 0 of 3 spreads passes 1 and 3.
        return Component.m_237110_("codex.fantasyweapons.entry_pages", route.index() + 1, spreadCount);
    }

    @Override Component footLeft() { return Component.m_237119_(); }

    @Override Component footRight() { return Component.m_237119_(); }

    /**
     * The previous-entry link is drawn after the layout content, whatever the layout.
     */
    @Override void drawLeft(GuiGraphics g) {
        if (entry == null) return;
        switch (spread.layout()) {
            case ARTIFACT -> drawArtifactPlate(g);
            // The left text leaf runs from x 62 to 302.
            case TEXT -> drawTextLeaf(g, spread.leftTitleKey(), spread.leftBodyKeys(), 62, 302, leftScroll);
            case SET_CONSTELLATION -> drawSetPlate(g);
        }
        drawPreviousEntryLink(g);
    }

    @Override void drawRight(GuiGraphics g) {
        if (entry == null) return;
        // Only artifact spreads with a blank right title get the chronicle title. In other layouts
        // a blank key reaches drawTextLeaf, which shows the entry name instead.
        drawTextLeaf(g, spread.layout() == CodexEntryDefinition.Layout.ARTIFACT
                        && spread.rightTitleKey().isBlank()
                        ? "codex.fantasyweapons.tome.entry.chronicle" : spread.rightTitleKey(),
                spread.rightBodyKeys(), 338, 578, rightScroll);
        drawSpreadPager(g);
    }

    /**
     * The plate is centred at (182, 110), with fixed rows below it: the name at 164, the
     * classification at 180, the discovery record from 198 and the cross links at 268.
     */
    private void drawArtifactPlate(GuiGraphics g) {
        float cx = 182, cy = 110;
        int rimInk = rarityInk();
        watermark(g, cx, cy, 62, rimInk);

        HudPainter glow = light(g);
        glow.glow(cx, cy, 58, rimInk, 0.18f);
        glow.glow(cx, cy + 2, 30, rimInk, 0.16f);
        end(glow);

        HudPainter p = paint(g);
        // Each ring turns with the same time-based angle: the dashed ring at 1x, the ticks at 1.5x
        // in the opposite direction, and the diamond outline at half speed.
        double angle = time() * 0.006;
        p.circle(cx, cy, 40, 0.6f, rimInk, 0.45f);
        TomeDraw.dashedRing(p, cx, cy, 46, 0.7f, 40, 0.4f, angle, rimInk, 0.4f);
        TomeDraw.ticks(p, cx, cy, 33, 35.5f, 24, -angle * 1.5, 0.5f, rimInk, 0.4f);
        p.diamondOutline(cx, cy, 52, angle * 0.5, 0.5f, rimInk, 0.18f);
        // Four small diamonds sit on radius 52 at the outline's rotation plus quarter turns.
        for (int i = 0; i < 4; i++) {
            double a = angle * 0.5 + Math.PI / 2 * i;
            p.diamond(cx + 52 * (float) Math.cos(a), cy + 52 * (float) Math.sin(a), 1.8f, rimInk, 0.7f);
        }
        end(p);
        // The icon bobs vertically by at most 1.3 units, driven by time.
        float bob = Mth.m_14031_(time() * 0.07f) * 1.3f;
        TomeDraw.item(g, entry.icon(), cx, cy + bob, 46);

        // The name is fitted to 232 units at scale 1.25. Mythic entries get the red tone, the same
        // one rarityInk uses.
        centeredBold(g, fit(entry.name(), 232, 1.25f), cx, 164, 1.25f, entry.mythic() ? 0xE5697E : 0xF6DDA0, 1);

        Component classification = classification();
        // The measured width of the classification places a diamond 7 units beyond each end of the
        // text at y 183.5.
        float w = width(classification, TomeDraw.small);
        HudPainter p2 = paint(g);
        p2.diamond(cx - w * 0.5f - 7, 183.5f, 1.8f, rimInk, 0.9f);
        p2.diamond(cx + w * 0.5f + 7, 183.5f, 1.8f, rimInk, 0.9f);
        end(p2);
        centered(g, classification, cx, 180, TomeDraw.small, TomeDraw.mix(rimInk, 0xECE5D4, 0.35f), 1);

        drawRecord(g, 198);
        drawCrossLinks(g, 268);
    }

    /**
     * Draws four label/value rows 15 units apart. Nothing is drawn when the entry has no discovery
     * record.
     */
    private void drawRecord(GuiGraphics g, float y) {
        CodexDiscovery header = entry.discovery();
        if (header == null) return;
        // The source key comes from the enum constant name in lower case. Locale.ROOT keeps the
        // key the same under every user locale.
        List<Component[]> rows = List.of(
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.day"), Component.m_237110_("codex.fantasyweapons.day", header.day())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.dimension"), dimensionName(header.dimensionId())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.biome"), location("biome", header.biomeId())},
                new Component[]{Component.m_237115_("codex.fantasyweapons.tome.record.source"),
                        Component.m_237115_("codex.fantasyweapons.source." + header.source().name().toLowerCase(Locale.ROOT))});
        float x0 = 74, x1 = 290;
        HudPainter pr = paint(g);
        // The separators are painted in one pass before any text. The last row gets alpha 0, so
        // only the rules between rows show.
        for (int i = 0; i < rows.size(); i++) {
            float ry = y + i * 15;
            pr.line(x0, ry + 12.5f, x1, ry + 12.5f, 0.5f, 0x4A4453,
                    i == rows.size() - 1 ? 0 : 0.6f);
        }
        end(pr);
        for (int i = 0; i < rows.size(); i++) {
            float ry = y + i * 15;
            text(g, rows.get(i)[0], x0, ry + 3, TomeDraw.small, 0x928B7D, 1);
            float k = width(rows.get(i)[0], TomeDraw.small);
            // Each value is right-aligned at x1 and fitted to the space its label leaves. For
            // example, a label 40 wide leaves 290 - 74 - 40 - 10 = 166.
            right(g, fit(rows.get(i)[1], x1 - x0 - k - 10, TomeDraw.small), x1, ry + 3, TomeDraw.small, 0xC5BDAC, 1);
        }
    }

    /**
     * Collects optional buttons from the entry id and host state, then lays them out as one
     * centred row.
     */
    private void drawCrossLinks(GuiGraphics g, float y) {
        List<Link> links = new ArrayList<>();
        if (ApotheosisPath.fromRelic(new ResourceLocation(entry.id())) != null) {
            links.add(new Link("link:godform", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_("apotheosis.fantasyweapons.title"), () -> tome.push(Route.godform())));
        }
        // The concept button's label shows the host's current attunement for this entry against
        // the definition's maximum.
        ConceptDeconstructionDefinition concept = ConceptDeconstructionRegistry.get(entry.id())
                .orElse(null);
        if (concept != null) {
            links.add(new Link("link:concept", TomeInk.Chapter.CONCEPT, Route.Tab.CONCEPT,
                    Component.m_237110_("codex.fantasyweapons.concept.attunement", tome.host.conceptLevel(entry.id()),
                            concept.maxAttunement()),
                    () -> tome.push(Route.concept(entry.id()))));
        }
        if ("fantasyweapons:sorach_throat".equals(entry.id())) {
            links.add(new Link("link:inscription", TomeInk.Chapter.TITLE, null,
                    Component.m_237115_("codex.fantasyweapons.dragon_tongue.title"),
                    () -> tome.push(Route.inscription())));
        }
        if (WeaponAppearanceRegistry.supports(entry.id())) {
            links.add(new Link("link:appearance", TomeInk.Chapter.APPEARANCE, Route.Tab.APPEARANCE,
                    Component.m_237115_("codex.fantasyweapons.tome.tab.appearance"),
                    () -> tome.push(Route.appearance(entry.id()))));
        }
        // For the toggle buttons, the label is built from host state each time the plate is drawn.
        // After the action toggles that state, the next draw shows the other label.
        if ("fantasyweapons:kings_set".equals(entry.id()) && tome.host.loneKingAuraUnlocked()) {
            boolean shown = tome.host.loneKingAuraShown();
            links.add(new Link("link:lone_king", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(shown ? "codex.fantasyweapons.tome.entry.lone_king.on"
                            : "codex.fantasyweapons.tome.entry.lone_king.off"),
                    () -> tome.host.toggleLoneKingAura()));
        }
        FirstEditionLook look = FirstEditionLook.byEntry(entry.id());
        if (look != null) {
            boolean first = tome.host.firstEditionLook(look);
            links.add(new Link("link:first_edition", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(first ? "codex.fantasyweapons.tome.entry.first_edition.first"
                            : "codex.fantasyweapons.tome.entry.first_edition.current"),
                    () -> tome.host.toggleFirstEditionLook(look)));
        }
        if ("fantasyweapons:lilith_telescope".equals(entry.id()) && tome.host.lilithFreed()) {
            boolean on = tome.host.lilithBlessingOn();
            links.add(new Link("link:lilith", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(on ? "codex.fantasyweapons.tome.entry.lilith.on"
                            : "codex.fantasyweapons.tome.entry.lilith.off"),
                    () -> tome.host.toggleLilithBlessing()));
        }
        if ("fantasyweapons:watcher_helmet".equals(entry.id())) {
            boolean on = tome.host.watcherNightVision();
            links.add(new Link("link:watcher_night", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(on ? "codex.fantasyweapons.tome.entry.watcher_night.on"
                            : "codex.fantasyweapons.tome.entry.watcher_night.off"),
                    () -> tome.host.toggleWatcherNightVision()));
        }
        if ("fantasyweapons:siegebreaker".equals(entry.id())) {
            boolean on = tome.host.quakeShake();
            links.add(new Link("link:quake_shake", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(on ? "codex.fantasyweapons.tome.entry.quake_shake.on"
                            : "codex.fantasyweapons.tome.entry.quake_shake.off"),
                    () -> tome.host.toggleQuakeShake()));
        }
        if ("fantasyweapons:white_ash".equals(entry.id()) && tome.host.untaintedSwitchable()) {
            boolean clean = tome.host.untaintedQuench();
            links.add(new Link("link:untainted", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(clean ? "codex.fantasyweapons.tome.entry.untainted.on"
                            : "codex.fantasyweapons.tome.entry.untainted.off"),
                    () -> tome.host.toggleUntaintedQuench()));
        }
        if ("fantasyweapons:void_walker".equals(entry.id())) {
            boolean on = tome.host.voidSight();
            links.add(new Link("link:void_sight", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_(on ? "codex.fantasyweapons.tome.entry.void_sight.on"
                            : "codex.fantasyweapons.tome.entry.void_sight.off"),
                    () -> tome.host.toggleVoidSight()));
        }
        if ("fantasyweapons:dorias_consecration".equals(entry.id()) && tome.host.doriaSanctuary()) {
            links.add(new Link("link:doria", TomeInk.Chapter.ARCHIVE, null,
                    Component.m_237115_("codex.fantasyweapons.tome.entry.doria"),
                    () -> tome.host.openDoriaResonance()));
        }
        // With no applicable buttons, nothing is drawn and no hit regions are added.
        if (links.isEmpty()) return;
        float gap = 6;
        // Buttons are at most 96 wide and, with 6-unit gaps, fit within 224. For 3 links the width
        // is (224 - 12) / 3 ≈ 70.7 and the start is 182 - (212 + 12) / 2 = 70. One link is 96
        // wide, starting at 134.
        float width = Math.min(96, (224 - gap * (links.size() - 1)) / links.size());
        float start = 182 - (width * links.size() + gap * (links.size() - 1)) * 0.5f;
        for (Link link : links) {
            linkButton(g, link, start, y, start + width, y + 20);
            start += width + gap;
        }
    }

    /**
     * The id serves as both the hover key and the hit id. A null tab draws a halo glyph instead of
     * a chapter glyph.
     */
    private record Link(String id, TomeInk.Chapter ink, @Nullable Route.Tab tab, Component label, Runnable action) {}

    private void linkButton(GuiGraphics g, Link link, float x0, float y0, float x1, float y1) {
        float hover = tome.hits.hover(link.id);
        TomeInk.Chapter chapter = link.ink;
        HudPainter p = paint(g);
        // The fill moves from 60% toward the chapter wash at rest to 100% at full hover. The
        // outline blends from a half-mixed ink to full chapter ink.
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 4, TomeDraw.mix(0x17161D, chapter.wash, 0.6f + 0.4f * hover), 0.95f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 4, 0.6f,
                TomeDraw.mix(TomeDraw.mix(0x4A4453, chapter.ink, 0.5f), chapter.ink, hover), 1);
        float ix = x0 + 10;
        float cy = (y0 + y1) * 0.5f;
        if (link.tab != null) TomeFrame.glyph(p, link.tab, ix, cy, 4.5f, chapter.ink, 1);
        else TomeGlyphs.halo(p, ix, cy, 4.8f, chapter.ink, 1);
        // The chevron slides right by up to 1.2 units as hover rises.
        TomeGlyphs.chevron(p, x1 - 7 + hover * 1.2f, cy, 2.6f, true, chapter.ink, 0.5f + 0.5f * hover);
        end(p);
        // The label starts 19 units in, past the glyph, and is fitted to the width minus 30, which
        // leaves room for the glyph and the chevron.
        text(g, fit(link.label, x1 - x0 - 30, TomeDraw.small), x0 + 19, cy - 3,
                TomeDraw.small, TomeDraw.mix(0xC5BDAC, chapter.glow, hover), 1);
        // The click sound call comes before the link's action.
        tome.hits.add(link.id, x0, y0, x1, y1, () -> { tome.click(); link.action.run(); });
    }

    /**
     * Draws a constellation of up to four set pieces at the compass points around (182, 170), with
     * the name and classification above it.
     */
    private void drawSetPlate(GuiGraphics g) {
        float cx = 182, cy = 170;
        int rimInk = rarityInk();
        centeredBold(g, fit(entry.name(), 232, 1.25f), cx, 58, 1.25f, 0xF6DDA0, 1);
        centered(g, classification(), cx, 76, TomeDraw.small, TomeDraw.mix(rimInk, 0xECE5D4, 0.35f), 1);
        watermark(g, cx, cy, 80, rimInk);

        // Progress is scaled by 1.4, so the easeOut input reaches 1 once the reveal passes about
        // 0.71, before the text finishes.
        float t = TomeDraw.easeOut(tome.revealProgress(entry) * 1.4f);
        float reach = 62;
        // The nodes are top, right, bottom and left, each 62 units from the centre. Index i
        // matches piece i.
        float[][] nodes = {{cx, cy - reach}, {cx + reach, cy}, {cx, cy + reach}, {cx - reach, cy}};
        List<ItemStack> pieces = entry.pieces();

        HudPainter glow = light(g);
        glow.glow(cx, cy, 30, rimInk, 0.25f * t + 0.05f);
        end(glow);

        HudPainter p = paint(g);
        for (int i = 0; i < 4; i++) {
            // Each spoke's far end is computed from t and its node, so the spokes change as the
            // reveal advances. The rim joins node i to node (i+1) % 4, which closes the diamond,
            // and fades in with alpha 0.25t.
            p.line(cx, cy,
                    Mth.m_14179_(t, cx, nodes[i][0]), Mth.m_14179_(t, cy, nodes[i][1]),
                    0.7f, rimInk, 0.2f, rimInk, 0.7f);
            int j = (i + 1) % 4;
            p.line(nodes[i][0], nodes[i][1], nodes[j][0], nodes[j][1], 0.5f, rimInk, 0.25f * t);
        }
        // Only the first four pieces get discs and icons. With fewer pieces, some nodes stay empty
        // while the lines still reach all four.
        for (int i = 0; i < Math.min(4, pieces.size()); i++) {
            p.disc(nodes[i][0], nodes[i][1], 14, 0x121117, 0.95f);
            p.circle(nodes[i][0], nodes[i][1], 14, 0.6f, rimInk, 0.4f + 0.5f * t);
        }
        TomeDraw.sparkle(p, cx, cy, 6 + t * 4, time() * 0.01, 0xF6DDA0, 0.95f);
        end(p);

        for (int i = 0; i < Math.min(4, pieces.size()); i++) TomeDraw.item(g, pieces.get(i), nodes[i][0], nodes[i][1], 18);

        // The set plate shows the discovery as one fitted line of day and source, not the full
        // record table.
        CodexDiscovery header = entry.discovery();
        if (header != null) {
            centered(g, fit(Component.m_237110_("codex.fantasyweapons.tome.record.line",
                            Component.m_237110_("codex.fantasyweapons.day", header.day()),
                            Component.m_237115_("codex.fantasyweapons.source." + header.source().name().toLowerCase(Locale.ROOT))),
                    240, TomeDraw.small), cx, 252, TomeDraw.small, 0x928B7D, 1);
        }
        drawCrossLinks(g, 268);
    }

    private void drawTextLeaf(GuiGraphics g, String titleKey, List<String> bodyKeys,
                              float pageLeft, float pageRight, Scroll scroll) {
        // The title key is used only when it is non-blank and passes the I18n check. Otherwise the
        // entry name is the title.
        Component title = !titleKey.isBlank() && I18n.m_118936_(titleKey)
                ? Component.m_237115_(titleKey) : entry.name();

        HudPainter p = paint(g);
        p.diamondOutline(pageLeft + 3, 62, 3, 0.0, 0.6f, chapter().ink, 0.9f);
        p.diamond(pageLeft + 3, 62, 1.1f, chapter().ink, 1);
        TomeDraw.leadRule(p, pageLeft, pageRight, 72.5f, 0xD9B66F, 0.35f);
        end(p);
        bold(g, fit(title, pageRight - pageLeft - 12, 1), pageLeft + 11, 58, 1, 0xF6DDA0, 1);

        // The body starts at y 80 and reports how far down it actually drew.
        float bodyBottom = drawBody(g, bodyKeys, pageLeft, pageRight, 80, scroll);
        // A watermark fills large leftover space. For example, a body ending at 150 leaves 154 >
        // 110, so the mark sits at 150 + 84.7 with size min(56, 77 - 10) = 56.
        float space = 304 - bodyBottom;
        if (space > 110) {
            watermark(g, (pageLeft + pageRight) * 0.5f, bodyBottom + space * 0.55f,
                    Math.min(56, space * 0.5f - 10), rarityInk());
        }
    }

    /** Scrolling body with a reveal front. Returns the lowest drawn edge. */
    private float drawBody(GuiGraphics g, List<String> keys, float x0, float x1, float y0, Scroll scroll) {
        // Every key is translated, or replaced by a generic key, and then wrapped into lines of
        // the leaf width.
        List<Component> runs = new ArrayList<>();
        for (String key : keys) runs.add(translatedBody(key));
        float width = x1 - x0;
        List<FormattedCharSequence> lines = paragraphs(runs, width, 1);
        float lineH = 11;
        float bottom = 310;
        float progress = tome.revealProgress(entry);
        // The front counts revealed lines and reaches lines + 1.5 at full progress. That lets the
        // last line (i = n - 1) finish both its reveal and its colour fade, since front - i - 1 =
        // 1.5.
        float front = progress * (lines.size() + 1.5f);
        // Once progress reaches 1 the target is no longer overwritten, so the wheel controls
        // scrolling. For example, front 20 gives 19 × 11 - 0.6 × 230 = 71 before Tome.clampScroll.
        if (progress < 1) {
            // While it is being written, hold the scroll on the line under the quill.
            scroll.target = Tome.clampScroll(Math.max(0, front - 1) * lineH - (bottom - y0) * 0.6f,
                    lines.size() * lineH - (bottom - y0));
        }
        // The content height is lines × 11, measured against the window from y0 down to 310.
        scroll.begin(g, x0, y0, x1, bottom, lines.size() * lineH);

        float offset = scroll.offset;
        List<float[]> fronts = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            float y = y0 + i * lineH - offset;
            // Lines fully above or below the visible band are skipped.
            if (y < y0 - lineH || y > bottom) continue;
            // Line i is blank while the front is at or below i, partial between i and i + 1, and
            // complete after that.
            float reveal = TomeDraw.clamp01(front - i);
            if (reveal <= 0) continue;
            // Newly written lines start gold and shift to the parchment colour over the next line
            // of progress.
            int body = TomeDraw.mix(0xF6DDA0, 0xECE5D4, TomeDraw.clamp01(front - i - 1));
            // A line being written is clipped at an eased edge, and its pen position is kept for
            // the glow pass.
            if (reveal < 1) {
                float edge = x0 + width * TomeDraw.ease(reveal);
                tome.canvas.scissor(g, x0 - 1, y - 1, edge, y + lineH);
                TomeDraw.text(g, font, lines.get(i), x0, y, 1, TomeDraw.argb(body, 1), false);
                // Ends the clip straight away, so later lines and the glows are not cut off.
                tome.canvas.unscissor(g);
                fronts.add(new float[]{edge, y + 4, reveal});
            } else {
                TomeDraw.text(g, font, lines.get(i), x0, y, 1, TomeDraw.argb(body, 1), false);
            }
        }
        if (!fronts.isEmpty()) {
            HudPainter wet = light(g);
            for (float[] pos : fronts) {
                // dying peaks at 1 when a line is half written and drops to 0 at either end, so
                // the glow alpha ranges from 0.35 to 0.65.
                float dying = 1 - Math.abs(pos[2] * 2 - 1);
                wet.glow(pos[0], pos[1], 9, 0xD9B66F, 0.35f + 0.3f * dying);
                TomeDraw.sparkle(wet, pos[0], pos[1], 3, time() * 0.2, 0xF6DDA0, 0.9f);
            }
            end(wet);
        }
        scroll.end(g);
        // Returns the lowest text edge, capped at 310. For example, 10 lines with no offset end at
        // 80 + 110 = 190.
        return Math.min(bottom, y0 + lines.size() * lineH - offset);
    }

    /**
     * A key that fails the I18n check falls back to a generic lore text for keys ending in ".lore"
     * and to a generic mechanics text for all others.
     */
    private Component translatedBody(String key) {
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        return Component.m_237115_(key.endsWith(".lore")
                ? "codex.fantasyweapons.generic.lore" : "codex.fantasyweapons.generic.mechanics");
    }

    /**
     * The divider rule at y 327 is drawn even when there is no previous entry. Only the link needs
     * one.
     */
    private void drawPreviousEntryLink(GuiGraphics g) {
        CodexArchive.Entry prev = tome.archive.neighbour(entry, -1);
        HudPainter p = paint(g);
        TomeDraw.rule(p, 162, 202, 327, 0x4A4453, 0.9f, true);
        end(p);
        if (prev == null) return;
        float hover = tome.hits.hover("entry:prev");
        Component label = fit(prev.name(), 78, TomeDraw.small);
        HudPainter p2 = paint(g);
        TomeGlyphs.chevron(p2, 64 - hover, 327, 3, false, TomeDraw.mix(0x928B7D, 0xD9B66F, hover), 1);
        end(p2);
        text(g, label, 70, 324, TomeDraw.small, TomeDraw.mix(0x928B7D, 0xF6DDA0, hover), 1);
        // The hit box runs from the chevron to 2 units past the label and carries a tooltip line.
        tome.hits.add("entry:prev", 58, 320, 72 + width(label, TomeDraw.small), 334,
                () -> gotoEntry(prev, -1, false),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.entry.previous")));
    }

    /**
     * Draws dots centred on x 458, 7 units apart. For example, 3 spreads start at 458 - 7 = 451.
     */
    private void drawSpreadPager(GuiGraphics g) {
        float x = 458, y = 327, spacing = 7;
        float startX = x - spacing * (spreadCount - 1) * 0.5f;
        HudPainter p = paint(g);
        for (int i = 0; i < spreadCount; i++) {
            float dotX = startX + spacing * i;
            boolean active = i == route.index();
            String id = "spread:" + i;
            // The active dot ignores hover and gets no hit region, so clicking the current spread
            // does nothing.
            float hover = active ? 0f : tome.hits.hover(id);
            if (active) p.diamond(dotX, y, 2.6f, chapter().ink, 1);
            else p.diamondOutline(dotX, y, 2.2f, 0.0, 0.6f, TomeDraw.mix(0x928B7D, chapter().ink, hover), 1);
            final int index = i;
            // Clicking a dot replaces the route with that spread. The direction sign comes from
            // comparing it with the current index.
            if (!active) tome.hits.add(id, dotX - 3.5f, y - 5, dotX + 3.5f, y + 5,
                    () -> tome.replace(Route.entry(entry.id(), entry.category(), index), index > route.index() ? 1 : -1));
        }
        // A chevron is active if another spread lies that way or if a neighbouring entry exists.
        // An inactive one is drawn dim and gets no hit region.
        boolean hasLeft = route.index() > 0 || tome.archive.neighbour(entry, -1) != null;
        boolean hasRight = route.index() < spreadCount - 1 || tome.archive.neighbour(entry, 1) != null;
        // The chevrons sit 12 units outside the outer dots. For example, 3 spreads give 7 + 12 =
        // 19.
        float reach = spacing * (spreadCount - 1) * 0.5f + 12;
        float lh = hasLeft ? tome.hits.hover("spread:prev") : 0;
        float rh = hasRight ? tome.hits.hover("spread:next") : 0;
        TomeGlyphs.chevron(p, x - reach - lh, y, 3.4f, false,
                hasLeft ? TomeDraw.mix(0x928B7D, chapter().ink, lh) : 0x4A4453, 1);
        TomeGlyphs.chevron(p, x + reach + rh, y, 3.4f, true,
                hasRight ? TomeDraw.mix(0x928B7D, chapter().ink, rh) : 0x4A4453, 1);
        end(p);
        if (hasLeft) tome.hits.add("spread:prev", x - reach - 7, y - 7, x - reach + 6, y + 7, () -> step(-1));
        if (hasRight) tome.hits.add("spread:next", x + reach - 6, y - 7, x + reach + 7, y + 7, () -> step(1));

        // The next-entry label is right-aligned to end at x 570, with its chevron at 576 that
        // shifts right on hover.
        CodexArchive.Entry next = tome.archive.neighbour(entry, 1);
        if (next == null) return;
        float nh = tome.hits.hover("entry:next");
        Component label = fit(next.name(), 78, TomeDraw.small);
        float width = width(label, TomeDraw.small);
        HudPainter p2 = paint(g);
        TomeGlyphs.chevron(p2, 576 + nh, y, 3, true, TomeDraw.mix(0x928B7D, 0xD9B66F, nh), 1);
        end(p2);
        text(g, label, 570 - width, 324, TomeDraw.small, TomeDraw.mix(0x928B7D, 0xF6DDA0, nh), 1);
        tome.hits.add("entry:next", 568 - width, 320, 582, 334, () -> gotoEntry(next, 1, false),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.entry.next")));
    }

    /**
     * Moves within this entry's spreads while the index stays in range. Past either end it moves
     * to the neighbouring entry, if there is one.
     */
    private void step(int direction) {
        int index = route.index() + direction;
        if (index >= 0 && index < spreadCount) {
            tome.replace(Route.entry(entry.id(), entry.category(), index), direction);
            return;
        }
        CodexArchive.Entry next = tome.archive.neighbour(entry, direction);
        // Stepping backward into an entry opens its last spread, so paging left reads in reverse
        // order.
        if (next != null) gotoEntry(next, direction, direction < 0);
    }

    /**
     * useLast picks the final spread, or 0 when the entry has none. Within the same category the
     * route is replaced; across categories tome.jump also gets the home route and the new
     * category's shelf.
     */
    private void gotoEntry(CodexArchive.Entry next, int direction, boolean useLast) {
        int index = useLast ? Math.max(0, next.definition().spreads().size() - 1) : 0;
        Route route = Route.entry(next.id(), next.category(), index);
        if (next.category() == entry.category()) tome.replace(route, direction);
        else tome.jump(route, direction, Route.home(), Route.shelf(next.category()));
    }

    /**
     * Left and right step through spreads, while up and down skip whole entries and open their
     * first spread. All four keys are consumed even when no neighbour exists.
     */
    @Override boolean keyPressed(int key) {
        if (entry == null) return false;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> { step(-1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { step(1); return true; }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                CodexArchive.Entry prev = tome.archive.neighbour(entry, -1);
                if (prev != null) gotoEntry(prev, -1, false);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                CodexArchive.Entry next = tome.archive.neighbour(entry, 1);
                if (next != null) gotoEntry(next, 1, false);
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * The leaves get the wheel first. If neither takes it, a negative delta steps forward and any
     * other delta steps back.
     */
    @Override boolean scrolled(float mx, float my, double delta) {
        if (entry == null) return false;
        if (leftScroll.scrolled(mx, my, delta) || rightScroll.scrolled(mx, my, delta)) return true;
        step(delta < 0 ? 1 : -1);
        return true;
    }

    /**
     * Finishing the reveal early needs the entry to be unread and to be the one currently
     * revealing. The click is then consumed before any hit region sees it.
     */
    @Override boolean clickedBeforeHits(float mx, float my) {
        if (entry == null || !tome.archive.unread(entry) || !tome.revealing.equals(entry.id())) return false;
        // Only a click on the open book finishes the reveal.
        if (mx < 44 || mx > 596 || my < 24 || my > 338) return false;
        tome.finishReveal(entry);
        return true;
    }

    private int rarityInk() {
        return entry != null && entry.mythic() ? 0xE5697E : 0xD9B66F;
    }

    /**
     * Combines the category label with a rarity of mythic or legendary.
     */
    private Component classification() {
        return Component.m_237110_("codex.fantasyweapons.entry_classification",
                Component.m_237115_(entry.category().labelTranslationKey()),
                Component.m_237115_("codex.fantasyweapons.rarity."
                        + (entry.mythic() ? "mythic" : "legendary")));
    }

    /**
     * A dimension-specific key built from namespace and path is tried first; location("dimension",
     * id) is the fallback. An id that fails to parse is shown as a literal.
     */
    private static Component dimensionName(String id) {
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        if (parsed == null) return Component.m_237113_(id);
        String key = "codex.fantasyweapons.tome.dimension." + parsed.m_135827_()
                + "." + parsed.m_135815_();
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        return location("dimension", id);
    }

    /**
     * The key comes from Util.m_137492_ with the prefix and the parsed id, and is used only if it
     * passes the I18n check.
     */
    private static Component location(String prefix, String id) {
        ResourceLocation parsed = ResourceLocation.m_135820_(id);
        if (parsed == null) return Component.m_237113_(id);
        String key = Util.m_137492_(prefix, parsed);
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        // Without a translation, show the path with spaces and a capital first letter.
        String path = parsed.m_135815_().replace('_', ' ');
        // For example, "minecraft:dark_forest" with no translation becomes "Dark forest". An empty
        // path shows the raw id instead.
        return Component.m_237113_(path.isEmpty() ? id : Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }
}
