// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArrowItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) {
        super(properties);
    }

    public AbstractArrow m_6394_(Level level, ItemStack stack, LivingEntity shooter) {
        // The arrow takes no potion effects from the stack here, unlike vanilla, which calls
        // setEffectsFromItem.
        return new Arrow(level, shooter);
    }
}
