/*
 * Client-side glaive effects. Entry points such as flip, stir, slam and lens record work against
 * game time: pending refraction rings, collapse flashes and dust puffs, some set to start a few
 * ticks later. The client tick moves puffs, fires rings that are due, drops expired flashes, and
 * eases the eclipse tint. It also tracks the dim window of a nearby fall and hushes the master
 * volume just before it lands. dimFrom and dimLanding are read by breath, which darkens both the
 * sky dome and the screen overlay. The dome is drawn after the sky stage, or in ShaderCompat's
 * late pass with depth clamping, while lenses, orbits and puffs draw at the weather stage.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.Comfort;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side effects for the gold glaive: a night dome with stars that closes over the sky,
 * hanging orbits, dust puffs and refraction rings from slams, collapse flashes, and a master
 * volume hush in the last moments before a fall lands.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveSkyFx {
	/**
	 * Holds only static state and handlers, so it is never instantiated.
	 */
	private GlaiveSkyFx() {
	}

	static {
		// Hands render to ShaderCompat so the weather-stage drawing can be replayed in its late
		// pass; render checks skipStage first, which decides which call actually draws.
		ShaderCompat.replayInLatePass(GlaiveSkyFx::render);
	}

	/** Block-atlas geometry, glow and veil; each batch is ended on its own. */
	private static final RenderType EARTH = RenderType.m_110458_(InventoryMenu.f_39692_);
	/**
	 * Both custom types are built once, when the class loads, and are reused by every frame.
	 */
	private static final RenderType GLOW = Types.glow();
	private static final RenderType VEIL = Types.veil();
	/**
	 * Each type has its own fixed builder, sized in bytes, and anything else falls back to the
	 * small shared one. Every batch is ended by type right after it is filled, so these builders
	 * are reused each frame. EARTH gets the largest because each hanging point adds twenty-five
	 * boxes.
	 */
	private static final MultiBufferSource.BufferSource BUFFERS =
			MultiBufferSource.m_109900_(Map.of(EARTH, new BufferBuilder(262144), GLOW, new BufferBuilder(131072),
					VEIL, new BufferBuilder(32768)), new BufferBuilder(256));

	/**
	 * RGB triples in 0..1; colour caps each channel at 1 when writing a vertex.
	 */
	private static final float[] WHITE = {1F, 1F, 1F};
	private static final float[] COLD = {0.78F, 0.82F, 0.97F};
	private static final float[] GOLD = {1F, 0.8F, 0.42F};
	private static final float[] PLATINUM = {1F, 0.96F, 0.86F};
	private static final float[] DUST = {0.55F, 0.5F, 0.44F};
	/** Dome colours at the zenith and at the horizon. */
	private static final float[] NIGHT_TOP = {0.012F, 0.012F, 0.06F};
	private static final float[] NIGHT_LOW = {0.08F, 0.08F, 0.24F};
	/**
	 * Lifetime of a collapse flash in game ticks. The tick drops a flash older than this, and
	 * render uses age divided by it as the phase of the burst curve.
	 */
	private static final double COLLAPSE = 12.0;

	/**
	 * One dust puff, simulated per tick and drawn interpolated between its previous and current
	 * position.
	 */
	private static final class Puff {
		double x;
		double y;
		double z;
		/**
		 * Position at the previous tick, blended with x, y, z by the partial tick in render.
		 */
		double px;
		double py;
		double pz;
		/**
		 * Per-tick velocity, damped in tick.
		 */
		double vx;
		double vy;
		double vz;
		/**
		 * Game time the puff starts moving and showing. It may lie in the future, which delays the
		 * puff; life counts ticks from born.
		 */
		final double born;
		final double life;
		final float size;

		/**
		 * Previous and current positions start equal, so interpolation holds still until the first
		 * move.
		 */
		Puff(Vec3 at, Vec3 velocity, double born, double life, float size) {
			x = px = at.f_82479_;
			y = py = at.f_82480_;
			z = pz = at.f_82481_;
			vx = velocity.f_82479_;
			vy = velocity.f_82480_;
			vz = velocity.f_82481_;
			this.born = born;
			this.life = life;
			this.size = size;
		}
	}

	/** Dust puffs thrown up by slams. */
	private static final List<Puff> PUFFS = new ArrayList<>();

	/**
	 * Refraction rings waiting for their start time; each is handed to SceneRefraction once and
	 * then removed.
	 */
	private static final List<Pending> RINGS = new ArrayList<>();
	/**
	 * Collapse flashes, drawn as growing-then-shrinking lenses for COLLAPSE ticks after birth.
	 */
	private static final List<Flash> COLLAPSES = new ArrayList<>();
	/** Game time each wielder's gyro lens started opening. */
	private static final Map<Integer, Double> GYRO_OPENED = new HashMap<>();
	/** Game time the watched fall started, or NaN. */
	private static double dimFrom = Double.NaN;
	/** Game time the watched fall lands, or NaN. */
	private static double dimLanding = Double.NaN;
	/** Whether the master volume is currently hushed. */
	private static boolean quiet;

	/**
	 * Eased eclipse amount from 0 to 1, stepped once per tick; prevTint is the previous tick's
	 * value, used for partial-tick blending in night.
	 */
	private static float tint;
	private static float prevTint;

	/** Position-colour render types for the glow and the veil. */
	private static final class Types extends RenderType {
		/**
		 * Extends RenderType only to reach its protected state constants; the constructor is never
		 * called here.
		 */
		private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
				boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
		}

		/**
		 * Quads in position-colour format, sorted on upload, with output routed to Bloom.output()
		 * so the glow feeds bloom. It differs from the veil in that target and in its transparency
		 * state.
		 */
		static RenderType glow() {
			return RenderType.m_173215_("fantasyweapons_glaive_sky_glow", DefaultVertexFormat.f_85815_,
					VertexFormat.Mode.QUADS, 32768, false, true,
					RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
							.m_110685_(f_110136_)
							.m_110661_(f_110110_)
							.m_110675_(Bloom.output())
							.m_110663_(f_110113_)
							.m_110687_(f_110115_)
							.m_110691_(false));
		}

		static RenderType veil() {
			return RenderType.m_173215_("fantasyweapons_glaive_sky_veil", DefaultVertexFormat.f_85815_,
					VertexFormat.Mode.QUADS, 32768, false, true,
					RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
							.m_110685_(f_110139_)
							.m_110661_(f_110110_)
							.m_110663_(f_110113_)
							.m_110687_(f_110115_)
							.m_110691_(false));
		}
	}

	/**
	 * when is the game time the ring fires. radius, life and strength go unchanged to
	 * SceneRefraction.ring.
	 */
	private record Pending(Vec3 at, double when, double radius, int life, float strength) {
	}

	/**
	 * born is game time; the flash is drawn at its fixed position.
	 */
	private record Flash(Vec3 at, double born) {
	}

	/** Resets all effect state and restores the volume. */
	static void clear() {
		// Ground effects are reset along with the local lists, so the two never disagree after a
		// reset.
		GlaiveSkyGround.clear();
		PUFFS.clear();
		RINGS.clear();
		COLLAPSES.clear();
		GYRO_OPENED.clear();
		prevTint = tint = 0;
		dimLanding = dimFrom = Double.NaN;
		// Comes last, so a hush still in force when the state is dropped is undone; it does
		// nothing if no hush is active.
		restoreVolume();
	}

	/**
	 * Forwards to the ground effects; nothing is queued here.
	 */
	static void lift(int wielder, Vec3 at, float strength, double time) {
		GlaiveSkyGround.hit(wielder, at, strength, time);
	}

	static void soar(int wielder, Vec3 at, double height, double time) {
		GlaiveSkyGround.soar(wielder, at, height, time);
	}

	static void flip(int wielder, Vec3 at, double time) {
		GlaiveSkyGround.flip(wielder, at, time);
		// A ring one block above the point, due at once: radius 7, life 18, strength 0.9.
		RINGS.add(new Pending(at.m_82520_(0, 1, 0), time, 7, 18, 0.9F));
		// Three layered sounds at the point; sound raises any pitch below 0.6.
		sound(at, SoundEvents.f_276532_, 1F, 0.7F);
		sound(at, SoundEvents.f_11736_, 0.6F, 1.4F);
		sound(at, SoundEvents.f_11913_, 0.5F, 1.4F);
	}

	/** Queues a small ring ahead of the position, along the horizontal direction given. */
	static void stir(int wielder, Vec3 at, Vec3 toward, float range, double time) {
		// Flattens the direction to horizontal before normalising. For example, toward (3, 5, 4)
		// with range 2 gives (0.6, 0, 0.8), an offset of (1.2, 0, 1.6). A vertical or zero
		// direction normalises to zero, so the ring sits at the position itself. It fires 3 ticks
		// after time.
		Vec3 around = new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_();
		RINGS.add(new Pending(at.m_82549_(around.m_82490_(range)).m_82520_(0, 1, 0), time + 3, 3.5, 12, 0.6F));
	}

	static void slam(int wielder, Vec3 at, double time) {
		GlaiveSkyGround.slam(wielder, time);
		COLLAPSES.add(new Flash(at.m_82520_(0, 1.2, 0), time));
		// Seeded from time and wielder, so the same slam always gives the same puff layout; time
		// 100 with wielder 5 gives seed 3105.
		Random random = new Random((long) (time * 31) + wielder);
		// 32 puffs in a loose ring. Angles are evenly spaced plus up to 0.2 rad of jitter, and
		// radius is 0.8 to 2.2. They move outward at 0.22 to 0.5 per tick, start up to 2 ticks
		// late, and live 36 to 56 ticks.
		for (int i = 0; i < 32; i++) {
			double around = Math.PI * 2 * i / 32 + random.nextDouble() * 0.2;
			double ring = 0.8 + random.nextDouble() * 1.4;
			double out = 0.22 + random.nextDouble() * 0.28;
			PUFFS.add(new Puff(at.m_82520_(Math.cos(around) * ring, 0.3 + random.nextDouble() * 0.5,
					Math.sin(around) * ring),
					new Vec3(Math.cos(around) * out, 0.02 + random.nextDouble() * 0.05, Math.sin(around) * out),
					time + random.nextDouble() * 2, 36 + random.nextDouble() * 20, 0.9f + random.nextFloat() * 0.8f));
		}
		// Ten central puffs with Gaussian spread, rising at 0.12 to 0.24 per tick, starting up to
		// 3 ticks late.
		for (int i = 0; i < 10; i++) {
			PUFFS.add(new Puff(at.m_82520_(random.nextGaussian() * 0.6, 0.4, random.nextGaussian() * 0.6),
					new Vec3(random.nextGaussian() * 0.05, 0.12 + random.nextDouble() * 0.12, random.nextGaussian() * 0.05),
					time + random.nextDouble() * 3, 40 + random.nextDouble() * 15, 1.2f + random.nextFloat()));
		}
		// Three stacked rings 2.5 ticks apart, each higher, wider, longer-lived and weaker. The
		// first sits 0.6 up with radius 9, life 22 and strength 1.2; the third sits 1.4 up at time
		// + 5 with radius 17, life 30 and strength 0.7.
		for (int i = 0; i < 3; i++) {
			RINGS.add(new Pending(at.m_82520_(0, 0.6 + i * 0.4, 0), time + i * 2.5, 9 + i * 4, 22 + i * 4, 1.2f - i * 0.25f));
		}
		SiegebreakerFx.crater(at, 4.6, 3.4);
		sound(at, SoundEvents.f_11913_, 1F, 0.7F);
		sound(at, SoundEvents.f_11668_, 0.9F, 0.6F);
		sound(at, SoundEvents.f_11738_, 1F, 0.8F);
		sound(at, SoundEvents.f_144242_, 1F, 0.6F);
		// Ends the hush and the dim window at once, so breath drops to zero and the dome and
		// overlay clear on impact.
		restoreVolume();
		dimLanding = Double.NaN;
		dimFrom = Double.NaN;
	}

	/**
	 * Forwards to the ground effects only.
	 */
	static void letGo(int wielder) {
		GlaiveSkyGround.letGo(wielder);
	}

	/** Queues one small ring at the given time. */
	static void lens(Vec3 at, double time) {
		// Unlike the other entry points, this ring is placed at the exact position with no offset.
		RINGS.add(new Pending(at, time, 2.2, 10, 0.6F));
	}

	/**
	 * Does nothing without a level. Pitch is floored at 0.6 and sounds play in the PLAYERS
	 * category.
	 */
	private static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level != null) {
			level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume,
					Math.max(0.6f, pitch), false);
		}
	}

	/**
	 * Runs once per client tick at END phase. When paused it returns before touching state, so
	 * puffs, rings and the hush all hold where they are.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null) {
			// With no level nothing will restore volume later, so any active hush is lifted here.
			restoreVolume();
			return;
		}
		if (minecraft.m_91104_()) {
			return;
		}
		// Whole game ticks; every queued time in this class is compared against this value.
		double now = level.m_46467_();

		// While a nearby fall is airborne, the ground freezes and the dim window is tracked.
		GlaivePresentation.forEachPlaying((wielder, p) -> {
			if (p.move != GlaiveRules.Move.FALL || GlaiveLook.unpack(p.look(), 4) != 3) {
				return;
			}
			// s is the presentation's age and strikes[0] the age at which it lands; the ground is
			// frozen only while airborne.
			double s = p.age(now);
			double landing = p.strikes[0];
			if (s >= 0 && s < landing) {
				GlaiveSkyGround.freeze(wielder);
			}
			Entity owner = minecraft.f_91074_;
			if (owner == null) {
				return;
			}
			// Only a fall within 48 blocks of the local player (squared distance below 2304) sets
			// the dim window. For example, now 1000, s 10 and landing 30 give dimFrom 990 and
			// dimLanding 1020.
			Entity glaive = level.m_6815_(wielder);
			if (glaive != null && owner.m_20280_(glaive) < 48 * 48 && s < landing) {
				dimFrom = now - s;
				dimLanding = now - s + landing;
			}
		});
		// The window is dropped 2 ticks after landing, matching the 2-tick fade-out in breath.
		if (!Double.isNaN(dimLanding) && now > dimLanding + 2) {
			dimLanding = Double.NaN;
			dimFrom = Double.NaN;
		}

		// The eclipse holds while any held glaive with this look and at least one target lies
		// within 40 blocks of the local player.
		boolean eclipse = false;
		for (GlaivePackets.Held held : GlaiveClient.allHeld()) {
			if (GlaiveLook.unpack(held.look(), 3) != 3
					|| held.targets().length == 0) {
				continue;
			}
			Entity glaive = level.m_6815_(held.wielderId());
			Entity owner = minecraft.f_91074_;
			if (glaive != null && owner != null && owner.m_20280_(glaive) < 40 * 40) {
				eclipse = true;
			}
		}
		prevTint = tint;
		// Moves 8% of the remaining gap each tick. From 0 it reads 0.08 after one tick and about
		// 0.9 after 28 ticks, and it falls back the same way.
		tint += ((eclipse ? 1 : 0) - tint) * 0.08f;
		// Hushes only in the last 4 ticks before landing; with dimLanding 1020 that is ticks 1016
		// to 1019.
		boolean hush = !Double.isNaN(dimLanding) && now >= dimLanding - 4 && now < dimLanding;
		if (hush) {
			hushVolume();
		} else {
			restoreVolume();
		}

		// Due rings are passed to SceneRefraction and dropped in the same pass; future ones stay
		// queued.
		RINGS.removeIf(pending -> {
			if (now < pending.when) {
				return false;
			}
			SceneRefraction.ring(pending.at, pending.radius, pending.life, pending.strength);
			return true;
		});
		COLLAPSES.removeIf(flash -> now - flash.born > COLLAPSE);

		// Expired puffs are removed first. The previous position is saved for every survivor, even
		// a delayed one, so interpolation stays still until it starts.
		Iterator<Puff> puffs = PUFFS.iterator();
		while (puffs.hasNext()) {
			Puff puff = puffs.next();
			if (now - puff.born > puff.life) {
				puffs.remove();
				continue;
			}
			puff.px = puff.x;
			puff.py = puff.y;
			puff.pz = puff.z;
			if (now < puff.born) {
				continue;
			}
			// Horizontal drag of 0.9 per tick. Vertical speed decays by 0.92 toward a steady
			// upward drift of 0.004 / 0.08 = 0.05 per tick.
			puff.vx *= 0.9;
			puff.vz *= 0.9;
			puff.vy = puff.vy * 0.92 + 0.004;
			puff.x += puff.vx;
			puff.y += puff.vy;
			puff.z += puff.vz;
		}
	}

	private static void hushVolume() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Reads the master level from the options each time and sets the sound manager to 6% of
		// it. The options value is never changed, so repeated calls do not compound.
		float gain = minecraft.f_91066_.m_92147_(SoundSource.MASTER);
		minecraft.m_91106_().m_120358_(SoundSource.MASTER, gain * 0.06f);
		quiet = true;
	}

	/** Puts the master volume back, only if it was hushed. */
	private static void restoreVolume() {
		if (!quiet) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		// Re-applies the options value to the sound manager, undoing the 6% gain.
		minecraft.m_91106_().m_120358_(SoundSource.MASTER,
				minecraft.f_91066_.m_92147_(SoundSource.MASTER));
		quiet = false;
	}

	/**
	 * Zero without a dim window. Otherwise progress from dimFrom to dimLanding is clamped to 0..1
	 * and passed to GlaiveChoreo.smooth, with the span held to at least 1 tick. With dimFrom 990
	 * and dimLanding 1020, time 1005 passes 0.5. After landing the result fades linearly over 2
	 * ticks, so at 1021 it is halved.
	 */
	private static float breath(double now) {
		if (Double.isNaN(dimLanding)) {
			return 0;
		}
		float f = (float) GlaiveChoreo.smooth(Mth.m_14008_((now - dimFrom) / Math.max(1, dimLanding - dimFrom), 0, 1));
		if (now > dimLanding) {
			f *= (float) Math.max(0, 1 - (now - dimLanding) / 2);
		}
		return f;
	}

	/**
	 * An eclipse alone tops out at 0.75, while a watched fall can take the dome to full strength.
	 */
	private static float night(float partialTick) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return 0;
		}
		return Math.max(0.75f * Mth.m_14179_(partialTick, prevTint, tint),
				breath(level.m_46467_() + partialTick));
	}

	/** Draws the night dome and its stars after the vanilla sky. */
	@SubscribeEvent
	public static void renderSky(RenderLevelStageEvent event) {
		// When ShaderCompat defers world effects, lateSky draws the dome instead, so it is never
		// drawn twice.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || ShaderCompat.deferWorldFx()) {
			return;
		}
		// Values at or below 0.003 would be invisible, so nothing is drawn.
		float night = night(event.getPartialTick());
		if (night <= 0.003f) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		sky(LevelStageMatrix.forStage(event.getPoseStack()), night, 92,
				level.m_46467_() + event.getPartialTick());
	}

	/** The deferred sky for the late pass. The dome runs past the far plane, so it draws with
	 * depth clamping on. */
	@SubscribeEvent
	public static void lateSky(ShaderCompat.LateWorld late) {
		float night = night(late.partialTick());
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (night <= 0.003f || level == null) {
			return;
		}
		// The dome is pushed to at least 210 blocks and past 1.5 times the renderer's far value; a
		// far value of 256 gives 384.
		double far = Minecraft.m_91087_().f_91063_.m_172790_();
		Matrix4f matrix = LevelStageMatrix.forStage(late.levelPose());
		ShaderCompat.withDepthClamp(() -> sky(matrix, night, Math.max(210, far * 1.5),
				level.m_46467_() + late.partialTick()));
	}

	/**
	 * Draws a translucent dome as a veil and flushes it, then draws stars and crosses into the
	 * glow batch and flushes that. Vertices are relative to the camera and transformed by view.
	 */
	private static void sky(Matrix4f view, float night, double distance, double now) {
		{
			VertexConsumer veil = BUFFERS.m_6299_(VEIL);
			int bands = 10;
			int slices = 40;
			double drop = -0.22;
			for (int i = 0; i < bands; i++) {
				// Ten bands run from 0.22 rad below the horizon to the zenith in steps of about
				// 0.179 rad. Alpha and colour are taken at each band edge, so each quad shades
				// smoothly between them.
				double pitch0 = drop + (Math.PI / 2 - drop) * i / bands;
				double pitch1 = drop + (Math.PI / 2 - drop) * (i + 1) / bands;
				float a0 = domeAlpha(pitch0) * night;
				float a1 = domeAlpha(pitch1) * night;
				float[] c0 = domeColour(pitch0);
				float[] c1 = domeColour(pitch1);
				for (int s = 0; s < slices; s++) {
					double yaw0 = Math.PI * 2 * s / slices;
					double yaw1 = Math.PI * 2 * (s + 1) / slices;
					colour(veil, view, dome(pitch0, yaw0, distance), c0, a0);
					colour(veil, view, dome(pitch0, yaw1, distance), c0, a0);
					colour(veil, view, dome(pitch1, yaw1, distance), c1, a1);
					colour(veil, view, dome(pitch1, yaw0, distance), c1, a1);
				}
			}
		}
		// The veil is ended before any star is written, so the stars draw over it.
		BUFFERS.m_109912_(VEIL);

		VertexConsumer rays = BUFFERS.m_6299_(GLOW);
		// The fixed seed gives the same 340 stars every frame. Reordering or adding random draws
		// inside the loop would move every later star.
		Random random = new Random(7L);
		// Stars only fade in once the dark passes a threshold.
		float awake = Mth.m_14036_((night - 0.15f) / 0.6f, 0, 1);
		if (awake > 0) {
		for (int i = 0; i < 340; i++) {
			// Drawing sin(pitch) uniformly from 0.12 to 1 spreads stars evenly by area over the
			// cap above about 0.12 rad.
			double pitch = Math.asin(0.12 + 0.88 * random.nextDouble());
			double yaw = random.nextDouble() * Math.PI * 2;
			float size = random.nextFloat();
			double phase = random.nextDouble() * 20;
			double speed = 0.04 + random.nextDouble() * 0.08;
			float twinkle = (0.35f + 0.65f * random.nextFloat())
					* (0.65f + 0.35f * (float) Math.sin(now * speed + phase));
			// Placed at 0.97 of the distance, so stars sit just inside the dome shell.
			Vector3f at = dome(pitch, yaw, distance * 0.97);
			// Size scales with distance, so stars look the same in both passes: 0.0022 × 92 ≈ 0.2
			// blocks at the normal sky stage.
			float angular = (float) distance * (size > 0.94f ? 0.0042f : 0.0022f);
			// Above 0.7 the star is platinum, from 0.4 to 0.7 it is a cool tint, and otherwise it
			// is warm.
			float[] col = size > 0.7f ? PLATINUM : (size > 0.4f ? new float[]{0.78f, 0.84f, 1f} : new float[]{1f, 0.88f, 0.66f});
			disc(rays, view, at, angular, col, twinkle * awake, 6);
			// the brightest few stars throw a little four-point cross
			if (size > 0.94f) {
				// The arms lie in the plane facing the camera: one is perpendicular to the view
				// ray and world up, the other completes the pair. Each reaches five times the disc
				// radius.
				Vector3f out = new Vector3f(at).normalize().negate();
				Vector3f across = new Vector3f(out).cross(0, 1, 0).normalize();
				Vector3f along = new Vector3f(across).cross(out).normalize();
				float arm = angular * 5;
				line(rays, view, new Vector3f(at).sub(new Vector3f(across).mul(arm)),
						new Vector3f(at).add(new Vector3f(across).mul(arm)), angular * 0.35f, col, 0, 0,
						twinkle * awake * 0.8f);
				line(rays, view, new Vector3f(at).sub(new Vector3f(along).mul(arm)),
						new Vector3f(at).add(new Vector3f(along).mul(arm)), angular * 0.35f, col, 0, 0,
						twinkle * awake * 0.8f);
			}
		}
		}
		BUFFERS.m_109912_(GLOW);
	}

	/**
	 * Alpha is 0.3 at the horizon and rises to 0.8 at the zenith, reaching about 0.63 at 45
	 * degrees. Below the horizon it falls linearly to 0 at -0.22 rad, the dome's lower edge.
	 */
	private static float domeAlpha(double pitch) {
		if (pitch < 0) {
			return (float) (0.3 * Math.max(0, 1 + pitch / 0.22));
		}
		return (float) (0.3 + 0.5 * Math.pow(pitch / (Math.PI / 2), 0.6));
	}

	/**
	 * Blends from the horizon colour to the zenith colour by the fraction of a right angle. The
	 * fraction is clamped, so the part below the horizon keeps the horizon colour.
	 */
	private static float[] domeColour(double pitch) {
		float t = (float) Mth.m_14008_(pitch / (Math.PI / 2), 0, 1);
		return new float[]{Mth.m_14179_(t, NIGHT_LOW[0], NIGHT_TOP[0]), Mth.m_14179_(t, NIGHT_LOW[1], NIGHT_TOP[1]),
				Mth.m_14179_(t, NIGHT_LOW[2], NIGHT_TOP[2])};
	}

	/**
	 * Converts pitch and yaw to a point on a sphere around the camera, with y up and yaw 0 along
	 * +x.
	 */
	private static Vector3f dome(double pitch, double yaw, double distance) {
		return new Vector3f((float) (Math.cos(pitch) * Math.cos(yaw) * distance), (float) (Math.sin(pitch) * distance),
				(float) (Math.cos(pitch) * Math.sin(yaw) * distance));
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (ShaderCompat.skipStage()) {
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return;
		}
		float partialTick = event.getPartialTick();
		double now = level.m_46467_() + partialTick;

		// Lenses first: the hanging gold ones, then the gyros around held targets and the collapses.
		List<Vec3> hanging = new ArrayList<>();
		GlaiveBlade.forEachHanging(now, (at, look) -> {
			if (GlaiveLook.unpack(look, 3) == 3) {
				hanging.add(at);
			}
		});
		// Wielders seen this frame; GYRO_OPENED is later cut down to them, so a gyro that
		// reappears opens from zero again.
		Set<Integer> worn = new HashSet<>();
		Vec3 eye = event.getCamera().m_90583_();
		Entity cameraEntity = event.getCamera().m_90592_();
		// In first person the viewer's own gyro lens is skipped.
		boolean firstPerson = !event.getCamera().m_90594_();
		for (GlaivePackets.Held held : GlaiveClient.allHeld()) {
			if (GlaiveLook.unpack(held.look(), 3) != 3) {
				continue;
			}
			int[] ids = held.targets();
			List<Entity> targets = new ArrayList<>();
			Vec3 centre = Vec3.f_82478_;
			// The centre is the mean of the targets' interpolated mid-height points. Ids with no
			// loaded entity are skipped, and a glaive with none left is ignored.
			for (int id : ids) {
				Entity target = level.m_6815_(id);
				if (target != null) {
					targets.add(target);
					centre = centre.m_82549_(target.m_20318_(partialTick).m_82520_(0, target.m_20206_() * 0.5, 0));
				}
			}
			if (targets.isEmpty()) {
				continue;
			}
			centre = centre.m_82490_(1.0 / targets.size());
			// Radius is the farthest target's distance from the centre plus half its larger
			// dimension. Two targets 4 apart, each 0.6 wide and 1.8 tall, give 2 + 0.9 = 2.9.
			float radius = 0;
			for (Entity target : targets) {
				radius = Math.max(radius, (float) target.m_20318_(partialTick)
						.m_82520_(0, target.m_20206_() * 0.5, 0).m_82554_(centre)
						+ Math.max(target.m_20205_(), target.m_20206_()) * 0.5f);
			}
			worn.add(held.wielderId());
			// The opening time is recorded only once. opened then rises from 0 to 1 over 8 ticks
			// through GlaiveChoreo.smooth.
			GYRO_OPENED.putIfAbsent(held.wielderId(), now);
			float opened = (float) GlaiveChoreo.smooth(Mth.m_14008_(
					(now - GYRO_OPENED.get(held.wielderId())) / 8.0, 0, 1));
			// The skip comes after the opening time is recorded, so the viewer's own lens keeps
			// its timer and appears fully opened when they leave first person.
			if (firstPerson && cameraEntity != null && cameraEntity.m_19879_() == held.wielderId()) {
				continue;
			}
			float highlight = (radius * 1.05f + 0.35f) * opened;
			// The lens fades in between 3 and 9 blocks beyond its edge; highlight 3.4 at distance
			// 10 gives (10 - 3.4 - 3) / 6 = 0.6.
			float near = (float) Mth.m_14008_((centre.m_82554_(eye) - highlight - 3) / 6, 0, 1);
			if (near > 0.02f) {
				GlaiveRefraction.lens(centre, highlight, radius, opened * near);
			}
		}
		GYRO_OPENED.keySet().retainAll(worn);
		for (Vec3 at : hanging) {
			// A hanging lens fades in between 2.5 and 6.5 blocks from the camera.
			float near = (float) Mth.m_14008_((at.m_82554_(eye) - 2.5) / 4, 0, 1);
			if (near > 0.02f) {
				GlaiveRefraction.lens(at, 0.75f, 0.2f, 0.8f * near);
			}
		}
		for (Flash flash : COLLAPSES) {
			double s = now - flash.born;
			if (s < 0) {
				continue;
			}
			float k = (float) (s / COLLAPSE);
			// Burst rises and falls as a sine over COLLAPSE ticks, with a further cut of up to 40%
			// by the end; at k = 0.5 it is 0.8, a lens radius of 2.24.
			float burst = (float) Math.sin(Math.PI * Math.min(1, k)) * (1 - k * 0.4f);
			float near = (float) Mth.m_14008_((flash.at.m_82554_(eye) - 4) / 6, 0, 1);
			// In first person, collapses close to the camera fade out further.
			if (firstPerson) {
				// In first person an extra fade applies from 8 to 16 blocks, so a flash close to
				// the camera stays fainter.
				near *= (float) Mth.m_14008_((flash.at.m_82554_(eye) - 8) / 8, 0, 1);
			}
			if (near > 0.02f) {
				GlaiveRefraction.lens(flash.at, 2.8f * burst, 0.4f, near);
			}
		}
		GlaiveRefraction.keepDepth();

		if (hanging.isEmpty() && PUFFS.isEmpty()) {
			return;
		}
		// Copies the stage matrix into a fresh pose, so every vertex here is in camera-relative
		// coordinates. The normal matrix is used for block shading.
		eye = event.getCamera().m_90583_();
		PoseStack camera = new PoseStack();
		camera.m_85850_().m_252922_().set(LevelStageMatrix.forStage(event.getPoseStack()));
		Matrix4f view = camera.m_85850_().m_252922_();
		Matrix3f viewNormal = new Matrix3f(view).normal();

		if (!hanging.isEmpty()) {
			// Blocks use the block atlas in their own batch, ended before the glow discs start.
			VertexConsumer buffer = BUFFERS.m_6299_(EARTH);
			for (Vec3 at : hanging) {
				orbit(buffer, view, viewNormal, at, eye, now);
			}
			BUFFERS.m_109912_(EARTH);

			VertexConsumer rays = BUFFERS.m_6299_(GLOW);
			for (Vec3 at : hanging) {
				Vector3f center = new Vector3f((float) (at.f_82479_ - eye.f_82479_), (float) (at.f_82480_ - eye.f_82480_),
						(float) (at.f_82481_ - eye.f_82481_));
				// A gold disc whose radius pulses between 0.26 and 0.34, with a small bright core
				// on top.
				disc(rays, view, center, 0.30f + 0.04f * (float) Math.sin(now * 0.3), GOLD, 0.5f, 12);
				disc(rays, view, center, 0.1f, PLATINUM, 0.95f, 8);
			}
			BUFFERS.m_109912_(GLOW);
		}

		if (!PUFFS.isEmpty()) {
			VertexConsumer veil = BUFFERS.m_6299_(VEIL);
			for (Puff puff : PUFFS) {
				// A puff that has not started is skipped, and k is the fraction of its life used.
				double s = now - puff.born;
				if (s < 0) {
					continue;
				}
				float k = (float) (s / puff.life);
				Vector3f center = new Vector3f(
						(float) (Mth.m_14139_(partialTick, puff.px, puff.x) - eye.f_82479_),
						(float) (Mth.m_14139_(partialTick, puff.py, puff.y) - eye.f_82480_),
						(float) (Mth.m_14139_(partialTick, puff.pz, puff.z) - eye.f_82481_));
				// Radius grows with the square root of age, from 0.6 to 2.5 times size. Alpha
				// ramps in over 2 ticks and falls as (1 - k)²; at k = 0.5 it is 0.26 × 0.25 =
				// 0.065.
				float r = puff.size * (0.6f + 1.9f * (float) Math.sqrt(k));
				float alpha = 0.26f * Math.min(1, (float) s / 2) * (1 - k) * (1 - k);
				disc(veil, view, center, r, DUST, alpha, 10);
			}
			BUFFERS.m_109912_(VEIL);
		}
	}

	/** A small spinning block with 24 smaller blocks orbiting it in three tilted lanes. */
	private static void orbit(VertexConsumer consumer, Matrix4f view, Matrix3f normal, Vec3 at, Vec3 eye, double now) {
		// Sprites are looked up on each call, once for the core and once for the debris.
		TextureAtlasSprite debris = GlaiveBlocks.sprite(Blocks.f_50723_);
		TextureAtlasSprite core = GlaiveBlocks.sprite(Blocks.f_50074_);
		Vector3f center = new Vector3f((float) (at.f_82479_ - eye.f_82479_), (float) (at.f_82480_ - eye.f_82480_),
				(float) (at.f_82481_ - eye.f_82481_));
		/** Packed full-bright light. */
		int full = 15728880;
		GlaiveBlocks.box(consumer, view, normal, center, new Vector3f(0.09f),
				new Quaternionf().rotationXYZ((float) now * 0.2f, (float) now * 0.3f, 0), core, WHITE, 1, full);

		// Lane is i % 3. Lane 1 spins the other way, and the radii are 0.85, 1.25 and 1.65, with
		// tilts of 0.5, 0.95 and 1.4 rad. The i × 0.81 phase spreads blocks around each lane.
		for (int i = 0; i < 24; i++) {
			double lane = i % 3;
			double orbiting = now * (0.05 + 0.015 * lane) * (lane == 1 ? -1 : 1) + i * 0.81;
			double radius = 0.85 + lane * 0.4;
			double tilt = 0.5 + lane * 0.45;
			Vector3f offset = new Vector3f(
					(float) (Math.cos(orbiting) * radius),
					(float) (Math.sin(orbiting) * radius * Math.sin(tilt)),
					(float) (Math.sin(orbiting) * radius * Math.cos(tilt)));
			// Sizes cycle 0.06 to 0.18 with i % 4, each box 2.2 times taller than wide. Every
			// fifth block is full-bright and the rest take the light sampled at the orbit centre.
			float size = 0.06f + 0.04f * (i % 4);
			Quaternionf turn = new Quaternionf().rotationXYZ((float) (now * 0.1 + i), (float) (now * 0.07 + i * 2), 0);
			GlaiveBlocks.box(consumer, view, normal, new Vector3f(center).add(offset), new Vector3f(size, size * 2.2f, size),
					turn, debris, WHITE, 1, i % 5 == 0 ? full : GlaiveBlocks.light(Minecraft.m_91087_().f_91073_,
							at.f_82479_, at.f_82480_, at.f_82481_));
		}
	}

	/** A tapered quad between two view-space points, used for the stars' crosses. */
	private static void line(VertexConsumer consumer, Matrix4f pose, Vector3f from, Vector3f to, float width,
			float[] color, float alphaA, float alphaB, float mid) {
		// Points from the segment's midpoint back to the view origin. Side is then perpendicular
		// to both the segment and the view ray, so the quad faces the camera. A zero-length or
		// view-aligned segment gives no side, and nothing is drawn.
		Vector3f toward = new Vector3f(from).add(to).mul(-0.5f);
		Vector3f side = new Vector3f(to).sub(from).cross(toward);
		if (side.lengthSquared() < 1e-10f) {
			return;
		}
		side.normalize().mul(width * 0.5f);
		if (mid >= 0) {
			/** A kite widest at 30% along; uniform mid alpha when both end alphas are zero. */
			Vector3f notch = new Vector3f(from).lerp(to, 0.3f);
			float tip = Math.max(alphaA, alphaB);
			colour(consumer, pose, from, color, alphaA == 0 && alphaB == 0 ? mid : alphaA);
			colour(consumer, pose, new Vector3f(notch).add(side), color, alphaA == 0 && alphaB == 0 ? mid : tip);
			colour(consumer, pose, to, color, alphaA == 0 && alphaB == 0 ? mid : 0);
			colour(consumer, pose, new Vector3f(notch).sub(side), color, alphaA == 0 && alphaB == 0 ? mid : tip);
			return;
		}
		// The plain form is a quad of even width, with alphaA at from and alphaB at to.
		colour(consumer, pose, new Vector3f(from).sub(side), color, alphaA);
		colour(consumer, pose, new Vector3f(from).add(side), color, alphaA);
		colour(consumer, pose, new Vector3f(to).add(side), color, alphaB);
		colour(consumer, pose, new Vector3f(to).sub(side), color, alphaB);
	}

	/** A faded disc facing the camera at a view-space point. */
	private static void disc(VertexConsumer consumer, Matrix4f pose, Vector3f center, float radius,
			float[] color, float alpha, int sides) {
		// Skips near-invisible discs and discs centred on the camera, where no facing direction
		// exists.
		if (alpha <= 0.005f) {
			return;
		}
		Vector3f toCamera = new Vector3f(center).negate();
		if (toCamera.lengthSquared() < 1e-8f) {
			return;
		}
		toCamera.normalize();
		// Right lies perpendicular to the view ray and world up. Looking straight up or down it
		// falls back to +x.
		Vector3f right = new Vector3f(toCamera).cross(0, 1, 0);
		if (right.lengthSquared() < 1e-6f) {
			right.set(1, 0, 0);
		}
		right.normalize();
		Vector3f up = new Vector3f(right).cross(toCamera).normalize();
		for (int i = 0; i < sides; i++) {
			double a0 = Math.PI * 2 * i / sides;
			double a1 = Math.PI * 2 * (i + 1) / sides;
			Vector3f p0 = new Vector3f(center).add(new Vector3f(right).mul((float) Math.cos(a0) * radius))
					.add(new Vector3f(up).mul((float) Math.sin(a0) * radius));
			Vector3f p1 = new Vector3f(center).add(new Vector3f(right).mul((float) Math.cos(a1) * radius))
					.add(new Vector3f(up).mul((float) Math.sin(a1) * radius));
			// Each side is a quad with two coincident vertices at the centre, so QUADS mode draws
			// a triangle fan. Alpha drops from the centre to zero at the rim, giving the soft
			// edge.
			colour(consumer, pose, center, color, alpha);
			colour(consumer, pose, center, color, alpha);
			colour(consumer, pose, p1, color, 0);
			colour(consumer, pose, p0, color, 0);
		}
	}

	/**
	 * Colour channels are capped at 1 and alpha is clamped to 0..1 before the vertex is ended.
	 */
	private static void colour(VertexConsumer consumer, Matrix4f pose, Vector3f at, float[] color, float alpha) {
		consumer.m_252986_(pose, at.x, at.y, at.z).m_85950_(Math.min(1, color[0]),
				Math.min(1, color[1]), Math.min(1, color[2]), Mth.m_14036_(alpha, 0, 1)).m_5752_();
	}

	/** Dims the screen as a watched fall builds toward landing. */
	@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Overlay {
		private Overlay() {
		}

		@SubscribeEvent
		public static void register(RegisterGuiOverlaysEvent event) {
			event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "glaive_sky_dim", (gui, graphics, partialTick,
					width, height) -> {
				ClientLevel level = Minecraft.m_91087_().f_91073_;
				if (level == null) {
					return;
				}
				// Darkening peaks at 0.3 × breath before Comfort.flash adjusts it, and is skipped
				// once it is nearly transparent.
				float alpha = Comfort.flash(0.3f * breath(level.m_46467_() + partialTick));
				if (alpha <= 0.005f) {
					return;
				}
				// Alpha goes in the top byte over a fixed RGB; alpha 0.2 gives 51 << 24.
				graphics.m_280509_(0, 0, width, height, (int) (alpha * 255) << 24 | 0x0A0820);
			});
		}
	}
}
