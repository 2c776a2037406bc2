package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusDynamics;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusLegs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Glowing pedestals under the colossus's supporting feet.
 *
 * <p>Each planned contact gets a gold ring with jade petals and, on open
 * ground, gold tendrils running out over the terrain.  A contact on a raised
 * support also gets a root pillar from the ground up to the support; when the
 * foot moves off such a support, the old pillar sinks back into the ground.
 */
final class ColossusPedestals {

	/** Warm gold for the rings and tendrils. */
	private static final float[] GOLD = {1.0F, 0.84F, 0.5F};
	/** Jade for the petals and centre glow. */
	private static final float[] JADE = {0.62F, 1.0F, 0.72F};
	/** Ticks before landing that the pedestal starts to open. */
	private static final double OPEN = 14.0;
	/** Ticks before landing that a raised support's pillar starts to grow. */
	private static final double GROW = 22.0;
	/** Ticks a left-behind pillar takes to sink. */
	private static final double SINK = 40.0;
	/** Full pedestal radius. */
	private static final double RADIUS = 1.9;

	/** Each leg's contact from the previous frame. */
	private final ColossusLegs.Contact[] last = new ColossusLegs.Contact[4];
	/**
	 * Pillars from supports that feet have left, each kept for SINK ticks.
	 */
	private final List<Sinking> sinking = new ArrayList<>();
	/**
	 * Starts at negative infinity so the first frame counts as advancing.
	 */
	private double lastT = Double.NEGATIVE_INFINITY;

	/** A raised support the foot has left: its pillar sinks back into the ground. */
	private record Sinking(Vec3 top, double ground, double since, int seed) {}

	void draw(ColossusPaint paint, ColossusGait.Pose pose, double now, ColossusTerrain terrain, float auraStrength) {
		// Unplanned poses draw nothing and leave last[] untouched.
		if (!pose.planned) return;
		// No new sinking pillars while time runs backwards.
		boolean advancing = now >= this.lastT;
		this.lastT = now;
		for (int leg = 0; leg < 4; leg++) {
			ColossusLegs.Contact c = pose.contacts[leg];
			if (c == null) continue;
			ColossusLegs.Contact pl = last[leg];
			// A pillar only starts sinking when the new landing is more than 0.5 (squared 0.25)
			// from a raised support landing.
			if (advancing && pl != null && pl.raisedSupport()
				&& pl.landing().m_82557_(c.landing()) > 0.25)
				sinking.add(new Sinking(pl.landing(), pl.groundHeight(), now,
					leg * 31 + (int) pl.landing().f_82479_));
			last[leg] = c;
			pedestal(paint, c, now, leg, terrain, auraStrength);
		}

		// Drops pillars older than SINK and any whose start now lies in the future.
		sinking.removeIf(sunk -> now - sunk.since() > SINK || now < sunk.since());
		for (Sinking sunk : sinking) {
			double p = (now - sunk.since()) / SINK;
			// Height factor runs from 1 at the start to 0 at 40 ticks, easing at both ends.
			ColossusMesh.rootPillar(paint, sunk.top(), sunk.ground(), 1 - p * p * (3 - 2 * p), sunk.seed());
		}
	}

	private static void pedestal(ColossusPaint paint, ColossusLegs.Contact c, double now, int leg,
								 ColossusTerrain terrain, float auraStrength) {
		Vec3 land = c.landing();
		// Contacts farther than 220 from the camera are skipped.
		if (paint.distance(land) > 220) return;
		double sink = 0, prog;
		float presence;
		// A non-negative ticksToLand means the foot is still on its way down.
		if (c.ticksToLand() >= 0) {
			// A raised support's pillar grows before the foot arrives.
			if (c.raisedSupport())
				ColossusMesh.rootPillar(paint, land, c.groundHeight(), smooth(1.0 - c.ticksToLand() / GROW),
					leg * 31 + (int) land.f_82479_);
			// The ring itself only appears within 14 ticks of landing.
			if (c.ticksToLand() > OPEN) return;
			prog = smooth(1.0 - c.ticksToLand() / OPEN);
			presence = (float) (0.55 * prog);
		} else {
			double since = Math.max(0.0, c.plantedTicks());
			if (c.raisedSupport())
				ColossusMesh.rootPillar(paint, land, c.groundHeight(), 1.0, leg * 31 + (int) land.f_82479_);
			// The plant settles with the contact spring.
			prog = 1.0;
			sink = 0.25 * ColossusDynamics.contact(since);
			// Bright on landing, easing to a steady level.
			presence = (float) (0.22 + 0.78 * Math.exp(-since / 9.0));
		}
		// Brighter at night.
		float a = presence * (auraStrength * (1.25F + 0.5F * (1.0F - paint.day)));
		if (a <= 0.01F) return;
		double py = c.supportHeight() + 0.08 - sink;
		// Ring radius opens from 55% to 100% of 1.9.
		double R = RADIUS * (0.55 + 0.45 * prog);
		circle(paint, land.f_82479_, py, land.f_82481_, R, 28, 0.09, GOLD, a);
		circle(paint, land.f_82479_, py, land.f_82481_, R * 0.42, 16, 0.06, GOLD, a * 0.7F);
		// Petals: eight diamonds between the inner ring and the outer tips.
		double spin = leg * 0.4;
		for (int m = 0; m < 8; m++) {
			double am0 = spin + m * Math.PI / 4;
			double r0 = R * 0.42, r1 = R * (0.85 + 0.45 * prog);
			double hi = 0.3337942194439155;       // petal half-angle at the inner ring
			Vec3 i0 = flat(land, py, am0 - hi, r0), i1 = flat(land, py, am0 + hi, r0);
			Vec3 n0 = flat(land, py, am0 - hi * 0.6, (r0 + r1) * 0.55);
			Vec3 n1 = flat(land, py, am0 + hi * 0.6, (r0 + r1) * 0.55);
			Vec3 tip = flat(land, py, am0, r1);
			line(paint, i0, n0, 0.05, JADE, a);
			line(paint, n0, tip, 0.05, JADE, a);
			line(paint, i1, n1, 0.05, JADE, a);
			line(paint, n1, tip, 0.05, JADE, a);
		}

		// On open dry ground, five gold tendrils curl outward from the ring, following the terrain down.
		if (!c.raisedSupport() && !terrain.water(land.f_82479_, land.f_82481_)) {
			for (int k = 0; k < 5; k++) {
				double a2 = spin + k * Math.PI * 2 / 5 + 0.3;
				double len = (2.0 + 1.5 * ColossusMesh.hash(leg, k, 77)) * prog;
				double px = land.f_82479_ + Math.cos(a2) * R;
				double pz = land.f_82481_ + Math.sin(a2) * R;
				double pyPrev = py;
				for (int s = 1; s <= 4; s++) {
					double u = s / 4.0;
					double ga = a2 + 0.35 * Math.sin(u * 3.0 + k);
					double x = land.f_82479_ + Math.cos(ga) * (R + len * u);
					double z = land.f_82481_ + Math.sin(ga) * (R + len * u);
					// Tendrils may drop to follow the ground but never rise above the ring.
					double y = Math.min(py, terrain.ground(x, z) + 0.12);
					float fade = a * (float) (1.0 - u) * 0.8F;
					// The start alpha gets an extra 0.1·a, so each segment fades along its length.
					paint.glowLine(px, pyPrev, pz, x, y, z, 0.05, GOLD[0], GOLD[1], GOLD[2], fade + 0.1F * a, fade);
					px = x;
					pyPrev = y;
					pz = z;
				}
			}
		}

		paint.glowDot(land.f_82479_, py + 0.2, land.f_82481_, R * 0.9,
			JADE[0] * a * 0.35F, JADE[1] * a * 0.35F, JADE[2] * a * 0.35F);
	}

	/** Flat ring point at an absolute height. */
	private static Vec3 flat(Vec3 a, double y, double ang, double r) {
		return new Vec3(a.f_82479_ + Math.cos(ang) * r, y, a.f_82481_ + Math.sin(ang) * r);
	}

	private static void line(ColossusPaint paint, Vec3 a, Vec3 b, double width, float[] c, float alpha) {
		paint.glowLine(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_, width, c[0], c[1], c[2], alpha, alpha);
	}

	/** Horizontal circle at an absolute height. */
	private static void circle(ColossusPaint paint, double cx, double y, double cz, double r, int segs, double width, float[] c, float alpha) {
		// Starts at angle 0. The last segment (k = segs) lands back on it and closes the ring.
		double px = cx + r, pz = cz;
		for (int k = 1; k <= segs; k++) {
			double ang = k * Math.PI * 2 / segs;
			double x = cx + Math.cos(ang) * r, z = cz + Math.sin(ang) * r;
			paint.glowLine(px, y, pz, x, y, z, width, c[0], c[1], c[2], alpha, alpha);
			px = x;
			pz = z;
		}
	}

	private static double smooth(double v) {
		double k = Math.max(0.0, Math.min(1.0, v));
		return k * k * (3 - 2 * k);
	}
}
