// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractHurtingProjectile (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = this.m_20182_();
        Vec3 motion = this.m_20184_();
        // Only entities are tested here; the real class also clips blocks along the move and uses
        // a lower drag factor in water.
        EntityHitResult hit = ProjectileUtil.m_37304_(this.m_9236_(), this, from, from.m_82549_(motion),
                this.m_20191_().m_82369_(motion).m_82400_(1.0D), this::m_5603_);
        if (hit != null) {
            this.standInImpact(hit);
        }
        if (this.m_213877_()) {
            return;
        }
        this.m_6034_(from.f_82479_ + motion.f_82479_, from.f_82480_ + motion.f_82480_, from.f_82481_ + motion.f_82481_);
        this.m_37283_();
        this.m_20256_(motion.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_(0.95F));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        net.minecraft.nbt.ListTag power = new net.minecraft.nbt.ListTag();
        power.add(net.minecraft.nbt.DoubleTag.m_128500_(this.f_36813_));
        power.add(net.minecraft.nbt.DoubleTag.m_128500_(this.f_36814_));
        power.add(net.minecraft.nbt.DoubleTag.m_128500_(this.f_36815_));
        tag.m_128365_("power", power);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        net.minecraft.nbt.ListTag power = tag.m_128437_("power", 6);
        if (power.size() == 3) {
            this.f_36813_ = power.m_128772_(0);
            this.f_36814_ = power.m_128772_(1);
            this.f_36815_ = power.m_128772_(2);
        }
    }
}
