package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client visuals for the two god moves: the Mother's grove planted across the arena floor, and the Wanderer's pass,
 * a chain of leaps from bearer to bearer with a crystal retinue over the current one.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaGodFx {
	static final RenderType GLOW = Glow.create();
	/**
	 * GLOW gets its own 1 << 18 builder and anything else the 256 fallback. draw() flushes only
	 * GLOW.
	 */
	static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
		Map.of(GLOW, new BufferBuilder(1 << 18)), new BufferBuilder(256));

	// the Mother's palette
	private static final float[] MOSS = {0.42F, 0.95F, 0.48F};
	private static final float[] LEAF = {0.78F, 1.00F, 0.62F};
	private static final float[] SAP = {1.00F, 0.86F, 0.48F};
	private static final float[] DEEP = {0.16F, 0.62F, 0.42F};
	// the Wanderer's palette
	private static final float[] WHITE = {1.00F, 1.00F, 1.00F};
	private static final float[] PALE = {0.82F, 0.88F, 1.00F};
	private static final float[] ASHEN = {1.00F, 0.94F, 0.82F};

	private static Vec3 camera = Vec3.f_82478_;

	// the Mother: the side she favours, start and end marks, and the entities that are skipped
	private static EmberArenaKinds.Side motherSide;
	/**
	 * -1 means no grove. motherEnd stays -1 until the grove ends. Both hold timestamps from the
	 * same clock, and ages divide them by 1000 to get seconds.
	 */
	private static long motherAt = -1L;
	private static long motherEnd = -1L;
	/**
	 * Entity ids. Cleared by every new grove and by forget().
	 */
	private static final Set<Integer> TORN = new HashSet<>();

	// the Wanderer: the bearer, start and end marks, and the bearer's last known position
	private static int ashOn = -1;
	/**
	 * -1 means no pass; ashOn -1 means no bearer.
	 */
	private static long ashAt = -1L;
	private static long ashEnd = -1L;
	/**
	 * The start point for the next leap and the fallback position once the bearer is gone.
	 * forget() leaves it set.
	 */
	private static Vec3 ashLast;

	/** A leap from a point to an entity, drawn for one second after {@code at}. */
	private record Leap(Vec3 from, int onto, long at) {
	}

	private static final List<Leap> LEAPS = new ArrayList<>();

	private static final class Glow extends RenderType {
		private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
				boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
		}

		// the glow type, written into the bloom output
		static RenderType create() {
			// sortOnUpload is true, so overlapping translucent quads are sorted.
			return RenderType.m_173215_("arena_god_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
				1 << 18, false, true,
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

	private ArenaGodFx() {
	}

	// ---- Hooks from the client arena state ----

	/** A grove rooted — replaces whatever grove was drawing. */
	static void mother(EmberArenaKinds.Side side) {
		motherSide = side;
		motherAt = Util.m_137550_();
		motherEnd = -1L;
		TORN.clear();
		ArenaBroadcast.play(SoundEvents.f_11736_, 0.55F, 0.9F);
		ArenaBroadcast.play(SoundEvents.f_276532_, 0.5F, 1.0F);
	}

	/** The grove ended; it fades out from now. */
	static void motherGone() {
		// Sets the end mark only once per grove, so repeated calls do not restart the fade; with
		// no grove it does nothing.
		if (motherAt >= 0L && motherEnd < 0L) {
			motherEnd = Util.m_137550_();
		}
	}

	/** Marks an entity as torn, so the grove no longer draws its vein and cage. */
	static void torn(int entityId) {
		TORN.add(entityId);
	}

	/**
	 * The pass has its first bearer. The bearer is looked up by entity id every frame, so the effect follows the
	 * moving entity.
	 */
	static void ash(Entity firstBearer) {
		// A null bearer leaves the current pass unchanged.
		if (firstBearer == null) return;
		ashOn = firstBearer.m_19879_();
		ashAt = Util.m_137550_();
		ashEnd = -1L;
		ashLast = firstBearer.m_20182_();
		LEAPS.clear();
	}

	/** The entity currently carrying the pass, or null. */
	static Entity ashBearer() {
		Minecraft mc = Minecraft.m_91087_();
		// Null when there is no level, no bearer, or the id is not loaded.
		return ashOn >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(ashOn) : null;
	}

	/** A leap from the last bearer's position to the new bearer. */
	static void ashPasses(Entity to) {
		if (to == null) return;
		long now = Util.m_137550_();
		// With no known previous position the leap starts at the new bearer itself and draws
		// almost nothing. The 1.2 offset raises the start off the feet.
		Vec3 from = ashLast == null ? to.m_20182_() : ashLast;
		LEAPS.add(new Leap(from.m_82520_(0, 1.2, 0), to.m_19879_(), now));
		ashOn = to.m_19879_();
		ashAt = now;
		ashEnd = -1L;
		ashLast = to.m_20182_();
		ArenaBroadcast.play(SoundEvents.f_11874_, 0.4F, 0.8F);
		ArenaBroadcast.play(SoundEvents.f_11705_, 0.5F, 0.6F);
	}

	/** The pass ended; its retinue fades out from now. */
	static void ashGone() {
		if (ashAt >= 0L && ashEnd < 0L) ashEnd = Util.m_137550_();
	}

	/** A fresh arena — nothing carries over. */
	static void forget() {
		motherAt = motherEnd = -1L;
		motherSide = null;
		TORN.clear();
		ashOn = -1;
		ashAt = ashEnd = -1L;
		LEAPS.clear();
	}

	// ---- Render ----

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent event) {
		// When ShaderCompat defers world fx this hook draws nothing and onLateWorld does the
		// drawing.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
		draw(event.getPoseStack(), event.getPartialTick());
	}

	// when world fx are deferred, draw from the late world hook instead
	@SubscribeEvent
	public static void onLateWorld(ShaderCompat.LateWorld event) {
		draw(event.levelPose(), event.partialTick());
	}

	private static void draw(PoseStack poseStack, float partialTick) {
		if (motherAt < 0L && ashAt < 0L) return;
		Minecraft mc = Minecraft.m_91087_();
		// With no level, or when ArenaSponsorFx is not showing, all state is dropped, so the
		// effects do not resume later.
		if (mc.f_91073_ == null || !ArenaSponsorFx.showing()) {
			forget();
			return;
		}

		// Taken once per frame before any primitive; column, rod, taper and puff read this static
		// to face the camera.
		camera = mc.f_91063_.m_109153_().m_90583_();
		long now = Util.m_137550_();
		boolean drew = false;
		poseStack.m_85836_();
		poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
		try {
			Matrix4f pose = LevelStageMatrix.forStage(poseStack);
			VertexConsumer consumer = BUFFERS.m_6299_(GLOW);
			// A non-short-circuit or, so the pass still draws when the grove has drawn.
			if (motherAt >= 0L) drew |= mother(consumer, pose, mc, now, partialTick);
			if (ashAt >= 0L || !LEAPS.isEmpty()) drew |= ash(consumer, pose, mc, now, partialTick);
		} finally {
			// The finally block undoes the call made before try even when drawing throws, so the
			// caller's pose stack stays balanced.
			poseStack.m_85849_();
			// Flushed only when some part reported drawing.
			if (drew) BUFFERS.m_109912_(GLOW);
		}
	}

	// ---- The grove: three hex rings of arcs 4.5 apart, rim rings, a sky ring and a central column ----

	private static boolean mother(VertexConsumer consumer, Matrix4f pose, Minecraft mc, long now, float partialTick) {
		// Seconds since the grove rooted.
		float age = (now - motherAt) / 1000.0F;
		float total = 10.0F;
		// Life counts seconds since the end mark, or seconds past the 10 s duration if no end
		// arrived. Fade reaches zero at 1.4 s, and the grove is cleared at 1.6 s, or 13 s after it
		// started, whichever comes first.
		float life = motherEnd >= 0L ? (now - motherEnd) / 1000.0F : Math.max(0.0F, age - total);
		if (life > 1.6F || age > total + 3.0F) {
			motherAt = -1L;
			return false;
		}
		float fade = 1.0F - smooth(life / 1.4F);
		float rise = smooth(age / 0.6F);
		float pulse = age - (float) Math.floor(age);
		// A double heartbeat. At the start of each second beat is 1. Just after 0.22 s the first
		// term has decayed to about 0.14 and a second bump of 0.45 is added, giving about 0.59.
		float beat = (float) (Math.exp(-pulse * 9.0F) + 0.45F * Math.exp(-Math.max(0.0F, pulse - 0.22F) * 11.0F) * (pulse > 0.22F ? 1 : 0));

		Vec3 mid = ArenaVenue.middle();
		// Floor drawings sit slightly above the heightmap so they do not fight with the surface.
		// Units use 0.07 and the sweep 0.03 so layers stay apart.
		double base = ground(mc, mid.f_82479_, mid.f_82481_) + 0.06;
		Vec3 center = new Vec3(mid.f_82479_, base, mid.f_82481_);
		double pitch = 4.5;
		// 0.03 rad per second, so the grove turns slowly.
		double spin = age * 0.03;

		int n = 0;
		for (int ring = 0; ring <= 2; ring++) {
			int count = ring == 0 ? 1 : 6 * ring;
			for (int i = 0; i < count; i++, n++) {
				Vec3 at = hex(center, pitch, ring, i, spin);
				// Slot n starts planting at 0.15 + 0.045·n s and takes 0.45 s. The last of the 19
				// slots (n = 18) starts at 0.96 s and is full by about 1.41 s.
				float plant = smooth((age - (0.15F + n * 0.045F)) / 0.45F);
				if (plant <= 0.0F) continue;
				// an arc around each slot, growing to a full circle as it is planted
				arcFlat(consumer, pose, at.f_82479_, base, at.f_82481_, pitch + 0.05, 0.11, spin + n,
					spin + n + Math.PI * 2.0 * plant, (n % 3 == 0) ? SAP : MOSS, (0.34F + 0.16F * beat) * fade);
			}
		}

		// the outer boundary rings
		float floorFade = smooth((age - 1.0F) / 0.6F) * fade;
		// Three pitches is 13.5. Ring 2's far slots sit at 9.0 and their arcs reach 4.55 further,
		// so the planted arcs end at about 13.55, just at this rim.
		double radius = pitch * 3.0;
		ring(consumer, pose, center.f_82479_, base, center.f_82481_, radius - 0.06, radius + 0.06, SAP, 0.55F * floorFade);
		ring(consumer, pose, center.f_82479_, base, center.f_82481_, radius + 0.55, radius + 0.62, MOSS, 0.40F * floorFade);
		// ...and an inner ring at a third of the radius
		ring(consumer, pose, center.f_82479_, base, center.f_82481_, radius * 0.333 - 0.04,
			radius * 0.333 + 0.04, LEAF, 0.30F * floorFade);

		// twelve markers on the rim, each dimming once its share of the duration has passed
		for (int i = 0; i < 12; i++) {
			double a = spin * 2.0 + i * Math.PI / 6.0;
			Vec3 leaf = new Vec3(center.f_82479_ + Math.cos(a) * (radius + 0.3), base + 0.02, center.f_82481_ + Math.sin(a) * (radius + 0.3));
			// Marker i stays lit while age is under 10·(1 − i/12). Marker 11 dims first at about
			// 0.83 s, and the rest follow one every 0.83 s down to marker 0, which lasts the full
			// 10 s.
			boolean alive = age < total * (1.0F - i / 12.0F);
			float lf = (alive ? 0.85F : 0.18F) * floorFade;
			disc(consumer, pose, leaf.f_82479_, leaf.f_82480_, leaf.f_82481_, 0.55 + 0.15 * beat, alive ? SAP : DEEP, lf);
			if (alive) puff(consumer, pose, leaf.m_82520_(0, 0.3, 0), 0.5, LEAF, 0.40F * lf * (0.6F + 0.4F * beat));
		}

		// the sky rings 46 blocks above the floor, with twelve matching markers
		double sky = base + 46.0;
		// The sky rings fade in from 0.4 s to 1.6 s.
		float skyrise = smooth((age - 0.4F) / 1.2F) * fade;
		ring(consumer, pose, center.f_82479_, sky, center.f_82481_, 18.0, 18.5, MOSS, 0.35F * skyrise);
		ring(consumer, pose, center.f_82479_, sky, center.f_82481_, 21.0, 21.2, SAP, 0.30F * skyrise);
		for (int i = 0; i < 12; i++) {
			double a = -spin * 3.0 + i * Math.PI / 6.0;
			boolean alive = age < total * (1.0F - i / 12.0F);
			// Radius 19.75 puts the sky markers between the two sky rings.
			puff(consumer, pose, new Vec3(center.f_82479_ + Math.cos(a) * 19.75, sky, center.f_82481_ + Math.sin(a) * 19.75),
				alive ? 2.4 : 1.2, alive ? SAP : DEEP, (alive ? 0.55F : 0.15F) * skyrise);
		}

		// the central column from the floor up to the sky rings
		column(consumer, pose, center.f_82479_, base, sky, center.f_82481_, 2.2 + 0.6 * beat, MOSS, 0.12F * skyrise * (0.7F + 0.3F * beat));
		column(consumer, pose, center.f_82479_, base, sky, center.f_82481_, 0.35, LEAF, 0.40F * skyrise);

		// a ring sweeping outward across the floor once per second
		if (pulse < 0.9F) {
			// The radius grows from 2 to 54 over the first 0.9 s of each second. The last 0.1 s is
			// blank.
			double sweep = 2.0 + 52.0 * smooth(pulse / 0.9F);
			ring(consumer, pose, center.f_82479_, base + 0.03, center.f_82481_, sweep, sweep + 0.35, MOSS,
				0.32F * (1.0F - pulse / 0.9F) * fade * rise);
		}

		// the units: opposing ones not yet torn get a vein and a cage, the Mother's own side gets a crown
		if (EmberArenaClient.state != null && motherSide != null) {
			for (EmberArenaStatePacket.UnitView unit : EmberArenaClient.state.units()) {
				Entity entity = mc.f_91073_.m_6815_(unit.entityId());
				if (!(entity instanceof LivingEntity living) || !living.m_6084_()) continue;
				// Positions are interpolated by partialTick so the marks move smoothly between
				// ticks.
				double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
				double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
				double floor = ground(mc, x, z) + 0.07;
				// Side ints from the packet are compared with the enum ordinal, so both must keep
				// the same order.
				if (unit.side() != motherSide.ordinal()) {
					// Torn opposing units get nothing; units on the Mother's side are never
					// checked against TORN.
					if (TORN.contains(entity.m_19879_())) continue;
					vein(consumer, pose, center, radius, new Vec3(x, floor, z), age, pulse, fade, entity.m_19879_());
					cage(consumer, pose, new Vec3(x, floor, z), entity.m_20205_(), entity.m_20206_(), age, pulse, fade, entity.m_19879_());
				} else {
					own(consumer, pose, new Vec3(x, floor, z), entity.m_20206_(), age, pulse, beat, fade);
				}
			}
		}
		// Reports drawing for the whole time the grove is active, even if every intensity was too
		// small to emit.
		return true;
	}

	/** Slot {@code i} of hex ring {@code ring} around {@code c}, rotated by {@code spin}. */
	private static Vec3 hex(Vec3 c, double pitch, int ring, int i, double spin) {
		// i is the SLOT within the ring, not the running draw counter
		if (ring == 0) return c;
		double a, r, x, z;
		if (ring == 1) {
			a = spin + i * Math.PI / 3.0;
			r = pitch;
			x = Math.cos(a) * r;
			z = Math.sin(a) * r;
		} else {
			// ring 2: 12 points — even slots at twice the pitch, odd slots at pitch*sqrt(3) offset by 30 degrees
			a = spin + (i / 2) * Math.PI / 3.0 + ((i % 2 == 1) ? Math.PI / 6.0 : 0.0);
			// Ring 2 has 12 slots. With pitch 4.5, even slots lie at 9.0 in line with the ring 1
			// slots, and odd slots lie at about 7.79, turned 30 degrees between them.
			r = (i % 2 == 0) ? 2.0 * pitch : Math.sqrt(3.0) * pitch;
			x = Math.cos(a) * r;
			z = Math.sin(a) * r;
		}
		return c.m_82520_(x, 0, z);
	}

	/** A curved glowing strip from the grove's rim to a unit, growing out over time with a bright pulse running along it. */
	private static void vein(VertexConsumer consumer, Matrix4f pose, Vec3 trunk, double edge, Vec3 dueler,
		float age, float pulse, float fade, int drawn) {
		Vec3 dir = new Vec3(dueler.f_82479_ - trunk.f_82479_, 0.0, dueler.f_82481_ - trunk.f_82481_);
		double length = dir.m_82553_();
		// Units within a block past the rim get no vein, which also keeps the length away from
		// zero before the divide.
		if (length < edge + 1.0) return;
		dir = dir.m_82490_(1.0 / length);
		Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
		Vec3 from = new Vec3(trunk.f_82479_ + dir.f_82479_ * edge, trunk.f_82480_, trunk.f_82481_ + dir.f_82481_ * edge);
		// sideways bow of the curve, bending left or right by the entity id
		double slack = (length - edge) * 0.18 * ((drawn % 2 == 0) ? 1 : -1);
		float grow = smooth((age - 0.6F) / 0.7F);
		int links = 18;
		Vec3 prev = from;
		for (int i = 1; i <= links; i++) {
			double t = (double) i / links;
			if (t > grow) break;
			// The point slides along a straight line at floor height. Its height is interpolated
			// separately from trunk to unit.
			Vec3 along = from.m_165921_(new Vec3(dueler.f_82479_, trunk.f_82480_, dueler.f_82481_), t);
			Vec3 at = along.m_82549_(side.m_82490_(Math.sin(t * Math.PI) * slack));
			at = new Vec3(at.f_82479_, Mth.m_14139_(t, trunk.f_82480_, dueler.f_82480_), at.f_82481_);
			// A gaussian band centred at t = pulse·1.4 and about 1/7 wide. It leaves the end of
			// the vein when pulse is about 0.71, so each second ends with no bright band.
			float pull = (float) Math.exp(-Math.pow((t - pulse * 1.4) * 7.0, 2.0));
			strip(consumer, pose, prev, at, 0.09 + 0.12 * pull, pull > 0.3F ? SAP : MOSS, (0.35F + 0.6F * pull) * fade);
			prev = at;
		}
	}

	/**
	 * A cage rising around a unit from the floor: a ring and pad on the ground, then seven twisted bars that bulge out
	 * and draw in toward the top, with small barbs along them. The start is staggered by entity id.
	 */
	private static void cage(VertexConsumer consumer, Matrix4f pose, Vec3 around, float width, float height, float age,
		float pulse, float fade, int drawn) {
		// The cage starts between 1.00 and 1.24 s, set by id mod 5, so neighbouring cages do not
		// rise in step.
		float start = 1.0F + (drawn % 5) * 0.06F;
		// While the grove fades, the bars shrink toward a quarter of their grown height and their
		// intensity drops with fade.
		float rise = smooth((age - start) / 0.7F) * (0.25F + 0.75F * fade);
		if (rise <= 0.0F) return;

		// Never under 0.9. A hitbox 1.0 wide gives 1.4.
		double far = Math.max(0.9, width * 0.9 + 0.5); // the cage's foot, just past the hitbox
		double tall = height + 0.5; // the bars' height, above the head
		double twist = 0.9; // total radians of spiral along each bar

		// a ring on the ground under the cage
		ring(consumer, pose, around.f_82479_, around.f_82480_, around.f_82481_, far - 0.08, far + 0.12, MOSS, 0.55F * fade);
		// and a soft pad filling it
		disc(consumer, pose, around.f_82479_, around.f_82480_, around.f_82481_, far, DEEP, 0.25F * fade);

		// the bars, evenly spaced and rotated by entity id
		int bars = 7;
		for (int i = 0; i < bars; i++) {
			double theta = (i * Math.PI * 2.0 / bars) + drawn * 0.37;
			Vec3 prev = null;
			int segs = 10;
			for (int s = 0; s <= segs; s++) {
				double t = (double) s / segs;
				if (t > rise) break;
				// The bar bulges out, then draws in. At t = 0 the radius is far, at t = 0.5 about
				// 0.99·far, and at t = 1 only 0.18·far.
				double r = far * (1.0 + 0.25 * Math.sin(t * Math.PI)) * (1.0 - 0.82 * t * t); // bulge out, then draw in
				double a = theta + twist * t;
				Vec3 at = around.m_82520_(Math.cos(a) * r, tall * t, Math.sin(a) * r);
				if (prev != null) {
					float pull = (float) Math.exp(-Math.pow((t - pulse * 1.3) * 6.0, 2.0)); // a bright band running up
					rod(consumer, pose, prev, at, 0.07 * (1.2 - t * 0.6), pull > 0.3F ? SAP : MOSS,
						(0.5F + 0.5F * pull) * fade);
					// every third segment, a small barb pointing outward
					if (s % 3 == 1) {
						Vec3 bow = at.m_82520_(Math.cos(a + 1.2) * 0.25, 0.12, Math.sin(a + 1.2) * 0.25);
						rod(consumer, pose, at, bow, 0.03, LEAF, 0.45F * fade);
					}
				}
				prev = at;
			}
		}
	}

	/**
	 * The mark for units on the Mother's own side: an expanding ring at the feet, a soft column, and two leaves
	 * over the head that slowly turn and open and close with the beat.
	 */
	private static void own(VertexConsumer consumer, Matrix4f pose, Vec3 around, float height, float age, float frac, float pulse, float fade) {
		float rise = smooth((age - 0.8F) / 0.6F) * fade;
		if (rise <= 0.0F) return;
		if (frac < 0.8F) {
			// The ring grows from 0.4 to 2.8 over 0.8 s and is hidden for the last 0.2 s.
			double r = 0.4 + 2.4 * smooth(frac / 0.8F);
			ring(consumer, pose, around.f_82479_, around.f_82480_, around.f_82481_, r, r + 0.12, LEAF,
				0.6F * (1.0F - frac / 0.8F) * rise);
		}
		column(consumer, pose, around.f_82479_, around.f_82480_, around.f_82480_ + height + 0.8, around.f_82481_, 0.7,
			MOSS, (0.10F + 0.18F * pulse) * rise);
		// two leaves over the head, tilted out to opposite sides
		Vec3 crown = around.m_82520_(0.0, height + 0.45, 0.0);
		// Between 0.6 and 0.85 rad, so the leaves open and close with the beat.
		double drift = 0.6 + 0.25 * pulse; // radians off vertical
		for (int side = -1; side <= 1; side += 2) {
			double swing = age * 0.4 + (side > 0 ? 0.0 : Math.PI); // the two on opposite sides, turning slowly
			Vec3 axis = new Vec3(Math.cos(swing), 0.0, Math.sin(swing));
			Vec3 lift = axis.m_82490_(Math.sin(drift)).m_82520_(0.0, Math.cos(drift), 0.0);
			Vec3 root = crown;
			Vec3 tip = crown.m_82549_(lift.m_82490_(0.55));
			leaf(consumer, pose, root, crown.m_82549_(lift.m_82490_(0.28)), tip, new Vec3(-axis.f_82481_, 0.0, axis.f_82479_).m_82490_(0.12),
				LEAF, (0.55F + 0.3F * pulse) * rise);
		}
		// a small glow where the leaves meet
		puff(consumer, pose, crown, 0.25, SAP, 0.5F * rise * (0.5F + 0.5F * pulse));
	}

	// ---- The Wanderer: leap arcs from the previous bearer to the next, and the retinue over the bearer ----

	private static boolean ash(VertexConsumer consumer, Matrix4f pose, Minecraft mc, long now, float partialTick) {
		boolean any = false;

		// leap arcs: a quadratic bezier from the start point over a raised midpoint to the target's centre
		Iterator<Leap> it = LEAPS.iterator();
		while (it.hasNext()) {
			Leap leap = it.next();
			float age = (now - leap.at) / 1000.0F;
			if (age > 1.0F) {
				// Removal goes through the iterator, so the list can shrink during the loop.
				it.remove();
				continue;
			}
			Entity to = mc.f_91073_.m_6815_(leap.onto);
			// A target that is not loaded is skipped but kept until its second runs out. It does
			// not count as drawn.
			if (to == null) continue;
			Vec3 end = to.m_20191_().m_82399_();
			// The control point sits 2.5 blocks plus 35% of the distance above the midpoint. A
			// quadratic bezier peaks at half that offset, so two bearers 10 apart give a control
			// point 6 up and an arc apex 3 up.
			Vec3 mid = leap.from.m_165921_(end, 0.5).m_82520_(0, 2.5 + leap.from.m_82554_(end) * 0.35, 0);
			float grow = smooth(age / 0.5F); // the head of the arc...
			float fade = smooth((age - 0.15F) / 0.6F); // ...and its tail following behind
			Vec3 prev = null;
			int steps = 28;
			for (int i = 0; i <= steps; i++) {
				// The parameter runs from the tail (fade) to the head (grow). The head reaches the
				// target at 0.5 s, the tail starts at 0.15 s and arrives at 0.75 s, so by one
				// second the arc has shrunk into its end point.
				Vec3 at = bezier(leap.from, mid, end, fade + (grow - fade) * i / steps);
				if (prev != null) {
					float t = (float) i / steps;
					// Width and brightness grow toward the head, so the tail thins out.
					rod(consumer, pose, prev, at, 0.12 + 0.30 * t, PALE, 0.35F * t);
					rod(consumer, pose, prev, at, 0.05 + 0.10 * t, WHITE, 0.9F * t);
				}
				prev = at;
			}
			// a bright head riding the arc until it lands
			if (grow < 1.0F) puff(consumer, pose, bezier(leap.from, mid, end, grow), 1.4, WHITE, 0.7F);
			any = true;
		}

		// the retinue over the current bearer (or its last known position once it is gone)
		if (ashAt < 0) return any;
		Entity living = mc.f_91073_.m_6815_(ashOn);
		float age = (now - ashAt) / 1000.0F;
		float total = 20.0F;
		float life = ashEnd >= 0L ? (now - ashEnd) / 1000.0F : Math.max(0.0F, age - total);
		// Fade reaches zero at 0.8 s after the end, and the pass is cleared at 1 s, or 23 s after
		// it started.
		if (life > 1.0F || age > total + 3.0F) {
			ashAt = -1L;
			return any;
		}
		Vec3 at;
		float width;
		float height;
		if (living instanceof LivingEntity carrier && carrier.m_6084_()) {
			at = new Vec3(Mth.m_14139_(partialTick, living.f_19854_, living.m_20185_()),
				Mth.m_14139_(partialTick, living.f_19855_, living.m_20186_()),
				Mth.m_14139_(partialTick, living.f_19856_, living.m_20189_()));
			// Stored every frame, so the next leap starts from the bearer's interpolated position.
			// If the bearer dies or unloads, the retinue stays here.
			ashLast = at;
			width = living.m_20205_();
			height = living.m_20206_();
		} else if (ashLast != null) {
			at = ashLast;
			// Default size used when the bearer is gone, so the retinue keeps a body-sized shape.
			width = 0.8F;
			height = 2.0F;
		} else {
			return any;
		}
		double floor = ground(mc, at.f_82479_, at.f_82481_) + 0.07;
		float fade = 1.0F - smooth(life / 0.8F);
		// whether the newest leap targets the current bearer; if not, this is the first bearer and a crystal descends
		boolean leaping = !LEAPS.isEmpty() && LEAPS.get(LEAPS.size() - 1).onto == ashOn;
		// Goes from 0 to 1 over 0.6 s for a first bearer.
		float charge = leaping ? 1.0F : Math.min(1.0F, age / 0.6F);

		// the first bearer: crystals fall from 22 blocks above the head while a ring closes in on the ground
		if (!leaping && charge < 1.0F) {
			// The crystal falls from 22 blocks above the head down to head height, quadratically.
			// At charge 0.5 it is 16.5 blocks up.
			double headY = at.f_82480_ + height + 22.0 * (1.0 - charge * charge);
			Vec3 crown = new Vec3(at.f_82479_, headY, at.f_82481_);
			crystal(consumer, pose, crown, 1.0, 3.2, age * 6.0, WHITE, 0.95F);
			crystal(consumer, pose, crown, 1.5, 4.4, -age * 4.0, PALE, 0.3F);
			column(consumer, pose, at.f_82479_, headY + 1.5, headY + 14.0, at.f_82481_, 0.5, PALE, 0.35F);
			// The ring closes from radius 2.5 to 1.0 as the crystal lands.
			ring(consumer, pose, at.f_82479_, floor, at.f_82481_, 2.5 - 1.5 * charge, 2.7 - 1.5 * charge, WHITE, 0.6F * charge);
			return true;
		}

		// The burst starts 0.45 s after a leap or 0.6 s after the first bearer is set, and lasts
		// 0.8 s.
		float burst = leaping ? age - 0.45F : age - 0.6F;
		if (burst >= 0.0F && burst < 0.8F) {
			float warp = burst / 0.8F;
			puff(consumer, pose, at.m_82520_(0, height * 0.5, 0), 2.5 + 4.0 * warp, WHITE, 0.8F * (1.0F - warp));
			// an expanding ring on the ground as the burst fades
			double haze = 0.8 + 6.5 * smooth(warp);
			ring(consumer, pose, at.f_82479_, floor, at.f_82481_, haze, haze + 0.4, PALE, 0.7F * (1.0F - warp));
		}
		// Nothing of the retinue draws before the burst. This may return false, and then draw()
		// skips the flush.
		if (burst < 0.0F) return any;
		float materialize = smooth(burst / 0.3F) * fade;
		// Over the 20 s, the middle rhombus loses its traced sides. At 10 s two of the four sides
		// remain.
		float simulacrum = Mth.m_14036_(1.0F - age / total, 0.0F, 1.0F); // how much of the middle rhombus is still traced
		double spread = Math.max(0.5, width * 0.5);
		// A flash at the start of each second that decays over it.
		float pulse = (float) Math.exp(-(age - (float) Math.floor(age)) * 8.0F);
		double wake = 1.3 + spread;
		rhombusFlat(consumer, pose, at.f_82479_, floor, at.f_82481_, wake * 0.55, 0.06, 1.0F, WHITE, (0.55F + 0.30F * pulse) * materialize);
		rhombusFlat(consumer, pose, at.f_82479_, floor, at.f_82481_, wake, 0.09, simulacrum, ASHEN, 0.75F * materialize);
		rhombusFlat(consumer, pose, at.f_82479_, floor, at.f_82481_, wake + 0.35, 0.04, 1.0F, PALE, 0.25F * materialize);
		// a soft disc under the rhombuses and four lines radiating from the corners
		disc(consumer, pose, at.f_82479_, floor, at.f_82481_, wake, PALE, (0.12F + 0.15F * pulse) * materialize);
		for (int i = 0; i < 4; i++) {
			double a = i * Math.PI / 2.0;
			strip(consumer, pose, new Vec3(at.f_82479_ + Math.cos(a) * wake, floor, at.f_82481_ + Math.sin(a) * wake),
				new Vec3(at.f_82479_ + Math.cos(a) * (wake + 1.6 + 0.6 * pulse), floor, at.f_82481_ + Math.sin(a) * (wake + 1.6 + 0.6 * pulse)),
				0.05, WHITE, 0.5F * materialize);
		}
		// eleven shards rising around the bearer, each swaying at its own phase
		double clock = (Util.m_137550_() % 100_000L) / 1000.0;
		int glyphs = 11;
		for (int i = 0; i < glyphs; i++) {
			double a = i * Math.PI * 2.0 / glyphs + clock * 0.6;
			// The product of two sines lies in −1 to 1, so warp stays between 0 and 1.
			double warp = 0.5 + 0.5 * Math.sin(clock * 9.0 + i * 2.7) * Math.sin(clock * 5.3 + i * 1.3);
			Vec3 base = at.m_82520_(Math.cos(a) * spread * 0.9, height * 0.05, Math.sin(a) * spread * 0.9);
			Vec3 tip = base.m_82520_(Math.cos(a) * 0.15, height * (0.55 + 0.55 * warp) + 0.3 * pulse, Math.sin(a) * 0.15);
			taper(consumer, pose, base, tip, 0.32, 0.04, PALE, 0.42F * materialize);
			taper(consumer, pose, base, base.m_165921_(tip, 0.7), 0.14, 0.02, WHITE, 0.85F * materialize);
		}
		// a glow around the body, three tilted rhombus rings turning around it, and a small crystal above the head
		puff(consumer, pose, at.m_82520_(0, height * 0.5, 0), Math.max(1.4, height * 0.8), PALE, (0.18F + 0.25F * pulse) * materialize);
		Vec3 eye = at.m_82520_(0, height * 0.55, 0);
		double girth = spread + 0.75;
		for (int ring = 0; ring < 3; ring++) { // each ring in its own tilted plane, turning at its own speed
			Vec3 tilt = new Vec3(Math.sin(ring * 2.1 + clock * 0.2), 1.2 - ring * 0.5, Math.cos(ring * 2.1 + clock * 0.2)).m_82541_();
			double spin = clock * (0.9 + 0.35 * ring) + ring * 2.1;
			rhombusRing(consumer, pose, eye, tilt, spin, girth * (1.0 + 0.12 * ring), 0.045,
				ring == 1 ? ASHEN : WHITE, (0.75F + 0.25F * pulse) * materialize);
		}
		crystal(consumer, pose, eye.m_82520_(0, height * 0.5 + 0.9, 0), 0.22, 0.7, clock * 2.0, WHITE, 0.9F * materialize);
		return true;
	}

	// ---- Primitives ----

	private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
		double l = 1.0 - t;
		return a.m_82490_(l * l).m_82549_(b.m_82490_(2.0 * l * t)).m_82549_(c.m_82490_(t * t));
	}

	/** A double pyramid (octahedron) spinning in place, with glowing edges. */
	private static void crystal(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius, double height,
		double spin, float[] rgb, float intensity) {
		Vec3 crown = center.m_82520_(0.0, height / 2.0, 0.0);
		Vec3 hilt = center.m_82520_(0.0, -height / 2.0, 0.0);
		Vec3[] rim = new Vec3[4];
		for (int i = 0; i < 4; i++) {
			double a = spin + i * Math.PI / 2.0;
			rim[i] = center.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
		}
		for (int i = 0; i < 4; i++) {
			Vec3 p = rim[i];
			Vec3 q = rim[(i + 1) % 4];
			// each facet's brightness changes as the crystal turns
			float face = 0.55F + 0.45F * (float) Math.abs(Math.cos(spin + i * Math.PI / 2.0));
			tri(consumer, pose, crown, p, q, rgb, intensity * 0.35F * face);
			// The corner order is swapped, so lower facets wind opposite to the upper ones.
			tri(consumer, pose, hilt, q, p, rgb, intensity * 0.25F * face);
			// the edges in white over the facets
			rod(consumer, pose, crown, p, 0.03, WHITE, intensity);
			rod(consumer, pose, hilt, p, 0.03, WHITE, intensity);
			rod(consumer, pose, p, q, 0.025, WHITE, 0.8F * intensity);
		}
		puff(consumer, pose, center, radius * 2.2, rgb, 0.4F * intensity);
	}

	/** A flat rhombus outline on the ground, traced for the {@code visible} fraction of its four sides. */
	private static void rhombusFlat(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, double reach,
		double weight, float visible, float[] rgb, float intensity) {
		if (visible <= 0.0F || intensity <= 0.003F) return;
		Vec3[] corner = {new Vec3(x, y, z - reach), new Vec3(x + reach, y, z), new Vec3(x, y, z + reach), new Vec3(x - reach, y, z)};
		// A visible fraction of 0.6 gives 2.4 sides: two whole sides and 40% of the third.
		double sides = 4.0 * visible;
		for (int i = 0; i < 4 && sides > 0.0; i++, sides -= 1.0) {
			double cut = Math.min(1.0, sides);
			strip(consumer, pose, corner[i], corner[i].m_165921_(corner[(i + 1) % 4], cut), weight, rgb, intensity);
		}
	}

	/** A rhombus of four rods in the plane normal to {@code plane}, rotated by {@code spin}, with a glow at each corner. */
	private static void rhombusRing(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 plane, double spin,
		double reach, double weight, float[] rgb, float intensity) {
		// two axes spanning the plane
		Vec3 ax = plane.m_82537_(new Vec3(0.0, 0.0, 1.0));
		// The cross product with +z vanishes when the plane normal lies along z, so +x is used
		// instead.
		if (ax.m_82556_() < 1.0e-4) ax = plane.m_82537_(new Vec3(1.0, 0.0, 0.0));
		ax = ax.m_82541_();
		Vec3 ay = plane.m_82537_(ax).m_82541_();
		Vec3[] corner = new Vec3[4];
		for (int i = 0; i < 4; i++) {
			double a = spin + i * Math.PI / 2.0;
			// The second axis is stretched by 1.35, so the ring is a rhombus rather than a square.
			corner[i] = center.m_82549_(ax.m_82490_(Math.cos(a) * reach)).m_82549_(ay.m_82490_(Math.sin(a) * reach * 1.35));
		}
		for (int i = 0; i < 4; i++) {
			rod(consumer, pose, corner[i], corner[(i + 1) % 4], weight, rgb, intensity);
			puff(consumer, pose, corner[i], weight * 4.0, rgb, 0.6F * intensity);
		}
	}

	/** The motion-blocking height at {@code (x, z)}. */
	private static double ground(Minecraft mc, double x, double z) {
		// Floor instead of a cast, so negative coordinates pick the right column: −0.5 gives −1,
		// not 0.
		return mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
	}

	private static float smooth(float raw) {
		float x = Mth.m_14036_(raw, 0.0F, 1.0F);
		// Smoothstep 3x² − 2x³ on the clamped input. 0.25 gives about 0.156 and 0.5 gives 0.5.
		return x * x * (3.0F - 2.0F * x);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, float[] rgb, float intensity) {
		// Intensity becomes alpha, clamped to 0..1.
		consumer.m_252986_(pose, (float) x, (float) y, (float) z)
			.m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(intensity, 0.0F, 1.0F))
			.m_5752_();
	}

	/** A triangle emitted as a quad with its last corner repeated. */
	private static void tri(VertexConsumer consumer, Matrix4f pose, Vec3 p0, Vec3 p1, Vec3 p2, float[] rgb, float intensity) {
		vertex(consumer, pose, p0.f_82479_, p0.f_82480_, p0.f_82481_, rgb, intensity);
		vertex(consumer, pose, p1.f_82479_, p1.f_82480_, p1.f_82481_, rgb, intensity);
		vertex(consumer, pose, p2.f_82479_, p2.f_82480_, p2.f_82481_, rgb, intensity);
		// QUADS mode takes four vertices per shape, so the repeated corner turns a triangle into a
		// quad with no extra area.
		vertex(consumer, pose, p2.f_82479_, p2.f_82480_, p2.f_82481_, rgb, intensity); // degenerate fourth corner
	}

	/** A flat annulus at height {@code y}, in 24 to 96 segments. */
	private static void ring(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, double inner,
		double outer, float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		// Segment count is six per block of radius, clamped to 24..96. The rim at 13.55 gets 81,
		// and the sweep at 54 gets 96.
		int segments = Math.max(24, Math.min(96, (int) (outer * 6.0)));
		for (int s = 0; s < segments; s++) {
			double a0 = Math.PI * 2.0 * s / segments;
			double a1 = Math.PI * 2.0 * (s + 1) / segments;
			vertex(consumer, pose, x + Math.cos(a0) * inner, y, z + Math.sin(a0) * inner, rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a0) * outer, y, z + Math.sin(a0) * outer, rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a1) * outer, y, z + Math.sin(a1) * outer, rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a1) * inner, y, z + Math.sin(a1) * inner, rgb, intensity);
		}
	}

	/** A flat arc band between two angles, {@code reach} wide inward from {@code outer}. */
	private static void arcFlat(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, double outer,
		double reach, double startAngle, double endAngle, float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		// Full circle gets 48 segments, and never fewer than 2. An arc one tenth planted gets 4.
		int segments = Math.max(2, (int) (Math.abs(endAngle - startAngle) / (Math.PI * 2.0) * 48.0));
		for (int s = 0; s < segments; s++) {
			double a0 = startAngle + (endAngle - startAngle) * s / segments;
			double a1 = startAngle + (endAngle - startAngle) * (s + 1) / segments;
			vertex(consumer, pose, x + Math.cos(a0) * (outer - reach), y, z + Math.sin(a0) * (outer - reach), rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a0) * outer, y, z + Math.sin(a0) * outer, rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a1) * outer, y, z + Math.sin(a1) * outer, rgb, intensity);
			vertex(consumer, pose, x + Math.cos(a1) * (outer - reach), y, z + Math.sin(a1) * (outer - reach), rgb, intensity);
		}
	}

	/** A flat disc, bright at the centre and fading to the rim. */
	private static void disc(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, double radius,
		float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		int sides = 20;
		for (int s = 0; s < sides; s++) {
			double a0 = Math.PI * 2.0 * s / sides;
			double a1 = Math.PI * 2.0 * (s + 1) / sides;
			vertex(consumer, pose, x, y, z, rgb, intensity);
			// Rim corners at zero intensity make the colour fade outward.
			vertex(consumer, pose, x + Math.cos(a0) * radius, y, z + Math.sin(a0) * radius, rgb, 0.0F);
			vertex(consumer, pose, x + Math.cos(a1) * radius, y, z + Math.sin(a1) * radius, rgb, 0.0F);
			vertex(consumer, pose, x, y, z, rgb, intensity);
		}
	}

	/** A horizontal band between two points, bright along the centre line and fading to both edges. */
	private static void strip(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, double halfWidth,
		float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 flat = new Vec3(b.f_82479_ - a.f_82479_, 0, b.f_82481_ - a.f_82481_);
		// A purely vertical segment has no horizontal direction and is skipped.
		if (flat.m_82556_() < 1.0e-8) return;
		Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82541_().m_82490_(halfWidth);
		vertex(consumer, pose, a.f_82479_ - side.f_82479_, a.f_82480_, a.f_82481_ - side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity);
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, intensity);
		vertex(consumer, pose, b.f_82479_ - side.f_82479_, b.f_82480_, b.f_82481_ - side.f_82481_, rgb, 0.0F);
		// the other half
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity);
		vertex(consumer, pose, a.f_82479_ + side.f_82479_, a.f_82480_, a.f_82481_ + side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_ + side.f_82479_, b.f_82480_, b.f_82481_ + side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, intensity);
	}

	/** A vertical column turned to face the camera around its vertical axis, fading toward the top and the sides. */
	private static void column(VertexConsumer consumer, Matrix4f pose, double x, double y0, double y1, double z,
		double halfWidth, float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 toward = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
		// With the camera straight above or below, the x axis is used.
		Vec3 side = toward.m_82556_() < 1.0e-6 ? new Vec3(halfWidth, 0, 0)
			: new Vec3(-toward.f_82481_, 0, toward.f_82479_).m_82541_().m_82490_(halfWidth);
		vertex(consumer, pose, x - side.f_82479_, y0, z - side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, x, y0, z, rgb, intensity);
		// The top edge is at 30% intensity, so the column fades upward.
		vertex(consumer, pose, x, y1, z, rgb, intensity * 0.3F);
		vertex(consumer, pose, x - side.f_82479_, y1, z - side.f_82481_, rgb, 0.0F);
		// the other half
		vertex(consumer, pose, x, y0, z, rgb, intensity);
		vertex(consumer, pose, x + side.f_82479_, y0, z + side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, x + side.f_82479_, y1, z + side.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, x, y1, z, rgb, intensity * 0.3F);
	}

	/** A camera-facing band between two points, bright along the centre line and fading to both edges. */
	private static void rod(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, double width,
		float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 along = b.m_82546_(a);
		Vec3 facing = camera.m_82546_(a.m_165921_(b, 0.5));
		Vec3 side = along.m_82537_(facing);
		// When looking along the rod the cross product vanishes, so vertical is used.
		if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
		Vec3 off = side.m_82541_().m_82490_(width);
		vertex(consumer, pose, a.f_82479_ + off.f_82479_, a.f_82480_ + off.f_82480_, a.f_82481_ + off.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_ + off.f_82479_, b.f_82480_ + off.f_82480_, b.f_82481_ + off.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, intensity);
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity);
		// the other half
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity);
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, intensity);
		vertex(consumer, pose, b.f_82479_ - off.f_82479_, b.f_82480_ - off.f_82480_, b.f_82481_ - off.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, a.f_82479_ - off.f_82479_, a.f_82480_ - off.f_82480_, a.f_82481_ - off.f_82481_, rgb, 0.0F);
	}

	/** A camera-facing tapered band: {@code baseWidth} at {@code a}, {@code tipWidth} at {@code b}, lit only at {@code a}. */
	private static void taper(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, double baseWidth, double tipWidth,
		float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 along = b.m_82546_(a);
		Vec3 facing = camera.m_82546_(a.m_165921_(b, 0.5));
		Vec3 side = along.m_82537_(facing);
		if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
		Vec3 n = side.m_82541_();
		Vec3 aOff = n.m_82490_(baseWidth);
		Vec3 bOff = n.m_82490_(tipWidth);
		vertex(consumer, pose, a.f_82479_ + aOff.f_82479_, a.f_82480_ + aOff.f_82480_, a.f_82481_ + aOff.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_ + bOff.f_82479_, b.f_82480_ + bOff.f_82480_, b.f_82481_ + bOff.f_82481_, rgb, 0.0F);
		// All corners at b are dark, so only the base end glows.
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity);
		vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, rgb, intensity); // the other half
		vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, b.f_82479_ - bOff.f_82479_, b.f_82480_ - bOff.f_82480_, b.f_82481_ - bOff.f_82481_, rgb, 0.0F);
		vertex(consumer, pose, a.f_82479_ - aOff.f_82479_, a.f_82480_ - aOff.f_82480_, a.f_82481_ - aOff.f_82481_, rgb, 0.0F);
	}

	/** A leaf quad: from {@code base}, widened by {@code side} either way at {@code mid}, to a point at {@code tip}. */
	private static void leaf(VertexConsumer consumer, Matrix4f pose, Vec3 base, Vec3 mid, Vec3 tip, Vec3 side,
		float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 wideL = mid.m_82549_(side);
		Vec3 wideR = mid.m_82546_(side);
		vertex(consumer, pose, base.f_82479_, base.f_82480_, base.f_82481_, rgb, intensity);
		vertex(consumer, pose, wideL.f_82479_, wideL.f_82480_, wideL.f_82481_, rgb, intensity * 0.6F);
		vertex(consumer, pose, tip.f_82479_, tip.f_82480_, tip.f_82481_, rgb, intensity * 0.2F);
		vertex(consumer, pose, wideR.f_82479_, wideR.f_82480_, wideR.f_82481_, rgb, intensity * 0.6F);
	}

	/** A camera-facing soft disc, bright at the centre and fading to the rim. */
	private static void puff(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius, float[] rgb, float intensity) {
		if (intensity <= 0.003F) return;
		Vec3 facing = camera.m_82546_(center);
		Vec3 u = new Vec3(0, 1, 0).m_82537_(facing);
		// Looking straight up or down makes the cross with up vanish, so x is used.
		if (u.m_82556_() < 1.0e-6) u = new Vec3(1, 0, 0);
		u = u.m_82541_();
		Vec3 v = facing.m_82537_(u).m_82541_();
		int sides = 12;
		for (int s = 0; s < sides; s++) {
			double a0 = Math.PI * 2.0 * s / sides;
			double a1 = Math.PI * 2.0 * (s + 1) / sides;
			Vec3 q0 = center.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
			Vec3 q1 = center.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
			vertex(consumer, pose, center.f_82479_, center.f_82480_, center.f_82481_, rgb, intensity);
			vertex(consumer, pose, q0.f_82479_, q0.f_82480_, q0.f_82481_, rgb, 0.0F);
			vertex(consumer, pose, q1.f_82479_, q1.f_82480_, q1.f_82481_, rgb, 0.0F);
			vertex(consumer, pose, center.f_82479_, center.f_82480_, center.f_82481_, rgb, intensity);
		}
	}
}
