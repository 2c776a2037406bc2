/*
 * Arena form of the Gentleman Knight whose state is held in synced entity data so the client can
 * draw it: an eased size animation, an attack wave, a ground aim mark, a phase and a mote count.
 * The server writes these through the package-private setters, and the client reads them through
 * the public getters. Damage, lethal health, effects, knockback and pushing are all checked with
 * ArenaKnightBrain first. The knight discards itself once the brain no longer knows it, or when it
 * is loaded from a save. Knights count as allies when they share an encounter id or when their
 * encounters share a sandbox side.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/**
 * Arena variant of the Gentleman Knight. Encounter ownership is never
 * serialized; an instance loaded from disk discards itself.
 */
public class ArenaKnightEntity extends GentlemanKnightEntity implements BossFactionEntity {
    /** Synced so the client animates the same size curve. */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The size the animation starts from. SIZE_START holds the level time it began, and 0 means no
     * animation is running.
     */
    private static final EntityDataAccessor<Float> SIZE_FROM =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> SIZE_START =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Bit masks for waveFlags: 1 selects bit 0 (counter-beat) and 2 selects bit 1 (finale).
     */
    public static final int WAVE_COUNTER = 1;
    public static final int WAVE_FINALE = 2;
    /**
     * Shift for the 3-bit tempo slot. For flags 0b01110, (14 >> 2) & 7 = 3, so waveHaste = 1 +
     * 0.05 * 3 = 1.15. The highest slot, 7, gives 1.35.
     */
    public static final int WAVE_HASTE_SHIFT = 2;
    /** Length of the size animation in ticks. */
    public static final int GROW_TICKS = 40;

    /**
     * Stored in PHASE as the ordinal in a byte, so the order of these constants is part of the
     * synced format.
     */
    public enum Phase { KNIGHT, ASCENDING, CHOSEN, DEPARTING }

    /**
     * Null until setEncounterId is called. While it is null, m_7307_ treats no entity as an ally.
     */
    private UUID encounterId;
    /**
     * Set only by release, which lets a lethal health value get past the interception in m_21153_.
     */
    private boolean released;

    /** Wave speed multiplier from the tempo slot in the wave flags. */
    public float waveHaste() { return 1.0F + 0.05F * ((waveFlags() >> WAVE_HASTE_SHIFT) & 7); }

    public ArenaKnightEntity(EntityType<? extends ArenaKnightEntity> type, Level level) {
        super(type, level);
    }

    @Override protected boolean arenaRules() { return true; }

    @Override
    protected void m_8097_() {
        // Every accessor declared in this class must get a default here. A size of 1 means no
        // scaling, and a start tick of 0 means no animation, no wave and no mark.
        super.m_8097_();
        f_19804_.m_135372_(SIZE, 1.0F);
        f_19804_.m_135372_(SIZE_FROM, 1.0F);
        f_19804_.m_135372_(SIZE_START, 0L);
        f_19804_.m_135372_(WAVE_START, 0L);
        f_19804_.m_135372_(WAVE_RAY, 0F);
        f_19804_.m_135372_(WAVE_FLAGS, (byte) 0);
        f_19804_.m_135372_(PHASE, (byte) Phase.KNIGHT.ordinal());
        f_19804_.m_135372_(MARK_X, 0F);
        f_19804_.m_135372_(MARK_Z, 0F);
        f_19804_.m_135372_(MARK_RADIUS, 0F);
        f_19804_.m_135372_(MARK_START, 0L);
        f_19804_.m_135372_(MOTES, (byte) 0);
    }

    public int motes() { return f_19804_.m_135370_(MOTES); }
    /**
     * Values above 100 are stored as 100, which fits in the byte.
     */
    void setMotes(int motes) { f_19804_.m_135381_(MOTES, (byte) Math.min(motes, 100)); }

    @Override
    public UUID getEncounterId() { return encounterId; }

    @Override
    public void setEncounterId(UUID encounterId) { this.encounterId = encounterId; }

    /**
     * floorMod turns any stored byte into a valid index: -1 becomes 3 (DEPARTING) and 5 becomes 1
     * (ASCENDING).
     */
    public Phase phase() {
        return Phase.values()[Math.floorMod(f_19804_.m_135370_(PHASE),
                Phase.values().length)];
    }

    void setPhase(Phase phase) { f_19804_.m_135381_(PHASE, (byte) phase.ordinal()); }

    /**
     * Current display scale: smoothstep from the previous size, so abrupt
     * state changes still glide instead of snapping.
     */
    public float size(float partialTick) {
        // When no animation is running, or from equals to, the target is returned directly.
        float to = f_19804_.m_135370_(SIZE);
        float from = f_19804_.m_135370_(SIZE_FROM);
        long start = f_19804_.m_135370_(SIZE_START);
        if (start == 0L || from == to) return to;
        // Example: from 1 to 2, 20 ticks in. t = 20/40 = 0.5, the eased factor is 0.25 * 2 = 0.5,
        // and the size is 1.5. At 10 ticks, t = 0.25 gives 0.15625 and a size of about 1.16. After
        // 40 ticks the clamp holds it at 2.
        float t = Mth.m_14036_((m_9236_().m_46467_() - start + partialTick)
                / (float) GROW_TICKS, 0.0F, 1.0F);
        return Mth.m_14179_(t * t * (3 - 2 * t), from, to);
    }

    /** Animate from the current size to a new target. */
    void growTo(float target) {
        // Starts from the size shown right now, so a new target set in the middle of an animation
        // continues from the current point instead of jumping.
        f_19804_.m_135381_(SIZE_FROM, size(0F));
        f_19804_.m_135381_(SIZE, target);
        f_19804_.m_135381_(SIZE_START, m_9236_().m_46467_());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A scale change resizes the hitbox as well as the model.
        if (SIZE.equals(key) || SIZE_START.equals(key)) m_6210_();
    }

    /**
     * Written only through setWave and clearWave. WAVE_START is the value that says whether a wave
     * exists.
     */
    private static final EntityDataAccessor<Long> WAVE_START =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> WAVE_RAY =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> WAVE_FLAGS =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> PHASE =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Only X and Z are synced. markPoint takes Y from the knight's current m_20186_.
     */
    private static final EntityDataAccessor<Float> MARK_X =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MARK_Z =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MARK_RADIUS =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> MARK_START =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);

    /** Synced mote count, capped at 100. */
    private static final EntityDataAccessor<Byte> MOTES =
            SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);

    /** Synced wave state. Start tick 0 means no wave. */
    public long waveStart() { return f_19804_.m_135370_(WAVE_START); }
    public float waveRay() { return f_19804_.m_135370_(WAVE_RAY); }
    /** bit 0 = counter-beat, bit 1 = finale, bits 2-4 = tempo slot (1×–1.35×). */
    public int waveFlags() { return f_19804_.m_135370_(WAVE_FLAGS); }
    /**
     * flags is cast to a byte, so only the counter, finale and tempo bits survive in the form
     * documented on waveFlags.
     */
    void setWave(long start, float ray, int flags) {
        // Ray and flags first, so a new start tick never pairs with a stale
        // ray/flag pair.
        f_19804_.m_135381_(WAVE_RAY, ray);
        f_19804_.m_135381_(WAVE_FLAGS, (byte) flags);
        f_19804_.m_135381_(WAVE_START, start);
    }
    /**
     * Only the start tick is reset. Ray and flags keep their old values, which readers ignore
     * while the start is 0.
     */
    void clearWave() { f_19804_.m_135381_(WAVE_START, 0L); }

    /** Synced aim mark on the ground. Start tick 0 means no mark. */
    public long markStart() { return f_19804_.m_135370_(MARK_START); }
    /**
     * Because Y comes from the knight, the returned point follows the knight's height rather than
     * staying where it was marked.
     */
    public Vec3 markPoint() {
        return new Vec3(f_19804_.m_135370_(MARK_X), m_20186_(), f_19804_.m_135370_(MARK_Z));
    }
    public float markRadius() { return f_19804_.m_135370_(MARK_RADIUS); }
    /**
     * As in setWave, the start tick is written last, after the point and the radius.
     */
    void mark(Vec3 point, float radius) {
        f_19804_.m_135381_(MARK_X, (float) point.f_82479_);
        f_19804_.m_135381_(MARK_Z, (float) point.f_82481_);
        f_19804_.m_135381_(MARK_RADIUS, radius);
        f_19804_.m_135381_(MARK_START, m_9236_().m_46467_());
    }
    void clearMark() { f_19804_.m_135381_(MARK_START, 0L); }

    @Override
    public float bodyScale(float partialTick) {
        return size(partialTick);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Applies only on the server, once f_19797_ is past 40, and only while the knight is
        // alive.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && m_6084_()
                && !ArenaKnightBrain.known(this)) {
            // A knight the brain no longer tracks has no controller; discard it.
            m_146870_();
            return;
        }
        // The dimensions are refreshed on every tick of the size animation and one tick after it.
        // This keeps the hitbox on the curve, and the refresh stops once the size has settled.
        long start = f_19804_.m_135370_(SIZE_START);
        if (start != 0L && m_9236_().m_46467_() - start <= GROW_TICKS + 1L) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Uses size(0F): the hitbox follows whole ticks, without partial-tick smoothing.
        float size = size(0F);
        return super.m_6972_(pose).m_20388_(size);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return false;
        // A source of type DamageTypes.f_268724_ skips the brain and deals the full amount.
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        // While the knight is untouchable, only sources tagged DamageTypeTags.f_268738_ get
        // through to the multiplier.
        if (ArenaKnightBrain.untouchable(this)
                && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        // The brain returns a multiplier. Zero or less cancels the hit, and a multiplier of 0.5
        // turns a hit of 10 into 5.
        float multiplier = ArenaKnightBrain.incoming(this, source, amount);
        if (multiplier <= 0.0F) return false;
        return super.m_6469_(source, amount * multiplier);
    }

    /**
     * Lethal health is held at 1 while the brain intercepts it, until the
     * knight is released.
     */
    @Override
    public void m_21153_(float amount) {
        // isAddedToWorld keeps health set before the knight joins the level from being
        // intercepted. When the brain intercepts, health is held at 1 instead of the requested
        // value.
        if (!m_9236_().f_46443_ && isAddedToWorld() && amount <= 0F && !released
                && m_6084_() && ArenaKnightBrain.intercept(this)) {
            super.m_21153_(1F);
            return;
        }
        super.m_21153_(amount);
    }

    /** Bypasses the interception and kills the knight. */
    void release(DamageSource source) {
        // The flag is set before health is set to 0, otherwise m_21153_ would catch the call and
        // hold health at 1. With no source given, a fallback source from m_269291_ is used.
        released = true;
        super.m_21153_(0F);
        m_6667_(source == null ? m_269291_().m_269264_() : source);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // The effect applies only when the brain allows it and the superclass accepts it.
        return ArenaKnightBrain.affected(this, effect) && super.m_7301_(effect);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        if (ArenaKnightBrain.steadfast(this)) return;
        LivingKnockBackEvent event = net.minecraftforge.common.ForgeHooks
                .onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) return;
        // The strength from the Forge event is scaled by 1 minus the Attributes.f_22278_ value.
        // Strength 0.4 with a value of 0.5 gives 0.2, and a value of 1 or more leaves no
        // knockback.
        double amount = event.getStrength()
                * (1.0D - m_21133_(Attributes.f_22278_));
        if (amount <= 0.0D) return;
        this.f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 direction = new Vec3(event.getRatioX(), 0.0D,
                event.getRatioZ()).m_82541_().m_82490_(amount);
        // Horizontal motion is halved, then the normalized ratio direction times amount is
        // subtracted. On m_20096_, upward motion becomes half the old Y plus amount, capped at
        // 0.4.
        m_20334_(motion.f_82479_ / 2.0D - direction.f_82479_,
                m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + amount) : motion.f_82480_,
                motion.f_82481_ / 2.0D - direction.f_82481_);
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Pushes apply only on the server, and not while the brain holds the knight steadfast.
        if (!m_9236_().f_46443_ && !ArenaKnightBrain.steadfast(this)) {
            m_20256_(m_20184_().m_82520_(x, y, z));
            this.f_19812_ = true;
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to these damage types; otherwise the usual invulnerability
        // check applies.
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268576_)
                || m_20147_()
                        && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_7307_(net.minecraft.world.entity.Entity entity) {
        // Only another BossFactionEntity can be an ally, and both encounter ids must be set.
        if (!(entity instanceof BossFactionEntity other)
                || this.encounterId == null || other.getEncounterId() == null) return false;
        if (other.getEncounterId().equals(this.encounterId)) return true;
        NewKingEncounter mine = NewKingEncounterManager.encounter(this.encounterId).orElse(null);
        NewKingEncounter theirs = NewKingEncounterManager.encounter(other.getEncounterId()).orElse(null);
        // Different encounters are allies only when both exist and share a non-null sandbox side.
        return mine != null && theirs != null && mine.sandboxSide() != null
                && mine.sandboxSide().equals(theirs.sandboxSide());
    }

    @Override
    public boolean m_6087_() {
        // The knight cannot be picked while the brain keeps it untouchable.
        return !ArenaKnightBrain.untouchable(this) && super.m_6087_();
    }

    @Override
    protected void m_6153_() {
        // The m_213877_ guard keeps removal from being requested again once the knight is already
        // removed.
        if (!m_9236_().f_46443_ && !m_213877_()) {
            // Removed at once instead of playing the usual death sequence.
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean m_142391_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only superclass data is written. encounterId and the synced arena state are not saved.
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The superclass data is read first, then the knight discards itself.
        super.m_7378_(tag);
        // Encounter state is never saved, so a knight loaded from disk is discarded.
        m_146870_();
    }
}
