/*
 * Runs an automated, client-driven walk through the training ground when an environment variable
 * names a screenshot directory. The first title-screen init queues creation of a fresh world.
 * After that, each end-phase client tick advances a static stage machine: next() bumps the stage
 * and sets a tick delay, and a global timeout caps the run. Server-side steps go through onServer,
 * which finds the player again by UUID on the server thread, so their effects show up only on
 * later ticks. Stage 15 or a timeout calls leave(), which jumps to stage 20 to delete the world
 * and finish.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.MyMod;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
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

import org.slf4j.Logger;

/**
 * End-to-end driver for the training ground. Activated by
 * {@code FW_TRAINING_FLOW_CHECK=<screenshot dir>}; off otherwise.
 *
 * <p>Creates a fresh world, enters the court, walks every step of a training
 * run, and writes PNGs plus entity-count logs: before the start, running,
 * after arrows, closing, the report, and re-entry near the dummy again. Every
 * few steps it records how many {@link TrainingDummyEntity dummies} the server
 * and client can see.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrainingFlowCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_TRAINING_FLOW_CHECK";
    /**
     * Save name for the check's world; deleteWorld removes it before creation and again after the
     * run, so every run starts from an empty save.
     */
    private static final String WORLD = "zz_fw_training_flow";

    /**
     * Stays null until the check is activated, and onClientTick returns while it is null, so it
     * also acts as the on switch.
     */
    private static Path out;
    /**
     * Set only after the environment variable is found, so later title-screen inits cannot start a
     * second world.
     */
    private static boolean started;
    /**
     * Stages 0 to 15 are the steps, 20 is cleanup and 21 is terminal; anything above 20 is ignored
     * by the tick handler.
     */
    private static int stage;
    /**
     * Decremented before it is tested, so next(40) runs the following stage exactly 40 ticks
     * later: 39 ticks leave it above zero, and the 40th reaches 0.
     */
    private static int wait;
    /**
     * Counts ticks since activation and is never reset; the limit of 20 * 300 = 6000 ticks is five
     * minutes at 20 ticks per second.
     */
    private static int timeout;

    private TrainingFlowCheck() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Reacts only to the title screen, and only once.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String envOut = System.getenv(ENV);
        if (envOut == null || envOut.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(envOut);
        Minecraft mc = Minecraft.m_91087_();
        // The deferred task deletes any leftover save and then creates the world with a fixed
        // seed, so the terrain around the court is the same on every run.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(
                        WORLD, GameType.SURVIVAL, false, Difficulty.NORMAL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20260930L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception e) {
                // On failure it makes the same final m_91395_ call as stage 20, so the client does
                // not wait at the title screen.
                LOGGER.error("TRAINING CHECK could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counts only end-phase ticks; once stage reaches 21, every later tick is ignored.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 20) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A paused single-player game stops its integrated server, so any pause screen is
        // dismissed each tick to keep server-side stages moving.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Cleanup (stage 20) is excluded from the timeout, so a slow save cannot trigger leave() a
        // second time.
        if (stage < 20 && ++timeout > 20 * 300) {
            LOGGER.error("TRAINING CHECK timed out at stage {}", stage);
            leave(mc);
            return;
        }
        if (--wait > 0) {
            return;
        }
        switch (stage) {
            case 0 -> {
                // Stage 0 calls no next() until the player, the server and a screen-free view all
                // exist, so it retries every tick while wait keeps going further below zero.
                if (mc.f_91074_ != null && mc.m_91092_() != null && mc.f_91080_ == null) {
                    onServer(mc, player -> LOGGER.info("TRAINING CHECK enter: {}",
                            EmberThroneEpilogueManager.previewEnter(player)));
                    next(200);
                }
                return;
            }
            case 1 -> {
                onServer(mc, player -> {
                    count("server before start", player);
                    TrainingDummyEntity dummy = nearest(player);
                    if (dummy != null) {
                        // Stand four blocks off the dummy, facing it.
                        Vec3 spot = dummy.m_20182_().m_82520_(0.0, 0.0, -4.0);
                        // Yaw 0 faces +Z, so from the -4 Z offset the player looks at the dummy,
                        // and pitch 10 tilts the view slightly down for the screenshots.
                        player.m_8999_(player.m_284548_(), spot.f_82479_, spot.f_82480_, spot.f_82481_,
                                0.0F, 10.0F);
                    }
                });
                next(40);
            }
            case 2 -> {
                countClient("client before start", mc);
                capture(mc, "a_before");
                // The start request is queued on the server, so the 90-tick wait gives the run
                // time to begin before stage 3 counts and captures.
                onServer(mc, player -> TrainingGroundManager.start(player, -1, TrainingConfig.DEFAULT));
                next(90);
            }
            case 3 -> {
                // The server count runs later on the server thread, while the client count and
                // capture run at once on this tick.
                onServer(mc, player -> count("server after start", player));
                countClient("client after start", mc);
                capture(mc, "b_running");
                onServer(mc, player -> {
                    // Fire real arrows from the player's eyes at the dummy.
                    TrainingDummyEntity dummy = nearest(player);
                    if (dummy == null) {
                        return;
                    }
                    // For i = 0, 1, 2 the targets are 1.2, 1.4 and 1.6 above the dummy's position,
                    // and each direction vector runs from the arrow's spawn point to its target.
                    for (int i = 0; i < 3; i++) {
                        Arrow arrow = new Arrow(player.m_9236_(), player);
                        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
                        Vec3 to = dummy.m_20182_().m_82520_(0.0, 1.2 + i * 0.2, 0.0)
                                .m_82546_(arrow.m_20182_());
                        arrow.m_6686_(to.f_82479_, to.f_82480_, to.f_82481_, 2.5F, 0.0F);
                        arrow.m_36781_(4.0);
                        player.m_9236_().m_7967_(arrow);
                    }
                });
                next(40);
            }
            case 4 -> {
                onServer(mc, player -> {
                    TrainingDummyEntity dummy = nearest(player);
                    // NaN is logged when no dummy is found, so a missing dummy cannot be mistaken
                    // for zero recorded damage.
                    LOGGER.info("TRAINING CHECK after arrows: running={} recorded={}",
                            dummy != null && TrainingGroundManager.isRunning(dummy),
                            dummy == null ? Float.NaN : TrainingGroundManager.recordedDamage(dummy));
                    count("server after arrows", player);
                });
                countClient("client after arrows", mc);
                capture(mc, "c_after_arrows");
                next(40);
            }
            case 5 -> {
                onServer(mc, player -> {
                    TrainingDummyEntity dummy = nearest(player);
                    // The damage is read before the obliteration so that stage 6's log can be
                    // compared with it.
                    float before = TrainingGroundManager.recordedDamage(dummy);
                    CelestialDownfallHandler.executeObliteration(player, dummy,
                            new ItemStack(MyMod.CELESTIA_DOWNFALL.get()));
                    LOGGER.info("TRAINING CHECK obliteration fired at {} (recorded before {})",
                            dummy.m_20148_(), before);
                });
                next(40);
            }
            case 6 -> {
                onServer(mc, player -> {
                    TrainingDummyEntity dummy = nearest(player);
                    LOGGER.info("TRAINING CHECK after obliteration: recorded={}",
                            TrainingGroundManager.recordedDamage(dummy));
                    // Throw Golden Rush at the dummy.
                    ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
                    // The spear replaces whatever the player held, and the player is turned toward
                    // a point 1.2 above the dummy before the item's m_7203_ is called directly
                    // with the main hand.
                    player.m_21008_(InteractionHand.MAIN_HAND, spear);
                    player.m_7618_(EntityAnchorArgument.Anchor.EYES,
                            dummy.m_20182_().m_82520_(0.0, 1.2, 0.0));
                    InteractionResultHolder<ItemStack> cast = spear.m_41720_().m_7203_(player.m_9236_(),
                            player, InteractionHand.MAIN_HAND);
                    LOGGER.info("TRAINING CHECK spear thrown: {}", cast.m_19089_());
                });
                next(30);
            }
            case 7 -> {
                onServer(mc, player -> {
                    // Reads back the main-hand item thrown in stage 6 and logs its signpost_target
                    // entry ("no tag" or "none" when absent) and its cooldown, then invokes it
                    // again and logs recorded damage before and after, plus the cooldown.
                    ItemStack rush = player.m_21205_();
                    CompoundTag tag = rush.m_41783_();
                    LOGGER.info("TRAINING CHECK signpost: {} cooldown={}",
                            tag == null ? "no tag" : tag.m_128403_("mymod:signpost_target")
                                    ? tag.m_128342_("mymod:signpost_target") : "none",
                            player.m_36335_().m_41519_(rush.m_41720_()));
                    float recorded = TrainingGroundManager.recordedDamage(nearest(player));
                    InteractionResultHolder<ItemStack> dash = rush.m_41720_().m_7203_(player.m_9236_(),
                            player, InteractionHand.MAIN_HAND);
                    LOGGER.info("TRAINING CHECK pursuit: {} recorded {} -> {} cooldown={}",
                            dash.m_19089_(), recorded,
                            TrainingGroundManager.recordedDamage(nearest(player)),
                            player.m_36335_().m_41519_(rush.m_41720_()));
                });
                next(20);
            }
            case 8 -> {
                onServer(mc, player -> {
                    TrainingDummyEntity dummy = nearest(player);
                    // The ownerStop result is logged as returned; the short 8-tick delay lets the
                    // closing screenshot in stage 9 catch the run as it shuts down.
                    LOGGER.info("TRAINING CHECK owner stop: {}",
                            TrainingGroundManager.ownerStop(player, dummy));
                });
                next(8);
            }
            case 9 -> {
                capture(mc, "e_closing");
                next(30);
            }
            case 10 -> {
                // Logs which screen, if any, is open after the stop; after the report capture it
                // is cleared so later stages run with no screen.
                LOGGER.info("TRAINING CHECK screen after close: {}",
                        mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName());
                capture(mc, "f_report");
                mc.m_91152_(null);
                next(10);
            }
            case 11 -> {
                // Leaves the court, then waits 100 ticks before re-entering in stage 12.
                onServer(mc, player -> LOGGER.info("TRAINING CHECK left court: {}",
                        EmberThroneEpilogueManager.leave(player)));
                next(100);
            }
            case 12 -> {
                onServer(mc, player -> LOGGER.info("TRAINING CHECK re-enter: {}",
                        EmberThroneEpilogueManager.previewEnter(player)));
                next(200);
            }
            case 13 -> {
                onServer(mc, player -> {
                    count("server after re-enter", player);
                    TrainingDummyEntity dummy = nearest(player);
                    if (dummy != null) {
                        // Places the player exactly as in stage 1, so the re-entry screenshot is
                        // comparable with the first ones.
                        Vec3 spot = dummy.m_20182_().m_82520_(0.0, 0.0, -4.0);
                        player.m_8999_(player.m_284548_(), spot.f_82479_, spot.f_82480_, spot.f_82481_,
                                0.0F, 10.0F);
                    }
                });
                next(60);
            }
            case 14 -> {
                onServer(mc, player -> count("server near dummy after re-enter", player));
                countClient("client after re-enter", mc);
                capture(mc, "d_reenter");
                next(20);
            }
            // leave() sets stage 20, so stages 16 to 19 are never reached.
            case 15 -> leave(mc);
            case 20 -> {
                // The stage is moved past 20 first so that later ticks return at the guard; this
                // runs 40 ticks after leave() started leaving the level.
                stage = 21;
                deleteWorld(mc);
                LOGGER.info("TRAINING CHECK done");
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(int delay) {
        stage++;
        wait = delay;
    }

    /** The dummy a run is on, else the nearest one — both count as "the dummy". */
    private static TrainingDummyEntity nearest(ServerPlayer player) {
        // Searches a box reaching 200 blocks from the player's block on every axis and returns the
        // first running dummy in list order; otherwise it returns the one with the smallest
        // m_20280_ distance, or null if none was found.
        List<TrainingDummyEntity> all = player.m_284548_().m_45976_(
                TrainingDummyEntity.class, new AABB(player.m_20183_()).m_82400_(200.0));
        TrainingDummyEntity best = null;
        for (TrainingDummyEntity dummy : all) {
            if (TrainingGroundManager.isRunning(dummy)) {
                return dummy;
            }
            if (best == null || dummy.m_20280_(player) < best.m_20280_(player)) {
                best = dummy;
            }
        }
        return best;
    }

    /** Every dummy the server can see, with identity and liveness. */
    private static void count(String label, ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Uses the same 200-block box as nearest(), so the logged count covers exactly the dummies
        // nearest() can choose from.
        List<TrainingDummyEntity> all = level.m_45976_(
                TrainingDummyEntity.class, new AABB(player.m_20183_()).m_82400_(200.0));
        StringBuilder detail = new StringBuilder();
        for (TrainingDummyEntity dummy : all) {
            // Only the first 8 characters of each UUID are logged, enough to tell dummies apart
            // across stages; the removed flag shows dummies that are still listed but gone.
            detail.append(String.format(" [id=%d uuid=%s pos=%.2f,%.2f,%.2f running=%s removed=%s]",
                    dummy.m_19879_(), dummy.m_20148_().toString().substring(0, 8),
                    dummy.m_20185_(), dummy.m_20186_(), dummy.m_20189_(),
                    TrainingGroundManager.isRunning(dummy), dummy.m_213877_()));
        }
        LOGGER.info("TRAINING CHECK {}: {} dummies in {}{}", label, all.size(),
                level.m_46472_().m_135782_(), detail);
    }

    /** Every dummy the client renders. */
    private static void countClient(String label, Minecraft mc) {
        // Without a client level, nothing is logged for this label.
        if (mc.f_91073_ == null) {
            return;
        }
        StringBuilder detail = new StringBuilder();
        int count = 0;
        // Scans every entity the client level holds, not only those near the player, and logs the
        // client-side active flag instead of server state.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof TrainingDummyEntity dummy) {
                count++;
                detail.append(String.format(" [id=%d pos=%.2f,%.2f,%.2f active=%s]",
                        dummy.m_19879_(), dummy.m_20185_(), dummy.m_20186_(), dummy.m_20189_(),
                        dummy.trainingActive()));
            }
        }
        LOGGER.info("TRAINING CHECK {}: {} dummies{}", label, count, detail);
    }

    private static void capture(Minecraft mc, String name) {
        // The image is closed by try-with-resources; a failed capture is logged and the flow
        // continues to the next stage.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            LOGGER.error("TRAINING CHECK capture failed: {}", name, e);
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> work) {
        IntegratedServer server = mc.m_91092_();
        // With no server or local player the work is silently dropped, so callers cannot rely on
        // it having run.
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        // The UUID is read on the client thread, and the player is looked up on the server thread,
        // where it may already be gone; in that case nothing happens.
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                work.accept(player);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // Cleanup waits 40 ticks; if a level is loaded, m_7462_ is called on it and the
        // saving-level message screen is shown in the meantime.
        stage = 20;
        wait = 40;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource storage = mc.m_91392_();
        // Returns at once when storage does not report the save, so it is harmless on the very
        // first run.
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        // The storage access is closed by try-with-resources, and a failed delete only logs a
        // warning, so neither setup nor cleanup is aborted by it.
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("TRAINING CHECK could not delete {}", WORLD, e);
        }
    }
}
