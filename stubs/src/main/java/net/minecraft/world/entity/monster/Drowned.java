// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Drowned (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Melee hit instead of Minecraft's thrown trident.
        this.m_7327_(target);
    }
}
