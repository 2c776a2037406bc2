package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the sword item through the item renderer and seats it with a
 * rotation built from two directions.
 */
public final class CelestialRiftSwordRig {

    public static final float TIP = 18f;
    public static final float BLADE_ROOT = 3.4f;
    public static final float POMMEL = 3f;

    private static final float GRIP_ON_AXIS = -0.47f;

    private CelestialRiftSwordRig() {}

    /**
     * Draws the stack in the {@code FIXED} display context at the current pose,
     * turned and lifted into the rig's frame. A null holder draws with seed 0.
     */
    public static void draw(PoseStack pose, MultiBufferSource source, int light,
                            ItemStack stack, LivingEntity holder) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        pose.m_85836_();
        // Half a turn first, then lift the item, then tilt it by 45 degrees.
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(180f));
        pose.m_252880_(0f, 0.47f, 0f);
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(-45f));

        mc.m_91291_().m_269491_(holder, stack, ItemDisplayContext.FIXED,
                false, pose, source, mc.f_91073_, light,
                net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
                holder == null ? 0 : holder.m_19879_());

        pose.m_85849_();
    }

    /**
     * Seats {@link #draw}'s next sword; call this right before it.
     *
     * @param position pixels; divided by 16 before translating.
     * @param up       the direction the mesh's {@code -Y} is laid along.
     * @param north    pins the roll; only its part perpendicular to {@code up} is used.
     * @param scale    uniform scale applied after the rotation.
     */
    public static void place(PoseStack pose, org.joml.Vector3f position,
                             org.joml.Vector3f up, org.joml.Vector3f north, float scale) {
        // Position is in pixels, divided by 16: (8, 0, 16) moves 0.5 along X and 1 along Z.
        pose.m_252880_(position.x / 16f, position.y / 16f, position.z / 16f);
        // The rotation comes after the translation, so position is measured in the caller's frame
        // and the sword turns about that point.
        pose.m_252931_(new org.joml.Matrix4f(basis(up, north)));
        pose.m_85841_(scale, scale, scale);
    }

    /**
     * The rotation whose {@code +Y} column points opposite {@code up}, with
     * {@code north} used to pin the roll.
     */
    static org.joml.Matrix3f basis(org.joml.Vector3f up, org.joml.Vector3f north) {
        org.joml.Vector3f n = new org.joml.Vector3f(up).negate().normalize();
        // Keep only the part of `north` at right angles to `n`.
        org.joml.Vector3f e = new org.joml.Vector3f(north).sub(new org.joml.Vector3f(n).mul(n.dot(north)));
        // A squared length under 1e-6 means the perpendicular part is shorter than 0.001, which
        // also covers a zero north. World Y is not used once |n.y| reaches 0.9, because its cross
        // product with n would be close to zero.
        if (e.lengthSquared() < 1.0e-6f) {
            // `north` is parallel to `n`: fall back to any perpendicular.
            e = Math.abs(n.y) < 0.9f
                    ? new org.joml.Vector3f(0f, 1f, 0f).cross(n)
                    : new org.joml.Vector3f(1f, 0f, 0f).cross(n);
        }
        e.normalize();
        // East × n equals e, so the columns are right-handed: a rotation with no mirror. With up
        // (0, 1, 0) and north (0, 0, -1), the columns are (1, 0, 0), (0, -1, 0) and (0, 0, -1), a
        // half turn about X.
        org.joml.Vector3f east = new org.joml.Vector3f(n).cross(e).normalize();
        // Columns are where this matrix sends +X, +Y and +Z.
        return new org.joml.Matrix3f(east, n, e);
    }
}
