/*
 * Sorts a single item stack into a relic category. classify rejects null, empty and stacked stacks
 * (any count other than one). It then checks four item tags in a fixed order, so an item in
 * several tags takes the first match, and DENIED wins over the rest. With no tag it falls back to
 * classifyStructure, which tests the item's class and then its Forge dig actions.
 */
package com.example.mymod.doria;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.extensions.IForgeItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Classifies a single ItemStack from explicit data tags, falling back to its concrete item class. */
public final class DoriaRelicClassifier {
    public static final TagKey<Item> DENIED = tag("doria_consecration_denied");
    public static final TagKey<Item> WEAPON = tag("doria_consecration_weapon");
    public static final TagKey<Item> ARMOR = tag("doria_consecration_armor");
    public static final TagKey<Item> TOOL = tag("doria_consecration_tool");

    /**
     * Any one of these actions makes a stack a tool, which covers digging items that extend none
     * of the listed classes.
     */
    private static final Set<ToolAction> DIG_ACTIONS = Set.of(
            ToolActions.AXE_DIG, ToolActions.HOE_DIG, ToolActions.PICKAXE_DIG,
            ToolActions.SHOVEL_DIG, ToolActions.SHEARS_DIG);

    private DoriaRelicClassifier() {}

    public static DoriaRelicType classify(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41613_() != 1) return DoriaRelicType.INELIGIBLE;
        if (stack.m_204117_(DENIED)) return DoriaRelicType.DENIED;
        if (stack.m_204117_(WEAPON)) return DoriaRelicType.WEAPON;
        if (stack.m_204117_(ARMOR)) return DoriaRelicType.ARMOR;
        if (stack.m_204117_(TOOL)) return DoriaRelicType.TOOL;
        return classifyStructure(stack);
    }

    static DoriaRelicType classifyStructure(ItemStack stack) {
        var item = stack.m_41720_();
        // Consecration items can never become relics themselves, even through the dig-action
        // check.
        if (item instanceof DoriaConsecrationItem) return DoriaRelicType.INELIGIBLE;
        if (item instanceof ArmorItem) return DoriaRelicType.ARMOR;
        // Axes are matched here, before the DiggerItem check, so an axe counts as a weapon even
        // though it also digs.
        if (item instanceof SwordItem || item instanceof TridentItem || item instanceof BowItem
                || item instanceof CrossbowItem || item instanceof AxeItem) return DoriaRelicType.WEAPON;
        if (item instanceof ShieldItem || item instanceof SpyglassItem || item instanceof DiggerItem
                || DIG_ACTIONS.stream().anyMatch(((IForgeItemStack) stack)::canPerformAction))
            return DoriaRelicType.TOOL;
        return DoriaRelicType.INELIGIBLE;
    }

    public static String translationKey(DoriaRelicType type) {
        // For example, WEAPON gives gui.fantasyweapons.doria.relic.type.weapon.
        return "gui.fantasyweapons.doria.relic.type." + type.name().toLowerCase();
    }

    public static ResourceLocation registryName(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    private static TagKey<Item> tag(String path) {
        // Every tag sits in the fantasyweapons namespace; for example, WEAPON resolves to
        // fantasyweapons:doria_consecration_weapon.
        return TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, new ResourceLocation("fantasyweapons", path));
    }
}
