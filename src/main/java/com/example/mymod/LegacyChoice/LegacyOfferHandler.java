/*
 * On every player login, decides whether to send the Legacy offer; the packet is built from
 * LegacyOffers.offer for that player and sent through ModMessages to that player alone.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenLegacyChoiceGuiPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Offers the Legacy choice on login to a player on a hardcore world who has not chosen yet.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LegacyOfferHandler {
    private LegacyOfferHandler() {}

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof pattern drops entities that are not server players, and the && chain
        // short-circuits, so hasChosen and offer run only when every earlier check has passed.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_9236_().m_6106_().m_5466_() && !LegacyOffers.hasChosen(player)) {
            ModMessages.sendToPlayer(new OpenLegacyChoiceGuiPacket(LegacyOffers.offer(player)), player);
        }
    }
}
