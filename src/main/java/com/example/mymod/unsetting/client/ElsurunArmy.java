/*
 * Draws a distant, procedurally laid-out army around the arena: soldier silhouettes in six seeded
 * formations, banners, and brazier smoke, flames and glints. Each formation is a Host band mapped
 * from local layout coordinates to world space, offset by the layout origin from ElsurunClient.at.
 * draw runs three passes in order (BODY, SMOKE, GLOW), each fetched with m_6299_ and finished with
 * m_109912_ before the next begins. Seeded Random instances are rebuilt every frame, so positions
 * stay identical from frame to frame without storing them. Only ground heights are cached, and the
 * cache is reset when ElsurunClient reports a new call time.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.prototype.usurper.client.UsurperFx;
import com.example.mymod.prototype.usurper.client.UsurperRenderTypes;
import com.example.mymod.unsetting.ElsurunShow;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Distant army around the arena: formations of silhouettes with banners and
 * brazier fires. Figures near a landed throw bow, are pushed aside and then
 * fade to ash.
 *
 * <p>No file assets of its own. All geometry and colors are built at runtime.
 */
final class ElsurunArmy {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private ElsurunArmy() {}

    /* Geometry of one formation: a base line from (x0, z0) to (x1, z1),
       extended by depth in the direction (bx, bz). */
    private record Host(double x0, double z0, double x1, double z1,
            double bx, double bz, double depth, double along, double deep,
            boolean rebels, long seed) {
        /**
         * Straight-line length of the base line; for the first host, from x -130 to 130, this is
         * 260.
         */
        double length() { return Math.hypot(x1 - x0, z1 - z0); }
        /**
         * Number of slot steps along the base, despite the name; for the first host, (int)(260 /
         * 1.9) = 136.
         */
        int rows() { return (int) (length() / along); }
        /**
         * Number of slot steps into the band depth; for the first host, (int)(24 / 2) = 12.
         */
        int cols() { return (int) (depth / deep); }
        /** Map the base coordinates along (along the base) and across (into
         * the band depth) to a world position. */
        double[] at(double along, double across) {
            // The base direction is normalized by dividing by len, while (bx, bz) is used as
            // given, so across is in world units only because every host uses an axis unit vector.
            double len = length();
            return new double[] {
                    x0 + (x1 - x0) * along / len + bx * across,
                    z0 + (z1 - z0) * along / len + bz * across
            };
        }
    }

    private static final double W = 120.0;
    private static final double N = 670.0;
    private static final double SIDE = 205.0;

    /**
     * Each host has its own seed, so its layout is distinct but identical on every frame. The four
     * main bands extend away from the arena: -z for the first, -x and +x for the flanks, +z for
     * the far one. The two rebel bands sit at x = ±124 and are only 6 deep.
     */
    private static final Host[] HOSTS = {
            new Host(-130, -106, 130, -106, 0, -1, 24, 1.9, 2, false, 4407L),
            new Host(-136, 92, -136, 320, -1, 0, 24, 1.9, 2, false, 4408L),
            new Host(136, 92, 136, 320, 1, 0, 24, 1.9, 2, false, 4409L),
            new Host(-110, 722, 110, 722, 0, 1, 22, 1.9, 2, false, 4410L),
            // Rebels: two small dark-clad formations.
            new Host(-124, 175, -124, 235, -1, 0, 6, 1.6, 1.8, true, 4411L),
            new Host(124, 175, 124, 235, 1, 0, 6, 1.6, 1.8, true, 4412L),
    };

    /** Cached ground heights per formation slot, reset whenever a new call starts. */
    private static final Map<Host, float[][]> GROUND = new HashMap<>();
    /**
     * Call time the GROUND cache belongs to; Long.MIN_VALUE makes the first lookup clear and claim
     * the cache.
     */
    private static long groundOf = Long.MIN_VALUE;

    /**
     * Lazily samples ElsurunClient.ground once per (host, row, col) slot and reuses it until the
     * call time changes. x and z are only read on the first lookup for a slot, which works because
     * the seeded jitter gives the same position every frame.
     */
    private static float groundAt(Host host, int row, int col, double x, double z) {
        long called = ElsurunClient.call().calledAt();
        if (groundOf != called) {
            GROUND.clear();
            groundOf = called;
        }
        // Host is a record, so equal component values share one entry; the array is (cols()+1) by
        // (rows()+1), matching draw's inclusive loops.
        float[][] arr = GROUND.computeIfAbsent(host, h -> {
            float[][] a = new float[h.cols() + 1][h.rows() + 1];
            for (float[] row2 : a) Arrays.fill(row2, Float.NaN);
            return a;
        });
        // NaN marks a slot not yet sampled, so a real ground height of 0 is still cached.
        if (Float.isNaN(arr[row][col])) {
            arr[row][col] = (float) ElsurunClient.ground(x, z);
        }
        return arr[row][col];
    }

    /**
     * The visibility of the whole army: fades in between 40 and 130, and
     * fades out as the judgment reports the army gone.
     */
    static float presence(double distance) {
        // The smooth argument goes from 0 at distance 40 to 1 at distance 130, e.g. 85 gives 0.5;
        // the result is then scaled down as armyGone rises.
        return ElsurunFx.smooth((distance - 40) / 90) * (1f - ElsurunJudgment.armyGone());
    }

    /** Draws the army: figures, banners, brazier smoke and flames. */
    static void draw(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 eye,
            double worldTime, float shakePixels, ElsurunFx.Fog fog) {
        float presence = presence(worldTime);
        // Below 1% visibility nothing is drawn, and no buffer is touched.
        if (presence <= 0.01f) return;
        double called = ElsurunClient.call().calledAt();
        double elapsed = called + worldTime;
        double walk = ElsurunClient.walkOfWorld(elapsed);

        // Recently landed throws (figures nearby bow and turn to ash).
        List<double[]> fresh = new ArrayList<>();
        if (walk > 0) {
            // Throw buckets are 640 walk units wide; scanning the current and previous bucket
            // catches throws that arrived just before a boundary but are still inside their
            // 420-unit window. E.g. walk 1000 gives bucket 1 and scans 0 and 1; walk 300 scans
            // only 0.
            long bucket = (long) Math.floor(walk / 640.0);
            for (long b = Math.max(0, bucket - 1); b <= bucket; b++) {
                for (ElsurunShow.Throw t : ElsurunShow.throwsOf(b)) {
                    if (walk >= t.arrival() && walk < t.arrival() + 420.0) {
                        // Stored as {x, z, arrival} in layout coordinates, compared against
                        // unshifted slot positions below.
                        fresh.add(new double[] {t.x(), t.z(), t.arrival()});
                    }
                }
            }
        }

        // --- Bodies (and banners) ---
        VertexConsumer body = buffers.m_6299_(UsurperRenderTypes.BODY);
        // World position of the layout origin.
        Vec3 enc = ElsurunClient.at(0, 0, 0);
        // Glint points found during the figure loop; they are drawn later in the GLOW pass because
        // the BODY consumer is the one open now.
        List<double[]> fires = new ArrayList<>();
        for (Host host : HOSTS) {
            // Coarse culling uses the band's centre: a whole formation is skipped, banners
            // included, when that centre is farther than 300 plus half the base length from the
            // eye.
            double[] mid = host.at(host.length() / 2, host.depth / 2);
            double ddx = enc.f_82479_ + mid[0] - eye.f_82479_;
            double ddz = enc.f_82481_ + mid[1] - eye.f_82481_;
            if (Math.hypot(ddx, ddz) > 300 + host.length() / 2) continue; // formation out of view
            Random rng = new Random(host.seed);
            // The local names are swapped against Host: r walks the depth steps (host.cols()) and
            // c the base steps (host.rows()). With inclusive bounds, the first host has 13 × 137
            // slots.
            int rows = host.cols(), cols = host.rows();
            for (int r = 0; r <= rows; r++) {
                for (int c = 0; c <= cols; c++) {
                    // All four random draws happen before any skip, so every slot uses the same
                    // share of the seeded sequence and the layout never shifts when culling
                    // changes.
                    double jx = rng.nextDouble() - 0.5, jz = rng.nextDouble() - 0.5, phase = rng.nextDouble() * 100;
                    boolean gap = rng.nextDouble() < 0.18;
                    double along = c * host.along + jx * 1.0, across = r * host.deep + jz * 1.2;
                    // About 18% of slots are empty. Regular bands also thin their front rows in a
                    // wave along the base, so the front edge looks ragged; rebel bands keep their
                    // full front.
                    if (gap || (across < 6 * Math.abs(Math.sin(along * 0.05 + host.seed)) * (1 - (double) r / rows) && !host.rebels)) continue;
                    double[] wp = host.at(along, across);
                    double wx = enc.f_82479_ + wp[0], wz = enc.f_82481_ + wp[1];
                    double dx = wx - eye.f_82479_, dz = wz - eye.f_82481_;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // Per-figure cull at 300 blocks, after the random draws so the sequence stays
                    // aligned.
                    if (dist > 300) continue;

                    // Figures near a landed throw bow, are pushed away, then fade to ash.
                    float bow = 0f, ashened = 0f;
                    double pushX = 0, pushZ = 0;
                    // Values are assigned, not added, so when several fresh throws lie within 10,
                    // the last one in list order decides the figure's state.
                    for (double[] t : fresh) {
                        double tx = wp[0] - t[0], tz = wp[1] - t[1];
                        double tdist = Math.sqrt(tx * tx + tz * tz);
                        if (tdist > 10) continue;
                        double since = walk - t[2];
                        if (since < 26.0) {
                            double p = since / 26.0;
                            // Bow is a hop peaking at p = 0.5: 24 · 0.25 = 6 at the impact point,
                            // falling linearly with distance, e.g. 3 at tdist 6.
                            bow = (float) (24 * p * (1 - p) * (1 - tdist / 12));
                            // The figure is pushed radially away from the impact.
                            pushX = tx / Math.max(tdist, 0.5) * p * (10 - tdist);
                            pushZ = tz / Math.max(tdist, 0.5) * p * (10 - tdist);
                            // Ash fades in over the last 30% of the 26-unit bow, from p = 0.7 to
                            // 1.
                            ashened = (float) Math.max(0, (p - 0.7) / 0.3);
                        } else {
                            // After the bow, ashened is 1 minus the smooth of (since - 340) / 80,
                            // over the window from 340 to 420 where a throw leaves the fresh list.
                            ashened = 1 - ElsurunFx.smooth((since - 340.0) / 80.0);
                        }
                    }
                    // Skipped before the ground lookup, so fully ashed slots cost no ground
                    // sampling.
                    if (ashened >= 0.99f) continue; // fully ashed: skip
                    float baseY = groundAt(host, r, c, wp[0], wp[1]);
                    // Small idle bob of at most 0.08, with a per-figure phase so neighbours don't
                    // move together.
                    double hold = 0.08 * Math.abs(Math.sin(elapsed * 0.22 + phase));
                    Vec3 root = new Vec3(wx + pushX, baseY + hold + bow, wz + pushZ);
                    float opacity = presence * (1 - ashened);
                    figure(body, m, eye, root, dist, fog, opacity, host.rebels);
                    double flick = Math.sin(elapsed * 0.06 + phase * 7.3);
                    // Only regular figures within 260 get a glint, and only while the slow sine is
                    // above 0.93; strength rises from 0 to 1 as the sine goes from 0.93 to 1.
                    if (!host.rebels && flick > 0.93 && dist < 260) {
                        // Entries are {x, y, z, strength, dist}; the y offset of 3.3 is near the
                        // top of the pole, which ends at 3.4 above the root.
                        fires.add(new double[] {root.f_82479_, root.f_82480_ + 3.3, root.f_82481_, (flick - 0.93) / 0.07, dist});
                    }
                }
            }
            banners(body, m, eye, enc, host, elapsed, fog, presence);
        }
        // The BODY batch is finished here so smoke, drawn after, is layered on top of the figures.
        buffers.m_109912_(UsurperRenderTypes.BODY);

        // --- Brazier smoke ---
        VertexConsumer puffs = buffers.m_6299_(ElsurunFx.SMOKE);
        for (Host host : HOSTS) {
            if (host.rebels) continue;
            // Smoke pass only; the flame consumer is null, so fires skips its glow branch.
            fires(puffs, null, m, eye, enc, host, elapsed, fog, presence);
        }
        buffers.m_109912_(ElsurunFx.SMOKE);

        // --- Fire source (glow + tongues) and figure glints ---
        VertexConsumer flame = buffers.m_6299_(UsurperRenderTypes.GLOW);
        for (Host host : HOSTS) {
            if (host.rebels) continue;
            // Second call with the same seed places braziers exactly where the smoke pass did.
            fires(null, flame, m, eye, enc, host, elapsed, fog, presence);
        }
        for (double[] f : fires) {
            // Glint strength is scaled by army presence and reduced by up to 60% times the fog
            // factor at the figure's distance.
            float k = (float) f[3] * presence * (1 - 0.6f * fog.at(f[4]));
            UsurperFx.glow(flame, m, eye, new Vec3(f[0], f[1], f[2]), 0.9, 1, 0.92f, 0.6f, 0.9f * k);
        }
        buffers.m_109912_(UsurperRenderTypes.GLOW);
    }

    /** One standing figure: four plates facing the eye (legs/torso/head/pole). */
    private static void figure(VertexConsumer c, Matrix4f m, Vec3 eye, Vec3 root,
            double dist, ElsurunFx.Fog fog, float opacity, boolean rebel) {
        if (opacity <= 0.02f) return;
        // The eye direction in the xz plane turned by 90 degrees, so each plate spans sideways to
        // the line of sight and faces the viewer.
        double dx = eye.f_82481_ - root.f_82481_;
        double dz = -(eye.f_82479_ - root.f_82479_);
        double len = Math.sqrt(dx * dx + dz * dz);
        // An eye directly above the root gives no horizontal direction, so the figure is skipped.
        if (len < 1e-6) return;
        // Half width is 0.4 up to distance 80, then grows linearly: 0.6 at 160 and 0.8 at 240.
        double halfw = 0.4 * (1 + Math.max(0, dist - 80) / 160); // wider in the distance to stay visible
        dx = dx / len * halfw;
        dz = dz / len * halfw;

        // Colours are pulled at most 70% toward the fog colour, so figures never fully vanish into
        // the fog.
        float f = 0.7f * fog.at(dist);
        float[] dark = rebel ? mix(0.07f, 0.07f, 0.08f, fog, f) : mix(0.24f, 0.19f, 0.11f, fog, f);
        float[] tabard = rebel ? mix(0.13f, 0.13f, 0.15f, fog, f) : mix(0.7f, 0.56f, 0.26f, fog, f);
        float[] accent = rebel ? mix(0.1f, 0.1f, 0.12f, fog, f) : mix(0.55f, 0.1f, 0.07f, fog, f);

        float a = opacity;
        // Plates stack upward from the root: legs 0 to 1.2, torso 1.2 to 1.65, head 1.65 to 2.05,
        // each narrower than the one below.
        quad(c, m, root.m_82520_(-dx, 0, -dz), root.m_82520_(dx, 0, dz), 1.2, accent, a); // legs
        quad(c, m, root.m_82520_(-dx * 0.9, 1.2, -dz * 0.9), root.m_82520_(dx * 0.9, 1.2, dz * 0.9), 0.45, dark, a); // torso
        quad(c, m, root.m_82520_(-dx * 0.6, 1.65, -dz * 0.6), root.m_82520_(dx * 0.6, 1.65, dz * 0.6), 0.4, tabard, a); // head
        // The pole starts beside the body, 0.6 up, and rises 2.8, reaching above the head.
        Vec3 pole = root.m_82520_(dx * 0.9, 0.6, dz * 0.9);
        quad(c, m, pole.m_82520_(-dx * 0.12, 0, -dz * 0.12), pole.m_82520_(dx * 0.12, 0, dz * 0.12), 2.8, dark, a); // pole
    }

    /**
     * Linear blend toward the fog colour: w = 0 keeps the input colour and w = 1 gives the fog
     * colour.
     */
    private static float[] mix(float r, float g, float b, ElsurunFx.Fog fog, float w) {
        return new float[] {
                r + (fog.r() - r) * w,
                g + (fog.g() - g) * w,
                b + (fog.b() - b) * w
        };
    }

    /** A vertical quad (for the silhouette). */
    private static void quad(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b, double h,
            float[] col, float k) {
        // Vertices go bottom a, bottom b, top b, top a, a continuous loop that forms one quad.
        UsurperFx.v(c, m, a, col[0], col[1], col[2], k);
        UsurperFx.v(c, m, b, col[0], col[1], col[2], k);
        UsurperFx.v(c, m, b.m_82520_(0, h, 0), col[0], col[1], col[2], k);
        UsurperFx.v(c, m, a.m_82520_(0, h, 0), col[0], col[1], col[2], k);
    }

    /** Banner poles with pennants: red with a gold emblem, or black with a pale one for the rebels. */
    private static void banners(VertexConsumer c, Matrix4f m, Vec3 eye, Vec3 enc,
            Host host, double elapsed, ElsurunFx.Fog fog, float k) {

        // Separate seed derivation from the figures and braziers, so banner placement doesn't
        // follow the slot layout.
        Random rng = new Random(host.seed * 31 + 9001);
        // One banner per 9 blocks of base, at least 4: 28 for the first host (260 / 9) and 6 for
        // each rebel band.
        int flags = (int) Math.max(4, host.length() / 9.0);
        for (int i = 0; i < flags; i++) {
            // Kept 6 in from either end of the base; regular banners stand 13 to 23 into the band,
            // rebel ones 4 to 6 inside their thin band.
            double[] wp = host.at(6 + rng.nextDouble() * (host.length() - 12),
                    host.rebels ? 4 + rng.nextDouble() * 2 : 13 + rng.nextDouble() * 10);
            double px = enc.f_82479_ + wp[0], pz = enc.f_82481_ + wp[1];
            // Ground is sampled in layout coordinates each frame, not through the GROUND cache.
            double py = ElsurunClient.ground(wp[0], wp[1]);
            Vec3 base = new Vec3(px, py, pz);
            double fdist = base.m_82554_(eye);
            float fmix = fog.at(fdist);
            float[] pole = mix(0.2f, 0.15f, 0.08f, fog, fmix);
            float[] cloth = host.rebels ? mix(0.05f, 0.05f, 0.06f, fog, fmix) : mix(0.68f, 0.09f, 0.06f, fog, fmix);
            float[] emblem = host.rebels ? mix(0.75f, 0.78f, 0.85f, fog, fmix) : mix(0.95f, 0.78f, 0.3f, fog, fmix);
            // The same distance widening as figures, applied to pole width and pennant size.
            double fatten = 1 + Math.max(0, fdist - 80) / 160;
            // Horizontal perpendicular to the line of sight, so the pole plate faces the viewer.
            Vec3 side = new Vec3(eye.f_82481_ - pz, 0, -(eye.f_82479_ - px)).m_82541_();
            Vec3 across = side.m_82490_(0.12 * fatten);
            double height = host.rebels ? 9 : 18;
            // Pole + pennant (a rectangular plate that flaps in the wind).
            quad(c, m, base.m_82546_(across), base.m_82549_(across), height + 0.2, pole, k);
            Vec3 top = base.m_82520_(0, height - 0.2, 0);
            // Index i offsets the flap phase so banners don't wave in step.
            double flap = Math.sin(elapsed * 0.08 + i) * 0.5;
            // The pennant points mostly along +z whatever the viewer's position, swinging in x
            // with the flap; its length is 2.6 · fatten.
            Vec3 flDir = new Vec3(0.3 + flap * 0.3, 0, 1).m_82541_().m_82490_(2.6 * fatten);
            Vec3 p0 = top, p1 = top.m_82549_(flDir);
            // The pennant hangs 2 · fatten down; only the free corner p2 moves in z with the flap.
            Vec3 p2 = p1.m_82520_(0, -2 * fatten, flap * 0.4), p3 = p0.m_82520_(0, -2 * fatten, 0);
            UsurperFx.v(c, m, p0, cloth[0], cloth[1], cloth[2], k);
            UsurperFx.v(c, m, p1, cloth[0], cloth[1], cloth[2], k);
            UsurperFx.v(c, m, p2, cloth[0], cloth[1], cloth[2], k);
            UsurperFx.v(c, m, p3, cloth[0], cloth[1], cloth[2], k);
            // Emblem: a diamond in the middle of the pennant, nudged toward the viewer.
            Vec3 center = p0.m_165921_(p2, 0.5).m_82549_(eye.m_82546_(p0).m_82541_().m_82490_(0.05));
            // The diamond's half size is 0.45 · fatten, with right along the pennant direction so
            // it lies on the cloth.
            Vec3 up = new Vec3(0, 0.45 * fatten, 0), right = flDir.m_82541_().m_82490_(0.45 * fatten);
            UsurperFx.v(c, m, center.m_82546_(up), emblem[0], emblem[1], emblem[2], k);
            UsurperFx.v(c, m, center.m_82549_(right), emblem[0], emblem[1], emblem[2], k);
            UsurperFx.v(c, m, center.m_82549_(up), emblem[0], emblem[1], emblem[2], k);
            UsurperFx.v(c, m, center.m_82546_(right), emblem[0], emblem[1], emblem[2], k);

        }

    }

    /** Brazier smoke (into puffs) and glow/flame streaks (into flame); either consumer may be null. */
    private static void fires(VertexConsumer puffs, VertexConsumer flame, Matrix4f m,
            Vec3 eye, Vec3 enc, Host host, double elapsed, ElsurunFx.Fog fog, float k) {
        // The seed depends only on the host, so the smoke pass and the flame pass see identical
        // brazier positions and start times.
        Random rng = new Random(host.seed * 17 + 5150);
        // One brazier per 10 blocks of base, at least 6: 26 for the first host.
        int braziers = (int) Math.max(6, host.length() / 10.0);
        for (int i = 0; i < braziers; i++) {
            // Braziers spread from 4 before the base start to 4 past its end, and 4 to 30 on the
            // side opposite the band's depth direction.
            double[] wp = host.at(-4 + rng.nextDouble() * (host.length() + 8),
                    -(4 + rng.nextDouble() * 26));
            double px = wp[0], pz = wp[1];

            // Each brazier lights at its own seeded time after the call starts.
            double life = elapsed - ElsurunClient.call().calledAt();
            // Drawn before the distance cull so each brazier always uses exactly three random
            // values and later braziers keep their positions.
            double startsAt = 80 + rng.nextDouble() * 900.0;
            // Braziers farther than 320 from the eye are not drawn.
            if (Math.hypot(enc.f_82479_ + px - eye.f_82479_, enc.f_82481_ + pz - eye.f_82481_) > 320)
                continue;
            double on = life - startsAt;
            // A brazier is unlit until 80 to 980 units after the call began.
            if (on < 0) continue;
            // The smooth argument reaches 1 after 80 units lit, then brightness is scaled by army
            // presence.
            float lv = ElsurunFx.smooth(on / 80.0) * k;

            Vec3 foot = new Vec3(enc.f_82479_ + px, ElsurunClient.ground(px, pz), enc.f_82481_ + pz);
            float fmix = fog.at(foot.m_82554_(eye));
            if (puffs != null) {
                // Seven puffs rise and drift from each brazier, fading in and out on the way.
                for (int j = 0; j < 7; j++) {
                    // Each puff loops through phase 0 to 1 every 250 units of elapsed time; puffs
                    // are spaced 1/7 apart, and i shifts each brazier's cycle.
                    double phase = ((elapsed * 0.004 + j / 7.0 + i * 0.13) % 1.0);
                    // Over one cycle a puff rises from 3 to 49 and drifts 14 in x and 4 in z.
                    Vec3 p = foot.m_82520_(phase * 14, 3 + phase * 46, phase * 4);
                    double radius = 2.5 + phase * 9;
                    // sin(π·phase) makes alpha 0 at birth and at the top, peaking at 0.32 halfway;
                    // fog then removes up to 70%.
                    float alpha = (float) (Math.sin(Math.PI * phase) * 0.32) * lv
                            * (1 - 0.7f * fmix);
                    float grey = 0.16f + 0.10f * (float) phase;
                    puff(puffs, m, eye, p, radius,
                            mix(grey, grey * 0.95f, grey * 0.9f, fog, fmix * 0.6f), alpha);
                }
            }
            if (flame != null) {
                float g = lv * (1 - 0.6f * fmix);
                // The product of two sines gives an irregular flicker between 0.6 and 1.0.
                double dance = 0.8 + 0.2 * Math.sin(elapsed * 0.9 + i * 3) * Math.sin(elapsed * 0.37 + i);
                UsurperFx.glow(flame, m, eye, foot.m_82520_(0, 1.5, 0), 5 * dance, 1f, 0.5f, 0.15f, 0.45f * g);
                for (int j = 0; j < 4; j++) {
                    double lick = (1.5 + 2.5 * Math.abs(Math.sin(elapsed * 0.5 + j * 1.7 + i))) * dance;
                    // Four tongues sit at x offsets -1.35, -0.45, 0.45 and 1.35, each 1.5 to 4
                    // tall times dance.
                    Vec3 fp = foot.m_82520_((j - 1.5) * 0.9, 0.2, Math.sin(j * 2.1) * 0.8);
                    UsurperFx.streak(flame, m, eye, fp, fp.m_82520_(0, lick, 0), 1.2, 1f, 0.65f, 0.2f,
                            0.8f * g, 0);
                }
            }
        }
    }

    /** A flat disc puff facing the eye, opaque at the center and transparent at the edges. */
    private static void puff(VertexConsumer c, Matrix4f m, Vec3 eye, Vec3 center,
            double radius, float[] color, float alpha) {
        // Near-invisible puffs are skipped to save vertices.
        if (alpha <= 0.003f) return;
        Vec3 toEye = eye.m_82546_(center).m_82541_();
        // Crossing the view direction with world up and then with that result builds a frame
        // facing the eye.
        Vec3 right = toEye.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = toEye.m_82537_(right).m_82541_();
        int sides = 10;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            // Each segment is emitted as a quad whose fourth vertex repeats the centre, making a
            // triangle; ten of them form a disc with full alpha at the centre and 0 at the rim.
            UsurperFx.v(c, m, center, color[0], color[1], color[2], alpha);
            UsurperFx.v(c, m, center.m_82549_(right.m_82490_(Math.cos(a0) * radius))
                    .m_82549_(up.m_82490_(Math.sin(a0) * radius)), color[0], color[1], color[2], 0);
            UsurperFx.v(c, m, center.m_82549_(right.m_82490_(Math.cos(a1) * radius))
                    .m_82549_(up.m_82490_(Math.sin(a1) * radius)), color[0], color[1], color[2], 0);
            UsurperFx.v(c, m, center, color[0], color[1], color[2], alpha);
        }

    }

}
