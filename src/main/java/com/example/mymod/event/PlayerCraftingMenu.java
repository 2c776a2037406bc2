/*
 * Keeps legacy items out of crafting grids. On each player tick it looks at the player's open
 * menu. When that menu is a crafting table or the player inventory, it scans the grid slots for
 * the first legacy stack. It moves that stack back into the inventory, empties the slot and sends
 * a red chat warning.
 */
package com.example.mymod.event;

import com.example.mymod.LegacyChoice.LegacyChoices;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 合成菜单中的传说物品检查。
 * 玩家打开工作台或背包菜单时，将合成格中的传说物品退回背包。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerCraftingMenu {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;

        AbstractContainerMenu menu = player.f_36096_;
        // CraftingMenu grid slots are 1 to 9 (3x3) and InventoryMenu grid slots are 1 to 4 (2x2);
        // slot 0 in both is the result slot, so it is never scanned.
        if (menu instanceof CraftingMenu) {
            checkAndEjectLegacyItem(player, (CraftingMenu) menu, 1, 9);
        } else if (menu instanceof InventoryMenu) {
            checkAndEjectLegacyItem(player, (InventoryMenu) menu, 1, 4);
        }
    }

    private static void checkAndEjectLegacyItem(Player player, AbstractContainerMenu menu, int startSlot, int endSlot) {
        for (int i = startSlot; i <= endSlot; i++) {
            // Indices past the menu's slot list are skipped, so a menu with fewer slots cannot
            // make the lookup below throw.
            if (i >= menu.f_38839_.size()) continue;

            Slot slot = menu.m_38853_(i);
            ItemStack stack = slot.m_7993_();
            if (LegacyChoices.isLegacy(stack)) {
                // A copy is offered to the inventory before the slot is set to the empty stack,
                // and the return after the first hit means at most one stack is ejected per tick,
                // with any others handled on later ticks.
                player.m_150109_().m_150079_(stack.m_41777_());
                slot.m_5852_(ItemStack.f_41583_);
                player.m_213846_(Component.m_237115_("chat.fantasyweapons.legacy_cannot_craft")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
        }
    }
}
