/*
 * Keeps a virtue as a byte ordinal in synced data. It is saved under the "Virtue" tag key and read
 * back through a wrap-around, so any stored byte maps to a valid value. The anchor is set only by
 * hangAt and enforced on the server each step; it is not part of the saved tag. Pushes, knockback
 * and effects are refused outright.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanTrial;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A floating statue held at its anchor point, carrying a synced virtue.
 * Breaking it is reported to GentlemanManager.
 */
public class GentlemanStatueEntity extends Mob {
    /**
     * Holds the Virtue ordinal; reordering the enum changes what existing statues resolve to.
     */
    private static final EntityDataAccessor<Byte> VIRTUE =
            SynchedEntityData.m_135353_(GentlemanStatueEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Null until hangAt runs, and while it is null the statue is not pulled back anywhere.
     */
    private Vec3 anchor;

    public GentlemanStatueEntity(EntityType<? extends GentlemanStatueEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, GentlemanTrial.STATUE_HEALTH)
                .m_22268_(Attributes.f_22284_, GentlemanTrial.STATUE_ARMOR)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VIRTUE, (byte) 0);
    }

    public GentlemanTrial.Virtue virtue() {
        GentlemanTrial.Virtue[] all = GentlemanTrial.Virtue.values();
        // floorMod keeps any stored byte in range: with three virtues, a byte of -1 resolves to
        // index 2 and a byte of 4 to index 1, where % would give -1 and throw.
        return all[Math.floorMod(this.f_19804_.m_135370_(VIRTUE), all.length)];
    }

    public void setVirtue(GentlemanTrial.Virtue virtue) {
        this.f_19804_.m_135381_(VIRTUE, (byte) virtue.ordinal());
    }

    /** Pins the statue at the given point. */
    public void hangAt(Vec3 point) {
        this.anchor = point;
        this.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Snap back to the anchor whenever it has been moved off it.
        if (!this.m_9236_().f_46443_ && anchor != null
                && this.m_20182_().m_82557_(anchor) > 0.0001) {
            // Reached only on the server (f_46443_ false), with an anchor set and an m_82557_
            // measure from it above 0.0001, so tiny float drift does not reposition the statue
            // every step.
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            // Clearing velocity stops leftover motion from carrying the statue off again on the
            // next step.
            this.m_20256_(Vec3.f_82478_);
        }
    }

    // Ignores these three damage types; everything else is handled normally.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268722_)) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The manager is told before the base handling runs; clients skip the report.
        if (!this.m_9236_().f_46443_) {
            GentlemanManager.statueBroken(this, source);
        }
        super.m_6667_(source);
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
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
        // No collision shove.
    }

    // Ignores pushes and knockback.
    @Override
    public void m_5997_(double x, double y, double z) {}

    @Override
    public void m_147240_(double x, double y, double z) {}

    /**
     * Refuses every effect instance, whatever it is.
     */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stored under Virtue as a byte, the same form as the synced value.
        tag.m_128344_("Virtue", this.f_19804_.m_135370_(VIRTUE));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Read back unchecked; out-of-range bytes are tolerated because virtue() wraps them.
        this.f_19804_.m_135381_(VIRTUE, tag.m_128445_("Virtue"));
    }
}
