/*
 * Fixed guardian frames per siege stage, measured from the instance origin. `half` is the x
 * half-width, `from`/`to` is the z span offset by 0.5, and `floor` is the height above the origin.
 * The target bounds use `targetFrom` and `targetFloor` instead. Only the WALL, SQUARE and PALACE
 * stages have frames.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Bounded movement/aim frames for the siege guardians, expressed in their assigned instance. */
record UnsettingChampionArena(BlockPos origin, double half, double from, double to, double floor,
                              double targetFrom, double targetFloor) {
    static UnsettingChampionArena of(BlockPos origin, UnsettingSiege.Stage stage) {
        return switch (stage) {
            case WALL -> new UnsettingChampionArena(origin, 60d, 60.5d, 64.5d, 14d, 16d, 0d);
            case SQUARE -> new UnsettingChampionArena(origin, 39d, 190.5d, 261d, 0d, 190d, 0d);
            case PALACE -> new UnsettingChampionArena(origin, 28d, 550.5d, 586.5d, 25d, 550d, 25d);
            case STREET, AVENUE, THRONE -> throw new IllegalArgumentException("No siege guardian in " + stage);
        };
    }

    Vec3 center() {
        return new Vec3(origin.m_123341_() + 0.5d, origin.m_123342_() + floor,
                origin.m_123343_() + 0.5d + (from + to) / 2d);
    }

    double radius() {
        // Corner distance from the center. WALL gives hypot(60, 2) ≈ 60.03.
        return Math.hypot(half, (to - from) / 2d);
    }

    Vec3 clamp(Vec3 position) {
        // Position is clamped on x and z and its height is always replaced by the frame floor.
        return new Vec3(Mth.m_14008_(position.f_82479_, origin.m_123341_() + 0.5d - half,
                origin.m_123341_() + 0.5d + half), origin.m_123342_() + floor,
                Mth.m_14008_(position.f_82481_, origin.m_123343_() + 0.5d + from,
                        origin.m_123343_() + 0.5d + to));
    }

    boolean containsTarget(Vec3 position) {
        // The wall frame (floor 14) uses a wider side margin for targets.
        double sideMargin = floor == 14d ? 119d : half + 0.5d;
        return Math.abs(position.f_82479_ - origin.m_123341_() - 0.5d) <= sideMargin
                && position.f_82481_ >= origin.m_123343_() + targetFrom
                && position.f_82481_ < origin.m_123343_() + 0.5d + to + 0.5d
                && position.f_82480_ >= origin.m_123342_() + targetFloor - 1d
                && position.f_82480_ <= origin.m_123342_() + floor + 16d;
    }
}
