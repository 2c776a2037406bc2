package com.example.mymod.prototype.usurper;

/**
 * The Colossus's health value. It only ever goes down: damage, a forced fall,
 * or the scripted drain curve applied by {@link #bear(int)}.
 */
public final class ColossusLife {
	public static final float MAXIMUM = 100_000f;
	public static final int JUDGMENT_TICKS = 314;
	public static final int IMPACT = 196;
	public static final int ARRIVE = 232;
	public static final int DRAIN = 44;

	private float value = MAXIMUM;

	public float value() { return value; }

	public void take(float amount) {
		// NaN, infinite, zero and negative amounts are ignored, so take never raises the value; it
		// stops at zero.
		if (Float.isFinite(amount) && amount > 0f) value = Math.max(0f, value - amount);
	}

	/** Drops the value to zero. */
	public void fall() { value = 0f; }

	/**
	 * Caps the value along the scripted curve for the given tick: a small 3% loss
	 * ramped in from tick 124 over 60 ticks, then from {@link #ARRIVE} the rest drains
	 * away over {@link #DRAIN} ticks.
	 */
	public void bear(int tick) {
		double dead;
		if (tick < ARRIVE) {
			double wind = Math.min(1.0, Math.max(0, tick - 124) / 60.0);
			dead = 0.03 * wind;
		} else {
			double drop = Math.min(1.0, (tick - ARRIVE) / (double) DRAIN);
			// The 0.03 offset matches the first branch's full value, so the cap does not jump at
			// ARRIVE.
			dead = 0.03 + 0.97 * (1.0 - (1.0 - drop) * (1.0 - drop));
		}
		// min means the curve only lowers the value. Tick 154 caps at 98,500, tick 254 at 24,250,
		// tick 276 onward at zero.
		value = Math.min(value, (float) (MAXIMUM * (1.0 - dead)));
	}
}
