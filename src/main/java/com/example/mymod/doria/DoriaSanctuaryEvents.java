/*
 * Enforces sanctuary protection through Forge event handlers. Each handler asks
 * DoriaSanctuaryRules for a sanctuary lookup or an allow/deny decision, and cancels or trims the
 * event when the answer is a denial. Spawns, enemy ticks, attacks, projectile impacts and
 * explosions are handled independently. A denied harmful effect is the exception: it is not
 * cancelled but queued in EFFECT_ROLLBACKS, and onServerTick undoes it at the end of that server
 * tick. That per-server queue is the only shared state. An allowed addition of the same effect to
 * the same target within the tick drops the queued rollback, and server shutdown discards the
 * queue.
 */
package com.example.mymod.doria;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gameplay enforcement for server-wide sanctuary records.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryEvents {
    /**
     * Only these spawn reasons are blocked, so hostile mobs arriving by any other MobSpawnType,
     * such as a spawner or a spawn egg, are not cancelled by onFinalizeSpawn.
     */
    private static final EnumSet<MobSpawnType> BLOCKED_HOSTILE_SPAWNS =
            EnumSet.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION, MobSpawnType.PATROL);
    /**
     * Pending effect rollbacks per server, compared by identity. Each inner LinkedHashMap holds
     * one entry per target UUID and effect. It is removed whole when the tick ends, when it
     * becomes empty, or when the server stops.
     */
    private static final Map<net.minecraft.server.MinecraftServer, Map<EffectRollbackKey, EffectRollback>>
            EFFECT_ROLLBACKS = new IdentityHashMap<>();

    private DoriaSanctuaryEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn spawn) {
        // Non-enemies and any spawn type outside BLOCKED_HOSTILE_SPAWNS return before the
        // sanctuary lookup.
        if (!(spawn.getEntity() instanceof Enemy) || !BLOCKED_HOSTILE_SPAWNS.contains(spawn.getSpawnType())) {
            return;
        }
        // Natural hostile spawns inside a sanctuary are cancelled.
        if (DoriaSanctuaryRules.sanctuaryAt(spawn.getLevel().m_6018_(), spawn.getEntity().m_20182_()).isPresent()) {
            spawn.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Enemy) || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // floorMod keeps the phase in 0..19 even if the sum is negative. Only phase 0 continues: a
        // sum of 40 proceeds while 41 returns, so the sanctuary lookup runs only when the sum is a
        // multiple of 20.
        int phase = Math.floorMod(event.getEntity().m_19879_() + event.getEntity().f_19797_, 20);
        if (phase != 0 || DoriaSanctuaryRules.sanctuaryAt(level, event.getEntity().m_20182_()).isEmpty()) {
            return;
        }
        // Each instance lasts 60 ticks at amplifier 1, is marked ambient, and hides particles and
        // icon.
        event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, true, false, false));
        event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, true, false, false));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel)) {
            return;
        }
        // Any denial from checkAttack cancels the attack at highest priority, before
        // lower-priority listeners see it.
        if (!DoriaSanctuaryRules.checkAttack(event.getSource(), event.getEntity()).allowed()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Client-side impacts and projectiles judged harmless skip the sanctuary checks entirely.
        if (!(event.getProjectile().m_9236_() instanceof ServerLevel level) || !isPotentiallyHarmfulProjectile(event.getProjectile())) {
            return;
        }
        // The decision is made for the entity DoriaSanctuaryRules holds responsible, with the
        // projectile itself passed alongside as the direct source.
        Entity source = DoriaSanctuaryRules.responsibleEntity(event.getProjectile());
        DoriaSanctuaryRules.Decision decision;
        // An entity hit is judged against that entity; any other hit result is judged by the
        // position it reports.
        if (event.getRayTraceResult() instanceof EntityHitResult hit) {
            decision = DoriaSanctuaryRules.checkEntities(source, event.getProjectile(), hit.m_82443_());
        } else {
            decision = DoriaSanctuaryRules.checkPosition(source, event.getProjectile(), level, event.getRayTraceResult().m_82450_());
        }
        if (!decision.allowed()) {
            event.setCanceled(true);
            event.getProjectile().m_146870_();
        }
    }

    /**
     * Ender pearls, experience bottles and eggs are never treated as harmful. A thrown potion
     * counts only if at least one of its effects is in the HARMFUL category, so a potion with no
     * effects is harmless. Every other projectile type counts as harmful.
     */
    private static boolean isPotentiallyHarmfulProjectile(Entity projectile) {
        if (projectile instanceof ThrownEnderpearl || projectile instanceof ThrownExperienceBottle
                || projectile instanceof ThrownEgg) {
            return false;
        }
        if (projectile instanceof ThrownPotion potion) {
            return PotionUtils.m_43547_(potion.m_7846_()).stream()
                    .anyMatch(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectAdded(MobEffectEvent.Added added) {
        if (!(added.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MobEffectInstance effect = added.getEffectInstance();
        Entity sourceEntity = added.getEffectSource();
        // Effects without a source entity, and effects outside the HARMFUL category, are never
        // rolled back.
        if (sourceEntity == null || effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) {
            return;
        }
        Entity source = DoriaSanctuaryRules.responsibleEntity(sourceEntity);
        MobEffect mobEffect = effect.m_19544_();
        EffectRollbackKey key = new EffectRollbackKey(added.getEntity().m_20148_(), mobEffect);
        // An allowed addition cancels any rollback queued earlier this tick for the same target
        // and effect. It prunes the server's map once it is empty, so onServerTick finds nothing
        // to do.
        if (DoriaSanctuaryRules.checkEntities(source, sourceEntity, added.getEntity()).allowed()) {
            Map<EffectRollbackKey, EffectRollback> rollbacks = EFFECT_ROLLBACKS.get(level.m_7654_());
            if (rollbacks != null) {
                rollbacks.remove(key);
                if (rollbacks.isEmpty()) {
                    EFFECT_ROLLBACKS.remove(level.m_7654_());
                }
            }
            return;
        }
        // The old instance is copied so the queued state stays as it is now even if the original
        // object changes later. Null means the target had no earlier instance of this effect.
        MobEffectInstance previous = added.getOldEffectInstance() == null
                ? null : new MobEffectInstance(added.getOldEffectInstance());
        // Queue the target's prior state of this effect; it is restored at the end of the server tick.
        // The first queued state for a target and effect is kept.
        EFFECT_ROLLBACKS.computeIfAbsent(level.m_7654_(), ignored -> new LinkedHashMap<>())
                .compute(key, (ignored, existing) -> existing == null
                ? new EffectRollback(added.getEntity(), mobEffect, previous) : existing);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so rollbacks queued during the tick are applied after that
        // tick's effect events.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Removing the map before iterating hands the whole batch to this loop. Any rollback
        // queued while restoring lands in a new map for the next tick instead of changing the one
        // being iterated.
        Map<EffectRollbackKey, EffectRollback> rollbacks = EFFECT_ROLLBACKS.remove(event.getServer());
        if (rollbacks == null) {
            return;
        }
        for (EffectRollback rollback : rollbacks.values()) {
            // Targets for which m_213877_ returns true are skipped, and their entry is dropped
            // with the batch.
            if (rollback.target().m_213877_()) {
                continue;
            }
            // m_21195_ is called for the effect first. Then, if there was an earlier instance, a
            // fresh copy of it is passed to m_7292_, so the queued copy itself is never handed to
            // the entity.
            rollback.target().m_21195_(rollback.effect());
            if (rollback.previous() != null) {
                rollback.target().m_7292_(new MobEffectInstance(rollback.previous()));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionStart(ExplosionEvent.Start start) {
        if (!(start.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity source = start.getExplosion().m_253049_();
        LivingEntity living = start.getExplosion().m_252906_();
        // The owner is resolved from m_252906_ when it is non-null and from m_253049_ otherwise. A
        // denial cancels the explosion at its start.
        Entity owner = DoriaSanctuaryRules.responsibleEntity(living == null ? source : living);
        if (!DoriaSanctuaryRules.checkExplosion(owner, source, level, start.getExplosion().getPosition()).allowed()) {
            start.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate detonate) {
        if (!(detonate.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // An explosion centred inside a sanctuary keeps running, but its block and entity lists
        // are emptied and no ledger entry is made.
        if (DoriaSanctuaryRules.sanctuaryAt(level, detonate.getExplosion().getPosition()).isPresent()) {
            detonate.getAffectedBlocks().clear();
            detonate.getAffectedEntities().clear();
            return;
        }
        Entity source = detonate.getExplosion().m_253049_();
        LivingEntity living = detonate.getExplosion().m_252906_();
        Entity owner = DoriaSanctuaryRules.responsibleEntity(living == null ? source : living);
        // Collects the sanctuary IDs touched by the blast before any filtering. The LinkedHashSet
        // collapses many blocks in one sanctuary to a single ID and keeps first-seen order.
        Set<UUID> intersected = new LinkedHashSet<>();
        for (BlockPos position : detonate.getAffectedBlocks()) {
            DoriaSanctuaryRules.sanctuaryAt(level, position).ifPresent(record -> intersected.add(record.recordId()));
        }
        for (Entity entity : detonate.getAffectedEntities()) {
            DoriaSanctuaryRules.membership(entity).sanctuaryId().ifPresent(intersected::add);
        }
        // Only a source whose persistent data carries the grand judgment cast key reports to
        // DoriaGrandJudgmentLedger. It passes the value read by m_128342_ together with the
        // unfiltered intersected set.
        if (source != null && source.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")) {
            DoriaGrandJudgmentLedger.recordAffected(
                    source.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast"),
                    level.m_7654_(), intersected);
        }
        // Blocks in any sanctuary are always spared. Entities are removed if their membership says
        // inside, or if checkEntities denies the owner, so an entity outside a sanctuary can still
        // be spared.
        detonate.getAffectedBlocks().removeIf(position -> DoriaSanctuaryRules.sanctuaryAt(level, position).isPresent());
        detonate.getAffectedEntities().removeIf(entity -> DoriaSanctuaryRules.membership(entity).isInside()
                || !DoriaSanctuaryRules.checkEntities(owner, source, entity).allowed());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops rollbacks still queued for the stopped server, so the map no longer holds that
        // server or its target entities.
        EFFECT_ROLLBACKS.remove(event.getServer());
    }

    /**
     * Keyed by target UUID and effect, so repeated adds of one effect to one target share a single
     * rollback entry.
     */
    private record EffectRollbackKey(java.util.UUID targetId, MobEffect effect) {}

    /**
     * Holds the target entity itself so onServerTick can act on it directly; previous is null when
     * there was no earlier instance.
     */
    private record EffectRollback(LivingEntity target, MobEffect effect, MobEffectInstance previous) {}
}
