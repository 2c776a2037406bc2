/*
 * Each test drives one mod handler directly with hand-built entities and Forge events, then
 * asserts the resulting health, damage amount, cancellation flag or entity count. Every test first
 * calls isolated(), which aborts unless the fantasyweapons.baoshiGameTests system property is
 * true, so the suite runs only under a dedicated game-test server. Shared helpers create a fake
 * player with a random UUID, a search box around the test origin, punishment-squad skeletons
 * carrying persisted tags, and damage sources resolved from the level's damage-type registry. The
 * malice test restores the global malice level in a finally block, so later tests see the value it
 * found.
 */
package com.example.mymod.server;

import com.example.mymod.Divine.Azure.AerialCommandEffectHandler;
import com.example.mymod.Divine.Azure.ThunderAdmonitionEffectHandler;
import com.example.mymod.Divine.DivineBoots.DivineBootsEventHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.YingJieCombatHandler;
import com.example.mymod.dungeon.DungeonReturnArrival;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.PunishmentSquadHandler;
import com.example.mymod.kingarmor.iron_guard.KingdomIronGuardHandler;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class ReviewFixGameTests {
    /**
     * Key holding an absolute game-time deadline in a squad member's persistent data; the test
     * reads and writes it directly, so it must match the key the squad handler uses character for
     * character.
     */
    private static final String PUNISHMENT_EXPIRES_AT =
            "fantasyweapons:punishment_squad_expires_at";

    /**
     * Throws instead of returning, so starting the suite on an ordinary server fails loudly rather
     * than letting the tests mutate shared handler state.
     */
    private static void isolated() {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
    }

    /**
     * A fresh random UUID per call keeps players from different tests apart in any UUID-keyed
     * handler state.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        return new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Box around the test's origin block, grown by 6 blocks, wide enough to also count
     * reinforcements spawned beside the test zombie.
     */
    private static AABB area(GameTestHelper helper) {
        return new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(6.0D);
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 60)
    public static void reflectedThunderTridentLandsWithoutCrash(GameTestHelper helper) {
        isolated();
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(helper, "ReflectThrower");
        // The zombie becomes the spear's owner below while the fake player is the thrower,
        // reproducing a reflected throw.
        Zombie owner = helper.m_177176_(EntityType.f_20501_, new BlockPos(0, 1, 0));

        ThunderTridentEntity trident = new ThunderTridentEntity(level, player,
                new ItemStack(com.example.mymod.MyMod.THUNDER_TRIDENT.get()), false);
        Vec3 landing = Vec3.m_82512_(
                helper.m_177449_(new BlockPos(2, 4, 2)));
        // Starts the spear above structure block (2, 4, 2) with pitch 90, pointing straight down.
        trident.m_7678_(landing.f_82479_, landing.f_82480_, landing.f_82481_, 0.0F, 90.0F);
        trident.m_5602_(owner);
        // A preset age and a downward velocity make the spear behave as if it is already
        // mid-flight on its first tick.
        trident.f_19797_ = 40;
        trident.m_20334_(0.0D, -1.2D, 0.0D);
        level.m_7967_(trident);

        // After 30 ticks any of these shows the spear kept ticking to a stop: removed, grounded,
        // nearly still (squared speed under 0.001), or more than one block below its start.
        helper.m_177306_(30L, () -> {
            helper.m_246336_(trident.m_213877_() || trident.m_20096_()
                            || trident.m_20184_().m_82556_() < 0.001D
                            || trident.m_20186_() < landing.f_82480_ - 1.0D,
                    "reflected spear should have flown and landed without the server crashing");
            // Discarded explicitly so it cannot outlive the test.
            trident.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void worldMaliceRollsOnlyOnFirstSpawn(GameTestHelper helper) {
        isolated();
        // Saved so the finally block can put the global malice level back whatever the test's
        // outcome.
        int previous = WorldMaliceHandler.getCurrentMaliceLevel();
        // A nonzero level makes the first-spawn roll apply health buffs and reinforcements.
        WorldMaliceHandler.setCurrentMaliceLevel(5);
        try {
            AABB box = area(helper);
            Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
            int afterFirstSpawn = helper.m_177100_().m_45976_(Zombie.class, box).size();
            // At least 2 zombies means the spawned one plus at least one reinforcement.
            helper.m_246336_(afterFirstSpawn >= 2,
                    "first spawn should apply malice and add a reinforcement "
                            + "(malice path inactive here?) count=" + afterFirstSpawn);
            // 20 is the vanilla zombie's max health, so anything higher shows the buff was
            // applied.
            helper.m_246336_(zombie.m_21233_() > 20.0F, "malice should raise max health on first spawn");

            // A wound of 5 that a second buff roll would overwrite by resetting health.
            zombie.m_21153_(5.0F);
            // The third argument marks the join as loaded from disk; firing it twice simulates
            // repeated chunk reloads, which the handler must treat as already rolled.
            WorldMaliceHandler.onEntitySpawn(new EntityJoinLevelEvent(zombie, helper.m_177100_(), true));
            WorldMaliceHandler.onEntitySpawn(new EntityJoinLevelEvent(zombie, helper.m_177100_(), true));
            int afterReload = helper.m_177100_().m_45976_(Zombie.class, box).size();
            helper.m_246336_(zombie.m_21223_() == 5.0F,
                    "reload must keep the wound, got " + zombie.m_21223_());
            helper.m_246336_(afterReload == afterFirstSpawn,
                    "reload must not reinforce again: " + afterFirstSpawn
                            + " -> " + afterReload);

            helper.m_177100_().m_45976_(Zombie.class, box).forEach(entity -> entity.m_146870_());
            helper.m_177412_();
        } finally {
            WorldMaliceHandler.setCurrentMaliceLevel(previous);
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void punishmentSquadDeadlineSurvivesReload(GameTestHelper helper) {
        isolated();
        ServerLevel level = helper.m_177100_();
        // Deadlines are compared against this level's game time, in ticks.
        long now = level.m_46467_();

        // A deadline one tick in the past must cancel the join, so the expired soldier never
        // re-enters the world.
        Skeleton expired = squad(level, now - 1L);
        EntityJoinLevelEvent expiredJoin = new EntityJoinLevelEvent(expired, level, true);
        PunishmentSquadHandler.onEntityJoinLevel(expiredJoin);
        helper.m_246336_(expiredJoin.isCanceled(), "an expired soldier must not rejoin the world");

        // A deadline 500 ticks ahead must be kept unchanged, not refreshed.
        Skeleton active = squad(level, now + 500L);
        EntityJoinLevelEvent activeJoin = new EntityJoinLevelEvent(active, level, true);
        PunishmentSquadHandler.onEntityJoinLevel(activeJoin);
        helper.m_246336_(!activeJoin.isCanceled(), "a soldier inside its time must rejoin");
        helper.m_246336_(active.getPersistentData().m_128454_(PUNISHMENT_EXPIRES_AT)
                == now + 500L, "reload keeps the saved deadline");

        // Data saved without a deadline receives a fresh ten-minute lifetime.
        Skeleton legacy = squad(level, 0L);
        EntityJoinLevelEvent legacyJoin = new EntityJoinLevelEvent(legacy, level, true);
        PunishmentSquadHandler.onEntityJoinLevel(legacyJoin);
        long assigned = legacy.getPersistentData().m_128454_(PUNISHMENT_EXPIRES_AT);
        // 12000 ticks is ten minutes at 20 ticks per second, counted from the current game time.
        helper.m_246336_(!legacyJoin.isCanceled() && assigned == now + 12000L,
                "a soldier saved without a deadline gets ten minutes from now, got "
                        + (assigned - now));
        helper.m_177412_();
    }

    /**
     * Builds an unspawned skeleton tagged as a squad member with a random owner; the test passes
     * it to the handler through a join event itself.
     */
    private static Skeleton squad(ServerLevel level, long expiresAt) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
        CompoundTag tag = skeleton.getPersistentData();
        tag.m_128379_("IsPunishmentSquad", true);
        tag.m_128362_("OwnerUUID", UUID.randomUUID());
        // A zero deadline omits the key entirely, producing data with no stored deadline.
        if (expiresAt != 0L) {
            tag.m_128356_(PUNISHMENT_EXPIRES_AT, expiresAt);
        }
        return skeleton;
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void prisonerBootsHealOncePerInterval(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "BootsAudit");
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        player.m_6853_(true);
        player.m_21153_(10.0F);

        // Each iteration sends a START phase at tick count n and an END phase at n + 1, matching
        // how the counter advances between the two phases; healing on both phases would give 14
        // instead of 12.
        for (int tick = 0; tick < 100; tick++) {
            player.f_19797_ = tick;
            DivineBootsEventHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.START, player));
            player.f_19797_ = tick + 1;
            DivineBootsEventHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
        }

        // Starting from 10, exactly 12 means one heal per interval across the 100 ticks.
        helper.m_246336_(player.m_21223_() == 12.0F,
                "100 ticks should heal exactly 2 (ticks 50 and 100), got "
                        + (player.m_21223_() - 10.0F));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void deniedReturnIsNotCommitted(GameTestHelper helper) {
        isolated();
        ServerLevel overworld = helper.m_177100_();
        // Travel is refused by the listener below, so the nether level only serves as a real
        // destination.
        ServerLevel nether = overworld.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(nether != null, "test server has a nether");
        FakePlayer player = player(helper, "ReturnAudit");
        Vec3 source = Vec3.m_82539_(helper.m_177449_(new BlockPos(1, 1, 1)));
        player.m_6027_(source.f_82479_, source.f_82480_, source.f_82481_);
        UUID uuid = player.m_20148_();

        // Simulates another listener cancelling this player's travel.
        Consumer<EntityTravelToDimensionEvent> refuse = event -> {
            if (event.getEntity().m_20148_().equals(uuid)) {
                event.setCanceled(true);
            }
        };
        // Registered on the global bus and unregistered in finally, so the veto cannot leak into
        // later tests.
        MinecraftForge.EVENT_BUS.addListener(refuse);
        try {
            // The one-shot travel authorisation set that transfer must leave empty whether or not
            // travel succeeds.
            Set<UUID> pending = new HashSet<>();
            boolean returned = DungeonReturnArrival.transfer(player, nether,
                    new Vec3(0.5D, 70.0D, 0.5D), 0.0F, 0.0F, pending);
            helper.m_246336_(!returned, "a refused cross-dimension return must report RETRY");
            helper.m_246336_(player.m_284548_() == overworld,
                    "the refused traveller stays where they were");
            helper.m_246336_(pending.isEmpty(), "the one-shot authorization is always withdrawn");
            // With a false arrival, commitIfArrived must return RETRY without running the
            // callback; the callback throws to prove it was never invoked.
            helper.m_246336_(DungeonReturnArrival.commitIfArrived(returned,
                            () -> { throw new AssertionError("anchor must not be cleared on a refused return"); })
                            == DungeonReturnArrival.Result.RETRY,
                    "commit is withheld");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(refuse);
        }
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void azureGuardsKeepGroundAndLightningConditions(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "AzureAudit");
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));

        LivingHurtEvent grounded = new LivingHurtEvent(player,
                player.m_269291_().m_269264_(), 40.0F);
        AerialCommandEffectHandler.onLivingHurt(grounded);
        // 40 to 36 is a 10 percent reduction for a grounded wearer.
        assertAmount(helper, 36.0F, grounded.getAmount(), "grounded Azure wearer");

        // Setting the abilities flag puts the wearer outside the general guard's grounded
        // condition, so the amount stays at 40.
        player.m_150110_().f_35935_ = true;
        LivingHurtEvent flying = new LivingHurtEvent(player,
                player.m_269291_().m_269264_(), 40.0F);
        AerialCommandEffectHandler.onLivingHurt(flying);
        assertAmount(helper, 40.0F, flying.getAmount(), "flying is outside Azure's general guard");

        LivingHurtEvent lightning = new LivingHurtEvent(player,
                player.m_269291_().m_269548_(), 40.0F);
        ThunderAdmonitionEffectHandler.onLivingHurt(lightning);
        // 40 to 10 is a 0.25 multiplier specific to lightning damage.
        assertAmount(helper, 10.0F, lightning.getAmount(),
                "lightning keeps the specialised multiplier");

        // Wraps the toll damage type but additionally reports membership in one vanilla
        // damage-type tag, so the lightning handler must leave the amount at 40.
        DamageSource unmitigable = new DamageSource(damageSource(helper,
                ModDamageSources.OCHOKOCHI_TOLL).m_269150_()) {
            @Override
            public boolean m_269533_(TagKey<DamageType> tag) {
                return tag.equals(DamageTypeTags.f_268725_) || super.m_269533_(tag);
            }
        };
        LivingHurtEvent bypass = new LivingHurtEvent(player, unmitigable, 40.0F);
        ThunderAdmonitionEffectHandler.onLivingHurt(bypass);
        assertAmount(helper, 40.0F, bypass.getAmount(), "unmitigable source wins over lightning guard");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void ironGuardKeepsBothMultipliersInOrder(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "IronGuardAudit");
        player.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET,
                new ItemStack(MyMod.KINGDOM_IRON_GUARD_BOOTS.get()));
        player.m_20260_(true);
        player.m_20124_(Pose.CROUCHING);

        LivingHurtEvent fire = new LivingHurtEvent(player,
                player.m_269291_().m_269387_(), 87.45F);
        KingdomIronGuardHandler.onDamage(fire);
        // 87.45 to 22.29975 is an overall factor of 0.255; assertAmount compares bits, so
        // multiplying in a different order could round to a different float and fail.
        assertAmount(helper, 22.29975F, fire.getAmount(), "guard first and fire protection second");

        LivingHurtEvent toll = new LivingHurtEvent(player,
                damageSource(helper, ModDamageSources.OCHOKOCHI_TOLL), 87.45F);
        KingdomIronGuardHandler.onDamage(toll);
        // The toll source must pass through at its full 87.45.
        assertAmount(helper, 87.45F, toll.getAmount(), "the iron guard leaves the actual toll alone");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void yuhuaKeepsTrueUnmitigableAndCancelledDamage(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "YuhuaAudit");
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.YING_JIE.get()));
        // Health at exactly half of max selects the half-health branch, which takes 40 down to 36.
        player.m_21153_(player.m_21233_() * 0.5F);

        LivingDamageEvent halfHealth = new LivingDamageEvent(player,
                player.m_269291_().m_269264_(), 40.0F);
        YingJieCombatHandler.onPlayerDamaged(halfHealth);
        assertAmount(helper, 36.0F, halfHealth.getAmount(), "Yuhua at half health");

        LivingDamageEvent trueDamage = new LivingDamageEvent(player,
                damageSource(helper, ModDamageSources.TIANSHU_TRUE), 40.0F);
        YingJieCombatHandler.onPlayerDamaged(trueDamage);
        assertAmount(helper, 40.0F, trueDamage.getAmount(),
                "true damage other than Celestial Judgment");

        LivingDamageEvent toll = new LivingDamageEvent(player,
                damageSource(helper, ModDamageSources.OCHOKOCHI_TOLL), 40.0F);
        YingJieCombatHandler.onPlayerDamaged(toll);
        assertAmount(helper, 40.0F, toll.getAmount(), "unmitigable damage");

        LivingDamageEvent cancelled = new LivingDamageEvent(player,
                player.m_269291_().m_269264_(), 40.0F);
        // Cancelled before the handler runs; the amount must stay untouched.
        cancelled.setCanceled(true);
        YingJieCombatHandler.onPlayerDamaged(cancelled);
        assertAmount(helper, 40.0F, cancelled.getAmount(), "cancelled damage");
        helper.m_177412_();
    }

    /**
     * Compares raw float bits rather than using ==, so 0.0 and -0.0 count as different and a NaN
     * matches only a NaN.
     */
    private static void assertAmount(GameTestHelper helper, float expected,
                                     float actual, String label) {
        helper.m_246336_(Float.floatToIntBits(expected) == Float.floatToIntBits(actual),
                label + ": expected " + expected + ", got " + actual);
    }

    /**
     * Resolves the damage type through this level's registry access, so damage sources see the
     * types registered on the running server.
     */
    private static DamageSource damageSource(GameTestHelper helper,
                                             ResourceKey<DamageType> key) {
        Registry<DamageType> registry = helper.m_177100_().m_9598_()
                .m_175515_(Registries.f_268580_);
        return new DamageSource(registry.m_246971_(key));
    }
}
