// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the kinds and their block tests remain here; the game's class also holds a chunk's column
 * heights.
 */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(BlockStateBase::m_280555_),
        OCEAN_FLOOR(BlockStateBase::m_280555_),
        MOTION_BLOCKING(state -> state.m_280555_() || !state.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.m_280555_() || !state.m_60819_().m_76178_()) && !(state.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> m_64299_() {
            return this.isOpaque;
        }
    }
}
