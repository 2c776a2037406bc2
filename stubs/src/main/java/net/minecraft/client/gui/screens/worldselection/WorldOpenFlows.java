// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** The stand-in client cannot start a second (integrated) server for a new world. */
    public void m_233157_(String levelName, LevelSettings settings, WorldOptions options,
                          Function<RegistryAccess, WorldDimensions> dimensions) {
        throw new UnsupportedOperationException("The stand-in client cannot create the world " + levelName);
    }
}
