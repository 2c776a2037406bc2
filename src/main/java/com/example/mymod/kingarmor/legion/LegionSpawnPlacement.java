/*
 * Picks a spawn spot by moving the origin up to two blocks on x and z, then stepping down onto
 * solid ground.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class LegionSpawnPlacement {
    private LegionSpawnPlacement() {
    }

    public static BlockPos find(ServerLevel level, BlockPos origin, RandomSource random) {
        // nextInt(5) - 2 gives an offset from -2 to 2; a draw of 4 shifts the column by +2.
        int x = origin.m_123341_() + random.m_188503_(5) - 2;
        int z = origin.m_123343_() + random.m_188503_(5) - 2;
        BlockPos mutable = new BlockPos(x, origin.m_123342_(), z);
        // Step down to the first real floor under the chosen column.
        while (mutable.m_123342_() > level.m_141937_()
                && !level.m_8055_(mutable.m_7495_()).m_60804_(level, mutable.m_7495_())) {
            // Stops at the level's minimum build height, and never steps upward.
            mutable = mutable.m_7495_();
        }
        return mutable;
    }
}
