// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.goat.Goat (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }
}
