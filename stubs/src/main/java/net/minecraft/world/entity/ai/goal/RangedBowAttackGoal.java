// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public void m_25797_(int interval) {
        this.attackIntervalMin = interval;
    }

    @Override
    public boolean m_8036_() {
        // Minecraft also requires the mob to hold a bow.
        return this.mob.m_5448_() != null;
    }

    @Override
    public void m_8056_() {
        this.mob.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        this.mob.m_21561_(false);
        this.attackTime = -1;
        this.mob.m_5810_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) {
            return;
        }
        double distance = this.mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        if (distance > this.attackRadiusSqr) {
            this.mob.m_21573_().m_5624_(target, this.speedModifier);
        } else {
            this.mob.m_21573_().m_26573_();
        }
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Minecraft draws the bow over use-item ticks and shoots with power from the draw time;
        // this stub fires at full power when the cooldown ends.
        if (--this.attackTime <= 0 && distance <= this.attackRadiusSqr && this.mob.m_21574_().m_148306_(target)) {
            this.mob.m_6504_(target, 1.0F);
            this.attackTime = this.attackIntervalMin;
        }
    }
}
