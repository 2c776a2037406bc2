// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    @Nullable
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return this.tame;
    }

    @Nullable
    @Override
    public UUID m_21805_() {
        return this.owner;
    }

    public boolean m_21830_(LivingEntity entity) {
        return entity == this.m_269323_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only Owner is read and Sitting is never saved or read; the game's class also restores
        // Sitting and can convert an owner stored as a name.
        if (tag.m_128403_("Owner")) {
            this.owner = tag.m_128342_("Owner");
            this.tame = true;
        }
    }
}
