// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.warden.Warden (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The tendrils' flicker (now and a tick ago) is kept for the client's renderer. */
public class Warden extends Monster {
    /**
     * Nothing here updates these; Minecraft's warden does each tick.
     */
    private int f_219343_;
    private int f_219344_;

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
