/*
 * Runs a scripted screenshot session on the client: the first title-screen init with the
 * environment variable set deletes any old preview world and creates a new one, then a client-tick
 * state machine drives the rest. Stage 0 queues kit and time setup on the integrated server, stage
 * 1 waits and spawns a client-only armor stand, stage 2 walks the Step list, and stage 3 waits
 * before deleting the world and exiting. The handlers share static state (out, stage, index, wait,
 * timeout, walking, camera), and nothing ticks until onScreenInit has set out.
 */
package com.example.mymod.armor.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.StarlightDodgePacket;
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
import net.minecraft.core.Registry;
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
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tool that takes screenshots of the star-pattern wing aura in many poses,
 * by day and by night, in a throwaway preview world.
 *
 * Night is produced by setting the world time of the preview world, whose
 * daylight cycle is frozen.
 *
 * Entirely inert unless the FW_STARLIGHT_PREVIEW env var is set (a folder to
 * write PNGs into).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StarlightAuraPreview {

    /**
     * Read once per title-screen init. Null or blank leaves out null, so onClientTick returns at
     * once and the tool stays idle.
     */
    private static final String ENV = "FW_STARLIGHT_PREVIEW";
    /**
     * Save-folder name used both when creating the world and by deleteWorld before and after a
     * run.
     */
    private static final String WORLD = "zz_fw_starlight_preview";
    private static final int CAMERA_ID = -575_760;

    /**
     * A null shot means no capture, and a null camera means the view goes back to the player. The
     * server action runs once when the step becomes current. The delay counts ticks before the
     * shot, with next() raising it to at least 1. Camera and target are offsets added to the
     * player's position in frame().
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                        @Nullable Consumer<ServerPlayer> server, int delay) {}

    /**
     * A non-null value marks the tool as active for onClientTick.
     */
    private static Path out;
    /**
     * Set before world creation, so later title screens in the same session do nothing.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() selects step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown shared by stages 1, 2 and 3. Each stage reloads it before counting down.
     */
    private static int wait;
    private static int stage;
    /**
     * Counted only while stage < 3. Past 4800 ticks (four minutes at 20 ticks per second) leave()
     * is forced.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * Remaining ticks of forward movement, set by the server task from walk() and counted down in
     * stage 2.
     */
    private static int walking;
    /**
     * Blocks added to z per tick, so walk(40) moves the player 40 × 0.215 = 8.6 blocks.
     */
    private static final double PACE = 0.215;

    private StarlightAuraPreview() {}

    private static List<Step> steps() {
        Vec3 P = new Vec3(0, 1.0, 0);
        Vec3 FRONT = new Vec3(1.2, 1.6, 3.2);
        Vec3 SIDE = new Vec3(3.2, 1.3, 0.6);
        Vec3 BACK = new Vec3(-1.0, 1.7, -3.0);
        Vec3 FAR = new Vec3(5.0, 3.0, 11.0);
        Vec3 CLOSE = new Vec3(0.7, 1.5, 1.6);

        List<Step> s = new ArrayList<>();
        // --- DAY (noon) ---
        s.add(new Step("01_day_front", FRONT, P, null, 40));
        s.add(new Step("02_day_close", CLOSE, new Vec3(0, 1.2, 0), null, 4));
        s.add(new Step("03_day_far", FAR, P, null, 4));

        // --- flip to NIGHT (time set to midnight) ---
        s.add(new Step(null, FRONT, P, p -> p.m_284548_().m_8615_(18000L), 40));
        s.add(new Step("04_night_front", FRONT, P, null, 2));
        s.add(new Step("05_night_side", SIDE, P, null, 4));
        s.add(new Step("06_night_back", BACK, P, null, 4));
        s.add(new Step("07_night_close", CLOSE, new Vec3(0, 1.2, 0), null, 4));
        s.add(new Step("08_night_far", FAR, P, null, 4));
        // night: above and close, the two "spiral" views
        s.add(new Step("08b_spiral_above", new Vec3(0.7, 4.2, 1.0), new Vec3(0, 0.9, 0), null, 4));
        s.add(new Step("08c_spiral_close", new Vec3(1.6, 2.3, 1.2), new Vec3(-0.6, 0.9, -0.6), null, 4));

        // --- WALKING: the player moves along +z, filmed from above and behind ---
        Vec3 TOWARD = new Vec3(2.4, 4.6, -3.2);
        // walk(40) starts 40 ticks of movement, but the step lasts 26 ticks. The 09 shot then
        // lands about 27 ticks in and the 10 shot about 37, both before the movement ends.
        s.add(new Step(null, TOWARD, new Vec3(0, 0, -2.5), walk(40), 26));
        s.add(new Step("09_walking", TOWARD, new Vec3(0, 0, -2.5), null, 1));
        s.add(new Step("10_walking_low", new Vec3(1.4, 0.6, 2.2), new Vec3(0, 0.3, -1.0), null, 10));

        // --- DODGE ---
        s.add(new Step(null, FRONT, P, dodge(), 1));
        s.add(new Step("11_dodge_a", FRONT, P, null, 1));
        s.add(new Step("11_dodge_b", FRONT, P, null, 1));
        s.add(new Step("11_dodge_c", FRONT, P, null, 2));
        s.add(new Step("11_dodge_d", FRONT, P, null, 3));
        s.add(new Step("11_dodge_e", FRONT, P, null, 3));
        s.add(new Step("11_dodge_f", FRONT, P, null, 2));
        s.add(new Step("11_dodge_g", FRONT, P, null, 3));
        s.add(new Step(null, CLOSE, new Vec3(0, 1.1, 0), dodge(), 4));
        s.add(new Step("12_dodge_close", CLOSE, new Vec3(0, 1.1, 0), null, 1));

        // --- FIRST-PERSON DODGE: camera back on the player, then dodge ---
        s.add(new Step(null, null, null, null, 20));
        s.add(new Step(null, null, null, dodge(), 2));
        s.add(new Step("13_dodge_fp_a", null, null, null, 1));
        s.add(new Step("13_dodge_fp_b", null, null, null, 5));

        // --- back to DAY: capture the dodge at noon too ---
        s.add(new Step(null, FRONT, P, p -> p.m_284548_().m_8615_(6000L), 30));
        s.add(new Step(null, FRONT, P, dodge(), 5));
        s.add(new Step("14_dodge_day", FRONT, P, null, 1));
        return s;
    }

    /**
     * Ignores the player and only sets the counter. The movement itself happens on the client in
     * stage 2 of onClientTick.
     */
    private static Consumer<ServerPlayer> walk(int ticks) {
        return p -> walking = ticks;
    }

    /**
     * A fresh consumer is built per call. Nothing is sent until next() runs the step's server
     * action.
     */
    private static Consumer<ServerPlayer> dodge() {
        // sent from the server to every client nearby, the player's own included
        return p -> ModMessages.sendToAllAround(new StarlightDodgePacket(p.m_19879_()),
                p.m_9236_().m_46472_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), 64);
    }

    /**
     * Fires on every screen init but acts only for a TitleScreen, and only once per session.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        if (started || !(e.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        // Setting started only after this check means a missing variable is checked again on each
        // title screen.
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();
        final Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                // Creating the folder first lets capture() write. Deleting leftovers frees the
                // world name for a fresh world.
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed gives the same terrain on every run.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261119L, false, false),
                        access -> {
                            Registry<WorldPreset> presets = access.m_175515_(Registries.f_256729_);
                            return presets.m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_();
                        });
            } catch (Exception ex) {
                // On any failure the client makes the same call the tick handler makes at the end
                // of a run.
                mc.m_91395_();
            }
        });
    }

    /**
     * Acts only in the END phase, only after onScreenInit has set out, and stops for good once
     * stage reaches 4.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A pause screen is cleared each tick so the script keeps running.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);

        // Because leave() sets stage 3, the timeout stops counting once shutdown has begun.
        if (stage < 3 && ++timeout > 4800) {
            leave(mc);
            return;
        }

        switch (stage) {
            case 0: // world loaded: build the kit, freeze at noon
                // Returns without advancing until the player and integrated server exist and no
                // screen is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                // The setup runs later on the server thread. The stage advances at once, and stage
                // 1's 60-tick wait gives the setup time to take effect.
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(6000L); // pin noon
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0, 0);
                    p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
                    p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
                    p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
                    p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
                });
                stage = 1;
                wait = 60;
                break;
            case 1:
                if (--wait > 0) return;
                // The stand exists only in the client level, under the fixed CAMERA_ID.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Loads step 0, runs its server action and sets its wait.
                next(mc);
                break;
            case 2:
                // move the player forward each tick so it walks and streams particles
                if (walking > 0 && mc.f_91074_ != null) {
                    walking--;
                    mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_() + PACE);
                }
                // next() switches to stage 3 once the list runs out, so index is in range here.
                // frame() runs every tick to re-apply the view.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                Step cur = steps.get(index);
                // The shot is taken after this tick's frame() has placed the camera.
                if (cur.shot != null) capture(mc, cur.shot);
                next(mc);
                break;
            case 3: // let the level save before the game exits
                if (--wait > 0) return;
                // Stage 4 makes onClientTick return early from now on, so the delete and exit run
                // once.
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
                break;
            default:
                break;
        }
    }

    /**
     * Runs a step's server action exactly once, at the start of the step. The clamp turns a delay
     * of 0 into a one-tick step.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step s = steps.get(index);
        if (s.server != null) onServer(mc, s.server);
        wait = Math.max(1, s.delay);
    }

    /**
     * Pins the player's current and previous rotation to yaw 0 and pitch 20 every tick. Only the
     * view entity decides whether the picture comes from the player or the stand.
     */
    private static void frame(Minecraft mc, Step s) {
        if (mc.f_91074_ == null) return;
        // lock the player's rotation every frame
        mc.f_91074_.m_146922_(0);
        mc.f_91074_.m_146926_(20);
        mc.f_91074_.f_19859_ = 0;
        mc.f_91074_.f_19860_ = 20;
        mc.f_91074_.m_5616_(0);
        mc.f_91074_.f_20886_ = 0;
        mc.f_91074_.f_20883_ = 0;
        mc.f_91074_.f_20884_ = 0;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // A null camera restores the player view and returns before the stand is touched.
        if (s.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }
        mc.f_91066_.f_92062_ = true;
        // For FRONT with target P, d = (-1.2, -0.6, -3.2). That gives yaw = atan2(1.2, -3.2) ≈
        // 159.4° and pitch = -atan2(-0.6, 3.42) ≈ 10.0°, which looks slightly down.
        Vec3 tgt = mc.f_91074_.m_20182_().m_82549_(s.target);
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(s.camera);
        Vec3 d = tgt.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // sync the previous position and rotation so the camera does not interpolate between frames
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
    }

    /**
     * Writes <name>.png into out. Any failure is swallowed, so that shot is simply missing and the
     * run continues.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the player up by UUID on the server thread. If there is no server, or the player can't
     * be found there, the action is dropped silently.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) action.accept(p);
        });
    }

    /**
     * Reached both on timeout and at the end of the script. It gives stage 3 forty ticks before
     * the world is deleted and the game exits.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if no save of that name exists. Errors are swallowed, which can leave the
     * folder in place.
     */
    private static void deleteWorld(Minecraft mc) {
        var saves = mc.m_91392_();
        if (!saves.m_78255_(WORLD)) return;
        try (var access = saves.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
