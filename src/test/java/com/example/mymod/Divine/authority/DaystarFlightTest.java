package com.example.mymod.Divine.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J48: the Azure godform, flying, toggles Daystar flight by its packet; landing a hit on him ends it. */
class DaystarFlightTest {
    private static void toggle() {
        ModMessages.sendToServer(new DaystarTogglePacket());
        Started.tick(1);
    }

    @Test
    void toggleEntersAndLeavesDaystar() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // not the Azure path: the toggle is used up and does nothing
        toggle();
        assertFalse(Daystar.isActive(player));
        Started.run("fwgodform equip");
        Started.run("fwgodform path father");
        try {
            assertEquals(2, GodformAuthority.path(player));
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6034_(x, 100, z);
            player.m_6853_(false);
            toggle();
            assertTrue(Daystar.isActive(player));
            assertEquals(0.15f, player.m_150110_().m_35942_(), 1e-6f);
            toggle();
            assertFalse(Daystar.isActive(player));
        } finally {
            Daystar.exit(player);
            player.m_6034_(x, y, z);
            player.m_150110_().f_35935_ = false;
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
            Started.tick(1);
        }
    }
}
