// Stand-in for Forge 47's net.minecraftforge.registries.ForgeTagManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** The tags of one registry: a tag holds the registered values whose ids the game's tag store lists for it. */
public class ForgeTagManager<V> implements ITagManager<V> {
    private final ForgeRegistry<V> registry;

    ForgeTagManager(ForgeRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ITag<V> getTag(TagKey<V> name) {
        return new Tag<>(name, registry);
    }

    @Override
    public TagKey<V> createTagKey(ResourceLocation location) {
        return new TagKey<>(registry.getRegistryKey(), location);
    }

    /** A tag read as it is now: its ids from the tag store, in order, that name registered values. */
    private record Tag<V>(TagKey<V> key, ForgeRegistry<V> registry) implements ITag<V> {
        private List<V> values() {
            List<V> out = new ArrayList<>();
            for (ResourceLocation id : TagStore.values(key)) {
                if (registry.containsKey(id)) {
                    out.add(registry.getValue(id));
                }
            }
            return out;
        }

        @Override
        public TagKey<V> getKey() {
            return key;
        }

        @Override
        public boolean isEmpty() {
            return values().isEmpty();
        }

        @Override
        public boolean contains(V value) {
            ResourceLocation id = registry.containsValue(value) ? registry.getKey(value) : null;
            return id != null && TagStore.contains(key, id);
        }

        @Override
        public Stream<V> stream() {
            return values().stream();
        }

        @Override
        public Iterator<V> iterator() {
            return values().iterator();
        }
    }
}
