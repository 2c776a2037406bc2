/*
 * Drops creative-mode slot packets for slot number 6 from players that BaoshiLifeBridge reports
 * active, so the server never applies them, then resends the menu so the client does not keep its
 * guess.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class BaoshiCreativeMixin {
    @Shadow public ServerPlayer f_9743_;
    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void baoshi$creative(ServerboundSetCreativeModeSlotPacket p, CallbackInfo ci) {
        // All three tests must pass: the m_18695_ check on the player's f_8924_, a packet slot of
        // exactly 6, and an active bridge. If any one fails, vanilla handles the packet normally.
        if (f_9743_.f_8924_.m_18695_() && p.m_134561_() == 6
                && BaoshiLifeBridge.active(f_9743_)) {
            // Resend the server's menu contents so the client drops its predicted creative item.
            f_9743_.f_36095_.m_182423_();
            ci.cancel();
        }
    }
}
