/*
 * When a player opens a ChestMenu while their inventory list f_35974_ holds a Lilith telescope,
 * every telescope stack in the menu's slots outside the player's own inventory is replaced with
 * the empty stack.
 */
package com.example.mymod.LilithTelescope;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LilithTelescopeCleanupHandler {

    /** While the player carries a telescope, any telescope in an opened chest is cleared. */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;

        if (!(event.getContainer() instanceof ChestMenu)) return;

        if (!player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MyMod.LILITH_TELESCOPE.get()))) return;

        for (Slot slot : event.getContainer().f_38839_) {
            // Slots backed by the player's inventory are skipped, which keeps the carried
            // telescope itself.
            if (slot.f_40218_ != player.m_150109_()) {
                if (slot.m_7993_().m_150930_(MyMod.LILITH_TELESCOPE.get())) {
                    slot.m_5852_(ItemStack.f_41583_);
                }
            }
        }
    }
}
