/*
 * GameTests that run the cooldown through casts, dimension change, respawn clones, save and
 * reload, login, kill credit, rewinding and expiry. After each step they check that the saved
 * remaining time, the saved duration and the vanilla item cooldown agree. Fake players come from
 * player(), which equips the item, and cast() releases it to start a 400-tick cooldown. Checks
 * inside delayed callbacks run after the helper has advanced game time, so the expected remaining
 * time shrinks by the delay while the duration stays the same.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.playerdata.PlayerDataEvents;
import com.example.mymod.shield.KersainCooldowns;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class OchokochiCooldownGameTests {
    /**
     * Same key as the legacy entry that login discards; tests write it into persistent data and
     * check that it is gone afterwards.
     */
    private static final String OLD_DURATION = "mymod.ochokochi_cooldown_ticks";

    private OchokochiCooldownGameTests() {}

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void deathAndEndReturnRestoreCooldown(GameTestHelper helper) {
        FakePlayer player = player(helper, "OchokochiClone");
        cast(player);
        checkCooldown(helper, player, 400, 400);

        // Dropping the vanilla cooldown leaves only the saved deadline, so the check after the
        // dimension event proves the mirror was rebuilt from player data.
        player.m_36335_().m_41527_(item());
        PlayerDataEvents.ForgeEvents.onChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
            player, Level.f_46428_, Level.f_46429_
        ));
        checkCooldown(helper, player, 400, 400);

        // Runs the clone path twice: once for a death respawn (false) and once for the return from
        // the End (true).
        for (boolean end : new boolean[]{false, true}) {
            FakePlayer clone = new FakePlayer(helper.m_177100_(), player.m_36316_());
            clone.m_9015_(player, end);
            equip(clone);
            // Use is attempted before the respawn handler runs; FAIL here shows the copied
            // deadline already blocks the item without the vanilla mirror.
            helper.m_246336_(item().m_7203_(clone.m_9236_(), clone, InteractionHand.MAIN_HAND)
                .m_19089_() == InteractionResult.FAIL,
                "The saved deadline blocks use even before the mirror is rebuilt");
            PlayerDataEvents.ForgeEvents.onRespawn(new PlayerEvent.PlayerRespawnEvent(clone, end));
            checkCooldown(helper, clone, 400, 400);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void savedCooldownRebuildsRemainingTimeAndKeepsDuration(GameTestHelper helper) {
        FakePlayer player = player(helper, "OchokochiLogin");
        cast(player);
        CompoundTag save = player.m_20240_(new CompoundTag());

        // Five ticks pass before reload, so the saved deadline must read 395 remaining while the
        // duration stays 400.
        helper.m_177306_(5L, () -> {
            FakePlayer loggedIn = reload(helper, player, save);
            // A legacy value of 800, different from the real 400, would show up in the check below
            // if login used it.
            loggedIn.getPersistentData().m_128405_(OLD_DURATION, 800);
            PlayerDataEvents.ForgeEvents.onLogin(
                new PlayerEvent.PlayerLoggedInEvent(loggedIn)
            );
            checkCooldown(helper, loggedIn, 395, 400);
            helper.m_246336_(!loggedIn.getPersistentData().m_128441_(OLD_DURATION),
                "Login discards the legacy duration");
            // Copies the sync payload into a fresh player, so duration 400 there can only have
            // come through the payload.
            CompoundTag syncNbt = PlayerDataAccess.get(loggedIn)
                .orElseThrow(AssertionError::new).serializeSyncNBT();
            FakePlayer synced = player(helper, "OchokochiSync");
            PlayerDataAccess.update(synced, data -> data.deserializeSyncNBT(syncNbt), false);
            helper.m_246336_(OchokochiCooldown.duration(synced) == 400,
                "The player data sync payload includes the HUD denominator");

            // A player with only the legacy key must end up with no deadline, no mirror and no
            // legacy key.
            FakePlayer legacyOnly = player(helper, "OchokochiLegacyOnly");
            legacyOnly.getPersistentData().m_128405_(OLD_DURATION, 400);
            PlayerDataEvents.ForgeEvents.onLogin(new PlayerEvent.PlayerLoggedInEvent(legacyOnly));
            helper.m_246336_(OchokochiCooldown.remaining(legacyOnly) == 0
                && !legacyOnly.m_36335_().m_41519_(item())
                && !legacyOnly.getPersistentData().m_128441_(OLD_DURATION),
                "A legacy duration alone does not start a new cooldown");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void creditedKillShortensCooldownAndMirror(GameTestHelper helper) {
        FakePlayer attacker = player(helper, "OchokochiKill");
        // Attunement level 2 is set before the cast so that the kill bonus checked below applies.
        PlayerDataAccess.update(attacker, data ->
            data.setConceptAttunementLevel("fantasyweapons:ochokochi", 2), false);
        cast(attacker);
        Zombie target = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        // 100 damage from a player-attack source kills the zombie and credits the attacker.
        target.m_6469_(attacker.m_269291_().m_269075_(attacker), 100.0f);
        helper.m_246336_(target.m_21224_(), "The cast earns a real kill");
        helper.m_177306_(3L, () -> {
            // The expected value is read after the three-tick delay, then ending the stomp must
            // cut 60 ticks; duration is expected to equal the new remaining time too.
            int expected = OchokochiCooldown.remaining(attacker) - 60;
            OchokochiHandler.cancelWarStompForDaluo(attacker);
            helper.m_246336_(attacker.m_21023_(MobEffects.f_19617_), "The existing C2 kill bonus applied");
            checkCooldown(helper, attacker, expected, expected);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void kersainRewindRemainsAfterReload(GameTestHelper helper) {
        FakePlayer player = player(helper, "OchokochiRewind");
        cast(player);

        // Exercise Kersain's C1 candidate selection directly on the real cooldowns.
        player.m_21008_(InteractionHand.OFF_HAND, player.m_21205_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
        player.m_36335_().m_41524_(Items.f_42398_, 20);
        List<KersainCooldowns.Entry> entries = KersainCooldowns.collect(player);
        helper.m_246336_(entries.size() == 2 && entries.get(0).item() == Items.f_42398_ &&
            entries.get(1).item() == item(), "C1 still sees the original inventory order");
        // With the other cooldown removed, only one entry remains, so the cast item's vanilla
        // mirror is not counted twice next to its saved deadline.
        player.m_36335_().m_41527_(Items.f_42398_);
        helper.m_246336_(KersainCooldowns.collect(player).size() == 1,
            "The vanilla mirror is not a separate Kersain candidate");

        // Rewinding by 0.25 turns 400 into 300 for both remaining time and duration.
        helper.m_246336_(KersainCooldowns.rewind(player, 0.25), "Kersain rewinds the cast");
        checkCooldown(helper, player, 300, 300);

        CompoundTag save = player.m_20240_(new CompoundTag());
        helper.m_177306_(5L, () -> {
            FakePlayer loggedIn = reload(helper, player, save);
            PlayerDataEvents.ForgeEvents.onLogin(new PlayerEvent.PlayerLoggedInEvent(loggedIn));
            // After five ticks and a reload, 300 becomes 295 while the duration stays 300.
            checkCooldown(helper, loggedIn, 295, 300);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void expiredCooldownAllowsAnotherCast(GameTestHelper helper) {
        FakePlayer player = player(helper, "OchokochiExpire");
        cast(player);
        OchokochiHandler.cancelWarStompForDaluo(player);
        // A three-tick deadline.
        OchokochiCooldown.reset(player, 3);
        helper.m_177306_(3L, () -> {
            // Advances the vanilla cooldown three ticks by hand to match the three game ticks that
            // have passed.
            for (int i = 0; i < 3; i++) player.m_36335_().m_41518_();
            helper.m_246336_(OchokochiCooldown.remaining(player) == 0
                && !player.m_36335_().m_41519_(item()), "Cooldown expires at the deadline");
            // CONSUME shows the item begins a new charge once the deadline has passed.
            helper.m_246336_(item().m_7203_(player.m_9236_(), player,
                InteractionHand.MAIN_HAND).m_19089_() == InteractionResult.CONSUME,
                "A new charge can begin at expiry");
            cast(player);
            helper.m_246336_(OchokochiHandler.isWarStompActive(player), "The next charge can be released");
            checkCooldown(helper, player, 400, 400);
            helper.m_177412_();
        });
    }

    /**
     * The vanilla check queries the cooldown fraction with a partial-tick offset. It must be
     * positive one tick before the expected end and zero at it, so for an expected 400 a mirror of
     * 399 or 401 fails.
     */
    private static void checkCooldown(GameTestHelper helper, FakePlayer player,
                                      int remaining, int duration) {
        helper.m_246336_(OchokochiCooldown.remaining(player) == remaining, "Saved cooldown remaining");
        helper.m_246336_(OchokochiCooldown.duration(player) == duration, "Saved cooldown duration");
        ItemCooldowns mirror = player.m_36335_();
        helper.m_246336_(mirror.m_41521_(item(), remaining - 1) > 0
            && mirror.m_41521_(item(), remaining) == 0,
            "Vanilla cooldown expires in exactly the same number of ticks");
    }

    /**
     * Refuses to run unless the system property is set, so these tests only run when that property
     * is set on the JVM.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        equip(player);
        return player;
    }

    /**
     * Builds a new fake player with the same profile and loads the saved tag, as a logout and
     * login would.
     */
    private static FakePlayer reload(GameTestHelper helper, FakePlayer saved, CompoundTag save) {
        FakePlayer loaded = new FakePlayer(helper.m_177100_(), saved.m_36316_());
        loaded.m_20258_(save);
        return loaded;
    }

    private static void equip(FakePlayer player) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item()));
    }

    private static Item item() {
        return MyMod.Ochokochi.get();
    }

    /**
     * Releases the main-hand stack with 20 ticks taken off its full use duration, which in these
     * tests starts a 400-tick cooldown.
     */
    private static void cast(FakePlayer player) {
        ItemStack stack = player.m_21205_();
        item().m_5551_(stack, player.m_9236_(), player, item().m_8105_(stack) - 20);
    }
}
