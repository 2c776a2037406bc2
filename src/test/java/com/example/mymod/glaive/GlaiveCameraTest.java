/*
 * Checks, in a client run, that a BEGIN air packet for the glaive puts the camera in third-person
 * back view and holds it at a fixed distance from the player's eye. The server player is placed
 * first and then sent the packet. Sixty frames are run so the eased borrow settles. The eye is
 * then rebuilt from the local player's previous and current coordinates at the frame's partial
 * tick, and the camera's distance to it is compared.
 */
package com.example.mymod.glaive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.networking.ModMessages;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * On a client: the glaive's air view (GlaivePackets.Air) borrows the camera; the client mixins on Camera.setup
 * widen the third-person follow distance to the glaive's 4.6 and lift it over the shoulder, frame after frame.
 */
@Tag("client")
class GlaiveCameraTest {
    @Test
    void theAirViewPullsTheCameraBackAndOverTheShoulder() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        Minecraft minecraft = Minecraft.m_91087_();
        // The player is placed at the world spawn's height, at x and z of 0.5.
        player.m_6021_(0.5, client.overworld().m_220360_().m_123342_(), 0.5); // on the ground, in the open
        ModMessages.sendToPlayer(new GlaivePackets.Air(player.m_9236_().m_46472_().m_135782_(), player.m_19879_(), 1L,
                GlaivePackets.Air.BEGIN), player);
        StandInLauncher.runFrames(60); // 20 ticks: the borrow has eased in
        assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.f_91066_.m_92176_());
        LocalPlayer me = minecraft.f_91074_;
        float partialTick = minecraft.m_91296_();
        // The eye is blended with the same partial tick the frame used, plus the eye height on y.
        // The expected distance is sqrt(21.16 + 0.09 + 1.5625) = sqrt(22.8125) ≈ 4.776, matched
        // within 0.001.
        Vec3 eye = new Vec3(Mth.m_14139_(partialTick, me.f_19854_, me.m_20185_()),
                Mth.m_14139_(partialTick, me.f_19855_, me.m_20186_()) + me.m_20192_(),
                Mth.m_14139_(partialTick, me.f_19856_, me.m_20189_()));
        // 4.6 back instead of the game's 4, 0.3 up and 1.25 to the side
        assertEquals(Math.sqrt(4.6 * 4.6 + 0.3 * 0.3 + 1.25 * 1.25), minecraft.f_91063_.m_109153_().m_90583_().m_82554_(eye), 1e-3);
    }
}
