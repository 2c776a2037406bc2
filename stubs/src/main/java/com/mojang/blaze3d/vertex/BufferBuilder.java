// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes vertices into a byte buffer laid out by the vertex format, as the game does; nothing is uploaded. */
public class BufferBuilder extends DefaultedVertexConsumer implements BufferVertexConsumer {
    private ByteBuffer buffer;
    private int nextElementByte;
    private int vertices;
    private VertexFormatElement currentElement;
    private int elementIndex;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private boolean building;
    private VertexSorting sorting;

    public BufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    private void ensureCapacity(int bytes) {
        if (nextElementByte + bytes <= buffer.capacity()) {
            return;
        }
        int size = Math.max(buffer.capacity() * 2, nextElementByte + bytes);
        ByteBuffer grown = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        ByteBuffer old = buffer.duplicate();
        old.position(0).limit(nextElementByte);
        grown.put(old);
        grown.clear();
        buffer = grown;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.currentElement = format.m_86023_().get(0);
        this.elementIndex = 0;
        this.nextElementByte = 0;
        this.vertices = 0;
        this.sorting = null;
        ensureCapacity(format.m_86020_());
    }

    public void m_277127_(VertexSorting sorting) {
        this.sorting = sorting;
    }

    public boolean m_85732_() {
        return building;
    }

    public boolean m_231164_() {
        return vertices == 0;
    }

    public void putBulkData(ByteBuffer data) {
        ensureCapacity(data.remaining());
        ByteBuffer target = buffer.duplicate();
        target.position(nextElementByte);
        int length = data.remaining();
        target.put(data);
        nextElementByte += length;
        vertices += length / format.m_86020_();
    }

    @Override
    public VertexFormatElement m_6297_() {
        if (currentElement == null) {
            throw new IllegalStateException("BufferBuilder not started");
        }
        return currentElement;
    }

    @Override
    public void m_5751_() {
        var elements = format.m_86023_();
        elementIndex = (elementIndex + 1) % elements.size();
        nextElementByte += currentElement.m_86050_();
        currentElement = elements.get(elementIndex);
        if (currentElement.m_86048_() == VertexFormatElement.Usage.PADDING) {
            m_5751_();
        }
        if (f_85824_ && currentElement.m_86048_() == VertexFormatElement.Usage.COLOR) {
            BufferVertexConsumer.super.m_6122_(f_85825_, f_85826_, f_85827_, f_85828_);
        }
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (f_85824_) {
            throw new IllegalStateException();
        }
        return BufferVertexConsumer.super.m_6122_(red, green, blue, alpha);
    }

    @Override
    public void m_5586_(int index, byte value) {
        ensureCapacity(index + 1);
        buffer.put(nextElementByte + index, value);
    }

    @Override
    public void m_5672_(int index, short value) {
        ensureCapacity(index + 2);
        buffer.putShort(nextElementByte + index, value);
    }

    @Override
    public void m_5832_(int index, float value) {
        ensureCapacity(index + 4);
        buffer.putFloat(nextElementByte + index, value);
    }

    /**
     * Each vertex is counted and written once here, whatever the mode, while Minecraft stores
     * every LINES or LINE_STRIP vertex twice by copying it, so line buffers here hold half the
     * vertices the game would.
     */
    @Override
    public void m_5752_() {
        if (elementIndex != 0) {
            throw new IllegalStateException("Not filled all elements of the vertex");
        }
        vertices++;
        ensureCapacity(format.m_86020_());
    }

    private void reset() {
        building = false;
        currentElement = null;
        elementIndex = 0;
        nextElementByte = 0;
        vertices = 0;
    }

    /**
     * The sorting is only carried into the DrawState and no index data is built, while Minecraft
     * uses a set sorting to reorder the quad indices.
     */
    public BufferBuilder.RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(Math.max(nextElementByte, 1)).order(ByteOrder.nativeOrder());
        ByteBuffer source = buffer.duplicate();
        source.position(0).limit(nextElementByte);
        copy.put(source);
        copy.flip();
        BufferBuilder.RenderedBuffer rendered = new RenderedBuffer(copy,
                new DrawState(format, vertices, mode.m_166958_(vertices), mode, sorting));
        reset();
        return rendered;
    }

    public BufferBuilder.RenderedBuffer m_231168_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        if (vertices == 0) {
            reset();
            return null;
        }
        return m_231175_();
    }

    public void m_85729_() {
        reset();
    }

    public void m_85730_() {
        reset();
    }

    public static final class DrawState {
        private final VertexFormat format;
        private final int vertexCount;
        private final int indexCount;
        private final VertexFormat.Mode mode;
        private final VertexSorting sorting;

        DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexSorting sorting) {
            this.format = format;
            this.vertexCount = vertexCount;
            this.indexCount = indexCount;
            this.mode = mode;
            this.sorting = sorting;
        }

        public VertexFormat f_85733_() {
            return format;
        }

        public int f_85734_() {
            return vertexCount;
        }

        public int f_166812_() {
            return indexCount;
        }

        public VertexFormat.Mode f_166813_() {
            return mode;
        }
    }

    public final class RenderedBuffer {
        private final ByteBuffer vertexBuffer;
        private final DrawState drawState;
        private boolean released;

        RenderedBuffer(ByteBuffer vertexBuffer, DrawState drawState) {
            this.vertexBuffer = vertexBuffer;
            this.drawState = drawState;
        }

        public ByteBuffer m_231196_() {
            return vertexBuffer.duplicate().order(ByteOrder.nativeOrder());
        }

        public BufferBuilder.DrawState m_231198_() {
            return drawState;
        }

        public boolean m_231199_() {
            return drawState.vertexCount == 0;
        }

        /**
         * Only sets the flag, with no check for a second release, while Minecraft throws when a
         * rendered buffer is released twice.
         */
        public void m_231200_() {
            released = true;
        }
    }
}
