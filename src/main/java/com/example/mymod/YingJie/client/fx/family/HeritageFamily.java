/*
 * Draws the client-side visuals and two HUD overlays for one ability family by overriding
 * YingJieFamily's per-effect hooks. Each hook receives a YingJieBrush to emit geometry into and a
 * YingJieFrames record with that effect's age or progress, positions, seed and flags. Most hooks
 * first turn age or progress into fade and growth factors, then layer frustums, rings, lines,
 * sprites and textured quads into the brush's glow consumer. Shared helpers lower in the class
 * (spear bodies, lotuses, energy diamonds, ribbons, segmented rings, slash bursts) are reused by
 * several effects, and the colour constants tie them to one palette. No field is written, so every
 * value is recomputed from the frame passed in on each call.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.YingJieTexture;
import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 英杰「传承」一系的特效与 HUD 绘制。
 */
public class HeritageFamily extends YingJieFamily {

    // —— 调色 ——
    protected static final int JADE       = 0x1AE0AD;
    /**
     * Like JADE above, these palette entries are 24-bit RGB ints with no alpha byte; the brush
     * calls take opacity as a separate float, and the HUD text path ORs in 0xFF000000 itself
     * before drawing.
     */
    protected static final int JADE_DEEP  = 0x126F55;
    protected static final int JADE_LIGHT = 0x72F4C6;
    protected static final int IVORY      = 0xF0FFEB;
    protected static final int IVORY_WARM = 0xFAFFF0;
    protected static final int GOLD       = 0xFFB82E;
    protected static final int GOLD_LIGHT = 0xFFE9A0;
    protected static final int GOLD_RIBBON = 0xFFD65C;
    protected static final int MINT       = 0xB8FFD1;
    protected static final int ART        = 0x99E6FF;
    protected static final int WORD       = 0x66E6FF;
    /** 三花色 */
    protected static final int[] FLOWER   = {0xFFE8A1, 0x77F6D0, 0xD8A7FF};
    private static final float ARRAY_RADIUS = 10.0f;

    // ========================================================================
    // 缕
    // ========================================================================
    @Override
    public void luo(YingJieBrush b, YingJieFrames.Luo f) {
        // fade is an opacity multiplier for the trail only: while f.fade() is 0 the trail draws at
        // full strength, and as f.fade() rises toward 1 both trail passes dim out together.
        float fade = 1f - f.fade();
        // A trail needs at least two recorded points to form a segment, so a fresh projectile with
        // a single sample draws no trail.
        if (f.trail().size() >= 2) {
            // Two passes over the same points: a wide (0.28), faint outer sheath first, then a
            // narrow (0.06), bright core on top of it.
            YingJieShapes.trail(b, b.glow, f.trail(), 0.28, JADE_DEEP, JADE, 0.24f * fade, 0.25f);
            YingJieShapes.trail(b, b.glow, f.trail(), 0.06, JADE, IVORY, 0.78f * fade, 0.3f);
        }
        // Once fading has begun only the trail is drawn; the spear body, wake and rings are
        // skipped entirely, so they vanish at once while the trail fades out.
        if (f.fade() > 0f) return;
        float age = f.age();
        // Every part of the projectile is placed in this local frame built from its position and
        // heading, so changing direction turns the whole figure without touching the offsets
        // below.
        YingJieShapes.Local lc = YingJieShapes.Local.along(f.position(), f.direction());
        // spin grows linearly with age (0.2 per age unit); the guard, rings, seals and stars each
        // use their own multiple of it so they turn at different rates.
        float spin = age * 0.2f;
        // bodyScale is 1 plus 0.025 times Mth.m_14031_(age * 0.45), a small breathing term applied
        // only to the cross-section of the parts scaled with it.
        float bodyScale = 1.0f + Mth.m_14031_(age * 0.45f) * 0.025f;
        // The three fade-in factors are staggered: their smooth arguments run from 0 to 1 over
        // ages 0.15–1.5 for the body, 0.75–2.5 for the rings and 1.25–3.5 for the wake, so the
        // spear appears first, then the rings, then the trailing wake.
        float bodyA = YingJieBrush.smooth((age - 0.15f) / 1.35f);
        float ringA = YingJieBrush.smooth((age - 0.75f) / 1.75f);
        float wakeA = YingJieBrush.smooth((age - 1.25f) / 2.25f);

        // 一、尾迹 → 矛身 → 护镡
        if (wakeA > 0.001f) drawLuoWake(b, lc.scaled(bodyScale * wakeA, bodyScale * wakeA, wakeA), spin);
        // The 0.001 thresholds skip a whole group while its fade-in factor is still effectively
        // zero, avoiding degenerate zero-size geometry.
        if (bodyA > 0.001f) {
            // The cross-section is scaled by bodyScale * bodyA but the length only by bodyA, so the
            // breathing pulse thickens the spear without stretching it.
            YingJieShapes.Local mc = lc.scaled(bodyScale * bodyA, bodyScale * bodyA, bodyA);
            // Spear and guard share the scaled frame mc, so they grow in together; the guard turns
            // at 0.18 of the base spin.
            drawLuoSpear(b, mc);
            drawLuoGuard(b, mc, spin * 0.18f);
            // These two glow sprites use the unscaled frame lc, so their positions do not move
            // while the body grows in; only their alpha follows bodyA. Local z 1.10 lies inside
            // the head section (0.72–1.88) and 0.60 sits on the gold collar (0.49–0.72).
            b.sprite(b.glow, lc.at(0, 0, 1.10), 0.95, JADE, 0.18f * bodyA);
            b.sprite(b.glow, lc.at(0, 0, 0.60), 0.50, GOLD_LIGHT, 0.22f * bodyA);
        }
        // 二、断环 + 八印
        if (ringA > 0.001f) {
            // The ring frame is scaled on all three axes by ringA, so both the ring radii and
            // their negative z offsets behind the spear start at zero and grow outward.
            YingJieShapes.Local rc = lc.scaled(bodyScale * ringA, bodyScale * ringA, ringA);
            // Two broken rings behind the spear at local z -0.82 and -1.08; the second turns the
            // other way at 1.35 times the speed (-spin * 1.35), so the pair visibly
            // counter-rotates.
            YingJieShapes.brokenRing(b, b.glow, rc, -0.82, 0.43, 0.033, spin, 24, 4, GOLD, 0.88f);
            YingJieShapes.brokenRing(b, b.glow, rc, -1.08, 0.29, 0.024, -spin * 1.35, 20, 5, MINT, 0.72f);
            // The eight seals sit at z -0.86, between the two rings, and turn slowly at 0.28 of
            // the base spin.
            drawEightSeals(b, rc, -0.86, spin * 0.28);
            // A guided projectile gets one more, smaller ring farther back (z -1.28, radius 0.19)
            // turning faster (2.05 times spin), plus four star points just behind it.
            if (f.guided()) {
                YingJieShapes.brokenRing(b, b.glow, rc, -1.28, 0.19, 0.021, spin * 2.05, 16, 4, 0xE6FFEB, 0.92f);
                drawGuidanceStars(b, rc, -1.30, -spin * 0.92);
            }
        }
    }

    /**
     * Builds the spear from seven frustums laid along the local z axis, reading the arguments as
     * paired position and radius values: an outer translucent shaft and an inner bright core from
     * about -1.48 to 0.61, a gold collar from 0.49 to 0.72, a head that widens to 0.37 at z 1.16
     * and tapers to almost nothing at 1.88, and a warm inner core over the head. comboLunge reuses
     * it with an extra scaled frame, so any change here alters both effects.
     */
    private static void drawLuoSpear(YingJieBrush b, YingJieShapes.Local lc) {
        VertexConsumer g = b.glow;
        YingJieShapes.frustum(b, g, lc, -1.48, 0.145, 0.58, 0.145, JADE, 0.34f);
        YingJieShapes.frustum(b, g, lc, -1.42, 0.055, 0.61, 0.055, IVORY, 0.98f);
        YingJieShapes.frustum(b, g, lc, 0.49, 0.18, 0.72, 0.18, GOLD, 0.9f);
        YingJieShapes.frustum(b, g, lc, 0.72, 0.16, 1.16, 0.37, JADE, 0.72f);
        YingJieShapes.frustum(b, g, lc, 1.16, 0.37, 1.88, 0.008, JADE, 0.82f);
        YingJieShapes.frustum(b, g, lc, 0.79, 0.075, 1.21, 0.17, IVORY_WARM, 0.96f);
        YingJieShapes.frustum(b, g, lc, 1.21, 0.17, 1.83, 0.006, IVORY_WARM, 1f);
    }

    /**
     * Draws four guard blades at quarter turns around the shaft, each a diamond quad centred at
     * local z 0.49 and reaching out to radius 0.51.
     */
    private static void drawLuoGuard(YingJieBrush b, YingJieShapes.Local lc, double phase) {
        for (int i = 0; i < 4; i++) {
            double ang = phase + (float) Math.PI / 2 * i;
            // (px, py) is the direction perpendicular to the blade's radial direction (c, s);
            // offsetting the inner points by ±0.075 along it gives the blade its width, while the
            // ±0.08 z offsets give it depth along the shaft.
            double c = Math.cos(ang), s = Math.sin(ang), px = -s, py = c, r = 0.49;
            // Quad corner order is inner side, outer tip, inner other side, inner centre; the tip
            // carries the bright colour at 0.92 alpha and the sides fade to 0.34, so each blade
            // glows toward its point.
            b.quad(b.glow, lc.at(c * 0.14 + px * 0.075, s * 0.14 + py * 0.075, r - 0.08), GOLD, 0.34f,
                lc.at(c * 0.51, s * 0.51, r), 0xEBFFE6, 0.92f, lc.at(c * 0.14 - px * 0.075, s * 0.14 - py * 0.075, r + 0.08),
                GOLD, 0.34f, lc.at(c * 0.14, s * 0.14, r), JADE, 0.7f);
        }
    }

    /**
     * The wake sits entirely behind the spear (negative local z): two cones starting near a point
     * at z -3.70 and -3.12 and widening to z -1.22 and -1.15, plus two spiral ribbons offset by
     * half a turn (phase + π) so they wind around each other.
     */
    private static void drawLuoWake(YingJieBrush b, YingJieShapes.Local lc, double phase) {
        YingJieShapes.frustum(b, b.glow, lc, -3.70, 0.006, -1.22, 0.24, JADE, 0.22f);
        YingJieShapes.frustum(b, b.glow, lc, -3.12, 0.004, -1.15, 0.075, IVORY, 0.72f);
        drawSpiralRibbon(b, lc, -3.25, -0.92, phase, 0.19, 0.045, JADE, 0.48f);
        drawSpiralRibbon(b, lc, -3.02, -0.92, phase + Math.PI, 0.15, 0.032, GOLD_RIBBON, 0.44f);
    }

    /**
     * Draws a ribbon as 14 quads along a helix from z0 to z1. Over its length the angle advances
     * 1.45 full turns, the radius grows from 18% to 100% of radius and the width from 25% to 100%
     * of width, and alpha ramps from 0 at z0 to the full value at z1. For example, segment 0
     * starts at t0 = 0 with alpha 0, and the last segment ends at t1 = 1 with full alpha.
     */
    private static void drawSpiralRibbon(YingJieBrush b, YingJieShapes.Local lc, double z0, double z1,
                                         double phase, double radius, double width, int color, float alpha) {
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments, t1 = (i + 1) / (double) segments;
            // a0 and a1 advance by 1.45 × 2π across t, so both ends of the ribbon turn with phase
            // while its shape stays fixed.
            double a0 = phase + t0 * ((float) Math.PI * 2) * 1.45, a1 = phase + t1 * ((float) Math.PI * 2) * 1.45;
            double r0 = radius * (0.18 + t0 * 0.82), r1 = radius * (0.18 + t1 * 0.82);
            // The z positions of each segment's two ends come from Mth.m_14139_ with t0 and t1
            // against the z0 and z1 bounds.
            double z0v = Mth.m_14139_(t0, z0, z1), z1v = Mth.m_14139_(t1, z0, z1), w0 = width * (0.25 + t0 * 0.75), w1 = width * (0.25 + t1 * 0.75);
            // Each quad's long edges are offset by ±w along the tangent direction (-sin a, cos a)
            // at that angle, so the ribbon lies flat around the helix rather than pointing
            // outward.
            b.quad(b.glow, lc.at(Math.cos(a0) * r0 - Math.sin(a0) * w0, Math.sin(a0) * r0 + Math.cos(a0) * w0, z0v), color, (float) (alpha * t0),
                lc.at(Math.cos(a1) * r1 - Math.sin(a1) * w1, Math.sin(a1) * r1 + Math.cos(a1) * w1, z1v), color, (float) (alpha * t1),
                lc.at(Math.cos(a1) * r1 + Math.sin(a1) * w1, Math.sin(a1) * r1 - Math.cos(a1) * w1, z1v), color, (float) (alpha * t1),
                lc.at(Math.cos(a0) * r0 + Math.sin(a0) * w0, Math.sin(a0) * r0 - Math.cos(a0) * w0, z0v), color, (float) (alpha * t0));
        }
    }

    /**
     * Draws eight radial ticks at 45° steps in the plane at local z; even ticks run from radius
     * 0.49 to 0.67 and odd ones from 0.51 to 0.61, so long and short marks alternate. Each tick is
     * 0.054 wide and brightens from the gold inner end (0.34 alpha) to the outer end (0.82 alpha).
     */
    private static void drawEightSeals(YingJieBrush b, YingJieShapes.Local lc, double z, double phase) {
        for (int i = 0; i < 8; i++) {
            double ang = phase + (float) Math.PI * 2 * i / 8.0;
            double c = Math.cos(ang), s = Math.sin(ang), px = -s, py = c;
            double inner = i % 2 == 0 ? 0.49 : 0.51, outer = i % 2 == 0 ? 0.67 : 0.61;
            b.quad(b.glow, lc.at(c * inner + px * 0.027, s * inner + py * 0.027, z), GOLD, 0.34f,
                lc.at(c * outer + px * 0.027, s * outer + py * 0.027, z), 0xF0FFE6, 0.82f,
                lc.at(c * outer - px * 0.027, s * outer - py * 0.027, z), 0xF0FFE6, 0.82f,
                lc.at(c * inner - px * 0.027, s * inner - py * 0.027, z), GOLD, 0.34f);
        }
    }

    /**
     * Draws four star points at quarter turns, each a diamond whose long axis runs radially from r
     * - 0.12 to r + 0.12 around radius 0.29, with side points ±0.035 across at radius r carrying
     * the highest alpha.
     */
    private static void drawGuidanceStars(YingJieBrush b, YingJieShapes.Local lc, double z, double phase) {
        for (int i = 0; i < 4; i++) {
            double ang = phase + (float) Math.PI / 2 * i;
            double c = Math.cos(ang), s = Math.sin(ang), px = -s, py = c, r = 0.29;
            b.quad(b.glow, lc.at(c * (r - 0.12), s * (r - 0.12), z), 0xE6FFEB, 0.18f,
                lc.at(c * r + px * 0.035, s * r + py * 0.035, z), 0xE6FFEB, 0.9f,
                lc.at(c * (r + 0.12), s * (r + 0.12), z), GOLD, 0.34f,
                lc.at(c * r - px * 0.035, s * r - py * 0.035, z), 0xE6FFEB, 0.9f);
        }
    }

    // ========================================================================
    // 缕（命中）
    // ========================================================================
    @Override
    public void luoImpact(YingJieBrush b, YingJieFrames.LuoImpact f) {
        // age drives every stage of the impact; the factors below are staggered so the flash, seal
        // ring and blossom peak and fade at different times.
        float age = f.age();
        Vec3 pos = f.position();
        YingJieShapes.Local lc = YingJieShapes.Local.along(pos, f.direction());
        // flushA falls from full as the smooth argument age/5 goes from 0 to 1, so the initial
        // flash is gone by age 5.
        float flushA = 1f - YingJieBrush.smooth(age / 5f);
        // blossomT is the shared expansion curve for the ground circles and needles, completing
        // when age/10 reaches 1.
        float blossomT = YingJieBrush.easeOut(age / 10f);
        // guideA starts fading at age 5 and finishes at age 16, since (age - 5)/11 reaches 1
        // there; circles, needles and particles all share it.
        float guideA = 1f - YingJieBrush.smooth((age - 5f) / 11f);

        // 瞬明
        b.sprite(b.glow, pos, 0.7 + 0.9 * flushA, IVORY, 0.85f * flushA);
        // A wide, faint glow (size 3.0) under the bright core sprite, both scaled only by flushA.
        b.sprite(b.glow, pos, 3.0, JADE, 0.30f * flushA);

        // 印圈
        float ringT = YingJieBrush.easeOutBack(age / 6f);
        // The seal ring billboard scales with easeOutBack(age/6), turns by 0.04 per age unit, and
        // fades over ages 3 to 14.
        b.textureBillboard(YingJieTexture.SEAL_RING, YingJieBrush.Blend.ADDITIVE, pos, 2.3 * ringT, 2.3 * ringT, age * 0.04, ART, 0.9f * (1f - YingJieBrush.smooth((age - 3f) / 11f)));
        // Two horizontal circles expand together: the first grows from radius 0.4 to 3.0 as
        // blossomT goes 0 to 1 while its width thins from 0.14 to 0.056; the second, gold one
        // grows from 0.3 to 2.5 at a fixed width.
        b.circle(b.glow, pos, YingJieBrush.X, YingJieBrush.Z, 0.4 + 2.6 * blossomT, 0.14 * (1 - blossomT * 0.6), JADE, 0.75f * guideA);
        b.circle(b.glow, pos, YingJieBrush.X, YingJieBrush.Z, 0.3 + 2.2 * blossomT, 0.045, GOLD, 0.7f * guideA);
        // This circle lies in the plane spanned by lc.x() and lc.y(), across the impact direction
        // rather than on the ground, and grows from radius 0.25 to 1.75.
        b.circle(b.glow, pos, lc.x(), lc.y(), 0.25 + 1.5 * blossomT, 0.05, GOLD_LIGHT, 0.8f * guideA);

        // 金针外放
        for (int i = 0; i < 8; i++) {
            // Eight needles at 45° spacing, each shifted by 0.3 times YingJieBrush.hash(f.seed(),
            // i), so the jitter is keyed on the impact's seed and the needle index.
            double ang = (float) Math.PI * 2 * i / 8.0 + YingJieBrush.hash(f.seed(), i) * 0.3;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Each needle starts at 0.5 + 2.0·blossomT and is 0.55·(1 - blossomT) long, so needles
            // ride outward while shortening; at blossomT = 1 both ends meet at radius 2.5 and the
            // needle has no length.
            double inner = 0.5 + 2.0 * blossomT;
            Vec3 tip = pos.m_82549_(dir.m_82490_(inner + 0.55 * (1 - blossomT)));
            b.line(b.glow, pos.m_82549_(dir.m_82490_(inner)), tip, 0.035, GOLD, 0.8f * guideA);
        }

        // 粒子外散
        for (int i = 0; i < 7; i++) {
            // Particle directions use hash keys 20+i, 30+i and 40+i, so they never share keys with
            // the needles (0–7); the middle component is 0.3 plus a hash value, biasing particles
            // upward.
            Vec3 dir = new Vec3(YingJieBrush.signedHash(f.seed(), 20 + i), 0.3 + YingJieBrush.hash(f.seed(), 30 + i), YingJieBrush.signedHash(f.seed(), 40 + i)).m_82541_();
            // All seven particles move the same distance, 0.3 + 2.4·easeOut(age/12), along their
            // own directions; only the direction differs between them.
            Vec3 p = pos.m_82549_(dir.m_82490_(0.3 + 2.4 * YingJieBrush.easeOut(age / 12f)));
            // Each particle is two sprites: a larger soft one and a small bright centre at full
            // guideA.
            b.sprite(b.glow, p, 0.12, JADE_LIGHT, 0.8f * guideA);
            b.sprite(b.glow, p, 0.05, IVORY, guideA);
        }
    }

    // ========================================================================
    // 并境
    // ========================================================================
    @Override
    public void bingJie(YingJieBrush b, YingJieFrames.BingJie f) {
        // t is the domain's progress and close its closing amount; age drives the opening and the
        // time-based motion.
        float age = f.age(), t = f.progress(), close = f.closing();
        // vis is the master opacity: the opening ramp over age 0–16 times a term that falls as
        // close rises, and nearly every element below is multiplied by it.
        float open = YingJieBrush.smooth(age / 16f), vis = open * (1 - YingJieBrush.smooth(close));
        // Once vis is effectively zero, nothing of the domain is drawn at all, including the dome,
        // rising script and clouds.
        if (vis <= 0.003f) return;
        // The ground layers are stacked at small fixed lifts (0.05, then +0.004, +0.008, +0.012,
        // +0.016, +0.02), so coplanar textures never share the same height and draw in a stable
        // order.
        Vec3 ground = f.center().m_82520_(0, 0.05, 0);
        // depth (the frame's layer count) speeds up the glyph and character rotation, brightens
        // the dome and adds clouds.
        int depth = f.layers();
        // surge stays 1 until t passes 2/3, then climbs linearly by 4.5 per unit of t; at t = 1 it
        // reaches 1 + (1/3)·4.5 = 2.5. Values above 1 brighten the halos and glyphs and enable the
        // gold overlays.
        float surge = t > 0.6666667f ? 1f + (t - 0.6666667f) * 3f * 1.5f : 1f;
        // earlyApex is t/0.5 through clamp01, so with t at 0.5 the argument is already 1; it
        // sequences the seven ancient glyphs in.
        float earlyApex = YingJieBrush.clamp01(t / 0.5f);
        // Viewers whose distance is under 56 get the full rising-script density; farther viewers
        // get every other strip.
        boolean near = f.distance() < 56;

        // 地面：玉界开与收
        b.ring(b.glow, ground, YingJieBrush.X, YingJieBrush.Z, 8.4, 10, 0, (float) Math.PI * 2, JADE, 0f, JADE, 0.10f * vis);
        // Two rings meet at radius 10: the inner one (8.4–10) ramps alpha from 0 up to 0.10 and
        // the outer one (10–11.2) ramps it back down, forming a soft band that peaks at the domain
        // edge.
        b.ring(b.glow, ground, YingJieBrush.X, YingJieBrush.Z, 10, 11.2, 0, (float) Math.PI * 2, JADE, 0.10f * vis, JADE, 0f);
        // A faint ground disc of radius 7 fills the interior under the halos.
        b.groundDisc(b.glow, ground, 7, JADE_DEEP, 0.07f * vis, 0f);

        // 两层光环
        double occupied = 10 * (0.86 + 0.14 * YingJieBrush.easeOutBack(open)) * (1 + 0.06 * close);
        // The halo radii move in opposite directions while opening: occupied starts at 10·0.86 =
        // 8.6 and grows toward 10, natural starts at 9·1.12 = 10.08 and shrinks toward 9, and
        // closing widens them by up to 6% and 4%.
        double natural = 9 * (1.12 - 0.12 * YingJieBrush.easeOut(open)) * (1 + 0.04 * close);
        // Both halo alphas come from the same oscillator, the second shifted by π, so one halo
        // brightens while the other dims; surge then multiplies both.
        float organicTurn = 0.4f + (Mth.m_14031_(age * 0.05f) + 1) * 0.1f;
        float mechanicalStep = 0.5f + Mth.m_14031_(age * 0.05f + (float) Math.PI) * 0.1f;
        b.textureGround(YingJieTexture.HALO_DASHED, YingJieBrush.Blend.ADDITIVE, ground, occupied, 0, ART, YingJieBrush.clamp01(organicTurn * surge) * vis);
        b.textureGround(YingJieTexture.HALO_DOUBLE, YingJieBrush.Blend.ADDITIVE, ground.m_82520_(0, 0.004, 0), natural, 0, ART, YingJieBrush.clamp01(mechanicalStep * surge) * vis);
        // During the surge a gold copy of the dashed halo is added; (surge - 1)/1.5 maps surge
        // 1–2.5 to 0–1, so its alpha grows from 0 at t = 2/3 to 0.35 at t = 1.
        if (surge > 1f) b.textureGround(YingJieTexture.HALO_DASHED, YingJieBrush.Blend.ADDITIVE, ground.m_82520_(0, 0.008, 0), occupied, 0, GOLD_LIGHT, 0.35f * ((surge - 1) / 1.5f) * vis);

        // 环界古文
        drawAncientTexts(b, ground.m_82520_(0, 0.012, 0), age, earlyApex, surge, close, depth, vis);

        // 阵眼：并字
        double rot = -Math.toRadians(age * (0.05 + depth * 0.02));
        // The character shrinks to 65% of 8.5 as the closing factor completes.
        double charRadius = 8.5 * (1 - 0.35 * YingJieBrush.smooth(close));
        b.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, ground.m_82520_(0, 0.016, 0), charRadius, rot, ART, YingJieBrush.clamp01(surge) * vis);
        // The gold flash combines an opening flash that fades out over ages 0–22 with a second
        // term from Mth.m_14031_ of π·close during closing.
        float flash = (1 - YingJieBrush.smooth(age / 22f)) * 0.9f + Mth.m_14031_((float) Math.PI * close) * 0.8f;
        if (flash > 0.01f) {
            b.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, ground.m_82520_(0, 0.02, 0), charRadius, rot, GOLD_LIGHT, flash);
        }
        // flash is reused for the vertical beam, which fades out over the first 12 age units.
        flash = 1 - YingJieBrush.smooth(age / 12f);
        if (flash > 0.01f) {
            b.line(b.glow, ground, ground.m_82520_(0, 7, 0), 0.1 + 0.5 * flash, JADE, 0.5f * flash);
            b.line(b.glow, ground, ground.m_82520_(0, 6, 0), 0.12, IVORY, 0.9f * flash);
        }
        // Ring pulses repeat every 30 age units: march is the cycle index and marchAge the time
        // within the cycle. The first cycle (march 0) draws none, each pulse lasts 18 units, and
        // none start after the duration. For example, age 47 gives march 1 and marchAge 17, so
        // marchT ≈ 0.94; age 50 gives marchAge 20, past 18, so no ring.
        int march = (int) (age / 30f);
        float marchAge = age - march * 30f;
        if (march >= 1 && marchAge < 18f && age <= f.duration()) {
            float marchT = marchAge / 18f;
            // The pulse radius runs from 1 to 10.2 as marchT goes 0 to 1, reaching just past the
            // domain edge at 10, while its width and alpha shrink.
            double marchR = 1 + 9.2 * YingJieBrush.easeOut(marchT);
            b.circle(b.glow, ground.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, marchR, 0.22 * (1 - marchT) + 0.04, JADE, 0.55f * (1 - marchT) * vis);
            b.circle(b.glow, ground.m_82520_(0, 0.035, 0), YingJieBrush.X, YingJieBrush.Z, marchR * 0.94, 0.04, GOLD_LIGHT, 0.6f * (1 - marchT) * vis);
        }

        // The dome is centred on the raw centre rather than the lifted ground point, so its base
        // ring sits at +0.06.
        drawDome(b, f.center(), age, depth, open, close, vis);
        // density 0.5 makes drawRisingScript skip odd slots.
        drawRisingScript(b, f, near ? 1f : 0.5f, vis);
        drawArrayClouds(b, f, vis);
    }

    /**
     * Places seven ancient-text glyphs evenly on a ring of radius 6.5 that shrinks to 6.5·0.3 =
     * 1.95 as the closing factor completes, turning at 0.08 + depth·0.10 degrees per age unit.
     * spell sequences their entry: glyph i fades in as spell·7 - i goes from 0 to 1.
     */
    private static void drawAncientTexts(YingJieBrush b, Vec3 center, float age, float spell, float surge, float close, int depth, float vis) {
        double spin = Math.toRadians(age * (0.08 + depth * 0.10));
        double ringR = 6.5 * (1 - 0.7 * YingJieBrush.smooth(close));
        double size = 1.45;
        // With spell = t/0.5 from bingJie, spell7 equals 14t, so glyph i starts at t = i/14 and is
        // fully in at t = (i + 1)/14; the last glyph completes at t = 0.5.
        float spell7 = spell * 7;
        for (int i = 0; i < 7; i++) {
            // Once spell reaches 1, every glyph is held at full amount regardless of its index.
            float amount = spell >= 1f ? 1f : YingJieBrush.clamp01(spell7 - i);
            if (amount <= 0.01f) continue;
            // Each glyph enters up to 25% larger and settles to normal size; the smooth argument
            // amount·1.6 - 0.3 reaches 1 at amount ≈ 0.81.
            float scale = 1f + 0.25f * (1f - YingJieBrush.smooth(amount * 1.6f - 0.3f));
            double ang = (float) Math.PI * 2 * i / 7.0 + spin;
            Vec3 p = center.m_82520_(Math.cos(ang) * ringR, 0, Math.sin(ang) * ringR);
            // normal points from the glyph back toward the ring centre and right is horizontal and
            // perpendicular to it; the plane's second axis is normal negated, the outward radial
            // direction.
            Vec3 normal = new Vec3(-Math.cos(ang), 0, -Math.sin(ang));
            Vec3 right = new Vec3(-normal.f_82481_, 0, normal.f_82479_);
            b.texturePlane(YingJieTexture.ancientText(i), YingJieBrush.Blend.ADDITIVE, p, right, normal.m_82490_(-1), size * scale, size * scale, ART, YingJieBrush.clamp01(amount * surge) * vis);
            // The gold flash is strongest as a glyph appears and is gone once amount·2 reaches 1,
            // half-way through its fade-in.
            float flash = 1 - YingJieBrush.smooth(amount * 2f);
            // Gold entry flashes are drawn only while glyphs are still being spelled in (spell
            // below 1).
            if (spell < 1f && flash > 0.01f) {
                b.texturePlane(YingJieTexture.ancientText(i), YingJieBrush.Blend.ADDITIVE, p.m_82520_(0, 0.003, 0), right, normal.m_82490_(-1), size * scale, size * scale, GOLD_LIGHT, flash * vis);
            }
            // During the surge each glyph gets a gold sprite just above it whose alpha scales with
            // surge - 1.
            if (surge > 1f) b.sprite(b.glow, p.m_82520_(0, 0.1, 0), 0.9, GOLD, 0.12f * (surge - 1) * vis);
        }
    }

    /**
     * Builds the upper hemisphere of radius 10 as latitude bands of 32 quads each, growing upward
     * from the equator as cap rises over ages 0–24 and sinking back as close grows. Only bands
     * below the current cap are drawn.
     */
    private static void drawDome(YingJieBrush b, Vec3 center, float age, int depth, float open, float close, float vis) {
        // 球形穹顶的球坐标网
        int parallels = 16, meridians = 32;
        float cap = YingJieBrush.smooth(age / 24f) * (1f - YingJieBrush.smooth(close));
        // rows comes from Mth.m_14167_ of the fractional band count; when it is 0 the dome and its
        // base ring are both skipped.
        int rows = Mth.m_14167_(parallels * cap);
        if (rows <= 0) return;
        // Dome opacity rises with layer count: 0.10 + 0.05 per layer, times vis.
        float domeA = (0.10f + depth * 0.05f) * vis;
        // u0 and v0 scroll the texture horizontally and vertically over time; taking the remainder
        // of 1 keeps the offsets in the 0–1 range.
        double u0 = (age * 0.005) % 1, v0 = (age * 0.010) % 1;
        double r = 10;
        for (int m = 0; m < rows; m++) {
            // la and lb are the band's lower and upper latitudes, splitting π/2 into 16 equal
            // steps from the equator to the pole.
            double la = (float) Math.PI / 2 * m / parallels, lb = (float) Math.PI / 2 * (m + 1) / parallels;
            // edge is 1 - sin² of the band's middle latitude, so bands fade toward the pole: band
            // 0 (middle ≈ 0.049 rad) gives edge ≈ 0.998, band 15 (middle ≈ 1.522 rad) gives edge ≈
            // 0.0024.
            double edge = 1 - Math.sin((la + lb) * 0.5) * Math.sin((la + lb) * 0.5);
            // The topmost drawn band is scaled by the fractional part of parallels·cap, so the
            // dome's edge rises smoothly; for example cap 0.4 gives 6.4 bands, and band 6 drawn as
            // the last row gets factor 0.4.
            float aa = domeA * (float) edge * (m == rows - 1 ? parallels * cap - m : 1f);
            if (aa <= 0.004f) continue;
            // v coordinates run from 0.5 at the equator to 1.0 at the pole, so the dome uses the
            // upper half of the texture, shifted by v0.
            float vf = (float) ((parallels + m) / (double) (parallels * 2) + v0);
            float vl = (float) ((parallels + m + 1) / (double) (parallels * 2) + v0);
            for (int k = 0; k < meridians; k++) {
                double lo0 = (float) Math.PI * 2 * k / meridians, lo1 = (float) Math.PI * 2 * (k + 1) / meridians;
                b.texture(YingJieTexture.WAVE_DOME, YingJieBrush.Blend.TRANSLUCENT,
                    sphere(center, r, la, lo0), sphere(center, r, la, lo1),
                    sphere(center, r, lb, lo1), sphere(center, r, lb, lo0),
                    (float) (k / (double) meridians + u0), vf, (float) ((k + 1) / (double) meridians + u0), vl,
                    ART, aa);
            }
        }
        // The base ring spans radius 9.4 to 10 and ramps alpha from 0 inside to 0.22 at the rim,
        // fading with cap as the dome recedes.
        b.ring(b.glow, center.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z, r - 0.6, r, 0, (float) Math.PI * 2, JADE, 0f, JADE_LIGHT, 0.22f * vis * cap);
    }

    /**
     * Returns the point at latitude la (0 at the equator, upward) and longitude lo on a sphere of
     * radius r about c.
     */
    private static Vec3 sphere(Vec3 c, double r, double la, double lo) {
        double cl = r * Math.cos(la);
        return c.m_82520_(cl * Math.cos(lo), r * Math.sin(la), cl * Math.sin(lo));
    }

    /**
     * Spawns rising script strips in slots two age units apart, each with a hashed lifetime,
     * position, climb speed and texture variant, so a slot looks the same on every frame for the
     * same seed.
     */
    private static void drawRisingScript(YingJieBrush b, YingJieFrames.BingJie f, float density, float vis) {
        // 升腾的文字条带，按稳定序号入场。
        float age = f.age();
        // stop caps the newest slot at the domain's duration, so no new strips begin once it ends,
        // while older strips finish their lives.
        float stop = Math.min(age, f.duration());
        // firstSlot skips slots begun more than 80 age units ago, bounding the loop.
        int firstSlot = Math.max(0, (int) ((age - 80f) / 2f));
        int lastSlot = (int) (stop / 2f);
        for (int s = firstSlot; s <= lastSlot; s++) {
            // At reduced density only even slots are drawn.
            if (density < 1f && (s & 1) == 1) continue;
            long rs = f.seed();
            // Each slot uses five hash keys, s·7 through s·7 + 4, so different slots and different
            // properties never share a key.
            float life = 40 + YingJieBrush.hash(rs, s * 7) * 40;
            // Slot s starts at age 2s; strips not yet started or past their lifetime are skipped.
            float since = age - s * 2f;
            if (since < 0 || since > life) continue;
            float t = since / life;
            // Fade rises over the first quarter of life, holds until the half-way point, then
            // falls linearly to 0; for example t = 0.75 gives 1 - 0.25/0.5 = 0.5.
            float fade = t < 0.25f ? t / 0.25f : (t > 0.5f ? 1 - (t - 0.5f) / 0.5f : 1f);
            double ang = YingJieBrush.hash(rs, s * 7 + 1) * ((float) Math.PI * 2);
            double radius = YingJieBrush.hash(rs, s * 7 + 2) * 10;
            double climb = 0.015 + YingJieBrush.hash(rs, s * 7 + 3) * 0.2;
            // A strip starts at height 1.6 above the centre, within a hashed radius of up to 10
            // times the hash value, and climbs steadily with climb·since.
            Vec3 p = f.center().m_82520_(Math.cos(ang) * radius, 0.1 + climb * since + 1.5, Math.sin(ang) * radius);
            Vec3[] axes = b.upright(p);
            int variant = (int) (YingJieBrush.hash(rs, s * 7 + 4) * 3);
            b.texturePlane(YingJieTexture.scriptStrip(variant), YingJieBrush.Blend.ADDITIVE, p, axes[0], axes[1].m_82490_(-1), 0.75, 1.5, WORD, fade * vis);
        }
    }

    /**
     * Places 8 + layers cloud planes on horizontal circles around the centre, each with a hashed
     * radius, start angle, height, speed, direction, size and texture, all fading in and out over
     * the domain's duration.
     */
    private static void drawArrayClouds(YingJieBrush b, YingJieFrames.BingJie f, float vis) {
        int cloudCount = 8 + f.layers();
        float duration = f.duration(), age = f.age();
        for (int s = 0; s < cloudCount; s++) {
            // The seed is offset by 91 so these hash keys differ from those used for the rising
            // script, which also reads the frame seed.
            long rs = f.seed() + 91L;
            double startR = 7 + YingJieBrush.hash(rs, s * 5) * 3;
            double startA = YingJieBrush.hash(rs, s * 5 + 1) * ((float) Math.PI * 2);
            double startY = 1 + YingJieBrush.hash(rs, s * 5 + 2) * 2;
            // Angular speed is divided by startR + 1, so wider orbits turn more slowly; for
            // example startR 8 and a hash of 0.5 give 0.7/9 ≈ 0.078 degrees per age unit.
            double speed = Math.toRadians((0.5 + YingJieBrush.hash(rs, s * 5 + 3) * 0.4) / (startR + 1));
            double dir = YingJieBrush.hash(rs, s * 5 + 4) < 0.5f ? 1 : -1;
            double size = 2.1 + YingJieBrush.hash(rs, s * 5 + 5) * 1.8;
            // The fade rises over the first 20% of the duration and falls over the last 20%.
            float t = YingJieBrush.clamp01(age / duration);
            float fade = t < 0.2f ? t / 0.2f : (t > 0.8f ? 1 - (t - 0.8f) / 0.2f : 1f);
            // After the duration ends the clouds disappear outright instead of holding the clamped
            // end value.
            if (age > duration) fade = 0f;
            fade *= vis;
            if (fade <= 0.01f) continue;
            // dir is +1 or -1 from a hash, so about half the clouds orbit each way.
            double ang = startA + dir * speed * age;
            Vec3 p = f.center().m_82520_(Math.cos(ang) * startR, startY, Math.sin(ang) * startR);
            // The cloud plane faces outward along its radial direction and stands with its second
            // axis along UP negated.
            Vec3 normal = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 right = new Vec3(-normal.f_82481_, 0, normal.f_82479_);
            b.texturePlane(YingJieTexture.cloud((int) (YingJieBrush.hash(rs, s * 5 + 6) * 4)), YingJieBrush.Blend.TRANSLUCENT, p, right, YingJieBrush.UP.m_82490_(-1), size * 0.5, size * 0.5, 0xFFFFFF, fade);
        }
    }

    // ========================================================================
    // 迅雷劲 · 三式
    // ========================================================================
    @Override
    public void combo(YingJieBrush b, YingJieFrames.Combo f) {
        // Steps 0 and 1 share the arc drawing, step 1 mirrored; step 2 is the lunge; any other
        // step value falls through to the finishing gate effect.
        switch (f.step()) {
            case 0, 1 -> comboArc(b, f);
            case 2 -> comboLunge(b, f);
            default -> comboHeavenGate(b, f);
        }
    }

    /**
     * Draws a horizontal sweeping crescent whose visible span runs from tail to head along an arc
     * from start to end. Step 1 reverses the direction and changes reach, arch and height, so the
     * two swings mirror each other.
     */
    private static void comboArc(YingJieBrush b, YingJieFrames.Combo f) {
        float t = f.progress();
        boolean reverse = f.step() == 1;
        Vec3 forward = f.forward();
        Vec3 side = YingJieBrush.right(forward);
        double reach = reverse ? 3.0 : 2.6;
        double arch = reverse ? -0.22 : 0.3;
        Vec3 center = f.origin().m_82520_(0, reverse ? 0.95 : 1.1, 0).m_82549_(forward.m_82490_(0.3));
        // The reversed swing sweeps from -1.4 to 1.48 instead of 1.3 to -1.3, so it travels the
        // other way and a little further.
        double start = reverse ? -1.4 : 1.3, end = reverse ? 1.48 : -1.3;
        // head reaches the end of the arc by t = 0.30 while tail chases it from t = 0.26 to 0.88,
        // so the slash is drawn in front and erased from behind.
        float head = YingJieBrush.easeOut(t / 0.30f), tail = YingJieBrush.smooth((t - 0.26f) / 0.62f);
        // out keeps the whole slash at full opacity until t = 0.55, then fades it to 0 by t = 1.
        float out = 1f - YingJieBrush.smooth((t - 0.55f) / 0.45f);
        // Three layered crescents share the same span: a wide dim outer band (0.62), a gold middle
        // (0.21) and a bright core (0.06), each slightly inside the last (reach, reach - 0.02,
        // reach - 0.05).
        YingJieShapes.crescent(b, b.glow, center, forward, side, YingJieBrush.UP, reach, arch, start, end, head, tail, 0.62, JADE, JADE_DEEP, 0.38f * out, 32);
        YingJieShapes.crescent(b, b.glow, center, forward, side, YingJieBrush.UP, reach - 0.02, arch, start, end, head, tail, 0.21, GOLD, GOLD, 0.9f * out, 32);
        YingJieShapes.crescent(b, b.glow, center, forward, side, YingJieBrush.UP, reach - 0.05, arch, start, end, head, tail, 0.06, IVORY, GOLD_LIGHT, out, 32);
        float resonanceA = YingJieBrush.easeOut((t - 0.08f) / 0.34f);
        // The resonance arc sits slightly above or below the main slash, at 80% reach and 1.4
        // times the arch; its tail is at least resonanceA - 0.55, so its visible span never
        // exceeds 0.55 of the arc.
        YingJieShapes.crescent(b, b.glow, center.m_82520_(0, reverse ? 0.18 : -0.16, 0), forward, side, YingJieBrush.UP, reach * 0.80, arch * 1.4, start, end, resonanceA, Math.max(tail, resonanceA - 0.55f), 0.06, JADE_LIGHT, JADE, 0.50f * out, 24);

        // A flat (arch 0) faint copy just above the ground acts as the slash's ground shadow.
        Vec3 low = f.origin().m_82520_(0, 0.04, 0).m_82549_(forward.m_82490_(0.3));
        YingJieShapes.crescent(b, b.glow, low, forward, side, YingJieBrush.UP, reach * 0.95, 0, start, end, head, tail, 0.35, JADE, JADE_DEEP, 0.14f * out, 24);
        // Nine tick lines are spaced evenly at ratios (i + 0.5)/9 along the arc and drawn only
        // where the ratio lies between tail and head, so ticks appear and vanish with the slash.
        for (int i = 0; i < 9; i++) {
            float ratio = (i + 0.5f) / 9f;
            if (ratio > head || ratio < tail) continue;
            double ang = Mth.m_14139_(ratio, start, end);
            Vec3 inner = YingJieShapes.flatArcPoint(center, forward, side, YingJieBrush.UP, ang, reach + 0.24, arch);
            // Ticks start just beyond the slash at reach + 0.24 and reach out to +0.60 or +0.44,
            // alternating long and short.
            Vec3 outer = YingJieShapes.flatArcPoint(center, forward, side, YingJieBrush.UP, ang, reach + (i % 2 == 0 ? 0.60 : 0.44), arch);
            b.line(b.glow, inner, outer, 0.032, GOLD, 0.80f * out);
        }
        Vec3 tip = YingJieShapes.flatArcPoint(center, forward, side, YingJieBrush.UP, Mth.m_14139_(head, start, end), reach, arch);
        // The tip glint fades between t = 0.24 and 0.44, around when head finishes.
        float tipA = 1f - YingJieBrush.smooth((t - 0.24f) / 0.20f);
        b.sprite(b.glow, tip, 0.50, IVORY, 0.8f * tipA);
        b.glint(b.glow, tip, 0.8, 4, 0.3, GOLD_LIGHT, 0.75f * tipA);
    }

    /**
     * Draws a straight thrust from chest height toward f.reach() ahead: a growing beam, focus
     * rings at the origin, three ghost spears along the path, staggered rings and a crossing flare
     * at the end.
     */
    private static void comboLunge(YingJieBrush b, YingJieFrames.Combo f) {
        float t = f.progress();
        Vec3 forward = f.forward();
        Vec3 center = f.origin().m_82520_(0, 1.0, 0);
        Vec3 end = center.m_82549_(forward.m_82490_(f.reach()));
        // lunge brings the tip to the end by t = 0.22; out holds until t = 0.45 and then fades the
        // beam to 0 by t = 1.
        float lunge = YingJieBrush.easeOut(t / 0.22f), out = 1f - YingJieBrush.smooth((t - 0.45f) / 0.55f);
        Vec3 tip = center.m_165921_(end, lunge);
        // Each beam layer uses different start and end widths and alphas, brighter toward the tip.
        b.line(b.glow, center, tip, 0.26, 0.050, JADE_DEEP, 0.1f * out, JADE, 0.32f * out);
        b.line(b.glow, center, tip, 0.09, 0.030, GOLD, 0.30f * out, GOLD, 0.85f * out);
        b.line(b.glow, center, tip, 0.028, 0.020, IVORY, 0.4f * out, IVORY, out);
        float focusA = 1f - YingJieBrush.smooth((t - 0.10f) / 0.30f);
        YingJieShapes.Local lc = YingJieShapes.Local.along(center, forward);
        // Both focus rings lie across the thrust direction and expand over the first 18% of
        // progress; the second sits 0.06 behind the first and is smaller.
        b.circle(b.glow, center, lc.x(), lc.y(), 0.2 + 1.1 * YingJieBrush.easeOut(t / 0.18f), 0.05, GOLD, 0.85f * focusA);
        b.circle(b.glow, center.m_82546_(forward.m_82490_(0.06)), lc.x(), lc.y(), 0.14 + 0.72 * YingJieBrush.easeOut(t / 0.18f), 0.025, JADE_LIGHT, 0.7f * focusA);

        // Three ghost spears sit at 30%, 54% and 78% of the path, appearing at t = 0.05, 0.10 and
        // 0.15; each fades in over 0.18 and out over 0.35 starting 0.20 after its start.
        for (int i = 0; i < 3; i++) {
            float sa = 0.05f + i * 0.05f;
            float spearA = YingJieBrush.smooth((t - sa) / 0.18f) * (1f - YingJieBrush.smooth((t - sa - 0.20f) / 0.35f));
            if (spearA <= 0.01f) continue;
            // The frame is scaled to 70% and then the cross-section alone by spearA, so the ghosts
            // thicken in without changing length.
            drawLuoSpear(b, YingJieShapes.Local.along(center.m_165921_(end, 0.30 + i * 0.24), forward)
                .scaled(0.7, 0.7, 0.7).scaled(spearA, spearA, 1));
        }
        // Rings sit at 1/5 to 4/5 of the path, starting 0.055 apart in progress, alternating gold
        // and light jade.
        for (int i = 1; i <= 4; i++) {
            float ringStart = i * 0.055f;
            float ringT = YingJieBrush.easeOut((t - ringStart) / 0.28f);
            float ringA = 1f - YingJieBrush.smooth((t - ringStart - 0.14f) / 0.30f);
            if (ringT <= 0 || ringA <= 0) continue;
            Vec3 position = center.m_165921_(end, i / 5.0);
            b.circle(b.glow, position, lc.x(), lc.y(), 0.18 + 0.8 * ringT, 0.03, i % 2 == 0 ? GOLD : JADE_LIGHT, 0.6f * ringA * out);
        }
        // The finisher flare rises from t = 0.14 to 0.34 and fades from 0.42 to 0.82.
        float finisherA = YingJieBrush.smooth((t - 0.14f) / 0.20f) * (1f - YingJieBrush.smooth((t - 0.42f) / 0.40f));
        if (finisherA > 0.01f) {
            Vec3 sideDir = YingJieBrush.right(forward);
            // rise and fall tilt the side direction upward by 0.7 in opposite senses, so the two
            // 2.2-long lines cross at the endpoint in an X.
            Vec3 rise = sideDir.m_82549_(YingJieBrush.UP.m_82490_(0.7)).m_82541_();
            Vec3 fall = sideDir.m_82490_(-1).m_82549_(YingJieBrush.UP.m_82490_(0.7)).m_82541_();
            b.line(b.glow, end.m_82546_(rise.m_82490_(1.1)), end.m_82549_(rise.m_82490_(1.1)), 0.05, GOLD, 0.9f * finisherA);
            b.line(b.glow, end.m_82546_(fall.m_82490_(1.1)), end.m_82549_(fall.m_82490_(1.1)), 0.05, JADE_LIGHT, 0.8f * finisherA);
            b.sprite(b.glow, end, 0.8, IVORY, 0.5f * finisherA);
        }
    }

    /**
     * Draws a seal ring standing 3.55 ahead and 1.72 up, a vertical line traced downward through
     * it, two mirrored wing sweeps, and a large character stamped on the ground 3.6 ahead with
     * expanding circles and rays.
     */
    private static void comboHeavenGate(YingJieBrush b, YingJieFrames.Combo f) {
        float t = f.progress();
        Vec3 forward = f.forward(), side = YingJieBrush.right(forward);
        Vec3 summon = f.origin().m_82549_(forward.m_82490_(3.55)).m_82520_(0, 1.72, 0);
        // seal drives the ring size over the first 20%; seal2 fades the ring group between t =
        // 0.62 and 1.
        float seal = YingJieBrush.easeOutBack(t / 0.20f), seal2 = 1f - YingJieBrush.smooth((t - 0.62f) / 0.38f);
        // sealR grows from 0.3 to 2.6 as seal goes from 0 to 1; the ring texture's alpha uses seal
        // through clamp01, while the radius uses seal directly.
        double sealR = 0.3 + 2.3 * seal;
        b.texturePlane(YingJieTexture.SEAL_RING, YingJieBrush.Blend.ADDITIVE, summon, side, YingJieBrush.UP.m_82490_(-1), sealR * 1.2, sealR * 1.2, ART, 0.95f * seal2 * YingJieBrush.clamp01(seal));
        b.circle(b.glow, summon, side, YingJieBrush.UP, sealR, 0.09, JADE, 0.4f * seal2);
        b.circle(b.glow, summon, side, YingJieBrush.UP, sealR * 0.72, 0.045, GOLD, 0.8f * seal2);
        b.sprite(b.glow, summon, sealR * 0.5, JADE_LIGHT, 0.18f * seal2);
        float traceT = YingJieBrush.easeOut((t - 0.07f) / 0.20f), trace2 = 1f - YingJieBrush.smooth((t - 0.30f) / 0.45f);
        // The trace runs from 5.25 above the seal (pulled 0.45 back) to 2.42 below it (pushed 0.28
        // forward), so the line leans slightly as it falls.
        Vec3 trunkTop = summon.m_82520_(0, 5.25, 0).m_82546_(forward.m_82490_(0.45));
        Vec3 trunkLow = summon.m_82492_(0, 2.42, 0).m_82549_(forward.m_82490_(0.28));
        if (traceT > 0) {
            // The traced line always starts at trunkTop and its lower end moves toward trunkLow as
            // traceT grows, so it draws from top to bottom.
            Vec3 trace = trunkTop.m_165921_(trunkLow, traceT);
            b.line(b.glow, trunkTop, trace, 0.45, JADE, 0.25f * trace2);
            b.line(b.glow, trunkTop, trace, 0.17, GOLD, 0.85f * trace2);
            b.line(b.glow, trunkTop, trace, 0.05, IVORY, trace2);
        }
        float growT = YingJieBrush.easeOut((t - 0.14f) / 0.20f);
        // The two sweeps use mirrored tilts (+42° and -42°) and opposite ranges (-1.2 to 1.2 and
        // 1.2 to -1.2), giving symmetric wings.
        YingJieShapes.sweep(b, b.glow, summon, side, YingJieBrush.UP, forward, 3.05, 0.72, Math.toRadians(42), 0.10, -1.2, 1.2, growT, 0f, 0.07, JADE_LIGHT, JADE, 0.75f * trace2, 24);
        YingJieShapes.sweep(b, b.glow, summon, side, YingJieBrush.UP, forward, 3.05, 0.72, Math.toRadians(-42), 0.10, 1.2, -1.2, growT, 0f, 0.05, GOLD_LIGHT, GOLD, 0.75f * trace2, 24);
        float bodyT = YingJieBrush.easeOut((t - 0.16f) / 0.32f), body2 = 1f - YingJieBrush.smooth((t - 0.42f) / 0.42f);
        Vec3 bodyCenter = f.origin().m_82549_(forward.m_82490_(3.6)).m_82520_(0, 0.06, 0);
        if (bodyT > 0) {
            // The character's radius follows easeOutBack(bodyT·1.4), whose argument reaches 1 at
            // bodyT ≈ 0.71, ahead of bodyT itself.
            double r = 3.4 * YingJieBrush.easeOutBack(bodyT * 1.4f);
            // Math.atan2 of the forward vector's two components plus π/2 turns the ground
            // character to match the player's facing.
            b.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, bodyCenter, r, Math.atan2(forward.f_82481_, forward.f_82479_) + Math.PI / 2, ART, body2);
            // The gold overlay starts at full body2 and fades as bodyT approaches 1.
            b.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, bodyCenter.m_82520_(0, 0.004, 0), r, Math.atan2(forward.f_82481_, forward.f_82479_) + Math.PI / 2, GOLD_LIGHT, body2 * (1 - bodyT));
            // bw grows from 0.2 to 4.8 and sets both circle radii and ray lengths.
            double bw = 0.2 + 4.6 * bodyT;
            b.circle(b.glow, bodyCenter, YingJieBrush.X, YingJieBrush.Z, bw, 0.08, GOLD, 0.8f * body2);
            b.circle(b.glow, bodyCenter.m_82520_(0, 0.01, 0), YingJieBrush.X, YingJieBrush.Z, bw * 0.64, 0.035, JADE_LIGHT, 0.6f * body2);
            // Ten rays start at 20% of bw and reach 92% or 70% of it, alternating, each angle
            // jittered by 0.2 times a seed hash.
            for (int i = 0; i < 10; i++) {
                double ang = (float) Math.PI * 2 * i / 10.0 + YingJieBrush.hash(f.seed(), i) * 0.2;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                double r2 = bw * (i % 2 == 0 ? 0.92 : 0.70);
                b.groundStrip(b.glow, bodyCenter.m_82549_(dir.m_82490_(bw * 0.2)), bodyCenter.m_82549_(dir.m_82490_(r2)), 0.05, 0.01, IVORY, 0.7f * body2, JADE, 0f);
            }
        }
    }

    // ========================================================================
    // 赞
    // ========================================================================
    @Override
    public void gefa(YingJieBrush b, YingJieFrames.Gefa f) {
        // dur comes from gefaLife(), the effect's lifetime as defined by the parent family; the
        // fade is expressed as fractions of it.
        float age = f.age(), dur = gefaLife();
        Vec3 dir = f.forward(), right = YingJieBrush.right(dir);
        // front is a point 0.56 ahead of the feet at height 0.95, and every element is drawn in
        // the vertical plane through it spanned by right and UP.
        Vec3 front = f.feet().m_82549_(dir.m_82490_(0.56)).m_82520_(0, 0.95, 0);
        // bloom completes over the first 3 age units; fade holds until 45% of dur and reaches 0 at
        // dur, since (age - 0.45·dur)/(0.55·dur) = 1 at age = dur. With dur 20 it runs from age 9
        // to 20.
        float bloom = YingJieBrush.easeOut(age / 3f), fade = 1f - YingJieBrush.smooth((age - dur * 0.45f) / (dur * 0.55f));
        // A bright flash fades over the first 4 age units, independent of fade.
        float light = 0.55f * (1f - YingJieBrush.smooth(age / 4f));
        b.sprite(b.glow, front, 0.9, IVORY, light);
        b.circle(b.glow, front, right, YingJieBrush.UP, 0.62 * (0.7 + 0.3 * bloom), 0.05, JADE, 0.75f * fade);
        b.circle(b.glow, front, right, YingJieBrush.UP, 0.62 * (0.7 + 0.3 * bloom) + 0.14 * bloom, 0.02, GOLD, 0.6f * fade);
        // The cross arms grow to ±0.72 as bloom completes, one along right and one along UP.
        double hand = 0.72 * bloom;
        b.line(b.glow, front.m_82546_(right.m_82490_(hand)), front.m_82549_(right.m_82490_(hand)), 0.035, IVORY, 0.95f * fade);
        b.line(b.glow, front.m_82546_(YingJieBrush.UP.m_82490_(hand)), front.m_82549_(YingJieBrush.UP.m_82490_(hand)), 0.035, IVORY, 0.95f * fade);
        for (int i = 0; i < 8; i++) {
            // The extra π/8 rotates the eight ticks by 22.5°, so none lie on the cross arms at 0°,
            // 90°, 180° and 270°.
            double angle = (float) Math.PI * 2 * i / 8.0 + Math.PI / 8;
            Vec3 p = right.m_82490_(Math.cos(angle)).m_82549_(YingJieBrush.UP.m_82490_(Math.sin(angle)));
            double inner = 0.66 + 0.18 * bloom;
            b.line(b.glow, front.m_82549_(p.m_82490_(inner)), front.m_82549_(p.m_82490_(inner + 0.16)), 0.025, GOLD, 0.8f * fade);
        }
        // grow uses the whole lifetime, so the side strokes extend more slowly than the bloom.
        float grow = YingJieBrush.easeOut(age / dur);
        for (int side : new int[]{-1, 1}) {
            Vec3 tip = front.m_82549_(right.m_82490_(side * 0.7));
            // The two side strokes start 0.7 out on each side and extend farther out (0.9·grow)
            // and back (0.5·grow), fading from light jade to 0 alpha at the far end.
            b.line(b.glow, tip, tip.m_82549_(right.m_82490_(side * 0.9 * grow)).m_82546_(dir.m_82490_(0.5 * grow)), 0.04, 0.01, JADE_LIGHT, 0.7f * fade, JADE, 0f);
        }
    }

    // ========================================================================
    // 赞花
    // ========================================================================
    @Override
    public void flowers(YingJieBrush b, YingJieFrames.Flowers f) {
        // crowned switches to larger lotuses on a wider, higher and faster orbit and adds the
        // crown ring.
        boolean crowned = f.crowned();
        double radius = crowned ? 0.72 : 0.42, rise = crowned ? 3.05 : 2.35;
        float t = f.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of f.mask() selects lotus i, so each of the three can appear independently; a
            // mask of 0b101 shows the first and third.
            if ((f.mask() & (1 << i)) == 0) continue;
            // The lotuses sit 120° apart and orbit together, at 0.032 per time unit when crowned
            // and 0.021 otherwise.
            double angle = t * (crowned ? 0.032 : 0.021) + i * ((float) Math.PI * 2) / 3.0;
            Vec3 p = f.feet().m_82520_(Math.cos(angle) * radius, rise + Math.sin(t * 0.075 + i) * 0.08, Math.sin(angle) * radius);
            drawLotus(b, p, angle, crowned ? 0.30 : 0.22, FLOWER[i], crowned ? 0.95f : 0.78f);
            // A short vertical stem from 0.22 below each lotus to 0.04 above its base.
            b.line(b.glow, p.m_82520_(0, -0.22, 0), p.m_82520_(0, 0.04, 0), 0.02, FLOWER[i], 0.55f);
        }
        if (crowned) {
            Vec3 crown = f.feet().m_82520_(0, 2.88, 0);
            // The crown circle lies at 2.88 above the feet, just under the crowned lotus height of
            // 3.05.
            b.circle(b.glow, crown, YingJieBrush.X, YingJieBrush.Z, 0.95, 0.03, 0xE9FFF3, 0.55f);
            // Twelve short ticks between radii 0.88 and 1.02, taken from YingJieBrush.ground at
            // the crown, rotate slowly at 0.018 per time unit.
            for (int i = 0; i < 12; i++) {
                double angle = t * 0.018 + (float) Math.PI * 2 * i / 12.0;
                b.line(b.glow, YingJieBrush.ground(crown, 0.88, angle), YingJieBrush.ground(crown, 1.02, angle), 0.018, GOLD_LIGHT, 0.5f);
            }
        }
    }

    /**
     * Draws a lotus as two rings of six petal quads with a glow at the centre. angle sets the
     * petal orientation and size the outer petal length; the inner ring is 62% size, raised by
     * 0.05 and turned half a petal (30°) so its petals fall between the outer ones.
     */
    protected static void drawLotus(YingJieBrush b, Vec3 base, double angle, double size, int color, float alpha) {
        for (int ring = 0; ring < 2; ring++) {
            double scale = ring == 0 ? 1 : 0.62;
            double lift = ring * 0.05;
            for (int i = 0; i < 6; i++) {
                double petal = angle + (i + ring * 0.5) * ((float) Math.PI * 2) / 6.0;
                Vec3 outward = new Vec3(Math.cos(petal), 0, Math.sin(petal));
                Vec3 side = new Vec3(-outward.f_82481_, 0, outward.f_82479_);
                // Each petal runs from a root 14% of the way out to a tip at full length that is
                // also raised by 28% of the length, so petals tilt upward.
                Vec3 root = base.m_82549_(outward.m_82490_(size * 0.14 * scale)).m_82520_(0, lift, 0);
                Vec3 tip = base.m_82549_(outward.m_82490_(size * scale)).m_82520_(0, size * 0.28 * scale + lift, 0);
                // The petal's widest point is 45% of the way from root to tip, where the side
                // corners extend ±0.24·size·scale across the petal.
                Vec3 mid = root.m_165921_(tip, 0.45);
                // Corner alphas run 40% at the root, 70% at the sides and full at the tip, with
                // the tip in IVORY, so each petal brightens toward its point.
                b.quad(b.glow, root, color, alpha * 0.4f, mid.m_82549_(side.m_82490_(size * 0.24 * scale)), color, alpha * 0.7f,
                    tip, IVORY, alpha, mid.m_82546_(side.m_82490_(size * 0.24 * scale)), color, alpha * 0.7f);
            }
        }
        // A wide soft sprite under a small bright one forms the lotus heart, both lifted slightly
        // above the petal base.
        b.sprite(b.glow, base.m_82520_(0, 0.04, 0), size * 0.55, color, alpha * 0.45f);
        b.sprite(b.glow, base.m_82520_(0, 0.05, 0), size * 0.18, IVORY, alpha);
    }

    // ========================================================================
    // 破邪雷矛
    // ========================================================================
    @Override
    public void spear(YingJieBrush b, YingJieFrames.Spear f) {
        // The spear pulses in overall size by 0.025 times Mth.m_14031_(t·0.16), with all three
        // axes scaled equally so length and thickness change together.
        float t = f.age();
        float length = 1f + Mth.m_14031_(t * 0.16f) * 0.025f;
        YingJieShapes.Local lc = YingJieShapes.Local.along(f.position(), f.direction()).scaled(length, length, length);
        VertexConsumer g = b.glow;
        // The frustums run along local z from the butt near -3.18 to the head tip at 3.26: a
        // translucent sheath over the whole shaft, a gold and jade butt cap, three nested shaft
        // layers, then the head.
        YingJieShapes.frustum(b, g, lc, -2.78, 0.220, 1.80, 0.220, 0x1FEBAD, 0.16f);
        YingJieShapes.frustum(b, g, lc, -3.18, 0.008, -2.76, 0.230, GOLD, 0.96f);
        YingJieShapes.frustum(b, g, lc, -2.76, 0.230, -2.50, 0.130, 0x2EEBAD, 0.94f);
        YingJieShapes.frustum(b, g, lc, -3.10, 0.006, -2.60, 0.085, IVORY, 0.98f);
        YingJieShapes.frustum(b, g, lc, -2.58, 0.145, 1.50, 0.145, 0x0F7A61, 0.98f);
        YingJieShapes.frustum(b, g, lc, -2.55, 0.105, 1.47, 0.105, JADE, 0.98f);
        YingJieShapes.frustum(b, g, lc, -2.50, 0.047, 1.44, 0.047, IVORY, 1f);
        // Five gold bands along the shaft at z = -2.10, -1.32, -0.54, 0.24 and 1.02, each 0.10
        // long, with a thinner ivory band set inside each.
        for (int i = 0; i < 5; i++) {
            double x = -2.10 + i * 0.78;
            YingJieShapes.frustum(b, g, lc, x, 0.180, x + 0.10, 0.180, GOLD, 0.9f);
            YingJieShapes.frustum(b, g, lc, x + 0.025, 0.130, x + 0.075, 0.130, IVORY, 0.94f);
        }
        // Four guard blades at local z 1.46 turn slowly (0.012 per age unit) and reach from radius
        // 0.14 to 0.58.
        double spin = t * 0.012;
        for (int i = 0; i < 4; i++) {
            double ang = spin + i * ((float) Math.PI / 2);
            double c = Math.cos(ang), s = Math.sin(ang), px = -s, py = c, inner = 0.14, outer = 0.58, r = 1.46, w = 0.09;
            b.quad(b.glow, lc.at(c * inner + px * w, s * inner + py * w, r - 0.10), GOLD, 0.52f,
                lc.at(c * outer, s * outer, r), 0xF0FFF0, 0.98f, lc.at(c * inner - px * w, s * inner - py * w, r + 0.10),
                GOLD, 0.52f, lc.at(c * inner, s * inner, r), 0x14E0A3, 0.88f);
        }
        // The head is a gold collar from 1.38 to 1.72 followed by three overlapping cones: a solid
        // one, a bright core, and a wide faint halo reaching slightly farther (3.26).
        YingJieShapes.frustum(b, g, lc, 1.38, 0.18, 1.72, 0.30, GOLD, 0.96f);
        YingJieShapes.frustum(b, g, lc, 1.62, 0.34, 3.20, 0.006, 0x14D19E, 0.96f);
        YingJieShapes.frustum(b, g, lc, 1.72, 0.22, 3.15, 0.004, IVORY, 1f);
        YingJieShapes.frustum(b, g, lc, 1.78, 0.42, 3.26, 0.004, 0x4DFFC2, 0.32f);
        // A free spear gets a flickering rear trail behind the butt; an embedded one instead gets
        // qi-coloured rings near its rear.
        if (!f.embedded()) {
            float floating = 0.82f + Mth.m_14031_(t * 0.35f) * 0.08f;
            YingJieShapes.frustum(b, g, lc, -4.65, 0.004, -2.71, 0.22, 0x1AF2B3, 0.24f * floating);
            YingJieShapes.frustum(b, g, lc, -4.10, 0.003, -2.67, 0.065, IVORY, 0.62f * floating);
        } else {
            int color = qiColor(f.qiColor());
            // The embedded rings use the unscaled frame lcQ, so they do not follow the size pulse
            // applied to the spear.
            YingJieShapes.Local lcQ = YingJieShapes.Local.along(f.position(), f.direction());
            // Two rings at the same depth (z -1.72) turn in opposite directions at different
            // speeds; gap count 0 is passed for both, while the third ring passes 4.
            YingJieShapes.brokenRing(b, g, lcQ, -1.72, 0.52, 0.026, t * 0.025, 28, 0, color, 0.72f);
            YingJieShapes.brokenRing(b, g, lcQ, -1.72, 0.33, 0.026, -t * 0.041, 28, 0, 0xFFEDA3, 0.5f);
            YingJieShapes.brokenRing(b, g, lcQ, -0.42, 0.40, 0.025, t * 0.018, 24, 4, color, 0.48f);
            b.sprite(g, lcQ.at(0, 0, -1.72), 0.8, color, 0.18f);
        }
    }

    /**
     * A negative id gives a fixed fallback colour; any other value is looked up through
     * FiveQiDomain.QiColor.byId.
     */
    protected static int qiColor(int color) {
        return color < 0 ? 0xA9FFE0 : FiveQiDomain.QiColor.byId(color).rgb();
    }

    // ========================================================================
    // 五行妙乐域
    // ========================================================================
    @Override
    public void qiDomain(YingJieBrush b, YingJieFrames.QiDomain f) {
        // Draws the domain from its node list: energy channels around the rim in angular order, a
        // pillar, ribbon and emblem on every node, a breathing central platform, and a tether to
        // the owner when they are close enough.
        float t = f.time();
        List<Vec3> nodes = f.nodes();
        Vec3 platform = f.centroid().m_82520_(0, 0.1, 0);
        // order lists rim node indices sorted by angle around the centroid, so consecutive entries
        // form a polygon whose edges do not cross.
        int[] order = rimOrder(f);
        int count = order.length;

        // 外圈能量通道
        for (int i = 0; i < count; i++) {
            // Taking (i + 1) % count closes the loop, so the last rim node connects back to the
            // first; each channel takes the colour of its starting node.
            int aIndex = order[i], bIndex = order[(i + 1) % count];
            int color = qiColor(f.colors().get(aIndex));
            Vec3 here = nodes.get(aIndex).m_82520_(0, 0.25, 0), next = nodes.get(bIndex).m_82520_(0, 0.25, 0);
            float width = 0.045f + Mth.m_14031_(t * 0.09f + i) * 0.01f;
            b.line(b.glow, here, next, width * 2.8, color, 0.14f);
            b.line(b.glow, here, next, width * 0.9, color, 0.55f);
            // A diamond travels along each channel; its fraction (t·0.018 + i·0.23) % 1 loops
            // about every 55.6 time units, and each channel is offset by 0.23 so the diamonds are
            // not in step.
            energyDiamond(b, here.m_165921_(next, (t * 0.018f + i * 0.23f) % 1f), 0.1, color, 0.75f);
            // With four or more rim nodes, chords also join each node to the one two places ahead;
            // with exactly four, each diagonal is drawn twice (from i and from i + 2).
            if (count >= 4) {
                Vec3 skip = nodes.get(order[(i + 2) % count]).m_82520_(0, 0.16, 0);
                b.line(b.glow, here, skip, 0.02, color, 0.14f);
            }
        }
        // 每个节点：能量柱 + 徽记
        for (int i = 0; i < nodes.size(); i++) {
            int color = qiColor(f.colors().get(i));
            Vec3 bottom = nodes.get(i).m_82520_(0, 0.42, 0);
            // The ribbon arcs from 0.42 above the node to 0.32 above the platform, its wobble
            // phase offset by node index.
            curvedRibbon(b, bottom, platform.m_82520_(0, 0.32, 0), color, 0.5f, t * 0.05f + i, 0.03);
            Vec3 top = bottom.m_82520_(0, 3.2 + Math.sin(t * 0.04 + i) * 0.35, 0);
            b.line(b.glow, bottom, top, 0.08, color, 0.12f);
            b.line(b.glow, bottom, bottom.m_82520_(0, 2.25, 0), 0.022, 0xF3FFF8, 0.46f);
            Vec3 emblem = nodes.get(i).m_82520_(0, 0.08, 0);
            b.circle(b.glow, emblem, YingJieBrush.X, YingJieBrush.Z, 0.58, 0.026, color, 0.6f);
            segmentedRing(b, emblem.m_82520_(0, 0.02, 0), 0.86, 0.026, -t * 0.018, color, 0.42f, 16, 4);
        }
        // 中央阵台
        float breathe = 1f + Mth.m_14031_(t * 0.035f) * 0.035f;
        // The platform radii are 30% and 62% of the domain radius limited by Mth.m_14008_ between
        // 1.4–6.5 and 2.6–13.0, then scaled by a slow breathing factor of up to ±3.5%.
        double innerR = Mth.m_14008_(f.radius() * 0.3, 1.4, 6.5) * breathe;
        double outerR = Mth.m_14008_(f.radius() * 0.62, 2.6, 13.0) * breathe;
        b.circle(b.glow, platform, YingJieBrush.X, YingJieBrush.Z, innerR, 0.06, 0xFFE46B, 0.42f);
        segmentedRing(b, platform.m_82520_(0, 0.025, 0), outerR, 0.045, -t * 0.008, 0xB8FFE2, 0.32f, 40, 5);
        drawLotus(b, platform.m_82520_(0, 0.05, 0), t * 0.012, 0.5, 0xFFE46B, 0.66f);
        // The owner's offset from the centroid uses two Vec3 components; the tether is drawn only
        // while that distance is at most 1.25 times the domain radius.
        double halfW = f.owner().f_82479_ - f.centroid().f_82479_, halfD = f.owner().f_82481_ - f.centroid().f_82481_;
        if (Math.sqrt(halfW * halfW + halfD * halfD) <= f.radius() * 1.25) {
            b.line(b.glow, platform.m_82520_(0, 0.3, 0), f.owner().m_82520_(0, 0.95, 0), 0.025, 0xE9FFF3, 0.18f);
        }
    }

    /**
     * Returns the node indices that form the outer rim, sorted by angle around the centroid. Nodes
     * whose colour id is YELLOW are left out unless fewer than three other nodes remain, in which
     * case every node takes part. For example, colours [R, Y, G, B, W] give count 4 and drop index
     * 1, while [Y, R, G] gives count 2, so all three nodes are kept.
     */
    protected static int[] rimOrder(YingJieFrames.QiDomain f) {
        int count = 0;
        // Every yellow node is excluded from this count, so several yellow nodes are all dropped
        // when at least three others exist.
        for (Integer color : f.colors()) if (color != FiveQiDomain.QiColor.YELLOW.id()) count++;
        if (count < 3) count = f.nodes().size(); // 外圈不足三个节点时全部参与
        Integer[] selected = new Integer[count];
        int k = 0;
        // withoutCenter is true only when some node was actually excluded; otherwise the filter
        // below keeps every index.
        boolean withoutCenter = count < f.nodes().size();
        for (int i = 0; i < f.nodes().size(); i++) {
            if (!withoutCenter || f.colors().get(i) != FiveQiDomain.QiColor.YELLOW.id())
                selected[k++] = i;
        }
        Vec3 center = f.centroid();
        // The sort key is Math.atan2 of the node's offset from the centroid, giving angles in -π
        // to π; ties keep their relative order, because Arrays.sort on objects is stable.
        Arrays.sort(selected, Comparator.comparingDouble(i ->
            Math.atan2(f.nodes().get(i).f_82481_ - center.f_82481_, f.nodes().get(i).f_82479_ - center.f_82479_)));
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = selected[i];
        return result;
    }

    // ========================================================================
    // 妙乐击
    // ========================================================================
    @Override
    public void qiStrike(YingJieBrush b, YingJieFrames.Strike f) {
        // alpha holds until progress 0.45 and then fades to 0 by t = 1.
        float t = f.progress(), alpha = 1f - YingJieBrush.smooth((t - 0.45f) / 0.55f);
        // A DOMAIN_FORMED strike is drawn at the start point as a large rising burst; every other
        // type is drawn as a beam from start to end with a smaller ring at the end.
        boolean field = f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED;
        Vec3 center = field ? f.start() : f.end().m_82520_(0, 0.06, 0);
        // The rings expand by t·reach, so over the full progress a formation burst reaches 0.4 +
        // 6.0 = 6.4 and a normal strike 0.4 + 2.8 = 3.2.
        double reach = field ? 6.0 : 2.8;
        b.circle(b.glow, center, YingJieBrush.X, YingJieBrush.Z, 0.4 + t * reach, 0.09, field ? 0xFFF0A0 : f.color(), 0.8f * alpha);
        b.circle(b.glow, center.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z, 0.85 + t * reach * 0.58, 0.03, 0xF4FFF8, 0.55f * alpha);
        if (field) {
            // The formation columns rise to 6 and 5 high by t = 0.5; the outer column thins from
            // 0.35 to 0.05 wide over the full progress.
            float rise = YingJieBrush.easeOut(t / 0.5f);
            b.line(b.glow, center, center.m_82520_(0, 6 * rise, 0), 0.30 * (1 - t) + 0.05, JADE, 0.4f * alpha);
            b.line(b.glow, center, center.m_82520_(0, 5 * rise, 0), 0.06, IVORY, 0.8f * alpha);
            drawLotus(b, center.m_82520_(0, 0.05, 0), t * 2.0, 0.6 + 1.4 * YingJieBrush.easeOut(t), 0xFFE46B, 0.7f * alpha);
            // The return keeps a formation burst from also drawing the beam below.
            return;
        }
        Vec3 from = f.start();
        // The beam reaches the target by t = 0.3, while the impact sprite shrinks linearly to
        // nothing at t = 1.
        float shoot = YingJieBrush.easeOut(t / 0.3f);
        b.line(b.glow, from, from.m_165921_(center, shoot), 0.06, f.color(), 0.7f * alpha);
        b.sprite(b.glow, center, 1.2 * (1 - t), IVORY, 0.6f * alpha);
    }

    /**
     * Paints three flower slots in a row with labels, five qi dots below them, and a caption for
     * the crowned and five-qi states. Shapes go through HudPainter batches, each closed with end()
     * before the next begin: plain art first, then the glow halos, then text over them, then the
     * dots.
     */
    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = f.centerX();
        // The flower row sits 10 pixels below the HUD's top, and the qi dots 17 pixels below that
        // row.
        float y = f.top() + 10.0f;
        String[] keys = {"hud.fantasyweapons.ying_jie.flower.essence", "hud.fantasyweapons.ying_jie.flower.qi",
            "hud.fantasyweapons.ying_jie.flower.spirit"};
        // Text and outline colours for the three flowers in mask-bit order; their keys above
        // follow the same order.
        int[] colors = {0xFFC96B, 0x78E8D0, 0xC8A8FF};
        // pulse swings between 0 and 1 with f.time() and drives the crown arc, the crown diamond
        // and the halo brightness.
        float pulse = 0.5f + 0.5f * Mth.m_14031_(f.time() * 0.08f);
        HudPainter art = HudPainter.begin(g, false);
        for (int i = 0; i < 3; i++) {
            // Flower i is lit when bit i of f.flowerMask() is set.
            boolean lit = (f.flowerMask() & (1 << i)) != 0;
            // (i - 1)·26 places the three slots at -26, 0 and +26 pixels from the centre.
            float x = cx + (i - 1) * 26.0f;
            art.softDisc(x, y, 6.0f, 9.5f, 0x0B1A18, 0.55f);
            art.circle(x, y, 8.5f, 1.0f, lit ? colors[i] : 0x55605E, lit ? 0.95f : 0.55f);
            if (lit) {
                // The lit ring covers an arc of 1.2 radians that turns with time, each slot offset
                // by its index.
                art.ring(x, y, 10.5f, 0.8f, f.time() * 0.04f + i, f.time() * 0.04f + i + 1.2f, colors[i], 0.6f);
            }
        }
        if (f.crowned()) {
            // The crown arc is centred 35.8 below the row with radius 51.8, so its top reaches y -
            // 16, where the crown diamond is drawn; its angles -2.096 and -1.045 are symmetric
            // about -π/2.
            art.ring(cx, y + 35.8f, 51.8f, 0.9f, -2.096, -1.045, GOLD_LIGHT, 0.6f + 0.3f * pulse);
            art.diamond(cx, y - 16.0f, 2.2f, GOLD_LIGHT, 0.8f + 0.2f * pulse);
        }
        art.end();
        // The second painter is opened with the other flag value and carries only the soft glows
        // behind lit flowers.
        HudPainter halo = HudPainter.begin(g, true);
        for (int i = 0; i < 3; i++) {
            if ((f.flowerMask() & (1 << i)) != 0) {
                halo.glow(cx + (i - 1) * 26.0f, y, 11.0f, colors[i], 0.35f + 0.15f * pulse);
            }
        }
        halo.end();
        for (int i = 0; i < 3; i++) {
            boolean lit = (f.flowerMask() & (1 << i)) != 0;
            // Each label is centred on its slot by subtracting half of font.m_92852_(label) from
            // the slot's x.
            MutableComponent label = Component.m_237115_(keys[i]);
            g.m_280614_(font, label, Math.round(cx + (i - 1) * 26.0f - font.m_92852_(label) / 2.0f), Math.round(y - 4.0f),
                lit ? 0xFF000000 | colors[i] : 0xFF6E7A78, lit);
        }
        float qiY = y + 17.0f;
        HudPainter dots = HudPainter.begin(g, false);
        for (int i = 0; i < 5; i++) {
            // When fiveQi is set every dot is lit; otherwise dot i follows bit i of f.qiMask().
            boolean lit = (f.qiMask() & (1 << i)) != 0 || f.fiveQi();
            // (i - 2)·10 centres the five dots at -20 to +20 pixels around the centre.
            float x = cx + (i - 2) * 10.0f;
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            if (lit) {
                dots.disc(x, qiY, 2.6f, color, 0.95f);
            } else {
                dots.circle(x, qiY, 2.4f, 0.8f, 0x6E7A78, 0.6f);
            }
        }
        dots.end();
        // The caption key follows both flags: both set picks three_five, crowned alone
        // three_flowers, fiveQi alone five_qi, and neither leaves the key null so no caption is
        // drawn.
        String key = f.crowned() && f.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
            : f.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
            : f.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (key != null) {
            MutableComponent label = Component.m_237115_(key);
            g.m_280614_(font, label, Math.round(cx - font.m_92852_(label) / 2.0f), Math.round(qiY + 6.0f), 0xE0FFF1B8, true);
        }
    }

    // ========================================================================
    // 散彩琼光 · 燕妆
    // ========================================================================
    @Override
    public void qingyun(YingJieBrush b, YingJieFrames.Qingyun f) {
        // dir comes from Vec3.m_82498_ with pitch 0 and the frame's yaw, so it stays horizontal;
        // right is dir rotated a quarter turn in the horizontal plane.
        Vec3 dir = Vec3.m_82498_(0.0f, f.yaw()), back = dir.m_82490_(-1);
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        float t = f.time();
        // The adornment centre sits 1.28 above the feet and 0.42 behind the player.
        Vec3 yan = f.feet().m_82520_(0, 1.28, 0).m_82549_(back.m_82490_(0.42));
        b.sprite(b.glow, yan.m_82520_(0, 0.25, 0), 1.35, JADE, 0.10f);
        b.circle(b.glow, yan.m_82549_(back.m_82490_(0.05)), right, YingJieBrush.UP, 1.02, 0.035, GOLD_LIGHT, 0.32f);
        b.circle(b.glow, yan.m_82549_(back.m_82490_(0.05)), right, YingJieBrush.UP, 0.86, 0.018, MINT, 0.26f);
        double spin = t * 0.011;
        // Eight cloud puffs are spaced evenly on a ring in the right/UP plane behind the player
        // and rotate slowly (0.011 per time unit).
        int puffs = 8;
        for (int i = 0; i < puffs; i++) {
            double angle = spin + (float) Math.PI * 2 * i / puffs;
            // depth spreads puffs left and right along right and lift spreads them up and down;
            // the back offset 0.18 - lift·0.14 pushes the lower puffs farther back than the upper
            // ones.
            double depth = Math.cos(angle), lift = Math.sin(angle);
            Vec3 pos = yan.m_82549_(right.m_82490_(depth * 0.98))
                .m_82549_(YingJieBrush.UP.m_82490_(lift * 0.72 + 0.08))
                .m_82549_(back.m_82490_(0.18 - lift * 0.14));
            float breath = 1f + Mth.m_14031_(t * 0.035f + i * 0.72f) * 0.045f;
            // Puffs at the sides (lift near 0) are up to 0.22 longer than those at the top and
            // bottom, odd-indexed puffs add another 0.12, and all breathe by up to about 4.5%.
            double length = (1.18 + 0.22 * (1 - Math.abs(lift)) + (i % 2) * 0.12) * breath;
            // Colours alternate in pairs: puffs 0–1 and 4–5 use the first colour, 2–3 and 6–7 the
            // second.
            int color = (i % 4) < 2 ? 0xFFE8A8 : 0xC9FFE8;
            double roll = Math.toRadians(Math.sin(t * 0.02 + i) * 6 - depth * 8);
            b.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT, pos, length * 0.5, length * 0.5, roll, color, 0.44f);
        }
    }

    // ========================================================================
    // 迅轨
    // ========================================================================
    @Override
    public void traverse(YingJieBrush b, YingJieFrames.Traverse f) {
        // Everything is placed from the current centre, facing direction and recorded trail;
        // lateral is the side direction used to spread the trail's side streaks.
        Vec3 center = f.center(), forward = f.forward(), lateral = YingJieBrush.right(forward);
        float t = f.time();
        List<Vec3> path = f.trail();
        // Two streaks along the facing direction: a thick bright one from 1.45 behind to 0.82
        // ahead, and a thinner one trailing farther back.
        b.line(b.glow, center.m_82546_(forward.m_82490_(1.45)), center.m_82549_(forward.m_82490_(0.82)), 0.18, 0xF5FFF9, 0.9f);
        b.line(b.glow, center.m_82546_(forward.m_82490_(2.35)), center.m_82546_(forward.m_82490_(0.18)), 0.08, 0x9BFFE0, 0.70f);
        energyDiamond(b, center, 0.34, 0xFFFFFF, 0.96f);
        b.faceCircle(b.glow, center, 0.46, 0.045, 0, (float) Math.PI * 2, 0xDFFFF1, 0.74f);
        // Starting at index 1 joins each trail point to the one before it; with fewer than two
        // points no segment is drawn.
        for (int i = 1; i < path.size(); i++) {
            // life = i/size grows along the list, so later points draw wider and brighter; with 10
            // points segment 9 has life 0.9, width 0.018 + 0.0945 and alpha 0.04 + 0.558.
            float life = (float) i / path.size();
            Vec3 previous = path.get(i - 1), current = path.get(i);
            b.line(b.glow, previous, current, 0.018 + life * 0.105, 0xDFFFF1, 0.04f + life * 0.62f);
            // The side streaks run from 72% of the side offset at the previous point to the full
            // offset at the current one, so they fan out slightly along each segment.
            double side = 0.32 + life * 0.62;
            b.line(b.glow, previous.m_82549_(lateral.m_82490_(side * 0.72)), current.m_82549_(lateral.m_82490_(side)), 0.018 + life * 0.03, GOLD_LIGHT, 0.03f + life * 0.36f);
            b.line(b.glow, previous.m_82546_(lateral.m_82490_(side * 0.72)), current.m_82546_(lateral.m_82490_(side)), 0.018 + life * 0.03, 0x9BFFE0, 0.03f + life * 0.36f);
        }
        for (int i = 0; i < 5; i++) {
            // Bit i of f.collectedMask() selects flower i, coloured by the qi colour with id i.
            if ((f.collectedMask() & (1 << i)) == 0) continue;
            double angle = t * 0.24 + i * ((float) Math.PI * 2) / 5.0;
            // Collected flowers orbit the centre at radius 0.38, bobbing by up to 0.24, each
            // trailing a line whose length grows with index (1.35 + 0.14·i).
            Vec3 flower = center.m_82520_(Math.cos(angle) * 0.38, Math.sin(t * 0.17 + i) * 0.24, Math.sin(angle) * 0.38);
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            b.line(b.glow, flower.m_82546_(forward.m_82490_(1.35 + i * 0.14)), flower, 0.042, color, 0.76f);
            energyDiamond(b, flower, 0.075, color, 0.82f);
            // The leaf clouds alternate spin direction by index parity and sit at two heights,
            // 0.34 apart.
            double leafAngle = t * (i % 2 == 0 ? 0.024 : -0.021) + i * ((float) Math.PI * 2) / 5.0;
            Vec3 leaf = center.m_82520_(Math.cos(leafAngle) * 0.92, -0.33 + (i % 2) * 0.34 + Math.sin(t * 0.07 + i) * 0.08, Math.sin(leafAngle) * 0.92);
            b.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT, leaf, 0.72, 0.72, leafAngle + i * 0.4, color, 0.48f);
        }
    }

    // ========================================================================
    // 三圣结界 · 大罗
    // ========================================================================
    @Override
    public void daluo(YingJieBrush b, YingJieFrames.Daluo f) {
        // Draws a protective field around the player that grows in over phaseAge 0–12 and, from
        // phase 3 on, contracts and fades over phaseAge 0–14. When the viewer is the protected
        // player, the column and ribbons are skipped and nearby pieces close to the camera are
        // culled.
        Vec3 feet = f.feet();
        float t = f.time();
        boolean exile = f.phase() >= 3;
        // exileT stays 0 before phase 3 and then rises with phaseAge/14.
        float exileT = exile ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0;
        // life is the master alpha: it ramps in before phase 3, is held at 1 once phase 3 begins,
        // and then falls as 1 - exileT², so the fade starts slowly and speeds up.
        float life = (exile ? 1f : YingJieBrush.smooth(f.phaseAge() / 12f)) * (1 - exileT * exileT);
        // scaleOut pulls the radii inward as exileT grows; most radii add a small constant (0.2 or
        // 0.05) so the pieces do not all collapse onto one point.
        float scaleOut = 1f - exileT;
        boolean self = f.self();
        Vec3 cam = b.camera();
        Vec3 heart = feet.m_82520_(0, 1.3, 0);

        // 光柱与心光（仅他人视角）
        if (!self) {
            b.line(b.glow, feet.m_82520_(0, 0.2, 0), feet.m_82520_(0, 2.7, 0), 0.42, JADE, 0.16f * life);
            b.line(b.glow, feet.m_82520_(0, 0.3, 0), feet.m_82520_(0, 2.5, 0), 0.10, IVORY, 0.55f * life);
            b.sprite(b.glow, heart, 0.9, JADE_LIGHT, 0.35f * life);
            b.sprite(b.glow, heart, 0.32, IVORY, 0.9f * life);
            float breathe = 1f + Mth.m_14031_(t * 0.045f) * 0.05f;
            b.faceCircle(b.glow, heart, 1.9 * breathe * scaleOut, 0.07, 0, (float) Math.PI * 2, 0xDFFFF1, 0.22f * life);
            b.faceCircle(b.glow, heart, 1.22 * breathe * scaleOut, 0.03, 0, (float) Math.PI * 2, GOLD_LIGHT, 0.32f * life);
        }
        // 地面分段环
        segmentedRing(b, feet.m_82520_(0, 0.12, 0), 2.75 * scaleOut + 0.2, 0.055, t * 0.014, 0xE8FFF2, 0.42f * life, 48, 6);
        b.groundDisc(b.glow, feet.m_82520_(0, 0.1, 0), 2.6, JADE, 0.12f * life, 0f);
        // 五色螺旋
        for (int i = 0; i < 5; i++) {
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            // Each of the five qi spirals is sampled at 18 points, winding 1.6π (0.8 of a turn)
            // while rising 2.3 from height 0.35 and narrowing from arm 1.05 to 0.5 before
            // scaleOut.
            int samples = 18;
            Vec3[] points = new Vec3[samples];
            float[] widths = new float[samples], alphas = new float[samples];
            int[] colors = new int[samples];
            for (int s = 0; s < samples; s++) {
                float u = s / (float) (samples - 1);
                double angle = t * 0.06 + i * ((float) Math.PI * 2) / 5.0 + u * Math.PI * 1.6;
                double arm = (1.05 - 0.55 * u) * scaleOut + 0.05;
                points[s] = feet.m_82520_(Math.cos(angle) * arm, 0.35 + u * 2.3, Math.sin(angle) * arm);
                widths[s] = 0.05f + 0.04f * Mth.m_14031_((float) Math.PI * u);
                // Alpha follows Mth.m_14031_ of π times u·1.1 limited by Mth.m_14036_ to 0–1; the
                // argument reaches 1 at u ≈ 0.91, so the last samples share the end value.
                alphas[s] = 0.75f * life * Mth.m_14031_((float) Math.PI * Mth.m_14036_(u * 1.1f, 0.0f, 1.0f));
                // Colours blend from the qi colour toward IVORY by up to 50% at the top of each
                // spiral.
                colors[s] = YingJieBrush.blend(color, IVORY, u * 0.5f);
            }
            if (!self) b.ribbon(b.glow, points, samples, widths, alphas, colors);
            // The dart sits at index 15 of 18 (u = 15/17 ≈ 0.88), near the top of the spiral; for
            // the owner it is drawn only when its m_82557_ value to the camera exceeds 4.0.
            Vec3 dartPoint = points[samples - 3];
            if (!self || dartPoint.m_82557_(cam) > 4.0) energyDiamond(b, dartPoint, 0.1, color, 0.8f * life);
        }
        // 环绕雨矛
        int stars = 12;
        for (int i = 0; i < stars; i++) {
            double angle = t * 0.03 + (float) Math.PI * 2 * i / stars, starR = 1.95 * scaleOut + 0.2;
            Vec3 starPos = feet.m_82520_(Math.cos(angle) * starR, 1.25 + Math.sin(t * 0.05 + i) * 0.08, Math.sin(angle) * starR);
            // For the owner, spears close to the camera are skipped; the threshold is written as a
            // square (2.6·2.6), matching the m_82557_ value it is compared with.
            if (self && starPos.m_82557_(cam) < 2.6 * 2.6) continue;
            Vec3 star = new Vec3(-Math.sin(angle), 0.06, Math.cos(angle)).m_82541_();
            // Every fourth spear, starting with index 1, uses the alternate accent colour.
            rainSpear(b, starPos.m_82549_(star.m_82490_(0.45)), star, 0.5, i % 4 == 1 ? 0xFFE46B : 0xC9FFE8, 0.55f * life);
        }
        // 环绕云团
        for (int i = 0; i < 10; i++) {
            // Ten cloud puffs orbit the other way on three radii (1.35, 1.63 and 1.91 before
            // scaling) at two heights, owner-culled with a 3.2·3.2 threshold.
            double angle = -t * 0.012 + (float) Math.PI * 2 * i / 10.0, orbR = 1.35 + (i % 3) * 0.28;
            orbR = orbR * scaleOut + 0.2;
            Vec3 puff = feet.m_82520_(Math.cos(angle) * orbR, 0.18 + (i % 2) * 0.22 + Math.sin(t * 0.04 + i) * 0.06, Math.sin(angle) * orbR);
            if (self && puff.m_82557_(cam) < 3.2 * 3.2) continue;
            double puffSize = 1.5 + (i % 4) * 0.18;
            int c = (i % 5) == 2 ? 0xFFF0B0 : 0xC9FFE8;
            b.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT, puff, puffSize * 0.5, puffSize * 0.5, Math.toRadians(Math.sin(t * 0.03 + i) * 7), c, 0.46f * life);
        }
        // 赞花
        for (int i = 0; i < 3; i++) {
            double angle = -t * 0.04 + i * ((float) Math.PI * 2) / 3.0;
            // The three lotuses orbit at 3.2 high and sink by up to 1.8 as exileT rises.
            Vec3 p = feet.m_82520_(Math.cos(angle) * 0.78 * scaleOut, 3.2 - exileT * 1.8 + Math.sin(t * 0.06 + i) * 0.1, Math.sin(angle) * 0.78 * scaleOut);
            drawLotus(b, p, angle, 0.32, FLOWER[i], 0.9f * life);
        }
        // 尘光 + 终章金光
        for (int i = 0; i < 12; i++) {
            // Each dust mote's height fraction u cycles through 0–1 with time, starting at a
            // hashed offset, so motes rise and restart at the bottom; their alpha follows
            // Mth.m_14031_ of π·u.
            float u = (float) ((t * 0.02 + YingJieBrush.hash(f.seed(), i)) % 1);
            double angle = YingJieBrush.hash(f.seed(), 40 + i) * ((float) Math.PI * 2) + t * 0.01;
            double radius = (0.6 + YingJieBrush.hash(f.seed(), 80 + i) * 1.8) * scaleOut;
            Vec3 dust = feet.m_82520_(Math.cos(angle) * radius, 0.2 + u * 3.2, Math.sin(angle) * radius);
            if (self && dust.m_82557_(cam) < 4.0) continue;
            b.sprite(b.glow, dust, 0.07, i % 4 == 0 ? GOLD_LIGHT : MINT, 0.7f * life * Mth.m_14031_((float) Math.PI * u));
        }
        // During exile a heart flare and a shrinking gold ground circle are added; the circle goes
        // from radius 3.5 to 0.3 as exileT goes 0 to 1.
        if (exileT > 0) {
            float flare = Mth.m_14031_((float) Math.PI * exileT);
            b.sprite(b.glow, heart, 0.6 + 2.2 * (1 - exileT), IVORY, 0.75f * flare);
            b.circle(b.glow, feet.m_82520_(0, 0.1, 0), YingJieBrush.X, YingJieBrush.Z, 3.2 * (1 - exileT) + 0.3, 0.07, GOLD_LIGHT, 0.8f * (1 - exileT));
        }
    }

    /**
     * Draws one strike of the field, chosen by f.type(); every case shares the fade alpha and the
     * start-to-end axis computed below.
     */
    @Override
    public void daluoStrike(YingJieBrush b, YingJieFrames.Strike f) {
        // 三圣华
        float t = f.progress(), alpha = 1f - YingJieBrush.smooth((t - 0.45f) / 0.55f);
        Vec3 delta = f.end().m_82546_(f.start());
        // When start and end coincide (squared length under 1e-8), the axis falls back to straight
        // down instead of normalising a zero vector.
        Vec3 axis = delta.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : delta.m_82541_();
        switch (f.type()) {
            case DIRECT -> {
                // The spear reaches the end once t/0.68 reaches 1; its trailing line stops 2.4
                // behind the spear position so it does not overlap the spear body.
                float travel = YingJieBrush.smooth(t / 0.68f);
                Vec3 spear = f.start().m_165921_(f.end(), travel);
                b.line(b.glow, f.start(), spear.m_82546_(axis.m_82490_(2.4)), 0.075, 0x77F6D0, 0.34f * alpha);
                luoSpear(b, spear, axis, 1.05, f.color(), alpha, t * 5.5);
                // The slash burst appears after t = 0.58 and ramps in over the next 0.22 of
                // progress.
                if (t > 0.58f) slashBurst(b, f.end(), f.color(), alpha * YingJieBrush.smooth((t - 0.58f) / 0.22f), f.seed());
            }
            case CLOUD_RAIN -> {
                float descent = YingJieBrush.smooth(t / 0.72f);
                Vec3 rain = f.start().m_165921_(f.end(), descent);
                b.line(b.glow, f.start(), rain.m_82546_(axis.m_82490_(0.9)), 0.035, f.color(), 0.3f * alpha);
                rainSpear(b, rain, axis, 0.92, f.color(), alpha);
                // The source cloud shows only during the first 30% of progress, fading out
                // linearly; its texture is picked from four by a seed hash.
                if (t < 0.3f) b.textureBillboard(YingJieTexture.cloud((int) (YingJieBrush.hash(f.seed(), 1) * 4)), YingJieBrush.Blend.TRANSLUCENT, f.start(), 0.9, 0.9, 0.0, f.color(), 0.5f * (1 - t / 0.3f));
            }
            case TRIBULATION -> {
                // pressure falls from 1 to 0 over the strike, thinning the beam and fading its
                // white core.
                float pressure = 1f - YingJieBrush.smooth(t);
                Vec3 impact = f.end().m_82520_(0, 0.06, 0);
                // The two ground circles move in opposite directions: one expands from 0.65 to
                // 3.25, the other contracts from 1.45 to 0.73.
                b.circle(b.glow, impact, YingJieBrush.X, YingJieBrush.Z, 0.65 + t * 2.6, 0.075, f.color(), 0.8f * alpha);
                b.circle(b.glow, impact.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, 1.45 - t * 0.72, 0.035, 0xFFFFFF, 0.58f * alpha);
                b.line(b.glow, f.start(), f.end(), 0.055 + pressure * 0.09, f.color(), 0.32f * alpha);
                b.line(b.glow, f.start(), f.end(), 0.02, 0xFFFFFF, 0.8f * alpha * pressure);
            }
            case RETURN_TO_TRUTH -> {
                float descent = YingJieBrush.smooth(t / 0.72f);
                Vec3 spear = f.start().m_165921_(f.end(), descent);
                // A larger spear (scale 1.55) at 72% alpha, with an extra white broken ring around
                // it in the spear's frame.
                luoSpear(b, spear, axis, 1.55, f.color(), 0.72f * alpha, t * 4.0);
                YingJieShapes.Local lc = YingJieShapes.Local.along(spear, axis);
                YingJieShapes.brokenRing(b, b.glow, lc, -1.7360000000000002, 1.0230000000000001, 0.036, -t * 3.2, 24, 4, 0xFFFFFF, 0.48f * alpha);
                // The burst appears only after t = 0.62, at full alpha with no ramp.
                if (t > 0.62f) slashBurst(b, f.end(), f.color(), alpha, f.seed());
            }
            case TRAVERSE_DASH -> traverseDash(b, f, t, alpha);
            case SPEAR_UPROOT -> spearUproot(b, f, t, alpha);
            // Any other strike type draws nothing here.
            default -> {
            }
        }
    }

    /**
     * Draws a dash from start to end as a moving streak whose head leads and whose tail trails
     * 0.48 behind, thickening from tail to head, with side streaks, crossing wing lines, a bright
     * head diamond and a fading mark at the start.
     */
    private static void traverseDash(YingJieBrush b, YingJieFrames.Strike f, float t, float alpha) {
        Vec3 travel = f.end().m_82546_(f.start());
        // A zero-length dash draws nothing, since its axis could not be normalised.
        if (travel.m_82556_() < 1e-8) return;
        Vec3 axis = travel.m_82541_(), side = YingJieBrush.right(axis);
        // vertical comes from side and axis through m_82537_; if that result is nearly zero it
        // falls back to UP.
        Vec3 lift = side.m_82537_(axis);
        Vec3 vertical = lift.m_82556_() < 1e-8 ? YingJieBrush.UP : lift.m_82541_();
        // head reaches the end at t = 0.82; tail stays 0 until head passes 0.48 and then follows
        // 0.48 behind.
        float head = YingJieBrush.smooth(t / 0.82f);
        float tail = Math.max(0, head - 0.48f);
        Vec3 from = f.start().m_165921_(f.end(), tail);

        // 速度本体：由尾到头逐段加粗
        for (int i = 1; i <= 10; i++) {
            float u = i / 10f;
            Vec3 to = f.start().m_165921_(f.end(), Mth.m_14179_(u, tail, head));
            b.line(b.glow, from, to, 0.025 + u * 0.16, f.color(), alpha * (0.10f + u * 0.72f));
            from = to;
        }
        // Two side streaks, gold on one side and light jade on the other, widen from 0.324 off the
        // axis at the tail to 0.72 at the head.
        for (double offset : new double[]{0.72, -0.72}) {
            b.line(b.glow, f.start().m_165921_(f.end(), tail).m_82549_(side.m_82490_(offset * 0.45)),
                f.start().m_165921_(f.end(), head).m_82549_(side.m_82490_(offset)), 0.045, offset > 0 ? 0xFFE8A1 : 0x9BFFE0, alpha * 0.48f);
        }
        for (int i = 0; i < 3; i++) {
            // Wing lines sit 0.08, 0.185 and 0.29 behind the head and are skipped once they fall
            // at or behind the tail.
            float u = head - 0.08f - i * 0.105f;
            if (u <= tail) continue;
            Vec3 wing = f.start().m_165921_(f.end(), u);
            // Wings alternate sides by index and tilt upward by 0.34 along vertical; their
            // half-lengths shrink from 1.85 by 0.24 per wing.
            Vec3 tipDirection = side.m_82490_(i % 2 == 0 ? 1 : -1).m_82549_(vertical.m_82490_(0.34)).m_82541_();
            double reach = 1.85 - i * 0.24;
            b.line(b.glow, wing.m_82546_(tipDirection.m_82490_(reach)), wing.m_82549_(tipDirection.m_82490_(reach)),
                0.052 - i * 0.007, i == 1 ? 0xFFFFFF : f.color(), alpha * (0.64f - i * 0.11f));
        }
        Vec3 spear = f.start().m_165921_(f.end(), head);
        // The head diamond shrinks from 0.43 to 0.28 over the strike.
        energyDiamond(b, spear, 0.28 + (1 - t) * 0.15, 0xFFFFFF, alpha * 0.96f);
        YingJieShapes.Local lc = YingJieShapes.Local.along(spear, axis);
        b.circle(b.glow, spear, lc.x(), lc.y(), 0.62, 0.048, f.color(), alpha * 0.70f);

        // 起点残痕
        float mark = 1f - YingJieBrush.smooth(t / 0.32f);
        if (mark > 0.01f) {
            Vec3 decal = f.start().m_82549_(axis.m_82490_(0.25));
            b.circle(b.glow, decal, lc.x(), lc.y(), 0.38 + (1 - mark) * 1.25, 0.052, f.color(), mark * 0.78f);
            b.circle(b.glow, decal, lc.x(), lc.y(), 0.82 + (1 - mark) * 1.65, 0.026, 0xF4FFF8, mark * 0.48f);
        }
    }

    /**
     * Draws a spear driven through a closing ground circle from start to end, with a flash and
     * slash burst around t = 0.42 and five lines drawn in from a wide ring toward the pit.
     */
    private static void spearUproot(YingJieBrush b, YingJieFrames.Strike f, float t, float alpha) {
        Vec3 origin = f.start();
        Vec3 toward = f.end().m_82546_(origin);
        // A zero-length strike uses UP as its axis.
        Vec3 axis = toward.m_82556_() < 1e-8 ? YingJieBrush.UP : toward.m_82541_();
        // enter closes the ground rings over 0–0.38; pierce moves the spear from t = 0.24 to 0.76;
        // exit fades it from 0.62 to 1.
        float enter = YingJieBrush.smooth(t / 0.38f), pierce = YingJieBrush.smooth((t - 0.24f) / 0.52f);
        float exit = 1f - YingJieBrush.smooth((t - 0.62f) / 0.38f);
        // impact peaks at 1 when t = 0.42 and is 0 when t is 0.16 or more away; for example t =
        // 0.34 gives 0.5.
        float impact = 1f - Mth.m_14036_(Math.abs(t - 0.42f) / 0.16f, 0.0f, 1.0f);

        // 地面阵圈收拢
        b.circle(b.glow, origin.m_82520_(0, 0.08, 0), YingJieBrush.X, YingJieBrush.Z,
            2.75 - enter * 2.20, 0.065, f.color(), alpha * 0.82f);
        // The outer segmented ring shrinks from 3.35 to 0.93 while spinning fast (2.1 per unit of
        // progress); 32 segments with gap 4 leave 24 arcs.
        segmentedRing(b, origin.m_82520_(0, 0.11, 0), 3.35 - enter * 2.42, 0.032, t * 2.1, 0xF4FFF8, alpha * 0.58f, 32, 4);

        // 贯穿阵心的长矛
        Vec3 tip = origin.m_165921_(f.end(), pierce);
        rainSpear(b, tip, axis, 1.28, f.color(), alpha * exit);
        b.line(b.glow, origin.m_82520_(0, 0.2, 0), tip, 0.1 + pierce * 0.08, f.color(), alpha * exit * 0.72f);
        b.line(b.glow, origin.m_82520_(0, 0.2, 0), tip, 0.035, 0xFFFFFF, alpha * exit * 0.92f);
        if (impact > 0.01f) {
            YingJieShapes.Local lc = YingJieShapes.Local.along(tip, axis);
            b.circle(b.glow, tip, lc.x(), lc.y(), 0.45 + impact * 0.88, 0.055, 0xFFFFFF, alpha * impact * 0.82f);
            // The burst sits 0.7 above the start point, independent of the spear's position.
            slashBurst(b, origin.m_82520_(0, 0.7, 0), f.color(), alpha * impact * 0.78f, f.seed());
        }
        for (int i = 0; i < 5; i++) {
            // Five lines spaced 72° apart; f.seed()·1e-4 rotates the whole set per strike.
            double angle = i * ((float) Math.PI * 2) / 5.0 + f.seed() * 1e-4;
            // Each line runs from a ring that shrinks from radius 2.9 to 1.6 toward a point 0.42
            // out, which rises from 0.62 to 1.2 as enter grows.
            Vec3 fromWide = origin.m_82520_(Math.cos(angle) * (2.9 - enter * 1.3), 0.24 + i * 0.08,
                Math.sin(angle) * (2.9 - enter * 1.3));
            Vec3 intoPit = origin.m_82520_(Math.cos(angle) * 0.42, 0.62 + enter * 0.58, Math.sin(angle) * 0.42);
            b.line(b.glow, fromWide, intoPit, 0.035, i == 2 ? 0xFFFFFF : f.color(), alpha * (0.28f + enter * 0.48f));
            curvedRibbon(b, fromWide, tip, f.color(), alpha * exit * 0.20f, t * 3.0f + i, 0.022);
        }
    }

    /**
     * Shows the current phase's translated name centred at the top, framed by two gold diamonds
     * and an underline.
     */
    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The translation key is built by appending the phase number, so each phase value needs
        // its own key entry.
        MutableComponent label = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + f.phase());
        float cx = f.centerX(), y = f.top() + 6.0f;
        // phaseW is half the label width plus 12 pixels, so the diamonds sit 12 pixels outside
        // each end of the text.
        float phaseW = font.m_92852_(label) / 2f + 12;
        float pulse = 0.5f + 0.5f * Mth.m_14031_(f.time() * 0.1f);
        HudPainter art = HudPainter.begin(g, false);
        art.diamond(cx - phaseW, y + 4.0f, 3.0f, GOLD, 0.8f + 0.2f * pulse);
        art.diamond(cx + phaseW, y + 4.0f, 3.0f, GOLD, 0.8f + 0.2f * pulse);
        // The underline runs 5 pixels inside each diamond, 12.5 pixels below the label's top.
        art.line(cx - phaseW + 5, y + 12.5f, cx + phaseW - 5, y + 12.5f, 0.8f, 0x78E8D0, 0.55f);
        art.end();
        g.m_280614_(font, label, Math.round(cx - font.m_92852_(label) / 2f), Math.round(y), 0xFFE8FFF4, true);
    }

    // ========================================================================
    // 通用构件
    // ========================================================================
    protected static void energyDiamond(YingJieBrush b, Vec3 center, double size, int color, float alpha) {
        // Nearly transparent diamonds are skipped without emitting any quads.
        if (alpha <= 0.003f) return;
        Vec3 top = center.m_82520_(0, size, 0);
        Vec3 bottom = center.m_82520_(0, -size, 0);
        // The four rim points lie on the two horizontal axes, so the diamond is an octahedron
        // standing on its vertical axis.
        Vec3[] rim = {center.m_82520_(size, 0, 0), center.m_82520_(0, 0, size), center.m_82520_(-size, 0, 0),
            center.m_82520_(0, 0, -size)};
        for (int i = 0; i < 4; i++) {
            // Each quad is a face pair top, rim i, bottom, rim i + 1; alpha is full at the top,
            // 72% at the rim and 38% at the bottom, so the diamond is lit from above.
            b.quad(b.glow, top, color, alpha, rim[i], color, alpha * 0.72f, bottom, color, alpha * 0.38f, rim[(i + 1) % 4], color,
                alpha * 0.72f);
        }
    }

    /**
     * Draws a 12-segment line from from toward to that arches up to 0.42 at the middle and wobbles
     * on a circle of radius 0.12 set by phase; alpha rises from about 59% on the first segment to
     * full on the last.
     */
    protected static void curvedRibbon(YingJieBrush b, Vec3 from, Vec3 to, int color, float alpha, float phase, double width) {
        Vec3 previous = from;
        for (int i = 1; i <= 12; i++) {
            double u = i / 12.0;
            // The wobble still applies at u = 1, so the last point is offset from to by up to
            // 0.12; with phase 0 it ends about 0.12 off along the third component.
            Vec3 next = from.m_165921_(to, u)
                .m_82520_(Math.sin(u * Math.PI * 2 + phase) * 0.12,
                    Math.sin(u * Math.PI) * 0.42, Math.cos(u * Math.PI * 2 + phase) * 0.12);
            b.line(b.glow, previous, next, width, color, alpha * (0.55f + 0.45f * (float) u));
            previous = next;
        }
    }

    /**
     * Draws segments equal slots around a horizontal ring, leaving out every gap-th slot; each
     * drawn arc covers 72% of its slot. For example, 16 segments with gap 4 draw 12 arcs. gap must
     * not be 0, because the modulo below would throw.
     */
    protected static void segmentedRing(YingJieBrush b, Vec3 center, double radius, double thick,
                                        double spin, int color, float alpha, int segments, int gap) {
        if (alpha <= 0.003f) return;
        for (int i = 0; i < segments; i++) {
            // i % gap == gap - 1 removes slots gap - 1, 2·gap - 1 and so on.
            if (i % gap == gap - 1) continue;
            // The band runs from radius - thick to radius + thick, so the ring is 2·thick wide.
            b.band(b.glow, center, YingJieBrush.X, YingJieBrush.Z, radius - thick, radius + thick,
                thick, i * ((float) Math.PI * 2) / segments + spin,
                (i + 0.72) * ((float) Math.PI * 2) / segments + spin, color, alpha);
        }
    }

    /**
     * Draws a spear with its point at tip, pointing along direction: every offset is negative
     * local z, so the body extends backward from the tip. The head cones end at fixed near-zero
     * radii (0.004 and 0.002) at any scale, and two counter-rotating broken rings sit behind the
     * head.
     */
    protected static void luoSpear(YingJieBrush b, Vec3 tip, Vec3 direction, double scale, int accent, float alpha, double phase) {
        YingJieShapes.Local lc = YingJieShapes.Local.along(tip, direction);
        VertexConsumer g = b.glow;
        YingJieShapes.frustum(b, g, lc, -2.85 * scale, 0.170 * scale, -0.67 * scale, 0.170 * scale, JADE_DEEP, alpha * 0.9f);
        YingJieShapes.frustum(b, g, lc, -2.78 * scale, 0.095 * scale, -0.62 * scale, 0.095 * scale, JADE_LIGHT, alpha);
        YingJieShapes.frustum(b, g, lc, -2.72 * scale, 0.038 * scale, -0.57 * scale, 0.038 * scale, 0xF4FFF8, alpha);
        // The accent-coloured collar widens from 0.28 to 0.38 just behind the head and sets the
        // strike's colour.
        YingJieShapes.frustum(b, g, lc, -0.76 * scale, 0.280 * scale, -0.48 * scale, 0.380 * scale, accent, alpha * 0.94f);
        YingJieShapes.frustum(b, g, lc, -0.53 * scale, 0.42 * scale, 0, 0.004, 0x42DDA8, alpha * 0.94f);
        YingJieShapes.frustum(b, g, lc, -0.48 * scale, 0.22 * scale, -0.015 * scale, 0.002, 0xF6FFF9, alpha);
        YingJieShapes.brokenRing(b, g, lc, -1.28 * scale, 0.42 * scale, 0.023 * scale, phase, 24, 4, accent, alpha * 0.74f);
        YingJieShapes.brokenRing(b, g, lc, -1.58 * scale, 0.29 * scale, 0.018 * scale, -phase * 1.35, 24, 4, 0xA7FFE0, alpha * 0.56f);
    }

    /**
     * A smaller spear with its point at tip: a two-layer shaft from -1.55 to -0.30 and a two-layer
     * head ending at the tip, all scaled except the head's near-zero point radii.
     */
    protected static void rainSpear(YingJieBrush b, Vec3 tip, Vec3 direction, double scale, int accent, float alpha) {
        YingJieShapes.Local lc = YingJieShapes.Local.along(tip, direction);
        VertexConsumer g = b.glow;
        YingJieShapes.frustum(b, g, lc, -1.55 * scale, 0.075 * scale, -0.36 * scale, 0.075 * scale, accent, alpha * 0.88f);
        YingJieShapes.frustum(b, g, lc, -1.48 * scale, 0.028 * scale, -0.30 * scale, 0.028 * scale, 0xF8FFFA, alpha);
        YingJieShapes.frustum(b, g, lc, -0.41 * scale, 0.180 * scale, 0, 0.003, accent, alpha);
        YingJieShapes.frustum(b, g, lc, -0.34 * scale, 0.075 * scale, -0.01 * scale, 0.002, 0xFFFFFF, alpha);
    }

    protected static void slashBurst(YingJieBrush b, Vec3 center, int color, float alpha, long seed) {
        for (int i = 0; i < 3; i++) {
            // Each of the three lines takes its angle from one byte of the seed (bits 0–7, 8–15
            // and 16–23) mapped onto 0–2π; for example a low byte of 64 gives 64/255·2π ≈ 1.58
            // rad.
            double angle = ((seed >>> (i * 8)) & 255) / 255.0 * Math.PI * 2;
            // The middle line tilts upward (0.42) and the other two downward (-0.18), so the
            // slashes cross at different angles.
            Vec3 dir = new Vec3(Math.cos(angle), i == 1 ? 0.42 : -0.18, Math.sin(angle)).m_82541_();
            // Each slash is 1.8 long, centred on the burst point, and their alphas step down 0.80,
            // 0.64, 0.48.
            b.line(b.glow, center.m_82549_(dir.m_82490_(-0.9)), center.m_82549_(dir.m_82490_(0.9)), 0.065, color, alpha * (0.80f - i * 0.16f));
        }
    }

}
