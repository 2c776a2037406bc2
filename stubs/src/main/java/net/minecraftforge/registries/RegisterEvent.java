// Stand-in for Forge 47's net.minecraftforge.registries.RegisterEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus once per registry; what is registered through it goes into that registry's store. */
public class RegisterEvent extends Event implements IModBusEvent {
    /**
     * Forge's event also offers getForgeRegistry and getVanillaRegistry, which are absent here.
     */
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this(registryKey, ForgeRegistry.of(castKey(registryKey)));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    private boolean isFor(ResourceKey<?> key) {
        return key.m_135782_().equals(registryKey.m_135782_());
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (isFor(key)) {
            ((ForgeRegistry<T>) registry).register(name, valueSupplier.get());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (isFor(key)) {
            ForgeRegistry<T> store = (ForgeRegistry<T>) registry;
            consumer.accept(store::register);
        }
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation key, T value);

        default void register(String key, T value) {
            register(new ResourceLocation(key), value);
        }

        default void register(ResourceKey<T> key, T value) {
            register(key.m_135782_(), value);
        }
    }
}
