/*
 * Treats a level as a dungeon only when its dimension key equals NewKingArena.DIMENSION or
 * GentlemanArena.DIMENSION.
 */
package com.example.mymod.dungeon;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.kingarmor.boss.NewKingArena;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The dimensions that count as dungeons. */
public final class DungeonDimensions {
  private DungeonDimensions() {}

  public static boolean isDungeon(Level level) {
    ResourceKey<Level> dimension = level.m_46472_();
    return dimension.equals(NewKingArena.DIMENSION)
        || dimension.equals(GentlemanArena.DIMENSION);
  }
}
