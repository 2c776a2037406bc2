// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.TippableArrowRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;

public class TippableArrowRenderer extends EntityRenderer<Arrow> {
    public static final ResourceLocation f_116136_ = new ResourceLocation("textures/entity/projectiles/arrow.png");
    public static final ResourceLocation f_116137_ = new ResourceLocation("textures/entity/projectiles/tipped_arrow.png");

    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(Arrow arrow) {
        // Always the plain arrow; the game returns the tipped texture for an arrow that has a
        // colour.
        return f_116136_;
    }
}
