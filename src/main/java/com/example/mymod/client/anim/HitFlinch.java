package com.example.mymod.client.anim;

/**
 * Procedural hit-react: a short decaying pulse that flinches the body when a blow
 * lands, with helpers to express the hit direction in the body's frame.
 */
public final class HitFlinch {

  /** Dev opt-out ({@code FW_HIT_FLINCH=0}, read once). */
  public static final boolean ENABLED = !"0".equals(System.getenv("FW_HIT_FLINCH"));

  /** Pulse length, in ticks. */
  public static final double DURATION = 4.5;

  /** Scale applied to the normalized envelope; {@code FW_HIT_FLINCH_GAIN}, clamped
   *  to 0..3, default 1.5. */
  public static final double GAIN = gain();

  /** Max of {@code sin(pi*u)*(1-u)^2} over 0..1, sampled numerically. */
  private static final double PEAK = peak();

  private HitFlinch() {}

  /** Normalized pulse (peak 1) at {@code age} ticks after the hit; zero outside it. */
  public static double envelope(double age) {
    // NaN also gives 0.
    if (!(age > 0) || age >= DURATION) return 0;
    double u = age / DURATION;
    // Fast rise, slow quadratic fall.
    return Math.sin(Math.PI * u) * (1 - u) * (1 - u) / PEAK;
  }

  /** Flinch amount for {@code age} ticks after the hit. */
  public static double amount(double age) {
    return envelope(age) * GAIN;
  }

  /**
   * Hit direction (unit x/z) expressed in the body frame.
   *
   * <p>The body faces {@code -sin(yaw), cos(yaw)}; its right is
   * {@code -cos(yaw), -sin(yaw)}. {@code dx,dz} points from the body toward the hit
   * source; returns {@code {frontness, rightness}}, both in -1..1, or
   * {@code {0, 0}} when the source coincides with the body.
   */
  public static double[] direction(double dx, double dz, float yaw) {
    double n = Math.sqrt(dx * dx + dz * dz);
    // Guards the division by n below.
    if (n < 1e-6) return new double[] {0, 0};
    double r = Math.toRadians(yaw);
    double fx = -Math.sin(r), fz = Math.cos(r);
    double rx = -Math.cos(r), rz = -Math.sin(r);
    // E.g. yaw 0 (facing +z): a source at dz = 2 gives {1, 0}; at dx = 3 it gives {0, -1}.
    return new double[] {(dx * fx + dz * fz) / n, (dx * rx + dz * rz) / n};
  }

  private static double gain() {
    try {
      String v = System.getenv("FW_HIT_FLINCH_GAIN");
      // E.g. "5" gives 3, "-1" gives 0, and unparsable text falls to 1.5 in the catch.
      return v == null || v.isBlank() ? 1.5 : Math.max(0, Math.min(3.0, Double.parseDouble(v.trim())));
    } catch (NumberFormatException e) {
      return 1.5;
    }
  }

  private static double peak() {
    double p = 0;
    // Skips the ends, where the curve is zero; the step is 1/2000.
    for (int i = 1; i < 2000; i++) {
      double u = i / 2000.0;
      p = Math.max(p, Math.sin(Math.PI * u) * (1 - u) * (1 - u));
    }
    return p;
  }
}
