/*
 * Replaces a skeleton's AI with the legion goal set. Both f_21345_ and f_21346_ are emptied with
 * an always-true predicate, so repeat calls don't stack goals. Only f_21345_ is refilled: floating
 * at 0, tactical attack at 1, formation at 3, and looking at 6 and 7, with lower numbers winning
 * flag conflicts.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;

public final class LegionGuardGoals {
    private LegionGuardGoals() {
    }

    public static void configure(Skeleton skeleton) {
        skeleton.f_21345_.m_262460_(goal -> true);
        skeleton.f_21346_.m_262460_(goal -> true);
        skeleton.f_21345_.m_25352_(0, new FloatGoal(skeleton));
        skeleton.f_21345_.m_25352_(1, new LegionTacticalAttackGoal(skeleton));
        skeleton.f_21345_.m_25352_(3, new LegionFormationGoal(skeleton));
        skeleton.f_21345_.m_25352_(6, new LookAtPlayerGoal(skeleton, Player.class, 16.0F));
        skeleton.f_21345_.m_25352_(7, new RandomLookAroundGoal(skeleton));
    }
}
