/*
 * Lets ColossusReturn take over a living entity's death tick. A true result skips vanilla's death
 * tick for that tick, and a false result lets normal death handling run.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.Divine.colossus.ColossusReturn;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ColossusReturnMixin {

    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$returnToTheEarth(CallbackInfo ci) {
        if (ColossusReturn.tickDeath((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }
}
