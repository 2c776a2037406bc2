/*
 * Notifies ModReverb after the sound engine's loadLibrary returns and before destroy begins, in
 * both cases only while f_120219_ is true. The closing call is queued on the f_120223_ executor
 * and waited on, so ModReverb.engineClosing completes before destroy continues.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.client.audio.ModReverb;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
abstract class ReverbSoundEngineMixin {
    @Shadow @Final private SoundEngineExecutor f_120223_;
    @Shadow private boolean f_120219_;

    @Inject(method = "loadLibrary", at = @At("RETURN"))
    private void fw$reverbLoaded(CallbackInfo info) {
        if (f_120219_) ModReverb.engineLoaded(f_120223_);
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void fw$reverbClosing(CallbackInfo info) {
        // join blocks the calling thread until the executor has run engineClosing; without it
        // destroy could proceed while reverb cleanup is still pending.
        if (f_120219_) f_120223_.m_18707_(ModReverb::engineClosing).join();
    }
}
