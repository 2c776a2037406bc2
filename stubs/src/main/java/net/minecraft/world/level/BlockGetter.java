// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What reads blocks by position; ray clips against the blocks' shapes are answered here. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    default int m_7146_(BlockPos pos) {
        return this.m_8055_(pos).m_60791_();
    }

    default int m_7469_() {
        return 15;
    }

    /** clip: the first block (or fluid, when the context asks) the segment from..to meets, else a miss at to. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        if (from.equals(to)) {
            return BlockHitResult.m_82426_(to, Direction.m_122366_(0, 0, 0), BlockPos.m_274446_(to));
        }
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_);
        int y = Mth.m_14107_(from.f_82480_);
        int z = Mth.m_14107_(from.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0D - frac(from.f_82479_) : frac(from.f_82479_));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0D - frac(from.f_82480_) : frac(from.f_82480_));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0D - frac(from.f_82481_) : frac(from.f_82481_));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int guard = 0;
        // This walk stops after 4096 cells and then reports a miss at to, whereas the game walks
        // every cell up to the end point.
        while (guard++ < 4096) {
            cursor.m_122178_(x, y, z);
            BlockHitResult hit = ClipContext.clipBlock(this, context, cursor.m_7949_(), from, to);
            if (hit != null) {
                return hit;
            }
            if (tMaxX > 1.0D && tMaxY > 1.0D && tMaxZ > 1.0D) {
                break;
            }
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
