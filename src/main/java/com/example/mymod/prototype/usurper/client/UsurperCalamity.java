package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The awakening effects drawn around the Usurper: a swarm of blades around a chest orb, ribbon
 * filaments and a spear along the held blade, all placed in the body's torso frame.
 */
final class UsurperCalamity {

    private static final int CRIMSON = 0x9E1A1A;
    private static final int CRIMSON_DARK = 0x5A0C0C;

    private UsurperCalamity() {}

    /** Clamps to 0..1 and applies smoothstep. */
    private static float smooth(double x) {
        // The clamp lets callers pass offset or scaled progress freely; anything outside 0..1
        // saturates.
        float t = (float) Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3f - 2f * t);
    }

    /** Eases 0..1 over the last 40% of the awakening. */
    static float form(float awaken) {
        // Awaken 0.6 gives 0, 0.8 gives 0.5, and 1.0 gives 1.
        return smooth((awaken - 0.60f) / 0.40f);
    }

    /** The body's torso transform relative to the camera, returned as a matrix. */
    static Matrix4f bodyFrame(HumanoidModel<UsurperEntity> model, UsurperRigPose.Parts p,
                              UsurperFrame frame, Vec3 cam) {
        PoseStack m = new PoseStack();
        Vec3 root = frame.root();
        m.m_85837_(root.f_82479_ - cam.f_82479_, root.f_82480_ - cam.f_82480_, root.f_82481_ - cam.f_82481_);
        m.m_252781_(Axis.f_252436_.m_252977_(180f - frame.yaw()));
        float s = frame.scale();
        // Model y points down, so y is negated; negating x as well keeps the determinant positive,
        // so handedness is unchanged.
        m.m_85841_(-s, -s, s);
        m.m_252880_(0f, -1.751f, 0f);
        // Replay the frame's roll about a pivot 0.75 up the model.
        if (frame.roll() != 0f) {
            float pivot = 0.75f;
            m.m_252880_(0f, pivot, 0f);
            m.m_252781_(Axis.f_252403_.m_252977_(frame.roll()));
            m.m_252880_(0f, -pivot, 0f);
        }
        UsurperRigPose.torso(model, p, m); // apply the torso part's transform
        return new Matrix4f(m.m_85850_().m_252922_());
    }

    /** A local pixel-unit point through the body frame, in camera-relative world coords. */
    private static Vec3 point(Matrix4f bodyFrame, double x, double y, double z) {
        // Inputs are in model pixels, 16 to a unit, so (0, -16, 0) lands one unit above the torso
        // origin.
        Vector3f v = bodyFrame.transformPosition(new Vector3f((float) x / 16f, (float) y / 16f, (float) z / 16f));
        return new Vec3(v.x, v.y, v.z);
    }

    /** One tapered-slab shard: wide near the base, drawn to the tip progress {@code grow} 0..1. */
    private record Blade(Vec3 hub, Vec3 axis, Vec3 flat, double length, double thickness, float grow) {
        Vec3[] outline() {
            // The outline runs heel, one edge, tip, then back down the other edge. It is widest at
            // 32% of the length (half the thickness each side) and narrows to 0.3 at 75%.
            double L = length * grow;
            Vec3 tip = hub.m_82549_(axis.m_82490_(L));
            Vec3 spreadA = hub.m_82549_(axis.m_82490_(L * 0.32)).m_82549_(flat.m_82490_(thickness * 0.5));
            Vec3 spreadAn = hub.m_82549_(axis.m_82490_(L * 0.32)).m_82546_(flat.m_82490_(thickness * 0.5));
            Vec3 spreadB = hub.m_82549_(axis.m_82490_(L * 0.75)).m_82549_(flat.m_82490_(thickness * 0.3));
            Vec3 spreadBn = hub.m_82549_(axis.m_82490_(L * 0.75)).m_82546_(flat.m_82490_(thickness * 0.3));
            Vec3 heelA = hub.m_82549_(flat.m_82490_(thickness * 0.22));
            Vec3 heelB = hub.m_82546_(flat.m_82490_(thickness * 0.22));
            return new Vec3[]{heelA, spreadA, spreadB, tip, spreadBn, spreadAn, heelB};
        }

        Vec3 normal() {
            return axis.m_82537_(flat).m_82541_();
        }
    }

    static void render(HumanoidModel<UsurperEntity> model, UsurperRigPose.Parts p,
                       UsurperFrame frame, Vec3 cam, PoseStack stack, MultiBufferSource buffers,
                       double tick, float awaken, float horizon) {
        // Below this, nothing is drawn.
        if (awaken <= 0.01f) return;
        Matrix4f pose = stack.m_85850_().m_252922_();
        Matrix4f body = bodyFrame(model, p, frame, cam);

        // Body-frame axes in world space.
        Vec3 toEye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(cam);
        Vec3 c = point(body, 0, 0, 0);
        // Minus 16 because model y points down, so this is the body's true up.
        Vec3 up = point(body, 0, -16, 0).m_82546_(c).m_82541_();
        Vec3 fwd = point(body, 0, 0, 16).m_82546_(c).m_82541_();
        Vec3 side = up.m_82537_(fwd).m_82541_();

        // ── The swarm: blades of staggered length fanned around an orb at the chest.
        List<Blade> blades = new ArrayList<>();
        float dither = (float) Math.sin(tick * 0.05) * 0.04f; // subtle restless breath
        // Normalised so a frame scale of 1.95 gives 1.
        double s = frame.scale() / 1.95;
        Vec3 orb = point(body, 0, -3.5, 7.5);
        double orbR = 1.5 * s;
        double rot = tick * 0.0035;
        int shards = 12;
        for (int i = 0; i < shards; i++) {
            double frac = (double) i / shards;
            double a = frac * Math.PI * 2 + rot;
            Vec3 axis = side.m_82490_(Math.sin(a)).m_82549_(up.m_82490_(Math.cos(a)));
            Vec3 flat = axis.m_82537_(fwd).m_82541_();
            // Shard 0 is longest at 4.4, shards 3, 6 and 9 are 3.3, and the rest are 2.3, all
            // scaled by s.
            double len = (i == 0 ? 4.4 : i % 3 == 0 ? 3.3 : 2.3) * s * (1.0 + dither * 0.5);
            // All shards but the two opposite ones fade out as horizon rises.
            float fade = i != 0 && i != shards / 2 ? horizon : 0f;
            // Each index mod 6 starts 0.06 later. Shard 0 is full at awaken 0.625, shard 5 only at
            // about 0.81. When horizon is 1, the faded shards reach zero and are skipped below.
            float grow = smooth(awaken * 1.6 - (i % 6) * 0.06) * (1f - fade);
            // Hubs sit at 1.08 times the orb radius, the ring's outer edge, so shards spring from
            // the ring.
            blades.add(new Blade(orb.m_82549_(axis.m_82490_(orbR * 1.08)), axis, flat, len, (i % 3 == 0 ? 0.4 : 0.3) * s, grow));
        }
        // The lance burst — eight spines stretching away from a point low on the body.
        Vec3 burst = point(body, 0, 11, 0.5);
        // All eight spines aim at this shared point below the burst, 2.4 scaled units down (the lower
        // body that stands in for the faded legs).
        Vec3 aim = burst.m_82549_(up.m_82490_(-2.4 * s));
        for (int i = 0; i < 8; i++) {
            double a = (double) i / 8 * Math.PI * 2 + tick * 0.003;
            Vec3 jit = side.m_82490_(Math.cos(a)).m_82549_(fwd.m_82490_(Math.sin(a)));
            Vec3 hub = burst.m_82549_(jit.m_82490_(0.42 * s));
            Vec3 tip = aim.m_82549_(jit.m_82490_(0.05 * s * Math.sin(tick * 0.08 + i)));
            Vec3 axis = tip.m_82546_(hub).m_82541_();
            Vec3 flat = axis.m_82537_(jit).m_82541_();
            blades.add(new Blade(hub, axis, flat, tip.m_82554_(hub) * 1.04, 0.42 * s, smooth(awaken * 1.4 - 0.10)));
        }

        VertexConsumer solid = buffers.m_6299_(JudgmentSpear.SOLID);
        // Full opacity from awaken of about 0.71 onward.
        float body_a = Math.min(1f, awaken * 1.4f);
        for (Blade b : blades) {
            // Near-zero shards are skipped rather than drawn as slivers.
            if (b.grow <= 0.02f) continue;
            // Slab thickness follows the frame scale.
            JudgmentSpear.slab(solid, pose, b.outline(), b.normal(), (float) (0.035 * frame.scale()), body_a, 0.5f, toEye);
        }
        // The orb's ring, in 24 facets.
        float orbGrow = smooth(awaken * 1.5 - 0.20);
        if (orbGrow > 0.02f) {
            int segs = 24;
            // The ring spans 0.90 to 1.08 of the orb radius and grows outward from the centre with
            // orbGrow.
            double innerR = orbR * 0.90 * orbGrow, outerR = orbR * 1.08 * orbGrow;
            for (int i = 0; i < segs; i++) {
                double a0 = (double) i / segs * Math.PI * 2 + rot;
                double a1 = (double) (i + 1) / segs * Math.PI * 2 + rot;
                Vec3 u0 = side.m_82490_(Math.sin(a0)).m_82549_(up.m_82490_(Math.cos(a0)));
                Vec3 u1 = side.m_82490_(Math.sin(a1)).m_82549_(up.m_82490_(Math.cos(a1)));
                JudgmentSpear.slab(solid, pose, new Vec3[]{
                        orb.m_82549_(u0.m_82490_(innerR)), orb.m_82549_(u0.m_82490_(outerR)),
                        orb.m_82549_(u1.m_82490_(outerR)), orb.m_82549_(u1.m_82490_(innerR))},
                        fwd, (float) (0.03 * frame.scale()), body_a, 0.5f, toEye);
            }
        }
        ribbons(solid, pose, body, toEye, tick, awaken, frame.scale());

        // ── The spear along the held blade, in camera-relative world space.
        UsurperKinematics.Blade held = frame.blade();
        Vec3 ax = held.axis().m_82541_();
        Vec3 fl = held.flat().m_82541_();
        Vec3 nock = held.tip().m_82546_(cam);
        // The spear is 1.45 times the hand-to-tip distance, and its base is placed that far back
        // along the axis from the blade tip.
        float len = (float) (nock.m_82554_(held.hand().m_82546_(cam)) * 1.45);
        JudgmentSpear.draw(buffers, pose, nock.m_82546_(ax.m_82490_(len)), ax, fl, len,
                Math.min(1f, awaken * 1.5f), 0f, smooth(awaken * 1.3f), toEye);

        // ── Additive bloom: the shards' cores + energy lines.
        VertexConsumer glow = buffers.m_6299_(JudgmentSpear.GLOW);
        for (Blade b : blades) {
            if (b.grow <= 0.02f) continue;
            Vec3[] o = b.outline();
            float in = 0.55f * b.grow * awaken;
            // Consecutive outline points make six edge lines; o[3] below is the tip.
            for (int i = 0; i + 1 < o.length; i++)
                JudgmentSpear.taper(glow, pose, o[i], o[i + 1], 0.03f, 0.03f, 0xFFE6A8, in, in, toEye);
            JudgmentSpear.ribbon(glow, pose, b.hub, o[3], 0.05f, 0xFFF4D6, 0.35f * in, toEye);
        }
        // The orb's halo and a star on the body.
        Vec3 inward = side.m_82490_(-1);
        JudgmentSpear.halo(glow, pose, orb, inward, up, (float) (orbR * 0.99), 0.55f * awaken);
        JudgmentSpear.star(glow, pose, point(body, 0, 5, -3.2), inward, up,
                (float) (0.32 * frame.scale() / 1.95), 0.55f * awaken);
    }

    /** Two waving ribbon filaments in crimson, darker toward their ends. */
    private static void ribbons(VertexConsumer c, Matrix4f pose, Matrix4f body, Vec3 cam,
                                double tick, float awaken, float scale) {
        // The two roots are mirrored in x.
        double[][] roots = {{-3.2, 10, 2.6}, {3.2, 10, 2.6}};
        for (int r = 0; r < roots.length; r++) {
            Vec3 prev = point(body, roots[r][0], roots[r][1], roots[r][2]);
            double lift = 3.0 * scale / 1.95 * smooth(awaken * 1.3f);
            int segs = 18;
            for (int i = 1; i <= segs; i++) {
                double u = (double) i / segs;
                // Two superposed sine waves make the filaments whip.
                double whip = Math.sin(tick * 0.16 - u * 7.0 + r * 1.7) * 9.0 * u;
                double cross = Math.sin(tick * 0.09 - u * 3.0 + r * 1.0) * 7.0 * u;
                Vec3 cur = point(body, roots[r][0] * (1 + u * 0.8) + cross,
                        roots[r][1] + lift * (16.0 * (0.75 * u - 0.35 * u * u)) + whip * 0.35,
                        roots[r][2] + lift * 16.0 * u * 0.7 + whip);
                // Only the last four of 18 segments (u above 0.8) are dark.
                int color = u > 0.8 ? CRIMSON_DARK : CRIMSON;
                // Width tapers to 70% at the free end.
                JudgmentSpear.ribbon(c, pose, prev, cur, (float) (0.09 * scale / 1.95 * (1 - u * 0.3)), color, 0.95f * awaken, cam);
                prev = cur;
            }
        }
    }
}
