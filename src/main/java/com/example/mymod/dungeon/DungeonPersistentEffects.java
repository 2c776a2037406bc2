/*
 * Tracks cleanup actions for player effects, grouped by server, and runs each at most once.
 * register records the owner's UUID, current dimension and effect scope. The cancel methods and
 * event handlers select matching records and run their cleanup only when finish succeeds. A
 * dimension change matches records made in the dimension left, and logout matches all of that
 * player's records. Server stop drops records without running their cleanup.
 */
package com.example.mymod.dungeon;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Removes registered player effects once, when their attempt is cancelled or the player leaves
 * the dimension or logs out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DungeonPersistentEffects {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * A plain HashMap, with a server's set removed once it empties or the server stops.
   */
  private static final Map<MinecraftServer, Set<Registration>> ACTIVE = new HashMap<>();

  private DungeonPersistentEffects() {}

  public static Registration register(ServerPlayer player, Runnable remove) {
    var registration =
        new Registration(
            player.f_8924_,
            player.m_20148_(),
            player.m_9236_().m_46472_(),
            DungeonParticipation.effectScope(player).orElse(null),
            Objects.requireNonNull(remove));
    ACTIVE.computeIfAbsent(player.f_8924_, ignored -> new LinkedHashSet<>()).add(registration);
    return registration;
  }

  public static void cancelAttempt(MinecraftServer server, UUID attempt) {
    Objects.requireNonNull(attempt);
    // Matches every owner's records for this attempt.
    cancelMatching(server, registration -> attempt.equals(registration.attempt));
  }

  public static void cancelParticipant(MinecraftServer server, UUID attempt, UUID owner) {
    Objects.requireNonNull(attempt);
    // A null owner matches nothing, because a registration's owner never equals null.
    cancelMatching(server, registration -> attempt.equals(registration.attempt)
        && registration.owner.equals(owner));
  }

  @SubscribeEvent
  public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      cancelMatching(
          player.f_8924_,
          registration -> registration.owner.equals(player.m_20148_())
              && registration.dimension.equals(event.getFrom()));
    }
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      cancelMatching(player.f_8924_, registration -> registration.owner.equals(player.m_20148_()));
    }
  }

  @SubscribeEvent
  public static void onStopped(ServerStoppedEvent event) {
    var removed = ACTIVE.remove(event.getServer());
    if (removed != null) {
      // Cleanups are not run on stop. Clearing removeEffect makes later finish calls on held
      // handles return false.
      removed.forEach(registration -> registration.removeEffect = null);
    }
  }

  private static void cancelMatching(MinecraftServer server, Predicate<Registration> marked) {
    var registrations = ACTIVE.get(server);
    if (registrations == null) {
      return;
    }
    // The filtered list is a copy, because finish removes entries from the set being matched.
    for (var registration : registrations.stream().filter(marked).toList()) {
      // Read before finish, which clears the field.
      var cleanup = registration.removeEffect;
      if (registration.finish()) {
        try {
          cleanup.run();
        } catch (RuntimeException e) {
          LOGGER.error(
              "Could not remove persistent effect for {} in {}",
              registration.owner,
              registration.dimension,
              e);
        }
      }
    }
  }

  public static final class Registration {
    private final MinecraftServer server;
    private final UUID owner;
    private final ResourceKey<Level> dimension;
    private final UUID attempt;
    private Runnable removeEffect;

    private Registration(
        MinecraftServer server,
        UUID owner,
        ResourceKey<Level> dimension,
        UUID attempt,
        Runnable removeEffect) {
      this.server = server;
      this.owner = owner;
      this.dimension = dimension;
      this.attempt = attempt;
      this.removeEffect = removeEffect;
    }

    public boolean active() {
      return removeEffect != null;
    }

    /** Closes the record once; returns false if it was already closed. */
    public boolean finish() {
      if (!active()) {
        return false;
      }
      // Cleared first, so a finish reached again from inside the cleanup returns false.
      removeEffect = null;
      var registrations = ACTIVE.get(server);
      if (registrations != null) {
        registrations.remove(this);
        if (registrations.isEmpty()) {
          ACTIVE.remove(server);
        }
      }
      return true;
    }
  }
}
