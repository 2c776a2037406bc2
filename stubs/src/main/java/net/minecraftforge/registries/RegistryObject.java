// Stand-in for Forge 47's net.minecraftforge.registries.RegistryObject (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A name in a registry whose value is filled when the registry's RegisterEvent has registered it;
 * {@link #get} throws before that, like Forge.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<T>> registryKey;
    @Nullable
    private T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
        updateReference();
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return create(name, registry.getRegistryKey());
    }

    @SuppressWarnings("unchecked")
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey,
            String modid) {
        // The modid argument is ignored here, so this gives the same object as the two-argument
        // create.
        return create(name, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        return new RegistryObject<>(name, (ResourceKey<? extends Registry<U>>) (ResourceKey<?>) registryKey);
    }

    /** Reads the value back from the registry once it is registered there. */
    public void updateReference() {
        ForgeRegistry<T> registry = ForgeRegistry.of(registryKey);
        if (registry.containsKey(name)) {
            value = registry.getValue(name);
        }
    }

    @Override
    public T get() {
        T ret = value;
        Objects.requireNonNull(ret, () -> "Registry Object not present: " + name);
        return ret;
    }

    public ResourceLocation getId() {
        return name;
    }

    @Nullable
    public ResourceKey<T> getKey() {
        return ResourceKey.m_135785_(registryKey, name);
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public Stream<T> stream() {
        return value == null ? Stream.empty() : Stream.of(value);
    }

    public RegistryObject<T> filter(Predicate<? super T> predicate) {
        if (value == null || predicate.test(value)) {
            return this;
        }
        // Forge's filter returns an empty RegistryObject when the test fails; this one throws
        // NoSuchElementException.
        throw new NoSuchElementException("filtered out: " + name);
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return value == null ? Optional.empty() : Optional.ofNullable(mapper.apply(value));
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof RegistryObject<?> o && o.name.equals(name) && o.registryKey.equals(registryKey);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
