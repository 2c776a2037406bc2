// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

/** Nothing is drawn: a finished buffer is released. */
public class BufferUploader {
    public static void m_231208_() {
    }

    /**
     * Only releases the buffer, while Minecraft first uploads it and draws it with the current
     * shader.
     */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }

    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }
}
