package com.example.mymod.kingarmor.boss;

import java.util.UUID;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A stationary arena prop owned by an {@link ArenaKnightEntity}: the dais, or a
 * Valor or Constancy piece. Only the dais takes ordinary damage; the other kinds
 * are hurt only through {@link #mirrored}. The prop is discarded when its owner
 * is gone or dead, after 7200 ticks, or when loaded from a save.
 */
public class ArenaPropEntity extends Mob implements BossFactionEntity {
    /**
     * KIND stores the Kind ordinal as a byte; kind() maps it back.
     */
    private static final EntityDataAccessor<Byte> KIND =
            SynchedEntityData.m_135353_(ArenaPropEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.m_135353_(ArenaPropEntity.class, EntityDataSerializers.f_135028_);

    /** The prop kinds and their hitboxes. */
    public enum Kind {
        /** The dais, 3 × 2. */
        DAIS(3F, 2F),
        /** Valor piece, 0.9 × 2. */
        VALOR(0.9F, 2F),
        /** Constancy piece, 0.9 × 2. */
        CONSTANCY(0.9F, 2F);

        final float width;
        final float height;

        Kind(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    private UUID encounterId;

    /** UUID of the owning Knight. */
    private UUID ownerId;
    /** Set while {@link #mirrored} damage is being applied. */
    private boolean passing;

    public ArenaPropEntity(EntityType<? extends ArenaPropEntity> type, Level level) {
        super(type, level);
        m_20242_(true); // no gravity
        this.f_19794_ = true; // no physics
        m_21557_(true); // no AI
        this.f_21364_ = 0; // no experience reward
    }

    /** Base attributes: 50 health, no armor, full knockback resistance. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22284_, 0.0D) // armor 0
                .m_22268_(Attributes.f_22278_, 1.0D); // knockback resistance 1
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults apply until setup: kind 0 is DAIS, and owner -1.
        this.f_19804_.m_135372_(KIND, (byte) 0);
        this.f_19804_.m_135372_(OWNER, -1);
    }

    public Kind kind() {
        // floorMod maps any byte to a valid kind instead of throwing: 3 gives DAIS and -1 gives
        // CONSTANCY.
        return Kind.values()[Math.floorMod(this.f_19804_.m_135370_(KIND), Kind.values().length)];
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    /** Set the prop's kind, owner, encounter and health. */
    void setup(Kind kind, ArenaKnightEntity owner, float health) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        // OWNER carries the owner's entity id in synced data; ownerId keeps the UUID used for the
        // owner lookup in the tick.
        this.f_19804_.m_135381_(OWNER, owner.m_19879_());
        this.ownerId = owner.m_20148_();
        this.encounterId = owner.getEncounterId();
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(health);
        m_21153_(health);
        m_6210_(); // refresh the hitbox for the kind
    }

    UUID ownerId() {
        return ownerId;
    }

    /**
     * Raise a living dais's max health to {@code maxHealth}, adding the same
     * amount to its current health. Never lowers it.
     */
    void growDais(float maxHealth) {
        // Example: a dais at 30 of 50 grown to 80 gains 30, ending at 60 of 80, so damage already
        // taken is kept.
        if (kind() != Kind.DAIS || !m_6084_() || maxHealth <= m_21233_()) return;
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        float gain = maxHealth - m_21233_();
        hp.m_22100_(maxHealth);
        m_21153_(m_21223_() + gain);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (KIND.equals(key)) m_6210_(); // the kind decides the hitbox
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Kind kind = kind();
        return EntityDimensions.m_20398_(kind.width, kind.height);
    }

    @Override
    public UUID getEncounterId() {
        return encounterId;
    }

    @Override
    public void setEncounterId(UUID id) {
        this.encounterId = id;
    }

    /** Put the prop at {@code spot}, with no interpolation from its old position. */
    void place(Vec3 spot) {
        m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        this.f_19854_ = this.f_19790_ = spot.f_82479_;
        this.f_19855_ = this.f_19791_ = spot.f_82480_;
        this.f_19856_ = this.f_19792_ = spot.f_82481_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_); // the prop never moves on its own
        // The owner lookup below casts the level to ServerLevel, so it must stay after this
        // return.
        if (m_9236_().f_46443_) return;
        // Discard once the owner is missing or dead, or after 7200 ticks.
        if (ownerId == null
                || !(((ServerLevel) m_9236_()).m_8791_(ownerId) instanceof ArenaKnightEntity owner)
                || !owner.m_6084_() || this.f_19797_ > 7200) {
            m_146870_();
        }
    }

    /** Apply damage that also reaches the non-dais kinds. */
    void mirrored(DamageSource source, float amount) {
        // The flag lets a non-dais prop pass its damage check during this one call; the finally
        // clears it even if the call throws.
        passing = true;
        try {
            m_6469_(source, amount);
        } finally {
            passing = false;
        }
    }

    /**
     * Non-dais props only take {@link #mirrored} damage. Boss-faction attackers
     * that the prop's encounter does not count as foes deal nothing; on the dais
     * their damage is divided by their arena factor and then scaled by
     * {@link ArenaKnightBrain#daisTaken}. Damage of the {@code f_268724_} type
     * always passes unchanged.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean dais = kind() == Kind.DAIS;
        // Checked first, so this type skips the kind, foe and scaling rules.
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        if (!dais && !passing) return false;
        Entity actor = source.m_7639_();
        // The foe check runs only when both sides carry an encounter id; an unknown encounter lets
        // the damage through.
        if (actor instanceof BossFactionEntity armed
                && armed.getEncounterId() != null && encounterId != null) {
            NewKingEncounter local = NewKingEncounterManager.encounter(encounterId).orElse(null);
            if (local != null && !local.isSandboxFoe(actor)) return false;
        }
        f_19802_ = 0; // no invulnerability frames between hits
        if (dais && actor instanceof BossFactionEntity) {
            // Factors below 1 count as 1, so this only ever lowers damage; a factor of 2 turns 10
            // into 5.
            amount /= Math.max(1F, EmberArena.factor(actor));
        }
        if (dais && ownerId != null && m_9236_() instanceof ServerLevel listener) {
            // daisTaken scales the amount after the factor division.
            amount *= ArenaKnightBrain.daisTaken(listener, ownerId, source);
        }
        return super.m_6469_(source, amount);
    }

    /** Immune to a fixed set of damage types. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268546_)
                || super.m_6673_(source);
    }

    /** Accepts no effects. */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    public void m_147240_(double x, double y, double z) {
        // no knockback
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
        // not pushed by entities
    }

    /** Does not push other entities. */
    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6087_() {
        // pickable while alive
        return m_6084_();
    }

    @Override
    protected void m_8099_() {
        // no goals
    }

    /** Never removed for being far away. */
    @Override
    public boolean m_6785_(double distance) {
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
    public boolean m_142391_() {
        return false;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_146870_(); // props are not restored from saves
    }

}
