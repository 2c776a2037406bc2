// Stand-in for Forge 47's net.minecraftforge.common.capabilities.CapabilityManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new HashMap<>();

    /** The one Capability of the token's type (the same object for every token of that type). */
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType());
    }

    @SuppressWarnings("unchecked")
    synchronized <T> Capability<T> get(String realName) {
        return (Capability<T>) providers.computeIfAbsent(realName, Capability::new);
    }
}
