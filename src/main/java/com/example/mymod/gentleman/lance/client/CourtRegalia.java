package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.client.PhantomBanner;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side regalia for the lance duel: the aureole disc on the ground, the
 * round window, the conferral honours and the falling petals and motes. All of
 * it is drawn as quads from elapsed time and state every frame.
 */
public final class CourtRegalia {

    private CourtRegalia() {
    }

    private static final float[] GOLD = {1f, 0.8f, 0.42f};
    private static final float[] IVORY = {1f, 0.95f, 0.84f};
    private static final float[] ROSE = {1f, 0.42f, 0.52f};
    private static final float[] WHITE_GOLD = {1f, 0.96f, 0.82f};
    private static final float[] AZURE = {0.55f, 0.72f, 1f};
    private static final float[] AMBER = {1f, 0.62f, 0.30f};

    /** Radius of the aureole's outer rim. */
    static final double R = 18d;
    private static final int LAMPS = 15;

    /** Everything the aureole needs to know about the moment. */
    record State(Vec3 spot,
                 double t,
                 double fade,          // 0..1
                 int waves,            // completed waves, drives the lamps
                 double sinceWave,     // ticks since the newest lamp lit
                 double lead,          // deg of the first stroke, NaN when absent
                 int dir,
                 double gather,        // 0..1
                 double sincePlant) {} // ticks since the lance planted, negative when not planted

    /**
     * Draws the aureole on the ground for one frame from State. Nothing is kept between frames.
     */
    static void ground(VertexConsumer buf, Matrix4f pose, State s, double phase) {
        if (s.fade <= 0.003) {
            return;
        }
        // Nothing is drawn for the first 22 ticks; after that each band
        // unfurls on its own delay.
        double grow = s.t - 22d;
        if (grow < 0) {
            return;
        }
        // The disc sits 0.045 above the spot. The wake and sweep ring sit a further 0.006 and
        // 0.008 up, so they stack over it.
        double y = s.spot.f_82480_ + 0.045;
        Vec3 c = new Vec3(s.spot.f_82479_, y, s.spot.f_82481_);
        float fade = (float) s.fade;
        // Layers turn at different rates from this one value: spikes 3 times as fast, meridians
        // the opposite way, laurel at half speed the opposite way.
        double spin = phase * 0.0025;
        // Just after the lance is planted most layers flare, easing off
        // over 30 ticks.
        double flare = s.sincePlant >= 0 && s.sincePlant < 30
                ? Math.pow(1.0 - s.sincePlant / 30.0, 1.5) : 0;
        float lift = (float) (1.0 + 1.4 * flare);

        // A faint amber wash under the whole disc, then the pedestal ring.
        fan(buf, pose, c, 18.8, 0, 6.2831855F, AMBER, 0.05f * fade * lift, 0.02f * fade, 64);
        double pedestal = unfurl(grow, 0);
        arc(buf, pose, c, 3.3, 0.2, 0, 6.2831855F * pedestal, GOLD, 0.55f * fade * lift, 48);
        // Eight radiant spikes stand up as the pedestal turns.
        for (int i = 0; i < 8; i++) {
            double a = i * 6.2831855F / 8 + spin * 3;
            // Spikes appear one by one as the pedestal opens. At pedestal 0.5, spikes 0 to 4 are
            // drawn, since i/8 <= 0.5.
            if (i / 8.0 > pedestal) {
                break;
            }
            spike(buf, pose, c, a, 3.35, 4.6, 0.32, GOLD, 0.5f * fade * lift);
        }
        // The twelve lilies open around it.
        double lilies = unfurl(grow, 5);
        for (int i = 0; i < 12; i++) {
            if (i / 12.0 > lilies) {
                break;
            }
            double a = spin + i * 6.2831855F / 12;
            petalOutline(buf, pose, c, a, 4.6, 10.2, 1.45, ROSE, 0.36f * fade * lift);
            petalOutline(buf, pose, c, a + Math.PI / 12, 5.2, 8.2, 0.7, GOLD, 0.26f * fade * lift);
        }
        // Engraved meridians climb the disc.
        double meridian = unfurl(grow, 9);
        for (int i = 0; i < 24; i++) {
            if (i / 24.0 > meridian) {
                break;
            }
            double a = i * 6.2831855F / 24 - spin;
            line(buf, pose, point(c, a, 3.5), point(c, a, 17.2), 0.05, IVORY, 0.12f * fade, 0.05f * fade);
        }
        // The laurel crown rises as one band.
        double laurel = unfurl(grow, 12);
        arc(buf, pose, c, 12.5, 0.07, 0, 6.2831855F * laurel, GOLD, 0.30f * fade, 96);
        for (int i = 0; i < 72; i++) {
            if ((double) i / 72 > laurel) {
                break;
            }
            double a = i * 6.2831855F / 72 - spin * 0.5;
            // Leaves alternate in lean (±0.45 rad), radius (±0.25) and colour, giving a braided
            // crown.
            double lean = (i % 2 == 0 ? 1 : -1) * 0.45;
            leaf(buf, pose, point(c, a, 12.5 + (i % 2 == 0 ? 0.25 : -0.25)),
                    a + Math.PI / 2 + lean, 0.75, 0.26, i % 2 == 0 ? GOLD : IVORY, 0.36f * fade * lift);
        }
        // The outer rim blooms last, and the lamps stand on it.
        double rim = unfurl(grow, 16);
        arc(buf, pose, c, 18.0, 0.30, 0, 6.2831855F * rim, GOLD, 0.58f * fade * lift, 128);
        arc(buf, pose, c, 17.25, 0.12, 0, 6.2831855F * rim, IVORY, 0.36f * fade, 128);
        for (int i = 0; i < 48; i++) {
            if ((double) i / 48 > rim) {
                break;
            }
            leaf(buf, pose, point(c, i * 6.2831855F / 48, 17.63), i * 6.2831855F / 48, 0.30, 0.14, GOLD, 0.30f * fade);
        }
        // The lamps are the wave counter: each completed wave lights one.
        // While gathering, a bright spot runs round the lamps.
        for (int i = 0; i < LAMPS; i++) {
            if ((double) i / LAMPS > rim) {
                break;
            }
            // Lamp 0 sits at -PI/2 and the lamps are spread over LAMPS steps at radius 17.63.
            // colonnade uses the same start angle, count and radius, so its columns rise from the
            // lamp positions. Change both together.
            double a = -Math.PI / 2 + i * 6.2831855F / LAMPS;
            Vec3 flame = point(c, a, 17.63).m_82520_(0, 0.004, 0);
            // Lamp i is lit once more than i waves are complete, so from 15 waves on every lamp
            // stays lit. The newest lamp flashes for 12 ticks after its wave.
            boolean lit = i < s.waves;
            boolean flash = i == s.waves - 1 && s.sinceWave < 12;
            float gather = 0;
            if (s.gather > 0) {
                // The bright spot laps the ring four times while gather runs 0..1, speeding up as
                // it goes because gather is squared. For example, gather 0.5 gives 0.25*4 = 1.0,
                // which wraps to 0, so the spot sits on lamp 0. Gather 0.75 gives 2.25, which
                // wraps to 0.25 and lands at lamp 3.75.
                double target = s.gather * s.gather * 4.0 % 1 * LAMPS;
                double dist = Math.abs(i - target);
                // Distance is measured both ways round, so lamps on either side of the wrap point
                // light together. With target 14.5, lamp 0 is 0.5 away, not 14.5, and gets 0.75 of
                // the gather. Beyond 2 lamps away the contribution is zero.
                gather = (float) Math.max(0, 1 - Math.min(dist, LAMPS - dist) / 2.0) * (float) s.gather;
            }
            float flameFade = lit ? 0.9f : 0.25f;
            if (flash) {
                flameFade += (float) (1.2 * (1 - s.sinceWave / 12.0));
            }
            flameFade += gather * 1.2f + (float) flare * 1.2f;
            star(buf, pose, flame, a, 0.55 + (flash ? 0.4 * (1 - s.sinceWave / 12.0) : 0)
                    + 0.3 * flare, lit ? GOLD : IVORY, Math.min(1.0f, flameFade) * fade);
            if (lit || gather > 0 || flare > 0) {
                fan(buf, pose, flame, 1.4, 0, 6.2831855F, GOLD,
                        0.18f * Math.min(1.5f, flameFade) * fade, 0, 16);
            }
        }
        // The first stroke: a wake on the rim that brightens toward the
        // target angle, plus a short fan of lines along the strike.
        if (!Double.isNaN(s.lead)) {
            double target = Math.toRadians(s.lead);
            // The wake starts 40 degrees back against the stroke direction.
            double start = target - s.dir * Math.toRadians(40);
            int steps = 20;
            for (int i = 0; i < steps; i++) {
                double p0 = (double) i / steps, p1 = (double) (i + 1) / steps;
                double a0 = Mth.m_14139_(p0, start, target), a1 = Mth.m_14139_(p1, start, target);
                // Alpha grows with the square of progress. The first of the 20 segments gets
                // 0.9*0.05^2 ≈ 0.002 and the last gets 0.9, so the wake brightens toward the
                // target angle.
                double hang = 0.9 * p1 * p1;
                // arc draws nothing unless from < to. With dir = -1 the wake runs backwards, so
                // each segment's ends are sorted first.
                arc(buf, pose, c.m_82520_(0, 0.006, 0), R, 0.55, Math.min(a0, a1), Math.max(a0, a1),
                        WHITE_GOLD, (float) hang * fade, 2);
            }
            for (int i = -2; i <= 0; i++) {
                // i = -2, -1, 0 places lines 8, 4 and 0 degrees behind the target on the stroke's
                // side. Their far-end alpha is 0.05, 0.20 and 0.35, so the line at the target is
                // brightest.
                double a = target + s.dir * i * Math.toRadians(4);
                line(buf, pose, point(c, a, 3.5), point(c, a, R), 0.12, GOLD,
                        0.05f * fade, (0.35f + i * 0.15f) * fade);
            }
        }
        // A ring sweeps out from the pedestal to the rim when a wave lands.
        if (s.sinceWave < 8) {
            double p = s.sinceWave / 8.0;
            // The radius eases out cubically from 3.3 to 3.3 + 14.7 = 18.0, which is the pedestal
            // to the outer rim, over 8 ticks. The band also narrows from 0.6 to 0.1.
            arc(buf, pose, c.m_82520_(0, 0.008, 0), 3.3 + 14.7 * (1 - Math.pow(1 - p, 3)),
                    0.5 * (1 - p) + 0.1, 0, 6.2831855F, GOLD, (float) (0.55 * (1 - p)) * fade, 96);
        }
    }

    /** Staged unfurling: each band starts after its delay, then opens over 18 ticks. */
    private static double unfurl(double grow, double after) {
        // Each band's progress argument goes from 0 to 1 over the 18 ticks after grow passes the
        // delay. The rim (delay 16) starts at t = 22 + 16 = 38.
        return LanceChoreo.smooth((grow - after) / 18.0);
    }

    /** A round rose window, optionally with rays down to a ring around a foe. */
    public static void window(VertexConsumer buf, Matrix4f pose, Vec3 c, double sz,
                              double phase, float fade, Vec3 foe, float foeFade) {
        if (fade <= 0.003f) {
            return;
        }
        // The frame: a rim with a ring of small rotating rings around it.
        arc(buf, pose, c, sz * 1.04, sz * 0.07, 0, 6.2831855F, WHITE_GOLD, 0.6f * fade, 64);
        for (int i = 0; i < 24; i++) {
            arc(buf, pose, point(c, phase + i * 6.2831855F / 24, sz * 1.1),
                    sz * 0.07, sz * 0.025, 0, 6.2831855F, GOLD, 0.45f * fade, 12);
        }
        // Twelve filled petals with gold outlines, then six azure ones
        // turning the other way.
        for (int i = 0; i < 12; i++) {
            double a = phase + i * 6.2831855F / 12;
            petalFill(buf, pose, c, a, sz * 0.46, sz * 0.97, sz * 0.20, i % 2 == 0 ? ROSE : AMBER, 0.26f * fade);
            petalOutline(buf, pose, c, a, sz * 0.46, sz * 0.97, sz * 0.20, GOLD, 0.6f * fade);
        }
        for (int i = 0; i < 6; i++) {
            double a = -phase * 1.5 + i * 6.2831855F / 6 + Math.PI / 6;
            petalFill(buf, pose, c, a, sz * 0.18, sz * 0.44, sz * 0.14, AZURE, 0.28f * fade);
            petalOutline(buf, pose, c, a, sz * 0.18, sz * 0.44, sz * 0.14, WHITE_GOLD, 0.5f * fade);
        }
        // Core: gold ring, white disc, small rose at the centre.
        arc(buf, pose, c, sz * 0.46, sz * 0.03, 0, 6.2831855F, GOLD, 0.6f * fade, 48);
        fan(buf, pose, c, sz * 0.19, 0, 6.2831855F, WHITE_GOLD, 0.95f * fade, 0.5f * fade, 24);
        for (int i = 0; i < 5; i++) {
            petalFill(buf, pose, c.m_82520_(0, -0.01, 0), phase * 3 + i * 6.2831855F / 5,
                    sz * 0.02, sz * 0.16, sz * 0.07, ROSE, 0.6f * fade);
        }
        // Faint rays from the window down to a ring around the foe.
        if (foeFade > 0.003f && foe != null) {
            // The rays land at R*0.92 ≈ 16.6 around the foe, near the ground rim, whatever the
            // window size.
            double hw = sz * 0.9, hh = R * 0.92;
            for (int i = 0; i < 18; i++) {
                double a = phase * 0.5 + i * 6.2831855F / 18;
                Vec3 v0 = point(c, a - 0.08, hw);
                Vec3 v1 = point(c, a + 0.08, hw);
                Vec3 v2 = point(foe, a + 0.12, hh);
                Vec3 v3 = point(foe, a - 0.12, hh);
                quad(buf, pose, v0, v1, v2, v3, i % 3 == 0 ? ROSE : i % 3 == 1 ? WHITE_GOLD : AMBER,
                        0.07f * foeFade, 0.07f * foeFade, 0, 0);
            }
        }
    }

    // ---- conferral honours ---------------------------------------------------

    /**
     * A star medal above a conferral spot: it appears, holds, then breaks
     * into falling shards. Driven by the ticks elapsed since the conferral.
     */
    static void honour(VertexConsumer buf, VertexConsumer overlay, Matrix4f pose,
                       PhantomBanner.View view, Vec3 rose, double t) {
        // Without an overlay stream the whole medal is skipped, but conferrals still draws the
        // colonnade.
        if (t < 0 || t > 62 || overlay == null) {
            return;
        }
        // The medal's solid parts go into the overlay stream, the glow and
        // edges into the main one.
        Vec3 lift = rose.m_82520_(0, 5.8, 0);
        Vec3 rt = view.left(), up = view.up();
        Vec3 toCam = view.camera().m_82546_(lift).m_82541_();
        // Scale: overshoots while appearing, then settles at full size.
        double k = t < 6 ? 1.2 * Math.sin(Math.PI / 2 * t / 6)
                : t < 10 ? Mth.m_14139_((t - 6) / 4.0, 1.2, 1.0)
                        : 1;
        double depart = 44;
        float fade = (float) Mth.m_14008_(t / 2.0, 0, 1);
        double r = 2.4 * k;
        // Slow rotation shared by the star and its rays.
        double ang = t * 0.012;
        if (t < depart) {
            // A gold glow and a ring of rays behind the medal.
            viewDisc(buf, pose, lift, rt, up, r * 1.5,
                    GOLD, 0.30f * fade, 0);
            for (int i = 0; i < 24; i++) {
                double a = ang * 0.6 + i * 6.2831855F / 24;
                double len = r * (i % 2 == 0 ? 2.4 : 1.7);
                Vec3 da = dir(rt, up, a);
                Vec3 tangent = dir(rt, up, a + Math.PI / 2).m_82490_(0.10 * r / 2.4);
                Vec3 a0 = lift.m_82549_(da.m_82490_(r * 0.7));
                Vec3 a1 = lift.m_82549_(da.m_82490_(len));
                quad(buf, pose, a0.m_82546_(tangent), a0.m_82549_(tangent), a1, a1,
                        GOLD, 0.28f * fade, 0.28f * fade, 0, 0);
            }
            // Layers are nudged toward the camera so they stack in order.
            Vec3 gem = lift.m_82549_(toCam.m_82490_(0.020));
            Vec3 dot = lift.m_82549_(toCam.m_82490_(0.040));
            Vec3 rosePt = lift.m_82549_(toCam.m_82490_(0.060));
            Vec3 rim = lift.m_82549_(toCam.m_82490_(0.080));
            double spin = t * 0.012;
            starBody(overlay, pose, gem, rt, up, spin, r, r * 0.52, fade);
            // A laurel ring of pointed leaves.
            Vec3 lead = lift.m_82549_(toCam.m_82490_(0.03));
            for (int i = 0; i < 24; i++) {
                double a = i * 6.2831855F / 24;
                Vec3 off = dir(rt, up, a).m_82490_(r * (0.45 + (i % 2 == 0 ? 0.035 : -0.035)));
                viewLeaf(overlay, pose, lead.m_82549_(off), rt, up,
                        a + Math.PI / 2 + (i % 2 == 0 ? 0.55 : -0.55),
                        r * 0.13, r * 0.055, i % 2 == 0 ? LAUREL : LAUREL_LIGHT, 0.97f * fade);
            }
            // A white disc, a crimson field and a five-petal rose at the centre.
            viewDisc(overlay, pose, dot, rt, up, r * 0.36, WHITE_GOLD, 0.95f * fade, 0.95f * fade);
            viewDisc(overlay, pose, rosePt, rt, up, r * 0.31, CRIMSON, 0.97f * fade, 0.97f * fade);
            for (int i = 0; i < 5; i++) {
                double a = -ang * 2 + i * 6.2831855F / 5 + Math.PI / 2;
                viewLeaf(overlay, pose, rim.m_82549_(dir(rt, up, a).m_82490_(r * 0.13)),
                        rt, up, a, r * 0.20, r * 0.15, PETAL_ROSE, 0.95f * fade);
            }
            // The gold pollen at the rose's core.
            viewDisc(overlay, pose, rim.m_82549_(toCam.m_82490_(0.02)), rt, up, r * 0.06, GOLD, fade, fade);
            for (int i = 0; i < 8; i++) {
                double a = ang + i * 6.2831855F / 8;
                Vec3 tip = lift.m_82549_(dir(rt, up, a).m_82490_(r));
                Vec3 in0 = lift.m_82549_(dir(rt, up, a - Math.PI / 8).m_82490_(r * 0.52));
                Vec3 in1 = lift.m_82549_(dir(rt, up, a + Math.PI / 8).m_82490_(r * 0.52));
                edge(buf, pose, in0, tip, rt, up, r * 0.02, WHITE_GOLD, 0.60f * fade);
                edge(buf, pose, tip, in1, rt, up, r * 0.02, WHITE_GOLD, 0.60f * fade);
            }
            // A thin ring around the centre.
            ring(buf, pose, lift, rt, up, r * 0.37, r * 0.025, WHITE_GOLD, 0.70f * fade);
            // One pale shockwave when it appears.
            if (t < 8) {
                // The shockwave grows from 0.8r to 3.2r over 8 ticks while its alpha falls from
                // 0.35 to 0.
                double w = t;
                viewDisc(buf, pose, lift, rt, up, r * (0.8 + w * 0.3), WHITE_GOLD,
                        (float) (0.35 * (1 - w / 8)), 0);
            }
        } else {
            // Departure: the shards fly outward, shrink and fall.
            double p = (t - depart) / (62 - depart);
            float vanish = (float) Math.pow(1 - p, 1.4);
            for (int i = 0; i < 16; i++) {
                double a = ang + i * 6.2831855F / 16;
                Vec3 da = dir(rt, up, a);
                double d = r * (0.4 + p * 2.2);
                // The shards drop by 9*p^2, so they fall 9 blocks by the end, slowly at first.
                Vec3 pos = lift.m_82549_(da.m_82490_(d)).m_82520_(0, -9 * p * p, 0);
                double len = r * 0.5 * (1 - p * 0.5);
                Vec3 tipV = pos.m_82549_(da.m_82490_(len));
                // Each shard is a rhombus pointing outward, alternating lit and shaded colours.
                quad(overlay, pose, pos, pos.m_82549_(dir(rt, up, a + 0.5).m_82490_(len * 0.4)),
                        tipV, pos.m_82549_(dir(rt, up, a - 0.5).m_82490_(len * 0.4)),
                        i % 2 == 0 ? FACET_LIT : FACET_SHADE, 0.9f * vanish, 0.9f * vanish,
                        0.9f * vanish, 0.9f * vanish);
                edge(buf, pose, pos, tipV, rt, up, r * 0.02, WHITE_GOLD, 0.5f * vanish);
            }
            viewDisc(buf, pose, lift, rt, up, r * (1 + p), GOLD, 0.2f * vanish, 0);
        }
    }

    private static final float[] LAUREL = {0.74f, 0.58f, 0.20f};
    private static final float[] LAUREL_LIGHT = {0.95f, 0.80f, 0.40f};
    private static final float[] FACET_LIT = {1.0f, 0.86f, 0.44f};

    private static final float[] FACET_SHADE = {0.70f, 0.46f, 0.13f};
    private static final float[] CRIMSON = {0.60f, 0.05f, 0.12f};
    private static final float[] PETAL_ROSE = {0.92f, 0.30f, 0.38f};

    /** A solid eight-pointed star in the view plane, a lit and a shaded facet per point. */
    private static void starBody(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 rt, Vec3 up,
                                 double ang, double rOut, double rIn, float fade) {
        for (int i = 0; i < 8; i++) {
            double a = ang + i * 6.2831855F / 8;
            double tip = i % 2 == 0 ? rOut : rOut * 0.82;
            Vec3 tipV = c.m_82549_(dir(rt, up, a).m_82490_(tip));
            Vec3 l0 = c.m_82549_(dir(rt, up, a - Math.PI / 8).m_82490_(rIn));
            Vec3 l1 = c.m_82549_(dir(rt, up, a + Math.PI / 8).m_82490_(rIn));
            // The tip is repeated, so each facet is a triangle. Odd points reach only 0.82 of
            // rOut, giving the star long and short points.
            quad(buf, pose, c, l0, tipV, tipV, FACET_LIT, 0.97f * fade, 0.97f * fade, 0.97f * fade, 0.97f * fade);
            quad(buf, pose, c, tipV, l1, l1, FACET_SHADE, 0.97f * fade, 0.97f * fade, 0.97f * fade, 0.97f * fade);
        }
    }

    // ---- conferrals ----------------------------------------------------------

    private record Conferral(Vec3 rose, double born) {}

    private static final List<Conferral> CONFERRALS = new ArrayList<>();

    /**
     * rose and now are kept as given. The honour and colonnade are timed from now.
     */
    static void confer(Vec3 rose, double now) {
        CONFERRALS.add(new Conferral(rose, now));
    }

    static void conferrals(VertexConsumer buf, VertexConsumer overlay, Matrix4f pose,
                           PhantomBanner.View view, double t) {
        // The 64-tick lifetime outlasts both honour (62) and colonnade (34), so neither is cut
        // short before it ends on its own.
        CONFERRALS.removeIf(c -> t - c.born > 64);
        for (Conferral c : CONFERRALS) {
            // The medal is drawn 2 above the rose, and honour lifts it another 5.8, so it floats
            // 7.8 above the spot.
            honour(buf, overlay, pose, view, c.rose.m_82520_(0, 2.0, 0), t - c.born);
            colonnade(buf, pose, view, c.rose, t - c.born);
        }
    }

    /** Fifteen columns of light rise out of the ground around the disc. */
    static void colonnade(VertexConsumer buf, Matrix4f pose, PhantomBanner.View view, Vec3 rose, double t) {
        if (t < 0 || t > 34) {
            return;
        }
        // Height eases out to 1 by tick 5, so columns reach 13 blocks fast. Alpha falls to 0 at
        // tick 34.
        double rise = 1 - Math.pow(1 - Mth.m_14008_(t / 5.0, 0, 1), 3); // fast growth, slow settle
        float fade = (float) Math.pow(1 - t / 34.0, 1.3);
        for (int i = 0; i < 15; i++) {
            double a = -Math.PI / 2 + i * 6.2831855F / 15;
            Vec3 base = point(rose, a, 17.63);
            PhantomBanner.rod(buf, pose, view, base, base.m_82520_(0, 13 * rise, 0),
                    0.55, PhantomBanner.GOLD, 0.35f * fade);
            PhantomBanner.rod(buf, pose, view, base, base.m_82520_(0, 13 * rise, 0),
                    0.14, PhantomBanner.CORE, 0.8f * fade);
        }
    }

    // ---- falling petals and motes -------------------------------------------

    /** One falling petal. */
    private static final class Petal {
        double x, y, z, vx, vy, vz;          // world position & drift
        double yaw, tilt, roll;             // current attitude
        double spinYaw, spinRoll;           // spin per tick
        double size;
        double born;                        // tick of birth
        double life;                        // ticks until it must be gone
    }

    private static final List<Petal> PETALS = new ArrayList<>();
    private static final int MAX_PETALS = 700; // cap on live petals

    /**
     * This empties petals, motes and conferrals together.
     */
    static void clear() {
        PETALS.clear();
        MOTES.clear();
        CONFERRALS.clear();
    }

    /** A falling, twinkling speck of light. */
    private record Mote(double x, double y0, double z, double vel, double born,
                        double life, double seed) {}

    private static final List<Mote> MOTES = new ArrayList<>();

    static void mote(double x, double y0, double z, double vel, double born, double life, double seed) {
        // The cap is 500 motes. Index 0 is the oldest, because add appends.
        if (MOTES.size() >= 500) {
            MOTES.remove(0);
        }
        MOTES.add(new Mote(x, y0, z, vel, born, life, seed));
    }

    /** Draws the motes, each twinkling out of phase with its neighbours. */
    static void motes(VertexConsumer buf, Matrix4f pose, PhantomBanner.View view, double t) {
        MOTES.removeIf(m -> t - m.born > m.life);
        Vec3 rt = view.left(), up = view.up();
        for (Mote m : MOTES) {
            double age = t - m.born;
            double y = m.y0 - m.vel * age;
            double drift = m.seed;
            double x = m.x + Math.sin(age * 0.05 + drift) * 0.3;
            double z = m.z + Math.cos(age * 0.043 + drift) * 0.3;
            // Twinkle: a fast sinusoid sharpened by a cube, its phase set by the seed.
            float twinkle = (float) (0.35 + 0.65 * Math.pow(Math.max(0,
                    Math.sin(age * 0.35 + drift * 7.0)), 3));
            // Motes fade in over 6 ticks and out over the last 12, scaled by a twinkle in 0.35..1.
            // Those too faint to see are skipped.
            float life = (float) (Mth.m_14008_(age / 6.0, 0, 1) * Mth.m_14008_((m.life - age) / 12.0, 0, 1)) * twinkle;
            if (life < 0.02f) {
                continue;
            }
            double s = 0.045 + 0.05 * twinkle;
            Vec3 p = new Vec3(x, y, z);
            // A four-point chip that breathes with the twinkle.
            quad(buf, pose, p.m_82549_(rt.m_82490_(s)), p.m_82549_(up.m_82490_(s * 1.8)),
                    p.m_82546_(rt.m_82490_(s)), p.m_82546_(up.m_82490_(s * 1.8)), WHITE_GOLD, life, life, life, life);
            quad(buf, pose, p.m_82549_(rt.m_82490_(s * 1.8)), p.m_82549_(up.m_82490_(s)),
                    p.m_82546_(rt.m_82490_(s * 1.8)), p.m_82546_(up.m_82490_(s)), GOLD, life * 0.6f,
                    life * 0.6f, life * 0.6f, life * 0.6f);
        }
    }

    /**
     * Spawns a few petals and, sometimes, motes at random points over the
     * disc, high above it; {@code density} scales how many.
     */
    static void rain(Vec3 rose, double t, double density, Vec3 player, Random rng) {
        // At density 1 or more, 3 petals are dropped. Below that there is a density*3 chance of
        // one petal; for example, density 0.2 gives 60%.
        int drops = density >= 1.0 ? 3 : (rng.nextDouble() < density * 3 ? 1 : 0);
        // The two extra passes can only spawn motes, each with probability density. A pass that
        // lands near the player is skipped, not retried.
        for (int i = 0; i < drops + 2; i++) {
            double a = rng.nextDouble() * 6.2831855F;
            // The square root makes the points uniform over the disc's area rather than bunched at
            // the centre.
            double d = R * Math.sqrt(rng.nextDouble());
            double x = rose.f_82479_ + Math.cos(a) * d, z = rose.f_82481_ + Math.sin(a) * d;
            if ((x - player.f_82479_) * (x - player.f_82479_) + (z - player.f_82481_) * (z - player.f_82481_)
                    < 2.5 * 2.5) {
                continue; // never rain right on the player
            }
            double y = rose.f_82480_ + 9 + rng.nextDouble() * 7;
            if (i < drops) {
                loose(x, y, z, (rng.nextDouble() - 0.5) * 0.04, -0.03, (rng.nextDouble() - 0.5) * 0.04,
                        0.2 + rng.nextDouble() * 0.12, t, 190 + rng.nextInt(40), rng.nextLong());
            } else if (rng.nextDouble() < density) {
                mote(x, y, z, 0.05 + rng.nextDouble() * 0.04, t, 140 + rng.nextInt(60), rng.nextDouble() * 10);
            }
        }
    }

    /** Drop one petal, with its attitude and spin derived from the seed. */
    static void loose(double x, double y, double z, double vx, double vy, double vz,
                      double size, double now, double life, long seed) {
        if (PETALS.size() >= MAX_PETALS) {
            // Petals are appended at the end, so index 0 is always the oldest.
            PETALS.remove(0); // shed the oldest, never the newest
        }
        Petal p = new Petal();
        p.x = x; p.y = y; p.z = z;
        p.vx = vx; p.vy = vy; p.vz = vz;
        // Multiplying the seed by the odd constant mixes its bits. The top 53 bits divided by 2^53
        // give u in [0, 1). Every attitude and spin value below comes from this one u.
        double u = (seed * 0x9E3779B97F4A7C15L >>> 11) / (double) (1L << 53);
        p.yaw = u * 6.2831855F;
        // u*7 % 1 lies in [0, 1), so the tilt lies in [-0.5, 0.5).
        p.tilt = (u * 7 % 1.0) - 0.5;            // ±0.5 rad of cant
        p.roll = u * 13 % 6.2831855F;
        p.spinYaw = 0.05 + 0.10 * (u * 17 % 1.0);
        p.spinRoll = 0.12 + 0.20 * (u * 23 % 1.0);
        p.size = size;
        p.born = now;
        p.life = life;
        PETALS.add(p);
    }

    /** A burst of 260 petals flung outward and upward from a point. */
    static void storm(Vec3 rim, double now, long seed) {
        // A seeded Random gives the same burst shape, relative to rim, for the same seed.
        Random rng = new Random(seed);
        for (int i = 0; i < 260; i++) {
            double ang = rng.nextDouble() * 6.2831855F;
            double speed = 0.18 + rng.nextDouble() * 0.55;
            double up = 0.25 + rng.nextDouble() * 0.75;
            loose(rim.f_82479_ + Math.cos(ang) * 0.4, rim.f_82480_ + 0.8 + rng.nextDouble(),
                    rim.f_82481_ + Math.sin(ang) * 0.4,
                    Math.cos(ang) * speed, up, Math.sin(ang) * speed,
                    0.24 + rng.nextDouble() * 0.14, now, 70 + rng.nextInt(40), rng.nextLong());
        }
    }

    /** Advance the petals one tick: drag, gravity, flutter and spin. */
    static void tick() {
        for (Petal p : PETALS) {
            p.vx *= 0.93;
            p.vz *= 0.93;
            // Without the clamp the fall speed would settle where v = 0.9v - 0.012, which is -0.12
            // per tick. The clamp holds the petals to a slower -0.07.
            p.vy = p.vy * 0.9 - 0.012;    // drag plus gravity
            if (p.vy < -0.07) {
                p.vy = -0.07;
            }
            p.x += p.vx + Math.sin(p.roll) * 0.01; // the petal flutters side to side
            p.y += p.vy;
            p.z += p.vz + Math.cos(p.roll) * 0.01;
            p.yaw += p.spinYaw;
            p.roll += p.spinRoll;
        }
    }

    /** Draw the petals: each fades in at birth and out near its end of life. */
    static void petals(VertexConsumer buf, Matrix4f pose, double t) {
        // Expired petals are removed only past this check, so with a null buffer the list keeps
        // them.
        if (buf == null) {
            return;
        }
        PETALS.removeIf(p -> t - p.born > p.life);
        for (Petal p : PETALS) {
            double age = t - p.born;
            // Alpha rises over 3 ticks after birth and falls to 0 at the end of life.
            float a = (float) (Mth.m_14008_(age / 3.0, 0, 1)  // quick in
                    * Mth.m_14008_((p.life - age) / 18.0, 0, 1)); // out over the last 18 ticks
            LanceFx.petalAt(buf, pose, p.x, p.y, p.z, p.yaw,
                    p.tilt + Math.sin(p.roll) * 0.8, p.roll, p.size, a * 0.95f);
        }
    }

    /** The point at distance {@code r} along {@code ang} from {@code c}, at {@code c}'s height. */
    static Vec3 point(Vec3 c, double ang, double r) {
        return new Vec3(c.f_82479_ + Math.cos(ang) * r, c.f_82480_, c.f_82481_ + Math.sin(ang) * r);
    }

    private static void vertex(VertexConsumer buf, Matrix4f pose, double x, double y, double z,
                               float[] rgb, float alpha) {
        // Alpha is clamped to 0..1 here, so callers may pass sums above 1.
        buf.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
    }

    private static void quad(VertexConsumer buf, Matrix4f pose, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                             float[] rgb, float a0, float a1, float a2, float a3) {
        vertex(buf, pose, v0.f_82479_, v0.f_82480_, v0.f_82481_, rgb, a0);
        vertex(buf, pose, v1.f_82479_, v1.f_82480_, v1.f_82481_, rgb, a1);
        vertex(buf, pose, v2.f_82479_, v2.f_82480_, v2.f_82481_, rgb, a2);
        vertex(buf, pose, v3.f_82479_, v3.f_82480_, v3.f_82481_, rgb, a3);
    }

    /** A band of ring between two radii, swept over an angular range. */
    static void arc(VertexConsumer buf, Matrix4f pose, Vec3 c, double r, double width,
                    double fromAng, double toAng, float[] rgb, float edgeAlpha, int segments) {
        if (edgeAlpha <= 0.003f || toAng <= fromAng) {
            return;
        }
        // The segment count scales with the swept share of a full turn, with at least 2. For
        // example, a half turn with 128 segments gives 64 steps.
        int steps = Math.max(2, (int) Math.ceil(segments * (toAng - fromAng) / 6.2831855F));
        // The inner radius is held at 0 when the band is wider than twice r.
        double in = Math.max(0, r - width / 2), out = r + width / 2;
        for (int i = 0; i < steps; i++) {
            double a0 = Mth.m_14139_(i / (double) steps, fromAng, toAng);
            double a1 = Mth.m_14139_((i + 1) / (double) steps, fromAng, toAng);
            Vec3 in0 = point(c, a0, in), mid0 = point(c, a0, r), out0 = point(c, a0, out);
            Vec3 in1 = point(c, a1, in), mid1 = point(c, a1, r), out1 = point(c, a1, out);
            // Alpha is 0 at the inner and outer radii and peaks on r, so the band has soft edges.
            quad(buf, pose, in0, mid0, mid1, in1, rgb, 0, edgeAlpha, edgeAlpha, 0);
            quad(buf, pose, mid0, out0, out1, mid1, rgb, edgeAlpha, 0, 0, edgeAlpha);
        }
    }

    /** A filled pie from the centre out to a radius. */
    static void fan(VertexConsumer buf, Matrix4f pose, Vec3 c, double r,
                    double fromAng, double toAng, float[] rgb, float center, float rim, int segs) {
        if (center <= 0.003f && rim <= 0.003f) {
            return;
        }
        for (int i = 0; i < segs; i++) {
            double a0 = Mth.m_14139_(i / (double) segs, fromAng, toAng);
            double a1 = Mth.m_14139_((i + 1) / (double) segs, fromAng, toAng);
            quad(buf, pose, c, point(c, a0, r), point(c, a1, r), c, rgb, center, rim, rim, center);
        }
    }

    /** A ribbon on the ground between two points, soft at the sides. */
    static void line(VertexConsumer buf, Matrix4f pose, Vec3 from, Vec3 to, double width,
                     float[] rgb, float fromAlpha, float toAlpha) {
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A zero-length ribbon has no direction; this also avoids dividing by len.
        if (len < 0.0001) {
            return;
        }
        // Half the width, perpendicular to the ribbon in the XZ plane.
        Vec3 side = new Vec3(-dz / len * width / 2, 0, dx / len * width / 2);
        quad(buf, pose, from.m_82546_(side), from, to, to.m_82546_(side), rgb, 0, fromAlpha, toAlpha, 0);
        quad(buf, pose, from, from.m_82549_(side), to.m_82549_(side), to, rgb, fromAlpha, 0, 0, toAlpha);
    }

    /** A leaf at {@code at}, long axis along {@code ang}. */
    static void leaf(VertexConsumer buf, Matrix4f pose, Vec3 at, double ang,
                     double len, double width, float[] rgb, float alpha) {
        Vec3 lengthAxis = new Vec3(Math.cos(ang), 0, Math.sin(ang)).m_82490_(len / 2);
        Vec3 widthAxis = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).m_82490_(width / 2);
        quad(buf, pose, at.m_82546_(lengthAxis), at.m_82549_(widthAxis),
                at.m_82549_(lengthAxis), at.m_82546_(widthAxis),
                rgb, alpha * 0.4f, alpha, alpha * 0.6f, alpha);
    }

    /** A four-point star flare: bright core, fading tips. */
    static void star(VertexConsumer buf, Matrix4f pose, Vec3 c, double rot, double r, float[] rgb, float alpha) {
        for (int i = 0; i < 4; i++) {
            double a = rot + i * Math.PI / 2;
            Vec3 tip = c.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vec3 l = c.m_82520_(Math.cos(a + Math.PI / 4) * r * 0.28, 0, Math.sin(a + Math.PI / 4) * r * 0.28);
            Vec3 rr = c.m_82520_(Math.cos(a - Math.PI / 4) * r * 0.28, 0, Math.sin(a - Math.PI / 4) * r * 0.28);
            quad(buf, pose, c, l, tip, rr, rgb, alpha, alpha * 0.8f, alpha * 0.5f, alpha * 0.8f);
        }
    }

    /** A tapered spike from radius {@code r0} out to a tip at {@code r1}. */
    static void spike(VertexConsumer buf, Matrix4f pose, Vec3 c, double ang,
                      double r0, double r1, double halfWidth, float[] rgb, float alpha) {
        // halfWidth / r0 turns the half-width at the base into an angle at radius r0.
        Vec3 base0 = point(c, ang - halfWidth / r0, r0);
        Vec3 base1 = point(c, ang + halfWidth / r0, r0);
        Vec3 tip = point(c, ang, r1);
        Vec3 mid = point(c, ang, r0 + (r1 - r0) * 0.35);
        // The tip is repeated, so each quad is a triangle and the spike has two facets meeting on
        // its axis.
        quad(buf, pose, base0, mid, tip, tip, rgb, alpha * 0.3f, alpha, alpha, alpha);
        quad(buf, pose, mid, base1, tip, tip, rgb, alpha, alpha * 0.3f, alpha, alpha);
    }

    /** One petal traced as a closed curve of thin ribbons. */
    static void petalOutline(VertexConsumer buf, Matrix4f pose, Vec3 c, double ang,
                             double r0, double r1, double swell, float[] rgb, float alpha) {
        int segments = 22;
        Vec3 last = null;
        // 23 samples make 22 ribbons. theta = -PI and PI give the same root point, so the curve
        // closes.
        for (int i = 0; i <= segments; i++) {
            double theta = -Math.PI + 2 * Math.PI * i / segments;
            Vec3 here = petalPoint(c, ang, r0, r1, swell, theta);
            if (last != null) {
                line(buf, pose, last, here, 0.14, rgb, alpha, alpha);
            }
            last = here;
        }
    }

    /** A solid petal: triangle fan from the root to each rim sample. */
    static void petalFill(VertexConsumer buf, Matrix4f pose, Vec3 c, double ang,
                          double r0, double r1, double swell, float[] rgb, float alpha) {
        int segments = 16;
        Vec3 root = point(c, ang, r0);
        for (int i = 0; i < segments; i++) {
            double t0 = -Math.PI + 2 * Math.PI * i / segments;
            double t1 = -Math.PI + 2 * Math.PI * (i + 1) / segments;
            Vec3 p0 = petalPoint(c, ang, r0, r1, swell, t0);
            Vec3 p1 = petalPoint(c, ang, r0, r1, swell, t1);
            // The root is repeated, so each quad is a triangle from the root to two rim samples.
            quad(buf, pose, root, p0, p1, root, rgb, alpha, alpha * 0.45f, alpha * 0.45f, alpha);
        }
    }

    /** A petal rim point: the sideways swell is widest near the root and tapers to the tip. */
    private static Vec3 petalPoint(Vec3 c, double ang, double r0, double r1, double swell, double theta) {
        // At theta = 0 the point is the tip at r1; at ±PI it is the root at r0. Both ends have
        // zero width, since sin(theta) is 0 there.
        double radial = (r0 + r1) / 2 + (r1 - r0) / 2 * Math.cos(theta);
        // With swell 1, theta = PI/3 (nearer the tip) gives side ≈ 0.79 and theta = 2PI/3 (nearer
        // the root) gives ≈ 0.57.
        double side = swell * Math.sin(theta) * Math.pow(Math.abs(Math.cos(theta / 2)), 0.6);
        return new Vec3(c.f_82479_ + Math.cos(ang) * radial - Math.sin(ang) * side, c.f_82480_,
                c.f_82481_ + Math.sin(ang) * radial + Math.cos(ang) * side);
    }

    // ---- view-plane helpers --------------------------------------------------

    private static Vec3 dir(Vec3 rt, Vec3 up, double ang) {
        // The unit direction at ang in the plane spanned by rt and up: ang 0 is along rt, PI/2
        // along up.
        return rt.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
    }

    /** Solid band between two radii in the view plane. */
    private static void ring(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 rt, Vec3 up,
                             double r, double width, float[] rgb, float alpha) {
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855F * i / segments;
            double a1 = 6.2831855F * (i + 1) / segments;
            Vec3 d0 = dir(rt, up, a0), d1 = dir(rt, up, a1);
            // Inner and outer halves, both brightest along the middle radius.
            quad(buf, pose, c.m_82549_(d0.m_82490_(r - width)), c.m_82549_(d0.m_82490_(r)),
                    c.m_82549_(d1.m_82490_(r)), c.m_82549_(d1.m_82490_(r - width)), rgb, 0.3f * alpha, alpha, alpha, 0.3f * alpha);
            quad(buf, pose, c.m_82549_(d0.m_82490_(r)), c.m_82549_(d0.m_82490_(r + width)),
                    c.m_82549_(d1.m_82490_(r + width)), c.m_82549_(d1.m_82490_(r)), rgb, alpha, 0.3f * alpha, 0.3f * alpha, alpha);
        }
    }

    /** A flat view-plane disc with separate centre and rim alpha. */
    private static void viewDisc(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 rt, Vec3 up,
                                 double r, float[] rgb, float rose, float rim) {
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            quad(buf, pose, c,
                    c.m_82549_(dir(rt, up, 6.2831855F * i / segments).m_82490_(r)),
                    c.m_82549_(dir(rt, up, 6.2831855F * (i + 1) / segments).m_82490_(r)),
                    c, rgb, rose, rim, rim, rose);
        }
    }

    private static void viewLeaf(VertexConsumer buf, Matrix4f pose, Vec3 at, Vec3 rt, Vec3 up,
                                 double ang, double len, double width, float[] rgb, float alpha) {
        Vec3 a = dir(rt, up, ang).m_82490_(len / 2);
        Vec3 b = dir(rt, up, ang + Math.PI / 2).m_82490_(width / 2);
        // A diamond with its long axis along ang. The back tip is dimmest (0.4) and the front tip
        // 0.7.
        quad(buf, pose, at.m_82546_(a), at.m_82549_(b), at.m_82549_(a), at.m_82546_(b),
                rgb, alpha * 0.4f, alpha, alpha * 0.7f, alpha);
    }

    /** An eight-pointed star face in the view plane: two facets per point
     * and white-gold edging. */
    private static void starFace(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 rt, Vec3 up,
                                 double ang, double long_, double short_, float fade) {
        for (int i = 0; i < 8; i++) {
            double a = ang + i * 6.2831855F / 8;
            Vec3 tip = c.m_82549_(dir(rt, up, a).m_82490_(long_));
            Vec3 c0 = c.m_82549_(dir(rt, up, a - Math.PI / 8).m_82490_(short_));
            Vec3 c1 = c.m_82549_(dir(rt, up, a + Math.PI / 8).m_82490_(short_));
            // Two facets to a point: each catches light differently.
            quad(buf, pose, c, c0, tip, tip, i % 2 == 0 ? WHITE_GOLD : GOLD,
                    0.55f * fade, 0.5f * fade, 0.85f * fade, 0.85f * fade);
            quad(buf, pose, c, tip, c1, c1, GOLD,
                    0.35f * fade, 0.7f * fade, 0.3f * fade, 0.3f * fade);
            edge(buf, pose, c0, tip, rt, up, long_ * 0.025, WHITE_GOLD, fade);
            edge(buf, pose, tip, c1, rt, up, long_ * 0.025, WHITE_GOLD, fade);
        }
    }

    /** A thin ribbon between two points in the view plane — a facet edge. */
    private static void edge(VertexConsumer buf, Matrix4f pose, Vec3 a, Vec3 b, Vec3 rt, Vec3 up,
                             double width, float[] rgb, float alpha) {
        // rt × up is the view normal, so crossing the edge with it gives a direction in the view
        // plane at right angles to the edge.
        Vec3 along = b.m_82546_(a), n = along.m_82537_(rt.m_82537_(up)); // perpendicular within the view plane
        // This skips zero-length edges and edges along the view normal, where the cross product
        // vanishes.
        if (n.m_82556_() < 1e-8) {
            return;
        }
        n = n.m_82541_().m_82490_(width);
        quad(buf, pose, a.m_82546_(n), a.m_82549_(n), b.m_82549_(n), b.m_82546_(n),
                rgb, alpha, alpha, alpha, alpha);
    }

}
