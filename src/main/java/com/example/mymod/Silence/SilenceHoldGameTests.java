/*
 * Game test of shared shield holds on one arrow, using two fake players in the empty3x3 structure.
 * The first freeze captures the arrow, the second shares the capture, and the arrow stays frozen
 * until its last holder releases it.
 */
package com.example.mymod.Silence;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class SilenceHoldGameTests {

    @GameTest(m_177046_ = "empty3x3")
    public static void lastHolderRestoresProjectile(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer first = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "FirstSilence"));
        FakePlayer second = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SecondSilence"));
        BlockPos center = helper.m_177449_(new BlockPos(1, 2, 1));
        Arrow arrow = new Arrow(level, center.m_123341_(), center.m_123342_(), center.m_123343_());
        // The arrow is given motion so the test can see it zeroed on capture and restored on
        // release.
        arrow.m_20334_(1.0, 0.0, 0.0);
        level.m_7967_(arrow);

        try {
            // Exercise capture, overlap, and ordered restoration by two holders.
            helper.m_246336_(SilenceProjectileHolds.freeze(arrow, first), "first shield captures");
            helper.m_246336_(!SilenceProjectileHolds.freeze(arrow, second),
                "overlapping shield shares the capture");
            helper.m_246336_(arrow.m_20068_() && arrow.m_20184_().equals(Vec3.f_82478_),
                "arrow is frozen");

            SilenceProjectileHolds.release(first);
            helper.m_246336_(arrow.m_20068_(), "the second holder still holds");
            SilenceProjectileHolds.release(second);
            // After the last release, gravity is back on and the vertical velocity is negative.
            helper.m_246336_(!arrow.m_20068_() && arrow.m_20184_().f_82480_ < 0.0,
                "last release restores motion");
            helper.m_177412_();
        } finally {
            // Releasing both holders again and discarding the arrow means a failed assertion
            // leaves no hold or entity behind.
            SilenceProjectileHolds.release(first);
            SilenceProjectileHolds.release(second);
            arrow.m_146870_();
        }
    }
}
