/*
 * Checks that a piglin refuses the king as its target while he wears all four regalia pieces, and
 * accepts him once he has attacked it. The piglin is spawned two blocks off in x, and the target
 * is requested directly both times. The finally block removes the piglin, empties the four armor
 * slots, deletes the persistent key mymod:nether_peace_broken_until and runs one tick, so the next
 * test starts without the regalia or that key.
 */
package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The full regalia keeps nether mobs from targeting the king, until he strikes one and breaks the truce. */
class NetherTruceTest {
    @Test
    void truceHoldsUntilTheKingAttacks() {
        ServerPlayer king = Started.player();
        king.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        king.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        king.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        king.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        Piglin piglin = EntityType.f_20511_.m_20615_(Started.level());
        piglin.m_6034_(king.m_20185_() + 2, king.m_20186_(), king.m_20189_());
        Started.level().m_7967_(piglin);
        try {
            // The target is requested directly instead of waiting for the piglin to choose one, so
            // the result does not depend on its own search.
            piglin.m_6710_(king);
            assertNull(piglin.m_5448_());
            // The attack sits between two identical target requests, so only the attack can
            // account for the different result.
            king.m_5706_(piglin);
            piglin.m_6710_(king);
            assertSame(king, piglin.m_5448_());
        } finally {
            piglin.m_146870_();
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                king.m_8061_(slot, ItemStack.f_41583_);
            }
            king.getPersistentData().m_128473_("mymod:nether_peace_broken_until");
            Started.tick(1);
        }
    }
}
