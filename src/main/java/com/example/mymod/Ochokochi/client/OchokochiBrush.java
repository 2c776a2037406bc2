/*
 * Builds translucent, untextured quads for world effects and writes them, camera-relative, into
 * two shared batched buffers: one for ordinary matter and one whose render type draws to the bloom
 * output. A caller gets a brush from begin, which copies the pose matrix and keeps the camera
 * position. It then emits shapes through sprite, ribbon and the ground helpers, all of which end
 * in quad and vertex, and calls finish to submit both batches. Because BUFFERS is static, geometry
 * from any brush stays in the shared builders until finish runs. The static helpers supply easing
 * curves, envelopes and yaw vectors for animation.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * カメラ相対の頂点を matter と glow の 2 本のバッファへ書き込むブラシ。
 * finish で両バッファを 1 回ずつ描き出す。
 */
final class OchokochiBrush {

    /**
     * Built once when the class loads; BUFFERS below keys its dedicated builders by these exact
     * instances, so a brush must fetch consumers with the same objects.
     */
    private static final RenderType MATTER_TYPE = Types.matter();
    private static final RenderType GLOW_TYPE = Types.glow();

    /**
     * World up axis, used as the fallback reference when a view or travel direction gives no
     * usable cross product.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // 型ごとの専用バッファ。それ以外の型は予備バッファへ回る。
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(
                    MATTER_TYPE, new BufferBuilder(131072),
                    GLOW_TYPE, new BufferBuilder(131072)),
            new BufferBuilder(256));

    /**
     * Consumers fetched from the shared BUFFERS when the brush is built; callers pass one of them
     * as the buffer argument of each drawing method to choose plain or bloom output.
     */
    final VertexConsumer matter;
    final VertexConsumer glow;

    private final Matrix4f matrix;
    private final Vec3 camera;

    private OchokochiBrush(PoseStack pose, Vec3 camera) {
        // The matrix is copied, so later pushes or pops on the caller's PoseStack do not change
        // what this brush writes.
        this.matrix = new Matrix4f(pose.m_85850_().m_252922_());
        this.camera = camera;
        this.matter = BUFFERS.m_6299_(MATTER_TYPE);
        this.glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    /** 現在の pose 行列とカメラ位置を取り込んでブラシを作る。 */
    static OchokochiBrush begin(PoseStack pose, Vec3 camera) {
        return new OchokochiBrush(pose, camera);
    }

    /** matter と glow の両バッファを描き出す。 */
    void finish() {
        // Both batches are submitted on every call, even if nothing was written to one of them.
        BUFFERS.m_109912_(MATTER_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() {
        return this.camera;
    }

    // ───────────────────────── billboard primitives ─────────────────────────

    /**
     * カメラへ向いた円形のスプライト。中心が不透明で、縁へ向かって alpha が 0 に落ちる。
     */
    void sprite(VertexConsumer buffer, Vec3 center, double r, int rgb, float a) {
        // Alphas at or below 0.003 and non-positive radii are skipped, so fully faded sprites add
        // no vertices.
        if (a <= 0.003f || r <= 0.0) return;
        Vec3 toCamera = this.camera.m_82546_(center);
        // A center almost on the camera has no facing direction, so nothing is drawn rather than
        // dividing by a near-zero length.
        if (toCamera.m_82556_() < 1.0e-6) return;
        Vec3 back = toCamera.m_82541_();
        Vec3 sweep = back.m_82537_(UP);
        // When the view direction is nearly vertical, its cross with UP vanishes, so the x axis
        // stands in as the horizontal basis vector.
        if (sweep.m_82556_() < 1.0e-5) sweep = new Vec3(1, 0, 0);
        sweep = sweep.m_82541_();
        // sweep and lift are unit vectors across the view plane, so cos and sin of each angle
        // scaled by r trace a circle facing the camera.
        Vec3 lift = sweep.m_82537_(back).m_82541_();

        // 円を扇形の四辺形で近似する。
        int slices = 10;
        // Each slice is a quad whose first and last corners are both the center, so it renders as
        // a triangle from the opaque center to two transparent rim points; ten slices space the
        // rim points 36 degrees apart.
        for (int i = 0; i < slices; i++) {
            double a0 = (float) (Math.PI * 2.0) * i / slices;
            double a1 = (float) (Math.PI * 2.0) * (i + 1) / slices;
            Vec3 p0 = center.m_82549_(sweep.m_82490_(Math.cos(a0) * r)).m_82549_(lift.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = center.m_82549_(sweep.m_82490_(Math.cos(a1) * r)).m_82549_(lift.m_82490_(Math.sin(a1) * r));
            quad(buffer, center, rgb, a, p0, rgb, 0f, p1, rgb, 0f, center, rgb, a);
        }
    }

    /**
     * 点列に沿った帯。幅方向はカメラへの視線と進行方向から決め、芯から両縁へ alpha が落ちる。
     */
    void ribbon(VertexConsumer buffer, Vec3[] center, int n, float[] width, float[] alpha, int[] rgb) {
        // Arrays must hold at least n entries; with fewer than two points there is no segment to
        // draw.
        if (n < 2) return;
        Vec3 sidePrev = null;
        for (int index = 0; index < n; index++) {
            // The direction at each point is the difference of its neighbours, one-sided at the
            // ends: at index 0 it is center[1] minus center[0], at n-1 it is center[n-1] minus
            // center[n-2].
            Vec3 forward = center[Math.max(0, index - 1)];
            forward = center[Math.min(n - 1, index + 1)].m_82546_(forward);
            // side may return the previous side when the view and travel directions line up, which
            // keeps the band from flipping at that point.
            Vec3 side = side(forward, center[index], sidePrev);
            // A segment is drawn when either endpoint is visible; sidePrev is never null here
            // because it is set at the end of every earlier iteration.
            if (index > 0 && (alpha[index] > 0.003f || alpha[index - 1] > 0.003f)) {
                Vec3 p0 = center[index - 1];
                Vec3 p1 = center[index];
                Vec3 w0 = sidePrev.m_82490_(width[index - 1]);
                Vec3 w1 = side.m_82490_(width[index]);
                // 芯→縁で width 全幅に alpha が落ちる。
                quad(buffer,
                        p0.m_82549_(w0), rgb[index - 1], 0f,
                        p1.m_82549_(w1), rgb[index], 0f,
                        p1, rgb[index], alpha[index],
                        p0, rgb[index - 1], alpha[index - 1]);
                // The second quad mirrors the first to the other side, so the band fades from the
                // center line out to width on both sides.
                quad(buffer,
                        p0, rgb[index - 1], alpha[index - 1],
                        p1, rgb[index], alpha[index],
                        p1.m_82546_(w1), rgb[index], 0f,
                        p0.m_82546_(w0), rgb[index - 1], 0f);
            }
            sidePrev = side;
        }
    }

    /**
     * Fills per-point arrays with one width, colour and alpha and defers to the array form; n must
     * not be negative, since it sizes the arrays.
     */
    void ribbon(VertexConsumer buffer, Vec3[] center, int n, float width, int rgb, float alpha) {
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            widths[i] = width;
            alphas[i] = alpha;
            colours[i] = rgb;
        }
        ribbon(buffer, center, n, widths, alphas, colours);
    }

    /** 地面に寝た円盤。中心の alphaCenter から縁の alphaRim へ変化する。 */
    void groundDisc(VertexConsumer buffer, Vec3 center, double r, int rgb, float alphaCenter, float alphaRim) {
        if (alphaCenter <= 0.003f && alphaRim <= 0.003f) return;
        if (r <= 0.0) return;
        // Slice count grows with radius and is clamped to 12..56: r 2 gives 28, r 0.5 gives 7 and
        // rises to 12, r 5 gives 70 and drops to 56.
        int slices = Mth.m_14045_((int) (r * 14.0), 12, 56);
        for (int i = 0; i < slices; i++) {
            double a0 = (float) (Math.PI * 2.0) * i / slices;
            double a1 = (float) (Math.PI * 2.0) * (i + 1) / slices;
            Vec3 p0 = center.m_82520_(Math.cos(a0) * r, 0.0, Math.sin(a0) * r);
            Vec3 p1 = center.m_82520_(Math.cos(a1) * r, 0.0, Math.sin(a1) * r);
            // As in sprite, repeating the center makes each quad a triangle fan segment, here
            // lying in the horizontal plane at the center's height.
            quad(buffer, center, rgb, alphaCenter, p0, rgb, alphaRim, p1, rgb, alphaRim, center, rgb, alphaCenter);
        }
    }

    /** 地面に寝た閉じた輪。groundArc に全周で委譲する。 */
    void groundRing(VertexConsumer buffer, Vec3 center, double rBase, double thickness, int rgb, float alpha) {
        // The full turn is passed as a float-rounded 2π, so the ring closes on itself to within
        // float precision.
        groundArc(buffer, center, rBase, thickness, 0.0, (float) (Math.PI * 2.0), rgb, alpha);
    }

    /**
     * 地面に寝た部分円弧の帯。半径 rBase で最も濃く、内外へ thickness の幅で alpha が落ちる。
     */
    void groundArc(VertexConsumer buffer, Vec3 center, double rBase, double thickness, double angle0, double angle1, int rgb, float alpha) {
        if (alpha <= 0.003f || rBase <= 0.0) return;
        // Slices scale with arc length times 5, clamped to 8..72: rBase 1 over a half turn gives
        // 15, rBase 3 over a full turn gives 94 and drops to 72.
        int slices = Mth.m_14045_((int) (rBase * (angle1 - angle0) * 5.0), 8, 72);
        // The inner radius is held at zero, so a thickness larger than rBase makes the inner band
        // collapse onto the center instead of crossing it.
        double rIn = Math.max(0.0, rBase - thickness);
        double rOut = rBase + thickness;
        for (int i = 0; i < slices; i++) {
            // Angles are interpolated between angle0 and angle1, so a reversed range simply runs
            // the arc the other way.
            double a0 = Mth.m_14139_((double) i / slices, angle0, angle1);
            double a1 = Mth.m_14139_((double) (i + 1) / slices, angle0, angle1);
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vec3 in0 = center.m_82520_(c0 * rIn, 0.0, s0 * rIn);
            Vec3 in1 = center.m_82520_(c1 * rIn, 0.0, s1 * rIn);
            Vec3 mid0 = center.m_82520_(c0 * rBase, 0.0, s0 * rBase);
            Vec3 mid1 = center.m_82520_(c1 * rBase, 0.0, s1 * rBase);
            Vec3 out0 = center.m_82520_(c0 * rOut, 0.0, s0 * rOut);
            Vec3 out1 = center.m_82520_(c1 * rOut, 0.0, s1 * rOut);
            // The inner band fades from alpha at rBase to 0 at rIn, and the next quad does the
            // same outward to rOut.
            quad(buffer, in0, rgb, 0f, in1, rgb, 0f, mid1, rgb, alpha, mid0, rgb, alpha);
            quad(buffer, mid0, rgb, alpha, mid1, rgb, alpha, out1, rgb, 0f, out0, rgb, 0f);
        }
    }

    /** 地面に寝た from→to の帯。水平面で直交方向へ広げ、芯から縁へ alpha が落ちる。 */
    void groundStrip(VertexConsumer buffer, Vec3 from, Vec3 to, double widthA, double widthB, int rgb, float alphaA, float alphaB) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Only the horizontal distance counts, so a purely vertical from→to pair is dropped as too
        // short.
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0e-5) return;
        if (alphaA <= 0.003f && alphaB <= 0.003f) return;
        // The perpendicular (-dz, dx) over length is a horizontal unit vector: from (0,0,0) to
        // (3,0,4) gives length 5 and side (-0.8, 0, 0.6).
        double sx = -dz / length;
        double sz = dx / length;
        // Separate widths at each end let the strip taper; each side is scaled by its own width.
        Vec3 sideA = new Vec3(sx * widthA, 0.0, sz * widthA);
        Vec3 sideB = new Vec3(sx * widthB, 0.0, sz * widthB);
        quad(buffer, from.m_82549_(sideA), rgb, 0f, to.m_82549_(sideB), rgb, 0f, to, rgb, alphaB, from, rgb, alphaA);
        quad(buffer, from, rgb, alphaA, to, rgb, alphaB, to.m_82546_(sideB), rgb, 0f, from.m_82546_(sideA), rgb, 0f);
    }

    /**
     * 地面に寝た多角形。頂点 (x, z) を yaw で回して f 倍し、頂点平均を中心とした扇で塗る。
     */
    void groundShape(VertexConsumer buffer, Vec3 center, double[] x, double[] z, double f, float yaw, int rgb, float alphaCenter, float alphaRim) {
        if (alphaCenter <= 0.003f && alphaRim <= 0.003f) return;
        // Negating sin makes the mapping x' = -cs·x + sn·z, z' = sn·x + cs·z; at yaw 0 this gives
        // x' = -x, z' = z.
        double rad = Math.toRadians(yaw);
        double sn = -Math.sin(rad);
        double cs = Math.cos(rad);

        // The fan hub is the plain average of the vertices, not the area centroid, so unevenly
        // spaced vertices shift it toward the dense side.
        double cx = 0.0, cz = 0.0;
        for (int k = 0; k < x.length; k++) {
            cx += x[k];
            cz += z[k];
        }
        // With an empty x array these divisions give NaN and the loop below runs zero times, so
        // nothing is drawn; z must be at least as long as x.
        cx /= x.length;
        cz /= x.length;
        Vec3 centerPt = center.m_82520_((-cs * cx + sn * cz) * f, 0.0, (sn * cx + cs * cz) * f);

        int n = x.length;
        for (int k = 0; k < n; k++) {
            // Wrapping to index 0 closes the outline between the last and first vertex.
            int next = (k + 1) % n;
            Vec3 hub = center.m_82520_((-cs * x[k] + sn * z[k]) * f, 0.0, (sn * x[k] + cs * z[k]) * f);
            Vec3 wing = center.m_82520_((-cs * x[next] + sn * z[next]) * f, 0.0, (sn * x[next] + cs * z[next]) * f);
            quad(buffer, centerPt, rgb, alphaCenter, hub, rgb, alphaRim, wing, rgb, alphaRim, centerPt, rgb, alphaCenter);
        }
    }

    // ───────────────────────── low-level writers ─────────────────────────

    /** 四辺形。頂点ごとに色と alpha を持つ。 */
    void quad(VertexConsumer buffer,
              Vec3 p0, int rgb0, float a0,
              Vec3 p1, int rgb1, float a1,
              Vec3 p2, int rgb2, float a2,
              Vec3 p3, int rgb3, float a3) {
        vertex(buffer, p0, rgb0, a0);
        vertex(buffer, p1, rgb1, a1);
        vertex(buffer, p2, rgb2, a2);
        vertex(buffer, p3, rgb3, a3);
    }

    private void vertex(VertexConsumer buffer, Vec3 p, int rgb, float a) {
        // The camera is subtracted in double precision before the cast to float, so vertex values
        // stay small and keep precision far from the world origin.
        buffer.m_252986_(this.matrix,
                        (float) (p.f_82479_ - this.camera.f_82479_),
                        (float) (p.f_82480_ - this.camera.f_82480_),
                        (float) (p.f_82481_ - this.camera.f_82481_))
                .m_85950_(((rgb >> 16) & 0xFF) / 255f,
                        ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f,
                        Mth.m_14036_(a, 0.0f, 1.0f))
                .m_5752_();
    }

    /**
     * 帯の幅方向の単位ベクトル。視線と進行方向が揃って決まらないときは前の値を使い、
     * それもなければ上方向との外積で代える。
     */
    private Vec3 side(Vec3 forward, Vec3 point, Vec3 previous) {
        // The cross of the travel direction with the vector from the point to the camera lies
        // across the band and faces the viewer, so the ribbon shows its broad face.
        Vec3 s = forward.m_82537_(this.camera.m_82546_(point));
        double len = s.m_82553_();
        if (len < 1.0e-6) {
            if (previous != null) return previous;
            s = forward.m_82537_(UP);
            len = s.m_82553_();
            if (len < 1.0e-6) return new Vec3(1, 0, 0);
        }
        // Normalizing here lets callers scale it directly by a width in blocks.
        return s.m_82490_(1.0 / len);
    }

    // ───────────────────────── value helpers ─────────────────────────

    static int blend(int a, int b, float t) {
        return OchokochiGuiPainter.blend(a, b, t);
    }

    static int ramp(float t, int... h) {
        return OchokochiGuiPainter.ramp(t, h);
    }

    /**
     * Smoothstep 3x² − 2x³ on t clamped to 0..1: t 0.5 gives 0.5, t 0.25 gives 0.15625.
     */
    static float smooth(float t) {
        float x = Mth.m_14036_(t, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Cubic ease-out 1 − (1 − t)³: t 0.5 gives 0.875, so the curve rises fast and settles slowly.
     */
    static float easeOut(float t) {
        float u = 1.0f - Mth.m_14036_(t, 0.0f, 1.0f);
        return 1.0f - u * u * u;
    }

    /** 立ち上がり in、保持、終端 out のエンベロープ。0..total の外では 0。 */
    static float envelope(float t, float total, float in, float out) {
        if (t < 0.0f || t > total) return 0.0f;
        // The 0.001 floor stops a zero in or out from dividing by zero. With total 100, in 10, out
        // 20: t 5 gives 0.5·1 = 0.5, t 50 gives 1, t 90 gives 1·(1 − 0.5) = 0.5.
        float rise = smooth(t / Math.max(0.001f, in));
        float fall = 1.0f - smooth((t - (total - out)) / Math.max(0.001f, out));
        return rise * fall;
    }

    static Vec3 forward(float yaw) {
        // Yaw in degrees to a horizontal unit vector: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0,
        // 0).
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    static Vec3 right(Vec3 forward) {
        // Rotates a horizontal vector a quarter turn: (0, 0, 1) gives (-1, 0, 0); y is dropped.
        return new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
    }

    /** ブラシ専用の RenderType を作るためのサブクラス。 */
    private static final class Types extends RenderType {

        private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                      com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload,
                      Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /** テクスチャなしの位置・色の四辺形。 */
        static RenderType matter() {
            return m_173215_("ochokochi_matter",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    131072,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** 発光用の四辺形。Bloom の出力先へ描く。 */
        static RenderType glow() {
            // Same format, mode, buffer size and shards as matter except one different shard
            // constant and the added Bloom.output() state, which sends these quads to the bloom
            // target.
            return m_173215_("ochokochi_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    131072,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110675_(Bloom.output())
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
