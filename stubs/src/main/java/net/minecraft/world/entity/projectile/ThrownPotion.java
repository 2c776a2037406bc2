// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownPotion (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.f_42736_;
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // No effects or clouds apply here, and gravity stays 0.03 where the game uses 0.05.
        if (!this.m_9236_().f_46443_) {
            this.m_146870_();
        }
    }
}
