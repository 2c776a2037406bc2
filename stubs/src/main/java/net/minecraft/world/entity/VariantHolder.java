// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.VariantHolder (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

public interface VariantHolder<T> {
    void m_28464_(T variant);

    T m_28554_();
}
