/*
 * Runs an unattended screenshot tour of the Avalon item when the FW_AVALON_PREVIEW environment
 * variable names an output folder. On the first title screen it creates a fresh world. A
 * client-tick state machine then moves through stages: stage 0 prepares the player on the
 * integrated server, stage 1 adds a hidden camera stand, stage 2 plays the scripted steps, stage 3
 * leaves and deletes the world, and stage 4 does nothing. The steps, index, wait and camera fields
 * are shared between the tick handler, next, frame and leave, so they are only touched on the
 * client thread.
 */
package com.example.mymod.Avalon.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.AvalonPacket;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.platform.NativeImage;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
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

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AvalonPreview {
    /**
     * Environment variable whose non-blank value is the folder the PNG screenshots are written to.
     */
    private static final String ENV = "FW_AVALON_PREVIEW";
    /**
     * Save name reserved for the preview; any world with this name is deleted before creation and
     * again after the run.
     */
    private static final String WORLD = "zz_fw_avalon_preview";
    /**
     * Entity id under which the camera stand is added to the client level.
     */
    private static final int CAMERA_ID = -575763;
    /**
     * Output folder; it stays null until the preview starts, which keeps the tick handler idle.
     */
    private static Path out;
    /**
     * Set on the first qualifying title screen, so later title screens in the same process never
     * restart the run.
     */
    private static boolean started;
    private static List<Step> steps;

    /**
     * One script entry; camera and target are offsets added to the player's position, and a null
     * camera means the shot is taken from the player's own view. The server action runs on the
     * server thread and the client action runs on the client thread when the step begins; delay is
     * the number of ticks before the step ends.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target, @Nullable Consumer<ServerPlayer> server, int delay, @Nullable Runnable client) {
        Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target, @Nullable Consumer<ServerPlayer> server, int delay) {
            this(shot, camera, target, server, delay, null);
        }
    }

    /**
     * Starts at -1 so the first call to next lands on step 0.
     */
    private static int index = -1;
    /**
     * Ticks left in the current stage or step, counted down once per client tick.
     */
    private static int wait;
    /**
     * 0 = waiting to set up, 1 = settling, 2 = playing steps, 3 = leaving, 4 = finished.
     */
    private static int stage;
    /**
     * Counts every handled tick; past 4800 (four minutes at 20 ticks per second) a run still below
     * stage 3 is forced to leave.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * Ticks of scripted walking left; each tick in stage 2 moves the player PACE blocks along z.
     */
    private static int walking;

    private AvalonPreview() {
    }

    // Scripted preview sequence; a step with a shot name saves a screenshot once its delay runs out.
    private static List<Step> steps() {
        // Offsets are relative to the player's feet, so look aims about one block up the body.
        Vec3 look = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 front = new Vec3(-2.2D, 2.0D, 3.0D);
        Vec3 far = new Vec3(-3.6D, 3.4D, 4.2D);
        Vec3 low = new Vec3(-1.8D, 0.9D, 2.2D);
        Vec3 held = new Vec3(-1.0D, 1.35D, 1.1D);
        List<Step> out = new ArrayList<>();

        // Setup entries have no shot name: they only fire an action and wait out their delay,
        // giving effects time to start before the lettered frames.
        out.add(new Step(null, front, look, server -> server.m_284548_().m_8615_(6000L), 30));
        out.add(new Step("01_hand_third", held, new Vec3(-0.38D, 0.85D, 0.25D), null, 10));
        out.add(new Step("01_hand_side", new Vec3(-1.6D, 1.1D, 0.1D), new Vec3(-0.38D, 0.85D, 0.25D), null, 6));
        // With no camera or target, this frame and the other null-camera shots render from the
        // player's own view.
        out.add(new Step("01_hand_first", null, null, null, 6));
        // A delay of 1 lets the activation run, and the first unfold frame is counted from the
        // following tick.
        out.add(new Step(null, front, look, activate(), 1));
        out.add(new Step("02_unfold_a", front, look, null, 2));
        out.add(new Step("02_unfold_b", front, look, null, 5));
        out.add(new Step("02_unfold_c", front, look, null, 6));
        out.add(new Step("02_unfold_d", front, look, null, 7));
        out.add(new Step("02_unfold_e", front, look, null, 6));
        out.add(new Step("02_unfold_f", front, look, null, 5));
        out.add(new Step("02_unfold_g", front, look, null, 5));
        out.add(new Step("02_unfold_h", front, look, null, 6));
        out.add(new Step(null, front, look, null, 20));
        out.add(new Step(null, front, look, effect(MobEffects.f_19614_), 1));
        out.add(new Step("03_purify_a", front, look, null, 2));
        out.add(new Step("03_purify_b", front, look, null, 3));
        out.add(new Step("03_purify_c", front, look, null, 3));
        out.add(new Step("03_purify_d", front, look, null, 3));
        out.add(new Step("03_purify_e", front, look, null, 4));
        out.add(new Step("03_purify_f", front, look, null, 6));
        out.add(new Step(null, low, look, effect(MobEffects.f_19615_), 1));
        out.add(new Step("04_wither_a", low, look, null, 4));
        out.add(new Step("04_wither_b", low, look, null, 4));
        out.add(new Step("04_wither_c", low, look, null, 6));
        out.add(new Step(null, null, null, effect(MobEffects.f_19597_), 1));
        out.add(new Step("05_first_a", null, null, null, 4));
        out.add(new Step("05_first_b", null, null, null, 5));
        out.add(new Step("05_first_c", null, null, null, 6));
        // Client steps inject effect packets locally, so each following series of frames starts
        // right after the effect is triggered.
        out.add(new Step(null, front, look, null, 20, () -> fx(2, 0, 5149489, 0)));
        out.add(new Step("06_last_a", front, look, null, 1));
        out.add(new Step("06_last_b", far, look, null, 8));
        out.add(new Step(null, far, look, null, 20));
        out.add(new Step(null, far, look, null, 1, () -> fx(3, 200, 0, 0)));
        out.add(new Step("07_paradise_a", far, look, null, 4));
        out.add(new Step("07_paradise_b", far, look, null, 10));
        out.add(new Step("07_paradise_c", far, look, null, 20));
        out.add(new Step("07_paradise_low", low, look, null, 10));
        out.add(new Step(null, front, look, null, 1, () -> fx(5, 0, 0, 64)));
        out.add(new Step("08_guard_a", front, look, null, 2));
        out.add(new Step("08_guard_b", front, look, null, 4));
        // The paradise_first shot sits after the guard frames, so it is taken at that point in the
        // sequence rather than with the other paradise shots.
        out.add(new Step("07_paradise_first", null, null, null, 10));
        // Passes 18000 where the first step passed 6000, so the remaining shots are taken under
        // that second setting.
        out.add(new Step(null, far, look, server -> server.m_284548_().m_8615_(18000L), 10));
        out.add(new Step("07_paradise_night", far, look, null, 10));
        out.add(new Step(null, far, look, null, 1, () -> fx(4, 3, 0, 0)));
        out.add(new Step("09_close_a", far, look, null, 4));
        out.add(new Step("09_close_b", front, look, null, 8));
        out.add(new Step("09_close_c", front, look, null, 10));
        out.add(new Step("09_close_d", front, look, null, 12));
        out.add(new Step(null, front, look, null, 1, () -> fx(1, 14, 0, 0)));
        out.add(new Step("10_night_unfold", front, look, null, 20));
        return out;
    }

    /**
     * Walking happens on the client in stage 2; for example, walk(20) moves the player 20 × 0.215
     * = 4.3 blocks along z.
     */
    private static Consumer<ServerPlayer> walk(int ticks) {
        return player -> walking = ticks;
    }

    /**
     * Clears the stored purification layers and the cooldown timer first, so the following use
     * starts from an empty state. The action then calls the item's m_36335_ and m_7203_ paths in
     * the main hand.
     */
    private static Consumer<ServerPlayer> activate() {
        return player -> {
            PlayerDataAccess.update(player, data -> {
                data.setPurificationLayers(0);
                data.clearSkillTimer("avalon_cooldown_until");
            }, true);
            player.m_36335_().m_41527_(MyMod.AVALON_PURIFICATION_MATRIX.get());
            // Slot 0 is where stage 0 placed the item.
            player.m_150109_().f_35977_ = 0;
            MyMod.AVALON_PURIFICATION_MATRIX.get().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
        };
    }

    private static Consumer<ServerPlayer> effect(MobEffect effect) {
        // Each applied effect lasts 200 ticks at amplifier 0.
        return player -> player.m_7292_(new MobEffectInstance(effect, 200, 0));
    }

    /**
     * Feeds an AvalonPacket built from the local player's id straight to AvalonFx.receive, with no
     * network round trip; if no player exists, nothing happens.
     */
    private static void fx(int kind, int count, int color, int mark) {
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91074_ == null) {
            return;
        }
        AvalonFx.receive(new AvalonPacket(m.f_91074_.m_19879_(), kind, count, color, mark));
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Screen init fires for every screen, so the started flag and the title-screen check limit
        // the setup to one run.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String raw = System.getenv(ENV);
        if (raw == null || raw.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(raw);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        // World creation is queued as a client task; any failure inside it falls back to m_91395_
        // instead of leaving the run half-started.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removing any leftover preview world first lets creation reuse the fixed name.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.SURVIVAL,
                        false,
                        Difficulty.NORMAL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_
                );
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20261122L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_()
                );
            } catch (Exception e) {
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase; out == null means no preview is active, and stage 4 ends all
        // work.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen opened while the window is unfocused would stop an unattended run, so it
        // is closed every tick.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        timeout++;
        // Stage 3 is excluded so that the timeout cannot keep restarting the leave countdown.
        if (timeout > 4800 && stage < 3) {
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Setup waits until the local player and integrated server both exist and no
                // screen such as loading is still open.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    // Moves the player to x 8.5, z 8.5 (block centres) while keeping the current
                    // y, then puts the item in slot 0.
                    player.m_8999_(level, 8.5D, player.m_20186_(), 8.5D, 0.0F, 0.0F);
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get()));
                });
                stage = 1;
                // The 60-tick wait gives the server-side setup time to apply before the camera
                // stand is created.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The camera stand is a client-only entity that is never sent to the server; the
                // two flags set on it come before it is added under CAMERA_ID.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                if (walking > 0 && minecraft.f_91074_ != null) {
                    walking--;
                    minecraft.f_91074_.m_6034_(minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_(), minecraft.f_91074_.m_20189_() + PACE);
                }
                // Framing is applied every tick, not once per step, because the camera is placed
                // relative to the player and the player's view fields are reset each time.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                // For example, a step with delay 6 is framed for 6 ticks and its screenshot is
                // taken on the sixth.
                if (--wait > 0) return;
                Step done = steps.get(index);
                if (done.shot != null) {
                    capture(minecraft, done.shot);
                }
                next(minecraft);
            }
            case 3 -> {
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
            }
        }
    }

    /**
     * Advances to the next step and starts its server and client actions right away; past the last
     * step it hands over to leave. Math.max keeps at least one tick per step even when a delay is
     * zero or negative.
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
        wait = Math.max(1, step.delay);
    }

    /**
     * Pins the player to yaw 0 and pitch 20, including the previous-tick rotation fields, so every
     * shot sees the body in the same pose. It then either renders from the player or places the
     * stand camera.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        minecraft.f_91074_.m_146922_(0.0F);
        minecraft.f_91074_.m_146926_(20.0F);
        minecraft.f_91074_.f_19859_ = 0.0F;
        minecraft.f_91074_.f_19860_ = 20.0F;
        minecraft.f_91074_.m_5616_(0.0F);
        minecraft.f_91074_.f_20886_ = 0.0F;
        minecraft.f_91074_.f_20883_ = 0.0F;
        minecraft.f_91074_.f_20884_ = 0.0F;
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.camera == null) {
            // Shots from the player's view clear the f_92062_ option and give the view back to the
            // player.
            minecraft.f_91066_.f_92062_ = false;
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }
        minecraft.f_91066_.f_92062_ = true;
        // Place the camera stand relative to the player and aim it at the target offset.
        Vec3 look = minecraft.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 position = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        // Worked example for front and look: direction = (2.2, -1.0, -3.0), so yaw = atan2(-2.2,
        // -3.0) ≈ -143.8° and pitch = -atan2(-1.0, 3.72) ≈ 15.0°.
        Vec3 direction = look.m_82546_(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
        // The y coordinate is lowered by the stand's m_20192_ value before it is passed in with
        // the computed yaw and pitch.
        camera.m_7678_(position.f_82479_, position.f_82480_ - camera.m_20192_(), position.f_82481_, yaw, pitch);
        // Copying the current coordinates and rotation into the stand's other position and
        // rotation fields keeps the render from blending in where the stand was on the previous
        // tick.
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
        // Saves the current frame as <name>.png in the output folder; the image is closed by
        // try-with-resources, and any failure just leaves that file missing.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Actions are run on the server thread against the ServerPlayer found by the local player's
     * UUID. If the server or client player is missing, or the lookup fails, the action is dropped.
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
     * Switches to stage 3 with a 40-tick wait and restores the player as the view. When a level
     * exists, it calls the level's m_7462_ and shows the saving screen; the world itself is
     * deleted only once stage 3's wait runs out.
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

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        // Does nothing when no save named WORLD is reported. Otherwise it opens the save through a
        // closed-after-use access and runs m_78311_ on it, ignoring any failure.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks added to the player's z on each walking tick.
     */
    private static final double PACE = 0.215D;
}
