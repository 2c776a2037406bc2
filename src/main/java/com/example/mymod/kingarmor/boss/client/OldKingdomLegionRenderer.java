/*
 * Draws the legion boss as a skeleton model with armor, held-item and head layers, or hands the
 * whole frame to a person renderer while the entity reports a positive person value. Each frame,
 * the model's animation clears the court pose overrides, lets the entrance walk replace the limb
 * swing, and runs the vanilla skeleton animation. It then adds hit recoil for champions and
 * reapplies the court poses last. Scaling sets the body back during the entrance, otherwise grows
 * it in and shrinks it while it dissolves, and champions are 1.1 times larger.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.anim.HitRecoil;
import com.example.mymod.kingarmor.boss.LegionEntrance;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class OldKingdomLegionRenderer
        extends MobRenderer<OldKingdomLegionEntity, SkeletonModel<OldKingdomLegionEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/skeleton/wither_skeleton.png");
    private static final ResourceLocation LEGION_TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png");

    /** Draws the entity instead of the skeleton while it is in its person form. */
    private final UnsettingPersonRenderer<OldKingdomLegionEntity> personRenderer;

    public OldKingdomLegionRenderer(EntityRendererProvider.Context context) {
        super(context, new CourtSkeletonModel(context.m_174023_(ModelLayers.f_171236_)), 0.46f);
        // The person renderer reads the form from getPerson and uses the same 0.46 shadow radius,
        // so the shadow does not change size when the form switches.
        this.personRenderer = new UnsettingPersonRenderer<>(context,
                OldKingdomLegionEntity::getPerson, 0.46f);
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171238_)),
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171239_)), context.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new CustomHeadLayer<>(this, context.m_174027_(), context.m_234598_()));
    }

    @Override
    public void m_7392_(OldKingdomLegionEntity entity, float entityYaw, float partialTick,
            PoseStack stack, MultiBufferSource source, int light) {
        // Returning after delegating keeps the skeleton body and its armor, item and head layers
        // from drawing over the person form.
        if (entity.getPerson() > 0) {
            personRenderer.m_7392_(entity, entityYaw, partialTick, stack, source, light);
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, stack, source, light);
    }

    @Override
    protected void m_7523_(OldKingdomLegionEntity entity, PoseStack stack, float ageInTicks,
            float rotationYaw, float partialTicks) {
        super.m_7523_(entity, stack, ageInTicks, rotationYaw, partialTicks);
        // Runs after the parent's setup rotations, so the court rotation stacks on top of the
        // usual body yaw.
        CourtPoses.rotate(entity, stack);
    }

    private static final class CourtSkeletonModel extends SkeletonModel<OldKingdomLegionEntity> {
        CourtSkeletonModel(ModelPart part) {
            super(part);
        }

        @Override
        public void m_6973_(OldKingdomLegionEntity entity, float limbSwing, float limbSwingAmount,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // Clear the court pose overrides before the vanilla animation runs.
            CourtPoses.reset(this);
            // While the entrance plays, its walk drives the limb swing.
            float progress = LegionEntrance.progress(entity, ageInTicks - entity.f_19797_);
            // A negative progress means no entrance is playing, and the limb values passed in are
            // kept.
            if (progress >= 0.0F) {
                limbSwing = LegionEntrance.limb(entity, progress);
                limbSwingAmount = LegionEntrance.amount(entity, progress);
            }
            // The entrance values are substituted before this call so the vanilla walk cycle uses
            // them; CourtPoses.apply runs after it so court angles override the vanilla limbs.
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Champions play the hit recoil unless a cavalry rider solve owns their pose.
            if (entity.isChampion() && !CavalryRiders.solves().containsKey(entity)) {
                HitRecoil.onVanilla(this, HitRecoil.of(entity, ageInTicks - entity.f_19797_));
            }
            CourtPoses.apply(this, entity, ageInTicks);
        }
    }

    @Override
    protected float m_6441_(OldKingdomLegionEntity entity) {
        // Champions get 0 instead of the parent's flip angle, so they are not tipped over by it.
        return entity.isChampion() ? 0f : super.m_6441_(entity);
    }

    @Override
    protected void m_7546_(OldKingdomLegionEntity entity, PoseStack stack, float partialTicks) {
        float scale = entity.isChampion() ? 1.1f : 1.0f;
        // During the entrance the body is set back along its walk and drawn at full size.
        float entrance = LegionEntrance.progress(entity, partialTicks);
        if (entrance >= 0.0F) {
            // The translation comes before the scale, so the setback distance is not multiplied by
            // the champion size.
            stack.m_252880_(0.0F, 0.0F, LegionEntrance.back(entity, entrance));
            stack.m_85841_(scale, scale, scale);
            return;
        }
        // Otherwise it grows in over 20 ticks and shrinks as it dissolves.
        float emergence = 1.0F - Mth.m_14036_(
                (entity.getEntranceTicks() - partialTicks) / 20.0F, 0.0F, 1.0F);
        // Smoothstep from 0.28 to 1.0. With 10 entrance ticks left, the ratio is 0.5, emergence is
        // 0.5, and growth is 0.28 + 0.5 × 0.72 = 0.64. At 20 or more ticks left, growth stays at
        // 0.28.
        float growth = 0.28F + emergence * emergence * (3.0F - 2.0F * emergence) * 0.72F;
        // When the Mth value of the dissolve progress reaches 1, the pinch is 0.16 and the body is
        // drawn at 16% of its size.
        double pinch = 1.0 - Mth.m_14197_(entity.getDissolveProgress(partialTicks)) * 0.84;
        // A fully grown champion that is not dissolving ends at 1.1 × 1.0 × 1.0 = 1.1.
        float total = scale * growth * (float) pinch;
        stack.m_85841_(total, total, total);
    }

    @Override
    public ResourceLocation m_5478_(OldKingdomLegionEntity entity) {
        return entity.hasLegionLook() ? LEGION_TEXTURE : TEXTURE;
    }
}
