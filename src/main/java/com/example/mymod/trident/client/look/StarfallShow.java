/*
 * Draws a burning star that swells far out along the fall axis, slides toward the shown point as
 * it grows, then drops with smoke, shards and molten pieces, and plays timed sound cues. A single
 * draw call runs every frame-dependent layer in a fixed order: meteor shower, dark smoke, additive
 * glow and streaks, the solid rock sphere with its plasma shell, and after release the shards and
 * ground pieces. Each layer opens one consumer from the pen and closes it with the matching end
 * call before the next opens. Every random choice comes from hashing the frame seed with a
 * per-element multiplier, so the same seed and phase give the same picture on every frame.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Grand show of a burning star that grows in the sky and falls onto the target. */
final class StarfallShow implements GrandShow {
    /**
     * Packed RGB colours shared by all layers, from the white-hot core through flame and red down
     * to dark rock and smoke tones.
     */
    private static final int WHITE_HOT = 0xFFF6DC, HOT = 0xFFC870, FLAME = 0xFF8A2A, DEEP = 0xE0401A;
    private static final int RED = 0xB0200C, BASALT = 0x1E1612, CHAR = 0x3A2418, SMOKE = 0x2E2420;

    /**
     * Colour set handed out through palette(); its float triples and packed colours are passed to
     * Palette unchanged.
     */
    private static final Palette PALETTE = new Palette(
            new float[] { 0.72f, 0.34f, 0.14f }, new float[] { 0.46f, 0.16f, 0.06f },
            new float[] { 0.20f, 0.06f, 0.03f }, new float[] { 1.00f, 0.62f, 0.30f },
            0x2A0C04, 0xFFE2C0, 0xFF8A2A, 0xFFF0C8, false);

    /**
     * Common size multiplier; most distances, radii and stroke widths below are scaled by it.
     */
    private static final float S = 1.7f;
    /**
     * With S = 1.7 the rock radius at full size is 57.8 and the heat glow base is 108.8.
     */
    private static final float CORE = 34f * S, HEAT = 64f * S;
    /**
     * SHOWER is both the streak count and the argument to f.over in draw; PIECES sets how many
     * molten pieces land around the ground point.
     */
    private static final int SHOWER = 70, PIECES = 5;

    @Override
    public Palette palette() { return PALETTE; }

    /**
     * Fixed point 160 * S = 272 units back along the axis from the aperture, where the star is
     * born.
     */
    private static net.minecraft.world.phys.Vec3 star(GrandFrame f) { return f.aperture.m_82546_(f.axis.m_82490_(160D * S)); }
    /**
     * Growth factor: smooth is fed span over phase 34 to r0 - 6, so growth finishes six phase
     * units before release.
     */
    private static float grown(GrandFrame f) { return SkyPen.smooth(SkyPen.span(f.phase, 34f, f.r0 - 6f)); }

    /**
     * Star centre before sway is added; draw, litSide and chunks all start from this point.
     */
    private static net.minecraft.world.phys.Vec3 body(GrandFrame f) {
        net.minecraft.world.phys.Vec3 pos = f.shownPoint();
        // Once released or landed the star sits on the shown point; before that it is lerped from
        // star toward the shown point by the growth, so growth 0 keeps it at star and growth 1
        // puts it on the shown point.
        if (f.phase >= f.r0 || f.landed >= 0f) return pos;
        return star(f).m_165921_(pos, grown(f));
    }

    @Override
    public void draw(GrandFrame f, SkyPen p) {
        // When f.over(SHOWER) is true nothing is drawn and no consumer is opened.
        if (f.over(SHOWER)) return;
        org.joml.Matrix4f m = p.m;
        p.sky();

        // Strength is clamped at zero so no alpha below turns negative; rev is a fade-in read from
        // phase 6 to 20.
        float st = Math.max(f.strength, 0f), gr = grown(f);
        float rev = SkyPen.smooth(SkyPen.span(f.phase, 6f, 20f));
        boolean landed = f.landed >= 0f;
        net.minecraft.world.phys.Vec3 b = body(f);
        // At growth 0 the size factor is 0.06, so the rock radius is about 57.8 * 0.06 = 3.5; full
        // charge adds another 5 percent.
        float size = Mth.m_14179_(gr, 0.06f, 1f) * (1f + 0.05f * f.charge);
        // point behind the server origin along the fall axis
        net.minecraft.world.phys.Vec3 ground = f.serverOrigin.m_82546_(f.axis.m_82490_(232D));
        // Sway grows with the square of charge and stops at release; the sine and cosine use
        // different rates (2.7 and 3.3) so the offset wanders rather than tracing a circle.
        float sway = f.phase < f.r0 ? f.charge * f.charge * 2f * S : 0f;
        if (!landed && sway > 0f) {
            b = b.m_82549_(f.right.m_82490_(sway * Mth.m_14031_(f.phase * 2.7f)))
                 .m_82549_(f.ortho.m_82490_(sway * Mth.m_14089_(f.phase * 3.3f)));
        }
        // Core alpha: zero after landing, ramping down over 12 units once ended is set, otherwise
        // 1.
        float vAlpha = landed ? 0f : (f.ended >= 0f ? (1f - SkyPen.span(f.ended, 0f, 12f)) : 1f);

        // The shower opens and closes its own additive consumer, so it must run before the shade
        // consumer is opened here.
        shower(p, m, f, st);

        // dark smoke swirling around the growing star
        VertexConsumer shade = p.shade();
        // Swirling smoke is only drawn before landing; after release it fades out over 30 phase
        // units.
        if (!landed) {
            for (int i = 0; i < 30; i++) {
                // Even puffs turn one way and odd puffs the other, at 0.004 radians per phase
                // unit.
                double ang = SkyPen.hash(f.seed + i * 7L) * Math.PI * 2 + f.phase * 0.004 * (i % 2 == 0 ? 1 : -1);
                // Puff distance ranges from 90 to 230 times S, pulled in to 60 percent at zero
                // growth.
                double dist = (90 + 140 * SkyPen.hash(f.seed + i * 11L)) * S * (0.6 + 0.4 * gr);
                // The swirl centre moves from the star toward the ground point by up to 60 percent
                // as growth reaches 1.
                net.minecraft.world.phys.Vec3 orphan = star(f).m_165921_(ground, gr * 0.6)
                        .m_82549_(f.right.m_82490_(Math.cos(ang) * dist)).m_82549_(f.ortho.m_82490_(Math.sin(ang) * dist));
                JudgmentSpear.soft(shade, m, orphan, f.left, f.up, (55f + 50 * SkyPen.hash(f.seed + i)) * S, SMOKE, 0.5f * st * rev * (f.phase < f.r0 ? 1f : (1f - SkyPen.span(f.phase, f.r0, f.r0 + 30f))));
            }
        }
        // Trail smoke is added to the same shade consumer, so it shares the single SHADE end call
        // below.
        if (f.phase >= f.r0) trailSmoke(shade, m, f, ground, b);
        p.end(SkyPen.SHADE);

        VertexConsumer add = p.add();
        // glow around the star
        JudgmentSpear.soft(add, m, star(f), f.left, f.up, (180f + 120f * gr) * S, DEEP, 0.30f * st * rev * (1f - 0.5f * f.loose));
        // accretion disc orbiting the convergence: hot tangential streaks.
        if (!landed && gr < 1f) {
            // Forty accretion streaks are drawn only while the star is still growing and has not
            // landed.
            for (int i = 0; i < 40; i++) {
                // Each streak cycles t from 0 to 1 at 0.012 per phase unit (one pass about every
                // 83 units), offset by its own hash so they are out of step.
                float t = (float) ((f.phase * 0.012 + SkyPen.hash(f.seed + i * 13L)) % 1.0);
                double ang = SkyPen.hash(f.seed + i * 17L) * Math.PI * 2;
                // Radius shrinks from 280 * S to 20 * S as t rises, so streaks spiral in toward
                // the body while the angle advances by 2 radians.
                double rad = (20 + 260 * (1f - t)) * S;
                net.minecraft.world.phys.Vec3 bh = b.m_82549_(f.right.m_82490_(Math.cos(ang + t * 2.0) * rad)).m_82549_(f.ortho.m_82490_(Math.sin(ang + t * 2.0) * rad));
                double tang = 0.15;
                // The tail sits 51 units further out and 0.15 radians behind the head, giving a
                // tangential stroke.
                net.minecraft.world.phys.Vec3 bt = b.m_82549_(f.right.m_82490_(Math.cos(ang + t * 2.0 - tang) * (rad + 51D)))
                        .m_82549_(f.ortho.m_82490_(Math.sin(ang + t * 2.0 - tang) * (rad + 51D)));
                // Alpha uses sin(t * pi), which is zero at t = 0 and t = 1, hiding the jump when t
                // wraps back to 0.
                JudgmentSpear.taper(add, m, bt, bh, 0.4f * S, 1.6f * S,
                        (i % 3 == 0) ? HOT : FLAME, 0f, 0.7f * st * rev * Mth.m_14031_(t * (float) Math.PI), f.eye);
            }
        }
        // core brightness, fading out once the show ends
        float pre = (0.4f + 0.6f * gr + 0.5f * f.charge + f.flash * 0.8f) * vAlpha;
        // After release a wide, faint halo of fixed size follows the falling body until landing.
        if (f.phase >= f.r0 && !landed) {
            JudgmentSpear.soft(add, m, b, f.left, f.up, 884f, DEEP, 0.22f * vAlpha);
        }
        // Two nested glows use the same pre brightness; the outer one is twice the radius of the
        // inner and dimmer.
        JudgmentSpear.soft(add, m, b, f.left, f.up, HEAT * size * 2.4f, FLAME, 0.35f * pre);
        JudgmentSpear.soft(add, m, b, f.left, f.up, HEAT * size * 1.2f, HOT, 0.6f * pre);
        // twinkle while the star is still small
        if (gr < 0.4f) JudgmentSpear.star(add, m, b, f.left, f.up, 68f * (0.3f + gr), rev * (1f - gr * 2f));
        p.end(SkyPen.ADD);

        // Rock and plasma are skipped at very small growth or when the core alpha has faded,
        // avoiding near-invisible geometry.
        if (gr > 0.05f && vAlpha > 0.01f) {
            // Before release the lit side points from the star toward the body; if the two are
            // within one unit the axis is used instead so no near-zero vector is normalised.
            net.minecraft.world.phys.Vec3 litSide = f.phase >= f.r0 ? f.axis : (b.m_82546_(star(f)).m_82556_() > 1D ? b.m_82546_(star(f)).m_82541_() : f.axis);
            // Rock alpha reaches full at two-thirds growth (2/3 * 1.5 = 1).
            stone(p.solid(), m, f, b, CORE * size, litSide, Math.min(1f, gr * 1.5f) * vAlpha);
            p.end(SkyPen.SOLID);
            // Plasma gets its own additive pass after the solid one ends; its strength climbs from
            // 0.4 to 1 with loose.
            plasma(p.add(), m, f, b, CORE * size, litSide, (0.4f + 0.6f * f.loose) * vAlpha, ground);
            p.end(SkyPen.ADD);
        }
        // Shards and pieces only exist after release; pieces opens and closes its own consumers.
        if (f.phase >= f.r0) {
            chunks(p.add(), m, f, ground);
            p.end(SkyPen.ADD);
            pieces(p, m, f, ground);
        }
    }

    /** Falling meteor streaks, some of them bursting on the ground. */
    private static void shower(SkyPen p, org.joml.Matrix4f m, GrandFrame f, float st) {
        // Streaks start from phase 14 and keep spawning until 30 units after the landing phase.
        float tb = 14f, te = f.landsAt() + 30f;
        // Once ended is set the whole shower fades over 10 units; below 0.01 nothing is drawn.
        float tail = f.ended >= 0f ? (1f - SkyPen.span(f.ended, 0f, 10f)) : 1f;
        if (f.phase < tb || tail <= 0.01f) return;
        VertexConsumer add = p.add();
        int n = SHOWER;
        for (int i = 0; i < n; i++) {
            // Start times use hash^0.8, which pulls starts toward te; a hash of 0.5 gives 0.5^0.8
            // ≈ 0.57 of the way from tb to te.
            float st0 = tb + (te - tb) * (float) Math.pow(SkyPen.hash(f.seed + i * 131L), 0.8);
            float travel = 10f + 10f * SkyPen.hash(f.seed + i * 137L);
            float age = f.phase - st0;
                // A streak is live from its start for its travel time plus 12 units for the
                // optional burst.
                if (age < 0 || age > travel + 12f) continue;
                // Spawn centres spread ±700 * S sideways and from -0.3 to 0.7 of 700 * S across,
                // all set 340 units back along the axis.
                double cx = (SkyPen.hash(f.seed + i * 139L) - 0.5) * 1400D * S;
                double cy = (SkyPen.hash(f.seed + i * 149L) - 0.3) * 700D * S;
                net.minecraft.world.phys.Vec3 center = f.aperture.m_82549_(f.right.m_82490_(cx)).m_82549_(f.ortho.m_82490_(cy)).m_82546_(f.axis.m_82490_(340D));
                double reach = (500f + 500f * SkyPen.hash(f.seed + i * 151L)) * S;
                net.minecraft.world.phys.Vec3 dir = f.axis.m_82549_(f.right.m_82490_((SkyPen.hash(f.seed + i * 157L) - 0.5) * 0.12)).m_82541_();
            float t = Mth.m_14036_(age / travel, 0f, 1f);
            // Distance covered is reach * (0.4 t² + 0.6 t): at t = 0.5 that is 0.4 of reach, at t
            // = 1 the full reach.
            net.minecraft.world.phys.Vec3 head = center.m_82549_(dir.m_82490_(reach * t * t * 0.4 + reach * t * 0.6));
            // About 35 percent of streaks, chosen by hash, get a ground burst after they finish.
            boolean bounce = SkyPen.hash(f.seed + i * 163L) < 0.35f;
            // The head is kept at least 2 units above the target height.
            if (head.f_82480_ < f.target.f_82480_ + 2D) head = new net.minecraft.world.phys.Vec3(head.f_82479_, f.target.f_82480_ + 2D, head.f_82481_);
            // Streak brightness ramps in over the first 3 units and drops to zero once travel is
            // over, leaving only the burst.
            float pre = tail * st * (age <= travel ? Mth.m_14036_(age / 3f, 0f, 1f) : 0f);
            if (pre > 0.01f) {
                // The tail is never longer than the distance already covered, so a fresh streak
                // starts short.
                net.minecraft.world.phys.Vec3 tailv = head.m_82546_(dir.m_82490_(Math.min(reach * t, (90f + 120f * SkyPen.hash(f.seed + i * 167L)) * S)));
                float hr = (2.0f + 3.6f * SkyPen.hash(f.seed + i * 173L)) * S;
                JudgmentSpear.taper(add, m, tailv, head, 0f, hr * 2.2f, DEEP, 0f, 0.45f * pre, f.eye);
                JudgmentSpear.taper(add, m, tailv.m_165921_(head, 0.5), head, 0f, hr, HOT, 0f, 0.85f * pre, f.eye);
                JudgmentSpear.soft(add, m, head, f.left, f.up, hr * 3f, WHITE_HOT, 0.9f * pre);
            }
            // The burst is placed at the full-reach point with its height raised to the target
            // level, and grows while fading over 12 units.
            if (bounce && age > travel) {
                float bp = (age - travel) / 12f;
                net.minecraft.world.phys.Vec3 bx = center.m_82549_(dir.m_82490_(reach));
                net.minecraft.world.phys.Vec3 bpos = new net.minecraft.world.phys.Vec3(bx.f_82479_, Math.max(bx.f_82480_, f.target.f_82480_), bx.f_82481_);
                JudgmentSpear.soft(add, m, bpos, f.left, f.up, (30f + 40f * bp) * S, FLAME, 0.7f * (1f - bp) * tail);
                JudgmentSpear.soft(add, m, bpos, f.left, f.up, 12f * S, WHITE_HOT, 0.9f * (1f - bp) * (1f - bp) * tail);
                JudgmentSpear.taper(add, m, bpos, bpos.m_82520_(0D, 80f * S, 0D), 6f * S, S, FLAME, 0.4f * (1f - bp) * tail, 0f, f.eye);
            }
        }
        p.end(SkyPen.ADD);
    }

    /**
     * Landing spot of piece i: a hashed angle and a distance of 36 to 82 units from the frame's
     * ground point, at the same height.
     */
    private static net.minecraft.world.phys.Vec3 pieceGround(GrandFrame f, int i) {
        double ang = SkyPen.hash(f.seed + i * 211L) * Math.PI * 2;
        double dist = 36 + 46 * SkyPen.hash(f.seed + i * 223L);
        return f.ground().m_82520_(Math.cos(ang) * dist, 0D, Math.sin(ang) * dist);
    }
    /**
     * Pieces land 2.2 units apart, the first 1.5 units after the landing phase.
     */
    private static float pieceLands(GrandFrame f, int i) { return f.landsAt() + 1.5f + i * 2.2f; }

    /**
     * Pieces fly from near the origin to their ground spots, then glow, ring and smoke there; the
     * additive pass must end before the smoke pass opens.
     */
    private static void pieces(SkyPen p, org.joml.Matrix4f m, GrandFrame f, net.minecraft.world.phys.Vec3 ground) {
        float tail = f.ended >= 0f ? 1f - SkyPen.span(f.ended, 0f, 10f) : 1f;
        if (tail <= 0.01f) return;
        VertexConsumer add = p.add();
        for (int i = 0; i < PIECES; i++) {
            // Launches are 1.6 units apart from r0 + 3, while landings are 2.2 apart, so later
            // pieces fly slightly longer.
            float t0 = f.r0 + 3f + i * 1.6f, land = pieceLands(f, i);
            if (f.phase < t0) continue;
            net.minecraft.world.phys.Vec3 gp = pieceGround(f, i);
            float sz = (5f + 5f * SkyPen.hash(f.seed + i * 227L)) * S;
            // The flight branch only runs for t0 <= phase < land, so land - t0 is positive
            // whenever it is divided by below.
            if (f.phase < land) {
                // Each piece starts 15 percent of the way from the server origin toward the
                // target, shifted sideways by up to ±CORE.
                net.minecraft.world.phys.Vec3 from = f.serverOrigin.m_165921_(f.target, 0.15).m_82549_(f.right.m_82490_((SkyPen.hash(f.seed + i * 229L) - 0.5) * CORE * 2D));
                float t = Mth.m_14036_((f.phase - t0) / (land - t0), 0f, 1f);
                // Easing 0.6 t² + 0.4 t starts slow and speeds up, reaching the ground spot
                // exactly at t = 1.
                net.minecraft.world.phys.Vec3 pv = from.m_165921_(gp, t * t * 0.6 + t * 0.4);
                // The trail points back toward the start and is capped at 272 units.
                net.minecraft.world.phys.Vec3 back = pv.m_82546_(gp.m_82546_(from).m_82541_().m_82490_(Math.min(pv.m_82554_(from), 272D)));
                JudgmentSpear.taper(add, m, back, pv, 0f, sz * 1.6f, RED, 0f, 0.55f * tail, f.eye);
                JudgmentSpear.taper(add, m, back.m_165921_(pv, 0.5), pv, 0f, sz * 0.9f, FLAME, 0f, 0.85f * tail, f.eye);
                JudgmentSpear.soft(add, m, pv, f.left, f.up, sz * 2.6f, HOT, 0.7f * tail);
                JudgmentSpear.soft(add, m, pv, f.left, f.up, sz, WHITE_HOT, 0.95f * tail);
            } else {
                // After landing each spot shows for 40 units: a flash that decays as
                // exp(-live/2.5), a ring that widens over 12 units, and a glow that fades from 12
                // to 40.
                float live = f.phase - land;
                if (live > 40f) continue;
                float glow = (float) Math.exp(-live / 2.5);
                float gr = SkyPen.easeOut(SkyPen.span(live, 0f, 12f));
                float drop = 1f - SkyPen.span(live, 12f, 40f);
                JudgmentSpear.soft(add, m, gp.m_82520_(0D, 3D, 0D), f.left, f.up, 24f + 20f * gr, FLAME, 0.75f * drop * tail);
                JudgmentSpear.soft(add, m, gp.m_82520_(0D, 2D, 0D), f.left, f.up, 10f, WHITE_HOT, 0.95f * glow * tail);
                // The flat ring lies in the world X–Z plane just above the ground and thins out as
                // it widens.
                SkyPen.band(add, m, gp.m_82520_(0D, 0.25, 0D), new net.minecraft.world.phys.Vec3(1, 0, 0), new net.minecraft.world.phys.Vec3(0, 0, 1), 4f + 26f * gr, 1.5 + 2.0 * gr, HOT, 0.8f * (1f - gr) * tail, 64);
                JudgmentSpear.taper(add, m, gp, gp.m_82520_(0D, 18f + 30f * gr, 0D), 6f * drop, 1f, FLAME, 0.6f * drop * tail, 0f, f.eye);
            }
        }
        p.end(SkyPen.ADD);
        VertexConsumer shade = p.shade();
        // Smoke starts 2 units after each landing and is gone after 50, fading between 26 and 50.
        for (int i = 0; i < PIECES; i++) {
            float live = f.phase - pieceLands(f, i);
            if (live < 2f || live > 50f) continue;
            net.minecraft.world.phys.Vec3 gp = pieceGround(f, i);
            for (int k = 0; k < 6; k++) {
                // Six puffs per spot rise at different rates and grow with age; sin and cos of k
                // give small fixed sideways offsets.
                JudgmentSpear.soft(shade, m, gp.m_82520_(Math.sin(k * 2.1) * 3D, 6f + live * (0.5f + 0.15f * k) + k * 4, Math.cos(k * 1.7) * 3D), f.left, f.up, 8f + live * 0.35f + k, SMOKE, 0.5f * (1f - SkyPen.span(live, 26f, 50f)) * tail);
            }
        }
        p.end(SkyPen.SHADE);
    }

    /** Sphere of dark volcanic cells, lit hot on the side facing the key direction. */
    private static void stone(VertexConsumer c, org.joml.Matrix4f m, GrandFrame f, net.minecraft.world.phys.Vec3 o, float r, net.minecraft.world.phys.Vec3 key, float a) {
        // The sphere is a 10 by 18 grid of quads; it turns by 0.02 radians per phase unit.
        final int mer = 10, par = 18;
        double spin = f.phase * 0.02;
        for (int i = 0; i < mer; i++) {
            for (int j = 0; j < par; j++) {
                net.minecraft.world.phys.Vec3 wa = rock(o, r, i, j, mer, par, spin, f.seed);
                net.minecraft.world.phys.Vec3 wb = rock(o, r, i + 1, j, mer, par, spin, f.seed);
                net.minecraft.world.phys.Vec3 wc = rock(o, r, i + 1, j + 1, mer, par, spin, f.seed);
                net.minecraft.world.phys.Vec3 wd = rock(o, r, i, j + 1, mer, par, spin, f.seed);
                net.minecraft.world.phys.Vec3 mid = wa.m_82549_(wc).m_82490_(0.5);
                net.minecraft.world.phys.Vec3 nrm = mid.m_82546_(o).m_82541_();
                float lit = (float) Math.max(0D, nrm.m_82526_(key));
                // Base rock colour shifts from BASALT toward CHAR on cells facing the eye, at most
                // 60 percent.
                int dark = SkyPen.mix(BASALT, CHAR, (float) Math.max(0D, nrm.m_82526_(f.eye.m_82546_(mid).m_82541_())) * 0.6f);
                // The hot colour is weighted by lit², so only cells facing the key direction glow;
                // lit itself picks flame through white-hot.
                int col = SkyPen.mix(dark, SkyPen.mix(FLAME, WHITE_HOT, lit), lit * lit * 1.1f);
                SkyPen.quad(c, m, wa, wb, wc, wd, col, a, a, a, a);
            }
        }
    }

    /**
     * Grid vertex of the rock sphere, displaced by a seeded bump so the surface looks lumpy.
     */
    private static net.minecraft.world.phys.Vec3 rock(net.minecraft.world.phys.Vec3 o, float r, int i, int j, int mer, int par, double spin, long seed) {
        // theta runs from -pi/2 at i = 0 to pi/2 at i = mer; j % par makes column par reuse column
        // 0, closing the seam.
        double theta = Math.PI * i / mer - Math.PI / 2, phi = Math.PI * 2 * (j % par) / par + spin;
        float bump = 0.82f + 0.3f * SkyPen.hash(seed + (i * 31L + (j % par)) * 7L);
        // Pole rows use a fixed bump so all vertices there meet at one point instead of leaving a
        // ragged hole.
        if (i == 0 || i == mer) bump = 0.9f;
        return o.m_82520_(Math.cos(theta) * Math.cos(phi) * r * bump, Math.sin(theta) * r * bump, Math.cos(theta) * Math.sin(phi) * r * bump);
    }

    /** Molten bands, swept strokes and arcs around the falling core, plus a trailing jet after release. */
    private static void plasma(VertexConsumer c, org.joml.Matrix4f m, GrandFrame f, net.minecraft.world.phys.Vec3 center, float r, net.minecraft.world.phys.Vec3 toEye, float t, net.minecraft.world.phys.Vec3 ground) {
        // layered bands, hottest at the leading edge
        net.minecraft.world.phys.Vec3[] bas = SkyPen.across(toEye);
        // Ten bands are stacked along toEye from +r ahead of the centre (k = 0) to 2.24 r behind
        // it (k = 0.9), widening from 0.75 r to 2.64 r.
        int layers = 10;
        for (int i = 0; i < layers; i++) {
            float k = i / (float) layers;
            net.minecraft.world.phys.Vec3 p = center.m_82549_(toEye.m_82490_(r * (1.0 - k * 3.6)));
            float wr = r * (0.75f + k * 2.1f); // outer bands are wider
            float warp = 3.4f * Mth.m_14031_(f.phase * 0.9f + i);
            double thick = r * 0.20 * (1f + k);
            // Bands 0–1 are white-hot, 2–4 hot, 5–7 flame and 8–9 red, so the leading edge is
            // hottest.
            int col = i < 2 ? WHITE_HOT : (i < 5 ? HOT : (i < 8 ? FLAME : RED));
            // Band alpha falls to 0.25 of its start at the rear and scales with loose, so bands
            // vanish when loose is zero.
            float a = 0.5f * t * (1f - k * 0.75f) * f.loose;
            SkyPen.band(c, m, p, bas[0], bas[1], wr + warp, thick, col, a, 48);
        }

        // thin swept strokes around the core.
        for (int i = 0; i < 24; i++) {
            // Twenty-four strokes evenly spaced around the core, rotating at 0.05 radians per
            // phase unit.
            double a = i * Math.PI * 2 / 24 + f.phase * 0.05;
            net.minecraft.world.phys.Vec3 d = bas[0].m_82490_(Math.cos(a)).m_82549_(bas[1].m_82490_(Math.sin(a)));
            net.minecraft.world.phys.Vec3 s0 = center.m_82549_(toEye.m_82490_(r * 0.9)).m_82549_(d.m_82490_(r * 0.8));
            // Each stroke runs from just ahead of the rim to 3.8 r behind the centre, flaring out
            // to about 2.9 r with a slow wobble.
            net.minecraft.world.phys.Vec3 s1 = center.m_82546_(toEye.m_82490_(r * 3.8)).m_82549_(d.m_82490_(r * (2.9 + 0.3 * Math.sin(f.phase * 0.4 + i))));
            JudgmentSpear.taper(c, m, s0, s1, 1.2f * S, 0.2f * S, (i % 2 == 0 ? HOT : FLAME), 0.6f * t * f.loose, 0f, f.eye);
        }
        JudgmentSpear.soft(c, m, center.m_82549_(toEye.m_82490_(r * 0.6)), f.left, f.up, r * 1.1f, WHITE_HOT, 0.7f * t);

        // crackling arcs across the shell.
        for (int i = 0; i < 10; i++) {
            // Arc end points are fixed per seed: hashed vectors normalised and placed just outside
            // the radius (1.01 r).
            net.minecraft.world.phys.Vec3 a = new net.minecraft.world.phys.Vec3(SkyPen.hash(f.seed + i * 3L) - 0.5, SkyPen.hash(f.seed + i * 5L) - 0.5, SkyPen.hash(f.seed + i * 7L) - 0.5).m_82541_();
            net.minecraft.world.phys.Vec3 b = new net.minecraft.world.phys.Vec3(SkyPen.hash(f.seed + i * 11L) - 0.5, SkyPen.hash(f.seed + i * 13L) - 0.5, SkyPen.hash(f.seed + i * 17L) - 0.5).m_82541_();
            SkyPen.bolt(c, m, f.eye, center.m_82549_(a.m_82490_(r * 1.01)), center.m_82549_(b.m_82490_(r * 1.01)), f.seed + i, 0.85f, FLAME, 0.7f * t, 5, 0.2);
        }

        // Everything below only appears after release.
        if (f.phase < f.r0) return;
        // jet trailing behind the core, capped in length.
        net.minecraft.world.phys.Vec3 target = center.m_82546_(toEye.m_82490_(r * 1.0));
        // The jet follows the remaining distance to the ground point but never exceeds 700 * S =
        // 1190 units.
        double jet = Math.min(center.m_82554_(ground), 700D * S);
        JudgmentSpear.taper(c, m, center.m_82546_(toEye.m_82490_(jet)), target, 4.0f * S, r * 0.9f, RED, 0f, 0.55f * t, f.eye);
        JudgmentSpear.taper(c, m, center.m_82546_(toEye.m_82490_(jet * 0.6)), target, 2.0f * S, r * 0.62f, FLAME, 0f, 0.8f * t, f.eye);
        JudgmentSpear.taper(c, m, center.m_82546_(toEye.m_82490_(jet * 0.3)), target, 1.0f * S, r * 0.35f, WHITE_HOT, 0f, 0.9f * t, f.eye);
        // fan of short streaks around the core.
        for (int i = 0; i < 16; i++) {
            // Sixteen rotating streaks, with radius cycling through three sizes and length through
            // four, both by index.
            double a = i * Math.PI * 2 / 16 + f.phase * 0.10;
            net.minecraft.world.phys.Vec3 dir = center.m_82549_(bas[0].m_82490_(Math.cos(a)).m_82549_(bas[1].m_82490_(Math.sin(a))).m_82490_(r * (0.8 + 0.3 * (i % 3)))).m_82546_(toEye.m_82490_(r * 0.4));
            double len = (120 + 60 * (i % 4)) * S;
            JudgmentSpear.taper(c, m, dir.m_82546_(toEye.m_82490_(len)), dir, 0.4f * S, 2.2f * S, (i % 2 == 0 ? HOT : FLAME), 0f, 0.6f * t, f.eye);
        }
    }

    /** Smoke puffs left along the fall path after release, drifting and widening with age. */
    private static void trailSmoke(VertexConsumer c, org.joml.Matrix4f m, GrandFrame f, net.minecraft.world.phys.Vec3 ground, net.minecraft.world.phys.Vec3 b) {
        // Smoke is laid along the axis from the ground point, using the current distance from the
        // body to that point.
        double run = b.m_82554_(ground);
        float since = f.phase - f.r0;
        // A puff is left every 0.4 phase units, up to 90 of them (36 units); the loop stops at the
        // first puff not yet released.
        for (int i = 0; i < 90; i++) {
            float leave = i * 0.4f;
            if (leave > since) break;
            float age = since - leave;
            // Puff placement is proportional: at since = 0 only puff 0 exists, and the max guard
            // keeps 0 / 0 from producing NaN.
            double along = run * (leave / Math.max(since, 0.001f));
            double sx = (SkyPen.hash(f.seed + i * 7L) - 0.5) * 2D;
            double sy = (SkyPen.hash(f.seed + i * 11L) - 0.5) * 2D;
            net.minecraft.world.phys.Vec3 pos = ground.m_82549_(f.axis.m_82490_(along))
                    .m_82549_(f.ortho.m_82490_((age * 0.6 + sy * age * 0.8) * S))
                    .m_82549_(f.right.m_82490_(sx * age * 0.9 * S));
            // Puffs fade in over 2 units and out between ages 10 and 60, with a hashed 0.7 to 1
            // brightness.
            float alpha = 0.5f * (1f - SkyPen.span(age, 10f, 60f)) * SkyPen.span(age, 0f, 2f) * (0.7f + 0.3f * SkyPen.hash(f.seed + i));
            // Radius starts at 14 * S and grows by 1.6 to 3.0 times S per phase unit.
            float rad = (14f + age * (1.6f + 1.4f * SkyPen.hash(f.seed + i * 13L))) * S;
            JudgmentSpear.soft(c, m, pos, f.left, f.up, rad, i % 3 == 0 ? CHAR : (i % 3 == 1 ? SMOKE : 0x4A3A32), alpha);
        }
    }

    /** Glowing shards shed from the core after release. */
    private static void chunks(VertexConsumer c, org.joml.Matrix4f m, GrandFrame f, net.minecraft.world.phys.Vec3 ground) {
        // Shards are shed every 0.45 phase units, up to 40, each living 14 units.
        float since = f.phase - f.r0;
        net.minecraft.world.phys.Vec3 src = body(f);
        double run = src.m_82554_(ground);
        // Shards released later are placed further along the axis, in proportion to the current
        // distance from body to ground.
        for (int i = 0; i < 40; i++) {
            float leave = i * 0.45f;
            if (leave > since) break;
            float life = since - leave;
            // Expired shards are skipped rather than breaking the loop, because later shards may
            // still be alive.
            if (life > 14f) continue;
                double along = run * (leave / Math.max(since, 0.001f));
                net.minecraft.world.phys.Vec3 off = new net.minecraft.world.phys.Vec3(SkyPen.hash(f.seed + i * 3L) - 0.5, SkyPen.hash(f.seed + i * 5L) - 0.5, SkyPen.hash(f.seed + i * 7L) - 0.5).m_82541_();
            // Each shard drifts along the axis at 8 * S per unit and outward from CORE along a
            // hashed direction at 6 * S per unit.
            net.minecraft.world.phys.Vec3 pos = ground.m_82549_(f.axis.m_82490_(along + life * 8f * S)).m_82549_(off.m_82490_(CORE + life * 6f * S));
            // Fade drops linearly from 1 at release to 0 at life 14, shrinking both length and
            // glow.
            float fade = 1f - life / 14f;
            JudgmentSpear.taper(c, m, pos.m_82546_(f.axis.m_82490_(14f * S * fade)), pos, 0.4f * S, 2.4f * S, (i % 3 == 0 ? WHITE_HOT : FLAME), 0f, 0.9f * fade, f.eye);
            JudgmentSpear.soft(c, m, pos, f.left, f.up, 4f * S * fade, HOT, 0.5f * fade);
        }
    }

    /**
     * Fires each timed sound once: slots 0–8 are keyed to fixed or landing-relative phases, and
     * slots 16–17 to landing offsets.
     */
    @Override
    public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast a, Vec3 at) {
        // Landing-relative cues are built from this release value; ceil rounds them up to whole
        // phases.
        float land = JudgmentfallSky.release(80f);
        cue(mc, a, 0, 1, at, SoundEvents.f_11737_, 1.6f, 0.4f);
        cue(mc, a, 1, 6, at, SoundEvents.f_11874_, 1.2f, 0.45f);
        cue(mc, a, 2, 24, at, SoundEvents.f_12090_, 0.8f, 0.4f);
        cue(mc, a, 3, 40, at, SoundEvents.f_11701_, 1.4f, 0.4f);
        cue(mc, a, 4, 52, at, SoundEvents.f_11886_, 1.3f, 0.35f);
        // Cues 5, 6 and 8 come 12 before, at, and 4 after the landing value; cue 7 shares the
        // landing phase with cue 6.
        cue(mc, a, 5, Mth.m_14167_(land - 12f), at, SoundEvents.f_215772_, 1.2f, 0.45f);
        cue(mc, a, 6, Mth.m_14167_(land), at, SoundEvents.f_11705_, 2.2f, 0.35f);
        cue(mc, a, 7, Mth.m_14167_(land), at, SoundEvents.f_12090_, 1.5f, 0.5f);
        cue(mc, a, 8, Mth.m_14167_(land + 4f), at, SoundEvents.f_11886_, 1.8f, 0.3f);
        // The landing cue in slot 16 plays three sounds together; slot 17 follows with an offset
        // of 8.
        if (a.consumeLandingCue(16, 0)) { GazeShow.play(mc, at, SoundEvents.f_11913_, 2.6f, 0.4f); GazeShow.play(mc, at, SoundEvents.f_12090_, 1.8f, 0.4f); GazeShow.play(mc, at, SoundEvents.f_11874_, 2.0f, 0.5f); }
        if (a.consumeLandingCue(17, 8)) GazeShow.play(mc, at, SoundEvents.f_11936_, 1.6f, 0.6f);
        // Called on every audio call; its return value is not used here.
        a.consumeImpactAudio();
    }
    /**
     * Plays the sound only when consumeAudioCue accepts this slot and phase, so repeated calls
     * play each cue once.
     */
    private static void cue(Minecraft mc, GrandJudgmentClientState.VisualCast a, int slot, int phase, Vec3 at, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (a.consumeAudioCue(slot, phase)) GazeShow.play(mc, at, sound, volume, pitch);
    }
}
