/*
 * Hooks humanoid model animation at both ends. At the start, it copies three fields of the bind
 * pose back into the f_102810_ and f_102808_ parts, so values written there on an earlier call do
 * not carry into this one. At the end, after vanilla has posed the model, six pose helpers run in
 * turn on the same model. Each helper writes into the shared parts, so a helper called later can
 * overwrite parts that an earlier one set.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.RebirthSword.client.RebirthStance;
import com.example.mymod.glaive.client.GlaivePoses;
import com.example.mymod.kingarmor.boss.client.CavalryRiders;
import com.example.mymod.kingarmor.relic.client.MeteorRiders;
import com.example.mymod.piano.client.PianoPoses;
import com.example.mymod.siegebreaker.client.SiegebreakerPoses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the mod's custom poses to humanoid models, after vanilla has set up the animation.
 */
@Mixin(HumanoidModel.class)
abstract class CavalryRiderModelMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void fantasyweapons$unpose(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                       float ageInTicks, float netHeadYaw, float headPitch,
                                       CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // Reset body and head position and rotation to their initial pose.
        for (ModelPart leg : new ModelPart[]{model.f_102810_, model.f_102808_}) {
            // The values come from each part's m_233566_() pose, which is the pose the part was
            // built with.
            PartPose bind = leg.m_233566_();
            leg.f_104200_ = bind.f_171405_;
            leg.f_104202_ = bind.f_171407_;
            leg.f_104205_ = bind.f_171410_;
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void fantasyweapons$ride(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                     float ageInTicks, float netHeadYaw, float headPitch,
                                     CallbackInfo ci) {
        // Order matters: CavalryRiders runs first and PianoPoses last, so for a part that both
        // touch, the later write is the one rendered.
        CavalryRiders
                .pose((HumanoidModel<?>) (Object) this, entity, ageInTicks);
        MeteorRiders
                .pose((HumanoidModel<?>) (Object) this, entity, ageInTicks);
        SiegebreakerPoses
                .pose((HumanoidModel<?>) (Object) this, entity);
        GlaivePoses
                .pose((HumanoidModel<?>) (Object) this, entity);
        RebirthStance
                .legs((HumanoidModel<?>) (Object) this, entity, ageInTicks);
        PianoPoses
                .pose((HumanoidModel<?>) (Object) this, entity);
    }
}
