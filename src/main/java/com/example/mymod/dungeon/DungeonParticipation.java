/*
 * Holds one DungeonAccess for the whole process and forwards registration and lookups to it, so
 * every caller sees the same providers. The ember throne provider is added when the class
 * initialises, so registering that id again throws.
 */
package com.example.mymod.dungeon;

import com.example.mymod.kingarmor.boss.EmberThroneDungeonAdapter;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Mutually exclusive registry for dungeon occupancy and player-scoped tasks. */
public final class DungeonParticipation {
  private static final DungeonAccess ACCESS = new DungeonAccess();

  static {
    ACCESS.register("fantasyweapons:ember_throne", EmberThroneDungeonAdapter.access());
  }

  private DungeonParticipation() {}

  public static void register(String dungeonId, DungeonAccess.Provider provider) {
    ACCESS.register(dungeonId, provider);
  }

  public static boolean occupiedElsewhere(String dungeonId, UUID playerId) {
    return ACCESS.occupiedElsewhere(dungeonId, playerId);
  }

  public static Optional<UUID> taskScope(UUID playerId) {
    return ACCESS.taskScope(playerId);
  }

  /**
   * Package-private, and used by DungeonPersistentEffects when recording an effect.
   */
  static Optional<UUID> effectScope(ServerPlayer player) {
    return ACCESS.effectScope(player);
  }
}
