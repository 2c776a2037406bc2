// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldOptions (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen;

/** A new world's seed and whether structures and a bonus chest are made. */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    /** seed */
    public long m_64619_() {
        return seed;
    }

    /** generateStructures */
    public boolean m_64657_() {
        return generateStructures;
    }

    /** generateBonusChest */
    public boolean m_64660_() {
        return generateBonusChest;
    }
}
