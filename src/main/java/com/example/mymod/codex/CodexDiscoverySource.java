/*
 * Lists where a Codex item was first seen; fromName matches names case-insensitively and maps
 * unknown names to INVENTORY.
 */
package com.example.mymod.codex;

import java.util.Locale;

public enum CodexDiscoverySource {
    PICKUP,
    CRAFTING,
    LOOT_TOKEN,
    LOOT_CHEST,
    INVENTORY;

    public static CodexDiscoverySource fromName(String name) {
        try {
            return CodexDiscoverySource.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return INVENTORY;
        }
    }
}
