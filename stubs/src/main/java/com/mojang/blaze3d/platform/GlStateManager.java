// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

/** No GL context: names are handed out and bindings remembered, nothing reaches a GPU. */
public class GlStateManager {
    /**
     * One counter serves textures, buffers and vertex arrays alike, and it never goes back. Names
     * therefore never repeat across kinds, unlike GL, where each kind has its own names and
     * deleted names may be handed out again.
     */
    private static int nextName = 1;
    private static int activeTexture = 33984;
    private static int boundTexture;

    public static int _genTexture() {
        return nextName++;
    }

    public static int _glGenBuffers() {
        return nextName++;
    }

    public static int _glGenVertexArrays() {
        return nextName++;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int texture) {
        boundTexture = texture;
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format,
                                   int type, IntBuffer pixels) {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glDeleteBuffers(int buffer) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glDeleteVertexArrays(int array) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glUseProgram(int program) {
    }

    public static void _drawElements(int mode, int count, int type, long indices) {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772),
        ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
        ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int f_84893_;

        SourceFactor(int value) {
            this.f_84893_ = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772),
        ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
        ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_COLOR(768), ZERO(0);

        public final int f_84754_;

        DestFactor(int value) {
            this.f_84754_ = value;
        }
    }
}
