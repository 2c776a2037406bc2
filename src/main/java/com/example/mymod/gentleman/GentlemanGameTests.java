/*
 * Drives the gentleman encounter through scripted game tests in the arena dimension. Most tests
 * begin an attempt for a fresh owner through GentlemanManager's game-test hooks and force-load the
 * chunks around that attempt's field. They then chain delayed steps and wait steps that push the
 * run through its phases, spawn enemies or guardians, and check the knight, the run and the
 * blocks. Each test builds one release runnable that ends the attempt and undoes its own setup.
 * check calls release before it reports a failure, and release also runs from the last step and
 * from each catch block. The later duel tests share their setup through duelFor and the Duel
 * record, and small helpers find the knight, count siege mobs, build the search box and draw a map
 * of the field.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.BellHaste;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.gentleman.entity.KnightDirector;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.siegebreaker.SiegebreakerGround;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Game tests for the gentleman encounter, run in the live arena dimension.
 * Each test ends its attempt afterwards so later tests in the same world
 * begin cleanly.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class GentlemanGameTests {
    /**
     * Shared logger for the line that several tests write once their last checks pass, and for the
     * warning from writeMap when the picture cannot be saved.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Private so the holder is only used through its static test methods.
     */
    private GentlemanGameTests() {
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 100)
    public static void quakesFollowRetryAndAttemptEndInTheSameDimension(GameTestHelper helper) {
        // Boolean.getBoolean reads a JVM system property, so this test only runs when the isolated
        // game-test task sets that property. Unlike the other tests it throws an
        // IllegalStateException here instead of calling m_177284_ and returning.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
        // The arena level is looked up through the server that owns the test's own level, so every
        // later step works in GentlemanArena.DIMENSION and not in the test structure's level.
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel arena = server.m_129880_(GentlemanArena.DIMENSION);
        helper.m_246336_(arena != null, "Arena dimension is loaded");
        // Unlike the other tests, the owner is a full ServerPlayer with a random UUID. It is
        // joined to the player list below, and this player is the one moved into the arena by
        // m_8999_.
        ServerPlayer owner = new ServerPlayer(server, helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "QuakeRetry"));
        // a connection on an embedded channel, so the player can join the player list
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel object is not kept: passing the connection to the EmbeddedChannel
        // constructor installs it as that channel's handler before the player list receives it.
        new EmbeddedChannel(connection);
        server.m_6846_().m_11261_(connection, owner);
        // Cleanup shared by every exit path. It ends the attempt first and then calls the player
        // list's m_11286_ with the same player that m_11261_ received. It runs from the last step,
        // from check when a condition fails, and from the catch block.
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            server.m_6846_().m_11286_(owner);
        };
        try {
            // The owner is given a gentleman invitation, and its return point is remembered before
            // the move into the arena.
            owner.m_150109_().m_36054_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get()));
            GentlemanReturn.remember(owner);
            // The owner's UUID is in AUTHORIZED only while the teleport runs. The finally removes
            // it even if the move throws, so the set does not keep this test player once the block
            // is left.
            GentlemanManager.AUTHORIZED.add(owner.m_20148_());
            try {
                // Slot 0's centre is only the entry point. The attempt's own slot is known only
                // after beginForGameTest below, and the owner is then moved to that slot's centre
                // with m_6027_.
                Vec3 entry = GentlemanArena.center(0);
                owner.m_8999_(arena, entry.f_82479_, entry.f_82480_, entry.f_82481_, 0.0f, 0.0f);
            } finally {
                GentlemanManager.AUTHORIZED.remove(owner.m_20148_());
            }
            helper.m_246336_(owner.m_284548_() == arena, "Owner is in the attempt dimension");
            // The attempt begins only after the owner is in the arena. Its slot decides the centre
            // that all three quakes are placed on.
            GentlemanRun run = GentlemanManager.beginForGameTest(owner);
            Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
            owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
            // All three quakes in this test get the same owner, centre and numeric arguments, so
            // the only difference between them is which attempt is current when each one is made.
            // The returned registration is the handle that the later checks query with active().
            DungeonPersistentEffects.Registration first = SiegebreakerGround.previewQuake(owner, centre, 4, 18.0d,
                    6000, true);
            helper.m_246336_(first.active(), "The original encounter has a live quake");
            // Failing the run must end the attempt. The next step, three ticks later, checks that
            // the cleanup removed this quake and that the owner was left in the arena.
            run.fail();
            helper.m_177425_().m_177546_(3, () -> {
                // Because check runs release before it reports, a false condition here still ends
                // the attempt and hands the player back to the player list.
                check(helper, release, GentlemanManager.cleanedForGameTest(owner) && owner.m_284548_() == arena
                        && !first.active(), "An attempt ends and removes its quake without moving its owner");
                // A second quake is placed after the failure and before the retry. The check two
                // statements down expects it to be inactive as well once the retry has opened.
                DungeonPersistentEffects.Registration second = SiegebreakerGround.previewQuake(owner, centre, 4,
                        18.0d, 6000, true);
                // RETRY goes through the same action entry point that a player's packet uses, with
                // null as the last argument. runForPreview must then return a run that is in
                // STAGING and has an id different from the failed run's.
                GentlemanManager.action(owner, GentlemanActionPacket.Action.RETRY, null);
                GentlemanRun retry = GentlemanManager.runForPreview(owner);
                check(helper, release, retry != null && retry.phase() == GentlemanRun.Phase.STAGING
                        && !retry.id().equals(run.id()), "Retry opens a new attempt");
                // An empty previewState(arena) means that no preview quake of any attempt is left
                // in the arena at the moment the retry is checked.
                check(helper, release, !first.active() && !second.active()
                        && SiegebreakerGround.previewState(arena).isEmpty(),
                        "The old attempt's quakes are gone before the retry can pulse");
                // This quake is made after the retry, so it belongs to the new attempt. The old
                // attempt's id is cancelled only after it exists.
                DungeonPersistentEffects.Registration third = SiegebreakerGround.previewQuake(owner, centre, 4,
                        18.0d, 6000, true);
                // Cancelling by the old run's id must touch only that attempt's registrations. The
                // third quake, made for the retry, must still be active afterwards.
                DungeonPersistentEffects.cancelAttempt(server, run.id());
                check(helper, release, third.active(), "A later cleanup of the old attempt leaves the new quake alone");
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            // An exception thrown while the chain is being built still ends the attempt and
            // releases the player before it is rethrown.
            release.run();
            throw exception;
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 2400)
    public static void threeActs(GameTestHelper helper) {
        // Without the system property the test reports through the helper and returns at once.
        // Nothing has been started yet, so release is not needed.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        // A missing arena dimension is reported the same way, before any attempt or forced chunk
        // exists.
        if (arena == null) {
            helper.m_177284_("Arena dimension not loaded");
            return;
        }

        // The owner is a FakePlayer with a fresh random UUID, built directly in the arena level.
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanTest"));
        // The run starts in STAGING, which the meteor step below relies on before it advances.
        // slotForGameTest gives the slot whose centre every position in this test is offset from.
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        // The owner is placed 20 blocks south of the centre at the same height, away from the
        // knight and the checks near him.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 20.0d);

        // keep the chunks around the field loaded for the whole sequence;
        // they are released again at the end
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        // The offsets from -4 to 4 give a 9 by 9 block of chunks, which reaches at least 64 blocks
        // from the centre in each direction. That covers the 46-block plant scan, the 50-block
        // barrier samples and the rim light sample.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        // Ends the attempt and lifts the same 81 chunks by passing false. The loops must use the
        // same offsets as the loading loop, or some chunks would stay held after the test.
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        // One-element arrays carry values from one step to the next, because the lambdas can only
        // capture effectively final locals. beforeMeteor is reused later to hold his health from
        // before the siege.
        Mob[] zombie = new Mob[1];
        GentlemanEliteEntity[] elite = new GentlemanEliteEntity[1];
        float[] beforeMeteor = new float[1];
        try {
            // The chain runs in order: each numbered step runs after its delay from the previous
            // one, each wait step holds until its body stops reporting, and the plain step after a
            // wait runs once that wait is met.
            helper.m_177425_().m_177546_(3, () -> {
                // the field itself: meadow, barriers, light, the bounds
                BlockPos c = BlockPos.m_274446_(centre);
                // Every sample in this step is taken at a fixed offset from the centre block: the
                // floor under it, the barriers 50 blocks south at 6 up and at the corner offset
                // (-36, 30, -36), and the light 2 blocks above.
                check(helper, release, arena.m_8055_(c.m_7495_()).m_60713_(Blocks.f_50440_), "meadow at the centre");
                check(helper, release, arena.m_8055_(c.m_7918_(0, 6, 50)).m_60713_(Blocks.f_50375_)
                        && arena.m_8055_(c.m_7918_(-36, 30, -36)).m_60713_(Blocks.f_50375_), "barrier ring");
                // Block light must be at least 13 two blocks above the centre, and at most 8 two
                // blocks above a point 47 blocks north near the rim.
                check(helper, release, arena.m_45517_(LightLayer.BLOCK, c.m_6630_(2)) >= 13
                        && arena.m_45517_(LightLayer.BLOCK, c.m_7918_(0, 2, -47)) <= 8, "bright centre, dark rim");
                // inside is probed along the z axis only. A point 49 blocks out must count as
                // inside and a point 52 blocks out as outside, so the bound for this slot lies
                // between the two.
                check(helper, release, GentlemanArena.inside(slot, centre.m_82520_(0.0d, 0.0d, 49.0d))
                        && !GentlemanArena.inside(slot, centre.m_82520_(0.0d, 0.0d, 52.0d)), "circular bounds");

                // no leaves or plants anywhere in the circle
                int living = 0;
                // Scans the layer at the centre's height in a disc of radius 46. A column is
                // skipped when dx*dx + dz*dz exceeds 2116: (33, 33), at 2178, is left out, while
                // (30, 30), at 1800, is checked. The count goes into the failure message, so a
                // failed run shows how many blocks matched.
                for (int dx = -46; dx <= 46; dx++) {
                    for (int dz = -46; dz <= 46; dz++) {
                        if (dx * dx + dz * dz > 46 * 46) {
                            continue;
                        }
                        BlockState s = arena.m_8055_(c.m_7918_(dx, 0, dz));
                        if (s.m_204336_(BlockTags.f_13041_) || s.m_60713_(Blocks.f_50034_)
                                || s.m_60713_(Blocks.f_50359_) || s.m_60713_(Blocks.f_50036_)) {
                            living++;
                        }
                    }
                }
                check(helper, release, living == 0, "no plants in the field: " + living);

                // the floor plan, for the eye
                writeMap(arena, c);

                // he kneels, has 500 health and wears no armour
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // knight reports a failure and throws when the manager has no loaded knight for
                // this owner, so the checks below never see null. In act 1 he must kneel (PRAY)
                // and wear the WANDERER look.
                check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.PRAY
                        && knight.look() == GentlemanKnightEntity.Look.WANDERER, "kneels in act 1 look");
                check(helper, release, knight.m_21233_() == 500.0f && knight.m_21223_() == 500.0f
                        && knight.m_21230_() == 0, "500 HP, no armour");
                // A false return from m_6469_ and unchanged health together show that the owner's
                // 10-point hit was refused in act 1.
                check(helper, release, !knight.m_6469_(knight.m_269291_().m_269075_(owner), 10.0f)
                        && knight.m_21223_() == 500.0f, "guardian cannot hurt him");
                // Two more damage sources are refused outright, one of them with 1000 points. Only
                // the return values are checked here.
                check(helper, release, !knight.m_6469_(knight.m_269291_().m_269387_(), 10.0f)
                        && !knight.m_6469_(knight.m_269291_().m_287172_(), 1000.0f), "environment and /kill ignored");
                // Both effect applications must be rejected. Each is offered for 200 ticks at
                // amplifier 4.
                check(helper, release, !knight.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 4))
                        && !knight.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 4)), "no effects");
                // Absorption offered as 50 must not stick; a reading of 0 right after shows that
                // it was refused or cleared.
                knight.m_7911_(50.0f);
                check(helper, release, knight.m_6103_() == 0.0f, "no absorption");

                // try to shove him; checked on the next step
                knight.m_5997_(4.0d, 0.5d, 4.0d);
                // A push and a direct motion change are both applied. The next step compares the
                // squared distance from the centre with 0.0001, so he must still be within 0.01
                // blocks of where he was placed.
                knight.m_20256_(new Vec3(3.0d, 1.0d, 3.0d));

                // an elite joined to the run, set to cast its meteor at him
                GentlemanEliteEntity spawned = ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(arena);
                // The elite is placed 15 blocks north of the centre. It is given this run's id and
                // the "enemies" side, which is the tag that isSiege and siege count by.
                Vec3 spot = centre.m_82520_(0.0d, 0.0d, -15.0d);
                spawned.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0f, 0.0f);
                GentlemanManager.enlist(spawned, run.id(), "enemies");
                // dress receives the knight's UUID and a time 400 ticks before now. forceMeteor
                // and besiege then aim its meteor at him before the elite is added to the level.
                spawned.dress(knight.m_20148_(), arena.m_46467_() - 400L);
                spawned.forceMeteor();
                GentlemanEnemies.besiege(spawned, knight.m_20148_());
                arena.m_7967_(spawned);
                elite[0] = spawned;
                // His health is recorded just before the meteor, so the later step can require a
                // loss measured from this value.
                beforeMeteor[0] = knight.m_21223_();
            }).m_177546_(4, () -> {
                check(helper, release, knight(arena, owner, helper).m_20182_().m_82557_(centre) < 0.0001d,
                        "cannot be pushed");

                // the elite carries its own numbers; the armour and axe are cosmetic
                GentlemanEliteEntity e = elite[0];
                // Max health 100, armour value 8 and attack value 9 are read from the elite
                // itself. These are the numbers it fights with, whatever it wears.
                check(helper, release, e.m_21233_() == 100.0f && e.m_21230_() == 8
                        && e.m_21133_(Attributes.f_22281_) == 9.0d,
                        "elite numbers are its own (plate and axe are cosmetic)");
            }).m_177552_(() -> {
                // This wait holds until DungeonMeteorFallAbility reports the elite's meteor as
                // active, and the next wait holds until it is over. The damage is therefore read
                // only after the fall has ended.
                if (!DungeonMeteorFallAbility.isActive(elite[0])) {
                    helper.m_177284_("meteor not cast yet");
                }
            }).m_177552_(() -> {
                if (DungeonMeteorFallAbility.isActive(elite[0])) {
                    helper.m_177284_("meteor still in flight");
                }
            }).m_177562_(() -> {
                // it fell on him
                float after = knight(arena, owner, helper).m_21223_();
                LOGGER.info("[gentleman-gametest] meteor fall on the knight: {} -> {}", beforeMeteor[0], after);
                // The loss must be at least 10. With 500 recorded before, a reading of 490 or less
                // passes and 491 fails.
                check(helper, release, after <= beforeMeteor[0] - 10.0f, "meteor fall aimed at the knight");
                // The advance is guarded, so a run that has already left STAGING is not pushed a
                // further phase ahead.
                if (run.phase() == GentlemanRun.Phase.STAGING) {
                    run.advance();
                }
            }).m_177546_(2, () -> {
                // the elite falls and restores 5% of his health, capped at his maximum
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                float before = knight.m_21223_();
                // Killing the elite with a 1000-point hit from the owner must heal him by 5% of
                // his maximum, capped at the health he is missing. With a 500 maximum, 480 health
                // expects 20 and 450 expects 25. The comparison allows 0.01 for float rounding.
                elite[0].m_6469_(elite[0].m_269291_().m_269075_(owner), 1000.0f);
                float restored = knight.m_21223_() - before;
                float expected = Math.min(knight.m_21233_() - before, knight.m_21233_() * 0.05f);
                check(helper, release, Math.abs(restored - expected) < 0.01f,
                        "a fallen elite restores 5% of his health: " + restored);
            }).m_177546_(3, () -> {
                // Three ticks after that advance, the run must be in DEFENSE.
                check(helper, release, run.phase() == GentlemanRun.Phase.DEFENSE, "prayer begins");

                // a soldier spawned right beside him
                GentlemanKnightEntity prayer = knight(arena, owner, helper);
                GentlemanWaves waves = new GentlemanWaves(1L);
                Vec3 where = prayer.m_20182_().m_82520_(2.0d, 0.0d, 0.0d);
                // The soldier is made through the same create path the waves use: a ZOMBIE from
                // the first segment, with a GentlemanWaves built from 1L, placed two blocks east
                // of him.
                Mob invader = GentlemanEnemies.create(arena, run.id(), prayer.m_20148_(),
                        GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0), waves, where, prayer.m_20182_());
                arena.m_7967_(invader);
                zombie[0] = invader;
                // beforeMeteor now holds his health from before the siege, for the wait below that
                // looks for a strike.
                beforeMeteor[0] = prayer.m_21223_();
            }).m_177546_(6, () -> {
                // the grace slows an intruder near him
                Mob invader = zombie[0];
                // His current speed must be below 70% of the base value. With a base of 0.3, for
                // example, it must be under 0.21.
                check(helper, release, invader.m_21133_(Attributes.f_22279_)
                        < invader.m_21172_(Attributes.f_22279_) * 0.7d,
                        "the grace slows him near the knight");
            }).m_177552_(() -> {
                // Waits until his health falls below the value recorded when the soldier spawned,
                // which shows that the soldier reached him and struck.
                if (knight(arena, owner, helper).m_21223_() >= beforeMeteor[0]) {
                    helper.m_177284_("siege never reached him");
                }
            }).m_177562_(() -> {
                // it struck him with the spawn table's weapon and damage
                Mob invader = zombie[0];
                // The soldier's weapon and its attack value of 5 must match what the spawn table
                // gives. The check runs after the strike, and the soldier is then killed by the
                // owner.
                check(helper, release, invader.m_21205_().m_150930_(Items.f_42383_)
                        && invader.m_21133_(Attributes.f_22281_) == 5.0d,
                        "iron sword, table damage");
                // and the guardian kills it
                invader.m_6469_(invader.m_269291_().m_269075_(owner), 1000.0f);
            }).m_177546_(2, () -> {
                // Two ticks after the kill the soldier must be dead. No item entities or
                // experience orbs may lie within 6 blocks around its bounding box.
                check(helper, release, zombie[0].m_21224_(), "player may kill a soldier");
                AABB near = zombie[0].m_20191_().m_82400_(6.0d);
                check(helper, release, arena.m_45976_(ItemEntity.class, near).isEmpty()
                        && arena.m_45976_(ExperienceOrb.class, near).isEmpty(),
                        "no drops, no experience");
            }).m_177546_(60, () -> {
                // After 60 more ticks the area must hold siege mobs before act 2 is forced by the
                // advance.
                check(helper, release, siege(arena, centre) > 0, "waves are marching");
                // The advance moves the run into act 2. Eighteen ticks later, every siege mob in
                // the area must report m_21525_ true while at least one of them remains.
                run.advance();
            }).m_177546_(18, () -> {
                // act 2: everything of the siege stands still
                check(helper, release, arena.m_6443_(Mob.class, area(centre),
                        mob -> isSiege(mob) && !mob.m_21525_()).isEmpty() && siege(arena, centre) > 0,
                        "act 2 freezes the siege in place");

                // he stays kneeling
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.PRAY, "still on his knee");

                // In act 2 a 5-point hit from the frozen soldier must be refused.
                check(helper, release, !knight.m_6469_(knight.m_269291_().m_269333_(zombie[0]), 5.0f),
                        "untouchable while the answer comes");
            }).m_177546_(24, () -> {
                // he rises
                check(helper, release, knight(arena, owner, helper).stance() == GentlemanKnightEntity.Stance.RISE,
                        "he rises");
            }).m_177546_(224, () -> {
                // answered: the siege is gone
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // 224 ticks after he rises, his look must be BLESSED and no siege mob may remain
                // in the area.
                check(helper, release, knight.look() == GentlemanKnightEntity.Look.BLESSED, "answered");
                check(helper, release, siege(arena, centre) == 0, "the bloom swept the field");

                // the field became a hall with pillars
                Vec3 pillar = GentlemanHall.pillar(centre, 0);
                // GentlemanHall.pillar(centre, 0) gives the first pillar's position. The block
                // five above the centre's height at that x and z must be the pillar block.
                check(helper, release, arena.m_8055_(BlockPos.m_274561_(pillar.f_82479_, centre.f_82480_ + 5.0d, pillar.f_82481_)).m_60713_(Blocks.f_50283_),
                        "the field has become the knight's hall: a pillar stands");

                // a dais, and he stands on it
                BlockPos dais = BlockPos.m_274446_(centre);
                // The dais block sits at the centre position itself, so standing on it puts his
                // feet one block higher; this is checked within 0.001.
                check(helper, release, arena.m_8055_(dais).m_60713_(Blocks.f_50282_)
                        && Math.abs(knight.m_20186_() - (centre.f_82480_ + 1.0d)) < 0.001d, "he stands on the dais");

                // the duel may begin now
                run.advance();
            }).m_177546_(2, () -> {
                // the duel begins: 500 health, 20 armour
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // Entering the duel sets his maximum and current health to 500 and raises his
                // armour from 0 in act 1 to 20.
                check(helper, release, knight.m_21233_() == 500.0f && knight.m_21223_() == 500.0f
                        && knight.m_21230_() == 20, "duel: 500 HP for one, 20 armour");

                // the blessing first; it cannot be interrupted
                check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.BLESS,
                        "the blessing first");
                // During the blessing, a hit from the owner must be refused.
                check(helper, release, !knight.m_6469_(knight.m_269291_().m_269075_(owner), 5.0f),
                        "the blessing and salute cannot be interrupted");
            }).m_177546_(118, () -> {
                // after the salute damage lands, and a lethal blow makes him yield instead of dying
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // 118 ticks later the salute has ended, so he must be in STAND and a 5-point hit
                // from the owner must land.
                check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.STAND, "salute ends");
                check(helper, release, knight.m_6469_(knight.m_269291_().m_269075_(owner), 5.0f)
                        && knight.m_21223_() < 500.0f, "duel damage lands");
                // f_19802_ is zeroed before the second hit in the same tick, as the other tests do
                // before repeated blows.
                knight.f_19802_ = 0;
                knight.m_6469_(knight.m_269291_().m_269075_(owner), 100000.0f);
                // A 100000-point hit must leave him alive and put the run into VICTORY, because he
                // yields instead of dying.
                check(helper, release, knight.m_6084_() && run.phase() == GentlemanRun.Phase.VICTORY,
                        "a lethal blow makes him yield");
            }).m_177546_(2, () -> {
                // Two ticks after the victory he must be in the FALLEN stance.
                check(helper, release, knight(arena, owner, helper).stance() == GentlemanKnightEntity.Stance.FALLEN, "kneels on the banner");
            }).m_177546_(234, () -> {
                // the knight fades and the attempt is cleaned up
                check(helper, release, arena.m_8791_(GentlemanManager.knightForGameTest(owner)) == null, "fades after the finale");
                // 234 ticks later his UUID must no longer resolve in the arena, and the manager
                // must report the attempt cleaned.
                check(helper, release, GentlemanManager.cleanedForGameTest(owner), "attempt cleaned");

                // the dais is gone and the barrier ring stands again
                check(helper, release, !arena.m_8055_(BlockPos.m_274446_(centre)).m_60713_(Blocks.f_50282_)
                        && arena.m_8055_(BlockPos.m_274446_(centre).m_7918_(0, 2, 50)).m_60713_(Blocks.f_50375_),
                        "field laid out afresh for the retry");
                // Before this line, the reset of the field has been checked: the dais block is
                // gone from the centre and a barrier stands again 50 blocks south at 2 up.
                LOGGER.info("[gentleman-gametest] three acts verified at t={}", arena.m_46467_());
                // Release on success still ends the attempt and lifts the 81 forced chunks.
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            // An exception thrown while the chain is being built ends the attempt and lifts the
            // chunks before it is rethrown.
            release.run();
            throw exception;
        }
    }

    /**
     * The special enemies, spawned directly: the pilgrim's wind-up and its
     * interruption, the bell priest's haste and its end, and the windmill's
     * slam and its open and shut housing.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void specials(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanSpecials"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        // The owner is placed 30 blocks south of the centre. This test holds a 7 by 7 block of
        // chunks, offsets -3 to 3, and its release lifts the same 49.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        // Holders that earlier steps fill. health stores his health before each pilgrim blow and
        // later the windmill's health; mechanism stores the base of the wall in front of the
        // windmill.
        GentlemanPilgrimEntity[] pilgrim = new GentlemanPilgrimEntity[1];
        GentlemanBellPriestEntity[] priest = new GentlemanBellPriestEntity[1];
        GentlemanWindmillEntity[] windmill = new GentlemanWindmillEntity[1];
        Mob[] soldier = new Mob[1];
        float[] health = new float[1];
        BlockPos[] mechanism = new BlockPos[1];
        try {
            helper.m_177425_().m_177546_(3, () -> {
                // a pilgrim right beside him
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                GentlemanPilgrimEntity spawned = ModEntityTypes.GENTLEMAN_PILGRIM.get().m_20615_(arena);
                // The pilgrim stands 1.8 blocks east of the centre, close beside the kneeling
                // knight, and is turned to yaw 90, which faces west toward him.
                spawned.m_7678_(centre.f_82479_ + 1.8d, centre.f_82480_, centre.f_82481_, 90.0f, 0.0f);
                GentlemanManager.enlist(spawned, run.id(), "enemies");
                // bindKnight ties it to his UUID before it is added to the level.
                spawned.bindKnight(knight.m_20148_());
                arena.m_7967_(spawned);
                pilgrim[0] = spawned;
                health[0] = knight.m_21223_();
            }).m_177552_(() -> {
                // Waits until his health has dropped by at least 14, with 0.01 of slack, from the
                // value recorded at the spawn. With 500 recorded, a reading of 486.01 or less ends
                // the wait.
                if (knight(arena, owner, helper).m_21223_() > health[0] - 14.0f + 0.01f) {
                    helper.m_177284_("the pilgrim's blow has not landed");
                }
            }).m_177562_(() -> {
                // After the first blow the run is moved out of STAGING. The guard keeps a run that
                // has already left it from being advanced twice.
                if (run.phase() == GentlemanRun.Phase.STAGING) {
                    run.advance();
                }
            }).m_177552_(() -> {
                // Waits until the pilgrim's action() reads 1, the second wind-up according to the
                // message, so that the interrupting hit lands during it.
                if (pilgrim[0].action() != 1) {
                    helper.m_177284_("waiting for the second wind-up");
                }
            }).m_177562_(() -> {
                // a guardian's blow during the wind-up breaks it
                health[0] = knight(arena, owner, helper).m_21223_();
                // A single 1-point hit from the owner must switch action() to 3 at once. His
                // health is recorded just before, so the next check can catch any blow that lands
                // later.
                pilgrim[0].m_6469_(pilgrim[0].m_269291_().m_269075_(owner), 1.0f);
                check(helper, release, pilgrim[0].action() == 3, "a guardian's blow breaks the wind-up");
            }).m_177546_(34, () -> {
                // 34 ticks later his health must be exactly what it was when the wind-up broke.
                // The pilgrim is then taken off with m_146870_ before the next enemy arrives.
                check(helper, release, knight(arena, owner, helper).m_21223_() == health[0],
                        "the broken blow never lands");
                pilgrim[0].m_146870_();

                // a bell priest stationed near the rim
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                GentlemanBellPriestEntity spot = ModEntityTypes.GENTLEMAN_BELL_PRIEST.get().m_20615_(arena);
                // The bell priest stands 38 blocks north of the centre, near the rim. station
                // receives that spot together with the current game time.
                Vec3 wall = centre.m_82520_(0.0d, 0.0d, -38.0d);
                spot.m_7678_(wall.f_82479_, wall.f_82480_, wall.f_82481_, 0.0f, 0.0f);
                GentlemanManager.enlist(spot, run.id(), "enemies");
                spot.bindKnight(knight.m_20148_());
                spot.station(wall, arena.m_46467_());
                arena.m_7967_(spot);
                priest[0] = spot;
                // and a soldier next to him, held still by its disabled AI
                Mob under = GentlemanEnemies.create(arena, run.id(), knight.m_20148_(),
                        GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0),
                        new GentlemanWaves(2L), wall.m_82520_(3.0d, 0.0d, 0.0d), centre);
                // m_21557_(true) keeps this soldier still, as the comment above says. It stands 3
                // blocks east of the priest and is built like the wave soldiers, this time from a
                // GentlemanWaves made with 2L.
                under.m_21557_(true);
                arena.m_7967_(under);
                soldier[0] = under;
            }).m_177552_(() -> {
                // Waits until BellHaste marks the soldier as hastened.
                if (!BellHaste.active(soldier[0])) {
                    helper.m_177284_("not rung yet");
                }
            }).m_177562_(() -> {
                Mob under = soldier[0];
                // The hastened speed must exceed 120% of the base. With a base of 0.25, the
                // current value must be over 0.3.
                check(helper, release, under.m_21133_(Attributes.f_22279_)
                        > under.m_21172_(Attributes.f_22279_) * 1.2d,
                        "the bell hastens the soldier");

                // The run is advanced only if it is still in STAGING. The priest is then killed
                // with a 1000-point hit so that the end of the haste can be checked 8 ticks later.
                if (run.phase() == GentlemanRun.Phase.STAGING) {
                    run.advance();
                }
                priest[0].m_6469_(priest[0].m_269291_().m_269075_(owner), 1000.0f);
            }).m_177546_(8, () -> {
                // the haste ended with the priest
                check(helper, release, !BellHaste.active(soldier[0]), "the haste ends with its priest");
                // The soldier is taken off before the windmill is placed.
                soldier[0].m_146870_();

                // a windmill facing the centre
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                GentlemanWindmillEntity spawned = ModEntityTypes.GENTLEMAN_WINDMILL.get().m_20615_(arena);
                // The windmill stands 11 blocks south of the centre and is turned to 180 by both
                // m_7678_ and m_5618_, which faces it north toward him.
                Vec3 core = centre.m_82520_(0.0d, 0.0d, 11.0d);
                spawned.m_7678_(core.f_82479_, core.f_82480_, core.f_82481_, 180.0f, 0.0f);
                spawned.m_5618_(180.0f);
                GentlemanManager.enlist(spawned, run.id(), "enemies");
                spawned.bindKnight(knight.m_20148_());
                arena.m_7967_(spawned);
                windmill[0] = spawned;

                // and a wall between it and him
                mechanism[0] = BlockPos.m_274446_(core.m_82520_(0.0d, 0.0d, -3.5d));
                // The wall is two stacked blocks placed through the manager, 3.5 blocks north of
                // the windmill, between it and him.
                GentlemanManager.placeForGameTest(owner, mechanism[0]);
                GentlemanManager.placeForGameTest(owner, mechanism[0].m_7494_());
            }).m_177552_(() -> {
                // the housing opens with the slam
                if (!windmill[0].exposed()) {
                    helper.m_177284_("no slam yet");
                }
            }).m_177562_(() -> {
                // Once the housing is exposed, both wall blocks must be air.
                check(helper, release, arena.m_8055_(mechanism[0]).m_60795_()
                        && arena.m_8055_(mechanism[0].m_7494_()).m_60795_(), "the slam broke the wall it met");

                // the open core takes more than the blow
                float before = windmill[0].m_21223_();
                // f_19802_ is zeroed before the hit, as elsewhere. A 10-point hit on the open core
                // must take exactly 16, a factor of 1.6, within 0.01.
                windmill[0].f_19802_ = 0;
                windmill[0].m_6469_(windmill[0].m_269291_().m_269075_(owner), 10.0f);
                float open = before - windmill[0].m_21223_();
                check(helper, release, Math.abs(open - 16.0f) < 0.01f, "the open core takes the blow badly: " + open);
                // The health after the open hit is kept, so the loss from the shut hit below can
                // be measured from it.
                health[0] = windmill[0].m_21223_();
            }).m_177552_(() -> {
                // Waits for the housing to close again before the second hit.
                if (windmill[0].exposed()) {
                    helper.m_177284_("still open");
                }
            }).m_177562_(() -> {
                // and shut it stops most of the same strike
                windmill[0].f_19802_ = 0;
                // The same 10-point hit on the shut housing must take exactly 3.5, a factor of
                // 0.35.
                windmill[0].m_6469_(windmill[0].m_269291_().m_269075_(owner), 10.0f);
                float shut = health[0] - windmill[0].m_21223_();
                check(helper, release, Math.abs(shut - 3.5f) < 0.01f, "the shut housing turns most of it: " + shut);
                LOGGER.info("[gentleman-gametest] specials verified at t={}", arena.m_46467_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * His horse: it charges in when he is hurt, rears beside him and strikes
     * the siege there, walks to him when the defence ends, changes with him,
     * and waits at the edge during the duel.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1800)
    public static void steed(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanSteed"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        // The owner is placed 30 blocks south of the centre. The chunk block is 9 by 9, as in
        // threeActs.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        Mob[] soldier = new Mob[1];
        // spirit holds the horse currently under test. seen latches once the charging horse is
        // observed in action 3, the rear.
        GentlemanSteedEntity[] spirit = new GentlemanSteedEntity[1];
        boolean[] seen = new boolean[1];
        try {
            helper.m_177425_().m_177546_(3, () -> {
                run.advance(); // into the defence
            }).m_177546_(2, () -> {
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // While he is unhurt, no living steed tagged with this run may be in the area.
                check(helper, release, steeds(arena, centre, run).isEmpty(), "no horse while he is unhurt");

                // a soldier near him for the horse to strike
                Mob trampled = GentlemanEnemies.create(arena, run.id(), knight.m_20148_(),
                        GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0),
                        new GentlemanWaves(3L), centre.m_82520_(4.5d, 0.0d, 0.0d), centre);
                // The soldier stands 4.5 blocks east of the centre and is built from a
                // GentlemanWaves made with 3L, so the horse has something to strike.
                arena.m_7967_(trampled);
                soldier[0] = trampled;

                // hurt him so the horse comes
                knight.m_21153_(350.0f);
            }).m_177552_(() -> {
                // steeds returns the living steeds tagged with this run. Once any exists, the
                // first one found is kept for the checks that follow.
                List<GentlemanSteedEntity> mounts = steeds(arena, centre, run);
                if (mounts.isEmpty()) {
                    helper.m_177284_("the old horse has not come");
                }
                spirit[0] = mounts.get(0);
            }).m_177562_(() -> {
                GentlemanSteedEntity mount = spirit[0];
                // The arriving horse must wear the WANDERER look and be charging.
                check(helper, release, mount.look() == GentlemanSteedEntity.Look.WANDERER
                        && mount.charging(), "the nag charges in");
            }).m_177552_(() -> {
                // watch for the rear until the charging horse is gone
                if (spirit[0].action() == 3) {
                    seen[0] = true;
                }
                // The wait ends once the charging horse is no longer alive. By then, seen must
                // have latched action 3.
                if (spirit[0].m_6084_()) {
                    helper.m_177284_("still charging");
                }
            }).m_177562_(() -> {
                check(helper, release, seen[0], "it reared beside him");
                // The soldier passes if it died or lost any health; with 20 maximum, for example,
                // 19 left is enough.
                check(helper, release, !soldier[0].m_6084_() || soldier[0].m_21223_() < soldier[0].m_21233_(),
                        "the siege beside him was struck");
                check(helper, release, knight(arena, owner, helper).m_6084_(), "the knight stands");

                // hurt him further for a second charge
                soldier[0].m_146870_();
                // Dropping his health further, from 350 to 225, must bring a second charge.
                knight(arena, owner, helper).m_21153_(225.0f);
            }).m_177552_(() -> {
                if (steeds(arena, centre, run).isEmpty()) {
                    helper.m_177284_("no second charge");
                }
            }).m_177562_(() -> {
                // Leaving the defence must turn the charge into a single horse walking to him.
                // This is checked two ticks later, with the count put into the message.
                run.advance(); // out of the defence
            }).m_177546_(2, () -> {
                // the charge gives way to a walk to him
                List<GentlemanSteedEntity> mounts = steeds(arena, centre, run);
                check(helper, release, mounts.size() == 1, "one horse walks to him: " + mounts.size());
                spirit[0] = mounts.get(0);
                check(helper, release, !spirit[0].charging(), "the charge gave way to the walk");
            }).m_177546_(244, () -> {
                // 244 ticks later the horse must wear the BLESSED look like him and stand within
                // 4.5 blocks of the centre. The distance goes into the message.
                check(helper, release, spirit[0].look() == GentlemanSteedEntity.Look.BLESSED, "changed with him");
                check(helper, release, spirit[0].m_20182_().m_82554_(centre) < 4.5d, "at his side: "
                        + spirit[0].m_20182_().m_82554_(centre));
            }).m_177552_(() -> {
                // Waits for the run to reach DUEL on its own; no advance is made here.
                if (run.phase() != GentlemanRun.Phase.DUEL) {
                    helper.m_177284_("waiting for the duel");
                }
            }).m_177546_(138, () -> {
                // during the duel it waits at the edge
                check(helper, release, spirit[0].action() == 1
                        && spirit[0].m_20189_() < centre.f_82481_ - 4.0d, "it goes to wait at the edge");
                // 138 ticks into the duel the horse must be in action 1 and more than 4 blocks
                // north of the centre.
                LOGGER.info("[gentleman-gametest] steed verified at t={}", arena.m_46467_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * The duel against a guardian: he fights with at least two different
     * moves, leaves the dais, and a guardian's blow lands on him.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void duel(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanDuel"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        Mob[] guardian = new Mob[1];
        EnumSet<KnightMove> seen = EnumSet.noneOf(KnightMove.class);
        try {
            helper.m_177425_().m_177546_(3, () -> {
                // Three advances take the run from STAGING through the defence and act 2 into the
                // duel within one step.
                run.advance();
                run.advance();
                run.advance(); // straight to the duel, which is the stage under test
            }).m_177546_(122, () -> {
                // Waiting 122 ticks lets the blessing and salute finish before dueling() must be
                // true. The later duel tests wait the same 122 ticks before acting.
                check(helper, release, knight(arena, owner, helper).dueling(), "the duel opens after the salute");

                // a sturdy guardian in the ring, standing still
                Mob foe = (Mob) EntityType.f_20493_.m_20615_(arena);
                // This guardian is built by hand with the same settings that the guardian helper
                // uses: 9 blocks south, facing yaw 180, AI off, maximum and current health 1000,
                // and registered with the manager before it enters the level.
                foe.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 9.0d, 180.0f, 0.0f);
                foe.m_21557_(true);
                foe.m_21051_(Attributes.f_22276_).m_22100_(1000.0d);
                foe.m_21153_(1000.0f);
                GentlemanManager.guardianForGameTest(owner, foe);
                arena.m_7967_(foe);
                guardian[0] = foe;
            }).m_177552_(() -> {
                // Moves seen across passes of the wait collect in the set, and NONE is not
                // counted. The wait holds until the guardian is at 970 or below, 30 damage from
                // 1000, and at least two distinct moves have been seen.
                KnightMove move = knight(arena, owner, helper).move();
                if (move != KnightMove.NONE) {
                    seen.add(move);
                }
                // wait until he has hurt the guardian and used two moves
                if (guardian[0].m_21223_() > 970.0f || seen.size() < 2) {
                    helper.m_177284_("he has not fought yet: " + seen);
                }
            }).m_177562_(() -> {
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // He must have moved more than 2 blocks from the centre, which takes him off the
                // dais.
                check(helper, release, knight.m_20182_().m_82554_(centre) > 2.0d, "he left the dais");

                float before = knight.m_21223_();
                // f_19802_ is zeroed, and then a 40-point blow from the guardian must lower his
                // health.
                knight.f_19802_ = 0;
                knight.m_6469_(knight.m_269291_().m_269333_(guardian[0]), 40.0f);
                check(helper, release, knight.m_21223_() < before, "a guardian's blow lands on him");

                LOGGER.info("[gentleman-gametest] duel verified at t={}: moves {}, guardian {}", arena.m_46467_(), seen,
                        guardian[0].m_21223_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * The court sweep: a guardian on the ground is swept, one standing four
     * blocks up on a tower is not hurt while the tower stands, the last sweep
     * razes the tower, and the dais stays.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void court(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanCourt"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        Mob[] ground = new Mob[1];
        Mob[] air = new Mob[1];
        // The tower's base is 10 blocks east and 10 blocks south of the centre, at the centre's
        // height.
        BlockPos sky = BlockPos.m_274446_(centre.m_82520_(10.0d, 0.0d, 10.0d));
        // cleared if the guardian on the tower is hurt while the tower still stands
        boolean[] spared = {true};
        // reaching latches on the first pass in which the court is running, so the wait cannot end
        // before the sweep has started.
        boolean[] reaching = new boolean[1];
        try {
            helper.m_177425_().m_177546_(3, () -> {
                run.advance();
                run.advance();
                run.advance(); // into the duel
            }).m_177546_(122, () -> {
                // a four-block tower with a guardian on top, and one on the ground
                for (int dy = 0; dy < 4; dy++) {
                    // Four stacked blocks, dy 0 to 3, are placed through the manager. The upper
                    // guardian stands at dy 4, on top of them.
                    GentlemanManager.placeForGameTest(owner, sky.m_6630_(dy));
                }
                ground[0] = guardian(arena, owner, centre.m_82520_(0.0d, 0.0d, 14.0d));
                air[0] = guardian(arena, owner, Vec3.m_82539_(sky.m_6630_(4)));

                // forceCourt starts the sweep at once, with false as its argument.
                knight(arena, owner, helper).forceCourt(false);
            }).m_177552_(() -> {
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // Only the tower's base block is tested for standing. While it is solid, any
                // health the upper guardian loses clears spared.
                if (!arena.m_8055_(sky).m_60795_() && air[0].m_21223_() < air[0].m_21233_()) {
                    spared[0] = false;
                }
                if (!reaching[0] && knight.courtRunning()) {
                    reaching[0] = true;
                }
                // wait until the court has started and finished
                if (!reaching[0] || knight.courtRunning()) {
                    helper.m_177284_("sweeping");
                }
            }).m_177562_(() -> {
                // The ground guardian must be dead or have lost at least 79% of its maximum. With
                // 1000, that is a loss of 790 or more, so 210 health left still passes.
                check(helper, release, !ground[0].m_6084_()
                        || ground[0].m_21233_() - ground[0].m_21223_() >= ground[0].m_21233_() * 0.79f,
                        "the ground guardian was swept: " + ground[0].m_21223_());

                check(helper, release, spared[0], "four blocks up is above the phantom");
                // All four tower blocks must be air after the last sweep, and the dais block at
                // the centre must survive.
                for (int dy = 0; dy < 4; dy++) {
                    check(helper, release, arena.m_8055_(sky.m_6630_(dy)).m_60795_(), "the last sweep razed the tower");
                }
                check(helper, release, arena.m_8055_(BlockPos.m_274446_(centre)).m_60713_(Blocks.f_50282_), "the dais stays");
                LOGGER.info("[gentleman-gametest] court verified at t={}", arena.m_46467_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * The ride: he mounts, the horse leaps three times, the landings strike a
     * guardian and break the wall placed there, and he dismounts afterwards.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void ride(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanRide"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        Mob[] guardian = new Mob[1];
        BlockPos[] wall = new BlockPos[1];
        boolean[] reached = new boolean[1];
        // leapsSeen counts the leaps. seenAction remembers the horse's action from the previous
        // pass and starts at -1, so a first pass that already finds action 4 still counts.
        int[] leapsSeen = new int[1];
        int[] seenAction = new int[] { -1 };
        boolean[] broke = new boolean[1];
        try {
            helper.m_177425_().m_177546_(3, () -> {
                run.advance();
                run.advance();
                run.advance(); // into the duel
            }).m_177546_(122, () -> {
                // a guardian with a wall beside it
                guardian[0] = guardian(arena, owner, centre.m_82520_(12.0d, 0.0d, -6.0d));
                // The wall is two blocks high and stands 1 block east of the guardian, on its far
                // side from the centre.
                BlockPos brick = BlockPos.m_274446_(centre.m_82520_(13.0d, 0.0d, -6.0d));
                wall[0] = brick;
                GentlemanManager.placeForGameTest(owner, brick);
                GentlemanManager.placeForGameTest(owner, brick.m_7494_());

                // forceRide must make riding() true at once.
                knight(arena, owner, helper).forceRide();
                check(helper, release, knight(arena, owner, helper).riding(), "the ride begins");
            }).m_177552_(() -> {
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // reached latches on the first pass in which he is a passenger, so the wait cannot
                // end before he has mounted.
                if (knight.m_20159_()) {
                    reached[0] = true;
                }
                // count each time the horse enters its leap action
                if (knight.m_20202_() instanceof GentlemanSteedEntity mount) {
                    // A leap is counted only when the horse enters action 4. The sequence 0, 4, 4,
                    // 2, 4 therefore counts two.
                    if (mount.action() == 4 && seenAction[0] != 4) {
                        leapsSeen[0]++;
                    }
                    seenAction[0] = mount.action();
                }
                // broke latches as soon as the wall's base is air, because the last step only sees
                // the end state.
                if (arena.m_8055_(wall[0]).m_60795_()) {
                    broke[0] = true;
                }
                // wait until he has mounted and the ride is over
                if (!reached[0] || knight.riding()) {
                    helper.m_177284_("riding");
                }
            }).m_177562_(() -> {
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                // After the ride there must be exactly three leaps, and he must no longer be a
                // passenger. The guardian must have lost more than 10, and the wall's base must
                // have broken at some point.
                check(helper, release, leapsSeen[0] == 3, "three leaps: " + leapsSeen[0]);
                check(helper, release, !knight.m_20159_(), "he dismounts: vehicle " + knight.m_20202_() + " t=" + arena.m_46467_());
                check(helper, release, guardian[0].m_21223_() < guardian[0].m_21233_() - 10.0f,
                        "the landings struck: " + guardian[0].m_21223_());
                check(helper, release, broke[0], "what stood where it came down broke");
                LOGGER.info("[gentleman-gametest] ride verified at t={}: guardian {}", arena.m_46467_(), guardian[0].m_21223_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * The trial: three statues appear, his oath shield takes a blow first,
     * breaking the valour statue passes valour to the breaker, breaking the
     * oath statue gives an oath shield, and victory clears the trial.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 800)
    public static void trials(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena,
                new GameProfile(UUID.randomUUID(), "GentlemanTrials"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        List<GentlemanStatueEntity> statues = new ArrayList<>();
        try {
            helper.m_177425_().m_177546_(3, () -> {
                run.advance();
                run.advance();
                run.advance(); // into the duel
            }).m_177546_(122, () -> {
                // The trial is started directly, 122 ticks into the duel.
                GentlemanManager.startTrialForGameTest(owner);
            }).m_177546_(2, () -> {
                // Living statues in the area are collected once, here. The last step checks these
                // same entities for being dead.
                statues.addAll(arena.m_6443_(GentlemanStatueEntity.class, area(centre), Entity::m_6084_));
                check(helper, release, statues.size() == 3, "three statues: " + statues.size());
                for (GentlemanStatueEntity statue : statues) {
                    // Each statue must stand 11.2 blocks above the centre's height, within 0.01.
                    check(helper, release, Math.abs(statue.m_20186_() - (centre.f_82480_ + 11.2d)) < 0.01d, "20 blocks up");
                }

                // his oath shield takes the blow before his health
                GentlemanKnightEntity knight = knight(arena, owner, helper);
                float health = knight.m_21223_();
                // f_19802_ is zeroed, and then a 20-point hit from the owner must leave his health
                // unchanged, because his oath shield takes it.
                knight.f_19802_ = 0;
                knight.m_6469_(knight.m_269291_().m_269075_(owner), 20.0f);
                check(helper, release, knight.m_21223_() == health, "his oath shield takes the blow first");

                // breaking the valour statue passes valour to the breaker
                GentlemanStatueEntity valor = statues.stream().filter(statue -> statue.virtue() == GentlemanTrial.Virtue.VALOR).findFirst().orElseThrow();
                valor.m_6469_(valor.m_269291_().m_269075_(owner), 100.0f);
                GentlemanTrial trial = GentlemanManager.trialOf(owner).orElseThrow();
                // After the break, the owner must hold VALOR and the knight must no longer hold
                // it.
                check(helper, release, trial.has(owner.m_20148_(), GentlemanTrial.Virtue.VALOR)
                        && !trial.knightHas(GentlemanTrial.Virtue.VALOR), "valour passes to the one who broke it");

                // breaking the oath statue gives the breaker a full-health shield
                GentlemanStatueEntity oath = statues.stream().filter(statue -> statue.virtue() == GentlemanTrial.Virtue.OATH).findFirst().orElseThrow();
                oath.m_6469_(oath.m_269291_().m_269075_(owner), 100.0f);
                // The owner's shield must equal the owner's maximum health exactly.
                check(helper, release, trial.shield(owner.m_20148_()) == owner.m_21233_(), "an oath shield of full health");

                // Victory must end the trial. Three ticks later every collected statue must be
                // dead and trialOf must be empty.
                run.victory();
            }).m_177546_(3, () -> {
                check(helper, release, statues.stream().noneMatch(Entity::m_6084_), "the trial's end clears them");
                check(helper, release, GentlemanManager.trialOf(owner).isEmpty(), "no trial after it");
                LOGGER.info("[gentleman-gametest] trials verified at t={}", arena.m_46467_());
                release.run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            release.run();
            throw exception;
        }
    }

    /**
     * Bundles what duelFor sets up, so each duel test reads its level, owner, run, centre and
     * cleanup from one value.
     */
    private record Duel(ServerLevel arena, FakePlayer owner, GentlemanRun run, Vec3 centre, Runnable release) {
    }

    /** Begins an attempt, keeps its chunks loaded and advances it to the duel. */
    private static Duel duelFor(GameTestHelper helper, String name) {
        // Shared setup for the tests below that start in the duel. The owner is placed 44 blocks
        // south, a 7 by 7 block of chunks is held until release, and the run is advanced into the
        // duel. Callers check the system property before they call it.
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), name));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 44.0d);
        ChunkPos anchor = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(anchor.f_45578_ + dx, anchor.f_45579_ + dz, false);
                }
            }
        };
        // The advances happen before the chain is built, and callers still wait 122 ticks for the
        // salute before acting.
        run.advance();
        run.advance();
        run.advance(); // straight into the duel
        return new Duel(arena, owner, run, centre, release);
    }

    /**
     * The charge into a wall: the wall breaks, he is dazed, and the guardian
     * behind it stays unhurt.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 800)
    public static void windmill(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel duel = duelFor(helper, "GentlemanWindmill");
        Mob[] guardian = new Mob[1];
        // The wall's middle block is 9 blocks south of the centre. The guardian stands 16 blocks
        // south, behind the wall.
        BlockPos wall = BlockPos.m_274446_(duel.centre().m_82520_(0.0d, 0.0d, 9.0d));
        boolean[] dazed = new boolean[1];
        try {
            helper.m_177425_().m_177546_(122, () -> {
                // a guardian with a wall between it and him
                guardian[0] = guardian(duel.arena(), duel.owner(), duel.centre().m_82520_(0.0d, 0.0d, 16.0d));
                // The wall is 5 blocks wide (dx -2 to 2) and 3 high, and each block is placed
                // through the manager.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = 0; dy < 3; dy++) {
                        GentlemanManager.placeForGameTest(duel.owner(), wall.m_7918_(dx, dy, 0));
                    }
                }

                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // Yaw 0 turns him south, toward the wall and the guardian behind it, before the
                // charge is forced.
                knight.m_146922_(0.0f);
                knight.forceSkill(KnightDirector.Skill.CHARGE);
                // skillTarget holds the marked entity's id and is compared with the guardian's
                // m_19879_. The challenge test expects -1 there once a skill is over.
                check(helper, duel.release(), knight.skillTarget() == guardian[0].m_19879_(), "the one he charges is marked");
            }).m_177552_(() -> {
                // dazed latches on the first pass that finds the DAZED move, which comes from
                // running into the wall.
                if (knight(duel.arena(), duel.owner(), helper).move() == KnightMove.DAZED) {
                    dazed[0] = true;
                }
                if (!dazed[0]) {
                    helper.m_177284_("charging");
                }
            }).m_177562_(() -> {
                // Only the wall's middle base block is tested for air, and the guardian must still
                // be at full health.
                check(helper, duel.release(), duel.arena().m_8055_(wall).m_60795_(), "the wall he hit broke");
                check(helper, duel.release(), guardian[0].m_21223_() == guardian[0].m_21233_(), "the wall saved the guardian behind it");
                LOGGER.info("[gentleman-gametest] windmill verified at t={}", duel.arena().m_46467_());
                duel.release().run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            duel.release().run();
            throw exception;
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void pillarCharge(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel duel = duelFor(helper, "GentlemanPillarCharge");
        Mob[] guardian = new Mob[1];
        // toward is the unit direction from the centre to the first pillar. The guardian is placed
        // 5 blocks past the pillar along that direction.
        Vec3 pillar = GentlemanHall.pillar(duel.centre(), 0);
        Vec3 toward = pillar.m_82546_(duel.centre()).m_82541_();
        boolean[] dazed = new boolean[1];
        try {
            helper.m_177425_().m_177546_(122, () -> {
                // a guardian behind the pillar, with him facing it
                guardian[0] = guardian(duel.arena(), duel.owner(), pillar.m_82549_(toward.m_82490_(5.0d)));
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // The yaw is atan2(-x, z) in degrees, which turns him along toward. A direction of
                // (0, 0, 1) gives 0 and a direction of (1, 0, 0) gives -90.
                knight.m_146922_((float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)));
                knight.forceSkill(KnightDirector.Skill.CHARGE);
                check(helper, duel.release(), knight.skillTarget() == guardian[0].m_19879_(), "the one behind the pillar is marked");
            }).m_177552_(() -> {
                // dazed latches once the move is seen. Until then, the failure message carries his
                // position and his current move.
                if (knight(duel.arena(), duel.owner(), helper).move() == KnightMove.DAZED) {
                    dazed[0] = true;
                }
                else if (!dazed[0]) {
                    helper.m_177284_("charging at " + knight(duel.arena(), duel.owner(), helper).m_20182_()
                            + " move " + knight(duel.arena(), duel.owner(), helper).move());
                }
            }).m_177562_(() -> {
                // the pillar stands and the guardian behind it is unhurt
                BlockPos at = BlockPos.m_274561_(pillar.f_82479_, 8.0d, pillar.f_82481_);
                // The pillar is sampled at absolute height 8 at its x and z, not at a height
                // relative to the centre.
                check(helper, duel.release(), !duel.arena().m_8055_(at).m_60795_(), "the pillar still stands");
                check(helper, duel.release(), guardian[0].m_21223_() == guardian[0].m_21233_(), "the pillar saved the guardian behind it");
                LOGGER.info("[gentleman-gametest] pillar charge verified at t={}", duel.arena().m_46467_());
                duel.release().run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            duel.release().run();
            throw exception;
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void helm(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel duel = duelFor(helper, "GentlemanHelm");
        Mob[] shooter = new Mob[1];
        Mob[] close = new Mob[1];
        Arrow[] arrow = new Arrow[1];
        try {
            helper.m_177425_().m_177546_(122, () -> {
                // one guardian far away, one right beside him
                shooter[0] = guardian(duel.arena(), duel.owner(), duel.centre().m_82520_(0.0d, 0.0d, 14.0d));
                // shooter stands 14 blocks south and close stands 2 blocks east. HELM is forced
                // 122 ticks into the duel and checked 12 ticks later.
                close[0] = guardian(duel.arena(), duel.owner(), duel.centre().m_82520_(2.0d, 0.0d, 0.0d));
                knight(duel.arena(), duel.owner(), helper).forceSkill(KnightDirector.Skill.HELM);
            }).m_177546_(12, () -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                check(helper, duel.release(), knight.helmRaised(), "the helm is up");

                // ranged damage does not reach him
                float before = knight.m_21223_();
                // The arrow gets the far guardian as its owner. It is first used only as the
                // source of a 20-point ranged damage value, which must be refused with no health
                // lost.
                Arrow ball = new Arrow(duel.arena(), shooter[0]);
                check(helper, duel.release(),
                        !knight.m_6469_(knight.m_269291_().m_269418_(ball, shooter[0]), 20.0f)
                                && knight.m_21223_() == before, "nothing from afar reaches him");
                // and an arrow flying at him is turned back
                ball.m_6027_(knight.m_20185_(), knight.m_20186_() + 1.5d, knight.m_20189_() + 6.0d);
                // The same arrow is then set 6 blocks south of him and 1.5 up, with a velocity of
                // 1.5 toward negative z, straight at him.
                ball.m_20334_(0.0d, 0.0d, -1.5d);
                duel.arena().m_7967_(ball);
                arrow[0] = ball;
            }).m_177546_(8, () -> {
                // Turned back means either that he now owns the arrow or that its z velocity has
                // become positive, away from him.
                check(helper, duel.release(), arrow[0].m_19749_() instanceof GentlemanKnightEntity
                        || arrow[0].m_20184_().f_82481_ > 0.0d, "the arrow turned back");

                // up close, three blows break it
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // Three 6-point blows come from the near guardian, each after zeroing f_19802_.
                // Two ticks later the helm must be down and he must be DAZED.
                for (int i = 0; i < 3; i++) {
                    knight.f_19802_ = 0;
                    knight.m_6469_(knight.m_269291_().m_269333_(close[0]), 6.0f);
                }
            }).m_177546_(2, () -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                check(helper, duel.release(), !knight.helmRaised()
                        && knight.move() == KnightMove.DAZED, "three blows up close break it and he reels");
                LOGGER.info("[gentleman-gametest] helm verified at t={}", duel.arena().m_46467_());
                duel.release().run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            duel.release().run();
            throw exception;
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 900)
    public static void challenge(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel duel = duelFor(helper, "GentlemanChallenge");
        Mob[] guardian = new Mob[1];
        boolean[] dazed = new boolean[1];
        int[] stacks = new int[1];
        EnumSet<KnightMove> moves = EnumSet.noneOf(KnightMove.class);
        try {
            helper.m_177425_().m_177546_(122, () -> {
                // an invulnerable guardian close to him
                guardian[0] = guardian(duel.arena(), duel.owner(), duel.centre().m_82520_(0.0d, 0.0d, 3.0d));
                // The guardian stands 3 blocks south and is made invulnerable, as the comment
                // above says. Its 4-point hit lands before forceSkill, and skillTarget must then
                // hold its id.
                guardian[0].m_20331_(true);
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // the guardian strikes him before the challenge is forced
                knight.m_6469_(knight.m_269291_().m_269333_(guardian[0]), 4.0f);
                knight.forceSkill(KnightDirector.Skill.CHALLENGE);
                check(helper, duel.release(), knight.skillTarget() == guardian[0].m_19879_(), "he names them");
            }).m_177552_(() -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                if (knight.move() == KnightMove.DAZED) {
                    dazed[0] = true;
                }
                // The highest challengeStacks value and every non-NONE move are kept only for the
                // failure message. Only the DAZED latch ends the wait.
                stacks[0] = Math.max(stacks[0], knight.challengeStacks());
                if (knight.move() != KnightMove.NONE) {
                    moves.add(knight.move());
                }
                if (!dazed[0]) {
                    helper.m_177284_("single combat: max " + stacks[0] + " moves " + moves + " move " + knight.move()
                            + " target " + knight.skillTarget() + " dist " + knight.m_20270_(guardian[0]));
                }
            }).m_177562_(() -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // After the daze, skillTarget must be back to -1 and the guardian must carry the
                // f_19600_ effect.
                check(helper, duel.release(), knight.skillTarget() == -1, "the challenge is over");
                check(helper, duel.release(), guardian[0].m_21023_(MobEffects.f_19600_), "the champion is emboldened");
                LOGGER.info("[gentleman-gametest] challenge verified at t={}", duel.arena().m_46467_());
                duel.release().run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            duel.release().run();
            throw exception;
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void vow(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel duel = duelFor(helper, "GentlemanVow");
        try {
            helper.m_177425_().m_177546_(122, () -> {
                // A guardian is registered 20 blocks south. His health is then set to 28% of his
                // maximum, 140 of 500.
                guardian(duel.arena(), duel.owner(), duel.centre().m_82520_(0.0d, 0.0d, 20.0d));
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // low health brings on the vow
                knight.m_21153_(knight.m_21233_() * 0.28f);
            }).m_177546_(4, () -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // Four ticks later he must be in the VOW move and refuse a 5-point hit from the
                // owner.
                check(helper, duel.release(), knight.move() == KnightMove.VOW, "he swears the vow");
                check(helper, duel.release(), !knight.m_6469_(knight.m_269291_().m_269075_(duel.owner()), 5.0f),
                        "untouchable meanwhile");
            }).m_177546_(70, () -> {
                GentlemanKnightEntity knight = knight(duel.arena(), duel.owner(), helper);
                // 70 ticks after that, rose() must be true while he is still alive.
                check(helper, duel.release(), knight.rose() && knight.m_6084_(), "the rose is sworn");
                LOGGER.info("[gentleman-gametest] vow verified at t={}", duel.arena().m_46467_());
                duel.release().run();
            }).m_177543_();
        } catch (RuntimeException exception) {
            duel.release().run();
            throw exception;
        }
    }

    /** Spawns a still, 1000-health zombie registered as the owner's guardian. */
    private static Mob guardian(ServerLevel arena, FakePlayer owner, Vec3 at) {
        // Each guardian faces yaw 180 (north) with AI off, and it is registered with the manager
        // before it is added to the level.
        Mob guardian = (Mob) EntityType.f_20493_.m_20615_(arena);
        guardian.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0f, 0.0f);
        guardian.m_21557_(true);
        // The maximum is raised before the health is set, because the library keeps health at or
        // below the current maximum.
        guardian.m_21051_(Attributes.f_22276_).m_22100_(1000.0d);
        guardian.m_21153_(1000.0f);
        GentlemanManager.guardianForGameTest(owner, guardian);
        arena.m_7967_(guardian);
        return guardian;
    }

    private static List<GentlemanSteedEntity> steeds(ServerLevel arena, Vec3 centre, GentlemanRun run) {
        // Keeps living steeds in area(centre) whose persistent attempt tag matches run.id(). The
        // key is tested for presence before its value is read and compared.
        return arena.m_6443_(GentlemanSteedEntity.class, area(centre),
                entity -> entity.m_6084_() && entity.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                        && entity.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt").equals(run.id()));
    }

    private static boolean isSiege(Entity entity) {
        // Calling equals on the literal makes this false for an entity whose side tag is missing
        // or differs. "enemies" is the side name that enlist receives in these tests.
        return "enemies".equals(entity.getPersistentData().m_128461_("fantasyweapons:gentleman_side"));
    }

    private static int siege(ServerLevel arena, Vec3 centre) {
        // Counts the Mob entities in area(centre) that carry the enemies side. threeActs uses it
        // to see the siege present and later gone.
        return arena.m_6443_(Mob.class, area(centre), GentlemanGameTests::isSiege).size();
    }

    private static AABB area(Vec3 centre) {
        // The box is 160 blocks wide in x and z around the centre and spans heights 0 to 64. For
        // example, a centre at x 200 gives x from 120 to 280.
        return new AABB(centre.f_82479_ - 80.0d, 0.0d, centre.f_82481_ - 80.0d,
                centre.f_82479_ + 80.0d, 64.0d, centre.f_82481_ + 80.0d);
    }

    /**
     * Writes the arena as a PNG, one block to four pixels: the top blocks on
     * the left, their block light on the right.
     */
    private static void writeMap(ServerLevel arena, BlockPos centre) {
        int radius = 82;
        int scale = 4;
        // With radius 82 and scale 4, each panel is (82*2+1)*4 = 660 pixels square. The image
        // holds two panels and a 4-pixel gap, 1324 by 660.
        int side = (radius * 2 + 1) * scale;
        int gap = 4;
        BufferedImage image = new BufferedImage(side * 2 + gap, side, BufferedImage.TYPE_INT_RGB);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // top colour, shaded by height, and the block light above it
                int top = 0x101014;
                int light = 0;
                // Scans absolute heights from 12 down to 0, because the offset subtracts the
                // centre's own y. The scan stops at the first block that is not air and not one of
                // the two skipped kinds.
                for (int y = 12; y >= 0; y--) {
                    BlockPos at = centre.m_7918_(dx, y - centre.m_123342_(), dz);
                    BlockState state = arena.m_8055_(at);
                    if (!state.m_60795_() && !state.m_60713_(Blocks.f_50375_) && !state.m_60713_(Blocks.f_152480_)) {
                        // Shading is 0.75 + 0.06*(y-3), capped at 1.25. y 3 gives 0.75, y 0 gives
                        // 0.57, and y 12 would give 1.29, so it is capped.
                        top = tint(state.m_284242_(arena, at).f_283871_, Math.min(1.25f, 0.75f + 0.06f * (y - 3)));
                        // The block light is read in the block above the top block that was found.
                        light = arena.m_45517_(LightLayer.BLOCK, at.m_7494_());
                        break;
                    }
                }
                // barrier columns are darkened and tinted red
                if (arena.m_8055_(centre.m_7918_(dx, 6, dz)).m_60713_(Blocks.f_50375_)) {
                    // The barrier sample is taken 6 above the centre block. A barrier column is
                    // darkened to 55%, and then red bits are ORed in.
                    top = tint(top, 0.55f) | 0x300000;
                }
                // Block light from 0 to 15 is scaled by 17 into an equal grey in all three
                // channels, so 15 gives 255 (white) and 8 gives 136.
                int lit = 0x010101 * Math.min(255, light * 17);
                // Each block fills a scale-by-scale square. The light panel uses the same square
                // shifted right by one panel width plus the gap.
                int px = (dx + radius) * scale;
                int py = (dz + radius) * scale;
                int qx = px + side + gap;
                for (int sx = 0; sx < scale; sx++) {
                    for (int sz = 0; sz < scale; sz++) {
                        image.setRGB(px + sx, py + sz, top);
                        image.setRGB(qx + sx, py + sz, lit);
                    }
                }
            }
        }
        try {
            // The relative path puts the file in the JVM's working directory, and each run
            // overwrites the file. A write failure is only logged and never fails the test.
            ImageIO.write(image, "png", new File("gentleman_arena_map.png"));
        } catch (IOException exception) {
            LOGGER.warn("arena map not written", exception);
        }
    }

    private static int tint(int colour, float factor) {
        // Scales each 8-bit channel by factor and caps it at 255. 0x808080 at 1.25 becomes
        // 0xA0A0A0, and bits above the low 24 are dropped.
        int r = Math.min(255, (int) (((colour >> 16) & 0xFF) * factor));
        int gg = Math.min(255, (int) (((colour >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((colour & 0xFF) * factor));
        return (r << 16) | (gg << 8) | b;
    }

    private static GentlemanKnightEntity knight(ServerLevel arena, FakePlayer owner, GameTestHelper helper) {
        UUID id = GentlemanManager.knightForGameTest(owner);
        // The knight is found by the UUID that the manager holds for this owner. If he is absent
        // or not loaded, the failure is reported and an IllegalStateException ends the step, so
        // callers never get null.
        if (id != null && arena.m_8791_(id) instanceof GentlemanKnightEntity knight) {
            return knight;
        }
        helper.m_177284_("knight missing");
        throw new IllegalStateException();
    }

    /**
     * A knight saved mid-duel and loaded again keeps his duel state.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 100)
    public static void reloadKeepsDuel(GameTestHelper helper) {
        // Runs without the system property, in the helper's own level rather than the arena. The
        // knights are created but never added to the level.
        ServerLevel arena = helper.m_177100_();
        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(arena);
        // If the entity type returns null, that is reported and the test stops.
        if (knight == null) {
            helper.m_177284_("knight not created");
            return;
        }
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.setDueling(true);
        knight.setYields(true);
        knight.setChosen(true);
        knight.bindSteed(UUID.randomUUID());

        CompoundTag saved = new CompoundTag();
        // The state is written to a fresh tag and read into a second knight, so only what the save
        // writes can come back.
        knight.m_20240_(saved);
        GentlemanKnightEntity reborn = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(arena);
        if (reborn == null) {
            helper.m_177284_("knight not created");
            return;
        }
        reborn.m_20258_(saved);
        // The three flags set above and the stance must all come back. The message lists all four
        // values as they were read after the load.
        if (!reborn.dueling() || !reborn.yields() || !reborn.chosen()
                || reborn.stance() != GentlemanKnightEntity.Stance.STAND) {
            helper.m_177284_("reloaded knight lost his duel: dueling=" + reborn.dueling()
                    + " yields=" + reborn.yields() + " chosen=" + reborn.chosen()
                    + " stance=" + reborn.stance());
            return;
        }
        helper.m_177412_();
    }

    private static void check(GameTestHelper helper, Runnable release, boolean holds, String what) {
        // Release runs before the failure is reported, so the attempt is ended and its setup
        // undone before the helper is told.
        if (!holds) {
            release.run();
            helper.m_177284_(what);
        }
    }
}
