// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Block models by state (quadless; their particle sprite is named after the block); drawing does nothing. */
public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final TextureAtlas blockAtlas = new TextureAtlas(new ResourceLocation("textures/atlas/blocks.png"));
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BakedModel m_110910_(BlockState state) {
        // Builds and caches a quadless model here, keyed by state, whose sprite is block/<path> of
        // the block's key, or missingno for an unregistered block; the game returns the baked
        // model from its model manager.
        return models.computeIfAbsent(state, key -> {
            ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(key.m_60734_());
            ResourceLocation sprite = id == null ? new ResourceLocation("missingno")
                    : new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_());
            return new SimpleBakedModel(blockAtlas.m_118316_(sprite));
        });
    }

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /**
     * Draws nothing here, unlike the game, which tesselates the block's model into the consumer.
     */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer,
                              boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay,
                                  ModelData modelData, RenderType renderType) {
    }
}
