/*
 * A skeleton-based encounter body that keeps its identity in synced entity data so clients can
 * draw it: encounter id, legion kind, champion and banner-officer flags, court tag, person id, and
 * entrance and dissolve timers. Siege state, the last player blow and the officer's leap and rally
 * times stay in server-side fields. Each tick drives facing, the officer's leap-and-rally loop,
 * the entrance countdown with coloured dust, and dissolve dust. The siege side changes the weapon
 * goals, alliance checks, movement bounds for guardian champions and how long death takes. Save
 * and load carry all of this through NBT, and load must read the siege side before it restores the
 * entrance ticks.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.court.CourtFigure;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class OldKingdomLegionEntity extends Skeleton implements BossFactionEntity, CourtFigure {
    /**
     * Empty until setEncounterId is called; getEncounterId turns empty into a constant UUID, so
     * callers never get null.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Holds the OldKingdomLegionKind index, defaulting to JINJUN; getLegionKind maps it back
     * through byIndex.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CHAMPION =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set to true only by initializeBannerOfficer or by load; gates tickOfficer, tryOfficerLeap
     * and triggerRallyNow.
     */
    private static final EntityDataAccessor<Boolean> BANNER_OFFICER =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Zero when not leaping; tryOfficerLeap sets it to 1, and tickOfficer increments it each tick
     * for LegionLeapMotion.advance until the leap ends.
     */
    private int officerLeapTicks;
    /**
     * Game time before which no new leap starts; each launch sets it 160 ticks ahead.
     */
    private long nextOfficerLeapAt;
    /**
     * Game time of the next automatic rally; it moves forward by RALLY_COOLDOWN each time a rally
     * fires.
     */
    private long nextRallyAt;
    /**
     * Counts down once per server tick; while it is above zero the client shows smoke and the
     * server emits dust.
     */
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 means not dissolving; otherwise it holds the game time, cast to int, when dissolving
     * began.
     */
    private static final EntityDataAccessor<Integer> DISSOLVE_START =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Writers copy the tag, edit the copy and set it back, so each change goes through the synced
     * setter instead of altering the stored instance.
     */
    private static final EntityDataAccessor<CompoundTag> COURT =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> LEGION_LOOK =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * setPerson clamps this to zero or above; a positive value makes a dead body unpickable.
     */
    private static final EntityDataAccessor<Integer> PERSON =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks from the start of dissolving to full progress; 60 ticks in, progress is 0.5.
     */
    public static final int DISSOLVE_DURATION = 120;

    /** Siege side this body fights for; 0 when it is not part of a siege. */
    private int siegeSide;

    /**
     * True from standDownInSiege until riseForSiege; while it is set, m_6469_ rejects all damage.
     * It is saved as SiegeStoodDown.
     */
    private boolean siegeStoodDown;

    public int siegeSide() {
        return siegeSide;
    }

    /**
     * Siege bodies floor the parent value at 10: a parent value of 3 becomes 10, and 12 stays 12.
     */
    @Override
    public int m_6056_() {
        // Siege bodies use a higher floor for this value.
        return siegeSide != 0 ? Math.max(10, super.m_6056_()) : super.m_6056_();
    }

    /**
     * siegeSide must be assigned before the reassessment, because the goal filter in m_32164_
     * reads it.
     */
    void setSiegeSide(int side) {
        this.siegeSide = side;
        // Re-evaluate the weapon goals for the new side.
        this.m_32164_();
    }

    boolean hasStoodDownInSiege() {
        return siegeStoodDown;
    }

    /**
     * Brings a stood-down body back into the siege on side 2, clearing its witness mark.
     */
    void riseForSiege() {
        // Clearing the flag first lets m_6469_ accept damage again; the final health step lifts 50
        // of 400 to 240 and leaves 300 unchanged.
        siegeStoodDown = false;
        CompoundTag court = f_19804_.m_135370_(COURT).m_6426_();
        court.m_128473_("unsetting_witness");
        f_19804_.m_135381_(COURT, court);

        // Setting side 2 before re-enabling AI means the goals have already been stripped when the
        // body acts again. The next two calls undo the two flags that standDownInSiege set to
        // true.
        setSiegeSide(2);
        m_21557_(false);
        m_20331_(false);
        m_20124_(Pose.STANDING);
        m_6710_(null);
        // Restore at least 60% of max health.
        m_21153_(Math.max(m_21223_(), m_21233_() * 0.6f));
    }

    /**
     * A siege body drops the vanilla melee, bow and look goals that the parent adds back here.
     */
    @Override
    public void m_32164_() {
        // Removal runs after the parent call, so a melee or bow goal the parent has just added is
        // stripped as well.
        super.m_32164_();
        if (siegeSide != 0) {
            this.f_21345_.m_262460_(g -> g instanceof MeleeAttackGoal
                    || g instanceof RangedBowAttackGoal
                    || g instanceof LookAtPlayerGoal
                    || g instanceof RandomLookAroundGoal);
        }
    }

    /**
     * Stands a Yueshen champion down during a siege: cancels its abilities, freezes it and makes it invulnerable.
     */
    void standDownInSiege() {
        // Only a siege champion of kind YUESHEN stands down; any other body returns with nothing
        // changed.
        if (siegeSide == 0 || !isChampion() || getLegionKind() != OldKingdomLegionKind.YUESHEN) {
            return;
        }
        // Ability and sniper state are dropped first, so nothing tied to this body keeps running
        // after the freeze.
        NewKingChampionAbilityRuntime.cancel(this);
        FoxSniper.forget(this);
        siegeStoodDown = true;
        // Freezes the body: the same two flags riseForSiege clears, stopped navigation, no target
        // and zero velocity. Health is then raised to at least 1.0, so 0.4 becomes 1.0.
        m_20331_(true);
        m_21557_(true);
        m_21573_().m_26573_();
        m_6710_(null);
        m_20256_(Vec3.f_82478_);
        m_21153_(Math.max(1.0f, m_21223_()));
    }

    /**
     * Returns the requested point unchanged unless this is a side-1 champion on the server; a
     * missing encounter, no siege combat or a non-guardian also falls back to the request.
     */
    private Vec3 siegeMotion(double x, double y, double z) {
        Vec3 requested = new Vec3(x, y, z);
        if (siegeSide != 1 || !isChampion() || m_9236_().m_5776_()) {
            return requested;
        }
        // A guardian champion's position is bounded by its siege.
        return NewKingEncounterManager.encounter(this)
                .map(NewKingEncounter::siegeCombat)
                .filter(siege -> siege.isGuardian(this))
                .map(siege -> siege.boundMotion(this, requested))
                .orElse(requested);
    }

    /**
     * Both positioning overrides pass their coordinates through siegeMotion before the parent
     * applies them.
     */
    @Override
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        Vec3 m = siegeMotion(x, y, z);
        super.m_7678_(m.f_82479_, m.f_82480_, m.f_82481_, yaw, pitch);
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        Vec3 m = siegeMotion(x, y, z);
        super.m_6021_(m.f_82479_, m.f_82480_, m.f_82481_);
    }

    /**
     * Works in absolute terms. It computes the destination, clamps only x and z to the champion
     * arena (except in the THRONE stage), then converts back to a delta. For example, at x=10 with
     * motion +3 and an arena max of 12, the delta becomes 2, while y passes through untouched.
     */
    @Override
    public void m_6478_(MoverType type, Vec3 motion) {
        Vec3 next = m_20182_().m_82549_(motion);
        if (siegeSide == 1 && isChampion() && !m_9236_().m_5776_()) {
            UnsettingSiege s = NewKingEncounterManager.encounter(this)
                    .map(NewKingEncounter::siegeCombat).orElse(null);
            if (s != null && s.isGuardian(this) && s.stage() != UnsettingSiege.Stage.THRONE) {
                Vec3 b = s.championArena().clamp(next);
                next = new Vec3(b.f_82479_, next.f_82480_, b.f_82481_);
            }
        }
        super.m_6478_(type, next.m_82546_(m_20182_()));
    }

    /**
     * The stood-down check runs first, so blows on a frozen body are not recorded. A player blow
     * is stored before the parent call, even if the parent then rejects the damage.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (siegeStoodDown) {
            // A stood-down body takes no damage.
            return false;
        }
        if (source.m_7639_() instanceof Player player && !m_9236_().m_5776_()) {
            playerBlowBy = player;
            playerBlowAt = f_19797_;
        }
        return super.m_6469_(source, amount);
    }

    private Player playerBlowBy;
    /**
     * Starts far in the past, so struckByPlayer ignores it: at tick 0 the gap is 1073741824, well
     * over 100.
     */
    private int playerBlowAt = -1 << 30;

    /**
     * Loot pickup is turned off here, and a FacingFootwork instance is installed only when its
     * feature flag is on.
     */
    public OldKingdomLegionEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        // Never picks up loot.
        m_21553_(false);
        if (FacingFootwork.ENABLED) {
            this.f_21342_ = new FacingFootwork(this);
        }
    }

    /**
     * Starts from the Skeleton attributes with 400 max health; the last attribute starts at 0.0
     * and setChampion raises it to 0.35.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 400.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22285_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22277_, 128.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    /**
     * Only floating (priority 0) and two look goals (7 and 8) are registered.
     */
    @Override
    protected void m_8099_() {
        // No attack goals here; the weapon goals come from m_32164_.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Defaults: no encounter, kind JINJUN, not dissolving (-1), no entrance, empty court tag and
     * person 0.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        f_19804_.m_135372_(KIND, OldKingdomLegionKind.JINJUN.index());
        f_19804_.m_135372_(CHAMPION, false);
        f_19804_.m_135372_(BANNER_OFFICER, false);
        f_19804_.m_135372_(ENTRANCE_TICKS, 0);
        f_19804_.m_135372_(DISSOLVE_START, -1);
        f_19804_.m_135372_(EPILOGUE_NPC, false);
        f_19804_.m_135372_(COURT, new CompoundTag());
        f_19804_.m_135372_(LEGION_LOOK, false);
        f_19804_.m_135372_(PERSON, 0);
    }

    public int getPerson() {
        return f_19804_.m_135370_(PERSON);
    }

    public void setPerson(int id) {
        // Negative ids are stored as 0, so setPerson(-3) leaves the body with no person.
        f_19804_.m_135381_(PERSON, Math.max(0, id));
    }

    public boolean hasLegionLook() {
        return f_19804_.m_135370_(LEGION_LOOK);
    }

    public void setLegionLook(boolean on) {
        f_19804_.m_135381_(LEGION_LOOK, on);
    }

    @Override
    public UUID getEncounterId() {
        return f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(encounterId));
    }

    public OldKingdomLegionKind getLegionKind() {
        return OldKingdomLegionKind.byIndex(f_19804_.m_135370_(KIND));
    }

    public void setLegionKind(OldKingdomLegionKind kind) {
        f_19804_.m_135381_(KIND, kind.index());
    }

    public boolean isChampion() {
        return f_19804_.m_135370_(CHAMPION);
    }

    public boolean isBannerOfficer() {
        return f_19804_.m_135370_(BANNER_OFFICER);
    }

    /** Whoever struck this body most recently — server-side, ~5s fade. */
    public Player struckByPlayer() {
        if (playerBlowBy != null && playerBlowBy.m_6084_() && f_19797_ - playerBlowAt <= 100) {
            return playerBlowBy;
        }
        return f_20889_ > 0 && f_20888_ != null && f_20888_.m_6084_() ? f_20888_ : null;
    }

    /**
     * setChampion(false) also resets the champion attribute to 0.0. The banner head item matches
     * the kind, so the kind should be set first. Max health and health become 40, and the first
     * rally waits initialRallyDelay of a random 0 to 440.
     */
    void initializeBannerOfficer() {
        f_19804_.m_135381_(BANNER_OFFICER, true);
        setChampion(false);
        m_8061_(EquipmentSlot.HEAD, NewKingUnitFactory.createBanner(getLegionKind()));
        m_21051_(Attributes.f_22276_).m_22100_(40.0);
        m_21153_(40.0f);
        nextRallyAt = m_9236_().m_46467_() + RoyalBannerRules
                .initialRallyDelay(m_217043_().m_188503_(441));
    }

    /**
     * Refuses unless this is an officer on the ground, not already leaping, past its cooldown, and
     * aiming at a living target.
     */
    boolean tryOfficerLeap(LivingEntity target) {
        if (!isBannerOfficer() || officerLeapTicks > 0 || !m_20096_()
                || m_9236_().m_46467_() < nextOfficerLeapAt || target == null || !target.m_6084_()) {
            return false;
        }
        // Multiplying by (1,0,1) drops height: a target 6 east and 3 up gives (6,0,0), length 6,
        // for the range check.
        Vec3 away = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (!LegionLeapMotion.inRange(away.m_82553_())) {
            return false;
        }
        LegionLeapMotion.launch(this, away, false);
        officerLeapTicks = 1;
        nextOfficerLeapAt = m_9236_().m_46467_() + 160L;
        return true;
    }

    /**
     * Runs only on the server and only after the entrance has finished.
     */
    private void tickOfficer() {
        if (!isBannerOfficer() || !m_6084_() || getEntranceTicks() > 0) {
            return;
        }
        NewKingEncounter officerEncounter = NewKingEncounterManager.encounter(this).orElse(null);
        // The officer only acts in the royal banner mode's army phases.
        boolean officerPhase = officerEncounter != null && officerEncounter.isRoyalBannerMode()
                && (officerEncounter.phase() == NewKingEncounterPhase.THREE_ARMIES
                || officerEncounter.phase() == NewKingEncounterPhase.THRONE_UNSTEADY);
        // Outside the two army phases of royal banner mode, any leap in progress is abandoned by
        // zeroing the counter.
        if (!officerPhase) {
            officerLeapTicks = 0;
            return;
        }
        if (officerLeapTicks > 0) {
            // The pre-increment makes the first advance call receive 2, since launch set the
            // counter to 1.
            LegionLeapMotion.Result result = LegionLeapMotion.advance(this, ++officerLeapTicks);
            if (result != LegionLeapMotion.Result.AIRBORNE) {
                officerLeapTicks = 0;
                m_21557_(false);
                // Only a LANDED result stops the body and deals the landing hit; any other
                // non-airborne result just ends the leap.
                if (result == LegionLeapMotion.Result.LANDED) {
                    m_20256_(Vec3.f_82478_);
                    landOfficerLeap();
                }
            }
        }
        long now = m_9236_().m_46467_();
        // The next time is set before firing, so the cooldown counts from now; no rally fires
        // while m_21525_ returns true.
        if (now >= nextRallyAt && !m_21525_()) {
            nextRallyAt = now + RoyalBannerRules.RALLY_COOLDOWN;
            fireRally(officerEncounter);
        }
    }

    private void landOfficerLeap() {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The box grows 4.75 horizontally and 2.5 vertically; candidates must pass both
        // canBossHarm and the sanctuary check.
        AABB area = m_20191_().m_82377_(4.75, 2.5, 4.75);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> NewKingCombatRules.canBossHarm(this, candidate))) {
            if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(this), this, target)
                    .allowed()) {
                continue;
            }
            // f_19802_ is zeroed before each 2.0 hit, and the knockback applies only if the hit
            // was accepted.
            target.f_19802_ = 0;
            if (!target.m_6469_(m_269291_().m_269333_(this), 2.0f)) {
                continue;
            }
            Vec3 pushDirection = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Targets within 0.1 blocks horizontally get no push. One 3 east and 4 north is pushed
            // along (0.252, 0.2, -0.336).
            if (pushDirection.m_82556_() > 0.01) {
                Vec3 launch = pushDirection.m_82541_().m_82490_(0.42);
                target.m_5997_(launch.f_82479_, 0.2, launch.f_82481_);
                target.f_19864_ = true;
            }
        }
        level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.1, m_20189_(),
                32, 0.85, 0.12, 0.85, 0.04);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.85f, 0.78f);
    }

    /**
     * Unlike the scheduled rally, this accepts any combat-active phase, and it also restarts the
     * cooldown.
     */
    void triggerRallyNow() {
        if (!isBannerOfficer() || !m_6084_()) {
            return;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounter(this).orElse(null);
        if (encounter == null || !encounter.isRoyalBannerMode() || !encounter.phase().isCombatActive()) {
            return;
        }
        nextRallyAt = m_9236_().m_46467_() + RoyalBannerRules.RALLY_COOLDOWN;
        fireRally(encounter);
    }

    /**
     * The box expanded by the radius is narrowed to a sphere by comparing squared distance with
     * the squared radius.
     */
    private void fireRally(NewKingEncounter officerEncounter) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        AABB area = m_20191_().m_82400_(RoyalBannerRules.RALLY_RADIUS);
        // Allies are living BossFactionEntity bodies with an equal encounter id, and the officer
        // itself also matches.
        List<LivingEntity> allies = level.m_6443_(LivingEntity.class, area, e ->
                e.m_6084_()
                        && e instanceof BossFactionEntity allied
                        && allied.getEncounterId().equals(getEncounterId())
                        && e.m_20280_(this) <= RoyalBannerRules.RALLY_RADIUS * RoyalBannerRules.RALLY_RADIUS);
        for (LivingEntity ally : allies) {
            // Both effects use amplifier 0, with the three display flags false, for RALLY_DURATION
            // ticks.
            ally.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_, RoyalBannerRules.RALLY_DURATION,
                    0, false, false, false));
            ally.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, RoyalBannerRules.RALLY_DURATION,
                    0, false, false, false));
        }
        // The voice line is attempted after the buffs, whether or not any ally was found.
        officerEncounter.tryOfficerVoice(this);
    }

    public void setChampion(boolean value) {
        f_19804_.m_135381_(CHAMPION, value);
        // The attribute instance is null-checked before it is set to 0.35 for champions and 0.0
        // otherwise.
        AttributeInstance perception = m_21051_(Attributes.f_22278_);
        if (perception != null) {
            perception.m_22100_(value ? 0.35 : 0.0);
        }
    }

    public boolean isEpilogueNpc() {
        return f_19804_.m_135370_(EPILOGUE_NPC);
    }

    /** Whether the court tag carries the witness mark. */
    public boolean isWitness() {
        // A court tag without the key reads as false.
        return f_19804_.m_135370_(COURT).m_128471_("unsetting_witness");
    }

    void makeWitness() {
        CompoundTag tag = f_19804_.m_135370_(COURT).m_6426_();
        tag.m_128379_("unsetting_witness", true);
        f_19804_.m_135381_(COURT, tag);
    }

    public void setEpilogueNpc(boolean value) {
        f_19804_.m_135381_(EPILOGUE_NPC, value);
    }

    /**
     * Returns false for epilogue NPCs; otherwise it returns the parent's value.
     */
    @Override
    protected boolean m_8028_() {
        // Epilogue NPCs are exempt.
        return !isEpilogueNpc() && super.m_8028_();
    }

    @Override
    public CompoundTag courtTag() {
        return f_19804_.m_135370_(COURT);
    }

    @Override
    public void setCourtTag(CompoundTag tag) {
        f_19804_.m_135381_(COURT, tag);
    }

    public int getEntranceTicks() {
        return f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    /**
     * The flags read the raw argument, so a negative value behaves like 0. setEntranceTicks(40)
     * freezes the body and makes it invulnerable for 40 server ticks.
     */
    public void setEntranceTicks(int ticks) {
        f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, ticks));
        // Invulnerable and without AI while the entrance runs.
        m_20331_(ticks > 0);
        m_21557_(ticks > 0);
    }

    /**
     * Only the first call records a start time; later calls leave the progress running.
     */
    public void startDissolving() {
        if (f_19804_.m_135370_(DISSOLVE_START) < 0) {
            f_19804_.m_135381_(DISSOLVE_START, (int) m_9236_().m_46467_());
        }
    }

    /**
     * With start 1000, game time 1030 and partialTick 0.5, progress is 30.5 / 120, about 0.254,
     * clamped to the range 0 to 1.
     */
    public float getDissolveProgress(float partialTick) {
        int start = f_19804_.m_135370_(DISSOLVE_START);
        return start < 0 ? 0.0f : Mth.m_14036_(((int) m_9236_().m_46467_() - start + partialTick) / (float) DISSOLVE_DURATION, 0.0f, 1.0f);
    }

    @Override
    public void m_8119_() {
        // FacingFootwork.check runs before the parent tick and afterTick runs after it, with basic
        // facing on the server in between.
        FacingFootwork.check(this);
        super.m_8119_();
        if (!m_9236_().m_5776_()) {
            NewKingCombatAi.maintainBasicFacing(this);
        }
        FacingFootwork.afterTick(this);
        if (!m_9236_().m_5776_()) {
            tickOfficer();
        }
        if (m_9236_().m_5776_() && getEntranceTicks() > 0) {
            LegionEntrance.smoke(this);
        }
        if (!m_9236_().m_5776_() && getEntranceTicks() > 0) {
            // Dust centres on the entrance's shown position while its progress is non-negative;
            // otherwise it uses the body's own position.
            Vec3 centre = LegionEntrance.progress(this, 0) >= 0
                    ? LegionEntrance.shown(this, LegionEntrance.progress(this, 0))
                    : m_20182_();
            // The countdown writes the synced value directly instead of calling setEntranceTicks,
            // so the flags stay on until the end.
            int remaining = getEntranceTicks() - 1;
            f_19804_.m_135381_(ENTRANCE_TICKS, remaining);
            // Dust in the legion kind's colour while it materialises.
            if (remaining % 2 == 0 && m_9236_() instanceof ServerLevel level) {
                int c = getLegionKind().color();
                Vector3f tint = new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f);
                level.m_8767_(new DustParticleOptions(tint, 1.3f), centre.f_82479_, m_20186_() + m_20206_() * 0.55,
                        centre.f_82481_, isChampion() ? 7 : 4, 0.28, m_20206_() * 0.42, 0.28, 0.01);
            }
            // At zero the body is released only if an encounter exists and its phase is not
            // LONE_KING_TRANSITION, VICTORY or RESETTING; with no encounter it stays frozen.
            if (remaining == 0 && !NewKingEncounterManager.encounter(this).map(e -> e.phase()
                    == NewKingEncounterPhase.LONE_KING_TRANSITION
                    || e.phase() == NewKingEncounterPhase.VICTORY
                    || e.phase() == NewKingEncounterPhase.RESETTING).orElse(true)) {
                m_20331_(false);
                m_21557_(false);
            }
        }
        // Dissolve dust appears every 8 ticks until progress reaches 1.
        if (!m_9236_().m_5776_() && f_19804_.m_135370_(DISSOLVE_START) >= 0 && f_19797_ % 8 == 0 && getDissolveProgress(0) < 1.0f
                && m_9236_() instanceof ServerLevel level) {
            int c = getLegionKind().color();
            Vector3f tint = new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f);
            level.m_8767_(new DustParticleOptions(tint, 1.0f), m_20185_(), m_20186_() + m_20206_() * 0.55, m_20189_(),
                    isChampion() ? 7 : 4, 0.30, m_20206_() * 0.45, 0.30, 0.015);
        }
    }

    /**
     * Two siege bodies are allied only on equal encounter and side; otherwise any of the three
     * rule sets can make them allies.
     */
    @Override
    public boolean m_7307_(Entity other) {
        // Between two siege bodies, only the same encounter and side are allied.
        if (siegeSide != 0 && other instanceof OldKingdomLegionEntity ally && ally.siegeSide() != 0) {
            return getEncounterId().equals(ally.getEncounterId()) && siegeSide == ally.siegeSide();
        }
        return NewKingCombatRules.areBossAllies(this, other)
               || EmberThroneTeamRules.areAllied(this, other)
               || super.m_7307_(other);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean playerHit) {
        // No custom death loot.
    }

    /**
     * The drop chance is set to 0.0 for every hand and armour slot.
     */
    public void suppressEquipmentDrops() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m_21409_(slot, 0.0f);
            }
        }
    }

    /**
     * Writes both synced values and server-side fields, including the officer timers, as game-time
     * longs.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Person", getPerson());
        tag.m_128405_("SiegeSide", siegeSide);
        tag.m_128379_("SiegeStoodDown", siegeStoodDown);
        tag.m_128362_("EncounterId", getEncounterId());
        tag.m_128405_("LegionKind", getLegionKind().index());
        tag.m_128379_("Champion", isChampion());
        tag.m_128379_("BannerOfficer", isBannerOfficer());
        tag.m_128356_("OfficerRallyAt", nextRallyAt);
        tag.m_128356_("OfficerLeapAt", nextOfficerLeapAt);
        tag.m_128405_("EntranceTicks", getEntranceTicks());
        tag.m_128405_("DissolveStart", f_19804_.m_135370_(DISSOLVE_START));
        tag.m_128379_("EpilogueNpc", isEpilogueNpc());
        tag.m_128379_("LegionLook", hasLegionLook());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setPerson(tag.m_128451_("Person"));
        // siegeSide is read before the entrance branch below, which depends on it.
        siegeSide = tag.m_128451_("SiegeSide");
        siegeStoodDown = tag.m_128471_("SiegeStoodDown");
        // EncounterId is read only when the tag holds it, so an absent id keeps the synced value
        // empty.
        if (tag.m_128403_("EncounterId")) {
            setEncounterId(tag.m_128342_("EncounterId"));
        }
        setLegionKind(OldKingdomLegionKind.byIndex(tag.m_128451_("LegionKind")));
        // setChampion is used instead of a raw write, so loading also restores the attribute
        // value.
        setChampion(tag.m_128471_("Champion"));
        f_19804_.m_135381_(BANNER_OFFICER, tag.m_128471_("BannerOfficer"));
        nextRallyAt = tag.m_128454_("OfficerRallyAt");
        nextOfficerLeapAt = tag.m_128454_("OfficerLeapAt");
        // Siege bodies restore the entrance ticks without toggling invulnerability or AI.
        if (siegeSide != 0) {
            f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, tag.m_128451_("EntranceTicks")));
            m_32164_();
        } else {
            setEntranceTicks(tag.m_128451_("EntranceTicks"));
        }
        // An absent DissolveStart loads as -1, meaning not dissolving.
        f_19804_.m_135381_(DISSOLVE_START, tag.m_128441_("DissolveStart") ? tag.m_128451_("DissolveStart") : -1);
        setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
        setLegionLook(tag.m_128471_("LegionLook"));
    }

    /**
     * Any dead body with a positive person id is unpickable, whatever the parent says.
     */
    @Override
    public boolean m_6087_() {
        // A dead body with a person assigned is not pickable.
        return super.m_6087_() && (getPerson() <= 0 || !m_21224_());
    }

    @Override
    protected void m_6153_() {
        // On the server, siege bodies are removed at death tick 260 and arena bodies at 70; the
        // removed check avoids removing twice. Other bodies use the parent's death handling.
        if (!m_9236_().m_5776_() && siegeSide != 0) {
            // Siege bodies are removed after a fixed death time.
            f_20919_++;
            if (f_20919_ >= 260 && !m_213877_()) {
                m_142687_(Entity.RemovalReason.KILLED);
            }
            return;
        }
        // Bodies of an arena encounter use a shorter death time.
        if (!m_9236_().m_5776_() && getEncounterId() != null && EmberArena.isArenaEncounter(getEncounterId())) {
            f_20919_++;
            if (f_20919_ >= 70 && !m_213877_()) {
                m_142687_(Entity.RemovalReason.KILLED);
            }
            return;
        }
        super.m_6153_();
    }
}
