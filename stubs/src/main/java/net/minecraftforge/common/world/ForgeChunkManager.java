// Stand-in for Forge 47's net.minecraftforge.common.world.ForgeChunkManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Keeps the chunks that mods force loaded, per level and per (mod, owner). */
public class ForgeChunkManager {
    private record Ticket(String modId, Object owner, int x, int z, boolean ticking) {
    }

    private static final Map<ResourceKey<Level>, Set<Ticket>> FORCED = new HashMap<>();

    /** Adds or removes the owner's ticket on chunk (x, z); true when that changed the tickets. */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        // Only records tickets in this map; Forge also registers them with the level's chunk
        // source, which loads the chunk, and saves them with the level.
        synchronized (FORCED) {
            Set<Ticket> tickets = FORCED.computeIfAbsent(level.m_46472_(), k -> new HashSet<>());
            Ticket ticket = new Ticket(modId, owner.m_20148_(), chunkX, chunkZ, ticking);
            return add ? tickets.add(ticket) : tickets.remove(ticket);
        }
    }
}
