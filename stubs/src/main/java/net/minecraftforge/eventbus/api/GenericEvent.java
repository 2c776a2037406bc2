// Stand-in for Forge 47's net.minecraftforge.eventbus.api.GenericEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event whose listeners are chosen by its generic type too, e.g. {@code AttachCapabilitiesEvent<Entity>}. */
public class GenericEvent<T> extends Event implements IGenericEvent<T> {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    @Override
    public Type getGenericType() {
        return type;
    }
}
