/*
 * Puts the player at fixed coordinates with a zombie 1.5 blocks along z and raises a shield. It
 * then lands one blow from the zombie and checks what the shield did. Position, hands and
 * inventory slot are restored in finally, so later tests start from where the player was.
 */
package com.example.mymod.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A blow blocked with the Time Shield rewinds a running cooldown of a carried item by a tenth. */
class TimeShieldRewindTest {
    @Test
    void blockedBlowShortensACarriedCooldown() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(520.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(520.5, 63, 2.0);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        ItemStack shield = new ItemStack(MyMod.TIME_SHIELD.get());
        Item pearl = Items.f_42584_;
        player.m_21008_(InteractionHand.MAIN_HAND, shield);
        // The pearl is kept in slot 9, not in a hand, so the rewind is shown to reach an item that
        // is only carried.
        player.m_150109_().m_6836_(9, new ItemStack(pearl));
        try {
            // The pearl's cooldown is set to 100 ticks before the shield is raised.
            player.m_36335_().m_41524_(pearl, 100);
            shield.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // Six ticks pass between raising the shield and the blow, as in the Iron Plate test.
            Started.tick(6);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            player.m_5810_();
            // 6 + 86 = 92 ticks is fewer than the 100 set, so the cooldown can only be over if the
            // blocked blow took at least 8 ticks off it; a tenth of 100 is 10.
            Started.tick(86);
            assertFalse(player.m_36335_().m_41519_(pearl));
        } finally {
            // Repeated in finally so the player is left in the same state even when an assertion
            // throws before the main path reaches this call.
            player.m_5810_();
            zombie.m_146870_();
            // Slot 9 and the main hand are emptied so the pearl and the shield don't carry into
            // other tests.
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    /** The Iron Plate Shield wears by 1 + the blow on each block of 3 or more, and the attacker is pushed back. */
    @Test
    void ironPlateWearsWhenItBlocks() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(560.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(560.5, 63, 2.0);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        ItemStack shield = new ItemStack(MyMod.IRON_PLATE_SHIELD.get());
        player.m_21008_(InteractionHand.OFF_HAND, shield);
        try {
            shield.m_41720_().m_7203_(Started.level(), player, InteractionHand.OFF_HAND);
            Started.tick(6);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            // A blow of 4 is at least 3, so the shield wears by 1 + 4 = 5.
            assertEquals(5, shield.m_41773_());
            // The zombie stands at a larger z than the player, so a positive z component means it
            // was pushed away.
            assertTrue(zombie.m_20184_().f_82481_ > 0);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 2f);
            // A blow of 2 is below 3, so the wear stays at 5.
            assertEquals(5, shield.m_41773_());
        } finally {
            player.m_5810_();
            zombie.m_146870_();
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
