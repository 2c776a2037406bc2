// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ExperienceOrb (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        this.m_6034_(x, y, z);
        this.value = value;
    }

    public int m_20801_() {
        return this.value;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This only ages the orb; Minecraft's orb also falls, follows players and merges with
        // other orbs.
        if (++this.age >= 6000) {
            this.m_146870_();
        }
    }

    @Override
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (!this.m_9236_().f_46443_) {
            // Minecraft waits out the pickup delay and repairs Mending gear first.
            player.m_6756_(this.value);
            this.m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) this.age);
        tag.m_128405_("Value", this.value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128448_("Age");
        this.value = tag.m_128451_("Value");
    }
}
