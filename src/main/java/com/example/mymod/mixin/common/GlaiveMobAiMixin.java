/*
 * Cancels a mob's server AI step, which covers goals, navigation and sensing, on every tick that
 * GlaiveSuspension reports the mob held. The rest of the mob's tick still runs.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.glaive.GlaiveSuspension;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class GlaiveMobAiMixin {
    @Inject(method = "serverAiStep",
            at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$pauseSuspendedAi(CallbackInfo ci) {
        if (GlaiveSuspension.isHeld((Mob) (Object) this)) {
            ci.cancel();
        }
    }
}
