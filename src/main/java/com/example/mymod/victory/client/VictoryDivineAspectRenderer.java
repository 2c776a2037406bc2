/*
 * Drives the client-side visuals and sounds of a cast's divine aspect. render draws every frame
 * and tick spawns particles and one-shot sounds, and both dispatch on the cast's aspect string,
 * either to the eclipse and black-hole code here or to VictoryThroneAspect and
 * VictoryHeraldicAspects. Both first build a Frame from the cast and the current time, which fixes
 * form, heat, fade and the time since each strike. The time from a strike until the blade reaches
 * the star or hole comes from firstCutDelay or secondCutDelay, so the renderers and tickers switch
 * phases at the same moments. One-shot effects go through cast.fire with the EVT ids.
 */
package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Divine aspect ultimates: eclipse, black hole, throne and the heraldic aspects. */
final class VictoryDivineAspectRenderer {
    /**
     * Fixed up axis taken from VictoryBrush; the star and hole pair it with the horizontal right
     * vector, so their vertical cut always follows world up.
     */
    static final Vec3 UP = VictoryBrush.UP;
    /**
     * One random source shared by every cast, used for frame-to-frame shake while rendering and
     * for particle scatter in ticks; anything that must look the same each frame uses
     * VictoryBrush.hash of the cast seed instead.
     */
    static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Ids handed to cast.fire to gate one-shot sounds and bursts: first cut landing, second cut
     * landing, the closing moment, full form reached while charging, and the start of the black
     * hole's pull-in.
     */
    private static final int EVT_CUT_ONE = 10;
    private static final int EVT_CUT_TWO = 11;
    private static final int EVT_FINALE = 12;
    private static final int EVT_FORMED = 13;
    private static final int EVT_FALL = 14;
    /**
     * Star radius at the sky anchor and at the low anchor; descent blends between them, so a
     * follow-up star shrinks from 3.2 to 2.2 as it falls.
     */
    private static final double STAR_RADIUS = 3.2;
    private static final double STAR_RADIUS_LOW = 2.2;
    /**
     * Time after the second cut reaches the star before it explodes; renderStar and tickStar both
     * compare against it.
     */
    private static final double STAR_EXPLODE_AT = 4.0;
    /**
     * Event horizon radius in the sky and after descent; HORIZON is also the reference size the
     * disc radii are scaled against.
     */
    private static final double HORIZON = 1.5;
    private static final double HORIZON_LOW = 1.1;
    /**
     * Disc radii for a horizon of exactly HORIZON; renderAccretionDisc scales them by radius /
     * HORIZON, so at the low radius 1.1 they become about 1.47 and 3.81.
     */
    private static final double DISC_INNER = 2.0;
    private static final double DISC_OUTER = 5.2;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private VictoryDivineAspectRenderer() {
    }

    /**
     * Snapshot of one cast at one moment, shared by every aspect renderer and ticker. t1, tf and
     * t2 are times since the first, follow and second strikes, NaN until that strike has happened
     * or when the cast has none. brush is null when built for tick, so tick code must not draw
     * through it.
     */
    record Frame(VictoryBrush brush, VictoryCast cast, double now, float partial, Vec3 feet, Vec3 forward,
                 Vec3 right, float form, float heat, float fade,
                 double t1, double tf, double t2) {
        /**
         * NaN marks "not yet", so any real value, including 0 at the strike moment, counts as
         * begun.
         */
        boolean first() {
            return !Double.isNaN(t1);
        }

        boolean second() {
            return !Double.isNaN(t2);
        }

        boolean followUp() {
            return cast.followUp;
        }

        /**
         * Direction locked at the first strike, falling back to the live facing while the cast
         * holds none.
         */
        Vec3 firstForward() {
            return cast.firstDir != null ? cast.firstDir : forward;
        }

        /**
         * Falls back through firstForward, so a cast with no stored directions uses the live
         * facing.
         */
        Vec3 secondForward() {
            return cast.secondDir != null ? cast.secondDir : firstForward();
        }
    }

    /**
     * Picks form and heat by phase, first match wins: after the first strike both are 1; while
     * charging, form eases from cast.aspectAtCharge to 1 as charge goes from 0.02 over the next
     * 0.6, and heat climbs between charge 0.4 and 0.95; while raised, selfForm drives form and
     * heat is scaled by 0.8; otherwise both are 0. span takes (value, start, length), as
     * selfForm's use with raiseAt and a duration shows.
     */
    static Frame frame(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        Vec3 forward = cast.direction(now, partial);
        float form;
        float heat;
        if (cast.hasFirst() && now >= cast.firstAt) {
            form = 1f;
            heat = 1f;
        } else if (cast.hasCharge()) {
            float charge = cast.chargeProgress(now);
            form = Mth.m_14179_(VictoryBrush.easeOut(VictoryBrush.span(charge, 0.02, 0.6)),
                    cast.aspectAtCharge, 1f);
            // An aspect already fully formed when charging began (formedAtCharge at least 0.99)
            // keeps heat at 0.5 or more from the first charge tick instead of starting cold.
            heat = Math.max(cast.formedAtCharge >= 0.99f ? 0.5f : 0f,
                    VictoryBrush.smooth(VictoryBrush.span(charge, 0.4, 0.55)));
        } else if (cast.raised()) {
            form = selfForm(cast, now);
            heat = VictoryBrush.smooth(cast.raiseProgress(now)) * 0.8f;
        } else {
            form = 0f;
            heat = 0f;
        }
        // Elapsed times are NaN both before a strike and when the cast lacks it, which is exactly
        // what Frame.first and second test.
        double first = cast.hasFirst() && now >= cast.firstAt ? now - cast.firstAt : Double.NaN;
        double follow = cast.hasFollow() && now >= cast.followAt ? now - cast.followAt : Double.NaN;
        double second = cast.hasSecond() && now >= cast.secondAt ? now - cast.secondAt : Double.NaN;
        return new Frame(brush, cast, now, partial, cast.feet, forward, VictoryBrush.right(forward),
                form, heat, cast.dissolve(now), first, follow, second);
    }

    /**
     * Eases form in over min(30, 0.9 × raiseDuration) after raiseAt: a raiseDuration of 20 gives
     * 18, one of 50 is capped at 30. Unraised casts always get 0.
     */
    static float selfForm(VictoryCast cast, double now) {
        if (!cast.raised()) {
            return 0f;
        }
        return VictoryBrush.easeOut(VictoryBrush.span(now, cast.raiseAt,
                Math.min(30, cast.raiseDuration * 0.9)));
    }

    /**
     * A blank aspect means the cast has no divine aspect. Drawing needs some fade left and either
     * visible form (above 0.002) or a first strike already made, so post-strike effects keep
     * drawing whatever form is.
     */
    static void render(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        if (cast.aspect.isBlank()) {
            return;
        }
        Frame frame = frame(brush, cast, now, partial);
        if (frame.fade > 0f && (frame.form > 0.002f || frame.first())) {
            switch (cast.aspect) {
                case "eclipse" -> renderStar(frame);
                case "black_hole" -> renderBlackHole(frame);
                case "throne" -> VictoryThroneAspect.render(frame);
                case "sun_wheel" -> VictoryHeraldicAspects.renderSunWheel(frame);
                case "coronation" -> VictoryHeraldicAspects.renderCoronation(frame);
                case "victor_mark" -> VictoryHeraldicAspects.renderVictorMark(frame);
                case "battle_oath" -> VictoryHeraldicAspects.renderBattleOath(frame);
                // Any non-blank aspect not listed falls through to the court renderer; tick below
                // uses the same mapping.
                default -> VictoryHeraldicAspects.renderCourt(frame);
            }
        }
    }

    /**
     * Runs per-tick particles and sounds through the same dispatch as render. The Frame gets a
     * null brush and partial 1, and there is no form threshold here, so each ticker gates its own
     * charging effects on frame.form.
     */
    static void tick(VictoryCast cast, double now) {
        if (cast.aspect.isBlank() || cast.dissolve(now) <= 0f) {
            return;
        }
        Frame frame = frame(null, cast, now, 1f);
        switch (cast.aspect) {
            case "eclipse" -> tickStar(frame);
            case "black_hole" -> tickBlackHole(frame);
            case "throne" -> VictoryThroneAspect.tick(frame);
            case "sun_wheel" -> VictoryHeraldicAspects.tickSunWheel(frame);
            case "coronation" -> VictoryHeraldicAspects.tickCoronation(frame);
            case "victor_mark" -> VictoryHeraldicAspects.tickVictorMark(frame);
            case "battle_oath" -> VictoryHeraldicAspects.tickBattleOath(frame);
            default -> VictoryHeraldicAspects.tickCourt(frame);
        }
    }

    /**
     * Time for the first, overhead cut to reach point, from 0 to 3.0. The angle is measured from
     * straight up around the raised grip, counting only the part along the first-strike direction,
     * so points behind the grip read as 0 or pi. It runs from start (atan 0.1, just off vertical)
     * to fallEndAngle and goes through a cube root: halfway gives 3 × 0.794 ≈ 2.38, so the delay
     * rises fast early and slowly near the end.
     */
    static double firstCutDelay(Frame frame, Vec3 point) {
        Vec3 forward = frame.firstForward();
        Vec3 grip = VictoryUltimateRenderer.raisedGrip(frame.feet, forward);
        Vec3 rel = point.m_82546_(grip);
        double angle = Math.atan2(Math.max(0, rel.m_82526_(forward)), rel.f_82480_);
        double start = Math.atan(0.1);
        double total = 3.0;
        double end = VictoryUltimateRenderer.fallEndAngle();
        return total * Math.cbrt(Mth.m_14008_((angle - start) / (end - start), 0, 1));
    }

    /**
     * Time for the second, sideways sweep to reach point, found by bisection on
     * VictoryUltimateRenderer.sweepAngle over 0..4. Only the horizontal offset from the feet
     * counts; a point within 0.01 blocks of the feet's vertical line gets a fixed 2.0.
     */
    static double secondCutDelay(Frame frame, Vec3 point) {
        Vec3 rel = new Vec3(point.f_82479_ - frame.feet.f_82479_, 0, point.f_82481_ - frame.feet.f_82481_);
        if (rel.m_82556_() < 0.0001) {
            return 2.0;
        }
        // Target is the signed horizontal angle from the sweep's forward to the point, held within
        // the sweep's half angle so points past either end resolve to the sweep's start or finish
        // time.
        double target = VictoryCast.signedAngle(frame.secondForward(), rel.m_82541_());
        target = Mth.m_14008_(target, -VictoryUltimateRenderer.SWEEP_HALF_ANGLE,
                VictoryUltimateRenderer.SWEEP_HALF_ANGLE);
        // Bisection relies on sweepAngle rising with time on 0..4. Fourteen halvings leave an
        // interval of 4 / 16384 ≈ 0.00024, and its midpoint is returned.
        double lo = 0;
        double hi = 4.0;
        for (int i = 0; i < 14; i++) {
            double mid = (lo + hi) * 0.5;
            if (VictoryUltimateRenderer.sweepAngle(mid) < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) * 0.5;
    }

    /**
     * Star and hole position before any descent: 11 blocks out along the facing and 9 up from the
     * feet. After the first strike it uses the locked firstForward, so the target stops turning
     * with the caster.
     */
    static Vec3 skyAnchor(Frame frame) {
        Vec3 dir = frame.first() ? frame.firstForward() : frame.forward;
        return frame.feet.m_82549_(dir.m_82490_(11)).m_82520_(0, 9, 0);
    }

    /**
     * Landing spot for a follow-up descent, 10 blocks out along the locked direction and 2.6 up;
     * also the point secondCutDelay is measured at.
     */
    static Vec3 lowAnchor(Frame frame) {
        return frame.feet.m_82549_(frame.firstForward().m_82490_(10)).m_82520_(0, 2.6, 0);
    }

    /**
     * Only follow-up casts descend: 0 until 5 after the first strike, then smoothed to 1 over the
     * next 7. Callers blend skyAnchor toward lowAnchor, and the radius toward its low value, by
     * this amount.
     */
    static float descent(Frame frame) {
        if (frame.first() && frame.followUp()) {
            return VictoryBrush.smooth(VictoryBrush.span(frame.t1, 5, 7));
        }
        return 0f;
    }

    /**
     * Plays at pos in the PLAYERS category; does nothing while no client level is loaded.
     */
    static void sound(Vec3 pos, SoundEvent event, float volume, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            level.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, event, SoundSource.PLAYERS,
                    volume, pitch, false);
        }
    }

    /**
     * Draws a sphere, or a half or quarter of it, as a grid of quads about 15 degrees on a side.
     * keepU keeps the right side (u 0..pi) when positive, the left when negative, both when 0;
     * keepV does the same for upper and lower latitudes. A full sphere is 24 × 12 quads, a quarter
     * 12 × 6, and each vertex colour comes from shade against the camera.
     */
    static void spherePart(VictoryBrush brush, VertexConsumer buffer, Vec3 center, double radius,
                           Vec3 right, Vec3 up, Vec3 forward, int keepU, int keepV,
                           int near, int far, float alpha) {
        // Nearly invisible or tiny parts are skipped outright.
        if (alpha <= 0.003f || radius <= 0.01) {
            return;
        }
        double uStart = keepU > 0 ? 0 : -Math.PI;
        double uEnd = keepU < 0 ? 0 : Math.PI;
        double vStart = keepV > 0 ? 0 : -Math.PI * 0.5;
        double vEnd = keepV < 0 ? 0 : Math.PI * 0.5;
        int uSegs = Math.max(4, (int) Math.ceil((uEnd - uStart) / (Math.PI / 12)));
        int vSegs = Math.max(3, (int) Math.ceil((vEnd - vStart) / (Math.PI / 12)));
        Vec3 cam = brush.camera();
        for (int i = 0; i < uSegs; i++) {
            double u0 = Mth.m_14139_(i / (double) uSegs, uStart, uEnd);
            double u1 = Mth.m_14139_((i + 1) / (double) uSegs, uStart, uEnd);
            for (int j = 0; j < vSegs; j++) {
                double v0 = Mth.m_14139_(j / (double) vSegs, vStart, vEnd);
                double v1 = Mth.m_14139_((j + 1) / (double) vSegs, vStart, vEnd);
                Vec3 p00 = spherePoint(center, radius, right, up, forward, u0, v0);
                Vec3 p10 = spherePoint(center, radius, right, up, forward, u1, v0);
                Vec3 p11 = spherePoint(center, radius, right, up, forward, u1, v1);
                Vec3 p01 = spherePoint(center, radius, right, up, forward, u0, v1);
                brush.quad(buffer, p00, shade(p00, center, cam, near, far), alpha,
                        p10, shade(p10, center, cam, near, far), alpha,
                        p11, shade(p11, center, cam, near, far), alpha,
                        p01, shade(p01, center, cam, near, far), alpha);
            }
        }
    }

    /**
     * Fills the flat faces a cut exposes, as discs of inner radius 0 passed to brush.ring. A
     * left/right split (keepU nonzero) gets a disc in the forward–up plane, an upper/lower split
     * one in the forward–right plane; when the piece is split the other way too, the disc is
     * halved, starting at 0 or pi by the sign of the other key.
     */
    static void cutFaces(VictoryBrush brush, VertexConsumer buffer, Vec3 center, double radius,
                         Vec3 right, Vec3 up, Vec3 forward, int keepU, int keepV,
                         int face, float alpha, int edge, float edgeAlpha) {
        if (keepU != 0) {
            double start = keepV > 0 ? 0 : keepV < 0 ? Math.PI : 0;
            double end = keepV == 0 ? 6.2831855F : start + Math.PI;
            brush.ring(buffer, center, forward, up, 0, radius, start, end,
                    face, alpha, edge, edgeAlpha);
        }
        if (keepV != 0) {
            double start = keepU > 0 ? 0 : keepU < 0 ? Math.PI : 0;
            double end = keepU == 0 ? 6.2831855F : start + Math.PI;
            brush.ring(buffer, center, forward, right, 0, radius, start, end,
                    face, alpha, edge, edgeAlpha);
        }
    }

    /** Build a surface point for a partial sphere: longitude and latitude. */
    private static Vec3 spherePoint(Vec3 center, double radius, Vec3 right, Vec3 up, Vec3 forward,
                                    double u, double v) {
        // u = 0, v = 0 lands at center + forward × radius; u = pi/2 swings to +right and v = pi/2
        // to the top.
        double cos = Math.cos(v);
        return center
                .m_82549_(up.m_82490_(Math.sin(v) * radius))
                .m_82549_(right.m_82490_(Math.sin(u) * cos * radius))
                .m_82549_(forward.m_82490_(Math.cos(u) * cos * radius));
    }

    /**
     * The weight is |cos| of the angle between the surface normal and the direction to the camera:
     * 1 where the surface faces the viewer, 0 at the silhouette. A point on the center or on the
     * camera has no angle and gets 1.
     */
    private static int shade(Vec3 point, Vec3 center, Vec3 camera, int near, int far) {
        Vec3 normal = point.m_82546_(center);
        Vec3 view = camera.m_82546_(point);
        double lengths = normal.m_82553_() * view.m_82553_();
        float fresnel = lengths < 1e-6 ? 1f : (float) Math.abs(normal.m_82526_(view) / lengths);
        return VictoryBrush.blend(near, far, fresnel);
    }

    /** Rotate an orthonormal right/up basis by angle around the fixed forward axis. */
    static Vec3[] tilt(Vec3 right, Vec3 up, double angle) {
        // Angle 0 returns the basis unchanged; at pi/2 right becomes −up and up becomes right, and
        // the pair stays orthonormal for any angle.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3[] {
                right.m_82490_(cos).m_82546_(up.m_82490_(sin)),
                up.m_82490_(cos).m_82549_(right.m_82490_(sin))
        };
    }

    /** Bright split line with narrow hot core and wider colored glow. */
    static void slit(VictoryBrush brush, Vec3 a, Vec3 b, double coreW, int core, int glowCol, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // Each half tapers from full width and alpha at the midpoint to zero at its end, so the
        // slit is widest and brightest in the middle; the glow pass is five times wider at a
        // quarter of the alpha.
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        brush.line(brush.glow, a, mid, 0, coreW, core, 0, core, alpha);
        brush.line(brush.glow, mid, b, coreW, 0, core, alpha, core, 0);
        brush.line(brush.glow, a, mid, 0, coreW * 5, glowCol, 0, glowCol, alpha * 0.25f);
        brush.line(brush.glow, mid, b, coreW * 5, 0, glowCol, alpha * 0.25f, glowCol, 0);
    }

    // heart of the star -- the gold orb that turns into a white sun

    private static void renderStar(Frame frame) {
        // Draws the eclipse star through its cut timeline: an amber orb with corona, split into
        // halves by the first cut and into quarters by the second, then exploded. A standalone
        // first cut also flares it white and sinks the halves.
        VictoryBrush brush = frame.brush;
        float fall = descent(frame);
        // Follow-up stars slide from the sky anchor toward the low anchor and shrink as descent
        // rises.
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), fall);
        double radius = Mth.m_14139_(fall, STAR_RADIUS, STAR_RADIUS_LOW);
        // Orientation locks to the first-strike direction so the cut planes stop turning with the
        // caster.
        Vec3 forward = frame.first() ? frame.firstForward() : frame.forward;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 up = UP;
        Vec3 fwd = forward;
        float form = frame.form;
        float fade = frame.fade;
        double t = frame.now;

        // cut timeline: t < 0 ray coming -> flash -> bisection -> white dying sun
        double cut1 = frame.first() ? frame.t1 - firstCutDelay(frame, skyAnchor(frame)) : Double.NaN;
        // cut1 and cut2 stay negative while the blade is still travelling; the first cut is timed
        // at the sky anchor and the second at the low anchor, wherever the star currently is.
        boolean starCut = !Double.isNaN(cut1) && cut1 >= 0;
        double cut2 = frame.second() ? frame.t2 - secondCutDelay(frame, lowAnchor(frame)) : Double.NaN;
        boolean bisected = !Double.isNaN(cut2) && cut2 >= 0;
        // Explosion begins STAR_EXPLODE_AT after the second cut lands.
        double explodeT = bisected ? cut2 - STAR_EXPLODE_AT : Double.NaN;
        boolean exploding = !Double.isNaN(explodeT) && explodeT >= 0;

        // Only a standalone first cut flares: cutFlash rises from cut1 6 to 38 and whiteness from
        // 22 to 40; follow-up casts leave both at 0 and wait for the second cut.
        float cutFlash = starCut && !frame.followUp() ? VictoryBrush.span(cut1, 6, 32) : 0f;
        float whiteness = starCut && !frame.followUp()
                ? VictoryBrush.smooth(VictoryBrush.span(cut1, 22, 18)) : 0f;
        float blastP = exploding ? VictoryBrush.span(explodeT, 0, 12) : 0f;
        // Corona alpha drops as the flash builds, the 1.6 factor finishing that fade before the
        // flash ends, and falls linearly over the 12 time units of the blast.
        float coreAlpha = form * fade * (1f - VictoryBrush.smooth(cutFlash * 1.6f))
                * (exploding ? 1f - blastP : 1f);

        // corona waiting against the horizon; explodes away with the sun
        if (coreAlpha > 0.003f) {
            // Pulse rate grows with heat, from 0.12 to 0.37 radians per time unit.
            float pulse = 0.88f + 0.12f * Mth.m_14031_((float) (t * (0.12 + frame.heat * 0.25)));
            // coronaR reaches 1.25 × radius at full form.
            double coronaR = radius * (1 + form * 0.25);
            brush.halo(brush.glow, center, radius * 0.98, radius * 2.5,
                    0xfff6e0, 0.55f * coreAlpha * pulse, 0xff9a40, 0f);
            brush.halo(brush.glow, center, radius * 0.99, radius * 1.25,
                    0xffffff, 0.5f * coreAlpha, 0xffd890, 0f);
            Vec3[] view = brush.billboard(center);
            // Fourteen rays spread evenly, each nudged by a seed hash so the pattern holds between
            // frames, drifting 0.004 radians per time unit. Each is a 7-point ribbon from just
            // inside the rim outward, narrowing to 0.02 and fading to 0 at the tip, bent more
            // toward the tip by wave.
            int spikes = 14;
            for (int i = 0; i < spikes; i++) {
                double angle = i * 6.2831855F / spikes + VictoryBrush.hash(frame.cast.seed, i) * 0.35
                        + t * 0.004;
                double len = coronaR * (0.7 + VictoryBrush.hash(frame.cast.seed, i + 20) * 1.4) * form;
                int steps = 7;
                Vec3[] pt = new Vec3[steps];
                float[] wd = new float[steps];
                float[] al = new float[steps];
                int[] co = new int[steps];
                for (int s = 0; s < steps; s++) {
                    double k = s / (double) (steps - 1);
                    double wave = Math.sin(t * 0.05 + i * 1.3 + k * 2) * 0.12 * k;
                    pt[s] = center.m_82549_(view[0].m_82490_(Math.cos(angle + wave))
                            .m_82549_(view[1].m_82490_(Math.sin(angle + wave))).m_82490_(radius * 0.98 + len * k));
                    wd[s] = (float) (radius * 0.16 * (1 - k) + 0.02);
                    al[s] = 0.4f * coreAlpha * (float) (1 - k);
                    co[s] = VictoryBrush.blend(0xfff3d0, 0xffa850, (float) k);
                }
                brush.ribbon(brush.glow, pt, steps, wd, al, co);
            }
            // prominence loops -- ruptured sun matter ripping off
            for (int i = 0; i < 3; i++) {
                // Three arcs 0.44 radians wide at seed-fixed angles, bulging out to 0.28 ± 0.06 ×
                // radius at their middle and meeting the rim at both ends.
                double angle = VictoryBrush.hash(frame.cast.seed, i + 40) * 6.2831855F;
                double span = 0.22;
                int steps = 9;
                Vec3[] pt = new Vec3[steps];
                float[] wd = new float[steps];
                float[] al = new float[steps];
                int[] co = new int[steps];
                for (int s = 0; s < steps; s++) {
                    double k = s / (double) (steps - 1);
                    double a = angle - span + span * 2 * k;
                    double rise = Math.sin(k * Math.PI) * radius * (0.28 + 0.06 * Math.sin(t * 0.07 + i));
                    pt[s] = center.m_82549_(view[0].m_82490_(Math.cos(a)).m_82549_(view[1].m_82490_(Math.sin(a)))
                            .m_82490_(radius + rise));
                    wd[s] = (float) (radius * 0.05);
                    al[s] = 0.7f * coreAlpha;
                    co[s] = 0xff5a2a;
                }
                brush.ribbon(brush.glow, pt, steps, wd, al, co);
            }
            // A single glint orbits the rim, larger and brighter with heat.
            double twinkleAngle = t * 0.01 + VictoryBrush.hash(frame.cast.seed, 90) * 6.2831855F;
            Vec3 glint = center.m_82549_(view[0].m_82490_(Math.cos(twinkleAngle) * radius))
                    .m_82549_(view[1].m_82490_(Math.sin(twinkleAngle) * radius));
            brush.glint(brush.glow, glint, radius * (0.45 + 0.25 * frame.heat), 4, 0.3, 0xffffff,
                    0.85f * coreAlpha * (0.6f + 0.4f * frame.heat));
        }

        // -- heart: the star as a hemisphere of matter: sun-dark amber outside,
        //    underside lit from inside, bursts through the cut

        // layers fly apart on cut 1 and split again on cut 2
        int[][] layers = !starCut ? new int[][] {{0, 0}}
                : !bisected ? new int[][] {{1, 0}, {-1, 0}}
                : new int[][] {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        // Halves part 0.06 × radius at once, then widen to 0.32 × radius over 6 for follow-up
        // casts, or to 0.61 × radius over 16 for a standalone cut.
        double separate = !starCut ? 0 : frame.followUp()
                ? radius * (0.06 + 0.26 * VictoryBrush.easeOut(VictoryBrush.span(cut1, 0, 6)))
                : radius * (0.06 + 0.55 * VictoryBrush.easeOut(VictoryBrush.span(cut1, 0, 16)));
        // After the second cut the quarters also part vertically, to 0.25 × radius over 3.
        double bulge = !bisected ? 0 : radius * (0.05 + 0.2 * VictoryBrush.easeOut(VictoryBrush.span(cut2, 0, 3)));
        // Standalone cut only: pieces shift vertically by up to 4 blocks between cut1 4 and 38 and
        // the halves tilt opposite ways by up to 0.45 radians; tickStar subtracts the same curve
        // from its ember height.
        double lift = starCut && !frame.followUp() ? 4 * VictoryBrush.easeIn(VictoryBrush.span(cut1, 4, 34)) : 0;
        double tiltMax = starCut && !frame.followUp()
                ? 0.45 * VictoryBrush.easeOut(VictoryBrush.span(cut1, 2, 24)) : 0;
        // Shake runs only between bisection and explosion and draws from RANDOM, so it changes
        // every frame.
        double shake = bisected && !exploding ? 0.04 * radius * VictoryBrush.span(cut2, 0, 4) : 0;
        // The argument turns positive past form 0.18; tissue then fades with whiteness and over
        // the first 5 of the explosion.
        float tissue = 0.95f * VictoryBrush.smooth(form * 1.4f - 0.25f) * fade
                * (1f - whiteness) * (exploding ? (1f - VictoryBrush.smooth(VictoryBrush.span(explodeT, 0, 5))) : 1f);
        // Interior and cut-face colour cools from white through amber to dark red as cutFlash
        // advances.
        int bright = VictoryBrush.ramp(cutFlash, 0xffffff, 0xffe7a0, 0xff8a2a, 0xb0280a, 0x401008);
        float veil = fade * (1f - whiteness) * (exploding ? (1f - blastP) : 1f);
        // The interior glow widens to 1.35 × between cut2 1 and 4.
        float edgeScale = bisected ? 1f + 0.35f * VictoryBrush.span(cut2, 1, 3) : 1f;

        // Each layer's signs choose which half or quarter spherePart and cutFaces keep, and which
        // way that piece moves.
        for (int[] layer : layers) {
            int su = layer[0];
            int sv = layer[1];
            Vec3 flight = right.m_82490_(su * separate).m_82549_(up.m_82490_(sv * bulge)).m_82492_(0, lift, 0);
            if (shake > 0) {
                flight = flight.m_82520_((RANDOM.m_188500_() - 0.5) * shake, (RANDOM.m_188500_() - 0.5) * shake,
                        (RANDOM.m_188500_() - 0.5) * shake);
            }
            double layerR = radius;
            float blastAlpha = 0f;
            // Exploding implies bisected, so every piece here is a quarter and outward is a unit
            // diagonal; pieces fly 3.2 × radius out, shrink to 0.4 × radius and lose their blast
            // shell over the first 10.
            if (exploding) {
                Vec3 outward = right.m_82490_(su).m_82549_(up.m_82490_(sv)).m_82541_();
                flight = flight.m_82549_(outward.m_82490_(radius * 3.2
                        * VictoryBrush.easeOut(VictoryBrush.span(explodeT, 0, 10))));
                layerR *= 1 - 0.6 * VictoryBrush.span(explodeT, 0, 10);
                blastAlpha = 1f - VictoryBrush.span(explodeT, 0, 10);
            }
            Vec3 part = center.m_82549_(flight);
            // su is +1 or −1 for the halves, so they tilt opposite ways; the whole sphere (su 0)
            // never tilts.
            double waggle = su * tiltMax;
            Vec3[] tiltBasis = tilt(right, up, waggle);
            Vec3 partRight = tiltBasis[0];
            Vec3 partUp = tiltBasis[1];
            // glowing interior, dark sun tissue and hot cut faces are drawn as separate layers
            if (starCut && veil > 0.003f) {
                // Interior glow goes to brush.under, the dark shell to brush.matter, then cut
                // faces and blast shell to brush.glow, keeping hot interior, dark tissue and cut
                // faces as distinct layers.
                brush.sprite(brush.under, part, layerR * 1.05 * edgeScale, bright, 0.95f * veil);
                brush.sprite(brush.under, part, layerR * 0.65 * edgeScale, 0xffffff, 0.9f * veil
                        * (1f - cutFlash));
            }
            spherePart(brush, brush.matter, part, layerR, partRight, partUp, fwd,
                    su, sv, 0x3a1a0a, 0x080504, tissue);
            if (starCut && veil > 0.003f) {
                cutFaces(brush, brush.glow, part, layerR * 0.98, partRight, partUp, fwd,
                        su, sv, bright, 0.9f * veil, VictoryBrush.blend(bright, 0xff6a1a, 0.5f),
                        0.4f * veil);
            }
            if (blastAlpha > 0f) {
                spherePart(brush, brush.glow, part, layerR * 1.01, partRight, partUp, fwd,
                        su, sv, 0xff7a2a, 0xffe0a0, 0.5f * blastAlpha);
            }
            // The rim halo shows only while the star is intact.
            if (!starCut) {
                brush.halo(brush.glow, part, layerR * 0.92, layerR * 1.02, 0xff7a2a, 0f,
                        0xffb060, 0.55f * tissue);
            }
        }

        // -- bright split line at the cut
        if (starCut) {
            // The vertical split line grows downward from 1.6 radius above the center to 1.6 below
            // within 1.2 of the cut, widening as the halves part.
            float envelope = VictoryBrush.envelope(cut1, 10, 0.2, 8) * fade;
            double grow = VictoryBrush.easeOut(VictoryBrush.span(cut1, 0, 1.2));
            Vec3 split = center.m_82549_(up.m_82490_(radius * 1.6)).m_82492_(0, lift, 0);
            slit(brush, split, split.m_82546_(up.m_82490_(radius * 3.2 * grow)), 0.12 + separate * 0.3,
                    0xffffff, 0xffd890, envelope);
            // glowing gap between the hemispheres
            float gapAlpha = (float) Math.min(1, separate / radius * 2.5) * veil
                    * (1f - cutFlash);
            // gapAlpha is separate / radius × 2.5, capped at 1: the initial 0.06 gap gives 0.15, a
            // standalone cut reaches 1 at 0.4 radius and a follow-up peaks at 0.8. It drops to 60%
            // once the star is quartered.
            slit(brush, center.m_82549_(up.m_82490_(radius * 1.3)).m_82492_(0, lift, 0),
                    center.m_82546_(up.m_82490_(radius * 1.3)).m_82492_(0, lift, 0),
                    separate * 0.8 + 0.05, 0xfff3d0, 0xffb050, 0.7f * gapAlpha * (bisected ? 0.6f : 1f));
            // Six seed-placed embers bridge the gap, stretching with separate, and are gone by
            // cut1 8; the loop stops early once embers is 0.
            float embers = (1f - VictoryBrush.span(cut1, 1, 7)) * fade;
            for (int i = 0; i < 6 && embers > 0; i++) {
                double along = (VictoryBrush.hash(frame.cast.seed, i + 70) - 0.5) * 1.6 * radius;
                double off = (VictoryBrush.hash(frame.cast.seed, i + 80) - 0.5) * radius;
                Vec3 ember = center.m_82549_(up.m_82490_(along)).m_82549_(fwd.m_82490_(off))
                        .m_82492_(0, lift, 0);
                double drift = separate * (1 + VictoryBrush.hash(frame.cast.seed, i + 90) * 0.4);
                brush.line(brush.glow, ember.m_82546_(right.m_82490_(drift)), ember.m_82549_(right.m_82490_(drift)),
                        0.07, 0.07, 0xffe7a0, 0.8f * embers, 0xffe7a0, 0.8f * embers);
            }
        }

        // -- second cut: horizontal split line flashes and the sun flares up
        if (bisected && !exploding) {
            // Second-cut flash: a horizontal line grows across 3.4 radius in 1 time unit while a
            // sprite and a glint swell between cut2 0.5 and 4.
            float envelope = VictoryBrush.envelope(cut2, 6, 0.2, 4) * fade;
            double grow = VictoryBrush.easeOut(VictoryBrush.span(cut2, 0, 1));
            Vec3 split = center.m_82546_(right.m_82490_(radius * 1.7));
            slit(brush, split, split.m_82549_(right.m_82490_(radius * 3.4 * grow)), 0.14 + bulge * 0.3,
                    0xffffff, 0xffd890, envelope);
            float shed = VictoryBrush.span(cut2, 0.5, 3.5);
            brush.sprite(brush.glow, center, radius * (0.8 + 0.9 * shed), 0xfff3d0, 0.5f * shed * fade);
            brush.glint(brush.glow, center, radius * (1.5 + 2.5 * shed), 8, t * 0.08, 0xffffff,
                    0.6f * shed * fade);
        }

        // -- explosion into a dying white sun, then the core burns out
        if (exploding) {
            // explodeT stands in for t here, and the clock goes in as now.
            renderSupernova(brush, center, radius, right, up, fwd, explodeT, fade, frame.cast.seed, t);
        }
    }

    /** Dying white sun left by the exploding star. */
    private static void renderSupernova(VictoryBrush brush, Vec3 center, double radius, Vec3 right, Vec3 up,
                                        Vec3 forward, double t, float fade, long seed, double now) {
        // t here is time since the explosion, not the clock. Core sprites swell over the first 3
        // and 6 units and the glint shrinks to nothing by 12.
        float alpha = VictoryBrush.envelope(t, 14, 0.6, 12) * fade;
        // overexposed nuclear white plus short, diffuse rays
        brush.sprite(brush.glow, center, radius * (1.5 + 7.5 * VictoryBrush.easeOut(VictoryBrush.span(t, 0, 3))),
                0xfff8e8, 0.95f * alpha);
        brush.sprite(brush.glow, center, radius * (2.5 + 10 * VictoryBrush.easeOut(VictoryBrush.span(t, 0, 6))),
                0xff9a40, 0.35f * alpha);
        brush.glint(brush.glow, center, radius * 14 * (1f - VictoryBrush.span(t, 0, 12)), 12, 0.2, 0xffffff,
                0.8f * alpha);
        // a heat ring races outward and dies
        float ringP = VictoryBrush.span(t, 0, 18);
        // The shock ring lives 18 time units, growing from 1.2 to 14.2 × radius and thickening as
        // it fades.
        if (ringP < 1) {
            double ringR = radius * (1.2 + 13 * VictoryBrush.easeOut(ringP));
            float ringA = (1f - ringP) * fade;
            Vec3[] view = brush.billboard(center);
            brush.circle(brush.glow, center, view[0], view[1], ringR, radius * (0.25 + ringP),
                    0xffe0b0, 0.7f * ringA);
            brush.circle(brush.glow, center, view[0], view[1], ringR * 0.8, radius * 0.15,
                    0xff6a9a, 0.35f * ringA);
            // a coronal breath far beyond the solar disk
            Vec3 breathFwd = forward.m_82490_(Math.cos(0.35)).m_82549_(up.m_82490_(Math.sin(0.35))).m_82541_();
            // This ring lies in the plane of right and a direction tilted 0.35 radians up from
            // forward, so it is seen at an angle rather than face-on.
            brush.circle(brush.glow, center, right, breathFwd, radius * (1.2 + 11
                            * VictoryBrush.easeOut(VictoryBrush.span(t, 0, 18))), radius * 0.35,
                    0xffd890, 0.5f * ringA);
        }
        // scattered afterglow clouds
        float gleamA = VictoryBrush.envelope(t, 70, 6, 45) * fade;
        // Six clouds in seed-fixed directions drift from 1.5 to 3.5 × radius over 60, their tints
        // cycling through three colours.
        if (gleamA > 0.003f) {
            for (int i = 0; i < 6; i++) {
                Vec3 dir = new Vec3(VictoryBrush.hash(seed, i + 200) - 0.5,
                        VictoryBrush.hash(seed, i + 210) - 0.5,
                        VictoryBrush.hash(seed, i + 220) - 0.5).m_82541_();
                double dist = radius * (1.5 + 2 * VictoryBrush.easeOut(VictoryBrush.span(t, 0, 60)));
                int tint = switch (i % 3) {
                    case 0 -> 0xff7a3a;
                    case 1 -> 0xc85aa0;
                    default -> 0x6a6ae0;
                };
                brush.sprite(brush.glow, center.m_82549_(dir.m_82490_(dist)), radius * (2 + (i % 3) * 0.8),
                        tint, 0.18f * gleamA);
            }
        }
    }

    /**
     * Spawns the star's particles and sounds at the centre, radius and cut times renderStar
     * computes. Before the first strike it only handles charging; each later phase is gated by
     * cast.fire.
     */
    private static void tickStar(Frame frame) {
        float fall = descent(frame);
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), fall);
        double radius = Mth.m_14139_(fall, STAR_RADIUS, STAR_RADIUS_LOW);
        if (!frame.first()) {
            // charging: corona gathering into the star
            if (frame.form > 0.1f && RANDOM.m_188501_() < 0.5f * frame.form) {
                // While charging, each tick spawns a spark with chance 0.5 × form once form passes
                // 0.1, on the surface and drifting outward.
                Vec3 dir = randomUnit();
                VictoryMotes.light(center.m_82549_(dir.m_82490_(radius * 1.05)), dir.m_82490_(0.04), 0.12f,
                                0.04f, 0xffd890, 0.6f, 24)
                        .fadeTo(0xff7a2a);
            }
            // The formed sound waits for form 0.999, the value frame gives once the aspect is
            // fully grown.
            if (frame.form >= 0.999f && frame.cast.fire(EVT_FORMED)) {
                sound(center, SoundEvents.f_11736_, 1.4f, 0.55f);
            }
            return;
        }
        Vec3 right = VictoryBrush.right(frame.firstForward());
        double cut1 = frame.t1 - firstCutDelay(frame, skyAnchor(frame));
        // First-cut burst: 50 streaks spread ±1.2 radius vertically and ±0.5 radius along the cut
        // direction, flung left or right at speeds of 0.15 to 0.5.
        if (cut1 >= 0 && frame.cast.fire(EVT_CUT_ONE)) {
            sound(center, SoundEvents.f_12521_, 1.6f, 0.7f);
            sound(center, SoundEvents.f_11705_, 1.2f, 0.5f);
            // hemispheres blow apart into a fan of sparks
            for (int i = 0; i < 50; i++) {
                VictoryMotes.spawn(1, center.m_82520_(0, (RANDOM.m_188500_() - 0.5) * 2.4 * radius, 0)
                                .m_82549_(frame.firstForward().m_82490_((RANDOM.m_188500_() - 0.5) * radius)),
                                right.m_82490_((RANDOM.m_188499_() ? 1 : -1) * (0.15 + RANDOM.m_188500_() * 0.35))
                                        .m_82520_(0, (RANDOM.m_188500_() - 0.3) * 0.2, 0),
                                0.09f, 0.03f, 0xfff3d0, 0.95f, 14 + RANDOM.m_188503_(14), true)
                        .fadeTo(0xff6a1a).physics(0.9f, -0.012f).streak(1.6f);
            }
        }
        // Standalone cut only: for 40 time units, a 60% chance per tick of a falling ember 0.4 to
        // 1.0 radius to either side, lowered by sep to follow the sinking halves drawn in
        // renderStar.
        if (cut1 >= 0 && !frame.followUp() && cut1 < 40 && RANDOM.m_188501_() < 0.6f) {
            double sep = 4 * VictoryBrush.easeIn(VictoryBrush.span(cut1, 4, 34));
            VictoryMotes.light(center.m_82549_(right.m_82490_((RANDOM.m_188499_() ? 1 : -1)
                                    * radius * (0.4 + RANDOM.m_188500_() * 0.6)))
                            .m_82520_(0, (RANDOM.m_188500_() - 0.5) * radius - sep, 0),
                            new Vec3(0, -0.02, 0), 0.1f, 0.03f, 0xffb050, 0.8f, 30)
                    .fadeTo(0x801808).flicker(0.3f).physics(0.97f, -0.002f);
        }
        // Dying-sun sound once a standalone cut is 20 old.
        if (cut1 >= 0 && !frame.followUp() && cut1 >= 20 && frame.cast.fire(EVT_FINALE)) {
            sound(center, SoundEvents.f_11738_, 1.2f, 0.6f);
        }
        // Nothing more happens until a second strike exists.
        if (!frame.second()) {
            return;
        }
        double cut2 = frame.t2 - secondCutDelay(frame, lowAnchor(frame));
        if (cut2 >= 0 && frame.cast.fire(EVT_CUT_TWO)) {
            sound(center, SoundEvents.f_12521_, 1.4f, 0.9f);
            sound(center, SoundEvents.f_11739_, 1.4f, 0.5f);
        }
        // after bisection: star explodes as a dying white sun
        if (cut2 >= STAR_EXPLODE_AT && frame.cast.fire(EVT_FINALE)) {
            // Explosion burst once cut2 reaches STAR_EXPLODE_AT, matching renderStar's exploding
            // flag: 90 fast streaks from half the radius plus 26 slow, large tinted clouds at the
            // surface.
            sound(center, SoundEvents.f_11913_, 2.4f, 0.55f);
            sound(center, SoundEvents.f_11858_, 1.8f, 0.8f);
            // bright bloom dissolving into sparse star fire
            for (int i = 0; i < 90; i++) {
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(radius * 0.5)),
                                dir.m_82490_(0.4 + RANDOM.m_188500_() * 0.7), 0.14f, 0.04f,
                                RANDOM.m_188501_() < 0.3f ? 0xffffff : 0xffd890, 0.95f,
                                18 + RANDOM.m_188503_(18), true)
                        .fadeTo(RANDOM.m_188501_() < 0.5f ? 0xff4a2a : 0xa050c0).physics(0.9f, -0.004f)
                        .streak(2);
            }
            for (int i = 0; i < 26; i++) {
                Vec3 dir = randomUnit();
                int tint = switch (i % 4) {
                    case 0 -> 0xff9a50;
                    case 1 -> 0xe070b0;
                    case 2 -> 0x8080f0;
                    default -> 0xffe0a0;
                };
                VictoryMotes.light(center.m_82549_(dir.m_82490_(radius)),
                                dir.m_82490_(0.08 + RANDOM.m_188500_() * 0.1), 0.8f, 2.6f, tint, 0.22f,
                                50 + RANDOM.m_188503_(30))
                        .physics(0.96f, 0).envelope(0.1f, 0.4f);
            }
        }
    }

    // black hole: accretion disc, shadow sphere and horizon rings, torn apart by the cuts

    private static void renderBlackHole(Frame frame) {
        // Black hole: accretion disc, jets, dark shell and horizon rings. Each cut splits the
        // shell as with the star, then a pull phase shrinks everything toward nothing and a white
        // collapse flash takes its place.
        VictoryBrush brush = frame.brush;
        float fall = descent(frame);
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), fall);
        // Same descent as the star, with the horizon shrinking from 1.5 to 1.1.
        double radius = Mth.m_14139_(fall, HORIZON, HORIZON_LOW);
        Vec3 forward = frame.first() ? frame.firstForward() : frame.forward;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 up = UP;
        Vec3 fwd = forward;
        double t = frame.now;
        float fade = frame.fade;

        // cut1 splits the hole vertically, cut2 splits it again horizontally
        double cut1 = frame.first() ? frame.t1 - firstCutDelay(frame, skyAnchor(frame)) : Double.NaN;
        // blinked marks the first cut landed and full the second; cut1 is timed at the sky anchor
        // and cut2 at the low anchor, as for the star.
        boolean blinked = !Double.isNaN(cut1) && cut1 >= 0;
        double cut2 = frame.second() ? frame.t2 - secondCutDelay(frame, lowAnchor(frame)) : Double.NaN;
        boolean full = !Double.isNaN(cut2) && cut2 >= 0;
        // after a cut the hole is pulled in, then collapses into a white point
        double t0 = full ? 3.0 : 13.0;
        // Pull starts t0 after the deciding cut and lasts t1: after a standalone first cut it runs
        // from 13 to 21, after a second cut from 3 to 8. A follow-up cast has pullT NaN until its
        // second cut, so it does not collapse before then.
        double t1 = full ? 5.0 : 8.0;
        double pullT = full ? cut2 : blinked && !frame.followUp() ? cut1 : Double.NaN;
        // pull is 1 before the phase and eases to 0 at its end; whiteT counts from that end, when
        // the flash takes over.
        float pull = Double.isNaN(pullT) ? 1f : 1f - VictoryBrush.easeIn(VictoryBrush.span(pullT, t0, t1));
        double whiteT = Double.isNaN(pullT) ? Double.NaN : pullT - t0 - t1;
        boolean whiteFlash = !Double.isNaN(whiteT) && whiteT >= 0;

        // cut1: halves drift apart sideways; cut2: quarters drift apart vertically
        double zoom = !blinked ? 0
                : radius * 0.35 * VictoryBrush.easeOut(VictoryBrush.span(cut1, 0, 3))
                        * (frame.followUp() ? 1 : 1 - VictoryBrush.smooth(VictoryBrush.span(cut1, 6, 6)));
        // Halves slide apart sideways to 0.35 radius in 3; for a standalone cut they close again
        // between 6 and 12, before the pull starts at 13. Quarters part vertically to 0.3 radius
        // in 2 after the second cut.
        double drift = !full ? 0 : radius * 0.3 * VictoryBrush.easeOut(VictoryBrush.span(cut2, 0, 2));
        double scale = radius * pull;
        // Disc spin energy: 1, plus 1 once cut, plus up to 6 more as pull falls to 0, so the disc
        // whirls faster as it is swallowed.
        float pullEnergy = 1f + 6f * (1f - pull) + (blinked ? 1f : 0f);

        // scale is the shrinking horizon; below 0.01 only the slits and the flash are drawn.
        if (!whiteFlash && scale > 0.01) {
            float form = frame.form;
            // disc plane faces a point behind and above the caster, tilted slightly
            Vec3 targetDown = center.m_82546_(frame.feet.m_82549_(forward.m_82490_(-4)).m_82520_(0, 2.4, 0)).m_82541_();
            Vec3 diskDown = right.m_82537_(targetDown).m_82541_();
            Vec3 diskB = VictoryBrush.rotate(diskDown.m_82537_(right).m_82541_(), right, -0.22);
            Vec3 diskC = right.m_82537_(diskB).m_82541_();
            // right serves as the disc's first axis and the sideways split direction, and up as
            // the vertical split direction, so disc segments part along with the shell pieces.
            renderAccretionDisc(brush, center, right, diskB, radius, pull, form, fade, t,
                    pullEnergy, frame.cast.seed, right, zoom, up, drift);
            // Jets need heat, form and pull together; they run along diskC on both sides from 1.1
            // × scale out to between 5 and 6.5 × scale, longer with heat.
            float jetAlpha = frame.heat * form * fade * pull * (0.7f
                    + 0.3f * Mth.m_14031_((float) (t * 0.6)));
            if (jetAlpha > 0.01f) {
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 nearPoint = center.m_82549_(diskC.m_82490_(side * scale * 1.1));
                    Vec3 farPoint = center.m_82549_(diskC.m_82490_(side * scale * (5 + 1.5 * frame.heat)));
                    brush.line(brush.glow, nearPoint, farPoint, scale * 0.18, 0, 0xb0c0ff,
                            0.45f * jetAlpha, 0x6a70ff, 0f);
                    brush.line(brush.glow, nearPoint, farPoint, scale * 0.6, 0, 0x6a70ff,
                            0.12f * jetAlpha, 0x6a70ff, 0f);
                }
            }
            // shadow shell
            int[][] layers = !blinked ? new int[][] {{0, 0}}
                    : !full ? new int[][] {{1, 0}, {-1, 0}} : new int[][] {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
            // The shell shows once form passes 0.2. Pieces are offset by zoom and drift times
            // pull, so they close back together as the hole shrinks.
            float shell = VictoryBrush.smooth(form * 1.5f - 0.3f) * fade;
            for (int[] l : layers) {
                Vec3 part = center.m_82549_(right.m_82490_(l[0] * zoom * pull)).m_82549_(up.m_82490_(l[1] * drift * pull));
                brush.sprite(brush.matter, part, scale * 1.35, 0, 0.55f * shell);
                spherePart(brush, brush.matter, part, scale, right, up, fwd, l[0], l[1],
                        0x05030a, 0, 0.98f * shell);
                // Cut faces appear as pale violet across the exposed planes.
                if (blinked) {
                    cutFaces(brush, brush.glow, part, scale * 0.95, right, up, fwd, l[0], l[1],
                            0xe6dcff, 0.35f * fade, 0x6a50ff, 0.1f * fade);
                }
            }
            // event horizon
            Vec3[] view = brush.billboard(center);
            // The horizon ring faces the camera; the two bands are arcs centred a quarter-turn
            // either side of the billboard's first axis, 2.5 and 3 radians wide.
            float ring = VictoryBrush.smooth(form * 1.3f - 0.3f) * fade;
            brush.circle(brush.glow, center, view[0], view[1], scale * 1.04, scale * 0.05,
                    0xfff3e0, 0.85f * ring);
            double crown = Math.PI * 0.5;
            for (int band = 0; band < 2; band++) {
                double s = band == 0 ? crown : -crown;
                brush.ring(brush.glow, center, view[0], view[1], scale * 1.06, scale * 1.5,
                        s - 1.25, s + 1.25, 0xffd9a0, 0.55f * ring, 0xff8a30, 0f);
                brush.ring(brush.glow, center, view[0], view[1], scale * 1.06, scale * 1.22,
                        s - 1.5, s + 1.5, 0xfff3d0, 0.4f * ring, 0xffb060, 0f);
            }
            brush.halo(brush.glow, center, scale * 1.1, scale * 2.4, 0xffb060, 0.12f * ring, 0xff6a20, 0f);
        }

        // vertical slit through the hole, then a glowing gap between the separating halves
        if (blinked && !whiteFlash) {
            // The vertical slit spans 6 radius from 3 above, sized by radius rather than scale so
            // it keeps full length during the pull; the gap line's alpha is full once zoom reaches
            // a third of the radius.
            float envelope = VictoryBrush.envelope(cut1, 8, 0.2, 6) * fade;
            double grow = VictoryBrush.easeOut(VictoryBrush.span(cut1, 0, 1));
            Vec3 split = center.m_82549_(up.m_82490_(radius * 3));
            slit(brush, split, split.m_82546_(up.m_82490_(radius * 6 * grow)), 0.08,
                    0xf0e8ff, 0x8a6cff, envelope);
            slit(brush, center.m_82549_(up.m_82490_(scale * 1.1)), center.m_82546_(up.m_82490_(scale * 1.1)), zoom * pull * 0.6 + 0.02,
                    0xe6dcff, 0x6a50ff, 0.5f * fade * (float) Math.min(1, zoom / radius * 3));
        }
        // The second cut adds a horizontal slit across 6 radius, starting 3 radius to the left.
        if (full && !whiteFlash) {
            float envelope = VictoryBrush.envelope(cut2, 6, 0.2, 4) * fade;
            double grow = VictoryBrush.easeOut(VictoryBrush.span(cut2, 0, 1));
            Vec3 split = center.m_82546_(right.m_82490_(radius * 3));
            slit(brush, split, split.m_82549_(right.m_82490_(radius * 6 * grow)), 0.08,
                    0xf0e8ff, 0x8a6cff, envelope);
        }
        // collapse: white flash with expanding shock rings
        if (whiteFlash) {
            // The collapse flash replaces all geometry once whiteT reaches 0.
            renderCollapseFlash(brush, center, radius, whiteT, full, fade);
        }
    }

    /** Accretion disc drawn as spinning ring segments, pushed apart along the cut planes. */
    private static void renderAccretionDisc(VictoryBrush brush, Vec3 center, Vec3 sideAxis, Vec3 vertAxis,
                                            double radius, float pull, float form, float fade, double t,
                                            float energy, long seed, Vec3 splitHoriz, double horizOffset,
                                            Vec3 splitVert, double vertOffset) {
        // Radii scale with the horizon; the outer edge shrinks as pull^0.7, slower than the inner
        // one, so the disc stays at least 2.6 times as wide as its hole: at pull 0.5 inner is 0.67
        // and outer about 2.13 × radius. At pull 0 both are 0 and nothing is drawn.
        double inner = radius * DISC_INNER / HORIZON * pull;
        double outer = radius * DISC_OUTER / HORIZON * Math.pow(pull, 0.7);
        if (outer <= inner) {
            return;
        }
        // Camera offset from the centre, used to send each segment to the near or far buffer.
        Vec3 camera = brush.camera().m_82546_(center);
        int rings = 7;
        int radials = 56;
        // Rings whose outer edge lies inside wipe are skipped; wipe moves from outer toward inner
        // as form grows, so at form 0 only the outermost ring shows and the disc fills in toward
        // the hole.
        double wipe = Mth.m_14139_(VictoryBrush.smooth(form), outer, inner);
        for (int ring = 0; ring < rings; ring++) {
            double a = Mth.m_14139_(ring / (double) rings, inner, outer);
            double b = Mth.m_14139_((ring + 1) / (double) rings, inner, outer);
            if (b < wipe) {
                continue;
            }
            double mid = (a + b) * 0.5;
            // heat runs 0 at the inner edge to 1 at the outer, so colour goes from white-hot
            // inside to dark red at the rim and alpha falls outward.
            float heat = (float) ((mid - inner) / (outer - inner));
            int color = VictoryBrush.ramp(heat, 0xfff6e6, 0xffd27a, 0xff8a2a, 0xc03a10, 0x5a1206);
            // Inner rings spin faster, by (inner / mid)^1.5: a ring at twice the inner radius
            // turns at about 0.35 of the inner rate.
            double spin = energy * 0.09 * Math.pow(inner / mid, 1.5);
            // With 7 equal rings the width factor is a constant (1/7 over 0.3 ≈ 0.48); it drops
            // only when the disc is narrower than about 0.033 and the 0.01 floor takes over.
            float ringAlpha = (float) Math.pow(1 - heat, 0.8) * 0.85f
                    * VictoryBrush.smooth((float) ((b - a) / Math.max(0.01, (outer - inner) * 0.3)));
            for (int i = 0; i < radials; i++) {
                double a0 = i * 6.2831855F / radials;
                double a1 = (i + 1) * 6.2831855F / radials;
                double am = (a0 + a1) * 0.5;
                // Brightness ripples between 0.24 and 1.0 in three arms around the ring,
                // phase-shifted per ring by its radius and a seed hash.
                double envelope = 0.62 + 0.38 * Math.sin(am * 3 - t * spin * 3 + Math.log(mid) * 9
                        + VictoryBrush.hash(seed, ring) * 6);
                // stretch runs from 0.45 to 1.55 around the ring and brightens one side; in alpha
                // it is capped at 1.4, and any excess over 1 whitens the tint by up to about 19%.
                double stretch = 1 + 0.55 * Math.sin(am);
                float fillAlpha = (float) (ringAlpha * envelope * Math.min(1.4, stretch)) * fade;
                if (fillAlpha <= 0.004f) {
                    continue;
                }
                int tint = VictoryBrush.blend(color, 0xffffff, (float) Math.max(0, stretch - 1) * 0.35f);
                double rot = t * spin;
                Vec3 j00 = sideAxis.m_82490_(Math.cos(a0 + rot)).m_82549_(vertAxis.m_82490_(Math.sin(a0 + rot)));
                Vec3 j10 = sideAxis.m_82490_(Math.cos(a1 + rot)).m_82549_(vertAxis.m_82490_(Math.sin(a1 + rot)));
                Vec3 p00 = center.m_82549_(j00.m_82490_(a));
                Vec3 p10 = center.m_82549_(j10.m_82490_(a));
                Vec3 p11 = center.m_82549_(j10.m_82490_(b));
                Vec3 p01 = center.m_82549_(j00.m_82490_(b));
                // cut offsets push each segment away from the split planes
                Vec3 center2 = p00.m_82549_(p11).m_82490_(0.5);
                // Each segment moves 1.4 × offset away from each split plane, to whichever side
                // its midpoint lies on, so the disc splits along with the shell.
                Vec3 split = Vec3.f_82478_;
                if (vertOffset > 0) {
                    split = split.m_82549_(splitVert.m_82490_(Math.signum(center2.m_82546_(center).m_82526_(splitVert)) * vertOffset * 1.4));
                }
                if (horizOffset > 0) {
                    split = split.m_82549_(splitHoriz.m_82490_(Math.signum(center2.m_82546_(center).m_82526_(splitHoriz)) * horizOffset * 1.4));
                }
                p00 = p00.m_82549_(split);
                p10 = p10.m_82549_(split);
                p11 = p11.m_82549_(split);
                p01 = p01.m_82549_(split);
                // Segments on the half facing away from the camera go to brush.under and the rest
                // to brush.glow.
                boolean backSide = center2.m_82546_(center).m_82526_(camera) < 0;
                VertexConsumer target = backSide ? brush.under : brush.glow;
                // The inner edge of the innermost ring at 30% and the outer edge of the outermost
                // at 0 soften the disc's borders.
                float edge0 = ring == 0 ? 0.3f : 1;
                float edge1 = ring == rings - 1 ? 0 : 1;
                brush.quad(target, p00, tint, fillAlpha * edge0, p10, tint, fillAlpha * edge0,
                        p11, tint, fillAlpha * edge1, p01, tint, fillAlpha * edge1);
            }
        }
    }

    /**
     * Collapse flash, timed by whiteT; after both cuts it is 1.6 times larger and sends 5 shock
     * rings instead of 3.
     */
    private static void renderCollapseFlash(VictoryBrush brush, Vec3 center, double radius,
                                            double whiteT, boolean full, float fade) {
        double mul = full ? 1.6 : 1.0;
        // -- white flash
        float whiteA = VictoryBrush.envelope(whiteT, 12, 0.4, 10) * fade;
        brush.sprite(brush.glow, center, radius * mul * (1 + 5 * VictoryBrush.easeOut(VictoryBrush.span(whiteT, 0, 2.5))),
                0xf4eeff, 0.95f * whiteA);
        brush.glint(brush.glow, center, radius * mul * 10 * (1f - VictoryBrush.span(whiteT, 0, 10)), 4, 0,
                0xffffff, whiteA);
        Vec3[] view = brush.billboard(center);
        int shocks = full ? 5 : 3;
        for (int i = 0; i < shocks; i++) {
            // Shock i starts 2.2 × i after the flash and lives 20; rings outside that window are
            // skipped. Each grows from 0.5 to 16.5 × radius × mul, with a darker ring trailing
            // just inside it.
            float shockP = VictoryBrush.span(whiteT - i * 2.2, 0, 20);
            if (shockP <= 0 || shockP >= 1) {
                continue;
            }
            double shockR = radius * mul * (0.5 + 16 * VictoryBrush.easeOut(shockP));
            float shockA = (1f - shockP) * fade;
            brush.circle(brush.glow, center, view[0], view[1], shockR, radius * 0.25,
                    0xd8ccff, 0.45f * shockA);
            brush.circle(brush.matter, center, view[0], view[1], shockR * 0.93, radius * 0.45,
                    0x080418, 0.18f * shockA);
        }
        // lingering violet rim
        float backA = VictoryBrush.envelope(whiteT, 30, 2, 24) * fade;
        // A violet rim lingers at 1.1 × radius × mul after the flash fades.
        brush.circle(brush.glow, center, view[0], view[1], radius * mul * 1.1, radius * 0.08,
                0xb8a8ff, 0.5f * backA);
    }

    // -- sparks ------------------------------------------------------------------------------

    private static void tickBlackHole(Frame frame) {
        // Follows renderBlackHole's timeline for particles and sounds.
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), descent(frame));
        double radius = Mth.m_14139_(descent(frame), HORIZON, HORIZON_LOW);
        if (!frame.first()) {
            // charging: matter spirals into the maw
            int count = frame.form < 0.999f ? 3 : 1;
            // While charging there are three spawn tries per tick until fully formed, then one,
            // each passing with chance 0.3 + 0.5 × form; sparks start 4 to 7 radii out, moving
            // sideways, and are pulled in.
            for (int i = 0; i < count; i++) {
                if (RANDOM.m_188501_() > 0.3f + frame.form * 0.5f) {
                    continue;
                }
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(radius * (4 + RANDOM.m_188500_() * 3))),
                                dir.m_82537_(UP).m_82541_().m_82490_(0.18), 0.08f, 0.03f, 0xffb060, 0.8f, 40, true)
                        .fadeTo(0xfff3e0).attract(center, 0.05f).physics(0.93f, 0).streak(1.8f)
                        .envelope(0.2f, 0.6f);
            }
            if (frame.form >= 0.999f && frame.cast.fire(EVT_FORMED)) {
                sound(center, SoundEvents.f_215762_, 1.5f, 0.5f);
            }
            return;
        }
        double cut1 = frame.t1 - firstCutDelay(frame, skyAnchor(frame));
        if (cut1 >= 0 && frame.cast.fire(EVT_CUT_ONE)) {
            sound(center, SoundEvents.f_12521_, 1.3f, 0.55f);
            sound(center, SoundEvents.f_11860_, 1.0f, 1.4f);
        }
        boolean full = frame.second() && frame.t2 - secondCutDelay(frame, lowAnchor(frame)) >= 0;
        // cut2 here is the clock renderBlackHole uses for the pull: time since the second cut,
        // else since the first for a standalone cut, else NaN.
        double cut2 = full ? frame.t2 - secondCutDelay(frame, lowAnchor(frame))
                : cut1 >= 0 && !frame.followUp() ? cut1 : Double.NaN;
        if (full && frame.cast.fire(EVT_CUT_TWO)) {
            sound(center, SoundEvents.f_12521_, 1.3f, 0.75f);
        }
        // pull in -> stronger pull in -> vacuum collapse.
        double t0 = full ? 3 : 13;
        // Same t0 and t1 as renderBlackHole, so the fall sound and inward streaks cover exactly
        // the pull phase.
        double t1 = full ? 5 : 8;
        if (!Double.isNaN(cut2) && cut2 >= t0 && cut2 < t0 + t1) {
            if (frame.cast.fire(EVT_FALL)) {
                sound(center, SoundEvents.f_215772_, 1.6f, 0.7f);
            }
            for (int i = 0; i < 4; i++) {
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(radius * (3 + RANDOM.m_188500_() * 4))),
                                dir.m_82490_(-0.3), 0.1f, 0.02f, 0xffd9a0, 0.9f, 14, true)
                        .attract(center, 0.12f).physics(0.95f, 0).streak(2.5f);
            }
        }
        // The finale fires as pull ends, the moment renderBlackHole switches to the collapse
        // flash; after both cuts it bursts 70 sparks instead of 40, with a lower pitch.
        if (!Double.isNaN(cut2) && cut2 >= t0 + t1 && frame.cast.fire(EVT_FINALE)) {
            sound(center, SoundEvents.f_215771_, 2.0f, full ? 0.6f : 0.8f);
            sound(center, SoundEvents.f_11738_, 1.5f, 0.5f);
            int bursts = full ? 70 : 40;
            for (int i = 0; i < bursts; i++) {
                VictoryMotes.spawn(1, center, randomUnit().m_82490_(0.5 + RANDOM.m_188500_() * 0.6),
                                0.1f, 0.03f, RANDOM.m_188501_() < 0.4f ? 0xffffff : 0xc8b8ff, 0.9f,
                                14 + RANDOM.m_188503_(12), true)
                        .fadeTo(0x5a40d0).physics(0.88f, 0).streak(2.2f);
            }
        }
    }

    /**
     * Random direction for particle scatter; a near-zero draw falls back to UP so the normalising
     * step never divides by almost nothing.
     */
    static Vec3 randomUnit() {
        Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_());
        return dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
    }
}
