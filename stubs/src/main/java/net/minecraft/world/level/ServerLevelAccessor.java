// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    default ServerLevel m_6018_() {
        return (ServerLevel) this;
    }
}
