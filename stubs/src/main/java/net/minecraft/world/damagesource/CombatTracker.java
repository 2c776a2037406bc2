// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.CombatTracker (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final List<Float> recentDamage = new ArrayList<>();
    private final List<DamageSource> recentSources = new ArrayList<>();
    private final LivingEntity mob;
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void m_289194_(DamageSource source, float damage) {
        // The 300-tick reset always applies here, where the game uses 100 ticks unless the mob is
        // in combat.
        if (this.mob.f_19797_ - this.lastDamageTime > 300) {
            this.recentDamage.clear();
            this.recentSources.clear();
        }
        this.recentDamage.add(damage);
        this.recentSources.add(source);
        this.lastDamageTime = this.mob.f_19797_;
    }
}
