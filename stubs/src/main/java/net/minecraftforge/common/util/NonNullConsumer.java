// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullConsumer (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.util;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(@Nonnull T t);
}
