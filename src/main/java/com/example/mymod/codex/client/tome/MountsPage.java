/*
 * Renders the mounts page of the tome from the client-side mount snapshot held by MountClient. The
 * left side lists each mount as a card, stopping when the next card would pass the bottom edge.
 * Each card registers a hit area whose click sets the page's focus id, resets the story scroll,
 * and asks MountClient to choose that mount unless it is already the selected one. The right side
 * resolves the same focus (falling back to the selected mount, then the first mount) to show a
 * turning model and story chapters gated by distance ridden. Chapter heights are summed before
 * drawing so the scroll knows the content height, and then recomputed while drawing.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.mount.MountEntity;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountService;
import com.example.mymod.mount.MountStatePacket;
import com.example.mymod.mount.client.MountClient;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The mounts page: every owned mount as a card on the left, the focused one's model and story on
 * the right. Clicking a card focuses it and chooses it if it is not already selected.
 */
final class MountsPage extends TomePage {

    /** Distance ridden needed to unlock each story chapter. */
    static final int[] STORY_AT = {0, 500, 3000, 10000, 30000};

    /**
     * Card height in page units; cards are stacked with 6 units of spacing, so each one takes 58.
     */
    private static final float CARD_H = 52f;
    private final Scroll storyScroll = new Scroll();
    /**
     * Set only by clicking a card and never cleared here, so after a click the right side stays on
     * that mount even when the selection changes elsewhere.
     */
    private String focus = ""; // entry id shown on the right; blank = the selected mount

    MountsPage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237115_("codex.fantasyweapons.tome.mounts.title");
    }

    @Override
    Component headRight() {
        // With no mounts, the right heading repeats the page title instead of naming a mount.
        MountStatePacket.Entry focused = focused();
        return focused == null ? headLeft() : name(focused.id());
    }

    private static Component name(String id) {
        return Component.m_237115_("mount.fantasyweapons." + id);
    }

    /** Accent color for a mount's card and page. */
    private static int ink(String id) {
        // Only the id "rarest_steed" gets the pale blue accent; every other id gets the amber one.
        return "rarest_steed".equals(id) ? 0x8CC8E6 : 0xE3A957;
    }

    /**
     * Returns null only when the snapshot has no mounts.
     */
    private MountStatePacket.Entry focused() {
        MountStatePacket snapshot = MountClient.state();
        List<MountStatePacket.Entry> mounts = snapshot.mounts();
        if (mounts.isEmpty()) {
            return null;
        }
        // An empty focus means no card has been clicked yet, so the selected mount is used.
        String id = focus.isEmpty() ? snapshot.selected() : focus;
        for (MountStatePacket.Entry entry : mounts) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        // If the focused or selected id is not among the owned mounts, the first mount is shown so
        // the page never goes blank while mounts exist.
        return mounts.get(0);
    }

    @Override
    void drawLeft(GuiGraphics gg) {
        MountStatePacket snapshot = MountClient.state();
        sectionLabel(gg, Component.m_237115_("codex.fantasyweapons.tome.mounts.stable"), 62, 302, 56, 0xD9B66F);
        float yy = 70;
        yy += TomeDraw.paragraph(gg, font, Component.m_237110_("codex.fantasyweapons.tome.mounts.hint",
                Component.m_237117_("key.fantasyweapons.mount").m_130940_(ChatFormatting.GOLD)),
                70, yy, 224, TomeDraw.small, 11, TomeDraw.argb(0xC5BDAC, 1f), 4) + 8;

        if (snapshot.mounts().isEmpty()) {
            TomeDraw.paragraph(gg, font, Component.m_237115_("codex.fantasyweapons.tome.mounts.none"),
                    70, yy, 224, TomeDraw.small, 11, TomeDraw.argb(0x928B7D, 1f), 6);
            return;
        }

        MountStatePacket.Entry focused = focused();
        for (MountStatePacket.Entry entry : snapshot.mounts()) {
            // Cards that would extend below y = 314 are not drawn at all, so with many mounts the
            // list is cut off rather than scrolled.
            if (yy + CARD_H > 314) {
                break;
            }
            card(gg, entry, entry.id().equals(snapshot.selected()), focused != null
                    && focused.id().equals(entry.id()), 62, yy, 302, yy + CARD_H);
            yy += CARD_H + 6;
        }
    }

    private void card(GuiGraphics gg, MountStatePacket.Entry entry, boolean selected, boolean focused,
            float x0, float y0, float x1, float y1) {
        // The same key ties the hover value read here to the hit area registered at the end of
        // this method.
        String key = "mount:" + entry.id();
        float hover = tome.hits.hover(key);
        int color = ink(entry.id());
        MountKind kind = MountKind.byId(entry.id()).orElse(null);
        // When the id has no MountKind, the entry's current health (at least 1) serves as the
        // maximum, which makes the bar read full.
        float max = kind == null ? Math.max(1, entry.health()) : kind.maxHealth;
        int rest = MountClient.restLeft(entry);
        boolean resting = rest > 0;

        // The fill tints the focused card; the rim brightens on the selected one.
        HudPainter g = paint(gg);
        if (hover > 0.01f) {
            TomeDraw.shadow(g, x0, y0, x1, y1, 5, 4f * hover, 0.45f * hover);
        }
        TomeDraw.roundedRect(g, x0, y0, x1, y1, 5,
                TomeDraw.mix(0x1C1B23, color, (focused ? 0.16f : 0.06f) + 0.1f * hover), 0.95f, 0x131218, 0.95f);
        TomeDraw.roundedOutline(g, x0, y0, x1, y1, 5, selected ? 0.9f : 0.6f,
                selected ? color : TomeDraw.mix(0x4A4453, color, 0.25f + 0.6f * hover), 1f);

        // Portrait medallion with a horseshoe mark.
        float px = x0 + 18;
        float py = y0 + 18;
        g.circle(px, py, 11f, 0.6f, color, 0.45f + 0.35f * hover);
        horseshoe(g, px, py, 6.5f, color, selected ? 1f : 0.75f);

        float tx = x0 + 36;
        float right = x1 - 10;

        // Health bar, drawn with the painter before the text.
        float ratio = Mth.m_14036_(entry.health() / max, 0f, 1f);
        // A positive restSeconds with no rest time left means the mount has recovered, so the bar
        // is drawn full even if the recorded health is lower.
        if (entry.restSeconds() > 0 && !resting) {
            ratio = 1f; // rest has run out: show the bar full
        }
        g.line(tx, y0 + 33, right, y0 + 33, 2, 0x0B0B10, 0.9f);
        if (ratio > 0f) {
            g.line(tx, y0 + 33, tx + (right - tx) * ratio, y0 + 33, 2,
                    resting ? 0xE58C6E : color, 0.9f);
        }
        // Painter drawing must be closed here before the text calls below draw on top of it.
        end(g);

        bold(gg, name(entry.id()), x0 + 36, y0 + 8, 1f,
                selected ? TomeDraw.mix(color, 0xFFFFFF, 0.35f) : TomeDraw.mix(0xECE5D4, color, hover * 0.5f), 1f);
        if (selected) {
            MutableComponent tag = Component.m_237115_("codex.fantasyweapons.tome.mounts.chosen");
            // The chip is right-aligned, ending 10 units before the card's text margin.
            chip(gg, tag, right - width(tag, TomeDraw.small) - 10, y0 + 7, color, true);
        }

        // Health text comes from the displayed ratio, so a recovered mount reads max/max. For
        // example, ratio 0.4 of max 30 shows 12/30.
        text(gg, Component.m_237110_("codex.fantasyweapons.tome.mounts.health",
                Mth.m_14167_(ratio * max), Mth.m_14167_(max)), tx, y0 + 20, TomeDraw.small, 0x928B7D, 1f);
        right(gg, resting
                ? Component.m_237110_("codex.fantasyweapons.tome.mounts.resting", rest)
                : Component.m_237115_("codex.fantasyweapons.tome.mounts.ready"),
                right, y0 + 20, TomeDraw.small, resting ? 0xE58C6E : 0x8FD6A6, 1f);

        text(gg, Component.m_237110_("codex.fantasyweapons.tome.mounts.ridden", distance(entry.ridden())),
                tx, y0 + 38, TomeDraw.small, 0x928B7D, 1f);

        List<Component> tip = selected
                ? List.<Component>of(Component.m_237115_("codex.fantasyweapons.tome.mounts.chosen_tip"))
                : List.<Component>of(Component.m_237115_("codex.fantasyweapons.tome.mounts.choose_tip"));
        // Clicking always focuses the card and rewinds the story. It sends a choose request only
        // for a card that is not already selected.
        tome.hits.add(key, x0, y0, x1, y1, () -> {
            tome.click();
            focus = entry.id();
            storyScroll.reset();
            if (!selected) {
                MountClient.choose(entry.id());
            }
        }, tip);
    }

    /** A horseshoe drawn as line segments, opening downward. */
    private static void horseshoe(HudPainter g, float cx, float cy, float r, int color, float alpha) {
        // Fourteen segments span 240° from −30° to 210°. Because y is subtracted, the arc passes
        // through the top and leaves the bottom 120° open. At r = 6.5 the stroke is 6.5 × 0.32 =
        // 2.08 thick.
        int segments = 14;
        float thickness = Math.max(0.8f, r * 0.32f);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.toRadians(-30.0 + 240.0 * i / segments);
            double a1 = Math.toRadians(-30.0 + 240.0 * (i + 1) / segments);
            g.line(cx + (float) Math.cos(a0) * r, cy - (float) Math.sin(a0) * r,
                    cx + (float) Math.cos(a1) * r, cy - (float) Math.sin(a1) * r, thickness, color, alpha);
        }
        // Studs along both limbs.
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(20 + i * 70);
            g.circle(cx + (float) Math.cos(a) * r, cy - (float) Math.sin(a) * r, 0.7f, 0.6f, 0x111016, alpha);
            g.circle(cx - (float) Math.cos(a) * r, cy - (float) Math.sin(a) * r, 0.7f, 0.6f, 0x111016, alpha);
        }
    }

    /**
     * At 1000 blocks or more, shows kilometres to one decimal (2500 → "2.5"). Below that, shows
     * whole metres floored (999.7 → 999).
     */
    private static Component distance(float blocks) {
        if (blocks >= 1000f) {
            return Component.m_237110_("codex.fantasyweapons.tome.mounts.km", String.format("%.1f", blocks / 1000f));
        }
        return Component.m_237110_("codex.fantasyweapons.tome.mounts.m", Mth.m_14143_(blocks));
    }

    @Override
    void drawRight(GuiGraphics gg) {
        MountStatePacket.Entry entry = focused();
        if (entry == null) {
            sectionLabel(gg, headLeft(), 338, 578, 56, 0xD9B66F);
            return;
        }
        int color = ink(entry.id());
        sectionLabel(gg, name(entry.id()), 338, 578, 56, color);

        float lx = 368;
        float rx = 548;
        float top = 68;
        float bottom = 160;
        // Framed alcove with the mount's model turning inside.
        HudPainter g = paint(gg);
        TomeDraw.roundedRect(g, lx, top, rx, bottom, 4, TomeDraw.mix(0x0D0D13, color, 0.08f), 1f, 0x0A0A0F, 1f);
        TomeDraw.brackets(g, lx + 2, top + 2, rx - 2, bottom - 2, 7, 0.6f, color, 0.7f);
        end(g);

        MountKind kind = MountKind.byId(entry.id()).orElse(null);
        if (kind != null) {
            LivingEntity puppet = LegendModel.puppet("mount:" + kind.id,
                    level -> (LivingEntity) MountService.type(kind).m_20615_(level));
            if (puppet instanceof MountEntity) {
                float base = bottom - 9;
                // Sways between −80° and −44° around −62° as time advances.
                float turn = -62f + Mth.m_14031_(time() * 0.020f) * 18f;
                LegendModel.draw(gg, puppet, (lx + rx) * 0.5f + 6f, base, 31f, turn, 10f, time(), false);
            }
        }

        // One chapter per threshold; locked chapters show the remaining distance instead.
        float y = bottom + 10;
        float tx = 346;
        float tw = 224;
        float height = 0;
        // First pass: the total height of all chapters, which Scroll.begin needs before anything
        // is drawn.
        for (int i = 0; i < STORY_AT.length; i++) {
            height += chapterHeight(entry, i, tw);
        }
        storyScroll.begin(gg, 338, y, 578, 314, height);
        float ly = y - storyScroll.offset;
        for (int i = 0; i < STORY_AT.length; i++) {
            float chapter = chapterHeight(entry, i, tw);
            // Chapter 1 needs 0 blocks, so it is unlocked for any non-negative distance. The
            // others open at 500, 3000, 10000 and 30000 blocks ridden.
            boolean unlocked = entry.ridden() >= STORY_AT[i];
            String root = "mount.fantasyweapons." + entry.id() + ".story." + (i + 1);
            if (unlocked) {
                bold(gg, Component.m_237115_(root + ".title"), tx, ly, TomeDraw.small, color, 1f);
                TomeDraw.paragraph(gg, font, Component.m_237115_(root + ".body"), tx, ly + 11, tw, TomeDraw.small,
                        11, TomeDraw.argb(0xC5BDAC, 1f), Integer.MAX_VALUE);
            } else {
                text(gg, Component.m_237115_("codex.fantasyweapons.tome.mounts.locked"),
                        tx, ly, TomeDraw.small, 0x5F5A53, 1f);
                text(gg, Component.m_237110_("codex.fantasyweapons.tome.mounts.ride_more",
                        distance(STORY_AT[i] - entry.ridden())), tx, ly + 11, TomeDraw.small, 0x5F5A53, 1f);
            }
            ly += chapter;
        }
        storyScroll.end(gg);
    }

    /** Chapter height: title plus wrapped body when unlocked; a fixed 30 when locked. */
    private float chapterHeight(MountStatePacket.Entry entry, int i, float tw) {
        // Must match what drawRight draws for each chapter, or the scroll range and the chapter
        // spacing drift apart. A body that wraps to 3 lines gives 19 + 3 × 11 = 52.
        if (entry.ridden() < STORY_AT[i]) {
            return 30;
        }
        String root = "mount.fantasyweapons." + entry.id() + ".story." + (i + 1) + ".body";
        return 19 + TomeDraw.lineCount(font, Component.m_237115_(root), tw, TomeDraw.small) * 11;
    }

    @Override
    boolean scrolled(float mx, float my, double delta) {
        return storyScroll.scrolled(mx, my, delta);
    }
}
