/*
 * Sets up the arena dimension for the New King fight. Each numbered slot gets its own arena centre
 * along the X axis. Preview helpers build an arena and spawn one legion's gate army, and a check
 * decides whether a player counts as being in legion battle mode.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NewKingArena {
  public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("fantasyweapons", "new_king_arena"));
  /**
   * Slots sit 4096 blocks apart on X, far wider than the 96-block boundary radius.
   */
  public static final int FLOOR_Y = 4; public static final int ARENA_SPACING = 4_096; public static final int BOUNDARY_RADIUS = 96; public static final int RESET_EMPTY_TICKS = 300;
  private NewKingArena() {}
  /**
   * Slot 2, for example, gives a centre of (8192, 4, 0).
   */
  public static BlockPos centerForSlot(int slot) { return new BlockPos(slot * ARENA_SPACING, FLOOR_Y, 0); }
  public static void buildForPreview(ServerLevel level, BlockPos center) { NewKingArenaBuilder.prepare(level, center); }
  public static void spawnGateArmyForPreview(ServerLevel level, BlockPos center, int slot) {
    // The slot is used as a legion ordinal, so it must be a valid index into values() or the
    // lookup throws.
    OldKingdomLegionKind kind = OldKingdomLegionKind.values()[slot];
    Vec3 gate = switch (kind) { case JINJUN -> Vec3.m_82539_(center.m_7918_(0, 0, -32)); case YUESHEN -> Vec3.m_82539_(center.m_7918_(-28, 0, 18)); case HUGUAN -> Vec3.m_82539_(center.m_7918_(28, 0, 18)); };
    // Forward is the flattened unit vector from the gate toward the centre, and side is that
    // vector turned 90 degrees horizontally.
    Vec3 forward = Vec3.m_82512_(center).m_82546_(gate).m_82542_(1, 0, 1).m_82541_(); Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
    // Leader stands at the gate; the rest form rows of three in front of it, facing the arena center
    for (int i = -1; i < 4; i++) { boolean leader = i < 0; Vec3 spawn = leader ? gate : gate.m_82549_(forward.m_82490_(2.0 + (i / 3) * 1.8)).m_82549_(side.m_82490_((i % 3 - 1) * 1.8));
      OldKingdomLegionEntity entity = NewKingUnitFactory.createLegionMember(level, UUID.randomUUID(), kind, leader, 1.0D);
      // Yaw is the angle toward the centre converted to degrees, minus 90 for Minecraft's facing
      // convention. The leader gets a longer entrance than the followers.
      if (entity != null) { entity.getPersistentData().m_128379_("fw_dev_preview", true); float yaw = (float)(Mth.m_14136_(center.m_123343_() + 0.5 - spawn.f_82481_, center.m_123341_() + 0.5 - spawn.f_82479_) * 57.2957763671875) - 90F; entity.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yaw, 0); entity.m_5618_(yaw); entity.m_5616_(yaw); entity.setEntranceTicks(leader ? 32 : 20); level.m_7967_(entity); }
    }
  }
  /**
   * All three conditions must hold: the player is in this dimension, wears the full King's set,
   * and is not in the unsetting city.
   */
  public static boolean isLegionBattleMode(ServerPlayer player) { return player.m_9236_().m_46472_().equals(DIMENSION) && KingsFullSetBonusHandler.isWearingFullKingsSet(player) && !NewKingEncounterManager.inUnsettingCity(player.m_20148_()); }
}
