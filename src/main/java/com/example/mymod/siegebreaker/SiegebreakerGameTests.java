/*
 * Game tests that tie a quake's lifetime to its wielder through DungeonPersistentEffects
 * registrations. The first test connects a real server player and starts a long preview quake. It
 * checks that the quake hurts a zombie, ends on a dimension change, stays ended on return, and
 * that a new quake ends at logout. The second test uses two fake players to check that natural
 * expiry, repeated finish calls and repeated logout events each detach a registration at most
 * once, while another player's quake is left alone.
 */
package com.example.mymod.siegebreaker;

import com.example.mymod.ModDamageSources;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class SiegebreakerGameTests {
    /**
     * 20 * 50 = 1000 is set as both maximum and current health, so any quake hit shows up as
     * health below FULL.
     */
    private static final float FULL = 20 * 50;

    private SiegebreakerGameTests() {
    }

    /**
     * The sequence waits 15 + 2 + 25 + 2 = 44 ticks, well inside the 200-tick limit.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 200)
    public static void aQuakeStopsWhenItsWielderIsGone(GameTestHelper helper) {
        // Boolean.getBoolean is true only when this JVM property is set to "true", so an ordinary
        // test run throws here.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests"))
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        ServerLevel overworld = helper.m_177100_();
        ServerLevel nether = overworld.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(nether != null, "the test server has a nether");
        // A 5 by 3 floor at relative y 1 lies under both the quake center (x 0.5) and the target
        // (x 3.5); shockAll skips airborne targets with no ground within one block.
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 3; z++)
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        Vec3 ground = helper.m_177227_(new Vec3(0.5D, 2.0D, 1.5D));
        // The player gets a Connection on an EmbeddedChannel and is placed through the player
        // list, so SiegebreakerGround.deal can find it by UUID; deal refuses to hurt anything when
        // that lookup fails.
        ServerPlayer wielder = new ServerPlayer(overworld.m_7654_(), overworld,
                new GameProfile(UUID.randomUUID(), "QuakeWielder"));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        overworld.m_7654_().m_6846_().m_11261_(connection, wielder);
        wielder.m_8999_(overworld, ground.f_82479_, ground.f_82480_, ground.f_82481_, 0.0F, 0.0F);
        // Only the wielder's quake damage gets through.
        Zombie target = new Zombie(EntityType.f_20501_, overworld) {
            @Override
            public boolean m_6673_(DamageSource source) {
                // Returning true means invulnerable: any source that is not SIEGEBREAKER_GROUND,
                // or whose entity is not this wielder, is blocked, so a health drop can only come
                // from this quake.
                return !source.m_276093_(ModDamageSources.SIEGEBREAKER_GROUND)
                        || source.m_7639_() != wielder
                        || super.m_6673_(source);
            }
        };
        Vec3 spot = helper.m_177227_(new Vec3(3.5D, 2.0D, 1.5D));
        target.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        target.m_21557_(true);
        target.m_21051_(Attributes.f_22276_).m_22100_(FULL);
        target.m_21153_(FULL);
        helper.m_246336_(overworld.m_7967_(target), "The quake target spawns");

        float[] seen = new float[1];
        DungeonPersistentEffects.Registration[] shock = new DungeonPersistentEffects.Registration[1];
        // Level 4, radius 18, 6000 ticks: previewQuake pulses from the current tick and would
        // outlive the test, so only the events under test can end it.
        DungeonPersistentEffects.Registration brief = SiegebreakerGround.previewQuake(
                wielder, ground, 4, 18.0D, 6000, true);
        helper.m_177425_()
                .m_177546_(15, () -> {
                    helper.m_246336_(target.m_21223_() < FULL,
                            "a quake with its wielder here shakes what stands in it");
                    helper.m_246336_(brief.active(), "and goes on");
                })
                .m_177562_(() -> {
                    // The registration must already be inactive when the teleport call returns,
                    // not on a later tick.
                    wielder.m_8999_(nether, 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
                    helper.m_246336_(wielder.m_284548_() == nether && !brief.active(),
                            "the dimension event ends the quake immediately");
                })
                .m_177546_(2, () -> seen[0] = target.m_21223_())
                .m_177546_(25, () -> helper.m_246336_(
                        target.m_21223_() == seen[0],
                        "and hurts nothing more"))
                .m_177562_(() -> {
                    // The old registration stays inactive, so a second quake with the same
                    // arguments is started to test logout.
                    wielder.m_8999_(overworld, ground.f_82479_, ground.f_82480_, ground.f_82481_, 0.0F, 0.0F);
                    helper.m_246336_(!brief.active(), "returning does not reactivate the old quake");
                    shock[0] = SiegebreakerGround.previewQuake(wielder, ground, 4, 18.0D, 6000, true);
                })
                .m_177546_(2, () -> {
                    helper.m_246336_(shock[0].active(), "still there while the player is online");
                    // Removing the player from the player list is the logout path; the next
                    // assertion requires the quake to end within that call.
                    overworld.m_7654_().m_6846_().m_11286_(wielder);
                    helper.m_246336_(!shock[0].active(), "the logout event ends the new quake immediately");
                })
                .m_177562_(target::m_146870_)
                .m_177543_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 40)
    public static void naturalQuakeExpiryAndCancellationAreIdempotent(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests"))
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        ServerLevel level = helper.m_177100_();
        FakePlayer wielder = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ShortQuake"));
        FakePlayer continuing = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "OtherQuake"));
        Vec3 where = helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D));
        // This quake lives 2 ticks at level 1 without chain, so the check at tick 5 expects expiry
        // to have finished it.
        DungeonPersistentEffects.Registration expires = SiegebreakerGround.previewQuake(wielder, where, 1, 3.0D, 2, false);
        // This quake lives 20 ticks, so it must still be active at tick 5 and gone by tick 25.
        DungeonPersistentEffects.Registration remains = SiegebreakerGround.previewQuake(continuing, where, 1, 3.0D, 20, false);
        AtomicInteger stopped = new AtomicInteger();
        // Both bare registrations share one counter, so its value shows how many cleanup callbacks
        // actually ran.
        DungeonPersistentEffects.Registration manual = DungeonPersistentEffects.register(wielder, stopped::incrementAndGet);
        DungeonPersistentEffects.Registration logout = DungeonPersistentEffects.register(wielder, stopped::incrementAndGet);

        // finish() returns true only the first time; the count of 1 checked later shows that a
        // manual finish does not run the callback.
        helper.m_246336_(manual.finish() && !manual.finish(), "a manual finish detaches exactly once");
        helper.m_177425_()
                .m_177546_(5, () -> {
                    helper.m_246336_(!expires.active(), "natural expiration detached the quake");
                    // The second logout event must find nothing left to clean, so the counter
                    // stays at 1.
                    DungeonPersistentEffects.onLogout(new PlayerEvent.PlayerLoggedOutEvent(wielder));
                    DungeonPersistentEffects.onLogout(new PlayerEvent.PlayerLoggedOutEvent(wielder));
                    helper.m_246336_(!expires.finish(), "cleanup cannot remove the expired quake again");
                    helper.m_246336_(!logout.active() && stopped.get() == 1,
                            "only the live registration ran its one cleanup callback");
                    helper.m_246336_(remains.active(), "another player's quake survives this player's logout");
                })
                .m_177546_(20, () -> helper.m_246336_(!remains.active(),
                        "the other player's quake also expires naturally"))
                .m_177543_();
    }
}
