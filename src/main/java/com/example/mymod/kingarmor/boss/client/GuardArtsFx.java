/*
 * Draws the client-side light effects for five kinds of art records: crescent, step, mirror, brace
 * and charge, each read from a static collection in LegionArts. The caller passes the painter, the
 * level, the current render time and the partial tick, and each record is redrawn from scratch
 * every frame. Each art subtracts its recorded timestamps from the clock to choose a phase, and a
 * NaN timestamp means that phase has not happened yet. Geometry goes to the painter's glow or soot
 * buffer through its shapes or the local disc and ring helpers, and nothing is stored between
 * frames.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Painter for the Guard's arts: crescent, step, mirror, brace and charge.
 * Every draw is a pure function of the art record and the render clock.
 */
final class GuardArtsFx {
    /** Moon palette shared with {@link MoonCourtFx}. */
    private static final float[] SILVER = MoonCourtFx.SILVER;
    private static final float[] MOONLIGHT = MoonCourtFx.MOONLIGHT;
    private static final float[] DEEP = MoonCourtFx.DEEP;
    private static final float[] PALE = MoonCourtFx.PALE_VIOLET;

    /** Ember palette from {@link KingFxPainter}, used by the brace and charge. */
    private static final float[] EMBER = KingFxPainter.EMBER;
    private static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
    private static final float[] WHITE_GOLD = KingFxPainter.WHITE_GOLD;
    private static final float[] DUST = KingFxPainter.DUST;
    private static final float[] SCORCH = KingFxPainter.SCORCH;

    private GuardArtsFx() {
    }

    /**
     * Arts are emitted in a fixed order: crescents, steps, mirrors, braces, then charges. Only
     * mirror and brace take the level and partial tick, because they look up a live entity and
     * interpolate its position or body yaw.
     */
    static void draw(KingFxPainter kp, ClientLevel level, double now, float pt) {
        for (LegionArts.Crescent c : LegionArts.CRESCENTS) {
            crescent(kp, c, now);
        }
        for (LegionArts.Step s : LegionArts.STEPS) {
            step(kp, s, now);
        }
        for (LegionArts.Mirror mr : LegionArts.MIRRORS) {
            mirror(kp, level, mr, now, pt);
        }
        for (LegionArts.Brace b : LegionArts.BRACES) {
            brace(kp, level, b, now, pt);
        }
        for (LegionArts.Charge c : LegionArts.CHARGES) {
            charge(kp, c, now);
        }
    }

    //  — primitives shared by the arts below ---------------------

    /** A filled disc in the lateral/up plane, fading from centre to edge. */
    private static void disc(KingFxPainter kp, Vec3 center, Vec3 lateral,
            Vec3 up, double radius, float[] color, float aCenter, float aEdge, int segments) {
        // Skips the whole disc when both alphas are at or below 0.003, so invisible geometry is
        // never emitted.
        if (aCenter <= 0.003f && aEdge <= 0.003f) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            // Segment i covers the angles from i/segments to (i+1)/segments of a full turn. With
            // 32 segments, each wedge spans about 0.196 radians.
            double t1 = i * 6.2831855F / segments;
            double t2 = (i + 1) * 6.2831855F / segments;
            // Four vertices go out per segment, with the centre first and last, so each group of
            // four closes a wedge from the centre to the rim. Alpha runs from aCenter at the
            // centre to aEdge at the rim.
            kp.vertex(kp.glow, center, color, aCenter);
            kp.vertex(kp.glow, center.m_82549_(lateral.m_82490_(Math.cos(t1) * radius))
                    .m_82549_(up.m_82490_(Math.sin(t1) * radius)), color, aEdge);
            kp.vertex(kp.glow, center.m_82549_(lateral.m_82490_(Math.cos(t2) * radius))
                    .m_82549_(up.m_82490_(Math.sin(t2) * radius)), color, aEdge);
            kp.vertex(kp.glow, center, color, aCenter);
        }
    }

    /** A ring (or an arc from t0 to t1) in the lateral/up plane, fading toward both edges. */
    private static void ring(KingFxPainter kp, Vec3 center, Vec3 lateral, Vec3 up,
            double radius, double thickness, double t0, double t1,
            float[] color, float a, int segments) {
        if (a <= 0.003f) {
            return;
        }
        // The inner edge is clamped at zero so a band thicker than twice the radius cannot pass
        // through the centre. Example: radius 0.95 and thickness 0.09 give inner 0.905 and outer
        // 0.995.
        double inner = Math.max(0.0, radius - thickness / 2);
        double outer = radius + thickness / 2;
        for (int i = 0; i < segments; i++) {
            // Segment angles are interpolated between t0 and t1, so 0 to a full turn gives a
            // closed ring and a smaller span gives an arc.
            double ta = Mth.m_14139_((double) i / segments, t0, t1);
            double tb = Mth.m_14139_((double) (i + 1) / segments, t0, t1);
            Vec3 ra = lateral.m_82490_(Math.cos(ta)).m_82549_(up.m_82490_(Math.sin(ta)));
            Vec3 rb = lateral.m_82490_(Math.cos(tb)).m_82549_(up.m_82490_(Math.sin(tb)));
            // The first quad of each segment is the inner band, opaque at the radius and
            // transparent at the inner edge.
            kp.vertex(kp.glow, center.m_82549_(ra.m_82490_(inner)), color, 0f);
            kp.vertex(kp.glow, center.m_82549_(ra.m_82490_(radius)), color, a);
            kp.vertex(kp.glow, center.m_82549_(rb.m_82490_(radius)), color, a);
            kp.vertex(kp.glow, center.m_82549_(rb.m_82490_(inner)), color, 0f);
            // The second quad is the outer band, opaque at the radius and transparent at the outer
            // edge, so the ring fades toward both sides.
            kp.vertex(kp.glow, center.m_82549_(ra.m_82490_(radius)), color, a);
            kp.vertex(kp.glow, center.m_82549_(ra.m_82490_(outer)), color, 0f);
            kp.vertex(kp.glow, center.m_82549_(rb.m_82490_(outer)), color, 0f);
            kp.vertex(kp.glow, center.m_82549_(rb.m_82490_(radius)), color, a);
        }
    }

    /** Horizontal unit direction, or +Z when the vector is (nearly) vertical. */
    private static Vec3 flat(Vec3 v) {
        // Drops the vertical component. A vector whose horizontal part has squared length under
        // 1.0e-6 cannot be normalised safely, so +Z is used instead.
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        return h.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }


    //  — Crescent: wind-up, then a burst over the whole area ----------------

    private static void crescent(KingFxPainter kp, LegionArts.Crescent c, double now) {
        Vec3 chest = c.at.m_82520_(0, 0.06, 0);
        // A NaN burstAt means the art is still winding up. This branch draws only the wind-up and
        // returns before any burst code runs.
        if (Double.isNaN(c.burstAt)) {
            double raise = now - c.start;
            float rise = (float) ChampionArtTimeline.smooth(Math.min(1.0, raise / 20.0));
            float life = (float) ChampionArtTimeline.smooth(raise / 4.0);
            // Spin is elapsed time multiplied by a rate that grows with rise, so the arcs speed up
            // as the wind-up builds.
            double spin = raise * (0.02 + 0.05 * rise);
            // wind-up: two slowly turning arcs of light
            kp.arc(kp.glow, chest, 1.55, 0.36, spin,
                    spin + Math.PI * 1.35, MOONLIGHT, 0.45f * life * (0.5f + rise), 40);
            kp.arc(kp.glow, chest, 1.25, 0.12, spin + 0.25,
                    spin + Math.PI * 1.1, SILVER, 0.6f * life * (0.4f + rise), 36);
            kp.ring(kp.glow, chest, 2.0 + 0.3 * Math.sin(raise * 0.3),
                    0.05, DEEP, 0.4f * life, 48);
            kp.disc(kp.glow, chest, 2.2, DEEP, 0.12f * life * rise, 0f, 32);
            // stars drifting upward around the caster
            for (int i = 0; i < 8; i++) {
                // Each star's height fraction p cycles once every 25 time units, offset per star
                // by a hash. sin(p·π) fades each star in near the bottom and out near the top of
                // its 2.2-unit climb.
                double p = (raise * 0.04 + LegionArts.hash(i * 7 + 1)) % 1.0;
                double ang = LegionArts.hash(i * 7 + 2) * 6.2831855F;
                double r = 0.4 + LegionArts.hash(i * 7 + 3) * 1.4;
                MoonGlory.star(kp, chest.m_82520_(Math.cos(ang) * r, p * 2.2,
                        Math.sin(ang) * r), 0.12 + 0.08 * LegionArts.hash(i * 7 + 4),
                        SILVER, life * (float) Math.sin(p * Math.PI) * 0.8f,
                        raise * 0.05 + i);
            }
            return;
        }
        // Burst time is counted from burstAt, and nothing is drawn once 22 units have passed.
        double t = now - c.burstAt;
        if (t > 22) {
            return;
        }
        Vec3 eye = chest.m_82520_(0, 0.9, 0);
        // the opening flash
        if (t < 4) {
            // The flash shrinks by 0.3 per unit from 2.2 and shows only in the first 4 units. At t
            // = 3 its size is 1.3.
            LegionArts.billboard(kp, kp.glow, eye, 2.2 - 0.3 * t, SILVER,
                    0.85f * LegionArts.fade(t / 4.0), 0f, 24);
        }
        // r is reused by the star loop below, so the kindled stars spread outward with the main
        // ring.
        double r = 3.2 * ChampionArtTimeline.easeOut(t / 7.0);
        kp.ring(kp.glow, chest, r, 0.4, MOONLIGHT,
                0.75f * LegionArts.fade(t / 10.0), 56);
        kp.ring(kp.glow, chest, r * 0.7, 0.12, SILVER,
                0.8f * LegionArts.fade(t / 8.0), 48);
        kp.ring(kp.glow, chest, 4.0 * ChampionArtTimeline.easeOut(t / 12.0),
                0.08, PALE, 0.5f * LegionArts.fade(t / 14.0), 56);
        kp.disc(kp.glow, chest, 3.2, DEEP, 0.3f * LegionArts.fade(t / 6.0), 0f, 36);
        // streaks flung outward that arc back down
        for (int i = 0; i < 12; i++) {
            double ang = LegionArts.hash(i * 13 + 5) * 6.2831855F;
            double sp = 0.18 + LegionArts.hash(i * 13 + 6) * 0.2;
            Vec3 dir = new Vec3(Math.cos(ang),
                    0.5 + LegionArts.hash(i * 13 + 7) * 0.9, Math.sin(ang));
            // Each streak head moves in a straight line at speed sp and drops 0.012·t². The tail
            // follows the same path 2.5 units later, clamped at zero, so each streak grows out of
            // a point. At t = 4 the head is at time 4 and the tail at time 1.5.
            Vec3 head = eye.m_82549_(dir.m_82490_(sp * t))
                    .m_82520_(0, -0.012 * t * t, 0);
            Vec3 tail = eye.m_82549_(dir.m_82490_(sp * Math.max(0, t - 2.5)))
                    .m_82520_(0, -0.012 * Math.max(0, t - 2.5) * Math.max(0, t - 2.5), 0);
            kp.streak(kp.glow, tail, head, 0.07, SILVER, 0f,
                    0.9f * LegionArts.fade(t / 16.0));
        }
        // stars kindled across the burst radius
        for (int i = 0; i < 10; i++) {
            double ang = LegionArts.hash(i * 17 + 9) * 6.2831855F;
            // Each star sits between 40% and 100% of the current burst radius.
            double rr = r * (0.4 + 0.6 * LegionArts.hash(i * 17 + 10));
            MoonGlory.star(kp, chest.m_82520_(Math.cos(ang) * rr,
                    0.3 + LegionArts.hash(i * 17 + 11) * 1.6 + t * 0.03, Math.sin(ang) * rr),
                    0.18, MOONLIGHT, LegionArts.fade(t / 20.0) * 0.9f, t * 0.1 + i);
        }
    }

    //  — Step: vanish, arc across, reappear ------------------------------------

    private static void step(KingFxPainter kp, LegionArts.Step s, double now) {
        // The step's phases overlap: the departure flash runs from 0 to 8, the trail from 2.5 to
        // 10, and the arrival from 3 to 18. Nothing is drawn after 20.
        double t = now - s.start;
        if (t > 20) {
            return;
        }
        // the flash he leaves behind and the sparks swirling out from it
        if (t < 8) {
            // Alpha rises over the first 3 units and fades between t = 3 and t = 8.
            float a = (float) ChampionArtTimeline.smooth(t / 3.0)
                    * LegionArts.fade((t - 3.0) / 5.0);
            Vec3 from = s.from.m_82520_(0, 1, 0);
            kp.wall(kp.glow, s.from, 0.45 + 0.4
                    * ChampionArtTimeline.smooth(t / 8.0), 2.2, MOONLIGHT,
                    0.4f * a, 0f, 20);
            for (int i = 0; i < 16; i++) {
                // k goes from 0 to 1 over 8 units. It turns the sparks by up to 3 radians and
                // pushes them outward and upward together.
                double k = Math.min(1.0, t / 8.0);
                double ang = LegionArts.hash(i * 3 + 21) * 6.2831855F + k * 3.0;
                double r = 0.25 + k * (0.6 + LegionArts.hash(i * 3 + 22) * 1.2);
                LegionArts.spark(kp, from.m_82520_(Math.cos(ang) * r,
                        (LegionArts.hash(i * 3 + 23) - 0.5) * 1.6 + k * 1.2,
                        Math.sin(ang) * r), 0.1, SILVER, a * 0.9f);
            }
        }
        // the trail from where he was to where he reappears
        if (t >= 2.5 && t < 10) {
            // k is the trail's leading fraction: 0 at t = 3 and 1 at t = 8, clamped between. At t
            // = 5.5, k is 0.5 and only the first half of the path is drawn.
            double k = Mth.m_14008_((t - 3.0) / 5.0, 0.0, 1.0);
            float a = (float) ChampionArtTimeline.smooth((t - 3.0 + 0.5) / 1.5)
                    * LegionArts.fade((t - 8.0) / 2.0);
            int links = 14;
            Vec3 prev = null;
            for (int i = 0; i <= links; i++) {
                // f spans 0 to k, so all 15 points fall on the part of the path drawn so far.
                double f = k * i / links;
                // the path arcs upward before it comes down
                Vec3 pt = s.from.m_165921_(s.to, f)
                        .m_82520_(0, 1 + Math.sin(f * Math.PI) * 0.9, 0);
                if (prev != null) {
                    // Link alpha grows with the link index, so the trail is faintest at its origin
                    // and brightest at its leading point.
                    float link = a * (float) ((double) i / links);
                    kp.streak(kp.glow, prev, pt, 0.32, MOONLIGHT, link * 0.35f, link * 0.35f);
                    kp.streak(kp.glow, prev, pt, 0.08, SILVER, link * 0.9f, link * 0.9f);
                }
                prev = pt;
            }
            // prev now holds the trail's leading point, which gets the moving billboard and star.
            if (prev != null) {
                LegionArts.billboard(kp, kp.glow, prev, 0.55, SILVER, 0.8f * a, 0f, 16);
                MoonGlory.star(kp, prev, 0.45, MOONLIGHT, a, t * 0.3);
            }
        }
        // arrival: a narrowing wall of light at the destination
        if (t >= 3.0 && t < 18.0) {
            // Arrival time is measured from t = 4, so life is negative during the first unit of
            // this phase.
            double life = t - 4.0;
            float a = (float) ChampionArtTimeline.smooth((life + 1) / 3.0)
                    * LegionArts.fade((t - 8.0) / 10.0);
            // The wall radius narrows from 0.95 toward 0.38 over the first 4 units of life.
            double rise = Mth.m_14139_(ChampionArtTimeline.smooth(Math.min(1.0, life / 4.0)),
                    0.95, 0.38);
            kp.wall(kp.glow, s.to, rise, 2.6, MOONLIGHT, 0.5f * a, 0f, 22);
            kp.ring(kp.glow, s.to.m_82520_(0, 0.05, 0), rise + 0.5, 0.1, SILVER, 0.7f * a, 40);
            // Between t = 8 and 13 a landing flash shrinks from 1.6 to 0.6 while a ring spreads
            // out from the landing spot.
            if (t >= 8 && t < 13) {
                double lr = t - 8.0;
                LegionArts.billboard(kp, kp.glow, s.to.m_82520_(0, 1, 0), 1.6 - 0.2 * lr, SILVER,
                        0.7f * LegionArts.fade(lr / 5.0), 0f, 20);
                // a ring spreading out from the landing spot
                kp.ring(kp.glow, s.to.m_82520_(0, 0.05, 0),
                        0.6 + 1.6 * ChampionArtTimeline.easeOut(lr / 5.0), 0.16, MOONLIGHT,
                        0.7f * LegionArts.fade(lr / 5.0), 40);
            }
        }
    }

    //  — Mirror: a shield of light in front of the actor, then the turn ----------

    private static void mirror(KingFxPainter kp, ClientLevel level, LegionArts.Mirror mr, double now, float pt) {
        // The actor may be absent on the client, so every use below falls back to recorded
        // positions.
        Entity actor = level.m_6815_(mr.actor);
        double t = now - mr.start;
        boolean turned = !Double.isNaN(mr.turnedAt);
        // The recorded facing is the default and is replaced by the body yaw when the actor is a
        // living entity.
        Vec3 fwd = flat(mr.facing);
        if (actor instanceof LivingEntity living) {
            // follow the body's interpolated yaw
            float yaw = Mth.m_14189_(pt, living.f_20884_, living.f_20883_) * 0.017453292F;
            // Under this convention a yaw of 0 faces +Z.
            fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        }
        // lateral is fwd turned a quarter turn about the vertical axis, so fwd (0,0,1) gives
        // lateral (-1,0,0). The shield lies in the lateral/up plane and faces along fwd.
        Vec3 lateral = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        // The shield sits 1.15 above the feet and 0.85 in front of them. Without an actor it uses
        // the contact point, and failing that the world origin.
        Vec3 center = (actor != null ? LegionArts.feet(actor, pt)
                : mr.contact != null ? mr.contact : Vec3.f_82478_).m_82520_(0, 1.15, 0)
                .m_82549_(fwd.m_82490_(0.85));
        double radius = 0.95;
        if (!turned) {
            // With no recorded end, the shield starts to fade 24 units after it began. Once endAt
            // is set, the fade counts from that moment instead.
            double fadeT = Double.isNaN(mr.endAt) ? t - 24.0 : now - mr.endAt;
            float a = (float) ChampionArtTimeline.easeOut(t / 4.0) * LegionArts.fade(fadeT / 4.0);
            // Returning here also keeps an unturned mirror from reaching the turned-phase code
            // below.
            if (a <= 0.01f) {
                return;
            }
            float pulse = 0.85f + 0.15f * (float) Math.sin(now * 0.6);
            // a scales the radius as well as the alpha, so the shield grows out from its centre as
            // it appears.
            disc(kp, center, lateral, up, radius * a, MOONLIGHT, 0.2f * a * pulse, 0.06f * a, 32);
            ring(kp, center, lateral, up, radius * a, 0.09, 0.0, 6.2831855F, SILVER, 0.85f * a * pulse, 48);
            ring(kp, center, lateral, up, radius * 1.18 * a, 0.25, 0.0, 6.2831855F, DEEP, 0.3f * a, 40);
            double spin = now * 0.04;
            // The spinning inner arc is pushed 0.01 along fwd so it sits just in front of the disc
            // rather than in the same plane.
            ring(kp, center.m_82549_(fwd.m_82490_(0.01)), lateral, up, radius * 0.62, 0.16, spin,
                    spin + 3.7699111843077517, SILVER, 0.55f * a, 28);
            // four stars circling the rim
            for (int i = 0; i < 4; i++) {
                // The four stars are a quarter turn apart and circle together at 0.1 radians per
                // unit.
                double ang = now * 0.1 + i * Math.PI / 2.0;
                MoonGlory.star(kp, center.m_82549_(lateral.m_82490_(Math.cos(ang) * radius))
                        .m_82549_(up.m_82490_(Math.sin(ang) * radius)), 0.2,
                        SILVER, 0.8f * a, now * 0.07 + i);
            }
            return;
        }
        // After the turn the effects last 18 units.
        double tt = now - mr.turnedAt;
        if (tt > 18) {
            return;
        }
        // With no contact recorded, the flash and shards start from the shield centre.
        Vec3 hit = mr.contact != null ? mr.contact : center;
        if (tt < 4) {
            LegionArts.billboard(kp, kp.glow, hit, 1.4 - 0.2 * tt, SILVER,
                    0.9f * LegionArts.fade(tt / 4.0), 0f, 24);
        }
        ring(kp, center, lateral, up, radius * (0.3 + 1.2 * ChampionArtTimeline.easeOut(tt / 5.0)), 0.12, 0.0,
                6.2831855F, SILVER, 0.8f * LegionArts.fade(tt / 7.0), 48);
        ring(kp, center, lateral, up, radius * (0.2 + 1.8 * ChampionArtTimeline.easeOut(tt / 8.0)), 0.3, 0.0,
                6.2831855F, MOONLIGHT, 0.45f * LegionArts.fade(tt / 9.0), 40);
        // shards thrown forward off the shield face
        for (int i = 0; i < 14; i++) {
            // Each shard starts at a hashed point inside the shield and moves outward from the
            // centre plus forward along fwd. It falls 0.01·tt², and its tail trails the head by 2
            // units.
            double ang = LegionArts.hash(i * 11 + 31) * 6.2831855F;
            double r = radius * LegionArts.hash(i * 11 + 32);
            Vec3 origin = center.m_82549_(lateral.m_82490_(Math.cos(ang) * r))
                    .m_82549_(up.m_82490_(Math.sin(ang) * r));
            Vec3 dir = lateral.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)))
                    .m_82549_(fwd.m_82490_(0.6 + LegionArts.hash(i * 11 + 33)));
            double sp = 0.08 + 0.12 * LegionArts.hash(i * 11 + 34);
            Vec3 head = origin.m_82549_(dir.m_82490_(sp * tt)).m_82520_(0, -0.01 * tt * tt, 0);
            Vec3 tail = origin.m_82549_(dir.m_82490_(sp * Math.max(0, tt - 2.0)))
                    .m_82520_(0, -0.01 * Math.max(0, tt - 2.0) * Math.max(0, tt - 2.0), 0);
            kp.streak(kp.glow, tail, head, 0.06, SILVER, 0f, 0.85f * LegionArts.fade(tt / 14.0));
        }
        // reflected beam toward the target
        if (mr.beam && mr.target != null) {
            // The beam tip reaches the target over 3 units. The same k limits the stars to the
            // part of the beam already drawn.
            double k = Mth.m_14008_(tt / 3.0, 0.0, 1.0);
            Vec3 tip = hit.m_165921_(mr.target, ChampionArtTimeline.easeOut(k));
            // The beam holds full strength for 3 units and then fades.
            float a = LegionArts.fade((tt - 3.0) / 10.0);
            kp.streak(kp.glow, hit, tip, 0.5, MOONLIGHT, 0.3f * a, 0.45f * a);
            kp.streak(kp.glow, hit, tip, 0.12, SILVER, 0.8f * a, 1.0f * a);
            LegionArts.billboard(kp, kp.glow, tip, 0.5, SILVER, a, 0f, 16);
            for (int i = 0; i < 6; i++) {
                // Six stars sit at evenly spaced fractions, (i+0.5)/6, of the drawn beam.
                MoonGlory.star(kp, hit.m_165921_(mr.target, (i + 0.5) / 6.0 * k), 0.16, MOONLIGHT,
                        0.7f * a, tt * 0.2 + i);
            }
            // The impact flash and halo at the target start once the beam arrives, at tt = 3, and
            // last until 9.
            if (tt >= 3 && tt < 9) {
                double lr = tt - 3.0;
                LegionArts.billboard(kp, kp.glow, mr.target, 1.3 - 0.15 * lr, SILVER,
                        0.85f * LegionArts.fade(lr / 6.0), 0f, 20);
                LegionArts.halo(kp, kp.glow, mr.target, 0.3 + 1.0 * ChampionArtTimeline.easeOut(lr / 5.0),
                        0.12, 0.0, 6.2831855F, MOONLIGHT, 0.7f * LegionArts.fade(lr / 6.0), 36);
            }
        }
    }

    //  — Brace: a guarding arc, block flashes and the shield bash ----------

    private static void brace(KingFxPainter kp, ClientLevel level, LegionArts.Brace b, double now, float pt) {
        Entity actor = level.m_6815_(b.actor);
        double t = now - b.start;
        Vec3 fwd = flat(b.facing);
        // Without an actor the arc is placed at bashFrom, and failing that at the world origin.
        Vec3 feet = actor != null ? LegionArts.feet(actor, pt)
                : b.bashFrom != null ? b.bashFrom : Vec3.f_82478_;
        // yaw is the facing angle in the XZ plane measured from +X toward +Z. This matches the
        // cos/sin placement of the curtain points below.
        double yaw = Math.atan2(fwd.f_82481_, fwd.f_82479_);
        // The half-angle is 80° × 0.75 = 60°, so the guard spans 120° centred on the facing.
        double half = Math.toRadians(80.0) * 0.75;
        boolean bashed = !Double.isNaN(b.bashAt);
        // After a bash the guard fades from bashAt. Otherwise it fades from endAt, or, with no end
        // recorded, starts fading 30 units after it began.
        double fadeT = bashed ? now - b.bashAt : Double.isNaN(b.endAt) ? t - 30.0 : now - b.endAt;
        float a = (float) ChampionArtTimeline.easeOut(t / 4.0) * LegionArts.fade(fadeT / 4.0);
        if (a > 0.01f) {
            float pulse = 0.8f + 0.2f * (float) Math.sin(now * 0.7);
            // A recent block brightens the arc and curtain, with the boost fading over 6 units. It
            // stays 0 while blockAt is NaN.
            float block = Double.isNaN(b.blockAt) ? 0f : LegionArts.fade((now - b.blockAt) / 6.0);
            Vec3 base = feet.m_82520_(0, 0.05, 0);
            kp.arc(kp.glow, base, 1.45, 0.1, yaw - half, yaw + half, WHITE_GOLD,
                    (0.55f + 0.4f * block) * a * pulse, 22);
            kp.arc(kp.glow, base, 1.45, 0.6, yaw - half, yaw + half, EMBER, 0.25f * a * pulse, 22);
            // a curtain of gold rising from the arc, strongest in the middle
            int segments = 16;
            for (int i = 0; i < segments; i++) {
                double t1 = yaw - half + 2.0 * half * i / segments;
                double t2 = yaw - half + 2.0 * half * (i + 1) / segments;
                Vec3 p1 = base.m_82520_(Math.cos(t1) * 1.45, 0, Math.sin(t1) * 1.45);
                Vec3 p2 = base.m_82520_(Math.cos(t2) * 1.45, 0, Math.sin(t2) * 1.45);
                // Curtain strength follows a sine across the arc. Segment 0 gets sin(π/32) ≈ 0.10
                // of full strength, and the middle segments get about 0.995.
                float wa = (0.22f + 0.35f * block) * a * (float) Math.sin(Math.PI * (i + 0.5) / segments);
                kp.vertex(kp.glow, p1, GOLD, wa);
                kp.vertex(kp.glow, p2, GOLD, wa);
                // The top edge sits 2 units up with zero alpha, so the curtain fades as it rises.
                kp.vertex(kp.glow, p2.m_82520_(0, 2, 0), GOLD, 0f);
                kp.vertex(kp.glow, p1.m_82520_(0, 2, 0), GOLD, 0f);
            }
            for (int i = 0; i < 6; i++) {
                // Each spark climbs 1.9 units and repeats every 20 units. It sits at a hashed
                // angle within the guard's span.
                double p = (now * 0.05 + LegionArts.hash(i + 61)) % 1.0;
                double ang = yaw + (LegionArts.hash(i + 62) - 0.5) * 2.0 * half;
                LegionArts.spark(kp, base.m_82520_(Math.cos(ang) * 1.45, p * 1.9, Math.sin(ang) * 1.45), 0.08,
                        EMBER, a * (float) Math.sin(p * Math.PI));
            }
        }
        // flash where a blow was blocked
        if (!Double.isNaN(b.blockAt) && b.contact != null) {
            // Block effects last 10 units, and the bright billboard shows only in the first 3.
            double bt = now - b.blockAt;
            if (bt < 10) {
                if (bt < 3) {
                    LegionArts.billboard(kp, kp.glow, b.contact, 1.2 - 0.3 * bt, WHITE_GOLD,
                            0.9f * LegionArts.fade(bt / 3.0), 0f, 20);
                }
                LegionArts.halo(kp, kp.glow, b.contact,
                        0.25 + 1.0 * ChampionArtTimeline.easeOut(bt / 4.0), 0.14, 0.0, 6.2831855F, GOLD,
                        0.7f * LegionArts.fade(bt / 6.0), 32);
                // The integer argument is built from the block time. One block passes the same
                // value every frame, while separate blocks pass different values.
                BladeLight.sparks(kp, b.contact, 71 + (int) b.blockAt, 18, 0.34, bt, 9.0);
            }
        }
        // the bash: a fan of embers sweeping toward the target
        if (bashed && b.bashFrom != null && b.bashTo != null) {
            // Returning here ends the method, since the bash is the last effect drawn.
            double bt = now - b.bashAt;
            if (bt > 18) {
                return;
            }
            Vec3 dir = flat(b.bashTo.m_82546_(b.bashFrom));
            double ang = Math.atan2(dir.f_82481_, dir.f_82479_);
            Vec3 origin = b.bashFrom.m_82520_(0, 0.06, 0);
            // max(0, bt − 1) keeps the fan at zero reach until bt = 1, after which it eases
            // outward over 5 units.
            double reach = 3.5999999999999996 * ChampionArtTimeline.easeOut(Math.max(0, bt - 3.0 + 2.0) / 5.0);
            float fa = LegionArts.fade((bt - 3.0) / 10.0);
            // The glow fan and arcs span 0.9 radians either side of the bash direction. The dust
            // arc spans 1.0, slightly wider.
            kp.fan(kp.glow, origin, reach, ang - 0.9, ang + 0.9, EMBER, 0f, 0.14f * fa, 24);
            kp.arc(kp.glow, origin, reach * 0.92, 0.5, ang - 0.9, ang + 0.9, EMBER, 0.3f * fa, 24);
            kp.arc(kp.glow, origin, reach, 0.18, ang - 0.9, ang + 0.9, WHITE_GOLD, 0.8f * fa, 24);
            kp.arc(kp.soot, origin, reach * 0.9, 0.7, ang - 1.0, ang + 1.0, DUST, 0.35f * fa, 22);
            // Between 3 and 7 units, a flash appears 1 up and 0.5 past the target along the bash
            // direction.
            if (bt >= 3 && bt < 7) {
                Vec3 flash = b.bashTo.m_82520_(0, 1, 0).m_82549_(dir.m_82490_(0.5));
                LegionArts.billboard(kp, kp.glow, flash, 1.5, WHITE_GOLD,
                        0.8f * LegionArts.fade((bt - 3.0) / 4.0), 0f, 20);
            }
        }
    }

    //  — Charge: the marked lane, the run and the impact ----------

    private static void charge(KingFxPainter kp, LegionArts.Charge c, double now) {
        // A charge first marks its lane and then, once runAt is set, runs for 7 units. The impact
        // is drawn separately, from impactAt.
        double t = now - c.start;
        Vec3 fwd = flat(c.to.m_82546_(c.from));
        Vec3 lateral = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        c.from.m_82554_(c.to);
        Vec3 start = c.from.m_82520_(0, 0.06, 0);
        Vec3 end = c.to.m_82520_(0, 0.06, 0);
        boolean running = !Double.isNaN(c.runAt);
        // Before the run, alpha ramps in over 9 units. After runAt it fades over 6 units.
        float a = running ? LegionArts.fade((now - c.runAt) / 6.0) : (float) ChampionArtTimeline.smooth(t / 9.0);
        // the lane drawn out ahead of the run
        if (a > 0.01f && t < 35) {
            // Before the run the lane extends from start toward end over about 6.3 units. Once
            // running, it covers the full length.
            Vec3 reach = start.m_165921_(end, Math.min(1.0, running ? 1.0 : ChampionArtTimeline.smooth(t / 6.3)));
            kp.strip(kp.glow, start, reach, 0.9, 0.5, EMBER, 0.25f * a, 0.15f * a);
            kp.strip(kp.glow, start, reach, 0.18, 0.1, WHITE_GOLD, 0.7f * a, 0.5f * a);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 off = lateral.m_82490_(side * 1.6);
                kp.strip(kp.soot, start.m_82549_(off), reach.m_82549_(off), 0.08, 0.06, SCORCH, 0.5f * a,
                        0.3f * a);
            }
            if (!running) {
                // A dust ring at the start contracts from 1.2 toward 0.6 while the charge builds.
                kp.ring(kp.soot, start, 1.2 - 0.6 * ChampionArtTimeline.smooth(t / 9.0), 0.5, DUST, 0.35f * a,
                        24);
            }
        }
        if (!running) {
            return;
        }
        double rt = now - c.runAt;
        // k is the run's progress, from 0 to 1 over 7 units, clamped between.
        double k = Mth.m_14008_(rt / 7.0, 0.0, 1.0);
        // ease in-out along the lane
        double eased = k < 0.5 ? 2.0 * k * k : 1.0 - Math.pow(-2.0 * k + 2.0, 2.0) / 2.0;
        // The quadratic ease maps k = 0.25 to 0.125 and k = 0.75 to 1 − 0.5²/2 = 0.875, so the run
        // starts slowly and settles at the end.
        Vec3 pos = c.from.m_165921_(c.to, eased);
        // The dust and ember trail fades between rt = 7 and rt = 21, after the run finishes.
        float trail = LegionArts.fade((rt - 7.0) / 14.0);
        if (trail > 0.01f) {
            Vec3 trailStart = c.from.m_82520_(0, 0.08, 0);
            Vec3 trailEnd = pos.m_82520_(0, 0.08, 0);
            kp.strip(kp.soot, trailStart, trailEnd, 2.0, 1.6, DUST, 0.12f * trail, 0.4f * trail);
            kp.strip(kp.glow, trailStart, trailEnd, 0.6, 0.9, EMBER, 0.05f * trail, 0.35f * trail);
            for (int i = 0; i < 10; i++) {
                // f is capped by eased, so sparks appear only on ground already covered. Their
                // height then grows by 0.05 per unit of rt − 7f, clamped at zero.
                double f = LegionArts.hash(i * 5 + 81) * eased;
                LegionArts.spark(kp,
                        c.from.m_165921_(c.to, f)
                                .m_82549_(lateral.m_82490_((LegionArts.hash(i * 5 + 82) - 0.5) * 2.4))
                                .m_82520_(0, 0.2 + LegionArts.hash(i * 5 + 83) * 1.4
                                        + Math.max(0, rt - f * 7.0) * 0.05, 0),
                        0.09, EMBER, trail * 0.9f);
            }
            // While the runner is still moving, a vertical ring is drawn 1 up and 0.8 ahead,
            // facing along the lane.
            if (k < 1.0) {
                ring(kp, pos.m_82520_(0, 1, 0).m_82549_(fwd.m_82490_(0.8)), lateral, new Vec3(0, 1, 0),
                        1.0, 0.18, 0.0, 6.2831855F, WHITE_GOLD, 0.45f, 28);
            }
        }
        // the impact where the run stopped
        if (!Double.isNaN(c.impactAt) && c.stop != null) {
            // Impact rings last 20 units. A miss scales the glow rings by 0.6, while the dust ring
            // keeps the same strength either way.
            double it = now - c.impactAt;
            if (it < 20) {
                Vec3 base = c.stop.m_82520_(0, 0.06, 0);
                float power = c.hit ? 1.0f : 0.6f;
                kp.ring(kp.glow, base, 0.6 + 3.2 * ChampionArtTimeline.easeOut(it / 8.0), 0.3, EMBER,
                        0.7f * power * LegionArts.fade(it / 12.0), 48);
                kp.ring(kp.glow, base, 0.4 + 2.2 * ChampionArtTimeline.easeOut(it / 6.0), 0.1, WHITE_GOLD,
                        0.8f * power * LegionArts.fade(it / 9.0), 40);
                kp.ring(kp.soot, base, 0.8 + 2.8 * ChampionArtTimeline.easeOut(it / 10.0), 1.1, DUST,
                        0.4f * LegionArts.fade(it / 16.0), 36);
                // Only a hit adds the flash in front of the stop point, and only for the first 4
                // units.
                if (c.hit && it < 4) {
                    Vec3 flash = c.stop.m_82520_(0, 1, 0).m_82549_(fwd.m_82490_(0.9));
                    LegionArts.billboard(kp, kp.glow, flash, 1.8 - 0.3 * it, WHITE_GOLD,
                            0.85f * LegionArts.fade(it / 4.0), 0f, 20);
                }
            }
        }
    }
}
