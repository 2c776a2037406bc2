/*
 * Defines the charm item and keeps each stack's NBT in one shape, since that NBT is the state it
 * shares with GuardianCharmHandler and GuardianCharmCursorState. The inventory callback m_6883_
 * and the use callback m_7203_ both assign an instance id through GuardianCharmIdentity and fold
 * legacy cooldown keys into the single cooldown field. Using the charm either activates it or,
 * while its cooldown still runs, opens the catalysis screen. The tooltip is built from fixed keys,
 * and some lines change with the viewing player's attunement levels, which are read through
 * ConceptDeconstructionService. The m_5812_ flag is true only while no cooldown end is stored.
 */
package com.example.mymod.charm;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Guardian Charm item; keeps its instance id and cooldown in the stack's NBT. */
public class GuardianCharm extends Item {
/**
 * Concept entry id that hasAttunement passes to ConceptDeconstructionService; every attunement
 * check in this class goes through it.
 */
public static final String CONCEPT_ENTRY_ID = "fantasyweapons:guardian_charm";
    public GuardianCharm(Properties properties) { super(properties); }

    /**
     * Does nothing when level.f_46443_ is set. Otherwise it rewrites the same Unique marker and
     * normalizes the id and cooldown. ensureInstanceId returns an existing id unchanged, so
     * repeated calls write the id only once.
     */
    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (level.f_46443_) return;
        stack.m_41784_().m_128359_("Unique", "guardian_charm");
        GuardianCharmIdentity.ensureInstanceId(stack);
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
        // Only a carrying server player lets an expired cooldown be cleared.
        if (entity instanceof ServerPlayer player) GuardianCharmIdentity.clearExpiredCooldown(stack, GuardianCharmHandler.universalGameTime(player));
    }

    /**
     * When level.f_46443_ is set, returns the m_19090_ holder without touching the stack. For a
     * ServerPlayer it normalizes identity and cooldown, then compares universal game time with the
     * stored cooldown end. Only a charm with zero remaining cooldown and no charm already active
     * reaches activate.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (player instanceof ServerPlayer serverPlayer) {
            GuardianCharmIdentity.ensureInstanceId(stack);
            GuardianCharmIdentity.migrateLegacyCooldown(stack);
            // The stored end uses the same clock, so both values must come from universalGameTime.
            // For example, now 1000 and an end of 1400 leave 400 ticks, which routes the use to
            // the catalysis screen.
            long now = GuardianCharmHandler.universalGameTime(serverPlayer);
            long cooldownUntil = GuardianCharmIdentity.getCooldownUntil(stack);
            // Checked before the cooldown so that, while a charm is active, only the bound charm
            // with remaining cooldown opens the catalysis screen. Any other stack gets the
            // already_active message and the m_19100_ holder instead of activating.
            if (GuardianCharmHandler.isActive(player)) {
                if (GuardianCharmHandler.isActiveBoundCharm(player, stack) && GuardianCharmRules.remainingCooldown(now, cooldownUntil) > 0L) {
                    GuardianCharmHandler.openCatalysisScreen(serverPlayer, stack); return InteractionResultHolder.m_19090_(stack);
                }
                player.m_5661_(Component.m_237115_("message.fantasyweapons.guardian_charm.already_active"), true); return InteractionResultHolder.m_19100_(stack);
            }
            if (GuardianCharmRules.remainingCooldown(now, cooldownUntil) > 0L) { GuardianCharmHandler.openCatalysisScreen(serverPlayer, stack); return InteractionResultHolder.m_19090_(stack); }
            GuardianCharmHandler.activate(serverPlayer, stack);
            player.m_5661_(Component.m_237115_("message.fantasyweapons.guardian_charm.activated"), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // A player that is not a ServerPlayer gets the m_19100_ holder, and the stack is left
        // unchanged.
        return InteractionResultHolder.m_19100_(stack);
    }


    /**
     * Chooses one of two layouts from the shift state that ClientTooltipContext reports. The
     * player it supplies may be null, and both helpers then fall back to the lines shown without
     * attunements.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        Player player = ClientTooltipContext.getPlayer();
        if (ClientTooltipContext.hasShiftDown()) appendDetailedTooltip(tooltip, player);
        else appendCompactTooltip(tooltip, player);
    }

    /**
     * Compact layout with three sections (guardian, suppression, resurgence) separated by blank
     * literal lines, ending with a hint that names the Shift key. Attunement 3 switches the
     * swiftness and resistance values to their .third keys, attunement 2 switches the suppression
     * line and attunement 6 switches the cooldown line.
     */
    private static void appendCompactTooltip(List<Component> tooltip, Player player) {
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.guardian").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.guardian.summary").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(tooltipLine("life", ChatFormatting.GREEN));
        // Computed once and reused, so the swiftness and resistance values always switch together.
        boolean squired = player != null && hasAttunement(player, 3);
        tooltip.add(tooltipLine("swiftness",
                squired ? "swiftness.value.third" : "swiftness.value", ChatFormatting.AQUA));
        tooltip.add(tooltipLine("resistance",
                squired ? "resistance.value.third" : "resistance.value", ChatFormatting.BLUE));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(
                Component.m_237115_("tooltip.fantasyweapons.guardian_charm.suppression")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(
                Component.m_237115_("tooltip.fantasyweapons.guardian_charm.suppression.summary")
                        .m_130940_(ChatFormatting.GRAY));
        // The .fourth and .fifth keys follow GuardianCharmRules.suppressionThreshold, which is 4
        // with the second attunement and 5 without it.
        tooltip.add(Component.m_237115_(player != null
                        && hasAttunement(player, 2)
                        ? "tooltip.fantasyweapons.guardian_charm.suppression.fourth"
                        : "tooltip.fantasyweapons.guardian_charm.suppression.fifth")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.resurgence")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.resurgence.summary")
                .m_130940_(ChatFormatting.GRAY));
        // Attunement 6 chooses the .sixth variant of the resurgence cooldown line, shown in dark
        // gray like the other footnotes.
        tooltip.add(Component.m_237115_(player != null
                        && hasAttunement(player, 6)
                        ? "tooltip.fantasyweapons.guardian_charm.resurgence.cooldown.sixth"
                        : "tooltip.fantasyweapons.guardian_charm.resurgence.cooldown")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.guardian_charm.shift",
                Component.m_237113_("Shift").m_130940_(ChatFormatting.YELLOW))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Detailed layout shown while Shift is held. The only line that varies is the suppression
     * part, where attunement 5 swaps both the fifth and area lines to their .empowered keys.
     */
    private static void appendDetailedTooltip(List<Component> tooltip, Player player) {
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.details")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.bound")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.slow")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.suppression")
                .m_130940_(ChatFormatting.YELLOW));
        // A single attunement-5 check drives both lines, so they never disagree about the
        // empowered state.
        boolean guardian = player != null && hasAttunement(player, 5);
        tooltip.add(Component.m_237115_(guardian
                        ? "tooltip.fantasyweapons.guardian_charm.detail.fifth.empowered"
                        : "tooltip.fantasyweapons.guardian_charm.detail.fifth")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(guardian
                        ? "tooltip.fantasyweapons.guardian_charm.detail.area.empowered"
                        : "tooltip.fantasyweapons.guardian_charm.detail.area")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.exception")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.resurgence")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.buffs")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.catalysis")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Shorthand in which the value key is the label key plus ".value". For example, "life" yields
     * tooltip.fantasyweapons.guardian_charm.life followed by
     * tooltip.fantasyweapons.guardian_charm.life.value.
     */
    private static Component tooltipLine(String key, ChatFormatting valueStyle) {
        return tooltipLine(key, key + ".value", valueStyle);
    }

    /**
     * Puts the label in valueStyle and appends the value in gray. Both keys get the
     * tooltip.fantasyweapons.guardian_charm. prefix, so callers pass only suffixes.
     */
    private static Component tooltipLine(String key, String valueKey, ChatFormatting valueStyle) {
        return Component.m_237115_("tooltip.fantasyweapons.guardian_charm." + key)
                .m_130940_(valueStyle)
                .m_7220_(Component.m_237115_("tooltip.fantasyweapons.guardian_charm." + valueKey)
                        .m_130940_(ChatFormatting.GRAY));
    }

    @Override public boolean m_5812_(ItemStack stack) {
        return isAwake(stack);
    }

    /**
     * getCooldownUntil returns 0 when the key is absent or when the stored value is zero or
     * negative. An elapsed end that has not yet been cleared still counts as not awake until
     * clearExpiredCooldown removes it during a ServerPlayer's m_6883_ call.
     */
    static boolean isAwake(ItemStack stack) {
        return GuardianCharmIdentity.getCooldownUntil(stack) <= 0L;
    }

    /**
     * Returns whether the given attunement level of CONCEPT_ENTRY_ID is active for the player;
     * each tooltip variant above depends on this.
     */
    public static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, attunement);
    }
}
