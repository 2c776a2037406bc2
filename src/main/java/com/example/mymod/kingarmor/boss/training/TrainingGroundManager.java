/*
 * Runs timed damage trials against a training dummy at each court tied to an epilogue session, and
 * keeps all state in static maps: courts by court id, trials by dummy UUID and by owner UUID, and
 * each player's last config and last result. A player opens a trial through the console or the
 * dummy and receives a snapshot packet. start swaps in a fresh dummy and sets the trial to
 * countdown. tick then moves it to running, sends the batched hits every tick, and calls finish
 * when the duration ends or when virtual health reaches zero in KILL mode. The dummy's damage
 * hooks call beginHit, critical, recordDamage and endHit to build per-key stats, while resetCourt
 * and destroyCourt clear the owner's projectiles and field effects in the training zone at once
 * and again on later ticks.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.BingJieHandler;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyHitPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.victory.VictoryCombatHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TrainingGroundManager {
    /**
     * The phase values also serve as snapshot event kinds: open sends 0, sendLive sends 1, finish
     * sends PHASE_RUNNING (2) as the result event, which is the only kind that carries a timeline,
     * and closing or reset sends PHASE_FINISHED (3).
     */
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_COUNTDOWN = 1;
    public static final int PHASE_RUNNING = 2;
    public static final int PHASE_FINISHED = 3;

    /**
     * At 20 ticks per second these 60 ticks are three seconds, and updateLabel counts them down as
     * 3, 2 and 1.
     */
    private static final int COUNTDOWN_TICKS = 60;
    // 由试炼者本人对假人发起的无伤假攻击：间隔、距离平方与伤害。
    private static final int SIMULATED_ATTACK_INTERVAL_TICKS = 40;
    /**
     * 36 is six blocks squared; when the owner is farther away on an interval tick,
     * performSimulatedAttack returns and that attack is skipped rather than retried on a later
     * tick.
     */
    private static final double SIMULATED_ATTACK_RANGE_SQR = 36.0;
    private static final float SIMULATED_ATTACK_DAMAGE = 0.001F;
    /**
     * This order indexes the three parallel arrays in performSimulatedAttack, so the capture loop
     * and the restore loop refer to the same slot through the same index.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Every registered court should have one Trial under its current dummy UUID in
     * TRIALS_BY_DUMMY, and an idle trial has a null owner. TRIALS_BY_PLAYER holds only trials that
     * start created. Removals elsewhere use remove(key, value), so a stale trial cannot evict a
     * newer one stored under the same key.
     */
    private static final Map<UUID, Court> COURTS = new HashMap<>();
    private static final Map<UUID, Trial> TRIALS_BY_DUMMY = new HashMap<>();
    private static final Map<UUID, Trial> TRIALS_BY_PLAYER = new HashMap<>();
    /**
     * Both per-player maps outlive individual trials; forgetSettings and stopAll are the only
     * places that clear them.
     */
    private static final Map<UUID, TrainingConfig> LAST_CONFIG_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Result> LAST_RESULT_BY_PLAYER = new HashMap<>();
    /**
     * The timeline gives the four groups with the most damage their own band and sums every other
     * group into one unnamed band.
     */
    private static final int TIMELINE_BANDS = 4;

    private TrainingGroundManager() {
    }

    /**
     * maintainEntity, spawnDummy and trainingBounds all derive from this fixed offset of (34, 0,
     * -12) from the court center, so changing it moves the spawn point, the snap-back target and
     * the cleanup zone together.
     */
    public static BlockPos dummyPosition(BlockPos center) {
        return center.m_7918_(34, 0, -12);
    }

    /**
     * interactConsole compares the clicked block against this position with equals, so only this
     * exact block counts as the console.
     */
    public static BlockPos consolePosition(BlockPos center) {
        return center.m_7918_(34, 1, -7);
    }

    /**
     * Tears down any court already stored under the same id, including its delayed cleanup, before
     * it spawns a dummy. If the spawn fails it returns null and leaves no court registered; on
     * success it stores an idle, ownerless trial and returns the new dummy's UUID.
     */
    public static UUID createCourt(ServerLevel level, UUID courtId, BlockPos center) {
        destroyCourt(courtId, level.m_7654_());
        TrainingDummyEntity dummy = spawnDummy(level, courtId, dummyPosition(center));
        if (dummy == null) {
            return null;
        }
        Court court = new Court(courtId, center, dummy.m_20148_());
        COURTS.put(courtId, court);
        TRIALS_BY_DUMMY.put(dummy.m_20148_(), new Trial(courtId, dummy.m_20148_()));
        return dummy.m_20148_();
    }

    /**
     * Succeeds only when the player's session id names a registered court, the clicked block is
     * that court's console, and the court's current dummy is found in the player's level; open
     * then makes the remaining checks.
     */
    public static boolean interactConsole(ServerPlayer player, BlockPos clickedPos) {
        var courtId = EmberThroneEpilogueManager.sessionIdFor(player.m_20148_());
        if (courtId.isEmpty()) {
            return false;
        }
        Court court = COURTS.get(courtId.get());
        if (court == null || !court.consolePos().equals(clickedPos)) {
            return false;
        }
        return player.m_284548_().m_8791_(court.dummyId) instanceof TrainingDummyEntity dummy && open(player, dummy);
    }

    /**
     * Returns false for a player from another session and for a locked trial, so during countdown
     * or running even the owner cannot reopen the console and has to use ownerStop. The viewer
     * counts as owner when no one owns the trial yet. A non-owner gets the owner's name, or "?"
     * when that owner is offline.
     */
    public static boolean open(ServerPlayer player, TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || EmberThroneEpilogueManager.sessionIdFor(player.m_20148_()).filter(trial.courtId::equals).isEmpty()) {
            return false;
        }
        if (interactionLocked(trial)) {
            return false;
        }
        boolean owner = trial.ownerId == null || trial.ownerId.equals(player.m_20148_());
        String ownerName = "";
        if (!owner && player.m_20194_() != null) {
            ServerPlayer ownerPlayer = player.m_20194_().m_6846_().m_11259_(trial.ownerId);
            ownerName = ownerPlayer == null ? "?" : ownerPlayer.m_36316_().getName();
        }
        // The panel shows the viewer's own last saved config and falls back to the trial's config,
        // so each player sees their own settings before starting.
        ModMessages.sendToPlayer(snapshot(trial, 0, owner, ownerName, 0.0F,
                LAST_CONFIG_BY_PLAYER.getOrDefault(player.m_20148_(), trial.config)), player);
        return true;
    }

    /**
     * Running trials are finished, which keeps their results, and countdown trials are reset to a
     * fresh dummy with a short sound. Idle and finished trials, and callers who are not the owner,
     * return false.
     */
    public static boolean ownerStop(ServerPlayer player, TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || !player.m_20148_().equals(trial.ownerId)) {
            return false;
        }
        if (trial.phase == PHASE_RUNNING) {
            finish(player, dummy, trial);
            return true;
        }
        if (trial.phase == PHASE_COUNTDOWN) {
            resetCourt(trial, true, player.m_20194_());
            player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.6F, 0.8F);
            return true;
        }
        return false;
    }

    public static boolean interactionLocked(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && interactionLocked(trial);
    }

    /**
     * A finished trial keeps its owner but is not locked, so anyone in the session can open it
     * again.
     */
    private static boolean interactionLocked(Trial trial) {
        return trial.ownerId != null
                && (trial.phase == PHASE_COUNTDOWN || trial.phase == PHASE_RUNNING);
    }

    /**
     * Each guard returns without messaging the player. The player must be in a session with a
     * registered court and in the arena dimension.
     */
    public static void start(ServerPlayer owner, int recordedPassengerId, TrainingConfig requestedConfig) {
        var courtId = EmberThroneEpilogueManager.sessionIdFor(owner.m_20148_());
        if (courtId.isEmpty()) {
            return;
        }
        Court court = COURTS.get(courtId.get());
        if (court == null || !owner.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        // When the court's dummy cannot be found, the orphaned trial is reset so that a
        // replacement dummy spawns, and this request is dropped; the player has to press start
        // again.
        if (!(owner.m_284548_().m_8791_(court.dummyId) instanceof TrainingDummyEntity current)) {
            Trial orphan = TRIALS_BY_DUMMY.get(court.dummyId);
            if (orphan != null) {
                resetCourt(orphan, true, owner.m_20194_());
            }
            return;
        }
        Trial oldTrial = TRIALS_BY_DUMMY.get(current.m_20148_());
        // ownerId stays set after finish, so another player cannot start on this court until the
        // owner stops it, the owner leaves or the court is reset.
        if (oldTrial == null || oldTrial.ownerId != null && !oldTrial.ownerId.equals(owner.m_20148_())) {
            return;
        }
        if (!courtId.get().equals(oldTrial.courtId)) {
            return;
        }
        // A null request reuses the player's last config, or DEFAULT when there is none. The
        // choice is stored before the dummy spawns, so it is kept even when the spawn below fails.
        TrainingConfig config = requestedConfig == null
                ? LAST_CONFIG_BY_PLAYER.getOrDefault(owner.m_20148_(), TrainingConfig.DEFAULT)
                : requestedConfig.sanitized();
        LAST_CONFIG_BY_PLAYER.put(owner.m_20148_(), config);
        // The replacement spawns before any old state is touched, so a failed spawn leaves the old
        // trial and dummy in place.
        TrainingDummyEntity dummy = spawnDummy(owner.m_284548_(), oldTrial.courtId, dummyPosition(court.center));
        if (dummy == null) {
            return;
        }
        // Cleanup runs before the court is repointed, while COURTS still holds the court that
        // clearTransientEffects needs for its zone. The old trial is then released without a
        // closed snapshot, because the live snapshot below replaces it.
        clearTransientEffects(oldTrial, owner.m_20194_());
        releaseTrial(oldTrial, false, owner.m_20194_());
        current.m_146870_();
        court.dummyId = dummy.m_20148_();
        // A new Trial starts with empty stats, zero elapsed time and no previous DPS or TTK;
        // finish fills those last two from the stored Result.
        Trial trial = new Trial(oldTrial.courtId, dummy.m_20148_());
        trial.ownerId = owner.m_20148_();
        trial.config = config;
        trial.phase = PHASE_COUNTDOWN;
        trial.countdownTicks = COUNTDOWN_TICKS;
        // KILL mode counts this value down as damage is recorded; in DPS mode it is only
        // displayed.
        trial.virtualHealth = trial.config.referenceHealth();
        TRIALS_BY_DUMMY.put(trial.dummyId, trial);
        TRIALS_BY_PLAYER.put(owner.m_20148_(), trial);
        applyProfile(dummy, trial, true);
        sendLive(owner, trial, 0.0F);
        owner.m_6330_(SoundEvents.f_12215_.m_203334_(), SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /**
     * Iterates over a copy because resetCourt and finish add and remove TRIALS_BY_DUMMY entries
     * while the loop runs.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        for (Trial trial : List.copyOf(TRIALS_BY_DUMMY.values())) {
            if (!(level.m_8791_(trial.dummyId) instanceof TrainingDummyEntity dummy)) {
                Court court = COURTS.get(trial.courtId);
                // 假人所在区块未加载时暂不处理
                if (court != null && !level.m_143340_(dummyPosition(court.center))) {
                    continue;
                }
                // A court with no registered entry, or whose dummy is loaded but missing, is
                // reset, which spawns a replacement or drops the court.
                resetCourt(trial, true, server);
                continue;
            }
            maintainEntity(dummy);
            // The crit flag from critical is cleared on each server tick, so it can only mark a
            // recordDamage call made before the next tick reaches this trial.
            trial.critPending = false;
            if (trial.ownerId == null) {
                continue;
            }
            // Any of these owner conditions resets the court, in finished phase as well, so a
            // finished trial lasts only while its owner stays online, in the arena dimension and
            // visiting.
            ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
            if (owner == null || !owner.m_6084_()
                    || !owner.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)
                    || !EmberThroneEpilogueManager.isVisiting(trial.ownerId)) {
                resetCourt(trial, true, server);
                continue;
            }
            if (trial.phase == PHASE_COUNTDOWN) {
                // With 60 ticks, live snapshots go out at 40, 20 and 0. At 0 the phase becomes
                // running, and applyProfile with a runtime reset drops any effects gained during
                // the countdown. The continue means elapsedTicks first advances on the next tick.
                trial.countdownTicks--;
                if (trial.countdownTicks <= 0) {
                    trial.phase = PHASE_RUNNING;
                    applyProfile(dummy, trial, true);
                    owner.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 0.85F, 1.45F);
                }
                if (trial.countdownTicks % 20 == 0 || trial.countdownTicks <= 0) {
                    sendLive(owner, trial, 0.0F);
                }
                continue;
            }
            if (trial.phase == PHASE_RUNNING) {
                // elapsedTicks grows before the checks, so the first simulated attack lands on
                // tick 40. A 30-second config finishes when elapsedTicks reaches 600, and live
                // snapshots go out on every tenth tick before that.
                trial.elapsedTicks++;
                if (trial.config.simulatedAttacks()
                        && trial.elapsedTicks % SIMULATED_ATTACK_INTERVAL_TICKS == 0) {
                    performSimulatedAttack(owner, dummy);
                }
                // Hits are flushed every tick, before any finish, so the client receives the last
                // batch before the result snapshot.
                flushHits(owner, dummy, trial);
                if (trial.elapsedTicks >= trial.config.durationSeconds() * 20) {
                    finish(owner, dummy, trial);
                } else if (trial.elapsedTicks % 10 == 0) {
                    sendLive(owner, trial, 0.0F);
                }
            }
        }
    }

    /**
     * Has the dummy deal SIMULATED_ATTACK_DAMAGE to the owner through the owner's normal m_6469_
     * path, and restores in the finally block every value captured here so the owner keeps the
     * same health, absorption, timers, flags and armor durability. Returns early when the owner
     * fails m_6084_, passes m_5833_ or is out of range.
     */
    private static void performSimulatedAttack(ServerPlayer owner, TrainingDummyEntity dummy) {
        if (!owner.m_6084_() || owner.m_5833_() || owner.m_20280_(dummy) > SIMULATED_ATTACK_RANGE_SQR) {
            return;
        }
        float originalHealth = owner.m_21223_();
        float originalAbsorption = owner.m_6103_();
        int originalInvulnerableTime = owner.f_19802_;
        int originalHurtTime = owner.f_20916_;
        int originalHurtDuration = owner.f_20917_;
        boolean originalSilent = owner.m_20067_();
        boolean originalAbilityInvulnerable = owner.m_150110_().f_35934_;
        ItemStack[] originalArmor = new ItemStack[ARMOR_SLOTS.length];
        ItemStack[] originalArmorSnapshot = new ItemStack[ARMOR_SLOTS.length];
        int[] originalArmorDamage = new int[ARMOR_SLOTS.length];
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            originalArmor[i] = owner.m_6844_(ARMOR_SLOTS[i]);
            // A copy of each armor stack is kept so that a stack emptied during the hit can be put
            // back. originalArmor holds the live stacks, and the restore loop checks them by
            // identity.
            originalArmorSnapshot[i] = originalArmor[i].m_41777_();
            originalArmorDamage[i] = originalArmor[i].m_41773_();
            // 预先减去一点耐久损耗，抵消假攻击造成的盔甲磨损。
            if (originalArmor[i].m_41763_() && originalArmorDamage[i] > 0) {
                originalArmor[i].m_41721_(originalArmorDamage[i] - 1);
            }
        }
        try {
            // The invulnerability timer and the ability invulnerability flag are cleared so the
            // attack is not ignored; both are restored in the finally block.
            owner.f_19802_ = 0;
            owner.m_150110_().f_35934_ = false;
            owner.m_20225_(true);
            dummy.m_6674_(InteractionHand.MAIN_HAND);
            owner.m_6469_(dummy.m_269291_().m_269333_(dummy), SIMULATED_ATTACK_DAMAGE);
        } finally {
            // 恢复假攻击前的玩家状态。
            owner.m_21153_(Math.min(originalHealth, owner.m_21233_()));
            owner.m_7911_(originalAbsorption);
            owner.f_19802_ = originalInvulnerableTime;
            owner.f_20916_ = originalHurtTime;
            owner.f_20917_ = originalHurtDuration;
            owner.m_20225_(originalSilent);
            owner.m_150110_().f_35934_ = originalAbilityInvulnerable;
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                ItemStack current = owner.m_6844_(ARMOR_SLOTS[i]);
                // When the same stack is still in the slot, its damage value returns to the
                // captured value, undoing both the early decrement and any wear from the hit. A
                // slot that was emptied gets the snapshot back. A different non-empty stack is
                // left where it is.
                if (current == originalArmor[i] && current.m_41763_()) {
                    current.m_41721_(originalArmorDamage[i]);
                } else if (current.m_41619_() && !originalArmorSnapshot[i].m_41619_()) {
                    // 盔甲在假攻击中被移除时放回快照。
                    owner.m_8061_(ARMOR_SLOTS[i], originalArmorSnapshot[i]);
                }
            }
        }
    }

    /**
     * Damage is accepted only while an owned trial is running. A source with no resolvable player,
     * such as the environment, is accepted; a source owned by any other player is refused.
     */
    public static boolean canReceiveDamage(TrainingDummyEntity dummy, DamageSource source) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) {
            return false;
        }
        Optional<UUID> attacker = resolveOwner(source);
        return attacker.isEmpty() || attacker.filter(trial.ownerId::equals).isPresent();
    }

    public static boolean isRunning(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && trial.phase == PHASE_RUNNING && trial.ownerId != null;
    }

    /**
     * NaN means that no total applies: the target is not a dummy, or its trial is not running.
     */
    public static float recordedDamage(LivingEntity target) {
        if (!(target instanceof TrainingDummyEntity dummy)) {
            return Float.NaN;
        }
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && trial.phase == PHASE_RUNNING ? trial.totalDamage : Float.NaN;
    }

    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float damage) {
        recordDamage(dummy, source, damage, null);
    }

    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float damage,
            String exactKey) {
        recordDamage(dummy, source, damage, exactKey, false);
    }

    /**
     * Discards non-positive damage, trials that are not running or have no owner, an owner who is
     * offline, and damage whose resolved attacker is another player. An unresolved attacker
     * counts, as in canReceiveDamage. An exactKey bypasses source-based naming.
     */
    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float damage,
            String exactKey, boolean authoritativeCast) {
        if (damage <= 0.0F) {
            return;
        }
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) {
            return;
        }
        ServerPlayer owner = dummy.m_20194_() == null
                ? null : dummy.m_20194_().m_6846_().m_11259_(trial.ownerId);
        Optional<UUID> attacker = resolveOwner(source);
        if (owner == null || attacker.isPresent() && attacker.filter(trial.ownerId::equals).isEmpty()) {
            return;
        }
        TrainingDamageNames.Resolved key = exactKey != null
                ? TrainingDamageNames.known(exactKey)
                : TrainingDamageNames.resolve(source, owner, dummy);
        Stat stat = trial.stats.computeIfAbsent(key.id(), ignored -> new Stat(key.name()));
        // peek, not pop: the value pushed by beginHit stays until endHit removes it, so several
        // recordDamage calls inside one hit share the same raw value. Without an enclosing
        // beginHit, raw equals the final damage.
        Float rawFromListener = trial.raw.peek();
        float raw = rawFromListener == null ? damage : rawFromListener;
        // An authoritative cast is always filed under kind index 2; any other hit takes the index
        // that TrainingHit.classify returns for the source.
        int kind = authoritativeCast
                ? 2 : TrainingHit.classify(source);
        // A crit counts only when the direct entity is the owner, and the flag is consumed, so the
        // first qualifying hit after critical is the only one marked.
        boolean crit = trial.critPending && source.m_7640_() == owner;
        if (crit) {
            trial.critPending = false;
        }
        stat.hits++;
        stat.damage += damage;
        stat.raw += raw;
        stat.kinds[kind] += damage;
        if (crit) {
            stat.crits++;
        }
        stat.highestHit = Math.max(stat.highestHit, damage);
        // Buckets are whole seconds: a hit at elapsedTicks 45 adds to series[2]. Indices past the
        // 601-slot array are counted in the totals but not in the timeline.
        int bucket = trial.elapsedTicks / 20;
        if (bucket < stat.series.length) {
            stat.series[bucket] += damage;
        }
        trial.totalDamage += damage;
        trial.highestHit = Math.max(trial.highestHit, damage);
        // In KILL mode virtual health floors at zero. For example, a reference of 1000 with 1200
        // recorded damage leaves 0, and finish runs below after the hit has been queued.
        if (trial.config.mode() == TrainingConfig.Mode.KILL) {
            trial.virtualHealth = Math.max(0.0F, trial.virtualHealth - damage);
        }
        // 暴击命中使用带 "!" 的键，与普通命中分开合并。
        trial.pendingHits.merge(key.id() + (crit ? "!" : ""),
                new TrainingHit(damage, raw, kind, crit, 1), TrainingHit::merge);
        if (trial.config.mode() == TrainingConfig.Mode.KILL
                && trial.virtualHealth <= 0.0F) {
            finish(owner, dummy, trial);
        }
    }


    /**
     * beginHit and endHit act as a stack, so nested hits each see their own raw value. Every push
     * must be matched by an endHit, or later hits read a stale value.
     */
    public static void beginHit(TrainingDummyEntity dummy, float raw) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null) {
            trial.raw.push(raw);
        }
    }

    public static void endHit(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null && !trial.raw.isEmpty()) {
            trial.raw.pop();
        }
    }

    /**
     * Sets the crit flag only for the owner of a running trial; recordDamage reads and consumes
     * it.
     */
    public static void critical(TrainingDummyEntity dummy, Player player) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null && trial.phase == PHASE_RUNNING && player.m_20148_().equals(trial.ownerId)) {
            trial.critPending = true;
        }
    }

    /**
     * Sends every hit merged since the last flush in one packet, in first-seen key order, then
     * empties the buffer; tick calls it every running tick and finish calls it once more.
     */
    private static void flushHits(ServerPlayer owner, TrainingDummyEntity dummy, Trial trial) {
        if (trial.pendingHits.isEmpty()) {
            return;
        }
        ModMessages.sendToPlayer(new TrainingDummyHitPacket(dummy.m_19879_(),
                List.copyOf(trial.pendingHits.values())), owner);
        trial.pendingHits.clear();
    }

    // 模拟保护附魔减伤：每级 4 点，最多 20 点，每点减 4%。
    public static float applyProtectionSimulation(TrainingDummyEntity dummy,
            DamageSource source, float damage) {
        // Applies only while running and with a positive protection level, and sources tagged with
        // DamageTypeTags.f_268413_ skip it. For level 3: 12 points, so damage × (1 − 12/25) = 0.52
        // × damage; level 5 or higher caps at 20 points, which gives 0.2 × damage.
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.config.protectionLevel() <= 0
                || source.m_269533_(DamageTypeTags.f_268413_)) {
            return damage;
        }
        int level = Mth.m_14045_(trial.config.protectionLevel() * 4, 0, 20);
        return damage * (1.0F - level / 25.0F);
    }

    // 配置开启时，试炼进行中的假人返回固定易伤 0.75。
    public static float configuredLogosVulnerability(LivingEntity target) {
        // Non-dummies, and dummies whose trial is idle, counting down or finished, get 0.
        if (!(target instanceof TrainingDummyEntity dummy)) {
            return 0.0F;
        }
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && trial.phase == PHASE_RUNNING && trial.config.logosAdventSix() ? 0.75F : 0.0F;
    }

    /**
     * Looks the trial up by player, so only trials created by start count casts, and it creates an
     * empty stat when the skill has no damage yet. A key with casts becomes a group root in
     * damageGroup, so later keys such as "skill.part" roll up under "skill" in the snapshot.
     */
    public static void recordCast(ServerPlayer owner, String skillKey) {
        Trial trial = TRIALS_BY_PLAYER.get(owner.m_20148_());
        if (trial != null && trial.phase == PHASE_RUNNING) {
            TrainingDamageNames.Resolved resolved = TrainingDamageNames.known(skillKey);
            trial.stats.computeIfAbsent(skillKey, ignored -> new Stat(resolved.name())).casts++;
        }
    }

    /**
     * Runs for every dummy on every tick through tick. A court dummy with no trial gets m_146870_,
     * and any other dummy only has training turned off. A tracked dummy is put back on its
     * block-center spawn point facing yaw 180 whenever its position value against that point
     * exceeds 1.0E-6.
     */
    public static void maintainEntity(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null) {
            // Court dummies without a known trial are removed.
            if (dummy.getCourtId() != null) {
                dummy.m_146870_();
            } else {
                dummy.setTrainingActive(false);
            }
            return;
        }
        dummy.setTrainingActive(trial.phase == PHASE_RUNNING && trial.ownerId != null);
        Court court = COURTS.get(trial.courtId);
        if (court != null) {
            BlockPos spawn = dummyPosition(court.center);
            double x = spawn.m_123341_() + 0.5;
            double y = spawn.m_123342_();
            double z = spawn.m_123343_() + 0.5;
            if (dummy.m_20275_(x, y, z) > 1.0E-6) {
                dummy.m_7678_(x, y, z, 180.0F, 0.0F);
            }
        }
        dummy.m_20256_(Vec3.f_82478_);
        dummy.m_21557_(true);
        dummy.m_20242_(true);
        dummy.f_19802_ = 0;
        // Idle and finished dummies show 20 health and a plain name; the name is re-sent only when
        // the dummy's f_19797_ counter is a multiple of 20.
        if (trial.ownerId == null || trial.phase == PHASE_FINISHED) {
            dummy.m_20095_();
            setDisplayedHealth(dummy, 20.0F);
            if (dummy.f_19797_ % 20 == 0) {
                dummy.m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
            }
            return;
        }
        // This branch runs during countdown as well as running. Without retainWeaponDebuffs, every
        // effect outside the config is removed, and every modifier is removed from the three
        // listed attributes on each tick, so weapon debuffs never accumulate.
        if (!trial.config.retainWeaponDebuffs()) {
            clearUnconfiguredEffects(dummy, trial);
            dummy.m_20095_();
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22284_));
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22285_));
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22279_));
        }
        // Configured effects are refreshed every 20 ticks, which is well inside ensureEffect's
        // 50-tick threshold, and labels change every 10 ticks.
        if (dummy.f_19797_ % 20 == 0) {
            applyConfiguredEffects(dummy, trial);
        }
        if (dummy.f_19797_ % 10 == 0) {
            updateLabel(dummy, trial);
        }
        restoreDisplayedHealth(dummy);
    }

    public static void prepareForHit(TrainingDummyEntity dummy) {
        restoreDisplayedHealth(dummy);
    }

    /**
     * Idle dummies show 20 and DPS mode shows the reference health no matter how much damage is
     * taken. KILL mode shows virtual health floored at 1, so a drained dummy displays 1, not 0.
     */
    public static void restoreDisplayedHealth(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        float display = trial == null || trial.ownerId == null ? 20.0F
                : trial.config.mode() == TrainingConfig.Mode.DPS
                ? trial.config.referenceHealth() : Math.max(1.0F, trial.virtualHealth);
        setDisplayedHealth(dummy, display);
    }

    /**
     * Unlike the displayed value, KILL mode here floors at 0, and idle or finished trials pass the
     * caller's rounded health through unchanged.
     */
    public static float healthFor(TrainingDummyEntity dummy, float roundedHealth) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.ownerId == null || trial.phase == PHASE_FINISHED) {
            return roundedHealth;
        }
        return trial.config.mode() == TrainingConfig.Mode.DPS
                ? trial.config.referenceHealth() : Math.max(0.0F, trial.virtualHealth);
    }

    public static TrainingConfig profile(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial == null ? TrainingConfig.DEFAULT : trial.config;
    }

    /**
     * Countdown and running trials with an owner report the configured reference health instead of
     * the entity's own maximum.
     */
    public static float referenceMaxHealth(LivingEntity entity) {
        if (entity instanceof TrainingDummyEntity dummy) {
            Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
            if (trial != null && trial.ownerId != null && trial.phase != PHASE_FINISHED) {
                return trial.config.referenceHealth();
            }
        }
        return entity.m_21233_();
    }

    /**
     * The undead flag in the profile chooses between the two MobType constants; an untracked dummy
     * uses DEFAULT's flag.
     */
    public static MobType mobType(TrainingDummyEntity dummy) {
        return profile(dummy).undead() ? MobType.f_21641_ : MobType.f_21640_;
    }

    /**
     * Only trials created by start are in TRIALS_BY_PLAYER, so this does nothing for a player who
     * only opened the console.
     */
    public static void releasePlayer(UUID playerId, MinecraftServer server) {
        Trial trial = TRIALS_BY_PLAYER.remove(playerId);
        if (trial != null) {
            resetCourt(trial, true, server);
        }
    }

    /**
     * Saves only for players in a session, and stores the sanitized form so that start and open
     * read a cleaned config.
     */
    public static void saveConfig(ServerPlayer player, TrainingConfig config) {
        if (player == null || config == null
                || EmberThroneEpilogueManager.sessionIdFor(player.m_20148_()).isEmpty()) {
            return;
        }
        LAST_CONFIG_BY_PLAYER.put(player.m_20148_(), config.sanitized());
    }

    public static void forgetSettings(UUID playerId) {
        LAST_CONFIG_BY_PLAYER.remove(playerId);
        LAST_RESULT_BY_PLAYER.remove(playerId);
    }

    public static void destroyCourt(UUID courtId, MinecraftServer server) {
        destroyCourt(courtId, server, true);
    }

    /**
     * Idle trials have no owner and skip cleanup and notification. The dummy entity is removed
     * only when the arena level exists and the entity is found there.
     */
    private static void destroyCourt(UUID courtId, MinecraftServer server, boolean scheduleCleanup) {
        Court court = COURTS.remove(courtId);
        if (court == null) {
            return;
        }
        Trial trial = TRIALS_BY_DUMMY.remove(court.dummyId);
        if (trial != null && trial.ownerId != null) {
            AABB zone = trainingBounds(court);
            clearTransientEffects(trial.ownerId, zone, server);
            if (scheduleCleanup) {
                scheduleFollowupCleanup(trial.ownerId, zone, server);
            }
            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(trial.ownerId);
            if (owner != null) {
                ModMessages.sendToPlayer(snapshot(trial, PHASE_FINISHED, true, "", 0.0F), owner);
            }
        }
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        var entity = level == null ? null : level.m_8791_(court.dummyId);
        if (entity != null) {
            entity.m_146870_();
        }
    }

    /**
     * Passes false so no delayed cleanup is queued, then clears the player maps, which
     * destroyCourt leaves untouched.
     */
    public static void stopAll(MinecraftServer server) {
        for (UUID courtId : List.copyOf(COURTS.keySet())) {
            destroyCourt(courtId, server, false);
        }
        COURTS.clear();
        TRIALS_BY_DUMMY.clear();
        TRIALS_BY_PLAYER.clear();
        LAST_CONFIG_BY_PLAYER.clear();
        LAST_RESULT_BY_PLAYER.clear();
    }

    /**
     * The phase check makes a second call a no-op, for example a KILL finish from recordDamage
     * followed by the duration check.
     */
    private static void finish(ServerPlayer owner, TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_FINISHED) {
            return;
        }
        flushHits(owner, dummy, trial);
        trial.phase = PHASE_FINISHED;
        // The 0.05-second floor keeps the division finite. For example, 3000 damage over 600 ticks
        // is 30 seconds, so the DPS is 100; a finish at 0 ticks divides by 0.05.
        float seconds = Math.max(0.05F, trial.elapsedTicks / 20.0F);
        boolean killed = trial.config.mode() == TrainingConfig.Mode.KILL
                && trial.virtualHealth <= 0.0F;
        // Previous DPS and TTK are copied only when the last stored result used an equal config;
        // otherwise they stay NaN, and this result then replaces the stored one.
        Result previous = LAST_RESULT_BY_PLAYER.get(owner.m_20148_());
        if (previous != null && previous.config.equals(trial.config)) {
            trial.previousDps = previous.dps;
            trial.previousTtk = previous.ttk;
        }
        LAST_RESULT_BY_PLAYER.put(owner.m_20148_(), new Result(trial.config,
                trial.totalDamage / seconds, killed ? seconds : Float.NaN));
        clearTransientEffects(trial, owner.m_20194_());
        scheduleFollowupCleanup(trial, owner.m_20194_());
        dummy.m_21219_();
        dummy.m_20095_();
        restoreDisplayedHealth(dummy);
        // Sent with PHASE_RUNNING as the result event so that the snapshot carries the timeline.
        // The trial keeps its owner and stays attached to the dummy, with finished phase, until
        // the next start or reset.
        ModMessages.sendToPlayer(snapshot(trial, PHASE_RUNNING, true, "", 0.0F), owner);
        owner.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * Both removals only drop entries that still map to this trial, so releasing an old trial
     * leaves a newer one in place.
     */
    private static void releaseTrial(Trial trial, boolean notify, MinecraftServer server) {
        TRIALS_BY_DUMMY.remove(trial.dummyId, trial);
        if (trial.ownerId != null) {
            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            if (notify && server != null) {
                ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
                if (owner != null) {
                    ModMessages.sendToPlayer(snapshot(trial, PHASE_FINISHED, true, "", 0.0F), owner);
                }
            }
        }
    }

    /**
     * Without a court or a server the trial is only released. Otherwise the owner is looked up and
     * a replacement spawned first; cleanup runs while the court is still registered, because it
     * needs the court's zone, and the trial is released afterwards.
     */
    private static void resetCourt(Trial trial, boolean notifyOwner, MinecraftServer server) {
        Court court = COURTS.get(trial.courtId);
        if (court == null || server == null) {
            releaseTrial(trial, notifyOwner, server);
            return;
        }
        ServerPlayer owner = trial.ownerId == null ? null : server.m_6846_().m_11259_(trial.ownerId);
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        TrainingDummyEntity replacement = level == null ? null
                : spawnDummy(level, trial.courtId, dummyPosition(court.center));
        clearTransientEffects(trial, server);
        scheduleFollowupCleanup(trial, server);
        releaseTrial(trial, false, server);
        if (level != null) {
            var oldEntity = level.m_8791_(trial.dummyId);
            if (oldEntity != null) {
                oldEntity.m_146870_();
            }
            // A successful spawn gets a fresh idle trial. If the spawn fails or the level is
            // missing, the court itself is removed, and tick stops reviving it.
            if (replacement != null) {
                court.dummyId = replacement.m_20148_();
                TRIALS_BY_DUMMY.put(replacement.m_20148_(), new Trial(trial.courtId, replacement.m_20148_()));
            } else {
                COURTS.remove(trial.courtId, court);
            }
        } else {
            COURTS.remove(trial.courtId, court);
        }
        if (notifyOwner && owner != null) {
            ModMessages.sendToPlayer(snapshot(trial, PHASE_FINISHED, true, "", 0.0F), owner);
        }
    }

    /**
     * With resetRuntime set, all effects are cleared and the "fantasyweapons:training_runtime"
     * persistent tag is removed before the config's armor and toughness base values and effects
     * are applied.
     */
    private static void applyProfile(TrainingDummyEntity dummy, Trial trial, boolean resetRuntime) {
        if (resetRuntime) {
            dummy.m_21219_();
            dummy.getPersistentData().m_128473_("fantasyweapons:training_runtime");
        }
        AttributeInstance armor = dummy.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = dummy.m_21051_(Attributes.f_22285_);
        if (armor != null) {
            armor.m_22100_(trial.config.armor());
        }
        if (toughness != null) {
            toughness.m_22100_(trial.config.toughness());
        }
        applyConfiguredEffects(dummy, trial);
        restoreDisplayedHealth(dummy);
    }

    private static void applyConfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        if (trial.config.resistanceLevel() > 0) {
            ensureEffect(dummy, MobEffects.f_19606_, trial.config.resistanceLevel() - 1);
        }
        if (trial.config.lightBlessingCurse()) {
            ensureEffect(dummy, MyMod.LIGHT_BLESSING_CURSE.get(), 0);
        }
    }

    /**
     * Reapplies a 120-tick instance with the three false flags only when the effect is missing,
     * its amplifier differs, or fewer than 50 ticks remain. A resistance level of n therefore
     * becomes amplifier n − 1.
     */
    private static void ensureEffect(TrainingDummyEntity dummy, MobEffect effect, int amplifier) {
        MobEffectInstance current = dummy.m_21124_(effect);
        if (current != null && current.m_19564_() == amplifier && current.m_19557_() >= 50) {
            return;
        }
        dummy.m_7292_(new MobEffectInstance(effect, 120, amplifier, false, false, false));
    }

    private static void clearUnconfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        // Iterates over a copy because m_21195_ changes the active-effect collection while the
        // loop runs.
        for (MobEffectInstance instance : List.copyOf(dummy.m_21220_())) {
            MobEffect effect = instance.m_19544_();
            boolean configuredResistance = effect == MobEffects.f_19606_ && trial.config.resistanceLevel() > 0;
            boolean configuredBlessing = effect == MyMod.LIGHT_BLESSING_CURSE.get()
                    && trial.config.lightBlessingCurse();
            if (!configuredResistance && !configuredBlessing) {
                dummy.m_21195_(effect);
            }
        }
        applyConfiguredEffects(dummy, trial);
    }

    private static void clearAttributeModifiers(AttributeInstance attribute) {
        if (attribute == null) {
            return;
        }
        // Works on a copy of the modifier set, because each removal changes the set being walked.
        List.copyOf(attribute.m_22122_()).forEach(attribute::m_22130_);
    }

    private static void updateLabel(TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_COUNTDOWN) {
            // Rounds up to whole seconds with a minimum of 1: 60 ticks shows 3, 41 shows 3, 40
            // shows 2, and 1 shows 1.
            int number = Math.max(1, (trial.countdownTicks + 19) / 20);
            dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.countdown", number));
        } else if (trial.phase == PHASE_RUNNING) {
            // Remaining time and live DPS use one decimal with Locale.ROOT, so the decimal point
            // does not change with the server locale; DPS uses the same 0.05-second floor as
            // finish.
            float remaining = Math.max(0.0F, trial.config.durationSeconds() - trial.elapsedTicks / 20.0F);
            float elapsedSeconds = Math.max(0.05F, trial.elapsedTicks / 20.0F);
            if (trial.config.showLiveDps()) {
                dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.running_dps",
                        String.format(Locale.ROOT, "%.1f", remaining),
                        String.format(Locale.ROOT, "%.1f", trial.totalDamage / elapsedSeconds)));
            } else {
                dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.running",
                        String.format(Locale.ROOT, "%.1f", remaining)));
            }
        } else {
            dummy.m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy.finished"));
        }
    }

    private static void setDisplayedHealth(TrainingDummyEntity dummy, float health) {
        AttributeInstance maxHealth = dummy.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            // The maximum is clamped to the range 1 to 1024, and current health is never set below
            // 1, so a drained KILL dummy still reads 1.
            maxHealth.m_22100_(Math.max(1.0, Math.min(1024.0, health)));
        }
        dummy.m_21153_(Math.max(1.0F, health));
    }

    /**
     * Returns null when the entity type creates nothing or the level refuses to add the entity.
     * The court id is set before the add, so maintainEntity can recognize the dummy as a court
     * dummy.
     */
    private static TrainingDummyEntity spawnDummy(ServerLevel level, UUID courtId, BlockPos pos) {
        TrainingDummyEntity dummy = ModEntityTypes.TRAINING_DUMMY.get().m_20615_(level);
        if (dummy == null) {
            return null;
        }
        dummy.setCourtId(courtId);
        dummy.m_20242_(true);
        dummy.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 180.0F, 0.0F);
        if (!level.m_7967_(dummy)) {
            return null;
        }
        return dummy;
    }

    /**
     * Checks in order: a player causing entity; a living causing entity with a proxy owner from
     * NewKingCombatRules; then a projectile direct entity whose shooter is a player or a proxied
     * living entity. A living causer with no proxy falls through to the projectile check. Empty
     * means no player could be found.
     */
    private static Optional<UUID> resolveOwner(DamageSource source) {
        Entity owner = source.m_7639_();
        if (owner instanceof Player player) {
            return Optional.of(player.m_20148_());
        }
        if (owner instanceof LivingEntity living) {
            Optional<UUID> proxied = NewKingCombatRules.ownerId(living);
            if (proxied.isPresent()) {
                return proxied;
            }
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile) {
            Entity shooter = projectile.m_19749_();
            if (shooter instanceof Player player) {
                return Optional.of(player.m_20148_());
            }
            if (shooter instanceof LivingEntity living) {
                return NewKingCombatRules.ownerId(living);
            }
        }
        return Optional.empty();
    }

    private static void clearTransientEffects(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) {
            return;
        }
        Court court = COURTS.get(trial.courtId);
        if (court == null) {
            return;
        }
        clearTransientEffects(trial.ownerId, trainingBounds(court), server);
    }

    /**
     * Owned projectiles inside the zone are removed even when the owner is offline; the area and
     * field handlers run only for an online owner.
     */
    private static void clearTransientEffects(UUID ownerId, AABB trainingZone, MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        for (Projectile projectile : level.m_6443_(Projectile.class, trainingZone,
                candidate -> candidate.m_19749_() != null
                        && ownerId.equals(candidate.m_19749_().m_20148_()))) {
            projectile.m_146870_();
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner == null) {
            return;
        }
        VictoryCombatHandler.clearTrainingAreas(owner, trainingZone);
        BingJieHandler.cancelTrainingField(owner, trainingZone);
    }

    // 在 1 tick 与 6 tick 后再次清理训练区内玩家留下的投射物与场地效果。
    private static void scheduleFollowupCleanup(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) {
            return;
        }
        Court court = COURTS.get(trial.courtId);
        if (court == null) {
            return;
        }
        scheduleFollowupCleanup(trial.ownerId, trainingBounds(court), server);
    }

    private static void scheduleFollowupCleanup(UUID ownerId, AABB trainingZone,
            MinecraftServer server) {
        // 玩家已开始新一轮未结束的试炼时跳过清理。
        Runnable delayedCleanup = () -> {
            Trial active = TRIALS_BY_PLAYER.get(ownerId);
            if (active != null && active.phase != PHASE_FINISHED) {
                return;
            }
            clearTransientEffects(ownerId, trainingZone, server);
        };
        // The owner id and zone are captured now, so both delayed runs still clean the area after
        // destroyCourt has removed the court.
        DelayedTaskScheduler.scheduleDetached(1L, delayedCleanup);
        DelayedTaskScheduler.scheduleDetached(6L, delayedCleanup);
    }

    /**
     * The zone is built from the dummy's block, not the court center, grown by 18, 8 and 18
     * through m_82377_.
     */
    private static AABB trainingBounds(Court court) {
        BlockPos min = dummyPosition(court.center);
        return new AABB(min).m_82377_(18.0, 8.0, 18.0);
    }

    /**
     * Live updates use event kind 1 and always report canStart as true, because only the owner
     * receives them.
     */
    private static void sendLive(ServerPlayer owner, Trial trial, float value) {
        ModMessages.sendToPlayer(snapshot(trial, 1, true, "", value), owner);
    }

    private static TrainingDummySnapshotPacket snapshot(Trial trial, int eventKind,
            boolean canStart, String ownerName, float value) {
        return snapshot(trial, eventKind, canStart, ownerName, value, trial.config);
    }

    /**
     * Each stat's own damage is summed under its group root. The sort puts groups with more total
     * damage first, places the root before its children, and orders the rest by their own damage.
     * For example, "a" with casts and 100 damage plus "a.b" with 300 gives group "a" a total of
     * 400.
     */
    private static TrainingDummySnapshotPacket snapshot(Trial trial, int eventKind,
            boolean canStart, String ownerName, float value, TrainingConfig displayedConfig) {
        // Casts and derived damage are grouped under their cast root.
        Map<String, Double> rootDamage = new HashMap<>();
        for (var entry : trial.stats.entrySet()) {
            rootDamage.merge(damageGroup(entry.getKey(), trial.stats), (double) entry.getValue().damage, Double::sum);
        }
        List<Map.Entry<String, Stat>> ordered = new ArrayList<>(trial.stats.entrySet());
        ordered.sort((left, right) -> {
            String leftRoot = damageGroup(left.getKey(), trial.stats);
            String rightRoot = damageGroup(right.getKey(), trial.stats);
            int groupCompare = Double.compare(rootDamage.getOrDefault(rightRoot, 0.0),
                    rootDamage.getOrDefault(leftRoot, 0.0));
            if (groupCompare != 0) {
                return groupCompare;
            }
            // Keep group roots before their children, then order by damage.
            int leftRank = left.getKey().equals(leftRoot) ? 0 : 1;
            int rightRank = right.getKey().equals(rightRoot) ? 0 : 1;
            if (leftRank != rightRank) {
                return Integer.compare(leftRank, rightRank);
            }
            return Float.compare(right.getValue().damage, left.getValue().damage);
        });
        List<TrainingDummySnapshotPacket.Entry> entries = ordered.stream()
                .map(entry -> snapshotEntry(entry.getKey(), entry.getValue(), trial.stats)).toList();
        List<TrainingDummySnapshotPacket.Series> timeline = eventKind == PHASE_RUNNING
                ? timeline(trial, rootDamage) : List.of();
        // entityId is -1 when the dummy is not loaded, and previous DPS and TTK stay NaN unless
        // finish found a comparable earlier run.
        return new TrainingDummySnapshotPacket(eventKind, entityId(trial), canStart, ownerName,
                trial.phase, trial.countdownTicks, displayedConfig, trial.elapsedTicks,
                trial.totalDamage, trial.virtualHealth, trial.highestHit, value, entries, timeline,
                trial.previousDps, trial.previousTtk);
    }

    private static List<TrainingDummySnapshotPacket.Series> timeline(Trial trial, Map<String, Double> rootDamage) {
        // The second count rounds up with a minimum of 1, so 610 elapsed ticks give 31 slots per
        // band.
        int seconds = Math.max(1, (trial.elapsedTicks + 19) / 20);
        List<String> topRoots = rootDamage.entrySet().stream()
                .sorted((left, right) -> Double.compare(right.getValue(), left.getValue()))
                .limit(TIMELINE_BANDS).map(Map.Entry::getKey).toList();
        Map<String, float[]> rootSeries = new LinkedHashMap<>();
        for (String root : topRoots) {
            rootSeries.put(root, new float[seconds]);
        }
        float[] other = new float[seconds];
        for (var entry : trial.stats.entrySet()) {
            float[] destination = rootSeries.getOrDefault(damageGroup(entry.getKey(), trial.stats), other);
            float[] source = entry.getValue().series;
            for (int i = 0; i < seconds && i < source.length; i++) {
                destination[i] += source[i];
            }
        }
        List<TrainingDummySnapshotPacket.Series> result = new ArrayList<>();
        rootSeries.forEach((root, values) -> result.add(new TrainingDummySnapshotPacket.Series(root, values)));
        // The unnamed band is added only when some value in it is positive, so a trial whose
        // damage all falls in the top groups sends no empty band.
        for (float value : other) {
            if (value > 0.0F) {
                result.add(new TrainingDummySnapshotPacket.Series("", other));
                break;
            }
        }
        return result;
    }

    /**
     * Walks the key's dotted prefixes from longest to shortest and returns the first one that has
     * casts. For example, "fire.burst.tick" checks "fire.burst" and then "fire". A key without
     * such an ancestor is its own root, even when it has no casts.
     */
    private static String damageGroup(String key, Map<String, Stat> stats) {
        int cut = key.lastIndexOf('.');
        while (cut > 0) {
            String parent = key.substring(0, cut);
            Stat parentStat = stats.get(parent);
            if (parentStat != null && parentStat.casts > 0) {
                return parent;
            }
            cut = parent.lastIndexOf('.');
        }
        return key;
    }

    /**
     * Adds to the stat every key that starts with id followed by a dot, at any depth and whether
     * or not it has casts; casts come only from the stat itself.
     */
    private static TrainingDummySnapshotPacket.Entry snapshotEntry(String id, Stat stat,
            Map<String, Stat> allStats) {
        int hits = stat.hits;
        float damage = stat.damage;
        float raw = stat.raw;
        int crits = stat.crits;
        float[] kinds = stat.kinds.clone();
        float highest = stat.highestHit;
        String childPrefix = id + ".";
        for (var child : allStats.entrySet()) {
            if (!child.getKey().startsWith(childPrefix)) {
                continue;
            }
            Stat line = child.getValue();
            hits += line.hits;
            damage += line.damage;
            raw += line.raw;
            crits += line.crits;
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] += line.kinds[i];
            }
            highest = Math.max(highest, line.highestHit);
        }
        // The dominant kind is the index with the most damage, ties go to the lower index, and all
        // zeros give 0.
        int dominant = 0;
        for (int i = 1; i < kinds.length; i++) {
            if (kinds[i] > kinds[dominant]) {
                dominant = i;
            }
        }
        return new TrainingDummySnapshotPacket.Entry(id, stat.name, stat.casts, hits, damage,
                highest, raw, crits, dominant);
    }

    private static int entityId(Trial trial) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        var entity = level == null ? null : level.m_8791_(trial.dummyId);
        return entity == null ? -1 : entity.m_19879_();
    }

    /**
     * dummyId is the only mutable field; start and resetCourt repoint it to each replacement
     * dummy, and consolePos is computed once from the center.
     */
    private static final class Court {
        private final UUID id;
        private final BlockPos center;
        private final BlockPos consolePos;
        private UUID dummyId;

        private Court(UUID id, BlockPos center, UUID dummyId) {
            this.id = id;
            this.center = center;
            this.consolePos = TrainingGroundManager.consolePosition(center);
            this.dummyId = dummyId;
        }

        private BlockPos consolePos() {
            return consolePos;
        }
    }

    /**
     * Each dummy gets a new Trial, so courtId and dummyId never change, and a restart or reset
     * replaces the whole object rather than reusing it.
     */
    private static final class Trial {
        private final UUID courtId;
        private final UUID dummyId;
        private UUID ownerId;
        private TrainingConfig config = TrainingConfig.DEFAULT;
        private int phase = PHASE_IDLE;
        private int countdownTicks;
        private int elapsedTicks;
        private float totalDamage;
        /**
         * Starts at DEFAULT's reference health; start overwrites it with the chosen config's
         * value.
         */
        private float virtualHealth = TrainingConfig.DEFAULT.referenceHealth();
        private float highestHit;
        private boolean critPending;
        /**
         * NaN means that no earlier result with an equal config existed when finish ran.
         */
        private float previousDps = Float.NaN;
        private float previousTtk = Float.NaN;
        /**
         * Stack of raw values from beginHit; recordDamage reads the top entry without removing it.
         */
        private final ArrayDeque<Float> raw = new ArrayDeque<>();
        /**
         * Insertion order is kept, so a hit packet lists keys in first-hit order; the crit and
         * normal variants of one key are separate entries.
         */
        private final Map<String, TrainingHit> pendingHits = new LinkedHashMap<>();
        private final Map<String, Stat> stats = new LinkedHashMap<>();

        private Trial(UUID courtId, UUID dummyId) {
            this.courtId = courtId;
            this.dummyId = dummyId;
        }
    }

    private static final class Stat {
        private final Component name;
        private int casts;
        private int hits;
        private int crits;
        private float damage;
        private float raw;
        private float highestHit;
        /**
         * Indexed by the kind from TrainingHit.classify, with 2 used for authoritative casts,
         * holding damage per kind for snapshotEntry's dominant pick.
         */
        private final float[] kinds = new float[5];
        /**
         * One damage bucket per elapsed second, indices 0 to 600; recordDamage skips hits beyond
         * the last index.
         */
        private final float[] series = new float[601];

        private Stat(Component name) {
            this.name = name;
        }
    }

    /**
     * Compared by config equality in finish; ttk is NaN for runs that did not kill the dummy.
     */
    private record Result(TrainingConfig config, float dps, float ttk) {}
}
