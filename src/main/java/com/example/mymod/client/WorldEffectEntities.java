/*
 * Keeps the client-side entity ids of ThunderTridentEntity and of the three Gentleman entity types
 * in two sets bound to a single ClientLevel. Join events add ids, leave events remove them, and
 * unloading the bound level clears everything. Readers pass their level and get an empty set for
 * any other level.
 */
package com.example.mymod.client;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class WorldEffectEntities {
  /**
   * Insertion-ordered, so iteration follows join order; a repeated id is stored once.
   */
  private static final Set<Integer> COURT = new LinkedHashSet<>();
  private static final Set<Integer> TRIDENTS = new LinkedHashSet<>();
  private static ClientLevel level;

  private WorldEffectEntities() {
  }

  public static Set<Integer> court(ClientLevel activeLevel) {
    // Returns the live set itself, so later joins and leaves show through to the caller.
    return activeLevel == level ? COURT : Set.of();
  }

  public static Set<Integer> tridents(ClientLevel activeLevel) {
    return activeLevel == level ? TRIDENTS : Set.of();
  }

  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event) {
    // Server-side levels are ignored.
    if (!(event.getLevel() instanceof ClientLevel loaded)) {
      return;
    }
    Entity entity = event.getEntity();
    Set<Integer> target;
    if (entity instanceof ThunderTridentEntity) {
      target = TRIDENTS;
    } else if (entity instanceof GentlemanKnightEntity
        || entity instanceof GentlemanStatueEntity
        || entity instanceof GentlemanSteedEntity) {
      target = COURT;
    } else {
      return;
    }
    // The bound level switches only when a tracked entity joins, which drops ids left over from
    // the previous level.
    if (loaded != level) {
      clear();
      level = loaded;
    }
    target.add(entity.m_19879_());
  }

  @SubscribeEvent
  public static void onLeave(EntityLeaveLevelEvent event) {
    if (event.getLevel() != level) {
      return;
    }
    int id = event.getEntity().m_19879_();
    COURT.remove(id);
    TRIDENTS.remove(id);
  }

  @SubscribeEvent
  public static void onUnload(LevelEvent.Unload event) {
    if (event.getLevel() == level) {
      clear();
    }
  }

  private static void clear() {
    COURT.clear();
    TRIDENTS.clear();
    // With no bound level, later leave events fail the level check and are ignored until a tracked
    // entity joins again.
    level = null;
  }
}
