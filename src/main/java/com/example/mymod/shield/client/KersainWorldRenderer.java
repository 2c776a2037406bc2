/*
 * Draws the world-space visuals for each active entry in KersainClientPresentation.EFFECTS once
 * per frame, after particles, as thin camera-facing quads in one translucent render type built at
 * class load. render filters each effect by dimension, distance and fade, derives a horizontal
 * facing frame from the packet's yaw, and picks a layout by cue: an arched thread plus a
 * camera-facing dial, or one or two dials. Dials and threads break down into short segments drawn
 * by ribbon, which emits four vertices per segment through vertex. All geometry is written in
 * world coordinates against a pose already shifted by the negated camera position.
 */
package com.example.mymod.shield.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.shield.KersainPresentationRules;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KersainWorldRenderer {
    static { ShaderCompat.replayInLatePass(KersainWorldRenderer::render); }
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final RenderType INK = Ink.createInk();
    private KersainWorldRenderer() {}

    /**
     * Never instantiated; as a subclass, createInk can reach RenderType's protected static factory
     * and state constants.
     */
    private static final class Ink extends RenderType {
        private Ink(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
        static RenderType createInk() {
            // Matching the constructor's parameter order, 4096 is the buffer size, false is
            // affectsCrumbling and true is sortOnUpload, with quads as the primitive mode.
            return RenderType.m_173215_("kersain_causal_ink", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(RenderType.f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || KersainClientPresentation.EFFECTS.isEmpty()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // Both client fields must be set; the level is read below for the current dimension.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
        double now = KersainClientPresentation.now(event.getPartialTick());
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // One consumer serves every effect this frame, so all effects share a single batch.
        VertexConsumer ink = buffers.m_6299_(INK);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Translating by the negated camera position lets world coordinates be passed straight to
        // vertex while staying camera-relative.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // The finally block restores the pose stack and flushes the INK batch even if drawing an
        // effect throws.
        try {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (KersainClientPresentation.Effect effect : KersainClientPresentation.EFFECTS) {
                KersainVisualPacket packet = effect.packet();
                if (!packet.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_())) continue;
                // Skip effects further than 96 blocks from the camera
                if (packet.origin().m_82557_(cam) > 96.0 * 96.0) continue;
                double age = now - effect.started();
                double progress = KersainPresentationRules.clamp(age / KersainPresentationRules.duration(packet.cue()));
                double alpha = KersainPresentationRules.envelope(age, KersainPresentationRules.duration(packet.cue()));
                // At alpha 0.005 the final byte is at most (int)(255 × 0.005) = 1 before any
                // per-cue scaling, so such effects are skipped as invisible.
                if (alpha < 0.005) continue;
                // Yaw 0 gives facing (0,0,1) and side (1,0,0); yaw 90 gives facing (-1,0,0) and
                // side (0,0,1), so side stays horizontal and perpendicular to facing.
                Vec3 facing = new Vec3(-Math.sin(Math.toRadians(packet.yaw())), 0, Math.cos(Math.toRadians(packet.yaw())));
                Vec3 side = new Vec3(facing.f_82481_, 0, -facing.f_82479_);
                if (packet.cue() == KersainPresentationRules.Cue.REPAY) {
                    thread(ink, matrix, packet.origin(), packet.target(), cam, progress, alpha);
                    // Dial at the target, turned to face the camera
                    Vec3 normal = cam.m_82546_(packet.target()).m_82541_();
                    // When the camera is almost straight above or below the target, this cross
                    // product nears zero, so the horizontal side vector is used instead.
                    Vec3 base = UP.m_82537_(normal);
                    if (base.m_82556_() < 0.001) base = side;
                    base = base.m_82541_();
                    // normal × base completes a unit pair lying in the plane that faces the
                    // camera.
                    Vec3 secondary = normal.m_82537_(base).m_82541_();
                    dial(ink, matrix, packet.target(), base, secondary, cam, 0.36 - 0.16 * KersainPresentationRules.smooth(progress), -progress * 1.2, alpha * 0.6, false);
                } else if (packet.cue() == KersainPresentationRules.Cue.PULSE) {
                    // Flat dial 0.84 below the origin in the horizontal side/facing plane, radius
                    // 0.67 shrinking by 0.26 × smooth(progress).
                    dial(ink, matrix, packet.origin().m_82520_(0, -0.84, 0), side, facing, cam, 0.67 - 0.26 * KersainPresentationRules.smooth(progress), -progress * 0.6, alpha * 0.24, false);
                } else if (packet.cue() == KersainPresentationRules.Cue.REWIND || packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK || packet.cue() == KersainPresentationRules.Cue.SPARE_USED) {
                    // Upright dial in front of the origin
                    Vec3 center = packet.origin().m_82549_(facing.m_82490_(0.65));
                    // FOURTH_BREAK gets a larger, slower-turning dial with outer marks; REWIND and
                    // SPARE_USED share the smaller, faster-turning one.
                    boolean fracture = packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK;
                    double radius = fracture ? 0.56 + KersainPresentationRules.smooth(progress) * 0.28 : 0.42 + KersainPresentationRules.smooth(progress) * 0.08;
                    dial(ink, matrix, center, side, UP, cam, radius, -KersainPresentationRules.smooth(progress) * (fracture ? 0.35 : 1.3), alpha * 0.72, fracture);
                } else {
                    // Every cue not matched above lands here; only BEGIN starts wider, at 1.10
                    // instead of 0.72.
                    double radius = packet.cue() == KersainPresentationRules.Cue.BEGIN
                        ? 1.10 - 0.50 * KersainPresentationRules.smooth(progress)
                        : 0.72 - 0.46 * KersainPresentationRules.smooth(progress);
                    // Two counter-rotating flat dials at the feet
                    Vec3 center = packet.origin().m_82520_(0, -0.84, 0);
                    // Only the outer dial carries the fracture marks; the inner one is 73% of its
                    // radius and raised 0.04.
                    dial(ink, matrix, center, side, facing, cam, radius, -KersainPresentationRules.smooth(progress) * 0.9, alpha * 0.65, true);
                    dial(ink, matrix, center.m_82520_(0, 0.04, 0), side, facing, cam, radius * 0.73, KersainPresentationRules.smooth(progress) * 0.5, alpha * 0.38, false);
                }
            }
        } finally { pose.m_85849_(); buffers.m_109912_(INK); }
    }

    // Arched line from a to b that extends over time, with a bright pulse travelling along it
    private static void thread(VertexConsumer ink, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 cam, double progress, double alpha) {
        // Endpoints under 0.05 apart draw nothing.
        double distance = a.m_82554_(b);
        if (distance < 0.05) return;
        // Arch height is 6% of the span, capped at 0.55: a 5-block span lifts 0.30, while 10
        // blocks would give 0.60 and is capped.
        Vec3 lift = UP.m_82490_(Math.min(0.55, distance * 0.06));
        // The input to smooth reaches 1 when progress is 0.30; head sets how far along a→b the
        // drawn line reaches.
        double head = KersainPresentationRules.smooth(progress / 0.30);
        Vec3 previous = a;
        int segments = 24;
        for (int i = 1; i <= segments; i++) {
            // Segments cover only t from 0 to head, so the 24 pieces shrink with the line rather
            // than drawing a partial count.
            double t = head * i / segments;
            // sin(πt) is zero at both ends and peaks at t = 0.5, lifting the middle by the full
            // lift.
            Vec3 point = a.m_165921_(b, t).m_82549_(lift.m_82490_(Math.sin(Math.PI * t)));
            ribbon(ink, matrix, previous, point, cam, 0.019, KersainPresentationRules.GOLD, alpha * 0.20);
            // The white core brightens near t = progress: at the pulse it is alpha × 0.92, and 0.1
            // away exp(-0.81) ≈ 0.44 gives about alpha × 0.56.
            ribbon(ink, matrix, previous, point, cam, 0.005, KersainPresentationRules.WHITE, alpha * (0.27 + Math.exp(-Math.pow((t - progress) * 9.0, 2.0)) * 0.65));
            previous = point;
        }
    }

    // Clock-like ring of 12 arcs with tick marks; every third tick gets an outer mark when fractured
    private static void dial(VertexConsumer ink, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 facing, Vec3 cam, double radius, double turn, double alpha, boolean fracture) {
        // Twelve ticks spaced π/6 apart; each arc spans 5 × 0.061 ≈ 0.31 rad of the 0.52 rad
        // spacing, leaving a gap between arcs.
        for (int tick = 0; tick < 12; tick++) {
            double angle = turn + tick * Math.PI / 6.0;
            for (int segment = 0; segment < 5; segment++) {
                ribbon(ink, matrix, point(center, side, facing, radius, angle + segment * 0.061),
                    point(center, side, facing, radius, angle + (segment + 1) * 0.061), cam, 0.009, KersainPresentationRules.GOLD, alpha);
            }
            // Radial tick from 86% of the radius out to the ring.
            ribbon(ink, matrix, point(center, side, facing, radius * 0.86, angle), point(center, side, facing, radius, angle), cam, 0.008, KersainPresentationRules.WHITE, alpha * 0.85);
            // Ticks 0, 3, 6 and 9 get a short mark outside the ring, from 1.06 to 1.17 of the
            // radius.
            if (fracture && tick % 3 == 0) ribbon(ink, matrix, point(center, side, facing, radius * 1.06, angle), point(center, side, facing, radius * 1.17, angle), cam, 0.012, KersainPresentationRules.WHITE, alpha);
        }
    }

    /**
     * Angle 0 lies along side and π/2 along facing, so the two vectors choose the dial's plane.
     */
    private static Vec3 point(Vec3 center, Vec3 side, Vec3 facing, double radius, double angle) {
        return center.m_82549_(side.m_82490_(radius * Math.cos(angle))).m_82549_(facing.m_82490_(radius * Math.sin(angle)));
    }

    // Camera-facing quad strip from a to b
    private static void ribbon(VertexConsumer ink, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 cam, double width, int rgb, double alpha) {
        Vec3 direction = b.m_82546_(a);
        if (direction.m_82556_() < 1.0e-10) return;
        // Crossing the segment with the direction to the camera from its midpoint gives a width
        // axis perpendicular to both, so the strip faces the viewer.
        Vec3 sideway = direction.m_82537_(cam.m_82546_(a.m_82549_(b).m_82490_(0.5)));
        // Fallbacks handle a segment seen end-on, then one that is also vertical.
        if (sideway.m_82556_() < 1.0e-10) sideway = direction.m_82537_(UP);
        if (sideway.m_82556_() < 1.0e-10) sideway = new Vec3(1, 0, 0);
        // The offset is applied on both sides, so the strip is 2 × width across.
        Vec3 offset = sideway.m_82541_().m_82490_(width);
        vertex(ink, matrix, a.m_82549_(offset), rgb, alpha);
        vertex(ink, matrix, b.m_82549_(offset), rgb, alpha);
        vertex(ink, matrix, b.m_82546_(offset), rgb, alpha);
        vertex(ink, matrix, a.m_82546_(offset), rgb, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, int rgb, double alpha) {
        // Alpha is clamped, then scaled to a byte: 0.5 becomes 127.
        consumer.m_252986_(matrix, (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_)
            .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int)(255.0 * KersainPresentationRules.clamp(alpha))).m_5752_();
    }
}
