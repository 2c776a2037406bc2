/*
 * Draws the abyss look for a rift effect through a VictoryBrush: a ground ring with a circling sea
 * dragon, a scabbard, a weeping blade curtain, lens-shaped cuts, swing trails, snapping jaws on a
 * hit, and a resolve leap that burst also replays. Each override is called with a Ctx that
 * supplies the brush, camera, clock (now) and portal, along with an age and a seed, and keeps no
 * state between calls. Variation comes from RiftLook.hash keyed by the seed plus a per-use index,
 * and the slot multipliers in cut keep one cut's choices apart from another's. The static helpers
 * are shared: dragon serves both ring and resolve, eye serves draw and burst, and passHead feeds
 * both the lip dimming and the creatures drawn by passing so the two line up.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The abyss rift look: a deep-water palette, a sea dragon cruising the ring
 * and leaping through it on resolve, and drowned lenses along the cuts.
 */
final class RiftAbyss implements RiftLook {

    /**
     * The only instance; the private constructor keeps every caller on this one stateless object.
     */
    static final RiftAbyss INSTANCE = new RiftAbyss();

    /**
     * Palette as 24-bit RGB values; opacity is passed as a separate float at each brush call
     * rather than packed in here.
     */
    static final int ABYSS  = 0x02060B;
    static final int DEEP   = 0x081A2B;
    static final int HIDE   = 0x070C16;
    static final int SILVER = 0xD6DEE8;
    static final int STEEL  = 0x8796AE;
    static final int CYAN   = 0x46E6FF;
    static final int EYE    = 0xB4F7FF;
    static final int TIDE   = 0x3FA6C8;
    static final int ICE    = 0xE6F7FF;
    static final int DROWN  = 0x031423;

    /**
     * Horizontal span axes for flat ground discs, and fallback directions when a computed vector
     * has near-zero length.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    // Dragon timing
    private static final double RISE = 22;
    /**
     * Length of the leaping body in path-progress units: resolve spreads its 48 spine points from
     * prog back to prog - BODY, and its wake starts just behind at prog - BODY. RISE sets the
     * pace, since prog = 1.35 * lockAge / RISE reaches 1 after about 16.3 s.
     */
    private static final double BODY = 0.30;
    /**
     * orbitAt turns this into GLIDE / R radians per second, so at the uncontracted radius R a
     * point looked up d / GLIDE seconds earlier sits an arc of about d behind the head. ring uses
     * that to space its spine.
     */
    private static final double GLIDE = 0.22; // cruise advance per second
    /**
     * passHead maps 0..PASS seconds into the pass onto head positions from -0.25 to 1.35, so a
     * shoal slides in from before the lip's start and leaves past its end.
     */
    private static final double PASS = 16;   // duration of a shoal pass along a lip
    // Scale-row spacing along a lip
    private static final double SCALE_STEP = 0.075;
    /**
     * Chevron count in a shoal; scalesSpan treats the shoal as covering (SCALES - 1) * SCALE_STEP
     * = 0.45 of the lip behind its head.
     */
    private static final int SCALES = 7;

    private RiftAbyss() {}

    /**
     * Builds the ring in layers: the sea disc and rims, ripples, then the dragon, its foam decals
     * and wake, then the swell extras. Between 13 and 21.99 s the drown swell raises the dragon's
     * eye glow to full and adds a head glint and a cyan surface ring. Past 21.99 s, dim drops
     * everything that uses it to 55%.
     */
    @Override
    public void ring(Ctx ctx, Vec3 center, double radius, double age,
                     float power, long seed) {
        VictoryBrush brush = ctx.brush();
        // Lifted slightly, with each later ground decal adding its own 0.01 to 0.015, so the
        // stacked layers sit at distinct heights instead of coinciding.
        Vec3 c = center.m_82520_(0, 0.04, 0);
        float bloom = RiftLook.smooth(RiftLook.span(age, 0, 17));
        // drown swell 13→22 s
        boolean drown = age >= 13 && age <= 21.99;
        // dimmed once the swell is over
        float dim = age > 21.99 ? 0.55f : 1f;

        // ── sea body ─────────────────────────────────────────────────────────
        brush.disc(brush.matter, c, X, Z, radius, ABYSS, 0.5f * power * dim,
                DEEP, 0f);
        // Silver outer rim on the ring edge and a fainter steel rim 0.4 inside it.
        brush.groundCircle(brush.glow, c.m_82520_(0, 0.01, 0), radius, 0.03,
                SILVER, 0.5f * power * dim);
        brush.groundCircle(brush.glow, c.m_82520_(0, 0.01, 0), radius - 0.4, 0.015,
                STEEL, 0.3f * power * dim);

        // ripples contracting toward the centre
        for (int i = 0; i < 4; i++) {
            // Each of the four ripples has a phase t in [0,1), offset by a quarter from the next.
            // The radius radius * (1 - t) shrinks toward the centre, and sin(pi t) fades each
            // ripple in and out at both ends; at t = 0.5 the ring sits at half radius with 0.35 *
            // power * dim. One cycle takes 40 units of ctx.now().
            double t = (ctx.now() * 0.025 + i / 4.0) % 1.0;
            brush.groundCircle(brush.glow, c.m_82520_(0, 0.012, 0),
                    radius * (1 - t), 0.02, TIDE,
                    (float) (Math.sin(Math.PI * t) * 0.35 * power * dim));
        }

        // ── the sea dragon ───────────────────────────────────────────────────
        // Cruises a shrinking circle around the ring; the spine trails the head
        // along the same orbit and sways sideways.
        double entry = RiftLook.hash(seed, 2) * (float) (Math.PI * 2);  // cruise start bearing
        // Picks the cruise direction, +1 or -1, from one hash bit, so the bearing advances
        // clockwise or anticlockwise.
        double sign = RiftLook.hash(seed, 4) < 0.5 ? 1 : -1;            // glide direction
        // For hash values in [0,1) the cruise radius lies between 3.1 and 3.8, before orbitAt
        // contracts it.
        double R = 3.1 + RiftLook.hash(seed, 6) * 0.7;                  // cruise radius
        // 40 spine points span S = 8.5 units, about 0.22 between neighbours.
        int N = 40;
        Vec3[] spine = new Vec3[N];
        double S = 8.5;                           // spine length behind the head
        for (int i = 0; i < N; i++) {
            double d = S * i / (N - 1.0);         // distance behind the head
            double ribbonU = i / (N - 1.0);
            // Each point reads the orbit d / GLIDE seconds in the past, so the body follows the
            // exact path the head took. The tail at d = 8.5 looks back about 38.6 s.
            Vec3 track = orbitAt(c, entry, sign, R, age - d / GLIDE);
            // The horizontal radial direction from the centre carries the sideways sway. Its
            // amplitude grows from 0.12 at the head to 0.5 at the tail and travels as a wave in d
            // and age.
            Vec3 out = new Vec3(track.f_82479_ - c.f_82479_, 0, track.f_82481_ - c.f_82481_);
            double s = (0.12 + 0.38 * ribbonU) * Math.sin(d * 1.2 - age * 0.5);
            // Falls back to X if the radial vector is near zero, so normalising never divides by a
            // vanishing length.
            spine[i] = track.m_82549_((out.m_82556_() < 1e-6 ? X : out.m_82541_()).m_82490_(s));
        }
        // swell is full during the drown window. Otherwise it rises from 0.2 to 0.5 with bloom,
        // and it is multiplied by dim again in the call below.
        float swell = drown ? 1f : (0.2f + 0.3f * bloom);
        float dragonPower = power * dim;
        // ground = true lays the body flat on the floor instead of turning it toward the camera.
        dragon(brush, ctx.camera(), spine, N, 0.90, 0.95f * dragonPower, ctx.now(), true, swell * dim);
        // small ring decals trail the dragon head through the foam
        for (int i = 1; i <= 4; i++) {
            // Four foam rings mark where the head was 3, 6, 9 and 12 s ago, growing in radius
            // (0.35 + 0.13 d) and fading (1 - d / 14). At d = 12 the opacity factor is 0.5 * 0.14.
            // The loop stops early while age - d is below -4, which only happens in the first
            // seconds.
            double d = i * 3.0;
            if (age - d < -4) break;
            Vec3 g = orbitAt(c, entry, sign, R, age - d);
            brush.groundCircle(brush.glow, g.m_82520_(0, 0.01, 0), 0.35 + 0.13 * d,
                    0.025, TIDE, 0.5f * (float) (1 - d / 14.0) * dragonPower);
        }

        // V-shaped wake strips spreading back from the head
        Vec3 head = spine[0];
        // spine[10] lies about 2.2 units behind the head. Crossing head minus that point with UP
        // gives a horizontal vector sideways to the heading.
        Vec3 mouthFwd = spine[Math.min(10, N - 1)];
        Vec3 facing = head.m_82546_(mouthFwd).m_82537_(UP);
        // Skipped when the heading is vertical or degenerate, since there is no sideways direction
        // then. The two strips run from the head to points 1.4 to either side of spine[10],
        // forming a V that opens backward.
        if (facing.m_82556_() > 1e-6) {
            Vec3 f = facing.m_82541_();
            brush.groundStrip(brush.glow, head.m_82520_(0, 0.01, 0),
                    mouthFwd.m_82549_(f.m_82490_(1.4)).m_82520_(0, 0.01, 0), 0.03, 0.010, SILVER,
                    0.45f * dragonPower, SILVER, 0f);
            brush.groundStrip(brush.glow, head.m_82520_(0, 0.01, 0),
                    mouthFwd.m_82546_(f.m_82490_(1.4)).m_82520_(0, 0.01, 0), 0.03, 0.010, SILVER,
                    0.45f * dragonPower, SILVER, 0f);
        }

        // Glint 0.3 above the head during the swell; it uses power directly, so dim does not
        // apply.
        if (drown) {
            // glint above the head during the swell
            brush.glint(brush.glow, head.m_82520_(0, 0.30, 0), 0.6, 4, Math.PI / 4, EYE, 0.7f * power);
        }
        // the whole surface glows during the swell
        if (drown) {
            brush.groundCircle(brush.glow, c.m_82520_(0, 0.015, 0), radius, 0.12, CYAN,
                    0.25f * power);
        }
    }

    /** Point on the shrinking cruise circle at time {@code a}. */
    private static Vec3 orbitAt(Vec3 c, double entry, double sign, double R, double a) {
        // As the eased span goes from 0 to 1, contract falls from 1 to 0.65. The radius is floored
        // at 2.2: R = 3.5 ends at 2.275, while R = 3.1 would give 2.015 and is held at 2.2. The
        // angular rate divides by the uncontracted R, so angular speed stays constant as the
        // circle shrinks.
        double contract = 1 - 0.35 * RiftLook.smooth(RiftLook.span(a, 0.0, 17.0));
        double r = Math.max(2.2, R * contract);
        double bearing = entry + sign * GLIDE * a / R;
        return c.m_82520_(Math.cos(bearing) * r, 0.02, Math.sin(bearing) * r);
    }

    /**
     * Builds the sheath from eight quads spanning root to tip, each with half-width radius *
     * sqrt(1 - 0.85 u^2) * (1 - 0.4 u). At u = 0.5 that is about 0.71 of radius. The quads are
     * offset plus and minus along up.
     */
    @Override
    public void scabbard(Ctx ctx, Vec3 root, Vec3 tip, Vec3 up, double radius,
                         float power) {
        VictoryBrush brush = ctx.brush();
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            double u0 = i / (double) segments;
            double u1 = (i + 1) / (double) segments;
            // tapering dark sheath section
            double r0 = radius * Math.sqrt(1 - u0 * u0 * 0.85) * (1 - u0 * 0.4);
            // The last segment closes to zero width, so the sheath ends in a point at the tip.
            double r1 = i == segments - 1 ? 0 :
                    radius * Math.sqrt(1 - u1 * u1 * 0.85) * (1 - u1 * 0.4);
            Vec3 p0 = root.m_165921_(tip, u0);
            Vec3 p1 = root.m_165921_(tip, u1);
            brush.quad(brush.matter,
                    p0.m_82549_(up.m_82490_(r0)), ABYSS, 0.85f * power,
                    p1.m_82549_(up.m_82490_(r1)), ABYSS, 0.85f * power,
                    p1.m_82546_(up.m_82490_(r1)), ABYSS, 0.85f * power,
                    p0.m_82546_(up.m_82490_(r0)), ABYSS, 0.85f * power);
        }
        // edge lines: silver above, steel below
        brush.line(brush.glow, root.m_82549_(up.m_82490_(radius)), tip, 0.011,
                SILVER, 0.8f * power);
        // Each edge line runs from one side of the mouth, at plus or minus radius, to the single
        // tip point.
        brush.line(brush.glow, root.m_82546_(up.m_82490_(radius)), tip, 0.011,
                STEEL, 0.6f * power);
        // collar ring around the sheath mouth
        Vec3 down = tip.m_82546_(root).m_82541_();
        // e1 and e2 form a basis perpendicular to the sheath axis, so the collar circle rings the
        // sheath mouth.
        Vec3 e1 = RiftLook.perpendicular(down);
        Vec3 e2 = down.m_82537_(e1).m_82541_();
        brush.circle(brush.glow, root, e1, e2, radius * 2.2, 0.012,
                SILVER, 0.55f * power);
        // falling droplets
        for (int i = 0; i < 4; i++) {
            // The droplet phase is keyed by the droplet index alone, not a seed, so every scabbard
            // shows the same pattern. Each drop starts 20% to 70% of the way along the sheath,
            // falls 1.2 t^2 and fades by 1 - t.
            double t = (ctx.now() * 0.05 + RiftLook.hash(i, 11)) % 1.0;
            Vec3 p = root.m_165921_(tip, 0.2 + 0.5 * RiftLook.hash(i, 13))
                    .m_82520_(0, -1.2 * t * t, 0);
            brush.sprite(brush.matter, p, 0.03, ABYSS,
                    (float) ((1 - t) * 0.8 * power));
            brush.sprite(brush.glow, p, 0.014, CYAN,
                    (float) ((1 - t) * 0.8 * power));
        }
    }

    /**
     * Draws the blade as a curved sheet in front of the hilt: it opens, sags, weeps drops and may
     * show an eye. Once hold reaches zero, nothing is drawn.
     */
    @Override
    public void draw(Ctx ctx, Vec3 hilt, Vec3 forward, double length,
                     double age, boolean eyes, long seed) {
        VictoryBrush brush = ctx.brush();
        Vec3 right = VictoryBrush.right(forward);
        // the blade wakes as a slack crescent sheet weeping black water,
        // seamed in metal, with a pale sea-eye opening along its curve
        float open = RiftLook.easeOut(RiftLook.span(age, 0.4, 2.2));
        float hold = 1f - RiftLook.span(age, 6.0, 6.0);
        if (hold <= 0f) return;
        // Half-width of the sheet grows with blade length and is scaled by open; length 1.5 gives
        // 4.1 when fully open.
        double half = (2.0 + length * 1.4) * open;
        Vec3 crest = hilt.m_82549_(forward.m_82490_(2.2));
        // Normal of the sheet, chosen from the right axis and the camera so the sheet faces the
        // viewer.
        Vec3 nrm = RiftLook.facing(right, crest, ctx.camera());

        // curtain: u in [-1,1] across the sheet
        double breathe = 0.16 * RiftLook.envelope(age, 12, 1.5, 7.0); // arching whoosh
        double hangK = 0.30 * RiftLook.easeOut(RiftLook.span(age, 2.0, 8.0));  // the weeping sag
        // Samples 24 points across the sheet with u from -1 to 1. cup = 1 - u^2 is 1 at the centre
        // and 0 at the ends, so breathe, sag and the hem opacities all vanish at the edges and
        // front and back meet there. Points also bow back by 0.25 u^2 half, putting the ends a
        // quarter of half behind the crest. At u = 0.5, cup is 0.75.
        int U = 24;
        Vec3[] front = new Vec3[U], back = new Vec3[U], mid = new Vec3[U];
        float[] midW = new float[U], rimW = new float[U], tailW = new float[U];
        float[] alpha = new float[U];
        for (int ui = 0; ui < U; ui++) {
            double u = ui / (U - 1.0) * 2 - 1;
            double cup = 1 - u * u;
            Vec3 p = crest.m_82549_(right.m_82490_(u * half))
                    .m_82549_(forward.m_82490_(-0.25 * u * u * half));
            front[ui] = p.m_82549_(nrm.m_82490_(breathe * cup));
            back[ui] = p.m_82546_(nrm.m_82490_(breathe * cup))
                    .m_82520_(0, -hangK * cup, 0);
            // The middle thread sags 40% as far as the back edge, between the two sheets.
            mid[ui] = p.m_82520_(0, -hangK * cup * 0.4, 0);   // the weighted fold
            alpha[ui] = 0.90f * hold;
            midW[ui] = (float) (0.85 * hold * (0.30 + 0.7 * cup));
            rimW[ui] = 0.014f;                      // metal rim
            tailW[ui] = (float) (0.50 * hold * cup); // the weighted hem
        }
        // Dark fill between the front and back edges, ABYSS on the front and DEEP on the back.
        brush.band(brush.matter, front, back, U,
                RiftLook.fill(U, ABYSS), alpha, RiftLook.fill(U, DEEP), alpha);
        // In these ribbons the first float array is the width and the second the opacity. The
        // front rim's opacity runs from 0.30 at the ends to 1 at the centre, scaled by 0.85 *
        // hold.
        brush.ribbon(brush.glow, front, U, rimW, midW, RiftLook.fill(U, SILVER));
        brush.ribbon(brush.glow, back, U, rimW, tailW, RiftLook.fill(U, STEEL));
        // the slack middle thread
        brush.ribbon(brush.glow, mid, U, RiftLook.fill(U, 0.008f),
                tailW, RiftLook.fill(U, CYAN));
        // weeping: drops fall from the hem
        for (int i = 0; i < 18; i++) {
            // Each of 18 drops starts at 2 + 4 * hash seconds and lives 7 s, falling 0.04 gt^2; at
            // gt = 5 it has dropped 1 unit. The hash picks which back-edge point it hangs from.
            double gt = age - 2.0 - RiftLook.hash(seed, i) * 4.0;
            if (gt <= 0 || gt >= 7.0) continue;
            Vec3 base = back[(int) (RiftLook.hash(seed, i + 30) * (U - 1))]
                    .m_82520_(0, -0.04 * gt * gt, 0);
            brush.sprite(brush.matter, base, 0.04, ABYSS,
                    (float) ((1 - gt / 7.0) * 0.85 * hold));
            brush.sprite(brush.glow, base, 0.015, CYAN,
                    (float) ((1 - gt / 7.0) * 0.80 * hold));
        }

        // eyeK multiplies an opening ramp by a closing one, so the eye is shut at both ends of its
        // life and skipped while nearly shut. It sits 40% down the sag so it rides the middle
        // fold.
        if (eyes) {
            // the sea-eye opens near the crest, then closes again
            float eyeK = RiftLook.smooth(RiftLook.span(age, 1.0, 2.5))
                    * (1f - RiftLook.smooth(RiftLook.span(age, 7.5, 3.0)));
            if (eyeK > 0.01f) {
                Vec3 eye = crest.m_82520_(0, -hangK * 0.4, 0);
                eye(brush, eye, right, nrm, 0.9, eyeK, hold);
            }
        }
    }

    /** Pale sea-eye: dark lens, lid rims, twin irides and a glint. */
    static void eye(VictoryBrush brush, Vec3 center, Vec3 span_, Vec3 nrm,
                    double w, float k, float hold) {
        // lens: upper/lower lids bowed by openness
        int S = 17;
        // Lid opening is w * 0.42 * k; w = 0.9 and k = 1 give 0.378. The upper lid bows outward by
        // the full bow and the lower by 80% of it. Both are zero at t = plus or minus 1, so the
        // lids meet at the corners.
        double open = w * 0.42 * k;
        Vec3[] upper = new Vec3[S], lower = new Vec3[S];
        for (int i = 0; i < S; i++) {
            double t = (i / (S - 1.0)) * 2 - 1;
            double bow = (1 - t * t) * open;        // lid curvature
            upper[i] = center.m_82549_(span_.m_82490_(t * w)).m_82549_(nrm.m_82490_(bow));
            lower[i] = center.m_82549_(span_.m_82490_(t * w)).m_82546_(nrm.m_82490_(bow * 0.8));
        }
        brush.band(brush.matter, upper, lower, S,
                RiftLook.fill(S, ABYSS), RiftLook.fill(S, 0.95f * hold),
                RiftLook.fill(S, ABYSS), RiftLook.fill(S, 0.95f * hold));
        // lid rims
        brush.ribbon(brush.glow, upper, S, RiftLook.fill(S, 0.016f),
                RiftLook.fill(S, 0.9f * hold), RiftLook.fill(S, SILVER));
        // Steel lower rim at two-thirds of the silver upper rim's opacity.
        brush.ribbon(brush.glow, lower, S, RiftLook.fill(S, 0.016f),
                RiftLook.fill(S, 0.6f * hold), RiftLook.fill(S, STEEL));
        // Two irides sit at plus and minus 0.55 irisR along the span, each with radius 0.55 irisR,
        // so they touch at the centre. The halo is wider than the lens and the glint sits up-left.
        // When k is near zero, irisR falls under 0.01 and only the lids are drawn.
        double irisR = open * 0.85;
        if (irisR > 0.01) {
            // two pale irides, a faint cyan halo and a white glint
            brush.disc(brush.glow, center.m_82549_(span_.m_82490_(-irisR * 0.55)),
                    span_, nrm, irisR * 0.55, EYE, 0.9f * hold, CYAN, 0f);
            brush.disc(brush.glow, center.m_82549_(span_.m_82490_(irisR * 0.55)),
                    span_, nrm, irisR * 0.55, EYE, 0.9f * hold, CYAN, 0f);
            brush.disc(brush.glow, center, span_, nrm, w * 1.15, CYAN,
                    0.10f * hold * k, CYAN, 0f);
            brush.sprite(brush.glow, center.m_82549_(span_.m_82490_(-irisR * 0.50))
                    .m_82549_(nrm.m_82490_(irisR * 0.45)), 0.030, 0xFFFFFF, 0.8f * hold * k);
        }
    }

    /**
     * Draws one cut as a lens between lo and hi around aim. An intact cut grows in length and
     * width with age. A broken cut flares, pinches out, stretches by jawScale and fades out.
     */
    @Override
    public void cut(Ctx ctx, Vec3 aim, Vec3 slash, double length,
                    CutTime tm, int slot, long seed, Vec3 trim) {
        VictoryBrush brush = ctx.brush();
        float life = 1f - tm.orphan();
        double halfLen = length * 0.5 * RiftLook.easeOut(RiftLook.span(tm.age(), 0, 1.4));
        Vec3 nrm = RiftLook.facing(slash, aim, ctx.camera());
        double width = 0.062 * RiftLook.easeOut(RiftLook.span(tm.age(), 0.3, 2.4));

        // ── broken rift: the lens flares wide, pinches out and the cut stretches ──
        double broken = tm.isBroken() ? tm.broken() : -1;
        float arrived = 0f;
        double jawScale = 1.0;
        if (broken >= 0) {
            arrived = RiftLook.envelope(broken, 7.0, 0.8, 5.0);
            // Width swells up to 1.7 times as arrived peaks, and the span factor then takes it
            // down to nothing.
            width *= (1 + 0.7 * arrived)
                    * (1f - RiftLook.span(broken, 1.5, 3.5));    // flare, then pinch out
            // Stretches the chord up to 1.3 times its length, moving lo and hi apart after the
            // break.
            jawScale = 1 + 0.3 * RiftLook.easeOut(RiftLook.span(broken, 0.0, 5.0));
            life *= (1f - RiftLook.span(broken, 4.0, 5.0));
        }
        // Skipped once orphaning or the break has faded the cut out.
        if (life <= 0.01f) return;
        Vec3 lo = aim.m_82546_(slash.m_82490_(halfLen * jawScale));
        Vec3 hi = aim.m_82549_(slash.m_82490_(halfLen * jawScale));

        // lens outline along the cut
        int P = 13;
        Vec3[] eL = new Vec3[P], eR = new Vec3[P];
        // 13 outline points per lip; RiftPortal.profile scales the half-width along the chord. The
        // 0.01 floor keeps the outline from collapsing onto the chord while the lens is still
        // closed.
        for (int i = 0; i < P; i++) {
            double t = i / (P - 1.0);
            double w = RiftPortal.profile(t) * Math.max(width, 0.01);
            eL[i] = lo.m_165921_(hi, t).m_82549_(nrm.m_82490_(w));
            eR[i] = lo.m_165921_(hi, t).m_82546_(nrm.m_82490_(w));
        }

        // Only a lens wider than 0.002 opens the portal view and gets its fill, streaks, passing
        // creatures and the scale-row dimming below.
        if (width > 0.002) {
            // the lens opens a view into the rift
            ctx.portal().lens(lo, hi, nrm, width, 12);
            float alpha = 0.62f * life;
            brush.band(brush.matter, eL, eR, P,
                    RiftLook.fill(P, DROWN), RiftLook.fill(P, alpha),
                    RiftLook.fill(P, DROWN), RiftLook.fill(P, alpha));
            // cyan streaks drifting along inside the lens
            Vec3 chord = hi.m_82546_(lo);
            for (int i = 0; i < 3; i++) {
                // Each streak drifts along the chord at its own rate (0.006, 0.010, 0.014 per unit
                // of now) from a hashed start. Outside 0.12 to 0.88 it is skipped. fa is a sine
                // arch that is zero at both window edges and 1 at f = 0.5. The second hash shifts
                // it across the lens by up to a quarter of the local width.
                double f = (RiftLook.hash(seed, slot * 7 + i) + ctx.now() * (0.006 + 0.004 * i)) % 1.0;
                if (f < 0.12 || f > 0.88) continue;
                double w = RiftPortal.profile(f) * width;
                Vec3 p0 = lo.m_82549_(chord.m_82490_(f))
                        .m_82549_(nrm.m_82490_(w * (RiftLook.hash(seed, slot * 7 + i + 3) * 0.5 - 0.25)));
                float fa = (float) Math.sin(Math.PI * (f - 0.12) / 0.76) * life;
                brush.line(brush.glow, p0.m_82546_(chord.m_82490_(0.045)),
                        p0.m_82549_(chord.m_82490_(0.045)), w * 0.35, w * 0.05,
                        CYAN, 0.75f * fa, CYAN, 0f);
            }
            // occasional creatures passing along the lens
            passing(brush, ctx, lo, hi, nrm, width, tm.age(), slot, seed, life);
        }
        // ── dark drips hanging from the lower lip ──
        Vec3 inward = nrm.f_82480_ < 0 ? nrm : nrm.m_82490_(-1);
        // inward is whichever of plus or minus nrm points down; a normal with zero y takes the
        // negated one. Three drips hang at 25% to 75% along the chord from that lip. Their length,
        // 0.05 to 0.12, grows with age and pulses between 80% and 100%.
        for (int i = 0; i < 3; i++) {
            double f = 0.25 + 0.5 * RiftLook.hash(seed, slot * 11 + i);
            double w = RiftPortal.profile(f) * Math.max(width, 0.01);
            double pulse = 0.5 + 0.5 * Math.sin(ctx.now() * 0.12 + i * 2.1 + slot);
            double sink = (0.05 + 0.07 * RiftLook.hash(seed, slot * 11 + i + 5))
                    * RiftLook.easeOut(RiftLook.span(tm.age(), 1.0, 6.0)) * (0.8 + 0.2 * pulse);
            Vec3 base = lo.m_165921_(hi, f).m_82549_(inward.m_82490_(w));
            Vec3 tip = base.m_82520_(0, -sink, 0);
            brush.line(brush.matter, base, tip, 0.018, 0.009, ABYSS, 0.9f * life,
                    ABYSS, 0.9f * life);
            brush.sprite(brush.matter, tip, 0.016, ABYSS, 0.95f * life);
            brush.sprite(brush.glow, tip, 0.01, EYE, 0.8f * life);
        }
        // flickering lip lines, dimmed where a scale shoal covers the lip
        float[] lineW = new float[P];
        // lineW is the opacity array for the lip ribbons. The flicker keeps it between 0.65 and
        // 0.95 of life.
        double flick = Math.sin(ctx.now() * 0.7 + slot) * 0.15;
        // Only computed while the lens is open; null means the lips are not dimmed.
        double[] row = width > 0.002 ? scalesSpan(tm.age(), slot, seed) : null;
        for (int i = 0; i < P; i++) {
            lineW[i] = life * (0.8f + (float) flick * (float) Math.sin(i * 0.75 + ctx.now() * 0.8));
            double t = i / (P - 1.0);
            // Dims lip points inside the shoal's span, padded by 0.04 on each side, to 20% so the
            // chevrons read over the lip.
            if (row != null && t >= row[0] - 0.04 && t <= row[1] + 0.04) {
                lineW[i] *= 0.20f;
            }
        }
        brush.ribbon(brush.glow, eL, P, RiftLook.fill(P, 0.012f), lineW,
                RiftLook.fill(P, ICE));
        brush.ribbon(brush.glow, eR, P, RiftLook.fill(P, 0.012f), lineW,
                RiftLook.fill(P, ICE));
        // Soft glow along the chord that brightens with arrived during a break.
        brush.line(brush.glow, lo, hi, 0.17, TIDE, 0.15f * life + 0.35f * arrived);
        brush.line(brush.glow, lo, hi, 0.05, CYAN, 0.10f * life + 0.20f * arrived);
        // birth glint at the aim point
        float flash = 1f - RiftLook.span(tm.age(), 0, 2.5);
        // Birth glint at the aim point, fading over the cut's first seconds, with a hashed
        // rotation per slot.
        if (flash > 0) {
            brush.glint(brush.glow, aim, 0.38, 4, RiftLook.hash(seed, slot) * Math.PI,
                    EYE, 0.7f * flash * life);
        }
        // drops falling from the lower lip while the cut is intact
        if (broken < 0) {
            // One drop per cut cycles with tm.age() every 1 / 0.035, about 28.6 s, and falls only
            // during the first 60% of each cycle. It falls 0.8 fall^2 and fades. k is 3 to 9 of 13
            // outline points, away from the pinched ends.
            double t = (tm.age() * 0.035 + RiftLook.hash(seed, slot * 5)) % 1.0;
            if (t < 0.6) {
                double fall = t / 0.6;
                int k = 3 + (int) (RiftLook.hash(seed, slot * 9) * (P - 6));
                Vec3 p = eR[k].m_82520_(0, -0.8 * fall * fall, 0);
                brush.sprite(brush.matter, p, 0.028, ABYSS,
                        (float) ((1 - fall) * 0.85 * life));
                brush.sprite(brush.glow, p, 0.012, CYAN,
                        (float) ((1 - fall) * 0.75 * life));
            }
        }

        if (broken >= 0) {
            // icy shards flying outward after the break
            float sailing = 1f - RiftLook.span(broken, 0.5, 7.0);
            for (int i = 0; i < 5; i++) {
                Vec3 seg = lo.m_165921_(hi, RiftLook.hash(seed, slot * 13 + i));
                Vec3 outward = RiftLook.scatter(seed, slot * 17 + i).m_82549_(nrm.m_82490_(0.6)).m_82541_();
                double reach = 0.3 + 1.3 * RiftLook.easeOut(RiftLook.span(broken, 0.5, 6.0));
                brush.line(brush.glow, seg.m_82549_(outward.m_82490_(reach * 0.6)),
                        seg.m_82549_(outward.m_82490_(reach)), 0.014, ICE,
                        0.75f * sailing * life);
            }
        }

        // motes scattered from the aim point, falling away
        if (broken >= 1.5) {
            // Four motes leave the aim point from 1.5 s after the break. They spread up to 0.8
            // out, sink 0.6 pull^2 and fade as pull grows.
            double r = broken - 1.5;
            for (int i = 0; i < 4; i++) {
                Vec3 spawn = RiftLook.scatter(seed, slot * 13 + i + 7);
                float pull = RiftLook.span(r, 0, 6.0);
                Vec3 m = aim.m_82549_(spawn.m_82490_(0.8 * RiftLook.easeOut(pull)))
                        .m_82520_(0, -0.6 * pull * pull, 0);
                brush.sprite(brush.matter, m, 0.035, ABYSS, (1 - pull) * 0.85f * life);
                brush.sprite(brush.glow, m, 0.013, CYAN, (1 - pull) * 0.70f * life);
            }
        }
    }

    /** Position along the lip of the passing shoal's head, or NaN if none passes. */
    private static double passHead(double t, int slot, long seed) {
        // Half the lips (by hash) never carry anything. Otherwise the pass starts 4 to 14 s into
        // the cut's age and lasts PASS. For a start of 9 s at t = 17, u = 8 and the head is at
        // 0.55.
        if (RiftLook.hash(seed, slot * 3 + 1) > 0.5) return Double.NaN; // not every lip carries a shoal
        double u = t - (4 + 10.0 * RiftLook.hash(seed, slot * 3 + 2));
        if (u < 0 || u > PASS) return Double.NaN;
        return -0.25 + 1.6 * u / PASS;
    }

    /** Span [lo, hi] along the lip covered by the scale shoal, or null when
     *  no shoal passes. */
    private static double[] scalesSpan(double t, int slot, long seed) {
        double head = passHead(t, slot, seed);
        // Also null for a lone swimmer, using the same hash test as passing, so only a shoal dims
        // the lip. Head 0.55 covers [0.10, 0.55]. A backward shoal mirrors this to [0.45, 0.90]. A
        // head at or below 0 gives hi <= lo and returns null.
        if (Double.isNaN(head) || RiftLook.hash(seed, slot * 3 + 5) < 0.34) return null;
        boolean fwd = RiftLook.hash(seed, slot * 3 + 4) < 0.5;
        double k = SCALE_STEP;
        double lo = Math.max(0, head - (SCALES - 1) * k), hi = Math.min(1, head);
        if (hi <= lo) return null;
        return fwd ? new double[]{lo, hi} : new double[]{1 - hi, 1 - lo};
    }

    private static void passing(VictoryBrush brush, Ctx ctx, Vec3 lo, Vec3 hi,
                                Vec3 nrm, double width, double t, int slot,
                                long seed, float life) {
        // Draws what passHead places on this lip. A lone swimmer (hash below 0.34) is a glowing
        // streak with a dark cross-fin. Otherwise a shoal of SCALES dark chevrons follows the
        // head. Backward motion mirrors positions as 1 - x.
        double head = passHead(t, slot, seed);
        if (Double.isNaN(head)) return;
        boolean lone = RiftLook.hash(seed, slot * 3 + 5) < 0.34;
        boolean forward = RiftLook.hash(seed, slot * 3 + 4) < 0.5;
        Vec3 chord = hi.m_82546_(lo);
        if (lone) {
            // a single glowing swimmer: halo, body, fins and an eye glint
            double sf = forward ? head : 1 - head;
            // The swimmer is shown only between 0.08 and 0.92. ride is a sine arch over that
            // window, so it fades at both ends instead of popping.
            if (sf <= 0.08 || sf >= 0.92) return;
            double wf = RiftPortal.profile(sf) * width;
            Vec3 o = lo.m_82549_(chord.m_82490_(sf));
            float ride = (float) Math.sin(Math.PI * Mth.m_14008_((sf - 0.08) / 0.84, 0.0, 1.0)) * life;
            Vec3 ax = chord.m_82541_();
            brush.sprite(brush.glow, o, wf * 5.0, CYAN, 0.4f * ride);   // aura
            brush.line(brush.glow, o.m_82546_(ax.m_82490_(wf * 2.6)),
                    o.m_82549_(ax.m_82490_(wf * 2.6)), wf * 0.9, EYE, 0.95f * ride);
            brush.line(brush.matter, o.m_82546_(nrm.m_82490_(wf * 1.1)),
                    o.m_82549_(nrm.m_82490_(wf * 1.1)), wf * 0.18, ABYSS, 0.95f * ride);
            brush.sprite(brush.glow, o.m_82549_(ax.m_82490_(wf * 0.9)), wf * 0.35,
                    0xFFFFFF, 0.8f * ride);
            return;
        }
        // a shoal of seven scales: dark chevrons
        Vec3 along = chord.m_82541_().m_82490_(forward ? 1 : -1);
        for (int i = 0; i < SCALES; i++) {
            // Scale i trails the head by i * SCALE_STEP. Scales outside 0.04 to 0.96 are skipped,
            // so the shoal appears and leaves one chevron at a time.
            double sf = head - i * SCALE_STEP;
            double scF = forward ? sf : 1 - sf;
            if (scF <= 0.04 || scF >= 0.96) continue;
            double wf = RiftPortal.profile(scF) * width * 1.35;
            Vec3 o = lo.m_82549_(chord.m_82490_(scF));
            Vec3 tipF = o.m_82549_(along.m_82490_(0.06));
            Vec3 wingL = o.m_82546_(along.m_82490_(0.04)).m_82549_(nrm.m_82490_(wf));
            Vec3 wingR = o.m_82546_(along.m_82490_(0.04)).m_82546_(nrm.m_82490_(wf));
            // Each chevron has its tip 0.06 ahead along the travel direction and its wings 0.04
            // behind. Its rim fades toward the back of the shoal; the last scale keeps 1/7.
            float fade = 1f - i / (float) SCALES;
            brush.tri(brush.matter, tipF, HIDE, 0.85f * life,
                    wingL, HIDE, 0.85f * life, wingR, HIDE, 0.85f * life);
            // travelling glint along the scale edges
            float glint = (float) Math.pow(Math.max(0, Math.sin(i * 0.9 - ctx.now() * 0.35)), 4);
            brush.line(brush.glow, wingL, tipF, 0.006, SILVER,
                    (0.25f + 0.55f * glint) * fade * life);
            brush.line(brush.glow, wingR, tipF, 0.006, SILVER,
                    (0.25f + 0.55f * glint) * fade * life);
        }
    }

    /**
     * Drawn per segment between samples i and i + 1. Segments where both alphas are 0.02 or less
     * are skipped. The portal quad and the drowned band reach from the tip toward the base by
     * sinkTo times the local alpha, so faded parts of the trail get a thinner band.
     */
    @Override
    public void trail(Ctx ctx, Vec3[] base, Vec3[] tip, float[] alpha, int count,
                      boolean brassOnly, long seed) {
        VictoryBrush brush = ctx.brush();
        // how far the drowned band reaches from the tip toward the base
        double sinkTo = brassOnly ? 0.28 : 0.18;
        for (int i = 0; i < count - 1; i++) {
            float aHere = alpha[i], aNext = alpha[i + 1];
            if (aHere <= 0.02f && aNext <= 0.02f) continue;
            Vec3 ta = tip[i].m_165921_(base[i], sinkTo * aHere);
            Vec3 tb = tip[i + 1].m_165921_(base[i + 1], sinkTo * aNext);
            // The same tip-side quad opens a portal view, so the dark band lies over it.
            ctx.portal().quad(tip[i], tip[i + 1], tb, ta);
            // drowned band along the tip edge
            brush.quad(brush.matter, tip[i], DROWN, 0.6f * aHere,
                    tip[i + 1], DROWN, 0.6f * aNext, tb, DROWN,
                    0.6f * aNext, ta, DROWN, 0.6f * aHere);
            // tide glow fading from the tip toward the base
            brush.quad(brush.glow, base[i], TIDE, 0f,
                    base[i + 1], TIDE, 0f, tip[i + 1], TIDE, 0.20f * aNext,
                    tip[i], TIDE, 0.20f * aHere);
        }
        float[] w = new float[count];
        // Tip ribbon width grows with alpha from 0.005 to 0.027.
        for (int i = 0; i < count; i++) w[i] = 0.022f * alpha[i] + 0.005f;
        // pale edge along the tip
        brush.ribbon(brush.glow, tip, count, w, alpha,
                RiftLook.fill(count, ICE));
        // cyan threads reaching back into the band
        for (int i = 3; i < count; i += 3) {
            // Every third sample with enough alpha sends a thread back to a point two samples
            // earlier, 12% of the way toward the base.
            if (alpha[i] < 0.15f) continue;
            Vec3 drift = tip[i - 2].m_165921_(base[i - 2], 0.12);
            brush.line(brush.glow, tip[i], drift, 0.006, CYAN, 0.45f * alpha[i]);
        }
        // drowned motes
        for (int i = 2; i < count; i += 6) {
            // Every sixth sample from index 2 drops a mote below the tip; lower alpha sinks it
            // further, up to 0.25.
            if (alpha[i] < 0.1f) continue;
            Vec3 p = tip[i].m_82520_(0, -0.25 * (1 - alpha[i]), 0);
            brush.sprite(brush.matter, p, 0.028, ABYSS, 0.7f * alpha[i]);
        }
        // The brass-only trail gets an extra glow and glint at its last sample.
        if (brassOnly && alpha[count - 1] > 0.1f) {
            brush.sprite(brush.glow, tip[count - 1], 0.12, CYAN,
                    0.35f * alpha[count - 1]);
            brush.glint(brush.glow, tip[count - 1], 0.35, 4, 0, EYE,
                    0.6f * alpha[count - 1]);
        }
    }

    /**
     * Draws two jaws that close on the point from above and below, then a dark boil, a spray ring
     * and flung droplets after 2.2 s. Everything fades out through life.
     */
    @Override
    public void hit(Ctx ctx, Vec3 point, int cutCount, double age,
                    boolean sky, long seed) {
        VictoryBrush brush = ctx.brush();
        float life = 1f - RiftLook.span(age, 4.0, 8.0);
        if (life <= 0f) return;
        Vec3[] cam = brush.billboard(point);
        Vec3 right = cam[0], up = cam[1];
        // the jaws snap shut from above and below
        float snap = RiftLook.smooth(RiftLook.span(age, 0.0, 2.2));
        // Jaw size grows with the cut count, capped at 10 cuts: 4 cuts give 0.95, and 10 or more
        // give 1.10.
        double size = 0.85 + 0.25 * Math.min(cutCount, 10) / 10.0;
        // The gap between the jaws shrinks from 0.75 size + 0.02 to 0.02 as snap reaches 1.
        double spread = size * (1 - snap) * 0.75 + 0.02;
        float clos = life * (1f - RiftLook.span(age, 3.0, 3.0));
        // soft tide glow behind the jaws
        brush.sprite(brush.glow, point, size * (0.5 + 0.6 * (1 - snap)),
                TIDE, 0.22f * clos);
        // The upper jaw gets dir pointing down and the lower gets up, so each jaw's fangs point
        // toward the other. swap offsets the fang rows.
        jaw(brush, point.m_82549_(up.m_82490_(spread)), right, up.m_82490_(-1), size, clos, 0); // upper
        jaw(brush, point.m_82546_(up.m_82490_(spread)), right, up, size, clos, 1);      // lower

        // The rest only starts once the jaws have closed.
        if (age < 2.2) return;
        // ── after the snap ──
        double g = age - 2.2;
        // dark boil and a fading glint at the point
        brush.sprite(brush.matter, point, 0.30 + 0.9 * RiftLook.easeOut(RiftLook.span(g, 0, 5)),
                ABYSS, 0.7f * (1f - RiftLook.span(g, 0, 6)));
        brush.glint(brush.glow, point, 0.7 * (1f - RiftLook.span(g, 0, 4)),
                4, Math.PI / 4, EYE, 0.8f * life);
        // spray ring expanding below the point
        Vec3 sprayCtr = point.m_82520_(0, -0.85, 0);
        // Spray ring 0.85 below the point, as if on the water beneath it.
        brush.groundCircle(brush.glow, sprayCtr,
                0.4 + 1.6 * RiftLook.easeOut(RiftLook.span(g, 0, 7)), 0.03,
                SILVER, 0.5f * (1f - RiftLook.span(g, 0, 7)));
        // droplets flung outward in a ballistic arc
        for (int i = 0; i < 6; i++) {
            Vec3 dir = RiftLook.scatter(seed, i);
            float t = RiftLook.span(g, 0, 7);
            // Height 0.9t - 1.4t^2 peaks near t = 0.32 at about 0.14, then ends 0.5 below the
            // point at t = 1, while the drop drifts 0.8 outward.
            Vec3 shard = point.m_82520_(
                    dir.f_82479_ * 0.8 * t,
                    0.9 * t - 1.4 * t * t,   // ballistic arc
                    dir.f_82481_ * 0.8 * t);
            brush.sprite(brush.matter, shard, 0.04, ABYSS, (1 - t) * 0.85f * life);
            brush.sprite(brush.glow, shard, 0.014, CYAN, (1 - t) * 0.7f * life);
        }
    }

    /** One serrated jaw band plus a row of fangs. */
    private static void jaw(VictoryBrush brush, Vec3 base, Vec3 right, Vec3 dir,
                               double size, float alpha, int swap) {
        // Builds a 13-point inner edge bowed away from the opposing jaw by 0.18 size at the
        // centre. The back edge lies a further 0.12 size + 0.01 beyond it. Both edges narrow
        // toward the ends through 1 - u^2.
        if (alpha <= 0.01f) return;
        int T = 13;
        Vec3[] in = new Vec3[T];
        for (int i = 0; i < T; i++) {
            double u = i / (T - 1.0) * 2 - 1;
            in[i] = base.m_82549_(right.m_82490_(u * size))
                    .m_82546_(dir.m_82490_((1 - u * u) * size * 0.18));
        }
        // back edge of the jaw
        Vec3[] back = new Vec3[T];
        float[] toothW = new float[T];
        float[] toothA = new float[T];
        for (int i = 0; i < T; i++) {
            double u = i / (T - 1.0) * 2 - 1;
            double tooth = (1 - u * u) * size * 0.12 + 0.01;
            back[i] = in[i].m_82546_(dir.m_82490_(tooth));
            toothW[i] = (float) (0.004 + 0.008 * (1 - u * u));
            toothA[i] = (float) (0.7 * alpha * (1 - u * u * 0.7));
        }
        brush.band(brush.matter, back, in, T,
                RiftLook.fill(T, HIDE), RiftLook.fill(T, 0.9f * alpha),
                RiftLook.fill(T, ABYSS), RiftLook.fill(T, 0.9f * alpha));
        // pale line along the back edge
        brush.ribbon(brush.glow, back, T, toothW, toothA,
                RiftLook.fill(T, ICE));
        // five fangs, offset between the two jaws
        for (int i = 0; i < 5; i++) {
            // swap 0 puts fangs at u = -0.8, -0.4, 0, 0.4, 0.8. swap 1 shifts them to -0.6, -0.2,
            // 0.2, 0.6, 1.0, and the last is skipped, so the lower jaw has four interleaved fangs.
            double u = -0.8 + 0.4 * i + (swap == 0 ? 0 : 0.2);
            if (u > 0.85) continue;
            double curl = 0.05 * size;
            // Fangs shorten toward the sides: 0.30 size at the centre and 0.192 size at u = 0.8.
            double fang = 0.30 * size * (1 - Math.abs(u) * 0.45);
            Vec3 tp = base.m_82549_(right.m_82490_(u * size))
                    .m_82546_(dir.m_82490_((1 - u * u) * size * 0.18));
            Vec3 tip0 = tp.m_82546_(right.m_82490_(curl));
            Vec3 tip1 = tp.m_82549_(right.m_82490_(curl));
            Vec3 apex = tp.m_82549_(dir.m_82490_(fang));
            brush.tri(brush.matter, tip0, HIDE, 0.92f * alpha,
                    tip1, HIDE, 0.92f * alpha, apex, ABYSS, 0.92f * alpha);
            // pale rim on one tooth edge, steel on the other
            brush.line(brush.glow, tip0, apex, 0.005, ICE, 0.45f * alpha);
            brush.line(brush.glow, tip1, apex, 0.005, STEEL, 0.30f * alpha);
            brush.sprite(brush.glow, apex, 0.020, EYE, 0.5f * alpha);
        }
    }

    /**
     * Draws the world-scale resolve. A ring sized by health fades in, then a dragon leaps along
     * path around it, leaving a wake and a splash where it leaves the floor and another where it
     * dives back. Nothing is drawn after 24 s of lockAge.
     */
    @Override
    public void resolve(Ctx ctx, Vec3 target, double health, double lockAge,
                        boolean surging, long seed) {
        VictoryBrush brush = ctx.brush();
        if (lockAge > 24) return;
        // world-scale ring around the mark — grows with its health
        double R = Math.max(3.2, health * 0.55);
        Vec3 floor = target.m_82520_(0, 0.04, 0);
        // fade in over 2 s, fade out 17-24 s
        float ringA = RiftLook.easeOut(RiftLook.span(lockAge, 0, 2))
                * (1 - RiftLook.span(lockAge, 17, 7));
        brush.disc(brush.matter, floor, X, Z, R * 1.35, ABYSS, 0.7f * ringA,
                DEEP, 0f);
        brush.groundCircle(brush.glow, floor.m_82520_(0, 0.01, 0), R * 1.35, 0.03,
                SILVER, 0.4f * ringA);
        // three expanding echo rings
        for (int e = 0; e < 3; e++) {
            // Three echo rings start at 0, 2.5 and 5 s. Each expands and fades and is skipped
            // outside its own span.
            float et = RiftLook.span(lockAge, e * 2.5, 10);
            if (et <= 0f || et >= 1f) continue;
            brush.groundCircle(brush.glow, floor.m_82520_(0, 0.012, 0),
                    R * 1.35 * RiftLook.easeOut(et), 0.025, TIDE,
                    0.4f * (1 - et) * ringA);
        }
        // the dragon leaps along the path from a random bearing
        double from = RiftLook.hash(seed, 3) * (float) (Math.PI * 2);
        // prog reaches 1, the end of the leap, when lockAge = RISE / 1.35, about 16.3 s.
        double prog = 1.35 * lockAge / RISE;
        int N = 48;
        Vec3[] spine = new Vec3[N];
        for (int i = 0; i < N; i++) {
            // Points trail the head by up to BODY in progress. Early on they fall below 0 and path
            // extends them straight down, so the body rises out of the floor.
            spine[i] = path(floor, R, from, prog - BODY * i / (N - 1.0));
        }
        // The body fades out as prog passes 1.3, once it has sunk below the floor.
        float dimmed = 1f - RiftLook.span(prog, 1.3, 0.05);
        // Body width follows R / 4.5, limited to 0.9 to 1.5; R = 5.5 gives about 1.22.
        dragon(brush, ctx.camera(), spine, N, Mth.m_14008_(R / 4.5, 0.9, 1.5), dimmed, ctx.now(), false,
                1f);
        // dark wake behind the tail
        for (int i = 0; i < 16; i++) {
            // Sixteen wake sprites follow the tail in 0.02 steps of progress, growing and fading.
            // Every third also throws a cyan mote.
            double tt = prog - BODY - 0.02 * i;
            if (tt < 0 || tt > 1) continue;
            Vec3 p = path(floor, R, from, tt);
            float fade = 1f - i / 16f;
            brush.sprite(brush.matter, p, 0.35 + 0.04 * i, ABYSS,
                    0.22f * fade * dimmed);
            if (i % 3 == 0) {
                brush.sprite(brush.glow,
                        p.m_82549_(RiftLook.scatter(seed, i).m_82490_(0.3)), 0.020, CYAN,
                        0.6f * fade * dimmed);
            }
        }
        // splashes where the path leaves and re-enters the floor
        splash(brush, ground(path(floor, R, from, 0.0), floor), lockAge, seed);
        // This offset is RISE / 1.35, the lockAge at which prog reaches 1, so the second splash
        // starts when the head dives back in. seed + 7 gives it different droplets.
        splash(brush, ground(path(floor, R, from, 1.0), floor),
                lockAge - 16.296296296296294, seed + 7);
    }

    /** Projects a path point onto the floor plane. */
    private static Vec3 ground(Vec3 path, Vec3 floor) {
        // Keeps the horizontal position and sets the height 0.02 above the floor, so splashes and
        // the burst pool lie flat where the path crosses.
        return new Vec3(path.f_82479_, floor.f_82480_ + 0.02, path.f_82481_);
    }

    /** Leap path at progress u: spirals around the centre while rising then
     *  diving; outside [0,1] it continues straight down. */
    private static Vec3 path(Vec3 c, double R, double from, double u) {
        // Beyond [0,1] the path runs vertically at 25 units per unit of progress: below the start
        // point for u < 0 and below the end point for u > 1.
        if (u < 0) return path(c, R, from, 0).m_82520_(0, u * 25.0, 0);
        if (u > 1) return path(c, R, from, 1).m_82520_(0, -(u - 1) * 25.0, 0);
        // The bearing sweeps 2.7 pi, 1.35 turns. The radius fraction grows from 0.35 to 1 over the
        // first 18% and holds. Over the last 22% it falls back to 0.4, so the leap starts and ends
        // near the centre.
        double bearing = from + u * Math.PI * 2.7;
        double edge = u < 0.18 ? 0.35 + 0.65 * RiftLook.smooth((float) (u / 0.18))
                : u > 0.78 ? 1 - 0.6 * RiftLook.smooth((float) ((u - 0.78) / 0.22)) : 1;
        // Height rises on a sine from -2.2 at u = 0 to 4.8 at u = 0.5. It then falls through
        // easeIn, ending 3.0 below the floor if easeIn reaches 1. The added 0.35 sin(9 pi u)
        // undulates the path and is zero at both ends.
        double lift = u < 0.5
                ? -2.2 + 7.0 * Math.sin(Math.PI / 2 * u / 0.5)
                : 4.8 - 7.8 * VictoryBrush.easeIn((float) ((u - 0.5) / 0.5));
        lift += 0.35 * Math.sin(u * Math.PI * 9.0);
        return c.m_82520_(Math.cos(bearing) * (R * edge), lift,
                Math.sin(bearing) * (R * edge));
    }

    /** Splash where the dragon breaks the surface: two rings and flung droplets. */
    private static void splash(VictoryBrush brush, Vec3 at, double age, long seed) {
        // Active for 10 s after its start; negative ages, as for the delayed second splash, draw
        // nothing.
        if (age < 0 || age > 10) return;
        float k = 1f - RiftLook.span(age, 0, 10);
        brush.groundCircle(brush.glow, at, 0.3 + 2.0 * RiftLook.easeOut(RiftLook.span(age, 0, 8)), 0.04,
                SILVER, 0.6f * k);
        brush.groundCircle(brush.glow, at, 0.2 + 1.2 * RiftLook.easeOut(RiftLook.span(age, 0, 6)), 0.025,
                TIDE, 0.5f * k);
        for (int i = 0; i < 12; i++) {
            Vec3 d = RiftLook.scatter(seed, i + 50);
            double u = age / 10.0;
            // With u = age / 10, a droplet with no vertical scatter rises 2.4u - 4.5u^2 and is
            // back at the surface at u of about 0.53. Droplets below the surface are skipped
            // rather than drawn under the water.
            Vec3 s = at.m_82520_(d.f_82479_ * 1.6 * u,
                    (0.8 + 0.6 * Math.abs(d.f_82480_)) * 3.0 * u - 4.5 * u * u,
                    d.f_82481_ * 1.6 * u);
            if (s.f_82480_ < at.f_82480_) continue;
            brush.sprite(brush.matter, s, 0.05, ABYSS, 0.85f * k);
            brush.sprite(brush.glow, s, 0.016, CYAN, 0.7f * k);
        }
    }

    /**
     * The sea dragon along a world-space spine: a tapering two-tone body with
     * back fins and edge seams, a crested head with an eye, and two whiskers
     * trailing from the crests. With {@code ground} the body lies flat,
     * otherwise it faces the camera.
     */
    static void dragon(VictoryBrush brush, Vec3 cam, Vec3[] spine, int N,
                             double w, float alpha, double now, boolean ground,
                             float swell) {
        // Fewer than four points, or near-zero alpha, draws nothing. For each point the tangent
        // comes from the neighbouring points, pointing toward the head. Its cross product with UP
        // (flat) or with the camera direction gives the side normal, flipped when needed to agree
        // with the previous point so the body does not twist.
        if (N < 4 || alpha <= 0.01f) return;
        Vec3[] off = new Vec3[N];
        double[] wd = new double[N];
        double keel = 0;
        for (int i = 0; i < N; i++) {
            Vec3 tgt = spine[Math.max(0, i - 1)].m_82546_(spine[Math.min(N - 1, i + 1)]);
            Vec3 t = tgt.m_82556_() < 1e-8 ? X : tgt.m_82541_();
            Vec3 n = ground
                    ? t.m_82537_(UP)
                    : t.m_82537_(cam.m_82546_(spine[i]));
            n = n.m_82556_() < 1e-8 ? RiftLook.perpendicular(t) : n.m_82541_();
            if (i > 0 && n.m_82526_(off[i - 1]) < 0) n = n.m_82490_(-1);
            off[i] = n;
            // The normals' vertical components are summed here, and the camera-facing body uses
            // the sign of that sum below.
            keel += n.f_82480_;
            double u0 = i / (N - 1.0);
            // Width is 0.36 w at the head, widens to 0.64 w at u = 0.1, then tapers to 0.02 w at
            // the tail; u = 0.55 gives about 0.375 w.
            wd[i] = w * (u0 < 0.1 ? 0.36 + 0.28 * (u0 / 0.1)
                    : 0.64 * Math.pow(1 - (u0 - 0.1) / 0.9, 0.85) + 0.02);
        }
        // body side chosen once for the whole spine
        double sign = ground || keel >= 0 ? 1 : -1;
        Vec3[] L = new Vec3[N], R = new Vec3[N];
        for (int i = 0; i < N; i++) {
            L[i] = spine[i].m_82549_(off[i].m_82490_(wd[i] * sign));
            R[i] = spine[i].m_82546_(off[i].m_82490_(wd[i] * sign));
        }
        // solid body bands
        float[] alphaL = RiftLook.fill(N, (ground ? 0.60f : 0.94f) * alpha);
        // Two bands make the two tones: HIDE from L to the spine, and HIDE fading to DEEP from the
        // spine to R.
        brush.band(brush.matter, L, spine, N,
                RiftLook.fill(N, HIDE), alphaL, RiftLook.fill(N, HIDE), alphaL);
        brush.band(brush.matter, spine, R, N,
                RiftLook.fill(N, HIDE), alphaL, RiftLook.fill(N, DEEP), alphaL);
        // back fins
        for (int i = 4; i < N - 4; i += 3) {
            double u = i / (N - 1.0);
            Vec3 o = off[i].m_82490_(sign);
            Vec3 fwd = spine[i + 2].m_82546_(spine[i]).m_82541_();
            double memb = w * 0.34 * (1 - u * 0.8);
            Vec3 tipW = L[i].m_82549_(o.m_82490_(memb)).m_82549_(fwd.m_82490_(memb * 0.9));
            brush.tri(brush.matter, L[i], HIDE, alphaL[i],
                    tipW, HIDE, alphaL[i],
                    L[i + 2], HIDE, alphaL[i]);
            brush.line(brush.glow, L[i], tipW, 0.012 * w, 0.002, SILVER,
                    0.55f * alpha, SILVER, 0.05f * alpha);
        }
        // edge seams: silver on one side, steel on the other
        float[] bandW = new float[N];
        float[] bandA = new float[N];
        float[] finA = new float[N];
        for (int i = 0; i < N; i++) {
            double u = i / (N - 1.0);
            bandW[i] = (float) (0.020 * w + 0.008);
            bandA[i] = (float) (alpha * 0.75 * (1 - u * 0.5));
            finA[i] = (float) (alpha * 0.35 * (1 - u));
        }
        // The silver L seam fades from 0.75 to 0.375 of alpha. The steel R seam fades from 0.35 to
        // nothing at the tail.
        brush.ribbon(brush.glow, L, N, bandW, bandA, RiftLook.fill(N, SILVER));
        brush.ribbon(brush.glow, R, N, bandW, finA, RiftLook.fill(N, STEEL));
        // tide glow down the spine when lying on the ground
        if (ground) {
            float[] flameW = new float[N];
            float[] flameA = new float[N];
            for (int i = 0; i < N; i++) {
                // On the ground, a tide-coloured core 30% of the local width runs down the spine
                // and fades toward the tail.
                flameW[i] = (float) (wd[i] * 0.30);
                flameA[i] = (float) (alpha * 0.5 * (1 - i / (N - 1.0) * 0.7));
            }
            brush.ribbon(brush.glow, spine, N, flameW, flameA,
                    RiftLook.fill(N, TIDE));
        }
        // chevron scales with a pulse running down the body
        for (int i = 2; i < N - 2; i += 2) {
            double u = i / (N - 1.0);
            // Each chevron runs from the point ahead to both sides 70% out at the point behind,
            // making a V that opens toward the tail. chase is a sharpened sine crest that moves
            // along the body as now increases. Where it passes, the chevron brightens and turns
            // EYE once chase exceeds 0.3.
            float chase = (float) Math.pow(Math.max(0, Math.sin(u * 18 - now * 0.5)), 6);
            float hip = alpha * (0.16f + 0.7f * chase) * (float) (1 - u * 0.6);
            Vec3 mouth = spine[i - 1];
            Vec3 thL = spine[i + 1].m_82549_(off[i + 1].m_82490_(wd[i + 1] * 0.70));
            Vec3 thR = spine[i + 1].m_82546_(off[i + 1].m_82490_(wd[i + 1] * 0.70));
            int seam = chase > 0.3f ? EYE : SILVER;
            brush.line(brush.glow, mouth, thL, 0.011 * w, seam, hip);
            brush.line(brush.glow, mouth, thR, 0.011 * w, seam, hip);
        }
        // head at the spine origin: two crest plates, two swept seams and an eye
        Vec3 root = spine[0];
        Vec3 headOffset = spine[0].m_82546_(spine[Math.min(2, N - 1)]);
        // The head points from spine[2] toward spine[0], with X as the fallback if they coincide.
        // Head size bx is 1.4 w.
        Vec3 headDir = headOffset.m_82556_() < 1e-8 ? X : headOffset.m_82541_();
        Vec3 un = off[0].m_82490_(sign);
        double bx = w * 1.4; // head size
        Vec3 fore = root.m_82549_(headDir.m_82490_(bx * 0.85));
        Vec3 bU = root.m_82549_(headDir.m_82490_(bx * 0.25)).m_82549_(un.m_82490_(bx * 0.34));
        Vec3 bD = root.m_82549_(headDir.m_82490_(bx * 0.25)).m_82546_(un.m_82490_(bx * 0.30));
        Vec3 mid = root.m_82546_(headDir.m_82490_(bx * 0.20));
        Vec3 mU = mid.m_82549_(un.m_82490_(bx * 0.32));
        Vec3 mD = mid.m_82546_(un.m_82490_(bx * 0.28));
        float bF = (ground ? 0.6f : 0.96f) * alpha;
        // The upper plate is all HIDE; the lower one shades into DEEP at mD and bD.
        brush.quad(brush.matter, fore, HIDE, bF, bU, HIDE, bF,
                mU, HIDE, bF, mid, HIDE, bF);
        brush.quad(brush.matter, fore, HIDE, bF, mid, HIDE, bF,
                mD, DEEP, bF, bD, DEEP, bF);
        brush.line(brush.glow, fore, bU, 0.012 * bx, SILVER, 0.8f * alpha);
        brush.line(brush.glow, bU, mU, 0.012 * bx, SILVER, 0.7f * alpha);
        brush.line(brush.glow, fore, bD, 0.010 * bx, STEEL, 0.5f * alpha);
        // two seams swept back from the crown
        Vec3 trench = root.m_82549_(headDir.m_82490_(bx * 0.05)).m_82549_(un.m_82490_(bx * 0.26));
        brush.line(brush.glow, trench, trench.m_82546_(headDir.m_82490_(bx * 1.3))
                        .m_82549_(un.m_82490_(bx * 0.6)), bx * 0.04, 0.004, SILVER,
                0.95f * alpha, SILVER, 0.05f * alpha);
        Vec3 trench2 = root.m_82549_(headDir.m_82490_(-bx * 0.08)).m_82549_(un.m_82490_(bx * 0.20));
        brush.line(brush.glow, trench2, trench2.m_82546_(headDir.m_82490_(bx * 1.0))
                        .m_82549_(un.m_82490_(bx * 0.3)), bx * 0.03, 0.004, STEEL,
                0.75f * alpha, STEEL, 0f);
        // the eye
        Vec3 jewel = root.m_82549_(headDir.m_82490_(bx * 0.30))
                .m_82549_(un.m_82490_(bx * 0.12));
        // The eye glow scales with swell and with alpha, saturating once alpha reaches 0.625.
        float glow = swell * (0.4f + 0.6f * Math.min(1f, alpha * 1.6f));
        brush.sprite(brush.glow, jewel, bx * 0.24, CYAN, 0.35f * glow);
        brush.sprite(brush.glow, jewel, bx * 0.07, EYE, 0.95f * glow);
        brush.line(brush.glow, jewel.m_82546_(headDir.m_82490_(bx * 0.14)),
                jewel.m_82549_(headDir.m_82490_(bx * 0.14)), bx * 0.012, EYE, 0.8f * glow);

        // two whiskers trailing from the crests along the body
        for (int t = 0; t < 2; t++) {
            // Each whisker follows the first 12 spine points. It sits 0.18 bx plus a whipping
            // offset beyond the body edge, on opposite sides for the two whiskers, and fades along
            // its length.
            int K = Math.min(N, 12);
            Vec3[] seam = new Vec3[K];
            float[] sw = new float[K];
            float[] sa = new float[K];
            double sd = t == 0 ? 1 : -1;
            for (int i = 0; i < K; i++) {
                double whip = 0.12 * Math.sin(now * 0.3 + i * 0.7 + t * 2.0) * bx;
                seam[i] = spine[Math.min(N - 1, i)]
                        .m_82549_(off[Math.min(N - 1, i)]
                                .m_82490_(sign * sd * (wd[Math.min(N - 1, i)] + 0.18 * bx + whip)));
                sw[i] = (float) (0.010 * bx);
                sa[i] = (float) (alpha * 0.6 * (1 - (double) i / K));
            }
            // Replacing the first point with the plate corner attaches each whisker to its crest.
            seam[0] = t == 0 ? bU : bD; // the whisker starts at the crest tip
            brush.ribbon(brush.glow, seam, K, sw, sa,
                    RiftLook.fill(K, t == 0 ? SILVER : STEEL));
        }
    }

    /**
     * Answers true for this look; burst below replays resolve itself once its opening eye has
     * closed.
     */
    @Override public boolean resolveYieldsToBurst() { return true; }

    @Override
    public void burst(Ctx ctx, Vec3 target, Vec3 finisher, double health,
                      double age, List<Vec3> healAnchors, long seed) {
        VictoryBrush brush = ctx.brush();
        // Uses the same R, lift and hash(seed, 3) bearing as resolve, so ground0 is exactly where
        // the leap leaves the floor and its first splash lands.
        double R = Math.max(3.2, health * 0.55);
        Vec3 ctr = target.m_82520_(0, 0.04, 0);
        double base = RiftLook.hash(seed, 3) * (float) (Math.PI * 2);
        Vec3 ground0 = ground(path(ctr, R, base, 0), ctr);
        Vec3 ringDir = new Vec3(ground0.f_82479_ - ctr.f_82479_, 0, ground0.f_82481_ - ctr.f_82481_);
        // n is the horizontal direction tangent to the ring at ground0, and e2 is perpendicular to
        // it on the ground. The eye therefore lies flat with its span along the ring.
        Vec3 n = ringDir.m_82556_() < 1e-6 ? X : ringDir.m_82541_().m_82537_(UP).m_82541_();
        Vec3 e2 = n.m_82537_(UP).m_82541_();

        // ── before the burst: a dark pool with an opening eye where the
        // dragon will leap from ─────────────────────────────────────────────
        if (age < 0) {
            // For negative age, the pool and eye ramp up through prep over the 8 s before the
            // burst.
            float prep = RiftLook.span(age, -8, 8);
            brush.disc(brush.matter, ground0, X, Z, 2.6, ABYSS, 0.85f * prep,
                    DEEP, 0f);
            brush.groundCircle(brush.glow, ground0.m_82520_(0, 0.01, 0), 2.6 * (0.6 + 0.4 * prep),
                    0.04, SILVER, 0.5f * prep);
            eye(brush, ground0.m_82520_(0, 0.02, 0), n, e2, 1.6, RiftLook.easeOut(prep),
                    prep);
            return;
        }
        // Past 32 s nothing is drawn; resolve itself already stops after 24 s.
        if (age > 32) return;

        // ── the eye closes over the first 3 s ───────────────────────────────
        float sail = 1f - RiftLook.smooth(RiftLook.span(age, 0, 3));
        if (sail > 0.02f) {
            // The eye closes over the first 3 s, with both openness and opacity following sail.
            eye(brush, ground0.m_82520_(0, 0.02, 0), n, e2, 1.6, sail, sail);
        }

        // ── then the resolve leap plays out ─────────────────────────────────
        resolve(ctx, target, health, age, true, seed);
    }
}
