package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.combat.TargetedLightning;
import com.example.mymod.doria.DoriaGrandJudgmentLedger;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

public class ThunderTridentEntity extends ThrownTrident implements ItemSupplier {

    /**
     * Packed appearance value written once from the item stack by `JudgmentLook.pack`; `look()`
     * reads it back and the enhanced impact turns it into a judgment with
     * `JudgmentLook.judgmentOf`.
     */
    private static final EntityDataAccessor<Integer> DATA_LOOK = SynchedEntityData.m_135353_(
            ThunderTridentEntity.class, EntityDataSerializers.f_135028_);

    // 同步冰冻状态到客户端
    private static final EntityDataAccessor<Boolean> DATA_SILENCE_FROZEN =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Reads the synced frozen flag; grand-judgment freezing itself is triggered by the
     * "mymod:silence_frozen" persistent-data key, not by this flag.
     */
    public boolean isSilenceFrozen() {
        return this.f_19804_.m_135370_(DATA_SILENCE_FROZEN);
    }

    public void setSilenceFrozen(boolean frozen) {
        this.f_19804_.m_135381_(DATA_SILENCE_FROZEN, frozen);
    }

    /**
     * Server-side registry of grand judgments, filled by `configureGrandJudgment` and emptied by
     * `m_142687_` and by the prune in `findActiveGrandJudgments`; weak keys keep a forgotten
     * entity from being held in memory.
     */
    private static final Set<ThunderTridentEntity> ACTIVE_GRAND_JUDGMENTS = Collections.newSetFromMap(new WeakHashMap<>());

    private static final EntityDataAccessor<Boolean> DATA_ENHANCED_MODE = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_JUDGMENT = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_DISPELLED = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_GRAND_PHASE = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GRAND_DISSOLVE = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_X = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Y = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Z = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_X = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Y = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Z = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_X = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Y = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Z = SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Phase ticks the projection holds still before it starts moving; phase 20 is the launch tick.
     */
    public static final int GRAND_JUDGMENT_WINDUP_TICKS = 20;
    /**
     * Length of the fade-out after a dispel; the dissolve counter runs from 1 up to this cap.
     */
    public static final int GRAND_JUDGMENT_DISSOLVE_TICKS = 12;

    /**
     * Blocks the virtual projection point advances per phase tick, on the server (travel distance)
     * and on the client (visual position).
     */
    private static final double GRAND_JUDGMENT_SPEED = 24.0D;
    /**
     * Persistent-data key for the cast-attempt UUID; a trident that carries it but has no
     * `castScope` is treated as reloaded and discarded in `m_8119_`.
     */
    private static final String CAST_ATTEMPT = "fantasyweapons:thunder_trident_attempt";
    /**
     * Persistent-data flag set by `m_5602_` when a non-player owns the trident;
     * `triggerEnhancedEffects` returns early while it is set.
     */
    private static final String NON_PLAYER_OWNER = "fantasyweapons:thunder_trident_non_player_owner";
    /**
     * Null when the thrower was not a `ServerPlayer` or the entity was built by the type-only
     * constructor; `m_8119_` may capture it later from the owner.
     */
    private TridentCastScope castScope;

    public ThunderTridentEntity(Level level, Player player, ItemStack itemStack, boolean enhanced) {
        super(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), level);
        m_5602_(player);
        // The scope is captured only for server players, so a client-side instance always starts
        // with no scope.
        this.castScope = player instanceof ServerPlayer serverPlayer ? TridentCastScope.capture(serverPlayer) : null;
        // Storing the attempt UUID persistently means that after a save and reload (scope null,
        // key present) the trident discards itself instead of running a stale cast.
        if (castScope != null && castScope.attempt() != null) {
            this.getPersistentData().m_128362_(CAST_ATTEMPT, this.castScope.attempt());
        }
        this.itemStack = itemStack;
        // Gravity is switched off from the start; the enhanced tick also re-applies this each tick
        // in case it was cleared.
        this.m_20242_(true);
        this.f_19804_.m_135381_(DATA_ENHANCED_MODE, enhanced);
        this.f_19804_.m_135381_(DATA_LOOK, JudgmentLook.pack(itemStack));
    }

    /**
     * Raw packed appearance value, passed to `JudgmentLook.judgmentOf` when the impact effect is
     * built.
     */
    public int look() {
        return this.f_19804_.m_135370_(DATA_LOOK);
    }

    @Override
    protected void m_8097_() {
        // Defaults for every synced key; the direction defaults to straight down, which matches
        // the fallback in `getGrandDirection`.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SILENCE_FROZEN, false);
        this.f_19804_.m_135372_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135372_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135372_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Y, -1.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_ENHANCED_MODE, false);
        this.f_19804_.m_135372_(DATA_LOOK, 0);
    }

    // --- Ticket Type 定义 ---
    public static final TicketType<Integer> TRIDENT_TICKET = TicketType.m_9465_(
            "thunder_trident_forced",
            Comparator.comparingInt(i -> i),
            120
    );

    /**
     * Chunk currently force-loaded for this trident, shared by `forceTravelChunk`,
     * `handleEnhancedTick` and the release in `m_142687_`; null means nothing is forced yet.
     */
    private ChunkPos lastKnownChunkPos = null;

    public boolean isEnhanced() {
        return this.f_19804_.m_135370_(DATA_ENHANCED_MODE);
    }

    /**
     * Blocks the grand projection has covered so far along its direction; it lives only on the
     * server and is not synced.
     */
    private double grandJudgmentTravelDistance;
    /**
     * Travel cap; once the travelled distance reaches it, the projection detonates at its end
     * point.
     */
    private double grandJudgmentMaxTravelDistance = 512.0D;
    /**
     * Client watchdog memory of the last phase seen; starting at `Integer.MIN_VALUE` makes the
     * first observed phase count as a change.
     */
    private int clientLastGrandPhase = Integer.MIN_VALUE;
    private int clientGrandPhaseStallTicks;

    /**
     * Arms the projection: the direction is normalised (a near-zero vector becomes straight down),
     * all vectors are synced as floats, and phase, dissolve and dispel are reset. The cap is at
     * least one step, so a requested 10 becomes 24. Velocity is zeroed and the no-physics flag is
     * set so vanilla movement leaves the entity alone. Only the server copy joins
     * `ACTIVE_GRAND_JUDGMENTS`.
     */
    public void configureGrandJudgment(Vec3 direction, Vec3 target, Vec3 origin, double maxTravelDistance) {
        Vec3 dir = direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_X, (float) dir.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Y, (float) dir.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Z, (float) dir.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_X, (float) target.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Y, (float) target.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Z, (float) target.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_X, (float) origin.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Y, (float) origin.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Z, (float) origin.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.grandJudgmentTravelDistance = 0.0D;
        this.grandJudgmentMaxTravelDistance = Math.max(GRAND_JUDGMENT_SPEED, maxTravelDistance);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        if (!this.m_9236_().f_46443_) ACTIVE_GRAND_JUDGMENTS.add(this);
    }

    /**
     * Marks the entity as a held grand-judgment anchor without touching direction, target, origin
     * or travel distance, and without registering it in `ACTIVE_GRAND_JUDGMENTS`.
     */
    public void configureGrandAnchor() {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        this.m_20242_(true);
    }

    public boolean isGrandJudgment() { return this.f_19804_.m_135370_(DATA_GRAND_JUDGMENT); }
    public boolean isGrandProjectionDispelled() { return this.f_19804_.m_135370_(DATA_GRAND_DISPELLED); }
    public int getGrandPhase() { return this.f_19804_.m_135370_(DATA_GRAND_PHASE); }
    public int getGrandDissolveTicks() { return this.f_19804_.m_135370_(DATA_GRAND_DISSOLVE); }

    public Vec3 getGrandDirection() {
        Vec3 dir = new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_DIR_X),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Y),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Z)
        );
        // Synced floats are normalised again on read; an all-zero triple falls back to straight
        // down, as in `configureGrandJudgment`.
        return dir.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : dir.m_82541_();
    }

    public Vec3 getGrandTarget() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_X),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Y),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Z)
        );
    }

    public Vec3 getGrandOrigin() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_X),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Y),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Z)
        );
    }

    /**
     * Rebuilds the projection's position from the phase alone, so the client needs no synced
     * travel distance. Example: phase 23 with partialTick 0.5 gives (23.5 − 20) × 24 = 84 blocks
     * from the origin; any phase below 20 gives the origin itself.
     */
    public Vec3 getGrandVisualPosition(float partialTick) {
        double activeDistance = Math.max(0.0D, getGrandPhase() + partialTick - GRAND_JUDGMENT_WINDUP_TICKS) * GRAND_JUDGMENT_SPEED;
        return getGrandOrigin().m_82549_(getGrandDirection().m_82490_(activeDistance));
    }

    /**
     * Fade-in over the first 14 phase ticks, eased with smoothstep, multiplied by a linear
     * fade-out over the dissolve ticks. Example: phase 7 and dissolve 6 at partialTick 0 give
     * appear 0.5 (eased 0.5) and vanish 0.5, so opacity 0.25.
     */
    public float getGrandProjectionOpacity(float partialTick) {
        if (!isGrandJudgment()) return 0.0F;
        float appear = net.minecraft.util.Mth.m_14036_((getGrandPhase() + partialTick) / 14.0F, 0.0F, 1.0F);
        float appearEased = appear * appear * (3.0F - 2.0F * appear);
        float vanish = net.minecraft.util.Mth.m_14036_((getGrandDissolveTicks() + partialTick) / GRAND_JUDGMENT_DISSOLVE_TICKS, 0.0F, 1.0F);
        return appearEased * (1.0F - vanish);
    }

    /**
     * True only on the client, and only after `updateClientGrandVisualWatchdog` has counted more
     * than 40 ticks without a phase change.
     */
    public boolean isGrandVisualStalled() {
        return this.m_9236_().f_46443_ && this.clientGrandPhaseStallTicks > 40;
    }

    /**
     * Turns a projection back into a real moving trident. The entity is placed at the server-side
     * travelled point, given a velocity of 24 along the direction and gets its physics back. The
     * dissolve counter starts at 1 so the fade begins at once. The early return makes repeated
     * calls harmless.
     */
    public void dispelGrandProjection() {
        if (!isGrandJudgment() || isGrandProjectionDispelled()) return;

        // Uses the server's travel distance rather than the phase-based visual position, so the
        // entity appears where the server last clipped the path.
        Vec3 current = getGrandOrigin().m_82549_(getGrandDirection().m_82490_(this.grandJudgmentTravelDistance));
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 1);
        this.m_6034_(current.f_82479_, current.f_82480_, current.f_82481_);
        this.m_20256_(getGrandDirection().m_82490_(GRAND_JUDGMENT_SPEED));
        this.f_19864_ = true;
        this.m_36790_(false);
    }

    /**
     * Drops the grand-judgment flag and launches the entity from `origin` with `direction` as its
     * raw velocity (not normalised), with physics on and gravity still off.
     */
    public void releaseGrandAnchor(Vec3 origin, Vec3 direction) {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        this.m_20256_(direction);
        this.m_36790_(false);
        this.m_20242_(true);
        this.f_19864_ = true;
    }

    /**
     * Tests the phase-based visual point at partialTick 0 against the area grown by 1 block on
     * each side; a dispelled projection never counts.
     */
    public boolean isGrandVisualInside(AABB area) {
        return isGrandJudgment() && !isGrandProjectionDispelled() && area.m_82400_(1.0D).m_82390_(getGrandVisualPosition(0.0F));
    }

    /**
     * Removed entities are pruned first, then results are filtered to the requested level, since
     * the set holds tridents from every dimension.
     */
    public static List<ThunderTridentEntity> findActiveGrandJudgments(ServerLevel level, AABB area) {
        ACTIVE_GRAND_JUDGMENTS.removeIf(e -> e == null || e.m_213877_());
        List<ThunderTridentEntity> hits = new ArrayList<>();
        for (ThunderTridentEntity entity : ACTIVE_GRAND_JUDGMENTS) {
            if (entity.m_9236_() == level && entity.isGrandVisualInside(area)) hits.add(entity);
        }
        return hits;
    }
    /**
     * Server-side countdown in ticks. It is decremented in the normal path and in
     * `tickGrandJudgment`, so both share the same 200-tick limit.
     */
    private int lifeTime = 200;
    private final ItemStack itemStack;
    /**
     * UUIDs already handed to `strikeArea`; an entity is added before the strike is tried, so each
     * entity gets at most one lightning attempt per trident, hit or miss.
     */
    private final Set<UUID> attemptedBolts = new HashSet<>();
    /**
     * Entities the lightning actually hit; `triggerNormalHitEffects` turns them into the UUID list
     * for the delayed second strike.
     */
    private final Set<LivingEntity> struckEntities = new HashSet<>();
    private final Random random = new Random();
    /**
     * Type-only constructor used when the entity is created from its type, for example on reload
     * or on the client; it has no cast scope and uses a fresh default trident stack.
     */
    public ThunderTridentEntity(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); this.castScope = null; this.itemStack = new ItemStack(MyMod.THUNDER_TRIDENT.get()); }

    /**
     * Returns an empty stack here, while `m_7846_` exposes the stored stack through
     * `ItemSupplier`.
     */
    @Override public ItemStack m_7941_() { return ItemStack.f_41583_; }
    @Override public ItemStack m_7846_() { return this.itemStack; }
    /**
     * Keeps `NON_PLAYER_OWNER` in step with the owner: a player owner clears it, any other
     * non-null owner sets it, and a null owner leaves it unchanged.
     */
    @Override public void m_5602_(Entity owner) { super.m_5602_(owner); if (owner instanceof Player) this.getPersistentData().m_128473_(NON_PLAYER_OWNER); else if (owner != null) this.getPersistentData().m_128379_(NON_PLAYER_OWNER, true); }

    @Override
    public void m_8119_() {
        // A reloaded cast or one inside a dungeon is discarded before any vanilla movement runs.
        if (castScope == null && m_9236_() instanceof ServerLevel level) {
            if (getPersistentData().m_128403_(CAST_ATTEMPT) || DungeonDimensions.isDungeon(level)) {
                m_146870_();
                return;
            }
            // A trident with no stored attempt, outside a dungeon, re-captures a scope from its
            // owner, but only when the owner is a server player in the same level.
            if (m_19749_() instanceof ServerPlayer owner && owner.m_284548_() == level) {
                castScope = TridentCastScope.capture(owner);
            }
        }
        // A scope that carries an attempt but is no longer active ends the trident at once; a
        // scope without an attempt is never checked here.
        if (castScope != null && castScope.attempt() != null && !castScope.active()) {
            m_146870_();
            return;
        }
        // An undispelled projection skips vanilla movement, the lifetime countdown below and the
        // mode handlers; `tickGrandJudgment` handles all of these for it.
        if (isGrandJudgment() && !isGrandProjectionDispelled()) { tickGrandJudgment(); return; }
        super.m_8119_();
        // The lifetime counts only on the server; the client copy goes away when the server
        // removes the entity.
        if (!this.m_9236_().f_46443_) {
            this.lifeTime--;
            if (this.lifeTime <= 0) { this.m_146870_(); return; }
        }
        if (isEnhanced()) this.handleEnhancedTick(); else this.handleNormalTick();
        if (this.m_9236_().f_46443_) this.handleClientParticles();
        // Reached by grand judgments only after a dispel, so this call advances the dissolve
        // counter rather than the phase.
        if (!this.m_9236_().f_46443_ && isGrandJudgment() && !this.m_213877_()) this.advanceGrandJudgmentPhase();
    }

    /**
     * Holds the entity still each tick (no physics, no gravity, zero velocity) and moves it to the
     * owner's eye position when the owner is alive and in the same level. The phase advances only
     * when `prepareGrandJudgmentTick` reports no impact and the entity is still present, so a
     * detonating tick never bumps the phase.
     */
    private void tickGrandJudgment() {
        this.m_36790_(true); this.m_20242_(true); this.m_20256_(Vec3.f_82478_);
        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }
        Entity owner = this.m_19749_();
        if (owner != null && owner.m_6084_() && owner.m_9236_() == this.m_9236_()) {
            Vec3 pos = owner.m_146892_();
            this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        if (!this.m_9236_().f_46443_ && !prepareGrandJudgmentTick() && !this.m_213877_()) this.advanceGrandJudgmentPhase();
    }

    /**
     * Counts consecutive calls during which the synced phase stayed the same; any change resets
     * the count to zero. `isGrandVisualStalled` reads this count.
     */
    private void updateClientGrandVisualWatchdog() {
        int phase = getGrandPhase();
        if (phase != clientLastGrandPhase) { clientLastGrandPhase = phase; clientGrandPhaseStallTicks = 0; }
        else clientGrandPhaseStallTicks++;
    }

    // Adds thunder effects on top of the vanilla trident impact
    @Override
    protected void m_6532_(HitResult result) {
        // Collisions are ignored while the projection is active; the entity has no physics then,
        // and impacts come only from the clip test in `prepareGrandJudgmentTick`.
        if (isGrandJudgment() && !isGrandProjectionDispelled()) return;

        super.m_6532_(result);
        if (!this.m_20193_().f_46443_) {
            // The enhanced path reads the impact point, discards the trident and then runs the
            // effects; the normal path runs its effects first and discards afterwards.
            if (isEnhanced()) {
                Vec3 impact = result.m_82450_();
                m_146870_();
                triggerEnhancedEffects(impact);
            } else {
                triggerNormalHitEffects(result);
                m_146870_();
            }
        }
    }

    private Player effectOwner() {
        // Null when a captured scope has gone inactive or the owner is not a player; effects that
        // need an owner then do nothing.
        return (castScope != null && !castScope.active()) || !(m_19749_() instanceof Player owner) ? null : owner;
    }

    private void triggerNormalHitEffects(HitResult result) {
        Player owner = effectOwner();
        if (owner == null) return;
        ServerPlayer sp = owner instanceof ServerPlayer s ? s : null;
        // Training records are made only for server players; the same split decides below whether
        // each hurt call is wrapped in a `TrainingDamageContext`.
        if (sp != null) com.example.mymod.kingarmor.boss.training.TrainingGroundManager.recordCast(sp, "thunder_trident.impact");

        Vec3 impact = result.m_82450_();
        // Base 20 plus the user's original health, uncapped.
        float baseDamage = 20.0f + (BaoshiRuntime.originalHealth(owner) * 1.0f);

        // AoE damage around impact (4 blocks), allies excluded.
        net.minecraft.world.phys.AABB zone = new net.minecraft.world.phys.AABB(impact, impact).m_82400_(4.0);
        // Every living, non-allied target within 4 blocks of the impact except the owner takes a
        // flat 1 damage and a knockback of strength 1 away from the impact; a direct-hit target
        // also takes this first if it is inside the zone.
        for (LivingEntity t : m_9236_().m_6443_(LivingEntity.class, zone,
                e -> e.m_6084_() && e != owner && !com.example.mymod.kingarmor.boss.EmberThroneTeamRules.areAllied(owner, e))) {
            // Sanctuary rules can exclude single targets; a denied target is skipped and the loop
            // goes on.
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(owner, this, t).allowed()) continue;
            if (sp != null) { try (var s = com.example.mymod.kingarmor.boss.training.TrainingDamageContext.push(sp, "thunder_trident.impact.wave")) { t.m_6469_(owner.m_269291_().m_269075_(owner), 1.0f); } }
            else t.m_6469_(owner.m_269291_().m_269075_(owner), 1.0f);
            // Knockback
            t.m_147240_(1.0, impact.f_82479_ - t.m_20185_(), impact.f_82481_ - t.m_20189_());
        }

        // Direct hit on entity
        LivingEntity directHit = null;
        // Only a living entity hit takes the main damage. Example: an original health of 30 gives
        // 20 + 30 = 50 trident damage.
        if (result.m_6662_() == HitResult.Type.ENTITY && ((net.minecraft.world.phys.EntityHitResult) result).m_82443_() instanceof LivingEntity le) {
            // A sanctuary denial here returns from the whole method, so no sound, particle or
            // second strike follows.
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(owner, this, le).allowed()) return;
            directHit = le;
            if (sp != null) { try (var s = com.example.mymod.kingarmor.boss.training.TrainingDamageContext.push(sp, "thunder_trident.impact.direct")) { directHit.m_6469_(owner.m_269291_().m_269525_(this, owner), baseDamage); } }
            else directHit.m_6469_(owner.m_269291_().m_269525_(this, owner), baseDamage);
        }

        // Impact sound
        m_9236_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 1.0F);

        // Impact particle
        if (m_9236_() instanceof ServerLevel sl) {
            // One particle is sent at the impact point with zero spread and zero speed.
            sl.m_8767_(ParticleTypes.f_123812_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0, 0, 0, 0);
        }

        // Delayed second strike on every struck entity after a direct hit
        if (directHit != null && castScope != null && !struckEntities.isEmpty()) {
            java.util.List<UUID> ids = struckEntities.stream().map(Entity::m_20148_).toList();
            ServerLevel level = castScope.level();
            castScope.schedule(30L, () -> strikeAgain(level, owner, ids));
        }
    }

    /**
     * Does nothing unless the owner is a server player that is still alive and in the captured
     * level; victims that can no longer be found by UUID are skipped.
     */
    private static void strikeAgain(ServerLevel level, Player owner, java.util.List<java.util.UUID> ids) {
        if (!(owner instanceof ServerPlayer player) || !player.m_6084_() || player.m_9236_() != level) return;
        for (var id : ids) if (level.m_8791_(id) instanceof LivingEntity victim) TargetedLightning.strike(player, player, victim, "thunder_trident.lightning");
    }

    // --- 普通投掷逻辑 ---
    private void handleNormalTick() {
        // Sound cue one tick before the launch.
        if (this.f_19797_ == 29) this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), net.minecraft.sounds.SoundEvents.f_215772_, net.minecraft.sounds.SoundSource.PLAYERS, 1.5F, 1.0F);
        // At tick 30 the velocity is multiplied by 10, then by 2 after a 5-tick delay and by 1.5
        // after a 10-tick delay, about 30 times in all. Example: 2.5 blocks per tick becomes 25,
        // then 50, then 75.
        if (this.f_19797_ == 30) {
            this.m_20256_(this.m_20184_().m_82490_(10.0D));
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), net.minecraft.sounds.SoundEvents.f_12519_, net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.8F);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.5F);
            if (!this.m_9236_().m_5776_()) {
                ModMessages.sendToAllAround(PlayEffectPacket.createSonicBoom(this.m_20182_(), this.m_20184_().m_82541_(), 3.0f), this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0D);
            }
            // Speed boosts after the initial launch
            if (!this.m_9236_().m_5776_()) {
                scheduleAcceleration(5, t -> t.accelerate(2.0D, net.minecraft.sounds.SoundEvents.f_11913_, 0.7F, 1.8F, 2.0f));
                scheduleAcceleration(10, t -> t.accelerate(1.5D, net.minecraft.sounds.SoundEvents.f_12317_, 0.5F, 2.0F, 1.0f));
            }
        }
        if (this.f_19797_ > 41) {
            Vec3 motion = this.m_20184_();
            if (motion.m_82556_() > 0) this.m_20256_(motion.m_82541_().m_82490_(motion.m_82553_()));
        }
        // From tick 31 on, the server calls lightning each tick on harmable entities within 30
        // blocks of the trident's block; `attemptedBolts` keeps each entity to one attempt.
        ServerPlayer combatOwner = !m_9236_().m_5776_() && f_19797_ > 30 && effectOwner() instanceof ServerPlayer sp ? sp : null;
        if (combatOwner != null) strikeArea(combatOwner, new net.minecraft.world.phys.AABB(this.m_20183_()).m_82400_(30.0D));
    }

    /**
     * The attempt is captured at scheduling time. A task tied to an attempt runs only while that
     * scope is still active; with no attempt it always runs, which also keeps the null `castScope`
     * from being dereferenced.
     */
    private void scheduleAcceleration(int delay, java.util.function.Consumer<ThunderTridentEntity> action) {
        java.util.UUID attempt = castScope == null ? null : castScope.attempt();
        com.example.mymod.server.DelayedTaskScheduler.scheduleProjectileTask(this, attempt, delay, entity -> {
            if (attempt == null || entity.castScope.active()) action.accept(entity);
        });
    }

    // Accelerate the trident by multiplying its current velocity by the given factor
    private void accelerate(double multiplier, net.minecraft.sounds.SoundEvent sound, float volume, float pitch, float sonicBoomSize) {
        // A task can fire after the trident has already hit and been discarded; this guard drops
        // such late boosts.
        if (this.m_213877_() || !this.m_6084_()) return;
        Vec3 cur = this.m_20184_();
        this.m_20256_(cur.m_82490_(multiplier));
        this.f_19864_ = true;
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
        // The sonic-boom packet uses the new velocity's direction and reaches clients within 64
        // blocks.
        ModMessages.sendToAllAround(PlayEffectPacket.createSonicBoom(this.m_20182_(), this.m_20184_().m_82541_(), sonicBoomSize), this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0D);
    }

    /**
     * Advances the server-side projection by one step and returns true only when the trident was
     * discarded by a detonation. The frozen key dispels it, the windup holds it still, and phase
     * 20 plays the launch sounds. After that, each tick clips one step along the path and
     * detonates on a block hit or at the travel cap.
     */
    private boolean prepareGrandJudgmentTick() {
        if (isGrandProjectionDispelled()) { this.m_36790_(false); return false; }
        int phase = getGrandPhase();
        Vec3 direction = getGrandDirection();
        boolean silenceFrozen = getPersistentData().m_128471_("mymod:silence_frozen");

        if (silenceFrozen) {
            dispelGrandProjection();
            return false;
        }

        // During windup no distance is covered; the projection starts moving on phase 20 itself,
        // the same tick as the launch cue.
        if (phase < GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            return false;
        }
        if (phase == GRAND_JUDGMENT_WINDUP_TICKS) {
            // Launch cue: sounds at the caster and at the projection origin.
            this.m_20256_(Vec3.f_82478_);
            this.f_19864_ = true;
            Entity owner = this.m_19749_();
            // The launch sound plays at the owner's block when there is an owner, otherwise at the
            // trident's own block.
            BlockPos pos = owner == null ? this.m_20183_() : owner.m_20183_();
            m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_12519_, net.minecraft.sounds.SoundSource.PLAYERS, 4.0F, 0.62F);
            m_9236_().m_5594_(null, BlockPos.m_274446_(getGrandOrigin()), net.minecraft.sounds.SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.WEATHER, 12.0F, 0.72F);
        }

        double remainingDistance = this.grandJudgmentMaxTravelDistance - this.grandJudgmentTravelDistance;
        // The cap is reached exactly because the last step is clipped to the remaining distance.
        // Example with 512: 21 steps of 24 reach 504, a step of 8 reaches 512, and the next tick
        // detonates at origin + direction × 512.
        if (remainingDistance <= 0.0D) {
            Vec3 finalImpact = getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
            this.m_146870_();
            triggerEnhancedEffects(finalImpact);
            return true;
        }

        // Example: cap 100 and 96 travelled gives a final step of 4 instead of 24.
        double step = Math.min(GRAND_JUDGMENT_SPEED, remainingDistance);
        Vec3 previousVelocity = direction.m_82490_(step);
        Vec3 from = getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
        Vec3 to = from.m_82549_(previousVelocity);

        // The chunk at the step's end is loaded and kept forced before the raycast, so the clip
        // can see blocks far from any player.
        if (this.m_9236_() instanceof ServerLevel sl) {
            ChunkPos target = new ChunkPos(BlockPos.m_274446_(to));
            sl.m_6325_(target.f_45578_, target.f_45579_);
            forceTravelChunk(sl, target);
        }

        // Only block colliders stop the projection; fluids and entities are ignored on this path.
        BlockHitResult block = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) {
            Vec3 impact = block.m_82450_();
            this.m_146870_();
            triggerEnhancedEffects(impact);
            return true;
        }

        // The entity itself stays put (it follows the owner's eye); only the virtual distance
        // advances.
        this.m_20256_(Vec3.f_82478_);
        this.f_19864_ = true;
        this.grandJudgmentTravelDistance += step;
        return false;
    }

    /**
     * After a dispel only the dissolve counter moves, capped at 12; otherwise the phase goes up by
     * one each server tick, which is what clients read to place and fade the projection.
     */
    private void advanceGrandJudgmentPhase() {
        if (isGrandProjectionDispelled()) {
            int ticks = Math.min(GRAND_JUDGMENT_DISSOLVE_TICKS, getGrandDissolveTicks() + 1);
            this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, ticks);
            return;
        }
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, getGrandPhase() + 1);
    }

    /**
     * Client-only visuals. The enhanced mode draws a line of particles between the previous and
     * current position, and the normal mode scatters random sparks plus smoke when no player is
     * near.
     */
    private void handleClientParticles() {
        Vec3 direction = isGrandJudgment() ? getGrandDirection() : this.m_20184_().m_82541_();
        if (isEnhanced()) {
            // For a projection the line runs between the visual points one phase tick apart
            // (partialTick −1 and 0), which is 24 blocks once it is moving.
            Vec3 start = isGrandJudgment() ? getGrandVisualPosition(-1.0F) : new Vec3(this.f_19790_, this.f_19791_, this.f_19792_);
            Vec3 end = isGrandJudgment() ? getGrandVisualPosition(0.0F) : this.m_20182_();
            // Segment count is the distance over 0.65 rounded up and clamped to 2..12. Example: 3
            // blocks gives ceil(4.6) = 5 segments, 6 points, with the second particle type at
            // points 0 and 3; a 24-block gap hits the cap of 12.
            int segments = net.minecraft.util.Mth.m_14045_(net.minecraft.util.Mth.m_14165_(start.m_82554_(end) / 0.65D), 2, 12);
            for (int index = 0; index <= segments; index++) {
                Vec3 pos = start.m_165921_(end, index / (double) segments);
                this.m_9236_().m_6493_(ParticleTypes.f_175830_, true, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        -direction.f_82479_ * 0.04D, -direction.f_82480_ * 0.04D, -direction.f_82481_ * 0.04D);
                if (index % 3 == 0) {
                    this.m_9236_().m_6493_(ParticleTypes.f_123810_, true, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                            -direction.f_82479_ * 0.015D, -direction.f_82480_ * 0.015D, -direction.f_82481_ * 0.015D);
                }
            }
            return;
        }

        // 这组粒子始终显示
        for (int i = 0; i < 2; i++) {
            double d0 = (this.random.nextDouble() - 0.5D) * 0.8D;
            double d1 = (this.random.nextDouble() - 0.5D) * 0.8D;
            double d2 = (this.random.nextDouble() - 0.5D) * 0.8D;
            this.m_9236_().m_7106_(ParticleTypes.f_123809_, this.m_20185_() + d0, this.m_20186_() + d1, this.m_20189_() + d2, 0.0D, 0.0D, 0.0D);
        }

        // 仅当附近没有玩家时显示烟雾粒子
        boolean isNearPlayer = false;
        for (Player p : this.m_9236_().m_6907_()) {
            // A squared distance under 16 means a player's eyes are within 4 blocks of the
            // trident; any such player suppresses the smoke.
            if (p.m_146892_().m_82557_(this.m_20182_()) < 16.0D) {
                isNearPlayer = true;
                break;
            }
        }

        if (!isNearPlayer) {
            for (int i = 0; i < 3; i++) {
                double d0 = (this.random.nextDouble() - 0.5D) * 0.5D;
                double d1 = (this.random.nextDouble() - 0.5D) * 0.5D;
                double d2 = (this.random.nextDouble() - 0.5D) * 0.5D;
                this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_() + d0, this.m_20186_() + d1, this.m_20189_() + d2, direction.f_82479_ * 0.1D, direction.f_82480_ * 0.1D, direction.f_82481_ * 0.1D);
            }
        }
    }

    /**
     * Forces the new chunk before releasing the old one, so there is never a moment with neither
     * chunk forced; a repeat request for the same chunk does nothing.
     */
    private void forceTravelChunk(ServerLevel level, ChunkPos target) {
        if (target.equals(this.lastKnownChunkPos)) {
            return;
        }
        ForgeChunkManager.forceChunk(level, "fantasyweapons", this, target.f_45578_, target.f_45579_, true, true);
        if (this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk(level, "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
        }
        this.lastKnownChunkPos = target;
    }

    // --- 强化抛出逻辑 (含强制加载) ---
    private void handleEnhancedTick() {
        // Enhanced tridents keep gravity off and, outside grand judgment, hold the speed recorded
        // on their first enhanced tick. The speed is stored in persistent data, so it survives a
        // reload.
        if (!this.m_20068_()) this.m_20242_(true);
        if (!isGrandJudgment()) {
            if (!this.getPersistentData().m_128441_("InitialSpeed")) this.getPersistentData().m_128347_("InitialSpeed", this.m_20184_().m_82553_());
            double initialSpeed = this.getPersistentData().m_128459_("InitialSpeed");
            Vec3 motion = this.m_20184_();
            if (motion.m_82556_() > 0) this.m_20256_(motion.m_82541_().m_82490_(initialSpeed));
        }

        // Force-load the chunk the trident is currently in and release the previous one.
        if (!this.m_9236_().f_46443_ && !isGrandJudgment()) {
            ServerLevel sl = (ServerLevel) this.m_9236_();
            ChunkPos currentChunk = this.m_146902_();
            // The ticket moves only when the trident crosses a chunk border; the same
            // force-new-then-release-old order as `forceTravelChunk` keeps coverage continuous.
            if (!currentChunk.equals(this.lastKnownChunkPos)) {
                ForgeChunkManager.forceChunk(sl, "fantasyweapons", this, currentChunk.f_45578_, currentChunk.f_45579_, true, true);
                if (this.lastKnownChunkPos != null) {
                    ForgeChunkManager.forceChunk(sl, "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
                }
                this.lastKnownChunkPos = currentChunk;
            }
        }
    }

    // Handle removal and cleanup the chunk ticket.
    @Override
    public void m_142687_(RemovalReason reason) {
        // The last forced chunk is released only when the trident is enhanced; the entity also
        // leaves the grand-judgment registry on every removal.
        if (!this.m_9236_().f_46443_ && this.isEnhanced() && this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk((ServerLevel) this.m_9236_(), "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
        }
        ACTIVE_GRAND_JUDGMENTS.remove(this);
        super.m_142687_(reason);
    }

    public boolean m_142389_() { return this.isEnhanced(); }

    /**
     * Grand judgments detonate along their synced direction; any other trident uses its current
     * velocity as the hit direction.
     */
    private void triggerEnhancedEffects(Vec3 impactPos) {
        triggerEnhancedEffects(impactPos, isGrandJudgment() ? getGrandDirection() : this.m_20184_());
    }

    /**
     * Runs the enhanced impact for both the enhanced throw and the grand judgment. Ownership and
     * ledger checks come first. Then the packet, marks, particle and sounds play, lightning sweeps
     * 50 blocks around the impact, and a power-125 explosion goes off. Follow-ups are scheduled
     * only when there is an owner and a cast scope.
     */
    void triggerEnhancedEffects(Vec3 impactPos, Vec3 hitDirection) {
        Level level = this.m_20193_();
        BlockPos impactBlockPos = BlockPos.m_274446_(impactPos);

        Entity userRaw = this.m_19749_();
        // A non-player owner ends the impact here; an absent owner passes this check, so the
        // explosion can still run without lightning or follow-ups.
        if (userRaw != null && !(userRaw instanceof Player)) return;
        if (getPersistentData().m_128471_(NON_PLAYER_OWNER)) return;
        Player user = effectOwner();
        ServerPlayer sp = user instanceof ServerPlayer ps ? ps : null;
        // A grand-judgment cast UUID, when present, ties this impact to the ledger for both the
        // veto check and the later `finish` call.
        UUID grandAttempt = getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast") : null;
        // The ledger may veto the whole impact before any explosion runs.
        if (level instanceof ServerLevel sl && !DoriaGrandJudgmentLedger.checkExplosion(grandAttempt, userRaw, this, sl, impactPos).allowed()) {
            DoriaGrandJudgmentLedger.finish(grandAttempt);
            return;
        }

        // Use provided hitDirection, or compute from position, or fallback to down
        if (hitDirection.m_82556_() < 1.0E-8D) {
            hitDirection = this.m_20182_().m_82546_(new Vec3(this.f_19790_, this.f_19791_, this.f_19792_));
        }
        if (hitDirection.m_82556_() < 1.0E-8D) hitDirection = new Vec3(0, -1, 0);
        hitDirection = hitDirection.m_82541_();

        // Broadcast the impact effect to nearby clients.
        if (level instanceof ServerLevel impactLevel) {
            // The impact effect reaches clients within 192 blocks, well beyond the 64 used for
            // sonic booms.
            ModMessages.sendToAllAround(PlayEffectPacket.createJudgmentfallImpact(impactPos, hitDirection, JudgmentLook.judgmentOf(look())), impactLevel.m_46472_(), impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 192.0D);
            if (user != null) JudgmentfallMarks.afflict(impactLevel, user, impactPos, JudgmentLook.judgmentOf(look()));
            impactLevel.m_8767_(ParticleTypes.f_123747_, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 5.0F, 0.72F);
        level.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, SoundEvents.f_12090_, SoundSource.WEATHER, 3.2F, 0.62F);
        level.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6F, 0.58F);
        if (user instanceof ServerPlayer player) {
            strikeArea(player, new net.minecraft.world.phys.AABB(impactBlockPos).m_82400_(50.0D));
        }

        // Main explosion at the impact point.
        if (level instanceof ServerLevel sl) {
            explodeWithTrainingSource(sl, sp, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 125f);

            // Follow-up explosions are scheduled through the cast scope.
            if (user != null && castScope != null) scheduleFollowupExplosions(sl, sp, impactPos, hitDirection);
        }
        // The ledger entry is closed 10 ticks later, after the 1-tick follow-up ring; the forward
        // line runs until tick 9.
        if (grandAttempt != null) com.example.mymod.server.DelayedTaskScheduler.scheduleDetached(10, () -> DoriaGrandJudgmentLedger.finish(grandAttempt));
    }

    /**
     * Places four power-100 explosions 10 blocks above, below and to either side one tick later,
     * then four power-125 explosions 25, 45, 65 and 85 blocks ahead at ticks 3, 5, 7 and 9.
     */
    private void scheduleFollowupExplosions(ServerLevel sl, ServerPlayer sp, Vec3 impactPos, Vec3 hitDirection) {
        // Side vector perpendicular to the horizontal fall direction
        Vec3 side = new Vec3(hitDirection.f_82479_, 0, hitDirection.f_82481_);
        if (side.m_82556_() < 1.0E-4) side = new Vec3(0, 0, 1);
        else side = side.m_82541_();
        // Crossing the horizontal direction with up gives a horizontal perpendicular. Example:
        // direction (1,0,0) gives side (0,0,1); a straight-down fall uses (0,0,1) and gets
        // (−1,0,0).
        side = side.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        // Four explosions around the center one tick later (power 100)
        java.util.List<Vec3> impacts = new ArrayList<>();
        double dist = 10.0;
        impacts.add(impactPos.m_82520_(0, dist, 0));
        impacts.add(impactPos.m_82520_(0, -dist, 0));
        impacts.add(impactPos.m_82549_(side.m_82490_(dist)));
        impacts.add(impactPos.m_82549_(side.m_82490_(-dist)));

        castScope.schedule(1L, () -> {
            for (Vec3 p : impacts) {
                explodeWithTrainingSource(sl, sp, p.f_82479_, p.f_82480_, p.f_82481_, 100f);
            }
        });

        // Forward line of power-125 explosions along the fall direction, every other tick.
        double[] lineDists = {25, 45, 65, 85};
        for (int i = 0; i < lineDists.length; i++) {
            double d = lineDists[i];
            Vec3 impact = impactPos.m_82549_(hitDirection.m_82490_(d));
            BlockPos line = BlockPos.m_274446_(impact);
            // Positions are snapped to block coordinates; an unloaded point skips its explosion,
            // but the sound still plays.
            castScope.schedule(3 + i * 2L, () -> {
                if (sl.m_46749_(line)) explodeWithTrainingSource(sl, sp, line.m_123341_(), line.m_123342_(), line.m_123343_(), 125f);
                sl.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_12089_, SoundSource.PLAYERS, 3.0F, 0.6F);
            });
        }
    }

    /**
     * Only entities that `CombatTargetingService.canHarm` allows and that were never tried before
     * are struck. A successful strike applies a 400-tick effect and records the target for the
     * normal mode's second strike.
     */
    private void strikeArea(ServerPlayer player, net.minecraft.world.phys.AABB area) {
        // Each entity is tried at most once per trident.
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                e -> !attemptedBolts.contains(e.m_20148_()) && com.example.mymod.combat.CombatTargetingService.canHarm(player, e))) {
            attemptedBolts.add(target.m_20148_());
            if (TargetedLightning.strike(player, this, target, "thunder_trident.lightning")) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400));
                struckEntities.add(target);
            }
        }
    }

    // Explosions run inside a training damage context when a player source exists.
    private void explodeWithTrainingSource(ServerLevel level, ServerPlayer source, double x, double y, double z, float power) {
        // Each explosion is checked against the ledger separately, so a veto can stop single
        // follow-ups even after the main one went off.
        UUID grandAttempt = getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast") : null;
        if (!DoriaGrandJudgmentLedger.checkExplosion(grandAttempt, source == null ? m_19749_() : source, this, level, new Vec3(x, y, z)).allowed()) return;
        // Without a server-player source the explosion runs with no training context; either way
        // the trident is the explosion's source entity.
        if (source == null) { level.m_254849_(this, x, y, z, power, Level.ExplosionInteraction.MOB); return; }
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(source, "thunder_trident.explosion")) {
            level.m_254849_(this, x, y, z, power, Level.ExplosionInteraction.MOB);
        }
    }

}
