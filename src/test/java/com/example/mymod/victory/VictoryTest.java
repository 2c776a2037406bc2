/*
 * Exercises the Victory item on the shared started player, who is moved 700 or 760 blocks along -x
 * so that each test fights in its own spot. Yaw and pitch are set to 0, so a target placed at +z
 * lies straight ahead. Strikes go through ModMessages.sendToServer, as the client would send them.
 * The item's m_7203_ and m_5551_ hooks are called directly, and Started.tick advances the server
 * between steps. Each test restores the hand and the position and removes whatever it spawned in
 * finally, so later tests find the player as before.
 */
package com.example.mymod.victory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryAttackPacket;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Victory's strike (VictoryAttackPacket) hurts and charges; use self-charges, and with a full bar casts the ultimate. */
class VictoryTest {
    @Test
    void strikeChargesThenSelfChargeThenUltimate() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 700, 63, z);
        player.m_146922_(0F);
        player.m_146926_(0F);
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, victory);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(x - 700, 63, z + 2);
        Started.level().m_7967_(zombie);
        try {
            // The packet names no target, so the zombie placed 2 blocks along +z is what the
            // forward sweep must reach.
            ModMessages.sendToServer(new VictoryAttackPacket());
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the sweep hurts the zombie ahead");
            int afterHit = VictoryResourceHelper.getHalfPoints(victory);
            assertTrue(afterHit > 0, "a hit charges the bar");
            float hurt = zombie.m_21223_();
            // Sent at once, so it falls inside the first strike's cooldown; unchanged health is
            // the proof that it was refused.
            ModMessages.sendToServer(new VictoryAttackPacket());
            assertEquals(hurt, zombie.m_21223_(), "a second strike within the cooldown is refused");

            // The bar holds only the hit's charge here, so this use starts self-charging rather
            // than the ultimate.
            victory.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            assertTrue(VictoryCombatHandler.isSelfChargeActive(player));
            Started.tick(20);
            assertTrue(VictoryResourceHelper.getHalfPoints(victory) > afterHit, "holding self-charges");
            player.m_5810_();
            victory.m_41720_().m_5551_(victory, Started.level(), player, 72000 - 20);
            assertFalse(VictoryCombatHandler.isSelfChargeActive(player));

            // A full bar is what makes the next m_7203_ cast the ultimate instead of
            // self-charging.
            VictoryResourceHelper.setHalfPoints(victory, VictoryResourceHelper.MAX_ENERGY_HALF_POINTS);
            victory.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            assertTrue(VictoryCombatHandler.isUltimateActive(player));
            assertEquals(0, VictoryResourceHelper.getHalfPoints(victory), "the ultimate spends the full bar");
            // This is a time limit, not a fixed wait. It stops as soon as the ultimate ends, and
            // the assert below fails only if all 400 ticks pass.
            for (int i = 0; i < 400 && VictoryCombatHandler.isUltimateActive(player); i++) {
                Started.tick(1);
            }
            assertFalse(VictoryCombatHandler.isUltimateActive(player));
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void anUltimateThatKillsAnotherCasterLeavesTheTickRunning() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(x - 760, 63, z);
        player.m_146922_(0F);
        player.m_146926_(0F);
        // The rival's cast is ticked after the player's, as a map of the two casters orders them.
        UUID rivalId;
        // Draws random ids until the rival's bucket is above the player's. For example, if the
        // player's bucket is 5, the rival needs 6 through 15.
        do {
            rivalId = UUID.randomUUID();
        } while (bucket(rivalId) <= bucket(player.m_20148_()));
        // The rival is a real ServerPlayer joined through m_6846_().m_11261_ with a fresh
        // server-bound Connection, so the server ticks him like any other player.
        ServerPlayer rival = new ServerPlayer(Started.server(), Started.level(), new GameProfile(rivalId, "Rival"));
        Started.server().m_6846_().m_11261_(new Connection(PacketFlow.SERVERBOUND), rival);
        rival.m_6021_(x - 760, 63, z + 3);
        // past his spawn protection
        Started.tick(60);
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        ItemStack rivalVictory = new ItemStack(MyMod.VICTORY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, victory);
        rival.m_21008_(InteractionHand.MAIN_HAND, rivalVictory);
        try {
            VictoryResourceHelper.setHalfPoints(victory, VictoryResourceHelper.MAX_ENERGY_HALF_POINTS);
            VictoryResourceHelper.setHalfPoints(rivalVictory, VictoryResourceHelper.MAX_ENERGY_HALF_POINTS);
            victory.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            rivalVictory.m_41720_().m_7203_(Started.level(), rival, InteractionHand.MAIN_HAND);
            assertTrue(VictoryCombatHandler.isUltimateActive(player) && VictoryCombatHandler.isUltimateActive(rival));
            // At 1 health, any hit from the player's slash is lethal, so the kill falls within the
            // 10 ticks below.
            rival.m_21153_(1F);
            player.m_5810_();
            victory.m_41720_().m_5551_(victory, Started.level(), player, 72000 - 1);
            Started.tick(10);
            assertFalse(rival.m_6084_(), "the slash kills the rival");
            assertFalse(VictoryCombatHandler.isUltimateActive(rival), "his death ends his cast");
        } finally {
            // The player's own cast may still be running after the asserts, so it is ticked out
            // first, capped at 400 ticks.
            for (int i = 0; i < 400 && VictoryCombatHandler.isUltimateActive(player); i++) {
                Started.tick(1);
            }
            // The rival is removed through the same player list he joined, so later tests never
            // see him.
            Started.server().m_6846_().m_11286_(rival);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    /**
     * Spreads the hash the way HashMap does and keeps the low 4 bits, giving one of the 16 buckets
     * of a default-sized HashMap, which iterates its buckets in index order. For example, a
     * hashCode of 0x00050003 gives 0x00050003 ^ 0x5 = 0x00050006, and & 15 leaves 6.
     */
    private static int bucket(UUID id) {
        int h = id.hashCode();
        return (h ^ (h >>> 16)) & 15;
    }
}
