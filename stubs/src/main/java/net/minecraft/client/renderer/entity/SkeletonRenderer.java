// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.SkeletonRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

public class SkeletonRenderer extends MobRenderer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>> {
    private static final ResourceLocation SKELETON_LOCATION = new ResourceLocation("textures/entity/skeleton/skeleton.png");

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        this(context, ModelLayers.f_171236_, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    public SkeletonRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer, ModelLayerLocation innerArmor,
                            ModelLayerLocation outerArmor) {
        super(context, new SkeletonModel<>(context.m_174023_(layer)), 0.5F);
        // The game's skeleton also gets custom-head and elytra layers from its humanoid parent;
        // only held items and armor are layered here.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new HumanoidArmorLayer<>(this, new SkeletonModel<>(context.m_174023_(innerArmor)),
                new SkeletonModel<>(context.m_174023_(outerArmor)), context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(AbstractSkeleton entity) {
        return SKELETON_LOCATION;
    }
}
