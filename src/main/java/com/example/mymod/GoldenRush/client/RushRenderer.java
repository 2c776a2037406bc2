/*
 * Draws the client-side visuals of a rush effect in world space by calling RadianceBrush
 * primitives, and holds the small state objects those visuals need. A Rush records sampled
 * positions of its actor. Each frame, renderRush turns those samples into evenly spaced points
 * with resample, appending the actor's live position while the rush is moving, and then draws
 * jittered filaments plus either a head or first-person speed lines. Rush and Brand keep start and
 * end ticks, and their fade, alpha and finished methods turn the current tick into brightness and
 * an expiry test. renderFlash dispatches timed one-shot effects by kind, and skips most of them in
 * first person; all randomness comes from hashing stored seeds, so a given seed and tick reproduce
 * the same shapes.
 */
package com.example.mymod.GoldenRush.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * World-space Golden Rush visuals drawn with {@link RadianceBrush} primitives.
 * <ul>
 *   <li><b>Rush:</b> a braided filament trail along the path the actor has taken, with a
 *       head only while the rush is still moving; once ended the trail lingers and fades.
 *       Speed lines in first person.
 *   <li><b>Brand:</b> a small mark on the surface of each affected target.
 *   <li><b>One-shots:</b> start burst, ring, hit spark, detonation and end burst.
 * </ul>
 */
final class RushRenderer {
    /**
     * Nominal rush length in ticks; a new Rush sets its end this far after start, and close can
     * only pull that end earlier.
     */
    static final double RUSH_TICKS = 14.0;
    /**
     * Ticks over which a trail fades after its end tick; a trail ending at tick 114 counts as
     * finished once the tick passes 124.
     */
    static final double LINGER = 10.0;
    /**
     * Brand lifetime in ticks, used both as the envelope length for its alpha and as its expiry.
     */
    static final double BRAND_TICKS = 100.0;

    /**
     * Spacing between resampled trail points; it also turns point indices into distances when
     * widening the braid.
     */
    private static final double STEP = 0.45;
    /**
     * Cap on stored samples; the oldest is dropped once a 41st is added, which bounds trail length
     * and per-frame work.
     */
    private static final int MAX_SAMPLES = 40;

    private RushRenderer() {
    }

    /**
     * One recorded actor position with the tick it was recorded at; the tick lets later code
     * compute each trail point's age.
     */
    record Sample(Vec3 position, double tick) {
    }

    /** Persistent client-side trail. Filament positions are resampled at a fixed interval. */
    static final class Rush {
        final int actorId;
        final Vec3 direction;
        final double start;
        final boolean upward;
        final long seed;
        final List<Sample> samples = new ArrayList<>();
        double end;
        boolean ended;
        double nextRing;

        /**
         * Seeds the trail with the starting position so samples is never empty, which resample
         * relies on when it reads the first element; sample may clear the list but always adds
         * right after.
         */
        Rush(int actorId, Vec3 position, Vec3 direction, double start, boolean upward, long seed) {
            this.actorId = actorId;
            this.direction = direction;
            this.start = start;
            this.end = start + RUSH_TICKS;
            this.upward = upward;
            this.seed = seed;
            this.nextRing = start + 2.0;
            samples.add(new Sample(position, start));
        }

        /**
         * True until close is called and for one tick past end, so a rush that is never closed
         * still stops drawing its head at end + 1.
         */
        boolean moving(double tick) {
            return !ended && tick <= end + 1.0;
        }

        /**
         * The first call moves end to the earlier of the planned end and the given tick: closing
         * at 105 a rush started at 100 ends it at 105, while closing at 120 keeps 114. Later calls
         * leave end unchanged.
         */
        void close(double tick) {
            if (!ended) {
                end = Math.min(end, tick);
            }
            ended = true;
        }

        /** Full brightness until the end tick, then a lingering fade. */
        float fade(double tick) {
            // Past end the argument runs from 0 at end to 1 at end + LINGER, e.g. 0.5 five ticks
            // after end, and RadianceBrush.smooth shapes the drop.
            return tick <= end ? 1.0F : 1.0F - RadianceBrush.smooth((float) ((tick - end) / LINGER));
        }

        /**
         * Depends on end only, so a rush that is never closed expires at start + RUSH_TICKS +
         * LINGER.
         */
        boolean finished(double tick) {
            return tick > end + LINGER;
        }

        void sample(Vec3 position, double tick) {
            // Compares the new position with the newest stored sample through m_82557_; the
            // thresholds below apply to that value.
            double last = samples.get(samples.size() - 1).position.m_82557_(position);
            if (last < 0.01) {
                return; // standing still: keep the existing trail rather than stacking samples
            }
            if (last > 64.0) {
                samples.clear(); // large jump: do not stretch a filament across it
            }
            samples.add(new Sample(position, tick));
            if (samples.size() > MAX_SAMPLES) {
                samples.remove(0);
            }
        }

        /** Ramps in after the start and back out after the end. */
        float poseWeight(double tick) {
            // The first term rises over the two ticks after start and the second falls over the
            // three ticks after end; the minimum means a rush closed early starts fading even
            // before its ramp-in completes.
            return Math.min(RadianceBrush.smooth((float) ((tick - start) / 2.0)),
                    1.0F - RadianceBrush.smooth((float) ((tick - end) / 3.0)));
        }
    }

    /** Persistent mark on one affected target. */
    static final class Brand {
        final int ownerId;
        final double start;
        final long seed;

        Brand(int ownerId, double start, long seed) {
            this.ownerId = ownerId;
            this.start = start;
            this.seed = seed;
        }

        /**
         * Opacity comes from RadianceBrush.envelope applied to the brand's age over BRAND_TICKS.
         */
        float alpha(double tick) {
            return RadianceBrush.envelope(tick - start, BRAND_TICKS, 4.0, 20.0);
        }

        /**
         * Expires exactly BRAND_TICKS after start, whatever alpha returns.
         */
        boolean finished(double tick) {
            return tick > start + BRAND_TICKS;
        }
    }

    /** Fixed-step path reconstruction, with the tick interpolated for each point. */
    static PathPoints resample(List<Sample> source, Vec3 currentCenter, double currentTick) {
        List<Vec3> points = new ArrayList<>();
        List<Double> ticks = new ArrayList<>();
        // Copies the samples so the live head position can be appended without changing the stored
        // trail; the first element is read unconditionally, so source must not be empty.
        List<Sample> path = new ArrayList<>(source);
        if (currentCenter != null) {
            path.add(new Sample(currentCenter, currentTick));
        }
        // carry holds the distance already walked since the last emitted point, so spacing stays
        // STEP across segment boundaries.
        double carry = 0.0;
        points.add(path.get(0).position);
        ticks.add(path.get(0).tick);
        for (int i = 1; i < path.size(); i++) {
            Sample a = path.get(i - 1);
            Sample b = path.get(i);
            Vec3 delta = b.position.m_82546_(a.position);
            double length = delta.m_82553_();
            // Zero-length segments are skipped without touching carry, so repeated positions emit
            // no extra points.
            if (length < 0.00001) {
                continue;
            }
            // Example: with carry 0 and a segment of length 1.0, points fall at 0.45 and 0.90,
            // along ends at 1.35, and carry becomes 1.0 - 0.90 = 0.10; the next segment then
            // starts at 0.35.
            double along = STEP - carry;
            while (along <= length) {
                double t = along / length;
                points.add(a.position.m_82549_(delta.m_82490_(t)));
                // Each point's tick is interpolated between the two samples' ticks at the same
                // fraction t, which gives later code a per-point age.
                ticks.add(Mth.m_14139_(t, a.tick, b.tick));
                along += STEP;
            }
            carry = length - (along - STEP);
        }
        Sample last = path.get(path.size() - 1);
        // Appends the final sample unless the last stepped point already sits on it, so the trail
        // always reaches the newest position, usually with a final gap shorter than STEP.
        if (points.get(points.size() - 1).m_82557_(last.position) > 0.0001) {
            points.add(last.position);
            ticks.add(last.tick);
        }
        double[] tickArray = new double[ticks.size()];
        for (int i = 0; i < tickArray.length; i++) {
            tickArray[i] = ticks.get(i);
        }
        return new PathPoints(points.toArray(new Vec3[0]), tickArray);
    }

    /**
     * Parallel arrays of equal length: ticks[i] is the interpolated time of points[i].
     */
    record PathPoints(Vec3[] points, double[] ticks) {
    }

    // ---------------------------------------------------------------- rush trail

    static void renderRush(RadianceBrush brush, ClientLevel level, Rush rush, double tick, float partialTick,
                           boolean firstPerson) {
        // The actor is looked up by id every frame; a missing entity makes the rush inactive for
        // drawing even if its time has not run out.
        Entity rushEntity = level.m_6815_(rush.actorId);
        boolean active = rush.moving(tick) && rushEntity != null;
        // With no active head, null keeps resample from appending a live point, so a lingering
        // trail stays frozen at its stored samples.
        Vec3 headCenter = active ? GoldenRushVisualEffects.center(rushEntity, partialTick) : null;
        PathPoints path = resample(rush.samples, headCenter, tick);
        int count = path.points.length;
        float fade = rush.fade(tick);
        // At least two points are needed for any strand, and a nearly faded trail is skipped
        // entirely.
        if (count >= 2 && fade > 0.003F) {
            renderFilaments(brush, rush, path, tick, fade, firstPerson);
        }
        // Head and speed lines are exclusive: the head is drawn only outside first person, and
        // speed lines only in it.
        if (active && !firstPerson) {
            renderHead(brush, rush, headCenter, tick);
        }
        if (active && firstPerson) {
            renderSpeedLines(brush, rush, tick);
        }
    }

    private static void renderFilaments(RadianceBrush brush, Rush rush, PathPoints path, double tick,
                                        float fade, boolean firstPerson) {
        int count = path.points.length;
        Vec3 sideAxis = RadianceBrush.perpendicular(rush.direction);
        Vec3 alongAxis = rush.direction.m_82537_(sideAxis).m_82541_();
        // bucket changes every two ticks (ticks 6.0 to 7.99 share bucket 3) and is mixed into
        // every hash seed below, so offsets and barbs hold still within a bucket and jump at its
        // edge.
        long bucket = (long) Math.floor(tick / 2.0);
        // landing stays 0 while the rush runs and climbs from 0 to 1 over LINGER ticks after end;
        // it drives the drop-out below.
        float landing = rush.ended ? RadianceBrush.clamp01((float) ((tick - rush.end) / LINGER)) : 0.0F;

        Vec3[] core = new Vec3[count];
        Vec3[] halo = new Vec3[count];
        float[] coreAlpha = new float[count];
        float[] outerAlpha = new float[count];
        float[] width = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            // wide is smooth of the distance from the newest point over 1.4 blocks: the newest
            // point gets smooth(0), and a point three steps back gets smooth(1.35 / 1.4, about
            // 0.96), so offsets grow along the trail away from the head.
            double wide = RadianceBrush.smooth((float) ((count - 1 - i) * STEP / (2.8 * 0.5)));
            // Offsets are re-hashed every two ticks, so the braid shifts over time.
            double core2 = RadianceBrush.signedHash(rush.seed ^ bucket * 2685821657736338717L, i * 4) * 0.30 * wide;
            double core3 = RadianceBrush.signedHash(rush.seed ^ bucket * 2685821657736338717L, i * 4 + 1) * 0.30 * wide;
            core[i] = path.points[i].m_82549_(sideAxis.m_82490_(core2)).m_82549_(alongAxis.m_82490_(core3));
            // The outer strand uses hash slots 2 and 3 and a larger 0.42 amplitude, so it braids
            // independently of the core.
            double out2 = RadianceBrush.signedHash(rush.seed ^ bucket * 2685821657736338717L, i * 4 + 2) * 0.42 * wide;
            double out3 = RadianceBrush.signedHash(rush.seed ^ bucket * 2685821657736338717L, i * 4 + 3) * 0.42 * wide;
            halo[i] = path.points[i].m_82549_(sideAxis.m_82490_(out2)).m_82549_(alongAxis.m_82490_(out3));
            // After the rush ends, groups of three points drop out progressively while the trail lingers.
            double age = Math.max(0.0, tick - path.ticks[i]);
            // Alpha falls with point age, from 1.0 at age 0 to about 0.59 at age 3 and toward
            // 0.35, all scaled by the trail fade.
            float segment = (float) (0.35 + 0.65 * Math.exp(-age / 3.0)) * fade;
            // Points share one hash per group of three (i / 3), and the threshold landing * 1.2
            // rises with time since end, so whole groups vanish progressively.
            if (landing > 0.0F && RadianceBrush.hash(rush.seed ^ bucket, i / 3) < landing * 1.20F) {
                segment = 0.0F;
            }
            if (firstPerson) {
                // In first person, points near the camera are faded so the trail does not fill the
                // view.
                segment *= brush.nearFade(path.points[i], 1.2, 3.0);
            }
            coreAlpha[i] = segment;
            outerAlpha[i] = segment * 0.22F;
            // Width shrinks with sample age; the newest point is narrowed further.
            width[i] = (float) (0.10 + 0.45 * Math.exp(-age / 4.0)) * (i == count - 1 ? 0.30F : 1.0F);
            colors[i] = 0xF08A1E;
        }
        // Soft glow ribbon along the unjittered path.
        brush.ribbon(brush.glow, path.points, count, width, outerAlpha, colors);
        // Main strand.
        brush.filament(core, count, coreAlpha, 0.16, 0.045, true);
        // Fainter outer strand with its own offsets.
        float[] haloAlpha = new float[count];
        // The outer strand takes 45% of each core alpha, so it follows the same age fade and group
        // drop-out.
        for (int i = 0; i < count; i++) {
            haloAlpha[i] = coreAlpha[i] * 0.45F;
        }
        brush.filament(halo, count, haloAlpha, 0.09, 0.022, false);

        // Up to three short barbs branching backward from the main strand.
        long prongSeed = rush.seed * 31L + bucket;
        // Barbs need more than six points; prongSeed mixes in bucket, so their positions change
        // every two ticks.
        for (int prong = 0; prong < 3 && count > 6; prong++) {
            // base is 2 plus the hash scaled by count - 4, e.g. 2 + 3 = 5 with count 10 and a hash
            // of 0.5, keeping barbs off the first two points.
            int base = 2 + (int) (RadianceBrush.hash(prongSeed, prong) * (count - 4));
            float alpha = coreAlpha[base] * 0.70F;
            // Barbs on points already faded or dropped out are skipped.
            if (alpha <= 0.02F) {
                continue;
            }
            Vec3 side = sideAxis.m_82490_(RadianceBrush.signedHash(prongSeed, prong + 10))
                    .m_82549_(alongAxis.m_82490_(RadianceBrush.signedHash(prongSeed, prong + 20)));
            // A near-zero side vector cannot be normalized meaningfully, so that barb is skipped.
            if (side.m_82556_() < 0.0001) {
                continue;
            }
            // The barb points sideways and tilted against the rush direction, so it trails behind
            // the strand.
            Vec3 backward = side.m_82541_().m_82546_(rush.direction.m_82490_(0.60)).m_82541_();
            double length = 0.6 + 0.7 * RadianceBrush.hash(prongSeed, prong + 30);
            Vec3[] lightning = new Vec3[4];
            float[] lightningAlpha = new float[4];
            // Four nodes sit at t = 0, 1/3, 2/3 and 1. Jitter is zero at the root so the barb
            // stays attached to its core point, and alpha falls to 10% at the tip.
            for (int node = 0; node < 4; node++) {
                double t = node / 3.0;
                Vec3 jitter = sideAxis.m_82490_(RadianceBrush.signedHash(prongSeed, prong * 8 + node) * 0.12 * t);
                lightning[node] = core[base].m_82549_(backward.m_82490_(length * t)).m_82549_(jitter);
                lightningAlpha[node] = alpha * (1.0F - (float) t * 0.90F);
            }
            brush.filament(lightning, 4, lightningAlpha, 0.08, 0.020, false);
        }
    }

    private static void renderHead(RadianceBrush brush, Rush rush, Vec3 center, double tick) {
        Vec3 axis = rush.direction;
        // flicker oscillates between 0.8 and 1.0.
        float flicker = 0.9F + 0.1F * (float) Math.sin(tick * 3.1);
        // The head spans from 0.35 behind the center to 1.75 ahead of it along the rush direction.
        Vec3 near = center.m_82546_(axis.m_82490_(0.35));
        Vec3 far = center.m_82549_(axis.m_82490_(1.75));
        brush.sprite(brush.glow, center.m_82549_(axis.m_82490_(0.3)), 1.0, 0xFFC247, 0.34F * flicker);
        // Dark carrier first, bright kite in front.
        brush.kite(brush.shade, near, far.m_82549_(axis.m_82490_(0.08)), 0.25, 0.34, 0x3A1A02, 0.22F, 0x3A1A02, 0.0F);
        // The bright kite ends 0.08 short of the dark one, so the dark layer shows past its tip.
        brush.kite(brush.glow, near, far, 0.25, 0.26, 0xFFE8A6, 0.85F * flicker, 0xFFC247, 0.25F);
        brush.line(brush.glow, center, far, 0.06, 0.010, 0xFFFBEE, 0.95F, 0xFFFBEE, 0.5F);
        // A slowly turning crown of short spokes around the head.
        Vec3 sideAxis = RadianceBrush.perpendicular(axis);
        // Eight spokes 45 degrees apart turn by 0.2 radians per tick; each runs from 1.6 ahead of
        // center back to 0.4 ahead and 0.6 along the rotated side axis.
        for (int spoke = 0; spoke < 8; spoke++) {
            Vec3 direction = RadianceBrush.rotate(sideAxis, axis, spoke * Math.PI / 4.0 + tick * 0.20);
            Vec3 spokeEnd = far.m_82546_(axis.m_82490_(1.35)).m_82549_(direction.m_82490_(0.60));
            brush.line(brush.glow, far.m_82546_(axis.m_82490_(0.15)), spokeEnd, 0.02, 0.008,
                    0xFFE8A6, 0.32F, 0xFFC247, 0.0F);
        }
    }

    private static void renderSpeedLines(RadianceBrush brush, Rush rush, double tick) {
        Vec3 eye = brush.camera();
        Vec3 forward = rush.direction;
        Vec3 side = RadianceBrush.perpendicular(forward);
        // poseWeight ramps the streaks in after start and out after end.
        float weight = rush.poseWeight(tick);
        // Streaks around the camera that scroll along the rush direction.
        for (int line = 0; line < 12; line++) {
            // Twelve base angles 30 degrees apart, each shifted by 0.4 radians times a hash.
            double angle = line * Math.PI / 6.0 + RadianceBrush.hash(rush.seed, line) * 0.40;
            double radius = 0.95 + 0.70 * RadianceBrush.hash(rush.seed, line + 20);
            // distance scrolls back by 1.7 per tick and wraps every 7; e.g. tick 10 with a hash of
            // 0 gives 5.5 - (17 % 7) = 2.5, and the streak runs 1.6 beyond that.
            double distance = 5.5 - ((tick * 1.70 + RadianceBrush.hash(rush.seed, line + 40) * 7.0) % 7.0);
            Vec3 offset = RadianceBrush.rotate(side, forward, angle).m_82490_(radius);
            Vec3 from = eye.m_82549_(forward.m_82490_(distance)).m_82549_(offset);
            Vec3 to = eye.m_82549_(forward.m_82490_(distance + 1.6)).m_82549_(offset);
            // Streaks passing near the camera are dimmed through nearFade.
            float alpha = 0.26F * weight * brush.nearFade(from, 0.6, 1.4);
            brush.line(brush.glow, from, to, 0.012, 0.020, 0xFFE8A6, 0.0F, 0xFFE8A6, alpha);
        }
    }

    // ---------------------------------------------------------------- brands

    static void renderBrand(RadianceBrush brush, Entity entity, Brand brand, double tick, float partialTick) {
        // Pulses the brand alpha between 78% and 100% of its envelope, and seed % 7 shifts the
        // phase per seed.
        float alpha = brand.alpha(tick) * (0.78F + 0.22F * (float) Math.sin(tick * 0.35 + brand.seed % 7));
        if (alpha <= 0.003F) {
            return;
        }
        // Starts from the entity center raised by 8% of m_20206_, then HymnRenderer.surfacePoint
        // supplies the point used as the brand center.
        Vec3 body = GoldenRushVisualEffects.center(entity, partialTick).m_82520_(0.0, entity.m_20206_() * 0.08, 0.0);
        Vec3 center = HymnRenderer.surfacePoint(brush, entity, body, partialTick);
        Vec3[] basis = brush.billboard(center);
        double radius = 0.22;
        // Shade and glow behind a diamond outline with a zigzag inside.
        brush.sprite(brush.shade, center, 0.30, 0x3A1A02, alpha * 0.30F);
        brush.sprite(brush.glow, center, 0.38, 0xF08A1E, alpha * 0.30F);
        // basis[1] offsets give the upper and lower corners at 0.22 from center, and basis[0]
        // gives the side corners at 0.72 * 0.22, about 0.16.
        Vec3 upper = center.m_82549_(basis[1].m_82490_(radius));
        Vec3 lower = center.m_82546_(basis[1].m_82490_(radius));
        Vec3 left = center.m_82546_(basis[0].m_82490_(radius * 0.72));
        Vec3 right = center.m_82549_(basis[0].m_82490_(radius * 0.72));
        brush.line(brush.glow, upper, right, 0.016, 0xFFE8A6, alpha);
        brush.line(brush.glow, right, lower, 0.016, 0xFFE8A6, alpha);
        brush.line(brush.glow, lower, left, 0.016, 0xFFE8A6, alpha);
        brush.line(brush.glow, left, upper, 0.016, 0xFFE8A6, alpha);
        // The zigzag runs a to b to c to d: from 0.8 radius above center, through points just
        // above and below center on opposite sides, to 0.8 radius below.
        Vec3 a = center.m_82549_(basis[1].m_82490_(radius * 0.80)).m_82549_(basis[0].m_82490_(radius * 0.12));
        Vec3 b = center.m_82549_(basis[1].m_82490_(radius * 0.08)).m_82546_(basis[0].m_82490_(radius * 0.22));
        Vec3 c = center.m_82546_(basis[1].m_82490_(radius * 0.08)).m_82549_(basis[0].m_82490_(radius * 0.22));
        Vec3 d = center.m_82546_(basis[1].m_82490_(radius * 0.80)).m_82546_(basis[0].m_82490_(radius * 0.12));
        brush.line(brush.glow, a, b, 0.020, 0xFFFBEE, alpha);
        brush.line(brush.glow, b, c, 0.020, 0xFFFBEE, alpha);
        brush.line(brush.glow, c, d, 0.020, 0xFFFBEE, alpha);
    }

    // ---------------------------------------------------------------- one-shots

    static void renderFlash(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double tick,
                            boolean firstPerson) {
        double age = flash.age(tick);
        // Ages before 0 or past the flash's life draw nothing.
        if (age < 0.0 || age > flash.life()) {
            return;
        }
        switch (flash.kind()) {
            case RUSH_START -> renderStart(brush, flash, age, firstPerson);
            // The ring is drawn only outside first person; break leaves the switch without
            // drawing.
            case RUSH_RING -> {
                if (firstPerson) {
                    break;
                }
                // p runs from 0 to 1 over the life: the radius eases from 0.35 to 1.4 while
                // thickness narrows from 0.07 to 0.02 and alpha falls from 0.5 to 0.
                float p = (float) (age / flash.life());
                double radius = Mth.m_14139_(RadianceBrush.easeOut(p), 0.35, 1.4);
                Vec3 side = RadianceBrush.perpendicular(flash.dir());
                Vec3 up = flash.dir().m_82537_(side).m_82541_();
                brush.circle(brush.glow, flash.center(), side, up, radius, Mth.m_14139_(p, 0.07, 0.02),
                        0xFFE8A6, 0.5F * (1.0F - p));
            }
            case RUSH_HIT -> {
                if (!firstPerson) {
                    renderPierce(brush, level, flash, age);
                }
            }
            case RUSH_DETONATE -> {
                if (!firstPerson) {
                    renderDetonation(brush, level, flash, age);
                }
            }
            case RUSH_END -> renderEnd(brush, flash, age, firstPerson);
            // Any other kind draws nothing here.
            default -> {
            }
        }
    }

    /** Start burst: bloom, star and ring, then threads flung backward from the start point. */
    private static void renderStart(RadianceBrush brush, RadianceFlash flash, double age, boolean firstPerson) {
        Vec3 forward = flash.dir();
        Vec3 side = RadianceBrush.perpendicular(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();

        if (!firstPerson) {
            // The bloom and star follow a short envelope over the first 4 ticks of age.
            float burst = RadianceBrush.envelope(age, 4.0, 0.4, 3.4);
            brush.sprite(brush.glow, flash.center(), 1.6, 0xFFE8A6, burst * 0.85F);
            brush.glint(brush.glow, flash.center(), 2.2, 4, Math.PI / 4.0, 0xFFFBEE, burst * 0.7F);
            // Expanding ring slightly ahead of the start point.
            float p = (float) (age / 7.0);
            // The ring lasts seven ticks of age, growing from radius 0.3 to 2.6 as it fades.
            if (p < 1.0F) {
                brush.circle(brush.glow, flash.center().m_82549_(forward.m_82490_(0.4)), side, up,
                        Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 2.6),
                        Mth.m_14139_(p, 0.14, 0.03), 0xFFC247, 0.75F * (1.0F - p));
            }
        }

        // Threads use their own 5-tick envelope; once it is negligible nothing more is drawn.
        float fire = RadianceBrush.envelope(age, 5.0, 0.2, 3.0);
        if (fire <= 0.003F) {
            return;
        }
        // Seven threads spread around the axis and sweep backward; their jitter changes every tick.
        long frame = (long) Math.floor(age);
        for (int thread = 0; thread < 7; thread++) {
            // Base angles are 2π/7 apart, plus 0.6 radians times a hash.
            double angle = thread * (float) (Math.PI * 2.0) / 7.0 + RadianceBrush.hash(flash.seed(), thread) * 0.6;
            double sweep = 0.6 + 0.55 * RadianceBrush.hash(flash.seed(), thread + 10);
            Vec3 outward = RadianceBrush.rotate(side, forward, angle);
            // sweep, 0.6 plus 0.55 times a hash, tilts each thread from the backward axis; at 0.6
            // it is about 0.83 backward and 0.56 outward.
            Vec3 path = outward.m_82490_(Math.sin(sweep)).m_82546_(forward.m_82490_(Math.cos(sweep))).m_82541_();
            double distance = 1.4 + 1.2 * RadianceBrush.hash(flash.seed(), thread + 20);
            Vec3[] points = new Vec3[5];
            float[] alpha = new float[5];
            // Five nodes at quarter steps of t: jitter scales with t and reseeds each tick of age
            // through frame, and alpha drops to 15% at the tip.
            for (int node = 0; node < 5; node++) {
                double t = node / 4.0;
                Vec3 jitter = outward.m_82537_(path)
                        .m_82490_(RadianceBrush.signedHash(flash.seed() + frame, thread * 8 + node) * 0.22 * t);
                points[node] = flash.center().m_82549_(path.m_82490_(distance * t)).m_82549_(jitter);
                alpha[node] = fire * (1.0F - (float) t * 0.85F);
            }
            brush.filament(points, 5, alpha, 0.10, 0.025, false);
        }
    }

    /** Hit spark on the target's surface with a streak along the hit direction. */
    private static void renderPierce(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double age) {
        float power = flash.strength();
        // flame is scaled by the flash strength, so a weaker hit draws dimmer.
        float flame = RadianceBrush.envelope(age, flash.life(), 0.3, flash.life() - 1.0) * power;
        if (flame <= 0.003F) {
            return;
        }
        Entity target = level.m_6815_(flash.entityId());
        Vec3 contact = flash.center();
        // Without the target entity the spark stays on the recorded contact point.
        Vec3 center = target == null ? contact : HymnRenderer.surfacePoint(brush, target, contact, 1.0F);
        Vec3 forward = flash.dir();
        float p = (float) (age / flash.life());
        brush.glint(brush.glow, center, Mth.m_14139_(RadianceBrush.easeOut(p), 0.6, 1.1), 6,
                RadianceBrush.hash(flash.seed(), 1) * Math.PI, 0xFFFBEE, flame);
        brush.sprite(brush.glow, center, 0.7, 0xFFC247, flame * 0.4F);
        // Both streaks stay on the contact point along the hit direction; the wide one narrows
        // from 0.14 to 0.056 over the life.
        brush.line(brush.glow, contact.m_82546_(forward.m_82490_(1.3)), contact.m_82549_(forward.m_82490_(1.3)),
                0.14 * (1.0F - p * 0.6F), 0xFFC247, flame * 0.5F);
        brush.line(brush.glow, contact.m_82546_(forward.m_82490_(1.1)), contact.m_82549_(forward.m_82490_(1.2)),
                0.035, 0xFFFBEE, flame);
        // Short off-axis shards, alternating sides.
        Vec3 side = RadianceBrush.right(forward);
        // Six shards alternate sides, lean forward by 0.3 plus 0.4 times a hash, get a vertical
        // jitter of 0.5 times a signed hash, and extend as easeOut(p) grows.
        for (int shard = 0; shard < 6; shard++) {
            Vec3 direction = side.m_82490_(shard % 2 == 0 ? 1.0 : -1.0).m_82549_(forward.m_82490_(0.3 + 0.4 * RadianceBrush.hash(flash.seed(), shard)))
                    .m_82520_(0.0, RadianceBrush.signedHash(flash.seed(), shard + 10) * 0.5, 0.0).m_82541_();
            double distance = 0.4 + 0.8 * RadianceBrush.easeOut(p) * (0.6 + 0.4 * RadianceBrush.hash(flash.seed(), shard + 20));
            brush.line(brush.glow, center.m_82549_(direction.m_82490_(0.15)), center.m_82549_(direction.m_82490_(distance)),
                    0.030, 0.004, 0xFFE8A6, flame, 0xFFC247, 0.0F);
        }
    }

    /** Four-petal burst with a ring at the detonation point. */
    private static void renderDetonation(RadianceBrush brush, ClientLevel level, RadianceFlash flash, double age) {
        float p = (float) (age / flash.life());
        // Unlike renderPierce, this envelope is not scaled by strength.
        float alpha = RadianceBrush.envelope(age, flash.life(), 0.3, flash.life() - 1.0);
        Entity entity = level.m_6815_(flash.entityId());
        Vec3 fallback = flash.center();
        // Sprite, glint and petals use the surface point, while the ring below stays on the
        // recorded center, using a billboard basis taken there.
        Vec3 center = entity == null ? fallback : HymnRenderer.surfacePoint(brush, entity, fallback, 1.0F);
        brush.sprite(brush.glow, center, Mth.m_14139_(RadianceBrush.easeOut(p), 0.5, 1.0), 0xFFC247, alpha * 0.22F);
        brush.glint(brush.glow, center, Mth.m_14139_(RadianceBrush.easeOut(p), 0.6, 0.95), 6,
                RadianceBrush.hash(flash.seed(), 2) * Math.PI, 0xFFE8A6, alpha * 0.4F);
        Vec3[] basis = brush.billboard(fallback);
        brush.circle(brush.glow, fallback, basis[0], basis[1],
                Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 1.6), Mth.m_14139_(p, 0.05, 0.015),
                0xFFC247, 0.38F * (1.0F - p));
        // Four petals on the diagonals, at 45, 135, 225 and 315 degrees, move out from 0.20 as
        // easeOut(p) grows; each is a kite from 0.15 behind its tip point to 0.08 beyond it.
        for (int petal = 0; petal < 4; petal++) {
            double angle = Math.PI / 4.0 + petal * Math.PI * 0.5;
            Vec3 out = basis[0].m_82490_(Math.cos(angle)).m_82549_(basis[1].m_82490_(Math.sin(angle)));
            Vec3 tipPos = center.m_82549_(out.m_82490_(0.20 + 0.75 * RadianceBrush.easeOut(p)));
            brush.kite(brush.glow, tipPos.m_82546_(out.m_82490_(0.15)), tipPos.m_82549_(out.m_82490_(0.08)),
                    0.40, 0.035, 0xFFE8A6, alpha * 0.7F, 0xFFC247, alpha * 0.25F);
        }
    }

    /** End burst: glow and ring, then rays spreading forward and outward. */
    private static void renderEnd(RadianceBrush brush, RadianceFlash flash, double age, boolean firstPerson) {
        float p = (float) (age / flash.life());
        Vec3 forward = flash.dir();
        Vec3 side = RadianceBrush.perpendicular(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();
        // Glow and ring are drawn only outside first person; the rays below are drawn in both
        // views.
        if (!firstPerson) {
            brush.sprite(brush.glow, flash.center(), 0.9, 0xFFE8A6,
                    RadianceBrush.envelope(age, 3.0, 0.2, 2.6) * 0.7F);
            brush.circle(brush.glow, flash.center().m_82549_(forward.m_82490_(0.3)), side, up,
                    Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 1.7), Mth.m_14139_(p, 0.08, 0.02),
                    0xFFC247, 0.6F * (1.0F - p));
        }
        for (int ray = 0; ray < 6; ray++) {
            // Six rays 60 degrees apart, each shifted by a hash-derived angle.
            Vec3 outward = RadianceBrush.rotate(side, forward, ray * Math.PI / 3.0 + RadianceBrush.hash(flash.seed(), ray));
            // Each ray leans forward with an outward share of 0.55 before normalizing.
            Vec3 rayDirection = forward.m_82490_(1.0).m_82549_(outward.m_82490_(0.55)).m_82541_();
            // Rays start 0.4 out and move out by 2.2 times easeOut(p), while their length 0.55 *
            // (1 - p) shrinks to zero at the end of the life.
            double spread = 0.4 + 2.2 * RadianceBrush.easeOut(p);
            Vec3 from = flash.center().m_82549_(rayDirection.m_82490_(spread));
            Vec3 to = flash.center().m_82549_(rayDirection.m_82490_(spread + 0.55 * (1.0F - p)));
            // In first person, rays near the camera fade; otherwise they keep full strength.
            float nearFade = firstPerson ? brush.nearFade(from, 1.0, 2.2) : 1.0F;
            brush.line(brush.glow, from, to, 0.004, 0.028, 0xFFC247,
                    0.0F, 0xFFE8A6, 0.7F * (1.0F - p) * nearFade);
        }
    }

}
