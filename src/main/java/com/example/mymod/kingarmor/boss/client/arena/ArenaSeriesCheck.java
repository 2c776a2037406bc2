/*
 * Runs an automated client walkthrough of the arena series when an environment variable names an
 * output folder, and writes stills and a pass/fail report there. The first title screen creates a
 * fresh world. A client tick state machine then waits for the world, asks to enter the arena,
 * starts the series and films it. While filming, observe gathers evidence and capture writes
 * screenshots. finish writes the report, leaves the world, deletes it and quits. All state is
 * static and shared across ticks, and the counter ticks is reused by different steps.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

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
 * Own-world walkthrough for the series: creates a fresh world, enters the arena, starts
 * the series and takes screenshots along its stages, then writes a pass/fail report from
 * the synced state. Env-gated; it deletes its world on the way out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaSeriesCheck {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Its value is the output folder; when it is missing or blank, nothing runs.
     */
    private static final String ENV = "FW_ARENA_TOURNAMENT_CHECK";
    /**
     * Save name that is deleted both before creation and after finish, so every run starts from a
     * new world.
     */
    private static final String WORLD = "fw_arena_tournament_check";

    /**
     * Stays null until the run starts; together with step it switches the tick handler on.
     */
    private static Path out;
    /**
     * Makes the title screen trigger fire at most once, even though the title screen can be
     * initialised again later.
     */
    private static boolean started;
    /**
     * 0 waits for the world, 1 enters the arena, 2 films, and -1 means finished.
     */
    private static int step;
    /**
     * Number of whole ticks to skip before the current step runs again, counted down at the top of
     * the tick handler.
     */
    private static int wait;
    /**
     * Counts every handled tick, including ticks spent waiting.
     */
    private static int timeout;

    /**
     * Holds settle ticks in step 0, request retries in step 1, then continuous fight ticks during
     * a bout; it is not reset between step 1 and step 2.
     */
    private static int ticks;
    /**
     * Stage plus one-based round, such as BOUT_2; a change restarts keyTicks.
     */
    private static String key = "";
    private static int keyTicks;
    /**
     * Lets film tell a series that has not arrived yet from one that has ended.
     */
    private static boolean seenSeries;
    private static boolean director;
    private static final boolean SHORT = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SHORT") != null;

    private ArenaSeriesCheck() {}

    /**
     * step starts at 0, so this becomes true as soon as out is set and false once finish sets step
     * to -1.
     */
    static boolean running() {
        return out != null && step >= 0;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) {
            return;
        }
        // Set before the world is queued, so a later title screen init cannot start a second run.
        started = true;
        out = Path.of(path);
        Minecraft mc = Minecraft.m_91087_();
        // World creation is queued on the client thread instead of running inside the screen
        // event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                // Survival, not hardcore, normal difficulty and commands allowed; the fixed seed
                // below gives the same terrain on every run.
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261012L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure while preparing or creating the world stops the client instead of
                // leaving it waiting on the title screen.
                mc.m_91395_();
            }
        });
    }

    /**
     * The fixed prefix makes every line of the walkthrough easy to find in the log.
     */
    private static void log(String message, Object... args) {
        LOGGER.info("ARENA SERIES CHECK " + message, args);
    }

    // ---------------------------------------------------------------- driver

    private static final EnumSet<EmberArenaKinds.Stage> STAGES =
            EnumSet.noneOf(EmberArenaKinds.Stage.class);
    private static boolean sawTrend;
    private static boolean sawStance;
    /**
     * -1 until the first fans state arrives, after which it holds the starting hall size.
     */
    private static int editionsAtStart = -1;
    /**
     * High-water mark, so the report still passes if the reel later drops clips.
     */
    private static int clipsSeen;
    private static double fpsSum;
    private static int fpsCount;

    /**
     * Runs on each filmed tick; a stage counts as seen only while the series is active.
     */
    private static void observe(Minecraft mc) {
        EmberTournamentPacket series = ArenaSeries.state();
        if (series != null && ArenaSeries.active()) {
            STAGES.add(series.stage());
        }
        EmberArenaFansPacket fans = ArenaFans.state();
        if (fans != null && editionsAtStart < 0) {
            editionsAtStart = fans.editions().size();
        }
        if (ArenaTrend.has()) {
            sawTrend = true;
        }
        clipsSeen = Math.max(clipsSeen, ArenaReel.clips());
        EmberArenaStatePacket bout = EmberArenaClient.state;
        if (bout != null && bout.state() == EmberArenaKinds.State.COUNTDOWN) {
            sawStance = true;
        }
        fpsSum += mc.m_260875_();
        fpsCount++;
    }

    /**
     * Builds one line per required stage and one per check, then puts the overall verdict first;
     * INFO lines never affect the verdict.
     */
    private static void report() {
        List<String> lines = new ArrayList<>();
        boolean skipOpening = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SKIP_OPENING") != null;
        for (EmberArenaKinds.Stage stage : EmberArenaKinds.Stage.values()) {
            // With this flag the opening is not required, because that run does not film it.
            if (skipOpening && stage == EmberArenaKinds.Stage.OPENING) {
                continue;
            }
            lines.add((STAGES.contains(stage) ? "PASS" : "FAIL") + " stage " + stage);
        }
        EmberArenaFansPacket fans = ArenaFans.state();
        // -1 when no fans state exists. With editionsAtStart also -1, the check reads -1 -> -1 and
        // fails.
        int editions = fans == null ? -1 : fans.editions().size();
        lines.add((editions > editionsAtStart ? "PASS" : "FAIL") + " hall recorded an edition ("
                + editionsAtStart + " -> " + editions + ")");
        lines.add((clipsSeen > 0 ? "PASS" : "FAIL") + " replay clips kept for the reel: " + clipsSeen);
        lines.add((sawTrend ? "PASS" : "FAIL") + " trend sampled");
        lines.add((sawStance ? "PASS" : "FAIL") + " entrance stances");
        if (SKIP_BUTTON) {
            lines.add((skippedAt >= 0 && drawAfterSkip ? "PASS" : "FAIL")
                    + " opening skipped by the host at tick " + skippedAt + ", straight to the draw");
        }
        // The guard returns 0 instead of dividing by zero when no tick was observed.
        lines.add("INFO average fps " + (fpsCount == 0 ? 0 : Math.round(fpsSum / fpsCount)));
        lines.add(0, lines.stream().noneMatch(l -> l.startsWith("FAIL"))
                ? "ARENA FULL CHECK: PASS" : "ARENA FULL CHECK: FAIL");
        for (String line : lines) {
            log("REPORT {}", line);
        }
        try {
            // A failed write is only logged; the verdict is still in the log.
            Files.write(out.resolve("report.txt"), lines);
        } catch (IOException e) {
            log("REPORT could not be written: {}", e.getMessage());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, after the tick, and only between start and finish.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Closes a pause screen every tick, so the game keeps running while unattended.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // 20 * 60 * 16 = 19200 ticks, which is sixteen minutes at 20 ticks per second, counted
        // from the first handled tick.
        if (++timeout > 20 * 60 * 16) {
            log("TIMEOUT at step {} key {}", step, key);
            finish(mc);
            return;
        }
        // The timeout above is still checked while waiting.
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Wait for the world to be up, then fix the window size and ask for the arena.
                if (mc.f_91074_ == null || mc.m_91092_() == null) {
                    return;
                }
                // Allows 60 more ticks once the player and the integrated server both exist.
                if (++ticks < 60) {
                    return;
                }
                mc.m_91268_().m_166447_(1600, 900); // fixed window size for the shots
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                step = 1;
                // Gives the server 80 ticks to answer before inArena is checked.
                wait = 80;
            }
            case 1 -> {
                // ticks goes 1, 2, 3 with a new request and an 80-tick wait each time; at 4 the
                // walkthrough ends, so at most four requests are sent.
                if (!EmberArenaClient.inArena()) {
                    if (++ticks < 4) {
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena");
                    finish(mc);
                    return;
                }
                // The director open and the HUD hidden.
                mc.m_91152_(null);
                mc.f_91066_.f_92062_ = true;
                if (!ArenaDirector.active()) {
                    ArenaDirector.toggle();
                }
                director = true;
                // Start the series.
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SERIES, 0, 1));
                step = 2;
                // A short pause lets the first series state arrive before filming.
                wait = 5;
            }
            case 2 -> film(mc);
            default -> { }
        }
    }

    /**
     * Called every tick in step 2. It tracks the current stage and round, takes timed stills, and
     * hands over to the views in the short run.
     */
    private static void film(Minecraft mc) {
        observe(mc);
        EmberTournamentPacket series = ArenaSeries.state();
        if (series == null || !ArenaSeries.active()) {
            // If the series has not been seen yet, the method just waits, bounded by the timeout.
            if (seenSeries) {
                log("series over");
                finish(mc);
            }
            return;
        }
        seenSeries = true;
        String k = series.stage() + "_" + (series.round() + 1);
        if (!k.equals(key)) {
            key = k;
            keyTicks = 0;
            log("stage {} round {} score {}:{} picks {} / {} sponsors {}/{} limit {}s",
                    series.stage(), series.round() + 1, series.winsLeft(), series.winsRight(),
                    series.left(), series.right(), series.sponsorLeft(), series.sponsorRight(),
                    series.limitTicks() / 20);
        }
        // Because keyTicks is reset to 0 and then incremented, a shot listed at 20 fires on the
        // 20th tick of the stage.
        keyTicks++;
        // Skip mode: the host's skip is pressed 120 ticks into the opening, then the
        // film waits for the draw.
        if (SKIP_BUTTON && series.stage() == EmberArenaKinds.Stage.OPENING) {
            if (keyTicks == 120) {
                capture(mc, "1_opening_before_skip");
                skippedAt = keyTicks;
                log("skip pressed at opening tick {} skippable={}", keyTicks, ArenaSeries.skippable());
                ArenaSeries.skip();
            }
            // Returns before the still schedule, so no opening stills are taken after the skip.
            if (keyTicks > 120) {
                return; // the rest of the opening was skipped over
            }
        }
        // Recorded once, the first time the draw is seen after the skip; the report requires it.
        if (SKIP_BUTTON && skippedAt >= 0 && series.stage() == EmberArenaKinds.Stage.DRAW && !drawAfterSkip) {
            drawAfterSkip = true;
            log("draw reached after the skip");
        }
        // Still frames per stage, at these ticks into the stage.
        int[] atKey = switch (series.stage()) {
            case OPENING -> new int[] {40, 300, 365, 395, 450, 620, 900, 1100, 1350, 1600, 1720, 1880};
            case INTERMISSION -> new int[] {30, 70, 110};
            case DRAW -> new int[] {20, 60, 100, 130, 160, 200, 240, 270, 300, 330, 360, 400};
            case AFTER -> new int[] {30, 120, 240, 400, 545, 600, 660};
            case CLOSING -> new int[] {40, 120, 200, 300, 420, 600, 760, 860};
            case HIGHLIGHTS -> new int[] {20, 45, 75, 110, 150, 190, 240, 290};
            case BOUT -> new int[0]; // bout stills are taken further below
        };
        // Draw-shots mode: the draw is shot every ten ticks instead.
        if (DRAW_SHOTS && series.stage() == EmberArenaKinds.Stage.DRAW) {
            // Fires at keyTicks 10, 20, 30 and so on, for as long as the draw lasts.
            atKey = keyTicks % 10 == 0 ? new int[] {keyTicks} : new int[0];
        }
        for (int shot : atKey) {
            if (keyTicks == shot) {
                // Round 2, draw, tick 60 gives the file name 2_draw_060.
                capture(mc, String.format("%s_%s_%03d", series.round() + 1,
                        series.stage().name().toLowerCase(), shot));
            }
        }
        // Once the short run has left the bout, only the views below are shot.
        if (SHORT && views >= 0) {
            stands(mc);
            return;
        }
        // A still once a second while a replay plays.
        if (ArenaReplay.playing()) {
            replayTicks++;
            // Fires at replay ticks 10, 30 and 50, named _00, _01 and _02, because 10/20, 30/20
            // and 50/20 give 0, 1 and 2.
            if (replayTicks % 20 == 10) {
                capture(mc, String.format("%s_replay_%02d", series.round() + 1, replayTicks / 20));
            }
        } else {
            replayTicks = 0;
        }
        if (series.stage() == EmberArenaKinds.Stage.BOUT) {
            EmberArenaKinds.State phase = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
            // The short run leaves the bout after some fighting (longer in sponsor mode)
            // and moves on to the views.
            if (SHORT && phase == EmberArenaKinds.State.FIGHT && ticks >= (SPONSOR ? 900 : 200)) {
                if (ArenaDirector.active()) {
                    ArenaDirector.toggle();
                }
                // Setting views to 0 sends the next ticks to stands.
                views = 0;
                keyTicks = 0;
                return;
            }
            // An intro still during the countdown.
            if (phase == EmberArenaKinds.State.COUNTDOWN && keyTicks == 60) {
                capture(mc, series.round() + 1 + "_bout_intro");
            }
            if (phase == EmberArenaKinds.State.FIGHT) {
                // Open the director if it was never opened.
                if (!director && !ArenaDirector.active()) {
                    ArenaDirector.toggle();
                    director = true;
                }
                ticks++;
                // Fires at fight ticks 40, 240 and 440, named 002s, 012s and 022s.
                if (ticks % 200 == 40) {
                    capture(mc, String.format("%s_bout_%03ds", series.round() + 1, ticks / 20));
                }
                // Sponsor mode: a still every twelve ticks after the first 150.
                if (SPONSOR && ticks >= 150 && ticks % 12 == 0) {
                    capture(mc, String.format("%s_sp_%03d", series.round() + 1, ticks));
                }
            } else {
                ticks = 0;
            }
            // keyTicks keeps counting through overtime, so this gives one still every 100 ticks of
            // the stage.
            if (ArenaSeries.overtime() && keyTicks % 100 == 0) {
                capture(mc, series.round() + 1 + "_overtime_" + keyTicks);
            }
        }
    }

    // ---------------------------------------------------------------- views

    /** The walkthrough's vantage list: camera and look point pairs, one still each. */
    private static void stands(Minecraft mc) {
        Vec3 mid = ArenaVenue.middle();
        Vec3[][] go = {
                // around the middle of the venue
                {mid.m_82520_(0, 6, 10), mid.m_82520_(0, 9, -70)},
                {mid.m_82520_(0, 9, -52), mid.m_82520_(0, 12, -74)},
                {mid.m_82520_(-32, 5, 4), mid.m_82520_(-68, 5, 0)},
                {mid.m_82520_(34, 5, -2), mid.m_82520_(68, 5, 0)},
                {mid.m_82520_(-44, 3, -2), mid.m_82520_(-57, 2, -8)},
                {mid.m_82520_(0, 30, 82), mid.m_82520_(0, 0, 0)},
                // close to the ascendant's spot
                {ArenaAscendant.spot().m_82520_(0, -0.6, 4.8), ArenaAscendant.spot().m_82520_(0, 0.4, 0)},
                {ArenaAscendant.spot().m_82520_(4.6, 0.2, 0.6), ArenaAscendant.spot().m_82520_(0, 0.3, 0)},
        };
        // Each view takes 30 ticks, so the eight views take 240 ticks before views reaches
        // go.length and the run finishes.
        viewTicks++;
        if (views >= go.length) {
            finish(mc);
            return;
        }
        // aim on the first tick, shoot once the camera has settled
        if (viewTicks == 1) {
            look(mc, go[views][0], go[views][1]);
        }
        // the HUD stays hidden for the views
        mc.f_91066_.f_92062_ = true;
        if (viewTicks == 30) {
            // Logging the actual camera next to the wanted spot shows whether the teleport arrived
            // before the shot.
            log("view {} camera at {} wanted {}", views,
                    mc.f_91063_.m_109153_().m_90583_(), go[views][0]);
            capture(mc, "v_" + views);
            views++;
            viewTicks = 0;
        }
    }

    private static void look(Minecraft mc, Vec3 from, Vec3 to) {
        // For d = (0, 0, 1), yaw and pitch are both 0. For d = (-1, 0, 0), yaw is 90. A target
        // above the camera gives a negative pitch.
        Vec3 d = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Teleport the flying player on the integrated server, eyes at the camera spot.
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        // The UUID is read on the client thread; the server player is looked up by it on the
        // server thread.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                return;
            }
            // Flying is enabled and synced first, so the player hangs in place at the camera spot
            // instead of falling.
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            // Eye height is subtracted so the eyes, not the feet, land on the camera point.
            player.m_8999_(player.m_284548_(), from.f_82479_, from.f_82480_ - player.m_20192_(),
                    from.f_82481_, yaw, pitch);
        });
    }

    private static void capture(Minecraft mc, String name) {
        log("shot {} fps {}", name, mc.m_260875_());
        // A screenshot that fails writing must not end the walkthrough.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            // Files are written as name.png directly under the output folder, and the image is
            // closed by try-with-resources.
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            log("screenshot {} failed: {}", name, e.toString());
        }
    }

    // ---------------------------------------------------------------- teardown

    private static void finish(Minecraft mc) {
        // Write the report, leave the world, then delete it and quit.
        report();
        // Setting step to -1 stops the tick handler and makes running return false before the
        // world is left.
        step = -1;
        mc.f_91066_.f_92062_ = false;
        log("done");
        // The level is only left and the saving screen only shown when a level is still loaded.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // The three-second pause runs on its own thread, so the client keeps ticking while the
        // world closes; the delete and quit are then queued back onto the client thread.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {}
            mc.execute(() -> {
                deleteWorld(mc);
                mc.m_91395_();
            });
        }).start();
    }

    /**
     * Does nothing when no save with this name exists; any error while deleting is ignored.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess session = source.m_78260_(WORLD)) {
            session.m_78311_();
        } catch (Exception ignored) {
            // best effort
        }
    }

    // ---------------------------------------------------------------- state

    private static int views = -1;

    /**
     * Ticks spent on the current view; it is reset to 0 after each shot.
     */
    private static int viewTicks;
    // Sponsor mode: a longer short-run bout with dense stills.
    private static final boolean SPONSOR = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SPONSOR") != null;

    /**
     * Draw-shots mode: the fixed draw schedule is replaced by a still every ten ticks.
     */
    private static final boolean DRAW_SHOTS = System.getenv("FW_ARENA_TOURNAMENT_CHECK_DRAW") != null;
    // Skip-button mode: the host skips the series opening and the film only moves on
    // once the draw is reached.
    private static final boolean SKIP_BUTTON = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SKIP_BUTTON") != null;

    /**
     * -1 until the skip is pressed, then the opening tick it was pressed on (always 120).
     */
    private static int skippedAt = -1;

    /**
     * Required by the skip-mode report line together with skippedAt.
     */
    private static boolean drawAfterSkip;
    // Ticks into the current replay.
    private static int replayTicks;
}
