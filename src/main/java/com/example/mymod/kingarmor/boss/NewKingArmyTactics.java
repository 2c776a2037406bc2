/*
 * Plans, for each encounter, which target each legion attacks and where it stands, and caches the
 * plan for PLAN_INTERVAL ticks of the level's m_46467_ clock under the encounter id. plan reuses a
 * cached plan while it is fresh and isUsable accepts it. Otherwise it orders the eligible legions
 * and assigns targets one at a time through chooseTarget, so each assignment raises a per-target
 * count that later legions see. engagementPosition turns an assignment's slot into a point around
 * the target and keeps it inside the arena. clear drops an encounter's cached entry.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class NewKingArmyTactics {
   /**
    * A plan built at tick 100 gets refreshAt 105, so it can be reused at ticks 101 to 104 and is
    * rebuilt at 105.
    */
   private static final int PLAN_INTERVAL = 5;
   /**
    * Read once when the class loads. When the variable equals "old", every Weigher is built with
    * ranked false, which turns off the struck-by-player shortcut and player collection by hunters.
    */
   private static final boolean OLD_TARGETING = "old".equals(System.getenv("FW_ARMY_TARGETING"));
   /**
    * Static and shared by all encounters. Values are the unmodifiable maps that plan returns.
    */
   private static final Map<UUID, NewKingArmyTactics.CachedPlan> CACHE = new HashMap<>();

   private NewKingArmyTactics() {
   }

   /**
    * Returns directives keyed by legion UUID. A legion that fails the filters gets no entry.
    */
   static Map<UUID, NewKingArmyTactics.Directive> plan(NewKingEncounter encounter, List<OldKingdomLegionEntity> legions) {
      long now = encounter.level().m_46467_();
      NewKingArmyTactics.CachedPlan cached = CACHE.get(encounter.id());
      // The clock, the freshness check and isUsable must all pass. Any failure falls through to a
      // full replan.
      if (cached != null && now < cached.refreshAt() && cached.isUsable(legions)) {
         return cached.directives();
      } else {
         List<LivingEntity> targets = encounter.validTargets(Vec3.m_82512_(encounter.center()), 104.0);
         if (targets.isEmpty()) {
            // Dropping the entry makes the next call plan again instead of reusing assignments to
            // targets that are gone.
            CACHE.remove(encounter.id());
            return Map.of();
         } else {
            // These filters match the eligibility test in isUsable, so both agree on which legions
            // need a directive. Reversing the boolean comparator puts champions first, then kind
            // index ascending, then UUID, which makes the ties deterministic.
            List<OldKingdomLegionEntity> ordered = legions.stream()
               .filter(LivingEntity::m_6084_)
               .filter(legion -> !legion.m_21525_() && legion.getEntranceTicks() <= 0)
               .sorted(Comparator.comparing(OldKingdomLegionEntity::isChampion).reversed().thenComparingInt(legion -> legion.getLegionKind().index()).thenComparing(NewKingArmyTactics.EntityOrder.INSTANCE))
               .toList();
            // Counts assignments per target so far. The count before an assignment becomes that
            // legion's slot, so the third legion sent at one player gets slot 2.
            Map<UUID, Integer> counts = new HashMap<>();
            // Because champions are sorted first, each kind's champion target is recorded before
            // that kind's regular legions are planned.
            Map<OldKingdomLegionKind, LivingEntity> championTargets = new EnumMap<>(OldKingdomLegionKind.class);
            Map<UUID, NewKingArmyTactics.Directive> plan = new LinkedHashMap<>();

            for (OldKingdomLegionEntity legion : ordered) {
               LivingEntity target = chooseTarget(encounter, legion, targets, counts, championTargets);
               if (target != null) {
                  int index = counts.getOrDefault(target.m_20148_(), 0);
                  counts.put(target.m_20148_(), index + 1);
                  if (legion.isChampion()) {
                     championTargets.put(legion.getLegionKind(), target);
                  }

                  Vec3 position = engagementPosition(encounter, legion, target, index);
                  plan.put(legion.m_20148_(), new NewKingArmyTactics.Directive(target, position, index));
               }
            }

            // Map.copyOf returns an unmodifiable map with unspecified iteration order. The same
            // instance is cached and returned.
            Map<UUID, NewKingArmyTactics.Directive> frozen = Map.copyOf(plan);
            CACHE.put(encounter.id(), new NewKingArmyTactics.CachedPlan(now + PLAN_INTERVAL, frozen));
            return frozen;
         }
      }
   }

   static void clear(UUID encounterId) {
      CACHE.remove(encounterId);
   }

   /**
    * Candidates still under capacity form the pool. If none are under capacity, every target is
    * eligible, so a crowded target is picked only when all targets are full.
    */
   private static LivingEntity chooseTarget(NewKingEncounter encounter, OldKingdomLegionEntity legion, List<LivingEntity> targets, Map<UUID, Integer> counts, Map<OldKingdomLegionKind, LivingEntity> championTargets) {
      LivingEntity lastAttacker = legion.m_21188_();
      LivingEntity active = legion.m_5448_();
      LivingEntity kindChampionTarget = championTargets.get(legion.getLegionKind());
      NewKingBossEntity boss = encounter.boss();
      // Ranking is off in sandbox encounters, during siege combat and under the old targeting
      // mode.
      boolean ranked = !encounter.isSandbox() && encounter.siegeCombat() == null && !OLD_TARGETING;
      ArmyTargetWeights.Weigher weigher = new ArmyTargetWeights.Weigher(legion.getLegionKind(), legion.isChampion(), ArmyTargetWeights.hunter(legion.m_20148_()), ranked);
      if (weigher.ranked()) {
         // A valid player who struck this legion wins outright, skipping the capacity and scoring
         // steps.
         Player lastPlayer = legion.struckByPlayer();
         if (lastPlayer != null && targets.contains(lastPlayer)) {
            return lastPlayer;
         }
      }

      List<LivingEntity> players = new ArrayList<>();
      // Only ranked hunters collect players. For every other legion this list stays empty, so
      // nearPlayer is never set and capacity always applies.
      if (weigher.ranked() && weigher.hunter()) {
         for (LivingEntity candidate : targets) {
            if (candidate instanceof Player) {
               players.add(candidate);
            }
         }
      }

      List<LivingEntity> free = new ArrayList<>();

      for (LivingEntity candidate : targets) {
         // For a ranked hunter that sees any player, every player target counts as free even past
         // capacity.
         if (counts.getOrDefault(candidate.m_20148_(), 0) < targetCapacity(candidate) || !players.isEmpty() && candidate instanceof Player) {
            free.add(candidate);
         }
      }

      List<LivingEntity> pool = free.isEmpty() ? targets : free;
      return pool.stream()
         .max(
            Comparator.comparingDouble(
               candidate -> {
                  // Only non-player candidates within an m_20280_ of 100 of a collected player get
                  // this flag. For legions that are not hunters the player list is empty, so the
                  // flag stays false.
                  boolean nearPlayer = false;
                  if (!(candidate instanceof Player)) {
                     for (LivingEntity player : players) {
                        nearPlayer |= candidate.m_20280_(player) <= 100.0;
                     }
                  }

                  // When the encounter has no boss, the boss distance passed to Foe is NaN.
                  return ArmyTargetWeights.score(
                     weigher,
                     new ArmyTargetWeights.Foe(
                        legion.m_20270_(candidate),
                        counts.getOrDefault(candidate.m_20148_(), 0),
                        candidate instanceof Player,
                        candidate instanceof ExpeditionLegionEntity,
                        nearPlayer,
                        candidate == lastAttacker,
                        candidate == active,
                        candidate == kindChampionTarget,
                        boss == null ? Double.NaN : candidate.m_20270_(boss),
                        candidate instanceof Mob mob && mob.m_5448_() instanceof BossFactionEntity
                     )
                  );
               }
            )
         )
         .orElse(null);
   }

   /**
    * A player takes 12 legions. Otherwise m_21233_ decides: a value of 50 gives 6, 120 gives 10
    * and 20 gives 3.
    */
   private static int targetCapacity(LivingEntity target) {
      if (target instanceof Player) {
         return 12;
      } else if (target.m_21233_() >= 100.0F) {
         return 10;
      } else {
         return target.m_21233_() >= 40.0F ? 6 : 3;
      }
   }

   /**
    * The lane is the horizontal direction from the target toward the boss, or toward the encounter
    * center when there is no boss.
    */
   private static Vec3 engagementPosition(NewKingEncounter encounter, OldKingdomLegionEntity legion, LivingEntity target, int index) {
      NewKingBossEntity boss = encounter.boss();
      Vec3 lane = (boss == null ? Vec3.m_82512_(encounter.center()).m_82546_(target.m_20182_()) : boss.m_20182_().m_82546_(target.m_20182_())).m_82542_(1.0, 0.0, 1.0);
      // A squared length under 0.01 means the target sits almost on the reference point.
      // Normalizing that would be unstable, so the lane falls back to +Z.
      if (lane.m_82556_() < 0.01) {
         lane = new Vec3(0.0, 0.0, 1.0);
      }

      lane = lane.m_82541_();
      // Each kind holds its own flank: JINJUN stays on the lane, and YUESHEN and HUGUAN sit 112
      // degrees to either side.
      double kindAngle = switch (legion.getLegionKind()) {
         case JINJUN -> 0.0;
         case YUESHEN -> Math.toRadians(112.0);
         case HUGUAN -> Math.toRadians(-112.0);
      };
      // Regular slots 0 to 4 give angles of 0, -18, +18, -36 and +36 degrees. Champions use half
      // that step.
      double spread = Math.toRadians(alternatingIndex(index) * (legion.isChampion() ? 9.0 : 18.0));
      Vec3 direction = rotate(lane, kindAngle + spread);
      // Champions keep a fixed distance per kind. For regular legions the integer division adds
      // 1.65 for every 7 slots, so slots 0 to 6 stand at 2.35 and slots 7 to 13 at 4.0.
      double distance = legion.isChampion()
         ? switch (legion.getLegionKind()) {
            case JINJUN -> 2.9;
            case YUESHEN -> 6.4;
            case HUGUAN -> 15.0;
         }
         : 2.35 + index / 7 * 1.65;
      return clampToArena(encounter, target.m_20182_().m_82549_(direction.m_82490_(distance)));
   }

   /**
    * Only the horizontal offset from the center is checked. The result always takes the center's
    * m_123342_ height.
    */
   private static Vec3 clampToArena(NewKingEncounter encounter, Vec3 position) {
      Vec3 center = Vec3.m_82512_(encounter.center());
      Vec3 offset = position.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
      // With fieldRadius 30 the limit is 26, so a point 40 blocks east of the center moves to 26
      // east.
      double limit = encounter.fieldRadius() - 4.0;
      if (offset.m_82556_() <= limit * limit) {
         return new Vec3(position.f_82479_, encounter.center().m_123342_(), position.f_82481_);
      } else {
         Vec3 clamped = offset.m_82541_().m_82490_(limit);
         return new Vec3(center.f_82479_ + clamped.f_82479_, encounter.center().m_123342_(), center.f_82481_ + clamped.f_82481_);
      }
   }

   /**
    * Maps slots 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2, fanning legions out on alternating sides.
    */
   private static int alternatingIndex(int squadIndex) {
      int step = (squadIndex + 1) / 2;
      return (squadIndex & 1) == 0 ? step : -step;
   }

   /**
    * Rotates in the XZ plane and always sets y to 0. For example, (0,0,1) turned by 90 degrees
    * becomes (-1,0,0).
    */
   private static Vec3 rotate(Vec3 vector, double radians) {
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);
      return new Vec3(vector.f_82479_ * cos - vector.f_82481_ * sin, 0.0, vector.f_82479_ * sin + vector.f_82481_ * cos);
   }

   /**
    * slot is the per-target count at the moment of assignment.
    */
   record Directive(LivingEntity target, Vec3 position, int slot) {
   }

   /**
    * Supplies the UUID tie-breaker that makes the sort order deterministic.
    */
   private static enum EntityOrder implements Function<OldKingdomLegionEntity, UUID> {
      INSTANCE;

      public UUID apply(OldKingdomLegionEntity legion) {
         return legion.m_20148_();
      }
   }

   private record CachedPlan(long refreshAt, Map<UUID, NewKingArmyTactics.Directive> directives) {
      /**
       * Rejects the plan when any eligible legion lacks a directive, or when a directive's target
       * fails m_6084_ or sits in a different m_9236_ than its legion. Directives held by legions
       * that are no longer eligible are tolerated.
       */
      boolean isUsable(List<OldKingdomLegionEntity> legions) {
         // An empty plan is never reused, so every call rechecks while no assignments exist.
         if (this.directives.isEmpty()) {
            return false;
         } else {
            for (OldKingdomLegionEntity legion : legions) {
               if (legion.m_6084_()
                  && !legion.m_21525_()
                  && legion.getEntranceTicks() <= 0
                  && !this.directives.containsKey(legion.m_20148_())) {
                  return false;
               }

               NewKingArmyTactics.Directive directive = this.directives.get(legion.m_20148_());
               if (directive != null
                  && (!directive.target().m_6084_() || directive.target().m_9236_() != legion.m_9236_())) {
                  return false;
               }
            }

            return true;
         }
      }
   }
}
