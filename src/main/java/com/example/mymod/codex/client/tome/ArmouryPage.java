/*
 * Shows a selection page listing the weapons the player carries that can take an appearance,
 * beside a purse, rarity grades and rules. When the page is shown it sends an OPEN request for its
 * scope. A server snapshot later arrives through snapshotArrived and is read from tome.armoury on
 * every draw. Clicking a candidate card sends SELECT for that weapon instance. A focused scope
 * that yields exactly one candidate selects it automatically, once. A snapshot message key is
 * shown for a limited time, with the fade timed from messageAt.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The live appearance selection page: carried candidates from the server
 * snapshot on the right, the purse and the grading rules on the left.
 */
final class ArmouryPage extends TomePage {
    private static final float CARD_H = 36F;
    private static final float CARD_GAP = 5F;

    /**
     * Scrolls the right-hand list of candidate cards and absent entries.
     */
    private final Scroll listScroll = new Scroll();
    /**
     * Time of the last OPEN request. The loading shimmer lasts only 30 time units after it.
     */
    private float requestedAt;
    /**
     * Stays false until the first snapshot reaches this page instance. Until then, a focused scope
     * treats any stored snapshot as stale.
     */
    private boolean received;
    /**
     * Keeps the one-candidate auto-select from firing more than once for this page instance.
     */
    private boolean autoSelected;
    /**
     * Starts far in the past, so message() hides any message until a snapshot carrying a key
     * stamps the current time.
     */
    private float messageAt = -1000F;

    ArmouryPage(Tome tome, Route route) { super(tome, route); }

    private String scope() {
        // With no focused entry, the scope is the all-entries id. Otherwise it is the single entry
        // id from the route.
        return route.entryId().isBlank()
                ? "fantasyweapons:all_appearance_entries"
                : route.entryId();
    }

    @Override void shown() {
        requestedAt = tome.time;
        tome.host.appearanceAction(scope(), WeaponAppearanceService.Action.OPEN,
                null, -1);
    }

    /** A fresh server fact. A one-candidate focused scope needs no intermediate screen. */
    void snapshotArrived(WeaponAppearanceSnapshotPacket snapshot) {
        // messageAt changes only when the snapshot carries a message, so an empty snapshot does
        // not reset the fade of an earlier one.
        received = true;
        if (!snapshot.messageKey().isBlank()) messageAt = time();
        // This counts every candidate in the snapshot, not only those drawRight keeps after
        // filtering by the route's entry.
        if (!route.entryId().isBlank() && !autoSelected && snapshot.candidates().size() == 1) {
            autoSelected = true;
            select(snapshot.candidates().get(0));
        }
    }

    @Override Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"),
                tome.chapterName(Route.Tab.APPEARANCE));
    }
    @Override Component headRight() {
        return Component.m_237115_("appearance.fantasyweapons.selection.title");
    }
    /**
     * Returns an empty component while a message is visible and null otherwise.
     */
    @Override Component footRight() { return message() == null ? null : Component.m_237119_(); }

    @Override void drawLeft(GuiGraphics graphics) {
        TomeInk.Chapter mine = chapter();
        // Chapter seal: ring, dashed ring and pentacle.
        float cx = 82F; float cy = 82F;
        // The glow is drawn and ended in its own light pass before the stroked seal begins.
        HudPainter light = light(graphics);
        light.glow(cx, cy, 26F, mine.ink, 0.22F);
        end(light);
        HudPainter painter = paint(graphics);
        painter.circle(cx, cy, 18F, 0.7F, mine.ink, 0.8F);
        TomeDraw.dashedRing(painter, cx, cy, 22F, .5F, 20, .45F,
                time() * 0.010D, mine.ink, 0.5F);
        TomeGlyphs.pentacle(painter, cx, cy, 11F, mine.glow, 1F);
        end(painter);
        bold(graphics, tome.chapterName(Route.Tab.APPEARANCE), cx + 28F, cy - 20F, 1.5F, mine.glow, 1F);
        text(graphics, fit(Component.m_237115_("appearance.fantasyweapons.selection.subtitle"),
                192F, TomeDraw.small), cx + 28F, cy - 1F,
                TomeDraw.small, 0xC5BDAC, 1F);
        // Flavour line under the subtitle.
        text(graphics, fit(Component.m_237115_("codex.fantasyweapons.tome.appearance.flavor"),
                192F, TomeDraw.small), cx + 28F, cy + 13F,
                TomeDraw.small, 0x928B7D, 1F);
        drawPurse(graphics, cy + 38F);
        drawRules(graphics, cy + 108F);
    }

    /** The purse: stone and token counts, plus the Top Up button. */
    private void drawPurse(GuiGraphics graphics, float y) {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.purse"),
                62F, 302F, y, chapter().ink);
        // The purse row is split at x 179. The token cell starts 6 units to the right of that
        // point.
        float top = y + 13F; float midX = 179F;
        purseCell(graphics, 62F, top, midX,
                Component.m_237115_("codex.fantasyweapons.tome.appearance.stone"),
                snapshot == null ? "—" : String.valueOf(snapshot.currencyCount()), chapter().ink);
        purseCell(graphics, midX + 6F, top, 302F,
                Component.m_237115_("codex.fantasyweapons.tome.appearance.token"),
                snapshot == null ? "—" : String.valueOf(snapshot.lootTokenCount()), 0xD9B66F);
        // Top Up needs at least one loot token.
        boolean enabled = snapshot != null && snapshot.lootTokenCount() > 0;
        button(graphics, "armoury:topup", 62F, top + 30F, 302F, top + 46F,
                Component.m_237115_("appearance.fantasyweapons.top_up"),
                TomePage.ButtonStyle.OUTLINE, enabled,
                () -> tome.host.appearanceAction("fantasyweapons:all_appearance_entries",
                        WeaponAppearanceService.Action.TOP_UP, null, -1),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.appearance.top_up_tip")));
    }

    private void purseCell(GuiGraphics graphics, float x1, float y, float x2,
                           Component label, String amount, int coin) {
        HudPainter painter = paint(graphics);
        TomeDraw.roundedRect(painter, x1, y, x2, y + 25F, 4F, 0x16151C, .95F);
        TomeDraw.roundedOutline(painter, x1, y, x2, y + 25F, 4F, .6F, 0x4A4453, 1F);
        // Draws the coin as a darkened outer diamond with a smaller full-colour diamond raised by
        // one unit.
        painter.diamond(x1 + 11F, y + 12.5F, 4F, 6F, 0D, TomeDraw.mix(coin, 0, 0.4F), 1F);
        painter.diamond(x1 + 11F, y + 11.5F, 2.6F, 4F, 0D, coin, 1F);
        end(painter);
        text(graphics, label, x1 + 21F, y + 4F, TomeDraw.small, 0x928B7D, 1F);
        bold(graphics, Component.m_237113_(amount), x1 + 21F, y + 13F, 1F, 0xECE5D4, 1F);
    }

    /** The rarity grades, then the three rules. */
    private void drawRules(GuiGraphics graphics, float y) {
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.grades"),
                62F, 302F, y, chapter().ink);
        float by = y + 14F;
        // Each rarity takes a 14-unit row: gem, name in rarity colour, and a short description
        // fitted to 208 units.
        for (AppearanceRarity rarity : AppearanceRarity.values()) {
            HudPainter painter = paint(graphics);
            AppearanceInk.gem(painter, 69F, by + 4F, 5F, rarity, time(), 1F);
            end(painter);
            // Only JI gets an extra glow behind its gem, in its cycling colour.
            if (rarity == AppearanceRarity.JI) {
                HudPainter light = light(graphics);
                light.glow(69F, by + 4F, 8F, AppearanceInk.ink(rarity, time()), 0.35F);
                end(light);
            }
            bold(graphics, Component.m_237115_(rarity.translationKey()), 78F, by,
                    1F, AppearanceInk.ink(rarity, time()), 1F);
            text(graphics, fit(Component.m_237115_("codex.fantasyweapons.tome.appearance.grade." + rarity.serializedName()),
                    208F, TomeDraw.small), 92F, by + 1F,
                    TomeDraw.small, 0xC5BDAC, 1F);
            by += 14F;
        }
        by += 4F;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.rules"),
                62F, 302F, by, chapter().ink);
        by += 14F;
        for (int i = 1; i <= 3; i++) {
            Component rule = Component.m_237115_("codex.fantasyweapons.tome.appearance.rule." + i);
            HudPainter painter = paint(graphics);
            painter.diamond(66F, by + 3.5F, 1.4F, 0x928B7D, 1F);
            end(painter);
            by += TomeDraw.paragraph(graphics, font, rule, 72F, by,
                    230F, TomeDraw.small, TomeDraw.small * 12F,
                    TomeDraw.argb(0x928B7D, 1F), 2) + 3F;
        }
    }

    @Override void drawRight(GuiGraphics graphics) {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        // Shows loading before the first snapshot arrives. With a focused scope, a snapshot
        // already stored from elsewhere still counts as loading until this page's reply arrives.
        boolean loading = !received && (snapshot == null || !route.entryId().isBlank());
        List<WeaponAppearanceSnapshotPacket.Candidate> candidates =
                snapshot == null ? List.of() : snapshot.candidates();
        if (!route.entryId().isBlank()) {
            // Keeps only the candidates for the focused entry. With no focused entry, the list is
            // left unfiltered.
            candidates = candidates.stream()
                    .filter(candidate -> candidate.entryId().equals(route.entryId())).toList();
        }
        List<CodexArchive.Entry> absent = absentWeapons(candidates);
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.carried"),
                338F, 578F, 56F, chapter().ink);
        float top = 70F; float bottom = 310F;
        // This is the content height given to the scroll. Example: 3 cards and 2 absent entries
        // need 3 × 41 + 18 + 2 × 20 = 181, which fits the 240-unit window.
        float needed = candidates.size() * (CARD_H + CARD_GAP)
                + (absent.isEmpty() ? 0F : 18F + absent.size() * 20F);
        listScroll.begin(graphics, 338F, top, 574F, bottom, needed);

        float y = top - listScroll.offset;
        if (candidates.isEmpty()) {
            // The loading text appears only within 30 units of the request. After that, an empty
            // list reads as none.
            boolean pending = loading && time() - requestedAt < 30F;
            Component message = Component.m_237115_(pending
                    ? "codex.fantasyweapons.tome.appearance.loading"
                    : "codex.fantasyweapons.tome.appearance.none");
            HudPainter painter = paint(graphics);
            TomeDraw.roundedRect(painter, 338F, y,
                    574F, y + CARD_H, 5F, 0x131218, 0.9F);
            TomeDraw.roundedOutline(painter, 338F, y,
                    574F, y + CARD_H, 5F, 0.5F, 0x2A2731, 1F);
            if (pending) {
                // Sweeping shimmer while the first snapshot is pending.
                float sweep = (time() % 30F) / 30F;
                painter.rectH(338F + 240F * sweep - 30F,
                        y + 1F, 338F + 240F * sweep,
                        y + CARD_H - 1F, chapter().ink, 0F, chapter().ink, 0.08F);
            }
            end(painter);
            centered(graphics, message, 456F,
                    y + CARD_H / 2F - 3F, TomeDraw.small, 0x928B7D, 1F);
            y += CARD_H + CARD_GAP;
        }
        for (WeaponAppearanceSnapshotPacket.Candidate candidate : candidates) {
            card(graphics, candidate, 338F, y, 574F, y + CARD_H,
                    y >= top - 2F && y + CARD_H <= bottom + 2F);
            y += CARD_H + CARD_GAP;
        }
        if (!absent.isEmpty()) {
            y += 4F;
            text(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.absent"),
                    340F, y, TomeDraw.small, 0x5F5A53, 1F);
            y += 14F;
            for (CodexArchive.Entry entry : absent) {
                TomeDraw.item(graphics, entry.icon(), 347F, y + 7F, 12F);
                text(graphics, fit(entry.name(), 160F, 1F),
                        360F, y + 3F, 1F, 0x928B7D, 1F);
                right(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.not_carried"),
                        570F, y + 4F, TomeDraw.small, 0x5F5A53, 1F);
                y += 20F;
            }
        }
        listScroll.end(graphics);
        drawMessage(graphics);
    }

    private void card(GuiGraphics graphics, WeaponAppearanceSnapshotPacket.Candidate candidate,
                      float x1, float y1, float x2, float y2, boolean interactive) {
        String id = "armoury:" + candidate.instanceId();
        // Non-interactive cards use hover 0, so they draw in the resting style.
        float t = interactive ? tome.hits.hover(id) : 0F;
        TomeInk.Chapter mine = chapter();
        WeaponAppearanceDefinition definition =
                WeaponAppearanceRegistry.get(candidate.entryId()).orElse(null);
        // Gems and the progress bar are drawn only when the entry has a registered definition and
        // the stack's data can be read.
        WeaponAppearanceData data = definition == null ? null
                : WeaponAppearanceData.read(candidate.stack(), definition).orElse(null);
        HudPainter painter = paint(graphics);
        if (t > 0.01F) TomeDraw.shadow(painter, x1, y1, x2, y2, 5F, 4F * t, 0.45F * t);
        TomeDraw.roundedRect(painter, x1, y1, x2, y2, 5F,
                TomeDraw.mix(0x1B1A22, mine.wash, 0.35F + 0.5F * t), 0.95F, 0x131218, 0.95F);
        TomeDraw.roundedOutline(painter, x1, y1, x2, y2, 5F, 0.6F,
                TomeDraw.mix(0x4A4453, mine.ink, t), 1F);
        painter.glow(x1 + 18F, (y1 + y2) * 0.5F, 16F, mine.wash, 0.8F);
        if (data != null) {
            // Gems are right-aligned 9 units apart, with the last centred at x2 − 14. Example: 4
            // slots put centres at x2 − 41, −32, −23 and −14.
            float gx = x2 - 14F - (definition.slotCount() - 1) * 9F;
            for (int i = 0; i < definition.slotCount(); i++) {
                float sx = gx + i * 9F; float sy = y1 + 13F;
                // Slots below the unlocked count show a gem in that slot's rarity. The rest show
                // an empty outline.
                if (i < data.unlockedCount()) {
                    AppearanceInk.gem(painter, sx, sy, 4.2F, data.rarity(i), time(), 1F);
                } else {
                    painter.diamondOutline(sx, sy, 3.2F, 0D, 0.5F, 0x4A4453, 1F);
                }
            }
            // Progress bar; full once every slot is unlocked.
            TomeDraw.bar(painter, gx - 3F, y2 - 9F, x2 - 10F, 1.6F,
                    data.allSlotsUnlocked() ? 1F : data.progress() / 100F,
                    0x2A2832, 1F, data.allSlotsUnlocked() ? 0xD9B66F : mine.ink, 0.9F);
        }
        // The chevron shifts right by up to one unit and brightens as hover rises.
        TomeGlyphs.chevron(painter, x2 - 5F + t, (y1 + y2) * 0.5F, 2.4F, true, mine.ink, 0.3F + 0.7F * t);
        end(painter);
        TomeDraw.item(graphics, candidate.stack(), x1 + 18F, (y1 + y2) * 0.5F, 20F);
        // The name is fitted to the card width minus 110, which leaves room for the icon and the
        // gems.
        bold(graphics, fit(TomeDraw.plain(candidate.stack().m_41786_()), x2 - x1 - 110F, 1F),
                x1 + 34F, y1 + 8F, 1F, TomeDraw.mix(0xECE5D4, mine.glow, t), 1F);
        text(graphics, location(candidate.inventorySlot()), x1 + 34F, y1 + 21F,
                TomeDraw.small, 0x928B7D, 1F);
        if (interactive) tome.hits.add(id, x1, y1, x2, y2,
                () -> { tome.click(); select(candidate); }, List.of(), candidate.stack());
    }

    private void select(WeaponAppearanceSnapshotPacket.Candidate candidate) {
        // The final -1 matches the other actions on this page, which also carry no slot index.
        tome.host.appearanceAction(candidate.entryId(), WeaponAppearanceService.Action.SELECT,
                candidate.instanceId(), -1);
    }

    /** Recorded archive entries in scope that have no carried candidate. */
    private List<CodexArchive.Entry> absentWeapons(List<WeaponAppearanceSnapshotPacket.Candidate> kept) {
        Set<String> present = new HashSet<>();
        // Compares by entry id, so several carried copies of one weapon count once.
        kept.forEach(candidate -> present.add(candidate.entryId()));
        List<CodexArchive.Entry> result = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            // In a focused scope, only the focused definition is considered.
            if (!route.entryId().isBlank() && !route.entryId().equals(definition.entryId())) continue;
            if (present.contains(definition.entryId())) continue;
            CodexArchive.Entry entry = tome.archive.get(definition.entryId());
            // Only entries that exist in the archive and are recorded get listed as not carried.
            if (entry != null && entry.recorded()) result.add(entry);
        }
        return result;
    }

    /** Inventory slot described in words. */
    private Component location(int slot) {
        // Hotbar slots 0–8 are numbered 1–9 and inventory slots 9–35 are numbered 1–27. Example:
        // slot 12 reads as inventory 4. Slot 40 is the offhand, and any other index reads as
        // other.
        if (slot >= 0 && slot < 9) {
            return Component.m_237110_("appearance.fantasyweapons.location.hotbar", slot + 1);
        }
        if (slot >= 9 && slot < 36) {
            return Component.m_237110_("appearance.fantasyweapons.location.inventory", slot - 8);
        }
        if (slot == 40) return Component.m_237115_("appearance.fantasyweapons.location.offhand");
        return Component.m_237115_("appearance.fantasyweapons.location.other");
    }

    private Component message() {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        // Hides the message when there is no snapshot, when its key is blank, or once more than 80
        // units have passed since messageAt.
        if (snapshot == null || snapshot.messageKey().isBlank()
                || time() - messageAt > 80F) return null;
        return Component.m_237115_(snapshot.messageKey());
    }

    private void drawMessage(GuiGraphics graphics) {
        Component message = message();
        if (message == null) return;
        // Fully opaque until age 68, then fades out over the last 12 units. Example: age 74 gives
        // 6 / 12 = 0.5.
        float fade = TomeDraw.clamp01(((80F - (time() - messageAt)) / 12F));
        // Keys containing "complete" get one colour, and every other key gets the other.
        boolean good = tome.armoury.messageKey().contains("complete");
        centered(graphics, fit(message, 240F, TomeDraw.small),
                458F, 324F,
                TomeDraw.small, good ? 0x8FD6A6 : 0xE58C6E, fade);
    }

    @Override boolean scrolled(float mouseX, float mouseY, double delta) {
        // Only the candidate list scrolls. The left page has no scrolling.
        return listScroll.scrolled(mouseX, mouseY, delta);
    }
}
