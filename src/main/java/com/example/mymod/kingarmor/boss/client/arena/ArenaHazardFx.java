/*
 * Hazard warnings arrive by packet and are kept in the shared static MARKS list, each stamped with
 * the client level's game time on receipt. The end-of-tick handler spawns particles for each mark
 * by kind and phase, and removes a mark 20 ticks after its warning and active spans end. Each
 * frame draw() renders the same list as translucent rings, discs and camera-facing columns into
 * ArenaGodFx's GLOW buffer, and hands tides to ArenaTideFx. Drawing runs at the AFTER_WEATHER
 * stage, or from ShaderCompat's LateWorld event when world effects are deferred. Every entry point
 * calls level() first, so marks from a previous level are dropped before use.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ArenaTideMotion;
import com.example.mymod.networking.EmberArenaHazardPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side telegraphs and detonations of arena hazards: a warning phase with a pulsing ground ring
 * and a filling disc, then the blow itself as columns, rings and particles; the tide is drawn by
 * {@code ArenaTideFx}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaHazardFx {

	/** Hazard kinds as they arrive in the packet. */
	private static final int VOID = 0;

	/**
	 * Kind codes also select the row of TINT, so their values and TINT's row order must stay in
	 * step.
	 */
	private static final int RAIN = 1;
	private static final int QUAKE = 2;
	private static final int TEMPEST = 3;
	private static final int TIDE = 4;

	/**
	 * Filled by receive, pruned by the tick handler, and walked by draw.
	 */
	private static final List<Mark> MARKS = new ArrayList<>();
	private static final RandomSource RANDOM = RandomSource.m_216327_();
	/**
	 * One RGB row per kind code in kind order; draw wraps the kind with floorMod, so an unknown
	 * code still reaches a row.
	 */
	private static final float[][] TINT = {
			{ 1.00f, 0.62f, 0.25f }, { 1.00f, 0.90f, 0.55f }, { 1.00f, 0.38f, 0.12f },
			{ 0.72f, 0.38f, 1.00f }, { 0.42f, 0.85f, 1.00f } };

	/** A live hazard the client is drawing. */
	private record Mark(int kind, Vec3 at, Vec3 dir, double radius, long start, int warning, int active) {
	}

	/**
	 * Camera position as of the current draw; column() reads it to turn its quads toward the
	 * viewer, so it must be set before any column is built.
	 */
	private static Vec3 camera = Vec3.f_82478_;
	private static ClientLevel markLevel;

	/**
	 * A null level also counts as a change, so leaving a world empties the list.
	 */
	private static void level(ClientLevel level) {
		// Marks belong to one level; drop them when the level changes
		if (markLevel != level) {
			MARKS.clear();
			markLevel = level;
		}
	}

	private ArenaHazardFx() {
	}

	/** Arrival of a telegraph. */
	public static void receive(EmberArenaHazardPacket packet) {
		var mc = Minecraft.m_91087_();
		level(mc.f_91073_);
		if (mc.f_91073_ == null) {
			return;
		}
		// start is local game time at arrival, so the warning and active spans are counted from
		// when the client received the packet.
		MARKS.add(new Mark(packet.kind(), new Vec3(packet.x(), packet.y(), packet.z()),
				new Vec3(packet.dirX(), 0, packet.dirZ()), packet.radius(),
				mc.f_91073_.m_46467_(), packet.warning(), packet.active()));
	}

	// ==========================================================================
	// Simulation
	// ==========================================================================
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase passes, so the work runs once per client tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		var mc = Minecraft.m_91087_();
		level(mc.f_91073_);
		// While paused nothing is spawned or removed and the marks stay as they are; with no level
		// they are cleared.
		if (mc.f_91073_ == null || mc.m_91104_()) {
			// While paused the marks are kept as they are
			if (mc.f_91073_ == null) {
				MARKS.clear();
			}
			return;
		}
		long now = mc.f_91073_.m_46467_();
		// Lifetime check, e.g. start 100, warning 40, active 20: the mark goes once now exceeds
		// 180.
		MARKS.removeIf(m -> now > m.start + m.warning + m.active + 20);

		for (Mark m : MARKS) {
			// Negative phase is the warning span, and zero is the first tick of the blow.
			long phase = now - m.start - m.warning;
			if (phase < 0) {
				// Warning: sparse signs the hazard is building
				if (m.kind != TIDE && RANDOM.m_188503_(3) == 0) {
					double a = RANDOM.m_188500_() * Math.PI * 2;
					Vec3 origin = m.kind == TIDE
							? m.at.m_82549_(m.dir.m_82490_(RANDOM.m_188500_() * 72))
							: m.at.m_82520_(Math.cos(a) * m.radius, 0.1, Math.sin(a) * m.radius);
					mc.f_91073_.m_7106_(m.kind == TEMPEST ? ParticleTypes.f_123760_
							: m.kind == TIDE ? ParticleTypes.f_123772_ : ParticleTypes.f_175834_,
							origin.f_82479_, origin.f_82480_ + 0.1, origin.f_82481_, 0, 0.04, 0);
				}
				continue;
			}
			switch (m.kind) {
				case VOID, QUAKE -> {
					// The burst fires only on the tick where phase is exactly zero: 60 particles
					// plus one extra on every third, 20 more.
					if (phase == 0) {
						for (int i = 0; i < 60; i++) {
							double a = RANDOM.m_188500_() * Math.PI * 2;
							double r = RANDOM.m_188500_() * m.radius;
							mc.f_91073_.m_7106_(m.kind == QUAKE ? ParticleTypes.f_123756_ : ParticleTypes.f_123744_,
									m.at.f_82479_ + Math.cos(a) * r, m.at.f_82480_ + 0.2,
									m.at.f_82481_ + Math.sin(a) * r,
									Math.cos(a) * 0.10, 0.30 + RANDOM.m_188500_() * 0.5, Math.sin(a) * 0.10);
							if (i % 3 == 0) {
								mc.f_91073_.m_7106_(ParticleTypes.f_123755_, m.at.f_82479_ + Math.cos(a) * r,
										m.at.f_82480_ + 0.5, m.at.f_82481_ + Math.sin(a) * r, 0, 0.15, 0);
							}
						}
					}
				}
				case TEMPEST -> {
					// Tempest particles start between 40% and 100% of the radius and move inward;
					// they spawn on every tick until removal, the 20-tick tail included.
					for (int i = 0; i < 5; i++) {
						double a = RANDOM.m_188500_() * Math.PI * 2;
						double r = m.radius * (0.4 + RANDOM.m_188500_() * 0.6);
						mc.f_91073_.m_7106_(ParticleTypes.f_123789_, m.at.f_82479_ + Math.cos(a) * r,
								m.at.f_82480_ + 0.3 + RANDOM.m_188500_(), m.at.f_82481_ + Math.sin(a) * r,
								-Math.cos(a) * 0.2, 0, -Math.sin(a) * 0.2);
					}
				}
				case RAIN -> {
					// Rain drops spawn 6 blocks above the mark and are sent straight down.
					for (int i = 0; i < 4; i++) {
						double a = RANDOM.m_188500_() * Math.PI * 2;
						double r = RANDOM.m_188500_() * m.radius;
						mc.f_91073_.m_7106_(ParticleTypes.f_123797_, m.at.f_82479_ + Math.cos(a) * r,
								m.at.f_82480_ + 6, m.at.f_82481_ + Math.sin(a) * r, 0, -1.6, 0);
					}
				}
				default -> {
					// The tide: spray along its advancing front every fourth tick
					if (phase < m.active && phase % 4 == 0) {
						double front = ArenaTideMotion.front(phase, 96.0);
						// dir turned a quarter turn in the horizontal plane, giving the direction
						// along the front.
						Vec3 side = new Vec3(-m.dir.f_82481_, 0, m.dir.f_82479_);
						// Six particles spread across the tide front
						for (int i = 0; i < 6; i++) {
							// Offsets across the front span plus or minus 45.5 blocks, which is 52
							// × 1.75 / 2.
							double s = (RANDOM.m_188500_() - 0.5) * 52.0 * 1.75;
							Vec3 p = m.at.m_82549_(m.dir.m_82490_(front - 1)).m_82549_(side.m_82490_(s));
							// Spray height follows the wave's profile across the front
							double solid = Math.max(0, 1 - Math.pow(Math.abs(s) / 52.0, 6));
							mc.f_91073_.m_7106_(ParticleTypes.f_123769_, p.f_82479_,
									p.f_82480_ + 4.8 * solid, p.f_82481_,
									m.dir.f_82479_ * 0.25, 0.1, m.dir.f_82481_ * 0.25);
						}
					}
				}
			}
		}
	}

	// ==========================================================================
	// Render
	// ==========================================================================
	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
			return;
		}
		// When ShaderCompat defers world effects this path steps aside and onLateWorld draws
		// instead.
		if (ShaderCompat.deferWorldFx()) {
			return;
		}
		draw(event.getPoseStack(), event.getPartialTick());
	}

	@SubscribeEvent
	public static void onLateWorld(ShaderCompat.LateWorld event) {
		draw(event.levelPose(), event.partialTick());
	}

	private static void draw(PoseStack poseStack, float partialTick) {
		var mc = Minecraft.m_91087_();
		level(mc.f_91073_);
		// The shadow pass is skipped, so the effects are only drawn into the main view.
		if (MARKS.isEmpty() || mc.f_91073_ == null || ShaderCompat.shadowPass()) {
			return;
		}
		camera = mc.f_91063_.m_109153_().m_90583_();
		// The partial tick gives a fractional time, so pulses and growth move smoothly between
		// ticks.
		double t = mc.f_91073_.m_46467_() + partialTick;
		poseStack.m_85836_();
		// Shifts by the negative camera position so world coordinates can be given directly; the
		// pop after the loop must stay paired with this push.
		poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
		Matrix4f m = LevelStageMatrix.forStage(poseStack);
		// Quads go into the shared GLOW buffer, and the batch is ended after the loop.
		VertexConsumer sheet = ArenaGodFx.BUFFERS.m_6299_(ArenaGodFx.GLOW);

		for (Mark mark : MARKS) {
			float[] tint = TINT[Math.floorMod(mark.kind, TINT.length)];
			double age = t - mark.start;
			// Ground shapes are drawn 0.06 above the mark's y.
			double y = mark.at.f_82480_ + 0.06;
			if (mark.kind == TIDE) {
				// The tide gets the time since its warning ended, which is negative during the
				// warning.
				ArenaTideFx.draw(sheet, m, mark.at, mark.dir, age - mark.warning, mark.warning,
						mark.active);
				continue;
			}
			if (age < mark.warning) {
				// The tell: a pulsing ring and a floor disc that grows as the moment approaches
				float fill = (float) (age / mark.warning);
				// Sine keeps the pulse between 0.2 and 1.0, and it speeds up as fill rises.
				float pulse = 0.6f + 0.4f * Mth.m_14031_((float) age * (0.4f + fill));
				ring(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, mark.radius - 0.08,
						mark.radius + 0.08, tint, 0.8f * pulse);
				disc(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, mark.radius * fill, tint,
						0.22f + 0.20f * fill);
				continue;
			}
			// Detonation
			double live = age - mark.warning;
			// fade holds at 1 through the active span, then falls to 0 over 18 ticks, e.g. 0.5
			// nine ticks after it ends.
			float fade = (float) Mth.m_14008_(1.0 - (live - mark.active) / 18.0, 0, 1);
			switch (mark.kind) {
				case VOID, QUAKE -> {
					// Columns reach full height within 3 ticks, and their alpha fades to zero at
					// 22 ticks whatever the active length.
					double h = (mark.kind == QUAKE ? 7.0 : 9.0) * Math.min(1.0, live / 3.0);
					float a = (float) Mth.m_14008_(1.0 - live / 22.0, 0, 1);
					column(sheet, m, mark.at.f_82479_, y, y + h, mark.at.f_82481_, mark.radius * 0.9,
							tint, 0.55f * a);
					column(sheet, m, mark.at.f_82479_, y, y + h * 1.2, mark.at.f_82481_, mark.radius * 0.3,
							new float[] { 1f, 0.95f, 0.8f }, 0.80f * a);
					disc(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, mark.radius * 1.6, tint, 0.4f * a);
					// The impact ring races outward while it lasts
					double r = mark.radius + live * 0.4;
					ring(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, r, r + 0.25, tint, 0.7f * a);
				}
				case RAIN -> {
					disc(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, mark.radius, tint, 0.25f * fade);
					ring(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, mark.radius - 0.1,
							mark.radius + 0.1, tint, 0.6f * fade);
				}
				case TEMPEST -> {
					// The eye holds while active, then shrinks away over six ticks
					double shrink = live >= mark.active ? Math.max(0, 1 - (live - mark.active) / 6.0) : 1.0;
					double r = mark.radius * shrink;
					for (int i = 0; i < 3; i++) {
						// Three concentric rings at 1.0, 0.72 and 0.44 of r, each lifted 0.02
						// above the previous.
						double rr = r * (1 - i * 0.28);
						ring(sheet, m, mark.at.f_82479_, y + 0.02 * i, mark.at.f_82481_,
								Math.max(0, rr - 0.12), rr, tint, 0.7f * fade);
					}
					disc(sheet, m, mark.at.f_82479_, y, mark.at.f_82481_, r, new float[] { 0.25f, 0.05f, 0.40f }, 0.5f * fade);
					column(sheet, m, mark.at.f_82479_, y, y + 4, mark.at.f_82481_, 0.6 * shrink, tint, 0.5f * fade);
				}
				default -> {
				}
			}
		}
		poseStack.m_85849_();
		ArenaGodFx.BUFFERS.m_109912_(ArenaGodFx.GLOW);
	}

	private static void vertex(VertexConsumer s, Matrix4f m, double x, double y, double z, float[] rgb, float a) {
		s.m_252986_(m, (float) x, (float) y, (float) z)
				.m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0, 1)).m_5752_();
	}

	private static void ring(VertexConsumer s, Matrix4f m, double cx, double y, double cz, double ri, double ro, float[] rgb, float a) {
		// Nearly invisible shapes are skipped to save vertices.
		if (a <= 0.003f) {
			return;
		}
		final int n = 40;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			// Each of the 40 segments is a quad running inner, outer, outer and back to inner
			// across two angles.
			vertex(s, m, cx + Math.cos(a0) * ri, y, cz + Math.sin(a0) * ri, rgb, a);
			vertex(s, m, cx + Math.cos(a0) * ro, y, cz + Math.sin(a0) * ro, rgb, a);
			vertex(s, m, cx + Math.cos(a1) * ro, y, cz + Math.sin(a1) * ro, rgb, a);
			vertex(s, m, cx + Math.cos(a1) * ri, y, cz + Math.sin(a1) * ri, rgb, a);
		}
	}

	private static void disc(VertexConsumer s, Matrix4f m, double cx, double y, double cz, double r, float[] rgb, float a) {
		if (a <= 0.003f || r <= 0) {
			return;
		}
		final int n = 24;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			// The centre vertex is sent twice, so each quad folds into a triangle fan slice; the
			// centre has full alpha and the rim 0.4 of it.
			vertex(s, m, cx, y, cz, rgb, a);
			vertex(s, m, cx + Math.cos(a0) * r, y, cz + Math.sin(a0) * r, rgb, a * 0.4f);
			vertex(s, m, cx + Math.cos(a1) * r, y, cz + Math.sin(a1) * r, rgb, a * 0.4f);
			vertex(s, m, cx, y, cz, rgb, a);
		}
	}

	@SuppressWarnings("SameParameterValue")
	private static void column(VertexConsumer s, Matrix4f m, double x, double y0, double y1, double z,
			double half, float[] rgb, float a) {
		if (a <= 0.003f) {
			return;
		}
		Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
		// side is perpendicular to the horizontal line toward the camera and has length half. With
		// the camera almost straight above, that line vanishes, so the x axis is used instead.
		Vec3 side = toCam.m_82556_() < 1.0E-6 ? new Vec3(half, 0, 0)
				: new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(half);
		// Two quads meet on the axis: alpha is full at the base centre, 0.2 at the top centre, and
		// zero on the outer edges, which gives a soft glow.
		vertex(s, m, x - side.f_82479_, y0, z - side.f_82481_, rgb, 0);
		vertex(s, m, x, y0, z, rgb, a);
		vertex(s, m, x, y1, z, rgb, a * 0.2f);
		vertex(s, m, x - side.f_82479_, y1, z - side.f_82481_, rgb, 0);
		vertex(s, m, x, y0, z, rgb, a);
		vertex(s, m, x + side.f_82479_, y0, z + side.f_82481_, rgb, 0);
		vertex(s, m, x + side.f_82479_, y1, z + side.f_82481_, rgb, 0);
		vertex(s, m, x, y1, z, rgb, a * 0.2f);
	}
}
