/*
 * Game tests for cooldowns that used to live as absolute tick deadlines in a player's persistent
 * NBT and are now held in a player-data capability. The helpers at the bottom build isolated
 * players, round-trip them through entity NBT, and fire the mod's login, respawn and clone paths.
 * Each test writes old keys, drives one or more of these migration entry points, and then checks
 * that the capability holds the same absolute deadline and that the old key is gone. Later tests
 * check that ability handlers, the Kersain rewind and the vanilla item-cooldown mirror all read
 * and write that same capability deadline.
 */
package com.example.mymod.playerdata;

import com.example.mymod.MyMod;
import com.example.mymod.cloak.PhantomCloakHandler;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingProtectionHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.LegionChampionArts;
import com.example.mymod.kingarmor.legion.ability.YueshenUltimateCoordinator;
import com.example.mymod.kingarmor.relic.BlazingSunCooldown;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.shield.KersainCooldowns;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class PersistedCooldownGameTests {
	/**
	 * Old persistent-data key for the chestplate deadline; its value is an absolute game tick, not
	 * a remaining duration.
	 */
	private static final String LEGACY = "UnyieldingChestplateCooldown";

	/**
	 * Holds only static tests, so it is never instantiated.
	 */
	private PersistedCooldownGameTests() {
	}

	/** The authoritative capability survives a forced save/load and is not replaced by an older replay. */
	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void oldCooldownImportsOnceAndExpiredCooldownIsDiscarded(GameTestHelper helper) {
		ServerPlayer player = player(helper, "OldCooldown");
		// Every deadline below is written as now plus an offset, so the asserts hold whatever the
		// current level time is.
		long now = player.m_9236_().m_46467_();
		player.getPersistentData().m_128356_(LEGACY, now + 600L);
		// The reload writes the old key into NBT and reads it back, so the import must work on a
		// freshly loaded player.
		player = reload(helper, player);
		login(player);
		helper.m_246336_(deadline(player) == now + 600L, "Login imports the old saved deadline");
		helper.m_246336_(!player.getPersistentData().m_128441_(LEGACY), "Migration consumes the old key");
		// A newer old-style value is planted after migration; the two logins check that the
		// capability is authoritative and the stray key is only removed, not imported.
		player.getPersistentData().m_128356_(LEGACY, now + 900L);
		login(player);
		login(player);
		helper.m_246336_(deadline(player) == now + 600L && !player.getPersistentData().m_128441_(LEGACY),
				"Repeated attempts preserve the authoritative timer and consume a stale key");

		ServerPlayer expired = player(helper, "ExpiredCooldown");
		// A deadline equal to the current tick counts as expired: login drops it, leaving the
		// capability at 0, instead of importing a cooldown with zero ticks left.
		expired.getPersistentData().m_128356_(LEGACY, now);
		login(expired);
		helper.m_246336_(deadline(expired) == 0L && !expired.getPersistentData().m_128441_(LEGACY),
				"An old cooldown at its deadline is expired and is not imported");
		helper.m_177412_();
	}

	/** The Forge fallback importer must run before the capability is copied. */
	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void deathCloneKeepsCurrentAndNotYetMigratedCooldowns(GameTestHelper helper) {
		ServerPlayer player = player(helper, "DeathCooldown");
		long now = player.m_9236_().m_46467_();
		player.getPersistentData().m_128356_(LEGACY, now + 400L);
		// The clone has the same profile, and copyFrom with false follows the death path, so the
		// migration has to happen during the copy itself without any login.
		ServerPlayer clone = new FakePlayer(helper.m_177100_(), player.m_36316_());
		clone.m_9015_(player, false);
		helper.m_246336_(deadline(clone) == now + 400L,
				"The Forge death clone imports before copying the capability");
		helper.m_246336_(!player.getPersistentData().m_128441_(LEGACY),
				"The clone fallback consumes the original key");

		// A second death checks that an already-migrated deadline is copied unchanged rather than
		// being shifted or imported again.
		ServerPlayer nextClone = new FakePlayer(helper.m_177100_(), clone.m_36316_());
		nextClone.m_9015_(clone, false);
		helper.m_246336_(deadline(nextClone) == now + 400L,
				"The next death copies the same absolute deadline");
		equip(nextClone);
		// Damage is set 10 above current health, so the hit is lethal; an unchanged return value
		// from onLivingDamage shows the chestplate did not step in while its cooldown was active.
		float damage = nextClone.m_21223_() + 10.0F;
		helper.m_246336_(ForgeHooks.onLivingDamage(nextClone, nextClone.m_269291_().m_269264_(), damage) == damage,
				"The chestplate cannot save the respawned player before that deadline");
		helper.m_177412_();
	}

	/** The absolute deadline is also the cache used by existing cooldown checks and Kersain rewind. */
	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void kersainRewindSurvivesSaveAndLogin(GameTestHelper helper) {
		ServerPlayer player = player(helper, "RewindCooldown");
		equip(player);
		long now = player.m_9236_().m_46467_();
		player.getPersistentData().m_128356_(LEGACY, now + 600L);
		login(player);

		// A 0.10 rewind of the 600 remaining ticks removes 60, so the deadline moves from now+600
		// to now+540.
		helper.m_246336_(KersainCooldowns.rewind(player, 0.10), "Kersain rewinds the equipped chestplate");
		helper.m_246336_(deadline(player) == now + 540L,
				"Kersain changes the same deadline checked by the effect");
		// The old key is planted again with the longer value so the reload and login can show it
		// does not undo the shortened deadline.
		player.getPersistentData().m_128356_(LEGACY, now + 600L);
		player = reload(helper, player);
		login(player);
		helper.m_246336_(deadline(player) == now + 540L && !player.getPersistentData().m_128441_(LEGACY),
				"Save, load and login preserve the shortened deadline and reject the stale value");
		// collect reports remaining ticks computed from the capability deadline; 540 here shows
		// that the relog kept the rewound value.
		helper.m_246336_(KersainCooldowns.collect(player).stream().anyMatch(
				entry -> entry.key().equals("unyielding.save") && entry.remaining() == 540L),
				"Kersain sees the remaining cooldown after relogging");
		helper.m_177412_();
	}

	/** Both cloak cooldowns must migrate on login and Forge death-clone fallback. */
	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void cloakImportsBothCooldownsAndKeepsThemOnDeath(GameTestHelper helper) {
		// Passes both cloak keys so the shared helper checks each one through login and through
		// death cloning.
		checkLegacyTimers(helper, "Cloak", "mymod:cloak_cd_a", "mymod:cloak_cd_b");
		helper.m_177412_();
	}

	/** Kersain reads absolute deadlines; a sixth attunement clears both durable values. */
	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void cloakRewindAndSixthAttunementUseSavedTimers(GameTestHelper helper) {
		ServerPlayer player = player(helper, "CloakReset");
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.PHANTOM_CLOAK.get()));
		long now = player.m_9236_().m_46467_();
		// Two different deadlines let the assertions tell the entries apart: the first reports 200
		// remaining ticks and the second 400.
		player.getPersistentData().m_128356_("mymod:cloak_cd_a", now + 200L);
		player.getPersistentData().m_128356_("mymod:cloak_cd_b", now + 400L);
		login(player);
		List<KersainCooldowns.Entry> entries = KersainCooldowns.collect(player);
		helper.m_246336_(entries.size() == 2
				&& entries.get(0).remaining() == 200L
				&& entries.get(1).remaining() == 400L, "Kersain sees each cloak cooldown once");
		// Reducing only the first entry by 0.25 takes 50 of its 200 ticks, leaving a deadline of
		// now+150 while the second stays at now+400.
		entries.get(0).reduce(0.25);
		helper.m_246336_(PersistedCooldowns.deadline(player, "mymod:cloak_cd_a") == now + 150L
				&& PersistedCooldowns.deadline(player, "mymod:cloak_cd_b") == now + 400L,
				"Kersain shortens only the selected cooldown");

		// Attunement level 6 is the condition under which the kill below resets both cloak
		// cooldowns.
		PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel(
				"fantasyweapons:phantom_cloak", 6), false);
		// These two keys put the player into a cloak stance, which isStance confirms before the
		// strike is made.
		player.getPersistentData().m_128356_("mymod:cloak_stance_end", now + 160L);
		player.getPersistentData().m_128405_("fantasyweapons:cloak_stance_serial", 1);
		Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
		helper.m_246336_(PhantomCloakHandler.isInStance(player),
				"The lethal strike is made from a cloak stance");
		// 100 damage from the player as source makes the kill count as a player kill for the
		// attunement reset.
		zombie.m_6469_(player.m_269291_().m_269075_(player), 100.0F);
		helper.m_246336_(zombie.m_21224_(), "The sixth attunement earns a real kill");
		player = reload(helper, player);
		login(player);
		// After reload and login, both deadlines equal the current tick and neither old key is
		// back, so Kersain finds no active cooldown.
		for (String key : new String[] {"mymod:cloak_cd_a", "mymod:cloak_cd_b"}) {
			helper.m_246336_(PersistedCooldowns.deadline(player, key) == now
							&& !player.getPersistentData().m_128441_(key),
					"The sixth attunement reset survives relogging for " + key);
		}
		helper.m_246336_(KersainCooldowns.collect(player).isEmpty(), "Neither cloak cooldown is active");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void protectiveLeapImportsPlayerCooldownAndKeepsItOnDeath(GameTestHelper helper) {
		// checkLegacyTimers returns the login-restored player, whose leap deadline was migrated to
		// now+100.
		ServerPlayer player = checkLegacyTimers(helper, "Leap", "mymod:protective_leap_cooldown");
		long now = player.m_9236_().m_46467_();
		Skeleton guard = helper.m_177176_(EntityType.f_20524_, new BlockPos(1, 1, 1));
		Zombie attacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(2, 1, 1));
		// The player stands on the guard, and the flags and OwnerUUID mark the skeleton as this
		// player's guard leader; refresh registers it with the tracker.
		player.m_6034_(guard.m_20185_(), guard.m_20186_(), guard.m_20189_());
		guard.getPersistentData().m_128379_("IsKingGuard", true);
		guard.getPersistentData().m_128379_("IsGuardLeader", true);
		guard.getPersistentData().m_128362_("OwnerUUID", player.m_20148_());
		KingGuardTracker.refresh(guard);
		LivingHurtEvent hurt = new LivingHurtEvent(player,
				attacker.m_269291_().m_269333_(attacker), 4.0F);

		// While the owner deadline is still now+100 the handler must leave it untouched, showing
		// no leap happened.
		KingProtectionHandler.onKingHurt(hurt);
		helper.m_246336_(PersistedCooldowns.deadline(player, "mymod:protective_leap_cooldown") == now + 100L,
				"The guard does not leap while the restored player cooldown is active");
		// Setting the deadline to the current tick makes it ready; the next hurt triggers a leap,
		// which writes now+300, a 300-tick owner cooldown.
		PersistedCooldowns.setDeadline(player, "mymod:protective_leap_cooldown", now);
		KingProtectionHandler.onKingHurt(hurt);
		helper.m_246336_(PersistedCooldowns.deadline(player, "mymod:protective_leap_cooldown") == now + 300L,
				"A successful leap refreshes the owner's timer");
		// The guard keeps a separate relative countdown in its own NBT, set to 100 by the leap.
		helper.m_246336_(guard.getPersistentData().m_128451_("mymod:leap_cooldown") == 100,
				"The NPC still records its own leap cadence");
		// The guard is removed so it does not outlive the test.
		guard.m_146870_();
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void fullMoonImportsCooldownAndKeepsItOnDeath(GameTestHelper helper) {
		ServerPlayer player = checkLegacyTimers(helper, "FullMoon", "fantasyweapons:legion_full_moon_ready_at");
		long now = player.m_9236_().m_46467_();
		// Right after migration the deadline is now+100, so the full moon is not ready; refundMoon
		// clears it.
		helper.m_246336_(!LegionChampionArts.moonReady(player), "The restored deadline blocks full moon");
		LegionChampionArts.refundMoon(player);
		helper.m_246336_(LegionChampionArts.moonReady(player), "Refund clears the full moon timer");
		// Promising the moon at now+40 yields a deadline of now+840, that is 800 ticks after the
		// promised time.
		LegionChampionArts.promiseMoon(player, now + 40L);
		helper.m_246336_(!LegionChampionArts.moonReady(player)
				&& PersistedCooldowns.deadline(player, "fantasyweapons:legion_full_moon_ready_at") == now + 840L,
				"The promise includes its original lead time");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void yueshenImportsCooldownAndKeepsItOnDeath(GameTestHelper helper) {
		ServerPlayer player = checkLegacyTimers(helper, "Yueshen", "fantasyweapons:yueshen_ultimate_ready_at");
		long now = player.m_9236_().m_46467_();
		Skeleton subordinate = helper.m_177176_(EntityType.f_20524_, new BlockPos(1, 1, 1));
		// The migrated deadline of now+100 makes tryBegin refuse the ward.
		helper.m_246336_(!YueshenUltimateCoordinator.tryBegin(player, subordinate),
				"The restored deadline blocks the ward");
		PersistedCooldowns.setDeadline(player, "fantasyweapons:yueshen_ultimate_ready_at", now);
		// Once ready, a successful begin writes a 600-tick cooldown, giving now+600.
		helper.m_246336_(YueshenUltimateCoordinator.tryBegin(player, subordinate)
						&& PersistedCooldowns.deadline(player, "fantasyweapons:yueshen_ultimate_ready_at")
						== now + 600L,
				"Beginning the ward writes the existing 600-tick cooldown");
		// Even with the deadline forced back to ready, isReady stays false while this player's
		// ward is still running; finally makes sure finish releases it even if an assert fails.
		try {
			PersistedCooldowns.setDeadline(player, "fantasyweapons:yueshen_ultimate_ready_at", now);
			helper.m_246336_(!YueshenUltimateCoordinator.isReady(player),
					"The active commander also blocks new requests");
		} finally {
			YueshenUltimateCoordinator.finish(player.m_20148_(), subordinate.m_20148_());
		}
		helper.m_246336_(YueshenUltimateCoordinator.isReady(player), "Finishing releases the commander");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void ironCavalryImportsCooldownAndKeepsItsMirrorOnDeath(GameTestHelper helper) {
		ServerPlayer player = checkLegacyTimers(helper, "IronRider", "fantasyweapons:iron_cavalry_ready_at");
		Item blazingSun = MyMod.BLAZING_SUN.get();
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(blazingSun));
		// The deadline is checked before anything else, so a migrated now+100 blocks the start
		// with Blazing Sun in hand.
		helper.m_246336_(!IronCavalryHandler.tryStartPlayer(player),
				"Iron Cavalry checks the deadline before restoring vanilla");
		// Respawn should rebuild the vanilla item cooldown from the capability, so the mirror must
		// show the same 100 ticks.
		PlayerDataEvents.ForgeEvents.onRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
		checkBlazingSunMirror(helper, player, 100);
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void mountedLockImportsCooldownAndKeepsItOnDeath(GameTestHelper helper) {
		ServerPlayer player = checkLegacyTimers(helper, "MountedLock", "fantasyweapons:mounted_ultimate_shared_ready_at");
		long now = player.m_9236_().m_46467_();
		helper.m_246336_(!MountedUltimateLock.isReady(player), "The restored shared lock blocks new casts");
		// markFinished on a player starts the shared lock at now+100 in the capability and does
		// not bring back the old persistent key.
		MountedUltimateLock.markFinished(player);
		helper.m_246336_(PersistedCooldowns.deadline(player, "fantasyweapons:mounted_ultimate_shared_ready_at")
						== now + 100L
						&& !player.getPersistentData().m_128441_("fantasyweapons:mounted_ultimate_shared_ready_at"),
				"Player release still gives 100 ticks through the capability");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void npcIronCavalryKeepsLegacyIntervals(GameTestHelper helper) {
		// NPC path: the guard keeps its timers in its own persistent data, not in any player
		// capability.
		Skeleton guard = helper.m_177176_(EntityType.f_20524_, new BlockPos(1, 1, 1));
		Zombie target = helper.m_177176_(EntityType.f_20501_, new BlockPos(2, 1, 1));
		CompoundTag data = guard.getPersistentData();
		data.m_128379_("IsKingGuard", true);
		data.m_128379_("IsGuardLeader", true);
		data.m_128359_("LegionType", "jinjun");
		data.m_128362_("OwnerUUID", UUID.randomUUID());
		long now = guard.m_9236_().m_46467_();
		// The first readiness check schedules a random first wait, which must fall between 100 and
		// 360 ticks.
		helper.m_246336_(!IronCavalryHandler.isReadyForLegion(guard), "The NPC schedules its first wait");
		long firstWait = data.m_128454_("fantasyweapons:iron_cavalry_ready_at") - now;
		helper.m_246336_(firstWait >= 100L && firstWait <= 360L,
				"The first wait keeps its existing random range");
		// Setting the entity deadline to the current tick makes the commander ready for the cast
		// below.
		data.m_128356_("fantasyweapons:iron_cavalry_ready_at", now);
		helper.m_246336_(IronCavalryHandler.tryStartLegion(guard, target),
				"The ready commander can start Iron Cavalry");
		try {
			// The cast schedules the next start between 480 and 720 ticks ahead; onDeath in
			// finally ends the cast even if the assert fails.
			long castWait = data.m_128454_("fantasyweapons:iron_cavalry_ready_at") - now;
			helper.m_246336_(castWait >= 480L && castWait <= 720L,
					"The cast keeps the NPC cooldown and jitter");
		} finally {
			IronCavalryHandler.onDeath(new LivingDeathEvent(guard,
					guard.m_269291_().m_269264_()));
		}
		// Ending the cast through death puts the shared mounted lock on the entity, 60 to 160
		// ticks ahead.
		long sharedWait = data.m_128454_("fantasyweapons:mounted_ultimate_shared_ready_at") - now;
		helper.m_246336_(sharedWait >= 60L
				&& sharedWait <= 160L
				&& !MountedUltimateLock.isReady(guard),
				"The NPC shared recovery also remains on the entity with its original random interval");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
	public static void ironAndMeteorShareOneBlazingSunDeadline(GameTestHelper helper) {
		// A 3x3 floor at y 0 gives the player something to stand on and aim at while facing
		// straight down.
		for (int x = 0; x < 3; x++) {
			for (int z = 0; z < 3; z++) {
				helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
			}
		}
		ServerPlayer player = player(helper, "BlazingSun");
		ItemStack sun = new ItemStack(MyMod.BLAZING_SUN.get());
		Vec3 look = helper.m_177227_(new Vec3(1.5, 1.1, 1.5));
		player.m_7678_(look.f_82479_, look.f_82480_, look.f_82481_, 0.0F, 90.0F);
		player.m_21008_(InteractionHand.MAIN_HAND, sun);
		// The player is added to the level so the ability handlers can act on it as a live entity.
		helper.m_177100_().m_8834_(player);
		try {
			helper.m_246336_(IronCavalryHandler.tryStartPlayer(player), "The player can start Iron Cavalry");
			checkBlazingSunMirror(helper, player, 500);
			List<KersainCooldowns.Entry> cooldowns = KersainCooldowns.collect(player);
			helper.m_246336_(cooldowns.size() == 1 && cooldowns.get(0).remaining() == 500L,
					"Kersain sees only one Blazing Sun cooldown");
			// Reducing the only entry by 0.25 takes 125 of 500 ticks, so both the capability
			// deadline and the vanilla mirror must show 375.
			cooldowns.get(0).reduce(0.25);
			checkBlazingSunMirror(helper, player, 375);
		} finally {
			// Ending the ride and discarding the entity happen in finally so a failed assert does
			// not leave the player in the level.
			IronCavalryHandler.onDeath(new LivingDeathEvent(player,
					player.m_269291_().m_269264_()));
			helper.m_177100_().m_143261_(player, Entity.RemovalReason.DISCARDED);
		}

		ServerPlayer clone = new FakePlayer(helper.m_177100_(), player.m_36316_());
		clone.m_9015_(player, false);
		clone.m_7678_(look.f_82479_, look.f_82480_, look.f_82481_, 0.0F, 90.0F);
		clone.m_21008_(InteractionHand.MAIN_HAND, sun);
		// The death clone respawns with 375 remaining, showing the deadline moved with the
		// capability and the mirror was rebuilt from it.
		PlayerDataEvents.ForgeEvents.onRespawn(new PlayerEvent.PlayerRespawnEvent(clone, false));
		checkBlazingSunMirror(helper, clone, 375);
		// Clearing the shared lock and the vanilla cooldown entry leaves only the Blazing Sun
		// deadline, which must still block Meteor Fall on its own.
		PersistedCooldowns.setDeadline(clone, "fantasyweapons:mounted_ultimate_shared_ready_at", 0L);
		clone.m_36335_().m_41527_(sun.m_41720_());
		helper.m_246336_(!PlayerMeteorFallHandler.tryStart(clone, sun),
				"The saved Iron Cavalry cooldown blocks Meteor Fall even without a vanilla entry");
		// Resetting to 0 makes Blazing Sun ready; starting Meteor Fall then writes the same
		// 500-tick deadline that Iron Cavalry uses.
		BlazingSunCooldown.reset(clone, 0);
		helper.m_246336_(PlayerMeteorFallHandler.tryStart(clone, sun), "Meteor Fall can start when Blazing Sun is ready");
		checkBlazingSunMirror(helper, clone, 500);
		// Logging out during Meteor Fall refunds the cast, clearing both the capability deadline
		// and the vanilla cooldown.
		PlayerMeteorFallHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(clone));
		helper.m_246336_(PersistedCooldowns.deadline(clone, "fantasyweapons:iron_cavalry_ready_at") == 0L
				&& !BlazingSunCooldown.isActive(clone), "Meteor Fall's early refund clears the saved deadline and vanilla mirror");
		helper.m_246336_(PlayerMeteorFallHandler.tryStart(clone, sun), "The refunded cast can be retried");
		// Health is set to zero before onDeath so the death handler acts on a dead player; the
		// next clone must still carry the 500-tick deadline.
		clone.m_21153_(0.0F);
		PlayerMeteorFallHandler.onDeath(new LivingDeathEvent(clone, clone.m_269291_().m_269264_()));
		ServerPlayer nextClone = new FakePlayer(helper.m_177100_(), clone.m_36316_());
		nextClone.m_9015_(clone, false);
		nextClone.m_21008_(InteractionHand.MAIN_HAND, sun);
		PlayerDataEvents.ForgeEvents.onRespawn(new PlayerEvent.PlayerRespawnEvent(nextClone, false));
		checkBlazingSunMirror(helper, nextClone, 500);
		helper.m_246336_(!IronCavalryHandler.tryStartPlayer(nextClone),
				"Meteor Fall's deadline still blocks Iron Cavalry");
		helper.m_177412_();
	}

	/**
	 * Checks the capability deadline and the vanilla item cooldown together, so both must agree on
	 * the remaining ticks.
	 */
	private static void checkBlazingSunMirror(GameTestHelper helper, ServerPlayer player, int remainingTicks) {
		long now = player.m_9236_().m_46467_();
		helper.m_246336_(PersistedCooldowns.deadline(player, "fantasyweapons:iron_cavalry_ready_at")
						== now + remainingTicks,
				"The persisted Blazing Sun deadline matches the expected remaining ticks");
		Item item = MyMod.BLAZING_SUN.get();
		// The cooldown fraction looked up remainingTicks-1 ahead must still be above zero and the
		// one looked up remainingTicks ahead must be zero; with 500 that means 499 is still
		// cooling and 500 is done.
		helper.m_246336_(player.m_36335_().m_41521_(item, remainingTicks - 1) > 0.0F
						&& player.m_36335_().m_41521_(item, remainingTicks) == 0.0F,
				"The vanilla mirror expires in exactly the same number of ticks");
	}

	/**
	 * Runs both migration entry points for each given key and returns the login-migrated player
	 * after one more death copy.
	 */
	private static ServerPlayer checkLegacyTimers(GameTestHelper helper,
														String name,
														String... deadlineTags) {
		ServerPlayer player = player(helper, name + "Login");
		ServerPlayer clone = player(helper, name + "Clone");
		long now = player.m_9236_().m_46467_();
		for (int i = 0; i < deadlineTags.length; i++) {
			// Login values start at now+100 and clone values at now+200, each raised by the key's
			// index, so every key and path has its own number; for two keys the login values are
			// now+100 and now+101.
			player.getPersistentData().m_128356_(deadlineTags[i], now + 100L + i);
			clone.getPersistentData().m_128356_(deadlineTags[i], now + 200L + i);
		}
		// Login path: reload, login, then a death copy, which must keep the imported value.
		ServerPlayer fromLogin = reload(helper, player);
		login(fromLogin);
		ServerPlayer loginRestore = new FakePlayer(helper.m_177100_(), player.m_36316_());
		loginRestore.m_9015_(fromLogin, false);
		// Clone path: the death copy is made straight from a player that never logged in, so the
		// copy itself must import.
		ServerPlayer cloneRestore = new FakePlayer(helper.m_177100_(), clone.m_36316_());
		cloneRestore.m_9015_(clone, false);
		for (int i = 0; i < deadlineTags.length; i++) {
			String tag = deadlineTags[i];
			// Both source players must have lost the old key, because the login and the copy each
			// consume it when importing.
			helper.m_246336_(!fromLogin.getPersistentData().m_128441_(tag)
							&& !clone.getPersistentData().m_128441_(tag),
					"Both migration entry points remove " + tag);
			helper.m_246336_(PersistedCooldowns.deadline(loginRestore, tag) == now + 100L + i,
					"Login imports " + tag + " and death retains it");
			helper.m_246336_(PersistedCooldowns.deadline(cloneRestore, tag) == now + 200L + i,
					"Death imports " + tag + " before cloning even without login");
		}
		return loginRestore;
	}

	/** Refuses to run outside the isolated game test server. */
	private static ServerPlayer player(GameTestHelper helper, String name) {
		// The check reads a JVM system property; without it set to true every test fails before
		// creating a player.
		if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
			throw new IllegalStateException("Use the isolated runGameTestServer task");
		}
		return new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
	}

	/** Round-trips the player through entity NBT to simulate a save and reload. */
	private static ServerPlayer reload(GameTestHelper helper, ServerPlayer player) {
		// Writes the full entity NBT and loads it into a new player with the same profile, so only
		// what the save writes carries over.
		CompoundTag saved = player.m_20240_(new CompoundTag());
		ServerPlayer loaded = new FakePlayer(helper.m_177100_(), player.m_36316_());
		loaded.m_20258_(saved);
		return loaded;
	}

	private static void equip(ServerPlayer player) {
		// Puts the Unyielding chestplate in the chest slot, which the damage check and the Kersain
		// rewind both need.
		player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.UNYIELDING_CHESTPLATE.get()));
	}

	private static void login(ServerPlayer player) {
		// Calls the mod's login handler directly with a new event instead of going through a real
		// connection.
		PlayerDataEvents.ForgeEvents.onLogin(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	private static long deadline(ServerPlayer player) {
		// Reads the chestplate deadline straight from the capability; a player without the
		// capability fails with AssertionError.
		return PlayerDataAccess.get(player).orElseThrow(AssertionError::new)
				.getSkillTimer("unyielding_chestplate_cooldown_until");
	}
}
