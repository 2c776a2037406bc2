/*
 * Runs an unattended lance showcase inside the client. A title-screen hook reads the output
 * directory from the environment, builds the step list and queues creation of a throwaway survival
 * world. A client-tick state machine then drives the tour. Each step may queue a server-side
 * action for the local player, run a client action and pick a camera, then hold for its delay
 * before an optional screenshot. The camera is either the player's own view or a client-only
 * invisible armor stand that is re-aimed at the player each tick. All progress lives in static
 * fields shared by the two event handlers, so the tour runs at most once per client session.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.MyMod;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.gentleman.reward.GentlemanRewardService;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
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
 * Dev-only scripted preview of the lance: when the {@code FW_LANCE_PREVIEW} environment variable
 * names a directory, the title screen creates a fresh world, plays a fixed list of steps, saves a
 * screenshot for each named shot plus a notes.txt, then deletes the world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LancePreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_LANCE_PREVIEW";
    /**
     * Save name used both to create the world and to delete it; any existing world with this name
     * is erased.
     */
    private static final String WORLD = "zz_fw_lance_preview";
    /**
     * Entity id under which the camera stand is put into the client level; the server never learns
     * of this entity.
     */
    private static final int CAMERA_ID = -424242;

    /** camera: view point as an offset from the player; null for first person, OWN for his own view */
    private record Step(
            @Nullable String shot,
            @Nullable Vec3 camera,
            @Nullable Consumer<ServerPlayer> server,
            int delay,
            @Nullable Runnable client) {}

    /**
     * Output directory; it stays null until the title-screen hook accepts the environment
     * variable, and the tick handler stays idle while it is null.
     */
    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 because next increments it before reading, so the first step played is index 0.
     */
    private static int index = -1;
    /**
     * Ticks left in the current step, the settle period or the exit period; each tick decrements
     * it before comparing with zero.
     */
    private static int wait;
    private static int stage; // 0 await world+player, 1 settle, 2 playing, 3 leaving, 4 done
    /**
     * Counts ticks across stages 0 to 2 and is never reset, so world loading, settling and the
     * whole tour must all fit within the limit checked in the tick handler.
     */
    private static int timeout;
    private static Vec3 origin = Vec3.f_82478_;
    /**
     * Client-only armor stand used as the render viewpoint for orbit shots; it is created in stage
     * 1 and used only after that.
     */
    private static ArmorStand camera;

    private LancePreview() {}

    /** marks steps that keep the player's own camera */
    private static final Vec3 OWN = new Vec3(0.0, -9999.0, 0.0);

    /**
     * Builds a step that only frames and captures; the delay is the number of ticks the camera is
     * held before the screenshot.
     */
    private static Step shot(String name, Vec3 camera, int delay) {
        return new Step(name, camera, null, delay, null);
    }

    /**
     * Builds a step that passes the input number unchanged to LanceCombat.previewInput on the
     * server thread and captures nothing.
     */
    private static Step act(Vec3 camera, int input, int delay) {
        return new Step(null, camera, player -> LanceCombat.previewInput(player, input), delay, null);
    }

    private static List<Step> steps() {
        // Offsets are in blocks and are added to the player's position on the world axes, because
        // frame pins the player's yaw to zero. Delays add up step by step: act(front, 0, 6)
        // followed by the 02a_flick shot with delay 1 captures seven ticks after the input was
        // sent.
        Vec3 front = new Vec3(2.6, 1.7, 3.6);
        Vec3 side = new Vec3(4.2, 1.5, 0.4);
        Vec3 back = new Vec3(-2.0, 2.2, -3.8);
        Vec3 mid = new Vec3(7.5, 4.0, 9.0);
        Vec3 far = new Vec3(12.0, 7.5, 14.0);
        List<Step> list = new ArrayList<>(List.of(
                // the resting pose
                shot("01_rest_front", front, 30),
                shot("01_rest_side", side, 10),
                shot("01_rest_back", back, 10),
                shot("01_rest_fp", null, 10),
                // the attack chain
                act(front, 0, 6),
                shot("02a_flick", front, 1),
                shot("02b_return", front, 9),
                new Step(null, front, null, 5, null),
                // a zombie strikes the wielder before the parry shot
                new Step(null, front, LancePreview::strikeWielder, 2, null),
                shot("02c_twirl_parry", front, 0),
                shot("02d_thrust", front, 15),
                shot("02e_grand_spin", front, 12),
                shot("02f_plant", front, 17),
                act(front, 1, 30),
                // the same chain in first person
                act(null, 0, 4),
                shot("03a_flick_fp", null, 0),
                shot("03b_return_fp", null, 9),
                shot("03c_twirl_fp", null, 10),
                shot("03d_thrust_fp", null, 12),
                shot("03e_spin_fp", null, 12),
                shot("03f_plant_fp", null, 17),
                act(null, 1, 30),
                new Step(null, front, player -> {
                    // Both calls run in one server task in this order, so the choice is set before
                    // input 3 is handled.
                    LanceCombat.previewChosen(player, 0);
                    LanceCombat.previewInput(player, 3);
                }, 14, null),
                shot("04a_garden", front, 0),
                shot("04b_garden_fp", null, 10),
                shot("04c_garden_marks", mid, 20),
                new Step(null, mid, player -> {
                    // targetAt turns these x and z offsets into distance and bearing; the first
                    // one gives about 9.49 blocks at about 18.4 degrees.
                    targetAt(player, 3.0, 9.0, 4.0F);
                    targetAt(player, -0.5, 20.0, 4.0F);
                    targetAt(player, 3.0, 31.0, 4.0F);
                }, 40, null),
                new Step(null, mid, player -> {
                    LanceCombat.previewChosen(player, 0);
                    LanceCombat.previewInput(player, 2);
                }, 8, null),
                shot("05a_mount_sweep", mid, 0),
                shot("05a_seat_side", side, 1),
                shot("05b_leap", mid, 16),
                shot("05c_landing", mid, 7),
                shot("05d_leap_fp", null, 14),
                shot("05e_circle_hud", null, 60),
                shot("05f_circle", mid, 10),
                act(mid, 4, 13),
                shot("05g_kick", mid, 0),
                // a ring of targets around the player
                new Step(null, far, player -> {
                    // Twelve targets every 30 degrees, at distances cycling through 6, 9 and 12
                    // blocks, each with 3 health.
                    for (int i = 0; i < 12; i++) {
                        target(player, 6 + i % 3 * 3, i * 30, 3.0F);
                    }
                }, 60, null),
                new Step(null, far, player -> {
                    LanceCombat.previewChosen(player, 1);
                    LanceCombat.previewInput(player, 3);
                }, 8, null),
                shot("06a_rose", far, 0),
                shot("06b_beam", far, 10),
                shot("06c_dais", far, 8),
                shot("06d_leap", mid, 10),
                shot("06e_stand", mid, 12),
                shot("06f_stand_front", front, 6),
                shot("06f_court_camera", OWN, 6),
                new Step(null, OWN, null, 1, () -> note("court music while on the dais: " + LanceMusic.playing())),
                act(far, 0, 1),
                act(far, 1, 5),
                shot("06g_wave_windup", far, 0),
                shot("06h_sweep_quarter", far, 3),
                shot("06h_sweep_half", far, 2),
                shot("06h_sweep_late", far, 3),
                shot("06h_sweep_after", far, 3),
                act(OWN, 0, 1),
                act(OWN, 1, 8),
                shot("06i_sweep_own", OWN, 0),
                shot("06i_sweep_own_late", OWN, 3),
                act(OWN, 0, 1),
                act(OWN, 1, 17),
                shot("06j_waves_hud", OWN, 2),
                new Step(null, OWN, player -> LanceCombat.previewBlow(player, 6.0F), 2, null),
                shot("06j_hud_blow", OWN, 0),
                new Step(null, OWN, player -> LanceCombat.previewBlow(player, 9.0F), 12, null),
                shot("06j_hud_cracked", OWN, 0),
                new Step(null, OWN, player -> {
                    // The three blows are sent one after another inside the same server task.
                    LanceCombat.previewBlow(player, 30.0F);
                    LanceCombat.previewBlow(player, 2.0F);
                    LanceCombat.previewBlow(player, 26.0F);
                }, 3, null),
                shot("06j_hud_statue_break", OWN, 0),
                shot("06j_hud_statue_broken", OWN, 26),
                // a second ring of sturdy targets
                new Step(null, far, player -> {
                    // Ten targets every 36 degrees starting at 15, alternating between 8 and 13
                    // blocks out, each with 300 health.
                    for (int i = 0; i < 10; i++) {
                        target(player, 8 + i % 2 * 5, i * 36 + 15, 300.0F);
                    }
                }, 1, null),
                act(front, 0, 9),
                shot("06l_spin_aim", front, 0),
                shot("06l_spin_late", front, 3),
                shot("06l_hail", front, 4),
                shot("06m_finale_twirl", front, 168),
                shot("06n_finale_turn", far, 12),
                shot("06n_finale_own", OWN, 4),
                shot("06o_finale_plant", mid, 10),
                shot("06o_finale_plant_own", OWN, 3),
                shot("06p_honour_08", mid, 5),
                shot("06p_honour_18", far, 10),
                shot("06p_honour_30", mid, 12),
                shot("06p_honour_48", far, 18),
                act(mid, 1, 1),
                shot("06k_exit", mid, 0),
                shot("06l_after_court", OWN, 20),
                new Step(null, OWN, null, 1, () -> note("court music after stepping down: " + LanceMusic.playing())),
                // the medal shop, then closed again
                new Step(null, null, player -> {
                    LanceCombat.previewChosen(player, 1);
                    GentlemanRewardService.openShop(player, "");
                }, 20, null),
                shot("07_medal_shop", null, 0),
                new Step(null, null, null, 5, () -> Minecraft.m_91087_().m_91152_(null)),
                shot("08_hotbar_chosen", null, 10)));
        // FW_LANCE_PREVIEW_ONLY keeps every step but only captures shots whose name contains it
        String only = System.getenv("FW_LANCE_PREVIEW_ONLY");
        // Non-matching shots lose only their name and keep their camera, actions and delay, so
        // world state and timing match a full run. For example, a value of 06j still plays the
        // whole tour but writes only the 06j images.
        if (only != null && !only.isBlank()) {
            List<Step> filtered = new ArrayList<>();
            for (Step step : list) {
                filtered.add(step.shot == null || step.shot.contains(only)
                        ? step
                        : new Step(null, step.camera, step.server, step.delay, step.client));
            }
            list = filtered;
        }
        return list;
    }

    /** Appends a line to notes.txt right away, so a run that dies mid-tour keeps what it recorded. */
    private static void note(String text) {
        try {
            Files.writeString(
                    out.resolve("notes.txt"),
                    text + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // a failed note must not stop the preview
        }
    }

    /** a still zombie beside the player hits him once */
    private static void strikeWielder(ServerPlayer player) {
        // If no zombie could be created, the method returns without striking. Otherwise the zombie
        // stands 1.6 blocks along x and 1.2 along z from the player, with AI off and persistence
        // set, and the 4.0 damage is attributed to it as the attacker.
        Zombie zombie = EntityType.f_20458_.m_20615_(player.m_284548_());
        if (zombie == null) {
            return;
        }
        zombie.m_7678_(player.m_20185_() + 1.6, player.m_20186_(), player.m_20189_() + 1.2, 200.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        player.m_284548_().m_7967_(zombie);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 4.0F);
    }

    /**
     * Converts a flat offset into polar form for target: distance is the hypotenuse and bearing is
     * atan2(x, z) in degrees, so target's sin and cos give back exactly x and z.
     */
    private static void targetAt(ServerPlayer player, double xRight, double zFront, float health) {
        target(player, Math.hypot(xRight, zFront), Math.toDegrees(Math.atan2(xRight, zFront)), health);
    }

    private static void target(ServerPlayer player, double dist, double brgDeg, float health) {
        ServerLevel level = player.m_284548_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            return;
        }
        double ang = Math.toRadians(brgDeg);
        // Bearing 0 points along +z and 90 along +x; for example, bearing 30 at distance 6 lands
        // about 3.0 blocks along x and 5.2 along z.
        Vec3 spot = player.m_20182_().m_82520_(Math.sin(ang) * dist, 0.0, Math.cos(ang) * dist);
        zombie.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        // Max health is raised before health is set because setting health clamps it to the
        // current maximum; otherwise a 300-health target would start at the default maximum.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(health);
        zombie.m_21153_(health);
        level.m_7967_(zombie);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The started flag makes the hook act once; later title screens, including re-inits of the
        // same screen, are ignored.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before the deferred task runs, so a second init event arriving before then cannot
        // queue another world.
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        // World creation is queued as a task on the client instead of running inside the screen
        // event.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes a world left by an earlier run under the same name, so creation starts
                // fresh.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.SURVIVAL,
                        false,
                        Difficulty.PEACEFUL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // The fixed seed in the options below gives the same terrain on every run.
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20260929L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception failure) {
                // On failure the client quits instead of sitting in stage 0 until the tick
                // timeout.
                LOGGER.error("Lance preview could not create its world", failure);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false; // no pause when the window loses focus
        // A pause screen would halt the integrated server and also block stage 0, which waits for
        // no screen, so it is closed on every tick.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // 7200 ticks is six minutes at the normal 20 ticks per second; reaching it during stages 0
        // to 2 jumps straight to the exit path.
        if (stage < 3 && ++timeout > 7200) {
            LOGGER.error("Lance preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0:
                // Waits until the local player and the integrated server exist and all loading
                // screens are gone.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    // Day time is fixed at 6000 ticks and two game rules are switched off.
                    // Difficulty is then raised to easy, because peaceful removes hostile mobs and
                    // every target here is a zombie.
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // The player is moved to 8.5, 8.5 facing yaw 0 and given the lance in slot 0
                    // and 12 medals in slot 1, with slot 0 selected. A 12000-tick effect at
                    // amplifier 4 is also applied, with its particles hidden.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
                    player.m_150109_()
                            .m_6836_(0, new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
                    player.m_150109_()
                            .m_6836_(1, new ItemStack(MyMod.GENTLEMAN_MEDAL.get(), 12));
                    player.m_150109_().f_35977_ = 0;
                    player.m_7292_(
                            new MobEffectInstance(
                                    MobEffects.f_19606_, 12000, 4, false, false));
                });
                // The server task may not have run yet, so stage 1 waits 60 ticks before the tour
                // begins.
                stage = 1;
                wait = 60;
                return;

            case 1:
                if (--wait > 0) {
                    return;
                }
                origin = minecraft.f_91074_.m_20182_();
                // The stand exists only in the client level and has no gravity, so it stays
                // wherever frame puts it.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true); // invisible
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(
                        CAMERA_ID,
                        camera);
                stage = 2;
                // next starts step 0 at once, so its action and camera apply on this same tick.
                next(minecraft);
                return;

            case 2:
                // The step's camera is re-applied every tick, so the player's pinned pose and the
                // stand's aim follow any movement during the hold.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                if (--wait > 0) {
                    return; // hold the frame until the step's delay has passed
                }
                // Once the delay is used up, the shot is taken after the held frame has rendered,
                // and then the next step starts. A step with delay 0 still waits one tick, because
                // next raises the delay to at least 1.
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
                return;

            // Stage 3 gives the disconnect 40 ticks to save before the world folder is removed and
            // the client quits; the timeout no longer applies here.
            case 3:
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Lance preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();

            default:
        }
    }

    /**
     * Runs the new step's server action, client action and camera in that order. Server work is
     * only queued and lands on the server thread later, while the client action runs immediately;
     * after the last step it switches to the exit path.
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
            step.client.run();
        }
        // The new step's camera is set now, so the frame rendered after this tick already uses it.
        frame(minecraft, step);
        wait = Math.max(1, step.delay);
    }

    /**
     * Null and OWN steps render from the player with the HUD shown. Null also forces first person,
     * while OWN keeps whatever camera type is already set.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // fixed view: the camera offsets are relative to where he stands
        minecraft.f_91074_.m_146922_(0.0F);
        minecraft.f_91074_.m_146926_(8.0F);
        minecraft.f_91074_.f_19859_ = 0.0F;
        minecraft.f_91074_.f_19860_ = 8.0F;
        minecraft.f_91074_.m_5616_(0.0F);
        // OWN is matched by identity, so only that constant counts as the player's own view;
        // another vector with the same values would be treated as an orbit offset.
        if (step.camera == null || step.camera == OWN) {
            minecraft.f_91066_.f_92062_ = false;
            if (step.camera == null) {
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            }
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }
        // orbit shot: hide the HUD and view from the invisible stand, aimed back at the player
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.f_91066_.f_92062_ = true;
        // The stand aims at a point 1.1 blocks above the player's feet. For the front offset 2.6,
        // 1.7, 3.6 the vector to that point is -2.6, -0.6, -3.6, which gives a yaw of about 144.2
        // degrees and a pitch of about 7.7, slightly downward.
        Vec3 eye = minecraft.f_91074_.m_20182_().m_82520_(0.0, 1.1, 0.0);
        Vec3 at = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 to = eye.m_82546_(at);
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        // The y value is lowered by the stand's eye height so that its eye, not its feet, sits at
        // the offset point.
        camera.m_7678_(at.f_82479_, at.f_82480_ - camera.m_20192_(), at.f_82481_, yaw, pitch);
        // no interpolation from the previous position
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
     * Grabs the main render target, which still shows the frame rendered with this step's camera,
     * and writes name.png into out. The image is closed by the try block, and a failure is only
     * logged, so the tour goes on.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Lance preview captured {}", name);
        } catch (Exception failure) {
            LOGGER.error("Lance preview capture failed: {}", name, failure);
        }
    }

    /**
     * The player's UUID is read on the client thread, and the player is looked up by that UUID on
     * the server thread. If no client player or server exists, or the server has no such player,
     * the work is dropped without notice.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> work) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        UUID player = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer local = server.m_6846_().m_11259_(player);
            if (local != null) {
                work.accept(local);
            }
        });
    }

    /**
     * Restores the player as camera entity and shows the HUD before disconnecting, then stage 3
     * waits 40 ticks. The timeout also reaches this path, in which case some steps may never be
     * played.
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
     * Does nothing when no save of that name exists; a failed delete is only logged, so creation
     * or shutdown still goes ahead.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception failure) {
            LOGGER.warn("Lance preview could not delete {}", WORLD, failure);
        }
    }
}
