/*
 * Hooks the start of ItemStack.hurt and asks DungeonArmorWear whether this stack is spared for the
 * given player. If it is, the method is cancelled with a false result, so the body that applies
 * wear never runs for that call.
 */
package com.example.mymod.mixin.common;

import com.example.mymod.dungeon.DungeonArmorWear;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
abstract class DungeonArmorWearMixin {
    /** Armour the player wears in a dungeon takes no wear, so the stack is neither damaged nor broken. */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void dungeon$spare(int amount, RandomSource random, @Nullable ServerPlayer player,
            CallbackInfoReturnable<Boolean> cir) {
        // player may be null here, and spared receives it unchanged.
        if (DungeonArmorWear.spared((ItemStack) (Object) this, player)) {
            cir.setReturnValue(false);
        }
    }
}
