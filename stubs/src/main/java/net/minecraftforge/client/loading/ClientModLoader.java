// Stand-in for Forge 47's net.minecraftforge.client.loading.ClientModLoader (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * What Forge does for the mods when the client starts: it posts the client registration events on
 * the mod bus and keeps what the mods registered, for the client to use.
 */
public final class ClientModLoader {
    private static Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = Map.of();
    private static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = Map.of();
    private static List<PreparableReloadListener> reloadListeners = List.of();
    private static Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories = Map.of();
    private static final Map<ResourceLocation, DimensionSpecialEffects> DIMENSION_EFFECTS = new LinkedHashMap<>();
    private static final Set<ResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();
    private static final List<Pair<ShaderInstance, Consumer<ShaderInstance>>> SHADERS = new ArrayList<>();
    private static IEventBus modBus;

    private ClientModLoader() {
    }

    /** Posts the client registration events of the client's start on the mod bus, in Forge's order, and keeps their results. */
    public static void begin(IEventBus modBus) {
        // Forge's begin takes the game, its pack repository and its resource manager, and loads
        // the mods; this one is handed a bus, only posts events, and stores the results for the
        // getters below.
        ClientModLoader.modBus = modBus;
        Minecraft minecraft = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));

        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        modBus.post(layers);
        layerDefinitions = layers.getLayerDefinitions();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        entityRenderers = renderers.getEntityRenderers();

        Map<ResourceLocation, NamedGuiOverlay> vanilla = new LinkedHashMap<>();
        Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();
        List<ResourceLocation> order = new ArrayList<>();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            vanilla.put(v.id(), v.type());
            overlays.put(v.id(), v.type().overlay());
            order.add(v.id());
        }
        modBus.post(new RegisterGuiOverlaysEvent(overlays, order));
        List<NamedGuiOverlay> ordered = new ArrayList<>();
        for (ResourceLocation id : order) {
            ordered.add(vanilla.containsKey(id) ? vanilla.get(id) : new NamedGuiOverlay(id, overlays.get(id)));
        }
        GuiOverlayManager.set(ordered);

        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        reloadListeners = reload.getListeners();
        RegisterClientTooltipComponentFactoriesEvent tooltips = new RegisterClientTooltipComponentFactoriesEvent();
        modBus.post(tooltips);
        tooltipFactories = tooltips.getFactories();
        // Only the Item colour event is posted here, while Forge also posts
        // RegisterColorHandlersEvent.Block, so block colour handlers are not asked for in this
        // method.
        modBus.post(new RegisterColorHandlersEvent.Item(minecraft.m_91297_(), minecraft.m_91298_()));
        modBus.post(new RegisterDimensionSpecialEffectsEvent(DIMENSION_EFFECTS));
        modBus.post(new ModelEvent.RegisterAdditional(ADDITIONAL_MODELS));
        // The client's first resource load: the registered reload listeners read the assets.
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.m_6213_(minecraft.m_91098_());
            }
        }
    }

    /**
     * Posts RegisterShadersEvent on the mod bus, as Forge does when the game (re)loads its shaders;
     * the handlers make GL programs, so only a client that loads shaders calls this.
     */
    public static void postRegisterShaders(ResourceProvider resourceProvider) {
        SHADERS.clear();
        if (modBus != null) {
            modBus.post(new RegisterShadersEvent(resourceProvider, SHADERS));
        }
    }

    /** Posts EntityRenderersEvent.AddLayers on the mod bus: the client calls it once it has built its entity renderers. */
    public static void postAddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
            Map<String, EntityRenderer<? extends Player>> skins, EntityRendererProvider.Context context) {
        if (modBus != null) {
            modBus.post(new EntityRenderersEvent.AddLayers(renderers, skins, context));
        }
    }

    public static Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions() {
        return layerDefinitions;
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return entityRenderers;
    }

    public static List<PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }

    public static Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories() {
        return tooltipFactories;
    }

    public static Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects() {
        return DIMENSION_EFFECTS;
    }

    /** The extra models the mods asked to be loaded. */
    public static Set<ResourceLocation> additionalModels() {
        return ADDITIONAL_MODELS;
    }

    /** The shaders the mods registered, each with what to do once it is loaded. */
    public static List<Pair<ShaderInstance, Consumer<ShaderInstance>>> shaders() {
        return SHADERS;
    }
}
