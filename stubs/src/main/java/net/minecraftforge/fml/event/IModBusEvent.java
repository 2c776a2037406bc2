// Stand-in for Forge 47's net.minecraftforge.fml.event.IModBusEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.event;

/** Marker of the events that are posted on a mod's own event bus. */
public interface IModBusEvent {
}
