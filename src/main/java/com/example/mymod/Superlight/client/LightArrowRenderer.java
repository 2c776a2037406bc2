/*
 * Draws light arrows by queueing each rendered arrow, with its partial tick, in SuperlightTraces
 * before the base entity render, using an enlarged culling box and a fixed atlas texture.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.LightArrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class LightArrowRenderer extends EntityRenderer<LightArrowEntity> {
    public LightArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Since m_7392_ runs only for arrows that pass this test, arrows up to six blocks outside the
     * view can still queue traces.
     */
    @Override
    public boolean m_5523_(LightArrowEntity arrow, Frustum frustum, double camX, double camY, double camZ) {
        // Cull against the bounding box grown by six blocks on every side.
        return frustum.m_113029_(arrow.m_20191_().m_82400_(6.0D));
    }

    @Override
    public void m_7392_(LightArrowEntity arrow, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int lightLevel) {
        SuperlightTraces.queueArrow(arrow, partialTick);
        super.m_7392_(arrow, yaw, partialTick, pose, buffers, lightLevel);
    }

    @Override
    public ResourceLocation m_5478_(LightArrowEntity arrow) {
        // Every arrow reports the same InventoryMenu atlas location, whatever its state.
        return InventoryMenu.f_39692_;
    }
}
