/*
 * A banner item tied to one OldKingdomLegionKind; used on a block in a server level, it asks
 * EmberThroneDisplayHandler to place a legion banner of that kind. Its default stack carries the
 * Unbreakable tag, m_5812_ returns true for every stack, and the tooltip adds a kind-specific
 * line, a placement hint and the unbreakable line.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LegionVictoryBannerItem extends Item {
    private final OldKingdomLegionKind kind;

    public LegionVictoryBannerItem(OldKingdomLegionKind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public OldKingdomLegionKind kind() { return kind; }

    /**
     * Writes the tag into the given stack and returns that same stack.
     */
    public static ItemStack markSpecial(ItemStack stack) {
        stack.m_41784_().m_128379_("Unbreakable", true);
        return stack;
    }

    @Override public ItemStack m_7968_() { return markSpecial(super.m_7968_()); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Client-side use reports SUCCESS without placing anything; only the server asks the
        // handler.
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // CONSUME when the handler places the banner and FAIL when it refuses.
        return EmberThroneDisplayHandler.placeLegionBanner(level, context, kind)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    @Override public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The key ends with the kind's m_7912_ value, so each kind needs its own translation
        // entry.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.legion_victory_banner." + kind.m_7912_())
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.legion_victory_banner.place")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("item.unbreakable").m_130940_(ChatFormatting.BLUE));
    }
}
