package com.example.mymod.Divine.colossus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * The Colossus's walking brain. Owns the live body and answers
 * {@link #pose(double)} for the renderer.
 *
 * <p>Feet and body are simulated one whole tick at a time from the clock.
 * Every simulated tick is recorded in a bounded history, and a fractional
 * pose is interpolated between a tick's previous and current state.
 */
public final class ColossusLegs {
    static final double TRIGGER = 8.0;
    /** Beyond this a re-plant is required rather than optional. */
    static final double COMFORT = 15.0;
    /** Drift from the rest spot tolerated while standing. */
    static final double REST_TOLERANCE = 2.2;
    /** Blocks per tick. */
    static final double LEG_SPEED = 0.9;
    /**
     * Bounds in ticks for a standing re-plant swing.
     */
    static final double MIN_STEP = 24.0;
    static final double MAX_STEP = 36.0;
    /**
     * Ticks after a swing begins during which optional re-plants wait.
     */
    static final int GAP = 9;
    static final double STRIDE = 32.0;
    /** Fraction of a stride spent on the ground. */
    static final double DUTY = 0.785;
    static final double MIN_SWING = 20, MAX_SWING = 44;
    /** Below this speed the cycle holds still and the feet get their turn. */
    static final double WALKING = 0.02;
    /**
     * Turn rate in rad per tick is counted at 6 times as groundspeed.
     */
    static final double TURN_LEVER = 6.0;
    static final double SLOW_SWING = 30.0;
    /**
     * Ticks of unload before a beat, and the least time planted before a foot is armed again.
     */
    static final double UNLOAD = 12.0;
    static final double LIFT_FORE = 6.5, LIFT_HIND = 5.0;
    static final double FULL_STEP = 20.0;
    static final double TOP_SPEED = 0.3;
    /**
     * Longest time, in ticks, that travel() keeps accelerating.
     */
    static final double GATHERING = 40.0;
    static final double TURN_STRIDE = 24.0;
    static final double HARD_TURN = 0.007;
    static final double TURN_WIDER = 2.5;
    static final double SMALL_STRIDE = 16.0;
    /**
     * Beat of each leg in the cycle; girdle mates are half a cycle apart.
     */
    static final double[] BEAT = {0.0, 0.25, 0.5, 0.75};

    static final double GATHER_FORE = 7.0;
    static final double GATHER_HIND = 2.5;

    /**
     * Cycle count; its fractional part is compared against BEAT.
     */
    private double phase;
    private double lastSwing = 20.0, lastStand = 60.0;

    /** Optional posture overlay (kneel, lower), sampled from the clock. */
    public ColossusPosture posture;

    /** Hook that may adjust the pose before it is assembled. */
    public interface Expression { void at(double t, ColossusGait.Pose pose); }
    public Expression expression;

    /** What a foot is standing on or heading for, as handed to the pose. */
    public record Contact(Vec3 landing,
                          double supportHeight, double groundHeight,
                          double ticksToLand, double plantedTicks,
                          boolean raisedSupport) {}

    /** Where and when a foot was placed; {@code stood} marks the initial
     * placements of a settled body. */
    public record Landing(Vec3 at, double t, int seed,
                          int leg, boolean stood) {}

    /** Landings within {@code window} ticks before {@code now}. */
    public List<Landing> landings(double now, double window) {
        List<Landing> out = new ArrayList<>();
        // Inclusive window; landings stamped after now are left out.
        for (Landing l : landings) if (l.t <= now && now - l.t <= window) out.add(l);
        return out;
    }

    /** Whether a leg is currently planted (not mid-lift). */
    public boolean planted(int leg) {
        return !legs[leg].moving;
    }
    private final ColossusGait gait;
    private final DoubleUnaryOperator clock;

    private final Leg[] legs = new Leg[4];

    /** Last simulated tick. {@code Long.MIN_VALUE} = nothing yet. */
    private long simT = Long.MIN_VALUE;
    /** Tick whose replay could not be settled. */
    private long failedAt = Long.MIN_VALUE;

    /**
     * pose() can revisit any of the last 64 ticks without simulating again.
     */
    static final int HISTORY = 64;
    private final Snapshot[] history = new Snapshot[HISTORY];

    private Body body;
    private Body bodyO;

    /** Velocities of the body follow-springs, simulation-time state. */
    private double heightV, pitchV, rollV, surgeV, rideV, bendV, accelV;
    /** Groundspeed of the previous simulated tick, for the acceleration lean. */
    private double lastSpeed;

    private record Foot(Vec3 before, Vec3 now,
                        boolean moving, boolean wasMoving, double progress, double oldProgress,
                        double clear, long landedAt, Vec3 target,
                        double ground, double touchdown, boolean raised,
                        double unload, double oldUnload) {}

    private record Body(double height, double pitch, double roll, double surge,
                        double compression, double phase,
                        double ride, double bend, double accel,
                        Girdle hind, Girdle fore) {}

    /** Offsets of one leg pair's girdle against the body frame: slid
     * fore-aft, rolled, yawed and raised by the pair's own loading. */
    private record Girdle(double shift, double roll, double yaw, double vault) {
        static final Girdle REST = new Girdle(0, 0, 0, 0);
    }

    /** The whole-body state at one tick. */
    private record Snapshot(long tick, Foot[] feet, Body before, Body now) {}

    /** Velocities of the girdle follow-springs: shift, roll, yaw, vault —
     * hind girdle first, then fore. */
    private final double[] girdleV = new double[8];

    private boolean strode;
    /** Recent ground slope, smoothed. */
    private double steep;
    /** How much a steep grade shortens the stride. */
    static final double STEEP_SHORTER = 0.5;
    /** Recent signed climb, smoothed; pulls the rest spots in on climbs. */
    private double climb;

    private final ArrayDeque<Landing> landings = new ArrayDeque<>();

    /* debug counters: choices, rise calls, failed choices, rejected and forced rises */
    static long CHOOSE, CLEAR, FAILED, TOO_QUICK, TOO_FOLDED, FORCED;

    static final double MIN_REACH_HIND = 16.0;
    static final double MIN_REACH_FORE = 22.0;
    static final double SWING_ABOVE = 7.0;
    static final double ASCENT_REACH = 4.0;

    static final double
        APEX = 0.4,
        SETTING = 1.7,
        PASSING = 0.4,
        SNATCH = 2.2,
        DROP = 2.0,
        NEAR_HIND = 19.0,
        NEAR_FORE = 27.0;
    /** Ticks over which the acceleration is measured. */
    private static final double PACE_WINDOW = 6.0;
    static final double SHIFT_HIND = 1.25;
    static final double SHIFT_FORE = 0.95;
    static final double TIP_HIND = 0.06;
    static final double TIP_FORE = 0.045;
    static final double TURN_HIND = 0.0045;
    static final double TURN_FORE = 0.0035;
    static final double STRUT = 40.0;
    /**
     * Most the body sinks below the highest planted foot when the ground falls away.
     */
    static final double DESCENT_FOLD = 18.0;

    /**
     * Per-leg mutable state; fields ending in O hold the previous tick's values.
     */
    private static final class Leg {
        Vec3 foot;
        Vec3 footO;
        boolean moving;
        boolean movingO;
        boolean due;
        double unload;
        double unloadO;
        boolean settled;
        Vec3 from;
        Vec3 to;
        Frame start;
        double progress;
        double progressO;
        double duration;
        double clear;
        double[] rise;
        double ground;
        boolean raised;
        /**
         * Large so a fresh leg never counts as recently started or stopped.
         */
        int sinceBegin = 1000;
        int sinceStop = 1000;
        long landedAt = Long.MIN_VALUE;
        long startedAt;
        long touchdown;

        double footHeight() {
            return foot == null ? 0.0 : foot.f_82480_;
        }
    }

    public ColossusLegs(ColossusGait gait) {
        this(gait, t -> t);
    }

    /**
     * Maps a simulation tick to the time given to route and heading.
     */
    public ColossusLegs(ColossusGait gait, DoubleUnaryOperator clock) {
        this.gait = gait;
        this.clock = clock;
        for (int i = 0; i < 4; i++) legs[i] = new Leg();
    }

    /** Drop the replay window; the next pose settles the body afresh. */
    public void forget() { simT = Long.MIN_VALUE; }

    /** Pose for an arbitrary (fractional) clock. */
    public ColossusGait.Pose pose(double clockTime) {
        long tick = (long) Math.floor(clockTime);
        // Read before replaying, only to see whether this tick is still in the ring. floorMod
        // keeps negative ticks in 0..63.
        Snapshot snap = history[Math.floorMod(tick, HISTORY)];
        // A tick that could not be settled is not retried while the clock stays inside it; it gets
        // the plain gait pose. Any other tick tries again.
        if (failedAt == tick) return gait.pose(this.clock.applyAsDouble(clockTime), 0);
        /* Replay forward from the current simulation, or settle a fresh body 300 ticks back. */
        boolean replayable = simT != Long.MIN_VALUE && (tick > simT || (snap != null && snap.tick == tick)) && tick - simT <= 600
                || reset(tick - 300);
        // Stored state is reused when the tick lies ahead of the simulation by at most 600 steps,
        // or when its snapshot is still in the ring. Otherwise reset() runs 300 ticks back and the
        // loop below replays those 300 steps. reset() is only called when the first test fails.
        if (!replayable) {
            failedAt = tick;
            return gait.pose(this.clock.applyAsDouble(clockTime), 0);
        }
        while (simT < tick) step(simT + 1);

        // Read again, because stepping may have overwritten this slot.
        Snapshot s = history[Math.floorMod(tick, HISTORY)];
        // Fraction within the tick, in [0, 1); clock 105.3 gives tick 105 and alpha 0.3.
        double alpha = clockTime - tick;

        ColossusGait.Pose pose = new ColossusGait.Pose();
        pose.t = clockTime;
        Vec3[] feet = new Vec3[4];
        double[] liftArc = new double[4], clearance = new double[4];
        for (int i = 0; i < 4; i++) {
            Foot fb = s.feet[i];
            Vec3 p0 = fb.before, p1 = fb.now;
            feet[i] = new Vec3(p0.f_82479_ + (p1.f_82479_ - p0.f_82479_) * alpha,
                    p0.f_82480_ + (p1.f_82480_ - p0.f_82480_) * alpha, p0.f_82481_ + (p1.f_82481_ - p0.f_82481_) * alpha);
            // On the tick a foot lands, moving is already false but wasMoving is true, so the foot
            // still finishes its swing instead of jumping to the ground.
            boolean airborne = fb.moving || fb.wasMoving;
            double liftProgress = airborne ? fb.oldProgress + (fb.progress - fb.oldProgress) * alpha : -1;
            if (airborne && liftProgress >= 0 && liftProgress < 1) {
                liftArc[i] = liftProgress;
                clearance[i] = fb.clear;
                pose.swing[i] = liftProgress;
                pose.footAge[i] = -1;
            } else {
                liftArc[i] = -1;
                pose.swing[i] = -1;
                pose.footAge[i] = fb.landedAt == Long.MIN_VALUE ? 1e3 : clockTime - fb.landedAt;
            }
            pose.footCycle[i] = fb.landedAt;
            pose.contacts[i] = new Contact(fb.target, fb.target.f_82480_, fb.ground,
                    (liftProgress >= 0 && liftProgress < 1) ? Math.max(0, fb.touchdown - clockTime) : -1,
                    pose.footAge[i], fb.raised);
            pose.compression[i] = 0.7 * ColossusDynamics.contact(pose.footAge[i]);
            pose.unload[i] = lerp(fb.oldUnload, fb.unload, alpha);
        }

        Body bb = s.before, bn = s.now;
        pose.planned = true;
        pose.bodyPitch = lerp(bb.pitch, bn.pitch, alpha);
        pose.bodyRoll = lerp(bb.roll, bn.roll, alpha);
        pose.bodySurge = lerp(bb.surge, bn.surge, alpha);
        pose.bodyCompression = lerp(bb.compression, bn.compression, alpha);
        pose.phase = lerp(bb.phase, bn.phase, alpha);
        pose.ride = lerp(bb.ride, bn.ride, alpha);
        pose.bend = lerp(bb.bend, bn.bend, alpha);
        pose.accel = lerp(bb.accel, bn.accel, alpha);
        pose.shiftHind = lerp(bb.hind.shift, bn.hind.shift, alpha);
        pose.shiftFore = lerp(bb.fore.shift, bn.fore.shift, alpha);
        pose.rollHind = lerp(bb.hind.roll, bn.hind.roll, alpha);
        pose.rollFore = lerp(bb.fore.roll, bn.fore.roll, alpha);
        pose.yawHind = lerp(bb.hind.yaw, bn.hind.yaw, alpha);
        pose.yawFore = lerp(bb.fore.yaw, bn.fore.yaw, alpha);
        pose.sinkHind = lerp(bb.hind.vault, bn.hind.vault, alpha);
        pose.sinkFore = lerp(bb.fore.vault, bn.fore.vault, alpha);
        if (posture != null) {
            pose.kneel = posture.kneel(clockTime);
            pose.lower = posture.lower(clockTime);
        }
        if (expression != null) expression.at(clockTime, pose);

        double bodyHeight = lerp(bb.height, bn.height, alpha);
        return gait.assemble(pose, this.clock.applyAsDouble(clockTime), feet, liftArc, clearance,
                new double[] {bodyHeight, bodyHeight}, 0.0,
                0.0, 0.0, 0.0,
                true);
    }

    /**
     * Start the walker as a settled body at {@code simT}, every foot on a
     * spot near its rest spot.
     *
     * @return false if some foot found no usable spot; the history is cleared
     */
    private boolean reset(long simT) {
        this.simT = simT;
        Frame f = frame(simT);
        // Body starts 1.2 below the mean of the fore and hind rest heights, pitched by their
        // difference over 24 blocks.
        double foreY = rest(f, 1, 0).f_82480_, hindY = rest(f, 0, 0).f_82480_;
        body = bodyO = new Body((foreY + hindY) / 2 - 1.2, slopePitch((foreY - hindY) / 24.0), 0, 0, 0, 0, 0, 0, 0, Girdle.REST, Girdle.REST);
        lastSpeed = 0; accelV = 0;
        bendV = 0;
        rideV = 0; surgeV = 0; rollV = 0; pitchV = 0; heightV = 0; Arrays.fill(girdleV, 0);
        phase = 0; strode = false; steep = 0; climb = 0;
        lastSwing = MIN_SWING; lastStand = 60.0;
        for (Leg leg : legs) { leg.to = null; leg.footO = null; leg.foot = null; }

        /* Lay the feet at their resting spots, or at a forced spot the leg can still reach. */
        for (int i = 0; i < 4; i++) {
            Leg leg = legs[i];
            Plan plan = choose(i, f, 0, rest(f, i, 0), false);
            if (plan == null) {
                // A forced spot is accepted only if it is no more than 2 above what the folded leg
                // can carry.
                Plan fallback = choose(i, f, 0, rest(f, i, 0), true);
                if (fallback != null
                        && fallback.at.f_82480_ <= maximumSupport(f, i, fallback.at.f_82479_, fallback.at.f_82481_) + 2.0)
                    plan = fallback;
            }
            // On failure nothing counts as simulated, so pose() cannot reuse stale snapshots.
            if (plan == null) { this.simT = Long.MIN_VALUE; Arrays.fill(history, null); return false; }
            Vec3 spot = plan.at;
            leg.to = spot; leg.footO = spot; leg.foot = spot;
            leg.ground = plan.ground; leg.raised = plan.raised;
            leg.movingO = false; leg.moving = false;
            // Large counters make the legs count as neither just started nor just landed.
            leg.sinceStop = 1000; leg.sinceBegin = 1000;
            leg.progressO = 0; leg.progress = 0;
            leg.landedAt = Long.MIN_VALUE; leg.unloadO = 0; leg.unload = 0;
            leg.settled = false;
            leg.due = false;
        }
        landings.clear();
        for (int i = 0; i < 4; i++) landings.addLast(new Landing(legs[i].foot, simT, (int)(legs[i].foot.f_82479_*7) + i*13, i, true));
        Arrays.fill(history, null);
        // The first snapshot has the same body before and after.
        remember();
        return true;
    }

    private void remember() {
        Foot[] feet = new Foot[4];
        for (int i = 0; i < 4; i++) {
            Leg leg = legs[i];
            feet[i] = new Foot(leg.footO, leg.foot, leg.moving, leg.movingO,
                    leg.progress, leg.progressO, leg.clear, leg.landedAt, leg.to, leg.ground, leg.touchdown, leg.raised, leg.unload, leg.unloadO);
        }
        history[Math.floorMod(simT, HISTORY)] = new Snapshot(simT, feet, bodyO, body);
    }

    /** Advance the body by one tick. */
    private void step(long t) {
        this.simT = t;
        Frame f = frame(t);

        /* ---- 1. Move feet that are already in flight. ---- */
        for (int i = 0; i < legs.length; i++) {
            Leg leg = legs[i];
            // Previous values for all legs are saved before any leg moves, because pose()
            // interpolates from these to the new values.
            leg.footO = leg.foot;
            leg.progressO = leg.progress;
            leg.movingO = leg.moving;
            leg.unloadO = leg.unload;
            leg.sinceBegin++;
            leg.sinceStop++;
        }
        for (int i = 0; i < legs.length; i++) {
            Leg leg = legs[i];
            if (leg.moving) {
                // Duration 24 with 12 ticks elapsed gives progress 0.5.
                leg.progress = Math.min(1d, (t - leg.startedAt) / leg.duration);
                // Rise heights are indexed by whole ticks since lift-off; the last entry repeats
                // if the swing runs long.
                Vec3 spot = trajectory(carried(leg.from, leg.start, f, leg.progress), leg.to, leg.progress, 0);
                /* Follow the planned rise heights, one per tick of the swing. */
                leg.foot = leg.rise == null ? spot : new Vec3(spot.f_82479_,
                        leg.rise[Math.min(leg.rise.length - 1, (int) (t - leg.startedAt))], spot.f_82481_);
                if (leg.progress >= 1) {
                    leg.moving = false;
                    leg.foot = leg.to;
                    leg.sinceStop = 0;
                    leg.unload = 0;
                    // Landing is stamped one tick ahead, so followSupport() sees age 0 on the
                    // landing tick.
                    leg.landedAt = t + 1;
                    // The landing list keeps only the newest HISTORY entries.
                    landings.addLast(new Landing(leg.to, t + 1, (int) (t*4) + (int) (leg.to.f_82479_ * 7), i, false));
                    while (landings.size() > HISTORY) landings.removeFirst();
                }
            }
        }

        /* ---- 2. The gait cycle. ---- */
        double speed = Math.hypot(f.vx, f.vz);
        // Turning counts as speed: 0.005 rad per tick adds 0.03, above WALKING, so turning on the
        // spot walks.
        double cruise = speed + Math.abs(f.turn) * TURN_LEVER;
        boolean walk = cruise > WALKING;
        /* Starting from a full stand, the cycle begins with whichever fore
         * foot trails further behind its home spot. */
        if (walk && !strode) {
            boolean idle = true;
            for (Leg leg : legs) idle &= !leg.moving;
            if (idle) {
                // The fore foot whose offset from its home spot is smaller leads. Setting the
                // phase just 0.012 before its beat arms it within a tick.
                int lead = along(f, legs[1].foot) - ColossusGait.footForward(1)
                        <= along(f, legs[3].foot) - ColossusGait.footForward(3) ? 1 : 3;
                phase = Math.floor(phase) + BEAT[lead] - 0.012;
            }
        }
        // Remembered so the lead is chosen only on the first walking tick.
        strode = walk;
        double phaseO = phase;
        if (walk) {
            /* Stride grows with speed, eases toward TURN_STRIDE in a hard
             * turn and shortens on steep ground. */
            double stride = (SMALL_STRIDE + (STRIDE - SMALL_STRIDE) * Math.min(1, speed / TOP_SPEED));
            // Blends fully to TURN_STRIDE at a turn of HARD_TURN rad per tick.
            stride += (TURN_STRIDE - stride) * Math.min(1, Math.abs(f.turn) / HARD_TURN);
            // Steepness 0.345 caps the stride at 32 × 0.75 = 24, but never below min(stride,
            // cruise × 88).
            stride = Math.min(stride, Math.max(STRIDE * (1 - STEEP_SHORTER * clamp((steep - 0.12) / 0.45)),
                    Math.min(stride, cruise * 4 * 22.0)));
            // Cruise 0.3 over stride 32 gives about 107 ticks per cycle.
            phase += cruise / stride;
            // Whole ticks between MIN_SWING and SLOW_SWING. Stride 32, cruise 0.3 and no
            // acceleration give 0.215 × 32 / 0.3 ≈ 22.9, so 23.
            double swing = Math.ceil(Math.max(MIN_SWING, Math.min(SLOW_SWING,
                    (1 - DUTY) * stride / Math.max(WALKING, cruise + f.accel * UNLOAD))));
            // Same numbers give 0.785 × 32 / 0.3 ≈ 84 ticks. The cap is 240; when braking, the
            // divisor never drops below half the cruise.
            double stand = Math.min(240, DUTY * stride / Math.max(cruise * 0.5,
                    cruise + f.accel * (swing + FULL_STEP)));
            // Kept for begin() to reuse while walking.
            lastSwing = swing; lastStand = stand;

            for (int i = 0; i < legs.length; i++) {
                Leg leg = legs[i];
                /* Armed only when the phase crosses this leg's beat. */
                if (Math.floor(phaseO - BEAT[i]) != Math.floor(phase - BEAT[i]) && !leg.moving && leg.sinceStop >= UNLOAD) leg.due = true;
                // Ticks until the phase reaches this leg's beat. Beat 0.5, phase 0.3, stride 32
                // and cruise 0.3 give 0.2 * 32 / 0.3 ≈ 21. Unload ramps from 0 at 12 ticks out to
                // 1 at the beat.
                double debt = (BEAT[i] - phase - Math.floor(BEAT[i] - phase)) * stride / cruise;
                // Unload rises 0.34 per tick in the air, so it is full within 3 ticks.
                leg.unload = leg.moving ? Math.min(1, leg.unload + 0.34)
                        : leg.due ? 1 : leg.sinceStop < UNLOAD ? 0 : clamp(1 - debt / UNLOAD);
                // A due leg stays due while its girdle mate swings. It aims for where the body
                // will be halfway through the next stance.
                if (leg.due && !legs[girdleMate(i)].moving) launch(i, f, t, swing, rest(future(f, swing + stand * 0.5), i, 0), true);
            }
        } else {
            for (Leg leg : legs) { leg.due = false;
                // Standing still, unload fades over UNLOAD ticks.
                leg.unload = leg.moving ? Math.min(1, leg.unload + 0.34) : Math.max(0, leg.unload - 1d / UNLOAD); }
        }

        /* ---- 3. Re-plant feet that drifted, crowd the body or lost support. ---- */
        double[] desire = new double[legs.length];
        boolean[] forced = new boolean[legs.length];
        boolean urgent = false;
        // Any swing begun under GAP ticks ago holds back optional steps.
        for (Leg leg : legs) if (leg.sinceBegin < GAP) urgent = true;
        boolean settled = !walk;
        boolean holding = Math.hypot(f.vx, f.vz) < 1e-4 && Math.abs(f.turn) < 1e-6;
        /* A settled foot stays put only while the body holds still. */
        if (!holding) for (Leg leg : legs) leg.settled = false;
        for (int i = 0; i < legs.length; i++) {
            Leg leg = legs[i];
            // Skips feet in the air, feet landed under 3 ticks ago, and settled feet while holding
            // still, unless they are out of reach.
            if (leg.moving || leg.sinceStop < 3
                    || holding && leg.settled && !overstretched(f, i, leg.foot)) continue;
            Vec3 spot = rest(f, i, 0);
            double gap = leg.foot.m_82554_(spot);
            double trigger = settled ? REST_TOLERANCE : TRIGGER;
            double across = (leg.foot.f_82479_ - f.x) * f.fz - (leg.foot.f_82481_ - f.z) * f.fx;
            // Too close when the foot sits more than 2.4 blocks inside its home distance from the
            // axis.
            boolean tooClose = across * ColossusGait.side(i) < ColossusGait.footAcross(i) - 2.4;
            // Fore feet are measured forward, hind feet backward. Walking, a foot is drifted past
            // 6 blocks the wrong side of the centre. Standing, it is drifted when it is less than
            // 4 blocks out.
            boolean drifted = ((leg.foot.f_82479_ - f.x) * f.fx + (leg.foot.f_82481_ - f.z) * f.fz)
                    * (ColossusGait.fore(i) ? 1 : -1) < (walk ? -6 : 4);
            // Stranded when the stretched leg, 5 ticks ahead (12 standing), would reach no lower
            // than 0.3 below the foot.
            boolean stranded = minimumSupport(future(f, walk ? 5 : 12), i, leg.foot.f_82479_, leg.foot.f_82481_) > leg.foot.f_82480_ - 0.3;
            boolean unusable = overstretched(f, i, leg.foot);
            // While walking, distance from the rest spot alone never moves a foot; the cycle does
            // that. Only crowding, drift, stranding or an overstretched foot can.
            if (walk) gap = 0;
            if (gap < trigger && !tooClose && !drifted && !stranded && !unusable) continue;
            boolean required = gap > COMFORT || tooClose || drifted || stranded || unusable;
            /* An optional step waits while a neighbour swings or another step just began. */
            if (!required && (urgent || neighbourMoving(i))) continue;
            // A step required only by distance, under 19.5, waits while both neighbours swing.
            if (required && !tooClose && !drifted && !stranded && !unusable
                    && bothNeighboursMoving(i) && gap < 19.5) continue;
            Leg mate = legs[girdleMate(i)];
            // 0 at a turn of 0.005 rad per tick, 1 at 0.008.
            double winding = ColossusGait.smooth(clamp((Math.abs(f.turn) - 0.005) / 0.003));
            // While walking, a foot waits for its girdle mate to land. Exceptions are an unusable
            // spot and a too-close foot that sits within 1.9 blocks of its side (up to 4.1 in a
            // hard turn).
            if (walk && !unusable && mate.moving && !(tooClose
                    && !(across * ColossusGait.side(i) >= 1.9 + 2.2 * winding))) continue;
            // Weights rank the reasons: unusable 120, too close or drifted 60, stranded 30,
            // required 10, plus the gap measured in trigger lengths.
            double pressure = gap / trigger
                    + (required ? 10 : 0) + ((tooClose || drifted) ? 60 : 0) + (stranded ? 30 : 0) + (unusable ? 120 : 0);
            desire[i] = pressure;
            forced[i] = required;
        }
        /* Most-overdue foot goes first; a refusal lets the next one try. */
        Integer[] order = {0, 1, 2, 3};
        // Descending pressure; feet with no pressure sort last and end the loop.
        Arrays.sort(order, (a, b) -> Double.compare(desire[b], desire[a]));
        // At most one foot starts a step per tick. While holding still, a refused foot is marked
        // settled just like the one that started, so it is not retried every tick until the body
        // moves or it becomes overstretched.
        for (int i : order) { if (desire[i] <= 0) break; if (!begin(i, f, t, forced[i], walk)) { if (holding) legs[i].settled = true; continue; } if (holding) legs[i].settled = true; break; }

        /* ---- 4. Body follows the feet's support. ---- */
        followSupport(f, t);
        remember();
    }

    /** Begin a move toward the predicted rest spot. */
    private boolean begin(int i, Frame f, long t, boolean forced, boolean walk) {
        Leg leg = legs[i];
        double minSwing = walk ? MIN_SWING : MIN_STEP;
        // 16 / 0.9 ≈ 17.8 is clamped up to 20 walking or 24 standing.
        double guess = Math.max(minSwing, Math.min(MAX_STEP, SMALL_STRIDE / LEG_SPEED));
        Vec3 spot = predictedRest(f, i, guess);
        // Horizontal distance at LEG_SPEED, clamped; 27 blocks gives 30 ticks.
        double duration = Math.ceil(Math.max(minSwing, Math.min(MAX_STEP,
                Math.hypot(spot.f_82479_ - leg.foot.f_82479_, spot.f_82481_ - leg.foot.f_82481_) / LEG_SPEED)));
        // Re-predicted only when the real duration differs from the guess by more than 2 ticks.
        if (Math.abs(duration - guess) > 2) spot = predictedRest(f, i, duration);
        if (walk) {
            /* While walking the swing takes the cycle's swing time and lands
             * where the body will be halfway through the next stance. */
            duration = lastSwing;
            spot = rest(future(f, duration + lastStand * 0.5), i, 0);
        }
        return launch(i, f, t, duration, spot, forced);
    }

    /** Commit to a landing and start the swing. */
    private boolean launch(int i, Frame f, long t, double duration, Vec3 spot, boolean forced) {
        Leg leg = legs[i];
        Leg mate = legs[sideMate(i)];
        /* A hind foot lands at least 3 blocks behind its planted fore mate. */
        if (!ColossusGait.fore(i) && !mate.moving && mate.foot != null) {
            Frame at = future(f, duration);
            double mateFore = (mate.foot.f_82479_ - at.x) * at.fx + (mate.foot.f_82481_ - at.z) * at.fz;
            double spotFore = (spot.f_82479_ - at.x) * at.fx + (spot.f_82481_ - at.z) * at.fz;
            double over = spotFore - (mateFore - 3);
            if (over > 0) {
                double x = spot.f_82479_ - at.fx * over, z = spot.f_82481_ - at.fz * over;
                spot = new Vec3(x, gait.terrain().ground(x, z), z);
            }
        }
        leg.duration = duration;
        Plan plan = choose(i, f, leg.duration, spot, forced);
        // due is cleared even when no spot is found, so a refused cycle step waits for the next
        // beat or for a step-3 re-plant.
        leg.due = false;
        if (plan == null) return false;
        leg.from = leg.foot; leg.start = f; leg.to = plan.at;
        leg.ground = plan.ground; leg.raised = plan.raised;
        leg.clear = plan.lift;
        leg.rise = plan.rise;
        // Touchdown equals the landedAt set when progress reaches 1, which happens duration ticks
        // after the start.
        leg.startedAt = t; leg.touchdown = t + 1 + (long) leg.duration; leg.moving = true;
        leg.progressO = 0; leg.progress = 0; leg.sinceBegin = 0;
        return true;
    }

    private record Plan(Vec3 at, double ground, boolean raised,
                        double lift, double score, double[] rise) {}

    /**
     * Where to land. Candidates are searched between the rest spot and the
     * desired spot, scored by distance and extra support height; the best one
     * whose swing can be lifted in {@code duration} ticks wins. A forced
     * choice falls back to the best spot regardless of reliability.
     */
    private Plan choose(int i, Frame f, double duration, Vec3 desired, boolean forced) {
        CHOOSE++;
        Vec3 rest = rest(f, i, 0);
        Frame horizon = future(f, duration);
        ArrayList<Plan> fits = new ArrayList<>();
        Plan best = null;
        // Six blends from the desired spot (1) back to the rest spot (0), each with 5 × 9 offsets:
        // 270 candidates.
        for (double b : new double[]{1, 0.8, 0.6, 0.4, 0.2, 0.0}) {
            double sx = lerp(rest.f_82479_, desired.f_82479_, b), sz = lerp(rest.f_82481_, desired.f_82481_, b);
            for (double forward : new double[] {0, -1.5, 1.5, -3, 3}) for (double across : new double[] {0, -1.5, 1.5, -3, 3, -6, 6, -9, 9}) {

                double px = sx + f.fx * forward + f.fz * across, pz = sz + f.fz * forward - f.fx * across;
                if (!lane(horizon, i, px, pz)) continue;
                /* The spot must stay in the lane even if the heading turns a little more or less. */
                double advance = Math.min(0.45, duration * 0.02) * Math.min(1, Math.hypot(f.vx, f.vz) / 0.2) * (0.25 + 0.75 * Math.min(1, Math.abs(f.turn) / HARD_TURN));
                // Up to 0.45 rad either way. Duration 20, speed 0.2 and a hard turn give 0.4. The
                // narrower 0.8 hull applies to these turned frames.
                if (!lane(turned(horizon, advance), i, px, pz, 0.8) || !lane(turned(horizon, -advance), i, px, pz, 0.8)) continue;
                ColossusFooting.Surface ground = ColossusFooting.sample(gait.terrain(), px, pz);
                double supportY = minimumSupport(horizon, i, px, pz);
                // 2.5 per block the spot lies more than 10 blocks out from the body axis.
                double offsetCost = 2.5 * Math.max(0, ((px - horizon.x) * horizon.fz - (pz - horizon.z) * horizon.fx) * ColossusGait.side(i) - 10);
                // A forced choice scores every lane candidate, even unreliable ground. It still
                // takes a reliable fit with a valid swing first.
                if (forced) {
                    double y = Math.max(ground.top(), supportY);
                    double score = offsetCost + Math.hypot(px - desired.f_82479_, pz - desired.f_82481_) + 2 * (y - ground.top()) + (ground.reliable() ? 0 : 20)
                            + 0.2 * Math.abs(y - legs[i].footHeight()) + 6 * Math.max(0, y - maximumSupport(horizon, i, px, pz));
                    if (best == null || score < best.score) best = new Plan(new Vec3(px, y, pz), ground.ground(), y > ground.top() + 1e-2, 0, score, null);
                }
                if (!ground.reliable()) continue;
                double y = ground.top();
                // A candidate is dropped only when the leg cannot reach down to the ground there
                // and the ground is at or above body height minus 2. Otherwise a foot that cannot
                // reach the ground is held at the lowest height it can reach and marked raised.
                if (!(supportY > y) || !(ground.top() >= body.height - 2)) {

                    y = Math.max(y, supportY);
                    // A raised foot may hover at most 10 blocks above the ground and never above
                    // what the folded leg can carry.
                    if (y - ground.top() > 10 || y > maximumSupport(horizon, i, px, pz)) continue;
                    Vec3 at = new Vec3(px, y, pz);
                    double score = Math.hypot(px - desired.f_82479_, pz - desired.f_82481_) + 2 * (y - ground.top())
                            + 0.2 * Math.abs(y - legs[i].footHeight()) + offsetCost;
                    fits.add(new Plan(at, ground.ground(), y > ground.top() + 1e-2, 0, score, null));
                }
            }
        }
        /* Take the best spot whose swing can be lifted over the ground in time. */
        fits.sort(Comparator.comparingDouble(Plan::score));
        for (Plan c : fits) {
            // Duration 0 (used by reset) skips the swing check and takes the best score.
            if (duration == 0) return c;
            double[] path = rise(i, legs[i].foot, c.at, f, duration, false);
            if (path != null) return new Plan(c.at, c.ground, c.raised, apex(path, legs[i].foot, c.at), c.score, path);
        }

        // With no lane candidate at all, a forced choice lands at the desired spot itself.
        if (best == null && forced) {
            ColossusFooting.Surface ground = ColossusFooting.sample(gait.terrain(), desired.f_82479_, desired.f_82481_);
            double y = Math.max(ground.top(), minimumSupport(horizon, i, desired.f_82479_, desired.f_82481_));
            best = new Plan(new Vec3(desired.f_82479_, y, desired.f_82481_), ground.ground(), y > ground.top() + 1e-2, 0, 0, null);
        }

        if (best == null) { FAILED++; return null; }

        if (duration == 0) return best;
        // A forced rise always returns a profile, so this path never yields a null rise.
        double[] path = rise(i, legs[i].foot, best.at, f, duration, true);
        return new Plan(best.at, best.ground, best.raised, apex(path, legs[i].foot, best.at), best.score, path);
    }

    /** Whether a spot is out of the leg's reach: too low, too high or too far from the body. */
    private boolean overstretched(Frame f, int i, Vec3 spot) {
        // More than 53 blocks out horizontally is also too far.
        return minimumSupport(f, i, spot.f_82479_, spot.f_82481_) > spot.f_82480_ + 1
                || spot.f_82480_ > maximumSupport(f, i, spot.f_82479_, spot.f_82481_) + 2
                || Math.hypot(spot.f_82479_ - f.x, spot.f_82481_ - f.z) > 53.0;
    }

    /** Whether a spot lies in the leg's own quarter beside the body. */
    private static boolean lane(Frame f, int i, double x, double z) {
        return lane(f, i, x, z, 2.6);
    }

    private static boolean lane(Frame f, int i, double x, double z, double hull) {
        double out = ((x - f.x) * f.fz - (z - f.z) * f.fx) * ColossusGait.side(i);
        double fore = ((x - f.x) * f.fx + (z - f.z) * f.fz) * (ColossusGait.fore(i) ? 1 : -1);
        // Between hull and 18 blocks out on the leg's side, and 0 to STRIDE along the heading,
        // backward for hind legs.
        return out >= hull && out < 18.0 && fore >= 0 && fore < STRIDE;
    }

    /** The same frame with its heading rotated by {@code turn}. */
    private static Frame turned(Frame f, double turn) {
        // Only the heading turns; position, velocity and turn rate are kept.
        double c = Math.cos(turn), s = Math.sin(turn);
        return new Frame(f.x, f.z, f.fx * c - f.fz * s, f.fz * c + f.fx * s, f.vx, f.vz, f.turn, f.accel);
    }

    /** Distance ahead of the body centre along the heading. */
    private static double along(Frame f, Vec3 p) {
        return (p.f_82479_ - f.x) * f.fx + (p.f_82481_ - f.z) * f.fz;
    }

    /** Lowest foot height the fully stretched leg can reach at (x, z). */
    private double minimumSupport(Frame f, int i, double x, double z) {
        Vec3 hip = join(f, i);
        double[] bones = ColossusGait.fore(i) ? ColossusGait.FRONT : ColossusGait.HIND;
        double dx = x - hip.f_82479_;
        double dz = z - hip.f_82481_;
        // Full bone length less 0.6. Beyond that horizontal reach the drop is 0 and the result is
        // hip − 1.9.
        double reach = bones[0] + bones[1] + bones[2] - 0.6;
        double drop = Math.sqrt(Math.max(0.0, reach * reach - dx * dx - dz * dz));
        return hip.f_82480_ - 1.9 - drop;
    }

    /** Highest foot height the folded leg can still support at (x, z). */
    private double maximumSupport(Frame f, int i, double x, double z) {
        Vec3 hip = join(f, i);
        double[] bones = ColossusGait.fore(i) ? ColossusGait.FRONT : ColossusGait.HIND;
        double dx = x - hip.f_82479_;
        double dz = z - hip.f_82481_;
        // Reach of the folded leg, smaller for the hind leg.
        double reach = ColossusGait.fore(i) ? MIN_REACH_FORE : MIN_REACH_HIND;
        double drop = Math.sqrt(Math.max(0.0, reach * reach - dx * dx - dz * dz));
        return hip.f_82480_ - drop - 1.9 - bones[2];
    }

    /** Foot position along a swing: eased travel, height rising early when
     * climbing and late when descending, plus {@code lift} times the arc. */
    static Vec3 trajectory(Vec3 from, Vec3 to, double p, double lift) {
        // Horizontal travel eases from p 0.03 to 0.86. Height changes over the first 60% when
        // climbing and over the last 60% when descending.
        double s = clamp((p - 0.03) / 0.83);
        double h = s * s * (3.0 - 2.0 * s);
        double v = to.f_82480_ >= from.f_82480_ ? ColossusGait.smooth(clamp(p / 0.6))
                : ColossusGait.smooth(clamp((p - 0.4) / 0.6));
        return new Vec3(lerp(from.f_82479_, to.f_82479_, h), lerp(from.f_82480_, to.f_82480_, v) + lift * arc(p),
                lerp(from.f_82481_, to.f_82481_, h));
    }

    /** Swing height profile: 0 at both ends, peaking at {@link #APEX}. */
    static double arc(double p) {
        if (!(p <= 0.0) && !(p >= 1.0)) {
            if (p < APEX) {
                double q = p / APEX;
                return q * q * (3.0 - 2.0 * q);
            }
            // Both halves meet at 1 at APEX. p 0.7 gives 1 − 0.5^1.7 ≈ 0.69.
            return 1.0 - Math.pow((p - APEX) / 0.6, SETTING);
        }
        return 0.0;
    }

    /** Smallest lift for a swing of horizontal length {@code distance} and height change {@code dy}. */
    private static double leastLift(int i, double distance, double dy) {
        // 1 on level ground, falling to 0 at a height change of 3.
        double level = 1.0 - clamp((Math.abs(dy) - 1.0) / 2.0);
        // LIFT values are capped at 4 here. A flat 20-block fore step gives 6.5; a 10-block one
        // gives 6.5 × 0.65 ≈ 4.2.
        return (Math.min(ColossusGait.fore(i) ? LIFT_FORE : LIFT_HIND, 4.0) + (ColossusGait.fore(i) ? 2.5 : 1.0) * level)
                * (0.3 + 0.7 * Math.min(1.0, distance / FULL_STEP));
    }

    /** A lift-off point carried along with the body from frame {@code from}
     * to frame {@code to}, weighted by swing progress. */
    private static Vec3 carried(Vec3 p, Frame from, Frame to, double progress) {
        // Signed angle between the two headings. The lift-off point is turned with the body about
        // its centre, keeping its height.
        double angle = Math.atan2(from.fx * to.fz - from.fz * to.fx,
                from.fx * to.fx + from.fz * to.fz);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double dx = p.f_82479_ - from.x;
        double dz = p.f_82481_ - from.z;
        return p.m_82549_(new Vec3(to.x + dx * c - dz * s, p.f_82480_, to.z + dx * s + dz * c)
                .m_82546_(p).m_82490_(carryWeight(progress)));
    }

    private static double carryWeight(double progress) {
        // The carry starts at progress 0.08 and is complete by 0.23.
        return ColossusGait.smooth(clamp((progress - 0.08) / 0.15));
    }

    /** Peak of a rise profile above the higher of its two ends. */
    private static double apex(double[] rise, Vec3 from, Vec3 to) {
        // Any profile from rise() has at least 3 entries.
        double top = Double.NEGATIVE_INFINITY;
        for (double h : rise) {
            top = Math.max(top, h);
        }
        return top - Math.max(from.f_82480_, to.f_82480_);
    }

    /** Hip joint of leg {@code i} with the body at frame {@code f}. */
    private Vec3 join(Frame f, int i) {
        ColossusGait.Pose pose = new ColossusGait.Pose();
        // Hip frame: centre 48 above body height, forward tipped by body pitch.
        pose.centre = new Vec3(f.x, body.height + 48.0, f.z);
        pose.forward = new Vec3(f.fx * Math.cos(body.pitch), Math.sin(body.pitch), f.fz * Math.cos(body.pitch));
        pose.left = new Vec3(f.fz, 0.0, -f.fx);
        pose.up = pose.forward.m_82537_(pose.left).m_82541_();
        pose.axis = pose.forward.m_82490_(Math.cos(ColossusGait.TILT))
                .m_82549_(pose.up.m_82490_(Math.sin(ColossusGait.TILT)));
        pose.axisUp = pose.axis.m_82537_(pose.left).m_82541_();
        return ColossusGait.joint(pose, i);
    }

    /**
     * Foot heights, one per tick, for a swing from {@code from} to {@code to}
     * that clears the terrain along the way. Returns null when the swing would
     * have to rise or drop too quickly at its ends, or fold the leg too far;
     * a forced swing instead has its slopes capped and is always returned.
     */
    private double[] rise(int i, Vec3 from, Vec3 to, Frame f, double duration, boolean forced) {
        CLEAR++;
        // At least 2 segments. Entry k is the height k ticks into the swing.
        int n = Math.max(2, (int) Math.round(duration));
        double lift = leastLift(i, Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_),
                to.f_82480_ - from.f_82480_);
        Vec3[] path = new Vec3[n + 1];
        Frame[] frames = new Frame[n + 1];
        double[] heights = new double[n + 1];
        for (int k = 0; k <= n; k++) {
            double p = (double) k / n;
            frames[k] = future(f, duration * p);
            path[k] = trajectory(carried(from, f, frames[k], p), to, p, 0.0);
            heights[k] = path[k].f_82480_ + lift * arc(p);
        }
        /* Highest terrain under each segment of the path. */
        double[] ceiling = new double[n];
        // Five terrain samples per block of segment length, at least one.
        for (int k = 0; k < n; k++) {
            int samples = Math.max(1,
                    (int) Math.ceil(Math.hypot(path[k + 1].f_82479_ - path[k].f_82479_,
                    path[k + 1].f_82481_ - path[k].f_82481_) * 5.0));
            // Search width grows from 1.1 to 1.6 mid-swing, once the lift-off point is being
            // carried.
            double width = 1.1 + 0.5 * Math.min(arc((double) k / n), arc((double) (k + 1) / n))
                    * carryWeight((k + 0.5) / n);
            double top = Double.NEGATIVE_INFINITY;
            for (int s = 0; s <= samples; s++) {
                double q = (double) s / samples;
                top = Math.max(top,
                        ColossusFooting.top(gait.terrain(), lerp(path[k].f_82479_, path[k + 1].f_82479_, q),
                        lerp(path[k].f_82481_, path[k + 1].f_82481_, q), width));
            }
            ceiling[k] = top;
        }
        for (int k = 1; k < n; k++) {
            heights[k] = Math.max(heights[k], Math.max(ceiling[k - 1], ceiling[k]) + PASSING);
        }
        // The ends are pinned to the real lift-off and landing heights after the clearance pass.
        heights[0] = from.f_82480_;
        heights[n] = to.f_82480_;
        // Working back from the landing, the rise per tick is capped at SNATCH.
        for (int k = n - 1; k >= 1; k--) {
            heights[k] = Math.max(heights[k], heights[k + 1] - SNATCH);
        }
        // Working forward from lift-off, the drop per tick is capped at DROP. Both passes only
        // raise heights, so terrain clearance is kept.
        for (int k = 1; k < n; k++) {
            heights[k] = Math.max(heights[k], heights[k - 1] - DROP);
        }
        // Smoothing only raises heights. It uses the pre-smoothing value of the previous entry.
        for (int pass = 0; pass < 2; pass++) {
            double prev = heights[0];
            for (int k = 1; k < n; k++) {
                double smoothed = 0.25 * prev + 0.5 * heights[k] + 0.25 * heights[k + 1];
                prev = heights[k];
                heights[k] = Math.max(heights[k], smoothed);
            }
        }
        if (forced) {
            FORCED++;
            // A forced swing is lowered to about 3.3 of rise per tick from lift-off and 3 of drop
            // per tick into landing, even if that cuts through terrain.
            for (int k = 1; k < n; k++) {
                heights[k] = Math.min(heights[k], heights[k - 1] + 3.3000000000000003);
            }
            for (int k = n - 1; k >= 1; k--) {
                heights[k] = Math.min(heights[k], heights[k + 1] + 3.0);
            }
            return heights;
        }
        // Rejected when the first tick rises more than about 3.3 or the last tick drops more than
        // 3.
        if (!(heights[1] - heights[0] > 3.3000000000000003) && !(heights[n - 1] - heights[n] > 3.0)) {
            for (int k = 1; k < n; k++) {
                Vec3 hip = join(frames[k], i);
                double reach = ColossusGait.fore(i) ? NEAR_FORE : NEAR_HIND;
                double dx = path[k].f_82479_ - hip.f_82479_;
                double dz = path[k].f_82481_ - hip.f_82481_;
                // Too folded when the foot, plus 1.9, would come above the point NEAR_FORE or
                // NEAR_HIND below the hip at that offset.
                if (heights[k] + 1.9 > hip.f_82480_ - Math.sqrt(Math.max(0.0, reach * reach - dx * dx - dz * dz))) {
                    TOO_FOLDED++;
                    return null;
                }
            }
            return heights;
        }
        TOO_QUICK++;
        return null;
    }

    private boolean neighbourMoving(int i) {
        return legs[girdleMate(i)].moving || legs[sideMate(i)].moving;
    }

    private boolean bothNeighboursMoving(int i) {
        return legs[girdleMate(i)].moving && legs[sideMate(i)].moving;
    }

    /** The other leg of the same girdle. */
    private static int girdleMate(int i) {
        // Pairs 0 with 2 and 1 with 3; girdle() treats 0 and 2 as hind and 1 and 3 as fore.
        return (i + 2) % 4;
    }

    /** The other leg on the same side. */
    private static int sideMate(int i) {
        // Pairs 0 with 1 and 2 with 3.
        return i ^ 1;
    }

    private record Frame(double x, double z, double fx, double fz, double vx, double vz, double turn, double accel) {}

    /** Body position, heading, velocity, turn rate and acceleration at tick {@code t}. */
    private Frame frame(double t) {
        ColossusGait.Route route = gait.route();
        double now = clock.applyAsDouble(t);
        double prev = clock.applyAsDouble(t - 1.0);
        double x = route.x(now);
        double z = route.z(now);
        double[] heading = gait.heading(now);
        double[] headingO = gait.heading(prev);
        // Signed heading change over one clock tick.
        double turn = Math.atan2(headingO[0] * heading[1] - headingO[1] * heading[0], headingO[0] * heading[0] + headingO[1] * heading[1]);
        double vx = x - route.x(prev);
        double vz = z - route.z(prev);
        // Acceleration is speed now minus speed PACE_WINDOW ticks earlier, per tick. Below 0.0004
        // it reads as zero.
        double then = clock.applyAsDouble(t - PACE_WINDOW);
        double thenO = clock.applyAsDouble(t - PACE_WINDOW - 1.0);
        double speedThen = Math.hypot(route.x(then) - route.x(thenO),
                route.z(then) - route.z(thenO));
        double accel = (Math.hypot(vx, vz) - speedThen) / PACE_WINDOW;
        return new Frame(x, z, heading[0], heading[1], vx, vz, turn, Math.abs(accel) < 0.0004 ? 0.0 : accel);
    }

    /** Distance covered in {@code t} ticks from {@code speed} under {@code accel},
     * stopping when braking and accelerating at most up to {@link #TOP_SPEED}. */
    static double travel(double speed, double accel, double t) {
        if (accel == 0) return speed * t;
        // Braking stops at zero speed: 0.2 at −0.01 over 30 ticks stops after 20, having covered
        // 2.
        if (accel < 0) { double tf = Math.min(t, speed / -accel); return speed * tf + 0.5 * accel * tf * tf; }
        // Speeds up for at most GATHERING ticks and only to TOP_SPEED. 0.1 at 0.005 over 60 ticks
        // covers 8 in 40 ticks, then 6 more at 0.3, for 14.
        double tf = Math.min(t, Math.min(GATHERING, Math.max(0, (TOP_SPEED - speed) / accel)));
        return speed * tf + 0.5 * accel * tf * tf
                + (speed + accel * tf) * (t - tf);
    }

    /** Where a foot rests: its home spot beside the body, on the ground. */
    private Vec3 rest(Frame f, int i, double lead) {
        /* Stance widens in a hard turn. */
        double across = TURN_WIDER * Math.min(1, Math.abs(f.turn) / HARD_TURN);
        /* On climbs the fore feet move back and the hind feet forward. */
        double climbShare = clamp((climb - 0.18) / 0.5);
        // Fore feet move back up to 7 and hind feet forward up to 2.5, from climb 0.18 to 0.68.
        double ahead = ColossusGait.footForward(i) + lead + (ColossusGait.fore(i) ? -GATHER_FORE : GATHER_HIND) * climbShare;
        // Widened by up to 2.5 in a hard turn.
        double wall = ColossusGait.side(i) * (ColossusGait.footAcross(i) + across);
        double x = f.x + f.fx * ahead + f.fz * wall, z = f.z + f.fz * ahead - f.fx * wall;
        return new Vec3(x, gait.terrain().ground(x, z), z);
    }

    /** Rest spot at the frame {@code duration} ticks ahead, led forward while walking. */
    private Vec3 predictedRest(Frame f, int i, double duration) {
        // While moving, fore feet lead 6.8 ahead. Hind feet use the smaller of 6.8 and −5 −
        // footForward.
        return rest(future(f, duration), i, Math.hypot(f.vx, f.vz) > WALKING
                ? Math.min(6.8, ColossusGait.fore(i) ? 6.8 : -5.0 - ColossusGait.footForward(i)) : 0);
    }

    /** The frame extrapolated {@code t} ticks ahead along the current turn. */
    private Frame future(Frame f, double t) {
        // grip scales distance and turn for acceleration; it is 1 when accel is 0.
        double speed = Math.hypot(f.vx, f.vz);
        double grip = speed < 1e-6 ? 1 : travel(speed, f.accel, t) / (speed * Math.max(1e-6, t));
        /* Cap the extrapolated turn. */
        double turn = Math.max(-1.4, Math.min(1.4, f.turn * t * grip));
        // Turn capped at ±1.4 rad. heading holds the effective ticks travelled.
        double heading = Math.abs(f.turn) < 1e-5 ? t * grip : turn / f.turn;
        double c = Math.cos(turn), s = Math.sin(turn);
        double x = f.x, z = f.z;
        if (Math.abs(f.turn) < 1e-5) { x += f.vx * heading; z += f.vz * heading; }
        else {
            // Moves along a circle of radius speed / turn. Velocity, turn and accel are left
            // unchanged.
            double r = speed / f.turn, cx = x + f.fz * -r, cz = z - f.fx * -r;
            double ox = x - cx, oz = z - cz;
            x = cx + ox * c - oz * s; z = cz + ox * s + oz * c;
        }
        double fx = f.fx * c - f.fz * s, fz = f.fz * c + f.fx * s;
        return new Frame(x, z, fx, fz, f.vx, f.vz, f.turn, f.accel);
    }

    /* ---------------- the body, from its supports ---------------- */

    private void followSupport(Frame f, long t) {
        bodyO = body;
        double n = 0, pf = 0, py = 0, ff = 0, fy = 0, side = 0;
        double compression = 0;
        double moving = 0;
        for (int i = 0; i < legs.length; i++) {
            Leg leg = legs[i];
            // A swinging foot headed above the body lifts it 0.12 per block beyond 1.2, capped at
            // 0.6. The same amount also tips the pitch up by moving / 26.
            if (leg.moving) { moving = Math.max(moving, Math.min(0.6, Math.max(0, leg.to.f_82480_ - body.height - 1.2) * 0.12)); continue; }
            double x = (leg.foot.f_82479_ - f.x) * f.fx + (leg.foot.f_82481_ - f.z) * f.fz;
            n++; pf += x; py += leg.foot.f_82480_;
            ff += x * x; fy += x * leg.foot.f_82480_;
            side += ColossusGait.fore(i) ? 1 : -1;
            // Feet never landed count as fully settled (age 1000).
            double age = leg.landedAt == Long.MIN_VALUE ? 1e3 : t + 1 - leg.landedAt;
            double c = ColossusDynamics.contact(age);
            if (Math.abs(c) > Math.abs(compression)) compression = c;
        }

        /* Least-squares line through the planted feet along the heading. */
        double slope = n > 1 && n * ff - pf * pf > 1e-6 ? (n * fy - pf * py) / (n * ff - pf * pf) : 0;
        // Height of the fitted line at the body centre, 1.2 below the feet. With no planted foot
        // the height is kept.
        double height = n > 0 ? py / n - slope * pf / n - 1.2 : body.height;
        /* Pull the height toward the ground under the rest spots, within
         * reach of the planted feet. */
        double hide = 0, hip = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < legs.length; i++) {
            hide += ColossusFooting.sample(gait.terrain(), rest(f, i, 0).f_82479_, rest(f, i, 0).f_82481_).ground();
            if (!legs[i].moving) hip = Math.max(hip, legs[i].foot.f_82480_);
        }
        hide = hide / legs.length - 1.2;
        // When the ground under the rest spots is lower, the body sinks but stays within
        // DESCENT_FOLD of the highest planted foot.
        if (hide < height) { height = Math.max(hide, Double.isFinite(hip) ? hip - DESCENT_FOLD : hide); }
        double bellyHit = Double.POSITIVE_INFINITY;
        double trueFoot = 0;
        for (int i = 0; i < legs.length; i++) if (!legs[i].moving) { bellyHit = Math.min(bellyHit, legs[i].foot.f_82480_); trueFoot = Math.max(trueFoot, legs[i].foot.f_82480_ - maximumSupport(f, i, legs[i].foot.f_82479_, legs[i].foot.f_82481_)); }
        // When the ground is higher, the body rises, but no more than 4 above the lowest planted
        // foot.
        if (hide > height) height = Math.min(hide, Double.isFinite(bellyHit) ? bellyHit + 4.0 : hide);
        /* Lift the body when a planted foot stands higher than the leg can fold. */
        if (trueFoot > 0) height = Math.max(height, body.height + trueFoot);

        double speed = Math.hypot(f.vx, f.vz);
        double accel = speed - lastSpeed;
        lastSpeed = speed;
        // Speed change per tick, full lean at ±0.00625.
        double pitch = -ColossusDynamics.MAX_ACCEL_PITCH * Math.max(-1, Math.min(1, accel / ColossusDynamics.ACCEL_REFERENCE));
        /* Ground slope between the fore and hind rest spots. */
        double near = 0, far = 0, fa = 0, ha = 0;
        for (int i = 0; i < 4; i++) {
            Vec3 r = rest(f, i, 0);
            double gy = ColossusFooting.sample(gait.terrain(), r.f_82479_, r.f_82481_).ground();
            double along = (r.f_82479_ - f.x) * f.fx + (r.f_82481_ - f.z) * f.fz;
            if (ColossusGait.fore(i)) { near += gy * 0.5; fa += along * 0.5; }
            else { far += gy * 0.5; ha += along * 0.5; }
        }
        // Fore-to-hind ground slope; needs the pairs more than 1 block apart along the heading.
        // When it is steeper than the feet's slope, the two are averaged.
        double axis = fa - ha > 1 ? (near - far) / (fa - ha) : slope;
        double span = Math.abs(axis) > Math.abs(slope) ? 0.5 * (slope + axis) : slope;
        double steepNow = Math.max(Math.abs(axis), Math.abs(slope));
        // Smoothed at 8% per tick for steepness and 5% for the signed climb.
        steep += (steepNow - steep) * 0.08;
        climb += (Math.max(axis, slope) - climb) * 0.05;
        pitch = slopePitch(span) + pitch + moving / 26.0;
        double roll = -ColossusDynamics.MAX_ROLL * Math.max(-1, Math.min(1, f.turn * speed / ColossusDynamics.TURN_REFERENCE));
        // side is planted fore feet minus planted hind feet, clamped to ±1.
        double surge = n == 0 ? 0 : ColossusDynamics.MAX_SURGE * Math.max(-1, Math.min(1, side)) * Math.min(1, speed / 0.1);
        double ride = Math.min(1, (Math.hypot(f.vx, f.vz) + Math.abs(f.turn) * TURN_LEVER) / TOP_SPEED);

        Girdle hind = girdle(body.hind, 0, 2, f, t, 0);
        Girdle fore = girdle(body.fore, 1, 3, f, t, 4);
        double[] nh = ColossusDynamics.follow(body.height, heightV, height + moving, ColossusDynamics.SUPPORT_FREQUENCY, ColossusDynamics.MAX_HEIGHT_PER_TICK);
        double[] np = ColossusDynamics.follow(body.pitch, pitchV, pitch, ColossusDynamics.SUPPORT_FREQUENCY, ColossusDynamics.MAX_PITCH_PER_TICK);
        double[] nr = ColossusDynamics.follow(body.roll, rollV, roll, 0.2, 0.002);
        double[] ns = ColossusDynamics.follow(body.surge, surgeV, surge, 0.2, 0.04);
        heightV = nh[1]; pitchV = np[1]; rollV = nr[1]; surgeV = ns[1];
        double targetComp = compression * ColossusDynamics.BODY_COMPRESSION;
        double maxComp = ColossusDynamics.MAX_COMPRESSION_PER_TICK;
        // Compression moves at most 0.12 per tick toward 55% of the strongest contact.
        double nb = Math.max(body.compression - maxComp, Math.min(body.compression + maxComp, targetComp));
        double[] nride = ColossusDynamics.follow(body.ride, rideV, ride, 0.08, 0.03);
        double[] nbend = ColossusDynamics.follow(body.bend, bendV, Math.max(-1, Math.min(1, f.turn / ColossusDynamics.TURN_REFERENCE)), 0.05, 0.03);
        double[] nacc = ColossusDynamics.follow(body.accel, accelV, Math.max(-1, Math.min(1, accel / 0.00625)), 0.05, 0.03);
        rideV = nride[1]; bendV = nbend[1]; accelV = nacc[1];
        body = new Body(nh[0], np[0], nr[0], ns[0], nb, phase, nride[0], nbend[0], nacc[0], hind, fore);

        /* Long at rest and all but settled: snap to the target and stop the springs. */
        boolean shouldStop = speed < 1e-6;
        // Snaps only at zero speed with every foot planted for at least 48 ticks. ride, bend and
        // accel keep their springs.
        for (Leg leg : legs) shouldStop &= !leg.moving && leg.sinceStop >= 48;
        if (shouldStop && Math.abs(nh[0] - height) < 2e-3 && Math.abs(np[0] - pitch) < 1e-4 && Math.abs(nr[0]) < 1e-4 && Math.abs(ns[0]) < 2e-3) {
            body = new Body(height, pitch, 0, 0, 0, phase, nride[0], nbend[0], nacc[0], hind, fore);
            surgeV = 0; rollV = 0; pitchV = 0; heightV = 0;
        }
    }

    /* ---------------- the girdles ---------------- */

    /** A foot's share of the weight: none in the air, building up after
     * landing and easing off while it unloads. */
    private static double bearing(Leg leg, long t) {
        if (leg.moving) return 0;
        double age = leg.landedAt == Long.MIN_VALUE ? 1e3 : t + 1 - leg.landedAt;
        // 35% on landing, full after 6 ticks. A fully unloaded foot keeps 20%.
        return (1 - 0.8 * leg.unload) * Math.min(1, 0.35 + 0.65 * age / 6.0);
    }

    /** Height change of a strut of length {@link #STRUT} whose foot is
     * offset {@code d} from under it (never above zero). */
    private static double strut(double d) {
        // Offset clamped to ±STRIDE. d 10 gives about −1.27; d 32 gives −16.
        double c = Math.max(-STRIDE, Math.min(STRIDE, d));
        return Math.sqrt(STRUT * STRUT - c * c) - STRUT;
    }

    private Girdle girdle(Girdle prev, int i, int j, Frame f, long t, int vi) {
        Leg a = legs[i], b = legs[j];
        boolean fore = ColossusGait.fore(i);
        double wa = bearing(a, t), wb = bearing(b, t);
        double sum = wa + wb;
        // Weight imbalance from −1 to 1; 0 when neither foot bears weight.
        double plan = sum < 1e-6 ? 0 : (wa - wb) / sum;
        /* Each foot's offset from its home spot along the heading. */
        double ac = along(f, a.foot) - ColossusGait.footForward(i);
        double bc = along(f, b.foot) - ColossusGait.footForward(j);
        // With no weight the previous vault is held.
        double side = sum < 1e-6 ? prev.vault : (wa * strut(ac) + wb * strut(bc)) / sum;
        // Difference in offsets, clamped to ±20 blocks.
        double yaw = Math.max(-20.0, Math.min(20.0, ac - bc));
        // girdleV holds four velocities per girdle starting at vi: 0 for hind, 4 for fore.
        double[] na = ColossusDynamics.follow(prev.shift, girdleV[vi], plan * (fore ? SHIFT_FORE : SHIFT_HIND), 0.26, 0.3);
        double[] nb = ColossusDynamics.follow(prev.roll, girdleV[vi + 1],-plan * (fore ? TIP_FORE : TIP_HIND), 0.26, 0.02);
        double[] ny = ColossusDynamics.follow(prev.yaw, girdleV[vi + 2], yaw * (fore ? TURN_FORE : TURN_HIND), 0.4, 0.02);
        double[] ns = ColossusDynamics.follow(prev.vault, girdleV[vi + 3], side, 0.32, 0.3);
        girdleV[vi] = na[1]; girdleV[vi + 1] = nb[1]; girdleV[vi + 2] = ny[1]; girdleV[vi + 3] = ns[1];
        return new Girdle(na[0], nb[0], ny[0], ns[0]);
    }

    /** Body pitch for a ground slope: a fraction of it uphill, more of it
     * on steeper descents. */
    static double slopePitch(double span) {
        // Span 0.1 uphill gives about 0.065. Descents reach the full angle at −0.2.
        return Math.atan(span) * (span >= 0 ? 0.65
                : 0.65 + 0.35 * Math.min(1, -span / 0.2));
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    private static double clamp(double v) { return v < 0 ? 0 : Math.min(1, v); }

}
