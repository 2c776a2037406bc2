// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.hoglin.Hoglin (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal implements Enemy {
    private boolean immuneToZombification;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    /**
     * Only sets a field; Minecraft's hoglin syncs and saves it.
     */
    public void m_34564_(boolean immune) {
        this.immuneToZombification = immune;
    }
}
