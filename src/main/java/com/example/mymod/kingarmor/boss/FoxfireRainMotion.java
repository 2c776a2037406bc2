package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry and timing of the champion foxfire rain, shared by the server
 * art and its client cue.
 */
public final class FoxfireRainMotion {
    private FoxfireRainMotion() {}

    // ---- cadence --------------------------------------------------------
    public static final int COOLDOWN       = 280;
    public static final int COUNT          = 10;
    public static final int MAX_HITS       = 3;

    // ---- engagement ----------------------------------------------------
    public static final double MIN_RANGE   = 6;
    public static final double MAX_RANGE   = 18;
    public static final double RADIUS      = 1.7;
    public static final double HEIGHT      = 2.6;

    // ---- the leap -------------------------------------------------------
    public static final double FAN_DEGREES = 70;
    public static final double FAN_REACH   = 5;
    public static final double LEAP_HEIGHT = 4.5;
    public static final double RETREAT     = 3;

    // ---- the rain -------------------------------------------------------
    public static final double ARC_HEIGHT  = 2;
    public static final float  DAMAGE      = 0.8f;
    public static final float  MAGIC       = 2.0f;

    /** The cloud spreads over at most this radius about its centre. */
    public static final double ARENA_SPREAD = 3.2;

    /** A point in the disc of radius {@link #ARENA_SPREAD} about {@code centre}:
     *  {@code radial} (clamped to 0..1) picks the distance with an area-even
     *  square root, {@code turn} is the angle in whole turns. */
    public static Vec3 scatter(Vec3 centre, double radial, double turn) {
        // The square root spreads points evenly over the disc's area rather than bunching them at
        // the centre. For example, radial 0.25 gives radius 3.2 × 0.5 = 1.6, and any radial above
        // 1 lands on the rim.
        double radius = ARENA_SPREAD * Math.sqrt(Math.max(0, Math.min(1, radial)));
        double angle = turn * Math.PI * 2;
        return centre.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    // ---- phase ----------------------------------------------------------
    public static boolean inRange(double distance) {
        return distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    public static boolean ready(long time, long readyAt) {
        // Long.MIN_VALUE marks an art that has never fired, so it is ready at once. Testing for it
        // first also avoids the overflow that time - Long.MIN_VALUE would cause.
        return readyAt == Long.MIN_VALUE || time - readyAt >= COOLDOWN;
    }

    public static int loose(int i) {
        check(i);
        // With COUNT 10, meteor i is loosed at tick 22 + i, which covers 22..31.
        return 22 + i;
    }

    public static int impact(int i) {
        // Each impact lands ten ticks after its release, at 32..41. The index is checked inside
        // loose, so impact rejects bad indices too.
        return loose(i) + 10;
    }

    private static void check(int i) {
        if (i < 0 || i >= COUNT) {
            throw new IndexOutOfBoundsException(i);
        }
    }

    // ---- geometry -------------------------------------------------------

    /** The start point followed by a three-by-three fan ahead of it, opening
     *  along {@code toward} out to {@link #FAN_REACH}. */
    public static List<Vec3> points(Vec3 from, Vec3 toward) {
        Vec3 dir = RamMotion.direction(Vec3.f_82478_, toward);
        List<Vec3> out = new ArrayList<>();
        out.add(from);
        for (int row = 1; row <= 3; row++) {
            for (int col = -1; col <= 1; col++) {
                // col -1, 0, 1 gives angles of -35°, 0° and +35°. Rows sit at 5/3, 10/3 and 5
                // blocks out.
                double angle = Math.toRadians(col * FAN_DEGREES / 2);
                double d = FAN_REACH * row / 3;
                // This rotates dir about the vertical axis by angle, keeping it flat.
                double x = dir.f_82479_ * Math.cos(angle) - dir.f_82481_ * Math.sin(angle);
                double z = dir.f_82479_ * Math.sin(angle) + dir.f_82481_ * Math.cos(angle);
                out.add(from.m_82520_(x * d, 0, z * d));
            }
        }
        // The result holds ten points: the start and then nine fan points, row by row.
        return List.copyOf(out);
    }

    /** Position along the leap at {@code tick}: the horizontal move eases in
     *  over ten ticks while the height rises to {@link #LEAP_HEIGHT} over the
     *  first 35% of 34 ticks and falls back over the rest. */
    public static Vec3 air(Vec3 from, Vec3 to, double tick) {
        // Ticks outside 0..34 are clamped, so the leap stays grounded at both ends. The peak comes
        // at t = 0.35, about tick 11.9.
        double t = Math.max(0, Math.min(1, tick / 34.0));
        double fall = t <= 0.35
                ? Math.sin(t / 0.35 * Math.PI / 2)
                : Math.cos((t - 0.35) / 0.65 * Math.PI / 2);
        double lift = LEAP_HEIGHT * fall;
        // The horizontal move is done by tick 10, before the peak. For the rest of the leap the
        // motion is only the vertical fall onto to.
        return from.m_165921_(to, ChampionArtTimeline.smooth(Math.min(1, tick / 10))).m_82520_(0, lift, 0);
    }

    /** Parabolic arc between two points, peaking {@link #ARC_HEIGHT} above the midpoint. */
    public static Vec3 bolt(Vec3 from, Vec3 to, double progress) {
        double p = Math.max(0, Math.min(1, progress));
        // 4p(1-p) is 0 at both ends and 1 at p = 0.5, so the arc peaks exactly ARC_HEIGHT above
        // the midpoint.
        return from.m_165921_(to, p).m_82520_(0, ARC_HEIGHT * 4 * p * (1 - p), 0);
    }

    /** Whether the box overlaps a meteor's blast column standing on {@code site}. */
    public static boolean touches(Vec3 site, AABB box) {
        // Clamping the site into the box's footprint finds the box's nearest horizontal point.
        // Comparing squared distances avoids a square root.
        double x = Math.max(box.f_82288_, Math.min(box.f_82291_, site.f_82479_));
        double z = Math.max(box.f_82290_, Math.min(box.f_82293_, site.f_82481_));
        // The column reaches from 0.2 below the site up to HEIGHT above it.
        return box.f_82292_ >= site.f_82480_ - 0.2 && box.f_82289_ <= site.f_82480_ + HEIGHT
                && (x - site.f_82479_) * (x - site.f_82479_) + (z - site.f_82481_) * (z - site.f_82481_)
                <= RADIUS * RADIUS;
    }

    /** Hit accounting for a run of ten: each target at most once per meteor
     *  and, unless uncapped, at most {@link #MAX_HITS} times in all. */
    public static final class Hits {
        private final boolean uncapped;
        /**
         * There is one set per meteor index, so a target can be hit by many meteors but by each
         * only once.
         */
        private final List<Set<UUID>> each = new ArrayList<>();
        private final Map<UUID, Integer> count = new HashMap<>();

        public Hits() { this(false); }
        public Hits(boolean uncapped) {
            this.uncapped = uncapped;
            for (int i = 0; i < COUNT; i++) {
                each.add(new HashSet<>());
            }
        }

        /** Whether this target may take meteor {@code i}'s hit. */
        public boolean claim(int i, UUID player) {
            check(i);
            // The cap is tested before the per-meteor set, so a refused claim is never recorded
            // for that meteor.
            if (!uncapped && count.getOrDefault(player, 0) >= MAX_HITS) {
                return false;
            }
            if (!each.get(i).add(player)) {
                return false;
            }
            // The count only rises on a target's first claim of a meteor. A repeated claim returns
            // false without adding to it.
            count.merge(player, 1, Integer::sum);
            return true;
        }
    }
}
