/*
 * Drives concept attunement for the victory entry only through ConceptDeconstructionActionPacket
 * and reads the results back from ConceptDeconstructionService.level and enabled. The inventory is
 * laid out by hand: the codex in slot 0 and one copy of victory in each of slots 1 and 2. The
 * order of steps matters. A fuse is tried before discovery, then after a crafting event, then
 * again with one copy left. Toggles follow on a fused tier and on an unfused one. The finally
 * empties the inventory.
 */
package com.example.mymod.codex.concept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ConceptDeconstructionActionPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/**
 * Concept attunement through ConceptDeconstructionActionPacket: nothing before the entry is discovered; a spare
 * copy fuses a tier; the last copy is never spent; a fused tier toggles.
 */
class ConceptAttunementTest {
    /**
     * The same id keys both the packets sent and the service queries, so the two cannot drift
     * apart.
     */
    private static final String VICTORY = "fantasyweapons:victory";

    private static void send(ConceptDeconstructionService.Action action, int value) {
        ModMessages.sendToServer(new ConceptDeconstructionActionPacket(VICTORY, action, value));
    }

    @Test
    void fuseSpendsASpareCopyOnlyAfterDiscovery() {
        ServerPlayer player = Started.player();
        Inventory inventory = player.m_150109_();
        // f_35977_ is set to 0 before the codex is placed in slot 0.
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, new ItemStack(MyMod.CODEX.get()));
        inventory.m_6836_(1, new ItemStack(MyMod.VICTORY.get()));
        inventory.m_6836_(2, new ItemStack(MyMod.VICTORY.get()));
        try {
            // The entry has not been discovered yet, so this fuse must leave the level at 0 even
            // though two copies are present.
            send(ConceptDeconstructionService.Action.FUSE, 2);
            assertEquals(0, ConceptDeconstructionService.level(player, VICTORY), "undiscovered: refused");

            // Posting a crafting event for victory discovers the entry without adding a copy to
            // the inventory.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(MyMod.VICTORY.get()), null));
            send(ConceptDeconstructionService.Action.FUSE, 2);
            assertEquals(1, ConceptDeconstructionService.level(player, VICTORY));
            assertTrue(inventory.m_8020_(1).m_41619_(), "the spare copy is spent");
            assertTrue(ConceptDeconstructionService.enabled(player, VICTORY, 1), "a fused tier starts enabled");

            // Only the copy in slot 2 remains, so this fuse is refused: the level stays 1 and that
            // stack still counts 1.
            send(ConceptDeconstructionService.Action.FUSE, 3);
            assertEquals(1, ConceptDeconstructionService.level(player, VICTORY), "the last copy is kept");
            assertEquals(1, inventory.m_8020_(2).m_41613_());

            // Tier 1 was fused and starts enabled, so one toggle turns it off; tier 2 was never
            // fused, so its toggle changes nothing.
            send(ConceptDeconstructionService.Action.TOGGLE, 1);
            assertFalse(ConceptDeconstructionService.enabled(player, VICTORY, 1));
            send(ConceptDeconstructionService.Action.TOGGLE, 2);
            assertFalse(ConceptDeconstructionService.enabled(player, VICTORY, 2), "an unfused tier does not toggle");
        } finally {
            inventory.m_6211_();
        }
    }
}
