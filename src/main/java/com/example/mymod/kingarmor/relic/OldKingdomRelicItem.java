/*
 * Item whose only added behaviour is one gray tooltip line, translated from the key passed at
 * construction, so a single class serves every relic that differs only in its description.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Plain relic item with a single descriptive tooltip line. */
public class OldKingdomRelicItem extends Item {
    /**
     * Translation key, fixed per item instance.
     */
    private final String tooltipKey;

    public OldKingdomRelicItem(Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GRAY));
    }
}
