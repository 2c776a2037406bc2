/*
 * Keeps, per server, a lookup of sanctuary-mode consecration records, bucketed by dimension and by
 * every chunk their bounds cover. Point and area queries therefore only examine records that share
 * a chunk with the query. get builds an index lazily from DoriaConsecrationSavedData and caches it
 * in SERVER_INDEXES; rebuild replaces the cached index and clear forgets it. add and remove keep
 * records and the chunk buckets in step and prune empty buckets. Queries check each candidate's
 * exact bounds and use an examined set, so a record spanning several chunks is tested once.
 */
package com.example.mymod.doria;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Server-wide chunk-bucketed index over sanctuary consecration records.  The index for a
 * server is built from saved data on first access and maintained through add/remove.
 */
public final class DoriaSanctuaryIndex {
    /**
     * ConcurrentHashMap guards only the server-to-index map; each index's own HashMaps are
     * unsynchronised.
     */
    private static final Map<MinecraftServer, DoriaSanctuaryIndex> SERVER_INDEXES = new ConcurrentHashMap<>();

    /**
     * Only SANCTUARY-mode records are stored here, keyed by record ID.
     */
    private final Map<UUID, DoriaConsecrationRecord> records = new HashMap<>();
    /**
     * Maps dimension to chunk key to the IDs of records whose bounds touch that chunk. A record
     * appears under every key coveredChunks yields for its bounds.
     */
    private final Map<ResourceLocation, Map<Long, Set<UUID>>> byDimensionAndChunk = new HashMap<>();

    DoriaSanctuaryIndex() {
    }

    public static DoriaSanctuaryIndex get(MinecraftServer server) {
        // The index is built at most once per server until clear or rebuild replaces the entry.
        // Later saved-data changes reach it only through add, remove or rebuild.
        return SERVER_INDEXES.computeIfAbsent(server, ignored -> {
            DoriaSanctuaryIndex built = new DoriaSanctuaryIndex();
            built.rebuild(DoriaConsecrationSavedData.get(server).records());
            return built;
        });
    }

    public static void rebuild(MinecraftServer server) {
        DoriaSanctuaryIndex built = new DoriaSanctuaryIndex();
        built.rebuild(DoriaConsecrationSavedData.get(server).records());
        SERVER_INDEXES.put(server, built);
    }

    public static void clear(MinecraftServer server) {
        SERVER_INDEXES.remove(server);
    }

    /**
     * Both maps are cleared before re-adding, so records missing from the source disappear; add
     * skips non-sanctuary records.
     */
    void rebuild(Collection<DoriaConsecrationRecord> source) {
        records.clear();
        byDimensionAndChunk.clear();
        source.forEach(this::add);
    }

    public void add(DoriaConsecrationRecord record) {
        // Removing first clears buckets for the old bounds, so re-adding a record with changed
        // bounds or another mode leaves no stale chunks.
        remove(record.recordId());
        // Because of the removal above, a record switched away from SANCTUARY leaves the index
        // entirely.
        if (record.mode() != DoriaConsecrationMode.SANCTUARY) {
            return;
        }
        records.put(record.recordId(), record);
        Map<Long, Set<UUID>> dimension = byDimensionAndChunk.computeIfAbsent(record.dimension(), ignored -> new HashMap<>());
        for (long chunk : coveredChunks(record.bounds())) {
            dimension.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(record.recordId());
        }
    }

    public void remove(UUID recordId) {
        DoriaConsecrationRecord removed = records.remove(recordId);
        // Unknown IDs, including non-sanctuary records that were never stored, are a no-op.
        if (removed == null) return;
        Map<Long, Set<UUID>> dimension = byDimensionAndChunk.get(removed.dimension());
        if (dimension == null) return;
        for (long chunk : coveredChunks(removed.bounds())) {
            Set<UUID> ids = dimension.get(chunk);
            if (ids == null) continue;
            ids.remove(recordId);
            // Empty sets and dimensions are pruned so later lookups hit a null bucket and return
            // early.
            if (ids.isEmpty()) dimension.remove(chunk);
        }
        if (dimension.isEmpty()) byDimensionAndChunk.remove(removed.dimension());
    }

    public Optional<DoriaConsecrationRecord> findAt(ResourceLocation dimension, int x, int z) {
        Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
        if (chunks == null) return Optional.empty();
        // x >> 4 rounds toward negative infinity, so block -1 maps to chunk -1 and block 17 to
        // chunk 1.
        Set<UUID> ids = chunks.get(chunkKey(x >> 4, z >> 4));
        if (ids == null) return Optional.empty();
        for (UUID id : ids) {
            DoriaConsecrationRecord record = records.get(id);
            // A chunk may hold records whose bounds miss the point. The first containing record in
            // HashSet order is returned, so if two stored bounds both contain the point, which one
            // wins is unspecified.
            if (record != null && record.bounds().contains(x, z)) return Optional.of(record);
        }
        return Optional.empty();
    }

    public boolean overlaps(ResourceLocation dimension, DoriaBounds bounds) {
        return overlapsExcept(dimension, bounds, null);
    }

    public boolean overlapsExcept(ResourceLocation dimension, DoriaBounds bounds, UUID excludedId) {
        Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
        if (chunks == null) return false;
        Set<UUID> examined = new HashSet<>();
        for (long chunk : coveredChunks(bounds)) {
            Set<UUID> ids = chunks.get(chunk);
            if (ids == null) continue;
            for (UUID id : ids) {
                // A null excludedId never equals an ID, so overlaps checks every record. examined
                // ensures each record's bounds are compared once.
                if (id.equals(excludedId) || !examined.add(id)) continue;
                DoriaConsecrationRecord record = records.get(id);
                if (record != null && record.bounds().overlaps(bounds)) return true;
            }
        }
        return false;
    }

    public java.util.Set<DoriaConsecrationRecord> findIntersecting(ResourceLocation dimension, DoriaBounds bounds) {
        Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
        if (chunks == null) return Set.of();
        Set<UUID> examined = new HashSet<>();
        Set<DoriaConsecrationRecord> matches = new java.util.LinkedHashSet<>();
        for (long chunk : coveredChunks(bounds)) {
            Set<UUID> ids = chunks.get(chunk);
            if (ids == null) continue;
            for (UUID id : ids) {
                if (!examined.add(id)) continue;
                DoriaConsecrationRecord record = records.get(id);
                if (record != null && record.bounds().overlaps(bounds)) matches.add(record);
            }
        }
        return matches;
    }

    int candidateCount(ResourceLocation dimension, int x, int z) {
        Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
        if (chunks == null) return 0;
        // Counts the IDs bucketed in the point's chunk before any bounds check, so it can exceed
        // the number of records that actually contain the point.
        return chunks.getOrDefault(chunkKey(x >> 4, z >> 4), Set.of()).size();
    }

    public int indexedRecordCount() {
        return records.size();
    }

    /**
     * Both chunk ranges are inclusive: minX 0 with maxX 31 covers chunks 0 and 1, while 0..15
     * covers only chunk 0. The result holds one key per chunk column and row spanned.
     */
    static Set<Long> coveredChunks(DoriaBounds bounds) {
        Set<Long> chunks = new java.util.LinkedHashSet<>();
        for (int chunkX = bounds.minX() >> 4; chunkX <= (bounds.maxX() >> 4); chunkX++) {
            for (int chunkZ = bounds.minZ() >> 4; chunkZ <= (bounds.maxZ() >> 4); chunkZ++) {
                chunks.add(chunkKey(chunkX, chunkZ));
            }
        }
        return chunks;
    }

    private static long chunkKey(int x, int z) {
        // x fills the low 32 bits and z the high 32. Masking stops a negative x from
        // sign-extending over z: x -1, z 0 gives 0x00000000FFFFFFFF rather than -1.
        return ((long) x & 0xFFFF_FFFFL) | (((long) z & 0xFFFF_FFFFL) << 32);
    }
}
