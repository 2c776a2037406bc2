/*
 * Takes over the float that ForgeHooks.onLivingDamage returns for any living entity, not only
 * players. Every call that returns normally gets a value computed by mod code, so the event's own
 * amount is not returned directly.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiProgressHandler;
import com.example.mymod.combat.PlayerDamageSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * remap is off because ForgeHooks is a Forge class whose names are not remapped. CAPTURE_FAILHARD
 * makes mixin application fail at load if the LivingDamageEvent local cannot be captured at
 * RETURN.
 */
@Mixin(value = ForgeHooks.class, remap = false)
abstract class BaoshiDamageMixin {

    // Runs after Forge's final damage event; the settled amount feeds Baoshi progress and then
    // Baoshi's life handling decides the damage actually returned.
    @Inject(method = "onLivingDamage", at = @At("RETURN"), cancellable = true,
            remap = false, locals = LocalCapture.CAPTURE_FAILHARD)
    private static void baoshi$finalDamage(LivingEntity entity, DamageSource source, float amount,
                                           CallbackInfoReturnable<Float> cir, LivingDamageEvent event) {
        // The incoming amount parameter is not used. The starting figure is whatever
        // PlayerDamageSettlement derives from the event after every listener has run.
        float finish = PlayerDamageSettlement.finish(event);
        BaoshiProgressHandler.finalDamage(entity, source, finish);
        // Progress is recorded with the settled figure before the life bridge can change it, so
        // progress tracks the pre-bridge amount.
        cir.setReturnValue(BaoshiLifeBridge.finalDamage(entity, source, finish));
    }
}
