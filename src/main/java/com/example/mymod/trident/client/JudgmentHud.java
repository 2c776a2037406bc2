package com.example.mymod.trident.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The seal mark under the crosshair: a diamond that fills while the seal
 * recharges, a ring counting down a standing storm, four small diamonds for
 * the combo steps after a strike, and the charge ring around the crosshair.
 * Drawn in a solid pass and an additive light pass.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JudgmentHud {
    private JudgmentHud() {}

    private static final int GOLD = 0xFFC860;
    private static final int PALE = 0xFFF4D6;
    private static final int DIM = 0x8A6A36;
    private static final int SHADOW = 0x000000;

    /**
     * NaN until readiness is seen at 1. It is reset whenever the seal is not ready, so the ping
     * plays again after each cooldown.
     */
    private static double readySince = Double.NaN;
    private static double lastStrike = Double.NEGATIVE_INFINITY;
    /**
     * -1 hides the step diamonds until the first strike.
     */
    private static int lastStep = -1;

    /**
     * Registered on the mod bus and placed above the vanilla crosshair.
     */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "judgment_seal",
                JudgmentHud::render);
    }

    static void strike(int step, double now) {
        lastStep = step;
        lastStrike = now;
    }

    /** Draws the solid pass, then the light pass, in first person with the weapon held. */
    private static void render(ForgeGui gui, GuiGraphics stacks, float partialTick, int width, int height) {
        var minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || minecraft.m_91288_() != player
                || !JudgmentPresentation.holds(player)) return;

        double now = JudgmentClient.now(partialTick);
        float cx = width / 2f;
        float cy = height / 2f;

        var painter = HudPainter.begin(stacks, false);
        // The try/finally ends each painter even if drawing throws. The solid pass goes first so
        // the light pass lies over it.
        try {
            draw(painter, player, cx, cy, now);
        } finally {
            painter.end();
        }
        var light = HudPainter.begin(stacks, true);
        try {
            light(light, player, cx, cy, now);
        } finally {
            light.end();
        }
    }

    private static void draw(HudPainter g, Player player,
            float cx, float cy, double now) {
        float readiness = JudgmentClient.readiness(now);
        // 1 at the refusal, falling to 0 over 8 ticks. With no refusal the negative infinity makes
        // it 0.
        float refusal = (float) Math.max(0.0, 1.0 - (now - JudgmentClient.refusedAt) / 8.0);

        // The mark sits under the crosshair and shakes sideways briefly after a refusal.
        float sx = cx + Mth.m_14031_((float) now * 2.6f) * 1.2f * refusal;
        float sy = cy + 15.0f;
        float r = 3.6f;
        g.diamond(sx, sy + 0.6f, r + 1.0f, SHADOW, 0.35f);
        if (readiness >= 1.0f) {
            g.diamond(sx, sy, r, GOLD, 0.95f);
            g.diamond(sx, sy, r * 0.42f, PALE, 0.9f);
        } else {
            // Recharging fills the diamond from the bottom up.
            float frac = readiness;
            // The fill is 14 bands from the bottom tip (sy + r) to the top tip (sy − r). Band
            // width follows the diamond, widest, r, at the middle. Example: readiness 0.5 fills 7
            // bands up to the widest line.
            int n = 14;
            for (int i = 0; i < n; i++) {
                float t0 = (float) i / n;
                float t1 = (float) (i + 1) / n;
                // Bands past the fill stop the loop, and the last drawn band is cut at the fill
                // line.
                if (t0 >= frac) break;
                float t1c = Math.min(t1, frac);
                float y0 = sy + r - 2.0f * r * t0;
                float y1 = sy + r - 2.0f * r * t1c;
                float w0 = r * (1.0f - Math.abs(1.0f - 2.0f * t0));
                float w1 = r * (1.0f - Math.abs(1.0f - 2.0f * t1c));
                g.quad(sx - w0, y0, DIM, 0.85f, sx + w0, y0, DIM, 0.85f,
                        sx + w1, y1, DIM, 0.85f, sx - w1, y1, DIM, 0.85f);
            }
            // The outline turns red after a refusal.
            g.diamondOutline(sx, sy, r, 0.0, 0.8f, refusal > 0 ? 0xE0523A : GOLD, 0.75f);
        }

        // A standing storm shows the time it has left as a ring around the mark.
        var storm = JudgmentClient.storm(player.m_19879_(), now);
        if (storm != null && Double.isNaN(storm.closeAt) && Double.isNaN(storm.abortedAt)) {
            // The ring starts at the top and shrinks from a full circle to nothing as the storm
            // ages.
            double left = Math.max(0, 1.0 - storm.age(now) / storm.duration);
            g.ring(sx, sy, r + 3.4f, 0.9f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * (float) Mth.m_14008_(left, 0, 1), GOLD, 0.85f);
        }

        // After a strike, four small diamonds show the combo step, then fade out.
        float fade = (float) Mth.m_14008_(1.0 - (now - lastStrike - 22) / 10.0, 0, 1);
        if (fade > 0.01f && lastStep >= 0) {
            for (int i = 0; i < 4; i++) {
                // Two diamonds sit on each side. With r = 3.6 their offsets are −11.5, −8.1, 8.1
                // and 11.5.
                float ox = sx + (i < 2 ? -r - 4.5f - (1 - i) * 3.4f : r + 4.5f + (i - 2) * 3.4f);
                boolean lit = i <= lastStep;
                g.diamond(ox, sy, 1.15f, lit ? GOLD : DIM, (lit ? 0.95f : 0.5f) * fade);
            }
        }

        // While charging, a ring around the crosshair fills and four ticks close in on it.
        float charge = JudgmentInput.chargeProgress(Minecraft.m_91087_().m_91296_());
        // Negative charge progress draws no charge ring.
        if (charge >= 0) {
            float arc = 11.0f;
            g.circle(cx, cy, arc, 0.8f, SHADOW, 0.3f);
            g.ring(cx, cy, arc, 1.3f, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * charge, charge >= 1 ? PALE : GOLD, 0.95f);
            float reach = Mth.m_14179_(charge, 18.0f, arc + 2.2f);
            for (int i = 0; i < 4; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 2;
                float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
                g.line(cx + ax * (reach + 4.5f), cy + ay * (reach + 4.5f), cx + ax * reach, cy + ay * reach,
                        1.4f, GOLD, 0.25f + 0.65f * charge);
            }
        }
    }

    /**
     * Light pass: a glow and a one-time expanding ping when the seal becomes
     * ready, and a pulsing halo around the crosshair at full charge.
     */
    private static void light(HudPainter g, Player player,
            float cx, float cy, double now) {
        float readiness = JudgmentClient.readiness(now);
        float sy = cy + 15.0f;
        if (readiness >= 1.0f) {
            // The ping's start is taken on the first ready frame. Over 14 ticks it grows from
            // radius 4 to 14 as it fades out.
            if (Double.isNaN(readySince)) readySince = now;
            double since = now - readySince;
            g.glow(cx, sy, 7.0f, GOLD, 0.18f + 0.06f * Mth.m_14031_((float) now * 0.12f));
            if (since < 14.0) {
                float t = (float) (since / 14.0);
                g.circle(cx, sy, 4.0f + 10.0f * t, 1.0f, PALE, 0.8f * (1.0f - t));
            }
        } else {
            readySince = Double.NaN;
        }
        float charge = JudgmentInput.chargeProgress(Minecraft.m_91087_().m_91296_());
        if (charge >= 1.0f) {
            float pulse = 0.6f + 0.4f * Mth.m_14031_((float) now * 0.6f);
            g.circle(cx, cy, 11.0f, 2.0f, PALE, 0.4f * pulse);
            g.glow(cx, cy, 16.0f, GOLD, 0.12f * pulse);
        }
    }
}
