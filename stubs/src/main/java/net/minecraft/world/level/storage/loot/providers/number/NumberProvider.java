// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.providers.number.NumberProvider (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** A number drawn for a loot roll. */
public interface NumberProvider {
    /** getFloat */
    float m_142688_(LootContext context);

    /** getInt */
    default int m_142683_(LootContext context) {
        return Math.round(m_142688_(context));
    }
}
