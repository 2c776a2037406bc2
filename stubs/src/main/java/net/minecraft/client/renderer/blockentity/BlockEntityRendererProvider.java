// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(BlockEntityRendererProvider.Context context);

    /**
     * Holds only the dispatcher, model set and font here; the game's context also carries the
     * block, item and entity renderers.
     */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet modelSet, Font font) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.modelSet = modelSet;
            this.font = font;
        }

        public BlockEntityRenderDispatcher m_173581_() {
            return blockEntityRenderDispatcher;
        }

        public ModelPart m_173582_(ModelLayerLocation location) {
            return modelSet.m_171103_(location);
        }

        public Font m_173586_() {
            return font;
        }
    }
}
