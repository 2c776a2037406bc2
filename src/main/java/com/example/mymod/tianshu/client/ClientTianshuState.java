/*
 * Client-side cache of the latest TianshuStatePacket for each entity id. Each entry also keeps the
 * client game time the packet arrived and an estimated formation start time. update runs for each
 * received packet, and the local helpers read the entry for the client's own player. The
 * end-of-tick handler empties the cache when the level object changes and drops entries not
 * refreshed within 60 ticks.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuStatePacket;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientTianshuState {
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static ClientLevel lastLevel;

    private ClientTianshuState() {}

    public static void update(TianshuStatePacket packet) {
        // With no level, the receive time is 0.
        long now = Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        Entry previous = ENTRIES.get(packet.entityId());
        // -1 marks an entry with no active formation.
        long start = -1L;
        if (packet.formationActive()) {
            // If the same cast is still running, the earlier start is kept so the estimate does
            // not drift between updates.
            if (previous != null && previous.packet.formationActive() && previous.packet.castId().equals(packet.castId())) {
                start = previous.formationStartedAt;
            } else {
                // Back-computes the start assuming a 600-tick formation. Example: now 1000 with
                // 450 ticks left gives a start of 850; more than 600 left gives a start of now.
                start = now - Math.max(0, 600 - packet.remainingTicks());
            }
        }
        ENTRIES.put(packet.entityId(), new Entry(packet, now, start));
    }

    public static Entry get(int entityId) { return ENTRIES.get(entityId); }
    public static Collection<Entry> all() { return ENTRIES.values(); }

    public static Entry local() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : ENTRIES.get(mc.f_91074_.m_19879_());
    }

    public static boolean localFormationActive() {
        Entry entry = local();
        return entry != null && entry.packet.formationActive() && entry.packet.remainingTicks() > 0;
    }

    public static boolean localFormationGuarding() {
        Entry entry = local();
        return entry != null && entry.packet.formationActive() && entry.packet.formationGuarding() && entry.packet.remainingTicks() > 0;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            ENTRIES.clear();
            lastLevel = level;
        }
        if (level == null) return;
        long now = level.m_46467_();
        // Entries older than 60 ticks are dropped; the server's forced send every 20 ticks
        // normally refreshes an entry well within that window.
        ENTRIES.values().removeIf(e -> now - e.receivedAt > 60L);
    }

    public record Entry(TianshuStatePacket packet, long receivedAt, long formationStartedAt) {}
}
