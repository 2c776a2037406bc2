/*
 * Runs an unattended screenshot session driven by client ticks. When an environment variable names
 * an output directory, the first title screen creates a fresh creative world. The stage machine
 * then waits for that world, plans camera series per family and mounts an invisible armor stand as
 * the view entity. Each series replays one grand judgment: step ends the cast at its landing phase
 * and captures every shot once the cast's clock reaches it. After the last series, leave
 * disconnects, and stage 3 deletes the world. The stage, wait, run, shot and frame counters are
 * all static, so the session runs once per client.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.trident.ThunderTridentImpactRenderer;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 开发期预览：在一个临时世界里按家族轮放大判决，逐镜位逐阶段截图。
 *
 * <p>运行：{@code FW_JUDGMENT_LOOK_PREVIEW=输出目录} 跑客户端。
 * 设 {@code FW_JUDGMENT_LOOK_PREVIEW_FAMILY} 可只拍键名出现在其中的家族。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentLookPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_JUDGMENT_LOOK_PREVIEW";
    private static final String WORLD = "zz_fw_judgment_look_preview";

    private static Path out;
    private static boolean started;
    private static int stage; // 0 等世界就绪，1 放镜头，2 逐镜拍摄，3 收尾，4 结束
    /**
     * Ticks left before the stage machine acts again. It is decremented every tick and reset to
     * delay the next stage.
     */
    private static int wait;
    /**
     * Render frame of the last capture, so at most one picture is taken per frame.
     */
    private static int shotAt = -1;
    /**
     * Counts ticks; past 12000 before cleanup, the session is abandoned through leave.
     */
    private static int timeout;
    private static int frames;
    /**
     * Frame at which the camera last moved. Captures wait two frames after this so the new view
     * has been rendered.
     */
    private static int movedAt;

    /**
     * One picture: the phase it waits for, its file name, and where the camera sits and looks.
     */
    private record Shot(float phase, String name, Vec3 eye, Vec3 look) {
    }

    /**
     * One camera series for one family. origin is where the cast starts, and landAt is the phase
     * at which step ends the cast as landed.
     */
    private record Run(int family, String view, List<Shot> shots, Vec3 origin, Vec3 dir, Vec3 target,
            float landAt) {
    }

    // 充当镜头的隐形盔甲架。
    private static ArmorStand camera;
    /**
     * Current camera position and aim point; place turns the stand from eye toward look every
     * tick.
     */
    private static Vec3 eye = Vec3.f_82478_;
    private static Vec3 look = Vec3.f_82478_;

    /**
     * Every planned series in play order. run indexes this list, and shot indexes the current
     * series' shots.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    private static int run = -1;
    private static int shot;
    /**
     * Id of the cast started for the current run, used to look it up and to end it.
     */
    private static UUID cast;
    private static boolean landed;

    private JudgmentLookPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title screen starts the session, and only when the variable is set and
        // not blank.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String spec = System.getenv(ENV);
        if (spec == null || spec.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(spec);
        Minecraft minecraft = Minecraft.m_91087_();
        // World creation is queued on the client executor rather than run inside the screen event.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A world left from an earlier session is removed first, so each session starts
                // fresh.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261021L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                LOGGER.error("Judgment look preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    /** 要拍的家族：未设 FW_JUDGMENT_LOOK_PREVIEW_FAMILY 时拍 0 以外的全部，否则拍键名出现在其中的家族。 */
    private static List<Integer> families() {
        String only = System.getenv("FW_JUDGMENT_LOOK_PREVIEW_FAMILY");
        List<Integer> ids = new ArrayList<>();
        for (int p = 0; p < JudgmentLook.FAMILIES; p++) {
            // With a filter, a family is chosen if its key appears anywhere in the value as a
            // substring, so one string can list several keys.
            boolean want = only == null || only.isBlank()
                    ? p != 0
                    : only.contains(JudgmentLook.KEYS[p]);
            if (want) {
                ids.add(p);
            }
        }
        return ids;
    }

    private static void plan(Vec3 base) {
        int flightTicks = 80;
        float release = JudgmentfallSky.release(flightTicks);
        // 从落点后上方斜投向落点，按坠落速度推算落地的阶段。
        Vec3 target = base.m_82520_(0.0, 0.0, 120.0);
        Vec3 from = base.m_82520_(0.0, 210.0, -40.0);
        Vec3 dir = target.m_82546_(from).m_82541_();
        // The cast starts from the throw point, pulled back along dir by the approach distance for
        // that direction.
        Vec3 start = from.m_82546_(dir.m_82490_(JudgmentfallSky.approach(dir)));
        // For example, a start 250 blocks from the target gives 80 + 250 / 18 ≈ 93.9.
        float landAt = flightTicks + (float) (start.m_82554_(target) / 18.0);
        for (int p : families()) {
            String key = JudgmentLook.KEYS[p];
            Vec3 sideEye = target.m_82520_(-560.0, 140.0, 40.0);
            Vec3 sideLook = target.m_82520_(0.0, 140.0, 180.0);
            List<Shot> side = new ArrayList<>();
            // 侧镜：从远处侧面看全程。
            for (float phase : new float[] {6.0F, 14.0F, 22.0F, 30.0F, 38.0F, 46.0F, 54.0F,
                    62.0F, release - 4.0F, release + 1.0F, release + 4.0F,
                    landAt - 2.0F, landAt + 1.0F, landAt + 4.0F, landAt + 9.0F,
                    landAt + 16.0F, landAt + 26.0F, landAt + 40.0F}) {
                // Names keep one decimal: a phase of 93.89 becomes 939 / 10 = 93.9, giving
                // key_side_93.9.
                side.add(new Shot(phase, key + "_side_" + (Math.round(phase * 10.0F) / 10.0F),
                        sideEye, sideLook));
            }
            RUNS.add(new Run(p, "side", side, start, dir, target, landAt));
            List<Shot> thrower = new ArrayList<>();
            // 投掷者视角：从投出点看向落点、仰望和回望。
            Vec3 hand = from.m_82520_(0.0, 0.2, 0.0);
            for (float phase : new float[] {20.0F, 44.0F, 62.0F, release - 2.0F, release + 2.0F,
                    landAt - 1.0F, landAt + 2.0F, landAt + 10.0F}) {
                thrower.add(new Shot(phase, key + "_thrower_" + (Math.round(phase * 10.0F) / 10.0F),
                        hand, target));
            }
            for (float phase : new float[] {40.0F, 66.0F}) {
                // These names use whole phases, so 66.0 yields _thrower_up_66.
                thrower.add(new Shot(phase, key + "_thrower_up_" + Math.round(phase),
                        hand, hand.m_82520_(0.0, 60.0, 80.0)));
            }
            for (float phase : new float[] {16.0F, 30.0F, 46.0F, 64.0F, release + 2.0F}) {
                thrower.add(new Shot(phase, key + "_thrower_back_" + Math.round(phase),
                        hand, hand.m_82520_(0.0, 70.0, -90.0)));
            }
            // 三组镜位混在一起，按阶段先后拍。
            thrower.sort((a, b) -> Float.compare(a.phase, b.phase));
            RUNS.add(new Run(p, "thrower", thrower, start, dir, target, landAt));
            List<Shot> near = new ArrayList<>();
            // 近镜：贴近落点看落地前后。
            Vec3 nearEye = target.m_82520_(-46.0, 8.0, -38.0);
            for (float phase : new float[] {50.0F, 66.0F, release + 2.0F, landAt - 1.0F, landAt + 1.0F,
                    landAt + 3.0F, landAt + 6.0F, landAt + 12.0F, landAt + 22.0F}) {
                near.add(new Shot(phase, key + "_near_" + (Math.round(phase * 10.0F) / 10.0F),
                        nearEye, target.m_82520_(0.0, 14.0, 0.0)));
            }
            RUNS.add(new Run(p, "near", near, start, dir, target, landAt));
            // 天空镜：从远处仰望落点上空。
            List<Shot> sky = new ArrayList<>();
            Vec3 skyEye = target.m_82520_(-300.0, 40.0, -60.0);
            Vec3 skyTo = target.m_82520_(0.0, 470.0, 0.0);
            for (float phase : new float[] {24.0F, 40.0F, 56.0F, 66.0F, release - 1.0F,
                    release + 2.0F, landAt - 2.0F, landAt + 1.0F, landAt + 14.0F}) {
                sky.add(new Shot(phase, key + "_sky_" + (Math.round(phase * 10.0F) / 10.0F),
                        skyEye, skyTo));
            }
            RUNS.add(new Run(p, "sky", sky, start, dir, target, landAt));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end of a tick, after the session has started, and until stage 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Any pause screen is closed at once so the scene keeps advancing.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // The timeout only applies before cleanup, so a slow save cannot trigger leave twice.
        if (++timeout > 12000 && stage < 3) {
            LOGGER.error("Judgment look preview timed out");
            leave(minecraft);
            return;
        }
        // 镜头实体每 tick 摆回当前机位。
        if (camera != null) {
            // Re-placing every tick holds the stand still against any movement between ticks.
            place(minecraft);
        }
        // Starting from 0, the first decrement reaches -1, so the stages act at once until a wait
        // is set.
        if (--wait > 0) {
            return;
        }
        switch (stage) {
            case 0 -> {
                // Stage 0 repeats each tick until a player and level exist and no screen is open.
                if (minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null) {
                    // A fixed window size gives every picture the same dimensions.
                    minecraft.m_91268_().m_166447_(1600, 900);
                    // 时间定在正午，关掉昼夜与天气循环；服务端状态在服务端线程上改。
                    IntegratedServer server = minecraft.m_91092_();
                    if (server != null) {
                        server.execute(() -> {
                            ServerLevel level = server.m_129783_();
                            level.m_8615_(6000L);
                            level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                            level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
                        });
                    }
                    // Every series is planned around the player's spawn position.
                    plan(minecraft.f_91074_.m_20182_());
                    stage = 1;
                    wait = 40;
                }
            }
            // Stage 1 builds an invisible, gravity-free stand, adds it to the client level under a
            // fixed id, and starts the first series.
            case 1 -> {
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(-621, camera);
                minecraft.f_91066_.f_92062_ = true;
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                stage = 2;
                nextRun();
            }
            case 2 -> step(minecraft);
            case 3 -> {
                stage = 4;
                // Runs 40 ticks after leave, once the level has been disconnected.
                deleteWorld(minecraft);
                LOGGER.info("Judgment look preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void nextRun() {
        // Clearing the old cast and landing effects keeps one series from bleeding into the next.
        GrandJudgmentClientState.clear();
        LandingFx.clear();
        run++;
        shot = 0;
        landed = false;
        // After the last series, the session moves to cleanup instead of indexing past the list.
        if (run >= RUNS.size()) {
            leave(Minecraft.m_91087_());
            return;
        }
        Run next = RUNS.get(run);
        eye = next.shots.get(0).eye;
        look = next.shots.get(0).look;
        movedAt = frames;
        cast = UUID.randomUUID();
        // The range passed is the origin-to-target distance plus 30.
        GrandJudgmentClientState.start(cast, next.origin, next.dir, next.target,
                next.origin.m_82554_(next.target) + 30.0, next.family);
    }

    private static void step(Minecraft minecraft) {
        Run current = RUNS.get(run);
        float at = phaseNow();
        // landed makes this happen once per run, starting the impact effect together with ending
        // the cast.
        if (!landed && at >= current.landAt) {
            landed = true;
            GrandJudgmentClientState.end(cast, current.target, current.dir, true);
            ThunderTridentImpactRenderer.start(current.target, current.dir, current.family);
        }
        // Once every shot is taken, the next series waits 30 ticks before its first check.
        if (shot >= current.shots.size()) {
            wait = 30;
            nextRun();
            return;
        }
        Shot next = current.shots.get(shot);
        if (!next.eye.equals(eye) || !next.look.equals(look)) {
            eye = next.eye;
            look = next.look;
            movedAt = frames;
        }
        // 阶段未到、镜头刚挪动或本帧已拍过时先不拍。
        float active = landed ? current.landAt + landedFor() : at;
        // The 0.01 margin lets a shot fire when the phase is only a float rounding step short of
        // its target.
        if (active + 0.01F < next.phase || frames - movedAt < 2 || frames == shotAt) {
            return;
        }
        capture(minecraft, next.name);
        shotAt = frames;
        shot++;
    }

    private static float landedFor() {
        GrandJudgmentClientState.VisualCast found = GrandJudgmentClientState.cast(cast);
        // When the cast is gone, 999 puts active past every remaining shot, so they are all
        // captured.
        return found == null ? 999.0F : found.sinceLanding(0.0F);
    }

    private static float phaseNow() {
        GrandJudgmentClientState.VisualCast found = GrandJudgmentClientState.cast(cast);
        // When the cast is gone, MAX_VALUE trips the landing check and every shot immediately.
        return found == null ? Float.MAX_VALUE : found.phase(0.0F);
    }

    @SubscribeEvent
    public static void onFrame(RenderLevelStageEvent event) {
        if (out != null && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Counts rendered frames, used to space captures after camera moves.
            frames++;
        }
    }

    private static void place(Minecraft minecraft) {
        Vec3 span = look.m_82546_(eye);
        // Looking straight along +z gives yaw 0. Looking up at 45 degrees gives pitch -45, since
        // the pitch is the negated elevation.
        float yaw = (float) Math.toDegrees(Math.atan2(-span.f_82479_, span.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(span.f_82480_, Math.sqrt(
                span.f_82479_ * span.f_82479_ + span.f_82481_ * span.f_82481_)));
        // Subtracting the eye height puts the stand's eye, not its feet, at eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Setting previous positions equal to the current ones keeps partial-tick interpolation
        // from drawing the camera between two placements.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The stand becomes the view entity only while it is not already the view entity.
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    private static void capture(Minecraft minecraft, String name) {
        // try-with-resources closes the image even when writing fails.
        try (NativeImage shot = Screenshot.m_92279_(minecraft.m_91385_())) {
            shot.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Judgment look preview captured {} ({} fps, show {} ms)", name,
                    minecraft.m_260875_(), String.format("%.2f", GrandShows.lastNanos / 1.0E6));
        } catch (Exception e) {
            LOGGER.error("Judgment look preview capture failed: {}", name, e);
        }
    }

    private static void leave(Minecraft minecraft) {
        // Stage 3 runs after a 40-tick wait, giving the disconnect time before the world is
        // deleted.
        stage = 3;
        wait = 40;
        // The view goes back to the player before the level is torn down.
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        GrandJudgmentClientState.clear();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        // A missing world is skipped, so both the startup and final calls are harmless without
        // one.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Judgment look preview could not delete {}", WORLD, e);
        }
    }
}
