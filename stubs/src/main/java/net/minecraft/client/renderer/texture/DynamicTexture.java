// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean calloc) {
        this.pixels = new NativeImage(width, height, calloc);
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    /**
     * Does nothing here; the game uploads the pixels to the bound GL texture.
     */
    public void m_117985_() {
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    public void m_117988_(NativeImage pixels) {
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
