/*
 * Walks a soldier toward a fixed leader while the soldier has no attack target and is farther away
 * than the stop distance. The goal starts and keeps running only while the leader is alive; to
 * keep running it also needs the current path to be unfinished. Stopping the goal clears
 * navigation. While running, the soldier looks at the leader on every tick and its path is
 * recomputed on a countdown.
 */
package com.example.mymod.kingarmor.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;

public class FollowLeaderGoal extends Goal {
    private final Skeleton soldier;
    private final Skeleton leader;
    private final double speedModifier;
    private final float stopDistance;
    private int timeToRecalcPath;

    public FollowLeaderGoal(Skeleton soldier, Skeleton leader, double speedModifier, float stopDistance) {
        this.soldier = soldier;
        this.leader = leader;
        this.speedModifier = speedModifier;
        // The stop distance is stored squared so it can be compared with squared distances; for
        // example, 3 becomes 9.
        this.stopDistance = stopDistance * stopDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return leader.m_6084_() && soldier.m_20280_(leader) > stopDistance && soldier.m_5448_() == null;
    }

    @Override
    public boolean m_8045_() {
        return leader.m_6084_() && !soldier.m_21573_().m_26571_() && soldier.m_20280_(leader) > stopDistance && soldier.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        soldier.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        soldier.m_21563_().m_24960_(leader, 10.0F, soldier.m_8132_());
        // Because start sets the countdown to 0, the first tick computes a path at once, and later
        // paths are recomputed each time the countdown runs out.
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = m_183277_(10);
            soldier.m_21573_().m_5624_(leader, speedModifier);
        }
    }
}
