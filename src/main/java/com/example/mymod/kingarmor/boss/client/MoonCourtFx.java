/*
 * Renders the client-side light effects for five lists of ability records kept in LegionArts:
 * blessings, curses, moons, veils and rescues. Each frame, draw walks every list in that order and
 * hands each record to its own routine. That routine derives an age from the record's start time
 * and the shared now value. It picks which phases to draw from that age and from optional
 * timestamps, where NaN means the event has not happened yet. All geometry goes through the given
 * KingFxPainter, mostly into its glow target with dark layers into soot; shared helpers (bezier,
 * crescent, moonBody, runes, glyph) build the repeated shapes.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder with a private constructor and only static members; each call rebuilds its
 * geometry from the record and the current time, so nothing carries over between frames.
 */
final class MoonCourtFx {
    /**
     * Colour triples in red, green, blue order with components between 0 and 1; package-private so
     * other classes in this package can reuse the palette.
     */
    static final float[] SILVER = {0.93F, 0.96F, 1.0F};
    static final float[] MOONLIGHT = {0.55F, 0.70F, 1.0F};
    static final float[] DEEP = {0.32F, 0.40F, 0.85F};
    static final float[] LAVENDER = {0.66F, 0.45F, 1.0F};
    static final float[] VIOLET = {0.42F, 0.18F, 0.9F};
    static final float[] PALE_VIOLET = {0.86F, 0.78F, 1.0F};
    /**
     * Near-black blue; each use of it below goes into painter.soot rather than painter.glow.
     */
    static final float[] NIGHT = {0.03F, 0.04F, 0.10F};

    private MoonCourtFx() {}

    /**
     * Entry point, given the painter, the level used to resolve entity ids, the current time and
     * the partial-frame fraction. Effect kinds are emitted in a fixed order, so later kinds are
     * emitted after earlier ones. Several routines still draw the parts that rely only on stored
     * positions when an entity lookup returns null.
     */
    static void draw(KingFxPainter painter, ClientLevel level, double now, float partial) {
        for (LegionArts.Blessing blessing : LegionArts.BLESSINGS) blessing(painter, level, blessing, now, partial);
        for (LegionArts.Curse curse : LegionArts.CURSES) curse(painter, level, curse, now, partial);
        for (LegionArts.Moon moon : LegionArts.MOONS) moon(painter, level, moon, now, partial);
        for (LegionArts.Veil veil : LegionArts.VEILS) veil(painter, level, veil, now, partial);
        for (LegionArts.Rescue rescue : LegionArts.RESCUES) rescue(painter, level, rescue, now, partial);
    }

    /**
     * Rescue effect in three overlapping phases keyed on t = now - r.start. A channel phase runs
     * until r.channel + 14 with a sky beam and a curved link from the healer. A 16-unit bloom
     * starts at r.channel, and a lasting mark stays over the target until r.endsAt. A real r.cutAt
     * fades the channel visuals over 8 units and skips the bloom and the mark.
     */
    private static void rescue(KingFxPainter painter, ClientLevel level, LegionArts.Rescue r, double now, float partial) {
        Entity entity = level.m_6815_(r.target);
        // Nothing is drawn unless the target resolves to a LivingEntity whose m_6084_ check
        // passes; the healer may still be null below.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        Entity healer = level.m_6815_(r.actor);
        double t = now - r.start;
        // cutAt stays NaN while the rescue runs; any real value marks it as interrupted.
        boolean broken = !Double.isNaN(r.cutAt);
        float alive = broken ? LegionArts.fade((now - r.cutAt) / 8.0) : 1.0F;
        Vec3 feet = LegionArts.feet(living, partial);
        // half holds the target's m_20206_ value; chest is placed at 0.55 of it and head 0.55
        // above it.
        double half = living.m_20206_();
        Vec3 chest = feet.m_82520_(0.0, half * 0.55, 0.0);
        Vec3 head = feet.m_82520_(0.0, half + 0.55, 0.0);
        // When the healer is the target itself, self is true and the hand-to-chest link is
        // skipped, leaving the beam, ring and crescent.
        boolean self = healer == living;

        if (t < r.channel + 14.0) {
            // presence multiplies a rise whose argument reaches 1 at t = 6, a fall that starts at
            // r.channel and runs 14 units, and the interruption fade.
            float waxing = (float) ChampionArtTimeline.smooth(t / 6.0);
            float waning = LegionArts.fade((t - r.channel) / 14.0);
            float presence = waxing * waning * alive;
            // bore widens the beam as it comes in, its argument reaching 1 at t = 10.
            double bore = ChampionArtTimeline.easeOut(t / 10.0);

            // The column runs 24 units up from the feet; the wide MOONLIGHT pass is a soft halo
            // around the thin SILVER core.
            Vec3 sky = feet.m_82520_(0.0, 24.0, 0.0);
            painter.streak(painter.glow, feet, sky, 2.4 * bore, MOONLIGHT, 0.18F * presence, 0.0F);
            painter.streak(painter.glow, feet, sky, 0.5 * bore, SILVER, 0.55F * presence, 0.05F * presence);
            painter.ring(painter.glow, feet.m_82520_(0.0, 0.06, 0.0), 1.2, 0.5, MOONLIGHT, 0.30F * presence, 32);

            if (healer != null && !self) {
                Vec3 hand = healer.m_20299_(partial).m_82520_(0.0, -0.3, 0.0)
                    .m_82549_(healer.m_20252_(partial).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.5));
                // dip is the curve's control point, 1.2 above the hand-chest midpoint, so the link
                // arcs upward instead of running straight.
                Vec3 dip = hand.m_165921_(chest, 0.5).m_82520_(0.0, 1.2, 0.0);
                int segments = 14;
                Vec3 last = hand;
                // The curve is cut into 14 streaks; last carries the previous end so consecutive
                // streaks share endpoints and leave no gaps.
                for (int i = 1; i <= segments; i++) {
                    double q = i / (double) segments;
                    Vec3 next = bezier(hand, dip, chest, q);
                    // The argument t*0.25 - q*1.5 + 1 grows with t and is larger at the hand end,
                    // so light travels from healer to chest. Example: at t = 2, q = 0 gives 1.5
                    // while q = 1 gives 0.
                    float lit = presence * (float) ChampionArtTimeline.smooth(t * 0.25 - q * 1.5 + 1.0);
                    painter.streak(painter.glow, last, next, 0.30, MOONLIGHT, 0.20F * lit, 0.20F * lit);
                    painter.streak(painter.glow, last, next, 0.06, SILVER, 0.80F * lit, 0.80F * lit);
                    last = next;
                }
                for (int i = 0; i < 4; i++) {
                    // Four motes ride the same curve a quarter apart, wrapping from chest back to
                    // hand as now advances; sin(q*PI) hides each one at both ends.
                    double q = (now * 0.06 + i / 4.0) % 1.0;
                    LegionArts.spark(painter, bezier(hand, dip, chest, q), 0.09, SILVER, presence * (float) Math.sin(q * Math.PI));
                }
                LegionArts.billboard(painter, painter.glow, hand, 0.5, SILVER, 0.60F * presence, 0.0F, 14);
            }
            // This crescent drops from 5 units above the head and shrinks from radius 0.75 to 0.55
            // as its arguments reach 1 at t = 20, ending near the resting crescent drawn further
            // down at radius 0.5.
            crescent(painter, head.m_82520_(0.0, 5.0 * (1.0 - ChampionArtTimeline.easeOut(t / 20.0)), 0.0),
                0.55 + 0.2 * (1.0 - ChampionArtTimeline.smooth(t / 20.0)), 0.16, now * 0.01, presence);
        }

        // bloomed counts from the end of the channel; the burst draws only during its first 16
        // units and never for an interrupted rescue.
        double bloomed = t - r.channel;
        if (!broken && bloomed >= 0.0 && bloomed < 16.0) {
            float fade = LegionArts.fade(bloomed / 16.0);
            if (bloomed < 5.0) {
                LegionArts.billboard(painter, painter.glow, chest, 1.8, SILVER, 0.75F * LegionArts.fade(bloomed / 5.0), 0.0F, 20);
            }
            painter.ring(painter.glow, feet.m_82520_(0.0, 0.06, 0.0), 0.5 + 3.0 * ChampionArtTimeline.easeOut(bloomed / 10.0), 0.25, MOONLIGHT, 0.6F * fade, 48);
            // Ten sparks at even angles (offset 0.3) spread to a radius growing from 0.3 to 1.9,
            // each bobbing 0.2 with its own phase.
            for (int i = 0; i < 10; i++) {
                double a = i * 6.2831855F / 10.0F + 0.3;
                double rr = 0.3 + 1.6 * ChampionArtTimeline.easeOut(bloomed / 8.0);
                LegionArts.spark(painter, chest.m_82520_(Math.cos(a) * rr, 0.2 * Math.sin(bloomed * 0.4 + i),
                    Math.sin(a) * rr), 0.12, SILVER, fade);
            }
        }

        // Only the lasting mark remains past here, and it needs an uninterrupted rescue whose
        // channel has finished.
        if (broken || t < r.channel) {
            return;
        }
        double remaining = r.endsAt - now;
        // blessing rises over 6 units after the channel and falls as remaining passes through the
        // last 20 units before r.endsAt; at or below 0.01 the rest is skipped.
        float blessing = (float) ChampionArtTimeline.smooth((t - r.channel) / 6.0)
            * (float) ChampionArtTimeline.smooth(remaining / 20.0);
        if (blessing <= 0.01F) {
            return;
        }
        double turn = now * 0.01;
        double bob = Math.sin(now * 0.08) * 0.06;
        crescent(painter, head.m_82520_(0.0, bob, 0.0), 0.5, 0.14, turn, 0.85F * blessing);
        LegionArts.billboard(painter, painter.glow, head.m_82520_(0.0, bob, 0.0), 0.9, MOONLIGHT, 0.18F * blessing, 0.0F, 16);
        for (int i = 0; i < 3; i++) {
            double a = now * 0.06 + i * 6.2831855F / 3.0F;
            double lift = half * (0.35 + 0.25 * Math.sin(now * 0.05 + i * 2));
            LegionArts.spark(painter, feet.m_82520_(Math.cos(a) * 0.7, lift, Math.sin(a) * 0.7), 0.08, SILVER, 0.75F * blessing);
        }
        for (int i = 0; i < 5; i++) {
            // Seeding hash with the target id keeps each target's rising motes at fixed angles and
            // phases between frames while differing between targets.
            double q = (now * 0.015 + LegionArts.hash(r.target + i)) % 1.0;
            double a = LegionArts.hash(r.target + i + 20) * 6.2831855F;
            LegionArts.spark(painter, feet.m_82520_(Math.cos(a) * 0.6, (half + 0.8) * (1.0 - q), Math.sin(a) * 0.6),
                0.06, MOONLIGHT, 0.6F * blessing * (float) Math.sin(q * Math.PI));
        }
        // The climbing ring repeats every 20 units of now, visible for 10 and hidden for 10. At
        // cadence 10 its height is 0.06 + 10*0.12*half/1.2 = 0.06 + half, the target's top, and
        // its radius has grown from 0.55 to 1.55.
        double cadence = now % 20.0;
        if (cadence < 10.0) {
            float ring = LegionArts.fade(cadence / 10.0) * blessing;
            painter.ring(painter.glow, feet.m_82520_(0.0, 0.06 + cadence * 0.12 * half / 1.2, 0.0), 0.55 + 0.1 * cadence, 0.08, SILVER, 0.55F * ring, 32);
        }
        // Six arcs of 0.6 radians each, evenly spaced, turn slowly around the feet at radius 0.9.
        for (int i = 0; i < 6; i++) {
            double base = now * 0.02 + i * 6.2831855F / 6.0F;
            painter.arc(painter.glow, feet.m_82520_(0.0, 0.06, 0.0), 0.9, 0.06, base, base + 0.6, MOONLIGHT, 0.35F * blessing, 6);
        }
    }

    /**
     * Draws a crescent as a strip of quads around centre, then a soft halo over the same arc;
     * alpha at or below 0.01 skips it all. drift rocks the opening by up to 0.10 radians.
     */
    private static void crescent(KingFxPainter painter, Vec3 centre, double radius, double width, double drift, float alpha) {
        if (alpha <= 0.01F) return;
        // Pull the crescent slightly toward the camera so it is not hidden inside the target.
        Vec3 toEye = painter.camera.m_82546_(centre);
        // The push is applied only when the m_82556_ of the offset exceeds 1, leaving centre alone
        // when the camera is very close.
        if (toEye.m_82556_() > 1.0) {
            centre = centre.m_82549_(toEye.m_82541_().m_82490_(0.6));
        }
        int segments = 24;
        double tilt = -1.0707963267948966 + Math.sin(drift) * 0.10;
        // lo and hi trim 0.75 radians off each end of a full turn, leaving a 1.5 radian gap as the
        // open side.
        double lo = tilt + 0.75;
        double hi = tilt + 6.2831855F - 0.75;
        Vec3 lastInner = null;
        Vec3 lastOuter = null;
        for (int i = 0; i <= segments; i++) {
            double v = i / (double) segments;
            double angle = Mth.m_14139_(v, lo, hi);
            // section is width times sin(PI*v)^0.7: zero at v = 0 and v = 1, equal to width at v =
            // 0.5, so the horns taper to points, and the exponent below 1 keeps the middle fuller
            // than a plain sine.
            double section = width * Math.pow(Math.sin(Math.PI * v), 0.7);
            Vec3 outer = LegionArts.at(centre, Math.cos(angle) * radius, Math.sin(angle) * radius);
            Vec3 inner = LegionArts.at(centre, Math.cos(angle) * (radius - section), Math.sin(angle) * (radius - section));
            // The first sample only records points; each later one emits a quad between the
            // previous and current edges, so 25 samples give 24 quads.
            if (lastInner != null) {
                painter.vertex(painter.glow, lastInner, SILVER, alpha);
                painter.vertex(painter.glow, inner, SILVER, alpha);
                painter.vertex(painter.glow, outer, SILVER, alpha);
                painter.vertex(painter.glow, lastOuter, SILVER, alpha);
            }
            lastInner = inner;
            lastOuter = outer;
        }
        // The halo sits a little inside the outer edge, 2.5 times the crescent width, across the
        // same lo..hi span.
        LegionArts.halo(painter, painter.glow, centre, radius - width * 0.4, width * 2.5, lo, hi, MOONLIGHT, 0.25F * alpha, 24);
    }

    /**
     * Blessing effect: a ground ring from b.at expanding to radius 12 over 26 units, plus motes
     * spiralling up each entity in b.ids; ids that resolve to null are skipped.
     */
    private static void blessing(KingFxPainter painter, ClientLevel level, LegionArts.Blessing b, double now, float partial) {
        double age = now - b.start;
        double bloom = age / 26.0;
        if (bloom < 1.0) {
            Vec3 centre = b.at.m_82520_(0.0, 0.06, 0.0);
            double out = 12.0 * ChampionArtTimeline.easeOut(bloom);
            float fade = LegionArts.fade(bloom);
            painter.ring(painter.glow, centre, out, 0.9, MOONLIGHT, 0.22F * fade, 72);
            painter.ring(painter.glow, centre, out, 0.12, SILVER, 0.55F * fade, 72);
        }
        for (int id : b.ids) {
            Entity entity = level.m_6815_(id);
            if (entity == null) {
                continue;
            }
            Vec3 feet = LegionArts.feet(entity, partial);
            for (int i = 0; i < 5; i++) {
                // Mote i runs from age 3*i + 2 for 22 units and is skipped outside that window;
                // mote 4 runs from 14 to 36, the last of the five.
                double rise = (age - i * 3 - 2.0) / 22.0;
                if (rise < 0.0 || rise > 1.0) {
                    continue;
                }
                // Adding the entity id to the angle staggers the spirals so different entities do
                // not rise in step.
                double angle = i * 1.26 + rise * 2.4 + id;
                double radius = 0.35 + 0.15 * Math.sin(rise * 5.0 + i);
                // Height climbs from 0.2 to 0.2 + 1.1 times the entity's m_20206_; sin(rise*PI)
                // brightens each mote mid-climb and hides it at both ends.
                Vec3 at = feet.m_82520_(Math.cos(angle) * radius, 0.2 + rise * entity.m_20206_() * 1.1, Math.sin(angle) * radius);
                float lit = (float) Math.sin(rise * Math.PI) * 0.85F;
                LegionArts.spark(painter, at, 0.09, SILVER, lit);
                LegionArts.billboard(painter, painter.glow, at, 0.22, MOONLIGHT, 0.25F * lit, 0.0F, 10);
            }
        }
    }

    /**
     * Curse effect in two stages chosen by landAt. While it is NaN, the caster's circle, the
     * closing seal at the target and the thread between them are drawn. Once it is set, a glyph
     * for c.kind with a burst appears at the target, or at c.landPos, for up to 22 units.
     */
    private static void curse(KingFxPainter painter, ClientLevel level, LegionArts.Curse c, double now, float partial) {
        Entity caster = level.m_6815_(c.actor);
        Entity marked = level.m_6815_(c.target);
        if (Double.isNaN(c.landAt)) {
            double age = now - c.start;
            // alive grows over the first 6 units and, once endAt is set, fades over 5 units from
            // it; at or below 0.01 the stage draws nothing.
            float alive = (float) ChampionArtTimeline.smooth(age / 6.0)
                * (Double.isNaN(c.endAt) ? 1.0F : LegionArts.fade((now - c.endAt) / 5.0));
            if (alive <= 0.01F) return;
            // close runs 0 to 1 over the first 40 units and then holds.
            double close = Mth.m_14008_(age / 40.0, 0.0, 1.0);

            if (caster != null) {
                Vec3 floor = LegionArts.feet(caster, partial).m_82520_(0.0, 0.05, 0.0);
                double spin = now * 0.07;
                for (int i = 0; i < 3; i++) {
                    double a = spin + i * 6.2831855F / 3.0F;
                    painter.arc(painter.glow, floor, 0.85, 0.12, a, a + 1.55, LAVENDER, 0.55F * alive, 14);
                }
                painter.ring(painter.glow, floor, 0.62, 0.05, VIOLET, 0.5F * alive, 32);
            }
            if (marked != null) {
                Vec3 floor = LegionArts.feet(marked, partial).m_82520_(0.0, 0.05, 0.0);
                double outer = 1.45;
                // inner starts at the outer radius 1.45 and reaches 0.62 as smooth(close) goes to
                // 1, so the seal tightens on the target.
                double inner = Mth.m_14139_(ChampionArtTimeline.smooth(close), outer, 0.62);
                painter.ring(painter.glow, floor, outer, 0.08, LAVENDER, 0.30F * alive, 48);
                painter.disc(painter.soot, floor, outer + 0.1, NIGHT, 0.32F * alive, 0.12F * alive, 40);
                painter.ring(painter.glow, floor, inner, 0.45, VIOLET, 0.28F * alive, 40);
                double twist = -now * 0.10;
                for (int i = 0; i < 5; i++) {
                    double a = twist + i * 6.2831855F / 5.0F;
                    // Each arc brightens from 0.45 to 0.85 of alive as close rises; its spoke sits
                    // 1.05 radians ahead and spans from 0.12 inside to 0.22 outside the inner
                    // ring.
                    painter.arc(painter.glow, floor, inner, 0.10, a, a + 0.85, LAVENDER, (0.45F + 0.4F * (float) close) * alive, 10);
                    double b = a + 1.05;
                    Vec3 spoke0 = floor.m_82520_(Math.cos(b) * (inner - 0.12), 0.0, Math.sin(b) * (inner - 0.12));
                    Vec3 spoke1 = floor.m_82520_(Math.cos(b) * (inner + 0.22), 0.0, Math.sin(b) * (inner + 0.22));
                    painter.strip(painter.glow, spoke0, spoke1, 0.07, 0.02, SILVER, 0.6F * alive, 0.2F * alive);
                }
                // The thread needs both ends, so it appears only when caster and target both
                // resolve.
                if (caster != null) thread(painter, caster, marked, floor, now, close, alive, partial);
            }
            return;
        }

        double gone = now - c.landAt;
        // c.landPos is required even when the target resolves, since it is the fallback position.
        if (gone > 22.0 || c.landPos == null) return;
        Vec3 base = (marked != null ? LegionArts.feet(marked, partial) : c.landPos).m_82520_(0.0, 0.06, 0.0);
        // present holds at 1 for 2 units and then fades over 16, finishing at gone = 18.
        float present = gone < 2.0 ? 1.0F : LegionArts.fade((gone - 2.0) / 16.0);
        float settle = (float) ChampionArtTimeline.easeOut(gone / 3.0);
        // The glyph starts oversized and settles: settle 0 gives scale 0.95*1.35 = 1.2825, settle
        // 1 gives 0.95.
        glyph(painter, base, c.kind, 0.95 * (1.35 - 0.35 * settle), present);

        // For 12 units a soot ring and a violet ring spread together to radii 1.9 and 2.0; the
        // lavender disc flashes for the first 4.
        double burst = gone / 12.0;
        if (burst < 1.0) {
            painter.ring(painter.soot, base, 0.5 + 1.4 * ChampionArtTimeline.easeOut(burst), 0.6, NIGHT, 0.4F * LegionArts.fade(burst), 40);
            painter.ring(painter.glow, base, 0.5 + 1.5 * ChampionArtTimeline.easeOut(burst), 0.08, VIOLET, 0.5F * LegionArts.fade(burst), 40);
        }
        if (gone < 4.0) {
            painter.disc(painter.glow, base, 1.1, LAVENDER, 0.35F * LegionArts.fade(gone / 4.0), 0.0F, 24);
        }
    }

    /**
     * Draws the violet link from the caster's hand to the target's floor point as a 12-segment
     * curve with three motes travelling along it.
     */
    private static void thread(KingFxPainter painter, Entity caster, Entity marked, Vec3 floor,
                               double now, double close, float alive, float partial) {
        Vec3 hand = caster.m_20299_(partial).m_82520_(0.0, -0.45, 0.0)
            .m_82549_(caster.m_20252_(partial).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.55));
        // The control point is the midpoint lifted by 0.35*(1 - close); at close = 1 it lies on
        // the midpoint and the quadratic curve becomes straight, so the thread pulls taut as the
        // seal closes.
        Vec3 dip = hand.m_165921_(floor, 0.5).m_82520_(0.0, 0.35 * (1.0 - close), 0.0);
        int segments = 12;
        Vec3 last = hand;
        for (int i = 1; i <= segments; i++) {
            Vec3 next = bezier(hand, dip, floor, i / (double) segments);
            // pulse ranges 0.5 to 1.0, and the +i phase makes the ripple travel along the thread.
            float pulse = 0.75F + 0.25F * (float) Math.sin(now * 0.9 + i);
            painter.streak(painter.glow, last, next, 0.22, VIOLET, 0.22F * alive, 0.22F * alive);
            painter.streak(painter.glow, last, next, 0.04, PALE_VIOLET, 0.6F * alive * pulse, 0.6F * alive * pulse);
            last = next;
        }
        for (int i = 0; i < 3; i++) {
            double q = (now * 0.05 + i / 3.0) % 1.0;
            LegionArts.spark(painter, bezier(hand, dip, floor, q), 0.08, PALE_VIOLET, 0.85F * alive * (float) Math.sin(q * Math.PI));
        }
    }

    /**
     * Quadratic Bézier point with weights (1-t)^2, 2(1-t)t and t^2, which sum to 1; t = 0 returns
     * a, t = 1 returns c, and b only pulls the curve toward itself.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        return a.m_82490_((1.0 - t) * (1.0 - t)).m_82549_(b.m_82490_(2.0 * (1.0 - t) * t)).m_82549_(c.m_82490_(t * t));
    }

    /**
     * kind 0 draws three rings of three arcs, each ring turned 0.6 further; 1 two offset arcs with
     * a silver inner arc; 2 a square inside a violet ring; 3 a dark disc with a silver rim and ten
     * rays. Any other value uses the default ring with eight inward strokes.
     */
    private static void glyph(KingFxPainter painter, Vec3 at, int kind, double scale, float alpha) {
        switch (kind) {
            case 0 -> {
                for (int ring = 0; ring < 3; ring++) {
                    double r = scale * (0.45 + ring * 0.27);
                    for (int k = 0; k < 3; k++) {
                        double a = k * 6.2831855F / 3.0F + ring * 0.6;
                        painter.arc(painter.glow, at, r, 0.09, a, a + 1.6, LAVENDER, alpha * 0.8F, 10);
                    }
                }
            }
            case 1 -> {
                painter.arc(painter.glow, at, scale * 0.85, 0.14, 0.4, 2.7, LAVENDER, alpha, 18);
                painter.arc(painter.glow, at.m_82520_(0.12, 0.0, -0.08), scale * 0.85, 0.14, 3.3, 5.6, LAVENDER, alpha * 0.75F, 18);
                painter.arc(painter.glow, at.m_82520_(0.18, 0.0, 0.0), scale * 0.55, 0.08, 0.8, 2.3, SILVER, alpha * 0.6F, 12);
            }
            case 2 -> {
                double span = scale * 0.62;
                Vec3[] gate = {
                    at.m_82520_(-span, 0.0, -span), at.m_82520_(span, 0.0, -span),
                    at.m_82520_(span, 0.0, span), at.m_82520_(-span, 0.0, span)
                };
                for (int i = 0; i < 4; i++) {
                    painter.strip(painter.glow, gate[i], gate[(i + 1) % 4], 0.10, 0.10, LAVENDER, alpha, alpha);
                }
                painter.ring(painter.glow, at, scale * 0.9, 0.06, VIOLET, 0.6F * alpha, 36);
            }
            case 3 -> {
                painter.disc(painter.soot, at, scale * 0.8, NIGHT, 0.75F * alpha, 0.6F * alpha, 32);
                painter.ring(painter.glow, at, scale * 0.82, 0.08, SILVER, alpha, 40);
                for (int i = 0; i < 10; i++) {
                    double a = i * 6.2831855F / 10.0F;
                    painter.strip(painter.glow, at.m_82520_(Math.cos(a) * scale * 0.86, 0.0, Math.sin(a) * scale * 0.86),
                        at.m_82520_(Math.cos(a) * scale * 1.2, 0.0, Math.sin(a) * scale * 1.2), 0.07, 0.0, LAVENDER, 0.7F * alpha, 0.0F);
                }
            }
            default -> {
                painter.ring(painter.glow, at, scale * 0.85, 0.10, LAVENDER, alpha, 40);
                for (int i = 0; i < 8; i++) {
                    double a = i * 6.2831855F / 8.0F + 0.2;
                    painter.strip(painter.glow, at.m_82520_(Math.cos(a) * scale * 0.85, 0.0, Math.sin(a) * scale * 0.85),
                        at.m_82520_(Math.cos(a) * scale * 0.45, 0.0, Math.sin(a) * scale * 0.45), 0.14, 0.0, LAVENDER, alpha, alpha * 0.2F);
                }
            }
        }
    }

    /**
     * Moon effect with overlapping stages: a growing moon at the caster while neither falling nor
     * shattered and age < 106, a ground warning once lockAt and anchor are set, the drop from
     * fallFrom to the anchor, the impact after impactAt, the shatter after shatterAt, and a flare
     * on the caster around LegionArts.moonReveal.
     */
    private static void moon(KingFxPainter painter, ClientLevel level, LegionArts.Moon m, double now, float partial) {
        Entity caster = level.m_6815_(m.actor);
        double age = now - m.start;
        boolean shattered = !Double.isNaN(m.shatterAt);
        boolean falling = !Double.isNaN(m.fallAt);
        // landed needs impactAt set and reached, so a future impact time does not start the impact
        // visuals early.
        boolean landed = !Double.isNaN(m.impactAt) && now >= m.impactAt;

        if (!shattered && !falling && age < 106.0) {
            double grow = ChampionArtTimeline.smooth(age / 70.0);
            // Radius grows from 0.78 at grow 0 to 2.6 at grow 1, grow's argument reaching 1 at age
            // 70.
            double radius = 2.6 * (0.3 + 0.7 * grow);
            // The moon sits over the caster while it resolves, otherwise over m.base raised by
            // moonLift(age); both take the same fixed lift.
            Vec3 centre = (caster != null
                ? LegionArts.feet(caster, partial)
                : m.base.m_82520_(0.0, ChampionArtTimeline.moonLift(age), 0.0)).m_82520_(0.0, 1.2100000000000002, 0.0);

            float present = (float) ChampionArtTimeline.smooth(age / 8.0);
            if (age < 10.0) {
                dissolve(painter, centre, age);
            }
            // glowIn holds back the corona, rays, stars and dust until its argument reaches 1 at
            // age 30, while the body itself appears within 8 units.
            float glowIn = present * (float) ChampionArtTimeline.smooth(age / 30.0);
            MoonGlory.corona(painter, centre, radius, now, glowIn * (float) (0.4 + 0.6 * grow));
            MoonGlory.rays(painter, centre, radius, now, glowIn * (float) grow);
            MoonGlory.starfield(painter, centre, radius * 2.4 + 1.5, now, glowIn, m.actor * 31, 30);
            MoonGlory.dust(painter, centre, radius, now, glowIn, m.actor * 17);
            moonBody(painter, centre, radius, grow, present, now);
            runes(painter, centre, radius * 1.38, now, present * (float) grow);
            ward(painter, centre, radius * 1.14, m, now, present);

            // Seven motes drift from a ring of radius 1.6 around m.base into the moon centre, each
            // cycle lasting about 33 units (1/0.03).
            for (int i = 0; i < 7; i++) {
                double q = (now * 0.03 + i / 7.0) % 1.0;
                double a = i * 2.3 + now * 0.02;
                Vec3 from = m.base.m_82520_(Math.cos(a) * 1.6, 0.1, Math.sin(a) * 1.6);
                LegionArts.spark(painter, from.m_165921_(centre, ChampionArtTimeline.smooth(q)), 0.08, SILVER, 0.7F * (float) Math.sin(q * Math.PI) * present);
            }
        }

        // The warning stays while locked, anchored and unshattered, and for under 2 units after
        // landing.
        if (!Double.isNaN(m.lockAt) && m.anchor != null && !shattered && !(landed && now >= m.impactAt + 2.0)) {
            telegraph(painter, m, now);
        }

        if (falling && !landed && m.anchor != null && m.fallFrom != null) {
            // fall runs 0 to 1 over 20 units; positions use fall*fall so the drop starts slow and
            // speeds up.
            double fall = Mth.m_14008_((now - m.fallAt) / 20.0, 0.0, 1.0);
            double radius = 2.6 * (1.0 + 0.18 * fall);
            // stage is raised by radius + 0.25 so the moon, grown to about 2.6*1.18 = 3.07, comes
            // to rest with its edge just above the anchor.
            Vec3 stage = m.anchor.m_82520_(0.0, radius + 0.25, 0.0);
            // Four fading copies trail behind, copy i lagging 0.07*i in fall and shrinking 8% per
            // step, drawn from the farthest inward.
            for (int i = 4; i >= 1; i--) {
                double q = Math.max(0.0, fall - i * 0.07);
                Vec3 echo = m.fallFrom.m_165921_(stage, q * q);
                LegionArts.billboard(painter, painter.glow, echo, radius * (1.0 - i * 0.08), MOONLIGHT, 0.12F / i, 0.0F, 32);
            }
            Vec3 live = m.fallFrom.m_165921_(stage, fall * fall);
            MoonGlory.wake(painter, m.fallFrom, stage, fall * fall, now - m.fallAt, now);
            MoonGlory.corona(painter, live, radius, now, 1.0F - 0.4F * (float) fall);
            MoonGlory.starfield(painter, live, radius * 2.0 + 1.0, now, 1.0F - (float) fall, m.actor * 31, 18);
            moonBody(painter, live, radius, 1.0, 1.0F, now);
            // Passing now*2.5 spins the runes 2.5 times faster during the drop while they fade
            // with fall.
            runes(painter, live, radius * 1.38, now * 2.5, 1.0F - (float) fall);
        }

        if (landed) {
            impact(painter, m.anchor, now - m.impactAt, now);
            MoonGlory.landing(painter, m.anchor, now - m.impactAt, now);
        }
        if (shattered) {
            shatter(painter, m.shatterPos, now - m.shatterAt);
        }

        // since counts from the reveal time. When shattered the flare runs from since -8 to 10;
        // otherwise from 0 to 14, passed as since - 4 so form sees -4 to 10.
        double since = now - LegionArts.moonReveal(m);
        if (caster != null && shattered && since > -8.0 && since < 10.0) {
            form(painter, LegionArts.feet(caster, partial), caster.m_20206_(), since, now);
        }
        if (caster != null && !shattered && since >= 0.0 && since < 14.0) {
            form(painter, LegionArts.feet(caster, partial), caster.m_20206_(), since - 4.0, now);
        }
    }

    /**
     * Over 10 units sixteen motes gather from below into the centre, each up to 0.3 ahead by its
     * hash, lifting 0.6 as they arrive.
     */
    private static void dissolve(KingFxPainter painter, Vec3 centre, double age) {
        float haze = LegionArts.fade(age / 10.0);
        for (int i = 0; i < 16; i++) {
            double q = Mth.m_14008_(age / 10.0 + LegionArts.hash(i) * 0.3, 0.0, 1.0);
            double a = LegionArts.hash(i + 5) * 6.2831855F;
            Vec3 from = centre.m_82520_(Math.cos(a) * 0.35, -1.0 + LegionArts.hash(i + 9) * 1.8, Math.sin(a) * 0.35);
            LegionArts.spark(painter, from.m_165921_(centre, ChampionArtTimeline.smooth(q)).m_82520_(0.0, q * 0.6, 0.0), 0.10, SILVER, haze * (float) Math.sin(q * Math.PI + 0.3));
        }
        LegionArts.billboard(painter, painter.glow, centre, 1.2, MOONLIGHT, 0.35F * haze, 0.0F, 20);
    }

    /**
     * Flare on a figure: foot rings, a wall and 22 converging motes. birth's argument runs 0 to 1
     * over since -8 to 2; lit rises over since -8 to -4 and, from since 0, fades over 10.
     */
    private static void form(KingFxPainter painter, Vec3 feet, double height, double since, double now) {
        double birth = ChampionArtTimeline.smooth((since + 8.0) / 10.0);
        float lit = since < 0.0 ? (float) ChampionArtTimeline.smooth((since + 8.0) / 4.0) : LegionArts.fade(since / 10.0);
        Vec3 foot = feet.m_82520_(0.0, 0.05, 0.0);
        painter.ring(painter.glow, foot, 0.6 + 0.6 * birth, 0.12, SILVER, 0.7F * lit, 40);
        painter.ring(painter.glow, foot, 0.6 + 0.6 * birth, 0.6, MOONLIGHT, 0.25F * lit, 40);
        painter.wall(painter.glow, foot, 0.55, height * (0.4 + 0.8 * birth), MOONLIGHT, 0.28F * lit, 0.0F, 24);
        for (int i = 0; i < 22; i++) {
            // Each mote's progress is birth*1.2 less up to 0.2 by hash, clamped to 0..1, so
            // arrivals are staggered.
            double q = Mth.m_14008_(birth * 1.2 - LegionArts.hash(i) * 0.2, 0.0, 1.0);
            double a = LegionArts.hash(i + 3) * 6.2831855F + now * 0.05;
            double lift = LegionArts.hash(i + 7) * height;
            Vec3 col = feet.m_82520_(Math.cos(a) * 0.25, lift, Math.sin(a) * 0.25);
            // A mote starts 1.6 out and 1.8 above its final height and moves onto a column of
            // radius 0.25, brightening from 0.4 to 1.0 of lit.
            LegionArts.spark(painter, feet.m_82520_(Math.cos(a) * 1.6, lift + 1.8, Math.sin(a) * 1.6).m_165921_(col, ChampionArtTimeline.smooth(q)),
                0.09, SILVER, lit * (float) (0.4 + 0.6 * q));
        }
        if (since >= 0.0 && since < 4.0) {
            LegionArts.billboard(painter, painter.glow, feet.m_82520_(0.0, height * 0.55, 0.0), 1.6, SILVER,
                0.55F * LegionArts.fade(since / 4.0), 0.0F, 24);
        }
    }

    /**
     * Moon disc: dark soot backing, wide soft glow, a lit band bounded by a terminator, up to four
     * markings and a silver rim; grow sets how much of the face is lit.
     */
    private static void moonBody(KingFxPainter painter, Vec3 centre, double radius, double grow, float present, double now) {
        LegionArts.billboard(painter, painter.soot, centre, radius, NIGHT, 0.55F * present, 0.45F * present, 40);
        LegionArts.billboard(painter, painter.glow, centre, radius * 2.1, MOONLIGHT, 0.16F * present * (float) grow, 0.0F, 40);

        // Lit band between the limb and the terminator, which sweeps across as the moon grows.
        int rings = 28;
        // The band's inner edge factor 1 - 2*terminator runs 0.76 to -1. Each slice spans from
        // halfChord*factor to halfChord: grow 0 gives a sliver at the rim, grow 0.5 (terminator
        // 0.56, factor -0.12) just past the middle, grow 1 the whole slice.
        double terminator = 0.12 + 0.88 * grow;
        // 28 slices along the second offset; each quad joins the band edges of two neighbouring
        // slices, and halfChord is the disc's half-width there, clamped at zero at the rim.
        for (int i = 0; i < rings; i++) {
            double th0 = -radius + 2.0 * radius * i / rings;
            double th1 = -radius + 2.0 * radius * (i + 1) / rings;
            double halfChord0 = Math.sqrt(Math.max(0.0, radius * radius - th0 * th0));
            double halfChord1 = Math.sqrt(Math.max(0.0, radius * radius - th1 * th1));
            double r0 = halfChord0 * (1.0 - 2.0 * terminator);
            double r1 = halfChord1 * (1.0 - 2.0 * terminator);
            // Shade is 0.75 at the middle slice and 0.50 at both ends; the inner edge takes 0.55
            // of it so the terminator reads soft.
            float shade0 = 0.50F + 0.25F * (float) (1.0 - Math.abs(th0) / radius);
            float shade1 = 0.50F + 0.25F * (float) (1.0 - Math.abs(th1) / radius);
            painter.vertex(painter.glow, LegionArts.at(centre, r0, th0), SILVER, shade0 * 0.55F * present);
            painter.vertex(painter.glow, LegionArts.at(centre, halfChord0, th0), SILVER, shade0 * present);
            painter.vertex(painter.glow, LegionArts.at(centre, halfChord1, th1), SILVER, shade1 * present);
            painter.vertex(painter.glow, LegionArts.at(centre, r1, th1), SILVER, shade1 * 0.55F * present);
        }

        for (int i = 0; i < 4; i++) {
            double a = i * 1.9 + 0.6;
            double d = radius * (0.25 + 0.15 * i);
            double u = Math.cos(a) * d;
            double v = Math.sin(a) * d;
            // A marking is drawn only where its first offset reaches the band's inner edge, so
            // markings appear only on the lit side as the terminator sweeps.
            if (!(u < radius * (1.0 - 2.0 * terminator))) {
                LegionArts.billboard(painter, painter.glow, LegionArts.at(centre, u, v), radius * (0.18 + 0.05 * i), DEEP, 0.18F * present, 0.0F, 14);
            }
        }
        LegionArts.halo(painter, painter.glow, centre, radius, 0.12, 0.0, 6.2831855F, SILVER, 0.65F * present * (float) (0.3 + 0.7 * grow), 48);
    }

    /**
     * 16 ticks turning with now: every third (i = 0, 3, ..., 15, six in all) is 0.32 long instead
     * of 0.18, and every fourth (four in all) gets a radial stroke from 0.95 to 1.08 of the
     * radius.
     */
    private static void runes(KingFxPainter painter, Vec3 centre, double radius, double now, float present) {
        if (present <= 0.01F) return;
        int n = 16;
        double turn = now * 0.025;
        for (int i = 0; i < n; i++) {
            double a = turn + i * 6.2831855F / n;
            double x = Math.cos(a) * radius;
            double y = Math.sin(a) * radius;
            // (nx, ny) is the tangent at angle a, so each tick lies along the circle rather than
            // across it.
            double nx = -Math.sin(a);
            double ny = Math.cos(a);
            double mark = i % 3 == 0 ? 0.32 : 0.18;
            LegionArts.line(painter, painter.glow, centre, x - nx * mark, y - ny * mark, x + nx * mark, y + ny * mark, 0.05, SILVER, 0.6F * present, 0.6F * present);
            if (i % 4 == 0) {
                LegionArts.line(painter, painter.glow, centre, x * 0.95, y * 0.95, x * 1.08, y * 1.08, 0.04, MOONLIGHT, 0.5F * present, 0.5F * present);
            }
        }
        LegionArts.halo(painter, painter.glow, centre, radius, 0.05, 0.0, 6.2831855F, MOONLIGHT, 0.25F * present, 64);
    }

    /**
     * The remaining ward is an arc from PI/2 spanning m.ward of a full turn, so 0.5 gives a half
     * circle; below 0.001 nothing is drawn.
     */
    private static void ward(KingFxPainter painter, Vec3 centre, double radius, LegionArts.Moon m, double now, float present) {
        if (m.ward <= 0.001F) return;
        double a0 = Math.PI / 2.0;
        double span = 6.2831855F * m.ward;
        // After a hit in wardHitAt the arc thickens by up to 0.12 and brightens to full, easing
        // back over 6 units; NaN means no hit.
        float blow = Double.isNaN(m.wardHitAt) ? 0.0F : LegionArts.fade((now - m.wardHitAt) / 6.0);
        LegionArts.halo(painter, painter.glow, centre, radius, 0.16 + 0.12 * blow, a0, a0 + span, SILVER, (0.55F + 0.45F * blow) * present, 64);
        LegionArts.halo(painter, painter.glow, centre, radius, 0.50, a0, a0 + span, MOONLIGHT, 0.12F * present, 48);
    }

    /**
     * Warning of radius 9 around m.anchor: it fades in over 5 units from lockAt, a disc fills it
     * over 30, and once fallAt is set the rim throbs between 0.5 and 1.0.
     */
    private static void telegraph(KingFxPainter painter, LegionArts.Moon m, double now) {
        Vec3 floor = m.anchor.m_82520_(0.0, 0.06, 0.0);
        double warn = now - m.lockAt;
        double progress = Mth.m_14008_(warn / 30.0, 0.0, 1.0);
        float in = (float) ChampionArtTimeline.smooth(warn / 5.0);
        float pulse = Double.isNaN(m.fallAt) ? 1.0F : 0.75F + 0.25F * (float) Math.sin(now * 1.6);
        double area = 9.0;

        painter.disc(painter.soot, floor, area, NIGHT, 0.08F * in, 0.18F * in, 64);
        painter.ring(painter.glow, floor, area, 0.9, MOONLIGHT, 0.25F * in * pulse, 96);
        painter.ring(painter.glow, floor, area, 0.14, SILVER, 0.85F * in * pulse, 96);
        painter.disc(painter.glow, floor, area * ChampionArtTimeline.smooth(progress), MOONLIGHT, 0.04F * in, 0.2F * in * pulse, 64);

        double sweep = now * 0.02;
        // Twelve arcs of 0.32 radians at 0.78 of the radius rotate slowly.
        for (int i = 0; i < 12; i++) {
            double a = sweep + i * 6.2831855F / 12.0F;
            painter.arc(painter.glow, floor, area * 0.78, 0.10, a, a + 0.32, SILVER, 0.55F * in, 6);
        }

        painter.ring(painter.glow, floor, area * 0.62, 0.05, MOONLIGHT, 0.4F * in, 64);
        // Four arrowheads at right angles slide inward: chase repeats every 20 units of now,
        // taking reach from 1.05 to 0.70 of the radius; both strokes meet at a tip 0.6 nearer the
        // centre, and sin(chase*PI) fades each arrow at both ends.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0 + sweep * 0.5;
            double chase = now * 0.05 % 1.0;
            double reach = area * (1.05 - 0.35 * chase);
            Vec3 tip = floor.m_82520_(Math.cos(a) * (reach - 0.6), 0.0, Math.sin(a) * (reach - 0.6));
            Vec3 left = floor.m_82520_(Math.cos(a - 0.08) * reach, 0.0, Math.sin(a - 0.08) * reach);
            Vec3 right = floor.m_82520_(Math.cos(a + 0.08) * reach, 0.0, Math.sin(a + 0.08) * reach);
            float hot = 0.7F * in * (float) Math.sin(chase * Math.PI);
            painter.strip(painter.glow, left, tip, 0.08, 0.08, SILVER, hot, hot);
            painter.strip(painter.glow, right, tip, 0.08, 0.08, SILVER, hot, hot);
        }
    }

    /**
     * Impact lasting 36 units: a 7-unit flash, a shock ring out to 9*1.3 = 11.7 over 13, a wall
     * whose height drops from 4 to 0 over 20, slower-fading scorch disc and ring, and 18 thrown
     * streaks; null anchor draws nothing.
     */
    private static void impact(KingFxPainter painter, Vec3 anchor, double age, double now) {
        if (anchor == null || age > 36.0) return;
        Vec3 floor = anchor.m_82520_(0.0, 0.06, 0.0);
        double radius = 9.0;
        if (age < 7.0) {
            LegionArts.billboard(painter, painter.glow, anchor.m_82520_(0.0, 1.6, 0.0), 4.5 + age * 0.8, SILVER, 0.85F * LegionArts.fade(age / 7.0), 0.0F, 40);
        }
        double boom = age / 13.0;
        if (boom < 1.0) {
            double out = radius * 1.3 * ChampionArtTimeline.easeOut(boom);
            painter.ring(painter.glow, floor, out, 1.6, MOONLIGHT, 0.55F * LegionArts.fade(boom), 96);
            painter.ring(painter.glow, floor, out, 0.20, SILVER, 0.9F * LegionArts.fade(boom), 96);
        }
        double rush = age / 20.0;
        if (rush < 1.0) {
            painter.wall(painter.glow, floor, radius * ChampionArtTimeline.easeOut(age / 7.0), 4.0 * (1.0 - rush), MOONLIGHT, 0.45F * LegionArts.fade(rush), 0.0F, 64);
        }
        painter.disc(painter.soot, floor, radius * 0.8, NIGHT, 0.4F * LegionArts.fade(age / 36.0), 0.0F, 48);
        painter.ring(painter.glow, floor, radius * 0.8, 0.3, LAVENDER, 0.35F * LegionArts.fade(age / 30.0), 64);
        for (int i = 0; i < 18; i++) {
            double a = i * 6.2831855F / 18.0F + LegionArts.hash(i) * 0.3;
            double q = Mth.m_14008_(age / 16.0, 0.0, 1.0);
            double hurl = (1.0 + LegionArts.hash(i + 40) * 4.0) * ChampionArtTimeline.easeOut(q);
            // rise follows 2q - 1.6q^2, peaking at 0.625 when q = 0.625 and ending at 0.4, so
            // debris arcs up and settles partway; hurl is 1 plus 4 times a hash, eased out.
            double rise = (2.5 + LegionArts.hash(i + 80) * 2.0) * (2.0 * q - q * q * 1.6);
            Vec3 tip = floor.m_82520_(Math.cos(a) * hurl, rise, Math.sin(a) * hurl);
            Vec3 root = floor.m_82520_(Math.cos(a) * hurl * 0.75, rise * 0.7, Math.sin(a) * hurl * 0.75);
            // Alpha 0 at the root and up to 0.9 at the tip gives each streak a fading tail.
            painter.streak(painter.glow, root, tip, 0.07, SILVER, 0.0F, 0.9F * LegionArts.fade(q));
        }
    }

    /**
     * Shatter for 28 units: eight cracks spread over 2.5 units while the disc flares and fades
     * over 5, a glow for 7, and 18 shards flying out and dropping; null centre draws nothing.
     */
    private static void shatter(KingFxPainter painter, Vec3 centre, double age) {
        if (centre == null || age > 28.0) return;
        double radius = 2.6;
        if (age < 5.0) {
            float flare = LegionArts.fade(age / 5.0);
            for (int i = 0; i < 8; i++) {
                double a = i * 6.2831855F / 8.0F + LegionArts.hash(i) * 0.4;
                double reach = radius * ChampionArtTimeline.easeOut(age / 2.5);
                LegionArts.line(painter, painter.glow, centre, 0.0, 0.0, Math.cos(a) * reach, Math.sin(a) * reach,
                    0.06, SILVER, flare, flare * 0.4F);
            }
            moonBody(painter, centre, radius, 1.0, flare, 0.0);
        }
        if (age < 7.0) {
            LegionArts.billboard(painter, painter.glow, centre, radius * 1.6, MOONLIGHT, 0.5F * LegionArts.fade(age / 7.0), 0.0F, 32);
        }

        double fly = age / 28.0;
        for (int i = 0; i < 18; i++) {
            double a = i * 6.2831855F / 18.0F + LegionArts.hash(i + 7) * 0.5;
            double speed = 0.12 + LegionArts.hash(i + 21) * 0.10;
            double u = Math.cos(a) * (radius * 0.5 + speed * age);
            double v = Math.sin(a) * (radius * 0.5 + speed * age);
            // Shards leave from half the moon radius at 0.12 plus 0.10 times a hash per unit,
            // dropping 0.012*age^2, about 9.4 at age 28, while their size falls to half.
            double drop = 0.012 * age * age;
            double size = (0.15 + LegionArts.hash(i + 33) * 0.18) * (1.0 - fly * 0.5);
            double spin = i + age * 0.3;
            Vec3 shard = LegionArts.at(centre, u, v - drop);
            float fade = LegionArts.fade(fly) * 0.85F;
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin) * size, Math.sin(spin) * size), SILVER, fade);
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 2.1) * size, Math.sin(spin + 2.1) * size), MOONLIGHT, fade);
            // The last two vertices repeat, so each shard's four-vertex group has only three
            // distinct corners.
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 3.9) * size * 0.7, Math.sin(spin + 3.9) * size * 0.7), DEEP, fade * 0.6F);
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 3.9) * size * 0.7, Math.sin(spin + 3.9) * size * 0.7), DEEP, fade * 0.6F);
        }
    }

    /**
     * Veil effect by age: a beam from 28 above the palm (age 6 to 36), light gathering at the palm
     * (16 to 34), then from 30 a dome up to radius 10 over v.centre that fades after v.close()
     * and, once breakAt is set, fades faster and drops shards.
     */
    private static void veil(KingFxPainter painter, ClientLevel level, LegionArts.Veil v, double now, float partial) {
        Entity caster = level.m_6815_(v.actor);
        double age = now - v.start;
        boolean shattered = !Double.isNaN(v.breakAt);
        // With no caster, the palm falls back to 2.4 above v.centre so beam and glow still have an
        // anchor.
        Vec3 palm = caster != null ? palm(caster, partial) : v.centre.m_82520_(0.0, 2.4, 0.0);

        if (!shattered && age >= 6.0 && age < 36.0) {
            double climb = ChampionArtTimeline.smooth((age - 6.0) / 10.0);
            Vec3 sky = palm.m_82520_(0.0, 28.0, 0.0);
            // head is placed between sky and palm by climb, whose argument runs 0 to 1 over age 6
            // to 16.
            Vec3 head = sky.m_165921_(palm, climb);
            float rise = (float) ChampionArtTimeline.smooth((age - 6.0) / 3.0) * LegionArts.fade((age - 16.0) / 16.0);
            painter.streak(painter.glow, head, sky, 0.9, MOONLIGHT, 0.25F * rise, 0.0F);
            painter.streak(painter.glow, head, sky, 0.22, SILVER, 0.85F * rise, 0.1F * rise);
            LegionArts.billboard(painter, painter.glow, head, 0.7, SILVER, 0.6F * rise, 0.0F, 20);
        }
        if (!shattered && age >= 16.0 && age < 34.0) {
            double weave = ChampionArtTimeline.smooth((age - 16.0) / 14.0);
            float breath = (float) ChampionArtTimeline.smooth((age - 16.0) / 3.0) * LegionArts.fade((age - 30.0) / 4.0);
            LegionArts.billboard(painter, painter.glow, palm, 0.25 + 0.55 * weave, SILVER, 0.8F * breath, 0.0F, 24);
            LegionArts.billboard(painter, painter.glow, palm, 0.8 + 1.2 * weave, MOONLIGHT, 0.25F * breath, 0.0F, 24);
            for (int i = 0; i < 10; i++) {
                // Ten motes spiral in on orbits shrinking from 1.8 to 0, each cycle lasting about
                // 14 units of age.
                double q = (age * 0.07 + i / 10.0) % 1.0;
                double a = i * 0.63 + q * 5.0;
                double orbit = 1.8 * (1.0 - q);
                LegionArts.spark(painter, palm.m_82520_(Math.cos(a) * orbit, (LegionArts.hash(i) - 0.5) * 1.2 * (1.0 - q), Math.sin(a) * orbit),
                    0.08, SILVER, 0.8F * (float) Math.sin(q * Math.PI) * breath);
            }
        }

        // Only the dome phase runs past here, bloom reaching full over 8 units from age 30.
        if (age < 30.0) return;
        double bloom = ChampionArtTimeline.easeOut((age - 30.0) / 8.0);
        float present = (float) bloom;
        // After v.close() the dome fades over 16 units; a break multiplies in a 6-unit fade, and
        // both can apply together.
        if (age >= v.close()) present *= LegionArts.fade((age - v.close()) / 16.0);
        if (shattered) present *= LegionArts.fade((now - v.breakAt) / 6.0);

        if (age < 37.0) {
            LegionArts.billboard(painter, painter.glow, palm, 3.5, SILVER, 0.75F * LegionArts.fade((age - 30.0) / 7.0), 0.0F, 32);
        }
        if (present > 0.01F) {
            // The last argument is 0 until v.close() and then climbs 1/16 per unit; dome uses it
            // to remove rows.
            dome(painter, v.centre, 10.0 * bloom, now, present, age >= v.close() ? (age - v.close()) / 16.0 : 0.0);
        }
        if (shattered) {
            fall(painter, v.centre, now - v.breakAt);
        }
    }

    /**
     * Body angle is interpolated by partial for a LivingEntity, otherwise read from m_146908_,
     * then scaled by 0.017453292 before building right and front.
     */
    private static Vec3 palm(Entity caster, float partial) {
        float body = caster instanceof LivingEntity living
            ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
            : caster.m_146908_();
        // Offsets scale with m_20206_ over 1.99: a caster 1.99 tall gets the palm 2.45 above the
        // feet and 0.32 sideways, plus a fixed 0.12 forward.
        double height = caster.m_20206_() / 1.99;
        float side = body * 0.017453292F;
        Vec3 right = new Vec3(Mth.m_14089_(side), 0.0, Mth.m_14031_(side));
        Vec3 front = new Vec3(-Mth.m_14031_(side), 0.0, Mth.m_14089_(side));
        Vec3 feet = LegionArts.feet(caster, partial);
        return feet.m_82520_(0.0, 2.45 * height, 0.0).m_82549_(right.m_82490_(0.32 * height)).m_82549_(front.m_82490_(0.12));
    }

    /**
     * Hemisphere shell with floor rings; below radius 0.2 nothing is drawn. The grid is built once
     * per call and shared by the shell quads, meridians and parallels.
     */
    private static void dome(KingFxPainter painter, Vec3 centre, double radius, double now, float present, double breaking) {
        if (radius < 0.2) return;
        int rings = 9;
        int sectors = 36;
        // Ten rows from the rim (i = 0) to the top (i = 9) and 37 columns; column 36 repeats
        // column 0's angle, closing the seam.
        Vec3[][] grid = new Vec3[rings + 1][sectors + 1];
        float[][] facing = new float[rings + 1][sectors + 1];
        for (int i = 0; i <= rings; i++) {
            double lat = Math.PI / 2.0 * i / rings;
            for (int j = 0; j <= sectors; j++) {
                double lon = 6.2831855F * j / sectors;
                Vec3 normal = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
                Vec3 point = centre.m_82549_(normal.m_82490_(radius));
                grid[i][j] = point;
                // Brighter where the dome is seen edge-on.
                double edge = Math.abs(normal.m_82526_(point.m_82546_(painter.camera).m_82541_()));
                float weave = 0.85F + 0.15F * (float) Math.sin(lat * 9.0 - now * 0.12 + lon * 2.0);
                // edge is 0 where the shell is seen edge-on, giving 0.06 + 0.9 = 0.96, and 1 where
                // it faces the camera, giving 0.06, before a weave ripple of 0.70 to 1.0.
                facing[i][j] = (float) (0.06 + 0.9 * Math.pow(1.0 - edge, 2.5)) * weave;
            }
        }

        // sweep = breaking*11 removes rows from the rim up: row i keeps clamp(i + 1 - sweep). At
        // breaking 0.5, sweep 5.5 hides rows 0 to 4, halves row 5 and keeps 6 to 8; from breaking
        // 9/11 every row is gone.
        double sweep = breaking * (rings + 2);
        for (int i = 0; i < rings; i++) {
            float cap = present * (float) Mth.m_14008_(i + 1 - sweep, 0.0, 1.0);
            if (cap <= 0.01F) continue;
            for (int j = 0; j < sectors; j++) {
                painter.vertex(painter.glow, grid[i][j], MOONLIGHT, 0.28F * cap * facing[i][j]);
                painter.vertex(painter.glow, grid[i][j + 1], MOONLIGHT, 0.28F * cap * facing[i][j + 1]);
                painter.vertex(painter.glow, grid[i + 1][j + 1], MOONLIGHT, 0.28F * cap * facing[i + 1][j + 1]);
                painter.vertex(painter.glow, grid[i + 1][j], MOONLIGHT, 0.28F * cap * facing[i + 1][j]);
            }
        }

        // Meridians use every fourth column, nine in all, lit by the brighter facing of their two
        // endpoints.
        for (int j = 0; j < sectors; j += 4) {
            for (int i = 0; i < rings; i++) {
                float mesh = 0.34F * (present * (float) Mth.m_14008_(i + 1 - sweep, 0.0, 1.0))
                    * (0.3F + 0.7F * Math.max(facing[i][j], facing[i + 1][j]));
                painter.streak(painter.glow, grid[i][j], grid[i + 1][j], 0.05, SILVER, mesh, mesh);
            }
        }
        // Only rows 2 and 5 get parallels, each fading with its row as the break sweeps up.
        for (int i : new int[] {2, 5}) {
            float cap = present * (float) Mth.m_14008_(i + 1 - sweep, 0.0, 1.0);
            for (int j = 0; j < sectors; j++) {
                float parallel = 0.32F * cap * (0.3F + 0.7F * facing[i][j]);
                painter.streak(painter.glow, grid[i][j], grid[i][j + 1], 0.04, SILVER, parallel, parallel);
            }
        }

        Vec3 floor = centre.m_82520_(0.0, 0.06, 0.0);
        painter.ring(painter.glow, floor, radius, 0.2, SILVER, 0.8F * present, 96);
        painter.ring(painter.glow, floor, radius, 1.0, MOONLIGHT, 0.22F * present, 96);
        painter.disc(painter.glow, floor, radius, MOONLIGHT, 0.02F * present, 0.1F * present, 64);
        double turn = now * 0.015;
        for (int i = 0; i < 20; i++) {
            double a = turn + i * 6.2831855F / 20.0F;
            painter.arc(painter.glow, floor, radius * 0.88, 0.10, a, a + 0.18, SILVER, 0.5F * present, 4);
        }
        painter.ring(painter.glow, floor, radius * 0.8, 0.04, MOONLIGHT, 0.4F * present, 80);

        // Eighteen motes at hashed spots within 0.85 of the radius sink from 0.85 to 0.05 of the
        // radius, but rise from 0.2 of it once breaking is above 0.
        for (int i = 0; i < 18; i++) {
            double q = (now * 0.012 + LegionArts.hash(i)) % 1.0;
            double a = LegionArts.hash(i + 50) * 6.2831855F;
            double u = Math.sqrt(LegionArts.hash(i + 90)) * radius * 0.85;
            double v = breaking > 0.0 ? radius * 0.2 + q * radius : radius * (0.85 - 0.8 * q);
            LegionArts.spark(painter, centre.m_82520_(Math.cos(a) * u, v, Math.sin(a) * u), 0.08, SILVER,
                0.7F * present * (float) Math.sin(q * Math.PI));
        }
    }

    /**
     * For 30 units after a break, 26 shards placed by hashed angles on a sphere of radius 10 drop
     * by 0.03*age^2, 27 at age 30, and fade together.
     */
    private static void fall(KingFxPainter painter, Vec3 centre, double age) {
        if (age > 30.0) return;
        double gone = age / 30.0;
        for (int i = 0; i < 26; i++) {
            double a = LegionArts.hash(i) * 6.2831855F;
            double paleness = LegionArts.hash(i + 13) * Math.PI / 2.0;
            double reach = 10.0;
            Vec3 shard = centre.m_82520_(
                Math.cos(paleness) * Math.cos(a) * reach,
                Math.sin(paleness) * reach,
                Math.cos(paleness) * Math.sin(a) * reach
            ).m_82520_(0.0, -0.03 * age * age, 0.0);
            // A shard is skipped once its f_82480_ is below the centre's.
            if (shard.f_82480_ < centre.f_82480_) continue;
            double size = 0.20 + LegionArts.hash(i + 29) * 0.20;
            double spin = i + age * 0.25;
            float fade = LegionArts.fade(gone) * 0.8F;
            // As with the moon shards, each group repeats its last vertex, giving three distinct
            // corners.
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin) * size, Math.sin(spin) * size), SILVER, fade);
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 2.2) * size, Math.sin(spin + 2.2) * size), MOONLIGHT, fade);
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 4.0) * size * 0.6, Math.sin(spin + 4.0) * size * 0.6), DEEP, fade * 0.5F);
            painter.vertex(painter.glow, LegionArts.at(shard, Math.cos(spin + 4.0) * size * 0.6, Math.sin(spin + 4.0) * size * 0.6), DEEP, fade * 0.5F);
        }
    }
}
