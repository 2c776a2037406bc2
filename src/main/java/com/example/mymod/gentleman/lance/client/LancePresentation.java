package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.mount.MountEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Every visible fact about the charge, in one place - renderers read their poses from here.
 *
 * <p>A performance's pose is derived from its start time and action; the state is
 * cleared whenever the connection changes.
 */
public final class LancePresentation {
    private LancePresentation() {}

    /**
     * Immutable; any change replaces the whole entry in the map.
     */
    public static final class Performance {
        public final LanceAction action;
        public final double start;
        /** Court-presentation switches, see {@link LancePackets.Visual}. */
        public final int flags;
        /** The point sent with the visual. */
        public final Vec3 point;
        public final float yaw;
        /** Poses captured when the performance starts, so the animation blends from
         *  whatever the entity was doing. */
        final LanceChoreo.Pose entryTp;
        final LanceChoreo.Pose entryFp;

        Performance(LanceAction action, double start, int flags, Vec3 point, float yaw,
                LanceChoreo.Pose entryTp, LanceChoreo.Pose entryFp) {
            this.action = action;
            this.start = start;
            this.flags = flags;
            this.point = point;
            this.yaw = yaw;
            this.entryTp = entryTp;
            this.entryFp = entryFp;
        }

        public double age(double now) {
            return now - start;
        }

        public boolean finished(double now) {
            // Looping actions never finish; the others linger 5 ticks past their length.
            return !action.loops() && age(now) >= action.length + 5;
        }
    }

    /**
     * One performance per entity id; a new one replaces the old.
     */
    private static final Map<Integer, Performance> PERFORMANCES = new HashMap<>();
    /**
     * Compared only by reference to detect a new connection.
     */
    private static Object connection;

    /** The shared clock: world time plus the partial tick. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level the clock reads 0.
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    private static void checkConnection() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // A different listener instance clears both maps, so entity ids left from an earlier world
        // cannot match new entities.
        if (connection != LancePresentation.connection) {
            LancePresentation.connection = connection;
            PERFORMANCES.clear();
            CLOTH.clear();
        }
    }

    public static void accept(LancePackets.Visual v) {
        checkConnection();
        LanceAction action = LanceAction.of(v.action());
        Performance current = PERFORMANCES.get(v.entityId());
        // Only a court action resent with different flags keeps its clock; the same flags, or any
        // other action, restart it through start().
        if (current != null && current.action == action && v.flags() != current.flags
                && (action == LanceAction.COURT_STAND || action == LanceAction.COURT_WAVE
                || action == LanceAction.COURT_FINALE || action == LanceAction.COURT_CALL
                || action == LanceAction.COURT_LEAP)) {
            // flags changed mid-performance: keep the same clock with the new
            // switches instead of restarting
            PERFORMANCES.put(v.entityId(), new Performance(action, current.start, v.flags(),
                    v.point(), v.yaw(), current.entryTp, current.entryFp));
            LanceFx.onFlags(v.entityId(), v.flags());
            return;
        }
        start(v.entityId(), action, v.flags(), v.point(), v.yaw());
        LanceFx.onVisual(v, action);
    }

    static void start(int entityId, LanceAction action, int flags, Vec3 point, float yaw) {
        // Entry poses are sampled before the new entry is stored, so they capture the outgoing
        // performance rather than the new one.
        double now = now(Minecraft.m_91087_().m_91296_());
        // wrap so the blend takes the short way round
        var level = Minecraft.m_91087_().f_91073_;
        LanceChoreo.Pose entryTp = (level != null && level.m_6815_(entityId) instanceof LivingEntity l
                ? tpPose(l, now) : LanceChoreo.TP_REST).wrapped();
        // fpPose reads the same map, so it must also run before the put.
        LanceChoreo.Pose entryFp = fpPose(entityId, now);
        if (action == LanceAction.NONE) {
            // NONE drops the flags and blends back to rest from the current pose
            PERFORMANCES.put(entityId, new Performance(LanceAction.NONE, now, 0, point, yaw,
                    entryTp, entryFp));
            return;
        }
        PERFORMANCES.put(entityId, new Performance(action, now, flags, point, yaw, entryTp, entryFp));
    }

    /** Starts a local CHARGE rehearsal from client state, and retires it when charging
     *  stops; server phases replace it. */
    static void charge(int entityId, boolean charging) {
        Performance current = PERFORMANCES.get(entityId);
        // A rehearsal starts only when nothing else is running, so it never overwrites a server
        // phase.
        if (charging && (current == null || current.action == LanceAction.NONE
                || current.finished(now(0)))) {
            start(entityId, LanceAction.CHARGE, 0, Vec3.f_82478_, 0);
        } else if (!charging && current != null && current.action == LanceAction.CHARGE) {
            // only the local CHARGE rehearsal is retired here; other phases are left alone
            start(entityId, LanceAction.NONE, 0, Vec3.f_82478_, 0);
        }
    }

    public static Performance performance(int entityId) {
        // Reading also prunes expired entries from the map.
        checkConnection();
        Performance p = PERFORMANCES.get(entityId);
        if (p == null) {
            return null;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        if (p.action == LanceAction.NONE) {
            // keep the entry through the 5-tick return blend, then drop it
            if (now - p.start > 6) {
                PERFORMANCES.remove(entityId);
                return null;
            }
            return p;
        }
        if (p.finished(now)) {
            PERFORMANCES.remove(entityId);
            return null;
        }
        return p;
    }

    public static boolean performing(int entityId) {
        Performance p = performance(entityId);
        return p != null && p.action != LanceAction.NONE;
    }

    /**
     * The humanoid's current torso pose. NONE blends back to the rest pose over
     * 5 ticks; riders of a mount or other vehicle get their own rest pose.
     */
    public static LanceChoreo.Pose tpPose(LivingEntity living, double now) {
        // The mount check comes first because a mount rider also counts as riding.
        LanceChoreo.Pose restPose = living.m_20202_() instanceof MountEntity ? LanceChoreo.TP_MOUNTED
                : living.m_20159_() ? LanceChoreo.TP_RIDE
                : LanceChoreo.TP_REST;
        Performance p = performance(living.m_19879_());
        if (p == null) {
            return restPose;
        }
        if (p.action == LanceAction.NONE) {
            // age / 5 runs from 0 to 1 over the 5-tick return.
            return p.entryTp.lerp(restPose, (float) LanceChoreo.smooth(p.age(now) / 5.0));
        }
        // wave and finale use the court choreography, which reads the flags
        if (p.action == LanceAction.COURT_WAVE || p.action == LanceAction.COURT_FINALE) {
            return LanceChoreo.court(false, p.action, p.age(now), p.flags, p.entryTp, restPose);
        }
        return LanceChoreo.sample(false, p.action, p.age(now), p.entryTp, restPose);
    }

    public static LanceChoreo.Pose fpPose(int entityId, double now) {
        Performance p = performance(entityId);
        if (p == null) {
            return LanceChoreo.FP_REST;
        }
        // NONE gets the same return blend as the torso
        if (p.action == LanceAction.NONE) {
            return p.entryFp.lerp(LanceChoreo.FP_REST, (float) LanceChoreo.smooth(p.age(now) / 5.0));
        }
        // wave and finale use the court choreography, which reads the flags
        if (p.action == LanceAction.COURT_WAVE || p.action == LanceAction.COURT_FINALE) {
            return LanceChoreo.court(true, p.action, p.age(now), p.flags, p.entryFp, LanceChoreo.FP_REST);
        }
        return LanceChoreo.sample(true, p.action, p.age(now), p.entryFp, LanceChoreo.FP_REST);
    }

    /** True when the entity's main arm is the left one. */
    public static boolean leftHanded(LivingEntity living) {
        return living.m_5737_() == HumanoidArm.LEFT;
    }

    /** Per-entity spring state of the banner cloth. */
    static final class Cloth {
        float angle;
        float speed;
        float outer;
        float outerSpeed;
        Vector3f lastPole;
        Vector3f lastSide;
        double lastTime = Double.NaN;
        double wave;
    }

    /**
     * Cleared together with PERFORMANCES when the connection changes.
     */
    private static final Map<Integer, Cloth> CLOTH = new HashMap<>();

    /**
     * Advances the banner's damped springs, driven by pole motion and relative wind.
     *
     * @return [strip angle deg, fray angle deg]
     */
    static float[] cloth(int entityId, Vector3f pole, Vector3f side, Vec3 relativeWind,
            double frameTime) {
        Cloth c = CLOTH.computeIfAbsent(entityId, id -> new Cloth());
        // The first call gets dt 0, so no impulse from a missing history; gaps are capped at 2.
        double dt = Double.isNaN(c.lastTime) ? 0
                : Mth.m_14008_(frameTime - c.lastTime, 0, 2); // long gaps are clamped
        c.lastTime = frameTime;
        Vector3f drape = new Vector3f(pole).cross(side).normalize();
        float force = 0;
        // Pole velocity needs a previous pole and a non-tiny dt to avoid dividing by almost zero.
        if (c.lastPole != null && dt > 0.0001) {
            Vector3f poleSpeed = new Vector3f(pole).sub(c.lastPole).div((float) dt);
            force += poleSpeed.dot(drape) * 38F;
        }
        force += (float) (relativeWind.f_82479_ * drape.x + relativeWind.f_82480_ * drape.y
                + relativeWind.f_82481_ * drape.z) * 45F;
        // Copies are stored so later changes to the caller's vectors cannot alter the history.
        c.lastPole = new Vector3f(pole);
        c.lastSide = new Vector3f(side);
        // The cloth swings against the force, with the target capped at ±82 degrees.
        float target = Mth.m_14036_(-force, -82, 82);
        // Sub-steps of at most 0.25 keep the springs stable: dt 2 gives 8 steps of 0.25, dt 0.1
        // one step of 0.1.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.25));
        float h = (float) (dt / steps);
        for (int i = 0; i < steps; i++) {
            c.speed += (0.55F * (target - c.angle) - 0.62F * c.speed) * h;
            c.angle += c.speed * h * 4;
            // The outer strip chases 0.55 of the main angle with a softer spring, so it lags
            // behind.
            c.outerSpeed += (0.35F * (c.angle * 0.55F - c.outer) - 0.35F * c.outerSpeed) * h;
            c.outer += c.outerSpeed * h * 4;
        }
        c.angle = Mth.m_14036_(c.angle, -88, 88);
        c.outer = Mth.m_14036_(c.outer, -70, 70);

        // flutter and slow rolls are driven by wind magnitude as well as by the
        // spring's speed
        double intensity = Math.min(1, Math.abs(c.speed) / 30.0 + relativeWind.m_82553_() * 2.5);
        // The wave phase advances 0.25 to 1.15 per unit of dt.
        c.wave += dt * (0.25 + intensity * 0.90);
        float flutter = (float) (Math.sin(c.wave) * (6 + 16 * intensity));
        float roll = (float) (Math.sin(c.wave * 1.7 + 1.1) * (9 + 22 * intensity));
        return new float[]{c.angle + flutter * 0.5F, c.outer + roll};
    }
}
