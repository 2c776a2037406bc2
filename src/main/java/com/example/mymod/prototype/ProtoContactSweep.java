package com.example.mymod.prototype;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Continuous attacker-side contact volume for one planned prototype swing. */
public final class ProtoContactSweep {
	/**
	 * 8 substeps give 9 sampled frames per tick.
	 */
	private static final int SUBSTEPS = 8;
	private final ProtoChoreo.Frame[] frames = new ProtoChoreo.Frame[SUBSTEPS + 1];
	private final ProtoArt art;
	private final int tick;
	private final double tolerance;
	private AABB bounds;

	public ProtoContactSweep(ProtoChoreo.Cast cast, int tick, double time) {
		// Default contact tolerance in blocks.
		this(cast, tick, time, 0.35);
	}

	public ProtoContactSweep(ProtoChoreo.Cast cast, int tick, double time, double tolerance) {
		this.tolerance = tolerance;
		art = cast.art();
		this.tick = tick;
		// Sweep from the previous tick, but never from before the start of the
		// contact window containing this tick.
		int window = art.window(tick);
		double first;
		// Outside any contact window all frames sit at this tick, giving a zero-length sweep. The
		// same happens on a window's first tick.
		if (window < 0) {
			first = tick;
		} else {
			int begin = art.windows[window][0];
			first = Math.max(tick - 1, begin);
		}
		for (int substep = 0; substep <= SUBSTEPS; substep++) {
			// Each frame's time is shifted by the same offset as its frame tick. For tick 20, time
			// 20.5 and first 19, substep 4 samples 19.5 at time 20.0.
			double timeFrame = first + (tick - first) * substep / (double) SUBSTEPS;
			frames[substep] = ProtoChoreo.frame(cast, timeFrame, time - tick + timeFrame);
			for (int weapon = 0; weapon < 3; weapon++) {
				// Whether a weapon cuts is judged at this tick only, not per substep.
				if (!ProtoArts.cutting(art, tick, weapon)) continue;
				for (Vec3 point : ProtoChoreo.edge(weapon, frames[substep].weapons()[weapon])) {
					AABB point_bounds = new AABB(point, point);
					bounds = bounds == null ? point_bounds : bounds.m_82367_(point_bounds);
				}
			}
		}
	}

	public AABB bounds() {
		// Null when no weapon was cutting; otherwise the swept edges grown by the tolerance.
		return bounds == null ? null : bounds.m_82400_(tolerance);
	}

	public boolean touches(int weapon, AABB target) {
		if (!ProtoArts.cutting(art, tick, weapon)) return false;
		// Test each substep segment of the weapon's path against the target.
		for (int substep = 1; substep < frames.length; substep++)
			if (ProtoChoreo.sweeps(weapon, frames[substep - 1].weapons()[weapon],
					frames[substep].weapons()[weapon], target, tolerance))
				return true;
		return false;
	}

	/**
	 * Grip at the earliest sampled frame, which is the start of the sweep.
	 */
	public Vec3 origin(int weapon) {
		return frames[0].weapons()[weapon].grip();
	}
}
