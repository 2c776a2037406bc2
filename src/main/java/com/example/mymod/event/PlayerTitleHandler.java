/*
 * Prefixes each server player's chat and tab-list name with a title from PlayerTitleService and
 * keeps it current. The title is refreshed on login, respawn, equipment change, earned
 * advancements and every 100 ticks. The two name-format events put the decorated title and a space
 * in front of the name. At login the player's name is broadcast and other players' names are sent
 * to them; logout clears the service's per-player state.
 */
package com.example.mymod.event;

import com.example.mymod.title.PlayerTitleService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PlayerTitleHandler {
    private PlayerTitleHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login, equipment change, advancements and the periodic tick refresh with true while
            // respawn passes false; what the flag changes is decided inside PlayerTitleService.
            PlayerTitleService.refresh(player, true);
            PlayerTitleService.broadcastName(player);
            // The refresh runs before the tab-list name is rebuilt, so the tab-list format handler
            // below sees the new title.
            player.refreshTabListName();
            PlayerTitleService.sendNamesTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, false);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && player.f_19797_ % 100 == 0) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // With no title the display name stays as the event gave it; otherwise it becomes
            // title, a space, then the current name, e.g. title "X" and name "Steve" give "X
            // Steve".
            PlayerTitleService.decoratedTitle(player)
                    .ifPresent(title -> event.setDisplayname(title.m_6881_().m_130946_(" ").m_7220_(event.getDisplayname())));
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The event's display name can be null here, so the player's own name is the fallback
            // before the title is prefixed.
            Component baseName = event.getDisplayName() != null ? event.getDisplayName() : player.m_7755_();
            PlayerTitleService.decoratedTitle(player)
                    .ifPresent(title -> event.setDisplayName(title.m_6881_().m_130946_(" ").m_7220_(baseName)));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No ServerPlayer check is made here, since only the entity's UUID is needed to drop the
        // state.
        PlayerTitleService.clearRuntimeState(event.getEntity().m_20148_());
    }
}
