// Stand-in for Forge 47's net.minecraftforge.client.extensions.common.IClientItemExtensions (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** How an item is drawn on the client, beyond its model; an item hands one out through initializeClient. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The arm pose while holding the item; null keeps the vanilla pose. */
    default HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        return null;
    }

    /** True when the item placed itself in first person (the vanilla hand transform is then skipped). */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand,
            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
            HumanoidModel<?> original) {
        return original;
    }

    /** The renderer of an item whose model is drawn by code; null draws its model. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Null in this stub, while Forge's default returns the item renderer's shared
        // BlockEntityWithoutLevelRenderer.
        return null;
    }
}
