/*
 * Draws the tome's home spread: the left page holds a title, a rotating sigil with one orbit of
 * stars per chapter, and a closing epigraph; the right page stacks chapter cards, three system
 * tiles, a recent-discoveries list and a row of navigation buttons. Each frame it reads counts and
 * entries from `tome.archive`, animates by `time()`, and registers clickable regions in
 * `tome.hits` under prefixed ids ("star:", "chapter:", "system:", "recent:"). The hover value for
 * a region is looked up by the same id that is later added, so hover and click stay paired. Clicks
 * call `tome.click()` and then either open a tab, push a route, or jump to an entry page.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.mount.client.MountClient;
import com.example.mymod.networking.TitleCatalogPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Left face: the observatory — a sigil made of one orbit per chapter with every
 * recorded subject a star, closing into a prose invitation. Right face: one row
 * per chapter, the cross-chapter systems, and the most recent discoveries.
 * Everything here is a door: click a chapter to enter it, click a subject to
 * read it, click a system to open it.
 */
final class HomePage extends TomePage {

    /** Sigil centre in page space. */
    private static final float SIGIL_X = 182;
    private static final float SIGIL_Y = 160;

    HomePage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237115_("codex.fantasyweapons.tome.home.head");
    }

    @Override
    Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.tome.home.subtitle");
    }

    @Override
    void drawLeft(GuiGraphics g) {
        // The title sits at double scale on the sigil's centre line; the two rules drawn next
        // leave a 72-unit gap around it, from 36 left of centre to 36 right.
        centeredBold(g, Component.m_237115_("item.fantasyweapons.codex"), SIGIL_X, 58, 2, 0xF6DDA0, 1);
        HudPainter p = paint(g);
        // The rules run from 92 to 36 units either side of the sigil centre, i.e. x 90 to 146 and
        // 218 to 274, at y 86.5 just below the title.
        TomeDraw.rule(p, SIGIL_X - 92, SIGIL_X - 36, 86.5F, 0xD9B66F, 0.7F, false);
        TomeDraw.rule(p, SIGIL_X + 36, SIGIL_X + 92, 86.5F, 0xD9B66F, 0.7F, false);
        end(p);
        centered(g, Component.m_237115_("codex.fantasyweapons.tome.home.subtitle"),
                SIGIL_X, 83, TomeDraw.small, 0xD9B66F, 0.9F);
        // The sigil comes before the epigraph, and each painter is closed with `end` before text
        // or the next painter is drawn.
        drawSigil(g);
        drawEpigraph(g);
    }

    /** The chapter-orbit sigil itself. */
    private void drawSigil(GuiGraphics g) {
        CodexArchive archive = tome.archive;
        // Guards against dividing by zero when the archive has no subjects; for example, 12
        // recorded of 48 gives 0.25.
        float completion = archive.total() == 0 ? 0
                : (float) archive.recordedCount() / (float) archive.total();

        // A soft glow washes the whole instrument, falling off towards the rim.
        HudPainter glow = light(g);
        // The glow goes through the `light` painter, while outlines and rings use `paint`; each is
        // ended before the next is opened.
        glow.glow(SIGIL_X, SIGIL_Y, 70, 0x8C6A34, 0.22F);
        end(glow);

        HudPainter rings = paint(g);
        // `spin` grows with `time()` and drives the ticks at a quarter of its rate and the seal
        // squares at full rate.
        double spin = time() * 0.004;

        // The outer ring and its measuring ticks.
        rings.circle(SIGIL_X, SIGIL_Y, 64, 0.6F, 0xD9B66F, 0.35F);
        // This call draws 72 fine ticks; the next draws 12 longer, stronger ones on the same ring,
        // both turning together.
        TomeDraw.ticks(rings, SIGIL_X, SIGIL_Y, 64, 67.5F, 72, spin * 0.25, 0.5F, 0xD9B66F, 0.35F);
        TomeDraw.ticks(rings, SIGIL_X, SIGIL_Y, 64, 70, 12, spin * 0.25, 0.7F, 0xD9B66F, 0.6F);

        // Completion arc, growing from twelve o'clock.
        rings.ring(SIGIL_X, SIGIL_Y, 60, 1.2F, -Math.PI / 2, Math.PI * 1.5, 0x4A4453, 0.8F);
        // With completion 0.25 the gold arc runs from -π/2 to 0, twelve to three o'clock, over the
        // grey full-circle track drawn first; at zero no arc is drawn.
        if (completion > 0) {
            rings.ring(SIGIL_X, SIGIL_Y, 60, 1.6F, -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 2 * completion, 0xD9B66F, 0.95F);
        }

        // A slowly turning seal between the rings, two squares at an angle.
        TomeDraw.polygonOutline(rings, SIGIL_X, SIGIL_Y, 46, 4, spin, 0.5F, 0x8C6A34, 0.3F);
        // The second square is turned π/4 from the first, so together they form an eight-pointed
        // outline.
        TomeDraw.polygonOutline(rings, SIGIL_X, SIGIL_Y, 46, 4, spin + Math.PI / 4, 0.5F, 0x8C6A34, 0.3F);
        end(rings);

        // Each chapter gets an orbit; its subjects are stars on it, each orbit
        // turning at its own rate.
        float[] orbit = {53, 42, 31};
        // Both arrays are indexed by `category.ordinal()`, so `CodexCategory` must have at most
        // three constants; innermost orbits turn fastest, and the middle one turns the other way.
        double[] rate = {0.0035, -0.005, 0.007};

        HudPainter tracks = paint(g);
        for (float radius : orbit) {
            tracks.circle(SIGIL_X, SIGIL_Y, radius, 0.5F, 0x4A4453, 0.9F);
        }
        end(tracks);

        HudPainter stars = light(g);
        CodexCategory[] categories = CodexCategory.values();
        for (CodexCategory category : categories) {
            List<CodexArchive.Entry> entries = archive.chapter(category);
            int count = entries.size();
            float radius = orbit[category.ordinal()];
            for (int i = 0; i < count; i++) {
                CodexArchive.Entry entry = entries.get(i);
                // Stars are spaced evenly round the orbit starting at twelve o'clock; with 4
                // entries, i = 1 sits at angle 0 before the time-based drift and the per-chapter
                // offset of ordinal × 0.4 are added.
                double angle = -Math.PI / 2 + Math.PI * 2 * i / Math.max(1, count)
                        + time() * rate[category.ordinal()] + category.ordinal() * 0.4;
                float x = SIGIL_X + radius * (float) Math.cos(angle);
                float y = SIGIL_Y + radius * (float) Math.sin(angle);

                String id = "star:" + entry.id();
                // Unrecorded stars never read hover, and the `continue` below skips `hits.add`, so
                // only recorded subjects are clickable.
                float hover = entry.recorded() ? tome.hits.hover(id) : 0;
                if (!entry.recorded()) {
                    stars.disc(x, y, 1, 0x5F5A53, 0.9F);
                    continue;
                }
                int color = entry.mythic() ? 0xE5697E : 0xF6DDA0;
                // The phase mixes in the index and chapter so neighbouring stars do not pulse in
                // step; `alive` scales the glow and sparkle opacity.
                float alive = 0.75F + 0.25F * Mth.m_14031_(time() * 0.12F + i * 1.3F + category.ordinal());
                stars.glow(x, y, 5 + 3 * hover, color, 0.35F * alive + 0.3F * hover);
                TomeDraw.sparkle(stars, x, y, 3 + 1.5F * hover, 0, color, 0.9F * alive + 0.1F);
                // Unread subjects get a red ring whose radius wobbles with time around 4.5.
                if (tome.archive.unread(entry)) {
                    stars.circle(x, y, 4.5F + Mth.m_14031_(time() * 0.2F) * 0.8F, 0.5F, 0xE5697E, 0.9F);
                }

                // The hit box is 8 units square around the star, with a tooltip of the subject
                // name and its chapter label in grey.
                tome.hits.add(id, x - 4, y - 4, x + 4, y + 4, () -> openEntry(entry),
                        List.of(entry.name(),
                                Component.m_237115_(category.labelTranslationKey()).m_130940_(ChatFormatting.GRAY)));
            }
        }
        end(stars);

        // The count at the heart, and what the count means.
        Component count = Component.m_237113_(archive.recordedCount() + " / " + archive.total());
        // The hub disc has radius 21, inside the smallest orbit of 31, so it covers the centre
        // without hiding any star.
        HudPainter hub = paint(g);
        hub.disc(SIGIL_X, SIGIL_Y, 21, 0x121118, 0.96F);
        hub.circle(SIGIL_X, SIGIL_Y, 21, 0.6F, 0xD9B66F, 0.55F);
        end(hub);
        // The recorded/total count sits above centre and its label below it, both inside the hub
        // disc.
        centeredBold(g, count, SIGIL_X, SIGIL_Y - 7, 1, 0xECE5D4, 1);
        centered(g, Component.m_237115_("codex.fantasyweapons.tome.home.recorded"),
                SIGIL_X, SIGIL_Y + 4, TomeDraw.small, 0x928B7D, 1);
    }

    /** The prose that closes the left page. */
    private void drawEpigraph(GuiGraphics g) {
        // The epigraph starts at y 236 with its label; body text begins 13 below, at 249.
        float y = 236;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.observer.title"), 62, 302, y, 0xD9B66F);
        float top = y + 13;
        String body = Component.m_237115_("codex.fantasyweapons.observer.body").getString()
                .replace("\n\n", "\n");
        // Double newlines are collapsed before splitting, and blank pieces are skipped, so each
        // non-empty line becomes one paragraph with a fixed 2-unit gap.
        for (String paragraph : body.split("\n")) {
            if (paragraph.isBlank()) {
                continue;
            }
            // `top` advances by the height the paragraph call returns plus 2, so the next
            // paragraph starts under the last.
            top += TomeDraw.paragraph(g, font, Component.m_237113_(paragraph), 70, top, 232,
                    TomeDraw.small, TomeDraw.small * 12, TomeDraw.argb(0x928B7D, 1), 4) + 2;
            // Checked after drawing, so the paragraph that crosses y 312 is still drawn and the
            // rest are dropped.
            if (top > 312) {
                break;
            }
        }
    }

    @Override
    void drawRight(GuiGraphics g) {
        float left = 338;
        float right = 578;

        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.home.archive"), left, right, 56, 0xD9B66F);
        float y = 69;
        // Each card is 33 tall on a 38 pitch; with three chapters they start at 69, 107 and 145,
        // leaving `y` at 183.
        for (CodexCategory category : CodexCategory.values()) {
            chapterCard(g, category, left, y, right, y + 33);
            y += 38;
        }

        y += 2;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.home.systems"), left, right, y, 0xD9B66F);
        y += 13;
        float gap = 6;
        // The three tiles share the 240-unit width with two 6-unit gaps: (240 − 12) / 3 = 76,
        // giving spans 338–414, 420–496 and 502–578.
        float width = (right - left - gap * 2) / 3;
        systemTile(g, Route.Tab.CONCEPT, left, y, left + width, y + 50, conceptSummary());
        systemTile(g, Route.Tab.APPEARANCE, left + width + gap, y, left + width * 2 + gap,
                y + 50, appearanceSummary());
        systemTile(g, Route.Tab.TITLES, left + (width + gap) * 2, y, right, y + 50, titleSummary());

        // With three chapters the tiles run from 198 to 248, so the recent list starts at 256.
        drawRecent(g, y + 58);

        // The bottom rule: the divine path and the divinity rules, as doors.
        ApotheosisPath path = ApotheosisPath.fromId(tome.host.apotheosisPath());
        Component pathText = path == null
                ? Component.m_237115_("apotheosis.fantasyweapons.home.unset")
                : Component.m_237110_("apotheosis.fantasyweapons.home.current", path.deityName());
        // The path button runs from `left` to `mid`, the rules button from `split` to `right`;
        // `mid` equals `split` unless the mounts button is inserted.
        float split = 504;
        // The mounts door only appears once there are mounts to show.
        float mid = split;
        // When the client has mounts, 58 units are taken from the path button: it ends at 443,
        // mounts spans 449–501, rules 507–578.
        if (!MountClient.state().mounts().isEmpty()) {
            mid = split - 58;
            button(g, "home:mounts", mid + 3, 300, split - 3, 314,
                    Component.m_237115_("codex.fantasyweapons.tome.mounts.title"),
                    ButtonStyle.OUTLINE, true, () -> tome.push(Route.mounts()),
                    List.of(Component.m_237115_("codex.fantasyweapons.tome.mounts.home_tip")));
        }
        // The path label shows the chosen deity, or an unset message when `fromId` returns null.
        button(g, "godform:path", left, 300, mid - 3, 314, pathText, ButtonStyle.OUTLINE, true,
                () -> tome.push(Route.godform()),
                List.of(Component.m_237115_("apotheosis.fantasyweapons.rule.first")));
        button(g, "home:rules", split + 3, 300, right, 314,
                Component.m_237115_("codex.fantasyweapons.tome.rules.title"),
                ButtonStyle.OUTLINE, true, () -> tome.push(Route.rules()),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.rules.home_tip")));
    }

    /** One chapter, as a door with a record-compass and a count. */
    private void chapterCard(GuiGraphics g, CodexCategory category, float left, float top,
                             float right, float bottom) {
        // The tab comes from the chapter's shelf route and is what the click opens and which glyph
        // and name are drawn.
        Route.Tab tab = Route.shelf(category).tab();
        String id = "chapter:" + category.name();
        float hover = tome.hits.hover(id);
        int recorded = tome.archive.recordedCount(category);
        int total = tome.archive.chapter(category).size();
        int unread = tome.archive.unreadCount(category);
        // Every chapter card uses the ARCHIVE ink, not a per-category one.
        TomeInk.Chapter chapter = TomeInk.Chapter.ARCHIVE;

        HudPainter p = paint(g);
        // The shadow is skipped below 0.01 hover and grows in offset and opacity with hover.
        if (hover > 0.01F) {
            TomeDraw.shadow(p, left, top, right, bottom, 5, 4 * hover, 0.45F * hover);
        }
        TomeDraw.roundedRect(p, left, top, right, bottom, 5,
                TomeDraw.mix(0x1C1B23, chapter.wash, 0.3F + 0.4F * hover), 0.95F, 0x131218, 0.95F);
        TomeDraw.roundedOutline(p, left, top, right, bottom, 5, 0.6F,
                TomeDraw.mix(0x4A4453, chapter.ink, 0.2F + 0.8F * hover), 1);

        // The chapter glyph inside its ring.
        float iconX = left + 17;
        float iconY = (top + bottom) * 0.5F;
        p.circle(iconX, iconY, 11, 0.6F, chapter.ink, 0.4F + 0.4F * hover);
        TomeFrame.glyph(p, tab, iconX, iconY, 6.5F, TomeDraw.mix(chapter.ink, chapter.glow, hover), 1);
        // Completion bar along the card's foot.
        float fill = total == 0 ? 0 : (float) recorded / (float) total;
        // The bar fills by recorded/total, 0 for an empty chapter; for example, 3 of 12 fills a
        // quarter.
        TomeDraw.bar(p, left + 36, bottom - 9, right - 12, 2.2F, fill, 0x2A2832, 1, chapter.ink, 0.9F);
        // The chevron slides up to 2 units left and brightens as hover reaches 1.
        TomeGlyphs.chevron(p, right - 9 - hover * 2, top + 11, 3.4F, true, chapter.ink, 0.4F + 0.6F * hover);
        end(p);

        bold(g, tome.chapterName(tab), left + 36, top + 7, 1, TomeDraw.mix(0xECE5D4, chapter.glow, hover), 1);
        // The count is placed 8 units after the bold chapter name, using that name's measured
        // width.
        text(g, Component.m_237113_(recorded + " / " + total),
                left + 36 + width(tome.chapterName(tab), 1) + 8, top + 8, TomeDraw.small, 0x928B7D, 1);
        if (unread > 0) {
            Component badge = Component.m_237110_("codex.fantasyweapons.tome.unread", unread);
            // The unread badge is right-aligned, leaving room for the chevron at the card's right
            // edge.
            chip(g, badge, right - 22 - width(badge, TomeDraw.small) - 10, top + 6, 0xE5697E, true);
        }
        // The whole card is the hit region, and clicking plays the click before opening the
        // chapter's tab.
        tome.hits.add(id, left, top, right, bottom, () -> {
            tome.click();
            tome.openTab(tab);
        });
    }

    /** A cross-chapter system, as a door with a figure for its state. */
    private void systemTile(GuiGraphics g, Route.Tab tab, float left, float top, float right,
                            float bottom, Component summary) {
        String id = "system:" + tab.name();
        float hover = tome.hits.hover(id);
        // Unlike chapter cards, each tile takes its colours from its own tab's chapter.
        TomeInk.Chapter chapter = tab.chapter;
        float cx = (left + right) * 0.5F;

        HudPainter p = paint(g);
        if (hover > 0.01F) {
            TomeDraw.shadow(p, left, top, right, bottom, 5, 4 * hover, 0.45F * hover);
        }
        TomeDraw.roundedRect(p, left, top, right, bottom, 5,
                TomeDraw.mix(0x1A1920, chapter.wash, 0.55F + 0.45F * hover), 0.95F, 0x121117, 0.95F);
        TomeDraw.roundedOutline(p, left, top, right, bottom, 5, 0.6F,
                TomeDraw.mix(TomeDraw.mix(0x4A4453, chapter.ink, 0.3F), chapter.ink, hover), 1);
        // A thin highlight runs along the top edge, inset 8 units at each end.
        p.line(left + 8, top + 0.8F, right - 8, top + 0.8F, 0.6F, chapter.ink, 0.5F + 0.4F * hover);

        TomeFrame.glyph(p, tab, cx, top + 15, 7 + hover * 0.6F, TomeDraw.mix(chapter.ink, chapter.glow, hover), 1);
        end(p);
        // The glow sits behind the glyph at top + 15, through the `light` painter, strengthening
        // with hover.
        HudPainter aura = light(g);
        aura.glow(cx, top + 15, 16, chapter.ink, 0.12F + 0.18F * hover);
        end(aura);

        centeredBold(g, tome.chapterName(tab), cx, top + 27, 1, TomeDraw.mix(0xECE5D4, chapter.glow, hover), 1);
        // The summary is fitted to the tile width minus 6 at small scale.
        centered(g, fit(summary, right - left - 6, TomeDraw.small), cx, top + 39, TomeDraw.small, 0x928B7D, 1);
        tome.hits.add(id, left, top, right, bottom, () -> {
            tome.click();
            tome.openTab(tab);
        });
    }

    /** "attuned / staking" across the subjects that actually have a deconstruction. */
    private Component conceptSummary() {
        // `staking` sums the maximum attunement of every supported subject, recorded or not;
        // `attuned` adds the host's concept level only for recorded ones.
        int attuned = 0;
        int staking = 0;
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (!ConceptDeconstructionRegistry.supports(entry.id())) {
                continue;
            }
            // A supported id without a registry definition counts as a maximum of 6.
            int max = ConceptDeconstructionRegistry.get(entry.id())
                    .map(ConceptDeconstructionDefinition::maxAttunement).orElse(6);
            staking += max;
            if (entry.recorded()) {
                attuned += tome.host.conceptLevel(entry.id());
            }
        }
        return Component.m_237110_("codex.fantasyweapons.tome.home.concept_stat", attuned, staking);
    }

    private Component appearanceSummary() {
        int worn = 0;
        for (CodexArchive.Entry entry : tome.archive.entries()) {
            if (entry.recorded() && WeaponAppearanceRegistry.supports(entry.id())) {
                worn++;
            }
        }
        return Component.m_237110_("codex.fantasyweapons.tome.home.appearance_stat", worn);
    }

    private Component titleSummary() {
        TitleCatalogPacket titles = tome.titles;
        // The title catalogue may not have arrived yet; in that case an unknown-count message
        // replaces the figures.
        if (titles == null) {
            return Component.m_237115_("codex.fantasyweapons.tome.home.title_stat_unknown");
        }
        // Both counts consider only titles that count toward the collection, so unlocked titles
        // outside it are ignored.
        long granted = titles.entries().stream()
                .filter(TitleCatalogPacket.Entry::countsTowardCollection).filter(TitleCatalogPacket.Entry::unlocked).count();
        long total = titles.entries().stream()
                .filter(TitleCatalogPacket.Entry::countsTowardCollection).count();
        return Component.m_237110_("codex.fantasyweapons.tome.count", granted, total);
    }

    /** The most recent rows of the session notes, as doors in their own right. */
    private void drawRecent(GuiGraphics g, float y) {
        float left = 338;
        float right = 578;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.home.recent"), left, right, y, 0xD9B66F);
        y += 12;

        List<CodexArchive.Entry> recent = tome.archive.recent();
        // With no recent entries, a placeholder line is shown and no rows or hit regions are
        // added.
        if (recent.isEmpty()) {
            text(g, Component.m_237115_("codex.fantasyweapons.tome.home.recent_empty"),
                    left + 8, y + 4, TomeDraw.small, 0x5F5A53, 1);
            return;
        }

        // At most two rows are shown, each 14 tall on a 16 pitch.
        for (int i = 0; i < Math.min(2, recent.size()); i++) {
            CodexArchive.Entry entry = recent.get(i);
            String id = "recent:" + entry.id();
            float hover = tome.hits.hover(id);
            float rowY = y + i * 16;
            HudPainter p = paint(g);
            if (hover > 0.01F) {
                TomeDraw.roundedRect(p, left, rowY, right, rowY + 14, 3,
                        TomeInk.Chapter.ARCHIVE.wash, 0.6F * hover);
            }
            if (tome.archive.unread(entry)) {
                p.diamond(left + 3, rowY + 7, 1.8F, 0xE5697E, 1);
            }
            end(p);

            TomeDraw.item(g, entry.icon(), left + 14, rowY + 7, 11);
            Component when = Component.m_237110_("codex.fantasyweapons.day", entry.discovery().day());
            float whenWidth = width(when, TomeDraw.small);
            // The name gets the row width minus 32 for the icon and margin, minus the day label's
            // width; for example, 208 − 30 = 178 when the label measures 30.
            text(g, fit(entry.name(), (right - left - 32) - whenWidth, 1), left + 24, rowY + 3, 1,
                    TomeDraw.mix(0xC5BDAC, 0xF6DDA0, hover), 1);
            right(g, when, right - 2, rowY + 4, TomeDraw.small, 0x928B7D, 1);

            // The full row is the hit region, opening the same entry as its star.
            tome.hits.add(id, left, rowY, right, rowY + 14, () -> openEntry(entry));
        }
    }

    /** Open a subject page from anywhere, with home and the chapter shelf behind it. */
    private void openEntry(CodexArchive.Entry entry) {
        // The click plays first, then `jump` opens the entry at 0 with home and the entry's
        // chapter shelf passed as the routes behind it.
        tome.click();
        tome.jump(Route.entry(entry.id(), entry.category(), 0), 1,
                Route.home(), Route.shelf(entry.category()));
    }
}
