package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client-side state for the RebirthSword's visuals, fed by server packets. */
public final class RebirthClient {
    private RebirthClient() {}

    /** Level game time plus partial tick; 0 when there is no level. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    /** One strike as reported by the server, with the entities it touched. */
    public record Hit(int wielder, int step, double at, Vec3 point, float yaw, int primary, int[] ids, long reflected) {
    }

    /** One rain step of a cast, including the entities it reached. */
    public record Rain(int index, double at, Vec3 base, float height, int target, int spent, int[] reached,
            long reflected, long seed) {
    }

    /** A cast by one entity, with the rain steps and return that follow it. */
    public static final class Cast {
        public final int caster;
        public final double start;
        public final long seed;
        public final Vec3 origin;
        public final float yaw;
        public final List<Rain> rains = new ArrayList<>();
        public double returnAt = Double.NaN;
        public int[] cut = new int[0];
        public long cutReflected;
        public double abortedAt = Double.NaN;
        /** Set from flag bit 0 of the cast-start packet. */
        public boolean beyond;
        /** Long.MIN_VALUE until the audio layer sets it. */
        public long trailSlot = Long.MIN_VALUE;

        Cast(int caster, double start, long seed, Vec3 origin, float yaw) {
            this.caster = caster;
            this.start = start;
            this.seed = seed;
            this.origin = origin;
            this.yaw = yaw;
        }

        public double age(double now) {
            return now - start;
        }

        public float voidAmount(double now) {
            float v = RebirthRules.voidAmount(age(now));
            if (!Double.isNaN(abortedAt)) {
                // An aborted cast fades out over 16 ticks from the abort, not on its schedule.
                v = Math.min(v, (float) Math.max(0, 1 - (now - abortedAt) / 16.0));
            }
            return v;
        }

        public boolean showing(double now) {
            // An aborted cast shows only until its fade ends.
            if (!Double.isNaN(abortedAt)) {
                return now - abortedAt < 16;
            }
            return RebirthRules.castShowing(age(now));
        }
    }

    /** Mark count on an entity, with the previous count and when it changed. */
    public static final class Mark {
        public int count;
        public double changedAt;
        public double laidAt;
        public int previous;

        public float age(double now) {
            return (float) (now - changedAt);
        }
    }

    /** A parry: defender, attacker, where and when. */
    public record Parry(int defender, int attacker, Vec3 point, double at) {
    }

    static final List<Hit> HITS = new ArrayList<>();
    static final Map<Integer, Cast> CASTS = new HashMap<>();
    static final Map<Integer, Mark> MARKS = new HashMap<>();
    static final List<Parry> PARRIES = new ArrayList<>();
    /** Entity id to the time it was last cut. */
    private static final Map<Integer, Double> CUT = new HashMap<>();
    /**
     * Holds the level the cached state belongs to, compared by identity only.
     */
    private static Object level;

    /**
     * Any change of client level, including to or from null, drops every cached hit, cut, cast,
     * mark and parry, so entity ids from the old level are never matched in the new one.
     */
    private static void check() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        if (now != level) {
            level = now;
            HITS.clear();
            CUT.clear();
            CASTS.clear();
            MARKS.clear();
            PARRIES.clear();
        }
    }

    /**
     * Kinds are 0 strike, 1 hit, 2 mark, 3 cast start, 4 rain, 5 return, 6 abort and 7 parry; any
     * other kind is ignored.
     */
    public static void accept(RebirthPackets.Visual v) {
        check();
        double now = now(Minecraft.m_91087_().m_91296_());
        switch (v.kind()) {
            case 0 -> RebirthPresentation.strike(v.entity(), v.step(), false);
            case 1 -> {
                HITS.add(new Hit(v.entity(), v.step(), now, new Vec3(v.x(), v.y(), v.z()), v.yaw(), v.target(),
                        v.ids(), v.flags()));
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                if (v.ids().length > 0) {
                    RebirthPresentation.hitStop(v.entity(), v.step());
                }
                for (int i = 0; i < v.ids().length; i++) {
                    CUT.put(v.ids()[i], now);
                    Entity e = level == null ? null : level.m_6815_(v.ids()[i]);
                    // Petals burst from every entity on step 3, but only from the primary target on step 1.
                    if (e != null && (v.step() == 3 || v.step() == 1 && v.ids()[i] == v.target())) {
                        RebirthPetals.burst(e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0),
                                v.step() == 3 ? 3 : 1, 0.08, v.seed() * 31 + v.ids()[i], now);
                    }
                }
            }
            case 2 -> {
                Mark m = MARKS.computeIfAbsent(v.entity(), x -> new Mark());
                m.laidAt = now;
                // The previous count moves only on a real change, so a repeat of the same count
                // refreshes only laidAt.
                if (m.count != v.count()) {
                    m.previous = m.count;
                    m.count = v.count();
                    m.changedAt = now;
                }
                // Drop the entry once both the current and the previous count are empty.
                if (m.count <= 0 && m.previous <= 0) MARKS.remove(v.entity());
            }
            case 3 -> {
                Cast c = new Cast(v.entity(), now, v.seed(), new Vec3(v.x(), v.y(), v.z()), v.yaw());
                c.beyond = v.flagged(0);
                // A new cast replaces any earlier cast by the same entity.
                CASTS.put(v.entity(), c);
                RebirthPresentation.cast(v.entity(), c);
                RebirthAudio.castStarted(c);
            }
            case 4 -> {
                Cast c = CASTS.get(v.entity());
                // Rain, return and abort packets for an entity with no cast on record are dropped,
                // which includes casts lost to a level change.
                if (c == null) return;
                c.rains.add(new Rain(v.step(), now, new Vec3(v.x(), v.y(), v.z()), v.yaw(), v.target(), v.count(),
                        v.ids(), v.flags(), v.seed() + (long) v.step() * 7919));
                // A negative target means the rain reached no one, so there is no flash and no
                // afterimage.
                if (v.target() >= 0) {
                    RebirthSilhouette.flash(v.target(), false, now, 3);
                    CUT.put(v.target(), now);
                    afterimage(c, v, now);
                }
                for (int i = 0; i < v.ids().length; i++) CUT.put(v.ids()[i], now);
            }
            case 5 -> {
                Cast c = CASTS.get(v.entity());
                if (c == null) return;
                c.returnAt = now;
                c.cut = v.ids();
                c.cutReflected = v.flags();
                RebirthPetals.scatter(c.origin, now);
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                for (int i = 0; level != null && i < v.ids().length; i++) {
                    Entity e = level.m_6815_(v.ids()[i]);
                    Mark m = MARKS.get(v.ids()[i]);
                    // Uses the larger of the current and previous counts, so a mark just cleared
                    // still counts: previous 3 and count 0 give 6 + 9 = 15 petals.
                    int marks = m == null ? 0 : Math.max(m.count, m.previous);
                    if (e != null) RebirthPetals.burst(e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0), 6 + marks * 3,
                            0.16, v.seed() + v.ids()[i] * 31L, now);
                }
                for (int i = 0; i < v.ids().length; i++) {
                    // The flag bit is taken per index, so ids and flag bits must stay in the same
                    // order.
                    RebirthSilhouette.flash(v.ids()[i], v.flagged(i), now, 5);
                    CUT.put(v.ids()[i], now);
                }
            }
            case 6 -> {
                Cast c = CASTS.get(v.entity());
                // Only a count of 1 aborts; later abort packets move the fade start.
                if (c != null && v.count() == 1) c.abortedAt = now;
            }
            case 7 -> {
                PARRIES.add(new Parry(v.entity(), v.target(), new Vec3(v.x(), v.y(), v.z()), now));
                if (v.target() >= 0) RebirthSilhouette.flash(v.target(), true, now, 7);
            }
            default -> {
            }
        }
    }

    /** A ghost of the caster beside the target, with a trail of fainter ghosts leading to it. */
    private static void afterimage(Cast c, RebirthPackets.Visual v, double now) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Entity target = level.m_6815_(v.target());
        Entity actor = level.m_6815_(v.entity());
        if (target == null) return;
        Vec3 from = actor == null ? c.origin : actor.m_20182_();
        Vec3 diff = target.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
        // When the target is within 0.01 blocks horizontally, the direction falls back to the cast
        // yaw; yaw 0 gives (0, 0, 1).
        if (diff.m_82556_() < 1.0e-4) diff = new Vec3(-Math.sin(Math.toRadians(c.yaw)), 0, Math.cos(Math.toRadians(c.yaw)));
        Vec3 dir = diff.m_82541_();
        // Each step is offset sideways so successive ghosts don't overlap.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_((v.step() - 1) * 0.6);
        // The ghost stands past the target's centre by half its width plus 0.8.
        Vec3 knot = target.m_20182_().m_82549_(dir.m_82490_(target.m_20205_() * 0.5 + 0.8)).m_82549_(side);
        // This is the inverse of the yaw fallback above, so the ghost faces along dir.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        RebirthSilhouette.ghost(v.entity(), knot, yaw, now, 11, 1);
        for (int i = 1; i <= 3; i++) {
            // Trail ghosts sit at 1/4, 1/2 and 3/4 of the way, lasting 4.5, 6 and 7.5 with
            // strength 0.37, 0.49 and 0.61.
            Vec3 p = from.m_165921_(knot, i / 4.0);
            RebirthSilhouette.ghost(v.entity(), p, yaw, now, 3 + i * 1.5F, 0.25F + 0.12F * i);
        }
        if (v.count() > 0) RebirthPetals.burst(target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0),
                v.count() * 5, 0.13, v.seed() + v.step() * 977L, now);
    }

    /** The entity's cast, or null if none is showing. */
    public static Cast cast(int entity, double now) {
        check();
        Cast c = CASTS.get(entity);
        return c == null || !c.showing(now) ? null : c;
    }

    /** True for 12 ticks after the entity was last cut. */
    public static boolean cutRecently(int entity) {
        Double at = CUT.get(entity);
        // Uses no partial tick, unlike the times stored by accept.
        return at != null && now(0) - at < 12;
    }

    public static Mark mark(int entity) {
        check();
        return MARKS.get(entity);
    }

    static void prune(double now) {
        check();
        HITS.removeIf(h -> now - h.at() > 24);
        CUT.values().removeIf(t -> now - t > 20);
        PARRIES.removeIf(p -> now - p.at() > 30);
        // A cast is kept while it shows and for at least 84 ticks after its start.
        CASTS.values().removeIf(c -> !c.showing(now) && now - c.start > 84);
        // && binds tighter than ||: an empty mark goes 20 ticks after its last change, and any
        // mark goes 420 ticks after it was last laid.
        MARKS.entrySet().removeIf(e -> e.getValue().count <= 0 && now - e.getValue().changedAt > 20
                || now - e.getValue().laidAt > 420);
    }
}
