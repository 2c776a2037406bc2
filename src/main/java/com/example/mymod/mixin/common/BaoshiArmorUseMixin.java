/*
 * Blocks the right-click use of ArmorItem when its m_40402_ value is EquipmentSlot.CHEST and
 * BaoshiLifeBridge reports the player active, so that this use path does not swap a chest piece
 * in.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ArmorItem.class)
abstract class BaoshiArmorUseMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void baoshi$swap(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        if (((ArmorItem) (Object) this).m_40402_() == EquipmentSlot.CHEST
                && BaoshiLifeBridge.active(player)) {
            // Setting a return value built from the unchanged hand stack ends use before vanilla's
            // body runs. Other armor slots and inactive players fall through to vanilla.
            cir.setReturnValue(InteractionResultHolder.m_19100_(player.m_21120_(hand)));
        }
    }
}
