/*
 * Builds five destinations on the player's start-facing side, held near a retreat anchor at the
 * start's height.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Candidate destinations fanned out around the player. */
final class RoyalNavigation {
    private RoyalNavigation() {}
    static List<Vec3> candidates(Vec3 start, Vec3 player, Vec3 retreat, double distance, int side, boolean movingClose) {
        return candidates(start, player, retreat, distance, side, movingClose, 96.0);
    }

    /** Each candidate is clamped horizontally to five blocks inside the given radius around the anchor point. */
    static List<Vec3> candidates(Vec3 start, Vec3 player, Vec3 retreat, double distance, int side, boolean movingClose, double radius) {
        Vec3 away = start.m_82546_(player).m_82542_(1, 0, 1);
        // Away points from the player toward the start, flattened. Within 0.1 blocks it falls back
        // to +Z, and right is away turned a quarter turn.
        if (away.m_82556_() < 0.01) away = new Vec3(0, 0, 1); else away = away.m_82541_();
        Vec3 right = new Vec3(-away.f_82481_, 0, away.f_82479_);
        double lateral = movingClose ? 2.0 : 1.4, sign = side < 0 ? -1 : 1;
        // Three spots lie at full distance (side, opposite, centre) and two at 80% with doubled
        // offset: distance 10 gives 8 out and 2.8 aside.
        double[][] vectors = {{distance, sign * lateral}, {distance, -sign * lateral}, {distance, 0},
                {distance * 0.8, sign * lateral * 2.0}, {distance * 0.8, -sign * lateral * 2.0}};
        List<Vec3> candidates = new ArrayList<>(vectors.length);
        // With the default radius of 96, points past 91 blocks from the retreat are pulled onto
        // that circle.
        double maximumReach = radius - 5.0;
        for (double[] vector : vectors) {
            Vec3 destination = player.m_82549_(away.m_82490_(vector[0])).m_82549_(right.m_82490_(vector[1]));
            Vec3 bounded = destination.m_82546_(retreat).m_82542_(1, 0, 1);
            if (bounded.m_82556_() > maximumReach * maximumReach)
                destination = retreat.m_82549_(bounded.m_82541_().m_82490_(maximumReach));
            candidates.add(new Vec3(destination.f_82479_, start.f_82480_, destination.f_82481_));
        }
        return candidates;
    }
}
