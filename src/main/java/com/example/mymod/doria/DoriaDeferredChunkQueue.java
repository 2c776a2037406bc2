package com.example.mymod.doria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Holds chunk positions waiting to be processed, packed as longs in a LinkedHashSet, so a chunk
 * queued twice appears only once and draining follows first-enqueue order.
 */
final class DoriaDeferredChunkQueue {
    private final Set<Long> pending = new LinkedHashSet<>();

    void enqueue(ChunkPos pos) {
        pending.add(pos.m_45588_());
    }

    /**
     * For example, with five chunks queued and a maximum of 3, the first three are returned and
     * two remain; a maximum of zero or less returns an empty list and leaves the queue untouched.
     */
    List<ChunkPos> drain(int maximum) {
        if (maximum <= 0 || pending.isEmpty()) {
            return List.of();
        }
        // Takes up to maximum chunks in insertion order and removes them from the queue.
        List<ChunkPos> drained = new ArrayList<>(Math.min(maximum, pending.size()));
        Iterator<Long> iterator = pending.iterator();
        while (iterator.hasNext() && drained.size() < maximum) {
            drained.add(new ChunkPos(iterator.next()));
            iterator.remove();
        }
        return drained;
    }

    boolean isEmpty() {
        return pending.isEmpty();
    }

    int size() {
        return pending.size();
    }
}
