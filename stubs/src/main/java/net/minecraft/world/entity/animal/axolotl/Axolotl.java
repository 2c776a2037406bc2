// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.axolotl.Axolotl (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
    }
}
