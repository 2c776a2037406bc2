// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID f_37244_;
    @Nullable
    private Entity f_37245_;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /**
     * A null owner clears the stored owner in this stub; the real class leaves the previous owner
     * unchanged on null.
     */
    public void m_5602_(@Nullable Entity owner) {
        if (owner != null) {
            this.f_37244_ = owner.m_20148_();
            this.f_37245_ = owner;
        } else {
            this.f_37244_ = null;
            this.f_37245_ = null;
        }
    }

    @Nullable
    public Entity m_19749_() {
        if (this.f_37245_ != null && !this.f_37245_.m_213877_()) {
            return this.f_37245_;
        }
        if (this.f_37244_ != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel server) {
            this.f_37245_ = server.m_8791_(this.f_37244_);
            return this.f_37245_;
        }
        return null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.f_37244_ != null) {
            tag.m_128362_("Owner", this.f_37244_);
        }
        if (this.leftOwner) {
            tag.m_128379_("LeftOwner", true);
        }
        tag.m_128379_("HasBeenShot", this.hasBeenShot);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.f_37244_ = tag.m_128342_("Owner");
            this.f_37245_ = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
        this.hasBeenShot = tag.m_128471_("HasBeenShot");
    }

    @Override
    public void m_8119_() {
        // The real class also emits a projectile-shoot game event on this first tick; this stub
        // only sets the flag.
        if (!this.hasBeenShot) {
            this.hasBeenShot = true;
        }
        // Here leaving only means the owner's box, grown by 1, no longer touches this one; the
        // real class instead looks for the owner or anything sharing its root vehicle in this box
        // stretched along the motion.
        if (!this.leftOwner) {
            Entity owner = this.m_19749_();
            this.leftOwner = owner == null || !owner.m_20191_().m_82400_(1.0D).m_82381_(this.m_20191_());
        }
        super.m_8119_();
    }

    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        RandomSource random = this.f_19796_;
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82520_(random.m_216328_(0.0D, 0.0172275D * inaccuracy),
                random.m_216328_(0.0D, 0.0172275D * inaccuracy), random.m_216328_(0.0D, 0.0172275D * inaccuracy)).m_82490_(speed);
        this.m_20256_(motion);
        double horizontal = motion.m_165924_();
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / (float) Math.PI)));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float speed, float inaccuracy) {
        float x = -Mth.m_14031_(yRot * ((float) Math.PI / 180F)) * Mth.m_14089_(xRot * ((float) Math.PI / 180F));
        float y = -Mth.m_14031_((xRot + roll) * ((float) Math.PI / 180F));
        float z = Mth.m_14089_(yRot * ((float) Math.PI / 180F)) * Mth.m_14089_(xRot * ((float) Math.PI / 180F));
        this.m_6686_(x, y, z, speed, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        this.m_20256_(this.m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_, shooterMotion.f_82481_));
    }

    /** Posts ProjectileImpactEvent and, unless it was cancelled, hands the hit to onHit. */
    protected void standInImpact(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        ProjectileImpactEvent.ImpactResult result = event.getImpactResult();
        if (cancelled || result == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY && hit.m_6662_() == HitResult.Type.ENTITY) {
            return;
        }
        this.m_6532_(hit);
    }

    protected void m_6532_(HitResult hit) {
        HitResult.Type type = hit.m_6662_();
        if (type == HitResult.Type.ENTITY) {
            this.m_5790_((EntityHitResult) hit);
        } else if (type == HitResult.Type.BLOCK) {
            this.m_8060_((BlockHitResult) hit);
        }
    }

    protected void m_5790_(EntityHitResult hit) {
    }

    /**
     * Empty here, so struck blocks are never notified; the real class hands the hit to the block's
     * state.
     */
    protected void m_8060_(BlockHitResult hit) {
    }

    protected boolean m_5603_(Entity target) {
        if (!target.m_5833_() && target.m_6084_() && target.m_6087_()) {
            Entity owner = this.m_19749_();
            return owner == null || this.leftOwner || !owner.m_20365_(target);
        }
        return false;
    }

    protected void m_37283_() {
        Vec3 motion = this.m_20184_();
        double horizontal = motion.m_165924_();
        this.m_146926_(m_37273_(this.f_19860_, (float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / (float) Math.PI))));
        this.m_146922_(m_37273_(this.f_19859_, (float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI))));
    }

    protected static float m_37273_(float previous, float current) {
        while (current - previous < -180.0F) {
            previous -= 360.0F;
        }
        while (current - previous >= 180.0F) {
            previous += 360.0F;
        }
        return Mth.m_14179_(0.2F, previous, current);
    }

    @Override
    public boolean m_7313_(Entity attacker) {
        return false;
    }
}
