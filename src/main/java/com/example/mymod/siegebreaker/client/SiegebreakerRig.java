package com.example.mymod.siegebreaker.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Siegebreaker hammer model, loaded lazily from its JSON rig, and its placement. */
public final class SiegebreakerRig {
    public static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/siegebreaker/hammer.png");
    public static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons", "textures/entity/siegebreaker/hammer_glow.png");
    public static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/siegebreaker.png");

    private static ModelPart root;
    private static ModelPart cloth;

    private SiegebreakerRig() {}

    private static void ensure() {
        // Loaded once and shared by every draw.
        if (root != null) return;
        var loaded = RigLoader.load("/assets/fantasyweapons/models/entity/siegebreaker.json");
        ModelPart r = loaded.layer().m_171564_();
        root = r;
        cloth = r.m_171324_("hammer").m_171324_("cloth");
    }

    /** Draws the hammer with the cloth rotated by {@code clothDeg}, plus the glow layer when
     *  {@code glow} is above 0.02. */
    public static void draw(PoseStack ps, MultiBufferSource buf, int light, float clothDeg, float glow) {
        ensure();
        // reset every part to its initial pose
        root.m_171331_().forEach(ModelPart::m_233569_);

        // Degrees to radians.
        cloth.f_104205_ = clothDeg * 0.017453292f;
        root.m_104301_(ps, buf.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
        // Near-zero glow skips the extra layer; above it the colour is scaled by the clamped
        // value.
        if (glow > 0.02f) {
            float a = Mth.m_14036_(glow, 0, 1);
            // emissive: drawn at full brightness
            root.m_104306_(ps, buf.m_6299_(RenderType.m_110488_(GLOW)), 15728880, OverlayTexture.f_118083_, a, a, a, 1);
        }
    }

    /** Translates to {@code pivot} (in sixteenths), rotates into the basis of {@code aim} and
     *  {@code roll}, then scales by {@code s}. */
    public static void place(PoseStack ps, Vector3f pivot, Vector3f aim, Vector3f roll, float s) {
        // Sixteenths to blocks: 8 gives 0.5.
        ps.m_252880_(pivot.x / 16f, pivot.y / 16f, pivot.z / 16f);
        // The scale comes after the rotation and does not affect the translation; being uniform,
        // it scales every axis alike.
        ps.m_252931_(new Matrix4f(basis(aim, roll)));
        ps.m_85841_(s, s, s);
    }

    /** Orthonormal basis with y along -aim and z along -roll made perpendicular to it. */
    static Matrix3f basis(Vector3f aim, Vector3f roll) {
        Vector3f b = new Vector3f(aim).negate().normalize();
        Vector3f A = new Vector3f(roll).negate();
        // Removes the part of -roll along b, leaving it perpendicular.
        A.sub(new Vector3f(b).mul(b.dot(A)));           // Gram-Schmidt ⟂ b
        // The reference axis for the fallback is one that is not nearly parallel to b.
        if (A.lengthSquared() < 1e-6f) A = Math.abs(b.y) < 0.9f
            ? new Vector3f(0, 1, 0).cross(b)                // fallback axis when roll is parallel to aim
            : new Vector3f(1, 0, 0).cross(b);
        A.normalize();
        // r = b × A makes (r, b, A) right-handed, so the matrix is a pure rotation with no
        // mirroring.
        Vector3f r = new Vector3f(b).cross(A).normalize();
        // The vectors become columns. aim (0,−1,0) with roll (0,0,−1) gives the identity.
        return new Matrix3f(r, b, A);
    }
}
