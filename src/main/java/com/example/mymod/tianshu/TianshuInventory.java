/*
 * Finds stacks holding a TianshuEdictSwordItem on a server player. isSword is the shared test used
 * by every other method. Lookups check fixed positions in a fixed order and return
 * ItemStack.f_41583_ when nothing matches, so callers always get a stack and never null.
 * findByInstance builds on carriedSwords and matches the instance UUID kept by TianshuItemData.
 */
package com.example.mymod.tianshu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TianshuInventory {
    private TianshuInventory() {}

    /**
     * Rejects stacks for which m_41619_ is true before checking the item type.
     */
    public static boolean isSword(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof TianshuEdictSwordItem;
    }

    public static ItemStack mainHand(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        return isSword(stack) ? stack : ItemStack.f_41583_;
    }

    /**
     * The search order decides which sword is the controller when several are carried: m_21205_,
     * then the inventory slot at index f_35977_, then m_21206_, then slots 0 to 8; the first match
     * wins.
     */
    public static ItemStack guardianController(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (isSword(main)) return main;
        int selected = player.m_150109_().f_35977_;
        ItemStack slot = player.m_150109_().m_8020_(selected);
        if (isSword(slot)) return slot;
        ItemStack off = player.m_21206_();
        if (isSword(off)) return off;
        for (int i = 0; i < 9; i++) {
            // Skips the slot already checked above.
            if (i == selected) continue;
            ItemStack candidate = player.m_150109_().m_8020_(i);
            if (isSword(candidate)) return candidate;
        }
        return ItemStack.f_41583_;
    }

    public static List<ItemStack> carriedSwords(ServerPlayer player) {
        List<ItemStack> swords = new ArrayList<>();
        // Scans f_35974_ and then f_35976_, keeping that order; other inventory lists are not
        // scanned.
        for (ItemStack stack : player.m_150109_().f_35974_) if (isSword(stack)) swords.add(stack);
        for (ItemStack stack : player.m_150109_().f_35976_) if (isSword(stack)) swords.add(stack);
        return swords;
    }

    public static boolean hasGuardianSword(ServerPlayer player) {
        // Checks only m_21206_ and slots 0 to 8.
        if (isSword(player.m_21206_())) return true;
        for (int i = 0; i < 9; i++) if (isSword(player.m_150109_().m_8020_(i))) return true;
        return false;
    }

    public static ItemStack findByInstance(ServerPlayer player, UUID instance) {
        if (instance == null) return ItemStack.f_41583_;
        // instanceId gives a new UUID to any sword that lacks one, so this scan can write tags; a
        // freshly made id cannot equal instance.
        for (ItemStack stack : carriedSwords(player)) if (instance.equals(TianshuItemData.instanceId(stack))) return stack;
        return ItemStack.f_41583_;
    }
}
