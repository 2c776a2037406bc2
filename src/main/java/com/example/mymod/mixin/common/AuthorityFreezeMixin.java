/*
 * Stops server-side entity ticks for entities that AuthorityFreeze.skipTick selects. Top-level
 * entities are held in tickNonPassenger only when two extra checks also allow it, while
 * tickPassenger judges each passenger on its own, so a held passenger stays still even when its
 * vehicle keeps ticking.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.Divine.authority.AuthorityFreeze;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class AuthorityFreezeMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void authority$hold(Entity entity, CallbackInfo ci) {
        // The vanilla tick runs if skipTick is false, if m_146898_ is true, or if any element of
        // m_20197_ is a Player; it is held only when none of these hold.
        if (!AuthorityFreeze.skipTick(entity) || entity.m_146898_()
                || entity.m_20197_().stream().anyMatch(player -> player instanceof Player)) {
            return;
        }
        // The entity tick owns its whole passenger graph; no passenger is left to continue while the
        // vehicle is held.
        ci.cancel();
    }

    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void authority$holdPassenger(Entity vehicle, Entity passenger, CallbackInfo ci) {
        if (AuthorityFreeze.skipTick(passenger)) {
            ci.cancel();
        }
    }
}
