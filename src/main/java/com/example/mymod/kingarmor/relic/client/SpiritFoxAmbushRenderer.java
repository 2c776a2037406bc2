/*
 * Draws short-lived spirit fox ambush effects on the client, each flying from a start point
 * towards a living target. add records an ambush against the current ClientLevel, the client tick
 * prunes old entries, and logout or a level change empties the list. Each AFTER_PARTICLES render
 * builds an orthonormal frame along the start-to-target axis and moves an anchor along it using
 * SpiritFoxAmbushTiming. SpiritFoxAmbushGeometry supplies triangles in that frame, and vertex
 * turns them into world-space vertices.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.relic.SpiritFoxAmbushTiming;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SpiritFoxAmbushRenderer {
    static {
        // Hands render to ShaderCompat.replayInLatePass when the class loads; render's own
        // skipStage and stage checks still run on every call.
        ShaderCompat.replayInLatePass(SpiritFoxAmbushRenderer::render);
    }

    /**
     * Kept in insertion order, so index 0 is the oldest; add caps it at 64 entries.
     */
    private static final List<Ambush> EFFECTS = new ArrayList<>();
    /**
     * The ClientLevel the stored effects belong to; any mismatch with the current level clears the
     * list.
     */
    private static ClientLevel level;

    private SpiritFoxAmbushRenderer() {}

    /**
     * Does nothing when no level is loaded; began mixes m_46467_ with m_91296_ so it matches the
     * fractional elapsed value computed in render. With 64 entries stored, the oldest is removed
     * first, so the size stays at 64.
     */
    public static void add(Vec3 start, Vec3 target, int targetId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        if (level != minecraft.f_91073_) {
            EFFECTS.clear();
            level = minecraft.f_91073_;
        }
        if (EFFECTS.size() >= 64) {
            EFFECTS.remove(0);
        }
        EFFECTS.add(new Ambush(start, target, targetId, level.m_46467_() + minecraft.m_91296_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
        if (currentLevel != level) {
            EFFECTS.clear();
            level = currentLevel;
        }
        if (currentLevel != null) {
            EFFECTS.removeIf(ambush -> currentLevel.m_46467_() - ambush.began > 12.0);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change found here only clears and adopts the new level; nothing is drawn until
        // the next frame.
        if (level == null || level != minecraft.f_91073_) {
            EFFECTS.clear();
            level = minecraft.f_91073_;
            return;
        }
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        try {
            // Shifts by the camera position so the world-space vertices built below end up
            // camera-relative.
            poseStack.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
            // Replace the pose with the stage-specific world matrix.
            poseStack.m_85850_().m_252922_().set(LevelStageMatrix.forStage(poseStack));
            Matrix4f matrix4f = poseStack.m_85850_().m_252922_();

            for (Ambush ambush : EFFECTS) {
                double elapsed = (double) level.m_46467_() + event.getPartialTick() - ambush.began;
                // Skips ambushes that have not started or have finished, and any whose start lies
                // more than 96 blocks from the camera (squared distance against 9216).
                if (elapsed <= 0.0D || elapsed >= 12.0D
                    || ambush.start.m_82557_(eye) > 96.0D * 96.0D) {
                    continue;
                }

                // Until contact, the target follows the entity's interpolated position at 0.55 of
                // its height; once elapsed reaches 6 it freezes. If the entity is not found, the
                // previous target stays.
                if (!ambush.contacted) {
                    if (level.m_6815_(ambush.targetId) instanceof LivingEntity target) {
                        ambush.target = new Vec3(
                            target.f_19854_ + (target.m_20185_() - target.f_19854_) * event.getPartialTick(),
                            target.f_19855_ + (target.m_20186_() - target.f_19855_) * event.getPartialTick()
                                + target.m_20206_() * 0.55D,
                            target.f_19856_ + (target.m_20189_() - target.f_19856_) * event.getPartialTick()
                        );
                    }
                    if (elapsed >= 6.0D) {
                        ambush.contacted = true;
                    }
                }

                Vec3 axis = ambush.target.m_82546_(ambush.start);
                // A near-zero axis has no usable direction, so normalising it would give no stable
                // frame.
                if (axis.m_82556_() < 1.0E-6D) {
                    continue;
                }

                Vec3 forward = axis.m_82541_();
                Vec3 cross = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                Vec3 right;
                // A forward vector nearly parallel to world up gives a tiny cross product (squared
                // length below 0.01), so the world X axis is used as right instead.
                if (cross.m_82556_() < 1.0E-2D) {
                    right = new Vec3(1.0D, 0.0D, 0.0D);
                } else {
                    right = cross.m_82541_();
                }
                Vec3 up = right.m_82537_(forward).m_82541_();
                double approach = SpiritFoxAmbushTiming.approach(elapsed);
                // Lifts the anchor by 0.28 * sin²(approach * π): zero at both ends and 0.28 blocks
                // at approach 0.5, giving an arc.
                Vec3 anchor = ambush.start.m_165921_(ambush.target, approach)
                    .m_82549_(up.m_82490_(0.28D * Math.pow(Math.sin(approach * Math.PI), 2.0D)));
                if (elapsed > 6.0D) {
                    // Overshoot past the target after contact.
                    anchor = anchor.m_82549_(axis.m_82490_(SpiritFoxAmbushTiming.followThrough(elapsed)));
                }

                Vec3 targetAnchor = anchor;
                // Each triangle is written as four vertices, repeating the third, so it fills a
                // four-vertex primitive.
                SpiritFoxAmbushGeometry.emit(elapsed, (first, second, third, color, alpha) -> {
                    vertex(consumer, matrix4f, first, targetAnchor, forward, right, up, color, alpha);
                    vertex(consumer, matrix4f, second, targetAnchor, forward, right, up, color, alpha);
                    vertex(consumer, matrix4f, third, targetAnchor, forward, right, up, color, alpha);
                    vertex(consumer, matrix4f, third, targetAnchor, forward, right, up, color, alpha);
                });
            }
        } finally {
            // Pops inside finally so the shared pose stack stays balanced even if emitting throws.
            poseStack.m_85849_();
        }
        // Submits all buffered vertices for this render type once, after every ambush has been
        // written.
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Point x runs along forward, y along up and z along right, measured from the anchor. color is
     * packed as 0xRRGGBB, so 0xFF8800 gives 255, 136, 0; an alpha of 0.5 becomes 127.
     */
    private static void vertex(
        VertexConsumer consumer,
        Matrix4f matrix,
        SpiritFoxAmbushGeometry.Point point,
        Vec3 anchor,
        Vec3 forward,
        Vec3 right,
        Vec3 up,
        int color,
        double alpha
    ) {
        Vec3 world = anchor
            .m_82549_(forward.m_82490_(point.x()))
            .m_82549_(up.m_82490_(point.y()))
            .m_82549_(right.m_82490_(point.z()));
        consumer.m_252986_(matrix, (float) world.f_82479_, (float) world.f_82480_, (float) world.f_82481_)
            .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, (int) (255.0D * alpha))
            .m_5752_();
    }

    /**
     * target and contacted change during rendering; start, targetId and began stay fixed.
     */
    private static final class Ambush {
        final Vec3 start;
        Vec3 target;
        final int targetId;
        final double began;
        boolean contacted;

        Ambush(Vec3 start, Vec3 target, int targetId, double began) {
            this.start = start;
            this.target = target;
            this.targetId = targetId;
            this.began = began;
        }
    }
}
