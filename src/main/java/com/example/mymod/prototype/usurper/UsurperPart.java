package com.example.mymod.prototype.usurper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/**
 * One hit box of the Usurper's body. It is pickable while the parent lives,
 * forwards damage to the parent, and is never pushed, collided with or saved.
 */
public final class UsurperPart extends PartEntity<UsurperEntity> {
    public UsurperPart(UsurperEntity parent) {
        super(parent);
        f_19794_ = true;
    }

    void place(AABB worldBox) {
        m_20343_(worldBox.m_82399_().f_82479_, worldBox.f_82289_, worldBox.m_82399_().f_82481_);
        m_20011_(worldBox);
    }

    @Override public boolean m_6087_() { return getParent().m_6084_(); }
    /**
     * Follows m_6087_, so it turns off with the parent as well.
     */
    @Override public boolean m_6097_() { return m_6087_(); }
    /**
     * Source and amount pass through unchanged, so every part deals the parent the same damage.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return getParent().m_6469_(source, amount); }
    /**
     * Matches itself and the parent, so either counts as this entity.
     */
    @Override public boolean m_7306_(Entity other) { return other == this || other == getParent(); }

    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }

    /**
     * Left empty: the part holds no state of its own.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
