/*
 * When the FW_ARENA_BROADCAST_CHECK environment variable is set, runs an unattended client-side
 * check of the arena broadcast. On the first title screen it creates a fresh single-player world.
 * A client-tick step machine then requests the arena, places two armies, starts bouts, writes
 * screenshots into the given directory at fixed tick offsets and logs camera and replay
 * statistics. A render-tick handler measures camera turn rates and captures replay frames. All
 * state is static: `out` turns both handlers on, `step` and `wait` drive the sequence, and
 * `finish` sets `step` to -1, which stops both handlers before the world is deleted.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 擂台转播校核(FW_ARENA_BROADCAST_CHECK=<截图目录>)。建单人世界, 摆阵开打, 按步骤截图并记录镜头与回放数据。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaBroadcastCheck {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_ARENA_BROADCAST_CHECK";
    private static final String WORLD = "fw_arena_broadcast_check";
    /**
     * Every unit placement and camera position below is an offset from this point, taken from
     * NewKingArena.centerForSlot(-2).
     */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));

    /**
     * Screenshot directory; it stays null until the environment variable is seen, and both tick
     * handlers do nothing while it is null.
     */
    private static Path out;
    /**
     * Ensures world creation happens at most once per game session, even when the title screen is
     * shown again after `finish`.
     */
    private static boolean started;
    /**
     * Index of the current phase in onClientTick; -1 after `finish`, which both handlers treat as
     * stopped.
     */
    private static int step;
    /**
     * Client ticks to skip before the current step runs again; set by `next` and by the arena
     * re-request in step 1.
     */
    private static int wait;
    /**
     * Counts every handled tick, waits included; past 9600 (480 s at 20 ticks per second) the run
     * is ended whatever the step.
     */
    private static int timeout;
    /**
     * Per-step tick counter, reset to 0 at each step transition that needs it.
     */
    private static int ticks;
    /**
     * One-shot flags so the numbers, slow-motion and fall pictures of step 4 are each taken only
     * once.
     */
    private static boolean numbersShot;
    private static boolean slowShot;
    private static boolean fallShot;
    /**
     * Step-4 tick at which a FALL shot was first seen; 0 means not yet, which is safe because
     * `ticks` is already at least 1 when it is set.
     */
    private static int fallAt;
    /**
     * Last logged director shot name, so only changes of shot are logged.
     */
    private static String lastShot = "";

    private ArenaBroadcastCheck() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        var raw = System.getenv(ENV);
        if (raw == null || raw.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(raw);
        var mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes any world left under the same name by an earlier run, so each run starts
                // from fresh terrain built from the fixed seed.
                deleteWorld(mc);
                var settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                    Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261011L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // On any failure while creating the directory or world, this call is made and no
                // world is created.
                mc.m_91395_();
            }
        });
    }

    private static void log(String msg, Object... args) {
        // The common prefix keeps every line from this check easy to pick out of the log.
        LOGGER.info("ARENA BROADCAST " + msg, args);
    }

    private static void place(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double dx, double dz) {
        // Position is CENTER shifted on x and z only, e.g. place(LEFT, KING, -8, 0) targets CENTER
        // + (-8, 0, 0).
        EmberArenaClient.send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(), CENTER.m_82520_(dx, 0, dz), 0));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END, and only while a run is active.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        var mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Checked before the wait countdown, so waiting ticks also count toward the overall cap.
        if (++timeout > 9600) {
            log("TIMEOUT at step {}", step);
            finish(mc);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // `state` is null until arena data has arrived; null never equals FIGHT or ENDED, so steps
        // that wait on it keep waiting.
        var state = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
        switch (step) {
            case 0 -> {
                // Waits until both the local player and the integrated server exist, then 60 more
                // ticks before requesting the arena.
                if (mc.f_91074_ == null || mc.m_91092_() == null) {
                    return;
                }
                if (++ticks < 60) {
                    return;
                }
                mc.m_91268_().m_166447_(1600, 900);
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                next(80);
            }
            case 1 -> {
                if (!EmberArenaClient.inArena()) {
                    // `ticks` counts attempts here: values 1 to 3 send another request 80 ticks
                    // apart, and the fourth failure ends the run, giving four requests in all.
                    if (++ticks < 4) {
                        log("not in yet (state={}), knocking again",
                            EmberArenaClient.state == null ? "-" : EmberArenaClient.state.role());
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena");
                    finish(mc);
                    return;
                }
                // Left side gets four named units plus three and two soldiers (z = -4, 0, 4 and
                // -2, 2); right side gets four named units plus four soldiers at z = -6, -2, 2, 6.
                ticks = 0;
                mc.m_91152_(null);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 5);
                for (int i = 0; i < 3; i++) {
                    place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -16, -4 + i * 4);
                }
                for (int i = 0; i < 2; i++) {
                    place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN_SOLDIER, -18, -2 + i * 4);
                }
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 12, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -3);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -5);
                for (int i = 0; i < 4; i++) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN_SOLDIER, 16, -6 + i * 4);
                }
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                // Puts the camera 10 blocks up and 26 blocks along +z from the centre, looking at
                // it; the 40-tick wait lets the placements arrive before the start.
                look(mc, CENTER.m_82520_(0, 10, 26), CENTER);
                next(40);
            }
            case 2 -> {
                // This flag stays set for the whole run and is cleared again in `finish`.
                mc.f_91066_.f_92062_ = true;
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                next(0);
            }
            case 3 -> {
                ticks++;
                // Intro screenshots at fixed ticks after START, named with zero-padded ticks, e.g.
                // tick 96 gives a_intro_096.
                for (int t : new int[] {3, 6, 10, 14, 20, 30, 60, 96, 104, 112, 125, 150, 168}) {
                    if (ticks == t) {
                        capture(mc, String.format("a_intro_%03d", t));
                    }
                }
                // Logs the real intro length against 170 ticks, then switches the director on;
                // step 5 toggles it again after the result screens.
                if (state == EmberArenaKinds.State.FIGHT) {
                    log("fight began after {} ticks (expected {})", ticks, 170);
                    capture(mc, "b_fight_call");
                    ArenaDirector.toggle();
                    ticks = 0;
                    next(0);
                }
            }
            case 4 -> {
                ticks++;
                countKingMoves(mc);
                var shot = ArenaDirector.shotName();
                if (!shot.equals(lastShot)) {
                    log("shot {} at {}s", shot, String.format("%.1f", ticks / 20.0));
                    lastShot = shot;
                }
                // Every 50 ticks, named by whole seconds and shot with ':' replaced by '-', e.g.
                // tick 150 gives c_cam_007s_ plus the shot name.
                if (ticks % 50 == 0) {
                    capture(mc, String.format("c_cam_%03ds_%s", ticks / 20, shot.replace(':', '-')));
                }
                // The 40-tick guard skips numbers that may appear at the very start of the fight.
                if (!numbersShot && ArenaNumbers.showing() >= 2 && ticks > 40) {
                    numbersShot = true;
                    capture(mc, "d_numbers");
                }
                if (!slowShot && ArenaTimeClient.depth() > 0.6f) {
                    slowShot = true;
                    log("slow motion: factor {} stretch {}", String.format("%.2f", ArenaTimeClient.factor()),
                        String.format("%.2f", ArenaTimeClient.stretch()));
                    capture(mc, "e_slow");
                }
                // The first FALL shot fixes `fallAt`; pictures follow 5 and 12 ticks later, e.g.
                // fallAt 300 captures at 305 and 312.
                if (!fallShot && shot.startsWith("FALL")) {
                    fallShot = true;
                    fallAt = ticks;
                }
                if (fallAt > 0 && ticks == fallAt + 5) {
                    capture(mc, "f_fall_band");
                }
                if (fallAt > 0 && ticks == fallAt + 12) {
                    capture(mc, "f_fall_orbit");
                }
                // Every 200 ticks (10 s) logs a statistics line; the turn-rate sums are reset so
                // average and maximum cover only the last window, while `jumps` keeps counting.
                if (ticks % 200 == 0) {
                    log("bout at {}s: numbers={} slow={} turn avg={} max={} deg/s cuts={} body-camera={} frames kept={} made={}",
                        ticks / 20, ArenaNumbers.showing(),
                        String.format("%.2f", ArenaTimeClient.factor()),
                        String.format("%.1f", turnFrames == 0 ? 0.0 : turnSum / turnFrames),
                        String.format("%.1f", turnMax), jumps,
                        ArenaDirector.last == null ? "-" : String.format("%.2f",
                            mc.f_91074_.m_146892_().m_82554_(ArenaDirector.last.pos())),
                        ArenaReplay.keptCount(), ArenaReplay.frameCount());
                    turnSum = 0;
                    turnFrames = 0;
                    turnMax = 0;
                }
                // The bout ends on ENDED or after 4000 ticks (200 s), whichever comes first.
                if (state != EmberArenaKinds.State.ENDED && ticks <= 4000) {
                    return;
                }
                log("bout over at {}s state={} winner={}", ticks / 20, state,
                    EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
                log("king moves: {}", KING_MOVES);
                endedTicks = 0;
                next(0);
            }
            // 终场: 结果板与汇总板截图, 随后清场
            case 5 -> {
                // Post-bout timeline in ticks: result pictures at 30 and 80, summary pictures at
                // 196 and 250, a summary toggle at 260, and at 280 a last picture, director off,
                // arena cleared.
                endedTicks++;
                if (endedTicks == 30) {
                    capture(mc, "g_result_1s");
                }
                if (endedTicks == 80) {
                    capture(mc, "g_result_4s");
                }
                if (endedTicks == 196) {
                    capture(mc, "s_summary_landing");
                }
                if (endedTicks == 250) {
                    capture(mc, "s_summary");
                }
                if (endedTicks == 260) {
                    ArenaSummary.toggle(ArenaResult.summaryShowing());
                }
                if (endedTicks == 280) {
                    capture(mc, "g_result_strip");
                    ArenaDirector.toggle();
                    EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                    next(10);
                }
            }
            // 群战: 左方两王带将, 右方一王带十名士兵
            case 6 -> {
                // Crowd layout: two kings and their generals on the left, against one king and ten
                // soldiers on the right.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, -3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, 6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                for (int i = 0; i < 10; i++) {
                    // Soldiers alternate type and fill two columns of five: i / 5 picks x = 12 or
                    // 15 and i % 5 picks z from -8 to 8, e.g. i = 7 is a YUESHEN_SOLDIER at (15,
                    // 0).
                    place(EmberArenaKinds.Side.RIGHT,
                        i % 2 == 0 ? EmberArenaKinds.Unit.JINJUN_SOLDIER : EmberArenaKinds.Unit.YUESHEN_SOLDIER,
                        12 + (i / 5) * 3, -8 + (i % 5) * 4);
                }
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                next(30);
            }
            case 7 -> {
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                next(0);
            }
            case 8 -> {
                // Unlike step 3, reaching FIGHT here does not toggle the director.
                ticks++;
                if (ticks == 40) {
                    capture(mc, "h_crowd_intro");
                }
                if (state == EmberArenaKinds.State.FIGHT) {
                    ticks = 0;
                    next(0);
                }
            }
            case 9 -> {
                ticks++;
                // At 200 ticks the camera moves higher and farther back (14 up, 28 out) to take in
                // the larger crowd before the last picture.
                if (ticks == 200) {
                    look(mc, CENTER.m_82520_(0, 14, 28), CENTER);
                }
                if (ticks == 240) {
                    capture(mc, "h_crowd_board");
                    finish(mc);
                }
            }
            // Not reached in practice: `step` is 0 to 9 while running, and -1 is filtered out
            // earlier.
            default -> {
            }
        }
    }

    /** 国王动作计数 */
    private static final Map<String, Integer> KING_MOVES = new TreeMap<>();
    /**
     * Last move name seen for each king, keyed by entity id.
     */
    private static final Map<Integer, String> KING_LAST = new HashMap<>();

    private static void countKingMoves(Minecraft mc) {
        if (EmberArenaClient.state == null) {
            return;
        }
        for (var u : EmberArenaClient.state.units()) {
            if (mc.f_91073_.m_6815_(u.entityId()) instanceof NewKingBossEntity king) {
                var mv = king.duelMove().name();
                // `put` returns the previous move, so a move counts once when it changes: a first
                // sighting counts, NONE is never counted, and A, NONE, A counts A twice.
                if (!mv.equals(KING_LAST.put(u.entityId(), mv)) && !mv.equals("NONE")) {
                    KING_MOVES.merge(mv, 1, Integer::sum);
                }
            }
        }
    }

    private static long replaySeen;
    private static int replayShots;
    /**
     * Capture offsets measured from the start of a replay, each open for a window of 40 units of
     * the same clock.
     */
    private static final long[] REPLAY_AT = {250, 480, 1500, 3200, 5000, 6400};

    /** 链校核: 起伏跳变/发呆看板(摄像机身位/每秒转角, 按帧时间计) */
    private static ArenaDirector.Frame prevFrame;
    /**
     * Timestamp of `prevFrame`; differences are divided by 1e9 to get seconds.
     */
    private static long prevFrameNs;
    private static double turnSum;
    private static double turnMax;
    private static int turnFrames;
    /**
     * Count of frame-to-frame camera changes of more than 3 blocks or 25 degrees; never reset
     * during the run.
     */
    private static int jumps;

    /** 最低优先级: 抓拍要看到本帧的渲染结果 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        var frame = ArenaDirector.last;
        var now = Util.m_137569_();
        // 链校核: 摄像机身位逐帧差分
        if (ArenaDirector.active() && frame != null && prevFrame != null && frame != prevFrame && !ArenaReplay.playing()) {
            var dt = (now - prevFrameNs) / 1e9;
            // Turn is the yaw change passed through Mth.m_14177_ plus the absolute pitch change,
            // both in degrees.
            var turn = Math.abs(Mth.m_14177_(frame.yaw() - prevFrame.yaw())) + Math.abs(frame.pitch() - prevFrame.pitch());
            if (frame.pos().m_82554_(prevFrame.pos()) > 3.0 || turn > 25.0) {
                jumps++;
            }
            else if (dt > 0.001 && dt < 0.2) {
                var rate = turn / dt;
                turnSum += rate;
                turnFrames++;
                turnMax = Math.max(turnMax, rate);
            }
        }
        prevFrame = frame;
        prevFrameNs = now;
        if (!ArenaReplay.playing()) {
            // 回放结束时补抓一张
            if (replaySeen != 0) {
                capture(Minecraft.m_91087_(), "r_" + replayShots + "_end");
                replaySeen = 0;
            }
            return;
        }
        var play = Util.m_137550_();
        // The first frame of a replay records its start time and numbers it.
        if (replaySeen == 0) {
            replaySeen = play;
            replayShots++;
            log("replay {} began (clip frames {})", replayShots, ArenaReplay.clipCount());
        }
        var since = play - replaySeen;
        for (var at : REPLAY_AT) {
            // Only the first two replays get timed pictures; inside a window every render frame
            // saves again under the same name.
            if (since >= at && since < at + 40 && replayShots <= 2) {
                capture(Minecraft.m_91087_(), "r_" + replayShots + "_" + at);
            }
        }
    }

    private static int endedTicks;

    /**
     * Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance); from (0, 10, 26) toward
     * the centre this gives yaw 180 and pitch about 21 degrees.
     */
    private static void look(Minecraft mc, Vec3 from, Vec3 to) {
        var d = to.m_82546_(from);
        var yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        var pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Runs on the server side; the y passed is from.y minus player.m_20192_().
        onServer(player -> {
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            player.m_8999_(player.m_284548_(), from.f_82479_, from.f_82480_ - player.m_20192_(), from.f_82481_, yaw, pitch);
        });
    }

    private static void next(int inTicks) {
        // Because each step returns after the switch, next(0) makes the new step run on the
        // following tick.
        step++;
        wait = inTicks;
    }

    private static void capture(Minecraft mc, String name) {
        // Any failure is only logged, so one failed picture does not stop the run.
        try (var image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            log("screenshot {} failed: {}", name, e.toString());
        }
    }

    private static void onServer(Consumer<ServerPlayer> action) {
        var mc = Minecraft.m_91087_();
        // Silently does nothing without an integrated server or a local player; the player is
        // found again by UUID inside the server task.
        var server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        var id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            var player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void finish(Minecraft mc) {
        // Setting -1 first stops both tick handlers at once, before any cleanup.
        step = -1;
        mc.f_91066_.f_92062_ = false;
        log("done");
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // Waits 3 s off the client thread, then deletes the world and calls m_91395_ back on the
        // client thread.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            mc.execute(() -> {
                deleteWorld(mc);
                mc.m_91395_();
            });
        }).start();
    }

    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        // Does nothing when no world of that name exists; failures while deleting are ignored.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
