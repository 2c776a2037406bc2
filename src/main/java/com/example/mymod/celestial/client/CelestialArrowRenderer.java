package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialArrowEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws no geometry of its own; it disables the shadow and reports the
 * block atlas as its texture.
 */
public final class CelestialArrowRenderer extends EntityRenderer<CelestialArrowEntity> {

    public CelestialArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0f;
    }

    /**
     * Every arrow gets the same atlas, and no per-entity texture state is kept or consulted.
     */
    @Override
    public ResourceLocation m_5478_(CelestialArrowEntity arrow) {
        return TextureAtlas.f_118259_;
    }
}
