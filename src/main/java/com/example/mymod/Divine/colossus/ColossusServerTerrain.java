package com.example.mymod.Divine.colossus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Ground and water readings for a colossus walking in a server level, cached per game tick.
 * Columns in unloaded chunks are never loaded to answer.
 */
public final class ColossusServerTerrain implements ColossusGait.Terrain, ColossusRules.Ground {
    private final ServerLevel level;
    private final Map<Long, Column> columns = new HashMap<>();
    /**
     * MIN_VALUE forces a clear on the first lookup. The cache is emptied whenever game time
     * changes, so a reading is never older than the current tick.
     */
    private long cachedAt = Long.MIN_VALUE;

    public ColossusServerTerrain(ServerLevel level) {
        this.level = level;
    }

    @Override
    public double supportTolerance() {
        return 1.05;
    }

    public boolean loaded(double x, double z) {
        return level.m_7232_(SectionPos.m_235865_(x), SectionPos.m_235865_(z));
    }

    /**
     * Same reading as height(), so both interfaces share one column cache.
     */
    @Override
    public double ground(double x, double z) {
        return column(x, z).height;
    }

    @Override
    public double height(double x, double z) {
        return column(x, z).height;
    }

    /**
     * Depth of water over the column; infinite where the column is not loaded.
     */
    public double waterDepth(double x, double z) {
        return column(x, z).water;
    }

    private Column column(double x, double z) {
        long time = level.m_46467_();
        if (cachedAt != time) {
            columns.clear();
            cachedAt = time;
        }
        // Floor rather than a plain cast, so negative coordinates land in their own block: -0.5
        // gives -1, where a cast gives 0.
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // Keyed by block column with y fixed at 0, so every point inside one block shares a single
        // probe.
        return columns.computeIfAbsent(
                BlockPos.m_121882_(blockX, 0, blockZ),
                key -> probe(blockX, blockZ));
    }

    private Column probe(int x, int z) {
        // an unloaded column reads as the build limit under endless water
        if (!loaded(x, z)) {
            return new Column(level.m_151558_(), Double.POSITIVE_INFINITY);
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        ColossusGround.Column reading =
                ColossusGround.probe(level, x, z, top, level.m_141937_());
        return new Column(reading.height(), reading.water());
    }

    private record Column(double height, double water) {}
}
