/*
 * Makes InputConstants.isKeyDown report keys as pressed while ItemSheetPreview says they are held,
 * so the preview can act as if keys were down without real presses. Left shift has its own flag
 * through holdingShift, and every key code is also checked through holding.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.client.itemsheet.ItemSheetPreview;
import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InputConstants.class)
public abstract class ItemSheetPreviewShiftMixin {
    @Inject(method = "isKeyDown", at = @At("HEAD"), cancellable = true)
    private static void itemSheetPreview$shift(long window, int keyCode, CallbackInfoReturnable<Boolean> returnable) {
        if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT && ItemSheetPreview.holdingShift()) {
            returnable.setReturnValue(true);
        }
        // This check runs even after the shift case; setting true twice does no harm, and when
        // neither matches the real key state is returned.
        if (ItemSheetPreview.holding(keyCode)) {
            returnable.setReturnValue(true);
        }
    }
}
