// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ItemRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item models by item (quadless; their particle sprite is named after the item); drawing does nothing. */
public class ItemRenderer {
    private final TextureAtlas itemAtlas = new TextureAtlas(new ResourceLocation("textures/atlas/blocks.png"));
    private final Map<Item, BakedModel> models = new HashMap<>();

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Level, entity and seed are ignored and a quadless item/<path> model is cached per item;
        // the game takes the model from its model shaper and applies its overrides.
        return models.computeIfAbsent(stack.m_41720_(), item -> {
            ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
            ResourceLocation sprite = id == null ? new ResourceLocation("missingno")
                    : new ResourceLocation(id.m_135827_(), "item/" + id.m_135815_());
            return new SimpleBakedModel(itemAtlas.m_118316_(sprite));
        });
    }

    public void m_115189_(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack, VertexConsumer buffer) {
    }

    public static VertexConsumer m_115222_(MultiBufferSource buffer, RenderType renderType, boolean isItem, boolean glint) {
        // Ignores isItem and glint here; the game wraps the buffer with a glint layer when glint
        // is true.
        return buffer.m_6299_(renderType);
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay, PoseStack poseStack,
                          MultiBufferSource buffer, Level level, int seed) {
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, Level level, int packedLight, int packedOverlay, int seed) {
    }
}
