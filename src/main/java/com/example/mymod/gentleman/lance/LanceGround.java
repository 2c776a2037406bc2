package com.example.mymod.gentleman.lance;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ground and clearance probes for carrying the hero. Only blocks with a
 * collision shape count as ground, so water never does.
 */
final class LanceGround {
    private LanceGround() {}

    /**
     * The standing spot at horizontal (x,z) whose feet land nearest {@code
     * feetY}, probing within {@code up} blocks above and {@code down} blocks
     * below it, lower first at each distance. Null if nothing fits.
     */
    @Nullable
    static Vec3 stand(ServerLevel level, double x, double z, double feetY, int up, int down) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // floor, not truncation, so negative heights round down to the right block.
        int base = (int) Math.floor(feetY);
        for (int d = 0; d <= Math.max(up, down); d++) {
            for (int sign : new int[]{-1, 1}) {
                int dy = sign * d;
                if (d == 0 && sign == 1) continue; // d=0 checked once
                // Up and down are limited separately, so d can exceed one of them.
                if (dy > up || -dy > down) continue;
                int top = base + dy;
                pos.m_122169_(Math.floor(x), top - 1, Math.floor(z));
                BlockState below = level.m_8055_(pos);
                // The block under the feet must have a collision shape.
                if (below.m_60812_(level, pos).m_83281_()) continue; // no ground here
                // The feet block and the head block above must both be free of collision.
                if (!level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) continue;
                if (!level.m_8055_(pos.m_6630_(2)).m_60812_(level, pos.m_6630_(2)).m_83281_()) continue;
                double topY = below.m_60812_(level, pos).m_83297_(Direction.Axis.Y);
                // Feet rest on top of the ground's shape, capped at one block. Example: a bottom
                // slab at y 63 gives feet at 63.5.
                return new Vec3(x, top - 1 + Math.min(1.0, topY), z);
            }
        }
        return null;
    }

    /**
     * Whether an arc from A to B, peaking {@code rise} above the straight
     * line, stays in open air. Eleven samples along the parabola, with room
     * to stand at each.
     */
    static boolean arcClear(ServerLevel level, Vec3 a, Vec3 b, double rise) {
        // Samples t = 1/12 … 11/12; the endpoints themselves are not tested.
        for (int i = 1; i < 12; i++) {
            double t = i / 12.0;
            // 4·rise·t·(1−t) is 0 at both ends and exactly rise at t = 0.5. Example: rise 2 lifts
            // the midpoint by 2.
            double y = a.f_82480_ + (b.f_82480_ - a.f_82480_) * t + 4 * rise * t * (1 - t);
            double x = a.f_82479_ + (b.f_82479_ - a.f_82479_) * t;
            double z = a.f_82481_ + (b.f_82481_ - a.f_82481_) * t;
            // A 1.3-wide body box from 0.3 to 3.4 above the sample; any blocked sample fails the
            // arc.
            AABB body = new AABB(x - 0.65, y + 0.3, z - 0.65, x + 0.65, y + 3.4, z + 0.65);
            if (!level.m_45772_(body)) return false;
        }
        return true;
    }
}
