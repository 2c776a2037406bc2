// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    @Nullable
    protected Entity f_25513_;
    protected final float f_25514_;
    private int lookTime;
    protected final float f_25515_;
    protected final Class<? extends LivingEntity> f_25516_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.f_25512_ = mob;
        this.f_25516_ = lookAtType;
        this.f_25514_ = lookDistance;
        this.f_25515_ = probability;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.f_25512_.m_217043_().m_188501_() >= this.f_25515_) {
            return false;
        }
        if (this.f_25512_.m_5448_() != null) {
            this.f_25513_ = this.f_25512_.m_5448_();
        } else {
            Entity nearest = null;
            double best = this.f_25514_ * this.f_25514_;
            // Candidates here only exclude the mob itself; Minecraft filters them with non-combat
            // targeting conditions limited to the look distance.
            for (LivingEntity candidate : this.f_25512_.m_9236_().m_6443_(this.f_25516_,
                    this.f_25512_.m_20191_().m_82377_(this.f_25514_, 3.0D, this.f_25514_), e -> e != this.f_25512_)) {
                double distance = this.f_25512_.m_20280_(candidate);
                if (distance < best) {
                    best = distance;
                    nearest = candidate;
                }
            }
            this.f_25513_ = nearest;
        }
        return this.f_25513_ != null;
    }

    @Override
    public boolean m_8045_() {
        if (this.f_25513_ == null || !this.f_25513_.m_6084_()) {
            return false;
        }
        return this.f_25512_.m_20280_(this.f_25513_) <= this.f_25514_ * this.f_25514_ && this.lookTime > 0;
    }

    @Override
    public void m_8056_() {
        this.lookTime = this.m_183277_(40 + this.f_25512_.m_217043_().m_188503_(40));
    }

    @Override
    public void m_8041_() {
        this.f_25513_ = null;
    }

    @Override
    public void m_8037_() {
        if (this.f_25513_ != null && this.f_25513_.m_6084_()) {
            // Minecraft uses the mob's own head-turn limits here, not fixed 10 and 40.
            this.f_25512_.m_21563_().m_24950_(this.f_25513_.m_20185_(), this.f_25513_.m_20188_(), this.f_25513_.m_20189_(), 10.0F, 40.0F);
            --this.lookTime;
        }
    }
}
