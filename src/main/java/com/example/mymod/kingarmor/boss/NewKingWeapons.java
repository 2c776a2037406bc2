/*
 * Picks the main-hand weapon the boss holds for each duel move, grouping moves onto shared items,
 * with Ochokochi as the default for every move not listed, the war stomp among them. The slot is
 * written only when the held item is not already that weapon, so repeated calls for one move leave
 * the current stack in place.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NewKingWeapons {
    private NewKingWeapons() {
    }

    public static void equip(NewKingBossEntity boss, RoyalDuelMove move) {
        Item weapon = switch (move) {
            case SWORD, SWORD_LUNGE, VICTORY, THRONE_SHADOW -> MyMod.VICTORY.get();
            case SPEAR_DRIVE, HEAVY_LEAP, CAVALRY, METEOR -> MyMod.BLAZING_SUN.get();
            case MOON -> MyMod.MOON_RITE.get();
            case FOX -> MyMod.SPIRIT_FOX.get();
            default -> MyMod.Ochokochi.get();
        };
        if (boss.m_21205_().m_150930_(weapon)) {
            return;
        }
        boss.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
    }
}
