// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    @Nullable
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void m_20879_(@Nullable ServerPlayer cause) {
        this.cause = cause;
    }

    @Nullable
    public ServerPlayer m_147158_() {
        return this.cause;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        --this.life;
        if (this.life < 0) {
            this.m_146870_();
        } else if (this.life == 1 && !this.visualOnly && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            AABB area = new AABB(this.m_20185_() - 3.0D, this.m_20186_() - 3.0D, this.m_20189_() - 3.0D,
                    this.m_20185_() + 3.0D, this.m_20186_() + 6.0D + 3.0D, this.m_20189_() + 3.0D);
            for (Entity entity : level.m_6249_(this, area, Entity::m_6084_)) {
                entity.m_8038_(level, this);
            }
        }
    }
}
