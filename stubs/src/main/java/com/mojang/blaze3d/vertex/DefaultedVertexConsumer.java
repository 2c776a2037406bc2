// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultedVertexConsumer (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

public abstract class DefaultedVertexConsumer implements VertexConsumer {
    protected boolean f_85824_;
    protected int f_85825_ = 255;
    protected int f_85826_ = 255;
    protected int f_85827_ = 255;
    protected int f_85828_ = 255;

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        this.f_85825_ = red;
        this.f_85826_ = green;
        this.f_85827_ = blue;
        this.f_85828_ = alpha;
        this.f_85824_ = true;
    }

    @Override
    public void m_141991_() {
        this.f_85824_ = false;
    }
}
