/*
 * Holds static predicates that decide alliance, execution immunity and legal targets for
 * boss-faction entities. canBossHarm runs its checks in a fixed order: a dead target, a siege
 * observer, the sandbox foe list, siege-side rules for legions, and then per-type rules. Each rule
 * runs only when the earlier ones did not decide. Summons are tied to participants through
 * ownerId, which tries the TamableAnimal owner, then the OwnableEntity owner, then
 * LegionRelations.ownerId. The two-argument overload fetches the participant set from the boss's
 * encounter.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;

public final class NewKingCombatRules {
   private NewKingCombatRules() {
   }

   public static boolean isBossFaction(Entity entity) {
      return entity instanceof BossFactionEntity;
   }

   /**
    * Regular legions are not immune. Only legions whose isChampion is true are.
    */
   public static boolean isExecutionImmune(Entity entity) {
      return entity instanceof NewKingBossEntity
         || entity instanceof ArenaGodforgerEntity
         || entity instanceof GentlemanKnightEntity
         || entity instanceof GentlemanStatueEntity
         || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
   }

   /**
    * Both entities must be boss-faction, and their encounter ids are compared with equals.
    */
   public static boolean sameEncounter(Entity a, Entity b) {
      return a instanceof BossFactionEntity left && b instanceof BossFactionEntity right && left.getEncounterId().equals(right.getEncounterId());
   }

   /**
    * Two legions on different non-zero siege sides, such as 1 and 2, are never allies. Sides 1 and
    * 0 fall through to sameEncounter.
    */
   public static boolean areBossAllies(Entity a, Entity b) {
      if (a instanceof OldKingdomLegionEntity leftLegion && b instanceof OldKingdomLegionEntity rightLegion) {
         int leftSide = leftLegion.siegeSide();
         int rightSide = rightLegion.siegeSide();
         if (leftSide != 0 && rightSide != 0 && leftSide != rightSide) {
            return false;
         }
      }

      return sameEncounter(a, b);
   }

   public static boolean canBossHarm(BossFactionEntity boss, LivingEntity target, Set<UUID> participants) {
      if (!target.m_6084_()) {
         return false;
      } else {
         // With no encounter found, the siege and sandbox checks are skipped and only the type
         // rules apply.
         NewKingEncounter encounter = NewKingEncounterManager.encounter(boss.getEncounterId()).orElse(null);
         // Siege observers are never harmed while siege combat runs.
         if (encounter != null && encounter.siegeCombat() != null && UnsettingSiege.observer(target)) {
            return false;
         } else if (encounter != null && encounter.isSandbox()) {
            // In a sandbox the encounter's foe list alone decides, before any faction or type
            // rule.
            return encounter.isSandboxFoe(target);
         } else {
            if (boss instanceof OldKingdomLegionEntity legion && legion.siegeSide() != 0) {
               // A legion that has stood down harms nothing.
               if (legion.hasStoodDownInSiege()) {
                  return false;
               }

               // During a siege, a side-1 champion harms only targets inside the champion arena,
               // and only while champion combat is active.
               if (encounter != null
                  && encounter.siegeCombat() != null
                  && legion.isChampion()
                  && legion.siegeSide() == 1
                  && (!encounter.siegeCombat().championCombatActive() || !encounter.siegeCombat().championArena().containsTarget(target.m_20182_()))) {
                  return false;
               }

               // A siege legion harms a siege legion on the opposite side of the same encounter,
               // and only when that legion has not stood down.
               if (target instanceof OldKingdomLegionEntity targetLegion && targetLegion.siegeSide() != 0) {
                  return !targetLegion.hasStoodDownInSiege()
                     && targetLegion.getEncounterId().equals(legion.getEncounterId())
                     && legion.siegeSide() != targetLegion.siegeSide();
               }

               // This runs after the legion check, so side-2 legions harm only opposing siege
               // legions.
               if (legion.siegeSide() == 2) {
                  return false;
               }
            }

            // Any other boss-faction target is off limits.
            if (target instanceof BossFactionEntity) {
               return false;
            } else if (target instanceof ExpeditionLegionEntity expedition) {
               return !expedition.isRetreating() && expedition.getEncounterId().equals(boss.getEncounterId());
            } else if (target instanceof GentlemanKnightEntity knight && knight.siegeKnight()) {
               return !knight.siegeFallen() && boss.getEncounterId().equals(knight.siegeEncounter());
            } else if (target instanceof Player player) {
               // A player must be a participant, and both m_5833_ and m_7500_ must be false.
               return participants.contains(player.m_20148_()) && !player.m_5833_() && !player.m_7500_();
            } else if (target instanceof IronGolem golem) {
               // An iron golem counts exactly when m_28876_ is true.
               return golem.m_28876_();
            } else {
               // Anything else is harmed only when its owner id is a participant. An unowned
               // entity gives false.
               return ownerId(target).map(participants::contains).orElse(false);
            }
         }
      }
   }

   /**
    * Returns false when the boss is not an Entity or has no encounter.
    */
   public static boolean canBossHarm(BossFactionEntity boss, LivingEntity target) {
      return boss instanceof Entity entity
         ? NewKingEncounterManager.encounter(entity).map(encounter -> canBossHarm(boss, target, encounter.participantIds())).orElse(false)
         : false;
   }

   public static Optional<UUID> ownerId(LivingEntity livingEntity) {
      if (livingEntity instanceof TamableAnimal tamable && tamable.m_21805_() != null) {
         return Optional.of(tamable.m_21805_());
      }

      if (livingEntity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
         return Optional.of(ownable.m_21805_());
      }

      Optional<UUID> legionOwner = LegionRelations.ownerId(livingEntity);
      if (legionOwner.isPresent()) {
         return legionOwner;
      }

      return Optional.empty();
   }

   /**
    * Repeats the player, golem and owner rules of canBossHarm without the liveness, siege or
    * faction checks.
    */
   public static boolean isParticipantOrSummon(LivingEntity entity, Set<UUID> participants) {
      if (entity instanceof Player player) {
         return participants.contains(player.m_20148_()) && !player.m_5833_() && !player.m_7500_();
      }

      if (entity instanceof IronGolem golem) {
         return golem.m_28876_();
      }

      return ownerId(entity).map(participants::contains).orElse(false);
   }
}
