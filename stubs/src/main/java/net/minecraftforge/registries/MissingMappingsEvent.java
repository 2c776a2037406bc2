// Stand-in for Forge 47's net.minecraftforge.registries.MissingMappingsEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted when saved ids name entries that are no longer registered; handlers may remap them. */
public class MissingMappingsEvent extends Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(Collection<Mapping<?>> mappings) {
        this.mappings = List.copyOf(mappings);
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings) {
            if (m.registry.getRegistryName().equals(registryKey.m_135782_()) && m.key.m_135827_().equals(namespace)) {
                out.add((Mapping<T>) m);
            }
        }
        return out;
    }

    public enum Action {
        DEFAULT,
        IGNORE,
        WARN,
        FAIL,
        REMAP
    }

    /**
     * Only remap changes the action here, so IGNORE, WARN and FAIL are never set; Forge's Mapping
     * also offers ignore, warn and fail.
     */
    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T target) {
            if (target == null) {
                throw new IllegalArgumentException("Cannot remap " + key + " to null");
            }
            this.target = target;
            this.action = Action.REMAP;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }
}
