/*
 * After HumanoidModel.setupAnim finishes, re-poses the arms of an entity whose m_20202_ is a
 * MountEntity so items in hand are held forward. It leaves the vanilla pose while f_102608_ is
 * above zero and only changes an arm whose pose is ITEM. Main hand and off hand are mapped onto
 * the two arm parts by m_5737_, with the values mirrored for the other side.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.mount.MountEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
abstract class MountRiderArmMixin<T extends LivingEntity> {
    @Shadow @Final public ModelPart f_102811_;
    @Shadow @Final public ModelPart f_102812_;
    @Shadow public HumanoidModel.ArmPose f_102816_;
    @Shadow public HumanoidModel.ArmPose f_102815_;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void fantasyweapons$carryOnMount(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo info) {
        if (!(entity.m_20202_() instanceof MountEntity)) return;
        // A positive f_102608_ leaves both arms exactly as setupAnim set them.
        if (((HumanoidModel<?>) (Object) this).f_102608_ > 0.0F) return;

        // With m_5737_ RIGHT the main hand takes f_102811_, f_102816_ and side 1; otherwise these
        // swap and side is -1. The off hand always takes the opposite part, pose and sign.
        boolean right = entity.m_5737_() == HumanoidArm.RIGHT;
        if (!entity.m_21205_().m_41619_()) {
            carry(right ? this.f_102811_ : this.f_102812_, right ? this.f_102816_ : this.f_102815_, right ? 1.0F : -1.0F);
        }
        if (!entity.m_21206_().m_41619_()) {
            carry(right ? this.f_102812_ : this.f_102811_, right ? this.f_102815_ : this.f_102816_, right ? -1.0F : 1.0F);
        }
    }

    /**
     * side mirrors the last two values: for side -1 they become 0.12 and -0.32, while the first
     * stays -1.05 on both sides.
     */
    private static void carry(ModelPart arm, HumanoidModel.ArmPose pose, float side) {
        // Any pose other than ITEM keeps the values setupAnim already wrote.
        if (pose != HumanoidModel.ArmPose.ITEM) return;
        arm.f_104203_ = -1.05F;
        arm.f_104204_ = -0.12F * side;
        arm.f_104205_ = 0.32F * side;
    }
}
