/*
 * Draws sword trails and strike effects for the king boss, and for other living actors that ride
 * or perform legion arts, on the client. On each client tick, tick() prunes three weak-keyed maps
 * and records root history in GROUND and TIMED: position, yaw and scale, plus timed motion history
 * for timed actors. On each frame at the AFTER_WEATHER stage, render() rebuilds the per-actor
 * Sample deques in TRAILS from one of three sources: a timed motion, a ground choreography
 * instance, or directly recorded poses. It then writes ribbon quads into one shared buffer source
 * and flushes it once. Accents, smears and glints are added only when the erode shader is ready,
 * and they read the ground action kept in GROUND.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.ErodeFx;
import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingTrails {

	static {
		// Hands render to ShaderCompat.replayInLatePass. Render itself returns early whenever
		// ShaderCompat.skipStage() is true, so the two calls work as a pair.
		ShaderCompat.replayInLatePass(KingTrails::render);
	}

	/** Glow pass for the plain ribbon; ErodeFx.GLOW replaces it when the erode
	 *  shader is ready. */
	private static final RenderType GLOW = Glow.create();
	/**
	 * Each of the two trail render types gets its own 65536-byte builder, and a 256-byte builder
	 * is passed as the last argument. Render flushes only the one type chosen for that frame.
	 */
	private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
			GLOW, new BufferBuilder(65536),
			ErodeFx.GLOW, new BufferBuilder(65536)), new BufferBuilder(256));

	/**
	 * Subclasses RenderType only so create() can reach its protected static factory and state
	 * fields. The constructor is never called here.
	 */
	private static final class Glow extends RenderType {

		private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
				boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
		}

		static RenderType create() {
			// A QUADS render type with a 65536-byte buffer whose output state is Bloom.output().
			// sortOnUpload is true, and the final argument passes false.
			return RenderType.m_173215_("new_king_trail", DefaultVertexFormat.f_85815_,
					VertexFormat.Mode.QUADS, 65536, false, true,
					RenderType.CompositeState.m_110628_()
							.m_173292_(f_173104_)
							.m_110685_(f_110136_)
							.m_110661_(f_110110_)
							.m_110675_(Bloom.output())
							.m_110663_(f_110113_)
							.m_110687_(f_110115_)
							.m_110691_(false));
		}
	}
	/** How long (ticks) a trail sample lingers before fully fading. */
	private static final double LIFE = 5.0;
	/** One trail sample: world time, blade tip and mid, tip relative to the root,
	 *  and the normalized swing speed. */
	private record Sample(double time, Vec3 tip, Vec3 mid, Vec3 rel, float speed) {}

	/**
	 * Samples per actor, oldest first. Only render reads them, and it removes an entry once every
	 * sample has aged past LIFE. Weak keys, together with the pruning in tick, keep entities of a
	 * left level from lingering here.
	 */
	private static final Map<LivingEntity, ArrayDeque<Sample>> TRAILS = new WeakHashMap<>();

	/**
	 * Root history for a king drawn on the ground path. While a choreography instance feeds its
	 * trail, action holds that instance; accents, smears and glints skip kings whose action is
	 * null.
	 */
	private static final class GroundTrail {
		final KingTrailSampling.History roots = new KingTrailSampling.History();
		KingChoreo.Instance action;
	}

	/**
	 * History for actors drawn through timed motions. vehicle is the mount at creation time, and
	 * timed() replaces the whole record when it changes. sampled records whether the previous
	 * frame built this actor's trail on the timed path, so that trail can be dropped once the
	 * motion ends.
	 */
	private static final class TimedTrail {
		final KingTrailSampling.History roots = new KingTrailSampling.History();
		final KingTrailSampling.Motions<KingChoreo.Pose> motions = new KingTrailSampling.Motions<>();
		final Entity vehicle;
		boolean sampled;

		TimedTrail(Entity vehicle) {
			this.vehicle = vehicle;
		}
	}

	private static final Map<NewKingBossEntity, GroundTrail> GROUND = new WeakHashMap<>();
	private static final Map<LivingEntity, TimedTrail> TIMED = new WeakHashMap<>();

	/** Lifetime (ticks) of the impact accent after each strike. */
	private static final double ACCENT = 4.5;

	/** Smear brushed through each strike; FW_KING_SMEAR=0 disables it. */
	private static final boolean SMEAR = !"0".equals(System.getenv("FW_KING_SMEAR"));
	/**
	 * Ticks before a hit at which the smear starts brushing. With SMEAR_TO it sets the smear's
	 * alpha window, which runs from offset -2.5 to +1.0 around the hit tick.
	 */
	private static final double SMEAR_FROM = 2.5;
	private static final double SMEAR_TO = 1.0;
	private static final double SMEAR_LIFE = 3.0;
	/**
	 * Multiplier on the mid→tip vector: each outer smear point lies 1.4 blade lengths from mid.
	 */
	private static final double SMEAR_REACH = 1.4;
	/** Lifetime (ticks) of the contact spark drawn after each smeared strike. */
	private static final double LINE_LIFE = 5.0;
	/** Star at the blade point during a strike's wind-up; FW_KING_GLINT=0 disables it. */
	private static final boolean GLINT = !"0".equals(System.getenv("FW_KING_GLINT"));
	/**
	 * The glint is born 5 ticks before the first hit, lasts 2.5 ticks, and only appears when the
	 * first hit tick is at least 10.
	 */
	private static final double GLINT_LEAD = 5.0;
	private static final double GLINT_LIFE = 2.5;
	private static final int GLINT_WINDUP = 10;

	private KingTrails() {}

	/** Records root and motion history for kings and timed actors once per client tick. */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Runs once per tick, at the END phase.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// Pruning comes before the null-level check, so leaving a world empties all three maps.
		// GROUND and TIMED drop actors that are not alive, while TRAILS keeps dying actors until
		// they are removed, which lets their trail fade out.
		GROUND.keySet().removeIf(entity -> entity.m_9236_() != mc.f_91073_ || !entity.m_6084_());
		TIMED.keySet().removeIf(entity -> entity.m_9236_() != mc.f_91073_ || !entity.m_6084_());
		TRAILS.keySet().removeIf(entity -> entity.m_9236_() != mc.f_91073_ || entity.m_213877_());
		if (mc.f_91073_ == null) return;
		// Kings get ground roots every tick. A living actor gets timed history if it already has a
		// TimedTrail, rides as cavalry, is a mounted king, or is performing an art; once in TIMED,
		// it keeps being observed for as long as it stays alive and in this level.
		for (var entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof NewKingBossEntity king && king.m_6084_()) roots(king);
			if (entity instanceof LivingEntity living
					&& living.m_6084_()
					&& (TIMED.containsKey(living)
							|| CavalryRiders.rides(living)
							|| living instanceof NewKingBossEntity boss && KingRide.mounted(boss)
							|| LegionArts.performing(living) != null)) timed(living);
		}
	}

	/**
	 * Feeds the root at the previous and current positions (partial 0 and 1), each with its own
	 * yaw field, to the history. When observe returns true, the drawn trail and the ground action
	 * are discarded, so the next frame rebuilds both.
	 */
	private static GroundTrail roots(NewKingBossEntity king) {
		var trail = GROUND.computeIfAbsent(king, entity -> new GroundTrail());
		// The same 1.06/1.1 scale is used in sample()'s direct record call, so both paths place
		// the blade identically.
		float scale = king.getEncounterPhase().protectsCombatants() ? 1.06F : 1.1F;
		var root = king.m_20318_(0.0F);
		var next = king.m_20318_(1.0F);
		if (trail.roots.observe(king.m_9236_().m_46467_(), king.f_19797_, king.m_9236_(),
				KingChoreo.weapon(king),
				new KingTrailSampling.Root(root.f_82479_, root.f_82480_, root.f_82481_, king.f_20884_, scale),
				new KingTrailSampling.Root(next.f_82479_, next.f_82480_, next.f_82481_, king.f_20883_, scale))) {
			TRAILS.remove(king);
			trail.action = null;
		}
		return trail;
	}

	/**
	 * A null vehicle is a valid value here. Mounting, dismounting or switching mounts makes
	 * vehicle differ and starts a fresh record with no old trail.
	 */
	private static TimedTrail timed(LivingEntity actor) {
		var trail = TIMED.get(actor);
		if (trail == null || trail.vehicle != actor.m_20202_()) {
			trail = new TimedTrail(actor.m_20202_());
			TIMED.put(actor, trail);
			TRAILS.remove(actor);
		}
		var weapon = trailWeapon(actor);
		float scale = actor instanceof NewKingBossEntity king
				? king.getEncounterPhase().protectsCombatants() ? 1.06F : 1.1F
				: CavalryRiders.scale(actor);
		// The gallop amount is read once per call, and the ride motion's lambda below captures
		// this value.
		float ride = KingRide.gallopAmount(actor);
		Vec3 root = actor.m_20318_(0.0F);
		Vec3 next = actor.m_20318_(1.0F);
		long now = actor.m_9236_().m_46467_();
		// Unlike roots(), this takes yaw from KingRide.yaw. A true result from observe also clears
		// the motion history, not just the drawn trail.
		if (trail.roots.observe(now, actor.f_19797_, actor.m_9236_(), weapon,
				new KingTrailSampling.Root(root.f_82479_, root.f_82480_, root.f_82481_,
						KingRide.yaw(actor, 0.0F), scale),
				new KingTrailSampling.Root(next.f_82479_, next.f_82480_, next.f_82481_,
						KingRide.yaw(actor, 1.0F), scale))) {
			trail.motions.clear();
			TRAILS.remove(actor);
		}
		KingTrailSampling.Motion<KingChoreo.Pose> motion = null;
		// A staged actor records a null motion. Otherwise an art wins when it has a sample for
		// now, unless the actor is a rider that is not a king. Riding is the fallback, so a ridden
		// actor whose art has no sample uses its ride motion.
		if (ArenaPoses.staged(actor) == null) {
			var art = LegionArts.performing(actor);
			boolean ridden = actor instanceof NewKingBossEntity king
					? KingRide.mounted(king) : CavalryRiders.rides(actor);
			if (art != null && (actor instanceof NewKingBossEntity || !ridden)
					&& LegionArtPoses.sampleAt(art, actor.m_19879_(), now) != null) {
				motion = LegionArtPoses.snapshot(art, actor.m_19879_());
			} else if (ridden) {
				var rideMotion = KingRide.instance(actor);
				if (rideMotion != null) {
					motion = new KingTrailSampling.Motion<>(rideMotion.action(),
							rideMotion.stamp(), rideMotion.start(),
							time -> KingRide.sampleAt(rideMotion, time, ride));
				}
			}
		}
		// A null motion is also recorded, so the motion history sees when motion stops.
		trail.motions.observe(now, motion);
		return trail;
	}

	/**
	 * Kings use their choreography weapon. Others map their held item, and anything unmapped falls
	 * back to RIDER_HALBERD for cavalry riders and to SABRE for everyone else. HALBERD is always
	 * drawn as RIDER_HALBERD.
	 */
	private static KingChoreo.Weapon trailWeapon(LivingEntity actor) {
		if (actor instanceof NewKingBossEntity king) return KingChoreo.weapon(king);
		var weapon = KingChoreo.Weapon.of(actor.m_21205_());
		if (weapon == null) {
			return CavalryRiders.rides(actor) ? KingChoreo.Weapon.RIDER_HALBERD
					: KingChoreo.Weapon.SABRE;
		}
		return weapon == KingChoreo.Weapon.HALBERD
				? KingChoreo.Weapon.RIDER_HALBERD : weapon;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (ShaderCompat.skipStage() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;

		// Sample every living king for this frame.
		float pt = event.getPartialTick();
		// Game time plus the partial tick, which is the same fractional clock that Sample.time and
		// the expiry below use.
		double now = mc.f_91073_.m_46467_() + pt;
		for (var entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof NewKingBossEntity king && king.m_6084_()) sample(king, pt, now);
		}
		// Riders with a fresh solve and no timed motion record their current pose directly.
		for (var rider : CavalryRiders.solves().entrySet()) {
			var actor = rider.getKey();
			if (!actor.m_6084_() || actor.m_9236_() != mc.f_91073_
					|| !CavalryRiders.fresh(actor, now)) continue;
			if (sampled(actor, timed(actor), now)) continue;
			record(actor, rider.getValue(), CavalryRiders.scale(actor),
					KingRide.yaw(actor, pt), actor.m_20318_(pt), now);
		}

		// Returns before touching the pose stack, so an empty frame costs nothing more.
		if (TRAILS.isEmpty()) return;
		Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
		// Draw in camera-relative space.
		PoseStack poses = event.getPoseStack();
		poses.m_85836_();
		poses.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

		boolean drew = false;
		boolean erodeFx = ErodeFx.ready();
		// Only one pass is filled per frame. The plain GLOW type is used only when the erode
		// shader is unavailable, and in that case accents, smears and glints are skipped.
		RenderType trailPass = erodeFx ? ErodeFx.GLOW : GLOW;
		if (erodeFx) ErodeFx.time(now);
		try {
			Matrix4f pose = LevelStageMatrix.forStage(poses);
			VertexConsumer buffer = BUFFERS.m_6299_(trailPass);
			// An explicit iterator lets an actor whose deque empties be removed while looping.
			var it = TRAILS.entrySet().iterator();
			while (it.hasNext()) {
				var entry = it.next();
				var history = entry.getValue();
				// Expire by age on the world clock.
				history.removeIf(s -> now - s.time > LIFE);
				if (history.isEmpty()) { it.remove(); continue; }
				// Non-kings get only two tints: SABRE when they hold a sabre, and RIDER_HALBERD
				// for everything else.
				float[] col = colour(entry.getKey() instanceof NewKingBossEntity boss
						? KingChoreo.weapon(boss)
						: KingChoreo.Weapon.of(entry.getKey().m_21205_())
								== KingChoreo.Weapon.SABRE
								? KingChoreo.Weapon.SABRE
								: KingChoreo.Weapon.RIDER_HALBERD);
				Sample prev = null;
				for (Sample sample : history) {
					// Samples more than 1.5 ticks apart start a new segment.
					if (prev != null && sample.time - prev.time < 1.5) {
						if (erodeFx) {
							// On the erode path fade goes to the life channel and speed scales the
							// colour. On the plain path both are multiplied into alpha. In both
							// cases a span where the blade is barely moving is skipped.
							float heat = prev.speed + sample.speed;
							if (heat > 0.01F) {
								eroding(buffer, pose, prev, sample, col,
										fade(now - prev.time), fade(now - sample.time));
								drew = true;
							}
						} else {
							float aStart = fade(now - prev.time) * prev.speed;
							float aEnd = fade(now - sample.time) * sample.speed;
							// prev still advances, so a skipped span does not join its neighbours.
							if (aStart + aEnd <= 0.01F) { prev = sample; continue; }
							// Two-layer ribbon: the strike colour holds the outer skin and a
							// hot cut-edge runs along the tip line.
							quad(buffer, pose, prev.mid, prev.tip, sample.tip, sample.mid,
									col, aStart, aEnd);
							drew = true;
						}
					}
					prev = sample;
				}
			}
			// Accents, smears and glints only draw through the erode shader.
			if (erodeFx) drew |= accents(buffer, pose, mc.f_91063_.m_109153_(), now);
			if (erodeFx && SMEAR) drew |= smears(buffer, pose, mc.f_91063_.m_109153_(), now);
			if (erodeFx && GLINT) drew |= glints(buffer, pose, mc.f_91063_.m_109153_(), now);
			if (erodeFx && GLINT) {
				drew |= championGlints(buffer, pose, mc.f_91063_.m_109153_(), now, pt);
			}
		} finally {
			// The camera translation pushed earlier is undone here, even if drawing throws, before
			// the pass is flushed. The flush happens only if some vertex was written.
			poses.m_85849_();
			if (drew) {
				// GpuTimer.end is called only when begin reported that a section was opened.
				var section = GpuTimer.begin(GpuTimerData.Section.KING_TRAILS);
				try {
					BUFFERS.m_109912_(trailPass);
				} finally {
					if (section) GpuTimer.end();
				}
			}
		}
	}

	/** Impact accents: a flattened star at the blade point of each ground strike,
	 *  fading out over ACCENT ticks. */
	private static boolean accents(VertexConsumer buffer, Matrix4f pose,
			Camera camera, double now) {
		// Skips kings with no ground action. For every hit of the current move, it draws a star
		// during the 4.5 ticks after that hit lands.
		boolean drew = false;
		Vec3 cam = new Vec3(camera.m_253058_());
		for (var entry : GROUND.entrySet()) {
			var king = entry.getValue().action;
			if (king == null) continue;
			float[] col = colour(king.weapon());
			for (int hit = 0; hit < king.move().hitCount(); hit++) {
				int tick = king.move().hitTick(hit);
				// The 6-tick offset matches the one sampled() subtracts from choreography time.
				// For example, stamp 100 with hitTick 12 puts the strike at 118, and the accent
				// shows for now in [118, 122.5).
				double strike = king.stamp() + 6L + tick;
				double since = now - strike;
				if (since < 0 || since >= ACCENT) continue;
				// Uses the root recorded at strike time, so the accent stays where the king was on
				// impact. A strike that is older than the root history is skipped.
				var root = entry.getValue().roots.at(strike);
				if (root == null) continue;
				Vec3 base = new Vec3(root.x(), root.y(), root.z());
				Vec3 apex = point(king, tick, base, root);
				// Project the swing direction onto the view plane so the accent lies
				// flat toward the camera.
				Vec3 tangent = point(king, tick + 0.25F, base, root).m_82546_(point(king, tick - 0.25F, base, root));
				Vec3 flat = tangent.m_82546_(cam.m_82490_(tangent.m_82526_(cam)));
				// A swing along the camera vector leaves no in-plane direction to orient the star,
				// so it is skipped.
				if (flat.m_82556_() < 1e-6) continue;
				Vec3 bladeAxis = flat.m_82541_();
				Vec3 thickness = cam.m_82537_(bladeAxis).m_82541_();
				// Grow quickly with an ease-out, then fade over the accent's life.
				float rise = (float) Mth.m_14008_(since / 0.6, 0.0, 1.0);
				float grow = 1.0F - (1.0F - rise) * (1.0F - rise);
				float life = (float) (1.0 - since / ACCENT);
				// The seed comes from strike time and hit index, so each hit keeps a stable erode
				// pattern from frame to frame.
				float seed = (float) (strike * 0.9) + hit * 7;
				// Two colour layers and a near-white core with its own erode seed.
				diamond(buffer, pose, apex, bladeAxis, thickness,
						1.5 * grow, 0.06, col[0], col[1], col[2], 0.9F, life, seed);
				// The middle layer swaps the axes, so it crosses the first star at right angles.
				diamond(buffer, pose, apex, thickness, bladeAxis,
						0.55 * grow, 0.04, col[0], col[1], col[2], 0.7F, life, seed + 3.0F);
				diamond(buffer, pose, apex, bladeAxis, thickness,
						0.22 * grow, 0.16 * grow, 1.0F, 0.97F, 0.9F, 1.0F, life, seed + 5.0F);
				drew = true;
			}
		}
		return drew;
	}

	/** A smear brushed along the blade around each strike, followed by a contact spark.
	 *  Alpha peaks in the middle of the smear and is zero at both ends. */
	private static boolean smears(VertexConsumer buffer, Matrix4f pose,
			Camera camera, double now) {
		boolean drew = false;
		Vec3 cam = new Vec3(camera.m_253058_());
		for (var entry : GROUND.entrySet()) {
			var king = entry.getValue().action;
			if (king == null) continue;
			float[] col = colour(king.weapon());
			for (int hit = 0; hit < king.move().hitCount(); hit++) {
				int tick = king.move().hitTick(hit);
				double strike = king.stamp() + 6L + tick;
				double since = now - strike;
				// Active from 2.5 ticks before a hit until LINE_LIFE ticks after it. The smear
				// stops at since 3 and the spark starts at since 0.
				if (since < -SMEAR_FROM || since >= LINE_LIFE) continue;
				var root = entry.getValue().roots.at(strike);
				if (root == null) continue;
				Vec3 base = new Vec3(root.x(), root.y(), root.z());
				float seed = (float) (strike * 0.9) + hit * 11;
				if (since < 3.0) {
					// The sampled range runs from offset -2.5 to min(1, since). For example, at
					// since -1 it covers -2.5..-1, so the smear grows with the swing and stops
					// extending after offset 1.
					double span = Math.min(1.0, since);
					// life is 1 before the hit, because negative since clamps to 0, and it falls
					// to 0 three ticks after the hit.
					float life = (float) (1.0 - Mth.m_14008_(since / 3.0, 0.0, 1.0));
					int steps = 12;
					Vec3[] mids = new Vec3[steps + 1];
					Vec3[] outers = new Vec3[steps + 1];
					float[] shape = new float[steps + 1];
					for (int i = 0; i <= steps; i++) {
						// 13 poses, evenly spaced across the current range, are solved in world
						// space at the strike-time root.
						double offset = -SMEAR_FROM + (span + SMEAR_FROM) * i / steps;
						var solve = KingChoreo.sampleAt(king, (float) (tick + offset));
						var solved = KingChoreo.solve(solve, king.weapon());
						var tip = KingChoreo.world(base, root.yaw(), root.scale(), solved.tip());
						var mid = KingChoreo.world(base, root.yaw(), root.scale(), solved.mid());
						mids[i] = mid;
						// Stretch the smear past the tip by SMEAR_REACH.
						outers[i] = mid.m_82549_(tip.m_82546_(mid).m_82490_(SMEAR_REACH));
						// t maps offsets -2.5..1.0 onto 0..1, so shape is 0 at both ends and peaks
						// at offset -0.75. The 0.7 power flattens that peak.
						float t = (float) Mth.m_14008_((offset + SMEAR_FROM) / (SMEAR_FROM + SMEAR_TO), 0.0, 1.0);
						shape[i] = (float) Math.pow(Math.sin(Math.PI * t), 0.7);
					}
					for (int i = 0; i < steps; i++) {
						float a = shape[i];
						float b = shape[i + 1];
						// Skips segments where both edges are nearly invisible, which includes the
						// first and last segment once the range reaches offset 1.
						if (a + b < 0.02F) continue;
						// Seeds step by 0.35 per segment, so neighbouring segments share the seed
						// at their common edge.
						float leftSeed = seed + i * 0.35F;
						float rightSeed = seed + (i + 1) * 0.35F;
						// Very low-chroma onion skin and bright leading cut.
						erodeVertex(buffer, pose, mids[i], col[0] * 0.06F * a, col[1] * 0.06F * a,
								col[2] * 0.06F * a, life, leftSeed, 0.0F);
						erodeVertex(buffer, pose, outers[i], 0.90F * a, 0.88F * a, 0.84F * a,
								life, leftSeed, 1.0F);
						erodeVertex(buffer, pose, outers[i + 1], 0.90F * b, 0.88F * b, 0.84F * b,
								life, rightSeed, 1.0F);
						erodeVertex(buffer, pose, mids[i + 1], col[0] * 0.06F * b, col[1] * 0.06F * b,
								col[2] * 0.06F * b, life, rightSeed, 0.0F);
						// The core quad runs from mid to a point two thirds of the way out, with
						// its own seed offset of 23.
						var coreMid = mids[i].m_165921_(outers[i], 0.66);
						var coreMidNext = mids[i + 1].m_165921_(outers[i + 1], 0.66);
						erodeVertex(buffer, pose, mids[i], col[0] * 0.05F * a, col[1] * 0.05F * a,
								col[2] * 0.05F * a, life, leftSeed + 23.0F, 0.0F);
						erodeVertex(buffer, pose, coreMid, col[0] * 0.42F * a, col[1] * 0.42F * a,
								col[2] * 0.42F * a, life, leftSeed + 23.0F, 1.0F);
						erodeVertex(buffer, pose, coreMidNext, col[0] * 0.42F * b, col[1] * 0.42F * b,
								col[2] * 0.42F * b, life, rightSeed + 23.0F, 1.0F);
						erodeVertex(buffer, pose, mids[i + 1], col[0] * 0.05F * b, col[1] * 0.05F * b,
								col[2] * 0.05F * b, life, rightSeed + 23.0F, 0.0F);
						drew = true;
					}
				}
				// The contact spark, drawn over the smear at the blade point once the hit lands.
				if (since < 0) continue;
				Vec3 apex = point(king, tick, base, root);
				Vec3 tangent = point(king, tick + 0.25F, base, root).m_82546_(point(king, tick - 0.25F, base, root));
				Vec3 flat = tangent.m_82546_(cam.m_82490_(tangent.m_82526_(cam)));
				if (flat.m_82556_() < 1e-6) continue;
				Vec3 bladeAxis = flat.m_82541_();
				Vec3 thickness = cam.m_82537_(bladeAxis).m_82541_();
				// The spark grows over 1.2 ticks, twice as slowly as the accent, and fades over
				// LINE_LIFE.
				float rise = (float) Mth.m_14008_(since / 1.2, 0.0, 1.0);
				float grow = 1.0F - (1.0F - rise) * (1.0F - rise);
				float life = (float) (1.0 - since / LINE_LIFE);
				// A soft leading streak and a compact coloured edge.
				diamond(buffer, pose, apex.m_82549_(bladeAxis.m_82490_(2.2 * grow)), bladeAxis, thickness,
						3.2 * grow, 0.02, 1.0F, 0.97F, 0.92F, 0.9F, life, seed + 31.0F);
				diamond(buffer, pose, apex.m_82546_(bladeAxis.m_82490_(1.6 * grow)).m_82549_(thickness.m_82490_(0.18)),
						bladeAxis, thickness, 2.2 * grow, 0.014, col[0], col[1], col[2], 0.7F, life, seed + 37.0F);
				drew = true;
			}
		}
		return drew;
	}

	/** A white star at the blade point during the wind-up of a king's first hit:
	 *  born GLINT_LEAD ticks before the hit and gone after GLINT_LIFE ticks. */
	private static boolean glints(VertexConsumer buffer, Matrix4f pose,
			Camera camera, double now) {
		boolean drew = false;
		Vec3 axis = new Vec3(camera.m_252775_());
		Vec3 up = new Vec3(camera.m_253028_());
		for (var entry : GROUND.entrySet()) {
			var king = entry.getValue().action;
			// Uses only the move's first hit. A move with no hits gets no glint.
			if (king == null || king.move().hitCount() == 0) continue;
			int tick = king.move().hitTick(0);
			if (tick < GLINT_WINDUP) continue;   // wind-up too short for a glint
			// For example, stamp 100 with hit tick 12 gives a burst at 113, so the glint shows
			// during 113..115.5, five ticks before the hit at 118.
			double burst = king.stamp() + 6L + tick - GLINT_LEAD;
			double since = now - burst;
			if (since < 0 || since >= GLINT_LIFE) continue;
			// Unlike accents and smears, the root and choreography tick are both taken at now, so
			// the star follows the blade as it moves.
			var root = entry.getValue().roots.at(now);
			if (root == null) continue;
			Vec3 base = new Vec3(root.x(), root.y(), root.z());
			float fit = (float) (now - king.stamp() - 6.0);
			Vec3 tip = point(king, fit, base, root);
			// A sine bump over the glint's life.
			float open = (float) Mth.m_14008_(since / GLINT_LIFE, 0.0, 1.0);
			// The 0.6 power moves the peak earlier: sin peaks at open ≈ 0.315, about 0.79 ticks
			// after the burst.
			float life = (float) Math.sin(Math.PI * Math.pow(open, 0.6));
			if (life <= 0.01F) continue;
			float blob = (float) (burst * 0.9);
			// Two long diamonds cross along the camera's up and axis vectors. The third has equal
			// length and half, which makes a small bright core.
			diamond(buffer, pose, tip, up, axis, 0.9 * life, 0.035, 1.0F, 0.95F, 0.8F, 1.0F, 1.0F, blob);
			diamond(buffer, pose, tip, axis, up, 0.75 * life, 0.035, 1.0F, 0.95F, 0.8F, 1.0F, 1.0F, blob + 3.0F);
			diamond(buffer, pose, tip, up, axis, 0.14 * life, 0.14 * life, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, blob + 5.0F);
			drew = true;
		}
		return drew;
	}

	/** The same wind-up star for champions' non-bow basic arts: timing comes from
	 *  {@link LegionArts.Basic}, the blade position from CavalryRiders' solve. */
	private static boolean championGlints(VertexConsumer buffer, Matrix4f pose,
			Camera camera, double now, float partialTick) {
		boolean drew = false;
		Vec3 axis = new Vec3(camera.m_252775_());
		Vec3 up = new Vec3(camera.m_253028_());
		for (var rider : CavalryRiders.solves().entrySet()) {
			var champion = rider.getKey();
			if (!champion.m_6084_()) continue;
			// Only fresh, non-bow basic arts whose wind-up lasts at least GLINT_WINDUP ticks
			// qualify. Their burst time comes from the art's start and wind, with no 6-tick
			// offset.
			if (!(LegionArts.performing(champion) instanceof LegionArts.Basic basic)
					|| basic.bow || basic.wind < GLINT_WINDUP
					|| !CavalryRiders.fresh(champion, now)) continue;
			double burst = basic.start + basic.wind - GLINT_LEAD;
			double since = now - burst;
			if (since < 0 || since >= GLINT_LIFE) continue;
			// The blade is placed from the live position, yaw and scale at this partial tick, not
			// from recorded history.
			Vec3 root = champion.m_20318_(partialTick);
			var solve = rider.getValue();
			float yaw = KingRide.yaw(champion, partialTick);
			float scale = CavalryRiders.scale(champion);
			// Uses the same 0.85 weighting between the world mid and tip as point().
			var tip = KingChoreo.world(root, yaw, scale, solve.mid())
					.m_165921_(KingChoreo.world(root, yaw, scale,
							solve.tip()), 0.85);
			float open = (float) Mth.m_14008_(since / GLINT_LIFE, 0.0, 1.0);
			float life = (float) Math.sin(Math.PI * Math.pow(open, 0.6));
			if (life <= 0.01F) continue;
			float blob = (float) (burst * 0.9);
			diamond(buffer, pose, tip, up, axis, 0.9 * life, 0.035,
					1.0F, 0.95F, 0.8F, 1.0F, 1.0F, blob);
			diamond(buffer, pose, tip, axis, up, 0.75 * life, 0.035,
					1.0F, 0.95F, 0.8F, 1.0F, 1.0F, blob + 3.0F);
			diamond(buffer, pose, tip, up, axis, 0.14 * life, 0.14 * life,
					1.0F, 1.0F, 1.0F, 1.0F, 1.0F, blob + 5.0F);
			drew = true;
		}
		return drew;
	}

	/**
	 * Solves the action at a choreography tick (time minus stamp minus 6) and places it at the
	 * given root's yaw and scale. It returns the point between the world mid and tip given by
	 * m_165921_ with weight 0.85.
	 */
	private static Vec3 point(KingChoreo.Instance action, float tick, Vec3 base,
			KingTrailSampling.Root root) {
		var solve = KingChoreo.solve(KingChoreo.sampleAt(action, tick), action.weapon());
		var tip = KingChoreo.world(base, root.yaw(), root.scale(), solve.tip());
		return KingChoreo.world(base, root.yaw(), root.scale(), solve.mid())
				.m_165921_(tip, 0.85);
	}

	/** A diamond around {@code apex}: long axis along {@code forward}, short axis along
	 *  {@code outward}. The ends get a dim rim colour, the sides a brighter core. */
	private static void diamond(VertexConsumer buffer, Matrix4f pose, Vec3 apex, Vec3 forward,
			Vec3 outward, double length, double half, float r, float g, float b,
			float alpha, float life, float seed) {
		// The four corners go out in order tip, side, tail, otherSide, forming one quad. forward
		// and outward should be unit vectors for length and half to be true distances.
		Vec3 tip = apex.m_82549_(forward.m_82490_(length));
		Vec3 side = apex.m_82549_(outward.m_82490_(half));
		Vec3 tail = apex.m_82546_(forward.m_82490_(length));
		Vec3 otherSide = apex.m_82546_(outward.m_82490_(half));
		// The rim gets 35% of colour×alpha. The core is colour×alpha + 0.25, capped at 1; for
		// example, r 1 with alpha 0.9 gives a rim of 0.315 and a core of 1.
		float rim = r * alpha * 0.35f, rimG = g * alpha * 0.35f, rimB = b * alpha * 0.35f;
		float core = Math.min(1.0F, r * alpha + 0.25f),
				coreG = Math.min(1.0F, g * alpha + 0.25f),
				coreB = Math.min(1.0F, b * alpha + 0.25f);
		// The edge flag is 0 at the ends and 1 at the sides, and seeds step by 0.5 across the
		// quad.
		ErodeFx.vertex(buffer, pose, tip.f_82479_, tip.f_82480_, tip.f_82481_, rim, rimG, rimB, life, seed, 0f);
		ErodeFx.vertex(buffer, pose, side.f_82479_, side.f_82480_, side.f_82481_, core, coreG, coreB, life, seed + 0.5f, 1f);
		ErodeFx.vertex(buffer, pose, tail.f_82479_, tail.f_82480_, tail.f_82481_, rim, rimG, rimB, life, seed + 1f, 0f);
		ErodeFx.vertex(buffer, pose, otherSide.f_82479_, otherSide.f_82480_, otherSide.f_82481_, core, coreG, coreB, life, seed + 0.5f, 1f);
	}

	/** One ribbon span (mid→tip→tip→mid) in the eroding pass, with the same two-layer
	 *  colouring as quad(): fade rides the life channel, speed scales the colour. */
	private static void eroding(VertexConsumer buffer, Matrix4f pose, Sample prev, Sample sample, float[] col,
			float aStart, float aEnd) {
		// Seeds come from each sample's time, so a sample keeps the same erode pattern while it
		// ages. The second quad is offset by 17 so its pattern differs from the first.
		float seedPrev = (float) (prev.time * 0.9), seedNow = (float) (sample.time * 0.9);
		float inPrev = prev.speed, inNow = sample.speed;
		erodeVertex(buffer, pose, prev.mid, col[0] * 0.10f * inPrev, col[1] * 0.10f * inPrev, col[2] * 0.10f * inPrev, aStart, seedPrev, 0f);
		erodeVertex(buffer, pose, prev.tip, 0.75F * inPrev, 0.73F * inPrev, 0.68F * inPrev, aStart, seedPrev, 1f);
		erodeVertex(buffer, pose, sample.tip, 0.75F * inNow, 0.73F * inNow, 0.68F * inNow, aEnd, seedNow, 1f);
		erodeVertex(buffer, pose, sample.mid, col[0] * 0.10f * inNow, col[1] * 0.10f * inNow, col[2] * 0.10f * inNow, aEnd, seedNow, 0f);
		erodeVertex(buffer, pose, prev.mid, col[0] * 0.45f * inPrev, col[1] * 0.45f * inPrev, col[2] * 0.45f * inPrev, aStart, seedPrev + 17f, 0f);
		erodeVertex(buffer, pose, prev.tip, col[0] * 0.30f * inPrev, col[1] * 0.30f * inPrev, col[2] * 0.30f * inPrev, aStart, seedPrev + 17f, 1f);
		erodeVertex(buffer, pose, sample.tip, col[0] * 0.30f * inNow, col[1] * 0.30f * inNow, col[2] * 0.30f * inNow, aEnd, seedNow + 17f, 1f);
		erodeVertex(buffer, pose, sample.mid, col[0] * 0.45f * inNow, col[1] * 0.45f * inNow, col[2] * 0.45f * inNow, aEnd, seedNow + 17f, 0f);
	}

	private static void erodeVertex(VertexConsumer buffer, Matrix4f pose, Vec3 v,
			float r, float g, float b, float life, float seed, float edge) {
		ErodeFx.vertex(buffer, pose, v.f_82479_, v.f_82480_, v.f_82481_, r, g, b, life, seed, edge);
	}

	/**
	 * roots() runs first, so the king's root history stays current even on frames that draw no
	 * trail.
	 */
	private static void sample(NewKingBossEntity king, float pt, double now) {
		var history = roots(king);
		// Staged poses draw no trail.
		if (ArenaPoses.staged(king) != null) return;
		var duel = king.duelMove();
		boolean ridden = KingRide.mounted(king);
		// An unmounted king draws nothing unless its duel move is set and handled by KingChoreo. A
		// mounted king goes on regardless of its duel move.
		if (!ridden && (duel == RoyalDuelMove.NONE || !KingChoreo.handles(duel))) return;
		var weapon = KingChoreo.weapon(king);
		if (weapon == null) return;
		// The second animation value is scaled by 1.6 and clamped to 0..1 before it goes to the
		// choreography sample.
		var pose = KingChoreo.sample(king, pt, king.f_267362_.m_267590_(pt),
				Mth.m_14036_(king.f_267362_.m_267711_(pt) * 1.6F, 0.0F, 1.0F));
		if (pose == null) return;
		if (sampled(king, timed(king), now)) {
			// Mounted attacks and legion arts go through the timed-motion path;
			// ground attacks use the choreography instance below.
			history.action = null;
			return;
		}
		// The ground path is used when the king has a choreography instance. That path rebuilds
		// the whole trail from the instance and history on every frame.
		var sequence = KingChoreo.instance(king);
		if (sequence != null) {
			sampled(king, history, sequence, now);
			return;
		}
		// Leaving an instance drops the trail rebuilt from it, so direct recording starts afresh
		// instead of appending to reconstructed samples.
		if (history.action != null) {
			TRAILS.remove(king);
			history.action = null;
		}
		// Without an instance, record the current pose directly.
		record(king, KingChoreo.solve(pose, weapon),
				king.getEncounterPhase().protectsCombatants() ? 1.06F : 1.1F,
				KingRide.yaw(king, pt), king.m_20318_(pt), now);
	}

	/**
	 * Returns false, and draws nothing, when there is no motion at now or it gives no pose. It
	 * removes the trail only if this path filled it last frame, so a trail built by record()
	 * survives.
	 */
	private static boolean sampled(LivingEntity actor, TimedTrail trail, double now) {
		var motion = trail.motions.at(now);
		if (motion == null || motion.pose().apply(now) == null) {
			if (trail.sampled) TRAILS.remove(actor);
			trail.sampled = false;
			return false;
		}
		trail.sampled = true;
		var history = TRAILS.computeIfAbsent(actor, entity -> new ArrayDeque<>());
		// The trail is rebuilt from scratch every frame, replacing any samples recorded directly.
		history.clear();
		var weapon = trailWeapon(actor);
		Sample prev = null;
		// Sampling starts at the latest of three times: when the motion becomes available, when
		// root history begins, and when this action's motion history begins. Together these cover
		// the span for which roots and poses can both be looked up.
		double first = Math.max(motion.available(),
				Math.max(trail.roots.start(), trail.motions.start(motion.action())));
		for (double time : KingTrailSampling.times(now, motion.start(), first)) {
			var candidate = trail.motions.at(time, motion.action());
			var root = trail.roots.at(time);
			var pose = candidate == null ? null : candidate.pose().apply(time);
			// A gap in root or pose history throws away everything before it, so no ribbon bridges
			// the gap.
			if (root == null || pose == null) {
				history.clear();
				prev = null;
				continue;
			}
			var solve = KingChoreo.solve(pose, weapon);
			Vec3 base = new Vec3(root.x(), root.y(), root.z());
			Vec3 tip = KingChoreo.world(base, root.yaw(), root.scale(), solve.tip());
			Vec3 mid = KingChoreo.world(base, root.yaw(), root.scale(), solve.mid());
			Vec3 rel = tip.m_82546_(base);
			// Speed is how fast the tip moves relative to the root, in blocks per tick, mapped so
			// 0.35 gives 0 and 1.05 or more gives 1. For example, moving 0.7 in 0.5 ticks gives
			// 1.4/tick, so (1.4-0.35)/0.7 = 1.5, clamped to 1.
			float speed = prev == null ? 0.0F
					: (float) Mth.m_14008_((rel.m_82554_(prev.rel)
							/ (time - prev.time) - 0.35) / 0.7, 0.0, 1.0);
			prev = new Sample(time, tip, mid, rel, speed);
			history.addLast(prev);
		}
		return true;
	}

	private static void sampled(NewKingBossEntity king, GroundTrail trail,
			KingChoreo.Instance sequence, double now) {
		trail.action = sequence;
		var history = TRAILS.computeIfAbsent(king, entity -> new ArrayDeque<>());
		history.clear();
		Sample prev = null;
		// Starts no earlier than the instance's start time or the first recorded root.
		double first = Math.max(sequence.startTime(), trail.roots.start());
		for (double time : KingTrailSampling.times(now, sequence.stamp(), first)) {
			var root = trail.roots.at(time);
			// Unlike the timed path, a missing root only skips that time: prev is kept, and the
			// next speed is measured across the gap.
			if (root == null) continue;
			float tick = (float) (time - sequence.stamp()) - 6.0F;
			var solve = KingChoreo.solve(KingChoreo.sampleAt(sequence, tick), sequence.weapon());
			Vec3 base = new Vec3(root.x(), root.y(), root.z());
			Vec3 tip = KingChoreo.world(base, root.yaw(), root.scale(), solve.tip());
			Vec3 mid = KingChoreo.world(base, root.yaw(), root.scale(), solve.mid());
			Vec3 rel = tip.m_82546_(base);
			float speed = prev == null ? 0.0F
					: (float) Mth.m_14008_((rel.m_82554_(prev.rel)
							/ (time - prev.time) - 0.35) / 0.7, 0.0, 1.0);
			prev = new Sample(time, tip, mid, rel, speed);
			history.addLast(prev);
		}
	}

	/** Appends the current blade pose to the actor's trail. */
	private static void record(LivingEntity key, KingChoreo.Solve solve, float scale,
			float bodyYaw, Vec3 root, double now) {
		// The world mid and tip are computed before the throttle check, so they are computed even
		// when the sample is then dropped.
		Vec3 tip = KingChoreo.world(root, bodyYaw, scale, solve.tip());
		Vec3 mid = KingChoreo.world(root, bodyYaw, scale, solve.mid());
		var arc = TRAILS.computeIfAbsent(key, e -> new ArrayDeque<>());
		// At most one sample per 0.2 ticks.
		Sample last = arc.peekLast();
		if (last != null && now - last.time < 0.2) return;
		Vec3 rel = tip.m_82546_(root);
		float speed = 0.0F;
		// After a gap of 1.5 ticks or more, the new sample gets zero speed, matching the segment
		// break render applies.
		if (last != null && now - last.time < 1.5) {
			speed = (float) Mth.m_14008_((rel.m_82554_(last.rel)
					/ (now - last.time) - 0.35) / 0.7, 0.0, 1.0);
		}
		arc.addLast(new Sample(now, tip, mid, rel, speed));
		// Keep at most 40 samples.
		while (arc.size() > 40) arc.removeFirst();
	}

	/** Trail tint per weapon. */
	private static float[] colour(KingChoreo.Weapon weapon) {
		// A null weapon gets a warm default tint.
		if (weapon == null) return new float[] { 1.0F, 0.80F, 0.50F };
		return switch (weapon) {
			case AXE -> new float[] { 1.0F, 0.55F, 0.22F };
			case GREATSWORD -> new float[] { 1.0F, 0.86F, 0.52F };
			case SABRE -> new float[] { 0.82F, 0.86F, 1.0F };
			case HALBERD -> new float[] { 1.0F, 0.68F, 0.30F };
			case RIDER_HALBERD -> new float[] { 1.0F, 0.82F, 0.40F };
			case BOW -> new float[] { 1.0F, 0.60F, 0.35F };
		};
	}

	/** Full → invisible over the trail's own lifetime. */
	private static float fade(double age) {
		// Linear fade over LIFE: age 0 gives 1, age 2.5 gives 0.5, and age 5 or more gives 0.
		return (float) Mth.m_14008_(1.0 - age / LIFE, 0.0, 1.0);
	}

	/**
	 * Writes two quads over the same four corners, ordered low→high→high→low. The first is a faint
	 * colour at mid with near-white at the tip, and the second is colour weighted toward mid.
	 */
	private static void quad(VertexConsumer buffer, Matrix4f pose, Vec3 aLow, Vec3 aHigh,
			Vec3 bHigh, Vec3 bLow, float[] col, float aLife, float bLife) {
		// Outer mass is the strike colour; a narrow near-white cut follows mid→tip
		// instead of letting every sampled sword instantly become a flat white ribbon.
		vertex(buffer, pose, aLow, col, aLife * 0.10f);
		vertex(buffer, pose, aHigh, 1.0F, 0.97F, 0.90F, aLife * 0.75f);
		vertex(buffer, pose, bHigh, 1.0F, 0.97F, 0.90F, bLife * 0.75f);
		vertex(buffer, pose, bLow, col, bLife * 0.10f);
		vertex(buffer, pose, aLow, col, aLife * 0.45f);
		vertex(buffer, pose, aHigh, col, aLife * 0.30f);
		vertex(buffer, pose, bHigh, col, bLife * 0.30f);
		vertex(buffer, pose, bLow, col, bLife * 0.45f);
	}

	private static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 v, float[] col, float alpha) {
		vertex(buffer, pose, v, col[0], col[1], col[2], alpha);
	}

	/**
	 * Only alpha is clamped to 0..1; the colour components are passed through unchanged.
	 */
	private static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 v, float r, float g, float b, float alpha) {
		buffer.m_252986_(pose, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
				.m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F))
				.m_5752_();
	}
}
