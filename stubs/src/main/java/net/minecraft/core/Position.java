// Stand-in for Minecraft 1.20.1's net.minecraft.core.Position (plain replacement; the real game can't be had here).
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}
