// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerTrades (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The wandering-trader map also starts empty; Minecraft fills both tiers statically.
 */
public class VillagerTrades {
    /** Each profession's trades by villager level; the game's own are not in the stand-in, so Forge's listeners fill them. */
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> f_35627_ = new HashMap<>();
    /** The wandering trader's trades: 1 the common ones, 2 the rare ones. */
    public static final Int2ObjectMap<ItemListing[]> f_35628_ = new Int2ObjectOpenHashMap<>();

    public interface ItemListing {
        @Nullable
        MerchantOffer m_213663_(Entity trader, RandomSource random);
    }
}
