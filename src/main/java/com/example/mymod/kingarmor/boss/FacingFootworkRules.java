/*
 * Stateless thresholds and vector math used by FacingFootwork to decide whether a facing move is
 * allowed, safe or finished, and to turn a world step into body-relative input.
 */
package com.example.mymod.kingarmor.boss;

final class FacingFootworkRules {
    private FacingFootworkRules() {
    }

    /**
     * Maximum target distance in blocks; eligible compares squared distance against 196.
     */
    static final double RANGE = 14.0;
    static final double PROBE = 0.80;
    static final double MAX_DROP = 1.50;
    static final double BACKWARD_SPEED = 0.80;
    static final int FALLBACK_TICKS = 20;
    static final int REQUEST_TICKS = 40;
    static final float KING_TURN = 5.0F;
    static final float CHAMPION_TURN = 35.0F;

    private static final double EPSILON = 1.0E-7;

    record Relative(float forward, float sideways) {
    }

    /**
     * Projects the step onto the body's forward and right axes and divides by length, so each part
     * lies in [-1, 1]. At yaw 0, motion (0, 1) gives forward 1, while (1, 0) gives sideways 1.
     */
    static Relative relative(double motionX, double motionZ, double bodyYaw) {
        double length = Math.hypot(motionX, motionZ);
        if (length < EPSILON) return new Relative(0.0F, 0.0F);
        double radians = Math.toRadians(bodyYaw);
        double yawX = -Math.sin(radians);
        double yawZ = Math.cos(radians);
        double sideX = Math.cos(radians);
        double sideZ = Math.sin(radians);
        return new Relative((float) ((motionX * yawX + motionZ * yawZ) / length),
            (float) ((motionX * sideX + motionZ * sideZ) / length));
    }

    /**
     * True only if the destination is at least as far from the target as the current spot. With
     * the target at the origin, moving from (3,0) to (4,0) passes (9 ≤ 16), but moving to (2,0)
     * fails.
     */
    static boolean spacing(double fromX, double fromZ, double targetX, double targetZ,
                           double toX, double toZ) {
        double before = square(fromX - targetX) + square(fromZ - targetZ);
        double after = square(toX - targetX) + square(toZ - targetZ);
        return Double.isFinite(before) && Double.isFinite(after)
            && after + EPSILON >= before;
    }

    static boolean eligible(boolean alive, boolean los, double distanceSq) {
        return alive && los && distanceSq >= 0.0
            && distanceSq <= RANGE * RANGE;
    }

    /**
     * remainingDistance is the step's distance from the encounter center. Half the width is added
     * so the whole body stays inside the radius: 53.7 + 0.3 passes a 54 limit.
     */
    static boolean safe(boolean collision, boolean hazard, double maxDrop,
                        double remainingDistance, double radius, double halfWidth) {
        return !collision && !hazard && Double.isFinite(maxDrop)
            && maxDrop >= -EPSILON && maxDrop <= MAX_DROP + 0.0000001
            && Double.isFinite(remainingDistance)
            && remainingDistance + halfWidth <= radius;
    }

    /**
     * The flat mode also requires the vertical gap to be under one block.
     */
    static boolean arrived(double x, double y, double z, double tolerance, boolean spherical) {
        return spherical ? square(x) + square(y) + square(z) <= square(tolerance)
            : Math.abs(x) <= tolerance && Math.abs(z) <= tolerance && Math.abs(y) < 1.0;
    }

    static double inputScale(double speed, float forward) {
        return speed * (forward < 0 ? BACKWARD_SPEED : 1.0);
    }

    static boolean pathOnly(long now, long fallbackUntil) {
        return now < fallbackUntil;
    }

    private static double square(double value) {
        return value * value;
    }
}
