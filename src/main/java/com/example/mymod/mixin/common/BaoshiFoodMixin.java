/*
 * Cancels the whole FoodData tick while BaoshiLifeBridge reports the player active, so food-driven
 * exhaustion, regeneration and starvation damage from this tick do not happen for that player.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
abstract class BaoshiFoodMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void baoshi$food(Player player, CallbackInfo ci) {
        if (BaoshiLifeBridge.active(player)) {
            ci.cancel();
        }
    }
}
