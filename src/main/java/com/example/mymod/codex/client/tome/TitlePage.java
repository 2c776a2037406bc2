/*
 * Draws a two-column tome page for a catalog of titles, using the latest catalog snapshot that the
 * tome holds. The left column shows the focused entry as a nameplate preview, followed by its
 * scrollable description, its unlock hint and an equip button. The right column shows collection
 * progress, the current mode and a scrollable list of rows that can be clicked to focus an entry,
 * plus buttons for auto mode and hiding. The `focused` id and the `focusAt` timestamp are shared
 * by both columns: clicking a row, pressing an arrow key or the default pick in focusedEntry
 * changes the focus, and that restarts the nameplate tween. Until a snapshot exists, the left
 * column shows a loading or empty message and the right column shows skeleton rows.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Name-plate inspector on the left; the full title catalog on the right. */
final class TitlePage extends TomePage {

    /**
     * Each row takes 27 units (24 of height plus a 3-unit gap), and the list viewport runs from
     * y=86 to y=286, which makes it 200 units tall.
     */
    private static final float ROW_H = 24, ROW_GAP = 3, LIST_TOP = 86, LIST_BOTTOM = 286;

    /** The right column's own page reading position. */
    private final Scroll listScroll = new Scroll();

    /** Long descriptions/hints inside the left column scroll independently. */
    private final Scroll detailScroll = new Scroll();

    /** The entry the left panel describes. "" picks a default on the next draw. */
    private String focused = "";

    /** When the catalog was requested; bounds how long the loading message is shown. */
    private float requestedAt;

    /** Tween anchor for the head's reveal when the focused title changes. */
    private float focusAt = -100;

    TitlePage(Tome tome, Route route) { super(tome, route); }

    @Override
    void shown() {
        // The request time is stored before the OPEN action is issued, so the loading-message
        // window in drawLeft starts from this moment.
        requestedAt = tome.time;
        tome.host.titleAction(TitleScreenAction.OPEN, "");
    }

    @Nullable
    private TitleCatalogPacket snapshot() {
        // Returns null until the tome has received a catalog, and every caller checks for that.
        return tome.titles;
    }

    @Nullable
    private TitleCatalogPacket.Entry entry(String id) {
        TitleCatalogPacket snapshot = snapshot();
        // A blank id never matches, so passing "" is a way to force a miss.
        if (snapshot == null || id.isBlank()) return null;
        for (TitleCatalogPacket.Entry entry : snapshot.entries()) if (entry.id().equals(id)) return entry;
        return null;
    }

    @Nullable
    private TitleCatalogPacket.Entry focusedEntry() {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null) return null;

        TitleCatalogPacket.Entry focused = entry(this.focused);
        if (focused != null) return focused;

        // Default to the effective title, then the first unlocked entry, then the first entry.
        TitleCatalogPacket.Entry fallback = entry(!snapshot.effectiveTitleId().isBlank() ? snapshot.effectiveTitleId() : "");
        // If the list has no unlocked entry, the first entry is used; if the list is empty, the
        // fallback is null and the left column shows its empty message.
        if (fallback == null) fallback = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::unlocked).findFirst()
                .orElse(snapshot.entries().isEmpty() ? null : snapshot.entries().get(0));
        if (fallback != null) {
            // Storing the fallback id keeps the pick the same on later frames. Resetting focusAt
            // makes the nameplate reveal play for the default entry too.
            this.focused = fallback.id();
            focusAt = time();
        }
        return fallback;
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.TITLES));
    }

    @Override
    Component headRight() { return Component.m_237115_("gui.fantasyweapons.title_catalog.title"); }

    // ---- left: the inspector ----

    @Override
    void drawLeft(GuiGraphics graphics) {
        TitleCatalogPacket.Entry entry = focusedEntry();
        if (entry == null) {
            // The loading text is shown only while there is no snapshot and fewer than 40 time
            // units have passed since shown(). After that, or when the snapshot has no entries,
            // the empty message is shown.
            boolean loading = snapshot() == null && time() - requestedAt < 40;
            centered(graphics, Component.m_237115_(loading ? "codex.fantasyweapons.tome.titles.loading"
                    : "gui.fantasyweapons.title_catalog.empty"), 182, 170, TomeDraw.small, 0x928B7D, 1f);
            return;
        }

        float top = 58;
        drawNameplate(graphics, entry, top);

        float blocks = 148, textTop = blocks + 14, textBot = 280;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.description"),
                62, 302, blocks, chapter().ink);
        List<FormattedCharSequence> description = TomeDraw.wrap(font, entry.description(), 232f, 1f);
        List<FormattedCharSequence> condition = TomeDraw.wrap(font, entry.unlockHint(), 232f, 1f);
        // This is the content height handed to detailScroll. For example, 3 description lines and
        // 2 hint lines give 33 + 26 + 22 = 81, which fits the 118-unit viewport between textTop
        // (162) and 280, so nothing scrolls.
        float bodyH = description.size() * 11f + 26 + condition.size() * 11f;

        detailScroll.begin(graphics, 70, textTop, 302, textBot, bodyH);
        // Content is drawn shifted up by the scroll offset, and begin/end bracket it so that it
        // stays within the viewport.
        float y = textTop - detailScroll.offset;
        for (FormattedCharSequence line : description) {
            TomeDraw.text(graphics, font, line, 70, y, 1f, TomeDraw.argb(
                    entry.unlocked() ? 0xECE5D4 : 0x928B7D, 1f), false);
            y += 11;
        }
        y += 8;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.unlock_condition"),
                70, 302, y, 0x928B7D);
        y += 14;
        for (FormattedCharSequence line : condition) {
            TomeDraw.text(graphics, font, line, 70, y, 1f, TomeDraw.argb(0xC5BDAC, 1f), false);
            y += 11;
        }
        detailScroll.end(graphics);

        // The snapshot cannot be null here, because focusedEntry returns null when it is and the
        // method has already returned in that case.
        TitleCatalogPacket snapshot = snapshot();
        // In auto mode no entry reads as worn, even the selected one. The button is enabled only
        // for an unlocked entry that is not already worn.
        boolean equipped = !snapshot.autoMode() && entry.id().equals(snapshot.selectedTitleId());
        boolean locked = !entry.unlocked();
        button(graphics, "title:equip", 62, 290, 302, 308,
                Component.m_237115_(equipped ? "codex.fantasyweapons.tome.titles.wearing"
                        : locked ? "gui.fantasyweapons.title_catalog.locked"
                        : "gui.fantasyweapons.title_catalog.equip"),
                ButtonStyle.PRIMARY, !locked && !equipped, () -> tome.host.titleAction(TitleScreenAction.EQUIP, entry.id()),
                List.of());
    }

    /** The nameplate: a worn object, drawn with its own colour behind it. */
    private void drawNameplate(GuiGraphics graphics, TitleCatalogPacket.Entry entry, float top) {
        TomeInk.Chapter chapter = chapter();
        // cx is 182, the horizontal centre of the card, which spans x 62 to 302.
        float cx = 62 + 240 * 0.5f, bottom = top + 80;
        // For unlocked entries the alpha byte is masked off, leaving only the RGB part of the
        // title colour. Locked entries use a fixed grey.
        int color = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;
        // The tween runs from the moment of the last focus change. With the initial focusAt of
        // -100, the anchor sits well in the past until a focus is set.
        float tween = TomeDraw.easeOut((time() - focusAt) / 8);

        // A faint under-glow in the title's colour.
        HudPainter top_ = light(graphics);
        top_.glow(cx, top + 30, 90, 26, color, 0.16f * tween, 0);
        end(top_);

        HudPainter plate = paint(graphics);
        // The card itself: dark fill, tinted outline and corner brackets in the chapter ink.
        TomeDraw.roundedRect(plate, 62, top, 302, bottom, 6, 0x131219, 0.95f, 0x0D0C11, 0.95f);
        TomeDraw.roundedOutline(plate, 62, top, 302, bottom, 6, 0.6f, TomeDraw.mix(0x4A4453, chapter.ink, 0.4f), 1f);
        TomeDraw.brackets(plate, 67, top + 5, 297, bottom - 5, 7, 0.6f, chapter.ink, 0.6f);

        plate.line(78, bottom - 18, 286, bottom - 18, 0.5f, 0x4A4453, 0.8f);
        TomeDraw.roundedRect(plate, cx - 26, top + 43, cx + 26, top + 55, 2, 0x000000, 0.35f);

        if (entry.unlocked()) {
            // The seal, in the chapter's own colours.
            plate.disc(282, top + 20, 9, chapter.wash, 1f);
            plate.circle(282, top + 20, 9, 0.8f, chapter.ink, 0.9f);
            plate.circle(282, top + 20, 6.5f, 0.5f, chapter.ink, 0.6f);
            plate.diamond(282, top + 20, 2.5f, chapter.glow, 1f);
        } else {
            TomeGlyphs.padlock(plate, 282, top + 19, 5, true, 0x5F5A53, 1f);
        }
        end(plate);

        text(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.preview"),
                72, top + 8, TomeDraw.small, 0x928B7D, 1f);

        // The author styling applies only to an unlocked author entry. A locked one falls back to
        // the plain bracketed name in grey.
        boolean author = isAuthor(entry) && entry.unlocked();
        MutableComponent template = author ? AuthorTitleStyle.decorateResolved(TomeDraw.plain(entry.name()).getString()) :
                Component.m_237113_("【").m_7220_(TomeDraw.plain(entry.name())).m_130946_("】");
        // If the name would be wider than 220 at scale 1.5, it is drawn at scale 1 instead.
        float nameScale = width(template, 1.5f) > 220 ? 1f : 1.5f;
        // The name drops into place: at tween 0 it sits 3 units above top+28, and at tween 1 it
        // rests there.
        float nameY = top + 28 - (1 - tween) * 3;
        if (author) {
            drawAuthorInk(graphics, TomeDraw.plain(entry.name()).getString(), cx, nameY, nameScale, tween);
        } else if (entry.bold()) {
            centeredBold(graphics, template, cx, nameY, nameScale, color, tween);
        } else {
            centered(graphics, template, cx, nameY, nameScale, color, tween);
        }
        // Shows the local player's name when one is available, and the literal "Player" otherwise.
        centered(graphics, Component.m_237113_(tome.minecraft.m_91094_() == null ? "Player" :
                tome.minecraft.m_91094_().m_92546_()), cx, top + 45.5f, 1f, 0xFFFFFF, 0.9f);
        centered(graphics, Component.m_237115_(entry.unlocked()
                ? entry.active() ? "gui.fantasyweapons.title_catalog.active" : "gui.fantasyweapons.title_catalog.unlocked"
                : "gui.fantasyweapons.title_catalog.locked"), cx, bottom - 13, TomeDraw.small,
                entry.active() ? 0x8FD6A6 : entry.unlocked() ? chapter.ink : 0x5F5A53, 1f);
    }

    private static boolean isAuthor(TitleCatalogPacket.Entry entry) { return "author".equals(entry.id()); }

    /** The author title writes itself: a nib sweeps an underline, the letters are stamped,
     *  and a strike runs through part of the name. */
    private void drawAuthorInk(GuiGraphics graphics, String name, float cx, float nameY, float scale, float tween) {
        // The animation clock counts from the focus change in steps of 20 time units, and the
        // frame is sampled at act - 0.2 and at act + 6.
        double act = (time() - focusAt) / 20.0;
        AuthorRevision.Frame frame = AuthorRevision.at(act - 0.2, act + 9.0 - 3.0);

        int[] cps = name.codePoints().toArray();
        MutableComponent opening = Component.m_237119_().m_7220_(AuthorTitleStyle.nib()).m_130946_(" ");
        float openingW = width(opening, scale);
        float[] gw = new float[cps.length];
        float bodyW = 0;
        for (int i = 0; i < cps.length; i++) {
            // Each code point is measured on its own, plus 0.5×scale of spacing. Drawing the
            // letters one at a time lets each take its own colour and stamp state.
            gw[i] = width(Component.m_237113_(new String(cps, i, 1)), scale) + 0.5f * scale;
            bodyW += gw[i];
        }
        // Centres the nib opening and the name together on cx.
        float startX = cx - (openingW + bodyW) * 0.5f;
        float bodyX = startX + openingW;
        float underlineY = nameY + 10 * scale;

        // The underline is drawn before the word.
        HudPainter under = paint(graphics);
        // frame.underline() is the fraction of the full width (opening plus name) that the
        // underline covers.
        float ux = startX + (openingW + bodyW) * frame.underline();
        under.line(startX, underlineY, ux, underlineY, 0.6f, 0xF1D59A, 0.6f * tween);
        end(under);

        text(graphics, opening, startX, nameY, scale, 0xFFFFFF, tween);
        float x = bodyX;
        for (int i = 0; i < cps.length; i++) {
            // penned is the letter's centre as a fraction of the name width. For example, with
            // bodyW 100, a letter 20 units in and 10 wide gives 0.25. The max(1, …) keeps an empty
            // or zero-width name from dividing by zero.
            float penned = (x - bodyX + gw[i] * 0.5f) / Math.max(1f, bodyW);
            float stamp = frame.letter(penned);
            // Letters shift from dark ink toward their gradient colour as they are stamped.
            int ink = TomeDraw.mix(0x2A2118, AuthorTitleStyle.inkAt(i, cps.length), 0.45f + 0.55f * stamp);
            bold(graphics, Component.m_237113_(new String(cps, i, 1)), x, nameY, scale, ink, tween);
            x += gw[i];
        }

        // The cancel is drawn over the stamped letters, because that is what it does.
        HudPainter strike = paint(graphics);
        if (frame.strikeTo() > 0) {
            float y = nameY + 3.9f * scale;
            // The strike runs between two fractions of the name width, from rewrite() to
            // strikeTo(). It is drawn only when it has positive length.
            float x0 = bodyX + bodyW * frame.rewrite(), x1 = bodyX + bodyW * frame.strikeTo();
            if (x1 > x0) strike.line(x0, y, x1, y, 0.9f * scale, 0xC4503A, 0.92f * tween);
        }
        end(strike);

        // The nib rides the underline, then the strike once it has begun.
        if (frame.nib() >= 0) {
            boolean onStrike = frame.strikeTo() > 0;
            // On the strike, the nib position is measured across the name alone. On the underline,
            // it is measured across the opening and the name together, to match each line's
            // extent.
            float nx = onStrike ? bodyX + bodyW * frame.nib() : startX + (openingW + bodyW) * frame.nib();
            float ny = onStrike ? nameY + 3.9f * scale : underlineY;
            HudPainter nib = light(graphics);
            nib.glow(nx, ny, 6, 0xF1D59A, 0.55f * tween);
            nib.disc(nx, ny, 0.8f, 0xFFF3D6, 0.9f * tween);
            end(nib);
        }
    }

    // ---- right: the catalog ----

    @Override
    void drawRight(GuiGraphics graphics) {
        TitleCatalogPacket snapshot = snapshot();
        TomeInk.Chapter chapter = chapter();
        if (snapshot == null) {
            drawSkeleton(graphics);
            return;
        }

        // Only entries that count toward the collection appear in either number, so the ring can
        // show fewer than the number of listed rows.
        long unlocked = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection)
                .filter(TitleCatalogPacket.Entry::unlocked).count();
        long total = snapshot.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection).count();

        // The summary: a progress ring of unlocked titles, and the mode chip.
        HudPainter ring = paint(graphics);
        float ringX = 352, ringY = 69;
        ring.circle(ringX, ringY, 12, 1.6f, 0x2A2832, 1f);
        // The guard avoids a division by zero. For example, 3 of 12 unlocked sweeps a quarter
        // turn, from -π/2 to 0.
        if (total > 0) {
            ring.ring(ringX, ringY, 12, 1.8f, -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 2 * unlocked / total, chapter.ink, 1f);
        }
        TomeGlyphs.banner(ring, ringX, ringY, 5.5f, chapter.glow, 1f);
        end(ring);
        bold(graphics, Component.m_237110_("gui.fantasyweapons.title_catalog.progress", unlocked, total),
                370, 60, 1f, 0xECE5D4, 1f);
        // The chip reads auto, or hidden when no title is in effect, or manual. It is highlighted
        // only in auto mode.
        chip(graphics, Component.m_237115_(snapshot.autoMode() ? "gui.fantasyweapons.title_catalog.mode.auto"
                        : snapshot.effectiveTitleId().isBlank() ? "gui.fantasyweapons.title_catalog.mode.hidden"
                        : "gui.fantasyweapons.title_catalog.mode.manual"),
                370, 71, snapshot.autoMode() ? 0x8FD6A6 : chapter.ink, snapshot.autoMode());

        var entries = snapshot.entries();
        // The content height is the number of rows times 27, which is also the pitch used below
        // for placing rows.
        this.listScroll.begin(graphics, 338, LIST_TOP, 574, LIST_BOTTOM,
                entries.size() * (ROW_H + ROW_GAP));
        for (int i = 0; i < entries.size(); i++) {
            // For example, row 3 with no scroll sits at 86 + 81 = 167.
            float rowTop = LIST_TOP + i * (ROW_H + ROW_GAP) - listScroll.offset;
            // Rows lying wholly more than 2 units outside the viewport are skipped.
            if (rowTop + ROW_H < LIST_TOP - 2 || rowTop > LIST_BOTTOM + 2) continue;

            // Only rows that sit (almost) fully inside the viewport take clicks.
            boolean registered = rowTop >= LIST_TOP - 4 && rowTop + ROW_H <= LIST_BOTTOM + 4;
            row(graphics, snapshot, entries.get(i), 338, rowTop, 574, rowTop + ROW_H, registered);
        }
        listScroll.end(graphics);

        float controlsTop = LIST_BOTTOM + 6, controlsB = 308;
        // The auto button is enabled only when auto mode is off.
        button(graphics, "title:auto", 338, controlsTop, 338 + 117, controlsB,
                Component.m_237115_("gui.fantasyweapons.title_catalog.auto"), ButtonStyle.OUTLINE,
                !snapshot.autoMode(), () -> tome.host.titleAction(TitleScreenAction.ENABLE_AUTO, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.auto.tooltip")));
        // Hiding is offered whenever a title could be showing, which is in auto mode or when a
        // title is selected.
        button(graphics, "title:hide", 338 + 117 + 6, controlsTop, 578, controlsB,
                Component.m_237115_("gui.fantasyweapons.title_catalog.hide"), ButtonStyle.OUTLINE,
                snapshot.autoMode() || !snapshot.selectedTitleId().isBlank(),
                () -> tome.host.titleAction(TitleScreenAction.HIDE, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.hide.tooltip")));
    }

    /** One catalog row: a colour mark or padlock, the name in its own colour and its status. */
    private void row(GuiGraphics graphics, TitleCatalogPacket snapshot, TitleCatalogPacket.Entry entry,
                     float left, float top, float right, float bottom, boolean registered) {
        TomeInk.Chapter chapter = chapter();
        // The same key is used to read the hover state and to register the click target, so the
        // two stay paired.
        String key = "title:" + entry.id();
        // Rows that are not registered never show hover, which matches the fact that they take no
        // clicks.
        float hover = registered ? tome.hits.hover(key) : 0;
        boolean focused = entry.id().equals(this.focused);
        // Unlike the equip button, this mark follows the effective title, so it also marks the
        // title that auto mode has picked.
        boolean equipped = entry.id().equals(snapshot.effectiveTitleId());
        int color = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;

        // Row fill, tinted toward the chapter wash on hover and focus.
        HudPainter shape = paint(graphics);
        float tint = hover;
        TomeDraw.roundedRect(shape, left, top, right, bottom, 4,
                focused ? TomeDraw.mix(0x1C1A22, chapter.wash, 0.9f)
                        : TomeDraw.mix(0x17161C, chapter.wash, 0.5f * tint), 0.95f);
        if (focused) {
            TomeDraw.roundedOutline(shape, left, top, right, bottom, 4, 0.6f, chapter.ink, 0.8f);
            // Accent bar at the start of the focused row.
            shape.line(left + 1, top + 4, left + 1, bottom - 4, 1.6f, chapter.ink, 1f);
        }

        if (entry.unlocked()) shape.diamond(left + 9, (top + bottom) * 0.5f, 2.4f, color, 1f);
        else TomeGlyphs.padlock(shape, left + 9, (top + bottom) * 0.5f - 0.5f, 3, true, 0x5F5A53, 1f);
        if (equipped) shape.disc(right - 9, (top + bottom) * 0.5f, 2.4f, 0x8FD6A6,
                0.6f + 0.4f * Mth.m_14031_(time() * 0.12f));
        end(shape);

        Component name = TomeDraw.plain(entry.name());
        if (isAuthor(entry) && entry.unlocked()) {
            text(graphics, AuthorTitleStyle.gradient(name.getString()), left + 17, top + 4, 1f, 0xFFFFFF, 1f);
        } else if (entry.bold() && entry.unlocked()) {
            // Ordinary names are fitted to the row width minus 80, which is 156 for a 236-wide
            // row. The author gradient name is drawn without fitting.
            bold(graphics, fit(name, right - left - 80, 1f), left + 17, top + 4, 1f, color, 1f);
        } else {
            text(graphics, fit(name, right - left - 80, 1f), left + 17, top + 4, 1f, color, 1f);
        }
        text(graphics, Component.m_237115_(entry.unlocked()
                        ? entry.active() ? "gui.fantasyweapons.title_catalog.active" : "gui.fantasyweapons.title_catalog.unlocked"
                        : "gui.fantasyweapons.title_catalog.locked"), left + 17, top + 14.5f, TomeDraw.small,
                entry.active() ? 0x8FD6A6 : entry.unlocked() ? 0x928B7D : 0x5F5A53, 1f);

        // The callback captures this entry's id, so a click focuses that row.
        if (registered) tome.hits.add(key, left, top, right, bottom, () -> focus(entry.id()));
    }

    /** Placeholder rows with a shimmer sweep while the catalog is still loading. */
    private void drawSkeleton(GuiGraphics graphics) {
        HudPainter line = paint(graphics);
        for (int i = 0; i < 7; i++) {
            float rowTop = LIST_TOP + i * (ROW_H + ROW_GAP);
            TomeDraw.roundedRect(line, 338, rowTop, 574, rowTop + ROW_H, 4, 0x15141A, 0.9f);
            // One moving highlight across the rows, staggered per row.
            float sweep = (time() + i * 3) % 36 / 36f;
            float x = 338 + 240 * sweep;
            line.rectH(Math.max(338, x - 40), rowTop + 1, Math.min(574, x), rowTop + ROW_H - 1,
                    chapter().ink, 0, chapter().ink, 0.06f);
        }
        end(line);
    }

    private void focus(String id) {
        // Re-focusing the current entry does nothing: no click sound, no tween restart and no
        // reset of the detail scroll.
        if (id.equals(focused)) return;
        tome.click();
        focused = id;
        focusAt = time();
        // The detail text starts from its top for the new entry.
        detailScroll.reset();
    }

    /** Wheel: offered to the catalog list first, then to the detail text. */
    @Override
    boolean scrolled(float mx, float my, double delta) {
        // The second scroll is tried only if the list declines the wheel event.
        return listScroll.scrolled(mx, my, delta) || detailScroll.scrolled(mx, my, delta);
    }

    /** ↑/↓ moves the focus through the catalog. */
    @Override
    boolean keyPressed(int key) {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null || snapshot.entries().isEmpty()) return false;
        // Key 265 moves up and 264 moves down; any other key is left unhandled.
        int step = key == 265 ? -1 : key == 264 ? 1 : 0;
        if (step == 0) return false;

        var entries = snapshot.entries();
        int index = 0;
        // If the focused id is not found, for example while it is still "", the index stays 0, so
        // pressing down moves to the second entry.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(focused)) index = i;
        // The result is clamped, so the focus stops at the ends of the list instead of wrapping.
        int next = Mth.m_14045_(index + step, 0, entries.size() - 1);
        focus(entries.get(next).id());

        // Keep the focused row on screen: the reading position follows the cursor like a list should.
        float rowTop = next * (ROW_H + ROW_GAP);
        float visible = LIST_BOTTOM - LIST_TOP;
        if (rowTop < listScroll.target) listScroll.target = rowTop;
        // For example, with a target of 0, row 10 has rowTop 270. Since 270 + 24 = 294 is greater
        // than 200, the target becomes 94, which brings the row's bottom to the viewport's bottom.
        if (rowTop + ROW_H > listScroll.target + visible) listScroll.target = rowTop + ROW_H - visible;
        return true;
    }
}
