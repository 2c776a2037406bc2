// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.NeutralMob (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The game's interface also has default methods that save, load and update persistent anger, which
 * this stub lacks.
 */
public interface NeutralMob {
    int m_6784_();

    void m_7870_(int time);

    @Nullable
    UUID m_6120_();

    void m_6925_(@Nullable UUID target);

    void m_6825_();

    default boolean m_21660_() {
        return this.m_6784_() > 0;
    }
}
