// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    final int width;
    final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** No image is loaded for a sprite here: a transparent image of its size. */
    public NativeImage getOriginalImage() {
        // Makes a new image on each call, which the caller must close; the game returns its one
        // loaded image.
        return new NativeImage(width, height, true);
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return width;
    }

    public int m_245330_() {
        return height;
    }

    @Override
    public void close() {
    }
}
