/*
 * Draws the glaive as an item in every view except where the third-person player layer already
 * shows it. Forge gets the renderer and arm pose through the extensions object. The render entry
 * point chooses by display context: GUI, item frame and ground contexts get a flat textured quad.
 * Third-person hand contexts draw the rig only while GlaiveLayer.drawing is false, and all other
 * contexts draw the rig. The rig path pushes the pose, places the rig point-up in the item cube,
 * draws it with a look from the stack and a clock from the level, then pops.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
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
 * Inventory / hand rendering for the glaive. The shaft and blade come from {@link GlaiveRig}, the same
 * geometry the third-person layer draws. GUI/ground/item-frame fall back to a flat sprite.
 */
public final class GlaiveItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private GlaiveItemRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            // Built on the first request and then reused for every later call.
            if (renderer == null) {
                renderer = new GlaiveItemRenderer(Minecraft.m_91087_());
            }
            return renderer;
        }

        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            return HumanoidModel.ArmPose.EMPTY;
        }
    };

    private GlaiveItemRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext display, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        switch (display) {
            case GUI, FIXED, GROUND -> icon(poseStack, buffers, packedLight);
            // In third person the player layer draws the glaive; while it does, the hand item render is
            // skipped, otherwise the item renderer fills in so the hand is not empty.
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                // The flag is static and is set for each player in the player render pre-event, so
                // it reflects the player currently being drawn.
                if (!GlaiveLayer.drawing) {
                    held(stack, poseStack, buffers, packedLight);
                }
            }
            default -> held(stack, poseStack, buffers, packedLight);
        }
    }

    /** Flat sprite quad for non-embodied views. */
    private static void icon(PoseStack poseStack, MultiBufferSource buffers, int light) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(GlaiveRig.ICON));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // The quad spans 0 to 1 in x and y at depth 0.5, the middle of the unit item cube.
        float z = 0.5F;
        // v is inverted against y (v=1 at y=0, v=0 at y=1), so the texture's top row lands at the
        // top of the quad.
        vertex(consumer, pose, normal, 0.0F, 0.0F, z, 0.0F, 1.0F, light);
        vertex(consumer, pose, normal, 1.0F, 0.0F, z, 1.0F, 1.0F, light);
        vertex(consumer, pose, normal, 1.0F, 1.0F, z, 1.0F, 0.0F, light);
        vertex(consumer, pose, normal, 0.0F, 1.0F, z, 0.0F, 0.0F, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z, float u, float v, int light) {
        // Opaque white keeps the texture colours unchanged, and the normal (0,0,1) faces the quad
        // toward +z.
        consumer.m_252986_(pose, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /** The glaive in an item pose: the {@link GlaiveRig} rig, held point-up against the cube. */
    private static void held(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.m_85836_();
        // Centres the rig in x and z and lifts it slightly. place then puts the butt at the
        // origin, the haft along +y and the edge toward -z at scale 0.6.
        poseStack.m_85837_(0.5, 0.1, 0.5);
        GlaiveRig.place(poseStack, new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), 0.6F);
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Blade speed and cord are zero here, so the rig is drawn at rest.
        GlaiveRig.draw(poseStack, buffers, light, 0.0F, GlaiveLook.family(stack, 0),
                0.0F, level == null ? 0.0 : level.m_46467_() + mc.m_91296_());
        // Pairs with the push at the start. Without it, the translation and placement would carry
        // into later renders.
        poseStack.m_85849_();
    }
}
