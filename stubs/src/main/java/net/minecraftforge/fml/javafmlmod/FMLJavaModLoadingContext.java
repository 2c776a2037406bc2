// Stand-in for Forge 47's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    /**
     * One shared instance here; Forge's get() returns the current mod's context instead.
     */
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        IEventBus bus = ModLoadingContext.get().getModEventBus();
        if (bus == null) {
            throw new IllegalStateException("No mod is being loaded: ModLoadingContext.begin was not called");
        }
        return bus;
    }
}
