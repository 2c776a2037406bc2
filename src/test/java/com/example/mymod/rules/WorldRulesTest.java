package com.example.mymod.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldRulesPacket;

import org.junit.jupiter.api.Test;

/** J8: the codex's world rules packet sets the game rule on the server. */
class WorldRulesTest {
    @Test
    void packetTogglesTheRuleAndBadIndexChangesNothing() {
        Started.get();
        assertEquals(0b111, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(0, false));
        Started.tick(1);
        assertFalse(WorldRules.worldMalice(Started.level()));
        assertEquals(0b110, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(3, false));
        Started.tick(1);
        assertEquals(0b110, WorldRules.bits(Started.server()));
        ModMessages.sendToServer(new WorldRulesPacket(0, true));
        Started.tick(1);
        assertTrue(WorldRules.worldMalice(Started.level()));
    }
}
