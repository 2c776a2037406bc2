/*
 * Immutable value for one selectable appearance. The compact constructor rejects null fields, a
 * blank id and a weight below 1, and property() reads the visual map with an empty-string default.
 */
package com.example.mymod.appearance;

import java.util.Map;
import java.util.Objects;

/** One complete appearance option. */
public record AppearanceOption(
        String id,
        AppearanceRarity rarity,
        int weight,
        String nameKey,
        Map<String, String> visualProperties) {

    public AppearanceOption {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(rarity, "rarity");
        Objects.requireNonNull(nameKey, "nameKey");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Appearance option id cannot be blank");
        }
        if (weight <= 0) {
            throw new IllegalArgumentException("Appearance option weight must be positive");
        }
        // A null map becomes empty. Map.copyOf detaches the record from later changes to the
        // caller's map.
        visualProperties = visualProperties == null ? Map.of() : Map.copyOf(visualProperties);
    }

    public String property(String key) {
        return visualProperties.getOrDefault(key, "");
    }
}
