package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtRoyalGuard;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client effects for the royal guard and its riposte: the shield raised as a ward, then sprung to counter. */
final class ArtRoyalGuardFx {

    private ArtRoyalGuardFx() {}

    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    private static float smooth(double x) {
        // Clamps to 0..1 before the smoothstep, so inputs outside the range hold at 0 or 1. For
        // example, 0.25 gives 0.156 and 0.5 gives 0.5.
        float c = (float) Mth.m_14008_(x, 0.0, 1.0);
        return c * c * (3f - 2f * c);
    }

    static void draw(VertexConsumer vc, Matrix4f m, Vec3 cam, UsurperEntity e, float pt) {
        UsurperArt art = e.art();
        // Any other art draws nothing.
        if (art != UsurperArt.ROYAL_GUARD && art != UsurperArt.GUARD_RIPOSTE) return;
        double st = MotionClock.artTime(e, pt);
        UsurperChoreo.Cast c = e.cast();
        double s = UsurperKinematics.scale(c.divinity());
        if (art == UsurperArt.ROYAL_GUARD) guard(vc, m, cam, c, st, s);
        else riposte(vc, m, cam, c, st, s);
    }

    /** The shield's centre, its plane axes (right, up), and the facing it looks out along. */
    private static Vec3[] shield(UsurperChoreo.Cast c, double s) {
        double yaw = Math.toRadians(c.yaw());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // fwd turned a quarter turn about the vertical. It stays unit length and perpendicular to
        // fwd.
        Vec3 right = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
        Vec3 sc = c.origin().m_82520_(0.0, 1.45 * s, 0.0).m_82549_(fwd.m_82490_(0.95 * s));
        return new Vec3[] { sc, right, new Vec3(0, 1, 0), fwd };
    }

    // ---- guard: a broad golden ward raised, held, then seated -------------------
    private static void guard(VertexConsumer vc, Matrix4f m, Vec3 cam, UsurperChoreo.Cast c, double t, double s) {
        int raiseApex = 10, seatOff = 48;
        Vec3[] sh = shield(c, s);
        Vec3 sc = sh[0], right = sh[1], up = sh[2], fwd = sh[3];

        // RAISE (4..10) -> HOLD (10..48) -> SEAT (48..54)
        float raise = smooth((t - 4.0) / (raiseApex - 4));
        float seat = smooth((t - seatOff) / 6.0);
        // Zero before t=4 and from t=54 on. At t=7 the raise is smooth(0.5)=0.5, so everything
        // fades in at half strength.
        float held = raise * (1f - seat);

        if (held > 0.01f) {
            // the ward: a shield face whose pulse quickens through the hold
            double hold = Mth.m_14008_((t - raiseApex) / (seatOff - raiseApex), 0.0, 1.0);
            // hold runs 0..1 over the hold, so the sine's rate climbs from 0.25 to 1.15 radians
            // per unit of t.
            float pulse = (float) (0.75 + 0.25 * Math.sin(t * (0.25 + 0.9 * hold * hold)));   // pulse quickens as it holds
            // Fully seated, the face is 0.15 of its size, 0.285*s.
            double shieldR = 1.9 * s * (1.0 - 0.85 * seat);                   // full size, shrinks as it seats

            // the whole field wears one gold
            UsurperFx.glow(vc, m, cam, sc, shieldR * 1.05, 1.0f, 0.90f, 0.62f, 0.18f * held * pulse);   // warm warding aura
            UsurperFx.ring(vc, m, sc, right, up, shieldR, 0.12 * s, 1.0f, 0.92f, 0.66f, 0.85f * held * pulse); // true shield face
            UsurperFx.ring(vc, m, sc, right, up, shieldR * 1.1, 0.35 * s, 1.0f, 0.72f, 0.38f, 0.25f * held);   // barrier rim
            UsurperFx.ring(vc, m, sc, right, up, shieldR * 0.55, 0.06 * s, 1.0f, 0.95f, 0.80f, 0.5f * held * pulse); // inner ring

            // rim spikes: radial streaks around the face, alternating long and short, slowly turning
            int rungs = 12;
            for (int i = 0; i < rungs; i++) {
                double ang = Math.PI * 2.0 * i / rungs + t * 0.02;
                Vec3 across = right.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
                // Spike length is a fraction of the face radius, with even spikes long and odd
                // spikes short.
                double r = shieldR * 1.12, rearW = (i % 2 == 0) ? 0.55 : 0.32;
                UsurperFx.streak(vc, m, cam, sc.m_82549_(across.m_82490_(r)),
                        sc.m_82549_(across.m_82490_(r + rearW * shieldR)), 0.16 * s, 1.0f, 0.88f, 0.55f, 0.80f * held * pulse, 0f);
            }
            // the floor rune circle, with a ripple spreading out from it.
            Vec3 floor = c.origin().m_82520_(0, 0.05, 0);
            UsurperFx.ring(vc, m, floor, X, Z, 2.6 * s, 0.08 * s, 1.0f, 0.82f, 0.50f, 0.5f * held);
            // The ripple repeats every 25 time units. It grows from 0.4 to 1.0 of the rune radius
            // and its alpha fades from 1 to 0 as it widens.
            UsurperFx.ring(vc, m, floor, X, Z, 2.6 * s * (0.4 + 0.6 * (t * 0.04 % 1.0)), 0.05 * s,
                    1.0f, 0.82f, 0.50f, 0.4f * held * (float) (1 - t * 0.04 % 1.0));
        }

        // SEAM: a linear thrust from chest height along the facing.
        double st = t - 58.0 + 2.0;
        // Open for t in [56,72). Full heat until t=60, then a linear fade to zero at t=72.
        if (st >= 0 && st < 16) {
            float hot = (float) Math.max(0, 1 - Math.max(0, st - 4) / 12.0);
            Vec3 highDir = fwd;
            Vec3 highTip = c.origin().m_82520_(0, 1.4 * s, 0).m_82549_(highDir.m_82490_(ArtRoyalGuard.Guard.lunge(c) + 2.8 * s));
            UsurperFx.streak(vc, m, cam, c.origin().m_82520_(0, 1.4 * s, 0), highTip, 1.4, 1.0f, 0.75f, 0.40f, 0.30f * hot, 0.55f * hot);    // wide gold wedge
            UsurperFx.streak(vc, m, cam, c.origin().m_82520_(0, 1.4 * s, 0), highTip, 0.30, 1.0f, 0.95f, 0.80f, 0.50f * hot, 0.95f * hot);    // white-hot core
            UsurperFx.glow(vc, m, cam, highTip, 1.2, 1.0f, 0.90f, 0.65f, 0.6f * hot);                                   // tip flare
        }
    }

    // ---- riposte: brace -> counter spear -> counter blade -------------------
    private static void riposte(VertexConsumer vc, Matrix4f m, Vec3 cam, UsurperChoreo.Cast c, double t, double s) {
        Vec3[] sh = shield(c, s);
        Vec3 sc = sh[0], right = sh[1], up = sh[2], fwd = sh[3];
        int braceEnd = 14;                      // ~0.7s golden brace hold

        // BRACE: gold glow widens and fades, the ring bursts outward.
        if (t < braceEnd) {
            UsurperFx.glow(vc, m, cam, sc, 2.2 * s + 3.0 * t / braceEnd, 1.0f, 0.97f, 0.85f,
                    (float) Math.max(0, 1 - t / 7.0));
            double sp = t / braceEnd;
            // Ease-out: at half the brace the ring is already 0.875 of the way out.
            double collapse = 1 - Math.pow(1 - sp, 3);                       // expand fast, thin and fade
            UsurperFx.ring(vc, m, sc, right, up, 1.9 * s + 4.5 * collapse, 0.20 * s * (1 - sp) + 0.04,
                    1.0f, 0.90f, 0.60f, 0.8f * (float) Math.pow(1 - sp, 1.5));
            // shards scattering outward and falling — gold, not white.
            Random rr = new Random(1709);
            for (int i = 0; i < 16; i++) {
                double ang = Math.PI * 2.0 * i / 16 + rr.nextDouble() * 0.3;
                double rad = 0.35 + 0.25 * rr.nextDouble();
                Vec3 off = right.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)))
                        .m_82549_(fwd.m_82490_(0.4 * rr.nextDouble()));
                // The radius grows linearly while the drop grows with t squared. At t=10 a shard
                // has fallen 2 blocks.
                Vec3 p = sc.m_82549_(off.m_82490_(1.9 * s + rad * t)).m_82520_(0, -0.02 * t * t, 0);
                UsurperFx.streak(vc, m, cam, p, p.m_82549_(off.m_82490_(0.5 * s)),
                        0.12 * s, 1.0f, 0.85f, 0.50f, (float) Math.max(0, 1 - t / (double) braceEnd), 0f);
            }
        }

        // COUNTER SPEAR: a thrust along the facing out to the riposte step, with a ground scorch line.
        int fireT = 7;
        double blast = ArtRoyalGuard.Riposte.step(c);
        // The spear shows only for t<21 and only when the step is longer than 0.5.
        if (t < fireT + 14 && blast > 0.5) {
            float hot = (float) Math.max(0, 1 - Math.max(0, t - fireT) / 14.0);
            // The tip reaches the full step at t=7, where the heat starts to fade.
            double delta = smooth(t / (double) fireT);   // spear tip eases out to the step distance
            Vec3 spearTip = c.origin().m_82520_(0, 1.2 * s, 0).m_82549_(fwd.m_82490_(blast * delta));
            UsurperFx.streak(vc, m, cam, c.origin().m_82520_(0, 1.2 * s, 0), spearTip, 1.6 * s, 1.0f, 0.75f, 0.40f, 0.25f * hot, 0.45f * hot);
            UsurperFx.streak(vc, m, cam, c.origin().m_82520_(0, 1.2 * s, 0), spearTip, 0.25 * s, 1.0f, 0.95f, 0.82f, 0.50f * hot, 0.90f * hot);
            // ground scorch line the spear burns as it travels.
            UsurperFx.flat(vc, m, c.origin().m_82520_(0, 0.05, 0),
                    c.origin().m_82549_(fwd.m_82490_(blast * delta)).m_82520_(0, 0.05, 0),
                    0.9 * s, 1.0f, 0.60f, 0.30f, 0.4f * hot);
        }

        // COUNTER BLADE: an arc swept around the end of the step.
        double st = t - 9.0;
        // The blade shows for t in [9,27) and finishes its sweep 4 units after it starts.
        if (st >= 0 && st < 18) {
            // the arc: a sweep from one flank across the front to the other.
            Vec3 pivot = c.origin().m_82549_(fwd.m_82490_(blast)).m_82520_(0, 1.4 * s, 0);
            double u = smooth(st / 4.0);
            float hot = (float) Math.max(0, 1 - Math.max(0, st - 4) / 14.0);
            int seg = 18;
            // The sweep runs from 80 to -95 degrees. The forward reach is scaled by 0.8, so the
            // arc is an ellipse rather than a circle.
            double a0 = Math.toRadians(80), a1 = Math.toRadians(-95), rr2 = 3.4 * s;
            Vec3 prev = null;
            // Draws only the swept share of the 18 segments. At u=0 only i=0 runs and no segment
            // is drawn. At u=0.5 points 0..9 give nine segments.
            for (int i = 0; i <= seg * u; i++) {
                double ang = a0 + (a1 - a0) * i / seg;
                Vec3 p = pivot.m_82549_(fwd.m_82490_(Math.cos(ang) * rr2 * 0.8)).m_82549_(right.m_82490_(-Math.sin(ang) * rr2));
                if (prev != null) {
                    // Zero at both ends of the arc and 1 at its middle segment.
                    double bow = Math.sin(Math.PI * i / seg);   // the blade's weight lives mid-arc
                    UsurperFx.streak(vc, m, cam, prev, p, (0.25 + 0.9 * bow) * s, 1.0f, 0.82f, 0.45f, 0.35f * hot, 0.35f * hot);
                    UsurperFx.streak(vc, m, cam, prev, p, (0.06 + 0.20 * bow) * s, 1.0f, 0.97f, 0.88f, 0.90f * hot, 0.90f * hot);
                }
                prev = p;
            }
        }
    }
}
