/*
 * Checks on the server that a USE input starts a thrust only when the Unfalling Glaive is in the
 * main hand. With another sword held, the press must leave no thrust one tick later. With the
 * glaive, the same kind of press, under a new sequence number, must start one, and ten ticks on
 * the zombie standing 4 blocks along z must have lost health. The finally block removes the
 * zombie, runs ticks, empties the hand and puts the player back at the position saved at the
 * start.
 */
package com.example.mymod.glaive;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * A use press of the Unfalling Glaive (GlaivePackets.Input) is queued and starts the thrust on the next tick, whose
 * blow hurts the zombie ahead; without the glaive in hand the press starts nothing.
 */
class GlaiveInputTest {
    @Test
    void usePressStartsTheThrustOnlyWithTheGlaiveAndItsBlowHurts() {
        ServerPlayer player = Started.player();
        // The position is saved so the finally block can move the player back to it.
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 1500, 63, z);
        // Both angles are zeroed so the player's facing lines up with the zombie placed at z + 4,
        // which the thrust's blow has to reach.
        player.m_146922_(0F);
        player.m_146926_(0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(x - 1500, 63, z + 4);
        Started.level().m_7967_(zombie);
        try {
            Started.tick(2); // settle on the ground: the chain starts grounded
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CUSTOM_SWORD.get()));
            ModMessages.sendToServer(new GlaivePackets.Input(GlaivePackets.Input.USE, 1L, 0F, 0F));
            // One tick is enough for the queued press to be handled, so a false result here means
            // the non-glaive press started nothing.
            Started.tick(1);
            assertFalse(GlaiveCombat.thrusting(player));
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.UNFALLING_GLAIVE.get()));
            ModMessages.sendToServer(new GlaivePackets.Input(GlaivePackets.Input.USE, 2L, 0F, 0F));
            Started.tick(1);
            assertTrue(GlaiveCombat.thrusting(player), "the thrust has begun");
            // Ten ticks give the begun thrust time to land its blow on the zombie 4 blocks ahead.
            Started.tick(10);
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the thrust's blow hurts the zombie");
        } finally {
            zombie.m_146870_();
            // Ticks run after the zombie is removed and again after the hand is emptied, before
            // the saved position is restored.
            Started.tick(60);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            Started.tick(1);
            player.m_6021_(x, y, z);
        }
    }
}
