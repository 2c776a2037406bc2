// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raid (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.raid;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    public static ItemStack m_37779_() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        // Unlike the game's, this banner has no patterns.
        banner.m_41714_(Component.m_237115_("block.minecraft.ominous_banner"));
        return banner;
    }
}
