// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags (plain replacement; the real game can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * Members are written in code here; in the game this tag's members are read from data pack tag
     * files.
     */
    public static final TagKey<Block> f_13035_ = TagStore.builtin(create("leaves"),
            "minecraft:oak_leaves", "minecraft:spruce_leaves", "minecraft:birch_leaves", "minecraft:jungle_leaves",
            "minecraft:acacia_leaves", "minecraft:dark_oak_leaves", "minecraft:mangrove_leaves",
            "minecraft:cherry_leaves", "minecraft:azalea_leaves", "minecraft:flowering_azalea_leaves");
    /**
     * Flat list here, where the game's tag refers to its burning-log and stem tags.
     */
    public static final TagKey<Block> f_13106_ = TagStore.builtin(create("logs"),
            "minecraft:oak_log", "minecraft:oak_wood", "minecraft:stripped_oak_log", "minecraft:stripped_oak_wood",
            "minecraft:spruce_log", "minecraft:spruce_wood", "minecraft:stripped_spruce_log",
            "minecraft:stripped_spruce_wood", "minecraft:birch_log", "minecraft:birch_wood",
            "minecraft:stripped_birch_log", "minecraft:stripped_birch_wood", "minecraft:jungle_log",
            "minecraft:jungle_wood", "minecraft:stripped_jungle_log", "minecraft:stripped_jungle_wood",
            "minecraft:acacia_log", "minecraft:acacia_wood", "minecraft:stripped_acacia_log",
            "minecraft:stripped_acacia_wood", "minecraft:dark_oak_log", "minecraft:dark_oak_wood",
            "minecraft:stripped_dark_oak_log", "minecraft:stripped_dark_oak_wood", "minecraft:mangrove_log",
            "minecraft:mangrove_wood", "minecraft:stripped_mangrove_log", "minecraft:stripped_mangrove_wood",
            "minecraft:cherry_log", "minecraft:cherry_wood", "minecraft:stripped_cherry_log",
            "minecraft:stripped_cherry_wood", "minecraft:crimson_stem", "minecraft:crimson_hyphae",
            "minecraft:stripped_crimson_stem", "minecraft:stripped_crimson_hyphae", "minecraft:warped_stem",
            "minecraft:warped_hyphae", "minecraft:stripped_warped_stem", "minecraft:stripped_warped_hyphae");
    public static final TagKey<Block> f_13076_ = TagStore.builtin(create("fire"),
            "minecraft:fire", "minecraft:soul_fire");
    public static final TagKey<Block> f_144274_ = TagStore.builtin(create("dirt"),
            "minecraft:dirt", "minecraft:grass_block", "minecraft:podzol", "minecraft:coarse_dirt",
            "minecraft:mycelium", "minecraft:rooted_dirt", "minecraft:moss_block", "minecraft:mud",
            "minecraft:muddy_mangrove_roots");
    public static final TagKey<Block> f_13029_ = TagStore.builtin(create("sand"),
            "minecraft:sand", "minecraft:red_sand", "minecraft:suspicious_sand");
    public static final TagKey<Block> f_13037_ = TagStore.builtin(create("small_flowers"),
            "minecraft:dandelion", "minecraft:poppy", "minecraft:blue_orchid", "minecraft:allium",
            "minecraft:azure_bluet", "minecraft:red_tulip", "minecraft:orange_tulip", "minecraft:white_tulip",
            "minecraft:pink_tulip", "minecraft:oxeye_daisy", "minecraft:cornflower",
            "minecraft:lily_of_the_valley", "minecraft:wither_rose", "minecraft:torchflower");
    /**
     * The tall flowers are listed one by one here, where the game's tag refers to
     * #minecraft:tall_flowers.
     */
    public static final TagKey<Block> f_13041_ = TagStore.builtin(create("flowers"),
            "#minecraft:small_flowers", "minecraft:sunflower", "minecraft:lilac", "minecraft:peony",
            "minecraft:rose_bush", "minecraft:pitcher_plant", "minecraft:flowering_azalea_leaves",
            "minecraft:flowering_azalea", "minecraft:mangrove_propagule", "minecraft:cherry_leaves",
            "minecraft:pink_petals", "minecraft:chorus_flower", "minecraft:spore_blossom");
    public static final TagKey<Block> f_13061_ = TagStore.builtin(create("base_stone_overworld"),
            "minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite", "minecraft:tuff",
            "minecraft:deepslate");
    public static final TagKey<Block> f_13062_ = TagStore.builtin(create("base_stone_nether"),
            "minecraft:netherrack", "minecraft:basalt", "minecraft:blackstone");
    public static final TagKey<Block> f_13069_ = TagStore.builtin(create("dragon_immune"),
            "minecraft:barrier", "minecraft:bedrock", "minecraft:end_portal", "minecraft:end_portal_frame",
            "minecraft:end_gateway", "minecraft:command_block", "minecraft:repeating_command_block",
            "minecraft:chain_command_block", "minecraft:structure_block", "minecraft:jigsaw",
            "minecraft:moving_piston", "minecraft:obsidian", "minecraft:crying_obsidian", "minecraft:end_stone",
            "minecraft:iron_bars", "minecraft:respawn_anchor", "minecraft:reinforced_deepslate");
    public static final TagKey<Block> f_13070_ = TagStore.builtin(create("wither_immune"),
            "minecraft:barrier", "minecraft:bedrock", "minecraft:end_portal", "minecraft:end_portal_frame",
            "minecraft:end_gateway", "minecraft:command_block", "minecraft:repeating_command_block",
            "minecraft:chain_command_block", "minecraft:structure_block", "minecraft:jigsaw",
            "minecraft:moving_piston", "minecraft:light", "minecraft:reinforced_deepslate");
    public static final TagKey<Block> f_13087_ = TagStore.builtin(create("campfires"),
            "minecraft:campfire", "minecraft:soul_campfire");
    /**
     * Created without TagStore.builtin, so it gets no built-in member list here, though the game's
     * tag lists leaves and plants such as grass, ferns and vines.
     */
    public static final TagKey<Block> f_215838_ = create("replaceable_by_trees");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
