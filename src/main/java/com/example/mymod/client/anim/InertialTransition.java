package com.example.mymod.client.anim;

/**
 * Carries each channel's difference in position and velocity at a handoff through
 * one quintic correction that decays onto the target pose.
 */
public final class InertialTransition implements PoseResidual {
  public enum Channel {
    LINEAR, ANGLE_RADIANS;

    public double difference(double from, double to) {
      double d = from - to;
      // Angles wrap, so a 350 degree difference reads as -10 degrees.
      return this == ANGLE_RADIANS ? shortestAngle(d) : d;
    }
  }

  @FunctionalInterface
  public interface Sampler {
    void sample(double absoluteTime, double[] into);
  }

  private final double start;
  private final InertialScalar[] residuals;

  public InertialTransition(double start, double[] target, double[] targetVelocity,
      double[] base, double[] baseVelocity, Channel[] channels, double[] maxDurations) {
    if (!Double.isFinite(start)) throw new IllegalArgumentException("Finite start required");
    int n = channels.length;
    requireLength(n, target, targetVelocity, base, baseVelocity, maxDurations);
    this.start = start;
    residuals = new InertialScalar[n];
    for (int i = 0; i < n; i++)
      residuals[i] = new InertialScalar(channels[i].difference(target[i], base[i]),
          targetVelocity[i] - baseVelocity[i], maxDurations[i]);
  }

  /** Samples both poses around {@code start} and estimates their velocities by
   *  finite differences over {@code h}. */
  public static InertialTransition between(double start, double h, Sampler fromAbsolute, Sampler toAbsolute,
      Channel[] channels, double[] maxDurations) {
    return between(start, h, fromAbsolute, toAbsolute, channels, maxDurations, new int[0]);
  }

  /** @param firstAngleVectors start indices of Euler-angle triples to align. */
  public static InertialTransition between(double start, double h, Sampler fromAbsolute, Sampler toAbsolute,
      Channel[] channels, double[] maxDurations, int[] firstAngleVectors) {
    if (!Double.isFinite(h) || h <= 0) throw new IllegalArgumentException("Positive finite h required");
    int n = channels.length;
    double[] fromNow = new double[n], fromBefore = new double[n];
    double[] toNow = new double[n], toAfter = new double[n];
    // The outgoing velocity is a backward difference and the incoming one a forward difference, so
    // each sampler is read on one side of start only.
    fromAbsolute.sample(start - h, fromBefore);
    fromAbsolute.sample(start, fromNow);
    toAbsolute.sample(start, toNow);
    toAbsolute.sample(start + h, toAfter);
    // Finite-difference endpoints must live in the nearest equivalent branch
    // before their differences are interpreted as angular velocity. Otherwise
    // a branch jump between samples reads as a huge spurious velocity.
    for (int angleVector : firstAngleVectors) {
      align(fromNow, toNow, angleVector);
      // Order matters: fromNow is aligned to toNow first, and the neighbours follow the moved
      // values; the other way round they would be aligned to unaligned values.
      align(fromBefore, fromNow, angleVector);
      align(toAfter, toNow, angleVector);
    }
    double[] outgoingVelocity = new double[n], targetVelocity = new double[n];
    for (int i = 0; i < n; i++) {
      outgoingVelocity[i] = channels[i].difference(fromNow[i], fromBefore[i]) / h;
      targetVelocity[i] = channels[i].difference(toAfter[i], toNow[i]) / h;
    }
    // The outgoing pose is passed as target and the incoming as base, so the residual starts at
    // from minus to: added to the incoming pose it reproduces the outgoing pose at start, then
    // decays away.
    return new InertialTransition(start, fromNow, outgoingVelocity, toNow,
        targetVelocity, channels, maxDurations);
  }

  /** True when the alternate Euler branch is nearer to {@code base} by summed
   *  squared angle, with a small tolerance so ties keep the original. */
  static boolean alternateIsNearer(double[] value, double[] base, int k) {
    double outgoing = 0, incoming = 0;
    for (int c = 0; c < 3; c++) {
      double d = shortestAngle(value[k + c] - base[k + c]);
      outgoing += d * d;
    }
    double[] alternate = {value[k] + Math.PI, Math.PI - value[k + 1], value[k + 2] + Math.PI};
    for (int c = 0; c < 3; c++) {
      double d = shortestAngle(alternate[c] - base[k + c]);
      incoming += d * d;
    }
    // The 1e-9 margin keeps the original branch on ties.
    return incoming + 1e-9 < outgoing;
  }

  static void alternate(double[] value, int k) {
    value[k] += Math.PI;
    value[k + 1] = Math.PI - value[k + 1];
    value[k + 2] += Math.PI;
  }

  static void align(double[] value, double[] base, int k) {
    // An Euler triple (x, y, z) equals (x + pi, pi - y, z + pi); pick the nearer
    // branch, then wrap each angle to lie within pi of the base.
    if (alternateIsNearer(value, base, k)) alternate(value, k);
    for (int c = 0; c < 3; c++)
      value[k + c] = base[k + c] + shortestAngle(value[k + c] - base[k + c]);
  }

  /**
   * The result lies in -pi inclusive to pi exclusive; e.g. 3pi/2 gives -pi/2, and -3pi/2 gives
   * pi/2, since % keeps the dividend's sign.
   */
  public static double shortestAngle(double radians) {
    double t = 2 * Math.PI;
    double value = radians % t;
    if (value >= Math.PI) value -= t;
    if (value < -Math.PI) value += t;
    return value;
  }

  @Override public int channels() { return residuals.length; }

  public InertialScalar channel(int index) { return residuals[index]; }

  @Override
  public void apply(double absoluteTime, double[] state, double[] to) {
    // Both arrays must have exactly channels() entries.
    requireLength(channels(), state, to);
    for (int i = 0; i < residuals.length; i++)
      to[i] = state[i] + residuals[i].value(absoluteTime - start);
  }

  private static void requireLength(int n, double[]... arrays) {
    for (double[] array : arrays)
      if (array.length != n) throw new IllegalArgumentException("Mismatched pose layout");
  }
}
