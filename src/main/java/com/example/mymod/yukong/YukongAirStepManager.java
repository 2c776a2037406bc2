/*
 * Runs a per-player air-step sequence on the server. requestKickoff creates an AirStepState in
 * CHARGING, and onPlayerTick then moves it through three strides and any extra strides. After that
 * it keeps the state in SPENT_AIRBORNE until tickLandingReset sees the player settle and
 * clearToReady removes the entry. While a sequence is active it registers SEQUENCE_LOCK, holds
 * gravity through GravityHoldManager and adds a knockback-resistance modifier;
 * finishActiveSequence and the clear methods undo these. Every transition is mirrored to clients
 * through sync, each stride start also sends a visual packet, and lifecycle events drop the
 * per-player maps.
 */
package com.example.mymod.yukong;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongAirStepManager {

	/**
	 * State per player UUID, kept from kickoff until clearToReady or clearWithoutSync removes it,
	 * including the SPENT_AIRBORNE period after the strides end.
	 */
	private static final Map<UUID, AirStepState> STATES = new HashMap<>();
	/**
	 * Consecutive-tick counts from updateAirborneTicks, capped at 200 and reset to 0 while
	 * m_20096_, m_20072_ or m_6147_ is true; canKickoff hands the count to YukongKickoffPolicy.
	 */
	private static final Map<UUID, Integer> AIRBORNE_TICKS = new HashMap<>();
	/**
	 * A fixed id lets updateKnockbackResistance find and remove the one shared modifier, which
	 * adds 0.90 by ADDITION.
	 */
	private static final UUID KNOCKBACK_RESISTANCE_ID = UUID.fromString("4c93653d-cceb-4de8-843a-261eea45b74d");
	private static final AttributeModifier KNOCKBACK_RESISTANCE = new AttributeModifier(
			KNOCKBACK_RESISTANCE_ID, "Yukong stride stability", 0.90D,
			AttributeModifier.Operation.ADDITION);

	/**
	 * Holds every ActionType, so allows on SEQUENCE_LOCK returns true for all of them.
	 */
	private static final Set<ActionType> ALLOWED_DURING_SEQUENCE =
			EnumSet.allOf(ActionType.class);

	/**
	 * Registered for an active sequence; isStillValid turns false once isSequenceActive fails or
	 * the boots leave the feet slot, and it does not close containers.
	 */
	private static final ActionLockSource SEQUENCE_LOCK = new ActionLockSource() {
		@Override public String id() { return ActionLockIds.YUKONG_AIR_STEP; }
		@Override public boolean allows(ActionType type) {
			return ALLOWED_DURING_SEQUENCE.contains(type);
		}
		@Override public boolean closesContainers() { return false; }
		@Override public boolean isStillValid(ServerPlayer player) {
			return isSequenceActive(player) && isWearingYukong(player);
		}
	};

	/**
	 * Id of the gravity modifier that updateSlowFall adds once and removes whenever it is called
	 * with false.
	 */
	private static final UUID SLOW_FALL_ID =
			UUID.fromString("9626ce49-c27a-4b90-b050-6e8a1736a084");

	/**
	 * Normal order is CHARGING, STEP_ONE, STEP_TWO, STEP_THREE, then zero or more EXTRA_STEP
	 * phases, then SPENT_AIRBORNE.
	 */
	private enum Phase {
		CHARGING,
		STEP_ONE,
		STEP_TWO,
		STEP_THREE,
		EXTRA_STEP,
		/** 序列结束后、落地复位前的空中状态。 */
		SPENT_AIRBORNE;

		/**
		 * CHARGING counts as active as well, so the gravity hold and the lock stay in force during
		 * the charge.
		 */
		private boolean isActive() { return this != SPENT_AIRBORNE; }
		private boolean isStep() {
			return this == STEP_ONE || this == STEP_TWO || this == STEP_THREE
					|| this == EXTRA_STEP;
		}
		/**
		 * Maps only the base strides to 0 to 2. EXTRA_STEP throws here, so beginPhase skips it and
		 * callers set the index themselves as 2 + extrasUsed, which gives 3, 4 and so on.
		 */
		private int stepIndex() {
			return switch (this) {
				case STEP_ONE -> 0;
				case STEP_TWO -> 1;
				case STEP_THREE -> 2;
				default -> throw new IllegalStateException("Not a stride phase: " + this);
			};
		}
	}

	/**
	 * Mutable sequence data for one player, reused across all phases and never shared between
	 * players.
	 */
	private static final class AirStepState {
		/**
		 * Attunement mask taken at kickoff and refreshed when an extra stride starts; it sets the
		 * charge length, the stride duration and the packet contents.
		 */
		private int mask;
		private int stepIndex;
		private int extrasUsed;
		private boolean extraQueued;
		/**
		 * Set when STEP_THREE or an EXTRA_STEP finishes; it unlocks an extra stride from
		 * SPENT_AIRBORNE and makes sync report remaining extras.
		 */
		private boolean baseComplete;
		/**
		 * True only when the finished stride had stepIndex 6 or more; it gates the slow-fall check
		 * in onPlayerTick.
		 */
		private boolean seventhCompleted;
		/**
		 * Set by beginPhase, so it is true only once a stride has begun; tickLandingReset uses it
		 * to choose LANDED over READY.
		 */
		private boolean strode;
		private Phase phase;
		private int phaseTicks;
		private int groundedTicks;
		/**
		 * Taken at kickoff, retaken on every charge tick and at each stride start; strides,
		 * rebounds and packets all use this yaw.
		 */
		private float lockedYaw;
		/**
		 * Fall distance at kickoff, clamped to at least 0, kept because kickoff zeroes f_19789_;
		 * onFall passes it to YukongFallProtection together with whether a fall event already used
		 * it.
		 */
		private float preKickoffFallDistance;
		private boolean preKickoffFallApplied;
		/**
		 * Set at kickoff and not cleared in this class, so onFall adjusts every fall while the
		 * state entry exists.
		 */
		private boolean fallProtectionArmed;
		/**
		 * Marks whether this state holds the gravity hold; restoreGravity releases only when it is
		 * true and then clears it, so each hold is released once.
		 */
		private boolean gravityOwned;
	}

	private YukongAirStepManager() {
	}

	/**
	 * 处理起跳请求：空中且无状态时开始蓄势；基础三段结束后可直接触发额外步伐；
	 * 冲刺阶段只登记一个排队的额外步伐。
	 */
	public static void requestKickoff(ServerPlayer player) {
		AirStepState state = STATES.get(player.m_20148_());
		if (state != null) {
			// An extra stride from the spent state needs the base strides done, valid conditions,
			// m_20096_ false and unused extras. For example, cells 1 and 6 give 3 extras, so a
			// request after 2 extras sets extrasUsed to 3 and stepIndex to 5.
			if (state.phase == Phase.SPENT_AIRBORNE
					&& state.baseComplete
					&& remainsValid(player)
					&& !player.m_20096_()) {
				int mask = YukongAttunements.mask(player);
				if (state.extrasUsed < YukongAttunements.extras(mask)) {
					state.extrasUsed++;
					state.stepIndex = 2 + state.extrasUsed;
					state.mask = mask;
					// finishActiveSequence released the gravity hold and the lock, so both are
					// taken again before the stride begins.
					state.gravityOwned = true;
					GravityHoldManager.hold(player, "yukong.air_step",
							YukongAirStepManager::isSequenceActive);
					ActionLockManager.register(player, SEQUENCE_LOCK);
					beginStridePhase(player, state, Phase.EXTRA_STEP,
							YukongStatePacket.Phase.EXTRA_STEP,
							YukongAttunements.duration(mask));
					return;
				}
			}
			// During a stride a request only sets a flag: the policy sees the current index, the
			// remaining extras from the live mask and whether one is already queued, and
			// tickSequenceMotion uses the flag when the stride ends.
			if (state.phase.isStep()) {
				if (remainsValid(player)
						&& YukongExtraInputPolicy.canQueueFromClient(
								state.stepIndex,
								YukongAttunements.extras(
										YukongAttunements.mask(player))
										- state.extrasUsed,
								state.extraQueued)) {
					state.extraQueued = true;
				}
				return;
			}
			// A spent state with no extra available only refreshes the mask and reports AIRBORNE
			// back.
			if (state.phase == Phase.SPENT_AIRBORNE) {
				state.mask = YukongAttunements.mask(player);
				sync(player, YukongStatePacket.Phase.AIRBORNE, 0, 1,
						state.lockedYaw);
				return;
			}
			// A repeated request while charging resends the current charge progress.
			if (state.phase == Phase.CHARGING) {
				sync(player, YukongStatePacket.Phase.CHARGING, state.phaseTicks,
						YukongAttunements.chargeTicks(state.mask),
						player.m_146908_());
			} else {
				sync(player, YukongStatePacket.Phase.REJECTED, 0, 1,
						state.lockedYaw);
			}
			return;
		}

		if (!canKickoff(player)) {
			sync(player, YukongStatePacket.Phase.REJECTED, 0, 1, player.m_146908_());
			return;
		}

		// A fresh state enters CHARGING with the lock, the gravity hold and knockback resistance
		// set up before the first tick runs.
		state = new AirStepState();
		state.mask = YukongAttunements.mask(player);
		state.phase = Phase.CHARGING;
		state.lockedYaw = player.m_146908_();
		state.preKickoffFallDistance = Math.max(0.0F, player.f_19789_);
		state.fallProtectionArmed = true;
		state.gravityOwned = true;
		STATES.put(player.m_20148_(), state);
		ActionLockManager.register(player, SEQUENCE_LOCK);
		GravityHoldManager.hold(player, "yukong.air_step",
				YukongAirStepManager::isSequenceActive);
		// During the charge, knockback resistance depends on cell 2; strides switch it on
		// unconditionally in tickSequenceMotion.
		updateKnockbackResistance(player,
				YukongAttunements.has(state.mask, 2));
		// 起步时保证至少有一个小的上升速度。
		Vec3 motion = player.m_20184_();
		// The vertical component is raised to at least KICKOFF_VERTICAL_SPEED, and a faster upward
		// speed is kept as it is.
		player.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, YukongTuning.KICKOFF_VERTICAL_SPEED), motion.f_82481_);
		player.f_19789_ = 0.0F;
		sync(player, YukongStatePacket.Phase.CHARGING, 0,
				YukongAttunements.chargeTicks(state.mask), state.lockedYaw);
	}

	/**
	 * A release cancels only during CHARGING; once strides start it is ignored.
	 */
	public static void requestRelease(ServerPlayer player) {
		AirStepState state = STATES.get(player.m_20148_());
		if (state != null && state.phase == Phase.CHARGING) {
			finishActiveSequence(player, state, YukongStatePacket.Phase.CANCELLED, false);
		}
	}

	public static boolean isCharging(ServerPlayer player) {
		AirStepState state = STATES.get(player.m_20148_());
		return state != null && state.phase == Phase.CHARGING;
	}

	/**
	 * Also serves as the predicate for the gravity hold and for SEQUENCE_LOCK, so both lapse when
	 * the phase reaches SPENT_AIRBORNE or the entry is removed.
	 */
	public static boolean isSequenceActive(ServerPlayer player) {
		AirStepState state = STATES.get(player.m_20148_());
		return state != null && state.phase.isActive();
	}

	/**
	 * Uses the same checks as remainsValid plus m_20096_ being false, enough airborne ticks per
	 * YukongKickoffPolicy, and ActionLockManager allowing the lock id.
	 */
	private static boolean canKickoff(ServerPlayer player) {
		return player.m_6084_()
				&& !player.m_20096_()
				&& isWearingYukong(player)
				&& !player.m_5833_()
				&& !player.m_20159_()
				&& !player.m_5803_()
				&& !player.m_6069_()
				&& !player.m_20072_()
				&& !player.m_6147_()
				&& !player.m_21255_()
				&& !player.m_150110_().f_35935_
				&& YukongKickoffPolicy.hasAirborneTime(
						AIRBORNE_TICKS.getOrDefault(player.m_20148_(), 0))
				&& ActionLockManager.canStart(player, ActionLockIds.YUKONG_AIR_STEP);
	}

	/**
	 * Checked on every active tick and before an extra stride; a failure during the sequence
	 * cancels it.
	 */
	private static boolean remainsValid(ServerPlayer player) {
		return player.m_6084_()
				&& isWearingYukong(player)
				&& !player.m_5833_()
				&& !player.m_20159_()
				&& !player.m_5803_()
				&& !player.m_6069_()
				&& !player.m_20072_()
				&& !player.m_6147_()
				&& !player.m_21255_()
				&& !player.m_150110_().f_35935_;
	}

	private static boolean isWearingYukong(ServerPlayer player) {
		return player.m_6844_(EquipmentSlot.FEET)
				.m_150930_(MyMod.YUKONG_BOOTS.get());
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick for server players only, at the START phase.
		if (!(event.phase == TickEvent.Phase.START
				&& event.player instanceof ServerPlayer player)) {
			return;
		}

		// Updated on every tick, whether or not a sequence exists, so canKickoff sees a current
		// count.
		updateAirborneTicks(player);

		AirStepState state = STATES.get(player.m_20148_());
		if (state == null) {
			// With no state the slow-fall modifier is removed, which covers entries dropped by
			// other paths.
			updateSlowFall(player, false);
			return;
		}

		if (state.phase == Phase.SPENT_AIRBORNE) {
			// Taking the boots off clears both flags, which blocks further extras and slow fall
			// until a new sequence completes.
			if (!isWearingYukong(player)) {
				state.baseComplete = false;
				state.seventhCompleted = false;
			}
			// Slow fall requires a completed seventh stride, cell 6 active now, a negative
			// vertical velocity, and none of m_20072_, m_21255_, the ability flag f_35935_ or
			// m_20096_.
			boolean orientation =
					state.seventhCompleted
							&& YukongAttunements.has(
									YukongAttunements.mask(player),
									6)
							&& player.m_20184_().f_82480_ < 0.0D
							&& !player.m_20072_()
							&& !player.m_21255_()
							&& !player.m_150110_().f_35935_
							&& !player.m_20096_();
			updateSlowFall(player, orientation);
			tickLandingReset(player, state);
			return;
		}

		if (!remainsValid(player)) {
			finishActiveSequence(player, state, YukongStatePacket.Phase.CANCELLED, false);
			return;
		}

		// The hold is asserted again on each active tick, so it persists through charge and
		// strides.
		GravityHoldManager.hold(player, "yukong.air_step",
				YukongAirStepManager::isSequenceActive);

		if (state.phase == Phase.CHARGING) {
			if (player.m_20096_()) {
				finishActiveSequence(player, state, YukongStatePacket.Phase.CANCELLED, false);
				return;
			}
			maintainChargeHover(player, state.phaseTicks);
			state.lockedYaw = YukongDirectionPolicy.capture(player.m_146908_());
			state.phaseTicks++;

			// For example, with cell 2 chargeTicks is 7, so the seventh charge tick makes
			// phaseTicks 7 and starts STEP_ONE.
			if (state.phaseTicks >= YukongAttunements.chargeTicks(state.mask)) {
				beginStridePhase(player, state, Phase.STEP_ONE,
						YukongStatePacket.Phase.STEP_ONE,
						YukongAttunements.duration(state.mask));
			}
			return;
		}

		// Touching ground during a stride completes the sequence with land true, which zeroes
		// horizontal motion.
		if (player.m_20096_() && state.phase.isStep()) {
			finishActiveSequence(player, state, YukongStatePacket.Phase.SEQUENCE_COMPLETE, true);
			return;
		}

		tickSequenceMotion(player, state);
	}

	/**
	 * 每个蓄势 tick 按确定的曲线重设垂直速度，并清除坠落距离。
	 */
	private static void maintainChargeHover(ServerPlayer player, int phaseTicks) {
		Vec3 motion = player.m_20184_();
		// YukongTuning derives each charge tick's vertical speed from the current vertical speed
		// and the tick count.
		double vertical = YukongTuning.controlledChargeVerticalSpeed(
				motion.f_82480_, phaseTicks);
		player.m_20334_(motion.f_82479_, vertical, motion.f_82481_);
		player.f_19789_ = 0.0F;
	}

	/**
	 * 推进当前步伐的运动；碰撞时回弹并中止，步伐结束时切换到下一段、
	 * 排队的额外步伐或空中状态。
	 */
	private static void tickSequenceMotion(ServerPlayer player, AirStepState state) {
		updateKnockbackResistance(player, true);

		// The solver receives the profile velocity for this stride index, tick, yaw and mask, and
		// reports either a safe movement or a stop.
		YukongMotionSolver.Result motionResult = YukongMotionSolver.solve(
				player,
				YukongMotionProfile.stepVelocity(
						state.stepIndex, state.phaseTicks, state.lockedYaw,
						state.mask));
		if (motionResult.stopped()) {
			// A stop pushes the player backward along the locked yaw by COLLISION_REBOUND_SPEED,
			// adds COLLISION_REBOUND_LIFT upward and ends the sequence.
			player.m_20256_(YukongMotionProfile.forward(state.lockedYaw)
					.m_82490_(-YukongTuning.COLLISION_REBOUND_SPEED).m_82520_(0.0D, YukongTuning.COLLISION_REBOUND_LIFT, 0.0D));
			player.f_19864_ = true;
			finishActiveSequence(player, state,
					YukongStatePacket.Phase.COLLISION_STOP, false);
			return;
		}
		player.f_20902_ = 0.0F;
		player.f_20900_ = 0.0F;
		player.m_20256_(motionResult.safeMovement());
		player.f_19789_ = 0.0F;
		state.phaseTicks++;
		// For example, with neither cell 3 nor cell 5, duration equals STEP_TICKS, so a stride
		// lasts STEP_TICKS ticks.
		if (state.phaseTicks < YukongAttunements.duration(state.mask)) {
			return;
		}

		switch (state.phase) {
			case STEP_ONE -> beginStridePhase(
					player, state, Phase.STEP_TWO,
					YukongStatePacket.Phase.STEP_TWO,
					YukongAttunements.duration(state.mask));
			case STEP_TWO -> beginStridePhase(
					player, state, Phase.STEP_THREE,
					YukongStatePacket.Phase.STEP_THREE,
					YukongAttunements.duration(state.mask));
			case STEP_THREE, EXTRA_STEP -> {
				state.baseComplete = true;
				// Index 6 is reached only after four extras, which needs cells 1, 4 and 6 together
				// (1 + 1 + 2).
				state.seventhCompleted =
						state.stepIndex >= YukongAttunements.BASE_STRIDES + 3;
				int mask = YukongAttunements.mask(player);
				// A queued extra is checked against the live mask, so losing cells mid-stride
				// drops the queued request.
				if (state.extraQueued
						&& state.extrasUsed < YukongAttunements.extras(mask)) {
					state.extraQueued = false;
					state.extrasUsed++;
					state.stepIndex = 2 + state.extrasUsed;
					state.mask = mask;
					beginStridePhase(player, state, Phase.EXTRA_STEP,
							YukongStatePacket.Phase.EXTRA_STEP,
							YukongAttunements.duration(mask));
				} else {
					finishActiveSequence(player, state,
							YukongStatePacket.Phase.AIRBORNE, false);
				}
			}
			// onPlayerTick returns before calling this for these phases, so reaching here means
			// the state is inconsistent.
			case CHARGING, SPENT_AIRBORNE ->
					throw new IllegalStateException(
							"Unexpected Yukong phase " + state.phase);
		}
	}

	/**
	 * Resets the tick counter, sets strode and the base stride index, sends the new phase with its
	 * duration, and sends a visual for strides.
	 */
	private static void beginPhase(ServerPlayer player, AirStepState state,
			Phase phase, YukongStatePacket.Phase packetPhase,
			int durationTicks) {
		state.phase = phase;
		state.strode = true;
		if (phase != Phase.EXTRA_STEP && phase.isStep()) {
			state.stepIndex = phase.stepIndex();
		}
		state.phaseTicks = 0;
		updateKnockbackResistance(player, phase.isStep());

		sync(player, packetPhase, 0, durationTicks, state.lockedYaw);
		if (phase.isStep()) {
			sendStepVisual(player, state);
		}
	}

	/**
	 * Retakes the yaw from the player, so each stride can head in a new direction.
	 */
	private static void beginStridePhase(ServerPlayer player,
			AirStepState state,
			Phase phase,
			YukongStatePacket.Phase packetPhase,
			int durationTicks) {
		if (!phase.isStep()) {
			throw new IllegalArgumentException("Stride phase required, got "
					+ phase);
		}
		state.lockedYaw = YukongDirectionPolicy.capture(player.m_146908_());
		beginPhase(player, state, phase, packetPhase, durationTicks);
	}

	/**
	 * 向追踪者和自身发送步伐视觉包，附带由玩家、时间和步序派生的确定性种子。
	 */
	private static void sendStepVisual(ServerPlayer player, AirStepState state) {
		// The origin is position plus velocity and the time is game time plus one, both one tick
		// ahead. The seed mixes both UUID halves, that time and the stride index with fixed 64-bit
		// multipliers, so equal inputs give receivers the same seed.
		int stepIndex = state.stepIndex;
		Vec3 origin = player.m_20182_().m_82549_(
				player.m_20184_());
		long time = player.m_9236_().m_46467_() + 1L;
		long seed = player.m_20148_().getMostSignificantBits()
				^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 19)
				^ time * 0x9e3779b97f4a7c15L
				^ stepIndex * 0x632be59bd9b4e019L;
		ModMessages.sendToTrackingAndSelf(
				new YukongVisualPacket(player.m_19879_(), player.m_20148_(),
						stepIndex, origin.f_82479_, origin.f_82480_, origin.f_82481_,
						state.lockedYaw, time, seed, state.mask),
				player);
	}

	/**
	 * Keeps the state entry as SPENT_AIRBORNE, so extras and the landing reset still apply, while
	 * releasing gravity, knockback resistance and the lock.
	 */
	private static void finishActiveSequence(ServerPlayer player, AirStepState state,
			YukongStatePacket.Phase packetPhase, boolean land) {
		state.phase = Phase.SPENT_AIRBORNE;
		state.extraQueued = false;
		state.phaseTicks = 0;
		state.groundedTicks = 0;
		updateKnockbackResistance(player, false);
		restoreGravity(player, state);
		if (land) {
			// Landing keeps only downward vertical speed: (0.3, 0.2, -0.1) becomes (0, 0, 0), and
			// (0.3, -0.4, 0) becomes (0, -0.4, 0).
			player.m_20334_(0.0D, Math.min(0.0D,
					player.m_20184_().f_82480_), 0.0D);
			player.f_19864_ = true;
		}
		ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
		sync(player, packetPhase, 0, 1, state.lockedYaw);
	}

	private static void tickLandingReset(ServerPlayer player, AirStepState state) {
		// Settled means m_20096_, or m_20072_ with vertical speed under 0.08 either way. Two
		// settled ticks in a row clear the state, and any unsettled tick restarts the count.
		boolean settled = player.m_20096_()
				|| (player.m_20072_()
						&& Math.abs(player.m_20184_().f_82480_) < 0.08D);
		if (!settled) {
			state.groundedTicks = 0;
			return;
		}
		state.groundedTicks++;
		if (state.groundedTicks >= 2) {
			clearToReady(player,
					state.strode && player.m_20096_()
							? YukongStatePacket.Phase.LANDED
							: YukongStatePacket.Phase.READY);
		}
	}

	/**
	 * Sends READY; used on respawn and dimension change.
	 */
	private static void clearToReady(ServerPlayer player) {
		clearToReady(player, YukongStatePacket.Phase.READY);
	}

	private static void clearToReady(ServerPlayer player,
			YukongStatePacket.Phase packetPhase) {
		updateSlowFall(player, false);
		// The entry is removed before sync, so the packet carries mask 0, index 0 and no extras,
		// and it keeps the stored yaw if an entry existed.
		AirStepState state = STATES.remove(player.m_20148_());
		restoreGravity(player, state);
		updateKnockbackResistance(player, false);
		ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
		sync(player, packetPhase, 0, 1,
				state == null ? player.m_146908_() : state.lockedYaw);
	}

	/**
	 * Same teardown as clearToReady but sends no packet; used on death and logout.
	 */
	private static void clearWithoutSync(ServerPlayer player) {
		updateSlowFall(player, false);
		AirStepState state = STATES.remove(player.m_20148_());
		restoreGravity(player, state);
		updateKnockbackResistance(player, false);
		ActionLockManager.remove(player, ActionLockIds.YUKONG_AIR_STEP);
	}

	private static void updateSlowFall(ServerPlayer player, boolean enabled) {
		AttributeInstance gravity = player.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
		if (gravity == null) {
			return;
		}
		// The modifier multiplies total gravity by 0.5. Vertical speed is halved only on the tick
		// it is added, because later calls find it already present; for example, -0.6 becomes
		// -0.3.
		if (enabled && gravity.m_22111_(SLOW_FALL_ID) == null) {
			gravity.m_22118_(new AttributeModifier(SLOW_FALL_ID,
					"Yukong seventh-step descent", -0.50D,
					AttributeModifier.Operation.MULTIPLY_TOTAL));
			// 启用缓降时同时把当前垂直速度减半。
			Vec3 motion = player.m_20184_();
			player.m_20334_(motion.f_82479_, motion.f_82480_ * 0.50D, motion.f_82481_);
			player.f_19864_ = true;
		} else if (!enabled) {
			gravity.m_22120_(SLOW_FALL_ID);
		}
	}

	private static void updateKnockbackResistance(ServerPlayer player, boolean enabled) {
		AttributeInstance attribute =
				player.m_21051_(Attributes.f_22278_);
		if (attribute == null) {
			return;
		}
		// Looking the modifier up first makes repeated calls harmless, since it adds at most one
		// and removes only if present.
		AttributeModifier current = attribute.m_22111_(KNOCKBACK_RESISTANCE_ID);
		if (enabled && current == null) {
			attribute.m_22118_(KNOCKBACK_RESISTANCE);
		} else if (!enabled && current != null) {
			attribute.m_22120_(KNOCKBACK_RESISTANCE_ID);
		}
	}

	private static void updateAirborneTicks(ServerPlayer player) {
		if (player.m_20096_() || player.m_20072_() || player.m_6147_()) {
			AIRBORNE_TICKS.put(player.m_20148_(), 0);
		} else {
			AIRBORNE_TICKS.compute(player.m_20148_(),
					(id, value) -> Math.min(200,
							value == null ? 1 : value + 1));
		}
	}

	private static void restoreGravity(ServerPlayer player, AirStepState state) {
		// A null state, as from clearToReady with no entry, releases nothing.
		if (state != null && state.gravityOwned) {
			GravityHoldManager.release(player,
					"yukong.air_step");
			state.gravityOwned = false;
		}
	}

	private static void sync(ServerPlayer player, YukongStatePacket.Phase packetPhase,
			int phaseTicks, int totalTicks, float lockedYaw) {
		// Reads STATES at send time, so the packet reflects whatever entry exists then. Remaining
		// extras are reported only after baseComplete and never below 0; for example, 4 extras
		// with 1 used reports 3.
		AirStepState state = STATES.get(player.m_20148_());
		ModMessages.sendToTrackingAndSelf(new YukongStatePacket(
				player.m_19879_(), player.m_20148_(), packetPhase, phaseTicks,
				totalTicks, player.m_9236_().m_46467_(), lockedYaw,
				state == null ? 0 : state.mask,
				state == null ? 0 : state.stepIndex,
				state == null || !state.baseComplete ? 0
						: Math.max(0, YukongAttunements.extras(
								state.mask) - state.extrasUsed)), player);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearWithoutSync(player);
			AIRBORNE_TICKS.remove(player.m_20148_());
		}
	}

	/**
	 * 以最高优先级把坠落距离限制为起步保护所允许的值。
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		AirStepState state = STATES.get(player.m_20148_());
		if (state == null || !state.fallProtectionArmed) {
			return;
		}
		float protectedDistance = YukongFallProtection.permittedDistance(
				state.preKickoffFallDistance,
				state.preKickoffFallApplied);
		// Both the event distance and the field get the permitted value, and the applied flag
		// tells YukongFallProtection on later falls that the earlier distance was already used.
		event.setDistance(protectedDistance);
		player.f_19789_ = protectedDistance;
		state.preKickoffFallApplied = true;
	}

	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearWithoutSync(player);
			AIRBORNE_TICKS.remove(player.m_20148_());
		}
	}

	@SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearToReady(player);
			AIRBORNE_TICKS.remove(player.m_20148_());
		}
	}

	@SubscribeEvent public static void onDimensionChanged(
			PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearToReady(player);
			AIRBORNE_TICKS.remove(player.m_20148_());
		}
	}

	@SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) {
		// 清空映射之前先还原所有在线玩家的运行期属性。
		event.getServer().m_6846_().m_11314_().forEach(player -> {
			updateSlowFall(player, false);
			updateKnockbackResistance(player, false);
			restoreGravity(player, STATES.get(player.m_20148_()));
		});
		STATES.clear();
		AIRBORNE_TICKS.clear();
	}
}
