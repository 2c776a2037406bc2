// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.OutlineBufferSource (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Outline colour is only stored, and buffers come straight from the plain source with no outline
 * pass, unlike the game.
 */
public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private int teamR = 255;
    private int teamG = 255;
    private int teamB = 255;
    private int teamA = 255;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return bufferSource.m_6299_(renderType);
    }

    public void m_109929_(int red, int green, int blue, int alpha) {
        teamR = red;
        teamG = green;
        teamB = blue;
        teamA = alpha;
    }

    public void m_109928_() {
        bufferSource.m_109911_();
    }
}
