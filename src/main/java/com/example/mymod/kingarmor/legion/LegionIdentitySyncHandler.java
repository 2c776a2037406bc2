/*
 * Sends each client legion guard identity as it starts and stops tracking a guard. The packet goes
 * to that one ServerPlayer through ModMessages. It fires for a skeleton that passes
 * LegionRelations.isGuard and has OwnerUUID. It carries the skeleton's m_19879_ id, the owner
 * UUID, and a flag that is false on start and true on stop.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncLegionIdentityPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionIdentitySyncHandler {
    private LegionIdentitySyncHandler() {
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A guard without OwnerUUID sends nothing at either event, so start and stop packets pair
        // up while the owner entry stays the same.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Skeleton guard)
                || !LegionRelations.isGuard(guard)
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }
        ModMessages.sendToPlayer(new SyncLegionIdentityPacket(guard.m_19879_(),
                guard.getPersistentData().m_128342_("OwnerUUID"), false), player);
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Skeleton guard)
                || !LegionRelations.isGuard(guard)
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }
        // Same entity id and owner as the start packet; only the final flag differs.
        ModMessages.sendToPlayer(new SyncLegionIdentityPacket(guard.m_19879_(),
                guard.getPersistentData().m_128342_("OwnerUUID"), true), player);
    }
}
