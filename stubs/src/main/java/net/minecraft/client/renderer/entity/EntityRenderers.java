// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderers (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers by entity type, as registered. */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>(PROVIDERS);
        providers.putAll(net.minecraftforge.client.loading.ClientModLoader.entityRenderers());
        // A provider that throws propagates unchanged here; the game rethrows it as an
        // IllegalArgumentException that names the entity type.
        providers.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
        return renderers;
    }

    public static Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> m_174051_(EntityRendererProvider.Context context) {
        Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skins = new HashMap<>();
        skins.put("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
        skins.put("slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
        return skins;
    }
}
