/*
 * Runs an unattended filming session on the client. When the title screen first opens with
 * FW_GLAIVE_PREVIEW set, it builds a fresh survival world in a dedicated game directory and then
 * steps through a list of scripted takes, one client tick at a time. For each take, the integrated
 * server resets the player and spawns its targets. The client then replays timed presses, poses
 * either the player view or an invisible armor-stand camera, and hands screenshots to a
 * three-thread writer pool. The static fields stage, index, tick, wait and timeout carry the run
 * from setup (0) through settling (1), filming (2) and shutdown (3) to done (4). Render ticks add
 * extra "smooth" frames between client ticks while the film clock is slowed.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.MyMod;
import com.example.mymod.dragontongue.DragonCasting;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.client.DragonPerfCheck;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.glaive.GlaiveCombat;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.GlaiveSuspension;
import com.example.mymod.glaive.appearance.GlaiveAppearanceDefinition;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.prototype.FilmClock;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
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

import org.slf4j.Logger;

/**
 * Scripted preview run that films glaive takes in an isolated world.  The "_lag" takes
 * predict their input immediately and send it three ticks later.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaivePreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Output directory.  Set this environment variable to enable the preview. */
    private static final String ENV = "FW_GLAIVE_PREVIEW";
    /** Optional look keys from FW_GLAIVE_PREVIEW_LOOK for preview captures. */
    private static Integer previewLook;
    /**
     * Fixed so the generated preview world is the same on every run; it is also handed to
     * DragonPerfCheck.finish at the end.
     */
    private static final long WORLD_SEED = 20261119L;
    /**
     * When true, the run is a survey: no screenshots, traces, smooth frames or slowed film clock,
     * and the scene name and tick are reported to DragonPerfCheck on each filming tick.
     */
    private static final boolean PERF = DragonPerfCheck.ENABLED
            && DragonPerfCheck.SURVEY;
    /**
     * Save name of the preview world; any world with this name is deleted before creation and
     * again after filming.
     */
    private static final String WORLD = "zz_fw_glaive_preview";
    /**
     * Entity id under which the armor-stand camera is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -636_363;
    /**
     * Press kinds, stored as the second element of each {tick, kind} pair: A and U go to
     * GlaiveClient, AWAY and BACK switch held slots, CLAUSE+n speaks CLAUSES[n], and CLOSE speaks
     * the closing word.
     */
    private static final int AWAY = 90;
    private static final int BACK = 91;
    private static final int A = 0;
    private static final int U = 1;
    /**
     * Valid clause kinds run from 80 to 84 because CLAUSES has five entries; hear(5, ...) uses all
     * of them.
     */
    private static final int CLAUSE = 80;
    private static final int CLOSE = 89;
    /**
     * Indexed by kind - CLAUSE; only index 0 also passes DragonWord.ALSO to DragonCasting.speak.
     */
    private static final DragonWord[] CLAUSES = {
            DragonWord.FALL, DragonWord.BURN, DragonWord.REND, DragonWord.HUSH, DragonWord.HALT
    };
    /**
     * Read once at class load. Because slow() never returns below 1, a setting of 1 or lower
     * disables the render-tick smooth frames.
     */
    private static final float SLOW = slow();
    /**
     * Smooth frames per client tick: a file is due at every third of a tick.
     */
    private static final int SUB = 3;

    /**
     * Parses FW_GLAIVE_PREVIEW_SLOW. For example, "2.5" gives 2.5 and "0.3" is raised to 1.0,
     * while an unset or unparsable value gives 4.0.
     */
    private static float slow() {
        try {
            String value = System.getenv("FW_GLAIVE_PREVIEW_SLOW");
            return value == null
                    ? 4.0F
                    : Math.max(1.0F, Float.parseFloat(value.trim()));
        } catch (NumberFormatException ignored) {
            return 4.0F;
        }
    }
    /**
     * Daemon threads so that PNG writing stays off the client thread and cannot keep the JVM
     * alive; stage 3 shuts the pool down and waits for it to finish.
     */
    private static final ExecutorService WRITER = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "glaive-preview-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Running file number for smooth frames within the current take; nextTake resets it to 0.
     */
    private static int smoothIndex;
    /**
     * Fractional tick time at which the next smooth frame is due; it advances by 1/SUB per file
     * written.
     */
    private static double smoothNext;
    /**
     * Holds the previous tick's camera position (the focus point), not the eye target; null marks
     * the first framed tick of a take.
     */
    @Nullable
    private static Vec3 lastEye;
    private static float lastYaw;
    private static float lastPitch;

    private GlaivePreview() {}

    private static Path out;

    /**
     * Writes smooth frames only while filming is under way (stage 2, wait over, valid index) and
     * never in survey mode. The render time is tick plus the partial tick. One captured image is
     * written under every due slot passed since the last frame. For example, at tick 5, partial
     * 0.7 and smoothNext 5.33, it writes two files from the same image (for 5.33 and 5.67) and
     * leaves smoothNext at 6.0.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || PERF
                || SLOW <= 1.0F) {
            return;
        }
        if (stage != 2 || wait > 0 || index < 0 || index >= takes.size()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        double time = tick + event.renderTickTime;
        // Render ticks that fall between due slots capture nothing.
        if (time < smoothNext) {
            return;
        }
        Take take = takes.get(index);
        // Grabbed on the render thread. The writer task owns the image and closes it after writing
        // every path.
        NativeImage image = Screenshot.m_92279_(minecraft.m_91385_());
        List<Path> paths = new ArrayList<>();
        while (smoothNext <= time) {
            paths.add(out.resolve("smooth").resolve(
                    String.format("%s_%04d.png", take.name, smoothIndex++)));
            smoothNext += 1.0 / SUB;
        }
        WRITER.execute(() -> {
            try (image) {
                // All paths in one batch share the "smooth" directory, so creating the first
                // path's parent covers them all.
                Files.createDirectories(paths.get(0).getParent());
                for (Path path : paths) {
                    image.m_85066_(path);
                }
            } catch (Exception exception) {
                LOGGER.error("Glaive preview capture failed: {}", paths.get(0), exception);
            }
        });
    }
    /**
     * Prevents a second world creation when the title screen is initialised again later, for
     * example after leave() returns to it.
     */
    private static boolean started;

    /**
     * A null camera films from the player's first-person view. Otherwise the camera vector is the
     * stand camera's offset from the player's ground point. Presses are {tick, kind} pairs; length
     * is the last filmed tick; every is the screenshot interval in ticks; targets enables spawning
     * in reset.
     */
    private record Take(String name, @Nullable Vec3 camera, int[][] presses, int length, int every,
                        boolean targets, Scene scene) {
        /**
         * Takes built without a scene use the ORIGINAL scene.
         */
        Take(String name, @Nullable Vec3 camera, int[][] presses, int length, int every,
                boolean targets) {
            this(name, camera, presses, length, every, targets, Scene.ORIGINAL);
        }

        /**
         * The base is 0 for ORIGINAL and 6 for the attunement scenes. FW_GLAIVE_PREVIEW_ATTUNE is
         * read on every call and, when it parses, is bounded to 0..6. A value such as "x" logs a
         * warning and falls back to the base.
         */
        int attunement() {
            int base = scene == Scene.ORIGINAL ? 0 : 6;
            String value = System.getenv(ENV + "_ATTUNE");
            if (value == null || value.isBlank()) {
                return base;
            }
            try {
                return Mth.m_14045_(Integer.parseInt(value.trim()), 0, 6);
            } catch (NumberFormatException ignored) {
                LOGGER.warn("Invalid {}_ATTUNE, using {} for {}", ENV, base, name);
                return base;
            }
        }
    }

    /**
     * Built once in onScreenInit after the ONLY filter; index walks it from 0.
     */
    private static List<Take> takes;

    /**
     * Camera vectors are offsets from the player's ground point, which frame() takes as y = -60.
     * FW_GLAIVE_PREVIEW_ONLY keeps takes whose name contains any comma-separated part. For
     * example, "chain_side,hear" keeps c_chain_side and the four v_hear takes. Parts are not
     * trimmed, so a space after a comma becomes part of the match. If nothing is left, stage 1
     * goes straight to leave().
     */
    private static List<Take> takes() {
        Vec3 side = new Vec3(5.2D, 2.6D, 2.0D);
        Vec3 front = new Vec3(-2.8D, 3.0D, 6.2D);
        Vec3 high = new Vec3(4.0D, 8.0D, -3.0D);
        Vec3 back = new Vec3(-2.6D, 3.4D, -4.4D);
        Vec3 third = new Vec3(0.0D, 1.62D, -4.0D);
        // Copied into an ArrayList because removeIf below cannot change the List.of result.
        List<Take> result = new ArrayList<>(List.of(
                new Take("a_rest_side", side, new int[0][], 4, 4, false),
                new Take("a_rest_fp", null, new int[0][], 4, 4, false),
                new Take("r_rest_front", new Vec3(0.4D, 1.5D, 3.0D), new int[0][], 4, 4, false),
                new Take("r_rest_back", new Vec3(0.8D, 2.2D, -3.4D), new int[0][], 4, 4, false),
                new Take("r_rest_side", new Vec3(-3.2D, 1.5D, 0.4D), new int[0][], 4, 4, false),
                new Take("b_ground_side", side, new int[][] {{2, A}, {14, A}}, 40, 1, true),
                new Take("b_ground_fp", null, new int[][] {{2, A}, {14, A}}, 40, 1, true),
                new Take("c_chain_side", side, CHAIN, 140, 1, true),
                new Take("c_chain_front", front, CHAIN, 140, 1, true),
                new Take("c_chain_high", high, CHAIN, 140, 2, true),
                new Take("c_chain_back", back, CHAIN, 140, 2, true),
                new Take("c_chain_tp", third, CHAIN, 140, 1, true),
                new Take("c_chain_air", new Vec3(4.6D, 9.0D, 0.6D), CHAIN, 140, 1, true),
                new Take("c_chain_view", null, CHAIN, 160, 1, true),
                // Switch away from the glaive and back between presses.
                new Take("d_hang_side", side, new int[][] {
                        {2, U}, {14, U}, {33, A}, {41, AWAY}, {45, A}, {61, BACK}, {76, U}
                }, 96, 1, true),
                new Take("d_hang_drop_side", side,
                        new int[][] {{2, U}, {14, U}, {33, A}, {41, AWAY}}, 166, 3, true),
                new Take("d_hang_rise_side", side,
                        new int[][] {{2, U}, {14, U}, {23, AWAY}}, 70, 2, true),
                new Take("e_thrust_whiff_side", side, new int[][] {{2, U}}, 42, 1, false),
                new Take("e_shake_side", side, new int[][] {{2, U}}, 55, 1, true),
                new Take("e_shake_close", new Vec3(-3.4D, 1.5D, 1.4D), new int[][] {{2, U}}, 50, 1, true),
                new Take("e_flick_close", new Vec3(-3.4D, 1.5D, 1.4D),
                        new int[][] {{2, U}, {16, U}}, 40, 1, true),
                new Take("e_soar_fall_side", side, new int[][] {{2, U}, {21, U}}, 55, 1, false),
                new Take("e_soar_fall_fp", null, new int[][] {{2, U}, {21, A}}, 55, 1, false),
                // Wild takes fight live zombies; the _lag takes delay their sends.
                new Take("f_wild_view", null, CHAIN, 150, 1, true),
                new Take("f_wild_lag_view", null, CHAIN, 150, 1, true),
                new Take("f_wild_lag_side", side, CHAIN, 150, 2, true),
                // Attunement scenes run at attunement 6 unless overridden.
                new Take("g_attune_skewer_side", new Vec3(6.0D, 2.6D, 2.8D),
                        new int[][] {{2, U}}, 56, 1, true, Scene.SKEWER),
                new Take("g_attune_hang_side", new Vec3(7.5D, 6.0D, 1.0D),
                        new int[][] {{2, U}, {18, U}, {38, AWAY}, {72, BACK}}, 93, 1,
                        true, Scene.HANG_STRIKE),
                new Take("g_attune_command_side", new Vec3(10.0D, 6.5D, 3.0D),
                        new int[][] {{2, U}, {21, U}}, 57, 1, true, Scene.COMMAND),
                new Take("g_attune_command_fp", null,
                        new int[][] {{2, U}, {21, A}}, 57, 1, true, Scene.COMMAND),
                // Dragon-tongue hearing takes, holding the throat item.
                new Take("v_hear_side", new Vec3(7.0D, 3.2D, 3.0D), hear(3, true), 210, 3, true),
                new Take("v_hear_over_side", new Vec3(8.0D, 4.0D, 2.0D), hear(5, false), 240, 3, true),
                new Take("v_hear_over_high", new Vec3(3.0D, 12.0D, -6.0D), hear(5, false), 240, 6, true),
                new Take("v_hear_fp", null, hear(3, false), 210, 3, true)));
        String only = System.getenv("FW_GLAIVE_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            List<String> names = List.of(only.split(","));
            result.removeIf(take -> names.stream().noneMatch(take.name::contains));
        }
        return result;
    }

    /**
     * One spoken clause every ten ticks, then the closing word.  The overview also
     * switches away from the held item and back.
     */
    private static int[][] hear(int count, boolean overview) {
        List<int[]> presses = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            presses.add(new int[] {4 + 10 * index, CLAUSE + index});
        }
        presses.add(new int[] {4 + 10 * count, CLOSE});
        if (overview) {
            presses.add(new int[] {70, AWAY});
            presses.add(new int[] {100, BACK});
        }
        return presses.toArray(int[][]::new);
    }

    /**
     * The "v_" prefix decides whether reset hands the player the throat item and spawns the five
     * hearing targets.
     */
    private static boolean hearing(Take take) {
        return take.name.startsWith("v_");
    }

    /**
     * Two U presses followed by eight A presses at uneven gaps; shared by the c_ takes and the
     * f_wild takes.
     */
    private static final int[][] CHAIN = {
            {2, U}, {14, U}, {33, A}, {40, A}, {48, A}, {58, A}, {73, A}, {83, A}, {96, A}, {107, A}
    };

    /**
     * Wild takes get NORMAL difficulty in reset, and three zombies are spawned by live() at tick 0
     * once the settle wait ends.
     */
    private static boolean wild(Take take) {
        return take.name.startsWith("f_wild");
    }

    /**
     * Places a zombie forward blocks along a heading of side degrees from the player; side 0 is
     * straight along +Z, which matches the yaw of 0 that frame() sets. For example, forward 4.7
     * and side -17 give an offset of about (1.37, 0, 4.49). Health is set to 200, and the actor is
     * passed to m_6710_.
     */
    private static void live(ServerPlayer actor, double forward, double side) {
        ServerLevel level = actor.m_284548_();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            return;
        }
        // Offsets use -sin for x and cos for z, so a negative side moves the zombie to +X.
        double angle = Math.toRadians(side);
        Vec3 position = actor.m_20182_().m_82520_(
                -Math.sin(angle) * forward, 0.0D, Math.cos(angle) * forward);
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        zombie.m_21153_(200.0F);
        zombie.m_6710_(actor);
        level.m_7967_(zombie);
    }

    /**
     * Uses the same heading placement as live() but a different entity type field, passes true to
     * m_21557_, sets health to 1000 and makes no call with the actor.
     */
    private static void target(ServerPlayer actor, double forward, double side) {
        ServerLevel level = actor.m_284548_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            return;
        }
        double angle = Math.toRadians(side);
        Vec3 position = actor.m_20182_().m_82520_(-Math.sin(angle) * forward, 0.0D,
                Math.cos(angle) * forward);
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        zombie.m_21153_(1000.0F);
        level.m_7967_(zombie);
    }

    /**
     * Takes a plain x, y, z offset instead of a heading. The flag passed to m_20242_ is true only
     * for raised targets (y > 0), so the COMMAND mobs get it and the ground-level SKEWER zombies
     * do not.
     */
    private static void placeTarget(
            ServerPlayer actor, Mob mob, double x, double y, double z) {
        Vec3 position = actor.m_20182_().m_82520_(x, y, z);
        mob.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        mob.m_21557_(true);
        mob.m_20242_(y > 0.0D);
        mob.m_21530_();
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        mob.m_21153_(1000.0F);
        actor.m_284548_().m_7967_(mob);
    }

    /**
     * SKEWER lines up three zombies straight ahead at 2.2, 4.3 and 5.6 blocks, each an anonymous
     * subclass whose m_5884_ returns false. HANG_STRIKE places one target at 4.3 blocks. COMMAND
     * places up to three raised mobs, skipping any whose creation returns null.
     */
    private static void attunementTargets(ServerPlayer actor, Scene scene) {
        if (scene == Scene.SKEWER) {
            for (double forward : new double[] {2.2D, 4.3D, 5.6D}) {
                placeTarget(actor, new Zombie(EntityType.f_20501_, actor.m_284548_()) {
                    @Override
                    protected boolean m_5884_() {
                        return false;
                    }
                }, 0.0D, 0.0D, forward);
            }
        } else if (scene == Scene.HANG_STRIKE) {
            target(actor, 4.3D, 0.0D);
        } else if (scene == Scene.COMMAND) {
            for (Vec3 offset : List.of(
                    new Vec3(-2.8D, 7.0D, 4.5D),
                    new Vec3(1.0D, 9.0D, 5.6D),
                    new Vec3(3.0D, 6.5D, 5.3D))) {
                Mob mob = EntityType.f_20491_.m_20615_(actor.m_284548_());
                if (mob != null) {
                    placeTarget(actor, mob, offset.f_82479_, offset.f_82480_, offset.f_82481_);
                }
            }
        }
    }

    /**
     * Runs on the server thread through onServer, during the 40-tick settle wait. It stops glaive
     * motion, clears the empty-lift deadline, removes every non-player living entity within 30
     * blocks, moves the actor to 8.5, -60, 8.5 with yaw and pitch 0, and applies attunement and
     * equipment. Only then does it spawn this take's targets. That order lets the new targets
     * survive the removal pass, which also clears the previous take's zombies.
     */
    private static void reset(ServerPlayer actor, Take take) {
        ServerLevel level = actor.m_284548_();
        GlaiveCombat.interruptMotion(actor);
        // A deadline of 0 leaves no pending empty-lift cooldown carried over from the previous
        // take.
        PersistedCooldowns.setDeadline(
                actor, "fantasyweapons:unfalling_glaive_empty_lift", 0L);
        actor.m_36335_().m_41527_(MyMod.UNFALLING_GLAIVE.get());
        for (LivingEntity living : level.m_6443_(LivingEntity.class,
                actor.m_20191_().m_82400_(30.0D), e -> !(e instanceof ServerPlayer))) {
            living.m_146870_();
        }
        actor.m_8999_(level, 8.5D, actor.m_20186_() < -58D ? -60D : -60D, 8.5D, 0.0F, 0.0F);
        actor.m_150109_().f_35977_ = 0;
        // Computed outside the update lambda. At 6, the level is set to 6 and levels 1 through 6
        // are enabled; at 0, the loop enables nothing.
        int attunement = take.attunement();
        PlayerDataAccess.update(actor, state -> {
            state.setConceptAttunementLevel("fantasyweapons:unfalling_glaive", attunement);
            for (int level_ = 1; level_ <= attunement; level_++) {
                state.setConceptAttunementEnabled("fantasyweapons:unfalling_glaive", level_, true);
            }
        }, true);
        boolean hearing = hearing(take);
        actor.m_150109_().m_6836_(0, hearing
                ? new ItemStack(MyMod.SORACH_THROAT.get())
                : previewGlaive());
        // Only names containing "over" (v_hear_over_side and v_hear_over_high) get the four armour
        // pieces. Every other take gets empty stacks, which clears armour worn in an earlier take.
        boolean armoured = take.name.contains("over");
        actor.m_8061_(EquipmentSlot.HEAD, armoured
                ? new ItemStack(MyMod.SORACH_HORN_CROWN.get()) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.CHEST, armoured
                ? new ItemStack(MyMod.SORACH_BREAST_SCALES.get()) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.LEGS, armoured
                ? new ItemStack(MyMod.SORACH_SPINE.get()) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.FEET, armoured
                ? new ItemStack(MyMod.SORACH_TALONS.get()) : ItemStack.f_41583_);
        if (hearing) {
            // Mark the glaive as seen in the codex.
            PlayerDataAccess.get(actor).ifPresent(data ->
                    data.observeCodexItem("fantasyweapons:unfalling_glaive"));
            DragonCasting.previewHoarse(actor, 0.0F);
            // Five targets fanned at headings between -40 and 10 degrees and at 4 to 12 blocks, in
            // front of the speaking player.
            target(actor, 4.0D, -8.0D);
            target(actor, 6.5D, 10.0D);
            target(actor, 9.0D, -4.0D);
            target(actor, 12.0D, 6.0D);
            target(actor, 7.0D, -40.0D);
        } else if (wild(take)) {
            // Wild takes spawn nothing here; their live zombies arrive at tick 0 of filming, after
            // the settle wait.
            actor.f_8924_.m_129827_(Difficulty.NORMAL, true);
            actor.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 4, false, false));
        } else if (take.targets) {
            actor.f_8924_.m_129827_(Difficulty.EASY, true);
            if (take.scene != Scene.ORIGINAL) {
                attunementTargets(actor, take.scene);
            } else if (take.name.startsWith("b_")) {
                target(actor, 2.4D, -22.0D);
                target(actor, 2.8D, 18.0D);
                target(actor, 3.4D, 0.0D);
            } else {
                target(actor, 4.7D, -17.0D);
                target(actor, 4.9D, 16.0D);
                target(actor, 4.3D, 0.0D);
                target(actor, 5.6D, -30.0D);
                target(actor, 5.9D, 28.0D);
                target(actor, 6.4D, -6.0D);
            }
        }
    }

    private static ItemStack previewGlaive() {
        return previewLook == null
                ? new ItemStack(MyMod.UNFALLING_GLAIVE.get())
                : GlaiveAppearanceDefinition.stack(previewLook);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title screen with FW_GLAIVE_PREVIEW set starts a run.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) {
            return;
        }
        // Set before any failure below, so a failed start is not retried on later title screens.
        started = true;
        String lookKeys = System.getenv(ENV + "_LOOK");
        if (lookKeys != null && !lookKeys.isBlank()) {
            try {
                previewLook = GlaiveLook.parseKeys(lookKeys);
            } catch (IllegalArgumentException exception) {
                LOGGER.warn("Invalid {}_LOOK ({}), using dragon_blood",
                        ENV, exception.getMessage());
            }
        }
        // Setting out arms both tick handlers; they return early while it is null.
        out = Path.of(path);
        takes = takes();
        Minecraft minecraft = Minecraft.m_91087_();
        // World creation is queued on the client with m_6937_ rather than done inside the screen
        // event.
        minecraft.m_6937_(() -> {
            try {
                // The run refuses to start unless the game directory and the configured system
                // property resolve to the same real path. A missing directory makes toRealPath
                // throw, which lands in the same catch, logs the error and closes the game with
                // the same call that stage 3 ends with.
                String configured = System.getProperty(PERF
                        ? "fantasyweapons.dragonPerfGameDir"
                        : "fantasyweapons.glaivePreviewGameDir");
                if (configured == null || !minecraft.f_91069_.toPath().toRealPath()
                        .equals(Path.of(configured).toRealPath())) {
                    throw new IllegalStateException(
                            "Glaive preview requires the isolated Forge run configuration");
                }
                Files.createDirectories(out);
                deleteWorld(minecraft);
                // Created as PEACEFUL; stage 0 later switches to EASY, and reset sets a difficulty
                // per take.
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(WORLD_SEED, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Glaive preview could not create its world", exception);
                minecraft.m_91395_();
            }
        });
    }

    private static final List<Delayed> DELAYED = new ArrayList<>();
    private static final int LAG = 3;

    private static int index = -1;
    private static int tick;
    private static int stage;
    private static int timeout;
    private static int wait;
    private static ArmorStand camera;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 is terminal, so everything after the shutdown is skipped.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen opened during the run is dismissed so filming keeps going.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // Counted across the whole run and never reset. The 7200 client ticks therefore bound all
        // takes together, plus setup; once stage 3 begins, its own wait finishes the run.
        if (++timeout > 7200 && stage < 3) {
            LOGGER.error("Glaive preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            // Waits until a local player and an integrated server exist and no screen is open. It
            // then queues one server setup (time of day, two game rules off, EASY, glaive in slot
            // 0, the AWAY item in slot 1, an 18000-tick effect) and gives the world 60 client
            // ticks to settle.
            case 0 -> {
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                onServer(minecraft, actor -> {
                    ServerLevel level = actor.m_284548_();
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    actor.m_150109_().m_6836_(0, previewGlaive());
                    actor.m_150109_().m_6836_(1, new ItemStack(Items.f_42393_));
                    actor.m_150109_().f_35977_ = 0;
                    actor.m_7292_(new MobEffectInstance(
                            MobEffects.f_19606_, 18_000, 4, false, false));
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                // With wait starting at 60, ticks 1 to 59 return here, and the camera is built on
                // the 60th.
                if (--wait > 0) {
                    return;
                }
                // The stand is hidden and given the same m_20242_ flag as the raised targets
                // before it is added under CAMERA_ID; it serves only as a view entity.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                if (!PERF) {
                    FilmClock.set(SLOW);
                }
                nextTake(minecraft);
            }
            // During the 40-tick wait after each reset, frames are posed but tick stays 0 and
            // nothing is pressed or captured. After that, each tick runs: pose, wild spawns at
            // tick 0, position packet, matching presses, due delayed sends, capture and trace,
            // then the tick increment. Captures cover ticks 0 through length inclusive; for
            // example, length 140 with every 2 writes 71 images, numbered 000 to 140.
            case 2 -> {
                Take take = takes.get(index);
                if (PERF) {
                    DragonPerfCheck.scene(take.name,
                            wait > 0 ? -wait : tick);
                }
                if (wait > 0) {
                    wait--;
                    frame(minecraft, take);
                    return;
                }
                frame(minecraft, take);
                if (tick == 0 && wild(take)) {
                    onServer(minecraft, actor -> {
                        live(actor, 4.7D, -17.0D);
                        live(actor, 4.9D, 16.0D);
                        live(actor, 4.3D, 0.0D);
                    });
                }
                sendPosition(minecraft, take);
                for (int[] press : take.presses) {
                    if (press[0] == tick) {
                        press(minecraft, take, press[1]);
                    }
                }
                // Flushed after this tick's presses, so a lag-take input predicted at tick 33 is
                // sent at tick 36. nextTake clears the queue, so no queued input reaches the next
                // take.
                Iterator<Delayed> delayed = DELAYED.iterator();
                while (delayed.hasNext()) {
                    Delayed value = delayed.next();
                    if (value.tick <= tick) {
                        GlaiveClient.previewSend(value.input);
                        delayed.remove();
                    }
                }
                if (!PERF) {
                    if (tick % take.every == 0) {
                        capture(minecraft, String.format("%s_%03d", take.name, tick));
                    }
                    trace(minecraft, take, tick);
                }
                // After tick length is filmed, tick becomes length + 1 and the next take begins on
                // the same client tick.
                if (++tick > take.length) {
                    nextTake(minecraft);
                }
            }
            case 3 -> {
                // Let title transitions settle, drain screenshots, remove the preview
                // world, then close the game.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                // Shutdown lets the queued writes finish; awaiting up to two minutes keeps the
                // world deletion and exit from running ahead of the screenshots.
                WRITER.shutdown();
                try {
                    if (!WRITER.awaitTermination(2L, TimeUnit.MINUTES)) {
                        LOGGER.warn("Glaive preview: screenshots still being written");
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
                deleteWorld(minecraft);
                LOGGER.info("Glaive preview done: {}", out.toAbsolutePath());
                if (PERF) {
                    DragonPerfCheck.finish(WORLD_SEED,
                            "Glaive preview survey; scene-local ticks; no screenshots or trace logging.");
                }
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Only on stand-camera takes, sends a PosRot packet built from the local player's current
     * position, rotation and ground flag once per filming tick.
     */
    private static void sendPosition(Minecraft minecraft, Take take) {
        LocalPlayer player = minecraft.f_91074_;
        if (take.camera == null || player == null || player.f_108617_ == null) {
            return;
        }
        player.f_108617_.m_104955_(new ServerboundMovePlayerPacket.PosRot(
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(),
                player.m_146909_(), player.m_20096_()));
    }

    /**
     * The client half is formatted on the client thread before the server task is queued, and the
     * server half reads its values on the server thread. The %.2f specifiers are filled by
     * formatted(); the {} placeholders pass through it unchanged and are filled by the logger with
     * the take name, tick and client string.
     */
    private static void trace(Minecraft minecraft, Take take, int tick) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        String local = "client y=%.2f z=%.2f ground=%s noGrav=%s %s".formatted(
                player.m_20186_(), player.m_20189_(), player.m_20096_(), player.m_20068_(),
                GlaiveClient.debug());
        onServer(minecraft, actor -> LOGGER.info(
                "GLAIVE TRACE {} {} | {} | server y=%.2f z=%.2f ground=%s noGrav=%s held=%s floating=%s"
                        .formatted(actor.m_20186_(), actor.m_20189_(), actor.m_20096_(),
                                actor.m_20068_(),
                                GravityHoldManager.isHeld(actor),
                                GlaiveCombat.permitsFloating(actor))
                        + traceTargets(actor, take),
                take.name, tick, local));
    }

    /**
     * Only attunement scenes list their mobs: each Mob within 28 blocks, with id, height, z,
     * health and whether GlaiveSuspension holds it.
     */
    private static String traceTargets(ServerPlayer actor, Take take) {
        if (take.scene == Scene.ORIGINAL) {
            return "";
        }
        return " | targets " + actor.m_284548_().m_45976_(Mob.class,
                        actor.m_20191_().m_82400_(28.0D)).stream()
                .map(mob -> String.format(Locale.ROOT,
                        "%d(y=%.2f,z=%.2f,hp=%.2f,held=%s)",
                        mob.m_19879_(), mob.m_20186_(), mob.m_20189_(), mob.m_21223_(),
                        GlaiveSuspension.isHeld(mob)))
                .toList();
    }

    private static void press(Minecraft minecraft, Take take, int kind) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // On _lag takes, A and U are predicted now and queued for tick + LAG. A null prediction
        // drops the press entirely, and AWAY, BACK and clause kinds still run immediately.
        if (take.name.contains("_lag") && (kind == A || kind == U)) {
            GlaivePackets.Input input = GlaiveClient.previewPredict(kind);
            if (input != null) {
                DELAYED.add(new Delayed(tick + LAG, input));
            }
            return;
        }
        if (kind == AWAY) {
            // AWAY and BACK write 1 and 0 into the same inventory field that reset sets to 0,
            // matching the item in slot 1 and the glaive in slot 0.
            minecraft.f_91074_.m_150109_().f_35977_ = 1;
        } else if (kind == BACK) {
            minecraft.f_91074_.m_150109_().f_35977_ = 0;
        } else if (kind >= CLAUSE && kind < CLAUSE + CLAUSES.length) {
            int clause = kind - CLAUSE;
            // The clause index is copied into an effectively final local for the server lambda.
            onServer(minecraft, actor -> DragonCasting.speak(actor,
                    DragonWord.ALL, CLAUSES[clause],
                    clause == 0 ? DragonWord.ALSO : null, false));
        } else if (kind == CLOSE) {
            onServer(minecraft, actor -> DragonCasting.speak(
                    actor, DragonWord.ALL, DragonWord.HEAR, null, false));
        } else {
            GlaiveClient.previewPress(kind);
        }
    }

    /**
     * Exhausting the list hands off to leave(), which sets stage 3. Otherwise it clears per-take
     * client state, starts a 40-tick settle wait and queues the server reset. The reset lands
     * asynchronously, during that wait.
     */
    private static void nextTake(Minecraft minecraft) {
        index++;
        if (index >= takes.size()) {
            leave(minecraft);
            return;
        }
        Take take = takes.get(index);
        tick = 0;
        smoothIndex = 0;
        // Starting at 1.0 means smooth frames begin once tick 1 is reached; tick 0 is covered by
        // the regular capture.
        smoothNext = 1.0D;
        lastEye = null;
        DELAYED.clear();
        wait = 40;
        if (minecraft.f_91074_ != null) {
            // The client slot is set back to 0 at once, without waiting for the server reset.
            minecraft.f_91074_.m_150109_().f_35977_ = 0;
        }
        onServer(minecraft, actor -> reset(actor, take));
    }

    /**
     * Called on every settle and filming tick. FW_GLAIVE_PREVIEW_WINDOW such as "1280x720" resizes
     * the window only when the size differs. The player is pinned to yaw 0, with a pitch of 14 in
     * first person or 6 behind a stand camera; the previous-rotation fields are set alongside so
     * motion between ticks does not blur.
     */
    private static void frame(Minecraft minecraft, Take take) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        String size = System.getenv("FW_GLAIVE_PREVIEW_WINDOW");
        if (size != null && size.contains("x")) {
            int width = Integer.parseInt(size.split("x")[0].trim());
            int height = Integer.parseInt(size.split("x")[1].trim());
            if (minecraft.m_91268_().m_85441_() != width
                    || minecraft.m_91268_().m_85442_() != height) {
                minecraft.m_91268_().m_166447_(width, height);
            }
        }
        minecraft.f_91074_.m_146922_(0.0F);
        float pitch = take.camera == null ? 14.0F : 6.0F;
        float previousPitch = pitch;
        // The command pitch is computed for both tick - 1 and tick so the previous and current
        // pitch follow the same curve; at tick 0 the previous value is taken from frame -1.
        if (take.scene == Scene.COMMAND) {
            previousPitch = commandPitch(tick - 1, pitch);
            pitch = commandPitch(tick, pitch);
        } else if (take.name.contains("soar_fall") && tick < 15) {
            pitch = -65.0F;
            previousPitch = -65.0F;
        }
        minecraft.f_91074_.m_146926_(pitch);
        minecraft.f_91074_.f_19859_ = 0.0F;
        minecraft.f_91074_.f_19860_ = previousPitch;
        minecraft.f_91074_.m_5616_(0.0F);
        minecraft.f_91074_.f_20883_ = 0.0F;
        minecraft.f_91074_.f_20884_ = 0.0F;
        if (!GlaiveCamera.active()) {
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        minecraft.m_91300_().m_94919_();
        minecraft.f_91065_.m_93076_().m_93795_(false);
        if (take.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            return;
        }
        minecraft.f_91066_.f_92062_ = true;
        // The ground point is fixed at y = -60, the height reset places the player at. Lift is the
        // player's height above it, never negative, and rise is 1 + 0.6 × lift; for example, 5
        // blocks up gives a rise of 4.0.
        Vec3 feet = new Vec3(minecraft.f_91074_.m_20185_(), -60.0D, minecraft.f_91074_.m_20189_());
        double lift = Math.max(0.0D, minecraft.f_91074_.m_20186_() + 60.0D);
        double rise = 1.0D + lift * 0.6D;
        if (take.scene == Scene.HANG_STRIKE) {
            // Aim higher as the player rises.
            rise = 1.35D + lift * 0.9D;
            // From tick 38 the aim height is held at least 6.6, a floor that drops by 0.25 per
            // tick after tick 72. With lift 0, tick 50 gives 6.6 and tick 100 falls back to 1.35.
            if (tick >= 38) {
                rise = Math.max(rise, 6.6D - 0.25D * Math.max(0, tick - 72));
            }
        }
        // The stand sits at focus (ground point plus the take's camera offset) and is turned
        // toward eye, the point above the player.
        Vec3 eye = feet.m_82520_(0.0, rise, 1.4);
        Vec3 focus = feet.m_82549_(take.camera);
        if (take.name.contains("_air")) {
            // Follow the player in the air rather than the ground line.
            double playerEye = minecraft.f_91074_.m_20227_(minecraft.m_91296_());
            Vec3 held = new Vec3(minecraft.f_91074_.m_20185_(), playerEye, minecraft.f_91074_.m_20189_());
            // For the air take, the offset's y is lowered by 7.4. For c_chain_air, (4.6, 9.0, 0.6)
            // becomes (4.6, 1.6, 0.6) from the player's current eye height.
            eye = held.m_82520_(0.0D, 1.2D, 1.32D);
            focus = held.m_82520_(take.camera.f_82479_, take.camera.f_82480_ - 7.4D, take.camera.f_82481_);
        }
        Vec3 look = eye.m_82546_(focus);
        // Yaw is atan2(-dx, dz), and pitch is the negated elevation angle, so a positive pitch
        // looks down. For the side offset (5.2, 2.6, 2.0) at lift 0, look is (-5.2, -1.6, -0.6),
        // which gives a yaw of about 96.6 and a pitch of about 17.0.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float camPitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The previous tick's values feed the old-position and old-rotation fields so the view
        // moves smoothly between ticks. On a take's first framed tick (lastEye null), the current
        // values are reused, so the view does not swing over from the previous take's camera.
        Vec3 previous = lastEye == null ? focus : lastEye;
        float previousYaw = lastEye == null ? yaw : lastYaw;
        float previousCamPitch = lastEye == null ? camPitch : lastPitch;
        lastEye = focus;
        lastYaw = yaw;
        lastPitch = camPitch;
        // The y position is lowered by camera.m_20192_(), and the previous y gets the same shift,
        // so both ends of the movement use the same offset.
        camera.m_7678_(focus.f_82479_, focus.f_82480_ - camera.m_20192_(), focus.f_82481_, yaw, camPitch);
        camera.f_19854_ = previous.f_82479_;
        camera.f_19855_ = previous.f_82480_ - camera.m_20192_();
        camera.f_19856_ = previous.f_82481_;
        camera.f_19790_ = camera.f_19854_;
        camera.f_19791_ = camera.f_19855_;
        camera.f_19792_ = camera.f_19856_;
        camera.f_19859_ = previousYaw;
        camera.f_19860_ = previousCamPitch;
        camera.m_5616_(yaw);
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    /** Command scene pitch: ease from looking up back to the base pitch, then from -6 to 6. */
    private static float commandPitch(int frame_, float start) {
        if (frame_ < 28) {
            return Mth.m_14179_(Mth.m_14036_((frame_ - 11) / 8.0F, 0.0F, 1.0F),
                    -65.0F, start);
        }
        if (frame_ < 33) {
            return Mth.m_14179_((frame_ - 28) / 5.0F, start, -6.0F);
        }
        return Mth.m_14179_(Mth.m_14036_((frame_ - 33) / 5.0F, 0.0F, 1.0F),
                -6.0F, 6.0F);
    }

    /**
     * The image is grabbed on the client thread and written by the pool. Names look like
     * "c_chain_side_033" directly under the output directory, apart from the smooth subfolder.
     */
    private static void capture(Minecraft minecraft, String name) {
        NativeImage image = Screenshot.m_92279_(minecraft.m_91385_());
        Path path = out.resolve(name + ".png");
        WRITER.execute(() -> {
            try (image) {
                image.m_85066_(path);
            } catch (Exception exception) {
                LOGGER.error("Glaive preview capture failed: {}", name, exception);
            }
        });
    }

    /**
     * Looks up the server-side player by the local player's UUID on the server thread and runs the
     * action there. The action is silently skipped when there is no server, no local player or no
     * matching player. It runs after this call returns, so callers must not expect its effects on
     * the same tick.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        UUID player = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer actor = server.m_6846_().m_11259_(player);
            if (actor != null) {
                action.accept(actor);
            }
        });
    }

    /**
     * Reached either when the takes run out or on timeout. It restores normal speed, sets stage 3
     * with a 40-tick wait, hands the view back to the local player and turns off the hidden-GUI
     * option that stand-camera frames turn on.
     */
    private static void leave(Minecraft minecraft) {
        // Restore normal speed before saving.
        FilmClock.set(1.0F);
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            // Disconnect and show the saving screen while the world closes.
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when storage reports no world of that name. Deletion failures are only logged,
     * so world creation and shutdown still go ahead.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Glaive preview could not delete {}", WORLD, exception);
        }
    }

    /**
     * ORIGINAL takes use attunement 0 and the standard target layouts. The other scenes use
     * attunement 6 unless overridden, have their own targets and add mob details to the trace.
     */
    private enum Scene { ORIGINAL, SKEWER, HANG_STRIKE, COMMAND }

    /**
     * One predicted input and the filming tick at or after which it is sent.
     */
    private record Delayed(int tick, GlaivePackets.Input input) {}
}
