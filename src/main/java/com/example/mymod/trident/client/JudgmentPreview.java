/*
 * Drives an unattended screenshot run when the FW_JUDGMENT_PREVIEW environment variable names an
 * output folder. The first title-screen init creates a fresh survival world. After that, client
 * end-phase ticks advance a stage machine kept in static fields. Stage 0 prepares the world and
 * player through the integrated server. Stage 1 waits and adds a camera stand. Stage 2 walks the
 * Step list: next() starts a step, frame() aims the view, and capture() saves a PNG when the
 * step's delay runs out. Stage 3 waits after leave(), deletes the world and stops ticking.
 */
package com.example.mymod.trident.client;

import com.example.mymod.MyMod;
import com.example.mymod.trident.JudgmentMelee;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.appearance.JudgmentAppearanceDefinition;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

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
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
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

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable whose non-blank value is the output directory; if it is unset or blank,
     * no run starts.
     */
    private static final String ENV = "FW_JUDGMENT_PREVIEW";
    /**
     * Save name shared by creation and deleteWorld, so a leftover save from an earlier run is
     * removed before a new one is made.
     */
    private static final String WORLD = "zz_fw_judgment_preview";
    /**
     * Fixed entity id used when the camera stand is added to the client level.
     */
    private static final int CAMERA_ID = -434392;
    /**
     * Stays null until a run starts, so onClientTick also treats it as the "run active" flag.
     */
    private static Path out;
    /**
     * Keeps repeated title-screen inits from starting a second run.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call moves to step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown shared by stages 1 to 3; each stage decrements it and acts when it reaches
     * zero or below.
     */
    private static int wait;
    /**
     * 0 setup, 1 settle, 2 stepping, 3 leaving, 4 finished; ticks ignore anything above 3.
     */
    private static int stage;
    /**
     * Counts every handled tick; stages below 3 give up once it passes 9600.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * Camera offset of the last step framed while the stand already held the view, used to detect
     * moves.
     */
    private static Vec3 lastCamera;

    private JudgmentPreview() {}

    /**
     * shot is the PNG name, or null for no capture. camera is an offset from the player, or null
     * for first person. action is run when the step starts. delay is the number of ticks before
     * the step's capture and the next step.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable String action, int delay) {}

    /**
     * Returns the index of the trimmed variable in JudgmentLook.KEYS, or -1 when it is unset,
     * blank or matches no key.
     */
    private static int family() {
        String raw = System.getenv("FW_JUDGMENT_PREVIEW_FAMILY");
        if (raw == null || raw.isBlank()) return -1;
        for (int i = 0; i < JudgmentLook.KEYS.length; i++) {
            if (JudgmentLook.KEYS[i].equals(raw.trim())) return i;
        }
        return -1;
    }

    /**
     * Substring test, so an unset or blank variable selects every section. For example, "combo
     * aim" enables combo and aim but skips rest and storm.
     */
    private static boolean part(String name) {
        String raw = System.getenv("FW_JUDGMENT_PREVIEW_ONLY");
        return raw == null || raw.isBlank() || raw.contains(name);
    }

    /**
     * Each delay is the gap from the previous capture tick, so shots fall on the absolute tick
     * named in their file. For example, hits {1, 2, 3, 5} give delays 1, 1, 1 and 2 after the
     * press step.
     */
    private static List<Step> steps() {
        Vec3 wide = new Vec3(-4.2, 1.6, 1.4);
        Vec3 front = new Vec3(0.8, 1.7, 4.6);
        Vec3 storm = new Vec3(10.0, 12.0, -10.0);
        Vec3 close = new Vec3(-2.8, 1.5, 1.0);
        Vec3 back = new Vec3(-1.4, 2.2, -3.8);
        Vec3 high = new Vec3(-9.0, 5.0, 11.0);
        Vec3 aerial = new Vec3(-15.0, 7.0, 14.0);
        List<Step> out = new ArrayList<>();
        // A 20-tick settle step from the wide view, taken by every run before any section.
        out.add(new Step(null, wide, null, 20));
        if (part("rest")) {
            out.add(new Step("rest_side", wide, null, 4));
            out.add(new Step("rest_close", close, null, 3));
            out.add(new Step("rest_front", front, null, 3));
            out.add(new Step("rest_back", back, null, 3));
            out.add(new Step("rest_fp", null, null, 4));
        }
        if (part("combo")) {
            // Capture ticks after each press, one row per combo stage.
            int[][] hits = {
                    {1, 2, 3, 5},
                    {2, 3, 4, 5, 7},
                    {3, 4, 5, 6, 8},
                    {3, 5, 7, 8, 9, 10, 12, 16, 20, 26}
            };
            for (int stage = 0; stage < 4; stage++) {
                // The fourth stage is filmed wide and the others close; the shots of the second
                // stage use the front view.
                out.add(new Step(null, stage == 3 ? wide : close, "press", 1));
                int last = 0;
                for (int tick : hits[stage]) {
                    out.add(new Step("s" + (stage + 1) + "_t" + tick,
                            stage == 1 ? front : stage == 3 ? wide : close,
                            null, tick - last));
                    last = tick;
                }
                // Waits out the rest of the stage's recovery, and always at least one tick.
                // JudgmentRules.RECOVERY must have at least four entries.
                int ownRecovery = JudgmentRules.RECOVERY[stage];
                out.add(new Step(null, close, null, Math.max(1, ownRecovery - last)));
            }
            // A camera of null switches to first person for the 30-tick gap before the
            // first-person repeat of the combo.
            out.add(new Step(null, null, null, 30));
            int[][] finisherHits = {
                    {2, 3, 5},
                    {3, 4, 5, 7},
                    {4, 5, 6, 9},
                    {5, 8, 9, 10, 13}
            };
            for (int stage = 0; stage < 4; stage++) {
                out.add(new Step(null, null, "press", 1));
                int last = 0;
                for (int tick : finisherHits[stage]) {
                    out.add(new Step("fp_s" + (stage + 1) + "_t" + tick, null, null, tick - last));
                    last = tick;
                }
                out.add(new Step(null, null, null, Math.max(1, JudgmentRules.RECOVERY[stage] - last)));
            }
            out.add(new Step(null, wide, null, 30));
        }
        if (part("storm")) {
            // Charge shots at ticks 3 through 48 after the charge step. Tick 26 is seen from high
            // and tick 40 from the front.
            out.add(new Step(null, wide, "charge", 1));
            int last = 0;
            for (int tick : new int[] {3, 8, 16, 26, 40, 48}) {
                out.add(new Step("charge_" + tick,
                        tick == 26 ? high : tick == 40 ? front : wide,
                        null,
                        tick - last));
                last = tick;
            }
            out.add(new Step(null, high, "release", 1));
            last = 0;
            // After release, ticks 7, 37 and 141 use the distant storm view, 26 and 80 the aerial
            // view, 50 the wide view, and the rest the high view.
            for (int tick : new int[] {2, 4, 7, 12, 17, 26, 37, 50, 66, 80, 110, 138, 140, 141, 143, 146, 152, 160}) {
                Vec3 view = tick == 7 || tick == 37 || tick == 141
                        ? storm
                        : tick == 26 || tick == 80
                        ? aerial
                        : tick == 50
                        ? wide
                        : high;
                out.add(new Step("storm_" + tick, view, null, tick - last));
                last = tick;
            }
            // The cooldown action runs at once and is followed by 20 ticks, before the
            // first-person charge.
            out.add(new Step(null, wide, "cooldown", 20));
            out.add(new Step(null, null, "charge", 1));
            // The delays 6, 14 and 24 add up to the 6, 20 and 44 in the shot names.
            out.add(new Step("charge_fp_6", null, null, 6));
            out.add(new Step("charge_fp_20", null, null, 14));
            out.add(new Step("charge_fp_44", null, null, 24));
            out.add(new Step(null, null, "release", 1));
            last = 0;
            for (int tick : new int[] {3, 10, 30, 60, 100, 140, 142, 146}) {
                out.add(new Step("storm_fp_" + tick, null, null, tick - last));
                last = tick;
            }
            // The two HUD shots come 20 ticks after the last storm shot and 3 ticks after the
            // cooldown action.
            out.add(new Step("hud_cooling", null, null, 20));
            out.add(new Step(null, null, "cooldown", 4));
            out.add(new Step("hud_ready", null, null, 3));
            out.add(new Step(null, wide, null, 10));
        }
        if (part("aim")) {
            // Aim holds a key and starts item use. The following shots are taken while it is held,
            // until drop releases it two steps later.
            out.add(new Step(null, wide, "aim", 6));
            out.add(new Step("aim_side", wide, null, 4));
            out.add(new Step("aim_front", front, null, 3));
            out.add(new Step("aim_fp", null, null, 3));
            out.add(new Step(null, null, "drop", 2));
            out.add(new Step("throw_fp_2", null, null, 1));
            out.add(new Step(null, wide, null, 20));
        }
        return out;
    }

    /**
     * Places one mob at distance blocks from the player along an angle: x gets sin and z gets cos.
     * For example, 3.2 at -30 degrees gives x = -1.6 and z ≈ 2.77. If creation yields null,
     * nothing is placed.
     */
    private static void target(ServerPlayer player, double distance, double degrees) {
        ServerLevel level = player.m_284548_();
        Mob mob = EntityType.f_20458_.m_20615_(level);
        if (mob == null) return;
        double radians = Math.toRadians(degrees);
        Vec3 pos = player.m_20182_().m_82520_(Math.sin(radians) * distance, 0.0, Math.cos(radians) * distance);
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 180.0f, 0.0f);
        mob.m_21530_();
        // An attribute and a matching value are set to 2000, and two effects last 18000 ticks at
        // amplifier 9.
        mob.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        mob.m_21153_(2000.0f);
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18000, 9, false, false));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 18000, 9, false, false));
        level.m_7967_(mob);
    }

    /**
     * Starts only once, only from a TitleScreen init, and only when ENV is set. The steps are
     * built here, before any tick can use them.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String raw = System.getenv(ENV);
        if (raw == null || raw.isBlank()) return;
        started = true;
        out = Path.of(raw);
        steps = steps();
        Minecraft client = Minecraft.m_91087_();
        // World creation runs in a task handed to the client. Any exception, including failure to
        // make the output directory, is logged and followed by m_91395_.
        client.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Clears a previous run's save so the fixed name is free.
                deleteWorld(client);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed gives the same terrain on every run.
                client.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261021L, false, false), access -> access
                                .m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception exc) {
                LOGGER.error("Judgment preview could not create its world", exc);
                client.m_91395_();
            }
        });
    }

    /**
     * Handles only the END phase, only once out is set, and only until stage 4.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft client = Minecraft.m_91087_();
        client.f_91066_.f_92126_ = false;
        // A PauseScreen is replaced by null each tick, so the run keeps going if the game would
        // pause.
        if (client.f_91080_ instanceof PauseScreen) client.m_91152_(null);
        // Stage 3 is left out so a slow exit cannot call leave again.
        if (++timeout > 9600 && stage < 3) {
            LOGGER.error("Judgment preview timed out at stage {}", stage);
            leave(client);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the local player and the integrated server exist and no screen is
                // open.
                if (client.f_91074_ == null || client.m_91092_() == null || client.f_91080_ != null) return;
                // This work runs later on the server thread through onServer. Stage 1 then waits
                // 60 ticks before the camera is added.
                onServer(client, player -> {
                    ServerLevel level = player.m_284548_();
                    // Any value of the NIGHT variable, even a blank one, selects 18000; otherwise
                    // 6000.
                    level.m_8615_(System.getenv("FW_JUDGMENT_PREVIEW_NIGHT") != null ? 18000L : 6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0f, 0.0f);
                    // Without a family, slot 0 gets the plain thunder trident. With one, the same
                    // index is passed for all three arguments of the appearance stack.
                    player.m_150109_().m_6836_(0,
                            family() < 0
                                    ? new ItemStack(MyMod.THUNDER_TRIDENT.get())
                                    : JudgmentAppearanceDefinition.stack(
                                    family(), family(), family()));
                    player.m_150109_().f_35977_ = 0;
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 18000, 4, false, false));
                    // Seven targets at 2.3 to 6.5 blocks, spread around the player's front, sides
                    // and back.
                    target(player, 3.2, -30.0);
                    target(player, 3.6, 35.0);
                    target(player, 5.5, 0.0);
                    target(player, 6.0, -70.0);
                    target(player, 6.5, 75.0);
                    target(player, 4.5, 150.0);
                    target(player, 2.3, -150.0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The stand is built on the client level only and added under CAMERA_ID. next()
                // then starts step 0.
                camera = new ArmorStand(EntityType.f_20529_, client.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                client.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(client);
            }
            case 2 -> {
                // When frame switches the view and one tick or less remains, the wait is raised to
                // 2, so the capture happens at least one tick later. For example, wait 1 becomes
                // 2, the decrement leaves 1, and the tick returns; the capture comes on a later
                // tick.
                if (index < steps.size() && frame(client, steps.get(index)) && wait <= 1) wait = 2;
                if (--wait > 0) return;
                // The capture happens when the step's delay ends, and the next step starts on that
                // same tick.
                Step step = steps.get(index);
                if (step.shot != null) capture(client, step.shot);
                next(client);
            }
            case 3 -> {
                // Counts down the 40 ticks set by leave() before deleting the save.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(client);
                LOGGER.info("Judgment preview done: {}", out.toAbsolutePath());
                client.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Moves to the next step and runs its action at once. Past the last step it calls leave
     * instead. Unknown actions are ignored.
     */
    private static void next(Minecraft client) {
        index++;
        if (index >= steps.size()) {
            leave(client);
            return;
        }
        Step step = steps.get(index);
        if (step.action != null) {
            LOGGER.info("Judgment preview {}", step.action);
            switch (step.action) {
                case "press" -> JudgmentInput.previewPress();
                case "charge" -> JudgmentInput.previewCharge();
                case "release" -> JudgmentInput.previewRelease();
                case "cooldown" -> {
                    // The cooldown action touches both sides: the client readyAt field and
                    // JudgmentMelee.previewReady for the server player.
                    JudgmentClient.readyAt = Double.NEGATIVE_INFINITY;
                    onServer(client, player -> JudgmentMelee.previewReady(player));
                }
                case "aim" -> {
                    client.f_91066_.f_92095_.m_7249_(true);
                    if (client.f_91072_ != null && client.f_91074_ != null) {
                        client.f_91072_.m_233721_(client.f_91074_, InteractionHand.MAIN_HAND);
                    }
                }
                case "drop" -> {
                    client.f_91066_.f_92095_.m_7249_(false);
                    if (client.f_91072_ != null && client.f_91074_ != null) {
                        client.f_91072_.m_105277_(client.f_91074_);
                    }
                }
                default -> {
                }
            }
        }
        // A delay of zero or less still costs one tick, so every step lasts at least one tick.
        wait = Math.max(1, step.delay);
    }

    /**
     * Returns true when the view entity was switched or the stand moved to a new offset. That
     * result tells onClientTick to delay the capture.
     */
    private static boolean frame(Minecraft client, Step step) {
        LocalPlayer player = client.f_91074_;
        if (player == null) return false;
        // The player's angles and their previous values are pinned to yaw 0 and pitch 8 on every
        // call, so every shot shows the same pose.
        player.m_146922_(0.0f);
        player.m_146926_(8.0f);
        player.f_19859_ = 0.0f;
        player.f_19860_ = 8.0f;
        player.m_5616_(0.0f);
        player.f_20883_ = 0.0f;
        player.f_20884_ = 0.0f;
        // With no camera, first person is forced. The result is true only when the view had to be
        // taken back from the stand.
        if (step.camera == null) {
            client.f_91066_.f_92062_ = false;
            client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (client.m_91288_() == player) return false;
            client.m_91118_(player);
            return true;
        }
        client.f_91066_.f_92062_ = true;
        // Near offsets, shorter than 6, aim at 1.2 up and 0.6 along z from the player; farther
        // ones aim at 2.5 up and 1.5 along z. For example, wide has length ≈ 4.71 and uses the
        // near point, while storm has length ≈ 18.5 and uses the far one.
        Vec3 target = player.m_20182_().m_82549_(step.camera.m_82553_() < 6.0
                ? new Vec3(0.0, 1.2, 0.6)
                : new Vec3(0.0, 2.5, 1.5));
        Vec3 eye = player.m_20182_().m_82549_(step.camera);
        Vec3 delta = target.m_82546_(eye);
        // For wide, delta = (4.2, -0.4, -0.8). That gives yaw ≈ -100.8 and pitch ≈ 5.3 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // The new position and angles are copied into the other position and rotation fields, so
        // all of them hold the same values.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // lastCamera is updated only after this return, so the tick after a switch can report a
        // change once more.
        if (client.m_91288_() != camera) {
            client.m_91118_(camera);
            return true;
        }
        boolean changed = lastCamera == null || !lastCamera.equals(step.camera);
        lastCamera = step.camera;
        return changed;
    }

    private static void capture(Minecraft client, String name) {
        // Writes the current main render target to name.png in the output directory. A failure is
        // only logged and the run goes on. The image is closed by try-with-resources.
        try (NativeImage image = Screenshot.m_92279_(client.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Judgment preview captured {}", name);
        } catch (Exception exc) {
            LOGGER.error("Judgment preview capture failed: {}", name, exc);
        }
    }

    /**
     * The UUID is read on the client, and the ServerPlayer is looked up on the server thread.
     * Nothing runs when the server, the client player or the server player is missing.
     */
    private static void onServer(Minecraft client, Consumer<ServerPlayer> action) {
        IntegratedServer server = client.m_91092_();
        if (server == null || client.f_91074_ == null) return;
        UUID id = client.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Called at the end of the step list and on timeout. It gives stage 3 a 40-tick wait, releases
     * the aim key and returns the view to the player.
     */
    private static void leave(Minecraft client) {
        stage = 3;
        wait = 40;
        client.f_91066_.f_92095_.m_7249_(false);
        client.m_91118_(client.f_91074_);
        client.f_91066_.f_92062_ = false;
        // The level call and the saving screen are skipped when no client level exists.
        if (client.f_91073_ != null) {
            client.f_91073_.m_7462_();
            client.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when no save of that name exists. Deletion errors are only logged as a warning.
     */
    private static void deleteWorld(Minecraft client) {
        LevelStorageSource source = client.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exc) {
            LOGGER.warn("Judgment preview could not delete {}", WORLD, exc);
        }
    }
}
