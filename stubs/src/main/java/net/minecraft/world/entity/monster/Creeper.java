// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void m_32283_(int swellDir) {
        // Only stored: nothing swells or explodes, unlike Minecraft.
        this.swellDir = swellDir;
    }
}
