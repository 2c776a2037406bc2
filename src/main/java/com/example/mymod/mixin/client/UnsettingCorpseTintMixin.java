/*
 * Gives ExpeditionLegionEntity and OldKingdomLegionEntity the same overlay as RebirthHurtTintMixin
 * once their f_20919_ exceeds 16, by returning early from getOverlayCoords. This check needs
 * f_20919_ above 16 and RebirthHurtTintMixin needs it at or below zero, so at most one of the two
 * head injections sets a value for any call.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class UnsettingCorpseTintMixin {
    @Inject(method = "getOverlayCoords", at = @At("HEAD"), cancellable = true)
    private static void fantasyweapons$corpseTint(LivingEntity entity, float partialTicks, CallbackInfoReturnable<Integer> returnable) {
        // Example: at f_20919_ 16 vanilla still decides, and from 17 on this overlay is returned.
        if (entity.f_20919_ > 16 && (entity instanceof ExpeditionLegionEntity || entity instanceof OldKingdomLegionEntity)) {
            returnable.setReturnValue(OverlayTexture.m_118093_(OverlayTexture.m_118088_(partialTicks), OverlayTexture.m_118096_(false)));
        }
    }
}
