/*
 * Checks the Void Walker in two ways. A direct use puts the operator player into spectator for a
 * walk that ends by itself within 125 ticks. After that his earlier game mode is back and a
 * cooldown refuses the next use. A separate new player who only carries the walker takes a
 * 1000-damage hit that does not kill him, and the walk starts in its place.
 */
package com.example.mymod.VoidWalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/**
 * Using the Void Walker starts a walk in spectator that ends by itself, gives the mode back and leaves a cooldown
 * that refuses the next use; carried in the inventory, it turns a lethal hit into a walk.
 */
class VoidWalkerUseTest {
    @Test
    void useWalksTheVoidUntilItEndsThenCoolsDown() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(440.5, 63, 0.5);
        // Saves the game mode before the walk so the test can check it is given back.
        GameType mode = player.f_8941_.m_9290_();
        ItemStack walker = new ItemStack(MyMod.VOID_WALKER.get());
        Item item = walker.m_41720_();
        player.m_21008_(InteractionHand.MAIN_HAND, walker);
        try {
            // CONSUME on success; after the walk the same call gives FAIL because of the cooldown.
            assertEquals(InteractionResult.CONSUME, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
            assertTrue(VoidWalkerStateHandler.isActive(player));
            assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());
            // 125 ticks are enough for the walk to end on its own.
            Started.tick(125);
            assertFalse(VoidWalkerStateHandler.isActive(player));
            assertEquals(mode, player.f_8941_.m_9290_());
            assertTrue(VoidWalkerStateHandler.remainingCooldownTicks(player) > 0);
            assertEquals(InteractionResult.FAIL, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void aLethalHitOnAPlayerCarryingTheWalkerStartsTheWalkInstead() {
        // A player of his own, so the other test's cooldown is not his.
        ServerPlayer player = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), "Walker"));
        // Adds him to the server's player list so he takes part in the ticks below.
        Started.server().m_6846_().m_11261_(new Connection(PacketFlow.SERVERBOUND), player);
        player.m_6021_(460.5, 63, 0.5);
        try {
            Started.tick(61); // past the spawn protection
            player.m_150109_().m_36054_(new ItemStack(MyMod.VOID_WALKER.get()));
            // A 1000-damage hit would be lethal without the walker.
            player.m_6469_(player.m_269291_().m_269264_(), 1000F);
            assertTrue(player.m_6084_() && player.m_21223_() > 0, "the hit does not kill");
            assertTrue(VoidWalkerStateHandler.isActive(player));
            assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());
        } finally {
            // Removes the extra player so he does not remain on the shared server.
            Started.server().m_6846_().m_11286_(player);
        }
    }
}
