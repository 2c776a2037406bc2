// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.FlyingMob (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * This class inherits gravity and fall damage, which Minecraft's FlyingMob removes.
 */
public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
