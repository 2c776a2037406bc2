/*
 * Accessor mixin that exposes the client advancement tracker's progress map, keyed by advancement,
 * through fantasyweapons$progress() once a ClientAdvancements instance is cast to this interface.
 */
package com.example.mymod.mixin.client;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAdvancements.class)
public interface CodexClientAdvancementsAccessor {
    @Accessor("progress")
    Map<Advancement, AdvancementProgress> fantasyweapons$progress();
}
