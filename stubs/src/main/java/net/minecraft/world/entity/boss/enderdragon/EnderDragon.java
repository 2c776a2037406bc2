// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.enderdragon.EnderDragon (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.PartEntity;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart f_31080_;
    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        // Two parts; Minecraft's dragon has eight, including neck, tail and wings.
        this.subEntities = new EnderDragonPart[] {this.f_31080_, new EnderDragonPart(this, "body", 5.0F, 3.0F)};
        this.m_21153_(this.m_21233_());
        this.f_19794_ = true;
    }

    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        if (part != this.f_31080_) {
            amount = amount / 4.0F + Math.min(amount, 1.0F);
        }
        // Minecraft also lets the phase adjust damage and ignores hits while dying.
        return this.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.f_31080_.m_6034_(this.m_20185_(), this.m_20186_() + 3.0D, this.m_20189_());
        this.subEntities[1].m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.subEntities;
    }
}
