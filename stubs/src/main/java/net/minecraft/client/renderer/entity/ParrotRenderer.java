// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ParrotRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ParrotModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Parrot;

public class ParrotRenderer extends MobRenderer<Parrot, ParrotModel> {
    public ParrotRenderer(EntityRendererProvider.Context context) {
        super(context, new ParrotModel(context.m_174023_(ModelLayers.f_171203_)), 0.3F);
    }

    @Override
    public ResourceLocation m_5478_(Parrot parrot) {
        return m_262360_(parrot.m_28554_());
    }

    public static ResourceLocation m_262360_(Parrot.Variant variant) {
        // Built from the variant name, so GRAY gives parrot_gray.png, where the game uses
        // parrot_grey.png.
        return new ResourceLocation("textures/entity/parrot/parrot_" + variant.name().toLowerCase(java.util.Locale.ROOT) + ".png");
    }
}
