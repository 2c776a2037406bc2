/*
 * Defines a stationary knight mob whose look, stance, current move, court sequence, skill target
 * and challenge state live in synced entity data, so the server writes them and clients read the
 * same values for rendering and timing. Combat decisions go to a KnightCombat that the server
 * creates on first use and ticks only while the knight is dueling, alive and standing. Damage,
 * healing, death and allegiance overrides follow two regimes. A siege knight, one carrying the
 * siege UUID, mostly uses the parent behaviour. Any other knight takes damage only from hostile
 * attackers and turns lethal blows into a yield reported to GentlemanManager.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GentlemanKnightEntity extends PathfinderMob {
    public enum Look { WANDERER, BLESSED }

    public enum Stance {
        PRAY("pray"), RISE("rise"), SALUTE("salute"), STAND("stand"), FALLEN("fallen"), BLESS("bless");
        public final String animation;

        Stance(String animation) {
            this.animation = animation;
        }

        /**
         * Kneeling stances select the shorter, wider hitbox in the dimensions override.
         */
        public boolean kneeling() {
            return this == PRAY || this == FALLEN;
        }
    }

    public static final double DEFENSE_HEALTH = 500.0D;
    /**
     * Look, stance and move are stored as enum ordinals in bytes, and the getters wrap them back
     * into range.
     */
    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> STANCE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * STANCE_START and MOVE_START hold absolute game ticks. A STANCE_START of 0 marks a stance
     * clock that has never been stamped, and setStance relies on that.
     */
    private static final EntityDataAccessor<Long> STANCE_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Byte> MOVE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> MOVE_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    /**
     * A COURT_START of 0 means no court is running; courtRunning and clearCourt use that sentinel.
     */
    private static final EntityDataAccessor<Long> COURT_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> COURT_ANGLE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> COURT_COUNT =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * SKILL_TARGET holds an entity id, with -1 as the default when no target is set.
     */
    private static final EntityDataAccessor<Integer> SKILL_TARGET =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> CHALLENGE_STACKS =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> CHOSEN =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ROSE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135035_);
    /** Iai charge path: start point, end point and settle tick. */
    private static final EntityDataAccessor<CompoundTag> IAI_PATH =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135042_);
    /**
     * BANNER_VOW carries whatever tag syncBannerVow passes in; an empty tag is its cleared state.
     */
    private static final EntityDataAccessor<CompoundTag> BANNER_VOW =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Both sizes are multiplied by the entity scale before use.
     */
    private static final EntityDimensions KNEELING = EntityDimensions.m_20395_(0.9F, 1.6F);
    private static final EntityDimensions STANDING = EntityDimensions.m_20395_(0.8F, 2.3F);

    /**
     * dueling gates the combat tick and every force method; it is saved and loaded with the
     * entity.
     */
    private boolean dueling;
    /**
     * When non-null, anchor is the position the server snaps the knight back to each tick; it is
     * not written to the save data.
     */
    private Vec3 anchor;
    private boolean yields;
    /**
     * Game tick before which a non-siege knight ignores all damage except the one damage type let
     * through ahead of this check.
     */
    private long vulnerableFrom;
    /**
     * internalHeal is true only inside restoreHealth and the duel branch of death handling, and it
     * lets the health setter accept an increase.
     */
    private boolean internalHeal;
    /**
     * Created on first use by tick or a force method; while it is null the combat accessors below
     * return neutral defaults.
     */
    @Nullable private KnightCombat combat;

    /** The bound steed; null when none is bound. */
    @Nullable private UUID steed;

    /**
     * Marks the mob persistent and disables item pickup.
     */
    public GentlemanKnightEntity(EntityType<? extends GentlemanKnightEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21553_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, DEFENSE_HEALTH)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    /**
     * Each accessor read later must be defined here with a default. The zero clocks make the first
     * setStance call stamp a time, even for the default PRAY.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOOK, (byte) Look.WANDERER.ordinal());
        this.f_19804_.m_135372_(STANCE, (byte) Stance.PRAY.ordinal());
        this.f_19804_.m_135372_(STANCE_START, 0L);
        this.f_19804_.m_135372_(MOVE, (byte) KnightMove.NONE.ordinal());
        this.f_19804_.m_135372_(MOVE_START, 0L);
        this.f_19804_.m_135372_(COURT_START, 0L);
        this.f_19804_.m_135372_(COURT_ANGLE, 0.0F);
        this.f_19804_.m_135372_(COURT_COUNT, (byte) 0);
        this.f_19804_.m_135372_(SKILL_TARGET, -1);
        this.f_19804_.m_135372_(CHALLENGE_STACKS, (byte) 0);
        this.f_19804_.m_135372_(ROSE, false);
        this.f_19804_.m_135372_(CHOSEN, false);
        this.f_19804_.m_135372_(IAI_PATH, new CompoundTag());
        this.f_19804_.m_135372_(BANNER_VOW, new CompoundTag());
    }

    /**
     * floorMod keeps any stored byte in range, negatives included: a look byte of -1 gives
     * floorMod(-1, 2) = 1, which is BLESSED, and a stance byte of 7 gives 7 mod 6 = 1, which is
     * RISE.
     */
    public Look look() {
        return Look.values()[Math.floorMod(this.f_19804_.m_135370_(LOOK), Look.values().length)];
    }

    public Stance stance() {
        return Stance.values()[Math.floorMod(this.f_19804_.m_135370_(STANCE), Stance.values().length)];
    }

    public void setLook(Look look) {
        this.f_19804_.m_135381_(LOOK, (byte) look.ordinal());
    }

    /**
     * Repeating the current stance does nothing once its clock is stamped, so the animation does
     * not restart. A real change stamps the current game time and refreshes the hitbox, because
     * kneeling and standing sizes differ.
     */
    public void setStance(Stance stance) {
        if (stance == stance() && this.f_19804_.m_135370_(STANCE_START) != 0L) return;
        this.f_19804_.m_135381_(STANCE, (byte) stance.ordinal());
        this.f_19804_.m_135381_(STANCE_START, m_9236_().m_46467_());
        m_6210_();
    }

    /** Shifts the stance clock back by the given ticks. */
    public void rewindStance(long ticks) {
        // Subtracting moves the start earlier, so elapsed time grows: rewinding 40 ticks adds 40 /
        // 20 = 2 seconds to stanceSeconds.
        this.f_19804_.m_135381_(STANCE_START, this.f_19804_.m_135370_(STANCE_START) - ticks);
    }

    /**
     * Elapsed ticks plus the partial tick, floored at zero and divided by 20 ticks per second. At
     * tick 130 with a start of 100 and a partial tick of 0.5, this gives 30.5 / 20 = 1.525
     * seconds.
     */
    public float stanceSeconds(float partialTick) {
        return Math.max(0.0F, (float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(STANCE_START)) + partialTick) / 20.0F;
    }

    public long stanceStartTick() {
        return this.f_19804_.m_135370_(STANCE_START);
    }

    public KnightMove move() {
        return KnightMove.byId(this.f_19804_.m_135370_(MOVE));
    }

    /**
     * Clearing both path tags first means Iai or banner data never outlives the move it belonged
     * to. A path synced before setMove is erased by it.
     */
    public void setMove(KnightMove move) {
        this.f_19804_.m_135381_(IAI_PATH, new CompoundTag());
        this.f_19804_.m_135381_(BANNER_VOW, new CompoundTag());
        this.f_19804_.m_135381_(MOVE, (byte) move.ordinal());
        this.f_19804_.m_135381_(MOVE_START, m_9236_().m_46467_());
    }

    public void syncBannerVow(CompoundTag path) {
        this.f_19804_.m_135381_(BANNER_VOW, path);
    }

    public CompoundTag bannerVow() {
        return this.f_19804_.m_135370_(BANNER_VOW);
    }

    /**
     * Packs both endpoints and the settle tick into one tag so clients receive them in a single
     * update; iaiPath reads the same keys back.
     */
    public void syncIaiPath(Vec3 march, Vec3 plant, long settleTick) {
        CompoundTag path = new CompoundTag();
        path.m_128347_("x0", march.f_82479_);
        path.m_128347_("y0", march.f_82480_);
        path.m_128347_("z0", march.f_82481_);
        path.m_128347_("x1", plant.f_82479_);
        path.m_128347_("y1", plant.f_82480_);
        path.m_128347_("z1", plant.f_82481_);
        path.m_128356_("settle", settleTick);
        this.f_19804_.m_135381_(IAI_PATH, path);
    }

    public record IaiPath(Vec3 from, Vec3 to, long settle) {
    }

    public IaiPath iaiPath() {
        CompoundTag path = this.f_19804_.m_135370_(IAI_PATH);
        // Returns null unless the move is IAI and a path has been synced since that move began,
        // because setMove empties the tag.
        return move() == KnightMove.IAI && !path.m_128456_()
                ? new IaiPath(new Vec3(path.m_128459_("x0"), path.m_128459_("y0"), path.m_128459_("z0")),
                new Vec3(path.m_128459_("x1"), path.m_128459_("y1"), path.m_128459_("z1")),
                path.m_128454_("settle"))
                : null;
    }

    /** Seconds since the current move began, including the partial tick. */
    public float moveSeconds(float partialTick) {
        return Math.max(0.0F, (float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(MOVE_START)) + partialTick)
                / 20.0F;
    }

    /** Absolute tick the current move began. */
    public long moveStartTick() {
        return this.f_19804_.m_135370_(MOVE_START);
    }

    /** Shifts the move clock back by the given ticks. */
    public void rewindMove(long ticks) {
        this.f_19804_.m_135381_(MOVE_START, this.f_19804_.m_135370_(MOVE_START) - ticks);
    }

    /**
     * laps is narrowed to a byte, so 200 laps would sync as -56. The closing setMove(NONE) also
     * clears both path tags and restamps the move clock.
     */
    void setCourt(long start, float facing, int laps) {
        this.f_19804_.m_135381_(COURT_ANGLE, facing);
        this.f_19804_.m_135381_(COURT_COUNT, (byte) laps);
        this.f_19804_.m_135381_(COURT_START, start);
        setMove(KnightMove.NONE);
    }

    void clearCourt() {
        this.f_19804_.m_135381_(COURT_START, 0L);
    }

    /**
     * Any nonzero start tick counts as running; clearCourt writes the 0 sentinel.
     */
    public boolean courtRunning() {
        return this.f_19804_.m_135370_(COURT_START) != 0L;
    }

    /**
     * The result is not clamped: before the start tick it is negative, and with no court it counts
     * from tick 0.
     */
    public float courtTicks(float partialTick) {
        return (float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(COURT_START)) + partialTick;
    }

    public float courtAngle() {
        return this.f_19804_.m_135370_(COURT_ANGLE);
    }

    public int courtCount() {
        return this.f_19804_.m_135370_(COURT_COUNT);
    }

    public int skillTarget() {
        return this.f_19804_.m_135370_(SKILL_TARGET);
    }

    public void setSkillTarget(int id) {
        this.f_19804_.m_135381_(SKILL_TARGET, id);
    }

    public int challengeStacks() {
        return this.f_19804_.m_135370_(CHALLENGE_STACKS);
    }

    /**
     * Narrowed to a byte, so the synced range is -128 to 127.
     */
    public void setChallengeStacks(int stacks) {
        this.f_19804_.m_135381_(CHALLENGE_STACKS, (byte) stacks);
    }

    public boolean helmRaised() {
        // Only the server can answer: on a client, or before combat exists, this returns false.
        return combat != null && m_9236_() instanceof ServerLevel level && combat.helmRaised(level.m_46467_());
    }

    /**
     * Does nothing until combat exists.
     */
    public void blowBlocked(Player cost) {
        if (combat != null) combat.blocked(cost);
    }

    /**
     * 1.0 is the neutral multiplier used before combat exists.
     */
    public float challengeBonus(Entity attacker) {
        return combat == null ? 1.0F : combat.challengeBonus(attacker);
    }

    public boolean rose() {
        return this.f_19804_.m_135370_(ROSE);
    }

    void setRose(boolean value) {
        this.f_19804_.m_135381_(ROSE, value);
    }

    public boolean chosen() {
        return this.f_19804_.m_135370_(CHOSEN);
    }

    public void setChosen(boolean chosen) {
        this.f_19804_.m_135381_(CHOSEN, chosen);
    }

    /**
     * A constant 1.0, whatever the partial tick.
     */
    public float bodyScale(float partialTick) {
        return 1.0F;
    }

    public double damageBonus() {
        return 1.0D;
    }

    /**
     * Only records the UUID. forceRide needs it to be non-null, and it is saved as KnightSteed.
     */
    public void bindSteed(UUID steed) {
        this.steed = steed;
    }

    @Nullable
    UUID steedId() {
        return steed;
    }

    /** Starts a skill immediately; only while dueling on the server. */
    public void forceSkill(KnightDirector.Skill skill) {
        // Returns silently on a client or when the knight is not dueling; otherwise it creates
        // combat on demand and hands it the server level.
        if (!(m_9236_() instanceof ServerLevel level) || !dueling) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.force(level, skill);
    }

    public KnightDirector.Skill activeSkill() {
        return combat == null ? KnightDirector.Skill.NONE : combat.activeSkill();
    }

    /** Sets skill target, stacks, move and rose flag directly for previews. */
    public void previewMark(int skill, int charge, KnightMove move, boolean rose) {
        // Goes straight through the setters and bypasses combat. setMove also clears both path
        // tags and restamps the move clock.
        setSkillTarget(skill);
        setChallengeStacks(charge);
        setMove(move);
        setRose(rose);
    }

    public void forceRide() {
        // Also needs a bound steed; without one the call is ignored.
        if (!(m_9236_() instanceof ServerLevel level) || !dueling || steed == null) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.forceRide(level);
    }

    public boolean riding() {
        return combat != null && combat.rideActive();
    }

    public void forceCourt(boolean render) {
        // NaN is passed as the side bias when the caller gives none.
        forceCourt(render, Double.NaN);
    }

    public void forceCourt(boolean render, double sideBias) {
        if (!(m_9236_() instanceof ServerLevel level) || !dueling) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.forceCourt(level, render, sideBias);
    }

    /**
     * Starting a duel drops the anchor so the knight can move, and raises its step height to 1.10.
     * Ending a duel resets combat at the current game time and stops navigation.
     */
    public void setDueling(boolean dueling) {
        this.dueling = dueling;
        if (dueling) {
            this.anchor = null;
            m_274367_(1.10F);
        } else {
            if (combat != null) combat.reset(m_9236_().m_46467_());
            m_21573_().m_26573_();
        }
    }

    public boolean dueling() {
        return dueling;
    }

    /**
     * A non-null anchor teleports the knight there at once and zeroes its motion; null releases
     * it.
     */
    public void setAnchor(@Nullable Vec3 anchor) {
        this.anchor = anchor;
        if (anchor != null) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            m_20256_(Vec3.f_82478_);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the server, a drift beyond 0.01 blocks (squared distance above 0.0001) restores the
        // anchor position and zeroes motion. It also marks the entity so the changed motion is
        // sent to clients.
        if (!m_9236_().f_46443_ && anchor != null) {
            if (m_20182_().m_82557_(anchor) > 0.0001D) {
                m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                m_20256_(Vec3.f_82478_);
                this.f_19864_ = true;
            }
        }
        // Combat runs only on the server while dueling, alive and in STAND; any other stance, such
        // as PRAY or FALLEN, pauses it.
        if (m_9236_() instanceof ServerLevel level && dueling && m_6084_() && stance() == Stance.STAND) {
            if (combat == null) combat = new KnightCombat(this);
            combat.tick(level);
        }
    }

    public void setYields(boolean yields) {
        this.yields = yields;
    }

    public void setVulnerableFrom(long gameTime) {
        this.vulnerableFrom = gameTime;
    }

    /** Sets health while bypassing the guard against outside healing. */
    public void restoreHealth(float amount) {
        // The flag lets the health setter accept a rise. finally clears it even if setting health
        // throws, so later outside heals stay blocked.
        this.internalHeal = true;
        try {
            m_21153_(amount);
        } finally {
            this.internalHeal = false;
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Clients learn of stance changes through synced data rather than setStance, so the hitbox
        // is refreshed here as well.
        if (STANCE.equals(key)) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The pose argument is ignored and only the stance decides the box: PRAY gives 0.9 by 1.6
        // before scaling.
        return (stance().kneeling() ? KNEELING : STANDING).m_20388_(m_6134_());
    }

    /**
     * Siege knights use the ordinary damage, healing, effect and absorption rules; each override
     * below that checks this falls back to them.
     */
    protected boolean arenaRules() {
        return siegeKnight();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The order matters. Siege knights defer fully and clients reject the hit. One damage type
        // then bypasses every later guard. After that, the vulnerability window and a dying state
        // block damage, and only a non-null attacker whose relation is HOSTILE gets through.
        if (arenaRules()) return super.m_6469_(source, amount);
        if (m_9236_().f_46443_) return false;
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        if (m_9236_().m_46467_() < this.vulnerableFrom || m_21224_()) return false;
        Entity attacker = source.m_7639_();
        if (attacker == null || DungeonAffiliations.relation(attacker, this) != DungeonFaction.Relation.HOSTILE)
            return false;
        // During a duel, combat scales the hit. A result of 0 or below cancels it, and 0.5 turns a
        // 10-point blow into 5.
        if (dueling && combat != null) {
            float scale = combat.incoming(source, amount, m_9236_().m_46467_());
            if (scale <= 0.0F) return false;
            amount *= scale;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_5634_(float amount) {
        // Outside siege rules healing is ignored entirely; health rises only through restoreHealth
        // or the duel branch of death.
        if (arenaRules()) super.m_5634_(amount);
    }

    @Override
    public void m_21153_(float health) {
        // On the server, a lethal value for a siege knight becomes a fallen state instead of
        // death. The knight is flagged, dismounted, stripped of navigation and target, and set to
        // FALLEN. It is then anchored, its AI is turned off, it is made invulnerable and it is
        // kept at 1 health.
        if (siegeKnight() && health <= 0.0F && !m_9236_().m_5776_()) {
            getPersistentData().m_128379_(SIEGE_FALLEN, true);
            // Uses the vehicle's position when mounted, so the anchor lands where the mount stood.
            Vec3 place = m_20202_() == null ? m_20182_() : m_20202_().m_20182_();
            m_8127_();
            m_21573_().m_26573_();
            m_6710_(null);
            setStance(Stance.FALLEN);
            setAnchor(place);
            m_21557_(true);
            m_20331_(true);
            super.m_21153_(1.0F);
            return;
        }
        if (arenaRules()) {
            super.m_21153_(health);
            return;
        }
        // On the server, once the knight is added to the world, any increase not flagged by
        // internalHeal is dropped. Before that, such as during loading, health is set freely.
        if (!m_9236_().f_46443_ && isAddedToWorld() && !this.internalHeal
                && health > m_21223_()) return;
        // A yielding knight never reaches 0 through this setter: it stays at 1 health and the
        // manager is told it yielded.
        if (!m_9236_().f_46443_ && this.yields && health <= 0.0F && m_6084_()) {
            super.m_21153_(1.0F);
            GentlemanManager.knightYielded(this);
            return;
        }
        super.m_21153_(health);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Effects apply only under siege rules.
        return arenaRules() && super.m_7301_(effect);
    }

    @Override
    public void m_7911_(float damage) {
        // Outside siege rules the value passed to the parent is forced to 0.
        super.m_7911_(arenaRules() ? damage : 0.0F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (arenaRules()) {
            super.m_6667_(source);
            return;
        }
        // If death is reached during a duel, it is cancelled. Health returns to 1 under the
        // internal flag, the knight is marked as yielding and reported as yielded, and the parent
        // death never runs.
        if (!m_9236_().f_46443_ && GentlemanManager.inDuel(this)) {
            this.internalHeal = true;
            try {
                super.m_21153_(1.0F);
            } finally {
                this.internalHeal = false;
            }
            this.yields = true;
            GentlemanManager.knightYielded(this);
            return;
        }
        // Outside a duel, the manager is told the knight fell before normal death goes ahead.
        if (!m_9236_().f_46443_) GentlemanManager.knightFell(this);
        super.m_6667_(source);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Always reports that no hit landed, so this hook never deals damage.
        return false;
    }

    /**
     * No AI goals are registered.
     */
    @Override
    protected void m_8099_() {
    }

    /**
     * This override and the next three empty ones disable pushing, so other entities cannot shove
     * the knight.
     */
    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double xa, double ya, double za) {
    }

    @Override
    public void m_20256_(Vec3 motion) {
        // While anchored, only downward vertical motion is kept, so gravity still applies. (0.5,
        // 0.3, -0.2) becomes (0, 0, 0), and (0.1, -0.4, 0) becomes (0, -0.4, 0).
        super.m_20256_(anchor == null ? motion : new Vec3(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D));
    }

    /**
     * Knockback is ignored.
     */
    @Override
    public void m_147240_(double x, double y, double z) {
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Siege knights ask only the siege team rules. Other knights also count dungeon allies on
        // top of the parent check.
        if (siegeKnight()) return EmberThroneTeamRules.areAllied(this, other);
        return arenaRules() ? super.m_7307_(other)
                : DungeonAffiliations.areAllied(this, other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    /**
     * Never removed for being far from players.
     */
    @Override
    public boolean m_6785_(double distanceSq) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to six specific damage types, in addition to whatever the parent already resists.
        return source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || super.m_6673_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Look and stance are saved as raw bytes. The clocks, move, court, skill and anchor state
        // are not saved, so a reloaded knight starts them again from their defaults.
        tag.m_128344_("KnightLook", this.f_19804_.m_135370_(LOOK));
        tag.m_128344_("KnightStance", this.f_19804_.m_135370_(STANCE));
        tag.m_128379_("KnightChosen", chosen());
        tag.m_128379_("KnightDueling", this.dueling);
        tag.m_128379_("KnightYields", this.yields);
        tag.m_128356_("KnightVulnerableFrom", this.vulnerableFrom);
        if (steed != null) tag.m_128362_("KnightSteed", steed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as 0 or false, giving WANDERER, PRAY and no duel. Because STANCE_START
        // stays 0, the next setStance stamps a fresh clock even for the same stance.
        this.f_19804_.m_135381_(LOOK, tag.m_128445_("KnightLook"));
        this.f_19804_.m_135381_(STANCE, tag.m_128445_("KnightStance"));
        this.f_19804_.m_135381_(CHOSEN, tag.m_128471_("KnightChosen"));
        this.dueling = tag.m_128471_("KnightDueling");
        this.yields = tag.m_128471_("KnightYields");
        this.vulnerableFrom = tag.m_128454_("KnightVulnerableFrom");
        // hasUUID is checked first, so a tag without a steed leaves the field null.
        this.steed = tag.m_128403_("KnightSteed") ? tag.m_128342_("KnightSteed") : null;
    }

    public boolean yields() {
        return yields;
    }

    /**
     * Both keys live in the entity's persistent data. The first holds the encounter UUID and
     * switches on siege mode; the second flags a fallen knight.
     */
    private static final String SIEGE = "fantasyweapons:siege_knight";
    private static final String SIEGE_FALLEN = "fantasyweapons:siege_knight_fallen";

    /**
     * Writes the encounter both as the siege key and as the ember throne team id. It then undoes
     * every fallen effect: the knight stands, stops yielding, is unanchored, vulnerable and
     * AI-driven, and its fallen flag is cleared.
     */
    public void joinSiege(UUID encounter) {
        getPersistentData().m_128362_(SIEGE, encounter);
        getPersistentData().m_128362_("fantasyweapons:ember_throne_team_id", encounter);
        setStance(Stance.STAND);
        this.yields = false;
        setAnchor(null);
        m_20331_(false);
        m_21557_(false);
        getPersistentData().m_128379_(SIEGE_FALLEN, false);
    }

    /**
     * The presence of the siege UUID alone switches on arena rules.
     */
    public boolean siegeKnight() {
        return getPersistentData().m_128403_(SIEGE);
    }

    /**
     * Null when the knight is not in a siege.
     */
    public UUID siegeEncounter() {
        return siegeKnight() ? getPersistentData().m_128342_(SIEGE) : null;
    }

    /**
     * False until a lethal health set marks it; joinSiege clears it.
     */
    public boolean siegeFallen() {
        return getPersistentData().m_128471_(SIEGE_FALLEN);
    }
}
