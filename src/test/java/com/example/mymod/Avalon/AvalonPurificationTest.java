/*
 * Uses the purification matrix from the shared test player's main hand and checks, through
 * AvalonPurificationMatrix and AvalonEffectHandler, that the layers it fills are spent one at a
 * time on refused effects. The finally block puts the player data and the hand back because later
 * tests reuse the same player.
 */
package com.example.mymod.Avalon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Avalon matrix, used, fills its layers; a harmful effect is then refused at the cost of one layer, and a full matrix cannot be used again. */
class AvalonPurificationTest {
    @Test
    void filledMatrixRefusesPoisonForALayer() {
        ServerPlayer player = Started.player();
        ItemStack matrix = new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get());
        Item item = matrix.m_41720_();
        player.m_21008_(InteractionHand.MAIN_HAND, matrix);
        try {
            assertEquals(InteractionResult.CONSUME, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
            int layers = AvalonPurificationMatrix.getPurificationLayers(player);
            // The first use fills the matrix straight to the player's maximum, not one layer at a
            // time.
            assertEquals(AvalonEffectHandler.maximumLayers(player), layers);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            assertNull(player.m_21124_(MobEffects.f_19614_));
            // One refusal costs exactly one layer: with a maximum of 5, the count drops to 4.
            assertEquals(layers - 1, AvalonPurificationMatrix.getPurificationLayers(player));
            // The second use is checked at one layer below maximum, so a use after a refusal is
            // refused too.
            assertEquals(InteractionResult.FAIL, item.m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        } finally {
            // Layers go back to 0 rather than to their starting value, so tests after this one
            // start with an empty matrix.
            PlayerDataAccess.update(player, data -> data.setPurificationLayers(0), true);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
