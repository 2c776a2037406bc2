package com.example.mymod.RebirthSword.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The blossoms the sword leaves behind: a capped field of simulated petals, plus
 * the ones falling around every showing cast. Each petal is drawn as a short
 * curved, tapering stroke.
 */
final class RebirthPetals {
    private RebirthPetals() {}

    private static final int MAX = 600;

    private static final class Petal {
        Vec3 pos, vel, axis;
        double spin, spinRate;
        double born, life;
        float size;
    }

    private static final List<Petal> LIVE = new ArrayList<>();

    /** The last time the field was advanced to. */
    private static double lastNow = Double.NaN;
    private static Object level;

    /** Drops the field when the world changes. */
    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            LIVE.clear();
            lastNow = Double.NaN;
        }
    }

    /**
     * Steps the field to {@code now}: removes expired petals, damps and drops the
     * rest, and slows them near a cast. A step covers at most three ticks.
     */
    static void advance(double now) {
        check();
        // The first step after a reset moves nothing. A long gap is capped at three ticks, and
        // lastNow still advances when dt is 0.
        double dt = Double.isNaN(lastNow) ? 0 : Mth.m_14008_(now - lastNow, 0, 3);
        lastNow = now;
        if (dt <= 0) return;

        // Iterates backwards so removing an expired petal does not skip the next one.
        for (int idx = LIVE.size() - 1; idx >= 0; idx--) {
            Petal petal = LIVE.get(idx);
            if (now - petal.born > petal.life) { LIVE.remove(idx); continue; }
            // A full-strength cast nearby slows a petal's time to 3% (1 - 0.97).
            double step = dt * (1 - stillnessAt(petal.pos, now) * 0.97);
            // Velocity keeps 0.9 per tick, compounded over fractional steps; for example, a 2-tick
            // step leaves 0.81.
            petal.vel = petal.vel.m_82490_(Math.pow(0.9, step))
                .m_82520_(0, -0.004 * step, 0);
            double wiggle = now * 0.21 + petal.spin;
            petal.pos = petal.pos.m_82549_(petal.vel.m_82490_(step))
                .m_82520_(Math.sin(wiggle) * 0.006 * step, 0, Math.cos(wiggle * 1.3) * 0.006 * step);
            petal.spin += petal.spinRate * step;
        }
    }

    /** How still petals at this point should hold, from the strongest cast within 30 blocks. */
    private static double stillnessAt(Vec3 at, double now) {
        double shown = 0;
        for (var cast : RebirthClient.CASTS.values()) {
            // 900 is 30 squared, compared against the squared distance.
            if (cast.origin.m_82557_(at) < 900.0) {
                shown = Math.max(shown, RebirthShow.stillness(cast.age(now)));
            }
        }
        return shown;
    }

    /** Pushes petals near {@code center} outward and shortens what is left of their life. */
    static void scatter(Vec3 center, double now) {
        check();
        double strength = 0.35;
        for (var petal : LIVE) {
            // The vertical push is scaled to 0.3 of the horizontal.
            Vec3 away = petal.pos.m_82546_(center).m_82542_(1, 0.3, 1);
            if (away.m_82556_() > 900.0) continue;
            // A petal exactly at the centre gets a fixed direction instead of normalizing a zero
            // vector.
            if (away.m_82556_() < 1e-4) away = new Vec3(1, 0, 0);
            petal.vel = petal.vel.m_82549_(away.m_82541_().m_82490_(strength)).m_82520_(0, 0.05, 0);
            // Life is only ever shortened: at most 14 ticks remain after a scatter.
            petal.life = Math.min(petal.life, now - petal.born + 14);
        }
    }

    static void burst(Vec3 around, int count, double power, long seed, double now) {
        check();
        // Seeded, so the same seed always yields the same burst.
        RandomSource random = RandomSource.m_216335_(seed);
        // The field never exceeds MAX (600) petals; a burst into a full field adds nothing.
        for (int n = 0; n < count && LIVE.size() < MAX; n++) {
            var petal = new Petal();

            // Out around the point, mostly level and tilted a little upward.
            double angle = random.m_188500_() * Math.PI * 2;
            // lift spans -0.2 to 0.7 before normalizing.
            double lift = random.m_188500_() * 0.9 - 0.2;
            Vec3 dir = new Vec3(Math.cos(angle), lift, Math.sin(angle)).m_82541_();

            petal.pos = around.m_82549_(dir.m_82490_(0.15));
            petal.vel = dir.m_82490_(power * (0.5 + random.m_188500_()));
            petal.axis = new Vec3(random.m_188500_() - 0.5, random.m_188500_() - 0.5, random.m_188500_() - 0.5).m_82541_();
            petal.spin = random.m_188500_() * Math.PI * 2;
            petal.spinRate = (random.m_188500_() - 0.5) * 0.6;
            petal.born = now;
            petal.life = 24 + random.m_188500_() * 22;
            petal.size = 0.09f + random.m_188501_() * 0.07f;
            LIVE.add(petal);
        }
    }

/**
 * Draw the field. Pruning happens in {@link #advance}, not here.
 */
static void draw(RebirthFx.Brush brush, Vec3 camera, double now) {
    check();
    for (var petal : LIVE) {
        double age = now - petal.born;
        // Fades in over 2 ticks and out over the last 8; at age 1 alpha is 0.5 × 0.92 = 0.46.
        // Expired petals not yet pruned give a negative value and are skipped.
        float alpha = (float) Math.min(1, Math.min(age / 2, (petal.life - age) / 8)) * 0.92f;
        if (alpha <= 0.01f) continue;
        petal(brush, petal.pos.m_82546_(camera), petal.axis, petal.spin, petal.size, alpha);
    }

    ambient(brush, camera, now);
}

/**
 * Petals falling around each showing cast within 80 blocks. They are rebuilt from
 * the cast's seed every frame and drift outward and fade after the return.
 */
private static void ambient(RebirthFx.Brush brush, Vec3 camera, double now) {
    for (var cast : RebirthClient.CASTS.values()) {
        if (!cast.showing(now) || cast.origin.m_82557_(camera) > 80 * 80) continue;
        double elapsed = cast.age(now);
        float strength = cast.voidAmount(now);
        // After the return, strength fades to zero over 10 ticks.
        if (!Double.isNaN(cast.returnAt)) strength *= (float) Math.max(0, 1 - (now - cast.returnAt) / 10);
        if (strength <= 0.01f) continue;
        double phase = RebirthShow.clock(elapsed);
        // Reseeding every frame puts the 46 petals in the same places each frame; only phase and
        // the return drift move them.
        var random = RandomSource.m_216335_(cast.seed ^ 0x51f15eedL);
        var origin = cast.origin.m_82546_(camera);
        for (int n = 0; n < 46; n++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The square root spreads petals evenly over the 12-block disc instead of bunching
            // them at the centre.
            double reach = Math.sqrt(random.m_188500_()) * 12;
            // For a non-negative phase, drop falls from 9 toward 0 and wraps, with each petal at
            // its own speed and offset.
            double drop = 9.0 - ((phase * (0.06 + random.m_188500_() * 0.05) + random.m_188500_() * 9.0) % 9.0);
            double sway = Math.sin(phase * 0.09 + n) * 0.6;
            Vec3 p = origin.m_82520_(Math.cos(angle) * reach + sway, drop - 0.5, Math.sin(angle) * reach + Math.cos(phase * 0.07 + n) * 0.6);
            if (!Double.isNaN(cast.returnAt)) {
                double d = now - cast.returnAt;
                p = p.m_82549_(new Vec3(Math.cos(angle), 0.2, Math.sin(angle)).m_82490_(d * 0.4));
            }
            petal(brush, p, new Vec3(Math.sin(n * 1.7), Math.cos(n * 2.3), Math.sin(n * 0.9 + 1)).m_82541_(), phase * 0.12 + n, 0.10f + (n % 5) * 0.012f, 0.8f * strength);
        }
    }
}

    // One petal: four tapering segments along a curve in the plane spun around the axis.
    private static void petal(RebirthFx.Brush brush, Vec3 base, Vec3 axis, double spin, float size, float alpha) {
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        // A vertical axis crosses with up to zero, so the x axis is used instead.
        if (side.m_82556_() < 1e-4) side = axis.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 face = axis.m_82537_(side).m_82541_();
        double c = Math.cos(spin), s = Math.sin(spin);
        Vec3 u = side.m_82490_(c).m_82549_(face.m_82490_(s));
        Vec3 v = face.m_82490_(c).m_82546_(side.m_82490_(s));
        Vec3 previous = base;
        for (int step = 1; step <= 4; step++) {
            double t = step / 4.0;
            Vec3 point = base.m_82549_(u.m_82490_(size * t))
                .m_82549_(v.m_82490_(size * 0.45 * t * t));
            // Width scales with size relative to 0.12 and thins to 30% at the tip.
            brush.segment(previous, point, 0.022f * size / 0.12f * (float) (1 - t * 0.7), 13833005, alpha, alpha);
            previous = point;
        }
    }
}
