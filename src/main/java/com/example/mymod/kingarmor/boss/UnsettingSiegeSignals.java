package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Events posted at fixed points of the siege. */
public final class UnsettingSiegeSignals {
  public static final String OWNER_KEY = "fantasyweapons:unsetting_owner";

  /** Carries a fixed copy of the players who see the event. */
  public static final class Surrounded extends Event {
    public final ServerLevel level;
    public final BlockPos origin;
    public final List<ServerPlayer> audience;
    public Surrounded(ServerLevel level, BlockPos origin, List<ServerPlayer> audience) {
      // copyOf keeps a snapshot, so later changes to the caller's list do not reach listeners. A
      // null player throws.
      this.level = level; this.origin = origin; this.audience = List.copyOf(audience);
    }
  }

  private UnsettingSiegeSignals() {}
}
