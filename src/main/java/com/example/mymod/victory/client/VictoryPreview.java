/*
 * Runs a scripted screenshot session from the client once the title screen first opens while
 * FW_VICTORY_PREVIEW names an output directory. It deletes and recreates a fixed-name survival
 * world, then onClientTick drives a stage counter: stage 0 sets up the world and player on the
 * server thread, 1 waits and creates a client-side armor stand, 2 walks the Step list, and 3
 * waits, deletes the world and calls m_91395_. Within stage 2, next() advances the step and
 * applies hold or release actions, frame() places the view each tick and capture() saves a PNG.
 * All progress lives in static fields, and a non-null out is what lets ticks do anything.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.VictoryResourceHelper;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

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
import net.minecraft.world.InteractionHand;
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
 * Local-only Victory showcase tool, enabled through the FW_VICTORY_PREVIEW
 * environment variable. It creates a disposable survival world, charges the
 * held item, and captures a screenshot at each scripted step.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_VICTORY_PREVIEW";
    private static final String WORLD = "zz_fw_victory_preview";
    /**
     * Fixed id under which the armor stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -434344;

    /**
     * shot is the PNG base name, or null to skip capture; camera is an eye offset from the player,
     * or null to view from the player; action is "hold", "release" or null; delay is the step's
     * tick count, raised to at least 1 by next().
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
                        @Nullable String action, int delay) {
    }

    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call moves it to step 0.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Stage 4 is past the tick guard, so once cleanup finishes onClientTick returns at once.
     */
    private static int stage;
    /**
     * Counts every handled tick; after 4800 while stage is below 3, leave() ends the run.
     */
    private static int timeout;
    private static ArmorStand camera;

    private VictoryPreview() {
    }

    /**
     * Any value of FW_VICTORY_PREVIEW_IMPACT, even an empty one, picks the impact script. It waits
     * 40 ticks, holds for 50, shoots i_hold, releases, then takes 16 one-tick shots. Every step
     * has a null camera, so all shots come from the player's view.
     */
    private static List<Step> steps() {
        Vec3 near = new Vec3(6.5, 2.2, 2.0);
        Vec3 angle = new Vec3(-3.0, 3.5, 9.0);
        Vec3 high = new Vec3(5.0, 9.0, -6.0);
        if (System.getenv("FW_VICTORY_PREVIEW_IMPACT") != null) {
            var result = new ArrayList<>(List.of(
                new Step(null, null, null, 40),
                new Step(null, null, "hold", 50),
                new Step("i_hold", null, null, 1),
                new Step(null, null, "release", 1)));
            for (int i = 0; i < 16; i++) {
                // %02d gives i_00 through i_15, one file per consecutive tick after release.
                result.add(new Step(String.format("i_%02d", i), null, null, 1));
            }
            return result;
        }
        // Offset length decides the aim in frame(): near is about 7.15 long and aims at the far
        // target, while (3.4, 1.6, 1.6) is about 4.08 and aims at the close one.
        return new ArrayList<>(List.of(
            new Step("01_rest", near, null, 40),
            new Step(null, near, "hold", 1),
            new Step("02_form", near, null, 4),
            new Step("03_c", near, null, 8),
            new Step("03b_c_close", new Vec3(3.4, 1.6, 1.6), null, 3),
            new Step("04_b", null, null, 9),
            new Step("05_a", angle, null, 8),
            new Step("05b_a_close", new Vec3(-2.6, 1.7, 2.6), null, 3),
            new Step("06_s", near, null, 10),
            new Step("07_s_view", null, null, 3),
            new Step("08_s_high", high, null, 3),
            new Step(null, near, "release", 1),
            new Step("09_windup", new Vec3(3.2, 1.4, 1.2), null, 2),
            new Step("10_fall", near, null, 3),
            new Step("11_after", near, null, 3),
            new Step("12_after_view", null, null, 6),
            new Step("13_late", high, null, 20)));
    }

    /**
     * Places the zombie forward blocks from the player along yaw degrees, with x = sin(yaw) *
     * forward and z = cos(yaw) * forward; for 7 and -8 that is about (-0.97, 0, 6.93). If m_20615_
     * returns null nothing is spawned. The attribute and the m_21153_ value are both set to 1000
     * before the entity is added.
     */
    private static void target(ServerPlayer player, double forward, double yaw) {
        ServerLevel level = player.m_284548_();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            return;
        }
        double radians = Math.toRadians(yaw);
        Vec3 position = player.m_20182_().m_82520_(
            Math.sin(radians) * forward, 0.0, Math.cos(radians) * forward);
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        zombie.m_21153_(1000.0F);
        level.m_7967_(zombie);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started makes this run once per process, and only on a TitleScreen init.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String destination = System.getenv(ENV);
        // With the variable unset or blank, out stays null and onClientTick does nothing.
        if (destination == null || destination.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(destination);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        // The world work runs in the lambda passed to m_18707_, not in the event handler.
        minecraft.m_18707_(() -> {
            try {
                Files.createDirectories(out);
                // Deleting first means each run builds a new world from the same fixed seed and
                // settings.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(
                    WORLD, GameType.SURVIVAL, false, Difficulty.PEACEFUL, true,
                    new GameRules(), WorldDataConfiguration.DEFAULT);
                minecraft.m_231466_().m_233157_(
                    WORLD, settings, new WorldOptions(20261018L, false, false),
                    registryAccess -> registryAccess.m_175515_(
                            Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_)
                        .m_203334_()
                        .m_247748_());
            } catch (Exception exception) {
                // Failure is logged and m_91395_ is called; no stage change happens here.
                LOGGER.error("Victory preview could not create its world", exception);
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
        // Runs every handled tick, so later changes to this option are overwritten.
        minecraft.f_91066_.f_92125_ = false;
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Stage 3 is exempt because leave() resets wait to 40, which would keep cleanup from
        // finishing if it were called again every tick.
        if (++timeout > 4800 && stage < 3) {
            LOGGER.error("Victory preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until f_91074_ and the integrated server exist and f_91080_ is null.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                    || minecraft.f_91080_ != null) {
                    return;
                }
                // The setup is queued on the server thread; stage 1's 60-tick count starts right
                // away, not when the task finishes.
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    // Sets 18000 when FW_VICTORY_PREVIEW_NIGHT is set to anything, otherwise 6000.
                    level.m_8615_(System.getenv(
                                "FW_VICTORY_PREVIEW_NIGHT") != null ? 18000L : 6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(
                        false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(
                        false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
                    var weapon = new ItemStack(MyMod.VICTORY.get());
                    // The weapon gets 200 half points and goes into inventory slot 0, with
                    // f_35977_ also set to 0.
                    VictoryResourceHelper.setHalfPoints(weapon, 200);
                    player.m_150109_().m_6836_(0, weapon);
                    player.m_150109_().f_35977_ = 0;
                    player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 12000, 4, false, false));
                    // Three zombies at 7, 12 and 17 blocks, with yaw offsets that alternate sides.
                    target(player, 7.0, -8.0);
                    target(player, 12.0, 6.0);
                    target(player, 17.0, -3.0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The stand is created only on the client level; next() then sets index 0 and that
                // step's wait.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                // frame() runs on every tick of a step, not only on its first tick.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                // A step with delay 40 sets wait to 40, so the shot is taken on the 40th tick,
                // after that tick's frame() call.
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
                // Counts down the 40 ticks set by leave() before deleting the world.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Victory preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * A "hold" step sets f_92095_ to true and also calls m_233721_ once with the main hand;
     * "release" only sets it back to false. Running past the last step calls leave().
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        if ("hold".equals(step.action)) {
            minecraft.f_91066_.f_92095_.m_7249_(true);
            if (minecraft.f_91072_ != null && minecraft.f_91074_ != null) {
                minecraft.f_91072_.m_233721_(
                    minecraft.f_91074_, InteractionHand.MAIN_HAND);
            }
            LOGGER.info("Victory preview hold");
        } else if ("release".equals(step.action)) {
            minecraft.f_91066_.f_92095_.m_7249_(false);
            LOGGER.info("Victory preview release");
        }
        // A delay of 0 or below still gives the step one tick.
        wait = Math.max(1, step.delay);
    }

    /**
     * Each tick resets the player's rotation to yaw 0 and pitch 10, writing the same values into
     * f_19859_, f_19860_, f_20883_ and f_20884_ as well.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        minecraft.f_91074_.m_146922_(0.0F);
        minecraft.f_91074_.m_146926_(10.0F);
        minecraft.f_91074_.f_19859_ = 0.0F;
        minecraft.f_91074_.f_19860_ = 10.0F;
        minecraft.f_91074_.m_5616_(0.0F);
        minecraft.f_91074_.f_20883_ = 0.0F;
        minecraft.f_91074_.f_20884_ = 0.0F;
        // With no camera, f_92062_ is cleared and the view entity is set back to the player.
        if (step.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }
        minecraft.f_91066_.f_92062_ = true;
        // Eye and target are both offsets from the player position; offsets shorter than 5 aim at
        // (0, 1.7, 0.3), longer ones at (0, 2.2, 3.0).
        Vec3 target = minecraft.f_91074_.m_20182_().m_82549_(step.camera.m_82553_() < 5.0
            ? new Vec3(0.0, 1.7, 0.3) : new Vec3(0.0, 2.2, 3.0));
        Vec3 eye = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 view = target.m_82546_(eye);
        // For near, view is (-6.5, 0, 1.0), so yaw = atan2(6.5, 1.0) ≈ 81.3 degrees and pitch = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-view.f_82479_, view.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(view.f_82480_,
            Math.sqrt(view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_)));
        // After the move, position and rotation are copied into the stand's other stored fields,
        // so all of them hold the same values.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    /**
     * Writes name.png into out. On failure it logs and the script goes on to the next step.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(
                minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Victory preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Victory preview capture failed: {}", name, exception);
        }
    }

    /**
     * Looks the player up by UUID on the server thread. Nothing runs if there is no server or
     * local player, or if the lookup returns null.
     */
    private static void onServer(
        Minecraft minecraft, Consumer<ServerPlayer> action) {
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
     * Reached at the end of the steps or on timeout; it moves to stage 3 with a 40-tick wait and
     * restores the player view before m_7462_ and the saving screen.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Runs before the world is created and again at the end; a missing world is skipped, and a
     * failure is only logged as a warning.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access =
                 source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Victory preview could not delete {}", WORLD, exception);
        }
    }
}
