// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID m_21805_();

    net.minecraft.world.level.EntityGetter m_9236_();

    @Nullable
    default LivingEntity m_269323_() {
        UUID owner = this.m_21805_();
        return owner == null ? null : this.m_9236_().m_46003_(owner);
    }
}
