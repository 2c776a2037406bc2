// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.AbstractUniform (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A uniform that ignores what it is given (what safeGetUniform returns for a name the shader lacks). */
public class AbstractUniform {
    public void m_5985_(float x) {
    }

    public void m_7971_(float x, float y) {
    }

    public void m_5889_(float x, float y, float z) {
    }

    public void m_5805_(float x, float y, float z, float w) {
    }

    public void m_142617_(int x) {
    }

    public void m_5941_(float[] values) {
    }

    public void m_5679_(Matrix4f matrix) {
    }

    public void m_142276_(Vector3f vector) {
        m_5889_(vector.x(), vector.y(), vector.z());
    }
}
