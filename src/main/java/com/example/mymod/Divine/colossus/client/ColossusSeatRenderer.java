/*
 * Binds the seat entity type to a renderer whose drawing step is empty, registered on the client
 * mod bus when renderers are registered.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusSeatEntity;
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

/** Draws nothing; the seat is invisible. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ColossusSeatRenderer extends EntityRenderer<ColossusSeatEntity> {
    public ColossusSeatRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * The base class's render is not called, so none of its default drawing happens either.
     */
    @Override
    public void m_7392_(ColossusSeatEntity entity, float yaw, float pt, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        // Nothing to draw.
    }

    @Override
    public ResourceLocation m_5478_(ColossusSeatEntity entity) {
        // Never sampled, but a texture must still be returned.
        return new ResourceLocation("minecraft", "textures/misc/white.png");
    }

    /**
     * Forge calls this on the client only, because of the Dist.CLIENT filter on the class
     * annotation.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers ev) {
        // The constructor reference is a factory: the game builds a renderer from its own context
        // when it needs one.
        ev.registerEntityRenderer(ModEntityTypes.COLOSSUS_SEAT.get(), ColossusSeatRenderer::new);
    }
}
