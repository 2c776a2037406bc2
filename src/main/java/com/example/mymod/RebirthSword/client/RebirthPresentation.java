package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Client-side presentation of the sword: the per-carrier state machine, hit
 * stops, the first- and third-person pose solves and the blade spans. Both
 * views read their state from here.
 */
public final class RebirthPresentation {
    /**
     * Static holder only; all state lives in the map below.
     */
    private RebirthPresentation(){}

    public static double now(float pt){ return RebirthClient.now(pt); }

    // ---------------------------------------------------------------------
    //  Carrier state
    // ---------------------------------------------------------------------

    /** What the sword is doing. */
    enum Mode { REST, STRIKE, CAST }

    static final class State {
        Mode mode = Mode.REST;
        /**
         * Stays -1 until state() assigns the map key.
         */
        int owner = -1;
        /** Time the current mode started at. */
        double modeStart;
        int step;
        RebirthChoreo.Pose entryTp = RebirthChoreo.TP_REST, entryFp = RebirthChoreo.FP_REST;
        /** Last pose of each view, so the next change leaves from where the eye last saw it. */
        RebirthChoreo.Pose lastTp = RebirthChoreo.TP_REST, lastFp = RebirthChoreo.FP_REST;
        /**
         * NaN means no strike is in flight; cast() also sets it back to NaN.
         */
        double strikeStart = Double.NaN;
        int strikeStep;
        /** Latest cast, or null if none was started. */
        RebirthClient.Cast cast;
        /** Dedup key, so overlapping paths can tick once each. */
        double updatedAt = Double.NEGATIVE_INFINITY;
        /** When the hit stop froze the swing, and for how long. */
        double stopAt = Double.NaN;
        float stopLen;
    }

    /** How long a repeated call for the same step counts as the same swing. */
    private static final double SAME = 4.0;

    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Compared by identity only, to notice when the client level is replaced or becomes null.
     */
    private static Object level;

    /** Half-width of the time step used to measure blade speed. */
    private static final double DT = 0.30;

    private static State state(int owner){
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        // Entity ids are per level, so a new level drops every stored state rather than handing
        // one to another entity with the same id.
        if (l != level){ level = l; STATES.clear(); }
        State s = STATES.computeIfAbsent(owner, k -> new State());
        // Set on every lookup so pose code can look up the carrier's stance by its id.
        s.owner = owner;
        return s;
    }

    /** Is this entity holding the sword? */
    public static boolean holds(LivingEntity ent){
        return ent.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    /** Start a strike for a carrier, unless the same step is already swinging. */
    public static void strike(int id, int step, boolean latest){
        double now = now(Minecraft.m_91087_().m_91296_());
        State s = state(id);
        // A latest call always restarts the swing, even for the same step.
        if (latest
                || Double.isNaN(s.strikeStart)
                // Another step, or the same one started long enough ago, is a new swing.
                || s.strikeStep != step || now - s.strikeStart > SAME){
            s.strikeStart = now;
            s.strikeStep = step;
            s.stopAt = Double.NaN; // a fresh swing brings a fresh stop
        }
    }

    /** The strike connected: freeze the arm for the stop, then carry on. */
    public static void hitStop(int id, int step){
        State s = STATES.get(id);
        if (s == null || Double.isNaN(s.strikeStart) || s.strikeStep != step) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        // Step indexes CUT_TO and the four stop lengths below, so it must be 0 to 3.
        double cut = s.strikeStart + RebirthChoreo.CUT_TO[step];
        // A hit reported more than 1.5 after the cut is ignored. With strikeStart 100 and cut 102,
        // a hit at 101 freezes at 102, one at 103 freezes at 103, and one at 104 is dropped.
        if (now - cut > 1.5) return;
        s.stopAt = Math.max(cut, now);
        s.stopLen = new float[]{1.5f, 1.4f, 1.8f, 2.4f}[step];
    }

    /** The time the strike arm is posed at, after hit stops are applied. */
    static double strikeTime(State s, double pt){
        // A stop taken before the current mode began belongs to an earlier swing and is ignored.
        if (s.mode != Mode.STRIKE
                || Double.isNaN(s.stopAt) || s.stopAt < s.modeStart
                || pt < s.stopAt) return pt;
        // With stopAt 10 and stopLen 1.5, pt 10.5 poses at 10 and pt 12 poses at 10.5, so the rest
        // of the swing is shifted late by the stop.
        return pt < s.stopAt + s.stopLen ? s.stopAt : pt - s.stopLen;
    }

    /** Begin {@code cast} for a carrier, interrupting any strike in flight. */
    public static void cast(int id, RebirthClient.Cast c){
        State s = state(id);
        s.cast = c;
        // Clearing the strike ends it, so strikeStep() reports -1 from here on.
        s.strikeStart = Double.NaN;
    }

    /** The step of the strike now swinging, or -1. */
    static int strikeStep(int id){
        State s = STATES.get(id);
        return s == null || Double.isNaN(s.strikeStart) ? -1 : s.strikeStep;
    }

    private static Mode modeAt(State s, double pt){
        // A cast outranks a strike, but only between its start and its length, and never once
        // aborted.
        if (s.cast != null
                && pt - s.cast.start < RebirthChoreo.castLength()
                && Double.isNaN(s.cast.abortedAt)
                && pt >= s.cast.start) return Mode.CAST;
        // The arm is held at the cut during the stop, so the strike lasts
        // that much longer.
        float stop = Double.isNaN(s.stopAt) ? 0f : s.stopLen;
        if (!Double.isNaN(s.strikeStart) && pt - s.strikeStart < RebirthChoreo.strikeLength(s.strikeStep) + stop)
            return Mode.STRIKE;
        return Mode.REST;
    }

    /**
     * Advance a carrier's state to {@code pt}, once for both views. A mode
     * change, a new strike step or a new cast opens a fresh blend leaving
     * from wherever each view last showed the arm.
     */
    static State update(LivingEntity ent, double pt){
        State s = state(ent.m_19879_());
        // Both views call this for the same pt; the exact match keeps the second call from
        // reopening the blend.
        if (pt == s.updatedAt) return s;
        s.updatedAt = pt;
        Mode mode = modeAt(s, pt);
        // Already striking but with another start or step is a new swing and needs its own blend.
        boolean restrike = mode == Mode.STRIKE && (s.modeStart != s.strikeStart || s.step != s.strikeStep);

        if (mode != s.mode || restrike || (mode == Mode.CAST && s.modeStart != s.cast.start)){
            // The blend leaves from the pose each view last drew, not from the previous mode's
            // target.
            s.entryTp = s.lastTp;
            s.entryFp = s.lastFp;
            s.mode = mode;
            s.step = s.strikeStep;
            s.modeStart = switch (mode){
                case STRIKE -> s.strikeStart;
                case CAST   -> s.cast.start;
                // Rest has no stored start, so its blend is timed from the moment it was entered.
                default     -> pt;
            };
        }
        return s;
    }

    /** Third-person arm pose at {@code pt}. */
    static RebirthChoreo.Pose tpPose(State s, double pt){
        double elapsed = strikeTime(s, pt) - s.modeStart;
        RebirthChoreo.Pose pose = switch (s.mode){
            case STRIKE -> RebirthChoreo.strike(false, s.step, elapsed, s.entryTp);
            case CAST   -> RebirthChoreo.cast(false, elapsed, s.entryTp);
            default     -> null;
        };
        if (pose != null) return pose;
        RebirthChoreo.Pose ready = RebirthChoreo.TP_REST.lerp(RebirthChoreo.TP_READY, RebirthStance.ready(s.owner));
        // For the first 3 time units of rest, ease from the entry pose to the ready pose; after
        // that, hold ready.
        return s.mode == Mode.REST && !(elapsed > 3.0)
                ? s.entryTp.lerp(ready, (float) RebirthChoreo.smooth(elapsed / 3.0)) : ready;
    }

    /** First-person arm pose at {@code pt}. */
    static RebirthChoreo.Pose fpPose(State s, double pt){
        double elapsed = strikeTime(s, pt) - s.modeStart;
        RebirthChoreo.Pose pose = switch (s.mode){
            case STRIKE -> RebirthChoreo.strike(true, s.step, elapsed, s.entryFp);
            case CAST   -> RebirthChoreo.cast(true, elapsed, s.entryFp);
            default     -> null;
        };
        if (pose != null) return pose;
        if (s.mode == Mode.REST && !(elapsed > 3.0))
            return s.entryFp.lerp(RebirthChoreo.FP_REST, (float) RebirthChoreo.smooth(elapsed / 3.0));
        return RebirthChoreo.FP_REST;
    }

    // ---------------------------------------------------------------------
    //  Handedness
    // ---------------------------------------------------------------------

    public static boolean leftHanded(LivingEntity ent){
        return ent.m_5737_() == HumanoidArm.LEFT;
    }

    // ---------------------------------------------------------------------
    //  Frames
    // ---------------------------------------------------------------------

    /** One frame of the third-person solve. */
    public record TpFrame(RebirthChoreo.Pose pose, RebirthChoreo.Solve solve, Vector3f flat,
                          float speed, float glow, Mode mode){
        /** The blade tip. */
        public Vector3f tip(){
            // Same reach as tipOf(); keep the two lengths equal.
            return new Vector3f(solve.grip()).add(new Vector3f(solve.blade()).mul(16.864f));
        }
    }

    /** One frame of the first-person solve. */
    public record FpFrame(RebirthChoreo.Pose pose, Vector3f grip, Vector3f blade, Vector3f flat,
                          Vector3f mouth, Vector3f axis, float speed, float glow, Mode mode){
        public Vector3f tip(){ return new Vector3f(grip).add(new Vector3f(blade).mul(24.48f)); }
    }

    private static float glow(State s, RebirthChoreo.Pose pose){
        // Sheath is clamped to 0..1. Fully sheathed gives 0; a casting blade glows fully and any
        // other at 0.55, so sheath 0.2 while striking gives 0.8 × 0.55 = 0.44.
        return (1f - Mth.m_14036_(pose.sheath(), 0f, 1f)) * (s.mode == Mode.CAST ? 1f : 0.55f);
    }

    /** Solve the third-person frame for {@code ent} at {@code pt}. */
    public static TpFrame tpFrame(LivingEntity ent, double pt){
        State s = update(ent, pt);
        boolean left = leftHanded(ent);
        RebirthChoreo.Pose pose = tpPose(s, pt);
        // Only the frame at pt is recorded; the samples at pt ± DT below must not overwrite it.
        s.lastTp = pose;
        RebirthChoreo.Solve solve = RebirthChoreo.solve(pose, left);
        // Tip velocity by central difference around pt.
        Vector3f v0 = tipOf(RebirthChoreo.solve(tpPose(s, pt - DT), left));
        Vector3f v1 = tipOf(RebirthChoreo.solve(tpPose(s, pt + DT), left));
        // The tip samples are 2 × DT = 0.6 apart, so dividing by 0.6 gives the tip speed per time
        // unit.
        Vector3f v = v1.sub(v0).div((float) (2 * DT));
        // Roll flips sign for a left hand to match the mirrored solve.
        Vector3f flat = RebirthChoreo.flat(solve.blade(), pose.roll() * (left ? -1 : 1), v);
        return new TpFrame(pose, solve, flat, v.length(), glow(s, pose), s.mode);
    }

    // ---------------------------------------------------------------------
    //  Third-person blade geometry
    // ---------------------------------------------------------------------

    private static Vector3f tipOf(RebirthChoreo.Solve s){
        return new Vector3f(s.grip()).add(new Vector3f(s.blade()).mul(16.864f));
    }

    // ---------------------------------------------------------------------
    //  First-person solves
    // ---------------------------------------------------------------------

    public static FpFrame fpFrame(LivingEntity ent, double pt, float hand){
        State s = update(ent, pt);
        RebirthChoreo.Pose pose = fpPose(s, pt);
        s.lastFp = pose;
        // p[0] is the grip and p[1] the blade direction, both already mirrored by hand.
        Vector3f[] p0 = fpSword(pose, hand);
        Vector3f[] pm = fpSword(fpPose(s, pt - DT), hand);
        Vector3f[] p1 = fpSword(fpPose(s, pt + DT), hand);
        Vector3f v = fpTip(p1).sub(fpTip(pm)).div((float) (2 * DT));
        Vector3f flat = RebirthChoreo.flat(p0[1], pose.roll() * hand, v);
        // The pose's mouth and axis, mirrored for the hand.
        RebirthChoreo.Frame fr = RebirthChoreo.frame(RebirthChoreo.FP_HOME, pose);
        Vector3f mouth = new Vector3f(fr.mouth().x * hand, fr.mouth().y, fr.mouth().z);
        Vector3f axis = new Vector3f(fr.axis().x * hand, fr.axis().y, fr.axis().z);
        return new FpFrame(pose, p0[0], p0[1], flat, mouth, axis, v.length(), glow(s, pose), s.mode);
    }

    private static Vector3f[] fpSword(RebirthChoreo.Pose pose, float hand){
        Vector3f[] p = RebirthChoreo.sword(RebirthChoreo.FP_HOME, pose);
        // Scales the x of the vectors returned by sword() in place.
        p[0].x *= hand; p[1].x *= hand;
        return p;
    }

    private static Vector3f fpTip(Vector3f[] p){
        return new Vector3f(p[0]).add(new Vector3f(p[1]).mul(24.48f));
    }

    // ---------------------------------------------------------------------
    //  The blades
    // ---------------------------------------------------------------------

    /**
     * The third-person blade's span while the carrier is in {@code asMode}, or
     * {@code null} if it is in another mode or the blade is sheathed. Index 0
     * is the end near the grip, index 1 the tip.
     */
    static Vector3f[] tpBladeAt(LivingEntity ent, double pt, Mode asMode){
        // Reads the state without calling update(), so it reflects the mode set by the last frame
        // solve.
        State s = STATES.get(ent.m_19879_());
        if (s == null || s.mode != asMode || pt < s.modeStart) return null;
        RebirthChoreo.Pose pose = tpPose(s, pt);
        if (pose.sheath() > 0.5f) return null;
        RebirthChoreo.Solve solve = RebirthChoreo.solve(pose, leftHanded(ent));
        // Index 0 starts a short way up the blade from the grip, not at the grip itself.
        Vector3f hi = new Vector3f(solve.grip()).add(new Vector3f(solve.blade()).mul(1.9840001f));
        return new Vector3f[]{ hi, tipOf(solve) };
    }

    /**
     * The first-person blade's span in the hand-mirrored frame, like
     * {@link #tpBladeAt}.
     */
    static Vector3f[] fpBladeAt(int id, double pt, Mode asMode, float hand){
        State s = STATES.get(id);
        if (s == null || s.mode != asMode || pt < s.modeStart) return null;
        RebirthChoreo.Pose pose = fpPose(s, pt);
        if (pose.sheath() > 0.5f) return null;
        Vector3f[] p = fpSword(pose, hand);
        Vector3f hi = new Vector3f(p[0]).add(new Vector3f(p[1]).mul(2.8799999f));
        return new Vector3f[]{ hi, fpTip(p) };
    }

    // ---------------------------------------------------------------------
    //  Sharing between the two view modes
    // ---------------------------------------------------------------------

    /** The stored state of a carrier, if anything has been recorded for it. */
    static State peek(int owner){ return STATES.get(owner); }

    /**
     * How engaged the arm is: 1 while striking or casting, easing to 0 over
     * the rest blend.
     */
    static float activity(State s, double pt){
        // Rest eases from 1 to 0 over the same 3 time units as the rest pose blend.
        return s.mode != Mode.REST ? 1f : (float) (1 - RebirthChoreo.smooth((pt - s.modeStart) / 3.0));
    }
}
