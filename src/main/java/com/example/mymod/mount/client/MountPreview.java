package com.example.mymod.mount.client;

import com.example.mymod.MyMod;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.mount.MountEntity;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountRoster;
import com.example.mymod.mount.MountService;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

/**
 * Preview driver that walks through the mount loop in a throwaway flat world and
 * screenshots each beat. It runs the steps on the integrated server and views them
 * through an invisible armour stand used as the camera entity.
 *
 * <p>Enabled by setting the {@code FW_MOUNT_PREVIEW} environment variable to the
 * directory the screenshots are written to; the run starts from the title screen and
 * quits the client when done.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
@SuppressWarnings({"deprecation", "null"})
public final class MountPreview {

    private static final String ENV = "FW_MOUNT_PREVIEW";
    private static final String WORLD = "zz_fw_mount_preview";
    /** Client-side decorations carry negative ids so they can never shadow a real entity. */
    private static final int CAMERA_ID = -575_762;

    /** One beat of the walk-through. */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                        @Nullable Consumer<ServerPlayer> server, int delay) {}

    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    private static int index = -1;
    private static int wait;

    /** 0 waiting for the world -> 1 settling -> 2 running steps -> 3 leaving -> 4 done. */
    private static int stage;
    private static int timeout;
    /** Invisible stand used as the camera entity. */
    private static @Nullable ArmorStand camera;
    /** Ticks left in which the player is nudged forward by {@link #PACE}. */
    private static int walking;

    private MountPreview() {}

    /** Distance the player is moved forward per walking tick. */
    private static final double PACE = 0.215;

    // Each step may queue a server action when it starts and lasts delay ticks. A null camera
    // means the player's own view, and a non-null shot is saved as a screenshot at the end of the
    // step. Camera and target are offsets from the player's position.
    private static List<Step> steps() {
        Vec3 me = new Vec3(0, 1, 0);
        Vec3 far = new Vec3(6, 7, -4);
        Vec3 rightFront = new Vec3(4.2, 1.6, 2.5);
        Vec3 leftFront = new Vec3(-4.2, 1.6, 2.5);
        Vec3 rightSide = new Vec3(0, 1.1, 2.5);

        List<Step> s = new ArrayList<>();

        // Grant both mounts and select Daisy.
        s.add(new Step(null, null, null, p -> {
            MountService.grant(p, MountKind.LITTLE_DAISY, true);
            MountService.grant(p, MountKind.RAREST_STEED, false);
            // The first mount is granted with true and the second with false before Daisy is
            // selected.
            MountRoster.of(p).select(MountKind.LITTLE_DAISY);
        }, 20));
        s.add(new Step("00_granted_chat", null, null, null, 2));

        // --- Beat 1: the call ----------------------------------------------------------
        s.add(new Step(null, far, new Vec3(0, 0, -5), MountService::pressed, 2));
        s.add(new Step("01_daisy_call_a", far, new Vec3(0, 0, -5), null, 6));
        s.add(new Step("01_daisy_call_b", far, new Vec3(0, 0, -5), null, 8));
        s.add(new Step("01_daisy_call_c", far, new Vec3(0, 0, -3), null, 30));

        // --- Beat 2: Daisy up close -----------------------------------------------------
        s.add(new Step(null, rightFront, rightSide, place(0.0, 2.5, 0f), 6));
        s.add(new Step("02_daisy_left", rightFront, rightSide, null, 2));
        s.add(new Step("02_daisy_right", leftFront, rightSide, null, 2));
        s.add(new Step("02_daisy_head_left", new Vec3(1.6, 2.0, 5.2), new Vec3(0, 1.6, 3.6), null, 2));
        s.add(new Step("02_daisy_head_right", new Vec3(-1.6, 2.0, 5.2), new Vec3(0, 1.6, 3.6), null, 2));
        s.add(new Step("02_daisy_front", new Vec3(1.5, 1.8, 6.5), rightSide, null, 2));

        // --- The codex ------------------------------------------------------------------
        // Give both mounts some ridden distance before opening the mounts page.
        s.add(new Step(null, null, null, p -> {
            MountRoster.of(p).addRidden(MountKind.LITTLE_DAISY, 3_200);
            MountRoster.of(p).addRidden(MountKind.RAREST_STEED, 640);
            MountService.sync(p);
        }, 6));
        // The 30 ticks let the client open the codex before the screenshot.
        s.add(new Step(null, null, null, p -> book(), 30));
        s.add(new Step("02_codex_mounts", null, null, null, 2));
        // Select the rarest steed while the page is open, then switch back to Daisy.
        s.add(new Step(null, null, null, p -> { MountRoster.of(p).select(MountKind.RAREST_STEED); MountService.sync(p); }, 10));
        s.add(new Step("02_codex_mounts_rarest", null, null, null, 2));
        s.add(new Step(null, null, null, p -> { MountRoster.of(p).select(MountKind.LITTLE_DAISY); MountService.sync(p); }, 2));
        s.add(new Step(null, null, null, p -> closeBook(), 6));

        // --- Beat 3: the ride -----------------------------------------------------------
        s.add(new Step(null, rightFront, new Vec3(0, 1.4, 0), ride(), 8));
        s.add(new Step("03_daisy_ridden_left", new Vec3(4.0, 2.0, 0.5), new Vec3(0, 1.4, 0), null, 2));
        s.add(new Step("03_daisy_ridden_back", new Vec3(1.5, 2.6, -4.5), new Vec3(0, 1.4, 0), null, 2));

        // --- Each weapon held while riding ------------------------------------------------
        s.add(new Step(null, null, null, hold(MyMod.VICTORY.get()), 6));
        s.add(new Step("03w_victory", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.TIANSHU_EDICT_SWORD.get()), 6));
        s.add(new Step("03w_tianshu_edict_sword", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.WE_CAN_CHANGE_EVERYTHING.get()), 6));
        s.add(new Step("03w_we_can_change_everything", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.SIEGEBREAKER.get()), 6));
        s.add(new Step("03w_siegebreaker", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.SORACH_THROAT.get()), 6));
        s.add(new Step("03w_sorach_throat", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.REBIRTH_SWORD.get()), 6));
        s.add(new Step("03w_rebirth_sword", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(MyMod.BLAZING_SUN.get()), 6));
        s.add(new Step("03w_blazing_sun", new Vec3(-3.6, 2.0, 1.2), new Vec3(0, 1.5, 0), null, 2));
        s.add(new Step(null, null, null, hold(Items.f_41852_), 2));

        // --- Beat 4: pressing again sends her away ------------------------------------------
        s.add(new Step(null, far, me, MountService::pressed, 4));
        s.add(new Step("04_daisy_leave_a", far, me, null, 8));
        s.add(new Step("04_daisy_leave_b", far, me, null, 20));

        // Wait for her to be gone before switching mounts.
        s.add(new Step(null, null, null, null, 120));

        // --- Beat 5: calling the rarest steed -------------------------------------------
        s.add(new Step(null, far, new Vec3(0, 0, -5), p -> {
            MountRoster.of(p).select(MountKind.RAREST_STEED);
            MountService.pressed(p);
        }, 8));
        s.add(new Step("05_rarest_call", far, new Vec3(0, 0, -4), null, 40));

        // --- Beat 6: the rarest steed up close ------------------------------------------
        s.add(new Step(null, rightFront, rightSide, place(0.0, 2.5, 0f), 6));
        s.add(new Step("06_rarest_left", rightFront, rightSide, null, 2));
        s.add(new Step("06_rarest_right", leftFront, rightSide, null, 2));
        s.add(new Step("06_rarest_front", new Vec3(1.5, 2.0, 6.5), rightSide, null, 2));

        // --- Beat 7: in the saddle -------------------------------------------------------
        s.add(new Step(null, rightFront, new Vec3(0, 1.4, 0), ride(), 8));
        s.add(new Step("07_rarest_ridden_left", new Vec3(4.0, 2.2, 0.5), new Vec3(0, 1.6, 0), null, 2));
        s.add(new Step("07_rarest_ridden_back", new Vec3(1.5, 2.8, -4.5), new Vec3(0, 1.6, 0), null, 2));

        // --- Beat 8: the leap -------------------------------------------------------------
        s.add(new Step(null, null, null, ServerPlayer::m_8127_, 6));       // dismount
        // The steed is put back 2.5 ahead of the player after dismounting, so the leap starts from
        // the spot used in beat 6.
        s.add(new Step(null, rightFront, rightSide, place(0.0, 2.5, 0f), 4));
        s.add(new Step(null, rightFront, rightSide, leap(), 3));
        // The aim is raised to y 2.0 to keep the steed in frame while it rises from the 0.9 upward
        // impulse.
        s.add(new Step("08_rarest_leap_a", rightFront, new Vec3(0, 2.0, 2.5), null, 4));
        s.add(new Step("08_rarest_leap_b", rightFront, new Vec3(0, 2.0, 2.5), null, 4));

        // --- Beat 9: the mount is driven off by damage ------------------------------------
        s.add(new Step(null, far, me, drive(), 4));
        s.add(new Step("09_driven_off_a", far, new Vec3(0, 0, 3), null, 10));
        s.add(new Step("09_driven_off_b", far, new Vec3(0, 0, 8), null, 10));

        // --- Beat 10: the resting bar ------------------------------------------------------
        s.add(new Step("09_driven_off_bar", null, null, null, 2));
        s.add(new Step(null, null, null, MountService::pressed, 4));
        s.add(new Step("10_resting_bar", null, null, null, 2));

        // --- Beat 11: reset the roster, then a fresh arrival -------------------------------
        s.add(new Step(null, null, null, p -> { MountRoster.of(p).reset(); MountService.sync(p); }, 4));

        // After the roster reset, the arrival is triggered directly, not through a key press.
        s.add(new Step(null, far, new Vec3(0, 0, -5), p -> MountService.arrive(p, MountKind.RAREST_STEED), 30));
        s.add(new Step("11_arrival", far, new Vec3(0, 0, -3), null, 40));
        s.add(new Step("11_arrival_chat", null, null, null, 2));

        return s;
    }

    /** Moves the active mount to the given offset from the player, facing the given yaw. */
    private static Consumer<ServerPlayer> place(double dx, double dz, float yaw) {
        // Every call site passes yaw 0, matching the yaw frame() pins on the player.
        return p -> {
            MountEntity m = MountService.active(p);
            // With no active mount this step does nothing, as in ride(), leap() and drive().
            if (m == null) return;
            // Stop any current path so the mount stays where it is put.
            m.m_21573_().m_26573_();
            m.m_7678_(p.m_20185_() + dx, p.m_20186_(), p.m_20189_() + dz, yaw, 0);
            m.m_5616_(yaw);
            m.f_20883_ = yaw;
        };
    }

    /** Opens the codex on its mounts page, on the client thread. */
    private static void book() {
        Minecraft mc = Minecraft.m_91087_();
        // book() is reached from a server-side step, so the screen change is handed back to the
        // client thread. closeBook does the same.
        mc.execute(() -> {
            CodexScreen screen = CodexScreen.reopen();
            mc.m_91152_(screen);
            screen.openMounts();
        });
    }

    private static void closeBook() {
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> mc.m_91152_(null));
    }

    private static Consumer<ServerPlayer> hold(Item item) {
        return p -> p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private static Consumer<ServerPlayer> ride() {
        return p -> {
            MountEntity m = MountService.active(p);
            if (m != null) p.m_20329_(m);
        };
    }

    /** Gives the active mount an upward and forward impulse. */
    private static Consumer<ServerPlayer> leap() {
        return p -> {
            MountEntity m = MountService.active(p);
            if (m == null) return;
            m.m_20334_(0.0, 0.9, 0.25);
            m.f_19812_ = true;
        };
    }

    /** Dismounts the player and hits the mount hard, with a zombie as the attacker. */
    private static Consumer<ServerPlayer> drive() {
        return p -> {
            MountEntity m = MountService.active(p);
            if (m == null) return;
            // The player is dismounted only when riding this mount.
            if (p.m_20202_() == m) p.m_8127_();
            // The zombie only serves as the damage source; it is never added to the level.
            Zombie z = new Zombie(p.m_9236_());
            z.m_6034_(m.m_20185_() - 2.0, m.m_20186_(), m.m_20189_() - 2.0);
            m.f_19802_ = 0;
            m.m_6469_(p.m_269291_().m_269333_(z), 200f);
        };
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started is never reset. The preview runs at most once per client session, even when the
        // title screen is initialised again.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) return;

        started = true;
        out = Path.of(env);
        steps = steps();

        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A world left over from an earlier run under the same name is removed first, so
                // each run starts fresh.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The seed is fixed so every run generates the same world.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261121L, false, false),
                        access -> access
                                .m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception ex) {
                // If setup fails, the client quits, just as it does at the end of a run.
                mc.m_91395_();
            }
        });
    }

    @SuppressWarnings("resource")
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Nothing runs unless the environment variable set out, and nothing runs once stage 4 is
        // reached.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Close the pause menu if it opens anyway.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // This counts every client tick in stages 0 to 2, including while the world is still being
        // created. 4800 ticks is about four minutes at 20 ticks per second, after which the run
        // leaves early. leave() sets stage 3, so the count stops there.
        if (stage < 3 && ++timeout > 4800) {
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Stage 0 waits until a local player and the integrated server both exist and no
                // screen is showing.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, sp -> {
                    // Fixed time of day, no daylight or weather cycle, no mob spawning;
                    // then move the player into place.
                    ServerLevel lvl = sp.m_284548_();
                    lvl.m_8615_(6_000L);
                    lvl.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, lvl.m_7654_());
                    sp.m_8999_(lvl, 8.5, sp.m_20186_(), 8.5, 0, 0);
                });
                stage = 1;
                // This gives a 60-tick settle after the server setup is queued, before the camera
                // stand is created.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The stand exists only in the client level, and it is created once per run.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);   // invisible
                camera.m_20242_(true);  // no gravity
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Nudge the player forward while walking ticks remain.
                if (walking > 0 && mc.f_91074_ != null) {
                    --walking;
                    mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                            mc.f_91074_.m_20189_() + PACE);
                }
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                // index is always valid here, because next() leaves stage 2 as soon as index
                // reaches the end of the list.
                Step done = steps.get(index);
                if (done.shot != null) capture(mc, done.shot);
                next(mc);
            }
            case 3 -> {
                if (--wait > 0) return;
                stage = 4;
                // The preview world is removed again so it does not stay in the saves.
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> { }
        }
    }

    private static void next(Minecraft mc) {
        ++index;
        // Running out of steps ends the run the same way the timeout does.
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) onServer(mc, step.server);
        // Every step lasts at least one tick. Its screenshot is taken on the last tick, after
        // frame() has run for that tick.
        wait = Math.max(1, step.delay);
    }

    /**
     * Holds the player's rotation fixed every tick. When the step has a camera position,
     * the camera stand is placed there looking at the target and used as the view;
     * otherwise the view is the player's own.
     */
    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        // The player is held at yaw 0 and pitch 20 every tick. Yaw 0 faces +z, the same direction
        // place() offsets the mount by dz. This keeps player-view shots and the placed mount lined
        // up from run to run.
        mc.f_91074_.m_146922_(0f);
        mc.f_91074_.m_146926_(20f);
        mc.f_91074_.f_19859_ = 0f;
        mc.f_91074_.f_19860_ = 20f;
        mc.f_91074_.m_5616_(0f);
        mc.f_91074_.f_20886_ = 0f;
        mc.f_91074_.f_20883_ = 0f;
        mc.f_91074_.f_20884_ = 0f;

        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }

        mc.f_91066_.f_92062_ = true;
        Vec3 aim = mc.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 dir = aim.m_82546_(eye);
        // Minecraft yaw is 0 along +z and 90 along -x, hence atan2(-x, z); positive pitch looks
        // down. For the camera at (4.2, 1.6, 2.5) aimed at (0, 1.1, 2.5), dir is (-4.2, -0.5, 0),
        // which gives yaw 90 and pitch about 6.8.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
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

    private static void capture(Minecraft mc, String shot) {
        // NativeImage is closed by try-with-resources. A failed screenshot is ignored so the rest
        // of the run continues. Files named after each shot overwrite those from a previous run.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(shot + ".png"));
        } catch (Exception ignored) {
        }
    }

    /** Every gameplay poke runs on the integrated server's own thread, looked up fresh. */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server != null && mc.f_91074_ != null) {
            UUID id = mc.f_91074_.m_20148_();
            // Steps run on the client tick, but gameplay changes are queued to the server thread,
            // so their effect shows up some ticks later. For that reason, action steps carry their
            // own delay and screenshots sit in separate steps after them.
            server.execute(() -> {
                // The player is looked up by UUID when the task runs, not when it is queued. If no
                // player is found, the action is dropped without notice.
                ServerPlayer fresh = server.m_6846_().m_11259_(id);
                if (fresh != null) action.accept(fresh);
            });
        }
    }

    // leave() is also reached from stage 0 or 1 on timeout, when no camera has been set. The view
    // is handed back to the player either way.
    private static void leave(Minecraft mc) {
        stage = 3;
        // The 40 ticks here pass before the world is deleted and the client quits.
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // Disconnect and show the saving screen while the world is unloaded.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        // Deletion errors are swallowed so that both startup and shutdown go on.
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
