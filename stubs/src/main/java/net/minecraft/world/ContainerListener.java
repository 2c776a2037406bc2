// Stand-in for Minecraft 1.20.1's net.minecraft.world.ContainerListener (plain replacement; the real game can't be had here).
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}
