/*
 * Makes a Monster walk back toward one fixed Player whenever it has no live m_5448_ target,
 * claiming the MOVE and LOOK flags. It starts once the mob is farther than startDist and keeps
 * going until it is within stopDist. The constructor squares both limits so each check compares
 * directly against m_20280_. On every path refresh, a mob that is far enough away and allowed to
 * teleport jumps near the player instead of pathing.
 */
package com.example.mymod.kingarmor;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class FollowPlayerGoal extends Goal {

    private final Monster mob;
    private final Player playerToFollow;
    private final double speedModifier;
    private final float startDistSqr;
    private final float stopDistSqr;
    private final boolean teleportToPlayer;
    /**
     * Counts down once per m_8037_ call. m_8056_ zeroes it, so the first call after the goal
     * starts repaths at once (0 becomes -1, which is <= 0).
     */
    private int ticksUntilNextPathRecalculation;

    public FollowPlayerGoal(Monster mob, Player playerToFollow, double speedModifier, float startDist, float stopDist, boolean teleport) {
        this.mob = mob;
        this.playerToFollow = playerToFollow;
        this.speedModifier = speedModifier;
        this.startDistSqr = startDist * startDist;
        this.stopDistSqr = stopDist * stopDist;
        this.teleportToPlayer = teleport;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (playerToFollow == null || !playerToFollow.m_6084_()) {
            return false;
        }
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return false;
        }
        // The goal starts only beyond startDist. With a smaller stopDist, the mob then closes in
        // to stopDist before m_8045_ gives up, so it does not flicker on and off at a single
        // distance.
        return mob.m_20280_(playerToFollow) > startDistSqr;
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return false;
        }
        if (playerToFollow == null || !playerToFollow.m_6084_()) {
            return false;
        }
        return mob.m_20280_(playerToFollow) > stopDistSqr;
    }

    @Override
    public void m_8056_() {
        this.ticksUntilNextPathRecalculation = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (playerToFollow == null) return;

        mob.m_21563_().m_24960_(playerToFollow, 10.0F, mob.m_8132_());
        double distanceSqr = mob.m_20280_(playerToFollow);
        
        if (distanceSqr <= stopDistSqr) {
            mob.m_21573_().m_26573_();
            return;
        }

        if (--this.ticksUntilNextPathRecalculation <= 0) {
            this.ticksUntilNextPathRecalculation = this.m_183277_(10);

            // The countdown has already been reset here, so when m_20159_ or m_21523_ is true the
            // mob waits a full interval before trying again.
            if (mob.m_20159_() || mob.m_21523_()) {
                return;
            }

            // The factor 15 applies to the squared distance, so the real threshold is sqrt(15),
            // about 3.87, times startDist. For example, startDist 4 gives startDistSqr 16, a
            // threshold of 240, which is roughly 15.5 away.
            if (this.teleportToPlayer && distanceSqr >= startDistSqr * 15.0) {
                teleportToOwner();
            } else {
                mob.m_21573_().m_5624_(playerToFollow, speedModifier);
            }
        }
    }

    private void teleportToOwner() {
        // The target column is the player's block, offset on x and z by the m_188503_(5) roll
        // minus 2. The y value is the player's own block height.
        int x = playerToFollow.m_146903_() + mob.m_217043_().m_188503_(5) - 2;
        int y = playerToFollow.m_146904_();
        int z = playerToFollow.m_146907_() + mob.m_217043_().m_188503_(5) - 2;
        
        BlockPos pos = new BlockPos(x, y, z);
        // No fallback spot is tried: if this block fails m_60795_, the mob stays put until the
        // next path refresh.
        if (mob.m_9236_().m_8055_(pos).m_60795_()) {
            mob.m_7678_(x + 0.5, y, z + 0.5, mob.m_146908_(), mob.m_146909_());
            mob.m_21573_().m_26573_();
        }
    }
}
