// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemInHandRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Draws nothing of its own: a held item renders empty, and the first-person pass only hands each
 * hand to Forge's event.
 */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    /**
     * Empty here, unlike the game, which renders the stack's model through the item renderer.
     */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight) {
    }

    /**
     * Both hands in first person, each through Forge's RenderHandEvent (which may cancel it; nothing is drawn either way);
     * the swinging hand gets the attack animation. The held items are fully raised (no equip animation is kept).
     */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffer, LocalPlayer player,
                          int packedLight) {
        float attackAnim = player.m_21324_(partialTick);
        InteractionHand swingingHand = player.f_20912_ != null ? player.f_20912_ : InteractionHand.MAIN_HAND;
        float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        for (InteractionHand hand : InteractionHand.values()) {
            float swing = hand == swingingHand ? attackAnim : 0.0F;
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_();
            ForgeHooksClient.renderSpecificFirstPersonHand(hand, poseStack, buffer, packedLight, partialTick, pitch, swing, 0.0F, stack);
        }
        buffer.m_109911_();
    }
}
