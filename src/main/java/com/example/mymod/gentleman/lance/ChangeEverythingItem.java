/*
 * Defines a single-stack epic sword on the netherite tier whose damage is always written back as
 * zero and whose client rendering comes from the lance renderer. The tooltip reads a count from
 * LanceClient and adds a banner line only in detailed mode.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.gentleman.lance.client.LanceItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Unbreakable, fire-resistant epic sword item with a custom renderer and a tooltip showing
 * how many choices have been made.
 */
public final class ChangeEverythingItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID =
            "fantasyweapons:we_can_change_everything";

    public ChangeEverythingItem() {
        // Netherite tier with a 0 attack bonus and a -2.4 speed modifier; the chained properties
        // cap the stack size at 1 and set the rarity to EPIC.
        super(Tiers.NETHERITE, 0, -2.4F,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41486_()
                        .m_41497_(Rarity.EPIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(LanceItemRenderer.EXTENSIONS);
    }

    @Override public boolean m_41465_() { return false; }
    @Override public boolean m_8120_(ItemStack stack) { return true; }
    /**
     * Any damage value is ignored and 0 is stored instead, so wear never accumulates on the stack.
     */
    @Override public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }
    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        // The re-equip animation plays only on a slot change or when m_41720_ differs, so stacks
        // that differ only in data swap without it.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        // Returns the held stack unchanged; the level's f_46443_ flag decides the kind of result.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // Lines are added only when a level exists and its f_46443_ flag is set.
        if (level == null || !level.f_46443_) return;
        boolean detailed =
                LegendaryTooltip.summaryOrDetail(
                        tooltip, "tooltip.fantasyweapons.we_can_change_everything");
        int chosen = LanceClient.chosen();
        // The chosen count and a fixed 1 are the translation arguments; for example, 0 shows in
        // dark gray and 1 in light purple.
        tooltip.add(Component.m_237110_(
                        "tooltip.fantasyweapons.we_can_change_everything.chosen", chosen, 1)
                .m_130940_(chosen > 0 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
        // The banner line appears only when summaryOrDetail reported detailed mode.
        if (detailed) {
            tooltip.add(Component.m_237115_(
                            "tooltip.fantasyweapons.we_can_change_everything.banner")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
