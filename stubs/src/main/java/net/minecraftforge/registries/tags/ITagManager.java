// Stand-in for Forge 47's net.minecraftforge.registries.tags.ITagManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.registries.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Forge's ITagManager has many more methods.
 */
public interface ITagManager<V> {
    ITag<V> getTag(TagKey<V> name);

    TagKey<V> createTagKey(ResourceLocation location);
}
