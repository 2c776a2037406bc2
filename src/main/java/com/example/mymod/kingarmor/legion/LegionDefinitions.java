/*
 * Holds the fixed table of legion definitions, built once at class initialization and looked up by
 * LegionType. Three types get an entry. Each entry pairs a base banner color and an ordered
 * pattern list with a commander profile, a soldier profile that shares the commander's
 * enchantment, and a trim material and pattern. Small helpers fill in the records, so every
 * profile gets the same attack damage.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

final class LegionDefinitions {
    /**
     * Building this calls MyMod.BLAZING_SUN.get() and MyMod.MOON_RITE.get() during class
     * initialization, so the first use of this class must come after those calls can return their
     * items.
     */
    private static final Map<LegionType, LegionDefinition> DEFINITIONS = createDefinitions();

    private LegionDefinitions() {
    }

    /**
     * Fails fast instead of returning null: a LegionType without an entry throws
     * IllegalArgumentException, and a null type throws NullPointerException from the immutable map
     * before the check.
     */
    static LegionDefinition get(LegionType type) {
        LegionDefinition definition = DEFINITIONS.get(type);
        if (definition == null) {
            throw new IllegalArgumentException("Missing legion definition: " + type);
        }
        return definition;
    }

    private static Map<LegionType, LegionDefinition> createDefinitions() {
        // Filled as an EnumMap and then copied with Map.copyOf, so the stored map cannot change
        // after startup.
        Map<LegionType, LegionDefinition> values = new EnumMap<>(LegionType.class);
        // Patterns apply in list order, one code and dye each. The commander gets the MyMod weapon
        // at enchantment level 5 with 80.0 health. The soldier gets Items.f_42383_ at level 1 with
        // 25.0 health.
        values.put(LegionType.JINJUN, new LegionDefinition(
                LegionType.JINJUN,
                DyeColor.YELLOW,
                List.of(
                        pattern("cbo", DyeColor.RED),
                        pattern("gra", DyeColor.ORANGE),
                        pattern("mc", DyeColor.RED),
                        pattern("cr", DyeColor.RED),
                        pattern("flo", DyeColor.ORANGE),
                        pattern("tt", DyeColor.RED)),
                profile(MyMod.BLAZING_SUN.get(), Enchantments.f_44977_, 5, 80.0),
                profile(Items.f_42383_, Enchantments.f_44977_, 1, 25.0),
                TrimMaterials.f_265937_,
                TrimPatterns.f_276573_));
        values.put(LegionType.YUESHEN, new LegionDefinition(
                LegionType.YUESHEN,
                DyeColor.BLUE,
                List.of(
                        pattern("moj", DyeColor.LIGHT_GRAY),
                        pattern("gru", DyeColor.LIGHT_BLUE),
                        pattern("gra", DyeColor.BLACK),
                        pattern("bts", DyeColor.BLACK),
                        pattern("mc", DyeColor.WHITE),
                        pattern("bl", DyeColor.BLACK)),
                profile(MyMod.MOON_RITE.get(), Enchantments.f_44978_, 5, 80.0),
                profile(Items.f_42383_, Enchantments.f_44978_, 1, 25.0),
                TrimMaterials.f_265872_,
                TrimPatterns.f_265866_));
        // This commander's weapon comes from Items rather than MyMod, and its banner has five
        // patterns instead of six.
        values.put(LegionType.HUGUAN, new LegionDefinition(
                LegionType.HUGUAN,
                DyeColor.WHITE,
                List.of(
                        pattern("mr", DyeColor.BLACK),
                        pattern("cbo", DyeColor.BROWN),
                        pattern("mc", DyeColor.BROWN),
                        pattern("cre", DyeColor.BROWN),
                        pattern("tt", DyeColor.BROWN)),
                profile(Items.f_42713_, Enchantments.f_44979_, 5, 80.0),
                profile(Items.f_42383_, Enchantments.f_44979_, 1, 25.0),
                TrimMaterials.f_265870_,
                TrimPatterns.f_266091_));
        return Map.copyOf(values);
    }

    /**
     * Attack damage is fixed at 1.0, so profiles differ only in weapon, enchantment, level and
     * health.
     */
    private static LegionDefinition.MemberProfile profile(Item weapon, Enchantment enchantment, int level, double health) {
        return new LegionDefinition.MemberProfile(weapon, enchantment, level, health, 1.0);
    }

    private static LegionDefinition.BannerPattern pattern(String pattern, DyeColor color) {
        return new LegionDefinition.BannerPattern(pattern, color);
    }
}
