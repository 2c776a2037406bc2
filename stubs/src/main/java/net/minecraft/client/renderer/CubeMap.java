// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.CubeMap (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation[] images = new ResourceLocation[6];

    public CubeMap(ResourceLocation base) {
        for (int i = 0; i < 6; i++) {
            images[i] = base.m_266382_("_" + i + ".png");
        }
    }
}
