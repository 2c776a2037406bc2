package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtsOfTheMan;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side world FX for the four Arts of Man, timed from the art clock and the
 * {@link ArtsOfTheMan} geometry.
 */
public final class ArtsOfTheManFx {
    private ArtsOfTheManFx() {
    }

    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Eases x across 0..1 as 3t² − 2t³ with zero slope at both ends: 0.25 gives 0.15625, 0.5 gives
     * 0.5, 0.75 gives 0.84375.
     */
    private static float smooth(double x) {
        float t = (float) Mth.m_14008_(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Draw whichever art the entity is currently performing. */
    public static void draw(VertexConsumer cons, Matrix4f pose, Vec3 cam, UsurperEntity entity, float partialTicks) {
        // All timings below are in art ticks from this clock, with partial ticks included, so the
        // effects move smoothly between ticks.
        double t = MotionClock.artTime(entity, partialTicks);
        // Arts read the cast they are rendering, while the blade keeps following the entity.
        UsurperChoreo.Cast cast = entity.cast();
        UsurperArt art = entity.art();
        if (art == UsurperArt.KINGS_MARCH) {
            march(cons, pose, cam, cast, t);
        } else if (art == UsurperArt.ROUT) {
            rout(cons, pose, cam, entity, cast, t, partialTicks);
        } else if (art == UsurperArt.SUN_PIERCE) {
            pierce(cons, pose, cam, cast, t);
        } else if (art == UsurperArt.NOON_VERDICT) {
            verdict(cons, pose, cam, entity, cast, t, partialTicks);
        }
    }

    // ---- King's March --------------------------------------------------------------

    /**
     * A bright leading edge carried away from a fading wake, fanning outward with distance.
     * The wake fades after the first four ticks of travel.
     */
    private static void march(VertexConsumer cons, Matrix4f pose, Vec3 cam, UsurperChoreo.Cast cast, double t) {
        double delay = t - 44.0;
        // The March draws only from art tick 44 to 60: four ticks of crest travel, then twelve
        // ticks of fading wake.
        if (delay < 0 || delay > 16.0) {
            return;
        }
        Vec3[] rim = ArtsOfTheMan.March.wave(cast);
        Vec3 o = rim[0].m_82520_(0, 0.05, 0);
        Vec3 along = rim[1];
        // Horizontal perpendicular to the lane, with along turned 90° about the vertical; along's
        // y is ignored.
        Vec3 across = new Vec3(-along.f_82481_, 0, along.f_82479_);
        double L = 9.0;
        // The crest reaches the full 9 blocks after four ticks; at delay 2 it is 4.5 blocks out.
        double k = Math.min(1, delay / 4.0);                       // crest travel 0..1
        // Full strength until delay 4, then linear to zero at delay 16; delay 10 gives 0.5.
        float wake = (float) Math.max(0, 1 - Math.max(0, delay - 4) / 12.0);

        Vec3 nose = o.m_82549_(along.m_82490_(L * k));
        int bars = 6;
        for (int i = -bars / 2; i <= bars / 2; i++) {
            // Integer bars / 2 is 3, so seven bars with n running from -1 to 1 in steps of a
            // third.
            double n = (double) i / (bars / 2.0);
            // Fan wider toward the tips; lead the centre forward as an arc.
            Vec3 tip = nose.m_82549_(across.m_82490_(n * 1.3)).m_82546_(along.m_82490_(n * n * 0.9));
            UsurperFx.streak(cons, pose, cam, tip, tip.m_82549_(along.m_82490_(0.4)).m_82520_(0, 1.4 * (1 - n * n * 0.5), 0),
                    0.5, 1.0f, 0.88f, 0.55f, 0.80f * wake, 0.0f);
        }
        // Wake on the pavement: a wide dim band and a narrow bright core.
        UsurperFx.flat(cons, pose, o, nose, 1.4, 1.0f, 0.6f, 0.25f, 0.55f * wake);
        UsurperFx.flat(cons, pose, o, nose, 0.35, 1.0f, 0.92f, 0.75f, 0.9f * wake);
    }

    // ---- The Rout ------------------------------------------------------------------

    /**
     * A sweep that paints the circle at blade height, an expanding disc on the ground, and
     * one crater where the tip lands.
     */
    private static void rout(VertexConsumer cons, Matrix4f pose, Vec3 cam, UsurperEntity entity, UsurperChoreo.Cast cast, double t, float partialTicks) {
        int from = ArtsOfTheMan.Rout.SPIN_FROM;
        int to = ArtsOfTheMan.Rout.SPIN_TO;
        if (t > from && t < to + 10) {
            Vec3 c = cast.origin();
            // Fades in over two ticks after from and out over ten ticks after to; t = 17 gives
            // 0.5.
            float j = smooth((t - from) / 2.0) * (1 - smooth((t - to) / 10.0));
            double sweep = Mth.m_14008_((t - from) / (to - from), 0, 1);
            // Draw at the blade's own height above the cast origin.
            double y = UsurperRenderer.frame(entity, partialTicks).blade().tip().f_82480_ - c.f_82480_;
            int N = 48;
            // Segments appear as the sweep advances; at t = 22 the sweep is 0.5 and 24 of the 48
            // segments are drawn.
            for (int i = 0; i < N * sweep; i++) {
                double ea = 2 * Math.PI * i / N;
                double eb = 2 * Math.PI * (i + 1) / N;
                UsurperFx.streak(cons, pose, cam,
                        c.m_82520_(Math.cos(ea) * 5.5, y, Math.sin(ea) * 5.5),
                        c.m_82520_(Math.cos(eb) * 5.5, y, Math.sin(eb) * 5.5),
                        0.9, 1.0f, 0.85f, 0.5f, 0.45f * j, 0.45f * j);
            }
            // One clean expanding disc on the ground.
            double ring = (t - from - 6) / 12.0;
            if (ring > 0 && ring < 1) {
                // The disc runs from t = 22 to 34 with an ease-out radius; halfway, 1 + 6·0.875 =
                // 6.25 blocks.
                UsurperFx.ring(cons, pose, c.m_82520_(0, 0.05, 0), X, Z, 1 + 6 * (1 - Math.pow(1 - ring, 3)),
                        0.6 - 0.4 * ring, 0.9f, 0.75f, 0.55f, 0.6f * (float) Math.pow(1 - ring, 1.4));
            }
        }
        double bt = t - 48.0;
        // Twenty ticks, matching the window crater() itself accepts.
        if (bt >= 0 && bt < 20) {
            // The landing point comes from the choreography at tick 48, so the crater stays put
            // while the entity moves on.
            Vec3 tip = UsurperChoreo.frame(cast, 48.0, 0).root().m_82520_(0, 0.05, 0);
            crater(cons, pose, cam, tip, bt, 4.5);
        }
    }

    // ---- Sun-Pierce ----------------------------------------------------------------

    /**
     * A dash line along the lane, then a stab along it and a spark burst at its end.
     */
    private static void pierce(VertexConsumer cons, Matrix4f pose, Vec3 cam, UsurperChoreo.Cast cast, double t) {
        UsurperChoreo.frame(cast, 0, 0).blade().axis().m_82542_(1, 0, 1);
        // Horizontal facing from yaw: yaw 0 points along +Z and yaw 90 along −X.
        Vec3 f = new Vec3(-Math.sin(Math.toRadians(cast.yaw())), 0, Math.cos(Math.toRadians(cast.yaw())));
        Vec3 o = cast.origin().m_82520_(0, 0.06, 0);
        Vec3 end = o.m_82549_(f.m_82490_(ArtsOfTheMan.Pierce.dash(cast) + 1.5));

        if (t < 18) {
            // The lane fades in between t = 6 and 11 and is cut off at t = 18, when the stab
            // begins.
            float j = smooth((t - 6) / 5.0);
            // A single filament along the lane, fluttering.
            float flutter = 0.7f + 0.3f * (float) Math.sin(t * 1.4);
            UsurperFx.flat(cons, pose, o, end, 1.6, 1.0f, 0.45f, 0.2f, 0.35f * j);
            UsurperFx.flat(cons, pose, o, end, 0.25, 1.0f, 0.85f, 0.6f, 0.9f * j * flutter);
            UsurperFx.glow(cons, pose, cam, end.m_82520_(0, 0.3, 0), 0.8, 1.0f, 0.75f, 0.4f, 0.7f * j);
            return;
        }
        double s = t - 18;
        // The stab lasts from t = 18 to 42.
        if (s > 24.0) {
            return;
        }
        float fade = (float) Math.max(0, 1 - Math.max(0, s - 6) / 18.0);
        // The tip starts a third of the way along the lane and reaches its end at s = 6.
        double progress = Mth.m_14008_((s + 3) / 9.0, 0, 1);
        Vec3 tip = o.m_165921_(end, progress);

        // One bright white-gold segment, a wide warm halo around it.
        UsurperFx.streak(cons, pose, cam, o.m_82520_(0, 1.4, 0), tip.m_82520_(0, 1.4, 0), 1.8, 1.0f, 0.75f, 0.4f, 0.35f * fade, 0.5f * fade);
        UsurperFx.streak(cons, pose, cam, o.m_82520_(0, 1.4, 0), tip.m_82520_(0, 1.4, 0), 0.4, 1.0f, 0.95f, 0.80f, 0.6f * fade, 0.9f * fade);
        UsurperFx.flat(cons, pose, o, tip, 0.9, 1.0f, 0.55f, 0.25f, 0.5f * fade);

        // Spark burst at the end of the lane, once, then gone.
        double burst = t - 24.0;
        // The burst starts at t = 24 (s = 6), when the stab tip reaches the lane end.
        if (burst >= 0 && burst < 14) {
            // A fixed seed makes the spark pattern depend only on burst, so consecutive frames
            // agree rather than flicker.
            Random r = new Random(7);
            for (int i = 0; i < 18; i++) {
                double life = burst / (6 + r.nextDouble() * 6.0);
                if (life >= 1) {
                    continue;
                }
                // Sparks fly back toward the origin, within ±0.8 rad of the reverse lane
                // direction.
                double ea = Math.atan2(f.f_82481_, f.f_82479_) + Math.PI + (r.nextDouble() - 0.5) * 1.6;
                double sp = 0.25 + r.nextDouble() * 0.2;
                // Height rises 0.3 per tick against 0.03·burst², peaking at 0.95 above the end at
                // burst 5.
                Vec3 p = end.m_82520_(Math.cos(ea) * sp * burst, 0.2 + 0.3 * burst - 0.03 * burst * burst, Math.sin(ea) * sp * burst);
                UsurperFx.streak(cons, pose, cam, p, p.m_82520_(Math.cos(ea) * 0.3, 0.1, Math.sin(ea) * 0.3),
                        0.07, 1.0f, 0.75f, 0.35f, 0.0f, (float) (1 - life));
            }
        }
    }

    // ---- Blade of Noon -------------------------------------------------------------

    /**
     * A gathering glow above the blade tip, falling pillars at the verdict columns, then an
     * expanding ring and a crater under the blade.
     */
    private static void verdict(VertexConsumer cons, Matrix4f pose, Vec3 cam, UsurperEntity entity, UsurperChoreo.Cast cast, double t, float partialTicks) {
        UsurperFrame now = UsurperRenderer.frame(entity, partialTicks);
        // Gathers over t = 8..28 and drops out over 76..80.
        float h = smooth((t - 8) / 20.0) * (1 - smooth((t - 76) / 4.0));
        if (h > 0.01f) {
            // A held, gathering glow above the blade tip with rays around it.
            Vec3 tip = now.blade().tip().m_82520_(0, 0.8, 0);
            UsurperFx.glow(cons, pose, cam, tip, 0.7 + 0.8 * h, 1.0f, 0.95f, 0.78f, 0.85f * h);
            UsurperFx.glow(cons, pose, cam, tip, 2.0 * h, 1.0f, 0.85f, 0.55f, 0.22f * h);
            for (int i = 0; i < 12; i++) {
                double a = 2 * Math.PI * i / 12.0 + t * 0.02;
                // Each ray mixes a vertical and a horizontal circle direction; the whole fan turns
                // 0.02 rad per tick.
                Vec3 d = new Vec3(Math.cos(a), Math.sin(a), 0).m_82490_(0.6).m_82549_(new Vec3(Math.cos(a), 0, Math.sin(a)).m_82490_(0.6)).m_82541_();
                UsurperFx.streak(cons, pose, cam, tip.m_82549_(d.m_82490_(1.1 * h)), tip.m_82549_(d.m_82490_((i % 2 == 0 ? 2.6 : 1.8) * h)),
                        0.12, 1.0f, 0.9f, 0.6f, 0.45f * h, 0.0f);
            }
        }

        for (int k = 0; k < ArtsOfTheMan.Verdict.FALL.length; k++) {
            int at = ArtsOfTheMan.Verdict.FALL[k];
            Vec3 col = ArtsOfTheMan.Verdict.column(cast, k).m_82520_(0, 0.06, 0);
            double warn = t - (at - 18);    // 18 ticks of tell before each pillar lands
            double ground = t - at;
            if (warn >= 0 && ground < 0) {
                float j = smooth(warn / 4.0);
                // The inner ring shrinks from 2.4 blocks at warn start to 0.36 at impact.
                double fall = -ground / 18.0;   // the inner ring closing on the mark
                UsurperFx.ring(cons, pose, col, X, Z, 2.4, 0.18, 1.0f, 0.8f, 0.45f, 0.9f * j);
                UsurperFx.ring(cons, pose, col, X, Z, 2.4 * (0.15 + 0.85 * fall), 0.28, 1.0f, 0.92f, 0.7f, 0.8f * j);
                UsurperFx.streak(cons, pose, cam, col, col.m_82520_(0, 30, 0), 0.12, 1.0f, 0.92f, 0.75f, 0.35f * j, 0.0f);
            }
            if (ground >= 0 && ground < 18) {
                // The flash fades over six ticks, the column over the full eighteen.
                float flash = (float) Math.max(0, 1 - ground / 6.0);
                float columnFade = (float) Math.max(0, 1 - ground / 18.0);
                // The column rises 40 blocks above the mark.
                UsurperFx.streak(cons, pose, cam, col, col.m_82520_(0, 40, 0), 4.8 * (0.6 + 0.4 * flash), 1.0f, 0.92f, 0.7f, 0.30f * columnFade, 0.10f * columnFade);
                UsurperFx.streak(cons, pose, cam, col, col.m_82520_(0, 40, 0), 0.8, 1.0f, 1.0f, 0.92f, 1.0f * columnFade, 0.30f * columnFade);
                UsurperFx.glow(cons, pose, cam, col.m_82520_(0, 0.6, 0), 3f + 2f * (1 - flash), 1.0f, 0.95f, 0.8f, flash);
                double blast = ground / 18.0;   // the impact ring, then gone
                UsurperFx.ring(cons, pose, col, X, Z, 2.4 + 3.0 * blast, 0.5 - 0.3 * blast, 1.0f, 0.85f, 0.55f, 0.7f * (float) (1 - blast));
            }
        }
        // An expanding circle around the cast origin, fading as it nears its full radius.
        double ring = t - 80.0;
        if (ring >= 0 && ring < 14) {
            Vec3 c = cast.origin().m_82520_(0, 0.08, 0);
            double R = ArtsOfTheMan.Verdict.ring(ring);
            // Full strength while R ≤ 8, then linear to zero at R = 11; R = 9.5 gives 0.5.
            float ja = (float) Math.max(0, 1 - Math.max(0, R - 11.0 + 3.0) / 3.0);
            UsurperFx.ring(cons, pose, c, X, Z, R, 0.7, 1.0f, 0.9f, 0.6f, 0.9f * ja);
            for (int i = 0; i < 40; i++) {               // the circle, not the disc
                double ea = 2 * Math.PI * i / 40.0;
                UsurperFx.streak(cons, pose, cam, c.m_82520_(Math.cos(ea) * R, 0, Math.sin(ea) * R),
                        c.m_82520_(Math.cos(ea) * R, 1.1, Math.sin(ea) * R), 0.6, 1.0f, 0.85f, 0.5f, 0.6f * ja, 0.0f);
            }
            // A single focused crater under the blade tip.
            crater(cons, pose, cam, now.blade().tip().m_82542_(1, 0, 1).m_82520_(0, c.f_82480_, 0), ring, 5.0);
        }
    }

    // ---- Shared: the crater --------------------------------------------------------

    /**
     * A flash on the ground, jagged cracks growing out to the radius and cooling, and a
     * dust ring riding their lip.
     */
    private static void crater(VertexConsumer cons, Matrix4f pose, Vec3 cam, Vec3 at, double t, double radius) {
        if (t < 0 || t > 20.0) {
            return;
        }
        // The flash fades over four ticks while its radius grows from 1.8 to 3.8.
        float hot = (float) Math.max(0, 1 - t / 4.0);
        UsurperFx.glow(cons, pose, cam, at.m_82520_(0, 0.5, 0), 1.8 + 2.0f * (1 - hot), 1.0f, 0.9f, 0.65f, hot);

        // The cracks glow, then cool and fade.
        float burn = (float) Mth.m_14008_(t / 18.0, 0, 1);
        float cr = 0.9f - 0.5f * burn, cg = 0.7f - 0.6f * burn, ca = (float) Math.pow(1 - burn, 1.4);
        // The cracks grow out to the radius, easing out over the first three ticks.
        double grow = radius * (1 - Math.pow(1 - Math.min(1, t / 3.0), 3));
        // Seeded from the crater position, so every frame draws the same cracks; the draws happen
        // in a fixed order with no early exits.
        Random r = new Random(Double.doubleToLongBits(at.f_82479_ * 17 + at.f_82481_));
        for (int s = 0; s < 8; s++) {
            double a = 2 * Math.PI * s / 8.0 + r.nextGaussian() * 0.15;
            double reach = grow * (0.7 + 0.4 * r.nextDouble());
            Vec3 prev = at;
            for (int seg = 1; seg <= 4; seg++) {
                a += r.nextGaussian() * 0.25;   // jagged, never a clean spoke
                Vec3 next = at.m_82520_(Math.cos(a) * reach * seg / 4.0, 0, Math.sin(a) * reach * seg / 4.0);
                // Tapering wide -> narrow along each crack.
                UsurperFx.flat(cons, pose, prev, next, 0.13 * (1 - (seg - 1) / 4.0), 1.0f, cr, cg, ca);
                prev = next;
            }
        }
        // One dust ring riding the lip of the cracks.
        double dr = t / 20.0;
        // The dust ring ends at 0.6 + radius + 1.5 blocks when t reaches 20.
        UsurperFx.ring(cons, pose, at, X, Z, 0.6 + (radius + 1.5) * (1 - Math.pow(1 - dr, 3)),
                0.5 - 0.35 * dr, 1.0f, 0.75f, 0.4f, 0.6f * (float) Math.pow(1 - dr, 1.5));
    }
}
