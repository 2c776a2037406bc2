/*
 * Starts a separate client JVM, puts the Lilith telescope in the player's main hand and measures
 * the vertical field of view from the projection matrix. The test first checks the plain view of
 * 70 degrees, then holds the use button long enough for the zoom to finish easing and expects 7
 * degrees.
 */
package com.example.mymod.LilithTelescope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * On a client: looking through the Lilith telescope narrows the field of view to a tenth (its ComputeFov
 * handler), eased in over the client ticks; the frames' projection shows it.
 */
@Tag("client")
class TelescopeZoomTest {
    @Test
    void scopingNarrowsTheViewToATenth() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        Minecraft minecraft = Minecraft.m_91087_();
        // Sets the stack straight into the client-side player's hand, so the frames below are
        // needed before the client's inventory shows it.
        client.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LILITH_TELESCOPE.get()));
        StandInLauncher.runFrames(3); // a tick: the client's inventory shows the telescope
        assertEquals(70.0, fov(), 1e-3);
        // Button 1 is GLFW's right mouse button, and the press goes straight to the mouse handler
        // with the window's handle. No release is ever sent, so the use stays active through all
        // the frames that follow.
        minecraft.f_91067_.onPress(minecraft.m_91268_().m_85439_(), 1, InputConstants.PRESS, 0); // the use button, held
        StandInLauncher.runFrames(90); // 30 ticks: fully zoomed in
        assertEquals(7.0, fov(), 1e-3);
    }

    /** The vertical field of view, in degrees, of the projection the frame set last (the hands', after the level's). */
    private static double fov() {
        // Inverts the perspective matrix, where m11 is 1/tan(fov/2), so fov = 2·atan(1/m11). At 70
        // degrees m11 is about 1.428; at 7 degrees it is about 16.35, which is why the assertions
        // can use a 1e-3 tolerance.
        return Math.toDegrees(2.0 * Math.atan(1.0 / RenderSystem.getProjectionMatrix().m11()));
    }
}
