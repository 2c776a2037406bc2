/*
 * Appends one extra pool to the vanilla fishing treasure loot table as that table loads, leaving
 * every other table untouched. The pool mixes 23 mod item entries with one empty entry. It is
 * built fresh on each load event, so every reload of loot data adds it to the newly loaded table.
 */
package com.example.mymod;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 向原版钓鱼宝藏战利品表（minecraft:gameplay/fishing/treasure）追加一个模组物品奖励池。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FishingTreasureHandler {

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        // Compares the full namespaced id as a string, so only this exact table matches.
        String name = event.getName().toString();
        if (!"minecraft:gameplay/fishing/treasure".equals(name)) return;

        // The m_79707_ values total 185: 21 entries at 3, THUNDER_TRIDENT and THE_SILENCE at 1,
        // and the empty entry at 120. Each 3-valued item accounts for 3 of the 185, so raising the
        // empty entry's value lowers every item's share.
        LootPool.Builder pool = LootPool.m_79043_()
                .name("mymod_treasure")
                .m_79076_(LootItem.m_79579_(MyMod.TRAVELER_BOOTS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.MAMAS_DRY_FOOD_BAG.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.UNYIELDING_CHESTPLATE.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.EAGLE_EYE_HELMET.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.STRONG_SAILOR_HELMET.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.BERSERKER_HELMET.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.LAVA_WALKER_BOOTS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.CAT_KING_BOOTS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.SAND_WYRM_BOOTS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.STAGGERING_LEGGINGS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.ZHOU_SHUREN_LEGGINGS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.STEADY_STEP_LEGGINGS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.SOUL_DRAIN_SWORD.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.ARMOR_BREAKER_AXE.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.IRON_PLATE_SHIELD.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.LOST_RUNE_TABLET.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.LAZING_LEGGINGS.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.GIANT_BUTCHER_CHESTPLATE.get()).m_79707_(3))
                .m_79076_(LootItem.m_79579_(MyMod.INTER_CHESTPLATE.get()).m_79707_(3))

                .m_79076_(LootItem.m_79579_(MyMod.THUNDER_TRIDENT.get()).m_79707_(1))
                .m_79076_(LootItem.m_79579_(MyMod.THE_SILENCE.get()).m_79707_(1))
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(120))
                .m_165133_(ConstantValue.m_165692_(4.0F));

        // The builder is finished with m_79082_ and the result is attached to this event's table;
        // the name "mymod_treasure" identifies the pool within that table.
        event.getTable().addPool(pool.m_79082_());
    }
}
