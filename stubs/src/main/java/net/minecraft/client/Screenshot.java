// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Nothing is drawn, so a screenshot is an empty image of the target's size. */
public class Screenshot {
    public static NativeImage m_92279_(RenderTarget target) {
        // The image stays blank, where the game reads the target's pixels back into it.
        return new NativeImage(target.f_83915_, target.f_83916_, false);
    }
}
