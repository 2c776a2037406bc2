package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtRoyalMeteor;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side light, ring and streak overlays for the Royal Meteor art, driven by the art clock.
 */
public final class ArtRoyalMeteorFx {

    private ArtRoyalMeteorFx() {
    }

    /** 0→1 smoothstep, clamped. */
    private static float smooth(double x) {
        float v = (float) Mth.m_14008_(x, 0, 1);
        return v * v * (3 - 2 * v);
    }

    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    static final double HELD_FROM = 89.0;

    public static void draw(VertexConsumer vc, Matrix4f pose, Vec3 cam, UsurperEntity ent,
                            float pt) {
        double t = MotionClock.artTime(ent, pt);
        UsurperChoreo.Cast cast = ent.cast();
        Vec3 origin = cast.origin().m_82520_(0, 0.05, 0);

        // CHARGING: streaks spiral in from around the origin towards a glow above it
        double charge = t - 3;
        if (charge > 0 && charge < 24) {
            // This rises from 0 to 1 and back over the 24-tick window, peaking at charge 12.
            float glow = (float) Math.sin(Math.PI * Mth.m_14008_(charge / 24.0, 0, 1));
            // The fixed seed rebuilds the same streak layout on each frame. The draws per streak
            // must stay in this order or the layout changes.
            Random rh = new Random(41);
            // spiral-in: the charge gathering towards the centre
            for (int i = 0; i < 26; i++) {
                double ang = rh.nextDouble() * Math.PI * 2;
                double r0 = 3.0 + 3.0 * rh.nextDouble(); // starts far out
                double h0 = 0.3 + 2.2 * rh.nextDouble();
                // Each streak reaches the centre after 12 to 20 ticks of charge, so they arrive
                // one by one.
                double ph = Mth.m_14008_(charge / (12 + 8 * rh.nextDouble()), 0, 1);
                Vec3 p = origin.m_82520_(Math.cos(ang) * r0 * (1 - ph),
                        h0 * (1 - 0.5 * ph) + 0.6 * ph,
                        Math.sin(ang) * r0 * (1 - ph));
                UsurperFx.streak(vc, pose, cam, p,
                        p.m_82549_(origin.m_82520_(0, 1, 0).m_82546_(p).m_82541_().m_82490_(0.6)),
                        0.08, 1.0F, 0.9F, 0.6F, 0.0F, glow);
            }
            UsurperFx.glow(vc, pose, cam, origin.m_82520_(0, 1.0, 0), 2.2 + 0.8 * glow,
                    1.0F, 0.88F, 0.55F, 0.55F * glow);
        }

        // THROW LIGHT: light gathering at the left hand, the release burst, and the flight to the mark
        throwLight(vc, pose, cam, ent, cast, t, pt);

        // landing dust at the origin, the first landing and the end of the gallop
        dust(vc, pose, origin, t - 80, 3.5);
        dust(vc, pose, ArtRoyalMeteor.firstLanding(cast).m_82520_(0, 0.05, 0), t - ArtRoyalMeteor.LAND1, 4.5);
        dust(vc, pose, ArtRoyalMeteor.gallopEnd(cast).m_82520_(0, 0.05, 0), t - ArtRoyalMeteor.LEAP2, 3.0);

        // GALLOP: footfall dust + a sparking line scored along the ground
        gallop(vc, pose, cam, cast, t);

        // ECLIPSE: a throbbing ring over the crash point with an inner ring closing in until impact
        double eclipseT = t - 114 - 4;
        // This ends at t 190, the tick crash() starts, so the eclipse hands over to the impact.
        // The eclipse itself starts at t 118.
        double eclipseLeft = 190 - t;
        Vec3 eclipseAt = ArtRoyalMeteor.crashAt(cast).m_82520_(0, 0.06, 0);
        if (eclipseT >= 0 && eclipseLeft > 0) {
            float e = smooth(eclipseT / 4.0);
            // q runs from 1 to 0 over the 72 ticks from t 118 to 190, so the inner ring shrinks
            // from radius 5 to 0 exactly at impact.
            double q = Mth.m_14008_(eclipseLeft / 72.0, 0, 1);
            // cp grows quadratically, so the throb's phase speeds up from 0 to about 1.1 rad per
            // tick by impact.
            double cp = (1 - q) * (1 - q);
            float throb = 0.65F + 0.35F * (float) Math.sin(cp * 40); // speeds up towards impact
            UsurperFx.ring(vc, pose, eclipseAt, X, Z, 5.0, 0.22, 1.0F, 0.42F, 0.16F, 0.85F * e * throb);
            UsurperFx.ring(vc, pose, eclipseAt, X, Z, 5.0 * q, 0.35, 1.0F, 0.75F, 0.35F, 0.9F * e);
            UsurperFx.flat(vc, pose, eclipseAt.m_82520_(-0.9, 0, 0), eclipseAt.m_82520_(0.9, 0, 0),
                    0.15, 1.0F, 0.6F, 0.3F, 0.6F * e);
            UsurperFx.flat(vc, pose, eclipseAt.m_82520_(0, 0, -0.9), eclipseAt.m_82520_(0, 0, 0.9),
                    0.15, 1.0F, 0.6F, 0.3F, 0.6F * e);
            UsurperFx.streak(vc, pose, cam, eclipseAt, eclipseAt.m_82520_(0, 40, 0),
                    0.18, 1.0F, 0.8F, 0.45F, 0.55F * e, 0.0F); // vertical beam over the crash point
        }

        // DRIVE: a glowing trail behind the charging horse
        if (t > 167 && t < 191) {
            // The fade-in runs from t 167 to 171, so the trail starts from zero when the window
            // opens.
            float arc = smooth((t - 163 - 4) / 4.0);
            Vec3 h0 = ArtRoyalMeteor.horse(cast, t).m_82520_(0, 1.6, 0);
            for (int i = 1; i <= 8; i++) {
                // Eight samples 0.9 ticks apart trail about 7 ticks behind the horse.
                double tt = t - i * 0.9;
                // The trail stops at the end of the gallop; the horse path is never sampled before
                // tick 163.
                if (tt < 163) break;
                Vec3 h = ArtRoyalMeteor.horse(cast, tt).m_82520_(0, 1.6, 0);
                float fade = arc * (1 - i / 9.0F);
                UsurperFx.streak(vc, pose, cam, h0, h, 2.6 * (1 - i / 12.0),
                        1.0F, 0.55F, 0.18F, 0.55F * fade, 0.3F * fade);
                UsurperFx.streak(vc, pose, cam, h0, h, 0.9 * (1 - i / 12.0),
                        1.0F, 0.9F, 0.65F, 0.9F * fade, 0.5F * fade);
                h0 = h;
            }
            UsurperFx.glow(vc, pose, cam, ArtRoyalMeteor.horse(cast, t).m_82520_(0, 1.6, 0),
                    2.4, 1.0F, 0.75F, 0.4F, 0.7F * arc);
        }

        // IMPACT: flash, pillar, shockwaves, cracks and sparks at the crash point
        crash(vc, pose, cam, eclipseAt, cast.yaw(), t - 190);
    }

    // ------------------------------------------------------------------------

    private static void gallop(VertexConsumer vc, Matrix4f pose, Vec3 cam,
                               UsurperChoreo.Cast cast, double t) {
        int fromT = ArtRoyalMeteor.GALLOP;
        int toT = ArtRoyalMeteor.LEAP2;
        // This runs 14 ticks past the gallop so the dust of the last footfall, at tick 163, can
        // finish.
        if (t < fromT || t > toT + 14) return;
        // footfalls every 4th tick
        for (int q = fromT + 2; q <= toT; q += 4) {
            dust(vc, pose, ArtRoyalMeteor.horse(cast, q).m_82520_(0, 0.05, 0), t - q, 2.2);
        }
        // the blade tip scored along the ground: a fading heat trail
        double gy = cast.anchor().f_82480_ + 0.07;
        Vec3 prev = null;
        for (int i = 0; i <= 16; i++) {
            double tt = t - i * 0.75;
            // Dropping prev leaves a gap, so no segment joins a sample from outside the gallop.
            if (tt > toT || tt < fromT + 1) {
                prev = null;
                continue;
            }
            UsurperFrame f = UsurperChoreo.frame(cast, tt, 0);
            Vec3 blade = f.blade().tip();
            Vec3 p = new Vec3(blade.f_82479_, gy, blade.f_82481_);
            if (prev != null) {
                float fade = 1.0F - i / 17.0F;
                UsurperFx.flat(vc, pose, prev, p, 0.5 * fade + 0.1, 1.0F, 0.5F, 0.16F, 0.55F * fade);
                UsurperFx.flat(vc, pose, prev, p, 0.14, 1.0F, 0.9F, 0.6F, 0.9F * fade * fade);
            }
            prev = p;
        }
        if (t < toT) {
            UsurperFrame f = UsurperChoreo.frame(cast, t, 0);
            Vec3 blade = f.blade().tip();
            Vec3 p = new Vec3(blade.f_82479_, gy, blade.f_82481_);
            UsurperFx.glow(vc, pose, cam, p.m_82520_(0, 0.2, 0),
                    0.9, 1.0F, 0.7F, 0.35F, 0.7F);
            // Seeded from half-ticks, so the spark spray jumps to a new pattern twice per tick
            // rather than moving smoothly.
            Random rh = new Random((long) (t * 2));
            for (int s = 0; s < 6; s++) { // sparks struck up off the ground
                Vec3 dir = new Vec3(rh.nextGaussian() * 0.5, 0.4 + rh.nextDouble() * 0.9,
                        rh.nextGaussian() * 0.5);
                UsurperFx.streak(vc, pose, cam, p, p.m_82549_(dir), 0.06, 1.0F, 0.75F, 0.35F, 0.9F, 0.0F);
            }
        }
    }

    /**
     * Direction the held light points at tick {@code t}: starts up and behind the facing
     * direction, then blends towards the cast anchor from tick 103 over 6 ticks.
     * {@code f} should be the same frame the caller uses for the hand position.
     */
    static Vec3 heldAim(UsurperEntity ent, UsurperFrame f, double t) {
        Vec3 blade = f.blade().leftHand();
        double yr = Math.toRadians(f.yaw());
        // The facing vector from yaw is negated to point behind, then lifted by 0.8 before
        // normalising.
        Vec3 behind = new Vec3(-Math.sin(yr), 0, Math.cos(yr)).m_82490_(-1.0)
                .m_82520_(0, 0.8, 0).m_82541_();
        Vec3 toMark = ent.cast().anchor().m_82520_(0, 0.5, 0).m_82546_(blade).m_82541_();
        // Blending two unit vectors gives a shorter vector, hence the renormalise. The blend runs
        // from t 103 to 109.
        return behind.m_165921_(toMark, smooth((t - 103) / 6.0)).m_82541_();
    }

    private static final Vec3 Y = new Vec3(0, 1, 0);

    private static void throwLight(VertexConsumer vc, Matrix4f pose, Vec3 cam, UsurperEntity ent,
                                   UsurperChoreo.Cast cast, double t, float pt) {
        // ── the light gathering ahead of the left hand before the throw
        double rel = t - 98;
        // This runs from t 98 to 114.5, overlapping the flight that starts at t 114 by half a
        // tick.
        if (rel >= 0 && t < 114.5) {
            // heldAim must get this same frame so the aim starts from this hand position.
            UsurperFrame f0 = UsurperRenderer.frame(ent, pt);
            Vec3 hand = f0.blade().leftHand();
            Vec3 k0 = hand.m_82549_(heldAim(ent, f0, t).m_82490_(2.3));
            float gather = smooth(rel / 16.0);
            // the gathered light
            UsurperFx.glow(vc, pose, cam, k0, 0.5 + 1.2 * gather,
                    1.0F, 0.16F, 0.08F, 0.5F + 0.45F * gather);
            // glow at the hand itself
            UsurperFx.glow(vc, pose, cam, hand, 0.4 + 0.6 * gather,
                    1.0F, 0.22F, 0.1F, 0.45F * gather);
            UsurperFx.streak(vc, pose, cam, hand, k0,
                    0.1 + 0.12 * gather, 1.0F, 0.2F, 0.1F, 0.35F * gather, 0.9F * gather);
            // The fixed seed keeps each spark's direction and phase offset across frames, so only
            // rel moves the sparks.
            Random r = new Random(77);
            for (int s = 0; s < 12; s++) { // sparks drawn in towards the light
                // Each spark cycles every 1/0.18, about 5.6 ticks, from its own random phase. Its
                // distance shrinks from 2.6 to 0, then wraps back out.
                double ph = (rel * 0.18 + r.nextDouble()) % 1.0;
                Vec3 off = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian())
                        .m_82541_().m_82490_(2.6 * (1 - ph));
                Vec3 pp = k0.m_82549_(off);
                UsurperFx.streak(vc, pose, cam, pp, pp.m_82549_(off.m_82490_(-0.25)),
                        0.05, 1.0F, 0.3F, 0.15F, 0.0F, 0.8F * gather * (float) ph);
            }
            double pop = t - 108;
            if (pop >= 0 && pop < 7) { // release: a camera-facing star burst
                float a = (float) Math.sin(Math.PI * Math.min(1.0, pop / 7.0));
                Vec3 fwd = k0.m_82546_(cam).m_82541_();
                Vec3 uu = fwd.m_82537_(Y);
                // fwd crossed with Y vanishes when the camera looks straight up or down at k0, so
                // fall back to the x axis.
                Vec3 u = uu.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : uu.m_82541_();
                Vec3 v = u.m_82537_(fwd).m_82541_();
                UsurperFx.streak(vc, pose, cam, k0.m_82546_(u.m_82490_(3.4 * a)),
                        k0.m_82549_(u.m_82490_(3.4 * a)), 0.09, 1.0F, 0.25F, 0.2F, 0.9F * a, 0.9F * a);
                UsurperFx.streak(vc, pose, cam, k0.m_82546_(v.m_82490_(2.0 * a)),
                        k0.m_82549_(v.m_82490_(2.0 * a)), 0.09, 1.0F, 0.25F, 0.2F, 0.9F * a, 0.9F * a);
                UsurperFx.glow(vc, pose, cam, k0, 0.9, 1.0F, 0.95F, 0.9F, a);
            }
        }
        // ── the flight from the hand to the mark, and the landing there
        double sr = t - 114;
        if (sr < 0 || sr > 18) return;
        // The start point is frozen at the left hand on tick 114, so the trail does not follow the
        // hand after the throw.
        Vec3 horse = UsurperChoreo.frame(cast, 114, 0).blade().leftHand();
        Vec3 mark = cast.mark();
        double hp = Math.min(1.0, sr / 4.0);
        // This reaches the mark after 4 ticks. The lift 0.8*hp*(1-hp) peaks at 0.2 when hp is 0.5.
        Vec3 p = horse.m_165921_(mark, hp).m_82520_(0, 0.8 * hp * (1 - hp), 0); // arcs up on the way to the mark
        Vec3 u2 = mark.m_82546_(horse);
        // Hand and mark coincide, so there is no throw direction to build the rings around.
        if (u2.m_82556_() < 1e-4) return;
        Vec3 u = u2.m_82541_();
        // This holds at 1 while the light is in flight, then falls to 0 between sr 4 and 14.
        float fade = 1.0F - smooth((sr - 4) / 10.0);
        UsurperFx.streak(vc, pose, cam, horse, p, 0.55, 1.0F, 0.3F, 0.12F, 0.05F * fade, 0.6F * fade);
        UsurperFx.streak(vc, pose, cam, horse, p, 0.13, 1.0F, 0.9F, 0.7F,
                0.15F * fade, fade);
        // launch rings expanding around the throw direction
        double kiss = sr / 6.0;
        if (kiss < 1) {
            Vec3 ax = u.m_82537_(Y);
            Vec3 ax1 = ax.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : ax.m_82541_();
            Vec3 ax2 = ax1.m_82537_(u).m_82541_();
            // This is a cubic ease-out, so the rings expand fast and then settle.
            double kk = 1 - Math.pow(1 - kiss, 3);
            UsurperFx.ring(vc, pose, horse, ax1, ax2, 0.4 + 2.8 * kk, 0.3 * (1 - kiss),
                    1.0F, 0.5F, 0.3F, 0.85F * (float) (1 - kiss));
            UsurperFx.ring(vc, pose, horse.m_82549_(u.m_82490_(1.2)), ax1, ax2, 0.3 + 1.8 * kk, 0.2 * (1 - kiss),
                    1.0F, 0.8F, 0.6F, 0.6F * (float) (1 - kiss));
        }
        // The landing glow and ring run for 12 ticks from arrival, t 118 to 130.
        double land = sr - 4;
        if (land < 0 || land >= 12) return;
        float lf = (float) (1 - land / 12.0);
        UsurperFx.glow(vc, pose, cam, mark.m_82520_(0, 0.6, 0), 1.0 + 2.5 * lf, 1.0F, 0.55F, 0.3F, lf);
        double lx = 1 - Math.pow(lf, 3);
        UsurperFx.ring(vc, pose, mark.m_82520_(0, 0.06, 0), X, Z, 0.5 + 3.5 * lx, 0.45 * lf, 1.0F, 0.45F, 0.2F, 0.85F * lf);
    }

    /** A dust ring spreading across the ground from a landing point. */
    private static void dust(VertexConsumer vc, Matrix4f pose, Vec3 c, double age, double r) {
        // Each dust ring lives 14 ticks, and a negative age means it has not started yet.
        if (age < 0 || age > 14) return;
        double k = age / 14.0;
        double ease = 1 - Math.pow(1 - k, 3);
        UsurperFx.ring(vc, pose, c, X, Z, 0.6 + r * ease, 0.6 - 0.4 * k,
                0.85F, 0.75F, 0.6F, 0.45F * (float) Math.pow(1 - k, 1.4));
    }

    private static void crash(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 mark,
                              float yaw, double age) {
        // The impact effects last 26 ticks from t 190.
        if (age < 0 || age > 26) return;
        // flash
        float ff = (float) Math.max(0, 1 - age / 5.0);
        UsurperFx.glow(vc, pose, cam, mark.m_82520_(0, 0.8, 0), 3.0F + 3.0F * (1 - ff),
                1.0F, 0.85F, 0.55F, ff);
        // pillar: a short vertical bloom out of the crater
        float pl = (float) Math.max(0, 1 - age / 8.0);
        if (pl > 0) {
            UsurperFx.streak(vc, pose, cam, mark, mark.m_82520_(0, 18, 0),
                    3.2 * pl, 1.0F, 0.6F, 0.25F, 0.6F * pl, 0.0F);
            UsurperFx.streak(vc, pose, cam, mark, mark.m_82520_(0, 13, 0),
                    0.8 * pl, 1.0F, 0.95F, 0.8F, pl, 0.0F);
        }
        // shockwave rings
        for (int w = 0; w < 2; w++) {
            // The second wave trails the first by 3 ticks, and each wave lives 14 ticks.
            double wa = (age - w * 3) / 14.0;
            if (wa <= 0 || wa >= 1) continue;
            double e = 1 - Math.pow(1 - wa, 3);
            UsurperFx.ring(vc, pose, mark, X, Z, 1.0 + 9.0 * e, 0.9 - 0.6 * wa,
                    1.0F, 0.6F, 0.25F, (float) Math.pow(1 - wa, 1.5) * (w == 0 ? 0.95F : 0.5F));
        }
        // cracks: ten jagged glowing veins spreading out from the crater and cooling
        float prog = (float) Mth.m_14008_(age / 24.0, 0, 1);
        float hot = (float) Math.pow(1 - prog, 1.4);       // 1 fresh -> 0 cooled
        float green = 0.85F - 0.5F * prog;
        float blue = 0.5F - 0.4F * prog;
        // The vein reach eases out to 7 over the first 4 ticks.
        double veinReach = 7 * (1 - Math.pow(1 - Math.min(1.0, age / 4.0), 3));
        // Seeded from the crash point's x and z, so veins and sparks keep the same shape on every
        // frame. The spark loop reads this generator after the veins, so adding draws to the veins
        // reshapes the sparks.
        Random pm = new Random(Double.doubleToLongBits(mark.f_82479_ * 31 + mark.f_82481_));
        for (int spot = 0; spot < 10; spot++) {
            // Ten evenly spaced veins are turned by the cast yaw and jittered slightly.
            double a0 = Math.PI * 2 * spot / 10 + Math.toRadians(yaw) + pm.nextGaussian() * 0.1;
            double r0 = veinReach * (0.75 + 0.35 * pm.nextDouble());
            // each vein is its own broken jagged line
            Vec3 vprev = mark;
            for (int s = 1; s <= 5; s++) {
                a0 += pm.nextGaussian() * 0.25;
                Vec3 vp = mark.m_82520_(Math.cos(a0) * r0 * s / 5.0, 0, Math.sin(a0) * r0 * s / 5.0);
                // The width tapers from 1 to 0.2 along each vein.
                double wt = 1 - (s - 1) / 5.0;
                UsurperFx.flat(vc, pose, vprev, vp, 0.5 * wt, 1.0F, green * 0.7F, blue * 0.5F, 0.5F * hot);
                UsurperFx.flat(vc, pose, vprev, vp, 0.14 * wt, 1.0F, green, blue, hot);
                vprev = vp;
            }
        }
        // sparks: a fast burst off the crater, falling under gravity
        for (int s = 0; s < 34; s++) {
            double st = age / (12 + 8 * pm.nextDouble());
            double sa = pm.nextDouble() * Math.PI * 2;
            double speed = 0.2 + 0.3 * pm.nextDouble();
            double up = 0.3 + 0.35 * pm.nextDouble();
            // All four random draws happen before this skip, so every spark reads the same values
            // on every frame, and a finished spark never shifts the values of the sparks after it.
            if (st >= 1) continue;
            Vec3 sp = mark.m_82520_(Math.cos(sa) * speed * age,
                    up * age - 0.022 * age * age, Math.sin(sa) * speed * age);
            // Sparks are dropped once they fall below the crash point.
            if (sp.f_82480_ < mark.f_82480_) continue;
            // The tail points back along the spark's velocity, the derivative of the path above,
            // so it lines up with the arc.
            UsurperFx.streak(vc, pose, cam, sp.m_82546_(new Vec3(Math.cos(sa) * speed,
                            up - 0.044 * age, Math.sin(sa) * speed).m_82541_().m_82490_(0.4)),
                    sp, 0.08, 1.0F, 0.7F, 0.3F, 0.0F, (float) (1 - st));
        }
    }
}
