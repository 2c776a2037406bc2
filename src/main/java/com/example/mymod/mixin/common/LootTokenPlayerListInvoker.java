/*
 * Exposes PlayerList's save method for a single ServerPlayer, so other code can write one player's
 * data on demand.
 */
package com.example.mymod.mixin.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface LootTokenPlayerListInvoker {
    @Invoker("save")
    void fantasyweapons$savePlayer(ServerPlayer player);
}
