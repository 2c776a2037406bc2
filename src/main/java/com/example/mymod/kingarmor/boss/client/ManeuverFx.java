/*
 * Builds the client-side visuals for legion maneuvers from state records kept in static lists on
 * LegionArts, drawing them through a shared KingFxPainter. Each per-maneuver method works out
 * elapsed time from the record's stored timestamps, and NaN timestamps mark phases that have not
 * started yet. Most methods return early once the effect has outlived its window. Entity ids are
 * resolved against the client level on every call, with stored positions used as fallbacks when an
 * entity is absent. The painter's glow and soot layers take additive light and darkening dust
 * respectively.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects for the legion maneuvers tracked in {@link LegionArts}: wheel, swap, sweep,
 * hook, zig, triumph, intercept, taunt and snipe.
 */
final class ManeuverFx {

    /**
     * Palette aliases shared with the other effect painters, so maneuvers match the colours of
     * their related arts; IRON is the only colour defined here and is used for the hook chain
     * links.
     */
    private static final float[] SILVER = MoonCourtFx.SILVER;
    private static final float[] MOONLIGHT = MoonCourtFx.MOONLIGHT;
    private static final float[] DEEP = MoonCourtFx.DEEP;
    private static final float[] PALE = MoonCourtFx.PALE_VIOLET;
    private static final float[] EMBER = KingFxPainter.EMBER;
    private static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
    private static final float[] WHITE_GOLD = KingFxPainter.WHITE_GOLD;
    private static final float[] DUST = KingFxPainter.DUST;
    private static final float[] SCORCH = KingFxPainter.SCORCH;
    private static final float[] IRON = {0.55f, 0.52f, 0.50f};
    private static final float[] FOX_CORE = FoxArtsFx.CORE;
    private static final float[] FOX_AMBER = FoxArtsFx.AMBER;

    private ManeuverFx() {
    }

    /**
     * Runs once per call over every live record of each kind. The loop order fixes the order in
     * which effects are submitted to the painter. The value now is the time base that all record
     * timestamps are compared against, and partial interpolates entity positions between updates.
     */
    static void draw(KingFxPainter p, ClientLevel level, double now, float partial) {
        for (LegionArts.Wheel e : LegionArts.WHEELS) wheel(p, level, e, now, partial);
        for (LegionArts.Swap e : LegionArts.SWAPS) swap(p, e, now);
        for (LegionArts.Sweep e : LegionArts.SWEEPS) sweep(p, e, now);
        for (LegionArts.Hook e : LegionArts.HOOKS) hook(p, level, e, now, partial);
        for (LegionArts.Zig e : LegionArts.ZIGS) zig(p, e, now);
        for (LegionArts.Triumph e : LegionArts.TRIUMPHS) triumph(p, level, e, now, partial);
        for (LegionArts.Intercept e : LegionArts.INTERCEPTS) intercept(p, level, e, now, partial);
        for (LegionArts.Taunt e : LegionArts.TAUNTS) taunt(p, level, e, now, partial);
        for (LegionArts.Snipe e : LegionArts.SNIPES) snipe(p, level, e, now, partial);
    }

    private static void snipe(KingFxPainter p, ClientLevel level, LegionArts.Snipe e,
                              double now, float partial) {
        // The actor can be missing from the client level, so every actor-based part below checks
        // for null and is skipped rather than failing.
        Entity actor = level.m_6815_(e.actor);
        // Stance: rings at the feet until the snipe ends
        if (actor != null && Double.isNaN(e.endAt)) {
            Vec3 feet = LegionArts.feet(actor, partial).m_82520_(0.0, 0.06, 0.0);
            // Stance rings fade in over about 6 time units after stanceAt, and the inner ring also
            // pulses with a sine of now.
            float pose = (float) ChampionArtTimeline.smooth((now - e.stanceAt) / 6.0);
            p.ring(p.glow, feet, 1.10, 0.08, FOX_AMBER, 0.45f * pose, 32);
            p.ring(p.glow, feet, 0.7, 0.04, FOX_CORE, 0.35f * pose * (0.7f + 0.3f * (float) Math.sin(now * 0.3)), 24);
        }
        // Aiming: the line from the eyes to the target thickens over the draw time
        Entity struck = e.aimTarget >= 0 ? level.m_6815_(e.aimTarget) : null;
        // The aim line needs an aim time, a live actor and a resolvable target; an aimTarget below
        // zero means no target, so the lookup is skipped.
        if (actor != null && !Double.isNaN(e.aimAt) && struck != null) {
            // The draw progress is clamped to 0..1, e.g. draw = 20 and 15 units after aimAt gives
            // aim = 0.75, so the line width is 0.05 + 0.03 * 0.75 = 0.0725.
            double aim = Mth.m_14008_((now - e.aimAt) / e.draw, 0.0, 1.0);
            Vec3 eyes = actor.m_20299_(partial);
            // The aim point sits at 55% of the target's height, roughly at its chest, not at its
            // feet.
            Vec3 target = struck.m_20318_(partial).m_82520_(0.0, struck.m_20206_() * 0.55, 0.0);
            p.streak(p.glow, eyes, target, 0.05 + 0.03 * aim, FOX_AMBER,
                    (float) (0.12 + 0.45 * aim), (float) (0.05 + 0.35 * aim));
            if (aim > 0.7) {
                // Near full draw: a bright core line and a spinning, tightening reticle around the target
                float tw = (float) ((aim - 0.7) / 0.3);
                p.streak(p.glow, eyes, target, 0.02, FOX_CORE, 0.8f * tw, 0.5f * tw);
                Vec3 across = new Vec3(0, 1, 0);
                // The reticle plane is spanned by world up and the horizontal perpendicular of the
                // eye-to-target direction, so it faces the shooter.
                Vec3 side = flat(target.m_82546_(eyes));
                Vec3 side2 = new Vec3(-side.f_82481_, 0.0, side.f_82479_);
                double mr = 1.2 - 0.8 * tw;
                for (int k = 0; k < 4; k++) {
                    // Four arcs sit a quarter turn apart, each spanning 0.9 rad, so gaps remain
                    // between them while the whole set rotates with now.
                    double a1 = now * 0.1 + k * Math.PI / 2.0;
                    double a2 = a1 + 0.9;
                    Vec3 s1 = target.m_82549_(side2.m_82490_(Math.cos(a1) * mr)).m_82549_(across.m_82490_(Math.sin(a1) * mr));
                    Vec3 s2 = target.m_82549_(side2.m_82490_(Math.cos(a2) * mr)).m_82549_(across.m_82490_(Math.sin(a2) * mr));
                    p.streak(p.glow, s1, s2, 0.05, FOX_CORE, 0.8f * tw, 0.8f * tw);
                }
            }
        }
        // Loosed shot: a tracer head with a tail runs from looseFrom to looseTo over a fading trail line
        if (!Double.isNaN(e.looseAt) && e.looseFrom != null && e.looseTo != null) {
            double t = now - e.looseAt;
            // The shot effect has a fixed 16-unit lifetime after looseAt; this return also ends
            // the method.
            if (t > 16) return;
            // The head travels the full path in 3 units, and the tail starts 2 units later and
            // also takes 3, so the tracer spans at most about a third of the path and is gone by t
            // = 5.
            double fly = Mth.m_14008_(t / 3.0, 0.0, 1.0);
            double tailFly = Mth.m_14008_((t - 2.0) / 3.0, 0.0, 1.0);
            if (tailFly < 1.0) {
                Vec3 head = e.looseFrom.m_165921_(e.looseTo, fly);
                Vec3 tail = e.looseFrom.m_165921_(e.looseTo, tailFly);
                p.streak(p.glow, tail, head, 0.35, FOX_AMBER, 0.10f, 0.50f);
                p.streak(p.glow, tail, head, 0.09, FOX_CORE, 0.20f, 1.00f);
                // The head spark is only drawn while the head is still travelling.
                if (fly < 1.0) LegionArts.spark(p, head, 0.35, FOX_CORE, 0.95f);
            }
            p.streak(p.glow, e.looseFrom, e.looseTo, 0.04, FOX_AMBER,
                    0.4f * LegionArts.fade(t / 12.0), 0.4f * LegionArts.fade(t / 12.0));
            // Impact at the end point
            double impact = t - 3.0;
            // Impact starts when the head arrives at t = 3. It keeps a flash for 4 units and a
            // spreading full-circle halo for 10.
            if (impact >= 0.0 && impact < 10.0) {
                if (impact < 4.0) LegionArts.billboard(p, p.glow, e.looseTo, 1.1 - 0.2 * impact, FOX_CORE,
                        0.85f * LegionArts.fade(impact / 4.0), 0.0f, 18);
                LegionArts.halo(p, p.glow, e.looseTo, 0.2 + 0.9 * ChampionArtTimeline.easeOut(impact / 5.0),
                        0.12, 0.0, 6.2831854820251465, FOX_AMBER, 0.7f * LegionArts.fade(impact / 8.0), 28);
            }
        }
    }

    private static void intercept(KingFxPainter p, ClientLevel level, LegionArts.Intercept e,
                                  double now, float partial) {
        double t = now - e.start;
        // Both endpoints are needed because the direction and the sweep interpolate between them;
        // after 26 units nothing is drawn.
        if (t > 26.0 || e.from == null || e.to == null) return;
        // Only the horizontal direction is used, which orients the impact fan and offsets the
        // flash ahead of the target.
        Vec3 dir = flat(e.to.m_82546_(e.from));
        // The strike: dust strip and gold streak running from the start to the target
        double sw = Math.min(1.0, t / 4.0);
        // Ease-out of the 4-unit strike, 1 - (1 - x)^2. For example t = 2 gives x = 0.5 and sw =
        // 0.75, so the streak front is three quarters of the way to the target.
        sw = 1.0 - (1.0 - sw) * (1.0 - sw);
        Vec3 sa = e.from.m_165921_(e.to, sw);
        float vis = LegionArts.fade((t - 4.0) / 12.0);
        p.strip(p.soot, e.from.m_82520_(0.0, 0.07, 0.0), sa.m_82520_(0.0, 0.07, 0.0),
                1.4, 1.0, DUST, 0.15f * vis, 0.4f * vis);
        p.streak(p.glow, e.from.m_82520_(0.0, 0.9, 0.0), sa.m_82520_(0.0, 0.9, 0.0), 0.14, GOLD, 0.0f, 0.6f * vis);
        // Impact: white-gold flash, ember fan and arc, dust ring
        double b = t - 4.0;
        // The impact phase lasts 12 units starting at t = 4, when the strike has reached the
        // target.
        if (b < 0.0 || b > 12.0) return;
        Vec3 bp = e.to.m_82520_(0.0, 0.06, 0.0);
        // atan2(z, x) gives the horizontal heading in the angle convention the painter's fan and
        // arc take, so ±0.8 rad centres a 1.6 rad wedge on the strike direction.
        double yaw = Math.atan2(dir.f_82481_, dir.f_82479_);
        float vv = LegionArts.fade(b / 10.0);
        if (b < 4.0) {
            LegionArts.billboard(p, p.glow, e.to.m_82520_(0.0, 1.1, 0.0).m_82549_(dir.m_82490_(0.9)),
                    1.5 - 0.25 * b, WHITE_GOLD, 0.85f * LegionArts.fade(b / 4.0), 0.0f, 20);
        }
        double er = 1.0 + 2.4 * ChampionArtTimeline.easeOut(b / 5.0);
        p.fan(p.glow, bp, er, yaw - 0.8, yaw + 0.8, EMBER, 0.0f, 0.18f * vv, 20);
        p.arc(p.glow, bp, er, 0.18, yaw - 0.8, yaw + 0.8, WHITE_GOLD, 0.8f * vv, 20);
        p.ring(p.soot, bp, 0.6 + 1.8 * ChampionArtTimeline.easeOut(b / 7.0), 0.7, DUST,
                0.35f * LegionArts.fade(b / 12.0), 28);
    }

    private static void taunt(KingFxPainter p, ClientLevel level, LegionArts.Taunt e,
                              double now, float partial) {
        Entity actor = level.m_6815_(e.actor);
        double t = now - e.start;
        // The effect follows the actor's feet while it is loaded and otherwise stays at the stored
        // point, raised slightly above the ground.
        Vec3 at = (actor != null ? LegionArts.feet(actor, partial) : e.at).m_82520_(0.0, 0.06, 0.0);
        // Until a roar time is set, only the build-up is drawn, and the return skips the roar and
        // the held-target visuals.
        if (Double.isNaN(e.roarAt)) {
            // Build-up: ember glow above the actor and a contracting dust ring
            float gate = (float) ChampionArtTimeline.smooth(t / 8.0);
            if (actor != null) LegionArts.billboard(p, p.glow,
                    LegionArts.chest(actor, partial).m_82520_(0.0, 1.6, 0.0), 0.4 + 0.5 * gate, EMBER,
                    0.7f * gate, 0.0f, 16);
            p.ring(p.soot, at, 1.4 - 0.6 * gate, 0.5, DUST, 0.3f * gate, 24);
            return;
        }
        double rt = now - e.roarAt;
        if (rt < 14.0) {
            // The roar: expanding ember and white-gold rings with a dust ring behind them
            p.ring(p.glow, at, 0.6 + 7.0 * ChampionArtTimeline.easeOut(rt / 8.0), 0.30, EMBER,
                    0.7f * LegionArts.fade(rt / 12.0), 56);
            // The three roar rings use different ease and fade durations, 8/12, 6/9 and 11/14, so
            // the white-gold ring leads and fades first and the dust ring trails behind.
            p.ring(p.glow, at, 0.4 + 5.6000000000000005 * ChampionArtTimeline.easeOut(rt / 6.0), 0.12, WHITE_GOLD,
                    0.8f * LegionArts.fade(rt / 9.0), 56);
            p.ring(p.soot, at, 0.8 + 7.0 * ChampionArtTimeline.easeOut(rt / 11.0), 1.3, DUST,
                    0.35f * LegionArts.fade(rt / 14.0), 48);
            if (actor != null && rt < 5.0) LegionArts.billboard(p, p.glow,
                    LegionArts.chest(actor, partial).m_82520_(0.0, 0.4, 0.0), 2.0 - 0.3 * rt, GOLD,
                    0.6f * LegionArts.fade(rt / 5.0), 0.0f, 22);
        }
        // Held targets: a spinning ring over each head and a fading tether to the actor
        double ht = Double.isNaN(e.holdUntil) ? 0.0 : e.holdUntil - now;
        if (ht <= -6.0) return;
        float hold = (float) ChampionArtTimeline.smooth(rt / 4.0) * LegionArts.fade(-ht / 6.0);
        Vec3 fore = actor != null ? LegionArts.chest(actor, partial) : at.m_82520_(0.0, 1.2, 0.0);
        // Each held id is resolved separately. Missing or dead entities are skipped, so one gone
        // target does not stop the others.
        for (int held : e.held) {
            Entity b = level.m_6815_(held);
            if (b == null || !b.m_6084_()) continue;
            Vec3 bodyPos = LegionArts.feet(b, partial).m_82520_(0.0, b.m_20206_() + 0.1, 0.0);
            // Adding the entity id to the phase keeps the rings over different targets from
            // spinning in step.
            double h = now * 0.12 + held;
            for (int i = 0; i < 6; i++) {
                // There are six segments, 2π/6 ≈ 1.047 rad apart, each 0.6 rad long. That leaves
                // gaps, and the segments alternate gold and ember.
                double a1 = h + i * 6.2831855F / 6.0F;
                Vec3 s1 = bodyPos.m_82520_(Math.cos(a1) * 0.45, 0.0, Math.sin(a1) * 0.45);
                Vec3 s2 = bodyPos.m_82520_(Math.cos(a1 + 0.6) * 0.45, 0.0, Math.sin(a1 + 0.6) * 0.45);
                p.streak(p.glow, s1, s2, 0.08, (i % 2 == 0) ? GOLD : EMBER, 0.8f * hold, 0.8f * hold);
            }
            // The tether runs from 60% of the target's height to the actor's chest, or to a point
            // 1.2 above the effect position when the actor is absent. It fades over the first 12
            // units of the roar.
            if (rt < 12.0) p.streak(p.glow, LegionArts.feet(b, partial).m_82520_(0.0, b.m_20206_() * 0.6, 0.0), fore,
                    0.06, EMBER, 0.5f * LegionArts.fade(rt / 12.0), 0.1f * LegionArts.fade(rt / 12.0));
        }
    }

    // ---------------- plumbing ----------------

    private static Vec3 flat(Vec3 v) {
        // The vertical part is dropped before normalising. A near-zero horizontal length falls
        // back to +Z, e.g. (0, 5, 0) becomes (0, 0, 1), so callers always get a unit vector.
        Vec3 f = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /**
     * A tapered band swept along an arc of the circle around {@code c} in the plane of
     * {@code right}/{@code up}, widest mid-arc and brightening toward its leading end.
     * Used for the wheel's blades.
     */
    private static void band(KingFxPainter p, Vec3 c, Vec3 right, Vec3 up, double radius,
                             double from, double to, double bend, float[] a, float[] b, float alpha) {
        // Fully transparent bands are skipped before any vertices are emitted.
        if (alpha <= 0.01f) return;
        // There are 18 steps, so 19 samples along the arc. The first sample only seeds the
        // previous-edge values, and each later sample emits two 4-vertex quads joining it to the
        // one before.
        int n = 18;
        Vec3 pi = null;
        Vec3 ao = null;
        Vec3 at = null;
        float pa = 0;
        for (int i = 0; i <= n; i++) {
            double v = (double) i / n;
            double ang = Mth.m_14139_(v, from, to);
            Vec3 radial = right.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
            // The inward bulge is zero at both ends and bend at mid-arc, since sin(πv)^0.8 peaks
            // at v = 0.5. This is what tapers the band.
            double r = bend * Math.pow(Math.sin(Math.PI * v), 0.8);
            // Opacity rises linearly from 35% of alpha at the start angle to full alpha at the end
            // angle.
            float al = alpha * (0.35f + 0.65f * (float) v);
            Vec3 ip = c.m_82549_(radial.m_82490_(radius - r));
            Vec3 in = c.m_82549_(radial.m_82490_(radius));
            Vec3 out = c.m_82549_(radial.m_82490_(radius + 0.05 + r * 0.2));
            if (pi != null) {
                // The first quad spans inner edge to rim and blends from colour b at 15% opacity
                // to colour a at the rim. The second quad spans rim to outer edge and fades to
                // zero, which gives a soft outer glow.
                p.vertex(p.glow, pi, b, 0.15f * pa);
                p.vertex(p.glow, ip, b, 0.15f * al);
                p.vertex(p.glow, in, a, al);
                p.vertex(p.glow, ao, a, pa);
                p.vertex(p.glow, ao, a, pa);
                p.vertex(p.glow, in, a, al);
                p.vertex(p.glow, out, a, 0.0f);
                p.vertex(p.glow, at, a, 0.0f);
            }
            // The current sample's edges become the previous edges for the next quad pair.
            pi = ip;
            ao = in;
            at = out;
            pa = al;
        }
    }

    // ---------------- wheel ----------------

    private static void wheel(KingFxPainter p, ClientLevel level, LegionArts.Wheel e,
                              double now, float partial) {
        Entity actor = level.m_6815_(e.actor);
        double t = now - e.start;
        // The wheel lasts 44 units from its start.
        if (t > 44) return;
        Vec3 y = new Vec3(0, 1, 0);
        // right and up span the horizontal plane, so the bands revolve flat around the chest.
        Vec3 right = new Vec3(1, 0, 0);
        Vec3 up = new Vec3(0, 0, 1);
        Vec3 chest = actor != null ? LegionArts.chest(actor, partial) : e.from.m_82520_(0.0, 1.1, 0.0);
        double riseAt = 6.0;
        double spinAt = t - riseAt;
        // grow fades in over 5 units and starts fading out 16 units after the rise, i.e. at t =
        // 22, over 8 units.
        float grow = (float) ChampionArtTimeline.smooth(t / 5.0) * LegionArts.fade((t - riseAt - 16.0) / 8.0);
        // The wheel: two revolving bands around the chest, growing to full radius, spinning faster after the rise
        if (grow > 0.01f) {
            // Before the rise at t = 6 the radius grows from 0.6 along an ease toward 1.9. After
            // the rise it is fixed at 1.8.
            double radius = spinAt < 0 ? 0.6 + 1.3 * ChampionArtTimeline.easeOut(t / 6.0) : 1.8000000000000003;
            // After the rise an extra 0.75 rad per unit is added for 16 units, up to 12 rad in
            // total. The spin then returns to the base rate of 0.08 rad per unit.
            double spin = spinAt < 0 ? t * 0.08 : t * 0.08 + Math.min(spinAt, 16.0) * 0.75;
            for (int b = 0; b < 2; b++) {
                // The two bands sit half a turn apart. Each spans 1.9 rad and bobs up to ±0.15 on
                // its own sine phase.
                double center = spin + b * Math.PI;
                band(p, chest.m_82520_(0.0, Math.sin(spin * 0.7 + b) * 0.15, 0.0), right, up,
                        radius, center, center + 1.9, 0.38, SILVER, MOONLIGHT, 0.85f * grow);
            }
            p.ring(p.glow, chest, radius, 0.05, PALE, 0.25f * grow, 40);
        }
        // The trail along the bent path
        if (spinAt >= 0) {
            // The trail grows along the bent path from the rise until spinAt = 16, and fades out
            // over the following 14 units.
            double progress = Math.min(1.0, ChampionArtTimeline.smooth(spinAt / 16.0));
            float inflight = LegionArts.fade((spinAt - 16.0) / 14.0);
            Vec3 lastP = null;
            // Seventeen samples along the drawn part of the curve give 16 strip segments, and
            // their opacity ramps toward the leading end.
            for (int i = 0; i <= 16; i++) {
                double[] pt = ChampionArtTimeline.bend(e.from.f_82479_, e.from.f_82481_, e.bend.f_82479_,
                        e.bend.f_82481_, e.to.f_82479_, e.to.f_82481_, progress * i / 16.0);
                Vec3 pos = new Vec3(pt[0], e.from.f_82480_ + 0.06, pt[1]);
                if (lastP != null) {
                    float vv = inflight * (float) (0.25 + 0.75 * i / 16.0);
                    p.strip(p.glow, lastP, pos, 1.6, 1.6, DEEP, 0.12f * vv, 0.12f * vv);
                    p.strip(p.glow, lastP, pos, 0.25, 0.25, SILVER, 0.5f * vv, 0.5f * vv);
                }
                lastP = pos;
            }
            // Stars rising off the path
            for (int i = 0; i < 10; i++) {
                // Each star's fraction along the path is a hash of its index and the start time
                // scaled by progress, so stars only appear on the part already drawn.
                double pr = LegionArts.hash(i * 11 + (int) e.start) * progress;
                double[] pt = ChampionArtTimeline.bend(e.from.f_82479_, e.from.f_82481_, e.bend.f_82479_,
                        e.bend.f_82481_, e.to.f_82479_, e.to.f_82481_, pr);
                // A star begins rising once the path front has passed it, at spinAt ≈ pr * 16, and
                // then climbs 0.07 per unit.
                double rise = Math.max(0.0, spinAt - pr * 16.0) * 0.07;
                MoonGlory.star(p, new Vec3(pt[0] + (LegionArts.hash(i * 11 + 3) - 0.5) * 1.6,
                                e.from.f_82480_ + 0.2 + rise, pt[1] + (LegionArts.hash(i * 11 + 5) - 0.5) * 1.6),
                        0.14, SILVER, inflight * 0.8f, now * 0.05 + i);
            }
        }
        // Arrival: a ring at the actor's feet and one around the wheel's center
        double hit = spinAt - 16.0;
        // Arrival runs from spinAt = 16 for 10 units, i.e. t = 22 to 32, and needs the actor for
        // its feet position.
        if (hit >= 0 && hit < 10 && actor != null) {
            Vec3 bp = LegionArts.feet(actor, partial).m_82520_(0.0, 0.06, 0.0);
            p.ring(p.glow, bp, 0.6 + 2.4 * ChampionArtTimeline.easeOut(hit / 6.0), 0.2, MOONLIGHT,
                    0.6f * LegionArts.fade(hit / 10.0), 40);
            p.ring(p.glow, chest, 1.2 + 1.6 * ChampionArtTimeline.easeOut(hit / 5.0), 0.08, SILVER,
                    0.5f * LegionArts.fade(hit / 8.0), 40);
        }
    }

    // ---------------- swap ----------------

    private static void swap(KingFxPainter p, LegionArts.Swap e, double now) {
        double t = now - e.start;
        // Both positions are required because each gets its own column and the arc joins them; the
        // swap ends at 30 units.
        if (t > 30 || e.mine == null || e.theirs == null) return;
        // At both positions: light columns and a shrinking ring, fading after t=12
        for (Vec3 where : new Vec3[]{e.mine, e.theirs}) {
            Vec3 bp = where.m_82520_(0.0, 0.06, 0.0);
            // The cloud fades in over 5 units and starts fading at t = 12. It is the same for both
            // positions, but it is recomputed inside the loop.
            float cloud = (float) ChampionArtTimeline.smooth(t / 5.0) * LegionArts.fade((t - 12) / 6.0);
            if (cloud > 0.01f) {
                p.wall(p.glow, bp, 0.55, 3.0, MOONLIGHT, 0.4f * cloud, 0.0f, 24);
                p.wall(p.glow, bp, 0.25, 3.4, SILVER, 0.6f * cloud, 0.0f, 16);
                p.ring(p.glow, bp, 1.0 - 0.4 * ChampionArtTimeline.smooth(t / 12.0), 0.12, PALE, 0.6f * cloud, 32);
            }
            // Stars spiraling inward as they rise
            for (int i = 0; i < 8; i++) {
                // Each star's progress r is staggered by its hash, up to 0.3 behind. As r goes 0
                // to 1 the orbit radius shrinks from 1.1 to 0 and the height rises from 0.3 to
                // 1.9.
                double r = Mth.m_14008_(t / 5.0 - LegionArts.hash(i * 7 + 1) * 0.3, 0.0, 1.0);
                double a = LegionArts.hash(i * 7 + 2) * 6.2831855F + t * 0.3;
                double rr = 1.1 * (1.0 - r);
                MoonGlory.star(p, bp.m_82520_(Math.cos(a) * rr, 0.3 + r * 1.6, Math.sin(a) * rr), 0.12, SILVER,
                        0.8f * (float) Math.sin(r * Math.PI) * LegionArts.fade((t - 12) / 3.0), i);
            }
            // Flash and expanding ring from t=12
            double sn = t - 12.0;
            if (sn >= 0 && sn < 10) {
                if (sn < 4.0) LegionArts.billboard(p, p.glow, bp.m_82520_(0.0, 1.1, 0.0), 1.6 - 0.25 * sn, SILVER,
                        0.85f * LegionArts.fade(sn / 4.0), 0.0f, 22);
                p.ring(p.glow, bp, 0.4 + 2.0 * ChampionArtTimeline.easeOut(sn / 6.0), 0.2, MOONLIGHT,
                        0.6f * LegionArts.fade(sn / 10.0), 40);
            }
        }
        // The arc between both positions, with two stars travelling along it in opposite directions
        float arcVis = (float) ChampionArtTimeline.smooth((t - 5.0 + 2.0) / 3.0) * LegionArts.fade((t - 12) / 4.0);
        if (arcVis > 0.01f) {
            Vec3 a = e.mine.m_82520_(0.0, 1.2, 0.0);
            Vec3 bb = e.theirs.m_82520_(0.0, 1.2, 0.0);
            double dist = a.m_82554_(bb);
            // The apex lift grows with distance and is capped at 3. For example dist 4 gives 1.8,
            // and dist 10 gives 3.3, which the cap reduces to 3.
            Vec3 mid = new Vec3(0.0, Math.min(3.0, 0.25 * dist + 0.8), 0.0);
            int n = 20;
            Vec3 last = a;
            for (int i = 1; i <= n; i++) {
                double u = (double) i / n;
                // 4u(1 - u) is 0 at both ends and 1 at u = 0.5, so the lift is added fully only at
                // the midpoint, giving a parabolic arc.
                Vec3 pt = a.m_165921_(bb, u).m_82549_(mid.m_82490_(4.0 * u * (1.0 - u)));
                p.streak(p.glow, last, pt, 0.25, MOONLIGHT, 0.35f * arcVis, 0.35f * arcVis);
                p.streak(p.glow, last, pt, 0.06, SILVER, 0.9f * arcVis, 0.9f * arcVis);
                last = pt;
            }
            for (int s = 0; s < 2; s++) {
                // The walk wraps every 1 / 0.12 ≈ 8.3 units. The second star is half a cycle ahead
                // and runs in reverse, so the two cross mid-arc.
                double walk = (t * 0.12 + s * 0.5) % 1.0;
                double u = s == 0 ? walk : 1.0 - walk;
                MoonGlory.star(p, a.m_165921_(bb, u).m_82549_(mid.m_82490_(4.0 * u * (1.0 - u))), 0.3, SILVER,
                        arcVis, t * 0.2 + s);
            }
        }
    }

    // ---------------- sweep ----------------

    private static void sweep(KingFxPainter p, LegionArts.Sweep e, double now) {
        double t = now - e.start;
        // The sweep needs a position and lasts 44 units.
        if (t > 44 || e.at == null) return;
        Vec3 at = e.at.m_82520_(0.0, 0.06, 0.0);
        Vec3 right = new Vec3(1, 0, 0);
        Vec3 up = new Vec3(0, 0, 1);
        // The facing is flattened so vertical facing components do not skew the start angle; the
        // sweep begins a quarter turn from this heading.
        double yaw = Math.atan2(flat(e.facing).f_82481_, flat(e.facing).f_82479_);
        // Windup: a contracting dust ring and an ember ring at the full sweep radius
        if (t < 10) {
            float windup = (float) ChampionArtTimeline.smooth(t / 8.0);
            p.ring(p.soot, at, 1.6 - 0.8 * windup, 0.6, DUST, 0.35f * windup, 28);
            p.ring(p.glow, at, 3.8, 0.08, EMBER, 0.35f * windup, 48);
        }
        // Two sweeps, 5 ticks apart, the second one lower
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 runs t = 8..21 and pass 1 runs t = 13..26. Outside its 13-unit window each
            // pass is skipped.
            double pt = t - 8.0 - pass * 5;
            if (pt < 0 || pt > 13) continue;
            double upUntil = Mth.m_14008_(pt / 5.0, 0.0, 1.0);
            // The crescent's leading edge sweeps in over 5 units, and the trailing edge follows 3
            // units behind, also over 5, so the blade shortens from behind.
            double traceFrom = Mth.m_14008_((pt - 3.0) / 5.0, 0.0, 1.0);
            float vis = LegionArts.fade((pt - 5.0) / 8.0);
            Vec3 origin = at.m_82520_(0.0, pass == 0 ? 1.15 : 0.75, 0.0);
            double base = yaw + Math.PI / 2.0;
            double span = -6.2831854820251465; // one full turn
            // The second pass is lower, at 0.75 instead of 1.15, and thicker, at 0.75 instead of
            // 0.55.
            BladeLight.crescent(p, origin, right, up, 3.5999999999999996, base, base + span, pass == 0 ? 0.55 : 0.75,
                    upUntil, traceFrom, vis);
            // Shockwave: dust and ember rings, the dust stronger on the second pass
            if (pt >= 3.0 && pt < 12) {
                double shake = pt - 3.0;
                p.ring(p.soot, at, 1.0 + 4.8 * ChampionArtTimeline.easeOut(shake / 7.0),
                        pass == 1 ? 1.4 : 0.9, DUST, (pass == 1 ? 0.5f : 0.3f) * LegionArts.fade(shake / 9.0), 40);
                p.ring(p.glow, at, 0.8 + 3.8 * ChampionArtTimeline.easeOut(shake / 5.0), 0.18, EMBER,
                        0.55f * LegionArts.fade(shake / 7.0), 40);
            }
        }
    }

    // ---------------- hook ----------------

    private static void hook(KingFxPainter p, ClientLevel level, LegionArts.Hook e,
                             double now, float partial) {
        double t = now - e.start;
        if (t > 44) return;
        Vec3 start = e.from.m_82520_(0.0, 0.06, 0.0);
        Vec3 end = e.aim.m_82520_(0.0, 0.06, 0.0);
        // Aim line: builds up before the throw, fades after it
        float aim = Double.isNaN(e.throwAt) ? (float) ChampionArtTimeline.smooth(t / 8.0)
                : LegionArts.fade((now - e.throwAt) / 6.0);
        if (aim > 0.01f) {
            p.strip(p.glow, start, end, 0.6, 0.3, EMBER, 0.2f * aim, 0.1f * aim);
            p.strip(p.glow, start, end, 0.12, 0.08, WHITE_GOLD, 0.6f * aim, 0.45f * aim);
            p.ring(p.glow, end, 0.9, 0.1, EMBER, 0.5f * aim, 28);
        }
        // Without a throw time or a hand position there is no chain to draw, so only the aim line
        // above is shown.
        if (Double.isNaN(e.throwAt) || e.hand == null) return;
        Entity actor = level.m_6815_(e.actor);
        // The chain is anchored 0.5 ahead of the actor's chest along the aim heading, or at the
        // stored hand position when the actor is not loaded.
        Vec3 gear = actor != null ? LegionArts.chest(actor, partial).m_82549_(flat(e.aim.m_82546_(e.from)).m_82490_(0.5)) : e.hand;
        float tension = 0.0f;
        Vec3 tip;
        double tt = now - e.throwAt;
        if (Double.isNaN(e.resultAt)) {
            // Until a result arrives, the head flies from hand to head position, eased over 4
            // units, and stays there afterwards.
            double fly = Math.min(1.0, tt / 4.0);
            tip = e.hand.m_165921_(e.head, ChampionArtTimeline.easeOut(fly));
        } else {
            double rt = now - e.resultAt;
            // With result 1 the tip follows the victim's chest. If the victim is missing it uses
            // pullTo raised by 1, and failing that the thrown head position.
            if (e.result == 1) {
                Entity b = e.victim >= 0 ? level.m_6815_(e.victim) : null;
                tip = b != null ? LegionArts.chest(b, partial) : e.pullTo != null ? e.pullTo.m_82520_(0.0, 1.0, 0.0) : e.head;
                // Tension starts 8 units after the result and rises over 6. It deepens the chain's
                // sag and dims its links.
                tension = (float) ChampionArtTimeline.smooth((rt - 6.0 - 2.0) / 6.0);
                if (rt < 3.0) {
                    LegionArts.billboard(p, p.glow, tip, 1.0 - 0.2 * rt, WHITE_GOLD,
                            0.8f * LegionArts.fade(rt / 3.0), 0.0f, 18);
                    // Seeding the sparks from the actor id keeps their pattern stable between
                    // calls for the same hook.
                    BladeLight.sparks(p, tip, e.actor * 13, 14, 0.25, rt, 8.0);
                }
                // Later flash in front of the actor while the chain tightens
                double holdAt = rt - 6.0 - 2.0;
                // The hold flash runs 11 to 15 units after the result; after 16 the chain is no
                // longer drawn.
                if (holdAt >= 3.0 && holdAt < 7.0 && actor != null) {
                    Vec3 held = LegionArts.chest(actor, partial).m_82549_(flat(e.aim.m_82546_(e.from)).m_82490_(1.1));
                    LegionArts.billboard(p, p.glow, held, 1.4, WHITE_GOLD,
                            0.8f * LegionArts.fade((holdAt - 3.0) / 4.0), 0.0f, 20);
                }
                if (rt > 16) return;
            } else if (e.result == 3) {
                // Flash and sparks at the head, then the chain retracts to the hand
                if (rt < 4.0) {
                    LegionArts.billboard(p, p.glow, e.head, 1.2 - 0.2 * rt, WHITE_GOLD,
                            0.85f * LegionArts.fade(rt / 4.0), 0.0f, 18);
                    BladeLight.sparks(p, e.head, e.actor * 17, 16, 0.30, rt, 9.0);
                }
                // The head flashes in place for 2 units, then the tip slides back to the anchor
                // over 6. Drawing stops once it arrives, 8 units after the result.
                double fade = Math.min(1.0, Math.max(0.0, rt - 2.0) / 6.0);
                tip = e.head.m_165921_(gear, ChampionArtTimeline.smooth(fade));
                if (fade >= 1.0) return;
            } else {
                // Any other result: the head drops, then the chain retracts to the hand
                double fade = Math.min(1.0, rt / 7.0);
                // The head sinks 0.9 over 3 units while the whole chain retracts toward the anchor
                // over 7.
                Vec3 whip = e.head.m_82520_(0.0, -0.9 * Math.min(1.0, rt / 3.0), 0.0);
                tip = whip.m_165921_(gear, ChampionArtTimeline.smooth(fade));
                if (fade >= 1.0) return;
            }
        }
        // The chain itself: alternating links sagging between hand and tip, then the barbed head
        Vec3 last = gear;
        // About 2.2 links per block, with at least 6. For example a 5-block chain has 11 links,
        // and a 1-block chain still has 6.
        int links = Math.max(6, (int) (gear.m_82554_(tip) * 2.2));
        for (int i = 1; i <= links; i++) {
            double u = (double) i / links;
            // The sag follows sin(uπ), so it is zero at both ends and deepest mid-chain. The depth
            // is 0.15 slack, growing to 1.05 at full tension.
            Vec3 pt = gear.m_165921_(tip, u).m_82520_(0.0, -Math.sin(u * Math.PI) * (0.15 + 0.9 * tension), 0.0);
            p.streak(p.glow, last, pt, 0.09, (i % 2 == 0) ? GOLD : IRON, 0.85f * (1.0f - 0.6f * tension),
                    0.85f * (1.0f - 0.6f * tension));
            last = pt;
        }
        Vec3 side = flat(tip.m_82546_(gear));
        Vec3 side2 = new Vec3(-side.f_82481_, 0.0, side.f_82479_);
        // The shaft runs along the chain direction through the tip, and two barbs angle back from
        // its forward end, 0.35 to each side and 0.2 down.
        p.streak(p.glow, tip.m_82546_(side.m_82490_(0.30)), tip.m_82549_(side.m_82490_(0.25)), 0.12, WHITE_GOLD, 0.9f, 0.9f);
        p.streak(p.glow, tip.m_82549_(side.m_82490_(0.25)), tip.m_82549_(side2.m_82490_(0.35)).m_82520_(0.0, -0.2, 0.0), 0.08, GOLD, 0.9f, 0.4f);
        p.streak(p.glow, tip.m_82549_(side.m_82490_(0.25)), tip.m_82546_(side2.m_82490_(0.35)).m_82520_(0.0, -0.2, 0.0), 0.08, GOLD, 0.9f, 0.4f);
    }

    // ---------------- zig ----------------

    private static void zig(KingFxPainter p, LegionArts.Zig e, double now) {
        if (e.from == null || e.to == null) return;
        // All timing counts from the hop time, and the effect ends 18 units later.
        double t = now - e.hopAt;
        if (t > 18) return;
        // The aura fades from t = 4 over 14 units and dims the hop arc.
        float aura = LegionArts.fade((t - 4.0) / 14.0);
        Vec3 bp = e.from.m_82520_(0.0, 0.06, 0.0);
        Vec3 to = e.to.m_82520_(0.0, 0.06, 0.0);
        // Ring at the departure point
        p.ring(p.glow, bp, 0.3 + 0.8 * ChampionArtTimeline.easeOut(t / 5.0), 0.12, FOX_AMBER,
                0.55f * LegionArts.fade(t / 8.0), 24);
        // Arcing line tracing the hop
        double flash = Math.min(1.0, t / 4.0);
        Vec3 lastPt = bp.m_82520_(0.0, 0.5, 0.0);
        for (int i = 1; i <= 10; i++) {
            double u = flash * i / 10.0;
            Vec3 pt = bp.m_165921_(to, u).m_82520_(0.0, 0.5 + Math.sin(u * Math.PI) * 0.9, 0.0);
            p.streak(p.glow, lastPt, pt, 0.22, FOX_AMBER, 0.3f * aura, 0.3f * aura);
            p.streak(p.glow, lastPt, pt, 0.06, FOX_CORE, 0.8f * aura, 0.8f * aura);
            lastPt = pt;
        }
        // Rings at the landing point
        if (t >= 3.0) {
            // Equivalent to t - 3, so the landing rings start from zero when this branch first
            // runs at t = 3.
            double landed = t - 4.0 + 1.0;
            p.ring(p.glow, to, 0.3 + 1.0 * ChampionArtTimeline.easeOut(landed / 5.0), 0.14, FOX_AMBER,
                    0.6f * LegionArts.fade(landed / 9.0), 24);
            p.ring(p.soot, to, 0.4 + 0.9 * ChampionArtTimeline.easeOut(landed / 6.0), 0.5, DUST,
                    0.3f * LegionArts.fade(landed / 10.0), 24);
        }
    }

    // ---------------- triumph ----------------

    private static void triumph(KingFxPainter p, ClientLevel level, LegionArts.Triumph e,
                                double now, float partial) {
        Entity actor = level.m_6815_(e.actor);
        double t = now - e.start;
        // Triumph is drawn only while the actor is loaded, and for at most 36 units.
        if (actor == null || t > 36) return;
        // Colour comes from the actor's type. The new king uses ember, a legion member uses the
        // colour of its legion kind, and any other actor uses white-gold.
        float[] col = actor instanceof NewKingBossEntity ? EMBER : actor instanceof OldKingdomLegionEntity lg
                ? switch (lg.getLegionKind()) {
                    case JINJUN -> GOLD;
                    case HUGUAN -> FOX_AMBER;
                    case YUESHEN -> MOONLIGHT;
                }
                : WHITE_GOLD;
        Vec3 bp = LegionArts.feet(actor, partial).m_82520_(0.0, 0.06, 0.0);
        // life fades in over 4 units and starts fading at t = 22 over 10. It scales the column and
        // the sparks.
        float life = (float) ChampionArtTimeline.smooth(t / 4.0) * LegionArts.fade((t - 26 + 4.0) / 10.0);
        // Light column, expanding rings and sparks rising around the actor
        p.wall(p.glow, bp, 0.7, 4.5, col, 0.3f * life, 0.0f, 24);
        p.ring(p.glow, bp, 0.5 + 2.6 * ChampionArtTimeline.easeOut(t / 8.0), 0.22, col, 0.6f * LegionArts.fade(t / 12.0), 40);
        p.ring(p.soot, bp, 0.6 + 2.2 * ChampionArtTimeline.easeOut(t / 10.0), 0.8, DUST, 0.3f * LegionArts.fade(t / 14.0), 32);
        for (int i = 0; i < 10; i++) {
            // Each spark's height fraction climbs at 0.04 per unit from a hashed offset and wraps
            // every 25 units. The sin(hπ) factor hides it at the bottom and top of its climb.
            double h = (t * 0.04 + LegionArts.hash(i * 5 + 1)) % 1.0;
            double a = LegionArts.hash(i * 5 + 2) * 6.2831855F + t * 0.05;
            LegionArts.spark(p, bp.m_82520_(Math.cos(a) * 0.9, h * 3.6, Math.sin(a) * 0.9), 0.12,
                    i % 2 == 0 ? WHITE_GOLD : col, 0.85f * life * (float) Math.sin(h * Math.PI));
        }
        // A white-gold flash above the actor's head plays over the first 5 units, shrinking from
        // 1.6.
        if (t < 5) LegionArts.billboard(p, p.glow, LegionArts.chest(actor, partial).m_82520_(0.0, 1.4, 0.0),
                1.6 - 0.25 * t, WHITE_GOLD, 0.7f * LegionArts.fade(t / 5.0), 0.0f, 20);
    }
}
