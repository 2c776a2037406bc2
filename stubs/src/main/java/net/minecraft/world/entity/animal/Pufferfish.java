// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Pufferfish (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pufferfish extends WaterAnimal {
    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }
}
