// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BakedModel (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite m_6160_();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return m_213637_(state, side, random);
    }

    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // Always the solid render type here; Forge's default looks up the block's chunk render
        // layers instead.
        return List.of(RenderType.m_110451_());
    }

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }
}
