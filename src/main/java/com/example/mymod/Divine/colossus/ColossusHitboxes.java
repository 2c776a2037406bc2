/*
 * Builds the colossus's collision as exactly 250 world-aligned boxes from one pose: 18 spine
 * slices, 30 boxes along a smooth curve through the neck, 6 head spheres and 49 per leg. The shape
 * tables are computed once from ColossusFrame's row tables; place then walks the pose in a fixed
 * order and hands each box to a Sink with a running index. boxes is the list-building wrapper. The
 * index order is the layout: body first, then neck, head and legs 0 to 3, with each leg running
 * hip, knee, wrist, fetlock and hoof.
 */
package com.example.mymod.Divine.colossus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ColossusHitboxes {
    private ColossusHitboxes() {}

    /**
     * COUNT must equal BODY + NECK + HEAD + 4 × (4 × BONE + HOOF) = 18 + 30 + 6 + 196. place
     * throws if the emitted total differs, so change COUNT whenever any of the other counts
     * changes.
     */
    public static final int BODY = 18, NECK = 30, HEAD = 6, BONE = 12, HOOF = 1, COUNT = 250;

    /**
     * Across-body half-widths at the {@link ColossusFrame#BODY_S} key rows.
     */
    private static final double[] BODY_RL = {.5, 2.6, 3.4, 3.8, 3.3, 3.2, 3.1, 2.9, 2.7};
    private static final double[] BODY_A = new double[BODY];
    private static final double[] BODY_UP = new double[BODY];
    private static final double[] BODY_ACROSS = new double[BODY];
    private static final double[] BODY_DROP = new double[BODY];

    static {
        for (int k = 0; k < BODY; k++) {
            // Slices split the spine range [-19, 18] into 18 steps of about 2.06 and sit at their
            // midpoints. For k = 0, along ≈ -17.97 and t ≈ 0.028.
            double along = -19 + 37.0 * (k + 0.5) / BODY;
            double t = (along + 19) / 37;
            BODY_A[k] = along;
            // Both radii are padded by 0.3 beyond the frame's silhouette.
            BODY_UP[k] = ColossusFrame.bodyRu(along) + .3;
            BODY_ACROSS[k] = ColossusFrame.table(t, ColossusFrame.BODY_S, BODY_RL) + .3;
            // No belly drop: the collision body keeps a continuous, centred cross-section.
            BODY_DROP[k] = 0;
        }
    }

    private static final double[] NECK_R = new double[NECK];
    private static final double[] HEAD_S = new double[HEAD], HEAD_R = new double[HEAD];
    static {
        // Neck radius tapers from 4.4 at the base to about 2.25 at the last segment. The 0.7 power
        // makes most of the narrowing happen early.
        for (int i = 0; i < NECK; i++) NECK_R[i] = 4.2 - 2.2 * Math.pow(i / (double) NECK, .7) + .2;
        for (int ring = 0; ring < HEAD; ring++) {
            // Rings sit at slice midpoints along the head, from 1/12 to 11/12.
            HEAD_S[ring] = (ring + .5) / HEAD;
            HEAD_R[ring] = ColossusFrame.headRu(HEAD_S[ring]);
        }
    }

    /** Builds a list of the pose's boxes. Callers that want no allocation can use {@link #place} with a sink. */
    public static List<AABB> boxes(ColossusGait.Pose pose) {
        ArrayList<AABB> out = new ArrayList<>(COUNT);
        // The list ignores the index because append order already matches it.
        place(pose, (i, x0, y0, z0, x1, y1, z1) -> out.add(new AABB(x0, y0, z0, x1, y1, z1)));
        return out;
    }

    public interface Sink {
        void box(int index, double x0, double y0, double z0, double x1, double y1, double z1);
    }

    public static void place(ColossusGait.Pose pose, Sink sink) {
        int i = 0;
        // Projects each oriented spine slice onto the world axes. The half-extent on a world axis
        // is |left|·across + |up|·up + |axis|, so the box encloses the slice at any heading or
        // tilt. The spine direction contributes its components unscaled.
        double lx = Math.abs(pose.left.f_82479_), ly = Math.abs(pose.left.f_82480_), lz = Math.abs(pose.left.f_82481_);
        double ux = Math.abs(pose.axisUp.f_82479_), uy = Math.abs(pose.axisUp.f_82480_), uz = Math.abs(pose.axisUp.f_82481_);
        double ax = Math.abs(pose.axis.f_82479_), ay = Math.abs(pose.axis.f_82480_), az = Math.abs(pose.axis.f_82481_);
        for (int k = 0; k < BODY; k++) {
            Vec3 centre = pose.body(BODY_A[k], 0, BODY_DROP[k]);
            double across = BODY_ACROSS[k], up = BODY_UP[k];
            double rx = lx * across + ux * up + ax;
            double ry = ly * across + uy * up + ay;
            double rz = lz * across + uz * up + az;
            sink.box(i++, centre.f_82479_ - rx, centre.f_82480_ - ry, centre.f_82481_ - rz, centre.f_82479_ + rx, centre.f_82480_ + ry, centre.f_82481_ + rz);
        }
        // Control points are the base followed by every neck point. Each unit of g spans one gap
        // with five boxes, so g runs from 0.2 to 6.
        Vec3 base = pose.body(13.5, 0, .6);
        int pts = pose.neck.length + 1;
        double[] a = new double[3], b = new double[3];
        neckPoint(pose, base, pts, 0, a);
        for (int k = 0; k < NECK; k++) {
            neckPoint(pose, base, pts, (k + 1) / 5.0, b);
            double r = NECK_R[k];
            sink.box(i++, Math.min(a[0], b[0]) - r, Math.min(a[1], b[1]) - r, Math.min(a[2], b[2]) - r,
                    Math.max(a[0], b[0]) + r, Math.max(a[1], b[1]) + r, Math.max(a[2], b[2]) + r);
            // The arrays are swapped so that each box spans two consecutive curve points, and the
            // end of one box becomes the start of the next without reallocating.
            double[] t = a;
            a = b;
            b = t;
        }
        for (int ring = 0; ring < HEAD; ring++) {
            Vec3 centre = ColossusFrame.headCentre(pose, HEAD_S[ring]);
            double r = HEAD_R[ring];
            sink.box(i++, centre.f_82479_ - r, centre.f_82480_ - r, centre.f_82481_ - r,
                    centre.f_82479_ + r, centre.f_82480_ + r, centre.f_82481_ + r);
        }
        for (int leg = 0; leg < 4; leg++) {
            Vec3 joint = pose.joins[leg], knee = pose.knees[leg];
            Vec3 thigh = joint.m_82546_(knee).m_82541_();
            Vec3 side = pose.left.m_82490_(-ColossusGait.side(leg)).m_82549_(pose.axisUp.m_82490_(0.35)).m_82541_();
            // The thigh starts 1.2 beyond the hip joint, away from the knee, and 2.6 outward along
            // the leg's side with a slight upward lean.
            double cx = joint.f_82479_ + thigh.f_82479_ * 1.2 + side.f_82479_ * 2.6;
            double cy = joint.f_82480_ + thigh.f_82480_ * 1.2 + side.f_82480_ * 2.6;
            double cz = joint.f_82481_ + thigh.f_82481_ * 1.2 + side.f_82481_ * 2.6;
            double hip = ColossusGait.fore(leg) ? 2.2 : 3.2;
            double shin = ColossusGait.fore(leg) ? 1.7 : 1.4;
            for (int j = 0; j < BONE; j++) {
                double t0 = j / (double) BONE, t1 = (j + 1.0) / BONE;
                // The radius eases from hip to shin. Fore legs start at 2.45 for j = 0, hind legs
                // at 3.45.
                double r = hip + (shin - hip) * Math.pow(t0, .6) + .25;
                i = segment(sink, i, cx, cy, cz, knee.f_82479_, knee.f_82480_, knee.f_82481_, t0, t1, r);
            }
            Vec3 wrist = pose.wrists[leg], fet = pose.fetlocks[leg], hoof = pose.hooves[leg];
            for (int j = 0; j < BONE; j++)
                i = segment(sink, i, knee.f_82479_, knee.f_82480_, knee.f_82481_, wrist.f_82479_, wrist.f_82480_, wrist.f_82481_, j / (double) BONE, (j + 1.0) / BONE, 1.3);
            for (int j = 0; j < BONE; j++)
                i = segment(sink, i, wrist.f_82479_, wrist.f_82480_, wrist.f_82481_, fet.f_82479_, fet.f_82480_, fet.f_82481_, j / (double) BONE, (j + 1.0) / BONE, .7);
            for (int j = 0; j < BONE; j++)
                i = segment(sink, i, fet.f_82479_, fet.f_82480_, fet.f_82481_, hoof.f_82479_, hoof.f_82480_, hoof.f_82481_, j / (double) BONE, (j + 1.0) / BONE, .75);
            // The hoof box stays world-aligned regardless of heading. It is 2.3 wide in x and 2.6
            // in z, and rises 1.5 from the hoof point.
            sink.box(i++, hoof.f_82479_ - 1.15, hoof.f_82480_, hoof.f_82481_ - 1.3,
                    hoof.f_82479_ + 1.15, hoof.f_82480_ + 1.5, hoof.f_82481_ + 1.3);
        }
        if (i != COUNT) throw new IllegalStateException("colossus part layout");
    }

    /**
     * Encloses the piece of the line a→b between fractions t0 and t1, padded by r, and returns the
     * next index.
     */
    private static int segment(Sink sink, int i, double ax, double ay, double az, double bx, double by, double bz, double t0, double t1, double r) {
        double x0 = ax + (bx - ax) * t0, y0 = ay + (by - ay) * t0, z0 = az + (bz - az) * t0;
        double x1 = ax + (bx - ax) * t1, y1 = ay + (by - ay) * t1, z1 = az + (bz - az) * t1;
        sink.box(i, Math.min(x0, x1) - r, Math.min(y0, y1) - r, Math.min(z0, z1) - r,
                Math.max(x0, x1) + r, Math.max(y0, y1) + r, Math.max(z0, z1) + r);
        return i + 1;
    }

    // Catmull-Rom point at parameter g along the base point followed by the neck points.
    private static void neckPoint(ColossusGait.Pose pose, Vec3 base, int n, double g, double[] out) {
        // i is capped at n - 2 so that p2 always exists. p0 and p3 are clamped at the ends, which
        // repeats the endpoint there.
        int i = Math.min(n - 2, (int) g);
        double f = g - i, f2 = f * f, f3 = f2 * f;
        Vec3 p0 = point(pose, base, Math.max(0, i - 1)), p1 = point(pose, base, i), p2 = point(pose, base, i + 1), p3 = point(pose, base, Math.min(n - 1, i + 2));
        out[0] = .5 * (2 * p1.f_82479_ + (p2.f_82479_ - p0.f_82479_) * f + (2 * p0.f_82479_ - 5 * p1.f_82479_ + 4 * p2.f_82479_ - p3.f_82479_) * f2 + (-p0.f_82479_ + 3 * p1.f_82479_ - 3 * p2.f_82479_ + p3.f_82479_) * f3);
        out[1] = .5 * (2 * p1.f_82480_ + (p2.f_82480_ - p0.f_82480_) * f + (2 * p0.f_82480_ - 5 * p1.f_82480_ + 4 * p2.f_82480_ - p3.f_82480_) * f2 + (-p0.f_82480_ + 3 * p1.f_82480_ - 3 * p2.f_82480_ + p3.f_82480_) * f3);
        out[2] = .5 * (2 * p1.f_82481_ + (p2.f_82481_ - p0.f_82481_) * f + (2 * p0.f_82481_ - 5 * p1.f_82481_ + 4 * p2.f_82481_ - p3.f_82481_) * f2 + (-p0.f_82481_ + 3 * p1.f_82481_ - 3 * p2.f_82481_ + p3.f_82481_) * f3);
    }

    /**
     * Index 0 is the neck base on the body, and index i maps to neck[i - 1].
     */
    private static Vec3 point(ColossusGait.Pose pose, Vec3 base, int i) { return i == 0 ? base : pose.neck[i - 1]; }
}
