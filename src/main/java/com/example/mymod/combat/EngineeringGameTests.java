/*
 * Game tests that drive several combat handlers directly, using hand-built events on fake players
 * and on zombies that are never spawned, then assert on return values, gravity and persistent-data
 * keys. Each test first calls isolated(), so it fails unless the dedicated system property is set.
 * The eagle-eye and silence tests undo the static per-player state they create in finally blocks.
 * A test passes only when it reaches the helper's success call; the death test makes that call
 * from a callback three ticks later.
 */
package com.example.mymod.combat;

import com.example.mymod.EffectHandler.EagleEyeEffectHandler;
import com.example.mymod.MyMod;
import com.example.mymod.Silence.SilenceProjectileHolds;
import com.example.mymod.YingJie.YingJieDebuffHandler;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class EngineeringGameTests {
    /**
     * Boolean.getBoolean reads a JVM system property, so a run without
     * -Dfantasyweapons.baoshiGameTests=true throws here before any handler state is touched.
     */
    private static void isolated() {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests"))
            throw new IllegalStateException("Use the isolated runGameTestServer task");
    }

    /**
     * A fresh random UUID on every call gives each fake player its own identity, even when names
     * repeat.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        return new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Builds an END-phase server tick whose time-budget supplier always reports spare time, for
     * handlers that do their periodic work on server ticks.
     */
    private static TickEvent.ServerTickEvent serverTick(GameTestHelper helper) {
        return new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true,
                helper.m_177100_().m_7654_());
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void eagleEyeThresholdAndEquipment(GameTestHelper helper) {
        isolated();
        FakePlayer shooter = player(helper, "EagleAudit");
        try {
            // Helmet on and bow in use, so each player tick counts as one tick of drawing.
            shooter.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.EAGLE_EYE_HELMET.get()));
            shooter.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
            shooter.m_6672_(InteractionHand.MAIN_HAND);
            // Exactly 39 START-phase ticks leave the draw one short, and the single tick after the
            // check arms it, pinning the threshold at 40.
            for (int index = 0; index < 39; ++index)
                EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.START, shooter));
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(shooter),
                    "39 ticks cannot arm precision");
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.START, shooter));
            helper.m_246336_(EagleEyeEffectHandler.consumePrecisionShot(shooter),
                    "40 ticks arm precision");
            // A consume right after a successful one must fail, so one armed shot pays out only
            // once.
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(shooter),
                    "Precision is consumed once");

            // One more drawn tick, then the helmet comes off before any further tick. The consume
            // that follows must fail, so nothing gathered while the helmet was worn can be spent
            // without it.
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.START, shooter));
            shooter.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(shooter),
                    "Unequip before tick cannot spend stale precision");
            // The first tick without the helmet must reset the draw counter to zero.
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.START, shooter));
            helper.m_246336_(EagleEyeEffectHandler.getBowDrawTicks(shooter) == 0,
                    "Unequip clears draw state");
            helper.m_177412_();
        } finally {
            // Fake players never log out through the server, so the logout handler is called by
            // hand to drop the shooter's state, even when an assertion throws.
            EagleEyeEffectHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(shooter));
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void silenceOwnershipAndLifecycle(GameTestHelper helper) {
        isolated();
        FakePlayer first = player(helper, "SilenceA");
        FakePlayer second = player(helper, "SilenceB");
        // The arrow and trident are never added to the level; the hold code is driven only through
        // its static entry points and events.
        Arrow arrow = new Arrow(EntityType.f_20548_, helper.m_177100_());
        ThunderTridentEntity trident = new ThunderTridentEntity(
                helper.m_177100_(), first, new ItemStack(Items.f_42713_), false);
        try {
            // Both owners stand at the same spot using the shield in the off hand, one block from
            // where the arrow is placed.
            for (FakePlayer owner : new FakePlayer[]{first, second}) {
                owner.m_21008_(InteractionHand.OFF_HAND,
                        new ItemStack(MyMod.THE_SILENCE.get()));
                owner.m_6672_(InteractionHand.OFF_HAND);
                owner.m_6034_(0.0D, 100.0D, 0.0D);
            }
            arrow.m_6034_(1.0D, 100.0D, 0.0D);
            // Only the call that actually freezes the projectile returns true. The second owner's
            // call returns false, yet the following checks show that owner still counts as a
            // holder.
            helper.m_246336_(SilenceProjectileHolds.freeze(arrow, first), "First owner captures");
            helper.m_246336_(!SilenceProjectileHolds.freeze(arrow, second),
                    "Second owner does not replay capture");
            // Releasing the first owner must leave the arrow without gravity, because the second
            // owner's hold remains, and a tick must keep it that way while that owner stays valid.
            SilenceProjectileHolds.release(first);
            helper.m_246336_(arrow.m_20068_(), "One release must preserve the other owner's hold");
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(arrow.m_20068_(), "Remaining valid holder keeps projectile frozen");
            // Moving the second owner 40 blocks along x puts it out of range. The next tick must
            // then restore gravity and remove the frozen marker from the arrow's persistent data.
            second.m_6034_(40.0D, 100.0D, 0.0D);
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(!arrow.m_20068_() && !arrow.getPersistentData()
                    .m_128471_("mymod:silence_frozen"), "Leaving range releases old projectile");

            // The trident starts with gravity already off. After logout, no-gravity must still be
            // true, so release restores the recorded original value rather than forcing gravity
            // on; it also clears the synced frozen flag.
            trident.m_6034_(1.0D, 100.0D, 0.0D);
            trident.m_20242_(true);
            SilenceProjectileHolds.freeze(trident, first);
            helper.m_246336_(trident.isSilenceFrozen(), "Capture updates tracked entity data");
            SilenceProjectileHolds.logout(new PlayerEvent.PlayerLoggedOutEvent(first));
            helper.m_246336_(!trident.isSilenceFrozen() && trident.m_20068_(),
                    "Logout clears flag and restores original gravity");

            SilenceProjectileHolds.freeze(arrow, first);
            // Tagging the first owner's off-hand stack as broken makes the next tick release
            // everything that owner holds.
            first.m_21206_().m_41784_().m_128379_("mymod:is_broken", true);
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(!arrow.m_20068_(), "Broken shield releases captured projectiles");
            // Writes frozen markers by hand onto an arrow no owner holds, recording the original
            // no-gravity as false. The join handler must treat it as orphaned and turn gravity
            // back on.
            arrow.getPersistentData().m_128379_("mymod:silence_frozen", true);
            arrow.getPersistentData().m_128379_("mymod:silence_original_no_gravity", false);
            arrow.m_20242_(true);
            SilenceProjectileHolds.join(new EntityJoinLevelEvent(arrow,
                    helper.m_177100_()));
            helper.m_246336_(!arrow.m_20068_(), "Reload cannot strand an orphaned freeze");
            // Clears the broken tag so the first owner can capture again in the remaining checks.
            first.m_21206_().m_41784_().m_128379_("mymod:is_broken", false);

            SilenceProjectileHolds.freeze(arrow, first);
            // A move from the overworld to the nether must release what the player holds in the
            // level it left.
            SilenceProjectileHolds.dimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    first, Level.f_46428_, Level.f_46429_));
            helper.m_246336_(!arrow.m_20068_(), "Dimension transfer releases projectiles in the old world");
            SilenceProjectileHolds.freeze(arrow, first);
            // Leaving the level must also release the projectile.
            SilenceProjectileHolds.leave(new EntityLeaveLevelEvent(arrow,
                    helper.m_177100_()));
            helper.m_246336_(!arrow.m_20068_(), "Unloading a held projectile clears runtime ownership");
            helper.m_177412_();
        } finally {
            // Releasing both owners here keeps static hold state from carrying into other tests
            // when an assertion throws.
            SilenceProjectileHolds.release(first);
            SilenceProjectileHolds.release(second);
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void stasisUnequipDoesNotRefill(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "StasisAudit");
        ItemStack helmet = new ItemStack(MyMod.STASIS_CROWN.get());
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        player.m_8061_(EquipmentSlot.HEAD, helmet);
        // Each slot change is followed by refreshAttunement, so the handler sees the change within
        // this test.
        StasisArmorHandler.refreshAttunement(player);
        // Marks the shield as partly spent at 7 before an unequip and re-equip cycle that must not
        // refill it.
        data.m_128350_("mymod:stasis_current", 7.0F);

        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        StasisArmorHandler.refreshAttunement(player);
        player.m_8061_(EquipmentSlot.HEAD, helmet);
        StasisArmorHandler.refreshAttunement(player);
        helper.m_246336_(data.m_128457_("mymod:stasis_current") == 7.0F,
                "Reequip retains spent shield");

        // A 100-point hit breaks the shield and must start the break timer at its full 240 ticks.
        StasisArmorHandler.onPlayerHurt(new LivingHurtEvent(player,
                player.m_269291_().m_269425_(), 100.0F));
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 240,
                "Hit starts full break cooldown");
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        StasisArmorHandler.refreshAttunement(player);
        // With the helmet off, 20 END-phase ticks still count down, so 240 - 20 = 220 remains
        // after re-equip and the shield stays at 0.
        for (int index = 0; index < 20; ++index)
            StasisArmorHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
        player.m_8061_(EquipmentSlot.HEAD, helmet);
        StasisArmorHandler.refreshAttunement(player);
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 220
                && data.m_128457_("mymod:stasis_current") == 0.0F,
                "Reequip cannot bypass remaining cooldown");

        // The remaining 220 ticks bring the timer to 0, at which point the shield is back at its
        // full 25.
        for (int index = 0; index < 220; ++index)
            StasisArmorHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 0
                && data.m_128457_("mymod:stasis_current") == 25.0F,
                "Normal cooldown still restores full shield");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void deathRewardsWaitForFinalCancellation(GameTestHelper helper) {
        isolated();
        Zombie rewarded = new Zombie(EntityType.f_20501_, helper.m_177100_());
        // Health 0 is enough for the dead check that the delayed action makes; the zombie is never
        // spawned.
        rewarded.m_21153_(0.0F);
        net.minecraft.world.damagesource.DamageSource source =
                rewarded.m_269291_().m_269425_();
        AtomicInteger rewards = new AtomicInteger();
        // after runs while the event is still uncancelled, so the task is scheduled. Cancelling
        // afterwards must still block the +100, because the task re-checks cancellation when it
        // runs.
        LivingDeathEvent cancelled = new LivingDeathEvent(rewarded, source);
        DeathConfirmation.after(cancelled, () -> rewards.addAndGet(100));
        cancelled.setCanceled(true);
        // An uncancelled death of an entity that is still dead should add exactly 1.
        DeathConfirmation.after(new LivingDeathEvent(rewarded, source),
                rewards::incrementAndGet);

        Zombie revived = new Zombie(EntityType.f_20501_, helper.m_177100_());
        // This zombie is healed to 20 after scheduling, so its +1000 must be skipped by the dead
        // check.
        revived.m_21153_(0.0F);
        DeathConfirmation.after(new LivingDeathEvent(revived, source),
                () -> rewards.addAndGet(1000));
        revived.m_21153_(20.0F);
        // Each wrong path adds its own amount, so a leak shows as a total other than 1, such as
        // 101 or 1001. Waiting 3 ticks leaves room after the one-tick delay.
        helper.m_177306_(3L, () -> {
            helper.m_246336_(rewards.get() == 1,
                    "Only final, uncancelled death may grant rewards");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void fatigueCannotRefreshExpiredStacks(GameTestHelper helper) {
        isolated();
        Zombie target = new Zombie(EntityType.f_20501_, helper.m_177100_());
        net.minecraft.nbt.CompoundTag data = target.getPersistentData();
        // 40 stacks with an expiry one tick in the past model stacks that have lapsed but not yet
        // been removed.
        data.m_128405_("mymod:fatigue_stacks", 40);
        data.m_128356_("mymod:fatigue_expire_time",
                helper.m_177100_().m_46467_() - 1L);
        // Applying fatigue to lapsed stacks must restart at 1 instead of counting up from 40.
        YingJieDebuffHandler.applyFatigue(target);
        helper.m_246336_(data.m_128451_("mymod:fatigue_stacks") == 1,
                "First hit after expiry starts at one");
        // Lapses the new stack the same way; refresh must then delete both keys rather than extend
        // the old expiry.
        data.m_128356_("mymod:fatigue_expire_time",
                helper.m_177100_().m_46467_() - 1L);
        YingJieDebuffHandler.refreshFatigueDuration(target);
        helper.m_246336_(!data.m_128441_("mymod:fatigue_stacks")
                && !data.m_128441_("mymod:fatigue_expire_time"),
                "Refresh cannot resurrect expired fatigue");
        helper.m_177412_();
    }
}
