package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.village.VillagerTradesEvent;

import org.junit.jupiter.api.Test;

/** J7: the root handlers that add the mod's gear to fishing loot and villager trades. */
class RootHandlersTest {
    private static Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> post(VillagerProfession profession) {
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int level = 1; level <= 5; level++) {
            trades.put(level, new ArrayList<>());
        }
        MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
        return trades;
    }

    @Test
    void masterFletcherSellsTheSuperlightBowOnce() {
        Started.get();
        var trades = post(VillagerProfession.f_35592_);
        assertEquals(1, trades.get(5).size());
        MerchantOffer offer = trades.get(5).get(0).m_213663_(null, RandomSource.m_216327_());
        assertSame(MyMod.SUPER_LIGHT.get(), offer.m_45368_().m_41720_());
        assertEquals(64, offer.m_45352_().m_41613_());
        assertTrue(post(VillagerProfession.f_35590_).get(5).isEmpty());
    }

    @Test
    void onlyTheFishingTreasureTableGetsThePool() {
        Started.get();
        LootTable treasure = LootTable.m_79147_().m_79167_();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("minecraft", "gameplay/fishing/treasure"), treasure));
        assertNotNull(treasure.getPool("mymod_treasure"));
        LootTable junk = LootTable.m_79147_().m_79167_();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("minecraft", "gameplay/fishing/junk"), junk));
        assertNull(junk.getPool("mymod_treasure"));
    }
}
