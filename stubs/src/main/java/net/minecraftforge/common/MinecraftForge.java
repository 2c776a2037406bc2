// Stand-in for Forge 47's net.minecraftforge.common.MinecraftForge (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge builds EVENT_BUS to start shut down until FML starts it, but this bus takes posts as soon
 * as the class loads.
 */
public class MinecraftForge {
    /** The game's event bus (the FORGE bus of {@code @Mod.EventBusSubscriber}). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
