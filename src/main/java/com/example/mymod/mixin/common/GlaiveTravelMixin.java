/*
 * Skips travel while GlaiveSuspension holds the entity. Vanilla therefore neither applies gravity
 * and friction nor moves it by input, and any motion comes from other code.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.glaive.GlaiveSuspension;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class GlaiveTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$useSuspendedMotion(Vec3 motion, CallbackInfo ci) {
        if (GlaiveSuspension.isHeld((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }
}
