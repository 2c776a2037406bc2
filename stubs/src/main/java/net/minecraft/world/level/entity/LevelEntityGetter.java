// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.LevelEntityGetter (plain replacement; the real game can't be had here).
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    @Nullable
    T m_142597_(int id);

    @Nullable
    T m_142694_(UUID id);

    Iterable<T> m_142273_();

    void m_142232_(AABB box, Consumer<T> consumer);
}
