/*
 * Draws two client HUD overlays for the siege from the newest front packet: a vertical front-line
 * road at the right screen edge, with a balance bar and labels, and a health bar for the current
 * champion. accept stores each packet with its arrival time, and current hands it to both overlays
 * only while it is fresh, so both bars disappear by themselves once packets stop coming. Both
 * overlays stop early under the shared hidden check. draw is public and takes the time in seconds
 * as a parameter, so it can be driven by any packet and clock.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.networking.UnsettingFrontPacket;
import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.prototype.usurper.client.UsurperHistoryHud;
import com.example.mymod.prototype.usurper.client.UsurperTurnCamera;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The right-edge front-line bar and the champion HP bar of the siege. Only the
 * engagement marker and the final duel node glow. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UnsettingSiegeHud {

    /**
     * Packed 0xRRGGBB colours with no alpha; every HudPainter call takes its opacity as a separate
     * float.
     */
    private static final int INK = 0x0B0806;
    private static final int IVORY = 0xF4EAD2;
    private static final int MUTED = 0xBFA978;
    private static final int REBEL = 0x8796B8;
    private static final int REBEL_DARK = 0x2C3346;
    private static final int GOLD = 0xD9B26A;
    private static final int GOLD_DARK = 0x5E4A28;
    private static final int EMBER = 0xF07A32;
    private static final int FLAME = 0xFFD27A;

    // Place keys, indexed by front position.
    private static final String[] PLACES = {
            "wall", "barricade_1", "barricade_2", "barricade_3", "square",
            "avenue_0", "avenue_1", "avenue_2", "avenue_3", "inner_gate", "palace", "terrace"};
    /**
     * Indexes into PLACES: SQUARE is the node where the flank strokes branch off, and PALACE is
     * the highest position the marker may take during a duel.
     */
    private static final int SQUARE = 4;
    private static final int PALACE = 10;

    /**
     * Shared by accept and both overlays; only the newest packet is kept, and each new one
     * replaces the last.
     */
    private static UnsettingFrontPacket last;
    private static long receivedAt;

    private UnsettingSiegeHud() {}

    public static void accept(UnsettingFrontPacket p) {
        last = p;
        // The arrival time is what current ages the packet against.
        receivedAt = Util.m_137550_();
    }

    /** The last packet, or null when none arrived within the last 1.5 seconds. */
    public static UnsettingFrontPacket current() {
        // Example: a packet received at 10000 is still returned at 11499 but gives null from 11500
        // on.
        return last != null && Util.m_137550_() - receivedAt < 1500 ? last : null;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Both overlays draw above the vanilla boss bars.
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                "unsetting_champion", UnsettingSiegeHud::champion);
        // Both overlays are registered in the same handler above the same vanilla overlay.
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                "unsetting_front", UnsettingSiegeHud::front);
    }

    private static boolean hidden(Minecraft mc) {
        // Either overlay is skipped when there is no level or player, when this options flag is
        // set, or while any of the three camera or finale sequences is running.
        return mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_
                || UsurperTurnCamera.filming() || ElsurunJudgment.filming()
                || UsurperFinale.running();
    }

    // ---------- champion HP bar: the shared BossBar skin ----------

    private static void champion(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        UnsettingFrontPacket p = current();
        // A negative champion id means there is no champion this tick; the cheap checks run before
        // the entity lookup.
        if (p == null || p.champion() < 0 || hidden(mc)) return;
        Entity entity = mc.f_91073_.m_6815_(p.champion());
        // The bar is skipped if the id is unknown in the client level, the entity is not living or
        // fails m_6084_, or it is more than 96 blocks away; the squared distance is compared with
        // 9216 to avoid a square root.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                || living.m_20280_(mc.f_91074_) > 96.0 * 96.0) return;

        // Style and translation key follow the champion kind.
        UnsettingBossBar.Style style = switch (p.championKind()) {
            // Kinds other than 1 and 2, including 0 and unknown values, fall back to GUARD here
            // and to the "jinjun" keys below.
            case 1 -> UnsettingBossBar.MOON;
            case 2 -> UnsettingBossBar.FOX;
            default -> UnsettingBossBar.GUARD;
        };
        String keyPath = switch (p.championKind()) {
            case 1 -> "yueshen";
            case 2 -> "huguan";
            default -> "jinjun";
        };
        // A legion entity passing its m_8077_ check shows its own m_7770_ name; anything else gets
        // the translated commander title for the kind.
        Component name = living instanceof OldKingdomLegionEntity leg && leg.m_8077_()
                ? living.m_7770_()
                : Component.m_237115_("entity.fantasyweapons.legion_commander." + keyPath);
        MutableComponent toll = Component.m_237115_("hud.fantasyweapons.siege.stage." + keyPath);
        // Max health is floored at 1 so a zero maximum cannot divide by zero; e.g. 30 of 120 gives
        // 0.25.
        float progress = living.m_21223_() / Math.max(1f, living.m_21233_());
        // The vertical offset is 46 instead of 6 while the history HUD is showing, so the two do
        // not overlap.
        UnsettingBossBar.draw(g, mc.f_91062_, living, style, name, toll, progress,
                1, 0, false, w, UsurperHistoryHud.showing() ? 46 : 6);
    }

    // ---------- the front-line bar ----------

    private static void front(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        UnsettingFrontPacket p = current();
        // The front bar has one more options flag to skip on than the champion bar.
        if (p == null || hidden(mc) || mc.f_91066_.f_92063_) return;
        // The time argument is in seconds and drives the pulsing glows.
        draw(g, mc.f_91062_, p, w, Util.m_137550_() / 1000f);
    }

    public static void draw(GuiGraphics g, Font font, UnsettingFrontPacket p, int w, float time) {
        // Node count is last + 1 capped at the 12 places: last 7 gives 8 nodes, last 20 gives 12.
        int show = Math.min(PLACES.length, p.last() + 1);
        boolean duel = p.duel();
        // During a duel the marker cannot pass the palace node, which leaves the terrace above it
        // for the duel node when all 12 are shown.
        int front = duel ? Math.min(p.front(), PALACE) : p.front();
        float step = 9.5f;
        float lineX = w - 18;
        float topY = 62;
        // Position 0 is the bottom node and each later one sits 9.5 pixels higher; with 12 nodes
        // bottomY is 62 + 9.5 * 11 = 166.5.
        float bottomY = topY + step * (show - 1);

        HudPainter bar = HudPainter.begin(g, false);
        // A quiet column behind the bar so it reads against any sky / any block.
        bar.ribbon(w - 122, topY - 14, w, bottomY + 20, 12, INK, 0f, 0.42f);

        // The road: segments up to the front in rebel colour, the rest in dark gold;
        // two flank strokes branch off at the square while the sides are open.
        for (int i = 0; i + 1 < show; i++) {
            float y0 = bottomY - step * i;
            float y1 = y0 - step;
            // Segment i joins nodes i and i+1 and counts as held once the front has reached node
            // i+1; with front 3, segments 0 to 2 are held.
            boolean held = i + 1 <= front;
            bar.line(lineX, y0, lineX, y1, held ? 1.4f : 0.8f,
                    held ? REBEL : GOLD_DARK, held ? 0.95f : 0.8f);
        }
        // The flank strokes need open sides and a drawn square node, that is at least 5 nodes.
        if (p.sidesOpen() && show > SQUARE) {
            float seamY = bottomY - step * SQUARE;
            bar.line(lineX, seamY, lineX - 9, seamY - 4, 0.8f, REBEL, 0.8f);
            bar.line(lineX, seamY, lineX + 6, seamY - 4, 0.8f, REBEL, 0.8f);
        }
        // Nodes.
        for (int i = 0; i < show; i++) {
            float y = bottomY - step * i;
            // Nodes already passed get small rebel diamonds, the front gets an ember diamond with
            // a flame core, the top node in a duel gets gold, and the rest get outlines; if the
            // front is itself the top node, the front style wins.
            if (i < front) {
                bar.diamond(lineX, y, 2.4f, REBEL, 1.0f);
            } else if (i == front) {
                bar.diamond(lineX, y, 3.4f, EMBER, 1.0f);
                bar.diamond(lineX, y, 1.6f, FLAME, 1.0f);
            } else if (duel && i == show - 1) {
                bar.diamond(lineX, y, 3.0f, GOLD, 1.0f);
            } else {
                bar.diamondOutline(lineX, y, 2.4f, 0, 0.8f, GOLD, 0.9f);
            }
        }
        // The balance bar, glow and place label are all positioned from this marker height.
        float markY = bottomY - step * front;
        // Balance bar beside the marker: attackers' share from the left in rebel
        // colour, defenders' share on the right in gold.
        float barRight = lineX - 9;
        float barLeft = barRight - 46;
        int total = p.attackers() + p.defenders();
        // With no armies at all the bar splits evenly; 30 attackers against 10 defenders gives
        // 0.75, so the rebel fill covers 34.5 of the 46 pixels.
        float share = total <= 0 ? 0.5f : p.attackers() / (float) total;
        // The dark backing is one pixel larger on each side and is drawn first so both fills sit
        // on it.
        bar.rect(barLeft - 1, markY + 3, barRight + 1, markY + 7, INK, 0.9f);
        bar.rect(barLeft, markY + 4,
                barLeft + (barRight - barLeft) * share, markY + 6, REBEL, 1.0f);
        bar.rect(barLeft + (barRight - barLeft) * share, markY + 4,
                barRight, markY + 6, GOLD, 1.0f);
        // The road painter is finished before the glow painter begins.
        bar.end();

        HudPainter halo = HudPainter.begin(g, true);
        // The marker glow pulses around 0.45 opacity; the duel glow below pulses around 0.30 at a
        // slower rate.
        halo.glow(lineX, markY, 7, EMBER, 0.45f + 0.30f * Mth.m_14031_(time * 4));
        if (duel) {
            halo.glow(lineX, bottomY - step * (show - 1), 6, FLAME,
                    0.30f + 0.20f * Mth.m_14031_(time * 2.5f));
        }
        halo.end();

        // ---- labels ----
        MutableComponent front1 = Component.m_237115_("hud.fantasyweapons.siege.front");
        // Labels are drawn at 0.75 scale, so the measured width is scaled too before
        // right-aligning them 8 pixels from the edge.
        small(g, font, front1, (int) (w - 8 - font.m_92852_(front1) * 0.75f), (int) topY - 16, MUTED, 0.75f);

        MutableComponent place = Component.m_237115_(
                "hud.fantasyweapons.siege.place." + PLACES[Mth.m_14045_(front, 0, PLACES.length - 1)]);
        small(g, font, place, (int) (barRight - font.m_92852_(place) * 0.75f), (int) markY - 6, IVORY, 0.75f);

        if (duel) {
            MutableComponent duelWord = Component.m_237115_("hud.fantasyweapons.siege.duel");
            small(g, font, duelWord, (int) (lineX - 7 - font.m_92852_(duelWord) * 0.75f),
                    (int) (bottomY - step * (show - 1)) - 3, FLAME, 0.75f);
        }

        // The totals include the side forces; the separate sides line is added only while the
        // sides are open.
        MutableComponent strength = Component.m_237110_("hud.fantasyweapons.siege.armies",
                p.rebels() + p.sideRebels(), p.kingdom() + p.sideKingdom());
        small(g, font, strength, (int) (w - 8 - font.m_92852_(strength) * 0.75f), (int) bottomY + 8, MUTED, 0.75f);
        if (p.sidesOpen()) {
            MutableComponent side = Component.m_237110_("hud.fantasyweapons.siege.sides",
                    p.sideRebels(), p.sideKingdom());
            small(g, font, side, (int) (w - 8 - font.m_92852_(side) * 0.75f), (int) bottomY + 16,
                    REBEL, 0.75f);
        }
    }

    /**
     * Translates to x,y before scaling, so x and y stay in unscaled screen pixels and only the
     * glyphs shrink; the pose changes are undone after drawing so they do not affect later
     * drawing.
     */
    private static void small(GuiGraphics g, Font font, Component c, int x, int y, int rgb, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, c, 0, 0, rgb, true);
        g.m_280168_().m_85849_();
    }
}
