package com.example.mymod.Divine.colossus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * One hitbox of the colossus. Damage and interaction always go to the
 * parent, whichever box was struck; parts are never saved.
 */
public final class ColossusPart extends PartEntity<ColossusEntity> {
    public ColossusPart(ColossusEntity parent) {
        super(parent);
        this.f_19794_ = true; // no physics of its own; the parent places it
    }

    public void place(AABB box) {
        place(box.f_82288_, box.f_82289_, box.f_82290_,
                box.f_82291_, box.f_82292_, box.f_82293_);
    }

    public void place(double minX, double minY, double minZ,
                       double maxX, double maxY, double maxZ) {
        // The part's position is the bottom centre of its box: x 2..6, z 0..4 puts it at x 4, z 2,
        // y at minY.
        m_20343_((minX + maxX) * 0.5, minY, (minZ + maxZ) * 0.5);
        m_20011_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Parts are also unpickable unless the parent's m_6084_ holds and m_213877_ does not.
     */
    @Override
    public boolean m_6087_() {
        // The client riding this colossus can't pick its own parts.
        return !(m_9236_().f_46443_
                && getParent().casterId() == ColossusEntity.clientRidden)
                && getParent().m_6084_() && !getParent().m_213877_();
    }

    @Override
    public boolean m_6097_() {
        // Same rule as picking, so a part the rider can't pick can't be hit through this check
        // either.
        return m_6087_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The hit lands where the attacker's eye line meets the box,
        // or at the box centre without an attacker.
        AABB box = m_20191_();
        Vec3 center = box.m_82399_();
        Vec3 at = center;
        // The direct entity wins; the other source entity is the fallback.
        Entity actor = source.m_7640_() != null
                ? source.m_7640_() : source.m_7639_();
        if (actor != null) {
            Vec3 eye = actor instanceof LivingEntity living
                    ? living.m_146892_() : actor.m_20182_();
            // An eye inside the box is the hit point; otherwise the eye-to-centre segment is
            // clipped to the box, and a missed clip falls back to the centre.
            at = box.m_82390_(eye) ? eye
                    : box.m_82371_(eye, center).orElse(center);
        }
        // The part has no health of its own; the parent's hit decides the result.
        return getParent().hit(source, amount, at);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Interaction goes to the parent whichever box was used.
        return getParent().m_6096_(player, hand);
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
        // The clicked position is dropped; only player and hand reach the parent.
        return m_6096_(player, hand);
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // The part and its parent compare as the same entity.
        return entity == this || entity == getParent();
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_7337_(Entity entity) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    // A part is never saved: the parent owns that.
    @Override
    public boolean m_20223_(CompoundTag nbt) {
        return false;
    }

    @Override
    public boolean m_20086_(CompoundTag nbt) {
        return false;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag nbt) {
    }

    @Override
    protected void m_7380_(CompoundTag nbt) {
    }
}
