// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.EnderDragonPart (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.entity.PartEntity;

/**
 * Unlike the game's part, this stub has no save-check override, so parts are not marked as never
 * saved.
 */
public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon f_31010_;
    public final String f_31011_;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent);
        this.size = EntityDimensions.m_20395_(width, height);
        this.m_6210_();
        this.f_31010_ = parent;
        this.f_31011_ = name;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return !this.m_6673_(source) && this.f_31010_.m_31120_(this, source, amount);
    }

    @Override
    public boolean m_7306_(Entity other) {
        return this == other || this.f_31010_ == other;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The game's part returns its size without this null check.
        return this.size == null ? super.m_6972_(pose) : this.size;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
