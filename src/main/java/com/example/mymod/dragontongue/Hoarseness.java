package com.example.mymod.dragontongue;

/**
 * The hoarseness curve — the tongue's body cost, in pure numbers.
 *
 * <p>Hoarseness rises with each sentence and may not pass {@link #MAX}. After
 * a rest it falls back at a steady rate, scaled by a multiplier.
 */
public final class Hoarseness {

  public static final float MAX = 100f;
  /** Ticks of stillness before hoarseness starts to fall. */
  public static final int REST = 40;
  /** The rest rate: about two hundred ticks from full to clear. */
  public static final float PER_TICK = 0.5f;
  /** What breaking the veil costs atop the attempt. */
  public static final float BROKEN_COST = 5f;

  private Hoarseness() {
  }

  /**
   * The hoarseness standing at {@code now} after {@code base} was last
   * sampled at {@code since}: flat for {@link #REST} ticks, then falling at
   * {@link #PER_TICK} per tick, never past empty.
   */
  public static float at(float base, long since, long now) {
    return at(base, since, now, 1f);
  }

  /** Same rest timing, with a multiplier on the rest rate. */
  public static float at(float base, long since, long now, float restMultiplier) {
    return at(base, since, now, restMultiplier, REST);
  }

  /** The full form, with an explicit rest length. */
  public static float at(float base, long since, long now,
      float restMultiplier, int restTicks) {
    // Sampled at 0, now 60, rest 40: 20 ticks of falling take 50 down to 40 at multiplier 1.
    long resting = now - since - restTicks;
    if (resting <= 0) {
      // Clamped even while flat, so a base outside 0..MAX comes back into range.
      return clamp(base);
    }
    return clamp(base - resting * PER_TICK * restMultiplier);
  }

  /** A sentence is spoken iff its cost does not carry the total past the veil. */
  public static boolean canSay(float hoarseness, float cost) {
    // Reaching MAX exactly is allowed: 90 plus 10 passes, but 90 plus 10.5 does not.
    return hoarseness + cost <= MAX;
  }

  public static float clamp(float hoarseness) {
    return Math.max(0f, Math.min(MAX, hoarseness));
  }
}
