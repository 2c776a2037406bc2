/*
 * Keeps one provider per dungeon id and answers questions about a player across all of them. Each
 * provider has an occupancy test, a task scope lookup by player UUID and an effect scope lookup by
 * ServerPlayer. occupiedElsewhere asks every provider other than the named one. taskScope and
 * effectScope return the single scope any provider reports. A dungeon id must be registered before
 * occupiedElsewhere is called with it.
 */
package com.example.mymod.dungeon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Provider-backed dungeon occupancy and generic attempt identities. */
public final class DungeonAccess {
  public record Provider(
      java.util.function.Predicate<UUID> occupied,
      Function<UUID, Optional<UUID>> taskScope,
      Function<ServerPlayer, Optional<UUID>> effectScope) {
    public Provider(
        java.util.function.Predicate<UUID> occupied, Function<UUID, Optional<UUID>> taskScope) {
      // The effect scope defaults to the task scope looked up with the UUID from m_20148_, so a
      // two-argument provider gives the same answer to both lookups.
      this(occupied, taskScope, player -> taskScope.apply(player.m_20148_()));
    }

    /**
     * All three functions must be non-null, including the one the two-argument constructor builds.
     */
    public Provider {
      Objects.requireNonNull(occupied);
      Objects.requireNonNull(taskScope);
      Objects.requireNonNull(effectScope);
    }
  }

  /**
   * Insertion order, so every scan visits providers in the order they were registered.
   */
  private final Map<String, Provider> providers = new LinkedHashMap<>();

  public void register(String dungeonId, Provider provider) {
    if (dungeonId == null || dungeonId.isBlank()) {
      throw new IllegalArgumentException("dungeonId");
    }
    Objects.requireNonNull(provider);
    // putIfAbsent keeps the first provider, and a second registration under the same id throws
    // instead of replacing it.
    if (providers.putIfAbsent(dungeonId, provider) != null) {
      throw new IllegalStateException("Duplicate dungeon provider: " + dungeonId);
    }
  }

  public boolean occupiedElsewhere(String dungeonId, UUID playerId) {
    requireRegistered(dungeonId);
    Objects.requireNonNull(playerId);
    // Example: with "a" and "b" registered, occupiedElsewhere("a", p) skips "a" and is true if "b"
    // reports p occupied or returns any task scope for p.
    return providers.entrySet().stream()
        .anyMatch(
            entry ->
                !entry.getKey().equals(dungeonId)
                    && (entry.getValue().occupied().test(playerId)
                        || entry.getValue().taskScope().apply(playerId).isPresent()));
  }

  public Optional<UUID> taskScope(UUID playerId) {
    Objects.requireNonNull(playerId);
    return uniqueScope(provider -> provider.taskScope().apply(playerId));
  }

  public Optional<UUID> effectScope(ServerPlayer player) {
    Objects.requireNonNull(player);
    return uniqueScope(provider -> provider.effectScope().apply(player));
  }

  /**
   * Returns empty when no provider reports a scope. It throws as soon as a second provider reports
   * one, even when both report the same UUID.
   */
  private Optional<UUID> uniqueScope(Function<Provider, Optional<UUID>> scopeOf) {
    UUID found = null;
    for (var provider : providers.values()) {
      var scope = scopeOf.apply(provider);
      if (scope.isEmpty()) {
        continue;
      }
      if (found != null) {
        throw new IllegalStateException("Player belongs to multiple dungeon scopes");
      }
      found = scope.get();
    }
    return Optional.ofNullable(found);
  }

  private void requireRegistered(String dungeonId) {
    if (!providers.containsKey(dungeonId)) {
      throw new IllegalArgumentException("Unregistered dungeon: " + dungeonId);
    }
  }
}
