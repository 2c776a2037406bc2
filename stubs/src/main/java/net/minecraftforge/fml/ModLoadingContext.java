// Stand-in for Forge 47's net.minecraftforge.fml.ModLoadingContext (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The context of the mod being loaded: its id, its mod event bus, the configs and extension
 * points it registered. The start sets it with {@link #begin} before constructing the mod.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private String activeNamespace = "minecraft";
    private IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Makes {@code modId} the mod being loaded, with {@code modEventBus} as its mod bus. */
    public void begin(String modId, IEventBus modEventBus) {
        this.activeNamespace = modId;
        this.modEventBus = modEventBus;
        ModList.get().addLoaded(modId);
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        // All mods' configs go into one list here, with no file name, whereas Forge's ModConfig is
        // also handed to its ConfigTracker and gets a file.
        configs.add(new ModConfig(type, spec, activeNamespace));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends Record & IExtensionPoint<T>> void registerExtensionPoint(Class<? extends IExtensionPoint<T>> point,
            Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }
}
