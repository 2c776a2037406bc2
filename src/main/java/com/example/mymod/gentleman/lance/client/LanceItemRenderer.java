/*
 * Supplies the lance's custom item rendering. A shared extensions object builds a single renderer
 * on first use and gives players holding the lance in the main hand the lance arm pose. The render
 * method picks a path by display context: GUI, frame and ground contexts get a flat textured quad,
 * and every other context gets the full rig from LanceRig. The two third-person hand contexts read
 * LanceLayer's drawing flag, which is set during player rendering, and draw nothing while that
 * layer is handling the lance.
 */
package com.example.mymod.gentleman.lance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the lance as a flat icon in the GUI, on frames and on the ground,
 * and as the rigged lance everywhere else.
 */
public final class LanceItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {

        // Stays null until the first getCustomRenderer call, then that one instance is returned
        // every time.
        private LanceItemRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) {
                Minecraft mc = Minecraft.m_91087_();
                renderer = new LanceItemRenderer(mc);
            }
            return renderer;
        }

        /** Players holding the lance in the main hand use the lance arm pose. */
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Returning null leaves the default arm pose for off-hand use and for non-player
            // holders such as mobs.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player
                    ? LanceArmPoses.pose()
                    : null;
        }
    };

    private LanceItemRenderer(Minecraft mc) {
        super(mc.m_167982_(), mc.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context,
                             PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        switch (context) {
            case GUI, FIXED, GROUND -> icon(pose, buffers, light, context == ItemDisplayContext.GROUND);
            // LanceLayer already draws the lance for third person while it is
            // active, so skip it here to avoid drawing it twice.
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                if (!LanceLayer.drawing) {
                    held(pose, buffers, light);
                }
            }
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> held(pose, buffers, light);
            // Every remaining context, HEAD and NONE included, draws the same rig as first person.
            default -> held(pose, buffers, light);
        }
    }

    /// A single textured quad in the item's unit square, at half depth.
    private static void icon(PoseStack pose, MultiBufferSource buffers,
                             int light, boolean onGround) {
        VertexConsumer v = buffers.m_6299_(RenderType.m_110458_(LanceRig.ICON));
        // The push and pop pair leaves the caller's pose stack as it was found.
        pose.m_85836_();
        // A depth of 0.5 places the quad halfway through the item's 0 to 1 cube.
        float F = 0.5f;
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // The corners run (0,0), (1,0), (1,1), (0,1) with v inverted, so the texture's top row (v
        // = 0) lands at y = 1.
        vert(v, m, n, 0, 0, F, 0, 1, light);
        vert(v, m, n, 1, 0, F, 1, 1, light);
        vert(v, m, n, 1, 1, F, 1, 0, light);
        vert(v, m, n, 0, 1, F, 0, 0, light);
        pose.m_85849_();
    }

    private static void vert(VertexConsumer v, Matrix4f m, Matrix3f n,
                             float x, float y, float z, float u, float vv, int light) {
        // Untinted white colour, the default overlay, and a normal along +Z.
        v.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, vv)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
    }

    private static void held(PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Moves the origin to the centre of the item's unit cube before rotating 90 degrees and
        // offsetting along the shaft.
        pose.m_85837_(0.5, 0.5, 0.5);                  // block centre
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        pose.m_85837_(0, 0.718750, 0.060);
        pose.m_85841_(1.0f, 1, 1);
        // Uses fixed cloth values, where LanceLayer passes per-player ones from
        // LancePresentation.cloth, with 0.5 as the last argument instead of 0.55.
        LanceRig.draw(pose, buffers, light, 20.0f, 10.0f, 0.5f);
        pose.m_85849_();
    }
}
