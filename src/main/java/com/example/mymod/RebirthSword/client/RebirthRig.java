package com.example.mymod.RebirthSword.client;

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
 * Draws the Rebirth sword and its sheath from the rebirth_sword.json rig,
 * loaded lazily on first use.
 */
public final class RebirthRig {

    /** Model landmarks, in pixels. */
    public static final float GUARD = 2.0f;
    public static final float BLADE_ROOT = 3.2f;
    public static final float TIP = 27.2f;
    public static final float POMMEL = 6.3f;
    public static final float SHEATH = 26.6f;

    static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/sword.png");
    static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/sword_glow.png");

    /**
     * Both parts are filled together by ensure(), which checks only sword, so sheath is taken to
     * be set whenever sword is.
     */
    private static ModelPart sword, sheath;

    private RebirthRig() {}

    private static void ensure() {
        if (sword != null) return;
        ModelPart root = RigLoader.load(
                "/assets/fantasyweapons/models/entity/rebirth_sword.json").layer().m_171564_();
        sword = root.m_171324_("sword");
        sheath = root.m_171324_("sheath");
    }

    /**
     * Draw the blade. The caller has already posed the stack. A {@code glow}
     * above 0.01 adds a second fullbright pass from the glow texture, tinted
     * by {@code glow}.
     */
    public static void drawSword(PoseStack ps, MultiBufferSource buffers, int light, float glow) {
        ensure();
        sword.m_233569_();
        sword.m_104301_(ps, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
        if (glow > 0.01f) {
            sword.m_104306_(ps, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1f);
        }
    }

    /** Draw the sheath. The caller has already posed the stack. */
    public static void drawSheath(PoseStack ps, MultiBufferSource buffers, int light) {
        ensure();
        sheath.m_233569_();
        sheath.m_104301_(ps, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
    }

    /**
     * Translate to {@code at} (given in pixels), rotate by the basis built
     * from {@code held} and {@code sway}, then scale uniformly by
     * {@code bladeLen}.
     */
    public static void place(PoseStack ps, Vector3f at, Vector3f held, Vector3f sway, float bladeLen) {
        // This converts pixels to blocks, so an at.x of 8 moves half a block. Translating before
        // the scale keeps this offset independent of bladeLen.
        ps.m_252880_(at.x / 16f, at.y / 16f, at.z / 16f);
        ps.m_252931_(new Matrix4f(basis(held, sway)));
        ps.m_85841_(bladeLen, bladeLen, bladeLen);
    }

    /** Orthonormal basis: the second column is {@code -held}, the third is
     *  {@code sway} made perpendicular to it (any perpendicular if
     *  degenerate), the first is their cross product. */
    static Matrix3f basis(Vector3f held, Vector3f sway) {
        // held must be non-zero, since a zero vector has no direction to normalize.
        Vector3f zaxis = new Vector3f(held).negate().normalize();
        // This removes sway's component along zaxis. A sway parallel to held, or zero, leaves
        // almost nothing, which the check below catches at a length under about 0.001.
        Vector3f yaxis = new Vector3f(sway).sub(new Vector3f(zaxis).mul(zaxis.dot(sway)));
        if (yaxis.lengthSquared() < 1.0e-6f) {
            // The cross is taken with whichever world axis is not nearly parallel to zaxis, so the
            // fallback cannot itself be degenerate.
            yaxis = Math.abs(zaxis.y) < 0.9f
                    ? new Vector3f(0, 1, 0).cross(zaxis)
                    : new Vector3f(1, 0, 0).cross(zaxis);
        }
        yaxis.normalize();
        Vector3f xaxis = new Vector3f(zaxis).cross(yaxis).normalize();
        // The columns are x, z, y in that order. Because x = z × y, the determinant is x·x = 1 and
        // the basis never mirrors the model.
        return new Matrix3f(xaxis, zaxis, yaxis);
    }
}
