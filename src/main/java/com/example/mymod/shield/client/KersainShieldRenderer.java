/*
 * Renders the shield item through a custom item renderer: GUI, item-frame and ground contexts get
 * a flat icon, and every other context gets a stack of textured, rotating quads around a dial. The
 * animation clock comes from the system millisecond timer divided by 50. While the local player is
 * using this exact stack, most layers are scaled up by 1.25. All layers share one pose that is
 * flipped and scaled to pixel units and pushed and popped around the whole draw.
 */
package com.example.mymod.shield.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Kersain Time Shield's animated clock face when held; GUI,
 * item-frame and ground contexts draw the flat icon instead.
 */
public final class KersainShieldRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation ICON = new ResourceLocation("fantasyweapons",
            "textures/item/time_shield.png");
    /**
     * Glow layers, each a RenderType built from its own texture; the bezel uses a different
     * RenderType factory and is lit by the world light, not full bright.
     */
    private static final RenderType DIAL_RING = eyes("dial");
    private static final RenderType HAND = eyes("hand");
    private static final RenderType STAR = eyes("star");
    private static final RenderType TRAILS = eyes("trails");
    private static final RenderType GEAR = eyes("gear");
    private static final RenderType RIPPLE = eyes("ripple");
    private static final RenderType BEZEL = RenderType.m_110473_(new ResourceLocation(
            "fantasyweapons", "textures/entity/kersain/bezel_metal.png"));

    /**
     * FACE equals DIAL_Y and is reused as the depth base for the bezel (-2.32), hands (-2.5) and
     * star (-2.6), while the other layers sit between -2.15 and -2.30, so every layer keeps a
     * distinct depth.
     */
    private static final float DIAL_Y = -2.2f;
    private static final float DIAL = 12.5f;
    private static final float FACE = DIAL_Y;

    private KersainShieldRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    /**
     * Builds a RenderType for textures/entity/kersain/<texture>.png in the fantasyweapons
     * namespace.
     */
    private static RenderType eyes(String texture) {
        return RenderType.m_110488_(new ResourceLocation("fantasyweapons",
                "textures/entity/kersain/" + texture + ".png"));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // Flat contexts take the icon path and return before any pose push, so no pose state is
        // touched there.
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.FIXED
                || context == ItemDisplayContext.GROUND) {
            ShieldIcons.icon(ICON, pose, buffers, light);
            return;
        }

        // One unit per 50 ms, so 1000 ms gives 20; the modulo keeps the float small enough to stay
        // precise.
        float time = (float) ((Util.m_137550_() / 50.0) % 1_000_000.0);
        Minecraft minecraft = Minecraft.m_91087_();
        boolean raised = context.m_269069_() && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_6117_() && minecraft.f_91074_.m_21211_() == stack;
        float liveliness = raised ? 1.25f : 1.0f;
        // The gear's opacity breathes by ±8%; while raised, its peak is 0.30 × 1.08 × 1.25 =
        // 0.405.
        float breathing = (1.0f + 0.08f * Mth.m_14031_(time * 0.09f)) * liveliness;

        pose.m_85836_();
        // Flip Y and Z into the shield's local space, then scale pixels to blocks.
        pose.m_85841_(1.0f, -1.0f, -1.0f);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);

        quad(pose, buffers.m_6299_(GEAR), 0, DIAL_Y, -2.15f, DIAL * 1.22f,
                DIAL * 1.22f, time * 0.22f, .5f, .5f, .30f * breathing);
        quad(pose, buffers.m_6299_(DIAL_RING), 0, DIAL_Y, -2.22f, DIAL * 1.5f,
                DIAL * 1.5f, time * 0.25f + 7.5f, .50f, .50f, .16f * liveliness);

        // Ripple that grows and fades over a 40-tick cycle.
        float ring = time % 40f / 40f;
        // Halfway through the cycle the ripple is 12.5 × 1.275 ≈ 15.9 wide at opacity 0.5 × 0.25 =
        // 0.125.
        quad(pose, buffers.m_6299_(RIPPLE), 0, DIAL_Y, -2.23f,
                DIAL * (1f + 0.55f * ring), DIAL * (1f + 0.55f * ring),
                0, .50f, .50f, 0.5f * (1f - ring) * (1f - ring) * liveliness);

        // The bezel is drawn after the outer glow layers and before the inner dial ring, hands and
        // star.
        bezel(pose, buffers.m_6299_(BEZEL), light, overlay);
        quad(pose, buffers.m_6299_(DIAL_RING), 0, DIAL_Y, -2.30f, DIAL, DIAL,
                -time * 0.40f, .50f, .50f, 0.85f * liveliness);

        quad(pose, buffers.m_6299_(TRAILS), 0, DIAL_Y, -2.25f, DIAL * 1.42f,
                DIAL * 1.42f, time * 1.30f, .50f, .50f, 0.75f * liveliness);

        float second = -time * 0.75f;
        // cycle counts 10-unit beats and beat is the fraction into the current one; the minute
        // hand steps 6 degrees per beat.
        float cycle = (float) Math.floor(time / 10f);
        float beat = time / 10f - cycle;
        // Over the first 0.18 of a beat, impulse eases from 0 to 1 and coil adds up to 0.12 of a
        // step as overshoot, so the hand leaves the previous mark and settles on the new one. At
        // beat 0.09 that is 0.5 + 0.087.
        float impulse = beat < .18f ? 1f - .5f * Mth.m_14089_(beat / .18f * 3.1415927f) - .5f : 1f;
        float coil = beat < .35f ? .12f * Mth.m_14031_(beat / .35f * 3.1415927f) : 0f;
        float minute = -6f * (cycle - 1f + impulse + coil);
        hand(pose, buffers.m_6299_(HAND), second, DIAL * .30f, 0.80f * liveliness);
        hand(pose, buffers.m_6299_(HAND), minute, DIAL * .42f, 0.95f * liveliness);

        float core = 1f + 0.06f * Mth.m_14031_(time * 0.12f);
        quad(pose, buffers.m_6299_(STAR), 0, DIAL_Y, FACE - .40f, 6.2f * core,
                6.2f * core, 0, .50f, .50f, liveliness);
        pose.m_85849_();
    }

    /**
     * A 14-pixel square (half-size 6.25 + 0.75) drawn twice, 0.06 apart in depth, with normals
     * 0,0,-1 and 0,0,1, so both faces are visible.
     */
    private static void bezel(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        float h = DIAL * 0.5f + .75f;
        float z = FACE - .12f;
        float[][] vertices = {
                {-h, DIAL_Y - h, 0, 0}, {-h, DIAL_Y + h, 0, 1},
                {h, DIAL_Y + h, 1, 1}, {h, DIAL_Y - h, 1, 0}};
        for (int side = -1; side <= 1; side += 2) {
            for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                // The second face walks the vertices in reverse so its winding matches its flipped
                // normal.
                float[] v = vertices[side < 0 ? vertexIndex : 3 - vertexIndex];
                vc.m_252986_(matrix, v[0], v[1], z + side * .03f)
                        .m_6122_(255, 255, 255, 255).m_7421_(v[2], v[3])
                        .m_86008_(overlay).m_85969_(light)
                        .m_252939_(normals, 0, 0, side).m_5752_();
            }
        }
    }

    private static void hand(PoseStack pose, VertexConsumer vc, float angle, float length,
                             float alpha) {
        // A thin quad one-eighth as wide as it is long, pivoted at u 0.5, v 0.9. For length 3.75
        // it is about 0.53 wide, reaching 3.84 on one side of the pivot and 0.43 on the other.
        float width = length / .88f;
        quad(pose, vc, 0, DIAL_Y, FACE - .30f, width / 8f, width, angle, .50f, .9f,
                alpha);
    }

    /**
     * Draws a rectangle whose pivot (u, v) sits at the translated point and is rotated about z in
     * degrees; the pose is restored before returning.
     */
    private static void quad(PoseStack pose, VertexConsumer vc, float x, float y, float z,
                             float width, float height, float rotation, float u, float v,
                             float alpha) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        if (rotation != 0) pose.m_252781_(Axis.f_252403_.m_252977_(rotation));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        float left = -width * u;
        float right = width * (1f - u);
        float top = -height * v;
        float bottom = height * (1f - v);
        // Alpha above 1, such as 1.25 while raised, is clamped to 255.
        int opacity = Mth.m_14045_((int) (alpha * 255f), 0, 255);
        // Eight vertices make the quad double-sided: the front set has normal -1, and the back
        // repeats the corners in reverse order with normal +1.
        vertex(vc, matrix, normals, left, top, 0, 0, opacity, -1);
        vertex(vc, matrix, normals, left, bottom, 0, 1, opacity, -1);
        vertex(vc, matrix, normals, right, bottom, 1, 1, opacity, -1);
        vertex(vc, matrix, normals, right, top, 1, 0, opacity, -1);
        vertex(vc, matrix, normals, right, top, 1, 0, opacity, 1);
        vertex(vc, matrix, normals, right, bottom, 1, 1, opacity, 1);
        vertex(vc, matrix, normals, left, bottom, 0, 1, opacity, 1);
        vertex(vc, matrix, normals, left, top, 0, 0, opacity, 1);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer vc, Matrix4f matrix, Matrix3f normals,
                               float x, float y, float u, float v, int alpha,
                               float normalZ) {
        // Fades by scaling the colour channels with opacity while vertex alpha stays 255, and uses
        // full-bright light, ignoring world lighting.
        vc.m_252986_(matrix, x, y, 0).m_6122_(alpha, alpha, alpha, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normals, 0, 0, normalZ).m_5752_();
    }

    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private KersainShieldRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            // One renderer is built on the first request and then reused.
            if (renderer == null) renderer = new KersainShieldRenderer(Minecraft.m_91087_());
            return renderer;
        }
    };
}
