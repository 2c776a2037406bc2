// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * An atlas whose sprites are laid out on a grid of 16x16 cells as they are asked for (no images are stitched here).
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    private static final int CELLS = 64;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return texturesByName.computeIfAbsent(name, key -> {
            // Index 64 lands at x 0, y 16; the game gives the missing sprite for an unknown name
            // instead.
            int index = texturesByName.size();
            return new TextureAtlasSprite(location, new SpriteContents(key, 16, 16), CELLS * 16, CELLS * 16,
                    index % CELLS * 16, index / CELLS * 16);
        });
    }

    public ResourceLocation m_118330_() {
        return location;
    }
}
