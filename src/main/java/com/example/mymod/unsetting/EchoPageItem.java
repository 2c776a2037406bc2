/*
 * Asks the encounter manager to open the trial when a server-side player uses the page; on success
 * it plays one sound, otherwise it sends the gate's checklist to the player's chat, then a yellow
 * line saying where the gate is, and plays a different sound. On the client, use does nothing
 * beyond building the returned result, and the tooltip always adds the same two lines.
 */
package com.example.mymod.unsetting;

import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * An Echo Page. Use it and the gate answers: either the trial opens, or it tells you,
 * in your chat, what you are still short of.
 */
public final class EchoPageItem extends Item {

    public EchoPageItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // openTrial alone decides the branch; the checklist is shown only when it returns
            // false, so a player who gets in never sees it.
            if (EmberThroneRoomManager.openTrial(sp)) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                        SoundSource.PLAYERS, 1.0f, 0.7f);
            } else {
                // Each checklist component goes out as its own chat message, in the order
                // UnsettingGate returns them.
                for (Component line : UnsettingGate.checklist(sp)) {
                    sp.m_213846_(line);
                }
                // Then where the gate is.
                sp.m_213846_(Component.m_237115_("unsetting.fantasyweapons.gate.where")
                        .m_130940_(ChatFormatting.YELLOW));
                // Same volume as the success sound but a higher second float, so the two outcomes
                // sound different.
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 1.0f, 0.8f);
            }
        }
        // The held stack is returned without being shrunk, so using the page never uses it up
        // here; the level's side flag is passed as the second argument.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.fantasyweapons.echo_page.lore")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.fantasyweapons.echo_page.kept")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
