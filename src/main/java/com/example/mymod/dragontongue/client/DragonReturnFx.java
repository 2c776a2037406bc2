/*
 * Keeps two client-side lists of short-lived thread effects, trips (gather streaks included) and
 * stakes, which the static methods add to, end or clear, and draws them in world space at the
 * after-weather stage. Timing is in game ticks: each entry stores a start tick, and render
 * measures its age against level game time plus partial tick, drawing nothing before the start and
 * dropping the entry once it has expired. Painter turns segments, rings and box outlines into
 * camera-facing quads in one translucent buffer, which is flushed at the end of each pass.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side thread effects for the dragon tongue return: trips between two points,
 * small gather streaks, and stakes that grow and fade in place.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonReturnFx {
    static {
        ShaderCompat.replayInLatePass(DragonReturnFx::onRender);
    }

    private static final RenderType THREAD = Types.thread();
    /**
     * A private buffer source with a 16 KiB builder dedicated to THREAD, so the endBatch in
     * render's finally block flushes only these quads.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(THREAD, new BufferBuilder(1 << 14)), new BufferBuilder(1 << 8));
    private static final float[] BONE = {0.93F, 0.91F, 0.84F};
    private static final float[] SHADE = {0.16F, 0.14F, 0.15F};
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Ticks the thread takes to reel in; after that a trip's line fades over 3 more ticks.
     */
    private static final double WIND = 9.0;
    private static final double OUTLINE = 7.0;
    /**
     * Trips older than this many ticks are removed; outlines finish by about tick 17, so 22 leaves
     * some slack.
     */
    private static final double LIFE = 22.0;
    private static final List<Trip> TRIPS = new ArrayList<>();
    private static final List<Stake> STAKES = new ArrayList<>();

    /** Translucent, unculled, no depth write: the single render type all threads go into. */
    private static final class Types extends RenderType {
        /**
         * Exists only so the nested class can reach RenderType's protected factory; it is never
         * instantiated.
         */
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean s, Runnable r, Runnable t) {
            super(n, f, m, b, c, s, r, t);
        }

        static RenderType thread() {
            return RenderType.m_173215_("dragon_tongue_return_thread", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 1 << 14, false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_).m_110685_(RenderStateShard.f_110139_)
                            .m_110661_(RenderStateShard.f_110110_).m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_).m_110691_(false));
        }
    }

    /**
     * abduct marks a gather streak: it is thinner and skips the knots and the two outlines. seed
     * feeds rnd so the knot spots and ring angles stay fixed from frame to frame.
     */
    private record Trip(Vec3 from, Vec3 at, double wide, double tall, long start, int seed, boolean abduct) {
    }

    private static final class Stake {
        final Vec3 at;
        final long start;
        final int ticks;
        /**
         * Long.MIN_VALUE means the stake is still running; any other value is the tick at which
         * its 8-tick fade-out began.
         */
        long ended = Long.MIN_VALUE;

        Stake(Vec3 at, long start, int ticks) {
            this.at = at;
            this.start = start;
            this.ticks = ticks;
        }
    }

    private DragonReturnFx() {
    }

    static void clear() {
        TRIPS.clear();
        STAKES.clear();
    }

    /**
     * Mixes n and salt into a repeatable pseudo-random value: the low 16 bits divided by 65535
     * give a number from 0 to 1 inclusive.
     */
    private static double rnd(int n, int salt) {
        int h = n * 0x9E3779B1 + salt * 0x85EBCA6B;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        return ((h ^ (h >>> 12)) & 0xFFFF) / 65535.0;
    }

    static void trip(int m, Vec3 from, Vec3 at, long startTick) {
        Minecraft mc = Minecraft.m_91087_();
        // If the first argument is negative or no level is loaded, e stays null and a 0.6 by 1.8
        // box is used instead.
        Entity e = mc.f_91073_ == null || m < 0 ? null : mc.f_91073_.m_6815_(m);
        double w = e == null ? 0.6 : e.m_20205_();
        double h = e == null ? 1.8 : e.m_20206_();
        // The seed depends on the start x, the destination z and the tick, so trips fired on the
        // same tick from different spots get different knots.
        TRIPS.add(new Trip(from, at, w, h, startTick, (int) (from.f_82479_ * 31 + at.f_82481_ * 17) + (int) startTick,
                false));
    }

    static void gather(Vec3 from, Vec3 at, long startTick) {
        TRIPS.add(new Trip(from, at, 0.25, 0.25, startTick,
                (int) (from.f_82479_ * 13 + from.f_82481_ * 7) + (int) startTick, true));
    }

    static void stake(Vec3 at, long startTick, int lifeTicks) {
        // A new stake replaces any stake within 0.1 blocks of it (squared distance under 0.01), so
        // repeated calls never stack copies.
        STAKES.removeIf(s -> s.at.m_82557_(at) < 0.01);
        STAKES.add(new Stake(at, startTick, lifeTicks));
    }

    static void endStake(Vec3 at, long tickNow) {
        for (Stake s : STAKES) {
            // Ends every running stake within 1 block, and already-ended ones keep their first end
            // tick, so the fade never restarts.
            if (s.ended == Long.MIN_VALUE && s.at.m_82557_(at) < 1.0) {
                s.ended = tickNow;
            }
        }
    }

    /**
     * Smoothstep after clamping to 0..1, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smooth(double x) {
        double t = Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private record Painter(Matrix4f mx, VertexConsumer out, Vec3 toEyes) {
        void vertex(Vec3 p, float[] rgb, float a) {
            out.m_252986_(mx, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
        }

        void thread(Vec3 p, Vec3 q, double w, float a) {
            // Skips nearly invisible strokes, zero-length segments, and segments pointing straight
            // at the camera, where the cross product gives no usable side direction.
            if (a <= 0.004F) {
                return;
            }
            Vec3 axis = q.m_82546_(p);
            if (axis.m_82556_() < 1.0e-8) {
                return;
            }
            // toEyes is the camera position, so right is perpendicular both to the segment and to
            // the line of sight, which keeps the ribbon facing the viewer.
            Vec3 right = axis.m_82537_(toEyes.m_82546_(p.m_82549_(q).m_82490_(0.5)));
            if (right.m_82556_() < 1.0e-10) {
                return;
            }
            right = right.m_82541_();
            // A darker strip 1.9 times as wide at 0.55 alpha is drawn first, then the bone-colored
            // core over it, which gives each thread a shadowed edge.
            quad(p, q, right.m_82490_(w * 1.9), SHADE, a * 0.55F);
            quad(p, q, right.m_82490_(w), BONE, a);
        }

        private void quad(Vec3 p, Vec3 q, Vec3 off, float[] c, float a) {
            vertex(p.m_82546_(off), c, a);
            vertex(q.m_82546_(off), c, a);
            vertex(q.m_82549_(off), c, a);
            vertex(p.m_82549_(off), c, a);
        }

        void round(Vec3 at, double radius, double turn, double sweep, double w, float a) {
            if (a <= 0.004F || radius <= 0.02) {
                return;
            }
            // 28 segments for a full circle, scaled by sweep and never fewer than 6: sweep 0.7
            // gives 19, sweep 0.1 gives 6.
            int sides = Math.max(6, (int) (28 * sweep));
            for (int k = 0; k < sides; k++) {
                double u = turn + Math.PI * 2 * sweep * k / sides;
                double v = turn + Math.PI * 2 * sweep * (k + 1) / sides;
                thread(at.m_82520_(Math.cos(u) * radius, 0.0, Math.sin(u) * radius),
                        at.m_82520_(Math.cos(v) * radius, 0.0, Math.sin(v) * radius), w, a);
            }
        }

        void outline(Vec3 feet, Vec3 up, double wide, double tall, double pinch, double w, float a) {
            if (a <= 0.004F) {
                return;
            }
            double r = wide * 0.5;
            Vec3[] lo = new Vec3[4];
            Vec3[] hi = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                // Corners run (-r,-r), (r,-r), (r,r), (-r,r), so neighbouring indices, wrapping 3
                // to 0, share an edge of the footprint.
                double x = i == 0 || i == 3 ? -r : r;
                double z = i < 2 ? -r : r;
                lo[i] = pull(feet.m_82520_(x, 0.02, z), up, pinch);
                hi[i] = pull(feet.m_82520_(x, tall, z), up, pinch);
            }
            for (int i = 0; i < 4; i++) {
                thread(lo[i], hi[i], w, a);
                for (double t : new double[]{0.0, 0.5, 1.0}) {
                    // Rungs at the bottom, middle and top join each upright to the next one, at
                    // 0.8 of the width and alpha.
                    thread(lo[i].m_165921_(hi[i], t), lo[(i + 1) % 4].m_165921_(hi[(i + 1) % 4], t), w * 0.8, a * 0.8F);
                }
            }
        }

        private static Vec3 pull(Vec3 p, Vec3 up, double k) {
            // Scales p's offset from up by k: k 1 leaves the point unchanged, k 0 collapses it
            // onto up.
            return up.m_82549_(p.m_82546_(up).m_82490_(k));
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        long t0 = DragonPerfCheck.start();
        render(e);
        DragonPerfCheck.cpu("return", t0);
    }

    private static void render(RenderLevelStageEvent e) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Only the after-weather stage draws, and empty lists skip all setup.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || (TRIPS.isEmpty() && STAKES.isEmpty())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + e.getPartialTick();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        // Translating by minus the camera lets vertices stay in world coordinates, which is why
        // Painter gets the camera position as toEyes.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Painter pen = new Painter(LevelStageMatrix.forStage(pose), BUFFERS.m_6299_(THREAD), cam);
        try {
            Iterator<Trip> ti = TRIPS.iterator();
            while (ti.hasNext()) {
                Trip t = ti.next();
                double age = now - t.start;
                if (age > LIFE) {
                    ti.remove();
                } else if (age >= 0.0) {
                    draw(pen, t, age);
                }
            }
            Iterator<Stake> si = STAKES.iterator();
            while (si.hasNext()) {
                Stake s = si.next();
                double age = now - s.start;
                // After endStake, dying climbs from 0 to 1 over 8 ticks, and the stake is removed
                // when it reaches 1.
                double dying = s.ended == Long.MIN_VALUE ? 0.0 : (now - s.ended) / 8.0;
                if (age > s.ticks || dying >= 1.0) {
                    si.remove();
                } else if (age >= 0.0) {
                    draw(pen, s, age, dying, now);
                }
            }
        } finally {
            pose.m_85849_();
            BUFFERS.m_109912_(THREAD);
        }
    }

    private static void draw(Painter pen, Trip t, double age) {
        // Threads start and end at 0.55 of the box height on both sides.
        Vec3 eye = t.from.m_82520_(0.0, t.tall * 0.55, 0.0);
        Vec3 end = t.at.m_82520_(0.0, t.tall * 0.55, 0.0);
        double len = eye.m_82554_(end);
        // the tail of the thread is reeled in towards the destination over WIND ticks
        double nose = Math.pow(Mth.m_14008_(age / WIND, 0.0, 1.0), 2.2);
        // Full alpha until WIND, then fades to zero by age 12; at age 10.5 it is smooth(0.5),
        // which is 0.5.
        float a = (float) (age < WIND ? 1.0 : 1.0 - smooth((age - WIND) / 3.0));
        double s = t.abduct ? 0.012 : 0.020;
        if (a > 0.0F && nose < 1.0) {
            // About two beads per block, clamped: length 1 gives 4 segments, 10 gives 20, 30 or
            // more gives 40.
            int beads = Math.max(4, (int) Math.min(40, len * 2.0));
            // a little sag
            double sag = Math.min(1.2, len * 0.06) * (1.0 - nose) * (1.0 - nose);
            Vec3 prev = null;
            for (int i = 0; i <= beads; i++) {
                double u = nose + (1.0 - nose) * i / beads;
                // The sine is taken over the remaining span only, so the sag is zero at both ends
                // of the visible part.
                Vec3 p = eye.m_165921_(end, u).m_82520_(0.0, -sag * Math.sin(Math.PI * (u - nose) / Math.max(1.0e-4, 1.0 - nose)), 0.0);
                if (prev != null) {
                    pen.thread(prev, p, s, a);
                }
                prev = p;
            }
            if (!t.abduct) {
                for (int k = 0; k < 5; k++) {
                    // Five knots at seeded spots between 12 and 92 percent of the remaining span,
                    // each a segment 0.18 blocks long along the line and 2.6 times as wide.
                    double u = nose + (1.0 - nose) * (0.12 + 0.80 * rnd(t.seed, k));
                    Vec3 p = eye.m_165921_(end, u).m_82520_(0.0, -sag * Math.sin(Math.PI * (u - nose) / Math.max(1.0e-4, 1.0 - nose)), 0.0);
                    Vec3 side = end.m_82546_(eye).m_82541_().m_82490_(0.09);
                    pen.thread(p.m_82546_(side), p.m_82549_(side), s * 2.6, a);
                }
            }
        }
        if (t.abduct) {
            return;
        }
        // origin outline collapses towards its centre and fades
        double fill = age / 7.0;
        if (fill < 1.0) {
            float c = (float) (1.0 - fill * fill);
            // Pinch runs from 1 down to 0.15 while alpha falls as 1 minus fill squared, so the box
            // shrinks towards the eye point and is gone by age 7.
            pen.outline(t.from, eye, t.wide, t.tall, 1.0 - 0.85 * smooth(fill), 0.016, 0.85F * c);
            pen.round(t.from.m_82520_(0, 0.05, 0), (t.wide * 0.9 + 0.5) * (1.0 - smooth(fill)), rnd(t.seed, 9) * 6.28 + fill * 2.0, 1.0, 0.020, 0.8F * c);
        }
        // destination outline expands into place, then fades
        double he = (age - 6.0) / 7.0;
        // The destination starts at age 6, overlapping the end of the origin fade; it grows for 7
        // ticks, holds full alpha, then fades out by he 1.6, about age 17.2.
        if (he > 0.0 && he < 1.6) {
            float c = (float) (he < 1.0 ? 1.0 : 1.0 - smooth((he - 1.0) / 0.6));
            pen.outline(t.at, end, t.wide, t.tall, 0.15 + 0.85 * smooth(he), 0.016, 0.85F * c);
            // The ring's sweep reaches a full circle once he hits about 0.71, and it turns the
            // opposite way to the origin ring.
            pen.round(t.at.m_82520_(0, 0.05, 0), (t.wide * 0.9 + 0.5) * smooth(he), rnd(t.seed, 10) * 6.28 - he * 2.0, Math.min(1.0, he * 1.4), 0.020, 0.8F * c);
        }
    }

    private static void draw(Painter pen, Stake s, double age, double dying, double now) {
        // Height eases in over 8 ticks and back out as dying rises, while alpha ramps in over 4
        // ticks and falls as 1 minus dying squared.
        double grow = smooth(age / 8.0) * (1.0 - smooth(dying));
        float a = (float) (0.90 * Math.min(1.0, age / 4.0) * (1.0 - dying * dying));
        double height = 2.3 * grow;
        // Sways the top by up to 0.05 blocks in x and 0.03 in z, with a period of about 105 ticks.
        double lean = 0.05 * Math.sin(now * 0.06);
        Vec3 base = s.at.m_82520_(0.0, 0.03, 0.0);
        Vec3 top = base.m_82520_(lean, height, lean * 0.6);
        pen.thread(base, top, 0.022, a);
        Vec3 crown = top.m_82520_(0.0, 0.02, 0.0);
        pen.round(crown, 0.26 * grow, now * 0.05, 1.0, 0.018, a);
        // An inner partial ring spinning the other way, faster, at 0.7 of a circle.
        pen.round(crown, 0.14 * grow, -now * 0.08, 0.7, 0.014, a * 0.8F);
        pen.round(base, 0.50 * grow, now * 0.02, 1.0, 0.020, a * 0.8F);
        for (int i = 1; i <= 3; i++) {
            // Three short ticks at a quarter, half and three quarters of the shaft, each 0.1 tall
            // and 0.05 wide.
            Vec3 r = base.m_165921_(top, i / 4.0);
            pen.thread(r.m_82520_(0, -0.05, 0), r.m_82520_(0, 0.05, 0), 0.05, a);
        }
    }

}
