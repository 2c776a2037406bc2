package com.example.mymod.siegebreaker.client;

import com.example.mymod.siegebreaker.SiegebreakerRules;
import com.example.mymod.siegebreaker.SiegebreakerSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side view of one quake: rippling rings, the rim, the crust slabs and, at the top tier,
 * a pit with spiral arms and rolling boulders, plus the dark overlays and the particles.
 */
final class SiegebreakerQuakeView {
    /**
     * Negative infinity means no shock yet. front() then gives negative infinity, so passing() and
     * the debris below ignore it.
     */
    private double lastPulse = Double.NEGATIVE_INFINITY;
    Vec3 at;
    int level;
    float radius;
    long ends;
    boolean steps;
    double born;
    long seed;

    /** The shock before the latest one, so its front still counts while it runs in. */
    private double prevPulse = Double.NEGATIVE_INFINITY;
    private int shocks;
    private boolean inhale;
    private SiegebreakerEarth.Ground ground;
    private boolean looked;
    private float builtFor = -1;
    private int builtLevel = -1;
    private final List<List<SiegebreakerEarth.Plate>> rings = new ArrayList<>();
    private final List<Double> ringRadii = new ArrayList<>();
    private List<SiegebreakerEarth.Plate> rim = List.of();
    private List<SiegebreakerEarth.Plate> pit = List.of();
    private double[] rimY = new double[0];
    private List<Crust> crust = List.of();
    private List<Crust> oldCrust = List.of();
    /** When the previous tier's crust started fading out. */
    private double oldSince;
    private List<Slot> slots = List.of();
    /** When each slot's crust started rising. */
    private final Map<Integer, Double> risenAt = new HashMap<>();
    /** Radius the rim slides from after the ward grew, and when it grew. */
    private float grewFrom;
    private double grewAt = Double.NEGATIVE_INFINITY;

    private record Slot(
            int index, double angle, double inset, double width, double length, double thick,
            double theta, double wobble, double stagger, double edge0, double edge1
    ) {
    }

    /** One laid slab of crust, owned by the slot it grows from. */
    private record Crust(
            Slot slot, double x, double y, double z, double ux, double uz, double since,
            SiegebreakerEarth.Ground ground
    ) {
    }

    /** A rock that arcs inward from the rim toward the pit, over and over. */
    private record Boulder(
            double angle, double period, double phase, double high, double size, double wobble,
            double[][] corners
    ) {
    }

    private final List<Boulder> boulders = new ArrayList<>();
    /** Spiral arms out of the pit, one polyline each: x, y, z and heading per point. */
    private final List<double[][]> arms = new ArrayList<>();
    /** Surface heights per block column, cleared on rebuild. */
    private final Map<Long, Double> heights = new HashMap<>();

    /** How far each ring lifts at its crest. */
    private static double crestAmp(int tier) {
        return tier <= 1 ? 0.05 : tier == 2 ? 0.08 : tier == 3 ? 0.13 : 0.22;
    }

    /** How far the ground lifts as a shock front passes. */
    private static double pulseAmp(int tier) {
        return tier <= 1 ? 0.2 : tier == 2 ? 0.24 : tier == 3 ? 0.34 : 0.5;
    }

    /** The pit's radius for a ward of radius {@code r}. */
    private static double pitRadius(double r) {
        return Mth.m_14008_(r * 0.28, 3.2, 9.0);
    }

    /**
     * How far the rim still lags behind its grown radius; eases to zero over ten units of time
     * after the growth.
     */
    private double slide(double time) {
        return (radius - grewFrom) * (1.0 - SiegebreakerChoreo.smooth((time - grewAt) / 10.0));
    }

    /** Applies new state; growth at the same level starts a slide from the rim's current place. */
    void update(int level, float radius, long ends, boolean steps, double grewAt) {
        // The check runs before the new level and radius are stored, because it compares against
        // the old ones. Only growth within the same tier starts a slide. A shrink or a tier change
        // moves the rim at once.
        if (level == this.level && radius > this.radius) {
            // Starting point is where the rim is drawn right now: the old radius minus whatever
            // slide is still pending. A second growth during a slide therefore carries on from the
            // shown position instead of jumping back.
            this.grewFrom = (float) (this.radius - slide(grewAt));
            this.grewAt = grewAt;
        }
        this.level = level;
        this.radius = radius;
        this.ends = ends;
        this.steps = steps;
    }

    /** Registers a new shock and plays its sounds. */
    void pulse(ClientLevel level, double at, Vec3 near) {
        this.prevPulse = lastPulse;
        // The first shock leaves shocks at 0, so the suck below plays on the first, third, fifth
        // shock and so on.
        if (lastPulse != Double.NEGATIVE_INFINITY) {
            // shocks also rotates the streak pattern and the pit's turn.
            shocks++;
        }
        this.lastPulse = at;
        this.inhale = true;
        float side = this.level <= 1 ? 0.22F : this.level == 2 ? 0.3F : this.level == 3 ? 0.42F : 0.55F;
        float pitch = this.level <= 1 ? 1.25F : this.level == 2 ? 1.1F : this.level == 3 ? 0.92F : 0.72F;
        if (!SiegebreakerAudio.shockHeard(at, side)) {
            return;
        }
        // Played from the rim when the listener is outside it. The suck goes with every second
        // shock unless the quake interval is long.
        Vec3 from = heardFrom(near);
        SiegebreakerAudio.play(level, from, SiegebreakerSounds.PULSE.get(), side, pitch);
        if (SiegebreakerRules.quakeInterval(this.level) >= 15 || shocks % 2 == 0) {
            SiegebreakerAudio.play(level, from, SiegebreakerSounds.SUCK.get(),
                    0.16F + 0.07F * this.level, 1.25F - 0.1F * this.level);
        }
    }

    /**
     * Where a sound for a listener at {@code near} comes from: right below the listener when
     * inside the radius, otherwise the nearest point on the rim, both at the centre's height.
     */
    Vec3 heardFrom(Vec3 near) {
        double dx = near.f_82479_ - at.f_82479_, dz = near.f_82481_ - at.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Division by d happens only when d exceeds the radius, so a listener right over the
        // centre never divides by zero.
        if (d <= radius) return new Vec3(near.f_82479_, at.f_82480_, near.f_82481_);
        return new Vec3(at.f_82479_ + dx / d * radius, at.f_82480_, at.f_82481_ + dz / d * radius);
    }

    /**
     * Visibility factor: rises over six units after birth and, unless {@code steps}, fades over
     * the last fifteen before the end.
     */
    float open(double time) {
        double age = time - born;
        double withdrawn = ends - time;
        // Worked number: five units before the end, a non-steps quake shows at one third. Before
        // birth, age is negative, so the factor is negative and drawing returns early.
        double dying = steps ? 1.0 : Math.min(1.0, Math.max(0.0, withdrawn) / 15.0);
        return (float) (Math.min(1.0, age / 6.0) * dying);
    }

    /**
     * How strongly the ground shakes at {@code near}: zero beyond the rim or too far above or
     * below, otherwise a base level plus a kick while a shock front passes.
     */
    double tremble(Vec3 near, double time) {
        double d = Math.sqrt(Math.pow(near.f_82479_ - at.f_82479_, 2) + Math.pow(near.f_82481_ - at.f_82481_, 2));
        if (d > radius + 1 || Math.abs(near.f_82480_ - at.f_82480_) > SiegebreakerRules.quakeHeight(radius) + 2) {
            return 0;
        }
        double base = level <= 1 ? 0.03 : level == 2 ? 0.06 : level == 3 ? 0.14 : 0.3;
        // Worked numbers: right on a front, tier 4 shakes at 1.1 and tier 1 at 0.11, before open()
        // scales it.
        double hit = base + (level <= 1 ? 0.08 : level == 2 ? 0.14 : level == 3 ? 0.35 : 0.8) * passing(d, time, 2.5);
        return hit * open(time);
    }

    /** Steady rumble for the top tier, fading out over fourteen blocks beyond the rim. */
    float rumble(Vec3 near, double time) {
        if (level < 4 || time > ends) {
            return 0;
        }
        double d = Math.sqrt(Math.pow(near.f_82479_ - at.f_82479_, 2) + Math.pow(near.f_82481_ - at.f_82481_, 2));
        // Full strength anywhere inside the rim. Worked number: seven blocks beyond the rim it is
        // 0.5.
        double edge = Mth.m_14008_(1 - (d - radius) / 14.0, 0, 1);
        return (float) (0.28 * edge * open(time));
    }

    private double height(ClientLevel level, double x, double z) {
        // Keyed by block column only (y packed as 0), so every point in one column shares a
        // height. NaN results, where no surface was found, are cached too. The cache is cleared
        // only by a rebuild.
        long key = BlockPos.m_121882_((int) Math.floor(x), 0, (int) Math.floor(z));
        Double cached = heights.get(key);
        if (cached != null) {
            return cached;
        }
        double y = SiegebreakerEarth.surface(level, x, z, at.f_82480_, SiegebreakerRules.quakeHeight(radius) + 2);
        heights.put(key, y);
        return y;
    }

    /** Rebuilds the geometry when the level changes or the radius moves by more than a quarter. */
    private void build(ClientLevel level, double now) {
        // builtFor starts at -1, which forces the first build. Changes of 0.25 or less keep the
        // old geometry and heights.
        if (builtFor >= 0 && builtLevel == this.level && Math.abs(builtFor - radius) <= 0.25F) {
            return;
        }
        boolean retier = builtLevel != this.level;
        double r = radius;
        // Heights must be cleared before anything below samples them, since the search range
        // depends on the new radius.
        heights.clear();
        rings.clear();
        ringRadii.clear();
        double limit = SiegebreakerRules.quakeHeight(r) + 2;
        // Concentric rings of plates, spaced by the ward's size.
        double step = Mth.m_14008_(r / 14.0, 0.55, 1.6);
        // Worked number: r = 14 gives step 1 and rings at 0.6, 1.6 … 13.6, which is 14 rings.
        // ringRadii and rings stay index-aligned.
        for (double ring = step * 0.6; ring < r - step * 0.3; ring += step) {
            ringRadii.add(ring);
            rings.add(SiegebreakerEarth.settled(
                    level, SiegebreakerEarth.ring(at.f_82479_, at.f_82481_, ring, step * 0.85,
                            seed + (long) (ring * 131)),
                    at.f_82480_, limit
            ));
        }
        // The rim ring at the ward's edge, thicker at higher tiers.
        double thrown = this.level <= 1 ? 0.5 : this.level == 2 ? 0.62 : this.level == 3 ? 0.85 : 1.15;
        rim = SiegebreakerEarth.settled(
                level, SiegebreakerEarth.ring(at.f_82479_, at.f_82481_, r - 0.2, thrown, seed + (long) (r * 10)),
                at.f_82480_, limit
        );
        // Surface heights along the rim, used by the dark band.
        rimY = new double[64];
        for (int i = 0; i < rimY.length; i++) {
            double a = i * (float) (Math.PI * 2) / rimY.length;
            rimY[i] = height(level, at.f_82479_ + Math.cos(a) * r, at.f_82481_ + Math.sin(a) * r);
        }
        // A tier change keeps the old crust fading out while the new one rises.
        if (retier) {
            // Must run before crust is reassigned below. On the very first build builtLevel is -1,
            // so this branch runs with an empty crust. A second tier change before the fade ends
            // replaces the fading list.
            oldCrust = crust;
            this.oldSince = now;
            // Crust exists only from tier three up; slots are redealt for the new tier.
            slots = this.level >= 3 ? slots() : List.of();
            // New slabs rise from the moment of the tier change.
            risenAt.clear();
        }
        crust = crust(level, r, now);
        // The top tier adds the pit, its spiral arms and the boulders.
        if (this.level >= 4) {
            double diameter = pitRadius(r);
            pit = SiegebreakerEarth.settled(
                    level, SiegebreakerEarth.field(at.f_82479_, at.f_82481_, diameter * 0.3, diameter, 1.0, 0.42, seed),
                    at.f_82480_, limit
            );
            // Five arms spiralling out of the pit, evenly spaced with a little jitter.
            arms.clear();
            Random spiller = new Random(seed + 5);
            int teeth = 5;
            double turn = spiller.nextDouble() * (float) (Math.PI * 2);
            for (int arm = 0; arm < teeth; arm++) {
                double a = turn + arm * (float) (Math.PI * 2) / teeth + (spiller.nextDouble() - 0.5) * 0.3;
                // About one segment per block of length, at least six.
                Random mine = new Random(seed + 50 + arm);
                // Worked number: r = 20 gives a pit radius of 5.6, so arms start at 4.48 and end
                // at 19. That is 15 segments. The minimum of six also keeps the division by
                // segments - 1 below from reaching zero.
                int segments = (int) Math.max(6, (r - diameter * 0.8) / 1.0);
                double[][] rill = new double[segments][];
                for (int i = 0; i < segments; i++) {
                    double flow = i / (segments - 1.0);
                    double away = diameter * 0.8 + (r * 0.95 - diameter * 0.8) * flow;
                    // Logarithmic spiral: the angle grows by SPIRAL times ln(distance / start), so
                    // the first point sits at angle a.
                    double bend = a + SPIRAL * Math.log(away / (diameter * 0.8))
                            + (mine.nextDouble() - 0.5) * 0.06;
                    double x = at.f_82479_ + Math.cos(bend) * away, z = at.f_82481_ + Math.sin(bend) * away;
                    rill[i] = new double[] {x, height(level, x, z), z, bend};
                }
                arms.add(rill);
            }
            int cast = (int) (10 + r * 0.6);
            // Boulders are only ever appended while at the top tier, each seeded by its own index.
            // Growth leaves existing boulders unchanged, and a shrink keeps the extra ones. Worked
            // number: r = 20 casts 22.
            for (int i = boulders.size(); i < cast; i++) {
                boulders.add(boulder(new Random(seed + 900 + i), i));
            }
        } else {
            pit = List.of();
            arms.clear();
            boulders.clear();
        }
        builtFor = radius;
        builtLevel = this.level;
    }

    /** Earth-coloured dust for the rim and the shock front. */
    private static final DustParticleOptions DUST =
            new DustParticleOptions(
                    new Vector3f(0.42F, 0.35F, 0.27F), 1.7F
            );

    private static final double SPIRAL = 1.15;

    /** Number of crust slots dealt around the ring. */
    private static final int CRUST_SLOTS = 66;

    /**
     * Lays each dealt slot's slab on the ground just inside the rim. Slots outside the kept
     * share, or without ground under them, are left out.
     */
    private List<Crust> crust(ClientLevel level, double r, double now) {
        if (slots.isEmpty()) {
            return List.of();
        }
        // Share of slots to keep so slabs sit roughly every 2.9 (top tier 3.4) blocks along the rim.
        double window = (float) (Math.PI * 2) * r / (this.level >= 4 ? 3.4 : 2.9) / CRUST_SLOTS;
        // Worked number: r = 20 at tier 3 gives a window of 2π·20/2.9/66 ≈ 0.66, so about two
        // thirds of the slots get a slab. At 3.4 blocks per slab the window is ≈ 0.56. Once the
        // window reaches 1, every dealt slot is kept.
        List<Crust> made = new ArrayList<>();
        // The fractional part of index times 0.618 never changes for a slot, and the window only
        // widens as the ward grows. So growth only adds slabs, and slabs already kept stay kept.
        for (Slot slot : slots) {
            // Golden-ratio hash of the index picks a stable, evenly spread subset.
            if (((slot.index * 0.6180339887) % 1) >= window) {
                continue;
            }
            double cx = at.f_82479_ + Math.cos(slot.angle) * (r - slot.inset);
            double cz = at.f_82481_ + Math.sin(slot.angle) * (r - slot.inset);
            double cy = height(level, cx, cz);
            if (Double.isNaN(cy)) {
                continue;
            }
            SiegebreakerEarth.Ground ground = SiegebreakerEarth.ground(level, cx, cy, cz);
            if (ground == null) {
                continue;
            }
            // computeIfAbsent keeps a slab's rise time across rebuilds at the same tier, so a
            // growth rebuild does not make slabs rise again. Only newly admitted slots start
            // rising now.
            made.add(new Crust(slot, cx, cy, cz, Math.cos(slot.angle), Math.sin(slot.angle),
                    risenAt.computeIfAbsent(slot.index, i -> now), ground));
        }
        return made;
    }

    /**
     * Deals the crust slots for the current tier from the ward's seed, so the same ward always
     * gets the same slots.
     */
    private List<Slot> slots() {
        boolean spires = level >= 4;
        // Seeded per tier, so each tier of the same ward always deals the same slots.
        Random dealer = new Random(seed + level * 31L);
        List<Slot> hand = new ArrayList<>();
        for (int i = 0; i < CRUST_SLOTS; i++) {
            // About one slot in seven is left empty.
            boolean breach = dealer.nextDouble() < 0.14;
            double angle = (float) (Math.PI * 2) * (i + dealer.nextDouble() * 0.6) / CRUST_SLOTS;
            double inset = (spires ? 2.2 : 1.1) + (dealer.nextDouble() - 0.5) * 0.7;
            // At the top tier some slabs are tall and stand steeper.
            boolean tall = spires && dealer.nextDouble() < 0.22;
            double width = spires ? 2.2 + dealer.nextDouble() * 1.8 : 1.6 + dealer.nextDouble() * 1.2;
            double length = spires
                    ? (tall ? 3.2 + dealer.nextDouble() * 1.4 : 1.7 + dealer.nextDouble() * 1.3)
                    : 1.05 + dealer.nextDouble() * 0.75;
            double thick = spires ? 0.5 + dealer.nextDouble() * 0.35 : 0.3 + dealer.nextDouble() * 0.15;
            // Lean: 66-80 degrees for tall slabs, 48-70 for other top-tier ones, 44-68 below.
            double theta = Math.toRadians(spires
                    ? (tall ? 66 + dealer.nextDouble() * 14 : 48 + dealer.nextDouble() * 22)
                    : 44 + dealer.nextDouble() * 24);
            // Phase of the slab's slow sway.
            double wobble = dealer.nextDouble() * (float) (Math.PI * 2);
            // Delay before the slab rises, so they come up one after another.
            double stagger = dealer.nextDouble() * 5;
            // How far each end of the slab is cut back.
            double edge0 = 0.72 + dealer.nextDouble() * 0.28;
            double edge1 = 0.72 + dealer.nextDouble() * 0.28;
            // Every roll is taken before this check, so an empty slot does not shift the rolls of
            // later slots. Kept slots keep their own index, which leaves gaps in the indices.
            if (!breach) {
                hand.add(new Slot(i, angle, inset, width, length, thick, theta, wobble, stagger, edge0, edge1));
            }
        }
        return hand;
    }

    /** One boulder: a twelve-corner hull in three rings, with its own orbit parameters. */
    private static Boulder boulder(Random r, int i) {
        // The product of two rolls keeps most boulders small.
        double size = 0.5 + r.nextDouble() * r.nextDouble() * 0.85;
        double[][] corners = new double[12][];
        for (int ring = 0; ring < 3; ring++) {
            double spread = ring == 0 ? 0.92 : ring == 1 ? 1.0 : 0.28 + r.nextDouble() * 0.25;
            double up = ring == 0 ? 0.36 : ring == 1 ? -0.02 : -0.95 - r.nextDouble() * 0.5;
            // The bottom ring is narrower and shifted a little, so the rock tapers unevenly.
            double ax = ring == 2 ? (r.nextDouble() - 0.5) * 0.6 : 0;
            double az = ring == 2 ? (r.nextDouble() - 0.5) * 0.6 : 0;
            for (int c = 0; c < 4; c++) {
                // Corners go round each ring in the order (-,-), (+,-), (+,+), (-,+), stored at
                // ring * 4 + c: ring 0 on top, ring 1 at the middle, ring 2 at the bottom.
                double cx = c == 0 || c == 3 ? -1 : 1, cz = c < 2 ? -1 : 1;
                corners[ring * 4 + c] = new double[] {
                        cx * spread * (0.78 + r.nextDouble() * 0.4) + ax, up + (r.nextDouble() - 0.5) * 0.14,
                        cz * spread * (0.78 + r.nextDouble() * 0.4) + az
                };
            }
        }
        // 2.399963 is the golden angle in radians, which spreads the boulders around the circle
        // without clumping. Period is 240–420 units and height 1.3–3.9.
        return new Boulder(i * 2.399963 + r.nextDouble(), 240 + r.nextDouble() * 180,
                r.nextDouble(), 1.3 + r.nextDouble() * 2.6, size, r.nextDouble() * (float) (Math.PI * 2), corners);
    }

    /** Time a shock front takes to run from the rim to the centre. */
    private double closing() {
        // Worked number: radius 13 runs in 5 units, and 26 or more runs in the cap of 13.
        return Mth.m_14008_(radius / 2.6, 5, 13);
    }

    /** Radius of the shock front that started at {@code from}. */
    private double front(double time, double from) {
        // Equals radius when the shock starts, 0 at the centre after closing(), and negative
        // afterwards. Worked number: radius 26 gives a run of 10, so 5 units in the front is at
        // 13.
        return radius * (1 - (time - from) / closing());
    }

    /**
     * How close distance {@code d} lies to the latest or previous shock front: 1 on the front,
     * falling to 0 at {@code width} away.
     */
    private double passing(double d, double time, double width) {
        double best = 0;
        // A front is skipped before its shock starts and once it has run more than width past the
        // centre. Keeping the previous shock lets an unfinished front still lift the ground after
        // a new shock arrives.
        for (double from : new double[] {lastPulse, prevPulse}) {
            if (time < from) continue;
            double front = front(time, from);
            if (front < -width) continue;
            best = Math.max(best, 1 - Math.abs(d - front) / width);
        }
        return Math.max(0, best);
    }

    /**
     * Inward pull after the latest shock, 0..1: rises over the first three units, then eases
     * back to zero over the next six.
     */
    private double dragged(double time) {
        double age = time - lastPulse;
        if (age < 0 || age > 14) {
            return 0;
        }
        return age < 3
                ? Math.sin(age / 3 * Math.PI / 2)
                : 1 - SiegebreakerChoreo.smooth((age - 3) / 6);
    }

    /** Ease-out from 0 to 1 with a slight overshoot. */
    private static double pop(double t) {
        t = Mth.m_14008_(t, 0, 1);
        double s = 1.6;
        // Worked numbers: gives 0 at t = 0 and 1 at t = 1, peaks near 1.09 around t = 0.59, and is
        // 1.04 at t = 0.8. The overshoot also tips a slab past its lean briefly.
        return 1 + (s + 1) * Math.pow(t - 1, 3) + s * Math.pow(t - 1, 2);
    }

    /** Draws the ground geometry: rings, rim, crust and, at the top tier, pit and boulders. */
    void draw(
            VertexConsumer vb, Matrix4f pose, Matrix3f normal, ClientLevel level, double now
    ) {
        float life = open(now);
        if (life <= 0) {
            return;
        }
        if (!looked) {
            looked = true;
            // The block under the centre, looked up once.
            ground = SiegebreakerEarth.ground(level, at.f_82479_, at.f_82480_, at.f_82481_);
        }
        // The ground is looked up only once. If it is null, this view never builds or draws, and
        // drawDark returns as well.
        if (ground == null) {
            return; // no ground under the centre
        }
        build(level, now);
        double age = now - born;
        double r = radius;
        // Longer, slower waves for bigger wards.
        double wavelength = Mth.m_14008_(r / 3.2, 1.4, 5);
        double speed = wavelength / 12;
        double crest = crestAmp(this.level) * life;
        double high = pulseAmp(this.level) * life;
        // Width of the band lifted by a passing shock front.
        double wells = this.level >= 4 ? 1.7 : 0.95;
        for (int k = 0; k < rings.size(); k++) {
            double ring = ringRadii.get(k);
            // A travelling crest plus the lift of a passing shock, both weaker toward the rim.
            double phase = (ring - speed * age) / wavelength;
            // Raising the cosine to the fourth power narrows each crest. The shock term uses the
            // same front as tremble, with a width of 1.7 at the top tier.
            double lift = crest * Math.pow(Math.max(0, Math.cos((float) (Math.PI * 2) * phase)), 4) * (1 - 0.35 * ring / r)
                    + high * passing(ring, now, wells) * (1 - 0.5 * ring / r);
            // Rings that would barely move are not drawn at all.
            if (lift < 0.012) {
                continue;
            }
            double cycle = passing(ring, now, wells);
            // A ring on a passing front always tilts one way. Otherwise the tilt follows the
            // travelling wave.
            double tilt = cycle > 0.05 ? 1 : -Math.sin((float) (Math.PI * 2) * phase);
            double lift2 = lift;
            double dark = 0.55 * cycle;
            SiegebreakerEarth.draw(
                    vb, pose, normal, ground, rings.get(k), at.f_82479_, at.f_82480_, at.f_82481_,
                    plate -> new SiegebreakerEarth.Stance(
                            lift2 * (0.55 + 0.6 * plate.rnd(7)),
                            Math.min(0.62, lift2 * 3) * tilt * (0.6 + 0.8 * plate.rnd(8)),
                            0, dark, 0.86f + 0.14f * (float) plate.rnd(9)
                    )
            );
        }
        // The rim plates, lifted more at higher tiers.
        double creepCap = this.level <= 1 ? 0.05 : this.level == 2 ? 0.08 : this.level == 3 ? 0.12 : 0.18;
        double creep = this.level <= 1 ? 0.1 : this.level == 2 ? 0.16 : this.level == 3 ? 0.24 : 0.34;
        // Inward offset shared by the rim and the crust: the growth slide plus the shock's pull.
        double engage = slide(now) + 0.42 * dragged(now);
        SiegebreakerEarth.draw(
                vb, pose, normal, ground, rim, at.f_82479_, at.f_82480_, at.f_82481_,
                plate -> {
                    double d = plate.rnd(11);
                    return new SiegebreakerEarth.Stance(
                            (creepCap + creep * d) * life, (0.15 + 0.32 * d) * life, 0, engage, 0.84f + 0.14f * (float) plate.rnd(12)
                    );
                }
        );
        // Current crust slabs, each rising after its own delay.
        for (Crust slab : crust) {
            // The rise lasts eleven units after the slot's stagger. Before the stagger t is
            // clamped to 0, pop gives 0, and drawCrust skips the slab.
            drawCrust(vb, pose, normal, slab, pop((now - slab.since - slab.slot.stagger) / 11) * life, now, engage);
        }
        // The previous tier's crust, fading out.
        if (!oldCrust.isEmpty()) {
            // Once the fade reaches zero, the old slabs are released.
            double leaving = 1 - SiegebreakerChoreo.smooth((now - oldSince) / 16);
            if (leaving <= 0) {
                oldCrust = List.of();
            } else {
                for (Crust slab : oldCrust) {
                    drawCrust(vb, pose, normal, slab, leaving * life, now, 0);
                }
            }
        }
        if (this.level >= 4) {
            drawPit(vb, pose, normal, age, life);
            drawBoulders(vb, pose, normal, level, age, now, life);
        }
    }

    /** Draws one crust slab, raised and tilted further by a passing shock front. */
    private void drawCrust(
            VertexConsumer vb, Matrix4f pose, Matrix3f normal, Crust slab, double grow, double now, double engage
    ) {
        if (grow <= 0.01) {
            return;
        }
        double cycle = passing(Math.hypot(slab.x - at.f_82479_, slab.z - at.f_82481_), now, 2.2);
        Slot s = slab.slot;
        // Lean grows with the rise, capped at 1.15 times the dealt lean.
        double theta = s.theta * Math.min(1.15, grow);
        // A slight sway at the top tier.
        double alive = level >= 4 ? Math.sin(now * 0.55 + s.wobble) * 0.012 : 0;
        SiegebreakerEarth.crust(
                vb, pose, normal, slab.ground,
                slab.x - slab.ux * engage, slab.y + 0.1 * cycle, slab.z - slab.uz * engage,
                slab.ux, slab.uz, s.width, s.length, s.thick,
                theta + alive + 0.3 * cycle, s.edge0, s.edge1
        );
    }

    /**
     * The pit: plates lift more toward its outer rings and turn a little further with time and
     * with each shock, inner rings turning fastest.
     */
    private void drawPit(VertexConsumer vb, Matrix4f pose, Matrix3f normal, double age, float life) {
        SiegebreakerEarth.draw(
                vb, pose, normal, ground, pit, at.f_82479_, at.f_82480_, at.f_82481_,
                plate -> {
                    // Inside this lambda, at is the plate's ring fraction, 0 for the innermost
                    // ring and 1 for the outermost, and it hides the centre field.
                    double at = plate.rings() <= 1 ? 1 : (double) plate.ring() / (plate.rings() - 1);
                    double cant = plate.rnd(1);
                    double dark = plate.rnd(2);
                    double settle = SiegebreakerChoreo.smooth((age + born - lastPulse) / 8);
                    // Each shock adds 0.3 to the turn, eased in over eight units after the shock
                    // (age + born is the current time). Dividing by ring + 1 makes the inner rings
                    // turn fastest.
                    double reach = 0.011 * age + 0.3 * (shocks + settle);
                    return new SiegebreakerEarth.Stance(
                            (0.015 + 0.2 * at * at * (0.6 + 0.6 * cant)) * life,
                            (0.16 + 0.34 * at + 0.10 * dark) * life,
                            -reach / (plate.ring() + 1), 0,
                            0.55f + 0.4f * (float) at + 0.05f * (float) dark
                    );
                }
        );
    }

    /**
     * The boulders travel from near the rim in toward the pit along a spiral, arcing up on the
     * way and tumbling slowly.
     */
    private void drawBoulders(
            VertexConsumer vb, Matrix4f pose, Matrix3f normal, ClientLevel level, double age, double now, float life
    ) {
        double brim = pitRadius(radius);
        for (Boulder b : boulders) {
            double phase = (age / b.period + b.phase) % 1;
            // Over one period the boulder travels from 0.95 r at phase 0 to half the pit radius at
            // phase 1.
            double d = brim * 0.5 + (radius * 0.95 - brim * 0.5) * (1 - phase);
            double a = b.angle + SPIRAL * Math.log(d / (brim * 0.8)) * 0.6;
            double y = height(level, at.f_82479_ + Math.cos(a) * d, at.f_82481_ + Math.sin(a) * d);
            if (Double.isNaN(y)) {
                continue;
            }
            // Zero at both ends of the trip. Because of the 0.75 power, the arc peaks before
            // halfway, near phase 0.4.
            double fly = Math.sin(Math.PI * Math.pow(phase, 0.75));
            // Slow bob plus a kick from a passing shock front.
            double sway = Math.sin(now * 0.07 + b.wobble) * 0.18 + 0.3 * passing(d, now, 3);
            double slung = d - 1.5 * dragged(now);
            double px = at.f_82479_ + Math.cos(a) * slung, pz = at.f_82481_ + Math.sin(a) * slung;
            // Worked number for the size below: radius 3.5 scales boulders to 0.75, and from
            // radius 7 up they keep full size.
            double rise = (b.high * Math.pow(Math.max(0, fly), 0.7) + sway * fly) * life;
            // Smaller wards get smaller boulders.
            double size = b.size * Math.min(1, radius / 14F + 0.5);
            // Slow tumble on three axes at unrelated rates.
            double u = b.wobble;
            double rx = Math.sin(now * 0.021 + u) * 0.38, rz = Math.cos(now * 0.017 + u * 2) * 0.38;
            double ry = now * 0.012 + u;
            SiegebreakerEarth.rock(vb, pose, normal, ground, px, y + rise, pz, size, b.corners, rx, ry, rz);
        }
    }

    private static void vertex(
            VertexConsumer vb, Matrix4f pose, double x, double y, double z, float[] c, float a
    ) {
        // Alpha is clamped to 0..1. Every shape in this class emits exactly four vertices per call
        // group.
        vb.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(c[0], c[1], c[2], Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /**
     * Streaks running inward with the latest shock front, bright at their inner end and fading
     * toward the outer one and over the front's run.
     */
    private void drawStreaks(
            VertexConsumer vb, Matrix4f pose, ClientLevel level, double now, float[] c, float life
    ) {
        double age = now - lastPulse;
        // Streaks keep fading for three units after the front reaches the centre. Worked number:
        // radius 10 draws 22 streaks.
        double reach = closing() + 3;
        if (age < 0 || age > reach) return;
        int n = (int) Mth.m_14008_(radius * 2.2, 10, 64);
        float shine = (this.level <= 1 ? 0.5f : this.level == 2 ? 0.6f : this.level == 3 ? 0.72f : 0.85f) * life;
        for (int i = 0; i < n; i++) {
            double a = (float) i * 2.399963 + seed + shocks * 1.3; // stable per ward, fresh after a hit
            // Each streak runs at a slightly different speed.
            double speed = 0.8 + (i * 7 % 11) / 10.0 * 0.45;
            // Starts just outside the rim at 1.02 r. The per-streak speed runs from 0.8 to 1.25
            // times the front's speed.
            double near = radius * (1.02 - age / closing() * speed);
            double far = Math.min(radius * 1.02, near + Math.min(radius * 0.32, 1.2 + radius * 0.14));
            if (near < 0.3) near = 0.3;
            if (far <= near) continue;
            double ux = Math.cos(a), uz = Math.sin(a);
            double y0 = height(level, at.f_82479_ + ux * near, at.f_82481_ + uz * near);
            double y1 = height(level, at.f_82479_ + ux * far, at.f_82481_ + uz * far);
            // A streak that would span a step of more than 1.6 blocks is skipped instead of being
            // bent over the ledge. The rim band and the arms use the same limit.
            if (Double.isNaN(y0) || Double.isNaN(y1) || Math.abs(y0 - y1) > 1.6) continue;
            float fade = shine * (float) (1 - age / reach);
            // Half width, narrower near the centre.
            double half = (0.1 + 0.05 * (i % 3)) * Math.min(1, near / 3 + 0.4);
            // Small lifts keep the overlays above the ground and apart from each other: band
            // 0.006, arms 0.007, discs 0.008 and 0.009, streaks 0.009.
            y0 += 0.009;
            y1 += 0.009;
            double px = -uz * half, pz = ux * half;
            // The outer end tapers to 30% of the width.
            double ix = px * 0.3, iz = pz * 0.3;
            vertex(vb, pose, at.f_82479_ + ux * near - px, y0, at.f_82481_ + uz * near - pz, c, fade);
            vertex(vb, pose, at.f_82479_ + ux * near + px, y0, at.f_82481_ + uz * near + pz, c, fade);
            vertex(vb, pose, at.f_82479_ + ux * far + ix, y1, at.f_82481_ + uz * far + iz, c, 0);
            vertex(vb, pose, at.f_82479_ + ux * far - ix, y1, at.f_82481_ + uz * far - iz, c, 0);
        }
    }

    /**
     * Dark overlays: the shock streaks, a soft band along the rim, and at the top tier the arms
     * and the two dark discs over the pit.
     */
    void drawDark(VertexConsumer vb, Matrix4f pose, ClientLevel level, double now, float[] c) {
        // Nothing is built yet without ground under the centre.
        if (ground == null || rimY.length == 0) return;
        float life = open(now);
        if (life <= 0) return;
        drawStreaks(vb, pose, level, now, c, life);
        float dark = (this.level <= 1 ? 0.32f : this.level == 2 ? 0.42f : this.level == 3 ? 0.55f : 0.7f) * life;
        double band = this.level <= 2 ? 0.75 : this.level == 3 ? 1.05 : 1.5;

        // Two quads per segment: fading in from inside the rim, darkest just inside it, fading
        // out just beyond it.
        int n = rimY.length;
        // Worked numbers: at the top tier the band is 1.5, so alpha is 0 at r − 1.5, full at r −
        // 0.45 and 0 again at r + 0.45.
        double inner = radius - band, outer = radius + band * 0.3;
        double mid = radius - band * 0.3;
        for (int k = 0; k < n; k++) {
            // The modulo joins the last sample back to the first, closing the loop.
            double y0 = rimY[k], y1 = rimY[(k + 1) % n];
            if (Double.isNaN(y0) || Double.isNaN(y1) || Math.abs(y0 - y1) > 1.6) continue;
            y0 += 0.006;
            y1 += 0.006;
            double a0 = k * (float) (Math.PI * 2) / n;
            double a1 = (k + 1) * (float) (Math.PI * 2) / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertex(vb, pose, at.f_82479_ + c0 * inner, y0, at.f_82481_ + s0 * inner, c, 0);
            vertex(vb, pose, at.f_82479_ + c0 * mid, y0, at.f_82481_ + s0 * mid, c, dark);
            vertex(vb, pose, at.f_82479_ + c1 * mid, y1, at.f_82481_ + s1 * mid, c, dark);
            vertex(vb, pose, at.f_82479_ + c1 * inner, y1, at.f_82481_ + s1 * inner, c, 0);
            vertex(vb, pose, at.f_82479_ + c0 * mid, y0, at.f_82481_ + s0 * mid, c, dark);
            vertex(vb, pose, at.f_82479_ + c0 * outer, y0, at.f_82481_ + s0 * outer, c, 0);
            vertex(vb, pose, at.f_82479_ + c1 * outer, y1, at.f_82481_ + s1 * outer, c, 0);
            vertex(vb, pose, at.f_82479_ + c1 * mid, y1, at.f_82481_ + s1 * mid, c, dark);
        }

        if (this.level < 4) return;

        // The arms: strips that narrow and fade toward their outer end, faint along one edge.
        float flood = 0.86f * life;
        for (double[][] rills : arms) {
            for (int k = 0; k + 1 < rills.length; k++) {
                double[] p0 = rills[k], p1 = rills[k + 1];
                if (Double.isNaN(p0[1]) || Double.isNaN(p1[1]) || Math.abs(p0[1] - p1[1]) > 1.6) continue;
                double t0 = k / (rills.length - 1.0);
                double t1 = (k + 1) / (rills.length - 1.0);
                // Half width runs from 0.7 at the pit end to 0.15 at the outer end. Alpha stays
                // full until 80% of the way out, then falls to 0 at the end.
                double w0 = 0.15 + 0.55 * (1 - t0);
                double w1 = 0.15 + 0.55 * (1 - t1);
                // One sideways direction shared by both ends of the segment.
                double dx = p1[0] - p0[0], dz = p1[2] - p0[2];
                // The 0.001 floor avoids dividing by zero when two points coincide.
                double len = Math.max(0.001, Math.hypot(dx, dz));
                double sx = -dz / len, sz = dx / len;
                float f0 = flood * (float) Math.min(1, (1 - t0) * 5);
                float f1 = flood * (float) Math.min(1, (1 - t1) * 5);
                vertex(vb, pose, p0[0] - sx * w0, p0[1] + 0.007, p0[2] - sz * w0, c, f0 * 0.2f);
                vertex(vb, pose, p0[0] + sx * w0, p0[1] + 0.007, p0[2] + sz * w0, c, f0);
                vertex(vb, pose, p1[0] + sx * w1, p1[1] + 0.007, p1[2] + sz * w1, c, f1);
                vertex(vb, pose, p1[0] - sx * w1, p1[1] + 0.007, p1[2] - sz * w1, c, f1 * 0.2f);
            }
        }

        // A lighter disc over the whole pit and a near-opaque one over its middle.
        double hole = pitRadius(radius);
        SiegebreakerFx.disc(vb, pose, at.f_82479_, at.f_82480_ + 0.008, at.f_82481_, hole * 1.02, 0.6f * life, seed);
        SiegebreakerFx.disc(vb, pose, at.f_82479_, at.f_82480_ + 0.009, at.f_82481_, hole * 0.42, 0.97f * life, seed + 1);
    }

    /**
     * Particles: block dust across the disc, coloured dust at the rim, an inward puff after each
     * shock and, at the top tier, particles along the arms and debris along the shock front.
     */
    void tick(ClientLevel level, double now, Random r, Vec3 viewer) {
        // Only while running and for viewers within 48 blocks of the rim.
        if (at == null || now > ends) return;
        if (Math.sqrt(Math.pow(viewer.f_82479_ - at.f_82479_, 2) + Math.pow(viewer.f_82481_ - at.f_82481_, 2))
                > radius + 48.0F) return;
        // The block under the centre supplies the dust texture.
        BlockPos sideAt = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        BlockState side = level.m_8055_(sideAt);
        if (side.m_60795_()) return; // nothing solid to throw

        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, side);
        // Worked numbers: tier 2 at r = 10 gives 9 motes per tick, and tier 4 at r = 20 hits the
        // cap of 26.
        int seen = (int) Math.min(this.level >= 4 ? 26 : 14, (this.level + 1) * (1 + radius * 0.22));
        double lift = this.level <= 1 ? 0.1 : this.level == 2 ? 0.12 : this.level == 3 ? 0.17 : 0.24;
        for (int i = 0; i < seen; i++) {
            // The square root spreads the dust evenly over the disc's area instead of bunching it
            // at the centre.
            double a = r.nextDouble() * (float) (Math.PI * 2), d = Math.sqrt(r.nextDouble()) * radius;
            double x = at.f_82479_ + Math.cos(a) * d;
            double z = at.f_82481_ + Math.sin(a) * d;
            double y = height(level, x, z);
            if (!Double.isNaN(y)) {
                level.m_7106_(dust, x, y + 0.1, z, 0, lift + r.nextDouble() * lift, 0);
            }
        }
        // Now and then a coloured mote on the rim, drifting outward.
        if (r.nextDouble() < 0.12 + 0.06 * this.level) {
            double a = r.nextDouble() * (float) (Math.PI * 2);
            double d = radius;
            double x = at.f_82479_ + Math.cos(a) * d;
            double z = at.f_82481_ + Math.sin(a) * d;
            double y = height(level, x, z);
            if (!Double.isNaN(y)) {
                level.m_7106_(DUST, x, y + 0.15, z,
                        Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03);
            }
        }

        // Once after each shock: puffs near the rim pulled inward.
        if (inhale) {
            // The early returns above leave the flag set, so a shock missed while far away or on
            // air still puffs on a later tick that passes them.
            inhale = false;
            // Worked numbers: r = 10 gives 30 puffs. The kick reaches its cap of 0.75 from about r
            // = 9.75.
            int puffs = (int) Math.min(46, 8 + radius * 2.2);
            double kick = Math.min(0.75, radius / 13f);
            for (int i = 0; i < puffs; i++) {
                double a = r.nextDouble() * (float) (Math.PI * 2);
                double d = radius * (0.72 + r.nextDouble() * 0.3);
                double x = at.f_82479_ + Math.cos(a) * d, z = at.f_82481_ + Math.sin(a) * d;
                double y = height(level, x, z);
                if (Double.isNaN(y)) continue;
                // Inward impulse with a slight rise.
                double v = kick * (0.7 + r.nextDouble() * 0.5);
                level.m_7106_(i % 4 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                        x, y + 0.2 + r.nextDouble() * 0.4, z, -Math.cos(a) * v, 0.01, -Math.sin(a) * v);
            }
        }
        // Top tier: particles along the arms, drifting in toward the pit.
        if (this.level < 4) return;
        for (double[][] rill : arms) {
            if (r.nextDouble() > 0.3) continue;
            // Inside this loop, at is one arm point (x, y, z, heading) and hides the centre field.
            // A negative speed along the heading moves toward the centre.
            double[] at = rill[r.nextInt(rill.length)];
            if (Double.isNaN(at[1])) continue;
            double fall = -0.05 - r.nextDouble() * 0.05;
            level.m_7106_(ParticleTypes.f_123762_, at[0], at[1] + 0.2, at[2],
                    Math.cos(at[3]) * fall, 0.005, Math.sin(at[3]) * fall);
        }

        // Debris thrown up along the current shock front.
        double reach = front(now, lastPulse);
        // Debris stops once the front has passed the centre.
        if (now >= lastPulse && reach >= 0) {
            for (int i = 0; i < 8; i++) {
                double a = r.nextDouble() * (float) (Math.PI * 2);
                double x = at.f_82479_ + Math.cos(a) * reach;
                double z = at.f_82481_ + Math.sin(a) * reach;
                double y = height(level, x, z);
                if (Double.isNaN(y)) continue;
                level.m_7106_(dust, x, y + 0.2, z,
                        Math.cos(a) * 0.06, 0.25 + r.nextDouble() * 0.3, Math.sin(a) * 0.06);
                if (i < 3) {
                    level.m_7106_(DUST, x, y + 0.2, z,
                            Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
                }
            }
        }
    }
}
