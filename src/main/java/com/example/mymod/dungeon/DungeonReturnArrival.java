package com.example.mymod.dungeon;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Checks that a returning player actually arrived before the return is committed. */
public final class DungeonReturnArrival {
  /**
   * Only RETRY is incomplete; NO_ANCHOR ends the return without arriving.
   */
  public enum Result { ARRIVED, RETRY, NO_ANCHOR; public boolean complete() { return this != RETRY; } }
  private DungeonReturnArrival() {}

  /** The distance is squared, so the player must land within two blocks of the target. */
  public static boolean confirmed(boolean locationMatches, double distance) {
    return locationMatches && distance < 4.0D;
  }

  public static boolean transfer(
      ServerPlayer player,
      ServerLevel destination,
      Vec3 target,
      float yaw,
      float pitch,
      Set<UUID> teleporting) {
    var id = player.m_20148_();
    // The id is in the set only while the teleport call runs, and finally removes it even if the
    // call throws.
    teleporting.add(id);
    try {
      player.m_8999_(destination, target.f_82479_, target.f_82480_, target.f_82481_, yaw, pitch);
    } finally {
      teleporting.remove(id);
    }
    return confirmed(
        player.m_284548_() == destination, player.m_20182_().m_82557_(target));
  }

  /**
   * Runs commit only after confirmed arrival; otherwise nothing is committed and RETRY is
   * returned.
   */
  public static Result commitIfArrived(boolean arrived, Runnable commit) {
    if (!arrived) {
      return Result.RETRY;
    }
    commit.run();
    return Result.ARRIVED;
  }
}
