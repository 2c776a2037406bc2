/*
 * Makes isNoGravity return true for the LocalPlayer while
 * YukongClientInputHandler.predictsNoGravity(player) holds. It acts at RETURN and only turns false
 * into true, so an entity that already has no gravity, or any entity other than a LocalPlayer,
 * keeps its vanilla answer.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.yukong.client.YukongClientInputHandler;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class YukongGravityPredictionMixin {
    @Inject(method = "isNoGravity", at = @At("RETURN"), cancellable = true)
    private void fantasyweapons$addYukongPrediction(CallbackInfoReturnable<Boolean> returnable) {
        if (!returnable.getReturnValue() && (Object) this instanceof LocalPlayer player && YukongClientInputHandler.predictsNoGravity(player)) {
            returnable.setReturnValue(true);
        }
    }
}
