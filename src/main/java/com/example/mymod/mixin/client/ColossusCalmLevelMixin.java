/*
 * After vanilla computes rain and thunder strength, multiplies each value by
 * ColossusReverence.calm(), on client-side levels only. Server levels return vanilla's value
 * untouched.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.Divine.colossus.client.ColossusReverence;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales client-side rain and thunder levels by {@link ColossusReverence#calm()}.
 */
@Mixin(Level.class)
abstract class ColossusCalmLevelMixin {

    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void fantasyweapons$calmRain(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (((Level) (Object) this).f_46443_) {
            // Only the returned value is scaled and no stored weather state changes. For example,
            // a rain level of 0.8 with calm() of 0.5 comes out as 0.4.
            cir.setReturnValue(cir.getReturnValue() * ColossusReverence.calm());
        }
    }

    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void fantasyweapons$calmThunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (((Level) (Object) this).f_46443_) {
            cir.setReturnValue(cir.getReturnValue() * ColossusReverence.calm());
        }
    }
}
