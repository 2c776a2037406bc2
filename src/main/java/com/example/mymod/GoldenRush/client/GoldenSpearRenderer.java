/*
 * Draws no model for the thrown spear. Each render call instead hands GoldenRushVisualEffects a
 * SpearFrame holding the interpolated position, a unit direction, a time value and the speed.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

/** Draws no model; queues the spear's frame for the Golden Rush effects. */
public final class GoldenSpearRenderer extends EntityRenderer<GoldenSpearEntity> {
    public GoldenSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0F; // no shadow
    }

    /**
     * Widening the box keeps the spear rendering, and so still queuing its frame, while only the
     * space around it is in view.
     */
    @Override
    public boolean m_5523_(GoldenSpearEntity spear, Frustum frustum,
                           double x, double y, double z) {
        // Cull against the bounding box widened by 5 blocks.
        return frustum.m_113029_(spear.m_20191_().m_82400_(5D));
    }

    @Override
    public void m_7392_(GoldenSpearEntity spear, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Queue the interpolated spear position, direction and speed for the effects.
        net.minecraft.world.phys.Vec3 velocity = spear.m_20184_();
        double speed = velocity.m_82553_();
        // Below a speed of 1.0E-4 the velocity is too short to normalize, so m_20154_ is used
        // instead. Otherwise the velocity is scaled to length 1.
        net.minecraft.world.phys.Vec3 direction = speed < 1.0E-4D
                ? spear.m_20154_() : velocity.m_82490_(1D / speed);
        // Speed is floored at 0.5, so a resting spear is queued at 0.5, and time is f_19797_ plus
        // partialTick.
        GoldenRushVisualEffects.queueSpear(spear.m_19879_(),
                new ConvictionRenderer.SpearFrame(spear.m_20318_(partialTick),
                        direction, spear.f_19797_ + partialTick, Math.max(0.5D, speed)));
        super.m_7392_(spear, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(GoldenSpearEntity spear) {
        // Nothing is drawn with this texture.
        return InventoryMenu.f_39692_;
    }
}
