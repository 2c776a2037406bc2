/*
 * Draws the client-side visuals of each active barrage on every call: a rising banner that later
 * catches fire, a row of signal beacons, arrow salvos over five lanes, fire-arrow strikes that
 * leave burning patches, and fiery crows that dive onto marked points. Each visual is computed
 * from the current time and the timestamps stored on the barrage and its salvos, fires and crows,
 * so nothing is kept between frames in this class. Scattered values come from LegionArts.hash with
 * fixed seeds per element, so an element's values stay the same from one call to the next.
 * KingFxPainter receives the geometry on two layers: an opaque soot layer and an additive glow
 * layer.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Визуал «Имперского залпа»: штандарт с горящим знаменем, сигнальные столбы света,
 *  залпы стрел, огненные стрелы с поджогом и огненные вороны. */
final class ImperialVolleyFx {
    /**
     * Only static drawing helpers live here, so the class is never instantiated.
     */
    private ImperialVolleyFx() {}

    /**
     * Colours are RGB triples in the 0..1 range; the first six reuse the shared painter palette
     * and the rest are local to this effect.
     */
    static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
    static final float[] EMBER = KingFxPainter.EMBER;
    static final float[] WHITE = KingFxPainter.WHITE_GOLD;
    static final float[] BLOOD = KingFxPainter.BLOOD_EMBER;
    static final float[] SCORCH = KingFxPainter.SCORCH;
    static final float[] DUST = KingFxPainter.DUST;
    static final float[] CLOTH = {0.95f, 0.68f, 0.20f};
    static final float[] BORDER = {0.62f, 0.10f, 0.06f};
    static final float[] WOOD = {0.17f, 0.10f, 0.06f};
    static final float[] SMOKE = {0.10f, 0.08f, 0.07f};
    static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Redraws every barrage in LegionArts.BARRAGES from scratch for the given time.
     */
    static void draw(KingFxPainter painter, ClientLevel level, double time, float partialTick) {
        for (LegionArts.Barrage barrage : LegionArts.BARRAGES) draw(painter, barrage, time);
    }

    /**
     * Derives one horizontal frame per barrage and passes it to every part, so all pieces of one
     * barrage line up the same way.
     */
    private static void draw(KingFxPainter painter, LegionArts.Barrage barrage, double time) {
        double age = time - barrage.start;
        // Keeps only the horizontal part of the source-to-banner offset, so the frame does not
        // tilt when the banner sits higher or lower than the source.
        Vec3 flat = barrage.banner.m_82546_(barrage.source).m_82542_(1, 0, 1);
        // A squared length under 1.0E-4 (distance under 0.01) falls back to +Z to avoid
        // normalising a zero vector.
        Vec3 fwd = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Rotates forward by 90 degrees in the horizontal plane: forward (0,0,1) gives side
        // (-1,0,0).
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // endAt is NaN while the barrage is still running; once it ends, fade is driven by the
        // elapsed time since endAt divided by 20, so 10 units after the end the argument is 0.5.
        float fade = Double.isNaN(barrage.endAt) ? 1.0f : LegionArts.fade((time - barrage.endAt) / 20.0);

        drawBanner(painter, barrage, age, time, side, fade);
        drawBeacons(painter, barrage, age, time, side, fade);
        for (LegionArts.Salvo salvo : barrage.salvos) drawSalvo(painter, barrage, salvo, time);
        for (LegionArts.Fires fires : barrage.fires) drawFires(painter, barrage, fires, time, side);
        for (LegionArts.Crows crows : barrage.crows) drawCrows(painter, barrage, crows, time, side);
    }

    /**
     * An arrow is drawn only if its launch time is not after the barrage's end, so arrows already
     * in the air when it ends keep flying while later ones never appear.
     */
    private static boolean loosed(LegionArts.Barrage barrage, double time) {
        return Double.isNaN(barrage.endAt) || time <= barrage.endAt;
    }

    // ------------------------------------------------------------------ banner

    private static void drawBanner(
            KingFxPainter painter, LegionArts.Barrage barrage, double age, double time,
            Vec3 side, float fade) {
        // Skips the whole banner once the end fade has made it practically invisible.
        if (fade <= 0.01f) return;
        // The banner rises by 1.7 over the first 14 units, then drops back along a parabola: at
        // age 17 the lift is 1.7 * (1 - 0.25) = 1.275, and at age 20 it is 0.
        double rise = age < 14 ? 1.7 * ChampionArtTimeline.smooth(age / 14.0)
                : age < 20 ? 1.7 * (1.0 - Math.pow((age - 14.0) / 6.0, 2.0)) : 0.0;
        // From age 20 the foot also sinks 0.35 below the anchor, so the pole ends partly below the
        // banner point.
        double sink = age >= 20 ? 0.35 : 0.0;
        Vec3 foot = barrage.banner.m_82520_(0, rise - sink, 0);
        double poleHeight = 4.8;
        Vec3 top = foot.m_82520_(0, poleHeight, 0);

        // The pole is a wood-coloured streak on the soot layer, with the crossbar and a gold spark
        // at the tip drawn after it.
        painter.streak(painter.soot, foot, top, 0.14, WOOD, 0.95f * fade, 0.95f * fade);
        double armSpan = 0.8;
        // The crossbar ends sit 0.8 either side along the barrage's side axis and 0.25 under the
        // pole top; they become the cloth's upper corners.
        Vec3 armL = top.m_82549_(side.m_82490_(-armSpan)).m_82520_(0, -0.25, 0);
        Vec3 armR = top.m_82549_(side.m_82490_(armSpan)).m_82520_(0, -0.25, 0);
        painter.streak(painter.soot, armL, armR, 0.1, WOOD, 0.95f * fade, 0.95f * fade);
        LegionArts.spark(painter, top.m_82520_(0, 0.05, 0), 0.12, GOLD, 0.8f * fade);

        // Receives the global time as its animation clock, so the flutter keeps moving whatever
        // the banner's age.
        drawCloth(painter, armL, armR, time, fade);

        double burn = age - 20.0;
        // The burning phase starts at age 20, the same moment the rise curve reaches zero.
        if (burn >= 0.0) {
            float animate = (float) ChampionArtTimeline.smooth(burn / 6.0) * fade;
            Vec3 torch = top.m_82520_(0, 0.15, 0);
            drawFlames(painter, torch, 0.35, 1.1, time, 7, animate);
            LegionArts.billboard(painter, painter.glow, torch.m_82520_(0, 0.4, 0), 1.6, EMBER, 0.30f * animate, 0.0f, 16);
            for (int k = 0; k < 6; k++) {
                // Each of the six embers climbs on a repeating 0..1 cycle that takes about 33
                // units at rate 0.03; the hash shifts each one's phase, and its alpha (1 - rise2)
                // fades it out near the top.
                double rise2 = (time * 0.03 + LegionArts.hash(k + 600)) % 1.0;
                double spread = (LegionArts.hash(k + 610) - 0.5) * 0.6;
                Vec3 ember = torch.m_82520_(spread + Math.sin(rise2 * 6 + k) * 0.15, rise2 * 2.6,
                        (LegionArts.hash(k + 620) - 0.5) * 0.6);
                LegionArts.spark(painter, ember, 0.07, EMBER, animate * (float) (1.0 - rise2));
            }
        }

        double feed = age - 20.0;
        // For 18 units after the burn starts, a dust ring and a gold ring spread from the banner's
        // foot, with a white flash for the first 4 units.
        if (feed >= 0.0 && feed < 18.0) {
            Vec3 base = barrage.banner.m_82520_(0, 0.05, 0);
            painter.ring(painter.soot, base, 0.4 + 2.2 * ChampionArtTimeline.easeOut(feed / 10.0),
                    1.2, DUST, 0.45f * LegionArts.fade(feed / 18.0), 32);
            painter.ring(painter.glow, base, 0.4 + 3.2 * ChampionArtTimeline.easeOut(feed / 8.0),
                    0.15, GOLD, 0.7f * LegionArts.fade(feed / 12.0), 40);
            if (feed < 4.0) {
                LegionArts.billboard(painter, painter.glow, base.m_82520_(0, 0.3, 0),
                        1.4, WHITE, 0.6f * LegionArts.fade(feed / 4.0), 0.0f, 16);
            }
        }
    }

    /**
     * Builds a 9 by 13 vertex grid hanging from the a-b crossbar and emits one quad per cell with
     * four vertex calls, first the cloth and then an ember glow.
     */
    private static void drawCloth(
            KingFxPainter painter, Vec3 a, Vec3 b, double age, float fade) {
        int us = 8;
        int vs = 12;
        double drop = 2.8;
        Vec3 across = b.m_82546_(a);
        // Crossing the normalised bar direction with UP gives the horizontal normal that the cloth
        // bulges along.
        Vec3 norm = across.m_82541_().m_82537_(UP).m_82541_();
        Vec3[][] grid = new Vec3[us + 1][vs + 1];
        float[][] shade = new float[us + 1][vs + 1];
        for (int u = 0; u <= us; u++) {
            double pu = u / (double) us;
            // The bottom edge is curved: drop is 2.8 at both outer columns (pu = 0 or 1) and 2.8 -
            // 0.7 = 2.1 in the middle column (pu = 0.5).
            double sag = drop - 0.7 * (1.0 - Math.abs(2 * pu - 1));
            for (int v = 0; v <= vs; v++) {
                double pv = v / (double) vs;
                // Flutter is multiplied by pv, so the top row (pv = 0) stays fixed on the crossbar
                // and the bottom swings the most.
                double flutter = Math.sin(age * 0.22 + pu * 3.1 + pv * 2.2) * 0.22 * pv
                        + Math.sin(age * 0.13 + pv * 1.4) * 0.08 * pv;
                Vec3 at = a.m_82549_(across.m_82490_(pu)).m_82520_(0, -sag * pv, 0).m_82549_(norm.m_82490_(flutter));
                grid[u][v] = at;
                // Shading uses the cosine of the same phase as the main flutter wave, giving a
                // brightness between 0.44 and 1.0 that follows the folds.
                shade[u][v] = 0.72f + 0.28f * (float) Math.cos(age * 0.22 + pu * 3.1 + pv * 2.2);
            }
        }
        // полотнище: кайма по краям и низу, круглая эмблема в середине
        for (int u = 0; u < us; u++) {
            for (int v = 0; v < vs; v++) {
                // Each cell is classified by its centre, in units where 0..1 spans the cloth.
                double cu = (u + 0.5) / us;
                double cv = (v + 0.5) / vs;
                double lu = (cu - 0.5) * 1.6;
                double lv = (cv - 0.4) * 2.8;
                // The border covers the first and last columns (u = 0 and 7) and the two bottom
                // rows (v = 10 and 11).
                boolean border = u == 0 || u == us - 1 || v >= vs - 2;
                // The emblem is an ellipse centred at cloth position (0.5, 0.4); the scale factors
                // 1.6 and 2.8 stretch it into a circle of radius 0.4 in those scaled units.
                boolean lions = lu * lu + lv * lv < 0.16;
                float[] base = border ? BORDER : lions ? BLOOD : CLOTH;
                // The cell tone is the average of two diagonal corner shades, multiplied into the
                // base colour.
                float edge = (shade[u][v] + shade[u + 1][v + 1]) * 0.5f;
                float[] tone = {base[0] * edge, base[1] * edge, base[2] * edge};
                painter.vertex(painter.soot, grid[u][v], tone, 0.97f * fade);
                painter.vertex(painter.soot, grid[u + 1][v], tone, 0.97f * fade);
                painter.vertex(painter.soot, grid[u + 1][v + 1], tone, 0.97f * fade);
                painter.vertex(painter.soot, grid[u][v + 1], tone, 0.97f * fade);
            }
        }
        // отсвет углей от верхней кромки, гаснущий к середине полотнища
        for (int u = 0; u < us; u++) {
            // Each top-edge cell gets an ember glow that flickers between 0.8 and 1.0 of 0.12 *
            // fade.
            float burn = 0.12f * fade * (0.8f + 0.2f * (float) Math.sin(age * 0.9 + u));
            painter.vertex(painter.glow, grid[u][0], EMBER, burn);
            painter.vertex(painter.glow, grid[u + 1][0], EMBER, burn);
            // The far edge of the glow quad sits at row vs / 2 = 6 with alpha 0, so the glow fades
            // out halfway down the cloth.
            painter.vertex(painter.glow, grid[u + 1][vs / 2], EMBER, 0);
            painter.vertex(painter.glow, grid[u][vs / 2], EMBER, 0);
        }
    }

    /**
     * Draws a fire made of rising tongues set evenly around a circle, each built from four
     * segments.
     */
    private static void drawFlames(
            KingFxPainter painter, Vec3 base, double radius, double height, double time,
            int tongues, float fade) {
        if (fade <= 0.01f) return;
        for (int i = 0; i < tongues; i++) {
            // The tongues sit evenly around the circle with a 0.4 radian offset; their roots lie
            // on a circle of 0.6 * radius.
            double angle = i * 6.2831855F / tongues + 0.4;
            Vec3 root = base.m_82520_(Math.cos(angle) * radius * 0.6, 0, Math.sin(angle) * radius * 0.6);
            // Each tongue's height swings between 0.3 and 1.0 of the given height, and the i * 1.7
            // phase keeps neighbours out of step.
            double flex = height * (0.65 + 0.35 * Math.sin(time * 0.7 + i * 1.7));
            int segments = 4;
            Vec3 last = root;
            for (int s = 1; s <= segments; s++) {
                double t = s / (double) segments;
                double lean = Math.sin(t * 3.0 + time * 0.5 + i) * 0.1 * t;
                Vec3 point = root.m_82520_(Math.cos(angle + 1.3) * lean, t * flex,
                        Math.sin(angle + 1.3) * lean);
                // Colour goes from white in the first segment to gold in the second and ember in
                // the last two.
                float[] color = s < 2 ? WHITE : s < 3 ? GOLD : EMBER;
                // Width narrows from 0.18 to 0.054 at the tip, and the end alpha (1 - t) reaches
                // zero at the top.
                painter.streak(painter.glow, last, point, 0.18 * (1.0 - t * 0.7),
                        color, fade * (float) (1.1 - t) * 0.8f, fade * (float) (1.0 - t) * 0.8f);
                last = point;
            }
        }
    }

    // ----------------------------------------------------------------- beacons

    private static void drawBeacons(
            KingFxPainter painter, LegionArts.Barrage barrage, double age, double time,
            Vec3 side, float fade) {
        // Seven beacon columns stand 8 apart along the side axis, from -24 to +24 around the
        // source, 3 above the banner's height.
        int poles = 7;
        double span = 8.0;
        Vec3 line = new Vec3(barrage.source.f_82479_, barrage.banner.f_82480_ + 3.0, barrage.source.f_82481_);
        for (int i = 0; i < poles; i++) {
            int dist = Math.abs(i - poles / 2);
            // Beacons light from the middle outwards: the centre pole (dist 0) starts growing at
            // age 4, and the two outer poles (dist 3) at age 13.
            float grown = (float) ChampionArtTimeline.smooth((age - (4 + dist * 3)) / 4.0) * fade;
            if (grown <= 0.01f) continue;
            Vec3 foot = line.m_82549_(side.m_82490_((i - poles / 2) * span));
            float pulse = 0.85f + 0.15f * (float) Math.sin(time * 0.6 + i * 2.1);
            LegionArts.billboard(painter, painter.glow, foot.m_82520_(0, 2.0, 0), 5.5,
                    EMBER, 0.30f * grown * pulse, 0.0f, 16);
            LegionArts.billboard(painter, painter.glow, foot.m_82520_(0, 1.2, 0), 1.8,
                    WHITE, 0.6f * grown * pulse, 0.0f, 12);
            // The gold column's height pulses with the same factor as its glow, between 0.7 * 7
            // and 7.
            painter.streak(painter.glow, foot, foot.m_82520_(0, 7.0f * pulse, 0),
                    1.6, GOLD, 0.5f * grown, 0.0f);
        }
    }

    // -------------------------------------------------------------- salvo/fire

    private static Vec3 arc(Vec3 a, Vec3 b, double t, double arch) {
        // Linear interpolation plus a parabolic lift of arch * 4t(1-t), which is zero at both ends
        // and equal to arch at t = 0.5; with arch 9 the arrow passes 9 above the midpoint of the
        // straight line.
        return a.m_165921_(b, t).m_82520_(0, arch * 4.0 * t * (1.0 - t), 0);
    }

    private static Vec3 launch(LegionArts.Barrage barrage, Vec3 side, int id) {
        // The launch point is spread sideways by 34 * (hash - 0.5) and vertically by 10 * (hash -
        // 0.5); a hash of 0.75 moves it 8.5 along side.
        double off = (LegionArts.hash(id) - 0.5) * 34.0;
        return barrage.source.m_82549_(side.m_82490_(off))
                .m_82520_(0, (LegionArts.hash(id + 1) - 0.5) * 10.0, 0);
    }

    /**
     * Each arrow is drawn in three stages: in the air, stuck in the ground, then gone.
     */
    private static void flight(
            KingFxPainter painter, Vec3 from, Vec3 to, double launch, double time,
            boolean big, Vec3 impactFwd) {
        double lifespan = 22.0;
        // Flight is the fraction of a 22-unit trip; negative means the arrow has not yet been
        // launched.
        double flight = (time - launch) / lifespan;
        if (flight < 0.0) return;
        if (flight < 1.0) {
            Vec3 head = arc(from, to, flight, 9.0);
            Vec3 body = arc(from, to, Math.max(0.0, flight - 0.025), 9.0);
            // The tail trails the head by 0.10 of the trip (2.2 units), or 0.12 for fire arrows,
            // so fire trails look longer.
            Vec3 tail = arc(from, to, Math.max(0.0, flight - (big ? 0.12 : 0.10)), 9.0);
            if (big) {
                // огненная стрела: жаркий шлейф и искра на острие
                painter.streak(painter.glow, tail, head, 0.45, EMBER, 0.0f, 0.45f);
                painter.streak(painter.glow, body, head, 0.12, WHITE, 0.40f, 0.95f);
                LegionArts.spark(painter, head, 0.22, GOLD, 0.9f);
            } else {
                // стрела: трасса и светлый наконечник
                painter.streak(painter.glow, tail, body, 0.14, GOLD, 0.0f, 0.45f);
                painter.streak(painter.glow, body, head, 0.10, WHITE, 0.50f, 1.0f);
                LegionArts.spark(painter, head, 0.12, WHITE, 0.7f);
            }
            return;
        }
        // Converts the overshoot past arrival back into time units since the arrow landed.
        double stuck = (flight - 1.0) * lifespan;
        if (stuck > 70.0) return;          // воткнулась и растворилась
        // The stuck shaft leans back against impactFwd and rises 0.42, so it points the way the
        // arrow came from.
        Vec3 top = to.m_82546_(impactFwd.m_82490_(0.3)).m_82520_(0, 0.42, 0);
        // The shaft fades over stuck 40 to 70, matching the cutoff at 70 above.
        float remain = LegionArts.fade((stuck - 40.0) / 30.0);
        painter.streak(painter.soot, to, top, 0.06, WOOD, 0.9f * remain, 0.9f * remain);
        if (big) LegionArts.spark(painter, top, 0.10, EMBER, 0.8f * LegionArts.fade(stuck / 30.0));
        // A small dust puff spreads for the first 6 units after landing.
        if (stuck < 6.0) {
            painter.ring(painter.soot, to.m_82520_(0, 0.04, 0),
                    0.2 + 0.6 * ChampionArtTimeline.easeOut(stuck / 6.0), 0.4, DUST,
                    0.35f * LegionArts.fade(stuck / 6.0), 10);
        }
    }

    private static void drawSalvo(
            KingFxPainter painter, LegionArts.Barrage barrage, LegionArts.Salvo salvo, double time) {
        // The salvo's own flight vector sets the lane direction; near-zero vectors fall back to +Z
        // as in draw.
        Vec3 flatFwd = salvo.flight.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : salvo.flight.m_82541_();
        Vec3 side = new Vec3(-flatFwd.f_82481_, 0, flatFwd.f_82479_);
        double warnTime = salvo.warnAt;
        double impactTime = salvo.impactAt;
        double total = impactTime - warnTime;
        // p is the fraction of the warning window that has passed; it runs from 0 at warnAt to 1
        // at impactAt.
        double p = (time - warnTime) / total;
        double hitAge = time - impactTime;

        // полосы-прицелы по дорожкам залпа, гаснут после удара
        if (hitAge < 8.0) {
            // Before impact the markers stay at full strength; after it they fade over 8 units.
            float remain = hitAge < 0 ? 1.0f : LegionArts.fade(hitAge / 8.0);
            float fadeIn = (float) ChampionArtTimeline.smooth((time - warnTime) / 4.0) * remain;
            float anger = (float) Mth.m_14008_(p, 0.0, 1.0);
            // Five lanes, each 3.5 wide and 30 long (15 either side of its centre), offset
            // sideways by laneCentre.
            for (int column = 0; column < 5; column++) {
                Vec3 center = salvo.centre.m_82549_(side.m_82490_(
                                ChampionArtTimeline.laneCentre(column, salvo.offset)))
                        .m_82520_(0, 0.06, 0);
                Vec3 back = center.m_82546_(flatFwd.m_82490_(15.0));
                Vec3 front = center.m_82549_(flatFwd.m_82490_(15.0));
                // The lane fill darkens as impact nears: with full fadeIn, alpha goes from 0.14 at
                // warnAt to 0.40 at impactAt.
                float edge = (0.14f + 0.26f * anger * anger) * fadeIn;
                painter.strip(painter.soot, back, front, 3.5, 3.5, BORDER, edge, edge);
                painter.strip(painter.glow, back, front, 3.5, 3.5, BLOOD,
                        0.08f * anger * fadeIn, 0.08f * anger * fadeIn);
                // золотые кромки по бокам
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 offset = side.m_82490_(s * 3.5 / 2.0);
                    painter.strip(painter.glow, back.m_82549_(offset), front.m_82549_(offset), 0.10, 0.10,
                            GOLD, 0.65f * fadeIn, 0.65f * fadeIn);
                }
                // искры, ползущие вдоль окна прицела
                for (int spark = 0; spark < 4; spark++) {
                    // Four chevron sparks move along each lane, looping every 1 / 0.06 units;
                    // sin(t * pi) fades them at both ends.
                    double t = (time * 0.06 + spark / 4.0) % 1.0;
                    Vec3 p2 = back.m_165921_(front, t);
                    float life = fadeIn * (float) Math.sin(t * Math.PI) * 0.6f;
                    painter.strip(painter.glow, p2.m_82549_(side.m_82490_(0.7)), p2.m_82549_(flatFwd.m_82490_(0.6)),
                            0.10, 0.10, GOLD, life, life);
                    painter.strip(painter.glow, p2.m_82549_(side.m_82490_(-0.7)), p2.m_82549_(flatFwd.m_82490_(0.6)),
                            0.10, 0.10, GOLD, life, life);
                }
                // A short ember flash covers each lane for the first 4 units after impact.
                if (hitAge >= 0 && hitAge < 4.0) {
                    painter.strip(painter.glow, back, front, 3.5, 3.5, EMBER,
                            0.2f * LegionArts.fade(hitAge / 4.0), 0.2f * LegionArts.fade(hitAge / 4.0));
                }
            }
        }

        // обычные стрелы залпа
        int base = (int) (salvo.offset * 97) + (int) warnTime;
        for (int i = 0; i < 46; i++) {
            // Seeds step by 5 per arrow for the target values, leaving consecutive slots for lane,
            // along, across and timing.
            int lane = (int) (LegionArts.hash(base + i * 5) * 5.0F) % 5;
            // With hash values between 0 and 1, along stays within +/-14.25 and the across jitter
            // within +/-1.575, so targets land inside the 30 by 3.5 lane markers.
            double along = (LegionArts.hash(base + i * 5 + 1) - 0.5)
                    * 30.0 * 0.95;
            double across = ChampionArtTimeline.laneCentre(lane, salvo.offset)
                    + (LegionArts.hash(base + i * 5 + 2) - 0.5)
                    * 3.5 * 0.9;
            Vec3 target = salvo.centre.m_82549_(flatFwd.m_82490_(along)).m_82549_(side.m_82490_(across));
            // Arrows are launched 22 units before impact, matching flight's lifespan, with up to
            // +/-1.5 jitter, so they land around impactAt.
            double launchTime = impactTime - 22.0 + (LegionArts.hash(base + i * 5 + 3) - 0.5) * 3.0;
            if (!loosed(barrage, launchTime)) continue;
            // The launch seed steps by 7, separate from the target seeds.
            Vec3 from = launch(barrage, side, base + i * 7);
            flight(painter, from, target, launchTime, time, false, flatFwd);
        }
    }

    private static void drawFires(
            KingFxPainter painter, LegionArts.Barrage barrage, LegionArts.Fires fires, double time, Vec3 side) {
        // side crossed with UP and negated gives back the barrage's horizontal forward, which
        // flight uses to tilt the stuck arrows.
        Vec3 fwd = side.m_82537_(UP).m_82490_(-1);     // от источника к штандарту
        double total = fires.impactAt - fires.warnAt;
        // p is clamped to 0..1 here, unlike in the salvo markers.
        double p = Mth.m_14008_((time - fires.warnAt) / total, 0.0, 1.0);
        double hitAge = time - fires.impactAt;
        for (int point = 0; point < fires.points.size(); point++) {
            Vec3 center = fires.points.get(point);
            Vec3 ground = center.m_82520_(0, 0.06, 0);
            double radius = 3.0;

            // During the warning, a filled disc grows to the full 3.0 radius while a gold ring
            // shrinks from 4.8 (1.6 * radius) to 3.0 as p goes from 0 to 1.
            if (hitAge < 0) {
                float grow = (float) ChampionArtTimeline.smooth((time - fires.warnAt) / 4.0);
                painter.ring(painter.glow, ground, radius, 0.12, EMBER, 0.75f * grow, 40);
                painter.disc(painter.glow, ground, radius * p, BLOOD, 0.05f * grow, 0.22f * grow, 32);
                painter.ring(painter.glow, ground, radius * (1.6 - 0.6 * p), 0.06, GOLD, 0.5f * grow * (float) p, 40);
            }

            // огненные стрелы, падающие облаком
            for (int i = 0; i < 7; i++) {
                // Each of the seven fire arrows per point gets its own seed from the point and
                // arrow index.
                int id = 900 + point * 31 + i * 7;
                double ring = LegionArts.hash(id) * 6.2831855F;
                // The square root of the hash spreads landing spots evenly over the disc's area
                // instead of crowding the centre, inside 0.8 of the radius (2.4).
                double dist = Math.sqrt(LegionArts.hash(id + 1)) * radius * 0.8;
                Vec3 spot = center.m_82520_(Math.cos(ring) * dist, 0, Math.sin(ring) * dist);
                // Fire arrows launch 22 units before impact with up to +/-1.25 jitter.
                double launchTime = fires.impactAt - 22.0 + (LegionArts.hash(id + 2) - 0.5) * 2.5;
                if (!loosed(barrage, launchTime)) continue;
                Vec3 from = launch(barrage, side, id + 3);
                flight(painter, from, spot, launchTime, time, true, fwd);
            }

            // горение: пятно гари, пламя, искры
            if (hitAge >= 0) drawBurn(painter, ground, hitAge, time, point);
        }
    }

    /**
     * A burning patch stays at full strength for 60 units, fades over the next 20 and is not drawn
     * after 80.
     */
    private static void drawBurn(KingFxPainter painter, Vec3 center, double age, double time, int point) {
        double lifespan = 60.0;
        if (age > lifespan + 20.0) return;
        float alive = age < lifespan ? 1.0f : LegionArts.fade((age - lifespan) / 20.0);
        double radius = 3.0 * 0.95;

        // вспышка удара
        if (age < 5.0) {
            LegionArts.billboard(painter, painter.glow, center.m_82520_(0, 0.8, 0), 3.0,
                    WHITE, 0.6f * LegionArts.fade(age / 5.0), 0.0f, 20);
            painter.ring(painter.glow, center, 0.5 + 3.5 * ChampionArtTimeline.easeOut(age / 5.0),
                    0.3, EMBER, 0.7f * LegionArts.fade(age / 5.0), 40);
        }
        painter.disc(painter.soot, center, radius, SCORCH, 0.55f * alive, 0.10f * alive, 32);
        float smolder = 0.8f + 0.2f * (float) Math.sin(time * 1.3 + point);
        painter.disc(painter.glow, center, 3.0, EMBER, 0.18f * alive * smolder, 0, 32);

        // низкое пламя кучками
        for (int i = 0; i < 9; i++) {
            // Nine small three-tongue flames sit inside 0.85 of the radius; offsetting time by i *
            // 3 keeps their flicker out of step.
            double ring = LegionArts.hash(point * 13 + i) * 6.2831855F;
            double dist = Math.sqrt(LegionArts.hash(point * 13 + i + 50)) * 3.0 * 0.85;
            drawFlames(painter, center.m_82520_(Math.cos(ring) * dist, 0, Math.sin(ring) * dist),
                    0.25, 0.7 + LegionArts.hash(point + i) * 0.6, time + i * 3, 3, alive * 0.85f);
        }
        // искры
        for (int i = 0; i < 6; i++) {
            // Embers rise up to 3 high on a repeating cycle of about 40 units, along a circle of
            // radius 1.5.
            double rise = (time * 0.025 + LegionArts.hash(point * 7 + i)) % 1.0;
            double ring = LegionArts.hash(point * 7 + i + 30) * 6.2831855F;
            Vec3 ember = center.m_82520_(Math.cos(ring) * 1.5, rise * 3.0, Math.sin(ring) * 1.5);
            LegionArts.spark(painter, ember, 0.07, EMBER, alive * (float) (1.0 - rise));
        }
    }

    // -------------------------------------------------------------- crows+burst

    private static void drawCrows(
            KingFxPainter painter, LegionArts.Barrage barrage, LegionArts.Crows crows, double time, Vec3 side) {
        // total is the full time from the crows' launch to their impact, shared by every point.
        double total = crows.impactAt - crows.launchAt;
        for (int i = 0; i < crows.points.size(); i++) {
            Vec3 spot = crows.points.get(i);
            Vec3 ground = spot.m_82520_(0, 0.06, 0);
            // Crows start spread up to 14 to either side of crows.from and up to 8 above it.
            Vec3 start = crows.from.m_82549_(side.m_82490_((LegionArts.hash(i + 700) - 0.5) * 28.0))
                    .m_82520_(0, LegionArts.hash(i + 710) * 8.0F, 0);
            double delay = LegionArts.hash(i + 720) * 3.0F;
            // Dividing by total - delay makes every crow reach flightTime 1 exactly at impactAt,
            // however late it set off.
            double flightTime = (time - crows.launchAt - delay) / (total - delay);

            // прицел падения
            if (time < crows.impactAt) {
                float anger = (float) ChampionArtTimeline.smooth((time - crows.launchAt) / 5.0);
                double warn = Mth.m_14008_((time - crows.launchAt) / total, 0.0, 1.0);
                painter.ring(painter.glow, ground, 3.5, 0.14, BLOOD,
                        0.8f * anger, 40);
                // The warning ring shrinks from 7.7 (2.2 * 3.5) down to the 3.5 target ring as the
                // impact nears.
                painter.ring(painter.glow, ground, 3.5 * (2.2 - 1.2 * warn), 0.08, EMBER,
                        0.6f * anger, 40);
                painter.disc(painter.glow, ground, 3.5, BLOOD,
                        0.04f * anger, 0.18f * anger * (float) warn, 32);
                // световой столб над точкой падения
                painter.streak(painter.glow, ground, ground.m_82520_(0, 10.0, 0), 0.06, GOLD,
                        0.7f * anger * (float) warn, 0.0f);
            }

            if (flightTime >= 0.0 && flightTime < 1.0) {
                drawCrow(painter, start, spot, flightTime, time, i);
            }

            double afterCaw = time - crows.impactAt;
            // Each point's fire burst starts at impactAt, when the crow's flight reaches 1.
            if (afterCaw >= 0) drawBurst(painter, ground, afterCaw, i);
        }
    }

    /**
     * Quadratic Bezier curve through an apex lifted 16 above the start-end midpoint; at t = 0.5
     * the crow is 8 above that midpoint, halfway to the control point.
     */
    private static Vec3 crowPath(Vec3 start, Vec3 end, double t) {
        double dive = 16.0;                                  // высота вершины дуги
        Vec3 apex = start.m_165921_(end, 0.5).m_82520_(0, dive, 0);
        return start.m_82490_((1 - t) * (1 - t)).m_82549_(apex.m_82490_(2 * (1 - t) * t)).m_82549_(end.m_82490_(t * t));
    }

    private static void drawCrow(
            KingFxPainter painter, Vec3 start, Vec3 end, double t, double time, int id) {
        // The heading comes from points slightly ahead and behind on the path, clamped to the 0..1
        // range.
        Vec3 pos = crowPath(start, end, t);
        Vec3 ahead = crowPath(start, end, Math.min(1.0, t + 0.02));
        Vec3 behind = crowPath(start, end, Math.max(0.0, t - 0.02));
        Vec3 forward = ahead.m_82546_(behind);
        // A zero heading defaults to straight down; a vertical heading gives a zero cross product
        // with UP, so right falls back to +X.
        forward = forward.m_82556_() < 1.0E-6 ? new Vec3(0, -1, 0) : forward.m_82541_();
        Vec3 right = forward.m_82537_(UP);
        right = right.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : right.m_82541_();
        // flapDir is perpendicular to both right and forward, giving the plane the wings swing in.
        Vec3 flapDir = right.m_82537_(forward).m_82541_();
        double wingSpan = 1.8;

        // пламя и жаркий шлейф
        Vec3 trail = crowPath(start, end, Math.max(0.0, t - 0.08));
        // The trail streak runs from 0.08 of the path behind the crow up to a point 0.72 behind
        // its centre.
        Vec3 tail = pos.m_82546_(forward.m_82490_(wingSpan * 0.4));
        painter.streak(painter.glow, trail, tail, 0.5, EMBER, 0.0f, 0.4f);
        painter.streak(painter.glow, trail.m_165921_(tail, 0.5), tail, 0.14, WHITE, 0.0f, 0.9f);
        // The spark seed changes every 2 time units and the age runs from 0.5 to 2.5 between
        // changes, which gives a new burst of sparks each cycle.
        BladeLight.sparks(painter, tail, id * 53 + (int) (time / 2.0), 4, 0.12, (time % 2.0) + 0.5, 4.0);
        LegionArts.billboard(painter, painter.glow, pos.m_82546_(forward.m_82490_(wingSpan * 0.5)),
                0.7, GOLD, 0.6f, 0.0f, 12);

        // тело — четырёхугольник-ромб, крылья машут по синусу
        Vec3 nose = pos.m_82549_(forward.m_82490_(wingSpan * 0.6));
        Vec3 backTip = pos.m_82546_(forward.m_82490_(wingSpan * 0.5));
        Vec3 midR = pos.m_82549_(right.m_82490_(wingSpan * 0.16));
        Vec3 midL = pos.m_82546_(right.m_82490_(wingSpan * 0.16));
        painter.vertex(painter.soot, nose, SMOKE, 0.95f);
        painter.vertex(painter.soot, midR, SMOKE, 0.95f);
        painter.vertex(painter.soot, backTip, SMOKE, 0.95f);
        painter.vertex(painter.soot, midL, SMOKE, 0.95f);

        // Wings swing +/-0.6 radians around the right axis, and the id term keeps each crow's beat
        // out of step.
        double beat = Math.sin(time * 1.4 + id * 1.7) * 0.6;
        for (int side2 = -1; side2 <= 1; side2 += 2) {
            Vec3 root1 = pos.m_82549_(forward.m_82490_(wingSpan * 0.25));
            Vec3 root2 = pos.m_82546_(forward.m_82490_(wingSpan * 0.2));
            // Each wing tip lies 1.71 from the body, swung between right and flapDir by the beat
            // angle and pulled back 0.27.
            Vec3 wingTip = pos.m_82549_(right.m_82490_(side2 * 0.95 * wingSpan * Math.cos(beat)))
                    .m_82549_(flapDir.m_82490_(0.95 * wingSpan * Math.sin(beat)))
                    .m_82546_(forward.m_82490_(wingSpan * 0.15));
            painter.vertex(painter.soot, root1, SMOKE, 0.9f);
            painter.vertex(painter.soot, wingTip, SMOKE, 0.9f);
            painter.vertex(painter.soot, root2, SMOKE, 0.9f);
            painter.vertex(painter.soot, root2, SMOKE, 0.9f);
            // край крыла тлеет
            painter.streak(painter.glow, root1, wingTip, 0.06, EMBER, 0.7f, 0.4f);
        }
        LegionArts.spark(painter, nose, 0.15, WHITE, 0.6f);
    }

    /**
     * An impact burst lasts 40 units: a white flash for 4, a fire wave for up to 14, then scorch,
     * sparks and smoke for the rest.
     */
    private static void drawBurst(KingFxPainter painter, Vec3 center, double age, int point) {
        double lifespan = 40.0;
        if (age > lifespan) return;
        // вспышка удара
        if (age < 4.0) {
            LegionArts.billboard(painter, painter.glow, center.m_82520_(0, 1.0, 0), 4.5,
                    WHITE, 0.85f * LegionArts.fade(age / 4.0), 0.0f, 24);
        }
        // пожарная волна
        if (age < 10.0) {
            // The fire-wave billboard shrinks as 2.8 * (1 - age / 14), from 2.8 at impact to 0.8
            // at age 10 when it stops.
            LegionArts.billboard(painter, painter.glow, center.m_82520_(0, 1.2, 0),
                    2.8 * (1.0 - age / 14.0), EMBER, 0.7f * LegionArts.fade(age / 10.0), 0.10f, 20);
        }
        if (age < 14.0) {
            painter.ring(painter.glow, center, 0.5 + 5.5 * ChampionArtTimeline.easeOut(age / 8.0),
                    0.35, EMBER, 0.75f * LegionArts.fade(age / 14.0), 48);
            // A low fire wall spreads to about 3.5 radius and its height drops from 1.3 to zero by
            // age 14.
            painter.wall(painter.glow, center, 3.5 * ChampionArtTimeline.easeOut(age / 6.0),
                    1.3 * (1.0 - age / 14.0), EMBER, 0.20f * LegionArts.fade(age / 14.0), 0.0f, 32);
        }
        // гарь, искры и дым
        painter.disc(painter.soot, center, 3.15,
                SCORCH, 0.5f * LegionArts.fade(age / lifespan), 0.05f, 28);
        // The spark seed depends only on the point index, so the same sparks replay as age
        // advances.
        BladeLight.sparks(painter, center.m_82520_(0, 0.6, 0), 1200 + point * 37, 18, 0.30, age, 12.0);
        for (int i = 0; i < 5; i++) {
            // Five smoke puffs rise and grow with age / lifespan, from 0.9 to 3.1 across, and
            // smooth(age / 4) eases them in during the first 4 units.
            double rise = age / lifespan;
            Vec3 puff = center.m_82520_((LegionArts.hash(point * 11 + i) - 0.5) * 2.4,
                    0.8 + rise * (3.0f + LegionArts.hash(point * 11 + i + 5) * 3.0f),
                    (LegionArts.hash(point * 11 + i + 9) - 0.5) * 2.4);
            LegionArts.billboard(painter, painter.soot, puff, 0.9 + rise * 2.2, SMOKE,
                    0.45f * LegionArts.fade(rise) * (float) ChampionArtTimeline.smooth(age / 4.0), 0.0f, 14);
        }
    }
}
