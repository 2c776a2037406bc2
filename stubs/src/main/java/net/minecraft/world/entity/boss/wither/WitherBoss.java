// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.wither.WitherBoss (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Deals 8 damage straight to the target, where Minecraft's Wither launches a wither skull.
        target.m_6469_(this.m_269291_().m_269104_(this, this), 8.0F);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }
}
