/*
 * Lets BaoshiLifeBridge own two parts of living-entity health. While the bridge is active it
 * supplies the maximum health, and it may veto any health write.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class BaoshiLivingMixin {
    @Inject(method = "getMaxHealth", at = @At("HEAD"), cancellable = true)
    private void baoshi$maximum(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (BaoshiLifeBridge.active(self)) {
            cir.setReturnValue(BaoshiLifeBridge.maximum(self));
        }
    }

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void baoshi$health(float health, CallbackInfo ci) {
        // The veto is asked for every entity, active or not, so the bridge alone decides which
        // writes to drop. A rejected write leaves current health unchanged.
        if (BaoshiLifeBridge.rejectHealthWrite((LivingEntity) (Object) this, health)) {
            ci.cancel();
        }
    }
}
