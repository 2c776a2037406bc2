// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public boolean f_36703_;
    protected int f_36704_;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public int f_36706_;
    private double baseDamage = 2.0D;
    private int knockback;
    /**
     * Crit, no-physics and pierce level live in plain fields here, so clients never see them; the
     * real class keeps them in synced entity data.
     */
    private boolean critArrow;
    private boolean noPhysics;
    private byte pierceLevel;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1F, shooter.m_20189_(), level);
        this.m_5602_(shooter);
        if (shooter instanceof Player) {
            this.f_36705_ = Pickup.ALLOWED;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 motion = this.m_20184_();
        if (this.f_19860_ == 0.0F && this.f_19859_ == 0.0F) {
            double horizontal = motion.m_165924_();
            this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI)));
            this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / (float) Math.PI)));
            this.f_19859_ = this.m_146908_();
            this.f_19860_ = this.m_146909_();
        }
        if (this.f_36706_ > 0) {
            --this.f_36706_;
        }
        // Once stuck, the arrow stays put in this stub; the real class lets it fall when the block
        // holding it is gone.
        if (this.f_36703_) {
            if (!this.m_9236_().f_46443_ && ++this.life >= 1200) {
                this.m_146870_();
            }
            ++this.f_36704_;
            return;
        }
        this.f_36704_ = 0;
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = this.m_36793_() ? null : this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        EntityHitResult entityHit = this.m_6351_(from, to);
        if (entityHit != null) {
            hit = entityHit;
        }
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS && !this.m_36793_()) {
            this.standInImpact(hit);
            this.f_19812_ = true;
        }
        if (this.m_213877_()) {
            return;
        }
        motion = this.m_20184_();
        this.m_20343_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.m_20011_(this.m_142242_());
        this.m_37283_();
        // Drag stays 0.99 even in water here, where the real class uses its water inertia.
        float drag = 0.99F;
        this.m_20256_(motion.m_82490_(drag));
        if (!this.m_20068_() && !this.m_36793_()) {
            Vec3 slowed = this.m_20184_();
            this.m_20334_(slowed.f_82479_, slowed.f_82480_ - 0.05F, slowed.f_82481_);
        }
    }

    @Nullable
    protected EntityHitResult m_6351_(Vec3 from, Vec3 to) {
        return ProjectileUtil.m_37304_(this.m_9236_(), this, from, to, this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0D), this::m_5603_);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        float speed = (float) this.m_20184_().m_82553_();
        int damage = Mth.m_14165_(Mth.m_14008_(speed * this.baseDamage, 0.0D, 2.147483647E9D));
        if (this.critArrow) {
            damage = Math.min(this.f_19796_.m_188503_(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        }
        Entity owner = this.m_19749_();
        DamageSource source = this.m_269291_().m_269390_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity living) {
            living.m_21335_(target);
        }
        if (target.m_6469_(source, damage)) {
            if (target instanceof LivingEntity living) {
                if (this.knockback > 0) {
                    Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(this.knockback * 0.6D);
                    if (push.m_82556_() > 0.0D) {
                        living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                    }
                }
                this.m_7761_(living);
            }
            // No pierced entities are tracked, so a piercing arrow may strike the same target on
            // later ticks, unlike the real class.
            if (this.pierceLevel <= 0) {
                this.m_146870_();
            }
        } else {
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
            this.m_146922_(this.m_146908_() + 180.0F);
            this.f_19859_ += 180.0F;
        }
    }

    /**
     * Does not pass the hit to the parent, so the struck block is never told, unlike the real
     * class.
     */
    @Override
    protected void m_8060_(BlockHitResult hit) {
        Vec3 rest = hit.m_82450_().m_82492_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        this.m_20256_(rest);
        Vec3 nudge = rest.m_82541_().m_82490_(0.05F);
        this.m_20343_(this.m_20185_() - nudge.f_82479_, this.m_20186_() - nudge.f_82480_, this.m_20189_() - nudge.f_82481_);
        this.f_36703_ = true;
        this.f_36706_ = 7;
        this.critArrow = false;
        this.pierceLevel = 0;
    }

    protected void m_7761_(LivingEntity target) {
    }

    @Override
    public void m_6123_(Player player) {
        if (!this.m_9236_().f_46443_ && (this.f_36703_ || this.m_36793_()) && this.f_36706_ <= 0) {
            boolean taken = this.f_36705_ == Pickup.ALLOWED || this.f_36705_ == Pickup.CREATIVE_ONLY && player.m_150110_().f_35937_;
            if (this.f_36705_ == Pickup.ALLOWED && !player.m_150109_().m_36054_(this.m_7941_())) {
                taken = false;
            }
            if (taken) {
                this.m_146870_();
            }
        }
    }

    protected abstract ItemStack m_7941_();

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public double m_36789_() {
        return this.baseDamage;
    }

    public void m_36735_(int knockback) {
        this.knockback = knockback;
    }

    public void m_36762_(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public void m_36790_(boolean noPhysics) {
        this.noPhysics = noPhysics;
        this.f_19794_ = noPhysics;
    }

    public boolean m_36793_() {
        return this.noPhysics;
    }

    public byte m_36796_() {
        return this.pierceLevel;
    }

    /**
     * Pickup delay is not saved, unlike the real class, so after loading it starts at zero.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("life", (short) this.life);
        tag.m_128379_("inGround", this.f_36703_);
        tag.m_128344_("pickup", (byte) this.f_36705_.ordinal());
        tag.m_128347_("damage", this.baseDamage);
        tag.m_128379_("crit", this.critArrow);
        tag.m_128344_("PierceLevel", this.pierceLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128448_("life");
        this.f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) {
            this.baseDamage = tag.m_128459_("damage");
        }
        this.f_36705_ = Pickup.values()[Math.max(0, Math.min(2, tag.m_128445_("pickup")))];
        this.critArrow = tag.m_128471_("crit");
        this.pierceLevel = tag.m_128445_("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
