/*
 * Registers the Gentleman arena's client-side visuals on the mod event bus: one dimension sky
 * effect and a renderer for each of its seven mob types. Forge calls the two subscriber methods
 * during client setup, each with its own registration event. Each call binds an ID or entity type
 * to a factory that builds the effect or renderer.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client event-bus wiring for the Gentleman duel: its sky effects, and the
 * renderers for its custom mobs.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GentlemanClientSetup {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private GentlemanClientSetup() {}

    @SubscribeEvent
    public static void registerSky(RegisterDimensionSpecialEffectsEvent event) {
        // The sky effect is keyed by GentlemanSkyEffects.ID, so dimensions whose effects location
        // matches that ID render with it.
        event.register(GentlemanSkyEffects.ID, new GentlemanSkyEffects());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer is passed as a factory, and Forge calls it later with the renderer
        // context.
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_KNIGHT.get(), GentlemanKnightRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_ELITE.get(), GentlemanEliteRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_STEED.get(), GentlemanSteedRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_STATUE.get(), GentlemanStatueRenderer::new);
        // The pilgrim, the priest and the windmill share one rig renderer, each
        // with its own model name and sizing.
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_PILGRIM.get(),
                ctx -> new GentlemanRigMobRenderer<>(ctx, "pilgrim", 1.0F, 0.45F));
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(),
                ctx -> new GentlemanRigMobRenderer<>(ctx, "priest", 1.25F, 0.45F));
        // The windmill gets the largest figures of the three, 1.7 and 0.7.
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_WINDMILL.get(),
                ctx -> new GentlemanRigMobRenderer<>(ctx, "windmill", 1.7F, 0.7F));
    }
}
