/*
 * Draws expedition legion entities. An entity whose getPerson() is above 0 is handed whole to an
 * UnsettingPersonRenderer. The rest use the vanilla skeleton model and texture with armour,
 * held-item and head layers. Scaling by captain flag and entrance countdown happens in m_7546_,
 * which the superclass calls on the skeleton path.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders expedition legion members as skeletons, or through the person renderer
 * when a person is assigned. Members grow into full size during their entrance.
 */
public final class ExpeditionLegionRenderer extends MobRenderer<ExpeditionLegionEntity, SkeletonModel<ExpeditionLegionEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png");
    private final UnsettingPersonRenderer<ExpeditionLegionEntity> personRenderer;

    public ExpeditionLegionRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonModel<>(context.m_174023_(ModelLayers.f_171236_)), 0.42F);
        // The person renderer gets the same 0.42 shadow size and reads the person value through
        // getPerson.
        personRenderer = new UnsettingPersonRenderer<>(context, ExpeditionLegionEntity::getPerson, 0.42F);
        // Armour is drawn with two further skeleton models baked from their own model layers.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171238_)),
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171239_)),
                context.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new CustomHeadLayer<>(this, context.m_174027_(), context.m_234598_()));
    }

    @Override
    public void m_7392_(ExpeditionLegionEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Values of 0 or below take the skeleton path, so this class's layers and scaling apply
        // only then.
        if (entity.getPerson() > 0) {
            personRenderer.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        } else {
            super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    // Captains are drawn slightly larger; while the entrance countdown runs over its
    // last 20 ticks, the model grows from 30% to full size with a smoothstep curve.
    @Override
    protected void m_7546_(ExpeditionLegionEntity entity, PoseStack poseStack, float partialTick) {
        float captain = entity.isCaptain() ? 1.08F : 1.0F;
        // Example: with 10 entrance ticks left at partialTick 0, remaining and eased are both 0.5,
        // so the scale is 0.65, or 0.702 for a captain. With 20 or more ticks left the scale holds
        // at 30%, and at 0 it is full size.
        float remaining = 1.0F - Mth.m_14036_((entity.getEntranceTicks() - partialTick) / 20.0F, 0.0F, 1.0F);
        float eased = remaining * remaining * (3.0F - 2.0F * remaining);
        float emergence = captain * (0.3F + 0.7F * eased);
        poseStack.m_85841_(emergence, emergence, emergence);
    }

    @Override
    public ResourceLocation m_5478_(ExpeditionLegionEntity entity) {
        // Every entity on the skeleton path uses the vanilla skeleton texture.
        return TEXTURE;
    }
}
