package com.example.mymod.glaive.client;

import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.mount.MountEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-entity glaive presentation state: each performer's running
 * performance, who is pinned on which haft, and who is held aloft.
 * The renderer asks for poses and frames; nothing here draws.
 */
public final class GlaivePresentation {

    private GlaivePresentation() {}

    /** One entity's committed or playing move. */
    public static final class Performance {
        final GlaiveRules.Move move;
        /** Clock tick the move began at; {@link #confirm} moves it onto the
         *  server's start and shifts the stall table to match. */
        double start;
        int dive;
        private int look;
        float yaw;
        final long sequence;
        /** Clock correction from the server's confirmation (null until one
         *  arrives). */
        ClockCorrection correction;
        /** Blend bookkeeping: when a corrected restart began blending, and the
         *  poses it blends out of. {@code blendAt} is NEGATIVE_INFINITY when no
         *  blend is active. */
        double blendAt = Double.NEGATIVE_INFINITY;
        GlaiveChoreo.Pose fromTp, fromFp;
        /** The poses shown when this performance was created. */
        final GlaiveChoreo.Pose entryTp, entryFp;
        /**
         * Recomputed on confirm, since the confirmed dive may change the strike times.
         */
        float[] strikes;
        /** Impact stalls: when each strike connected (on the performance
         *  clock) and for how many ticks it holds. */
        final double[] stallAt;
        final float[] stall;
        /**
         * One flag per strike, so each strike plays at most once.
         */
        final boolean[] felt;
        boolean swung;
        /** Age the thrust impaled at, or NaN. */
        double impaledAge = Double.NaN;
        /** Age the haft was shaken free at, or NaN (still pinned). */
        double shakenAge = Double.NaN;
        /** Targets this thrust currently has pinned on its haft. */
        int[] impaledIds = new int[0];

        Performance(GlaiveRules.Move move, double start, int dive, float yaw, long sequence, int look,
                    GlaiveChoreo.Pose entryTp, GlaiveChoreo.Pose entryFp) {
            this.move = move;
            this.start = start;
            this.dive = dive;
            this.yaw = yaw;
            this.sequence = sequence;
            this.look = look;
            this.entryTp = entryTp;
            this.entryFp = entryFp;
            this.strikes = GlaiveChoreo.strikes(move, dive);
            this.stallAt = new double[strikes.length];
            this.stall = new float[strikes.length];
            this.felt = new boolean[strikes.length];
            // A stall time of NEGATIVE_INFINITY with a stall of 0 means the strike has not
            // connected.
            Arrays.fill(stallAt, Double.NEGATIVE_INFINITY);
        }

        public int look() { return look; }

        /** Choreo age: time since the start, less the stalls to date. */
        double age(double clock) {
            // Lag is measured on the corrected clock because stallAt is recorded on that same
            // clock.
            return clock(clock) - start - lag(clock(clock));
        }

        /** The clock this performance runs on, shifted by any correction. */
        double clock(double raw) { return correction == null ? raw : correction.at(raw); }

        /**
         * How far the impact stalls hold the age back: growing at 0.88 per
         * tick while a stall stands, then easing back to zero over
         * {@link #STALL_RECOVERY} ticks. The largest of all stalls counts.
         */
        private double lag(double clock) {
            double lag = 0;
            for (int i = 0; i < stall.length; i++) {
                if (stall[i] <= 0) {
                    continue;
                }
                double since = clock - stallAt[i];
                // A stall stamped after this clock, as when a frame is sampled DT early, holds
                // nothing back yet.
                if (since <= 0) {
                    continue;
                }
                double speed = 0.88;
                double total = speed * stall[i];
                // A thrust stall of 2.6 ticks owes 0.88 per tick up to 2.288, so the age creeps on
                // at only 0.12 per tick. Over the next 3 ticks the debt eases back to zero, so the
                // age briefly runs faster than the clock; from 5.6 ticks after the impact nothing
                // is owed.
                double owed = since <= stall[i]
                        ? speed * since
                        : (since - stall[i]) / STALL_RECOVERY >= 1 ? 0
                        : total * (1 - GlaiveChoreo.smooth((since - stall[i]) / STALL_RECOVERY));
                // Overlapping stalls do not add up; only the deepest hold-back counts.
                lag = Math.max(lag, owed);
            }
            return lag;
        }
    }

    private static final double STALL_PACE = 0.12;
    private static final double STALL_RECOVERY = 3;

    /**
     * A running correction's shape: an offset decaying linearly to zero over
     * {@code duration} ticks (at least 4, scaling with the disagreement).
     */
    record ClockCorrection(double since, double offset, double duration) {
        static ClockCorrection between(double since, double worstAbs, double latestAbs) {
            double offset = worstAbs - latestAbs;
            return new ClockCorrection(since, offset, Math.max(4, Math.abs(offset) * 1.5));
        }

        double at(double raw) {
            return raw + offset * (1 - Mth.m_14008_((raw - since) / duration, 0, 1));
        }
    }

    private static final Map<Integer, Performance> PLAYING = new HashMap<>();
    /** Inverse of every performance's pin set: target → attacker. */
    private static final Map<Integer, Integer> IMPALED_BY = new HashMap<>();
    /** Entity → clock tick until which it stays aloft. */
    private static final Map<Integer, Double> AIR = new HashMap<>();

    /** Half-window in ticks for the finite-difference blade speed. */
    private static final double DT = 0.25;

    /** Presentation time: tick counter plus partial tick. */
    public static double now(float partialTick) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // Without a world, time is 0.
        return world == null ? 0 : world.m_46467_() + partialTick;
    }

    /** Forget everything. */
    static void clear() {
        PLAYING.clear();
        IMPALED_BY.clear();
        AIR.clear();
    }

    /**
     * Start a performance, replacing any previous one. A record already
     * running with the same move, sequence and start is left alone.
     */
    static void play(int entity, GlaiveRules.Move move, int dive, double serverStart, float yaw, long sequence, int look) {
        GlaiveClient.checkWorld();
        Performance current = PLAYING.get(entity);
        // Duplicate deliveries of the same record are ignored; start must match exactly.
        if (current != null && current.move == move && current.sequence == sequence
                && current.start == serverStart) {
            return;
        }
        // Entry poses are taken before the replacement is filed, while PLAYING still holds the old
        // record, so they are the poses currently on screen. Filing first would sample the new
        // move instead.
        double now = now(Minecraft.m_91087_().m_91296_());
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // An unloaded or non-living entity enters from the plain third-person rest.
        GlaiveChoreo.Pose restTp = (world == null ? null : world.m_6815_(entity)) instanceof LivingEntity living
                ? tpPose(living, now) : GlaiveChoreo.TP_REST;
        GlaiveChoreo.Pose restFp = fpPose(entity, now);
        replacePerformance(entity, new Performance(move, serverStart, dive, yaw, sequence, look, restTp, restFp));
        trackAir(entity, move, serverStart);
    }

    private static void trackAir(int entity, GlaiveRules.Move move, double start) {
        if (move.air || move == GlaiveRules.Move.LIFT) {
            // Deadline kept 50 ticks past the move's end; aloft() takes the 50 off again to find
            // the end. Start 100 and length 20 give until 170, and a grounded entity drops out
            // after 124.
            AIR.put(entity, start + move.length + 50.0);
        }
        // Checked after the put, so FALL always ends hangtime even if it counts as an air move.
        if (move == GlaiveRules.Move.FALL) {
            AIR.remove(entity);
        }
    }

    /**
     * Mark the swing and every strike already past {@code age} as done, so
     * they are not played again.
     */
    static void resume(int entity, double age) {
        Performance current = PLAYING.get(entity);
        if (current == null) {
            return;
        }
        // The swing plays 2.2 ticks before the first strike, the same lead feel() uses.
        current.swung = age > current.strikes[0] - 2.2;
        for (int i = 0; i < current.strikes.length; i++) {
            if (age > current.strikes[i]) {
                current.felt[i] = true;
            }
        }
    }

    /**
     * The server confirmed the predicted record: it keeps playing, its clock
     * slews onto the server's start and the stalls shift with it. Anything
     * else is handled by {@link #correct}.
     */
    static void confirm(int entity, GlaiveRules.Move move, int dive, double serverStart, float yaw, long sequence, int look) {
        Performance current = PLAYING.get(entity);
        if (current == null || current.sequence != sequence || current.move != move) {
            correct(entity, move, dive, serverStart, yaw, sequence, look);
            return;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        double before = current.clock(now);
        // Read the clock before swapping in the new correction and build it from the old start;
        // start is moved to serverStart only afterwards. The offset then keeps the age unchanged
        // at this instant: predicted start 100, server start 103, now 110 gives offset 10 - 7 = 3,
        // clock 113, age still 10, easing onto the server's age over max(4, 4.5) = 4.5 ticks.
        current.correction = ClockCorrection.between(now, before - current.start, now - serverStart);
        // Carry the impacts across the slew.
        double drift = current.clock(now) - before;
        for (int i = 0; i < current.stallAt.length; i++) {
            current.stallAt[i] += drift;
        }
        current.start = serverStart;
        current.yaw = yaw;
        current.dive = dive;
        current.look = look;
        current.strikes = GlaiveChoreo.strikes(move, dive);
        trackAir(entity, move, serverStart);
    }

    /**
     * The server's move replaces what was playing: restart it, blending from
     * the poses on screen, with the swing and strikes already past counted
     * as done.
     */
    static void correct(int entity, GlaiveRules.Move move, int dive, double serverStart, float yaw, long sequence, int look) {
        Performance replaced = PLAYING.get(entity);
        play(entity, move, dive, serverStart, yaw, sequence, look);
        Performance current = PLAYING.get(entity);
        // Same record means play() ignored a duplicate; with nothing replaced there is nothing to
        // blend out of.
        if (replaced == null || current == replaced) {
            return;
        }
        current.blendAt = now(Minecraft.m_91087_().m_91296_());
        current.fromTp = current.entryTp;
        current.fromFp = current.entryFp;
        // Age at the moment of the blend: strikes the restarted move is already past are counted
        // as done so they do not fire again.
        double prior = current.age(current.blendAt);
        current.swung = prior >= current.strikes[0] - 2.2;
        for (int i = 0; i < current.strikes.length; i++) {
            current.felt[i] = prior >= current.strikes[i];
        }
    }

    /** The server rejected {@code predicted}: drop the prediction, no blend. */
    static void reject(int entity, long predicted) {
        Performance current = PLAYING.get(entity);
        if (current != null && current.sequence == predicted) {
            replacePerformance(entity, null);
            // Hangtime the rejected move may have started goes with it.
            AIR.remove(entity);
        }
    }

    /** End the entity's hangtime. */
    static void endAir(int entity) {
        AIR.remove(entity);
    }

    /** Cancel everything running and hanging for the entity. */
    static void cancel(int entity) {
        GlaiveClient.checkWorld();
        AIR.remove(entity);
        replacePerformance(entity, null);
    }

    /**
     * The running performance, dropped the moment it has played out, so
     * callers see the resting pose on that very frame rather than waiting for
     * {@link #expire}.
     */
    public static Performance performance(int entity) {
        GlaiveClient.checkWorld();
        Performance p = PLAYING.get(entity);
        if (p == null) {
            return null;
        }
        if (finished(p, p.age(now(Minecraft.m_91087_().m_91296_())))) {
            replacePerformance(entity, null);
            return null;
        }
        return p;
    }

    /** The running THRUST under {@code sequence}, or null. */
    static Performance thrust(int entity, long sequence) {
        Performance p = PLAYING.get(entity);
        return p != null && p.move == GlaiveRules.Move.THRUST && p.sequence == sequence ? p : null;
    }

    /** Re-files a performance under its entity, re-registering its pins
     *  unless it was already shaken free. */
    static void restore(int entity, Performance p) {
        // Pins are re-registered after filing because replacePerformance clears the pins of
        // whatever record it displaces, including p itself when p is already filed.
        replacePerformance(entity, p);
        if (Double.isNaN(p.shakenAge)) {
            for (int impaled : p.impaledIds) {
                IMPALED_BY.put(impaled, entity);
            }
        }
    }

    /** Single writer for {@link #PLAYING}: files {@code p} under {@code entity}
     *  and clears a replaced record's pins from the inverse map. */
    private static void replacePerformance(int entity, Performance p) {
        // put and remove both return the displaced record, whose pins must go.
        Performance old = p == null ? PLAYING.remove(entity) : PLAYING.put(entity, p);
        if (old != null) {
            clearImpaledBy(entity, old);
        }
    }

    private static void clearImpaledBy(int entity, Performance p) {
        for (int impaled : p.impaledIds) {
            // Two-argument remove: a target since pinned by another attacker keeps that attacker's
            // entry.
            IMPALED_BY.remove(impaled, entity);
        }
    }

    /** Drop finished performances and expired hangtime. */
    static void expire(long now) {
        Iterator<Map.Entry<Integer, Performance>> it = PLAYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Performance> e = it.next();
            Performance p = e.getValue();
            if (finished(p, p.age(now))) {
                clearImpaledBy(e.getKey(), p);
                it.remove();
            }
        }
        // Hangtime lasts through the deadline tick itself.
        AIR.values().removeIf(until -> now > until);
    }

    private static boolean finished(Performance p, double age) {
        // Impaled thrust: pinned, it holds up to 40 ticks past the impale;
        // shaken, 10 past the shake; either way plus 8 to settle.
        if (p.move == GlaiveRules.Move.THRUST && !Double.isNaN(p.impaledAge)) {
            // Impaled at age 12, a pinned thrust ends after age 60; if shaken at 20, after 38.
            return Double.isNaN(p.shakenAge)
                    ? age > p.impaledAge + 40.0 + 8.0
                    : age > p.shakenAge + 10.0 + 8.0;
        }
        return GlaiveChoreo.finished(p.move, age, p.dive);
    }

    /**
     * A thrust impaled {@code target}: record the pin. The first one stalls
     * the swing and plays the impale; later ones only skewer.
     */
    public static void impaled(int attacker, int target, double now) {
        Performance p = PLAYING.get(attacker);
        if (p == null || p.move != GlaiveRules.Move.THRUST || !Double.isNaN(p.shakenAge)) {
            return;
        }
        // A target is impaled once.
        for (int id : p.impaledIds) {
            if (id == target) {
                return;
            }
        }
        boolean first = Double.isNaN(p.impaledAge);
        // Pins stay in order of impalement, so impaledIds[0] is the first target still pinned.
        p.impaledIds = Arrays.copyOf(p.impaledIds, p.impaledIds.length + 1);
        p.impaledIds[p.impaledIds.length - 1] = target;
        // Overwrites any earlier attacker recorded for this target.
        IMPALED_BY.put(target, attacker);
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (!first) {
            if (world != null && world.m_6815_(attacker) instanceof LivingEntity impaler) {
                GlaiveFx.skewer(impaler, world.m_6815_(target), p.yaw, p.impaledIds.length, now(Minecraft.m_91087_().m_91296_()), p.look());
            }
            return;
        }
        // Raw ticks since the start, with no correction or stall applied, and never earlier than
        // 7. The pin is recorded before the world check, so it holds even if the entities are not
        // loaded.
        p.impaledAge = Math.max(7.0, now - p.start);
        if (world == null || !(world.m_6815_(attacker) instanceof LivingEntity impaler)) {
            return;
        }
        double clock = now(Minecraft.m_91087_().m_91296_());
        // The impale uses strike 0's stall slot and marks it felt, so feel() does not play strike
        // 0 a second time.
        p.stallAt[0] = p.clock(clock);
        p.stall[0] = stallFor(GlaiveRules.Move.THRUST, 0);
        p.felt[0] = true;
        GlaiveFx.impale(impaler, world.m_6815_(target), p.yaw, clock, p.look());
        // Camera punch and contact feel only for the local player.
        if (impaler == Minecraft.m_91087_().f_91074_) {
            GlaiveCamera.punch(GlaiveFeel.weight(GlaiveRules.Move.THRUST, 0));
            GlaiveFeel.contact(GlaiveRules.Move.THRUST, 0, p.stall[0]);
        }
    }

    /** The haft was shaken free: release every pin and play the shake for each. */
    public static void shaken(int attacker, double now) {
        Performance p = PLAYING.get(attacker);
        if (p == null || p.move != GlaiveRules.Move.THRUST
                || Double.isNaN(p.impaledAge) || !Double.isNaN(p.shakenAge)) {
            return;
        }
        // Never earlier than the impale, so the shaken hold in finished() cannot end before the
        // pinned one began.
        p.shakenAge = Math.max(p.impaledAge, now - p.start);
        // The inverse map is cleared, but impaledIds is kept so the shake plays for each victim
        // and restore() can see they were shaken.
        clearImpaledBy(attacker, p);
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null || !(world.m_6815_(attacker) instanceof LivingEntity impaler)) {
            return;
        }
        double clock = now(Minecraft.m_91087_().m_91296_());
        for (int victim : p.impaledIds) {
            GlaiveFx.shake(impaler, world.m_6815_(victim), p.yaw, clock, p.look());
        }
    }

    /** One target pulled off the attacker's haft. */
    static void unpin(int attacker, int target) {
        Performance p = PLAYING.get(attacker);
        if (p != null) {
            unpin(p, target);
        }
        // The inverse entry is dropped even when the attacker has no performance.
        IMPALED_BY.remove(target, attacker);
    }

    /** Drop one target from the performance's pin list. */
    static void unpin(Performance p, int target) {
        // Removes every occurrence; an empty result is allowed.
        p.impaledIds = Arrays.stream(p.impaledIds).filter(id -> id != target).toArray();
    }

    /** Who {@code haft} is pinned by, or {@code -1}. */
    static int impaledBy(int haft) {
        return IMPALED_BY.getOrDefault(haft, -1);
    }

    /** The primary target still pinned on the entity's thrust, or {@code -1}. */
    static int impaledOn(int entity) {
        Performance p = PLAYING.get(entity);
        return p != null && p.move == GlaiveRules.Move.THRUST
                && !Double.isNaN(p.impaledAge) && Double.isNaN(p.shakenAge)
                && p.impaledIds.length > 0 ? p.impaledIds[0] : -1;
    }

    /**
     * The pose for a move at choreo-time {@code age}: its keyframes, switched
     * to the impaled hold once a thrust has pinned. {@code rest} is the pose
     * to fall back on.
     */
    static GlaiveChoreo.Pose sample(boolean firstPerson, Performance p, double age, GlaiveChoreo.Pose rest) {
        GlaiveChoreo.Pose entry = firstPerson ? p.entryFp : p.entryTp;
        if (p.move == GlaiveRules.Move.THRUST && !Double.isNaN(p.impaledAge)) {
            // Before the impale the keyframes play normally. After it, the pose stays frozen at
            // impaledAge and the hold is driven by time since the impale, with -1 while nothing
            // has been shaken.
            if (age < p.impaledAge) {
                return GlaiveChoreo.sample(firstPerson, p.move, age, p.dive, entry, rest);
            }
            return GlaiveChoreo.impaled(firstPerson,
                    GlaiveChoreo.sample(firstPerson, p.move, p.impaledAge, p.dive, entry, rest),
                    age - p.impaledAge,
                    Double.isNaN(p.shakenAge) ? -1 : age - p.shakenAge, rest);
        }
        return GlaiveChoreo.sample(firstPerson, p.move, age, p.dive, entry, rest);
    }

    /** Nothing running — lets the renderer skip the per-frame entity scan. */
    static boolean anyPlaying() {
        return !PLAYING.isEmpty();
    }

    static void forEachPlaying(BiConsumer<Integer, Performance> visitor) {
        GlaiveClient.checkWorld();
        // Iterates a copy, so a visitor may replace or drop performances without breaking the
        // loop.
        for (Map.Entry<Integer, Performance> entry : new ArrayList<>(PLAYING.entrySet())) {
            visitor.accept(entry.getKey(), entry.getValue());
        }
    }

    static boolean aloft(LivingEntity living, double now) {
        Double until = AIR.get(living.m_19879_());
        if (until == null) {
            return false;
        }
        // Past the deadline, or on the ground more than 4 ticks after the
        // move's length.
        if (now > until || (living.m_20096_() && now > until - 50.0 + 4)) {
            AIR.remove(living.m_19879_());
            return false;
        }
        return true;
    }

    /** The impact stall, in ticks, for {@code move}'s strike number {@code strike}. */
    static float stallFor(GlaiveRules.Move move, int strike) {
        return switch (move) {
            case G1 -> 1.6f;
            case G2 -> 2.2f;
            case LIFT -> 1.6f;
            case A1, A2 -> 1.2f;
            case A3 -> strike == 2 ? 1.1f : 0.55f;
            case A4 -> strike == 3 ? 1.7f : 0.75f;
            case A5 -> 1.0f;
            case A6 -> strike == 4 ? 1.1f : 0.45f;
            case A7 -> 2.4f;
            case FALL -> 4.2f;
            case THRUST -> 2.6f;
            case SOAR -> 0.8f;
        };
    }

    /**
     * Whether {@code move} swung at {@code yaw} finds any live target within
     * its reach and shape: a circle, a fan of {@code halfAngle}, or a line.
     */
    static boolean strikeFinds(LivingEntity performer, GlaiveRules.Move move, float yaw) {
        Vec3 origin = move.air ? performer.m_146892_() : performer.m_20182_();
        // FALL uses a fixed 3.5 reach in place of its move reach.
        double reach = move == GlaiveRules.Move.FALL ? 3.5 : move.reach;
        AABB box = new AABB(origin, origin).m_82377_(reach + 0.6, Math.max(move.below, move.above) + 1.0, reach + 0.6);
        if (move.air && move != GlaiveRules.Move.FALL) {
            box = box.m_82363_(0.0, -2.5, 0.0);
        }
        float radians = yaw * 0.017453292F;
        Vec3 facing = new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
        for (LivingEntity other : performer.m_9236_().m_6443_(LivingEntity.class, box,
                candidate -> candidate != performer && candidate.m_6084_() && !candidate.m_5833_())) {
            Vec3 offset = other.m_20182_().m_82520_(0.0, other.m_20206_() * 0.5, 0.0).m_82546_(origin);
            Vec3 flat = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            if (flat.m_82553_() - other.m_20205_() * 0.5 > reach) {
                continue;
            }
            if (move == GlaiveRules.Move.FALL || move.shape == GlaiveRules.Shape.CIRCLE) {
                return true;
            }
            if (flat.m_82556_() < 0.01) {
                return true;
            }
            // Lines use a fixed 25-degree half-angle; fans use the move's own halfAngle.
            if (flat.m_82541_().m_82526_(facing)
                    >= Math.cos(Math.toRadians(move.shape == GlaiveRules.Shape.LINE ? 25.0 : move.halfAngle))) {
                return true;
            }
        }
        return false;
    }

    /** Play the swing and every strike whose time has come, once each. */
    private static void feel(Performance p, LivingEntity performer, double now) {
        double age = p.age(now);
        if (!p.swung && p.strikes.length > 0 && age >= p.strikes[0] - 2.2) {
            p.swung = true;
            GlaiveFx.swing(performer, p.move);
        }
        for (int i = 0; i < p.strikes.length; i++) {
            if (p.felt[i] || age < p.strikes[i]) {
                continue;
            }
            p.felt[i] = true;
            // THRUST and SOAR never stall or search for targets here; a thrust's contact comes
            // through impaled().
            if (p.move == GlaiveRules.Move.THRUST || p.move == GlaiveRules.Move.SOAR) {
                GlaiveSlashFx.slash(performer, p, i,
                        p.move == GlaiveRules.Move.THRUST && !Double.isNaN(p.impaledAge), now);
                continue;
            }
            // FALL never counts as a hit here, so it never stalls through this path.
            boolean hit = p.move != GlaiveRules.Move.FALL && strikeFinds(performer, p.move, p.yaw);
            GlaiveSlashFx.slash(performer, p, i, hit, now);
            if (hit) {
                // Stamped on the corrected clock to match lag().
                p.stallAt[i] = p.clock(now);
                p.stall[i] = stallFor(p.move, i);
                GlaiveFx.strike(performer, p.move, i, p.yaw, now, p.look());
                if (performer == Minecraft.m_91087_().f_91074_) {
                    GlaiveCamera.punch(GlaiveFeel.weight(p.move, i));
                    GlaiveFeel.contact(p.move, i, p.stall[i]);
                }
            }
        }
    }

    /** 1 while the move plays, easing to 0 over 8 ticks after it ends. */
    static float activity(int entity, double now) {
        Performance p = performance(entity);
        if (p == null) {
            return 0.0F;
        }
        double age = p.age(now);
        double end = GlaiveChoreo.length(p.move, p.dive);
        // A pinned thrust stays fully active until shaken, then for 10 ticks past the shake.
        if (p.move == GlaiveRules.Move.THRUST && !Double.isNaN(p.impaledAge)) {
            end = Double.isNaN(p.shakenAge) ? Double.MAX_VALUE : p.shakenAge + 10.0;
        }
        if (age <= end) {
            return 1.0F;
        }
        // 4 ticks past the end gives 1 - smooth(0.5).
        return (float) (1.0 - GlaiveChoreo.smooth((age - end) / 8.0));
    }

    /** The walk cycle's arm swing, zero while riding. */
    static float walkSwing(LivingEntity living, float partialTick) {
        if (living.m_20159_()) {
            return 0.0F;
        }
        float position = living.f_267362_.m_267590_(partialTick);
        float speed = Math.min(1.0F, living.f_267362_.m_267711_(partialTick));
        return Mth.m_14089_(position * 0.6662F
                + (living.m_5737_() == HumanoidArm.RIGHT ? 3.1415927F : 0.0F)) * speed;
    }

    /** The third-person pose with no move playing: mounted, aloft, or walking. */
    static GlaiveChoreo.Pose tpRest(LivingEntity living, double now) {
        // The partial tick is the fractional part of the presentation time.
        float partialTick = (float) (now - Math.floor(now));
        if (living.m_20202_() instanceof MountEntity) {
            return GlaiveChoreo.TP_MOUNTED;
        }
        if (aloft(living, now)) {
            float bob = Mth.m_14031_((float) now * 0.25F);
            GlaiveChoreo.Pose ready = GlaiveChoreo.TP_AIR_READY;
            return ready.at(ready.x(), ready.y() + bob * 0.4F, ready.z())
                    .aim(ready.yaw() + bob * 3.0F, ready.pitch() + bob * 2.0F);
        }
        return GlaiveChoreo.swung(GlaiveChoreo.TP_REST, walkSwing(living, partialTick));
    }

    public static GlaiveChoreo.Pose tpPose(LivingEntity living, double now) {
        GlaiveChoreo.Pose rest = tpRest(living, now);
        Performance p = performance(living.m_19879_());
        if (p == null) {
            return rest;
        }
        feel(p, living, now);
        return correctedPose(p, false, now, rest);
    }

    public static GlaiveChoreo.Pose fpPose(int id, double now) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        Entity entity = world == null ? null : world.m_6815_(id);
        GlaiveChoreo.Pose rest = entity instanceof LivingEntity living && aloft(living, now)
                ? GlaiveChoreo.FP_AIR_READY : GlaiveChoreo.FP_REST;
        Performance p = performance(id);
        if (p == null) {
            return rest;
        }
        if (entity instanceof LivingEntity performer) {
            feel(p, performer, now);
        }
        return correctedPose(p, true, now, rest);
    }

    /** The sampled pose, blended in over 2 ticks after a correction. */
    private static GlaiveChoreo.Pose correctedPose(Performance p, boolean firstPerson, double now, GlaiveChoreo.Pose rest) {
        GlaiveChoreo.Pose sampled = sample(firstPerson, p, p.age(now), rest);
        // With no blend, blendAt is NEGATIVE_INFINITY, so this difference is infinite and the
        // sampled pose is returned.
        if (now - p.blendAt >= 2.0) {
            return sampled;
        }
        return (firstPerson ? p.fromFp : p.fromTp)
                .lerp(sampled, (float) GlaiveChoreo.smooth((now - p.blendAt) / 2.0));
    }

    public static boolean leftHanded(LivingEntity living) {
        return living.m_5737_() == HumanoidArm.LEFT;
    }

    public record TpFrame(GlaiveChoreo.Pose pose, GlaiveChoreo.Solve solve, Vector3f edge, float bladeSpeed) {}

    public static TpFrame tpFrame(LivingEntity living, double now) {
        boolean leftHanded = leftHanded(living);
        GlaiveChoreo.Pose pose = tpPose(living, now);
        GlaiveChoreo.Solve solve = GlaiveChoreo.solve(pose, leftHanded);
        // Samples 0.25 ticks either side, 0.5 ticks apart, so dividing by 0.5 gives the speed per
        // tick of the point 42.5 along the haft.
        Vector3f before = GlaiveChoreo.solve(tpPose(living, now - DT), leftHanded).along(42.5F);
        Vector3f velocity = GlaiveChoreo.solve(tpPose(living, now + DT), leftHanded).along(42.5F).sub(before)
                .div(0.5F);
        Vector3f edge = GlaiveChoreo.edgeFacing(solve.haft(), velocity, new Vector3f(0.0F, -0.2F, 1.0F));
        return new TpFrame(pose, solve, edge, velocity.length());
    }

    /** A third-person frame for {@code p} at an explicit choreo age. */
    static TpFrame tpFrameAt(LivingEntity living, Performance p, double age, double now) {
        boolean leftHanded = leftHanded(living);
        GlaiveChoreo.Pose rest = tpRest(living, now);
        GlaiveChoreo.Pose pose = sample(false, p, age, rest);
        GlaiveChoreo.Solve solve = GlaiveChoreo.solve(pose, leftHanded);
        // Samples the performance directly: no strikes fire here and no correction blend applies.
        Vector3f before = GlaiveChoreo.solve(sample(false, p, age - DT, rest), leftHanded).along(42.5F);
        Vector3f velocity = GlaiveChoreo.solve(sample(false, p, age + DT, rest), leftHanded).along(42.5F)
                .sub(before).div(0.5F);
        Vector3f edge = GlaiveChoreo.edgeFacing(solve.haft(), velocity, new Vector3f(0.0F, -0.2F, 1.0F));
        return new TpFrame(pose, solve, edge, velocity.length());
    }

    public record FpFrame(GlaiveChoreo.Pose pose, Vector3f butt, Vector3f haft, Vector3f edge, float bladeSpeed) {
        public Vector3f along(float distance) {
            return new Vector3f(butt).add(new Vector3f(haft).mul(distance * 0.62F));
        }
    }

    /** A first-person frame; {@code side} mirrors x for the held hand. */
    public static FpFrame fpFrame(int id, double now, float side) {
        GlaiveChoreo.Pose pose = fpPose(id, now);
        Vector3f velocity = fpStrike(fpPose(id, now + DT), side).sub(fpStrike(fpPose(id, now - DT), side)).div(0.5F);
        Vector3f haft = pose.haft();
        haft.x *= side;
        Vector3f butt = new Vector3f(pose.x() * side, pose.y(), pose.z())
                .sub(new Vector3f(haft).mul(pose.slide() * 0.62F));
        Vector3f edge = GlaiveChoreo.edgeFacing(haft, velocity, new Vector3f(0.0F, -0.2F, 1.0F));
        return new FpFrame(pose, butt, haft, edge, velocity.length());
    }

    /** The first-person blade tip for {@code pose}. */
    private static Vector3f fpStrike(GlaiveChoreo.Pose pose, float side) {
        Vector3f haft = pose.haft();
        haft.x *= side;
        // Tip = butt + haft × 42.5 × 0.62, the same point FpFrame.along(42.5) gives.
        return new Vector3f(pose.x() * side, pose.y(), pose.z()).add(haft.mul((42.5F - pose.slide()) * 0.62F));
    }
}
