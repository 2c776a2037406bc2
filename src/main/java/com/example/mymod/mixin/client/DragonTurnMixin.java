/*
 * Intercepts Entity.turn before it applies mouse deltas. For the local player only, the deltas go
 * to DragonCastClient.turn, and a true answer cancels the vanilla rotation.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.dragontongue.client.DragonCastClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the local player's mouse turns to {@link DragonCastClient}, which may consume them.
 */
@Mixin(Entity.class)
abstract class DragonTurnMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void dragon$write(double yawDelta, double pitchDelta, CallbackInfo ci) {
        // This is a reference comparison, so every other entity, other players included, turns as
        // it does in vanilla.
        if ((Object) this != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (DragonCastClient.turn(yawDelta, pitchDelta)) {
            ci.cancel();
        }
    }
}
