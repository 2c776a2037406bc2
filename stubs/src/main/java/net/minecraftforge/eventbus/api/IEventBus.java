// Stand-in for Forge 47's net.minecraftforge.eventbus.api.IEventBus (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Forge's IEventBus also offers addGenericListener; this one has none.
 */
public interface IEventBus {
    /** Registers the {@code @SubscribeEvent} methods of an object (instance methods) or of a Class (static methods). */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    void unregister(Object object);

    /** Dispatches the event to every matching listener; returns true when the event was cancelled. */
    boolean post(Event event);
}
