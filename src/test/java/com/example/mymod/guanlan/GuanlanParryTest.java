/*
 * Checks the Guanlan stance on the server. An input packet carrying true puts the holder into
 * waiting. A 4-damage blow from the zombie two blocks ahead must then leave health full and end
 * the wait. Within ten ticks the zombie must have lost health to the counter. A second, identical
 * blow, now outside the stance, must take health. Health is filled first so any loss shows, and
 * the finally block removes the zombie, empties the hand, refills health and restores the saved
 * position.
 */
package com.example.mymod.guanlan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.GuanlanInputPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The anticipation stance parries a mob's blow and the counter strikes back; outside the stance the blow lands. */
class GuanlanParryTest {
    @Test
    void anticipationParriesTheBlowAndCountersIt() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(280.5, 63, 0.5);
        player.m_146922_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(280.5, 63, 2.0);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.GUANLAN.get()));
        player.m_21153_(player.m_21233_());
        try {
            // One tick after the packet, the player must already be waiting; the blow is dealt
            // straight after, so it falls inside the stance.
            ModMessages.sendToServer(new GuanlanInputPacket(true, 1L));
            Started.tick(1);
            assertTrue(GuanlanCombat.isWaiting(player));
            // The field is reset to 0 before each of the two direct blows, so both are dealt from
            // the same starting state.
            player.f_19802_ = 0;
            // The zombie's health is read just before the parried blow, so the later drop is
            // measured from here.
            float zombieHealth = zombie.m_21223_();
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            // The player's health being exactly full shows the whole 4 damage was parried, not
            // just reduced.
            assertEquals(player.m_21233_(), player.m_21223_());
            assertFalse(GuanlanCombat.isWaiting(player));
            Started.tick(10);
            assertTrue(zombie.m_21223_() < zombieHealth);
            player.f_19802_ = 0;
            // The player is no longer waiting, so this same 4-damage blow must get through.
            player.m_6469_(player.m_269291_().m_269333_(zombie), 4f);
            assertTrue(player.m_21223_() < player.m_21233_());
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_21153_(player.m_21233_());
            player.m_6021_(x, y, z);
        }
    }
}
