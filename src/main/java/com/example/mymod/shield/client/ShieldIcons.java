/*
 * Emits one textured unit square for a given texture into the buffer of the render type built from
 * that texture, under the caller's current pose and light.
 */
package com.example.mymod.shield.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ShieldIcons {
    private ShieldIcons() {}

    public static void icon(ResourceLocation texture, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float glyphDepth = 0.5F;
        // The square spans 0–1 on x and y at depth 0.5 in pose space, with v flipped so the
        // texture's top edge sits at y = 1.
        vertex(consumer, matrix, normal, 0, 0, glyphDepth, 0, 1, light);
        vertex(consumer, matrix, normal, 1, 0, glyphDepth, 1, 1, light);
        vertex(consumer, matrix, normal, 1, 1, glyphDepth, 1, 0, light);
        vertex(consumer, matrix, normal, 0, 1, glyphDepth, 0, 0, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int light) {
        // Vertices are opaque white, and the +z normal is transformed by the pose's normal matrix.
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
    }
}
