// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullFunction (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.util;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    @Nonnull
    R apply(@Nonnull T t);
}
