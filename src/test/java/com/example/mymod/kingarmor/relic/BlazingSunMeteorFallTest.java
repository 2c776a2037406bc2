/*
 * Calls Blazing Sun's use method directly and checks three things: the first cast succeeds, starts
 * a player Meteor Fall with the player riding, and sets BlazingSunCooldown; a second cast then
 * returns FAIL. A second test releases the Spirit Fox bow, carrying one enchantment level, with
 * five arrows in the off hand, and checks that exactly one arrow is spent. Both tests empty the
 * hands they filled. The first test also cancels any fall near the player, dismounts him and
 * returns him to where he started.
 */
package com.example.mymod.kingarmor.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Blazing Sun's right click rides the Meteor Fall on a summoned warhorse; its own cooldown refuses a second cast. */
class BlazingSunMeteorFallTest {
    @Test
    void rightClickStartsMeteorFallOnce() {
        ServerPlayer player = Started.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_6021_(320.5, 63, 0.5);
        ItemStack axe = new ItemStack(MyMod.BLAZING_SUN.get());
        // The item is fetched once so that both casts go through the same item object, with the
        // same stack held in the main hand.
        Item item = axe.m_41720_();
        player.m_21008_(InteractionHand.MAIN_HAND, axe);
        try {
            assertEquals(InteractionResult.SUCCESS, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
            assertTrue(PlayerMeteorFallHandler.isActive(player));
            assertTrue(player.m_20159_());
            assertTrue(BlazingSunCooldown.isActive(player));
            assertEquals(InteractionResult.FAIL, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        } finally {
            // The area is the player's block expanded by 256 in every direction, so a fall still
            // running near him after the ride is also cancelled.
            PlayerMeteorFallHandler.cancelInArea(Started.level(), new AABB(player.m_20183_()).m_82400_(256));
            player.m_8127_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    void spiritFoxBowWithInfinitySpendsSpectralArrows() {
        ServerPlayer player = Started.player();
        ItemStack bow = new ItemStack(MyMod.SPIRIT_FOX.get());
        bow.m_41663_(Enchantments.f_44952_, 1);
        ItemStack arrows = new ItemStack(Items.f_42737_, 5);
        player.m_21008_(InteractionHand.MAIN_HAND, bow);
        player.m_21008_(InteractionHand.OFF_HAND, arrows);
        try {
            // Passing the use duration minus 20 as the time left means the bow is released after
            // 20 ticks of drawing.
            bow.m_41720_().m_5551_(bow, Started.level(), player, bow.m_41779_() - 20);
            // Five arrows minus one: the enchantment does not stop one arrow from being taken from
            // the off-hand stack.
            assertEquals(4, arrows.m_41613_());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        }
    }
}
