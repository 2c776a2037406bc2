// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexSorting (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting f_276450_ = m_277065_(vector -> -vector.z());
    VertexSorting f_276633_ = m_277071_(0.0F, 0.0F, 0.0F);

    static VertexSorting m_277071_(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return m_277065_(vector -> -origin.distanceSquared(vector));
    }

    static VertexSorting m_277065_(VertexSorting.DistanceFunction function) {
        return centroids -> {
            float[] keys = new float[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                keys[i] = function.m_277118_(centroids[i]);
                order[i] = i;
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(keys[b], keys[a]));
            int[] result = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                result[i] = order[i];
            }
            return result;
        };
    }

    int[] m_276997_(Vector3f[] centroids);

    interface DistanceFunction {
        float m_277118_(Vector3f vector);
    }
}
