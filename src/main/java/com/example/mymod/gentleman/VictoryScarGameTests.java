/*
 * Game tests that check how Victory scar areas from VictoryCombatHandler start and stop, and that
 * marks they have already applied stay until their own deadline. Each test seeds scars by
 * reflection through scar(), spawns inert zombie probes, and then runs a tick-spaced sequence that
 * asserts the scar-armor modifier on those probes. The tests cover a Gentleman retry and leave, a
 * change of dimension, and training cleanup. Scenario holds the fake players, probes and forced
 * chunks each test creates, and its close() runs at the end of the sequence or on the first failed
 * step.
 */
package com.example.mymod.gentleman;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.victory.VictoryCombatHandler;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the fantasyweapons namespace, and with the class-name prefix turned off
 * they use the template name "empty3x3" as written.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class VictoryScarGameTests {
    /**
     * The facing vector passed to every seeded scar; all scars here point along +X.
     */
    private static final Vec3 EAST = new Vec3(1, 0, 0);
    /**
     * The UUID of the armor modifier a scar mark puts on a target; assertMarked looks the mark up
     * by this key.
     */
    private static final UUID SCAR_ARMOR = UUID.fromString("4b0d6ed3-3db2-4ce8-b0c6-0eb9d5d3f82c");

    private VictoryScarGameTests() {
    }

    /**
     * The sequence steps wait 3+3+3+7+3+3 = 22 ticks in total, inside the 60-tick limit, so every
     * 50-tick scar is still inside its deadline at each check.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 60)
    public static void victoryScarStopsAfterGentlemanRetryAndLeave(GameTestHelper helper) {
        // The origin's relative Y differs per test (20, 42, 64) and is the only input to where the
        // scenario's points are placed.
        Scenario scenario = new Scenario(helper, 20);
        scenario.guarded(() -> {
            ServerLevel arena = scenario.level.m_7654_().m_129880_(GentlemanArena.DIMENSION);
            helper.m_246336_(arena != null, "Gentleman arena is loaded");
            ServerPlayer player = scenario.player("ScarRetry", scenario.origin);
            player.m_150109_().m_36054_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get()));
            // The return point is stored before the transfer, so the LEAVE action later in the
            // test can bring the player back to the test level.
            GentlemanReturn.remember(player);
            helper.m_246336_(
                    GentlemanReturn.transfer(player, arena, GentlemanArena.center(0), 0, 0),
                    "Owner reached the arena"
            );

            GentlemanRun first = GentlemanManager.beginForGameTest(player);
            // The player and both scar centers sit in this run's arena slot: zone is 2 up and 6
            // south of the slot center, and anotherZone is 8 further south.
            Vec3 zone = GentlemanArena.center(GentlemanManager.slotForGameTest(player)).m_82520_(0, 2, 6);
            player.m_6021_(zone.f_82479_, zone.f_82480_, zone.f_82481_);
            Vec3 anotherZone = zone.m_82520_(0, 0, 8);
            Zombie firstMark = scenario.probe(arena, zone.m_82520_(2, 0, 0), first.id());
            // The deadline is game time plus 50, so the first mark should outlast every step of
            // this test, as the final check expects.
            DungeonPersistentEffects.Registration firstScar = scar(player, zone, 50);
            DungeonPersistentEffects.Registration[] secondScar = new DungeonPersistentEffects.Registration[2];
            Zombie[] secondMarks = new Zombie[4];

            // Each step runs the given number of ticks after the one before it, and each is
            // guarded so a failed assertion still cleans up.
            helper.m_177425_().m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(firstMark, true, "The original attempt's scar applies a mark");
                // This key is cleared from the probe before the attempt fails. The next step needs
                // the probe to still exist, because assertMarked fails on any removed probe.
                firstMark.getPersistentData().m_128473_("fantasyweapons:gentleman_attempt");
                first.fail();
            })).m_177546_(3, scenario.guarded(() -> {
                helper.m_246336_(
                        GentlemanManager.cleanedForGameTest(player)
                                && !firstScar.active()
                                && player.m_284548_() == arena,
                        "Ending the attempt removes its scar with the owner still in the same arena"
                );
                scenario.assertMarked(firstMark, true, "Ending an attempt leaves an unexpired mark");
                secondScar[0] = scar(player, anotherZone, 50);
                // This probe is spawned with no attempt id, so it is unmanaged, and the next step
                // expects the waiting-room scar to leave it unmarked.
                secondMarks[0] = scenario.probe(arena, anotherZone.m_82520_(2, 0, 0));
            })).m_177546_(3, scenario.guarded(() -> {
                helper.m_246336_(secondScar[0].active(), "The waiting room scar is active before retry");
                scenario.assertMarked(secondMarks[0], false, "The waiting room scar does not mark unmanaged entities");
                // A retry must yield a run with a new id, deactivate the earlier scar at once, and
                // keep the player in the arena dimension.
                GentlemanManager.action(player, GentlemanActionPacket.Action.RETRY, null);
                GentlemanRun second = GentlemanManager.runForPreview(player);
                helper.m_246336_(
                        second != null
                                && !first.id().equals(second.id())
                                && !secondScar[0].active()
                                && player.m_284548_() == arena,
                        "Retry removes the old attempt's waiting scar immediately in the same dimension"
                );
                // This probe is enlisted in the new attempt, so a missing mark on it shows that
                // the old scar stopped, not that the probe was unmanaged.
                secondMarks[1] = scenario.probe(arena, anotherZone.m_82520_(5, 0, 0), second.id());
            })).m_177546_(7, scenario.guarded(() -> {
                scenario.assertMarked(firstMark, true, "Retry preserves an already applied mark");
                scenario.assertMarked(secondMarks[1], false, "Retry stops new marks from the waiting scar");
                secondScar[1] = scar(player, zone, 50);
                GentlemanRun current = GentlemanManager.runForPreview(player);
                secondMarks[2] = scenario.probe(arena, zone.m_82520_(5, 0, 0), current.id());
                // This is a cleanup keyed to the first attempt, run after the retry's scar exists;
                // the assertion checks that it leaves the newer registration alone.
                DungeonPersistentEffects.cancelAttempt(player.f_8924_, first.id());
                helper.m_246336_(
                        secondScar[1].active(),
                        "A later old-attempt cleanup leaves the new scar active"
                );
            })).m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(secondMarks[2], true, "The retry's own scar still applies marks");
                // Leaving must return the player to the test level and deactivate the retry's
                // scar. The probe spawned next at zone then checks that no new marks appear.
                GentlemanManager.action(player, GentlemanActionPacket.Action.LEAVE, null);
                helper.m_246336_(
                        player.m_284548_() == scenario.level && !secondScar[1].active(),
                        "Leaving the trial removes the new attempt's scar"
                );
                secondMarks[3] = scenario.probe(arena, zone.m_82520_(8, 0, 0));
            })).m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(secondMarks[3], false, "No new marks after leaving");
                scenario.assertMarked(firstMark, true, "The earlier mark still has time left");
            })).m_177562_(scenario::close).m_177543_();
        }).run();
    }

    /**
     * Timing worked through: checks fall at ticks 3, 6, 24 and 42. The departing scar lasts 20
     * ticks, so its mark is gone by 24. The other scar lasts 38 ticks, so it is still active at 24
     * and expired by 42, all inside the 70-tick limit.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 70)
    public static void changingDimensionPreservesExistingVictoryMarksAndOtherOwners(GameTestHelper helper) {
        Scenario scenario = new Scenario(helper, 42);
        scenario.guarded(() -> {
            Vec3 otherArea = scenario.origin.m_82520_(0, 0, 8);
            ServerPlayer player = scenario.player("ScarAway", scenario.origin);
            ServerPlayer other = scenario.player("ScarOther", otherArea);
            ServerLevel nether = scenario.level.m_7654_().m_129880_(Level.f_46429_);
            helper.m_246336_(nether != null, "Nether is loaded");
            // The two owners' scars have different lengths, so each mark's expiry can be checked
            // against its own deadline.
            DungeonPersistentEffects.Registration departing = scar(player, scenario.origin, 20);
            DungeonPersistentEffects.Registration otherScar = scar(other, otherArea, 38);
            Zombie existingMark = scenario.probe(scenario.level, scenario.origin.m_82520_(2, 0, 0));
            Zombie[] newMarks = new Zombie[2];

            helper.m_177425_().m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(existingMark, true, "The first scar has already applied a mark");
                // The dimension change should cancel only this player's registration. The other
                // player's scar, 8 blocks away in the same level, must stay active.
                player.m_8999_(nether, 0.5, 80, 0.5, 0, 0);
                helper.m_246336_(
                        player.m_284548_() == nether
                                && !departing.active()
                                && otherScar.active(),
                        "Changing dimension cancels only the departing owner's scar"
                );
                // Teleporting back to the same spot checks that a returning owner does not get the
                // scar back; a fresh probe there must stay unmarked.
                player.m_8999_(scenario.level, scenario.origin.f_82479_, scenario.origin.f_82480_,
                        scenario.origin.f_82481_, 0, 0);
                newMarks[0] = scenario.probe(scenario.level, scenario.origin.m_82520_(5, 0, 0));
                newMarks[1] = scenario.probe(scenario.level, otherArea.m_82520_(5, 0, 0));
            })).m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(newMarks[0], false, "Returning does not restore the departed scar");
                scenario.assertMarked(newMarks[1], true, "The other player's scar still applies new marks");
                scenario.assertMarked(existingMark, true, "Changing dimension preserves already applied marks");
            })).m_177546_(18, scenario.guarded(() -> {
                // At tick 24 the 20-tick deadline has passed, while the mark from the 38-tick
                // scar, applied around tick 6, still has time left.
                scenario.assertMarked(existingMark, false, "The first mark expires at the first scar's original deadline");
                scenario.assertMarked(newMarks[1], true, "The other player's mark has its own deadline");
                helper.m_246336_(otherScar.active(), "The other player's scar is still active");
            })).m_177546_(18, scenario.guarded(() -> {
                scenario.assertMarked(newMarks[1], false, "The other player's mark expires on schedule");
                // After natural expiry the test expects finish() to return false, which shows the
                // registration was already detached and is not detached a second time.
                helper.m_246336_(
                        !otherScar.active() && !otherScar.finish(),
                        "Natural expiration detaches the remaining registration once"
                );
            })).m_177562_(scenario::close).m_177543_();
        }).run();
    }

    /**
     * Checks fall at ticks 3, 6 and 31. Both scars last 28 ticks, so the last step sees every mark
     * expired and the retained scar gone.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 60)
    public static void victoryTrainingCleanupDetachesOnlyTheMatchingScar(GameTestHelper helper) {
        Scenario scenario = new Scenario(helper, 64);
        scenario.guarded(() -> {
            Vec3 otherArea = scenario.origin.m_82520_(0, 0, 8);
            ServerPlayer player = scenario.player("ScarTraining", scenario.origin);
            // The two scars share one owner and one duration and differ only in center, so the
            // training cleanup can tell them apart only by area.
            DungeonPersistentEffects.Registration cleared = scar(player, scenario.origin, 28);
            DungeonPersistentEffects.Registration retained = scar(player, otherArea, 28);
            Zombie clearedMark = scenario.probe(scenario.level, scenario.origin.m_82520_(2, 0, 0));
            Zombie otherMark = scenario.probe(scenario.level, otherArea.m_82520_(2, 0, 0));
            Zombie[] afterClear = new Zombie[1];

            helper.m_177425_().m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(clearedMark, true, "The in-bounds scar is live before training cleanup");
                scenario.assertMarked(otherMark, true, "The out-of-bounds scar is live");
                // The box is the origin point grown by 2 on every side. otherArea is 8 blocks away
                // on Z and falls outside it, so only the first scar matches.
                VictoryCombatHandler.clearTrainingAreas(
                        player,
                        new AABB(scenario.origin, scenario.origin).m_82400_(2)
                );
                helper.m_246336_(
                        !cleared.active() && !cleared.finish() && retained.active(),
                        "Training cleanup detaches only the matching registration"
                );
                // This fresh probe sits 6 blocks east of the origin, well inside the removed
                // scar's reach along +X, so staying unmarked shows the scar no longer applies.
                afterClear[0] = scenario.probe(scenario.level, scenario.origin.m_82520_(6, 0, 0));
            })).m_177546_(3, scenario.guarded(() -> {
                scenario.assertMarked(clearedMark, true, "Training cleanup preserves the existing mark");
                scenario.assertMarked(afterClear[0], false, "The removed scar no longer marks entrants");
                scenario.assertMarked(otherMark, true, "The other area remains effective");
            })).m_177546_(25, scenario.guarded(() -> {
                scenario.assertMarked(clearedMark, false, "In-bounds mark expires on its original deadline");
                scenario.assertMarked(otherMark, false, "Out-of-bounds mark expires naturally");
                helper.m_246336_(!retained.active(), "The out-of-bounds area detaches on natural expiration");
            })).m_177562_(scenario::close).m_177543_();
        }).run();
    }

    // Registers a scar through the handler's private API and returns its persistent-effect registration.
    private static DungeonPersistentEffects.Registration scar(
            ServerPlayer player,
            Vec3 center,
            int durationTicks
    ) {
        try {
            // The same long is later the key into SCAR_AREAS, so it must match the id passed to
            // registerScar.
            long id = UUID.randomUUID().getMostSignificantBits();
            var register = VictoryCombatHandler.class.getDeclaredMethod(
                    "registerScar",
                    ServerPlayer.class,
                    long.class,
                    Vec3.class,
                    Vec3.class,
                    boolean.class,
                    long.class,
                    int.class
            );
            register.setAccessible(true);
            // The static method is invoked with a null receiver. The deadline is the owner level's
            // current game time plus durationTicks, and the trailing 5 goes to the handler's last
            // int parameter.
            register.invoke(
                    null,
                    player,
                    id,
                    center,
                    EAST,
                    false,
                    player.m_284548_().m_46467_() + durationTicks,
                    5
            );
            // The area object is read back from the handler's static map by id, and its
            // registration field is returned. A reflection failure becomes an AssertionError, so
            // it fails the test with a message.
            var areasField = VictoryCombatHandler.class.getDeclaredField("SCAR_AREAS");
            areasField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Long, Object> areas = (Map<Long, Object>) areasField.get(null);
            Object area = areas.get(id);
            var registration = area.getClass().getDeclaredField("registration");
            registration.setAccessible(true);
            return (DungeonPersistentEffects.Registration) registration.get(area);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Could not seed a Victory scar", exception);
        }
    }

    /**
     * Per-test state: every player, probe and forced chunk made through this object is recorded,
     * so that close() can undo it.
     */
    private static final class Scenario {
        final GameTestHelper helper;
        final ServerLevel level;
        final Vec3 origin;
        final List<ServerPlayer> players = new ArrayList<>();
        final List<Zombie> targets = new ArrayList<>();
        final List<ForcedChunk> forcedChunks = new ArrayList<>();

        Scenario(GameTestHelper helper, int originY) {
            // Without this system property set, construction fails at once, so these tests run
            // only when the property is true.
            if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
                throw new IllegalStateException("Use the isolated runGameTestServer task");
            }
            this.helper = helper;
            this.level = helper.m_177100_();
            // The origin is the helper's conversion of the relative point (0.5, originY, 1.5);
            // every position in a test is an offset from it.
            this.origin = helper.m_177227_(new Vec3(0.5, originY, 1.5));
        }

        ServerPlayer player(String name, Vec3 position) {
            ServerPlayer player = new ServerPlayer(
                    level.m_7654_(),
                    level,
                    new GameProfile(UUID.randomUUID(), name)
            );
            // The player is added to the server's player list through a connection bound to an
            // in-memory channel, so the packets sent to it need no real network.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            level.m_7654_().m_6846_().m_11261_(connection, player);
            players.add(player);
            player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, 0, 0);
            return player;
        }

        /**
         * Spawns a probe that no attempt manages.
         */
        Zombie probe(ServerLevel level, Vec3 position) {
            return probe(level, position, null);
        }

        Zombie probe(ServerLevel level, Vec3 position, UUID attemptId) {
            ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(position));
            level.m_6325_(chunk.f_45578_, chunk.f_45579_);
            // Chunks are forced only in levels other than the test level, and a chunk is recorded
            // only when forcing changed its state. close() then releases only chunks this scenario
            // forced.
            if (level != this.level && level.m_8602_(chunk.f_45578_, chunk.f_45579_, true)) {
                forcedChunks.add(new ForcedChunk(level, chunk));
            }
            Zombie target = new Zombie(EntityType.f_20501_, level);
            target.m_6027_(position.f_82479_, position.f_82480_, position.f_82481_);
            // The probe has no AI, no gravity and is invulnerable, so it stays inside the scar
            // area and is not killed before the checks.
            target.m_21557_(true);
            target.m_20242_(true);
            target.m_20331_(true);
            // Enlisting ties the probe to a Gentleman attempt under the "enemies" label; a null id
            // leaves it unmanaged.
            if (attemptId != null) {
                GentlemanManager.enlist(target, attemptId, "enemies");
            }
            helper.m_246336_(level.m_7967_(target), "The scar probe spawns");
            targets.add(target);
            return target;
        }

        /**
         * Fails first if the probe was removed, and reports the removal reason, so an absent
         * modifier is not mistaken for an unmarked live target.
         */
        void assertMarked(Zombie target, boolean expected, String message) {
            helper.m_246336_(!target.m_213877_(), message + ". Probe removed: " + target.m_146911_());
            // A marked probe must carry the SCAR_ARMOR modifier with amount exactly -5; an
            // unmarked probe must have no modifier under that UUID.
            AttributeModifier armor = target.m_21051_(Attributes.f_22284_).m_22111_(SCAR_ARMOR);
            helper.m_246336_(
                    expected ? armor != null && armor.m_22218_() == -5 : armor == null,
                    message
            );
        }

        /**
         * The wrapper runs close() and then rethrows on an exception or a failed assertion, so
         * fake players, probes and forced chunks do not outlive a failed test.
         */
        Runnable guarded(Runnable action) {
            return () -> {
                try {
                    action.run();
                } catch (RuntimeException | AssertionError exception) {
                    close();
                    throw exception;
                }
            };
        }

        /**
         * Each player's Gentleman state is ended before the player is removed from the player
         * list. The player and forced-chunk lists are then cleared.
         */
        void close() {
            targets.forEach(Entity::m_146870_);
            for (ServerPlayer player : players) {
                GentlemanManager.endForGameTest(player);
                level.m_7654_().m_6846_().m_11286_(player);
            }
            players.clear();
            // Each recorded chunk is unforced in the level it was forced in.
            for (ForcedChunk chunk : forcedChunks) {
                chunk.level().m_8602_(chunk.position().f_45578_, chunk.position().f_45579_, false);
            }
            forcedChunks.clear();
        }

        private record ForcedChunk(ServerLevel level, ChunkPos position) {
        }
    }
}
