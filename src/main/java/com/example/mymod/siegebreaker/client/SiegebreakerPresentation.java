package com.example.mymod.siegebreaker.client;

import com.example.mymod.mount.MountEntity;
import com.example.mymod.siegebreaker.SiegebreakerRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Client-side performance bookkeeping: what each holder is currently performing and when. */
public final class SiegebreakerPresentation {
    /**
     * Ticks either side of a start that still count as the same move: a repeat within 5 ticks is
     * ignored, and a Slam within 5 ticks of a Raise or Slam takes it over.
     */
    private static final double STALL_PACE = 0.1;
    private static final double STALL_RECOVERY = 3.0;
    private static final double SAME_MOVE = 5.0;

    private SiegebreakerPresentation() {}

    /** One live performance of a move, timed in client ticks. */
    static final class Performance {
        /**
         * Only the move changes on a takeover; start and entry poses stay, so the motion carries
         * on without a jump.
         */
        SiegebreakerChoreo.Move move;  // mutable: a Slam may take over a running Raise/Slam
        final double start;       // tick the move started
        int held;                 // ticks Slam was held
        final SiegebreakerChoreo.Pose entryTp;
        final SiegebreakerChoreo.Pose entryFp;
        double stallAt = Double.NEGATIVE_INFINITY;
        float stall;              // 0 = nothing to stall on
        boolean contactFelt;
        int heaves;
        boolean released;

        Performance(SiegebreakerChoreo.Move move, double start, int held,
                    SiegebreakerChoreo.Pose entryTp, SiegebreakerChoreo.Pose entryFp) {
            this.move = move; this.start = start;
            this.held = held; this.entryTp = entryTp; this.entryFp = entryFp;
        }

        /** Age of the move, held back by the contact stall. */
        double age(double now) {
            return now - start - lag(now);
        }

        /** Hit-stop delay: grows at 90% of elapsed time during the stall, then decays linearly over
         *  the recovery window. */
        private double lag(double now) {
            final double DRAIN = 0.9;
            double t = now - stallAt;
            // No stall or a stall still in the future adds no lag; stallAt starts at negative
            // infinity, so t is infinite until a stall is set.
            if (t <= 0 || stall <= 0) return 0;
            // At t == stall both branches give DRAIN * stall, so the age never jumps.
            if (t <= stall) return DRAIN * t;
            double r = (t - stall) / STALL_RECOVERY;
            if (r >= 1) return 0;
            return DRAIN * stall * (1 - r);
        }
    }

    /** entity id → live performance. */
    private static final Map<Integer, Performance> PLAYING = new HashMap<>();

    /** The connection the state describes; a different connection clears it. */
    private static Object connection;
    private static final double DT = 0.3;

    /** The render clock in client ticks: level game time plus the partial tick, 0 without a level. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    /**
     * Entities are keyed by id, so performances from an earlier connection are dropped rather than
     * applied to whatever reuses the id there.
     */
    private static void checkConnection() {
        Object now = Minecraft.m_91087_().m_91403_();
        // Compared by identity; any different connection object clears everything.
        if (now != connection) { connection = now; PLAYING.clear(); }
    }

    static SiegebreakerChoreo.Move move(int usePhase) {
        return switch (usePhase) {
            case 0 -> SiegebreakerChoreo.Move.L1;    case 1 -> SiegebreakerChoreo.Move.L2;
            case 2 -> SiegebreakerChoreo.Move.L3;    case 3 -> SiegebreakerChoreo.Move.RAISE;
            case 4 -> SiegebreakerChoreo.Move.SLAM;  case 5 -> SiegebreakerChoreo.Move.QUAKE;
            default -> null;
        };
    }

    // ---- state ----

    /** Starts, continues or stops (phase 6) the performance of an entity. */
    static void play(int entityId, int usePhase, int slamTicks, double startTick) {
        checkConnection();
        if (usePhase == 6) { PLAYING.remove(entityId); return; }
        SiegebreakerChoreo.Move m = move(usePhase);
        if (m == null) return;
        // A Slam close to a running Raise/Slam continues it instead of restarting.
        Performance prev = PLAYING.get(entityId);
        if (m == SiegebreakerChoreo.Move.SLAM
                && prev != null && (prev.move == SiegebreakerChoreo.Move.RAISE || prev.move == SiegebreakerChoreo.Move.SLAM)
                && Math.abs(prev.start - startTick) <= SAME_MOVE) {
            prev.move = SiegebreakerChoreo.Move.SLAM;
            prev.held = slamTicks;
            return;
        }
        // The same move again at about the same start is a repeat, not a new play.
        if (prev != null && prev.move == m && Math.abs(prev.start - startTick) <= SAME_MOVE) return;
        // The entry poses are sampled while the previous performance is still stored, so the new
        // move starts from the pose that was just showing. They must be sampled before the put
        // below.
        double startMs = now(Minecraft.m_91087_().m_91296_());
        var lv = Minecraft.m_91087_().f_91073_;
        var self = lv == null ? null : lv.m_6815_(entityId);
        Performance perf = new Performance(m, startTick, slamTicks,
            self instanceof LivingEntity e ? tpPose(e, startMs) : SiegebreakerChoreo.TP_REST, fpPose(entityId, startMs));
        PLAYING.put(entityId, perf);
    }

    /** The live performance, or null once it's over. */
    static Performance performance(int eid) {
        checkConnection();
        Performance perf = PLAYING.get(eid);
        if (perf == null) return null;
        // Measured on the render clock, whatever clock the caller uses; a finished performance is
        // removed here, so later lookups see null.
        if (SiegebreakerChoreo.finished(perf.move, perf.age(now(Minecraft.m_91087_().m_91296_())), perf.held)) {
            PLAYING.remove(eid);
            return null;
        }
        return perf;
    }

    /** Visit every stored performance. */
    static void forEachPlaying(BiConsumer<Integer, Performance> visit) {
        checkConnection();
        // Iterates a copy because the visitor may call performance(), which can remove entries.
        for (var e : new ArrayList<>(PLAYING.entrySet())) visit.accept(e.getKey(), e.getValue());
    }

    // ---- animation (entityId → current performance) ----

    /** How much weight the raise/slam is lifting, in [0,1]. */
    public static float tension(int entityId, double now) {
        Performance perf = performance(entityId);
        if (perf == null) return 0;
        double local = perf.age(now);
        if (perf.move == SiegebreakerChoreo.Move.RAISE)
            return raiseTension(local);
        if (perf.move == SiegebreakerChoreo.Move.SLAM) {
            // Holds under 3 ticks are treated as 3, and raiseTension(3) is 0, so a short Slam
            // lifts nothing.
            double s = Math.max(perf.held, 3);
            if (local <= s) return raiseTension(local); // carrying the load up
            // Decays from the tension reached at release to 0 over 3 ticks.
            return raiseTension(s) * (1 - (float) SiegebreakerChoreo.smooth((local - s) / 3)); // laid down
        }
        return 0;
    }

    private static float raiseTension(double age) {
        // 0 up to age 3, then linear to 1 at age 30; age 16.5 gives 0.5.
        return Mth.m_14036_((float) ((age - 3) / 27), 0, 1);
    }

    /** Registers the contact once its time is reached and starts the stall, if any. */
    private static void feel(Performance p, LivingEntity h, double now) {
        if (p.contactFelt) return;
        float contact = SiegebreakerChoreo.contact(p.move, p.held);
        if (contact < 0 || p.age(now) < contact) return;
        // Set even when there is no stall, so the contact is registered once per performance; both
        // pose paths call this.
        p.contactFelt = true;
        float s = stallFor(p, h);
        if (s <= 0) return;
        p.stallAt = now; p.stall = s;
        if (h == Minecraft.m_91087_().f_91074_) SiegebreakerFeel.contact(p.move, s);
    }

    /** Stall length per move; L1/L2 stall only when the sweep finds someone. */
    private static float stallFor(Performance p, LivingEntity h) {
        return switch (p.move) {
            case L1, L2 -> sweepFindsSomeone(h) ? 1.3f : 0;
            case L3     -> 2.0f;
            // Grows with charge: a charge of 0.5 gives 2.4 ticks.
            case SLAM   -> 1.6f + 1.6f * (float) SiegebreakerRules.charge(p.held);
            case QUAKE  -> 3.5f;
            default     -> 0;
        };
    }

    private static boolean sweepFindsSomeone(LivingEntity h) {
        AABB box = h.m_20191_().m_82377_(3.6, 1.0, 3.6);
        return !h.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != h && e.m_6084_() && !e.m_5833_() && e.m_20270_(h) < 3.8).isEmpty();
    }


    /** 1 while the move runs, then eases to 0 over 8 ticks; Raise stays at 1. */
    static float activity(int entityId, double now) {
        Performance perf = performance(entityId);
        if (perf == null) return 0;
        double local = perf.age(now), shaping = SiegebreakerChoreo.length(perf.move, perf.held);
        // Raise is never eased out; it holds until the performance ends.
        if (perf.move == SiegebreakerChoreo.Move.RAISE || local <= shaping) return 1;
        return (float) (1 - SiegebreakerChoreo.smooth((local - shaping) / 8));
    }

    /** Walk-cycle arm swing, in anti-phase for a right main arm; none while riding. */
    static float walkSwing(LivingEntity h, float dt) {
        if (h.m_20159_()) return 0;
        float position = h.f_267362_.m_267590_(dt);
        float amp = Math.min(1.0f, h.f_267362_.m_267711_(dt));
        // Adding π flips the cosine, so the swing is mirrored for a right main arm. Amplitude is
        // capped at 1.
        return Mth.m_14089_(position * 0.6662f + (h.m_5737_() == HumanoidArm.RIGHT ? 3.1415927f : 0)) * amp;
    }

    /** Third-person pose: mounted or walking rest, overridden by the live performance. */
    public static SiegebreakerChoreo.Pose tpPose(LivingEntity h, double tick) {
        // Fractional part of the tick, used as the partial tick: 1203.4 gives 0.4.
        float partial = (float) (tick - Math.floor(tick));
        SiegebreakerChoreo.Pose rest = h.m_20202_() instanceof MountEntity ? SiegebreakerChoreo.TP_MOUNTED
                : SiegebreakerChoreo.swung(SiegebreakerChoreo.TP_REST, walkSwing(h, partial));
        Performance perf = performance(h.m_19879_());
        if (perf == null) return rest;
        feel(perf, h, tick);
        // Raise is sampled with an unbounded hold.
        int held = perf.move == SiegebreakerChoreo.Move.RAISE ? Integer.MAX_VALUE : perf.held;
        return SiegebreakerChoreo.sample(false, perf.move, perf.age(tick), held, perf.entryTp, rest);
    }

    /** First-person pose of the live performance, or the rest pose. */
    public static SiegebreakerChoreo.Pose fpPose(int entityId, double tick) {
        Performance perf = performance(entityId);
        if (perf == null) return SiegebreakerChoreo.FP_REST;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null && level.m_6815_(entityId) instanceof LivingEntity h) feel(perf, h, tick);
        return SiegebreakerChoreo.sample(true, perf.move, perf.age(tick), perf.held,
                perf.entryFp, SiegebreakerChoreo.FP_REST);
    }

    /** Third-person frame: pose, solved arm, hammer face and head speed. */
    public static TpFrame tpFrame(LivingEntity h, double tick) {
        boolean left = leftHanded(h);
        SiegebreakerChoreo.Pose pose = tpPose(h, tick);
        SiegebreakerChoreo.Solve s = SiegebreakerChoreo.solve(pose, left);
        // head velocity from poses 0.3 ticks either side
        Vector3f head = SiegebreakerChoreo.solve(tpPose(h, tick - DT), left).head();
        // Central difference over 0.6 ticks, so speed is in units per tick. These tpPose calls
        // also run feel, so a contact can register at tick + 0.3.
        Vector3f vel = SiegebreakerChoreo.solve(tpPose(h, tick + DT), left).head().sub(head).div(0.6f);
        Vector3f face = SiegebreakerChoreo.face(s.haft(), vel, new Vector3f(0, -0.35f, 1));
        return new TpFrame(pose, s, face, vel.length());
    }

    public record TpFrame(SiegebreakerChoreo.Pose pose, SiegebreakerChoreo.Solve solve,
                          Vector3f face, float headSpeed) {}

    /** First-person frame; {@code horiz} mirrors the x axis. */
    public record FpFrame(SiegebreakerChoreo.Pose pose, Vector3f pommel, Vector3f haft,
                          Vector3f face, float headSpeed) {
        /**
         * With the pommel set back by slide × FP_SCALE, this lands where fpHead puts it: position +
         * haft × (HEAD − slide) × FP_SCALE.
         */
        public Vector3f head() { return new Vector3f(pommel).add(new Vector3f(haft).mul(SiegebreakerChoreo.HEAD * SiegebreakerChoreo.FP_SCALE)); }
    }

    public static FpFrame fpFrame(int entityId, double tick, float horiz) {
        SiegebreakerChoreo.Pose pose = fpPose(entityId, tick);
        // head velocity from poses 0.3 ticks either side
        Vector3f head1 = fpHead(fpPose(entityId, tick + DT), horiz);
        Vector3f vel = head1.sub(fpHead(fpPose(entityId, tick - DT), horiz)).div(0.6f);
        // horiz mirrors x in both the haft and the position, matching fpHead.
        Vector3f haft = pose.haft(); haft.x *= horiz;
        Vector3f pommel = new Vector3f(pose.x() * horiz, pose.y(), pose.z())
            .sub(new Vector3f(haft).mul(pose.slide() * SiegebreakerChoreo.FP_SCALE));
        Vector3f face = SiegebreakerChoreo.face(haft, vel, new Vector3f(0, -0.35f, 1));
        return new FpFrame(pose, pommel, haft, face, vel.length());
    }

    private static Vector3f fpHead(SiegebreakerChoreo.Pose p, float horiz) {
        Vector3f haft = p.haft(); haft.x *= horiz;
        return new Vector3f(p.x() * horiz, p.y(), p.z())
            .add(haft.mul((SiegebreakerChoreo.HEAD - p.slide()) * SiegebreakerChoreo.FP_SCALE));
    }

    /** True when the entity's main arm is the left one. */
    public static boolean leftHanded(LivingEntity h) {
        return h.m_5737_() == HumanoidArm.LEFT;
    }

}
