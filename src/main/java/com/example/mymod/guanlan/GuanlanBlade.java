/*
 * Animates a sword's first-person pose from keyframe tables, one table per Action. sample prepends
 * the pose held when the action started as a key at time 0. Between keys it eases the fraction,
 * follows a Catmull-Rom spline for position and slerps rotation. After the last key it holds that
 * pose until the action's hold age, then blends back to VANILLA over ret with a sinusoidal dip.
 * bladePoint, flatNormal, mirrored and offset derive points and variants from a sampled Pose.
 */
package com.example.mymod.guanlan;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class GuanlanBlade {
    public static final double MODEL_GRIP = 0.19D;
    public static final double MODEL_TIP = 0.97D;

    public enum Action {
        SLASH_1(10, 6, 0.5D), SLASH_2(10, 6, 0.5D), SLASH_3(11, 7, 0.5D),
        STILL(40, 5, 0.25D),
        BLOCK_RING(12, 5, 0.5D), RELEASE_RING(6, 6, 0.55D),
        BLOCK_HEAVEN(12, 5, 0.5D), RELEASE_HEAVEN(7, 6, 0.3D),
        RETURN(0, 5, 0.25D);

        /**
         * hold is the age at which the blend back to VANILLA starts, ret is how long that blend
         * lasts, and dip is its peak downward drop; life sums hold and ret.
         */
        public final double hold;
        public final double ret;
        public final double dip;

        Action(double hold, double ret, double dip) {
            this.hold = hold;
            this.ret = ret;
            this.dip = dip;
        }

        public double life() { return this.hold + this.ret; }

        public boolean isSlash() { return this == SLASH_1 || this == SLASH_2 || this == SLASH_3; }

        public boolean isRelease() { return this == RELEASE_RING || this == RELEASE_HEAVEN; }
    }

    public record Pose(double x, double y, double z, Quaterniond rotation, double scale) {
        public Vector3d position() {
            return new Vector3d(this.x, this.y, this.z);
        }
    }

    private enum Ease { IN_OUT, IN, OUT, OUT3, LINEAR }

    private record Key(double t, Pose pose, Ease ease) {}

    /**
     * Resting pose that every action blends back to in position, rotation and scale.
     */
    public static final Pose VANILLA = key(0.6306, -0.6001, -0.7513, 0.0, -20.0, -90.0, 0.68);

    /**
     * Key times must rise and stay above 0, because sample puts the held pose at 0 and divides by
     * the gap between neighbouring keys.
     */
    private static final Key[] SLASH_1 = {
            k(1.0, 0.52, -0.16, -0.72, -55, -35, -25, 0.90, Ease.IN_OUT),
            k(1.7, 0.50, -0.24, -0.74, -96, 15, -20, 0.95, Ease.IN),
            k(2.1, 0.27, -0.27, -0.86, -45, 52, -12, 0.97, Ease.LINEAR),
            k(2.45, 0.02, -0.28, -0.88, 38, 52, -5, 0.97, Ease.LINEAR),
            k(2.9, -0.25, -0.31, -0.80, 98, 24, 5, 0.96, Ease.OUT),
            k(3.6, -0.38, -0.36, -0.71, 114, 8, 8, 0.94, Ease.OUT),
            k(5.4, -0.27, -0.31, -0.72, 100, 6, 4, 0.90, Ease.IN_OUT),
            k(9.4, -0.25, -0.32, -0.72, 98, 4, 2, 0.88, Ease.IN_OUT),
    };

    private static final Key[] SLASH_2 = {
            k(1.0, -0.44, -0.30, -0.66, 150, -10, 170, 0.92, Ease.IN_OUT),
            k(1.6, -0.34, -0.32, -0.78, 140, 25, 172, 0.95, Ease.IN),
            k(2.05, -0.06, -0.27, -0.90, 62, 46, 175, 0.97, Ease.LINEAR),
            k(2.45, 0.20, -0.17, -0.88, -22, 38, 178, 0.97, Ease.LINEAR),
            k(2.95, 0.40, -0.10, -0.80, -70, 6, 178, 0.96, Ease.OUT),
            k(3.7, 0.44, -0.04, -0.76, -84, -14, 178, 0.94, Ease.OUT),
            k(5.5, 0.34, -0.12, -0.78, -45, -4, 176, 0.90, Ease.IN_OUT),
            k(9.4, 0.32, -0.14, -0.79, -42, -2, 175, 0.88, Ease.IN_OUT),
    };

    private static final Key[] SLASH_3 = {
            k(1.0, 0.40, 0.08, -0.72, -32, -50, 174, 0.95, Ease.IN_OUT),
            k(1.8, 0.32, 0.06, -0.78, -18, -12, 176, 1.00, Ease.IN),
            k(2.3, 0.16, -0.07, -0.89, 32, 40, 178, 1.00, Ease.LINEAR),
            k(2.6, -0.05, -0.24, -0.90, 86, 44, 179, 1.00, Ease.LINEAR),
            k(3.0, -0.24, -0.38, -0.80, 126, 30, 179, 0.98, Ease.OUT),
            k(3.5, -0.32, -0.46, -0.72, 142, 14, 179, 0.96, Ease.OUT3),
            k(4.2, -0.29, -0.41, -0.73, 136, 16, 178, 0.95, Ease.IN_OUT),
            k(6.2, -0.22, -0.29, -0.76, 114, 11, 177, 0.90, Ease.IN_OUT),
            k(10.4, -0.21, -0.30, -0.77, 112, 9, 176, 0.88, Ease.IN_OUT),
    };

    public static final Pose GUARD = key(0.36, -0.40, -0.56, 86.0, 12.0, -12.0, 0.90D);
    /**
     * One key, so STILL eases from the held pose to GUARD by age 2.5 and stays there until hold
     * 40.
     */
    private static final Key[] STILL = {new Key(2.5, GUARD, Ease.OUT3)};

    private static final Pose STRUCK = key(0.40, -0.44, -0.52, 86.0, 16.0, -16.0, 0.90D);
    private static final Key[] BLOCK_RING = {
            new Key(1.0, STRUCK, Ease.OUT3),
            k(6.5, 0.52, -0.26, -0.62, -35, -24, -70, 0.80, Ease.IN_OUT),
    };
    private static final Key[] RELEASE_RING = {
            k(0.55, 0.36, -0.34, -0.82, -92, 45, -30, 0.80, Ease.IN),
            k(0.95, 0.14, -0.38, -0.88, 0, 86, -15, 0.80, Ease.LINEAR),
            k(1.35, -0.10, -0.40, -0.86, 90, 58, 0, 0.80, Ease.LINEAR),
            k(1.9, -0.40, -0.40, -0.72, 104, 14, 0, 0.80, Ease.OUT),
            k(4.0, -0.44, -0.43, -0.68, 110, 6, 0, 0.80, Ease.OUT),
    };
    private static final Key[] BLOCK_HEAVEN = {
            new Key(1.0, STRUCK, Ease.OUT3),
            k(6.5, 0.44, 0.06, -0.52, 20, -50, -80, 0.80, Ease.IN_OUT),
    };
    private static final Key[] RELEASE_HEAVEN = {
            k(0.80, 0.22, -0.14, -0.80, 10, 40, -80, 0.80, Ease.IN),
            k(1.50, 0.06, -0.50, -0.80, -5, 120, -85, 0.80, Ease.OUT),
            k(4.50, 0.05, -0.53, -0.78, -5, 126, -85, 0.80, Ease.OUT),
    };
    /**
     * Empty, so the held pose at 0 is the only key and sample goes straight to the blend; with
     * hold 0 and ret 5, VANILLA is reached at age 5.
     */
    private static final Key[] RETURN = {};

    private GuanlanBlade() {}

    /**
     * Angles are degrees, composed onto the identity as a Z rotation, then a negated X rotation,
     * then a Y rotation.
     */
    public static Pose key(double x, double y, double z, double zDeg, double xDeg, double yDeg, double scale) {
        Quaterniond rot = new Quaterniond()
                .rotateZ(Math.toRadians(zDeg))
                .rotateX(Math.toRadians(-xDeg))
                .rotateY(Math.toRadians(yDeg));
        return new Pose(x, y, z, rot, scale);
    }

    private static Key k(double t, double x, double y, double z, double zDeg, double xDeg, double yDeg, double scale, Ease ease) {
        return new Key(t, key(x, y, z, zDeg, xDeg, yDeg, scale), ease);
    }

    private static Key[] keys(Action action) {
        return switch (action) {
            case SLASH_1 -> SLASH_1;
            case SLASH_2 -> SLASH_2;
            case SLASH_3 -> SLASH_3;
            case STILL -> STILL;
            case BLOCK_RING -> BLOCK_RING;
            case RELEASE_RING -> RELEASE_RING;
            case BLOCK_HEAVEN -> BLOCK_HEAVEN;
            case RELEASE_HEAVEN -> RELEASE_HEAVEN;
            case RETURN -> RETURN;
        };
    }

    // Time of the action's first key, or 0 when it has none.
    public static double entryTime(Action action) {
        Key[] keys = keys(action);
        return keys.length == 0 ? 0.0D : keys[0].t;
    }

    // Time at which the action lands its hit; 0 for actions without one.
    public static double strikeTime(Action action) {
        return switch (action) {
            case SLASH_1 -> 2.3D;
            case SLASH_2 -> 2.25D;
            case SLASH_3 -> 2.45D;
            case RELEASE_RING -> 1.0D;
            case RELEASE_HEAVEN -> 1.2D;
            default -> 0.0D;
        };
    }

    /**
     * held becomes the key at time 0, so the action starts from wherever the blade was and never
     * jumps.
     */
    public static Pose sample(Action action, double age, Pose held) {
        Key[] body = keys(action);
        Key[] keys = new Key[body.length + 1];
        keys[0] = new Key(0.0, held, Ease.LINEAR);
        System.arraycopy(body, 0, keys, 1, body.length);
        Quaterniond vanilla = VANILLA.rotation;
        Key last = keys[keys.length - 1];
        // Past the final key: keep that pose until action.hold, then blend toward VANILLA.
        if (age >= last.t) {
            if (age < action.hold) return last.pose;
            // Example for RELEASE_RING (hold 6, ret 6) at age 9: t = smooth(0.5) = 0.5, dip =
            // sin(π/2) × 0.55 = 0.55, so y drops by 0.55 and z rises by 0.165.
            double t = smooth(Math.min(1.0D, (age - action.hold) / action.ret));
            Pose start = last.pose;
            double dip = Math.sin(Math.PI * t) * action.dip;
            return new Pose(
                    lerp(start.x, VANILLA.x, t),
                    lerp(start.y, VANILLA.y, t) - dip,
                    lerp(start.z, VANILLA.z, t) + dip * 0.3D,
                    new Quaterniond(start.rotation).slerp(vanilla, t),
                    lerp(start.scale, VANILLA.scale, t)
            );
        }
        int index = 0;
        // Stops at the first key whose time exceeds age; the bound keeps right inside the array,
        // and the branch above ensures age is below the last key.
        while (index < keys.length - 2 && age >= keys[index + 1].t) {
            index++;
        }
        Key left = keys[index];
        Key right = keys[index + 1];
        // Fraction through the segment, clamped and reshaped by the right key's curve; for example
        // IN at halfway gives 0.25.
        double local = ease(right.ease, (age - left.t) / (right.t - left.t));
        // Spline neighbours; at either end of the table the endpoint is reused, which flattens the
        // curve there.
        Pose before = keys[Math.max(0, index - 1)].pose;
        Pose after = keys[Math.min(keys.length - 1, index + 2)].pose;
        return new Pose(
                catmull(before.x, left.pose.x, right.pose.x, after.x, local),
                catmull(before.y, left.pose.y, right.pose.y, after.y, local),
                catmull(before.z, left.pose.z, right.pose.z, after.z, local),
                new Quaterniond(left.pose.rotation).slerp(right.pose.rotation, local),
                lerp(left.pose.scale, right.pose.scale, local)
        );
    }

    // Point at the given fraction along the blade, rotated and moved by the pose.
    public static Vector3d bladePoint(Pose pose, double fraction) {
        // Blade length at scale 1 is 0.78·√2 ≈ 1.103 along local +Y; fraction 1 at scale 0.9
        // reaches about 0.993.
        double reach = 0.78D * Math.sqrt(2.0D) * fraction * pose.scale;
        Vector3d point = new Vector3d(0.0D, reach, 0.0D);
        pose.rotation.transform(point);
        return point.add(pose.x, pose.y, pose.z);
    }

    public static Vector3d flatNormal(Pose pose) {
        // The pose's local +Z axis in its rotated orientation; translation is not applied, so this
        // is a direction only.
        return pose.rotation.transform(new Vector3d(0.0D, 0.0D, 1.0D));
    }

    // Reflects the pose across the x = 0 plane.
    public static Pose mirrored(Pose pose) {
        Quaterniond q = pose.rotation;
        // Negating the quaternion's y and z reflects the rotation in the same plane as the negated
        // x position.
        return new Pose(-pose.x, pose.y, pose.z,
                new Quaterniond(q.x, -q.y, -q.z, q.w), pose.scale);
    }

    public static Pose offset(Pose pose, double dx, double dy, double dz, Quaterniond twist) {
        // twist is multiplied on the right, so it turns the blade about its own keyed axes rather
        // than the world axes.
        return new Pose(pose.x + dx, pose.y + dy, pose.z + dz,
                new Quaterniond(pose.rotation).mul(twist), pose.scale);
    }

    /**
     * Every curve clamps t to 0..1 and maps 0 to 0 and 1 to 1; OUT3 at 0.5 gives 0.875.
     */
    private static double ease(Ease ease, double t) {
        return switch (ease) {
            case LINEAR -> Math.max(0.0D, Math.min(1.0D, t));
            case IN_OUT -> smooth(Math.max(0.0D, Math.min(1.0D, t)));
            case IN -> {
                double c = Math.max(0.0D, Math.min(1.0D, t));
                yield c * c;
            }
            case OUT -> {
                double c = 1.0D - Math.max(0.0D, Math.min(1.0D, t));
                yield 1.0D - c * c;
            }
            case OUT3 -> 1.0D - Math.pow(1.0D - Math.max(0.0D, Math.min(1.0D, t)), 3.0D);
        };
    }

    private static double smooth(double t) {
        // Smoothstep with zero slope at both ends; 0.25 maps to 0.15625.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Passes through p1 at t = 0 and p2 at t = 1, with tangents taken from p0 and p3.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        return 0.5D * (2.0D * p1 + (-p0 + p2) * t
                + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t * t
                + (-p0 + 3.0D * p1 - 3.0D * p2 + p3) * t * t * t);
    }
}
