/*
 * Game tests for the spoken dragon words FALL and HEAR, run tick by tick through a Fixture. Each
 * Fixture builds a survival-mode server player on a stone floor, holding the item in slot 0 with a
 * second item in slot 1, and spawns high-health zombies ahead of it. speak schedules the casting
 * words and returns the tick of the closer. Checks scheduled with at then compare each zombie's
 * lost health, the player's movement speed, its action lock and its recorded lexicon bits against
 * exact figures. A failed check cleans up before rethrowing, and finish cleans up before ending
 * the test.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.dragontongue.remains.RemainsRules;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class DragonHearingGameTests {
    /**
     * Words are spoken from tick FIRST, GAP ticks apart; speak(3) speaks at 10, 18 and 26 and
     * closes at 34.
     */
    private static final int FIRST = 10;
    private static final int GAP = 8;
    /**
     * Large enough that no test kills a zombie, so lost health is always HEALTH minus current
     * health.
     */
    private static final float HEALTH = 1024.0F;

    private DragonHearingGameTests() {}

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 220)
    public static void aZombieInTheBeamForEightSecondsTakesFortyHits(GameTestHelper helper) {
        Fixture world = new Fixture(helper, false);
        Zombie zombie = world.zombie(0.0, 5.0);
        int released = world.speak(3);
        for (int hit = 1; hit <= 160; hit++) {
            // The expected total rises by 1.5 on every fourth tick: hits 1–4 expect 1.5 and hits
            // 5–8 expect 3.0. At hit 160 it reaches 40 × 1.5 = 60.
            int expected = (hit + 3) / 4;
            world.at(released + hit, () -> world.damage(zombie, 1.5F * expected));
        }
        // One tick after the 160-tick channel, the total must stay at 60, speed must be back to
        // base, the lock must be gone, and the verse bit must be in list 4.
        world.at(released + 161, () -> {
            world.damage(zombie, 60.0F);
            world.speed(world.baseSpeed);
            helper.m_246336_(
                    ActionLockManager.canPerform(world.player, ActionType.USE_ITEM), "the action lock ended");
            helper.m_246336_(
                    DragonLexicon.has(DragonLexicon.books(world.player), 4, DragonVerse.ALL_HEAR.ordinal()),
                    "the dictionary remembers the verse");
            world.finish();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 220)
    public static void changingItemsPausesOnlyTheBeamAndItsActionLock(GameTestHelper helper) {
        Fixture world = new Fixture(helper, false);
        Zombie zombie = world.zombie(0.0, 5.0);
        int released = world.speak(3);
        // By tick 12 three hits have landed (4.5), speed is slowed to 0.65 of base, and the item
        // is locked. The test then selects slot 1, and the lock on the other item must lift at
        // once.
        world.at(released + 12, () -> {
            world.damage(zombie, 4.5F);
            helper.m_246336_(
                    !ActionLockManager.canPerform(world.player, ActionType.USE_ITEM), "staff use is locked");
            DragonCasting.writing(world.player, true);
            helper.m_246336_(!DragonCasting.isWriting(world.player), "writing while speaking is refused");
            world.speed(world.baseSpeed * 0.65);
            world.player.m_150109_().f_35977_ = 1;
            helper.m_246336_(
                    ActionLockManager.canPerform(world.player, ActionType.USE_ITEM), "the other item can be used immediately");
        });
        // Damage stayed at 4.5 while slot 1 was held. Slot 0 is reselected with yaw 90, turning
        // away from the zombie straight ahead, and the lock must return the same tick.
        world.at(released + 80, () -> {
            world.damage(zombie, 4.5F);
            world.speed(world.baseSpeed * 0.65);
            world.player.m_150109_().f_35977_ = 0;
            world.player.m_146922_(90.0F);
            helper.m_246336_(
                    !ActionLockManager.canPerform(world.player, ActionType.USE_ITEM), "the staff is locked immediately on return");
        });
        // Still 4.5 after four ticks facing away, so no hit lands off-aim. Yaw 0 faces the zombie
        // again.
        world.at(released + 84, () -> {
            world.damage(zombie, 4.5F);
            world.player.m_146922_(0.0F);
        });
        // Three more hits in the twelve ticks since facing back (9.0). The test then switches away
        // for the rest of the channel.
        world.at(released + 96, () -> {
            world.damage(zombie, 9.0F);
            world.player.m_150109_().f_35977_ = 1;
        });
        // The channel must have ended at 160 ticks although most of them were spent on slot 1, and
        // no hits were added while away.
        world.at(released + 161, () -> {
            world.player.m_150109_().f_35977_ = 0;
            world.speed(world.baseSpeed);
            helper.m_246336_(!DragonHearing.channeling(world.player), "160 ticks passed even while the staff was away");
            world.damage(zombie, 9.0F);
            world.finish();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 220)
    public static void fallClauseMovesAnAirborneTargetToActualTerrain(GameTestHelper helper) {
        Fixture world = new Fixture(helper, false);
        Zombie zombie = world.zombie(0.0, 5.0);
        int released = world.speak(3);
        // One tick before the closer, the zombie is lifted seven blocks above the floor and five
        // ahead, and the player looks upward toward it.
        world.at(released - 1, () -> {
            zombie.m_20242_(true);
            zombie.m_6034_(world.feet.f_82479_, world.feet.f_82480_ + 7.0, world.feet.f_82481_ + 5.0);
            zombie.m_6853_(false);
            world.player.m_146926_(-52.0F);
        });
        world.at(released + 2, () -> {
            helper.m_246336_(zombie.m_20186_() < world.feet.f_82480_ + 6.0, "FALL took over the target's motion");
            helper.m_246336_(DragonHearing.forcingDescent(zombie), "the target is still descending");
        });
        world.at(released + 8, () -> {
            // Within 0.03 of the floor height means the zombie rests on the stone laid by the
            // Fixture.
            helper.m_246336_(
                    Math.abs(zombie.m_20186_() - world.feet.f_82480_) < 0.03, "the target reached its floor");
            helper.m_246336_(!DragonHearing.forcingDescent(zombie), "the descent ended on contact");
            world.finish();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 240)
    public static void overcastCountsEachBeamAndJudgesBothListenersTogether(GameTestHelper helper) {
        Fixture world = new Fixture(helper, true);
        Zombie zombie = world.zombie(-0.7, 17.0);
        Zombie otherZombie = world.zombie(5.0, 17.0);
        int released = world.speak(5);
        // Every damage figure in this test is scaled by this value, taken for four pieces while
        // the Fixture wears four armor pieces.
        float power = RemainsRules.power(4);
        // The second zombie starts five blocks to the right and is moved to 0.7 right, mirroring
        // the first at 0.7 left, so both sit in the beam.
        world.at(released + 12, () -> otherZombie.m_6034_(
                world.feet.f_82479_ + 0.7, world.feet.f_82480_, world.feet.f_82481_ + 17.0));
        world.at(released + 32, () -> {
            world.damage(zombie, 60.0F * power);
            world.damage(otherZombie, 37.5F * power);
            world.player.m_150109_().f_35977_ = 1;
            helper.m_246336_(!DragonCasting.muted(world.player), "silence has not begun");
        });
        world.at(released + 160, () -> {
            world.damage(zombie, 60.0F * power);
            world.damage(otherZombie, 37.5F * power);
        });
        // The final judgment adds 0.4 of what each zombie took, for example 60 × 1.4 = 84 and 37.5
        // × 1.4 ≈ 52.5. Silence must begin only after both zombies are judged.
        world.at(released + 161, () -> {
            world.damage(zombie, 84.0F * power);
            world.damage(otherZombie, 52.499996F * power);
            helper.m_246336_(DragonCasting.muted(world.player), "silence began after both judgments");
            helper.m_246336_(
                    DragonLexicon.has(DragonLexicon.books(world.player), 4, DragonLexicon.OVERCAST + DragonVerse.ALL_HEAR.ordinal()),
                    "the dictionary remembers the overcast");
            world.finish();
        });
    }

    /**
     * Holds one test's world, player and zombies so cleanup can undo them together.
     */
    private static final class Fixture {
        final GameTestHelper helper;
        final ServerLevel level;
        final Vec3 feet;
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final double baseSpeed;
        final List<Zombie> zombies = new ArrayList<>();

        Fixture(GameTestHelper helper, boolean overcast) {
            // Refuses to run unless the system property is set.
            if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
                throw new IllegalStateException("Use the isolated runGameTestServer task");
            }
            this.helper = helper;
            level = helper.m_177100_();
            // Converts the test-relative point (1.5, 12, 1.5) into world coordinates; every
            // placement is an offset from it.
            feet = helper.m_177227_(new Vec3(1.5, 12.0, 1.5));
            floor(0.0, 0.0);
            UUID id = UUID.randomUUID();
            // The name adds the first seven characters of a random UUID, so concurrent fixtures do
            // not share a profile.
            player = new ServerPlayer(level.m_7654_(), level, new GameProfile(id, "Hear" + id.toString().substring(0, 7)));
            // An in-memory channel stands in for a client, so the player can join the player list
            // and its outbound packets can be read back.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            level.m_7654_().m_6846_().m_11261_(connection, player);
            player.m_143403_(GameType.SURVIVAL);
            player.m_8999_(level, feet.f_82479_, feet.f_82480_, feet.f_82481_, 0.0F, 0.0F);
            // Drains every queued packet and answers each position packet with an acceptance for
            // its id, so the server is not left waiting for teleport confirmation.
            for (Object packet; (packet = channel.readOutbound()) != null; ) {
                if (packet instanceof ClientboundPlayerPositionPacket position) {
                    player.f_8906_.m_7376_(new ServerboundAcceptTeleportationPacket(position.m_132825_()));
                }
            }
            player.m_150109_().m_6836_(0, new ItemStack(MyMod.SORACH_THROAT.get()));
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42420_));
            player.m_150109_().f_35977_ = 0;
            // Throws if the player has no data attached, since the lexicon checks read from it.
            PlayerDataAccess.get(player)
                    .orElseThrow(() -> new IllegalStateException("missing player data"))
                    .observeCodexItem("fantasyweapons:unfalling_glaive");
            if (overcast) {
                player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.SORACH_HORN_CROWN.get()));
                player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.SORACH_BREAST_SCALES.get()));
                player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.SORACH_SPINE.get()));
                player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.SORACH_TALONS.get()));
            }
            // Read after the armor is equipped, so speed checks compare against the equipped base.
            baseSpeed = player.m_21133_(Attributes.f_22279_);
        }

        /**
         * Speaks count FALL sentences, the first with ALSO, and then the HEAR closer. It returns
         * the closer's tick, for example 10 + 8 × 5 = 50 for count 5.
         */
        int speak(int count) {
            for (int i = 0; i < count; i++) {
                DragonWord modifier = i == 0 ? DragonWord.ALSO : null;
                at(FIRST + GAP * i, () ->
                        DragonCasting.speak(player, DragonWord.ALL, DragonWord.FALL, modifier, false));
            }
            int closer = FIRST + GAP * count;
            at(closer, () -> {
                DragonCasting.speak(player, DragonWord.ALL, DragonWord.HEAR, null, false);
                helper.m_246336_(DragonHearing.channeling(player), "the spoken closer began the channel immediately");
            });
            return closer;
        }

        /**
         * Lays a 3×3 floor under the spot and places the zombie there, rightward along x and ahead
         * along z from the feet point.
         */
        Zombie zombie(double rightward, double ahead) {
            floor(rightward, ahead);
            Zombie zombie = new Zombie(EntityType.f_20501_, level) {
                @Override
                protected boolean m_5884_() {
                    return false;
                }

                @Override
                public boolean m_6673_(DamageSource source) {
                    return source.m_7639_() != player || super.m_6673_(source);
                }
            };
            zombie.m_21557_(true);
            zombie.m_7678_(feet.f_82479_ + rightward, feet.f_82480_, feet.f_82481_ + ahead, 0.0F, 0.0F);
            // Max health and current health are both set to HEALTH so damage can be read as a
            // difference.
            zombie.m_21051_(Attributes.f_22276_).m_22100_(HEALTH);
            zombie.m_21051_(Attributes.f_22278_).m_22100_(1.0);
            zombie.m_21153_(HEALTH);
            helper.m_246336_(level.m_7967_(zombie), "the test zombie spawned");
            zombies.add(zombie);
            return zombie;
        }

        /**
         * Fills the 3×3 layer one block below the given offset with stone.
         */
        void floor(double rightward, double ahead) {
            BlockPos center = BlockPos.m_274446_(feet.m_82520_(rightward, -1.0, ahead));
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, 0, -1), center.m_7918_(1, 0, 1))) {
                level.m_46597_(pos, Blocks.f_50069_.m_49966_());
            }
        }

        /**
         * A failing check removes the zombies and player before the error reaches the framework,
         * so a failure leaves nothing behind.
         */
        void at(int tick, Runnable assertion) {
            helper.m_177127_(tick, () -> {
                try {
                    assertion.run();
                } catch (RuntimeException error) {
                    cleanup();
                    throw error;
                }
            });
        }

        void speed(double expected) {
            helper.m_246336_(
                    Math.abs(player.m_21133_(Attributes.f_22279_) - expected) < 1.0E-4,
                    "movement speed should be " + expected);
        }

        /**
         * The 0.01 tolerance absorbs float rounding in summed hits; the message includes the
         * current tick to locate the mismatch.
         */
        void damage(Zombie zombie, float expected) {
            float actual = HEALTH - zombie.m_21223_();
            helper.m_246336_(
                    Math.abs(actual - expected) < 0.01,
                    String.format(Locale.ROOT,
                            "expected %.3f beam damage but got %.3f at tick %d",
                            expected, actual, helper.m_177436_()));
        }

        void cleanup() {
            zombies.forEach(Entity::m_146870_);
            PlayerList players = player.f_8924_.m_6846_();
            // Removes the player only while the list still maps its UUID to this same player.
            if (players.m_11259_(player.m_20148_()) == player) players.m_11286_(player);
            channel.finishAndReleaseAll();
        }

        void finish() {
            cleanup();
            helper.m_177412_();
        }
    }
}
