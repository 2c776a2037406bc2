/*
 * Spawns and draws the client-side ground effects for six variants, keyed by owner id. add() takes
 * each event: with follow false it records a one-off Footfall, links it to that owner's recent
 * step and spawns its particles at once; with follow true it continues the owner's live Field or
 * starts a new one, then counts a beat and spawns that beat's particles. onClientTick drops
 * footfalls past their per-variant life and fields idle past their fade, and onRenderLevel draws
 * whatever remains each frame through one OchokochiBrush pass. All state sits in static
 * collections tied to one ClientLevel; a different level, no level, or logging out clears
 * everything. Most shapes come from RandomSource seeded with the entry's seed, so they stay the
 * same from frame to frame.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.ClientEffectManager;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side ground effects for Ochokochi: short-lived footfalls that fade on their own, and
 * fields that keep pulsing for as long as their owner keeps sending beats close by.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiShockwaveRenderer {
	/**
	 * Static-only holder; nothing creates an instance.
	 */
	private OchokochiShockwaveRenderer() {
	}

	/**
	 * Variant ids passed to add(); every switch below sends any value it doesn't match to its
	 * stomp default branch.
	 */
	static final int STOMP = 0;
	static final int DUST_RING = 1;
	static final int RAGEFIRE = 2;
	static final int THUNDER_RIFT = 3;
	static final int FLOWER_LORD = 4;
	static final int BURIED_MOUNTAIN = 5;

	/**
	 * Compared against squared camera distance (72 blocks), so culling needs no square root per
	 * entry.
	 */
	private static final double MAX_RENDER_DISTANCE_SQR = 72.0D * 72.0D;
	/**
	 * add() removes the oldest entry (index 0) before storing a new one once the list holds 64.
	 */
	private static final int MAX_FOOTFALLS = 64;

	/**
	 * Kept in insertion order, so index 0 is always the oldest footfall.
	 */
	private static final List<Footfall> FOOTFALLS = new ArrayList<>();
	/**
	 * Every field still drawn, including ones whose owner has since started a newer field; those
	 * stay here until onClientTick finds them faded.
	 */
	private static final List<Field> FIELDS = new ArrayList<>();
	/** The live field per owner; a beat close by in time and place continues it. */
	private static final Map<Integer, Field> ACTIVE_FIELDS = new HashMap<>();
	/** The last footfall per owner, used to link consecutive steps. */
	private static final Map<Integer, Footfall> LAST_FOOTFALL = new HashMap<>();
	/**
	 * The level all stored entries belong to; onRenderLevel draws nothing while the current level
	 * is a different object.
	 */
	private static ClientLevel activeLevel;

	/**
	 * Toe outline of the right pad; the left pad mirrors it across X.
	 */
	private static final double[] TOE_X = {0.030, 0.080, 0.122, 0.132, 0.112, 0.062, 0.030, 0.024};
	/**
	 * Read pairwise with TOE_X by index: eight outline points of one pad.
	 */
	private static final double[] TOE_Z = {0.170, 0.152, 0.082, -0.020, -0.100, -0.140, -0.118, 0.0};
	/**
	 * Filled in the static block with every TOE_X value negated.
	 */
	private static final double[] TOE_X_LEFT = new double[TOE_X.length];

	static {
		// Hands onRenderLevel to ShaderCompat in addition to its event-bus subscription;
		// onRenderLevel checks ShaderCompat.skipStage() before drawing.
		ShaderCompat.replayInLatePass(OchokochiShockwaveRenderer::onRenderLevel);
		for (int i = 0; i < TOE_X.length; i++) {
			TOE_X_LEFT[i] = -TOE_X[i];
		}
	}

	/** {@code variant < 0} only plays the impact cue. */
	public static void add(int ownerId, Vec3 center, float radius, int variant, boolean follow, float yaw, long seed) {
		// Without a client level the event is dropped entirely, even the impact cue.
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return;
		}
		// Runs before anything is stored, so entries from a previous level are wiped first.
		ensureLevel(level);
		if (variant < 0) {
			ClientEffectManager.playTeleportImpact(center);
			return;
		}
		variant = Mth.m_14045_(variant, STOMP, BURIED_MOUNTAIN);
		// Only the height changes: the y comes from OchokochiWorld.groundY for the sent point,
		// while x and z are kept.
		Vec3 ground = new Vec3(center.f_82479_,
				OchokochiWorld.groundY(level, center.f_82479_, center.f_82480_, center.f_82481_), center.f_82481_);
		// Game time in ticks; every age, fade and expiry below is measured against it.
		long now = level.m_46467_();
		// Radius is floored at 0.5: a sent 0.2 becomes 0.5, a sent 3.0 stays 3.0.
		float grown = Math.max(0.5F, radius);
		if (!follow) {
			Footfall previous = LAST_FOOTFALL.get(ownerId);
			// A link needs the owner's previous footfall at most 14 ticks old and under 12 blocks
			// away (144 = 12²); a step at tick 100 links from tick 110, but not from tick 115.
			Vec3 stride = previous != null && now - previous.start <= 14L && previous.center.m_82557_(ground) < 144.0D
					? previous.center : null;
			Footfall footfall = new Footfall(level, ownerId, ground, grown, variant, yaw, seed, now, stride);
			// Oldest-first eviction keeps the list at no more than 64 entries.
			if (FOOTFALLS.size() >= MAX_FOOTFALLS) {
				FOOTFALLS.remove(0);
			}
			FOOTFALLS.add(footfall);
			// Replaces the owner's earlier entry; that older Footfall stays in FOOTFALLS until it
			// expires.
			LAST_FOOTFALL.put(ownerId, footfall);
			onFootfall(level, footfall);
			return;
		}
		Field field = ACTIVE_FIELDS.get(ownerId);
		// Continuing requires the same variant, a last beat no more than 12 ticks ago, and a
		// center within 1.5 blocks (squared 2.25); a beat 10 ticks later and 1 block off
		// continues, while switching variant starts a fresh field even on the same spot.
		boolean same = field != null && field.variant == variant
				&& now - field.lastBeat <= 12L
				&& field.center.m_82557_(ground) <= 1.5D * 1.5D;
		if (!same) {
			// The replaced field stays in FIELDS and fades out from its own last beat; only the
			// map now points at the new one.
			field = new Field(level, ownerId, ground, grown, variant, yaw, seed, now);
			ACTIVE_FIELDS.put(ownerId, field);
			FIELDS.add(field);
		}
		// beat() runs before onBeat, so onBeat always sees beats of at least 1.
		field.beat(now);
		onBeat(level, field);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Both tick phases fire the event; working only in END prunes once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			// No level means no effects can be valid, so all stored state is dropped.
			clear();
			return;
		}
		ensureLevel(level);
		long now = level.m_46467_();
		// Each footfall lives footfallLife ticks from its start; for example a RAGEFIRE step from
		// tick 100 is removed at tick 185.
		FOOTFALLS.removeIf(footfall -> now - footfall.start > footfallLife(footfall.variant));
		FIELDS.removeIf(field -> {
			// Six idle ticks release the field; it is dropped once its fade has run out.
			long idle = now - field.lastBeat;
			// released flips once, on the first tick idle exceeds 6, so the flower wither runs
			// only once per field.
			if (!field.released && idle > 6L) {
				field.released = true;
				if (field.variant == FLOWER_LORD) {
					// A released flower field withers what grew around it.
					OchokochiProps.witherAround(field.center, field.radius + 0.6D);
				}
			}
			// Removal waits six idle ticks plus the variant's fade, the same window the render
			// fade uses; a RAGEFIRE field last beating at tick 100 goes at tick 163 (idle 63 > 56
			// + 6).
			boolean gone = idle > (long) fieldFade(field.variant) + 6L;
			// Identity check: an owner's newer field mapped in ACTIVE_FIELDS must not be unmapped
			// when an older one expires.
			if (gone && ACTIVE_FIELDS.get(field.ownerId) == field) {
				ACTIVE_FIELDS.remove(field.ownerId);
			}
			return gone;
		});
		// Removing through the values view deletes the map entries; 40 ticks is well past the
		// 14-tick link window add() uses.
		LAST_FOOTFALL.values().removeIf(footfall -> now - footfall.start > 40L);
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Logging out leaves no level, so all effects are discarded.
		clear();
	}

	/**
	 * Reference comparison: any different ClientLevel object wipes all stored effects before it is
	 * adopted.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (activeLevel != level) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		FOOTFALLS.clear();
		FIELDS.clear();
		ACTIVE_FIELDS.clear();
		LAST_FOOTFALL.clear();
		// With activeLevel null, the next ensureLevel call adopts whichever level is current.
		activeLevel = null;
	}

	/**
	 * Footfall lifetime in ticks, used for removal; fireFootfall also derives its fade window from
	 * the RAGEFIRE value.
	 */
	private static int footfallLife(int variant) {
		return switch (variant) {
			case DUST_RING -> 48;
			case RAGEFIRE -> 84;
			case THUNDER_RIFT -> 40;
			case FLOWER_LORD -> 36;
			case BURIED_MOUNTAIN -> 40;
			default -> 38;
		};
	}

	/**
	 * Ticks a field takes to fade once six idle ticks have passed; both the render fade and the
	 * removal in onClientTick use it.
	 */
	private static int fieldFade(int variant) {
		return switch (variant) {
			case DUST_RING -> 36;
			case RAGEFIRE -> 56;
			case THUNDER_RIFT -> 26;
			case FLOWER_LORD -> 30;
			case BURIED_MOUNTAIN -> 30;
			default -> 22;
		};
	}

	// ------------------------------------------------------------- spawn-time particles
	private static void onFootfall(ClientLevel level, Footfall footfall) {
		// The constant XORed in keeps this stream apart from other streams built from the same
		// seed, so one seed always spawns the same particles.
		RandomSource random = RandomSource.m_216335_(footfall.seed ^ 0x464f4f5446414c4cL);
		switch (footfall.variant) {
			// Eleven motes thrown outward in an arc around the facing direction, starting 0.9 to
			// 1.4 blocks out.
			case DUST_RING -> {
				int gold = OchokochiBrush.blend(footfall.dust, 0xE8DCC4, 0.25F);
				for (int i = 0; i < 11; i++) {
					// (random - 0.5) times 230 degrees spreads the motes up to 115 degrees either
					// side of forwardAngle.
					double a = footfall.forwardAngle + (random.m_188500_() - 0.5) * Math.toRadians(230.0);
					Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
					OchokochiMotes.spawn(footfall.center.m_82549_(out.m_82490_(0.9 + random.m_188500_() * 0.5))
							.m_82520_(0.0, 0.12 + random.m_188500_() * 0.2, 0.0),
							out.m_82490_(0.22 + random.m_188500_() * 0.1).m_82520_(0.0, 0.015, 0.0),
							0.28F, 0.95F, gold, 0.34F, 26 + random.m_188503_(9), false, 0.86F, 0.0005F);
				}
				// Three slow motes near the center that rise at 0.008 per tick.
				for (int i = 0; i < 3; i++) {
					OchokochiMotes.spawn(footfall.center.m_82520_((random.m_188500_() - 0.5) * 0.6, 0.18,
							(random.m_188500_() - 0.5) * 0.6),
							new Vec3(0.0, 0.008, 0.0), 0.35F, 1.2F, footfall.dust, 0.2F, 55, false, 0.95F, 0.0F);
				}
			}
			case RAGEFIRE -> {
				// Smoke drifts slightly against the facing direction.
				Vec3 embers = footfall.forward.m_82490_(-0.02);
				for (int i = 0; i < 3; i++) {
					OchokochiMotes.spawn(footfall.center.m_82520_((random.m_188500_() - 0.5) * 0.5, 0.3,
							(random.m_188500_() - 0.5) * 0.5),
							embers.m_82520_(0.0, 0.02, 0.0), 0.25F, 1.1F, 0x2B2523, 0.26F,
							55 + random.m_188503_(16), false, 0.97F, 0.0015F).fadeTo(0x46413D);
				}
				embers(footfall.center, random, 6, 0.1);
			}
			case THUNDER_RIFT -> sparks(level, footfall.center, random, 4);
			case FLOWER_LORD -> {
				for (int i = 0; i < 6; i++) {
					// Angle uniform around the circle; radius 0.35 to 1.2 blocks.
					double a = random.m_188500_() * (float) (Math.PI * 2.0);
					double r = 0.35 + random.m_188500_() * 0.85;
					// Each point is snapped to the ground before planting; only the sixth (i == 5)
					// is grass, the other five are flowers.
					plant(level, snap(level, footfall.center.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r)),
							random, random.m_188503_(4), 16 + random.m_188503_(8), i == 5);
				}
				pollen(footfall.center, random, 6);
			}
			case BURIED_MOUNTAIN -> {
				// side is -1 then +1, giving one or two rocks on each side of the step.
				for (int side = -1; side <= 1; side += 2) {
					int count = 1 + random.m_188503_(2);
					for (int i = 0; i < count; i++) {
						// Rocks thrown up on both sides of the step.
						double lateral = 0.75 + random.m_188500_() * 0.8;
						double stagger = random.m_188500_() * 0.9;
						// Placed 0.75 to 1.55 blocks out along the right vector, pushed up to 0.9
						// blocks back along forward, then snapped to the ground.
						Vec3 at = snap(level, footfall.center.m_82549_(footfall.right.m_82490_(side * lateral))
								.m_82546_(footfall.forward.m_82490_(stagger)));
						// Thrown outward to its side and tilted backward by 0.35, then normalized
						// to unit length.
						Vec3 thrown = footfall.right.m_82490_(side)
								.m_82546_(footfall.forward.m_82490_(0.35)).m_82541_();
						// Rock block chosen from the ground state found under the rock's own spot.
						BlockState stone = OchokochiWorld.rockFor(level,
								OchokochiWorld.groundState(level, at.f_82479_, at.f_82480_, at.f_82481_), random);
						float widen = 0.45F + random.m_188501_() * 0.25F;
						OchokochiProps.rock(at, stone, thrown, 0.3F + random.m_188501_() * 0.3F,
								random.m_188501_() * (float) (Math.PI * 2.0), widen,
								0.7F + random.m_188501_() * 0.55F, widen * (0.9F + random.m_188501_() * 0.3F),
								random.m_188503_(3), 3, 9 + random.m_188503_(4), 14);
						dustBurst(at, footfall.dust, random, 2, 0.05);
					}
				}
				// Played only on this client at the step center, with pitch between 0.55 and 0.65.
				level.m_7785_(footfall.center.f_82479_, footfall.center.f_82480_, footfall.center.f_82481_,
						SoundEvents.f_144233_, SoundSource.PLAYERS, 0.45F, 0.55F + random.m_188501_() * 0.1F, false);
			}
			default -> {
				// Covers STOMP and any unmatched variant: block debris on a circle at 35% of the
				// radius.
				groundDebris(level, footfall.center, footfall.ground, random, 6, footfall.radius * 0.35);
				dustBurst(footfall.center, footfall.dust, random, 2, 0.03);
			}
		}
	}

	private static void onBeat(ClientLevel level, Field field) {
		// Adding beats times a constant gives every beat number its own stream, so the same field
		// and beat always produce the same particles.
		RandomSource random = RandomSource.m_216335_(field.seed + field.beats * 0x9E3779B97F4A7C15L);
		// Zero-based beat index: 0 on the first beat.
		int n = field.beats - 1;
		switch (field.variant) {
			case DUST_RING -> {
				int gold = OchokochiBrush.blend(field.dust, 0xE8DCC4, 0.25F);
				// Six motes spawned on the rim at field.radius, drifting outward and up.
				for (int i = 0; i < 6; i++) {
					double a = random.m_188500_() * (float) (Math.PI * 2.0);
					Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
					OchokochiMotes.spawn(field.center.m_82549_(out.m_82490_(field.radius)).m_82520_(0.0, 0.2, 0.0),
							out.m_82490_(0.06).m_82520_(0.0, 0.035, 0.0), 0.3F, 0.9F, gold, 0.26F, 30, false, 0.9F, 0.0F);
				}
			}
			case RAGEFIRE -> {
				// Two smoke motes at random rim points, then one ember burst at another rim point.
				for (int i = 0; i < 2; i++) {
					double a = random.m_188500_() * (float) (Math.PI * 2.0);
					OchokochiMotes.spawn(field.center.m_82520_(Math.cos(a) * field.radius, 0.45,
							Math.sin(a) * field.radius), new Vec3(0.0, 0.03, 0.0), 0.3F, 1.3F,
							0x2A2422, 0.24F, 60, false, 0.97F, 0.0012F).fadeTo(0x46413D);
				}
				double a = random.m_188500_() * (float) (Math.PI * 2.0);
				embers(field.center.m_82520_(Math.cos(a) * field.radius, 0.0, Math.sin(a) * field.radius), random, 3, 0.08);
			}
			case THUNDER_RIFT -> {
				// Up to two arcs rise from random grown tips; the loop stops early only when the
				// crack tree has no reachable segment.
				for (int i = 0; i < 2; i++) {
					Vec3 tip = field.randomTip(random);
					if (tip == null) {
						break;
					}
					// Using lastBeat as start lets thunderField prune the arc five ticks after
					// this beat.
					field.arcs.add(new Arc(tip, 0.6F + random.m_188501_() * 0.6F, random.m_188505_(), field.lastBeat));
				}
				Vec3 tip = field.randomTip(random);
				if (tip != null) {
					sparks(level, tip, random, 3);
				}
			}
			case FLOWER_LORD -> {
				// Each beat plants a wider ring of blooms, cycling through eight sizes.
				int ring = n % 8;
				double r = 0.9 + ring * 0.36;
				int blooms = 5 + ring;
				double offset = random.m_188500_() * (float) (Math.PI * 2.0);
				for (int i = 0; i < blooms; i++) {
					// Evenly spaced around the ring from a random offset, each nudged by up to
					// 0.175 radians.
					double a = offset + i * (float) (Math.PI * 2.0) / blooms + (random.m_188500_() - 0.5) * 0.35;
					// Shapes cycle 0, 1, 2 by index; even indices are grass, odd ones flowers.
					plant(level, snap(level, field.center.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r)),
							random, i % 3, 16 + random.m_188503_(6), (i & 1) == 0);
				}
				pollen(field.center.m_82520_(0.0, 0.1, 0.0), random, 2);
			}
			case BURIED_MOUNTAIN -> {
				// Rings of rock push out wider over four beats, then start again.
				int ring = n % 4;
				double r = 1.15 + ring * 0.58;
				int heads = 6 + ring * 2;
				float swell = 0.55F + ring * 0.22F;
				// The pattern turns 0.37 radians per beat, so rocks from consecutive beats don't
				// line up.
				double offset = n * 0.37;
				for (int i = 0; i < heads; i++) {
					double a = offset + i * (float) (Math.PI * 2.0) / heads + (random.m_188500_() - 0.5) * 0.25;
					Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
					// Each rock sits at 94% to 106% of the ring radius, snapped to the ground.
					Vec3 top = snap(level, field.center.m_82549_(out.m_82490_(r * (0.94 + random.m_188500_() * 0.12))));
					BlockState stone = OchokochiWorld.rockFor(level,
							OchokochiWorld.groundState(level, top.f_82479_, top.f_82480_, top.f_82481_), random);
					float widen = 0.5F + ring * 0.1F + random.m_188501_() * 0.15F;
					OchokochiProps.rock(top, stone, out, 0.28F + ring * 0.12F + random.m_188501_() * 0.12F,
							random.m_188501_() * (float) (Math.PI * 2.0), widen,
							swell * (0.8F + random.m_188501_() * 0.4F), widen * (0.85F + random.m_188501_() * 0.3F),
							i % 3, 3, 7, 12);
				}
				for (int i = 0; i < 8; i++) {
					double a = random.m_188500_() * (float) (Math.PI * 2.0);
					Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
					OchokochiMotes.spawn(field.center.m_82549_(out.m_82490_(r)).m_82520_(0.0, 0.15, 0.0),
							out.m_82490_(0.05).m_82520_(0.0, 0.02, 0.0), 0.25F, 0.8F, field.dust, 0.28F, 28, false, 0.9F, 0.0F);
				}
				// The sound plays only on ring-0 beats: beats 1, 5, 9 and so on.
				if (ring == 0) {
					level.m_7785_(field.center.f_82479_, field.center.f_82480_, field.center.f_82481_,
							SoundEvents.f_144108_, SoundSource.PLAYERS, 0.6F, 0.5F, false);
				}
			}
			// STOMP and any unmatched variant: four debris particles on the full field radius.
			default -> groundDebris(level, field.center, field.ground, random, 4, field.radius);
		}
	}

	/**
	 * Grass uses one of two grass blocks (one chance in three for the first), otherwise a uniform
	 * pick from FLOWERS; flowers are drawn untinted (0xFFFFFF).
	 */
	private static void plant(ClientLevel level, Vec3 base, RandomSource random, int shape, int life, boolean grass) {
		BlockState block = grass
				? (random.m_188503_(3) == 0 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_())
				: FLOWERS[random.m_188503_(FLOWERS.length)];
		// Grass takes the color returned by the call on the Minecraft instance for block, level
		// and position, with 0x7FB24F used when that call returns -1.
		int tint = grass
				? Minecraft.m_91087_().m_91298_().m_92577_(block, level, BlockPos.m_274446_(base), 0)
				: 0xFFFFFF;
		OchokochiProps.flower(base, block, 0.85F + random.m_188501_() * 0.3F,
				random.m_188501_() * (float) (Math.PI * 2.0), shape, 5, life, 14,
				tint == -1 ? 0x7FB24F : tint);
	}

	/**
	 * Spawns count flickering motes within 0.8 blocks of center, 0.2 to 0.6 up, rising 0.018 per
	 * tick.
	 */
	private static void pollen(Vec3 center, RandomSource random, int count) {
		for (int i = 0; i < count; i++) {
			OchokochiMotes.spawn(center.m_82520_((random.m_188500_() - 0.5) * 1.6, 0.2 + random.m_188500_() * 0.4,
					(random.m_188500_() - 0.5) * 1.6),
					new Vec3((random.m_188500_() - 0.5) * 0.02, 0.018, (random.m_188500_() - 0.5) * 0.02),
					0.05F, 0.03F, 0xF2E6A0, 0.6F, 36 + random.m_188503_(12), true, 0.96F, 0.0F).flicker();
		}
	}

	/**
	 * Ten block states that plant() picks from uniformly.
	 */
	private static final BlockState[] FLOWERS = {
			Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(),
			Blocks.f_50121_.m_49966_(), Blocks.f_50120_.m_49966_(),
			Blocks.f_50115_.m_49966_(), Blocks.f_50114_.m_49966_(),
			Blocks.f_50116_.m_49966_(), Blocks.f_50118_.m_49966_(),
			Blocks.f_50119_.m_49966_(), Blocks.f_50071_.m_49966_()
	};

	/**
	 * outward sets both the horizontal spread and the lowest upward speed: 0.1 gives up to 0.05
	 * sideways either way and 0.10 to 0.15 upward.
	 */
	private static void embers(Vec3 center, RandomSource random, int count, double outward) {
		for (int i = 0; i < count; i++) {
			Vec3 velocity = new Vec3((random.m_188500_() - 0.5) * outward, outward + random.m_188500_() * 0.05,
					(random.m_188500_() - 0.5) * outward);
			OchokochiMotes.spawn(center.m_82520_(0.0, 0.15, 0.0), velocity, 0.045F, 0.02F, 0xFFB050, 0.9F,
					22 + random.m_188503_(11), true, 0.95F, -0.004F).fadeTo(0xC02A0A).flicker();
		}
	}

	/**
	 * Spawns count motes at one point, each moving outward at spread speed in a random direction.
	 */
	private static void dustBurst(Vec3 center, int color, RandomSource random, int count, double spread) {
		for (int i = 0; i < count; i++) {
			double a = random.m_188500_() * (float) (Math.PI * 2.0);
			OchokochiMotes.spawn(center.m_82520_(0.0, 0.12, 0.0),
					new Vec3(Math.cos(a) * spread, 0.02, Math.sin(a) * spread),
					0.2F, 0.7F, color, 0.3F, 26, false, 0.9F, 0.0F);
		}
	}

	/**
	 * Spawns count vanilla particles within 0.2 blocks of center, each with upward speed 0.15 and
	 * random sideways speed up to 0.15.
	 */
	private static void sparks(ClientLevel level, Vec3 center, RandomSource random, int count) {
		for (int i = 0; i < count; i++) {
			level.m_7106_(ParticleTypes.f_175830_,
					center.f_82479_ + (random.m_188500_() - 0.5) * 0.4,
					center.f_82480_ + 0.1,
					center.f_82481_ + (random.m_188500_() - 0.5) * 0.4,
					(random.m_188500_() - 0.5) * 0.3,
					0.15,
					(random.m_188500_() - 0.5) * 0.3);
		}
	}

	private static void groundDebris(ClientLevel level, Vec3 center, BlockState ground, RandomSource random, int count, double radius) {
		// Block particles take their look from the ground state, so nothing is spawned unless the
		// state passes the first check and renders as RenderShape.MODEL.
		if (ground.m_60795_() || ground.m_60799_() != RenderShape.MODEL) {
			return;
		}
		BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, ground);
		for (int i = 0; i < count; i++) {
			double a = random.m_188500_() * (float) (Math.PI * 2.0);
			// Particles start on a circle of the given radius and move outward along their own
			// angle at 0.18.
			level.m_7106_(debris,
					center.f_82479_ + Math.cos(a) * radius,
					center.f_82480_ + 0.1,
					center.f_82481_ + Math.sin(a) * radius,
					Math.cos(a) * 0.18, 0.14 + random.m_188500_() * 0.1, Math.sin(a) * 0.18);
		}
	}

	/**
	 * Keeps x and z; the height comes from OchokochiWorld.groundY probing from 0.6 above the
	 * point's y.
	 */
	private static Vec3 snap(ClientLevel level, Vec3 point) {
		return new Vec3(point.f_82479_, OchokochiWorld.groundY(level, point.f_82479_, point.f_82480_ + 0.6, point.f_82481_),
				point.f_82481_);
	}

	// --------------------------------------------------------------------------- world pass
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Drawing happens only in the AFTER_PARTICLES stage, and not at all when
		// ShaderCompat.skipStage() is true.
		if (ShaderCompat.skipStage() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		// Leaves before the brush is begun when there is nothing to draw.
		if (FOOTFALLS.isEmpty() && FIELDS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// Entries from an old level are not drawn before a tick or add() has reset them.
		if (level == null || level != activeLevel) {
			return;
		}
		Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
		// Partial tick added to the tick count, so animations move smoothly between ticks.
		double time = level.m_46467_() + event.getPartialTick();
		// One brush per frame; brush.finish() at the end must run after every draw call.
		OchokochiBrush brush = OchokochiBrush.begin(event.getPoseStack(), camera);

		for (Footfall footfall : FOOTFALLS) {
			if (footfall.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
				continue;
			}
			// Footfall age counts from its start; each draw method keys its fades to it.
			float age = (float) (time - footfall.start);
			switch (footfall.variant) {
				case DUST_RING -> dustFootfall(brush, footfall, age);
				case RAGEFIRE -> fireFootfall(brush, footfall, age, time);
				case THUNDER_RIFT -> thunderFootfall(brush, footfall, age, time);
				case FLOWER_LORD -> flowerFootfall(brush, footfall, age);
				case BURIED_MOUNTAIN -> mountainFootfall(brush, footfall, age);
				default -> stompFootfall(brush, footfall, age);
			}
		}
		for (Field field : FIELDS) {
			if (field.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
				continue;
			}
			// Field age counts from the last beat, so every beat resets it to zero.
			float age = (float) (time - field.lastBeat);
			// Fade in over three ticks, fade out once the beats stop.
			float life = OchokochiBrush.smooth((float) (time - field.start) / 3.0F)
					* (1.0F - OchokochiBrush.smooth((age - 6.0F) / fieldFade(field.variant)));
			if (life <= 0.003F) {
				continue;
			}
			// Pulse is 1 at a beat and falls linearly to 0 over five ticks; at age 2.5 it is 0.5.
			float pulse = 1.0F - Mth.m_14036_(age / 5.0F, 0.0F, 1.0F);
			switch (field.variant) {
				case DUST_RING -> dustField(brush, field, life, time);
				case RAGEFIRE -> fireField(brush, field, life, pulse, time);
				case THUNDER_RIFT -> thunderField(brush, field, life, pulse, time, age);
				case FLOWER_LORD -> flowerField(brush, field, life, pulse, time);
				case BURIED_MOUNTAIN -> mountainField(brush, field, life);
				default -> stompField(brush, field, life, pulse, time);
			}
		}
		brush.finish();
	}

	// ---------------------------------------------------------------------------- stomp
	private static void stompFootfall(OchokochiBrush brush, Footfall footfall, float age) {
		// The print fades with its argument running from 0 at age 16 to 1 at age 38, the stomp
		// footfall's full life.
		float patch = 1.0F - OchokochiBrush.smooth((age - 16.0F) / 22.0F);
		hoof(brush, brush.matter, footfall.center.m_82520_(0.0, 0.015, 0.0), footfall.yaw, 1.35, 0x2A2016,
				0.55F * patch, 0.30F * patch);
		float push = Mth.m_14036_(age / 7.0F, 0.0F, 1.0F);
		if (push < 1.0F) {
			// The ring spreads to the full radius over seven ticks while its width narrows from
			// 0.20 to 0.04; at push 0.5 it is 0.12 wide.
			double radius = footfall.radius * OchokochiBrush.easeOut(push);
			brush.groundRing(brush.matter, footfall.center.m_82520_(0.0, 0.03, 0.0), radius,
					0.16 * (1.0F - push) + 0.04, BROWN_RING, 0.40F * (1.0F - push));
			brush.groundRing(brush.glow, footfall.center.m_82520_(0.0, 0.035, 0.0), radius, 0.05,
					0xFFF0D0, 0.16F * (1.0F - push));
		}
	}

	private static void stompField(OchokochiBrush brush, Field field, float life, float pulse, double time) {
		Vec3 center = field.center;
		brush.groundRing(brush.matter, center.m_82520_(0.0, 0.03, 0.0), field.radius, 0.06, 0xD9CDB3,
				(0.26F + 0.20F * pulse) * life);
		brush.groundRing(brush.glow, center.m_82520_(0.0, 0.035, 0.0), field.radius, 0.035, 0xFFF0D0,
				(0.08F + 0.18F * pulse) * life);
		// Ripples from the most recent beats.
		for (long beat : field.recentBeats()) {
			// Each stored beat gets its own ring lasting six ticks; stored beats are not in time
			// order once the buffer wraps, which the rings don't rely on.
			float ripple = (float) (time - beat) / 6.0F;
			if (ripple < 0.0F || ripple >= 1.0F) {
				continue;
			}
			brush.groundRing(brush.matter, center.m_82520_(0.0, 0.032, 0.0),
					field.radius * OchokochiBrush.easeOut(ripple), 0.10 * (1.0F - ripple) + 0.03,
					BROWN_RING, 0.32F * (1.0F - ripple) * life);
		}
		// cracks() draws the same seeded sequence each time, so earlier cracks keep their shape as
		// the count grows with beats, capped at 10.
		cracks(brush, field, Math.min(field.beats, 10), 0x21180F, 0.55F * life);
		hoof(brush, brush.matter, center.m_82520_(0.0, 0.016, 0.0), field.yaw, 1.6, 0x2A2016,
				0.50F * life, 0.28F * life);
	}

	// ----------------------------------------------------------------------- dust ring
	private static void dustFootfall(OchokochiBrush brush, Footfall footfall, float age) {
		// Fade argument runs from 0 at age 14 to 1 at age 46, within the 48-tick dust footfall
		// life.
		float fade = 1.0F - OchokochiBrush.smooth((age - 14.0F) / 32.0F);
		brush.groundDisc(brush.matter, footfall.center.m_82520_(0.0, 0.02, 0.0), 1.0, footfall.dust,
				0.22F * fade, 0.0F);
		hoof(brush, brush.matter, footfall.center.m_82520_(0.0, 0.022, 0.0), footfall.yaw, 1.35,
				OchokochiBrush.blend(footfall.dust, 0x000000, 0.45F), 0.40F * fade, 0.20F * fade);
	}

	private static void dustField(OchokochiBrush brush, Field field, float life, double time) {
		Vec3 center = field.center;
		int gold = OchokochiBrush.blend(field.dust, 0xE8DCC4, 0.25F);
		// Spacing of the upper ring grows 0.06 per beat from 0.35 and is capped at 1.1; five beats
		// give 0.65, and the cap applies from beat 13.
		float louder = Math.min(1.1F, 0.35F + field.beats * 0.06F);
		// Both rings turn 0.045 radians per tick since the field started.
		double spin = (time - field.start) * 0.045;
		brush.groundDisc(brush.matter, center.m_82520_(0.0, 0.02, 0.0), field.radius * 0.9, field.dust,
				0.14F * life, 0.0F);
		for (int i = 0; i < 28; i++) {
			double a = i * (float) (Math.PI * 2.0) / 28.0 + spin;
			// Radius wobbles by up to 0.18 in three lobes that drift with time.
			double r = field.radius + 0.18 * Math.sin(a * 3.0 + time * 0.1);
			float glint = 0.8F + 0.2F * Mth.m_14031_(i * 1.3F + clock(time) * 0.2F);
			for (int rings = 0; rings < 2; rings++) {
				Vec3 point = center.m_82520_(Math.cos(a) * r, 0.25 + rings * 0.45 * louder, Math.sin(a) * r);
				brush.sprite(brush.matter, point, 0.55 + 0.20 * rings,
						rings == 0 ? field.dust : gold, 0.20F * (1.0F - 0.35F * rings) * glint * life);
			}
		}
	}

	// ------------------------------------------------------------------------ ragefire
	private static void fireFootfall(OchokochiBrush brush, Footfall footfall, float age, double time) {
		// Fades over ages 60 to 84, so it ends as onClientTick removes the footfall at its 84-tick
		// life.
		float fade = 1.0F - OchokochiBrush.smooth((age - (footfallLife(RAGEFIRE) - 24.0F)) / 24.0F);
		// Heat falls linearly from 1 to 0 over 62 ticks and drives the hoof glow's color and
		// strength.
		float heat = 1.0F - Mth.m_14036_(age / 62.0F, 0.0F, 1.0F);
		Vec3 base = footfall.center.m_82520_(0.0, 0.014, 0.0);
		brush.groundDisc(brush.matter, base, 0.8, 0x150D09, 0.50F * fade, 0.0F);
		hoof(brush, brush.matter, base.m_82520_(0.0, 0.002, 0.0), footfall.yaw, 1.05, 0x0E0806,
				0.62F * fade, 0.40F * fade);
		hoof(brush, brush.glow, base.m_82520_(0.0, 0.004, 0.0), footfall.yaw, 1.40, emberColor(heat),
				0.25F * heat, 0.95F * (float) Math.pow(heat, 0.7));
		// Flames only for the first 20 ticks, scaled by a factor derived from 1 - age/20; the
		// seeded random keeps their places the same every frame.
		if (age < 20.0F) {
			float ignite = Mth.m_14116_(1.0F - age / 20.0F);
			RandomSource random = RandomSource.m_216335_(footfall.seed ^ 0x544f4e475545L);
			for (int i = 0; i < 7; i++) {
				double a = random.m_188500_() * (float) (Math.PI * 2.0);
				double r = 0.25 + random.m_188500_() * 0.3;
				flame(brush, footfall.center.m_82520_(Math.cos(a) * r, 0.02, Math.sin(a) * r),
						(0.3F + 0.35F * random.m_188501_()) * ignite
								* (0.75F + 0.25F * Mth.m_14031_(clock(time) * 0.9F + i)),
						0.09F, clock(time) + i * 2.3F, 1.0F);
			}
		}
		// A glowing ring spreads to the full radius over the first five ticks.
		float warmth = age / 5.0F;
		if (warmth < 1.0F) {
			brush.groundRing(brush.glow, footfall.center.m_82520_(0.0, 0.04, 0.0),
					footfall.radius * OchokochiBrush.easeOut(warmth), 0.09, 0xFF7A2A, 0.38F * (1.0F - warmth));
		}
	}

	private static void fireField(OchokochiBrush brush, Field field, float life, float pulse, double time) {
		Vec3 center = field.center;
		// A scorched disc, then the glowing cracks.
		brush.groundDisc(brush.matter, center.m_82520_(0.0, 0.013, 0.0), field.radius * 1.02, 0x140C08,
				0.34F * life, 0.05F * life);
		// Fraction of each crack drawn: 0.25 plus 0.09 per beat, capped at 1 from beat 9.
		float appetite = Math.min(1.0F, 0.25F + field.beats * 0.09F);
		for (int crack = 0; crack < field.cracks.size(); crack++) {
			Vec3[] path = field.cracks.get(crack);
			// With five-point paths one beat draws round(0.34 * 4) = 1 segment and four beats draw
			// 2; at least one is drawn, and since appetite never exceeds 1, path[i + 1] stays in
			// range.
			int segments = Math.max(1, Math.round((path.length - 1) * appetite));
			for (int i = 0; i < segments; i++) {
				// Taking time modulo 1000 keeps the float argument small enough to keep its
				// precision.
				float flicker = 0.75F + 0.25F * Mth.m_14031_((float) (time % 1000.0) * 0.7F + i * 1.9F + crack * 2.3F);
				Vec3 from = center.m_82549_(path[i]).m_82520_(0.0, 0.020, 0.0);
				Vec3 to = center.m_82549_(path[i + 1]).m_82520_(0.0, 0.020, 0.0);
				// Width and glow taper along the crack; the first segment starts at full width.
				float base = 1.0F - (float) i / path.length;
				brush.groundStrip(brush.glow, from, to, 0.07 * base, 0.07 * (base - 0.2F),
						0xFF6A1E, 0.50F * flicker * life, 0.50F * flicker * life);
				brush.groundStrip(brush.glow, from, to, 0.018 * base, 0.014 * base,
						0xFFD08A, 0.60F * flicker * life, 0.60F * flicker * life);
			}
		}
		// The burning rim, brighter right after a beat.
		brush.groundRing(brush.glow, center.m_82520_(0.0, 0.04, 0.0), field.radius, 0.12, 0xFF5A1A,
				(0.18F + 0.25F * pulse) * life);
		// Re-seeded with the same value every frame, so the rim flames keep their places and
		// sizes.
		RandomSource random = RandomSource.m_216335_(field.seed ^ 0x52494e47L);
		for (int i = 0; i < 24; i++) {
			double a = i * (float) (Math.PI * 2.0) / 24.0 + (random.m_188500_() - 0.5) * 0.15;
			double r = field.radius * (0.95 + random.m_188500_() * 0.07);
			// Flames jump higher right after a beat through pulse, plus a slow sway.
			float height = 0.25F + 0.50F * pulse
					+ 0.12F * Mth.m_14031_(clock(time) * 0.8F + i * 1.7F);
			flame(brush, center.m_82520_(Math.cos(a) * r, 0.02, Math.sin(a) * r),
					height * (0.7F + 0.3F * random.m_188501_()) * life, 0.1F, clock(time) + i * 1.3F, life);
		}
	}

	/** A flame tongue: a swaying ribbon that cools toward the tip, with a brighter core inside. */
	private static void flame(OchokochiBrush brush, Vec3 base, float height, float width, float phase, float life) {
		// Too short or too faint to see, so nothing is drawn.
		if (height < 0.02F || life <= 0.01F) {
			return;
		}
		// Six points spaced from t = 0 at the base to t = 1 at the tip.
		int links = 6;
		Vec3[] path = new Vec3[links];
		float[] widths = new float[links];
		float[] alphas = new float[links];
		int[] colors = new int[links];
		for (int i = 0; i < links; i++) {
			float t = i / (float) (links - 1);
			// Sway grows toward the tip.
			path[i] = base.m_82520_(Math.sin(phase * 0.9 + t * 3.0) * 0.05 * t,
					height * t,
					Math.cos(phase * 0.7 + t * 2.0) * 0.04 * t);
			widths[i] = width * (1.0F - t * 0.9F);
			alphas[i] = 0.62F * life * (1.0F - t * 0.5F);
			colors[i] = OchokochiBrush.ramp(t, 0xFF8A28, 0xFF4A12, 0x9A1C08);
		}
		// After this call the widths, alphas and colors arrays are overwritten for the core.
		brush.ribbon(brush.glow, path, links, widths, alphas, colors);
		// The bright core inside the tongue: shorter, thinner, whiter.
		Vec3[] core = new Vec3[links];
		for (int i = 0; i < links; i++) {
			float t = i / (float) (links - 1);
			// The core follows 60% of the outer tongue's sideways sway and reaches 60% of its
			// height.
			core[i] = base.m_82520_((path[i].f_82479_ - base.f_82479_) * 0.6, height * 0.6 * t,
					(path[i].f_82481_ - base.f_82481_) * 0.6);
			widths[i] = width * 0.45F * (1.0F - t * 0.9F);
			alphas[i] = 0.75F * life;
			colors[i] = OchokochiBrush.ramp(t, 0xFFF0B8, 0xFFC45A);
		}
		brush.ribbon(brush.glow, core, links, widths, alphas, colors);
	}

	/**
	 * Keeps float arguments small; animations driven by it jump once when the game time passes a
	 * multiple of 24000.
	 */
	private static float clock(double time) {
		// Game time wrapped to one day.
		return (float) (time % 24000.0);
	}

	/**
	 * Color ramp over four stops: t = 0 gives the first stop, t = 1 the last.
	 */
	private static int emberColor(float t) {
		return OchokochiBrush.ramp(t, 0x2A0703, 0x9E260A, 0xF06418, 0xFFC56A);
	}

	// --------------------------------------------------------------------- thunder rift
	private static void thunderFootfall(OchokochiBrush brush, Footfall footfall, float age, double time) {
		// A pale flash at the strike.
		if (age < 4.0F) {
			// The flash shrinks from size 1.3 to 0.2 and fades out over four ticks.
			float ball = 1.0F - age / 4.0F;
			brush.sprite(brush.glow, footfall.center.m_82520_(0.0, 0.25, 0.0), 1.1 * ball + 0.2,
					0xDFF8FF, 0.75F * ball);
		}
		// A fast ring reaches the full radius in 4.5 ticks.
		float flash = age / 4.5F;
		if (flash < 1.0F) {
			brush.groundRing(brush.glow, footfall.center.m_82520_(0.0, 0.05, 0.0),
					footfall.radius * OchokochiBrush.easeOut(flash), 0.05, 0x9FE6FF, 0.50F * (1.0F - flash));
		}
		// Bolts fork out from the foot, each after its own delay, and fade quickly.
		long gust = (long) Math.floor(time / 2.0);
		for (int i = 0; i < footfall.bolts.size(); i++) {
			Bolt bolt = footfall.bolts.get(i);
			float since = age - bolt.delay;
			if (since < 0.0F) {
				continue;
			}
			// A bolt grows over three ticks after its delay and fades over ticks 5 to 13 after it.
			float grow = Mth.m_14036_(since / 3.0F, 0.0F, 1.0F);
			float bright = 1.0F - OchokochiBrush.smooth((since - 5.0F) / 8.0F);
			if (bright <= 0.0F) {
				continue;
			}
			// A seven-point bolt at grow 0.5 draws round(3.5) = 4 points; at least two are needed
			// for a line.
			int used = Math.max(2, Math.round(bolt.points.length * grow));
			lightning(brush, jittered(footfall.center, bolt.points, used,
					footfall.seed + i * 31L + gust, 0.10), used, bright, 1.0F);
		}
		// A scorch line and a brief arc back to the previous step.
		if (footfall.link != null) {
			// The arc fades over ages 2 to 16; the scorch line lasts longer, over ages 10 to 36.
			float arc = 1.0F - OchokochiBrush.smooth((age - 2.0F) / 14.0F);
			float chain = 1.0F - OchokochiBrush.smooth((age - 10.0F) / 26.0F);
			brush.groundStrip(brush.matter, footfall.link.m_82520_(0.0, 0.015, 0.0),
					footfall.center.m_82520_(0.0, 0.015, 0.0), 0.14, 0.14, 0x0F1318,
					0.32F * chain, 0.32F * chain);
			if (arc > 0.0F) {
				// Twelve points evenly spaced from the previous step to this one, raised 0.08
				// above the ground.
				Vec3[] between = new Vec3[12];
				Vec3 span = footfall.center.m_82546_(footfall.link);
				for (int i = 0; i < between.length; i++) {
					between[i] = span.m_82490_(i / (double) (between.length - 1)).m_82520_(0.0, 0.08, 0.0);
				}
				// jittered leaves both end points in place, so the arc always meets both steps.
				Vec3[] bent = jittered(footfall.link, between, between.length, footfall.seed ^ gust, 0.28);
				lightning(brush, bent, bent.length, arc, 0.8F);
			}
		}
	}

	private static void thunderField(OchokochiBrush brush, Field field, float life, float pulse, double time, float age) {
		Vec3 center = field.center.m_82520_(0.0, 0.03, 0.0);
		// The crack tree grows a generation per beat and fades from the tips inward.
		int built = Math.min(field.beats, 12);
		// Changes every tick, re-rolling shimmer and arc jitter.
		long strobe = (long) Math.floor(time);
		for (Segment segment : field.segments) {
			if (segment.generation > built) {
				continue;
			}
			// Older generations are drawn full length; the newest grows over two ticks after each
			// beat.
			float drawn = segment.generation < built ? 1.0F
					: Mth.m_14036_(age / 2.0F, 0.0F, 1.0F);
			// The fade starts later for lower generations: generation 12 fades over ages 4 to 12,
			// generation 1 over 12.8 to 20.8.
			float blacken = 1.0F - OchokochiBrush.smooth((age - 4.0F - (12 - segment.generation) * 0.8F) / 8.0F);
			// Mixes the segment's hash with the tick and takes eight bits, giving a brightness
			// factor from 0.7 to 1.0 that changes every tick.
			float shimmer = 0.7F + 0.3F * (float) ((((segment.hash + strobe) * 0x9E3779B97F4A7C15L) >>> 40) & 0xFF) / 255.0F;
			// Deeper generations are dimmer: generation 1 at full, generation 12 at about 0.76.
			float bright = life * blacken * shimmer * (1.0F - (segment.generation - 1) / 14.0F * 0.3F);
			if (bright <= 0.003F) {
				continue;
			}
			Vec3 from = center.m_82549_(segment.from);
			Vec3 to = from.m_82549_(segment.to.m_82546_(segment.from).m_82490_(drawn));
			// A wide faint glow, then a thin bright core on top.
			brush.groundStrip(brush.glow, from, to, 0.07, 0.06, 0x3FA8FF, 0.22F * bright, 0.22F * bright);
			brush.groundStrip(brush.glow, from, to, 0.02, 0.016, 0xE9FBFF, 0.80F * bright, 0.80F * bright);
		}
		// Short-lived vertical arcs rising from the tree's tips.
		field.arcs.removeIf(arc -> time - arc.start > 5.0);
		for (Arc arc : field.arcs) {
			float fade = (1.0F - (float) (time - arc.start) / 5.0F) * life;
			Vec3[] vertical = new Vec3[6];
			for (int i = 0; i < vertical.length; i++) {
				vertical[i] = new Vec3(0.0, arc.height * i / (double) (vertical.length - 1), 0.0);
			}
			// Seeded with the arc seed plus the tick, so each arc's zigzag changes once per tick.
			Vec3[] bent = jittered(arc.base, vertical, vertical.length, arc.seed + strobe, 0.12);
			lightning(brush, bent, bent.length, fade, 0.7F);
		}
		// A soft glow over the center, pulsing with each beat.
		brush.sprite(brush.glow, field.center.m_82520_(0.0, 0.2, 0.0), 0.7, 0xCFF4FF, 0.50F * pulse * life);
	}

	/** A bolt: a wide blue glow with a thin white core. */
	private static void lightning(OchokochiBrush brush, Vec3[] path, int used, float bright, float breadth) {
		// Draws nothing with fewer than two points or when nearly invisible.
		if (used < 2 || bright <= 0.003F) {
			return;
		}
		brush.ribbon(brush.glow, path, used, 0.10F * breadth, 0x62C8FF, 0.35F * bright);
		brush.ribbon(brush.glow, path, used, 0.028F * breadth, 0xF4FDFF, 0.90F * bright);
	}

	/**
	 * Moves every interior point by up to zigzag sideways and 0.15 times zigzag vertically,
	 * leaving both end points exact; the same seed always gives the same points, and count must
	 * not exceed layout.length.
	 */
	private static Vec3[] jittered(Vec3 base, Vec3[] layout, int count, long seed, double zigzag) {
		RandomSource rng = RandomSource.m_216335_(seed);
		Vec3[] points = new Vec3[count];
		for (int i = 0; i < count; i++) {
			Vec3 point = base.m_82549_(layout[i]);
			if (i > 0 && i < count - 1) {
				point = point.m_82520_((rng.m_188500_() - 0.5) * 2.0 * zigzag, (rng.m_188500_() - 0.5) * zigzag * 0.3,
						(rng.m_188500_() - 0.5) * 2.0 * zigzag);
			}
			points[i] = point;
		}
		return points;
	}

	// ---------------------------------------------------------------------- flower lord
	private static void flowerFootfall(OchokochiBrush brush, Footfall footfall, float age) {
		// A quick expanding ring over a green disc.
		float bloom = age / 9.0F;
		// The ring and disc last nine ticks, well within the 36-tick flower footfall life.
		if (bloom >= 1.0F) {
			return;
		}
		float grown = OchokochiBrush.easeOut(bloom);
		brush.groundRing(brush.glow, footfall.center.m_82520_(0.0, 0.04, 0.0), footfall.radius * grown,
				0.10, 0xE8E08A, 0.22F * (1.0F - bloom));
		brush.groundDisc(brush.matter, footfall.center.m_82520_(0.0, 0.02, 0.0), footfall.radius * 0.55 * grown,
				0x7FBF5A, 0.13F * (1.0F - bloom), 0.0F);
	}

	private static void flowerField(OchokochiBrush brush, Field field, float life, float pulse, double time) {
		Vec3 center = field.center;
		// A green disc, the current bloom ring, and drifting petals.
		brush.groundDisc(brush.matter, center.m_82520_(0.0, 0.02, 0.0), field.radius, 0x6FAF4F, 0.12F * life, 0.0F);
		// Same radius formula as onBeat's bloom ring, so it outlines the ring the latest beat
		// planted.
		double widened = 0.9 + 0.36 * ((field.beats - 1) % 8);
		brush.groundRing(brush.glow, center.m_82520_(0.0, 0.04, 0.0), widened, 0.12, 0xE8E08A, 0.25F * pulse * life);
		int[] petals = {0xF6B6C8, 0xFFF4E0, 0xF8D35A, 0xC8A0E8};
		for (int i = 0; i < 16; i++) {
			// Every third petal shares one of three orbit speeds.
			double a = i * (float) (Math.PI * 2.0) / 16.0 + time * 0.05 * (1.0 + (i % 3) * 0.3);
			// (i * 0.618) % 1 spreads the 16 petals over 55% to 95% of the radius.
			double r = field.radius * (0.55 + 0.4 * ((i * 0.618) % 1.0));
			double rise = 0.2 + 0.9 * Math.abs(Math.sin(time * 0.03 + i));
			brush.sprite(brush.matter, center.m_82520_(Math.cos(a) * r, rise, Math.sin(a) * r),
					0.07, petals[i % petals.length], 0.80F * life);
		}
	}

	// ------------------------------------------------------------------ buried mountain
	private static void mountainFootfall(OchokochiBrush brush, Footfall footfall, float age) {
		// Fade argument runs from 0 at age 12 to 1 at age 38, within the 40-tick footfall life.
		float life = 1.0F - OchokochiBrush.smooth((age - 12.0F) / 26.0F);
		// Re-seeded every frame, so the six crack strips keep their directions and lengths.
		RandomSource random = RandomSource.m_216335_(footfall.seed ^ 0x435241434bL);
		for (int i = 0; i < 6; i++) {
			double a = random.m_188500_() * (float) (Math.PI * 2.0);
			double len = 0.4 + random.m_188500_() * 0.6;
			Vec3 at = new Vec3(Math.cos(a), 0.0, Math.sin(a));
			brush.groundStrip(brush.matter, footfall.center.m_82549_(at.m_82490_(0.15)).m_82520_(0.0, 0.015, 0.0),
					footfall.center.m_82549_(at.m_82490_(len)).m_82520_(0.0, 0.015, 0.0),
					0.05, 0.004, 0x1D1812, 0.50F * life, 0.0F);
		}
	}

	private static void mountainField(OchokochiBrush brush, Field field, float life) {
		brush.groundDisc(brush.matter, field.center.m_82520_(0.0, 0.014, 0.0), 0.9, 0x1D1812, 0.30F * life, 0.0F);
		// Crack count is 4 plus the beat count, capped at 12: the first beat shows 5.
		cracks(brush, field, Math.min(12, 4 + field.beats), 0x1D1812, 0.55F * life);
	}

	// ----------------------------------------------------------------------- helpers
	private static void hoof(OchokochiBrush brush, VertexConsumer sink, Vec3 center, float yaw, double size,
							 int bottom, float bottomAlpha, float rimAlpha) {
		// Draws the right pad, then its mirror, with the same shade and rotation.
		brush.groundShape(sink, center, TOE_X, TOE_Z, size, yaw, bottom, bottomAlpha, rimAlpha);
		brush.groundShape(sink, center, TOE_X_LEFT, TOE_Z, size, yaw, bottom, bottomAlpha, rimAlpha);
	}

	private static void cracks(OchokochiBrush brush, Field field, int count, int color, float life) {
		// Fixed seed per field: the first k cracks look the same whatever count is asked for.
		RandomSource random = RandomSource.m_216335_(field.seed ^ 0x43524b53L);
		for (int i = 0; i < count; i++) {
			double a = random.m_188500_() * (float) (Math.PI * 2.0);
			// Each crack reaches a little further than the last, with a bend in the middle.
			double reach = Math.min(1.8, 0.45 + i * 0.13 + random.m_188500_() * 0.3);
			Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
			// Perpendicular offset of up to 0.15 blocks puts the bend off the straight line.
			Vec3 side = new Vec3(-out.f_82481_, 0.0, out.f_82479_).m_82490_((random.m_188500_() - 0.5) * 0.3);
			Vec3 start = field.center.m_82549_(out.m_82490_(0.22)).m_82520_(0.0, 0.016, 0.0);
			Vec3 mid = field.center.m_82549_(out.m_82490_(reach * 0.55)).m_82549_(side).m_82520_(0.0, 0.016, 0.0);
			Vec3 end = field.center.m_82549_(out.m_82490_(reach)).m_82549_(side.m_82490_(0.4)).m_82520_(0.0, 0.016, 0.0);
			brush.groundStrip(brush.matter, start, mid, 0.055, 0.035, color, life, life * 0.8F);
			// The outer half tapers to a point and fades to transparent.
			brush.groundStrip(brush.matter, mid, end, 0.035, 0.004, color, life * 0.8F, 0.0F);
		}
	}

	/**
	 * Shared by the stomp footfall ring and the stomp field ripples.
	 */
	private static final int BROWN_RING = 0xE4D8BF;

	/** The mark of a single step. */
	private static final class Footfall {
		final int ownerId;
		final Vec3 center;
		final float radius;
		final int variant;
		final float yaw;
		final Vec3 forward;
		final Vec3 right;
		final double forwardAngle;
		final long seed;
		final long start;
		/** The owner's previous footfall center if it was recent and close, else null. */
		final Vec3 link;
		final BlockState ground;
		final int dust;
		final List<Bolt> bolts;

		Footfall(ClientLevel level, int ownerId, Vec3 center, float radius, int variant, float yaw, long seed, long start, Vec3 link) {
			this.ownerId = ownerId;
			this.center = center;
			this.radius = radius;
			this.variant = variant;
			this.yaw = yaw;
			// Facing and right vectors are computed once from yaw and reused by the spawn and draw
			// code.
			this.forward = OchokochiBrush.forward(yaw);
			this.right = OchokochiBrush.right(this.forward);
			// atan2(z, x) matches the cos-for-x, sin-for-z angles used when spawning around the
			// step.
			this.forwardAngle = Math.atan2(this.forward.f_82481_, this.forward.f_82479_);
			this.seed = seed;
			this.start = start;
			this.link = link;
			// Ground block and dust color are sampled once, at creation, from under the center.
			this.ground = OchokochiWorld.groundState(level, center.f_82479_, center.f_82480_, center.f_82481_);
			this.dust = OchokochiWorld.dustColor(level, center.f_82479_, center.f_82480_, center.f_82481_);
			// Only thunder footfalls carry bolts; the others keep an empty list.
			this.bolts = variant == THUNDER_RIFT ? createBolts(seed, radius, this.forwardAngle) : List.of();
		}
	}

	/** A field that keeps pulsing while its owner keeps sending beats. */
	private static final class Field {
		final int ownerId;
		final Vec3 center;
		final float radius;
		final int variant;
		final float yaw;
		final long seed;
		final long start;
		final BlockState ground;
		final int dust;
		/**
		 * Ring buffer of the last eight beat ticks, written at beats % 8.
		 */
		final long[] beatTicks = new long[8];
		final List<Segment> segments;
		final List<Vec3[]> cracks;
		final List<Arc> arcs = new ArrayList<>();
		/**
		 * Total beats since creation; never reset, so the ring index and bloom/rock rings keep
		 * cycling.
		 */
		int beats;
		/**
		 * Starts at the creation tick and is moved forward by every beat().
		 */
		long lastBeat;
		/**
		 * Set by onClientTick after six idle ticks; never cleared.
		 */
		boolean released;

		Field(ClientLevel level, int ownerId, Vec3 center, float radius, int variant, float yaw, long seed, long start) {
			this.ownerId = ownerId;
			this.center = center;
			this.radius = radius;
			this.variant = variant;
			this.yaw = yaw;
			this.seed = seed;
			this.start = start;
			this.lastBeat = start;
			this.ground = OchokochiWorld.groundState(level, center.f_82479_, center.f_82480_, center.f_82481_);
			this.dust = OchokochiWorld.dustColor(level, center.f_82479_, center.f_82480_, center.f_82481_);
			// Crack tree and fire cracks are built once from the seed, only for their own variant.
			this.segments = variant == THUNDER_RIFT ? createCrackTree(seed, radius) : List.of();
			this.cracks = variant == RAGEFIRE ? createFireCracks(seed, radius) : List.of();
		}

		void beat(long time) {
			// The ninth beat overwrites slot 0, the tenth slot 1, and so on.
			beatTicks[beats % beatTicks.length] = time;
			beats++;
			this.lastBeat = time;
		}

		long[] recentBeats() {
			// Copies the filled slots in slot order, which is not time order after the buffer
			// wraps.
			int count = Math.min(beats, beatTicks.length);
			long[] out = new long[count];
			System.arraycopy(beatTicks, 0, out, 0, count);
			return out;
		}

		Vec3 randomTip(RandomSource random) {
			// Only segments that have already grown in.
			int built = Math.min(beats, 12);
			List<Segment> reachable = new ArrayList<>();
			for (Segment segment : segments) {
				if (segment.generation <= built) {
					reachable.add(segment);
				}
			}
			if (reachable.isEmpty()) {
				return null;
			}
			Segment segment = reachable.get(random.m_188503_(reachable.size()));
			return center.m_82549_(segment.to);
		}
	}

	/** One bolt: its points around the foot and its delay in ticks. */
	private record Bolt(Vec3[] points, float delay) {
	}

	/**
	 * from and to are relative to the field center; generation runs 1 to 12; hash feeds the
	 * per-tick shimmer.
	 */
	private record Segment(Vec3 from, Vec3 to, int generation, long hash) {
	}

	/**
	 * base is absolute; start is the tick used for its five-tick life.
	 */
	private record Arc(Vec3 base, float height, long seed, long start) {
	}

	/**
	 * Builds five bolts fanned up to about 0.9 radians either side of forward, each from 0.30
	 * blocks out to 75% to 100% of radius; an even chance adds a spur per bolt, so a footfall has
	 * five to ten bolts.
	 */
	private static List<Bolt> createBolts(long seed, float radius, double forward) {
		RandomSource random = RandomSource.m_216335_(seed ^ 0x424f4c54L);
		List<Bolt> bolts = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// Five bolts fanned around the facing direction.
			double a = forward + (i - 2) * 0.45 + (random.m_188500_() - 0.5) * 0.30;
			double reach = radius * (0.75 + random.m_188500_() * 0.25);
			Vec3[] points = new Vec3[7];
			double lean = 0.0;
			for (int p = 0; p < points.length; p++) {
				double t = p / (double) (points.length - 1);
				// lean is a running random walk, scaled by t so the bolt leaves the foot straight
				// and wanders toward its end.
				lean += (random.m_188500_() - 0.5) * 0.25;
				// Points run from 0.30 out to reach: with reach 2.0, point 3 (t = 0.5) sits 1.15
				// out.
				double r = 0.30 + (reach - 0.30) * t;
				points[p] = new Vec3(
						Math.cos(a) * r - Math.sin(a) * lean * t,
						0.06,
						Math.sin(a) * r + Math.cos(a) * lean * t);
			}
			// Each bolt starts 0 to 1.5 ticks in; its spur starts 1.4 ticks after it.
			float delay = random.m_188501_() * 1.5F;
			bolts.add(new Bolt(points, delay));
			if (random.m_188499_()) {
				// A short spur off the middle of the bolt.
				double spur = a + (random.m_188499_() ? 0.5 : -0.5);
				Vec3[] branch = new Vec3[4];
				// The spur leaves from the bolt's middle point, angled 0.5 radians to one side, in
				// three 0.3-block steps.
				branch[0] = points[3];
				for (int p = 1; p < branch.length; p++) {
					double r = 0.3 * p;
					branch[p] = points[3].m_82520_(Math.cos(spur) * r, 0.0, Math.sin(spur) * r);
				}
				bolts.add(new Bolt(branch, delay + 1.4F));
			}
		}
		return List.copyOf(bolts);
	}

	/**
	 * Grows six spokes from 0.25 out; each generation extends every tip 0.32 to 0.52 blocks with a
	 * turn of up to 0.35 radians, stopping after 12 generations or when no tip is left.
	 */
	private static List<Segment> createCrackTree(long seed, float radius) {
		RandomSource random = RandomSource.m_216335_(seed ^ 0x54524545L);
		List<Segment> out = new ArrayList<>();
		List<double[]> tips = new ArrayList<>();
		for (int spoke = 0; spoke < 6; spoke++) {
			double a = spoke * (float) (Math.PI * 2.0) / 6.0 + (random.m_188500_() - 0.5) * 0.5;
			tips.add(new double[] {Math.cos(a) * 0.25, Math.sin(a) * 0.25, a});
		}
		for (int generation = 1; generation <= 12 && !tips.isEmpty(); generation++) {
			List<double[]> next = new ArrayList<>();
			for (double[] tip : tips) {
				double a = tip[2] + (random.m_188500_() - 0.5) * 0.7;
				double r = 0.32 + random.m_188500_() * 0.2;
				double x = tip[0] + Math.cos(a) * r;
				double z = tip[1] + Math.sin(a) * r;
				// A step ending past the square root of 0.94 times the radius ends that branch;
				// for radius 3 the limit is about 2.91 blocks.
				if (x * x + z * z > radius * radius * 0.94) {
					continue;
				}
				out.add(new Segment(new Vec3(tip[0], 0.0, tip[1]), new Vec3(x, 0.0, z), generation, random.m_188505_()));
				next.add(new double[] {x, z, a});
				// A tip splits with chance 0.22, but only while the current and next tip lists
				// hold fewer than 24 together.
				if (random.m_188501_() < 0.22F && tips.size() + next.size() < 24) {
					next.add(new double[] {x, z, a + (random.m_188499_() ? 0.6 : -0.6)});
				}
			}
			tips = next;
		}
		return List.copyOf(out);
	}

	/**
	 * Each crack has five points running from 0.35 out to 95% of the radius, with a sideways
	 * random walk added at every point.
	 */
	private static List<Vec3[]> createFireCracks(long seed, float radius) {
		// Twelve jagged cracks running out from the center.
		RandomSource random = RandomSource.m_216335_(seed ^ 0x46495245L);
		List<Vec3[]> out = new ArrayList<>();
		for (int crack = 0; crack < 12; crack++) {
			double heading = crack * (float) (Math.PI * 2.0) / 12.0 + (random.m_188500_() - 0.5) * 0.30;
			Vec3[] points = new Vec3[5];
			double lean = 0.0;
			for (int i = 0; i < points.length; i++) {
				double t = i / (double) (points.length - 1);
				// For radius 3 the points sit 0.35, 0.90, 1.45, 2.00 and 2.55 blocks out along the
				// heading.
				double reach = 0.35 + (radius * 0.95 - 0.35) * t;
				lean += (random.m_188500_() - 0.5) * 0.22;
				points[i] = new Vec3(Math.cos(heading) * reach - Math.sin(heading) * lean, 0.0,
						Math.sin(heading) * reach + Math.cos(heading) * lean);
			}
			out.add(points);
		}
		return List.copyOf(out);
	}
}
