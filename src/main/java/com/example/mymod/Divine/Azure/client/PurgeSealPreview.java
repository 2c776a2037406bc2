/*
 * This client-side driver runs a one-shot screenshot sequence of the purge seal when
 * FW_PURGE_PREVIEW names a directory. It creates a fresh creative world, spawns three client-only
 * zombie witnesses and an armor-stand camera, and captures each Step with PurgeSealFx pinned at
 * that step's age, first by day and then by night. onClientTick is a stage machine: 0 waits for
 * the world and sets rules and time, 1 spawns entities, 2 frames and captures, 3 waits and then
 * deletes the world, and 4 idles. next, frame, capture and leave share the static fields below.
 */
package com.example.mymod.Divine.Azure.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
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

/**
 * One-shot creative preview of the whole purge-seal sequence for eyes-on verification.
 *
 * Runs only when the {@code FW_PURGE_PREVIEW} environment variable names an output directory for the
 * screenshots; without it the ordinary main menu is shown.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PurgeSealPreview {
    /**
     * The world is deleted both before creation and after the run, so each run starts from a fresh
     * save.
     */
    private static final String WORLD = "zz_fw_purge_preview";
    /**
     * Both IDs are negative and sit next to each other; the zombies take -585860 to -585862, just
     * below the camera's ID.
     */
    private static final int CAMERA_ID = -585_859;
    private static final int FIRST_ZOMBIE = -585_860;
    /**
     * AGES are seal ages before the cut at 60, while AFTER holds offsets added to 60 for the cut
     * steps.
     */
    private static final double[] AGES = {3.0, 8.0, 14.0, 24.0, 40.0, 52.0, 57.0, 59.5};
    private static final double[] AFTER = {0.5, 3.0, 6.0, 10.0, 15.0, 20.0, 26.0, 32.0, 40.0};

    /**
     * name becomes the PNG file name, side selects the side camera position, and night selects the
     * time of day.
     */
    private record Step(String name, double age, boolean side, boolean night) {
    }

    /**
     * out stays null unless the preview started, which keeps onClientTick inert.
     */
    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first call to next selects step 0.
     */
    private static int index = -1;
    private static int wait;
    private static int stage;
    private static int timeout;
    private static ArmorStand camera;
    private static Vec3 origin;
    private static boolean night;

    private PurgeSealPreview() {
    }

    /**
     * Builds 2 × (8 + 9 + 2) = 38 steps, all day steps first. With %04.1f, age 3.0 becomes
     * "d_a03.0" and a cut offset of 0.5 becomes "d_cut00.5".
     */
    private static List<Step> steps() {
        List<Step> result = new ArrayList<>();
        for (boolean isNight : new boolean[]{false, true}) {
            String prefix = isNight ? "n" : "d";
            for (double age : AGES) {
                result.add(new Step(String.format("%s_a%04.1f", prefix, age), age, false, isNight));
            }
            for (double after : AFTER) {
                result.add(new Step(String.format("%s_cut%04.1f", prefix, after), 60.0 + after, false, isNight));
            }
            result.add(new Step(prefix + "_side_hold", 40.0, true, isNight));
            result.add(new Step(prefix + "_side_cut", 64.0, true, isNight));
        }
        return result;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Runs at most once, and only from the title screen.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String requestedOutput = System.getenv("FW_PURGE_PREVIEW");
        if (requestedOutput == null || requestedOutput.isBlank()) {
            return;
        }
        // started is set before the queued work so that re-showing the title screen cannot begin a
        // second run.
        started = true;
        out = Path.of(requestedOutput);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any leftover preview world is removed before the same name is reused.
                deleteWorld(minecraft);
                // The world is creative and peaceful, with hardcore off and commands allowed.
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.CREATIVE,
                        false,
                        Difficulty.PEACEFUL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_
                );
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20261028L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception ignored) {
                // Any failure in setup ends in m_91395_ instead of leaving a half-created world
                // open.
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 ends all further processing.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen would stop the sequence, so it is cleared every tick.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // 4800 ticks (240 s at 20 ticks per second) bounds the whole run, since timeout is never
        // reset. Stage 3 is exempt so the cleanup itself is never cut short.
        if (++timeout > 20 * 240 && stage < 3) {
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Loading is finished only once a player and an integrated server exist and no
                // screen is open.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                IntegratedServer server = minecraft.m_91092_();
                // Rule and time changes run on the server thread. Day time is set to 6000, which
                // matches the initial night = false.
                server.execute(() -> {
                    ServerLevel level = server.m_129783_();
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
                    level.m_8615_(6_000L);
                });
                stage = 1;
                // Waits 120 ticks before spawning anything.
                wait = 120;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // Every subject and camera position is taken relative to this fixed origin.
                origin = minecraft.f_91074_.m_20182_();
                for (int i = 0; i < 3; i++) {
                    Zombie witness = new Zombie(EntityType.f_20501_, minecraft.f_91073_);
                    // The three zombies stand 8 blocks along +z at x offsets -3.2, 0 and 3.2.
                    witness.m_7678_(origin.f_82479_ + (i - 1) * 3.2, origin.f_82480_, origin.f_82481_ + 8.0, 180.0F, 0.0F);
                    witness.m_21557_(true);
                    witness.m_20234_(FIRST_ZOMBIE - i);
                    // The zombies are added only to the client level under fixed IDs, which frame
                    // passes to PurgeSealFx as attackers.
                    minecraft.f_91073_.m_104627_(FIRST_ZOMBIE - i, witness);
                }
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Switches to stage 2 with step 0 and its wait already set.
                next(minecraft);
            }
            case 2 -> {
                Step step = steps.get(index);
                // The view is re-posed every tick during the wait, not only on the capture tick.
                frame(minecraft, step);
                if (--wait > 0) {
                    return;
                }
                capture(minecraft, step.name);
                next(minecraft);
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                // Stage 4 is set before the world is deleted so this branch runs only once.
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        // Only a day/night change alters server time, and it gets 40 ticks to settle instead of 6.
        // Index 19 is the first night step.
        if (step.night != night) {
            night = step.night;
            IntegratedServer server = minecraft.m_91092_();
            if (server != null) {
                server.execute(() -> server.m_129783_().m_8615_(night ? 18_000L : 6_000L));
            }
            wait = 40;
        } else {
            wait = 6;
        }
    }

    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The effect is rebuilt only when the pinned age differs from the step's age. Each zombie
        // is restarted while pinned is 0, cut at 60 for ages of 60 or more, and then pinned to the
        // step's age.
        if (PurgeSealFx.pinned != step.age) {
            for (int i = 0; i < 3; i++) {
                final int attacker = FIRST_ZOMBIE - i;
                PurgeSealFx.pinned = 0.0;
                PurgeSealFx.start(attacker, new Vec3(0, 0, 1));
                if (step.age >= 60.0) {
                    PurgeSealFx.cut(attacker, 60.0);
                }
            }
            PurgeSealFx.pinned = step.age;
        }
        minecraft.f_91066_.f_92062_ = true;
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Vec3 subject = origin.m_82520_(0, 1.2, 8.0);
        // The front view sits behind the zombie row, about 7.5 blocks from the subject point; the
        // side view sits off to the +x side.
        Vec3 cameraPosition = step.side ? origin.m_82520_(7.5, 2.4, 2.0) : origin.m_82520_(0, 1.8, 0.5);
        Vec3 look = subject.m_82546_(cameraPosition);
        // For the front view, look is (0, -0.6, 7.5), which gives a yaw of 0 and a pitch of about
        // +4.6°, tilting the view slightly down.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // Subtracting the eye height places the stand's eye exactly at cameraPosition.
        camera.m_7678_(cameraPosition.f_82479_, cameraPosition.f_82480_ - camera.m_20192_(), cameraPosition.f_82481_, yaw, pitch);
        // Setting the previous-tick position and rotation equal to the current ones stops
        // rendering from interpolating from an older pose.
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

    private static void capture(Minecraft minecraft, String name) {
        // Saves the current main render target as name.png in out, and the image is closed
        // afterwards.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
            // The subsequent steps still produce the remaining views.
        }
    }

    /**
     * Reached both at the end of the steps and on timeout. It restores the player view, unpins the
     * effect and disconnects behind a saving screen, giving stage 3 40 ticks before deletion.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        PurgeSealFx.pinned = Double.NaN;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        // Returns quietly when no save by this name exists. Deletion failures are ignored, so a
        // locked world is simply left in place.
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
