/*
 * Drives an unattended screenshot run on the client, enabled only when the FW_LOOKS_PREVIEW
 * environment variable is set when the title screen first initialises. It deletes and recreates a
 * fixed world, builds a scripted list of Step records, and advances through them from the client
 * tick handler. Each Step can run a client action at once, queue a server action for the matching
 * ServerPlayer, aim the view from the player or from a placed ArmorStand, and after its delay save
 * a PNG named after its shot. The static driver fields carry the shared run state: stage moves 0
 * (world setup), 1 (settle and place camera), 2 (play steps), 3 (leave and wait), 4 (finished).
 */
package com.example.mymod.client;

import com.example.mymod.MyMod;
import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.playerdata.PlayerDataAccess;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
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
public final class LooksPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Its non-blank value both switches the run on and names the directory the PNG files are
     * written to.
     */
    private static final String ENV = "FW_LOOKS_PREVIEW";
    /**
     * deleteWorld removes this folder before the world is created and again after the run, so each
     * run starts from fresh storage.
     */
    private static final String WORLD = "zz_fw_looks_preview";
    /**
     * The camera ArmorStand is handed to m_104627_ on the client level under this id in stage 1.
     */
    private static final int CAMERA_ID = -434_344;

    private LooksPreview() {
    }

    /**
     * One scripted beat. shot is the PNG base name, or null for no capture. camera is an offset
     * added to the player's position, with null meaning the view stays on the player in first
     * person. server and client are optional actions started when the step begins. delay is the
     * number of client ticks before the shot and the next step, raised to at least 1 in next().
     */
    private record Step(
            @Nullable String shot,
            @Nullable Vec3 camera,
            @Nullable Consumer<ServerPlayer> server,
            @Nullable Runnable client,
            int delay
    ) {
    }

    /**
     * A capture step taken delay ticks after it starts; with delay 1 the shot is saved on the very
     * next client tick.
     */
    private static Step shot(String name, Vec3 camera, int delay) {
        return new Step(name, camera, null, null, delay);
    }

    private static Step server(Vec3 camera, Consumer<ServerPlayer> change, int delay) {
        return new Step(null, camera, change, null, delay);
    }

    private static Step client(Vec3 camera, Runnable change, int delay) {
        return new Step(null, camera, null, change, delay);
    }

    /**
     * Writes main to EquipmentSlot.MAINHAND and off to EquipmentSlot.OFFHAND through m_8061_, so
     * both hands are set together.
     */
    private static void hold(ServerPlayer player, ItemStack main, ItemStack off) {
        player.m_8061_(EquipmentSlot.MAINHAND, main);
        player.m_8061_(EquipmentSlot.OFFHAND, off);
    }

    /**
     * Passes raised to m_7249_ on the options field f_92095_. The script pairs each use(true) with
     * a later use(false), and leave() also calls use(false) in case a run stops while raised.
     */
    private static void use(boolean raised) {
        Minecraft.m_91087_().f_91066_.f_92095_.m_7249_(raised);
    }

    // 向观澜连斩发一次输入，序号逐次递增
    private static Step slash(Vec3 camera) {
        // SEQUENCE++ is evaluated when the server thread runs the lambda, so slashes get
        // increasing numbers in execution order. The delay of 0 becomes 1 in next(), so the
        // following shot step starts one tick later.
        return server(camera,
                p -> GuanlanCombat.input(p, false, SEQUENCE++), 0);
    }

    /**
     * Starts at 1000 and is only ever incremented, inside the slash lambdas.
     */
    private static long SEQUENCE = 1000L;

    /**
     * Builds the whole script in run order. The four camera vectors are offsets from the player's
     * position; for example front places the camera at player + (1.8, 1.7, 3.0).
     */
    private static List<Step> steps() {
        Vec3 front = new Vec3(1.8, 1.7, 3.0);
        Vec3 side = new Vec3(2.8, 1.5, 0.6);
        Vec3 high = new Vec3(5.5, 6.5, 6.5);
        Vec3 wide = new Vec3(3.5, 2.6, 5.5);

        List<Step> steps = new ArrayList<>();

        // (1) 小盾：镜与盾，主副手各一次
        for (String kind : new String[] {"mirror", "shield"}) {
            // The two loops give four cases, named g_mirror_main, g_mirror_off, g_shield_main and
            // g_shield_off, each with a rest shot and a raised shot.
            for (boolean off : new boolean[] {false, true}) {
                String f = "g_" + kind + (off ? "_off" : "_main");
                steps.add(server(null, p -> {
                    ItemStack s = new ItemStack(kind.equals("mirror")
                            ? MyMod.MIRROR_SHIELD.get()
                            : Items.f_42740_);
                    // When off is true the stack goes to the off-hand argument and the main-hand
                    // argument gets ItemStack.f_41583_; otherwise the two swap places.
                    hold(p, off ? ItemStack.f_41583_ : s, off ? s : ItemStack.f_41583_);
                }, 10));
                // Trace for one case: items set, 10 ticks; rest shot after 4 more; use(true), 8
                // ticks; raised shot 1 tick later; use(false), then 6 ticks before the next case
                // begins.
                steps.add(shot(f + "_rest", null, 4));
                steps.add(client(null, () -> use(true), 8));
                steps.add(shot(f + "_raised", null, 1));
                steps.add(client(null, () -> use(false), 6));
            }
        }

        // (2) 时之盾在主手，副手空手
        steps.add(server(null, p -> hold(p, new ItemStack(
                MyMod.TIME_SHIELD.get()), ItemStack.f_41583_), 20));
        steps.add(shot("a1_kersain_fp_rest", null, 4));
        steps.add(client(null, () -> use(true), 10));
        steps.add(shot("a2_kersain_fp_raised", null, 1));
        // use is still true here, so the raised pose is captured from the front and side offsets
        // before it is released at a5.
        steps.add(shot("a3_kersain_tp_front", front, 4));
        steps.add(shot("a4_kersain_tp_side", side, 4));
        steps.add(client(null, () -> use(false), 4));
        steps.add(shot("a5_kersain_tp_front_rest", front, 4));

        // (3) 时之盾在副手
        steps.add(server(null, p -> hold(p, ItemStack.f_41583_, new ItemStack(
                MyMod.TIME_SHIELD.get())), 10));
        steps.add(shot("a6_kersain_off_fp_rest", null, 4));
        steps.add(client(null, () -> use(true), 8));
        steps.add(shot("a7_kersain_off_fp_raised", null, 1));
        steps.add(client(null, () -> use(false), 6));

        // (4) 静默在副手：举起后放一轮箭，再从几个机位拍
        steps.add(server(null, p -> hold(p, ItemStack.f_41583_, new ItemStack(
                MyMod.THE_SILENCE.get())), 10));
        steps.add(shot("b1_silence_fp_rest", null, 4));
        // Trace: b2 starts 3 ticks after use(true) and is saved 1 tick later, at tick 4. b3 is
        // then saved 8 ticks after that, at tick 12.
        steps.add(client(null, () -> use(true), 3));
        steps.add(shot("b2_silence_fp_raising", null, 1));
        steps.add(shot("b3_silence_fp_raised", null, 8));
        // The volley is queued to the server thread, and b4 is saved 15 ticks after the volley
        // step begins.
        steps.add(server(null, LooksPreview::volley, 14));
        steps.add(shot("b4_field_fp", null, 1));
        steps.add(shot("b5_field_tp_wide", wide, 4));
        steps.add(shot("b6_field_tp_high", high, 4));
        steps.add(shot("b7_silence_tp_front", front, 4));
        steps.add(client(null, () -> use(false), 30));

        // (5) 观澜连斩：第一人称一遍，第三人称一遍
        steps.add(server(null, p -> hold(p, new ItemStack(
                MyMod.GUANLAN.get()), ItemStack.f_41583_), 20));
        // Pass 0 uses a null camera and the _fp suffix. Pass 1 repeats the same slash-and-shot
        // pattern from front with the _tp suffix.
        for (int pass = 0; pass < 2; pass++) {
            Vec3 eye = pass == 0 ? null : front;
            String t = pass == 0 ? "fp" : "tp";
            // Each pass sends three slash inputs, each followed by a short run of shots spaced 1
            // to 3 ticks apart.
            steps.add(slash(eye));
            steps.add(shot("c1a_" + t, eye, 1));
            steps.add(shot("c1b_" + t, eye, 1));
            steps.add(shot("c1c_" + t, eye, 1));
            steps.add(slash(eye));
            steps.add(shot("c1d_" + t, eye, 1));
            steps.add(shot("c1e_wave_" + t, eye, 2));
            steps.add(shot("c2a_" + t, eye, 3));
            steps.add(shot("c2b_" + t, eye, 1));
            steps.add(shot("c2c_" + t, eye, 1));
            steps.add(slash(eye));
            steps.add(shot("c2d_" + t, eye, 1));
            steps.add(shot("c2e_wave_" + t, eye, 2));
            steps.add(shot("c3a_" + t, eye, 3));
            steps.add(shot("c3b_" + t, eye, 1));
            steps.add(shot("c3c_" + t, eye, 1));
            steps.add(shot("c3d_" + t, eye, 1));
            steps.add(shot("c3e_wave_" + t, eye, 2));
            steps.add(shot("c3f_settle_" + t, eye, 4));
            // 每遍之后停 40 刻
            steps.add(new Step(null, eye, null, null, 40));
        }

        // (6) 落日戴在头上：白天、黄昏、夜晚
        steps.add(server(front, p -> { hold(p, ItemStack.f_41583_, ItemStack.f_41583_);
            p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.SETTING_SUN.get()));
        }, 20));
        steps.add(shot("d1_sun_day_front", front, 4));
        steps.add(shot("d2_sun_day_side", side, 4));
        // Each of these server steps waits 30 ticks before its shot is taken.
        steps.add(server(front, p -> p.m_284548_().m_8615_(12_600), 30));
        steps.add(shot("d3_sun_dusk_front", front, 4));
        steps.add(server(front, p -> p.m_284548_().m_8615_(18_000), 30));
        steps.add(shot("d4_sun_night_front", front, 4));
        steps.add(shot("d5_sun_night_back", new Vec3(-1.2, 2.2, -3.0), 4));
        // 拆下头饰，时间拨回 6000
        steps.add(server(front, p -> { p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            p.m_284548_().m_8615_(6000); }, 20));

        // (7) 虚空行者 第一人称
        steps.add(server(null, p -> VoidWalkerStateHandler.startManual(p), 2));
        steps.add(shot("e1_void_fp_opening", null, 1));
        steps.add(shot("e2_void_fp_opening", null, 3));
        steps.add(shot("e3_void_fp_full", null, 12));
        // The 3.2 subtracted from the second coordinate here is added back two steps later, and
        // that same step also shifts the other two coordinates by 1.5 and 3.0. The step after e6
        // subtracts 3.2 once more.
        steps.add(server(null, p -> p.m_6021_(p.m_20185_(), p.m_20186_() - 3.2, p.m_20189_()), 6));
        steps.add(shot("e4_void_fp_buried", null, 4));
        steps.add(server(null, p -> p.m_6021_(p.m_20185_() + 1.5, p.m_20186_() + 3.2, p.m_20189_() + 3.0), 5));
        steps.add(shot("e5_void_fp_moved", null, 20));
        steps.add(shot("e6_void_fp_pull", null, 45));
        steps.add(server(null, p -> p.m_6021_(p.m_20185_(), p.m_20186_() - 3.2, p.m_20189_()), 4));
        steps.add(shot("e7_void_fp_last_buried", null, 12));
        steps.add(shot("e8_back_fp", null, 14));

        // (8) 虚空行者 第三人称：裂隙进出
        steps.add(server(front, p -> { PlayerDataAccess.update(p,
                d -> d.clearSkillTimer("void_walker_cooldown_until"), true);
            p.m_36335_().m_41527_(MyMod.VOID_WALKER.get());
            p.m_6021_(8.5, p.m_20186_(), 8.5); }, 20));
        steps.add(server(wide, p -> VoidWalkerStateHandler.startManual(p), 1));
        steps.add(shot("f1_rift_in", wide, 2));
        steps.add(shot("f2_rift_in", wide, 4));
        steps.add(shot("f3_rift_in", wide, 6));
        // Sets void_walker_active_until to the value read through m_46467_() plus 2. The f4 to f6
        // shots then follow at 1, 4 and 10 ticks.
        steps.add(server(wide, p -> PlayerDataAccess.update(p,
                d -> d.setSkillTimer("void_walker_active_until",
                        p.m_20194_().m_129783_().m_46467_() + 2), true), 3));
        steps.add(shot("f4_rift_out", wide, 1));
        steps.add(shot("f5_rift_out", wide, 3));
        steps.add(shot("f6_rift_out", wide, 6));
        // After f6 is saved, this empty step waits 10 ticks; next() then runs past the end of the
        // list and calls leave().
        steps.add(new Step(null, null, null, null, 10));

        // FW_LOOKS_PREVIEW_ONLY=substr 只拍文件名含此串的帧；其余帧照常执行，只是不截图
        String only = System.getenv("FW_LOOKS_PREVIEW_ONLY");
        // Replaced steps keep their camera, actions and delay, so timing and world changes stay
        // the same and only the capture is skipped. For example, the value void keeps e1 through
        // e7 but not e8_back_fp.
        if (only != null && !only.isBlank()) {
            List<Step> kept = new ArrayList<>();
            for (Step s : steps) {
                kept.add(s.shot == null || s.shot.contains(only)
                        ? s : new Step(null, s.camera, s.server, s.client, s.delay));
            }
            steps = kept;
        }
        return steps;
    }

    /**
     * Spawns six arrows on an arc of radius 7.5 around the player, each aimed at the point 1.2
     * above the player's position.
     */
    private static void volley(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < 6; i++) {
            // i = 0..5 gives -60, -36, -12, 12, 36 and 60 degrees.
            double angle = Math.toRadians(-60 + i * 24);
            // The sine goes to the first axis and the cosine to the third, so 0 degrees lies 7.5
            // along the third axis. Odd i adds 0.8 to the height, giving 1.4 or 2.2.
            Vec3 origin = player.m_20182_().m_82520_(
                    Math.sin(angle) * 7.5, 1.4 + (i % 2) * 0.8, Math.cos(angle) * 7.5);
            Arrow arrow = new Arrow(level, origin.f_82479_, origin.f_82480_, origin.f_82481_);
            Vec3 to = player.m_20182_().m_82520_(0.0, 1.2, 0.0).m_82546_(origin);
            // The aim vector is origin-to-target with 0.6 added to its second component; 1.1F and
            // 0.0F are passed as the last two arguments.
            arrow.m_6686_(to.f_82479_, to.f_82480_ + 0.6, to.f_82481_, 1.1F, 0.0F);
            level.m_7967_(arrow);
        }
    }

    /**
     * Places blocks relative to the player's block position c, and then spawns three zombies. It
     * runs after the player has been moved in stage 0.
     */
    private static void scene(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos c = player.m_20183_();
        // 六根柱子：{x, z, 高度}
        for (int[] t : new int[][] {{-3, 7, 4}, {4, 9, 6}, {-6, 14, 9}, {7, 18, 5}, {-2, 26, 12}, {10, 32, 8}}) {
            // For {x, z, h}, one column from y = 0 to h - 1 is filled at c + (x, y, z); for
            // example {-2, 26, 12} fills 12 blocks.
            for (int y = 0; y < t[2]; y++) {
                level.m_46597_(c.m_7918_(t[0], y, t[1]), Blocks.f_50222_.m_49966_());
            }
        }
        // 小屋：四面墙留一处门洞，上面盖一层顶
        for (int x = -4; x <= 0; x++) {
            for (int z = 10; z <= 13; z++) {
                for (int y = 0; y < 3; y++) {
                    // The box spans x -4..0 and z 10..13 with walls from y 0 to 2. The gap at x =
                    // -2, z = 10 covers y 0 and 1 only, so y 2 above the gap stays filled.
                    boolean wall = x == -4 || x == 0 || z == 10 || z == 13;
                    if (wall && !(z == 10 && x == -2 && y < 2)) {
                        level.m_46597_(c.m_7918_(x, y, z), Blocks.f_50705_.m_49966_());
                    }
                }
                // The roof layer at y = 3 covers all 5 by 4 columns, including the interior.
                level.m_46597_(c.m_7918_(x, 3, z), Blocks.f_50745_.m_49966_());
            }
        }
        // 远处的一面墙
        for (int x = -20; x <= 20; x++) {
            for (int y = 0; y < 6; y++) {
                level.m_46597_(c.m_7918_(x, y, 45), Blocks.f_152589_.m_49966_());
            }
        }
        // 三只不动的僵尸
        husk(player, 3.0, -15.0);
        husk(player, 3.4, 20.0);
        husk(player, 6.0, 5.0);
    }

    /**
     * Places a Zombie dist blocks from the player at angle degrees, with the same sine/cosine axes
     * as volley. If m_20615_ returns null, nothing is spawned.
     */
    private static void husk(ServerPlayer player, double dist, double angle) {
        ServerLevel level = player.m_284548_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            return;
        }
        double a = Math.toRadians(angle);
        Vec3 at = player.m_20182_().m_82520_(Math.sin(a) * dist, 0.0, Math.cos(a) * dist);
        // The fourth argument, 180.0F, is the same for all three zombies.
        zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_)
                .m_22100_(1000.0);
        zombie.m_21153_(1000.0F);
        level.m_7967_(zombie);
    }

    // ---- driver ----

    private static boolean started;
    /**
     * Stays null until a run starts, and onClientTick returns at once while it is null, so a
     * normal launch does nothing.
     */
    private static Path out;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call moves to step 0.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step ends in stage 2, or before stage 3 finishes.
     */
    private static int wait;
    private static int stage;
    /**
     * Counted across stages 0 to 2 combined and never reset. The limit 30 * 240 is 7200 ticks.
     */
    private static int timeout;
    private static ArmorStand camera;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(env);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed first WorldOptions argument keeps generation identical between runs.
                minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261113L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                LOGGER.error("Looks preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, and stage 4 ends all further work.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // If a PauseScreen is showing, m_91152_(null) is called before the stage logic runs.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // 收尾阶段不再计超时，否则每刻重新 leave，永远退不出
        if (stage < 3 && ++timeout > 30 * 240) {
            LOGGER.error("Looks preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player, an integrated server and no open screen are all present
                // before queuing the one-time server setup.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                        || minecraft.f_91080_ != null) {
                    return;
                }
                onServer(minecraft, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(6000);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // The player is moved before scene() runs in the same lambda, so the scene is
                    // built around 8.5/8.5.
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0.0F, 0.0F);
                    p.m_150109_().m_6836_(8, new ItemStack(
                            MyMod.VOID_WALKER.get()));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 18000, 4, false, false));
                    scene(p);
                });
                stage = 1;
                // Gives the setup 80 ticks before the camera is created.
                wait = 80;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The ArmorStand is only added on the client level under CAMERA_ID; it is never
                // spawned through the server.
                camera = new ArmorStand(
                        EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                // 每刻都重新摆一次视角
                if (index < steps.size()) {
                    frame(minecraft, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                // The shot is saved only after wait has reached 0, meaning after the step's
                // actions have had delay ticks to take effect.
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
            }
            // Stage 3: counts down the 40 ticks set by leave(), then moves to stage 4 before
            // deleting the world, so this branch runs its cleanup only once.
            default -> {
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Looks preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
        }
    }

    /**
     * The client action runs right away on this tick, while the server action is only queued; the
     * server action may therefore finish after the client one. wait = max(1, delay) turns a 0
     * delay into 1.
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        if (step.client != null) {
            step.client.run();
        }
        if (step.server != null) {
            onServer(minecraft, step.server);
        }
        wait = Math.max(1, step.delay);
    }

    /**
     * Fixes the player's angles at 0 and 4 every tick. A null camera keeps first person with the
     * player as the view entity; otherwise the ArmorStand is placed at the offset and turned
     * toward the player.
     */
    private static void frame(Minecraft minecraft, Step step) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        // 玩家朝向固定：正北，略低头
        player.m_146922_(0.0F);
        player.m_146926_(4.0F);
        player.f_19859_ = 0.0F;
        player.f_19860_ = 4.0F;
        player.m_5616_(0.0F);
        player.f_20883_ = 0.0F;
        player.f_20884_ = 0.0F;
        if (step.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }
        // 机位相对玩家，镜头朝向玩家身上 1.2 格高处
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.f_91066_.f_92062_ = true;
        Vec3 eye = minecraft.f_91074_.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 place = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 look = eye.m_82546_(place);
        // Example with front: look = (0, 1.2, 0) - (1.8, 1.7, 3.0) = (-1.8, -0.5, -3.0). yaw =
        // atan2(1.8, -3.0) ≈ 149.0 degrees, and pitch = -atan2(-0.5, 3.50) ≈ 8.1 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The second coordinate is lowered by camera.m_20192_() before the stand is positioned.
        camera.m_7678_(place.f_82479_, place.f_82480_ - camera.m_20192_(), place.f_82481_, yaw, pitch);
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // Only switches the view entity when it is not already the camera, because frame runs
        // every tick.
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    /**
     * Writes <name>.png into out, and try-with-resources closes the image. A failure is logged and
     * the run continues with the next step.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage img = Screenshot.m_92279_(minecraft.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Looks preview captured {} (player at {})", name,
                    minecraft.f_91074_ == null ? "-" : minecraft.f_91074_.m_20182_());
        } catch (Exception e) {
            LOGGER.error("Looks preview capture failed: {}", name, e);
        }
    }

    /**
     * The UUID is read on the client thread, then the lookup and change run on the server thread
     * through server.execute. If the server, the local player or the ServerPlayer is missing, the
     * change is skipped without an error.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> change) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                change.accept(player);
            }
        });
    }

    /**
     * Reached from next() at the end of the script or from the timeout. It moves to stage 3 with a
     * 40-tick wait, undoes use and the camera view, and, when a level is loaded, calls m_7462_ and
     * shows the saving screen.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        use(false);
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if m_78255_ reports no folder named WORLD. A deletion error is only logged as a
     * warning, so callers carry on.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Looks preview could not delete {}", WORLD, e);
        }
    }
}
