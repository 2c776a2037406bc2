// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

/**
 * One shared builder backs every render type, with no fixed builders per type, unlike the game.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    public OutlineBufferSource m_110109_() {
        return outlineBufferSource;
    }

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
