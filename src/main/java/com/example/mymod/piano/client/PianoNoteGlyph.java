/*
 * Builds a few note symbols once as flat 2D outlines in local units, then draws them in world
 * space through PianoLight.Pen as translucent badges with some thickness. Each shape is a list of
 * pieces. A piece holds filled quads of four 2D corners and closed loops of 2D points. The helpers
 * ellipse, fan, strip and box produce those pieces, and the four static shapes are built from them
 * when the class loads. draw maps every 2D point onto the plane spanned by right and up around
 * center. It renders each quad as front, back and middle layers, and each loop edge as a side wall
 * edged with highlight lines.
 */
package com.example.mymod.piano.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * World-space 音符徽章：半透明音符面 + 一圈细高光描边。
 * 音符几何是平面二维轮廓，用 {@link PianoLight.Pen#quad} 绘制。
 */
final class PianoNoteGlyph {
    private PianoNoteGlyph() {
    }

    /**
     * Each quad is eight floats: four x,y corners in drawing order. Each loop is a flat x,y array
     * walked as a closed outline, with the last point joined back to the first.
     */
    private record Piece(List<float[]> quads, List<float[]> loops) {
    }

    /**
     * Width and height give the glyph's nominal extent in local units; draw itself does not read
     * them.
     */
    record Shape(List<Piece> pieces, float width, float height) {
    }

    private static final float R = 1.00f, G = 0.93f, B = 0.76f;

    /**
     * Samples n points at equal angles 2π·i/n, scales them by rx and ry, and rotates them by
     * rotDeg (converted with π/180) about the center. The start point is not repeated at the end
     * because loops close on their own. The result holds 2n floats.
     */
    private static float[] ellipse(float cx, float cy, float rx, float ry, float rotDeg, int n) {
        float[] loop = new float[n * 2];
        float cos = Mth.m_14089_(rotDeg * 0.017453292F);
        float sin = Mth.m_14031_(rotDeg * 0.017453292F);
        for (int i = 0; i < n; i++) {
            float a = 6.2831855F * i / n;
            float ex = Mth.m_14089_(a) * rx;
            float ey = Mth.m_14031_(a) * ry;
            loop[i * 2] = cx + ex * cos - ey * sin;
            loop[i * 2 + 1] = cy + ex * sin + ey * cos;
        }
        return loop;
    }

    /**
     * Makes a triangle fan around (cx, cy). Each quad repeats its third corner as the fourth, so a
     * 20-point loop gives 20 degenerate quads, and the loop itself becomes the outline.
     */
    private static Piece fan(float cx, float cy, float[] loop) {
        List<float[]> quads = new ArrayList<>();
        int n = loop.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quads.add(new float[]{cx, cy, loop[i * 2], loop[i * 2 + 1], loop[j * 2], loop[j * 2 + 1],
                    loop[j * 2], loop[j * 2 + 1]});
        }
        return new Piece(quads, List.of(loop));
    }

    /** outer[0..], inner[0..] 相同采样，逐段成面；闭合时两圈都描边，否则拼成一圈轮廓。 */
    private static Piece strip(float[] outer, float[] inner, boolean closed) {
        // Both arrays must be the same length, because point i of outer pairs with point i of
        // inner. An open strip makes n−1 quads and skips the wrap-around, so 25 samples give 24
        // quads.
        List<float[]> quads = new ArrayList<>();
        int n = outer.length / 2;
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            int j = (i + 1) % n;
            quads.add(new float[]{outer[i * 2], outer[i * 2 + 1], outer[j * 2], outer[j * 2 + 1],
                    inner[j * 2], inner[j * 2 + 1], inner[i * 2], inner[i * 2 + 1]});
        }
        if (closed) {
            return new Piece(quads, List.of(outer, inner));
        }
        // An open strip's outline is outer in order followed by inner in reverse, so one loop runs
        // once around the band; 25 samples on each side make a 50-point loop.
        float[] loop = new float[outer.length * 2];
        System.arraycopy(outer, 0, loop, 0, outer.length);
        for (int i = 0; i < n; i++) {
            loop[outer.length + i * 2] = inner[(n - 1 - i) * 2];
            loop[outer.length + i * 2 + 1] = inner[(n - 1 - i) * 2 + 1];
        }
        return new Piece(quads, List.of(loop));
    }

    private static Piece box(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        float[] loop = {x0, y0, x1, y1, x2, y2, x3, y3};
        // The quad and the outline get separate arrays holding the same four corners.
        return new Piece(List.of(loop.clone()), List.of(loop));
    }

    private static final float HEAD_X = 0.66f, HEAD_Y = 0.46f, HEAD_TILT = 20.0f;
    private static final float STEM = 3.5f, STEM_W = 0.11f;

    private static Piece head(float cx, float cy) {
        return fan(cx, cy, ellipse(cx, cy, HEAD_X, HEAD_Y, HEAD_TILT, 20));
    }

    private static Piece stem(float cx, float cy, float top) {
        // The stem's right edge sits at 0.93 of the head's x half-axis and the stem is STEM_W
        // wide. Its foot starts 0.18 above the head center, so it overlaps the head.
        float right = cx + HEAD_X * 0.93f;
        float x = right - STEM_W;
        float y = cy + 0.18f;
        return box(x, y, right, y, right, top, x, top);
    }

    /** 四分：实心头 + 竖杠。 */
    static final Shape QUARTER = quarter();
    /** 八分：双头 + 斜杠连梁。 */
    static final Shape EIGHTHS = eighths();
    /** 全：椭圆环（空心）。 */
    static final Shape WHOLE = whole();
    /** 延长记号：弧 + 点。 */
    static final Shape FERMATA = fermata();

    private static Shape quarter() {
        return new Shape(List.of(head(0, 0), stem(0, 0, STEM)), 1.4f, STEM + 0.5f);
    }

    private static Shape eighths() {
        // The heads sit at x = ±1.3. The right head, its stem top and the beam's right end all
        // rise by beamRise. The beam hangs beamThick below the stem tops and spans from the left
        // stem's left edge to the right stem's right edge.
        float spacing = 2.6f, beamRise = 0.5f, beamThick = 0.5f;
        float lx = -spacing / 2, rx = spacing / 2, ty = STEM, ry = STEM + beamRise;
        float bx = lx + HEAD_X * 0.93f - STEM_W, ex = rx + HEAD_X * 0.93f;
        Piece beam = box(bx, ty - beamThick, ex, ry - beamThick, ex, ry, bx, ty);
        return new Shape(List.of(head(lx, 0), stem(lx, 0, ty), head(rx, beamRise),
                stem(rx, beamRise, ry), beam), spacing + 1.4f, STEM + beamRise + 0.5f);
    }

    private static Shape whole() {
        float[] outer = ellipse(0, 0, 0.98f, 0.60f, 0, 28);
        // Both rings use 28 samples so strip can pair them point for point. The inner ellipse is
        // much narrower and tilted −38°, which leaves an uneven band.
        float[] inner = ellipse(0, 0, 0.30f, 0.50f, -38f, 28);
        return new Shape(List.of(strip(outer, inner, true)), 2.0f, 1.2f);
    }

    private static Shape fermata() {
        int n = 25;
        float[] outer = new float[n * 2], inner = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Angles run from 0 to π inclusive (the divisor is n−1), so the arc reaches both ends.
            // The inner radii shrink with the sine, so the band is 1.15−0.75 = 0.40 thick at the
            // top but only 1.50−1.44 = 0.06 at the ends.
            float a = 3.1415927F * i / (n - 1);
            outer[i * 2] = Mth.m_14089_(a) * 1.50f;
            outer[i * 2 + 1] = Mth.m_14031_(a) * 1.15f;
            inner[i * 2] = Mth.m_14089_(a) * (1.44f - 0.10f * Mth.m_14031_(a));
            inner[i * 2 + 1] = Mth.m_14031_(a) * (1.09f - 0.34f * Mth.m_14031_(a));
        }
        Piece arc = strip(outer, inner, false);
        Piece dot = fan(0, 0.30f, ellipse(0, 0.30f, 0.27f, 0.27f, 0, 14));
        return new Shape(List.of(arc, dot), 3.0f, 1.2f);
    }

    /**
     * @param right 右轴（世界空间）
     * @param up 上轴
     * @param scale 局部单位→世界单位
     * @param depth 正反两面间距系数
     * @param fade 整体透明度
     */
    static void draw(PianoLight.Pen pen, Shape shape, Vector3f center, Vector3f right, Vector3f up,
                     float scale, float depth, float fade) {
        // Glyphs that are almost fully faded are skipped entirely.
        if (fade <= 0.003f) {
            return;
        }
        Vector3f normal = new Vector3f(right).cross(up).normalize();
        // The front and back layers sit half of depth·scale away from the glyph plane, one on each
        // side along the normal.
        Vector3f front = new Vector3f(normal).mul(depth * scale * 0.5f);
        Vector3f back = new Vector3f(front).negate();
        // viewFacing is the absolute cosine between the normal and the direction from center to
        // the origin. Seen head-on, the front layer reaches 0.36·fade alpha; seen edge-on, it
        // drops to 0.16·fade.
        float viewFacing = Math.abs(new Vector3f(center).negate().normalize().dot(normal));
        for (Piece piece : shape.pieces()) {
            for (float[] q : piece.quads()) {
                Vector3f a = flat(center, right, up, scale, q[0], q[1]);
                Vector3f b = flat(center, right, up, scale, q[2], q[3]);
                Vector3f c = flat(center, right, up, scale, q[4], q[5]);
                Vector3f d = flat(center, right, up, scale, q[6], q[7]);
                float alpha = (0.16f + 0.20f * viewFacing) * fade;
                pen.quad(add(a, front), add(b, front), add(c, front), add(d, front), R, G, B, alpha, false);
                pen.quad(add(a, back), add(b, back), add(c, back), add(d, back), R, G, B, alpha * 0.7f, false);
                // 中层深色衬底，白天更实
                pen.quad(a, b, c, d, 0.42f, 0.24f, 0.08f, (0.14f + 0.30f * pen.day) * fade, true);
            }
            for (float[] loop : piece.loops()) {
                int n = loop.length / 2;
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    Vector3f a = flat(center, right, up, scale, loop[i * 2], loop[i * 2 + 1]);
                    Vector3f b = flat(center, right, up, scale, loop[j * 2], loop[j * 2 + 1]);
                    Vector3f tangent = new Vector3f(b).sub(a);
                    // edgeNormal lies in the glyph plane, perpendicular to the edge. A zero-length
                    // edge from a repeated point has no normal and is skipped.
                    Vector3f edgeNormal = new Vector3f(tangent).cross(normal);
                    if (edgeNormal.lengthSquared() < 1.0e-10f) {
                        continue;
                    }
                    edgeNormal.normalize();
                    Vector3f mid = new Vector3f(a).add(b).mul(0.5f);
                    // back2 grows as the edge normal turns away from the direction from mid to the
                    // origin, so walls seen edge-on glow more. Wall alpha ranges from 0.22·fade to
                    // 0.72·fade.
                    float back2 = 1f - Math.abs(new Vector3f(mid).negate().normalize().dot(edgeNormal));
                    float alpha = (0.22f + 0.50f * back2) * fade;
                    Vector3f a1 = add(a, front), b1 = add(b, front);
                    Vector3f a0 = add(a, back), b0 = add(b, back);
                    pen.quad(a1, b1, b0, a0, R, G, B, alpha, false);
                    // Line width grows with scale: scale 0.22 gives 0.012 + 0.006 = 0.018. The
                    // back line is 80% as wide and drawn at 0.50·fade.
                    float edge = 0.012f + 0.006f * scale / 0.22f;
                    pen.line(a1, b1, edge, 1.0f, 0.98f, 0.92f, 0.85f * fade, true);
                    pen.line(a0, b0, edge * 0.8f, 1.0f, 0.98f, 0.92f, 0.50f * fade, false);
                }
            }
        }
    }

    private static Vector3f flat(Vector3f c, Vector3f r, Vector3f u, float s, float x, float y) {
        // Maps local (x, y) to center + right·x·s + up·y·s, building new vectors so c, r and u
        // stay untouched.
        return new Vector3f(c).add(new Vector3f(r).mul(x * s)).add(new Vector3f(u).mul(y * s));
    }

    private static Vector3f add(Vector3f a, Vector3f b) {
        // Copies a before adding, because Vector3f.add changes its receiver and the same corners
        // are reused for several layers.
        return new Vector3f(a).add(b);
    }
}
