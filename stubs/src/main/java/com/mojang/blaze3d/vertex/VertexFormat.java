// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no equals or hashCode, so two formats with the same elements compare only by
 * identity; Minecraft's format compares its element map and vertex size.
 */
public class VertexFormat {
    private final ImmutableList<VertexFormatElement> elements;
    private final ImmutableMap<String, VertexFormatElement> elementMapping;
    private final List<Integer> offsets = new ArrayList<>();
    private final int vertexSize;
    private VertexBuffer immediateDrawVertexBuffer;

    public VertexFormat(ImmutableMap<String, VertexFormatElement> elementMapping) {
        this.elementMapping = elementMapping;
        this.elements = elementMapping.values().asList();
        int offset = 0;
        for (VertexFormatElement element : elements) {
            offsets.add(offset);
            offset += element.m_86050_();
        }
        this.vertexSize = offset;
    }

    public int m_86020_() {
        return vertexSize;
    }

    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    public ImmutableList<String> m_166911_() {
        return elementMapping.keySet().asList();
    }

    int offsetOf(int elementIndex) {
        return offsets.get(elementIndex);
    }

    public VertexBuffer m_231233_() {
        if (immediateDrawVertexBuffer == null) {
            immediateDrawVertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        return immediateDrawVertexBuffer;
    }

    @Override
    public String toString() {
        return "format: " + elementMapping.size() + " elements: " + elementMapping.keySet();
    }

    public enum Mode {
        LINES(2, 2, 2), LINE_STRIP(2, 2, 1), DEBUG_LINES(2, 2, 2), DEBUG_LINE_STRIP(2, 2, 1), TRIANGLES(3, 3, 3),
        TRIANGLE_STRIP(3, 3, 1), TRIANGLE_FAN(3, 3, 1), QUADS(4, 4, 4);

        public final int f_166947_;
        public final int f_166946_;
        public final int f_231234_;

        Mode(int primitiveLength, int primitiveStride, int connectedPrimitives) {
            this.f_166947_ = primitiveLength;
            this.f_166946_ = primitiveStride;
            this.f_231234_ = connectedPrimitives;
        }

        public int m_166958_(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }

    public enum IndexType {
        SHORT(2), INT(4);

        public final int f_166923_;

        IndexType(int bytes) {
            this.f_166923_ = bytes;
        }
    }
}
