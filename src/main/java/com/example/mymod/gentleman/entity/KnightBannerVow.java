/*
 * Runs one cast of a timed spear-and-dash skill on the server, driven by a tick count from the
 * cast's start. At RISE it locks a centre from the focus and places COUNT spear origins in a ring
 * around it. Each spear is aimed and clipped one tick before its hitTick and deals damage on that
 * tick. From DASH_FROM to SETTLE the knight moves in equal shares of the remaining distance, and
 * at SETTLE it damages along the recorded steps. An instance belongs to a single cast: castStart
 * is captured on the first tick, and active() stops all work once the knight's move or its start
 * tick changes. When geometry changes, snapshot() encodes it for syncBannerVow.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.motion.SkillGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 旗誓：六支幻影长矛依次刺向锁定的中心，随后骑士冲刺穿过目标。 */
public final class KnightBannerVow {
    /**
     * Schedule counted from cast start: SALUTE_END is 16, so spears hit at 24, 29, 34, 39, 44 and
     * 49, each tellTick six ticks earlier (18 to 43); PULL is 16+2+30+4 = 52, DASH_FROM 56, SETTLE
     * 62 and LENGTH 82.
     */
    public static final int RISE = 10, SALUTE_END = RISE + 6, COUNT = 6, TELL = 6;
    public static final int PULL = SALUTE_END + 2 + COUNT * 5 + 4, DASH_FROM = PULL + 4;
    public static final int SETTLE = DASH_FROM + 6, LENGTH = SETTLE + 20, COOLDOWN = 420;
    /**
     * RADIUS is both the ring radius of the spear origins and how far the dash runs past the
     * target; WIDTH, DASH_WIDTH and HEIGHT inflate the search boxes and are passed to the segment
     * test.
     */
    public static final double MIN_RANGE = 4, MAX_RANGE = 12, RADIUS = 5, WIDTH = 1.2, DASH_WIDTH = 1.6, HEIGHT = 3;
    public static final double OVERSHOOT = 1, MAX_DASH = 14;
    public static final float PHANTOM_DAMAGE = 0.45f, DASH_DAMAGE = 1.20f;
    public static final double DUNGEON_WEIGHT = 0.18, ARENA_WEIGHT = 0.14;

    /**
     * Both range bounds are inclusive, so exactly 4 or 12 qualifies, and visibility and cooldown
     * must both hold.
     */
    public static boolean eligible(double range, boolean cooled, boolean targetVisible) {
        return targetVisible && cooled && range >= MIN_RANGE && range <= MAX_RANGE;
    }

    public static int hitTick(int index) { return SALUTE_END + 8 + index * 5; }
    public static int tellTick(int index) { return hitTick(index) - TELL; }

    private final Vec3[] positions = new Vec3[COUNT], ends = new Vec3[COUNT];
    private final Contacts contacts = new Contacts();

    @FunctionalInterface
    public interface Damage { boolean hit(LivingEntity target, float amount, Vec3 origin); }

    /** 每支长矛与冲刺各自记录已命中的目标，同一目标在每组中只受一次伤害。 */
    public static final class Contacts {
        /**
         * rangeClosed(0, COUNT) yields COUNT + 1 sets: indices 0 to 5 for the spears and index
         * COUNT for the dash.
         */
        private final List<Set<UUID>> hits = IntStream.rangeClosed(0, COUNT)
            .<Set<UUID>>mapToObj(i -> new HashSet<UUID>()).toList();

        /**
         * True only the first time a UUID enters that group, so callers apply damage only on true;
         * group must lie in 0 to COUNT.
         */
        public boolean claim(int group, UUID target) { return hits.get(group).add(target); }
    }
    /**
     * Sentinel for "no cast start captured yet"; set once on the first tick and compared in
     * active().
     */
    private long castStart = Long.MIN_VALUE;
    /**
     * One before/after pair per dash tick, so the dash hit test follows the path actually moved
     * rather than one straight line.
     */
    private final List<Vec3[]> dashSteps = new ArrayList<>();
    private Vec3 centre, dashFrom, dashEnd, destination;
    /**
     * Set once a dash step falls short of its request; no later step is attempted.
     */
    private boolean collision;

    /**
     * The ring starts RADIUS blocks from centre on the side opposite focus, rotates by index × 60°
     * and keeps centre's y. Example: centre (0,y,0) and focus (0,_,10) give outward (0,0,1) and
     * relative (0,0,-5), so index 0 sits at (0,y,-5), index 1 at about (4.33,y,-2.5) and index 3
     * at (0,y,5). If focus is straight above or below centre, the normalised vector is zero and
     * outward falls back to (0,0,-1).
     */
    public static Vec3 position(Vec3 centre, Vec3 focus, int index) {
        Vec3 outward = focus.m_82546_(centre).m_82542_(1, 0, 1).m_82541_();
        if (outward.m_82556_() < 1.0E-10) outward = new Vec3(0, 0, -1);
        double angle = index * Math.PI * 2 / COUNT;
        Vec3 relative = new Vec3(-outward.f_82479_ * RADIUS, 0, -outward.f_82481_ * RADIUS);
        return centre.m_82520_(relative.f_82479_ * Math.cos(angle) - relative.f_82481_ * Math.sin(angle), 0,
            relative.f_82479_ * Math.sin(angle) + relative.f_82481_ * Math.cos(angle));
    }

    /** 长矛从起点水平刺向中心，并越过中心 OVERSHOOT 格。 */
    public static Vec3 thrustEnd(Vec3 start, Vec3 centre) {
        // The end keeps start's y. A start 5 blocks from centre ends 1 block past centre, 6 blocks
        // away. A start directly above or below centre has a zero horizontal vector, so the end
        // equals start.
        Vec3 horizontal = centre.m_82546_(start).m_82542_(1, 0, 1);
        return start.m_82549_(horizontal).m_82549_(horizontal.m_82541_().m_82490_(OVERSHOOT));
    }

    /** 冲刺越过目标 RADIUS 格，总距离不超过 MAX_DASH。 */
    public static Vec3 dashDestination(Vec3 knight, Vec3 focus) {
        // Range is horizontal. A target 6 blocks away gives an 11-block dash, and one 10 blocks
        // away gives 15, capped to 14. A target directly above or below falls back to +z with a
        // 5-block dash.
        Vec3 direction = focus.m_82546_(knight).m_82542_(1, 0, 1);
        double range = direction.m_165924_();
        if (direction.m_82556_() < 1.0E-10) direction = new Vec3(0, 0, 1);
        return knight.m_82549_(direction.m_82541_().m_82490_(Math.min(MAX_DASH, range + RADIUS)));
    }

    public static boolean touches(Vec3 start, Vec3 end, boolean dash, AABB box) {
        return SkillGeometry.segment(start, end, dash ? DASH_WIDTH : WIDTH, HEIGHT, box);
    }

    /**
     * Expects tick to be the count from cast start; every phase keys on exact tick values, so a
     * tick value never passed skips that event.
     */
    public void tick(GentlemanKnightEntity knight, int tick, LivingEntity focus,
            Predicate<LivingEntity> targets, Damage damage) {
        // Client-side levels return immediately; all effects happen on the server.
        if (!(knight.m_9236_() instanceof ServerLevel level)) return;
        if (castStart == Long.MIN_VALUE) castStart = knight.moveStartTick();
        if (!active(knight)) return;
        // Stops pathing and zeroes horizontal velocity, keeping only a downward vertical part, so
        // the knight stays in place but can still fall.
        knight.m_21573_().m_26573_();
        knight.m_20334_(0, Math.min(0, knight.m_20184_().f_82480_), 0);

        boolean needsSync = false;
        // The centre is locked only on tick RISE and only if focus passes targets. Otherwise
        // centre stays null, the check below ends every later tick, and the cast yields no spears
        // and no dash. The ring is oriented from the knight's position at that tick.
        if (tick == RISE && focus != null && targets.test(focus)) {
            centre = focus.m_20182_();
            for (int i = 0; i < COUNT; i++) positions[i] = position(centre, knight.m_20182_(), i);
            needsSync = true;
        }
        if (centre == null) return;                 // 尚未锁定中心时不放出长矛

        for (int i = 0; i < COUNT; i++) {
            // A spear's end is fixed one tick before it hits. It aims at focus's current position
            // while focus is still a valid target, else at the locked centre, and is then cut
            // short at the first block.
            if (tick == hitTick(i) - 1) {
                Vec3 desiredTarget = focus != null && targets.test(focus) ? focus.m_20182_() : centre;
                ends[i] = clip(level, knight, positions[i], thrustEnd(positions[i], desiredTarget));
                needsSync = true;
            }
            // Candidates come from the start-to-end box inflated by WIDTH and HEIGHT. Each is then
            // tested against the real segment and claimed in spear i's group before damage.
            if (tick == hitTick(i) && ends[i] != null) {
                for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    new AABB(positions[i], ends[i]).m_82377_(WIDTH, HEIGHT, WIDTH), targets)) {
                    // Rechecked before each target, so a cast that stops being active mid-loop
                    // deals no further hits and skips the sync.
                    if (!active(knight)) return;
                    if (touches(positions[i], ends[i], false, target.m_20191_())
                        && contacts.claim(i, target.m_20148_())) damage.hit(target, PHANTOM_DAMAGE, positions[i]);
                }
            }
        }
        // The null check makes the start capture happen once; dashEnd starts equal to dashFrom, so
        // a snapshot before the first step still has an end.
        if (tick == DASH_FROM && dashFrom == null) {
            dashFrom = knight.m_20182_();
            dashEnd = dashFrom;
            destination = dashDestination(dashFrom, centre);
            needsSync = true;
            Vec3 facing = destination.m_82546_(dashFrom);
            // Yaw 0 faces +z: facing (1,0,0) gives atan2(-1, 0) = -90°. Body and head get the same
            // angle.
            float yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
            knight.m_146922_(yaw); knight.m_5618_(yaw); knight.m_5616_(yaw);
        }
        if (tick == RISE || tick == DASH_FROM)
            knight.m_5496_(SoundEvents.f_12442_, 0.8f, 1.0f);
        for (int i = 0; i < COUNT; i++) {
            if (tick == hitTick(i))
                knight.m_5496_(SoundEvents.f_144108_, 0.7f, 1.2f);
        }
        // Each dash tick from 56 to 61 requests remaining / (SETTLE - tick): a sixth at 56, a
        // fifth at 57, and the whole remainder at 61. An unblocked dash therefore ends exactly on
        // destination.
        if (tick >= DASH_FROM && tick < SETTLE && !collision && destination != null) {
            Vec3 before = knight.m_20182_();
            Vec3 requested = destination.m_82546_(before).m_82490_(1.0 / (SETTLE - tick));
            // Step height is 0 during the move so the dash cannot climb ledges; the finally block
            // restores it even if move throws.
            float saved = knight.m_274421_();
            try {
                knight.m_274367_(0);
                knight.m_6478_(MoverType.SELF, requested);
            } finally { knight.m_274367_(saved); }
            dashEnd = knight.m_20182_();
            dashSteps.add(new Vec3[]{before, dashEnd});
            // 实际位移偏离请求位移即视为受阻，之后不再推进
            collision = dashEnd.m_82546_(before).m_82557_(requested) > 1.0E-8;
            needsSync = true;
            // Flags the knight so its changed motion is sent to clients.
            knight.f_19864_ = true;
        }
        // Dash damage lands once, at SETTLE. Candidates come from the box spanning dash start to
        // final position, and a target is hit if any recorded step touches it. Hits are claimed in
        // group COUNT with dashFrom as damage origin; if the dash never started, nothing happens.
        if (tick == SETTLE && dashFrom != null) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(dashFrom, dashEnd).m_82377_(DASH_WIDTH, HEIGHT, DASH_WIDTH), targets)) {
                if (!active(knight)) return;
                if (dashSteps.stream().anyMatch(step -> touches(step[0], step[1], true, target.m_20191_()))
                    && contacts.claim(COUNT, target.m_20148_())) damage.hit(target, DASH_DAMAGE, dashFrom);
            }
        }
        // Sends only when something changed this tick and the cast is still active.
        if (needsSync && active(knight)) knight.syncBannerVow(snapshot());
    }

    private boolean active(GentlemanKnightEntity knight) {
        return knight.m_6084_() && !knight.m_213877_() && knight.move() == KnightMove.BANNERS
            && knight.moveStartTick() == castStart;
    }

    /**
     * The ray runs one block above both points against collider shapes, ignoring fluids. A miss
     * keeps the full desired end; a hit returns the hit point lowered back by one block.
     */
    private static Vec3 clip(ServerLevel level, LivingEntity knight, Vec3 start, Vec3 desired) {
        BlockHitResult result = level.m_45547_(new ClipContext(start.m_82520_(0, 1, 0), desired.m_82520_(0, 1, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, knight));
        return result.m_6662_() == HitResult.Type.MISS ? desired : result.m_82450_().m_82520_(0, -1, 0);
    }

    /**
     * Before a centre is locked the tag is empty. After that it holds the centre under prefix c
     * and a spears list: each spear has its start under a, its end under b once aimed, and its hit
     * tick. After the dash starts, the dash start and current end sit under a and b at the top
     * level, with hit set to SETTLE.
     */
    public CompoundTag snapshot() {
        CompoundTag snapshot = new CompoundTag();
        if (centre == null) return snapshot;
        point(snapshot, "c", centre);
        ListTag spears = new ListTag();
        for (int i = 0; i < COUNT; i++) {
            CompoundTag spear = new CompoundTag();
            point(spear, "a", positions[i]);
            if (ends[i] != null) point(spear, "b", ends[i]);
            spear.m_128405_("hit", hitTick(i));
            spears.add(spear);
        }
        snapshot.m_128365_("spears", spears);
        if (dashFrom != null) {
            point(snapshot, "a", dashFrom);
            point(snapshot, "b", dashEnd);
            snapshot.m_128405_("hit", SETTLE);
        }
        return snapshot;
    }

    /**
     * Three doubles keyed prefix+x, y and z; the reader below uses the same keys, and a missing
     * key reads back as 0.
     */
    public static void point(CompoundTag tag, String prefix, Vec3 point) {
        tag.m_128347_(prefix + "x", point.f_82479_); tag.m_128347_(prefix + "y", point.f_82480_);
        tag.m_128347_(prefix + "z", point.f_82481_);
    }

    public static Vec3 point(CompoundTag tag, String prefix) {
        return new Vec3(tag.m_128459_(prefix + "x"), tag.m_128459_(prefix + "y"),
            tag.m_128459_(prefix + "z"));
    }
}
