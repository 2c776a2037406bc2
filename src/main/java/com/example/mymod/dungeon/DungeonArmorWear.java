package com.example.mymod.dungeon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Worn armour is spared from wear inside dungeons and wears normally outside. */
public final class DungeonArmorWear {
  private DungeonArmorWear() {}

  public static boolean spared(ItemStack armor, ServerPlayer player) {
    if (player == null || !DungeonDimensions.isDungeon(player.m_9236_())) {
      return false;
    }
    // Compared by identity, so only the exact stack instance held by the player is spared, not an
    // equal copy.
    for (var slot : player.m_150109_().f_35975_) {
      if (slot == armor) {
        return true;
      }
    }
    return false;
  }
}
