// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, kept in memory for the life of the level. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage() {
    }

    /** computeIfAbsent: the data of that name, made new when there is none */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T known = m_164858_(load, name);
        if (known != null) {
            return known;
        }
        T made = create.get();
        m_164855_(name, made);
        return made;
    }

    /** get */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        // Ignores load: only data set earlier comes back, while the game reads a missing name from
        // the world's data file.
        return (T) cache.get(name);
    }

    /** set */
    public synchronized void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }
}
