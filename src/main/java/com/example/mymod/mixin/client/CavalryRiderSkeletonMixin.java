/*
 * After a skeleton model's setupAnim finishes for a mob, runs the same CavalryRiders and
 * MeteorRiders pose helpers as the humanoid hook, in the same order.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.kingarmor.boss.client.CavalryRiders;
import com.example.mymod.kingarmor.relic.client.MeteorRiders;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the rider poses to skeleton models as well; see {@link CavalryRiders}.
 */
@Mixin(SkeletonModel.class)
abstract class CavalryRiderSkeletonMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/Mob;FFFFF)V", at = @At("TAIL"))
    private void fantasyweapons$ride(Mob mob, float limbSwing, float limbSwingAmount,
                                     float ageInTicks, float netHeadYaw, float headPitch,
                                     CallbackInfo ci) {
        // This overload receives a Mob rather than a LivingEntity, so the helpers get the mob
        // together with this model cast to SkeletonModel.
        CavalryRiders
                .pose((SkeletonModel<?>) (Object) this, mob, ageInTicks);
        MeteorRiders
                .pose((SkeletonModel<?>) (Object) this, mob, ageInTicks);
    }
}
