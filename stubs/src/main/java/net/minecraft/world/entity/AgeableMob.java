// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Returns null here, where the game's method is abstract.
     */
    @javax.annotation.Nullable
    public AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level, AgeableMob partner) {
        return null;
    }

    /**
     * Only stores it; the game also syncs the baby flag when the sign flips.
     */
    public void m_146762_(int age) {
        this.f_146733_ = age;
    }

    @Override
    public boolean m_6162_() {
        return this.f_146733_ < 0;
    }

    @Override
    public void m_6863_(boolean baby) {
        this.m_146762_(baby ? -24000 : 0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_6084_() && !this.m_9236_().f_46443_) {
            if (this.f_146733_ < 0) {
                ++this.f_146733_;
            } else if (this.f_146733_ > 0) {
                --this.f_146733_;
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", this.f_146733_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_146733_ = tag.m_128451_("Age");
    }
}
