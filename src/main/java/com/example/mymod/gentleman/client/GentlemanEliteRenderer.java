/*
 * Draws the elite mob as an enlarged wither skeleton.
 */
package com.example.mymod.gentleman.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WitherSkeletonRenderer;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * The elite uses the wither-skeleton renderer, scaled up by 1.32.
 */
public final class GentlemanEliteRenderer extends WitherSkeletonRenderer {

    public GentlemanEliteRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void m_7546_(AbstractSkeleton skeleton, PoseStack pose, float partialTick) {
        // The override does not call super, so this uniform 1.32 scale replaces the parent's own
        // scaling rather than stacking on it.
        pose.m_85841_(1.32f, 1.32f, 1.32f);
    }
}
