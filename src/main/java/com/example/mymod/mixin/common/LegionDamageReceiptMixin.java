/*
 * Brackets each actuallyHurt call with UnsettingWarDamage.begin and end for the same entity and
 * source, so that code can tell that this damage is being applied while vanilla runs the body.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.kingarmor.boss.UnsettingWarDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both classes are targeted so that Player's own actuallyHurt is bracketed as well as
 * LivingEntity's.
 */
@Mixin({LivingEntity.class, Player.class})
abstract class LegionDamageReceiptMixin {
    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void legion$begin(DamageSource source, float amount, CallbackInfo ci) {
        UnsettingWarDamage.begin((LivingEntity) (Object) this, source);
    }

    // RETURN injections run at every normal return point of the method, so early returns inside
    // actuallyHurt still reach end.
    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void legion$applied(DamageSource source, float amount, CallbackInfo ci) {
        UnsettingWarDamage.end((LivingEntity) (Object) this, source);
    }
}
