/*
 * Builds a fifth-degree offset curve that starts at a given displacement and velocity and ends
 * with zero displacement, velocity and acceleration. The constructor fixes duration and start
 * conditions once. The three query methods evaluate the curve and its first two derivatives at an
 * age from the start, and each returns zero from the duration on.
 */
package com.example.mymod.client.anim;

/**
 * One residual channel decaying to zero along a quintic whose displacement,
 * velocity, and acceleration are all zero at the end of its duration.
 */
public final class InertialScalar {
  private final double duration, displacement, velocity, acceleration;

  public InertialScalar(double displacement, double velocity, double maxDuration) {
    if (!Double.isFinite(displacement) || !Double.isFinite(velocity)
        || !Double.isFinite(maxDuration) || maxDuration < 0)
      throw new IllegalArgumentException("Finite initial conditions and nonnegative duration required");
    // A zero offset or zero duration gives an inert channel where every query returns zero.
    if (displacement == 0 || maxDuration == 0) {
      duration = 0;
      this.displacement = 0;
      this.velocity = acceleration = 0;
      return;
    }
    double direction = Math.signum(displacement);
    double distance = Math.abs(displacement);
    // Only the velocity component heading back toward zero is kept.
    double opposingSpeed = Math.min(0, direction * velocity);

    // A fast return shortens the duration to at most 5x the time the initial speed
    // alone would need to cover the distance.
    double capped = opposingSpeed < 0
        ? Math.min(maxDuration, -5 * (distance / opposingSpeed))
        : maxDuration;
    // Example: displacement 2, velocity -4, maxDuration 3 gives opposingSpeed -4, duration min(3,
    // 2.5) = 2.5 and acceleration (80 - 40) / 6.25 = 6.4.
    this.duration = capped;
    this.displacement = displacement;
    this.velocity = opposingSpeed == 0 ? 0 : direction * opposingSpeed;
    // Acceleration is zero unless 8 times return speed times duration exceeds 20 times the
    // distance. When nonzero it has the displacement's sign, so it brakes the return.
    acceleration = direction * Math.max(0,
        (-8 * capped * opposingSpeed - 20 * distance) / (capped * capped));
  }

  public double duration() { return duration; }

  public double initialDisplacement() { return displacement; }

  public double initialVelocity() { return velocity; }

  public double initialAcceleration() { return acceleration; }

  public double value(double age) {
    if (age >= duration) return 0;
    if (age <= 0) return displacement;
    // Delta, epsilon and zeta are the cubic to quintic coefficients in normalized time. They are
    // solved so value, slope and curvature all vanish at u = 1.
    double u = age / duration;
    double v = velocity * duration;
    double a = acceleration * duration * duration;
    double delta = -10 * displacement - 6 * v - 1.5 * a;
    double epsilon = 15 * displacement + 8 * v + 1.5 * a;
    double zeta = -6 * displacement - 3 * v - 0.5 * a;
    return displacement + u * (v + u * (0.5 * a
        + u * (delta + u * (epsilon + u * zeta))));
  }

  public double velocity(double age) {
    if (age >= duration || age < 0) return 0;
    double u = age / duration;
    double v = velocity * duration;
    double a = acceleration * duration * duration;
    double delta = -10 * displacement - 6 * v - 1.5 * a;
    double epsilon = 15 * displacement + 8 * v + 1.5 * a;
    double zeta = -6 * displacement - 3 * v - 0.5 * a;
    // Divided by duration to convert the slope in u back to per-unit-time velocity.
    return (v + u * (a + u * (3 * delta
        + u * (4 * epsilon + u * 5 * zeta)))) / duration;
  }

  public double acceleration(double age) {
    if (age >= duration || age < 0) return 0;
    double u = age / duration;
    double v = velocity * duration;
    double a = acceleration * duration * duration;
    double delta = -10 * displacement - 6 * v - 1.5 * a;
    double epsilon = 15 * displacement + 8 * v + 1.5 * a;
    double zeta = -6 * displacement - 3 * v - 0.5 * a;
    return (a + u * (6 * delta
        + u * (12 * epsilon + u * 20 * zeta))) / (duration * duration);
  }
}
