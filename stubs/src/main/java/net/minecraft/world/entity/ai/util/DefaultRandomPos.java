// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        double dx = random.m_188503_(2 * horizontal + 1) - horizontal;
        double dz = random.m_188503_(2 * horizontal + 1) - horizontal;
        if (dx == 0 && dz == 0) {
            return null;
        }
        return new Vec3(mob.m_20185_() + dx, mob.m_20186_(), mob.m_20189_() + dz);
    }

    @Nullable
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        Vec3 direction = towards.m_82546_(mob.m_20182_());
        if (direction.m_82556_() < 1.0E-6D) {
            return m_148403_(mob, horizontal, vertical);
        }
        double length = Math.min(horizontal, Math.sqrt(direction.m_82556_()));
        return mob.m_20182_().m_82549_(direction.m_82541_().m_82490_(length));
    }

}
