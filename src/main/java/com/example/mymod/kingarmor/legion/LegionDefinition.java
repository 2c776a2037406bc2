/*
 * Immutable description of one legion's look and strength: its banner, the commander and soldier
 * loadouts, and the armor trim keys.
 */
package com.example.mymod.kingarmor.legion;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.enchantment.Enchantment;

record LegionDefinition(
        LegionType type,
        DyeColor bannerColor,
        List<BannerPattern> bannerPatterns,
        MemberProfile commander,
        MemberProfile soldier,
        ResourceKey<TrimMaterial> trimMaterial,
        ResourceKey<TrimPattern> trimPattern
) {
    /**
     * List.copyOf gives the record its own unmodifiable list and throws NullPointerException on a
     * null list or element.
     */
    LegionDefinition {
        bannerPatterns = List.copyOf(bannerPatterns);
    }

    /**
     * Per-rank loadout: weapon, enchantment with its level, max health and attack damage.
     */
    record MemberProfile(
            Item weapon,
            Enchantment enchantment,
            int enchantmentLevel,
            double maxHealth,
            double attackDamage) {
    }

    record BannerPattern(String pattern, DyeColor color) {
    }
}
