/*
 * Draws a client-side struggle effect around each ThunderTridentEntity that reports
 * isSilenceFrozen. onRenderLevel runs at the AFTER_PARTICLES stage, and is also registered with
 * ShaderCompat for a late-pass replay. It walks the trident ids from WorldEffectEntities and
 * passes each frozen one to renderAdvancedStruggle. That method moves the pose to the entity
 * relative to the camera and stacks four layers: a pulsing core, optional red and cyan ghosts,
 * four spinning rings and four orbiting patterns. Every layer is built from textured quads made by
 * drawCustomPlane and written into the shared FxBuffers source, which is flushed once per trident.
 */
package com.example.mymod.Silence;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.WorldEffectEntities;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class SilenceStruggleRenderer {
    private static final ResourceLocation RING_TEXTURE = new ResourceLocation("fantasyweapons", "textures/fx/halo01.png");
    private static final ResourceLocation GLITCH_TEXTURE = new ResourceLocation("fantasyweapons", "textures/fx/word01.png");
    /**
     * Vanilla texture used for the small core quad drawn at the centre of the effect.
     */
    private static final ResourceLocation VOID_CORE = new ResourceLocation("minecraft", "textures/entity/end_portal.png");

    static { ShaderCompat.replayInLatePass(SilenceStruggleRenderer::onRenderLevel); }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Both guards must pass; ShaderCompat.skipStage is checked first, so a skipped stage
        // returns even when it is AFTER_PARTICLES.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        for (int id : WorldEffectEntities.tridents(mc.f_91073_)) {
            Entity entity = mc.f_91073_.m_6815_(id);
            // Ids that no longer resolve to an entity, or belong to tridents that are not frozen,
            // are silently ignored.
            if (entity instanceof ThunderTridentEntity tt && tt.isSilenceFrozen()) {
                renderAdvancedStruggle(event.getPoseStack(), tt, event.getPartialTick());
            }
        }
    }

    /**
     * Works in camera-relative space: the pose is translated by entity position minus camera
     * position, lifted 0.5 on Y, and every later layer is nested inside that push so the final pop
     * restores the caller's pose.
     */
    private static void renderAdvancedStruggle(PoseStack pose, Entity entity, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        
        double time = mc.f_91073_.m_46467_() + partialTick;
        // Seeded from time*100, so the same frame always yields the same flicker, and the values
        // change as soon as time moves by a hundredth of a tick.
        Random rand = new Random((long)(time * 100)); // 动态随机种子

        pose.m_85836_();
        pose.m_85837_(entity.m_20185_() - camPos.f_82479_, entity.m_20186_() - camPos.f_82480_ + 0.5, entity.m_20189_() - camPos.f_82481_);

        // --- 1. 灵魂核心破裂 ---
        float coreSize = 0.2f + (float)Math.abs(Math.sin(time * 0.4)) * 0.1f;
        pose.m_85836_();
        pose.m_85841_(coreSize, coreSize, coreSize);
        pose.m_252781_(mc.m_91290_().m_253208_());
        // The core scale swings between 0.2 and 0.3 with |sin(time*0.4)|, and it is drawn as a
        // dim, mostly red quad at alpha 1.
        drawCustomPlane(pose, buffers, VOID_CORE, 1.0f, 0.1f, 0.0f, 0.2f, 1.0f); 
        pose.m_85849_();

        // --- 2. 故障艺术叠层 ---
        if ((time % 2) < 1) { // 每隔一段时间发生一次更剧烈的“撕裂”
            float offset = 0.05f * (float)rand.nextGaussian();
            // Active for the first half of every two-tick window; the red and cyan ghosts take
            // opposite signs of one Gaussian offset (about ±0.05), so they split symmetrically
            // around the centre.
            renderGlitchGhost(pose, buffers, mc, time, offset, 1.0f, 0.2f, 0.2f, 0.4f); // 红色鬼影
            renderGlitchGhost(pose, buffers, mc, time, -offset, 0.2f, 1.0f, 1.0f, 0.4f); // 青色鬼影
        }

        // --- 3. 层叠法阵系统 ---
        for (int i = 0; i < 4; i++) {
            pose.m_85836_();
            // sin² keeps the scale between 1.0 and 1.15; adding i offsets each ring's phase so
            // they do not pulse together.
            float ringScale = 1.0f + (float)Math.pow(Mth.m_14031_((float)time * 0.8f + i), 2) * 0.15f;
            pose.m_85841_(ringScale, ringScale, ringScale);
            // Heights are (i-1.5)*0.3, i.e. -0.45, -0.15, 0.15 and 0.45, and they are applied
            // after the scale, so they grow with the ring.
            pose.m_85837_(0, (i - 1.5) * 0.3, 0);
            
            // 透明度随机闪烁：少数帧骤然变淡
            float colorR = rand.nextFloat() > 0.1 ? 0.8f : 0.2f;
            
            // 法阵旋转
            pose.m_252781_(Axis.f_252436_.m_252977_((float)(time * 30 * (i % 2 == 0 ? 1 : -1))));
            // drawCustomPlane builds its quad flat in the XZ plane; this 90° turn about X comes
            // after the Y spin, so each ring stands upright while spinning, even rings one way and
            // odd rings the other at 30° per tick.
            pose.m_252781_(Axis.f_252529_.m_252977_(90f));
            
            // 颜色随时间正弦渐变
            float progress = Mth.m_14036_(Mth.m_14031_((float)time * 0.5f), 0, 1);
            // colorR is passed as alpha: 0.8 on about 90% of draws, 0.2 otherwise. Because
            // progress is clamped, the negative half of the sine holds it at 0, giving RGB (0.4,
            // 0.9, 1.0) for half the cycle; at progress 1 it becomes (1.4, -0.1, 0).
            drawCustomPlane(pose, buffers, RING_TEXTURE, 1.4f, 0.4f + progress, 0.9f - progress, 1.0f - progress, colorR);
            pose.m_85849_();
        }

        // --- 4. 环绕复杂图案 ---
        for (int i = 0; i < 4; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 90 + (float)time * 5.0f));
            // The four patterns sit 90° apart and orbit at 5° per tick, each pushed 0.6 outward
            // along the rotated X axis.
            pose.m_85837_(0.6, 0, 0);
            // 图案颜色：淡青白
            drawCustomPlane(pose, buffers, GLITCH_TEXTURE, 0.8f, 0.7f, 1.0f, 0.9f, 0.5f);
            pose.m_85849_();
        }

        pose.m_85849_();
        // Flushes FxBuffers after each trident, so that entity's quads are drawn before the next
        // trident is processed.
        buffers.m_109911_();
    }

    /**
     * Shifts by ox on all three axes, turns by the negative camera yaw, then draws the glitch
     * texture twice, the second copy rotated a further 90° about Y.
     */
    private static void renderGlitchGhost(PoseStack pose, MultiBufferSource buffers, Minecraft mc, double time, float ox, float r, float g, float b, float a) {
        pose.m_85836_();
        pose.m_252880_(ox, ox, ox);
        // 鬼影简单的Billboard
        float yaw = mc.f_91063_.m_109153_().m_90590_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        drawCustomPlane(pose, buffers, GLITCH_TEXTURE, 1.6f, r, g, b, a);
        pose.m_252781_(Axis.f_252436_.m_252977_(90f));
        drawCustomPlane(pose, buffers, GLITCH_TEXTURE, 1.6f, r, g, b, a);
        pose.m_85849_();
    }

    /**
     * Emits one quad of side size centred on the current pose origin at y=0, with UVs spanning
     * 0..1 corner to corner, an upward normal and a fixed packed light value on every vertex.
     */
    private static void drawCustomPlane(PoseStack pose, MultiBufferSource buffers, ResourceLocation tex, float size, float r, float g, float b, float a) {
        PoseStack.Pose entry = pose.m_85850_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(tex));
        float h = size / 2.0f;
        // 强制写入发光层
        consumer.m_252986_(entry.m_252922_(), -h, 0, -h).m_85950_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(entry.m_252943_(), 0, 1, 0).m_5752_();
        consumer.m_252986_(entry.m_252922_(), -h, 0, h).m_85950_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(entry.m_252943_(), 0, 1, 0).m_5752_();
        consumer.m_252986_(entry.m_252922_(), h, 0, h).m_85950_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(entry.m_252943_(), 0, 1, 0).m_5752_();
        consumer.m_252986_(entry.m_252922_(), h, 0, -h).m_85950_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(entry.m_252943_(), 0, 1, 0).m_5752_();
    }
}
