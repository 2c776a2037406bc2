/*
 * Raises GameRenderer's far depth to ElsurunJudgment.farSight() when that is larger, and never
 * lowers it. For example, vanilla 256 with a farSight of 512 gives 512, while a farSight of 0
 * leaves 256.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.unsetting.client.ElsurunJudgment;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pushes the far clip plane out to {@link ElsurunJudgment#farSight()} when that is further than
 * vanilla's.
 */
@Mixin(GameRenderer.class)
abstract class FarShotDepthMixin {

    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void fw$farShot(CallbackInfoReturnable<Float> cir) {
        // Narrowed to float so it can be compared with, and returned as, the method's float value.
        float judge = (float) ElsurunJudgment.farSight();
        if (judge > cir.getReturnValueF()) {
            cir.setReturnValue(judge);
        }
    }
}
