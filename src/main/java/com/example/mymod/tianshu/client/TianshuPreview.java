/*
 * Runs a one-time scripted screenshot session for the sword, driven by two client event handlers
 * that share static state. The title-screen hook checks the environment variable, builds the step
 * list and asks the client to create a fresh world. The end-phase client tick then steps a stage
 * machine: 0 sets up the player and two targets on the server, 1 waits and adds a client-only
 * camera stand, 2 plays the steps and captures frames, 3 waits, deletes the world and exits.
 * Server-side changes always go through onServer, which finds the player by UUID on the integrated
 * server's executor.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.tianshu.TianshuCombatManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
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
 * Opt-in screenshot run for the sword, enabled with {@code FW_TIANSHU_PREVIEW=<directory>}.
 *
 * <p>On the title screen it creates and enters a temporary world, gives the player the sword, places two
 * target zombies, moves the camera through a fixed list of view points, triggers left and right inputs,
 * and saves each shot as a PNG in the given directory. The temporary world is deleted afterwards and the
 * game stops. Without the environment variable nothing here runs.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TianshuPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_TIANSHU_PREVIEW";
    /**
     * Save-folder name of the temporary world; deleteWorld removes it before creation, so a
     * leftover world never clashes, and again after the run.
     */
    private static final String WORLD = "zz_fw_tianshu_preview";
    /**
     * Fixed entity id under which the camera stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -434343;
    /** Output directory for the captured PNGs; {@code null} while the preview is inactive. */
    private static Path out;
    /**
     * Set on the first title-screen init that finds the variable, so later title screens,
     * including the one after the run, never start a second session.
     */
    private static boolean started;
    private static List<Step> steps;

    /**
     * One step of the run. {@code camera} is an offset from the player's position to view from;
     * {@code camera == null} is the first-person frame.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable TianshuInputPacket.Input input,
                        int delay) { }

    /**
     * A capture step with no input.
     */
    private static Step shot(String name, Vec3 camera, int delay) {
        return new Step(name, camera, null, delay);
    }

    /**
     * An input step with no capture.
     */
    private static Step press(Vec3 camera, TianshuInputPacket.Input input, int delay) {
        return new Step(null, camera, input, delay);
    }

    /**
     * Starts at -1 because next() increments before reading, so its first call lands on step 0; a
     * value at or past steps.size() means the list is used up.
     */
    private static int index = -1;
    /**
     * Ticks left in the current stage or step; it is decremented before the check, so a wait of 1
     * ends on the very next tick.
     */
    private static int wait;
    /**
     * 0 to 3 while active; 4 means finished, and the tick handler then returns at once.
     */
    private static int stage;
    private static int timeout;
    /**
     * Client-side armor stand that becomes the view entity for offset views; it exists only from
     * stage 1, and frame uses it only for steps with an offset.
     */
    private static ArmorStand camera;

    private static List<Step> steps() {
        Vec3 front = new Vec3(2.4, 1.6, 3.4);
        Vec3 side = new Vec3(3.9, 1.5, 0.3);
        Vec3 back = new Vec3(-2.2, 2.0, -3.4);
        Vec3 high = new Vec3(3.0, 3.2, 2.6);
        TianshuInputPacket.Input left = TianshuInputPacket.Input.LEFT;
        TianshuInputPacket.Input right = TianshuInputPacket.Input.RIGHT;
        // Each delay counts ticks from the start of that step, so timing adds up. For example,
        // press(side, left, 1) is sent in next() on tick T, the coil step starts on T+1 with its 0
        // raised to 1, coil is captured on T+2, out on T+3 and hold on T+5.
        List<Step> list = new ArrayList<>(List.of(
            // The rest posture from several sides and in first person.
            shot("01_rest_front", front, 30),
            shot("01_rest_side", side, 6),
            shot("01_rest_back", back, 6),
            shot("01_rest_fp", null, 6),

            // First left input.
            press(side, left, 1),
            shot("02a_l1_coil", side, 0),
            shot("02b_l1_out", side, 1),
            shot("02c_l1_hold", side, 2),

            // Second left input.
            press(side, left, 9),
            shot("03a_l2_coil", side, 0),
            shot("03b_l2_out", side, 2),
            shot("03c_l2_rings", side, 2),
            shot("03d_l2_front", front, 1),

            // Right input sequence from the front.
            new Step(null, front, null, 20),
            press(front, right, 1),
            shot("04a_r1_wind", front, 0),
            shot("04b_r1_cross", front, 1),
            shot("04c_r1_after", front, 1),
            shot("04d_r2_cross", front, 3),
            shot("04e_r2_after", front, 1),
            shot("04f_r3_raise", front, 2),
            shot("04g_r3_cross", front, 1),
            shot("04h_r3_after", front, 1),
            shot("04i_r4_coil", front, 2),
            shot("04j_r4_cross", front, 2),
            shot("04k_r4_finish", front, 2),
            shot("04l_r4_star", front, 2),
            shot("04m_r4_held", front, 3),

            // The same right input sequence from a high side view.
            new Step(null, high, null, 20),
            press(high, right, 1),
            shot("05a_r1_high", high, 1),
            shot("05b_r2_high", high, 4),
            shot("05c_r3_high", high, 4),
            shot("05d_r4_high", high, 5),

            // First-person views of both input sequences.
            new Step(null, null, null, 25),
            press(null, left, 1),
            shot("06a_l1_fp", null, 1),
            shot("06b_l1_fp_hold", null, 2),
            press(null, left, 9),
            shot("06c_l2_fp", null, 2),
            shot("06d_l2_fp_rings", null, 2),
            new Step(null, null, null, 20),
            press(null, right, 1),
            shot("07a_r1_fp", null, 1),
            shot("07b_r2_fp", null, 4),
            shot("07c_r3_raise_fp", null, 3),
            shot("07d_r3_fp", null, 1),
            shot("07e_r4_coil_fp", null, 3),
            shot("07f_r4_fp", null, 2),
            shot("07g_r4_star_fp", null, 3),
            shot("07h_after_fp", null, 12)
        ));
        // FW_TIANSHU_PREVIEW_ONLY=<substring> captures only matching shots; the other steps still run,
        // so inputs and timing stay the same.
        String only = System.getenv("FW_TIANSHU_PREVIEW_ONLY");
        // A blank value disables the filter; matching uses the case-sensitive String.contains.
        if (only != null && !only.isBlank()) {
            List<Step> filtered = new ArrayList<>();
            for (Step step : list) {
                // A non-matching shot becomes a plain step that keeps its camera, input and delay.
                filtered.add(step.shot == null || step.shot.contains(only)
                    ? step : new Step(null, step.camera, step.input, step.delay));
            }
            list = filtered;
        }
        return list;
    }

    private TianshuPreview() {
    }

    /** Spawns a still, persistent, high-health zombie at the given distance and yaw from the player. */
    private static void target(ServerPlayer player, double distance, double yawDegrees) {
        // The offset is measured from +Z, the direction frame turns the player to with yaw 0, so
        // both targets stand ahead. For example, distance 3.2 at -18 degrees gives x ≈ -0.99 and z
        // ≈ 3.04.
        ServerLevel level = player.m_284548_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        // If the entity type yields no zombie, nothing is placed.
        if (zombie == null) {
            return;
        }
        double radians = Math.toRadians(yawDegrees);
        Vec3 position = player.m_20182_().m_82520_(Math.sin(radians) * distance, 0.0, Math.cos(radians) * distance);
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        zombie.m_21153_(1000.0F);
        // The zombie is added only after it is fully set up, so it enters the level with these
        // values.
        level.m_7967_(zombie);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the title screen can start the run, and only once.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String target = System.getenv(ENV);
        if (target == null || target.isBlank()) {
            return;
        }
        // Set before the world work is queued, so a repeated init of the same title screen cannot
        // queue a second world.
        started = true;
        steps = steps();
        out = Path.of(target);
        Minecraft mc = Minecraft.m_91087_();
        // The world work runs in the lambda handed to the client here, not inside the event
        // callback.
        mc.m_6937_(() -> {
            try {
                // The output directory is created before any capture; a failure here is caught
                // below like any other.
                Files.createDirectories(out);
                deleteWorld(mc);
                // The world starts in survival on peaceful; stage 0 later switches it to easy. The
                // fixed seed makes the terrain the same on every run.
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                    Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(20260930L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Tianshu preview could not create its world", exception);
                // On failure this is the same exit call stage 3 ends with, so no world is entered.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // out stays null without the variable, so the handler does nothing in a normal session.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Keep the game from pausing when the window loses focus during a long sequence.
        mc.f_91066_.f_92126_ = false;
        // Any pause screen that still opens is closed, so the world keeps ticking.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Counts every end-phase tick since the run began, world creation included; 20 * 240 is
        // 4800 ticks, four minutes at 20 ticks per second. Stage 3 is exempt, and leave() still
        // routes through stage 3, so the world gets deleted.
        if (++timeout > 20 * 240 && stage < 3) {
            LOGGER.error("Tianshu preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and the integrated server exist and no screen, such as a
                // loading screen, is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    // 6000 is noon, which gives steady daylight for the shots.
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // Centres the player on block 8.5, 8.5 at their current height.
                    player.m_8999_(level, 8.5D, player.m_20186_(), 8.5D, 0.0F, 0.0F);
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get()));
                    // Selects hotbar slot 0, the one the sword was just put in.
                    player.m_150109_().f_35977_ = 0;
                    // The effect lasts 20 * 600 = 12000 ticks (ten minutes) at amplifier 4, with
                    // its particle flags off.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 600, 4, false, false));
                    target(player, 3.2D, -18.0D);
                    target(player, 3.6D, 22.0D);
                });
                // The server lambda runs asynchronously, so the 60-tick (three-second) wait gives
                // it time to apply before the camera appears.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The stand is built on and registered in the client level only, so the server
                // never sees it.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Starts step 0 and sets its wait.
                next(mc);
            }
            case 2 -> {
                if (index < steps.size()) {
                    // The framing is reapplied every tick, so the pinned angles and camera pose
                    // hold against any drift between captures.
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step current = steps.get(index);
                // Only named steps capture, once their delay has run out.
                if (current.shot != null) {
                    capture(mc, current.shot);
                }
                next(mc);
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                // Stage 4 makes every later tick return at once, so the delete and exit run a
                // single time.
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Tianshu preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(Minecraft mc) {
        index++;
        // Running past the last step ends the run through leave().
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        // The input is shown locally through the renderer and also applied on the server with a
        // timestamp of 0, so the captures show the real combat state.
        if (step.input != null) {
            // Show the input locally, then run it on the server as a real input.
            TianshuVisualRenderer.previewLocalInput(step.input);
            boolean right = step.input == TianshuInputPacket.Input.RIGHT;
            onServer(mc, player -> {
                if (right) {
                    TianshuCombatManager.handleRightInput(player, 0L);
                } else {
                    TianshuCombatManager.handleLeftInput(player, 0L);
                }
            });
        }
        // A delay of 0 is raised to 1, so such a step still waits one tick.
        wait = Math.max(1, step.delay);
    }

    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) {
            return;
        }
        // The player is pinned to yaw 0 and pitch 6, and the previous-tick values are set too, so
        // rendering never interpolates from older angles.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(6.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 6.0F;
        mc.f_91074_.m_5616_(0.0F);
        mc.f_91074_.f_20883_ = 0.0F;
        mc.f_91074_.f_20884_ = 0.0F;
        // A step with no offset is first person: the same option flag set for offset views is
        // cleared, and the player becomes the view entity again.
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        // With the stand as view entity, first person renders from the stand's eyes.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91066_.f_92062_ = true;
        // The aim point is 1.1 blocks above the player's feet, and the camera sits at the step's
        // offset from those feet.
        Vec3 eye = mc.f_91074_.m_20182_().m_82520_(0.0D, 1.1D, 0.0D);
        Vec3 barycenter = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 look = eye.m_82546_(barycenter);
        // Yaw uses the atan2(-dx, dz) convention, and the pitch is the negated elevation, so
        // looking down gives a positive pitch. For front (2.4, 1.6, 3.4), look is (-2.4, -0.5,
        // -3.4), which gives yaw ≈ 144.8 and pitch ≈ 6.9.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
            Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The stand's eye height is subtracted so that its eye, not its feet, sits at the camera
        // point.
        camera.m_7678_(barycenter.f_82479_, barycenter.f_82480_ - camera.m_20192_(), barycenter.f_82481_, yaw, pitch);
        // Setting the previous and old positions to the current one stops rendering from
        // interpolating in from the stand's last spot.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The view entity is switched only when it differs.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // try-with-resources closes the image; a failed capture is logged and the run continues.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Tianshu preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Tianshu preview capture failed: {}", name, exception);
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        // Without a server or a local player the action is dropped silently.
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            // The lookup runs on the server thread; if the player is no longer listed, the action
            // is skipped.
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // Hands over to stage 3 with a 40-tick wait before the world is deleted.
        stage = 3;
        wait = 40;
        // Gives the view back to the player and clears the option flag, undoing what the offset
        // views set.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // Without a client level there is nothing to leave, and stage 3 just waits and deletes.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // A missing world is not an error, which lets this run both before creation and after the
        // run.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        // The storage access is closed by try-with-resources; a failed delete is only logged as a
        // warning.
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Tianshu preview could not delete {}", WORLD, exception);
        }
    }
}
