// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexBuffer (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps what was uploaded (its vertex count and format); drawing does nothing. */
public class VertexBuffer implements AutoCloseable {
    private final VertexBuffer.Usage usage;
    private VertexFormat format;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(VertexBuffer.Usage usage) {
        this.usage = usage;
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        this.format = buffer.m_231198_().f_85733_();
        this.vertexCount = buffer.m_231198_().f_85734_();
        buffer.m_231200_();
    }

    public void m_85921_() {
    }

    public static void m_85931_() {
    }

    public void m_166882_() {
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public VertexFormat m_166892_() {
        return format;
    }

    public boolean m_231230_() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
