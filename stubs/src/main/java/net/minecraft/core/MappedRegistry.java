// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry (plain replacement; the real game can't be had here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Puts the value under the key (replacing what was there) and gives its holder. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no frozen check, so registering works at any time and replaces an entry; the
        // game throws once a registry is frozen.
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        Holder.Reference<T> old = byLocation.put(entryKey.m_135782_(), holder);
        if (old != null) byValue.remove(old.m_203334_());
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    @Override
    public Iterator<T> iterator() {
        // Order follows the IdentityHashMap and is unspecified, not the registration order the
        // game iterates in.
        return new ArrayList<>(byValue.keySet()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
