package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The lance model, loaded lazily from its rig file, with a banner and an outer banner part that
 * can be turned before drawing.
 */
public final class LanceRig {

    public static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/gentleman/lance.png");
    public static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons", "textures/entity/gentleman/lance_glow.png");
    public static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/we_can_change_everything.png");

    private static ModelPart root;
    private static ModelPart banner;
    private static ModelPart outer;

    private LanceRig() {}

    private static void ensure() {
        // The rig is loaded once, on the first draw, and a non-null root marks it loaded.
        if (root != null) {
            return;
        }
        root = RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_lance.json").layer().m_171564_();
        // These part names must match the rig file, and banner_outer is looked up under banner.
        banner = root.m_171324_("lance").m_171324_("banner");
        outer = banner.m_171324_("banner_outer");
    }

    /**
     * Draws the lance. The banner angles are yaw in degrees; fade is the brightness of the glow
     * layer, which is skipped when near zero.
     */
    public static void draw(PoseStack poses, MultiBufferSource buffers, int light, float inner, float outerAngle, float fade) {
        ensure();
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Angles are assigned, not added, so each draw sets them afresh, and 90 degrees becomes
        // about 1.5708 radians.
        banner.f_104204_ = inner * 0.017453292F;
        outer.f_104204_ = outerAngle * 0.017453292F;
        root.m_104301_(poses, buffers.m_6299_(RenderType.m_110452_(TEXTURE)), light, OverlayTexture.f_118083_);
        // A fade of 0.01 or less skips the glow pass entirely.
        if (fade > 0.01F) {
            // the glow layer is drawn at full brightness
            root.m_104306_(
                    poses,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880,
                    OverlayTexture.f_118083_,
                    fade,
                    fade,
                    fade,
                    1.0F);
        }
    }

    /** Translates by the position divided by unit, then applies the rotation. */
    public static void place(PoseStack poses, Vector3f position, Matrix3f rotation, float unit) {
        // With unit 16, a position of (8, 0, 16) moves by (0.5, 0, 1), and the rotation then turns
        // about that new point.
        poses.m_252880_(
                position.x / unit,
                position.y / unit,
                position.z / unit);
        poses.m_252931_(new Matrix4f(rotation));
    }
}
