/*
 * Drives an unattended screenshot run of the codex tome, switched on by the FW_CODEX_PREVIEW
 * environment variable, which names the output directory. On the first title-screen init,
 * onScreenInit either opens PreviewScreen at once or creates a throwaway creative world and lets
 * onClientTick open the screen once the player and level exist. PreviewScreen builds a list of
 * Shot records in its constructor. It then walks that list one shot at a time: rebuild the tome,
 * run its timed actions, wait the shot's tick count, render one frame and save it as a PNG. After
 * the last shot, finish either quits directly or, in the world run, first leaves the world and
 * deletes it. Static fields carry the world-run stage between the event handlers and the screen.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.DealShades;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.dragontongue.DragonLexicon;
import com.example.mymod.glaive.appearance.GlaiveAppearanceDefinition;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.title.TitleScreenAction;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Captures screenshots of the tome when {@code FW_CODEX_PREVIEW} names an
 * output directory, then quits the game.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TomePreview {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Holds the output directory; if the variable is unset or blank, neither handler ever starts a
	 * run.
	 */
	private static final String ENV = "FW_CODEX_PREVIEW";
	/**
	 * Set only after the directory check passes, and never reset, so returning to the title screen
	 * later does not start a second run in the same session.
	 */
	private static boolean started;

	private TomePreview() {}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		// Only a TitleScreen init can start the run, and only the first one after a non-blank
		// directory is found.
		if (started || !(event.getScreen() instanceof TitleScreen)) {
			return;
		}
		String dir = System.getenv(ENV);
		if (dir == null || dir.isBlank()) {
			return;
		}
		started = true;
		Minecraft minecraft = Minecraft.m_91087_();

		// Any non-blank value switches to the in-world mode; the variable's content is not
		// otherwise read.
		String inGame = System.getenv("FW_CODEX_PREVIEW_WORLD");
		if (inGame != null && !inGame.isBlank()) {
			// Capture inside a freshly created world instead of over the title screen.
			worldOut = Path.of(dir);
			// Stage 1 is set here, before the world exists, so onClientTick starts polling for the
			// loaded player and level on the next END tick.
			worldStage = 1;
			minecraft.m_6937_(() -> {
				try {
					// Start from an empty world if an earlier run left one behind.
					deleteWorld(minecraft);
					// A fixed seed keeps the generated terrain the same from run to run, so
					// in-world shots stay comparable.
					WorldOptions options = new WorldOptions(20260929L, false, false);
					// The world is creative and peaceful, so no game mode or mobs interrupt the
					// capture.
					net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
							WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
							new net.minecraft.world.level.GameRules(),
							net.minecraft.world.level.WorldDataConfiguration.f_244649_);
					// The world is created under the fixed WORLD name, which deleteWorld later
					// removes; the last argument picks the dimension setup from
					// WorldPresets.f_226438_.
					minecraft.m_231466_().m_233157_(
							WORLD,
							settings,
							options,
							access -> access.m_175515_(net.minecraft.core.registries.Registries.f_256729_)
									.m_246971_(net.minecraft.world.level.levelgen.presets.WorldPresets.f_226438_)
									.m_203334_()
									.m_247748_());
				} catch (Exception exception) {
					// A failed world creation logs and calls the same m_91395_ that finish uses,
					// so the run ends with no shots taken.
					LOGGER.error("Codex preview could not create its world", exception);
					minecraft.m_91395_();
				}
			});
			return;
		}

		// In title-screen mode worldStage stays 0, so onClientTick ignores every tick and finish
		// goes straight to the log-and-quit path.
		minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so each client tick advances worldWait once; stages 0 and 4
		// need no work.
		if (event.phase != TickEvent.Phase.END || worldStage == 0) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();

		// f_92126_ is written on every tick while a world run is active, so a change to it
		// anywhere else lasts at most one tick.
		minecraft.f_91066_.f_92126_ = false;

		// Waiting for both player and level, with no screen or only a PauseScreen up, keeps
		// PreviewScreen from opening over the loading screens.
		if (worldStage == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null
				&& (minecraft.f_91080_ == null || minecraft.f_91080_ instanceof PauseScreen)) {
			// Moving to stage 2 before opening the screen makes this branch fire once; finish
			// reads stage 2 to choose the leave-world path.
			worldStage = 2;
			minecraft.m_91152_(new PreviewScreen(worldOut));
			return;
		}
		// The pre-decrement counts 40 ticks: worldWait starts at 40 and reaches 0 on the 40th END
		// tick of stage 3. Stage 4 then matches neither branch, so nothing runs again.
		if (worldStage == 3 && --worldWait <= 0) {
			worldStage = 4;
			// Deletion happens only after the 40-tick wait that follows leaving the level in
			// finish.
			deleteWorld(minecraft);
			LOGGER.info("Codex preview finished: {}", worldOut);
			minecraft.m_91395_();
		}
	}

	/** Removes the preview world if it exists. */
	private static void deleteWorld(Minecraft minecraft) {
		net.minecraft.world.level.storage.LevelStorageSource source = minecraft.m_91392_();
		if (!source.m_78255_(WORLD)) {
			return;
		}
		try (var access = source.m_78260_(WORLD)) {
			access.m_78311_();
		} catch (Exception exception) {
			LOGGER.warn("Codex preview could not delete {}", WORLD, exception);
		}
	}

	/**
	 * Ends the shot list. In world mode (stage 2) it calls m_7462_ on the level, shows the saving
	 * message and hands quitting to onClientTick's stage 3 countdown. Otherwise it logs and quits
	 * at once.
	 */
	private static void finish(Minecraft minecraft, Path dir) {
		if (worldStage == 2) {
			worldStage = 3;
			worldWait = 40;
			// The level can already be gone; the stage still moves to 3, so the countdown and
			// deletion run either way.
			if (minecraft.f_91073_ != null) {
				minecraft.f_91073_.m_7462_();
				minecraft.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
						net.minecraft.network.chat.Component.m_237115_("menu.savingLevel")));
			}
			return;
		}
		LOGGER.info("Codex preview finished: {}", dir);
		minecraft.m_91395_();
	}

	/**
	 * One capture: name is both the PNG file name and the FW_CODEX_PREVIEW_ONLY match key, width
	 * and height set the window, ticks is how long to wait before capture, mouseX and mouseY are
	 * tome coordinates for the pointer (negative means no pointer), and setup rebuilds the tome
	 * state.
	 */
	private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY,
			java.util.function.Consumer<PreviewScreen> setup) {}

	/** In-world run: 0 off, 1 waiting for the world, 2 capturing, 3 leaving, 4 done. */
	private static int worldStage;
	/**
	 * Countdown for leaving the world; finish sets it to 40 and onClientTick decrements it only
	 * during stage 3.
	 */
	private static int worldWait;
	/**
	 * Output directory kept for the world run, because the screen is opened later from
	 * onClientTick, where the environment string is no longer in hand.
	 */
	private static Path worldOut;
	private static final String WORLD = "zz_fw_codex_preview";

	// Click point used by the fall entry's shake shot.
	private static final float QUAKE_SHAKE_X = 233;
	/**
	 * Both values are tome coordinates; clickAt converts them with guiX and guiY when the click
	 * fires.
	 */
	private static final float QUAKE_SHAKE_Y = 278;

	/** Renders the live tome into PNGs and quits the game. */
	private static final class PreviewScreen extends Screen implements TomeHost {

		/**
		 * Fixed id returned from playerId, so anything keyed on the player shows the same result
		 * in every run.
		 */
		private static final UUID PLAYER = UUID.fromString("2b7c1e90-3d4f-4a6e-8b21-94c8d0e5f7a3");

		private final Path out;
		/**
		 * Filled once by script in the constructor. The order of the add calls is the capture
		 * order, not the numeric prefixes of the names; for example 13b is captured before 09.
		 */
		private final java.util.List<Shot> shots = new java.util.ArrayList<>();
		/**
		 * Each element is {Integer tick, Runnable}. next clears the list before running a shot's
		 * setup, so actions never leak into the next shot.
		 */
		private final java.util.List<Object[]> actions = new java.util.ArrayList<>();
		/**
		 * Comma-separated filter read once per screen; a null or blank value keeps every shot.
		 */
		private final String only = System.getenv("FW_CODEX_PREVIEW_ONLY");
		/**
		 * Concept level per entry id, read by conceptLevel. The map is not reset between shots, so
		 * a FUSE action in one shot raises the level seen by every later shot.
		 */
		private final java.util.Map<String, Integer> levels = new java.util.HashMap<>();
		/**
		 * Keys have the form entryId#key; the single entry here turns off key 2 of custom_sword
		 * even though its level is 4.
		 */
		private final java.util.Set<String> disabled = new java.util.HashSet<>();

		/**
		 * Replaced by fresh in each shot's setup; the tick and render methods skip all work while
		 * it is null.
		 */
		private Tome tome;
		/**
		 * -1 means the run has not started; m_7856_ uses it to start only once, and index equal to
		 * shots.size() means the run is over.
		 */
		private int index = -1;
		private int waited;
		/**
		 * Set by the tick method once the wait is over and cleared by the next render, so exactly
		 * one frame per shot is saved.
		 */
		private boolean capture;

		/**
		 * script runs in the constructor, so the shot list is complete before m_7856_ calls next
		 * for the first time.
		 */
		PreviewScreen(Path out) {
			super(Component.m_237113_("Codex preview"));
			this.out = out;
			levels.put("fantasyweapons:custom_sword", 4);
			levels.put("fantasyweapons:guardian_charm", 6);
			levels.put("fantasyweapons:ochokochi", 2);
			levels.put("fantasyweapons:victory", 6);
			levels.put("fantasyweapons:golden_rush", 1);
			levels.put("fantasyweapons:starlight_set", 3);
			levels.put("fantasyweapons:guanlan", 5);
			disabled.add("fantasyweapons:custom_sword#2");
			script();
		}

		/**
		 * Queues every shot. Statics such as Legends.heardOverride and
		 * VisitorChronicle.previewBody are written both here and inside setups. Those written here
		 * take effect at once, while setups run later at capture time, so a value set by one setup
		 * stays in place for the shots after it unless they set it again.
		 */
		private void script() {
			int h = 900;
			int w = 1600;
			add("01_home", w, h, 24, -1, -1, p -> p.fresh(false));
			add("02_opening", w, h, 5, -1, -1, p -> p.fresh(true));
			add("02r_world_rules", w, h, 20, -1, -1, p -> p.show(Route.rules(), Route.home()));
			add("02s_inscription", w, h, 20, 150, 117,
					p -> p.show(Route.inscription(), Route.home()));
			add("02t_lexicon", w, h, 20, -1, -1, p -> {
				// The lexicon state is written inside the setup, so it is in place only from this
				// shot onward, and it is not cleared for later shots.
				DragonLexicon.here = new long[] { 0x80027L, 3, 0x201, 1, 0x10001 };
				DragonLexicon.toldHere = true;
				p.show(Route.lexicon(), Route.home());
			});
			add("03_shelf_weapon", w, h, 20, 200, 160, p -> p.show(Route.shelf(CodexCategory.WEAPON), Route.home()));
			add("04_shelf_equipment", w, h, 20, -1, -1, p -> p.show(Route.shelf(CodexCategory.EQUIPMENT), Route.home()));
			add("05_entry_artifact", w, h, 24, -1, -1, p -> p.entry("fantasyweapons:custom_sword", 0));
			add("06_entry_text", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:custom_sword", 1));
			add("07_entry_reveal", w, h, 30, -1, -1, p -> p.entry("fantasyweapons:baoshi_body", 0));
			add("08_entry_set", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:starlight_set", 0));
			add("08b_entry_kings_set", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:kings_set", 0));
			add("08c_entry_fall", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:siegebreaker", 0));
			// The click fires at tick 12 on the shake point. quakeShake is a screen field that
			// fresh does not reset, so if the click reaches toggleQuakeShake the flipped value
			// carries into later shots.
			add("08d_entry_fall_shake_off", w, h, 20, -1, -1, p -> {
				p.entry("fantasyweapons:siegebreaker", 0);
				p.clickAt(12, QUAKE_SHAKE_X, QUAKE_SHAKE_Y);
			});
			add("13b_concept_fall", w, h, 20, -1, -1,
					p -> p.show(Route.concept("fantasyweapons:siegebreaker"), Route.home(), Route.conceptShelf()));
			add("09_entry_mythic", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:ying_jie", 0));
			// The entry is pushed at tick 10 and the frame is taken at tick 14, so the capture
			// lands four ticks into the page turn.
			add("10_turn", w, h, 14, -1, -1, p -> {
				p.show(Route.shelf(CodexCategory.WEAPON), Route.home());
				p.at(10, () -> p.tome.push(Route.entry("fantasyweapons:custom_sword", CodexCategory.WEAPON, 0)));
			});
			add("11_concept_shelf", w, h, 20, -1, -1, p -> p.show(Route.conceptShelf(), Route.home()));
			add("12_concept", w, h, 20, -1, -1,
					p -> p.show(Route.concept("fantasyweapons:custom_sword"), Route.home(), Route.conceptShelf()));
			add("12b_concept_pick", w, h, 20, -1, -1, p -> {
				p.show(Route.concept("fantasyweapons:custom_sword"), Route.home(), Route.conceptShelf());
				// fuse runs before pickIndex(1), on the same tick. If fuse reports FUSE through
				// conceptAction, custom_sword's level rises from 4 to 5 for every later shot.
				p.at(4, () -> {
					if (p.tome.page() instanceof ConceptPage page) {
						page.fuse();
						page.pickIndex(1);
					}
				});
			});
			add("13_concept_guardian", w, h, 20, -1, -1,
					p -> p.show(Route.concept("fantasyweapons:guardian_charm"), Route.home(), Route.conceptShelf()));
			add("14_armoury", w, h, 20, -1, -1, p -> p.show(Route.appearance(""), Route.home()));
			// Shots 15 to 17 differ only in confirm flag, judgment failures and first-reforge
			// flag; reforgeSnapshot turns these into the snapshot.
			add("15_reforge", w, h, 20, 460, 150, p -> p.reforge(false, 0, false));
			add("16_reforge_result", w, h, 8, -1, -1, p -> p.reforge(false, 12, true));
			add("17_reforge_confirm", w, h, 20, -1, -1, p -> p.reforge(true, 0, false));
			add("17b_reforge_judgment", w, h, 20, -1, -1, p -> p.reforgeJudgment(0, 3));
			add("17c_reforge_judgment_two", w, h, 8, -1, -1, p -> p.reforgeJudgment(2, 2));
			add("17d_reforge_developer", w, h, 20, 520, 125, p -> p.reforgeDeveloper(true));
			add("17e_reforge_developer_off", w, h, 20, -1, -1, p -> p.reforgeDeveloper(false));
			add("18_titles", w, h, 20, -1, -1, p -> p.show(Route.titles(), Route.home()));
			// The three author shots differ only in how long they run.
			add("18d_title_author", w, 900, 40, -1, -1, p -> {
				// titleFocus is never reset, so every shot after this one also passes "author" as
				// the focus to titles().
				p.titleFocus = "author";
				p.show(Route.titles(), Route.home());
			});
			add("18e_title_author_strike", w, 900, 66, -1, -1, p -> {
				p.titleFocus = "author";
				p.show(Route.titles(), Route.home());
			});
			add("18f_title_author_rewrite", w, 900, 84, -1, -1, p -> {
				p.titleFocus = "author";
				p.show(Route.titles(), Route.home());
			});
			add("18b_mall", w, h, 24, -1, -1, p -> {
				// mallState persists across shots, so every mall shot sets it explicitly before
				// showing the page.
				p.mallState = 1;
				p.show(Route.mall(), Route.home());
			});
			add("18c_mall_new", w, h, 24, 180, 290, p -> {
				p.mallState = 0;
				p.show(Route.mall(), Route.home());
			});
			add("18d_mall_shades_new", w, h, 24, 180, 297, p -> {
				p.mallState = 0;
				p.show(Route.mallShades(), Route.mall());
			});
			add("18e_mall_shades_drop", w, h, 18, -1, -1, p -> {
				p.mallState = 1;
				p.show(Route.mallShades(), Route.mall());
				// tryOn is called after show, so it acts on the tome built by that show call.
				DealShades.tryOn();
			});
			add("18f_mall_shades_on", w, h, 60, -1, -1, p -> {
				p.mallState = 1;
				p.show(Route.mallShades(), Route.mall());
				DealShades.tryOn();
			});
			add("19_home_720p", 1280, 720, 20, -1, -1, p -> p.fresh(false));
			add("20_entry_4x3", 1024, 768, 20, -1, -1, p -> p.entry("fantasyweapons:ochokochi", 0));
			// Clicking the concept tab.
			add("21_click_tab", w, h, 24, -1, -1, p -> {
				p.fresh(false);
				// The x value and the offset of 12 from Tome.tabY are tome coordinates; clickAt
				// turns them into GUI coordinates when tick 4 arrives.
				p.clickAt(4, 616, Tome.tabY(Route.Tab.CONCEPT) + 12);
			});
			// Pick a spine, then turn back to the same shelf.
			add("22_click_star_then_back", w, h, 30, -1, -1, p -> {
				p.show(Route.shelf(CodexCategory.WEAPON), Route.home());
				p.clickAt(4, 100, 150);
				// back runs 12 ticks after the click at tick 4, and the frame is taken at tick 30.
				p.at(16, () -> p.tome.back());
			});

			add("23_legends_index", w, h, 30, 460, 120, p -> p.show(Route.legends(0), Route.home()));

			add("24_legend_king", w, h, 40, -1, -1,
					p -> p.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));

			add("24a_legends_commanders", w, h, 30, -1, -1, p -> p.show(Route.legends(1), Route.home()));
			add("24b_legend_jinjun", w, h, 40, -1, -1,
					p -> p.show(Route.legend("jinjun", 0), Route.home(), Route.legends(1)));
			add("24c_legend_jinjun_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("jinjun", 1), Route.home(), Route.legends(1)));
			add("24d_legend_yueshen_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("yueshen", 2), Route.home(), Route.legends(1)));
			add("24e_legend_huguan_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("huguan", 1), Route.home(), Route.legends(1)));
			add("24f_legend_elsurun", w, h, 30, -1, -1,
					p -> p.show(Route.legend("elsurun", 0), Route.home(), Route.legends(1)));
			// One shot per chronicle spread.
			for (int spread = 0; spread < LegendChronicle.spreads(font(), Legends.ELSURUN); spread++) {
				int page = 1 + spread;
				int finalSpread = spread;
				add("24g_legend_elsurun_chronicle_" + finalSpread, w, h, 20, -1, -1,
						p -> p.show(Route.legend("elsurun", page), Route.home(), Route.legends(1)));
			}
			add("24h_legend_elsurun_skills", w, h, 20, -1, -1,
					p -> p.show(
							Route.legend("elsurun", 1 + LegendChronicle.spreads(font(), Legends.ELSURUN)),
							Route.home(), Route.legends(1)));

			add("24s_legends_sorach_shelf", w, h, 30, -1, -1, p -> p.show(Route.legends(2), Route.home()));
			add("24t_legend_sorach", w, h, 30, -1, -1, p -> p.show(Route.legend("sorach", 0), Route.home(), Route.legends(2)));
			// Set before the next line counts spreads, so that count is taken with the override
			// on. Each lambda sets it again because 24v_legend_sorach_unheard turns it off and
			// setups run in queue order.
			Legends.heardOverride = true;
			int spreads = LegendChronicle.spreads(font(), Legends.SORACH);
			for (int spread = 0; spread < spreads; spread++) {
				int page = 1 + spread;
				int finalSpread = spread;
				add("24u_legend_sorach_chronicle_" + finalSpread, w, h, 20, -1, -1, p -> {
					Legends.heardOverride = true;
					p.show(Route.legend("sorach", page), Route.home(), Route.legends(2));
				});
			}
			add("24v_legend_sorach_unheard", w, h, 20, -1, -1, p -> {
				Legends.heardOverride = false;
				p.show(Route.legend("sorach", 1), Route.home(), Route.legends(2));
			});
			add("24w_legend_sorach_skills", w, h, 20, -1, -1,
					p -> {
						Legends.heardOverride = true;
						p.show(Route.legend("sorach", 1 + spreads),
								Route.home(), Route.legends(2));
					});

			// Assigned at script time, before any visitor shot runs; nothing in this class clears
			// it.
			VisitorChronicle.previewBody = VisitorChronicle.sample();
			add("24z1_legends_visitor_shelf_2", w, h, 30, -1, -1, p -> p.show(Route.legends(2), Route.home()));
			add("24z1_legends_visitor_shelf_3", w, h, 30, -1, -1, p -> p.show(Route.legends(3), Route.home()));
			add("24z2_legend_visitor", w, h, 30, -1, -1,
					p -> p.show(Route.legend("visitor", 0), Route.home(), Route.legends(2)));
			for (int spread = 0; spread < LegendChronicle.spreads(font(), Legends.VISITOR); spread++) {
				int page = 1 + spread;
				int finalSpread = spread;
				add("24z3_legend_visitor_chronicle_" + finalSpread, w, h, 20, -1, -1,
						p -> p.show(Route.legend("visitor", page), Route.home(), Route.legends(2)));
			}
			add("24z4_legends_letters_shelf_2", w, h, 30, -1, -1, p -> p.show(Route.legends(2), Route.home()));
			add("24z5_legend_letters", w, h, 30, -1, -1,
					p -> p.show(Route.legend("letters", 0), Route.home(), Route.legends(2)));
			// Set again here because 24v, which runs before the letters shots, turns it off; each
			// letters lambda also sets it for the same reason.
			Legends.heardOverride = true;
			for (int spread = 0; spread < LegendChronicle.spreads(font(), Legends.LETTERS); spread++) {
				int page = 1 + spread;
				int finalSpread = spread;
				add("24z6_legend_letters_chronicle_" + finalSpread, w, h, 20, -1, -1, p -> {
					Legends.heardOverride = true;
					p.show(Route.legend("letters", page), Route.home(), Route.legends(2));
				});
			}
			add("24z7_legend_letters_unfound", w, h, 20, -1, -1, p -> {
				Legends.heardOverride = false;
				p.show(Route.legend("letters", 1), Route.home(), Route.legends(2));
			});

			add("24x_bow_kasurun", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:celestial_downfall_bow", 4));
			add("24y_bow_arash", w, h, 20, -1, -1, p -> p.entry("fantasyweapons:celestial_downfall_bow", 5));

			add("24i_legend_usurper", w, h, 40, -1, -1,
					p -> p.show(Route.legend("usurper", 0), Route.home(), Route.legends(1)));
			add("24j_legend_usurper_chronicle", w, h, 20, -1, -1,
					p -> p.show(Route.legend("usurper", 1), Route.home(), Route.legends(1)));
			add("24k_legend_usurper_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("usurper", 1 + LegendChronicle.spreads(font(), Legends.USURPER)), Route.home(), Route.legends(1)));
			// Skill pages follow the chronicle: with an example of 3 usurper spreads, skills 1 to
			// 4 land on pages 5 to 8, while 24k itself shows page 4.
			for (int skill = 1; skill <= 4; skill++) {
				int finalSkill = skill;
				add("24k" + skill + "_legend_usurper_skills", w, h, 20, -1, -1,
						p -> p.show(Route.legend("usurper", 1 + finalSkill + LegendChronicle.spreads(font(), Legends.USURPER)), Route.home(), Route.legends(1)));
			}

			// Skill pages start one past the chronicle spreads; lifeSpreads supplies that count
			// for NEW_KING.
			add("25_legend_king_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("new_king", 1 + lifeSpreads()), Route.home(), Route.legends(0)));

			// Chronicle spreads are found from the leaves they contain; two leaves make a spread.
			add("31_chronicle_opening", w, h, 30, -1, -1,
					p -> p.show(Route.legend("new_king", 1), Route.home(), Route.legends(0)));
			// firstLeaf gives a leaf index, and the division by two turns it into a spread: leaf 5
			// becomes spread 2, shown as page 3. With no match firstLeaf returns 0, so page 1 is
			// shown.
			add("32_chronicle_burnt", w, h, 30, -1, -1,
					p -> p.show(Route.legend("new_king", 1 + firstLeaf(leaf -> leaf.lines().stream()
														.anyMatch(l -> l.text().indexOf('\u2587') >= 0)) / 2), Route.home(), Route.legends(0)));
			add("33_chronicle_break", w, h, 20, -1, -1,
					p -> p.show(Route.legend("new_king", 1 + firstLeaf(leaf -> leaf.lines().stream()
														.anyMatch(l -> l.kind() == LegendChronicle.Kind.BREAK)) / 2), Route.home(), Route.legends(0)));
			add("34_chronicle_chapter6", w, h, 20, -1, -1,
					p -> p.show(Route.legend("new_king", 1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 6)), Route.home(), Route.legends(0)));
			// Unlike the skill shots, the page here is the spread count itself, with no +1.
			add("35_chronicle_epilogue", w, h, 40, -1, -1,
					p -> p.show(Route.legend("new_king", lifeSpreads()), Route.home(), Route.legends(0)));
			add("38_chronicle_victory", w, h, 20, -1, -1,
					p -> p.show(Route.legend("new_king", 1 + firstLeaf(leaf -> leaf.lines().stream()
														.anyMatch(l -> l.text().contains("勝利！")
																|| l.text().contains("\"Victory!\""))) / 2), Route.home(), Route.legends(0)));
			add("39_chronicle_epilogue_start", w, h, 20, -1, -1,
					p -> p.show(
							Route.legend("new_king", 1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 8)),
							Route.home(), Route.legends(0)));

			add("40_knight_chronicle_opening", w, h, 20, -1, -1,
					p -> p.show(Route.legend("gentleman", 1), Route.home(), Route.legends(0)));
			add("41_knight_chronicle_helm", w, h, 20, -1, -1,
					p -> p.show(Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 2)), Route.home(), Route.legends(0)));
			add("42_knight_chronicle_windmill", w, h, 20, -1, -1,
					p -> p.show(Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 5)), Route.home(), Route.legends(0)));
			add("43_knight_chronicle_last", w, h, 20, -1, -1,
					p -> p.show(Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 6)), Route.home(), Route.legends(0)));
			add("44_knight_chronicle_end", w, h, 40, -1, -1,
					p -> p.show(Route.legend("gentleman", LegendChronicle.spreads(font(), Legends.GENTLEMAN)), Route.home(), Route.legends(0)));
			add("36_chronicle_read_hover", w, h, 30, 560, 161,
					p -> p.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));
			add("37_chronicle_footer_click", w, h, 30, -1, -1, p -> {
				p.show(Route.legend("new_king", 0), Route.home(), Route.legends(0));
				p.clickAt(4, 458, 325);
			});

			add("26_legend_knight", w, h, 40, 470, 268, p -> p.show(Route.legend("gentleman", 0), Route.home(), Route.legends(0)));
			add("27_legend_knight_skills", w, h, 20, -1, -1,
					p -> p.show(Route.legend("gentleman", 2),
							Route.home(), Route.legends(0)));
			for (int skill = 0; skill < 3; skill++) {
				int finalSkill = skill;
				add("28_knight_skills_" + finalSkill, w, h, 20, -1, -1,
						p -> p.show(Route.legend("gentleman", 1 + LegendChronicle.spreads(font(), Legends.GENTLEMAN) + finalSkill), Route.home(), Route.legends(0)));
			}
			// page.turn(140) runs at tick 2, and only if the shown page is a LegendPage; the frame
			// is taken at tick 30.
			add("28_legend_knight_turned", w, h, 30, -1, -1, p -> {
				p.show(Route.legend("gentleman", 0), Route.home(), Route.legends(0));
				p.at(2, () -> {
					if (p.tome.page() instanceof LegendPage page)
						page.turn(140);
				});
			});
			// The gentleman legend shown as not yet met.
			add("29_legends_locked", w, h, 30, -1, -1, p -> {
				// gentlemanMet stays false for every later shot; legendMet is its only reader.
				p.gentlemanMet = false;
				p.show(Route.legends(0), Route.home());
			});
			add("30_legend_king_720p", 1280, 720, 30, -1, -1,
					p -> p.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));
		}

		private static Font font() {
			return Minecraft.m_91087_().f_91062_;
		}

		/**
		 * Spread count of the NEW_KING chronicle for the current font; the number depends on how
		 * the text wraps at that font.
		 */
		private static int lifeSpreads() { return LegendChronicle.spreads(font(), Legends.NEW_KING); }
		/**
		 * Scans NEW_KING leaves in order. Returning 0 both for a match on the first leaf and for
		 * no match means callers cannot tell the two apart.
		 */
		private static int firstLeaf(java.util.function.Predicate<LegendChronicle.Leaf> test) {
			var leaves = LegendChronicle.leaves(font(), Legends.NEW_KING);
			for (int i = 0; i < leaves.size(); i++) if (test.test(leaves.get(i))) return i;
			return 0;
		}

		/** Queues a shot unless {@code FW_CODEX_PREVIEW_ONLY} filters it out. */
		private void add(String name, int width, int height, int ticks, float mouseX, float mouseY,
				java.util.function.Consumer<PreviewScreen> setup) {
			if (only == null || only.isBlank()
					|| java.util.Arrays.stream(only.split(",")).anyMatch(part -> name.contains(part.strip()))) {
				shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, setup));
			}
		}

		/**
		 * tick is compared with waited after it is incremented, so 1 is the first tick an action
		 * can fire on, and 0 never fires.
		 */
		private void at(int tick, Runnable action) {
			actions.add(new Object[] { tick, action });
		}

		/**
		 * The tome field is read when the action fires, not when it is queued, so the click
		 * reaches whatever tome the setup has built by then; button 0 is sent.
		 */
		private void clickAt(int tick, float x, float y) {
			at(tick, () -> tome.mouseClicked(tome.guiX(x), tome.guiY(y), 0));
		}

		/**
		 * Every shot starts from a new tome built from the tag-derived entry list, the fake
		 * discoveries, the loaded definitions, category and the MYTHIC set. Sound is muted, the
		 * opening is skipped unless asked for, and titles are cleared after opening.
		 */
		private void fresh(boolean opening) {
			tome = Tome.open(this, f_96541_, expected(), discoveries(),
					CodexDefinitionLoader.load(f_96541_.m_91098_()),
					TomePreview::category, MYTHIC::contains);
			tome.setMuted(true);
			if (!opening) {
				tome.skipOpening();
			}
			tome.titles = null;
		}

		/**
		 * The extra routes go to tome.show together with the target, as in entry, which passes
		 * home and the entry's shelf.
		 */
		private void show(Route route, Route... opened) {
			fresh(false);
			tome.show(route, opened);
		}

		/**
		 * The shelf route comes from category, so the entry opens under the same shelf that its
		 * category maps to.
		 */
		private void entry(String id, int page) {
			fresh(false);
			CodexCategory category = category(id);
			tome.show(Route.entry(id, category, page), Route.home(), Route.shelf(category));
		}

		/**
		 * Set by each reforge setup; only reforge passes it on, to reforgeSnapshot as the
		 * confirm-requested flag, and the other two set it to false.
		 */
		private boolean confirmNext;

		/**
		 * The snapshot is stored on the tome before show and handed to the page straight after, so
		 * the page has its data on the first tick rather than waiting for a packet.
		 */
		private void reforge(boolean confirming, int judgmentFailures, boolean firstReforge) {
			fresh(false);
			confirmNext = confirming;
			tome.reforge = reforgeSnapshot(judgmentFailures, firstReforge, confirmNext);
			tome.show(Route.reforge("fantasyweapons:ochokochi"), Route.home(), Route.appearance(""));
			if (tome.page() instanceof ReforgePage reforge)
				reforge.snapshotArrived(tome.reforge);
		}

		/**
		 * ReforgePage.previewDeveloper is a static set before show; its value stays for later
		 * shots until another call changes it.
		 */
		private void reforgeDeveloper(boolean skipToRoll) {
			fresh(false);
			confirmNext = false;
			String item = "fantasyweapons:unfalling_glaive";
			ItemStack stack = GlaiveAppearanceDefinition
					.stack(GlaiveLook.parseKeys("dragon_blood,tide,sky,grove,sky"));
			tome.reforge = new WeaponAppearanceSnapshotPacket((byte) 1, true, item, java.util.List.of(),
					UUID.nameUUIDFromBytes(new byte[] { 5 }), stack, 6, 1, false, false, 0, -1, "");
			// Called before show, so the page built by show already sees the developer flag.
			ReforgePage.previewDeveloper(skipToRoll);
			tome.show(Route.reforge(item), Route.home(), Route.appearance(""));
			if (tome.page() instanceof ReforgePage reforge)
				reforge.snapshotArrived(tome.reforge);
		}

		/**
		 * For each unlocked slot, slot 0 takes option 0, slot 1 option 1 and slot 2 option 3. With
		 * unlockedSlots 3, slot 2 needs at least four options or the get fails.
		 */
		private void reforgeJudgment(int failures, int unlockedSlots) {
			fresh(false);
			confirmNext = false;
			var id = "fantasyweapons:thunder_trident";
			var stack = appearanceStack(id, unlockedSlots, new int[] { 2, 2, 2 }, 0b001, 11);
			var definition = WeaponAppearanceRegistry.get(id).orElseThrow();
			var data = WeaponAppearanceData.read(stack, definition).orElseThrow();
			for (int i = 0; i < data.unlockedCount(); i++)
				data.setOption(i, definition.slot(i).options().get(i == 1 ? 1 : i == 2 ? 3 : 0));
			data.save(stack);
			tome.reforge = new WeaponAppearanceSnapshotPacket((byte) 1, true, id, java.util.List.of(),
					UUID.nameUUIDFromBytes(new byte[] { 4 }), stack, 18, 2, false, false, failures, -1, "");
			tome.show(Route.reforge(id), Route.home(), Route.appearance(""));
			if (tome.page() instanceof ReforgePage reforge)
				reforge.snapshotArrived(tome.reforge);
		}

		/**
		 * Filled once from the mythic_items tag file; a missing file leaves it empty, so no entry
		 * is treated as mythic.
		 */
		private static final java.util.Set<String> MYTHIC = java.util.Set.copyOf(tag("mythic_items"));

		/**
		 * Reads a tag JSON from the classpath and returns its "values" strings in file order. A
		 * missing resource or an IOException yields an empty list.
		 */
		private static java.util.List<String> tag(String path) {
			try (var input = TomePreview.class.getResourceAsStream("/data/fantasyweapons/tags/items/" + path + ".json")) {
				if (input == null) {
					return java.util.List.of();
				}
				var json = new com.google.gson.Gson()
						.fromJson(new java.io.InputStreamReader(input, StandardCharsets.UTF_8),
								com.google.gson.JsonObject.class);
				var values = new java.util.ArrayList<String>();
				json.getAsJsonArray("values").forEach(value -> values.add(value.getAsString()));
				return values;
			} catch (IOException exception) {
				return java.util.List.of();
			}
		}

		/**
		 * Tag items that belong to a group are left out, and each group's entry id is added
		 * instead. The LinkedHashSet keeps tag order first, then group order, and collapses
		 * duplicates.
		 */
		private static java.util.Set<String> expected() {
			java.util.Set<String> entries = new java.util.LinkedHashSet<>();
			for (String id : tag("codex_entries")) {
				if (CodexEntries.groupForItem(id).isEmpty()) {
					entries.add(id);
				}
			}
			CodexEntries.GROUPS.forEach(group -> entries.add(group.entryId()));
			return entries;
		}

		/**
		 * Every expected id except the four hidden ones gets a discovery. index runs over odd
		 * numbers 1, 3, 5 and so on, so the third kept id gets 5: nether (5 % 5 == 0), plains (5 %
		 * 3 != 0) and sources[5 % sources.length]. Ids in plain get false as the last argument.
		 */
		private static java.util.List<CodexDiscovery> discoveries() {
			java.util.List<CodexDiscovery> out = new java.util.ArrayList<>();
			java.util.Set<String> hidden = java.util.Set.of(
					"fantasyweapons:white_ash",
					"fantasyweapons:mirror_shield",
					"fantasyweapons:watcher_helmet",
					"fantasyweapons:lilith_telescope");
			java.util.Set<String> plain = java.util.Set.of(
					"fantasyweapons:baoshi_body",
					"fantasyweapons:tianshu_edict_sword");
			int index = 1;
			CodexDiscoverySource[] sources = CodexDiscoverySource.values();
			for (String id : expected()) {
				if (hidden.contains(id)) {
					continue;
				}
				out.add(new CodexDiscovery(id, index,
						(index % 5 == 0) ? "minecraft:the_nether" : "minecraft:overworld",
						(index % 3 == 0) ? "minecraft:cherry_grove" : "minecraft:plains",
						sources[index % sources.length], !plain.contains(id)));
				index += 2;
			}
			return out;
		}

		private String titleFocus = "throne";

		/**
		 * Builds ten entries from the table, all with the same description and unlock text, then
		 * inserts the author entry at index 0. The colour column is parsed as hex. The first
		 * boolean is true only when the fourth column is "1" and the id length is even: throne (6)
		 * is true, stargazer (9) is false.
		 */
		private TitleCatalogPacket titles() {
			var entries = new java.util.ArrayList<TitleCatalogPacket.Entry>();
			for (String[] data : new String[][] {
					{ "high_seer", "高維俯視者", "FFB84D", "1", "1" },
					{ "heavenly_father", "天父", "E8E0C8", "0", "0" },
					{ "perfect", "完美者", "9FD8FF", "0", "0" },
					{ "mother", "母親", "FF9FB0", "0", "0" },
					{ "crown_breaker", "擊碎神的冠冕", "E05050", "0", "0" },
					{ "high_god", "高神", "FFD35A", "1", "0" },
					{ "throne", "王座之上的王座", "E03A3A", "1", "0" },
					{ "stargazer", "觀星者", "8FB8FF", "1", "0" },
					{ "lone_king", "孤王", "C9A06A", "1", "0" },
					{ "first_light", "初光", "FFF2B0", "1", "0" }
			}) {
				entries.add(new TitleCatalogPacket.Entry(data[0], Component.m_237113_(data[1]),
						Component.m_237113_("惡意抵達極境，神鎧未曾加身；你獨越三軍，令王座向更高的王座俯首。"),
						Component.m_237113_("在極限模式與惡意三級中，單人全程不裝備任何已完成神化的登神防具，通關焚火王座。"),
						Integer.parseInt(data[2], 16), data[3].equals("1") && data[0].length() % 2 == 0, true, data[3].equals("1"),
						data[4].equals("1")));
			}
			entries.add(0, new TitleCatalogPacket.Entry("author", Component.m_237115_("title.fantasyweapons.author.name"),
					Component.m_237115_("title.fantasyweapons.author.description"),
					Component.m_237115_("title.fantasyweapons.author.unlock"), 0xF1D59A, true, false, true, true));
			// titleFocus is passed twice, so whichever id the last setup chose is used for both
			// fields.
			return new TitleCatalogPacket(true, false, titleFocus, titleFocus, entries);
		}

		/**
		 * A seeded RandomSource makes each stack the same in every run. Slots are unlocked until
		 * unlockedSlots is reached. Then each reforgeable slot within rarities takes its first
		 * option of the wanted rarity, gets i + 1 misses (slot 3 gets 4) and is locked when bit i
		 * of lockMask is set; 0b10000 locks slot 4 only.
		 */
		private static ItemStack appearanceStack(String item, int unlockedSlots, int[] rarities, int lockMask, long seed) {
			var definition = WeaponAppearanceRegistry.get(item).orElseThrow();
			var random = RandomSource.m_216335_(seed);
			var data = WeaponAppearanceData.create(definition, random);
			while (data.unlockedCount() < unlockedSlots)
				data.unlockNext(definition, random);
			for (int i = 0; i < data.unlockedCount() && i < rarities.length; i++) {
				var slot = definition.slot(i);
				if (!slot.reforgeable())
					continue;
				var wanted = AppearanceRarity.values()[rarities[i]];
				// If no option has the wanted rarity, the loop ends without a match and the slot
				// keeps its option from create.
				for (var option : slot.options())
					if (option.rarity() == wanted) {
						data.setOption(i, option);
						break;
					}
				for (int miss = 0; miss < i + 1; miss++)
					data.incrementJiMisses(i);
				data.setLocked(i, (lockMask & (1 << i)) != 0);
			}
			// Progress is 44 while slots remain locked and 0 once all are unlocked.
			data.setProgress(data.allSlotsUnlocked() ? 0 : 44);
			ItemStack stack = CodexArchive.stack(item);
			data.save(stack);
			return stack;
		}

		/**
		 * Builds a four-weapon candidate list with byte 0 as the first argument, while the reforge
		 * snapshots use 1. applyAppearance receives it when the armoury asks to OPEN.
		 */
		private WeaponAppearanceSnapshotPacket selection() {
			var candidates = java.util.List.of(
					new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ochokochi",
							UUID.nameUUIDFromBytes(new byte[] { 1 }), 2,
							appearanceStack("fantasyweapons:ochokochi", 5, new int[] { 0, 0, 1, 2, 2 }, 0b10000, 3)),
					new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:victory",
							UUID.nameUUIDFromBytes(new byte[] { 2 }), 0,
							appearanceStack("fantasyweapons:victory", 3, new int[] { 1, 0, 2 }, 0, 5)),
					new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ying_jie",
							UUID.nameUUIDFromBytes(new byte[] { 3 }), 14,
							appearanceStack("fantasyweapons:ying_jie", 2, new int[] { 0, 1 }, 0, 9)),
					new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:thunder_trident",
							UUID.nameUUIDFromBytes(new byte[] { 4 }), 5,
							appearanceStack("fantasyweapons:thunder_trident", 2, new int[] { 2, 2 }, 0, 11)));
			return new WeaponAppearanceSnapshotPacket((byte) 0, true, "fantasyweapons:all_appearance_entries",
					candidates, new UUID(0, 0), ItemStack.f_41583_, 18, 3, false, false, 0, -1, "");
		}

		/**
		 * firstReforge unlocks four slots instead of five and passes 3 instead of -1. The message
		 * key prefers the confirm text, then the slot-unlocked text, else empty.
		 */
		private WeaponAppearanceSnapshotPacket reforgeSnapshot(int judgmentFailures, boolean firstReforge, boolean confirmRequested) {
			var stack = appearanceStack("fantasyweapons:ochokochi", firstReforge ? 4 : 5, new int[] { 0, 0, 1, 2, 2 }, 0b00010, 3);
			return new WeaponAppearanceSnapshotPacket((byte) 1, true, "fantasyweapons:ochokochi", java.util.List.of(),
					UUID.nameUUIDFromBytes(new byte[] { 1 }), stack, 18, 0, firstReforge, confirmRequested,
				judgmentFailures, firstReforge ? 3 : -1, confirmRequested
						? "message.fantasyweapons.appearance.confirm_extreme_reforge"
						: firstReforge ? "message.fantasyweapons.appearance.slot_unlocked" : "");
		}

		/**
		 * Only the first call starts the run, because next moves index to 0. If the directory
		 * cannot be created, the run goes on anyway and each save logs its own failure.
		 */
		@Override
		protected void m_7856_() {
			if (index < 0) {
				try {
					Files.createDirectories(out);
				} catch (IOException exception) {
					LOGGER.error("Codex preview cannot create {}", out, exception);
				}
				next();
			}
		}

		/**
		 * Does nothing before start, after the last shot, without a tome, or while m_91265_
		 * returns non-null, so that time does not count toward a shot's wait. Actions whose tick
		 * equals the new waited run here, and capture is set once waited reaches the shot's ticks.
		 */
		@Override
		public void m_86600_() {
			if (index < 0 || index >= shots.size() || tome == null) {
				return;
			}
			if (f_96541_.m_91265_() != null) {
				return;
			}
			tome.tick();
			waited++;
			for (Object[] action : actions) {
				if ((Integer) action[0] == waited) {
					((Runnable) action[1]).run();
				}
			}
			if (waited >= shots.get(index).ticks()) {
				capture = true;
			}
		}

		@Override
		public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
			if (index < 0 || index >= shots.size() || tome == null) {
				return;
			}
			Shot shot = shots.get(index);
			int x = shot.mouseX() < 0 ? -1000 : (int) Math.round(tome.guiX(shot.mouseX()));
			int y = shot.mouseY() < 0 ? -1000 : (int) Math.round(tome.guiY(shot.mouseY()));
			// The captured frame is drawn with a partial tick of zero.
			tome.render(graphics, x, y, capture ? 0 : partial);
			if (!capture) {
				return;
			}
			capture = false;
			graphics.m_280262_();
			try (var image = Screenshot.m_92279_(f_96541_.m_91385_())) {
				image.m_85066_(out.resolve(shot.name() + ".png"));
				LOGGER.info("Codex preview saved {}", shot.name());
			} catch (IOException exception) {
				LOGGER.error("Codex preview failed to save {}", shot.name(), exception);
			}
			next();
		}

		/**
		 * actions is cleared before setup runs, because setup queues the new shot's actions
		 * through at. The window is resized only when its size differs from the shot's. Running
		 * past the end hands over to finish.
		 */
		private void next() {
			index++;
			waited = 0;
			actions.clear();
			if (index >= shots.size()) {
				finish(f_96541_, out);
				return;
			}
			Shot shot = shots.get(index);
			Window window = f_96541_.m_91268_();
			if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
				window.m_166447_(shot.width(), shot.height());
			}
			shot.setup().accept(this);
		}

		public boolean m_6913_() {
			return true;
		}

		@Override
		public int conceptLevel(String entryId) {
			// Entries with no level in the map count as level 0.
			return levels.getOrDefault(entryId, 0);
		}

		@Override
		public boolean conceptEnabled(String entryId, int key) {
			// With custom_sword at level 4 and key 2 disabled, keys up to 4 are enabled except 2.
			return key <= conceptLevel(entryId) && !disabled.contains(entryId + "#" + key);
		}

		@Override
		public int conceptIngredients(ConceptDeconstructionDefinition definition) {
			// Any entry id containing "custom_sword" reports 3 ingredients; all others report 0.
			return definition.entryId().contains("custom_sword") ? 3 : 0;
		}

		@Override
		public List<ConceptDeconstructionService.Candidate> conceptCandidates(ConceptDeconstructionDefinition definition) {
			// Only entry ids containing "custom_sword" get candidates: one stack enchanted at
			// levels 5 and 3 and two plain stacks, under keys 0, 4 and 31.
			if (!definition.entryId().contains("custom_sword")) {
				return List.of();
			}
			ItemStack plain = new ItemStack(MyMod.CUSTOM_SWORD.get());
			ItemStack inscribed = plain.m_41777_();
			inscribed.m_41663_(Enchantments.f_44977_, 5);
			inscribed.m_41663_(Enchantments.f_44982_, 3);
			return List.of(
					new ConceptDeconstructionService.Candidate(0, inscribed, true),
					new ConceptDeconstructionService.Candidate(4, plain, true),
					new ConceptDeconstructionService.Candidate(31, plain.m_41777_(), true));
		}

		@Override
		public boolean conceptPrerequisiteMissing(String entryId) {
			return false;
		}

		@Override
		public void conceptAction(String entryId, ConceptDeconstructionService.Action action, int key) {
			// Only FUSE changes state, raising the entry's level by one; merge starts a missing
			// entry at 1.
			if (action == ConceptDeconstructionService.Action.FUSE) {
				levels.merge(entryId, 1, Integer::sum);
			}
		}

		@Override
		public boolean guardianEffectSetting() {
			return true;
		}

		@Override
		public boolean suppressionSetting() {
			return false;
		}

		@Override
		public boolean guanlanCircular() {
			return false;
		}

		@Override
		public void revealEntry(String entryId) {}

		@Override
		public boolean doriaSanctuary() {
			return true;
		}

		/**
		 * Toggle flags are screen fields that fresh does not reset, so a toggle in one shot
		 * carries into later shots.
		 */
		private boolean loneKingShown = true;
		private boolean quakeShake = true;

		@Override
		public boolean quakeShake() {
			return quakeShake;
		}

		@Override
		public void toggleQuakeShake() {
			quakeShake = !quakeShake;
		}

		/**
		 * 0 shows MallView.EMPTY; any other value shows the filled view below.
		 */
		private int mallState = 1;

		@Override
		public MallView mall() {
			return mallState == 0 ? MallView.EMPTY
					: new MallView(5229, 0b10000100, 18, 2, true, true, 48213, 37, 5, true, true, true);
		}

		@Override
		public void mallRefund() {}

		@Override
		public void openMonthlyCard() {}

		@Override
		public boolean loneKingAuraUnlocked() {
			return true;
		}

		@Override
		public boolean loneKingAuraShown() {
			return loneKingShown;
		}

		@Override
		public void toggleLoneKingAura() {
			loneKingShown = !loneKingShown;
		}

		@Override
		public void openDoriaResonance() {}

		@Override
		public void titleAction(TitleScreenAction action, String titleId) {
			// Only OPEN is handled. The catalog is built and applied in a task handed to m_6937_,
			// so it uses the titleFocus in effect when the task runs.
			if (action == TitleScreenAction.OPEN) {
				f_96541_.m_6937_(() -> tome.applyTitles(titles()));
			}
		}

		@Override
		public void appearanceAction(String entryId, WeaponAppearanceService.Action action,
				@Nullable UUID item, int slot) {
			// Only OPEN is handled, by applying the fixed four-weapon selection from selection().
			if (action == WeaponAppearanceService.Action.OPEN) {
				f_96541_.m_6937_(() -> tome.applyAppearance(selection()));
			}
		}

		@Override
		public List<ItemStack> inventory() {
			return List.of();
		}

		private boolean gentlemanMet = true;

		@Override
		public boolean legendMet(String legend) {
			// Every legend counts as met unless gentlemanMet is false and the legend id contains
			// "gentleman".
			return gentlemanMet || !legend.contains("gentleman");
		}

		@Override
		public void close() {}

		@Nullable
		@Override
		public UUID playerId() {
			return PLAYER;
		}
	}

	/**
	 * Group entries are checked first and always map to EQUIPMENT, then the weapons tag, then the
	 * equipment tag; any other id falls to ITEM. fresh and entry both use this, so shelves and
	 * entry routes agree.
	 */
	static CodexCategory category(String id) {
		if (CodexEntries.groupForEntry(id).isPresent()) {
			return CodexCategory.EQUIPMENT;
		}
		if (WEAPONS.contains(id)) {
			return CodexCategory.WEAPON;
		}
		if (EQUIPMENT.contains(id)) {
			return CodexCategory.EQUIPMENT;
		}
		return CodexCategory.ITEM;
	}

	/**
	 * Loaded once from tag files when TomePreview is initialised; a missing file leaves its set
	 * empty, and those ids then fall through to ITEM.
	 */
	private static final Set<String> WEAPONS = Set.copyOf(PreviewScreen.tag("codex_weapons"));
	private static final Set<String> EQUIPMENT = Set.copyOf(PreviewScreen.tag("codex_equipment"));
}
