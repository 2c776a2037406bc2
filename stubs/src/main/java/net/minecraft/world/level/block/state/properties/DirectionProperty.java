// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.DirectionProperty (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    /** create(name, filter) */
    public static DirectionProperty m_61549_(String name, Predicate<Direction> filter) {
        return new DirectionProperty(name, Stream.of(Direction.values()).filter(filter).toList());
    }

    /** create(name, directions) */
    public static DirectionProperty m_156949_(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }
}
