/*
 * Equips the Starlight pieces on the shared player in two steps, ticking after each change, and
 * checks which effects are present and what maximum health results. It then empties all four slots
 * and checks that everything returns to the starting value.
 */
package com.example.mymod.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Starlight pieces worn add health and effects by count, and take them back when removed. */
class StarlightSetTest {
    /**
     * Lists all four slots the test fills, so the cleanup loop empties every one of them.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    @Test
    void bonusesFollowThePiecesWorn() {
        ServerPlayer player = Started.player();
        // Read before anything is worn, so both the scaled value and the restored value are
        // measured against it.
        float base = player.m_21233_();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
        Started.tick(1);
        // With two pieces, the first effect is present while the second isn't yet; the second
        // appears only once all four are worn.
        assertTrue(player.m_21023_(MobEffects.f_19611_));
        assertFalse(player.m_21023_(MobEffects.f_19606_));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
        Started.tick(1);
        assertTrue(player.m_21023_(MobEffects.f_19606_));
        // Four pieces add 8 and then scale by 1.4. For example, a base of 20 gives (20 + 8) × 1.4
        // = 39.2.
        assertEquals((base + 8f) * 1.4f, player.m_21233_(), 0.01f);
        for (EquipmentSlot slot : SLOTS) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
        // One tick after removal takes back both the effect and the health bonus.
        Started.tick(1);
        assertFalse(player.m_21023_(MobEffects.f_19611_));
        assertEquals(base, player.m_21233_(), 0.01f);
    }
}
