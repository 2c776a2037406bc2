/*
 * Adds four gold, green, yellow and aqua full-set lines to the Kings Crown tooltip on the client,
 * but only when the viewing player wears all four Kings pieces and the crown's item sheet is not
 * active. onItemTooltip filters by item and player before calling isWearingFullKingsSet.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = {Dist.CLIENT})
public class KingsTooltipHandler {

    /**
     * Checks if the player is wearing all four pieces of the Kings armor.
     */
    public static boolean isWearingFullKingsSet(Player player) {
        // Armor slots are read from index 3 down to 0 and paired with crown, chestplate, leggings
        // and boots; each match is an item identity check.
        return player.m_150109_().f_35975_.get(3).m_41720_() == MyMod.KINGS_CROWN.get() &&
                player.m_150109_().f_35975_.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get() &&
                player.m_150109_().f_35975_.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get() &&
                player.m_150109_().f_35975_.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack itemStack = event.getItemStack();
        // Any stack other than the crown returns before the player is read.
        if (itemStack.m_41720_() != MyMod.KINGS_CROWN.get()) return;

        Player player = event.getEntity();
        // A null player leaves no armor to check.
        if (player == null || com.example.mymod.client.itemsheet.ItemSheets.active(itemStack)) return;

        if (isWearingFullKingsSet(player)) {
            java.util.List<Component> tooltip = event.getToolTip();
            // Translatable keys, so each line's text comes from the language files.
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.title")
                    .m_130944_(ChatFormatting.BOLD, ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.experience")
                    .m_130940_(ChatFormatting.GREEN));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.regeneration")
                    .m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.guard")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }
}
