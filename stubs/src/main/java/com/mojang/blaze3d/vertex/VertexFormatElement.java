// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormatElement (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final VertexFormatElement.Type type;
    private final VertexFormatElement.Usage usage;
    private final int index;
    private final int count;
    private final int byteSize;

    /**
     * Any index is accepted with any usage, while Minecraft throws IllegalStateException when an
     * element that is not UV has an index other than 0.
     */
    public VertexFormatElement(int index, VertexFormatElement.Type type, VertexFormatElement.Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
        this.byteSize = type.m_86040_() * count;
    }

    public VertexFormatElement.Type m_86049_() {
        return type;
    }

    public VertexFormatElement.Usage m_86048_() {
        return usage;
    }

    public int m_86041_() {
        return index;
    }

    public int m_166969_() {
        return count;
    }

    public int m_86050_() {
        return byteSize;
    }

    @Override
    public String toString() {
        return count + "," + usage + "," + type;
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
    }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int m_86040_() {
            return size;
        }
    }
}
