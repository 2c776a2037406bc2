// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CollectionTag (plain replacement; the real game can't be had here).
package net.minecraft.nbt;

import java.util.AbstractList;

/**
 * Declares nothing, unlike the game's class.
 */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
