package com.example.mymod.mixin.common;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads the hand item vanilla recorded before the last equipment change. */
@Mixin(LivingEntity.class)
public interface LivingEquipmentSnapshotAccessor {
    /**
     * Calls LivingEntity's private getLastHandItem for the given slot.
     */
    @Invoker("getLastHandItem")
    ItemStack fantasyweapons$lastHandItem(EquipmentSlot slot);
}
