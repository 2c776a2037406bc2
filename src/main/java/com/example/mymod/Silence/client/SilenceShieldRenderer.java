/*
 * Draws The Silence item. In hand, the lens model is loaded once from a rig file and rendered
 * twice, first with the caller's light and then as a full-bright glow layer tinted by remaining
 * integrity. Flat textured discs are then drawn just off its face. The broken flag and both
 * integrity values are read from the stack's tag on every call. One renderer instance is created
 * lazily through EXTENSIONS and reused, and disc rotation follows wall-clock milliseconds rather
 * than game ticks.
 */
package com.example.mymod.Silence.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.shield.client.ShieldIcons;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Item renderer for The Silence. In hand the lens model is drawn with a glow
 *  that dims with integrity, plus rotating whale and mote discs on its face;
 *  a broken shield shows a crack disc instead. GUI, fixed and ground contexts
 *  draw a flat icon. */
public final class SilenceShieldRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = tex("lens");
    private static final ResourceLocation GLOW = tex("lens_glow");
    private static final ResourceLocation MOTES = tex("motes");
    private static final ResourceLocation CRACKS = tex("cracks");
    private static final ResourceLocation WHALE = tex("whale");
    private static final ResourceLocation ICON =
            new ResourceLocation("fantasyweapons", "textures/item/the_silence.png");
    /**
     * Uniform scale applied after the axis flip.
     */
    private static final float SIZE = 1.22F;
    /**
     * FACE_R and FACE are in model units, used only after the 0.0625 scale; every disc's diameter
     * is a multiple of FACE_R and every disc's depth is FACE minus a small offset.
     */
    private static final float FACE_R = 6.1F;
    private static final float FACE = -2.2F;

    /**
     * Null until model() first runs, then kept for the renderer's lifetime.
     */
    private static ModelPart model;

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/silence/" + name + ".png");
    }

    /**
     * Loads the rig and picks its lens child only on the first call; later calls return the cached
     * part.
     */
    private static ModelPart model() {
        if (model == null) {
            model = RigLoader.load("/assets/fantasyweapons/models/entity/the_silence.json")
                    .layer().m_171564_().m_171324_("lens");
        }
        return model;
    }

    /**
     * The renderer is built on first request, when the client is available, and shared after that.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private SilenceShieldRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) renderer = new SilenceShieldRenderer(Minecraft.m_91087_());
            return renderer;
        }
    };

    private SilenceShieldRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context,
                           PoseStack pose, MultiBufferSource buffers,
                           int light, int overlay) {
        // Flat contexts skip the model and discs entirely and draw only the item icon.
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.FIXED
                || context == ItemDisplayContext.GROUND) {
            ShieldIcons.icon(ICON, pose, buffers, light);
            return;
        }
        CompoundTag tag = stack.m_41783_();
        // A missing tag means an intact shield at full health.
        boolean broken = tag != null && tag.m_128471_("mymod:is_broken");
        float health = 1f;
        // A max integrity of zero or less leaves health at 1 and avoids dividing by zero;
        // otherwise the ratio is clamped, so 30 of 120 gives 0.25 and integrity above the maximum
        // gives 1.
        if (tag != null && tag.m_128451_("mymod:max_integrity") > 0) {
            health = Mth.m_14036_((float) tag.m_128451_("mymod:integrity")
                    / tag.m_128451_("mymod:max_integrity"), 0f, 1f);
        }
        // Dividing milliseconds by 50 gives a value that grows by 20 per second, and the modulo
        // keeps it below one million so the float angles derived from it stay precise.
        float time = (float) ((Util.m_137550_() / 50.0) % 1_000_000);

        // Matched by the pop at the end, so the caller's pose is left unchanged.
        pose.m_85836_();
        // Mirrors y and z; the disc depths below are measured in this flipped space.
        pose.m_85841_(1f, -1f, -1f);
        pose.m_85841_(SIZE, SIZE, SIZE);
        ModelPart model = model();
        model.m_233569_(); // reset to the initial pose
        model.m_104301_(pose,
                buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay);
        // Broken shields glow at a fixed 0.12; otherwise the glow runs from 0.35 at zero health to
        // 1.0 at full, so health 0.5 gives 0.675.
        float glow = broken ? 0.12f : (0.35f + 0.65f * health);
        // 15728880 is the packed full-bright light value, so the glow and the lit discs ignore the
        // surrounding light.
        model.m_104306_(pose,
                buffers.m_6299_(RenderType.m_110488_(GLOW)),
                15728880, OverlayTexture.f_118083_, glow, glow, glow, 1f);

        pose.m_85841_(0.0625f, 0.0625f, 0.0625f); // back to model units
        // A broken shield shows only the unrotated crack disc under world light, and the whale and
        // mote discs are skipped.
        if (broken) {
            disc(pose, buffers.m_6299_(RenderType.m_110473_(CRACKS)),
                    FACE - 0.08f, FACE_R * 2f, 0f, 0.85f, light);
        } else {
            // The square root keeps vitality high until health is low: health 0.25 gives a root of
            // 0.5, vitality 0.625 and a whale alpha of 0.2.
            float vitality = 0.25f + 0.75f * Mth.m_14116_(health);
            disc(pose, buffers.m_6299_(RenderType.m_110488_(WHALE)),
                    FACE - 0.03f, FACE_R * 1.9f, 60f + time * 0.3f, 0.32f * vitality, 15728880);
            // Both mote discs share one buffer and differ in depth, size, spin direction and spin
            // speed.
            VertexConsumer motes = buffers.m_6299_(RenderType.m_110488_(MOTES));
            disc(pose, motes, FACE - 0.06f, FACE_R * 1.96f,
                    time * 0.25f, 0.55f * vitality, 15728880);
            disc(pose, motes, FACE - 0.1f, FACE_R * 1.6f,
                    140f - time * 0.4f, 0.35f * vitality, 15728880);
        }
        pose.m_85849_();
    }

    /**
     * Draws a square with sides of length diameter, centred on the axis at depth z and rolled by
     * rollDegrees. Alpha is scaled to 0 to 255 and clamped, so 0.55 gives 140 and anything above 1
     * gives 255. The four corners are written twice in opposite winding, so the quad shows from
     * both sides.
     */
    private static void disc(PoseStack pose, VertexConsumer consumer, float z, float diameter,
                               float rollDegrees, float alpha, int light) {
        pose.m_85836_();
        pose.m_252880_(0f, 0f, z);
        pose.m_252781_(Axis.f_252403_.m_252977_(rollDegrees));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float half = diameter / 2f;
        int opacity = Mth.m_14045_((int) (alpha * 255), 0, 255);
        vertex(consumer, matrix, normal, -half, -half, 0f, 0f, opacity, light);
        vertex(consumer, matrix, normal, -half, half, 0f, 1f, opacity, light);
        vertex(consumer, matrix, normal, half, half, 1f, 1f, opacity, light);
        vertex(consumer, matrix, normal, half, -half, 1f, 0f, opacity, light);
        vertex(consumer, matrix, normal, half, -half, 1f, 0f, opacity, light);
        vertex(consumer, matrix, normal, half, half, 1f, 1f, opacity, light);
        vertex(consumer, matrix, normal, -half, half, 0f, 1f, opacity, light);
        vertex(consumer, matrix, normal, -half, -half, 0f, 0f, opacity, light);
        pose.m_85849_();
    }

    /**
     * Alpha is written into all four colour channels, so a fainter disc is also darker; the normal
     * is fixed and transformed by the pose.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                float x, float y, float u, float v, int alpha, int light) {
        consumer.m_252986_(matrix, x, y, 0f).m_6122_(alpha, alpha, alpha, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, 0f, 0f, -1f).m_5752_();
    }
}
