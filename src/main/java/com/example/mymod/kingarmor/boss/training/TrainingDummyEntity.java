/*
 * A stationary practice target whose health, damage acceptance, mob type and interactions are
 * decided by TrainingGroundManager. Damage enters through m_6469_, which asks the manager whether
 * the hit is allowed, then wraps the inherited handling in prepareForHit, beginHit and endHit
 * before restoring the displayed health. The TRAINING_ACTIVE flag lives in synced entity data, and
 * courtId is saved to and loaded from the entity tag under a fixed key. STRUCK is one static hook
 * that every dummy shares.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Server-owned target dummy. */
public final class TrainingDummyEntity extends PathfinderMob implements Enemy {
    /**
     * Key that holds courtId in the saved tag; it is left out entirely when courtId is null.
     */
    private static final String COURT_ID = "TrainingCourtId";
    private static final EntityDataAccessor<Boolean> TRAINING_ACTIVE = SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135035_);
    public static final float DEFAULT_HEALTH = 20.0F;
    /** Hook invoked with the hit origin (may be null) whenever the dummy is struck. */
    public static BiConsumer<TrainingDummyEntity, Vec3> STRUCK = (entity, source) -> { };

    /**
     * Not part of synced data, so only the saved tag carries it across reloads, through m_7380_
     * and m_7378_.
     */
    private UUID courtId;

    public TrainingDummyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
        m_20340_(true);
    }

    /**
     * Health starts at DEFAULT_HEALTH (20); the other four attributes are fixed at 0.0, 0.0, 1.0
     * and 0.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, DEFAULT_HEALTH)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22285_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    public void setCourtId(UUID courtId) { this.courtId = courtId; }
    public UUID getCourtId() { return courtId; }

    @Override protected void m_8097_() {
        super.m_8097_();
        // The flag starts false, so m_6097_ returns false on the other branch until
        // setTrainingActive(true) is called.
        f_19804_.m_135372_(TRAINING_ACTIVE, false);
    }
    public void setTrainingActive(boolean active) { f_19804_.m_135381_(TRAINING_ACTIVE, active); }
    public boolean trainingActive() { return f_19804_.m_135370_(TRAINING_ACTIVE); }

    @Override public float m_21223_() {
        float raw = super.m_21223_();
        // When m_9236_().f_46443_ is false, every caller gets the manager's value rather than the
        // stored one, including the inherited damage code called from m_6469_.
        return m_9236_().f_46443_ ? raw : TrainingGroundManager.healthFor(this, raw);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Keeps the middle component of the current vector and zeroes the other two on every tick.
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        float yaw = m_146908_();
        // All four rotation fields are forced to the current yaw each tick, so the body and head
        // can't turn away from it.
        f_20886_ = f_20885_ = f_20884_ = f_20883_ = yaw;
        if (!m_9236_().f_46443_) {
            TrainingGroundManager.maintainEntity(this);
            // f_19802_ is cleared here every tick and again both before and after each accepted
            // hit in m_6469_.
            f_19802_ = 0;
        } else m_21203_();
    }

    @Override public void m_269138_(DamageSource source) {
        super.m_269138_(source);
        f_20916_ = 0;
        Vec3 origin = source.m_7270_();
        // The origin falls back to the position of m_7639_() when m_7270_() is null, and stays
        // null when both are null, so a STRUCK hook must accept a null origin.
        if (origin == null && source.m_7639_() != null) origin = source.m_7639_().m_20182_();
        STRUCK.accept(this, origin);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // A refused hit returns before prepareForHit, so none of the manager's per-hit steps run
        // for it.
        if (m_9236_().f_46443_ || !TrainingGroundManager.canReceiveDamage(this, source)) return false;
        TrainingGroundManager.prepareForHit(this);
        f_19802_ = 0;
        TrainingGroundManager.beginHit(this, amount);
        boolean accepted;
        try {
            // Because endHit sits in a finally block, beginHit and endHit stay paired even if the
            // inherited call throws.
            accepted = super.m_6469_(source, amount);
        } finally {
            TrainingGroundManager.endHit(this);
        }
        // Runs only after a normal return. If the inherited call throws, endHit still runs, but
        // this restore and the two resets below are skipped.
        TrainingGroundManager.restoreDisplayedHealth(this);
        f_19802_ = 0;
        f_20919_ = 0;
        return accepted;
    }

    @Override public void m_6667_(DamageSource source) {
        // The dummy never dies; its displayed health is restored instead.
        TrainingGroundManager.restoreDisplayedHealth(this);
        // Same reset as at the end of m_6469_.
        f_20919_ = 0;
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only a main-hand use by a ServerPlayer can do anything. Sneaking first tries ownerStop,
        // and if that returns false the normal path continues. A locked dummy returns PASS before
        // open is ever tried.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) {
            if (player.m_6144_() && TrainingGroundManager.ownerStop(serverPlayer, this)) return InteractionResult.CONSUME;
            if (TrainingGroundManager.interactionLocked(this)) return InteractionResult.PASS;
            return TrainingGroundManager.open(serverPlayer, this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    public boolean m_6094_() { return false; }
    /**
     * Always true when f_46443_ is true; otherwise it follows TRAINING_ACTIVE.
     */
    @Override public boolean m_6097_() { return m_9236_().f_46443_ || f_19804_.m_135370_(TRAINING_ACTIVE); }
    public boolean m_6573_(Player player) { return false; }

    @Override public MobType m_6336_() { return TrainingGroundManager.mobType(this); }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (courtId != null) tag.m_128362_(COURT_ID, courtId);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key clears any courtId set earlier rather than keeping it.
        courtId = tag.m_128403_(COURT_ID) ? tag.m_128342_(COURT_ID) : null;
        // Applied again after the inherited read, so loaded dummies keep the same setting the
        // constructor gives new ones.
        m_21557_(true);
    }
}
