// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.piglin.PiglinBrute (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Minecraft's extends AbstractPiglin; this one extends Monster.
 */
public class PiglinBrute extends Monster {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
