// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullSupplier (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.util;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface NonNullSupplier<T> {
    @Nonnull
    T get();
}
