/*
 * Runs a commander's scripted multi-target assault on the server as a per-tick state machine.
 * tryStart and tryStartOn check rank, legion type and the shared cooldown, gather up to five
 * targets, register a BlinkAssaultCast under the commander's UUID and call begin. onServerTick
 * advances each cast once per END phase until tick() returns false, and finish then puts back the
 * commander's captured state. A cast backsteps on ticks 1–12, aims until 47, fires a volley on 48
 * and swaps weapons on 54. From tick 59 it dashes through each marked target, then returns to its
 * start point and ends with a burst on the targets it struck.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.FoxHuntTimeline;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 胡冠自创“狐灵影猎”：后撤蓄势、全员烙印、凌空突进、归位爆发。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HuguanBlinkAssaultHandler {
    /**
     * Caps the list in both entry points; in findTargets, priority picks and nearby fill-ins share
     * the same five slots.
     */
    private static final int MAX_TARGETS = 5;
    /**
     * Serves as the half-size of the search box and, squared (784), as the exact radius check in
     * isValidTarget.
     */
    private static final double TARGET_RANGE = 28.0D;
    private static final int BACKSTEP_TICKS = 12;
    private static final int AIM_TICKS = 36;
    /**
     * This is tick 48, the volley. The weapon swap (48 + 6 = 54) and the first dash (48 + 11 = 59)
     * are timed from the same sum.
     */
    private static final int VOLLEY_HIT_TICK = BACKSTEP_TICKS + AIM_TICKS;
    private static final double BLINK_SPLASH_RADIUS = 1.0D;
    private static final float BLINK_SPLASH_DAMAGE = 4.0F;
    /**
     * One cast per commander, keyed by its UUID. This static map outlives a server stop in the
     * same JVM, which is why onServerStopping clears it.
     */
    private static final Map<UUID, BlinkAssaultCast> ACTIVE_CASTS = new HashMap<>();

    private HuguanBlinkAssaultHandler() {
    }

    public static boolean isActive(Skeleton skeleton) {
        return ACTIVE_CASTS.containsKey(skeleton.m_20148_());
    }

    /**
     * No cast may be running. isReady can also store a first ready time as a side effect, so
     * calling this on a fresh commander starts his initial delay.
     */
    public static boolean isReadyForLegion(Skeleton skeleton) {
        return !ACTIVE_CASTS.containsKey(skeleton.m_20148_())
                && LegionManager.isHighRank(skeleton)
                && LegionCommanderUltimateCooldown.isReady(skeleton);
    }

    /**
     * Uses the same gate as tryStart but takes targets from the caller. The list is filtered by
     * isValidTarget and cut to the first five in the given order, so the first valid entry decides
     * the backstep direction.
     */
    public static boolean tryStartOn(ServerPlayer owner, Skeleton commander, List<LivingEntity> targets) {
        if (commander.m_9236_() instanceof ServerLevel serverLevel
                && !ACTIVE_CASTS.containsKey(commander.m_20148_())
                && LegionManager.isHighRank(commander)
                && "huguan".equals(commander.getPersistentData().m_128461_("LegionType"))
                && LegionCommanderUltimateCooldown.isReady(commander)) {
            List<LivingEntity> valid = targets.stream()
                    .filter(target -> isValidTarget(commander, target))
                    .limit(MAX_TARGETS)
                    .toList();
            // tryBegin re-checks readiness and writes the next ready time. It runs only when at
            // least one target survived the filter, so an empty list never spends the cooldown.
            if (!valid.isEmpty() && LegionCommanderUltimateCooldown.tryBegin(commander)) {
                BlinkAssaultCast cast = new BlinkAssaultCast(serverLevel, commander, new ArrayList<>(valid));
                ACTIVE_CASTS.put(commander.m_20148_(), cast);
                cast.begin();
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a cast on targets found by findTargets. It returns false when any gate fails, when no
     * target qualifies or when the cooldown cannot be spent.
     */
    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        if (commander.m_9236_() instanceof ServerLevel serverLevel
                && !ACTIVE_CASTS.containsKey(commander.m_20148_())
                && LegionManager.isHighRank(commander)
                && "huguan".equals(commander.getPersistentData().m_128461_("LegionType"))
                && LegionCommanderUltimateCooldown.isReady(commander)) {
            List<LivingEntity> targets = findTargets(owner, commander);
            if (!targets.isEmpty() && LegionCommanderUltimateCooldown.tryBegin(commander)) {
                BlinkAssaultCast cast = new BlinkAssaultCast(serverLevel, commander, targets);
                ACTIVE_CASTS.put(commander.m_20148_(), cast);
                cast.begin();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the target list in priority order: the war council's focus for the owner, the entity
     * from commander.m_5448_(), the owner's recent threat, then the nearest valid entities. The
     * UUID-keyed LinkedHashMap drops repeats but keeps that order, so the highest-priority target
     * ends up first and steers the backstep.
     */
    private static List<LivingEntity> findTargets(ServerPlayer owner, Skeleton commander) {
        Map<UUID, LivingEntity> selected = new LinkedHashMap<>();
        if (commander.m_9236_() instanceof ServerLevel level) {
            addIfValid(selected, commander,
                    LegionWarCouncil.focus(owner.m_20148_(), level, level.m_46467_()));
        }
        addIfValid(selected, commander, commander.m_5448_());
        addIfValid(selected, commander, LegionThreatManager.recentThreat(owner).orElse(null));
        // Example: two priority picks leave remaining = 3. The three nearest valid entities are
        // taken, and if one of them is already selected, putIfAbsent skips it and the list ends
        // with four.
        int remaining = MAX_TARGETS - selected.size();
        if (remaining > 0) {
            // The corners of the inflated box reach past 28 blocks. The isValidTarget predicate
            // trims the box to the true radius before the results are sorted by squared distance.
            commander.m_9236_().m_6443_(
                            LivingEntity.class,
                            commander.m_20191_().m_82400_(TARGET_RANGE),
                            target -> isValidTarget(commander, target))
                    .stream()
                    .sorted(Comparator.comparingDouble(commander::m_20280_))
                    .limit(remaining)
                    .forEachOrdered(target -> selected.putIfAbsent(target.m_20148_(), target));
        }
        return new ArrayList<>(selected.values());
    }

    private static void addIfValid(Map<UUID, LivingEntity> selected, Skeleton commander, LivingEntity target) {
        // isValidTarget rejects null, distant or disallowed candidates, so callers can pass
        // optional lookups straight in.
        if (selected.size() < MAX_TARGETS && isValidTarget(commander, target)) {
            selected.putIfAbsent(target.m_20148_(), target);
        }
    }

    /**
     * A target must be non-null, in the commander's level, pass m_6084_, lie within 28 blocks and
     * be allowed by LegionRelations. The distance is compared squared, so no root is taken.
     */
    private static boolean isValidTarget(Skeleton commander, LivingEntity target) {
        return target != null
                && target.m_9236_() == commander.m_9236_()
                && target.m_6084_()
                && commander.m_20280_(target) <= TARGET_RANGE * TARGET_RANGE
                && LegionRelations.canTarget(commander, target);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs casts, so each cast advances exactly one step per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        Iterator<BlinkAssaultCast> iterator = ACTIVE_CASTS.values().iterator();
        while (iterator.hasNext()) {
            BlinkAssaultCast cast = iterator.next();
            // A cast that reports false is finished with its return and sheathe steps allowed. It
            // is then dropped through the iterator, which lets the map shrink mid-loop without a
            // concurrent-modification error.
            if (!cast.tick()) {
                cast.finish(false);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // A commander whose chunk unloads leaves the level before he is saved, so his cast is
        // finished here as at a server stop, while he still exists, and he is saved as before.
        BlinkAssaultCast cast = ACTIVE_CASTS.get(event.getEntity().m_20148_());
        // The identity check skips a different entity that shares the UUID. The two-argument
        // remove succeeds only if this very cast is still mapped, so the cast cannot be finished
        // twice.
        if (cast != null && cast.commander == event.getEntity()
                && ACTIVE_CASTS.remove(cast.commander.m_20148_(), cast)) {
            cast.finish(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The snapshot lets the map be emptied first, so a leave event raised while finishing
        // finds nothing and cannot finish a cast again. finish(true) skips the return animation.
        List<BlinkAssaultCast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.finish(true));
    }

    private static final class BlinkAssaultCast {
        private final ServerLevel level;
        private final Skeleton commander;
        /**
         * Holds target UUIDs in priority order. They are resolved again on each use, so entities
         * that died or left the level drop out.
         */
        private final List<UUID> selectedTargets;
        /**
         * Holds the targets that were still alive when the volley fired; only these are dashed at.
         */
        private final List<UUID> markedTargets = new ArrayList<>();
        private final Vec3 origin;
        private final Vec3 backstepEnd;
        private final float originYaw;
        private final ItemStack originalWeapon;
        private final boolean originalNoAi;
        private final boolean originalInvulnerable;
        private final boolean originalNoGravity;
        private final boolean originalNoPhysics;
        private final boolean originalAggressive;
        private final LivingEntity originalTarget;

        private int tick;
        /**
         * Cursor into markedTargets. It only moves forward, so each marked target is dashed at
         * most once.
         */
        private int targetIndex;
        /**
         * Counts the dashes made so far and is passed to FoxHuntTimeline to pick each dash's
         * length and the gap to the next.
         */
        private int cuts;
        private int nextDash = BACKSTEP_TICKS + AIM_TICKS + 11;
        /**
         * -1 means no return is scheduled. burstTick uses -1 the same way and never matches,
         * because tick is at least 1 when it is compared.
         */
        private int returnTick = -1;
        private int burstTick = -1;
        private boolean returned;
        private boolean sheathed;
        /**
         * Holds the targets actually dashed through; the burst damages these, not every marked
         * target.
         */
        private final List<UUID> cutTargets = new ArrayList<>();

        private BlinkAssaultCast(ServerLevel level, Skeleton commander, List<LivingEntity> targets) {
            this.level = level;
            this.commander = commander;
            this.selectedTargets = targets.stream().map(Entity::m_20148_).toList();
            this.origin = commander.m_20182_();
            // origin must be set before this call, because findBackstepEnd measures from it.
            // targets.get(0) relies on both callers passing a non-empty list.
            this.backstepEnd = findBackstepEnd(targets.get(0));
            this.originYaw = commander.m_146908_();
            // Every value captured from here down is written back by finish, however the cast
            // ends.
            this.originalWeapon = commander.m_21205_().m_41777_();
            this.originalNoAi = commander.m_21525_();
            this.originalInvulnerable = commander.m_20147_();
            this.originalNoGravity = commander.m_20068_();
            this.originalNoPhysics = commander.f_19794_;
            this.originalAggressive = commander.m_5912_();
            this.originalTarget = commander.m_5448_();
        }

        /**
         * Sets the flags that finish later puts back, clears the commander's target with null,
         * zeroes his motion and turns him toward the first live target before the first tick.
         */
        private void begin() {
            commander.m_21573_().m_26573_();
            commander.m_6710_(null);
            commander.m_21557_(true);
            commander.m_20242_(true);
            commander.f_19794_ = true;
            commander.m_20256_(Vec3.f_82478_);
            face(firstLivingTarget());
            level.m_8767_(ParticleTypes.f_123759_,
                    commander.m_20185_(), commander.m_20186_() + 0.3D, commander.m_20189_(), 12, 0.35D, 0.12D, 0.35D, 0.04D);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 0.85F, 0.72F);
        }

        /** 全流程跟随释放者死后同步终止。 */
        private boolean tick() {
            // These three checks end the cast as soon as the commander can no longer act in this
            // level; onServerTick then runs finish.
            if (!commander.m_6084_() || commander.m_213877_() || commander.m_9236_() != level) {
                return false;
            }
            tick++;
            // Ticks 1–12 run the backstep. Ticks 13–47 keep the commander facing the first live
            // target and run the aim cues.
            if (tick <= BACKSTEP_TICKS) {
                tickBackstep();
            } else if (tick < VOLLEY_HIT_TICK) {
                face(firstLivingTarget());
                showAimCharge();
            }
            if (tick == VOLLEY_HIT_TICK) {
                fireVolley();
            }
            // After the volley, an empty marked list leaves nothing to dash at, so the cast ends
            // here; finish(false) still sends him home.
            if (tick > VOLLEY_HIT_TICK && markedTargets.isEmpty()) {
                return false;
            }
            if (tick == VOLLEY_HIT_TICK + 6) {
                beginBlinkSequence();
            }
            // Dashes fire only while no return is scheduled. If no live target is left, the return
            // is set for this same tick, so the check below runs it at once.
            if (returnTick < 0 && tick == nextDash) {
                LivingEntity target = nextLivingMarkedTarget();
                if (target == null) {
                    returnTick = tick;
                } else {
                    int dashTicks = FoxHuntTimeline.dashTicks(cuts);
                    performBlinkStrike(target, dashTicks);
                    // After the last marked entry, the return waits for the dash to end: a 4-tick
                    // dash at tick 59 would return on 64. Dead entries after the current one are
                    // not skipped here; the next scheduled dash finds none and schedules the
                    // return then.
                    if (targetIndex >= markedTargets.size()) {
                        returnTick = tick + dashTicks + 1;
                    } else {
                        // performBlinkStrike has already incremented cuts, so cuts - 1 is the
                        // index of the cut just made.
                        nextDash = tick + FoxHuntTimeline.gap(cuts - 1);
                    }
                }
            }
            if (returnTick >= 0 && tick == returnTick) {
                returnToOrigin();
            }
            if (tick == burstTick) {
                burstCuts();
                return false;
            }
            // The cast stays alive while no return is scheduled, and otherwise for at most 20
            // ticks past it (7 + 9 + 4). That outlasts the burst at returnTick + 16, which
            // normally ends the cast first.
            return returnTick < 0 || tick < returnTick + 7 + 9 + 4;
        }

        private void tickBackstep() {
            // progress runs from 1/12 up to 12/12, for example 0.5 on tick 6.
            // vaultHeight(progress) is added to the height of the interpolated point, which lifts
            // the path into an arc.
            double progress = Math.min(1.0D, tick / (double)BACKSTEP_TICKS);
            Vec3 position = origin.m_165921_(backstepEnd, progress);
            double arc = FoxHuntTimeline.vaultHeight(progress);
            commander.m_7678_(position.f_82479_, position.f_82480_ + arc, position.f_82481_, commander.m_146908_(), 0.0F);
            face(firstLivingTarget());
            commander.f_19864_ = true;
            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123796_,
                        commander.m_20185_(), commander.m_20186_() + 0.12D, commander.m_20189_(), 4, 0.25D, 0.08D, 0.25D, 0.02D);
            }
            if (tick == BACKSTEP_TICKS) {
                beginAiming();
            }
        }

        private void beginAiming() {
            // Snaps exactly onto backstepEnd without the arc offset, so aiming starts from the
            // same spot that findBackstepEnd checked.
            commander.m_7678_(backstepEnd.f_82479_, backstepEnd.f_82480_, backstepEnd.f_82481_, commander.m_146908_(), 0.0F);
            commander.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
            commander.m_21561_(true);
            commander.m_6672_(InteractionHand.MAIN_HAND);
            face(firstLivingTarget());
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_12053_,
                    SoundSource.HOSTILE, 1.1F, 1.45F);
            // Only targets still alive at this point are aimed at; the volley re-checks them on
            // its own 36 ticks later.
            List<LivingEntity> targets = new ArrayList<>();
            for (UUID uuid : selectedTargets) {
                LivingEntity target = resolveLiving(uuid);
                if (target != null && target.m_6084_()) {
                    targets.add(target);
                }
            }
            FoxHunt.aim(commander, targets, AIM_TICKS, false);
        }

        private void fireVolley() {
            commander.m_5810_();
            Vec3 start = commander.m_146892_();
            List<Integer> ids = new ArrayList<>();
            List<Vec3> targets = new ArrayList<>();
            // Each selected target still alive at tick 48 is hit for 5 then 3, scheduled for an
            // ambush and marked. Dead ones are left out of the volley and of every dash after it.
            for (UUID uuid : selectedTargets) {
                LivingEntity target = resolveLiving(uuid);
                if (target != null && target.m_6084_()) {
                    ids.add(target.m_19879_());
                    // Aims at 55% of the target's height above its position.
                    targets.add(target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D));
                    dealSplitDamage(target, 5.0F, 3.0F);
                    SpiritFoxBowHandler.scheduleAmbush(commander, target);
                    markedTargets.add(uuid);
                }
            }
            FoxHunt.volley(commander, start, ids.stream().mapToInt(Integer::intValue).toArray(), targets);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11687_,
                    SoundSource.HOSTILE, 1.5F, 1.3F);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11847_,
                    SoundSource.HOSTILE, 1.0F, 1.55F);
        }

        /**
         * Tick 54: clears the flag that beginAiming set, swaps the main-hand item for the dashes
         * and starts FoxHunt.vanish, five ticks before the first dash at 59.
         */
        private void beginBlinkSequence() {
            commander.m_5810_();
            commander.m_21561_(false);
            commander.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            FoxHunt.vanish(commander);
        }

        /**
         * Advances the cursor past entries that no longer resolve or are dead. The cursor also
         * moves past the target it returns, so that target is never chosen again.
         */
        private LivingEntity nextLivingMarkedTarget() {
            while (targetIndex < markedTargets.size()) {
                LivingEntity target = resolveLiving(markedTargets.get(targetIndex++));
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        private void performBlinkStrike(LivingEntity target, int dashTicks) {
            Vec3 startPosition = commander.m_20182_();
            // Takes the horizontal direction from the commander to the target. If the two nearly
            // overlap (squared length under 0.01), +x is used so the direction always has a
            // length.
            Vec3 outward = target.m_20182_().m_82546_(startPosition).m_82542_(1.0D, 0.0D, 1.0D);
            if (outward.m_82556_() < 0.01D) {
                outward = new Vec3(1.0D, 0.0D, 0.0D);
            }
            // The end point lies 1.15 blocks beyond the target. Example: a commander at (0,0,0)
            // and a target at (4,0,0) give an end of (5.15,0,0), a distance of 5.15 and a pass
            // fraction of 4 / 5.15 ≈ 0.78 for passDelay.
            Vec3 end = target.m_20182_().m_82549_(outward.m_82541_().m_82490_(1.15D));
            // distance is floored at 0.01 so the pass fraction below never divides by zero.
            double distance = Math.max(0.01D, startPosition.m_82554_(end));
            FoxHunt.dash(commander, startPosition, end, dashTicks, false);
            // cuts++ hands the current index to FoxHunt.cut and then counts this dash.
            FoxHunt.cut(commander, target, cuts++, FoxHuntTimeline.passDelay(
                    startPosition.m_82554_(target.m_20182_()) / distance, dashTicks));
            cutTargets.add(target.m_20148_());
            // The commander is moved to the end point at once, facing along the dash.
            commander.m_7678_(end.f_82479_, end.f_82480_, end.f_82481_, yawToward(startPosition, end), 0.0F);
            commander.f_19864_ = true;
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 0.9F, 1.5F + level.m_213780_().m_188501_() * 0.2F);
        }

        private void burstCuts() {
            // Runs on burstTick. Each struck target that is still alive takes 10 then 3 through
            // dealSplitDamage, plus splash damage on its neighbours.
            for (UUID uuid : cutTargets) {
                LivingEntity target = resolveLiving(uuid);
                if (target != null && target.m_6084_()) {
                    dealSplitDamage(target, 10.0F, 3.0F);
                    dealBlinkSplashDamage(target);
                    spawnBladeFlash(target);
                }
            }
        }

        private void returnToOrigin() {
            // The guard is needed because both tick() and finish can call this method; only the
            // first call acts.
            if (returned) {
                return;
            }
            returned = true;
            FoxHunt.back(commander, commander.m_20182_(), origin, 7);
            FoxHunt.sheathe(commander, 16);
            sheathed = true;
            // The burst lands 16 ticks after the return starts, after the 7-tick move back.
            burstTick = tick + 7 + 9;
            // The commander's position is set to origin with the starting yaw in this same call.
            commander.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, originYaw, 0.0F);
            commander.f_19864_ = true;
            level.m_5594_(null, BlockPos.m_274446_(origin), SoundEvents.f_11953_,
                    SoundSource.HOSTILE, 0.9F, 1.1F);
        }

        private void dealSplitDamage(LivingEntity target, float trueDamage, float magicDamage) {
            // Both hits are skipped when DoriaSanctuaryRules forbids the pairing of the
            // responsible entity, the commander and the target.
            Entity responsible = DoriaSanctuaryRules.responsibleEntity(commander);
            if (!DoriaSanctuaryRules.checkEntities(responsible, commander, target).allowed()) {
                return;
            }
            target.f_19802_ = 0;
            boolean damaged = target.m_6469_(commander.m_269291_().m_269333_(commander), trueDamage);
            // The second hit follows only if the target passes m_6084_ after the first. damaged is
            // true if either hit landed, and a surviving mob then has the commander passed to
            // m_6710_.
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                damaged |= target.m_6469_(commander.m_269291_().m_269425_(), magicDamage);
            }
            if (damaged && target instanceof Mob mob && target.m_6084_()) {
                mob.m_6710_(commander);
            }
        }

        private void dealBlinkSplashDamage(LivingEntity mainTarget) {
            // The splash box is the main target's box grown by 1 block each way. The main target
            // is excluded because it is hit separately.
            AABB splashArea = mainTarget.m_20191_().m_82400_(BLINK_SPLASH_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, splashArea,
                    entity -> entity != mainTarget
                            && entity.m_6084_()
                            && LegionRelations.canTarget(commander, entity))) {
                Entity responsible = DoriaSanctuaryRules.responsibleEntity(commander);
                // The sanctuary rule is checked for each neighbour, so one protected entity does
                // not block the rest.
                if (!DoriaSanctuaryRules.checkEntities(responsible, commander, target).allowed()) {
                    continue;
                }
                target.f_19802_ = 0;
                // A hit that does not land skips both the retargeting and the particles.
                if (!target.m_6469_(commander.m_269291_().m_269333_(commander), BLINK_SPLASH_DAMAGE)) {
                    continue;
                }
                if (target instanceof Mob mob && target.m_6084_()) {
                    mob.m_6710_(commander);
                }
                level.m_8767_(ParticleTypes.f_123797_,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                        5, 0.25D, 0.3D, 0.25D, 0.08D);
            }
        }

        private void showAimCharge() {
            // aimTick runs from 1 to 35 here. The sound plays at 18 (tick 30) and FoxHunt.lock
            // runs at 30 (tick 42), six ticks before the volley.
            int aimTick = tick - BACKSTEP_TICKS;
            if (aimTick == AIM_TICKS / 2) {
                level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11871_,
                        SoundSource.HOSTILE, 0.8F, 0.72F);
            }
            if (aimTick == 30) {
                FoxHunt.lock(commander);
            }
        }

        private void spawnBladeFlash(LivingEntity target) {
            double y = target.m_20186_() + target.m_20206_() * 0.55D;
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), y, target.m_20189_(),
                    8, 0.4D, 0.45D, 0.4D, 0.12D);
        }

        private void face(LivingEntity target) {
            // Null means no live target, and the current facing is left unchanged.
            if (target == null) {
                return;
            }
            float yaw = yawToward(commander.m_20182_(), target.m_20182_());
            commander.m_146922_(yaw);
            commander.f_20883_ = yaw;
            commander.f_20885_ = yaw;
            commander.m_146926_(0.0F);
        }

        /**
         * Re-evaluated on every call, so when the first target dies, facing moves to the next live
         * one in priority order.
         */
        private LivingEntity firstLivingTarget() {
            for (UUID uuid : selectedTargets) {
                LivingEntity target = resolveLiving(uuid);
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        /**
         * Looks the UUID up in the cast's own level; anything missing or not a LivingEntity gives
         * null.
         */
        private LivingEntity resolveLiving(UUID uuid) {
            return level.m_8791_(uuid) instanceof LivingEntity living ? living : null;
        }

        /**
         * Searches the direction away from the primary target for the farthest usable backstep
         * spot.
         */
        private Vec3 findBackstepEnd(LivingEntity primaryTarget) {
            Vec3 direction = origin.m_82546_(primaryTarget.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            // Fallbacks: the reversed horizontal look vector when the commander stands on the
            // target, and then +z.
            if (direction.m_82556_() < 0.01D) {
                direction = commander.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
            }
            if (direction.m_82556_() < 0.01D) {
                direction = new Vec3(0.0D, 0.0D, 1.0D);
            }
            Vec3 horizontal = direction.m_82541_();
            Vec3 best = origin;
            // Tries 0.5 to 4.0 blocks in 0.5 steps and stops at the first candidate whose block
            // below fails m_60804_ or whose shifted box fails m_45756_. For example, if 2.5 fails
            // the result is 2.0 blocks back, and if 0.5 fails it is origin itself.
            for (double distance = 0.5D; distance <= 4.0D; distance += 0.5D) {
                Vec3 candidate = origin.m_82549_(horizontal.m_82490_(distance));
                Vec3 move = candidate.m_82546_(origin);
                BlockPos feet = BlockPos.m_274446_(candidate);
                if (!level.m_8055_(feet.m_7495_()).m_60804_(level, feet.m_7495_())
                        || !level.m_45756_(commander,
                        commander.m_20191_().m_82386_(move.f_82479_, 0.0D, move.f_82481_))) {
                    break;
                }
                best = candidate;
            }
            return best;
        }

        private static float yawToward(Vec3 from, Vec3 to) {
            Vec3 delta = to.m_82546_(from);
            // The yaw comes from the m_14136_ result for (dz, dx), multiplied by 180/π to give
            // degrees, minus 90.
            return (float)(Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        }

        private void finish(boolean serverStoppedOrImmediate) {
            // A removed commander is left alone, and none of his state is restored.
            if (commander.m_213877_()) {
                return;
            }
            // Normal endings send him home first. Server stops and chunk unloads (true) restore
            // him where he stands, with no animation.
            if (!returned && !serverStoppedOrImmediate) {
                returnToOrigin();
            }
            if (!serverStoppedOrImmediate && !sheathed) {
                FoxHunt.sheathe(commander, 5);
            }
            // This part runs for both kinds of ending: each value captured in the constructor is
            // written back and motion is zeroed.
            commander.m_5810_();
            commander.m_21008_(InteractionHand.MAIN_HAND, originalWeapon.m_41777_());
            commander.m_21561_(originalAggressive);
            commander.m_21557_(originalNoAi);
            commander.m_20331_(originalInvulnerable);
            commander.m_20242_(originalNoGravity);
            commander.f_19794_ = originalNoPhysics;
            commander.m_20256_(Vec3.f_82478_);
            if (originalTarget != null && originalTarget.m_6084_()) {
                commander.m_6710_(originalTarget);
            }
            commander.f_19864_ = true;
        }
    }
}
