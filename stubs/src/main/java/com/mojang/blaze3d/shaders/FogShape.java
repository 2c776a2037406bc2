// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.FogShape (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
