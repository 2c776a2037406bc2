/*
 * Draws the dais as a 3 by 3 block box made of one top quad and four side quads. Its height and
 * alpha come from the entity's risen and faded values at the current partial tick. The render
 * method works out those values and then sends every quad through the vertex helper. The top quad
 * and the side quads use separate textures, and all quads share the same light and alpha.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the dais as a translucent box that rises with an eased curve and fades out.
 */
public final class DulcineaDaisRenderer extends EntityRenderer<DulcineaDaisEntity> {
    private static final ResourceLocation TOP =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dais_top.png");
    private static final ResourceLocation SIDE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dais_side.png");

    /**
     * Half the footprint width, so each face spans 3 blocks centred on the entity.
     */
    private static final float HALF = 1.5F;
    private static final float HEIGHT = 2.0F;

    public DulcineaDaisRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(DulcineaDaisEntity dais, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packed) {
        float dissolve = dais.faded(partialTick);
        // A fully faded dais returns before drawing any quad and before the super call.
        if (dissolve >= 1.0F) return;
        float d = dais.risen(partialTick);
        // Cubic ease-out: the rise climbs fast and then settles. For example, d 0.5 gives 2 ×
        // 0.875 = 1.75 blocks.
        float rise = HEIGHT * (1.0F - (1.0F - d) * (1.0F - d) * (1.0F - d));
        // Opacity falls linearly; for example, dissolve 0.5 gives alpha 127.
        int alpha = (int) ((1.0F - dissolve) * 255.0F);
        // Full block light, and sky light of at least 12.
        int light = LightTexture.m_109885_(15, Math.max(LightTexture.m_109894_(packed), 12));

        // Paired with the pop before the super call, so the super call sees the pose unchanged.
        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        VertexConsumer topBuffer = buffers.m_6299_(RenderType.m_110473_(TOP));
        // The top quad sits at the current rise, with an upward normal and the whole texture
        // mapped once.
        vertex(topBuffer, matrix, normal, -HALF, rise, -HALF, 0, 0, alpha, light, 0, 1, 0);
        vertex(topBuffer, matrix, normal, -HALF, rise, HALF, 0, 1, alpha, light, 0, 1, 0);
        vertex(topBuffer, matrix, normal, HALF, rise, HALF, 1, 1, alpha, light, 0, 1, 0);
        vertex(topBuffer, matrix, normal, HALF, rise, -HALF, 1, 0, alpha, light, 0, 1, 0);

        VertexConsumer sideBuffer = buffers.m_6299_(RenderType.m_110473_(SIDE));
        float midV = rise / 2.0F; // keep the bands proportioned as the platform rises
        // Each row holds start x, start z, end x, end z, then the outward normal's x and z, one
        // row per side.
        float[][] faces = {
                {-HALF, -HALF, HALF, -HALF, 0, -1},
                {HALF, -HALF, HALF, HALF, 1, 0},
                {HALF, HALF, -HALF, HALF, 0, 1},
                {-HALF, HALF, -HALF, -HALF, -1, 0}
        };
        for (float[] face : faces) {
            // Each side maps V from 0 at the top edge to midV at the ground. At full rise V
            // reaches 1; at half rise only half the texture shows.
            vertex(sideBuffer, matrix, normal, face[0], rise, face[1], 0, 0, alpha, light, face[4], 0, face[5]);
            vertex(sideBuffer, matrix, normal, face[2], rise, face[3], 1, 0, alpha, light, face[4], 0, face[5]);
            vertex(sideBuffer, matrix, normal, face[2], 0, face[3], 1, midV, alpha, light, face[4], 0, face[5]);
            vertex(sideBuffer, matrix, normal, face[0], 0, face[1], 0, midV, alpha, light, face[4], 0, face[5]);
        }
        pose.m_85849_();
        super.m_7392_(dais, yaw, partialTick, pose, buffers, packed);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float x,
                               float y, float z, float u, float v, int alpha, int light,
                               float nx, float ny, float nz) {
        // The colour is white, so only alpha changes how the texture looks; the normal goes
        // through the pose's normal matrix.
        buffer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, nx, ny, nz).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(DulcineaDaisEntity dais) {
        return TOP;
    }
}
