/*
 * Runs a one-time, client-side screenshot session of the king armor set when the title screen
 * first appears and the FW_KING_CROWN_PREVIEW environment variable names an output directory. It
 * recreates a fixed world, then onClientTick advances a stage counter held in static fields. Stage
 * 0 equips the player on the server thread, stage 1 waits and adds an armor stand to the client
 * level, stage 2 frames and captures each Step, and stage 3 waits before the world is deleted.
 * Because started is never reset, the session runs at most once per client process.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
public final class LoneKingCrownPreview {
    /**
     * The value of this variable is used as the output directory; when it is unset or blank, no
     * session starts and normal play is unaffected.
     */
    private static final String ENV = "FW_KING_CROWN_PREVIEW";
    /**
     * Any existing save with this name is deleted before the world is created and again at the
     * end.
     */
    private static final String WORLD = "zz_fw_king_crown_preview";
    /**
     * Id under which the camera stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -434343;
    private static Path out;
    private static boolean started;
    /**
     * Starts at -1 so the first call to next() moves it to step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown reused by each stage: 60 in stage 1, the step's delay in stage 2 and 40 in
     * stage 3.
     */
    private static int wait;
    /**
     * Values 0 to 3 are active stages; 4 marks the end, and onClientTick ignores any stage above
     * 3.
     */
    private static int stage;
    /**
     * Counts ticks only while stage is below 3; passing 3600 forces leave(), which is three
     * minutes at 20 ticks per second.
     */
    private static int timeout;
    private static List<Step> steps;
    private static ArmorStand camera;

    private LoneKingCrownPreview() {
    }

    /**
     * Camera and target vectors are offsets from the player's position, and the target sits 1.9
     * above the feet. A null camera means the player's own view. The unnamed step only runs its
     * server action and captures nothing, so 07_switched_off is taken after the aura flag has been
     * cleared for 6 + 4 ticks.
     */
    private static List<Step> steps() {
        Vec3 target = new Vec3(0, 1.9, 0);

        return List.of(
                new Step("01_front", new Vec3(1.2, 2.4, 3.2), target, null, 20),
                new Step("02_side", new Vec3(3.0, 2.2, 0.4), target, null, 6),
                new Step("03_back", new Vec3(-1.2, 2.6, -3.0), target, null, 6),
                new Step("04_close", new Vec3(0.7, 2.3, 1.5), target, null, 6),
                new Step("05_wide", new Vec3(4.0, 2.2, 6.0), target.m_82492_(0, 0.8, 0), null, 6),
                new Step("06_first_person", null, null, null, 6),
                new Step(null, new Vec3(1.2, 2.4, 3.2), target, player -> {
                    // Runs once, queued on the server, at the moment next() enters this step.
                    PlayerDataAccess.update(player, data -> data.setLoneKingAuraShown(false), true);
                }, 6),
                new Step("07_switched_off", new Vec3(1.2, 2.4, 3.2), target, null, 4)
        );
    }

    // Starts the preview run once the title screen appears and the output directory is given in the environment
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title screen counts; every later screen init returns here.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }

        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) {
            return;
        }

        // Set before the world task is queued, so another title screen init cannot start a second
        // session.
        started = true;
        out = Path.of(path);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                // The output directory is created first so that capture() can write into it.
                Files.createDirectories(out);
                // The old save is removed so the world is always built fresh, with the fixed seed
                // below.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                        false, Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // On failure, stage stays 0 while out is already set, so onClientTick's 3600-tick
                // timeout still reaches leave().
                minecraft.m_91395_();
            }
        });
    }

    /**
     * Advances the session once per END-phase client tick, and only after onScreenInit has set
     * out.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Any PauseScreen is closed so stage 0's check that no screen is open can pass and the
        // session is not held up.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Stage 3 is excluded, so leave() fires at most once from here.
        if (stage < 3 && ++timeout > 3600) {
            leave(minecraft);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until the player and integrated server exist and no screen is open.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }

                // This lambda queues a single task on the server. That task sets the level time
                // and two game rules, moves the player to the centre of block 8, 8, equips the
                // four king pieces, and both unlocks the aura and marks it shown.
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(13500L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0, 0);
                    player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
                    player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                    player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                    player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
                    PlayerDataAccess.update(player, data -> {
                        data.unlockLoneKingAura();
                        data.setLoneKingAuraShown(true);
                    }, true);
                });

                stage = 1;
                // Gives the server task 60 ticks to take effect before the camera stand is made.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }

                // The stand exists only on the client and is used as the viewpoint for every step
                // that has a camera offset.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Moves index from -1 to 0 and sets wait to the first step's delay of 20.
                next(minecraft);
            }
            case 2 -> {
                // Framing is reapplied every tick, so the pose cannot drift before the shot. After
                // the last step, next() has already switched the stage to 3.
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }

                // Once the countdown reaches 0, a named step is captured and the session moves on.
                // For example, 01_front is framed for 20 ticks and captured on the 20th.
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }

                // Stage 4 is set first, so no later tick re-enters this block.
                stage = 4;
                deleteWorld(minecraft);
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Runs the step's server action once on entry and clamps wait to at least 1, so a delay of
     * zero or less still lasts one tick. Moving past the last step calls leave().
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
        wait = Math.max(1, step.delay);
    }

    /**
     * The same player fields are pinned to 0 and 10 on every call, so each shot starts from an
     * identical pose.
     */
    private static void frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        minecraft.f_91074_.m_146922_(0);
        minecraft.f_91074_.m_146926_(10);
        minecraft.f_91074_.f_19859_ = 0;
        minecraft.f_91074_.f_19860_ = 10;
        minecraft.f_91074_.m_5616_(0);
        minecraft.f_91074_.f_20886_ = 0;
        minecraft.f_91074_.f_20883_ = 0;
        minecraft.f_91074_.f_20884_ = 0;
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // A step with no camera offset, such as 06_first_person, returns the view to the player.
        if (step.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }

        minecraft.f_91066_.f_92062_ = true;
        // For 01_front, direction = (0,1.9,0) - (1.2,2.4,3.2) = (-1.2,-0.5,-3.2). That gives yaw =
        // atan2(1.2,-3.2) ≈ 159.4° and pitch = -atan2(-0.5,3.42) ≈ 8.3°.
        Vec3 lookAt = minecraft.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 cameraPos = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 direction = lookAt.m_82546_(cameraPos);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
                Math.sqrt(direction.f_82479_ * direction.f_82479_
                        + direction.f_82481_ * direction.f_82481_)));
        camera.m_7678_(cameraPos.f_82479_, cameraPos.f_82480_ - camera.m_20192_(),
                cameraPos.f_82481_, yaw, pitch);
        // These six fields are set to the freshly placed coordinates so they agree with the new
        // position.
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
     * Writes <name>.png into out. Failures are swallowed so the remaining steps still run.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the player up by the client player's UUID inside the queued task. The action is
     * skipped when there is no server, no client player, or no matching server player.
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
     * Reached at the end of the steps or on timeout. It gives stage 3 a 40-tick wait, hands the
     * view back to the player, and shows the saving message before deletion.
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
     * Does nothing when no save with this name exists; errors during deletion are ignored.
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

    /**
     * shot names the PNG file, or is null for no capture. target is read only when camera is set.
     * server runs once when the step begins. delay is in ticks, with a minimum of 1.
     */
    private record Step(
            @Nullable String shot,
            @Nullable Vec3 camera,
            @Nullable Vec3 target,
            @Nullable Consumer<ServerPlayer> server,
            int delay
    ) {
    }
}
