// Stand-in for Forge 47's net.minecraftforge.fml.ModList (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    /** Records a loaded mod; the start adds the mod it constructs. */
    public void addLoaded(String modId) {
        // Forge's ModList has no addLoaded and lists the mod files it scans.
        loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
