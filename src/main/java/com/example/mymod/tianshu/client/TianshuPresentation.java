package com.example.mymod.tianshu.client;

import com.example.mymod.mount.MountEntity;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Shared presentation state for the one sword. */
public final class TianshuPresentation {

    /** Half of the time step used to estimate tip velocity. */
    private static final double DT = 0.3d;
    /** Fraction of normal speed a performance keeps while stalled. */
    private static final double STALL_PACE = 0.12d;
    /** Ticks over which the lag built up by a stall fades back out. */
    private static final double STALL_RECOVERY = 3.0d;
    /** Start times of the same move closer than this count as one performance. */
    private static final double SAME_MOVE = 4d;

    /** One entity's running move. */
    static final class Performance {
        /**
         * Timing for one entity's move. stall and lag slow its age without moving start.
         */
        final TianshuChoreo.Move move;
        final double start;
        final TianshuChoreo.Pose entryTp;
        final TianshuChoreo.Pose entryFp;
        /** Time the current stall began; it lasts {@code stall} ticks. */
        double stallAt = Double.NEGATIVE_INFINITY;
        float stall;
        int contactsDone;

        Performance(TianshuChoreo.Move move, double start, TianshuChoreo.Pose entryTp,
                    TianshuChoreo.Pose entryFp) {
            this.move = move;
            this.start = start;
            this.entryTp = entryTp;
            this.entryFp = entryFp;
        }

        /**
         * Effective playback time: wall time since start, minus lag built up by the current stall.
         */
        double age(double now) { return now - start - lag(now); }

        /**
         * During a stall, lag grows by 0.88 per tick. For example, a 2-tick stall ends 1.76
         * behind, and that lag then shrinks linearly over 3 ticks, so playback runs faster to
         * catch up.
         */
        private double lag(double now) {
            double lived = now - stallAt;
            if (lived <= 0 || stall <= 0f) return 0;
            double total = (1 - STALL_PACE) * stall;
            if (lived <= stall) return (1 - STALL_PACE) * lived;
            double recover = (lived - stall) / STALL_RECOVERY;
            return recover >= 1 ? 0 : total * (1 - recover);
        }
    }

    private static final Map<Integer, Performance> PLAYING = new HashMap<>();
    /** The connection the tracked performances belong to. */
    private static Object connection;

    private TianshuPresentation() {}

    /** Client game time plus partial tick; zero without a level. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    private static void checkConnection() {
        // Entity ids belong to one connection; a new connection drops every performance.
        ClientPacketListener current = Minecraft.m_91087_().m_91403_();
        // Identity comparison; even a reconnect that reuses ids gets a fresh map.
        if (current != connection) { connection = current; PLAYING.clear(); }
    }

    /** Starts the move a visual names, unless the same move with a nearby start is already playing. */
    static void fromVisual(int id, TianshuVisualPacket.Visual visual, double remoteNow) {
        checkConnection();
        TianshuChoreo.Move move;
        double start = remoteNow;
        switch (visual) {
            case L1 -> move = TianshuChoreo.Move.L1;
            case L2 -> move = TianshuChoreo.Move.L2;
            case R1, R2, R3, R4 -> {
                move = TianshuChoreo.Move.R;
                // Each R visual names one hit, so its start is shifted back by that hit's time,
                // mapping all four onto one performance start. This needs R1..R4 declared
                // consecutively in that order.
                start = remoteNow - TianshuChoreo.R_HITS[visual.ordinal() - TianshuVisualPacket.Visual.R1.ordinal()];
            }
            default -> { return; }
        }
        Performance current = PLAYING.get(id);
        // Repeated visuals within SAME_MOVE ticks are the same performance and must not restart
        // it.
        if (current != null && current.move == move && Math.abs(current.start - start) <= SAME_MOVE) return;
        start(id, move, start);
    }

    private static void start(int id, TianshuChoreo.Move move, double serverStart) {
        // Entry poses are sampled before the new performance is stored, so they capture whatever
        // was playing and the new move blends from it.
        double start = now(Minecraft.m_91087_().m_91296_());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        TianshuChoreo.Pose entryTp = (level == null ? null : level.m_6815_(id)) instanceof LivingEntity living
                ? tpPose(living, start) : TianshuChoreo.TP_REST;
        TianshuChoreo.Pose entryFp = fpPose(id, start);
        // Ages run from the remote start, while the entry poses come from local time.
        PLAYING.put(id, new Performance(move, serverStart, entryTp, entryFp));
    }

    static void stop(int id) { PLAYING.remove(id); }

    static Performance performance(int id) {
        checkConnection();
        Performance show = PLAYING.get(id);
        if (show == null) return null;
        // Finished performances are dropped here, so every caller sees null after the end.
        if (TianshuChoreo.finished(show.move, show.age(now(Minecraft.m_91087_().m_91296_())))) {
            PLAYING.remove(id); return null;
        }
        return show;
    }

    /** Starts a stall of the given length at the given time for this entity's performance. */
    static void stall(int id, double now, float seconds) {
        Performance show = PLAYING.get(id);
        if (show == null) return;
        // A new stall replaces the previous one along with any lag it still held.
        show.stallAt = now;
        show.stall = seconds;
    }

    /** 1 while the move plays, then eases to 0 over five ticks; 0 without a performance. */
    static float activity(int id, double now) {
        Performance show = performance(id);
        if (show == null) return 0f;
        double age = show.age(now), length = show.move.length;
        // smooth takes 0..1 over five ticks. For example, 2.5 ticks past the end gives 1 −
        // smooth(0.5).
        return age <= length ? 1f : (float) (1d - TianshuChoreo.smooth((age - length) / 5d));
    }

    /** Arm swing from walking, scaled by walk speed; none while riding. */
    static float walkSwing(LivingEntity entity, float partial) {
        if (entity.m_20159_()) return 0;
        float speed = entity.f_267362_.m_267590_(partial);
        float abandon = Math.min(1f, entity.f_267362_.m_267711_(partial));
        // The right arm is offset by π, so it swings in opposite phase. The amount is capped at 1.
        return Mth.m_14089_(speed * 0.6662f + (entity.m_5737_() == HumanoidArm.RIGHT ? (float) Math.PI : 0f)) * abandon;
    }

    static TianshuChoreo.Pose tpRest(LivingEntity entity, float partial) {
        return entity.m_20202_() instanceof MountEntity
                ? TianshuChoreo.TP_MOUNTED : TianshuChoreo.swung(TianshuChoreo.TP_REST, walkSwing(entity, partial));
    }

    /** Third-person pose: the playing move sampled from its entry pose, else the rest pose. */
    public static TianshuChoreo.Pose tpPose(LivingEntity entity, double now) {
        // The fractional part of now is the partial tick for walk swing.
        double whole = Math.floor(now);
        TianshuChoreo.Pose base = tpRest(entity, (float) (now - whole));
        Performance show = performance(entity.m_19879_());
        return show == null ? base
                : TianshuChoreo.sample(false, show.move, show.age(now), show.entryTp, base);
    }

    public static TianshuChoreo.Pose fpPose(int id, double now) {
        Performance show = performance(id);
        return show == null ? TianshuChoreo.FP_REST
                : TianshuChoreo.sample(true, show.move, show.age(now), show.entryFp, TianshuChoreo.FP_REST);
    }

    /** Whether the entity's main arm is the left one. */
    public static boolean leftHanded(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    /** Third-person frame: pose, solved hand and blade, blade flat and tip speed. */
    public record TpFrame(TianshuChoreo.Pose pose, TianshuChoreo.Solve solve, Vector3f flat, float speed) {
        public Vector3f tip() { return new Vector3f(solve.hand()).add(
                new Vector3f(solve.blade()).mul(14.960001f)); }
        public Vector3f root() { return new Vector3f(solve.hand()).add(
                new Vector3f(solve.blade()).mul(3.23f)); }
    }

    public static TpFrame tpFrame(LivingEntity entity, double now) {
        boolean left = leftHanded(entity);
        TianshuChoreo.Pose pose = tpPose(entity, now);
        TianshuChoreo.Solve solve = TianshuChoreo.solve(pose, left);
        // Central difference: (tip at now + 0.3 − tip at now − 0.3) / 0.6.
        Vector3f velocity = tipOf(TianshuChoreo.solve(tpPose(entity, now + DT), left))
                .sub(tipOf(TianshuChoreo.solve(tpPose(entity, now - DT), left)))
                .div((float) (2 * DT));
        Vector3f rail = TianshuChoreo.restingFlat(solve.blade(), pose.roll());
        Vector3f flat = TianshuChoreo.flat(solve.blade(), pose.roll(), velocity);
        // Keeps the flat on the resting side so it does not flip between frames as the velocity
        // turns.
        if (flat.dot(rail) < 0f) flat.negate();
        return new TpFrame(pose, solve, flat, velocity.length());
    }

    /** Third-person blade tip for a solved pose. */
    private static Vector3f tipOf(TianshuChoreo.Solve solve) {
        return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(14.960001f));
    }

    /** First-person frame in camera space: grip, blade direction, blade flat and tip speed. */
    public record FpFrame(TianshuChoreo.Pose pose, Vector3f grip, Vector3f blade, Vector3f flat, float speed) {
        public Vector3f tip() { return new Vector3f(grip).add(new Vector3f(blade).mul(23.76f)); }
        public Vector3f root() { return new Vector3f(grip).add(new Vector3f(blade).mul(
                5.13f)); }
    }

    /**
     * effectiveSide is +1 or −1 and mirrors x, blade x and roll for the left hand.
     */
    public static FpFrame fpFrame(int id, double now, float effectiveSide) {
        TianshuChoreo.Pose pose = fpPose(id, now);
        Vector3f grip = new Vector3f(pose.x() * effectiveSide, pose.y(), pose.z());
        Vector3f blade = pose.blade();
        blade.x *= effectiveSide;
        Vector3f velocity = fpTip(fpPose(id, now + DT), effectiveSide)
                .sub(fpTip(fpPose(id, now - DT), effectiveSide)).div((float) (2 * DT));
        Vector3f flat = TianshuChoreo.flat(blade, pose.roll() * effectiveSide, velocity);
        return new FpFrame(pose, grip, blade, flat, velocity.length());
    }

    private static Vector3f fpTip(TianshuChoreo.Pose pose, float effectiveSide) {
        Vector3f blade = pose.blade();
        blade.x *= effectiveSide;
        return new Vector3f(pose.x() * effectiveSide, pose.y(), pose.z())
                .add(blade.mul(23.76f));
    }
}
