/*
 * Item whose use can start a void walk through VoidWalkerStateHandler, end an active walk early
 * when a manual return is allowed, or send a translated message saying why neither happened. The
 * overridden m_6883_ writes a "Unique" string of "void" into the stack's tag whenever that key is
 * absent. The tooltip passes the void_walker key to LegendaryTooltip.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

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

public class VoidWalker extends Item {
    public VoidWalker(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes only when there is no tag or the "Unique" key is missing, so an existing value is
        // never overwritten on later calls.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "void");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is true the method returns before any state check, so the activation
        // logic below runs only where the player can be a ServerPlayer.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // During a walk, using the item tries a manual return. If requestReturn refuses because
        // attunement 2 or 6 is missing, the player gets the already_active message instead.
        if (VoidWalkerStateHandler.isActive(player)) {
            if (VoidWalkerStateHandler.requestReturn(serverPlayer)) {
                return InteractionResultHolder.m_19092_(stack, false);
            }
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.already_active"));
            return InteractionResultHolder.m_19100_(stack);
        }

        int cooldownTicks = VoidWalkerStateHandler.remainingCooldownTicks(player);
        // Either the stored cooldown timer or the item cooldown from m_36335_ blocks use. When
        // only the item cooldown applies, cooldownTicks is 0 and the message still shows 1.
        if (cooldownTicks > 0 || player.m_36335_().m_41519_(this)) {
            player.m_213846_(Component.m_237110_(
                "message.fantasyweapons.void_walker.cooldown",
                Math.max(1, (cooldownTicks + 19) / 20)
            ));
            return InteractionResultHolder.m_19100_(stack);
        }
        // startManual also checks spectator mode and the action lock, which are not tested above.
        if (!VoidWalkerStateHandler.startManual(serverPlayer)) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.unavailable"));
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.void_walker");
    }
}
