// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootDataManager (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;

/**
 * The server's loot tables by id. The game's own tables that the mod names are loaded; their content is not in the
 * stand-in, so each loads as an empty table that the LootTableLoadEvent listeners may fill, as Forge loads them.
 */
public class LootDataManager {
    private static final List<String> GAME_TABLES = List.of(
            "chests/abandoned_mineshaft", "chests/ancient_city", "chests/bastion_bridge", "chests/bastion_hoglin_stable",
            "chests/bastion_other", "chests/bastion_treasure", "chests/buried_treasure", "chests/desert_pyramid",
            "chests/end_city_treasure", "chests/jungle_temple", "chests/shipwreck_treasure", "chests/simple_dungeon",
            "chests/spawn_bonus_chest", "chests/stronghold_corridor", "chests/stronghold_crossing", "chests/stronghold_library",
            "chests/underwater_ruin_big", "chests/underwater_ruin_small", "chests/village/village_armorer",
            "chests/village/village_butcher", "chests/village/village_cartographer", "chests/village/village_desert_house",
            "chests/village/village_fisher", "chests/village/village_fletcher", "chests/village/village_mason",
            "chests/village/village_plains_house", "chests/village/village_savanna_house", "chests/village/village_shepherd",
            "chests/village/village_snowy_house", "chests/village/village_taiga_house", "chests/village/village_tannery",
            "chests/village/village_temple", "chests/village/village_toolsmith", "chests/village/village_weaponsmith",
            "chests/woodland_mansion", "gameplay/fishing/treasure", "gameplay/hero_of_the_village/armorer_gift",
            "gameplay/hero_of_the_village/weaponsmith_gift");

    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    /** Loads every table: Forge's loadLootTable names it and posts LootTableLoadEvent; a cancelled load leaves it empty. */
    public LootDataManager() {
        for (String path : GAME_TABLES) {
            ResourceLocation id = new ResourceLocation("minecraft", path);
            // Each table starts with no pools, where the game parses them from the data pack's
            // JSON before the event.
            LootTable table = LootTable.m_79147_().m_79167_();
            table.setLootTableId(id);
            // Keeps the table it posted, so a listener's setTable is ignored here, whereas Forge
            // stores the event's table.
            tables.put(id, MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table)) ? LootTable.f_79105_ : table);
        }
    }

    /** getLootTable: the empty table for an id no data gave */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }
}
