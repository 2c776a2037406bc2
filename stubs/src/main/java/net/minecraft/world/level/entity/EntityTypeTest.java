// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntityTypeTest (plain replacement; the real game can't be had here).
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Nullable
            @Override
            public T m_141992_(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

            @Override
            public Class<? extends B> m_142225_() {
                return type;
            }
        };
    }

    @Nullable
    T m_141992_(B value);

    Class<? extends B> m_142225_();
}
