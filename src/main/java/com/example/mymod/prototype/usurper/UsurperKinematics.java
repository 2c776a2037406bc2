package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Usurper's kinematics. Every world position on the body and the blade is
 * one of these functions evaluated on a {@link UsurperPose}. Geometry is built
 * in block / 16 model units and mapped to the world at a scale and a yaw.
 */
public final class UsurperKinematics {
    private UsurperKinematics() {}

    /** Default model-to-world scale. */
    public static final float MODEL_SCALE = 1.1f;
    /** Scale of the blade item within the body. */
    public static final float ITEM_SCALE = 1.35f;

    /** Grip slide along the blade used when a pose leaves its slide unset. */
    public static final float GRIP = 0.12f;
    /** Hip height in blocks at scale 1. */
    public static final float HIP = 1.751f;
    /** Length of the blade item, in blocks. */
    public static final double ITEM_LENGTH = 1.287;

    /** Body rolls turn about model height -ROLL_PIVOT. */
    public static final float ROLL_PIVOT = 12f;

    /** A solved blade in world space: grip hand, off hand, blade axis and flat,
     *  tip and mid points, the reach from hand to tip and the distance along
     *  the blade where the cut starts. */
    public record Blade(Vec3 hand, Vec3 leftHand, Vec3 axis, Vec3 flat,
                        Vec3 tip, Vec3 mid, double reach, double cutStart) {
        /** This blade with tip and mid scaled away from the hand by growth;
         *  growth 1.0 returns this unchanged. */
        public Blade grown(double growth) {
            // Growth of exactly 1 returns the same instance. Axis, flat, both hands and cutStart
            // never change. A growth of 2 doubles the hand-to-tip distance and the reach.
            if (growth == 1.0) return this;
            return new Blade(hand, leftHand, axis, flat,
                    hand.m_82549_(tip.m_82546_(hand).m_82490_(growth)),
                    hand.m_82549_(mid.m_82546_(hand).m_82490_(growth)),
                    reach * growth, cutStart);
        }
        /** The blade as a choreography weapon, its flat taken across the blade axis. */
        public ProtoChoreo.Weapon weapon(float spin) {
            return new ProtoChoreo.Weapon(hand, axis,
                    flat.m_82537_(axis).m_82541_(),
                    spin, cutStart, reach);
        }
    }

    /** The span between two fractions of the blade's length, in model units. */
    private static float span(float from, float to) {
        // Model units per unit of blade fraction are 1.287 × 1.35 × 16 ≈ 27.8. So span(0.12, 1) ≈
        // 24.46 and span(0.12, 0.26) ≈ 3.89. Divide by 16 and multiply by scale to get blocks.
        return (float) ((to - from) * ITEM_LENGTH * ITEM_SCALE * 16.0);
    }

    /**
     * Growth profile: rises linearly with the clamped input and adds a
     * smoothstep over its last 0.3.
     */
    public static float scale(float item) {
        // Worked values: item 0 gives 1.5, and 0.7 gives 1.815 with the smoothstep still at 0.
        // Item 1 gives 2.45. Inputs outside 0..1 give the end values.
        item = Mth.m_14036_(item, 0f, 1f);
        float d = Mth.m_14036_((item - 0.7f) / 0.3f, 0f, 1f);
        return 1.5f + 0.45f * item + 0.5f * d * d * (3f - 2f * d);
    }

    // ---- blades, faces and props ----

    /** The world blade for a pose at the default model scale. */
    public static Blade solve(UsurperPose p, Vec3 root, float yaw) {
        return solve(p, root, yaw, MODEL_SCALE);
    }

    public static Blade solve(UsurperPose p, Vec3 root, float yaw, float scale) {
        return solve(p, root, yaw, scale, 0f);
    }

    /** The rig's two hands in body space (model units): the grip hand, then
     *  the off hand. */
    public static Vector3f[] hands(UsurperPose p) {
        // This repeats the grip and off-hand steps of solve without the stretch roll. The two must
        // stay in step, or these hands leave the solved blade.
        float stride = p.stride() * 0.017453292f, spread = p.spread() * 0.017453292f;
        // The hip-sag expression also appears in solve, torso and hitboxes; change all four
        // together.
        float hipSag = 12f - (12f * Mth.m_14089_(stride) * Mth.m_14089_(spread)
                + 12f * Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread)) * 0.5f;
        float lean = p.lean() * 0.017453292f, twist = p.twist() * 0.017453292f;
        float tc = Mth.m_14089_(lean), ts = Mth.m_14031_(lean);
        Vector3f hip = new Vector3f(0f, -hipSag - 12f * (1f - tc), 12f * ts);
        Vector3f jr = rotY(new Vector3f(5f, -2f, 0f), twist).add(hip);
        Vector3f jl = rotY(new Vector3f(-5f, -2f, 0f), twist).add(hip);
        Vector3f tW = new Vector3f(p.x(), p.y(), p.z()).add(hip);
        Vector3f wd = tW.sub(jr);
        // A target on the shoulder itself would normalize a zero vector to NaN, so the arm falls
        // back to hanging straight down.
        if (wd.lengthSquared() < 1e-4f) wd.set(0f, -1f, 0f);
        Vector3f aim = new Vector3f(jr).add(wd.normalize().mul(10f));
        float yr = p.yaw() * 0.017453292f, pr = p.pitch() * 0.017453292f;
        float cp = Mth.m_14089_(pr), sp = Mth.m_14031_(pr);
        Vector3f forward = new Vector3f(Mth.m_14031_(yr) * cp, sp, Mth.m_14089_(yr) * cp);
        float slide = p.slide() >= 0f ? p.slide() : GRIP;
        float orb = p.off() >= 0f ? span(slide, p.off()) : 0f;
        Vector3f wobW = p.off() >= 0f ? new Vector3f(aim).add(new Vector3f(forward).mul(orb))
                : new Vector3f(p.lx(), p.ly(), p.lz()).add(hip);
        Vector3f wob = wobW.sub(jl);
        if (wob.lengthSquared() < 1e-4f) wob.set(0f, -1f, 0f);
        float oDist = wob.length(); // past 10 units the off hand relaxes toward hanging straight down
        float oRel = p.off() >= 0f ? Mth.m_14036_(1f - (oDist - 10f) / 7f, 0f, 1f) : 1f;
        wob.normalize();
        float op = (float) Math.asin(Mth.m_14036_(-wob.z, -1f, 1f)) * oRel;
        float oy = (float) Math.atan2(wob.x, -wob.y) * oRel;
        Vector3f fist = new Vector3f(Mth.m_14031_(oy) * Mth.m_14089_(op), -Mth.m_14089_(oy) * Mth.m_14089_(op), -Mth.m_14031_(op)).mul(10f).add(jl);
        return new Vector3f[]{ aim, fist };
    }

    /** Solves the blade for a pose: the grip hand reaches toward the pose
     *  target, the blade points along the pose's yaw and pitch with its flat
     *  turned by roll, and the off hand reaches for its grip point on the
     *  blade or the pose's own left-hand target. A nonzero stretch rolls the
     *  whole rig by that many degrees about {@link #ROLL_PIVOT}. */
    public static Blade solve(UsurperPose p, Vec3 root, float yaw, float scale, float stretch) {
        float eP = p.stride() * 0.017453292f, eT = p.spread() * 0.017453292f;
        float hipSag = 12f - (12f * Mth.m_14089_(eP) * Mth.m_14089_(eT)
                + 12f * Mth.m_14089_(eP * 0.7f) * Mth.m_14089_(eT)) * 0.5f;
        float twist = p.twist() * 0.017453292f;
        float lean = p.lean() * 0.017453292f, cs = Mth.m_14089_(lean), sn = Mth.m_14031_(lean);
        // The hip sags with both legs' stride and spread, then leans about the
        // hip joint; the shoulders twist about +Y on top of it.
        Vector3f hip = new Vector3f(0f, -hipSag - 12f * (1f - cs), 12f * sn), jr, jl;
        // rotY turns jr in place, so its return value can be dropped here.
        jr = new Vector3f(5f, -2f, 0f); rotY(jr, twist); jr.add(hip);
        jl = new Vector3f(-5f, -2f, 0f); rotY(jl, twist); jl.add(hip);
        // The grip hand sits an arm's length from the right shoulder toward the target.
        Vector3f targetW = new Vector3f(p.x(), p.y(), p.z()).add(hip);
        Vector3f wd = targetW.sub(jr);
        if (wd.lengthSquared() < 1e-4f) wd.set(0f, -1f, 0f);
        // However far off the target lies, the grip hand always sits exactly 10 units, one arm's
        // length, from the right shoulder.
        Vector3f shoulderR = new Vector3f(jr).add(wd.normalize().mul(10f));
        float yr = p.yaw() * 0.017453292f, pr = p.pitch() * 0.017453292f;
        float cp = Mth.m_14089_(pr), sp = Mth.m_14031_(pr);
        Vector3f dir = new Vector3f(Mth.m_14031_(yr) * cp, sp, Mth.m_14089_(yr) * cp);
        // The flat: the axis across the blade, turned by roll toward the blade's up axis.
        Vector3f side = new Vector3f(dir).cross(0f, 1f, 0f);
        // A pitch of ±90 makes dir parallel to +Y and the first cross product zero, so Z is used
        // to find the across axis instead.
        if (side.lengthSquared() < 1e-4f) side = new Vector3f(dir).cross(0f, 0f, 1f);
        side.normalize();
        Vector3f up = new Vector3f(dir).cross(side).normalize();
        float roll = p.roll() * 0.017453292f;
        Vector3f flat = side.mul(Mth.m_14089_(roll)).add(up.mul(Mth.m_14031_(roll))).normalize();
        // A negative slide or off means unset. Slide falls back to GRIP. A negative off sends the
        // off hand to the hip-relative lx, ly, lz, with oRel held at 1.
        float rest = p.slide() >= 0f ? p.slide() : GRIP;
        Vector3f tip = new Vector3f(shoulderR).add(new Vector3f(dir).mul(span(rest, 1f)));
        // Mid sits 62% of the way along the blade; at the default grip that is span(0.12, 0.62) ≈
        // 13.9 units past the hand.
        Vector3f mid = new Vector3f(shoulderR).add(new Vector3f(dir).mul(span(rest, 1f * 0.62f)));
        Vector3f wobW = p.off() >= 0f ? new Vector3f(shoulderR).add(new Vector3f(dir).mul(span(rest, p.off())))
                : new Vector3f(p.lx(), p.ly(), p.lz()).add(hip);
        Vector3f wob = wobW.sub(jl);
        if (wob.lengthSquared() < 1e-4f) wob.set(0f, -1f, 0f);
        float oD = wob.length();
        // Past 10 units the off hand relaxes toward hanging straight down, fully at 17.
        float oRel = p.off() >= 0f ? Mth.m_14036_(1f - (oD - 10f) / 7f, 0f, 1f) : 1f;
        wob.normalize();
        // At 13.5 units oRel is 0.5, so both off-hand angles are halved.
        float op = (float) Math.asin(Mth.m_14036_(-wob.z, -1f, 1f)) * oRel;
        float oy = (float) Math.atan2(wob.x, -wob.y) * oRel;
        Vector3f fist = new Vector3f(Mth.m_14031_(oy) * Mth.m_14089_(op), -Mth.m_14089_(oy) * Mth.m_14089_(op), -Mth.m_14031_(op)).mul(10f).add(jl);
        if (stretch != 0) {
            float angle = stretch * 0.017453292f;
            // Points turn about ROLL_PIVOT. dir and flat below use pivot 0 because a direction
            // must not pick up the pivot's offset.
            for (Vector3f q : new Vector3f[]{shoulderR, tip, mid, fist}) rollAbout(q, angle, ROLL_PIVOT);
            // The blade's directions roll with the body.
            rollAbout(dir, angle, 0f);
            rollAbout(flat, angle, 0f);
        }
        Vec3 shoulderWorld = world(root, yaw, shoulderR, scale), tipWorld = world(root, yaw, tip, scale);
        // reach is measured in world space, so it already includes scale. cutStart is span(rest,
        // 0.26) in blocks, about 0.27 at GRIP and scale 1.1.
        return new Blade(
                shoulderWorld, world(root, yaw, fist, scale),
                worldDirection(yaw, dir), worldDirection(yaw, flat),
                tipWorld, world(root, yaw, mid, scale),
                tipWorld.m_82554_(shoulderWorld), span(rest, 0.26f) / 16.0 * scale);
    }

    /** The blade at a supplied grip hand, axis, flat and off hand in body
     *  space, held at the default grip. */
    public static Blade bladeAt(Vector3f shoulderR, Vector3f dir, Vector3f flat,
                                Vector3f fist, Vec3 root, float yaw, float scale) {
        // This matches the tail of solve with slide fixed at GRIP. There is no roll and no
        // off-hand solve, so fist and flat are used as given.
        Vector3f tip = new Vector3f(shoulderR).add(new Vector3f(dir).mul(span(GRIP, 1f)));
        Vector3f mid = new Vector3f(shoulderR).add(new Vector3f(dir).mul(span(GRIP, 0.62f)));
        Vec3 shoulderWorld = world(root, yaw, shoulderR, scale), tipWorld = world(root, yaw, tip, scale);
        return new Blade(shoulderWorld, world(root, yaw, fist, scale), worldDirection(yaw, dir), worldDirection(yaw, flat),
                tipWorld, world(root, yaw, mid, scale),
                tipWorld.m_82554_(shoulderWorld), span(GRIP, 0.26f) / 16.0 * scale);
    }

    /** A model-space point in world space at the default scale; root is the feet. */
    public static Vec3 world(Vec3 root, float yaw, Vector3f v) {
        return world(root, yaw, v, MODEL_SCALE);
    }

    /** As {@link #world} at an explicit scale. */
    public static Vec3 world(Vec3 root, float yaw, Vector3f v, float scale) {
        // The 1.751 repeats HIP; keep them equal. Model y 0 sits HIP × scale above root, and model
        // z is flipped.
        double fx = v.x / 16.0 * scale, fy = (1.751f + v.y / 16.0) * scale, fz = -v.z / 16.0 * scale;
        // At yaw 180 there is no turn, so model (0, 0, 16) at scale 1 lands 1 block toward −Z. At
        // yaw 0 the turn is half round, to +Z.
        double a = Math.toRadians(180 - yaw), c = Math.cos(a), s = Math.sin(a);
        return root.m_82520_(fx * c + fz * s, fy, -fx * s + fz * c);
    }

    /** A torso-space point in world space at the default scale. */
    public static Vec3 torso(UsurperPose p, Vec3 root, float yaw, float x, float y, float z) {
        return torso(p, root, yaw, MODEL_SCALE, x, y, z);
    }

    /** A torso-space point (origin at the hip joint) carried through the
     *  pose's twist, lean and hip sag into world space. */
    public static Vec3 torso(UsurperPose p, Vec3 root, float yaw, float scale, float x, float y, float z) {
        float stride = p.stride() * 0.017453292f, spread = p.spread() * 0.017453292f;
        float hipSag = 12f - (12f * Mth.m_14089_(stride) * Mth.m_14089_(spread)
                + 12f * Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread)) * 0.5f;
        float lean = p.lean() * 0.017453292f, twist = p.twist() * 0.017453292f;
        // The +12 here and the −12 below make torso (0, 0, 0) land on the same point as the hip
        // vector in solve and hands.
        Vector3f v = rotY(new Vector3f(x, y + 12f, z), twist);
        float ly = v.y * Mth.m_14089_(lean) - v.z * Mth.m_14031_(lean);
        float lz = v.y * Mth.m_14031_(lean) + v.z * Mth.m_14089_(lean);
        return world(root, yaw, new Vector3f(v.x, ly - hipSag - 12f, lz), scale);
    }

    /** World hit boxes: the frame body's own boxes when it has one, else two
     *  torso boxes, the head and the legs, the legs replaced by a fixed
     *  lower-body box at full divinity. */
    public static AABB[] hitboxes(UsurperFrame frame) {
        if (frame.body() != null) {
            return UsurperBody.hitboxes(frame.body(), frame.root(), frame.yaw(), frame.scale());
        }
        // With no frame body the array always holds four boxes in this order: upper torso, lower
        // torso, head, legs.
        AABB[] boxes = new AABB[4];
        boxes[0] = torsoBox(frame, -4.5f, -6f, -2.6f, 4.5f, 0f, 2.6f);
        boxes[1] = torsoBox(frame, -4.5f, -12f, -2.6f, 4.5f, -6f, 2.6f);
        boxes[2] = torsoBox(frame, -3.6f, 0f, -3.6f, 3.6f, 7.2f, 3.6f);
        float stride = frame.pose().stride() * 0.017453292f, spread = frame.pose().spread() * 0.017453292f;
        float hipSag = 12f - (12f * Mth.m_14089_(stride) * Mth.m_14089_(spread)
                + 12f * Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread)) * 0.5f;
        AABB legs = null;
        // Both legs' corners, each swung by stride and spread at its hip.
        for (int side : new int[]{-1, 1}) {
            for (float cx : new float[]{-2f, 2f}) {
                for (float cy : new float[]{0f, -16f}) {
                    for (float cz : new float[]{-2f, 2f}) {
                        Vector3f corner = new Vector3f(cx, cy, cz).rotateX(side < 0 ? stride : -stride * 0.7f).rotateZ(-side * spread);
                        // Each leg hangs from x = ±2, 12 units plus the sag below model zero. With
                        // no sag the foot corners reach model y −28, about 0.001 blocks above
                        // root.
                        corner.add(side * 2, -12f - hipSag, 0f);
                        if (frame.roll() != 0f) {
                            // Roll is in degrees on the frame. ROLL_PIVOT 12 must match the (0,
                            // −12, 0) pivot torsoBox uses, so legs and torso roll together.
                            rollAbout(corner, frame.roll() * 0.017453292f, ROLL_PIVOT);
                        }
                        Vec3 point = world(frame.root(), frame.yaw(), corner, frame.scale());
                        AABB box = new AABB(point, point);
                        legs = legs == null ? box : legs.m_82367_(box);
                    }
                }
            }
        }
        // Above 0.99 the swung corners are discarded for a fixed box.
        if (frame.divinity() > 0.99f) {
            legs = torsoBox(frame, -3f, -27f, -3f, 3f, -11f, 3f);
        }
        // legs is never null here because the loops always run. The 0.06 padding matches torsoBox.
        boxes[3] = legs.m_82400_(0.06);
        return boxes;
    }

    /** The world box enclosing a torso-space box's eight corners. */
    private static AABB torsoBox(UsurperFrame frame, float x0, float y0, float z0, float x1, float y1, float z1) {
        AABB box = null;
        for (float x : new float[]{x0, x1}) {
            for (float y : new float[]{y0, y1}) {
                for (float z : new float[]{z0, z1}) {
                    Vec3 point = torso(frame.pose(), frame.root(), frame.yaw(), frame.scale(), x, y, z);
                    if (frame.roll() != 0f) {
                        // Rotate about the body's forward axis through the roll pivot.
                        Vec3 pivot = world(frame.root(), frame.yaw(), new Vector3f(0f, -12f, 0f), frame.scale());
                        Vec3 axis = bodyDirection(frame.yaw(), 0f, 0f, 1f);
                        Vec3 arm = point.m_82546_(pivot);
                        // Roll is converted from degrees here; rollAbout takes radians.
                        double angle = -Math.toRadians(frame.roll());
                        point = pivot.m_82549_(arm.m_82490_(Math.cos(angle)))
                                .m_82549_(axis.m_82537_(arm).m_82490_(Math.sin(angle)))
                                .m_82549_(axis.m_82490_(axis.m_82526_(arm) * (1.0 - Math.cos(angle))));
                    }
                    AABB corner = new AABB(point, point);
                    box = box == null ? corner : box.m_82367_(corner);
                }
            }
        }
        return box.m_82400_(0.06);
    }

    /** A body-space direction in world space. */
    public static Vec3 bodyDirection(float yaw, float x, float y, float z) {
        return worldDirection(yaw, new Vector3f(x, y, z));
    }

    /** Rolls v in place by angle radians about the Z axis through model height -pivot. */
    private static void rollAbout(Vector3f v, float angle, float pivot) {
        float c = Mth.m_14089_(angle);
        float s = Mth.m_14031_(angle);
        float y = v.y + pivot;
        // A point at model height −pivot stays fixed. Pivot 0 turns about the model origin, as
        // used for directions.
        v.set(v.x * c - y * s, v.x * s + y * c - pivot, v.z);
    }

    /** Rotates v in place about +Y by angle radians. */
    private static Vector3f rotY(Vector3f v, float angle) {
        // Zero twist skips the trig and leaves v untouched. v itself is returned so calls can
        // chain.
        if (angle == 0f) {
            return v;
        }
        float c = Mth.m_14089_(angle);
        float s = Mth.m_14031_(angle);
        float x = v.x * c - v.z * s;
        float z = v.x * s + v.z * c;
        return v.set(x, v.y, z);
    }

    private static Vec3 worldDirection(float yaw, Vector3f v) {
        // This is the same turn world applies, without scale or translation; change both together.
        double a = Math.toRadians(180 - yaw), c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, -v.x * s - v.z * c).m_82541_();
    }
}
