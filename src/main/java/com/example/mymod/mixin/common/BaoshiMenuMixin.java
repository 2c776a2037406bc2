/*
 * Cancels menu clicks by players that BaoshiLifeBridge reports active when the click targets their
 * own inventory slot 38 or is a PICKUP_ALL. It then resends the menu so the client's predicted
 * change is undone.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class BaoshiMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void baoshi$lock(int slot, int button, ClickType type, Player player,
            CallbackInfo ci) {
        if (!BaoshiLifeBridge.active(player)) {
            return;
        }
        // The bounds test runs first, so m_38853_ is never called with a negative or out-of-range
        // index.
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Inventory index 38 is the chest armor slot.
        boolean touchesArmor = slot >= 0 && slot < self.f_38839_.size()
                && self.m_38853_(slot).f_40218_ == player.m_150109_()
                && self.m_38853_(slot).getSlotIndex() == 38;
        // PICKUP_ALL is blocked whatever the slot, because one gather click can pull matching
        // stacks from other slots, including the locked one.
        if (touchesArmor || type == ClickType.PICKUP_ALL) {
            ci.cancel();
            // The cancel applies on both sides, but the resend happens only when the level's
            // f_46443_ flag is false.
            if (!player.m_9236_().f_46443_) {
                self.m_182423_();
            }
        }
    }
}
