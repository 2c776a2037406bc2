// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    public static ResourceLocation m_118071_() {
        return MISSING_TEXTURE_LOCATION;
    }
}
