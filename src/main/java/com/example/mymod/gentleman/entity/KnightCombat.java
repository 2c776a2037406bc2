/*
 * Runs one knight's fight each tick, from picking a foe through its skills, its melee moves and
 * how much damage it takes. tick gives an active KnightSkill full control until it is done.
 * Otherwise it picks a target, asks KnightDirector for a skill built from a Reading of recent
 * hits, and else opens a KnightTactics move that runMove advances by its age since moveStart.
 * incoming stores every hit in a time-ordered deque that reading, situation and topAttacker read,
 * and scales the damage by the challenge, the active skill or a timed guard. A challenge ties the
 * knight to one foe whose turned blows build stacks until the knight staggers.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.combat.motion.MoveAttempt;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.WeaponPath;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds all mutable combat state for a single knight; every method reads or writes these fields
 * directly, so a move, a skill and a challenge can each be cut short by another method mid-tick.
 */
final class KnightCombat {
	/**
	 * Used by reading only while crowded: the court may return this many ticks after the last
	 * court ended, instead of waiting for its director cooldown.
	 */
	static final int COURT_CROWDED_COOLDOWN = 30;
	/**
	 * A stored target is kept without a new search for this many ticks after it was picked.
	 */
	private static final int RETARGET = 80;
	/**
	 * situation reports the knight as pressed once the hits of the last PRESSED_WINDOW ticks add
	 * up to at least this much damage.
	 */
	private static final double PRESSED_DAMAGE = 24.0;
	private static final int PRESSED_WINDOW = 60;
	/**
	 * Hits in the last 160 ticks give the recent ranged share; hits in the last 300 give the
	 * totals per attacker.
	 */
	private static final int RANGED_WINDOW = 160;
	/**
	 * incoming drops hits older than this, so every other window has to stay at or below it.
	 */
	private static final int TOP_WINDOW = 300;
	/**
	 * Per-tick scale factors for the backstep; they add up to 1.00, so five ticks cover exactly
	 * the length of the retreat vector.
	 */
	private static final double[] RETREAT = {0.30, 0.27, 0.21, 0.14, 0.08};
	/**
	 * Chance per frontal hit that a Chosen knight standing idle raises a guard, at most once per
	 * REACTIVE_COOLDOWN (60 ticks).
	 */
	private static final float REACTIVE_CHANCE = 0.4F;
	private static final int REACTIVE_COOLDOWN = 3 * 20;

	private final GentlemanKnightEntity knight;
	private KnightMove move = KnightMove.NONE;
	/**
	 * A move's age is now minus moveStart; incoming may set this to an earlier time so that the
	 * guard window is already open.
	 */
	private long moveStart;
	private float lockedYaw;
	private boolean locked;
	/**
	 * Set when a timed guard absorbed a frontal hit; finish lets GUARD lead into a follow-up only
	 * when this is true.
	 */
	private boolean countered;
	/**
	 * Counts moves finished back to back; finishMove sets it to zero, and KnightTactics reads it
	 * to decide whether the chain goes on.
	 */
	private int chain;
	/**
	 * Until this time the knight opens no new move and starts no skill except VOW and COURT.
	 */
	private long openUntil;
	private Vec3 retreat;
	private int retreatTick;
	/**
	 * Cooldown per melee move; a move missing from the map counts as ready, since
	 * ready(KnightMove, long) defaults to 0.
	 */
	private final Map<KnightMove, Long> readyAt = new EnumMap<>(KnightMove.class);
	/**
	 * Victims already hit by the current move, used only for moves without a timeline.
	 */
	private final Set<UUID> struck = new HashSet<>();
	/**
	 * Per-move record of the strike outcomes for timeline moves; it is null for moves without a
	 * timeline and after finishMove.
	 */
	private MoveAttempt motionAttempt;
	private KnightIai iai;
	private KnightBannerVow banners;
	private Vec3 previousFeet;
	private float previousYaw;
	/**
	 * Holds the contact index only while strike's damage call is running, so that blocked, reached
	 * during that call, can record the block on the right strike; it is -1 at all other times.
	 */
	private int resolvingStrike = -1;

	private UUID target;
	private long targetSince;

	/**
	 * One received hit: when it came, how much it dealt, whether KnightHelm counted it as ranged,
	 * and who caused it (null when there was no attacker).
	 */
	private record Hit(long time, float amount, boolean ranged, UUID attacker) {
	}

	/**
	 * Oldest hit first; incoming appends and trims from the front, so the deque stays in time
	 * order.
	 */
	private final ArrayDeque<Hit> taken = new ArrayDeque<>();

	private KnightSkill skill;
	private KnightDirector.Skill kind = KnightDirector.Skill.NONE;
	/**
	 * Skill readiness times, armed on the first tick; a skill missing from the map never counts as
	 * ready.
	 */
	private final Map<KnightDirector.Skill, Long> skillReady = new EnumMap<>(KnightDirector.Skill.class);
	private long spacedAt;
	/**
	 * Starts far in the past but well clear of Long.MIN_VALUE, so adding a cooldown or subtracting
	 * it from now cannot overflow and the first check passes.
	 */
	private long lastCourtEnd = Long.MIN_VALUE / 4;
	private boolean started;
	private long crowdCheckedAt = Long.MIN_VALUE / 4;
	private boolean crowded;

	private UUID challenged;
	private long challengeUntil;
	private int stacks;
	/**
	 * Stamps of the knight's swings already counted as turned, so one swing adds at most one
	 * stack.
	 */
	private final Set<Long> countedBlows = new HashSet<>();
	private long reactiveReady;
	private long parryLineReady;

	KnightCombat(GentlemanKnightEntity knight) {
		this.knight = knight;
	}

	KnightMove move() {
		return move;
	}

	/**
	 * kind only has meaning while a skill is running, so NONE is reported whenever skill is null.
	 */
	KnightDirector.Skill activeSkill() {
		return skill == null ? KnightDirector.Skill.NONE : kind;
	}

	boolean rideActive() {
		return skill instanceof KnightRide;
	}

	boolean helmRaised(long now) {
		return skill instanceof KnightHelm helm && helm.raised(now);
	}

	private boolean rose() {
		return knight.rose();
	}

	/**
	 * Multiplies cooldowns and spacing; when rose, a 200-tick cooldown becomes 120.
	 */
	private double haste() {
		return rose() ? 0.6 : 1.0;
	}

	void tick(ServerLevel level) {
		long now = level.m_46467_();
		// Arms every skill's first readiness on the first tick; until then the skill ready check
		// returns false, because the default is Long.MAX_VALUE.
		if (!started) {
			started = true;
			for (KnightDirector.Skill skill : KnightDirector.Skill.values()) {
				skillReady.put(skill, now + KnightDirector.first(skill));
			}
		}
		// Ends the challenge on timeout, when the challenger UUID no longer resolves to a
		// LivingEntity, or when it has stopped being an opponent.
		if (challenged != null && (now >= challengeUntil
				|| !(level.m_8791_(challenged) instanceof LivingEntity challenger) || !opponent(challenger))) {
			endChallenge();
		}

		// An active skill owns the knight until it is done.
		if (skill != null) {
			skill.tick(level);
			if (skill.done()) {
				KnightSkill finished = skill;
				skill = null;
				afterSkill(level, finished, now);
			}
			return;
		}
		// The backstep and all target and move logic run only while no skill is active.
		backstep();

		LivingEntity entity = target(level, now);
		// A new skill is chosen only between moves, never in the middle of a swing.
		if (move == KnightMove.NONE) {
			KnightDirector.Reading reading = reading(level, entity, now);
			KnightDirector.Skill chosen = KnightDirector.choose(reading,
					knight.m_217043_().m_188500_());
			// Recovery through openUntil holds back every skill except VOW and COURT.
			if (chosen != KnightDirector.Skill.NONE && (now >= openUntil || chosen == KnightDirector.Skill.VOW
					|| chosen == KnightDirector.Skill.COURT)) {
				begin(level, chosen, entity, now);
				// begin may leave skill null, for example CHARGE with no target; the tick then
				// goes on to normal melee.
				if (skill != null) {
					return;
				}
			}
		}
		if (move != KnightMove.NONE) {
			runMove(level, now, entity);
			return;
		}
		if (entity == null) {
			knight.m_21573_().m_26573_();
			return;
		}
		// Turns at most 12 degrees per tick toward the target while no move is running.
		turnToward(entity.m_20182_(), 12.0F);
		if (now < openUntil) {
			knight.m_21573_().m_26573_();
			return;
		}
		KnightTactics.Situation situation = situation(level, entity, now);
		// A Chosen knight within 4.4 blocks has a 30% roll to open with GUARD when it is ready;
		// otherwise KnightTactics picks the opening from the moves that are ready.
		KnightMove open = knight.chosen() && situation.distance() <= 4.4
				&& ready(KnightMove.GUARD, now) && knight.m_217043_().m_188500_() < 0.3
				? KnightMove.GUARD
				: KnightTactics.open(situation, candidate -> ready(candidate, now),
						knight.m_217043_().m_188500_());
		if (open != KnightMove.NONE) {
			start(open, now);
		} else if (now % 10 == 0 || knight.m_21573_().m_26571_()) {
			knight.m_21573_().m_5624_(entity, rose() ? 1.2 : 1.0);
		}
	}

	/* Eases the knight backward over a few ticks after a retreating follow-up. */
	private void backstep() {
		if (retreat == null) {
			return;
		}
		// Starting any move cancels the backstep, and after five steps the retreat is cleared.
		if (move != KnightMove.NONE || retreatTick >= RETREAT.length) {
			retreat = null;
			return;
		}
		knight.m_6478_(MoverType.SELF, retreat.m_82490_(RETREAT[retreatTick++]));
		// Keeps only the y part of m_20184_, so the backstep adds no horizontal drift of its own.
		knight.m_20256_(new Vec3(0.0, knight.m_20184_().f_82480_, 0.0));
		knight.f_19864_ = true;
	}

	/**
	 * Aborts any skill and challenge and clears the move state, then allows no new opening for 18
	 * ticks.
	 */
	void reset(long now) {
		if (skill != null) {
			skill.abort();
			skill = null;
		}
		endChallenge();
		move = KnightMove.NONE;
		retreat = null;
		this.chain = 0;
		this.openUntil = now + 18;
		struck.clear();
		motionAttempt = null;
		iai = null;
		banners = null;
		knight.setMove(KnightMove.NONE);
		knight.m_21573_().m_26573_();
	}

	private KnightDirector.Reading reading(ServerLevel level, LivingEntity entity, long now) {
		// The guardian count is queried at most once per 40 ticks; more than 12 means crowded.
		if (now - crowdCheckedAt >= 40) {
			crowdCheckedAt = now;
			crowded = GentlemanManager.effectiveGuardians(attempt()) > 12;
		}
		double recent = 0.0;
		double ranged = 0.0;
		double total = 0.0;
		Map<UUID, Double> attackers = new HashMap<>();
		// A hit 200 ticks old counts toward total and its attacker's sum but not toward recent or
		// ranged, which only cover the last 160 ticks.
		for (Hit hit : taken) {
			if (now - hit.time() > TOP_WINDOW) {
				continue;
			}
			total += hit.amount();
			if (hit.attacker() != null) {
				attackers.merge(hit.attacker(), (double) hit.amount(), Double::sum);
			}
			if (now - hit.time() <= RANGED_WINDOW) {
				recent += hit.amount();
				if (hit.ranged()) {
					ranged += hit.amount();
				}
			}
		}
		// The heaviest single attacker in the 300-tick window; hits without an attacker raise
		// total but belong to no attacker.
		double topDamage = attackers.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
		int opponents = 0;
		double nearest = 0.0;
		// pack is the mean horizontal distance of hostile players, 0 when there are none; players
		// at 3 and 5 blocks give 4.
		for (ServerPlayer player : level.m_6907_()) {
			if (!opponent(player)) {
				continue;
			}
			opponents++;
			nearest += Math.sqrt(horizontal(player.m_20182_()));
		}
		double pack = opponents == 0 ? 0.0 : nearest / opponents;
		// When crowded, the court may return a fixed delay after the last one ended;
		// otherwise it follows its own cooldown.
		boolean courtReady = crowded
				? now >= lastCourtEnd + COURT_CROWDED_COOLDOWN
				: ready(KnightDirector.Skill.COURT, now);
		// Both ratios are guarded against division by zero: ranged is divided by recent and
		// topDamage by total, and each gives 0 when its sum is empty.
		return new KnightDirector.Reading(knight.m_21223_() / knight.m_21233_(), rose(), crowded,
				now >= spacedAt && challenged == null, courtReady,
				ready(KnightDirector.Skill.CHARGE, now) && entity != null,
				ready(KnightDirector.Skill.HELM, now),
				ready(KnightDirector.Skill.CHALLENGE, now) && challenged == null && topDamage > 0.0,
				ready(KnightDirector.Skill.RIDE, now) && knight.steedId() != null,
				recent <= 0.0 ? 0.0 : ranged / recent, ranged, total <= 0.0 ? 0.0 : topDamage / total, opponents,
				entity == null ? 0.0 : Math.sqrt(horizontal(entity.m_20182_())), pack);
	}

	private boolean ready(KnightDirector.Skill skill, long now) {
		return now >= skillReady.getOrDefault(skill, Long.MAX_VALUE);
	}

	/**
	 * Cuts any running move short first; CHARGE without a target and CHALLENGE without any foe
	 * return early, leaving skill null and kind unchanged.
	 */
	private void begin(ServerLevel level, KnightDirector.Skill next, LivingEntity entity, long now) {
		if (move != KnightMove.NONE) {
			finishMove(now);
		}
		knight.m_21573_().m_26573_();
		switch (next) {
			case CHARGE -> {
				if (entity == null) {
					return;
				}
				GentlemanManager.knightSays(knight, "charge", 40);
				skill = new KnightCharge(knight, entity, now);
			}
			case HELM -> {
				GentlemanManager.knightSays(knight, "helm", 50);
				skill = new KnightHelm(knight, now);
			}
			case CHALLENGE -> {
				// The duelist is the top attacker of the last 300 ticks, or the current target
				// when no attacker resolves.
				LivingEntity duelist = topAttacker(level, now);
				if (duelist == null) {
					duelist = entity;
				}
				if (duelist == null) {
					return;
				}
				GentlemanManager.knightSays(knight, "challenge", 60);
				skill = new KnightChallenge(knight, duelist, now);
			}
			case RIDE -> {
				GentlemanManager.knightSays(knight, "ride", 50);
				skill = new KnightRide(knight, knight.steedId(), now);
			}
			case COURT -> {
				GentlemanManager.knightSays(knight, "court", 50);
				// The director path passes NaN as holding damage, while forceCourt passes its
				// caller's value.
				skill = new KnightCourt(knight, level, dais(), crowded, Double.NaN);
			}
			case VOW -> {
				GentlemanManager.knightSays(knight, "vow", 70);
				skill = new KnightVow(knight, now);
			}
			default -> {
				return;
			}
		}
		kind = next;
	}

	/**
	 * Applies the finished skill's cooldown scaled by haste, spaces the next skill by 120 ticks
	 * (72 when rose) and sets recovery before anything follows.
	 */
	private void afterSkill(ServerLevel level, KnightSkill finished, long now) {
		KnightDirector.Skill done = kind;
		kind = KnightDirector.Skill.NONE;
		skillReady.put(done, now + (long) (KnightDirector.cooldown(done) * haste()));
		this.spacedAt = now + (long) (120 * haste());
		this.openUntil = now + recovery();
		if (done == KnightDirector.Skill.COURT) {
			knight.clearCourt();
			lastCourtEnd = now;
			// Resetting the check time makes the next reading query crowding again right after a
			// court.
			crowdCheckedAt = Long.MIN_VALUE / 4;
		}
		// A successful challenge locks target onto the challenger for 30 * 20 = 600 ticks and
		// starts with zero stacks.
		if (finished instanceof KnightChallenge challenge) {
			this.challenged = challenge.target();
			this.challengeUntil = now + 30 * 20;
			stacks = 0;
			countedBlows.clear();
			target = challenged;
			targetSince = now;
			return;
		}
		LivingEntity entity = target(level, now);
		if (entity == null) {
			return;
		}
		double distance = Math.sqrt(horizontal(entity.m_20182_()));
		// A stunned charge or a broken helm gives no follow-up; the knight just waits out its
		// recovery.
		boolean forcedHold = finished instanceof KnightCharge charge && charge.stunned()
				|| finished instanceof KnightHelm helm && helm.broke();
		if (forcedHold) {
			return;
		}
		// Allows a turn of up to 180 degrees, then follows up: within 4.4 blocks a random SWEEP or
		// THRUST, within 11 a LUNGE, and beyond that nothing.
		turnToward(entity.m_20182_(), 180.0F);
		if ((distance <= 4.4)) {
			start(knight.m_217043_().m_188499_() ? KnightMove.SWEEP : KnightMove.THRUST, now);
		} else if (distance <= 11.0) {
			start(KnightMove.LUNGE, now);
		}
	}

	/**
	 * 18 ticks at base; rose gives round(9.9) = 10, a challenge gives round(10.8) = 11, and both
	 * give round(5.94) = 6.
	 */
	private int recovery() {
		return (int) Math.round(18 * (rose() ? 0.55 : 1.0) * (challenged != null ? 0.6 : 1.0));
	}

	/**
	 * Sums damage per attacker over 300 ticks and returns the highest total whose UUID still
	 * resolves to an opponent, skipping attackers that cannot be found.
	 */
	private LivingEntity topAttacker(ServerLevel level, long now) {
		Map<UUID, Double> totals = new HashMap<>();
		for (Hit hit : taken) {
			if (now - hit.time() <= TOP_WINDOW && hit.attacker() != null) {
				totals.merge(hit.attacker(), (double) hit.amount(),
						Double::sum);
			}
		}
		return totals.entrySet().stream()
				.sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
				.map(entry -> level.m_8791_(entry.getKey())).filter(
						candidate -> candidate instanceof LivingEntity living && opponent(living))
				.map(candidate -> (LivingEntity) candidate).findFirst().orElse(null);
	}

	/**
	 * When this happens inside strike's damage call, the block is recorded on the strike being
	 * resolved; only the challenged player then gets m_36384_(true) and a turned blow.
	 */
	void blocked(Player player) {
		if (motionAttempt != null && resolvingStrike >= 0) {
			motionAttempt.record(resolvingStrike, player.m_20148_(), false, true);
		}
		if (challenged == null || !challenged.equals(player.m_20148_())) {
			return;
		}
		player.m_36384_(true);
		turned(player);
	}

	private void turned(LivingEntity opponent) {
		// Moving the ordinal into the high bits separates moves started on the same tick, so
		// blocked and strike reporting the same swing count it only once.
		long stamp = moveStart ^ ((long) move.ordinal() << 48);
		if (!countedBlows.add(stamp)) {
			return;
		}
		stacks++;
		knight.setChallengeStacks(stacks);
		ServerLevel level = (ServerLevel) knight.m_9236_();
		level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
				SoundEvents.f_144243_, SoundSource.HOSTILE, 2.0F, 0.6F + 0.2F * stacks);
		level.m_8767_(ParticleTypes.f_123797_, knight.m_20185_(), knight.m_20186_() + 1.8,
				knight.m_20189_(), 16, 0.4, 0.4, 0.4, 0.3);
		if (stacks < KnightChallenge.NEEDED) {
			return;
		}
		// Three turned blows break the challenge: the challenger is rewarded and the knight staggers.
		GentlemanManager.knightSays(knight, "challenge_lost", 60);
		// Gives the winning challenger two effects lasting 8 * 20 = 160 ticks each.
		opponent.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 8 * 20, 0));
		opponent.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 8 * 20, 0));
		level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
				SoundEvents.f_12275_, SoundSource.PLAYERS, 1.2F, 0.8F);
		long now = level.m_46467_();
		endChallenge();
		if (move != KnightMove.NONE) {
			finishMove(now);
		}
		// The stagger runs as kind CHALLENGE, so when it ends afterSkill puts the challenge
		// cooldown in place; since it is not a KnightChallenge, no new duel is locked.
		skill = new KnightStagger(knight, now, KnightChallenge.BROKEN, KnightChallenge.BROKEN_TAKEN);
		kind = KnightDirector.Skill.CHALLENGE;
	}

	/* Damage from the challenged opponent grows with each turned blow. */
	float challengeBonus(Entity attacker) {
		// Only the challenger gets the bonus, 1 + PER_STACK per stack; everyone else gets 1.
		return challenged == null || attacker == null || !challenged.equals(attacker.m_20148_()) ? 1.0F
				: 1.0F + KnightChallenge.PER_STACK * stacks;
	}

	/**
	 * The knight's damage reduction during a challenge fades with stacks: one stack keeps two
	 * thirds of it, three or more remove it, and the challenger and others each have their own
	 * reduction.
	 */
	float challengeWard(Entity attacker) {
		if (challenged == null) {
			return 1.0F;
		}
		float escalation = Math.max(0.0F, 1.0F - stacks / 3.0F);
		float residual = attacker != null && challenged.equals(attacker.m_20148_()) ? KnightChallenge.CHALLENGER_REDUCTION
				: KnightChallenge.OTHERS_REDUCTION;
		return 1.0F - escalation * residual;
	}

	private void endChallenge() {
		if (challenged == null) {
			return;
		}
		challenged = null;
		stacks = 0;
		knight.setSkillTarget(-1);
		knight.setChallengeStacks(0);
	}

	/**
	 * Uses the attempt's center if one is known, else the knight's position, always at height 5.0.
	 */
	private Vec3 dais() {
		Vec3 center = GentlemanManager.centerOf(attempt()).orElse(knight.m_20182_());
		return new Vec3(center.f_82479_, 5.0, center.f_82481_);
	}

	private UUID attempt() {
		return knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt");
	}

	/* Stages the court immediately, replacing whatever the knight was doing. */
	void forceCourt(ServerLevel level, boolean crowded, double holdingDamage) {
		if (skill instanceof KnightCourt) {
			return;
		}
		reset(level.m_46467_());
		skill = new KnightCourt(knight, level, dais(), crowded, holdingDamage);
		kind = KnightDirector.Skill.COURT;
	}

	void forceRide(ServerLevel level) {
		if (skill instanceof KnightRide) {
			return;
		}
		reset(level.m_46467_());
		skill = new KnightRide(knight, knight.steedId(), level.m_46467_());
		kind = KnightDirector.Skill.RIDE;
	}

	/**
	 * Arms the skill cooldowns if tick has not yet done so; begin may still start no skill when it
	 * finds no target.
	 */
	void force(ServerLevel level, KnightDirector.Skill next) {
		long now = level.m_46467_();
		reset(now);
		if (!started) {
			started = true;
			for (KnightDirector.Skill skillKind : KnightDirector.Skill.values()) {
				skillReady.put(skillKind, now + KnightDirector.first(skillKind));
			}
		}
		begin(level, next, target(level, now), now);
	}

	private void start(KnightMove next, long now) {
		move = next;
		moveStart = now;
		// A move with lockTick 0 commits its facing at once.
		locked = next.lockTick == 0;
		lockedYaw = knight.m_146908_();
		countered = false;
		struck.clear();
		// The attempt follows the challenger first, else the stored target, with one outcome slot
		// per strike of the timeline.
		motionAttempt = next.timeline == null ? null : new MoveAttempt(
				challenged != null ? challenged : target, next.timeline.strikes().size());
		previousFeet = knight.m_20182_();
		previousYaw = knight.m_146908_();
		knight.m_21573_().m_26573_();
		knight.setMove(next);
		iai = next == KnightMove.IAI ? new KnightIai() : null;
		banners = next == KnightMove.BANNERS ? new KnightBannerVow() : null;
		// BANNERS waits 420 ticks and IAI 260; any other move uses its tactics cooldown times
		// haste, halved for a Chosen GUARD, so a 40-tick guard when rose and Chosen becomes 12.
		readyAt.put(next, now + (next == KnightMove.BANNERS ? 420 : next == KnightMove.IAI ? 260
				: (long) (KnightTactics.cooldown(next) * haste()
						* (knight.chosen() && next == KnightMove.GUARD ? 0.5 : 1.0))));
		cue(next);
	}

	private void runMove(ServerLevel level, long now, LivingEntity entity) {
		int age = (int) (now - moveStart);
		// Timeline THRUST and SWEEP only track the attempt's primary foe, and track nothing once
		// that foe stops being an opponent.
		if (motionAttempt != null && (move == KnightMove.THRUST || move == KnightMove.SWEEP)) {
			entity = motionAttempt.primary() != null
					&& level.m_8791_(motionAttempt.primary()) instanceof LivingEntity target
					&& opponent(target) ? target : null;
		}
		knight.m_21573_().m_26573_();
		if (move == KnightMove.BANNERS) {
			KnightBannerVow vow = banners;
			vow.tick(knight, age, entity, this::opponent, (target, damage, direction) -> {
				DamageSource source = new DamageSource(
						knight.m_269291_().m_269333_(knight).m_269150_(), knight, knight,
						direction);
				return UnifiedDamageService.deal(knight, target, source,
						(float) (KnightMove.THRUST.damage * knight.damageBonus() * damage),
						"knight.banners", true);
			});
			// Finishes at age 82 only if the tick callback did not replace the vow, change the
			// move or start a skill.
			if (banners == vow && move == KnightMove.BANNERS && skill == null && age >= 82) {
				finishMove(now);
				openUntil = now + recovery();
			}
			return;
		}
		if (move == KnightMove.IAI) {
			runIai(level, now, age, entity);
			return;
		}
		if (!locked) {
			// A timeline move turns only while a tracking strike is active, at that strike's rate;
			// a move without a timeline turns at 15 degrees until lockTick.
			MoveTimeline.Strike tracking = move.timeline == null ? null : move.timeline.trackingAt(age);
			if (entity != null && (move.timeline == null || tracking != null)) {
				turnToward(entity.m_20182_(), tracking == null ? 15.0F
						: tracking.degreesPerTick());
			}
			if ((age >= move.lockTick)) {
				locked = true;
				lockedYaw = knight.m_146908_();
			}
		} else {
			// Once locked, hold the committed facing.
			face(lockedYaw);
		}
		if (motionAttempt != null) {
			MoveMotion.step(knight, entity, forward(lockedYaw), age, move.timeline,
					motionAttempt.motion);
		}
		// Spreads the first displacement phase evenly over the hit ticks; 6 blocks over hitTo -
		// hitFrom = 6 gives 1 block per tick along the locked facing.
		if (move == KnightMove.LUNGE && age >= move.hitFrom && age < move.hitTo) {
			Vec3 forward = forward(lockedYaw);
			double stride = move.timeline.displacement().phases().get(0).distance()
					/ (move.hitTo - move.hitFrom);
			knight.m_6478_(MoverType.SELF, new Vec3(forward.f_82479_ * stride, 0.0,
					forward.f_82481_ * stride));
			level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1,
					knight.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
		}
		// With sweeping turned off in MoveMotion, timeline THRUST and SWEEP only strike on their
		// hitFrom tick, while other moves strike on every contact tick.
		boolean sweeping = (move.timeline == null ? move.hits(age) : move.timeline.contactIndex(age) >= 0)
				&& (move.timeline == null || MoveMotion.SWEEP_ENABLED
						|| !(move == KnightMove.THRUST || move == KnightMove.SWEEP)
						|| age == move.hitFrom);
		if (sweeping) {
			strike(level, age);
		}
		// A strike can start a stagger through turned; the move state is then gone, so the tick
		// stops here.
		if (skill != null) {
			return;
		}
		// Saved after striking, so the next tick's swept test spans from this pose to the next
		// one.
		previousFeet = knight.m_20182_();
		previousYaw = knight.m_146908_();
		// Timeline moves end at their final strike's transition for the recorded outcome, so a hit
		// and a whiff can end at different ages; other moves end at length.
		if (motionAttempt != null && age >= move.hitTo) {
			int finalStrike = move.timeline.strikes().size() - 1;
			if (age >= move.timeline.strikes().get(finalStrike)
					.transitionAt(motionAttempt.outcome(finalStrike))) {
				finish(level, now, entity);
			}
		} else if (age >= move.length) {
			finish(level, now, entity);
		}
	}

	/**
	 * Does not set openUntil; each caller chooses what comes after.
	 */
	private void finishMove(long now) {
		move = KnightMove.NONE;
		motionAttempt = null;
		iai = null;
		banners = null;
		chain = 0;
		knight.setMove(KnightMove.NONE);
	}

	private void runIai(ServerLevel level, long now, int age, LivingEntity entity) {
		// Tracks for 14 ticks at 15 degrees, locks at 16, holds until 32, then follows slowly at 9
		// degrees.
		if ((age <= 14 && entity != null)) {
			turnToward(entity.m_20182_(), 15.0F);
		}
		if ((age >= 16 && !locked)) {
			locked = true;
			lockedYaw = knight.m_146908_();
		}
		if ((locked && age < 32)) {
			face(lockedYaw);
		}
		if (((age >= 32 && entity != null))) {
			turnToward(entity.m_20182_(), 9.0F);
		}
		KnightIai attempt = iai;
		attempt.tick(knight, age, lockedYaw, this::opponent, (float) (KnightMove.IAI.damage * knight.damageBonus()), target -> UnifiedDamageService
				.deal(knight, target, knight.m_269291_().m_269333_(knight),
						(float) (KnightMove.IAI.damage * knight.damageBonus()),
						"knight.iai", true));
		// Stops if the tick callback replaced the attempt, changed the move or started a skill.
		if (iai != attempt || move != KnightMove.IAI || skill != null) {
			return;
		}
		// A blocked cut leaves the knight staggered for 30 ticks.
		if (attempt.cuts().blocked()) {
			finishMove(now);
			skill = new KnightStagger(knight, now, 30, 1.0F);
			return;
		}
		if ((age >= attempt.cuts().endTick())) {
			if (motionAttempt != null && entity != null) {
				motionAttempt.record(0, entity.m_20148_(),
						attempt.cuts().outcome() == MoveTimeline.Outcome.HIT, false);
			}
			finish(level, now, entity);
		}
	}

	private void finish(ServerLevel level, long now, LivingEntity entity) {
		KnightMove completed = move;
		// Rose subtracts one from the chain passed to tactics, allowing one more link before the
		// chain ends.
		chain++;
		KnightMove next = KnightMove.NONE;
		// A follow-up needs a live target, and GUARD only leads into one after it absorbed a hit.
		if (entity != null && (completed != KnightMove.GUARD || countered)) {
			// A timeline THRUST branches on its first strike's outcome; other moves branch on
			// their final strike's outcome, or WHIFF without a timeline, and THRUST counts as
			// always ready there.
			next = completed == KnightMove.THRUST && motionAttempt != null
					? KnightTactics.afterThrust(motionAttempt.outcome(0), rose() ? chain - 1 : chain,
							situation(level, entity, now), candidate -> ready(candidate, now))
					: KnightTactics.follow(completed,
							motionAttempt == null ? MoveTimeline.Outcome.WHIFF
									: motionAttempt.outcome(completed.timeline.strikes().size() - 1),
							rose() ? chain - 1 : chain, situation(level, entity, now),
							candidate -> ready(candidate, now) || candidate == KnightMove.THRUST,
							knight.m_217043_().m_188500_());
		}
		if (next != KnightMove.NONE) {
			start(next, now);
			return;
		}
		// With no follow-up, the final strike's contingency is checked against the target's
		// distance, and a RETREAT choice arms the backstep.
		int finalStrike = motionAttempt == null ? -1 : completed.timeline.strikes().size() - 1;
		MoveTimeline.Follow contingency = motionAttempt == null ? null
				: completed.timeline.strikes().get(finalStrike)
						.follow(motionAttempt.outcome(finalStrike));
		boolean retreatingWhiff = contingency != null && entity != null
				&& contingency.choose(Math.sqrt(horizontal(entity.m_20182_())))
						== MoveTimeline.Next.RETREAT;
		if ((retreatingWhiff)) {
			// Step back along the locked facing.
			retreat = forward(lockedYaw).m_82490_(-contingency.retreatDistance());
			retreatTick = 0;
		}
		finishMove(now);
		openUntil = now + recovery();
	}

	private boolean ready(KnightMove move, long now) {
		// BANNERS and IAI also need the stored target to resolve and to pass their own distance
		// and m_142582_ test, besides the cooldown.
		if (move == KnightMove.BANNERS) {
			LivingEntity foe = target != null && knight.m_9236_() instanceof ServerLevel level
					? level.m_8791_(target) instanceof LivingEntity living ? living : null
					: null;
			return foe != null && KnightBannerVow.eligible(
					Math.sqrt(horizontal(foe.m_20182_())), knight.m_142582_(foe),
					now >= readyAt.getOrDefault(move, 0L));
		}
		if (move == KnightMove.IAI) {
			LivingEntity foe = target != null && knight.m_9236_() instanceof ServerLevel level
					? level.m_8791_(target) instanceof LivingEntity living ? living : null
					: null;
			return foe != null && KnightIai.eligible(
					Math.sqrt(horizontal(foe.m_20182_())), knight.m_142582_(foe),
					now >= readyAt.getOrDefault(move, 0L));
		}
		return now >= readyAt.getOrDefault(move, 0L);
	}

	private void strike(ServerLevel level, int age) {
		KnightMove attack = move;
		MoveAttempt attempt = motionAttempt;
		Vec3 forward = forward(lockedYaw);
		// Candidates come from the knight's box grown by 8 blocks sideways and 2.5 up and down;
		// the real hit test follows.
		AABB box = knight.m_20191_().m_82377_(8.0, 2.5, 8.0);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, this::opponent)) {
			double x = victim.m_20185_() - knight.m_20185_();
			double z = victim.m_20189_() - knight.m_20189_();
			double y = victim.m_20186_() - knight.m_20186_();
			// Without the swept test, victims more than 1.5 below or 3.5 above the knight's feet
			// are skipped.
			if ((attempt == null || !MoveMotion.SWEEP_ENABLED) && (y < -1.5 || y > 3.5)) {
				continue;
			}
			// With sweeping on, the weapon path is tested between the previous and current pose;
			// otherwise the move's flat shape is tested against the locked facing and the victim's
			// half-width.
			boolean hitbox = attempt != null && MoveMotion.SWEEP_ENABLED
					? MoveMotion.touches(WeaponPath.load(move.timeline.id()),
							age, MoveMotion.point(previousFeet), previousYaw,
							MoveMotion.point(knight.m_20182_()), knight.m_146908_(), 1.1,
							victim.m_20191_(), MoveMotion.wakeOf(knight))
					: move.inShape(x, z, forward.f_82479_, forward.f_82481_,
							victim.m_20205_() / 2.0);
			if (hitbox) {
				// Moves without an attempt hit each victim once per move, and timeline moves once
				// per contact index.
				if ((attempt == null && !struck.add(victim.m_20148_()))) {
					continue;
				}
				if ((attempt != null && !attempt.claim(move.timeline.contactIndex(age), victim.m_20148_()))) {
					continue;
				}
				boolean bond = challenged != null && challenged.equals(victim.m_20148_());
				// Clears hurt immunity for the challenged opponent.
				if (bond) {
					victim.f_19802_ = 0;
				}
				// Clear any stale parry mark so the check below reflects only this strike.
				ParryLedger.consume(victim);
				// The finally block sets resolvingStrike back to -1 even if the damage call
				// throws.
				resolvingStrike = attempt == null ? -1 : move.timeline.contactIndex(age);
				boolean delivered;
				try {
					delivered = victim.m_6469_(knight.m_269291_().m_269333_(knight),
							(float) (attack.damage * knight.damageBonus()));
				} finally {
					resolvingStrike = -1;
				}
				// Reading the mark again after the damage call shows whether this strike was
				// parried.
				boolean parried = ParryLedger.consume(victim);
				if (attempt != null) {
					attempt.record(attack.timeline.contactIndex(age), victim.m_20148_(),
							delivered, parried);
				}
				// The damage call may have staggered the knight or changed the move; the attempt
				// is then stale and the loop ends.
				if (attempt != null && (motionAttempt != attempt || move != attack
						|| skill != null)) {
					return;
				}
				// A living challenger who blocked or parried turns the blow and takes no
				// knockback.
				if (bond && (!delivered || parried) && victim.m_6084_()) {
					turned(victim);
					continue;
				}
				// Parried, undelivered, or blocked-by-primary strikes give no knockback.
				if (parried || (attempt != null && (!delivered
						|| attempt.outcome(move.timeline.contactIndex(age))
								== MoveTimeline.Outcome.BLOCKED && victim.m_20148_().equals(attempt.primary())))) {
					continue;
				}
				Vec3 knockback = new Vec3(x, 0.0, z).m_82541_();
				// The knockback direction is passed negated, with 0.9 strength for HEAVY and 0.5
				// for other moves.
				victim.m_147240_(move == KnightMove.HEAVY ? 0.9 : 0.5, -knockback.f_82479_,
						-knockback.f_82481_);
				victim.f_19864_ = true;
			}
		}
		// Impact effects play once, on the first hit tick, and only if no skill took over.
		if (skill == null && age == move.hitFrom) {
			impact(level, forward);
		}
	}

	private boolean opponent(LivingEntity entity) {
		// Excludes the knight itself and steeds, players for whom m_7500_ is true, and any faction
		// that is not HOSTILE.
		return entity != knight && entity.m_6084_() && !entity.m_5833_()
				&& (!(entity instanceof Player player) || !player.m_7500_())
				&& !(entity instanceof GentlemanSteedEntity) && DungeonAffiliations.relation(knight,
						entity) == DungeonFaction.Relation.HOSTILE;
	}

	private LivingEntity target(ServerLevel level, long now) {
		// A valid challenger always wins; a stored target is kept for RETARGET ticks before a new
		// search.
		if (challenged != null && level.m_8791_(challenged) instanceof LivingEntity duelist
				&& opponent(duelist)) {
			return duelist;
		}
		LivingEntity stored = target == null ? null
				: level.m_8791_(target) instanceof LivingEntity living ? living : null;
		boolean storedValid = stored != null && stored.m_6084_() && opponent(stored);
		if ((storedValid && now - targetSince < RETARGET)) {
			return stored;
		}
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayer player : level.m_6907_()) {
			if (!opponent(player)) {
				continue;
			}
			double distance = player.m_20280_(knight);
			// Compares squared distances, so 64 * 64 = 4096 limits player picks to 64 blocks.
			if ((distance < bestDistance && distance < 64.0 * 64.0)) {
				bestDistance = distance;
				best = player;
			}
		}
		if ((storedValid && best != null && best != stored && stored instanceof ServerPlayer current)) {
			// A valid current player target is kept 40% of the time even when another player is
			// nearer.
			if ((knight.m_217043_().m_188501_() < 0.4F)) {
				best = current;
			}
		}
		if ((best == null)) {
			// With no player in range, any opponent inside the box grown by 24 blocks is used,
			// nearest first; the 64-block limit does not apply here.
			for (LivingEntity entity : level.m_6443_(LivingEntity.class,
					knight.m_20191_().m_82400_(24.0), this::opponent)) {
				double distance = entity.m_20280_(knight);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = entity;
				}
			}
		}
		// targetSince restarts on every search, even when the same target is picked again.
		target = best == null ? null : best.m_20148_();
		targetSince = now;
		return best;
	}

	private KnightTactics.Situation situation(ServerLevel level, LivingEntity entity,
			long now) {
		double distance = Math.sqrt(horizontal(entity.m_20182_()));
		// crowd counts hostile players within 4.9 blocks horizontally.
		int crowd = 0;
		for (ServerPlayer player : level.m_6907_()) {
			if ((opponent(player) && Math.sqrt(
					horizontal(player.m_20182_())) <= 4.9)) {
				crowd++;
			}
		}
		// Exposed means the target stands mostly behind the knight's facing, at a dot product
		// below -0.35.
		boolean exposed = forward(knight.m_146908_())
				.m_82526_(new Vec3(entity.m_20185_() - knight.m_20185_(), 0.0,
						entity.m_20189_() - knight.m_20189_()).m_82541_()) < -0.35;
		double blood = 0.0;
		for (Hit hit : taken) {
			if (now - hit.time() <= PRESSED_WINDOW) {
				blood += hit.amount();
			}
		}
		return new KnightTactics.Situation(distance, crowd, exposed, blood >= PRESSED_DAMAGE);
	}

	float incoming(DamageSource source, float amount, long now) {
		Entity attacker = source.m_7639_();
		// Every hit is recorded, including those a skill or guard then reduces.
		taken.addLast(new Hit(now, amount, KnightHelm.ranged(source, knight),
				attacker == null ? null : attacker.m_20148_()));
		while (!taken.isEmpty() && now - taken.peekFirst().time() > TOP_WINDOW) {
			taken.pollFirst();
		}
		float modifier = challengeBonus(attacker) * challengeWard(attacker);
		if (skill != null) {
			// An active skill scales the amount itself, and the challenge modifier is applied on
			// top.
			return modifier * skill.incoming(source, amount, now);
		}
		// The Chosen may raise a reactive guard against a blow from the front.
		if (move == KnightMove.NONE && knight.chosen() && attacker != null && front(attacker)
				&& now >= reactiveReady && now >= openUntil
				&& knight.m_217043_().m_188501_() < REACTIVE_CHANCE) {
			reactiveReady = now + REACTIVE_COOLDOWN;
			start(KnightMove.GUARD, now);
			// Backdating the start puts the guard's age at GUARD_FROM, so the very hit that
			// triggered it is already guarded.
			moveStart = now - KnightMove.GUARD_FROM;
		}
		if (move != KnightMove.GUARD) {
			return modifier;
		}
		int age = (int) (now - moveStart);
		// Only hits inside the guard window, with an attacker, and from the front are reduced.
		if (((age < KnightMove.GUARD_FROM || age > KnightMove.GUARD_TO) || attacker == null)) {
			return modifier;
		}
		if ((!front(attacker))) {
			return modifier;
		}
		Vec3 forward = new Vec3(attacker.m_20185_() - knight.m_20185_(), 0.0,
				attacker.m_20189_() - knight.m_20189_()).m_82541_();
		countered = true;
		if ((knight.m_9236_() instanceof ServerLevel level)) {
			level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
					SoundEvents.f_11669_, SoundSource.HOSTILE, 0.8F, 1.6F);
			level.m_8767_(ParticleTypes.f_123797_, knight.m_20185_() + forward.f_82479_,
					knight.m_20186_() + 1.4, knight.m_20189_() + forward.f_82481_, 12, 0.2,
					0.3, 0.2, 0.2);
			if (knight.chosen()) {
				// The Chosen's parry adds a louder sound, sparks and an occasional line.
				level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
						SoundEvents.f_12346_, SoundSource.HOSTILE, 1.2F, 0.9F);
				level.m_8767_(ParticleTypes.f_123808_, knight.m_20185_() + forward.f_82479_ * 0.8,
						knight.m_20186_() + 1.5, knight.m_20189_() + forward.f_82481_ * 0.8, 14,
						0.15, 0.25, 0.15, 0.3);
				// The Chosen parry line plays at most once per 400 ticks.
				if (now >= parryLineReady) {
					parryLineReady = now + 20 * 20;
					GentlemanManager.knightSays(knight, "chosen_parry", 40);
				}
			}
		}
		// A timed guard cuts the hit to 40%; the Chosen takes nothing.
		return knight.chosen() ? 0.0F : modifier * KnightMove.GUARD_TAKEN;
	}

	private boolean front(Entity attacker) {
		Vec3 incoming = new Vec3(attacker.m_20185_() - knight.m_20185_(), 0.0,
				attacker.m_20189_() - knight.m_20189_());
		// An attacker at the knight's own horizontal position counts as in front.
		if ((incoming.m_82556_() < 0.0001)) {
			return true;
		}
		// A dot product of at least 0.3 means within about 72.5 degrees of the knight's facing.
		return forward(knight.m_146908_()).m_82526_(incoming.m_82541_()) >= 0.3;
	}

	/**
	 * Returns the squared horizontal distance; callers take the square root when they need blocks.
	 */
	private double horizontal(Vec3 point) {
		double x = point.f_82479_ - knight.m_20185_();
		double z = point.f_82481_ - knight.m_20189_();
		return x * x + z * z;
	}

	private static Vec3 forward(float yaw) {
		// Degrees to radians; yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
		float radians = yaw * 0.017453292F;
		return new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
	}

	private void turnToward(Vec3 point, float maxDegrees) {
		double x = point.f_82479_ - knight.m_20185_();
		double z = point.f_82481_ - knight.m_20189_();
		if ((x * x + z * z < 0.0001)) {
			return;
		}
		// Subtracting 90 from atan2 matches forward: a point straight along +z gives atan2(1, 0) =
		// 90 degrees, hence yaw 0.
		float yaw = (float) (Math.toDegrees(Math.atan2(z, x)) - 90.0);
		face(Mth.m_14148_(knight.m_146908_(), yaw, maxDegrees));
	}

	private void face(float yaw) {
		knight.m_146922_(yaw);
		knight.m_5618_(yaw);
		knight.m_5616_(yaw);
	}

	private void cue(KnightMove next) {
		// Any move without its own case uses the SWEEP sound; HEAVY plays at a lower pitch.
		SoundEvent event = switch (next) {
		case SWEEP -> SoundEvents.f_11677_;
		case HEAVY -> SoundEvents.f_11676_;
		case LUNGE -> SoundEvents.f_12516_;
		case GUARD -> SoundEvents.f_12346_;
		default -> SoundEvents.f_11677_;
		};
		knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), event,
				SoundSource.HOSTILE, 1.0F, next == KnightMove.HEAVY ? 0.6F : 1.0F);
	}

	private void impact(ServerLevel level, Vec3 forward) {
		double x = knight.m_20185_();
		double y = knight.m_20186_();
		double z = knight.m_20189_();
		switch (move) {
		case HEAVY -> {
			// HEAVY hits 3.6 blocks ahead and takes its dust particles from the block half a block
			// below the knight's feet at that spot.
			Vec3 point = knight.m_20182_()
					.m_82549_(forward.m_82490_(3.6));
			level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
					SoundEvents.f_11668_, SoundSource.HOSTILE, 1.0F, 0.5F);
			level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
					SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.3F);
			BlockState state = level
					.m_8055_(BlockPos.m_274561_(point.f_82479_,
							y - 0.5, point.f_82481_));
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
					point.f_82479_, y + 0.1, point.f_82481_, 40, 1.2, 0.1, 1.2, 0.2);
			level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, y + 0.3,
					point.f_82481_, 20, 1.0, 0.2, 1.0, 0.3);
		}
		case LUNGE, THRUST -> {
			Vec3 point = knight.m_20182_()
					.m_82549_(forward.m_82490_(3.4)).m_82520_(0.0, 1.4, 0.0);
			level.m_6263_(null, x, y, z, SoundEvents.f_12316_, SoundSource.HOSTILE, 1.2F,
					0.8F);
			level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_,
					point.f_82481_, 10, 0.3, 0.2, 0.3, 0.2);
		}
		case SWEEP, SPIN -> {
			level.m_6263_(null, x, y, z, SoundEvents.f_12317_, SoundSource.HOSTILE, 1.4F,
					0.7F);
			// SPIN spreads 12 points evenly around the knight; SWEEP fans 6 points from -1.125 to
			// +1.125 radians around the facing, all at radius 3.
			int points = move == KnightMove.SPIN ? 12 : 6;
			for (int index = 0; index < points; index++) {
				double angle = Math.atan2(forward.f_82481_, forward.f_82479_)
						+ (move == KnightMove.SPIN ? index * Math.PI * 2.0 / points
								: (index - 2.5) * 0.45);
				level.m_8767_(ParticleTypes.f_123766_, x + Math.cos(angle) * 3.0,
						y + 1.2, z + Math.sin(angle) * 3.0, 1, 0.0, 0.0, 0.0, 0.0);
			}
		}
		default -> {
		}
		}
	}
}
