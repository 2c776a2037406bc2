// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class FogRenderer {
    public static void m_109017_() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public static void m_109036_() {
        // Always zero; the game's sets its computed fog colour.
        RenderSystem.setShaderFogColor(0.0F, 0.0F, 0.0F, 0.0F);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
