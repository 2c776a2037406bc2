package com.example.mymod.Divine;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The Mother Halo: concentric rings, a drifting lattice of overlapping circles,
 * small leaves, a hanging chain and drifting seeds. Flat line art goes through
 * one route, soft glows through a second route that feeds the bloom target.
 */
public final class MotherHalo {
    private static final float R = 0.95F;
    private static final int LINE = 0xF2DCA6;
    private static final int LINE_DEEP = 0xC9A15A;
    private static final int SAP = 0xFFB347;
    private static final int SPROUT = 0xB9E0A2;
    private static final int SPARK = 0xFFE7B0;
    private static final double BEAT = 60.0D;         // the living heartbeat cycle (t)
    private static final double CLIMB = 24.0D;        // time the sap needs to climb (t)
    private static final RenderType LINES = Types.lineArt();
    private static final RenderType GLOW = Types.lightArt();
    /**
     * The builders are shared statics, so calls to prism() and render() must not overlap. Each
     * call flushes before returning.
     */
    private static final BufferBuilder LINE_BUILDER = new BufferBuilder(65536);
    private static final BufferBuilder GLOW_BUILDER = new BufferBuilder(65536);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(LINES, LINE_BUILDER, GLOW, GLOW_BUILDER), new BufferBuilder(256));

    // live line thickness multiplier. Alpha is always left alone — thickness
    // only ever scales the vertex width.
    public static float lineScale = 1.0F;

    private static final int[] PRISM = {15233114, 15770716, 15916678, 9427106, 8239336, 11441890};
    private static final int SEEDS = 12;
    private static final float INNER = 0.875F;

    private MotherHalo() {}

    // Rainbow prism aura — a faint iridescent ring just beyond the halo.
    public static void prism(PoseStack pose, float a) {
        if (a <= 0.004F) {
            return;
        }
        Matrix4f mat = pose.m_85850_().m_252922_();
        VertexConsumer vc = BUFFERS.m_6299_(LINES);
        for (int i = 0; i < PRISM.length; i++) {
            float radius = R + 0.03F + i * 0.021F;
            float[][] ring = circle(0.0F, 0.0F, radius, 128, 0.0D, Math.PI * 2.0D);
            // The innermost and outermost prism bands are dimmed to 0.55. The bands span radii
            // 0.98 to 1.085.
            float edge = (i == 0 || i == PRISM.length - 1) ? 0.55F : 1.0F;
            ribbon(vc, mat, ring[0], ring[1], widths(128, 0.012F), PRISM[i], 0.15F * edge * a);
        }
        BUFFERS.m_109911_();
    }

    public static void render(PoseStack pose, double time, float alpha) {
        render(pose, time, alpha, 0.0F);
    }

    public static void render(PoseStack pose, double time, float alpha, float doubleAlpha) {
        Matrix4f mat = pose.m_85850_().m_252922_();
        VertexConsumer line = BUFFERS.m_6299_(LINES);
        VertexConsumer light = BUFFERS.m_6299_(GLOW);
        // Java % keeps the sign, so a negative time gives a negative h. Then climb, bloom and echo
        // all stay off.
        double h = time % BEAT;
        float bloom = bloom(h);
        // the whole halo swells slightly while it blooms
        float scale = 1.0F + 0.012F * bloom;

        roots(line, light, mat, time, scale, alpha);
        sap(light, mat, time, h, scale, alpha);
        sprout(line, light, mat, time, bloom, scale, alpha);
        chain(line, light, mat, time, scale, alpha);
        seeds(line, light, mat, time, alpha);
        echo(light, mat, h, alpha);
        // With doubleAlpha <= 0 there is no repeat pass, and both routes go out through the single
        // flush.
        if (doubleAlpha <= 0.0F) {
            BUFFERS.m_109911_();
            return;
        }
        twice(LINES, LINE_BUILDER, doubleAlpha);
        twice(GLOW, GLOW_BUILDER, doubleAlpha);
        BUFFERS.m_109911_();
    }

    /**
     * Flushes one route early and draws its geometry a second time with the
     * shader alpha scaled by {@code amplify}.
     */
    private static void twice(RenderType type, BufferBuilder buffer, float amplify) {
        if (!buffer.m_85732_()) {
            return;
        }
        buffer.m_277127_(RenderSystem.getVertexSorting());
        BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
        type.m_110185_();
        if (rendered != null) {
            BufferUploader.m_231202_(rendered);
            // Cloned before setShaderColor runs, so the restore uses the prior values.
            float[] held = RenderSystem.getShaderColor().clone();
            RenderSystem.setShaderColor(held[0], held[1], held[2], held[3] * amplify);
            DefaultVertexFormat.f_85815_.m_231233_().m_253207_(
                    RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            RenderSystem.setShaderColor(held[0], held[1], held[2], held[3]);
        }
        type.m_110188_();
    }

    // ---- geometry helpers --------------------------------------------------

    private static float[][] circle(float cx, float cy, float r, int segments, double a0, double a1) {
        float[] xs = new float[segments + 1];
        float[] ys = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = a0 + (a1 - a0) * i / segments;
            xs[i] = cx + (float) Math.cos(t) * r;
            ys[i] = cy + (float) Math.sin(t) * r;
        }
        return new float[][] {xs, ys};
    }

    /**
     * Returns count + 1 entries to match circle(), which gives segments + 1 points. For example,
     * widths(128, w) has 129 entries.
     */
    private static float[] widths(int count, float w) {
        float[] w2 = new float[count + 1];
        java.util.Arrays.fill(w2, w);
        return w2;
    }

    // ---- Foundations: rings, ring leaves, circle lattice, hairlines --------

    private static void roots(VertexConsumer line, VertexConsumer light, Matrix4f m, double t, float scale, float alpha) {
        // the outer and inner rings: each a deep under-stroke, a light top stroke and a faint glow
        for (float s : new float[] {R, INNER}) {
            float[][] ring = circle(0.0F, 0.0F, s * scale, 128, 0.0D, Math.PI * 2.0D);
            // The float equality holds because s comes from the same constant in the array above.
            float base = s == R ? 0.016F : 0.010F;
            ribbon(line, m, ring[0], ring[1], widths(128, base * 1.9F), LINE_DEEP, 0.55F * alpha);   // deep under-stroke
            ribbon(line, m, ring[0], ring[1], widths(128, base), LINE, 0.95F * alpha);              // crisp light top
            ribbon(light, m, ring[0], ring[1], widths(128, 0.030F), LINE, 0.05F * alpha);          // faint own glow
        }

        // twelve slowly turning leaves between the two rings
        double gt = t * 0.0035D;
        float hr = 0.9125F * scale;
        for (int i = 0; i < SEEDS; i++) {
            double a = gt + Math.PI * 2.0D * i / SEEDS;
            float hx = (float) Math.cos(a) * hr;
            float hy = (float) Math.sin(a) * hr;
            leaf(line, m, hx, hy, (float) a, 0.090F, 0.026F, (i % 3 == 0) ? SPROUT : LINE, 0.95F * alpha, true);

            // a fine deep tick joining the rings, half-way to the next leaf
            double ta = a + Math.PI / SEEDS;
            float ic = (float) Math.cos(ta);
            float is = (float) Math.sin(ta);
            // widths(1, ...) gives the two entries this two-point stroke needs.
            ribbon(line, m, new float[] {ic * INNER * scale, ic * R * scale},
                    new float[] {is * INNER * scale, is * R * scale},
                    widths(1, 0.004F), LINE_DEEP, 0.800F * alpha);
        }

        // six overlapping circles through the centre, drifting the other way
        double srot = -t * 0.0020D;
        // Each circle is centred at distance lr from the origin with radius lr, so all six pass
        // through the centre.
        float lr = 0.42749998F;
        for (int i = 0; i < 6; i++) {
            double a = srot + Math.PI * i / 3.0D;
            float[][] ring = circle((float) Math.cos(a) * lr * scale, (float) Math.sin(a) * lr * scale, lr * scale,
                    72, 0.0D, Math.PI * 2.0D);
            ribbon(line, m, ring[0], ring[1], widths(72, 0.008F), LINE_DEEP, 0.7F * alpha);
        }

        // short hairlines hanging from the bottom of the outer ring
        for (int i = -3; i <= 3; i++) {
            double a = -Math.PI * 0.5D + i * 0.16D;
            float X = (float) Math.cos(a) * R * scale;
            float Y = (float) Math.sin(a) * R * scale;
            float tx = i * 0.012F;
            // The centre hairline is longest: it hangs 0.18 below the ring against 0.12 at i = ±3.
            // Each hairline tapers from 0.006 to 0.0025.
            float ty = -R * scale - 0.12F - (3 - Math.abs(i)) * 0.020F;
            ribbon(line, m, new float[] {X, tx}, new float[] {Y, ty}, new float[] {0.0060F, 0.0025F}, LINE_DEEP,
                    0.75F * alpha);
        }
    }

    // ---- Rising sap: two waves of arcs climbing along the lattice circles ----

    /** Climb progress 0..1 of a wave started at {@code lag}, or -1 outside its 30t window. */
    private static float climb(double h, double lag) {
        // A wave is full at 24t and stays alive until 30t. Line 207 fades it over those last 6t:
        // for lag 0 at h = 27, fade = 0.5. The trailing wave at lag 9 runs for h from 9 to 39.
        double local = h - lag;
        if (local < 0.0D || local > 30.0D) return -1.0F;
        return (float) Math.min(1.0D, local / CLIMB);
    }

    /**
     * The drift rate, radius and circle angles must match the lattice in roots(), or the arcs
     * leave the circles.
     */
    private static void sap(VertexConsumer light, Matrix4f m, double t, double h, float scale, float alpha) {
        // same slow drift as the lattice circles
        double srot = -t * 0.0020D;
        float rs = 0.42749998F;
        for (double lag : new double[] {0.0D, 9.0D}) {   // lead wave + one trailing wave
            float c = climb(h, lag);
            if (c < 0.0F) continue;
            float pairK = lag == 0.0D ? 1.0F : 0.65F;    // trailing wave is dimmer
            float fade = c >= 1.0F ? (float) Math.max(0.0D, 1.0D - ((h - lag) - CLIMB) / 6.0D) : 1.0F;
            float a = pairK * fade * alpha;
            for (int i = 0; i < 6; i++) {
                double sa = srot + Math.PI * i / 3.0D;
                float ox = (float) Math.cos(sa) * rs * scale;
                float oy = (float) Math.sin(sa) * rs * scale;
                for (int side = -1; side <= 1; side += 2) {
                    // an arc along the lattice circle, growing from the centre in
                    // both directions; bright head, tail fading toward the origin
                    final int SN = 16;
                    float[] xs = new float[SN + 1];
                    float[] ys = new float[SN + 1];
                    float[] ws = new float[SN + 1];
                    float[] al = new float[SN + 1];
                    for (int k = 0; k <= SN; k++) {
                        // The tail trails the head by 0.30 of the climb progress. u starts
                        // opposite the circle's centre, which is the origin. The two sides each
                        // sweep up to π, so at c = 1 they meet at the far point, 2 * rs from the
                        // origin.
                        double bulge = Math.PI * side
                                * Mth.m_14036_(c - 0.30F * (1.0F - k / (float) SN), 0.0F, 1.0F);
                        double u = sa + Math.PI + bulge;
                        xs[k] = ox + (float) Math.cos(u) * rs * scale;
                        ys[k] = oy + (float) Math.sin(u) * rs * scale;
                        ws[k] = 0.012F;
                        al[k] = (float) Math.pow(k / (float) SN, 2.0D);   // energy fades toward the origin
                    }
                    ribbonAlpha(light, m, xs, ys, ws, al, SAP, 0.70F * a);
                    soft(light, m, xs[SN], ys[SN], 0.060F, SAP, 0.45F * a);   // the head
                }
            }
        }

        // once the climb is done, the twelve ring leaves light up one after another
        double late = h - CLIMB;
        // Leaf i lights at late = 1.2i for 12t, so the last leaf (i = 11) ends at 25.2, inside the
        // 30t window.
        if (late >= 0.0D && late < 30.0D) {
            double gt = t * 0.0035D;
            float hr = 0.9125F * scale;
            for (int i = 0; i < SEEDS; i++) {
                double local = late - i * 1.2D;
                if (local < 0.0D || local > 12.0D) continue;
                float k = (float) (1.0D - local / 12.0D);
                double a = gt + Math.PI * 2.0D * i / 12.0D;
                soft(light, m, (float) Math.cos(a) * hr, (float) Math.sin(a) * hr, 0.09F, SAP, 0.6F * k * alpha);
            }
        }
    }

    // ---- The sprout: a leaf bud on top of the ring that opens with the bloom ----

    private static float bloom(double h) {
        // Bloom is 0 before h = 24, jumps to 1 at 24, then falls to 0 at 42. For example, at h =
        // 33 it is 0.5 and the halo scale is 1.006.
        double local = h - CLIMB;
        if (local < 0.0D) return 0.0F;
        return (float) Math.max(0.0D, 1.0D - local / 18.0D);
    }

    private static void sprout(VertexConsumer line, VertexConsumer light, Matrix4f m,
                               double t, float high, float scale, float alpha) {
        float cap = 0.95F * scale;
        // two side leaves open wide as the sprout blooms; the middle leaf stands straight
        float open = 0.35F + 0.25F * high + 0.040F * (float) Math.sin(t * 0.05D);
        for (int side = -1; side <= 1; side += 2) {
            leaf(line, m, 0.0F, cap + 0.02F,
                    (float) (Math.PI * 0.5D - side * open), 0.200F, 0.070F, SPROUT, 0.90F * alpha);
        }
        leaf(line, m, 0.0F, cap + 0.02F, (float) (Math.PI * 0.5D), 0.130F, 0.050F, LINE, 0.95F * alpha);
        soft(light, m, 0.0F, cap + 0.05F, 0.16F + 0.12F * high,            // soft glow under the bud
                SAP, (0.18F + 0.55F * high) * alpha);
    }

    // ---- The echo: a ring expanding outward from the halo and fading --------

    private static void echo(VertexConsumer light, Matrix4f m, double h, float alpha) {
        double local = h - CLIMB;
        if (local < 0.0D || local > 26.0D) return;
        float p = (float) (local / 26.0D);       // 0 → 1 over the echo window
        // The radius eases out from 0.95 to 0.95 * 1.28 = 1.216 at p = 1. The echo ignores the
        // bloom scale.
        float radius = 0.95F * (1.0F + 0.28F * (1.0F - (1.0F - p) * (1.0F - p)));
        final int EN = 72;
        float[] xs = new float[EN + 1];
        float[] ys = new float[EN + 1];
        float[] ws = new float[EN + 1];
        for (int i = 0; i <= EN; i++) {
            double t = Math.PI * 2.0D * i / EN;
            xs[i] = (float) Math.cos(t) * radius;
            ys[i] = (float) Math.sin(t) * radius;
            ws[i] = 0.012F;
        }
        ribbon(light, m, xs, ys, ws, LINE, 0.45F * (1.0F - p) * alpha);   // fades as it travels
    }

    // ---- The chain: swinging links hanging below the ring -----------------

    private static void chain(VertexConsumer line, VertexConsumer light, Matrix4f m, double t, float scale,
                              float alpha) {
        float swing = 0.1F * (float) Math.sin(t * 0.045D) + 0.04F * (float) Math.sin(t * 0.11D);
        float x = 0.0F;
        float y = -R * scale - 0.03F;
        float dx = (float) Math.sin(swing);
        float dy = (float) -Math.cos(swing);
        final int LINKS = 6;
        for (int i = 0; i < LINKS; i++) {
            float len = 0.12F;
            float mx = x + dx * len * 0.5F;
            float my = y + dy * len * 0.5F;
            // Alpha falls linearly, down to 1 - 5/6 * 0.75 = 0.375 on the sixth link.
            float a = (1.0F - (float) i / LINKS * 0.75F) * alpha;   // lower links fade
            float rot = (float) Math.atan2(dy, dx);
            boolean last = i == LINKS - 1;
            if (i % 2 == 0) {
                ellipse(line, m, mx, my, len * 0.62F, 0.036F, rot, 0.011F, LINE, 0.9F * a, last);
            } else {
                ribbon(line, m, new float[] {x + dx * 0.015F, x + dx * (len - 0.015F)},
                        new float[] {y + dy * 0.015F, y + dy * (len - 0.015F)}, new float[] {0.012F, 0.012F},
                        LINE_DEEP, 0.9F * a);
            }
            if (last) {
                // a pulsing spark on the open end link
                soft(light, m, mx + dx * len * 0.3F, my + dy * len * 0.3F, 0.06F, SPARK,
                        0.8F * (0.6F + 0.4F * (float) Math.sin(t * 0.6D)) * alpha);
            }
            // Advancing 0.86 of a link length makes neighbouring links overlap.
            x += dx * len * 0.86F;
            y += dy * len * 0.86F;
            // each link swings a little further than the one above
            swing *= 1.12F;
            dx = (float) Math.sin(swing);
            dy = (float) -Math.cos(swing);
        }
    }

    // ---- The seeds: small leaves drifting down from the ring ----------------

    private static void seeds(VertexConsumer line, VertexConsumer light, Matrix4f m, double t, float alpha) {
        final int N = 9;
        final double PERIOD = 70.0D;
        for (int i = 0; i < N; i++) {
            // Seeds are staggered by 70/9 t. The epoch changes on each wrap, so every drift hashes
            // a new start angle.
            double ph = t + i * PERIOD / N;
            int epoch = (int) Math.floor(ph / PERIOD);
            float p = (float) ((ph % PERIOD) / PERIOD);     // 0 → 1 over one drift
            // a new random start point on the lower part of the ring every epoch
            double ca = -Math.PI / 10.0D
                    - hash(i * 31 + epoch * 7) * Math.PI * 0.80D
                    * (hash(i + epoch) > 0.5F ? 1 : -1);
            float x = (float) Math.cos(ca) * 0.95F + (float) Math.sin(p * 6.0D + i) * 0.060F;
            float y = (float) Math.sin(ca) * 0.95F - p * 0.9F;
            // fade in fast, then fade out slowly
            float a = (p < 0.15F ? p / 0.15F : (1.0F - (p - 0.15F) / 0.85F)) * alpha;
            leaf(line, m, x, y, (float) (t * 0.08D + i), 0.050F, 0.018F, LINE, 0.85F * a, true);
            soft(light, m, x, y, 0.050F, SPARK, 0.35F * a);
        }
    }

    // ---- Drawing primitives -------------------------------------------------

    private static void leaf(VertexConsumer vc, Matrix4f m, float cx, float cy, float rot,
                             float len, float wid, int rgb, float a) {
        leaf(vc, m, cx, cy, rot, len, wid, rgb, a, false);
    }

    /** Pointed lens-shaped leaf along {@code rot}; when {@code split}, the leaf is
        centred on (cx, cy) instead of growing out of it. */
    private static void leaf(VertexConsumer vc, Matrix4f m, float cx, float cy, float rot,
                             float len, float wid, int rgb, float a, boolean split) {
        final int SEG = 10;
        float cs = (float) Math.cos(rot);
        float sn = (float) Math.sin(rot);
        // With split, the origin moves back half a length so the leaf centres on (cx, cy).
        float ox0 = split ? cx - cs * len * 0.5F : cx;
        float oy0 = split ? cy - sn * len * 0.5F : cy;
        int alpha = alphaByte(a);
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        for (int i = 0; i < SEG; i++) {
            float f0 = i / (float) SEG, f1 = (i + 1) / (float) SEG;
            // The half-width follows sin over the length, so it is zero at both ends and the leaf
            // comes to a point at each tip.
            float halfWidth0 = wid * (float) Math.sin(f0 * Math.PI);
            float halfWidth1 = wid * (float) Math.sin(f1 * Math.PI);
            float x0 = ox0 + cs * len * f0;
            float y0 = oy0 + sn * len * f0;
            float x1 = ox0 + cs * len * f1;
            float y1 = oy0 + sn * len * f1;
            vc.m_252986_(m, x0 - sn * halfWidth0, y0 + cs * halfWidth0, 0.0F).m_6122_(r, g, b, alpha).m_5752_();
            vc.m_252986_(m, x1 - sn * halfWidth1, y1 + cs * halfWidth1, 0.0F).m_6122_(r, g, b, alpha).m_5752_();
            vc.m_252986_(m, x1 + sn * halfWidth1, y1 - cs * halfWidth1, 0.0F).m_6122_(r, g, b, alpha).m_5752_();
            vc.m_252986_(m, x0 + sn * halfWidth0, y0 - cs * halfWidth0, 0.0F).m_6122_(r, g, b, alpha).m_5752_();
        }
    }

    /**
     * An elliptical outline with radii {@code rx}/{@code ry}, rotated by {@code rot}.
     * When {@code split}, a short gap is left open in the outline.
     */
    private static void ellipse(VertexConsumer vc, Matrix4f m, float cx, float cy, float rx, float ry,
                                float rot, float wid, int rgb, float a, boolean split) {
        final int PS = 28;        // perimeter steps
        // A 5-step gap leaves 23 of the 28 steps drawn. The half-gap offset on t centres the
        // opening on the local +y axis. With a gap the endpoints differ, so the stroke is treated
        // as open.
        int gap = split ? 5 : 0;
        int steps = PS - gap;
        float[] xs = new float[steps + 1];
        float[] ys = new float[steps + 1];
        float[] ww = new float[steps + 1];
        float c = (float) Math.cos(rot);
        float s = (float) Math.sin(rot);
        for (int i = 0; i <= steps; i++) {
            double t = Math.PI * 2.0D * (i + gap * 0.5D) / PS + Math.PI * 0.5D;
            float px = rx * (float) Math.cos(t);
            float py = ry * (float) Math.sin(t);
            xs[i] = cx + px * c - py * s;
            ys[i] = cy + px * s + py * c;
            ww[i] = wid;
        }
        ribbon(vc, m, xs, ys, ww, rgb, a);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, float[] xs, float[] ys,
                               float[] ws, int rgb, float a) {
        float[] aa = new float[xs.length];
        java.util.Arrays.fill(aa, 1.0F);
        ribbonAlpha(vc, m, xs, ys, ws, aa, rgb, a);
    }

    /**
     * xs, ys, ws and al must all have the same length. ws is a half-width, so a stroke is 2 * ws *
     * lineScale wide. The quad corners run +a, +b, -b, -a, so the winding stays consistent.
     */
    private static void ribbonAlpha(VertexConsumer vc, Matrix4f m, float[] xs, float[] ys,
                                    float[] ws, float[] al, int rgb, float a) {
        // At a <= 0.004 the alpha byte would be at most round(1.02) = 1, so the stroke is skipped.
        if (a <= 0.004F) {
            return;
        }
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int n = xs.length;
        // A stroke counts as closed when its first and last points coincide within 1e-5 and it has
        // more than two points. circle() over a full turn and an ungapped ellipse() both produce
        // such a repeated endpoint. The end normals then wrap to indices n-2 and 1, so the seam
        // has no notch.
        boolean closed = n > 2 && Math.abs(xs[0] - xs[n - 1]) < 1.0e-5F && Math.abs(ys[0] - ys[n - 1]) < 1.0e-5F;
        float[] nx = new float[n];
        float[] ny = new float[n];
        for (int i = 0; i < n; i++) {
            // At the ends of an open stroke, p or q is the point itself, so the normal comes from
            // a one-sided difference.
            int p = i > 0 ? i - 1 : (closed ? n - 2 : 0);
            int q = i < n - 1 ? i + 1 : (closed ? 1 : n - 1);
            float dx = xs[q] - xs[p];
            float dy = ys[q] - ys[p];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length neighbour span leaves the normal at 0, so that point collapses to zero
            // width instead of dividing by zero.
            if (len < 1.0e-5F) {
                continue;
            }
            nx[i] = -dy / len;
            ny[i] = dx / len;
        }
        for (int i = 0; i < n - 1; i++) {
            int ia = alphaByte(a * al[i]);
            int ib = alphaByte(a * al[i + 1]);
            float ha = ws[i] * lineScale;
            float hb = ws[i + 1] * lineScale;
            vc.m_252986_(m, xs[i] + nx[i] * ha, ys[i] + ny[i] * ha, 0.0F).m_6122_(r, g, b, ia).m_5752_();
            vc.m_252986_(m, xs[i + 1] + nx[i + 1] * hb, ys[i + 1] + ny[i + 1] * hb, 0.0F).m_6122_(r, g, b, ib).m_5752_();
            vc.m_252986_(m, xs[i + 1] - nx[i + 1] * hb, ys[i + 1] - ny[i + 1] * hb, 0.0F).m_6122_(r, g, b, ib).m_5752_();
            vc.m_252986_(m, xs[i] - nx[i] * ha, ys[i] - ny[i] * ha, 0.0F).m_6122_(r, g, b, ia).m_5752_();
        }
    }

    /** Soft spot: a small radial fan from (cx,cy) fading to transparent at its rim. */
    private static void soft(VertexConsumer vc, Matrix4f m, float cx, float cy, float r,
                             int rgb, float a) {
        if (a <= 0.004F) {
            return;
        }
        int alpha = alphaByte(a);
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        final int SEG = 12;
        // The mode is QUADS, so each 30° fan slice is a quad that repeats the centre vertex and
        // degenerates to a triangle.
        for (int i = 0; i < SEG; i++) {
            double a0 = i * Math.PI / (SEG / 2.0D);
            double a1 = (i + 1) * Math.PI / (SEG / 2.0D);
            vc.m_252986_(m, cx, cy, 0.0F).m_6122_(cr, cg, cb, alpha).m_5752_();
            vc.m_252986_(m, cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, 0.0F).m_6122_(cr, cg, cb, 0).m_5752_();
            vc.m_252986_(m, cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, 0.0F).m_6122_(cr, cg, cb, 0).m_5752_();
            vc.m_252986_(m, cx, cy, 0.0F).m_6122_(cr, cg, cb, alpha).m_5752_();
        }
    }

    /**
     * Clamped to 0..255, with rounding half up: 0.5 maps to 128.
     */
    private static int alphaByte(float v) {
        return Mth.m_14045_(Math.round(v * 255.0F), 0, 255);
    }

    private static float hash(int n) {
        // The int multiplications wrap on overflow. The low 24 bits divided by 2^24 give a value
        // in [0, 1).
        int k = n * 739982445 + 695872825;
        k = (k ^ (k >>> 13)) * 1540483477;
        return ((k ^ (k >>> 15)) & 0xFFFFFF) / 16777216.0F;
    }

    /**
     * Subclassing RenderType gives access to its protected state constants used below.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean s,
                      Runnable on, Runnable off) {
            super(n, f, m, b, c, s, on, off);
        }

        /** Position + colour quads for the flat line art. */
        static RenderType lineArt() {
            return RenderType.m_173215_("mother_halo_lines", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /** Position + colour quads for the glow, drawn into the bloom output target. */
        static RenderType lightArt() {
            // Same as lineArt apart from the blend state and the output target, which sends the
            // glow route into Bloom.output().
            return RenderType.m_173215_("mother_halo_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110675_(Bloom.output()).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }
}
