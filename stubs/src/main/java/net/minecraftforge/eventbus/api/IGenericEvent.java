// Stand-in for Forge 47's net.minecraftforge.eventbus.api.IGenericEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public interface IGenericEvent<T> {
    Type getGenericType();
}
