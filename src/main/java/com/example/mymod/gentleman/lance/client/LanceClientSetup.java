/*
 * Forge fires the registration event once on the mod bus and only on the client, and the one
 * handler pairs each of the two entity types with a renderer constructor.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.client.GentlemanSteedRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side entity renderer registrations: the chosen steed renders via GentlemanSteedRenderer, the dais via
 * DulcineaDaisRenderer.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LanceClientSetup {
    /**
     * Only static handlers live here, so no instance is ever made.
     */
    private LanceClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // get() resolves the registered entity type, and the constructor reference is called later
        // with a renderer context.
        e.registerEntityRenderer(ModEntityTypes.CHOSEN_STEED.get(), GentlemanSteedRenderer::new);
        e.registerEntityRenderer(ModEntityTypes.DULCINEA_DAIS.get(), DulcineaDaisRenderer::new);
    }
}
