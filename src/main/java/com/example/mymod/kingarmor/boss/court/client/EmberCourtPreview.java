/*
 * Runs an unattended screenshot tour of the court when an environment variable names an output
 * directory. On the first title screen it creates a creative world, and per-tick logic then moves
 * through stages: wait for the world, enter the court, tour, leave. Each tour Step is applied by
 * next(), which teleports the server player to the beat, runs the step's server or dialogue action
 * and starts a settle countdown. When that countdown ends, capture() writes a PNG if the step
 * names a shot. Server-side work is handed to the integrated server through onServer(), while the
 * static stage, index and wait counters stay on the client side.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Self-driving camera tour of the court for screenshots — enabled by the
 * FW_EMBER_COURT_PREVIEW=<output directory> environment variable. It creates a
 * flat world, enters the court, parks the camera on every audience beat, writes
 * a PNG of each one, deletes the world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberCourtPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The value is the output directory. The same name with "_ONLY" appended selects which shots
     * are captured.
     */
    private static final String ENV = "FW_EMBER_COURT_PREVIEW";
    /**
     * Save name of the throwaway world. It is deleted both before creation and after the tour, so
     * a world left by an interrupted run is never reused.
     */
    private static final String WORLD = "zz_fw_ember_court_preview";

    /** One camera beat. Eye and look are offsets from the arena centre. */
    private record Step(@Nullable String shot,
                        Vec3 eye,
                        Vec3 look,
                        int settle,
                        @Nullable Consumer<ServerPlayer> server,
                        @Nullable Consumer<CourtDialogueScreen> dialogue) {}

    /**
     * Stays null unless the variable is set, and onClientTick returns at once while it is null, so
     * a normal launch does nothing.
     */
    private static Path out;
    /**
     * Set on the first run so that later title-screen inits, such as the one shown after the tour
     * quits to the menu, never schedule a second world.
     */
    private static boolean started;
    /**
     * Built once per run. The index field walks through it.
     */
    private static List<Step> steps;

    /**
     * A camera-only beat with no server or dialogue action: it moves, waits settle ticks, then
     * captures.
     */
    private static Step shot(String name, Vec3 eye, Vec3 look, int settle) {
        return new Step(name, eye, look, settle, null, null);
    }

    /**
     * Builds the ordered tour. Steps with a null shot are setup beats that move the camera and run
     * actions without capturing. Settle counts client ticks from arrival to capture: settle 30
     * captures on the 30th tick after next(). Dialogue steps act on whatever screen
     * CourtDialogueScreen.open() returns, so they rely on the talk opened by an earlier step.
     */
    private static List<Step> steps() {
        // Shared look targets. Like every eye and look, they are offsets from the arena centre.
        Vec3 hall = new Vec3(0.5, 0.8, 11.5);
        Vec3 across = new Vec3(0.5, 1.9, 2.7);
        List<Step> all = new ArrayList<>(List.of(
                shot("01_arrival", new Vec3(0.5, 1.8, 27.0), new Vec3(0.5, 2.0, 6.0), 80),
                new Step(null, new Vec3(3.2, 1.7, 17.0), hall, 70, null, null),
                shot("02a_first_night", new Vec3(3.2, 1.7, 17.0), hall, 30),
                new Step("02b_first_night_fox", new Vec3(3.2, 1.7, 17.0), hall, 40, null,
                        s -> { s.previewSkip(); s.previewSkip(); s.previewSkip(); s.previewSkip(); s.previewSkip(); }),
                new Step("02c_first_night_king", new Vec3(3.2, 1.7, 17.0), hall, 50, null,
                        s -> { s.previewSkip(); s.previewSkip(); s.previewSkip(); }),
                // the line has ended: its reply options, open before one is chosen
                new Step("02d_first_night_replies", new Vec3(3.2, 1.7, 17.0), hall, 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step("02e_first_night_sat", new Vec3(3.2, 1.7, 17.0), hall, 70, null,
                        s -> s.previewChoose(2)),
                new Step(null, new Vec3(3.2, 1.7, 17.0), hall, 30, null, s -> s.m_7379_()),
                // the court from above
                new Step("03_overview", new Vec3(0.5, 17, 31.0), new Vec3(0.5, 0, 5.0), 40, p ->
                        EmberThroneEpilogueManager.previewStation(p, "huguan", "fox_fire"), null),
                new Step("04_fire_circle", new Vec3(6.5, 2.3, 17.5), hall, 40, p -> {
                    // Both stations are set in one server task, so the characters are already
                    // placed when the 40-tick settle starts.
                    EmberThroneEpilogueManager.previewStation(p, "jinjun", "guard_tend");
                    EmberThroneEpilogueManager.previewStation(p, "yueshen", "moon_bench");
                }, null),
                shot("05_king_step", new Vec3(2.2, 2.3, 8.2), across, 30),
                shot("06_king_close", new Vec3(1.5, 2.45, 4.9), new Vec3(0.5, 2.05, 2.7), 20),
                shot("07_crown", new Vec3(1.6, 2.9, 2.6), new Vec3(0.5, 2.25, 0.4), 20),
                new Step("08_fox_pillar", new Vec3(10.8, 4.4, 1.6), new Vec3(8.5, 4.5, -3.2), 60,
                        p -> EmberThroneEpilogueManager.previewStation(p, "huguan", "fox_pillar"), null),
                shot("09_moon_writing", new Vec3(5.8, 1.9, 15.0), new Vec3(3.5, 1.2, 12.5), 20),
                shot("09b_moon_side", new Vec3(3.6, 1.5, 15.2), new Vec3(3.5, 1.1, 12.5), 10),
                shot("10_guard_fire", new Vec3(-3.4, 1.7, 13.8), new Vec3(-0.8, 0.7, 11.5), 20),
                new Step("10b_guard_bench", new Vec3(-0.2, 1.7, 13.6), new Vec3(-2.5, 1.1, 10.5), 30,
                        p -> EmberThroneEpilogueManager.previewStation(p, "jinjun", "guard_bench"), null),
                // talk to the king
                new Step(null, new Vec3(2.0, 2.3, 7.2), across, 60, p ->
                        EmberThroneEpilogueManager.previewTalk(p, "king"), null),
                shot("11a_talk_king", new Vec3(2.0, 2.3, 7.2), across, 20),
                // session ended: its reply options, open before one is chosen
                new Step("11b_king_replies", new Vec3(2.0, 2.3, 7.2), across, 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step("11c_king_crown", new Vec3(2.0, 2.3, 7.2), across, 80, null,
                        s -> s.previewChoose(0)),
                new Step(null, new Vec3(2.0, 2.3, 7.2), across, 20, null, s -> s.m_7379_()),
                // talk to the Moon
                new Step(null, new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 60, p ->
                        { EmberThroneEpilogueManager.previewFamiliarity(p, "yueshen", 3);
                          // Familiarity is set before the talk, in the same task, so the talk
                          // opens with that value already applied.
                          EmberThroneEpilogueManager.previewTalk(p, "yueshen"); }, null),
                shot("12a_talk_moon", new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 30),
                new Step("12b_moon_replies", new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step(null, new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 20, null, s -> s.m_7379_()),
                // ambient banter bubbles
                new Step("13a_bubble", new Vec3(2.6, 2.0, 16.4), new Vec3(-0.5, 1.5, 11.0), 30, p ->
                        EmberThroneEpilogueManager.previewBanter(p, "axe"), null),
                shot("13b_bubble_reply", new Vec3(2.6, 2.0, 16.4), new Vec3(-0.5, 1.5, 11.0), 60),
                new Step("13c_bubble_king", new Vec3(-1.5, 2.2, 8.5), new Vec3(0.5, 2.2, 3.0), 30, p ->
                        EmberThroneEpilogueManager.previewBanter(p, "roll"), null),
                shot("14_sky", new Vec3(0.5, 2.0, 22.0), new Vec3(0.5, 70, -40.0), 30),
                // the Moon walks from her bench to the alcove, seen from above
                new Step(null, new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 20, p ->
                        EmberThroneEpilogueManager.previewStation(p, "yueshen", "moon_bench"), null),
                new Step("15a_walk_start", new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 40, p ->
                        EmberThroneEpilogueManager.previewWalk(p, "yueshen", "moon_alcove"), null),
                shot("15b_walk", new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 90),
                shot("15c_walk", new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 90),
                shot("15d_walk", new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 90),
                shot("15e_walk_end", new Vec3(-2.0, 30, 16.0), new Vec3(-2.0, 0, 2.0), 140),
                // everyone to their stations, creative flight, then the lamp
                new Step(null, new Vec3(1.9, 1.7, 12.6), across, 4, p -> {
                    // Resets all four characters to their stations and switches the player from
                    // spectator to creative before lighting the lamp. Shot 16a is taken 4 ticks
                    // after the lamp call and 16b 40 ticks after that.
                    EmberThroneEpilogueManager.previewStation(p, "king", "king_step");
                    EmberThroneEpilogueManager.previewStation(p, "jinjun", "guard_tend");
                    EmberThroneEpilogueManager.previewStation(p, "yueshen", "moon_bench");
                    EmberThroneEpilogueManager.previewStation(p, "huguan", "fox_fire");
                    p.m_143403_(GameType.CREATIVE);
                    p.m_150110_().f_35935_ = true;
                    p.m_6885_();
                    EmberThroneEpilogueManager.previewLamp(p);
                }, null),
                shot("16a_lamp_dark", new Vec3(1.9, 1.7, 12.6), hall, 4),
                shot("16b_lamp_lit", new Vec3(1.9, 1.7, 12.6), hall, 40),
                shot("16c_lamp_chorus", new Vec3(4.5, 2.4, 15.5), new Vec3(0.5, 1.6, 7.5), 70),
                shot("16d_lamp_chorus_king", new Vec3(2.0, 2.3, 7.2), across, 60),
                new Step(null, new Vec3(2.0, 2.3, 7.2), across, 50, p ->
                        EmberThroneEpilogueManager.previewTalk(p, "king"), null),
                shot("17a_king_lamp", new Vec3(2.0, 2.3, 7.2), across, 10),
                new Step("17b_king_lamp_choices", new Vec3(2.0, 2.3, 7.2), across, 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step("17c_king_lamp_step", new Vec3(2.0, 2.3, 7.2), across, 120, null,
                        s -> s.previewChoose(1)),
                new Step("17d_king_lamp_end", new Vec3(2.0, 2.3, 7.2), across, 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step(null, new Vec3(2.0, 2.3, 7.2), across, 20, null, s -> s.m_7379_()),
                new Step(null, new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 50, p ->
                        EmberThroneEpilogueManager.previewTalk(p, "yueshen"), null),
                new Step("18_moon_lamp", new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step(null, new Vec3(6.2, 2.0, 15.6), new Vec3(3.5, 1.3, 12.5), 20, null, s -> s.m_7379_()),
                new Step(null, new Vec3(4.6, 2.0, 11.8), new Vec3(2.1, 1.0, 9.3), 50, p ->
                        EmberThroneEpilogueManager.previewTalk(p, "huguan"), null),
                new Step("19_fox_lamp", new Vec3(4.6, 2.0, 11.8), new Vec3(2.1, 1.0, 9.3), 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step(null, new Vec3(4.6, 2.0, 11.8), new Vec3(2.1, 1.0, 9.3), 20, null, s -> s.m_7379_()),
                new Step(null, new Vec3(-3.4, 1.7, 13.8), new Vec3(-0.8, 0.7, 11.5), 50, p ->
                        EmberThroneEpilogueManager.previewTalk(p, "jinjun"), null),
                new Step("20_guard_lamp", new Vec3(-3.4, 1.7, 13.8), new Vec3(-0.8, 0.7, 11.5), 30, null,
                        CourtDialogueScreen::previewToEnd),
                new Step(null, new Vec3(-3.4, 1.7, 13.8), new Vec3(-0.8, 0.7, 11.5), 20, null, s -> s.m_7379_()),
                new Step("21_king_page", new Vec3(1.5, 2.45, 4.9), new Vec3(0.5, 2.05, 2.7), 60, p ->
                        EmberThroneEpilogueManager.previewStation(p, "king", "king_page"), null),
                shot("21b_king_page_side", new Vec3(2.6, 2.0, 3.2), new Vec3(0.5, 1.7, 2.7), 20),
                // start the finale, then hold while it plays out
                new Step("22_finale_begin", new Vec3(2.6, 2.0, 16.0), hall, 60, EmberThroneEpilogueManager::previewFinale, null),
                new Step(null, new Vec3(2.6, 2.0, 16.0), hall, 6200, null, null)
        ));
        // FW_EMBER_COURT_PREVIEW_ONLY=<text> captures only the shots whose name contains
        // the text; the rest of the tour still runs without capturing
        String only = System.getenv(ENV + "_ONLY");
        // An unset or blank value keeps the full tour. The match is a case-sensitive substring
        // test, so "lamp" keeps 16a to 16d, 17a to 17d, 18, 19 and 20.
        if (only != null && !only.isBlank()) {
            // Non-matching shots become null-shot copies that keep their eye, look, settle and
            // actions. Timing and world state therefore match a full run; only the writing of PNGs
            // is skipped.
            List<Step> filtered = new ArrayList<>();
            for (Step s : all) {
                filtered.add(s.shot != null && !s.shot.contains(only) ? new Step(null, s.eye, s.look, s.settle, s.server, s.dialogue) : s);
            }
            all = filtered;
        }
        return all;
    }
    /**
     * Starts at -1 so the first next() lands on step 0.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step captures and advances. Stage 1 and stage 3 reuse it as
     * their own countdown.
     */
    private static int wait;
    private static int stage; // 0 wait for the world, 1 wait for the court, 2 tour, 3 leave, 4 done
    /**
     * Never reset, so it bounds stages 0 to 2 together rather than each stage on its own.
     */
    private static int timeout;

    private EmberCourtPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only a title screen can start the tour, and only once.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String configured = System.getenv(ENV);
        if (configured == null || configured.isBlank()) return;
        // Set before the world task is queued, so a second title-screen init cannot queue another.
        started = true;
        out = Path.of(configured);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        // The runnable creates the output directory, removes any leftover world, then creates the
        // new one. Any exception is logged and the game quits through the same call stage 3 uses.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.EASY, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed gives the same terrain on every run.
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Court preview could not create its world", exception);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick at the END phase. Stage 4 means finished, and nothing runs after it.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen is closed whenever one appears, so the tour keeps running if the window
        // loses focus.
        if (minecraft.f_91080_ instanceof PauseScreen) minecraft.m_91152_(null);
        // 20 × 1200 = 24000 ticks, which is 20 minutes at 20 ticks per second. Stage 3 is excluded
        // because it is already on its way out.
        if (stage < 3 && ++timeout > 20 * 1200) { // 20 minutes of ticks
            LOGGER.error("Court preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        if (stage == 0) {
            // Stage 0 waits until the client player and the integrated server both exist and no
            // screen is open.
            if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) return;
            // A failed entry is only logged. Stage 1's dimension check is what stops the run.
            onServer(minecraft, player -> {
                if (!EmberThroneEpilogueManager.previewEnter(player)) {
                    LOGGER.error("Court preview could not enter the court");
                }
            });
            stage = 1;
            // Gives the move into the court 100 ticks to show up on the client before it is
            // checked.
            wait = 100;
            return;
        }
        if (stage == 1) {
            if (--wait > 0) return;
            // If the client level is missing or is not the arena dimension, the run leaves instead
            // of touring the wrong place.
            if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
                LOGGER.error("Court preview: not in the court");
                leave(minecraft);
                return;
            }
            // The player tours in spectator mode until the lamp beat switches it to creative.
            onServer(minecraft, player -> player.m_143403_(GameType.SPECTATOR));
            stage = 2;
            // Advances from index -1 to step 0 and positions the first beat.
            next(minecraft);
            return;
        }
        // Stage 3 waits out the 40 ticks set by leave(), marks itself done, deletes the world and
        // quits.
        if (stage == 3) {
            if (--wait > 0) return;
            stage = 4;
            deleteWorld(minecraft);
            LOGGER.info("Court preview done: {}", out.toAbsolutePath());
            minecraft.m_91395_();
            return;
        }
        // the tour does not advance while the finale is busy
        if (minecraft.f_91074_ != null && index < steps.size()) aim(minecraft, steps.get(index));
        // While the finale is busy, wait is capped at 40 and never counts down. The current step
        // therefore finishes at most 40 ticks after the finale ends. This is why the final
        // 6200-tick hold usually ends well before 6200 ticks.
        if (CourtFinale.busy()) { wait = Math.min(wait, 40); return; }
        if (--wait > 0) return;
        Step step = steps.get(index);
        // The shot is captured only after the settle has run out, so the frame reflects the
        // teleport and any action the step ran.
        if (step.shot != null) capture(minecraft, step.shot);
        next(minecraft);
    }

    /**
     * Moving past the last step hands over to leave().
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) { leave(minecraft); return; }
        Step step = steps.get(index);
        // Eye and look are offsets, so adding the arena centre turns them into world coordinates.
        // Look then becomes a direction from the eye.
        BlockPos origin = NewKingArena.centerForSlot(-1);
        Vec3 eye = step.eye.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
        Vec3 look = step.look.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()).m_82546_(eye);
        // Uses yaw atan2(-x, z) and pitch -atan2(y, horizontal length). For 01_arrival the
        // direction is (0, 0.2, -21), which gives a yaw of ±180 (facing -Z) and a pitch of about
        // -0.55, a slight upward tilt.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        onServer(minecraft, player -> {
            // The step's server action runs in the same task and before the teleport.
            if (step.server != null) step.server.accept(player);
            // server position is feet: pull the eye origin back down by the eye height
            player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - 1.62, eye.f_82481_, yaw, pitch);
        });
        // Dialogue actions run on the client at once, while the server task is only queued. If no
        // dialogue screen is open, the action is skipped silently.
        if (step.dialogue != null) {
            CourtDialogueScreen screen = CourtDialogueScreen.open();
            if (screen != null) step.dialogue.accept(screen);
        }
        // Starts the settle countdown that onClientTick decrements.
        wait = step.settle;
    }

    /**
     * Hold the camera on the beat every tick, not just when the tour arrives.
     * Rotation is set here on the client only and the server is never told.
     */
    private static void aim(Minecraft minecraft, Step step) {
        BlockPos origin = NewKingArena.centerForSlot(-1);
        // Both points are offset by the same centre, so the offsets alone give the same direction
        // without converting them to world coordinates.
        Vec3 look = step.look.m_82546_(step.eye);
        minecraft.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_)));
        minecraft.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))));
        minecraft.f_91074_.f_19859_ = minecraft.f_91074_.m_146908_();
        minecraft.f_91074_.f_19860_ = minecraft.f_91074_.m_146909_();
        minecraft.f_91074_.m_5616_(minecraft.f_91074_.m_146908_());
    }

    /**
     * Grabs the current frame and writes it as name.png in the output directory. The image is
     * closed by try-with-resources, and a failure is logged without stopping the tour.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Court preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Court preview capture failed: {}", name, exception);
        }
    }

    /**
     * The player is looked up by the client player's UUID when the task runs. If there is no
     * server, no client player or no listed server player, the action is dropped without an error.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) return;
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Called on timeout, when the court is missing, and after the last step. It moves to stage 3
     * and sets the 40-tick wait before deletion.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        // Only a loaded level is closed out and replaced by the saving-level screen.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when no save with this name exists. A failed delete is only a warning, so it
     * never blocks world creation or quitting.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Court preview could not delete {}", WORLD, exception);
        }
    }
}
