// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A named block state property with its possible values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties compare by identity here; Minecraft compares them by name, value class and
     * possible values.
     */
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getValueClass */
    public Class<T> m_61709_() {
        return clazz;
    }

    /** getPossibleValues */
    public abstract Collection<T> m_6908_();

    /** getName(value) */
    public abstract String m_6940_(T value);

    @Override
    public String toString() {
        return name;
    }
}
