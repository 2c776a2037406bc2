/*
 * Drives an unattended capture run from the client: when the title screen opens and the
 * FW_JUDGMENTFALL_PREVIEW variable names a directory, it creates a fresh creative world, and from
 * then on each client tick advances a small state machine. Stage 0 spawns two tridents through the
 * integrated server, stage 1 builds a client-only armor-stand camera, and stage 2 walks the
 * numbered steps of run(). Those steps move the camera, start Grand Judgment casts, and write PNG
 * screenshots. Stage 3 deletes the world and ends the run. All progress lives in static fields
 * shared by the tick, frame and screen handlers.
 */
package com.example.mymod.trident;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.InteractionHand;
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
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

// Self-running Judgmentfall preview: started from the title screen when FW_JUDGMENTFALL_PREVIEW
// names an output directory, it builds a throwaway world and captures a series of screenshots.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentfallPreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_JUDGMENTFALL_PREVIEW";
    private static final String WORLD = "zz_fw_judgmentfall_preview";

    /**
     * Output directory; it stays null until a run starts, and the tick and frame handlers do
     * nothing while it is null.
     */
    private static Path out;
    private static boolean started;
    /**
     * Run stage: 0 to 3 are active, and 4 means finished, which stops the tick handler for good.
     */
    private static int stage;
    /**
     * Ticks to skip before the next action; it is decremented every tick, so a value of 0 or below
     * lets the next tick act at once.
     */
    private static int wait;
    /**
     * Ticks since the run began; after 2400 the run is abandoned.
     */
    private static int timeout;
    /**
     * Index of the current case in run(); next(), place(...) and shootCast advance it.
     */
    private static int step;
    /**
     * Client-only stand that serves as the view entity once stage 1 has run.
     */
    private static ArmorStand camera;

    // Absolute pose, re-applied every tick so nothing of the player rides the camera.
    private static Vec3 eye = Vec3.f_82478_;
    private static Vec3 look = Vec3.f_82478_;
    private static Vec3 target = Vec3.f_82478_;
    private static Vec3 origin = Vec3.f_82478_;
    private static Vec3 dir = Vec3.f_82478_;
    /**
     * Id of the cast that is currently being photographed; phaseNow() matches active casts against
     * it.
     */
    private static java.util.UUID cast;

    private JudgmentfallPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The started flag makes the run begin only on the first title screen, so returning to the
        // title screen at the end does not start it again.
        if (started) {
            return;
        }
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(env);
        Minecraft mc = Minecraft.m_91087_();
        // World creation is queued as a task rather than run inside the screen event; any failure
        // is logged and ends the run with the same call that ends a finished run.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes the previous run's world first so every run starts from the same fixed
                // seed and settings.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261001L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                LOGGER.error("Judgmentfall preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    /**
     * One planned screenshot: the cast phase to wait for, the file name, and an optional camera
     * pose; a null eyeAt keeps whatever pose is current.
     */
    private record Shot(float phase, String name, Vec3 eyeAt, Vec3 lookAt) {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, and stage 4 is excluded so the shutdown in case 3 runs once.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Clears this option and closes any pause screen on every tick so that nothing interrupts
        // the unattended run.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        timeout++;
        // The limit applies only before stage 3, so the shutdown path cannot call leave() again.
        if (timeout > 2400 && stage < 3) {
            LOGGER.error("Judgmentfall preview timed out");
            leave(mc);
            return;
        }
        // The stand's pose is reapplied every tick so that nothing else can drift the view between
        // steps.
        if (camera != null) {
            place(mc);
        }
        // Keeps the use key held while the trident charges.
        mc.f_91066_.f_92095_.m_7249_(stage == 2 && charging);
        // The decrement happens before the check, so a wait of 8 lets the eighth tick after it was
        // set act.
        if (--wait > 0) {
            return;
        }
        switch (stage) {
            case 0 -> {
                // Stage 0 waits until both the player and the level exist and no screen is open,
                // which means the world has finished loading.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
                    return;
                }
                mc.m_91268_().m_166447_(1600, 900);
                onServer(mc, p -> {
                    ServerLevel sl = p.m_284548_();
                    sl.m_8615_(6000L);
                    // The tridents are built and placed on the server thread, since that is where
                    // the entities must be added.
                    sl.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, sl.m_7654_());
                    for (int i = 0; i < 2; i++) {
                        ThunderTridentEntity trident = new ThunderTridentEntity(sl, p,
                                new ItemStack(MyMod.THUNDER_TRIDENT.get()), i == 1);
                        // With i = 0 the trident sits 2.5 left of the player, and with i = 1 it
                        // sits 2.5 right; both are 3 up and 6 ahead, which are the points the step
                        // 0 and step 1 camera poses look at.
                        trident.m_6034_(p.m_20185_() - 2.5 + i * 5.0, p.m_20186_() + 3.0, p.m_20189_() + 6.0);
                        trident.m_20256_(Vec3.f_82478_);
                        trident.m_146922_(60.0f);
                        trident.m_146926_(-12.0f);
                        trident.f_19859_ = 60.0f;
                        trident.f_19860_ = -12.0f;
                        if (i == 1) {
                            // Only the second trident, the one built with true, gets an
                            // InitialSpeed of 0 in its persistent data.
                            trident.getPersistentData().m_128347_("InitialSpeed", 0.0);
                        }
                        sl.m_7967_(trident);
                    }
                });
                stage = 1;
                // The 40-tick wait gives the spawned tridents time to appear on the client before
                // the camera is built.
                wait = 40;
            }
            case 1 -> {
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The stand exists only in the client level, under the fixed negative id -620, and
                // is never spawned on the server.
                mc.f_91073_.m_104627_(-620, camera);
                mc.f_91066_.f_92062_ = true;
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                Vec3 at = mc.f_91074_.m_20182_();
                eye = at.m_82520_(-1.0, 4.2, 1.2);
                look = at.m_82520_(-2.5, 3.0, 6.0);
                stage = 2;
                wait = 8;
            }
            case 2 -> {
                // While a list of shots is pending, stage 2 hands each tick to shootCast and does
                // not run the next step.
                if (!shots.isEmpty()) {
                    shootCast(mc);
                    return;
                }
                run(mc);
            }
            case 3 -> {
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Judgmentfall preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {}
        }
    }

    private static List<Shot> shots = List.of();
    private static int shot;
    private static int shotAt = -1;
    private static float landAt;
    private static int frames;
    private static int movedAt;
    private static boolean charging;

    /**
     * The phase is read from the client-side visual state. If the cast is no longer active,
     * MAX_VALUE counts every pending shot as reached, so the list drains without stalling.
     */
    private static float phaseNow() {
        for (GrandJudgmentClientState.VisualCast c : GrandJudgmentClientState.activeCasts()) {
            if (c.castId().equals(cast)) {
                return c.phase(0);
            }
        }
        return Float.MAX_VALUE;
    }

    private static void run(Minecraft mc) {
        // Positions are recomputed from the player's current position on every call, so all poses
        // are relative to where the player stands.
        Vec3 at = mc.f_91074_.m_20182_();
        int delay = 80;
        // The shots after the release are timed as offsets from the value JudgmentfallSky returns
        // for the 80-tick delay.
        float p = JudgmentfallSky.release(delay);
        switch (step) {
            case 0 -> next(mc, "a_spear_plain", 6);
            case 1 -> place(at.m_82520_(3.8, 4.4, 1.0), at.m_82520_(2.5, 3.0, 6.0), 6);
            case 2 -> next(mc, "b_spear_charged", 6);
            case 3 -> place(at.m_82520_(1.5, 3.2, 3.5), at.m_82520_(2.5, 3.0, 6.0), 6);
            case 4 -> next(mc, "c_spear_charged_close", 4);
            case 5 -> {
                target = at.m_82520_(0.0, -0.5, 60.0);
                dir = new Vec3(0.25, -1.0, 0.35).m_82541_();
                // The origin lies 220 along the reverse of dir from the target, so the cast length
                // passed in cast() is 220 + 30 = 250.
                origin = target.m_82546_(dir.m_82490_(220.0));
                // These locals shadow the static eye and look, and only give the first shot's
                // pose.
                Vec3 eye = target.m_82520_(-470.0, 90.0, -400.0);
                Vec3 look = target.m_82546_(dir.m_82490_(430.0));
                cast(List.of(
                        new Shot(8.0f, "d_rolling_in", eye, look),
                        new Shot(21.0f, "e_tiers_parting", null, null),
                        new Shot(37.0f, "f_tunnel_open", null, null),
                        new Shot(53.0f, "g_spear_forming", null, null),
                        new Shot(64.0f, "h_crown_drawn_back", null, null),
                        new Shot(p - 2.0f, "h2_breath", null, null),
                        new Shot(p + 1.0f, "i_loosed", null, null),
                        new Shot(p + 4.0f, "i2_launch", null, null),
                        new Shot(p + 10.0f, "j_diving", null, null),
                        new Shot(p + 16.0f, "j2_wake", null, null),
                        new Shot(p + 28.0f, "j3_wave", null, null),
                        new Shot(p + 44.0f, "j4_wave_late", null, null)
                ));
            }
            case 6 -> {
                target = at.m_82520_(0.0, 0.0, 18.0);
                dir = new Vec3(0.05, -1.0, -0.12).m_82541_();
                origin = target.m_82546_(dir.m_82490_(230.0));
                Vec3 eye = at.m_82520_(0.0, 2.0, 0.0);
                Vec3 look = at.m_82520_(0.0, 200.0, 30.0);
                cast(List.of(
                        new Shot(16.0f, "k_beneath_closed", eye, look),
                        new Shot(35.0f, "l_beneath_parting", null, null),
                        new Shot(56.0f, "m_beneath_forming", null, null),
                        new Shot(66.0f, "n_beneath_gathering", null, null),
                        new Shot(p - 2.0f, "n2_beneath_breath", null, null),
                        new Shot(p + 3.0f, "o_beneath_loosed", null, null),
                        new Shot(p + 14.0f, "o2_beneath_wave", null, null),
                        new Shot(p + 30.0f, "o3_beneath_wave_late", null, null)
                ));
            }
            case 7 -> {
                target = at.m_82520_(0.0, 0.0, 40.0);
                dir = new Vec3(0.0, -0.82, 0.57).m_82541_();
                origin = target.m_82546_(dir.m_82490_(300.0));
                // Horizontal axis across the flight path.
                Vec3 side = new Vec3(dir.f_82481_, 0.0, -dir.f_82479_).m_82541_();
                Vec3 behind = origin.m_82546_(dir.m_82490_(240.0));
                float along = 150.0f;
                // The pass camera sits 150 along the path from the origin, 16 to the side and 4
                // up.
                Vec3 passEye = origin.m_82549_(dir.m_82490_(along)).m_82549_(side.m_82490_(16.0))
                        .m_82520_(0.0, 4.0, 0.0);
                // Phase at which the spear passes the camera.
                float passAt = delay + along / 18.0f;
                cast(List.of(
                        new Shot(66.0f, "p_close_blade",
                                behind.m_82549_(side.m_82490_(80.0)).m_82549_(dir.m_82490_(-15.0)), behind),
                        new Shot(68.0f, "q_close_shaft",
                                origin.m_82546_(dir.m_82490_(340.0)).m_82549_(side.m_82490_(60.0)),
                                origin.m_82546_(dir.m_82490_(300.0))),
                        new Shot(passAt - 3.0f, "r_incoming", passEye, origin),
                        new Shot(passAt, "s_passing", passEye,
                                passEye.m_82546_(side.m_82490_(16.0)).m_82549_(dir.m_82490_(-40.0))),
                        new Shot(passAt + 2.5f, "t_away", passEye, target)
                ));
            }
            case 8 -> {
                GrandJudgmentClientState.clear();
                target = at.m_82520_(0.0, 0.0, 260.0);
                Vec3 start = at.m_82520_(0.0, 150.0, -10.0);
                dir = target.m_82546_(start).m_82541_();
                origin = start.m_82546_(dir.m_82490_(96.0));
                // The 18-per-phase rate used for passAt is applied here as well. The origin is 96
                // behind start, and start is about 308.9 from the target, so the distance is about
                // 404.9, and 80 + 404.9 / 18 gives a landAt of about 102.5.
                landAt = (float) delay + (float) (origin.m_82554_(target) / 18.0);
                cast(List.of(
                        new Shot(landAt - 6.0f, "u0_thrower_dive", start, target),
                        new Shot(landAt - 0.5f, "u1_thrower_hit", null, null)
                ));
            }
            case 9 -> {
                if (cast != null) {
                    // The last cast is ended here rather than cleared, because shootCast keeps it
                    // alive once step reaches 9.
                    GrandJudgmentClientState.end(cast, target, dir, true);
                }
                ThunderTridentImpactRenderer.start(target, dir);
                // This step only adds 3 ticks of wait before the u_impact capture; it takes no
                // screenshot itself.
                wait = 3;
                step++;
            }
            case 10 -> next(mc, "u_impact", 12);
            case 11 -> next(mc, "u2_planted_from_above", 16);
            case 12 -> place(target.m_82520_(-170.0, 30.0, -70.0), target.m_82520_(0.0, 70.0, 0.0), 6);
            case 13 -> next(mc, "u3_planted_side", 22);
            case 14 -> next(mc, "u4_crumbling", 14);
            case 15 -> next(mc, "u5_crumbled", 4);
            case 16 -> {
                // The player holds the trident for the charge shots.
                GrandJudgmentClientState.clear();
                onServer(mc, p2 -> p2.m_21008_(InteractionHand.MAIN_HAND,
                        new ItemStack(MyMod.THUNDER_TRIDENT.get())));
                // The 60-tick wait lets the item given on the server reach the client before
                // charging begins.
                place(at.m_82520_(3.6, 2.6, 4.2), at.m_82520_(0.0, 1.0, 0.0), 60);
            }
            case 17 -> {
                // Use is started on both the client and the server, and charging keeps the use key
                // held through the tick handler's key line.
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND,
                        new ItemStack(MyMod.THUNDER_TRIDENT.get()));
                mc.f_91074_.m_6672_(InteractionHand.MAIN_HAND);
                charging = true;
                mc.f_91066_.f_92095_.m_7249_(true);
                onServer(mc, p2 -> p2.m_6672_(InteractionHand.MAIN_HAND));
                // The charge shots then follow at 30, 70 and 88 ticks after use begins.
                wait = 30;
                step++;
            }
            case 18 -> next(mc, "v_charge_30", 40);
            case 19 -> next(mc, "w_charge_70", 32);
            case 20 -> next(mc, "x_charge_full", 18);
            case 21 -> place(at.m_82520_(0.8, 6.5, 2.0), at.m_82520_(0.0, 0.0, 0.4), 4);
            case 22 -> next(mc, "y_charge_held_above", 4);
            // Any step past the last case ends the run.
            default -> leave(mc);
        }
    }

    /**
     * Takes the screenshot for the current pose, then waits the given ticks before the next step.
     */
    private static void next(Minecraft mc, String name, int delay) {
        capture(mc, name);
        wait = delay;
        step++;
    }

    /**
     * Only sets the pose; the next tick's place(mc) moves the stand. The parameter shadows the
     * field, so the field is qualified.
     */
    private static void place(Vec3 nextEye, Vec3 nextLook, int wait) {
        eye = nextEye;
        look = nextLook;
        JudgmentfallPreview.wait = wait;
        step++;
    }

    /**
     * Each cast gets a new UUID so that phaseNow() never matches an earlier cast, and its length
     * is the origin-to-target distance plus 30.
     */
    private static void cast(List<Shot> list) {
        shots = list;
        shot = 0;
        cast = java.util.UUID.randomUUID();
        GrandJudgmentClientState.start(cast, origin, dir, target, origin.m_82554_(target) + 30.0);
    }

    // Captures each shot once the cast has reached its phase and the camera has had
    // two frames to settle after a move.
    private static void shootCast(Minecraft mc) {
        // Once the list is empty, casts from steps 5 to 7 are cleared and get 40 ticks to fade
        // before the next cast starts. The step 8 cast is left running for step 9.
        if (shot >= shots.size()) {
            shots = List.of();
            step++;
            wait = 4;
            if (step < 9) {
                GrandJudgmentClientState.clear();
                wait = 40;
            }
            return;
        }
        Shot now = shots.get(shot);
        float t = phaseNow();
        // The pose is compared by identity on purpose: once this shot's own vectors are in place,
        // later ticks do not reset movedAt.
        if (now.eyeAt() != null && (eye != now.eyeAt() || look != now.lookAt())) {
            eye = now.eyeAt();
            look = now.lookAt();
            movedAt = frames;
        }
        // A shot fires when its phase has been reached within 0.01, at least two frames have
        // passed since the last move, and the frame differs from the previous capture. Shots with
        // equal phases therefore land on different frames.
        boolean settled = !(t + 0.01f < now.phase()) && frames - movedAt >= 2 && frames != shotAt;
        if (!settled) {
            return;
        }
        capture(mc, now.name());
        shotAt = frames;
        shot++;
        // Move to the next shot's pose right away so it can settle before its capture.
        if (shot < shots.size() && shots.get(shot).eyeAt() != null) {
            eye = shots.get(shot).eyeAt();
            look = shots.get(shot).lookAt();
            movedAt = frames;
        }
    }

    // Counts rendered frames; shots wait on this to let a camera move settle.
    @SubscribeEvent
    public static void onFrame(RenderLevelStageEvent event) {
        // AFTER_SKY occurs once per rendered world frame, so frames counts frames rather than
        // ticks.
        if (out != null && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frames++;
        }
    }

    // Puts the camera stand at the eye, facing the look point, with no interpolation.
    private static void place(Minecraft mc) {
        Vec3 to = look.m_82546_(eye);
        // Yaw is atan2(-dx, dz) and pitch is the negated elevation. For step 6, to = (0, 198, 30),
        // which gives a yaw of 0 and a pitch of about -81.4, looking nearly straight up.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_,
                Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        // The stand's eye height is subtracted so that its eye, rather than its feet, lands on
        // eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // The previous-position fields are set equal to the current ones so that rendering has
        // nothing to interpolate from.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The view is switched only when needed; after leave() hands the view back, stage 3 no
        // longer reaches place(mc) because camera stays set but stage > 3 stops at the end.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // The image is saved as name.png in out, and the log records fps and the sky's last timing
        // in milliseconds. A failed capture is logged and the run carries on.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Judgmentfall preview captured {} ({} fps, sky {} ms)", name,
                    mc.m_260875_(), String.format("%.2f", JudgmentfallSky.lastNanos / 1e6));
        } catch (Exception e) {
            LOGGER.error("Judgmentfall preview capture failed: {}", name, e);
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        // When there is no integrated server or client player, the action is skipped silently.
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        // The player is looked up by UUID on the server thread, so the action runs later and not
        // before this method returns.
        server.execute(() -> {
            ServerPlayer serverPlayer = server.m_6846_().m_11259_(id);
            if (serverPlayer != null) {
                action.accept(serverPlayer);
            }
        });
    }

    // Hands the view back to the player, restores the GUI and leaves the world.
    private static void leave(Minecraft mc) {
        stage = 3;
        // Stage 3 waits 40 ticks so that leaving the level can finish before the world is deleted.
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        GrandJudgmentClientState.clear();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource storage = mc.m_91392_();
        // Returns early when the storage check for WORLD fails; deletion errors are only logged as
        // warnings.
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Judgmentfall preview could not delete {}", WORLD, e);
        }
    }
}
