/*
 * Runs a scripted, self-checking walkthrough of the item-sheet tooltips and inspect panel in a
 * freshly created local world, and saves screenshots into an output directory. The walkthrough
 * starts only when the itemSheetPreviewOutput and itemSheetPreviewGameDir system properties are
 * both set. When the first title screen initialises, onTitle creates the world. After that, tick
 * stages the inventory on the integrated server and fills the STEPS queue from schedule or from
 * gallery. tick then runs one queued step at a time, only after input has settled and a frame has
 * rendered. A step is a lambda that feeds synthetic mouse and key input through the Forge screen
 * hooks, checks results with require, and captures images with shot. A passing run writes
 * preview-ok.txt, while any exception goes to fail, and both paths call m_91395_ on the client.
 */
package com.example.mymod.client.itemsheet;

import com.example.mymod.MyMod;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.mixin.client.ItemSheetPreviewMouseAccessor;
import com.example.mymod.tianshu.TianshuItemData;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/** Drives a real world and real inventory screens off the normal title menu. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ItemSheetPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Directory that receives the screenshots and the pass marker; null leaves every handler here
     * inactive.
     */
    private static final String OUTPUT =
            System.getProperty("fantasyweapons.itemSheetPreviewOutput");
    /**
     * Must resolve to the same real path as the client's game directory, which onTitle checks
     * before anything else runs.
     */
    private static final String GAME_DIR =
            System.getProperty("fantasyweapons.itemSheetPreviewGameDir");
    /**
     * Pending steps. tick polls one at a time, and a step may set stepReady to hold back the step
     * after it.
     */
    private static final Queue<Runnable> STEPS = new ArrayDeque<>();
    /**
     * LOW_SLOT and HIGH_SLOT hold the seeded swords at Sword Intent 24 and 78. They serve both as
     * inventory indices for server edits and as menu indices for slot().
     */
    private static final int LOW_SLOT = 9;
    private static final int HIGH_SLOT = 10;
    private static final int COMPARISON_SLOT = 12;
    private static final int MYTHIC_SLOT = 14;
    private static Path out;
    /**
     * Set once by onTitle, so a later title screen in the same session never starts a second run.
     */
    private static boolean started;
    private static boolean finished;
    /**
     * False until the world is joined and no screen is open; then prepare and the queue builders
     * run exactly once.
     */
    private static boolean staged;
    /**
     * Counts client ticks since the world began loading, for the timeout in tick.
     */
    private static int ticks;
    /**
     * Countdown of ticks before the next step may run: 35 after staging and 7 after each step.
     */
    private static int wait;
    /**
     * Instance id of the low sword, captured before any moves, so a later step can prove the
     * hotbar key moved that exact stack.
     */
    private static UUID lowInstance;
    /**
     * renderedScreen and renderedFrames come from afterScreenRender. tick compares them with
     * framesAtLastStep so that a step never runs against a container screen that has not drawn
     * since the previous step.
     */
    private static Screen renderedScreen;
    private static int renderedFrames;
    private static int framesAtLastStep;
    /**
     * Optional gate tested before polling the next step. tick clears it just before running a
     * step, so a step that sets it gates only its successor.
     */
    private static BooleanSupplier stepReady;
    /**
     * Gallery mode swaps the checked schedule for a screenshot loop over every codex item and
     * raises the timeout tenfold.
     */
    private static final boolean GALLERY = "1".equals(System.getenv("FW_ITEM_SHEET_GALLERY"));

    private ItemSheetPreview() {
    }

    /**
     * Waits for Post init on a TitleScreen. The actual work is posted with minecraft.execute, so
     * it runs after the current init event returns.
     */
    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (OUTPUT == null || GAME_DIR == null || started
                || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        started = true;
        minecraft.execute(() -> {
            try {
                // Guards against running the preview in an ordinary game directory: both paths are
                // canonicalised with toRealPath, so symlinks or relative forms still compare
                // equal.
                require(Path.of(GAME_DIR).toRealPath().equals(minecraft.f_91069_.toPath().toRealPath()),
                        "preview must run from the isolated game directory");
                out = Files.createDirectories(Path.of(OUTPUT));
                // Deletes any marker left from an earlier run, so a stale pass file cannot survive
                // a failed run.
                Files.deleteIfExists(out.resolve("preview-ok.txt"));
                minecraft.f_91066_.f_92126_ = false;
                minecraft.m_91301_().m_120588_(TutorialSteps.NONE);
                ClientPrefs.setItemSheets(true);
                boolean tooltipMods = "1".equals(System.getenv("FW_TOOLTIP_MODS"));
                // FW_TOOLTIP_MODS set to 1 demands that all four of these mods are loaded;
                // otherwise none of them may be. A mixed set fails the run at once.
                for (String modId : new String[]{"legendarytooltips", "equipmentcompare", "iceberg", "prism"}) {
                    require(ModList.get().isLoaded(modId) == tooltipMods,
                            "unexpected mod state: " + modId);
                }
                // The eight-character random suffix gives each run a new world name.
                String worldName = "item-sheet-" + UUID.randomUUID().toString().substring(0, 8);
                LevelSettings settings = new LevelSettings(
                        worldName,
                        GameType.SURVIVAL,
                        false,
                        Difficulty.PEACEFUL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // Creates and joins the world with the fixed seed 551823. The lambda picks the
                // preset from the registry lookup.
                minecraft.m_231466_()
                        .m_233157_(
                                worldName,
                                settings,
                                new WorldOptions(551_823L, false, false),
                                access -> access.m_175515_(Registries.f_256729_)
                                        .m_246971_(WorldPresets.f_226438_)
                                        .m_203334_()
                                        .m_247748_());
            } catch (Exception exception) {
                fail(minecraft, exception);
            }
        });
    }

    /**
     * Records which screen last drew and counts frames, so tick can tell whether the screen has
     * rendered since the previous step.
     */
    @SubscribeEvent
    public static void afterScreenRender(ScreenEvent.Render.Post event) {
        if (!started || finished) {
            return;
        }
        renderedScreen = event.getScreen();
        ++renderedFrames;
    }

    /**
     * Acts only at the END phase of a client tick, once per tick, and only between start and
     * finish.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !started || finished) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // The pre-increment limits a normal run to 2,399 ticks and a gallery run to 23,999;
            // the next tick throws and ends the run through fail.
            require(++ticks < (GALLERY ? 24_000 : 2_400), "preview timed out");
            // Holds off until onTitle has created the output directory and until the player and
            // integrated server exist with m_91265_() null. Returning here still consumes timeout
            // ticks.
            if (out == null || minecraft.f_91074_ == null || minecraft.m_91092_() == null
                    || minecraft.m_91265_() != null) {
                return;
            }
            // Staging waits for f_91080_ to be null, so no screen is open that the later
            // openInventory calls would replace mid-setup.
            if (!staged) {
                if (minecraft.f_91080_ != null) {
                    return;
                }
                staged = true;
                minecraft.f_91065_.m_93076_().m_93795_(false);
                prepare(minecraft);
                if (GALLERY) {
                    gallery(minecraft);
                } else {
                    schedule(minecraft);
                }
                // prepare's edits happen on the server thread. This gate keeps the first step from
                // running until the client copy shows the sword in both menu slots 9 and 10.
                stepReady = () -> minecraft.f_91074_.m_150109_().m_8020_(LOW_SLOT)
                        .m_150930_(MyMod.TIANSHU_EDICT_SWORD.get())
                        && minecraft.f_91074_.m_150109_().m_8020_(HIGH_SLOT)
                        .m_150930_(MyMod.TIANSHU_EDICT_SWORD.get());
                wait = 35;
                return;
            }
            // Worked example: after a step wait is 7. The next six ticks return here, and the
            // seventh reaches 0 and falls through. Blocked ticks keep decrementing, which is
            // harmless because the test is only > 0.
            if (--wait > 0) {
                return;
            }
            // Skipped while a container screen is open but the last draw was of a different
            // screen, or no frame has drawn since framesAtLastStep. Non-container screens do not
            // wait on frames.
            if (minecraft.f_91080_ instanceof AbstractContainerScreen
                    && (renderedScreen != minecraft.f_91080_ || renderedFrames == framesAtLastStep)) {
                return;
            }
            if (stepReady != null && !stepReady.getAsBoolean()) {
                return;
            }
            stepReady = null;
            Runnable step = STEPS.poll();
            // An empty queue means every step passed, so the marker is written before the client
            // is stopped.
            if (step == null) {
                Files.writeString(out.resolve("preview-ok.txt"),
                        "ITEM SHEET PREVIEW passed\n");
                LOGGER.info("ITEM SHEET PREVIEW passed: {}", out);
                finished = true;
                minecraft.m_91395_();
                return;
            }
            step.run();
            // The frame count is taken after the step runs, so a screen the step opens must itself
            // draw before the next step.
            framesAtLastStep = renderedFrames;
            wait = 7;
        } catch (Exception exception) {
            fail(minecraft, exception);
        }
    }

    /**
     * Runs on the server via onServer and returns before the edits apply, hence the stepReady gate
     * in tick. Slot 12 and slot 14 get the hover comparison item and the thunder trident.
     */
    private static void prepare(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ItemStack low = sword(24);
            ItemStack high = sword(78);
            high.m_41663_(Enchantments.f_44977_, 2);
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42388_));
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(LOW_SLOT, low);
            player.m_150109_().m_6836_(HIGH_SLOT, high);
            player.m_150109_().m_6836_(COMPARISON_SLOT, new ItemStack(Items.f_42383_));
            player.m_150109_().m_6836_(MYTHIC_SLOT, new ItemStack(MyMod.THUNDER_TRIDENT.get()));
            // Registers the enchanted high sword as discovered through the inventory before any
            // screen opens.
            CodexDiscoveryService.discover(player, high, CodexDiscoverySource.INVENTORY);
            player.f_36095_.m_38946_();
        });
    }

    /** Puts each Codex item into a slot in turn, then captures its hover, Shift hover and panel. */
    private static void gallery(Minecraft minecraft) {
        TagKey<Item> codex = ItemTags.create(new ResourceLocation("fantasyweapons", "codex_entries"));
        List<Item> items = ForgeRegistries.ITEMS.tags().getTag(codex).stream().toList();
        // Opens the inventory once at GUI scale 2. Every item then reuses LOW_SLOT, overwriting
        // the previous item.
        STEPS.add(() -> openInventory(minecraft, 2));
        for (Item item : items) {
            String id = ForgeRegistries.ITEMS.getKey(item).m_135815_();
            // Each input and each capture is its own step, so tick's seven-tick wait and
            // fresh-frame check come between a state change and its screenshot.
            STEPS.add(() -> {
                onServer(minecraft, player -> {
                    player.m_150109_().m_6836_(LOW_SLOT, new ItemStack(item));
                    player.f_36095_.m_38946_();
                });
                // Holds the pointer step until the client's menu slot shows the new item.
                stepReady = () -> slot(minecraft, LOW_SLOT).m_7993_().m_150930_(item);
            });
            STEPS.add(() -> pointSlot(minecraft, LOW_SLOT));
            STEPS.add(() -> shot(minecraft, "gallery-" + id + "-1-hover"));
            STEPS.add(() -> setShift(minecraft, true));
            STEPS.add(() -> {
                shot(minecraft, "gallery-" + id + "-2-shift");
                setShift(minecraft, false);
            });
            // Re-points before Alt, because Shift input in the previous steps may have changed
            // what is hovered.
            STEPS.add(() -> {
                pointSlot(minecraft, LOW_SLOT);
                tap(minecraft, GLFW.GLFW_KEY_LEFT_ALT);
            });
            // Items for which Alt opened no panel get no panel shot, and Esc is sent only while a
            // session is still open.
            STEPS.add(() -> {
                if (ItemSheetInspection.currentSession() != null) {
                    shot(minecraft, "gallery-" + id + "-3-panel");
                }
                if (ItemSheetInspection.currentSession() != null) {
                    tap(minecraft, GLFW.GLFW_KEY_ESCAPE);
                }
            });
        }
    }

    /**
     * Builds the checked run. Most steps cause an input or state change and the following step
     * asserts or captures it, relying on the gap tick enforces. Steps are ordered: later ones
     * expect the slots, bindings and screen that earlier ones left behind.
     */
    private static void schedule(Minecraft minecraft) {
        STEPS.add(() -> openInventory(minecraft, 2));
        STEPS.add(() -> {
            // Each sword must read from its seeded value up to 15 above it, e.g. 24 to 39. The
            // legacy intent line must be absent while sheets are on.
            assertIntent(slot(minecraft, LOW_SLOT).m_7993_(), 24, 39);
            assertIntent(slot(minecraft, HIGH_SLOT).m_7993_(), 78, 93);
            assertLegacyText(minecraft, false);
            lowInstance = TianshuItemData.instanceId(slot(minecraft, LOW_SLOT).m_7993_());
            pointSlot(minecraft, LOW_SLOT);
        });
        STEPS.add(() -> shot(minecraft, "gui2-hover-low-intent"));
        STEPS.add(() -> pointSlot(minecraft, HIGH_SLOT));
        STEPS.add(() -> shot(minecraft, "gui2-hover-high-intent-enchanted"));
        // Shift stays held through the next several steps until the step after the advanced hover
        // releases it.
        STEPS.add(() -> setShift(minecraft, true));
        STEPS.add(() -> {
            require(Screen.m_96638_(), "expanded hover must receive the preview's Shift state");
            shot(minecraft, "gui2-shift-expanded");
        });
        // The comparison shots exist only when equipmentcompare is loaded, matching the mod check
        // in onTitle.
        if (ModList.get().isLoaded("equipmentcompare")) {
            STEPS.add(() -> pointSlot(minecraft, COMPARISON_SLOT));
            STEPS.add(() -> shot(minecraft, "gui2-shift-equipment-compare-iron-vs-diamond"));
        }
        STEPS.add(() -> pointSlot(minecraft, MYTHIC_SLOT));
        STEPS.add(() -> shot(minecraft, "gui2-mythic-frame"));
        STEPS.add(() -> {
            // f_92125_ is on only for the gui4 advanced-hover shot and is cleared again one step
            // later.
            minecraft.f_91066_.f_92125_ = true;
            openInventory(minecraft, 4);
            pointSlot(minecraft, HIGH_SLOT);
        });
        STEPS.add(() -> shot(minecraft, "gui4-shift-advanced-hover"));
        STEPS.add(() -> {
            minecraft.f_91066_.f_92125_ = false;
            setShift(minecraft, false);
        });
        STEPS.add(() -> {
            openInventory(minecraft, 3);
            pointSlot(minecraft, LOW_SLOT);
        });
        STEPS.add(() -> openPanelAt(minecraft, LOW_SLOT));
        // Five skill cards, indices 0 to 4. skillIndex is a per-iteration copy because the lambdas
        // need an effectively final value.
        for (int index = 0; index < 5; index++) {
            int skillIndex = index;
            STEPS.add(() -> pointHit(minecraft, Hit.skill(skillIndex)));
            STEPS.add(() -> {
                InspectSession session = requireSession(minecraft);
                require(session.selectedSkillIndex() == skillIndex,
                        "hover must select skill " + skillIndex);
                shot(minecraft, "gui3-panel-" + session.selectedSkill().id());
            });
        }
        // The click must be consumed and lock the selection, which is still skill 4 from the last
        // hover. Hovering skill 0 afterwards tests that the lock holds.
        STEPS.add(() -> {
            click(minecraft, true);
            require(requireSession(minecraft).selectionLocked(), "click must lock skill selection");
            pointHit(minecraft, Hit.skill(0));
        });
        STEPS.add(() -> {
            require(requireSession(minecraft).selectedSkillIndex() == 4,
                    "hover must preserve locked selection");
            // Raises the live intent on the server and waits until the client stack shows at least
            // 43, so the open panel is checked against updated data.
            onServer(minecraft, player -> {
                TianshuItemData.setIntent(player.m_150109_().m_8020_(LOW_SLOT), player, 43);
                player.f_36095_.m_38946_();
            });
            stepReady = () -> TianshuItemData.intent(slot(minecraft, LOW_SLOT).m_7993_()) >= 43;
        });
        STEPS.add(() -> {
            assertIntent(requireSession(minecraft).context().stack(), 43, 49);
            shot(minecraft, "gui3-panel-live-intent-locked");
            Screen source = minecraft.f_91080_;
            // Esc is pressed twice without a release in between. Both presses must be eaten, and
            // releasing must leave the same container on screen with the session gone.
            require(press(minecraft, GLFW.GLFW_KEY_ESCAPE), "panel must eat Esc");
            require(press(minecraft, GLFW.GLFW_KEY_ESCAPE), "panel must eat repeat Esc until release");
            release(minecraft, GLFW.GLFW_KEY_ESCAPE);
            require(minecraft.f_91080_ == source && ItemSheetInspection.currentSession() == null,
                    "Esc must leave the container open");
            pointSlot(minecraft, LOW_SLOT);
        });
        STEPS.add(() -> shot(minecraft, "gui3-escape-container-still-open"));
        // Opens the panel and taps Alt a second time to check that Alt toggles the panel closed.
        STEPS.add(() -> {
            openPanelAt(minecraft, LOW_SLOT);
            tap(minecraft, GLFW.GLFW_KEY_LEFT_ALT);
            require(ItemSheetInspection.currentSession() == null, "second Alt must close");
        });
        // For each corner, slot 10 is pushed against that edge at GUI scale 4. The panel must keep
        // a 4-unit margin from every edge of the screen and sit entirely beyond one side of the
        // slot anchor.
        for (String corner : new String[]{"top-left", "top-right", "bottom-left", "bottom-right"}) {
            STEPS.add(() -> {
                minecraft.f_91066_.m_231928_().m_231514_(4);
                minecraft.m_5741_();
                minecraft.m_91152_(new CornerInventory(minecraft, corner));
                require(minecraft.m_91268_().m_85449_() == 4.0,
                        "fixture needs actual GUI Scale 4");
                pointSlot(minecraft, HIGH_SLOT);
            });
            STEPS.add(() -> {
                openPanelAt(minecraft, HIGH_SLOT);
                PanelRect panel = rect(minecraft);
                PanelRect source = ItemSheetInspection.anchor(
                        requireSession(minecraft).screen(), slot(minecraft, HIGH_SLOT));
                require(panel.x() >= 4 && panel.right() <= minecraft.f_91080_.f_96543_ - 4
                                && panel.y() >= 4 && panel.bottom() <= minecraft.f_91080_.f_96544_ - 4,
                        "panel must fit at " + corner);
                // No overlap means one of the following holds: the panel is wholly left of the
                // source, wholly right of it, wholly above it, or wholly below it.
                require(panel.right() <= source.x() || panel.x() >= source.right()
                                || panel.bottom() <= source.y() || panel.y() >= source.bottom(),
                        "panel overlapped source");
            });
            STEPS.add(() -> shot(minecraft, "gui4-panel-" + corner));
        }
        // With slot 10 centred at scale 4, the panel must come out smaller than its measured full
        // size in height or width. Skill 3 is hovered so the later scroll checks have a selected
        // detail to scroll.
        STEPS.add(() -> {
            minecraft.f_91066_.m_231928_().m_231514_(4);
            minecraft.m_5741_();
            minecraft.m_91152_(new CornerInventory(minecraft, "center"));
            pointSlot(minecraft, HIGH_SLOT);
        });
        STEPS.add(() -> {
            openPanelAt(minecraft, HIGH_SLOT);
            InspectSession session = requireSession(minecraft);
            PanelRect panel = rect(minecraft);
            require(panel.height() < InspectPanelView.measure(session, minecraft.f_91080_.f_96543_,
                            minecraft.f_91080_.f_96544_).height()
                            || panel.width() < InspectPanelView.measure(session, minecraft.f_91080_.f_96543_,
                            minecraft.f_91080_.f_96544_).width(),
                    "fixture must exercise reduced placement");
            pointHit(minecraft, Hit.skill(3));
        });
        STEPS.add(() -> {
            InspectSession session = requireSession(minecraft);
            // A single downward notch, -1.0, must be consumed by the panel and move detailScroll
            // above zero.
            require(ForgeHooksClient.onScreenMouseScrollPre(
                            minecraft.f_91067_, minecraft.f_91080_, -1.0D),
                    "panel must consume scrolling");
            require(session.detailScroll() > 0, "reduced detail must scroll");
        });
        STEPS.add(() -> shot(minecraft, "gui4-reduced-detail-scrolled"));
        STEPS.add(() -> {
            InspectSession session = requireSession(minecraft);
            // Forty notches are more than the detail needs, so the scroll must clamp exactly at
            // lastLine; e.g. if lastLine is 12 it must read 12, not 40.
            for (int i = 0; i < 40; i++) {
                ForgeHooksClient.onScreenMouseScrollPre(minecraft.f_91067_, minecraft.f_91080_, -1.0D);
            }
            int last = InspectPanelView.lastLine(session, rect(minecraft));
            require(last > 0 && session.detailScroll() == last,
                    "wheel must reach the last line (" + last + ")");
        });
        STEPS.add(() -> shot(minecraft, "gui4-reduced-detail-end"));
        STEPS.add(() -> {
            openInventory(minecraft, 2);
            pointSlot(minecraft, HIGH_SLOT);
        });
        // With Shift held over the open panel, the next click must not be consumed. It then
        // reaches the screen as a normal Shift-click on the hovered slot.
        STEPS.add(() -> {
            openPanelAt(minecraft, HIGH_SLOT);
            setShift(minecraft, true);
        });
        STEPS.add(() -> {
            require(Screen.m_96638_(), "Shift quick move must receive the preview's Shift state");
            click(minecraft, false);
            setShift(minecraft, false);
            require(ItemSheetInspection.currentSession() == null, "outside click must dismiss");
        });
        STEPS.add(() -> {
            AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) minecraft.f_91080_;
            // The high sword must leave slot 10 and land in menu slot 38 with nothing on
            // m_142621_().
            require(slot(minecraft, HIGH_SLOT).m_7993_().m_41619_()
                            && container.m_6262_().m_142621_().m_41619_()
                            && slot(minecraft, 38).m_7993_().m_150930_(MyMod.TIANSHU_EDICT_SWORD.get()),
                    "outside Shift click must quick move to the hotbar and keep the cursor empty");
            pointSlot(minecraft, LOW_SLOT);
        });
        // Key 3 on the low sword must move that same instance, checked by lowInstance, into menu
        // slot 38. It must also close the panel whose source slot changed.
        STEPS.add(() -> {
            openPanelAt(minecraft, LOW_SLOT);
            tap(minecraft, GLFW.GLFW_KEY_3);
        });
        STEPS.add(() -> {
            require(slot(minecraft, 38).m_6657_()
                            && lowInstance.equals(TianshuItemData.instanceId(slot(minecraft, 38).m_7993_()))
                            && ItemSheetInspection.currentPanel(minecraft.f_91080_) == null,
                    "hotbar shortcut must move the original sword and invalidate the old source");
            pointSlot(minecraft, 38);
        });
        STEPS.add(() -> {
            openPanelAt(minecraft, 38);
            tap(minecraft, GLFW.GLFW_KEY_Q);
        });
        STEPS.add(() -> {
            require(slot(minecraft, 38).m_7993_().m_41619_()
                            && ItemSheetInspection.currentPanel(minecraft.f_91080_) == null,
                    "Q must drop and invalidate the source");
            // Q dropped the sword, so a fresh intent-24 sword is put back at LOW_SLOT on the
            // server, gated until the client sees it.
            onServer(minecraft, player -> {
                player.m_150109_().m_6836_(LOW_SLOT, sword(24));
                player.f_36095_.m_38946_();
            });
            stepReady = () -> slot(minecraft, LOW_SLOT).m_7993_().m_150930_(MyMod.TIANSHU_EDICT_SWORD.get());
        });
        STEPS.add(() -> {
            openPanelAt(minecraft, LOW_SLOT);
            pointHit(minecraft, Hit.skill(4));
        });
        STEPS.add(() -> {
            require(requireSession(minecraft).selectedSkillIndex() == 4,
                    "the fifth card must be reachable");
            shot(minecraft, "gui2-panel-execution");
        });
        // Rebinds inspect to Control+I. The finally block restores the default binding and
        // releases the modifier even if a require throws.
        STEPS.add(() -> {
            openInventory(minecraft, 2);
            pointSlot(minecraft, LOW_SLOT);
            InputConstants.Key inspectKey =
                    InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_I);
            ItemSheetTooltip.INSPECT.setKeyModifierAndCode(KeyModifier.CONTROL, inspectKey);
            KeyMapping.m_90854_();
            // KeyModifier.CONTROL maps to the Command key on macOS
            int controlKey = Minecraft.f_91002_ ? GLFW.GLFW_KEY_LEFT_SUPER : GLFW.GLFW_KEY_LEFT_CONTROL;
            try {
                require(!ItemSheetTooltip.matchesInspect(inspectKey), "Ctrl+I must require Ctrl");
                press(minecraft, controlKey);
                require(tap(minecraft, GLFW.GLFW_KEY_I), "Ctrl+I must be consumed");
                require(requireSession(minecraft).slotIndex() == LOW_SLOT,
                        "Ctrl+I opened the wrong slot");
            } finally {
                release(minecraft, controlKey);
                ItemSheetTooltip.INSPECT.setToDefault();
                KeyMapping.m_90854_();
            }
        });
        STEPS.add(() -> {
            openInventory(minecraft, 2);
            // With sheets disabled, Alt must pass through unconsumed, and the legacy intent line
            // must reappear in both tooltip variants. The preference is turned back on in the same
            // step.
            ClientPrefs.setItemSheets(false);
            pointSlot(minecraft, LOW_SLOT);
        });
        STEPS.add(() -> {
            require(!press(minecraft, GLFW.GLFW_KEY_LEFT_ALT),
                    "disabled sheets must pass through Alt");
            release(minecraft, GLFW.GLFW_KEY_LEFT_ALT);
            assertLegacyText(minecraft, true);
            shot(minecraft, "gui2-disabled-legacy-tooltip");
            ClientPrefs.setItemSheets(true);
        });
        // Bind inspect to the left mouse button to check that Shift-click still quick-moves.
        STEPS.add(() -> {
            // m_90848_ sets the inspect binding to the left mouse button, and the following step
            // resets it to INSPECT.m_90861_().
            ItemSheetTooltip.INSPECT.m_90848_(
                    InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_LEFT));
            KeyMapping.m_90854_();
            openInventory(minecraft, 2);
            pointSlot(minecraft, LOW_SLOT);
        });
        STEPS.add(() -> {
            // The click must not be consumed, must not open the panel, and must leave LOW_SLOT
            // empty.
            setShift(minecraft, true);
            click(minecraft, false);
            setShift(minecraft, false);
            require(ItemSheetInspection.currentSession() == null,
                    "Shift-click must not open the panel");
            require(!slot(minecraft, LOW_SLOT).m_6657_(),
                    "Shift-click must quick-move the sword out of its slot");
            ItemSheetTooltip.INSPECT.m_90848_(ItemSheetTooltip.INSPECT.m_90861_());
            KeyMapping.m_90854_();
        });
        // Places an intent-60 sword at inventory index 5 and switches the player to creative on
        // the server. The next step only requires that the current screen is then the creative
        // inventory.
        STEPS.add(() -> onServer(minecraft, player -> {
            player.m_150109_().m_6836_(5, sword(60));
            player.m_143403_(GameType.CREATIVE);
            player.f_36095_.m_38946_();
        }));
        STEPS.add(() -> {
            require(minecraft.f_91080_ instanceof CreativeModeInventoryScreen,
                    "expected creative inventory");
            CreativeModeInventoryScreen creative = (CreativeModeInventoryScreen) minecraft.f_91080_;
            // Finds the menu slot backed by the player's inventory whose m_150661_() is 5, and
            // passes its f_40219_ as the menu index.
            openPanelAt(minecraft,
                    creative.m_6262_().f_38839_.stream()
                            .filter(slot -> slot.f_40218_ == minecraft.f_91074_.m_150109_()
                                    && slot.m_150661_() == 5)
                            .findFirst()
                            .orElseThrow()
                            .f_40219_);
            // T must close the panel while the same creative screen object stays current.
            tap(minecraft, GLFW.GLFW_KEY_T);
            require(minecraft.f_91080_ == creative && ItemSheetInspection.currentPanel(creative) == null,
                    "switching creative tabs must close the panel in the same screen");
        });
    }

    /**
     * Writes the GUI scale option and calls m_5741_ before building the screen, so the new screen
     * is created after those calls.
     */
    private static void openInventory(Minecraft minecraft, int guiScale) {
        minecraft.f_91066_.m_231928_().m_231514_(guiScale);
        minecraft.m_5741_();
        minecraft.m_91152_(new InventoryScreen(minecraft.f_91074_));
        minecraft.m_91300_().m_94919_();
    }

    /**
     * Asynchronous: the action is queued on the server thread and runs after this returns. The
     * player is looked up there by the client player's UUID at run time.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> action.accept(server.m_6846_().m_11259_(id)));
    }

    /**
     * Writes the intent directly into the stack's tag under the
     * fantasyweapons:tianshu_sword_intent key.
     */
    private static ItemStack sword(int intent) {
        ItemStack stack = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        stack.m_41784_().m_128405_("fantasyweapons:tianshu_sword_intent", intent);
        return stack;
    }

    /**
     * Reads the tianshu_intent state through a fresh SheetContext. It must be a Gauge of capacity
     * 100 whose current value lies in min..max inclusive.
     */
    private static void assertIntent(ItemStack stack, int min, int max) {
        ItemSheet sheet = ItemSheets.get(stack);
        require(sheet != null, "missing sheet for " + stack);
        SheetStateProviders.Value value =
                new SheetContext(sheet, stack, null, false, false, 0, -1).state("tianshu_intent");
        require(value instanceof SheetStateProviders.Gauge gauge
                        && gauge.capacity() == 100 && gauge.current() >= min && gauge.current() <= max,
                "expected Sword Intent in " + min + ".." + max + " for " + stack + ", got " + value);
    }

    /**
     * Indexes the menu of the current screen, so it throws ClassCastException whenever that screen
     * is not a container screen.
     */
    private static Slot slot(Minecraft minecraft, int index) {
        return ((AbstractContainerScreen<?>) minecraft.f_91080_).m_6262_().m_38853_(index);
    }

    /**
     * Checks two tooltip builds: with the client player and the default flag, and with no player
     * and the m_257777_() variant, which the message calls creative search text.
     */
    private static void assertLegacyText(Minecraft minecraft, boolean expected) {
        ItemStack item = slot(minecraft, LOW_SLOT).m_7993_();
        require(hasLegacyIntent(item, minecraft.f_91074_, TooltipFlag.Default.f_256752_) == expected,
                "unexpected legacy intent line in inventory tooltip");
        require(hasLegacyIntent(item, null, TooltipFlag.Default.f_256752_.m_257777_()) == expected,
                "unexpected legacy intent line in creative search text");
    }

    /**
     * Matches a tooltip line by its translation key only, so argument values and formatting do not
     * matter.
     */
    private static boolean hasLegacyIntent(ItemStack stack, Player player, TooltipFlag flag) {
        return stack.m_41651_(player, flag).stream().anyMatch(line ->
                line.m_214077_() instanceof TranslatableContents contents
                        && contents.m_237508_().equals("tooltip.fantasyweapons.tianshu.intent"));
    }

    /**
     * Aims 8 GUI units right of and below the slot anchor's top-left corner.
     */
    private static void pointSlot(Minecraft minecraft, int index) {
        PanelRect rect = ItemSheetInspection.anchor((AbstractContainerScreen<?>) minecraft.f_91080_,
                slot(minecraft, index));
        point(minecraft, rect.x() + 8, rect.y() + 8);
    }

    private static void openPanelAt(Minecraft minecraft, int index) {
        pointSlot(minecraft, index);
        require(tap(minecraft, GLFW.GLFW_KEY_LEFT_ALT), "Alt was not consumed at slot " + index);
        require(requireSession(minecraft).slotIndex() == index, "Alt opened the wrong slot");
    }

    /**
     * Scans the panel row by row, one GUI unit at a time, and points one unit past the first
     * coordinate whose hit test equals target. The cost grows with panel width times height, and
     * it throws if no point matches.
     */
    private static void pointHit(Minecraft minecraft, Hit target) {
        InspectSession session = requireSession(minecraft);
        PanelRect rect = rect(minecraft);
        for (int y = rect.y(); y < rect.bottom(); y++) {
            for (int x = rect.x(); x < rect.right(); x++) {
                if (InspectPanelView.hitTest(session, rect, x, y).equals(target)) {
                    point(minecraft, x + 1, y + 1);
                    return;
                }
            }
        }
        throw new IllegalStateException("preview cannot find " + target);
    }

    /**
     * Converts GUI units to window coordinates with the m_85443_()/m_85445_() and
     * m_85444_()/m_85446_() ratios. For example, with a ratio of 4, guiX 100 becomes 400. click
     * applies the inverse ratios to read the same GUI point back.
     */
    private static void point(Minecraft minecraft, int guiX, int guiY) {
        Window window = minecraft.m_91268_();
        ((ItemSheetPreviewMouseAccessor) minecraft.f_91067_).itemSheetPreview$move(
                window.m_85439_(),
                (double) guiX * window.m_85443_() / window.m_85445_(),
                (double) guiY * window.m_85444_() / window.m_85446_());
    }

    /**
     * Always uses button 0. The press goes first to the Forge pre hook, and the screen handles it
     * only if the hook did not consume it. The release is routed separately, whatever happened to
     * the press.
     */
    private static void click(Minecraft minecraft, boolean expectConsumed) {
        Screen screen = minecraft.f_91080_;
        Window window = minecraft.m_91268_();
        double x = minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_();
        double y = minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_();
        int button = 0;
        boolean consumed = ForgeHooksClient.onScreenMouseClickedPre(screen, x, y, button);
        require(consumed == expectConsumed, "unexpected mouse press routing");
        if (!consumed) {
            screen.m_6375_(x, y, button);
        }
        if (!ForgeHooksClient.onScreenMouseReleasedPre(screen, x, y, button)) {
            screen.m_6348_(x, y, button);
        }
    }

    /** Keys the preview currently holds down. */
    private static final Set<Integer> HELD = new HashSet<>();

    /**
     * Public query that reports true only during a preview run and only for keys pressed here and
     * not yet released.
     */
    public static boolean holding(int keyCode) {
        return OUTPUT != null && GAME_DIR != null && HELD.contains(keyCode);
    }

    /**
     * The key joins HELD before dispatch, so code running during the event already sees it as
     * held. Returns true only when the Forge pre hook consumed the press; a press the screen
     * handled itself still returns false.
     */
    private static boolean press(Minecraft minecraft, int keyCode) {
        HELD.add(keyCode);
        Screen screen = minecraft.f_91080_;
        if (ForgeHooksClient.onScreenKeyPressedPre(
                screen, keyCode, GLFW.glfwGetKeyScancode(keyCode), 0)) {
            return true;
        }
        screen.m_7933_(keyCode, GLFW.glfwGetKeyScancode(keyCode), 0);
        return false;
    }

    /**
     * Removes the key from HELD even when no screen is open, in which case the release is not
     * dispatched.
     */
    private static void release(Minecraft minecraft, int keyCode) {
        HELD.remove(keyCode);
        Screen screen = minecraft.f_91080_;
        if (screen != null
                && !ForgeHooksClient.onScreenKeyReleasedPre(
                screen, keyCode, GLFW.glfwGetKeyScancode(keyCode), 0)) {
            screen.m_7920_(keyCode, GLFW.glfwGetKeyScancode(keyCode), 0);
        }
    }

    /**
     * Press followed immediately by release; the result reflects only whether the press was
     * consumed.
     */
    private static boolean tap(Minecraft minecraft, int keyCode) {
        boolean consumed = press(minecraft, keyCode);
        release(minecraft, keyCode);
        return consumed;
    }

    private static boolean shiftHeld;

    /**
     * Updates shiftHeld before dispatching Left Shift, so holdingShift already reflects the new
     * state while the screen handles the key.
     */
    private static void setShift(Minecraft minecraft, boolean down) {
        shiftHeld = down;
        if (down) {
            press(minecraft, GLFW.GLFW_KEY_LEFT_SHIFT);
        } else {
            release(minecraft, GLFW.GLFW_KEY_LEFT_SHIFT);
        }
    }

    public static boolean holdingShift() {
        return OUTPUT != null && GAME_DIR != null && shiftHeld;
    }

    /**
     * Throws unless the current screen has a pinned panel, then returns the current session.
     */
    private static InspectSession requireSession(Minecraft minecraft) {
        require(rect(minecraft) != null, "expected pinned panel");
        return ItemSheetInspection.currentSession();
    }

    private static PanelRect rect(Minecraft minecraft) {
        PanelRect rect = ItemSheetInspection.currentPanel(minecraft.f_91080_);
        require(rect != null, "panel is closed");
        return rect;
    }

    /**
     * Writes <name>.png into the output directory. try-with-resources closes the image, and any
     * failure becomes an IllegalStateException that ends the run through tick's catch.
     */
    private static void shot(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            throw new IllegalStateException("could not capture " + name, exception);
        }
        LOGGER.info("ITEM SHEET PREVIEW captured {}", name);
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Releases a held Shift first. A cleanup error is attached to the original exception as
     * suppressed, so the original cause is the one logged.
     */
    private static void fail(Minecraft minecraft, Exception exception) {
        if (shiftHeld) {
            try {
                setShift(minecraft, false);
            } catch (RuntimeException cleanup) {
                exception.addSuppressed(cleanup);
            }
        }
        LOGGER.error("ITEM SHEET PREVIEW failed", exception);
        finished = true;
        minecraft.m_91395_();
    }

    /** An inventory screen that places slot 10 at the requested corner or in the center. */
    private static final class CornerInventory extends InventoryScreen {
        /**
         * One of top-left, top-right, bottom-left, bottom-right or center; the corner names are
         * matched by their start and end words.
         */
        private final String corner;

        private CornerInventory(Minecraft minecraft, String corner) {
            super(minecraft.f_91074_);
            this.corner = corner;
        }

        @Override
        protected void m_7856_() {
            // Runs the inherited layout first, then overwrites f_97735_ and f_97736_ so slot 10
            // lands at the requested place.
            super.m_7856_();
            Slot origin = m_6262_().m_38853_(10);
            if (corner.equals("center")) {
                // Worked example: with f_96543_ 320 and slot 10 at f_40220_ 8, f_97735_ becomes
                // 160 - 8 - 8 = 144.
                this.f_97735_ = this.f_96543_ / 2 - origin.f_40220_ - 8;
                this.f_97736_ = this.f_96544_ / 2 - origin.f_40221_ - 8;
            } else {
                // Left corners use 5, right corners use f_96543_ minus 21; e.g. an f_96543_ of 480
                // gives 459, and the same rule applies vertically with f_96544_.
                int x = corner.endsWith("left") ? 5 : this.f_96543_ - 21;
                int y = corner.startsWith("top") ? 5 : this.f_96544_ - 21;
                this.f_97735_ = x - origin.f_40220_;
                this.f_97736_ = y - origin.f_40221_;
            }
        }
    }
}
