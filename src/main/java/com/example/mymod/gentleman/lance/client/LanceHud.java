package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LancePackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Three overlays:
 * <ul>
 *   <li><b>charge</b>: a ring and five petals around the crosshair while the
 *       lance is charging, with a label naming the shot. Hidden when not
 *       charging.
 *   <li><b>chosen</b>: a cooldown line and a rose in the right-hand column.
 *   <li><b>skill</b>: nine diamond pips for a ride, or the court heraldry,
 *       drawn above the vanilla columns.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LanceHud {

    private LanceHud() {
    }

    /** Hides the vanilla mount health bar while riding a chosen steed. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class MountHealth {

        private MountHealth() {
        }

        @SubscribeEvent
        public static void hide(RenderGuiOverlayEvent.Pre event) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (event.getOverlay() == VanillaGuiOverlay.MOUNT_HEALTH.type() && player != null
                    && player.m_20202_() instanceof ChosenSteedEntity) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "lance_chosen", LanceHud::chosen);
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "lance_skill", LanceHud::skill);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "lance_charge", LanceHud::charge);
    }

    /** Same gate vanilla's own HUD uses, or any time a skill is running. */
    private static boolean visible(ForgeGui gui) {
        Minecraft mc = Minecraft.m_91087_();
        return (mc.f_91074_ != null && !mc.f_91066_.f_92062_ && gui.shouldDrawSurvivalElements())
                || (mc.f_91074_ != null && LanceClient.inSkill());
    }

    // ── The rose ────────────────────────────────────────────────────────

    // ── Palette ─────────────────────────────────────────────────────────

    private static final int GOLD = 0xE2B650;
    private static final int GOLD_DIM = 0x8C7236;
    private static final int IVORY = 0xEDE4CF;
    private static final int CRIMSON = 0x9B1A31;
    private static final int ROSE = 0xD4455C;
    private static final int NIGHT = 0x131A2B;
    private static final int GREY = 0x6B6E78;

    private static void chosen(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements() || !LanceClient.holding()) {
            return;
        }
        // Takes one row of the right-hand column above the hotbar.
        int x0 = sw / 2 + 91;
        int y0 = sh - gui.rightHeight;
        // Claims a 10-pixel row, so right-column overlays drawn after this one stack above it. The
        // early return above leaves rightHeight untouched.
        gui.rightHeight += 10;

        LancePackets.State st = LanceClient.snapshot();
        // Fraction of cooldown still left, clamped to 0..1. Math.max(1, ...) keeps a zero total
        // from dividing by zero. A cooldown of 30 out of 120 gives cd = 0.25, so done = 0.75 and
        // the bar fills 69 * 0.75 ≈ 51.75 pixels.
        float cd = Mth.m_14036_(LanceClient.cooldown(pt) / Math.max(1, st.cooldownTotal()), 0, 1);
        float t = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + pt;
        HudPainter p = HudPainter.begin(g, false);

        // Cooldown hairline: dim while cooling down, full gold with an end
        // diamond when ready.
        int w = 69;
        // The bar runs from x0 - 81 to x0 - 12. That leaves room for the rose at x0 - 4.5, whose
        // outer ring (3.8 * 1.25 = 4.75) reaches x0 - 9.25.
        float x = x0 - 81;
        float y = y0 + 4;
        p.rect(x, y, x + w, y + 1.2f, 0x000000, 0.45f);
        float done = 1 - cd;
        // Only when cd reaches 0 does the bar span the full width with the bright end colour.
        p.rectH(x, y, x + w * (cd > 0 ? done : 1), y + 1.2f, cd > 0 ? GOLD_DIM : GOLD, 0.9f, cd > 0 ? GOLD_DIM : 0xFFF0C0, 0.95f);
        if (cd <= 0) {
            p.diamond(x + w - 1, y + 0.6f, 1.6f, GOLD, 0.9f);
        }
        boolean bloomed = st.chosen() > 0;
        float bloom = bloomed ? 1 : 0;
        float cx = x0 - 4.5f;
        float cy = y0 + 4.5f;
        rose(p, cx, cy, 3.8f, bloomed, t);
        p.end();
        if (bloomed) {
            // Additive glow behind the bloomed rose.
            HudPainter g2 = HudPainter.begin(g, true);
            // Drawn only when bloomed, so bloom is 1 here and the glow alpha swings between 0.15
            // and 0.35.
            g2.glow(cx, cy, 8, ROSE, 0.25f + 0.1f * Mth.m_14031_(t * 0.1f) * bloom);
            g2.end();
        }
    }

    /**
     * Closed, the rose is a grey outlined bud; bloomed, five slowly turning
     * crimson petals around a gold heart inside a gold ring.
     */
    private static void rose(HudPainter p, float cx, float cy, float r, boolean blooming, float t) {
        if (!blooming) {
            p.circle(cx, cy, r, 0.8f, GREY, 0.8f);
            p.disc(cx, cy, 0.9f, GREY, 0.8f);
            return;
        }
        int n = 5;
        for (int i = 0; i < n; i++) {
            // Petals start at the top and sit 72 degrees apart. They turn 0.01 radians per tick,
            // so one full turn takes about 628 ticks.
            double a = -Math.PI / 2 + i * Math.PI * 2 / n + t * 0.01;
            float jx = cx + (float) Math.cos(a) * r * 0.55f;
            float jy = cy + (float) Math.sin(a) * r * 0.55f;
            p.disc(jx, jy, r * 0.52f, CRIMSON, 1);
        }
        // The rose highlight sits slightly up and left of centre, under the gold heart drawn next.
        p.disc(cx - r * 0.12f, cy - r * 0.18f, r * 0.25f, ROSE, 1);
        p.disc(cx, cy, r * 0.22f, GOLD, 1);
        p.circle(cx, cy, r * 1.25f, 0.6f, GOLD, 0.8f);
    }

    // ── The charge ──────────────────────────────────────────────────────

    private static void charge(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        float a = LanceClient.charge(pt);
        // Negative means not charging.
        if (a < 0) {
            return;
        }
        float cx = sw / 2f;
        float cy = sh / 2f;
        int chosen = LanceClient.chosen() > 0 ? 1 : 0;
        int hi = chosen != 0 ? ROSE : GOLD;
        HudPainter p = HudPainter.begin(g, false);
        float r = 11;
        // The arc starts at the top and sweeps a fraction a of a full turn: a = 0.5 draws a half
        // circle, and a = 1 closes the ring.
        p.ring(cx, cy, r, 1.2f,
                -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * a, hi, 0.9f);
        // Faint full circle behind the progress arc, then one petal per fifth
        // of the charge.
        p.circle(cx, cy, r, 0.5f, 0xFFFFFF, 0.2f);
        int petals = 5;
        for (int i = 0; i < petals; i++) {
            // Each petal grows over its own fifth of the charge. At a = 0.5, a * 5 = 2.5, so
            // petals 0 and 1 are full, petal 2 is at half size, and petals 3 and 4 are skipped.
            float pa = Mth.m_14036_(a * petals - i, 0, 1);
            if (pa <= 0) {
                continue;
            }
            double pang = -Math.PI / 2 + i * Math.PI * 2 / petals;
            p.disc(cx + (float) Math.cos(pang) * (r + 4), cy + (float) Math.sin(pang) * (r + 4), 1.6f * pa, hi, 0.9f * pa);
        }
        p.end();
        // Name of the shot about to be released.
        MutableComponent label = Component.m_237115_(chosen != 0
                ? "hud.fantasyweapons.lance.court" : "hud.fantasyweapons.lance.garden");
        Font font = mc.f_91062_;
        int lw = font.m_92852_(label);
        // Fades in over the first half of the charge.
        int alpha = (int) (Mth.m_14036_(a * 2, 0, 1) * 255);
        // Font drawing treats a colour with almost no alpha bits as opaque, so very low alphas are
        // skipped rather than drawn.
        if (alpha > 0x08) {
            g.m_280614_(font, label, (int) (cx - lw / 2f), (int) cy + 20, (alpha << 24) | (chosen != 0 ? 0xF0B0BC : 0xF3DDA0), true);
        }
    }

    // ── Skill column: the ride, as pips ─────────────────────────────────

    private static void skill(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // The heraldry resets whenever the court skill is not active.
        LancePackets.State st0 = LanceClient.snapshot();
        // Runs before the visibility gate, so heraldry state also clears while the HUD is hidden
        // or no skill is running.
        if (st0.skill() != 3) {
            CourtHeraldry.reset();
        }
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !LanceClient.inSkill()) {
            return;
        }
        LancePackets.State st = st0;
        // Skill 2 draws no panel and leaves both column heights alone.
        if (st.skill() == 2) {
            return;
        }
        // Dock above whichever vanilla column is taller.
        int dock = sh - Math.max(gui.leftHeight, gui.rightHeight) - 4;

        if (st.skill() == 3) {
            // Both columns are pushed above the heraldry, so overlays drawn later do not overlap
            // it.
            gui.leftHeight = sh - (dock - CourtHeraldry.height()) + 2;
            gui.rightHeight = sh - (dock - CourtHeraldry.height()) + 2;
            CourtHeraldry.draw(g, st, sw / 2f, dock, pt);
            return;
        }

        int cap = 26;
        int h = dock - cap;
        // With dock = 177, h = 151 and both heights become 240 - 151 + 2 = 91.
        gui.leftHeight = gui.rightHeight = sh - h + 2;
        float cx = sw / 2f;
        float t = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + pt;

        Font font = mc.f_91062_;
        HudPainter p = HudPainter.begin(g, false);
        // One dark ribbon behind the whole panel.
        p.ribbon(cx - 92, h + 2, cx + 92, h + 2 + cap - 4, 3, NIGHT, 0.55f, 0.55f);

        int y2 = h + 7;
        // Gold rail along the top edge, fading out towards both ends.
        p.line(cx - 80, h + 1, cx + 80, h + 1, 0.7f, GOLD, 0, GOLD, 0);
        p.line(cx - 80, h + 1, cx, h + 1, 0.7f, GOLD, 0, GOLD, 0.7f);
        p.line(cx, h + 1, cx + 80, h + 1, 0.7f, GOLD, 0.7f, GOLD, 0);
        ride(p, st, cx, y2, t);
        p.end();

        // While choosing, say how many choices are left.
        if (st.skill() == 1 && st.stage() == 4) {
            MutableComponent note = Component.m_237110_("hud.fantasyweapons.lance.ride.choice",
                    Math.min(3, 9 - st.jumps()));
            // All nine spent: show the closing line instead.
            if (st.jumps() >= 9) {
                note = Component.m_237115_("hud.fantasyweapons.lance.ride.last");
            }
            g.m_280614_(font, note, (int) (cx - font.m_92852_(note) / 2f), y2 + 6, 0xFFEDE4CF, true);
        }
    }

    private static void ride(HudPainter p, LancePackets.State st, float cx, int y, float t) {
        int pips = 9;
        float w = 88;
        float gap = 10;
        for (int i = 0; i < pips; i++) {
            // Pips are grouped in threes.
            float x = cx - w / 2 + i * gap + (i / 3) * 4;
            boolean held = i < st.jumps();
            // Only the next pip is marked owed, and only before stage 4. Its alpha pulses between
            // 0.3 and 0.9.
            boolean owed = i == st.jumps() && st.stage() < 4;
            int fill = held ? GOLD : (owed ? ROSE : GREY);
            float alpha = held ? 0.95f : (owed ? 0.6f + 0.3f * Mth.m_14031_(t * 0.3f) : 0.5f);
            p.diamond(x, y, 3, fill, alpha);
        }
        // While choosing, a bar shrinking from both ends shows the time left.
        if (st.stage() == 4) {
            // The remaining time is scaled by 100 and clamped, so the bar is full at 100 or more
            // and gone at 0.
            float left = Mth.m_14036_(LanceClient.remaining(0) / 100f, 0, 1);
            p.rect(cx - 50, y + 16, cx + 50, y + 17, 0, 0.4f);
            p.rect(cx - 50 * left, y + 16, cx + 50 * left, y + 17, GOLD, 0.8f);
        }
    }

}
