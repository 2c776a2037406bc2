/*
 * Adds extra pools to vanilla loot tables as each table loads. onLootTableLoad compares the loaded
 * table's location with fixed locations, builds pools through the LootPool builder chain, and
 * appends them to event.getTable(). The branches are separate if statements rather than an else-if
 * chain, so one table can collect several pools; bastion_treasure, for example, matches three
 * branches. singleChancePool builds the common shape of one item entry weighed against an empty
 * entry. No mutable state is kept: the two location constants are read-only, and every pool is
 * built fresh for each event.
 */
package com.example.mymod;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.NbtPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers the static handler below on the Forge event bus under the fantasyweapons mod id;
 * class-level subscription only picks up static methods, which is why the handler is static.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModLootTableModifier {

    /**
     * Compared with equals against the loaded table's location, so the namespace and path must
     * both match exactly.
     */
    private static final ResourceLocation SPAWN_BONUS_CHEST =
            new ResourceLocation("minecraft", "chests/spawn_bonus_chest");
    /**
     * Immutable set, used only for the contains test further down; it includes bastion_treasure,
     * which also has its own dedicated branch.
     */
    private static final java.util.Set<ResourceLocation> BASTION_CHESTS = java.util.Set.of(
            new ResourceLocation("minecraft", "chests/bastion_treasure"),
            new ResourceLocation("minecraft", "chests/bastion_bridge"),
            new ResourceLocation("minecraft", "chests/bastion_hoglin_stable"),
            new ResourceLocation("minecraft", "chests/bastion_other")
    );

    /**
     * Called with every loot table that loads; a table matching no branch passes through
     * unchanged. HIGH priority puts it ahead of NORMAL-priority listeners for the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLootTableLoad(LootTableLoadEvent event) {
        // Most branches test this location; the two hero gifts compare getName().toString()
        // against a full string instead.
        ResourceLocation name = event.getName();
        if (SPAWN_BONUS_CHEST.equals(name)){
            // Each bonus pool holds a single entry of weight 1 and no empty entry, so nothing
            // competes with the item; the axe and the helmet live in two pools so that each is
            // drawn on its own.
            LootPool bonusAxe = LootPool.m_79043_()
                    .name("mymod_bonus_axe")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get())
                            .m_79707_(1))
                    .m_79082_();

            LootPool bonusHelmet = LootPool.m_79043_()
                    .name("mymod_bonus_helmet")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get())
                            .m_79707_(1))
                    .m_79082_();

            // Appended in this order, the axe pool first and the helmet pool second.
            event.getTable().addPool(bonusAxe);
            event.getTable().addPool(bonusHelmet);
        }

        // A new ResourceLocation is built for each comparison on every call; equals compares by
        // value, so the result matches a shared constant.
        if (name.equals(new ResourceLocation("minecraft", "chests/shipwreck_treasure"))
                || name.equals(new ResourceLocation("minecraft", "chests/underwater_ruin_big"))
                || name.equals(new ResourceLocation("minecraft", "chests/underwater_ruin_small"))) {

            // The NBT below has the shape {Inventory:[{id:"<telescope key>"}]}. The id is the
            // telescope's registry key from ForgeRegistries.ITEMS, written as namespace:path.
            CompoundTag inventoryTag = new CompoundTag();
            ListTag inventoryItems = new ListTag();
            CompoundTag telescopeItem = new CompoundTag();
            telescopeItem.m_128359_("id",
                    ForgeRegistries.ITEMS.getKey(MyMod.LILITH_TELESCOPE.get()).toString());
            inventoryItems.add(telescopeItem);
            inventoryTag.m_128365_("Inventory", inventoryItems);

            // The pool carries an entity-property condition on LootContext.EntityTarget.THIS,
            // built from an NbtPredicate over the tag above. When the condition fails, the pool
            // contributes nothing. When it passes, the telescope (weight 1) competes with an empty
            // entry (weight 4), so the telescope comes up 1 time in 5.
            LootPool telescopePool = LootPool.m_79043_()
                    .name("mymod_shipwreck_telescope")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79080_(LootItemEntityPropertyCondition.m_81867_(LootContext.EntityTarget.THIS,
                            EntityPredicate.Builder.m_36633_().m_36654_(new NbtPredicate(inventoryTag)).m_36662_()).m_81807_())
                    .m_79076_(LootItem.m_79579_(MyMod.LILITH_TELESCOPE.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(4))
                    .m_79082_();

            // Applies to all three of the shipwreck and underwater ruin tables matched above.
            event.getTable().addPool(telescopePool);
        }

        // 末地城宝箱
        if (name.equals(new ResourceLocation("minecraft", "chests/end_city_treasure"))) {
            // Total weight is 2+2+2+2+1+1+991 = 1001. Each weight-2 item has a 2/1001 share per
            // pick and each weight-1 item 1/1001, with m_165133_ given the constant 20.
            LootPool endCityPool = LootPool.m_79043_()
                    .name("mymod_endcity")
                    .m_165133_(ConstantValue.m_165692_(20.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.AZURE_COMMAND_CHESTPLATE.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.WATCHER_HELMET.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.DIVINE_BOOTS.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.WHITE_ASH.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.TIME_SHIELD.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CELESTIA_DOWNFALL.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(991))
                    .m_79082_();

            event.getTable().addPool(endCityPool);
        }

        // Matched only by an exact location; the generic chests/ branch further down can still add
        // its own pool to this table.
        if (name.equals(new ResourceLocation("minecraft", "chests/desert_pyramid"))) {
            // Total weight is 1+1+28 = 30, so the cloak and the walker each get 1/30 per pick and
            // the empty entry 28/30.
            LootPool desertPyramidPool = LootPool.m_79043_()
                    .name("mymod_desert_pyramid")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PHANTOM_CLOAK.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.VOID_WALKER.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(28))
                    .m_79082_();

            event.getTable().addPool(desertPyramidPool);
        }
        // Jungle temple chest: a second independent pool on top of the table's own pools.
        if (name.equals(new ResourceLocation("minecraft", "chests/jungle_temple"))) {
            // Total weight is 2+2+1+15 = 20: the sword and the shield get 2/20 each, Ochokochi
            // 1/20, and empty 15/20.
            LootPool junglePool = LootPool.m_79043_()
                    .name("mymod_jungle_temple")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.REBIRTH_SWORD.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.MIRROR_SHIELD.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.Ochokochi.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(15))
                    .m_79082_();

            event.getTable().addPool(junglePool);
        }
        if (name.equals(new ResourceLocation("minecraft", "chests/buried_treasure"))) {
            // m_165133_ is given 2 here. Total weight is 10+10+80 = 100, so each of the two items
            // has a 10/100 share per pick. LILITH_TELESCOPE appears here too, with no entity
            // condition, unlike the shipwreck pool.
            LootPool buriedTreasurePool = LootPool.m_79043_()
                    .name("mymod_buried_treasure")
                    .m_165133_(ConstantValue.m_165692_(2.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.AVALON_PURIFICATION_MATRIX.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LILITH_TELESCOPE.get())
                            .m_79707_(10))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(80))
                    .m_79082_();
            event.getTable().addPool(buriedTreasurePool);
        }
        // WATCHER_HELMET is also one of the end city entries; the two pools have different names,
        // so they do not collide.
        if (name.equals(new ResourceLocation("minecraft", "chests/ancient_city"))) {
            LootPool ancientCityPool = LootPool.m_79043_()
                    .name("mymod_ancient_city_watcher")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.WATCHER_HELMET.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(99))// 类似 1/100 的概率
                    .m_79082_();
            event.getTable().addPool(ancientCityPool);
        }
        if (name.equals(new ResourceLocation("minecraft", "chests/bastion_treasure"))) {
            // Total weight is 4×2 + 20 + 872 = 900, with m_165133_ given 12. Each king piece has a
            // 2/900 share per pick and the steel plate 20/900. Because bastion_treasure is also in
            // BASTION_CHESTS, this table receives the five pools below as well.
            LootPool bastionPool = LootPool.m_79043_()
                    .name("mymod_bastion_treasure")
                    .m_165133_(ConstantValue.m_165692_(12.0F))
                    //国王装备
                    .m_79076_(LootItem.m_79579_(MyMod.KINGS_CROWN.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.KINGS_CHESTPLATE.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.KINGS_LEGGINGS.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.KINGS_BOOTS.get())
                            .m_79707_(2))
                    //国度百炼钢
                    .m_79076_(LootItem.m_79579_(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get())
                            .m_79707_(20))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(872))
                    .m_79082_();

            event.getTable().addPool(bastionPool);
        }
        // Each of the four bastion tables in BASTION_CHESTS gets five more pools: three
        // single-item chances, a coin pool and a steel plate pool.
        if (BASTION_CHESTS.contains(name)) {
            // Uses the four-argument overload, so the stack is always one item. With weights 4
            // against 96, the item shows up 4 times in 100, and the three pools are drawn
            // independently.
            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_blazing_sun",
                    MyMod.BLAZING_SUN.get(),
                    4,
                    96
            ));

            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_moon_rite",
                    MyMod.MOON_RITE.get(),
                    4,
                    96
            ));

            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_spirit_fox",
                    MyMod.SPIRIT_FOX.get(),
                    4,
                    96
            ));

            // Coin weight is 10 against an empty weight of 80, so the coin comes up 1 time in 9.
            // Its stack size comes from a uniform count between 1 and 5 attached through
            // SetItemCountFunction.
            LootPool oldKingdomCoinPool = LootPool.m_79043_()
                    .name("fantasyweapons_bastion_old_kingdom_coin")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.OLD_KINGDOM_COIN.get())
                            .m_79707_(10)
                            .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1.0F, 5.0F))))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(80))
                    .m_79082_();

            // maxCount is 4, which is greater than 1, so singleChancePool attaches a count of 1 to
            // 4. The plate appears with weight 10 out of 100.
            LootPool tunglamentSteelPool = singleChancePool(
                    "fantasyweapons_bastion_tempered_steel",
                    MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get(),
                    10,
                    90,
                    1,
                    4
            );

            // The coin and steel plate pools are appended after the three item pools above.
            event.getTable().addPool(oldKingdomCoinPool);
            event.getTable().addPool(tunglamentSteelPool);
        }
        // An independent test, so a chest table already handled above also receives this pool
        // whenever the string from m_135815_ contains "chests/".
        if (name.m_135815_().contains("chests/")) {
            // Held as a builder and finished at the add call below. Total weight is 24 for the
            // rare gear, 50 for LOOT_TOKEN, 21×10 = 210 for the common gear, and 3500 for empty,
            // which makes 3784. LOOT_TOKEN therefore gets 50/3784 per pick, with a stack of 1 to
            // 10, and m_165133_ is given 5.
            LootPool.Builder customPool = LootPool.m_79043_()
                    .name("mymod_custom_pool")
                    .m_79076_(LootItem.m_79579_(MyMod.GOLDEN_RUSH.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.THE_SILENCE.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CUSTOM_SWORD.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_BOOTS.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_CHESTPLATE.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_CROWN.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_LEGGINGSS.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.GUARDIAN_CHARM.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.PHANTOM_CLOAK.get())
                            .m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.Ochokochi.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.SUPER_LIGHT.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CELESTIA_DOWNFALL.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.THUNDER_TRIDENT.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.YING_JIE.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.TIANSHU_EDICT_SWORD.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.AVALON_PURIFICATION_MATRIX.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.VOID_WALKER.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.REBIRTH_SWORD.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.MIRROR_SHIELD.get())
                            .m_79707_(4))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get())
                            .m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.LOOT_TOKEN.get())
                            .m_79707_(50)
                            .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1.0F,10.0F)))
                            )
                    .m_79076_(LootItem.m_79579_(MyMod.TRAVELER_BOOTS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.MAMAS_DRY_FOOD_BAG.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.UNYIELDING_CHESTPLATE.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.EAGLE_EYE_HELMET.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STRONG_SAILOR_HELMET.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.BERSERKER_HELMET.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LAVA_WALKER_BOOTS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.CAT_KING_BOOTS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.SAND_WYRM_BOOTS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STAGGERING_LEGGINGS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.ZHOU_SHUREN_LEGGINGS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STEADY_STEP_LEGGINGS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.SOUL_DRAIN_SWORD.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.ARMOR_BREAKER_AXE.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.IRON_PLATE_SHIELD.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LOST_RUNE_TABLET.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LAZING_LEGGINGS.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.GIANT_BUTCHER_CHESTPLATE.get())
                            .m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.INTER_CHESTPLATE.get())
                            .m_79707_(10))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(3500))
                    .m_165133_(ConstantValue.m_165692_(5.0F));
            // The pool is built only here, after every entry and the m_165133_ value have been set
            // on the builder.
            event.getTable().addPool(customPool.m_79082_());
        }
        // Exact string match on namespace:path. The PALADIN entry has weight 1 against an empty
        // weight of 99, so it comes up 1 time in 100.
        if (event.getName().toString().equals("minecraft:gameplay/hero_of_the_village/armorer_gift")) {
            LootPool heroOfTheVillagePool = LootPool.m_79043_()
                    .name("paladin_hero_gift")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(99))
                    .m_79082_();
            event.getTable().addPool(heroOfTheVillagePool);
        }
        // Same shape as the armorer gift pool, under its own pool name so the two stay distinct.
        if (event.getName().toString().equals("minecraft:gameplay/hero_of_the_village/weaponsmith_gift")) {
            LootPool heroOfTheVillagePool = LootPool.m_79043_()
                    .name("paladin_hero_gift_weaponsmith")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get())
                            .m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_()
                            .m_79707_(99))
                    .m_79082_();
            event.getTable().addPool(heroOfTheVillagePool);
        }

    }

    /**
     * Forwards with minCount and maxCount both set to 1. Since the longer overload only adds a
     * count function when maxCount > 1, the result is always a single item.
     */
    private static LootPool singleChancePool(
            String name,
            net.minecraft.world.item.Item item,
            int itemWeight,
            int emptyWeight
    ) {
        return singleChancePool(name, item, itemWeight, emptyWeight, 1, 1);
    }

    /**
     * Builds a pool where the item entry competes with an empty entry: the item comes up
     * itemWeight/(itemWeight + emptyWeight) of the time. For example, 4 and 96 give 4/100.
     */
    private static LootPool singleChancePool(
            String name,
            net.minecraft.world.item.Item item,
            int itemWeight,
            int emptyWeight,
            int minCount,
            int maxCount
    ) {
        // The wildcard builder type lets the reassignment below keep working after m_79078_
        // returns the same builder type.
        net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer.Builder<?> item1 =
                LootItem.m_79579_(item).m_79707_(itemWeight);
        // The count function is added only when maxCount > 1, and minCount is ignored otherwise.
        // So (1, 4) attaches a 1–4 count, while (3, 1) attaches nothing and yields a single item.
        if (maxCount > 1) {
            item1 = item1.m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(minCount, maxCount)));
        }
        // m_165133_ is given the constant 1, and the result is finished with m_79082_.
        return LootPool.m_79043_()
                .name(name)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(item1)
                .m_79076_(EmptyLootItem.m_79533_()
                        .m_79707_(emptyWeight))
                .m_79082_();
    }
}
