/*
 * Classifies a pair of entities as allied, hostile, isolated or unmanaged. Each entity is resolved
 * to at most one DungeonFaction through per-dungeon resolvers, and the two factions are compared.
 * EmberThroneTeamRules is consulted only when neither entity resolves. areAllied and blocksAttack
 * reduce the relation to a yes or no.
 */
package com.example.mymod.dungeon;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

/** Global ally relation for dungeon-owned summons and participants. */
public final class DungeonAffiliations {
  /**
   * A static registry shared by every caller, scanned in registration order.
   */
  private static final Map<String, Function<Entity, Optional<DungeonFaction>>> RESOLVERS =
      new LinkedHashMap<>();

  private DungeonAffiliations() {}

  public static void register(
      String dungeonId, Function<Entity, Optional<DungeonFaction>> resolver) {
    if (dungeonId == null || dungeonId.isBlank()) {
      throw new IllegalArgumentException("dungeonId");
    }
    Objects.requireNonNull(resolver);
    // A repeated dungeon id throws and keeps the first resolver.
    if (RESOLVERS.putIfAbsent(dungeonId, resolver) != null) {
      throw new IllegalStateException("Duplicate faction resolver: " + dungeonId);
    }
  }

  public static DungeonFaction.Relation relation(Entity first, Entity second) {
    var result = DungeonFaction.relation(resolve(first), resolve(second));
    if (result != DungeonFaction.Relation.UNMANAGED) {
      return result;
    }
    // Reached only when neither entity has a faction, because one null faction already gives
    // ISOLATED.
    return EmberThroneTeamRules.areAllied(first, second)
        ? DungeonFaction.Relation.ALLIED
        : DungeonFaction.Relation.UNMANAGED;
  }

  public static boolean areAllied(Entity first, Entity second) {
    return relation(first, second) == DungeonFaction.Relation.ALLIED;
  }

  public static boolean blocksAttack(Entity attacker, Entity target) {
    var relation = relation(attacker, target);
    // Attacks are blocked between allies and across attempts or dungeon boundaries. HOSTILE is
    // allowed, and so is UNMANAGED.
    return relation == DungeonFaction.Relation.ALLIED || relation == DungeonFaction.Relation.ISOLATED;
  }

  private static DungeonFaction resolve(Entity entity) {
    if (entity == null) {
      return null;
    }
    DungeonFaction found = null;
    for (var resolver : RESOLVERS.entrySet()) {
      var value = resolver.getValue().apply(entity);
      if (value.isEmpty()) {
        continue;
      }
      // A resolver may only return factions of its own dungeon, and only one resolver may claim an
      // entity. Breaking either rule throws.
      if (!resolver.getKey().equals(value.get().dungeonId()) || found != null) {
        throw new IllegalStateException("Conflicting dungeon faction resolver");
      }
      found = value.get();
    }
    return found;
  }
}
