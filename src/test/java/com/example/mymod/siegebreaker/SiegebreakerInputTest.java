/*
 * Arms the player with the hammer, with a zombie two blocks ahead, and sends hammer inputs as
 * packets. It checks that the first swing does damage, then drives the quake with too little
 * xianzhen and then enough. Position and hand are restored in finally.
 */
package com.example.mymod.siegebreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The hammer's first swing strikes ahead; the quake costs 30 xianzhen and is refused without it. */
class SiegebreakerInputTest {
    @Test
    void swingStrikesAndQuakeSpendsItsCost() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(160.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        // The zombie is placed 2 blocks from the player along z, inside the first swing's reach.
        zombie.m_6034_(160.5, 63, 2.5);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        ItemStack hammer = new ItemStack(MyMod.SIEGEBREAKER.get());
        player.m_21008_(InteractionHand.MAIN_HAND, hammer);
        try {
            float health = zombie.m_21223_();
            // Each input carries its own number, 1, 2 and then 3, rising with each send.
            ModMessages.sendToServer(new SiegebreakerPackets.Input(SiegebreakerPackets.Input.ATTACK, 1L));
            Started.tick(20);
            // Twenty ticks are allowed for the swing to land before health is compared.
            assertTrue(zombie.m_21223_() < health);
            Started.tick(20);
            // xianzhen is written straight onto the hammer stack, so the quake's cost check reads
            // that value.
            SiegebreakerCombat.setXianzhen(hammer, 20);
            ModMessages.sendToServer(new SiegebreakerPackets.Input(SiegebreakerPackets.Input.QUAKE, 2L));
            Started.tick(1);
            // 20 is below the cost of 30, so the quake is refused and nothing is spent.
            assertEquals(20, SiegebreakerCombat.xianzhen(hammer));
            SiegebreakerCombat.setXianzhen(hammer, 35);
            ModMessages.sendToServer(new SiegebreakerPackets.Input(SiegebreakerPackets.Input.QUAKE, 3L));
            Started.tick(1);
            // With 35 available, the quake spends 30 and leaves 5.
            assertEquals(5, SiegebreakerCombat.xianzhen(hammer));
            // Forty more ticks pass before cleanup removes the zombie.
            Started.tick(40);
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
