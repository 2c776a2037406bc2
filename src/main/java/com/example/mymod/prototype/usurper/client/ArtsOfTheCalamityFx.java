/*
 * Renders the world-space effects for whichever art a usurper is performing, as a pure function of
 * that art's elapsed time. `draw` reads the time and cast once, then hands off to one helper per
 * art. Each helper compares t against fixed windows or timings from `ArtsOfTheCalamity` to decide
 * which telegraphs, strikes and afterglows appear and how strongly. Every shape goes through the
 * `UsurperFx` primitives `flat`, `streak`, `glow` and `ring`. No state is kept between frames
 * beyond the two constant axes, so any frame can be drawn in isolation.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtsOfTheCalamity;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * World-space VFX for the Arts of the Calamity, driven by the current art time.
 */
public final class ArtsOfTheCalamityFx {
    private ArtsOfTheCalamityFx() {}

    /**
     * Together with Z this spans the horizontal plane, so every ring drawn with X and Z lies flat
     * on the ground.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Clamps t to 0..1 and applies smoothstep, giving a value that eases in and out. For example,
     * t = 0.5 gives 0.25 * 2 = 0.5, and t = 0.25 gives about 0.16. Helpers pass (t - start) /
     * length, so negative offsets give 0 and overshoots give 1.
     */
    private static float smooth(double t) { float x = (float) Mth.m_14008_(t, 0, 1); return x * x * (3.0F - 2.0F * x); }
    /**
     * Converts the cast yaw in degrees to a horizontal unit facing vector. Yaw 0 points along +Z,
     * and yaw 90 gives (-1, 0, 0).
     */
    private static Vec3 ahead(UsurperChoreo.Cast c) { double d = Math.toRadians(c.yaw()); return new Vec3(-Math.sin(d), 0, Math.cos(d)); }

    /**
     * Draws nothing when the art matches none of the listed branches. partialTick is passed on
     * both for the clock and for helpers that need the interpolated body frame.
     */
    public static void draw(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperEntity usurper, float partialTick) {
        double t = MotionClock.artTime(usurper, partialTick);
        UsurperChoreo.Cast c = usurper.cast();
        if (usurper.art() == UsurperArt.HEAVEN_PIERCE) pierce(vc, m, camera, c, t);
        else if (usurper.art() == UsurperArt.DESCENT) descent(vc, m, camera, c, t);
        else if (usurper.art() == UsurperArt.JUDGMENT_FLURRY) flurry(vc, m, camera, c, t);
        else if (usurper.art() == UsurperArt.WING_RAIN) wingRain(vc, m, camera, usurper, c, t, partialTick);
        else if (usurper.art() == UsurperArt.GOD_SWEEP) godSweep(vc, m, camera, usurper, c, t, partialTick);
        else if (usurper.art() == UsurperArt.TURN) turn(vc, m, camera, usurper, c, t, partialTick);
    }

    private static void pierce(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperChoreo.Cast c, double t) {
        Vec3 start = c.origin().m_82520_(0, 0.06, 0);
        // The lane runs two units past the distance reported by `Pierce.run`.
        Vec3 end = start.m_82549_(ahead(c).m_82490_(ArtsOfTheCalamity.Pierce.run(c) + 2.0));
        int[] a = {16, 38};
        // Double telegraph: a wide outer lane plus a bright warning center line.
        for (int[] w : new int[][]{{a[0] - 12, a[0]}, {a[1] - 10, a[1]}}) {
            if (t < w[0] || t > w[1]) continue;
            float k = smooth((t - w[0]) / 5.0);
            float flick = 0.6F + 0.4F * (float) Math.sin(t * 1.6);
            UsurperFx.flat(vc, m, start, end, 2.4, 1.0F, 0.85F, 0.50F, 0.30F * k * flick);
            UsurperFx.flat(vc, m, start, end, 0.30, 1.0F, 0.97F, 0.85F, 0.90F * k * flick);
        }
        // At impact: the burn runs down the lane, then fades out.
        double impactT = t - a[0];
        // After t 16 the burning tip advances across (impactT + 2) / 11, so it reaches the end of
        // the lane at t 25. It stays at full strength until t 47, then its colour shifts and its
        // alpha drops to zero by t 75.
        if (impactT > 0) {
            float life = (float) Mth.m_14008_((t - 47.0) / 28.0, 0, 1);
            Vec3 tip = start.m_165921_(end, Mth.m_14008_((impactT + 2.0) / 11.0, 0, 1));
            UsurperFx.flat(vc, m, start, tip, 1.6, 1.0F, 0.55F - 0.30F * life, 0.20F, 0.60F * (1 - life));
            UsurperFx.flat(vc, m, start, tip, 0.45, 1.0F, 0.95F - 0.4F * life, 0.80F - 0.6F * life, 0.95F * (1 - life));
        }
        // World-space lances raised above the lane, first outward, then back.
        for (int[] w : new int[][]{{a[0], 25}, {a[1], 47}}) {
            double local = t - w[0];
            if (local < 0 || local > 14.0) continue;
            float fade = (float) (1.0 - local / 14.0);
            Vec3 o = w[0] == a[0] ? start : end;
            Vec3 e = w[0] == a[0] ? end : start;
            // For both lances the denominator is 11, so p reaches 1 nine time units into the
            // window. The lance then holds full length while it fades out.
            double p = Mth.m_14008_((local + 2.0) / (w[1] - w[0] + 2.0), 0, 1);
            UsurperFx.streak(vc, m, camera, o.m_82520_(0, 2.2, 0), o.m_165921_(e, p).m_82520_(0, 2.2, 0), 2.4, 1.0F, 0.90F, 0.65F, 0.25F * fade, 0.6F * fade);
            UsurperFx.streak(vc, m, camera, o.m_82520_(0, 2.2, 0), o.m_165921_(e, p).m_82520_(0, 2.2, 0), 0.50, 1.0F, 1.0F, 0.95F, 0.50F * fade, 1.0F * fade);
        }
    }

    private static void descent(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperChoreo.Cast c, double t) {
        Vec3 p = ArtsOfTheCalamity.Descent.strike(c).m_82520_(0, 0.07, 0);
        int imp = ArtsOfTheCalamity.Descent.STRIKE;
        // The telegraph runs from 26 before the strike until 16 after it, and fades in over the
        // first 8. The strike ring is bright before impact and dims to 0.3 once it passes.
        if (t > imp - 26 && t < imp + 16) {
            float k = smooth((t - (imp - 26)) / 8.0);
            UsurperFx.ring(vc, m, p, X, Z, ArtsOfTheCalamity.Descent.STRIKE_R, 0.16, 1.0F, 0.92F, 0.75F, (t < imp ? 0.9F : 0.3F) * k);
            for (int r = 0; r < 2; r++) {
                double[] band = ArtsOfTheCalamity.Descent.RINGS[r];
                int start = r == 0 ? ArtsOfTheCalamity.Descent.RING1 : ArtsOfTheCalamity.Descent.RING2;
                // A ring band is only shown up to its own start time. grow ramps up between
                // start-12 and start-2, then hands over to the pillars below.
                if (t > start) continue;
                float grow = smooth((t - (start - 12)) / 10.0);
                UsurperFx.ring(vc, m, p, X, Z, band[0], 0.12, 1.0F, 0.80F, 0.45F, (0.35F + 0.5F * grow) * k);
                UsurperFx.ring(vc, m, p, X, Z, band[1], 0.12, 1.0F, 0.80F, 0.45F, (0.35F + 0.5F * grow) * k);
            }
            // Strike shaft, shown only until impact.
            UsurperFx.streak(vc, m, camera, p, p.m_82520_(0, 30, 0), 0.14, 1.0F, 0.95F, 0.8F, 0.4F * k * (t < imp ? 1 : 0), 0);
        }
        double since = t - imp;
        if (since >= 0 && since < 14) {
            float s = (float) (1 - since / 14.0);
            // Impact flash, rising shaft and expanding shockwave.
            UsurperFx.glow(vc, m, camera, p.m_82520_(0, 0.8, 0), 3.0 + since * 0.5, 1.0F, 0.97F, 0.85F, s);
            UsurperFx.streak(vc, m, camera, p, p.m_82520_(0, 24, 0), 2.6 * s, 1.0F, 0.95F, 0.8F, 0.60F * s, 0);
            // The radius eases out cubically from 1 to 9 over 14 time units, so it expands fast
            // and then slows. The ring thickness and alpha shrink with s.
            UsurperFx.ring(vc, m, p, X, Z, 1.0 + 8.0 * (1.0 - Math.pow(1.0 - since / 14.0, 3.0)), 0.6 * s, 1.0F, 0.85F, 0.55F, 0.8F * s);
        }
        for (int r = 0; r < 2; r++) { // judgment pillars: upward jets around each ring
            int start = r == 0 ? ArtsOfTheCalamity.Descent.RING1 : ArtsOfTheCalamity.Descent.RING2;
            double local = t - start;
            if (local < 0 || local > 16) continue;
            double[] band = ArtsOfTheCalamity.Descent.RINGS[r];
            float s = (float) Math.max(0, 1 - local / 16.0);
            float rise = smooth(local / 2.0);
            // The second ring uses 16 pillars shifted by half a step, so at r = 1 the first pillar
            // sits at π/16 rather than 0. Pillars stand on the midline of the band, rise to full
            // height within 2 time units, and fade over 16.
            int pillars = r == 0 ? 10 : 16;
            for (int i2 = 0; i2 < pillars; i2++) {
                double a = 2 * Math.PI * (i2 + 0.5 * r) / pillars, rr = (band[0] + band[1]) / 2.0;
                Vec3 base = p.m_82520_(Math.cos(a) * rr, 0, Math.sin(a) * rr);
                UsurperFx.streak(vc, m, camera, base, base.m_82520_(0, 9.0F * rise, 0), 1.4, 1.0F, 0.92F, 0.7F, 0.6F * s, 0);
                UsurperFx.streak(vc, m, camera, base, base.m_82520_(0, 7.0F * rise, 0), 0.35, 1.0F, 1.0F, 0.95F, 1.0F * s, 0);
            }
            UsurperFx.ring(vc, m, p, X, Z, (band[0] + band[1]) / 2.0, (band[1] - band[0]) / 2.0, 1.0F, 0.80F, 0.45F, 0.35F * s);
        }
    }

    private static void flurry(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperChoreo.Cast c, double t) {
        // Charge line along the beam lane before it fires.
        double charge = t - 50.0;
        // The charge line shows for t 40..50 and reaches full strength at t 45. It runs 22 units
        // along the beam direction and is dropped 0.94 below the beam origin.
        if (charge > -10 && charge < 0) {
            Vec3[] ln = ArtsOfTheCalamity.Flurry.beam(c);
            float growth = smooth((charge + 10.0) / 5.0);
            UsurperFx.flat(vc, m, ln[0].m_82520_(0, -0.94, 0), ln[0].m_82549_(ln[1].m_82490_(22.0)).m_82520_(0, -0.94, 0),
                    0.30, 1.0F, 0.95F, 0.75F, 0.80F * growth);
        }
        double since = t - 50.0;
        if (since < 0 || since > 18) return;
        Vec3[] l = ArtsOfTheCalamity.Flurry.beam(c);
        // The beam grows down the lane, then fades; its tip is dimmed close to the camera.
        double reach = Math.min(22, since * 6.0);
        float fade = (float) Math.max(0, 1 - Math.max(0, since - 5) / 13.0);
        Vec3 tip = l[0].m_82549_(l[1].m_82490_(reach));
        // approach is 0 while the tip is within 2 units of the camera and 1 beyond 11. This keeps
        // the beam's glow from swamping the view when it reaches the viewer.
        float approach = smooth((tip.m_82554_(camera) - 2.0) / 9.0);
        UsurperFx.streak(vc, m, camera, l[0], tip, 3.5200000000000005, 1.0F, 0.88F, 0.60F, 0.40F * fade, 0.25F * fade * approach);
        UsurperFx.streak(vc, m, camera, l[0], tip, 0.60, 1.0F, 1.0F, 0.95F, 1.0F * fade, 0.7F * fade * (0.3F + 0.7F * approach));
        UsurperFx.glow(vc, m, camera, tip, 1.4, 1.0F, 0.95F, 0.80F, 0.80F * fade * approach);
        UsurperFx.glow(vc, m, camera, l[0], 2.0 * fade, 1.0F, 0.97F, 0.85F, fade);
    }

    private static void wingRain(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperEntity usurper, UsurperChoreo.Cast c, double t, float partialTick) {
        Vec3 roost = UsurperRenderer.frame(usurper, partialTick).root().m_82520_(0, 3, 0);
        // recall goes from 0 at t 104 to 1 at t 114, and is shared by all ten feathers.
        double recall = Mth.m_14008_((t - 104.0) / 10.0, 0, 1);
        for (int i = 0; i < 10; i++) {
            int fall = ArtsOfTheCalamity.WingRain.fall(i);
            Vec3[] lane = ArtsOfTheCalamity.WingRain.line(c, i);
            Vec3 a = lane[0].m_82520_(0, 0.06, 0);
            Vec3 b = a.m_82549_(lane[1].m_82490_(8.0));
            Vec3 mid = a.m_165921_(b, 0.5);
            // Warning lane -> falling feather -> embed -> recall.
            double warn = t - (fall - 16), dt = t - fall;
            // The warning lane starts 16 before this feather's fall time. Its flicker phase is
            // offset by i so the lanes do not pulse together.
            if (warn >= 0 && dt < 0) {
                float k = smooth(warn / 4.0), flick = 0.6F + 0.4F * (float) Math.sin(t * 1.5 + i);
                UsurperFx.flat(vc, m, a, b, 1.6, 1.0F, 0.80F, 0.40F, 0.35F * k * flick);
                UsurperFx.flat(vc, m, a, b, 0.25, 1.0F, 0.95F, 0.80F, 0.9F * k * flick);
                // A bright feather stroke falls from above onto the lane.
                double drop = Mth.m_14008_(-dt / 10.0, 0, 1);
                if (drop < 1) {
                    Vec3 f = mid.m_82520_(0, 40 * drop, 0);
                    UsurperFx.streak(vc, m, camera, f, f.m_82520_(0, 4.5, 0), 0.50, 1.0F, 0.92F, 0.70F, 0.90F, 0.5F);
                    UsurperFx.streak(vc, m, camera, f.m_82520_(0, 4.5, 0), f.m_82520_(0, 18, 0), 0.25, 1.0F, 0.85F, 0.55F, 0.40F, 0);
                }
            }
            if (dt >= 0) {
                double rise = 1.0 - recall;
                // Embedded feather, pulled back toward the roost on recall.
                Vec3 embedRoot = mid.m_165921_(roost, recall * recall);
                UsurperFx.streak(vc, m, camera, embedRoot, embedRoot.m_82549_(lane[1].m_82490_(0.8)).m_82520_(0, 1.2 + 3.6 * rise, 0), 0.45, 1.0F, 0.90F, 0.60F, 0.85F, 0.6F);
                if (dt < 10) {
                    float k = (float) (1.0 - dt / 10.0);
                    // Impact glow and lane flash at hit time.
                    UsurperFx.glow(vc, m, camera, mid.m_82520_(0, 0.6, 0), 1.8 + dt * 0.3, 1.0F, 0.95F, 0.80F, k);
                    UsurperFx.flat(vc, m, a, b, 1.2, 1.0F, 0.70F, 0.30F, 0.70F * k);
                }
                // The residual lane mark fades linearly over 50 after the hit and is also scaled
                // by rise, so it is gone once recall completes.
                UsurperFx.flat(vc, m, a, b, 0.30, 1.0F, 0.75F, 0.40F, 0.6F * (float) Math.max(0, 1 - dt / 50.0) * (float) rise);
            }
        }
    }

    private static void godSweep(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperEntity usurper, UsurperChoreo.Cast c, double t, float partialTick) {
        Vec3 p = c.origin().m_82520_(0, 0.07, 0);
        // right is fwd turned 90 degrees in the horizontal plane. It is used as one axis of the
        // vertical halo ring.
        Vec3 fwd = ahead(c), right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // Light pillar behind the caster and the blade it holds; fades out after the slash.
        float arms = smooth(t / 30.0) * (1.0F - smooth((t - 92.0 - 14.0) / 20.0));
        if (arms > 0.01F) {
            Vec3 base = p.m_82546_(fwd.m_82490_(4.0)).m_82520_(0, 2.0, 0);
            double height = 16.0F * arms;
            Vec3 mid = base.m_82520_(0, height * 0.6, 0);
            Vec3 top = base.m_82520_(0, height * 0.86, 0);
            UsurperFx.streak(vc, m, camera, base, mid, 9.0F * arms, 1.0F, 0.85F, 0.50F, 0.14F * arms, 0.18F * arms);
            UsurperFx.streak(vc, m, camera, mid, top, 5.0F * arms, 1.0F, 0.88F, 0.55F, 0.18F * arms, 0.10F * arms);
            UsurperFx.glow(vc, m, camera, top, 3.0F * arms, 1.0F, 0.92F, 0.70F, 0.35F * arms);
            UsurperFx.ring(vc, m, top, right, new Vec3(0, 1, 0), 4.2 * arms, 0.25, 1.0F, 0.90F, 0.60F, 0.45F * arms);
            Vec3 hand = mid.m_82549_(fwd.m_82490_(3.0));
            Vec3 tip;
            if (t < 66.0) {
                // The blade tip follows the sweep angle along the floor.
                double yaw = Math.toRadians(ArtsOfTheCalamity.GodSweep.sweep(t) + c.yaw());
                tip = p.m_82549_(new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).m_82490_(20.0)).m_82520_(0, 0.5, 0);
            } else {
                // The blade is raised overhead, then brought down for the slash.
                double lift = smooth((t - 72.0 + 6.0) / 10.0) * (1.0F - smooth((t - 92.0 + 6.0) / 6.0));
                tip = p.m_82549_(fwd.m_82490_(24.0 * (1.0 - 0.6 * lift))).m_82520_(0, 0.5 + 26.0 * lift, 0);
            }
            UsurperFx.streak(vc, m, camera, hand, tip, 1.4 * arms, 1.0F, 0.90F, 0.60F, 0.35F * arms, 0.55F * arms);
            UsurperFx.streak(vc, m, camera, hand, tip, 0.35 * arms, 1.0F, 1.0F, 0.92F, 0.70F * arms, 0.90F * arms);
        }
        int sweepStart = ArtsOfTheCalamity.GodSweep.SWEEP_FROM, sweepEnd = ArtsOfTheCalamity.GodSweep.SWEEP_TO;
        if (t > sweepStart - 16 && t < sweepEnd + 8) {
            float k = smooth((t - sweepStart + 16.0) / 6.0) * (1.0F - smooth((t - sweepEnd) / 8.0));
            double radius = 20.0;
            // The arc covers 210 degrees centred on the cast yaw. It is split into 40 flat
            // segments of 5.25 degrees each on a 20-unit radius. It fades in over 6 from
            // SWEEP_FROM-16 and out over 8 after SWEEP_TO.
            double half = Math.toRadians(105.0);
            int segments = 40;
            // Arc marking the sweep's reach on the floor.
            for (int j = 0; j < segments; j++) {
                double a0 = -half + 2.0 * half * j / segments + Math.toRadians(c.yaw());
                double a1 = -half + 2.0 * half * (j + 1) / segments + Math.toRadians(c.yaw());
                UsurperFx.flat(vc, m, p.m_82520_(-Math.sin(a0) * radius, 0, Math.cos(a0) * radius),
                        p.m_82520_(-Math.sin(a1) * radius, 0, Math.cos(a1) * radius), 0.5, 1.0F, 0.75F, 0.35F, 0.8F * k);
            }
            // The swept edge uses the same radius and yaw offset as the floor-level blade tip
            // before t 66, so both follow the same `GodSweep.sweep` angle.
            if (t > sweepStart && t <= sweepEnd + 2) {
                double yaw = Math.toRadians(ArtsOfTheCalamity.GodSweep.sweep(t) + c.yaw());
                Vec3 edge = p.m_82520_(-Math.sin(yaw) * radius, 0.5, Math.cos(yaw) * radius);
                UsurperFx.streak(vc, m, camera, p.m_82520_(0, 0.5, 0), edge, 1.2, 1.0F, 0.95F, 0.75F, 0.9F, 0.6F);
            }
        }
        // Warning lane for the forward slash, then the slash itself with rising sparks.
        int slash = ArtsOfTheCalamity.GodSweep.CHOP;
        Vec3 end = p.m_82549_(fwd.m_82490_(ArtsOfTheCalamity.GodSweep.CHOP_LENGTH));
        // The warning lane occupies the 18 before `CHOP` and fades in over its first 6.
        double charge = t - (slash - 18);
        if (charge > 0 && charge < 18) {
            float k = smooth(charge / 6.0);
            UsurperFx.flat(vc, m, p, end, 2.8, 1.0F, 0.80F, 0.40F, 0.30F * k);
            UsurperFx.flat(vc, m, p, end, 0.3, 1.0F, 0.95F, 0.8F, 0.9F * k);
        }
        double since = t - slash;
        if (since >= 0 && since < 20) {
            float fade = (float) (1.0 - since / 20.0);
            UsurperFx.flat(vc, m, p, end, 3.36, 1.0F, 0.65F, 0.25F, 0.8F * fade);
            // There are 13 sparks, including both ends of the lane. Their heights vary by 0.6 +
            // 0.4·sin(j·1.7), so they span 0.2 to 1.0 of the shrinking 6-unit maximum.
            for (int j = 0; j <= 12; j++) {
                Vec3 spark = p.m_165921_(end, j / 12.0);
                UsurperFx.streak(vc, m, camera, spark, spark.m_82520_(0, 6.0 * (1 - since / 20.0) * (0.6 + 0.4 * Math.sin(j * 1.7)), 0), 0.9, 1.0F, 0.9F, 0.65F, 0.6F * fade, 0);
            }
            UsurperFx.glow(vc, m, camera, p.m_82549_(fwd.m_82490_(8.0)).m_82520_(0, 1, 0), 4 + since * 0.4, 1.0F, 0.95F, 0.8F, fade);
        }
    }

    private static void turn(VertexConsumer vc, Matrix4f m, Vec3 camera, UsurperEntity usurper, UsurperChoreo.Cast c, double t, float partialTick) {
        UsurperFrame f = UsurperRenderer.frame(usurper, partialTick);
        // The core is placed 1.5 scaled units above the frame root. The ground point keeps the
        // root's horizontal position but takes its height from the cast origin, so ground effects
        // stay on the cast floor.
        Vec3 core = f.root().m_82520_(0, 1.5 * f.scale(), 0), gnd = f.root().m_82542_(1, 0, 1).m_82520_(0, c.origin().f_82480_ + 0.06, 0);
        if (t > 30 && t < 64) {
            float k = smooth((t - 30) / 10.0);
            // Negative sine values are clamped to 0 and the rest are raised to the sixth power,
            // which turns the wave into short sharp pulses. The frequency term grows with elapsed
            // time, so the pulses quicken between t 30 and 64.
            float flick = (float) Math.pow(Math.max(0, Math.sin((t - 30) * (0.35 + 0.01 * (t - 30)))), 6);
            UsurperFx.glow(vc, m, camera, core, 1.2 + 2.0 * flick * k, 1.0F, 0.90F, 0.60F, (0.25f + 0.6f * flick) * k);
        }
        { double f2 = t - 60; if (f2 >= 0 && f2 < 10) UsurperFx.glow(vc, m, camera, core, 3 + f2, 1, 0.97F, 0.85F, (float) (1 - f2 / 10)); }
        { double since = t - 90;
            if (since >= 0 && since < 16) { float s = (float) (1 - since / 16);
                // The shockwave radius eases out from 1 to 19 over 16 time units. A 40-unit column
                // narrows and fades alongside it.
                UsurperFx.ring(vc, m, gnd, X, Z, 1.0 + 18.0 * (1.0 - Math.pow(1.0 - since / 16.0, 3)), 0.8 * s, 1.0F, 0.85F, 0.55F, 0.8f * s);
                UsurperFx.streak(vc, m, camera, gnd, gnd.m_82520_(0, 40, 0), 3.5 * s, 1.0F, 0.95F, 0.80F, 0.5F * s, 0);
            } }
    }
}
