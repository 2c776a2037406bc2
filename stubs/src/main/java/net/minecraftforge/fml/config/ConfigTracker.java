// Stand-in for Forge 47's net.minecraftforge.fml.config.ConfigTracker (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;

/** Loads and unloads the registered configs of a type: values can be read only while their config is loaded. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    /** CLIENT and COMMON configs are loaded at start-up, SERVER configs when the server starts. */
    public void loadConfigs(ModConfig.Type type) {
        // This reads no file and only marks matching specs loaded, whereas Forge's loadConfigs
        // takes a folder and opens each config file there.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == type && config.getSpec() instanceof ForgeConfigSpec spec) {
                spec.setLoaded(true);
            }
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == type && config.getSpec() instanceof ForgeConfigSpec spec) {
                spec.setLoaded(false);
            }
        }
    }
}
