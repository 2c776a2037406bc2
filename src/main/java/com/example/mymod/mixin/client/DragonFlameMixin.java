/*
 * Cancels the dispatcher's burning-overlay draw at its start for any entity that
 * DragonFireFx.hidesFlame accepts, so only the mod's own fire shows on it. Other burning entities
 * keep the vanilla flame.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.dragontongue.client.DragonFireFx;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the vanilla burning overlay for entities {@link DragonFireFx} draws its own fire on.
 */
@Mixin(EntityRenderDispatcher.class)
abstract class DragonFlameMixin {

    @Inject(method = "renderFlame", at = @At("HEAD"), cancellable = true)
    private void dragon$ownFire(PoseStack pose, MultiBufferSource buffers, Entity entity,
                                CallbackInfo ci) {
        // Checked per entity on every flame draw, with no state kept in this class.
        if (DragonFireFx.hidesFlame(entity)) {
            ci.cancel();
        }
    }
}
