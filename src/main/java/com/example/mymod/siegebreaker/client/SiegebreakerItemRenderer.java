package com.example.mymod.siegebreaker.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Item renderer for the Siegebreaker: a flat icon in GUI slots, item
 * frames and on the ground, and everywhere else the same rig
 * {@link SiegebreakerLayer} draws on the player, placed upright.
 */
public final class SiegebreakerItemRenderer extends BlockEntityWithoutLevelRenderer
{
    /**
     * The renderer is created on the first request and reused for every later one.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions()
    {
        private SiegebreakerItemRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer()
        {
            if (renderer == null)
            {
                renderer = new SiegebreakerItemRenderer(Minecraft.m_91087_());
            }
            return renderer;
        }

        /** The arms are posed by {@link SiegebreakerPoses} instead. */
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack)
        {
            return HumanoidModel.ArmPose.EMPTY;
        }
    };

    private SiegebreakerItemRenderer(Minecraft mc)
    {
        super(mc.m_167982_(), mc.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay)
    {
        // First-person and any other context fall through to the upright rig.
        switch (context)
        {
            case GUI, FIXED, GROUND -> icon(poseStack, buffers, light);
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND ->
            {
                // A Siegebreaker in a third-person hand is a player
                // already wearing the full rig; drawing this item model
                // under it would double every stroke.
                if (SiegebreakerLayer.drawing)
                {
                    return;
                }
                // Reached only when no player layer is drawing the rig at this moment.
                held(poseStack, buffers, light);
            }
            default -> held(poseStack, buffers, light);
        }
    }

    /** GUI slots, item frames and dropped items draw the flat icon sprite. */
    private static void icon(PoseStack poseStack, MultiBufferSource buffers, int light)
    {
        // The quad covers the unit square at z = 0.5. The vertex with y = 0 gets v = 1, so the
        // sprite is not drawn upside down. The normal faces +z.
        var consumer = buffers.m_6299_(RenderType.m_110458_(SiegebreakerRig.ICON));
        var matrix = poseStack.m_85850_().m_252922_();
        var normal = poseStack.m_85850_().m_252943_();
        float z = 0.5F;
        vertex(consumer, matrix, normal, 0F, 0F, z, 0F, 1F, light);
        vertex(consumer, matrix, normal, 1F, 0F, z, 1F, 1F, light);
        vertex(consumer, matrix, normal, 1F, 1F, z, 1F, 0F, light);
        vertex(consumer, matrix, normal, 0F, 1F, z, 0F, 0F, light);
    }

    /** The rig standing upright, centred in the item's block space. */
    private static void held(PoseStack poseStack, MultiBufferSource buffers, int light)
    {
        // The push/pop pair keeps this translation and placement from leaking into later draws.
        poseStack.m_85836_();
        // This centres x and z in the item's block space and lifts the base by 0.25.
        poseStack.m_85837_(0.5, 0.25, 0.5);
        // The rig is placed from the origin straight up to y = 1, aiming toward -z, with 0.8 where
        // the player layer passes 0.9.
        SiegebreakerRig.place(poseStack, new Vector3f(0F, 0F, 0F), new Vector3f(0F, 1F, 0F), new Vector3f(0F, 0F, -1F), 0.8F);
        // Zero cloth and zero glow: a rig not carried by a player neither sways nor glows.
        SiegebreakerRig.draw(poseStack, buffers, light, 0F, 0F);
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int light)
    {
        // Vertex colour is opaque white, so the sprite keeps its own colours, and the overlay is
        // the default one.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0F, 0F, 1F)
                .m_5752_();
    }
}
