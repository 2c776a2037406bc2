/*
 * Loads item sheets from JSON resources in the fantasyweapons namespace under item_sheets on each
 * client resource reload, and answers per-stack lookups against the loaded set. Reload parses
 * every matching file into a fresh map, then publishes an immutable copy through one volatile
 * field, so a lookup sees either the whole old set or the whole new one. After publishing, it
 * clears the icon and text caches that were drawn from the previous sheets. Each file is read on
 * its own, so a bad file is logged and skipped without affecting the others.
 */
package com.example.mymod.client.itemsheet;

import com.example.mymod.client.ClientPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ItemSheets {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Its length plus one also strips the "item_sheets/" prefix from resource paths in read.
     */
    private static final String DIRECTORY = "item_sheets";
    /**
     * Starts empty, so lookups before the first reload find no sheet; it is replaced, never
     * mutated.
     */
    private static volatile Map<ResourceLocation, ItemSheet> sheets = Map.of();

    private ItemSheets() {
    }

    /** Whether the stack has a sheet to show. */
    public static boolean active(ItemStack stack) {
        return get(stack) != null;
    }

    /** Whether the regular hover text stays visible beside the sheet. */
    public static boolean keepHoverText(ItemStack stack) {
        ItemSheet sheet = get(stack);
        // A stack without a sheet keeps its normal hover text.
        return sheet == null || sheet.keepHoverText();
    }

    /** The client preference gates every item: disabled means no sheet at all. */
    @Nullable
    public static ItemSheet get(ItemStack stack) {
        if (stack.m_41619_() || !ClientPrefs.itemSheets()) {
            return null;
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : sheets.get(id);
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        // Registered on the mod bus, so reload runs on every client resource reload, including the
        // first.
        event.registerReloadListener((ResourceManagerReloadListener) ItemSheets::reload);
    }

    private static void reload(ResourceManager resources) {
        Map<ResourceLocation, ItemSheet> parsed = new HashMap<>();

        // Sorting by id gives a stable load order and a stable order of logged warnings.
        resources.m_214159_(DIRECTORY,
                        id -> id.m_135827_().equals("fantasyweapons") && id.m_135815_().endsWith(".json"))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> read(entry.getKey(), entry.getValue(), parsed));

        // Swapped in with a single assignment after parsing finishes, and only then are the caches
        // cleared, so rebuilt drawings use the new sheets.
        sheets = Map.copyOf(parsed);
        // Cached drawings depend on the sheets just loaded.
        SheetPaint.forgetIcons();
        InspectPanelView.forgetText();
    }

    private static void read(ResourceLocation id, Resource resource,
                             Map<ResourceLocation, ItemSheet> parsed) {
        try (BufferedReader reader = resource.m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            ItemSheet sheet = SheetParser.parse(json,
                    problem -> LOGGER.warn("Item sheet {}: {}", id, problem));

            // The file name identifies the item, which must also be registered.
            ResourceLocation expected = id.m_247449_(id.m_135815_()
                    .substring(DIRECTORY.length() + 1, id.m_135815_().length() - ".json".length()));
            // The thrown exception is caught below, so a mismatched or unregistered item just
            // drops this file.
            if (!expected.equals(sheet.item()) || !ForgeRegistries.ITEMS.containsKey(sheet.item())) {
                throw new IllegalArgumentException("item must match the file and be registered: "
                        + sheet.item());
            }

            // Unknown state names are only warned about, not rejected.
            for (String stateName : sheet.state()) {
                if (!SheetStateProviders.contains(stateName)) {
                    LOGGER.warn("Item sheet {}: unknown state {}", id, stateName);
                }
            }

            // Reached only when parsing and both checks succeed.
            parsed.put(sheet.item(), sheet);
        } catch (IOException | RuntimeException rejected) {
            // Covers read failures, JSON that is not an object, and parser or check exceptions;
            // the message is logged and loading continues.
            LOGGER.warn("Ignoring item sheet {} from {}: {}", id, resource.m_215506_(),
                    rejected.getMessage());
        }
    }
}
