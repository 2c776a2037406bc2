/*
 * Runs once from the title screen and is then driven entirely by client ticks. onScreenInit
 * records the output path and queues world creation. onClientTick then advances a stage counter,
 * using wait as a per-stage tick countdown: 0 waits for the world, 1 spawns four bodies and a
 * camera stand, 2 walks the shot list, and 3 waits and exits. onRender draws a halo behind each
 * spawned body. All coordination goes through static fields, and a null out keeps both the tick
 * and render handlers idle.
 */
package com.example.mymod.Divine;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Scripted client preview: when the environment variable names an output
 * directory, creates a throwaway world, places four bodies with halos, saves
 * a series of screenshots and then deletes the world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GodformHaloPreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable naming the output directory, where each shot is written as a PNG.
     */
    private static final String ENV = "FW_GODFORM_HALO_PREVIEW";
    /**
     * The same name is used both to create and to delete the throwaway world.
     */
    private static final String WORLD = "zz_fw_halo_preview";

    /**
     * Null until the environment variable is found.
     */
    private static Path out;
    /**
     * Set before any work is queued, so later title-screen inits cannot start a second run.
     */
    private static boolean started;
    /**
     * Ranges from 0 to 4; any value above 3 makes the tick handler return at once.
     */
    private static int stage;
    private static int wait;
    /**
     * Counts ticks while stage is at most 3; past 2400 during stages 0 to 2 the run is abandoned.
     */
    private static int timeout;
    /**
     * Index into the shot sequence of stage 2; each call to next advances it by one.
     */
    private static int shot;
    /**
     * The four bodies in spawn order; index 3 is the close-up target, and each body's index plus
     * one is passed to the halo renderer.
     */
    private static final List<RemotePlayer> STANDS = new ArrayList<>();
    private static ArmorStand camera;
    /**
     * 0 frames all four bodies, 1 closes on the last body, 2 frames bodies 1 and 3.
     */
    private static int cameraMode;

    static {
        // Also hands onRender to ShaderCompat for replay in its late pass; onRender consults
        // ShaderCompat.skipStage before drawing.
        ShaderCompat.replayInLatePass(GodformHaloPreview::onRender);
    }

    private GodformHaloPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String output = System.getenv(ENV);
        // An unset or blank variable leaves the game untouched.
        if (output == null || output.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(output);
        Minecraft minecraft = Minecraft.m_91087_();
        // The setup is passed to the client as a runnable instead of running inside the screen
        // event.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A leftover world with the same name is removed first, so creation starts fresh.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed keeps the terrain identical across runs.
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261001L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure in directory or world setup is logged, and the run ends through the
                // same client call used at the end of a successful run.
                LOGGER.error("Halo preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Draws nothing until bodies exist, and only at the AFTER_PARTICLES stage.
        if (out == null || STANDS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // Game time plus the partial tick gives a smoothly advancing time for the halo animation.
        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        MultiBufferSource.BufferSource source = FxBuffers.get();
        for (int i = 0, n = STANDS.size(); i < n; i++) {
            RemotePlayer body = STANDS.get(i);
            poseStack.m_85836_();
            // Offsets by the body's position minus the camera position, so halos are placed
            // relative to the view.
            poseStack.m_85837_(body.m_20185_() - camera.f_82479_, body.m_20186_() - camera.f_82480_,
                    body.m_20189_() - camera.f_82481_);
            // Passes body yaw and a 1-based slot, so the four bodies receive 1 to 4.
            GodformHaloRenderer.renderBehindHalo(poseStack, source, body, time, body.f_20883_, i + 1);
            poseStack.m_85849_();
        }
        // Called once after the loop, so all four halos share one call on the buffer source.
        source.m_109911_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // An open PauseScreen is replaced each tick so it cannot stop the sequence.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // At 20 ticks per second, 2400 ticks is about two minutes; from stage 3 on, the timeout no
        // longer applies, so the exit can finish.
        if (++timeout > 2400 && stage < 3) {
            LOGGER.error("Halo preview timed out");
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and a level exist and no screen is open.
                if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
                    return;
                }
                // A fixed window size gives every screenshot the same dimensions; 40 ticks pass
                // before the bodies spawn.
                minecraft.m_91268_().m_166447_(1600, 900);
                day(minecraft, 6000L);
                stage = 1;
                wait = 40;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // Bodies spawn 6 blocks along +Z from the player, 0.6 higher; the X offsets (i −
                // 1.5) × 3.2 give −4.8, −1.6, 1.6 and 4.8.
                Vec3 base = minecraft.f_91074_.m_20182_().m_82520_(0.0, 0.0, 6.0);
                for (int i = 0; i < 4; i++) {
                    RemotePlayer body = new RemotePlayer(minecraft.f_91073_,
                            new GameProfile(UUID.randomUUID(), "god" + i));
                    body.m_7678_(base.f_82479_ + (i - 1.5) * 3.2, base.f_82480_ + 0.6,
                            base.f_82481_, 0.0F, 0.0F);
                    body.f_20884_ = 0.0F;
                    body.f_20883_ = 0.0F;
                    body.m_5616_(0.0F);
                    // Each entity gets its own negative id: −600 to −603 for the bodies and −610
                    // for the camera.
                    minecraft.f_91073_.m_104630_(-600 - i, body);
                    STANDS.add(body);
                }
                // An invisible armor stand serves as the camera entity, and place moves it each
                // tick.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(-610, camera);
                minecraft.f_91066_.f_92062_ = true;
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                stage = 2;
                wait = 20;
            }
            case 2 -> {
                // Runs on every tick of stage 2, even while waiting, so the camera and bodies are
                // reset continually.
                place(minecraft);
                if (--wait > 0) {
                    return;
                }
                // Position within a 60-tick cycle, used to time the animated shots
                double phase = minecraft.f_91073_.m_46467_() % 60.0;
                switch (shot) {
                    case 0 -> next(minecraft, "a_row_day", 0, 30);
                    case 1 -> {
                        // Switches to night and waits 40 ticks without capturing.
                        day(minecraft, 18000L);
                        next(minecraft, null, 0, 40);
                    }
                    case 2 -> next(minecraft, "b_row_night", 0, 5);
                    case 3 -> {
                        cameraMode = 1;
                        next(minecraft, null, 1, 10);
                    }
                    case 4 -> {
                        if (phase < 12.0 || phase > 14.0) {
                            return;
                        }
                        next(minecraft, "c_mother_climb", 1, 1);
                    }
                    case 5 -> {
                        if (phase < 26.0 || phase > 28.0) {
                            return;
                        }
                        next(minecraft, "d_mother_bloom", 1, 1);
                    }
                    case 6 -> {
                        if (phase < 36.0 || phase > 38.0) {
                            return;
                        }
                        next(minecraft, "e_mother_seeds", 1, 1);
                    }
                    case 7 -> {
                        if (phase < 50.0 || phase > 52.0) {
                            return;
                        }
                        next(minecraft, "f_mother_rest", 1, 1);
                    }
                    case 8 -> {
                        cameraMode = 2;
                        day(minecraft, 6000L);
                        next(minecraft, null, 2, 30);
                    }
                    case 9 -> next(minecraft, "g_mother_father_day", 2, 5);
                    // Past the last shot, leave moves the run to stage 3.
                    default -> leave(minecraft);
                }
            }
            case 3 -> {
                // Waits 40 ticks after leave, then deletes the world and ends the client; stage 4
                // stops any further ticks.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Halo preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Captures only when a name is given, so null entries act as pauses that only change the mode
     * and the wait.
     */
    private static void next(Minecraft minecraft, String name, int mode, int pause) {
        if (name != null) {
            capture(minecraft, name);
        }
        cameraMode = mode;
        shot++;
        wait = pause;
    }

    /**
     * Hands the time change to the integrated server's executor; with no integrated server,
     * nothing changes.
     */
    private static void day(Minecraft minecraft, long time) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            server.m_129783_().m_8615_(time);
            server.m_129783_().m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
        });
    }

    private static void place(Minecraft minecraft) {
        if (camera == null || STANDS.size() < 4) {
            return;
        }
        Vec3 target;
        Vec3 eye;
        if (cameraMode == 0) {
            // Mode 0 aims at the midpoint of bodies 0 and 3 from 8.5 back on −Z; mode 1 sits 3.2
            // back and 0.6 aside from body 3; mode 2 uses the midpoint of bodies 1 and 3 from 6
            // back.
            Vec3 center = STANDS.get(0).m_20182_().m_82549_(STANDS.get(3).m_20182_()).m_82490_(0.5);
            target = center.m_82520_(0.0, 1.4, 0.0);
            eye = center.m_82520_(0.0, 1.9, -8.5);
        } else if (cameraMode == 1) {
            target = STANDS.get(3).m_20182_().m_82520_(0.0, 1.2, 0.0);
            eye = target.m_82520_(0.6, 0.3, -3.2);
        } else {
            Vec3 center = STANDS.get(1).m_20182_().m_82549_(STANDS.get(3).m_20182_()).m_82490_(0.5);
            target = center.m_82520_(0.0, 1.3, 0.0);
            eye = center.m_82520_(0.0, 1.6, -6.0);
        }
        Vec3 direction = target.m_82546_(eye);
        // In mode 0 the direction is (0, −0.5, 8.5), which gives yaw 0 and pitch about 3.4
        // degrees, a slight downward look.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
                Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
        // Eye height is subtracted, so the stand's eye rather than its feet lands at the computed
        // eye point.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
        // Each body is reset every tick to the rotation values it was given at spawn.
        for (RemotePlayer body : STANDS) {
            body.m_20256_(Vec3.f_82478_);
            body.f_20884_ = 0.0F;
            body.f_20883_ = 0.0F;
        }
    }

    private static void capture(Minecraft minecraft, String name) {
        // Failures are logged per shot and do not stop the sequence; try-with-resources closes the
        // image.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Halo preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Halo preview capture failed: {}", name, e);
        }
    }

    /**
     * Reached from the timeout or from the end of the shot list; either way, deletion and exit
     * follow 40 ticks later.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        // Emptying STANDS makes onRender stop drawing halos.
        STANDS.clear();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        // A missing world is a no-op, and deletion errors are only logged as warnings.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Halo preview could not delete {}", WORLD, e);
        }
    }
}
