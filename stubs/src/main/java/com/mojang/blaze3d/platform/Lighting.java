// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Lighting (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

/** Shader light directions; there is no shader to give them to. */
public class Lighting {
    public static void m_84930_() {
    }

    public static void m_84931_() {
    }

    public static void m_166384_() {
    }
}
