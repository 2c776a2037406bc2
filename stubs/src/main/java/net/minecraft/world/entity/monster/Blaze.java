// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Blaze (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No fireballs or flight, unlike Minecraft.
 */
public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}
