/*
 * The first title-screen init that finds a non-blank FW_LEGACY_PREVIEW swaps in a Driver screen,
 * which works through a fixed list of Shot entries. Each Shot supplies a fresh Scene, made of a
 * screen and a clock callback, through the choice, premiumCeremony, store or monthly helpers. For
 * each shot, Driver resizes the window to the shot's size, advances the clock in 1/60 s steps up
 * to the shot's time, and then writes one PNG named after the shot into that directory. When the
 * list runs out, Driver calls m_91395_.
 */
package com.example.mymod.LegacyChoice;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * When the FW_LEGACY_PREVIEW environment variable names an output directory, renders a scripted
 * set of legacy screen states once the title screen appears and saves each one as a screenshot.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyChoicePreview {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String ENV = "FW_LEGACY_PREVIEW";

    /**
     * started is set only once a run actually begins, so later TitleScreen inits do nothing for
     * the rest of the session.
     */
    private static boolean started;

    private LegacyChoicePreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        // A missing or blank variable returns before started is set, so every later title-screen
        // init checks the variable again.
        String out = System.getenv(ENV);
        if (out == null || out.isBlank()) {
            return;
        }
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The switch to Driver is passed to m_6937_ as a task rather than made directly inside the
        // init event handler.
        mc.m_6937_(() -> mc.m_91152_(new Driver(Path.of(out))));
    }

    /**
     * clock takes elapsed seconds and pushes them into the screen's preview animation. For store
     * scenes it drives both the base screen and the premium screen.
     */
    private record Scene(Screen screen, DoubleConsumer clock) {
    }

    /**
     * width and height are the window size requested for the shot, and seconds is the clock time
     * at which the frame is captured.
     */
    private record Shot(String name, int width, int height, float seconds,
                        Supplier<Scene> scene) {
    }

    /**
     * Entries are looked up in POOL in the order given, so the same ids in a different order give
     * a different slot arrangement.
     */
    private static List<LegacyChoices.Choice> offer(int... ids) {
        List<LegacyChoices.Choice> out = new ArrayList<>();
        for (int id : ids) {
            out.add(LegacyChoices.POOL.get(id));
        }
        return out;
    }

    private static Scene choice(Consumer<LegacyChoiceScreen> setup) {
        // The default offer is POOL entries 0 through 5.
        return choice(offer(0, 1, 2, 3, 4, 5), setup);
    }

    private static Scene choice(List<LegacyChoices.Choice> offer,
                                Consumer<LegacyChoiceScreen> setup) {
        LegacyChoiceScreen screen = new LegacyChoiceScreen(offer, false, true);
        // setup runs before the Scene is returned, so its preview state is already in place when
        // Driver first calls m_6575_ on the screen.
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    private static Scene premiumCeremony(int itemId, Consumer<LegacyChoiceScreen> setup) {
        // The ceremony screen offers exactly one choice, the describe result for the item at
        // itemId in premiumCatalog, and unlike choice it passes true as the first flag.
        Item item = LegacyChoices.premiumCatalog().get(itemId);
        LegacyChoiceScreen screen = new LegacyChoiceScreen(
                List.of(LegacyChoices.describe(item)), true, true);
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    private static Scene store(Consumer<LegacyPremiumScreen> setup) {
        LegacyChoiceScreen base = new LegacyChoiceScreen(
                offer(0, 2, 5, 6, 7, 9), false, true);
        // The base choice screen gets its mouse parked at -1,-1 and is passed to the premium
        // screen as its base. The clock lambda below advances both screens by the same seconds so
        // they animate in step.
        base.previewMouse(-1, -1);
        LegacyPremiumScreen screen =
                LegacyPremiumScreen.preview(base, LegacyPremiumScreen.Product.LEGACY_PACK);
        setup.accept(screen);
        return new Scene(screen, seconds -> {
            base.previewClock(seconds);
            screen.previewClock(seconds);
        });
    }

    private static Scene monthly(Consumer<LegacyPremiumScreen> setup) {
        LegacyPremiumScreen screen =
                LegacyPremiumScreen.preview(null, LegacyPremiumScreen.Product.MONTHLY_CARD);
        // The monthly flow has no base screen, and previewSpent is applied before setup, so setup
        // can still change that state afterwards.
        screen.previewSpent(3739);
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    /** Renders each scripted shot and saves it as a screenshot. */
    private static final class Driver extends Screen {

        /**
         * One step is one simulated 60 fps frame. A 1.5 s shot therefore takes about 90 steps, and
         * the last step is clamped by Math.min.
         */
        private static final float STEP = 1.0f / 60.0f;

        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * Read from FW_LEGACY_PREVIEW_ONLY. When it is null or blank, add keeps every shot.
         */
        private final String only;

        private Scene scene;
        /**
         * index stays at -1 until the first m_7856_ call starts the run, and time counts seconds
         * within the current shot.
         */
        private int index = -1;
        private double time;

        Driver(Path out) {
            super(Component.m_237113_("Legacy preview"));
            this.out = out;
            this.only = System.getenv("FW_LEGACY_PREVIEW_ONLY");
            // The shot list is fixed in the constructor, before the screen is first initialised.
            script();
        }

        /**
         * Shots are captured in the order they are added, not in file-name order. For example, 23b
         * runs after 25, and the 40s run before 36 to 38.
         */
        private void script() {
            int small = 1600;
            int medium = 900;

            add("01_idle", small, medium, 1.5f, () -> choice(s -> s.previewMouse(-1, -1)));
            add("02_hover_paladin", small, medium, 1.5f,
                    () -> choice(s -> s.previewMouse(LegacyChoiceScreen.slotCenterX(0), 128)));
            add("03_selected_ochokochi", small, medium, 1.5f, () -> choice(s -> {
                s.previewSelect(3);
                s.previewMouse(-1, -1);
            }));
            add("04_rotated_offer_chip", small, medium, 1.5f, () -> choice(
                    offer(0, 2, 5, 6, 7, 9), s -> {
                s.previewSelect(3);
                s.previewMouse(-1, -1);
                s.previewChip();
            }));
            add("05_selected_guanlan", small, medium, 1.5f, () -> choice(
                    offer(1, 3, 6, 7, 8, 9), s -> {
                s.previewSelect(3);
                s.previewMouse(-1, -1);
            }));
            add("06_selected_avalon_hover_rift", small, medium, 1.5f, () -> choice(
                    offer(1, 3, 6, 7, 8, 9), s -> {
                s.previewSelect(5);
                s.previewMouse(LegacyChoiceScreen.slotCenterX(4), 132);
            }));

            add("07_holding", small, medium, 1.5f, () -> choice(s -> {
                s.previewSelect(2);
                s.previewMouse(320, 336);
                s.previewHold(0.62f);
            }));
            // Shots 08 and 09 both start the seal at clock 1.5 s but are captured at 1.95 s and
            // 3.2 s, which is 0.45 s and 1.7 s into the seal.
            add("08_seal_fall", small, medium, 1.95f, () -> choice(s -> seal(s, 0)));
            add("09_seal_bound", small, medium, 3.2f, () -> choice(s -> seal(s, 4)));
            add("10_720p_selected", 1280, 720, 1.5f, () -> choice(s -> {
                s.previewSelect(4);
                s.previewMouse(-1, -1);
            }));

            // The store surface
            add("20_store", small, medium, 1.2f,
                    () -> store(s -> s.previewMouse(-1, -1)));
            add("21_store_hover_buy", small, medium, 1.2f,
                    () -> store(s -> s.previewMouse(320, 276)));

            // The sheet stage
            add("22_sheet", small, medium, 0.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewMouse(-1, -1);
            }));
            add("23_sheet_agreed", small, medium, 0.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewAgree();
                s.previewMouse(320, 300);
            }));
            add("24_swipe", small, medium, 1.0f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 0);
                s.previewMouse(-1, -1);
            }));
            add("25_swipe_drag", small, medium, 1.0f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 0);
                s.previewDrag(330);
            }));
            // Although its name sorts beside 23, this shot is added after 25 and so is captured
            // after the swipe shots.
            add("23b_sheet_uninsured", small, medium, 0.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewAgree();
                s.previewUninsured();
                s.previewMouse(-1, -1);
            }));
            // Swiped too fast.
            add("26_swipe_too_fast", small, medium, 0.2f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewMouse(-1, -1);
                s.previewCard(260, "legacy.fantasyweapons.premium.lcd.fast");
                s.previewFail("legacy.fantasyweapons.premium.lcd.fast", 0.18f);
            }));
            // At 0.09 s the clock takes six steps (five full ones and one clamped) before the
            // capture.
            add("26b_swipe_motion", small, medium, 0.09f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewCard(200, "legacy.fantasyweapons.premium.lcd.swipe");
                s.previewDrag(470);
            }));

            // Shots 27 and 28 set up identical state and differ only in capture time, 2.8 s
            // against 4.5 s.
            add("27_process", small, medium, 2.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PROCESS, 0);
                s.previewSwiped();
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.read");
                s.previewMouse(-1, -1);
            }));
            add("28_process_done", small, medium, 4.5f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PROCESS, 0);
                s.previewSwiped();
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.read");
                s.previewMouse(-1, -1);
            }));
            add("29_receipt_printing", small, medium, 1.2f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));
            add("30_receipt", small, medium, 2.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(515, 302);
            }));

            add("31_picker", small, medium, 1.0f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 4);
                s.previewMouse(-1, -1);
            }));
            add("32_picker_hover", small, medium, 1.0f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 4);
                s.previewMouse(146, 180);
            }));
            add("33_redeem", small, medium, 0.6f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 9);
                s.previewStage(LegacyPremiumScreen.Stage.REDEEM, 0);
                s.previewMouse(260, 236);
            }));
            // Shots 34 and 35 build the same ceremony scene and are captured at 1.2 s and 3.3 s.
            add("34_premium_ceremony", small, medium, 1.2f,
                    () -> premiumCeremony(12, s -> s.previewMouse(-1, -1)));
            add("35_premium_rise", small, medium, 3.3f,
                    () -> premiumCeremony(12, s -> s.previewMouse(-1, -1)));

            // The monthly card flow
            add("40_card_sheet", small, medium, 0.8f, () -> monthly(s -> {
                s.previewAgree();
                s.previewMouse(-1, -1);
            }));
            add("41_card_swipe", small, medium, 0.09f, () -> monthly(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewCard(150, "legacy.fantasyweapons.premium.lcd.swipe");
                s.previewDrag(430);
            }));
            add("42_card_receipt", small, medium, 2.8f, () -> monthly(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewSwiped();
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));

            // The store flow again at 1280x720.
            add("36_720p_store", 1280, 720, 1.2f,
                    () -> store(s -> s.previewMouse(-1, -1)));
            add("37_720p_picker", 1280, 720, 1.0f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 7);
                s.previewMouse(-1, -1);
            }));
            add("38_720p_receipt", 1280, 720, 2.8f, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));
        }

        private static void seal(LegacyChoiceScreen s, int slot) {
            s.previewSelect(slot);
            s.previewMouse(-1, -1);
            // The seal is placed at 1.5 s on the scene clock, so only shots whose seconds go past
            // 1.5 capture it in motion.
            s.previewSealAt(1.5);
        }

        private void add(String name, int width, int height, float seconds,
                         Supplier<Scene> scene) {
            // The match is a plain substring test. For example, "sheet" keeps 22_sheet,
            // 23_sheet_agreed, 23b_sheet_uninsured and 40_card_sheet.
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, seconds, scene));
            }
        }

        @Override
        protected void m_7856_() {
            // The first call creates the output directory and starts the first shot. A failure to
            // create the directory is only logged and the run carries on.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException e) {
                    LOGGER.error("Legacy preview cannot create {}", out, e);
                }
                next();
                return;
            }
            if (scene != null) {
                // Later calls pass this screen's current f_96543_ and f_96544_ on to the scene's
                // screen, so it lays itself out at the same size.
                scene.screen().m_6575_(f_96541_, f_96543_, f_96544_);
            }
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Nothing is drawn before the first scene exists or after the last shot has been
            // handled.
            if (scene == null || index >= shots.size()) {
                return;
            }
            if (f_96541_.m_91265_() != null) {
                // While an overlay is showing, draw the scene without capturing it.
                scene.clock().accept(0.0);
                scene.screen().m_88315_(g, mouseX, mouseY, 0.0f);
                return;
            }
            Shot shot = shots.get(index);
            // Advance the clock in fixed steps up to the shot's time, rendering each intermediate
            // frame so the animations run through to that moment.
            do {
                time = Math.min(shot.seconds(), time + STEP);
                scene.clock().accept(time);
                // The final clamped step is not drawn inside the loop. Intermediate frames are
                // flushed and the depth buffer is cleared so each step draws without the previous
                // step's depth.
                if (time < shot.seconds()) {
                    scene.screen().m_88315_(g, mouseX, mouseY, 0.0f);
                    g.m_280262_();
                    RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
                }
            } while (time < shot.seconds());
            // Covers the whole screen with two opaque colours before the final draw, so the
            // capture shows one scene frame over a fixed backdrop instead of over the intermediate
            // frames.
            g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF5A7090, 0xFF3E4A34);
            scene.screen().m_88315_(g, mouseX, mouseY, 0.0f);
            // Paint everything still queued first, so the capture is the finished frame, not the
            // frame with draws pending.
            g.m_280262_();
            // The try-with-resources closes the image after writing. A write failure is logged,
            // and the run still moves on to the next shot.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Legacy preview saved {}", shot.name());
            } catch (IOException e) {
                LOGGER.error("Legacy preview failed to save {}", shot.name(), e);
            }
            // All of a shot's stepping, the capture and the move to the next shot happen within a
            // single m_88315_ call.
            next();
        }

        private void next() {
            index++;
            time = 0.0;
            // After the last shot, index stays at shots.size(), which keeps m_88315_ returning
            // early.
            if (index >= shots.size()) {
                LOGGER.info("Legacy preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is resized only when either dimension differs, so consecutive shots of
            // the same size skip the resize.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // The supplier builds a new screen for every shot, so no preview state carries over
            // from one shot to the next.
            scene = shot.scene().get();
            scene.screen().m_6575_(f_96541_, f_96543_, f_96544_);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }
    }
}
