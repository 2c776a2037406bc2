/*
 * Server game tests that check, with exact numbers, the order in which a hit passes through
 * protective layers on a test player or pig: dragon shields, the Court's pool, the Stasis pool and
 * cocoon, vanilla absorption, proportional reductions, life-save items and the Baoshi body. Each
 * test builds fresh targets with testPlayer and the equip helpers and seeds live handler state,
 * through public calls or by reflection into private maps and fields. It then deals hits and
 * compares the pools and health with assertAmount. Every test first calls requireIsolatedServer,
 * and the matrix checks undo the shared state they seeded in finally blocks.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.baoshi.BaoshiBodyCodec;
import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dragontongue.DragonGuards;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.remains.RemainsEffects;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.shield.TimeShieldHandler;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the fantasyweapons namespace; with template prefixing turned off, the
 * structure name empty3x3 is used exactly as written.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class TrueDamageBehaviorGameTests {
    /**
     * MAGIC is ordinary magic damage, TRUE uses the shieldable true source, BYPASSING_TRUE uses
     * the true source that also carries the invulnerability-bypass tag, and VOID is vanilla void
     * damage, which is not true damage.
     */
    private enum Hit { MAGIC, TRUE, BYPASSING_TRUE, VOID }

    /**
     * Runs the full matrix against a seeded Assertion ward that holds ten points.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void assertionShieldDamageMatrix(GameTestHelper helper) {
        checkDragonShieldMatrix(helper, true);
    }

    /**
     * Runs the same matrix against the I Halt guard, whose pool the expectations treat as eight
     * points.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void iHaltShieldDamageMatrix(GameTestHelper helper) {
        checkDragonShieldMatrix(helper, false);
    }

    /**
     * Worked expectations for six void damage: neither dragon shield absorbs anything; with the
     * Court, 6 × 0.6 = 3.6 fits inside its five-point pool, so no health is lost; with Stasis
     * alone, 90% (5.4) is absorbed and 0.6 reaches health.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void vanillaVoidBypassesBothDragonShields(GameTestHelper helper) {
        requireIsolatedServer();
        // Eight combinations of shield kind, Court and Stasis; the Baoshi body is never seeded for
        // void hits.
        for (boolean assertion : new boolean[]{false, true})
            for (boolean court : new boolean[]{false, true})
                for (boolean stasis : new boolean[]{false, true})
                    checkDragonShield(helper, assertion, court, stasis, false, Hit.VOID, 6.0F);
        // Reached only if no check threw, so passing means all eight combinations matched.
        helper.m_177412_();
    }

    /**
     * Covers 2 × 2 × 2 × 3 = 24 setups, each hit twice on a fresh player: six damage fits inside
     * either dragon shield, nineteen overflows both the ten-point and the eight-point pool.
     */
    private static void checkDragonShieldMatrix(GameTestHelper helper, boolean assertion) {
        requireIsolatedServer();
        for (boolean court : new boolean[]{false, true})
            for (boolean stasis : new boolean[]{false, true})
                for (boolean baoshi : new boolean[]{false, true})
                    for (Hit hit : new Hit[]{Hit.MAGIC, Hit.TRUE, Hit.BYPASSING_TRUE}) {
                        checkDragonShield(helper, assertion, court, stasis, baoshi, hit, 6.0F);
                        checkDragonShield(helper, assertion, court, stasis, baoshi, hit, 19.0F);
                    }
        helper.m_177412_();
    }

    /**
     * Builds one fresh player, installs the requested layers, seeds a dragon shield, deals a
     * single hit, then recomputes the expected split layer by layer and compares each pool and the
     * health loss. The finally block removes the seeded shield and logs out the Court and Baoshi
     * sessions so the next combination starts clean.
     */
    private static void checkDragonShield(
            GameTestHelper helper,
            boolean assertion,
            boolean court,
            boolean stasis,
            boolean baoshi,
            Hit hit,
            float damage
    ) {
        ServerPlayer player = testPlayer(helper);
        // Baoshi is equipped before Stasis and the Court, and equipBaoshi asserts a full
        // 108-health body, so it must see the player before the other layers change anything.
        if (baoshi) equipBaoshi(helper, player);
        if (stasis) equipStasis(helper, player);
        LanceState courtState = court ? equipCourt(player) : null;
        // These are the handlers' own static maps, so entries put here are seen by the live damage
        // path, and entries left behind would leak into later checks for the same UUID.
        Map<UUID, Object> wards = stateMap(RemainsEffects.class, "WARDS");
        Map<UUID, Object> guards = stateMap(DragonGuards.class, "GUARDS");
        try {
            // Assertion is seeded by building the private Ward directly with a ten-point pool and
            // registering it for the player.
            if (assertion) {
                var constructor = Class.forName(RemainsEffects.class.getName() + "$Ward").getDeclaredConstructor();
                constructor.setAccessible(true);
                Object shield = constructor.newInstance();
                var left = shield.getClass().getDeclaredField("left");
                left.setAccessible(true);
                left.setFloat(shield, 10.0F);
                wards.put(player.m_20148_(), shield);
            } else {
                // I Halt is raised through the guard's own private say method with a null word,
                // which leaves a guard entry whose shield field is read back after the hit.
                var say = DragonGuards.class.getDeclaredMethod("say", LivingEntity.class, DragonWord.class);
                say.setAccessible(true);
                say.invoke(null, player, null);
            }

            // Health is sampled before the hit so the final assertion measures only this hit's
            // loss, whether the target is plain health or the Baoshi body.
            float before = player.m_21223_();
            switch (hit) {
                case MAGIC -> player.m_6469_(player.m_269291_().m_269425_(), damage);
                case TRUE -> TrueDamageService.deal(player, shieldableTrueSource(helper), damage);
                case BYPASSING_TRUE -> {
                    DamageSource source = trueSource(helper);
                    // Guards the fixture itself: if the Victory type lost either tag, the matrix
                    // would be testing a different case.
                    helper.m_246336_(
                            TrueDamageService.isTrueDamage(source) && source.m_269533_(DamageTypeTags.f_268738_),
                            "The Victory fixture carries both tags"
                    );
                    TrueDamageService.deal(player, source, damage);
                }
                case VOID -> {
                    // Vanilla tags this as bypassing invulnerability; it is not true damage.
                    DamageSource source = player.m_269291_().m_269341_();
                    // Confirms the void source is the opposite case: it bypasses invulnerability
                    // but is not true damage.
                    helper.m_246336_(
                            !TrueDamageService.isTrueDamage(source)
                                    && source.m_269533_(DamageTypeTags.f_268738_),
                            "The void carries only the invulnerability bypass tag"
                    );
                    player.m_6469_(source, damage);
                }
            }

            // Read what is left inside the live shield objects.
            float remainingWard = assertion
                    ? RemainsEffects.ward(player)
                    : floatField(guards.get(player.m_20148_()), "shield");
            float remainingCourt = court ? floatField(courtState.skill, "shield") : 0.0F;
            String description = (assertion ? "Assertion" : "I Halt") + ", Court=" + court
                    + ", Stasis=" + stasis + ", Baoshi=" + baoshi + ", " + hit + " " + damage;
            // The expected capacities must match what the seeding above produced: ten from the
            // Ward's left field, eight for the guard raised by say.
            float wardCapacity = assertion ? 10.0F : 8.0F;
            // Void skips the dragon shields entirely; any other hit spends up to the shield's
            // capacity, e.g. nineteen against Assertion spends ten and leaves nine.
            float absorbed = hit == Hit.VOID ? 0.0F : Math.min(damage, wardCapacity);
            float remaining = damage - absorbed;
            float expectedStasis = 0.0F;
            // Without the Court, Stasis takes 90% of what the dragon shield left: from nine
            // remaining, 8.1 is absorbed and 0.9 reaches health, leaving the pool at 16.9.
            if (!court && stasis) {
                expectedStasis = remaining * 0.9F;
                remaining -= expectedStasis;
            }
            float expectedCourt = 0.0F;
            // With the Court the order is reduction, Court pool, then Stasis. Example, I Halt with
            // MAGIC 19: eight absorbed, 11 × 0.6 = 6.6, the Court takes five, Stasis takes 90% of
            // 1.6 = 1.44, and 0.16 reaches health.
            if (court) {
                // The Court reduces non-true damage by 40%; true damage bypasses that reduction.
                if (hit == Hit.MAGIC || hit == Hit.VOID) remaining *= 0.6F;
                expectedCourt = Math.min(5.0F, remaining);
                remaining -= expectedCourt;
                if (stasis) {
                    expectedStasis = remaining * 0.9F;
                    remaining -= expectedStasis;
                }
            }
            // The dragon shield should keep exactly its capacity minus what it absorbed, checked
            // for every hit kind.
            assertAmount(helper, wardCapacity - absorbed, remainingWard,
                    description + ": dragon shield");
            // A missing layer is expected to read zero, since the Court read is skipped and
            // stasis() reads an unset value when no Stasis piece is worn.
            assertAmount(helper, court ? 5.0F - expectedCourt : 0.0F, remainingCourt,
                    description + ": Court shield");
            assertAmount(helper, stasis ? 25.0F - expectedStasis : 0.0F, stasis(player),
                    description + ": Stasis shield");
            // The Baoshi flag changes no expected number, so the manifested body must lose exactly
            // what plain health would.
            assertAmount(helper, remaining, before - player.m_21223_(), description + ": final health damage");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not seed the live dragon shield", e);
        } finally {
            wards.remove(player.m_20148_());
            guards.remove(player.m_20148_());
            var logout = new PlayerEvent.PlayerLoggedOutEvent(player);
            if (courtState != null) {
                // The Court is detached from the live state before logout so that state no longer
                // refers to the seeded skill.
                courtState.skill = null;
                LanceCombat.logout(logout);
            }
            if (baoshi)
                BaoshiRuntime.logout(logout);
        }
    }

    /**
     * Returns the static map itself, not a copy, so callers mutate the handler's live state; the
     * unchecked cast assumes the field is a map keyed by player UUID.
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> stateMap(Class<?> owner, String name) {
        try {
            var field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (Map<UUID, Object>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not access live state: " + name, e);
        }
    }

    /**
     * Looks the field up on the object's runtime class, so the field must be declared on that
     * exact class rather than a superclass.
     */
    private static float floatField(Object owner, String name) throws ReflectiveOperationException {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(owner);
    }

    /**
     * Worked value: 10 × (1 − 0.025) × (1 − 0.15) = 9.75 × 0.85 = 8.2875 for magic, while the
     * shieldable true source arrives unchanged at 10.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void remainsProportionalReductionIgnoresEvenDirectTrueDamage(
            GameTestHelper helper
    ) {
        requireIsolatedServer();
        ServerPlayer player = testPlayer(helper);
        // One Remains piece applies 2.5%; the breast scales apply 15% against magic.
        player.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(MyMod.SORACH_BREAST_SCALES.get()));

        // Calls the Forge hurt hook directly, so the returned amount reflects only the hurt-stage
        // modifiers and no health is spent.
        assertAmount(helper, 8.2875F,
                ForgeHooks.onLivingHurt(player, player.m_269291_().m_269425_(), 10.0F),
                "One Remains piece applies its 2.5% reduction and the breast scales apply 15% against magic");
        assertAmount(helper, 10.0F,
                ForgeHooks.onLivingHurt(player, shieldableTrueSource(helper), 10.0F),
                "Without an active true-damage floor, Remains still skips the guard and scales");
        helper.m_177412_();
    }

    /**
     * Life-save mechanisms tested for ordering: the charm's resurgence, the charm's sixth
     * attunement, the Unyielding chestplate and the time shield's Kersain state.
     */
    private enum LifeSave { RESURGENCE, SIXTH, UNYIELDING, KERSAIN }
    /**
     * FULL is absorbed entirely by the Court, LETHAL overflows every shield by two more than the
     * player's health, NONLETHAL overflows the shields by a survivable amount.
     */
    private enum ShieldResult { FULL, LETHAL, NONLETHAL }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void courtAndStasisPrecedeResurgence(GameTestHelper helper) {
        checkLifeSaveMatrix(helper, LifeSave.RESURGENCE);
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void courtAndStasisPrecedeGuardianSixth(GameTestHelper helper) {
        checkLifeSaveMatrix(helper, LifeSave.SIXTH);
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void courtAndStasisPrecedeUnyielding(GameTestHelper helper) {
        checkLifeSaveMatrix(helper, LifeSave.UNYIELDING);
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void courtAndStasisPrecedeKersain(GameTestHelper helper) {
        checkLifeSaveMatrix(helper, LifeSave.KERSAIN);
    }

    /**
     * Three results times two Stasis settings make six fresh-player checks per life-save kind.
     */
    private static void checkLifeSaveMatrix(GameTestHelper helper, LifeSave save) {
        requireIsolatedServer();
        for (ShieldResult result : ShieldResult.values())
            for (boolean stasis : new boolean[]{false, true})
                checkLifeSave(helper, save, result, stasis);
        helper.m_177412_();
    }

    /**
     * Verifies that the Court and Stasis spend their pools before any life-save sees the hit, and
     * that the life-save only reacts when something lethal actually spills through.
     */
    private static void checkLifeSave(
            GameTestHelper helper,
            LifeSave save,
            ShieldResult result,
            boolean stasis
    ) {
        ServerPlayer player = testPlayer(helper);
        equipLifeSave(helper, player, save);
        if (stasis) equipStasis(helper, player);
        // A FULL result needs a Court pool large enough to absorb the whole hit.
        float courtCapacity = result == ShieldResult.FULL ? 25.0F : 5.0F;
        // The Court is attached after the life-save item and Stasis, so its pool is the outermost
        // layer the true hit meets.
        LanceState courtState = equipCourt(player, courtCapacity);
        try {
            float startingHealth = player.m_21223_();
            // Kersain's survivable spill is smaller (13 rather than 17), which keeps the leftover
            // health on the side of its threshold that does not trigger it.
            float nonlethalDamage = save == LifeSave.KERSAIN ? 13.0F : 17.0F;
            // Examples with twenty starting health: FULL deals 22 into a 25-point Court; LETHAL
            // with Stasis deals 5 + 25 + 20 + 2 = 52. The whole 25 is added for Stasis because,
            // once its 90% share would exceed the pool, the break lets everything beyond the pool
            // through.
            float rawDamage = switch (result) {
                case FULL -> startingHealth + 2.0F;
                case LETHAL -> courtCapacity + (stasis ? 25 : 0) + startingHealth + 2.0F;
                case NONLETHAL -> courtCapacity + (stasis ? 25 : 0) + nonlethalDamage;
            };

            TrueDamageService.deal(player, shieldableTrueSource(helper), rawDamage);

            String description = save + ", " + result + ", Stasis=" + stasis;
            // Only the LETHAL result should trigger a life-save; the other results must leave
            // every save untouched.
            boolean spill = result == ShieldResult.LETHAL;
            // Sixth and Kersain are expected to leave the player at one health, while resurgence
            // and Unyielding restore the starting health; a NONLETHAL spill simply subtracts, e.g.
            // 20 − 17 = 3.
            float expectedHealth = switch (result) {
                case FULL -> startingHealth;
                case LETHAL -> (save == LifeSave.SIXTH || save == LifeSave.KERSAIN)
                        ? 1.0F
                        : startingHealth;
                case NONLETHAL -> startingHealth - nonlethalDamage;
            };
            assertAmount(helper, expectedHealth, player.m_21223_(), description + ": final health");
            // Example: FULL leaves 25 − 22 = 3 in the Court, while both other results exhaust the
            // five-point pool.
            assertAmount(helper, Math.max(0.0F, courtCapacity - rawDamage),
                    floatField(courtState.skill, "shield"),
                    description + ": Court consumes its pool before any life-save");
            // Stasis stays full only when the Court absorbed the whole hit; every overflowing
            // result is expected to break it.
            assertAmount(helper, stasis && result == ShieldResult.FULL ? 25.0F : 0.0F,
                    stasis(player),
                    description + ": Stasis handles any Court spill before the life-save");

            // Absorption is read once here and used by both charm checks: Sixth must not grant it,
            // Unyielding must grant level II (amplifier 1) only when it fires.
            MobEffectInstance absorption = player.m_21124_(MobEffects.f_19617_);
            PlayerData data = PlayerDataAccess.get(player).orElseThrow(AssertionError::new);
            switch (save) {
                // Resurgence must remain available exactly when there was no lethal spill.
                case RESURGENCE ->
                        helper.m_246336_(GuardianCharmHandler.canResurge(player) != spill,
                                description + ": only the lethal spill spends resurgence");
                // With Sixth active, even a lethal spill must leave resurgence unspent and grant
                // no absorption.
                case SIXTH ->
                        helper.m_246336_(
                                GuardianCharmHandler.canResurge(player)
                                        && absorption == null,
                                description + ": Sixth does not spend resurgence or grant its benefits");
                case UNYIELDING -> {
                    // A cooldown stamp later than the current game time means Unyielding fired,
                    // which must happen only for the lethal spill.
                    helper.m_246336_(data.getSkillTimer(
                                    "unyielding_chestplate_cooldown_until")
                                    > player.m_9236_().m_46467_() == spill,
                            description + ": only the lethal spill starts Unyielding's cooldown");
                    helper.m_246336_(spill
                                    ? absorption != null && absorption.m_19564_() == 1
                                    : absorption == null,
                            description + ": Unyielding grants absorption II when triggered");
                }
                case KERSAIN -> {
                    // Both the active flag and a future causality stamp in the time shield's
                    // persistent tag must match whether the hit was lethal.
                    CompoundTag tag = player.getPersistentData().m_128469_("fantasyweapons:kersain");
                    helper.m_246336_(tag.m_128471_("active") == spill
                                    && tag.m_128454_("causality_until")
                                    > player.f_8924_.m_129783_().m_46467_() == spill,
                            description + ": Kersain evaluates its threshold after the shields");
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not inspect the Court's shield", e);
        } finally {
            // Each handler that may hold per-player state for this run is logged out so the next
            // fresh player starts without leftover sessions.
            courtState.skill = null;
            var logout = new PlayerEvent.PlayerLoggedOutEvent(player);
            LanceCombat.logout(logout);
            GuardianCharmHandler.onCharmLogout(logout);
            TimeShieldHandler.logout(logout);
        }
    }

    /**
     * Puts the item that supplies the chosen life-save on the player; the charm kinds must also be
     * activated, and Sixth additionally needs level six attunement and an end time 100 ticks
     * ahead.
     */
    private static void equipLifeSave(GameTestHelper helper, ServerPlayer player, LifeSave save) {
        switch (save) {
            case RESURGENCE, SIXTH -> {
                ItemStack charm = new ItemStack(MyMod.GUARDIAN_CHARM.get());
                // The charm is placed in inventory slot 1 rather than worn, and activate must
                // accept it from there.
                player.m_150109_().m_6836_(1, charm);
                helper.m_246336_(GuardianCharmHandler.activate(player, charm),
                        "The carried charm is bound");
                if (save == LifeSave.SIXTH) {
                    PlayerDataAccess.update(player, data -> {
                        data.setConceptAttunementLevel(
                                "fantasyweapons:guardian_charm", 6);
                        data.setGuardianCharmSixthUntil(
                                player.f_8924_.m_129783_().m_46467_() + 100L);
                    }, false);
                    helper.m_246336_(GuardianCharmHandler.isSixthAttunementActive(player),
                            "Sixth attunement is active");
                }
            }
            case UNYIELDING ->
                    player.m_8061_(EquipmentSlot.CHEST,
                            new ItemStack(MyMod.UNYIELDING_CHESTPLATE.get()));
            case KERSAIN ->
                    player.m_8061_(EquipmentSlot.OFFHAND,
                            new ItemStack(MyMod.TIME_SHIELD.get()));
        }
    }

    /**
     * Three pigs each get both listeners: one true hit through the service, one ordinary hit, and
     * one direct hit with the true source but outside the service call. Pigs start at ten health,
     * so a 50% + 50% cut leaves 8 → 2 damage.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void trueDamageResistsProportionalMitigation(GameTestHelper helper) {
        requireIsolatedServer();
        Pig directPig = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 1, 1));
        Pig strayingPig = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 1, 2));
        Pig injectedPig = helper.m_177176_(EntityType.f_20510_, new BlockPos(2, 1, 1));
        // Two separate listeners stand in for unrelated proportional mitigation.
        Consumer<LivingHurtEvent> hurtHalver = event -> {
            if (event.getEntity() == directPig
                    || event.getEntity() == strayingPig
                    || event.getEntity() == injectedPig) {
                DamageMitigation.scale(event, 0.5F);
            }
        };
        Consumer<LivingDamageEvent> damageHalver = event -> {
            if (event.getEntity() == directPig
                    || event.getEntity() == strayingPig
                    || event.getEntity() == injectedPig) {
                DamageMitigation.scale(event, 0.5F);
            }
        };
        // Registered before the try so the finally block can always unregister them; a leftover
        // listener would halve damage in every later test.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false, hurtHalver);
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false, damageHalver);
        try {
            DamageSource source = trueSource(helper);
            // Expected 10 − 8 = 2: both halvers ran but the true tag kept the full eight.
            TrueDamageService.deal(directPig, source, 8.0F);
            assertAmount(helper, 2.0F, directPig.m_21223_(),
                    "Tagged damage passes both proportional reductions");

            // A direct same-tick ordinary instance cannot borrow the active true tag.
            strayingPig.m_6469_(strayingPig.m_269291_().m_269264_(), 8.0F);
            // Expected 10 − 8 × 0.5 × 0.5 = 8, proving the ordinary hit did not borrow the true
            // status of the hit just before it.
            assertAmount(helper, 8.0F, strayingPig.m_21223_(),
                    "Ordinary damage receives both 50% reductions");

            // A different event instance has no active-cast scope either.
            injectedPig.m_6469_(source, 8.0F);
            // The tag alone decides: the same source dealt directly still loses nothing to the
            // halvers.
            assertAmount(helper, 2.0F, injectedPig.m_21223_(),
                    "Eight true damage passes both modifiers even with no active cast frame");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(hurtHalver);
            MinecraftForge.EVENT_BUS.unregister(damageHalver);
        }
    }

    /**
     * Both pigs get twenty health, twenty armor, a resistance effect and two absorption points, so
     * only the tag separates their results.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void tagOnlyTrueDamageBypassesArmorAndResistanceButUsesAbsorption(
            GameTestHelper helper
    ) {
        requireIsolatedServer();
        Pig ordinary = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 1, 1));
        Pig trueTarget = helper.m_177176_(EntityType.f_20510_, new BlockPos(2, 1, 1));
        for (Pig pig : new Pig[]{ordinary, trueTarget}) {
            pig.m_21051_(Attributes.f_22276_).m_22100_(20.0D);
            pig.m_21153_(20.0F);
            pig.m_21051_(Attributes.f_22284_).m_22100_(20.0D);
            pig.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1));
            // Two points of vanilla absorption on each target.
            pig.m_7911_(2.0F);
        }
        Zombie source = new Zombie(EntityType.f_20501_, helper.m_177100_());
        DamageSource vanilla = source.m_269291_().m_269333_(source);
        // Wraps the vanilla mob-attack type and reports the mod's true-damage tag as present,
        // while every other tag query falls through to the real type.
        DamageSource tagOnly = new DamageSource(vanilla.m_269150_(), source) {
            @Override
            public boolean m_269533_(TagKey<DamageType> tag) {
                return tag.equals(DamageTraits.TRUE_DAMAGE) || super.m_269533_(tag);
            }
        };
        // Confirms no vanilla armor or effect bypass tags leak in, so any bypass observed below
        // comes from the true-damage tag alone.
        helper.m_246336_(
                !tagOnly.m_269533_(DamageTypeTags.f_268490_)
                        && !tagOnly.m_269533_(DamageTypeTags.f_268630_),
                "No vanilla bypass tags were added"
        );
        ordinary.m_6469_(vanilla, 8.0F);
        trueTarget.m_6469_(tagOnly, 8.0F);
        // Armor and resistance are expected to cut the eight ordinary damage, so the ordinary pig
        // ends above 20 − 8 + 2 = 14.
        helper.m_246336_(ordinary.m_21223_() > 14.0F,
                "Armor and resistance still protect the ordinary target");
        // Worked value: eight true damage spends the two absorption points first, then six reaches
        // health, 20 − 6 = 14.
        assertAmount(helper, 14.0F, trueTarget.m_21223_(),
                "After two absorption points, six of the eight true damage reaches health");
        assertAmount(helper, 0.0F, trueTarget.m_6103_(),
                "Vanilla absorption remains a shield");
        helper.m_177412_();
    }

    /**
     * A sixty-health player with one Stasis piece takes two true hits. Ten spends 9 of 25 (health
     * 59, pool 16); forty then breaks the remaining sixteen and 24 spills (59 − 24 = 35).
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void trueDamageSpendsStandaloneStasisBeforeHealth(GameTestHelper helper) {
        requireIsolatedServer();
        ServerPlayer player = testPlayer(helper);
        player.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
        player.m_21153_(60.0F);
        equipStasis(helper, player);
        DamageSource source = trueSource(helper);

        TrueDamageService.deal(player, source, 10.0F);

        assertAmount(helper, 59.0F, player.m_21223_(),
                "The Hurt floor does not restore nine absorbed true damage");
        assertAmount(helper, 16.0F, stasis(player),
                "True damage spends Stasis charge");
        // The out-of-combat recharge delay is expected to be restarted at 100 by the hit.
        helper.m_246336_(
                player.getPersistentData().m_128451_("mymod:stasis_ooc_timer") == 100,
                "A true hit starts the usual recharge delay"
        );

        TrueDamageService.deal(player, source, 40.0F);

        assertAmount(helper, 35.0F, player.m_21223_(),
                "Only damage beyond the remaining sixteen shield points spills");
        assertAmount(helper, 0.0F, stasis(player),
                "True damage can break the shield");
        // The broken timer is expected to read 240 after a break, the same value ordinary damage
        // produces in the next test.
        helper.m_246336_(
                player.getPersistentData().m_128451_("mymod:stasis_broken_timer") == 240,
                "A shield broken by true damage uses the usual collapse timer"
        );
        helper.m_177412_();
    }

    /**
     * Same numbers as the true-damage case, but read from the hurt hook's return value: ten
     * becomes one, then forty leaves 24 after the remaining sixteen is absorbed.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void ordinaryDamageUsesStasisPoolAndSpillsOnBreak(GameTestHelper helper) {
        requireIsolatedServer();
        ServerPlayer player = testPlayer(helper);
        equipStasis(helper, player);
        DamageSource source = player.m_269291_().m_269425_();

        assertAmount(helper, 1.0F,
                ForgeHooks.onLivingHurt(player, source, 10.0F),
                "A full shield absorbs nine of ten ordinary damage");
        assertAmount(helper, 16.0F, stasis(player),
                "Ordinary damage spends Stasis charge");

        assertAmount(helper, 24.0F,
                ForgeHooks.onLivingHurt(player, source, 40.0F),
                "Damage beyond the remaining sixteen shield points spills through");
        assertAmount(helper, 0.0F, stasis(player),
                "Breaking the shield spends its remaining charge");
        helper.m_246336_(
                player.getPersistentData().m_128451_("mymod:stasis_broken_timer") == 240,
                "Break starts the usual collapse timer"
        );
        helper.m_177412_();
    }

    /**
     * With a full four-piece set the pool is 100; a 150 hit breaks it and arms the cocoon.
     * Environmental and true hits must pass without spending it; the next mob attack is cut to 20%
     * (10 → 2), and the following one passes in full.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void cocoonDuringCollapseReducesOnePhysicalHit(GameTestHelper helper) {
        requireIsolatedServer();
        ServerPlayer player = testPlayer(helper);
        equipFullStasis(player);
        DamageSource environmental = player.m_269291_().m_269425_();
        Zombie zombie = new Zombie(EntityType.f_20501_, helper.m_177100_());
        DamageSource mobAttack = player.m_269291_().m_269333_(zombie);

        assertAmount(helper, 100.0F, stasis(player),
                "Four pieces provide a full 100-point shield");
        assertAmount(helper, 50.0F,
                ForgeHooks.onLivingHurt(player, environmental, 150.0F),
                "A full-set break spills damage beyond the pool");
        helper.m_246336_(
                player.getPersistentData().m_128471_("mymod:stasis_first_hit_prot"),
                "The hit that breaks Stasis arms the cocoon"
        );

        assertAmount(helper, 10.0F,
                ForgeHooks.onLivingHurt(player, environmental, 10.0F),
                "An environmental attack leaves the cocoon armed");

        // Combines the Victory true type with a zombie attacker, so this hit is true damage that
        // also has an attacker.
        DamageSource direct = new DamageSource(trueSource(helper).m_269150_(), zombie);
        assertAmount(helper, 10.0F,
                ForgeHooks.onLivingHurt(player, direct, 10.0F),
                "True damage with an attacker bypasses the cocoon at Hurt");
        // Checks the later stage that runs after the Court separately, because the cocoon can be
        // spent at either point.
        assertAmount(helper, 10.0F,
                StasisArmorHandler.absorbAfterCourt(player, direct, 10.0F),
                "True damage also bypasses the cocoon after the Court's shield");
        helper.m_246336_(
                player.getPersistentData().m_128471_("mymod:stasis_first_hit_prot"),
                "Neither true hit spends the cocoon"
        );

        assertAmount(helper, 2.0F,
                ForgeHooks.onLivingHurt(player, mobAttack, 10.0F),
                "Cocoon removes eighty percent of the first physical hit");
        assertAmount(helper, 0.0F, stasis(player),
                "Cocoon reduction spends no shield charge");
        helper.m_246336_(
                !player.getPersistentData().m_128471_("mymod:stasis_first_hit_prot"),
                "The first physical hit spends the cocoon"
        );

        assertAmount(helper, 10.0F,
                ForgeHooks.onLivingHurt(player, mobAttack, 10.0F),
                "The next physical hit passes through");
        helper.m_177412_();
    }

    /**
     * Runs the true and the magic Court/Stasis/Baoshi checks in turn, each on its own fresh
     * player.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void courtAndStasisPrecedeBaoshi(GameTestHelper helper) {
        requireIsolatedServer();
        checkCourtAndBaoshi(helper, false);
        checkCourtAndBaoshi(helper, true);
        helper.m_177412_();
    }

    /**
     * Places the player high in the test area with Divine Boots over a three-by-three floor of a
     * known block, then checks that a fully absorbed hit leaves that floor alone while a lethal
     * spill changes it. The longer limit gives later ticks time to see the change.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 60)
    public static void courtProtectsTheGroundUsedByDivineBoots(GameTestHelper helper) {
        requireIsolatedServer();
        ServerPlayer player = testPlayer(helper);
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        BlockPos relativeGround = new BlockPos(1, 40, 1);
        BlockPos absoluteGround = helper.m_177449_(relativeGround);
        player.m_146884_(Vec3.m_82539_(absoluteGround));
        ServerLevel level = helper.m_177100_();
        // The floor is the three-by-three layer one block below the player; positions are copied
        // into an immutable list so the original states can be written back in the same order.
        List<BlockPos> ground = BlockPos.m_121990_(
                absoluteGround.m_7918_(-1, -1, -1),
                absoluteGround.m_7918_(1, -1, 1)
        ).map(BlockPos::m_7949_).toList();
        List<BlockState> originalGround = ground.stream().map(level::m_8055_).toList();
        LanceState court = equipCourt(player, 25.0F);
        // Tracks whether the deferred check took over the cleanup; until then the finally block
        // must restore the floor and the Court itself.
        boolean completed = false;
        try {
            for (BlockPos position : ground)
                level.m_46597_(position, Blocks.f_50069_.m_49966_());
            float full = player.m_21223_();
            DamageSource trueDamage = shieldableTrueSource(helper);
            // Twenty-two true damage is fully absorbed by the Court.
            TrueDamageService.deal(player, trueDamage, full + 2.0F);
            // Twenty-five minus twenty-two leaves three points in the Court.
            assertAmount(helper, 3.0F, floatField(court.skill, "shield"),
                    "Court spends twenty-two points");
            helper.m_246336_(ground.stream()
                            .allMatch(position -> level.m_8055_(position).m_60713_(Blocks.f_50069_)),
                    "A completely absorbed hit leaves the ground intact");

            // Reseeds the Court with a five-point pool; the next read through court.skill expects
            // that new pool to be the one spent.
            equipCourt(player);
            player.f_19802_ = 0;
            // Twenty-seven damage: the Court takes five and the remaining 22 would be lethal, so
            // the boots must intervene.
            TrueDamageService.deal(player, trueDamage, full + 7.0F);
            assertAmount(helper, 0.0F, floatField(court.skill, "shield"),
                    "Court spends five points before the lethal spill");
            assertAmount(helper, full, player.m_21223_(),
                    "Divine Boots stop the lethal spill");
            // The ground is checked on later ticks and restored once the check passes.
            completed = true;
            // The block check repeats on later ticks until it passes or the test times out, and
            // the floor is restored only after a passing check.
            helper.m_177361_(() -> {
                helper.m_246336_(ground.stream()
                                .allMatch(position -> level.m_8055_(position).m_60713_(Blocks.f_50062_)),
                        "A lethal spill still spends the natural ground");
                restoreCourtGround(level, ground, originalGround, court, player);
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not inspect the Court's shield", e);
        } finally {
            // Restores immediately on any early failure, since no deferred check was scheduled to
            // do it.
            if (!completed)
                restoreCourtGround(level, ground, originalGround, court, player);
        }
    }

    /**
     * Writes each saved block state back at its matching position, then detaches and logs out the
     * Court for this player.
     */
    private static void restoreCourtGround(
            ServerLevel level,
            List<BlockPos> ground,
            List<BlockState> original,
            LanceState court,
            ServerPlayer player
    ) {
        for (int i = 0; i < ground.size(); i++) {
            level.m_46597_(ground.get(i), original.get(i));
        }
        court.skill = null;
        LanceCombat.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /**
     * Worked values on a 108-health body. True 20: the Court takes five, Stasis 90% of 15 = 13.5
     * (pool 11.5), 1.5 reaches the body (106.5). Magic 20: 20 × 0.6 = 12, the Court takes five,
     * Stasis 90% of 7 = 6.3 (pool 18.7), 0.7 reaches the body (107.3).
     */
    private static void checkCourtAndBaoshi(GameTestHelper helper, boolean trueDamage) {
        ServerPlayer player = testPlayer(helper);
        equipStasis(helper, player);
        LanceState courtState = equipCourt(player);
        try {
            // Baoshi is seeded inside the try so its session is logged out even if seeding fails
            // partway.
            equipBaoshi(helper, player);
            if (trueDamage) {
                TrueDamageService.deal(player, trueSource(helper), 20.0F);
                assertAmount(helper, 11.5F, stasis(player),
                        "After Court absorbs five, Stasis absorbs 90% of fifteen");
                assertAmount(helper, 106.5F, player.m_21223_(),
                        "Baoshi receives only the final 1.5 true damage");
            } else {
                player.m_6469_(player.m_269291_().m_269425_(), 20.0F);
                assertAmount(helper, 18.7F, stasis(player),
                        "Stasis absorbs 90% of the 7 remaining after Court");
                assertAmount(helper, 107.3F, player.m_21223_(),
                        "The manifested body receives the final 0.7");
            }
            // Both hit kinds are large enough that the Court should end with no shielding left.
            helper.m_246336_(!LanceCombat.courtShielding(player),
                    "The Court's five-point pool is spent");
        } finally {
            courtState.skill = null;
            var logout = new PlayerEvent.PlayerLoggedOutEvent(player);
            LanceCombat.logout(logout);
            BaoshiRuntime.logout(logout);
        }
    }

    /**
     * Grows a Baoshi state in memory until it is manifested, stores its encoding in the player's
     * persistent data, then runs the login handler so the runtime attaches it. The stored data
     * must be in place before login for the session to pick it up.
     */
    private static void equipBaoshi(GameTestHelper helper, ServerPlayer player) {
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.BAOSHI_BODY.get()));
        BaoshiBodyState seed = new BaoshiBodyState();
        seed.accumulatePassive(12_000);
        helper.m_246336_(seed.cultivate(BaoshiBodyState.OriginalBody.capture(
                        player.m_21223_(), player.m_21233_(), 20, 5.0F, 0.0F)) && seed.finishEntry(),
                "Seed a manifested body");
        player.getPersistentData().m_128365_("fantasyweapons_baoshi_body", BaoshiBodyCodec.encode(seed));
        BaoshiRuntime.login(new PlayerEvent.PlayerLoggedInEvent(player));
        helper.m_246336_(BaoshiRuntime.active(player), "Production Baoshi session attached");
        // Every Baoshi expectation in this class starts from this 108-point full body.
        assertAmount(helper, 108.0F, player.m_21223_(), "Manifested body starts full");
    }

    /**
     * Default Court pool of five points, the size the dragon shield and Baoshi checks expect.
     */
    private static LanceState equipCourt(ServerPlayer player) {
        return equipCourt(player, 5.0F);
    }

    /**
     * Builds a Court through its private constructor, using the current lance time, an inventory
     * field of the player, the player's position and the pool size. It then installs the Court in
     * the per-player state fetched through the private state method; callers clear skill and log
     * out afterwards.
     */
    private static LanceState equipCourt(ServerPlayer player, float shield) {
        try {
            var constructor = CourtOfHonor.class.getDeclaredConstructor(
                    long.class,
                    int.class,
                    Vec3.class,
                    float.class
            );
            constructor.setAccessible(true);
            CourtOfHonor court = constructor.newInstance(
                    LanceCombat.now(player),
                    player.m_150109_().f_35977_,
                    player.m_20182_(),
                    shield
            );
            var state = LanceCombat.class.getDeclaredMethod("state", ServerPlayer.class);
            state.setAccessible(true);
            LanceState live = (LanceState) state.invoke(null, player);
            live.skill = court;
            return live;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not seed the Court's shield", e);
        }
    }

    /**
     * One crown must yield a full 25-point pool right after the attunement refresh.
     */
    private static void equipStasis(GameTestHelper helper, ServerPlayer player) {
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
        StasisArmorHandler.refreshAttunement(player);
        assertAmount(helper, 25.0F, stasis(player), "One piece provides a full 25-point Stasis shield");
    }

    /**
     * Four Stasis pieces; the cocoon test asserts the resulting 100-point pool itself.
     */
    private static void equipFullStasis(ServerPlayer player) {
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STASIS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STASIS_LEGGINGSS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STASIS_BOOTS.get()));
        StasisArmorHandler.refreshAttunement(player);
    }

    /**
     * The Stasis pool is read back from the player's persistent data under the mymod key.
     */
    private static float stasis(ServerPlayer player) {
        return player.getPersistentData().m_128457_("mymod:stasis_current");
    }

    /**
     * Victory true damage: asserted elsewhere to carry both the true tag and the
     * invulnerability-bypass tag.
     */
    private static DamageSource trueSource(GameTestHelper helper) {
        return typedSource(helper, ModDamageSources.VICTORY_TRUE);
    }

    /**
     * Ying Jie true damage: true but without the invulnerability-bypass tag, which the matrix
     * expects dragon shields to absorb; the assertion guards that fixture.
     */
    private static DamageSource shieldableTrueSource(GameTestHelper helper) {
        DamageSource source = typedSource(helper, ModDamageSources.YING_JIE_TRUE);
        helper.m_246336_(TrueDamageService.isTrueDamage(source)
                        && !source.m_269533_(DamageTypeTags.f_268738_),
                "The fixture exercises true damage that can reach the dragon shields");
        return source;
    }

    /**
     * Looks the damage type up in the test level's registry and builds a source with no attacker
     * or position.
     */
    private static DamageSource typedSource(
            GameTestHelper helper,
            ResourceKey<DamageType> type
    ) {
        return new DamageSource(
                helper.m_177100_().m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(type));
    }

    /**
     * A new fake player with a random UUID per call, so per-player maps never collide between
     * checks. It is placed at the centre of the test block at relative (1, 1, 1).
     */
    private static ServerPlayer testPlayer(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(
                helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "TrueDamageTest")
        ) {
            @Override
            public boolean m_6673_(DamageSource source) {
                return false; // Never invulnerable, so every hit reaches the damage path.
            }

            @Override
            public void m_6667_(DamageSource source) {
                throw new AssertionError("Unexpected player death");
            }
        };
        player.m_146884_(Vec3.m_82512_(helper.m_177449_(new BlockPos(1, 1, 1))));
        try {
            // Zeroes the server player's private spawn-protection counter, which would otherwise
            // absorb the first hits.
            var hiddenSpawnInvulnerability =
                    ServerPlayer.class.getDeclaredField("f_8921_");
            hiddenSpawnInvulnerability.setAccessible(true);
            hiddenSpawnInvulnerability.setInt(player, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Could not disable test player's spawn protection", e);
        }
        return player;
    }

    /**
     * Floats are compared with a 0.001 tolerance, since values such as 8.2875 and 0.9 × 15 come
     * from chained float multiplications.
     */
    private static void assertAmount(
            GameTestHelper helper,
            float expected,
            float actual,
            String description
    ) {
        helper.m_246336_(Math.abs(expected - actual) < 0.001F,
                description + ". Expected " + expected + ", got " + actual);
    }

    /**
     * Reads a JVM system property; without it set to true, every test here stops with an error
     * instead of touching shared server state.
     */
    private static void requireIsolatedServer() {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests"))
            throw new IllegalStateException("Use the isolated runGameTestServer task");
    }
}
