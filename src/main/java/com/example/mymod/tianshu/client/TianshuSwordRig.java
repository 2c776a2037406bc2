/*
 * Renders the sword's item model in the fixed display context and builds the pose-stack transform
 * that positions it. place changes the given pose stack without pushing, so its effect lasts until
 * the caller pops, while draw pushes and pops its own local adjustments around the render. basis
 * builds the rotation place uses from an aim direction and a guide vector.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the sword's item model and orients it inside a pose stack.
 */
public final class TianshuSwordRig {
    public static final float TIP = 17.6F;
    public static final float BLADE_ROOT = 3.8F;
    public static final float POMMEL = 3.0F;
    private static final float GRIP_ON_AXIS = -0.44F;
    /**
     * Empty until model() first replaces it with a sword stack; the stack is then reused on every
     * draw.
     */
    private static ItemStack model = ItemStack.f_41583_;

    private TianshuSwordRig() {
    }

    private static ItemStack model() {
        if (model.m_41619_()) {
            model = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        }
        return model;
    }

    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int seed) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The block-light part is fixed at 15, and only the other part is taken from the incoming
        // light.
        int packedLight = LightTexture.m_109885_(15, LightTexture.m_109894_(light));
        pose.m_85836_();
        // Both turns use the same axis, and the 0.44 shift comes between them, so it moves along
        // that axis after the 180-degree turn; reordering these calls moves the model.
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_252880_(0.0F, 0.44F, 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        minecraft.m_91291_().m_269128_(model(), ItemDisplayContext.FIXED, packedLight,
            OverlayTexture.f_118083_, pose, buffers, minecraft.f_91073_, seed);
        pose.m_85849_();
    }

    /** Moves to {@code ribCenter} (in pixels), aligns with {@code direction} and {@code guide}, then scales uniformly. */
    public static void place(PoseStack pose, Vector3f ribCenter, Vector3f direction, Vector3f guide, float distance) {
        // Divides by 16 to turn pixels into blocks.
        pose.m_252880_(ribCenter.x / 16.0F, ribCenter.y / 16.0F, ribCenter.z / 16.0F);
        pose.m_252931_(new Matrix4f(basis(direction, guide)));
        pose.m_85841_(distance, distance, distance);
    }

    /** Columns X, Y, Z: local Y = -direction, Z is the guide's part off Y, local X = Y×Z. */
    static Matrix3f basis(Vector3f direction, Vector3f guide) {
        Vector3f y = new Vector3f(direction).negate().normalize();
        // Subtracts the guide's component along y, leaving z perpendicular to y. For example,
        // direction (0, 0, 1) gives y = (0, 0, -1); guide (0, 1, 0) gives z = (0, 1, 0) and x =
        // y×z = (1, 0, 0).
        Vector3f z = new Vector3f(guide).sub(new Vector3f(y).mul(y.dot(guide)));
        // If the guide is parallel to y or zero, z falls back to up × y, or to +X × y when y is
        // within about 25 degrees of vertical, where the up vector would be nearly parallel.
        if (z.lengthSquared() < 1.0E-6F) {
            z = Math.abs(y.y) < 0.9F ? new Vector3f(0.0F, 1.0F, 0.0F).cross(y) : new Vector3f(1.0F, 0.0F, 0.0F).cross(y);
        }
        z.normalize();
        // x comes out perpendicular to both, so the three columns form an orthonormal rotation.
        Vector3f x = new Vector3f(y).cross(z).normalize();
        return new Matrix3f(x, y, z);
    }
}
