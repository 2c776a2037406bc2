/*
 * Checks the Ochokochi axe's charged release. A use followed by a release with a chosen remaining
 * time starts the war stomp and a cooldown of at least 380 ticks. While the stomp runs, another
 * use fails and the player's knockback resistance rises. After 200 more ticks the stomp has ended
 * on its own and the resistance is back to its starting value.
 */
package com.example.mymod.Ochokochi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A charged release of the axe starts the war stomp and its cooldown; it ends on its own and takes its knockback resistance off again. */
class OchokochiWarStompTest {
    @Test
    void chargedReleaseStompsThenEndsAndCoolsDown() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(120.5, 63, 0.5);
        ItemStack axe = new ItemStack(MyMod.Ochokochi.get());
        Item item = axe.m_41720_();
        player.m_21008_(InteractionHand.MAIN_HAND, axe);
        // The starting knockback resistance; the test compares it with the value during the stomp
        // and after it.
        double resistance = player.m_21133_(Attributes.f_22278_);
        try {
            item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
            // Stops the use the press began, so the release below runs by hand with a remaining
            // time the test picks.
            player.m_5810_();
            // Passes 72000 - 25 as the time left, a hold of 25 ticks if the use lasts 72000, which
            // the assertions expect to count as charged.
            item.m_5551_(axe, Started.level(), player, 72000 - 25);
            assertTrue(OchokochiHandler.isWarStompActive(player));
            assertTrue(OchokochiCooldown.remaining(player) >= 380);
            // A new use is refused while the stomp and its cooldown are active.
            assertEquals(InteractionResult.FAIL, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
            Started.tick(2);
            // The resistance is raised only after a couple of ticks, once the stomp's handler has
            // run.
            assertTrue(player.m_21133_(Attributes.f_22278_) > resistance);
            Started.tick(200);
            assertFalse(OchokochiHandler.isWarStompActive(player));
            assertEquals(resistance, player.m_21133_(Attributes.f_22278_));
        } finally {
            player.m_5810_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Clears any velocity the stomp left, so the player does not drift into the next test.
            player.m_20256_(Vec3.f_82478_);
            player.m_6021_(x, y, z);
        }
    }
}
