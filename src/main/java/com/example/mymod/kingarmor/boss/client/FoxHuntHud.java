package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD overlay for the Fox Hunt: a gaze indicator around the crosshair while the local player
 * is being watched, and a small amber eye while the player is branded. Both states come from
 * {@link FoxHuntFx}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FoxHuntHud {

    private static final int GOLD = 0xFFBC4C;
    private static final int CREST = 0xFF3A22;
    private static final int CORE = 0xFFF2D6;
    private static final int AMBER = 0xFF7424;

    private FoxHuntHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "fox_hunt_gaze", FoxHuntHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics gfx, float partial, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        float[] gaze = FoxHuntFx.gazeOn(mc.f_91074_.m_19879_(), partial);
        float branded = FoxHuntFx.branded(mc.f_91074_.m_19879_(), partial);
        // A null gaze means not watched, and a negative brand value means not branded; if neither
        // applies, no painter is begun.
        if (gaze == null && branded < 0.0F) return;
        float cx = sw / 2.0F;
        float cy = sh / 2.0F;

        HudPainter p = HudPainter.begin(gfx, true);

        if (gaze != null) {
            float w = gaze[0];
            // Same cubic ease as the bow's hold; for example w = 0.25 gives s ≈ 0.156.
            float s = w * w * (3.0F - 2.0F * w);
            boolean stare = gaze[1] > 0.0F;
            float close = gaze[2];
            int ring = stare ? CREST : HudPainter.blend(GOLD, CREST, s);

            // The tunnel: a pulsing red fade in from the left and right screen edges
            float tunnel = Math.min(sw, sh) * 0.16F;
            float aTun = 0.05F + 0.13F * s;
            // Scales the tunnel alpha between 0.6 and 1.0, pulsing faster as s grows.
            float flick = 0.8F + 0.2F * Mth.m_14031_(
                    ((float) mc.f_91073_.m_46467_() + partial) * (0.3F + s * 0.6F));
            p.rectH(0, 0, tunnel, sh, CREST, aTun * flick, CREST, 0.0F);
            p.rectH(sw - tunnel, 0, sw, sh, CREST, 0.0F, CREST, aTun * flick);

            // Four chevrons around the crosshair, closing in and untwisting as the gaze grows
            float r = stare ? 13.0F - 2.0F * Math.min(1.0F, close / 2.0F)
                    : Mth.m_14179_(s, 58.0F, 17.0F);
            // A 70° twist at s = 0, in radians, unwinding to none at s = 1.
            float turn = (1.0F - s) * 70.0F * 0.017453292F;
            int rays = 4;
            float aRay = stare ? 1.0F : 0.45F + 0.5F * s;
            for (int r2 = 0; r2 < rays; r2++) {
                // The chevrons start on the diagonals at 45°, 135°, 225° and 315°.
                float ang = 0.7853982F + r2 * 1.5707964F + turn;
                float x0 = cx + Mth.m_14089_(ang) * r;
                float y0 = cy + Mth.m_14031_(ang) * r;
                // Each chevron points inward; its two arms trail back outward
                for (int arm = -1; arm <= 1; arm += 2) {
                    // The arms leave at about 41° on either side of the line back toward the
                    // crosshair and fade to 40% alpha at their ends.
                    float wing = ang + 3.1415927F + arm * 0.72F;
                    float len = 7.0F;
                    p.line(x0, y0, x0 + Mth.m_14089_(wing) * len,
                            y0 + Mth.m_14031_(wing) * len,
                            1.6F, ring, aRay, ring, aRay * 0.4F);
                }
            }
            // Close-held: a ring that shrinks toward the crosshair as the countdown runs out
            if (stare && close < 7.0F) {
                float t2 = Math.max(0.0F, close) / 7.0F;
                // The radius runs from 44 at close 7 to 14 at close 0; at close 3.5 it is 36.5.
                // Alpha and stroke both grow as the countdown nears 0.
                float lunge = 14.0F + 30.0F * (1.0F - (1.0F - t2) * (1.0F - t2));
                p.circle(cx, cy, lunge, 0.5F + 2.2F * (1.0F - t2), CREST,
                        (1.0F - t2) * 0.9F);
            }
            // The eye above the chevrons
            float ey = cy - r - 11.0F;
            float ew = 7.0F;
            float lidGleam = Mth.m_14179_(s, 0.26F, 0.05F);
            eye(p, cx, ey, ew, lidGleam, ring, aRay, false);
        }

        if (branded >= 0.0F) {
            // A small amber eye up and to the right of the crosshair, pulsing while branded
            float bx = cx + 16.0F;
            float by = cy - 14.0F;
            // Widens from 5 to 7 over the first 4 units of the brand value.
            float bw = 5.0F + 2.0F * Math.min(1.0F, branded / 4.0F);
            // Alpha swings between 0.5 and 1.0.
            float bAlpha = 0.75F + 0.25F * Mth.m_14031_(branded * 0.45F);
            eye(p, bx, by, bw, 0.14F, AMBER, bAlpha, true);
        }

        p.end();
    }

    /** An eye: two lid curves, a short tail stroke and a glowing iris. */
    private static void eye(HudPainter p, float cx, float cy, float w, float secondRing,
                            int ring, float alpha, boolean lids) {
        float h = w * 0.44F;
        int curve = 12;
        // The lids: upper and lower parabolic outlines drawn as line segments
        for (int edge = -1; edge <= 1; edge += 2) {
            float px = cx - w;
            float py = cy;
            for (int i = 1; i <= curve; i++) {
                // t runs from -1 to 1, so the first segment starts at the left corner (cx - w, cy)
                // and the two lids meet there and at the right corner. The upper lid (edge -1) is
                // drawn thicker.
                float t = 2.0F * ((float) i / curve) - 1.0F;
                float nx = cx + w * t;
                float ny = cy + edge * h * (1.0F - t * t);
                p.line(px, py, nx, ny, edge < 0 ? 1.4F : 1.0F, ring, alpha, ring, alpha);
                px = nx;
                py = ny;
            }
        }
        // A fading tail off the outer corner, then the iris glow
        p.line(cx + w, cy, cx + w * 1.4F, cy - h * 0.9F, 1.1F, ring, alpha, ring, 0.0F);
        // The lids flag only picks the iris colour and strength; the lid curves are always drawn.
        p.glow(cx, cy, w * secondRing + 1.2F, h * 0.95F,
                lids ? CORE : ring, (lids ? 0.9F : 0.5F) * alpha, 0.0F);
    }
}
