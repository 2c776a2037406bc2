// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Interaction (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(this.width, this.height);
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    /**
     * Minecraft also saves the last attack and interaction here.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("width", this.width);
        tag.m_128350_("height", this.height);
        tag.m_128379_("response", this.response);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("width", 99)) {
            this.width = tag.m_128457_("width");
        }
        if (tag.m_128425_("height", 99)) {
            this.height = tag.m_128457_("height");
        }
        this.response = tag.m_128471_("response");
        this.m_6210_();
    }
}
