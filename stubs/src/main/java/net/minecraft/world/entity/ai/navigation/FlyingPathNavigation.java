// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean m_7632_() {
        // Minecraft also allows it while floating in liquid.
        return !this.f_26494_.m_20159_();
    }
}
