package com.example.mymod.mixin.common;

import com.example.mymod.glaive.GlaiveCombat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears the floating flag while a glaive suspension permits floating, so the server does not kick
 * the player for flying.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class GlaiveFloatingMixin {
    @Shadow public ServerPlayer f_9743_;
    @Shadow private boolean f_9736_;

    /**
     * Runs at HEAD, before vanilla's floating check in the same tick, so clearing the flag takes
     * effect at once.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void fantasyweapons$acknowledgeGlaiveSuspension(CallbackInfo ci) {
        // The flag is only ever cleared here, never set; when permitsFloating is false, vanilla's
        // counting goes on.
        if (f_9736_ && GlaiveCombat.permitsFloating(f_9743_)) {
            f_9736_ = false;
        }
    }
}
