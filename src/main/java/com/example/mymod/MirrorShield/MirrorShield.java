/*
 * Mirror shield item: a ShieldItem built with a durability of 3370 that tags each stack with a
 * "Unique" marker, adds the legendary tooltip text, and hands client rendering to
 * MirrorShieldRenderer.
 */
package com.example.mymod.MirrorShield;

import com.example.mymod.MirrorShield.client.MirrorShieldRenderer;
import com.example.mymod.client.LegendaryTooltip;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class MirrorShield extends ShieldItem {
    public MirrorShield(Item.Properties properties) {
        // 3370 is written into the properties before they reach the ShieldItem constructor.
        super(properties.m_41503_(3370));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes the marker only when the stack has no tag or no "Unique" key, so an existing
        // value, even a different one, is kept.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "mirror_shield");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The legendary text comes after the lines added by the parent class.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.mirror_shield");
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Every instance shares the single EXTENSIONS object, which creates its renderer lazily.
        consumer.accept(MirrorShieldRenderer.EXTENSIONS);
    }
}
