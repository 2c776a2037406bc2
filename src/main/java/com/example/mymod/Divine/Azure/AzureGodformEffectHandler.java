/*
 * Runs a chained cleansing strike for godified players. applyCleansingChain picks a nearby hostile
 * monster, knocks it back, applies an effect and notifies nearby clients, then schedules a strike
 * 60 ticks later. If the strike succeeds, the target is cursed, a cooldown is recorded and the
 * chain continues from that target. Two maps keyed by (player, target) share state between the
 * call and the scheduled task: pending entries block a second pick while a strike is queued, and
 * cooldown entries block the same pair for 100 ticks after a hit. A server tick pass prunes both
 * maps every 200 ticks, and server stop clears them.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.TargetedLightning;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMagicalCirclePacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class AzureGodformEffectHandler {

    private record CleansingTargetKey(UUID sourceId, UUID targetId) {}

    private static final Map<CleansingTargetKey, Long> godformCleansingCooldowns = new HashMap<>();
    private static final Map<CleansingTargetKey, Long> pendingCleansings = new HashMap<>();
    private static final long COOLDOWN_TICKS = 100L;

    /**
     * Does nothing unless the player is a godified ServerPlayer in a ServerLevel.
     */
    public static void applyCleansingChain(LivingEntity currentTarget, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !GodformHandler.isGodified(serverPlayer)) return;

        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        long currentTime = serverLevel.m_46467_();

        // The search box is the current target's bounding box grown by 12 blocks in each
        // direction.
        AABB searchBox = currentTarget.m_20191_().m_82400_(12.0D);
        // Candidates must be alive and of category MONSTER, must not be a player, animal or
        // villager, the current target or the caster, and must pass both CombatTargetingService
        // and the sanctuary rules.
        List<LivingEntity> potentialTargets = level.m_6443_(LivingEntity.class, searchBox,
                entity -> entity != currentTarget && entity != player && entity.m_6084_() &&
                        !(entity instanceof Player) && !(entity instanceof Animal) && !(entity instanceof Villager) &&
                        entity.m_6095_().m_20674_() == MobCategory.MONSTER &&
                        CombatTargetingService.canHarm(serverPlayer, entity) &&
                        DoriaSanctuaryRules.checkEntities(serverPlayer, serverPlayer, entity).allowed());

        if (potentialTargets.isEmpty()) return;

        // Drops pairs still on cooldown or with a strike pending; a hit at tick 1000 blocks that
        // target while the time is below 1100, and a missing key never blocks.
        potentialTargets.removeIf(entity -> {
            CleansingTargetKey key = new CleansingTargetKey(serverPlayer.m_20148_(), entity.m_20148_());
            return godformCleansingCooldowns.getOrDefault(key, Long.MIN_VALUE) + COOLDOWN_TICKS > currentTime
                    || pendingCleansings.getOrDefault(key, 0L) > currentTime;
        });
        if (potentialTargets.isEmpty()) return;

        // Takes the first remaining candidate, in the order the entity query returned.
        LivingEntity chainTarget = potentialTargets.get(0);
        CleansingTargetKey target = new CleansingTargetKey(serverPlayer.m_20148_(), chainTarget.m_20148_());
        // The pending deadline is one tick past the 60-tick delay given to the scheduler, so the
        // prune pass keeps the entry until the task runs; the task consumes it only if the value
        // still equals applyTick.
        long applyTick = currentTime + 61L;
        pendingCleansings.put(target, applyTick);
        double dx = chainTarget.m_20185_() - player.m_20185_();
        double dz = chainTarget.m_20189_() - player.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // A zero horizontal distance skips knockback to avoid dividing by zero; otherwise a unit
        // horizontal push away from the player, plus 0.5 upward, is added to the target's
        // velocity.
        if (horizontalDistance != 0.0D) {
            double knockbackStrength = 1.0D;
            chainTarget.m_20256_(chainTarget.m_20184_().m_82520_((dx / horizontalDistance) * knockbackStrength, 0.5D, (dz / horizontalDistance) * knockbackStrength));
        }

        // Effect f_19620_ lasts 65 ticks, longer than the 60-tick strike delay.
        chainTarget.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 65, 0, false, false));
        Vec3 direction = chainTarget.m_20182_().m_82546_(player.m_20182_());
        // The packet is sent only when the positions differ, because a zero vector has no
        // direction; it goes to clients within 96 blocks of the target.
        if (direction.m_82556_() > 0.0D) {
            Vec3 directionVec = direction.m_82541_();
            ModMessages.sendToAllAround(
                    new TriggerMagicalCirclePacket(chainTarget.m_19879_(), directionVec),
                    serverLevel.m_46472_(), chainTarget.m_20185_(), chainTarget.m_20186_(), chainTarget.m_20189_(), 96.0
            );
        }

        // Keeps the UUID rather than the entity, so the task looks the target up in the level
        // again when it runs.
        UUID chainTargetId = chainTarget.m_20148_();
        DelayedTaskScheduler.scheduleActivePlayerTask(serverPlayer, 60L, p -> {
            // Stops if the pending entry was pruned, replaced or already consumed, or if the
            // player has left godform.
            if (!pendingCleansings.remove(target, applyTick) || !GodformHandler.isGodified(p)) return;

            Entity e = serverLevel.m_8791_(chainTargetId);
            // The curse and the cooldown are applied only when the strike returns true.
            if (e instanceof LivingEntity entity && TargetedLightning.strike(p, p, entity, "azure.cleansing.chain")) {
                entity.m_7292_(new MobEffectInstance(MyMod.LIGHT_BLESSING_CURSE.get(), 200, 0, false, false));
                godformCleansingCooldowns.put(target, serverLevel.m_46467_());

                // Recurses from the struck target; the chain ends once no candidate remains.
                applyCleansingChain(entity, p);
            }
        });
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Prunes on every 200th server tick.
        if (event.getServer().m_129921_() % 200 == 0) {
            long currentTime = event.getServer().m_129783_().m_46467_();

            // Drops cooldowns whose 100-tick window has ended, since they would no longer block
            // anything.
            godformCleansingCooldowns.values().removeIf(time -> time + COOLDOWN_TICKS < currentTime);
            // Drops pending entries at or past their deadline.
            pendingCleansings.values().removeIf(time -> time <= currentTime);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the static maps so entries do not carry into the next server run in the same
        // process.
        godformCleansingCooldowns.clear();
        pendingCleansings.clear();
    }
}
