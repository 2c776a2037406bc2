// Stand-in for Forge 47's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    /**
     * Forge's constructor takes a mod container and loading stage.
     */
    public FMLCommonSetupEvent() {
    }
}
