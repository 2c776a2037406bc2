/*
 * Runs a scripted screenshot tour of the training dummy from two client event handlers that share
 * static state. The title-screen hook creates the world once. The tick hook then moves stage from
 * 0 (build the arena on the server thread) to 1 (find the dummy and add a camera stand), 2 (run
 * the step list), 3 (save and leave) and 4 (idle). In stage 2, each Step's action runs when the
 * step becomes current, frame() re-aims the view every tick, and after the step's delay its shot,
 * if any, is written as a PNG. Scripted helpers feed made-up hits and snapshot packets to the
 * dummy's motion, numbers, HUD and screen classes, so no real combat is needed.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * A disposable screenshot tour, enabled by {@code FW_TRAINING_PREVIEW=<dir>}.
 * It builds a small arena in a generated world and scripts hits so every HUD/result state
 * is visible, then returns to the title screen and deletes its world.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrainingPreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable naming the output directory; when it is unset or blank, nothing in the
     * class starts.
     */
    private static final String ENV = "FW_TRAINING_PREVIEW";
    /**
     * Save name of the throwaway world; it is deleted before creation and again after the tour.
     */
    private static final String WORLD = "zz_fw_training_preview";
    /**
     * Fixed client-side id given to the camera stand when it is added to the client level.
     */
    private static final int CAMERA_ID = -454545;

    /**
     * Screenshot directory; it stays null until the title-screen hook accepts the variable, and
     * the tick handler does nothing while it is null.
     */
    private static Path out;
    /**
     * Set on the first qualifying title screen, so later title-screen inits never start a second
     * run in the same process.
     */
    private static boolean started;
    private static List<Step> steps;

    /**
     * One script entry. The action runs when the step becomes current, and the shot, if not null,
     * is captured max(1, delay) ticks later. A null camera means the player's own first-person
     * view with the GUI shown; otherwise camera is an offset from the dummy.
     */
    private record Step(@Nullable Runnable action, @Nullable String shot, @Nullable Vec3 camera,
                        int delay) {}

    /**
     * Starts at -1 so the first next() call lands on step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown shared by stages 1, 2 and 3; each stage decrements it and acts only when it
     * reaches zero.
     */
    private static int wait;
    /** 0 boot, 1 spawn, 2 running, 3 finished, 4 done. */
    private static int stage;
    /**
     * Counts ticks across stages 0 to 2 combined and is never reset, so everything before leaving
     * must fit within 80 * 60 = 4800 ticks.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * Client-side dummy found in stage 1; every scripted action and frame() read it, so steps()
     * must not run before it is set.
     */
    private static TrainingDummyEntity dummy;

    private TrainingPreview() {}

    /**
     * Camera offsets use z toward the dummy's front, because frame() negates z before adding the
     * offset.
     */
    private static List<Step> steps() {
        Vec3 front = new Vec3(-1.3, 1.5, 3.4);
        Vec3 over = new Vec3(2.4, 1.7, 2.2);
        Vec3 side = new Vec3(3.3, 1.3, 0.1);
        Vec3 low = new Vec3(1.2, 0.7, 2.2);
        // Timing example: the single hit runs at tick t with delay 3, the next step gets wait 1
        // and captures 02a_sway_early at t+4, and 02b_sway_back follows at t+7. A step with
        // neither action nor shot just holds the view for its delay.
        List<Step> s = new ArrayList<>(List.of(
                // Shot 01: the idle dummy from the front, a quarter view, the side and a low angle
                new Step(() -> dummy.setTrainingActive(true), "01_idle_front", front, 20),
                new Step(null, "01_idle_quarter", over, 4),
                new Step(null, "01_idle_side", side, 4),
                new Step(null, "01_plinth_low", low, 4),
                // Shot 02: a single hit and the sway it causes
                new Step(() -> hit(new Vec3(-2.0, 1, 1), 12), null, over, 3),
                new Step(null, "02a_sway_early", over, 0),
                new Step(null, "02b_sway_back", over, 3),
                // Shot 03: a burst of hits ending in a crit, then the spin
                new Step(() -> {
                    // Four light hits from one side and then a heavier crit from the other side,
                    // all delivered in the same tick.
                    for (int i = 0; i < 4; i++) {
                        hit(new Vec3(-2.0, 1, 1), 10);
                    }
                    hit(new Vec3(1.5, 1, 1.5), 80, true);
                }, null, front, 4),
                new Step(null, "03a_spin", front, 0),
                new Step(null, "03b_spin_later", front, 5),
                new Step(null, null, front, 50),
                // Shot 04: the dummy's own swing
                new Step(() -> dummy.m_6674_(InteractionHand.MAIN_HAND), null, over, 2),
                new Step(null, "04a_swing", over, 0),
                new Step(null, "04b_swing_late", over, 3),
                new Step(null, null, over, 40),
                new Step(() -> TrainingDummyHud.update(live(1, 40, 0, 0, dps())), null, null, 6),
                new Step(null, "05_countdown", null, 0),
                // Shots 06 and 07: live numbers under scripted hit volleys, then the kill-mode readout
                new Step(() -> TrainingDummyHud.update(live(2, 0, 0, 0, dps())), null, null, 2),
                new Step(TrainingPreview::storm, null, null, 1),
                new Step(TrainingPreview::storm, null, null, 1),
                new Step(TrainingPreview::storm, null, null, 1),
                new Step(TrainingPreview::storm, null, null, 1),
                new Step(() -> TrainingDummyHud.update(live(2, 0, 460, 7840, dps())), null, null, 3),
                new Step(null, "06a_numbers_hud", null, 0),
                new Step(TrainingPreview::storm, null, null, 4),
                new Step(null, "06b_numbers_later", null, 0),
                new Step(() -> TrainingDummyHud.update(live(2, 0, 180, 1850, kill())),
                        null, null, 3),
                new Step(TrainingPreview::storm, "07_kill_hud", null, 2),
                new Step(() -> TrainingDummyHud.update(new TrainingDummySnapshotPacket(3, dummy.m_19879_(),
                        true, "", 0, 0, dps(), 0, 0, 0, 0, 0, List.of(), List.of(),
                        Float.NaN, Float.NaN)), null, null, 2),
                // Shot 08: the settings screen, with the pointer off screen and then hovering
                new Step(() -> Minecraft.m_91087_().m_91152_(settings(new float[]{-100, -100})),
                        null, null, 12),
                new Step(null, "08a_ledger", null, 0),
                new Step(() -> Minecraft.m_91087_().m_91152_(settings(new float[]{300, 246})),
                        null, null, 12),
                new Step(null, "08b_ledger_hint", null, 0),
                // Shot 09: the result report, plain, hovered over the timeline, and with a row expanded
                new Step(() -> Minecraft.m_91087_().m_91152_(result(new float[]{-100, -100})),
                        null, null, 20),
                new Step(null, "09a_report", null, 0),
                new Step(() -> Minecraft.m_91087_().m_91152_(result(new float[]{300, 150})),
                        null, null, 16),
                new Step(null, "09b_report_timeline", null, 0),
                new Step(() -> {
                    TrainingDummyScreen expanded = result(new float[]{200, 272});
                    expanded.previewExpand("tianshu.formation");
                    Minecraft.m_91087_().m_91152_(expanded);
                }, null, null, 16),
                new Step(null, "09c_report_expanded", null, 0),
                new Step(() -> Minecraft.m_91087_().m_91152_(null), null, null, 4)));
        // Matching is by substring: a filter of 09 keeps 09a_report, 09b_report_timeline and
        // 09c_report_expanded. Every dropped shot becomes a plain wait with the same delay, so the
        // state at each kept shot matches a full run.
        String only = System.getenv("FW_TRAINING_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            // Only shots whose name contains the filter are captured; the script still runs in full
            List<Step> filtered = new ArrayList<>();
            for (Step step : s) {
                filtered.add(step.shot == null || step.shot.contains(only)
                        ? step : new Step(step.action, null, step.camera, step.delay));
            }
            s = filtered;
        }
        return s;
    }

    /**
     * Same as the three-argument form with crit off.
     */
    private static void hit(Vec3 local, float amount) {
        hit(local, amount, false);
    }

    private static void hit(Vec3 local, float amount, boolean crit) {
        // The offset is added in world axes without rotation, so (-2, 1, 1) is two blocks toward
        // negative x, one up and one toward positive z of the dummy's position. struck then
        // receives one hit whose first two amounts are equal.
        TrainingDummyMotion.hit(dummy, dummy.m_20182_().m_82549_(local));
        TrainingDummyMotion.struck(dummy.m_19879_(), List.of(
                new TrainingHit(amount, amount, 0, crit, 1)));
    }

    /**
     * Fixed seed, so the volleys repeat identically on every run.
     */
    private static final Random RANDOM = new Random(7);

    // One randomized volley, fed to the dummy's motion, the floating numbers and the HUD
    private static void storm() {
        // Every volley has the base hit, worth 38 to 57, plus up to five extras with chances 1/2,
        // 1/3, 1/3, 1/4 and 1/5, so it holds one to six hits. The RANDOM calls happen in this
        // order, so reordering them changes every later volley.
        List<TrainingHit> hits = new ArrayList<>();
        hits.add(new TrainingHit(38 + RANDOM.nextInt(20), 52, 0, false, 1));
        if (RANDOM.nextBoolean()) {
            hits.add(new TrainingHit(22 + RANDOM.nextInt(10), 22, 1, false, 3));
        }
        if (RANDOM.nextInt(3) == 0) {
            hits.add(new TrainingHit(140 + RANDOM.nextInt(60), 190, 0, true, 1));
        }
        if (RANDOM.nextInt(3) == 0) {
            hits.add(new TrainingHit(64, 64, 2, false, 1));
        }
        if (RANDOM.nextInt(4) == 0) {
            hits.add(new TrainingHit(9.5f, 12, 3, false, 2));
        }
        if (RANDOM.nextInt(5) == 0) {
            hits.add(new TrainingHit(48, 60, 4, false, 1));
        }
        // Unlike hit(), the motion is fed the local player's position, and the same list also
        // reaches the floating numbers and the HUD hit feed.
        TrainingDummyMotion.hit(dummy, Minecraft.m_91087_().f_91074_.m_20182_());
        TrainingNumbers.add(dummy.m_19879_(), hits);
        TrainingDummyMotion.struck(dummy.m_19879_(), hits);
        TrainingDummyHud.hits(hits);
    }

    private static TrainingConfig dps() {
        // DPS-mode config used by the HUD, settings and report scenes. The arguments are
        // positional, so their order must match the TrainingConfig constructor.
        return new TrainingConfig(60, 500, 10, 4, 1, 2,
                TrainingConfig.Mode.DPS, TrainingConfig.TargetType.BOSS, true, false, false, false,
                false, true, false, true, true);
    }

    private static TrainingConfig kill() {
        // KILL-mode config for the kill readout; it differs from dps() in its second number, mode,
        // target type and several flags.
        return new TrainingConfig(60, 5000, 10, 4, 1, 2,
                TrainingConfig.Mode.KILL, TrainingConfig.TargetType.ELITE, false, false, false, false,
                false, false, false, true, true);
    }

    private static TrainingDummySnapshotPacket live(int phase, int time, int total, float damage,
                                                    TrainingConfig config) {
        // In KILL mode the max sent is the reference health minus the damage dealt, so kill() with
        // 1850 damage shows its reference health less 1850. In DPS mode the reference health
        // passes unchanged.
        float max = config.mode() == TrainingConfig.Mode.KILL ? config.referenceHealth() - damage
                : config.referenceHealth();
        // Fixed phase-1 snapshot fields: an empty string, empty entry and series lists, and NaN
        // for both trailing floats.
        return new TrainingDummySnapshotPacket(1, dummy.m_19879_(), true, "", phase, time,
                config, total, damage, max, 212, 0, List.of(), List.of(), Float.NaN, Float.NaN);
    }

    private static TrainingDummyScreen settings(float[] local) {
        // A phase-0 snapshot with default DPS settings opens the settings screen;
        // previewOpened(2.0) is called before the pointer is placed.
        TrainingDummyScreen screen = new TrainingDummyScreen(new TrainingDummySnapshotPacket(
                0, dummy.m_19879_(), true, "", 0, 0, dps(),
                0, 0, 0, 0, 0, List.of(), List.of(), Float.NaN, Float.NaN));
        screen.previewOpened(2.0);
        // Every caller passes an array; {-100, -100} puts the pointer off screen for the plain
        // shot.
        if (local != null) {
            screen.previewMouse(local[0], local[1]);
        }
        return screen;
    }

    private static TrainingDummyScreen result(float[] local) {
        List<TrainingDummySnapshotPacket.Entry> entries = new ArrayList<>();
        // Sample ledger rows for the report
        entries.add(entry("tianshu.formation", 4, 58, 6120, 188, 6120, 0, 1));
        entries.add(entry("tianshu.formation.magic", 0, 40, 4020, 130, 4020, 0, 1));
        entries.add(entry("tianshu.formation.resonance", 0, 18, 2100, 188, 2100, 0, 2));
        entries.add(entry("tianshu.l2", 7, 7, 3410, 610, 4260, 3, 0));
        entries.add(entry("tianshu.l1", 12, 12, 2280, 240, 2850, 2, 0));
        entries.add(entry("tianshu.r4", 9, 9, 3790, 412, 4750, 2, 0));
        entries.add(entry("tianshu.r3", 9, 9, 2350, 301, 2950, 2, 0));
        entries.add(entry("tianshu.r2", 9, 9, 1910, 262, 2400, 1, 0));
        entries.add(entry("tianshu.r1", 9, 9, 1820, 240, 2300, 1, 0));
        entries.add(entry("tianshu.guardian", 1, 22, 1460, 98, 1700, 0, 0));
        entries.add(entry("damage_type.minecraft.on_fire", 0, 31, 186, 6,
                186, 0, 3));
        int n = 60;
        // Five curves of 60 samples each; the first index picks the curve and the second picks the
        // sample.
        float[][] curves = new float[5][n];
        for (int i = 0; i < n; i++) {
            // In every block of 12 samples, samples 8 to 11 form a burst: at i = 8, curve 0 is 380
            // + 90·sin 8 ≈ 469, while i = 0 gives the base 60.
            boolean burst = i % 12 >= 8;
            curves[0][i] = burst ? 380 + 90f * (float) Math.sin(i) : 60 + (i % 3) * 30f;
            // Curve 1 stays at zero for the first five samples and then oscillates around 85.
            curves[1][i] = i >= 5 ? 85 + 30f * (float) Math.sin(i * 0.7) : 0;
            // Curves 2 and 3 are sparse spikes: 480 at i = 3, 11, 19 and so on, and 190 at i = 1,
            // 6, 11 and so on.
            curves[2][i] = i % 8 == 3 ? 480 : 0;
            curves[3][i] = i % 5 == 1 ? 190 : 0;
            curves[4][i] = 40 + 20f * (float) Math.cos(i * 1.3);
        }
        // Timeline curves for four ledger rows, plus an unattributed one under the empty key
        List<TrainingDummySnapshotPacket.Series> series = List.of(
                new TrainingDummySnapshotPacket.Series("tianshu.formation", curves[1]),
                new TrainingDummySnapshotPacket.Series("tianshu.r4", curves[0]),
                new TrainingDummySnapshotPacket.Series("tianshu.l2", curves[2]),
                new TrainingDummySnapshotPacket.Series("tianshu.l1", curves[3]),
                new TrainingDummySnapshotPacket.Series("", curves[4]));
        // A phase-2 snapshot carrying the ledger rows and the timeline series, opened like the
        // settings screen.
        TrainingDummyScreen screen = new TrainingDummyScreen(new TrainingDummySnapshotPacket(
                2, dummy.m_19879_(), true, "", 3, 0, dps(), 1200, 23326, 500, 610, 0, entries,
                series, 361.2f, Float.NaN));
        screen.previewOpened(2.0);
        if (local != null) {
            screen.previewMouse(local[0], local[1]);
        }
        return screen;
    }

    private static TrainingDummySnapshotPacket.Entry entry(String key, int casts, int hits,
                                                           float total, float max, float focus,
                                                           int part, int crits) {
        // Any damage_type key maps to one fixed translation key whatever its suffix; other keys
        // get the prefix, so tianshu.r4 becomes training.damage.tianshu.r4.
        return new TrainingDummySnapshotPacket.Entry(key, Component.m_237115_(
                key.startsWith("damage_type") ? "training.damage_type.minecraft.on_fire"
                        : "training.damage." + key),
                casts, hits, total, max, focus, part, crits);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Fires after any screen init, but only the first TitleScreen init with the variable set
        // goes further.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(env);
        Minecraft mc = Minecraft.m_91087_();
        // The work is queued on the client's executor instead of running inside the screen event.
        // A failure is logged and followed by the same client call used when the tour ends.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes any save left by an earlier interrupted run, so creation starts fresh
                // under the same name.
                deleteWorld(mc);
                // Creative, peaceful, with default game rules and a fixed seed, so the terrain is
                // the same on each run.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260930L, false, false),
                        levels -> levels.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                LOGGER.error("Training preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the END phase, only while a run is active, and not after stage 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // This flag is cleared and any pause screen closed on every tick, so a lost focus or pause
        // cannot stall the script.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Stage 3 is excluded; after a timeout, leave() sets stage 3 and the normal exit path
        // runs.
        if (stage < 3 && ++timeout > 80 * 60) {
            LOGGER.error("Training preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and the integrated server exist and no screen is open,
                // which means the world has finished loading.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                // Server side: fix the time, switch off two game rules, and build a small
                // floor with the dummy standing on it
                onServer(mc, player -> {
                    // This lambda runs on the server thread, one or more ticks later; stage 0 does
                    // not wait for it.
                    ServerLevel level = player.m_284548_();
                    // Fixes the world clock, so the lighting is the same in every shot.
                    level.m_8615_(13400);
                    level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    // Moves the player to block centre (8.5, 8.5), keeping their height, and the
                    // floor is built one block under that height.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0, 0);
                    int y = player.m_20183_().m_123342_() - 1;
                    for (int dx = -4; dx <= 4; dx++) {
                        for (int dz = -2; dz <= 7; dz++) {
                            // A 9 by 10 floor from x 4 to 12 and z 6 to 15, with one block type on
                            // the outer ring, another on the centre strip x = 8, and a third
                            // elsewhere.
                            boolean border = Math.abs(dx) == 4 || dz == -2 || dz == 7;
                            level.m_46597_(new net.minecraft.core.BlockPos(8 + dx, y, 8 + dz),
                                    border ? net.minecraft.world.level.block.Blocks.f_50735_.m_49966_()
                                            : dx == 0 ? net.minecraft.world.level.block.Blocks.f_50225_.m_49966_()
                                            : net.minecraft.world.level.block.Blocks.f_50470_.m_49966_());
                        }
                    }
                    // A two-block stack on each side behind the dummy
                    for (int dx : new int[]{-4, 4}) {
                        level.m_46597_(new net.minecraft.core.BlockPos(8 + dx, y + 1, 12),
                                net.minecraft.world.level.block.Blocks.f_50711_.m_49966_());
                        level.m_46597_(new net.minecraft.core.BlockPos(8 + dx, y + 2, 12),
                                net.minecraft.world.level.block.Blocks.f_50681_.m_49966_());
                    }
                    // The dummy stands on the centre strip at z 11.5 with yaw 180; if creation
                    // returns null, stage 1 keeps retrying until the timeout.
                    TrainingDummyEntity spawned = ModEntityTypes.TRAINING_DUMMY.get().m_20615_(level);
                    if (spawned != null) {
                        spawned.m_7678_(8.5, y + 1, 11.5, 180, 0);
                        level.m_7967_(spawned);
                    }
                });
                // Fixes the window at 1600 by 900, so every capture has the same size.
                mc.m_91268_().m_166447_(1600, 900);
                stage = 1;
                // The stage advances even if onServer ran nothing, so stage 1 allows 60 ticks for
                // the server-side spawn to reach the client.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // If several dummies exist, the last one in iteration order wins.
                for (Entity entity : mc.f_91073_.m_104735_()) {
                    if (entity instanceof TrainingDummyEntity found) {
                        dummy = found;
                    }
                }
                if (dummy == null) {
                    // Retries every 10 ticks; the shared timeout ends the run if a dummy never
                    // appears.
                    wait = 10;
                    return;
                }
                // Invisible stand without gravity, added only on the client, used purely as a view
                // entity.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                // Built only now, because the step actions read dummy.
                steps = steps();
                stage = 2;
                // Runs the first step's action at once and sets its wait.
                next(mc);
            }
            case 2 -> {
                // next() switches to stage 3 once index passes the end, so this guard and the get
                // below only see valid indices while stage is 2.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                if (step.shot != null) {
                    // The shot is taken after the wait, so it shows the state that many ticks
                    // after the action.
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                // Gives the save screen 40 ticks before the world is deleted.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                // Stage 4 is set first, so later ticks return at the top before anything else
                // runs.
                deleteWorld(mc);
                LOGGER.info("Training preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step next = steps.get(index);
        if (next.action != null) {
            next.action.run();
        }
        // A delay of 0 still waits one tick, because case 2 decrements before checking.
        wait = Math.max(1, next.delay);
    }

    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null || dummy == null) {
            return;
        }
        // Keep the player's rotation fixed between shots
        mc.f_91074_.m_146922_(0);
        mc.f_91074_.m_146926_(12);
        mc.f_91074_.f_19859_ = 0;
        mc.f_91074_.f_19860_ = 12;
        mc.f_91074_.m_5616_(0);
        // Hides the player while the stand is the view entity, and shows them again for
        // first-person shots.
        mc.f_91074_.m_6842_(step.camera != null);
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        // Shots with a camera position look through the hidden armor stand, placed at that
        // offset from the dummy and aimed at it
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Hides the GUI for stand shots and shows it for the HUD shots above.
        mc.f_91066_.f_92062_ = true;
        Vec3 target = dummy.m_20182_().m_82520_(0, 1.2, 0);
        // z is negated, so the front offset (-1.3, 1.5, 3.4) puts the eye 3.4 blocks toward lower
        // z, in front of the dummy that faces yaw 180.
        Vec3 eye = dummy.m_20182_().m_82520_(step.camera.f_82479_, step.camera.f_82480_, -step.camera.f_82481_);
        Vec3 d = target.m_82546_(eye);
        // For the front offset, d = (1.3, -0.3, 3.4), giving yaw ≈ -20.9° and pitch ≈ +4.7°, a
        // slight downward tilt toward the target 1.2 blocks above the dummy's feet.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Subtracts the stand's m_20192_ height, so its view point, not its feet, sits at eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Copies the new position and rotation into the other position and rotation fields, so a
        // frame blended between old and new values shows the same spot.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // The image is closed by try-with-resources after writing <shot>.png into out. A failure
        // is logged and the script continues to the next step.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Training preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Training preview capture failed: {}", name, e);
        }
    }

    /**
     * Resolves the server-side player by UUID on the server thread. If the server or the player is
     * missing at either point, the task is skipped without notice.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> task) {
        net.minecraft.client.server.IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                task.accept(player);
            }
        });
    }

    /**
     * Shared exit for normal completion and timeout: restores the player as the view entity, shows
     * the GUI again, and starts the 40-tick countdown of stage 3.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when the save is absent; a failed delete is only logged as a warning.
     */
    private static void deleteWorld(Minecraft mc) {
        net.minecraft.world.level.storage.LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access =
                     source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Training preview could not delete {}", WORLD, e);
        }
    }

}
