/*
 * Drives an unattended screenshot tour of the gentleman trial from the client. A title-screen hook
 * creates a fresh creative world with a fixed seed. A tick-driven state machine then starts an
 * attempt, checks that the player reached the arena, and steps through a list of scenes. For each
 * scene it runs a setup on the server thread, places and aims the camera, waits the scene's settle
 * ticks and saves a PNG. When the list runs out, on any failure or after a tick cap, it leaves the
 * world, waits, deletes the world and ends the run. All progress is held in static fields shared
 * by the two event handlers.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.gentleman.GentlemanPreviewHooks;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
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
 * One-shot visual-QA tour of the gentleman trial. It is inert unless a
 * screenshot directory is named in {@code FW_GENTLEMAN_PREVIEW}; then, from the
 * title screen, it creates a throwaway world, starts an attempt through its own
 * server-side hook, screenshots every scene and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanArenaPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * When this variable is non-blank, its value is the output directory; when it is unset or
     * blank, neither handler does anything.
     */
    private static final String ENV = "FW_GENTLEMAN_PREVIEW";
    /**
     * Any save with this name is deleted before the world is created and again when the tour ends.
     */
    private static final String WORLD = "zz_fw_gentleman_preview";

    private GentlemanArenaPreview() {}

    /**
     * Stays null until a run starts, and onClientTick returns early while it is null, so setting
     * it is what arms the tick state machine.
     */
    private static Path out;
    /**
     * Set once and never cleared, so a title screen shown again after the tour does not start a
     * second run.
     */
    private static boolean started;
    /**
     * The setup runs on the server thread, and settle is the number of client ticks to wait before
     * the capture; eye is the camera's eye position and lookAt is the point it faces, and the view
     * angles are derived from both.
     */
    private record Scene(String name, int settle, Consumer<ServerPlayer> setup, Vec3 eye, Vec3 lookAt) {}

    /**
     * Built once when the run starts, so a filter from the environment is read only at that
     * moment.
     */
    private static List<Scene> scenes;

    /**
     * Selects the shots to run. By default the entire tour. Setting
     * {@code FW_GENTLEMAN_PREVIEW_ONLY} to a substring keeps only the scenes
     * whose name contains it, which makes iterating on one visual fast.
     */
    private static List<Scene> scenes() {
        // The first scene's camera target.
        Vec3 heartLook = new Vec3(0.0, 1.2, 0.0);

        // Order matters: a scene whose setup is empty only moves the camera, so it shows whatever
        // the earlier scenes left running. For example, 01d_steed_rear films the charge that
        // 01c_steed_gallop started.
        List<Scene> all = new ArrayList<>(List.of(
                new Scene("01_knight_pray", 80,
                        p -> {
                            jump(p, GentlemanRun.Phase.DEFENSE, 20);
                            spare(p);
                        },
                        new Vec3(1.9, 1.6, 4.4), heartLook),
                new Scene("01c_steed_gallop", 30,
                        p -> GentlemanPreviewHooks.charge(p, 0.0),
                        new Vec3(16.0, 2.2, 9.0), new Vec3(22.0, 1.4, 0.0)),
                new Scene("01d_steed_rear", 44,
                        p -> {},
                        new Vec3(5.5, 2.6, -10.0), new Vec3(0.5, 1.9, -2.4)),
                new Scene("01e_steed_away", 40,
                        p -> {},
                        new Vec3(-6.0, 2.4, 8.0), new Vec3(-20.0, 1.6, 2.0)),
                new Scene("02_field_afternoon", 60,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 700),
                        new Vec3(0.0, 3.5, 42.0), new Vec3(0.0, 2.5, 0.0)),
                new Scene("03_grace_ring", 40,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 1_200),
                        new Vec3(0.0, 22.0, 26.0), new Vec3(0.0, 0.0, -2.0)),
                new Scene("03b_pilgrim_windup", 30,
                        p -> GentlemanPreviewHooks.special(p, "pilgrim",
                                new Vec3(3.0, 0.0, 30.0), 180.0f, 1, 22),
                        new Vec3(4.2, 2.1, 26.4), new Vec3(3.0, 1.7, 30.0)),
                new Scene("03c_priest_ring", 20,
                        p -> GentlemanPreviewHooks.special(p, "priest",
                                new Vec3(-4.0, 0.0, 26.0), 160.0f, 2, -15),
                        new Vec3(-5.8, 2.6, 21.6), new Vec3(-4.0, 2.3, 26.0)),
                new Scene("03d_windmill_open", 30,
                        p -> GentlemanPreviewHooks.special(p, "windmill",
                                new Vec3(6.0, 0.0, 18.0), 200.0f, 3, 20),
                        new Vec3(8.6, 3.4, 10.5), new Vec3(6.0, 3.4, 18.0)),
                new Scene("03e_windmill_windup", 30,
                        p -> GentlemanPreviewHooks.special(p, "windmill",
                                new Vec3(-10.0, 0.0, 12.0), 150.0f, 1, 20),
                        new Vec3(-13.6, 3.4, 5.2), new Vec3(-10.0, 3.4, 12.0)),
                new Scene("04_dusk_shadow", 40,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 1_760),
                        new Vec3(0.0, 3.0, 42.0), new Vec3(0.0, 6.0, -60.0)),
                new Scene("04a_horizon_low", 20,
                        p -> {},
                        new Vec3(10.0, 2.0, 40.0), new Vec3(40.0, 1.2, 120.0)),
                new Scene("04a2_horizon_high", 10,
                        p -> {},
                        new Vec3(0.0, 12.0, 30.0), new Vec3(-30.0, 2.0, 110.0)),
                new Scene("04a3_horizon_wall", 10,
                        p -> {},
                        new Vec3(-20.0, 18.0, -40.0), new Vec3(-60.0, 3.0, -130.0)),
                new Scene("04b_siege_ring", 30,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 1_840),
                        new Vec3(-6.0, 4.0, 44.0), new Vec3(30.0, 7.0, 62.0)),
                new Scene("05_elite", 40,
                        p -> GentlemanPreviewHooks.elite(p, new Vec3(2.5, 0.0, 33.0)),
                        new Vec3(-1.5, 2.6, 38.5), new Vec3(2.5, 1.7, 33.0)),
                new Scene("06a_loom_begins", 30,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 2_760),
                        new Vec3(0.0, 3.0, 42.0), new Vec3(0.0, 6.0, -60.0)),
                new Scene("06c_flood_overview", 30,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 3_200),
                        new Vec3(0.0, 30.0, 30.0), new Vec3(0.0, 0.0, -2.0)),
                new Scene("06d_flood_ground", 20,
                        p -> {},
                        new Vec3(3.0, 2.4, 9.0), new Vec3(0.0, 1.5, -2.0)),
                new Scene("06_midnight_eyes", 40,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 3_440),
                        new Vec3(0.0, 3.0, 42.0), new Vec3(0.0, 6.0, -60.0)),
                new Scene("06e_loom_full", 60,
                        p -> jump(p, GentlemanRun.Phase.DEFENSE, 3_480),
                        new Vec3(0.0, 2.5, 12.0), new Vec3(0.0, 30.0, -60.0)),
                new Scene("06b_king_overhead", 20,
                        p -> {},
                        new Vec3(0.0, 2.5, 12.0), new Vec3(0.0, 60.0, -40.0)),
                new Scene("07s0_answer_frozen", 24,
                        p -> jump(p, GentlemanRun.Phase.RESPONSE, 0),
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s0b_answer_looks_up", 50,
                        p -> {},
                        new Vec3(4.0, 2.2, 7.0), new Vec3(0.0, 2.4, 0.0)),
                new Scene("07s1_answer_column", 60,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s1b_answer_touch", 44,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s2_answer_gather", 20,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s2b_answer_rose", 10,
                        p -> {},
                        new Vec3(9.0, 2.5, 14.0), new Vec3(0.0, 70.0, -4.0)),
                new Scene("07s2c_answer_zenith", 1,
                        p -> {},
                        new Vec3(9.0, 2.5, 14.0), new Vec3(1.0, 90.0, 8.0)),
                new Scene("07s3_answer_inhale", 14,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s3b_answer_prebloom", 10,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s4_answer_bloom", 6,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s5_answer_ring", 10,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s6_answer_north", 24,
                        p -> {},
                        new Vec3(0.0, 3.0, 20.0), new Vec3(0.0, 20.0, -60.0)),
                new Scene("07s7_answer_after", 40,
                        p -> {},
                        new Vec3(12.0, 5.0, 24.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("07s8_answer_stands", 50,
                        p -> {},
                        new Vec3(4.0, 2.4, 7.0), new Vec3(0.0, 2.6, 0.0)),
                new Scene("07_answer_light", 25,
                        p -> jump(p, GentlemanRun.Phase.RESPONSE, 150),
                        new Vec3(0.0, 2.2, 10.0), new Vec3(0.0, 3.6, 0.0)),
                new Scene("08_answer_bloom", 9,
                        p -> jump(p, GentlemanRun.Phase.RESPONSE, 238),
                        new Vec3(0.0, 7.0, 19.0), new Vec3(0.0, 1.0, 0.0)),
                new Scene("09_duel_knight", 20,
                        p -> jump(p, GentlemanRun.Phase.DUEL, 0),
                        new Vec3(1.6, 2.3, 4.6), new Vec3(0.0, 2.2, 0.0)),
                new Scene("09b_bless_gather", 18,
                        p -> {},
                        new Vec3(3.5, 2.5, 9.0), new Vec3(0.0, 4.0, 0.0)),
                new Scene("09c_bless_bloom", 9,
                        p -> {},
                        new Vec3(3.5, 2.5, 12.0), new Vec3(0.0, 5.0, 0.0)),
                new Scene("09d_bless_wave", 8,
                        p -> {},
                        new Vec3(0.0, 3.0, 26.0), new Vec3(0.0, 3.0, 10.0)),
                new Scene("09e_hall_overview", 30,
                        p -> {},
                        new Vec3(20.0, 26.0, 40.0), new Vec3(0.0, 0.0, 0.0)),
                new Scene("09f_hall_ground", 10,
                        p -> {},
                        new Vec3(3.0, 2.2, 36.0), new Vec3(0.0, 5.0, -10.0)),
                new Scene("09g_hall_pillar", 10,
                        p -> {},
                        new Vec3(-6.0, 3.0, -6.0), new Vec3(0.0, 7.0, -17.0)),
                new Scene("10_duel_sky", 20,
                        p -> {},
                        new Vec3(0.0, 2.5, 30.0), new Vec3(0.0, 9.0, 0.0)),
                new Scene("10a_duel_ready", 10,
                        p -> jump(p, GentlemanRun.Phase.DUEL, 120),
                        new Vec3(3.0, 3.0, 16.0), new Vec3(0.0, 2.0, 0.0)),
                new Scene("10b_court_leap", 12,
                        GentlemanPreviewHooks::court,
                        new Vec3(3.0, 3.0, 16.0), new Vec3(0.0, 7.0, 0.0)),
                new Scene("10c_court_telegraph", 28,
                        p -> {},
                        new Vec3(0.0, 22.0, 34.0), new Vec3(0.0, 0.0, 2.0)),
                new Scene("10d1_court_windup", 3,
                        p -> {},
                        new Vec3(0.0, 9.0, 40.0), new Vec3(0.0, 1.0, 0.0)),
                new Scene("10d2_court_sweep", 1,
                        p -> {},
                        new Vec3(0.0, 9.0, 40.0), new Vec3(0.0, 1.0, 0.0)),
                new Scene("10d3_court_sweep", 2,
                        p -> {},
                        new Vec3(0.0, 9.0, 40.0), new Vec3(0.0, 1.0, 0.0)),
                new Scene("10d4_court_sweep", 2,
                        p -> {},
                        new Vec3(0.0, 9.0, 40.0), new Vec3(0.0, 1.0, 0.0)),
                new Scene("10d5_court_windup_close", 22,
                        p -> {},
                        new Vec3(5.0, 3.2, 8.0), new Vec3(0.0, 2.0, 0.0)),
                new Scene("10e_court_ground", 16,
                        p -> {},
                        new Vec3(9.0, 1.8, 16.0), new Vec3(-4.0, 2.2, 0.0)),
                new Scene("10f_ride_call", 16,
                        p -> GentlemanPreviewHooks.ride(p, new Vec3(14.0, 0.0, 10.0)),
                        new Vec3(-6.0, 3.0, 12.0), new Vec3(0.0, 1.5, -6.0)),
                new Scene("10g_ride_aim", 26,
                        p -> {},
                        new Vec3(-4.0, 4.0, 18.0), new Vec3(8.0, 1.0, 6.0)),
                new Scene("10h_ride_leap", 16,
                        p -> {},
                        new Vec3(2.0, 3.0, 22.0), new Vec3(9.0, 4.0, 7.0)),
                new Scene("10i_ride_cleave", 18,
                        p -> {},
                        new Vec3(8.0, 3.0, 20.0), new Vec3(13.0, 2.0, 10.0)),
                new Scene("10j_trial_statues", 30,
                        GentlemanPreviewHooks::trial,
                        new Vec3(4.0, 4.0, 22.0), new Vec3(0.0, 14.0, -4.0)),
                new Scene("10k_trial_close", 10,
                        p -> {},
                        new Vec3(3.0, 24.0, -9.0), new Vec3(0.0, 24.5, -14.0)),
                new Scene("10l_hud_challenge", 3,
                        p -> GentlemanPreviewHooks.mark(p, 1, KnightMove.NONE, true),
                        new Vec3(3.0, 3.0, 16.0), new Vec3(0.0, 2.0, 0.0)),
                new Scene("10m_hud_charge", 3,
                        p -> GentlemanPreviewHooks.mark(p, 0, KnightMove.CHARGE_WINDUP, true),
                        new Vec3(3.0, 3.0, 16.0), new Vec3(0.0, 2.0, 0.0)),
                new Scene("10n_hud_helm", 3,
                        p -> GentlemanPreviewHooks.mark(p, -1, KnightMove.HELM, false),
                        new Vec3(3.0, 3.0, 16.0), new Vec3(0.0, 2.0, 0.0)),
                new Scene("11_finale_dawn", 100,
                        p -> jump(p, GentlemanRun.Phase.VICTORY, 0),
                        new Vec3(2.2, 2.4, 6.0), new Vec3(0.0, 1.8, 0.0))));
        // A filter of "07s" keeps every step from 07s0 to 07s8 but drops 07_answer_light, because
        // the match is a case-sensitive substring test.
        String only = System.getenv("FW_GENTLEMAN_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            // If the filter keeps a scene with an empty setup but drops the scene that set up its
            // state, that shot is taken without that state. If nothing matches, the list is empty
            // and the first call to next goes straight to leave.
            all.removeIf(s -> !s.name().contains(only));
        }
        return all;
    }

    /**
     * Starts at -1 so that the first call to next moves to scene 0.
     */
    private static int index = -1;
    /**
     * A countdown in ticks, shared by stages 1, 2 and 3. Each of those stages decrements it once
     * per tick and acts when it reaches 0.
     */
    private static int wait;
    /**
     * 0 waits for a playable world, 1 waits for the attempt to take the player to the arena, 2
     * runs the scenes, 3 waits after leaving, and 4 means finished; onClientTick ignores every
     * value above 3.
     */
    private static int stage;
    /**
     * Counts ticks only while stage is below 3 and is never reset.
     */
    private static int timeout;

    /**
     * Called only from scene setups, which run inside onServer, so the hook is always called on
     * the server thread.
     */
    private static void jump(ServerPlayer p, GentlemanRun.Phase phase, long clock) {
        GentlemanPreviewHooks.jump(p, phase, clock);
    }

    private static void spare(ServerPlayer p) {
        GentlemanPreviewHooks.spare(p);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Runs on every screen init, so the started flag and the screen type check together limit
        // it to the first title screen.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Marked as started before the directory is checked or the world is built, so a failure
        // here also prevents any retry.
        started = true;
        out = Path.of(dir);
        scenes = scenes();
        Minecraft minecraft = Minecraft.m_91087_();
        // The world is deleted and created inside the lambda passed to m_6937_ rather than
        // directly in this handler.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Deleting any leftover copy first means each run generates its world from a fresh
                // save.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed in WorldOptions makes every run generate the same terrain, so
                // screenshots from different runs can be compared.
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20_260_928L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Gentleman preview could not create its world", exception);
                // After the error is logged, the run ends through m_91395_, the same call stage 3
                // uses, because the tick machine would otherwise wait until its timeout.
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // The run has no mouse, so a pause menu opened by a focus loss is
        // dismissed rather than clicked.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // The timeout is never reset, so its 6000 ticks cap stages 0 to 2 together rather than each
        // stage. The full list's settle times already add up to 1,597 ticks, on top of the stage 1
        // wait.
        if (stage < 3 && ++timeout > 120 * 50) {
            // Goes through leave rather than ending at once, so a timed-out run still gets the
            // stage 3 wait and deletes its world.
            LOGGER.error("Gentleman preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Stage 0 waits until the client player and the integrated server both exist and
                // no screen is open, which means the new world is playable.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                        || minecraft.f_91080_ != null) {
                    return;
                }
                minecraft.f_91066_.f_92062_ = false;
                // Setting the scene filter to "courier" runs the courier tour
                // instead of the trial.
                if ("courier".equals(System.getenv("FW_GENTLEMAN_PREVIEW_ONLY"))) {
                    courierTour(minecraft);
                    return;
                }
                // A failed start is only logged; stage 1's dimension check is what stops the tour
                // if the player never arrives.
                onServer(minecraft, p -> {
                    if (!GentlemanPreviewHooks.begin(p)) {
                        LOGGER.error("Gentleman preview could not start an attempt");
                    }
                });
                stage = 1;
                // Gives the server 60 ticks to move the player before the arena check.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The tour is only valid inside GentlemanArena.DIMENSION; anywhere else it leaves
                // at once rather than taking meaningless shots.
                if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
                    LOGGER.error("Gentleman preview: not in the arena");
                    leave(minecraft);
                    return;
                }
                stage = 2;
                // Sets up scene 0 in the same tick the stage changes.
                next(minecraft);
            }
            case 2 -> {
                // Re-aim every tick so the camera holds the scene's view while
                // it settles.
                if (minecraft.f_91074_ != null && index < scenes.size()) {
                    aim(minecraft, scenes.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                // With a settle of 3, the countdown goes 2, 1, 0 over the following ticks, and the
                // capture happens on the third tick; a settle of 1 captures on the very next tick.
                Scene scene = scenes.get(index);
                capture(minecraft, scene.name());
                // The next scene is set up in the same tick as this capture, so the setups run
                // back to back.
                next(minecraft);
            }
            case 3 -> {
                // Counts down the 40 ticks set by leave before deleting.
                if (--wait > 0) {
                    return;
                }
                // Moving to 4 first means later ticks return early, so the deletion and the final
                // call run once.
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Gentleman preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    private static int courierClock = -1;

    /**
     * Each call advances the tour by one tick. Frame times are counted from the first call, which
     * uses courierClock's -1 sentinel to run the server-side setup once.
     */
    private static void courierTour(Minecraft minecraft) {
        if (courierClock < 0) {
            onServer(minecraft, p -> {
                p.m_143403_(GameType.CREATIVE);
                p.m_8999_(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), 0.0f, 10.0f);
                GentlemanCourier.dispatch(p);
            });
            courierClock = 0;
            return;
        }
        // If no steed is in range, the clock still advances and frames are still taken with the
        // view left as it was.
        courierClock++;
        // Keep the camera on the nearest steed and capture three frames along the tour.
        GentlemanSteedEntity steed = minecraft.f_91073_.m_45976_(
                GentlemanSteedEntity.class, minecraft.f_91074_.m_20191_().m_82400_(40.0)).stream()
                .findFirst().orElse(null);
        if (steed != null) {
            // Aims 1.2 blocks above the steed's position, using the same yaw and pitch formula as
            // next and aim.
            Vec3 to = steed.m_20182_().m_82520_(0.0, 1.2, 0.0).m_82546_(minecraft.f_91074_.m_146892_());
            minecraft.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
            minecraft.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(to.f_82480_,
                    Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_))));
        }
        // Saves frames named courier_60, courier_140 and courier_260.
        if (courierClock == 60 || courierClock == 140 || courierClock == 260) {
            capture(minecraft, "courier_" + courierClock);
        }
        // Stops two ticks after the last frame; leave sets stage 3 as well.
        if (courierClock >= 262) {
            stage = 3;
            leave(minecraft);
        }
    }

    /**
     * When index passes the end of the list, the tour leaves instead of setting up another scene.
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= scenes.size()) {
            leave(minecraft);
            return;
        }
        Scene scene = scenes.get(index);
        // For 01_knight_pray, look is (-1.9, -0.4, -4.4). Yaw is atan2(1.9, -4.4), about 156.6
        // degrees. The horizontal length is about 4.79, so pitch is -atan2(-0.4, 4.79), about 4.8,
        // a slight downward view.
        Vec3 look = scene.lookAt().m_82546_(scene.eye());
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // Placement comes after the setup inside the same server task, so the scene's camera
        // position is applied after whatever the setup changes.
        onServer(minecraft, p -> {
            scene.setup().accept(p);
            // The scene names the eye position; the player is placed by its feet.
            GentlemanPreviewHooks.place(p, scene.eye().m_82492_(0.0, 1.62, 0.0), yaw, pitch);
        });
        // Counted down by stage 2.
        wait = scene.settle();
    }

    /**
     * Repeats next's angle math on the client player every tick, so the view stays on the scene's
     * target during the settle time and does not depend only on the server placement.
     */
    private static void aim(Minecraft minecraft, Scene scene) {
        Vec3 look = scene.lookAt().m_82546_(scene.eye());
        minecraft.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_)));
        minecraft.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))));
        // The same angles are also copied into the player's other rotation fields and passed to
        // m_5616_, so every rotation value set here agrees.
        minecraft.f_91074_.f_19859_ = minecraft.f_91074_.m_146908_();
        minecraft.f_91074_.f_19860_ = minecraft.f_91074_.m_146909_();
        minecraft.f_91074_.m_5616_(minecraft.f_91074_.m_146908_());
    }

    private static void capture(Minecraft minecraft, String name) {
        // The image is closed by try-with-resources whether or not the write succeeds.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Gentleman preview captured {}", name);
        } catch (Exception exception) {
            // A failed capture is only logged; the caller still moves on to the next scene.
            LOGGER.error("Gentleman preview capture failed: {}", name, exception);
        }
    }

    /**
     * Runs the action later on the server thread, with that thread's ServerPlayer. It does nothing
     * when there is no integrated server or client player.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        // Only the UUID is carried across, and the server-side player is looked up again when the
        // task runs.
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // If the player is gone by the time the task runs, the action is dropped silently.
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Always moves to stage 3 with a 40-tick countdown, even when no level is loaded, so the run
     * still reaches deletion and its end.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            // Shows the saving-level message screen after the level call, so the wait in stage 3
            // happens behind that screen.
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing unless m_78255_ is true for WORLD; it is called both before the world is
     * created and at the end of the tour.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Gentleman preview could not delete {}", WORLD, exception);
        }
    }
}
