/*
 * Keeps a capped list of short-lived glowing particles, or motes, that callers create with spawn
 * and tune through Mote's chained setters. Each client tick moves every mote and drops those whose
 * age reaches their life. Each frame interpolates between the previous and current tick with the
 * partial tick, scales alpha by a fade envelope and optional flicker, and draws one of four shapes
 * through SuperlightBrush. The list is one static ArrayList with no synchronization, so spawn,
 * tick, render and clear are expected on one thread.
 */
package com.example.mymod.Superlight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SuperlightMotes {

    public static final int SOFT = 0;
    public static final int STREAK = 1;
    public static final int GLINT = 2;
    public static final int FEATHER = 3;

    /**
     * When the list is full, spawn removes the oldest mote at index 0 before adding, so the list
     * never grows past 900.
     */
    private static final int MAX_MOTES = 900;
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<Mote> MOTES = new ArrayList<>();

    private SuperlightMotes() {
    }

    /**
     * life is raised to at least 1 so that elapsed / life never divides by zero. The returned mote
     * is already in the list, so chained setters take effect at once.
     */
    public static Mote spawn(int shape, Vec3 position, Vec3 velocity, float size0, float size1, int rgb,
                             float alpha, int life) {
        Mote mote = new Mote(shape, position, velocity, size0, size1, rgb, alpha, Math.max(1, life));
        if (MOTES.size() >= MAX_MOTES) {
            MOTES.remove(0);
        }
        MOTES.add(mote);
        return mote;
    }

    static void tick() {
        MOTES.removeIf(mote -> !mote.tick());
    }

    static void clear() {
        MOTES.clear();
    }

    static boolean idle() {
        return MOTES.isEmpty();
    }

    static void render(SuperlightBrush brush, float partialTick) {
        if (MOTES.isEmpty()) {
            return;
        }
        Vec3 camera = brush.camera();
        for (Mote mote : MOTES) {
            Vec3 position = mote.position(partialTick);
            double distSq = position.m_82557_(camera);
            // This compares squared distance, so motes more than 96 blocks from the camera, or
            // closer than 0.2 (0.04 squared), are skipped.
            if (distSq > MAX_RENDER_DISTANCE_SQR || distSq < 0.04) {
                continue;
            }

            float elapsed = mote.age + partialTick;
            // t is the lifetime fraction in 0..1: age 5, partialTick 0.5 and life 22 give t =
            // 0.25.
            float t = Mth.m_14036_(elapsed / mote.life, 0.0f, 1.0f);
            // The fade-in input reaches 1 at t = fadeIn. The fade-out input runs from 0 at
            // fadeOutStart to 1 at t = 1. With the defaults 0.12 and 0.45, t = 0.725 gives inputs
            // 6.04 and 0.5.
            float envelope = SuperlightBrush.smooth(t / mote.fadeIn)
                    * (1.0f - SuperlightBrush.smooth((t - mote.fadeOutStart) / (1.0f - mote.fadeOutStart)));
            float alpha = mote.alpha * envelope;
            // The sine term spans 0..1, so alpha is scaled between 1 - flicker and 1. Because
            // flicker is clamped to 0..1, this factor never goes negative.
            if (mote.flicker > 0.0f) {
                alpha *= 1.0f - mote.flicker * (0.5f + 0.5f * Mth.m_14031_(elapsed * 1.9f + mote.phase));
            }
            if (alpha <= 0.003f) {
                continue;
            }

            // Size moves from size0 to size1 along the eased lifetime. Color stays rgb unless
            // fadeTo set a non-negative endRgb; the default -1 means no blend.
            float size = Mth.m_14179_(SuperlightBrush.easeOut(t), mote.size0, mote.size1);
            int color = mote.endRgb < 0 ? mote.rgb : SuperlightBrush.blend(mote.rgb, mote.endRgb, t);
            VertexConsumer glow = brush.glow;
            switch (mote.shape) {
                case STREAK -> {
                    Vec3 velocity = mote.velocity(partialTick);
                    double speed = velocity.m_82553_();
                    // The tail trails the head against the velocity, scaled by at least size * 3 /
                    // speed, so the tail is never shorter than three sizes. For example, speed
                    // 0.5, size 0.2 and streak 1 give a factor of 1.2 and a tail 0.6 long. A
                    // nearly still mote gets a vertical tail 2 * size long, which avoids dividing
                    // by a near-zero speed.
                    Vec3 tail = speed < 1.0e-4
                            ? position.m_82492_(0.0, size * 2.0f, 0.0)
                            : position.m_82546_(velocity.m_82490_(Math.max(mote.streak, size * 3.0 / speed)));
                    brush.line(glow, tail, position, size * 0.15, size, color, 0.0f, color, alpha);
                }
                case GLINT -> brush.glint(glow, position, size, 4,
                        mote.phase + elapsed * mote.spin, color, alpha);
                case FEATHER -> feather(brush, glow, mote, position, elapsed, size, color, alpha);
                default -> brush.sprite(glow, position, size, color, alpha);
            }
        }
    }

    private static void feather(SuperlightBrush brush, VertexConsumer consumer, Mote mote, Vec3 position,
                                float time, float size, int color, float alpha) {
        double angle = mote.phase + time * mote.spin;
        // Both leaf vectors turn about the mote's own spin axis, the side at 0.7 of the rate, so
        // the leaf tumbles instead of turning rigidly.
        Vec3 axis = SuperlightBrush.rotate(mote.leafAxis, mote.spinAxis, angle);
        Vec3 side = SuperlightBrush.rotate(mote.leafSide, mote.spinAxis, angle * 0.7);
        // Subtracting the side's component along axis leaves a width direction perpendicular to
        // the leaf. If the two line up, it falls back to axis crossed with UP, and if axis is also
        // vertical, to X.
        Vec3 across = side.m_82546_(axis.m_82490_(side.m_82526_(axis)));
        if (across.m_82556_() < 1.0e-6) {
            across = axis.m_82537_(SuperlightBrush.UP);
        }
        if (across.m_82556_() < 1.0e-6) {
            across = SuperlightBrush.X;
        }
        // The leaf reaches size ahead of the center and 0.9 size behind it, with half-width 0.34
        // size. Its side corners are lightened 35% toward white, and the base is drawn at 40%
        // alpha.
        Vec3 offset = across.m_82541_().m_82490_(size * 0.34);
        Vec3 tip = position.m_82549_(axis.m_82490_(size));
        Vec3 base = position.m_82546_(axis.m_82490_(size * 0.9));
        int mid = SuperlightBrush.blend(color, 0xFFFFFF, 0.35f);
        brush.quad(consumer, base, color, alpha * 0.4f, position.m_82549_(offset), mid, alpha * 0.8f,
                tip, color, alpha, position.m_82546_(offset), mid, alpha * 0.8f);
    }

    public static final class Mote {
        private final int shape;
        private double x;
        private double y;
        private double z;
        private double px;
        private double py;
        private double pz;
        private double vx;
        private double vy;
        private double vz;
        private double pvx;
        private double pvy;
        private double pvz;
        private final float size0;
        private final float size1;
        private final float alpha;
        private final int rgb;
        private final int life;
        private final float phase;
        private int age;
        private int endRgb = -1;
        private float fadeIn = 0.12f;
        private float fadeOutStart = 0.45f;
        private float flicker;
        private float drag = 0.94f;
        private float gravity;
        private float spin;
        private float streak = 1.0f;
        private final Vec3 spinAxis;
        private final Vec3 leafAxis;
        private final Vec3 leafSide;

        private Mote(int shape, Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life) {
            this.shape = shape;
            x = px = position.f_82479_;
            y = py = position.f_82480_;
            z = pz = position.f_82481_;
            vx = pvx = velocity.f_82479_;
            vy = pvy = velocity.f_82480_;
            vz = pvz = velocity.f_82481_;
            this.size0 = size0;
            this.size1 = size1;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            // Position-derived phase so motes spawned at different spots don't animate in lockstep
            phase = Math.floorMod((long) (position.f_82479_ * 7919.0 + position.f_82481_ * 104729.0 + position.f_82480_ * 1301.0), 6283L) / 1000.0f;
            float spinPhase = phase * 1.7f;
            float tiltPhase = phase * 2.3f;
            spinAxis = new Vec3(Math.sin(spinPhase), 0.6 + 0.4 * Math.cos(tiltPhase), Math.cos(spinPhase)).m_82541_();
            leafAxis = new Vec3(Math.cos(tiltPhase), Math.sin(spinPhase) * 0.4, Math.sin(tiltPhase)).m_82541_();
            // If the leaf and spin axes are nearly parallel, their cross product is too short to
            // normalize, so UP is used instead.
            leafSide = leafAxis.m_82537_(spinAxis).m_82556_() < 1.0e-4
                    ? SuperlightBrush.UP : leafAxis.m_82537_(spinAxis).m_82541_();
        }

        public Mote fadeTo(int endRgb) {
            this.endRgb = endRgb;
            return this;
        }

        public Mote envelope(float fadeIn, float fadeOutStart) {
            // render divides t by fadeIn, so fadeIn is kept at least 0.01. fadeOutStart is capped
            // at 0.98 so the fade-out divisor 1 - fadeOutStart stays at least 0.02.
            this.fadeIn = Math.max(0.01f, fadeIn);
            this.fadeOutStart = Mth.m_14036_(fadeOutStart, 0.0f, 0.98f);
            return this;
        }

        public Mote flicker(float amount) {
            flicker = Mth.m_14036_(amount, 0.0f, 1.0f);
            return this;
        }

        /**
         * gravity is added to vertical velocity after drag each tick: vy 0, drag 0.94 and gravity
         * -0.01 give vy -0.01, then -0.0194.
         */
        public Mote physics(float drag, float gravity) {
            this.drag = drag;
            this.gravity = gravity;
            return this;
        }

        public Mote spin(float spin) {
            this.spin = spin;
            return this;
        }

        public Mote streak(float streak) {
            this.streak = streak;
            return this;
        }

        private boolean tick() {
            // These copies into the previous-tick fields must happen before stepping, because
            // position and velocity interpolate from them during render.
            px = x;
            py = y;
            pz = z;
            pvx = vx;
            pvy = vy;
            pvz = vz;
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vy = vy * drag + gravity;
            vz *= drag;
            return ++age < life;
        }

        private Vec3 position(float partialTick) {
            return new Vec3(
                    Mth.m_14139_(partialTick, px, x),
                    Mth.m_14139_(partialTick, py, y),
                    Mth.m_14139_(partialTick, pz, z));
        }

        private Vec3 velocity(float partialTick) {
            return new Vec3(
                    Mth.m_14139_(partialTick, pvx, vx),
                    Mth.m_14139_(partialTick, pvy, vy),
                    Mth.m_14139_(partialTick, pvz, vz));
        }
    }
}
