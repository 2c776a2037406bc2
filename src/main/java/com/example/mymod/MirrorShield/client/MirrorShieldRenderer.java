/*
 * Draws the mirror shield item in two ways: a flat textured square where the item is shown as an
 * icon (GUI, item frames, ground) and a loaded rig model everywhere else. The model pass draws the
 * base texture and then a dim, full-bright glow layer over the same part. EXTENSIONS gives the
 * item its renderer, creating it once on first request, and the model is loaded from its JSON rig
 * on first use and cached in a static field.
 */
package com.example.mymod.MirrorShield.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MirrorShieldRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/rebirth/mirror.png");
    private static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons", "textures/entity/rebirth/mirror_glow.png");
    private static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/mirror_shield.png");
    private static final float SIZE = 1.1F;
    /**
     * Filled by model() on first full render and reused by every renderer after that.
     */
    private static ModelPart model;

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private MirrorShieldRenderer renderer;
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            // Built lazily so that nothing is created until the game first asks for the custom
            // renderer.
            if (renderer == null) renderer = new MirrorShieldRenderer(Minecraft.m_91087_());
            return renderer;
        }
    };

    private MirrorShieldRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    private static ModelPart model() {
        if (model == null) {
            // Loads the rig once and keeps only its child part named "mirror".
            model = RigLoader.load("/assets/fantasyweapons/models/entity/mirror_shield.json")
                    .layer().m_171564_().m_171324_("mirror");
        }
        return model;
    }

    // Flat icon in GUI, item frames and on the ground; full model otherwise.
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext display, PoseStack pose, MultiBufferSource source, int light, int overlay) {
        if (display == ItemDisplayContext.GUI || display == ItemDisplayContext.FIXED || display == ItemDisplayContext.GROUND) {
            icon(pose, source, light);
            return;
        }
        // Push and pop are paired so the flips and scaling do not leak into later rendering.
        pose.m_85836_();
        // Flips Y and Z before scaling by SIZE, which is 1.1 on every axis.
        pose.m_85841_(1, -1, -1);
        pose.m_85841_(SIZE, SIZE, SIZE);
        ModelPart part = model();
        part.m_233569_();
        part.m_104301_(pose, source.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay);
        // The glow pass uses full-bright light 0xF000F0 and no overlay, tinted to 0.2, 0.2, 0.22
        // at full alpha, so it shows the same way in any light.
        part.m_104306_(pose, source.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 0.2F, 0.2F, 0.22F, 1.0F);
        pose.m_85849_();
    }

    private static void icon(PoseStack pose, MultiBufferSource source, int light) {
        // A single quad spanning 0 to 1 in X and Y at depth 0.5, drawn with the ICON texture.
        VertexConsumer consumer = source.m_6299_(RenderType.m_110458_(ICON));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float z = 0.5F;
        // V runs opposite to Y (y = 0 takes v = 1), so the texture appears upright on the quad.
        vertex(consumer, matrix, normal, 0, 0, z, 0, 1, light);
        vertex(consumer, matrix, normal, 1, 0, z, 1, 1, light);
        vertex(consumer, matrix, normal, 1, 1, z, 1, 0, light);
        vertex(consumer, matrix, normal, 0, 1, z, 0, 0, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int light) {
        // Each corner is opaque white with no overlay, the caller's light and a normal facing +Z.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0, 0, 1)
                .m_5752_();
    }
}
