// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (plain replacement; the real game can't be had here).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Declares one listing method; the game's interface has several more.
 */
public interface ResourceManager extends ResourceProvider {
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
}
