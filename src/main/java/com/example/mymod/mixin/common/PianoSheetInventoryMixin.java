/*
 * Catches piano sheet items as they land in a player's inventory and offers them to
 * PianoSheetItem.redeem. Two entry paths are watched: a direct setItem and an addResource merge.
 * Both lead to one helper, which acts only for a ServerPlayer owner and only when redeem succeeds.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.piano.PianoSheetItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
abstract class PianoSheetInventoryMixin {
    @Shadow @Final public Player f_35978_;
    @Shadow public abstract ItemStack m_8020_(int slot);
    @Shadow public abstract void m_6836_(int slot, ItemStack stack);
    @Shadow public abstract void m_6596_();

    @Inject(method = "setItem", at = @At("RETURN"))
    private void fantasyweapons$collectPlacedSheet(int slot, ItemStack stack, CallbackInfo ci) {
        // The identity check requires the exact stack passed in to still occupy the slot after
        // setItem returns.
        if (!(stack.m_41720_() instanceof PianoSheetItem)
                || this.m_8020_(slot) != stack) {
            return;
        }

        this.fantasyweapons$redeemSheet(slot, stack);
    }

    @Inject(method = "addResource(ILnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"))
    private void fantasyweapons$collectAddedSheet(int free, ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        // addResource returns the count it could not place. A result not below the argument's
        // m_41613_ value means nothing entered the slot, for example 3 left over from a stack of
        // 3.
        if (!(stack.m_41720_() instanceof PianoSheetItem)
                || cir.getReturnValueI() >= stack.m_41613_()) {
            return;
        }

        // The slot is read again because the merged items sit in the slot's own stack, not in the
        // argument.
        this.fantasyweapons$redeemSheet(free, this.m_8020_(free));
    }

    @Unique
    private void fantasyweapons$redeemSheet(int slot, ItemStack stack) {
        if (!(this.f_35978_ instanceof ServerPlayer player)
                || !PianoSheetItem.redeem(player, stack)) {
            return;
        }

        // Clearing goes through setItem, so the setItem hook above runs again for this write.
        this.m_6836_(slot, ItemStack.f_41583_);
        this.m_6596_();
    }
}
