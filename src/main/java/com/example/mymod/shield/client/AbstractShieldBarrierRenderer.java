/*
 * Draws a translucent textured barrier in front of each player whose m_21211_ stack maps to a
 * BarrierStyle, once per frame at the AFTER_PARTICLES stage. onRenderLevel filters the players and
 * fetches a buffer per style. renderBarrier places and turns the pose around each player, and
 * drawTwoSidedQuad and vertex write the geometry into that buffer. Buffers are flushed once per
 * used style only after every player has been queued, so all barriers of one style are drawn in
 * one batch. The static initializer also hands the same handler to ShaderCompat.
 */
package com.example.mymod.shield.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AbstractShieldBarrierRenderer {
    static {
        // Runs once when the class loads, passing the same event handler to ShaderCompat so it can
        // be invoked outside the normal event dispatch.
        ShaderCompat.replayInLatePass(AbstractShieldBarrierRenderer::onRenderLevel);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The ShaderCompat check comes before the stage filter, so a skip applies to every stage.
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Only one stage draws, so each frame emits each barrier once rather than once per stage
        // event.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no client level or local player there is nothing to iterate or compare against.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Adding partialTick to the game time keeps the pulse moving smoothly between ticks
        // instead of stepping once per tick.
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        // Records which styles received vertices so that only those render types are flushed, each
        // exactly once, after the loop.
        EnumSet<BarrierStyle> flushedStyles = EnumSet.noneOf(BarrierStyle.class);

        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!player.m_6084_() || !player.m_6117_()) {
                continue;
            }

            // A null style means the stack maps to no barrier, so nothing is drawn for that
            // player.
            BarrierStyle style = BarrierStyle.from(player.m_21211_());
            if (style == null) {
                continue;
            }
            // Only the local player is skipped when this options check holds; other players are
            // still drawn.
            if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
                continue;
            }

            // Vertices are only queued here; nothing reaches the screen until the flush below.
            renderBarrier(
                poseStack,
                buffers.m_6299_(style.renderType()),
                player,
                style,
                camera,
                partialTick,
                time
            );
            flushedStyles.add(style);
        }

        for (BarrierStyle style : flushedStyles) {
            // Styles that never got vertices are absent from the set and are not flushed.
            buffers.m_109912_(style.renderType());
        }
    }

    private static void renderBarrier(
        PoseStack poseStack,
        VertexConsumer consumer,
        Player player,
        BarrierStyle style,
        Vec3 camera,
        float partialTick,
        float time
    ) {
        // Blends the previous and current yaw by partialTick so the barrier turns smoothly between
        // ticks.
        float bodyYaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        double yaw = Math.toRadians(bodyYaw);
        // Unit facing vector: yaw 0 gives (0, 1), so a forwardOffset of 0.70 moves IRON's barrier
        // 0.70 along +Z; yaw 90 gives (-1, 0).
        double facingX = -Math.sin(yaw);
        double facingZ = Math.cos(yaw);
        // Subtracting the camera position makes every coordinate camera-relative, because the pose
        // stack is translated by these values directly.
        double x = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) + facingX * style.forwardOffset - camera.f_82479_;
        // The centre height scales with the player's height: with a height of 1.8 and IRON's ratio
        // of 0.51, the centre sits 0.918 above the base position.
        double y = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) + player.m_20206_() * style.heightRatio - camera.f_82480_;
        double z = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) + facingZ * style.forwardOffset - camera.f_82481_;
        // Adding player.m_19879_() to the phase gives players different phases. For IRON, the
        // outer quad scales by 1 plus 0.015 times the oscillator's value.
        float pulse = 1.0F + Mth.m_14031_(time * style.pulseSpeed + player.m_19879_()) * style.pulseScale;

        // Push and pop must stay paired, or later renderers inherit this translation and rotation.
        // The rotation comes after the translation, so the quad turns about its own centre.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));
        // The outer quad pulses and sits at z -0.006, while the inner one stays fixed at 0.93
        // scale (1.2462 by 1.7856 for IRON) at z +0.006. The 0.012 gap keeps the two layers from
        // occupying the same depth.
        drawTwoSidedQuad(
            poseStack,
            consumer,
            style.width * pulse,
            style.height * pulse,
            -0.006F,
            style.red,
            style.green,
            style.blue,
            style.outerAlpha
        );
        drawTwoSidedQuad(
            poseStack,
            consumer,
            style.width * 0.93F,
            style.height * 0.93F,
            0.006F,
            style.red,
            style.green,
            style.blue,
            style.innerAlpha
        );
        poseStack.m_85849_();
    }

    private static void drawTwoSidedQuad(
        PoseStack poseStack,
        VertexConsumer consumer,
        float width,
        float height,
        float z,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        // Halving the size centres the quad on the current pose origin.
        float halfWidth = width * 0.5F;
        float halfHeight = height * 0.5F;
        PoseStack.Pose pose = poseStack.m_85850_();

        // The first four vertices form the face with normal +Z. The last four repeat the same
        // corners in reverse winding with normal -Z, so the barrier has a face toward each side.
        // Each corner keeps the same UV on both faces, with v = 1 at the bottom edge.
        vertex(consumer, pose, -halfWidth, -halfHeight, z, 0.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, halfWidth, -halfHeight, z, 1.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, halfWidth, halfHeight, z, 1.0F, 0.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, -halfWidth, halfHeight, z, 0.0F, 0.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, halfWidth, -halfHeight, z, 1.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -halfWidth, -halfHeight, z, 0.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -halfWidth, halfHeight, z, 0.0F, 0.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, halfWidth, halfHeight, z, 1.0F, 0.0F, red, green, blue, alpha, -1.0F);
    }

    /**
     * Writes one vertex, transforming the position and the normal with the pose's two matrices.
     * The light value is fixed, so the barrier ignores world lighting.
     */
    private static void vertex(
        VertexConsumer consumer,
        PoseStack.Pose pose,
        float x,
        float y,
        float z,
        float u,
        float v,
        float red,
        float green,
        float blue,
        float alpha,
        float normalZ
    ) {
        // 15728880: full-bright packed lightmap
        consumer.m_252986_(pose.m_252922_(), x, y, z)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, normalZ)
            .m_5752_();
    }

    /**
     * Each constant builds its ResourceLocation and RenderType once in the constructor, and those
     * objects are reused every frame.
     */
    private enum BarrierStyle {
        // Tuple: texture name, world width/height, forward offset, height ratio, RGB, outer/inner alpha, pulse speed/scale.
        IRON("iron_plate_barrier.png", 1.34F, 1.92F, 0.70D, 0.51D, 0.72F, 0.82F, 0.88F, 0.300F, 0.740F, 0.11F, 0.015F);

        private final ResourceLocation texture;
        private final RenderType renderType;
        private final float width;
        private final float height;
        private final double forwardOffset;
        private final double heightRatio;
        private final float red;
        private final float green;
        private final float blue;
        private final float outerAlpha;
        private final float innerAlpha;
        private final float pulseSpeed;
        private final float pulseScale;

        BarrierStyle(
            String texture,
            float width,
            float height,
            double forwardOffset,
            double heightRatio,
            float red,
            float green,
            float blue,
            float outerAlpha,
            float innerAlpha,
            float pulseSpeed,
            float pulseScale
        ) {
            // Texture names resolve under textures/effect/ in the fantasyweapons namespace.
            this.texture = new ResourceLocation("fantasyweapons", "textures/effect/" + texture);
            this.renderType = RenderType.m_234338_(this.texture);
            this.width = width;
            this.height = height;
            this.forwardOffset = forwardOffset;
            this.heightRatio = heightRatio;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.outerAlpha = outerAlpha;
            this.innerAlpha = innerAlpha;
            this.pulseSpeed = pulseSpeed;
            this.pulseScale = pulseScale;
        }

        private RenderType renderType() {
            return this.renderType;
        }

        private static BarrierStyle from(ItemStack stack) {
            // Only this shield item maps to a style; any other stack returns null and is skipped
            // by the caller.
            if (stack.m_150930_(MyMod.IRON_PLATE_SHIELD.get())) {
                return IRON;
            }
            return null;
        }
    }

    /**
     * Private constructor: the class holds only static event logic.
     */
    private AbstractShieldBarrierRenderer() {
    }
}
