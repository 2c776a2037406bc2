/*
 * Drives a group of living entities from where they stand along a straight line to their own
 * ground points, releasing each one when it lands, leaves the owner's level, or may no longer be
 * attacked. A static owner map, shared by every command, records which command holds each entity.
 * That lets add take an entity from any other command and lets the static helpers query or release
 * it. Callers add entities, call tick each step with the current time, and call releaseAll when
 * done.
 */
package com.example.mymod.glaive;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dragontongue.DragonHearing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Pulls targets down toward a ground point and releases them once they land. */
final class GlaiveCommand {
  private static final Map<LivingEntity, GlaiveCommand> OWNERS = new HashMap<>();

  private record Drop(Vec3 from, Vec3 ground) {
  }

  private final Map<LivingEntity, Drop> drops = new LinkedHashMap<>();
  private final long start;

  GlaiveCommand(long start) {
    this.start = start;
  }

  static boolean isDropping(LivingEntity entity) {
    return OWNERS.containsKey(entity);
  }

  static void releaseTarget(LivingEntity entity) {
    GlaiveCommand owner = OWNERS.get(entity);
    if (owner != null) {
      owner.release(entity);
    }
  }

  void add(LivingEntity entity, Vec3 ground) {
    GlaiveSuspension.releaseTarget(entity);
    if (entity instanceof ServerPlayer player) {
      GlaiveCombat.interruptMotion(player);
      stopFlying(player);
    }
    // The start point is captured once here and tick always interpolates from it, so later
    // movement does not shift the path.
    drops.put(entity, new Drop(entity.m_20182_(), ground));
    OWNERS.put(entity, this);
    entity.m_20256_(Vec3.f_82478_);
    entity.f_19864_ = true;
    entity.m_183634_();
  }

  private static void stopFlying(ServerPlayer player) {
    player.m_36321_();
    if (player.m_150110_().f_35935_) {
      player.m_150110_().f_35935_ = false;
      player.m_6885_();
    }
  }

  int[] pulled() {
    return drops.keySet().stream().mapToInt(Entity::m_19879_).toArray();
  }

  boolean isEmpty() {
    return drops.isEmpty();
  }

  void tick(ServerPlayer owner, long now, Consumer<LivingEntity> onLanded) {
    double t = GlaiveRules.diveFraction((now - start) / 4.0);
    // Iterates over a copy because release removes entries from drops inside the loop; entries
    // already removed earlier in this pass are skipped by the null check.
    for (LivingEntity entity : List.copyOf(drops.keySet())) {
      Drop drop = drops.get(entity);
      if (drop == null) {
        continue;
      }
      if (entity.m_9236_() != owner.m_9236_() || entity.m_20159_() || entity.m_20072_()
        || DragonHearing.forcingDescent(entity) || GlaiveSuspension.breaksFree(entity)
        || !CombatTargetingService.canHarmIncludingNeutral(owner, entity)
        || !DoriaSanctuaryRules.checkAttack(owner.m_269291_().m_269075_(owner), entity).allowed()) {
        release(entity);
        continue;
      }
      if (entity instanceof ServerPlayer flyingPlayer && flyingPlayer.m_21255_()) {
        stopFlying(flyingPlayer);
      }
      GlaiveSuspension.move(
        entity, drop.from.m_165921_(drop.ground, t));
      // An entity is handed to onLanded either when the dive fraction reaches 1 or as soon as it
      // touches ground early.
      if (t >= 1 || entity.m_20096_()) {
        onLanded.accept(entity);
        release(entity);
      }
    }
  }

  void releaseAll() {
    List.copyOf(drops.keySet()).forEach(this::release);
  }

  private void release(LivingEntity entity) {
    drops.remove(entity);
    // The two-argument remove leaves the entry alone if another command has since taken the entity
    // through add, so releasing a stale entry cannot free it from its new owner.
    OWNERS.remove(entity, this);
  }
}
