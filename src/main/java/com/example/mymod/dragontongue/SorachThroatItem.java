/*
 * Defines the throat item. Its fixed properties are set once in the constructor. Its display name
 * can change with wall-clock time. A client hook supplies the shared staff pose, and the tooltip
 * is filled from one translation key.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.dragontongue.client.DragonStaffPose;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/** The throat: a single, fireproof, epic item held with the staff pose. */
public final class SorachThroatItem extends Item {
    public SorachThroatItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41486_()
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        MutableComponent name = Component.m_237115_(this.m_5671_(stack));
        // When DragonSeries.wholeHere is set, the name string goes to DragonSeries.name with the
        // current millisecond clock, so the result can differ between calls. Otherwise the plain
        // component gets one fixed text colour.
        return DragonSeries.wholeHere
                ? DragonSeries.name(name.getString(), System.currentTimeMillis())
                : name.m_130938_(style -> style.m_131148_(TextColor.m_131266_(0xFFAA00)));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Supplies the shared DragonStaffPose.EXTENSIONS object as this item's client extensions.
        consumer.accept(DragonStaffPose.EXTENSIONS);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack old, ItemStack fresh, boolean slot) {
        // Returns true when the slot changed or the item type differs. Swapping between two stacks
        // of this same item in one slot returns false, so no re-equip animation plays.
        return slot || old.m_41720_() != fresh.m_41720_();
    }

    /** Right click does nothing by itself; the stack passes through untouched. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.sorach_throat");
    }
}
