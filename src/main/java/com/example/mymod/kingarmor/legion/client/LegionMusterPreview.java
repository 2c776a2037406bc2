/*
 * Runs a scripted capture sequence on the client, driven from two event handlers. The first
 * title-screen init, when the environment variable names a directory, creates a fresh world. The
 * client tick handler then moves through stages: 0 prepares the world on the server, 1 adds a
 * hidden camera stand, 2 plays the step list, 3 saves and quits, and 4 is idle. For each step,
 * next() starts its actions, frame() re-aims the view every tick while its delay counts down, and
 * capture() writes its screenshot when the delay ends. All state is static and set up once per
 * client session.
 */
package com.example.mymod.kingarmor.legion.client;

import com.example.mymod.kingarmor.legion.LegionMuster;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Opt-in scripted preview run; disabled unless `FW_LEGION_PREVIEW`
* points to an output directory. It creates its own throwaway world. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LegionMusterPreview {
    /**
     * WORLD is the save folder name used both when the world is created and when it is deleted, so
     * a leftover world from an earlier run is removed before a new one is made.
     */
    private static final String ENV = "FW_LEGION_PREVIEW", WORLD = "zz_fw_legion_preview";
    private static final int CAMERA_ID = -575_762;
    /**
     * While out is null the tick handler does nothing, so the whole preview stays inert unless
     * onScreenInit sets it.
     */
    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * index starts at -1 so the first next() moves to step 0. wait counts down the ticks of the
     * current step or stage. timeout counts ticks spent in stages 0 to 2.
     */
    private static int index = -1, wait, stage, timeout;
    private static ArmorStand camera;
    /**
     * Ticks left during which the tick handler moves the player PACE blocks along +z each tick; 20
     * ticks move the player 4.3 blocks.
     */
    private static int walking;
    private static final double PACE = 0.215;
    /**
     * Holds the bars made by bars() so that later steps can lower their progress and then release
     * them.
     */
    private static final List<ServerBossEvent> BARS = new ArrayList<>();

    /**
     * camera and target are offsets added to the player's position each tick, and a null camera
     * means the player's own view. server runs on the server thread when the step starts, and
     * client runs at once. delay is the number of ticks before shot is captured.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
            @Nullable Consumer<ServerPlayer> server, int delay, @Nullable Runnable client) {
        Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                @Nullable Consumer<ServerPlayer> server, int delay) {
            this(shot, camera, target, server, delay, null);
        }
    }

    /**
     * Shots are taken delay ticks after their step starts. If the JINJUN spawn starts at tick T,
     * rise_a is captured at T+2, then b at T+4, c at T+7, d at T+10, e at T+14 and f at T+20.
     */
    private static List<Step> steps() {
        var pos = new Vec3(0.0, 0.8, 3.0);
        var near = new Vec3(-3.5, 3.2, -3.0);
        var low = new Vec3(-2.5, 1.2, 0.5);
        var high = new Vec3(0.0, 7.0, -2.0);
        var list = new ArrayList<Step>();
        // Each group first sets the level time through the server and holds it for 30 ticks before
        // anything is spawned.
        list.add(new Step(null, near, pos, p -> p.m_284548_().m_8615_(13_000L), 30));
        list.add(new Step(null, near, pos, legion(LegionType.JINJUN), 1));
        list.add(new Step("01_rise_a", near, pos, null, 1));
        list.add(new Step("01_rise_b", near, pos, null, 2));
        list.add(new Step("01_rise_c", near, pos, null, 3));
        list.add(new Step("01_rise_d", near, pos, null, 3));
        list.add(new Step("01_rise_e", near, pos, null, 4));
        list.add(new Step("01_rise_f", near, pos, null, 6));
        list.add(new Step("01_rise_low", low, new Vec3(0.0, 1.0, 3.0), null, 1));
        list.add(new Step("01_rise_high", high, new Vec3(0.0, 0.0, 3.0), null, 1));
        // The fade step runs before the dismiss shots, so those frames show the effect that fade()
        // triggers over increasing delays.
        list.add(new Step(null, near, pos, fade(), 1));
        list.add(new Step("03_dismiss_a", near, pos, null, 1));
        list.add(new Step("03_dismiss_b", near, pos, null, 3));
        list.add(new Step("03_dismiss_c", near, pos, null, 5));
        list.add(new Step("03_dismiss_d", near, pos, null, 8));
        list.add(new Step("03_dismiss_ash", near, pos, null, 10));

        list.add(new Step(null, near, pos, p -> p.m_284548_().m_8615_(18_000L), 30));
        list.add(new Step(null, near, pos, legion(LegionType.YUESHEN), 1));
        list.add(new Step("04_night_rise_a", near, pos, null, 4));
        list.add(new Step("04_night_rise_b", near, pos, null, 6));
        list.add(new Step("04_night_ranks", near, pos, null, 14));
        list.add(new Step(null, near, pos, fade(), 1));
        list.add(new Step("04_night_dismiss_a", near, pos, null, 2));
        list.add(new Step("04_night_dismiss_b", near, pos, null, 4));
        list.add(new Step(null, near, pos, null, 30));

        list.add(new Step(null, near, pos, legion(LegionType.HUGUAN), 1));
        list.add(new Step("05_fox_rise", near, pos, null, 5));
        list.add(new Step(null, near, pos, fade(), 30));
        // Bar steps have no camera, so frame switches back to the player's view and clears the
        // option flag it sets for camera shots; the bars can then appear in the screenshots.
        list.add(new Step(null, null, null, bars(), 10));
        list.add(new Step("06_bars", null, null, null, 4));
        list.add(new Step(null, null, null, hurtBars(), 3));
        list.add(new Step("06_bars_hit", null, null, null, 2));
        list.add(new Step(null, null, null, clearBars(), 4));

        // Client steps open a screen directly and wait 2 ticks. The following step then waits 10
        // more ticks before its screenshot. The last step passes null to close the screen.
        list.add(new Step(null, null, null, null, 2, () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new com.example.mymod.kingarmor.standard.client.ArmyStandardScreen(
                        false, "yueshen",
                        com.example.mymod.kingarmor.standard.ArmyStandardSummonMode.LEGION, "escort", 0))));
        list.add(new Step("07_council", null, null, null, 10));
        list.add(new Step(null, null, null, null, 2, () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new com.example.mymod.kingarmor.standard.client.ArmyStandardScreen(
                        false, "huguan",
                        com.example.mymod.kingarmor.standard.ArmyStandardSummonMode.CHAMPION, "hold", 240))));
        list.add(new Step("07_council_cooldown", null, null, null, 10));
        list.add(new Step(null, null, null, null, 2, () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new com.example.mymod.kingarmor.standard.client.ArmyStandardScreen(
                        true, "jinjun",
                        com.example.mymod.kingarmor.standard.ArmyStandardSummonMode.LEGION, "escort", 0))));
        list.add(new Step("07_council_active", null, null, null, 10));
        list.add(new Step(null, null, null, null, 2,
                () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(null)));
        return list;
    }

    private static Consumer<ServerPlayer> walk(int ticks) { return p -> LegionMusterPreview.walking = ticks; }

    /**
     * Spawns a squad of the given type for the player through the test spawn request.
     */
    private static Consumer<ServerPlayer> legion(LegionType type) {
        return p -> LegionSpawner.spawn(LegionSpawnRequest.test(p, type,
                LegionSpawnRequest.SpawnMode.SQUAD));
    }

    /**
     * Collects skeletons in the player's bounding box grown by 32 blocks, and returns early if
     * there are none. The type is read from the first one found, and the whole list is faded under
     * that type before every entity is removed.
     */
    private static Consumer<ServerPlayer> fade() {
        return p -> {
            var found = p.m_284548_().m_45976_(Skeleton.class,
                    p.m_20191_().m_82400_(32.0));
            if (found.isEmpty()) return;
            var type = LegionMuster.typeOf(found.get(0));
            LegionMuster.fade(p.m_284548_(), type, found);
            found.forEach(net.minecraft.world.entity.Entity::m_146870_);
        };
    }

    /**
     * Creates three yellow bars at fixed progress values of 1, 0.62 and 0.27, shows them to the
     * player, and stores them in BARS. A second call would add three more.
     */
    private static Consumer<ServerPlayer> bars() {
        return p -> {
            String[] ids = { "jinjun", "yueshen", "huguan" };
            float[] health = { 1f, 0.62f, 0.27f };
            for (int i = 0; i < 3; i++) {
                var bar = new ServerBossEvent(Component.m_237115_(
                        "entity.fantasyweapons.legion_commander." + ids[i]),
                        BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
                bar.m_142711_(health[i]);
                bar.m_6543_(p);
                BARS.add(bar);
            }
        };
    }
    private static Consumer<ServerPlayer> hurtBars() {
        // Lowers each bar by 0.20, clamped at zero: 1 becomes 0.8, 0.62 becomes 0.42, and 0.27
        // becomes 0.07.
        return p -> BARS.forEach(bar -> bar.m_142711_(Math.max(0f, bar.m_142717_() - 0.20f)));
    }
    private static Consumer<ServerPlayer> clearBars() {
        return p -> {
            // Every bar is released before the list is emptied, so a later bars() starts from
            // nothing.
            BARS.forEach(ServerBossEvent::m_7706_);
            BARS.clear();
        };
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started never resets, so returning to the title screen after a run does not start
        // another.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // The world setup is queued on the client's task queue rather than run inside the screen
        // event. The fixed seed keeps the terrain the same on every run. Any failure ends the
        // client with the same call that stage 3 uses.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                var settings = new LevelSettings(WORLD, GameType.SURVIVAL, false, Difficulty.NORMAL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                var options = new WorldOptions(20_261_121L, false, false);
                mc.m_231466_().m_233157_(WORLD, settings, options,
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception e) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, and nothing runs once stage passes 3.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        var mc = net.minecraft.client.Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // An open pause screen is closed every tick so the scripted run keeps advancing.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // After 4,800 ticks in stages 0 to 2 (four minutes at 20 ticks per second), the run is
        // abandoned through leave. Stage 3 is not counted, so its shutdown countdown always
        // finishes.
        if (stage < 3 && ++timeout > 4_800) {
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and the integrated server exist and no screen is open,
                // which means the world has finished loading.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, p -> {
                    var level = p.m_284548_();
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    // Moves the player to x 8.5, z 8.5 at their current height, the centre of a
                    // block, then puts the army standard in slot 0.
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0f, 0f);
                    p.m_150109_().m_6836_(0,
                            new ItemStack(com.example.mymod.MyMod.ARMY_STANDARD.get()));
                });
                stage = 1;
                // Holds for 60 ticks after setup before the camera is created.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The stand exists only in the client level, added under CAMERA_ID, and is set up
                // with two boolean setters before use.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                if (walking > 0 && mc.f_91074_ != null) {
                    walking--;
                    mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                            mc.f_91074_.m_20189_() + PACE);
                }
                // frame runs every tick of a step, so the camera keeps following the player's
                // current position.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                // The shot belongs to the step whose delay just ended. It is captured before
                // next() starts the following step's actions, so the frame shows the state from
                // before those actions.
                Step done = steps.get(index);
                if (done.shot != null) capture(mc, done.shot);
                next(mc);
            }
            case 3 -> {
                // Waits the 40 ticks that leave set, then moves to stage 4 so this handler stops,
                // deletes the preview world and ends the client.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Past the last step, control goes to leave. Server actions are only queued, while client
     * actions run at once. A delay of 0 is raised to 1, so every step takes at least one tick.
     */
    private static void next(net.minecraft.client.Minecraft mc) {
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) onServer(mc, step.server);
        if (step.client != null) step.client.run();
        wait = Math.max(1, step.delay);
    }

    /**
     * Pins the player's rotation, including its previous-tick values, to yaw 0 and pitch 20 so it
     * does not drift between frames. Yaw and pitch are then taken from the vector from camera to
     * target. For near (-3.5, 3.2, -3) aimed at pos (0, 0.8, 3), the look vector is (3.5, -2.4,
     * 6), which gives a yaw of about -30.3 and a pitch of about 19.1 degrees.
     */
    private static void frame(net.minecraft.client.Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        mc.f_91074_.m_146922_(0f);
        mc.f_91074_.m_146926_(20f);
        mc.f_91074_.f_19859_ = 0f; mc.f_91074_.f_19860_ = 20f;
        mc.f_91074_.m_5616_(0f); mc.f_91074_.f_20886_ = 0f;
        mc.f_91074_.f_20883_ = 0f; mc.f_91074_.f_20884_ = 0f;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }
        mc.f_91066_.f_92062_ = true;
        Vec3 target = mc.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 position = mc.f_91074_.m_20182_().m_82549_(step.camera), look = target.m_82546_(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The y value is lowered by a value read from the stand before it is placed.
        camera.m_7678_(position.f_82479_, position.f_82480_ - camera.m_20192_(), position.f_82481_,
                yaw, pitch);
        // The fresh position and angles are copied into the stand's other position and rotation
        // fields, so the frame shows no blending from an earlier spot.
        camera.f_19854_ = camera.m_20185_(); camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_(); camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_(); camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw; camera.f_19860_ = pitch; camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
    }

    /**
     * Reads the main render target and writes it to out as name.png. A failure skips that frame
     * without stopping the run.
     */
    private static void capture(net.minecraft.client.Minecraft mc, String name) {
        try (var image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The ServerPlayer is looked up by UUID on the server thread when the task runs. If the server
     * or the player is missing, the action is dropped.
     */
    private static void onServer(net.minecraft.client.Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Called both at the end of the steps and on timeout. It starts the 40-tick stage 3, returns
     * the view to the player, and if a level is loaded, leaves it behind a saving screen.
     */
    private static void leave(net.minecraft.client.Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /** Removes only this throwaway preview directory through Minecraft's world manager. */
    private static void deleteWorld(net.minecraft.client.Minecraft mc) {
        // Does nothing if no world with this name exists. The session is closed by
        // try-with-resources, and any failure while deleting is ignored.
        var source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (var session = source.m_78260_(WORLD)) {
            session.m_78311_();
        } catch (Exception ignored) {
        }
    }

    private LegionMusterPreview() { }
}
