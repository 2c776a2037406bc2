/*
 * Works the Celestial Downfall bow on the shared server in two scenarios. In the first, a drawn
 * shot is fired in the overworld while CelestialAmmoHandler keeps ammo on the stack and
 * CelestialDownfallHandler records the player's marked target. In the second, a dragon in the End
 * is wounded with the bow in hand and then killed, which must complete the mod's advancement. Both
 * tests save the player's position and restore it, the held item and every spawned entity in
 * finally.
 */
package com.example.mymod.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * A drawn Celestial Downfall shot spends one ammo and looses a black arrow that marks what it hits; an empty bow will
 * not draw; in the End, a dragon the bow wounded and that falls within a minute meets the dragon-slayer challenge.
 */
class CelestialShotTest {
    @Test
    void drawnShotSpendsAmmoAndMarksItsTargetAndEmptyBowRefuses() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // The zombie stands at the same x, 6 blocks along z, and both rotations are zeroed so the
        // arrow travels toward it.
        player.m_6021_(240.5, 63, 0.5);
        player.m_146922_(0F);
        player.m_146926_(0F);
        ItemStack bow = new ItemStack(MyMod.CELESTIA_DOWNFALL.get());
        Item item = bow.m_41720_();
        player.m_21008_(InteractionHand.MAIN_HAND, bow);
        AABB around = new AABB(player.m_20183_()).m_82400_(64);
        Zombie zombie = EntityType.f_20501_.m_20615_(Started.level());
        zombie.m_6034_(240.5, 63, 6.5);
        zombie.m_21557_(true);
        // One attribute and the health are both set to 100 so the arrow wounds without killing,
        // which leaves a live target whose mark can be read.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        zombie.m_21153_(100.0F);
        Started.level().m_7967_(zombie);
        try {
            Started.tick(1);
            // Ammo is read from the stack, so the test checks a decrease of one rather than a
            // fixed count.
            int ammo = CelestialAmmoHandler.getAmmo(bow);
            item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            player.m_5810_();
            // The last argument is 30 less than what the item reports for the stack, standing for
            // a draw held 30 ticks.
            item.m_5551_(bow, Started.level(), player, item.m_8105_(bow) - 30);
            // One shot costs exactly one ammo and puts exactly one CelestialBlackArrowEntity in
            // the 64-block box.
            assertEquals(ammo - 1, CelestialAmmoHandler.getAmmo(bow));
            assertEquals(1, Started.level().m_45976_(CelestialBlackArrowEntity.class, around).size());
            // Five ticks let the arrow cross the 6 blocks and strike.
            Started.tick(5);
            assertSame(zombie, CelestialDownfallHandler.getMarkedTarget(player), "the arrow marks the zombie it hits (and doesn't kill)");
            // With ammo at 0, the use call itself answers FAIL, so an empty bow never begins a
            // draw.
            CelestialAmmoHandler.setAmmo(bow, 0);
            assertEquals(InteractionResult.FAIL, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        } finally {
            // Arrows are cleared from the same box even when an assertion failed, so none remain
            // for other tests.
            Started.level().m_45976_(CelestialBlackArrowEntity.class, around).forEach(a -> a.m_146870_());
            zombie.m_146870_();
            player.m_5810_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void aDragonWoundedByTheBowAndKilledWithinAMinuteMeetsTheChallenge() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        // The End level is fetched from the server by its key, and the dragon is created in it
        // before the player travels.
        ServerLevel end = Started.server().m_129880_(Level.f_46430_);
        EnderDragon dragon = EntityType.f_20565_.m_20615_(end);
        try {
            player.m_5489_(end);
            // Five ticks let the arrival finish before checking that the player is in the End, on
            // the ground and above obsidian.
            Started.tick(5);
            assertSame(end, player.m_9236_());
            assertTrue(player.m_20096_());
            assertSame(Blocks.f_50080_, end.m_8055_(player.m_20183_().m_7495_()).m_60734_(), "he stands on the obsidian arrival platform");
            dragon.m_6034_(100.5, 60, 10.5);
            end.m_7967_(dragon);
            // The dragon starts at 200 health, so the first 10-point hit only wounds it.
            assertEquals(200F, dragon.m_21223_());
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CELESTIA_DOWNFALL.get()));
            // This hit lands while the bow is held, which is what counts as the bow wounding the
            // dragon.
            dragon.m_6469_(player.m_269291_().m_269075_(player), 10F);
            // Twenty ticks is well inside the minute, so the 1000-point blow that follows kills
            // within the window.
            Started.tick(20);
            dragon.m_6469_(player.m_269291_().m_269075_(player), 1000F);
            // The advancement is looked up by its id in the mod's namespace and must be done for
            // this player.
            Advancement done = Started.server().m_129889_().m_136041_(new ResourceLocation(MyMod.MODID, "legendary/are_you_here_to_pull_arrows"));
            assertTrue(player.m_8960_().m_135996_(done).m_8193_());
        } finally {
            dragon.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The player returns to the overworld at the saved coordinates, so later tests find
            // him where they expect.
            player.m_8999_(Started.level(), x, y, z, 0, 0);
        }
    }
}
