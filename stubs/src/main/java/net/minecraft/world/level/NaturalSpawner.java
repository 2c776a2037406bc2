// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.NaturalSpawner (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Where mobs may spawn. */
public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** isSpawnPositionOk */
    public static boolean m_47051_(SpawnPlacements.Type placement, LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        if (placement == SpawnPlacements.Type.NO_RESTRICTIONS) {
            return true;
        }
        // Unlike Minecraft, a null type is not refused here and the world border is not checked,
        // only build height.
        if (level.m_151570_(pos)) {
            return false;
        }
        BlockPos above = pos.m_7494_();
        BlockPos below = pos.m_7495_();
        return switch (placement) {
            case IN_WATER -> level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && level.m_6425_(below).m_205070_(FluidTags.f_13131_)
                    && !level.m_8055_(above).m_60804_(level, above);
            case IN_LAVA -> level.m_6425_(pos).m_205070_(FluidTags.f_13132_);
            default -> {
                BlockState ground = level.m_8055_(below);
                yield ground.m_60783_(level, below, Direction.UP) && !ground.m_60713_(Blocks.f_50752_)
                        && !ground.m_60713_(Blocks.f_50375_)
                        && emptyForSpawn(level, pos) && emptyForSpawn(level, above);
            }
        };
    }

    /** isValidEmptySpawnBlock: nothing solid and no fluid */
    private static boolean emptyForSpawn(LevelReader level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Any collision shape rejects the block here; Minecraft rejects only full-block shapes.
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }
}
