package com.example.mymod.dragontongue;

/**
 * The eight-sector flick wheel, as numbers — no Minecraft inside.
 *
 * <p>Mouse motion accumulates into a decaying tally; once the tally leaves a
 * ball of radius {@code THRESHOLD}, its direction picks one of eight sectors
 * clockwise from north. After a selection the wheel ignores input for
 * {@code LOCKOUT_MS}.
 */
public final class FlickWheel {

  /** The ball's radius, also the confirm threshold. */
  public static final double THRESHOLD = 55.0;
  /** The tally's half-life, in milliseconds. */
  public static final double HALF_LIFE_MS = 130.0;
  /** The deaf window after a selection, in milliseconds. */
  public static final double LOCKOUT_MS = 110.0;

  private double x;
  private double y;
  /**
   * NaN means there is no earlier sample, so the first feed adds its delta without decay.
   */
  private double last = Double.NaN;
  private double deafUntil = Double.NEGATIVE_INFINITY;

  public void reset() {
    x = 0;
    y = 0;
    last = Double.NaN;
    deafUntil = Double.NEGATIVE_INFINITY;
  }

  /**
   * Feeds a motion delta at time {@code now} and reports the sector selected
   * this frame: a slot in clockwise order from north once the tally leaves
   * the ball while the wheel is listening, -1 otherwise.
   */
  public int feed(double dx, double dy, double now) {
    if (!Double.isNaN(last)) {
      // A clock that runs backward gives zero elapsed rather than a scale above 1.
      double elapsed = Math.max(0.0, now - last);
      // 130 ms halves the tally, and 260 ms quarters it.
      double scale = Math.pow(0.5, elapsed / HALF_LIFE_MS);
      x *= scale;
      y *= scale;
    }
    last = now;
    // last is already updated here, so decay after the window counts from the last deaf frame.
    if (now < deafUntil) {
      // The deaf window: the tally is not listening.
      x = 0;
      y = 0;
      return -1;
    }
    x += dx;
    y += dy;
    // Squared lengths avoid a square root; a tally exactly on the radius selects.
    if (x * x + y * y < THRESHOLD * THRESHOLD) {
      return -1; // still inside the ball
    }
    int selected = slot(x, y);
    x = 0;
    y = 0;
    deafUntil = now + LOCKOUT_MS;
    return selected;
  }

  /** A frame with no motion: the tally decays and the deaf clock runs. */
  public void idle(double now) {
    feed(0, 0, now);
  }

  /** The tally, in wheel-radii, for the renderer's needle. */
  public double nibX() { return x / THRESHOLD; }

  public double nibY() { return y / THRESHOLD; }

  /** Clockwise from north; display x is to the right, display y downward. */
  public static int slot(double dx, double dy) {
    // Rounding centres each 45° sector on its direction, and floorMod folds negative angles. Up
    // (0, -60) is 0, right (60, 0) is 2, and left (-60, 0) rounds to -2, which becomes 6.
    return Math.floorMod((int) Math.round(Math.atan2(dx, -dy) / (Math.PI * 2) * 8), 8);
  }

  /** The sector's direction in display space for the regular octagon menu. */
  public static double slotX(int slot) {
    // slotX(2) is 1, and slotY(0) is -1, upward in display space.
    return Math.sin(slot * Math.PI * 2 / 8);
  }

  public static double slotY(int slot) {
    return -Math.cos(slot * Math.PI * 2 / 8);
  }
}
