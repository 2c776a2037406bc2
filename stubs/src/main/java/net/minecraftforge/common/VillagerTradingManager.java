// Stand-in for Forge 47's net.minecraftforge.common.VillagerTradingManager (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Lets the listeners change every profession's trades and the wandering trader's as the server's data loads. */
public final class VillagerTradingManager {
    private VillagerTradingManager() {
    }

    public static void loadTrades() {
        for (VillagerProfession profession : ForgeRegistries.VILLAGER_PROFESSIONS.getValues()) {
            // This stub starts from whatever the map holds now, so a second call builds on the
            // last call's results; Forge's manager instead starts each time from a copy of the
            // vanilla trades taken when the class loads.
            Int2ObjectMap<VillagerTrades.ItemListing[]> old = VillagerTrades.f_35627_.getOrDefault(profession, new Int2ObjectOpenHashMap<>());
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) {
                trades.put(level, new ArrayList<>(Arrays.asList(old.getOrDefault(level, new VillagerTrades.ItemListing[0]))));
            }
            MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectMap<VillagerTrades.ItemListing[]> result = new Int2ObjectOpenHashMap<>();
            trades.forEach((level, listings) -> result.put((int) level, listings.toArray(new VillagerTrades.ItemListing[0])));
            VillagerTrades.f_35627_.put(profession, result);
        }
        List<VillagerTrades.ItemListing> generic = new ArrayList<>(Arrays.asList(VillagerTrades.f_35628_.getOrDefault(1, new VillagerTrades.ItemListing[0])));
        List<VillagerTrades.ItemListing> rare = new ArrayList<>(Arrays.asList(VillagerTrades.f_35628_.getOrDefault(2, new VillagerTrades.ItemListing[0])));
        MinecraftForge.EVENT_BUS.post(new WandererTradesEvent(generic, rare));
        VillagerTrades.f_35628_.put(1, generic.toArray(new VillagerTrades.ItemListing[0]));
        VillagerTrades.f_35628_.put(2, rare.toArray(new VillagerTrades.ItemListing[0]));
    }
}
