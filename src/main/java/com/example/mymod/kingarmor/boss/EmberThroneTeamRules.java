/*
 * Decides which New King encounter an entity belongs to and treats two entities as allied when
 * both resolve to the same encounter id. The id can come from a legion's siege side or from a UUID
 * cached in persistent data. It can also come from a player's current encounter, an owner chain
 * (shooter, cloud or TNT owner, lightning cause, tamed owner), a combat-rules owner, or the
 * encounter around a player-built iron golem. inheritTeam caches the owner's id on an entity when
 * it joins, and a cached id whose encounter no longer exists is removed when read.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * 让追随者、召唤物、投掷物和附属效果继承远征归属。
 */
public final class EmberThroneTeamRules {
    public static final String TEAM_ID_KEY = "fantasyweapons:ember_throne_team_id";

    private EmberThroneTeamRules() {}

    /**
     * The same entity is allied with itself even without a team; otherwise an entity with no team
     * is allied with nobody.
     */
    public static boolean areAllied(Entity left, Entity right) {
        if (left == right) return true;
        Optional<UUID> teamId = teamId(left);
        return teamId.isPresent() && teamId.equals(teamId(right));
    }

    /**
     * True only when the player is in an encounter and the entity resolves to that same
     * encounter's id.
     */
    public static boolean isAlliedWithPlayer(UUID playerId, Entity entity) {
        Optional<NewKingEncounter> encounter = NewKingEncounterManager.encounterForPlayer(playerId);
        return encounter.isPresent() && teamId(entity).filter(encounter.get().id()::equals).isPresent();
    }

    public static Optional<UUID> teamId(Entity entity) {
        return teamId(entity, new HashSet<>());
    }

    /**
     * Boss faction entities never get a team id. The owner's id is written first, and a
     * player-built iron golem inside an encounter then has it replaced by that encounter's id.
     */
    public static void inheritTeam(Entity entity) {
        if (entity instanceof BossFactionEntity) return;
        owner(entity).flatMap(EmberThroneTeamRules::teamId).ifPresent(teamId ->
                entity.getPersistentData().m_128362_(TEAM_ID_KEY, teamId));
        if (entity instanceof IronGolem golem && golem.m_28876_()
                && entity.m_9236_() instanceof ServerLevel level) {
            NewKingEncounterManager.encounterAt(level, entity.m_20183_())
                    .ifPresent(encounter -> entity.getPersistentData().m_128362_(TEAM_ID_KEY, encounter.id()));
        }
    }

    // seen 防止所有者链成环时无限递归
    private static Optional<UUID> teamId(Entity entity, Set<UUID> seen) {
        // Legion entities on siege side 2 resolve straight to their encounter's id, before any
        // stored tag or owner is considered.
        if (entity instanceof OldKingdomLegionEntity legion && legion.siegeSide() == 2) {
            return NewKingEncounterManager.encounter(legion.getEncounterId()).map(NewKingEncounter::id);
        }
        // seen.add returns false for a UUID already visited, so a cycle in the owner chain ends
        // with empty instead of recursing forever.
        if (entity == null || entity instanceof BossFactionEntity || !seen.add(entity.m_20148_())) return Optional.empty();
        if (entity.getPersistentData().m_128403_(TEAM_ID_KEY)) {
            UUID key = entity.getPersistentData().m_128342_(TEAM_ID_KEY);
            // A stored id is kept only while its encounter still exists; a stale id is removed and
            // resolution continues with the remaining sources.
            if (NewKingEncounterManager.encounter(key).isPresent()) return Optional.of(key);
            entity.getPersistentData().m_128473_(TEAM_ID_KEY);
        }
        if (entity instanceof ServerPlayer player) {
            return NewKingEncounterManager.encounterForPlayer(player.m_20148_()).map(NewKingEncounter::id);
        }
        Optional<Entity> trueOwner = owner(entity);
        // The same seen set is passed down the chain; for example, an arrow shot by a tamed wolf
        // resolves through the wolf to its owner's encounter.
        if (trueOwner.isPresent()) return teamId(trueOwner.get(), seen);
        if (entity instanceof LivingEntity living) {
            Optional<UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) {
                return NewKingEncounterManager.encounterForPlayer(owner.get()).map(NewKingEncounter::id);
            }
        }
        if (entity instanceof IronGolem golem && golem.m_28876_()
                && entity.m_9236_() instanceof ServerLevel level) {
            return NewKingEncounterManager.encounterAt(level, entity.m_20183_()).map(NewKingEncounter::id);
        }
        return Optional.empty();
    }

    /**
     * Checks the owner kinds in order and returns the first non-null owner; TamableAnimal is
     * tested before the general OwnableEntity case.
     */
    private static Optional<Entity> owner(Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) return Optional.of(projectile.m_19749_());
        if (entity instanceof AreaEffectCloud cloud && cloud.m_19749_() != null) return Optional.of(cloud.m_19749_());
        if (entity instanceof PrimedTnt tnt && tnt.m_19749_() != null) return Optional.of(tnt.m_19749_());
        if (entity instanceof LightningBolt lightning && lightning.m_147158_() != null) return Optional.of(lightning.m_147158_());
        if (entity instanceof TamableAnimal tamable && tamable.m_269323_() != null) {
            return Optional.of((Entity) tamable.m_269323_());
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() != null) {
            return Optional.of((Entity) ownable.m_269323_());
        }
        return Optional.empty();
    }
}
