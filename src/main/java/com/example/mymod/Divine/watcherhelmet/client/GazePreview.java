/*
 * Runs an unattended capture session on the client, set off the first time a title screen finishes
 * initialising while the environment variable holds a directory. onScreenInit creates that
 * directory and a fresh creative world. onTick then runs a step-by-step state machine: it stages
 * the scene on the integrated server, sets off each beat through GazeDirector or GazeFigure, turns
 * the player and saves a PNG per beat. The static fields carry the run between the two handlers:
 * out gates the tick handler, step picks the switch case, wait spaces the steps, and timeout caps
 * the run. leave ends the run by setting step to -1, deleting the world and calling m_91395_.
 */
package com.example.mymod.Divine.watcherhelmet.client;

import com.example.mymod.Divine.watcherhelmet.WatcherGaze;
import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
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
 * Opt-in capture rig for the Watcher's Helmet effect.
 *
 * <p>Run with {@code FW_WATCHER_PREVIEW=&lt;dir&gt;} set in the environment. The game
 * leaves the title screen on its own, creates a creative world, equips the
 * helmet, sets up a furnace, a chest, a door, torches and cows, and then steps
 * through the effect, saving a screenshot of each beat into the directory. The
 * world is deleted and the game stops when it is done.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazePreview {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A null or blank value for this variable leaves the whole class inactive.
     */
    private static final String ENV = "FW_WATCHER_PREVIEW";
    /**
     * World folder name; delete runs before creation, so a world of this name left by an earlier
     * run is removed first.
     */
    private static final String WORLD = "zz_fw_watcher_preview";

    /**
     * Null until a run starts; onTick returns at once while it is null.
     */
    private static Path out;
    /**
     * Set once and never reset, so a later title screen does not start a second run.
     */
    private static boolean started;
    /**
     * Index of the next case in onTick; -1 after leave, which stops all further ticks.
     */
    private static int step;
    /**
     * Counts down once per tick and the step runs only when it reaches zero or less; after
     * next(40), ticks 1 to 39 return early and the 40th runs the step.
     */
    private static int wait;
    /**
     * Counts every tick that passes the gate in onTick, waiting ticks included; once past 2400 the
     * run ends whatever step it is on.
     */
    private static int timeout;
    /**
     * Client-side position captured at step 0; the lambda in step 0 declares a separate local
     * BlockPos with the same name.
     */
    private static Vec3 home;

    private GazePreview() {
    }

    /**
     * Starts the run at most once, and only when the environment variable is set and the screen
     * being initialised is a TitleScreen.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started) {
            return;
        }
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(dir);
        Minecraft minecraft = Minecraft.m_91087_();

        // Failure to create the directory or the world is logged and m_91395_ is called, so the
        // run never reaches onTick with no world.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                delete(minecraft);
                // The fixed seed and settings give every run the same terrain and conditions.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261004L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception error) {
                LOGGER.error("Watcher preview could not create its world", error);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing happens before start or after leave.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        if (minecraft.f_91080_ instanceof PauseScreen) {
            // A paused game captures nothing, so the pause screen is closed.
            minecraft.m_91152_(null);
        }
        if (++timeout > 2400) {
            leave(minecraft);
            return;
        }
        // A fresh run has wait 0, so step 0 is tried on the first tick.
        if (--wait > 0) {
            return;
        }
        switch (step) {
            case 0 -> {
                // Returns without calling next, so step 0 is retried every tick until the player
                // and level exist and no screen is open.
                if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
                    return;
                }
                minecraft.m_91268_().m_166447_(1600, 900);
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                home = minecraft.f_91074_.m_20182_();

                // Yaw 0 looks +Z: the cows stand ahead facing the player; the furnace, chest,
                // door and torches are set up behind.
                server(minecraft, player -> {
                    // This lambda runs in a task queued on the integrated server, not in this
                    // client tick.
                    player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    player.m_284548_().m_8615_(18000L);
                    player.m_284548_().m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, player.f_8924_);
                    WatcherGaze.set(player, 90);
                    ServerLevel level = player.m_284548_();

                    // Four cows at x-3, x-1, x+1 and x+3 relative to the player, 9 blocks along
                    // +Z, with yaw 180 so they face back toward the player.
                    for (int index = 0; index < 4; index++) {
                        Cow cow = EntityType.f_20557_.m_20615_(level);
                        if (cow != null) {
                            cow.m_7678_(player.m_20185_() - 3.0 + index * 2, player.m_20186_(),
                                    player.m_20189_() + 9.0, 180.0F, 0.0F);
                            cow.m_21557_(true);
                            level.m_7967_(cow);
                        }
                    }

                    // Anchor 6 blocks along -Z from the player, behind them at yaw 0.
                    BlockPos home = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(),
                            player.m_20189_() - 6.0);
                    level.m_46597_(home.m_122025_(3), Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH));
                    level.m_46597_(home, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
                    // A frame of blocks around the door.
                    BlockPos in = home.m_122030_(3);
                    // Three-high columns on both sides of in, plus the block above the door at
                    // height 2.
                    for (int height = 0; height < 3; height++) {
                        level.m_46597_(in.m_122024_().m_6630_(height), Blocks.f_50222_.m_49966_());
                        level.m_46597_(in.m_122029_().m_6630_(height), Blocks.f_50222_.m_49966_());
                    }
                    level.m_46597_(in.m_6630_(2), Blocks.f_50222_.m_49966_());
                    BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.SOUTH);
                    // The two door halves are set separately, lower at in and upper one block up,
                    // both with flag 2.
                    level.m_7731_(in, door, 2);
                    level.m_7731_(in.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);

                    // Five torches at x offsets -6, -3, 0, 3 and 6 from the anchor, 3 more blocks
                    // along -Z, which puts them 9 blocks behind the player.
                    for (int index = 0; index < 5; index++) {
                        level.m_46597_(home.m_7918_(-6 + index * 3, 0, -3),
                                Blocks.f_50081_.m_49966_());
                    }
                });
                // Runs as soon as the server task is queued, not when it finishes; the 40-tick
                // wait is all that separates the setup from step 1.
                next(40);
            }
            case 1 -> {
                // 1 — a glimpse at the edge of view.
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.force("glimpse");
                next(12);
            }
            // Each shoot step captures and then waits 4 ticks before the next step.
            case 2 -> shoot(minecraft, "a_glimpse_edge", 4);
            case 3 -> {
                // 2 — the figure standing close.
                GazeDirector.stopAll();
                face(minecraft, 0.0F, 5.0F);
                // The figure stands 4 blocks to the -X side and 11 blocks along +Z from home, past
                // the row of cows.
                GazeFigure.show(home.m_82520_(-4.0, 0.0, 11.0));
                next(6);
            }
            case 4 -> shoot(minecraft, "b_figure_close", 4);
            case 5 -> {
                // 3 — the set behind the player before anything happens.
                GazeDirector.stopAll();
                face(minecraft, 180.0F, 10.0F);
                next(8);
            }
            case 6 -> shoot(minecraft, "c_behind_before", 4);
            // The furnace, chest, door and torch beats share one pattern: force the event while
            // facing yaw 0, away from the set, then turn to yaw 180 and capture it.
            case 7 -> {
                // 4 — the furnace lights while the player looks away.
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.force("furnace");
                next(10);
            }
            case 8 -> {
                face(minecraft, 180.0F, 10.0F);
                next(8);
            }
            case 9 -> shoot(minecraft, "d_furnace_lit", 4);
            case 10 -> {
                // 5 — the chest opens.
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.stopAll();
                GazeDirector.force("chest");
                next(10);
            }
            case 11 -> {
                face(minecraft, 180.0F, 10.0F);
                next(8);
            }
            case 12 -> shoot(minecraft, "e_chest_open", 4);
            case 13 -> {
                // 6 — the door is left ajar.
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.stopAll();
                GazeDirector.force("ajar");
                next(10);
            }
            case 14 -> {
                face(minecraft, 180.0F, 10.0F);
                next(8);
            }
            case 15 -> shoot(minecraft, "f_door_ajar", 4);
            case 16 -> {
                // 7 — the torches go out.
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.stopAll();
                GazeDirector.force("torches");
                // The torch beat waits 84 ticks before turning around, far longer than the other
                // beats.
                next(84);
            }
            case 17 -> {
                face(minecraft, 180.0F, 10.0F);
                next(6);
            }
            case 18 -> shoot(minecraft, "g_torches_out", 4);
            case 19 -> {
                // 8 — the animals stare.
                GazeDirector.stopAll();
                face(minecraft, 0.0F, 0.0F);
                GazeDirector.force("stare");
                next(45);
            }
            case 20 -> shoot(minecraft, "h_animals_staring", 4);
            // Any step past 20 ends the run.
            default -> leave(minecraft);
        }
    }

    /**
     * Sets yaw and pitch through the two setters and also copies them straight into four more
     * player fields; f_91074_ must be non-null, which step 0 checks before any later step calls
     * this.
     */
    private static void face(Minecraft minecraft, float yaw, float pitch) {
        minecraft.f_91074_.m_146922_(yaw);
        minecraft.f_91074_.m_146926_(pitch);
        minecraft.f_91074_.f_19859_ = yaw;
        minecraft.f_91074_.f_19860_ = pitch;
        minecraft.f_91074_.f_20886_ = yaw;
        minecraft.f_91074_.f_20885_ = yaw;
    }

    /**
     * Stores the delay and advances step; the next step runs on the wait-th tick after this call.
     */
    private static void next(int wait) {
        GazePreview.wait = wait;
        step++;
    }

    /**
     * Writes the frame from m_91385_ to out/name.png and closes the image either way; a failed
     * capture is only logged and the step still advances, so the run does not stall.
     */
    private static void shoot(Minecraft minecraft, String name, int delay) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            Path path = out.resolve(name + ".png");
            image.m_85066_(path);
            LOGGER.info("Watcher preview captured {}", name);
        } catch (Exception error) {
            LOGGER.error("Watcher preview capture failed: {}", name, error);
        }
        next(delay);
    }

    /**
     * Finds the server's player by the local player's UUID when the queued task runs; the work is
     * dropped if there is no integrated server, no local player, or no matching server player.
     */
    private static void server(Minecraft minecraft, Consumer<ServerPlayer> work) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                work.accept(player);
            }
        });
    }

    /**
     * step is set to -1 first, so ticks that arrive while leaving return at the gate; the timeout
     * path also ends here.
     */
    private static void leave(Minecraft minecraft) {
        step = -1;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        delete(minecraft);
        LOGGER.info("Watcher preview done: {}", out.toAbsolutePath());
        minecraft.m_91395_();
    }

    /**
     * Returns when m_78255_ reports no world of this name; a failure while deleting is only
     * logged.
     */
    private static void delete(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception error) {
            LOGGER.warn("Watcher preview could not delete {}", WORLD, error);
        }
    }
}
