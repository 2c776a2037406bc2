/*
 * Defines an iron-tier sword that keeps a soul count in its stack tag under the key Souls, with
 * static helpers to read, write and increment it. Every read and write clamps to 0 through
 * MAX_SOULS, so values outside that range act as the nearest bound. The tooltip shows an effect
 * line and the current count out of MAX_SOULS. The re-equip override keeps tag rewrites, such as
 * count changes, from replaying the animation.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SoulDrainSword extends SwordItem {
    private static final String SOULS_KEY = "Souls";
    public static final int MAX_SOULS = 10;

    public SoulDrainSword() {
        super(Tiers.IRON, 3, -2.4F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    public static int getSouls(ItemStack stack) {
        // Reads the tag only when m_41782_ holds, and gives 0 otherwise. A stored 15 reads as 10,
        // and -3 reads as 0.
        return Math.max(0, Math.min(MAX_SOULS, stack.m_41782_() ? stack.m_41783_().m_128451_(SOULS_KEY) : 0));
    }

    public static void setSouls(ItemStack stack, int souls) {
        // Writes through m_41784_ rather than m_41783_, so a stack without a tag can still be
        // written; a request of 11 stores 10.
        stack.m_41784_().m_128405_(SOULS_KEY, Math.max(0, Math.min(MAX_SOULS, souls)));
    }

    public static void addSoul(ItemStack stack) {
        // At 10 souls this stays at 10, since setSouls clamps.
        setSouls(stack, getSouls(stack) + 1);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.soul_drain_sword.effect").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_(
                "tooltip.fantasyweapons.soul_drain_sword.souls",
                getSouls(stack),
                MAX_SOULS
        ).m_130940_(ChatFormatting.DARK_PURPLE));
    }

    // Soul count changes rewrite the stack's tag; skip the re-equip animation for those
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Only a slot change or a different item returns true, so any tag-only change, not just
        // the soul count, skips the animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}
