/*
 * Keeps a client-side map from soldier entity id to owner UUID and the level time of the last
 * update. update adds or removes an entry, and isOwnedBy compares against the stored owner. A
 * client tick handler empties the map whenever no level is loaded. Every 100 level ticks it also
 * prunes stale entries.
 */
package com.example.mymod.kingarmor.legion.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientLegionIdentityRegistry {
    private record Entry(UUID ownerId, long lastSeenAt) {}

    private static final Map<Integer, Entry> IDENTITIES = new HashMap<>();

    private ClientLegionIdentityRegistry() {
    }

    public static void update(int soldierId, UUID ownerId, boolean remove) {
        if (remove) {
            IDENTITIES.remove(soldierId);
            return;
        }

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        // With no level loaded the entry is stamped 0, so the next prune treats it as old.
        long gameTime = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        IDENTITIES.put(soldierId, new Entry(ownerId, gameTime));
    }

    public static boolean isOwnedBy(int soldierId, UUID ownerId) {
        Entry entry = IDENTITIES.get(soldierId);
        // An id with no entry answers false rather than failing.
        return entry != null && entry.ownerId().equals(ownerId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            IDENTITIES.clear();
            return;
        }
        // Pruning runs only on level times that are multiples of 100, for example 1200 or 1300,
        // not every tick.
        if (minecraft.f_91073_.m_46467_() % 100L != 0L) {
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        // An entry is dropped only when both hold: the entity lookup by id finds nothing in the
        // level, and more than 100 ticks have passed since the last update.
        IDENTITIES.entrySet().removeIf(entry ->
                minecraft.f_91073_.m_6815_(entry.getKey()) == null && now - entry.getValue().lastSeenAt() > 100L);
    }
}
