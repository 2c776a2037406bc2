// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.AxeItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamage, float attackSpeed, Item.Properties properties) {
        super(attackDamage, attackSpeed, tier, TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("mineable/axe")), properties);
    }
}
