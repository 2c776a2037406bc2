/*
 * Game test that checks armour wear. It equips a fresh fake player with two armour items in a
 * given level and applies the same inventory call ten times. It then sums the two items' m_41773_
 * values. The sum must be zero in the NewKingArena dimension and above zero in the test's own
 * level.
 */
package com.example.mymod.dungeon;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Armour durability checks inside and outside a dungeon. */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class DungeonArmorWearGameTests {
  private DungeonArmorWearGameTests() {}

  /**
   * Armour wears away in the test level and keeps its durability in the
   * New King's Arena.
   */
  @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
  public static void armourKeepsItsDurabilityInADungeonOnly(GameTestHelper helper) {
    // Fails unless the system property is set to true, so the test only passes when run by the
    // isolated task.
    if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
      throw new IllegalStateException("Use the isolated runGameTestServer task");
    }

    // The dungeon level is found by its dimension key, and a null result fails the check that
    // follows.
    var dungeon = helper.m_177100_().m_7654_().m_129880_(NewKingArena.DIMENSION);
    helper.m_246336_(dungeon != null, "the New King's dimension is loaded");

    var inside = wearAfterBlows(dungeon, "ArmourDungeon");
    var outside = wearAfterBlows(helper.m_177100_(), "ArmourOutside");
    helper.m_246336_(inside == 0, "no wear in the dungeon: " + inside);
    helper.m_246336_(outside > 0, "wear as usual outside: " + outside);
    helper.m_177412_();
  }

  private static int wearAfterBlows(ServerLevel level, String name) {
    // A random UUID per call keeps the inside and outside players separate.
    var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
    player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
    player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
    for (var i = 0; i < 10; i++) {
      // Each call passes 40.0f with slots 2 and 3 against the player's inventory.
      player.m_150109_().m_150072_(level.m_269111_().m_269264_(), 40.0f, new int[] {2, 3});
    }
    // Both pieces are summed, so the dungeon check needs zero on each.
    return player.m_6844_(EquipmentSlot.CHEST).m_41773_()
        + player.m_6844_(EquipmentSlot.HEAD).m_41773_();
  }
}
