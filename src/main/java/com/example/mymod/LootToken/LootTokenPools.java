/*
 * Defines the pools a loot token can draw from and which items count as legendary or refined
 * rewards. The normal pool is always available, while each directional pool opens once the player
 * has a matching codex discovery. Pool definitions keep items as suppliers, so items are only
 * resolved when stacks are built or compared. unlockedDirectionalPools reads the player's
 * discoveries, and findUnlocked and createPoolInfos build on it to validate a requested pool or to
 * describe the available pools as LootTokenPoolInfo values.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexEntries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTokenPools {
    public static final ResourceLocation NORMAL_POOL_ID =
            new ResourceLocation("fantasyweapons", "normal");
    public static final ResourceLocation DRAGON_TONGUE_POOL_ID =
            new ResourceLocation("fantasyweapons", "sorach_series");

    /**
     * The normal pool has an empty discovery entry id and no featured rewards; callers never look
     * it up through discoveries, and normalPoolInfo builds its preview list separately.
     */
    private static final PoolDefinition NORMAL_POOL = new PoolDefinition(
            NORMAL_POOL_ID,
            "",
            () -> Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal"),
            () -> new ItemStack(MyMod.CODEX.get()),
            List.of()
    );
    /**
     * Order here only matters as a tie source: unlocked pools are re-sorted by discovery order. A
     * pool built with single gets the id and discovery entry "fantasyweapons:<name>"; the two set
     * pools list their own entries and several weighted rewards.
     */
    private static final List<PoolDefinition> DIRECTIONAL_POOLS = List.of(
            single("golden_rush", MyMod.GOLDEN_RUSH::get, 1),
            single("ying_jie", MyMod.YING_JIE::get, 1),
            single("tianshu_edict_sword", MyMod.TIANSHU_EDICT_SWORD::get, 1),
            single("guanlan", MyMod.GUANLAN::get, 1),
            single("yukong_boots", MyMod.YUKONG_BOOTS::get, 1),
            new PoolDefinition(
                    id("stasis_set"),
                    CodexEntries.STASIS_SET.entryId(),
                    () -> Component.m_237115_(CodexEntries.STASIS_SET.nameKey()),
                    () -> new ItemStack(MyMod.STASIS_CROWN.get()),
                    List.of(
                            reward(MyMod.STASIS_CROWN::get, 2),
                            reward(MyMod.STASIS_CHESTPLATE::get, 2),
                            reward(MyMod.STASIS_LEGGINGSS::get, 2),
                            reward(MyMod.STASIS_BOOTS::get, 2)
                    )
            ),
            single("celestial_downfall_bow", MyMod.CELESTIA_DOWNFALL::get, 1),
            single("super_light_bow", MyMod.SUPER_LIGHT::get, 1),
            single("phantom_cloak", MyMod.PHANTOM_CLOAK::get, 1),
            single("paladin", MyMod.PALADIN::get, 1),
            single("avalon_purification_matrix", MyMod.AVALON_PURIFICATION_MATRIX::get, 1),
            single("guardian_charm", MyMod.GUARDIAN_CHARM::get, 1),
            single("time_shield", MyMod.TIME_SHIELD::get, 1),
            single("custom_sword", MyMod.CUSTOM_SWORD::get, 1),
            single("void_walker", MyMod.VOID_WALKER::get, 1),
            single("thunder_trident", MyMod.THUNDER_TRIDENT::get, 1),
            single("rebirth_sword", MyMod.REBIRTH_SWORD::get, 1),
            single("mirror_shield", MyMod.MIRROR_SHIELD::get, 2),
            single("ochokochi", MyMod.Ochokochi::get, 1),
            single("unfalling_glaive", MyMod.UNFALLING_GLAIVE::get, 1),
            single("dawn_hymn", MyMod.DAWN_HYMN::get, 1),
            new PoolDefinition(
                    DRAGON_TONGUE_POOL_ID,
                    "fantasyweapons:sorach_throat",
                    () -> Component.m_237115_("gui.fantasyweapons.loot_token.pool.sorach_series"),
                    () -> new ItemStack(MyMod.SORACH_THROAT.get()),
                    List.of(
                            reward(MyMod.SORACH_THROAT::get, 1),
                            reward(MyMod.SORACH_HORN_CROWN::get, 2),
                            reward(MyMod.SORACH_BREAST_SCALES::get, 2),
                            reward(MyMod.SORACH_SPINE::get, 2),
                            reward(MyMod.SORACH_TALONS::get, 2)
                    )
            )
    );

    /** Additional codex entries that also unlock a pool besides its own discovery entry. */
    private static final Map<ResourceLocation, List<String>> ALSO_OPENED_BY = Map.of(
            DRAGON_TONGUE_POOL_ID, List.of(CodexEntries.SORACH_REMAINS.entryId())
    );

    /**
     * These items are legendary but belong to no directional pool, so they are appended to the
     * legendary list below.
     */
    private static final List<FeaturedReward> NORMAL_ONLY_LEGENDARY_REWARDS = List.of(
            reward(MyMod.DORIAS_CONSECRATION::get, 1),
            reward(MyMod.BAOSHI_BODY::get, 1)
    );

    /**
     * Built at class initialisation, so it must stay declared after DIRECTIONAL_POOLS and
     * NORMAL_ONLY_LEGENDARY_REWARDS, or it would read null lists. It holds every featured reward
     * of every directional pool, followed by the normal-only ones.
     */
    private static final List<FeaturedReward> ALL_LEGENDARY_REWARDS = Stream
            .concat(
                    DIRECTIONAL_POOLS.stream().flatMap(pool -> pool.featuredRewards().stream()),
                    NORMAL_ONLY_LEGENDARY_REWARDS.stream()
            )
            .toList();
    private static final List<Supplier<Item>> REFINED_REWARDS = List.of(
            MyMod.PATHFINDER_HELMET::get, MyMod.TRAVELER_BOOTS::get, MyMod.MAMAS_DRY_FOOD_BAG::get,
            MyMod.UNYIELDING_CHESTPLATE::get, MyMod.EAGLE_EYE_HELMET::get, MyMod.STRONG_SAILOR_HELMET::get,
            MyMod.BERSERKER_HELMET::get, MyMod.LAVA_WALKER_BOOTS::get, MyMod.CAT_KING_BOOTS::get,
            MyMod.SAND_WYRM_BOOTS::get, MyMod.STAGGERING_LEGGINGS::get, MyMod.ZHOU_SHUREN_LEGGINGS::get,
            MyMod.STEADY_STEP_LEGGINGS::get, MyMod.SOUL_DRAIN_SWORD::get, MyMod.ARMOR_BREAKER_AXE::get,
            MyMod.IRON_PLATE_SHIELD::get, MyMod.LOST_RUNE_TABLET::get, MyMod.LAZING_LEGGINGS::get,
            MyMod.GIANT_BUTCHER_CHESTPLATE::get, MyMod.INTER_CHESTPLATE::get, MyMod.INCENDIARY_AXE::get
    );

    private LootTokenPools() {
    }

    /**
     * A pool's identity, the codex entry that unlocks it, lazily built title and icon, and its
     * featured rewards.
     */
    public record PoolDefinition(ResourceLocation id, String discoveryEntryId, Supplier<Component> title,
                                 Supplier<ItemStack> icon, List<FeaturedReward> featuredRewards) {
        public PoolDefinition {
            // Copying makes the reward list unmodifiable no matter what list the caller passes.
            featuredRewards = List.copyOf(featuredRewards);
        }

        public boolean isNormalPool() {
            return NORMAL_POOL_ID.equals(id);
        }

        /**
         * Each call resolves the title and icon suppliers again and creates fresh reward stacks.
         */
        public LootTokenPoolInfo toInfo() {
            return new LootTokenPoolInfo(
                    id,
                    title.get(),
                    icon.get(),
                    featuredRewards.stream().map(FeaturedReward::createStack).toList()
            );
        }
    }

    /**
     * Pairs an item supplier with a weight; the rewards declared here use 1 or 2.
     */
    public record FeaturedReward(Supplier<Item> item, int normalWeight) {
        public ItemStack createStack() {
            return new ItemStack(item.get());
        }
    }

    public static PoolDefinition normalPool() {
        return NORMAL_POOL;
    }

    public static List<PoolDefinition> directionalPools() {
        return DIRECTIONAL_POOLS;
    }

    public static List<FeaturedReward> allLegendaryRewards() {
        return ALL_LEGENDARY_REWARDS;
    }

    /** Refined rewards that the warehouse may dissolve from an active batch. */
    public static List<Supplier<Item>> refinedRewards() {
        return REFINED_REWARDS;
    }

    /**
     * Compares by item identity only, so any stack of a listed item counts regardless of count or
     * tags. Empty stacks are never legendary.
     */
    public static boolean isLegendary(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return ALL_LEGENDARY_REWARDS.stream()
                .anyMatch(reward -> reward.item().get() == item);
    }

    /**
     * Same item-identity check as isLegendary, against the refined list.
     */
    public static boolean isRefinedReward(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return REFINED_REWARDS.stream().anyMatch(reward -> reward.get() == item);
    }

    /**
     * Builds a map from each discovery's item id to its first position in the player's list;
     * putIfAbsent keeps the earliest index when an id repeats. Pools with no matching discovery
     * get Integer.MAX_VALUE and are dropped, and the rest are ordered by when they were
     * discovered.
     */
    public static List<PoolDefinition> unlockedDirectionalPools(ServerPlayer player) {
        List<CodexDiscovery> discoveries = CodexDiscoveryService.discoveries(player);
        Map<String, Integer> discoveryIndexes = new HashMap<>();
        for (int index = 0; index < discoveries.size(); index++) {
            discoveryIndexes.putIfAbsent(discoveries.get(index).itemId(), index);
        }
        return DIRECTIONAL_POOLS.stream()
                .filter(pool -> opened(pool, discoveryIndexes) != Integer.MAX_VALUE)
                .sorted(Comparator.comparingInt(pool -> opened(pool, discoveryIndexes)))
                .toList();
    }

    /**
     * Returns the earliest discovery index among the pool's own entry and any entries in
     * ALSO_OPENED_BY. For example, if the sorach pool's own entry is absent but the
     * CodexEntries.SORACH_REMAINS entry sits at index 1, the result is 1 and the pool is unlocked.
     */
    private static int opened(PoolDefinition pool, Map<String, Integer> discoveryIndexes) {
        int best = discoveryIndexes.getOrDefault(pool.discoveryEntryId(), Integer.MAX_VALUE);
        for (String alternateId : ALSO_OPENED_BY.getOrDefault(pool.id(), List.of())) {
            best = Math.min(best, discoveryIndexes.getOrDefault(alternateId, Integer.MAX_VALUE));
        }
        return best;
    }

    /**
     * The normal pool is returned without checking discoveries. Any other id resolves only if it
     * is currently unlocked for this player, so a locked or unknown id yields an empty Optional.
     */
    public static Optional<PoolDefinition> findUnlocked(ServerPlayer player, ResourceLocation poolId) {
        if (NORMAL_POOL_ID.equals(poolId)) {
            return Optional.of(NORMAL_POOL);
        }
        return unlockedDirectionalPools(player).stream()
                .filter(pool -> pool.id().equals(poolId))
                .findFirst();
    }

    /**
     * The normal pool always comes first, followed by the unlocked directional pools in discovery
     * order.
     */
    public static List<LootTokenPoolInfo> createPoolInfos(ServerPlayer player) {
        List<LootTokenPoolInfo> result = new ArrayList<>();
        result.add(normalPoolInfo());
        unlockedDirectionalPools(player).stream()
                .map(PoolDefinition::toInfo)
                .forEach(result::add);
        return result;
    }

    /**
     * Uses a fixed preview list instead of NORMAL_POOL.toInfo(), which would show no items because
     * the normal pool's featured list is empty.
     */
    public static LootTokenPoolInfo normalPoolInfo() {
        return new LootTokenPoolInfo(
                NORMAL_POOL_ID,
                NORMAL_POOL.title().get(),
                NORMAL_POOL.icon().get(),
                List.of(
                        new ItemStack(MyMod.GOLDEN_RUSH.get()),
                        new ItemStack(MyMod.YING_JIE.get()),
                        new ItemStack(MyMod.CELESTIA_DOWNFALL.get()),
                        new ItemStack(MyMod.Ochokochi.get()),
                        new ItemStack(MyMod.DORIAS_CONSECRATION.get()),
                        new ItemStack(MyMod.YUKONG_BOOTS.get())
                )
        );
    }

    /**
     * The title is the item's display name, so the pool name follows the item's name.
     */
    private static PoolDefinition single(String id, Supplier<Item> item, int normalWeight) {
        return new PoolDefinition(
                id(id),
                "fantasyweapons:" + id,
                () -> new ItemStack(item.get()).m_41786_(),
                () -> new ItemStack(item.get()),
                List.of(reward(item, normalWeight))
        );
    }

    private static FeaturedReward reward(Supplier<Item> item, int normalWeight) {
        return new FeaturedReward(item, normalWeight);
    }

    private static ResourceLocation id(String value) {
        return new ResourceLocation("fantasyweapons", value);
    }
}
