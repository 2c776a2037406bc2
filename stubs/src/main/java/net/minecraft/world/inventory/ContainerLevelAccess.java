// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerLevelAccess (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
        @Override
        public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> function) {
            return Optional.empty();
        }
    };

    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> function) {
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> function);

    default <T> T m_39299_(BiFunction<Level, BlockPos, T> function, T fallback) {
        return this.m_6721_(function).orElse(fallback);
    }

    default void m_39292_(BiConsumer<Level, BlockPos> consumer) {
        this.m_6721_((level, pos) -> {
            consumer.accept(level, pos);
            return Optional.empty();
        });
    }
}
