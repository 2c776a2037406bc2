/*
 * Turns Tianshu tracing on through the command, and arms the player with the sword 1300 blocks
 * west with a zombie 2 blocks ahead. It sends one left input and checks damage, intent and the
 * trace output. Position and hand are restored in finally.
 */
package com.example.mymod.tianshu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuInputPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** With /fwtianshu trace on, a left input (TianshuInputPacket) pierces the zombie ahead, earns intent and is traced. */
class TianshuTest {
    @Test
    void tracedLeftInputPiercesAndEarnsIntent() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 1300, 63, z);
        player.m_146922_(0F);
        player.m_146926_(0F);
        ItemStack sword = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(x - 1300, 63, z + 2);
        Started.level().m_7967_(zombie);
        try {
            // The first run switches tracing on, and its reply is matched against fixed text.
            assertTrue(Started.run("fwtianshu trace").contains("天樞追蹤：開"));
            Started.tick(1);
            // The baseline intent is read after one tick, before any input is sent.
            int intent = TianshuItemData.intent(sword);
            ModMessages.sendToServer(new TianshuInputPacket(TianshuInputPacket.Input.LEFT, 1L));
            // No tick runs between the send and these assertions, so the cut and the intent gain
            // must already have happened when sendToServer returns.
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the first cut pierces");
            assertTrue(TianshuItemData.intent(sword) > intent, "a landed cut earns intent");
            // Running the command again must return a reply that lists this left input as number
            // 1, the first traced.
            assertTrue(Started.run("fwtianshu trace").contains("[天樞] 左 #1"), "the input was traced");
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }
}
