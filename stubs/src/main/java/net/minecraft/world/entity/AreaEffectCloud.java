// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AreaEffectCloud (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    @Nullable
    private LivingEntity owner;
    @Nullable
    private UUID ownerUUID;
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Nullable
    public LivingEntity m_19749_() {
        if (this.owner == null && this.ownerUUID != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && level.m_8791_(this.ownerUUID) instanceof LivingEntity living) {
            this.owner = living;
        }
        return this.owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Discards after duration ticks and applies no effects; the game counts its wait time
        // first.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= this.duration) {
            this.m_146870_();
        }
    }
}
