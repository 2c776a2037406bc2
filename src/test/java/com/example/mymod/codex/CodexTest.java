/*
 * Checks codex discovery against a running server reached through Started. Crafting events posted
 * on the Forge event bus feed CodexDiscoveryService. A RevealCodexEntryPacket sent through
 * ModMessages is followed by a server tick before its effect is read. A legendary item entity is
 * spawned beside a player whose slots are all full, to show the touch neither consumes it nor
 * calls lightning. Each test borrows the shared player's hands, inventory or a fresh joined
 * player, and gives them back in finally so the next test starts from the same state.
 */
package com.example.mymod.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RevealCodexEntryPacket;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Crafting a legendary records a codex discovery; the reveal packet opens it only with the codex in hand. */
class CodexTest {
    /**
     * Finds the player's discovery record for guanlan by item id; orElseThrow fails the test
     * outright if crafting recorded nothing, rather than letting a later assertion hit null.
     */
    private static CodexDiscovery guanlan(ServerPlayer player) {
        return CodexDiscoveryService.discoveries(player).stream()
                .filter(d -> d.itemId().equals("fantasyweapons:guanlan")).findFirst().orElseThrow();
    }

    @Test
    void craftedLegendaryIsDiscoveredAndRevealedWithTheCodex() {
        ServerPlayer player = Started.player();
        // The count is taken first because the shared player may already hold discoveries from
        // earlier tests; only the difference is checked.
        int before = CodexDiscoveryService.discoveries(player).size();
        // An ordinary vanilla item is crafted first: the unchanged count proves that only
        // legendaries are recorded.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(Items.f_42416_), null));
        assertEquals(before, CodexDiscoveryService.discoveries(player).size());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(MyMod.GUANLAN.get()), null));
        assertEquals(CodexDiscoverySource.CRAFTING, guanlan(player).source());
        // the first discovery may bring the codex itself; without it in hand, nothing is revealed
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        // The tick after sending gives the server a turn to act on the packet before the record is
        // read again.
        ModMessages.sendToServer(new RevealCodexEntryPacket("fantasyweapons:guanlan"));
        Started.tick(1);
        assertFalse(guanlan(player).revealed());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
        // The finally clears the main hand again so the codex does not stay with the shared player
        // for other tests.
        try {
            ModMessages.sendToServer(new RevealCodexEntryPacket("fantasyweapons:guanlan"));
            Started.tick(1);
            assertTrue(guanlan(player).revealed());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aLegendaryTouchedWithAFullInventoryCallsNoLightning() {
        ServerPlayer player = Started.player();
        Inventory inventory = player.m_150109_();
        // Every slot of f_35974_ is saved into kept and then filled with a stack of 64, so no slot
        // has room for the legendary when it is touched.
        ItemStack[] kept = new ItemStack[inventory.f_35974_.size()];
        for (int slot = 0; slot < kept.length; slot++) {
            kept[slot] = inventory.f_35974_.get(slot);
            inventory.f_35974_.set(slot, new ItemStack(Items.f_42416_, 64));
        }
        // Spawned at the player's own coordinates so it lies where the player stands from the
        // first tick.
        ItemEntity lying = new ItemEntity(Started.level(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get()));
        lying.m_20256_(Vec3.f_82478_);
        Started.level().m_7967_(lying);
        try {
            Started.tick(3);
            // The entity is still present because there was no room to take it, and no
            // LightningBolt exists in a box around the player's block widened by 64.
            assertFalse(lying.m_213877_());
            assertEquals(0, Started.level().m_45976_(LightningBolt.class, new AABB(player.m_20183_()).m_82400_(64)).size());
        } finally {
            lying.m_146870_();
            for (int slot = 0; slot < kept.length; slot++) {
                inventory.f_35974_.set(slot, kept[slot]);
            }
        }
    }

    /** A first discovery with a full inventory: the codex waits beside the player, longer than an item lives, until a slot is free. */
    @Test
    void theCodexWaitsOutAFullInventory() {
        // A fresh player with a random UUID makes this really a first discovery, which the shared
        // player may already have had; it is attached to the server through an
        // EmbeddedChannel-backed Connection and removed again in finally.
        ServerPlayer player = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), "Finder"));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        Started.server().m_6846_().m_11261_(connection, player);
        try {
            // All 36 slots are filled, so the codex granted by the first discovery cannot go into
            // the inventory.
            for (int slot = 0; slot < 36; slot++) {
                player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42388_));
            }
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(MyMod.GUANLAN.get()), null));
            // 6200 ticks runs past the 6000-tick life of a dropped item entity, so a codex that
            // merely dropped would be gone by now.
            Started.tick(6200);
            // Slot 0 is freed; the 40 ticks that follow give the waiting codex time to move in,
            // and the assertion expects it in that exact slot.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            Started.tick(40);
            assertTrue(player.m_150109_().m_8020_(0).m_150930_(MyMod.CODEX.get()));
        } finally {
            Started.server().m_6846_().m_11286_(player);
        }
    }
}
