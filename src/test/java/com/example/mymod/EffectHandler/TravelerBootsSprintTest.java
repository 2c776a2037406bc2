/*
 * Drives a client start with real key presses to check the Traveler Boots. The first test holds
 * forward and sprint for 45 ticks, then checks three things: the server's player sprints, the
 * boots' JourneyLayers tag reached 2, and a tick after release the sprint ends. The second sprints
 * the same way, swaps the boots out, and checks the speed attribute keeps no boost.
 */
package com.example.mymod.EffectHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On a client: in the Traveler Boots, the sprint key held while walking forward sprints, and each second of it adds a journey layer. */
@Tag("client")
class TravelerBootsSprintTest {
    @Test
    void sprintingInTheBootsAddsJourneyLayers() throws Exception {
        // A client start (true), not the shared server start that Started.get makes; the key
        // presses below need its client.
        StandInLauncher.Started started = StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        // The key codes are read from the current bindings, so the presses hit whichever keys are
        // bound.
        int forward = minecraft.f_91066_.f_92085_.getKey().m_84873_();
        int sprint = minecraft.f_91066_.f_92091_.getKey().m_84873_();
        ServerPlayer player = started.player();
        ItemStack boots = new ItemStack(MyMod.TRAVELER_BOOTS.get());
        player.m_8061_(EquipmentSlot.FEET, boots);
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.PRESS, 0);
        minecraft.f_91068_.keyPress(window, sprint, 0, InputConstants.PRESS, 0);
        // 45 ticks at 20 a second is 2.25 seconds, so a layer a second gives at least 2 full
        // layers, which the check below asks for.
        Started.tick(started, 45);
        assertTrue(player.m_20142_(), "the server's player sprints");
        assertTrue(boots.m_41784_().m_128451_("JourneyLayers") >= 2, "a layer a second");
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.RELEASE, 0);
        minecraft.f_91068_.keyPress(window, sprint, 0, InputConstants.RELEASE, 0);
        // Only one tick after release, so the sprint must end on the very next server and client
        // tick.
        Started.tick(started, 1);
        assertFalse(player.m_20142_(), "letting go of forward stops the sprint");
    }

    @Test
    void takingTheBootsOffDropsTheirSpeed() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(true);
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        int forward = minecraft.f_91066_.f_92085_.getKey().m_84873_();
        int sprint = minecraft.f_91066_.f_92091_.getKey().m_84873_();
        ServerPlayer player = started.player();
        // Fetched once; the same instance is read after each replacement.
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // Swapped for nothing, or for another pair of the boots that holds no layers.
        for (ItemStack replacement : new ItemStack[] {ItemStack.f_41583_, new ItemStack(MyMod.TRAVELER_BOOTS.get())}) {
            // Fresh boots each round, so no layers carry over from the earlier round.
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.TRAVELER_BOOTS.get()));
            minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.PRESS, 0);
            minecraft.f_91068_.keyPress(window, sprint, 0, InputConstants.PRESS, 0);
            Started.tick(started, 45);
            minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.RELEASE, 0);
            minecraft.f_91068_.keyPress(window, sprint, 0, InputConstants.RELEASE, 0);
            // The swap comes after release, so the check measures what removing the boots leaves,
            // not a sprint still running.
            player.m_8061_(EquipmentSlot.FEET, replacement);
            Started.tick(started, 2);
            // The attribute's two values must agree to within 1.0E-9; a gap means a modifier from
            // the removed boots survived.
            assertEquals(speed.m_22115_(), speed.m_22135_(), 1.0E-9, "no boost is left from the boots taken off");
        }
    }
}
