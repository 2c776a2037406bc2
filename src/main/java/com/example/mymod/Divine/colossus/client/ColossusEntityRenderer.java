/*
 * Binds the colossus entity type to a client-side renderer on the mod event bus. Its render call
 * writes no vertices, and the texture it reports is never used for drawing.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.ModEntityTypes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders nothing at all; it is registered so that the entity type has a renderer.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ColossusEntityRenderer extends EntityRenderer<ColossusEntity> {

    public ColossusEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Writes nothing to the buffers and never pushes or pops the pose stack, so the stack stays
     * balanced for whatever the game renders next.
     */
    @Override
    public void m_7392_(ColossusEntity entity, float yaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Intentionally empty.
    }

    @Override
    public ResourceLocation m_5478_(ColossusEntity entity) {
        // A vanilla placeholder; nothing is drawn with it.
        return new ResourceLocation("minecraft", "textures/misc/white.png");
    }

    /**
     * Runs when the mod bus posts the renderer registration event; the entity type's get() is
     * called here, so that type must already be registered.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is the provider, which the game calls with a context to build
        // the renderer.
        event.registerEntityRenderer(ModEntityTypes.MOTHER_COLOSSUS.get(), ColossusEntityRenderer::new);
    }
}
