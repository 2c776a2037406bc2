// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

/** A framebuffer's sizes, ids and clear colour; binding, clearing and blitting reach no GPU. */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    protected int f_83923_ = -1;
    protected int f_83924_ = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int f_83921_;
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /**
     * Goes straight to m_83950_ without releasing the ids already held, unlike the game, which
     * destroys the old buffers first. Each call therefore takes fresh names from the counter.
     */
    public void m_83941_(int width, int height, boolean clearError) {
        m_83950_(width, height, clearError);
    }

    public void m_83950_(int width, int height, boolean clearError) {
        this.f_83917_ = width;
        this.f_83918_ = height;
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83920_ = GlStateManager._genTexture();
        this.f_83923_ = GlStateManager._genTexture();
        if (f_83919_) {
            this.f_83924_ = GlStateManager._genTexture();
        }
    }

    /**
     * Only resets the ids to -1. The game's version also deletes the textures and the framebuffer.
     */
    public void m_83930_() {
        f_83920_ = -1;
        f_83923_ = -1;
        f_83924_ = -1;
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void m_83954_(boolean clearError) {
    }

    public void m_83957_(int width, int height, boolean disableBlend) {
    }

    public void m_83945_(RenderTarget other) {
    }

    public void m_83949_() {
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83970_() {
    }

    public void m_83936_(int filterMode) {
    }

    public void m_83956_() {
    }

    public void m_83938_(int width, int height) {
    }

    public int m_83975_() {
        return f_83923_;
    }

    public int m_83980_() {
        return f_83924_;
    }
}
