/*
 * Drives the divine armour through commands, equipment slots and server ticks on the shared test
 * player. It checks the godform, path advancements and packets, Elsurun's wandering, the dawn
 * jump, the Unbreakable tag and step height. Most changes only take effect after Started.tick, so
 * each test ticks after touching a slot and clears the slots it filled before the next test reuses
 * the player. The path test instead joins a fresh player over an EmbeddedChannel so the packets
 * sent to him can be read back.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.authority.ElsurunWanders;
import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.YingJie.AdvancementHelper;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The godform follows the worn divine set; Elsurun's wandering starts and ends; the first piece held sets the path. */
class DivineTest {
    @Test
    void godformFollowsTheFourPieces() {
        ServerPlayer player = Started.player();
        Started.run("fwgodform equip");
        assertTrue(GodformHandler.isGodified(player));
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Started.tick(1);
        // Losing just one piece is enough to end the godform within a tick.
        assertFalse(GodformHandler.isGodified(player));
        // The other three pieces are cleared, and ticked once more, only so the shared player
        // leaves this test with no divine armour.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
        Started.tick(1);
    }

    /** Whether the path packet (SyncApotheosisPathPacket, index 38 of fantasyweapons:messages) with this path went out. */
    private static boolean pathSent(EmbeddedChannel client, int path) {
        // readOutbound removes each message, so the loop drains the whole queue even after a
        // match; a later call therefore sees only what was sent since this one.
        boolean sent = false;
        for (Object packet; (packet = client.readOutbound()) != null; ) {
            // Each check reads the payload's first byte as the message index and the second as the
            // path, for example index 38 with byte 1 for path 1.
            sent |= packet instanceof ClientboundCustomPayloadPacket p && p.m_132042_().toString().equals("fantasyweapons:messages")
                    && p.m_132045_().unwrap().getByte(0) == 38 && p.m_132045_().unwrap().getByte(1) == path;
        }
        return sent;
    }

    @Test
    void theWatcherHelmetHeldFirstMakesTheWatchersPath() {
        // A new player with a random UUID, so no advancements or path carry over from the shared
        // player.
        ServerPlayer player = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), "Seeker"));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel client = new EmbeddedChannel(connection);
        // Joining the player list on this connection routes what the server sends him into the
        // embedded channel.
        Started.server().m_6846_().m_11261_(connection, player);
        player.m_150109_().m_36054_(new ItemStack(MyMod.WATCHER_HELMET.get()));
        Started.tick(1);
        assertTrue(AdvancementHelper.hasAdvancement(player, "watcher_helmet"));
        assertTrue(AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher"));
        // This drain also clears everything sent so far, so the later check for path 2 sees only
        // what the chestplate caused.
        assertTrue(pathSent(client, 1));
        player.m_150109_().m_36054_(new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        Started.tick(1);
        assertTrue(AdvancementHelper.hasAdvancement(player, "azure_command"));
        assertFalse(AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure"), "a later piece changes no path");
        assertFalse(pathSent(client, 2));
        Started.server().m_6846_().m_11286_(player);
    }

    @Test
    void elsurunWalksUntilEnded() {
        assertTrue(Started.run("fwelsurun start 12").contains("Elsurun: walking at"));
        assertTrue(Started.run("fwelsurun where").contains("Elsurun: walking at"));
        Started.run("fwelsurun end");
        // her last rite, then the riders' grace, then she is gone
        for (int i = 0; i < 4000 && ElsurunWanders.where(Started.level()) != null; i++) {
            Started.tick(1);
        }
        assertTrue(Started.run("fwelsurun where").contains("Elsurun: not walking"));
    }

    @Test
    void theAzureCommandsDawnJumpKeepsTheDayCount() {
        ServerPlayer player = Started.player();
        ServerLevel level = Started.level();
        long before = level.m_46468_();
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        try {
            // the fourth dawn comes at 72000; the jump is a roll, so dawn comes again until it jumps
            int dawns = 0;
            do {
                // Setting 71999 and ticking once reaches 72000 if no jump rolled; a jump lands at
                // 72000 + 6000 = 78000 instead, which ends the loop.
                level.m_8615_(71999L);
                Started.tick(1);
            } while (level.m_46468_() == 72000L && ++dawns < 40);
            // The jump adds exactly 6000 to the dawn's time, and 78000 is still below the next
            // day's 96000, so the day count stays the same.
            assertEquals(72000L + 6000L, level.m_46468_());
        } finally {
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            // The original time is restored, and ticked in, so later tests do not start on a later
            // day.
            level.m_8615_(before);
            Started.tick(1);
        }
    }

    @Test
    void aPieceTakenOntoTheCursorLosesTheGodformsUnbreakable() {
        ServerPlayer player = Started.player();
        Started.run("fwgodform equip");
        // The helmet the command equipped carries an Unbreakable tag while worn.
        ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
        assertTrue(helmet.m_41783_().m_128471_("Unbreakable"));
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // The same stack object moves to the cursor, so the tag read below is the one the godform
        // set.
        player.f_36096_.m_142503_(helmet);
        try {
            Started.tick(1);
            // After one tick off the body, the tag reads false again.
            assertFalse(helmet.m_41783_().m_128471_("Unbreakable"));
        } finally {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            // Only the remaining three pieces are cleared, because the helmet already left the
            // body and the cursor was emptied above.
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
            Started.tick(1);
        }
    }

    @Test
    void divineBootsKeepTheirStepHeightAfterLeavingTheEnd() {
        ServerPlayer player = Started.player();
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        try {
            Started.tick(1);
            // Into the End first and then back, the way a player leaving through the exit portal
            // arrives.
            player.m_5489_(Started.server().m_129880_(Level.f_46430_));
            player.m_5489_(Started.level()); // through the End's exit portal
            Started.tick(1);
            // The player is fetched again instead of reusing the local, so the check reads
            // whatever player object the server holds after the two dimension changes.
            assertEquals(10.0F, Started.player().m_274421_());
        } finally {
            Started.player().m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            Started.tick(1);
        }
    }
}
