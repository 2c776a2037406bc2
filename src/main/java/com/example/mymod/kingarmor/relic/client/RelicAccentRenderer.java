/*
 * Draws short-lived crescent-moon and fox-head accents for relic effects, as glowing line geometry
 * in world space. add stores each effect with its start time, the client tick drops expired ones,
 * and render draws the live ones with the AFTER_PARTICLES stage. All three share the static effect
 * list and the level it belongs to; if the client level changes, the list is emptied so effects
 * never carry over between worlds. Logging out also resets both.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RelicAccentRenderer {
    static { ShaderCompat.replayInLatePass(RelicAccentRenderer::render); }
    /**
     * Oldest effect first. Capped at 96 entries by add and only touched on the client thread
     * through these handlers.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * The level the stored effects belong to. A mismatch with the client's current level means the
     * list is stale.
     */
    private static ClientLevel level;

    /**
     * start is a fractional tick: game time plus the frame's partial tick when the effect was
     * added. fox selects the fox shape and a 7-tick life, otherwise a moon with a 10-tick life.
     */
    private record Effect(Vec3 origin, Vec3 direction, int tier, boolean fox, double start) {}
    private RelicAccentRenderer() {}

    /**
     * Ignored when no level is loaded. If the level differs from the stored one, old effects are
     * dropped before this one is recorded.
     */
    public static void add(Vec3 origin, Vec3 direction, int tier, boolean fox) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        if (level != minecraft.f_91073_) { EFFECTS.clear(); level = minecraft.f_91073_; }
        // At 96 effects the oldest is evicted, so the newest burst always shows.
        if (EFFECTS.size() >= 96) EFFECTS.remove(0);
        EFFECTS.add(new Effect(origin, direction, tier, fox, level.m_46467_() + minecraft.m_91296_()));
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) { EFFECTS.clear(); level = current; }
        if (current == null) return;
        // Drops effects older than their lifetime. For example, a moon started at 100.0 is kept at
        // tick 110 (age 10) and removed at tick 111.
        EFFECTS.removeIf(effect -> current.m_46467_() - effect.start > (effect.fox ? 7 : 10));
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear(); level = null;
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // On a level mismatch the list is reset and nothing is drawn this frame.
        if (minecraft.f_91073_ != level || level == null) { EFFECTS.clear(); level = minecraft.f_91073_; return; }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        // The push is paired with the pop in finally, so the shared pose stack stays balanced even
        // if drawing throws.
        pose.m_85836_();
        try {
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            // Replace the pose with the level stage matrix so the late replay pass draws in world space.
            pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(pose));
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (Effect effect : EFFECTS) {
                // 9216 is 96 squared, so effects more than 96 blocks from the camera are skipped.
                if (effect.origin.m_82557_(camera) > 9216) continue;
                // Normalised age in 0..1. A moon started at 100.0, drawn at tick 105 with partial
                // tick 0.5, gives (105.5 - 100) / 10 = 0.55.
                double raw = ((double) level.m_46467_() + event.getPartialTick() - effect.start) / (effect.fox ? 7.0 : 10.0);
                if (raw <= 0 || raw >= 1) continue;
                if (effect.fox) fox(consumer, matrix, effect, raw); else moon(consumer, matrix, effect, raw);
            }
        } finally { pose.m_85849_(); }
        // Flushes the batched quads once after every effect has been written.
        buffers.m_109912_(RenderType.m_110502_());
    }
    /**
     * Clamped smoothstep: 0 → 0, 0.25 → 0.15625, 0.5 → 0.5, 1 → 1.
     */
    private static double smooth(double value) { value = Math.max(0, Math.min(1, value)); return value * value * (3 - 2 * value); }
    private static void moon(VertexConsumer consumer, Matrix4f matrix, Effect effect, double progress) {
        Vec3 direction = effect.direction.m_82541_();
        // Horizontal perpendicular to the direction, so the arc spans sideways and up.
        Vec3 side = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
        Vec3 center = effect.origin.m_82549_(direction.m_82490_(1.8)).m_82520_(0, 1.25, 0);
        // Fades in over the first 12% of the life, holds, then fades out over the last half.
        double alpha = smooth(progress / .12) * (1 - smooth((progress - .5) / .5));
        // For example, tier 2 gives radius 0.68.
        double radius = .48 + effect.tier * .1;
        // The arc draws itself over the first 28% of the life. Segments past reveal are skipped
        // and the last one is clipped, so the arc grows smoothly.
        double reveal = smooth(progress / .28);
        for (int ring = 0; ring < 2; ring++) for (int j = 0; j < 48; j++) {
            double t0 = j / 48.0, t1 = (j + 1.0) / 48.0;
            if (t0 >= reveal) continue; t1 = Math.min(t1, reveal);
            // Angles run from -2.15 to 2.15 rad; sin goes sideways and cos goes up, so angle 0 is
            // the top. The inner ring is 0.09 smaller.
            double a0 = -2.15 + t0 * 4.3, a1 = -2.15 + t1 * 4.3, r = radius - ring * .09;
            Vec3 p0 = center.m_82549_(side.m_82490_(Math.sin(a0) * r)).m_82520_(0, Math.cos(a0) * r, ring * .006);
            Vec3 p1 = center.m_82549_(side.m_82490_(Math.sin(a1) * r)).m_82520_(0, Math.cos(a1) * r, ring * .006);
            // The sin^0.6 factor tapers the stroke to zero at both tips and makes it widest at the
            // middle.
            double width = (ring == 0 ? .014 : .006) * Math.pow(Math.sin(Math.PI * (t0 + t1) * .5), .6);
            line(consumer, matrix, p0, p1, width, ring == 0 ? 0xBCEAFF : 0xA194F0, alpha * (ring == 0 ? .9 : .5));
        }
        for (int i = 0; i < effect.tier; i++) {
            // One dash per tier, spaced 0.18 apart and centred under the arc. Tier 3 gives offsets
            // -0.18, 0, 0.18.
            Vec3 star = center.m_82549_(side.m_82490_((i - (effect.tier - 1) * .5) * .18)).m_82520_(0, -radius - .16, 0);
            line(consumer, matrix, star.m_82520_(0, -.035, 0), star.m_82520_(0, .035, 0), .008, 0xEAFBFF, alpha);
        }
    }
    private static void fox(VertexConsumer consumer, Matrix4f matrix, Effect effect, double progress) {
        Vec3 axis = effect.direction.m_82541_();
        // The fallback covers a direction close to straight up or down, where the cross product
        // with world up nearly vanishes.
        Vec3 reference = axis.m_82537_(new Vec3(0, 1, 0)); Vec3 side = reference.m_82556_() < .01 ? new Vec3(1, 0, 0) : reference.m_82541_();
        Vec3 up = side.m_82537_(axis).m_82541_();
        // The muzzle travels out along the unnormalised direction over the first 60% of the life.
        // Alpha fades in over 8% and out from 55%.
        double mouth = smooth(progress / .6), alpha = smooth(progress / .08) * (1 - smooth((progress - .55) / .45));
        Vec3 muzzle = effect.origin.m_82549_(effect.direction.m_82490_(mouth));
        for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 24; i++) {
            double t0 = i / 24.0, t1 = (i + 1.0) / 24.0;
            // Three strands of 24 segments each. Width and alpha shrink linearly toward the tail
            // end, and the middle strand uses the lighter colour.
            line(consumer, matrix, foxTail(muzzle, axis, side, up, t0, progress, strand), foxTail(muzzle, axis, side, up, t1, progress, strand),
                    (.024 - strand * .004) * (1 - t0), strand == 1 ? 0xFFD5B1 : 0xFF655B, alpha * (1 - t0) * .75);
        }
        Vec3 nose = muzzle.m_82549_(axis.m_82490_(.2));
        line(consumer, matrix, nose, muzzle.m_82549_(side.m_82490_(.12)), .018, 0xFFE3C0, alpha); line(consumer, matrix, nose, muzzle.m_82546_(side.m_82490_(.12)), .018, 0xFFE3C0, alpha);
        for (int s : new int[]{-1, 1}) {
            Vec3 ear = muzzle.m_82549_(side.m_82490_(s * .1)), tip = ear.m_82549_(up.m_82490_(.19)).m_82546_(axis.m_82490_(.1));
            line(consumer, matrix, ear, tip, .012, 0xFFC6AB, alpha);
            line(consumer, matrix, tip, muzzle.m_82546_(axis.m_82490_(.18)), .009, 0xFF8B77, alpha * .75);
        }
    }
    private static Vec3 foxTail(Vec3 muzzle, Vec3 axis, Vec3 side, Vec3 up, double t, double progress, int strand) {
        // The tail runs 1.6 back along the axis. At t=1 the strands sit -0.18, 0 and 0.18 to the
        // side. The sine sway moves with progress, so the tail ripples as the effect ages.
        return muzzle.m_82546_(axis.m_82490_(t * 1.6)).m_82549_(side.m_82490_((strand - 1) * .18 * t + .10 * Math.sin(t * 5 - progress * 5) * t)).m_82549_(up.m_82490_(.10 * Math.sin(t * 4 + strand - progress * 4) * t));
    }
    private static void line(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, double width, int color, double alpha) {
        // Skips degenerate or practically invisible strokes before building any vertices.
        if (width <= 0 || alpha < .002) return;
        Vec3 direction = b.m_82546_(a); Vec3 reference = direction.m_82537_(new Vec3(0, 1, 0));
        Vec3 side = reference.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : reference.m_82541_();
        Vec3 up = direction.m_82541_().m_82537_(side).m_82541_();
        // Two crossed quads of half-width width, one in each perpendicular plane, keep the stroke
        // visible from most angles. Each quad takes four vertices in the order a+, b+, b−, a−.
        for (Vec3 normal : new Vec3[]{side, up}) {
            Vec3 offset = normal.m_82490_(width);
            vertex(consumer, matrix, a.m_82549_(offset), color, alpha); vertex(consumer, matrix, b.m_82549_(offset), color, alpha);
            vertex(consumer, matrix, b.m_82546_(offset), color, alpha); vertex(consumer, matrix, a.m_82546_(offset), color, alpha);
        }
    }
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, int color, double alpha) {
        // Splits the packed 0xRRGGBB colour into bytes and scales alpha from 0..1 to 0..255.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, (int) (255 * alpha)).m_5752_();
    }
}
