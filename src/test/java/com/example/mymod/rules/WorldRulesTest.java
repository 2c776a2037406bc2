/*
 * Sends the world rules packet as the test's own player, then reads the result back as a three-bit
 * set. A second test checks that a player added without permission can change nothing. The first
 * test switches malice on again at its end, so the rule finishes as it began.
 */
package com.example.mymod.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldRulesPacket;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The codex's world rules packet sets the game rule on the server; only an operator may. */
class WorldRulesTest {
    @Test
    void packetTogglesTheRuleAndBadIndexChangesNothing() {
        Started.get();
        // All three rules start on, giving 0b111.
        assertEquals(0b111, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(0, false));
        Started.tick(1);
        assertFalse(WorldRules.worldMalice(Started.level()));
        // Index 0 is the lowest bit: clearing it turns 0b111 into 0b110.
        assertEquals(0b110, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(3, false));
        Started.tick(1);
        // Index 3 lies past the three bits, so the packet changes nothing and the set stays 0b110.
        assertEquals(0b110, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(0, true));
        Started.tick(1);
        assertTrue(WorldRules.worldMalice(Started.level()));
    }

    @Test
    void playerWithoutPermissionChangesNothing() {
        ServerPlayer guest = new ServerPlayer(Started.server(), Started.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        // The guest joins the player list on a new connection so the permission check sees a real
        // player. The guest is removed again in finally.
        Started.server().m_6846_().m_11261_(new Connection(PacketFlow.SERVERBOUND), guest);
        try {
            assertFalse(WorldRules.canEdit(guest));
            assertFalse(WorldRules.set(guest, 2, false));
            // set returned false and dungeons still reads true, so the rule at index 2 was left as
            // it was.
            assertTrue(WorldRules.dungeons(Started.level()));
        } finally {
            Started.server().m_6846_().m_11286_(guest);
        }
    }
}
