/*
 * Holds living entities in the air for a glaive command, either lifting them into one of up to
 * eight gather slots or pinning them in place. A static owner map shared by every instance records
 * which suspension controls each entity, so the static queries and releases can find it. start
 * must run first, because it sets the lift time, height, spread, yaw and anchor that add, follow
 * and tick read. Each tick moves lifted targets through a ten-tick rise and then a six-tick glide
 * to their slot around the anchor, with any refresh push fading over six ticks; beginDive followed
 * by dive carries them toward a point instead. Changes set a dirty flag, and sync sends a snapshot
 * of held ids and deadlines only when that flag is set or a send is forced.
 */
package com.example.mymod.glaive;

import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.dragontongue.DragonHearing;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.SuperArmor;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Because pin and add both reject entities that isHeld already reports, an entity belongs to at
 * most one suspension at a time.
 */
public final class GlaiveSuspension {
    /** Gravity hold source id used for held players. */
    private static final String GRAVITY = "unfalling_glaive.target";
    /** Maps every held or pinned entity to the suspension that owns it. */
    private static final Map<LivingEntity, GlaiveSuspension> OWNERS = new LinkedHashMap<>();
    /** One lifted entity with its gather slot, deadline and motion state. */
    private static final class Target {
        final LivingEntity entity;
        /**
         * Bit index in the used-slot mask built by add, from 0 to 7 since add caps targets at
         * eight.
         */
        final int slot;
        /**
         * Tick deadline; prune releases the target once both this and the run's end have passed.
         */
        long until;
        final Vec3 riseFrom;
        /**
         * Clipped lift height from add, so a low ceiling gives a shorter rise than the requested
         * height.
         */
        final double riseHeight;
        Vec3 push = Vec3.f_82478_;
        /**
         * Tick the push starts fading from; until then tick applies the full push.
         */
        long pushedAt;
        /**
         * Set only by beginDive, so dive needs beginDive to have run first.
         */
        Vec3 diveFrom;
        Target(LivingEntity entity, int slot, long until, double riseHeight) {
            this.entity = entity; this.slot = slot; this.until = until;
            this.riseFrom = entity.m_20182_(); this.riseHeight = riseHeight;
        }
    }
    /** Entities held in place by a pin rather than a gather slot. */
    private final Set<LivingEntity> pinned = new LinkedHashSet<>();
    /**
     * Insertion order fixes the order of ids in the synced snapshot.
     */
    private final Map<LivingEntity, Target> targets = new LinkedHashMap<>();
    /**
     * Shared by all targets, so tick measures every target's age from start, including targets
     * added later.
     */
    private long liftedAt;
    private double height;
    private double spread;
    private float gatherYaw;
    /** Point the gather slots follow; on retargeting it moves over from lastAnchor. */
    private Vec3 anchor, lastAnchor;
    /**
     * Tick the anchor interpolation restarted from; follow reaches the new anchor six ticks later.
     */
    private long aimedAt;
    /** Packed visual families sent along with the held snapshot. */
    private int look;
    /**
     * Set by any change to the lifted set or its deadlines and cleared by sync.
     */
    private boolean dirty;

    /**
     * Always false on the client side; also true while GlaiveCommand reports the entity as
     * dropping, even after it has left the owner map.
     */
    public static boolean isHeld(LivingEntity entity) {
        return !entity.m_9236_().f_46443_
                && (OWNERS.containsKey(entity) || GlaiveCommand.isDropping(entity));
    }

    /**
     * Clears both the suspension hold and any GlaiveCommand hold, so a dropping entity is also let
     * go.
     */
    public static void releaseTarget(LivingEntity entity) {
        GlaiveSuspension held = OWNERS.get(entity);
        if (held != null) held.release(entity);
        GlaiveCommand.releaseTarget(entity);
    }

    /**
     * Lifted targets are in the owner map but not in the pinned set, so this is true only for
     * pinned entities.
     */
    public static boolean impaled(Entity entity) {
        return entity instanceof LivingEntity living && !living.m_9236_().f_46443_
                && Optional.ofNullable(OWNERS.get(living)).map(held -> held.pinned(living)).orElse(false);
    }

    /** Locks a player's actions for as long as they stay impaled. */
    private static final ActionLockSource IMPALED_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.GLAIVE_IMPALED; }
        @Override public int priority() { return 100; }
        // Validity is recomputed from impaled, so removing the player from the pinned set is what
        // ends the lock; release never unregisters it directly.
        @Override public boolean isStillValid(ServerPlayer player) { return impaled(player); }
    };

    /** Bosses and fully knockback-resistant entities can be neither lifted nor pinned. */
    public static boolean groundedByResistance(LivingEntity entity) {
        // The attribute threshold is inclusive: a value of exactly 1.0 already keeps the entity
        // grounded.
        return BossTargetRules.isBoss(entity)
                || entity.m_21133_(Attributes.f_22278_) >= 1.0;
    }

    /** Entities with active super armor break free of the suspension. */
    public static boolean breaksFree(LivingEntity entity) {
        return SuperArmor.active(entity);
    }

    /**
     * Applies the same rejections as add but with no slot cap or height check; pinned entities
     * never enter targets, so tick, dive and snapshot ignore them and only carryPin moves them.
     */
    boolean pin(LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_20159_() || entity.m_20160_()
                || isHeld(entity) || groundedByResistance(entity)
                || breaksFree(entity) || DragonHearing.forcingDescent(entity)) {
            return false;
        }
        pinned.add(entity);
        // The owner entry must exist before holdPlayer, whose gravity condition checks that this
        // suspension owns the player.
        OWNERS.put(entity, this);
        holdPlayer(entity);
        if (entity instanceof ServerPlayer player) ActionLockManager.register(player, IMPALED_LOCK);
        return true;
    }

    boolean pinned(LivingEntity entity) { return pinned.contains(entity); }

    /** Moves a pinned entity to the given point. */
    void carryPin(LivingEntity entity, Vec3 to) { if (pinned(entity)) move(entity, to); }

    boolean contains(LivingEntity entity) { return targets.containsKey(entity); }
    boolean isEmpty() { return targets.isEmpty(); }
    List<LivingEntity> entities() { return new ArrayList<>(targets.keySet()); }

    void start(ServerPlayer commander, float yaw, long now,
            double raw, double gather, int family) {
        // gatherYaw is set before gatherAnchor runs because that method reads it.
        liftedAt = now; height = raw; spread = gather; gatherYaw = yaw;
        aimedAt = now;
        look = family;
        // Setting both anchors to the same point means follow has nothing to interpolate until aim
        // or resume moves lastAnchor.
        lastAnchor = anchor = gatherAnchor(commander.m_146892_());
    }

    boolean add(LivingEntity entity, long until) {
        // The size check caps a suspension at eight lifted targets, which keeps every slot within
        // the 0 to 7 bit range.
        if (!entity.m_6084_() || entity.m_20159_() || entity.m_20160_() || isHeld(entity)
                || targets.size() >= 8 || groundedByResistance(entity) || breaksFree(entity)
                || DragonHearing.forcingDescent(entity)) {
            return false;
        }
        // Probes straight up by the requested height; the vertical part of the result becomes the
        // target's rise height.
        Vec3 hit = GlaiveMotion.clip(entity, entity.m_20182_(), new Vec3(0, height, 0));
        double raw = hit.f_82480_;
        // Less than one block of headroom means the entity is not lifted at all.
        if (raw < 1.0) return false;
        int used = 0;
        // Example: slots 0, 1 and 3 in use give used = 0b1011; its complement ends in 0100, so the
        // lowest free slot is 2.
        for (Target target : targets.values()) used |= 1 << target.slot;
        int slot = Integer.numberOfTrailingZeros(~used);
        // The deadline gets extra grace ticks: 50 for mobs, 25 for players.
        targets.put(entity, new Target(entity, slot, until + grace(entity), raw));
        OWNERS.put(entity, this);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.m_183634_();
        holdPlayer(entity);
        dirty = true;
        return true;
    }

    private void holdPlayer(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            GlaiveCombat.interruptMotion(player);
            // The hold condition stays true only while the owner map points the player at this
            // suspension, so the hold lapses once the player is released or reassigned.
            GravityHoldManager.hold(player, GRAVITY, source -> OWNERS.get(source) == this);
        }
    }

    void aim(float yaw, long now) {
        // An unchanged yaw returns early so the running interpolation is not restarted every tick.
        if (yaw == gatherYaw) return;
        // resume snapshots the current anchor before the yaw changes, so the anchor glides to the
        // new gather point rather than jumping.
        resume(now);
        gatherYaw = yaw;
    }

    /** Restarts the anchor interpolation from the current anchor. */
    void resume(long now) {
        lastAnchor = anchor;
        aimedAt = now;
    }

    /** Moves the anchor toward the gather point of the given position over 6 ticks. */
    void follow(Vec3 view, long now) {
        // Example: three ticks after aimedAt, t = 3 / 6 = 0.5, halfway; from six ticks on, t is
        // clamped to 1.
        double t = Math.min(1, (now - aimedAt) / 6.0);
        anchor = lastAnchor.m_165921_(gatherAnchor(view), t);
    }

    private Vec3 gatherAnchor(Vec3 view) {
        // 2.2 blocks ahead along the gather yaw, slightly below the given point.
        return view.m_82549_(Vec3.m_82498_(0.0F, gatherYaw).m_82490_(2.2)).m_82520_(0, -0.6, 0);
    }

    /** Ticks a target stays held without being refreshed. */
    private static int grace(LivingEntity entity) { return entity instanceof ServerPlayer ? 25 : 50; }

    /** Extends a target's deadline and gives it a push that fades over 6 ticks. */
    void refresh(LivingEntity key, Vec3 from, long until) {
        Target target = targets.get(key);
        // Refreshing an entity that is not lifted, pinned entities included, does nothing.
        if (target == null) return;
        target.until = until + grace(key);
        // The push starts fading the tick after the refreshed deadline; before then the negative
        // elapsed time is clamped to zero and the full push applies.
        target.pushedAt = until + 1;
        target.push = from.m_82490_(0.35);
        dirty = true;
    }

    void release(LivingEntity entity) {
        // Returns quietly for entities this suspension does not hold, so repeated releases are
        // harmless.
        if (!pinned.remove(entity) && targets.remove(entity) == null) return;
        // The two-argument remove only drops the entry if it still points at this suspension, so
        // another owner's claim survives.
        OWNERS.remove(entity, this);
        if (entity instanceof ServerPlayer player && GravityHoldManager.isHeld(player, GRAVITY)) {
            GravityHoldManager.release(player, GRAVITY);
        }
        dirty = true;
    }

    void releaseAll() {
        // Both collections are copied first because release removes from them.
        List.copyOf(pinned).forEach(this::release);
        entities().forEach(this::release);
    }

    /** Releases targets that changed level, got mounted, broke free, can't be harmed or ran past their deadline. */
    void prune(ServerPlayer owner, long now, long runUntil, boolean ending) {
        for (Target target : List.copyOf(targets.values())) {
            LivingEntity entity = target.entity;
            // When ending is true the deadline test is skipped, so only the other conditions
            // release a target.
            if (!entity.m_9236_().equals(owner.m_9236_()) || entity.m_20159_()
                    || entity.m_20160_() || breaksFree(entity)
                    || !CombatTargetingService.canHarmIncludingNeutral(owner, entity)
                    || (!ending && now >= deadline(target, runUntil))) release(entity);
        }
    }

    /**
     * Example: at age 13 a target is (13 - 10) / 6 = 0.5 of the way from its full-rise point to
     * its slot, and three ticks after pushedAt half of its push still applies.
     */
    void tick(long now) {
        for (Target target : List.copyOf(targets.values())) {
            if (!targets.containsKey(target.entity)) continue; // released earlier in this loop
            long age = now - liftedAt;
            Vec3 base = target.riseFrom.m_82520_(0, target.riseHeight, 0);
            Vec3 pos = age <= 10
                    ? target.riseFrom.m_82520_(0, target.riseHeight * GlaiveRules.riseFraction(age), 0)
                    : base.m_165921_(gatherPoint(target, anchor),
                            Math.min(1, (age - 10) / 6.0))
                    .m_82549_(target.push.m_82490_(1 - Math.min(1,
                            Math.max(0L, now - target.pushedAt) / 6.0)));
            move(target.entity, pos);
        }
    }

    /**
     * Records each target's current position as the dive start and sets every deadline to the
     * given value.
     */
    void beginDive(long age) {
        targets.values().forEach(t -> { t.diveFrom = t.entity.m_20182_(); t.until = age; });
        dirty |= !targets.isEmpty();
    }

    /**
     * fraction runs from 0, the recorded start, to 1, the destination 1.76 blocks ahead of the
     * point along the gather yaw plus the horizontal parts of the slot spacing.
     */
    void dive(Vec3 point, double fraction) {
        for (Target target : List.copyOf(targets.values())) {
            if (!targets.containsKey(target.entity)) continue;
            Vec3 to = point.m_82549_(Vec3.m_82498_(0.0F, gatherYaw).m_82490_(1.7600000000000002))
                    .m_82549_(spacing(target).m_82542_(1, 0, 1));
            move(target.entity, target.diveFrom.m_165921_(to, fraction));
        }
    }

    private Vec3 gatherPoint(Target target, Vec3 base) {
        // Lowers the slot point by half of the entity's m_20206_ value before the target is moved
        // there.
        return base.m_82549_(spacing(target)).m_82520_(0, -target.entity.m_20206_() / 2.0, 0);
    }

    private Vec3 spacing(Target target) {
        // The slot's three values are used as sideways offset (yaw plus 90 degrees), vertical
        // offset and forward offset.
        double[] p = GlaiveRules.gatherSlot(target.slot, spread);
        return Vec3.m_82498_(0.0F, gatherYaw + 90.0F).m_82490_(p[0]).m_82520_(0, p[1], 0)
                .m_82549_(Vec3.m_82498_(0.0F, gatherYaw).m_82490_(p[2]));
    }

    static void move(LivingEntity entity, Vec3 to) {
        entity.m_183634_();
        Vec3 from = entity.m_20182_();
        Vec3 delta = to.m_82546_(from);
        // Moves shorter than 1e-4 blocks, a squared length below 1e-8, are skipped.
        if (delta.m_82556_() > 1.0E-8) {
            entity.m_6478_(MoverType.SELF, delta);
            entity.f_19812_ = true;
            // Players also get their new position sent through their connection, but only when the
            // move actually changed the position.
            if (entity instanceof ServerPlayer player && player.f_8906_ != null
                    && !from.equals(player.m_20182_())) {
                player.f_8906_.m_9780_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_146908_(), player.m_146909_(), RelativeMovement.f_263774_);
            }
        }
        // Motion is zeroed after every move so nothing carries over between ticks.
        entity.m_20256_(Vec3.f_82478_); entity.m_183634_();
    }

    private static long deadline(Target target, long now) { return Math.max(now, target.until); }

    GlaivePackets.Held snapshot(ServerPlayer commander, long now) {
        // Only lifted targets appear; with none, the arrays are empty and the overall deadline
        // stays 0.
        int[] ids = new int[targets.size()];
        long[] targetUntil = new long[ids.length];
        long until = 0;
        int index = 0;
        for (Target target : targets.values()) {
            ids[index] = target.entity.m_19879_();
            targetUntil[index] = deadline(target, now);
            until = Math.max(until, targetUntil[index]);
            index++;
        }
        return new GlaivePackets.Held(commander.m_19879_(), ids, until, targetUntil, look);
    }

    void sync(ServerPlayer commander, long now, boolean force) {
        if (dirty || force) {
            dirty = false;
            // Sent to the commander and everyone tracking them.
            ModMessages.sendToTrackingAndSelf(snapshot(commander, now), commander);
        }
    }
}
