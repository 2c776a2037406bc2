// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments (plain replacement; the real game can't be had here).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's enchantments, registered under their ids. */
public class Enchantments {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final EquipmentSlot[] MAINHAND = {EquipmentSlot.MAINHAND};
    private static final EquipmentSlot[] ALL = EquipmentSlot.values();

    public static final Enchantment f_44965_ = register("protection", new SimpleEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, ARMOR, 4, false, false, 0.0F, null, 1));
    /**
     * Fire protection, feather falling, blast protection and projectile protection give 0
     * protection here. In the game they give 2, 3, 2 and 2 per level respectively, and only
     * against fire, falls, explosions and projectiles.
     */
    public static final Enchantment f_44966_ = register("fire_protection", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, ARMOR, 4, false, false, 0.0F, null, 0));
    public static final Enchantment f_44967_ = register("feather_falling", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, ARMOR, 4, false, false, 0.0F, null, 0));
    public static final Enchantment f_44968_ = register("blast_protection", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR, ARMOR, 4, false, false, 0.0F, null, 0));
    public static final Enchantment f_44969_ = register("projectile_protection", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, ARMOR, 4, false, false, 0.0F, null, 0));
    public static final Enchantment f_44970_ = register("respiration", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, ARMOR, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44971_ = register("aqua_affinity", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, ARMOR, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44972_ = register("thorns", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_CHEST, ARMOR, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44973_ = register("depth_strider", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, ARMOR, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44974_ = register("frost_walker", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, ARMOR, 2, true, false, 0.0F, null, 0));
    public static final Enchantment f_44975_ = register("binding_curse", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.WEARABLE, ARMOR, 1, true, true, 0.0F, null, 0));
    public static final Enchantment f_44976_ = register("soul_speed", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_FEET, ARMOR, 3, true, false, 0.0F, null, 0));
    public static final Enchantment f_44977_ = register("sharpness", new SimpleEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, MAINHAND, 5, false, false, 0.5F, null, 0));
    public static final Enchantment f_44978_ = register("smite", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, MAINHAND, 5, false, false, 2.5F, MobType.f_21641_, 0));
    /**
     * No damage bonus here, because the damage-per-level value is 0; the game gives 2.5 per level
     * against arthropods.
     */
    public static final Enchantment f_44979_ = register("bane_of_arthropods", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, MAINHAND, 5, false, false, 0.0F, null, 0));
    public static final Enchantment f_44980_ = register("knockback", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, MAINHAND, 2, false, false, 0.0F, null, 0));
    public static final Enchantment f_44981_ = register("fire_aspect", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, MAINHAND, 2, false, false, 0.0F, null, 0));
    public static final Enchantment f_44982_ = register("looting", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44983_ = register("sweeping", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44984_ = register("efficiency", new SimpleEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, MAINHAND, 5, false, false, 0.0F, null, 0));
    public static final Enchantment f_44985_ = register("silk_touch", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.DIGGER, MAINHAND, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44986_ = register("unbreaking", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44987_ = register("fortune", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44988_ = register("power", new SimpleEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, MAINHAND, 5, false, false, 0.0F, null, 0));
    public static final Enchantment f_44989_ = register("punch", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, MAINHAND, 2, false, false, 0.0F, null, 0));
    public static final Enchantment f_44990_ = register("flame", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, MAINHAND, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44952_ = register("infinity", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, MAINHAND, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44953_ = register("luck_of_the_sea", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44954_ = register("lure", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44955_ = register("loyalty", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT, MAINHAND, 3, false, false, 0.0F, null, 0));
    /**
     * No damage bonus here; the game gives impaling 2.5 per level against water mobs.
     */
    public static final Enchantment f_44956_ = register("impaling", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, MAINHAND, 5, false, false, 0.0F, null, 0));
    public static final Enchantment f_44957_ = register("riptide", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44958_ = register("channeling", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.TRIDENT, MAINHAND, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44959_ = register("multishot", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, MAINHAND, 1, false, false, 0.0F, null, 0));
    public static final Enchantment f_44960_ = register("quick_charge", new SimpleEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW, MAINHAND, 3, false, false, 0.0F, null, 0));
    public static final Enchantment f_44961_ = register("piercing", new SimpleEnchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.CROSSBOW, MAINHAND, 4, false, false, 0.0F, null, 0));
    public static final Enchantment f_44962_ = register("mending", new SimpleEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, ALL, 1, true, false, 0.0F, null, 0));
    /**
     * The game also registers swift_sneak, a very rare treasure enchantment for legs up to level
     * 3; this stub does not.
     */
    public static final Enchantment f_44963_ = register("vanishing_curse", new SimpleEnchantment(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.VANISHABLE, ALL, 1, true, true, 0.0F, null, 0));

    private static Enchantment register(String name, Enchantment enchantment) {
        return Registry.m_122965_(ForgeRegistry.of(Registries.f_256762_), new ResourceLocation(name), enchantment);
    }
}
