// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no trading state, unlike Minecraft's AbstractVillager.
 */
public abstract class AbstractVillager extends AgeableMob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }
}
