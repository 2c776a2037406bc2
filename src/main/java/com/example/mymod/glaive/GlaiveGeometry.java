/*
 * Tests whether a target box falls inside a circle, line or cone shape around an origin. hits
 * first checks a vertical band, then works only in horizontal x/z geometry. It rejects boxes
 * outside the band or beyond reach, then accepts circles and boxes directly over the origin. Lines
 * and cones fall back to corner-in-arc tests and flattened ray crossings built from horizontalRay
 * and crosses.
 */
package com.example.mymod.glaive;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hit geometry for glaive attack shapes. */
public final class GlaiveGeometry {
  private GlaiveGeometry() {
  }

  /** Box around the center, extending separately downward and upward. */
  public static AABB bounds(Vec3 center, double radius, double down, double up) {
    return new AABB(
      center.f_82479_ - radius, center.f_82480_ - down, center.f_82481_ - radius,
      center.f_82479_ + radius, center.f_82480_ + up, center.f_82481_ + radius);
  }

  public static boolean hits(
    GlaiveRules.Shape shape, Vec3 origin, Vec3 forward,
    double reach, double halfAngle, double below, double above, AABB bounds) {
    if (bounds.f_82292_ < origin.f_82480_ - below || bounds.f_82289_ > origin.f_82480_ + above) {
      return false;
    }
    // Horizontal gap from the origin to the box along x, or zero when the origin lies within the
    // box's x span; for a box spanning x 3 to 5 and an origin at x 1, the gap is 2.
    double dx = Math.max(0, Math.max(bounds.f_82288_ - origin.f_82479_, origin.f_82479_ - bounds.f_82291_));
    double dz = Math.max(0, Math.max(bounds.f_82290_ - origin.f_82481_, origin.f_82481_ - bounds.f_82293_));
    if ((dx * dx) + (dz * dz) > reach * reach) {
      return false;
    }
    // && binds tighter than ||, so this accepts any circle and any box that sits directly over the
    // origin.
    if (shape == GlaiveRules.Shape.CIRCLE || dx == 0 && dz == 0) {
      return true;
    }
    if (shape == GlaiveRules.Shape.LINE) {
      // A line is tested as a single ray against the box widened by 0.55 on each horizontal side.
      return horizontalRay(origin, forward, reach, bounds.m_82377_(0.55, 0, 0.55));
    }
    double cos = Math.cos(Math.toRadians(halfAngle));
    double sin = Math.sin(Math.toRadians(halfAngle));
    double minX = bounds.f_82288_ - origin.f_82479_;
    double maxX = bounds.f_82291_ - origin.f_82479_;
    double minZ = bounds.f_82290_ - origin.f_82481_;
    double maxZ = bounds.f_82293_ - origin.f_82481_;
    double closestX = Math.max(minX, Math.min(0, maxX));
    double closestZ = Math.max(minZ, Math.min(0, maxZ));
    // A cone hits if the box's nearest point or any corner lies in the arc, or if the center ray
    // or either edge ray (forward rotated by plus and minus halfAngle) crosses the box; the rays
    // catch boxes that straddle the cone with no corner inside it.
    return inArc(closestX, closestZ, forward, reach, cos)
      || inArc(minX, minZ, forward, reach, cos) || inArc(maxX, minZ, forward, reach, cos)
      || inArc(minX, maxZ, forward, reach, cos) || inArc(maxX, maxZ, forward, reach, cos)
      || horizontalRay(origin, forward, reach, bounds)
      || horizontalRay(origin, new Vec3(
        forward.f_82479_ * cos - forward.f_82481_ * sin, 0, forward.f_82481_ * cos + forward.f_82479_ * sin), reach, bounds)
      || horizontalRay(origin, new Vec3(
        forward.f_82479_ * cos + forward.f_82481_ * sin, 0, forward.f_82481_ * cos - forward.f_82479_ * sin), reach, bounds);
  }

  private static boolean inArc(double x, double z, Vec3 forward,
                               double reach, double cos) {
    double length = Math.hypot(x, z);
    // forward must be unit length for the dot product to equal length times the cosine of the
    // angle; a point at the origin passes because 0 >= 0.
    return length <= reach && x * forward.f_82479_ + z * forward.f_82481_ >= length * cos;
  }

  private static boolean horizontalRay(Vec3 origin,
                                       Vec3 forward, double reach,
                                       AABB bounds) {
    Vec3 flatStart = new Vec3(
      origin.f_82479_, 0, origin.f_82481_);
    Vec3 flatEnd = flatStart.m_82549_(forward.m_82490_(reach));
    AABB flatBounds = new AABB(
      bounds.f_82288_, -1, bounds.f_82290_, bounds.f_82291_, 1, bounds.f_82293_);
    return crosses(flatStart, flatEnd, flatBounds);
  }

  static boolean crosses(Vec3 start,
                         Vec3 end, AABB bounds) {
    return bounds.m_82390_(start) || bounds.m_82390_(end)
      || bounds.m_82371_(start, end).isPresent();
  }
}
