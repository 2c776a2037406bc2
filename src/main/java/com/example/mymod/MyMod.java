/*
 * Registers the mod's content with Forge. Static fields create deferred registers for items,
 * creative tabs, mob effects and sound events, and queue each entry on them. Static initialisers
 * run in textual order when the class loads, so each DeferredRegister exists before the fields
 * that register into it. The constructor attaches these registers, plus registers owned by helper
 * classes, to the mod event bus, and also registers configs and network messages. The setup
 * listener does the remaining wiring during common setup, after the registry events have fired.
 * The RegistryObject fields are empty handles until that registration runs, and other code reads
 * them through get().
 */
package com.example.mymod;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.LilithTelescope.LilithTelescope;
import com.example.mymod.LootToken.LootToken;
import com.example.mymod.MirrorShield.MirrorShield;
import com.example.mymod.Ochokochi.ochokochi;
import com.example.mymod.Paladin.Paladin;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.Silence.SilenceShieldItem;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.VoidWalker.VoidWalker;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.adventurer.armor.BerserkerHelmet;
import com.example.mymod.adventurer.armor.CatKingBoots;
import com.example.mymod.adventurer.armor.EagleEyeHelmet;
import com.example.mymod.adventurer.armor.GiantButcherChestplate;
import com.example.mymod.adventurer.armor.InterChestplate;
import com.example.mymod.adventurer.armor.LavaWalkerBoots;
import com.example.mymod.adventurer.armor.LazingLeggings;
import com.example.mymod.adventurer.armor.MamasDryFoodBag;
import com.example.mymod.adventurer.armor.PathfinderHelmet;
import com.example.mymod.adventurer.armor.SandWyrmBoots;
import com.example.mymod.adventurer.armor.StaggeringLeggings;
import com.example.mymod.adventurer.armor.SteadyStepLeggings;
import com.example.mymod.adventurer.armor.StrongSailorHelmet;
import com.example.mymod.adventurer.armor.TravelerBoots;
import com.example.mymod.adventurer.armor.UnyieldingChestplate;
import com.example.mymod.adventurer.armor.ZhouShurenLeggings;
import com.example.mymod.adventurer.item.LostRuneTablet;
import com.example.mymod.adventurer.shield.IronPlateShield;
import com.example.mymod.adventurer.weapon.ArmorBreakerAxe;
import com.example.mymod.adventurer.weapon.IncendiaryAxe;
import com.example.mymod.adventurer.weapon.SoulDrainSword;
import com.example.mymod.appearance.AppearanceConfig;
import com.example.mymod.appearance.MyriadStoneItem;
import com.example.mymod.armor.StarlightBoots;
import com.example.mymod.armor.StarlightChestplate;
import com.example.mymod.armor.StarlightCrown;
import com.example.mymod.armor.StarlightLeggings;
import com.example.mymod.baoshi.BaoshiChestplate;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.charm.GuardianCharm;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.client.ModOptionsScreen;
import com.example.mymod.cloak.PhantomCloak;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.doria.DoriaConsecrationItem;
import com.example.mymod.doria.DoriaContent;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.SorachThroatItem;
import com.example.mymod.dragontongue.remains.RemainsArmorItem;
import com.example.mymod.effect.HuguanGuiCeEffect;
import com.example.mymod.effect.JinjunShuWeiEffect;
import com.example.mymod.effect.LightBlessingCurse;
import com.example.mymod.effect.MarkOfGanelon;
import com.example.mymod.effect.YueshenJiSiEffect;
import com.example.mymod.gentleman.GentlemanInvitationItem;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.reward.GentlemanMedalItem;
import com.example.mymod.glaive.GlaiveItem;
import com.example.mymod.guanlan.GuanlanItem;
import com.example.mymod.kingarmor.KingsBoots;
import com.example.mymod.kingarmor.KingsChestplate;
import com.example.mymod.kingarmor.KingsCrown;
import com.example.mymod.kingarmor.KingsLeggings;
import com.example.mymod.kingarmor.boss.BrokenEmberWarBannerItem;
import com.example.mymod.kingarmor.boss.BrokenKingCrownItem;
import com.example.mymod.kingarmor.boss.EmberThroneSealItem;
import com.example.mymod.kingarmor.boss.EmberThroneUnlockItem;
import com.example.mymod.kingarmor.boss.EmberWarBannerItem;
import com.example.mymod.kingarmor.boss.LegionVictoryBannerItem;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.RoyalSpearPinEffect;
import com.example.mymod.kingarmor.iron_guard.KingdomIronGuardArmorItem;
import com.example.mymod.kingarmor.relic.BlazingSunAxe;
import com.example.mymod.kingarmor.relic.MoonRiteBlade;
import com.example.mymod.kingarmor.relic.OldKingdomRelicItem;
import com.example.mymod.kingarmor.relic.SpiritFoxBow;
import com.example.mymod.kingarmor.standard.ArmyStandardItem;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.piano.DawnHymnItem;
import com.example.mymod.piano.PianoSheetItem;
import com.example.mymod.piano.PianoSheetLootModifier;
import com.example.mymod.piano.PianoSounds;
import com.example.mymod.settingsun.SettingSunItem;
import com.example.mymod.shield.TimeShieldItem;
import com.example.mymod.siegebreaker.SiegebreakerItem;
import com.example.mymod.stasisarmor.StasisBoots;
import com.example.mymod.stasisarmor.StasisChestplate;
import com.example.mymod.stasisarmor.StasisCrown;
import com.example.mymod.stasisarmor.StasisLeggings;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.example.mymod.tianshu.effect.TianshuWoundedEffect;
import com.example.mymod.trident.ThunderTrident;
import com.example.mymod.unsetting.EchoPageItem;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.unsetting.MeteorSpearItem;
import com.example.mymod.unsetting.SiegeSignalItem;
import com.example.mymod.unsetting.StarChartPageItem;
import com.example.mymod.victory.VictoryItem;
import com.example.mymod.yukong.YukongBoots;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The annotation reads MODID, so the loader and every register below use the same namespace
 * string.
 */
@Mod(MyMod.MODID)
public class MyMod {
    /**
     * Namespace for every id made in this class, so an item registered as "codex" becomes
     * fantasyweapons:codex. Changing it renames every item, effect and sound id, and saved worlds
     * refer to items by those ids. The hard-coded "tooltip.fantasyweapons..." keys further down
     * would also no longer share the namespace.
     */
    public static final String MODID = "fantasyweapons";

    /**
     * Private, so only this class can add to it. The creative tab below lists exactly the entries
     * of this register, so each item added here shows up in the tab and no item from any other
     * register does. It must be declared before the item fields, because their initialisers call
     * ITEMS.register and would hit a null field if it came later.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    /**
     * Key for the vanilla creative tab registry, built by hand from the
     * minecraft:creative_mode_tab location so that TABS can be created against it.
     */
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TABS_KEY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab"));

    /**
     * Separate register that holds this mod's single creative tab. The constructor attaches it to
     * the bus after ITEMS.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(CREATIVE_MODE_TABS_KEY, MODID);


    /**
     * The builder chain runs only when Forge fires registration for tabs. The icon and contents
     * lambdas run later still, when the tab is shown or its contents are built. This delay is what
     * allows the icon supplier to call AVALON_PURIFICATION_MATRIX.get(), even though that field is
     * declared further down and its item does not exist while this class is initialising.
     */
    public static final RegistryObject<CreativeModeTab> MYMOD_TAB = TABS.register("fantasy",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.Fantasy")) // 标签页显示名称
                    .m_257737_(() -> new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get())) // 标签页图标
                    .m_257501_((params, output) -> {
                        // 遍历所有已注册的物品，添加到标签页
                        ITEMS.getEntries().forEach(item -> {
                            // Adds the default stack of each item. The get() call is valid here
                            // because contents are generated only after item registration has
                            // completed.
                            output.m_246326_(item.get());
                        });
                    })
                    .m_257652_()
    );
    /**
     * Most inline entries follow this pattern: a constructor that takes one Item.Properties chain
     * with 1 passed to m_41487_, a Rarity, and an m_41486_ call. The registered id string, not the
     * field name, is what the game stores.
     */
    public static final RegistryObject<Item> CODEX = ITEMS.register("codex", () ->
            new CodexItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> ARMY_STANDARD = ITEMS.register("army_standard", () ->
            new ArmyStandardItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> EMBER_WAR_BANNER = ITEMS.register("ember_war_banner", () ->
            new EmberWarBannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * Same chain as the banners around it, except that it uses Rarity.RARE instead of EPIC.
     */
    public static final RegistryObject<Item> GENTLEMAN_INVITATION = ITEMS.register("gentleman_invitation", () ->
            new GentlemanInvitationItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_()));
    public static final RegistryObject<Item> BROKEN_EMBER_WAR_BANNER = ITEMS.register("broken_ember_war_banner", () ->
            new BrokenEmberWarBannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_()));
    /**
     * Passes 64 to m_41487_, where the neighbouring banner and crown items pass 1.
     */
    public static final RegistryObject<Item> EMBER_THRONE_SEAL = ITEMS.register("ember_throne_seal", () ->
            new EmberThroneSealItem(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> BROKEN_KINGS_CROWN = ITEMS.register("broken_kings_crown", () ->
            new BrokenKingCrownItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * One item class backs all three victory banners, and only the OldKingdomLegionKind argument
     * differs. JINJUN, YUESHEN and HUGUAN are three separate ids that run the same code with a
     * different kind value.
     */
    public static final RegistryObject<Item> JINJUN_VICTORY_BANNER = ITEMS.register("jinjun_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.JINJUN,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> YUESHEN_VICTORY_BANNER = ITEMS.register("yueshen_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.YUESHEN,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> HUGUAN_VICTORY_BANNER = ITEMS.register("huguan_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.HUGUAN,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * EmberThroneUnlockItem is registered twice, once for each UnlockType. The enum value passed
     * here is the only thing that tells the two items apart.
     */
    public static final RegistryObject<Item> EMBER_BANNER_APPEARANCE = ITEMS.register("ember_banner_appearance", () ->
            new EmberThroneUnlockItem(EmberThroneUnlockItem.UnlockType.BANNER_APPEARANCE,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> LONE_KING_PROOF = ITEMS.register("lone_king_proof", () ->
            new EmberThroneUnlockItem(EmberThroneUnlockItem.UnlockType.LONE_KING_AURA,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Uses the same three property calls as the entries above, in a different order. Each setter
     * in the chain sets its own field, so the order has no effect on the result.
     */
    public static final RegistryObject<Item> LILITH_TELESCOPE = ITEMS.register("lilith_telescope", () ->
            new LilithTelescope(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    /**
     * Field name and id differ here: Java code uses SUPER_LIGHT, while the registry and saved
     * worlds use super_light_bow.
     */
    public static final RegistryObject<Item> SUPER_LIGHT = ITEMS.register("super_light_bow", () ->
            new SuperLightBowItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * The field is CELESTIA_DOWNFALL and the id is celestial_downfall_bow; references in code must
     * use the field name exactly as written.
     */
    public static final RegistryObject<Item> CELESTIA_DOWNFALL = ITEMS.register("celestial_downfall_bow", () ->
            new CelestialDownfallBowItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    public static final RegistryObject<Item> GOLDEN_RUSH = ITEMS.register("golden_rush", () ->
            new GoldenRushItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * Unlike the constructors that take only properties, VictoryItem also takes a tier, an int and
     * a float before the properties. TIANSHU_EDICT_SWORD below has the same shape, with
     * Tiers.NETHERITE, 2 and -2.4f.
     */
    public static final RegistryObject<Item> VICTORY = ITEMS.register("victory", () ->
            new VictoryItem(Tiers.NETHERITE, 1, -3.2f, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    public static final RegistryObject<Item> TIANSHU_EDICT_SWORD = ITEMS.register("tianshu_edict_sword", () ->
            new TianshuEdictSwordItem(Tiers.NETHERITE, 2, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * Suppliers written as method references call a no-argument constructor, so those classes
     * choose their own properties. Nothing in this file sets their rarity or stack size.
     */
    public static final RegistryObject<Item> GUANLAN = ITEMS.register("guanlan", GuanlanItem::new);
    public static final RegistryObject<Item> GENTLEMAN_MEDAL = ITEMS.register("gentleman_medal", () ->
            new GentlemanMedalItem(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> WE_CAN_CHANGE_EVERYTHING = ITEMS.register("we_can_change_everything", ChangeEverythingItem::new);
    public static final RegistryObject<Item> SIEGEBREAKER = ITEMS.register("siegebreaker", SiegebreakerItem::new);
    public static final RegistryObject<Item> UNFALLING_GLAIVE = ITEMS.register("unfalling_glaive", GlaiveItem::new);
    public static final RegistryObject<Item> DAWN_HYMN = ITEMS.register("dawn_hymn", DawnHymnItem::new);
    public static final RegistryObject<Item> PIANO_SHEET = ITEMS.register("piano_sheet", PianoSheetItem::new);
    public static final RegistryObject<Item> SORACH_THROAT = ITEMS.register("sorach_throat", SorachThroatItem::new);
    /**
     * One RemainsArmorItem class backs all four Sorach pieces. Each piece is created with a
     * different ArmorItem.Type slot, in the order helmet, chestplate, leggings, boots.
     */
    public static final RegistryObject<Item> SORACH_HORN_CROWN = ITEMS.register("sorach_horn_crown", () -> new RemainsArmorItem(ArmorItem.Type.HELMET));
    public static final RegistryObject<Item> SORACH_BREAST_SCALES = ITEMS.register("sorach_breast_scales", () -> new RemainsArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final RegistryObject<Item> SORACH_SPINE = ITEMS.register("sorach_spine", () -> new RemainsArmorItem(ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> SORACH_TALONS = ITEMS.register("sorach_talons", () -> new RemainsArmorItem(ArmorItem.Type.BOOTS));
    public static final RegistryObject<Item> SETTING_SUN = ITEMS.register("setting_sun", SettingSunItem::new);
    public static final RegistryObject<Item> BAOSHI_BODY = ITEMS.register("baoshi_body", BaoshiChestplate::new);
    public static final RegistryObject<Item> DORIAS_CONSECRATION = ITEMS.register("dorias_consecration", () ->
            new DoriaConsecrationItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> YUKONG_BOOTS = ITEMS.register("yukong_boots", YukongBoots::new);
    /**
     * Uses Rarity.RARE and passes 64 to m_41487_, unlike the single-count items around it.
     */
    public static final RegistryObject<Item> MYRIAD_STONE = ITEMS.register("myriad_stone", () ->
            new MyriadStoneItem(new Item.Properties().m_41497_(Rarity.RARE).m_41487_(64).m_41486_()));
    public static final RegistryObject<Item> TIME_SHIELD = ITEMS.register("time_shield", TimeShieldItem::new);
    public static final RegistryObject<Item> THE_SILENCE = ITEMS.register("the_silence", () -> new SilenceShieldItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MIRROR_SHIELD = ITEMS.register("mirror_shield", () -> new MirrorShield(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> PHANTOM_CLOAK = ITEMS.register("phantom_cloak", () -> new PhantomCloak(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));
    /**
     * Its chain has no m_41487_ call, unlike the entries around it, and the constructor takes
     * Tiers.DIAMOND, 6 and -3.1f ahead of the properties.
     */
    public static final RegistryObject<Item> Ochokochi = ITEMS.register("ochokochi", () ->
            new ochokochi(Tiers.DIAMOND, 6, -3.1f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<Item> GUARDIAN_CHARM = ITEMS.register("guardian_charm", () ->
            new GuardianCharm(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    public static final RegistryObject<Item> THUNDER_TRIDENT = ITEMS.register("thunder_trident", () ->
            new ThunderTrident(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    public static final RegistryObject<Item> YING_JIE = ITEMS.register("ying_jie", () ->
            new YingJie(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * This is the item the creative tab uses as its icon, so removing or renaming this field
     * breaks the tab builder above. The class is referenced by its full package name, and its
     * chain has no m_41486_ call.
     */
    public static final RegistryObject<Item> AVALON_PURIFICATION_MATRIX = ITEMS.register("avalon_purification_matrix", () ->
            new com.example.mymod.Avalon.AvalonPurificationMatrix(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1)));

    /**
     * Like the matrix above, the chain sets only rarity and m_41487_(1).
     */
    public static final RegistryObject<Item> PALADIN = ITEMS.register("paladin", () ->
            new Paladin(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1)));
    public static final RegistryObject<Item> VOID_WALKER = ITEMS.register("void_walker", () ->
            new VoidWalker(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));
    /**
     * The only property call is m_41487_(64), so no rarity is set here.
     */
    public static final RegistryObject<Item> LOOT_TOKEN = ITEMS.register("loot_token", () -> new LootToken(new Item.Properties().m_41487_(64)));
    /**
     * CustomSword takes Tiers.WOOD, 3 and -2.4f. REBIRTH_SWORD below takes Tiers.IRON, 1 and
     * -2.4f. Neither chain calls m_41487_.
     */
    public static final RegistryObject<Item> CUSTOM_SWORD = ITEMS.register("custom_sword", () ->
            new com.example.mymod.sword.CustomSword(Tiers.WOOD, 3, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> REBIRTH_SWORD = ITEMS.register("rebirth_sword", () ->
            new RebirthSword(Tiers.IRON, 1, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * The four starlight pieces are each built through a no-argument constructor. The id follows
     * the slot name, with "crown" in the helmet slot.
     */
    public static final RegistryObject<Item> STARLIGHT_CROWN = ITEMS.register("starlight_crown", StarlightCrown::new);
    public static final RegistryObject<Item> STARLIGHT_CHESTPLATE = ITEMS.register("starlight_chestplate", StarlightChestplate::new);
    public static final RegistryObject<Item> STARLIGHT_LEGGINGS = ITEMS.register("starlight_leggings", StarlightLeggings::new);
    public static final RegistryObject<Item> STARLIGHT_BOOTS = ITEMS.register("starlight_boots", StarlightBoots::new);

    /**
     * The kings set is registered with the same four-slot naming as the starlight and stasis sets.
     */
    public static final RegistryObject<Item> KINGS_CROWN = ITEMS.register("kings_crown", KingsCrown::new);
    public static final RegistryObject<Item> KINGS_CHESTPLATE = ITEMS.register("kings_chestplate", KingsChestplate::new);
    public static final RegistryObject<Item> KINGS_LEGGINGS = ITEMS.register("kings_leggings", KingsLeggings::new);
    public static final RegistryObject<Item> KINGS_BOOTS = ITEMS.register("kings_boots", KingsBoots::new);

    /**
     * The field is CORONATION_STAR_CHART and the id matches it, but the backing class is
     * StarChartPageItem.
     */
    public static final RegistryObject<Item> CORONATION_STAR_CHART = ITEMS.register("coronation_star_chart", StarChartPageItem::new);
    public static final RegistryObject<Item> ECHO_PAGE = ITEMS.register("echo_page", EchoPageItem::new);
    public static final RegistryObject<Item> METEOR_SPEAR = ITEMS.register("meteor_spear", MeteorSpearItem::new);
    public static final RegistryObject<Item> SIEGE_SIGNAL = ITEMS.register("siege_signal", SiegeSignalItem::new);
    public static final RegistryObject<Item> ITHEL_LAMP = ITEMS.register("ithel_lamp", IthelLampItem::new);

    /**
     * These relic weapons call m_41503_ where most items call m_41487_. The axe and the blade pass
     * 1561, and the bow passes 650.
     */
    public static final RegistryObject<Item> BLAZING_SUN = ITEMS.register("blazing_sun", () ->
            new BlazingSunAxe(new Item.Properties().m_41503_(1561).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> MOON_RITE = ITEMS.register("moon_rite", () ->
            new MoonRiteBlade(new Item.Properties().m_41503_(1561).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> SPIRIT_FOX = ITEMS.register("spirit_fox", () ->
            new SpiritFoxBow(new Item.Properties().m_41503_(650).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The same OldKingdomRelicItem class serves both the coin and the steel plate. The second
     * argument is a translation key written out with the fantasyweapons namespace instead of being
     * built from MODID, so it must be edited by hand if MODID changes.
     */
    public static final RegistryObject<Item> OLD_KINGDOM_COIN = ITEMS.register("old_kingdom_coin", () ->
            new OldKingdomRelicItem(new Item.Properties().m_41487_(64), "tooltip.fantasyweapons.old_kingdom_coin"));
    public static final RegistryObject<Item> KINGDOM_TEMPERED_STEEL_PLATE = ITEMS.register("kingdom_tempered_steel_plate", () ->
            new OldKingdomRelicItem(new Item.Properties().m_41487_(64), "tooltip.fantasyweapons.kingdom_tempered_steel_plate"));
    /**
     * The iron guard set uses one class with one ArmorItem.Type per slot, and a bare
     * Item.Properties with no chained calls.
     */
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_HELMET = ITEMS.register("kingdom_iron_guard_helmet", () ->
            new KingdomIronGuardArmorItem(ArmorItem.Type.HELMET, new Item.Properties()));
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_CHESTPLATE = ITEMS.register("kingdom_iron_guard_chestplate", () ->
            new KingdomIronGuardArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_LEGGINGS = ITEMS.register("kingdom_iron_guard_leggings", () ->
            new KingdomIronGuardArmorItem(ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_BOOTS = ITEMS.register("kingdom_iron_guard_boots", () ->
            new KingdomIronGuardArmorItem(ArmorItem.Type.BOOTS, new Item.Properties()));

    public static final RegistryObject<Item> STASIS_CROWN = ITEMS.register("stasis_crown", StasisCrown::new);
    public static final RegistryObject<Item> STASIS_CHESTPLATE = ITEMS.register("stasis_chestplate", StasisChestplate::new);
    /**
     * The field STASIS_LEGGINGSS registers the id stasis_leggings. Other code has to use the field
     * name exactly as written.
     */
    public static final RegistryObject<Item> STASIS_LEGGINGSS = ITEMS.register("stasis_leggings", StasisLeggings::new);
    public static final RegistryObject<Item> STASIS_BOOTS = ITEMS.register("stasis_boots", StasisBoots::new);
    /**
     * From here down to the adventurer items, every entry uses a method reference, so each class
     * supplies its own properties.
     */
    public static final RegistryObject<Item> WATCHER_HELMET = ITEMS.register("watcher_helmet", WatcherHelmet::new);
    public static final RegistryObject<Item> AZURE_COMMAND_CHESTPLATE = ITEMS.register("azure_command_chestplate", AzureCommandChestplate::new);
    public static final RegistryObject<Item> WHITE_ASH = ITEMS.register("white_ash", WhiteAsh::new);
    public static final RegistryObject<Item> DIVINE_BOOTS = ITEMS.register("divine_boots", DivineBoots::new);
    public static final RegistryObject<Item> PATHFINDER_HELMET = ITEMS.register("pathfinder_helmet", PathfinderHelmet::new);
    public static final RegistryObject<Item> EAGLE_EYE_HELMET = ITEMS.register("eagle_eye_helmet", EagleEyeHelmet::new);
    public static final RegistryObject<Item> STRONG_SAILOR_HELMET = ITEMS.register("strong_sailor_helmet", StrongSailorHelmet::new);
    public static final RegistryObject<Item> BERSERKER_HELMET = ITEMS.register("berserker_helmet", BerserkerHelmet::new);
    public static final RegistryObject<Item> LAVA_WALKER_BOOTS = ITEMS.register("lava_walker_boots", LavaWalkerBoots::new);
    public static final RegistryObject<Item> CAT_KING_BOOTS = ITEMS.register("cat_king_boots", CatKingBoots::new);
    public static final RegistryObject<Item> SAND_WYRM_BOOTS = ITEMS.register("sand_wyrm_boots", SandWyrmBoots::new);
    public static final RegistryObject<Item> STAGGERING_LEGGINGS = ITEMS.register("staggering_leggings", StaggeringLeggings::new);
    public static final RegistryObject<Item> ZHOU_SHUREN_LEGGINGS = ITEMS.register("zhou_shuren_leggings", ZhouShurenLeggings::new);
    public static final RegistryObject<Item> STEADY_STEP_LEGGINGS = ITEMS.register("steady_step_leggings", SteadyStepLeggings::new);
    public static final RegistryObject<Item> GIANT_BUTCHER_CHESTPLATE = ITEMS.register("giant_butcher_chestplate", GiantButcherChestplate::new);
    public static final RegistryObject<Item> INTER_CHESTPLATE = ITEMS.register("inter_chestplate", InterChestplate::new);
    public static final RegistryObject<Item> UNYIELDING_CHESTPLATE = ITEMS.register("unyielding_chestplate", UnyieldingChestplate::new);
    public static final RegistryObject<Item> LAZING_LEGGINGS = ITEMS.register("lazing_leggings", LazingLeggings::new);
    public static final RegistryObject<Item> MAMAS_DRY_FOOD_BAG = ITEMS.register("mamas_dry_food_bag", MamasDryFoodBag::new);
    public static final RegistryObject<Item> TRAVELER_BOOTS = ITEMS.register("traveler_boots", TravelerBoots::new);
    /**
     * INCENDIARY_AXE is the only adventurer item built inline. It takes Tiers.IRON, 6 and -3.1f,
     * calls m_41503_(1250) and uses Rarity.RARE, with no m_41487_ or m_41486_ call.
     */
    public static final RegistryObject<Item> INCENDIARY_AXE = ITEMS.register("incendiary_axe", () -> new IncendiaryAxe(Tiers.IRON, 6, -3.1f, new Item.Properties().m_41503_(1250).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> SOUL_DRAIN_SWORD = ITEMS.register("soul_drain_sword", SoulDrainSword::new);
    public static final RegistryObject<Item> ARMOR_BREAKER_AXE = ITEMS.register("armor_breaker_axe", ArmorBreakerAxe::new);
    public static final RegistryObject<Item> IRON_PLATE_SHIELD = ITEMS.register("iron_plate_shield", IronPlateShield::new);
    public static final RegistryObject<Item> LOST_RUNE_TABLET = ITEMS.register("lost_rune_tablet", LostRuneTablet::new);

    /**
     * Register for mob effects. It must be declared before the effect fields below, for the same
     * initialisation-order reason as ITEMS. Entries become ids such as
     * fantasyweapons:royal_spear_pin.
     */
    public static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MODID);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> ROYAL_SPEAR_PIN = EFFECTS.register("royal_spear_pin", RoyalSpearPinEffect::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> LIGHT_BLESSING_CURSE = EFFECTS.register("light_blessing_curse", LightBlessingCurse::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> MARK_OF_GANELON = EFFECTS.register("mark_of_ganelon", MarkOfGanelon::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> TIANSHU_WOUNDED = EFFECTS.register("tianshu_wounded", TianshuWoundedEffect::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> JINJUN_SHU_WEI_EFFECT = EFFECTS.register("jinjun_shu_wei", JinjunShuWeiEffect::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> YUESHEN_JI_SI_EFFECT = EFFECTS.register("yueshen_ji_si", YueshenJiSiEffect::new);
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> HUGUAN_GUI_CE_EFFECT = EFFECTS.register("huguan_gui_ce", HuguanGuiCeEffect::new);

    /**
     * Register for the sound events declared directly in this class. Other groups of sounds live
     * in their own classes and are attached to the bus in the constructor.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MODID);

    /**
     * Each entry uses the same string twice: once as the registry name, and once as the path of
     * the ResourceLocation passed to m_262824_. Keeping the two identical means the id used to
     * look up the event and the location the event carries are the same name.
     */
    public static final RegistryObject<SoundEvent> GUARD_LEAP_CRY = SOUND_EVENTS.register("guard.leap_cry", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.leap_cry")));

    public static final RegistryObject<SoundEvent> GUARD_RALLY_CRY = SOUND_EVENTS.register("guard.rally_cry", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.rally_cry")));

    public static final RegistryObject<SoundEvent> METEOR_FALL_SOUND = SOUND_EVENTS.register("legion.meteor_fall", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "legion.meteor_fall")));

    public static final RegistryObject<SoundEvent> MOON_RITE_CHARGE_SOUND = SOUND_EVENTS.register("relic.moon_rite_charge", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "relic.moon_rite_charge")));

    public static final RegistryObject<SoundEvent> ASCENDWITH_SOUND = SOUND_EVENTS.register("ascendwith", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "ascendwith")));

    public static final RegistryObject<SoundEvent> GUARD_ATTACK = SOUND_EVENTS.register("guard.attack", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.attack")));

    public static final RegistryObject<SoundEvent> PARRY_SOUND = SOUND_EVENTS.register("parry", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "parry")));

    /**
     * Dots in these names are ordinary path characters. tianshu.l1 and tianshu.l2 are two
     * unrelated ids that only share a prefix.
     */
    public static final RegistryObject<SoundEvent> TIANSHU_L1_SOUND = SOUND_EVENTS.register("tianshu.l1", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.l1")));

    public static final RegistryObject<SoundEvent> TIANSHU_L2_SOUND = SOUND_EVENTS.register("tianshu.l2", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.l2")));

    public static final RegistryObject<SoundEvent> TIANSHU_RIGHT_COMBO_SOUND = SOUND_EVENTS.register("tianshu.right_combo", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.right_combo")));

    public static final RegistryObject<SoundEvent> TIANSHU_FORMATION_START_SOUND = SOUND_EVENTS.register("tianshu.formation_start", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.formation_start")));

    public static final RegistryObject<SoundEvent> TIANSHU_FORMATION_END_SOUND = SOUND_EVENTS.register("tianshu.formation_end", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.formation_end")));

    public static final RegistryObject<SoundEvent> TIANSHU_POST_FORMATION_SOUND = SOUND_EVENTS.register("tianshu.post_formation", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "tianshu.post_formation")));

    /**
     * The six yukong sounds are separate registry entries with no grouping beyond the shared
     * prefix.
     */
    public static final RegistryObject<SoundEvent> YUKONG_CHARGE_SOUND = SOUND_EVENTS.register("yukong.charge", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.charge")));

    public static final RegistryObject<SoundEvent> YUKONG_STEP_SOUND = SOUND_EVENTS.register("yukong.step", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.step")));

    public static final RegistryObject<SoundEvent> YUKONG_RUSH_SOUND = SOUND_EVENTS.register("yukong.rush", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.rush")));

    public static final RegistryObject<SoundEvent> YUKONG_WIND_SOUND = SOUND_EVENTS.register("yukong.wind", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.wind")));

    public static final RegistryObject<SoundEvent> YUKONG_LAND_SOUND = SOUND_EVENTS.register("yukong.land", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.land")));

    public static final RegistryObject<SoundEvent> YUKONG_IMPACT_SOUND = SOUND_EVENTS.register("yukong.impact", () ->
            SoundEvent.m_262824_(new ResourceLocation(MODID, "yukong.impact")));

    /**
     * Forge constructs this once while loading the mod. Anything that must reach the mod event bus
     * has to be attached here, before the registry events fire.
     */
    public MyMod() {
        // SERVER configs are loaded per world on the server and sent to clients that connect.
        ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.SERVER,
                AppearanceConfig.SPEC);
        // The CLIENT config is loaded only on the physical client and is not synced from the
        // server.
        ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.CLIENT,
                ClientPrefs.SPEC);
        // The outer lambda hands over the method reference only when running on the client. This
        // keeps ModOptionsScreen from being loaded on a dedicated server, where client-only
        // classes are absent.
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> ModOptionsScreen::register);

        // Runs unconditionally on both sides, before the bus wiring below, and does not take the
        // mod event bus.
        ModMessages.register();

        // All registers and listeners below go on this mod-specific bus, not the game event bus. A
        // register that is never attached here never receives its registration event, and get() on
        // its RegistryObjects then fails.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // ModEntityTypes and MenuTypeInit have no import, so they come from this class's own
        // package.
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        // These helpers take the bus and attach their own registers. Their entries are not part of
        // the private ITEMS register, so any items they add do not appear in the creative tab
        // built above.
        DoriaContent.register(modEventBus);
        GentlemanSounds.register(modEventBus);
        com.example.mymod.kingarmor.boss.court.CourtSounds.register(modEventBus);
        com.example.mymod.kingarmor.boss.ArenaSounds.register(modEventBus);
        com.example.mymod.kingarmor.boss.EmberThroneSounds.register(modEventBus);
        com.example.mymod.sword.CelestialRiftSounds.register(modEventBus);
        com.example.mymod.Divine.colossus.ColossusSounds.register(modEventBus);
        com.example.mymod.RebirthSword.RebirthSounds.register(modEventBus);
        com.example.mymod.siegebreaker.SiegebreakerSounds.register(modEventBus);
        DragonSounds.register(modEventBus);
        PianoSounds.register(modEventBus);
        // The loot modifier class is wired in the same way as the sound helpers: it receives the
        // bus and attaches itself.
        PianoSheetLootModifier.register(modEventBus);
        com.example.mymod.prototype.usurper.UsurperSounds.register(modEventBus);
        // Attaching ITEMS is what makes Forge run every item supplier declared above when item
        // registration fires. Until then, each item RegistryObject is empty.
        ITEMS.register(modEventBus);
        // Fetches the mod bus again instead of reusing modEventBus. Both expressions return the
        // same bus.
        SOUND_EVENTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // The tab's contents lambda reads ITEMS only when the tab is populated, so both registers
        // only need to be attached here for the tab to list every item.
        TABS.register(modEventBus);
        EFFECTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Menu types are attached to the same mod bus as everything above.
        MenuTypeInit.register(modEventBus);
        // setup is added last. It runs during common setup, after the registry events for
        // everything attached above have fired.
        modEventBus.addListener(this::setup);
    }

    /**
     * Runs once per side during common setup. Forge may run the common-setup handlers of different
     * mods in parallel. The queued work runs later on the main thread, while the two direct calls
     * below run on whatever thread invoked this handler.
     */
    private void setup(final FMLCommonSetupEvent event) {
        // GentlemanManager.register is deferred with enqueueWork so it runs on the main thread
        // after the parallel phase.
        event.enqueueWork(GentlemanManager::register);
        // Registers a named execution condition: the id fantasyweapons:rebirth paired with
        // RebirthHandler::qualifiesExecution as its predicate, handed to ExecutionDamageTraits.
        // The id is built from MODID, unlike the hard-coded tooltip keys above.
        com.example.mymod.combat.ExecutionDamageTraits.registerConditionalExecution(
                new net.minecraft.resources.ResourceLocation(MODID, "rebirth"),
                RebirthHandler::qualifiesExecution);
        // Hands the single shared StarlightArmorCountTrigger instance to CriteriaTriggers. Unlike
        // GentlemanManager.register, this call is not wrapped in enqueueWork.
        net.minecraft.advancements.CriteriaTriggers.m_10595_(StarlightArmorCountTrigger.INSTANCE);
    }

    private void doClientStuff(final net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
    }
}
