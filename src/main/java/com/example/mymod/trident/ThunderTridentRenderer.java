/*
 * Draws the thunder trident entity in two modes. A normal throw gets a spear built by
 * JudgmentSpear along the interpolated facing, plus a coloured trail when enhanced and moving.
 * Grand Judgment instead gets a scaled trident model and a cluster of beams, blade planes, rings
 * and converging lines drawn at a separate visual position, growing over its first 14 phase ticks.
 * All effect geometry goes through drawBeam, then beamQuad, then vertex. Each frame either hands
 * drawing to ShaderCompat or draws into FxBuffers and flushes at once, and the renderer is
 * registered during client setup.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Renders the thrown trident spear and the Grand Judgment projection.
 * 던져진 trident 창과 Grand Judgment 투영을 렌더링합니다.
 */
public class ThunderTridentRenderer extends EntityRenderer<ThunderTridentEntity> {
    /**
     * Texture for the scaled trident model in the Grand Judgment passes, and the value
     * getTextureLocation reports.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/thunder_trident_entity.png");

    /**
     * Baked from the vanilla trident layer; only the Grand Judgment model passes draw it.
     */
    private final TridentModel model;

    public ThunderTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
        model = new TridentModel(context.m_174023_(ModelLayers.f_171255_));
    }

    @Override
    public void m_7392_(ThunderTridentEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Hand the drawing to ShaderCompat when it defers world FX; otherwise
        // draw into the FX buffers and flush them right away.
        // ShaderCompat이 월드 FX를 지연하면 그쪽에 그리기를 넘기고, 아니면 FX 버퍼에 그린 뒤 바로 비웁니다.
        if (ShaderCompat.deferWorldFx()) {
            ShaderCompat.defer(poseStack, (stack, buffers) -> draw(entity, partialTick, stack, buffers));
            return;
        }
        // Shared effects buffer source; it is flushed before this call returns, so nothing drawn
        // here waits for a later batch.
        MultiBufferSource.BufferSource fx = FxBuffers.get();
        draw(entity, partialTick, poseStack, fx);
        fx.m_109911_();
    }

    /**
     * Chooses between the Grand Judgment projection and the normal spear, and draws into whichever
     * buffers render passed in.
     */
    private void draw(ThunderTridentEntity entity, float partialTick,
                             PoseStack poseStack, MultiBufferSource bufferSource) {
        // Grand Judgment draws only its projection here.
        // Grand Judgment는 여기서 투영만 렌더링합니다.
        if (entity.isGrandJudgment()) {
            // A stalled visual hides the projection, as does a dissolve count of 12 or more; at 11
            // it still draws.
            if (entity.isGrandVisualStalled() || entity.getGrandDissolveTicks() >= 12) {
                return;
            }
            float opacity = entity.getGrandProjectionOpacity(partialTick);
            // Near-zero opacity is skipped entirely rather than submitting invisible geometry.
            if (opacity <= 0.01f) {
                return;
            }
            renderGrandProjection(entity, partialTick, poseStack, bufferSource, opacity);
            return;
        }

        boolean enhanced = entity.isEnhanced();

        // 비행 방향 / Flying direction.
        float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) * 0.017453292F;
        // Both angles are interpolated from last tick's rotation by partialTick, then turned into
        // radians by multiplying by pi/180.
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()) * 0.017453292F;
        // Unit facing vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1).
        Vec3 dir = new Vec3(
                Mth.m_14031_(yaw) * Mth.m_14089_(pitch),
                Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        // A zero-length facing falls back to +Z so the normalise below has something to work with.
        if (dir.m_82556_() < 1.0E-6) {
            dir = new Vec3(0, 0, 1);
        }
        dir = dir.m_82541_();
        // Sideways axis is facing crossed with world up; when facing is straight up or down that
        // cross is zero, so world X is used instead.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(new Vec3(1, 0, 0));
        }
        side = side.m_82541_();

        // 창 길이 / Spear length; the enhanced spear is longer.
        float length = enhanced ? 3.0F : 2.2F;
        // The spear starts behind the entity origin: the normal 2.2 spear gives a tail 1.584 back,
        // the enhanced 3.0 spear 2.16 back.
        Vec3 tail = dir.m_82490_(-length * 0.72);

        // Interpolated world position, used only to work out the vector to the camera.
        Vec3 pos = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        // Camera position minus spear position.
        Vec3 toCam = this.f_114476_.f_114358_.m_90583_().m_82546_(pos);
        JudgmentSpear.draw(bufferSource, poseStack.m_85850_().m_252922_(), tail, dir, side,
                length, 1.0F, enhanced ? 1.0F : 0.55F, 1.0F, toCam,
                JudgmentLook.spearOf(entity.look()));

        Vec3 motion = entity.m_20184_();
        // Squared speed above 0.01 means faster than 0.1 blocks per tick; slower or stopped
        // enhanced spears get no trail.
        if (enhanced && motion.m_82556_() > 0.01) {
            renderEnhancedTrail(entity, partialTick, poseStack, bufferSource, motion);
        }
    }

    /**
     * Draws the whole Grand Judgment visual in a pose moved to its visual position. The geometry
     * extends along the negative of the grand direction.
     */
    private void renderGrandProjection(ThunderTridentEntity entity, float partialTick,
                                       PoseStack poseStack, MultiBufferSource bufferSource, float opacity) {
        Vec3 interpolated = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        // The pose starts at the entity's interpolated position, so this difference moves drawing
        // to where the visual should appear.
        Vec3 offset = entity.getGrandVisualPosition(partialTick).m_82546_(interpolated);
        // Paired with the popPose at the end of this method; every early path inside must still
        // reach it.
        poseStack.m_85836_();
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);

        Vec3 direction = entity.getGrandDirection();
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-7) side = direction.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        // Third axis, perpendicular to both direction and side, so rings and spirals can be laid
        // out in the plane across the beam.
        Vec3 upward = direction.m_82537_(side).m_82541_();
        float age = entity.getGrandPhase() + partialTick;
        // Growth takes 14 ticks; smoothstep eases both ends. At age 7, raw 0.5 gives progress 0.5
        // and reach 176 × 0.69 = 121.44; at age 0 reach is 66.88, at 14 it is 176.
        float rawProgress = Mth.m_14036_(age / 14.0F, 0.0F, 1.0F);
        float progress = rawProgress * rawProgress * (3.0F - 2.0F * rawProgress);
        double reach = 176.0 * (0.38 + progress * 0.62);
        // Pulses between 0.76 and 1.0 with the entity's tick count; it scales the brightest cores.
        float sustain = 0.88F + 0.12F * Mth.m_14031_((entity.f_19797_ + partialTick) * 0.72F);

        // Drawn first in the same translated pose, so model and beams share a base.
        renderGrandTridentModel(poseStack, bufferSource, direction, progress, opacity, sustain);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Every following piece draws through this one lightning-type consumer and the same
        // matrix.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110502_());
        Vec3 spearTail = Vec3.f_82478_;
        // These are model-local coordinates relative to the weapon; the beam
        // grows from the same base as the trident model.
        // 이 좌표들은 무기에 상대적인 모델 로컬 좌표이며, 빔은 trident 모델과 같은 베이스에서 자라납니다.
        Vec3 hilt = direction.m_82490_(-18.0);
        Vec3 guard = direction.m_82490_(-36.0);
        Vec3 beamTip = direction.m_82490_(-reach);

        // Two blade planes at right angles, a wider gold one across side and a narrower violet one
        // across upward, both from tail through hilt to guard.
        drawBladePlane(vc, matrix, spearTail, hilt, guard, side, 8.5, 3.2,
                1.0F, 0.86F, 0.42F, opacity * 0.68F);
        drawBladePlane(vc, matrix, spearTail, hilt, guard, upward, 6.2, 2.6,
                0.72F, 0.52F, 1.0F, opacity * 0.48F);

        // Crossguard arms: roots 23 out at depth 5, tips 15 out at depth 29, joined to the guard
        // and to each other.
        Vec3 leftRoot = direction.m_82490_(-5.0).m_82549_(side.m_82490_(23.0));
        Vec3 rightRoot = direction.m_82490_(-5.0).m_82546_(side.m_82490_(23.0));
        Vec3 leftTip = direction.m_82490_(-29.0).m_82549_(side.m_82490_(15.0));
        Vec3 rightTip = direction.m_82490_(-29.0).m_82546_(side.m_82490_(15.0));
        drawBeam(vc, matrix, leftRoot, leftTip, 1.35F, 1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(vc, matrix, rightRoot, rightTip, 1.35F, 1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(vc, matrix, leftTip, guard, 1.05F, 0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(vc, matrix, rightTip, guard, 1.05F, 0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(vc, matrix, leftTip, rightTip, 0.86F, 1.0F, 0.92F, 0.58F, opacity * 0.66F);

        // White-hot spine from the tail to the guard, then the layered beam
        // from the guard out to the projection tip.
        // 꼬리에서 가드까지 흰색 뜨거운 척추, 그리고 가드에서 투영 끝까지 겹친 빔입니다.
        drawBeam(vc, matrix, spearTail.m_82549_(direction.m_82490_(2.0)), guard,
                0.82F, 1.0F, 1.0F, 0.88F, opacity * sustain);
        // Three beams over the same span, from wide dim violet to thin near-white, stack into a
        // glowing core.
        drawBeam(vc, matrix, guard, beamTip, 3.25F, 0.34F, 0.18F, 0.68F, opacity * 0.24F);
        drawBeam(vc, matrix, guard, beamTip, 1.42F, 1.0F, 0.78F, 0.36F, opacity * 0.72F);
        drawBeam(vc, matrix, guard, beamTip, 0.42F, 1.0F, 1.0F, 0.92F, opacity * sustain);

        // Ten rings every 13.5 blocks from 38; ring 9 would sit at 159.5, but min keeps each
        // within reach − 2, so early on the outer rings bunch at the beam tip. Even rings turn one
        // way, odd the other, and every third is gold.
        for (int i = 0; i < 10; i++) {
            double distance = 38.0 + i * 13.5;
            double radius = 5.2 + (i % 2) * 1.25;
            drawOrientedRing(vc, matrix, direction.m_82490_(-Math.min(distance, reach - 2.0)),
                    direction, side, upward, radius, 0.24F, age * (i % 2 == 0 ? 0.022F : -0.017F),
                    i % 3 == 0 ? new float[]{1.0F, 0.84F, 0.42F} : new float[]{0.66F, 0.48F, 1.0F},
                    opacity * (0.46F + 0.10F * sustain));
        }
        // Short cap extending 10 blocks past the tip.
        Vec3 beamEnd = beamTip.m_82546_(direction.m_82490_(10.0));
        drawBeam(vc, matrix, beamTip, beamEnd, 4.2F, 0.48F, 0.28F, 0.82F, opacity * 0.36F);
        drawBeam(vc, matrix, beamTip, beamEnd, 1.05F, 1.0F, 0.91F, 0.54F, opacity * 0.88F);

        // From phase 20, ten lines spread round the axis run from 120 blocks beyond the tip back
        // to near the guard, their offsets shrinking from 1.8× to 0.22× so they converge; spin
        // turns the pattern over time.
        if (entity.getGrandPhase() >= 20) {
            double farDistance = 120.0;
            for (int i = 0; i < 10; i++) {
                double spin = age * 0.13 + i * 6.2831855F / 10.0;
                Vec3 axis = side.m_82490_(Math.cos(spin) * (8.0 + i * 0.42))
                        .m_82549_(upward.m_82490_(Math.sin(spin) * (8.0 + i * 0.42)));
                drawBeam(vc, matrix, beamTip.m_82546_(direction.m_82490_(farDistance))
                                .m_82549_(axis.m_82490_(1.8)),
                        guard.m_82549_(axis.m_82490_(0.22)), 0.25F,
                        i % 2 == 0 ? 1.0F : 0.62F, i % 2 == 0 ? 0.82F : 0.46F, 1.0F,
                        opacity * 0.42F);
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Draws the trident model twice along the grand direction, a larger faint violet halo then the
     * main gold body.
     */
    private void renderGrandTridentModel(PoseStack poseStack, MultiBufferSource bufferSource,
                                         Vec3 direction, float progress, float opacity, float sustain) {
        float horizontal = Mth.m_14116_((float) (direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_));
        // Yaw from atan2(x, z) and pitch from atan2(y, horizontal length), both converted to
        // degrees for the pose rotations.
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.295776F);
        float pitch = (float) (Mth.m_14136_(direction.f_82480_, horizontal) * 57.295776F);
        // The trident model itself grows with the projection, up to 92 blocks long.
        // trident 모델 자체가 투영과 함께 최대 92블록 길이까지 성장합니다.
        float length = 92.0F * (0.45F + progress * 0.55F);

        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_234338_(TEXTURE));

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
        // Halo pass is 7% larger with 0.2 of the opacity so it shows round the main model.
        poseStack.m_85841_(length * 1.07F, length * 1.07F, length * 1.07F);
        poseStack.m_85837_(0.0, 0.25, 0.0);
        // Packed light 0x00F000F0 is full block and sky light, so the model ignores world
        // lighting.
        model.m_7695_(poseStack, vc, 0x00F000F0, OverlayTexture.f_118083_,
                0.46F, 0.24F, 0.92F, opacity * 0.20F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
        // Main pass; its alpha follows sustain, between 0.68 and 0.84 of opacity.
        poseStack.m_85841_(length, length, length);
        poseStack.m_85837_(0.0, 0.25, 0.0);
        model.m_7695_(poseStack, vc, 0x00F000F0, OverlayTexture.f_118083_,
                1.0F, 0.86F, 0.48F, opacity * (0.68F + sustain * 0.16F));
        poseStack.m_85849_();
    }

    /**
     * Fills a kite shape from tail to hilt to guard in the plane of width, mirrored on both sides,
     * then outlines its edges with thin beams.
     */
    private static void drawBladePlane(VertexConsumer vc, Matrix4f matrix, Vec3 tail, Vec3 hilt,
                                       Vec3 guard, Vec3 width, double hiltWall, double guardWall,
                                       float r, float g, float b, float alpha) {
        Vec3 hiltLeft = hilt.m_82549_(width.m_82490_(hiltWall));
        Vec3 hiltRight = hilt.m_82546_(width.m_82490_(hiltWall));
        Vec3 guardLeft = guard.m_82549_(width.m_82490_(guardWall));
        Vec3 guardRight = guard.m_82546_(width.m_82490_(guardWall));
        // Two four-vertex quads, one per side; alpha falls from the hilt corners toward the guard
        // centre.
        vertex(vc, matrix, tail, r, g, b, alpha * 0.86F);
        vertex(vc, matrix, hiltLeft, r, g, b, alpha);
        vertex(vc, matrix, guardLeft, r, g, b, alpha * 0.72F);
        vertex(vc, matrix, guard, r, g, b, alpha * 0.52F);

        vertex(vc, matrix, tail, r, g, b, alpha * 0.86F);
        vertex(vc, matrix, guard, r, g, b, alpha * 0.52F);
        vertex(vc, matrix, guardRight, r, g, b, alpha * 0.72F);
        vertex(vc, matrix, hiltRight, r, g, b, alpha);

        drawBeam(vc, matrix, tail, hiltLeft, 0.16F, r, g, b, alpha);
        drawBeam(vc, matrix, tail, hiltRight, 0.16F, r, g, b, alpha);
        drawBeam(vc, matrix, hiltLeft, guardLeft, 0.13F, r, g, b, alpha * 0.82F);
        drawBeam(vc, matrix, hiltRight, guardRight, 0.13F, r, g, b, alpha * 0.82F);
    }

    /**
     * Approximates a circle in the u–v plane with 40 short beams; phase rotates the start so rings
     * can spin.
     */
    private static void drawOrientedRing(VertexConsumer vc, Matrix4f matrix, Vec3 center,
                                         Vec3 normal, Vec3 u, Vec3 v, double radius,
                                         float thickness, float phase, float[] rgb, float alpha) {
        int segments = 40;
        for (int step = 0; step < segments; step++) {
            double first = phase + step * 6.2831855F / segments;
            double second = phase + (step + 1) * 6.2831855F / segments;
            drawBeam(vc, matrix,
                    center.m_82549_(u.m_82490_(Math.cos(first) * radius))
                            .m_82549_(v.m_82490_(Math.sin(first) * radius)),
                    center.m_82549_(u.m_82490_(Math.cos(second) * radius))
                            .m_82549_(v.m_82490_(Math.sin(second) * radius)),
                    thickness, rgb[0], rgb[1], rgb[2], alpha);
        }
    }

    /**
     * Trail behind an enhanced spear, all in entity-local space, coloured by the judgment look.
     */
    private static void renderEnhancedTrail(ThunderTridentEntity entity, float partialTick,
                                            PoseStack poseStack, MultiBufferSource bufferSource,
                                            Vec3 motion) {
        Vec3 dir = motion.m_82541_();
        // Trail length is speed × 2.8 clamped to 6–18; speed 3 gives 8.4, speed 1 gives 6.
        double trailLength = Mth.m_14008_(motion.m_82553_() * 2.8, 6.0, 18.0);
        Vec3 tail = dir.m_82490_(-trailLength);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110502_());
        Vec3 tip = dir.m_82490_(-2.2);

        // 2-layer volumetric bolt: outer soft tail + bright white-hot core.
        // 2레이어 볼륨트릭 바: 외부 부드러운 꼬리 + 밝은 흰색 핵심.
        // Colors follow the judgment look.
        // 색상은 심판 외형에 따라 달라집니다.
        float[][] trail = TRAILS[JudgmentLook.judgmentOf(entity.look())];
        // The look's judgment index must be 0–3 or the TRAILS lookup throws.
        drawBeam(vc, matrix, tail.m_82549_(tip), tip, 0.30F,
                trail[0][0], trail[0][1], trail[0][2], 0.30F);
        drawBeam(vc, matrix, tail.m_82490_(0.78).m_82549_(tip), tip, 0.10F,
                trail[1][0], trail[1][1], trail[1][2], 0.80F);

        // Spiral wind orbiting the trail.
        // 트레일 주위를 도는 스파이럴 바람.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-7) side = dir.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 upwardAxis = dir.m_82537_(side).m_82541_();
        // Spin rate grows with tick count; the three coils are 120 degrees apart with radii 0.48,
        // 0.58, 0.68.
        double spin = (entity.f_19797_ + partialTick) * 0.85;
        for (int coil = 0; coil < 3; coil++) {
            double angle = spin + coil * 6.2831855F / 3.0;
            Vec3 helix = side.m_82490_(Math.cos(angle) * (0.48 + coil * 0.10))
                    .m_82549_(upwardAxis.m_82490_(Math.sin(angle) * (0.48 + coil * 0.10)));
            // Each coil starts a little closer along the trail and slightly off-axis, ending just
            // ahead of the origin at the full helix offset.
            Vec3 start = tail.m_82490_(0.72 - coil * 0.10).m_82549_(helix.m_82490_(0.22));
            drawBeam(vc, matrix, start, dir.m_82490_(0.18).m_82549_(helix), 0.045F,
                    trail[2][0], trail[2][1] + coil * 0.07F, trail[2][2], 0.62F);
        }
    }

    // Per-judgment {tail, core, coil} colors. / 판결당 {꼬리, 핵심, 코일} 색.
    private static final float[][][] TRAILS = {
            {{1.0f, 0.62f, 0.18f}, {1.0f, 0.95f, 0.82f}, {1.0f, 0.78f, 0.42f}}, // gold
            {{0.85f, 0.06f, 0.08f}, {1.0f, 0.86f, 0.82f}, {0.9f, 0.12f, 0.10f}}, // red
            {{1.0f, 0.42f, 0.10f}, {1.0f, 0.9f, 0.7f}, {1.0f, 0.55f, 0.20f}}, // orange
            {{0.2f, 0.60f, 1.0f}, {0.9f, 1.0f, 1.0f}, {0.4f, 0.85f, 1.0f}} // blue
    };

    /** Two crossed quads between from and to / from과 to 사이에 교차된 두 개의 쿼드. */
    private static void drawBeam(VertexConsumer vc, Matrix4f matrix, Vec3 from, Vec3 to,
                                 float width, float r, float g, float b, float alpha) {
        // Two crossed quads make the beam visible from any side instead of vanishing edge-on.
        Vec3 axis = to.m_82546_(from);
        // Beams shorter than 1e-4 blocks are dropped, since they could not be normalised.
        if (axis.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-7) {
            side = axis.m_82537_(new Vec3(1, 0, 0));
        }
        Vec3 offsetA = side.m_82541_().m_82490_(width);
        // Second offset is perpendicular to both the axis and the first offset, so the quads cross
        // at right angles; it is drawn at 0.72 of the alpha.
        Vec3 offsetB = axis.m_82541_().m_82537_(offsetA.m_82541_()).m_82490_(width);

        beamQuad(vc, matrix, from, to, offsetA, r, g, b, alpha);
        beamQuad(vc, matrix, from, to, offsetB, r, g, b, alpha * 0.72F);
    }

    private static void beamQuad(VertexConsumer vc, Matrix4f matrix, Vec3 from, Vec3 to,
                                 Vec3 offset, float r, float g, float b, float alpha) {
        // The from end gets only 18% of the alpha, so every beam fades toward its start.
        vertex(vc, matrix, from.m_82549_(offset), r, g, b, alpha * 0.18F);
        vertex(vc, matrix, to.m_82549_(offset), r, g, b, alpha);
        vertex(vc, matrix, to.m_82546_(offset), r, g, b, alpha);
        vertex(vc, matrix, from.m_82546_(offset), r, g, b, alpha * 0.18F);
    }

    private static void vertex(VertexConsumer vc, Matrix4f matrix, Vec3 pos,
                               float r, float g, float b, float alpha) {
        // Position only goes through the pose matrix; just colour is added, with no UV, light or
        // normal.
        vc.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ThunderTridentEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(ThunderTridentEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Grand's visual can be drawn far from the entity, so it skips frustum culling.
        return entity.isGrandJudgment() || super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /**
     * Registered on the mod bus and only on the client.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModClientSetup {
        private ModClientSetup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is queued onto the main thread rather than run from the setup event's
            // thread.
            event.enqueueWork(() -> EntityRenderers.m_174036_(
                    ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), ThunderTridentRenderer::new));
        }
    }
}
