/*
 * Drives the mounted king's client-side lance animation. Network visuals arrive through cue, which
 * maps each visual to an Act and records the world tick per entity id. Render code then calls
 * sample each frame, which stores the pose held when the cue changed as the entry pose. Through
 * instance and sampleAt, that entry is handed to the Act's KingChoreo keyframes, or eased back
 * into a gallop pose when no cue is active. Cues are dropped whenever the client world changes,
 * and per-entity blend state is held weakly.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.IronCavalryVisualPacket;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Client-side riding choreography for the mounted king: keyed lance poses per attack cue, blended with a gallop bob
 * when no cue is active.
 */
final class KingRide {
    enum Act { RAISE, SWEEP_FROM_LEFT, SWEEP_FROM_RIGHT, REAR, FINISH, FINISH_SWEEP }
    /**
     * Latest cue per entity id. It only counts for the world stored in level, so every lookup
     * first checks that the boss is in that world.
     */
    private static final Map<Integer, Cue> CUES = new HashMap<>();
    /**
     * World the cues in CUES were recorded in; cue replaces it and empties CUES when the client
     * world changes.
     */
    private static ClientLevel level;
    /**
     * Keyframe tracks per Act, filled once in the static block. sampleAt passes the last key's
     * time to KingChoreo.keyed along with the elapsed ticks.
     */
    private static final Map<Act, KingChoreo.Key[]> ACTS = new EnumMap<>(Act.class);
    // Grip position and blade angles; the remaining channels use fixed defaults.
    static KingChoreo.Pose m(float x1, float y1, float z1, float yaw1, float pitch1, float roll1) {
        return new KingChoreo.Pose(x1, y1, z1, yaw1, pitch1, roll1, -1F, -1F, -2F, -11F, 7F, 0F, 10F, 0F, 0F, 0F);
    }
    /**
     * Resting lance pose: every track except the two finishers ends here, and gallop bobs around
     * it.
     */
    static final KingChoreo.Pose COUCHED = m( 7F, -8F, 4F,  6F, -4F, 0F).body(0F,12F).nod(-4F);

    static {
        KingChoreo.Pose raised = m( 6F, 9F, 0F, 10F, 80F, 0F).body(0F,-8F).nod(-18F);
        ACTS.put(Act.RAISE, new KingChoreo.Key[] {
            KingChoreo.k( 8F, raised), KingChoreo.k(16F, raised.blade(25F, 72F, 0F)),
            KingChoreo.k(24F, raised.blade(-5F, 84F, 0F).body(0F,-10F)),
            KingChoreo.k(29F, m(6F, 10F,-3F, 0F,100F, 0F).body(0F,-10F).nod(-14F)),
            KingChoreo.out(33F, m(7F,-6F, 8F, 4F,-28F, 0F).body(0F,20F).nod(2F)),
            KingChoreo.k(38F, COUCHED)});
        KingChoreo.Pose left0 = m( -4F, -3F, -1F, -150F, 15F, 50F).hands(0.12F, 0.42F).body(52F,2F);
        KingChoreo.Pose left1 = m(  9F, -6F,  5F,  118F, -8F, 50F).hands(0.12F, 0.42F).body(-46F,14F);
        ACTS.put(Act.SWEEP_FROM_LEFT, new KingChoreo.Key[] {
            KingChoreo.k( 7F, left0), KingChoreo.k( 9F, left0.body(58F,0F)),
            KingChoreo.out(11F, left1),
            KingChoreo.k(14F, left1.blade( 126F, -10F, 50F).body(-49F,13F)),
            KingChoreo.k(24F, COUCHED)});
        // Mirror of the left sweep.
        KingChoreo.Pose right0 = m( 10F, -3F, -2F,  150F, 15F, 50F).hands(0.12F, 0.42F).body(-52F,2F);
        KingChoreo.Pose right1 = m( -3F, -7F,  7F, -118F, -8F, 50F).hands(0.12F, 0.42F).body(46F,14F);
        ACTS.put(Act.SWEEP_FROM_RIGHT, new KingChoreo.Key[] {
            KingChoreo.k( 7F, right0), KingChoreo.k( 9F, right0.body(-58F,0F)),
            KingChoreo.out(11F, right1),
            KingChoreo.k(14F, right1.blade(-126F, -10F, 50F).body(49F,13F)),
            KingChoreo.k(24F, COUCHED)});
        // rear0 and rear1 are reused by both finisher tracks for their opening plunge.
        KingChoreo.Pose rear0 = m( 4F, 9F, -2F, 0F, 112F, 0F).hands(0.12F, 0.42F).body(0F,-10F).nod(-14F);
        KingChoreo.Pose rear1 = m( 6F,-8F, 10F, 2F,-45F, 0F).hands(0.12F, 0.42F).body(0F,24F).nod(4F);
        ACTS.put(Act.REAR, new KingChoreo.Key[] {
            KingChoreo.k(5F, rear0), KingChoreo.k(6.5F, rear0.blade(0F,120F,0F).body(0F,-12F)),
            KingChoreo.in(8F, rear1), KingChoreo.k(11F, rear1.body(0F,21F)),
            KingChoreo.k(20F, COUCHED)});
        // End pose of both finisher tracks, so neither returns to COUCHED.
        KingChoreo.Pose finish = m( 6F, 7F, 1F, 6F, 80F, 0F).body(0F,-4F).nod(-10F);
        ACTS.put(Act.FINISH, new KingChoreo.Key[] {
            KingChoreo.k(4F, rear0), KingChoreo.in(6F, rear1),
            KingChoreo.k(10F, rear1.body(0F, 20F)),
            KingChoreo.k(20F, finish)});
        // Overhead plunge followed by a wide sweep, settling into the finish pose.
        ACTS.put(Act.FINISH_SWEEP, new KingChoreo.Key[] {
            KingChoreo.k(4F, rear0), KingChoreo.in(6F, rear1),
            KingChoreo.k(9F, left0.body(64F,0F)), KingChoreo.out(13F, left1.blade(162F,-6F,50F).body(-64F,12F)),
            KingChoreo.k(16F, left1.blade(170F,-8F,50F).body(-66F,11F)),
            KingChoreo.k(24F, finish)});
    }
    private record Cue(Act act, double tick) { }
    /**
     * Per-entity blend state: the cue last adopted, the pose held when it was adopted, and the
     * time it was adopted.
     */
    private static final class State { Cue cue; KingChoreo.Pose entry; double since; }
    /**
     * Snapshot for one sampling. action tells segments apart by identity: it is the Cue when one
     * is active and the State otherwise.
     */
    record Instance(Object action, Act act, double stamp, KingChoreo.Pose entry, double since) {
        /**
         * A cue that arrived before sample first saw it has a stamp earlier than since, so start
         * takes the later of the two.
         */
        double start() { return Math.max(stamp, since); }
    }
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    private KingRide() { }

    static Map<Act, KingChoreo.Key[]> acts() { return ACTS; }

    static void cue(int entityId, IronCavalryVisualPacket.Visual visual, int seed) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        // Entity ids belong to one world, so cues from the previous world are discarded.
        if (world != level) { level = world; CUES.clear(); }
        Act act = switch (visual) {
            case START -> Act.RAISE;
            // The low bit of seed picks the side: even seeds sweep from the left, odd seeds from
            // the right.
            case GLAIVE_WINDUP -> (seed & 1) == 0 ? Act.SWEEP_FROM_LEFT : Act.SWEEP_FROM_RIGHT;
            case RE_STOMP_WINDUP -> Act.REAR;
            // Only a seed of exactly 1 gives the sweeping finisher; any other value gives FINISH.
            case FINISHER_WINDUP -> seed == 1 ? Act.FINISH_SWEEP : Act.FINISH;
            // END clears the entity's cue, so sampling falls back to the gallop blend.
            case END -> { CUES.remove(entityId); yield null; }
            default -> null;
        };
        if (act != null) CUES.put(entityId, new Cue(act, world.m_46467_()));
    }

    static Act act(LivingEntity boss) {
        Cue cue = level == boss.m_9236_() ? CUES.get(boss.m_19879_()) : null;
        return cue == null ? null : cue.act;
    }

    static float actAge(LivingEntity boss, float pt) {
        Cue cue = level == boss.m_9236_() ? CUES.get(boss.m_19879_()) : null;
        // With no cue the age is Float.MAX_VALUE, not zero. Example: a cue at tick 100, world time
        // 103 and pt 0.5 give an age of 3.5.
        return cue == null ? Float.MAX_VALUE : (float)((double) boss.m_9236_().m_46467_() + pt - cue.tick);
    }

    static boolean mounted(LivingEntity boss) { return boss.m_20202_() instanceof AbstractHorse; }

    static float yaw(LivingEntity boss, float pt) {
        // Head yaw is blended by pt. Its offset from the vehicle's blended body yaw is wrapped,
        // clamped to ±85 and subtracted, leaving the vehicle's heading. Past 50 degrees a fifth of
        // the offset is added back; an offset of 60 ends 12 degrees toward the head.
        if (boss.m_20202_() instanceof LivingEntity animal) {
            float yaw = Mth.m_14189_(pt, boss.f_20886_, boss.f_20885_);
            float lag = Mth.m_14036_(Mth.m_14177_(yaw - Mth.m_14189_(pt, animal.f_20884_, animal.f_20883_)), -85F, 85F);
            return yaw - lag + (lag * lag > 2500F ? lag * 0.2F : 0F);
        }
        return Mth.m_14189_(pt, boss.f_20884_, boss.f_20883_);
    }

    static Instance instance(LivingEntity boss) {
        State state = STATES.get(boss);
        Cue cue = level == boss.m_9236_() ? CUES.get(boss.m_19879_()) : null;
        // Stays null until sample has adopted the current cue, because state.cue is compared to
        // the live cue by identity.
        return state == null || state.entry == null || state.cue != cue ? null
            : new Instance(cue == null ? state : cue, cue == null ? null : cue.act,
                cue == null ? state.since : cue.tick, state.entry, state.since);
    }

    static KingChoreo.Pose sampleAt(Instance instance, double now, float gallop) {
        KingChoreo.Pose ride = gallop(now, gallop);
        if (instance.act == null) {
            // With no cue, the pose blends from entry to the gallop pose over 8 ticks from since
            // with smooth easing; 4 ticks in, the ease gets 0.5.
            return instance.entry.lerp(ride, KingChoreo.ease(KingChoreo.Ease.SMOOTH, (float)(now - instance.since) / 8F));
        }
        KingChoreo.Key[] keys = ACTS.get(instance.act);
        // Elapsed time counts from the cue's tick, not from since, so a cue first sampled late
        // starts partway through its track.
        return KingChoreo.keyed(keys, (float)(now - instance.stamp),
            instance.entry, ride, keys[keys.length - 1].t(), 0F);
    }

    static KingChoreo.Pose sample(LivingEntity boss, float pt, KingChoreo.Pose from) {
        double now = boss.m_9236_().m_46467_() + pt;
        float gallop = gallopAmount(boss);
        KingChoreo.Pose ride = gallop(now, gallop);
        State state = STATES.computeIfAbsent(boss, ignored -> new State());
        Cue cue = level == boss.m_9236_() ? CUES.get(boss.m_19879_()) : null;
        // A new cue, an ended cue or a first call stores from (or the gallop pose when from is
        // null) as entry and restarts since. After this, instance cannot return null.
        if (cue != state.cue || state.entry == null) { state.cue = cue; state.entry = from != null ? from : ride; state.since = now; }
        return sampleAt(instance(boss), now, gallop);
    }

    static float gallopAmount(LivingEntity boss) {
        Entity vehicle = boss.m_20202_();
        // Horizontal distance the vehicle moved since the previous tick; vertical motion is
        // ignored.
        float speed = vehicle == null ? 0F : (float)Math.sqrt((vehicle.m_20185_() - vehicle.f_19854_) * (vehicle.m_20185_() - vehicle.f_19854_) + (vehicle.m_20189_() - vehicle.f_19856_) * (vehicle.m_20189_() - vehicle.f_19856_));
        // A speed of 0.45 or more counts as full gallop; 0.225 gives 0.5, and no vehicle gives 0.
        return Mth.m_14036_(speed / 0.45F, 0F, 1F);
    }

    private static KingChoreo.Pose gallop(double now, float gallop) {
        // bob oscillates with now and is scaled by gallop, so it is zero when the vehicle stands
        // still.
        float bob = Mth.m_14031_((float)now * 0.95F) * gallop;
        // At full gallop and peak bob, the grip rises 0.7, the second body value reaches 18 and
        // blade pitch drops 2 below COUCHED. Blade roll is always set to 0.
        return COUCHED.grip(COUCHED.x(), COUCHED.y() + 0.7F * bob, COUCHED.z()).body(0F, 8F + 7F * gallop + 3F * bob)
            .blade(COUCHED.yaw(), COUCHED.pitch() - 2F * bob, 0F);
    }
}
