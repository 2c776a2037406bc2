/*
 * Draws client-side fire effects for a boss while its duel move is THRONE_SHADOW, and fires one
 * refraction ring per duel. The tick handler detects the impact window and records each boss's
 * duel start tick in a weak map, so the ring fires once per duel. Drawing runs either from the
 * AFTER_WEATHER stage or from the ShaderCompat late event. It visits bosses within 96 blocks and
 * picks effects by move age: a blade trail from 31.5, then impact-anchored layers from 34.
 * Randomised layers are seeded from the duel start tick, so every frame rebuilds the same layout
 * without stored state.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.ThroneShadowMotion;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Throne Shadow FX'i: kılıç izi, çarpma parlaması, zemin halkaları,
 * çatlaklar, yarma çizgisi, kıvılcımlar ve kırılma parçaları.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ThroneShadowFx {
	// Sıcak turuncu renk seti.
	private static final float[] HEAT = {1.0f, 0.22f, 0.04f};
	/**
	 * Squared radius compared against squared entity distance, which avoids a square root per
	 * boss.
	 */
	private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;

	/**
	 * Weak keys let unloaded bosses drop out. The value is the duel start tick of the last duel
	 * whose ring was fired.
	 */
	private static final Map<NewKingBossEntity, Long> FIRED = new WeakHashMap<>();
	/**
	 * Last level seen by the tick handler. A change means the stored bosses belong to an old
	 * world.
	 */
	private static ClientLevel level;

	private ThroneShadowFx() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase is used, so the check runs once per client tick.
		if (event.phase != TickEvent.Phase.END) return;
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		if (current != level) {
			level = current;
			// Entries from a previous level are discarded along with it.
			FIRED.clear();
		}
		if (level == null) return;

		for (Entity entity : level.m_104735_()) {
			if (!(entity instanceof NewKingBossEntity boss) || !boss.m_6084_()
				|| boss.duelMove() != RoyalDuelMove.THRONE_SHADOW) {
				continue;
			}

			// Zero partial tick gives a tick-aligned age, matching tick timing.
			float age = boss.duelAge(0.0f);
			Long fired = FIRED.get(boss);
			// The 34–38 window tolerates a skipped tick. Matching the stored start tick blocks
			// repeats within one duel, while a new duel with a different start tick fires again.
			if (age < 34.0f || age > 38.0f || fired != null && fired == boss.duelStartTick()) continue;
			// The entry is recorded before the impact is computed, so a null impact is not retried
			// this duel.
			FIRED.put(boss, boss.duelStartTick());

			Vec3 impact = impact(boss, boss.m_20182_());
			// Impact is null when no choreography instance exists or it is in another move; then
			// no ring fires.
			if (impact != null) SceneRefraction.ring(impact, 6.0, 10, 1.0f);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// When ShaderCompat defers world FX, this stage draws nothing and drawing is left to the
		// late handler below.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
		draw(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
	}

	@SubscribeEvent
	public static void late(ShaderCompat.LateWorld event) {
		draw(event.levelPose(), event.camera().m_90583_(), event.partialTick());
	}

	/**
	 * Returns the hand and tip in world space, sampled at choreography time move, or null if the
	 * choreography is missing or not THRONE_SHADOW. Reach is the motion scale times 3.
	 */
	private static Vec3[] blade(NewKingBossEntity boss, Vec3 position, float move) {
		KingChoreo.Instance choreo = KingChoreo.instance(boss);
		if (choreo == null || choreo.move() != RoyalDuelMove.THRONE_SHADOW) return null;
		KingChoreo.Solve solve = KingChoreo.solve(KingChoreo.sampleAt(choreo, move), KingChoreo.Weapon.GREATSWORD);
		float bodyYaw = boss.duelStrikeYaw();
		float reach = (float) (ThroneShadowMotion.scale(boss.getEncounterPhase().protectsCombatants()) * 3.0);
		Vec3 origin = ThroneShadowMotion.origin(position, boss.duelStrikeYaw());
		return new Vec3[]{
			KingChoreo.world(origin, bodyYaw, reach, solve.hand()),
			KingChoreo.world(origin, bodyYaw, reach, solve.tip())
		};
	}

	/** Kılıcın zemin hizasını kestiği noktayı bulur. */
	private static Vec3 impact(NewKingBossEntity boss, Vec3 position) {
		// Always samples the fixed pose at move 20, so the impact point depends only on position
		// and strike yaw, not on the frame.
		Vec3[] blade = blade(boss, position, 20.0f);
		if (blade == null) return null;
		Vec3 hand = blade[0];
		Vec3 tip = blade[1];
		// Finds the fraction t from hand to tip where the blade crosses the boss's foot height.
		// Example: hand 2 above, tip 1 below gives t = 2/3. Clamping keeps the nearest endpoint if
		// the blade misses the ground; a near-level blade uses the tip.
		double span = Math.abs(tip.f_82480_ - hand.f_82480_);
		double t = span < 0.0001 ? 1.0
			: Mth.m_14008_((hand.f_82480_ - position.f_82480_) / (hand.f_82480_ - tip.f_82480_), 0.0, 1.0);
		Vec3 point = hand.m_165921_(tip, t);
		// Height is replaced by the boss's feet so ground layers sit on its level.
		return new Vec3(point.f_82479_, position.f_82480_, point.f_82481_);
	}

	private static void draw(PoseStack poseStack, Vec3 camera, float partialTick) {
		Minecraft mc = Minecraft.m_91087_();
		// Nothing is drawn during the shader shadow pass.
		if (mc.f_91073_ == null || ShaderCompat.shadowPass()) return;

		MultiBufferSource.BufferSource buffer = FxBuffers.get();
		// The stage matrix is shifted by minus the camera position so effects can be given in
		// world coordinates.
		Matrix4f pose = new Matrix4f(LevelStageMatrix.forStage(poseStack))
			.translate((float) -camera.f_82479_, (float) -camera.f_82480_, (float) -camera.f_82481_);

		Camera cam = mc.f_91063_.m_109153_();
		try {
			// The brush holds the matrix, the GLOW consumer, the camera position, two camera
			// direction vectors and the level.
			SkyfallFx.Brush brush = new SkyfallFx.Brush(pose, buffer.m_6299_(SkyfallFx.Material.GLOW),
				camera, new Vec3(cam.m_252775_()), new Vec3(cam.m_253028_()), mc.f_91073_);

			for (Entity entity : mc.f_91073_.m_104735_()) {
				if (!(entity instanceof NewKingBossEntity boss) || !boss.m_6084_()
					|| boss.duelMove() != RoyalDuelMove.THRONE_SHADOW
					|| boss.m_20238_(camera) > MAX_DISTANCE_SQR) {
					continue;
				}

				float age = boss.duelAge(partialTick);
				// Effects are visible only between ages 31.5 and 62.
				if (age < 31.5f || age > 62.0f) continue;
				Vec3 position = boss.m_20318_(partialTick);
				trail(brush, boss, position, age);

				// Before the impact at age 34 only the trail is drawn.
				if (age < 34.0f) continue;
				Vec3 impact = impact(boss, position);
				if (impact == null) continue;
				// Ticks since impact, passed to the impact layers; breakup alone takes the raw
				// duel age.
				float local = age - 34.0f;
				long start = boss.duelStartTick();
				// Horizontal facing from the strike yaw with zero pitch, used to aim the first two
				// cracks.
				Vec3 facing = Vec3.m_82498_(0.0f, boss.duelStrikeYaw());

				GroundLight.draw(mc.f_91073_, impact, 5.0, HEAT, GroundLight.decay(local, 26.0), brush.out(), pose);

				strike(brush, impact, local);
				cracks(brush, impact, facing, local, start);
				cleave(brush, boss, position, local, start);
				sparks(brush, impact, local, start);
				breakup(brush, boss, position, age, start);
			}
		} finally {
			// The GLOW batch is ended in finally, so it is flushed even if a layer throws.
			buffer.m_109912_(SkyfallFx.Material.GLOW);
		}
	}

	/** Düşüş izi: kılıcın son 2.5 tick'lik yolunu şerit olarak çizer. */
	private static void trail(SkyfallFx.Brush brush, NewKingBossEntity boss, Vec3 position, float age) {
		// The trail spans at most the last 2.5 ticks before 34.3 and never starts before 31.5.
		// Example: age 33 covers 31.5–33.
		float end = Math.min(age, 34.3f);
		float start = Math.max(31.5f, end - 2.5f);
		// Collapse fades the trail from 1 to 0 over ages 34–39.
		float collapse = 1.0f - Mth.m_14036_((age - 34.0f) / 5.0f, 0.0f, 1.0f);
		if (end - start < 0.05f || collapse <= 0.0f) return;

		Vec3[] previous = null;
		float step = 0.25f;
		// The 0.001 slack absorbs float drift from adding 0.25; Math.min keeps the last sample at
		// end.
		for (float time = start; time <= end + 0.001f; time += step) {
			Vec3[] current = blade(boss, position, ThroneShadowLayer.clock(Math.min(time, end)));
			if (current == null) return;
			if (previous != null) {
				// t0 and t1 place each edge along the trail, 0 oldest to 1 newest. Squaring them
				// fades the old end, with a peak alpha of 0.8.
				float t0 = (time - step - start) / (end - start);
				float t1 = (time - start) / (end - start);
				float a0 = collapse * t0 * t0 * 0.8f;
				float a1 = collapse * t1 * t1 * 0.8f;
				// Şeridin iç kenarı kılıç boyunun %30'undan başlar.
				Vec3 p0 = previous[0].m_165921_(previous[1], 0.3);
				Vec3 p1 = current[0].m_165921_(current[1], 0.3);
				// Quad order: inner previous, inner current, tip current, tip previous. The inner
				// edge gets a fifth of the tip alpha.
				SkyfallFx.vertex(brush, p0, SkyfallFx.heat(0.4f), a0 * 0.2f);
				SkyfallFx.vertex(brush, p1, SkyfallFx.heat(0.4f), a1 * 0.2f);
				SkyfallFx.vertex(brush, current[1], SkyfallFx.heat(0.95f), a1);
				SkyfallFx.vertex(brush, previous[1], SkyfallFx.heat(0.95f), a0);
			}
			previous = current;
		}
	}

	/**
	 * Çarpma anı: parlama, yukarı uzanan ışın ve genişleyen zemin halkaları.
	 */
	private static void strike(SkyfallFx.Brush brush, Vec3 impact, float t) {
		// During the first 4 ticks there is a growing flash with quadratic fade, plus a wider halo
		// with linear fade.
		if (t < 4.0f) {
			float fade = 1.0f - t / 4.0f;
			SkyfallFx.glow(brush, impact.m_82520_(0.0, 0.8, 0.0), 2.2 + t, SkyfallFx.heat(1.0f), 1.0f * fade * fade);
			SkyfallFx.glow(brush, impact.m_82520_(0.0, 0.8, 0.0), 6.0, SkyfallFx.heat(0.55f), 0.4f * fade);
		}
		if (t < 6.0f) {
			float fade = 1.0f - t / 6.0f;
			// The upward beam shrinks from 5 to 1.5 blocks tall over 6 ticks.
			SkyfallFx.streak(brush, impact, impact.m_82520_(0.0, 1.5 + 3.5 * fade, 0.0),
				0.9f * fade, 0.05f, SkyfallFx.heat(0.95f), 0.75f * fade, SkyfallFx.heat(0.5f), 0.0f);
		}
		if (t < 12.0f) {
			// Dışa doğru yavaşlayarak genişleyen iki zemin halkası.
			float local = t;
			// Cubic ease-out, fast then slowing. At t = 6 the phase is 0.875, so the outer radius
			// is 7.6.
			double phase = 1.0 - Math.pow(1.0f - local / 12.0f, 3.0);
			// Ring width narrows from 0.82 to 0.12 as it cools toward a darker heat.
			SkyfallFx.groundRing(brush, impact, 0.6 + 8.0 * phase, 0.7 * (1.0 - phase) + 0.12,
				SkyfallFx.heat(1.0f - 0.65f * (float) phase), (1.0f - t / 12.0f) * 0.95f);
			if (t < 8.0f) {
				SkyfallFx.groundRing(brush, impact, 0.4 + 4.0 * phase, 0.3,
					SkyfallFx.heat(0.95f), (1.0f - t / 8.0f) * 0.6f);
			}
		}
	}

	/** Çatlaklar: hızla uzayan, kızgın başlayıp soğudukça kararan zemin çizgileri. */
	private static void cracks(SkyfallFx.Brush brush, Vec3 ground, Vec3 forward, float age, long start) {
		// Fade holds at 1 until age 16 and reaches 0 at 26. Cracks reach full length after 2
		// ticks; heat falls to about 0.37 by age 12.
		float fade = 1.0f - Mth.m_14036_((age - 16.0f) / 10.0f, 0.0f, 1.0f);
		float grow = Math.min(1.0f, age / 2.0f);
		float heat = (float) Math.exp(-age / 12.0f);
		if (fade <= 0.0f) return;

		// Seeded by duel start, so the crack layout is identical every frame of one duel.
		Random random = new Random(start * 0x5DEECE66DL + 11);
		int limbs = 8;
		for (int i = 0; i < limbs; i++) {
			// Other cracks fill six sectors, each offset by up to 0.6 of a sector. Example i = 2:
			// angle = 2π·(0 + 0.6r)/6.
			double angle = i < 2
				// İlk iki çatlak vuruş yönünde: biri önde, biri arkada.
				? Math.atan2(forward.f_82481_, forward.f_82479_) + (i == 0 ? 0.0 : Math.PI)
				: Math.PI * 2.0 * (i - 2 + random.nextDouble() * 0.6) / (limbs - 2);
			double length = i < 2 ? 3.6 + random.nextDouble() : 1.6 + random.nextDouble() * 1.6;
			// All jitter values are drawn before the segment loop, so the early break never shifts
			// the random sequence for later cracks.
			double[] jitter = new double[4];
			for (int n = 0; n < 4; n++) jitter[n] = (random.nextDouble() - 0.5) * (i < 2 ? 0.4 : 0.9);

			Vec3 from = ground.m_82520_(0.0, 0.05, 0.0);
			double lean = angle;
			for (int n = 0; n < 4; n++) {
				double s0 = n / 4.0;
				double s1 = (n + 1) / 4.0;
				// Segments past the grow fraction are skipped and the one straddling it is
				// shortened. Example grow 0.6: the third segment is drawn at (0.6−0.5)/0.25 = 0.4
				// of its length.
				if (s0 >= grow) break;
				lean += jitter[n];
				Vec3 to = from.m_82520_(length * Math.cos(lean) / 4.0, 0.0, length * Math.sin(lean) / 4.0);
				Vec3 end = s1 > grow ? from.m_82549_(to.m_82546_(from).m_82490_((grow - s0) / (s1 - s0))) : to;
				// Heat falls to half toward the crack tip, and the core narrows to 40%.
				float h0 = heat * (1.0f - 0.5f * (float) s0);
				float h1 = heat * (1.0f - 0.5f * (float) s1);
				double core = (i < 2 ? 0.13 : 0.08) * (1.0 - s0 * 0.6);
				// Çatlak ısı şeridi: dış ember halesi + iç parlak çekirdek.
				SkyfallFx.band(brush, from, end, core * 2.5,
					SkyfallFx.heat(h0 * 0.8f), fade * 0.4f, SkyfallFx.heat(h1 * 0.8f), fade * 0.3f);
				SkyfallFx.band(brush, from, end, core * 0.6,
					SkyfallFx.heat(Math.min(1.0f, h0 + 0.3f)), fade, SkyfallFx.heat(Math.min(1.0f, h1 + 0.3f)), fade * 0.85f);
				from = end;
			}
		}
	}

	/**
	 * Yarma: uç, yarma çizgisi boyunca ilerler; geride kalan parça ısı bandı,
	 * parlak çekirdek ve sıçrayan kıvılcımlarla çizilir.
	 */
	private static void cleave(SkyfallFx.Brush brush, NewKingBossEntity boss, Vec3 position, float age, long start) {
		// The cleave stops 28 ticks after impact.
		if (age > 28.0f) return;
		// Move is the absolute duel time, since local age starts at 34.
		float move = (float) (34.0 + age);
		float bodyYaw = boss.duelStrikeYaw();
		double scale = ThroneShadowMotion.scale(boss.getEncounterPhase().protectsCombatants());
		// Yarma, iniş derinliğinden 18 blok derinliğe kadar uzanır.
		double from = ThroneShadowMotion.landing(scale)[1];
		double to = 18.0;
		// Cutoff is the depth the cleave front has reached at this time.
		double cutoff = ThroneShadowMotion.cleaveFront(move, scale);
		// Fade holds until 14 ticks after impact and reaches 0 at 28.
		float fade = 1.0f - Mth.m_14036_((age - 14.0f) / 14.0f, 0.0f, 1.0f);
		Vec3 lift = new Vec3(0.0, 0.05, 0.0);

		// Random draws happen in the same order for each sample. Breaking at the cutoff only drops
		// later samples, so drawn sparks keep their shape as the line grows.
		Random random = new Random(start * 625341585L + 5);
		int samples = 28;
		Vec3 previous = null;
		double previousDepth = from;
		for (int i = 0; i <= samples; i++) {
			// Twenty-nine evenly spaced depths from the landing depth to 18.
			double depth = from + (to - from) * i / samples;
			double noise = i == 0 ? 0.0 : (random.nextDouble() - 0.5) * 0.5;
			// Yalnızca uç şu an seyahat ettiği örneğe kadar çizilir.
			if (depth > cutoff) break;
			Vec3 base = ThroneShadowMotion.alongCleave(position, bodyYaw, scale, depth).m_82549_(lift);
			// The tangent points one block back along the cleave. Noise shifts the point sideways,
			// perpendicular to it in the horizontal plane.
			Vec3 tangent = ThroneShadowMotion.alongCleave(position, bodyYaw, scale, depth)
				.m_82546_(ThroneShadowMotion.alongCleave(position, bodyYaw, scale, depth - 1.0));
			tangent = tangent.m_82541_();
			Vec3 point = base.m_82520_(tangent.f_82481_ * noise, 0.0, -tangent.f_82479_ * noise);
			if (previous != null) {
				// Segments cool in order along the line, each delayed by its lag from cross.
				double lag = cross(previousDepth, from, to);
				float local = (float) Math.max(0.0, age - lag);
				float core = (float) Math.exp(-local / 10.0f);
				// Gövde: soğuyan ısı bandı + parlak çekirdek.
				SkyfallFx.band(brush, previous, point, ThroneShadowMotion.CLEAVE_HALF * 0.95,
					SkyfallFx.heat(core * 0.55f), fade * 0.32f * core + 0.04f * fade,
					SkyfallFx.heat(core * 0.55f), fade * 0.32f * core + 0.04f * fade);
				SkyfallFx.band(brush, previous, point, 0.22, SkyfallFx.heat(Math.min(1.0f, core + 0.25f)),
					fade, SkyfallFx.heat(Math.min(1.0f, core + 0.25f)), fade * 0.9f);
				// About 70% of segments spawn a spark. The three parameters are drawn regardless
				// of whether it is visible.
				if (random.nextFloat() < 0.7f) {
					// Çizgiden fırlayıp yay çizerek düşen kıvılcım.
					double hang = 6.0 + random.nextDouble() * 6.0;
					double pop = 0.25 + random.nextDouble() * 0.3;
					double spread = (random.nextDouble() - 0.5) * 0.3;
					if (local < hang) {
						float fall = (float) (local / hang);
						// Kıvılcımın başı ve 1.2 tick gerisindeki kuyruğu.
						Vec3 head = point.m_82520_(tangent.f_82481_ * spread * local,
							pop * local - 0.03 * local * local,
							-tangent.f_82479_ * spread * local);
						Vec3 tail = point.m_82520_(tangent.f_82481_ * spread * Math.max(0.0, local - 1.2),
							pop * Math.max(0.0, local - 1.2),
							-tangent.f_82479_ * spread * Math.max(0.0, local - 1.2));
						if (head.f_82480_ >= point.f_82480_) {
							SkyfallFx.streak(brush, tail, head, 0.012f, 0.035f, SkyfallFx.heat(0.4f),
								0.0f, SkyfallFx.heat(1.0f - fall * 0.7f), (1.0f - fall) * fade);
						}
					}
				}
			}
			previous = point;
			previousDepth = depth;
		}
		// Uçta kısa bir ışın ve parlama; çizginin sonunda sönen bir parlama ve halka.
		if (age < 4.0f) {
			// A beam and flash mark the front at the cutoff depth during the first 4 ticks.
			Vec3 tip = ThroneShadowMotion.alongCleave(position, bodyYaw, scale, cutoff).m_82549_(lift);
			float out = 1.0f - age / 4.0f;
			SkyfallFx.streak(brush, tip, tip.m_82520_(0.0, 2.5, 0.0), (float) ThroneShadowMotion.CLEAVE_HALF * 0.8f, 0.1f,
				SkyfallFx.heat(0.95f), 0.85f * out, SkyfallFx.heat(0.5f), 0.0f);
			SkyfallFx.glow(brush, tip.m_82520_(0.0, 0.6, 0.0), 1.6, SkyfallFx.heat(1.0f), 0.7f * out);
		}
		// A glow and expanding ring appear at the far end from 2 to 10 ticks after impact.
		float farewell = age - 2.0f;
		if (farewell >= 0.0f && farewell < 8.0f) {
			Vec3 far = ThroneShadowMotion.alongCleave(position, bodyYaw, scale, to).m_82549_(lift);
			float out = 1.0f - farewell / 8.0f;
			SkyfallFx.glow(brush, far.m_82520_(0.0, 0.5, 0.0), 1.4 + farewell * 0.2, SkyfallFx.heat(0.9f), 0.6f * out);
			SkyfallFx.groundRing(brush, far, 0.4 + 2.2 * (1.0f - out), 0.25, SkyfallFx.heat(0.8f), 0.7f * out);
		}
	}

	/** Yarma çizgisinin verilen derinlikteki soğuma gecikmesi (tick). */
	private static double cross(double depth, double from, double to) {
		// Lag is 0 for the first third of the line, rising to 2 ticks at the end. Example: halfway
		// gives 1.5 − 1 = 0.5.
		return Math.max(0.0, (depth - from) / (to - from) * 3.0 - 1.0);
	}

	/** Ark yörüngeli kıvılcımlar; zemin altına inenler çizilmez. */
	private static void sparks(SkyfallFx.Brush brush, Vec3 impact, float age, long start) {
		// Each spark's four parameters are drawn before any skip, so every spark keeps the same
		// values across frames.
		Random random = new Random(start * 31L + 17);
		for (int i = 0; i < 34; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double speed = 0.15 + random.nextDouble() * 0.35;
			double rise = 0.2 + random.nextDouble() * 0.45;
			double life = 10.0 + random.nextDouble() * 12.0;
			if (age >= life) continue;

			Vec3 point = spark(impact, angle, speed, rise, age);
			// The streak tail is the same path 1.5 ticks earlier, clamped at the start.
			Vec3 trailPoint = spark(impact, angle, speed, rise, Math.max(0.0, age - 1.5));
			// Sparks that have fallen below impact height are hidden.
			if (point.f_82480_ < impact.f_82480_) continue;
			float life01 = (float) (age / life);
			// Kıvılcım ömrü boyunca soğuyup söner.
			SkyfallFx.streak(brush, trailPoint, point, 0.014f, 0.04f, SkyfallFx.heat(0.4f),
				0.0f, SkyfallFx.heat(1.0f - 0.7f * life01), 1.0f - life01);
		}
	}

	/** Parabolik yörünge: yatayda yavaşlayarak açılır, dikeyde yükselip düşer. */
	private static Vec3 spark(Vec3 impact, double angle, double speed, double rise, double t) {
		// Horizontal travel eases toward 5·speed. Height is 0.3 + rise·t − 0.04·t². With rise 0.2
		// the spark drops below impact height after about 6.2 ticks.
		double travel = (1.0 - Math.exp(-t / 5.0)) * 5.0 * speed;
		return impact.m_82520_(
			Math.cos(angle) * travel,
			0.3 + rise * t - 0.04 * t * t,
			Math.sin(angle) * travel
		);
	}

	/**
	 * Kırılma: figürün gövdesinden gecikmeli olarak yükselip sönen kor parçaları.
	 */
	private static void breakup(SkyfallFx.Brush brush, NewKingBossEntity boss, Vec3 position, float age, long start) {
		// Local time is measured from duel age 37. Fragments with a negative time after their
		// delay are skipped, so none show before then.
		float local = age - 37.0f;
		if (local < -1.0f || local > 16.0f) return;
		float bodyYaw = boss.duelStrikeYaw();
		double reach = ThroneShadowMotion.scale(boss.getEncounterPhase().protectsCombatants()) * 3.0;
		Vec3 origin = ThroneShadowMotion.origin(position, boss.duelStrikeYaw());

		Random random = new Random(start * 7L + 3);
		int fragments = 60;
		for (int i = 0; i < fragments; i++) {
			// Fragments start in a box scaled by reach: 0.9 wide, 1.9 tall and 0.5 deep.
			double x = (random.nextDouble() - 0.5) * 0.9 * reach;
			double y = random.nextDouble() * 1.9 * reach;
			double z = (random.nextDouble() - 0.5) * 0.5 * reach;
			double delay = random.nextDouble() * 5.0;
			double drift = 0.12 + random.nextDouble() * 0.18;
			double spread = (random.nextDouble() - 0.5) * 0.08;
			double life = 8.0 + random.nextDouble() * 6.0;
			double t = local - delay;
			if (t < 0.0 || t > life) continue;

			// Offsets are rotated about the vertical axis by the negated strike yaw, then drift
			// upward over time.
			double yaw = Math.toRadians(-bodyYaw);
			Vec3 offset = new Vec3(x * Math.cos(yaw) - z * Math.sin(yaw), y + drift * t, x * Math.sin(yaw) + z * Math.cos(yaw));
			// Sideways spread moves x and z equally.
			Vec3 point = origin.m_82549_(offset).m_82520_(spread * t, 0.0, spread * t);
			float ember = (float) (t / life);
			// Each fragment is a 0.35-block streak ending at its point, dimming as it ages.
			SkyfallFx.streak(brush, point.m_82520_(0.0, -0.35, 0.0), point,
				0.012f, 0.035f, SkyfallFx.heat(0.3f), 0.0f, SkyfallFx.heat(0.85f - 0.5f * ember), (1.0f - ember) * 0.9f);
		}
	}
}
