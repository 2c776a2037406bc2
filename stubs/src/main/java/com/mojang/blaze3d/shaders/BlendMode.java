// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.BlendMode (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.shaders;

/** A blend state; applying it reaches no GPU. */
public class BlendMode {
    private static BlendMode lastApplied;

    public BlendMode() {
    }

    public void m_85526_() {
        lastApplied = this;
    }
}
