/*
 * Denies block use for any held stack whose tag has a true `fw_ithel_lamp` flag.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stops an item tagged as Ithel's lamp from being used on blocks. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsettingLamp {
    private UnsettingLamp() {}

    @SubscribeEvent
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41783_() != null && stack.m_41783_().m_128471_("fw_ithel_lamp")) {
            // Only the item's use result is denied. The event itself is not cancelled.
            event.setUseItem(Event.Result.DENY);
        }
    }
}
