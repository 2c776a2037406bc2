/*
 * Forces isServerControlledInventory to return false while the client's f_91074_ has a MountEntity
 * from m_20202_; in every other case the original method decides.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.mount.MountEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
abstract class MountInventoryKeyMixin {
    @Inject(method = "isServerControlledInventory", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$ownInventory(CallbackInfoReturnable<Boolean> returnable) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The null check lets the original method run when there is no f_91074_, instead of
        // failing on the m_20202_ call.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_() instanceof MountEntity) {
            returnable.setReturnValue(false);
        }
    }
}
