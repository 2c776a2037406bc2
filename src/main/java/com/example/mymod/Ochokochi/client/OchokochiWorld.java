/*
 * Helpers for ground effects: locating the surface under a point, reading the block there, picking
 * a dust color and choosing a block to show as a rock. groundY scans a short column downward and
 * groundNear rejects results more than 3 blocks away. groundState and dustColor sample the block
 * just below y, and rockFor picks a rock state from the ground block, the dimension and a random
 * roll.
 */
package com.example.mymod.Ochokochi.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

final class OchokochiWorld {
    /**
     * Fallback dust color used for air, for blocks with no usable map color and as the blend
     * partner for those that have one.
     */
    private static final int DEFAULT_DUST = 0x8A7A62;

    private OchokochiWorld() {}

    static double groundY(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = (int)Math.floor(x);
        int bz = (int)Math.floor(z);
        // The scan starts at floor(y + 0.6) and covers five blocks downward; for y = 64.5 it
        // checks 65 down to 61.
        int startY = (int)Math.floor(y + 0.60D);

        for (int blockY = startY; blockY >= startY - 4; blockY--) {
            pos.m_122178_(bx, blockY, bz);
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            // Blocks with empty shapes are passed over.
            if (shape.m_83281_()) {
                continue;
            }

            double topY = blockY + shape.m_83297_(Direction.Axis.Y);
            // Only tops at most 0.75 above y count, so a block the point is under is skipped; for
            // y = 64.0, a full block at 64 (top 65) is skipped and one at 63 (top 64) is accepted.
            if (topY <= y + 0.75D) {
                return topY;
            }
        }

        // If nothing is found within the five blocks, y is returned unchanged.
        return y;
    }

    static double groundNear(Level level, double x, double y, double z) {
        // Starting 1.4 above y lets ground slightly higher than y be found; a result more than 3
        // blocks away falls back to y.
        double ground = groundY(level, x, y + 1.4D, z);
        return Math.abs(ground - y) > 3.0D ? y : ground;
    }

    static BlockState groundState(Level level, double x, double y, double z) {
        // Sampling 0.05 below y reads the block under a surface that lies exactly at a
        // whole-number height.
        return level.m_8055_(BlockPos.m_274561_(x, y - 0.05D, z));
    }

    static int dustColor(Level level, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y - 0.05D, z);
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return DEFAULT_DUST;
        }
        if (state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13035_)) {
            return 0x8B6A4E;
        }

        MapColor mapColor = state.m_284242_(level, pos);
        // A nonzero map color is mixed with the default dust through OchokochiBrush.blend using a
        // factor of 0.35.
        if (mapColor != null && mapColor.f_283871_ != 0) {
            return OchokochiBrush.blend(mapColor.f_283871_, DEFAULT_DUST, 0.35f);
        }
        return DEFAULT_DUST;
    }

    static BlockState rockFor(Level level, BlockState ground, RandomSource random) {
        boolean natstone = ground.m_204336_(BlockTags.f_13061_)
                || ground.m_204336_(BlockTags.f_13062_)
                || ground.m_60713_(Blocks.f_50062_)
                || ground.m_60713_(Blocks.f_50394_)
                || ground.m_60713_(Blocks.f_50259_)
                || ground.m_60713_(Blocks.f_50652_)
                || ground.m_60713_(Blocks.f_152551_);
        // Natural-stone ground is reused as the rock 60% of the time, and only when this second
        // check on the ground state is false.
        if (natstone && !ground.m_155947_() && random.m_188501_() < 0.60f) {
            return ground;
        }

        if (ground.m_60713_(Blocks.f_49992_)) {
            return Blocks.f_50062_.m_49966_();
        }
        if (ground.m_60713_(Blocks.f_49993_)) {
            return Blocks.f_50394_.m_49966_();
        }
        if (level.m_46472_() == Level.f_46429_) {
            // In this dimension, each roll picks one of two blocks, and the pillar block is set to
            // a vertical Y axis.
            return random.m_188499_() ? Blocks.f_50730_.m_49966_()
                    : Blocks.f_50137_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        }
        if (level.m_46472_() == Level.f_46430_) {
            return Blocks.f_50259_.m_49966_();
        }
        // The roll gives 0 to 4 with equal chance; the default arm covers 4.
        return switch (random.m_188503_(5)) {
            case 0 -> Blocks.f_152496_.m_49966_();
            case 1 -> Blocks.f_50334_.m_49966_();
            case 2 -> Blocks.f_152550_.m_49966_();
            case 3 -> Blocks.f_152551_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }
}
