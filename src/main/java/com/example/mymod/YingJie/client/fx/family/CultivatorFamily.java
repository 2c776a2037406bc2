/*
 * Draws the ink-and-seal look for each effect hook of YingJieFamily: each override gets a
 * YingJieBrush and one frame record, and builds strokes, seals, talismans, discs and glows into
 * the brush's matter and glow layers. Everything is computed from that frame's age, progress or
 * time plus its seed. The class holds no mutable state, so each call rebuilds its geometry, and
 * seeded hashes keep jitter and placement fixed for a given seed. Private static helpers are
 * shared: inkLotus serves flowers and daluo, flyingStroke serves daluoStrike, and ground,
 * closestOnSegment and horizontal serve qiDomain. The two HUD methods paint shapes between
 * HudPainter.begin and end, then draw their text through GuiGraphics.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.motif.InkMotifs;
import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Ink-and-seal visuals: dark ink for matter, a cool qi glow, trigram rings,
 * a taiji at the heart of the field, and seals stamped at struck points.
 */
public class CultivatorFamily extends YingJieFamily {

    /**
     * Radius of the bingJie field. The ground disc (plus 0.2), the outer enso, the glow ring and
     * the ink wall all use it, and the closing specks are placed at fractions of it; trigram tiles
     * sit inside at 7 and edge talismans at 9.4.
     */
    private static final double DOMAIN_RADIUS = 9.6;
    /**
     * Eight three-bit patterns, passed unchanged to InkMotifs.trigram and indexed by tile number
     * in bingJie; each value from 0 to 7 appears once, so no two tiles share a pattern.
     */
    private static final int[] TRIGRAMS = {0b010, 0b100, 0b001, 0b110, 0b101, 0b000, 0b011, 0b111};

    /**
     * Matches the fade in luoImpact: alpha there is 1 minus smooth((age - 7) / 11), whose argument
     * reaches 1 exactly at age 18.
     */
    @Override
    public int luoImpactLife() {
        return 18;
    }

    /**
     * Matches gefa's fade, 1 minus smooth((a - 6) / 7), whose argument reaches 1 at age 13.
     */
    @Override
    public int gefaLife() {
        return 13;
    }

    /**
     * A flying stroke in ink: a trail of droplets while fading, otherwise a
     * curved brushstroke with a thread of qi, a seal at the point and, when
     * guided, a talisman following behind.
     */
    @Override
    public void luo(YingJieBrush b, YingJieFrames.Luo f) {
        // Inverted so that a frame which has not started fading draws the trail at full weight;
        // f.fade() of 0.25 gives the trail 0.42 × 0.75 alpha.
        float fade = 1f - f.fade();
        List<Vec3> trail = f.trail();
        // With fewer than two trail points neither the trail nor the droplets are drawn, but the
        // brushstroke below still can be.
        if (trail.size() >= 2) {
            YingJieShapes.trail(b, b.matter, trail, 0.07, 0x4A525C, 0x2A2F37, 0.42f * fade, 0.1f);
            // Loose ink droplets shed along the last stretch of the trail.
            for (int i = Math.max(0, trail.size() - 9); i < trail.size() - 1; i++) {
                // Droplets cover at most the last eight segments. With a 12-point trail the loop
                // runs i = 3 to 10 and along climbs from 4/12 to 11/12; alpha scales with along
                // squared, so droplets toward the end of the list are densest.
                float along = (i + 1f) / trail.size();
                for (int dot = 0; dot < 2; dot++) {
                    // The seed mixes the frame seed, segment and dot, so each droplet has its own
                    // hash channels and stays put between frames: channel 1 picks the spot on the
                    // segment, 2 to 4 a jitter scaled by 0.22, and 5 the size.
                    long s = f.seed() * 31L + i * 7L + dot;
                    Vec3 at = trail.get(i).m_165921_(trail.get(i + 1), YingJieBrush.hash(s, 1))
                            .m_82520_(YingJieBrush.signedHash(s, 2) * 0.22, YingJieBrush.signedHash(s, 3) * 0.22,
                                    YingJieBrush.signedHash(s, 4) * 0.22);
                    b.blob(b.matter, at, 0.02, 0.05 + YingJieBrush.hash(s, 5) * 0.04, 0x14171C, 0.8f * along * along * fade);
                }
            }
        }
        // A fading frame stops here, so the brushstroke, its seal and any talisman vanish at once
        // while the trail lingers.
        if (f.fade() > 0) {
            return;
        }

        float age = f.age();
        // settle ramps over the first 2.2 age units. It drives how much of the stroke is revealed,
        // how far the qi thread reaches and how large the seal is.
        float settle = YingJieBrush.easeOut(age / 2.2f);
        YingJieShapes.Local l = YingJieShapes.Local.along(f.position(), f.direction());
        // The stroke: a gentle curve along the flight direction, swelling and tapering.
        int n = 20;
        // Twenty samples in the local frame. The sideways offset 0.16 × sin(πu) peaks at u = 0.5
        // and is zero at both ends, and the 0.05 vertical term spans a full sine period, giving a
        // slight S-bend.
        Vec3[] path = new Vec3[n];
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            double s = Mth.m_14139_(u, 0.4, -2.7);
            path[i] = l.at(0.16 * Math.sin(Math.PI * u), 0.05 * Math.sin(Math.PI * 2 * u + 0.6), s);
            // Width per sample comes from InkMotifs.pressure with these three parameters, which
            // swells and tapers the body.
            w[i] = InkMotifs.pressure(u, 0.17f, 0.12f, 0.018f);
        }
        InkMotifs.stroke(b, path, w, n, 0x14171C, 0.96f, 0.42f, f.seed(), settle, null);
        // One thread of qi along the spine, advancing with the point.
        b.line(b.glow, path[1], path[(int) (path.length * 0.7f * settle)], 0.02, 0.004, 0xA6F2DE, 0.55f, 0x5FBFAE, 0f);
        // path[0] is the head of the stroke. The qi thread drawn just above ends at index (int)(20
        // × 0.7 × settle): 14 at full settle, 7 at settle 0.5, and path[0] while settle is still
        // 0.
        Vec3[] bb = b.billboard(path[0]);
        // The seal is lifted 0.03 along the third billboard vector so it sits on top of the stroke
        // head, and its size, 0.2 × settle, grows with settle.
        InkMotifs.seal(b, path[0].m_82549_(bb[2].m_82490_(0.03)), bb[0], bb[1].m_82490_(-1.0), 0.2 * settle, 0.95f, f.seed(), true);

        if (f.guided()) {
            // A guided shot carries a talisman behind it.
            Vec3 c = l.at(-0.18, 0.12, -1.2);
            // yaw swings with age, scaled by 0.4. The talisman's first axis mixes l.x and l.y by
            // yaw's cosine and sine, so it rocks around the flight line while trailing 1.2 behind
            // the point.
            float yaw = Mth.m_14031_(age * 0.9f) * 0.4f;
            InkMotifs.talisman(b, c, l.x().m_82490_(Math.cos(yaw)).m_82549_(l.y().m_82490_(Math.sin(yaw))),
                    l.z().m_82490_(-1.0), 0.18, 0.46, 0.3f, 0.9f, f.seed(), 0f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush b, YingJieFrames.LuoImpact f) {
        float age = f.age();
        Vec3 p = f.position();
        Vec3[] fr = b.billboard(p);
        // The splash radius argument is age / 4, so the splash opens during the first four age
        // units, the same span over which the flash sprite fades.
        float radius = YingJieBrush.easeOut(age / 4f);
        // alpha stays full until age 7; after that smooth's argument grows and the impact fades,
        // reaching its end at age 18 as luoImpactLife states.
        float alpha = 1f - YingJieBrush.smooth((age - 7f) / 11f);
        // A short flash and an ink splash at the point of impact.
        b.sprite(b.glow, p, 1.0, 0x5FBFAE, 0.4f * (1f - YingJieBrush.smooth(age / 4f)));
        InkMotifs.splash(b, p, fr[0], fr[1], 0.6, radius, 0.92f * alpha, f.seed());
        // The seal presses in at the centre shortly after.
        float press = YingJieBrush.easeOutBack((age - 2f) / 4f);
        // easeOutBack's argument is negative before age 2, so this guard holds the seal back until
        // then. Its scale is 0.62 × press, and it is pushed 0.06 along the billboard's third
        // vector.
        if (press > 0) {
            InkMotifs.seal(b, p.m_82549_(fr[2].m_82490_(0.06)), fr[0], fr[1].m_82490_(-1.0), 0.62 * press, alpha, f.seed(), true);
        }
        // The ground ring's radius is 0.5 plus 2.5 × easeOut(age / 11), so it spreads more slowly
        // than the splash, and its alpha follows the same late fade.
        b.circle(b.matter, p, YingJieBrush.X, YingJieBrush.Z, 0.5 + 2.5 * YingJieBrush.easeOut(age / 11f),
                0.14, 0x4A525C, 0.3f * alpha);
        // The specks spread over 16 age units, which outlasts the ring's growth.
        InkMotifs.specks(b, p, 1.7, 12, YingJieBrush.easeOut(age / 16f), 0.9f * alpha, f.seed());
    }

    /**
     * The ink field: ground wash and hand-cut circles, a ring of trigrams, a
     * taiji at the heart, talismans at the edge, a faint wall and periodic
     * ripples; close up, pale flakes drift in the air.
     */
    @Override
    public void bingJie(YingJieBrush b, YingJieFrames.BingJie f) {
        float age = f.age();
        float closing = f.closing();
        // form is the frame's progress; only its last third feeds recognized below.
        float form = f.progress();
        // The envelope argument is closing × 1.25, so the fade completes when closing reaches 0.8,
        // before closing itself finishes.
        float envelope = 1f - YingJieBrush.smooth(closing * 1.25f);
        // Drawing stops only once the envelope is nearly gone and closing has reached 1; with
        // closing below 1 the method keeps drawing even if the envelope is tiny.
        if (envelope <= 0.003f && closing >= 1f) {
            return;
        }
        // Everything is raised 0.04 above the centre, and the pieces below add 0.012 to 0.04 more,
        // which keeps the stacked ground layers apart in height.
        Vec3 c = f.center().m_82520_(0, 0.04, 0);
        long seed = f.seed();
        // Viewers nearer than 56 get twice the wall segments and the drifting flakes.
        boolean close = f.distance() < 56.0;
        // recognized stays 0 until progress passes 2/3, then climbs linearly to 1: progress 0.8
        // gives (0.8 − 2/3) × 3 = 0.4.
        float recognized = form > 2f / 3f ? (form - 2f / 3f) * 3f : 0f;
        // layers selects the taiji size (5 or more) and the talisman count (4 or more).
        int layers = f.layers();

        // Ink field on the ground.
        b.groundDisc(b.matter, c, DOMAIN_RADIUS + 0.2, 0x4A525C, 0.1f * envelope * YingJieBrush.smooth(age / 10f), 0.02f * envelope);
        // The circle cut by hand: one sweep, the seam left open.
        double rot = YingJieBrush.hash(seed, 1) * 6.2831855f;
        // rot is a seeded hash times a full turn (6.2831855f). The outer enso, the inner enso
        // (offset 2.4), the trigram ring and the talisman ring all share it, so seams and tiles
        // keep one orientation for a given seed.
        InkMotifs.enso(b, c.m_82520_(0, 0.012, 0), YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS, 0.34, rot, 5.843362498283387,
                YingJieBrush.easeOut(age / 14f), 0.94f * envelope, seed, YingJieBrush.UP);
        // The inner enso, at radius 8.3, starts eight age units after the outer one and uses seed
        // + 5, so its brush texture differs.
        InkMotifs.enso(b, c.m_82520_(0, 0.016, 0), YingJieBrush.X, YingJieBrush.Z, 8.3, 0.07, rot + 2.4,
                6.03185806274414, YingJieBrush.easeOut((age - 8f) / 14f), 0.7f * envelope, seed + 5, YingJieBrush.UP);
        // The glow ring's base alpha rises from 0.18 to 0.43 as recognized goes from 0 to 1.
        b.circle(b.glow, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS, 0.05, 0x5FBFAE,
                (0.18f + 0.25f * recognized) * envelope * YingJieBrush.smooth(age / 14f));

        // Eight trigram tiles on a ring, laid down one after another.
        for (int i = 0; i < 8; i++) {
            // Tile i starts at age 14 + 2i, so the first begins at 14 and the eighth at 28, each
            // taking five units to appear.
            float tile = YingJieBrush.smooth((age - 14f - i * 2f) / 5f);
            if (tile <= 0) {
                continue;
            }
            // Tiles sit every eighth of a turn from rot, at radius 7. side is dir turned a quarter
            // in the ground plane, which gives the tile its width axis while dir points outward.
            double a = rot + 6.2831855f * i / 8.0;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 at = c.m_82549_(dir.m_82490_(7)).m_82520_(0, 0.02, 0);
            InkMotifs.trigram(b, at, side, dir, 1.3, 0.16, TRIGRAMS[i], 0.92f * envelope * tile, YingJieBrush.UP);
            // Once recognized, each tile also gets a glow sprite just above it.
            if (recognized > 0) {
                b.sprite(b.glow, at.m_82520_(0, 0.05, 0), 1.0, 0x5FBFAE, 0.2f * recognized * envelope);
            }
        }
        // The taiji lands at the heart and slowly turns.
        float bloom = YingJieBrush.easeOutBack((age - 6f) / 7f);
        // The taiji appears from age 6. Its radius is 2.5 with five or more layers and 2.1
        // otherwise, and Math.min stops any bloom above 1 from enlarging it.
        if (bloom > 0) {
            double r = (layers >= 5 ? 2.5 : 2.1) * Math.min(1f, bloom);
            // turn decreases with age, so the taiji always spins the same way. Its rate runs from
            // 0.012 radians per age unit up to 0.042 at full recognition, starting from a seeded
            // angle.
            double turn = -age * (0.012 + 0.03 * recognized) + YingJieBrush.hash(seed, 12) * 6.2831855f;
            // A backing disc 1.5 times the taiji radius darkens the ground beneath it.
            b.groundDisc(b.matter, c.m_82520_(0, 0.016, 0), r * 1.5, 0x4A525C, 0.22f * envelope, 0f);
            InkMotifs.taiji(b, c.m_82520_(0, 0.024, 0), YingJieBrush.X, YingJieBrush.Z, r, turn,
                    envelope * Math.min(1f, bloom * 1.5f), seed + 13, YingJieBrush.UP);
            b.circle(b.glow, c.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z, r * 1.08, 0.04, 0x5FBFAE,
                    (0.2f + 0.35f * recognized) * envelope);
        }

        // Talismans standing around the edge: eight from four layers, otherwise four.
        int swords = layers >= 4 ? 8 : 4;
        // Talismans stand at radius 9.4, starting at age 18 + 2i. Their bearing rot + π/4 + i ×
        // full turn / count matches a trigram tile: all eight tile bearings with eight talismans,
        // the odd tiles 1, 3, 5 and 7 with four.
        for (int i = 0; i < swords; i++) {
            float drop = YingJieBrush.easeOutBack((age - 18f - i * 2f) / 8f);
            if (drop <= 0) {
                continue;
            }
            double a = rot + Math.PI / 4 + 6.2831855f * i / swords;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 base = c.m_82549_(dir.m_82490_(9.4));
            float sway = Mth.m_14031_(age * 0.08f + i * 1.3f) * 0.3f;
            // Indices 4 to 7 exist only with eight talismans, and those stand shorter, 1.5 instead
            // of 1.95.
            double len = (i >= 4 ? 1.5 : 1.95) * Math.min(1f, drop);
            InkMotifs.talisman(b, base, side, YingJieBrush.UP, 0.62, len, sway,
                    envelope > 0 ? 1f : 0f, seed + i, closing);
        }

        // A faint wall of vertical ink along the edge.
        int walls = close ? 48 : 24;
        // Each wall segment is a quad from the rim up 3 blocks, with alpha wall at the base and 0
        // at the top, so it fades upward; the wall rises from age 10 over 14 units.
        for (int i = 0; i < walls; i++) {
            double a0 = 6.2831855f * i / walls;
            double a1 = 6.2831855f * (i + 1) / walls;
            Vec3 p0 = YingJieBrush.ground(c, DOMAIN_RADIUS, a0);
            Vec3 p1 = YingJieBrush.ground(c, DOMAIN_RADIUS, a1);
            float wall = 0.09f * envelope * YingJieBrush.smooth((age - 10f) / 14f);
            b.quad(b.matter, p0, 0x4A525C, wall, p1, 0x4A525C, wall,
                    p1.m_82520_(0, 3, 0), 0x4A525C, 0, p0.m_82520_(0, 3, 0), 0x4A525C, 0);
        }

        // Every 30 age units, from the second wave on, a ripple sweeps outward.
        int beats = (int) (age / 30f);
        // swing is age within its 30-unit cycle. At age 75, beats is 2 and swing is 15, so u is
        // 0.75, the radius is 1 + 8.5 × easeOut(0.75) and the width is 0.3 × 0.25 + 0.05 = 0.125.
        // The first cycle (beats 0) never ripples, and the last 10 units of each cycle are quiet.
        float swing = age - beats * 30f;
        // Ripples also stop once age passes the frame's duration, while the rest of the field
        // keeps drawing through closing.
        if (beats >= 1 && swing < 20f && age <= f.duration()) {
            float u = swing / 20f;
            b.circle(b.matter, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z,
                    1.0 + 8.5 * YingJieBrush.easeOut(u), 0.3 * (1.0 - u) + 0.05, 0x4A525C, 0.35f * (1f - u) * envelope);
        }
        // Close up, pale flakes tumble in the air above the field.
        if (close) {
            for (int i = 0; i < 7; i++) {
                // Even flakes orbit one way and odd flakes the other, at 0.006 radians per age
                // unit from seeded start angles; each orbit radius is 4 plus 4 × a seeded hash.
                double an = YingJieBrush.hash(seed, 200 + i) * 6.2831855f + age * 0.006 * (i % 2 == 0 ? 1 : -1);
                double rr = 4 + YingJieBrush.hash(seed, 210 + i) * 4;
                Vec3 mp = c.m_82520_(Math.cos(an) * rr, 0.6 + YingJieBrush.hash(seed, 220 + i) * 2 + Math.sin(age * 0.05 + i) * 0.2,
                        Math.sin(an) * rr);
                double tw = age * 0.12 + i;
                // axis tumbles with age, giving each flake a changing orientation.
                Vec3 axis = new Vec3(Math.cos(tw), Math.sin(tw * 0.7) * 0.5, Math.sin(tw)).m_82541_();
                // When axis combined with UP gives a value under 1e-4, X stands in, so the flake
                // keeps a usable second edge even when axis points almost straight up.
                Vec3 perp = axis.m_82537_(YingJieBrush.UP).m_82556_() < 1e-4
                        ? YingJieBrush.X : axis.m_82537_(YingJieBrush.UP).m_82541_();
                // Flakes fade in from age 24 over ten units, and fade out with the envelope as the
                // field closes.
                float a = envelope * YingJieBrush.smooth((age - 24f) / 10f);
                // The corners sit at ±0.08 along axis and ±0.12 along perp, in order around the
                // flake, all with the same colour and alpha.
                b.quad(b.matter, mp.m_82546_(axis.m_82490_(0.08)).m_82546_(perp.m_82490_(0.12)), 0xE9DDC2, a,
                        mp.m_82549_(axis.m_82490_(0.08)).m_82546_(perp.m_82490_(0.12)), 0xE9DDC2, a,
                        mp.m_82549_(axis.m_82490_(0.08)).m_82549_(perp.m_82490_(0.12)), 0xE9DDC2, a,
                        mp.m_82546_(axis.m_82490_(0.08)).m_82549_(perp.m_82490_(0.12)), 0xE9DDC2, a);
            }
        }
        // Ink specks scatter as the field closes.
        if (closing > 0) {
            // Sixteen speck clusters sit at seeded spots, at 0.3 plus 0.7 × a hash of the domain
            // radius. Their spread grows from 1.2 to 3.2 as closing goes from 0 to 1, while alpha
            // 0.8 × (1 − closing) falls to 0; each cluster has its own seed.
            for (int i = 0; i < 16; i++) {
                InkMotifs.specks(b, YingJieBrush.ground(c, DOMAIN_RADIUS * (0.3 + YingJieBrush.hash(seed, 300 + i) * 0.7),
                        YingJieBrush.hash(seed, 310 + i) * 6.2831855f), 1.2 + closing * 2.0, 4, closing, 0.8f * (1f - closing), seed + i);
            }
        }
    }

    /**
     * Combo steps: two sweeping strokes, a thrust, and a final circle with a seal.
     */
    @Override
    public void combo(YingJieBrush b, YingJieFrames.Combo f) {
        // Steps 0 and 1 are the two sweeps and step 2 is the thrust; every other value, including
        // negatives, goes to circleAndSeal.
        switch (f.step()) {
            case 0 -> sweepStroke(b, f, false);
            case 1 -> sweepStroke(b, f, true);
            case 2 -> thrustStroke(b, f);
            default -> circleAndSeal(b, f);
        }
    }

    /** A flat arc cut in front of the wielder; the turned variant is thinner and reversed. */
    private static void sweepStroke(YingJieBrush b, YingJieFrames.Combo f, boolean turned) {
        float t = f.progress();
        Vec3 fwd = f.forward();
        Vec3 side = YingJieBrush.right(fwd);
        // The turned sweep sits lower (1.0 against 1.25), reaches further (2.8 against 2.45),
        // bends the other way and swaps the signs of start and end, so its arc crosses the body in
        // the opposite direction.
        Vec3 base = f.origin().m_82520_(0, turned ? 1.0 : 1.25, 0).m_82549_(fwd.m_82490_(0.25));
        double reach = turned ? 2.8 : 2.45;
        double bend = turned ? -0.36 : 0.55;
        double start = turned ? -1.35 : 1.2;
        double end = turned ? 1.4 : -1.3;
        // tipAt reveals the stroke over the first 30% of progress. trailAt holds at 1 until
        // progress 0.5, then fades the whole sweep out.
        float tipAt = YingJieBrush.easeOut(t / 0.3f);
        float trailAt = 1f - YingJieBrush.smooth((t - 0.5f) / 0.5f);
        int n = 26;
        Vec3[] path = new Vec3[n];
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            path[i] = YingJieShapes.flatArcPoint(base, fwd, side, YingJieBrush.UP,
                    Mth.m_14139_(u, start, end), reach, bend);
            // The turned sweep takes naProfile's thin lift-off tail; the first sweep uses the
            // shared pressure profile.
            w[i] = turned ? naProfile(u) : InkMotifs.pressure(u, 0.34f, 0.24f, 0.025f);
        }
        InkMotifs.stroke(b, path, w, n, 0x14171C, 0.95f * trailAt, turned ? 0.18f : 0.45f, f.seed(), tipAt, null);
        // The line of light runs only as far as the drawn stroke.
        int tip = Math.max(1, (int) ((n - 1) * tipAt));
        // The int tip index is at least 1, so the line never collapses onto path[0]; tipAt 0.5
        // gives (int)(25 × 0.5) = 12, so the light stops at the drawn part of the stroke.
        b.line(b.glow, path[0], path[tip], 0.03, 0.008, 0xA6F2DE, 0.45f * trailAt, 0x5FBFAE, 0.1f * trailAt);
        Vec3 ctr = path[0];
        Vec3[] bb = b.billboard(ctr);
        // The red disc at path[0] grows with min(1, tipAt × 3), reaching full size once tipAt
        // passes 1/3; the turned variant's disc is smaller, 0.14 against 0.22.
        b.disc(b.matter, ctr, bb[0], bb[1], (turned ? 0.14 : 0.22) * Math.min(1f, tipAt * 3f), 0xB3301E, 0.9f * trailAt, 0xB3301E, 0.7f * trailAt);

        // After progress 0.45, specks scatter from the arc's middle sample, path[13].
        if (t > 0.45f) {
            InkMotifs.specks(b, path[n / 2], 1.2, 10, YingJieBrush.smooth((t - 0.45f) / 0.55f), 0.7f * trailAt, f.seed());
        }
    }

    /** Width profile that swells up to 0.78 of the stroke, then lifts off to a thin tail. */
    private static float naProfile(float u) {
        // Below u = 0.78 the width starts at 0.05 and adds 0.3 × smooth(u / 0.78). Past that point
        // the second branch feeds smooth over the last 0.22 of the stroke, with 0.35 and 0.02, to
        // Mth.m_14179_.
        if (u < 0.78f) {
            return 0.05f + 0.3f * YingJieBrush.smooth(u / 0.78f);
        }
        return Mth.m_14179_(YingJieBrush.smooth((u - 0.78f) / 0.22f), 0.35f, 0.02f);
    }

    /** A straight thrust with two side lines and a splash at the far end. */
    private static void thrustStroke(YingJieBrush b, YingJieFrames.Combo f) {
        float t = f.progress();
        Vec3 fwd = f.forward();
        // nock sits 0.4 ahead at height 1.05. quarrel is at least 0.8 ahead, and further when
        // f.reach() is larger, so a tiny reach still gives a visible bolt.
        Vec3 nock = f.origin().m_82520_(0, 1.05, 0).m_82549_(fwd.m_82490_(0.4));
        Vec3 quarrel = f.origin().m_82520_(0, 1.0, 0).m_82549_(fwd.m_82490_(Math.max(0.8, f.reach())));
        // The bolt flies out over the first 22% of progress and dissolves after half.
        float fly = YingJieBrush.easeOut(t / 0.22f);
        float dissolve = 1f - YingJieBrush.smooth((t - 0.5f) / 0.5f);
        int n = 16;
        Vec3[] bolt = YingJieShapes.segment(nock, quarrel, n);
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            // The width is 0.2 for the first tenth and 0.08 along the shaft. The last 15% feeds (u
            // − 0.85) / 0.15, with 0.08 and 0.2, to Mth.m_14179_. So u = 0.05 gives 0.2 and u =
            // 0.5 gives 0.08.
            w[i] = u < 0.1f ? 0.2f : (u > 0.85f ? Mth.m_14179_((u - 0.85f) / 0.15f, 0.08f, 0.2f) : 0.08f);
        }
        InkMotifs.stroke(b, bolt, w, n, 0x14171C, 0.95f * dissolve, 0f, f.seed(), fly, null);
        b.line(b.glow, nock, nock.m_165921_(quarrel, fly), 0.025, 0xA6F2DE, 0.4f * dissolve);
        // Two thin side lines, offset to either side and slightly up or down.
        Vec3 side = YingJieBrush.right(fwd);
        // With s = −1 and then 1, one line is offset 0.45 to one side and 0.12 down, and the other
        // 0.45 to the other side and 0.12 up. Both reach only 85% of the bolt's current length.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 off = side.m_82490_(s * 0.45).m_82520_(0, s * 0.12, 0);
            b.line(b.matter, nock.m_82549_(off), nock.m_165921_(quarrel, fly * 0.85).m_82549_(off), 0.02, 0x4A525C, 0.4f * dissolve);
        }
        // The end splash starts at progress 0.18, shortly before the bolt fully arrives at 0.22.
        float bloom = YingJieBrush.easeOutBack((t - 0.18f) / 0.2f);
        if (bloom > 0) {
            Vec3[] bb = b.billboard(quarrel);
            InkMotifs.splash(b, quarrel, bb[0], bb[1], 0.42, Math.min(1f, bloom), 0.95f * dissolve, f.seed());
        }
    }

    /** A raised ink circle, then a seal and splash landing on the ground in front. */
    private static void circleAndSeal(YingJieBrush b, YingJieFrames.Combo f) {
        float t = f.progress();
        Vec3 fwd = f.forward();
        Vec3 side = YingJieBrush.right(fwd);
        // The hoop stands 3.4 ahead at height 1.9, in the vertical plane spanned by side and UP.
        Vec3 hoop = f.origin().m_82549_(fwd.m_82490_(3.4)).m_82520_(0, 1.9, 0);
        float rise = YingJieBrush.easeOut(t / 0.28f);
        float done = 1f - YingJieBrush.smooth((t - 0.3f) / 0.4f);
        InkMotifs.enso(b, hoop, side, YingJieBrush.UP, 2.3, 0.28, -1.7278759594743864, 5.780530643463135,
                rise, 0.95f * done, f.seed(), null);
        // A glow circle on the same hoop, whose last angle argument grows with rise toward a full
        // turn.
        b.faceCircle(b.glow, hoop, 2.3, 0.06, 0, 6.2831855f * rise, 0x5FBFAE, 0.35f * done);
        // The seal lands on the ground in front once the circle is drawn.
        float fall = YingJieBrush.easeOutBack((t - 0.22f) / 0.16f);
        // phantom fades everything in the seal block after progress 0.55. landing is 3.6 ahead on
        // the ground, just beyond the hoop's position.
        float phantom = 1f - YingJieBrush.smooth((t - 0.55f) / 0.45f);
        Vec3 landing = f.origin().m_82549_(fwd.m_82490_(3.6)).m_82520_(0, 0.05, 0);
        // Everything in this block waits until fall turns positive, which happens once progress
        // passes 0.22.
        if (fall > 0) {
            InkMotifs.splash(b, landing, side, fwd, 1.6, Math.min(1f, fall * 1.2f), 0.9f * phantom, f.seed());
            // The seal's size is 2.2 × fall, and it uses seed + 1, so its pattern differs from the
            // splash.
            InkMotifs.seal(b, landing.m_82520_(0, 0.01, 0), side, fwd.m_82490_(-1.0), 2.2 * fall, 0.95f * phantom, f.seed() + 1, true);
            // A ripple spreading from the seal.
            float settle = YingJieBrush.easeOut((t - 0.22f) / 0.5f);
            // The ripple's radius runs from 0.6 to 4.6 as settle grows, while its width shrinks
            // from 0.22 to 0.04.
            b.circle(b.matter, landing, YingJieBrush.X, YingJieBrush.Z, 0.6 + 4.0 * settle, 0.18 * (1.0 - settle) + 0.04, 0x4A525C, 0.4f * phantom);
            // Early on, a broad ink line joins the circle to the seal.
            if (t < 0.45f) {
                // This line runs from the hoop centre to the landing point. It thins from 0.5 to
                // 0.2 as fall reaches 1, its alpha 0.25 × (1 − fall) fades in step, and it stops
                // after progress 0.45.
                b.line(b.matter, hoop, landing, 0.5 * (1.0 - fall * 0.6), 0x4A525C, 0.25f * (1 - fall));
            }
        }
    }

    /**
     * A talisman unfolding in front of the wielder, splitting into two leaves,
     * then two ink wings drawn out to the sides.
     */
    @Override
    public void gefa(YingJieBrush b, YingJieFrames.Gefa f) {
        float a = f.age();
        Vec3 fwd = f.forward();
        Vec3 side = YingJieBrush.right(fwd);
        // The sheet starts 0.62 in front of the feet and 0.35 up.
        Vec3 at = f.feet().m_82549_(fwd.m_82490_(0.62)).m_82520_(0, 0.35, 0);
        // bloom unfolds over 2.5 age units, the split starts at age 3 and takes 3.5 units, and
        // fade runs from age 6 to 13, the span that gefaLife reports.
        float bloom = YingJieBrush.easeOutBack(a / 2.5f);
        float settle = YingJieBrush.smooth((a - 3f) / 3.5f);
        float fade = 1f - YingJieBrush.smooth((a - 6f) / 7f);

        double width = 0.56;
        double length = 1.2 * Math.min(1f, bloom);
        // Until settle turns positive, one whole talisman is drawn; after that, two half-width
        // leaves replace it.
        if (settle <= 0) {
            InkMotifs.talisman(b, at, side, YingJieBrush.UP, width, length, 0f, fade, f.seed(), 0f);
        } else {
            // The sheet separates into two leaves that drift apart.
            for (int s = -1; s <= 1; s += 2) {
                // flutter is ±0.5 × settle radians. At settle 1 each leaf is turned half a radian,
                // pushed 0.14 + 0.55 = 0.69 to its side and dropped 0.25; the leaves use seeds
                // seed − 1 and seed + 1.
                double flutter = s * settle * 0.5;
                Vec3 axis = side.m_82490_(Math.cos(flutter)).m_82549_(fwd.m_82490_(-Math.sin(flutter) * 0.3)).m_82541_();
                Vec3 up = YingJieBrush.UP.m_82490_(Math.cos(flutter * 0.4)).m_82549_(side.m_82490_(s * Math.sin(flutter * 0.4))).m_82541_();
                InkMotifs.talisman(b, at.m_82549_(side.m_82490_(s * (0.14 + 0.55 * settle))).m_82520_(0, -0.25 * settle * settle, 0),
                        axis, up, width * 0.5, length, 0.2f * s, fade, f.seed() + s, 0f);
            }
        }
        // Two wing strokes drawn out to the sides.
        float wings = YingJieBrush.easeOut((a - 2.5f) / 3f);
        // The wings start at age 2.5 and draw out over three units.
        if (wings > 0) {
            for (int s = -1; s <= 1; s += 2) {
                int n = 10;
                Vec3[] wing = new Vec3[n];
                float[] wv = new float[n];
                for (int i = 0; i < n; i++) {
                    float u = (float) i / (n - 1);
                    // Each wing runs from 0.3 to 1.6 to its side, 0.7 above the sheet, sagging by
                    // 0.5u² and bending back by 0.2u, so its tip ends 0.5 lower and 0.2 behind.
                    wing[i] = at.m_82520_(0, 0.7, 0).m_82549_(side.m_82490_(s * (0.3 + 1.3 * u))).m_82520_(0, -0.5 * u * u, 0)
                            .m_82549_(fwd.m_82490_(-0.2 * u));
                    wv[i] = InkMotifs.pressure(u, 0.09f, 0.06f, 0.01f);
                }
                InkMotifs.stroke(b, wing, wv, n, 0x14171C, 0.9f * fade, 0.5f, f.seed() + s, wings, null);
            }
        }
        // A glow above the sheet fades over the first four age units.
        b.sprite(b.glow, at.m_82520_(0, 0.6, 0), 0.8, 0x5FBFAE, 0.3f * (1f - YingJieBrush.smooth(a / 4f)));
    }

    /**
     * Up to three ink lotuses circling above the head; when crowned they sit
     * wider and higher, with an ink circle beneath them.
     */
    @Override
    public void flowers(YingJieBrush b, YingJieFrames.Flowers f) {
        boolean crowned = f.crowned();
        double radius = crowned ? 0.72 : 0.42;
        double rise = crowned ? 2.95 : 2.35;
        float age = f.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of the mask decides lotus i, so at most three show, and a missing one leaves a
            // gap in its slot rather than shifting the others.
            if ((f.mask() & (1 << i)) == 0) {
                continue;
            }
            // The lotuses sit a third of a turn apart and orbit at 0.02 radians per time unit, or
            // 0.03 when crowned.
            double a = age * (crowned ? 0.03 : 0.02) + i * 6.2831855f / 3.0;
            Vec3 flower = f.feet().m_82520_(Math.cos(a) * radius,
                    rise + Math.sin(age * 0.07 + i) * 0.07, Math.sin(a) * radius);
            // The seed 17i + 3 depends only on the slot, so each lotus keeps its look regardless
            // of the frame's seed.
            inkLotus(b, flower, crowned ? 0.34 : 0.26, 0.92f, 17L * i + 3);
        }
        if (crowned) {
            // The crowned enso hangs at 2.72, just below the crowned lotuses at 2.95 ± 0.07.
            InkMotifs.enso(b, f.feet().m_82520_(0, 2.72, 0), YingJieBrush.X, YingJieBrush.Z, 0.95, 0.045,
                    age * 0.01, 5.654866933822632, 1f, 0.75f, 29, YingJieBrush.UP);
        }
    }

    private static void inkLotus(YingJieBrush b, Vec3 c, double scale, float life, long seed) {
        Vec3[] bb = b.upright(c);
        b.sprite(b.glow, c, scale * 1.6, 0x5FBFAE, 0.12f * life);
        // Five petals: the centre one upright, then pairs tilted ±0.62 and ±1.2 radians with
        // lengths of 1, 0.86 and 0.66 times scale.
        double[] tilt = {0, -0.62, 0.62, -1.2, 1.2};
        double[] len = {1.0, 0.86, 0.86, 0.66, 0.66};
        for (int p = 0; p < tilt.length; p++) {
            // up and out are the upright basis rotated by the petal's tilt, which gives each petal
            // its own length and width axes.
            Vec3 up = bb[1].m_82490_(Math.cos(tilt[p])).m_82549_(bb[0].m_82490_(Math.sin(tilt[p])));
            Vec3 out = bb[0].m_82490_(Math.cos(tilt[p])).m_82546_(bb[1].m_82490_(Math.sin(tilt[p])));
            double reach = scale * len[p];
            // Petal outline sampled once, then both filled and stroked.
            int segs = 14;
            Vec3[] rim = new Vec3[segs];
            float[] rw = new float[segs];
            Vec3[] fanRim = new Vec3[segs];
            for (int i = 0; i < segs; i++) {
                // s runs a full turn over 14 samples, mid goes 0 → 1 → 0, and blade changes sign
                // halfway, so the rim goes up one side of the petal and back down the other. At i
                // = 0 and 13, mid and blade are about 0, so the outline begins and ends at c.
                double s = (i / (double) (segs - 1)) * 6.2831855f;
                double mid = 0.5 * (1 - Math.cos(s));
                double blade = Math.sin(s) * 0.36 * Math.sin(Math.PI * mid) * (1 - mid * 0.35);
                rim[i] = c.m_82549_(up.m_82490_(mid * reach)).m_82549_(out.m_82490_(blade * reach));
                // fanRim holds the same points in a separate array, one array for the fill and one
                // for the stroke.
                fanRim[i] = rim[i];
                // The stroke width tapers from 0.045 × scale at the base to half that at the petal
                // tip.
                rw[i] = (float) (scale * 0.045 * (1 - 0.5 * mid));
            }
            // The fill fans out from a point 0.45 along the petal, with different alphas for its
            // centre and its rim.
            b.fan(b.matter, c.m_82549_(up.m_82490_(reach * 0.45)), fanRim, segs, 0xE9DDC2, 0.35f * life, 0xE9DDC2, 0.15f * life);
            InkMotifs.stroke(b, rim, rw, segs, 0x14171C, life, 0.15f, seed + p, 1f, null);
        }
        // A small red disc, pulled 0.04 × scale below the centre, marks the heart of the flower.
        b.disc(b.matter, c.m_82546_(bb[1].m_82490_(scale * 0.04)), bb[0], bb[1], scale * 0.1, 0xB3301E, life, 0xB3301E, life * 0.8f);
    }

    /**
     * An ink-stroke spear with a crossed blade head, red tassel and a talisman
     * on the shaft; once embedded, an ink circle in the qi colour marks the spot.
     */
    @Override
    public void spear(YingJieBrush b, YingJieFrames.Spear f) {
        float age = f.age();
        YingJieShapes.Local l = YingJieShapes.Local.along(f.position(), f.direction());

        int n = 18;
        Vec3[] shaft = new Vec3[n];
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            // The shaft samples lie on the local axis between 1.25 and −2.7. The first 6% are 0.1
            // wide; the rest feed u, with 0.075 and 0.05, to Mth.m_14179_.
            shaft[i] = l.at(0, 0, Mth.m_14139_(u, 1.25, -2.7));
            w[i] = u < 0.06f ? 0.1f : Mth.m_14179_(u, 0.075f, 0.05f);
        }
        InkMotifs.stroke(b, shaft, w, n, 0x14171C, 0.97f, 0.22f, f.seed(), 1f, null);
        b.line(b.glow, l.at(0, 0, 1.2), l.at(0, 0, -2.2), 0.018, 0x5FBFAE, 0.35f);
        // Two pointed blades, crossed — viewed along the point they form a
        // four-pointed star whatever the camera roll.
        for (int blade = 0; blade < 2; blade++) {
            // Blade 0 is flattened along l.x and blade 1 along l.y, so the two blades cross at
            // right angles.
            Vec3 cross = blade == 0 ? l.x() : l.y();
            int m = 9;
            Vec3[] ring = new Vec3[m];
            for (int i = 0; i < m; i++) {
                double s = i / (double) (m - 1) * 6.2831855f;
                // Each outline starts and ends at local 1.25 and reaches 2.5 at u = 1, so the head
                // spans 1.25 to 2.5 and is fanned from 1.7 inside it; draw changes sign halfway,
                // which gives both edges of the blade.
                double u = 0.5 * (1 - Math.cos(s));
                double draw = Math.sin(s) * 0.17 * Math.sin(Math.PI * Math.pow(u, 0.8));
                ring[i] = l.at(0, 0, 1.25 + u * 1.25).m_82549_(cross.m_82490_(draw));
            }
            b.fan(b.matter, l.at(0, 0, 1.7), ring, m, 0x14171C, 0.97f, 0x2A2F37, 0.97f);
        }
        // A qi line runs along the head, from 1.3 to 2.45.
        b.line(b.glow, l.at(0, 0, 1.3), l.at(0, 0, 2.45), 0.02, 0.004, 0xA6F2DE, 0.6f, 0x5FBFAE, 0.2f);

        // The red tassel hangs behind the head.
        Vec3 neck = l.at(0, 0, 1.22);
        // The neck at 1.22 sits just behind the head's base at 1.25, where the tassel fibres
        // start.
        b.sprite(b.matter, neck, 0.1, 0xB3301E, 0.95f);
        for (int fiber = 0; fiber < 5; fiber++) {
            // The five fibres spread sideways by (fiber − 2) × 0.035, from −0.07 to 0.07. They
            // hang 0.42 to 0.50 down and sway with age, each fibre out of phase with the others.
            double sway = Math.sin(age * 0.12 + fiber) * 0.08;
            Vec3 tip = neck.m_82520_(0, -0.42 - fiber * 0.02, 0)
                    .m_82549_(l.z().m_82490_(-0.12 + sway)).m_82549_(l.x().m_82490_((fiber - 2) * 0.035));
            b.line(b.matter, neck, tip, 0.016, 0.01, 0xB3301E, 0.95f, 0xB3301E, 0.7f);
        }

        // A talisman wrapped around the shaft.
        InkMotifs.talisman(b, l.at(0, 0, -0.6).m_82546_(l.z().m_82490_(0.2)), l.x(), l.z(),
                0.24, 0.4, 0f, 0.95f, f.seed(), 0f);

        // In flight, specks trail behind at −3.2. Their progress cycles every six age units, and
        // the seed shifts with each whole age unit, so the cluster reshuffles.
        if (!f.embedded()) {
            InkMotifs.specks(b, l.at(0, 0, -3.2), 0.8, 6, (age % 6f) / 6f, 0.6f, f.seed() + (long) age);
            return;
        }
        // Embedded: an ink circle on the ground with a glow in the qi colour.
        int mark = HeritageFamily.qiColor(f.qiColor());
        // Subtracting direction × −0.1 moves the point 0.1 forward along the flight direction
        // before it is grounded.
        Vec3 pos = f.position().m_82546_(f.direction().m_82490_(-0.1));
        // Flooring the height and adding 0.03 puts the mark just above the bottom of pos's block:
        // y 64.7 gives 64.03.
        Vec3 foot = new Vec3(pos.f_82479_, Math.floor(pos.f_82480_) + 0.03, pos.f_82481_);
        InkMotifs.enso(b, foot, YingJieBrush.X, YingJieBrush.Z, 0.7, 0.07, age * 0.004, 5.529203224182129, 1f, 0.85f,
                f.seed(), YingJieBrush.UP);
        // The glow takes its colour from HeritageFamily.qiColor, the same mapping that qiDomain
        // uses for its nodes.
        b.sprite(b.glow, foot.m_82520_(0, 0.1, 0), 0.7, mark, 0.22f);
    }

    /**
     * The qi domain: ink strokes along the rim between nodes, a talisman and
     * coloured glow at every node, a circle and seal at the centroid, and a
     * faint wall rising on the rim nearest the owner.
     */
    @Override
    public void qiDomain(YingJieBrush b, YingJieFrames.QiDomain f) {
        float age = f.time();
        // rimOrder gives the node indices in order around the rim; path[(i + 1) % length] wraps
        // the last side back to the first node, which closes the loop.
        int[] path = HeritageFamily.rimOrder(f);
        List<Vec3> anchors = f.nodes();

        // Ink along every side of the rim.
        for (int i = 0; i < path.length; i++) {
            Vec3 p0 = ground(anchors.get(path[i]));
            Vec3 p1 = ground(anchors.get(path[(i + 1) % path.length]));
            int segs = Mth.m_14045_((int) (p0.m_82554_(p1) * 1.5), 8, 48);
            Vec3[] pts = YingJieShapes.segment(p0, p1, segs);
            float[] w = new float[segs];
            for (int s = 0; s < segs; s++) {
                // The width wobbles between 0.04 and 0.12, that is 0.1 × (0.8 ± 0.4), with a phase
                // offset by the side index, so adjacent sides differ.
                w[s] = 0.1f * (0.8f + 0.4f * (float) Math.sin(s * 0.9 + i));
            }
            InkMotifs.stroke(b, pts, w, segs, 0x14171C, 0.75f, 0.55f, f.seed() + i, 1f, YingJieBrush.UP);

            // A qi line between the nodes with a bead travelling along it.
            Vec3 a = anchors.get(path[i]).m_82520_(0, 0.25, 0);
            // The qi line joins the raw node positions raised 0.25, not the grounded ones.
            Vec3 bb = anchors.get(path[(i + 1) % path.length]).m_82520_(0, 0.25, 0);
            b.line(b.glow, a, bb, 0.015, 0x5FBFAE, 0.4f);
            // The bead's position is (age × 0.015 + i × 0.27) mod 1, so it crosses a side about
            // every 66.7 time units, and beads on neighbouring sides are staggered by 0.27.
            b.sprite(b.glow, a.m_165921_(bb, (age * 0.015f + i * 0.27f) % 1f), 0.12, 0xFF5236, 0.65f);
        }

        // Each node keeps a talisman and a glow in its own qi colour.
        for (int i = 0; i < anchors.size(); i++) {
            // The colour list is read with the node index, so colours follow f.nodes() order, not
            // rim order.
            int colour = HeritageFamily.qiColor(f.colors().get(i));
            Vec3 arch = anchors.get(i);
            Vec3[] bb = b.upright(arch);
            float lean = Mth.m_14031_(age * 0.07f + i) * 0.25f;
            // The talisman hangs 0.9 above its node, shifted 0.25 along the upright's first axis,
            // and leans with an age-driven swing scaled by 0.25.
            InkMotifs.talisman(b, arch.m_82520_(0, 0.9, 0).m_82549_(bb[0].m_82490_(0.25)), bb[0], YingJieBrush.UP,
                    0.22, 0.55, lean, 0.95f, f.seed() + i, 0f);
            b.sprite(b.glow, ground(arch).m_82520_(0, 0.15, 0), 0.9, colour, 0.2f);
        }

        // Circle and seal at the centroid.
        Vec3 c = ground(f.centroid());
        // The centre circle's radius is 0.3 × the domain radius, passed with 1.2 and 4.0 to
        // Mth.m_14008_.
        double r = Mth.m_14008_(f.radius() * 0.3, 1.2, 4.0);
        InkMotifs.enso(b, c, YingJieBrush.X, YingJieBrush.Z, r, 0.1, age * 0.003, 5.654866933822632, 1f, 0.8f, f.seed(), YingJieBrush.UP);
        // seed + 9 keeps the seal's pattern different from the circle's.
        InkMotifs.seal(b, c.m_82520_(0, 0.01, 0), YingJieBrush.X, YingJieBrush.Z, 1.1, 0.9f, f.seed() + 9, false);

        // A faint wall rises on the stretch of rim closest to the owner.
        for (int i = 0; i < path.length; i++) {
            Vec3 p0 = ground(anchors.get(path[i]));
            Vec3 p1 = ground(anchors.get(path[(i + 1) % path.length]));
            // For each rim side the point nearest the owner is found, and close comes from its
            // horizontal distance. It is full within 1 block, and the argument (d − 1) / 5 reaches
            // 1 at 6 blocks; at 3.5 blocks the argument is 0.5.
            Vec3 near = closestOnSegment(f.owner(), p0, p1);
            float close = 1f - YingJieBrush.smooth((float) ((horizontal(f.owner(), near) - 1.0) / 5.0));
            // Sides where the owner is far away draw no wall.
            if (close <= 0.01f) {
                continue;
            }
            Vec3 dir = p1.m_82546_(p0).m_82541_();
            // The wall spans 8 blocks centred on the nearest point, along the side's direction,
            // whatever the side's own length, so it can run past a node.
            Vec3 ia = near.m_82546_(dir.m_82490_(4));
            Vec3 ib = near.m_82549_(dir.m_82490_(4));
            for (int s = 0; s < 8; s++) {
                Vec3 sa = ia.m_165921_(ib, s / 8.0);
                Vec3 sb = ia.m_165921_(ib, (s + 1) / 8.0);
                // The base alpha of each of the 8 pieces is close × 0.14 times Mth.m_14031_ of π(s
                // + 0.5) / 8, and it falls to 0 at height 2.4.
                float w = close * 0.14f * Mth.m_14031_((float) Math.PI * (s + 0.5f) / 8f);
                b.quad(b.matter, sa, 0x4A525C, w, sb, 0x4A525C, w, sb.m_82520_(0, 2.4, 0), 0x4A525C, 0, sa.m_82520_(0, 2.4, 0), 0x4A525C, 0);
            }
        }
    }

    /**
     * Snaps a point to 1.03 above the block under it, after lowering it by 0.2. y 64.1 gives
     * floor(63.9) + 1.03 = 64.03, while y 64.3 gives 65.03, so a point up to 0.2 into a block
     * counts as standing on the block below.
     */
    private static Vec3 ground(Vec3 p) {
        return new Vec3(p.f_82479_, Math.floor(p.f_82480_ - 0.2) + 1.03, p.f_82481_);
    }

    private static Vec3 closestOnSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        // Math.max keeps the divisor at least 1e-6 when a and b coincide. t then passes through
        // Mth.m_14008_ with 0 and 1 before it scales ab.
        double t = p.m_82546_(a).m_82526_(ab) / Math.max(1e-6, ab.m_82556_());
        return a.m_82549_(ab.m_82490_(Mth.m_14008_(t, 0, 1)));
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        // Distance in the ground plane only, ignoring height: (0, 70, 0) and (3, 64, 4) are 5
        // apart.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * When a domain forms: a splash, seal and spreading ring at the start point.
     * Otherwise an ink stroke from start to end with a splash where it lands.
     */
    @Override
    public void qiStrike(YingJieBrush b, YingJieFrames.Strike f) {
        float t = f.progress();
        // a holds at 1 until progress 0.5, then fades the whole strike.
        float a = 1f - YingJieBrush.smooth((t - 0.5f) / 0.5f);
        // A domain formation draws only the splash, the seal and the ring, and returns.
        if (f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            Vec3 c = f.start();
            InkMotifs.splash(b, c, YingJieBrush.X, YingJieBrush.Z, 2.2, YingJieBrush.easeOut(t / 0.3f), 0.8f * a, f.seed());
            InkMotifs.seal(b, c.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z,
                    2.0 * YingJieBrush.easeOutBack(t / 0.25f), 0.95f * a, f.seed(), true);
            // The ring's radius grows from 1 to 8 with progress, while its width 0.25 × (1 − t)
            // thins to 0 at the end.
            b.circle(b.matter, c, YingJieBrush.X, YingJieBrush.Z, 1.0 + 7.0 * YingJieBrush.easeOut(t), 0.25 * (1.0 - t), 0x4A525C, 0.35f * a);
            return;
        }
        Vec3 tip = f.end().m_82520_(0, 0.05, 0);
        float tear = YingJieBrush.easeOut(t / 0.3f);
        int n = 10;
        Vec3[] edge = YingJieShapes.segment(f.start(), tip, n);
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            // pressure receives 1 − i / (n − 1), so its profile is applied in reverse: sample 0 at
            // the start gets the profile's end, and the tip gets its start.
            w[i] = InkMotifs.pressure(1f - (float) i / (n - 1), 0.12f, 0.09f, 0.02f);
        }
        InkMotifs.stroke(b, edge, w, n, 0x14171C, 0.9f * a, 0.5f, f.seed(), tear, null);
        // The splash at the tip begins at progress 0.25, once the stroke is mostly drawn.
        if (t > 0.25f) {
            InkMotifs.splash(b, tip, YingJieBrush.X, YingJieBrush.Z, 1.1, YingJieBrush.easeOut((t - 0.25f) / 0.3f), 0.85f * a, f.seed());
        }
    }

    /**
     * HUD: three flower slots with their labels, five qi facets below, and a
     * banner once the flowers are crowned or all five qi are gathered.
     */
    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud h) {
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = h.centerX();
        // The slot row is at top + 10. Labels sit 4 above it, the facets at y + 16 and the banner
        // at y + 30.
        float y = h.top() + 10f;

        // A bloomed flower is a solid red slot; one not yet gained stays an outlined frame.
        String[] flowerKeys = {
                "hud.fantasyweapons.ying_jie.flower.essence",
                "hud.fantasyweapons.ying_jie.flower.qi",
                "hud.fantasyweapons.ying_jie.flower.spirit"};
        HudPainter p = HudPainter.begin(g, false);
        for (int i = 0; i < 3; i++) {
            // Bits 0 to 2 of flowerMask map to the keys in flowerKeys in the same order.
            boolean bloom = (h.flowerMask() & (1 << i)) != 0;
            // The slots are centred at cx − 24, cx and cx + 24, each 16 wide.
            float fx = cx + (i - 1) * 24f;
            if (bloom) {
                p.rect(fx - 8, y - 8, fx + 8, y + 8, 0xB3301E, 0.95f);
                // A 0.5-high pale strip near the top of a bloomed slot.
                p.rect(fx - 6.5f, y - 6.5f, fx + 6.5f, y - 6f, 0xE9DDC2, 0.7f);
            } else {
                // An empty slot is a faint fill with a 1-pixel border drawn as four lines.
                p.rect(fx - 8, y - 8, fx + 8, y + 8, 0x1A1C20, 0.45f);
                p.line(fx - 8, y - 8, fx + 8, y - 8, 1, 0x8C8577, 0.7f);
                p.line(fx - 8, y + 8, fx + 8, y + 8, 1, 0x8C8577, 0.7f);
                p.line(fx - 8, y - 8, fx - 8, y + 8, 1, 0x8C8577, 0.7f);
                p.line(fx + 8, y - 8, fx + 8, y + 8, 1, 0x8C8577, 0.7f);
            }
        }
        float qy = y + 16;
        for (int i = 0; i < 5; i++) {
            // fiveQi lights all five facets whatever qiMask holds; otherwise bit i lights facet i.
            boolean on = h.fiveQi() || (h.qiMask() & (1 << i)) != 0;
            // Facet centres step by 9, from cx − 18 to cx + 18.
            float cxFacet = cx + (i - 2) * 9f;
            p.rect(cxFacet - 2.5f, qy, cxFacet + 2.5f, qy + 11f, 0xE9DDC2, on ? 0.95f : 0.35f);
            if (on) {
                p.rect(cxFacet - 1.5f, qy + 2f, cxFacet + 1.5f, qy + 9f,
                        FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
                p.rect(cxFacet - 1f, qy + 9.5f, cxFacet + 1f, qy + 10.5f, 0xB3301E, 1f);
            }
        }
        // When crowned, a red rule 68 wide is drawn just below the slots.
        if (h.crowned()) {
            p.line(cx - 34f, y + 11f, cx + 34f, y + 11f, 1, 0xB3301E, 0.8f);
        }
        // The painter is ended before any text, and the labels and banner are drawn through
        // GuiGraphics afterwards.
        p.end();

        for (int i = 0; i < 3; i++) {
            boolean bloom = (h.flowerMask() & (1 << i)) != 0;
            MutableComponent t = Component.m_237115_(flowerKeys[i]);
            // A bloomed flower's label takes the pale colour; an empty one's uses the same muted
            // value as the empty slot's border.
            g.m_280614_(font, t, Math.round(cx + (i - 1) * 24f - font.m_92852_(t) / 2f),
                    Math.round(y - 4f), bloom ? 0xFFF2E6CC : 0xFF8C8577, false);
        }

        // Banner for the crowned flowers, the five qi, or both.
        String banner = h.crowned() && h.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : h.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : h.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        // With neither crowned nor fiveQi, banner is null and nothing is drawn; when both are
        // true, the combined key wins over either single key.
        if (banner != null) {
            MutableComponent bt = Component.m_237115_(banner);
            g.m_280614_(font, bt, Math.round(cx - font.m_92852_(bt) / 2f), Math.round(qy + 14f),
                    0xFFE9DDC2, true);
        }
    }

    /**
     * Three curling ink clouds floating behind the wielder, with a faint qi
     * line running across them.
     */
    @Override
    public void qingyun(YingJieBrush b, YingJieFrames.Qingyun f) {
        Vec3 fwd = Vec3.m_82498_(0f, f.yaw());
        Vec3 back = fwd.m_82490_(-1.0);
        // side is fwd turned a quarter in the ground plane.
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        float a = f.time();
        // The clouds hang 0.55 behind the feet, at height 1.2.
        Vec3 c = f.feet().m_82549_(back.m_82490_(0.55)).m_82520_(0, 1.2, 0);
        for (int i = 0; i < 3; i++) {
            // Cloud i sits (i − 1) × 0.72 to the side, that is −0.72, 0 and 0.72, plus a sway
            // scaled by 0.18; the middle cloud is 0.5 higher.
            Vec3 tip = c.m_82549_(side.m_82490_((i - 1) * 0.72 + Math.sin(a * 0.02 + i * 2.1) * 0.18))
                    .m_82520_(0, (i == 1 ? 0.5 : 0) + Math.sin(a * 0.035 + i) * 0.06, 0)
                    .m_82549_(back.m_82490_(i == 1 ? 0.15 : 0));   // only the centre cloud sits further back
            Vec3[] bb = b.upright(tip);
            double r = i == 1 ? 0.26 : 0.21;
            // A soft backing blob, offset by r along the upright's first axis, with its size taken
            // from r.
            b.blob(b.matter, tip.m_82549_(bb[0].m_82490_(r)), r * 1.2, r * 3.2, 0x4A525C, 0.1f);
            // The third cloud curls with its first axis negated, which mirrors the first cloud's
            // curl.
            InkMotifs.cloudCurl(b, tip, i == 2 ? bb[0].m_82490_(-1.0) : bb[0], YingJieBrush.UP,
                    r, 0.85f, f.seed() + i, null);
        }
        // The qi line crosses from 1 on one side to 1 on the other, rising 0.5 along the way.
        b.line(b.glow, c.m_82549_(side.m_82490_(-1.0)), c.m_82549_(side.m_82490_(1.0)).m_82520_(0, 0.5, 0), 0.012, 0x5FBFAE, 0.25f);
    }

    /**
     * An ink stroke along the travelled path, a seal at the centre, and the
     * collected qi orbiting it in their colours.
     */
    @Override
    public void traverse(YingJieBrush b, YingJieFrames.Traverse f) {
        List<Vec3> trail = f.trail();
        Vec3 c = f.center();
        if (trail.size() >= 2) {
            // The copy leaves f.trail() untouched. Adding the centre and then reversing puts the
            // centre first, so the stroke begins there.
            List<Vec3> out = new ArrayList<>(trail);
            out.add(c);
            Collections.reverse(out);   // the stroke starts at the centre
            // The sample count is twice the point count, capped at 24: a 5-point trail gives 6
            // points and 12 samples, and a 20-point trail gives 24 samples.
            int n = Math.min(24, out.size() * 2);
            Vec3[] pts = InkMotifs.resample(out, n);
            float[] w = new float[n];
            for (int i = 0; i < n; i++) {
                w[i] = InkMotifs.pressure((float) i / (n - 1), 0.34f, 0.22f, 0.02f);
            }
            // The fixed seed 77 gives every traverse the same stroke texture.
            InkMotifs.stroke(b, pts, w, n, 0x14171C, 0.95f, 0.5f, 77, 1f, null);
            // The qi thread runs from the centre to the middle sample.
            b.line(b.glow, pts[0], pts[n / 2], 0.03, 0.005, 0xA6F2DE, 0.5f, 0x5FBFAE, 0f);
        }
        Vec3[] bb = b.billboard(c);
        // The seal has a fixed seed of 5 and size 0.36, and is shifted 0.1 along the billboard's
        // third vector.
        InkMotifs.seal(b, c.m_82549_(bb[2].m_82490_(0.1)), bb[0], bb[1].m_82490_(-1.0), 0.36, 1f, 5, true);
        // Each collected qi orbits the seal in its own colour.
        for (int i = 0; i < 5; i++) {
            // Bits 0 to 4 of collectedMask are QiColor ids; an uncollected qi leaves a gap in its
            // slot.
            if ((f.collectedMask() & (1 << i)) == 0) {
                continue;
            }
            // Each qi keeps its own fifth of a turn, 0.55 from the centre in the billboard plane,
            // and all of them turn at 0.3 radians per time unit.
            double ang = f.time() * 0.3 + i * 6.2831855f / 5.0;
            Vec3 p = c.m_82549_(bb[0].m_82490_(Math.cos(ang) * 0.55)).m_82549_(bb[1].m_82490_(Math.sin(ang) * 0.55));
            b.sprite(b.glow, p, 0.12, FiveQiDomain.QiColor.byId(i).rgb(), 0.9f);
        }
    }

    /**
     * An ink circle, drifting ink clouds, a ring of talismans and three lotuses
     * around the wielder; seen by others, qi ribbons and a seal as well. From
     * phase 3 everything draws in toward the feet and a large seal lands.
     */
    @Override
    public void daluo(YingJieBrush b, YingJieFrames.Daluo f) {
        Vec3 c = f.feet();
        float a = f.time();
        // Phase 3 and later is the descent.
        boolean descent = f.phase() >= 3;
        // shrink runs over 14 phase-age units during the descent and is 0 before it. life fades in
        // over 12 units before the descent and stays at 1 during it.
        float shrink = descent ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0f;
        float life = descent ? 1f : YingJieBrush.smooth(f.phaseAge() / 12f);
        // r scales every orbit radius. At shrink 1 it is 0, which leaves the enso at 0.4 and the
        // talisman ring at 0.1.
        float r = 1f - shrink;          // radius scale
        Vec3 center = c.m_82520_(0, 1.3, 0);
        // For the wielder's own view, pieces right at the camera are skipped.
        Vec3 self = b.camera();
        // immersed marks the wielder's own view: it drops nearby clouds and talismans, and skips
        // the ribbons and the centre seal.
        boolean immersed = f.self();

        InkMotifs.enso(b, c.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z, 2.4 * r + 0.4, 0.12,
                a * 0.004, 5.654866933822632, 1f, 0.85f * life, f.seed(), YingJieBrush.UP);

        // Drifting ink clouds around the body.
        for (int i = 0; i < 14; i++) {
            // Clouds turn at 0.02, 0.026 or 0.032 radians per time unit according to i % 3, from
            // seeded start angles, with seeded radius and height.
            double ang = a * (0.02 + i % 3 * 0.006) + YingJieBrush.hash(f.seed(), i) * 6.2831855f;
            double rad = (0.35 + YingJieBrush.hash(f.seed(), 20 + i) * 0.8) * r;
            Vec3 puff = c.m_82520_(Math.cos(ang) * rad,
                    0.35 + YingJieBrush.hash(f.seed(), 40 + i) * 2.1 + Math.sin(a * 0.05 + i) * 0.15,
                    Math.sin(ang) * rad);
            // In the wielder's view, clouds whose m_82557_ value to the camera is under 9.0 are
            // skipped; the talisman check below uses 2.8 × 2.8 instead.
            if (immersed && puff.m_82557_(self) < 9.0) {
                continue;
            }
            // The cloud size is halved at r = 0 and full at r = 1, so clouds shrink as the
            // formation draws in.
            double size = (0.55 + 0.35 * Math.sin(a * 0.06 + i * 1.7)) * (0.5 + 0.5 * r);
            // Every third cloud uses the stroke colour, and the others use the second ink colour.
            b.blob(b.matter, puff, size * 0.35, size, i % 3 == 0 ? 0x14171C : 0x2A2F37, 0.38f * life);
        }

        if (!immersed) {
            // Three qi ribbons spiralling upward.
            for (int i = 0; i < 3; i++) {
                double base = a * 0.05 + i * 6.2831855f / 3.0;
                int n = 16;
                Vec3[] pts = new Vec3[n];
                float[] widths = new float[n];
                float[] alphas = new float[n];
                int[] colours = new int[n];
                for (int j = 0; j < n; j++) {
                    float u = (float) j / (n - 1);
                    // Each ribbon winds through 1.4π radians while rising from 0.3 to 2.5, at
                    // radius 1.1 × r; the three ribbons are a third of a turn apart.
                    double ang = base + u * Math.PI * 1.4;
                    pts[j] = c.m_82520_(Math.cos(ang) * 1.1 * r, 0.3 + u * 2.2, Math.sin(ang) * 1.1 * r);
                    widths[j] = 0.02f;
                    // Point alpha is 0.5 × life times Mth.m_14031_ of πu.
                    alphas[j] = 0.5f * life * Mth.m_14031_((float) Math.PI * u);
                    colours[j] = 0xA6F2DE;
                }
                b.ribbon(b.glow, pts, n, widths, alphas, colours);
            }
            Vec3[] bb = b.billboard(center);
            // The centre seal grows from 0.5 to 1.1 as shrink goes from 0 to 1.
            InkMotifs.seal(b, center.m_82549_(bb[2].m_82490_(0.3)), bb[0], bb[1].m_82490_(-1.0), 0.5 + 0.6 * shrink,
                    life, f.seed() + 1, true);
        }

        // A ring of talismans circling the body.
        for (int i = 0; i < 8; i++) {
            double ang = a * 0.025 + 6.2831855f * i / 8.0;
            // The talisman ring's radius is 1.75r + 0.1, and talismans sit at heights 0.9, 1.35
            // and 1.8 according to i % 3.
            double rad = 1.75 * r + 0.1;
            Vec3 at = c.m_82520_(Math.cos(ang) * rad, 0.9 + i % 3 * 0.45 + Math.sin(a * 0.06 + i) * 0.1,
                    Math.sin(ang) * rad);
            if (immersed && at.m_82557_(self) < 2.8 * 2.8) {
                continue;
            }
            // Each talisman's first axis is tangent to the ring at its angle.
            InkMotifs.talisman(b, at, new Vec3(-Math.sin(ang), 0, Math.cos(ang)), YingJieBrush.UP, 0.22, 0.52,
                    Mth.m_14031_(a * 0.1f + i) * 0.3f, 0.95f * life, f.seed() + i, 0f);
        }

        // Three lotuses overhead, sinking as the formation draws in.
        for (int i = 0; i < 3; i++) {
            double ang = -a * 0.035 + i * 6.2831855f / 3.0;
            // The lotuses sink from 3.15 to 1.55 and close in as r falls.
            inkLotus(b, c.m_82520_(Math.cos(ang) * 0.7 * r, 3.15 - shrink * 1.6, Math.sin(ang) * 0.7 * r), 0.3,
                    0.9f * life, 31L + i);
        }

        if (shrink > 0) {
            // The ground seal waits until shrink passes 0.6 and grows to 2.2 × press, with its
            // alpha dropping to 0.7 at full shrink.
            float press = YingJieBrush.easeOutBack((shrink - 0.6f) / 0.4f);
            if (press > 0) {
                InkMotifs.seal(b, c.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z, 2.2 * press,
                        1f - shrink * 0.3f, f.seed() + 3, true);
            }
        }
    }

    @Override
    public void daluoStrike(YingJieBrush b, YingJieFrames.Strike f) {
        float t = f.progress();
        // a holds at 1 until progress 0.5.
        float a = 1f - YingJieBrush.smooth((t - 0.5f) / 0.5f);
        Vec3 span = f.end().m_82546_(f.start());
        // A near-zero span falls back to straight down, so dir is defined for the flying strokes,
        // the talisman and the perpendicular.
        Vec3 dir = span.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : span.m_82541_();
        switch (f.type()) {
            case DIRECT -> {
                // DIRECT: the stroke head travels from start to end by progress 0.62, with its
                // tail 1.9 behind. The splash at the end begins at 0.55, just before arrival.
                float travel = YingJieBrush.smooth(t / 0.62f);
                flyingStroke(b, f.start().m_165921_(f.end(), travel), dir, 1.9, 0.16f, a, f.seed());
                if (t > 0.55f) {
                    Vec3[] bb = b.billboard(f.end());
                    InkMotifs.splash(b, f.end(), bb[0], bb[1], 0.45,
                            YingJieBrush.easeOut((t - 0.55f) / 0.2f), 0.9f * a, f.seed());
                }
            }
            case CLOUD_RAIN -> {
                // CLOUD_RAIN: a talisman falls along dir, kept 0.5 behind the head, and the ink
                // line behind it starts 40% of the way from start to the head.
                float travel = YingJieBrush.smooth(t / 0.72f);
                Vec3 at = f.start().m_165921_(f.end(), travel);
                Vec3 side = YingJieBrush.perpendicular(dir);
                InkMotifs.talisman(b, at.m_82546_(dir.m_82490_(0.5)), side, dir.m_82490_(-1.0), 0.16, 0.45,
                        0.2f, a, f.seed(), 0f);
                b.line(b.matter, f.start().m_165921_(at, 0.4), at.m_82546_(dir.m_82490_(0.5)), 0.02, 0x4A525C, 0.4f * a);
                if (t > 0.66f) {
                    InkMotifs.splash(b, f.end(), YingJieBrush.X, YingJieBrush.Z, 0.5,
                            YingJieBrush.easeOut((t - 0.66f) / 0.2f), 0.8f * a, f.seed());
                }
            }
            case TRIBULATION -> {
                // TRIBULATION: the bolt draws out by progress 0.4 in the pale colour, with a broad
                // white glow. From 0.35 an enso forms 0.9 below the end, its radius growing from
                // 1.95 to 2.6.
                float reach = YingJieBrush.easeOut(t / 0.4f);
                int n = 16;
                Vec3[] bolt = YingJieShapes.segment(f.start(), f.end(), n);
                float[] w = new float[n];
                for (int i = 0; i < n; i++) {
                    w[i] = InkMotifs.pressure((float) i / (n - 1), 0.5f, 0.36f, 0.12f);
                }
                InkMotifs.stroke(b, bolt, w, n, 0xE9DDC2, 0.95f * a, 0.55f, f.seed(), reach, null);
                b.line(b.glow, f.start(), f.start().m_165921_(f.end(), reach), 0.12, 0xFFFFFF, 0.35f * a);
                Vec3 below = f.end().m_82520_(0, -0.9, 0);
                if (t > 0.35f) {
                    InkMotifs.enso(b, below, YingJieBrush.X, YingJieBrush.Z, 1.6 + t, 0.12,
                            f.seed() * 0.001, 5.654866933822632,
                            YingJieBrush.easeOut((t - 0.35f) / 0.3f), 0.9f * a, f.seed(), YingJieBrush.UP);
                }
            }
            case RETURN_TO_TRUTH -> {
                // Four talismans converge on the target, then a seal is stamped there.
                float gather = YingJieBrush.smooth(t / 0.6f);
                for (int i = 0; i < 4; i++) {
                    // Four talismans a quarter turn apart, rotated by seed × 0.001, start 3 out
                    // and 2 up from the end. They reach the end at progress 0.6, shortening to
                    // half length.
                    double ang = 6.2831855f * i / 4.0 + f.seed() * 0.001;
                    InkMotifs.talisman(b,
                            f.end().m_82520_(Math.cos(ang) * 3.0, 2.0, Math.sin(ang) * 3.0).m_165921_(f.end(), gather),
                            new Vec3(-Math.sin(ang), 0, Math.cos(ang)), YingJieBrush.UP, 0.3,
                            0.7 * (1.0 - gather * 0.5), 0.3f, a, f.seed() + i, 0f);
                }
                // The seal presses in from progress 0.6, over 0.2.
                float press = YingJieBrush.easeOutBack((t - 0.6f) / 0.2f);
                if (press > 0) {
                    Vec3[] bb = b.billboard(f.end());
                    InkMotifs.seal(b, f.end().m_82549_(bb[2].m_82490_(0.2)), bb[0],
                            bb[1].m_82490_(-1.0), 1.4 * press, a, f.seed(), true);
                }
            }
            case TRAVERSE_DASH -> {
                // TRAVERSE_DASH: the stroke reveals over 0.8 of progress, and a glow in f.color()
                // rides its front.
                float reach = YingJieBrush.easeOut(t / 0.8f);
                int n = 22;
                Vec3[] pts = YingJieShapes.segment(f.start(), f.end(), n);
                float[] w = new float[n];
                for (int i = 0; i < n; i++) {
                    w[i] = InkMotifs.pressure((float) i / (n - 1), 0.3f, 0.2f, 0.05f);
                }
                InkMotifs.stroke(b, pts, w, n, 0x14171C, 0.9f * a, 0.4f, f.seed(), reach, null);
                b.sprite(b.glow, f.start().m_165921_(f.end(), reach), 0.4, f.color(), 0.6f * a);
            }
            case SPEAR_UPROOT -> {
                // SPEAR_UPROOT: the flying stroke waits until progress 0.2 and arrives at 0.7. The
                // enso at the start shrinks from 2.6 to 0.6 over the first 0.4, turning at 3
                // radians per unit of progress.
                float travel = YingJieBrush.smooth((t - 0.2f) / 0.5f);
                flyingStroke(b, f.start().m_165921_(f.end(), travel), dir, 2.2, 0.12f, a, f.seed());
                InkMotifs.enso(b, f.start().m_82520_(0, -0.3, 0), YingJieBrush.X, YingJieBrush.Z,
                        2.6 - 2.0 * YingJieBrush.smooth(t / 0.4f), 0.1, t * 3.0, 5.3407076597213745,
                        1f, 0.85f * a, f.seed(), YingJieBrush.UP);
                b.sprite(b.glow, f.start(), 0.8, f.color(), 0.4f * a);
            }
            // Any other strike type, DOMAIN_FORMED included, draws nothing here.
            default -> {
            }
        }
    }

    /** A tapered ink stroke trailing back from {@code from} against {@code dir}, with a thread of qi. */
    private static void flyingStroke(YingJieBrush b, Vec3 from, Vec3 dir, double reach, float taper, float remain, long seed) {
        int n = 14;
        Vec3[] blade = new Vec3[n];
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            // blade[0] is from, and each later sample steps further back along dir, so the head
            // leads and the tail ends reach behind it; the widths scale with taper.
            blade[i] = from.m_82546_(dir.m_82490_(reach * u));
            w[i] = InkMotifs.pressure(u, taper, taper * 0.7f, taper * 0.1f);
        }
        InkMotifs.stroke(b, blade, w, n, 0x14171C, 0.95f * remain, 0.45f, seed, 1f, null);
        // The qi thread runs from the head to the middle sample.
        b.line(b.glow, blade[0], blade[n / 2], 0.02, 0.004, 0xA6F2DE, 0.5f * remain, 0x5FBFAE, 0f);
    }

    /**
     * HUD: the current phase name on a pale band with ink rules above and
     * below, and a red seal block to its left.
     */
    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud h) {
        Font f = Minecraft.m_91087_().f_91062_;
        // The key is built from the phase value, giving one key per phase.
        MutableComponent text = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + h.phase());
        float cx = h.centerX(), y = h.top() + 4f;
        // The band is the text width plus 12 on each side.
        float half = f.m_92852_(text) / 2f + 12f;
        HudPainter p = HudPainter.begin(g, false);
        p.rect(cx - half, y - 3, cx + half, y + 12, 0xE9DDC2, 0.92f);
        p.line(cx - half, y - 3, cx + half, y - 3, 1, 0x14171C, 0.9f);
        p.line(cx - half, y + 12, cx + half, y + 12, 1, 0x14171C, 0.9f);
        // The red seal block is 11 wide and sits 2 left of the band.
        p.rect(cx - half - 13, y - 2, cx - half - 2, y + 11, 0xB3301E, 0.95f);
        p.end();
        // The text is drawn after the painter ends, in the dark colour on the pale band.
        g.m_280614_(f, text, Math.round(cx - f.m_92852_(text) / 2f), Math.round(y),
                0xFF1A1C20, false);
    }
}
