// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    /**
     * Frees nothing, unlike the game, which deletes the GL texture.
     */
    public static void releaseTextureId(int id) {
    }

    public static void prepareImage(int id, int width, int height) {
    }
}
