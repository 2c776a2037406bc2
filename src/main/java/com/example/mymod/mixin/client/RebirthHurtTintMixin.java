/*
 * Replaces the overlay coordinates of a living entity that was cut recently, as tracked by
 * RebirthClient, with an overlay built from m_118088_(partialTicks) and m_118096_(false). Any
 * entity that fails the test falls through to vanilla getOverlayCoords.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.RebirthSword.client.RebirthClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class RebirthHurtTintMixin {
    @Inject(method = "getOverlayCoords", at = @At("HEAD"), cancellable = true)
    private static void fantasyweapons$rebirthTint(LivingEntity entity, float partialTicks, CallbackInfoReturnable<Integer> returnable) {
        // All three must hold: f_20916_ above zero, f_20919_ at or below zero, and
        // RebirthClient.cutRecently true for the value of m_19879_.
        if (entity.f_20916_ > 0 && entity.f_20919_ <= 0 && RebirthClient.cutRecently(entity.m_19879_())) {
            returnable.setReturnValue(OverlayTexture.m_118093_(OverlayTexture.m_118088_(partialTicks), OverlayTexture.m_118096_(false)));
        }
    }
}
