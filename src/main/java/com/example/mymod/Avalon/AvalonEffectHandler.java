/*
 * Tracks a per-player count of purification layers and three game-time timers (restore, cooldown,
 * Paradise) in player data, and intercepts effect application so that an effect passing the
 * effect's own check is denied while Paradise runs or a temporary immunity covers it, and
 * otherwise spends a layer through purify. purify grants a short in-memory immunity for that
 * effect, notifies clients, and at zero layers either begins Paradise (sixth attunement, no
 * running cooldown) or starts the cooldown. The end-of-tick handler ends an expired Paradise and
 * refills one layer per restore interval up to the maximum. The UUID-keyed maps are cleared on
 * logout and on activation; a stored timer of 0 means unset throughout.
 */
package com.example.mymod.Avalon;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.networking.AvalonPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AvalonEffectHandler {
	private static final String ENTRY_ID = "fantasyweapons:avalon_purification_matrix";
	private static final String RESTORE_TIMER = "avalon_layer_restore";
	private static final String COOLDOWN_TIMER = "avalon_cooldown_until";
	private static final String PARADISE_TIMER = "avalon_paradise_until";
	private static final int BASE_MAXIMUM_LAYERS = 14;
	private static final int EXPANDED_MAXIMUM_LAYERS = 18;
	/**
	 * Refill interval in ticks; attunements 3 and 5 each take 400 off, giving 1600, 1200 or 800.
	 */
	private static final long BASE_RESTORE_INTERVAL = 1_600L;
	private static final long RESTORE_REDUCTION = 400L;
	private static final int BASE_COOLDOWN = 12_000;
	private static final int EXPANDED_COOLDOWN = 9_000;
	private static final int PARADISE_DURATION = 200;
	/**
	 * Per player, each purified effect maps to the game time until which it is blocked; expired
	 * entries are pruned lazily in hasTemporaryImmunity.
	 */
	private static final Map<UUID, Map<MobEffect, Long>> IMMUNITIES = new HashMap<>();
	private static final Map<UUID, MobEffect> LAST_PURIFIED_EFFECT = new HashMap<>();
	/**
	 * Streak of consecutive purifications of the same effect, kept only while attunement 2 is
	 * active.
	 */
	private static final Map<UUID, Integer> CONSECUTIVE_PURIFICATIONS = new HashMap<>();
	/**
	 * Game time of the last Paradise guard feedback, used to throttle the packet and sound to one
	 * per 4 ticks.
	 */
	private static final Map<UUID, Long> LAST_GUARD = new HashMap<>();

	private AvalonEffectHandler() {
	}

	/**
	 * Lowest priority lets this run after other handlers, so a denial they made is already visible
	 * here.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEffectApplicable(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
			return;
		}

		// Respect a denial already made by another handler.
		if (event.getResult() == Event.Result.DENY) {
			return;
		}

		MobEffect effect = event.getEffectInstance().m_19544_();
		if (effect.m_19486_()) {
			return;
		}

		long time = gameTime(player);
		if (isParadiseActive(player, time) || hasTemporaryImmunity(player, effect, time)) {
			// Paradise or a recent purification blocks the effect without using a layer.
			event.setResult(Event.Result.DENY);
			return;
		}

		// With no layers left the event is left as is, so the effect applies normally.
		if (AvalonPurificationMatrix.getPurificationLayers(player) > 0) {
			purify(player, effect, time);
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Damage flagged as unmitigable is left untouched.
		if (DamageTraits.unmitigable(event.getSource())) {
			return;
		}

		if (event.getEntity() instanceof Player player && !player.m_9236_().f_46443_) {
			long time = gameTime(player);
			if (!isParadiseActive(player, time)) {
				return;
			}

			// Paradise halves incoming damage.
			DamageMitigation.scale(event, 0.5F);
			// The very negative default makes the first hit always pass; a hit at tick 100 and
			// another at 102 gives 2 < 4, so only the first plays feedback.
			if (time - LAST_GUARD.getOrDefault(player.m_20148_(), -4611686018427387904L) >= 4L) {
				LAST_GUARD.put(player.m_20148_(), time);
				// Action 5 carries the hit direction as a 0–255 angle from blowYaw.
				tell(player, 5, 0, 0, blowYaw(player, event.getSource()));
				player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144245_, SoundSource.PLAYERS,
						0.9F, 1.4F);
			}
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
			return;
		}

		Player player = event.player;
		long time = gameTime(player);
		long paradise = timer(player, PARADISE_TIMER);
		// While Paradise runs, harmful effects are swept every 10 ticks and the return skips layer
		// refill entirely.
		if (paradise > 0L) {
			if (time < paradise) {
				if ((player.f_19797_ % 10) == 0) {
					removeAllHarmfulEffects(player);
				}
				return;
			}
			// Reached on the first tick after expiry; finishParadise sets layers to 3, so the
			// refill logic below then proceeds from that count.
			finishParadise(player, time);
		}

		int layers = AvalonPurificationMatrix.getPurificationLayers(player);
		int maximum = maximumLayers(player);
		// Clamps when the maximum has shrunk, e.g. 18 stored layers drop to 14 after attunement 4
		// is lost.
		if (layers > maximum) {
			setLayers(player, maximum, true);
			layers = maximum;
		}

		// Zero layers means the matrix is inactive and does not regenerate; a full matrix needs no
		// pending restore.
		if (layers <= 0 || layers >= maximum) {
			if (layers >= maximum) {
				clearTimer(player, RESTORE_TIMER);
			}
			return;
		}

		long completion = timer(player, RESTORE_TIMER);
		// An unset timer is scheduled rather than acted on, so the first layer comes one full
		// interval later.
		if (completion == 0L) {
			setTimer(player, RESTORE_TIMER, time + restoreInterval(player));
		} else if (time >= completion) {
			AvalonPurificationMatrix.restorePurificationLayer(player);
			// Example: 13 of 14 layers restores to 14, so the timer is cleared to 0 instead of
			// rescheduled.
			setTimer(player, RESTORE_TIMER,
					AvalonPurificationMatrix.getPurificationLayers(player) < maximum ? time + restoreInterval(player)
							: 0L);
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Reapplies the item cooldown from the stored cooldown timer, or clears a timer that
			// has already passed.
			applyVisibleCooldown(player);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			applyVisibleCooldown(player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		clearRuntimeData(event.getEntity().m_20148_());
	}

	/**
	 * Called after use of the item has already set layers to the maximum; each harmful effect
	 * already on the player then costs one layer in purifyActiveEffects.
	 */
	public static void onActivated(Player player) {
		PlayerDataAccess.update(player, data -> {
			data.clearSkillTimer(RESTORE_TIMER);
			data.clearSkillTimer(COOLDOWN_TIMER);
			data.clearSkillTimer(PARADISE_TIMER);
		}, false);
		player.m_36335_().m_41527_(MyMod.AVALON_PURIFICATION_MATRIX.get());
		clearRuntimeData(player.m_20148_());
		purifyActiveEffects(player);
	}

	/**
	 * Recomputes the cap and restore schedule after attunements change.
	 */
	public static void refreshAttunement(Player player) {
		if (player.m_9236_().f_46443_) {
			return;
		}

		long time = gameTime(player);
		// Losing the sixth attunement ends an active Paradise.
		if (timer(player, PARADISE_TIMER) > 0L && !hasAttunement(player, 6)) {
			finishParadise(player, time);
			return;
		}

		int maximum = maximumLayers(player);
		int current = AvalonPurificationMatrix.getPurificationLayers(player);
		if (current > maximum) {
			setLayers(player, maximum, true);
		}
		// A pending restore is restarted from now with the current interval, so a shorter interval
		// takes effect immediately.
		if (current > 0 && current < maximum) {
			setTimer(player, RESTORE_TIMER, time + restoreInterval(player));
		} else {
			clearTimer(player, RESTORE_TIMER);
		}
	}

	public static void purifyActiveEffects(Player player) {
		// Copied to an array because effects are removed while iterating.
		for (MobEffectInstance instance : player.m_21220_()
				.toArray(MobEffectInstance[]::new)) {
			MobEffect effect = instance.m_19544_();
			if (effect.m_19486_()) {
				continue;
			}
			// Paradise strips the effect without spending a layer.
			if (isParadiseActive(player, gameTime(player))) {
				player.m_21195_(effect);
				continue;
			}
			if (AvalonPurificationMatrix.getPurificationLayers(player) > 0) {
				player.m_21195_(effect);
				purify(player, effect, gameTime(player));
			}
		}
	}

	public static void clearRuntimeData(UUID playerId) {
		IMMUNITIES.remove(playerId);
		LAST_PURIFIED_EFFECT.remove(playerId);
		CONSECUTIVE_PURIFICATIONS.remove(playerId);
		LAST_GUARD.remove(playerId);
	}

	static void tell(Player player, int action, int content, int extra, int secondary) {
		if (player instanceof ServerPlayer server) {
			ModMessages.sendToTrackingAndSelf(new AvalonPacket(player.m_19879_(), action, content, extra, secondary),
					server);
		}
	}

	/**
	 * Returns the horizontal direction from the player toward the damage source as a 256-step
	 * angle, preferring the attacking entity's position and falling back to the player's look
	 * vector.
	 */
	private static int blowYaw(Player player, DamageSource source) {
		Vec3 source2 = source.m_7270_();
		Entity attacker = source.m_7640_();
		if (attacker != null) {
			source2 = attacker.m_20182_();
		}

		double x;
		double z;
		if (source2 != null) {
			x = source2.f_82479_ - player.m_20185_();
			z = source2.f_82481_ - player.m_20189_();
		} else {
			Vec3 look = player.m_20154_();
			x = look.f_82479_;
			z = look.f_82481_;
		}
		// A source at (almost) the player's own position has no usable direction, so 0 is sent.
		if (x * x + z * z < 1.0E-6D) {
			return 0;
		}

		double angle = Math.atan2(z, x);
		// Example: source straight along +z gives atan2 = π/2, so 64; along −x gives 128; along −z
		// gives −64, which floorMod maps to 192.
		int step = (int) Math.round(angle / (Math.PI * 2.0D) * 256.0D);
		return (int) Math.floorMod(step, 256L);
	}

	/**
	 * An empty collection is treated as not immune.
	 */
	public static boolean isImmuneToAll(Player player, Collection<MobEffect> effects) {
		if (player.m_9236_().f_46443_ || effects.isEmpty()) {
			return false;
		}

		long time = gameTime(player);
		if (isParadiseActive(player, time)) {
			return true;
		}

		for (MobEffect effect : effects) {
			if (!hasTemporaryImmunity(player, effect, time)) {
				return false;
			}
		}
		return true;
	}

	public static int maximumLayers(Player player) {
		return hasAttunement(player, 4) ? EXPANDED_MAXIMUM_LAYERS : BASE_MAXIMUM_LAYERS;
	}

	public static int remainingCooldownTicks(Player player) {
		long remaining = timer(player, COOLDOWN_TIMER) - gameTime(player);
		// An unset timer (0) gives a negative remainder, which clamps to 0.
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
	}

	private static void purify(Player player, MobEffect effect, long time) {
		int sequence = 1;
		if (hasAttunement(player, 2)) {
			MobEffect previous = LAST_PURIFIED_EFFECT.put(player.m_20148_(), effect);
			// Example with attunement 2: purifying the same effect three times in a row gives
			// sequences 1, 2, 3 and immunity lengths of 200, 300 and 400 ticks; a different effect
			// resets to 1.
			sequence = effect.equals(previous) ? CONSECUTIVE_PURIFICATIONS.getOrDefault(player.m_20148_(), 1) + 1 : 1;
			CONSECUTIVE_PURIFICATIONS.put(player.m_20148_(), sequence);
		} else {
			LAST_PURIFIED_EFFECT.remove(player.m_20148_());
			CONSECUTIVE_PURIFICATIONS.remove(player.m_20148_());
		}

		// consecutive duplicates extend the same entry's protection duration.
		long duration = 200L + Math.max(0, sequence - 1) * 100L;
		// merge with max keeps a longer expiry that is already stored.
		IMMUNITIES.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>()).merge(effect, time + duration,
				Math::max);

		AvalonPurificationMatrix.consumePurificationLayer(player);
		int remaining = AvalonPurificationMatrix.getPurificationLayers(player);
		tell(player, 2, remaining, effect.m_19484_(), 0);

		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144130_, SoundSource.PLAYERS, 1.0F,
				0.90F + player.m_217043_().m_188501_() * 0.25F);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS,
				0.6F, 1.50F + player.m_217043_().m_188501_() * 0.20F);
		// The depletion sound plays only when Paradise will not follow.
		if (remaining == 0 && !hasAttunement(player, 6)) {
			player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11824_, SoundSource.PLAYERS,
					0.8F, 1.0F);
		}

		if (hasAttunement(player, 1)) {
			player.m_5634_(1.0F);
			// the first attunement adds a small heal and brief regeneration.
			player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, true, true));
		}

		// At zero layers Paradise replaces the cooldown when attunement 6 is present; either
		// branch is skipped while a cooldown is still running.
		if (remaining == 0) {
			clearTimer(player, RESTORE_TIMER);
			if (hasAttunement(player, 6) && remainingCooldownTicks(player) == 0) {
				beginParadise(player, time);
			} else if (remainingCooldownTicks(player) == 0) {
				startCooldown(player, time);
			}
		} else {
			setTimer(player, RESTORE_TIMER, time + restoreInterval(player));
		}
	}

	private static void beginParadise(Player player, long time) {
		setTimer(player, PARADISE_TIMER, time + PARADISE_DURATION);
		removeAllHarmfulEffects(player);
		tell(player, 3, PARADISE_DURATION, 0, 0);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 1.2F,
				0.8F);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
				SoundSource.PLAYERS, 1.0F, .9F);
		player.m_5661_(Component.m_237115_("message.fantasyweapons.avalon.paradise_begins"), true);
	}

	private static void finishParadise(Player player, long time) {
		clearTimer(player, PARADISE_TIMER);
		// The maximum is always 14 or 18, so this always restores 3 layers and schedules a refill.
		int restored = Math.min(3, maximumLayers(player));
		setLayers(player, restored, true);
		if (restored < maximumLayers(player)) {
			setTimer(player, RESTORE_TIMER, time + restoreInterval(player));
		}
		startCooldown(player, time);
		tell(player, 4, restored, 0, 0);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11824_, SoundSource.PLAYERS,
				1.0F, 1.2F);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS,
				.9F, 1.1F);
		player.m_5661_(Component.m_237115_("message.fantasyweapons.avalon.paradise_ends"), true);
	}

	private static void startCooldown(Player player, long time) {
		// Attunement 4 shortens the cooldown from 12000 to 9000 ticks; the stored timer and the
		// item cooldown are both set so they stay in step.
		int cooldown = hasAttunement(player, 4) ? EXPANDED_COOLDOWN : BASE_COOLDOWN;
		setTimer(player, COOLDOWN_TIMER, time + cooldown);
		player.m_36335_().m_41524_(MyMod.AVALON_PURIFICATION_MATRIX.get(), cooldown);
	}

	private static void applyVisibleCooldown(ServerPlayer player) {
		int remaining = remainingCooldownTicks(player);
		if (remaining > 0) {
			player.m_36335_().m_41524_(MyMod.AVALON_PURIFICATION_MATRIX.get(), remaining);
		} else {
			clearTimer(player, COOLDOWN_TIMER);
		}
	}

	private static void removeAllHarmfulEffects(Player player) {
		for (MobEffectInstance instance : player.m_21220_().toArray(MobEffectInstance[]::new)) {
			if (!instance.m_19544_().m_19486_()) {
				player.m_21195_(instance.m_19544_());
			}
		}
	}

	private static boolean hasTemporaryImmunity(Player player, MobEffect effect, long time) {
		Map<MobEffect, Long> immunities = IMMUNITIES.get(player.m_20148_());
		if (immunities == null) {
			return false;
		}
		// An expiry equal to the current time already counts as expired; an emptied map is dropped
		// for that player.
		immunities.entrySet().removeIf(entry -> entry.getValue() <= time);
		if (immunities.isEmpty()) {
			IMMUNITIES.remove(player.m_20148_());
			return false;
		}
		return immunities.getOrDefault(effect, 0L) > time;
	}

	private static boolean isParadiseActive(Player player, long time) {
		return timer(player, PARADISE_TIMER) > time;
	}

	private static boolean hasAttunement(Player player, int tier) {
		return ConceptDeconstructionService.active(player, ENTRY_ID, tier);
	}

	private static long restoreInterval(Player player) {
		long interval = BASE_RESTORE_INTERVAL;
		if (hasAttunement(player, 3)) {
			interval -= RESTORE_REDUCTION;
		}
		if (hasAttunement(player, 5)) {
			interval -= RESTORE_REDUCTION;
		}
		return interval;
	}

	private static long gameTime(Player player) {
		if (player instanceof ServerPlayer server && server.m_20194_() != null) {
			return server.m_20194_().m_129783_().m_46467_();
		}
		return player.m_9236_().m_46467_();
	}

	/**
	 * Returns 0, meaning unset, when player data is unavailable.
	 */
	private static long timer(Player player, String key) {
		return PlayerDataAccess.get(player).resolve().map(data -> data.getSkillTimer(key)).orElse(0L);
	}

	private static void setTimer(Player player, String key, long value) {
		PlayerDataAccess.update(player, data -> data.setSkillTimer(key, value), false);
	}

	private static void clearTimer(Player player, String key) {
		PlayerDataAccess.update(player, data -> data.clearSkillTimer(key), false);
	}

	private static void setLayers(Player player, int value, boolean synchronize) {
		PlayerDataAccess.update(player, data -> data.setPurificationLayers(value), synchronize);
	}
}
