// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferVertexConsumer (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

public interface BufferVertexConsumer extends VertexConsumer {
    VertexFormatElement m_6297_();

    void m_5751_();

    void m_5586_(int index, byte value);

    void m_5672_(int index, short value);

    void m_5832_(int index, float value);

    private static byte normalByte(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 255);
    }

    /**
     * Once the usage matches, this and the other writers below store their data whatever the
     * element's type and count, while Minecraft throws when, for example, a position element is
     * not three FLOATs or a color element is not four UBYTEs.
     */
    @Override
    default VertexConsumer m_5483_(double x, double y, double z) {
        if (m_6297_().m_86048_() != VertexFormatElement.Usage.POSITION) {
            return this;
        }
        m_5832_(0, (float) x);
        m_5832_(4, (float) y);
        m_5832_(8, (float) z);
        m_5751_();
        return this;
    }

    @Override
    default VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (m_6297_().m_86048_() != VertexFormatElement.Usage.COLOR) {
            return this;
        }
        m_5586_(0, (byte) red);
        m_5586_(1, (byte) green);
        m_5586_(2, (byte) blue);
        m_5586_(3, (byte) alpha);
        m_5751_();
        return this;
    }

    @Override
    default VertexConsumer m_7421_(float u, float v) {
        VertexFormatElement element = m_6297_();
        if (element.m_86048_() != VertexFormatElement.Usage.UV || element.m_86041_() != 0) {
            return this;
        }
        m_5832_(0, u);
        m_5832_(4, v);
        m_5751_();
        return this;
    }

    @Override
    default VertexConsumer m_7122_(int u, int v) {
        return uvShort((short) u, (short) v, 1);
    }

    @Override
    default VertexConsumer m_7120_(int u, int v) {
        return uvShort((short) u, (short) v, 2);
    }

    private VertexConsumer uvShort(short u, short v, int index) {
        VertexFormatElement element = m_6297_();
        if (element.m_86048_() != VertexFormatElement.Usage.UV || element.m_86041_() != index) {
            return this;
        }
        m_5672_(0, u);
        m_5672_(2, v);
        m_5751_();
        return this;
    }

    @Override
    default VertexConsumer m_5601_(float x, float y, float z) {
        if (m_6297_().m_86048_() != VertexFormatElement.Usage.NORMAL) {
            return this;
        }
        m_5586_(0, normalByte(x));
        m_5586_(1, normalByte(y));
        m_5586_(2, normalByte(z));
        m_5751_();
        return this;
    }
}
