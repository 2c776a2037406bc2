// Stand-in for Minecraft 1.20.1's net.minecraft.util.StringRepresentable (plain replacement; the real game can't be had here).
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
