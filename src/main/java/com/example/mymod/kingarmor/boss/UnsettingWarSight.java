/*
 * Lets war AI pick the closest siege soldier from a candidate list, and delegates bystander checks
 * to the siege observer test.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class UnsettingWarSight {

    public static boolean bystander(Entity entity) {
        return UnsettingSiege.observer(entity);
    }

    /**
     * Soldiers are ExpeditionLegionEntity, siege-side-2 legionnaires, siege knights and anything
     * with a LegionRelations owner. This is a linear scan that keeps the first candidate on ties
     * and returns null if none qualify.
     */
    public static LivingEntity nearestSoldier(Entity entity, List<LivingEntity> candidates) {
        LivingEntity chosen = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity other : candidates) {
            boolean soldier = other instanceof ExpeditionLegionEntity
                    || (other instanceof OldKingdomLegionEntity legion && legion.siegeSide() == 2)
                    || (other instanceof GentlemanKnightEntity knight && knight.siegeKnight())
                    || LegionRelations.ownerId(other).isPresent();
            if (!soldier) {
                continue;
            }
            // Only the order of the m_20280_ values matters here, so the exact distance measure
            // does not change which candidate is chosen.
            double distance = other.m_20280_(entity);
            if (distance < best) {
                best = distance;
                chosen = other;
            }
        }
        return chosen;
    }

    private UnsettingWarSight() {
    }
}
