// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (plain replacement; the real game can't be had here).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** key: this registry's own key */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get: null when nothing is registered under the id */
    T m_7745_(ResourceLocation id);

    /** getKey: null for an unregistered value */
    ResourceLocation m_7981_(T value);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** getHolder */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** getHolderOrThrow */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(
                () -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** stream */
    default Stream<T> m_123024_() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** register(registry, id, value) */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        return m_194579_(registry, ResourceKey.m_135785_(registry.m_123023_(), id), value);
    }

    /** register(registry, key, value) */
    static <V, T extends V> T m_194579_(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
