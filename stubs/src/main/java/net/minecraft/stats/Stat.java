// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stat (plain replacement; the real game can't be had here).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
