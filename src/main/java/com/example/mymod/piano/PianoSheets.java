/*
 * Holds the rules for piano sheets with no player state: starters, special first-clear sheets, and
 * general sheets that can drop from chests. A table keyed by vanilla loot paths gives each chest's
 * drop percent. The random pick and the completeness test take the known set and the random index
 * as functions, so the caller supplies the player's data.
 */
package com.example.mymod.piano;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/** 钢琴乐谱的规则：起步、首通与常规乐谱的划分，箱子掉率和图鉴完整判定。 */
public final class PianoSheets {
    /** 起步乐谱，不参与常规抽取 */
    public static final List<String> STARTERS = List.of(
            "canon_in_d", "trial_b_major", "fur_elise",
            "xilian", "gurenge", "yuai", "fodlan_winds");
    public static final String MIRROR_NIGHT = "mirror_night";
    public static final String MOON_LAMP = "moon_lamp";
    /**
     * These keys are also left out of general draws; each value is the Source reported when that
     * sheet is granted.
     */
    public static final Map<String, Source> SPECIAL = Map.of(
            MIRROR_NIGHT, Source.DUNGEON,
            MOON_LAMP, Source.COURT);

    /** 原版战利品表路径 → 掉率百分比 */
    private static final Map<String, Integer> CHEST_PERCENT = Map.ofEntries(
            Map.entry("chests/stronghold_library", 40),
            Map.entry("chests/ancient_city", 35),
            Map.entry("chests/woodland_mansion", 30),
            Map.entry("chests/simple_dungeon", 25),
            Map.entry("chests/desert_pyramid", 20),
            Map.entry("chests/jungle_temple", 20),
            Map.entry("chests/stronghold_corridor", 15),
            Map.entry("chests/stronghold_crossing", 15),
            Map.entry("chests/shipwreck_treasure", 15),
            Map.entry("chests/abandoned_mineshaft", 10),
            Map.entry("chests/village/village_armorer", 5),
            Map.entry("chests/village/village_butcher", 5),
            Map.entry("chests/village/village_cartographer", 5),
            Map.entry("chests/village/village_desert_house", 5),
            Map.entry("chests/village/village_fisher", 5),
            Map.entry("chests/village/village_fletcher", 5),
            Map.entry("chests/village/village_mason", 5),
            Map.entry("chests/village/village_plains_house", 5),
            Map.entry("chests/village/village_savanna_house", 5),
            Map.entry("chests/village/village_shepherd", 5),
            Map.entry("chests/village/village_snowy_house", 5),
            Map.entry("chests/village/village_taiga_house", 5),
            Map.entry("chests/village/village_tannery", 5),
            Map.entry("chests/village/village_temple", 5),
            Map.entry("chests/village/village_toolsmith", 5),
            Map.entry("chests/village/village_weaponsmith", 5));

    /**
     * Tells the client how a sheet was obtained.
     */
    public enum Source { CHEST, DUNGEON, COURT, COMMAND }

    private PianoSheets() {}

    public static int chestPercent(String namespace, String path) {
        // For example, minecraft with chests/ancient_city gives 35; another namespace or an
        // unlisted path gives 0.
        return "minecraft".equals(namespace) ? CHEST_PERCENT.getOrDefault(path, 0) : 0;
    }

    /** 既非起步也非首通的乐谱即常规乐谱 */
    public static boolean isGeneral(String id) {
        // Starters and specials never enter random chest draws.
        return !STARTERS.contains(id) && !SPECIAL.containsKey(id);
    }

    /** 从尚未学会的常规乐谱里随机抽一首 */
    public static Optional<String> pickMissingGeneral(Collection<String> catalog,
            Predicate<String> known, IntUnaryOperator randomInt) {
        // Keeps catalog order; randomInt gets the list size and must return an index below it, so
        // with 4 missing, a result of 2 picks the third.
        List<String> missing = catalog.stream().filter(PianoSheets::isGeneral)
                .filter(id -> !known.test(id)).toList();
        return missing.isEmpty() ? Optional.empty()
                : Optional.of(missing.get(randomInt.applyAsInt(missing.size())));
    }

    /** 目录非空且全部学会即为图鉴完整 */
    public static boolean complete(Collection<String> catalog, Predicate<String> known) {
        // The emptiness check is needed because allMatch on an empty stream is true.
        return !catalog.isEmpty() && catalog.stream().allMatch(known);
    }
}
