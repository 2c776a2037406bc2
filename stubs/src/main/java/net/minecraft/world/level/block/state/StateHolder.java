// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateHolder (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** An owner (block) with a value for each of its properties; states are interned, so equal states are the same object. */
public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The interned state of the same owner with these values. */
    protected abstract S stateWith(Map<Property<?>, Comparable<?>> values);

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    /** hasProperty */
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    /** setValue: a property the owner lacks is taken on as well, so the value set is the value read back. */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        // Minecraft throws IllegalArgumentException when the state lacks the property; here it is
        // added instead, giving a state with one more property.
        next.put(property, value);
        return stateWith(next);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(entry.getKey().m_61708_()).append('=').append(nameOf(entry.getKey(), entry.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
