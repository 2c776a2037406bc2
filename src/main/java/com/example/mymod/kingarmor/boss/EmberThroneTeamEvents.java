/*
 * Forge-bus handlers that ask EmberThroneTeamRules whether two entities share an expedition team.
 * If they do, the handlers cancel attacks between them, let projectiles pass through, drop the
 * targeting and remove the entity from an explosion's victims. Four handlers run at highest
 * priority, so they act before normal-priority listeners. The join handler stamps team ids on the
 * server so these checks can find them later.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 取消烬火王远征同队实体之间的攻击、投射物命中、索敌和爆炸波及，并在实体加入世界时继承队伍。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneTeamEvents {
    private EmberThroneTeamEvents() {}

    /**
     * Both the responsible entity and the direct entity are checked, so a hit is cancelled if
     * either the shooter or the projectile itself is allied with the victim.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFriendlyAttack(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        if ((attacker != null && EmberThroneTeamRules.areAllied(attacker, event.getEntity()))
                || (direct != null && EmberThroneTeamRules.areAllied(direct, event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Arrows flagged as expedition arrows are removed when they hit a block, and the method
        // returns before any alliance check.
        if (event.getProjectile() instanceof AbstractArrow arrow) {
            if (arrow.getPersistentData().m_128471_("fantasyweapons:expedition_arrow")
                    && event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) {
                arrow.m_146870_();
                return;
            }
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult result)) return;
        if (EmberThroneTeamRules.areAllied(event.getProjectile(), result.m_82443_())) {
            // SKIP_ENTITY lets the projectile pass through the ally instead of stopping on it.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        if (target != null && EmberThroneTeamRules.areAllied(event.getEntity(), target)) {
            // Clearing the new target makes the mob not switch to an allied entity.
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Explosions without a source entity are left unchanged. Otherwise allied entities are
        // removed from the affected list, and the source itself is removed too because areAllied
        // treats an entity as allied with itself.
        Entity source = event.getExplosion().m_253049_();
        if (source == null) return;
        event.getAffectedEntities().removeIf(entity -> EmberThroneTeamRules.areAllied(source, entity));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Runs only on the server, where team ids are kept in persistent data.
        if (!event.getLevel().m_5776_()) EmberThroneTeamRules.inheritTeam(event.getEntity());
    }
}
