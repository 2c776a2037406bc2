package com.example.mymod.client.anim;

import java.util.HashMap;
import java.util.Map;

/**
 * Brief white flash on the body when it is struck.
 *
 * <p>{@link #flashes} decides per entity id whether a tick starts a new flash,
 * with a refractory gap so a burst of hits does not strobe; {@link #whiteness}
 * gives the flash strength over the age of that onset.
 */
public final class HitFlash {
  /** Dev opt-out ({@code FW_HIT_FLASH=0}, read once). */
  public static final boolean ENABLED = !"0".equals(System.getenv("FW_HIT_FLASH"));

  /** Flash length in the caller's time unit. */
  public static final double LENGTH = 2.5;

  /** Time at the start of the flash during which it stays at full strength. */
  public static final double HOLD = 0.75;

  /** Flash peak blend toward pure white. */
  public static final double PEAK = 0.9;

  /** Minimum gap between flash <em>onsets</em>, in the caller's tick unit. */
  public static final int REFRACTORY = 16;
  /**
   * Refractory used when flashes is called with arena true.
   */
  public static final int ARENA_REFRACTORY = 30;

  public static final double ARENA_PEAK = 0.6;

  private HitFlash() {}

  /** Per id: {last tick seen, last onset tick}. */
  private static final Map<Integer, long[]> SEEN = new HashMap<>();

  /**
   * Whether {@code tick} is a flash onset for {@code id}. A tick not seen before
   * becomes an onset only if the refractory has elapsed since the previous onset;
   * repeated calls within the same tick give the same answer.
   *
   * @param arena true for the arena tuning (longer refractory)
   */
  public static boolean flashes(int id, long tick, boolean arena) {
    // Keep the table bounded; ids are never removed otherwise.
    if (SEEN.size() > 256) {
      // Clearing forgets onsets, so an id hit just after may flash inside its gap.
      SEEN.clear();
    }
    // The initial onset sits far enough back that the first hit passes the
    // refractory, without overflowing the subtraction.
    long[] d = SEEN.computeIfAbsent(id, key -> new long[] {Long.MIN_VALUE, Long.MIN_VALUE / 2});
    if (d[0] != tick) {
      d[0] = tick;
      // The onset moves only once the gap has passed; e.g. REFRACTORY 16, onset at 100, hits at
      // 110 and 116: 110 does not flash, 116 does.
      if (tick - d[1] >= (arena ? ARENA_REFRACTORY : REFRACTORY)) d[1] = tick;
    }
    return d[1] == tick;
  }

  /** Flash whiteness at {@code age} after the onset, or negative outside the flash:
   *  full {@link #PEAK} through {@link #HOLD}, then a quadratic ease back out. */
  public static double whiteness(double age) {
    // The negated test also rejects NaN.
    if (!(age >= 0) || age >= LENGTH) return -1;
    if (age <= HOLD) return PEAK;
    // E.g. age 1.625: r = 1 - 0.875 / 1.75 = 0.5, whiteness 0.9 * 0.25 = 0.225.
    double r = 1 - (age - HOLD) / (LENGTH - HOLD);
    return PEAK * r * r;
  }
}
