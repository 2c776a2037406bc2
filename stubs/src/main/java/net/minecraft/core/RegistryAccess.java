// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess (plain replacement; the real game can't be had here).
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** registry */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }

    /** The registries a server holds: the data-driven ones it loaded and the built-in ones it hands on. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Collection<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.m_123023_(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            // The game's built-in registries (items, enchantments, ...) are in every registry access.
            for (Registry<?> builtIn : registry == null ? net.minecraftforge.registries.ForgeRegistry.all() : java.util.List.<Registry<?>>of()) {
                if (builtIn.m_123023_().equals(key)) {
                    registry = builtIn;
                }
            }
            return Optional.ofNullable((Registry<E>) registry);
        }
    }
}
