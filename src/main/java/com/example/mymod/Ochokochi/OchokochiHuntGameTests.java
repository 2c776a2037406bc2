/*
 * Game tests that drive the Ochokochi war stomp, called the hunt, on fake players and check its
 * effects: the max health and armour changes, when the cooldown starts, how a kill extends the
 * hunt, absorption, the damage-over-time debt kept in persistent data, rage, and the curve after
 * the hunt. Each test builds a hunter holding the item at attunement 6 and casts it. It often
 * rewrites the stored start time or debt to put the hunt into a chosen state. It then calls the
 * two tick handlers by hand, once or on every game tick, before asserting.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class OchokochiHuntGameTests {
    /**
     * Persistent-data keys that the handler also uses; the tests write START and DOT to set up a
     * hunt and read the others back, so these strings must match the handler's.
     */
    private static final String START = "mymod.ochokochi_start";
    private static final String DOT = "mymod.ochokochi_dot";
    private static final String PENDING = "mymod.ochokochi_dot_pending";
    private static final String CURVE = "mymod.ochokochi_dot_curve";
    private static final String RAGE = "mymod.ochokochi_rage";
    private static final String RAGE_AT_END = "mymod.ochokochi_dot_rage_reduction";

    private OchokochiHuntGameTests() {
    }

    /* 披山 goes on with the cast and the armour loss holds while hunting; when the hunt
       ends the mantle comes off and the cooldown starts. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void theHuntPutsOnTheMantleKeepsTheArmourLossAndCoolsDownAfter(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntMantle");

        // With attunement 6 the first use must already succeed, because the item starts the stomp
        // at once instead of charging.
        helper.m_246336_(item().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND)
                .m_19089_().m_19077_(), "六重 casts at once");
        helper.m_246336_(OchokochiHandler.isWarStompActive(player), "the hunt is on");
        // A base of 20 plus the mantle's twenty gives 40; the 0.001 tolerance absorbs float error.
        helper.m_246336_(Math.abs(player.m_21233_() - 40.0f) < 0.001f, "披山 adds twenty: "
                + player.m_21233_());
        helper.m_246336_(Math.abs(player.m_21223_() - 40.0f) < 0.001f, "and fills it: "
                + player.m_21223_());
        helper.m_246336_(OchokochiCooldown.remaining(player) == 0, "no cooldown while hunting");

        // One manual tick runs before the armour check, so the test expects the armour loss to
        // come from the tick handlers rather than from the cast.
        tick(player);

        helper.m_246336_(hasArmourLoss(player), "六重 loses armour as the others do");

        // Ends the hunt directly, so its end effects can be checked in the same tick with no
        // waiting.
        OchokochiHandler.cancelWarStompForDaluo(player);

        helper.m_246336_(Math.abs(player.m_21233_() - 20.0f) < 0.001f, "披山 comes off");
        // Health only has to be at most 20, not exactly 20: it was 40 and must fall with the
        // lowered cap.
        helper.m_246336_(player.m_21223_() <= 20.0f, "the top of the life goes with it");
        helper.m_246336_(!hasArmourLoss(player), "the armour comes back");
        // 20 * 9 = 180 ticks, nine seconds at twenty ticks per second, and it is expected to count
        // from the end of the hunt, not from the cast.
        helper.m_246336_(OchokochiCooldown.remaining(player) == 20 * 9,
                "the cooldown starts at the end: " + OchokochiCooldown.remaining(player));

        helper.m_177412_();
    }

    /* A kill late in the hunt keeps it going, while a hunt with no kill ends on time. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 160)
    public static void aKillPastTheGuaranteeKeepsTheChargeGoing(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntChain");
        FakePlayer idlePlayer = hunter(helper, "HuntIdle");
        cast(player);
        cast(idlePlayer);

        /* Age both hunts so they are close to their end. */
        long now = helper.m_177100_().m_46467_();
        // Both start times are moved back 230 ticks. Within the next 110 ticks the idle hunt is
        // expected to lapse while the one with a kill must still be running.
        player.getPersistentData().m_128356_(START, now - 230L);
        idlePlayer.getPersistentData().m_128356_(START, now - 230L);

        // Both players are ticked by hand on every game tick of the test, in the same order.
        helper.m_177423_(() -> {
            tick(player);
            tick(idlePlayer);
        });
        // The zombie is hit for 1000 with the first player as the attacker, so only that player is
        // credited with the kill and the idle player gets none.
        helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1))
                .m_6469_(player.m_269291_().m_269075_(player), 1000.0f);

        // Both outcomes are checked together 110 ticks later, inside the test's 160-tick limit.
        helper.m_177306_(110L, () -> {
            helper.m_246336_(!OchokochiHandler.isWarStompActive(idlePlayer),
                    "with no kill the hunt ended on time");
            helper.m_246336_(OchokochiHandler.isWarStompActive(player),
                    "the kill kept the hunt going");
            helper.m_177412_();
        });
    }

    /* A kill lengthens Absorption II but does not top it back up. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 40)
    public static void aKillStretchesTheAbsorptionButDoesNotRefillIt(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntGold");
        cast(player);

        // Absorption II gives 8 points, hence the 7.999 floor.
        helper.m_246336_(player.m_6103_() >= 7.999f, "四重 fills Absorption II at the cast");

        /* Age the hunt and leave a short, partly spent Absorption II for the kill to stretch. */
        player.getPersistentData().m_128356_(START, helper.m_177100_().m_46467_() - 230L);
        // The cast's Absorption is swapped for a 10-tick Absorption II with its particles hidden,
        // and the amount is cut to 2 to stand for blows already taken.
        player.m_21195_(MobEffects.f_19617_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 10, 1, false, false, true));
        player.m_7911_(2.0f);
        // The duration given to the replacement effect; three ticks later the kill must have left
        // it longer than this.
        int before = 10;

        helper.m_177423_(() -> tick(player));
        helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1))
                .m_6469_(player.m_269291_().m_269075_(player), 1000.0f);

        helper.m_177306_(3, () -> {
            MobEffectInstance absorption = player.m_21124_(MobEffects.f_19617_);
            helper.m_246336_(absorption != null && absorption.m_19557_() > before,
                    "the kill stretched Absorption II: "
                            + (absorption == null ? "gone" : absorption.m_19557_()));
            // 2.5 allows small drift above the 2 set earlier but rules out a refill towards 8.
            helper.m_246336_(player.m_6103_() < 2.5f,
                    "but did not give back what blows took: " + player.m_6103_());
            helper.m_177412_();
        });
    }

    /* The hunt pays down the debt as it goes, and hitting a crowd feeds back life,
       capped absorption and food. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 120)
    public static void theHuntPaysAsItGoesAndFeedsOnTheCrowd(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntFeed");
        // Centres the player in the 3x3 area so the three zombies at the corners stand around it.
        player.m_20219_(helper.m_177227_(new Vec3(1.5, 1.0, 1.5)));
        cast(player);

        // A debt of 200, health of 14 and food of 10 are baselines, and each later assertion
        // checks movement away from one of them.
        player.getPersistentData().m_128350_(DOT, 200.0f);
        player.m_21153_(14.0f);
        player.m_36324_().m_38705_(10);

        /* Immobile zombies with 1000 health, so the waves keep hitting them. */
        for (BlockPos zombieSpot : new BlockPos[]{
                new BlockPos(0, 1, 0), new BlockPos(2, 1, 0), new BlockPos(0, 1, 2)}) {
            Zombie zombie = helper.m_177176_(EntityType.f_20501_, zombieSpot);
            // AI is switched off so the zombies stay where they were spawned.
            zombie.m_21557_(true);
            zombie.m_21153_(zombie.m_21233_());
            // Max health is raised to 1000 before health is set to 1000, because setting health is
            // clamped to the current maximum.
            AttributeInstance zombieHealth =
                    zombie.m_21051_(Attributes.f_22276_);
            if (zombieHealth != null) {
                zombieHealth.m_22100_(1000.0);
            }
            zombie.m_21153_(1000.0f);
        }

        helper.m_177423_(() -> tick(player));

        // After 85 ticks of hunting, each baseline is compared.
        helper.m_177306_(85, () -> {
            float remaining = player.getPersistentData().m_128457_(DOT);
            helper.m_246336_(remaining < 200.0f, "the hunt paid part of the debt: " + remaining);
            helper.m_246336_(player.m_21223_() > 14.0f, "the waves fed the life back: "
                    + player.m_21223_());
            // The gain is measured above the 8 points Absorption II gives at the cast; the cap
            // allows at most 4 more, with 0.001 for float error.
            float absorptionGained = player.m_6103_() - 8.0f;
            helper.m_246336_(absorptionGained > 0.0f, "and some absorption: " + player.m_6103_());
            helper.m_246336_(absorptionGained <= 4.001f, "within its cap: " + absorptionGained);
            helper.m_246336_(player.m_36324_().m_38702_() > 10, "and food");
            helper.m_177412_();
        });
    }

    /* Rage does not cut the toll during the hunt; its reduction is applied when the
       hunt ends. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 30)
    public static void theRageWaitsForTheEndOfTheHunt(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntRage");
        cast(player);

        // Rage 45 and a debt of 100 are set before the first tick, so any cut from rage during the
        // hunt would show in the debt.
        player.getPersistentData().m_128405_(RAGE, 45);
        player.getPersistentData().m_128350_(DOT, 100.0f);
        helper.m_177423_(() -> tick(player));
        helper.m_177306_(8, () -> {
            float settled = player.getPersistentData().m_128457_(DOT);
            // Eight ticks of payment must lower the debt, but by less than 5; the test treats a
            // drop to 95 or below as rage acting too early.
            helper.m_246336_(settled < 100.0f && settled > 95.0f,
                    "during the hunt the rage does not cut the toll: " + settled);
            OchokochiHandler.cancelWarStompForDaluo(player);
            // Ending the hunt must store a rage reduction of 0.9 for the 45 rage set above,
            // checked to within 0.0001.
            helper.m_246336_(Math.abs(player.getPersistentData()
                            .m_128457_(RAGE_AT_END) - 0.9f) < 0.0001f,
                    "at the end it cuts what is left: "
                            + player.getPersistentData().m_128457_(RAGE_AT_END));
            helper.m_177412_();
        });
    }

    /* The hunt has no floor, so 六重 takes its bite even at the last point of health. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 30)
    public static void theHuntPaysEvenWithTheLastPoint(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntNoFloor");
        cast(player);

        player.getPersistentData().m_128350_(DOT, 100.0f);
        // Absorption and every effect are cleared and health is set to 1, so the payment can only
        // come from the last health point.
        player.m_7911_(0.0f);
        player.m_21219_();
        player.m_21153_(1.0f);
        helper.m_177423_(() -> tick(player));
        helper.m_177306_(8, () -> {
            helper.m_246336_(player.getPersistentData().m_128457_(DOT) < 100.0f,
                    "at one point the bite is still taken: " + player.getPersistentData().m_128457_(DOT));
            helper.m_177412_();
        });
    }

    /* When the hunt ends, what is left of the debt is put on the curve. */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void afterTheHuntTheLeftoverFollowsTheCurve(GameTestHelper helper) {
        FakePlayer player = hunter(helper, "HuntAfter");
        cast(player);

        // A debt of 300 is set and the hunt is ended with no tick in between, so the whole pool
        // should reach the curve untouched.
        player.getPersistentData().m_128350_(DOT, 300.0f);
        OchokochiHandler.cancelWarStompForDaluo(player);

        helper.m_246336_(player.getPersistentData().m_128471_(CURVE),
                "the hunt's leftover settles on the curve");

        /* The whole pool is filed, unrounded. */
        helper.m_246336_(Math.abs(player.getPersistentData().m_128457_(PENDING) - 300.0f) < 0.001f,
                "the whole pool goes to it, unrounded");
        helper.m_177412_();
    }

    /**
     * Looks for the modifier by its exact name; a player with no armor attribute counts as having
     * no loss.
     */
    private static boolean hasArmourLoss(FakePlayer player) {
        AttributeInstance armor =
                player.m_21051_(Attributes.f_22284_);
        return armor != null && armor.m_22122_().stream()
                .anyMatch(modifier -> "Ochokochi Charge Armor Reduction".equals(modifier.m_22214_()));
    }

    /**
     * One simulated END-phase player tick: the hunt handler runs before the damage-over-time
     * handler, in that order on every call.
     */
    private static void tick(FakePlayer player) {
        TickEvent.PlayerTickEvent event = new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player);
        OchokochiHandler.onPlayerTick(event);
        OchokochiHandler.onTickDOT(event);
    }

    private static FakePlayer hunter(GameTestHelper helper, String name) {
        // Boolean.getBoolean reads a JVM system property; unless it is "true", every test fails at
        // setup with a message pointing to the isolated task.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }

        // A random UUID on each call keeps every fake player distinct, so two hunters in one test
        // have separate data.
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item()));
        // Attunement 6 for the item's concept entry is the level the item checks for its immediate
        // cast.
        PlayerDataAccess.update(player, data ->
                        data.setConceptAttunementLevel(ochokochi.CONCEPT_ENTRY_ID, 6),
                false);
        return player;
    }

    /**
     * The result is ignored; tests that need the cast to succeed check its effects afterwards.
     */
    private static void cast(FakePlayer player) {
        item().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Casts the registered object to the item class, so this fails if the registry entry holds a
     * different item.
     */
    private static ochokochi item() {
        return (ochokochi) MyMod.Ochokochi.get();
    }
}
