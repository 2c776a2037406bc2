// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistry (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * The one store of a registry (a MappedRegistry, so the game's Registry calls reach it too):
 * names to values and back, in registration order. There is one store per registry key
 * ({@link #of}); ForgeRegistries' constants are such stores, and the DeferredRegisters fill them
 * when their RegisterEvent is posted.
 */
public class ForgeRegistry<V> extends MappedRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();
    /** Minecraft's defaulted registries and the name they fall back to. */
    private static final Map<String, String> DEFAULTS = Map.of(
            "minecraft:item", "minecraft:air",
            "minecraft:block", "minecraft:air",
            "minecraft:entity_type", "minecraft:pig");

    @Nullable
    private final ResourceLocation defaultKey;
    private ForgeTagManager<V> tags;

    /**
     * Only items, blocks and entity types get a fallback name here, taken from a fixed map; Forge
     * takes a registry's default from how that registry was built.
     */
    private ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        super(key);
        String fallback = DEFAULTS.get(key.m_135782_().toString());
        this.defaultKey = fallback == null ? null : new ResourceLocation(fallback);
    }

    /** The store of the registry named by {@code registryKey}, made on first use. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> registryKey) {
        synchronized (REGISTRIES) {
            return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(registryKey.m_135782_(), loc -> new ForgeRegistry<>(registryKey));
        }
    }

    /** Every store made so far, in the order they were made. */
    public static Collection<ForgeRegistry<?>> all() {
        synchronized (REGISTRIES) {
            return List.copyOf(REGISTRIES.values());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) m_123023_();
    }

    @Override
    public ResourceLocation getRegistryName() {
        return m_123023_().m_135782_();
    }

    /** Registers; a name or a value can be registered once only. (getValue/getKey of Minecraft's defaulted registries fall back to their default.) */
    @Override
    public synchronized Holder.Reference<V> register(ResourceKey<V> entryKey, V value) {
        ResourceLocation name = entryKey.m_135782_();
        if (value == null) {
            throw new IllegalArgumentException("Can't register a null value under " + name + " in " + getRegistryName());
        }
        V old = m_7745_(name);
        if (old != null && old != value) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + getRegistryName());
        }
        ResourceLocation oldName = m_7981_(value);
        if (oldName != null && !oldName.equals(name)) {
            throw new IllegalStateException("The object " + value + " is already registered as " + oldName + " in "
                    + getRegistryName() + ", can't register it as " + name);
        }
        return super.register(entryKey, value);
    }

    @Override
    public void register(String name, V value) {
        // A name with no namespace gets minecraft here, as plain ResourceLocation parsing gives
        // it; Forge first prefixes the namespace of the mod being loaded.
        register(new ResourceLocation(name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        register(ResourceKey.m_135785_(m_123023_(), name), value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return m_7804_(name);
    }

    @Override
    public boolean containsValue(V value) {
        return m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return m_6566_().isEmpty();
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation name) {
        V v = m_7745_(name);
        return v == null && defaultKey != null ? m_7745_(defaultKey) : v;
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        ResourceLocation name = m_7981_(value);
        return name == null ? defaultKey : name;
    }

    @Override
    public synchronized Collection<V> getValues() {
        List<V> out = new ArrayList<>();
        for (ResourceLocation name : m_6566_()) {
            out.add(m_7745_(name));
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (ResourceLocation name : m_6566_()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(m_123023_(), name), m_7745_(name)));
        }
        return Collections.unmodifiableSet(out);
    }

    @Override
    public synchronized ITagManager<V> tags() {
        if (tags == null) {
            tags = new ForgeTagManager<>(this);
        }
        return tags;
    }

    /** The values in registration order. */
    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
