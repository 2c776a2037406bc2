// Stand-in for Forge 47's net.minecraftforge.eventbus.api.EventPriority (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
