// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer (plain replacement; the real game can't be had here).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy of the value, so that a kept value is not changed through a shared object. */
    default T m_7020_(T value) {
        return value;
    }

    /**
     * Unlike the game's simple, takes no writer or reader.
     */
    static <T> EntityDataSerializer<T> simple() {
        return new EntityDataSerializer<>() {
        };
    }
}
