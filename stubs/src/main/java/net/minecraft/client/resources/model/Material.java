// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.Material (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation m_119193_() {
        return atlasLocation;
    }

    public ResourceLocation m_119203_() {
        return texture;
    }

    public RenderType m_119201_(Function<ResourceLocation, RenderType> renderTypeGetter) {
        return renderTypeGetter.apply(atlasLocation);
    }

    public VertexConsumer m_119194_(MultiBufferSource buffer, Function<ResourceLocation, RenderType> renderTypeGetter) {
        // Returns the buffer's consumer as it is; the game wraps it in the sprite so texture
        // coordinates map into the atlas.
        return buffer.m_6299_(m_119201_(renderTypeGetter));
    }
}
