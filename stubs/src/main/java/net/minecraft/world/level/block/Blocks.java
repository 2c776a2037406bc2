// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's blocks that the mod names, each registered under its id in the block registry. */
public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(props().m_60910_().m_222994_().m_280658_()));
    public static final Block f_50626_ = register("void_air", new AirBlock(props().m_60910_().m_222994_().m_280658_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, props().m_60910_().m_60978_(100.0F).m_222994_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, props().m_60910_().m_60978_(100.0F).m_222994_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50069_ = register("stone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50122_ = register("granite", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50228_ = register("diorite", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50281_ = register("polished_diorite", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50334_ = register("andesite", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50387_ = register("polished_andesite", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * A SpreadingSnowyDirtBlock is built directly here; in Minecraft that class is abstract and
     * grass_block is a GrassBlock.
     */
    public static final Block f_50440_ = register("grass_block", new SpreadingSnowyDirtBlock(props().m_60978_(0.6F).m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    public static final Block f_50493_ = register("dirt", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    /**
     * In Minecraft podzol is a SnowyDirtBlock, which does not spread; here it shares the spreading
     * class and the same properties as grass_block.
     */
    public static final Block f_50599_ = register("podzol", new SpreadingSnowyDirtBlock(props().m_60978_(0.6F).m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    public static final Block f_50652_ = register("cobblestone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50705_ = register("oak_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50741_ = register("spruce_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50742_ = register("birch_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    /**
     * This is a plain BushBlock here, while Minecraft's oak sapling is a SaplingBlock that can
     * grow into a tree.
     */
    public static final Block f_50746_ = register("oak_sapling", new BushBlock(plant()));
    /** Plain-named: the mod names scaffolding only so. */
    public static final Block SCAFFOLDING = register("scaffolding", new Block(props().m_60966_().m_60955_().m_60918_(SoundType.WOOD)));
    public static final Block f_50752_ = register("bedrock", new Block(props().m_60913_(-1.0F, 3600000.0F).m_222994_()));
    /**
     * Sand, red sand and gravel are plain blocks here, without the falling behaviour of
     * Minecraft's SandBlock and GravelBlock.
     */
    public static final Block f_49992_ = register("sand", new Block(props().m_60978_(0.5F).m_60918_(SoundType.SAND)));
    public static final Block f_49993_ = register("red_sand", new Block(props().m_60978_(0.5F).m_60918_(SoundType.SAND)));
    public static final Block f_49994_ = register("gravel", new Block(props().m_60978_(0.5F).m_60918_(SoundType.SAND)));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    /**
     * Minecraft makes mangrove roots a MangroveRootsBlock and muddy mangrove roots a
     * RotatedPillarBlock; both are plain blocks here.
     */
    public static final Block f_220833_ = register("mangrove_roots", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_220834_ = register("muddy_mangrove_roots", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50006_ = register("stripped_birch_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(props().m_60978_(0.2F).m_60955_().m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(props().m_60978_(0.2F).m_60955_().m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    /**
     * This is a LeavesBlock here; in Minecraft cherry leaves are a CherryLeavesBlock.
     */
    public static final Block f_271115_ = register("cherry_leaves", new LeavesBlock(props().m_60978_(0.2F).m_60955_().m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(props().m_60978_(0.2F).m_60955_().m_60918_(SoundType.GRASS).m_284180_(MapColor.GRASS)));
    /**
     * Glass and the stained glass further down are plain blocks here, not Minecraft's GlassBlock
     * and StainedGlassBlock.
     */
    public static final Block f_50058_ = register("glass", new Block(props().m_60978_(0.3F).m_60955_().m_60918_(SoundType.GLASS)));
    public static final Block f_50060_ = register("lapis_block", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50062_ = register("sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50064_ = register("cut_sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft grass and fern are TallGrassBlock, dead bush is DeadBushBlock and seagrass is
     * SeagrassBlock; here all four are plain BushBlock.
     */
    public static final Block f_50034_ = register("grass", new BushBlock(plant()));
    public static final Block f_50035_ = register("fern", new BushBlock(plant()));
    public static final Block f_50036_ = register("dead_bush", new BushBlock(plant()));
    public static final Block f_50037_ = register("seagrass", new BushBlock(plant()));
    public static final Block f_50038_ = register("tall_seagrass", new TallSeagrassBlock(plant()));
    public static final Block f_50041_ = register("white_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50096_ = register("magenta_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50097_ = register("light_blue_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50098_ = register("yellow_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50101_ = register("gray_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50103_ = register("cyan_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50104_ = register("purple_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50105_ = register("blue_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50108_ = register("red_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    public static final Block f_50109_ = register("black_wool", new Block(props().m_60978_(0.8F).m_60918_(SoundType.WOOL)));
    /**
     * Minecraft's flowers are FlowerBlock, or WitherRoseBlock for the wither rose, each with a
     * suspicious stew effect; here they are plain BushBlock.
     */
    public static final Block f_50111_ = register("dandelion", new BushBlock(plant()));
    public static final Block f_50112_ = register("poppy", new BushBlock(plant()));
    public static final Block f_50113_ = register("blue_orchid", new BushBlock(plant()));
    public static final Block f_50114_ = register("allium", new BushBlock(plant()));
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(plant()));
    public static final Block f_50116_ = register("red_tulip", new BushBlock(plant()));
    public static final Block f_50118_ = register("white_tulip", new BushBlock(plant()));
    public static final Block f_50119_ = register("pink_tulip", new BushBlock(plant()));
    public static final Block f_50120_ = register("oxeye_daisy", new BushBlock(plant()));
    public static final Block f_50121_ = register("cornflower", new BushBlock(plant()));
    public static final Block f_50070_ = register("wither_rose", new BushBlock(plant()));
    public static final Block f_50071_ = register("lily_of_the_valley", new BushBlock(plant()));
    public static final Block f_50074_ = register("gold_block", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_50075_ = register("iron_block", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(props().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50081_ = register("torch", new TorchBlock(props().m_60910_().m_60966_().m_60918_(SoundType.WOOD).m_60953_(s -> 14)));
    /**
     * Fire and soul fire are plain blocks here, without the spreading and burning of Minecraft's
     * FireBlock and SoulFireBlock.
     */
    public static final Block f_50083_ = register("fire", new Block(props().m_60910_().m_60966_().m_222994_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(props().m_60910_().m_60966_().m_222994_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50087_ = register("chest", new ChestBlock(props().m_60978_(2.5F).m_60918_(SoundType.WOOD)));
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(props().m_60978_(3.5F)));
    /**
     * In Minecraft a DoorBlock also takes a BlockSetType, which sets its sounds and who can open
     * it; no BlockSetType is given here.
     */
    public static final Block f_50154_ = register("oak_door", new DoorBlock(props().m_60978_(3.0F).m_60955_().m_60918_(SoundType.WOOD)));
    public static final Block f_50155_ = register("ladder", new LadderBlock(props().m_60978_(0.4F).m_60955_().m_60918_(SoundType.WOOD)));
    public static final Block f_50127_ = register("snow_block", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * This is a plain Block with stone's values here, unlike Minecraft's CactusBlock, which grows
     * and hurts whatever touches it.
     */
    public static final Block f_50128_ = register("cactus", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50129_ = register("clay", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    /**
     * Every fence here, this one and those further down, is a plain block; Minecraft's FenceBlock
     * adds the properties for side connections.
     */
    public static final Block f_50132_ = register("oak_fence", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50134_ = register("netherrack", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft soul sand is a SoulSandBlock; here it is a plain block.
     */
    public static final Block f_50135_ = register("soul_sand", new Block(props().m_60978_(0.5F).m_60918_(SoundType.SAND)));
    public static final Block f_50136_ = register("soul_soil", new Block(props().m_60978_(0.5F).m_60918_(SoundType.SAND)));
    public static final Block f_50137_ = register("basalt", new RotatedPillarBlock(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50138_ = register("polished_basalt", new RotatedPillarBlock(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50148_ = register("orange_stained_glass", new Block(props().m_60978_(0.3F).m_60955_().m_60918_(SoundType.GLASS)));
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(props().m_60978_(0.3F).m_60955_().m_60918_(SoundType.GLASS)));
    public static final Block f_50222_ = register("stone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft iron bars and glass pane are IronBarsBlock and chain is a ChainBlock; here all
     * three are plain blocks, without those classes' connection or axis properties.
     */
    public static final Block f_50183_ = register("iron_bars", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_50184_ = register("chain", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_50185_ = register("glass_pane", new Block(props().m_60978_(0.3F).m_60955_().m_60918_(SoundType.GLASS)));
    /**
     * In Minecraft vine is a VineBlock with a property for each face; here it is a plain
     * BushBlock.
     */
    public static final Block f_50191_ = register("vine", new BushBlock(plant()));
    /**
     * Minecraft's StairBlock is also given the state of a base block, which every stair call here
     * leaves out.
     */
    public static final Block f_50193_ = register("brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50197_ = register("nether_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50233_ = register("nether_brick_fence", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * Walls here are plain blocks, unlike Minecraft's WallBlock with its side and post properties.
     */
    public static final Block f_50236_ = register("stone_brick_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50237_ = register("red_nether_brick_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50238_ = register("andesite_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft the cauldron is a CauldronBlock; here it is a plain block.
     */
    public static final Block f_50256_ = register("cauldron", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_50259_ = register("end_stone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50284_ = register("quartz_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50287_ = register("white_terracotta", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50296_ = register("cyan_terracotta", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50298_ = register("blue_terracotta", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50301_ = register("red_terracotta", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50310_ = register("skeleton_skull", new SkullBlock(props().m_60978_(1.0F)));
    /**
     * Minecraft makes the wither skeleton skull a WitherSkullBlock; here it is a SkullBlock, the
     * same as the skeleton skull.
     */
    public static final Block f_50312_ = register("wither_skeleton_skull", new SkullBlock(props().m_60978_(1.0F)));
    public static final Block f_50335_ = register("hay_block", new RotatedPillarBlock(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50350_ = register("red_carpet", new CarpetBlock(props().m_60978_(0.1F).m_60918_(SoundType.WOOL)));
    public static final Block f_50353_ = register("coal_block", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50355_ = register("sunflower", new DoublePlantBlock(plant()));
    public static final Block f_50357_ = register("rose_bush", new DoublePlantBlock(plant()));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(plant()));
    public static final Block f_50375_ = register("barrier", new Block(props().m_60913_(-1.0F, 3600000.8F).m_222994_().m_60955_()));
    public static final Block f_50377_ = register("prismarine", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50379_ = register("dark_prismarine", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50384_ = register("prismarine_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50385_ = register("prismarine_brick_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50386_ = register("sea_lantern", new Block(props().m_60978_(0.3F).m_60918_(SoundType.GLASS).m_60953_(s -> 15)));
    public static final Block f_50392_ = register("red_wall_banner", new WallBannerBlock(DyeColor.RED, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50394_ = register("red_sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50399_ = register("smooth_red_sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50403_ = register("spruce_fence", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50411_ = register("oak_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50412_ = register("spruce_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50413_ = register("quartz_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50421_ = register("stone_brick_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50426_ = register("nether_brick_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50429_ = register("black_banner", new BannerBlock(DyeColor.BLACK, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50431_ = register("orange_wall_banner", new WallBannerBlock(DyeColor.ORANGE, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50432_ = register("magenta_wall_banner", new WallBannerBlock(DyeColor.MAGENTA, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50433_ = register("light_blue_wall_banner", new WallBannerBlock(DyeColor.LIGHT_BLUE, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50434_ = register("yellow_wall_banner", new WallBannerBlock(DyeColor.YELLOW, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
    public static final Block f_50441_ = register("smooth_stone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50443_ = register("smooth_sandstone_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    /**
     * In Minecraft the magma block is a MagmaBlock, which hurts whatever stands on it; here it is
     * a plain block.
     */
    public static final Block f_50450_ = register("magma_block", new Block(props().m_60978_(0.3F).m_60918_(SoundType.GLASS).m_60953_(s -> 15)));
    public static final Block f_50451_ = register("nether_wart_block", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50453_ = register("bone_block", new RotatedPillarBlock(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50469_ = register("white_concrete", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50470_ = register("black_concrete", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50472_ = register("smooth_quartz", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft a FenceGateBlock also takes a WoodType; no WoodType is given here.
     */
    public static final Block f_50479_ = register("spruce_fence_gate", new FenceGateBlock(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD)));
    public static final Block f_50483_ = register("dark_oak_fence", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50489_ = register("end_rod", new RodBlock(props().m_60966_().m_60955_().m_60918_(SoundType.WOOD).m_60953_(s -> 14)));
    public static final Block f_50492_ = register("purpur_block", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50501_ = register("oak_wood", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50504_ = register("spruce_wood", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    /**
     * In Minecraft the chorus plant is a ChorusPlantBlock, not a bush.
     */
    public static final Block f_50505_ = register("chorus_plant", new BushBlock(plant()));
    public static final Block f_50584_ = register("dark_prismarine_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50587_ = register("prismarine_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50609_ = register("polished_andesite_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(props().m_60978_(2.5F).m_60918_(SoundType.WOOD)));
    public static final Block f_50624_ = register("smithing_table", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50636_ = register("sandstone_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50640_ = register("red_nether_brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50648_ = register("stone_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50650_ = register("mossy_stone_brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50655_ = register("stone_brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50656_ = register("nether_brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50681_ = register("lantern", new LanternBlock(props().m_60978_(3.5F).m_60918_(SoundType.METAL).m_60955_().m_60953_(s -> 15)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(props().m_60978_(3.5F).m_60918_(SoundType.METAL).m_60955_().m_60953_(s -> 15)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_60955_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_60955_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
    /**
     * In Minecraft the sweet berry bush is a SweetBerryBushBlock with an age property; here it is
     * a plain BushBlock.
     */
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(plant()));
    public static final Block f_50692_ = register("warped_stem", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50701_ = register("shroomlight", new Block(props().m_60978_(0.3F).m_60918_(SoundType.GLASS).m_60953_(s -> 15)));
    public static final Block f_50706_ = register("crimson_stem", new RotatedPillarBlock(props().m_60978_(2.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50708_ = register("crimson_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50711_ = register("crimson_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50712_ = register("warped_planks", new Block(props().m_60913_(2.0F, 3.0F).m_60918_(SoundType.WOOD).m_284180_(MapColor.WOOD)));
    public static final Block f_50714_ = register("quartz_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(props().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50730_ = register("blackstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50734_ = register("polished_blackstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50738_ = register("polished_blackstone_brick_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50739_ = register("polished_blackstone_brick_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_50740_ = register("polished_blackstone_brick_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152480_ = register("light", new LightBlock(props().m_60913_(-1.0F, 3600000.8F).m_222994_().m_60910_().m_280170_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_152481_ = register("dirt_path", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    public static final Block f_152482_ = register("candle", new CandleBlock(props().m_60978_(0.1F).m_60955_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 : 0)));
    public static final Block f_152490_ = register("blue_candle", new CandleBlock(props().m_60978_(0.1F).m_60955_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 : 0)));
    public static final Block f_152496_ = register("tuff", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152497_ = register("calcite", new Block(props().m_60913_(1.5F, 6.0F)));
    /**
     * In Minecraft powder snow is a PowderSnowBlock and not a plant; here it is a BushBlock with
     * plant properties.
     */
    public static final Block f_152499_ = register("powder_snow", new BushBlock(plant()));
    public static final Block f_152544_ = register("moss_block", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));
    /**
     * In Minecraft cave vines and big dripleaf are CaveVinesBlock and BigDripleafBlock; here both
     * are plain BushBlock.
     */
    public static final Block f_152548_ = register("cave_vines", new BushBlock(plant()));
    public static final Block f_152549_ = register("big_dripleaf", new BushBlock(plant()));
    public static final Block f_152550_ = register("deepslate", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152552_ = register("cobbled_deepslate_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_152553_ = register("cobbled_deepslate_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_152554_ = register("cobbled_deepslate_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152578_ = register("waxed_weathered_cut_copper", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    public static final Block f_152582_ = register("waxed_weathered_cut_copper_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_152587_ = register("deepslate_tile_stairs", new StairBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_152588_ = register("deepslate_tile_slab", new SlabBlock(props().m_60913_(2.0F, 6.0F)));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152592_ = register("deepslate_brick_wall", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_152600_ = register("raw_gold_block", new Block(props().m_60913_(5.0F, 6.0F).m_60918_(SoundType.METAL)));
    /**
     * In Minecraft sculk and sculk catalyst are SculkBlock and SculkCatalystBlock; here both are
     * plain blocks.
     */
    public static final Block f_220855_ = register("sculk", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_220857_ = register("sculk_catalyst", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_220859_ = register("ochre_froglight", new Block(props().m_60978_(0.3F).m_60918_(SoundType.GLASS).m_60953_(s -> 15)));
    /**
     * In Minecraft mud is a MudBlock, moss a MossBlock and dirt path a DirtPathBlock; all three
     * are plain blocks here.
     */
    public static final Block f_220864_ = register("mud", new Block(props().m_60978_(0.5F).m_60918_(SoundType.GRAVEL).m_284180_(MapColor.DIRT)));

    static {
        // Standing banners of every colour, so BannerBlock.m_49014_ answers for each dye.
        for (DyeColor color : DyeColor.values()) {
            if (BannerBlock.m_49014_(color) == null) {
                register(color.m_41065_() + "_banner",
                        new BannerBlock(color, props().m_60978_(1.0F).m_60910_().m_60918_(SoundType.WOOD)));
            }
        }
    }

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static BlockBehaviour.Properties plant() {
        return props().m_60910_().m_60966_().m_60918_(SoundType.GRASS).m_280170_().m_284180_(MapColor.GRASS);
    }

    private static Block register(String name, Block block) {
        return Registry.m_122965_(ForgeRegistry.of(Registries.f_256747_), new ResourceLocation(name), block);
    }
}
