/*
 * Holds the fixed catalogue of player titles, filled once in a static block and keyed by id in
 * registration order. Each entry pairs an unlock condition with a visibility test. The title and
 * hiddenTitle methods build the definitions, and register rejects a repeated id. Callers read the
 * catalogue in three ways: through all, which orders by priority from high to low; through
 * visibleTo, which filters that order per player; or through get by id. The unlock tests read
 * advancements, stored player data, concept levels and worn armour.
 */
package com.example.mymod.title;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

public final class PlayerTitleRegistry {
    public static final String THRONE_ABOVE_THRONE_ID = "throne_above_throne";
    public static final String AUTHOR_ID = "author";

    /** The Author, identified by the UUID a {@link ServerPlayer} carries. */
    private static final UUID AUTHOR_UUID = UUID.fromString("6aed965b-6353-46f3-9ed2-ca829b2efaa7");

    /**
     * The map is insertion-ordered and looked up by id, and all() imposes the priority order on
     * top of it.
     */
    private static final Map<String, PlayerTitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        // The four path titles each need godform and their own path advancement, so a player
        // matching one also matches high_god below, which needs godform alone.
        register(title("higher_dimensional_overseer", ChatFormatting.GOLD, true, 1000,
                player -> isGodifiedWithPath(player, "apotheosis_path_watcher")));
        register(title("heavenly_father", ChatFormatting.GOLD, true, 990,
                player -> isGodifiedWithPath(player, "apotheosis_path_azure")));
        register(title("perfect_one", ChatFormatting.GOLD, true, 980,
                player -> isGodifiedWithPath(player, "apotheosis_path_rejects")));
        register(title("mother", ChatFormatting.GOLD, true, 970,
                player -> isGodifiedWithPath(player, "apotheosis_path_divine")));
        register(title("high_god", ChatFormatting.GOLD, true, 900, GodformHandler::isGodified));
        // Registered after high_god but with priority 910, so all() lists it first.
        register(title("shatter_gods_crown", ChatFormatting.GOLD, true, 910,
                player -> AdvancementHelper.hasAdvancement(player, "shatter_gods_crown")));
        register(title("fortunate_immortal", ChatFormatting.AQUA, true, 800,
                player -> AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")
                        && YingJieHelper.hasYingJieInInventory(player)));
        // Needs ascension and a ying_jie concept level of at least 6, so level 5 fails.
        register(title("daluo_golden_immortal", ChatFormatting.GOLD, true, 790,
                player -> YingJieAscension.isAscended(player)
                        && conceptLevel(player, "fantasyweapons:ying_jie") >= 6));
        // Matched only from the unlock flag saved in player data under this same id; nothing in
        // this class sets that flag.
        register(title(THRONE_ABOVE_THRONE_ID, ChatFormatting.DARK_RED, true, 780,
                player -> hasUnlockedTitle(player, THRONE_ABOVE_THRONE_ID)));
        register(title("unsetting_end", ChatFormatting.GOLD, true, 730,
                player -> AdvancementHelper.hasAdvancementPath(player, "boss_battles/unsetting_first_clear")));
        // When the player-data lookup resolves to empty, orElse(false) leaves the title locked.
        register(title("king_slayer", ChatFormatting.RED, true, 720,
                player -> PlayerDataAccess.get(player).resolve()
                        .map(PlayerData::isKingSlayerTitleUnlocked)
                        .orElse(false)));
        // Needs the full king set plus the unworthy_throne advancement, so every holder also
        // matches ember_monarch.
        register(title("black_emperor", ChatFormatting.DARK_RED, true, 700,
                player -> isWearingKingSet(player) && AdvancementHelper.hasAdvancement(player, "unworthy_throne")));
        register(title("ember_monarch", ChatFormatting.RED, true, 650,
                PlayerTitleRegistry::isWearingKingSet));
        // gentleman and lady unlock from the same first clear, and 640 against 639 puts gentleman
        // first; dulcinea_chosen at 645 sorts above both even though it is registered later.
        register(title("gentleman", ChatFormatting.GOLD, false, 640,
                player -> AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("lady", ChatFormatting.GOLD, false, 639,
                player -> AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("dulcinea_chosen", ChatFormatting.LIGHT_PURPLE, true, 645,
                player -> AdvancementHelper.hasAdvancementPath(player, "legendary/we_can_change_everything")));
        register(title("galaxy_shepherd", ChatFormatting.BLUE, false, 500,
                PlayerTitleRegistry::isWearingStarlightSet));
        register(title("beast_god", ChatFormatting.GOLD, true, 490,
                player -> conceptLevel(player, "fantasyweapons:ochokochi") >= 6));
        register(title("godseat_marksman", ChatFormatting.DARK_PURPLE, true, 480,
                player -> conceptLevel(player, "fantasyweapons:celestial_downfall_bow") >= 6));
        register(title("dawn_butcher", ChatFormatting.WHITE, false, 470,
                player -> conceptLevel(player, "fantasyweapons:rebirth_sword") >= 6));
        // At 120 it sorts last among all titles.
        register(title("pay_to_win", ChatFormatting.GOLD, true, 120,
                player -> AdvancementHelper.hasAdvancementPath(player, "legendary/pay_to_win")));
        // The four suffering titles are hidden and left out of the collection count, and each
        // appears only once its advancement is held.
        sufferingTitle("parting_from_the_beloved", ChatFormatting.DARK_AQUA, 330,
                "legendary/parting_from_the_beloved");
        sufferingTitle("meeting_the_hated", ChatFormatting.DARK_RED, 329,
                "legendary/meeting_the_hated");
        sufferingTitle("unattainable", ChatFormatting.DARK_GREEN, 328,
                "legendary/unattainable");
        sufferingTitle("five_aggregates_ablaze", ChatFormatting.GOLD, 327,
                "legendary/five_aggregates_ablaze");

        // The Author, last and hidden from everyone else.
        register(hiddenTitle(AUTHOR_ID, ChatFormatting.BLUE, true, 2000,
                player -> AUTHOR_UUID.equals(player.m_20148_()),
                player -> AUTHOR_UUID.equals(player.m_20148_())));
    }

    /**
     * The Author's condition and visibility both compare against this UUID, and the title is
     * registered last at priority 2000, so for anyone else the Author title neither matches nor
     * shows.
     */
    public static UUID authorId() {
        return AUTHOR_UUID;
    }

    /**
     * A null argument yields false, since equals on a non-null UUID rejects null.
     */
    public static boolean isAuthor(UUID player) {
        return AUTHOR_UUID.equals(player);
    }

    private PlayerTitleRegistry() {
    }

    /**
     * Builds a fresh unmodifiable list on each call, highest priority first: the Author at 2000,
     * then 1000, 990 and so on down to 120.
     */
    public static List<PlayerTitleDefinition> all() {
        return TITLES.values().stream()
                .sorted(Comparator.comparingInt(PlayerTitleDefinition::priority).reversed())
                .toList();
    }

    /**
     * Empty for an unknown id.
     */
    public static Optional<PlayerTitleDefinition> get(String id) {
        return Optional.ofNullable(TITLES.get(id));
    }

    /**
     * Keeps the priority order of all(), and hidden titles drop out unless their visibility test
     * passes.
     */
    public static List<PlayerTitleDefinition> visibleTo(ServerPlayer player) {
        return all().stream().filter(definition -> definition.visibleTo(player)).toList();
    }

    /**
     * putIfAbsent returns the earlier entry for a repeated id, and the throw fires inside the
     * static block, so the class fails to initialise.
     */
    private static void register(PlayerTitleDefinition definition) {
        if (TITLES.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalStateException("Duplicate player title id: " + definition.id());
        }
    }

    /**
     * Derives all three keys from the id; for example, gentleman gives
     * title.fantasyweapons.gentleman.name, .description and .unlock. The title counts toward the
     * collection and everyone may see it.
     */
    private static PlayerTitleDefinition title(
            String id,
            ChatFormatting color,
            boolean bold,
            int priority,
            Predicate<ServerPlayer> condition
    ) {
        String key = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(id, key + ".name", key + ".description", key + ".unlock",
                color, bold, priority, true, condition, player -> true);
    }

    /**
     * Uses the same keys as title, but the title is left out of the collection count and shown
     * only where the given visibility test passes.
     */
    private static PlayerTitleDefinition hiddenTitle(
            String id,
            ChatFormatting color,
            boolean bold,
            int priority,
            Predicate<ServerPlayer> condition,
            Predicate<ServerPlayer> visibility
    ) {
        String key = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(id, key + ".name", key + ".description", key + ".unlock",
                color, bold, priority, false, condition, visibility);
    }

    /**
     * Uses one advancement test for both condition and visibility, so the title stays unseen until
     * it is earned.
     */
    private static void sufferingTitle(String id, ChatFormatting color, int priority,
                                       String advancementPath) {
        register(hiddenTitle(id, color, true, priority,
                player -> AdvancementHelper.hasAdvancementPath(player, advancementPath),
                player -> AdvancementHelper.hasAdvancementPath(player, advancementPath)));
    }

    private static int conceptLevel(ServerPlayer player, String conceptId) {
        return ConceptDeconstructionService.level(player, conceptId);
    }

    /**
     * Returns false when the player-data lookup resolves to empty.
     */
    private static boolean hasUnlockedTitle(ServerPlayer player, String titleId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasUnlockedTitle(titleId))
                .orElse(false);
    }

    /**
     * Both checks must pass, and the advancement is not read for a player without godform.
     */
    private static boolean isGodifiedWithPath(ServerPlayer player, String advancementPath) {
        return GodformHandler.isGodified(player)
                && AdvancementHelper.hasAdvancement(player, advancementPath);
    }

    private static boolean isWearingKingSet(ServerPlayer player) {
        return isWearingFullSet(player, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(),
                MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get());
    }

    private static boolean isWearingStarlightSet(ServerPlayer player) {
        return isWearingFullSet(player, MyMod.STARLIGHT_CROWN.get(), MyMod.STARLIGHT_CHESTPLATE.get(),
                MyMod.STARLIGHT_LEGGINGS.get(), MyMod.STARLIGHT_BOOTS.get());
    }

    /**
     * Each slot must hold exactly its named item, so an empty slot or any other item in one slot
     * fails the whole set.
     */
    private static boolean isWearingFullSet(ServerPlayer player, Item head, Item chest,
                                             Item legs, Item feet) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(head)
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(chest)
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(legs)
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(feet);
    }
}
