/*
 * Lets mod code call MouseHandler's onMove directly with a window handle and x, y coordinates.
 */
package com.example.mymod.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MouseHandler.class)
public interface ItemSheetPreviewMouseAccessor {
    @Invoker("onMove")
    void itemSheetPreview$move(long window, double x, double y);
}
