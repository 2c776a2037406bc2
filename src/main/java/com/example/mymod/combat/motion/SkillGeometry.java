/*
 * Tests whether an entity box lies within two skill attack shapes, each extruded upward by a
 * height: a flat strip of given width swept along a segment, and a circular sector spreading from
 * an origin at a yaw. Both tests first check vertical overlap and then solve the rest in the
 * horizontal plane. forward and cone supply the yaw convention and the angular test, which sector
 * uses through inside.
 */
package com.example.mymod.combat.motion;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SkillGeometry {
    private SkillGeometry() {
    }

    /**
     * Hits when the box's vertical span reaches from the lower endpoint up to height above the
     * higher one, and its footprint lies within half the width of the flattened segment.
     */
    public static boolean segment(
            Vec3 from,
            Vec3 to,
            double width,
            double height,
            AABB target
    ) {
        if (!(target.f_82292_ < Math.min(from.f_82480_, to.f_82480_))
                && !(target.f_82289_ > Math.max(from.f_82480_, to.f_82480_) + height)) {
            // Flattening the box and both endpoints to a thin slab around height 0 lets the
            // library's point containment and segment clipping act as 2D tests.
            AABB column = new AABB(
                    target.f_82288_, -1.0, target.f_82290_,
                    target.f_82291_, 1.0, target.f_82293_
            );
            Vec3 start = new Vec3(from.f_82479_, 0.0, from.f_82481_);
            Vec3 end = new Vec3(to.f_82479_, 0.0, to.f_82481_);
            if (column.m_82390_(start)
                    || column.m_82390_(end)
                    || column.m_82371_(start, end).isPresent()) {
                return true;
            }

            // When the segment misses the footprint, the closest approach occurs at a segment
            // endpoint or a footprint corner. Taking the minimum over both endpoint-to-box
            // distances and all four corner-to-segment distances is therefore exact.
            double lower = Math.min(pointBox(from, target), pointBox(to, target));
            Vec3 direction = end.m_82546_(start);
            double lengthSquared = direction.m_82556_();
            for (double vx : new double[] { target.f_82288_, target.f_82291_ }) {
                for (double vz : new double[] { target.f_82290_, target.f_82293_ }) {
                    // Each corner is projected onto the segment and clamped to its ends; a
                    // zero-length segment measures from the start point.
                    double progress = lengthSquared < 1.0e-12
                            ? 0.0
                            : Math.max(0.0, Math.min(
                                    1.0,
                                    ((vx - from.f_82479_) * direction.f_82479_
                                            + (vz - from.f_82481_) * direction.f_82481_)
                                            / lengthSquared
                            ));
                    double dx = vx - from.f_82479_ - progress * direction.f_82479_;
                    double dz = vz - from.f_82481_ - progress * direction.f_82481_;
                    lower = Math.min(lower, dx * dx + dz * dz);
                }
            }
            // width is the full strip width, so width 1.0 accepts a squared distance of up to
            // 0.25, which is half a block from the segment.
            return lower <= width * width / 4.0 + 1.0e-10;
        }
        return false;
    }

    private static double pointBox(Vec3 point, AABB box) {
        // Measures distance in X and Z only; it is zero along any axis where the point lies within
        // the box's range.
        double x = Math.max(box.f_82288_ - point.f_82479_, Math.max(0.0, point.f_82479_ - box.f_82291_));
        double z = Math.max(box.f_82290_ - point.f_82481_, Math.max(0.0, point.f_82481_ - box.f_82293_));
        return x * x + z * z;
    }

    /**
     * Yaw 0 points to +Z and yaw 90 points to -X.
     */
    public static Vec3 forward(double yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * degrees is the half-angle, so 60 accepts any direction whose cosine with forward is at least
     * 0.5. forward has no vertical part, so only horizontal components count. A vector with almost
     * no horizontal length passes, so a target straight above or below the origin always passes.
     */
    public static boolean cone(Vec3 delta, double yawDegrees, double degrees) {
        double length = delta.m_165924_();
        return length < 1.0e-10
                || delta.m_82526_(forward(yawDegrees)) / length
                >= Math.cos(Math.toRadians(degrees)) - 1.0e-10;
    }

    public static boolean sector(
            Vec3 origin,
            double yawDegrees,
            double radius,
            double halfDegrees,
            double height,
            AABB target
    ) {
        // The sector extends upward only, from the origin's height to height above it.
        if (target.f_82292_ < origin.f_82480_
                || target.f_82289_ > origin.f_82480_ + height) {
            return false;
        }
        // Clamping the origin into the footprint gives the footprint's closest point. When the
        // origin is inside the footprint, this is the origin itself, which inside accepts.
        Vec3 nearest = new Vec3(
                Math.max(target.f_82288_, Math.min(target.f_82291_, origin.f_82479_)),
                origin.f_82480_,
                Math.max(target.f_82290_, Math.min(target.f_82293_, origin.f_82481_))
        );
        if (inside(nearest, origin, yawDegrees, radius, halfDegrees)) return true;
        for (double x : new double[] { target.f_82288_, target.f_82291_ }) {
            for (double z : new double[] { target.f_82290_, target.f_82293_ }) {
                Vec3 corner = new Vec3(x, origin.f_82480_, z);
                if (inside(corner, origin, yawDegrees, radius, halfDegrees)) return true;
            }
        }

        // The remaining hits cross the footprint without covering its nearest point or any corner;
        // this first checks either straight side of the sector passing through it.
        AABB disc = new AABB(
                target.f_82288_, -1.0, target.f_82290_,
                target.f_82291_, 1.0, target.f_82293_
        );
        Vec3 center = new Vec3(origin.f_82479_, 0.0, origin.f_82481_);
        for (double signed : new double[] { -1.0, 1.0 }) {
            Vec3 edge = center.m_82549_(forward(yawDegrees + signed * halfDegrees).m_82490_(radius));
            if (disc.m_82371_(center, edge).isPresent()) return true;
        }
        // For each footprint edge at fixed x, this finds where the circle meets that x and checks
        // the two z values against the edge's range and the cone. The next loop does the same for
        // the edges at fixed z.
        for (double x : new double[] { target.f_82288_, target.f_82291_ }) {
            double offset = radius * radius - (x - origin.f_82479_) * (x - origin.f_82479_);
            if (offset >= 0.0) {
                for (double signed : new double[] { -1.0, 1.0 }) {
                    double z = origin.f_82481_ + signed * Math.sqrt(offset);
                    if (z >= target.f_82290_ && z <= target.f_82293_
                            && inside(new Vec3(x, origin.f_82480_, z), origin, yawDegrees, radius, halfDegrees)) {
                        return true;
                    }
                }
            }
        }
        for (double z : new double[] { target.f_82290_, target.f_82293_ }) {
            double offset = radius * radius - (z - origin.f_82481_) * (z - origin.f_82481_);
            if (offset >= 0.0) {
                for (double signed : new double[] { -1.0, 1.0 }) {
                    double x = origin.f_82479_ + signed * Math.sqrt(offset);
                    if (x >= target.f_82288_ && x <= target.f_82291_
                            && inside(new Vec3(x, origin.f_82480_, z), origin, yawDegrees, radius, halfDegrees)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean inside(    
            Vec3 point,
            Vec3 origin,
            double yawDegrees,
            double radius,
            double halfDegrees
    ) {
        Vec3 delta = point.m_82546_(origin);
        // Uses the horizontal squared distance with a small tolerance, so points exactly on the
        // arc count.
        return delta.m_165925_() <= radius * radius + 1.0e-9
                && cone(delta, yawDegrees, halfDegrees);
    }
}
