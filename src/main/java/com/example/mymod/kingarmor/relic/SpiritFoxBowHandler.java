/*
 * Turns the first damaging hit of a tagged Spirit Fox arrow into a delayed fox strike.
 * onArrowDamage marks the arrow so it triggers once, then scheduleAmbush queues strike after
 * WAIT_TICKS. strike picks a spot beside the victim, broadcasts the visual, and queues impact
 * after IMPACT_TICKS, which deals the damage. Each delayed step keeps only UUIDs and the
 * dimension, looks both entities up again, and repeats the harm and sanctuary checks, so a target
 * that died, left or became protected is skipped.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.EmberArenaStats;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritFoxBowHandler {
    /**
     * Set on an arrow after its first qualifying hit, so a later hit by the same arrow schedules
     * no second ambush.
     */
    private static final String PROCESSED_KEY = "fantasyweapons:spirit_fox_processed";

    private SpiritFoxBowHandler() {}

    /**
     * Lowest priority lets other listeners change the amount first; hits reduced to zero start
     * nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArrowDamage(LivingDamageEvent event) {
        Entity direct = event.getSource().m_7640_();
        Entity attackerEntity = event.getSource().m_7639_();
        if (event.getAmount() <= 0.0F) return;
        if (!(direct instanceof AbstractArrow arrow)) return;
        if (
            !arrow.getPersistentData().m_128471_(SpiritFoxBow.ARROW_KEY) ||
            arrow.getPersistentData().m_128471_(PROCESSED_KEY) ||
            !(attackerEntity instanceof LivingEntity attacker) ||
            !canHarm(attacker, event.getEntity())
        ) {
            return;
        }

        arrow.getPersistentData().m_128379_(PROCESSED_KEY, true);
        scheduleAmbush(attacker, event.getEntity());
    }
    /**
     * Picks the harm rule by attacker kind: the kingdom rule for players, the boss rule for
     * boss-faction mobs, and legion relations for all others.
     */
    private static boolean canHarm(LivingEntity attacker, LivingEntity victim) {
        return attacker instanceof ServerPlayer player ? OldKingdomCombat.canHarm(player, victim)
            : attacker instanceof BossFactionEntity boss ? NewKingCombatRules.canBossHarm(boss, victim)
            : LegionRelations.canTarget(attacker, victim);
    }

    /**
     * Runs the task after delay ticks under a scope tied to the attacker. A boss uses its
     * encounter id only while that scope is active, otherwise none. Any other mob schedules
     * through its owner; with no owner id or no online owner, nothing is queued and the ambush is
     * dropped.
     */
    private static void schedule(
        MinecraftServer server, LivingEntity attacker, int delay, Runnable task
    ) {
        if (attacker instanceof ServerPlayer player) {
            DelayedTaskScheduler.scheduleActivePlayerTask(player, delay, ignored -> task.run());
        } else if (attacker instanceof BossFactionEntity boss) {
            UUID scope = boss.getEncounterId();
            DelayedTaskScheduler.scheduleActiveEntityTask(
                attacker, scope != null && DelayedTaskScheduler.isScopeActive(scope) ? scope : null,
                delay, ignored -> task.run()
            );
        } else {
            LegionRelations.ownerId(attacker).map(server.m_6846_()::m_11259_).ifPresent(
                owner -> DelayedTaskScheduler.scheduleActivePlayerTask(owner, delay, ignored -> task.run())
            );
        }
    }

    /** Schedules the fox strike a short wait after a Spirit Fox arrow has hit. */
    public static void scheduleAmbush(LivingEntity attacker, LivingEntity victim) {
        if (!attacker.m_6084_() || !canHarm(attacker, victim)) return;
        MinecraftServer server = attacker.m_20194_();
        if (server == null) return;
        // Ids and the dimension key are kept instead of the entities, so the delayed strike finds
        // them again and notices if either is gone.
        UUID attackerId = attacker.m_20148_();
        UUID victimId = victim.m_20148_();
        var dimension = attacker.m_9236_().m_46472_();
        schedule(server, attacker, SpiritFoxAmbushTiming.WAIT_TICKS,
            () -> strike(server, attackerId, victimId, dimension));
    }

    private static void strike(
        MinecraftServer server, UUID attackerId, UUID victimId, ResourceKey<Level> dimension
    ) {
        ServerLevel level = server.m_129880_(dimension);
        // Stops if the attacker is gone, dead or in another level, the victim is gone, or the pair
        // may no longer fight.
        if (level == null || !(level.m_8791_(attackerId) instanceof LivingEntity attacker) ||
            !attacker.m_6084_() || attacker.m_9236_() != level ||
            !(level.m_8791_(victimId) instanceof LivingEntity victim) ||
            !canHarm(attacker, victim)) return;

        Vec3 targetCenter = victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.55D, 0.0D);
        double dx = victim.m_20185_() - attacker.m_20185_(), dz = victim.m_20189_() - attacker.m_20189_();
        // The source swings 1.05 to 1.7 radians to a random side of the attacker-to-victim
        // bearing, 3.2 blocks out and 0.2 up. With the victim due east of the attacker and side
        // +1.2, it sits about 1.16 east and 2.98 along z from the aim point.
        double side = (level.f_46441_.m_188499_() ? 1.0D : -1.0D) *
            (1.05D + level.f_46441_.m_188500_() * 0.65D);
        double angle = Math.atan2(dz, dx) + side;
        Vec3 source = targetCenter.m_82520_(Math.cos(angle) * 3.2D, 0.2D, Math.sin(angle) * 3.2D);
        // Both the pair and a hit from the chosen source must pass the sanctuary rules, or neither
        // effect nor damage follows.
        if (!DoriaSanctuaryRules.checkEntities(attacker, attacker, victim).allowed() ||
            !DoriaSanctuaryRules.checkEntityFromPosition(attacker, level, source, victim).allowed()) {
            return;
        }

        // Clients within 64 blocks of the victim get the path from source to aim point.
        ModMessages.sendToAllAround(
            new PlayEffectPacket(
                PlayEffectPacket.EffectType.SPIRIT_FOX_STRIKE, source, targetCenter,
                // X carries the victim's entity id.
                new Vec3(victim.m_19879_(), 0.0D, 0.0D), 1.0F
            ),
            level.m_46472_(), victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 64.0D
        );
        // The same source is passed on, so the impact rechecks the sanctuary from the spot the
        // effect showed.
        schedule(server, attacker, SpiritFoxAmbushTiming.IMPACT_TICKS,
            () -> impact(server, attackerId, victimId, dimension, source));
    }

    private static void impact(
        MinecraftServer server, UUID attackerId, UUID victimId, ResourceKey<Level> dimension,
        Vec3 expectedSource
    ) {
        ServerLevel level = server.m_129880_(dimension);
        if (level == null || !(level.m_8791_(attackerId) instanceof LivingEntity attacker) ||
            !attacker.m_6084_() || attacker.m_9236_() != level ||
            !(level.m_8791_(victimId) instanceof LivingEntity victim) ||
            !canHarm(attacker, victim)) return;
        // Rechecked because either entity may have moved into protected ground during the impact
        // delay.
        if (!DoriaSanctuaryRules.checkEntities(attacker, attacker, victim).allowed() ||
            !DoriaSanctuaryRules.checkEntityFromPosition(
                attacker, level, expectedSource, victim
            ).allowed()) return;

        // A player attacker plays the hit sound in the player category, any other attacker in
        // hostile.
        level.m_5594_(
            null, victim.m_20183_(), SoundEvents.f_12317_,
            attacker instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
            0.9f, 1.65f
        );
        // Zeroing f_19802_ just before the hit keeps the victim's recent arrow damage from
        // blocking it.
        victim.f_19802_ = 0;
        // Deals a flat 3 damage with the attacker as both source entities, counted under the
        // fox_ambush label.
        EmberArenaStats.label("fox_ambush", () ->
            victim.m_6469_(attacker.m_269291_().m_269104_(attacker, attacker), 3.0F)
        );
        // Logs each impact that reaches this point, only when the FW_EMBER_ARENA_CHECK variable is
        // set.
        if (System.getenv("FW_EMBER_ARENA_CHECK") != null) {
            LogUtils.getLogger().info(
                "ARENA FOX AMBUSH {} -> {}", attacker.m_6095_().m_147048_(),
                victim.m_6095_().m_147048_()
            );
        }
    }
}
