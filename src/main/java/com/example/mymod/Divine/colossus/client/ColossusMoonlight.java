package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusAttackState;
import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Moon attack's light.
 *
 * <p>While a moon strike charges, {@link #leaning} draws soft beams from points
 * on the halo shell down to scattered ground points that converge on the aim,
 * with a ground pool and rising motes under it.  Released strikes become a
 * {@link #shaft} (normal strike) or a {@link #pillar} (great strike).  Every
 * state is derived from the strike's own release/land timestamps and
 * deterministic per-index noise, so nothing is kept between frames except the
 * strike's settled landing point.
 */
final class ColossusMoonlight {
	/** Moon blue-white. */
	private static final float[] MOON = {0.7F, 0.8F, 1.0F};
	/** White core colour for motes and impact glows. */
	private static final float[] CORE = {0.92F, 0.95F, 1.0F};
	/** Number of beams spread around the halo shell. */
	private static final int SHAFTS = 11;
	/** Ticks to a full collection. */
	private static final double FULL = 60.0;

	private ColossusMoonlight() {
	}

	/**
	 * A NaN chargeStart means no charge is running. Charge beams need form 1, a charge and an aim.
	 * Strikes draw from their release tick on, as a shaft or, when great, a pillar.
	 */
	static void draw(ColossusPaint paint, ColossusRenderer.ClientColossus r, double t, ColossusGait.Pose pose) {
		Vec3 halo = ColossusFrame.haloCentre(pose);
		if (!Double.isNaN(r.chargeStart) && r.chargeForm == 1 && r.aim != null)
			leaning(paint, r, t - r.chargeStart, t, halo, pose, r.aim);
		for (ColossusRenderer.Strike s : r.strikes)
			if (s.form == 1 && !(t < s.release)) {
				if (s.great) pillar(paint, r, s, t, halo, pose);
				else shaft(paint, r, s, t, halo);
			}
	}

	/**
	 * Smoothstep on input clamped to 0..1: 0 or below gives 0, 1 or above gives 1, 0.5 gives 0.5,
	 * with flat ends.
	 */
	private static double smooth(double x) {
		double p = Mth.m_14008_(x, 0.0, 1.0);
		return p * p * (3.0 - 2.0 * p);
	}

	/** Deterministic per-index noise — no client state, so the beams are stable frame-to-frame. */
	private static double hash(int a, int b) {
		// Keeps only the fractional part, so the result is in [0,1) and the same (a, b) always
		// gives the same value.
		double v = Math.sin(a * 12.9898 + b * 78.233) * 43758.5453;
		return v - Math.floor(v);
	}

	/** A point on the halo shell for the given slot, drifting slowly with the pose time. */
	private static Vec3 rim(ColossusGait.Pose pose, Vec3 halo, int slot, double r) {
		// Flat horizontal axes: pitch must not move where the beams begin.
		Vec3 side = new Vec3(pose.headDir.f_82479_, 0, pose.headDir.f_82481_).m_82541_();
		// Slots are evenly spaced with a half-slot offset, and pose time adds a slow turn. Of 11
		// slots, slot 0 sits 0.5/11 of a turn round.
		double a = (slot + 0.5) / SHAFTS * Math.PI * 2 + pose.t * 0.0012;
		double reach = 16.5 * r;
		// The ring stands upright across the flat heading: cos moves sideways, sin moves up.
		// Radius is 16.5 * r, so r = 0.9 gives 14.85.
		return halo.m_82520_(-side.f_82481_ * Math.cos(a) * reach, Math.sin(a) * reach, side.f_82479_ * Math.cos(a) * reach);
	}

	/**
	 * One arcing beam from {@code a} to {@code b}, bowed by {@code bow} and revealed up to {@code grow}.
	 * Three stacked layers of decreasing width (bloom / body / core).
	 */
	private static void beam(ColossusPaint paint, Vec3 a, Vec3 b, Vec3 bow, double wA, double wB, float[] c, float alpha, double grow) {
		// The three layer alphas sum to 1.0 (0.42 + 0.34 + 0.24), so the stacked layers together
		// carry the given alpha.
		layer(paint, a, b, bow, wA, wB, c, alpha * 0.42F, grow);           // soft bloom
		layer(paint, a, b, bow, wA * 0.66, wB * 0.66, c, alpha * 0.34F, grow);   // body
		layer(paint, a, b, bow, wA * 0.38, wB * 0.38, c, alpha * 0.24F, grow);    // core
	}

	private static void layer(ColossusPaint paint, Vec3 a, Vec3 b, Vec3 bow,
							  double wA, double wB, float[] c, float alpha, double grow) {
		// 12 segments, 13 points. With grow below 1, every point is packed into the first grow
		// fraction of the path.
		final int n = 12;
		Vec3[] pts = new Vec3[n + 1];
		double[] w = new double[n + 1];
		float[] al = new float[n + 1];
		for (int k = 0; k <= n; k++) {
			double u = (double) k / n;
			double reveal = u * grow;
			// The bow offset 4·reveal·(1-reveal) is 0 at both ends and exactly the full bow at
			// reveal 0.5.
			pts[k] = a.m_82549_(b.m_82546_(a).m_82490_(reveal)).m_82549_(bow.m_82490_(4 * reveal * (1 - reveal)));
			w[k] = Mth.m_14139_(reveal, wA, wB);
			// While still growing, the leading end fades out.
			al[k] = alpha * (float) (grow >= 1 ? 1.0 : Mth.m_14008_((1 - u) * 5.0, 0.0, 1.0))
				* (float) Mth.m_14008_(reveal / 0.14, 0.0, 1.0)                           // fade in away from the source
				* (float) (1.0 - 0.8 * smooth((reveal - 0.8) / 0.2))                      // dim over the last stretch
				* (float) (0.25 + 0.75 * Math.pow(reveal, 1.5));                          // brighter toward the far end
		}
		paint.softLight(pts, w, c[0], c[1], c[2], al);
	}

	private static void pool(ColossusPaint paint, ColossusRenderer.ClientColossus r, Vec3 c, double radius, float alpha) {
		// Gain by camera distance so the pool stays readable from afar.
		float a = alpha * (1 + 0.9f * (float) smooth((paint.distance(c) - 60) / 110));
		if (a <= 0.004F) return;
		// Light the strike's own ground tops, then restore the previous ones.
		ColossusPaint.GroundTops gt = paint.ground;
		// This swap must be undone below so later draws see the previous ground tops.
		paint.ground = r.strikeGround;
		paint.blockLight(ColossusTerrain.INSTANCE, c.f_82479_, c.f_82481_, radius + 1, MOON[0], MOON[1], MOON[2],
			(x, z) -> {
				// The max keeps a zero radius from dividing by zero.
				double d = Math.hypot(x - c.f_82479_, z - c.f_82481_) / Math.max(0.1, radius);
				if (d >= 1) return 0F;
				// The (1-d²)² falloff is 1 at the centre and 0 at the rim with no edge. At d = 0.5
				// it gives 0.5625.
				double f = 1 - d * d;
				return a * (float) (f * f);
			});
		paint.ground = gt;
	}

	/** Deterministic bright motes drifting upward from a ground point. */
	private static void motes(ColossusPaint paint, Vec3 c, double spread, double t, int count, float strength, int salt) {
		if (strength <= 0.01F) return;
		for (int k = 0; k < count; k++) {
			double ang = hash(k, salt + 1) * Math.PI * 2;
			double dist = Math.sqrt(hash(k, salt + 2)) * spread;
			double life = 70 + 50 * hash(k, salt + 3);
			// Each mote loops over its own life of 70..120 ticks with its own phase, so the motes
			// never rise in step.
			double lt = ((t + hash(k, salt + 4) * life) % life) / life;
			double x = c.f_82479_ + Math.cos(ang + lt * 0.8) * dist;
			double z = c.f_82481_ + Math.sin(ang + lt * 0.8) * dist;
			double y = c.f_82480_ + 0.3 + lt * (14 + hash(k, salt + 5) * 14);
			// sin(π·lt) is 0 at both ends of the loop, so a mote wrapping back to the ground does
			// not pop.
			float a = strength * (float) Math.sin(Math.PI * lt) * 0.8F;
			paint.glowDot(x, y, z, 0.2 + 0.16 * hash(k, salt + 6), CORE[0] * a, CORE[1] * a, CORE[2] * a);
		}
	}

	// ---------------------------------------------------------------------
	// Charge: beams from the halo shell to ground points converging on the aim
	// ---------------------------------------------------------------------

	private static void leaning(ColossusPaint paint, ColossusRenderer.ClientColossus r, double el, double t,
								Vec3 halo, ColossusGait.Pose pose, Vec3 aim) {
		// el is the number of ticks since the charge began.
		if (el < 8) return;                                   // nothing in the first ticks of the charge
		double fill = Math.min(1, el / FULL);                 // collection progress
		double form = smooth((el - 8) / 14);                  // beams fade in
		double gy = ColossusMesh.smoothGround(ColossusTerrain.INSTANCE, aim.f_82479_, aim.f_82481_);
		Vec3 g = new Vec3(aim.f_82479_, gy, aim.f_82481_);
		// The disc radius follows the charge level reached after the whole elapsed ticks.
		double radius = ColossusAttackState.radius(ColossusAttackState.charge((long) el));

		// Ground points start spread around a spot ahead of the body centre.
		Vec3 drawTop = pose.centre.m_82549_(new Vec3(pose.headDir.f_82479_, 0, pose.headDir.f_82481_).m_82541_().m_82490_(6));
		for (int i = 0; i < SHAFTS; i++) {
			{
				Vec3 tip = rim(pose, halo, i, 0.9);
				// Each beam's ground end starts on a ring around the body and slides toward its own point in the aim disc.
				double ga = (i + 0.5) / SHAFTS * Math.PI * 2 + hash(i, 2) * 0.6;
				// Start ring radius is 30..52 per beam.
				double gr = 30 + 22 * hash(i, 1);
				double fx = drawTop.f_82479_ + Math.cos(ga) * gr;
				double fz = drawTop.f_82481_ + Math.sin(ga) * gr;
				Vec3 ft = new Vec3(fx, ColossusMesh.smoothGround(ColossusTerrain.INSTANCE, fx, fz), fz);
				// Each beam starts converging 10..32 ticks into the charge and takes 34 ticks to
				// reach its target.
				double conf = smooth((el - 10 - hash(i, 3) * 22) / 34);
				double da = hash(i, 4) * Math.PI * 2;
				// sqrt of a uniform value spreads targets evenly by area over a disc of 0.62 ×
				// radius.
				double dr = radius * 0.62 * Math.sqrt(hash(i, 5));
				Vec3 target = g.m_82520_(Math.cos(da) * dr, 0, Math.sin(da) * dr);
				Vec3 m = ft.m_82549_(target.m_82546_(ft).m_82490_(conf));
				// Horizontal bow while the ground end travels, straight at both ends.
				Vec3 bow = ft.m_82546_(target).m_82490_(0.16 * Math.sin(Math.PI * conf)).m_82542_(1.0, 0.0, 1.0);
				// Per-beam breathing phase.
				float sway = (float) (0.85 + 0.15 * Math.sin(t / 19.0 + i * 1.7));
				float a = (float) (form * (0.06 + 0.035 * conf)) * sway;
				// The ground-end width widens from 8 to half the radius as the beam converges.
				beam(paint, tip, m, bow, 2.2, Mth.m_14139_(conf, 8, radius * 0.5), MOON, a, 1.0);
			}
		}
		// Once the collection is full the pool pulses.
		float ready = fill >= 1 ? (float) (0.92 + 0.08 * Math.sin(t / 7.0)) : 1f;
		// Pool radius grows from 0.55 to 1.15 × radius as the collection fills.
		pool(paint, r, g, radius * (0.55 + 0.6 * fill), (float) (0.24 * smooth((el - 12) / 30)) * ready);
		// Motes over the aim, more of them as the collection fills.
		motes(paint, g, radius * 0.8, t, (int) (10 + 26 * fill), (float) smooth((el - 16) / 30) * 0.7F, 11);
	}

	private static void shaft(ColossusPaint paint, ColossusRenderer.ClientColossus r, ColossusRenderer.Strike s, double t, Vec3 halo) {
		// One beam per strike, growing from the halo to the struck point over the
		// flight, then fading out after landing.
		double flight = Math.max(1, s.land - s.release);
		double sinceLand = t - s.land;
		if (sinceLand > 60) return;                                   // expired
		Vec3 g = struck(s, t);
		// The beam starts a little off the halo centre, toward the target.
		Vec3 anchor = halo.m_82549_(g.m_82546_(halo).m_82541_().m_82490_(4));
		double grow = Math.min(1.0, (t - s.release) / flight);
		grow = grow * grow * (3 - 2 * grow);
		// Full alpha before landing. After landing (1-x)^1.6 reaches 0 at 46 ticks, before the
		// 60-tick cutoff.
		float alpha = sinceLand < 0 ? 1f : (float) Math.pow(1 - Math.min(1.0, sinceLand / 46), 1.6);
		beam(paint, anchor, g, Vec3.f_82478_, 4.5, 7.5, MOON, 0.5F * alpha, grow);
		if (sinceLand < 0) return;
		// Impact glow at the beam's base.
		float impact = (float) Math.pow(Math.max(0, 1 - sinceLand / 14), 2);
		// Glow radius widens from 3 to 8 as its brightness dies over 14 ticks.
		paint.glowDot(g.f_82479_, g.f_82480_ + 0.8, g.f_82481_, 3 + 5 * (1 - impact),
			CORE[0] * impact * 0.5F, CORE[1] * impact * 0.5F, CORE[2] * impact * 0.5F);
		pool(paint, r, g, 8.5, 0.4F * (float) Math.pow(Math.max(0, 1 - sinceLand / 50), 1.4));
		// Motes rising off the impact.
		motes(paint, g, 4.0, t, 20, (float) (1 - sinceLand / 60) * smoothStart(sinceLand, 4), 23);
	}

	private static float smoothStart(double x, double w) { return (float) smooth(x / w); }

	/**
	 * Where the shaft lands: until landing it follows the hit entity (if still
	 * near the strike point), snapped to the ground unless far above or below it;
	 * after landing the point is kept.
	 */
	private static Vec3 struck(ColossusRenderer.Strike s, double t) {
		// Re-evaluated every frame until the land tick, then frozen. A strike first seen after
		// landing computes it once.
		if (s.moonAt == null || t < s.land) {
			Vec3 head = s.at;
			ClientLevel lvl = Minecraft.m_91087_().f_91073_;
			// A negative hitId means no tracked entity. Squared distance under 144 means the
			// entity is within 12 of the strike point.
			if (s.hitId >= 0 && lvl != null && lvl.m_6815_(s.hitId) instanceof LivingEntity le
				&& le.m_20182_().m_82557_(s.at) < 144)
				head = le.m_20182_();
			double gy = ColossusMesh.smoothGround(ColossusTerrain.INSTANCE, head.f_82479_, head.f_82481_);
			// Snapped to smoothed ground unless the point is more than 40 above or below it.
			s.moonAt = new Vec3(head.f_82479_, Math.abs(head.f_82480_ - gy) > 40 ? head.f_82480_ : gy, head.f_82481_);
		}
		return s.moonAt;
	}

	// ---------------------------------------------------------------------
	// The great moon's impact pillar
	// ---------------------------------------------------------------------

	/** Great moon: gathering beams converge on the target during flight, then a wide pillar stands and fades. */
	private static void pillar(ColossusPaint paint, ColossusRenderer.ClientColossus r, ColossusRenderer.Strike s, double t, Vec3 halo, ColossusGait.Pose pose) {
		double flight = Math.max(1, s.land - s.release);
		double sinceLand = t - s.land;
		// Pillar lifetime in ticks after landing.
		double plant = 110;
		// pole already reaches 0 at 110 ticks. The extra 10 only lets the flash tail off.
		if (sinceLand > plant + 10) return;
		double radius = ColossusAttackState.radius(s.charge);
		// Uses the strike point directly, so unlike a shaft the pillar does not follow a hit
		// entity.
		double gy = ColossusMesh.smoothGround(ColossusTerrain.INSTANCE, s.at.f_82479_, s.at.f_82481_);
		Vec3 g = new Vec3(s.at.f_82479_, gy, s.at.f_82481_);
		double grow = smooth((t - s.release) / flight);
		if (sinceLand < 0) {
			// Straight beams from a shrinking halo ring to points closing in on the target,
			// plus one main beam from the halo that brightens as the strike nears.
			for (int i = 0; i < SHAFTS; i++) {
				// The ring shrinks from 0.9 to 0.22 of the halo radius over the flight.
				Vec3 tip = rim(pose, halo, i, Mth.m_14139_(grow, 0.9, 0.22));
				double da = hash(i, 4) * Math.PI * 2;
				// Target disc closes to 30% of its starting size at landing.
				double dr = radius * 0.5 * Math.sqrt(hash(i, 5)) * (1 - grow * 0.7);
				beam(paint, tip, g.m_82520_(Math.cos(da) * dr, 0, Math.sin(da) * dr), Vec3.f_82478_, 2.2, radius * 0.5, MOON, (float) (0.095 * (1 - grow)), 1.0);
			}
			Vec3 drawTopP = halo.m_82549_(g.m_82546_(halo).m_82541_().m_82490_(3));
			// 14.025 is 16.5 × 0.85, the pillar's base width at landing, so the width does not
			// jump when the pillar takes over.
			beam(paint, drawTopP, g, Vec3.f_82478_, 14.025, radius * 1.25, MOON, (float) (0.62 * grow), 1.0);
			// Ground under the aim brightens toward the strike.
			pool(paint, r, g, radius * 1.2, (float) (0.24 + 0.2 * grow));
			motes(paint, g, radius * 0.8, t, 36, 0.7F, 11);
			return;
		}
		double locked = Math.min(1.0, sinceLand / plant);
		float pole = (float) Math.pow(1 - locked, 1.5);       // slow fade over the lifetime
		// Short flash right after landing.
		float flash = (float) Math.exp(-sinceLand / 7);
		double topWidth = radius * Mth.m_14139_(locked, 1.25, 0.6);
		double baseWidth = 16.5 * Mth.m_14139_(locked, 0.85, 0.45);
		Vec3 drawTop = halo.m_82549_(g.m_82546_(halo).m_82541_().m_82490_(3));
		beam(paint, drawTop, g, Vec3.f_82478_, baseWidth, topWidth, MOON,
			0.46F * pole + 0.16F * flash, 1.0);
		// Bright core at the impact for the first ticks.
		if (sinceLand < 18) {
			float g0 = (float) Math.pow(1 - sinceLand / 18, 2) * 0.22F;
			paint.glowDot(g.f_82479_, g.f_82480_ + 1, g.f_82481_, radius * (0.9 + 0.8 * sinceLand / 18),
				CORE[0] * g0, CORE[1] * g0, CORE[2] * g0);
		}
		// Pool radius swells from 1.25 to 1.75 × radius at 30 ticks, then back to 1.25 at 60.
		pool(paint, r, g, radius * (1.25 + 0.5 * Math.sin(Math.PI * Math.min(1.0, sinceLand / 60))), 0.44F * pole + 0.1F * flash);
		// A short column straight down onto the impact.
		beam(paint, g.m_82520_(0, 52, 0), g, Vec3.f_82478_, radius * 0.5, radius * 0.95, MOON, 0.24F * pole + 0.1F * flash, 1.0);
		// Motes rising off the pillar's base.
		motes(paint, g, radius, t, 110, pole * smoothStart(sinceLand, 6), 37);
	}

}
