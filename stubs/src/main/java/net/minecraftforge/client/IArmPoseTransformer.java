// Stand-in for Forge 47's net.minecraftforge.client.IArmPoseTransformer (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Poses the arm of a humanoid model for a mod's own arm pose (HumanoidModel.ArmPose.create). */
@FunctionalInterface
public interface IArmPoseTransformer {
    void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
