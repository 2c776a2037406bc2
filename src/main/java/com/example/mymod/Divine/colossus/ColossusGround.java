package com.example.mymod.Divine.colossus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ColossusGround {
    private ColossusGround() {}

    public record Column(double height, double water) {}

    /**
     * Scans the column downward from just below {@code centerY} to {@code minY}.
     *
     * Returns the first water surface (water = 1) or the collision top of the first solid block
     * (water = 0), skipping air, leaves and tagged blocks; {@code minY} if nothing is found.
     */
    public static Column probe(BlockGetter level, int cellX, int cellZ, int centerY, int minY) {
        // Starts one below centerY, so the block at centerY is never tested. If minY is above
        // that, minY is returned at once.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(cellX, centerY - 1, cellZ);
        while (cursor.m_123342_() >= minY) {
            BlockState state = level.m_8055_(cursor);
            FluidState fluid = state.m_60819_();
            if (fluid.m_205070_(FluidTags.f_13131_) || fluid.m_76152_().m_6212_(Fluids.f_76193_)) {
                return new Column(cursor.m_123342_() + fluid.m_76182_(), 1.0);
            }
            // Only fluid-free blocks can count as solid, so a block holding a non-water fluid is
            // passed through.
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)
                    && !(state.m_60734_() instanceof LeavesBlock)
                    && !state.m_204336_(BlockTags.f_13106_)
                    && fluid.m_76178_()) {
                VoxelShape shape = state.m_60812_(level, cursor);
                // Empty collision shapes are passed through; otherwise the shape's top is used, so
                // a bottom slab at y gives y + 0.5.
                if (!shape.m_83281_()) {
                    return new Column(cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y), 0.0);
                }
            }
            cursor.m_122184_(0, -1, 0);
        }
        return new Column(minY, 0.0);
    }
}
