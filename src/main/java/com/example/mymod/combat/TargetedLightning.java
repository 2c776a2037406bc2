/*
 * Strikes a target with lightning for 5 damage on behalf of a ServerPlayer. It first checks that
 * the target is in the same level, that CombatTargetingService.canHarm allows the hit, and that
 * sanctuary rules allow it. It then spawns a bolt configured with m_20874_(true) and owned by the
 * attacker, and applies the damage itself through UnifiedDamageService, using a source whose
 * direct entity is the bolt and whose causing entity is the attacker. It returns true only when
 * that explicit hit lands.
 */
package com.example.mymod.combat;

import com.example.mymod.doria.DoriaSanctuaryRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;

/** Creates a harmless visible bolt and then applies only an explicit-target hit. */
public final class TargetedLightning {
    private TargetedLightning() {
    }

    public static boolean strike(ServerPlayer attacker, Entity visualCause,
                                 LivingEntity target, String source) {
        ServerLevel level = attacker.m_284548_();
        // All three checks run before any entity is created, so a refused strike adds nothing to
        // the world.
        if (target.m_9236_() != level
                || !CombatTargetingService.canHarm(attacker, target)
                || !DoriaSanctuaryRules.checkEntities(attacker, visualCause, target).allowed()) {
            return false;
        }

        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return false;
        }
        bolt.m_20219_(target.m_20182_());
        bolt.m_20874_(true);
        bolt.m_20879_(attacker);
        // If the level refuses the bolt, no damage is dealt at all.
        if (!level.m_7967_(bolt)) {
            return false;
        }

        DamageSource lightning = new DamageSource(
                level.m_269111_().m_269548_().m_269150_(),
                bolt,
                attacker);
        boolean damaged = UnifiedDamageService.deal(
                attacker, target, lightning, 5.0F, source, false);
        // m_20254_(8) is applied only when the hit landed and the target's m_5825_ is false.
        if (damaged && !target.m_5825_()) {
            target.m_20254_(8);
        }
        return damaged;
    }
}
