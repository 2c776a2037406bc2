/*
 * Runs a scripted test as a state machine. When the title screen first appears with the
 * environment variable set, it deletes and recreates a dedicated world; after that, each END-phase
 * client tick can advance a numbered step. The static fields are the shared state: step selects
 * the switch case, and next() moves to the following case and sets wait, a countdown that must
 * reach zero before any case runs again. Arena actions go out as EmberArenaActionPacket instances,
 * while camera moves and health reports hop onto the integrated server thread through onServer.
 * finish() sets step to -1, which stops all later ticks, and then deletes the world.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * End-to-end check of the arena flow (run with {@code FW_EMBER_ARENA_CHECK=<dir>}). Creates a fresh
 * world from the title screen, knocks into the arena dimension, then drives the panel by packet
 * through several bouts (placing, saving and loading presets, options, spectating, intensity,
 * reset and leave), logging the state and capturing screenshots into the given directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberArenaFlowCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_EMBER_ARENA_CHECK";
    private static final String WORLD = "fw_ember_arena_check";
    /**
     * Arena centre from which every placement offset, camera target and search box is measured;
     * centerForSlot(-2) is converted once, at class load.
     */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));
    /**
     * Output directory taken from the environment variable. It stays null when the variable is
     * absent or blank, and onClientTick treats null as "check not running".
     */
    private static Path out;
    /**
     * Set on the first qualifying title-screen init, so later returns to the title screen,
     * including the one after finish(), never start a second run.
     */
    private static boolean started;
    /**
     * Index of the current switch case. It is -1 after finish(), so the tick handler returns at
     * once.
     */
    private static int step = 0;
    /**
     * Ticks still to skip before the current step runs; each skipped tick takes one off.
     */
    private static int wait = 0;
    /**
     * Counts every handled tick, waits included, so the whole run is cut off after 20 * 60 * 12 =
     * 14400 ticks, which is twelve minutes at twenty ticks per second.
     */
    private static int timeout = 0;
    /**
     * Ticks spent in the current bout. Each step that sends START resets it to zero just before
     * fight() starts counting.
     */
    private static int fightTicks = 0;
    /**
     * Player position recorded before knocking; it is logged beside the final position after
     * leaving so the two can be compared.
     */
    private static Vec3 home;
    /**
     * Lets step 0 run in two passes: the first opens the password screen, and the second, after
     * the wait, captures it.
     */
    private static boolean askedOnce;
    /**
     * Same two-pass flag for step 3: the first pass takes the overview shot and arms placement
     * mode, and the second captures the placement preview.
     */
    private static boolean placingShot;

    private EmberArenaFlowCheck() {
    }

    /**
     * Fires after any screen is initialised but acts only once, on a TitleScreen, and only when
     * FW_EMBER_ARENA_CHECK names a directory. The world work is handed to a deferred task through
     * m_6937_ instead of running inside the event.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // started is set before the deferred task runs, so a repeated init in the meantime cannot
        // queue a second world creation.
        started = true;
        out = Path.of(dir);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                // The old world is removed first, so every run starts from an empty save under the
                // same name. Together with the fixed seed passed to WorldOptions, this gives the
                // same terrain on each run.
                Files.createDirectories(out);
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.SURVIVAL,
                        false,
                        Difficulty.NORMAL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20261008L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception exception) {
                // Any failure in directory or world creation ends in the same m_91395_ call that
                // finish() makes after its cleanup, so the run never waits on a world that was
                // never made.
                minecraft.m_91395_();
            }
        });
    }

    /**
     * Drives the script. It returns unless this is the END phase and the check is enabled and not
     * finished; it then applies the timeout, then the wait countdown, and only then runs the case
     * for the current step. Because wait is checked before the switch, next(80) leaves 80 silent
     * ticks, and the next case runs on the 81st.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Keep the game running when the window loses focus, and dismiss the pause screen.
        minecraft.f_91066_.f_92126_ = false;
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Checked before the wait, so long waits and stuck bouts still count toward the limit.
        if (++timeout > 20 * 60 * 12) {
            LOGGER.info("ARENA CHECK TIMEOUT at step {}", step);
            finish(minecraft);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Waits here without advancing until both a client player and the integrated
                // server exist, because the world is still loading after the title screen.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null) {
                    return;
                }
                // Show the password screen once and capture it before knocking.
                if (!askedOnce) {
                    // Opens the password screen only when no other screen is up, so it is never
                    // stacked on a loading or menu screen. The 20-tick wait gives it time to
                    // render before the capture pass.
                    if (minecraft.f_91080_ != null) {
                        return;
                    }
                    askedOnce = true;
                    minecraft.m_91268_().m_166447_(1600, 900);
                    minecraft.m_91152_(new EmberArenaPasswordScreen());
                    wait = 20;
                    return;
                }
                capture(minecraft, "00_password", false);
                minecraft.m_91152_(null);
                // Home is recorded before REQUEST is sent; the 80-tick wait after it covers the
                // change of dimension.
                home = minecraft.f_91074_.m_20182_();
                LOGGER.info("ARENA CHECK knocking from {} (overworld), mode {}", home, minecraft.f_91072_.m_105295_());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                next(80);
            }
            case 1 -> {
                // If REQUEST did not move the player into NewKingArena.DIMENSION, none of the
                // later steps can work, so the run ends here through finish().
                boolean entered = minecraft.f_91073_.m_46472_().equals(NewKingArena.DIMENSION);
                LOGGER.info(
                        "ARENA CHECK entered={} role={} panelOpen={} mayfly={}",
                        entered,
                        EmberArenaClient.state == null
                                ? "-"
                                : EmberArenaClient.state.role(),
                        minecraft.f_91080_ instanceof EmberArenaScreen, minecraft.f_91074_.m_150110_().f_35936_);
                if (!entered) {
                    finish(minecraft);
                    return;
                }
                capture(minecraft, "01_panel_on_arrival", false);
                minecraft.m_91152_(null);
                // A warband per side.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -10, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 10, -5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 12, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 14, 8);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -8);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -12, 7);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -9, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -9, 4);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -13, -3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -13, 3);
                next(30);
            }
            case 2 -> {
                LOGGER.info("ARENA CHECK placed: {}", roll());
                // Per the HUD comments in fight(), setting f_92062_ to false shows the HUD, so
                // this true setting keeps it off for the overview shots.
                minecraft.f_91066_.f_92062_ = true;
                // Puts the camera 9 blocks above CENTER and 24 blocks along +z from it, looking
                // back at it; look() shows the angles this produces.
                look(minecraft, CENTER.m_82520_(0, 9, 24), CENTER);
                next(20);
            }
            case 3 -> {
                if (!placingShot) {
                    capture(minecraft, "02_set_out", true);
                    // Capture the placement preview for a right-side unit on the next pass.
                    look(minecraft, CENTER.m_82520_(-2, 7, 14), CENTER.m_82520_(4, 0, 4));
                    // These client fields arm a RIGHT YUESHEN placement for the preview. The
                    // 25-tick wait lets both the preview and the moved camera render before the
                    // second pass.
                    EmberArenaClient.side = EmberArenaKinds.Side.RIGHT;
                    EmberArenaClient.unit = EmberArenaKinds.Unit.YUESHEN;
                    EmberArenaClient.placing = true;
                    minecraft.f_91066_.f_92062_ = false;
                    placingShot = true;
                    wait = 25;
                    return;
                }
                capture(minecraft, "02b_placing", false);
                EmberArenaClient.placing = false;
                minecraft.f_91066_.f_92062_ = true;
                // SAVE with arguments 0, 0 stores the layout placed in step 1. Step 4 logs
                // preset(0) to confirm it arrived, and step 12 loads it back with LOAD 0, 0.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SAVE, 0, 0));
                // Open the panel in a smaller window at GUI scale 3.
                minecraft.m_91268_().m_166447_(1280, 720);
                minecraft.f_91066_.m_231928_().m_231514_(3);
                // m_5741_ is called after each window and GUI-scale change, here and in step 4,
                // before the next screen or capture.
                minecraft.m_5741_();
                minecraft.m_91152_(new EmberArenaScreen());
                next(20);
            }
            case 4 -> {
                capture(minecraft, "03_panel_small_gui", false);
                minecraft.m_91152_(null);
                // Restores scale 0 and the 1600 by 900 window used for the other captures, undoing
                // step 3.
                minecraft.f_91066_.m_231928_().m_231514_(0);
                minecraft.m_91268_().m_166447_(1600, 900);
                minecraft.m_5741_();
                LOGGER.info("ARENA CHECK presets after save: slot0={}", EmberArenaClient.state.preset(0));
                // Every START is followed by fightTicks = 0 and a 70-tick wait, so fight() counts
                // from zero once the bout has had time to begin.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            // fight() keeps the script on this step each tick until the bout ends or 20 * 45 = 900
            // ticks pass, then calls next(10) itself.
            case 5 -> fight(minecraft, "a", 20 * 45);
            case 6 -> {
                // After the first bout: back to prepare.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(30);
            }
            case 7 -> {
                LOGGER.info("ARENA CHECK after reset: state={} roll={}", EmberArenaClient.state.state(), roll());
                // The report is built on the server thread, so its log line can appear after later
                // client lines.
                healthReport("reset");
                // Second set: right lone King off, health lock on.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                // OPTION takes the option ordinal and a value, 0 for off and 1 for on.
                // RIGHT_LONE_KING is switched off here and on again in step 19.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.RIGHT_LONE_KING.ordinal(), 0));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.LOCK_HEALTH.ordinal(), 1));
                next(10);
            }
            case 8 -> {
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -12, 6);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 12, 0);
                // Places four right soldiers at z = -6, -2, 2 and 6 and three left soldiers at z =
                // -4, 0 and 4, so each line is spaced 4 blocks.
                for (int i = 0; i < 4; i++) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN_SOLDIER, 9, -6 + 4 * i);
                }
                for (int i = 0; i < 3; i++) {
                    place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN_SOLDIER, -9, -4 + 4 * i);
                }
                next(30);
            }
            case 9 -> {
                LOGGER.info("ARENA CHECK second set: {}", roll());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 10 -> fight(minecraft, "b", 20 * 40);
            case 11 -> {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(20);
            }
            case 12 -> {
                // Slot 0 holds the layout saved in step 3. After loading, the log in step 13
                // prints the roll and both option values.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LOAD, 0, 0));
                next(30);
            }
            case 13 -> {
                LOGGER.info("ARENA CHECK loaded slot 0: roll={} lockHealth={} rightLone={}",
                        roll(),
                        EmberArenaClient.state.option(EmberArenaKinds.Option.LOCK_HEALTH),
                        EmberArenaClient.state.option(EmberArenaKinds.Option.RIGHT_LONE_KING));
                // Toggle spectating on here and off again in the next step.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SPECTATE));
                next(20);
            }
            case 14 -> {
                // Logged 20 ticks after the first SPECTATE. Step 15 logs the mode and the mayfly
                // flag again after the second one, so the toggle is checked in both directions.
                LOGGER.info("ARENA CHECK spectate: mode={}", minecraft.f_91072_.m_105295_());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SPECTATE));
                next(20);
            }
            case 15 -> {
                LOGGER.info("ARENA CHECK back from spectate: mode={} mayfly={}",
                        minecraft.f_91072_.m_105295_(),
                        minecraft.f_91074_.m_150110_().f_35936_);
                // Third set: 1v1.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                next(10);
            }
            case 16 -> {
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -4, 0);
                // One unit per side, 8 blocks apart across CENTER.
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN_SOLDIER, 4, 0);
                next(20);
            }
            case 17 -> {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 18 -> fight(minecraft, "c", 20 * 40);
            case 19 -> {
                // Fourth set: a mirrored 4v4 with the right lone King option on.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.RIGHT_LONE_KING.ordinal(), 1));
                next(10);
            }
            case 20 -> {
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 12, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -3);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -5);
                next(20);
            }
            case 21 -> {
                LOGGER.info("ARENA CHECK mirror set: {}", roll());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            // This is the longest limit, 20 * 60 = 1200 ticks, and the only bout here long enough
            // to reach the 1000-tick capture in fight().
            case 22 -> fight(minecraft, "d", 20 * 60);
            case 23 -> {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(30);
            }
            case 24 -> {
                // Start again at intensity 3.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 3, 0));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 25 -> fight(minecraft, "e", 20 * 40);
            case 26 -> {
                // Restore intensity 1, then leave the arena.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                // The 80-tick wait covers the move out of the arena before step 27 logs the final
                // dimension, position and flags.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LEAVE));
                next(80);
            }
            case 27 -> {
                LOGGER.info(
                        "ARENA CHECK left: dimension={} at={} home={} mayfly={} mode={} state={}",
                        minecraft.f_91073_.m_46472_().m_135782_(),
                        minecraft.f_91074_.m_20182_(),
                        home,
                        minecraft.f_91074_.m_150110_().f_35936_,
                        minecraft.f_91072_.m_105295_(),
                        EmberArenaClient.state);
                // Normal end of the run, through the same path as the timeout and a failed entry.
                finish(minecraft);
            }
            default -> {
            }
        }
    }

    /**
     * Called once per tick while a bout step is current: it advances fightTicks, logs, moves the
     * camera, takes timed captures and ends the step. The state is read once at the top, so ENDED
     * takes effect on the first tick it shows up in EmberArenaClient.state.
     */
    private static void fight(Minecraft minecraft, String bout, int limit) {
        fightTicks++;
        EmberArenaKinds.State state = EmberArenaClient.state == null
                ? null
                : EmberArenaClient.state.state();
        // Logs health every 40 ticks starting at tick 1, labelled in whole seconds; for example,
        // tick 41 gives "a@2s state=..." for bout a.
        if (fightTicks % 40 == 1) {
            healthReport(bout + "@" + fightTicks / 20 + "s state=" + state);
        }
        // Circle the camera around the middle of the battle.
        double seconds = fightTicks / 20.0;
        // The camera moves once every 20 ticks. The angle grows 0.08 radians per second, so at
        // tick 100 (5 s) a = 0.4 and the offset from the middle is about (16.6, 8, 7.0). A full
        // circle takes about 78.5 s, longer than any bout limit here.
        if (fightTicks % 20 == 0) {
            Vec3 mid = middleOfBattle(minecraft);
            double a = seconds * 0.08;
            look(minecraft, mid.m_82520_(18 * Math.cos(a), 8, 18 * Math.sin(a)), mid);
        }
        // Show the HUD just before the HUD capture, then hide it again.
        if (fightTicks == 290) {
            minecraft.f_91066_.f_92062_ = false;
        }
        if (fightTicks == 300) {
            capture(minecraft, "1" + bout + "_fight_hud", false);
            minecraft.f_91066_.f_92062_ = true;
        }
        // Capture the slim stats panel with the HUD shown.
        if (fightTicks == 590) {
            minecraft.f_91066_.f_92062_ = false;
            EmberArenaStatsView.mode = EmberArenaStatsView.Mode.SLIM;
        }
        if (fightTicks == 600) {
            capture(minecraft, "1" + bout + "_stats", false);
            minecraft.f_91066_.f_92062_ = true;
            EmberArenaStatsView.mode = EmberArenaStatsView.Mode.OFF;
        }
        if (fightTicks % 100 == 0) {
            LOGGER.info("ARENA CHECK viewer mayfly={} flying={} y={}",
                    minecraft.f_91074_.m_150110_().f_35936_,
                    minecraft.f_91074_.m_150110_().f_35935_,
                    String.format("%.1f", minecraft.f_91074_.m_20186_()));
        }
        // Shots at 3, 10, 20, 35 and 50 seconds into the bout. Tick 1000 is reached only when the
        // limit is above it, which holds only for bout d, and any bout can end early on ENDED.
        if (fightTicks == 60
                || fightTicks == 200
                || fightTicks == 400
                || fightTicks == 700
                || fightTicks == 1000) {
            capture(minecraft, "1" + bout + "_fight_" + fightTicks / 20 + "s", true);
        }
        // On end, logs the winner, final health and one line per stats row, takes the end shot,
        // and calls next(10), which leaves the bout step.
        if (state == EmberArenaKinds.State.ENDED || fightTicks >= limit) {
            LOGGER.info("ARENA CHECK bout {} over after {}s: state={} winner={}",
                    bout,
                    fightTicks / 20,
                    state,
                    EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
            healthReport(bout + " end");
            // When stats() returns null, the per-row lines are skipped and only the health report
            // remains.
            EmberArenaStatsPacket stats = EmberArenaStatsView.stats();
            if (stats != null) {
                // The unit name comes from the row's ordinal into Unit.values(). The "#n" suffix
                // is added only when the index is above 1, so the first of a kind prints without a
                // number.
                for (EmberArenaStatsPacket.RowView row : stats.rows()) {
                    LOGGER.info(
                            "ARENA CHECK stats {} side={} {}{} dealt={} taken={} kills={}"
                                    + " standing={}/{} arts={}",
                            bout,
                            row.side(),
                            EmberArenaKinds.Unit.values()[row.unit()],
                            row.index() > 1 ? "#" + row.index() : "",
                            Math.round(row.dealt()),
                            Math.round(row.taken()),
                            row.kills(),
                            row.standing(),
                            row.members(),
                            row.skills().stream()
                                    .map(skill -> skill.key() + ":" + Math.round(skill.amount()))
                                    .toList());
                }
            }
            capture(minecraft, "1" + bout + "_end", true);
            next(10);
        }
    }

    /**
     * Averages the positions of BossFactionEntity members that pass the m_6084_ check, within 96
     * blocks horizontally and 32 vertically of CENTER, reading the client level. With no match it
     * falls back to CENTER, which also avoids dividing by a zero size. For example, two units at x
     * = -10 and x = 10 with equal y and z give a middle at x = 0.
     */
    private static Vec3 middleOfBattle(Minecraft minecraft) {
        var everyone = minecraft.f_91073_.m_6443_(
                LivingEntity.class,
                new AABB(CENTER, CENTER).m_82377_(96, 32, 96),
                entity -> entity instanceof BossFactionEntity
                        && entity.m_6084_());
        if (everyone.isEmpty()) {
            return CENTER;
        }
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity entity : everyone) {
            sum = sum.m_82549_(entity.m_20182_());
        }
        return sum.m_82490_(1.0 / everyone.size());
    }

    /**
     * Side and unit are sent as ordinals, the same encoding that roll() and the stats log decode
     * with values()[...]. The position is CENTER plus (x, 0, z), and the last argument is always
     * 0f.
     */
    private static void place(
            EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double x, double z) {
        send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(), CENTER.m_82520_(x, 0, z), 0f));
    }

    private static void send(EmberArenaActionPacket packet) {
        EmberArenaClient.send(packet);
    }

    /**
     * Builds "SIDE:UNIT " for each unit in the client's copy of the arena state, in the order
     * units() returns them, leaving a trailing space. It returns "-" when no state has been
     * received.
     */
    private static String roll() {
        if (EmberArenaClient.state == null) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (EmberArenaStatePacket.UnitView unit : EmberArenaClient.state.units()) {
            sb.append(EmberArenaKinds.Side.values()[unit.side()])
                    .append(':')
                    .append(EmberArenaKinds.Unit.values()[unit.unit()])
                    .append(' ');
        }
        return sb.toString();
    }

    /**
     * Runs on the server thread through onServer, so it reads the server's arena level rather than
     * the client copy, and it logs nothing if that level is not loaded. Its search box, 110 by 64
     * around CENTER, is wider than the one in middleOfBattle. Each entry has the form name[first
     * four id characters] health/max AI or noAI.
     */
    private static void healthReport(String when) {
        onServer(player -> {
            ServerLevel arena = player.f_8924_.m_129880_(NewKingArena.DIMENSION);
            if (arena == null) {
                return;
            }
            List<String> line = new ArrayList<>();
            for (LivingEntity unit : arena.m_6443_(
                    LivingEntity.class,
                    new AABB(CENTER, CENTER).m_82377_(110, 64, 110),
                    entity -> entity instanceof BossFactionEntity)) {
                String name;
                if (unit instanceof NewKingBossEntity) {
                    name = "KING";
                } else if (unit instanceof OldKingdomLegionEntity legion) {
                    // Legion units print their kind, with "*" appended for champions; any other
                    // faction member prints "?".
                    name = legion.getLegionKind() + (legion.isChampion() ? "*" : "");
                } else {
                    name = "?";
                }
                // The cast holds because the search predicate admits only BossFactionEntity. The
                // encounter id is cut to its first four characters.
                BossFactionEntity faction = (BossFactionEntity) unit;
                line.add(String.format(
                        "%s[%s] %.0f/%.0f %s",
                        name,
                        faction.getEncounterId().toString().substring(0, 4),
                        unit.m_21223_(),
                        unit.m_21233_(),
                        (unit instanceof Mob mob && mob.m_21525_()) ? "noAI" : "AI"));
            }
            LOGGER.info("ARENA CHECK {} -> {}", when, line);
        });
    }

    /**
     * Turns the from→to vector into yaw and pitch in degrees, then moves the player on the server
     * thread so the camera sits at from and faces to. In the step 2 example, d = (0, -9, -24)
     * gives a yaw of 180 degrees (atan2 of -0 and -24 yields -180, the same heading) and a pitch
     * of -atan2(-9, 24) ≈ +20.6, which looks down.
     */
    private static void look(Minecraft minecraft, Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch =
                (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        onServer(player -> {
            // Sets the abilities flag that fight() logs as "flying" before the move, then calls
            // m_6885_ and teleports.
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            player.m_8999_(
                    player.m_284548_(),
                    from.f_82479_,
                    from.f_82480_ - player.m_20192_(),
                    from.f_82481_,
                    yaw,
                    pitch);
        });
    }

    /**
     * Advances to the following case and sets the pause before it runs. fightTicks is reset
     * separately by the callers that send START.
     */
    private static void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Reads the current frame through Screenshot.m_92279_ and writes name + ".png" into out. A
     * failure is only logged, so the script continues, and try-with-resources closes the image
     * either way.
     */
    private static void capture(Minecraft minecraft, String name, boolean hideUi) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            LOGGER.info("ARENA CHECK screenshot {} failed: {}", name, exception.toString());
        }
    }

    /**
     * The player's UUID is read on the client thread and looked up again inside server.execute, so
     * the action runs later on the server thread against the server's own ServerPlayer. The action
     * is dropped silently when there is no integrated server, no client player, or no matching
     * server player.
     */
    private static void onServer(Consumer<ServerPlayer> action) {
        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Stops the script and shows the HUD again. If a world is open, it calls m_7462_ on that world
     * and puts up the saving-level screen. A separate thread sleeps three seconds, then hands the
     * deletion and the final m_91395_ call back to the client thread, so the pause does not block
     * the client thread.
     */
    private static void finish(Minecraft minecraft) {
        // Setting -1 first makes the tick handler return on every later tick, so no step runs
        // while the world closes.
        step = -1;
        minecraft.f_91066_.f_92062_ = false;
        LOGGER.info("ARENA CHECK done");
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
        new Thread(() -> {
            try {
                // An interrupt only shortens the pause; the deletion still follows.
                Thread.sleep(3000L);
            } catch (InterruptedException ignored) {
            }
            minecraft.execute(() -> {
                deleteWorld(minecraft);
                minecraft.m_91395_();
            });
        }).start();
    }

    /**
     * Does nothing when m_78255_ reports no save named WORLD. Otherwise it opens that save and
     * calls m_78311_ on it inside try-with-resources, so the access is closed. Errors are
     * swallowed, so a failed delete lets world creation or shutdown carry on.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access =
                source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
