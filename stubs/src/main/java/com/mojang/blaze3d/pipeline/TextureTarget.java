// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.TextureTarget (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        m_83941_(width, height, clearError);
    }
}
