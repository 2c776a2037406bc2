package com.example.mymod.kingarmor.boss;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Entities held here, per server level, skip their living tick entirely. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsettingStill {
  /**
   * Ids stay held until a clear call removes them or their level.
   */
  private static final Map<ServerLevel, Set<UUID>> HELD = new HashMap<>();

  private UnsettingStill() {}

  static void add(ServerLevel level, LivingEntity entity) {
    HELD.computeIfAbsent(level, k -> new HashSet<>()).add(entity.m_20148_());
  }

  /**
   * Releases every entity held in the level.
   */
  static void clear(ServerLevel level) { HELD.remove(level); }

  /** Releases only the given entities, dropping the level once none are left. */
  static void clear(ServerLevel level, Collection<UUID> ids) {
    var set = HELD.get(level);
    if (set == null) return;
    set.removeAll(ids);
    if (set.isEmpty()) HELD.remove(level);
  }

  public static boolean held(LivingEntity entity) {
    // Returns at once when nothing is held anywhere. Entities outside a server level never count
    // as held.
    if (HELD.isEmpty() || !(entity.m_9236_() instanceof ServerLevel level)) return false;
    var set = HELD.get(level);
    return set != null && set.contains(entity.m_20148_());
  }

  /**
   * Highest priority, so listeners at lower priority get the event already canceled.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onLivingTick(LivingEvent.LivingTickEvent event) {
    LivingEntity entity = event.getEntity();
    // The client side is left alone.
    if (entity.m_9236_().m_5776_() || !held(entity)) return;
    // Hold the entity's tick count and skip the rest of its tick.
    entity.f_19797_--;
    event.setCanceled(true);
  }
}
