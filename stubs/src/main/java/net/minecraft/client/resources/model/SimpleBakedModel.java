// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.SimpleBakedModel (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model without quads (no model files are baked here), with its particle sprite. */
public class SimpleBakedModel implements BakedModel {
    private final TextureAtlasSprite particleIcon;

    public SimpleBakedModel(TextureAtlasSprite particleIcon) {
        this.particleIcon = particleIcon;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return particleIcon;
    }
}
