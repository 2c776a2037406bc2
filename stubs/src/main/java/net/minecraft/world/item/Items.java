// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's items that the mod names, registered under their ids in the item registry. */
public class Items {
    public static final Item f_41852_ = register("air", new AirItem(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    /**
     * The game's music discs are record items with rare rarity that play a sound in a jukebox;
     * here every disc is a plain item that only stacks to one.
     */
    public static final Item f_186363_ = register("music_disc_otherside", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_220217_ = register("music_disc_5", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_254737_ = register("sniffer_egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_265918_ = register("netherite_upgrade_smithing_template", new Item(new Item.Properties()));
    public static final Item f_283830_ = register("music_disc_relic", new Item(new Item.Properties().m_41487_(1)));
    /**
     * Poppy, obsidian, end rod, chest and the other blocks listed here are plain items in this
     * stub, so using one places nothing, unlike the game's block items.
     */
    public static final Item f_41948_ = register("poppy", new Item(new Item.Properties()));
    public static final Item f_41999_ = register("obsidian", new Item(new Item.Properties()));
    public static final Item f_42001_ = register("end_rod", new Item(new Item.Properties()));
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    public static final Item f_42104_ = register("dragon_egg", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42108_ = register("ender_chest", new Item(new Item.Properties()));
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(food(5, 0.6F).m_38767_())));
    public static final Item f_42407_ = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42420_ = register("wooden_sword", new SwordItem(Tiers.WOOD, 3, -2.4F, new Item.Properties()));
    /**
     * The game's stone axe is built with 7.0 damage and -3.2 speed, not the 6.0 and -3.1 it shares
     * here with the iron axe.
     */
    public static final Item f_42428_ = register("stone_axe", new AxeItem(Tiers.STONE, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties()));
    /**
     * The game gives the golden apple rare rarity, which this stub leaves out.
     */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41489_(food(4, 1.2F).m_38762_(new MobEffectInstance(MobEffects.f_19605_, 100, 1), 1.0F).m_38762_(new MobEffectInstance(MobEffects.f_19617_, 2400, 0), 1.0F).m_38765_().m_38767_())));
    /**
     * The game uses its own enchanted golden apple item class, which shows the enchantment glint;
     * this plain item does not.
     */
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41489_(food(4, 1.2F).m_38762_(new MobEffectInstance(MobEffects.f_19605_, 400, 1), 1.0F).m_38762_(new MobEffectInstance(MobEffects.f_19606_, 6000, 0), 1.0F).m_38762_(new MobEffectInstance(MobEffects.f_19607_, 6000, 0), 1.0F).m_38762_(new MobEffectInstance(MobEffects.f_19617_, 2400, 3), 1.0F).m_38765_().m_38767_())));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42480_ = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42484_ = register("flint", new Item(new Item.Properties()));
    /**
     * The game marks cooked porkchop, beef, chicken, mutton and rabbit and rotten flesh as meat in
     * their food values; this builder never sets that flag.
     */
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties().m_41489_(food(8, 0.8F).m_38767_())));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    /**
     * The game throws eggs and ender pearls on use, and also bottles o' enchanting, fire charges
     * and splash potions; these plain items do nothing when used.
     */
    public static final Item f_42521_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties().m_41489_(food(5, 0.6F).m_38767_())));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties().m_41489_(food(8, 0.8F).m_38767_())));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties().m_41489_(food(6, 0.6F).m_38767_())));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties().m_41489_(food(4, 0.1F).m_38762_(new MobEffectInstance(MobEffects.f_19612_, 600, 0), 0.8F).m_38767_())));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("blaze_powder", new Item(new Item.Properties()));
    /**
     * The game gives the heart of the sea uncommon rarity, which is missing here.
     */
    public static final Item f_42606_ = register("heart_of_the_sea", new Item(new Item.Properties()));
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42651_ = register("iron_horse_armor", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties().m_41489_(food(6, 0.8F).m_38767_())));
    public static final Item f_42660_ = register("white_banner", new BannerItem(DyeColor.WHITE, new Item.Properties().m_41487_(16)));
    public static final Item f_42661_ = register("orange_banner", new BannerItem(DyeColor.ORANGE, new Item.Properties().m_41487_(16)));
    public static final Item f_42662_ = register("magenta_banner", new BannerItem(DyeColor.MAGENTA, new Item.Properties().m_41487_(16)));
    public static final Item f_42663_ = register("light_blue_banner", new BannerItem(DyeColor.LIGHT_BLUE, new Item.Properties().m_41487_(16)));
    public static final Item f_42664_ = register("yellow_banner", new BannerItem(DyeColor.YELLOW, new Item.Properties().m_41487_(16)));
    public static final Item f_42665_ = register("lime_banner", new BannerItem(DyeColor.LIME, new Item.Properties().m_41487_(16)));
    public static final Item f_42666_ = register("pink_banner", new BannerItem(DyeColor.PINK, new Item.Properties().m_41487_(16)));
    public static final Item f_42667_ = register("gray_banner", new BannerItem(DyeColor.GRAY, new Item.Properties().m_41487_(16)));
    public static final Item f_42668_ = register("light_gray_banner", new BannerItem(DyeColor.LIGHT_GRAY, new Item.Properties().m_41487_(16)));
    public static final Item f_42669_ = register("cyan_banner", new BannerItem(DyeColor.CYAN, new Item.Properties().m_41487_(16)));
    public static final Item f_42670_ = register("purple_banner", new BannerItem(DyeColor.PURPLE, new Item.Properties().m_41487_(16)));
    public static final Item f_42671_ = register("blue_banner", new BannerItem(DyeColor.BLUE, new Item.Properties().m_41487_(16)));
    public static final Item f_42672_ = register("brown_banner", new BannerItem(DyeColor.BROWN, new Item.Properties().m_41487_(16)));
    public static final Item f_42673_ = register("green_banner", new BannerItem(DyeColor.GREEN, new Item.Properties().m_41487_(16)));
    public static final Item f_42677_ = register("golden_carrot", new Item(new Item.Properties().m_41489_(food(6, 1.2F).m_38767_())));
    public static final Item f_42679_ = register("dragon_head", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties().m_41489_(food(5, 0.6F).m_38767_())));
    public static final Item f_42701_ = register("music_disc_13", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42702_ = register("music_disc_cat", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42703_ = register("music_disc_blocks", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42704_ = register("music_disc_chirp", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42705_ = register("music_disc_far", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42706_ = register("music_disc_mall", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42707_ = register("music_disc_mellohi", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42708_ = register("music_disc_stal", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42709_ = register("music_disc_strad", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42710_ = register("music_disc_ward", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42711_ = register("music_disc_11", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42712_ = register("music_disc_wait", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41487_(1).m_41503_(465)));
    public static final Item f_42727_ = register("red_banner", new BannerItem(DyeColor.RED, new Item.Properties().m_41487_(16)));
    public static final Item f_42728_ = register("black_banner", new BannerItem(DyeColor.BLACK, new Item.Properties().m_41487_(16)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties()));
    public static final Item f_42737_ = register("spectral_arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    /**
     * The game's elytra is its own item class with 432 durability and uncommon rarity; this one
     * only limits the stack to one.
     */
    public static final Item f_42741_ = register("elytra", new Item(new Item.Properties().m_41487_(1)));
    /**
     * The game gives the totem of undying uncommon rarity, which this stub does not set.
     */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42752_ = register("music_disc_pigstep", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    public static final Item f_42779_ = register("soul_lantern", new Item(new Item.Properties()));
    public static final Item f_42792_ = register("netherite_scrap", new Item(new Item.Properties()));

    /** Vanilla's food values: hunger filled and saturation modifier. */
    private static FoodProperties.Builder food(int nutrition, float saturation) {
        return new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation);
    }

    private static Item register(String name, Item item) {
        return Registry.m_122965_(ForgeRegistry.of(Registries.f_256913_), new ResourceLocation(name), item);
    }
}
