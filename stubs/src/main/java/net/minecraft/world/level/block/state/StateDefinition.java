// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner and its interned states. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();
    private final S first;

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.factory = factory;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            values.put(property, property.m_6908_().iterator().next());
        }
        this.first = state(values);
    }

    /** The interned state holding exactly these values. */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        S known = states.get(values);
        if (known == null) {
            known = factory.apply(owner, values);
            states.put(Map.copyOf(values), known);
        }
        return known;
    }

    /** any: the state with each property at its first value */
    public S m_61090_() {
        return first;
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // A later property with the same name silently replaces the earlier one here,
                // whereas Minecraft's builder throws on a duplicate name and on a property with
                // fewer than two values.
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
