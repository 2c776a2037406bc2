// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener (plain replacement; the real game can't be had here).
package net.minecraft.server.packs.resources;

/**
 * Lacks the game's default reload method.
 */
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);
}
