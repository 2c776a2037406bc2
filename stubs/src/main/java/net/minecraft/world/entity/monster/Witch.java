// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Witch (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Deals 6 damage directly, where Minecraft's Witch throws potions.
        target.m_6469_(this.m_269291_().m_269104_(this, this), 6.0F);
    }
}
