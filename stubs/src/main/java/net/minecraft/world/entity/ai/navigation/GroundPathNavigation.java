// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.GroundPathNavigation (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean m_7632_() {
        return this.f_26494_.m_20096_() || this.f_26494_.m_20069_() || this.f_26494_.m_20077_() || this.f_26494_.m_20159_();
    }
}
