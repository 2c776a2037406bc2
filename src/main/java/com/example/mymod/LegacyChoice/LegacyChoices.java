package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.MyMod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The relic pool offered by the Legacy choice, plus the NBT tagging that marks
 * the stacks handed out from it.
 */
public final class LegacyChoices {
    /**
     * Static holder only; never instantiated.
     */
    private LegacyChoices() {}

    /** NBT flag marking a stack as a Legacy relic. */
    public static final String LEGACY_TAG = "mymod:is_legacy_item";

    /** Extra NBT flag marking a premium grant. */
    public static final String PREMIUM_TAG = "mymod:legacy_premium";

    /** How many of the pool are offered at once. */
    public static final int OFFER_SIZE = 6;

    /**
     * One offerable relic.
     *
     * <p>{@code kindKey} is the localization key of its category label.
     * {@code loreKey} and {@code effectKey} are localization keys and may be
     * null when no such text exists.</p>
     */
    public record Choice(String id, RegistryObject<Item> item, int color, boolean mythic,
                         @Nullable String loreKey, @Nullable String effectKey, String kindKey) {
        /** Convenience form that derives the kind key from {@code id}. */
        Choice(String id, RegistryObject<Item> item, int color, boolean mythic,
               String loreKey, String effectKey) {
            // The kind key is built from the id, so "paladin" gets
            // "legacy.fantasyweapons.kind.paladin". Every pool entry uses this form, so each pool
            // relic has its own kind key, while describe() gives non-pool items a shared mythic or
            // legendary key.
            this(id, item, color, mythic, loreKey, effectKey,
                    "legacy.fantasyweapons.kind." + id);
        }
    }

    /** The built-in pool. */
    public static final List<Choice> POOL = List.of(
            new Choice("paladin", MyMod.PALADIN, 0xF0C860, false,
                    "codex.fantasyweapons.paladin.lore",
                    "tooltip.fantasyweapons.paladin.effect"),
            new Choice("stasis_crown", MyMod.STASIS_CROWN, 0xD2A6FF, false,
                    "codex.fantasyweapons.stasis_set.lore",
                    "legacy.fantasyweapons.stasis_crown.effect"),
            new Choice("the_silence", MyMod.THE_SILENCE, 0x78D3CC, false,
                    "codex.fantasyweapons.the_silence.lore",
                    "tooltip.fantasyweapons.the_silence.effect"),
            new Choice("ochokochi", MyMod.Ochokochi, 0xE8634E, false,
                    "codex.fantasyweapons.ochokochi.lore",
                    "tooltip.fantasyweapons.ochokochi.effect"),
            new Choice("super_light_bow", MyMod.SUPER_LIGHT, 0x9CC6FF, false,
                    "codex.fantasyweapons.super_light_bow.lore",
                    "tooltip.fantasyweapons.super_light_bow.effect"),
            new Choice("ying_jie", MyMod.YING_JIE, 0x8FE3B4, true,
                    "codex.fantasyweapons.ying_jie.lore",
                    "tooltip.fantasyweapons.ying_jie.effect"),
            new Choice("baoshi_body", MyMod.BAOSHI_BODY, 0xF2A444, false,
                    "codex.fantasyweapons.baoshi_body.lore",
                    "legacy.fantasyweapons.baoshi_body.effect"),
            new Choice("guanlan", MyMod.GUANLAN, 0x5FB8E8, false,
                    "codex.fantasyweapons.guanlan.lore",
                    "legacy.fantasyweapons.guanlan.effect"),
            new Choice("custom_sword", MyMod.CUSTOM_SWORD, 0x8C8CFF, false,
                    "codex.fantasyweapons.custom_sword.lore",
                    "tooltip.fantasyweapons.custom_sword.effect"),
            new Choice("avalon_purification_matrix", MyMod.AVALON_PURIFICATION_MATRIX, 0xF3EBD0, false,
                    "codex.fantasyweapons.avalon.lore",
                    "tooltip.fantasyweapons.avalon_purification_matrix.effect"),
            new Choice("sorach_throat", MyMod.SORACH_THROAT, 0xC0462E, true,
                    "codex.fantasyweapons.sorach_throat.lore",
                    "tooltip.fantasyweapons.sorach_throat.effect"));

    // ==========================================================
    //  Tag / stack helpers
    // ==========================================================

    public static boolean isLegacy(ItemStack stack) {
        // Only LEGACY_TAG decides. A premium stack also carries LEGACY_TAG, so it counts as legacy
        // too.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(LEGACY_TAG);
    }

    /** Builds the tagged stack that represents one relic. */
    public static ItemStack legacyStack(Item item, boolean premium) {
        ItemStack stack = new ItemStack(item);
        // Every relic carries LEGACY_TAG. Premium adds PREMIUM_TAG on top and never replaces it.
        stack.m_41784_().m_128379_(LEGACY_TAG, true);
        if (premium) stack.m_41784_().m_128379_(PREMIUM_TAG, true);
        return stack;
    }

    /** The pool entry a registry id belongs to, if it is in the pool. */
    public static Optional<Choice> inPool(ResourceLocation id) {
        // Matches by registry id in pool order. If two entries shared an id, the first one would
        // win.
        for (Choice choice : POOL) {
            if (choice.item().getId().equals(id)) return Optional.of(choice);
        }
        return Optional.empty();
    }

    // ==========================================================
    //  Offer rolling
    // ==========================================================

    /** Rolls up to {@value #OFFER_SIZE} distinct relic ids, returned in pool order. */
    public static List<ResourceLocation> rollOffer(RandomSource random) {
        // Shuffles a copy because POOL is an immutable List.of and must keep its order. The loop
        // is a Fisher–Yates shuffle from the last index down.
        List<Choice> shuffled = new ArrayList<>(POOL);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Choice swap = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, swap);
        }
        // Keeps the first min(OFFER_SIZE, size) shuffled entries. With 11 entries that is 6
        // distinct relics; a pool of 6 or fewer is offered whole.
        Set<Choice> picked = Set.copyOf(shuffled.subList(0, Math.min(OFFER_SIZE, shuffled.size())));
        List<ResourceLocation> ids = new ArrayList<>();
        // Walking POOL again returns the picks in pool order. The shuffle only decides which
        // relics are offered, not their position.
        for (Choice choice : POOL) if (picked.contains(choice)) ids.add(choice.item().getId());
        return ids;
    }

    // ==========================================================
    //  Premium catalog
    // ==========================================================

    /**
     * Every item available as a premium grant: the pool plus every legendary
     * reward of the loot-token pools, without duplicates.
     */
    public static List<Item> premiumCatalog() {
        // A LinkedHashSet keeps first-seen order, pool items before legendary rewards. An item
        // found in both places is listed once.
        LinkedHashSet<Item> catalog = new LinkedHashSet<>();
        for (Choice choice : POOL) catalog.add(choice.item().get());
        LootTokenPools.allLegendaryRewards().forEach(reward -> catalog.add(reward.item().get()));
        return List.copyOf(catalog);
    }

    /** Whether {@code id} names an item in the premium catalog. */
    public static boolean premiumAllowed(ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // The catalog is rebuilt on every call, and an id with no registry value is rejected.
        return item != null && premiumCatalog().contains(item);
    }

    // ==========================================================
    //  Describing items
    // ==========================================================

    /**
     * Describes an item. Pool items return their own entry; any other item
     * gets lore and effect keys derived from its id, each kept only when the
     * current language defines it.
     */
    public static Choice describe(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // An unregistered item is described under the path "unknown", which is not in the pool.
        if (id == null) id = new ResourceLocation("fantasyweapons", "unknown");
        Optional<Choice> pooled = inPool(id);
        // Pool items are returned unchanged, keeping their own color, kind and keys; stasis_crown,
        // for example, keeps its stasis_set lore key.
        if (pooled.isPresent()) return pooled.get();

        String path = id.m_135815_();
        Language language = Language.m_128107_();
        // Aliased paths share one codex entry: stasis_boots gives
        // "codex.fantasyweapons.stasis_set.lore". The effect key below always uses the raw path.
        String loreKey = "codex." + "fantasyweapons" + "."
                + LORE_ALIASES.getOrDefault(path, path) + ".lore";
        String effectKey = "tooltip." + "fantasyweapons" + "." + path + ".effect";
        // Same test as mythic(Item).
        boolean mythic = new ItemStack(item).m_204117_(MYTHIC);
        // Wraps the id so a non-pool item takes the same Choice shape as pool entries.
        RegistryObject<Item> wrapped =
                RegistryObject.create(id, ForgeRegistries.ITEMS);
        // A key the current language does not define becomes null. Mythic items get color
        // 0xFF7A5C, all others 0xE9C77A.
        return new Choice(path, wrapped, mythic ? 0xFF7A5C : 0xE9C77A, mythic,
                language.m_6722_(loreKey) ? loreKey : null,
                language.m_6722_(effectKey) ? effectKey : null,
                mythic ? "legacy.fantasyweapons.kind.mythic"
                       : "legacy.fantasyweapons.kind.legendary");
    }

    /** Items in this tag count as mythic. */
    private static final TagKey<Item> MYTHIC =
            ItemTags.create(
                    new ResourceLocation("fantasyweapons", "mythic_items"));

    /** True when the item carries the mythic tag. */
    public static boolean mythic(Item item) {
        return new ItemStack(item).m_204117_(MYTHIC);
    }

    /** Item paths whose lore lives under another codex entry. */
    private static final Map<String, String> LORE_ALIASES = Map.of(
            "avalon_purification_matrix", "avalon",
            "stasis_crown", "stasis_set",
            "stasis_chestplate", "stasis_set",
            "stasis_leggings", "stasis_set",
            "stasis_boots", "stasis_set");
}
