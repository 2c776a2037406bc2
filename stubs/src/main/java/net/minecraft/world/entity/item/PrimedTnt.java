// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.PrimedTnt (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    @Nullable
    private LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        this(EntityType.f_20515_, level);
        this.m_6034_(x, y, z);
        this.owner = owner;
    }

    @Nullable
    public LivingEntity m_19749_() {
        return this.owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only discards when the fuse runs out, where Minecraft's TNT falls and then explodes.
        if (--this.fuse <= 0) {
            this.m_146870_();
        }
    }
}
