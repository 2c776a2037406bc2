/*
 * Runs an unattended screenshot session when the FW_SOLDIER_PREVIEW environment variable names an
 * output folder. On the first TitleScreen it wipes and re-creates a creative world with a fixed
 * seed. After that, onClientTick drives a state machine through shared static counters. Stage 0
 * prepares the server side, stage 1 waits and builds an ArmorStand camera, and stage 2 plays each
 * Take: it places the camera every tick, advances SoldierStage and saves PNGs. Stage 3 waits out
 * leave(), deletes the world and ends the session. Server work is always queued through onServer,
 * which looks the player up again on the server thread.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.SoldierStage;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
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

/** Captures frames of staged soldier scenes into PNGs. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SoldierPreview
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Its value is the output directory; if it is unset or blank, onScreenInit returns before
     * setting any state, so the whole preview stays off.
     */
    private static final String ENV = "FW_SOLDIER_PREVIEW";
    /**
     * The same name is deleted before the world is created and again at the end, so each run
     * starts from a fresh world.
     */
    private static final String WORLD = "zz_fw_soldier_preview";
    /**
     * The camera is registered in the client level under this single fixed id.
     */
    private static final int CAMERA_ID = -535354;

    /**
     * This stays null until a session starts, and onClientTick does nothing while it is null.
     */
    private static Path out;
    /**
     * Set on the first TitleScreen init, so a TitleScreen shown again after the session does not
     * start a second run.
     */
    private static boolean started;
    private static List<Take> takes;

    /**
     * eye and look are offsets from field. length is the last tick index, inclusive, and every is
     * the capture interval: falls_sink (290, 10) saves ticks 0, 10, …, 290, which is 30 images.
     */
    private record Take(String name, Vec3 eye, Vec3 look, int length, int every) {}

    /**
     * Starts at -1 so the first nextTake call moves it to 0.
     */
    private static int index = -1;
    /**
     * 0 sets up, 1 settles, 2 shoots takes, 3 waits before quitting, and 4 means done.
     */
    private static int stage;
    private static int tick;
    /**
     * A single countdown shared by the stage 1 settle, the per-take settle and the stage 3
     * shutdown delay.
     */
    private static int wait;
    /**
     * Never reset, so 9,600 ticks bounds stages 0 to 2 together, not each take.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * The scene origin: x and z are 8.5, and y is the client player's height when stage 0 runs.
     */
    private static Vec3 field;

    private SoldierPreview()
    {
    }

    private static List<Take> takes()
    {
        Vec3 up = new Vec3(0, 1, 0);
        List<Take> all = new ArrayList<>(List.of(
            new Take("duel_sword_side", new Vec3(5.2, 1.5, 0.0), up, 90, 1),
            new Take("duel_sword_front", new Vec3(1.6, 1.7, -3.6), up, 90, 2),
            new Take("duel_shield_side", new Vec3(5.2, 1.5, 0.0), up, 90, 1),
            new Take("duel_shield_front", new Vec3(-1.8, 1.7, -3.6), up, 90, 2),

            new Take("falls_front", new Vec3(-5.5, 1.7, -2.5), new Vec3(0, 0.5, 0.8), 60, 1),
            new Take("falls_high", new Vec3(1.5, 6.5, -5.5), new Vec3(0, 0, 0), 60, 2),
            new Take("falls_sink", new Vec3(0, 2.4, -7.5), new Vec3(0, 0.6, 0), 290, 10),

            new Take("march_front", new Vec3(0.5, 1.6, -7.0), new Vec3(0.5, 1.0, 4.0), 150, 3),

            new Take("rider_side", new Vec3(-4.2, 1.8, -1.2), new Vec3(0.8, 1.3, 0), 110, 1),
            new Take("charge_side", new Vec3(-10.0, 2.2, 1.0), new Vec3(0, 1.0, 2.0), 200, 1),
            new Take("charge_front", new Vec3(0.0, 2.6, 13.0), new Vec3(0, 1.0, 0), 200, 2),
            new Take("meeting_low", new Vec3(-6.5, 2.4, -6.5), new Vec3(0, 0.8, 0.5), 300, 2),
            new Take("meeting_high", new Vec3(6.0, 7.0, -9.0), new Vec3(0, 0.5, 0), 400, 4)));
        // Comma-separated substrings keep only takes whose name contains one of them; "duel,march"
        // keeps the four duel takes and march_front. Parts are not trimmed, and if nothing
        // matches, the list is empty and nextTake leaves at once.
        String only = System.getenv("FW_SOLDIER_PREVIEW_ONLY");
        if (only != null && !only.isBlank())
        {
            List<String> names = List.of(only.split(","));
            all.removeIf(take -> names.stream().noneMatch(take.name::contains));
        }
        return all;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event)
    {
        if (started || !(event.getScreen() instanceof TitleScreen))
        {
            return;
        }
        String preview = System.getenv(ENV);
        if (preview == null || preview.isBlank())
        {
            return;
        }
        // Set before the world is built, so a failure below still counts as the one run.
        started = true;
        out = Path.of(preview);
        takes = takes();
        Minecraft minecraft = Minecraft.m_91087_();
        // The world setup runs inside the Runnable handed to m_6937_. Any exception is logged, and
        // m_91395_ is called just as at the normal end.
        minecraft.m_6937_(() -> {
            try
            {
                Files.createDirectories(out);
                // Clears any world left over from an earlier run before creating one under the
                // same name.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                    false, Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(20261112L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            }
            catch (Exception e)
            {
                LOGGER.error("Soldier preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Runs once per tick, at END, and only while a session is active.
        if (event.phase != TickEvent.Phase.END || out == null)
        {
            return;
        }
        if (stage > 3)
        {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A PauseScreen is cleared every tick so the state machine keeps advancing.
        if (minecraft.f_91080_ instanceof PauseScreen)
        {
            minecraft.m_91152_(null);
        }
        // Stages 3 and 4 are excluded, so the shutdown delay itself cannot time out.
        if (stage < 3 && ++timeout > 9_600)
        {
            LOGGER.error("Soldier preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage)
        {
            case 0:
                // Waits until the client player and the integrated server both exist and no screen
                // is open.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                    || minecraft.f_91080_ != null)
                {
                    return;
                }
                // Read from the client player before the server task below moves it.
                field = new Vec3(8.5, minecraft.f_91074_.m_20186_(), 8.5);
                // In one server task: sets the time to 6,000, turns off three game rules, runs
                // m_146870_ on every Slime within the player's box grown by 160, switches to
                // spectator, and calls m_8999_ with a point 30 above the player at x 8.5, z -30.5.
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    for (Slime slime : level.m_45976_(Slime.class,
                        player.m_20191_().m_82400_(160.0D)))
                    {
                        slime.m_146870_();
                    }
                    player.m_143403_(GameType.SPECTATOR);
                    player.m_8999_(level, 8.5, player.m_20186_() + 30.0, -30.5, 0, 0);
                });
                stage = 1;
                // Gives the queued server task 60 ticks before the camera is built.
                wait = 60;
                break;
            case 1:
                if (--wait > 0)
                {
                    return;
                }
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The camera exists only in the client level; the server never sees it.
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                nextTake(minecraft);
                break;
            case 2:
                Take take = takes.get(index);
                // The camera is placed on every tick, including the 30 settle ticks after
                // SoldierStage.set, before any frame counts.
                frame(minecraft, take);
                if (wait > 0)
                {
                    --wait;
                    return;
                }
                // Copied into a local because the lambda runs later on the server thread, after
                // tick has moved on.
                int frame = tick;
                onServer(minecraft, player -> SoldierStage.tick(player.m_284548_(), frame));
                if (tick % take.every == 0)
                {
                    // For example, march_front at tick 6 is saved as march_front_006.png.
                    capture(minecraft, String.format("%s_%03d", take.name, tick));
                }
                // Because the check uses ++tick > length, ticks 0 through length all run before
                // the census line is logged and the next take begins.
                if (++tick > take.length)
                {
                    LOGGER.info("SOLDIER PREVIEW {} ended: {}; {} fps; {}",
                        take.name, SoldierStage.census(), minecraft.m_260875_(),
                        SoldierMotion.cost());
                    nextTake(minecraft);
                }
                break;
            case 3:
                if (--wait > 0)
                {
                    return;
                }
                // Set before the world is deleted, so later ticks return early at the stage > 3
                // check.
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Soldier preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
                break;
            default:
                break;
        }
    }

    private static void nextTake(Minecraft minecraft)
    {
        // Running past the last take, or starting with an empty list, switches to shutdown.
        if (++index >= takes.size())
        {
            leave(minecraft);
            return;
        }
        Take take = takes.get(index);
        tick = 0;
        // The scene gets 30 ticks to settle after SoldierStage.set before tick 0 is stepped or
        // captured.
        wait = 30;
        onServer(minecraft, player -> SoldierStage.set(player.m_284548_(), field, take.name));
    }

    private static void frame(Minecraft minecraft, Take take)
    {
        if (minecraft.f_91074_ == null)
        {
            return;
        }
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.m_91300_().m_94919_();
        minecraft.f_91065_.m_93076_().m_93795_(false);
        minecraft.f_91066_.f_92062_ = true;
        // The camera yaw and pitch are worked out from these two points. For duel_sword_side, the
        // direction is (-5.2, -0.5, 0), so yaw = atan2(5.2, 0) = 90° and pitch = -atan2(-0.5, 5.2)
        // ≈ 5.5°.
        Vec3 eye = field.m_82549_(take.eye);
        Vec3 look = field.m_82549_(take.look).m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
            Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The y value passed in is lowered by camera.m_20192_() rather than being eye.y directly.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Copies the current position and rotation into the entity's other position and rotation
        // fields, so all of them hold the same pose for this tick.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The camera entity is reassigned only when it differs; leave() hands the view back to the
        // player.
        if (minecraft.m_91288_() != camera)
        {
            minecraft.m_91118_(camera);
        }
    }

    private static void capture(Minecraft minecraft, String name)
    {
        // try-with-resources closes the image. A failed capture is only logged, and the take keeps
        // running.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_()))
        {
            image.m_85066_(out.resolve(name + ".png"));
        }
        catch (Exception e)
        {
            LOGGER.error("Soldier preview capture failed: {}", name, e);
        }
    }

    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action)
    {
        IntegratedServer server = minecraft.m_91092_();
        // With no server or client player, the action is dropped silently.
        if (server == null || minecraft.f_91074_ == null)
        {
            return;
        }
        // The player is looked up by UUID on the server thread, and the action is skipped if that
        // player is gone by then.
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null)
            {
                action.accept(player);
            }
        });
    }

    /**
     * Used both at normal completion and on timeout: it starts a 40-tick wait in stage 3 and
     * restores the view and the f_92062_ option.
     */
    private static void leave(Minecraft minecraft)
    {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null)
        {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft minecraft)
    {
        LevelStorageSource source = minecraft.m_91392_();
        // Does nothing when the world does not exist. A failed delete only logs a warning, and the
        // try block closes the access.
        if (!source.m_78255_(WORLD))
        {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD))
        {
            access.m_78311_();
        }
        catch (Exception e)
        {
            LOGGER.warn("Soldier preview could not delete {}", WORLD, e);
        }
    }
}
