/*
 * Handles Forge's missing-mappings event on the Forge bus. For each of five registries it takes
 * the entries saved under the mymod namespace and points each one at the entry with the same path
 * under fantasyweapons, when that entry is registered. One item id that is already in the
 * fantasyweapons namespace is also redirected, to a different item. Entries with no match are left
 * as they are.
 */
package com.example.mymod.migration;

import com.example.mymod.MyMod;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * Remaps ids saved under the legacy {@code mymod} namespace to the same path under
 * {@code fantasyweapons}, so existing worlds keep their entries.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyNamespaceMappings {

    /**
     * The namespace that missing mappings are requested for in remap; only entries saved under it
     * are redirected there.
     */
    private static final String LEGACY_MOD_ID = "mymod";

    private LegacyNamespaceMappings() {
    }

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        remap(event, Registries.f_256913_, ForgeRegistries.ITEMS);
        // This handles the renamed id inside the fantasyweapons namespace itself, which the
        // legacy-namespace query on the line above does not return.
        remapRenamedItems(event);
        remap(event, Registries.f_256939_, ForgeRegistries.ENTITY_TYPES);
        remap(event, Registries.f_256929_, ForgeRegistries.MOB_EFFECTS);
        remap(event, Registries.f_256840_, ForgeRegistries.SOUND_EVENTS);
        remap(event, Registries.f_256798_, ForgeRegistries.MENU_TYPES);
    }

    /** Points the old test sigil item id at the ember war banner. */
    private static void remapRenamedItems(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping
                : event.getMappings(Registries.f_256913_, "fantasyweapons")) {
            // Matches on the path alone, because the getMappings query has already fixed the
            // namespace.
            if ("new_king_test_sigil".equals(mapping.getKey().m_135815_())) {
                mapping.remap(MyMod.EMBER_WAR_BANNER.get());
            }
        }
    }

    private static <T> void remap(
            MissingMappingsEvent event,
            ResourceKey<? extends Registry<T>> key,
            IForgeRegistry<T> registry) {
        for (MissingMappingsEvent.Mapping<T> mapping
                : event.getMappings(key, LEGACY_MOD_ID)) {
            ResourceLocation id = new ResourceLocation("fantasyweapons", mapping.getKey().m_135815_());
            // A legacy path with no counterpart leaves that mapping unchanged rather than pointing
            // it at nothing. For example, mymod:old_thing is skipped when fantasyweapons:old_thing
            // is not registered.
            if (registry.containsKey(id)) {
                mapping.remap(registry.getValue(id));
            }
        }
    }
}
