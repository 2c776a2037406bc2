// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Vindicator (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vindicator extends AbstractIllager {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }
}
