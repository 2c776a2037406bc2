package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.authority.ElsurunWanders;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J47 and J49: the godform follows the worn divine set; Elsurun's wandering starts and ends. */
class DivineTest {
    @Test
    void godformFollowsTheFourPieces() {
        ServerPlayer player = Started.player();
        Started.run("fwgodform equip");
        assertTrue(GodformHandler.isGodified(player));
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Started.tick(1);
        assertFalse(GodformHandler.isGodified(player));
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
        Started.tick(1);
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
}
