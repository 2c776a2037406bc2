/*
 * Draws client-side light effects for four kinds of champion arts, read each frame from
 * LegionArts.ESCAPES, VOLLEYS, GUARDS and SHADOWS and painted through a shared KingFxPainter.
 * Every effect turns the time since its start (now minus a stored start or event time) into
 * overlapping phases, each gated by its own window and shaped with easeOut, smooth and fade.
 * Entity-bound effects look their actor or targets up in the ClientLevel every call and
 * interpolate positions with partial. Optional phases are keyed to event times that stay NaN until
 * set, such as a parry, counter, dash or lock.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushGeometry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder: only static methods, and a private constructor so it cannot be created.
 */
final class FoxArtsFx {
    /**
     * Colour arrays shared with FoxHuntFx, KingFxPainter and BladeLight, so the fox arts use the
     * same palette as those effects.
     */
    static final float[] CORE = FoxHuntFx.CORE;
    static final float[] GOLD = FoxHuntFx.GOLD;
    static final float[] AMBER = FoxHuntFx.AMBER;
    static final float[] CREST = FoxHuntFx.CREST;
    static final float[] DUST = KingFxPainter.DUST;
    static final float[] HAZE = BladeLight.HAZE;

    private FoxArtsFx() {
    }

    /**
     * Paints all four lists in a fixed order, escapes, volleys, guards and shadows, into the one
     * painter. now is the shared effect clock; partial is used only to interpolate the positions
     * and yaw of live entities.
     */
    static void draw(KingFxPainter painter, ClientLevel level, double now, float partial) {
        for (LegionArts.Escape escape : LegionArts.ESCAPES) {
            escape(painter, escape, now);
        }
        for (LegionArts.Volley volley : LegionArts.VOLLEYS) {
            volley(painter, level, volley, now, partial);
        }
        for (LegionArts.Guard guard : LegionArts.GUARDS) {
            guard(painter, level, guard, now, partial);
        }
        for (LegionArts.Shadow shadow : LegionArts.SHADOWS) {
            shadow(painter, shadow, now);
        }
    }

    /**
     * Point on the escape's jump path: time is clamped to 0..1, the horizontal travel is eased
     * out, and a sine hop is added. At u = 0 and u = 1 the point sits 1.0 above the endpoints; at
     * u = 0.5 it peaks 1.0 + 2.2 = 3.2 above the eased midpoint.
     */
    private static Vec3 flipPoint(LegionArts.Escape escape, double time) {
        double u = Mth.m_14008_(time, 0.0, 1.0);
        return escape.from.m_165921_(escape.to, ChampionArtTimeline.easeOut(u))
            .m_82520_(0.0, Math.sin(u * Math.PI) * 2.2 + 1.0, 0.0);
    }

    /**
     * Timeline from t = 0: a flame burst at the take-off point (0 to 12), a trail along the hop
     * while its tail is below 1 (until t = 13), then a smoke ring where it lands (9 to 23).
     */
    private static void escape(KingFxPainter painter, LegionArts.Escape escape, double now) {
        double t = now - escape.start;
        burst(painter, escape.from, t);
        // The head of the trail sweeps the path over 9 units and the tail follows 4 units behind.
        // At t = 6, a = 0.67 and b = -0.22 is floored to 0, so the trail covers u 0..0.67.
        double a = t / 9.0;
        double b = (t - 4.0) / 9.0;
        if (b < 1.0) {
            int pieces = 10;
            float bias = LegionArts.fade((t - 9.0) / 6.0);
            for (int i = 0; i < pieces; i++) {
                // Splits the visible span [max(0,b), min(1,a)] into ten equal sub-spans, so the
                // trail bends with the arc rather than running as one straight streak.
                double u0 = Mth.m_14139_((double) i / pieces, Math.max(0.0, b), Math.min(1.0, a));
                double u1 = Mth.m_14139_((double) (i + 1) / pieces, Math.max(0.0, b), Math.min(1.0, a));
                Vec3 p0 = flipPoint(escape, u0);
                Vec3 p1 = flipPoint(escape, u1);
                // Alpha climbs linearly along the pieces, zero at the tail and bias at the head,
                // so the trail tapers off behind the moving front. Each piece gets three stacked
                // streaks: wide amber, narrower gold and a thin core.
                float a0 = bias * i / pieces;
                float a1 = bias * (i + 1) / pieces;
                painter.streak(painter.glow, p0, p1, 0.6, AMBER, 0.3F * a0, 0.3F * a1);
                painter.streak(painter.glow, p0, p1, 0.2, GOLD, 0.55F * a0, 0.55F * a1);
                painter.streak(painter.glow, p0, p1, 0.05, CORE, 0.85F * a0, 0.85F * a1);
            }
        }

        // Smoke begins as the trail head arrives (t = 9) and runs for 14 units. The dust ring
        // opens over 8 units and the amber ring over 6.
        double smoke = t - 9.0;
        if (smoke >= 0.0 && smoke < 14.0) {
            Vec3 shape = escape.to.m_82520_(0.0, 0.05, 0.0);
            float bias = LegionArts.fade(smoke / 14.0);
            painter.ring(painter.soot, shape, 0.4 + 1.3 * ChampionArtTimeline.easeOut(smoke / 8.0), 0.8, DUST, 0.4F * bias, 32);
            painter.ring(painter.glow, shape, 0.3 + 1.1 * ChampionArtTimeline.easeOut(smoke / 6.0), 0.12, AMBER, 0.6F * bias, 32);
        }
    }

    /**
     * Ring flash with nine rising flame tongues, shown only while t is within 0..12. Outside that
     * window it returns before drawing.
     */
    private static void burst(KingFxPainter painter, Vec3 origin, double t) {
        double u = t / 12.0;
        if (u < 0.0 || u > 1.0) {
            return;
        }
        float bias = LegionArts.fade(u);
        // The radius opens from 0.35 to 1.7 along easeOut(u). Both rings and the flame roots use
        // it, so the flames move outward together with the ring.
        double spread = Mth.m_14139_(ChampionArtTimeline.easeOut(u), 0.35, 1.7);
        Vec3 shape = origin.m_82520_(0.0, 0.05, 0.0);
        painter.ring(painter.glow, shape, spread, 0.35, AMBER, 0.5F * bias, 40);
        painter.ring(painter.glow, shape, spread, 0.08, CORE, 0.8F * bias, 40);
        // Nine tongues 2π/9 apart, turned by 0.35 rad, rooted on a circle of 0.8 × spread.
        for (int i = 0; i < 9; i++) {
            double angle = i * 6.2831855F / 9.0F + 0.35;
            Vec3 tip = shape.m_82520_(Math.cos(angle) * spread * 0.8, 0.0, Math.sin(angle) * spread * 0.8);
            // i % 3 cycles the heights through 1.0, 1.25 and 1.5. All of them shrink to 30% as u
            // reaches 1.
            double reach = (1.0 + 0.25 * (i % 3)) * (1.0 - u * 0.7);
            Vec3 end = tip;
            // Five rising segments per tongue. The sideways sway grows with height u2, moves with
            // t, and is offset by i so tongues do not sway in step. Each segment starts where the
            // last one ended.
            for (int segment = 1; segment <= 5; segment++) {
                double u2 = segment / 5.0;
                double sway = Math.sin(u2 * 3.0 + t * 0.6 + i) * 0.12 * u2;
                Vec3 next = tip.m_82520_(Math.cos(angle + 1.3) * sway, u2 * reach, Math.sin(angle + 1.3) * sway);
                // Width narrows to 30% at the top. The lower two segments are gold and the rest
                // amber. The end alpha is bias × (1 − u2) × 0.8, so the top segment fades to zero
                // at its tip.
                painter.streak(painter.glow, end, next, 0.16 * (1.0 - u2 * 0.7), segment < 3 ? GOLD : AMBER,
                    bias * (float) (1.2 - u2) * 0.8F, bias * (float) (1.0 - u2) * 0.8F);
                end = next;
            }
        }
    }

    /**
     * One curved projectile per id, plus an impact burst. volley.last must have a slot for each
     * id: it keeps each target's last known chest point, so a shot still lands where its target
     * was last seen after the entity is gone or dead.
     */
    private static void volley(KingFxPainter painter, ClientLevel level, LegionArts.Volley volley, double now, float partial) {
        double t = now - volley.start;
        for (int i = 0; i < volley.ids.length; i++) {
            // Only a live entity refreshes its slot. A slot that was never filled stays null and
            // its projectile is skipped.
            Entity entity = level.m_6815_(volley.ids[i]);
            if (entity != null && entity.m_6084_()) {
                volley.last[i] = LegionArts.chest(entity, partial);
            }
            Vec3 target = volley.last[i];
            if (target == null) {
                continue;
            }
            // Fans the shots sideways around the centre. With 3 ids the offsets are -1.8, 0 and
            // +1.8; with 2 they are -0.9 and +0.9.
            double apart = (i - (volley.ids.length - 1) / 2.0) * 1.8;
            Vec3 run = target.m_82546_(volley.from);
            Vec3 side = new Vec3(-run.f_82481_, 0.0, run.f_82479_);
            // side is the horizontal normal of the run. If the run is almost vertical its squared
            // length is below 1e-4, so the zero vector is used: no sideways offset and no
            // normalisation of a near-zero vector.
            side = side.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : side.m_82541_();
            // Bézier control point: the chord midpoint, pushed out by the fan offset and lifted by
            // 1.2.
            Vec3 arc = volley.from.m_165921_(target, 0.5).m_82549_(side.m_82490_(apart)).m_82520_(0.0, 1.2, 0.0);
            // The head reaches the target after volley.flight units and the tail follows 2.2 units
            // later. The trail is drawn until the tail arrives, at t = flight + 2.2.
            double head = Mth.m_14008_(t / volley.flight, 0.0, 1.0);
            double tail = Mth.m_14008_((t - 2.2) / volley.flight, 0.0, 1.0);
            if (tail < 1.0) {
                int pieces = 9;
                Vec3 last = curve(volley.from, arc, target, tail);
                for (int k = 1; k <= pieces; k++) {
                    // Nine pieces between tail and head. Alpha ramps from 0 at the tail to full at
                    // the head, like the escape trail.
                    double u = Mth.m_14139_((double) k / pieces, tail, head);
                    Vec3 point = curve(volley.from, arc, target, u);
                    float a0 = (float) (k - 1) / pieces;
                    float a1 = (float) k / pieces;
                    painter.streak(painter.glow, last, point, 0.32, AMBER, 0.35F * a0, 0.35F * a1);
                    painter.streak(painter.glow, last, point, 0.07, CORE, 0.9F * a0, 0.9F * a1);
                    last = point;
                }
                // The glowing tip is shown only while the projectile is in flight.
                if (head < 1.0) {
                    Vec3 tip = curve(volley.from, arc, target, head);
                    LegionArts.spark(painter, tip, 0.35, CORE, 0.95F);
                    LegionArts.billboard(painter, painter.glow, tip, 0.45, GOLD, 0.45F, 0.0F, 12);
                }
            }

            // Impact starts when the head arrives and lasts 7 units. Six rays 60° apart are turned
            // by i radians, so shots landing on the same spot do not draw the same star.
            double burst = t - volley.flight;
            if (burst >= 0.0 && burst < 7.0) {
                float bias = LegionArts.fade(burst / 7.0);
                for (int ray = 0; ray < 6; ray++) {
                    double angle = ray * Math.PI / 3.0 + i;
                    double length = 0.25 + 0.75 * ChampionArtTimeline.easeOut(burst / 3.0);
                    LegionArts.line(painter, painter.glow, target, 0.0, 0.0,
                        Math.cos(angle) * length, Math.sin(angle) * length, 0.07,
                        ray % 2 == 0 ? CORE : GOLD, bias, 0.0F);
                }
                LegionArts.billboard(painter, painter.glow, target, 0.7, AMBER, 0.5F * bias, 0.0F, 16);
            }
        }
    }

    /**
     * Quadratic Bézier. At u = 0.5 it gives 0.25·from + 0.5·arc + 0.25·to, which is the chord
     * midpoint plus half the fan offset and 0.6 of lift.
     */
    private static Vec3 curve(Vec3 from, Vec3 arc, Vec3 to, double u) {
        return from.m_82490_((1.0 - u) * (1.0 - u))
            .m_82549_(arc.m_82490_(2.0 * (1.0 - u) * u))
            .m_82549_(to.m_82490_(u * u));
    }

    /**
     * Three layered phases: a guard stance around the living actor, a clash at the contact point
     * once a parry is recorded, and a coil-then-counter once counterAt is set.
     */
    private static void guard(KingFxPainter painter, ClientLevel level, LegionArts.Guard guard, double now, float partial) {
        Entity entity = level.m_6815_(guard.actor);
        double t = now - guard.start;
        // parryAt stays NaN until a parry happens. Once it is set, the stance stops drawing.
        boolean parried = !Double.isNaN(guard.parryAt);

        // The stance needs the actor to resolve to a LivingEntity for its body yaw. It fades in
        // over 3 units and out from 20 to 23.
        if (entity instanceof LivingEntity living && !parried && t < 23.0) {
            float bias = (float) ChampionArtTimeline.smooth(t / 3.0)
                * LegionArts.fade((t - 20.0) / 3.0);
            // Interpolates the old and current body yaw by partial, then converts degrees to
            // radians. front is the direction faced for that yaw, and side is perpendicular to it
            // on the ground.
            float yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_) * 0.017453292F;
            Vec3 front = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
            Vec3 side = new Vec3(Mth.m_14089_(yaw), 0.0, Mth.m_14031_(yaw));
            Vec3 hold = LegionArts.feet(entity, partial).m_82520_(0.0, 0.95, 0.0);
            // Crescent plane tilted mostly sideways: 0.45 up plus 0.9 side, normalised.
            Vec3 up = new Vec3(0.0, 1.0, 0.0).m_82490_(0.45).m_82549_(side.m_82490_(0.9)).m_82541_();
            // Pulses between 0.5 and 1.0.
            float shimmer = 0.75F + 0.25F * (float) Math.sin(now * 0.9);
            float ghost = 0.45F * bias * shimmer;
            BladeLight.crescent(painter, hold, front, up, 1.35, -1.0, 1.0, 0.12, 1.0, 0.0, ghost);
            // A glint runs along the crescent's arc from -1 to +1 rad, repeating every 1/0.12 ≈
            // 8.3 units of now. Its brightness is sin(loop·π), so it is dark at both ends of the
            // arc.
            double loop = now * 0.12 % 1.0;
            double around = -1.0 + 2.0 * loop;
            Vec3 glint = hold.m_82549_(front.m_82490_(1.35 * Math.cos(around)))
                .m_82549_(up.m_82490_(1.35 * Math.sin(around)));
            LegionArts.spark(painter, glint, 0.22, BladeLight.EDGE, 0.9F * bias * (float) Math.sin(loop * Math.PI));
            Vec3 low = LegionArts.feet(entity, partial).m_82520_(0.0, 0.05, 0.0);
            double heading = Math.atan2(front.f_82481_, front.f_82479_);
            // Floor arc of radius 1.7, centred on the facing heading and spanning ±1 rad, with a
            // thin core line and a wide amber glow.
            painter.arc(painter.glow, low, 1.7, 0.08, heading - 1.0, heading + 1.0, CORE, 0.55F * bias * shimmer, 18);
            painter.arc(painter.glow, low, 1.7, 0.5, heading - 1.0, heading + 1.0, AMBER, 0.2F * bias * shimmer, 18);
        }

        if (parried && guard.contact != null) {
            clash(painter, guard, now - guard.parryAt);
        }
        if (!Double.isNaN(guard.counterAt) && guard.origin != null && guard.facing != null) {
            // The first 12 units after counterAt draw the coil, timed from counterAt. After that
            // the counter draws, with c restarting at 0.
            double c = now - guard.counterAt - 12.0;
            if (c < 0.0) {
                coil(painter, guard, c + 12.0, level.m_6815_(guard.actor), partial);
            } else {
                counter(painter, guard, c);
            }
        }
    }

    /**
     * Parry flash at the contact point, drawn for 12 units after the parry.
     */
    private static void clash(KingFxPainter painter, LegionArts.Guard guard, double t) {
        if (t > 12.0) {
            return;
        }
        Vec3 point = guard.contact;

        // The flash shrinks from 1.6 to 0.6 over its first 4 units.
        if (t < 4.0) {
            LegionArts.billboard(painter, painter.glow, point, 1.6 - 0.25 * t, BladeLight.EDGE, 0.9F * LegionArts.fade(t / 4.0), 0.0F, 24);
        }
        float bias = LegionArts.fade(t / 9.0);
        double spread = 0.4 + 1.1 * ChampionArtTimeline.easeOut(t / 2.0);
        // Two slashes at -45° and +45°, both turned by 0.15 rad, laid in the plane of
        // LegionArts.right and LegionArts.up, so they form a skewed X.
        for (int diagonal = -1; diagonal <= 1; diagonal += 2) {
            double lean = diagonal * Math.PI / 4.0 + 0.15;
            Vec3 sweep = LegionArts.right.m_82490_(Math.cos(lean)).m_82549_(LegionArts.up.m_82490_(Math.sin(lean)));
            BladeLight.slash(painter, point, sweep, spread, bias);
        }

        LegionArts.halo(painter, painter.glow, point, 0.3 + 1.6 * ChampionArtTimeline.easeOut(t / 6.0),
            0.18, 0.0, (float) Math.PI * 2.0F, BladeLight.BODY, 0.7F * LegionArts.fade(t / 7.0), 40);
        BladeLight.sparks(painter, point, 17, 22, 0.32, t, 11.0);
    }

    /**
     * Wind-up before the counter: two rings shrink toward the anchor while 14 motes stream inward
     * to a point behind the actor.
     */
    private static void coil(KingFxPainter painter, LegionArts.Guard guard, double t, Entity entity, float partial) {
        // Follows the actor's feet while it resolves. Otherwise it falls back to the stored
        // origin.
        Vec3 anchor = entity != null ? LegionArts.feet(entity, partial) : guard.origin;
        float gather = (float) ChampionArtTimeline.smooth(t / 12.0);
        Vec3 floor = anchor.m_82520_(0.0, 0.05, 0.0);
        // gather runs 0 to 1 over the 12-unit coil. It shrinks the gold ring from 2.6 to 0.8 and
        // the dust ring from 2.2 to 0.7, and brightens both.
        painter.ring(painter.glow, floor, 2.6 - 1.8 * gather, 0.06, GOLD, 0.55F * gather, 40);
        painter.ring(painter.soot, floor, 2.2 - 1.5 * gather, 0.5, DUST, 0.25F * gather, 32);
        // The gathering centre is 0.8 up and 0.6 behind the anchor, against the horizontal facing.
        Vec3 centre = anchor.m_82520_(0.0, 0.8, 0.0).m_82546_(new Vec3(guard.facing.f_82479_, 0.0, guard.facing.f_82481_).m_82541_().m_82490_(0.6));
        for (int i = 0; i < 14; i++) {
            // Each mote cycles rim to centre every 1/0.06 ≈ 16.7 units. Separate hash inputs (400,
            // 410, 420) give each mote its own phase, angle and height.
            double u = (t * 0.06 + LegionArts.hash(i + 400)) % 1.0;
            double angle = LegionArts.hash(i + 410) * 6.2831855F;
            Vec3 rim = centre.m_82520_(Math.cos(angle) * 2.2, (LegionArts.hash(i + 420) - 0.3) * 1.6, Math.sin(angle) * 2.2);
            Vec3 position = rim.m_165921_(centre, ChampionArtTimeline.smooth(u));
            // The tail lags 0.12 behind in u, giving a short streak. Its alpha is sin(u·π), so
            // motes are invisible at both the rim and the centre.
            Vec3 previous = rim.m_165921_(centre, ChampionArtTimeline.smooth(Math.max(0.0, u - 0.12)));
            painter.streak(painter.glow, previous, position, 0.04, CORE, 0.0F, gather * (float) Math.sin(u * Math.PI));
        }
        LegionArts.billboard(painter, painter.glow, centre, 0.3 + 0.5 * gather, GOLD, 0.35F * gather, 0.0F, 16);
    }

    /**
     * Counter strike, drawn for 19 units: trailing pillars, two crescents, a half-circle curtain,
     * a ground scar along ChampionArtTimeline.counterPoint, and dust rings.
     */
    private static void counter(KingFxPainter painter, LegionArts.Guard guard, double t) {
        if (t > 19.0) {
            return;
        }
        Vec3 front = new Vec3(guard.facing.f_82479_, 0.0, guard.facing.f_82481_).m_82541_();
        // guard.side scales the perpendicular, so its sign picks which side of front the strike
        // sweeps through.
        Vec3 side = new Vec3(-front.f_82481_ * guard.side, 0.0, front.f_82479_ * guard.side);
        // The crescents and curtain are centred 3.5 behind the origin, against the facing.
        Vec3 hit = guard.origin.m_82546_(front.m_82490_(3.5));
        double bloom = ChampionArtTimeline.easeOut(t / 3.0);
        double ink = ChampionArtTimeline.smooth((t - 4.0) / 11.0);
        // bloom opens the shapes over 3 units. ink runs from t = 4 to 15. bias fades from t = 5 to
        // 15, before the 19-unit cut-off.
        float bias = LegionArts.fade((t - 3.0 - 2.0) / 10.0);

        if (t < 2.0) {
            LegionArts.billboard(painter, painter.glow, guard.origin.m_82520_(0.0, 0.9, 0.0), 2.2, CORE, 0.7F * LegionArts.fade(t / 2.0), 0.0F, 24);
        }

        for (int i = 0; i < 4; i++) {
            // Four pillars at fractions 0, 1/3, 2/3 and 1 of the counter path; these spread out
            // over the first 3 units.
            double reveal = i / 3.0 * Math.min(1.0, t / 3.0);
            double[] cross = ChampionArtTimeline.counterPoint(guard.origin.f_82479_, guard.origin.f_82481_, front.f_82479_, front.f_82481_, guard.side, reveal);
            Vec3 pillar = new Vec3(cross[0], guard.origin.f_82480_, cross[1]);
            // Later pillars start fading 0.6 units later each but start dimmer: 0.55, 0.45, 0.35,
            // 0.25. Pillars at or below 0.01 are skipped.
            float remaining = LegionArts.fade((t - i * 0.6) / 7.0) * (0.55F - i * 0.1F);
            if (remaining <= 0.01F) {
                continue;
            }
            painter.wall(painter.glow, pillar, 0.32, 1.2 - 0.2 * i, AMBER, 0.25F * remaining, 0.0F, 12);
            painter.streak(painter.glow, pillar.m_82520_(0.0, 0.1, 0.0), pillar.m_82520_(0.0, 1.3 - 0.2 * i, 0.0),
                0.5, GOLD, 0.6F * remaining, 0.1F * remaining);
        }

        Vec3 plane = hit.m_82520_(0.0, 0.55, 0.0);
        Vec3 top = side.m_82520_(0.0, 0.32, 0.0).m_82541_();
        Vec3 forward = front.m_82520_(0.0, 0.32, 0.0).m_82541_();
        // Half-circle crescent (0..π) of radius 5.1, with its plane tilted up by 0.32 on both
        // axes.
        BladeLight.crescent(painter, plane, forward, top, 5.1, 0.0, Math.PI, 1.3, bloom, ink, bias);
        // Second, fainter crescent 0.4 higher, with a smaller radius and a slightly narrower span
        // than 0..π.
        BladeLight.crescent(painter, plane.m_82520_(0.0, 0.4, 0.0), front, side, 4.65, 0.12, 2.9845130209103035, 0.5, bloom * 0.97, ink, 0.5F * bias);

        int facets = 12;
        Vec3[] floor = new Vec3[facets + 1];
        Vec3[] roof = new Vec3[facets + 1];
        // Thirteen points on a half circle of radius 4.95 around hit. Angle 0 lies 1.45 ahead of
        // the origin. The roof is 1.05 high at the ends and 1.3 at angle π/2. floor and roof must
        // stay the same length for curtain.
        for (int i = 0; i <= facets; i++) {
            double angle = Math.PI * i / facets;
            Vec3 base = hit.m_82549_(front.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82490_(4.95));
            floor[i] = base.m_82520_(0.0, 0.15, 0.0);
            roof[i] = base.m_82520_(0.0, 1.05 + 0.25 * Math.sin(angle), 0.0);
        }
        BladeLight.curtain(painter, floor, roof, bloom, ink, 0.8F * bias);

        int cuts = 16;
        Vec3 groundA = null;
        Vec3 groundB = null;
        // Seventeen samples of the counter path up to bloom. Strips join each sample to the one
        // before it, so the first pass only stores its points.
        for (int i = 0; i <= cuts; i++) {
            double reveal = Mth.m_14139_((double) i / cuts, 0.0, bloom);
            double[] cross = ChampionArtTimeline.counterPoint(guard.origin.f_82479_, guard.origin.f_82481_, front.f_82479_, front.f_82481_, guard.side, reveal);
            Vec3 pillar = new Vec3(cross[0], guard.origin.f_82480_ + 0.05, cross[1]);
            // roofPoint is pulled 0.55 horizontally toward hit. The y difference is zeroed before
            // normalising.
            Vec3 roofPoint = pillar.m_82549_(pillar.m_82492_(hit.f_82479_, pillar.f_82480_, hit.f_82481_)
                .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(-0.55));
            if (groundA != null) {
                // Each later segment starts fading up to 3 units later, which sweeps the scar's
                // fade along the path.
                float stroke = LegionArts.fade((t - (double) (i * 3) / cuts) / 26.0);
                painter.strip(painter.soot, groundA, pillar, 1.0, 1.0, DUST, 0.3F * stroke, 0.3F * stroke);
                painter.strip(painter.glow, groundB, roofPoint, 0.04, 0.04, GOLD, 0.45F * stroke, 0.45F * stroke);
            }
            groundA = pillar;
            groundB = roofPoint;
        }

        if (t < 14.0) {
            float fade = LegionArts.fade(t / 14.0);
            painter.ring(painter.soot, guard.origin.m_82520_(0.0, 0.05, 0.0),
                0.4 + 1.6 * ChampionArtTimeline.easeOut(t / 5.0), 1.0, DUST, 0.45F * fade, 28);
            painter.ring(painter.glow, guard.origin.m_82520_(0.0, 0.05, 0.0),
                0.4 + 2.0 * ChampionArtTimeline.easeOut(t / 4.0), 0.1, CORE, 0.6F * fade, 32);
        }

        double settle = t - 3.0;
        // After the loop, groundA holds the farthest sampled path point. A dust ring and sparks
        // settle there from t = 3 to 19.
        if (settle >= 0.0 && settle < 16.0 && groundA != null) {
            float fade = LegionArts.fade(settle / 16.0);
            painter.ring(painter.soot, groundA, 0.3 + 1.6 * ChampionArtTimeline.easeOut(settle / 8.0), 1.0, DUST, 0.4F * fade, 28);
            BladeLight.sparks(painter, groundA.m_82520_(0.0, 0.2, 0.0), 41, 10, 0.18, settle, 10.0);
        }
    }

    /**
     * Telegraphed lane from from to to, then, once dashAt is set, a leap, trailing slashes, a
     * final strike and a lingering ground scar.
     */
    private static void shadow(KingFxPainter painter, LegionArts.Shadow shadow, double now) {
        if (shadow.from == null || shadow.to == null) {
            return;
        }
        double t = now - shadow.start;
        Vec3 track = shadow.to.m_82546_(shadow.from);
        // Only horizontal distance counts. Lanes shorter than 0.5 draw nothing, which also keeps
        // the later division by gap away from near-zero values.
        double gap = Math.sqrt(track.f_82479_ * track.f_82479_ + track.f_82481_ * track.f_82481_);
        if (gap < 0.5) {
            return;
        }
        Vec3 ahead = new Vec3(track.f_82479_ / gap, 0.0, track.f_82481_ / gap);
        Vec3 side = new Vec3(-ahead.f_82481_, 0.0, ahead.f_82479_);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        boolean leaped = !Double.isNaN(shadow.dashAt);
        // Before a dash, since is -1 and phase stays 1. After the dash, phase fades the lane out
        // over 4 units.
        double since = leaped ? now - shadow.dashAt : -1.0;
        float aura = (float) ChampionArtTimeline.smooth(t / 3.0);
        float phase = leaped ? LegionArts.fade(since / 4.0) : 1.0F;
        // lockedAt brightens the core line and chevrons over 2 units. It stays 0 while lockedAt is
        // unset.
        float frost = Double.isNaN(shadow.lockedAt) ? 0.0F
            : (float) ChampionArtTimeline.smooth((now - shadow.lockedAt) / 2.0);

        // Lane: an amber band, a core line, two gold rails 1.6 to each side, and six chevrons.
        float life = aura * phase;
        if (life > 0.01F) {
            Vec3 a = shadow.from.m_82520_(0.0, 0.05, 0.0);
            Vec3 b = shadow.to.m_82520_(0.0, 0.05, 0.0);
            painter.strip(painter.glow, a, b, 0.5, 0.5, AMBER, 0.1F * life, 0.22F * life);
            painter.strip(painter.glow, a, b, 0.06, 0.06, CORE, (0.3F + 0.5F * frost) * life, (0.4F + 0.5F * frost) * life);
            for (int edge = -1; edge <= 1; edge += 2) {
                Vec3 rail = side.m_82490_(1.6 * edge);
                painter.strip(painter.glow, a.m_82549_(rail), b.m_82549_(rail), 0.05, 0.05, GOLD, 0.35F * life, 0.1F * life);
            }
            for (int i = 0; i < 6; i++) {
                // Chevrons are spaced 1/6 apart and loop along the lane every 10 units. sin(u·π)
                // hides each one at both ends.
                double u = (t * 0.1 + i / 6.0) % 1.0;
                Vec3 pad = a.m_165921_(b, u);
                // Both arms meet 0.4 ahead of the pad, so each chevron points toward to.
                Vec3 spike = pad.m_82549_(ahead.m_82490_(0.4));
                float bias = life * (float) Math.sin(u * Math.PI) * (0.35F + 0.55F * frost);
                painter.strip(painter.glow, pad.m_82549_(side.m_82490_(0.45)), spike, 0.07, 0.07, CORE, bias, bias);
                painter.strip(painter.glow, pad.m_82549_(side.m_82490_(-0.45)), spike, 0.07, 0.07, CORE, bias, bias);
            }
        }
        if (!leaped) {
            return;
        }

        // The leap takes 6 units. smoke counts time after arrival. head rides 0.9 above the eased
        // lane position. trail starts 1.5 units after the dash and catches up over 9, capped by
        // min so it never passes head.
        double leap = Mth.m_14008_(since / 6.0, 0.0, 1.0);
        double smoke = Math.max(0.0, since - 6.0);
        Vec3 drop = new Vec3(0.0, 0.9, 0.0);
        Vec3 head = shadow.from.m_165921_(shadow.to, ChampionArtTimeline.easeOut(leap)).m_82549_(drop);
        Vec3 trail = shadow.from.m_165921_(shadow.to, ChampionArtTimeline.easeOut(Math.min(leap, ChampionArtTimeline.smooth(Math.max(0.0, (since - 1.5) / 9.0))))).m_82549_(drop);
        float ink = LegionArts.fade(smoke / 10.0);
        painter.streak(painter.glow, trail, head, 1.4, HAZE, 0.0F, 0.3F * ink);
        painter.streak(painter.glow, trail, head, 0.55, GOLD, 0.1F * ink, 0.75F * ink);
        painter.streak(painter.glow, trail, head, 0.14, CORE, 0.2F * ink, 1.0F * ink);

        // Twelve wind streaks on an ellipse around the leap line. Each lags by its own hashed
        // delay and spans 0.35 of leap progress.
        for (int i = 0; i < 12; i++) {
            double spin = LegionArts.hash(i + 70) * 6.2831855F;
            double gust = 0.5 + LegionArts.hash(i + 90) * 1.0;
            Vec3 offset = side.m_82490_(Math.cos(spin) * gust).m_82549_(up.m_82490_(Math.sin(spin) * gust * 0.8));
            double delay = LegionArts.hash(i + 110) * 0.35;
            Vec3 at = shadow.from.m_165921_(shadow.to, ChampionArtTimeline.easeOut(Math.max(0.0, leap - 0.35 - delay))).m_82549_(drop).m_82549_(offset);
            Vec3 behind = shadow.from.m_165921_(shadow.to, ChampionArtTimeline.easeOut(Math.max(0.0, leap - delay))).m_82549_(drop).m_82549_(offset);
            float bias = ink * 0.5F * (0.5F + 0.5F * (float) Math.sin(now * 2.7 + i));
            painter.streak(painter.glow, at, behind, 0.035, CORE, 0.0F, bias);
        }

        float haunt = (float) ChampionArtTimeline.smooth(since / 0.8) * LegionArts.fade(smoke / 3.0);
        // The spirit's trail argument grows from 2.0 by 1.3 per unit, capped at 6.8 (reached near
        // since ≈ 3.7).
        double scale = 2.0 + Math.min(4.8, since * 1.3);
        spirit(painter, head, ahead, 1.7, scale, haunt);

        // Forty-six crescent slashes, each shown for 6 units. Indices below 14 spawn evenly over
        // the 6-unit leap; the rest spawn every 0.375 after it (i = 45 at 17.625), each with up to
        // 0.5 of hashed jitter.
        for (int i = 0; i < 46; i++) {
            double delay = i < 14 ? i * (6.0 / 14.0) : 6.0 + (i - 14) * 0.375;
            delay += LegionArts.hash(i + 3) * 0.5;
            double local = since - delay;
            if (local < 0.0 || local > 6.0) {
                continue;
            }
            // site equals the head's eased progress at the spawn time, so the first 14 slashes
            // appear where the fox head was. Later ones land at hashed points anywhere behind
            // that.
            double site = ChampionArtTimeline.easeOut(Math.min(1.0, delay / 6.0));
            double u = i < 14 ? site : LegionArts.hash(i * 7 + 1) * site;
            double tilt = (LegionArts.hash(i + 31) - 0.5) * 3.0;
            Vec3 normal = up.m_82490_(Math.cos(tilt)).m_82549_(side.m_82490_(Math.sin(tilt)));
            double scaleR = 1.3 + LegionArts.hash(i + 41) * 1.2;
            // The centre is moved back along the slash normal by 0.6 of its radius, so the arc
            // passes near the lane instead of circling it.
            Vec3 cast = shadow.from.m_165921_(shadow.to, u).m_82520_(0.0, 1.0 + (LegionArts.hash(i + 51) - 0.5) * 0.8, 0.0).m_82546_(normal.m_82490_(scaleR * 0.6));
            // Even indices cut forward and odd ones backward.
            Vec3 heft = i % 2 == 0 ? ahead : ahead.m_82490_(-1.0);
            double grip = -0.95 - LegionArts.hash(i + 61) * 0.5;
            double bite = 2.0 + LegionArts.hash(i + 63) * 0.9;
            double bloom = ChampionArtTimeline.easeOut(local / 1.0);
            // Each slash grows over 1 unit, inks from 1.4 to 4.6, and fades from 2.2 to 6.0,
            // matching its 6-unit window.
            double take = ChampionArtTimeline.smooth((local - 1.4) / 3.2);
            float vanish = LegionArts.fade((local - 2.2) / 3.8);
            BladeLight.crescent(painter, cast, heft, normal, scaleR, grip, grip + bite, 0.38 + 0.22 * LegionArts.hash(i + 67), bloom, take, vanish);
            // Point 55% of the way along the slash arc. It carries a flash for 2.5 units and
            // sparks for 4 units.
            Vec3 stroke = cast.m_82549_(heft.m_82490_(scaleR * Math.cos(grip + bite * 0.55)))
                .m_82549_(normal.m_82490_(scaleR * Math.sin(grip + bite * 0.55)));
            if (local < 2.5) {
                LegionArts.billboard(painter, painter.glow, stroke, 0.55, CORE, 0.55F * LegionArts.fade(local / 2.5), 0.0F, 12);
            }
            if (local < 4.0) {
                BladeLight.sparks(painter, stroke, 300 + i * 13, 6, 0.24, local, 5.0);
            }
        }

        // Twenty straight slashes, starting at 1.0 and then about every 0.8 units. Each lives 4
        // units and is placed within the head's progress at its spawn.
        for (int i = 0; i < 20; i++) {
            double delay = 1.0 + i * 0.8 + LegionArts.hash(i + 200) * 0.4;
            double local = since - delay;
            if (local < 0.0 || local > 4.0) {
                continue;
            }
            double site = ChampionArtTimeline.easeOut(Math.min(1.0, delay / 6.0));
            double u = LegionArts.hash(i + 210) * site;
            double tilt = (LegionArts.hash(i + 220) - 0.5) * 2.4;
            Vec3 grain = ahead.m_82490_(Math.cos(tilt) * 0.4).m_82549_(side.m_82490_(Math.cos(tilt))).m_82549_(up.m_82490_(Math.sin(tilt))).m_82541_();
            BladeLight.slash(painter, shadow.from.m_165921_(shadow.to, u).m_82520_(0.0, 0.9 + (LegionArts.hash(i + 230) - 0.5) * 0.9, 0.0), grain, (1.6 + LegionArts.hash(i + 240) * 1.4) * ChampionArtTimeline.easeOut(local / 0.8), LegionArts.fade((local - 0.5) / 3.5));
        }

        // The final strike starts 1 unit after arrival (since = 7) and lasts 12. Its crescent
        // faces back toward from, 1.0 above to.
        double strike = (since - 6.0) - 1.0;
        if (strike >= 0.0 && strike < 12.0) {
            Vec3 hit = shadow.to.m_82520_(0.0, 1.0, 0.0);
            Vec3 topplane = side.m_82520_(0.0, 0.35, 0.0).m_82541_();
            BladeLight.crescent(painter, hit, ahead.m_82490_(-1.0), topplane, 2.8, -1.25, 1.45, 0.8,
                ChampionArtTimeline.easeOut(strike / 1.6), ChampionArtTimeline.smooth((strike - 2.0) / 6.0), LegionArts.fade((strike - 4.0) / 8.0));
            if (strike < 4.0) {
                LegionArts.billboard(painter, painter.glow, hit, 1.8, CORE, 0.6F * LegionArts.fade(strike / 4.0), 0.0F, 20);
            }
            BladeLight.sparks(painter, hit, 777, 16, 0.3, strike, 9.0);
        }

        // Ground scar for 40 units after arrival. The gold line's alpha is multiplied by a second
        // fade over 20, so it dims faster than the dust.
        if (smoke > 0.0 && smoke < 40.0) {
            ink = LegionArts.fade(smoke / 40.0);
            Vec3 a = shadow.from.m_82520_(0.0, 0.05, 0.0);
            Vec3 b = shadow.to.m_82520_(0.0, 0.05, 0.0);
            painter.strip(painter.soot, a, b, 0.9, 0.9, DUST, 0.35F * ink, 0.35F * ink);
            painter.strip(painter.glow, a, b, 0.035, 0.035, GOLD, 0.5F * ink * LegionArts.fade(smoke / 20.0), 0.5F * ink * LegionArts.fade(smoke / 20.0));
        }
    }

    /**
     * Draws SpiritFoxAmbushGeometry triangles in a frame built from nose. It skips the work when
     * strength is at or below 0.01.
     */
    private static void spirit(KingFxPainter painter, Vec3 snout, Vec3 nose, double size, double trail, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        // across is horizontal and perpendicular to nose. If nose is vertical, the cross product
        // is nearly zero, so the x axis is used instead. lift completes the frame.
        Vec3 rawAcross = nose.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Vec3 across = rawAcross.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : rawAcross.m_82541_();
        Vec3 lift = across.m_82537_(nose).m_82541_();
        SpiritFoxAmbushGeometry.emit(trail, (x, y, z, rgb, alpha) -> {
            // Splits packed 0xRRGGBB into three 0..1 floats.
            float[] colour = {((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F};
            float glow = (float) alpha * strength;
            Vec3 a = fox(snout, nose, lift, across, x, size);
            Vec3 b = fox(snout, nose, lift, across, y, size);
            Vec3 c = fox(snout, nose, lift, across, z, size);
            // Each triangle is sent as four vertices, with c repeated.
            painter.vertex(painter.glow, a, colour, glow);
            painter.vertex(painter.glow, b, colour, glow);
            painter.vertex(painter.glow, c, colour, glow);
            painter.vertex(painter.glow, c, colour, glow);
        });
    }

    /**
     * Maps a local point into world space, scaled by scale, with snout as origin: x runs along
     * front, y along lift and z along side.
     */
    private static Vec3 fox(Vec3 snout, Vec3 front, Vec3 lift, Vec3 side, SpiritFoxAmbushGeometry.Point p, double scale) {
        return snout.m_82549_(front.m_82490_(p.x() * scale)).m_82549_(lift.m_82490_(p.y() * scale))
            .m_82549_(side.m_82490_(p.z() * scale));
    }
}
