package com.example.mymod.kingarmor.boss.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sword-light shapes for the KingArmor effects: crescents, curtains, slash marks and sparks,
 * all drawn into the painter's glow buffer.
 */
final class BladeLight {

    /**
     * RGB triples in 0 to 1.
     */
    static final float[] EDGE = {1.0f, 0.98f, 0.92f};   // bright warm-white edge
    static final float[] BODY = {1.0f, 0.80f, 0.42f};   // gold body light
    static final float[] HAZE = {1.0f, 0.22f, 0.12f};   // faint red haze
    private BladeLight() {
    }

    /**
     * Light crescent around {@code origin}: a white edge wrapped in a gold body and a faint
     * red haze. The arc runs from {@code angFrom} to {@code angTo} in the plane of
     * {@code uFrom}/{@code vTo}; only the part between {@code tFrom} and {@code tTo} is drawn.
     * {@code lift} thickens the crescent inward, most in the middle and tapering to the tips.
     */
    static void crescent(KingFxPainter p, Vec3 origin, Vec3 uFrom, Vec3 vTo, double radius,
                         double angFrom, double angTo, double lift, double tTo, double tFrom, float power) {
        double from = Mth.m_14008_(tFrom, 0.0, 1.0);
        double to = Mth.m_14008_(tTo, 0.0, 1.0);
        // Near-empty ranges or power draw nothing.
        if (to - from < 0.01 || power <= 0.01f) return;
        // Segments scale with arc length, about 6 per block. A half-turn at radius 2 gives 37.
        int segs = Math.max(6, (int) (Math.abs(angTo - angFrom) * radius * 6.0));
        Vec3 prevOut = null;
        Vec3 prevBodyIn = null, prevCore = null, prevBodyOut = null, prevHaze = null;
        float prevG = 0f;
        for (int i = 0; i <= segs; i++) {
            double t = from + (to - from) * i / segs;
            double ang = angFrom + (angTo - angFrom) * t;
            Vec3 dir = uFrom.m_82490_(Math.cos(ang)).m_82549_(vTo.m_82490_(Math.sin(ang)));
            // Lift is measured over the full arc, so a partial range keeps its tapering where the
            // whole arc would.
            double yLift = lift * Math.pow(Math.sin(Math.PI * t), 0.8);
            // 30% bright at tFrom, rising to full at tTo.
            float g = power * (0.30f + 0.70f * (float) ((t - from) / (to - from)));
            // Five radii per slice, from the inner haze out to the outer rim.
            Vec3 dOut = origin.m_82549_(dir.m_82490_(radius - yLift));
            Vec3 dBodyIn = origin.m_82549_(dir.m_82490_(radius - yLift * 0.28 - 0.02));
            Vec3 dCore = origin.m_82549_(dir.m_82490_(radius));
            Vec3 dBodyOut = origin.m_82549_(dir.m_82490_(radius + 0.06 + yLift * 0.25));
            Vec3 dHaze = origin.m_82549_(dir.m_82490_(radius - yLift * 2.0));
            if (prevOut != null) {
                // Each quad fades to zero alpha on one side, so the strips feather into each
                // other. With zero lift, the inner rings collapse onto the rim.
                quad(p, prevHaze, dHaze, dOut,     prevOut,     HAZE, 0f, 0f, 0.10f * g, 0.10f * prevG);
                quad(p, prevOut,     dOut,     dBodyIn, prevBodyIn, BODY, 0.20f * prevG, 0.20f * g, 0.95f * g, 0.95f * prevG);
                quad(p, prevBodyIn, dBodyIn, dCore,  prevCore,  EDGE,      prevG, g, g, prevG);
                quad(p, prevCore,  dCore,  dBodyOut, prevBodyOut,  EDGE,      prevG, g, 0f, 0f);
            }
            prevOut = dOut;
            prevBodyIn = dBodyIn;
            prevCore = dCore;
            prevBodyOut = dBodyOut;
            prevHaze = dHaze;
            prevG = g;
        }
    }

    /**
     * Light curtain between two polylines: a gold body from the top line that turns into a
     * bright edge toward the bottom line, revealed from {@code tFrom} to {@code sweepT}.
     */
    static void curtain(KingFxPainter p, Vec3[] top, Vec3[] bottom, double sweepT, double tFrom,
                        float power) {
        int n = top.length - 1;
        // Each polyline needs at least two points, and bottom must be at least as long as top.
        if (n < 1 || sweepT - tFrom < 0.01 || power <= 0.01f) return;
        Vec3 prevT = null, prevMid = null, prevB = null;
        float prevG = 0f;
        int steps = 16;
        for (int j = 0; j <= steps; j++) {
            double u = j / (double) steps;
            double pos = Mth.m_14139_(u, tFrom, sweepT) * n;
            // Clamped so k + 1 stays a valid index when pos reaches n.
            int k = Math.min(n - 1, (int) pos);
            double r = pos - k;
            Vec3 t = top[k].m_165921_(top[k + 1], r);
            Vec3 b = bottom[k].m_165921_(bottom[k + 1], r);
            Vec3 mid = t.m_165921_(b, 0.78);
            // The sine reaches zero at 1/1.05 of the polyline, so the last 5% stays dark.
            float g = power * (0.25f + 0.75f * j / (float) steps) * (float) Math.sin(Math.PI * Math.min(1.0, pos / n * 1.05));
            if (prevT != null) {
                quad(p, prevT, t, mid, prevMid, BODY, 0f, 0f, 0.60f * g, 0.60f * prevG);
                quad(p, prevMid, mid, b, prevB, EDGE, 0.60f * prevG, 0.60f * g, g, prevG);
            }
            prevT = t;
            prevMid = mid;
            prevB = b;
            prevG = g;
        }
    }

    /**
     * Vertices go around the quad edge, a0 to a1 to b1 to b0.
     */
    private static void quad(KingFxPainter p, Vec3 a0, Vec3 a1, Vec3 b1, Vec3 b0,
                             float[] color, float a0a, float a1a, float b1a, float b0a) {
        p.vertex(p.glow, a0, color, a0a);
        p.vertex(p.glow, a1, color, a1a);
        p.vertex(p.glow, b1, color, b1a);
        p.vertex(p.glow, b0, color, b0a);
    }

    /** A sword mark: a wide body streak under a narrow bright edge, both brightest at the
     * center and fading toward the ends. */
    static void slash(KingFxPainter p, Vec3 center, Vec3 axis, double half, float power) {
        if (power <= 0.01f || half <= 0.01) return;
        // The ends lie half times axis on either side of the center.
        Vec3 a = center.m_82546_(axis.m_82490_(half));
        Vec3 b = center.m_82549_(axis.m_82490_(half));
        p.streak(p.glow, a, center, 0.160, BODY, 0f, 0.35f * power);
        p.streak(p.glow, center, b, 0.160, BODY, 0.35f * power, 0f);
        p.streak(p.glow, a, center, 0.045, EDGE, 0f, power);
        p.streak(p.glow, center, b, 0.045, EDGE, power, 0f);
    }

    /**
     * Spark burst: shards fly out in seeded directions, fall under a little gravity and are
     * drawn as short streaks that fade over {@code life}.
     */
    static void sparks(KingFxPainter p, Vec3 origin, int seed, int count, double speed, double age,
                       double life) {
        // Outside the span from 0 to life, nothing is drawn.
        if (age < 0.0 || age > life) return;
        float fade = (float) (1.0 - age / life);
        for (int i = 0; i < count; i++) {
            double azimuth = LegionArts.hash(seed + i * 3) * (float) (Math.PI * 2.0);
            double y = (LegionArts.hash(seed + i * 5 + 1) - 0.30) * 1.6;
            double horizontal = Math.cos(y);
            double dirX = Math.cos(azimuth) * horizontal;
            double dirZ = Math.sin(azimuth) * horizontal;
            double shardSpeed = speed * (0.5 + LegionArts.hash(seed + i * 7 + 2));
            Vec3 dir = new Vec3(dirX, Math.sin(y), dirZ);
            // Gravity drops the head by 0.012·age²: 1.2 blocks at 10 ticks.
            Vec3 head = origin.m_82549_(dir.m_82490_(shardSpeed * age)).m_82520_(0.0, -0.012 * age * age, 0.0);
            // The tail trails 1.6 ticks behind the head, clamped at 0 so early streaks start at
            // the origin.
            double prevAge = Math.max(0.0, age - 1.6);
            Vec3 tail = origin.m_82549_(dir.m_82490_(shardSpeed * prevAge))
                    .m_82520_(0.0, -0.012 * prevAge * prevAge, 0.0);
            // Every third shard uses the white edge color.
            p.streak(p.glow, tail, head, 0.050, (i % 3 == 0) ? EDGE : BODY, 0f, fade);
        }
    }
}
