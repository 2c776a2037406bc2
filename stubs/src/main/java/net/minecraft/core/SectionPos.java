// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (plain replacement; the real game can't be had here).
package net.minecraft.core;

import net.minecraft.util.Mth;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** blockToSectionCoord */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    /** sectionToBlockCoord */
    public static int m_123223_(int sectionCoord) {
        return sectionCoord << 4;
    }

    public static int m_235865_(double blockCoord) {
        return Mth.m_14107_(blockCoord) >> 4;
    }
}
