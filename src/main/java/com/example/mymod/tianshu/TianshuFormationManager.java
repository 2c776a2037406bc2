/*
 * Runs a timed formation of flying swords, on the server only, for a player who holds one specific
 * weapon instance, and drives it from the player tick event. start records a FormationCast under
 * the player's UUID and registers a flight source and an action lock. Each tick, tickCast either
 * guards or attacks. In guard mode it intercepts projectiles, and onGuardedHurt scales down melee
 * hits. In attack mode it locks a target from the player's aim, sends swords on delayed dashes and
 * executes targets at low health. A normal end passes through an outro before completeClose tears
 * things down, and completeClose may grant one fall immunity and a short damage aura. Two static
 * maps hold the state that the tick, the event handlers and the public queries share, and death,
 * logout, dimension change and server stop clear it.
 */
package com.example.mymod.tianshu;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every member is static and all state is keyed by player UUID, so the class is only a holder for
 * Forge bus handlers and helpers.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuFormationManager {
    /**
     * A target is executed once its effective health falls below this fraction of its reference
     * max health. For example, a reference max of 20 gives a threshold of 1.0.
     */
    public static final float EXECUTION_HEALTH_FRACTION = 0.05F;
    /**
     * A target whose reference max health is at least this value gets the grand execution, which
     * strikes 26 ticks after the trigger. Any other target gets the quick one.
     */
    public static final float GRAND_EXECUTION_MAX_HEALTH = 100.0F;
    public static final int GRAND_ASSEMBLE_TICKS = 14;
    public static final int GRAND_STRIKE_TICK = 24;
    public static final int GRAND_PIERCE_TICKS = 2;
    public static final int GRAND_TOTAL_TICKS = 40;
    /**
     * Ticks between triggering a quick execution and its strike.
     */
    private static final long QUICK_EXECUTION_DELAY = 10L;
    /**
     * Length of the active formation in game ticks, counted from start until the outro begins.
     */
    private static final long FORMATION_DURATION = 600L;
    /**
     * The outro lasts this long. completeClose then runs with finished set to true.
     */
    private static final long FORMATION_OUTRO_DURATION = 42L;
    /**
     * Lock and target range in blocks. Callers compare it as a squared distance (4096) against
     * squared distances.
     */
    private static final double LOCK_RANGE = 64.0D;
    /**
     * Cone half-angle of 4.5 degrees for acquiring a new target. The wider 12-degree cone below
     * keeps an existing lock, so small aim wobble does not drop it.
     */
    private static final double ACQUIRE_LOCK_COS = Math.cos(Math.toRadians(4.5D));
    private static final double RETAIN_LOCK_COS = Math.cos(Math.toRadians(12.0D));
    /**
     * A different candidate must be seen on this many consecutive lock updates before it replaces
     * an existing lock.
     */
    private static final int SWITCH_CONFIRM_TICKS = 5;
    /**
     * An existing lock survives this many ticks with no aimed candidate before it is dropped.
     */
    private static final int FOCUS_GRACE_TICKS = 8;
    /**
     * Dash damage lands this many ticks after the dash visual is sent.
     */
    private static final long DASH_IMPACT_DELAY = 5L;
    /**
     * After a finished formation, the aura pulses every 5 ticks for POST_DAMAGE each. Over its 200
     * ticks that is 40 pulses, or 70 nominal damage per target.
     */
    private static final long POST_DAMAGE_INTERVAL = 5L;
    private static final float POST_DAMAGE = 1.75F;
    /**
     * The player's bounding box is inflated by this many blocks when scanning for projectiles to
     * intercept.
     */
    private static final double GUARD_RADIUS = 2.5D;
    /**
     * Each sword can block at most once per this many ticks, so n swords give at most n blocks per
     * 25 ticks.
     */
    private static final long GUARD_SWORD_COOLDOWN = 25L;
    /**
     * A guarded melee hit keeps this share of its damage. For example, 8 becomes 2.
     */
    private static final float GUARDED_DAMAGE_RETAINED = 0.25F;
    /**
     * Persistent-data flag that grants one cancelled fall. completeClose sets it, and onFall or
     * clear removes it.
     */
    private static final String FALL_IMMUNITY_KEY = "fantasyweapons:tianshu_fall_immunity";
    /**
     * Active casts by player UUID. An entry stays here through the outro, where ending is true,
     * and completeClose alone removes it.
     */
    private static final Map<UUID, FormationCast> CASTS = new HashMap<>();
    /**
     * Running post-formation auras by player UUID. An entry is independent of CASTS and outlives
     * the cast that created it.
     */
    private static final Map<UUID, PostFormation> POST_FORMATIONS = new HashMap<>();

    private TianshuFormationManager() {
    }

    /**
     * Returns true during the outro as well, because the cast entry is only removed by
     * completeClose.
     */
    public static boolean isActive(ServerPlayer player) {
        return CASTS.containsKey(player.m_20148_());
    }

    /**
     * Guarding counts only while the cast is not ending. beginOutro also clears the flag itself.
     */
    public static boolean isGuarding(ServerPlayer player) {
        var cast = CASTS.get(player.m_20148_());
        return cast != null && !cast.ending && cast.guarding;
    }

    /**
     * Clients echo this id in submitCandidate, and a packet carrying a different id is ignored.
     * Returns null when no cast exists.
     */
    public static UUID castId(ServerPlayer player) {
        var cast = CASTS.get(player.m_20148_());
        return cast == null ? null : cast.id;
    }

    /**
     * Resolves the stored UUID in the player's level without re-running validTarget. The entity
     * returned can therefore be out of range until the next tick clears it.
     */
    public static LivingEntity confirmedTarget(ServerPlayer player) {
        var cast = CASTS.get(player.m_20148_());
        return cast == null ? null : resolveTarget(player, cast.confirmedTarget);
    }

    /**
     * Builds the state used for client sync. With no cast it returns inactive values with a target
     * id of -1. During the outro the target is reported as null and the remaining time as 0.
     */
    public static FormationSnapshot snapshot(ServerPlayer player) {
        var cast = CASTS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        if (cast == null) {
            return new FormationSnapshot(false, false, null, 0, -1, 0, false);
        }
        // During the outro the target is hidden even though confirmedTarget is also cleared there.
        // This keeps the report consistent if the field were set again.
        LivingEntity target = cast.ending ? null : resolveTarget(player, cast.confirmedTarget);
        return new FormationSnapshot(
                true,
                cast.guarding && !cast.ending,
                cast.id,
                cast.swordCount,
                target == null ? -1 : target.m_19879_(),
                cast.ending ? 0 : (int) Math.max(0L, cast.endsAt - now),
                POST_FORMATIONS.containsKey(player.m_20148_())
        );
    }

    public static boolean isPostFormationActive(ServerPlayer player) {
        return POST_FORMATIONS.containsKey(player.m_20148_());
    }

    /**
     * Does nothing when there is no cast, the cast is ending, or the mode already matches.
     * Otherwise it toggles the mode and wipes every lock and execution field, so the attack never
     * resumes an old target.
     */
    public static void setGuarding(ServerPlayer player, boolean guarding) {
        var cast = CASTS.get(player.m_20148_());
        if (cast == null || cast.ending || cast.guarding == guarding) {
            return;
        }
        cast.guarding = guarding;
        long now = player.m_9236_().m_46467_();
        cast.confirmedTarget = null;
        cast.candidateTarget = null;
        cast.submittedCandidate = null;
        cast.executionTarget = null;
        cast.focusLostAt = 0L;
        cast.candidateTicks = 0;
        // 防御与进攻互斥：切换时清理剑雨状态，保留 cast 以继续护身。
        for (var sword : cast.swords) {
            sword.pendingDash = null;
            sword.streakTarget = null;
            sword.phase = SwordPhase.STANDBY_RING;
            // On return to attack mode the attacks are staggered. Sword i next fires at now + 9 +
            // 3i, so sword 2 fires 15 ticks later.
            if (!guarding) {
                sword.nextAttackAt = now + 9L + sword.index * 3L;
            }
        }
        // Different sound volume and pitch signal entering or leaving the guard.
        player.m_9236_().m_5594_(null, player.m_20183_(),
                guarding ? SoundEvents.f_11739_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, guarding ? 0.46F : 0.3F, guarding ? 1.36F : 1.72F);
        // The guard flag is part of the snapshot, so the change is pushed to the client.
        TianshuSyncService.sendIfNeeded(player, false);
    }

    /**
     * Refuses when a cast already exists (the outro included), when weaponId is null, when the
     * action lock cannot start, or when the main hand does not hold that exact weapon instance.
     * Returns true only after all registration is done.
     */
    public static boolean start(ServerPlayer player, UUID weaponId) {
        if (isActive(player) || weaponId == null || !ActionLockManager.canStart(player, ActionLockIds.TIANSHU_FORMATION)) {
            return false;
        }
        ItemStack stack = heldFormationSword(player, weaponId);
        if (stack.m_41619_()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // The sword count comes from the guardian maximum at start and stays fixed for the cast.
        // lockedSlot records the currently selected hotbar slot for the action lock.
        FormationCast cast = new FormationCast(UUID.randomUUID(), weaponId,
                player.m_9236_().m_46472_().m_135782_().toString(), now,
                now + FORMATION_DURATION, player.m_150109_().f_35977_,
                TianshuGuardianService.maximum(player));
        // First attacks are staggered at now + 12 + 4i. Three swords first fire at 12, 16 and 20
        // ticks.
        for (int i = 0; i < cast.swordCount; i++) {
            cast.swords.add(new FormationSword(i, now + 12L + i * 4L));
        }
        CASTS.put(player.m_20148_(), cast);
        TrainingGroundManager.recordCast(player, "tianshu.formation");
        // A player who is already flying or is airborne is forced into flight. A player on the
        // ground only gains the ability to fly.
        boolean forceFlight = player.m_150110_().f_35935_ || !player.m_20096_();
        FlightSourceManager.register(player, formationFlightSource(cast.id, forceFlight));
        ActionLockManager.register(player, formationActionLock(cast));
        // Reconcile runs after both registrations, so flight state reflects the new source at
        // once.
        FlightSourceManager.reconcile(player);
        // Attunement 1 refills the guardians as the formation opens. Attunement 6 does the same on
        // close.
        if (TianshuItemData.hasAttunement(player, 1)) {
            TianshuGuardianService.refill(player);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.TIANSHU_FORMATION_START_SOUND.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_START, player.m_20191_().m_82399_(),
                new Vec3(0.0D, 1.0D, 0.0D), 4.0F, -1, player.m_217043_().m_188505_()), player);
        return true;
    }

    /**
     * Takes the client's aim report. It is ignored unless the cast is live and attacking, the cast
     * id matches, the client tick is strictly newer than the last one accepted, and both angles
     * are finite. The server re-checks every claim before storing a candidate.
     */
    public static void submitCandidate(ServerPlayer player, UUID castId, int entityId, UUID targetId,
                                       long lastClientTick, float aimYaw, float aimPitch) {
        var cast = CASTS.get(player.m_20148_());
        if (cast == null || cast.ending || cast.guarding || castId == null || !cast.id.equals(castId)
                || lastClientTick <= cast.lastClientTick
                || !Float.isFinite(aimYaw) || !Float.isFinite(aimPitch)) {
            return;
        }
        // The tick and the time of arrival are stored before the entity checks, so a rejected
        // candidate still advances the ordering. It also makes updateLock trust the submission
        // (here, none) for 4 ticks instead of scanning.
        cast.lastClientTick = lastClientTick;
        cast.lastCandidatePacketAt = player.m_9236_().m_46467_();
        // A negative entity id means the client aims at nothing, which clears the submitted
        // candidate.
        if (entityId < 0) {
            cast.submittedCandidate = null;
            return;
        }
        Entity entity = player.m_284548_().m_6815_(entityId);
        // The entity already locked is tested with the wider retain tolerance, so the client's
        // report does not break an existing lock through small aim differences.
        var confirmed = entity instanceof LivingEntity living && living.m_20148_().equals(cast.confirmedTarget);
        // The network id and the UUID must both refer to the same entity, which guards against
        // reused ids.
        if (entity instanceof LivingEntity living && living.m_20148_().equals(targetId)
                && validTarget(player, living) && isAimCandidate(player, living, confirmed)) {
            cast.submittedCandidate = living.m_20148_();
        } else {
            cast.submittedCandidate = null;
        }
    }

    /**
     * Plays the outro only when one is requested and the player is alive. Otherwise it tears down
     * at once with finished false, so there is no fall immunity and no aura.
     */
    public static void close(ServerPlayer player, boolean outro) {
        var cast = CASTS.get(player.m_20148_());
        if (cast == null) {
            return;
        }
        if (outro && player.m_6084_()) {
            beginOutro(player, cast);
            return;
        }
        completeClose(player, cast, false);
    }

    /**
     * Does nothing on a second call. It switches the cast into ending mode, sends every sword into
     * RETURN and drops the action lock. The flight source stays until completeClose, so the player
     * is not dropped mid-air during the outro.
     */
    private static void beginOutro(ServerPlayer player, FormationCast cast) {
        if (cast.ending) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        cast.ending = true;
        cast.guarding = false;
        cast.outroEndsAt = now + FORMATION_OUTRO_DURATION;
        cast.confirmedTarget = null;
        cast.candidateTarget = null;
        cast.submittedCandidate = null;
        cast.executionTarget = null;
        cast.swords.forEach(sword -> {
            sword.phase = SwordPhase.RETURN;
            sword.pendingDash = null;
        });
        // 退场期间解除动作锁。
        ActionLockManager.remove(player, ActionLockIds.TIANSHU_FORMATION);
        player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.TIANSHU_FORMATION_END_SOUND.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_END, player.m_20191_().m_82399_(),
                new Vec3(0.0D, 1.0D, 0.0D), 2.1F, -1, player.m_217043_().m_188505_()), player);
    }

    /**
     * The two-argument remove succeeds only if this exact cast is still mapped, so the teardown
     * runs once and a stale call after a newer cast started does nothing. finished is true only
     * when the outro completes in tickCast.
     */
    private static void completeClose(ServerPlayer player, FormationCast cast, boolean finished) {
        if (!CASTS.remove(player.m_20148_(), cast)) {
            return;
        }
        ActionLockManager.remove(player, ActionLockIds.TIANSHU_FORMATION);
        FlightSourceManager.remove(player, FlightSourceIds.TIANSHU_FORMATION);
        FlightSourceManager.reconcile(player);
        // 正常结束时清零下落距离，并记下一次坠落免疫。
        if (finished && player.m_6084_()) {
            player.f_19789_ = 0.0F;
            // 真正取消在 LivingFallEvent 中完成。
            player.getPersistentData().m_128379_(FALL_IMMUNITY_KEY, true);
        }
        // Attunement 6 refills the guardians on every close. Only a finished close with the player
        // alive also starts a 200-tick aura in the current dimension.
        if (TianshuItemData.hasAttunement(player, 6)) {
            TianshuGuardianService.refill(player);
            if (finished && player.m_6084_()) {
                long now = player.m_9236_().m_46467_();
                POST_FORMATIONS.put(player.m_20148_(), new PostFormation(UUID.randomUUID(), now,
                        now + 200L, player.m_9236_().m_46472_().m_135782_().toString()));
                player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.TIANSHU_POST_FORMATION_SOUND.get(),
                        SoundSource.PLAYERS, 0.82F, 1.0F);
                TrainingGroundManager.recordCast(player, "tianshu.exorcising_formation");
            }
        }
        // Only interrupted closes play the break sound. Finished ones already played the end sound
        // in beginOutro.
        if (!finished) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.55F, 0.8F);
        }
    }

    /**
     * The cast and the aura tick independently, so an aura keeps running after its cast is gone.
     */
    private static void tick(ServerPlayer player) {
        var cast = CASTS.get(player.m_20148_());
        if (cast != null) {
            tickCast(player, cast);
        }
        var post = POST_FORMATIONS.get(player.m_20148_());
        if (post != null) {
            tickPostFormation(player, post);
        }
    }

    /**
     * Steps run in a fixed order: liveness and dimension, outro wait, weapon still held, duration,
     * guard mode, then the attack logic. A failure in the early checks closes at once without an
     * outro.
     */
    private static void tickCast(ServerPlayer player, FormationCast cast) {
        long now = player.m_9236_().m_46467_();
        boolean alive = player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().m_135782_().toString().equals(cast.dimension);
        if (!alive) {
            close(player, false);
            return;
        }
        // While ending, only the outro timer is checked. Targeting and dashes stop.
        if (cast.ending) {
            if (now >= cast.outroEndsAt) {
                completeClose(player, cast, true);
            }
            return;
        }
        // Switching away from the bound weapon ends the formation immediately, with no outro.
        if (heldFormationSword(player, cast.weaponId).m_41619_()) {
            close(player, false);
            return;
        }
        // Reaching the full duration triggers the outro, not an instant close.
        if (now >= cast.endsAt) {
            beginOutro(player, cast);
            return;
        }
        // Guard mode only intercepts threats, and it keeps the lock fields empty every tick so
        // nothing is pending on return.
        if (cast.guarding) {
            interceptGuardThreats(player, cast);
            cast.confirmedTarget = null;
            cast.candidateTarget = null;
            cast.executionTarget = null;
            return;
        }

        // Dashes already launched land before the lock updates, so their damage is resolved
        // against the target recorded at launch.
        resolveDueDashes(player, cast, now);
        updateLock(player, cast, now);
        LivingEntity target = resolveTarget(player, cast.confirmedTarget);
        // Drops a lock whose entity left the range, changed level or became unharmable.
        if (!validTarget(player, target)) {
            cast.confirmedTarget = null;
            target = null;
        }

        // Training dummies report health through the training manager, so the threshold matches
        // what the dummy displays. Having no target gives 0, but the trigger below also requires a
        // target.
        float health = target instanceof TrainingDummyEntity dummy
                ? TrainingGroundManager.healthFor(dummy, target.m_21223_())
                : target == null ? 0.0F : target.m_21223_();
        // add returns false for a UUID already tried, so each target gets at most one execution
        // attempt per cast, even if that attempt failed. Example: a reference max of 200 gives a
        // threshold of 10 and a grand execution due 26 ticks later.
        if (target != null && health < TrainingGroundManager.referenceMaxHealth(target)
                * EXECUTION_HEALTH_FRACTION && cast.executionAttempted.add(target.m_20148_())) {
            cast.executionTarget = target.m_20148_();
            cast.grandExecution = TrainingGroundManager.referenceMaxHealth(target)
                    >= GRAND_EXECUTION_MAX_HEALTH;
            cast.executionAt = now + (cast.grandExecution ? 26L : QUICK_EXECUTION_DELAY);
            // All swords gather for the execution, and any dash not yet landed is dropped without
            // damage.
            cast.swords.forEach(sword -> {
                sword.phase = SwordPhase.EXECUTION_ASSEMBLE;
                sword.pendingDash = null;
            });
            if (cast.grandExecution) {
                ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                        TianshuVisualPacket.Visual.EXECUTION_BEGIN,
                        target.m_20191_().m_82399_(), new Vec3(0.0D, 1.0D, 0.0D),
                        cast.swordCount, target.m_19879_(),
                        player.m_217043_().m_188505_()), player);
            }
        }
        // After the strike, grand executions hold the swords for 14 more recovery ticks, and quick
        // ones resume at once.
        if (cast.executionTarget != null && now >= cast.executionAt) {
            execute(player, cast);
            cast.executionTarget = null;
            cast.executionRecoverAt = cast.grandExecution ? now + 14L : now;
        }
        // In effect the swords act only when no execution is pending and the recovery time has
        // passed.
        if (cast.executionTarget != null || now >= cast.executionRecoverAt) {
            if (cast.executionTarget == null) {
                for (FormationSword sword : cast.swords) {
                    // With no target, every sword returns to the ring and is rescheduled at now +
                    // 5 + 3i, so the next target is attacked in staggered order.
                    if (target == null) {
                        sword.phase = SwordPhase.STANDBY_RING;
                        sword.streakTarget = null;
                        sword.nextAttackAt = now + 5L + sword.index * 3L;
                        continue;
                    }
                    // BRAKE lasts until phaseUntil, 4 ticks after a dash, and then the sword
                    // returns to ORBIT.
                    if (sword.phase == SwordPhase.BRAKE && now >= sword.phaseUntil) {
                        sword.phase = SwordPhase.ORBIT;
                    }
                    // Eight ticks before its attack a sword enters AIM and sends one prepare
                    // visual. Leaving ORBIT or STANDBY_RING stops the visual from repeating.
                    if ((sword.phase == SwordPhase.ORBIT || sword.phase == SwordPhase.STANDBY_RING)
                            && now >= sword.nextAttackAt - 8L) {
                        sword.phase = SwordPhase.AIM;
                        Vec3 pos = target.m_20191_().m_82399_();
                        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                                TianshuVisualPacket.Visual.FORMATION_PREPARE, pos,
                                new Vec3(0.0D, 1.0D, 0.0D), 0.0F, target.m_19879_(), sword.index,
                                player.m_217043_().m_188505_()), player);
                    }
                    if (now >= sword.nextAttackAt) {
                        dash(player, cast, sword, target, now);
                    }
                }
            }
        }
    }

    /**
     * Picks the aimed entity and applies hysteresis. With no lock the first candidate locks at
     * once. A matching candidate refreshes the lock. A different candidate must persist
     * SWITCH_CONFIRM_TICKS updates. With no candidate for FOCUS_GRACE_TICKS the lock is dropped.
     */
    private static void updateLock(ServerPlayer player, FormationCast cast, long now) {
        LivingEntity current = resolveTarget(player, cast.confirmedTarget);
        boolean currentAimed = validTarget(player, current) && isAimCandidate(player, current, true);
        // A client submission less than 4 ticks old takes precedence. Otherwise the server runs
        // its own gaze scan.
        LivingEntity aimed = now - cast.lastCandidatePacketAt <= 4L
                ? resolveTarget(player, cast.submittedCandidate)
                : gazeCandidate(player);
        // When the aimed entity is the current lock it is tested with the wider retain tolerance.
        boolean staticMatch = aimed != null && aimed == current;
        if (!validTarget(player, aimed) || aimed != null && !isAimCandidate(player, aimed, staticMatch)) {
            aimed = null;
        }
        // If nothing new qualifies but the current lock is still within the retain tolerance, it
        // is kept as the candidate.
        if (aimed == null && currentAimed) {
            aimed = current;
        }
        // A new candidate wins only when it sits at least 1 degree closer to the crosshair. With
        // the lock at 3.0 degrees and a new entity at 2.5, the difference of 0.5 keeps the current
        // lock.
        if (aimed != null && current != null && aimed != current && currentAimed
                && angularError(player, current) - angularError(player, aimed) < Math.toRadians(1.0D)) {
            aimed = current;
        }
        UUID candidateId = aimed == null ? null : aimed.m_20148_();

        // The first lock needs no confirmation. candidateTicks is preset to the threshold.
        if (cast.confirmedTarget == null && candidateId != null) {
            cast.confirmedTarget = candidateId;
            cast.candidateTarget = candidateId;
            cast.candidateTicks = SWITCH_CONFIRM_TICKS;
            cast.focusLostAt = 0L;
            TianshuSyncService.sendIfNeeded(player, false);
            return;
        }
        if (candidateId != null && candidateId.equals(cast.confirmedTarget)) {
            cast.candidateTarget = candidateId;
            cast.candidateTicks = 0;
            cast.focusLostAt = 0L;
            return;
        }
        // Consecutive sightings of the same candidate count up. Any change restarts at 1, or at 0
        // for no candidate. A new entity seen on five updates in a row replaces the lock on the
        // fifth.
        if (candidateId != null && candidateId.equals(cast.candidateTarget)) {
            cast.candidateTicks++;
        } else {
            cast.candidateTarget = candidateId;
            cast.candidateTicks = candidateId == null ? 0 : 1;
        }
        if (cast.confirmedTarget != null && candidateId != null
                && cast.candidateTicks >= SWITCH_CONFIRM_TICKS) {
            cast.confirmedTarget = candidateId;
            cast.focusLostAt = 0L;
            TianshuSyncService.sendIfNeeded(player, false);
        } else if (cast.confirmedTarget != null) {
            // A differing candidate resets the loss timer. With no candidate the timer starts, and
            // the lock goes once 8 ticks have passed since it started.
            if (candidateId != null) {
                cast.focusLostAt = 0L;
            } else if (cast.focusLostAt == 0L) {
                cast.focusLostAt = now;
            } else if (now - cast.focusLostAt >= FOCUS_GRACE_TICKS) {
                cast.confirmedTarget = null;
                cast.candidateTarget = null;
                cast.candidateTicks = 0;
                cast.focusLostAt = 0L;
                TianshuSyncService.sendIfNeeded(player, false);
            }
        }
    }

    /**
     * Scans a box along the look ray, inflated by 6, for valid entities that pass the acquire
     * test. Entities whose slightly inflated box the ray actually crosses rank first. Ties fall to
     * the smaller angular error, then to the smaller squared distance. Returns null if none
     * qualify.
     */
    private static LivingEntity gazeCandidate(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        AABB search = new AABB(eye, end).m_82400_(6.0D);
        LivingEntity best = null;
        int bestBucket = Integer.MAX_VALUE;
        double bestAngle = Double.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity living : player.m_284548_().m_6443_(LivingEntity.class, search,
                candidate -> validTarget(player, candidate))) {
            if (!isAimCandidate(player, living, false)) {
                continue;
            }
            AABB locked = living.m_20191_().m_82400_(0.35D);
            int bucket = locked.m_82371_(eye, end).isPresent() ? 0 : 1;
            double angle = angularError(player, living);
            double distance = player.m_20280_(living);
            if (bucket < bestBucket
                    || bucket == bestBucket && angle < bestAngle
                    || bucket == bestBucket && angle == bestAngle && distance < bestDistance) {
                best = living;
                bestBucket = bucket;
                bestAngle = angle;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Passes when the look ray within LOCK_RANGE crosses the target box, inflated by 0.75 when
     * retaining or 0.45 when acquiring, and no block collider blocks the way before that crossing.
     * Failing that, it passes when the target center is within range and inside the cone, and the
     * player has line of sight.
     */
    private static boolean isAimCandidate(ServerPlayer player, LivingEntity target, boolean retaining) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        AABB locked = target.m_20191_().m_82400_(retaining ? 0.75D : 0.45D);
        Optional<Vec3> hit = locked.m_82371_(eye, end);
        if (hit.isPresent()) {
            BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(
                    eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A block hit at or beyond the box hit, within a 1e-4 tolerance on squared distances,
            // does not count as a wall in between.
            return wall.m_6662_() == HitResult.Type.MISS || wall.m_82450_().m_82557_(eye) + 1.0E-4
                    >= hit.get().m_82557_(eye);
        }
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(eye);
        return delta.m_82556_() <= LOCK_RANGE * LOCK_RANGE
                && delta.m_82541_().m_82526_(look) >= (retaining ? RETAIN_LOCK_COS : ACQUIRE_LOCK_COS)
                && player.m_142582_(target);
    }

    /**
     * Gives the angle in radians between the look vector and the direction to the target's center.
     * A target whose center is at the eye gives 0.
     */
    private static double angularError(ServerPlayer player, LivingEntity target) {
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
        if (delta.m_82556_() < 1.0E-8D) {
            return 0.0D;
        }
        // The cosine is clamped so rounding just past plus or minus 1 cannot make acos return NaN.
        double cosine = Mth.m_14008_(delta.m_82541_().m_82526_(player.m_20154_().m_82541_()), -1.0D, 1.0D);
        return Math.acos(cosine);
    }

    /**
     * Launches one sword straight through the target's center, from 5.2 blocks on one side to 5.2
     * on the other, a 10.4-block pass that matches the visual length. Damage is deferred through
     * PendingDash by DASH_IMPACT_DELAY. The next attack time is then set from the streak on this
     * target.
     */
    private static void dash(ServerPlayer player, FormationCast cast, FormationSword sword,
                             LivingEntity target, long now) {
        sword.phase = SwordPhase.DASH;
        Vec3 center = target.m_20191_().m_82399_();
        // Swords are spread evenly by index, and the whole pattern turns 0.025 radians per tick.
        // Four swords start at 0, pi/2, pi and 3pi/2 plus that turn.
        double angle = Math.PI * 2.0D * sword.index / Math.max(1, cast.swordCount) + now * 0.025D;
        // The vertical part varies the height of the pass slightly, at twice the horizontal
        // angular rate.
        Vec3 direction = new Vec3(Math.cos(angle), 0.18D * Math.sin(angle * 2.0D), Math.sin(angle));
        Vec3 start = center.m_82549_(direction.m_82490_(5.2D));
        Vec3 end = center.m_82546_(direction.m_82490_(5.2D));
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_DASH, start, end.m_82546_(start), 10.4F,
                target.m_19879_(), sword.index, player.m_217043_().m_188505_()), player);
        sword.pendingDash = new PendingDash(target.m_20148_(), start, end, center,
                now + DASH_IMPACT_DELAY);
        // The streak restarts whenever this sword changes target, which resets the attack interval
        // to its slowest value.
        if (sword.streakTarget == null || !sword.streakTarget.equals(target.m_20148_())) {
            sword.streakTarget = target.m_20148_();
            sword.streakStartedAt = now;
        }
        // 连续攻击同一目标时，间隔在 60 刻内由 40 刻逐步缩短到 20 刻。
        long delay = Math.max(20L,
                Math.round(40.0D
                        / (1.0D + (2.0D - 1.0D) * Math.min(1.0D, (now - sword.streakStartedAt) / 60.0D))));
        // Worked values: a streak 0 ticks old gives 40, one 30 ticks old gives 40 / 1.5 = 26.7,
        // rounded to 27, and one 60 ticks old or more gives the floor of 20.
        sword.nextAttackAt = now + delay;
        // DASH is replaced within the same call. The sword stays in BRAKE for 4 ticks.
        sword.phase = SwordPhase.BRAKE;
        sword.phaseUntil = now + 4L;
    }

    /**
     * pendingDash is cleared before resolving, so each dash deals damage only once.
     */
    private static void resolveDueDashes(ServerPlayer player, FormationCast cast, long now) {
        for (FormationSword sword : cast.swords) {
            PendingDash dash = sword.pendingDash;
            if (dash != null && now >= dash.impactAt) {
                sword.pendingDash = null;
                resolveDash(player, cast, dash, sword.index);
            }
        }
    }

    /**
     * Damages every harmable entity on the dash segment, then the locked target if it lies within
     * 3 blocks (squared 9) of the planned impact center. The shared hit set stops anyone being
     * struck twice by the same dash. Attunement 4 adds 1 resonance damage in a 2-block box around
     * the target, or around the impact center when the target is gone, and this also reaches
     * entities already hit.
     */
    private static void resolveDash(ServerPlayer player, FormationCast cast, PendingDash dash, int swordIndex) {
        AABB path = new AABB(dash.start, dash.end).m_82400_(0.7D);
        Set<UUID> hit = new HashSet<>();
        Set<UUID> kills = new HashSet<>();
        boolean impact = false;
        for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class, path,
                target -> CombatTargetingService.canHarm(player, target))) {
            // The query box only narrows the search. This test keeps only entities whose box,
            // inflated by 0.42, the segment really crosses.
            if (!entity.m_20191_().m_82400_(0.42D).m_82371_(dash.start, dash.end).isPresent()) {
                continue;
            }
            impact |= damageDashTarget(player, cast, entity, entity.m_20191_().m_82399_(), hit, kills);
        }
        LivingEntity locked = resolveTarget(player, dash.targetId);
        // A target that moved off the path still takes the hit, as long as it stayed close to
        // where the dash was aimed.
        if (validTarget(player, locked) && locked.m_20191_().m_82399_().m_82557_(dash.impactCenter) <= 9.0D) {
            impact |= damageDashTarget(player, cast, locked, dash.impactCenter, hit, kills);
        }
        if (TianshuItemData.hasAttunement(player, 4)) {
            Vec3 resonanceCenter = locked == null ? dash.impactCenter : locked.m_20191_().m_82399_();
            AABB resonance = new AABB(resonanceCenter, resonanceCenter).m_82400_(2.0D);
            for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class, resonance,
                    living -> CombatTargetingService.canHarm(player, living))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                        resonanceCenter, entity).allowed()) {
                    continue;
                }
                // Motion from before the hit is restored, so the resonance causes no knockback,
                // and the flag resyncs that motion with clients.
                Vec3 velocity = entity.m_20184_();
                boolean alive = entity.m_6084_();
                impact |= UnifiedDamageService.deal(player, entity,
                        TianshuDamageSources.physical(player), 1.0F,
                        "tianshu.formation.resonance", true);
                entity.m_20256_(velocity);
                entity.f_19812_ = true;
                recordFourthAttunementKill(player, cast, entity, alive, kills);
            }
        }
        // One impact sound per dash, and only if some damage was dealt. Pitch rises slightly with
        // the sword index.
        if (impact) {
            player.m_9236_().m_6263_(null, dash.impactCenter.f_82479_, dash.impactCenter.f_82480_,
                    dash.impactCenter.f_82481_, SoundEvents.f_12514_, SoundSource.PLAYERS,
                    0.48F, 1.48F + swordIndex * 0.025F);
        }
    }

    /**
     * Skips entities already hit by this dash and those refused by the sanctuary rules, judged
     * from the reference position. Deals 3 physical and then 2 magic damage, and returns true if
     * either landed.
     */
    private static boolean damageDashTarget(ServerPlayer player, FormationCast cast, LivingEntity entity,
                                            Vec3 referencePosition, Set<UUID> hit, Set<UUID> kills) {
        if (hit.contains(entity.m_20148_())
                || !DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                        referencePosition, entity).allowed()) {
            return false;
        }
        hit.add(entity.m_20148_());
        Vec3 velocity = entity.m_20184_();
        // Liveness is captured before damage, so the kill check below can tell that this dash
        // caused the death.
        boolean alive = entity.m_6084_();
        boolean damaged = UnifiedDamageService.deal(player, entity, TianshuDamageSources.physical(player),
                3.0F, "tianshu.formation.physical", true);
        damaged |= UnifiedDamageService.deal(player, entity, TianshuDamageSources.magic(player),
                2.0F, "tianshu.formation.magic", true);
        // Restoring the earlier motion cancels the knockback of both hits.
        entity.m_20256_(velocity);
        entity.f_19812_ = true;
        // Attunement 5 applies the wound for 140 ticks, and only when the entity does not already
        // carry it, so repeated hits do not refresh it.
        if (damaged && TianshuItemData.hasAttunement(player, 5)
                && !entity.m_21023_(MyMod.TIANSHU_WOUNDED.get())) {
            entity.m_7292_(new MobEffectInstance(MyMod.TIANSHU_WOUNDED.get(), 140, 0, false, true, true));
        }
        recordFourthAttunementKill(player, cast, entity, alive, kills);
        return damaged;
    }

    /**
     * Counts a kill only when the entity was alive before the hit, is dead now, is a Monster and
     * has not been counted in this dash already. Every third counted kill restores one guardian
     * and the remainder carries over within the cast, so 5 kills give one restore with 2 left.
     */
    private static void recordFourthAttunementKill(ServerPlayer player, FormationCast cast,
                                                   LivingEntity entity, boolean aliveBefore,
                                                   Set<UUID> kills) {
        if (!aliveBefore || entity.m_6084_() || !(entity instanceof Monster)
                || !TianshuItemData.hasAttunement(player, 4) || !kills.add(entity.m_20148_())) {
            return;
        }
        cast.fourthAttunementKills++;
        if (cast.fourthAttunementKills < 3) {
            return;
        }
        cast.fourthAttunementKills -= 3;
        TianshuGuardianService.restoreOne(player);
    }

    /**
     * Re-checks the target and the sanctuary rules when the strike lands. Either failure returns
     * the swords to ORBIT with no damage and keeps their old attack times. On a successful check
     * it deals true damage equal to health plus absorption, and the visuals and sound play only if
     * that damage lands.
     */
    private static void execute(ServerPlayer player, FormationCast cast) {
        LivingEntity target = resolveTarget(player, cast.executionTarget);
        if (!validTarget(player, target)) {
            cast.swords.forEach(sword -> sword.phase = SwordPhase.ORBIT);
            return;
        }
        // The sanctuary check is judged from a point 4 blocks above the target's center. The quick
        // visual also strikes down from there.
        Vec3 anchor = target.m_20191_().m_82399_().m_82520_(0.0D, 4.0D, 0.0D);
        if (!DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                anchor, target).allowed()) {
            cast.swords.forEach(sword -> sword.phase = SwordPhase.ORBIT);
            return;
        }
        TrainingGroundManager.recordCast(player, "tianshu.execution");
        if (UnifiedDamageService.dealTrue(player, target, TianshuDamageSources.trueDamage(player),
                executionAmount(target), "tianshu.execution", true)) {
            Vec3 targetCenter = target.m_20191_().m_82399_();
            ModMessages.sendToTrackingAndSelf(cast.grandExecution
                    ? new TianshuVisualPacket(player.m_19879_(),
                    TianshuVisualPacket.Visual.EXECUTION_STRIKE, targetCenter,
                    new Vec3(0.0D, 1.0D, 0.0D), cast.swordCount, target.m_19879_(),
                    player.m_217043_().m_188505_())
                    : new TianshuVisualPacket(player.m_19879_(),
                    TianshuVisualPacket.Visual.EXECUTION, anchor,
                    targetCenter.m_82546_(anchor), 8.0F, target.m_19879_(),
                    player.m_217043_().m_188505_()), player);
            player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12556_,
                    SoundSource.PLAYERS, cast.grandExecution ? 0.85F : 0.7F, 1.8F);
        }
        // The swords resume 12 ticks after the strike, or 26 after a grand one, staggered 3 ticks
        // per index, whether or not the damage landed.
        long resume = player.m_9236_().m_46467_() + 12L + (cast.grandExecution ? 14L : 0L);
        cast.swords.forEach(sword -> {
            sword.phase = SwordPhase.ORBIT;
            sword.nextAttackAt = resume + sword.index * 3L;
        });
    }

    static float executionAmount(LivingEntity target) {
        // 当前生命值加吸收值，至少 0.5。
        return Math.max(0.5F, target.m_21223_() + target.m_6103_());
    }

    /**
     * Only positive, uncancelled damage from the Tianshu true-damage type is raised. Every other
     * event passes through untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExecutionDamage(LivingDamageEvent event) {
        if (!event.isCanceled() && !(event.getAmount() <= 0.0F)
                && event.getSource().m_276093_(ModDamageSources.TIANSHU_TRUE)) {
            // 最低优先级：其余减伤结算后，真实伤害至少等于目标当前生命值。
            event.setAmount(Math.max(event.getAmount(), event.getEntity().m_21223_()));
        }
    }

    /**
     * The aura stops when the player dies, becomes a spectator, changes dimension or reaches
     * endsAt. The first pulse fires on the start tick because nextDamageAt begins at startedAt.
     */
    private static void tickPostFormation(ServerPlayer player, PostFormation post) {
        long now = player.m_9236_().m_46467_();
        boolean alive = player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().m_135782_().toString().equals(post.dimension)
                && now < post.endsAt;
        if (!alive) {
            POST_FORMATIONS.remove(player.m_20148_());
            return;
        }
        if (now >= post.nextDamageAt) {
            post.nextDamageAt = now + POST_DAMAGE_INTERVAL;
            ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                    TianshuVisualPacket.Visual.POST, player.m_20191_().m_82399_(),
                    new Vec3(1.0D, 0.0D, 0.0D), 8.0F, -1, player.m_217043_().m_188505_()), player);
            // The box query is a cube of 8 blocks. The squared-distance check of 64 trims it to a
            // sphere of radius 8.
            for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(8.0D), target -> CombatTargetingService.canHarm(player, target)
                            && target.m_20280_(player) <= 64.0D)) {
                // Each entity is checked against the sanctuary rules on its own, so a refused
                // entity does not stop damage to the others.
                if (!DoriaSanctuaryRules.checkEntities(player, player, entity).allowed()) {
                    continue;
                }
                UnifiedDamageService.deal(player, entity, TianshuDamageSources.physical(player),
                        POST_DAMAGE, "tianshu.exorcising_formation", true);
            }
        }
    }

    /**
     * Tries to intercept every live projectile near the player. When more than 128 ids have been
     * handled, ids whose projectile no longer exists in the level are pruned.
     */
    private static void interceptGuardThreats(ServerPlayer player, FormationCast cast) {
        AABB area = player.m_20191_().m_82400_(GUARD_RADIUS);
        for (Projectile projectile : player.m_284548_().m_6443_(Projectile.class, area,
                candidate -> candidate.m_6084_() && !candidate.m_213877_())) {
            tryInterceptProjectile(player, projectile, true);
        }
        if (cast.handledProjectiles.size() > 128) {
            cast.handledProjectiles.removeIf(id -> player.m_284548_().m_8791_(id) == null);
        }
    }

    /**
     * 护身可拦截玩家保卫范围内的投射物。
     *
     * @return 是否成功拦截并移除了投射物
     */
    static boolean tryInterceptProjectile(ServerPlayer player, Projectile projectile, boolean checkThreat) {
        // A pending Guanlan wait takes precedence, so nothing is intercepted while it is active.
        if (GuanlanCombat.isWaiting(player)) {
            return false;
        }
        var cast = CASTS.get(player.m_20148_());
        // checkThreat is passed on to isProjectileThreat. Projectiles already handled by this cast
        // are skipped.
        if (cast == null || cast.ending || !cast.guarding || projectile == null
                || projectile.m_213877_() || !projectile.m_6084_()
                || cast.handledProjectiles.contains(projectile.m_20148_())
                || !TianshuGuardianService.isProjectileThreat(player, projectile, checkThreat)) {
            return false;
        }
        // The sanctuary rules are checked for the entity responsible for the projectile, acting
        // against the player.
        if (!DoriaSanctuaryRules.checkEntities(
                DoriaSanctuaryRules.responsibleEntity(projectile), projectile, player).allowed()) {
            return false;
        }
        // A sword's cooldown is spent only after every other check has passed. Without a ready
        // sword the projectile is left alone.
        FormationSword sword = consumeReadyGuardSword(cast, player.m_9236_().m_46467_());
        if (sword == null) {
            return false;
        }
        // The id is recorded before the discard, so a second call for the same projectile in this
        // tick does nothing.
        cast.handledProjectiles.add(projectile.m_20148_());
        Vec3 center = player.m_20191_().m_82399_();
        Vec3 impact = projectile.m_20182_();
        Vec3 direction = impact.m_82546_(center);
        // A projectile at the player's center has no usable direction, so the look vector is used
        // for the visual instead.
        if (direction.m_82556_() < 1.0E-6D) {
            direction = player.m_20154_();
        }
        sendGuardBlockVisual(player, sword.index, impact, direction.m_82541_(), projectile.m_19879_());
        projectile.m_146870_();
        return true;
    }

    /**
     * Round-robin search that starts at guardCursor. The first sword off cooldown gets a 25-tick
     * cooldown, and the cursor moves just past it. With three swords and the cursor at 1, the
     * order checked is 1, 2, 0. Returns null when no sword is ready or the list is empty.
     */
    private static FormationSword consumeReadyGuardSword(FormationCast cast, long now) {
        int count = cast.swords.size();
        if (count == 0) {
            return null;
        }
        for (int offset = 0; offset < count; offset++) {
            int index = (cast.guardCursor + offset) % count;
            FormationSword sword = cast.swords.get(index);
            if (now >= sword.nextGuardAt) {
                sword.nextGuardAt = now + GUARD_SWORD_COOLDOWN;
                cast.guardCursor = (index + 1) % count;
                return sword;
            }
        }
        return null;
    }

    private static void sendGuardBlockVisual(ServerPlayer player, int swordIndex, Vec3 position,
                                              Vec3 direction, int projectileId) {
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK, position, direction, 1.0F,
                projectileId, swordIndex, player.m_217043_().m_188505_()), player);
    }

    /**
     * Compares identities with the last hurt event this class reduced. A caller can thus tell
     * whether this exact event was already guarded.
     */
    static boolean wasGuardedByFormation(ServerPlayer player, LivingHurtEvent event) {
        var cast = CASTS.get(player.m_20148_());
        return cast != null && cast.lastGuardedDamageEvent == event;
    }

    /**
     * The entity must be non-null, in the player's level, within LOCK_RANGE and harmable.
     */
    private static boolean validTarget(ServerPlayer player, LivingEntity entity) {
        return entity != null && entity.m_9236_() == player.m_9236_()
                && player.m_20280_(entity) <= LOCK_RANGE * LOCK_RANGE
                && CombatTargetingService.canHarm(player, entity);
    }

    /**
     * Looks the UUID up in the player's server level. A missing or non-living entity gives null.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, UUID targetId) {
        if (targetId == null) {
            return null;
        }
        Entity entity = player.m_284548_().m_8791_(targetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * The flight source stays valid while a cast with this id is mapped, the outro included, and
     * multiplies flight speed by 0.5.
     */
    private static FlightSource formationFlightSource(UUID castId, boolean forceFlying) {
        return new FlightSource() {
            @Override public String id() { return FlightSourceIds.TIANSHU_FORMATION; }
            @Override public boolean grantsMayfly() { return true; }
            @Override public boolean forcesFlying() { return forceFlying; }
            @Override public FlightSpeedOperation speedOperation() { return FlightSpeedOperation.MULTIPLY; }
            @Override public float speedValue(ServerPlayer player) { return 0.5F; }
            @Override public int priority() { return 80; }
            @Override public boolean isStillValid(ServerPlayer player) {
                var current = CASTS.get(player.m_20148_());
                return current != null && current.id.equals(castId);
            }
        };
    }

    /**
     * Blocks every action type and pins the hotbar slot recorded at start. beginOutro removes it
     * before the cast itself ends.
     */
    private static ActionLockSource formationActionLock(FormationCast cast) {
        return new ActionLockSource() {
            @Override public String id() { return ActionLockIds.TIANSHU_FORMATION; }
            @Override public int priority() { return 100; }
            @Override public boolean allows(ActionType type) { return false; }
            @Override public int lockedHotbarSlot(ServerPlayer player) { return cast.lockedSlot; }
            @Override public boolean isStillValid(ServerPlayer player) {
                var current = CASTS.get(player.m_20148_());
                return current != null && current.id.equals(cast.id);
            }
        };
    }

    /**
     * Returns the main-hand stack only when its stored instance id equals weaponId. In every other
     * case it returns the empty stack.
     */
    private static ItemStack heldFormationSword(ServerPlayer player, UUID weaponId) {
        ItemStack stack = TianshuInventory.mainHand(player);
        if (stack.m_41619_() || weaponId == null) {
            return ItemStack.f_41583_;
        }
        return weaponId.equals(TianshuItemData.instanceId(stack)) ? stack : ItemStack.f_41583_;
    }

    /**
     * Runs once per tick, in the END phase, and for server players only.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            tick(player);
        }
    }

    /**
     * A dying player loses the cast, the aura and any pending fall immunity, with no outro.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 坠落超过 3 格时消耗一次免疫并取消本次坠落。
            if (!(event.getDistance() <= 3.0F) && player.getPersistentData().m_128471_(FALL_IMMUNITY_KEY)) {
                // The flag is removed before the fall is cancelled, so only one fall is spent. A
                // fall of 3 blocks or less leaves the flag for a later fall.
                player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
                player.f_19789_ = 0.0F;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs at HIGHEST priority, so the damage is scaled before lower-priority listeners see it. A
     * Guanlan parry takes precedence. Damage whose type is in the excluded tag is not reduced.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardedHurt(LivingHurtEvent event) {
        if (GuanlanCombat.tryParry(event)) {
            return;
        }
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0.0F || event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        var cast = CASTS.get(player.m_20148_());
        if (cast == null || cast.ending || !cast.guarding) {
            return;
        }
        // Only a living attacker the player may harm, other than the player, is blocked.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player || !CombatTargetingService.canHarm(player, attacker)) {
            return;
        }
        // A guard block spends one sword's cooldown. With no sword ready the hit goes through at
        // full strength.
        FormationSword sword = consumeReadyGuardSword(cast, player.m_9236_().m_46467_());
        if (sword == null) {
            return;
        }
        // The event is recorded for wasGuardedByFormation before it is scaled.
        cast.lastGuardedDamageEvent = event;
        DamageMitigation.scale(event, GUARDED_DAMAGE_RETAINED);
        Vec3 center = player.m_20191_().m_82399_();
        // The source may carry no position, and then the attacker's center is used.
        Vec3 impact = event.getSource().m_7270_();
        if (impact == null) {
            impact = attacker.m_20191_().m_82399_();
        }
        Vec3 direction = impact.m_82546_(center);
        if (direction.m_82556_() < 1.0E-6D) {
            direction = player.m_20154_();
        }
        Vec3 dir = direction.m_82541_();
        // The block visual sits 1.45 blocks from the player's center, on the side the hit came
        // from.
        Vec3 impactPos = center.m_82549_(dir.m_82490_(1.45D));
        sendGuardBlockVisual(player, sword.index, impactPos, dir, attacker.m_19879_());
    }

    /**
     * Logout drops all state, so no entry survives the player leaving.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * A dimension change clears the state at once instead of waiting for the dimension check in
     * tickCast.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Both maps are emptied when the server stops, so no state is carried into the next server
     * start in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
        POST_FORMATIONS.clear();
    }

    /**
     * Closes the cast without an outro, and also drops the aura and any unused fall immunity.
     */
    private static void clear(ServerPlayer player) {
        if (isActive(player)) {
            close(player, false);
        }
        POST_FORMATIONS.remove(player.m_20148_());
        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
    }

    /**
     * Attack cycle used here: STANDBY_RING or ORBIT, then AIM, then DASH, which becomes BRAKE at
     * once, then ORBIT again. EXECUTION_ASSEMBLE and RETURN are set for executions and the outro.
     */
    private enum SwordPhase {
        STANDBY_RING, ORBIT, AIM, DASH, BRAKE, EXECUTION_ASSEMBLE, RETURN
    }

    /**
     * Mutable state for one player's cast, owned by CASTS and changed only from this class's tick,
     * packet and event methods.
     */
    private static final class FormationCast {
        private final UUID id;
        private final UUID weaponId;
        private final String dimension;
        private final long startedAt;
        private final long endsAt;
        private final int lockedSlot;
        private final int swordCount;
        /**
         * The list position of each sword equals its index, which consumeReadyGuardSword relies on
         * through list lookups.
         */
        private final List<FormationSword> swords = new ArrayList<>();
        /**
         * UUIDs already given an execution attempt in this cast. The set is never emptied, so one
         * attempt per target.
         */
        private final Set<UUID> executionAttempted = new HashSet<>();
        /**
         * Candidate being confirmed and its count of consecutive sightings, used by updateLock.
         */
        private UUID candidateTarget;
        private int candidateTicks;
        private UUID confirmedTarget;
        /**
         * Tick at which aim at the lock was lost, where 0 means aim is currently held.
         */
        private long focusLostAt;
        /**
         * Pending execution target and its strike time, and whether it is grand. Recovery time
         * holds the swords back after a grand strike.
         */
        private UUID executionTarget;
        private long executionAt;
        private boolean grandExecution;
        private long executionRecoverAt;
        private UUID submittedCandidate;
        /**
         * Starts far in the past, so now minus it is positive and well over 4 without overflowing,
         * which makes updateLock use the gaze scan until the first packet arrives.
         */
        private long lastCandidatePacketAt = Long.MIN_VALUE / 2L;
        /**
         * Highest client tick accepted. A packet must exceed it to count.
         */
        private long lastClientTick;
        /**
         * Kills counted toward the next guardian restore, kept between 0 and 2 after each restore.
         */
        private int fourthAttunementKills;
        /**
         * Where consumeReadyGuardSword starts its next search.
         */
        private int guardCursor;
        private boolean guarding;
        /**
         * The last hurt event reduced by the guard, compared only by identity.
         */
        private LivingHurtEvent lastGuardedDamageEvent;
        /**
         * Projectile UUIDs already intercepted, pruned by interceptGuardThreats past 128 entries.
         */
        private final Set<UUID> handledProjectiles = new HashSet<>();
        private boolean ending;
        private long outroEndsAt;

        private FormationCast(UUID id, UUID weaponId, String dimension, long startedAt,
                              long endsAt, int lockedSlot, int swordCount) {
            this.id = id;
            this.weaponId = weaponId;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.lockedSlot = lockedSlot;
            this.swordCount = swordCount;
        }
    }

    /**
     * Per-sword schedule and phase. nextGuardAt starts at 0, so every sword can block at once.
     */
    private static final class FormationSword {
        private final int index;
        private long nextAttackAt;
        private UUID streakTarget;
        private long streakStartedAt;
        private SwordPhase phase = SwordPhase.STANDBY_RING;
        private long phaseUntil;
        private PendingDash pendingDash;
        private long nextGuardAt;

        private FormationSword(int index, long firstAttackAt) {
            this.index = index;
            this.nextAttackAt = firstAttackAt;
        }
    }

    /**
     * A launched dash waiting to land: the target at launch, the segment endpoints, the planned
     * impact center and the tick it lands.
     */
    private record PendingDash(UUID targetId, Vec3 start, Vec3 end, Vec3 impactCenter, long impactAt) {
    }

    /**
     * Aura timing for one player. endsAt and dimension decide when it stops, and nextDamageAt sets
     * the pulse schedule.
     */
    private static final class PostFormation {
        private final UUID id;
        private final long startedAt;
        private final long endsAt;
        private final String dimension;
        private long nextDamageAt;

        private PostFormation(UUID id, long startedAt, long endsAt, String dimension) {
            this.id = id;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.dimension = dimension;
            this.nextDamageAt = startedAt;
        }
    }

    /**
     * Sync view of a player's formation. targetEntityId is -1 when nothing is locked or the
     * formation is ending.
     */
    public record FormationSnapshot(boolean active, boolean guarding, UUID castId, int swordCount,
                                    int targetEntityId, int remainingTicks,
                                    boolean postFormationActive) {
    }
}
