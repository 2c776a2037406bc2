// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.piglin.Piglin (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Extends Monster here; Minecraft's Piglin extends AbstractPiglin.
 */
public class Piglin extends Monster {
    private boolean immuneToZombification;

    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    public void m_34670_(boolean immune) {
        this.immuneToZombification = immune;
    }
}
