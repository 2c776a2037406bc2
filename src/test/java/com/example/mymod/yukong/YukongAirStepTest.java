/*
 * Checks the Yukong air step by sending YukongInputPacket presses and releases through
 * ModMessages, as the client would, and then reading the state of YukongAirStepManager and
 * ActionLockManager on the shared started player. Position and the ground flag are set by hand,
 * and Started.tick lets the server move the player between steps. Boots, position, velocity and
 * the ground flag are put back in finally, with one extra tick so the reset takes effect before
 * the next test.
 */
package com.example.mymod.yukong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YukongInputPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The Yukong key kicks off an air step only in the air with the boots on; release cancels the charge; a full
 * charge carries the player forward; a player one block up lands unhurt.
 */
class YukongAirStepTest {
    private static void send(YukongInputPacket.Action action) {
        ModMessages.sendToServer(new YukongInputPacket(action));
    }

    @Test
    void aPlayerOneBlockUpLandsAndLives() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        float health = player.m_21223_();
        // After one block up and 80 ticks of falling, the 1e-6 tolerance wants him back at exactly
        // the start height, and equal health means no fall damage.
        player.m_6021_(x, y + 1, z);
        Started.tick(80);
        assertTrue(player.m_20096_());
        assertEquals(y, player.m_20186_(), 1.0E-6);
        assertEquals(health, player.m_21223_());
    }

    @Test
    void kickoffInTheAirLocksActionsUntilReleasedAndAFullChargeStridesForward() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6853_(true);
        // This first press comes on the ground and without boots, so nothing may start.
        send(YukongInputPacket.Action.PRESS);
        assertFalse(YukongAirStepManager.isCharging(player));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.YUKONG_BOOTS.get()));
        try {
            // At y 100 he is well off the ground. Clearing the ground flag and waiting 3 ticks
            // lets the server see him airborne before the press.
            player.m_6021_(x, 100, z);
            player.m_6853_(false);
            Started.tick(3);
            send(YukongInputPacket.Action.PRESS);
            assertTrue(YukongAirStepManager.isCharging(player));
            assertTrue(ActionLockManager.isLocked(player));
            send(YukongInputPacket.Action.RELEASE);
            assertFalse(YukongAirStepManager.isSequenceActive(player));
            assertFalse(ActionLockManager.isLocked(player));

            // He goes back to the start spot with zero velocity for 3 ticks, clearing the first
            // attempt, before being lifted again facing yaw 0.
            player.m_6021_(x, y, z);
            player.m_20256_(Vec3.f_82478_);
            Started.tick(3);
            player.m_6021_(x, 100, z);
            player.m_146922_(0F);
            Started.tick(3);
            send(YukongInputPacket.Action.PRESS);
            // 46 ticks must cover the charge and all three strides; the assert wants more than 40
            // blocks of travel along +z.
            Started.tick(46);
            assertTrue(player.m_20189_() > z + 40, "three strides carry him forward along his yaw (+z)");
        } finally {
            player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
            player.m_20256_(Vec3.f_82478_);
            player.m_6853_(true);
            Started.tick(1);
        }
    }
}
