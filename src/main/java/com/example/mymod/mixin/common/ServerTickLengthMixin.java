/*
 * Stretches or shrinks each server tick just before the wait for the next one. It combines
 * EmberArenaTime's dilated length with FilmClock's stretch factor and shifts two shadowed timing
 * fields by the difference from 50 ms.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.kingarmor.boss.EmberArenaTime;
import com.example.mymod.prototype.FilmClock;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class ServerTickLengthMixin {
    @Shadow protected long f_129726_;
    @Shadow private long f_129727_;
    private static final long VANILLA_TICK = 50L;

    @Inject(method = "runServer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;waitUntilNextTick()V"))
    private void fw$arenaTickLength(CallbackInfo ci) {
        long dilated = EmberArenaTime.tickMillis(VANILLA_TICK);
        float film = FilmClock.stretch();
        if (film != 1f) {
            // For example, an arena value of 100 ms and a stretch of 1.5 give round(150.0), which
            // is 150 ms.
            dilated = Math.round(dilated * (double) film);
        }
        if (dilated == VANILLA_TICK) {
            return;
        }
        // With 150 ms this pushes the first field 100 ms later. A result below 50 gives a negative
        // shift and pulls it earlier.
        f_129726_ += dilated - VANILLA_TICK;
        // The second field becomes Util.m_137550_ plus the dilated length, but never less than the
        // first field.
        f_129727_ = Math.max(Util.m_137550_() + dilated, f_129726_);
    }
}
