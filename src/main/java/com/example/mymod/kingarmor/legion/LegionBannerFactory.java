/*
 * Builds banner item stacks for legions. The base item follows the definition's dye colour, and
 * the patterns are written as a list under BlockEntityTag.Patterns, with each entry holding a
 * pattern code and a dye id. The expedition banner uses a fixed four-layer design on the item that
 * the switch maps to WHITE.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LegionBannerFactory {
    private LegionBannerFactory() {
    }

    /**
     * Looks up the definition for the type and hands it to the definition overload.
     */
    public static ItemStack create(LegionType legionType) {
        return create(LegionDefinitions.get(legionType));
    }

    public static ItemStack createExpeditionBanner() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        ListTag patterns = new ListTag();
        // Layers are stored in this order, which is the order the banner draws them, so the first
        // is the bottom layer.
        addPattern(patterns, "gra", DyeColor.LIGHT_GRAY);
        addPattern(patterns, "bo", DyeColor.BLACK);
        addPattern(patterns, "mc", DyeColor.LIGHT_GRAY);
        addPattern(patterns, "flo", DyeColor.GRAY);
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    static ItemStack create(LegionDefinition definition) {
        ItemStack banner = new ItemStack(bannerItem(definition.bannerColor()));
        ListTag patterns = new ListTag();
        // Patterns keep the definition's order, and an empty list gives a plain banner in the base
        // colour.
        for (LegionDefinition.BannerPattern pattern : definition.bannerPatterns()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Pattern", pattern.pattern());
            entry.m_128405_("Color", pattern.color().m_41060_());
            patterns.add(entry);
        }
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    private static void addPattern(ListTag patterns, String pattern, DyeColor color) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Pattern", pattern);
        entry.m_128405_("Color", color.m_41060_());
        patterns.add(entry);
    }

    private static Item bannerItem(DyeColor color) {
        // The switch covers all sixteen DyeColor values, so it needs no default; a new constant
        // would fail to compile here.
        return switch (color) {
            case WHITE -> Items.f_42660_;
            case ORANGE -> Items.f_42661_;
            case MAGENTA -> Items.f_42662_;
            case LIGHT_BLUE -> Items.f_42663_;
            case YELLOW -> Items.f_42664_;
            case LIME -> Items.f_42665_;
            case PINK -> Items.f_42666_;
            case GRAY -> Items.f_42667_;
            case LIGHT_GRAY -> Items.f_42668_;
            case CYAN -> Items.f_42669_;
            case PURPLE -> Items.f_42670_;
            case BLUE -> Items.f_42671_;
            case BROWN -> Items.f_42672_;
            case GREEN -> Items.f_42673_;
            case RED -> Items.f_42727_;
            case BLACK -> Items.f_42728_;
        };
    }
}
