// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.Llama (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends AbstractHorse {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }
}
