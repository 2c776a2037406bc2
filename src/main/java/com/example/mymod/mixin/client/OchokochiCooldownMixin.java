/*
 * Raises the cooldown percent for the Ochokochi item to at least
 * OchokochiCooldown.duration(player), but only on the local player's own cooldown tracker. It
 * hooks the float local in slot 4 of getCooldownPercent as it is stored, so later reads of that
 * local see the adjusted value.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiCooldown;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemCooldowns.class)
abstract class OchokochiCooldownMixin {
    @ModifyVariable(method = "getCooldownPercent", at = @At("STORE"), index = 4)
    private float fantasyweapons$useSavedDuration(float percent, Item item, float partialTick) {
        if (item != MyMod.Ochokochi.get()) return percent;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Any other ItemCooldowns instance, or a missing f_91074_, keeps the vanilla value.
        // Example: vanilla 0.2 with a saved 0.5 gives 0.5, while vanilla 0.7 stays 0.7.
        if (player == null || (Object) this != player.m_36335_()) return percent;
        return Math.max(percent, OchokochiCooldown.duration(player));
    }
}
