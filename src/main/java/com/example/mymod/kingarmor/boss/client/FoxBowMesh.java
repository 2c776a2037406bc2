package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The fox bow, built in code as a quad mesh: two bent limbs running out from the grip, a
 * string between their tips that follows the drawing hand, and a nocked arrow once the
 * string is pulled back far enough.
 */
final class FoxBowMesh {

    /** Length of one limb along its axis. */
    static final float HALF = 0.56F;
    /** Distance along the draw direction at which the string starts to count as drawn. */
    static final float BRACE = 0.11F;
    /** Draw distance beyond the brace that counts as a full draw. */
    static final float FULL_DRAW = 0.36F;

    private static final int GLOW = 0xF000F0;
    /**
     * A limb has SEGMENTS + 1 points, so arm[SEGMENTS] is the tip; the wrap and riser thresholds
     * below depend on this count.
     */
    private static final int SEGMENTS = 9;

    /** Untextured render type: a plain white texture tinted by vertex colour. */
    private static final class Solid {
        /**
         * Kept in a nested holder so the render type is only created when draw first touches it.
         */
        static final RenderType TYPE = RenderType.m_110458_(
                new ResourceLocation("fantasyweapons", "textures/misc/white.png"));
    }

    private static final float[] LIMB = {0.78F, 0.14F, 0.14F};
    private static final float[] BELLY = {0.95F, 0.32F, 0.24F};
    private static final float[] RISER = {0.24F, 0.18F, 0.19F};
    private static final float[] GOLD = {0.86F, 0.63F, 0.27F};
    private static final float[] WRAP = {0.9F, 0.86F, 0.79F};
    private static final float[] STRING = {0.93F, 0.91F, 0.86F};
    private static final float[] SHAFT = {0.55F, 0.4F, 0.26F};
    private static final float[] HEAD = {0.72F, 0.74F, 0.78F};
    private static final float[] FLETCH = {0.95F, 0.55F, 0.25F};

    private FoxBowMesh() {}

    /**
     * Draws the gripped bow. {@code aim} is the axis the limbs run along, {@code slide} the
     * direction the string is drawn along, and {@code hand} the drawing hand's position, or
     * {@code null} when no hand is on the string.
     */
    static void draw(PoseStack poseStack, MultiBufferSource buffer, int light,
                     Vector3f aim, Vector3f slide, Vector3f hand) {
        VertexConsumer out = buffer.m_6299_(Solid.TYPE);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        // aim and slide must not be parallel, or the cross product is zero and normalising it
        // gives NaN.
        Vector3f zPlus = new Vector3f(aim).cross(slide).normalize();
        float hold = hold(hand, aim, slide);
        // The hold > 0 test keeps a null hand from being dereferenced. Example: hold 1 and
        // hand.dot(slide) 0.29 gives (0.29 - 0.11) / 0.36 = 0.5.
        float draw = hold * Mth.m_14036_(
                ((hold > 0.0F ? hand.dot(slide) - BRACE : 0.0F) / FULL_DRAW), 0.0F, 1.0F);

        Vector3f[] upper = limb(aim, slide, draw);
        // The lower limb mirrors along aim but bends along the same slide, so both limbs curve to
        // the same side.
        Vector3f[] lower = limb(new Vector3f(aim).negate(), slide, draw);

        for (Vector3f[] arm : new Vector3f[][] {upper, lower}) {
            for (int i = 0; i < SEGMENTS; i++) {
                float t0 = i / (float) SEGMENTS;
                float t1 = (i + 1) / (float) SEGMENTS;
                // With 9 segments only segment 0 (t1 0.111) is wrapped and segment 1 (t1 0.222) is
                // riser; wrap takes precedence over riser.
                boolean wrap = t1 <= 0.14F;
                boolean riser = t1 <= 0.26F;
                float w0 = width(t0), w1 = width(t1);
                float th0 = thick(t0), th1 = thick(t1);
                if (wrap) { w0 += 0.012F; w1 += 0.012F; th0 += 0.012F; th1 += 0.012F; }
                float[] front = wrap ? WRAP : riser ? RISER : LIMB;
                float[] back = wrap ? WRAP : riser ? RISER : BELLY;
                box(out, pose, normal, light, arm[i], arm[i + 1], zPlus,
                        w0, w1, th0, th1, front, back);
                // A gold band on the fourth segment, drawn at full brightness.
                if (i == 3) {
                    // The band covers the first 35% of segment 3.
                    box(out, pose, normal, GLOW, arm[i],
                            lerp(arm[i], arm[i + 1], 0.35F), zPlus,
                            w0 + 0.01F, w1 + 0.01F, th0 + 0.01F, th1 + 0.01F, GOLD, GOLD);
                }
            }
            // Gold tip cap, reaching slightly past the limb's end.
            Vector3f tip = arm[SEGMENTS];
            // Extended 0.03 along the direction from the grip to the tip; pts[0] is always the
            // origin.
            box(out, pose, normal, GLOW, lerp(arm[SEGMENTS - 1], tip, 0.55F),
                    new Vector3f(tip).add(new Vector3f(tip).normalize().mul(0.03F)), zPlus,
                    0.020F, 0.016F, 0.018F, 0.014F, GOLD, GOLD);
        }

        // The string: the nock sits midway between the tips and is pulled toward the hand
        // as far as the hold allows.
        Vector3f tipA = upper[SEGMENTS];
        Vector3f tipB = lower[SEGMENTS];
        // With no hold this is lerp(mid, mid, 0), the midpoint; the ternary keeps a null hand out
        // of the call.
        Vector3f nock = lerp(lerp(tipA, tipB, 0.5F), hold > 0.0F ? hand : lerp(tipA, tipB, 0.5F), hold);
        box(out, pose, normal, GLOW, tipA, nock, zPlus,
                0.006F, 0.006F, 0.006F, 0.006F, STRING, STRING);
        box(out, pose, normal, GLOW, nock, tipB, zPlus,
                0.006F, 0.006F, 0.006F, 0.006F, STRING, STRING);

        // A nocked arrow laid along the string once the shot is drawn out.
        if (draw > 0.05F) {
            Vector3f tail = new Vector3f(nock);
            // Points from the nock back through the grip, so the shaft crosses the grip and ends
            // 0.20 beyond it, with the head 0.10 further on.
            Vector3f dir = new Vector3f(tail).negate().normalize();
            Vector3f shaftEnd = new Vector3f(dir).mul(0.20F);
            box(out, pose, normal, light, tail, shaftEnd, zPlus, 0.010F, 0.010F, 0.010F, 0.010F, SHAFT, SHAFT);
            box(out, pose, normal, light, shaftEnd, new Vector3f(shaftEnd).add(new Vector3f(dir).mul(0.10F)),
                    zPlus, 0.028F, 0.002F, 0.012F, 0.002F, HEAD, HEAD);
            // Fletching at the tail end of the shaft.
            Vector3f fletch = lerp(tail, shaftEnd, 0.12F);
            // Covers the first 12% of the shaft from the tail.
            box(out, pose, normal, light, tail, fletch, zPlus, 0.002F, 0.030F, 0.002F, 0.002F, FLETCH, FLETCH);
        }
    }

    /** How firmly the hand holds the string, from 0 (not at all) to 1, based on its position. */
    static float hold(Vector3f hand, Vector3f aim, Vector3f slide) {
        if (hand == null) return 0.0F;
        Vector3f zPlus = new Vector3f(aim).cross(slide).normalize();
        // Each factor eases between two bounds. The hand must be 0.07 to 0.13 along slide to
        // engage, and the hold fades out between 0.34 and 0.50 sideways, between 0.45 and 0.60
        // along aim, and between 1.0 and 1.15 from the grip.
        return smooth((hand.dot(slide) - 0.07F) / 0.06F)
                * (1.0F - smooth((Math.abs(hand.dot(zPlus)) - 0.34F) / 0.16F))
                * (1.0F - smooth((Math.abs(hand.dot(aim)) - 0.45F) / 0.15F))
                * (1.0F - smooth((hand.length() - 1.0F) / 0.15F));
    }

    private static float smooth(float t) {
        float c = Mth.m_14036_(t, 0.0F, 1.0F);
        // Cubic ease 3c² - 2c³: for c from 0 to 1 it rises from 0 to 1 with zero slope at both
        // ends.
        return c * c * (3.0F - 2.0F * c);
    }

    /** Points along one limb, running out along {@code aim} and bent along {@code slide}. */
    private static Vector3f[] limb(Vector3f aim, Vector3f slide, float draw) {
        Vector3f[] pts = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            // A full draw shortens the tip by 6%: at t = 1 and draw 1 the length is 0.56 * 0.94 =
            // 0.5264.
            float along = t * HALF * (1.0F - 0.06F * draw * t);
            // Sideways bend: a sine sweep near the grip, a t^4 recurve at the tip and an
            // extra bend growing with the draw.
            float set = -0.10F * Mth.m_14031_(t * 3.1415927F * 0.85F)
                    + 0.09F * t * t * t * t + 0.17F * draw * t * t;
            // At the tip, set is about -0.045 + 0.09 = 0.045 at rest and 0.215 at full draw.
            pts[i] = new Vector3f(aim).mul(along).add(new Vector3f(slide).mul(set));
        }
        return pts;
    }

    /** Limb cross-section, tapering from grip to tip. */
    private static float width(float t) {
        return Mth.m_14179_(t, 0.048F, 0.022F);
    }

    private static float thick(float t) {
        return Mth.m_14179_(t, 0.034F, 0.016F);
    }

    private static Vector3f lerp(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).lerp(b, t);
    }

    // ---- quad-mesh plumbing: every face carries its own flat normal ----

    private static void box(VertexConsumer out, Matrix4f pose, Matrix3f norm, int light,
                            Vector3f a, Vector3f b, Vector3f zPlus,
                            float w0, float w1, float h0, float h1, float[] fill, float[] backFill) {
        Vector3f d = new Vector3f(b).sub(a);
        // A zero-length segment is skipped, which also keeps normalize from producing NaN.
        if (d.lengthSquared() < 1.0e-10F) return;
        d.normalize();
        // Limb points lie in the aim-slide plane, so d is perpendicular to zPlus there.
        Vector3f yPlus = new Vector3f(zPlus).cross(d).normalize();
        // The h values extend along yPlus and the w values along zPlus, out of the bow's plane.
        // Only the four sides are emitted and the ends stay open.
        Vector3f[] ringA = corners(a, yPlus, zPlus, h0, w0);
        Vector3f[] ringB = corners(b, yPlus, zPlus, h1, w1);
        Vector3f[] faceNormals = {yPlus, zPlus, new Vector3f(yPlus).negate(), new Vector3f(zPlus).negate()};
        for (int face = 0; face < 4; face++) {
            int cur = face;
            int next = (face + 1) % 4;
            // Faces 1 and 3 face ±zPlus and take backFill; faces 0 and 2 face ±yPlus and take
            // fill.
            float[] faceFill = face % 2 == 1 ? backFill : fill;
            quad(out, pose, norm, light, ringA[cur], ringB[cur], ringB[next], ringA[next], faceNormals[face], faceFill);
        }
    }

    private static Vector3f[] corners(Vector3f center, Vector3f yPlus, Vector3f zPlus, float h, float w) {
        Vector3f hy = new Vector3f(yPlus).mul(h);
        Vector3f hz = new Vector3f(zPlus).mul(w);
        return new Vector3f[] {
                new Vector3f(center).add(hy).sub(hz),
                new Vector3f(center).add(hy).add(hz),
                new Vector3f(center).sub(hy).add(hz),
                new Vector3f(center).sub(hy).sub(hz)};
    }

    private static void quad(VertexConsumer out, Matrix4f pose, Matrix3f norm, int light,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             Vector3f faceNormal, float[] fill) {
        for (Vector3f v : new Vector3f[] {a, b, c, d}) {
            out.m_252986_(pose, v.x, v.y, v.z)
                    .m_85950_(fill[0], fill[1], fill[2], 1.0F)
                    // Centre of the white texture.
                    .m_7421_(0.5F, 0.5F)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(norm, faceNormal.x, faceNormal.y, faceNormal.z)
                    .m_5752_();
        }
    }
}
