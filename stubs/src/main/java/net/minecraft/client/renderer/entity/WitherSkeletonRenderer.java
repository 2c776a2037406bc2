// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.WitherSkeletonRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

public class WitherSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation WITHER_SKELETON_LOCATION = new ResourceLocation("textures/entity/skeleton/wither_skeleton.png");

    public WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        // Passes the same model layers as a plain SkeletonRenderer; the game bakes the wither
        // skeleton's own layers.
        super(context, ModelLayers.f_171236_, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Override
    public ResourceLocation m_5478_(AbstractSkeleton entity) {
        return WITHER_SKELETON_LOCATION;
    }

    @Override
    protected void m_7546_(AbstractSkeleton entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(1.2F, 1.2F, 1.2F);
    }
}
