/*
 * Drives an automated client-side run of an arena bout as a state machine keyed on step, advanced
 * once per client tick. A title-screen hook creates a fresh survival world; each tick then
 * requests the arena, places units, starts the bout, watches the knight and saves screenshots into
 * the output directory. Steps 0-5 run the normal bout, and steps 100-107 run the two staged bouts
 * through stances(). Shots wait in PLAN with absolute tick numbers on the bout's ticks counter,
 * and the camera is moved by repositioning the server-side player. finish() sets step to -1, which
 * stops all further tick handling, and clears the world after a delay.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import net.minecraft.world.entity.Entity;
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
 * Automated check of the Arena Knight, run when env {@code FW_ARENA_KNIGHT_CHECK} names an output directory.
 *
 * <p>Creates a fresh world, fields the knight in the arena and plays the bout, logging every phase and move
 * change with its tick and saving screenshots planned around each move. {@code FW_ARENA_KNIGHT_CHECK_LONG}
 * runs the bout at intensity 0 without Yueshen; {@code FW_ARENA_KNIGHT_CHECK_STANCES} instead runs two short
 * staged bouts framed on the knight.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaKnightCheck {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Its value names the output directory; when it is unset or blank, no run starts.
     */
    private static final String ENV = "FW_ARENA_KNIGHT_CHECK";
    /**
     * The same name is used to create and to delete the world, so each run first clears the
     * previous run's world.
     */
    private static final String WORLD = "fw_arena_knight_check";
    /**
     * Read once at class load; only presence counts, so any value, even an empty one, turns the
     * mode on.
     */
    private static final boolean LONG = System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;
    private static final boolean STANCES = System.getenv("FW_ARENA_KNIGHT_CHECK_STANCES") != null;
    /**
     * Arena centre for slot -2; every unit placement and the overview camera are offsets from it.
     */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));

    /**
     * Stays null until a run starts, and onClientTick does nothing while it is null.
     */
    private static Path out;
    /**
     * Stays true after the run, so later title screens never start a second one.
     */
    private static boolean started;
    /**
     * Current step of the state machine; -1 after finish() makes every later tick return at once.
     */
    private static int step;
    /**
     * Ticks still to skip before the current step runs again; set by next().
     */
    private static int wait;
    /**
     * Counts every handled tick of the whole run, waits included, for the global limit.
     */
    private static int timeout;
    /**
     * Per-step tick counter, reset to 0 whenever a step hands over to the next.
     */
    private static int ticks;
    private static int endedTicks;

    /**
     * A planned screenshot: taken at tick {@code at}, from {@code distance} out and {@code height} up from
     * the knight, aimed {@code lift} above his feet.
     */
    private record Planned(int at, String name, double distance, double height, double lift) {}

    /**
     * Shots not yet taken; each is removed on the tick it is captured.
     */
    private static final List<Planned> PLAN = new ArrayList<>();
    /** How often each move (and mounting) was seen; only the first ones get shots. */
    private static final Map<String, Integer> SEEN = new TreeMap<>();

    /**
     * Starts empty so the first move read, even NONE, counts as a change.
     */
    private static String lastMove = "";
    private static String lastPhase = "";
    private static boolean riding;
    /**
     * Number of shots taken; it turns the camera 1.1 radians further around the knight for each
     * one.
     */
    private static int shotIndex;
    /**
     * Set once the camera has been placed for a staged entry, so the framing happens only once per
     * bout.
     */
    private static boolean framed;
    /**
     * At most four running shots are taken, and nextRunShot keeps them at least 60 ticks apart.
     */
    private static int runShots;
    private static int nextRunShot;

    private ArenaKnightCheck() {
    }

    /**
     * Acts only on a title screen, only while no run has started, and only with the variable set.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(path);
        Minecraft minecraft = Minecraft.m_91087_();
        // Directory and world setup run inside the runnable handed to the client; if anything
        // there throws, the catch branch runs instead, and out stays set, so step 0 keeps waiting
        // for a player until the global timeout.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                // Survival on normal difficulty with a fixed seed, so each run generates the same
                // terrain.
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false, Difficulty.NORMAL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261012L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                minecraft.m_91395_();
            }
        });
    }

    private static void log(String message, Object... args) {
        // The fixed prefix marks every line of the run in the log; {} placeholders are filled from
        // args by SLF4J.
        LOGGER.info("ARENA KNIGHT CHECK " + message, args);
    }

    private static void place(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double x, double z) {
        // Sends side and unit as ordinals, with the spot offset x and z from CENTER at the
        // centre's own height.
        EmberArenaClient.send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                CENTER.m_82520_(x, 0, z), 0));
    }

    /**
     * Returns the first ArenaKnightEntity in the client level's entity iteration, or null when
     * there is no level or no knight.
     */
    private static ArenaKnightEntity knight(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return null;
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof ArenaKnightEntity knight) {
                return knight;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only at the end of a client tick, after a run has started and before finish().
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen is replaced with no screen each tick.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // 20 * 60 * 9 = 10800 ticks, nine minutes at 20 ticks a second, counted across all steps.
        if (++timeout > 20 * 60 * 9) {
            log("TIMEOUT at step {}", step);
            finish(minecraft);
            return;
        }
        // The wait is used up before the switch, so next(80) skips 80 ticks and then runs the new
        // step.
        if (wait > 0) {
            wait--;
            return;
        }
        // Null until the arena state has reached the client.
        EmberArenaKinds.State state = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
        switch (step) {
            case 0 -> {
                // Waits for both the client player and the integrated server, then 60 more ticks,
                // before the first REQUEST; step 1 runs after an 80 tick wait.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null) {
                    return;
                }
                if (++ticks < 60) {
                    return;
                }
                minecraft.m_91268_().m_166447_(1600, 900);
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                next(80);
            }
            case 1 -> {
                // Each pass outside the arena counts one attempt: passes 1-3 resend REQUEST and
                // wait 80 ticks, and pass 4 gives up, so four requests are sent in all, counting
                // step 0's.
                if (!EmberArenaClient.inArena()) {
                    if (++ticks < 4) {
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena");
                    finish(minecraft);
                    return;
                }
                ticks = 0;
                minecraft.m_91152_(null);
                if (STANCES) {
                    // Jumps straight to 100, where stances() takes over through the switch's
                    // default branch.
                    step = 100;      // staged bouts: see stances()
                    return;
                }
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KNIGHT, -8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KNIGHT, 8, 8);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -4);
                // The KING variable puts the king in Yueshen's place; in LONG mode without it,
                // neither is placed.
                if (System.getenv("FW_ARENA_KNIGHT_CHECK_KING") != null) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 14, 4);
                } else if (!LONG) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 14, 4);
                }
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 16, 0);
                // Intensity 0 in LONG mode, otherwise 1.
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY,
                        LONG ? 0 : 1, 0));
                // Overview camera 10 up and 24 out along +z from the centre, looking at the
                // centre.
                look(minecraft, CENTER.m_82520_(0, 10, 24), CENTER);
                next(40);
            }
            case 2 -> {
                // -1 means no arena state had arrived yet; otherwise it is the number of KNIGHT
                // units in the state.
                long fielded = EmberArenaClient.state == null ? -1 : EmberArenaClient.state.units().stream()
                        .filter(view -> view.unit() == EmberArenaKinds.Unit.KNIGHT.ordinal()).count();
                log("knights placed: {} (one expected)", fielded);
                capture(minecraft, "a_placed");
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                next(0);
            }
            case 3 -> {
                // The intro shot fires only when the counter equals 40; the step waits for FIGHT
                // with no limit of its own besides the global timeout.
                if (++ticks == 40) {
                    capture(minecraft, "b_intro");
                }
                if (state == EmberArenaKinds.State.FIGHT) {
                    log("fight began");
                    ticks = 0;
                    next(0);
                }
            }
            case 4 -> {
                ticks++;
                ArenaKnightEntity knight = knight(minecraft);
                watch(minecraft, knight);
                // Iterates over a copy because PLAN.remove below would break iteration of the live
                // list.
                for (Planned shot : List.copyOf(PLAN)) {
                    // Aim three ticks ahead so the camera has moved by the time the shot is taken.
                    if (shot.at - 3 == ticks && knight != null) {
                        // Example: the third shot taken has shotIndex 2, so the camera sits at 2.2
                        // radians around the knight, distance out on that circle and height above
                        // his feet.
                        double spin = shotIndex * 1.1;
                        Vec3 base = knight.m_20182_();
                        look(minecraft, base.m_82520_(Math.cos(spin) * shot.distance, shot.height,
                                Math.sin(spin) * shot.distance), base.m_82520_(0, shot.lift, 0));
                    }
                    // Equality works because ticks rises by exactly one per pass in this step, and
                    // plan() puts every shot at least four ticks ahead.
                    if (shot.at == ticks) {
                        PLAN.remove(shot);
                        shotIndex++;
                        // The second of the bout goes in the filename.
                        capture(minecraft, String.format("c_%03ds_%s", ticks / 20, shot.name));
                    }
                }
                // Shoot him while he runs fast for his size outside of any move.
                if (knight != null && runShots < 4 && ticks >= nextRunShot && knight.move() == KnightMove.NONE) {
                    // Horizontal distance between the two position readings, divided by his body
                    // scale; moving 0.5 blocks at scale 2 gives 0.25, which is above 0.2.
                    double speed = Math.hypot(knight.m_20185_() - knight.f_19854_, knight.m_20189_() - knight.f_19856_)
                            / knight.bodyScale(1.0F);
                    if (speed > 0.2) {
                        log("running at {} a tick (over his size)", String.format("%.3f", speed));
                        // Asking for 3 ticks becomes 4 through plan()'s minimum.
                        plan(3, "run_" + (runShots++), 7, 1.8, 1.2);
                        nextRunShot = ticks + 60;
                    }
                }
                // Every 100 ticks, five seconds, a status line is logged while a knight exists,
                // since props() needs the level that implies.
                if (ticks % 100 == 0 && knight != null) {
                    log("t={}s phase={} hp={}/{} move={} riding={} props={} size={} box={}",
                            ticks / 20, knight.phase(), Math.round(knight.m_21223_()), Math.round(knight.m_21233_()),
                            knight.move(), knight.m_20159_(), props(minecraft),
                            String.format("%.2f", knight.size(0)), String.format("%.2f", knight.m_20206_()));
                }
                // Ends on the ENDED state or after 6000 ticks (300 s), whichever comes first.
                if (state == EmberArenaKinds.State.ENDED || ticks > 20 * 300) {
                    log("bout over at {}s state={} winner={}", ticks / 20, state,
                            EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
                    log("knight moves seen: {}", SEEN);
                    endedTicks = 0;
                    next(0);
                }
            }
            case 5 -> {
                // Tick 3 restores the overview camera, tick 40 takes the result shot and tick 60
                // finishes the run.
                endedTicks++;
                if (endedTicks == 3) {
                    look(minecraft, CENTER.m_82520_(0, 10, 24), CENTER);
                }
                if (endedTicks == 40) {
                    capture(minecraft, "d_result");
                }
                if (endedTicks == 60) {
                    finish(minecraft);
                }
            }
            // Only steps 100 and up reach this branch, because step 1 jumps there and steps 0-5
            // have their own cases.
            default -> stances(minecraft, state);
        }
    }

    /**
     * Two staged bouts (steps 100-103 and 104-107), each framed on the knight as he enters and shot again
     * after the bell.
     */
    private static void stances(Minecraft minecraft, EmberArenaKinds.State state) {
        ArenaKnightEntity knight = knight(minecraft);
        switch (step) {
            // Step 100 (oathless) fields the knight alone against Yueshen and Huguan; step 104
            // adds Jinjun at his side and drops Huguan.
            case 100, 104 -> {
                boolean oathless = step == 100;
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KNIGHT, -6, 0);
                if (!oathless) {
                    place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 5);
                }
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 16, -5);
                if (oathless) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 18, 5);
                }
                ticks = 0;
                next(0);
            }
            case 101, 105 -> {
                // Counted before the knight check, so START goes out 50 ticks after placement
                // whether or not the knight has shown up.
                ticks++;
                minecraft.f_91066_.f_92062_ = true;
                if (knight == null) {
                    return;
                }
                if (!framed) {
                    framed = true;
                    // 2.4 of his heights out, at half his height, straight ahead of where he
                    // faces, and aimed at him.
                    frontOf(minecraft, knight, 2.4, 0.5, 0, 0);
                }
                // Entry frames are saved only in the first staged bout.
                if (step == 101 && (ticks == 5 || ticks == 11 || ticks == 18 || ticks == 25 || ticks == 40)) {
                    capture(minecraft, String.format("e_enter_%02d", ticks));
                }
                if (ticks == 50) {
                    // Unlike the main bout, no intensity is sent here.
                    EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                    ticks = 0;
                    next(0);
                }
            }
            case 102, 106 -> {
                // Waits up to 1200 ticks (60 s) for ENDED; EmberArenaClient.state is used only
                // then, when a state is known to exist.
                if (state == EmberArenaKinds.State.ENDED) {
                    log("bout over winner={} knight alive={}",
                            EmberArenaClient.state.winner(), knight != null && knight.m_6084_());
                    framed = false;
                    ticks = 0;
                    next(0);
                } else if (++ticks > 20 * 60) {
                    log("no bell");
                    finish(minecraft);
                }
            }
            case 103, 107 -> {
                ticks++;
                // The tag follows the step, not the logged winner: the first bout's shots are
                // named f_lost and the second's g_won.
                String tag = step == 103 ? "f_lost" : "g_won";
                if (ticks == 2 && knight != null) {
                    // Reframes once at tick 2; the first bout turns the camera 75 degrees off his
                    // facing and aims 0.42 of the distance aside.
                    frontOf(minecraft, knight, step == 103 ? 2.2 : 2.4, 0.5, step == 103 ? 75 : 0, 0.42);
                }
                for (int frame : step == 103 ? new int[]{12, 30, 52, 90} : new int[]{9, 24, 36, 50, 66, 80, 110}) {
                    if (ticks == frame) {
                        capture(minecraft, String.format("%s_%03d", tag, frame));
                    }
                }
                // After the first bout, CLEAR is sent and step 104 follows a 40 tick wait; after
                // the second, the run ends.
                if (ticks == 130) {
                    if (step == 107) {
                        finish(minecraft);
                        return;
                    }
                    EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                    framed = false;
                    next(40);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Places the camera in front of the knight, scaled by his height: {@code away} heights out and
     * {@code height} up his body, turned {@code spread} degrees from where he faces, and aimed
     * {@code mark} of that distance sideways off him.
     */
    private static void frontOf(Minecraft minecraft, ArenaKnightEntity knight, double away, double height,
            double spread, double mark) {
        // Facing yaw plus the spread, in radians.
        double rad = Math.toRadians(knight.f_20883_ + spread);
        // The direction he faces and the one square to it.
        Vec3 face = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        // The facing direction turned a quarter turn in the horizontal plane.
        Vec3 off = new Vec3(face.f_82481_, 0, -face.f_82479_);
        // Every distance below is a multiple of this value, so the framing grows with the knight.
        double lift = knight.m_20206_();
        Vec3 span = off.m_82490_(lift * away);
        Vec3 eye = knight.m_20182_().m_82520_(0, lift * height, 0);
        // Example: with lift 2, away 2.4, height 0.5, spread 0 and yaw 0, eye is feet plus 1 up,
        // face is (0,0,1) and span is (4.8,0,0), so pos is feet plus (1.68, 1.3, 4.8).
        Vec3 pos = eye.m_82549_(face.m_82490_(lift * away)).m_82549_(span.m_82490_(0.35)).m_82520_(0, lift * 0.15, 0);
        Vec3 toEye = eye.m_82546_(pos);
        // The aim point is moved sideways, square to the camera-to-eye line, by mark times lift
        // times away; a mark of 0 aims at the eye itself.
        Vec3 gaze = eye.m_82549_(new Vec3(-toEye.f_82481_, 0, toEye.f_82479_).m_82541_().m_82490_(lift * away * mark));
        log("camera at {} for the knight at {} (height {}, facing {})", pos, knight.m_20182_(),
                String.format("%.2f", lift), Math.round(knight.f_20883_));
        look(minecraft, pos, gaze);
    }

    /**
     * One token per live prop: the first letter of its kind and its rounded health, such as B20,
     * joined by spaces.
     */
    private static String props(Minecraft minecraft) {
        StringBuilder out = new StringBuilder();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof ArenaPropEntity prop && prop.m_6084_()) {
                out.append(prop.kind().name().charAt(0)).append(Math.round(prop.m_21223_())).append(' ');
            }
        }
        return out.toString().trim();
    }

    /** Logs phase and move changes and plans the shots for each newly seen move. */
    private static void watch(Minecraft minecraft, ArenaKnightEntity knight) {
        if (knight == null) {
            return;
        }
        String phase = knight.phase().name();
        // lastPhase starts empty, so the first call always logs the phase.
        if (!phase.equals(lastPhase)) {
            log("phase {} at {}s (hp {}/{}, size {} box {})", phase,
                    String.format("%.1f", ticks / 20.0), Math.round(knight.m_21223_()), Math.round(knight.m_21233_()),
                    String.format("%.2f", knight.size(0)), String.format("%.2f", knight.m_20206_()));
            lastPhase = phase;
        }
        // Shots for the first two times he mounts.
        if (knight.m_20159_() != riding) {
            riding = knight.m_20159_();
            if (riding) {
                SEEN.merge("RIDING", 1, Integer::sum);
                // The shots land 12, 34 and 60 ticks after the mount, for the first two mounts
                // only.
                if (SEEN.get("RIDING") <= 2) {
                    plan(12, "ride_mount", 12, 5, 1.5);
                    plan(34, "ride_leap", 16, 6, 3);
                    plan(60, "ride_land", 14, 5, 1.0);
                }
            }
        }
        String move = knight.move().name();
        if (move.equals(lastMove)) {
            return;
        }
        // Updated even for NONE, so a move that comes back after a pause counts as seen again.
        lastMove = move;
        // Only the first two of each move get shots.
        if (move.equals("NONE")) {
            return;
        }
        // merge returns the updated count, so 1 on the first sighting.
        int seen = SEEN.merge(move, 1, Integer::sum);
        log("move {} at {}s (phase {}, hp {}/{})", move,
                String.format("%.1f", ticks / 20.0), phase, Math.round(knight.m_21223_()), Math.round(knight.m_21233_()));
        if (seen > 2) {
            return;
        }
        switch (knight.move()) {
            case GUARD -> {
                plan(3, "evade_push", 6, 1.6, 1.1);
                plan(5, "evade_wide", 6, 1.6, 1.1);
                plan(8, "evade_land", 6, 1.6, 1.1);
            }
            case BANNERS -> {
                plan(12, "banners_ring", 18, 8, 1.0);
                plan(21, "banners_tell", 18, 8, 1.0);
                plan(25, "banners_first", 18, 8, 1.0);
                plan(49, "banners_last", 18, 8, 1.0);
                plan(60, "banners_dash", 20, 9, 1.0);
                plan(70, "banners_recovery", 16, 6, 1.0);
            }
            case FLURRY -> {
                plan(14, "flurry_jabs", 7, 2.2, 1.4);
                plan(50, "flurry_flick", 8, 2.5, 1.4);
            }
            case PLUNGE_AIR -> {
                plan(16, "plunge_apex", 20, 8, 10);
                plan(24, "plunge_mark", 18, 10, 2);
            }
            case PLUNGE -> {
                plan(3, "plunge_impact", 18, 6, 1.0);
                plan(12, "plunge_bloom", 20, 9, 1.0);
                plan(24, "plunge_open", 22, 11, 1.0);
            }
            case ASCEND -> {
                plan(20, "ascend_kneel", 14, 4, 2);
                plan(50, "ascend_light", 20, 6, 8);
                plan(64, "ascend_word", 18, 5, 6);
                plan(92, "ascend_grow", 16, 5, 3);
                plan(118, "ascend_chosen", 14, 4, 3);
            }
            case CHALLENGE -> plan(16, "noble_named", 16, 5, 2);
            case SUMMON -> {
                plan(22, "statues_rise", 7, 2.5, 1.2);
                plan(60, "statues_orbit", 9, 3.5, 1.2);
            }
            case INVOKE -> {
                plan(50, "radiance_hand", 70, 16, 40);
                plan(80, "radiance_low_reach", 15, 0.35, 14);
                plan(91, "radiance_low_touch", 15, 0.35, 14);
                plan(96, "radiance_low_bloom", 15, 0.35, 14);
                plan(100, "radiance_bloom_wide", 50, 10, 16);
                plan(108, "radiance_dissolve", 15, 0.35, 14);
                plan(118, "radiance_gone", 15, 0.35, 10);
                // When two shots share a tick, as at 118, both aim three ticks earlier and the one
                // later in PLAN sets the camera.
                plan(110, "farewell_salute", 9, 2.5, 2.2);
                plan(118, "farewell_feet", 9, 2.5, 2.2);
                plan(126, "farewell_half", 9, 2.5, 2.2);
                plan(134, "farewell_last", 9, 2.5, 2.2);
            }
            case COURT_LEAP -> {
                // Only the first of the two counted sightings gets these shots.
                if (seen == 1) {
                    plan(8, "court_leap", 16, 5, 2);
                    plan(40, "court_dais", 18, 7, 2);
                }
            }
            case COURT_TWIRL -> {
                if (seen == 1) {
                    plan(14, "court_call", 22, 9, 6);
                }
            }
            case COURT_SWING -> plan(4, "court_wave", 24, 12, 1.0);
            case DAZED -> plan(6, "court_broken", 12, 4, 1.0);
            default -> {
                // Any other attack: one close shot at its first hit.
                if (seen == 1 && knight.move() != KnightMove.GUARD) {
                    plan(firstBeat(knight.move()), "lance_" + move.toLowerCase(), 6, 2.0, 1.3);
                }
            }
        }
    }

    /** The tick into a move at which its first hit lands, at least 4. */
    private static int firstBeat(KnightMove move) {
        return switch (move) {
            case FLICK, BACKHAND -> 5;
            case PLANT -> 11;
            case GRAND_SPIN -> 11;
            case TWIRL -> 6;
            // Falls back to the move's hitFrom, raised to 4; a hitFrom of 2 gives 4.
            default -> Math.max(4, move.hitFrom);
        };
    }

    private static void plan(int at, String name, double distance, double height, double lift) {
        // at is relative: planning at 3 on tick 200 gives tick 204, so the camera is aimed on tick
        // 201, still in the future.
        PLAN.add(new Planned(ticks + Math.max(4, at), name, distance, height, lift));
    }

    /** Puts the flying player's eye at {@code eye} on the server, facing {@code target}. */
    private static void look(Minecraft minecraft, Vec3 eye, Vec3 target) {
        Vec3 delta = target.m_82546_(eye);
        // Example: from CENTER plus (0,10,24) towards CENTER, dx is 0 and dz is -24, so the yaw is
        // 180 degrees; the pitch is -atan2(-10, 24), about 22.6 degrees, looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(
                Math.atan2(delta.f_82480_, Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
        // The change is made on the server player, not on the client.
        onServer(player -> {
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            // The y has m_20192_ subtracted so that the eye, not the feet, lands on eye.y.
            player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - player.m_20192_(), eye.f_82481_, yaw, pitch);
        });
    }

    /**
     * The step changes at once; the delay only holds back its first run.
     */
    private static void next(int delay) {
        step++;
        wait = delay;
    }

    private static void capture(Minecraft minecraft, String name) {
        // A failed screenshot is only logged, and the run goes on.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            log("screenshot {} failed: {}", name, e.toString());
        }
    }

    private static void onServer(Consumer<ServerPlayer> action) {
        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        var uuid = minecraft.f_91074_.m_20148_();
        // The player is looked up by UUID inside the server task; if the server, the client player
        // or the server player is missing, the action is skipped without a word.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void finish(Minecraft minecraft) {
        // Set first, so no tick does more work while the world is being left.
        step = -1;
        log("done");
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // After a three-second pause on a separate thread, the world removal and the final call
        // are handed back to the client through execute; an interrupt only cuts the pause short.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            minecraft.execute(() -> {
                deleteWorld(minecraft);
                minecraft.m_91395_();
            });
        }).start();
    }

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        // Does nothing when the source reports no level named WORLD.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
