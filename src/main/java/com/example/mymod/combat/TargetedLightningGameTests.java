/*
 * Game test checking that TargetedLightning refuses a target owned by the caster but damages an
 * unowned one, and that the spawned bolt does not hurt the entity beside it. Two husks spawn side
 * by side, and one is assigned to a FakePlayer caster through CombatOwner.assign. The test then
 * compares health values before and after the strikes.
 */
package com.example.mymod.combat;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class TargetedLightningGameTests {
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void onlyDamagesAuthorisedTarget(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer caster = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "LightningCaster"));
        Husk wild = helper.m_177176_(EntityType.f_20458_, new BlockPos(1, 1, 1));
        Husk companion = helper.m_177176_(EntityType.f_20458_, new BlockPos(2, 1, 1));
        // Both husks get the same m_21557_(true) setting, so ownership is the only difference
        // between them.
        wild.m_21557_(true);
        companion.m_21557_(true);
        CombatOwner.assign(companion, caster);

        helper.m_246336_(!CombatTargetingService.canHarm(caster, companion),
                "owned enemies must be protected");
        // The friendly strike is tried before the health values are captured, so companionHealth
        // already reflects any effect of this refused call.
        helper.m_246336_(!TargetedLightning.strike(caster, caster, companion, "test.lightning"),
                "friendly strike must fail");

        float wildHealth = wild.m_21223_();
        float companionHealth = companion.m_21223_();
        helper.m_246336_(TargetedLightning.strike(caster, caster, wild, "test.lightning"),
                "enemy strike should land");
        // Checked right away because strike applies its hit before returning.
        helper.m_246336_(wild.m_21223_() < wildHealth,
                "the explicit lightning hit should do damage");
        // The neighbour's health is checked in a delayed callback rather than at once, because the
        // bolt stays in the level after strike returns; the test completes only inside this
        // callback.
        helper.m_177306_(4L, () -> {
            helper.m_246336_(companion.m_21223_() == companionHealth,
                    "the visual bolt must not hit its neighbour");
            helper.m_177412_();
        });
    }
}
