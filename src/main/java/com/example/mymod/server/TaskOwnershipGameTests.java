/*
 * These tests check that actions DelayedTaskScheduler binds to a player run only while that player
 * stays in the same session and level, while cleanup callbacks and detached tasks still run, and
 * that the Rebirth cast finishes with the same sword in hand. mockPlayer inserts a FakePlayer into
 * the server's UUID-keyed player map by reflection so lookups find it; remove and switchLevel then
 * mimic logout and dimension change by editing that map or the player's level and firing the
 * matching Forge events straight into the handlers. Each test calls remove on its player so the
 * map entry does not leak.
 */
package com.example.mymod.server;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthCombat;
import com.example.mymod.RebirthSword.RebirthSword;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class TaskOwnershipGameTests {
    private TaskOwnershipGameTests() {}

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void logoutSkipsPlayerActionButRunsCleanup(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        List<String> output = new ArrayList<>();
        // The 1-tick task runs before the simulated logout at tick 3.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 1, p -> output.add("live"));
        // The 5-tick action falls after logout, so only its cleanup callback must run.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 5,
                p -> output.add("stale"), () -> output.add("skipped cleanup"));
        // Not bound to any player, so logout does not affect it.
        DelayedTaskScheduler.scheduleDetached(5, () -> output.add("detached cleanup"));
        helper.m_177306_(3, () -> remove(player));
        helper.m_177306_(9, () -> {
            // List equality checks both the run order and that the stale action never ran.
            helper.m_246336_(output.equals(List.of(
                    "live", "skipped cleanup", "detached cleanup")), output.toString());
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void changingDimensionInvalidatesActionsEvenOnReturn(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        ServerLevel source = helper.m_177100_();
        ServerLevel nether = source.m_7654_().m_129880_(Level.f_46429_);
        List<String> output = new ArrayList<>();
        // Due at tick 3, after the move to the nether at tick 1, so it must be dropped.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 3,
                p -> output.add("wrong level"));
        // Due at tick 6, after returning at tick 4; the earlier dimension change already
        // invalidated it, so returning to the original level does not revive it.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 6,
                p -> output.add("stale after return"));
        helper.m_177306_(1L, () -> switchLevel(player, nether));
        helper.m_177306_(4L, () -> {
            switchLevel(player, source);
            // Scheduled after the return, so it belongs to the new session and is the only output
            // expected.
            DelayedTaskScheduler.scheduleActivePlayerTask(player, 2,
                    p -> output.add("new session"));
        });
        helper.m_177306_(10L, () -> {
            try {
                helper.m_246336_(output.equals(List.of("new session")), output.toString());
                helper.m_177412_();
            } finally {
                remove(player);
            }
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 85)
    public static void rebirthReturnStrikesAndLeavesTheOriginalSwordInHand(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        ItemStack sword = new ItemStack(MyMod.REBIRTH_SWORD.get());
        // Grief is set to 9 before input 1 starts the cast.
        RebirthSword.setGrief(sword, 9);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        double baseSpeed = player.m_21133_(Attributes.f_22279_);
        RebirthCombat.input(player, 1);
        helper.m_246336_(RebirthCombat.casting(player), "Rebirth cast started");
        // Compares identity with ==, so a copied or replaced stack fails.
        helper.m_246336_(player.m_21205_() == sword,
                "the cast did not take the sword out of the hand");

        helper.m_177306_(55L, () -> {
            Zombie zombie = helper.m_177176_(EntityType.f_20501_,
                    new BlockPos(2, 1, 1));
            zombie.m_21557_(true);
            zombie.m_20242_(true);
            zombie.m_20225_(true);
            // Full health before the return strike lets any drop register as a hit.
            zombie.m_21153_(zombie.m_21233_());
            float before = zombie.m_21223_();
            helper.m_177306_(10L, () -> {
                try {
                    helper.m_246336_(zombie.m_21223_() < before,
                            "the timed return cut hit after the rain");
                    helper.m_246336_(player.m_21205_() == sword,
                            "the same weapon stayed in hand through the return");
                    // The speed attribute is compared exactly with the value read before the cast,
                    // so a lingering modifier fails.
                    helper.m_246336_(!RebirthCombat.casting(player)
                                    && player.m_21133_(Attributes.f_22279_) == baseSpeed,
                            "cast and speed modifier cleared");
                    helper.m_177412_();
                } finally {
                    zombie.m_146870_();
                    remove(player);
                }
            });
        });
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper) {
        // Registers a FakePlayer in the player list so UUID lookups find it.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
        ServerPlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "TaskAudit"));
        onlineById(player).put(player.m_20148_(), player);
        Vec3 pos = Vec3.m_82539_(helper.m_177449_(new BlockPos(1, 1, 1)));
        player.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        return player;
    }

    /**
     * Reads the old dimension key before moving the player, because the event needs both the old
     * and the new key.
     */
    private static void switchLevel(ServerPlayer player, ServerLevel level) {
        ResourceKey<Level> from = player.m_284548_().m_46472_();
        player.m_284127_(level);
        DelayedTaskScheduler.onPlayerDimensionChanged(
                new PlayerEvent.PlayerChangedDimensionEvent(player, from, level.m_46472_()));
    }

    private static void remove(ServerPlayer player) {
        // The two-argument remove deletes the entry only if it still maps to this player.
        onlineById(player).remove(player.m_20148_(), player);
        PlayerEvent.PlayerLoggedOutEvent event =
                new PlayerEvent.PlayerLoggedOutEvent(player);
        // Both handlers receive the same logout event so their per-player state is dropped
        // together.
        DelayedTaskScheduler.onPlayerLoggedOut(event);
        RebirthCombat.onLogout(event);
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, ServerPlayer> onlineById(ServerPlayer player) {
        try {
            // Reads the private map by its runtime field name; any reflection failure becomes an
            // IllegalStateException that aborts the test.
            Field field = PlayerList.class.getDeclaredField("f_11197_");
            field.setAccessible(true);
            return (Map<UUID, ServerPlayer>) field.get(player.f_8924_.m_6846_());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "The isolated test must register its FakePlayer for UUID lookup",
                    exception);
        }
    }
}
