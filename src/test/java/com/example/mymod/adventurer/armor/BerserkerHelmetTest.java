/*
 * Checks three pieces of adventurer gear on the shared Started player by acting through the game
 * and measuring what changed: health lost by a new zombie, fire on a target, damage on the weapon,
 * and entries in EagleEyeEffectHandler.precisionShotReady. Each test puts equipment, health,
 * inventory and position back in finally, because the player and level are shared.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.EffectHandler.EagleEyeEffectHandler;
import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Adventurer gear through the start: the Berserker helmet, the Incendiary axe, the Eagle Eye helmet. */
class BerserkerHelmetTest {
    /**
     * Returns the health a zombie lost from one 4-point blow sourced from the player. Each call
     * makes a new zombie at a fixed offset and discards it before returning, so no earlier hit can
     * affect the next reading.
     */
    private static float hit(ServerPlayer player) {
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        Started.level().m_7967_(zombie);
        float before = zombie.m_21223_();
        zombie.m_6469_(player.m_269291_().m_269075_(player), 4f);
        zombie.m_146870_();
        return before - zombie.m_21223_();
    }

    /** The Berserker helmet's wearer hits half again as hard, only while below a quarter of his health. */
    @Test
    void lowHealthWearerDealsMore() {
        ServerPlayer player = Started.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.BERSERKER_HELMET.get()));
        // A tick after equipping lets any per-tick handling of the helmet run before the first
        // reading.
        Started.tick(1);
        try {
            // At full health the helmet adds nothing: 4 goes in and 4 is lost.
            assertEquals(4f, hit(player), 0.01f);
            player.m_21153_(4f);
            // With health set to 4, the same blow now does 4 × 1.5 = 6.
            assertEquals(6f, hit(player), 0.01f);
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            Started.tick(1);
            // With the helmet removed and a tick passed, low health alone gives the plain 4, so
            // the bonus follows the helmet.
            assertEquals(4f, hit(player), 0.01f);
        } finally {
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            // Health goes back to the maximum so later tests don't inherit a low-health player.
            player.m_21153_(player.m_21233_());
            Started.tick(1);
        }
    }

    /** The Incendiary axe's hits set a zombie on fire about every other time, and each wears the axe. */
    @Test
    void incendiaryAxeSetsTheTargetOnFire() {
        ServerPlayer player = Started.player();
        ItemStack axe = new ItemStack(MyMod.INCENDIARY_AXE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, axe);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        try {
            int hits = 0;
            // Fire is random, so the loop keeps hitting until the zombie burns. The cap of 30 hits
            // stops a run of bad luck from hanging the test.
            while (!zombie.m_6060_() && hits < 30) {
                // Zeroing this counter and restoring health before each swing makes every swing
                // count and keeps the zombie alive through the loop.
                zombie.f_19802_ = 0;
                zombie.m_21153_(zombie.m_21233_());
                player.m_5706_(zombie);
                hits++;
            }
            assertTrue(zombie.m_6060_());
            // Each hit wears the axe by 2. For example, 3 hits must leave a damage value of 6.
            assertEquals(2 * hits, axe.m_41773_());
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    /** With the Eagle Eye helmet, a vanilla bow drawn 40 ticks shoots an arrow whose hit spends the ready precision shot. */
    @Test
    void eagleEyeFullDrawShootsThePrecisionShot() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // Player and zombie share x = 600.5, with the zombie 5.5 further along z, and both
        // rotations are zeroed so the shot heads toward it.
        player.m_6021_(600.5, 63, 0.5);
        player.m_146922_(0f);
        player.m_146926_(0f);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(600.5, 63, 6.0);
        zombie.m_21557_(true);
        Started.level().m_7967_(zombie);
        ItemStack bow = new ItemStack(Items.f_42411_);
        // Two arrows let the shot's cost be seen as one left behind after the release.
        ItemStack arrows = new ItemStack(Items.f_42412_, 2);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.EAGLE_EYE_HELMET.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, bow);
        player.m_150109_().m_6836_(9, arrows);
        try {
            // Use is started on the bow item directly. 41 ticks passes the 40-tick full draw that
            // the precision shot needs.
            bow.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            Started.tick(41);
            assertTrue(EagleEyeEffectHandler.precisionShotReady.containsKey(player.m_20148_()));
            // After the release, one arrow is spent and the bow has taken 1 damage.
            player.m_21253_();
            assertEquals(1, arrows.m_41613_());
            assertEquals(1, bow.m_41773_());
            // Five ticks let the arrow cover the 5.5 blocks. A wounded zombie and a cleared map
            // entry together show that the hit spent the ready shot.
            Started.tick(5);
            assertTrue(zombie.m_21223_() < zombie.m_21233_());
            assertFalse(EagleEyeEffectHandler.precisionShotReady.containsKey(player.m_20148_()));
        } finally {
            zombie.m_146870_();
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
            Started.tick(1);
        }
    }
}
