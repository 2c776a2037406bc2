/*
 * Runs the knight's iai dash-cut as a timed move: a short stance, a slash line that locks, a
 * fixed-distance dash, then a delayed damage settle. Each server tick, tick() pins the knight,
 * moves it along the locked yaw by step(), and sweeps the path from the first dash tick to the
 * current position for living targets using touches(). Each newly touched target passes once
 * through defended(), and any parry or shield block stops the whole cut. Targets that got through
 * are kept in Cuts and damaged together at SETTLE, and Cuts.outcome() and endTick() pick the
 * follow-up and recovery.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.YingJie.GefaHandler;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.guanlan.GuanlanCombat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/**
 * Iai dash-cut as timed physical action: brief stance, locked slash line, forward movement,
 * and swept collision/defense checks on movement ticks.
 */
public final class KnightIai {
    public static final int SALUTE_END = 10;
    public static final int TRACK_TO = 14;
    public static final int LOCK = 16;
    public static final int DASH_FROM = 20;
    public static final int DASH_TO = 22;
    public static final int SETTLE = 32;
    public static final int LENGTH = 52;
    public static final int MISS_EXTRA = 8;
    public static final int STAGGER = 30;
    public static final int COOLDOWN = 260;
    public static final int FLASH_TICKS = 8;
    public static final double DISTANCE = 7.0;
    public static final double WIDTH = 1.2;
    public static final double MIN_RANGE = 4.0;
    public static final double MAX_RANGE = 8.0;
    public static final float DAMAGE_MULTIPLIER = 1.8f;
    public static final double DUNGEON_WEIGHT = 0.20;
    public static final double ARENA_WEIGHT = 0.12;
    public static final float TURN_RATE = 15f;
    /**
     * On a hit the follow-up waits STAGGER ticks; on a whiff it waits eight more (38); a blocked
     * cut stops instead of chaining.
     */
    public static final MoveTimeline TIMELINE = new MoveTimeline("iai", LENGTH, 18,
            List.of(new MoveTimeline.Strike(DASH_FROM,
                    new MoveTimeline.Window(0, TRACK_TO), TURN_RATE, LOCK,
                    new MoveTimeline.Window(DASH_FROM, DASH_TO), LENGTH, Map.of(
                        MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE,
                                STAGGER, Double.MAX_VALUE),
                        MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(
                                MoveTimeline.Next.NEXT_MOVE, STAGGER + MISS_EXTRA, Double.MAX_VALUE),
                        MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(
                                MoveTimeline.Next.STOP, STAGGER, Double.MAX_VALUE)))),
            new MoveTimeline.Window(LENGTH, LENGTH), MotionCurve.still(), MoveTimeline.Displacement.still());

    /**
     * Both range bounds are inclusive, so a target at exactly 4.0 or 8.0 blocks still qualifies.
     */
    public static boolean eligible(double distance, boolean target, boolean ready) {
        return target && ready && distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    /**
     * The 7-block dash is split evenly over ticks 20 and 21, giving 3.5 blocks each; tick 22 and
     * every other tick give 0.
     */
    public static double step(int tick) {
        return tick >= DASH_FROM && tick < DASH_TO ? DISTANCE / (DASH_TO - DASH_FROM) : 0;
    }

    /**
     * Rejects the box if its top is more than 1.5 below the lower endpoint or its bottom more than
     * 3.5 above the higher one. It then works only in the horizontal plane, with a WIDTH tolerance
     * on the squared distance.
     */
    public static boolean touches(Vec3 from, Vec3 to, AABB box) {
        if (box.f_82292_ < Math.min(from.f_82480_, to.f_82480_) - 1.5
                || box.f_82289_ > Math.max(from.f_82480_, to.f_82480_) + 3.5) return false;
        // Flattening the box to a thin slab and the endpoints to height 0 turns containment and
        // ray-hit tests into pure X/Z checks.
        AABB band = new AABB(box.f_82288_, -1, box.f_82290_, box.f_82291_, 1, box.f_82293_);
        Vec3 start = new Vec3(from.f_82479_, 0, from.f_82481_), finish = new Vec3(to.f_82479_, 0, to.f_82481_);
        if (band.m_82390_(start) || band.m_82390_(finish) || band.m_82371_(start, finish).isPresent()) return true;
        // Endpoint-to-box distances cover the case where the path stops short of the box.
        double nearest = Math.min(pointBox(from.f_82479_, from.f_82481_, box),
                pointBox(to.f_82479_, to.f_82481_, box));
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double length = dx * dx + dz * dz;
        // Measures each of the four footprint corners against the segment, with the projection
        // clamped to its ends. For a path from (0,0) to (7,0) and a box spanning x 3..4, z 1..2,
        // corner (3,1) is at distance 1.0, within 1.44, so it touches. With z 1.5..2.5 the nearest
        // corner is 2.25 away, so it misses.
        for (double x : new double[]{box.f_82288_, box.f_82291_})
            for (double z : new double[]{box.f_82290_, box.f_82293_}) {
                // A zero-length path would divide by zero, so t falls back to the start point.
                double t = length < 1e-12 ? 0
                        : Math.max(0, Math.min(1, ((x - from.f_82479_) * dx + (z - from.f_82481_) * dz) / length));
                double px = x - from.f_82479_ - t * dx, pz = z - from.f_82481_ - t * dz;
                nearest = Math.min(nearest, px * px + pz * pz);
            }
        return nearest <= WIDTH * WIDTH;
    }

    /**
     * Returns the squared horizontal distance from a point to the box footprint, which is 0 when
     * the point lies inside it.
     */
    private static double pointBox(double x, double z, AABB box) {
        double dx = Math.max(box.f_82288_ - x, Math.max(0, x - box.f_82291_));
        double dz = Math.max(box.f_82290_ - z, Math.max(0, z - box.f_82293_));
        return dx * dx + dz * dz;
    }

    /**
     * Tracks which targets the cut has reached and how it resolved, from the first contact tick up
     * to the single settle.
     */
    public static final class Cuts {
        /**
         * Insertion order keeps damage in touch order, and add() returning false makes each target
         * count only once.
         */
        private final Set<UUID> marked = new LinkedHashSet<>();
        private boolean blocked, settled, hit;

        public boolean mark(int tick, UUID id) {
            // Marking stops for good once the cut is blocked or has settled.
            return !blocked && !settled && TIMELINE.contactIndex(tick) >= 0 && marked.add(id);
        }

        public void block() {
            blocked = true;
            marked.clear();
        }

        public boolean blocked() {
            return blocked;
        }

        /**
         * A block outranks a hit, so a cut blocked after a hit was recorded still reports BLOCKED.
         */
        public MoveTimeline.Outcome outcome() {
            return blocked ? MoveTimeline.Outcome.BLOCKED
                    : hit ? MoveTimeline.Outcome.HIT : MoveTimeline.Outcome.WHIFF;
        }

        public int endTick() {
            return hit ? LENGTH : LENGTH + MISS_EXTRA;
        }

        /**
         * Runs at most once, only on tick SETTLE and only if not blocked. One successful apply is
         * enough to make the outcome HIT.
         */
        public void settle(int tick, Predicate<UUID> live, Predicate<UUID> applied) {
            if (tick != SETTLE || settled || blocked) return;
            settled = true;
            // Iterating a copy lets an apply callback call block(), which clears marked, without
            // breaking the loop; the blocked check then stops the remaining damage.
            for (UUID id : List.copyOf(marked)) {
                if (blocked) break;
                if (live.test(id)) hit |= applied.test(id);
            }
            marked.clear();
        }
    }

    private final Cuts cuts = new Cuts();
    private Vec3 from;
    private Vec3 end;
    private boolean collision;

    public Cuts cuts() {
        return cuts;
    }

    public void tick(GentlemanKnightEntity self, int tick, float yaw, Predicate<LivingEntity> eligible, float damage,
            Predicate<LivingEntity> damaged) {
        // Only the server runs the cut.
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        self.m_21573_().m_26573_();
        // Horizontal velocity is zeroed and only downward vertical speed is kept, so the dash
        // displacement below is the only horizontal motion.
        self.m_20334_(0, Math.min(0, self.m_20184_().f_82480_), 0);
        if (TIMELINE.contactIndex(tick) >= 0 && !cuts.blocked()) {
            Vec3 before = self.m_20182_();
            // The path always starts where the knight stood on the first contact tick, so later
            // sweeps cover the whole dash so far.
            if (from == null) from = before;
            double amount = collision ? 0 : step(tick);
            double radians = Math.toRadians(yaw);
            Vec3 delta = new Vec3(-Math.sin(radians) * amount, 0, Math.cos(radians) * amount);
            // The step value is restored in finally so a failing move cannot leave it at zero.
            float step = self.m_274421_();
            try {
                self.m_274367_(0);
                self.m_6478_(MoverType.SELF, delta);
            } finally {
                self.m_274367_(step);
            }
            end = self.m_20182_();
            // If the knight moved noticeably less than asked, for example 2.0 of 3.5 blocks, the
            // collision flag ends all further dash movement.
            if (end.m_82546_(before).m_165924_() + 1e-4 < amount) collision = true;
            self.f_19864_ = true;
            self.syncIaiPath(from, end, self.moveStartTick() + SETTLE);
            AABB sweep = new AABB(from, end).m_82377_(2.2, 3.5, 2.2);
            // The && order matters: only touching targets are marked, and only newly marked ones
            // are tested for a defence. The first defence blocks the cut and ends the scan.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, sweep, eligible))
                if (touches(from, end, target.m_20191_()) && cuts.mark(tick, target.m_20148_())
                        && defended(self, target, from, damage)) {
                    cuts.block();
                    break;
                }
        }
        // A dead knight or a switch to another move blocks the cut, so no settle damage lands.
        if (!self.m_6084_() || self.move() != KnightMove.IAI) {
            cuts.block();
            return;
        }
        // A target only takes damage if it still resolves to a living entity that passes the same
        // filter used during the sweep.
        cuts.settle(tick, id -> level.m_8791_(id) instanceof LivingEntity living && eligible.test(living),
                id -> damaged.test((LivingEntity) level.m_8791_(id)));
    }

    /**
     * Returns true only for a parry or shield block. A target protected by sanctuary rules, or
     * whose attack or hurt event is cancelled without a parry, returns false.
     */
    private static boolean defended(LivingEntity attacker, LivingEntity target, Vec3 slash, float damage) {
        DamageSource base = attacker.m_269291_().m_269333_(attacker);
        DamageSource source = new DamageSource(base.m_269150_(), attacker, attacker, slash);
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) return false;
        // Each stage below treats a ledger record for the target as a parry, so any older record
        // must be cleared first.
        ParryLedger.consume(target); // discard a stale record
        // The attack and hurt events are handed straight to the handlers rather than posted; only
        // the shield event goes on the bus.
        LivingAttackEvent attack = new LivingAttackEvent(target, source, damage);
        LanceCombat.parry(attack);
        if (ParryLedger.consume(target)) return true;
        if (attack.isCanceled()) return false;
        if (target.m_21275_(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(target, source, damage);
            MinecraftForge.EVENT_BUS.post(block);
            if (!block.isCanceled() && block.getBlockedDamage() > 0) {
                // An accepted shield block is recorded and consumed at once, so it counts as a
                // parry and leaves no record behind.
                ParryLedger.record(target);
                return ParryLedger.consume(target);
            }
        }
        LivingHurtEvent hurt = new LivingHurtEvent(target, source, damage);
        GuanlanCombat.tryParry(hurt);
        if (ParryLedger.consume(target)) return true;
        if (hurt.isCanceled()) return false;
        GefaHandler.onPlayerDamaged(new LivingDamageEvent(target, source, damage));
        return ParryLedger.consume(target);
    }
}
