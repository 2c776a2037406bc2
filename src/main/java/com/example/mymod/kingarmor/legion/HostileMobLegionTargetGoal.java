/*
 * Target goal that lets a hostile mob pick Skeletons passing the legion-member test as targets,
 * but only while the mob counts as hostile now. Neutral mobs must be angry, and spiders must stand
 * in light below 10. The check gates both starting and continuing, so a calmed mob drops its
 * target.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;

final class HostileMobLegionTargetGoal extends NearestAttackableTargetGoal<Skeleton> {
    private final Mob hostileMob;

    HostileMobLegionTargetGoal(Mob hostileMob) {
        // 10 is the random interval between target scans; true requires line of sight, and false
        // skips the reachability check.
        super(hostileMob, Skeleton.class, 10, true, false, LegionRelations::isLegionMember);
        this.hostileMob = hostileMob;
    }

    @Override
    public boolean m_8036_() {
        return isHostileNow() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return isHostileNow() && super.m_8045_();
    }

    private boolean isHostileNow() {
        if (this.hostileMob instanceof NeutralMob neutralMob && !neutralMob.m_21660_()) {
            return false;
        }
        // Spiders stay passive in bright light
        if (this.hostileMob instanceof Spider && this.hostileMob.m_9236_().m_46803_(this.hostileMob.m_20183_()) >= 10) {
            return false;
        }
        return true;
    }
}
