/*
 * Drives an unattended preview run of the king boss and saves a sequence of screenshots, switched
 * on by the FW_NEW_KING_PREVIEW environment variable, which names the output directory. On the
 * first title screen it builds a list of Step records, chosen by other environment variables, and
 * creates a new creative world. onClientTick then runs a small state machine: set up the boss on
 * the integrated server, create a client-only armor stand to act as the camera, and play the steps
 * one by one. Each step queues server-side actions through onServer, runs client-side cues, points
 * the camera at an offset from the king, waits its delay and may save a named screenshot. Moves
 * that need per-tick server motion install a Ticker, which onServerTick calls each server tick
 * until it clears itself. When the list runs out, or after 24000 client ticks, the run leaves the
 * world, deletes it and calls minecraft.m_91395_().
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.BeaconSlashCast;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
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

/**
 * Registered for the client dist only, yet onServerTick still receives ticks from the integrated
 * server that runs in the same process.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class NewKingPreview {
    /**
     * Holds the output directory path; when it is unset or blank, every handler returns at once.
     */
    private static final String ENV = "FW_NEW_KING_PREVIEW";
    /**
     * Save name for the preview world; deleteWorld clears it before the world is created and again
     * after the run.
     */
    private static final String WORLD = "zz_fw_new_king_preview";
    /**
     * Entity id under which the client-only camera armor stand is added to the client level.
     */
    private static final int CAMERA_ID = -454545;
    /**
     * Per-tick server motion for the current move: set inside server-side step actions, read by
     * onServerTick, and set back to null by the ticker itself or by the cavalry clean-up step.
     */
    private static @Nullable volatile Ticker ticker;
    /**
     * Mount spawned for the cavalry sequence, kept here so that ride() and the cavalry ticker can
     * reach it after the spawning step has finished.
     */
    private static @Nullable volatile Horse horse;
    /**
     * Blocks per server tick that the cavalry ticker moves the horse along negative z; ride()
     * changes it between steps.
     */
    private static volatile double rideSpeed;
    /**
     * Stays null until the title screen starts a run; onClientTick does nothing while it is null.
     */
    private static Path out;
    /**
     * Makes sure the world is created only once, even though later title-screen inits fire the
     * same event.
     */
    private static boolean started;

    /**
     * Callback run once per server tick with the boss it found and that level's game time.
     */
    private interface Ticker {
        void tick(NewKingBossEntity king, long tick);
    }

    private NewKingPreview() {
    }

    /**
     * One entry in the run. The server action is queued through onServer and the client action
     * runs at once. The camera sits at king position plus camera. After delay client ticks, a
     * screenshot named shot is saved, unless shot is null.
     */
    private record Step(@Nullable String shot, Vec3 camera, @Nullable Consumer<ServerPlayer> server,
                        int delay, @Nullable Consumer<Minecraft> client) {
        /**
         * Shorthand for steps that need no client-side action.
         */
        Step(@Nullable String shot, Vec3 camera, @Nullable Consumer<ServerPlayer> server, int delay) {
            this(shot, camera, server, delay, null);
        }
    }

    /**
     * Steps for this run, built once in onScreenInit; index starts at -1 so that the first next()
     * call selects entry 0.
     */
    private static List<Step> steps;
    private static int index = -1;
    /**
     * Client ticks left before the current step captures and moves on; stages 1 and 3 also use it
     * as a countdown.
     */
    private static int wait;
    /**
     * 0 = waiting for the world, 1 = settle delay, 2 = playing steps, 3 = leaving, 4 = finished.
     * onClientTick ignores any stage above 3.
     */
    private static int stage;
    /**
     * Counts every client tick during a run; once it passes 24000 before stage 3, leave() is
     * forced.
     */
    private static int timeout;
    /**
     * Client-only armor stand used as the camera entity; frame() rebuilds it when the client level
     * changes.
     */
    private static ArmorStand camera;
    /**
     * Client-side boss that frame() last found; both frame() and the cavalry cues read it.
     */
    private static NewKingBossEntity king;
    /**
     * While true, each client tick in stage 2 queues a server action that moves the boss 0.11
     * blocks along negative z.
     */
    private static boolean walking;
    /**
     * Camera offsets relative to the king's position. Unless aim is set, the camera looks at a
     * point 1.4 blocks above the king.
     */
    private static final Vec3 THREE_QUARTER = new Vec3(2.3, 1.9, -3.0);
    private static final Vec3 SIDE = new Vec3(3.8, 1.6, 0.1);
    private static final Vec3 FRONT = new Vec3(0.3, 1.7, -3.8);
    private static final Vec3 BACK = new Vec3(-2.2, 2.0, 3.0);
    private static final Vec3 CLOSE = new Vec3(1.2, 1.9, -2.0);
    /**
     * Wide offsets for the larger moves. With SHADOW_CAMERA the look-at point is raised to 3.2
     * blocks above the king.
     */
    private static final Vec3 SHADOW_CAMERA = new Vec3(10.0, 5.5, -14.0);
    private static final Vec3 SKYFALL_CAMERA = new Vec3(12.0, 7.0, -17.0);
    /**
     * When set, the camera looks at king position plus this offset instead of the default point
     * above the king; only client step actions change it.
     */
    private static @Nullable volatile Vec3 aim;

    // Optional "x,y,z" override of the camera offset from the environment.
    private static Vec3 camera(Vec3 fallback) {
        // The value needs three comma-separated numbers, each trimmed, so "1, 2.5, -3" gives (1.0,
        // 2.5, -3.0). Any other text is handed straight to split and parseDouble with no check.
        String raw = System.getenv("FW_NEW_KING_PREVIEW_CAMERA");
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String[] values = raw.split(",");
        return new Vec3(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()),
                Double.parseDouble(values[2].trim()));
    }

    /**
     * Adds a start step, then one screenshot step per listed frame, then an end step. The start
     * step runs its server action and waits 1 tick. The first capture then waits frame + 6 ticks,
     * so frame numbers line up with the presentation start that this step sets.
     */
    private static void action(List<Step> list, RoyalDuelMove move, Vec3 cam, int... frames) {
        list.add(new Step(null, cam, player -> {
            NewKingBossEntity boss = find(player);
            if (boss == null) {
                return;
            }
            // These three moves first reset equipment and set the encounter phase to LONE_KING, so
            // that they play as in that phase.
            if (move == RoyalDuelMove.BEACON_SLASH || move == RoyalDuelMove.THRONE_SHADOW
                    || move == RoyalDuelMove.SKYFALL) {
                boss.configureEquipment();
                boss.m_146915_(false);
                boss.setEncounterPhase(NewKingEncounterPhase.LONE_KING);
            }
            NewKingWeapons.equip(boss, move);
            // The presentation is told to start at the next game tick of the player's level.
            boss.beginDuelPresentation(move, player.m_284548_().m_46467_() + 1L, -1);
            if (move == RoyalDuelMove.SKYFALL) {
                boss.setDuelStrikeYaw(boss.m_146908_());
            }
            if (move == RoyalDuelMove.BEACON_SLASH) {
                BeaconSlashCast cast = new BeaconSlashCast();
                float yaw = boss.m_146908_();
                boss.setDuelStrikeYaw(yaw);
                // Starts 6 ticks after the presentation start, matching the -6 base that the frame
                // delays below use. A shot listed at frame f is therefore taken close to age f of
                // the cast.
                long start = player.m_284548_().m_46467_() + 1L + 6L;
                // Calls the cast once per server tick with its age, which is negative until the
                // start tick is reached. The ticker removes itself once age reaches the move's
                // duration.
                ticker = (b, tick) -> {
                    int age = (int) (tick - start);
                    cast.move(b, null, age, yaw);
                    if (age >= move.duration) {
                        ticker = null;
                    }
                };
            }
        }, 1));
        // Shot delays are counted from -6. With frames 10 and 15 the delays are 16 and 5. A frame
        // that is not above the one before still waits at least 1 tick.
        int now = -6;
        String prefix = move.name().toLowerCase(Locale.ROOT);
        for (int frame : frames) {
            list.add(new Step(String.format("%s_%03d", prefix, frame), cam, null, Math.max(1, frame - now)));
            now = frame;
        }
        // Ends the presentation, then waits 30 ticks before the next move so that effects can
        // settle.
        list.add(new Step(null, cam, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                boss.endDuelPresentation();
            }
        }, 30));
    }

    /**
     * War stomp is driven by hand: the ticker walks the boss forward and records impacts, while
     * the shots come from a fixed table of frames and camera offsets.
     */
    private static void warStomp(List<Step> list) {
        list.add(new Step(null, THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            if (boss == null) {
                return;
            }
            NewKingWeapons.equip(boss, RoyalDuelMove.WAR_STOMP);
            long start = player.m_284548_().m_46467_();
            // The presentation is started 6 ticks in the past, while the ticker's age counts from
            // the current game time.
            boss.beginDuelPresentation(RoyalDuelMove.WAR_STOMP, start - 6L, -1);
            ticker = (b, tick) -> {
                long age = tick - start;
                // From age 31 to 150 the boss moves 0.38 blocks per tick (120 × 0.38 = 45.6
                // blocks). From 151 to 210 it moves 0.16 per tick (60 × 0.16 = 9.6), for 55.2
                // blocks along negative z, facing 180.
                if (age > 30L && age <= 210L) {
                    double drop = age <= 150L ? 0.38 : 0.16;
                    b.m_7678_(b.m_20185_(), b.m_20186_(), b.m_20189_() - drop, 180.0F, 0.0F);
                    b.m_5618_(180.0F);
                    b.m_5616_(180.0F);
                    // Impacts are recorded every 10 ticks (ages 40, 50 … 150) with 6.2, then every
                    // 5 ticks (155, 160 … 210) with 5.2.
                    if ((age - 30L) % (age <= 150L ? 10 : 5) == 0L) {
                        b.captureDuelImpact(RoyalDuelMove.WAR_STOMP, b.m_20182_(),
                                age <= 150L ? 6.2 : 5.2);
                    }
                }
                // At age 211 the ticker ends the presentation and removes itself, right after the
                // last movement tick.
                if (age >= 211L) {
                    b.endDuelPresentation();
                    ticker = null;
                }
            };
        }, 1));
        Vec3 low = new Vec3(5.5, 5.5, -8.5);
        Vec3 high = new Vec3(-5.0, 7.0, 12.0);
        // Each row is {frame, camera offset}. Delays are differences from the previous frame,
        // starting at 0, so the first shot waits 10 ticks and the second waits 12.
        Object[][] shots = {
                {10, THREE_QUARTER}, {22, low}, {28, FRONT}, {33, SIDE}, {41, THREE_QUARTER}, {43, low},
                {46, SIDE}, {75, high}, {120, THREE_QUARTER}, {158, THREE_QUARTER}, {165, SIDE},
                {205, THREE_QUARTER}, {211, THREE_QUARTER}, {225, high}
        };
        int now = 0;
        for (Object[] shot : shots) {
            int frame = (Integer) shot[0];
            list.add(new Step(String.format("stomp_%03d", frame), (Vec3) shot[1], null, frame - now));
            now = frame;
        }
        // Waits 60 ticks so that the stomp's ticker, which stops at age 211, finishes before the
        // cavalry sequence starts.
        list.add(new Step(null, THREE_QUARTER, null, 60));
    }

    /**
     * Shows the change to the lone-king phase: the boss is put in THREE_ARMIES, then in
     * LONE_KING_TRANSITION, and shots are taken at fixed tick counts after that.
     */
    private static void loneSting(List<Step> list) {
        list.add(new Step(null, THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                boss.setEncounterPhase(NewKingEncounterPhase.THREE_ARMIES);
            }
        }, 3));
        // Shot frames count from this step; sting_078 comes 78 ticks after the transition begins.
        list.add(new Step(null, THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                boss.setEncounterPhase(NewKingEncounterPhase.LONE_KING_TRANSITION);
            }
        }, 1));
        Vec3 cam = new Vec3(3.6, 2.4, -8.8);
        int now = 0;
        // The frames bunch up around 83–91, where single-tick gaps catch the fast part of the
        // transition.
        for (int frame : new int[] {78, 81, 83, 84, 85, 86, 87, 89, 91, 94, 98, 102}) {
            list.add(new Step(String.format("sting_%03d", frame), cam, null, frame - now));
            now = frame;
        }
        // Puts the boss back in LONE_KING so that the steps after it see the usual phase.
        list.add(new Step(null, THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                boss.setEncounterPhase(NewKingEncounterPhase.LONE_KING);
            }
        }, 20));
    }

    /**
     * Client-side cue that builds an IronCavalryVisualPacket from the king and the entity it rides
     * (king.m_20202_()), and hands it straight to IronCavalryVisualRenderer.handle. If the king is
     * unknown or rides nothing, the cue does nothing. The pivot value is passed through unchanged.
     */
    private static Consumer<Minecraft> cue(IronCavalryVisualPacket.Visual visual, int pivot) {
        return minecraft -> {
            if (king == null || king.m_20202_() == null) {
                return;
            }
            Entity horse = king.m_20202_();
            IronCavalryVisualRenderer.handle(new IronCavalryVisualPacket(
                    king.m_19879_(), horse.m_19879_(), visual,
                    horse.m_20185_(), horse.m_20186_(), horse.m_20189_(), horse.m_146908_(), pivot));
        };
    }

    /**
     * Server action that sets the cavalry ticker's speed and passes grounded to the current horse,
     * if there is one. The speed applies from the next server tick.
     */
    private static Consumer<ServerPlayer> ride(double speed, boolean grounded) {
        return player -> {
            rideSpeed = speed;
            Horse rider = horse;
            if (rider != null) {
                rider.m_30665_(grounded);
            }
        };
    }

    /**
     * Cavalry sequence: the first step spawns a horse on the boss, makes the boss ride it and
     * installs a ticker that moves the horse by rideSpeed. Later steps pair ride() speed changes
     * with visual cues, and the last steps dismount and remove the horse.
     */
    private static void cavalry(List<Step> list) {
        list.add(new Step(null, SIDE, player -> {
            NewKingBossEntity boss = find(player);
            if (boss == null) {
                return;
            }
            NewKingWeapons.equip(boss, RoyalDuelMove.CAVALRY);
            // If the entity type cannot create a horse, nothing is spawned and no ticker is set;
            // later ride() steps then only change rideSpeed.
            Horse mount = EntityType.f_20457_.m_20615_(player.m_284548_());
            if (mount == null) {
                return;
            }
            mount.m_28464_(Variant.BLACK);
            mount.m_30651_(true);
            mount.m_21557_(true);
            mount.m_20331_(true);
            mount.m_20225_(true);
            mount.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), 180.0F, 0.0F);
            mount.m_5618_(180.0F);
            mount.m_5616_(180.0F);
            player.m_284548_().m_7967_(mount);
            // The boss is made to ride the mount before horse and the ticker are set, so the first
            // ticker call already moves a ridden horse.
            boss.m_7998_(mount, true);
            horse = mount;
            rideSpeed = 0.0;
            ticker = (b, tick) -> {
                Horse animal = horse;
                if (animal == null || animal.m_213877_()) {
                    return;
                }
                // Each server tick moves the horse rideSpeed blocks along negative z, facing 180.
                // At the 0.55 gallop speed that is 11 blocks over a 20-tick second.
                animal.m_7678_(animal.m_20185_(), animal.m_20186_(), animal.m_20189_() - rideSpeed, 180.0F, 0.0F);
                animal.m_5618_(180.0F);
                animal.m_5616_(180.0F);
            };
        }, 30));

        Vec3 saddle = new Vec3(2.8, 1.3, -1.6);
        Vec3 wide = new Vec3(4.0, 5.0, 7.0);
        Vec3 close = new Vec3(3.2, 1.2, -2.4);
        list.add(new Step("ride_00_barding", saddle, null, 1));
        list.add(new Step("ride_00_side", SIDE, null, 2));
        // Speed change and cue share a step, so the server action and the renderer cue start on
        // the same client tick.
        list.add(new Step(null, THREE_QUARTER, ride(0.0, true), 1, cue(IronCavalryVisualPacket.Visual.START, 0)));
        list.add(new Step("ride_start_008", THREE_QUARTER, null, 8));
        list.add(new Step("ride_start_020", wide, null, 12));
        list.add(new Step("ride_start_029", SIDE, null, 9));
        list.add(new Step(null, SIDE, ride(0.0, false), 3, cue(IronCavalryVisualPacket.Visual.STOMP, 7)));
        list.add(new Step("ride_start_034", THREE_QUARTER, null, 2));
        list.add(new Step(null, SIDE, ride(0.55, false), 2, cue(IronCavalryVisualPacket.Visual.RUN, 0)));
        list.add(new Step("ride_gallop_side", SIDE, null, 22));
        list.add(new Step("ride_gallop_quarter", THREE_QUARTER, null, 5));
        list.add(new Step("ride_gallop_trail", wide, null, 5));

        // Two glaive sweeps with the same timing; arc 0 and arc 1 are passed as the pivot and
        // select the ride_sweepL or ride_sweepR shot names.
        for (int arc = 0; arc < 2; arc++) {
            String prefix = arc == 0 ? "ride_sweepL" : "ride_sweepR";
            list.add(new Step(null, wide, null, 1, cue(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, arc)));
            list.add(new Step(prefix + "_05", wide, null, 5));
            list.add(new Step(prefix + "_09", THREE_QUARTER, null, 4));
            list.add(new Step(null, THREE_QUARTER, null, 1,
                    cue(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, arc)));
            list.add(new Step(prefix + "_11", THREE_QUARTER, null, 1));
            list.add(new Step(prefix + "_13", close, null, 2));
            list.add(new Step(null, SIDE, null, 14));
        }

        list.add(new Step(null, SIDE, ride(0.1, true), 1, cue(IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP, 0)));
        list.add(new Step("ride_rear_06", SIDE, null, 6));
        list.add(new Step(null, SIDE, ride(0.1, false), 2, cue(IronCavalryVisualPacket.Visual.RE_STOMP, 3)));
        list.add(new Step("ride_rear_09", THREE_QUARTER, null, 1));
        list.add(new Step("ride_rear_12", wide, null, 3));
        list.add(new Step(null, SIDE, ride(0.55, false), 20));

        list.add(new Step(null, SIDE, ride(0.0, true), 1,
                cue(IronCavalryVisualPacket.Visual.FINISHER_WINDUP, 1)));
        list.add(new Step("ride_finish_04", THREE_QUARTER, null, 4));
        list.add(new Step(null, THREE_QUARTER, ride(0.0, false), 2, cue(IronCavalryVisualPacket.Visual.RE_STOMP, 5)));
        list.add(new Step("ride_finish_07", THREE_QUARTER, null, 1));
        list.add(new Step("ride_finish_10", wide, null, 3));
        list.add(new Step(null, wide, null, 2, cue(IronCavalryVisualPacket.Visual.FINISHER_SWEEP, 0)));
        list.add(new Step("ride_finish_13", THREE_QUARTER, null, 1));
        list.add(new Step("ride_finish_18", FRONT, null, 5));
        // Clean-up: the ticker is cleared first, so that it stops moving the horse before the boss
        // dismounts (boss.m_8127_()) and the mount is removed (mount.m_146870_()).
        list.add(new Step(null, THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            ticker = null;
            Horse mount = horse;
            horse = null;
            if (boss != null) {
                boss.m_8127_();
            }
            if (mount != null) {
                mount.m_146870_();
            }
        }, 4, cue(IronCavalryVisualPacket.Visual.END, 0)));
        list.add(new Step("ride_end_after", THREE_QUARTER, null, 20));
    }

    /**
     * Picks the scene from environment variables, checked in this order:
     * FW_NEW_KING_PREVIEW_SCENE=map, =intro, FW_NEW_KING_PREVIEW_HITS, FW_NEW_KING_PREVIEW_FILM,
     * the three single-move values of FW_NEW_KING_PREVIEW_ONLY, and finally the full reel. The
     * first match returns.
     */
    private static List<Step> steps() {
        List<Step> list = new ArrayList<>();
        if ("map".equals(System.getenv("FW_NEW_KING_PREVIEW_SCENE"))) {
            map(list);
            return list;
        }
        if ("intro".equals(System.getenv("FW_NEW_KING_PREVIEW_SCENE"))) {
            intro(list);
            return list;
        }
        // Any non-blank value selects the hit test; the value itself is never read.
        String hits = System.getenv("FW_NEW_KING_PREVIEW_HITS");
        if (hits != null && !hits.isBlank()) {
            list.add(new Step(null, FRONT, null, 40));
            for (int side = 0; side < 2; side++) {
                boolean right = side == 1;
                list.add(new Step(null, FRONT, player -> strike(player, right), 1));
                for (int frame = 0; frame < 7; frame++) {
                    list.add(new Step((right ? "hit_right_" : "hit_front_") + frame, FRONT, null, 1));
                }
                list.add(new Step(null, FRONT, null, 20));
            }
            return list;
        }
        String requested = System.getenv("FW_NEW_KING_PREVIEW_FILM");
        // Names separated by '|' are turned into RoyalDuelMove constants, ignoring case and
        // surrounding spaces, and each move is filmed on every tick. An unknown name makes valueOf
        // throw.
        if (requested != null && !requested.isBlank()) {
            list.add(new Step(null, THREE_QUARTER, null, 40));
            for (String id : requested.split("\\|")) {
                RoyalDuelMove move = RoyalDuelMove.valueOf(id.trim().toUpperCase(Locale.ROOT));
                int prep = -5;
                // Frames run from -5 to duration + 12, which gives duration + 18 entries; with
                // duration 40 that is -5 … 52, 58 shots. With the -6 base used in action(), every
                // capture waits 1 tick.
                int[] frames = new int[move.duration + 12 - prep + 1];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = prep + i;
                }
                action(list, move, camera(move == RoyalDuelMove.THRONE_SHADOW ? SHADOW_CAMERA
                        : move == RoyalDuelMove.SKYFALL ? SKYFALL_CAMERA : THREE_QUARTER), frames);
            }
            return list;
        }
        String requestedOnly = System.getenv("FW_NEW_KING_PREVIEW_ONLY");
        // These three values return a reel for one move with its own camera and skip the filter
        // below. CAMERA can move the beacon and skyfall cameras.
        if ("throne_shadow".equals(requestedOnly)) {
            list.add(new Step(null, SHADOW_CAMERA, null, 40));
            action(list, RoyalDuelMove.THRONE_SHADOW, SHADOW_CAMERA, 10, 15, 20, 26, 30, 34, 37, 45);
            return list;
        }
        if ("beacon_slash".equals(requestedOnly)) {
            Vec3 cam = camera(new Vec3(15.0, 9.0, -19.0));
            list.add(new Step(null, cam, null, 40));
            action(list, RoyalDuelMove.BEACON_SLASH, cam, 10, 16, 20, 24, 28, 36, 46, 49, 52, 55, 58, 68);
            return list;
        }
        if ("skyfall".equals(requestedOnly)) {
            list.add(new Step(null, camera(SKYFALL_CAMERA), null, 40));
            action(list, RoyalDuelMove.SKYFALL, camera(SKYFALL_CAMERA), 10, 24, 36, 40, 44, 48, 52, 60);
            return list;
        }
        // Full reel: rest poses from five angles, a short walk, each duel move, then war stomp,
        // cavalry and the lone-king transition.
        list.add(new Step("00_rest_front", FRONT, null, 40));
        list.add(new Step("00_rest_quarter", THREE_QUARTER, null, 4));
        list.add(new Step("00_rest_side", SIDE, null, 4));
        list.add(new Step("00_rest_close", CLOSE, null, 4));
        list.add(new Step("00_rest_back", BACK, null, 4));
        // walking stays true for the 30 + 1 + 6 ticks until the next toggle, so both walk shots
        // show the boss moving.
        list.add(new Step(null, SIDE, player -> walking = true, 30));
        list.add(new Step("01_walk_side", SIDE, null, 1));
        list.add(new Step("01_walk_quarter", THREE_QUARTER, null, 6));
        list.add(new Step(null, THREE_QUARTER, player -> walking = false, 30));
        action(list, RoyalDuelMove.AXE, THREE_QUARTER, 11, 18, 23, 28, 33, 43, 48, 54, 57, 65, 74);
        action(list, RoyalDuelMove.SWORD, THREE_QUARTER, 8, 12, 15, 19, 24, 29, 38, 42, 46, 50, 60);
        action(list, RoyalDuelMove.THRONE_SHADOW, SHADOW_CAMERA, 10, 15, 20, 26, 30, 34, 37, 45);
        action(list, RoyalDuelMove.SKYFALL, SKYFALL_CAMERA, 10, 24, 36, 40, 44, 48, 52, 60);
        action(list, RoyalDuelMove.SWORD_LUNGE, SIDE, 10, 16, 22, 26, 31);
        action(list, RoyalDuelMove.AXE_BREAKER, SIDE, 14, 20, 28, 38, 42, 46);
        action(list, RoyalDuelMove.SPEAR_DRIVE, SIDE, 13, 20, 24, 27, 31, 36);
        action(list, RoyalDuelMove.LEAP, SIDE, 6, 12, 18, 22);
        action(list, RoyalDuelMove.MOON, THREE_QUARTER, 20, 31, 34, 37, 42);
        action(list, RoyalDuelMove.VICTORY, THREE_QUARTER, 14, 17, 21, 24, 45, 63, 70, 72, 78);
        action(list, RoyalDuelMove.HEAVY_LEAP, SIDE, 16, 30, 38);
        warStomp(list);
        cavalry(list);
        loneSting(list);
        list.add(new Step("99_rest_after", THREE_QUARTER, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                NewKingWeapons.equip(boss, RoyalDuelMove.AXE);
            }
        }, 30));
        // Any other ONLY value is a '|'-separated list of substrings. A shot is kept when its name
        // contains one of them, so "ride" keeps every cavalry shot.
        if (requestedOnly != null && !requestedOnly.isBlank()) {
            // Keep every step's timing and actions, but only capture the requested shots.
            List<Step> filtered = new ArrayList<>();
            for (Step step : list) {
                // A step that is filtered out keeps its camera, actions, delay and client cue but
                // loses its shot name, so the moves play exactly as in the full reel.
                boolean keep = step.shot == null || Arrays.stream(requestedOnly.split("\\|")).anyMatch(step.shot::contains);
                filtered.add(keep ? step : new Step(null, step.camera, step.server, step.delay, step.client));
            }
            list = filtered;
        }
        return list;
    }

    /**
     * Tours the arena: after entering it, every shot first sets aim and waits 6 ticks, then
     * captures after 4 more.
     */
    private static void map(List<Step> list) {
        // The 120-tick wait gives the arena dimension time to load and the arena time to be built
        // before the first shot.
        list.add(new Step(null, FRONT, NewKingPreview::enterArena, 120));
        Object[][] shots = {
                {"map_00_party", c(0.0, 1.7, 28.0), null},
                {"map_01_party_close", c(2.0, 1.8, 14.0), null},
                {"map_02_above", c(0.0, 70.0, 58.0), c(0.0, 0.0, 0.0)},
                {"map_03_top", c(0.1, 150.0, 0.1), c(0.0, 0.0, 0.0)},
                {"map_04_jinjun_gate", c(6.0, 3.2, -18.0), c(0.0, 3.0, -34.0)},
                {"map_05_yueshen_gate", c(-14.0, 3.2, 8.0), c(-30.0, 3.0, 18.0)},
                {"map_06_huguan_gate", c(14.0, 3.2, 8.0), c(30.0, 3.0, 18.0)},
                {"map_07_throne", c(4.0, 3.0, 12.0), null},
                {"map_08_throne_back", c(-5.0, 4.0, -12.0), c(0.0, 3.0, -2.0)},
                {"map_09_from_throne", c(0.0, 9.0, -1.0), c(0.0, 2.0, -60.0)},
                {"map_10_colonnade", c(30.0, 2.5, 30.0), c(52.0, 5.0, 33.0)},
                {"map_11_wall_tower", c(40.0, 3.0, -50.0), c(64.0, 8.0, -64.0)},
                {"map_12_south_breach", c(0.0, 2.5, 55.0), c(0.0, 4.0, 92.0)},
                {"map_13_field_low", c(-24.0, 1.6, 26.0), c(8.0, 1.5, -8.0)},
                {"map_14_panorama", c(-72.0, 26.0, 72.0), c(0.0, 0.0, 0.0)},
                {"map_15_kneel_wide", c(-5.0, 2.2, 13.0), null},
        };
        for (Object[] shot : shots) {
            // A null third entry clears aim, so that shot looks at the king; otherwise both camera
            // and target are arena points passed through c().
            Vec3 watched = (Vec3) shot[2];
            list.add(new Step(null, (Vec3) shot[1], null, 6, minecraft -> aim = watched));
            list.add(new Step((String) shot[0], (Vec3) shot[1], null, 4));
        }
        // Clears aim so that later framing looks back at the king.
        list.add(new Step(null, FRONT, null, 4, minecraft -> aim = null));
    }

    /**
     * Intro scene: enter the arena, put the boss in the INTRO phase, spawn two gate armies while
     * the camera watches them, then step awake() through its progress values up to 1.0 and switch
     * to THREE_ARMIES.
     */
    private static void intro(List<Step> list) {
        list.add(new Step(null, FRONT, player -> {
            enterArena(player);
            NewKingBossEntity boss = find(player);
            if (boss == null) {
                return;
            }
            boss.setEncounterPhase(NewKingEncounterPhase.INTRO);
            boss.m_21153_(1.0F);
        }, 120));
        Vec3 close = new Vec3(-0.6, 1.5, 4.2);
        Vec3 gate = new Vec3(3.2, 1.8, 4.6);
        Vec3 opening = new Vec3(7.0, 5.0, 17.0);
        Vec3 north = new Vec3(-0.5, 2.2, -35.5);
        Vec3 east = new Vec3(27.5, 2.2, 14.5);
        Vec3 northCamera = new Vec3(5.5, 3.2, -22.5);
        Vec3 eastCamera = new Vec3(16.0, 3.2, 19.5);
        awake(list, 0.0F, close, null, "intro_000_knelt", 10);
        awake(list, 0.1F, opening, null, "intro_001_wide", 6);
        awake(list, 0.1F, new Vec3(-4.0, 9.0, 30.0), null, "intro_002_party", 6);
        // army() is given gate indexes 0 and 2 for the two groups filmed; each is filmed for 14
        // shots 2 ticks apart, and every step sets aim again.
        list.add(new Step(null, northCamera, player -> army(player, 0), 1, minecraft -> aim = north));
        for (int frame = 0; frame < 14; frame++) {
            list.add(new Step(String.format("intro_1%02d_jinjun", frame), northCamera, null, 2,
                    minecraft -> aim = north));
        }
        awake(list, 0.5F, gate, null, "intro_200_gather", 6);
        list.add(new Step(null, eastCamera, player -> army(player, 2), 1, minecraft -> aim = east));
        for (int frame = 0; frame < 14; frame++) {
            list.add(new Step(String.format("intro_3%02d_huguan", frame), eastCamera, null, 2,
                    minecraft -> aim = east));
        }
        // Ten small progress steps from 0.80 to 1.0, 8 ticks apart, to film the rise.
        float[] progress = {0.80F, 0.84F, 0.86F, 0.88F, 0.90F, 0.92F, 0.94F, 0.96F, 0.98F, 1.0F};
        for (int i = 0; i < progress.length; i++) {
            awake(list, progress[i], gate, null, String.format("intro_4%02d_rise", i), 8);
        }
        awake(list, 1.0F, close, null, "intro_500_up", 8);
        list.add(new Step(null, opening, player -> {
            NewKingBossEntity boss = find(player);
            if (boss != null) {
                boss.setEncounterPhase(NewKingEncounterPhase.THREE_ARMIES);
            }
        }, 4, minecraft -> aim = null));
        list.add(new Step("intro_501_wide", opening, null, 10));
        list.add(new Step("intro_502_party", new Vec3(-4.0, 9.0, 30.0), null, 6));
        list.add(new Step(null, FRONT, null, 20, minecraft -> aim = null));
    }

    // Converts arena-centre coordinates into offsets from the king's spawn point.
    private static Vec3 c(double x, double y, double z) {
        // Undoes the +0.5 and +3.5 that enterArena adds when it places the boss, so c(0, 0, 0)
        // gives (-0.5, 0, -3.5), which added to the king's position lands on the arena centre.
        return new Vec3(x - 0.5, y, z - 3.5);
    }

    /**
     * Removes any boss near the player, moves the player into the arena dimension 28.5 blocks
     * south of the centre of slot 900 and facing 180, builds the arena there and spawns a new boss
     * at the centre offset by (0.5, 0, 3.5) facing 0.
     */
    private static void enterArena(ServerPlayer player) {
        NewKingBossEntity boss = find(player);
        if (boss != null) {
            boss.m_146870_();
        }
        // If the arena dimension is missing the method stops here; the old boss is already
        // removed, so find() returns null for later steps.
        ServerLevel level = player.f_8924_.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        // Uses the same slot, 900, as army(), so the armies spawn around this arena.
        BlockPos center = NewKingArena.centerForSlot(900);
        player.m_8999_(level, center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 28.5,
                180.0F, 0.0F);
        NewKingArena.buildForPreview(level, center);
        NewKingBossEntity newBoss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
        if (newBoss == null) {
            return;
        }
        newBoss.getPersistentData().m_128379_("fw_dev_preview", true);
        NewKingWeapons.equip(newBoss, RoyalDuelMove.AXE);
        newBoss.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 3.5, 0.0F, 0.0F);
        newBoss.m_5618_(0.0F);
        newBoss.m_5616_(0.0F);
        newBoss.m_21557_(true);
        newBoss.m_21530_();
        level.m_7967_(newBoss);
    }

    /**
     * Spawns the army for one gate index around the preview arena in slot 900.
     */
    private static void army(ServerPlayer player, int gate) {
        NewKingArena.spawnGateArmyForPreview(player.m_284548_(), NewKingArena.centerForSlot(900), gate);
    }

    /**
     * Adds two steps: one turns the boss to face 0 and sets the value passed to boss.m_21153_ to 1
     * + (m_21233_() - 1) × progress, and then, delay ticks later, a capture. If m_21233_()
     * returned 300, progress 0.5 would give 150.5. The watched argument sets aim; a null watched
     * clears it.
     */
    private static void awake(List<Step> list, float progress, Vec3 position, Vec3 watched, String shot,
                              int delay) {
        list.add(new Step(null, position, player -> {
            NewKingBossEntity boss = find(player);
            if (boss == null) {
                return;
            }
            boss.m_146922_(0.0F);
            boss.m_5618_(0.0F);
            boss.m_5616_(0.0F);
            boss.m_21153_(1.0F + (boss.m_21233_() - 1.0F) * progress);
        }, 1, minecraft -> aim = watched));
        list.add(new Step(shot, position, null, delay));
    }

    /**
     * Damages the boss from a point 3 blocks out and 1 up. yaw is the boss's f_20883_ angle: the
     * front case uses (-sin, cos) and the right case (-cos, -sin). At yaw 0 the source offsets are
     * (0, 1, 3) for the front and (-3, 1, 0) for the right.
     */
    private static @Nullable void strike(ServerPlayer player, boolean right) {
        NewKingBossEntity boss = find(player);
        if (boss == null) {
            return;
        }
        double yaw = Math.toRadians(boss.f_20883_);
        double x = right ? -Math.cos(yaw) : -Math.sin(yaw);
        double z = right ? -Math.sin(yaw) : Math.cos(yaw);
        Holder<DamageType> type = player.m_284548_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268464_);
        player.m_284548_().m_269196_(boss, new DamageSource(type,
                boss.m_20182_().m_82520_(x * 3.0, 1.0, z * 3.0)));
    }

    /**
     * First boss in a 256-block box around the player, or null. Every server action that uses it
     * checks for null.
     */
    private static NewKingBossEntity find(ServerPlayer player) {
        return player.m_284548_().m_45976_(NewKingBossEntity.class,
                player.m_20191_().m_82400_(256.0)).stream().findFirst().orElse(null);
    }

    /**
     * Runs on every screen init while the preview is enabled. The accessibility onboarding screen
     * gets its own m_7379_ queued, so the run does not stop on it. The first title screen starts
     * the run.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        String raw = System.getenv(ENV);
        if (raw == null || raw.isBlank()) {
            return;
        }
        if (event.getScreen() instanceof AccessibilityOnboardingScreen screen) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_6937_(screen::m_7379_);
            return;
        }
        // started guards against later title screens, for example the one shown after the run
        // ends.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        started = true;
        out = Path.of(raw);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A preview world left from an earlier run is deleted before a new one is created
                // with the same name; any exception goes to minecraft.m_91395_().
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                minecraft.m_91395_();
            }
        });
    }

    /**
     * Advances the run once per client tick, at the END phase. It also forces option flag f_92126_
     * off and closes any pause screen, so that the run keeps going without focus.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Safety limit: after 24000 client ticks, a run still before stage 3 goes to leave(); the
        // count never resets, so this covers the whole run.
        if (++timeout > 24000 && stage < 3) {
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player, the integrated server and no open screen are all
                // present, meaning the world has finished loading.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    // Puts the player at (8.5, y, 8.5) and the boss 8 blocks further along +z
                    // facing 180, so the fallback point in frame() matches the boss.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
                    NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
                    if (boss == null) {
                        return;
                    }
                    boss.getPersistentData().m_128379_("fw_dev_preview", true);
                    NewKingWeapons.equip(boss, RoyalDuelMove.AXE);
                    boss.m_7678_(8.5, player.m_20186_(), 16.5, 180.0F, 0.0F);
                    boss.m_5618_(180.0F);
                    boss.m_5616_(180.0F);
                    boss.m_21557_(true);
                    boss.m_21530_();
                    level.m_7967_(boss);
                });
                stage = 1;
                // The 60-tick wait lets the queued server set-up finish and the boss reach the
                // client before framing starts.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // Creates the camera stand on the client only; it is never spawned on the server.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                // The walk runs in client ticks through queued server actions, unlike the moves,
                // which use the Ticker.
                if (walking) {
                    onServer(minecraft, player -> {
                        NewKingBossEntity boss = find(player);
                        if (boss == null) {
                            return;
                        }
                        boss.m_7678_(boss.m_20185_(), boss.m_20186_(),
                                boss.m_20189_() - 0.11, 180.0F, 0.0F);
                        boss.m_5618_(180.0F);
                        boss.m_5616_(180.0F);
                    });
                }
                // Framing runs each tick, even while waiting, so that the camera follows a moving
                // king.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                // While a level is still loading, the countdown is paused so that no shot is taken
                // of the loading screen.
                if (minecraft.f_91080_ instanceof ReceivingLevelScreen) {
                    return;
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
            }
            case 3 -> {
                // Waits 40 ticks after leave() before deleting the world.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Moves to the next step. Past the end it calls leave(); otherwise it queues the server
     * action, runs the client action at once and sets wait to at least 1 tick.
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) {
            onServer(minecraft, step.server);
        }
        if (step.client != null) {
            step.client.accept(minecraft);
        }
        wait = Math.max(1, step.delay);
    }

    /**
     * Places the camera stand at king position plus the step's offset and turns it toward the
     * target, then makes it the camera entity.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // A change of level, such as entering the arena dimension, leaves the old stand in the old
        // level, so a new one is registered in the current level.
        if (camera.m_9236_() != minecraft.f_91073_) {
            camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
            camera.m_6842_(true);
            camera.m_20242_(true);
            minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
        }
        // Forgets a king from another level, so that the search below cannot fall back to it.
        if (king != null && king.m_9236_() != minecraft.f_91073_) {
            king = null;
        }
        king = minecraft.f_91073_.m_45976_(NewKingBossEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(256.0)).stream().findFirst().orElse(king);
        // With no king known, the camera is placed around a point 8 blocks along +z from the
        // player, which is where stage 0 spawns the boss.
        Vec3 kingPos = king == null ? minecraft.f_91074_.m_20182_().m_82520_(0.0, 0.0, 8.0)
                : king.m_20182_();
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Sets option flag f_92062_ true for every shot except those whose names start with
        // "sting" or "skyfall"; leave() sets it back to false.
        minecraft.f_91066_.f_92062_ = step.shot == null
                || (!step.shot.startsWith("sting") && !step.shot.startsWith("skyfall"));
        // Default target: 1.4 blocks above the king, or 3.2 blocks with SHADOW_CAMERA; aim
        // overrides both.
        Vec3 watched = aim == null ? kingPos.m_82520_(0.0, step.camera.equals(SHADOW_CAMERA) ? 3.2 : 1.4, 0.0)
                : kingPos.m_82549_(aim);
        Vec3 place = kingPos.m_82549_(step.camera);
        Vec3 vector = watched.m_82546_(place);
        // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance), in degrees. For
        // THREE_QUARTER with the default target, the vector is (-2.3, -0.5, 3.0), which gives yaw
        // ≈ 37.5° and pitch ≈ 7.5°.
        float yaw = (float) Math.toDegrees(Math.atan2(-vector.f_82479_, vector.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(vector.f_82480_,
                Math.sqrt(vector.f_82479_ * vector.f_82479_ + vector.f_82481_ * vector.f_82481_)));
        // camera.m_20192_() is subtracted from y, so the computed place is taken as that height
        // above the stand's position.
        camera.m_7678_(place.f_82479_, place.f_82480_ - camera.m_20192_(), place.f_82481_, yaw, pitch);
        // Also writes the new position and angles into the stand's other position and rotation
        // fields, so all of them agree with the placement just made.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    /**
     * When a king is known, appends a line about it to notes.txt, then saves the current frame as
     * name.png. Failures in either part are ignored, so a failed shot never stops the run.
     */
    private static void capture(Minecraft minecraft, String name) {
        if (king != null) {
            try {
                Files.writeString(out.resolve("notes.txt"), String.format(
                        "%s age=%.2f king=(%.2f,%.2f,%.2f) alive=%s removed=%s%n",
                        name, king.duelAge(minecraft.m_91296_()), king.m_20185_(), king.m_20186_(),
                        king.m_20189_(), king.m_6084_(), king.m_213877_()), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (Exception ignored) {
            }
        }
        try (NativeImage picture = Screenshot.m_92279_(minecraft.m_91385_())) {
            picture.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the active ticker once per server tick for the first boss found in the first level that
     * has one, inside a box reaching 4096 blocks from the origin, and passes that level's game
     * time.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        Ticker active = ticker;
        if (event.phase != TickEvent.Phase.END || active == null || out == null) {
            return;
        }
        // The return after the first call stops the ticker from running once per boss or per
        // level.
        for (ServerLevel level : event.getServer().m_129785_()) {
            for (NewKingBossEntity king : level.m_45976_(NewKingBossEntity.class,
                    new AABB(-4096, -64, -4096, 4096, 320, 4096))) {
                active.tick(king, level.m_46467_());
                return;
            }
        }
    }

    /**
     * Reads the player's UUID on the client thread and queues the action on the server thread. It
     * runs later and is skipped if the server cannot find that player.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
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
     * Enters stage 3 with a 40-tick wait, makes the player the camera entity again and sets
     * f_92062_ back to false. If a client level exists, it calls its m_7462_() and shows the
     * saving-level screen.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing unless storage reports a save named WORLD. Otherwise it opens that save's
     * access and calls m_78311_(), ignoring any exception, so a failure leaves the old world in
     * place.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
