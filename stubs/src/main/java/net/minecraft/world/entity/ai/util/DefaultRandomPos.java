// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * Up to ten random spots within the horizontal and vertical range; the first one a mob can stand on (a solid
     * block under it, inside the world's height) is the answer, none if no try finds one.
     */
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        for (int i = 0; i < 10; i++) {
            int dx = random.m_188503_(2 * horizontal + 1) - horizontal;
            int dy = random.m_188503_(2 * vertical + 1) - vertical;
            int dz = random.m_188503_(2 * horizontal + 1) - horizontal;
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + dx, mob.m_20186_() + dy, mob.m_20189_() + dz);
            BlockPos below = pos.m_7495_();
            if (pos.m_123342_() > mob.m_9236_().m_141937_() && pos.m_123342_() < mob.m_9236_().m_151558_()
                    && mob.m_9236_().m_8055_(below).m_60838_(mob.m_9236_(), below)) {
                return Vec3.m_82539_(pos);
            }
        }
        return null;
    }

    @Nullable
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        Vec3 direction = towards.m_82546_(mob.m_20182_());
        if (direction.m_82556_() < 1.0E-6D) {
            return m_148403_(mob, horizontal, vertical);
        }
        // Minecraft picks a random reachable spot biased toward the target; this stub returns the
        // point straight toward it, capped at the horizontal range, with no ground check.
        double length = Math.min(horizontal, Math.sqrt(direction.m_82556_()));
        return mob.m_20182_().m_82549_(direction.m_82541_().m_82490_(length));
    }

}
