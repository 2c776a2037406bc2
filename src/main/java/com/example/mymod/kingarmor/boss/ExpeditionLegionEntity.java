/*
 * Skeleton subclass that carries one expedition soldier's state: encounter id, captain, archer and
 * retreat flags, entrance countdown and person index, all in synched data, plus leap timing in
 * plain fields. On the server, each tick counts the entrance down with dust particles and then
 * advances an active leap through LegionLeapMotion until it lands or times out. A landing damages
 * nearby boss-faction members of the same encounter. Siege control strips the default combat and
 * look goals and replaces the normal death handling. All of this state except the leap in flight
 * is written in m_7380_ and read back in m_7378_.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Skeleton-based expedition soldier: captains leap, archers shoot, and the
 *  whole legion can be sent into retreat. */
public final class ExpeditionLegionEntity extends Skeleton {
    /**
     * Each accessor is registered against this class, and its default value is set in m_8097_.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> ENCOUNTER_ID =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> CAPTAIN =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ARCHER =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RETREATING =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Kept non-negative by setPerson. A positive value changes m_6087_ and how m_7378_ restores
     * the entrance countdown.
     */
    private static final EntityDataAccessor<Integer> PERSON =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * m_7932_ sets this persistent-data flag on every arrow it creates.
     */
    public static final String EXPEDITION_ARROW_KEY = "fantasyweapons:expedition_arrow";
    /**
     * Zero means no leap is running. During a leap it counts up from 1, and each tick passes the
     * incremented value to LegionLeapMotion.advance.
     */
    private int leapTicks;
    /**
     * Game time before which no new leap may start; both leap methods push it 160 ticks ahead.
     */
    private long nextLeapAt;
    /**
     * Not synched data; it lives only in this field and in the saved tag.
     */
    private boolean siegeControlled;

    /** Switches siege control and rebuilds the combat goals accordingly. */
    public void setSiegeControlled(boolean controlled) {
        siegeControlled = controlled;
        // The goal rebuild must run after the flag is set, because the override of m_32164_ reads
        // it.
        m_32164_();
    }

    public boolean isSiegeControlled() {
        return siegeControlled;
    }

    @Override
    public int m_6056_() {
        // Under siege control the value is raised to at least 10.
        return siegeControlled ? Math.max(10, super.m_6056_()) : super.m_6056_();
    }

    @Override
    public void m_32164_() {
        super.m_32164_();
        if (siegeControlled) {
            // Siege control steers the legion directly; drop the default
            // combat and idle-look goals.
            f_21345_.m_262460_(goal -> goal instanceof MeleeAttackGoal
                    || goal instanceof RangedBowAttackGoal
                    || goal instanceof LookAtPlayerGoal
                    || goal instanceof RandomLookAroundGoal);
        }
    }

    public ExpeditionLegionEntity(EntityType<? extends Skeleton> type, Level world) {
        super(type, world);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    /**
     * Overrides Skeleton's attribute values. f_22283_ is 4.0 here, which is the speed at which the
     * tactics' ready delay equals its base tick count.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22285_, 0.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22277_, 128.0)
                .m_22268_(Attributes.f_22278_, 0.35);
    }

    /**
     * Only floating and idle-look goals are registered here; m_32164_ and the tactics class supply
     * the combat behavior.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.f_21345_.m_25352_(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(
                this, net.minecraft.world.entity.player.Player.class, 24.0F));
        this.f_21345_.m_25352_(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    /**
     * Defaults: no encounter id, every flag false, and both counters at 0.
     */
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ENCOUNTER_ID, java.util.Optional.empty());
        this.f_19804_.m_135372_(CAPTAIN, false);
        this.f_19804_.m_135372_(ARCHER, false);
        this.f_19804_.m_135372_(RETREATING, false);
        this.f_19804_.m_135372_(ENTRANCE_TICKS, 0);
        this.f_19804_.m_135372_(PERSON, 0);
    }

    public int getPerson() { return this.f_19804_.m_135370_(PERSON); }
    public void setPerson(int person) {
        this.f_19804_.m_135381_(PERSON, Math.max(0, person));
    }

    /**
     * Never returns null; an unset id yields a UUID made from two zero longs.
     */
    public UUID getEncounterId() {
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    public void setEncounterId(UUID id) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, java.util.Optional.of(id));
        // The same id is also copied into persistent data under the team-id key, besides the
        // synched field.
        this.getPersistentData().m_128362_("fantasyweapons:ember_throne_team_id", id);
    }

    public boolean isCaptain() { return this.f_19804_.m_135370_(CAPTAIN); }
    public void setCaptain(boolean captain) { this.f_19804_.m_135381_(CAPTAIN, captain); }

    public boolean isArcher() { return this.f_19804_.m_135370_(ARCHER); }
    public void setArcher(boolean archer) { this.f_19804_.m_135381_(ARCHER, archer); }

    public boolean isRetreating() { return this.f_19804_.m_135370_(RETREATING); }

    /**
     * Writes ENTRANCE_TICKS directly rather than through setEntranceTicks, so m_20331_ and
     * m_21557_ are set explicitly here. It also drops any running leap by zeroing leapTicks.
     */
    public void beginRetreat() {
        this.f_19804_.m_135381_(RETREATING, true);
        this.f_19804_.m_135381_(ENTRANCE_TICKS, 0);
        this.m_21557_(false);
        this.m_6710_(null);
        this.m_21561_(false);
        this.m_5810_();
        this.m_20331_(true);
        this.leapTicks = 0;
    }

    public int getEntranceTicks() {
        return this.f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    public void setEntranceTicks(int ticks) {
        // Negative counts clamp to 0. Both m_20331_ and m_21557_ then follow whether the countdown
        // is still positive.
        int bounded = Math.max(0, ticks);
        this.f_19804_.m_135381_(ENTRANCE_TICKS, bounded);
        this.m_20331_(bounded > 0);
        this.m_21557_(bounded > 0);
    }

    public boolean tryStartLeap(LivingEntity target) {
        // Only a captain that is not retreating, has no leap running, passes m_20096_, is past the
        // cooldown, and faces a target that passes m_6084_ may leap.
        if (!this.isCaptain() || this.isRetreating() || this.leapTicks > 0
                || !this.m_20096_() || this.m_9236_().m_46467_() < this.nextLeapAt
                || target == null || !target.m_6084_()) return false;
        Vec3 direction = target.m_20182_().m_82546_(this.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D);
        // The range check uses only horizontal distance, because the y component was zeroed above.
        if (!LegionLeapMotion.inRange(direction.m_82553_())) return false;
        LegionLeapMotion.launch(this, direction, false);
        // Setting leapTicks to 1 is what makes m_8119_ start advancing the leap.
        this.leapTicks = 1;
        this.nextLeapAt = this.m_9236_().m_46467_() + 160L;
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12518_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 0.88F);
        }
        return true;
    }

    /** Launches a captain's entrance leap toward the given destination. */
    public void startArrivalLeap(Vec3 destination) {
        if (this.isRetreating() || !this.isCaptain()) return;
        Vec3 direction = destination.m_82546_(this.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D);
        // A destination directly above or below gives no usable direction, so no leap starts.
        if (direction.m_82556_() < 0.01D) return;
        this.m_20331_(false);
        LegionLeapMotion.launch(this, direction, true);
        this.leapTicks = 1;
        this.nextLeapAt = this.m_9236_().m_46467_() + 160L;
    }

    public void m_8119_() {
        super.m_8119_();
        // The server alone runs the countdown and leap logic.
        if (this.m_9236_().m_5776_()) return;
        if (this.getEntranceTicks() > 0) {
            int remaining = this.getEntranceTicks() - 1;
            this.f_19804_.m_135381_(ENTRANCE_TICKS, remaining);
            // Dust appears on even remaining counts, so every other tick, with 8 particles for
            // captains and 4 for others.
            if (remaining % 2 == 0 && this.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.92F, 0.90F, 0.78F), 1.15F),
                        this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
                        this.isCaptain() ? 8 : 4, 0.30D, 0.72D, 0.30D, 0.010D);
            }
            // When the countdown reaches 0 on a legion that is not retreating, m_20331_ is
            // cleared. m_21557_ stays true only if a leap is still running.
            if (remaining == 0 && !this.isRetreating()) {
                this.m_20331_(false);
                this.m_21557_(leapTicks > 0);
            }
        }
        if (leapTicks <= 0) return;
        // The pre-increment means advance receives 2 on the first tick after launch.
        LegionLeapMotion.Result result = LegionLeapMotion.advance(this, ++leapTicks);
        if (result == LegionLeapMotion.Result.LANDED) {
            landLeap();
            return;
        }
        if (result == LegionLeapMotion.Result.TIMED_OUT) {
            this.leapTicks = 0;
            this.m_21557_(false);
        }
    }

    /**
     * Hits every BossFactionEntity of the same encounter inside the hitbox grown by 4.75, 2.5 and
     * 4.75 blocks. Targets that fail the sanctuary check or refuse the damage are skipped.
     */
    private void landLeap() {
        this.leapTicks = 0;
        this.m_21557_(false);
        this.m_20256_(Vec3.f_82478_);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        AABB area = this.m_20191_().m_82377_(4.75D, 2.5D, 4.75D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> entity instanceof BossFactionEntity bossFaction
                        && bossFaction.getEncounterId()
                        .equals(this.getEncounterId()))) {
            if (!DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(this), this, target)
                    .allowed()) continue;
            // f_19802_ is zeroed before damage is applied.
            target.f_19802_ = 0;
            if (!target.m_6469_(this.m_269291_().m_269333_(this), 2.0F)) continue;
            // The push runs from the target toward this legion, scaled to 0.32 horizontally with
            // 0.12 vertically. Example: a target offset (3,0,4) gives (-0.192, 0.12, -0.256).
            Vec3 push = this.m_20182_().m_82546_(target.m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() > 0.01D) {
                push = push.m_82541_().m_82490_(0.32D);
                target.m_5997_(push.f_82479_, 0.12D, push.f_82481_);
            }
        }
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                this.m_20185_(), this.m_20186_() + 0.10D, this.m_20189_(),
                38, 1.90D, 0.18D, 1.90D, 0.045D);
        level.m_8767_(new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.92F, 0.90F, 0.78F), 1.45F), this.m_20185_(),
                this.m_20186_() + 0.15D, this.m_20189_(), 44, 2.2D, 0.20D, 2.2D, 0.0D);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.72F, 1.18F);
    }

    @Override
    public boolean m_6087_() {
        // True only when super agrees and either no person index is set or m_21224_ is false.
        return super.m_6087_() && (this.getPerson() <= 0 || !this.m_21224_());
    }

    @Override
    protected void m_6153_() {
        // On the server under siege control, the normal death step is replaced: f_20919_ counts up
        // and the entity is removed as KILLED at 260.
        if (!this.m_9236_().m_5776_() && this.siegeControlled) {
            ++this.f_20919_;
            if (this.f_20919_ >= 260 && !this.m_213877_()) {
                this.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
            }
            return;
        }
        super.m_6153_();
    }

    @Override
    public boolean m_7307_(Entity other) {
        // EmberThroneTeamRules is checked first, and super decides only if those rules return
        // false.
        return EmberThroneTeamRules.areAllied(this, other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6094_() {
        // Tied directly to siege control.
        return this.siegeControlled;
    }

    @Override
    protected net.minecraft.world.entity.projectile.AbstractArrow m_7932_(
            net.minecraft.world.item.ItemStack arrow, float velocity) {
        net.minecraft.world.entity.projectile.AbstractArrow shot = super.m_7932_(arrow, velocity);
        // Arrows cannot be picked up and carry EXPEDITION_ARROW_KEY.
        shot.f_36705_ = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
        shot.getPersistentData().m_128379_(EXPEDITION_ARROW_KEY, true);
        return shot;
    }

    /** Drops no custom loot. */
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source,
                           int looting, boolean recentlyHit) {
    }

    /**
     * Sets a 0 drop chance on every hand and armor slot.
     */
    public void suppressEquipmentDrops() {
        for (net.minecraft.world.entity.EquipmentSlot slot
                : net.minecraft.world.entity.EquipmentSlot.values()) {
            if (slot.m_20743_() == net.minecraft.world.entity.EquipmentSlot.Type.HAND
                    || slot.m_20743_() == net.minecraft.world.entity.EquipmentSlot.Type.ARMOR) {
                this.m_21409_(slot, 0.0F);
            }
        }
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Person", this.getPerson());
        tag.m_128379_("SiegeControlled", this.siegeControlled);
        tag.m_128362_("EncounterId", this.getEncounterId());
        tag.m_128379_("Captain", this.isCaptain());
        tag.m_128379_("Archer", this.isArcher());
        tag.m_128379_("Retreating", this.isRetreating());
        tag.m_128405_("EntranceTicks", this.getEntranceTicks());
        // leapTicks is not saved, so a leap in flight does not resume after loading; only the
        // cooldown carries over.
        tag.m_128356_("NextLeapAt", this.nextLeapAt);
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setPerson(tag.m_128451_("Person"));
        // This also rebuilds the goals, because setSiegeControlled calls m_32164_.
        this.setSiegeControlled(tag.m_128471_("SiegeControlled"));
        // The id is restored only when the tag holds one; otherwise the synched default stays.
        if (tag.m_128403_("EncounterId")) this.setEncounterId(tag.m_128342_("EncounterId"));
        this.setCaptain(tag.m_128471_("Captain"));
        this.setArcher(tag.m_128471_("Archer"));
        // Set directly instead of through beginRetreat, so target, leap and goal state are left
        // alone.
        this.f_19804_.m_135381_(RETREATING, tag.m_128471_("Retreating"));
        // Person is read first because this branch depends on it.
        if (this.getPerson() > 0) {
            // With a person index, restore the entrance ticks without
            // touching invulnerability or the no-AI flag.
            this.f_19804_.m_135381_(ENTRANCE_TICKS,
                    Math.max(0, tag.m_128451_("EntranceTicks")));
        } else {
            this.setEntranceTicks(tag.m_128451_("EntranceTicks"));
        }
        this.nextLeapAt = tag.m_128454_("NextLeapAt");
        // Reapplied last, because setEntranceTicks above may have passed false to m_20331_.
        if (this.isRetreating()) this.m_20331_(true);
    }
}
