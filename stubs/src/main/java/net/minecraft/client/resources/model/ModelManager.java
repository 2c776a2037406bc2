// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    /** Forge's lookup of an extra model by location; no model files are baked here, so each is a quadless model. */
    public BakedModel getModel(ResourceLocation location) {
        // Forge gives the missing model for a location that was never baked; here a model is made
        // and kept.
        return models.computeIfAbsent(location, key -> new SimpleBakedModel(
                m_119428_(new ResourceLocation("textures/atlas/blocks.png")).m_118316_(key)));
    }

    public TextureAtlas m_119428_(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
