// Stand-in for Forge 47's net.minecraftforge.eventbus.api.BusBuilder (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

/**
 * Offers no settings, unlike Forge's BusBuilder.
 */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
