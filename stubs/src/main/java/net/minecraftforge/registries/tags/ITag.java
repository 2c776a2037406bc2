// Stand-in for Forge 47's net.minecraftforge.registries.tags.ITag (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/**
 * Forge's ITag also has isBound and getRandomElement.
 */
public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    boolean isEmpty();

    boolean contains(V value);

    Stream<V> stream();
}
