package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusGround;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

/** The client-world readings {@link ColossusGait} needs: each column's ground height, cached per block column and flushed
    whenever the level changes, and whether that ground is water. */
final class ColossusTerrain implements ColossusGait.Terrain {
    static final ColossusTerrain INSTANCE = new ColossusTerrain();

    private final Long2DoubleOpenHashMap cache = new Long2DoubleOpenHashMap();
    private ClientLevel level;

    private ColossusTerrain() {}

    @Override
    public double supportTolerance() {
        return 1.05;
    }

    /** Drops the cached column heights. */
    void forget() {
        cache.clear();
    }

    /** The ground height under (x, z); 64 while no level is loaded. */
    @Override
    public double ground(double x, double z) {
        Minecraft mc = Minecraft.m_91087_();
        // The identity check flushes the cache on every world change, including leaving a world.
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            cache.clear();
        }
        ClientLevel world = level;
        // This fallback is not cached.
        if (world == null) return 64.0;
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        // Masking stops zi's sign extension from overwriting xi: (3, -1) gives 0x00000003FFFFFFFF.
        long key = ((long) xi << 32) ^ (zi & 0xFFFFFFFFL);
        // containsKey is checked first because a missing key reads as 0, which is also a real
        // height.
        if (cache.containsKey(key)) return cache.get(key);
        // At the cap the whole cache is dropped rather than evicted entry by entry.
        if (cache.size() > 120_000) cache.clear();
        double floor = probe(world, xi, zi);
        cache.put(key, floor);
        return floor;
    }

    /** Whether the ground under (x, z) is water, sampled half a block beneath it. */
    boolean water(double x, double z) {
        double floor = ground(x, z);
        return level != null && level.m_6425_(BlockPos.m_274561_(x, floor - 0.5, z)).m_205070_(FluidTags.f_13131_);
    }

    private static double probe(ClientLevel level, int x, int z) {
        // An unloaded column answers with the level's sea level.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        // The sea-level answer is cached like a probed height until the cache is flushed.
        if (!level.m_7232_(SectionPos.m_123171_(cursor.m_123341_()), SectionPos.m_123171_(cursor.m_123343_()))) {
            return level.m_5736_();
        }
        return ColossusGround.probe(level, x, z,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z),
                level.m_141937_()).height();
    }
}
