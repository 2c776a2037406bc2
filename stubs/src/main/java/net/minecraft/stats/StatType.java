// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatType (plain replacement; the real game can't be had here).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic kept per value (per item for "used"). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override
    public String toString() {
        return name;
    }
}
