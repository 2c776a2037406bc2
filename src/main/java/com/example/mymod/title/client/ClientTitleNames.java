/*
 * Keeps a client-side title per player UUID and puts it before that player's name whenever the
 * name is formatted. accept stores or clears a title and asks the matching player in the current
 * level, if there is one, to refresh its name so the change shows at once. The map is cleared on
 * logout, so titles do not carry into the next connection.
 */
package com.example.mymod.title.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientTitleNames {
    private static final Map<UUID, Component> TITLES = new HashMap<>();

    private ClientTitleNames() {
    }

    public static void accept(UUID playerId, Component title) {
        // A null title removes the entry, so that player's name loses its prefix.
        if (title == null) TITLES.remove(playerId);
        else TITLES.put(playerId, title);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Player player = minecraft.f_91073_.m_46003_(playerId);
        if (player != null) player.refreshDisplayName();
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        Player player = event.getEntity();
        // Acts only when m_9236_().f_46443_ is true; the title is copied with m_6881_ before the
        // space and the name are appended.
        if (!player.m_9236_().f_46443_) return;
        Component title = TITLES.get(player.m_20148_());
        if (title != null && event.getDisplayname() != null)
            event.setDisplayname(title.m_6881_().m_130946_(" ").m_7220_(event.getDisplayname()));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TITLES.clear();
    }
}
