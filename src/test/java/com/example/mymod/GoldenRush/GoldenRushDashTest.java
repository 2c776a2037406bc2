/*
 * Sets radiance on the spear, sends the dash packet through ModMessages as the client would, and
 * reads RadianceHelper and the player's persistent data after a tick. The client test holds W in
 * its own client JVM and checks radiance and position on both sides.
 */
package com.example.mymod.GoldenRush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PerformDashPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The dash key's packet spends radiance and starts a dash; without enough radiance nothing happens. On a client,
 * running (W held) with the spear builds radiance.
 */
class GoldenRushDashTest {
    @Test
    void dashSpendsRadianceAndIsRefusedWhenShort() {
        ServerPlayer player = Started.player();
        ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
        player.m_21008_(InteractionHand.MAIN_HAND, spear);
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        try {
            RadianceHelper.setRadiance(spear, 30);
            // The cost is read before dashing, so the expected remainder, 30 - cost, uses the
            // price the handler charges at that moment.
            int cost = GoldenRushDashHandler.getDashCost(player);
            ModMessages.sendToServer(new PerformDashPacket());
            Started.tick(1);
            // With a cost of 20, for example, radiance goes from 30 to 10.
            assertEquals(30 - cost, RadianceHelper.getRadiance(spear));
            // A started dash marks the player with a fall-immunity flag in his persistent data.
            assertTrue(player.getPersistentData().m_128471_("fantasyweapons:golden_rush_fall_immunity"));
            ModMessages.sendToServer(new PerformDashPacket());
            Started.tick(1);
            // The second dash is refused with radiance unchanged, which needs the remainder, 30 -
            // cost, to be below the cost, so this check holds only while the cost is above 15.
            assertEquals(30 - cost, RadianceHelper.getRadiance(spear));
        } finally {
            // 40 ticks let the dash run out before the spear is taken away and the player is put
            // back where he stood.
            Started.tick(40);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6021_(x, y, z);
        }
    }

    @Test
    @Tag("client")
    void runningForwardForASecondBuildsRadiance() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(true); // this JVM's own start, as a client
        Minecraft minecraft = Minecraft.m_91087_();
        long window = minecraft.m_91268_().m_85439_();
        int forward = minecraft.f_91066_.f_92085_.getKey().m_84873_();
        ServerPlayer player = started.player();
        ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
        player.m_21008_(InteractionHand.MAIN_HAND, spear);
        player.m_146922_(0.0F); // facing south, +z
        double z = player.m_20189_();
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.PRESS, 0);
        // W is held for 30 ticks before it is released.
        Started.tick(started, 30);
        minecraft.f_91068_.keyPress(window, forward, 0, InputConstants.RELEASE, 0);
        assertEquals(3, RadianceHelper.getRadiance(spear), "20 ticks on the move");
        assertTrue(player.m_20189_() - z > 1.0, "he ran forward on the server");
        // Client and server positions must agree to within 1e-9 after the run.
        assertEquals(player.m_20189_(), minecraft.f_91074_.m_20189_(), 1e-9, "and on the client");
    }
}
