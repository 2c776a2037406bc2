// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.Sheets (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

public class Sheets {
    /**
     * Calls the RenderType factory on each use, where the game hands back a constant built once.
     */
    public static RenderType m_110789_() {
        return RenderType.m_110458_(new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png"));
    }

    public static RenderType m_110790_() {
        return RenderType.m_110452_(new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png"));
    }

    public static RenderType m_110792_() {
        return RenderType.m_234338_(new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png"));
    }
}
