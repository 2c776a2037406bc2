// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.shaders;

import java.util.Arrays;
import org.joml.Matrix4f;

/** A named shader uniform that keeps the values set on it (there is no program to upload them to). */
public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    private float[] floatValues = new float[0];
    private int[] intValues = new int[0];

    public Uniform(String name) {
        this.name = name;
    }

    /** There is no linked program, so no uniform has a location. */
    public static int m_85624_(int program, String name) {
        return -1;
    }

    public String m_85633_() {
        return name;
    }


    @Override
    public void m_5985_(float x) {
        // Each setter replaces the stored array with exactly the values passed, whereas the game
        // writes into a buffer sized for the uniform's declared type and count.
        floatValues = new float[]{x};
    }

    @Override
    public void m_7971_(float x, float y) {
        floatValues = new float[]{x, y};
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        floatValues = new float[]{x, y, z};
    }

    @Override
    public void m_5805_(float x, float y, float z, float w) {
        floatValues = new float[]{x, y, z, w};
    }

    @Override
    public void m_142617_(int x) {
        intValues = new int[]{x};
    }

    @Override
    public void m_5941_(float[] values) {
        floatValues = Arrays.copyOf(values, values.length);
    }

    @Override
    public void m_5679_(Matrix4f matrix) {
        floatValues = matrix.get(new float[16]);
    }

    @Override
    public void close() {
    }
}
