/*
 * Checks that crouching while wearing two Iron Guard pieces gives full knockback resistance, and
 * that the resistance drops again when the wearer stands. Each change of gear or stance is
 * followed by ten server ticks, so the equipment and stance have taken effect before the attribute
 * is read. The finally block removes the crouch and empties both slots, then ticks again, so later
 * tests on the same shared player start without the bonus.
 */
package com.example.mymod.kingarmor.iron_guard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Two Iron Guard pieces and a crouch hold the line (full knockback resistance); standing up drops it. */
class IronGuardStanceTest {
    @Test
    void crouchingWearerHoldsTheLine() {
        ServerPlayer player = Started.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
        player.m_20260_(true); // the shift key held: he crouches at his next tick
        try {
            Started.tick(10);
            // One piece is not enough: the helmet alone, with the crouch already applied, still
            // leaves the value at 0.
            assertEquals(0.0, player.m_21133_(Attributes.f_22278_), 1e-6);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
            Started.tick(10);
            assertEquals(1.0, player.m_21133_(Attributes.f_22278_), 1e-6);
            player.m_20260_(false);
            Started.tick(10);
            assertEquals(0.0, player.m_21133_(Attributes.f_22278_), 1e-6);
        } finally {
            player.m_20260_(false);
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            Started.tick(10);
        }
    }
}
