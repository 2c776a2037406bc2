// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location, as registered; an unknown location becomes a SimpleTexture. */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        // Stores the texture without calling m_6704_; the game loads it first and falls back to
        // the missing texture when loading fails.
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
        }
        return texture;
    }

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public void m_174784_(ResourceLocation location) {
        m_118506_(location).m_117966_();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
