/*
 * Runs an unattended client session that builds a fresh world, plays scripted dragon-word casts
 * and saves screenshots at chosen ticks. onScreenInit starts a run the first time the title screen
 * appears with FW_DRAGON_PREVIEW set, and onClientTick then steps a stage machine kept in static
 * fields (stage, index, tick, wait, timeout). Each Take pairs a camera offset and look point with
 * a script of timed beats and a list of ticks to capture. nextTake queues reset on the server
 * thread through onServer, frame places the view every tick, and capture writes the PNGs. After
 * the last take, or when the time limit runs out, leave exits the world and stage 3 deletes it.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.MyMod;
import com.example.mymod.dragontongue.DragonCasting;
import com.example.mymod.dragontongue.DragonWord;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Opt-in dragon-formula photography. Inert unless FW_DRAGON_PREVIEW names an
 * output directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable holding the output directory; when it is unset or blank, onScreenInit
     * returns before setting out, so the whole class stays inert.
     */
    private static final String ENV = "FW_DRAGON_PREVIEW";
    /**
     * Save name of the preview world; deleteWorld removes it before creating it and again at the
     * end, so each run starts from nothing.
     */
    private static final String WORLD = "zz_fw_dragon_preview";
    /**
     * Fixed negative entity id under which the camera stand is added to the client level in stage
     * 1.
     */
    private static final int CAMERA_ID = -545_454;
    /**
     * Opcodes for the second column of a script beat {tick, opcode, argument}; onClientTick
     * dispatches on them, and STRUCK, MOVE and HOARSE read the argument column.
     */
    private static final int HOLD = 1, FLICK = 2, RELEASE = 3, HOARSE = 4, RAIN = 5,
            LEGEND_KEY = 6, STRUCK = 7, MOVE = 8;

    /**
     * Also the run's on-switch: onClientTick returns at once while this is null.
     */
    private static Path out;
    /**
     * Set before any world work, so a later title screen, for example after a failed start, never
     * begins a second run.
     */
    private static boolean started;
    /**
     * Starts at -1 so the first nextTake call moves it to 0.
     */
    private static int index = -1;
    /**
     * Tick within the current take, counted only after the settling wait; script beats and frame
     * numbers are compared against it for exact equality.
     */
    private static int tick;
    private static int stage; // 0 wait for world, 1 place camera, 2 captures, 3 leaving, 4 done
    /**
     * Client ticks counted since the run began, since the current take began or since leave();
     * see the limit in onClientTick.
     */
    private static int timeout;
    /**
     * Countdown reused by three stages: 60 ticks before the camera is placed, 40 settling ticks at
     * the start of each take, and 40 ticks in stage 3 before the world is deleted.
     */
    private static int wait;
    /**
     * Client-only stand used as the view entity for takes that give a camera position; created
     * once in stage 1 and reused by every take.
     */
    private static ArmorStand camera;

    /**
     * camera and lookAt are offsets added to the player's position in frame; a null camera means
     * first-person from the player. script rows are {tick, opcode, argument}, frames lists the
     * ticks to capture, and night picks the time set by reset.
     */
    private record Take(String name, @Nullable Vec3 camera, Vec3 lookAt,
            int[][] script, int[] frames, boolean night) {
    }

    /**
     * Built once in onScreenInit and read by index in stage 2.
     */
    private static List<Take> takes;

    private DragonPreview() {
    }

    /** Holds the wheel, flicks two words and releases at {@code wheelAt}. */
    private static int[][] say(DragonWord mark, DragonWord striker, int wheelAt) {
        // Order inside the array is irrelevant because stage 2 fires each beat whose tick equals
        // the current one; with wheelAt 30 the wheel is held from tick 2, THOU goes at 10, the
        // second word at 20 and the release at 30.
        return new int[][]{
                {2, HOLD, 0},
                {10, FLICK, mark.slot},
                {20, FLICK, striker.slot},
                {wheelAt, RELEASE, 0},
        };
    }

    /** Holds the wheel, flicks three words and releases at {@code wheelAt}. */
    private static int[][] say(DragonWord mark, DragonWord striker, DragonWord joint,
            int wheelAt) {
        // The third word goes at tick 30, so wheelAt is 36 to 42 at the call sites; a smaller
        // value would release before that flick.
        return new int[][]{
                {2, HOLD, 0},
                {10, FLICK, mark.slot},
                {20, FLICK, striker.slot},
                {30, FLICK, joint.slot},
                {wheelAt, RELEASE, 0},
        };
    }

    /** Two THOU formulas cast one after the other. */
    private static int[][] then(DragonWord markA, DragonWord markB) {
        // Each cast holds for 26 ticks and the second starts 12 ticks after the first release, so
        // its effects land from tick 66 onward, which is where the matching takes put most of
        // their frames.
        int thou = DragonWord.THOU.slot;
        return new int[][]{
                {2, HOLD, 0},
                {10, FLICK, thou},
                {20, FLICK, markA.slot},
                {28, RELEASE, 0},
                {40, HOLD, 0},
                {48, FLICK, thou},
                {58, FLICK, markB.slot},
                {66, RELEASE, 0},
        };
    }

    /** A verse opened with SKY and closed with KNEEL. */
    private static int[][] verse(DragonWord... born) {
        // Same as verseOn with SKY as the mark and KNEEL as the striker.
        return verseOn(DragonWord.SKY, DragonWord.KNEEL, born);
    }

    /**
     * Builds one opening cast (mark, the first word, ALSO), one short cast per further word and a
     * closing cast with the striker. For verse(FALL, FALL, BURN, FALL, FALL) the releases fall at
     * 24, 44, 60, 76 and 92, and the KNEEL cast holds at 106 and releases at 116. born needs at
     * least one word, since born[0] is read without a check.
     */
    private static int[][] verseOn(DragonWord mark, DragonWord striker, DragonWord... born) {
        List<int[]> script = new java.util.ArrayList<>(List.of(
                new int[]{2, HOLD, 0},
                new int[]{8, FLICK, mark.slot},
                new int[]{14, FLICK, born[0].slot},
                new int[]{20, FLICK, DragonWord.ALSO.slot},
                new int[]{24, RELEASE, 0}));
        // The second cast starts 10 ticks after the opening release at 24.
        int at = 34;
        // Each extra word takes a 16-tick slot: hold at at, flick 6 ticks later, release at 10.
        for (int i = 1; i < born.length; i++) {
            script.add(new int[]{at, HOLD, 0});
            script.add(new int[]{at + 6, FLICK, born[i].slot});
            script.add(new int[]{at + 10, RELEASE, 0});
            at += 16;
        }
        // After the loop, at points to the next free slot; 8 more ticks separate the last born
        // word from the closing cast.
        at += 8;
        script.add(new int[]{at, HOLD, 0});
        script.add(new int[]{at + 6, FLICK, striker.slot});
        script.add(new int[]{at + 10, RELEASE, 0});
        return script.toArray(new int[0][]);
    }

    /**
     * Inclusive range stepped from from; to is included only when (to - from) is a multiple of
     * step. every(28, 60, 2) gives 17 ticks 28..60, while every(29, 50, 2) gives 11 ticks 29..49.
     * A step of zero throws ArithmeticException.
     */
    private static int[] every(int from, int to, int step) {
        int[] out = new int[(to - from) / step + 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = from + i * step;
        }
        return out;
    }

    /**
     * Picks between two plans: the short performance sweep when DragonPerfCheck is enabled and not
     * surveying, otherwise the full photo list; either is then narrowed by FW_DRAGON_PREVIEW_ONLY,
     * and list order is run order.
     */
    private static List<Take> takes() {
        if (DragonPerfCheck.ENABLED && !DragonPerfCheck.SURVEY) {
            // One five-word verse shared by all sweep takes, so they differ only in camera
            // placement.
            int[][] burst = verse(DragonWord.FALL, DragonWord.FALL,
                DragonWord.BURN, DragonWord.FALL, DragonWord.FALL);
            // With FW_DRAGON_PERF_VISUAL set to 1, ten frame ticks are listed; otherwise only 650,
            // which just sets the take length, because stage 2 skips capture in performance mode
            // unless that variable is 1.
            int[] burstFrames = "1".equals(System.getenv("FW_DRAGON_PERF_VISUAL"))
                ? new int[]{114, 150, 199, 210, 235, 315, 370, 395, 460, 650}
                : new int[]{650};
            Vec3 outside = new Vec3(82.0, 18.0, -28.0);
            Vec3 centre = new Vec3(0.0, 1.8, 11.5);
            // The warmup take repeats the outside view; it is filtered and split like any other
            // take.
            List<Take> sweep = List.of(
                new Take("warmup", outside, new Vec3(0.0, 24.0, 12.0), burst, burstFrames, false),
                new Take("outside", outside, new Vec3(0.0, 24.0, 12.0), burst, burstFrames, false),
                new Take("centre_up", centre, new Vec3(0.0, 48.0, 12.0), burst, burstFrames, false),
                new Take("dense", new Vec3(4.0, 4.0, -12.0), new Vec3(0.0, 14.0, 12.0), burst, burstFrames, false));
            // With FW_DRAGON_PERF_AB set to 1, each take runs twice with _cpu and _gpu suffixes;
            // centre_up runs _gpu first and the rest run _cpu first. Four takes become eight.
            if ("1".equals(System.getenv("FW_DRAGON_PERF_AB"))) {
                List<Take> ab = new ArrayList<>();
                for (Take take : sweep) {
                    List<String> order = take.name.equals("centre_up") ? List.of("_gpu", "_cpu") : List.of("_cpu", "_gpu");
                    for (String suffix : order) {
                        ab.add(new Take(take.name + suffix, take.camera, take.lookAt, take.script, take.frames, take.night));
                    }
                }
                sweep = ab;
            }
            // Comma-separated substrings; a take stays when its name contains any of them, so
            // "centre,dense" keeps centre_up and dense together with their suffixed copies.
            String only = System.getenv("FW_DRAGON_PREVIEW_ONLY");
            return only == null || only.isBlank() ? sweep
                : sweep.stream().filter(take -> Arrays.stream(only.split(",")).anyMatch(take.name::contains)).toList();
        }
        // Offsets from the player, whom reset places at x 8.5, z 8.5; the shared camera spots
        // below are reused by many takes.
        Vec3 at = new Vec3(0.0, 1.0, 2.2);
        Vec3 near = new Vec3(5.2, 2.2, -1.0);
        Vec3 now = new Vec3(7.5, 6.5, -6.5);
        Vec3 far = new Vec3(13.0, 5.0, -12.0);
        Vec3 wall = new Vec3(-2.4, 1.7, 3.6);
        // Held in a mutable ArrayList so the filter below can remove from it in place.
        List<Take> plan = new ArrayList<>(List.of(
                new Take("zp_plate", new Vec3(5.0, 1.4, -7.0), new Vec3(0.0, 30.0, 26.0),
                        verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL),
                        new int[]{150, 200, 250, 300, 330, 346, 356, 362, 368, 372, 376, 384, 400, 430}, false),
                new Take("zq_plate_far", new Vec3(-30.0, 3.0, -40.0), new Vec3(0.0, 34.0, 30.0),
                    verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL),
                        new int[]{200, 300, 346, 362, 368, 372, 376, 400}, false),
                new Take("st_close", new Vec3(-1.35, 2.0, 1.25), new Vec3(-0.4, 1.75, 0.25),
                        say(DragonWord.THOU, DragonWord.BURN, 30),
                        new int[]{1, 6, 10, 11, 13, 20, 21, 26, 30, 31, 32, 33, 34, 35, 36, 38, 42, 50}, false),
                new Take("st_far", new Vec3(-2.6, 2.2, 2.4), new Vec3(-0.3, 1.4, 0.2),
                        say(DragonWord.THOU, DragonWord.BURN, 30), new int[]{1, 12, 33}, false),
                new Take("st_night", new Vec3(-1.35, 2.0, 1.25), new Vec3(-0.4, 1.75, 0.25),
                        say(DragonWord.THOU, DragonWord.BURN, 30),
                        new int[]{1, 11, 26, 32, 34, 40}, true),
                new Take("st_fp", null, at, say(DragonWord.THOU, DragonWord.BURN, 30),
                        new int[]{1, 11, 21, 32, 34, 40}, false),
                new Take("st_hoarse", new Vec3(-1.35, 2.0, 1.25), new Vec3(-0.4, 1.75, 0.25),
                        new int[][]{{1, HOARSE, 92}}, new int[]{3, 6, 9}, true),
                new Take("pt_back", null, at, say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{1, 6, 12, 22, 29, 31, 34}, false),
                new Take("pt_front", null, at, say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{1, 6, 12, 22, 29, 31, 34}, false),
                new Take("pa_pose_back", new Vec3(0.9, 2.5, -3.2), new Vec3(0.0, 1.2, 0.4), say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{1, 6, 12, 22, 29, 31, 34}, false),
                new Take("pb_pose_front", new Vec3(0.5, 2.0, 3.0), new Vec3(0.0, 1.2, 0.0), say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{1, 6, 12, 22, 29, 31, 34}, false),
                new Take("pc_pose_side", new Vec3(3.2, 1.7, 0.3), new Vec3(0.0, 1.2, 0.3), say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{1, 6, 12, 22, 29, 31, 34}, false),
                new Take("a_wheel", null, at, say(DragonWord.THOU, DragonWord.BURN, 32),
                        new int[]{8, 11, 12, 13, 18, 21, 22, 23, 25, 30, 33, 35, 38}, false),
                new Take("b_unanswered", null, at, say(DragonWord.EARTH, DragonWord.HUSH, 32),
                        new int[]{18, 30, 36}, false),
                new Take("c_night_wheel", null, at, say(DragonWord.SKY, DragonWord.REND, 32),
                        new int[]{8, 18, 30, 35}, true),
                new Take("d_hoarse", null, at, new int[][]{{1, HOARSE, 78}, {4, HOLD, 0}, {12, FLICK, DragonWord.ALL.slot}, {40, RELEASE, 0}}, new int[]{3, 10, 20}, false),
                new Take("e_thou_burn", near, at, say(DragonWord.THOU, DragonWord.BURN, 28), every(28, 60, 2), false),
                new Take("f_speaker", wall, new Vec3(0.0, 1.4, 0.4), say(DragonWord.THOU, DragonWord.HALT, 28), every(29, 50, 2), false),
                new Take("g_all_halt", now, at, say(DragonWord.ALL, DragonWord.HALT, 28), every(29, 70, 3), false),
                new Take("h_earth_rend", now, new Vec3(0.0, 0.5, 5.0), say(DragonWord.EARTH, DragonWord.REND, 28), every(29, 70, 3), false),
                new Take("i_earth_burn", now, new Vec3(0.0, 0.5, 5.0), say(DragonWord.EARTH, DragonWord.BURN, 28), every(29, 80, 4), false),
                new Take("j_sky_burn", far, new Vec3(0.0, 5.0, 6.0), say(DragonWord.SKY, DragonWord.BURN, 28), every(29, 80, 3), false),
                new Take("k_night_all", now, at, say(DragonWord.ALL, DragonWord.BURN, 28), every(29, 60, 3), true),
                new Take("m_cmd_burn", new Vec3(-1.7, 1.9, 1.5), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.BURN, 28), every(30, 62, 2), false),
                new Take("n_cmd_halt", new Vec3(-1.7, 1.9, 1.5), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.HALT, 28), new int[]{30, 31, 32, 34, 38, 60, 106, 110, 113}, false),
                new Take("o_cmd_fall", new Vec3(-1.7, 1.9, 1.5), new Vec3(0.0, 1.6, 4.4), say(DragonWord.THOU, DragonWord.FALL, 28), every(30, 46, 1), false),
                new Take("p_cmd_rend", new Vec3(-1.7, 1.9, 1.5), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.REND, 28), every(30, 48, 1), false),
                new Take("q_cmd_hush", new Vec3(2.2, 2.0, 2.4), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.HUSH, 28), new int[]{30, 32, 34, 37, 60}, false),
                new Take("r_cmd_night_rend", new Vec3(-1.7, 1.9, 1.5), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.REND, 28), every(31, 43, 3), true),
                new Take("s_sky_rend", new Vec3(9.0, 4.0, -4.0), new Vec3(0.0, 5.0, 10.0), say(DragonWord.SKY, DragonWord.REND, 28), every(34, 52, 1), false),
                new Take("t_sky_burn", new Vec3(9.0, 4.0, -4.0), new Vec3(0.0, 5.0, 10.0), say(DragonWord.SKY, DragonWord.BURN, 28), every(40, 76, 2), false),
                new Take("u_wheel3", null, at, say(DragonWord.THOU, DragonWord.BURN, DragonWord.UTTERLY, 42), new int[]{27, 31, 33, 38, 43, 45}, false),
                new Take("u_wheel3_cold", null, at, say(DragonWord.THOU, DragonWord.REND, DragonWord.LASTING, 42), new int[]{27, 38}, false),
                new Take("v_utterly_burn", new Vec3(-2.6, 2.4, 0.4), new Vec3(0.0, 2.4, 4.4), say(DragonWord.THOU, DragonWord.BURN, DragonWord.UTTERLY, 40), every(42, 82, 2), false),
                new Take("v_utterly_fall", new Vec3(-2.6, 2.4, 0.4), new Vec3(0.0, 2.8, 4.4), say(DragonWord.THOU, DragonWord.FALL, DragonWord.UTTERLY, 40), every(50, 66, 1), false),
                new Take("w_lasting_halt", now, at, say(DragonWord.ALL, DragonWord.HALT, DragonWord.LASTING, 40), new int[]{46, 52, 58, 70, 110, 160, 198, 204}, false),
                new Take("x_utterly_sky", new Vec3(11.0, 4.0, -6.0), new Vec3(0.0, 6.0, 10.0), say(DragonWord.SKY, DragonWord.REND, DragonWord.UTTERLY, 40), every(50, 72, 1), false),
                new Take("y_utterly_all", now, at, say(DragonWord.ALL, DragonWord.FALL, DragonWord.UTTERLY, 40), every(50, 74, 2), false),
                new Take("z_night_utterly", new Vec3(-2.6, 2.4, 0.4), new Vec3(0.0, 2.4, 4.4), say(DragonWord.THOU, DragonWord.REND, DragonWord.UTTERLY, 40), every(51, 63, 3), true),
                new Take("ga_thou", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.6, 4.4), say(DragonWord.THOU, DragonWord.FALL, 28), every(29, 49, 1), false),
                new Take("gb_night", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.6, 4.4), say(DragonWord.THOU, DragonWord.FALL, 28), new int[]{31, 33, 36}, true),
                new Take("gc_all", now, at, say(DragonWord.ALL, DragonWord.FALL, 28), new int[]{30, 32, 34, 38, 44}, false),
                new Take("gd_utterly", new Vec3(-3.6, 2.6, 0.2), new Vec3(0.0, 3.0, 4.4), say(DragonWord.THOU, DragonWord.FALL, DragonWord.UTTERLY, 40), every(51, 67, 2), false),
                new Take("ra_thou", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), say(DragonWord.THOU, DragonWord.REND, 28), every(29, 46, 1), false),
                new Take("rb_night", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), say(DragonWord.THOU, DragonWord.REND, 28), new int[]{30, 31, 33, 36, 40}, true),
                new Take("rc_utterly", new Vec3(-3.2, 2.2, 0.4), new Vec3(0.0, 1.6, 4.4), say(DragonWord.THOU, DragonWord.REND, DragonWord.UTTERLY, 40), new int[]{51, 52, 54, 57, 61}, false),
                new Take("rd_sky", new Vec3(9.0, 4.0, -4.0), new Vec3(0.0, 6.0, 10.0), say(DragonWord.SKY, DragonWord.REND, 28), every(33, 50, 1), false),
                new Take("re_sky_night", new Vec3(9.0, 4.0, -4.0), new Vec3(0.0, 6.0, 10.0), say(DragonWord.SKY, DragonWord.REND, 28), new int[]{36, 38, 39, 40, 42, 46}, true),
                new Take("sa_thou", new Vec3(-2.0, 2.0, 2.0), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.HUSH, 28), new int[]{30, 31, 32, 33, 34, 36, 40, 50}, false),
                new Take("sb_night", new Vec3(-2.0, 2.0, 2.0), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.HUSH, 28), new int[]{32, 34, 45}, true),
                new Take("sc_all", now, at, say(DragonWord.ALL, DragonWord.HUSH, 28), new int[]{31, 34, 37, 42, 50}, false),
                new Take("ca_shatter", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.HALT, DragonWord.REND), new int[]{60, 68, 69, 70, 71, 72, 74, 78}, false),
                new Take("cb_red_nails", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.HALT, DragonWord.BURN), new int[]{68, 70, 73, 77, 85, 100}, false),
                new Take("cc_red_night", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.HALT, DragonWord.BURN), new int[]{77, 100}, true),
                new Take("cd_sealed", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.BURN, DragonWord.HALT), new int[]{60, 70, 80, 140, 147, 149, 152}, false),
                new Take("ce_again", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.6, 4.4), then(DragonWord.FALL, DragonWord.FALL), new int[]{68, 70, 72, 76}, false),
                new Take("cf_inward", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.REND, DragonWord.BURN), new int[]{50, 60, 69, 73, 80}, false),
                new Take("va_stand", new Vec3(52.0, 12.0, 2.0), new Vec3(0.0, 14.0, 32.0), verse(DragonWord.BURN, DragonWord.HALT, DragonWord.FALL, DragonWord.REND, DragonWord.HUSH), new int[]{30, 46, 62, 78, 96, 110, 124, 138, 156, 168, 174, 175, 176, 177, 178, 180, 184, 190, 200, 230, 280}, false),
                new Take("vb_under", new Vec3(-4.0, 1.7, -9.0), new Vec3(0.0, 9.0, 11.5), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.REND), new int[]{50, 78, 100, 120, 135, 141, 143, 144, 146, 150, 160}, false),
                new Take("vc_night", new Vec3(27.0, 7.0, -13.0), new Vec3(0.0, 10.0, 11.5), verse(DragonWord.BURN, DragonWord.HALT, DragonWord.FALL, DragonWord.REND, DragonWord.HUSH), new int[]{110, 156, 174, 177, 184, 200}, true),
                new Take("vd_wheel", null, new Vec3(0.0, 1.0, 2.2), verse(DragonWord.BURN, DragonWord.HALT, DragonWord.FALL), new int[]{19, 23, 38, 41, 70, 75}, false),
                new Take("cg_burst", new Vec3(-3.4, 2.4, 0.8), new Vec3(0.5, 1.2, 4.8), then(DragonWord.BURN, DragonWord.REND), new int[]{60, 68, 70, 73, 78, 90}, false),
                new Take("ch_smoulder", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.BURN, DragonWord.HUSH), new int[]{60, 72, 80, 100}, false),
                new Take("ci_held", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4), then(DragonWord.FALL, DragonWord.HALT), new int[]{69, 72, 76, 84}, false),
                new Take("cj_again", new Vec3(-3.4, 2.4, 0.8), new Vec3(0.5, 1.2, 4.8), then(DragonWord.FALL, DragonWord.FALL), new int[]{69, 71, 74, 80}, false),
                new Take("ck_cavein", new Vec3(-5.0, 4.5, 0.0), new Vec3(0.0, 0.5, 6.0),
                        new int[][]{
                                {2, HOLD, 0},
                                {10, FLICK, DragonWord.EARTH.slot},
                                {20, FLICK, DragonWord.REND.slot},
                                {28, RELEASE, 0},
                                {40, HOLD, 0},
                                {48, FLICK, DragonWord.THOU.slot},
                                {58, FLICK, DragonWord.FALL.slot},
                                {66, RELEASE, 0},
                        }, new int[]{40, 68, 70, 73, 80}, false),
                new Take("fj_long", new Vec3(-2.4, 1.7, 1.2), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.BURN, 28), new int[]{34, 50, 70, 100, 125, 135}, false),
                new Take("ve_hit", new Vec3(24.0, 9.0, 4.0), new Vec3(0.0, 1.0, 28.0), verse(DragonWord.HALT, DragonWord.HUSH, DragonWord.FALL), new int[]{120, 140, 143, 146, 150, 156, 165, 190}, false),
                new Take("vf_under", new Vec3(-6.0, 1.7, 2.0), new Vec3(0.0, 14.0, 32.0), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.REND), new int[]{110, 125, 135, 141, 143, 144}, false),
                new Take("vg_circle", new Vec3(-16.0, 1.7, 14.0), new Vec3(0.0, 30.0, 32.0), verse(DragonWord.BURN, DragonWord.HALT, DragonWord.FALL, DragonWord.REND, DragonWord.HUSH), new int[]{46, 78, 112}, false),
                new Take("fa_thou", new Vec3(-2.4, 1.7, 1.2), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.BURN, 28), every(29, 61, 2), false),
                new Take("fb_thou_night", new Vec3(-2.4, 1.7, 1.2), new Vec3(0.0, 1.5, 4.4), say(DragonWord.THOU, DragonWord.BURN, 28), every(31, 55, 4), true),
                new Take("fc_all", now, at, say(DragonWord.ALL, DragonWord.BURN, 28), every(29, 61, 2), false),
                new Take("fd_earth", new Vec3(6.0, 3.5, 2.0), new Vec3(0.0, 0.8, 11.5), say(DragonWord.EARTH, DragonWord.BURN, 28), every(30, 150, 8), false),
                new Take("fe_earth_night", new Vec3(6.0, 3.5, 2.0), new Vec3(0.0, 0.8, 11.5), say(DragonWord.EARTH, DragonWord.BURN, 28), every(40, 80, 10), true),
                new Take("ff_sky", new Vec3(10.0, 4.0, -2.0), new Vec3(0.0, 5.0, 11.5), say(DragonWord.SKY, DragonWord.BURN, 28), every(42, 86, 2), false),
                new Take("fg_sky_night", new Vec3(10.0, 4.0, -2.0), new Vec3(0.0, 5.0, 11.5), say(DragonWord.SKY, DragonWord.BURN, 28), every(46, 70, 4), true),
                new Take("fh_utterly", new Vec3(-3.4, 2.4, 0.2), new Vec3(0.0, 2.6, 4.4), say(DragonWord.THOU, DragonWord.BURN, DragonWord.UTTERLY, 40), every(51, 79, 2), false),
                new Take("fi_fp", null, at, say(DragonWord.THOU, DragonWord.BURN, 28), every(30, 46, 4), false),
                new Take("oa_self_halt", null, at, say(DragonWord.SELF, DragonWord.HALT, DragonWord.LASTING, 40), new int[]{27, 38, 46, 60}, false),
                new Take("ob_all_burn", now, at, say(DragonWord.ALL, DragonWord.BURN, DragonWord.LASTING, 40), new int[]{44, 50, 56, 64, 80}, false),
                new Take("oc_earth_halt", new Vec3(6.0, 3.5, 2.0), new Vec3(0.0, 0.8, 8.0), say(DragonWord.EARTH, DragonWord.HALT, DragonWord.LASTING, 40), new int[]{46, 60, 90}, false),
                new Take("od_dismiss", null, at, new int[][]{
                        {2, HOLD, 0}, {10, FLICK, DragonWord.SELF.slot},
                        {20, FLICK, DragonWord.HALT.slot}, {30, FLICK, DragonWord.DISMISS.slot},
                        {40, RELEASE, 0},
                }, new int[]{27, 38, 50}, false),
                new Take("ha_thou", new Vec3(-2.2, 1.7, 1.6), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.HALT, 28), new int[]{30, 31, 32, 33, 34, 35, 36, 38, 44, 60, 104, 108, 110, 112, 114}, false),
                new Take("hb_night", new Vec3(-2.2, 1.7, 1.6), new Vec3(0.0, 1.1, 4.4), say(DragonWord.THOU, DragonWord.HALT, 28), new int[]{33, 36, 50}, true),
                new Take("hc_all", now, at, say(DragonWord.ALL, DragonWord.HALT, 28), new int[]{32, 35, 40, 60}, false),
                new Take("hd_utterly", new Vec3(-3.0, 2.2, 0.6), new Vec3(0.0, 1.6, 4.4), say(DragonWord.THOU, DragonWord.HALT, DragonWord.UTTERLY, 40), new int[]{53, 56, 60, 70}, false),
                new Take("he_trap", new Vec3(5.0, 3.0, 4.0), new Vec3(0.0, 1.5, 11.5), say(DragonWord.EARTH, DragonWord.HALT, DragonWord.LASTING, 40), new int[]{50, 70}, false),
                new Take("ta_sky_halt", new Vec3(15.0, 5.0, -15.0), new Vec3(0.0, 9.0, 0.0), new int[][]{{1, RAIN, 0}, {110, HOLD, 0}, {118, FLICK, DragonWord.SKY.slot}, {128, FLICK, DragonWord.HALT.slot}, {136, RELEASE, 0}}, new int[]{134, 138, 139, 140, 141, 143, 148, 165, 190, 197, 199, 202, 206}, false),
                new Take("tb_sky_halt_fp", null, at, new int[][]{{1, RAIN, 0}, {110, HOLD, 0}, {118, FLICK, DragonWord.SKY.slot}, {128, FLICK, DragonWord.HALT.slot}, {136, RELEASE, 0}}, new int[]{134, 143, 165, 200}, false),
                new Take("tc_sky_halt_near", new Vec3(-5.0, 1.7, -6.0), new Vec3(0.0, 7.0, 0.0),
                        new int[][]{{1, RAIN, 0}, {110, HOLD, 0}, {118, FLICK, DragonWord.SKY.slot},
                                {128, FLICK, DragonWord.HALT.slot}, {136, RELEASE, 0}},
                        new int[]{141, 150, 180}, false),
                new Take("oe_borne", wall, new Vec3(0.0, 0.6, 0.2), say(DragonWord.SELF, DragonWord.HALT, DragonWord.LASTING, 40), new int[]{60, 110, 150}, false),
                new Take("of_walks", now, at, say(DragonWord.ALL, DragonWord.HUSH, DragonWord.LASTING, 40), new int[]{60, 120, 150}, false),
                new Take("ua_overcast", new Vec3(105.0, 14.0, -30.0), new Vec3(0.0, 26.0, 32.0), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL), new int[]{118, 144, 170, 204, 208, 214, 240, 252, 258, 261, 266, 271, 274, 282, 296, 310, 330, 346, 360, 368, 373, 375, 378, 384, 400, 430, 470, 540, 640}, false),
                new Take("ub_overcast_in", new Vec3(4.0, 2.0, -4.0), new Vec3(0.0, 30.0, 32.0), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL), new int[]{150, 196, 212, 250, 259, 262, 273, 300, 320, 340, 356, 368, 373, 375, 378, 390, 420, 480}, false),
                new Take("ud_overcast_ground", new Vec3(6.0, 1.7, 14.0), new Vec3(0.0, 1.4, 34.0), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL), new int[]{212, 222, 232, 244, 256, 259, 261, 264, 270, 273, 290, 330, 360, 368, 373, 378, 400, 470}, false),
                new Take("ue_overcast_far", new Vec3(250.0, 46.0, -130.0), new Vec3(0.0, 60.0, 32.0), verse(DragonWord.FALL, DragonWord.FALL, DragonWord.BURN, DragonWord.FALL, DragonWord.FALL), new int[]{300, 320, 346, 368, 374, 377, 384, 400, 440}, false),
                new Take("uc_overcast_night", new Vec3(105.0, 14.0, -30.0), new Vec3(0.0, 26.0, 32.0), verse(DragonWord.FALL, DragonWord.HALT, DragonWord.REND, DragonWord.HUSH, DragonWord.FALL), new int[]{170, 204, 262, 274, 330, 372, 380}, true),
                new Take("sa_scar", null, at,
                        new int[][]{{2, HOLD, 0}, {10, FLICK, DragonWord.THOU.slot},
                                {20, FLICK, DragonWord.BURN.slot}, {30, FLICK, DragonWord.UTTERLY.slot},
                                {40, FLICK, DragonWord.ENGRAVE.slot}, {50, RELEASE, 0},
                                {90, LEGEND_KEY, 0}, {130, LEGEND_KEY, 0}},
                        new int[]{36, 46, 60, 88, 92, 96, 104, 134}, false),
                new Take("sb_scar_out", new Vec3(-2.6, 1.9, 1.2), new Vec3(0.0, 1.4, 4.4),
                        new int[][]{{2, HOLD, 0}, {10, FLICK, DragonWord.THOU.slot},
                                {20, FLICK, DragonWord.HALT.slot}, {30, FLICK, DragonWord.ENGRAVE.slot},
                                {40, RELEASE, 0}, {80, LEGEND_KEY, 0}},
                        new int[]{44, 83, 86, 92}, false),
                new Take("ga_guard", new Vec3(-1.7, 1.5, 2.6), new Vec3(0.0, 1.0, 0.0),
                        new int[][]{{2, HOLD, 0}, {10, FLICK, DragonWord.SELF.slot},
                                {20, FLICK, DragonWord.HALT.slot}, {26, RELEASE, 0},
                                {60, STRUCK, 3}, {90, STRUCK, 2}, {120, STRUCK, 6}},
                        new int[]{30, 33, 36, 42, 56, 62, 66, 74, 92, 96, 122, 126, 130}, false),
                new Take("gb_guard_night", new Vec3(-1.7, 1.5, 2.6), new Vec3(0.0, 1.0, 0.0),
                        say(DragonWord.SELF, DragonWord.HALT, 26), new int[]{42, 56}, true),
                new Take("gc_armour", new Vec3(-1.7, 1.5, 2.6), new Vec3(0.0, 1.0, 0.0),
                        say(DragonWord.SELF, DragonWord.HALT, DragonWord.UTTERLY, 36), new int[]{50, 56, 70, 100}, false),
                new Take("gd_guard_hud", null, new Vec3(0.0, 1.4, 4.4),
                        new int[][]{{2, HOLD, 0}, {10, FLICK, DragonWord.SELF.slot},
                                {20, FLICK, DragonWord.HALT.slot}, {26, RELEASE, 0},
                                {50, STRUCK, 3}},
                        new int[]{14, 24, 40, 60}, false),
                new Take("wa_rune", new Vec3(-5.5, 3.4, 25.0), new Vec3(0.0, 0.6, 32.0), say(DragonWord.EARTH, DragonWord.WARD, 28),
                        new int[]{32, 36, 39, 41, 43, 46, 52}, false),
                new Take("wb_rune_order", new Vec3(-5.5, 3.4, 25.0), new Vec3(0.0, 0.6, 32.0), say(DragonWord.EARTH, DragonWord.WARD, DragonWord.LASTING, 40),
                        new int[]{56, 60, 66, 78, 90, 96}, false),
                new Take("wc_watch", new Vec3(-7.0, 3.2, 23.0), new Vec3(0.0, 3.6, 32.0), say(DragonWord.SKY, DragonWord.WARD, 28),
                        new int[]{34, 40, 58, 59, 60, 62, 70, 89, 90}, false),
                new Take("wd_watch_night", new Vec3(-7.0, 3.2, 23.0), new Vec3(0.0, 3.6, 32.0), say(DragonWord.SKY, DragonWord.WARD, 28),
                        new int[]{40, 59, 60}, true),
                new Take("we_ward_wheel", null, new Vec3(0.0, 1.0, 2.2), say(DragonWord.THOU, DragonWord.WARD, 40),
                        new int[]{16, 26, 36}, false),
                new Take("ya_return", new Vec3(-7.0, 4.5, 2.0), new Vec3(0.0, 1.0, 3.5),
                        new int[][]{{30, MOVE, 7}, {70, HOLD, 0}, {78, FLICK, DragonWord.SELF.slot},
                                {88, FLICK, DragonWord.RETURN.slot}, {96, RELEASE, 0}},
                        new int[]{60, 86, 97, 98, 99, 100, 102, 104, 107, 110, 116}, false),
                new Take("yb_return_wheel", null, at, say(DragonWord.THOU, DragonWord.RETURN, 40),
                        new int[]{16, 26, 36}, false),
                new Take("yc_stake", new Vec3(-5.5, 3.4, 25.0), new Vec3(0.0, 1.2, 32.0),
                        say(DragonWord.EARTH, DragonWord.RETURN, DragonWord.LASTING, 40),
                        new int[]{54, 58, 64, 80, 110}, false),
                new Take("xa_restore", new Vec3(40.0, 17.0, 6.0), new Vec3(0.0, 5.0, 32.0),
                        verseOn(DragonWord.EARTH, DragonWord.RESTORE, DragonWord.FALL,
                                DragonWord.HALT, DragonWord.REND),
                        new int[]{70, 110, 140, 152, 155, 157, 160, 164, 170, 178, 181,
                                183, 186, 200, 228, 240, 252, 262}, false),
                new Take("xb_restore_near", new Vec3(22.0, 2.6, 14.0), new Vec3(0.0, 6.0, 32.0),
                        verseOn(DragonWord.EARTH, DragonWord.RESTORE, DragonWord.FALL,
                                DragonWord.HALT, DragonWord.REND),
                        new int[]{146, 155, 157, 159, 162, 166, 172, 180, 182, 184, 187,
                                210, 240, 250, 268}, false),
                new Take("xc_restore_over", new Vec3(58.0, 24.0, -4.0), new Vec3(0.0, 8.0, 36.0),
                        verseOn(DragonWord.EARTH, DragonWord.RESTORE, DragonWord.FALL,
                                DragonWord.BURN, DragonWord.HALT, DragonWord.REND, DragonWord.HUSH),
                        new int[]{200, 218, 224, 232, 240, 244, 248, 256, 262, 270, 330,
                                411, 414, 418, 426, 440}, false),
                new Take("xd_restore_over_near", new Vec3(-30.0, 4.0, 20.0), new Vec3(0.0, 9.0, 34.0),
                        verseOn(DragonWord.EARTH, DragonWord.RESTORE, DragonWord.FALL,
                                DragonWord.BURN, DragonWord.HALT, DragonWord.REND, DragonWord.HUSH),
                        new int[]{222, 230, 244, 250, 258, 266, 300, 412, 416, 422}, false),
                new Take("yz_close", new Vec3(1.0, 1.0, 29.2), new Vec3(2.0, 0.0, 30.4),
                        say(DragonWord.EARTH, DragonWord.RETURN, DragonWord.LASTING, 40),
                        new int[]{44, 48, 80, 110}, false),
                new Take("ra_remains", new Vec3(-1.5, 1.5, 2.3), new Vec3(0.0, 0.95, 0.0),
                        say(DragonWord.THOU, DragonWord.BURN, 28),
                        new int[]{6, 14, 24, 30, 32, 34, 37, 42, 60}, false),
                new Take("rb_remains_far", new Vec3(-4.2, 2.2, 5.2), new Vec3(0.0, 0.95, 0.0),
                        say(DragonWord.THOU, DragonWord.HALT, 28),
                        new int[]{10, 31, 34, 60}, false),
                new Take("rc_remains_night", new Vec3(-1.5, 1.5, 2.3), new Vec3(0.0, 0.95, 0.0),
                        say(DragonWord.THOU, DragonWord.BURN, 28),
                        new int[]{10, 24, 33}, true),
                new Take("l_night_sky", far, new Vec3(0.0, 5.0, 6.0), say(DragonWord.SKY, DragonWord.REND, 28),
                        every(29, 60, 3), true)));
        // Same filter rule as the performance branch: a take survives if its name contains any
        // listed piece; pieces are not trimmed.
        String only = System.getenv("FW_DRAGON_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            List<String> wanted = List.of(only.split(","));
            plan.removeIf(take -> wanted.stream().noneMatch(take.name::contains));
        }
        return plan;
    }

    /**
     * Spawns a stationary zombie right blocks from the player at forward degrees: 0 puts it
     * straight along +z, 90 along -x. target(player, 4.4, 0) places it at (0, 0, 4.4), under the
     * lookAt points (0, 1.1, 4.4) used by the command takes.
     */
    private static void target(ServerPlayer player, double right, double forward) {
        ServerLevel level = player.m_284548_();
        Zombie mob = EntityType.f_20458_.m_20615_(level);
        // The spawn call may return null; the target is then skipped and the take runs without it.
        if (mob == null) {
            return;
        }
        // x = -sin(angle) * distance and z = cos(angle) * distance; at 150 degrees and 5.2 blocks
        // that is about (-2.6, 0, -4.5).
        double yaw = Math.toRadians(forward);
        Vec3 place = player.m_20182_()
                .m_82520_(-Math.sin(yaw) * right, 0.0, Math.cos(yaw) * right);
        // Placed on the player's height with yaw 180, and given a base attribute value and current
        // value of 1000 before being added to the level.
        mob.m_7678_(place.f_82479_, place.f_82480_, place.f_82481_, 180.0F, 0.0F);
        mob.m_21557_(true);
        mob.m_21530_();
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        mob.m_21153_(1000.0F);
        level.m_7967_(mob);
    }

    /**
     * Runs on the server thread at the start of each take: sets the time (18000 for night takes,
     * 6000 otherwise), clears weather, removes every non-player living entity near the player,
     * moves the player to a fixed spot and respawns the standard targets, so takes do not inherit
     * each other's state.
     */
    private static void reset(ServerPlayer player, Take take) {
        ServerLevel level = player.m_284548_();
        level.m_8615_(take.night ? 18_000L : 6_000L);
        // clear weather
        level.m_8606_(6_000, 0, false, false);
        // The player's box grown by 40 in each direction, so anything within about 40 blocks goes;
        // this covers the far targets at 30 to 35 blocks.
        for (LivingEntity mob : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(40.0),
                entity -> !(entity instanceof ServerPlayer))) {
            mob.m_146870_();
        }
        // x and z 8.5 centre the player on one block, keeping y; pitch is 8 in visual performance
        // mode and 0 otherwise.
        player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F,
                DragonPerfCheck.ENABLED && DragonPerfCheck.VISUAL ? 8.0F : 0.0F);
        // Nine targets at fixed bearings; the near ones sit around the 2 to 5 block look points,
        // 11.5 matches the verse and earth look points, and the 30 to 35 group sits near the z 28
        // to 34 look points of the ward and restore takes.
        target(player, 4.4, 0);
        target(player, 3.2, -55);
        target(player, 3.6, 70);
        target(player, 5.2, 150);
        target(player, 5.3, -12);
        target(player, 11.5, 8);
        target(player, 30.0, 5);
        target(player, 32.5, -6);
        target(player, 35.0, 3);
        // Only the dense performance take adds a crowd; the team is looked up first and created
        // only when absent, so repeated dense takes reuse it.
        if (take.name.startsWith("dense")) {
            ServerScoreboard scoreboard = level.m_6188_();
            PlayerTeam friends = scoreboard.m_83489_("dragon_perf_friend");
            if (friends == null) {
                friends = scoreboard.m_83492_("dragon_perf_friend");
            }
            friends.m_83355_(false);
            scoreboard.m_6546_(player.m_6302_(), friends);
            // 80 more zombies at distances 6 to 34.8 (i % 10 steps of 3.2), each turned 137.508
            // degrees from the last so they spread instead of lining up; i 0 and i 10 share the
            // 6-block ring at different angles.
            for (int i = 0; i < 80; i++) {
                target(player, 6.0 + i % 10 * 3.2, i * 137.508);
            }
            // 24 villagers every 15 degrees on an 18-block circle centred 12 blocks along +z from
            // the player, joined to the player's team.
            for (int i = 0; i < 24; i++) {
                Villager villager = EntityType.f_20492_.m_20615_(level);
                if (villager != null) {
                    double angle = i * Math.PI * 2.0 / 24.0;
                    villager.m_7678_(player.m_20185_() + Math.cos(angle) * 18.0, player.m_20186_(),
                            player.m_20189_() + 12.0 + Math.sin(angle) * 18.0, 0.0F, 0.0F);
                    villager.m_21557_(true);
                    villager.m_20331_(true);
                    level.m_7967_(villager);
                    scoreboard.m_6546_(villager.m_6302_(), friends);
                }
            }
        }
        // Called with 0 after each reset, while HOARSE beats pass 92 or 78, so every take starts
        // from the same value.
        DragonCasting.previewHoarse(player, 0.0F);
    }

    /**
     * Starts a run once, on the first title screen shown while FW_DRAGON_PREVIEW is set; the world
     * work is queued on the Minecraft main thread and onClientTick takes over once the player is
     * in.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String destination = System.getenv(ENV);
        if (destination == null || destination.isBlank()) {
            return;
        }
        // Set before the queued work runs, so a failed start is not retried either.
        started = true;
        out = Path.of(destination);
        takes = takes();
        Minecraft mc = Minecraft.m_91087_();
        // Any failure, including a missing or mismatched game directory, is caught below, logged,
        // and followed by the same client call that stage 3 makes when finished.
        mc.m_6937_(() -> {
            try {
                if (DragonPerfCheck.ENABLED) {
                    String allowed = System.getProperty("fantasyweapons.dragonPerfGameDir");
                    // toRealPath resolves links on both sides and throws when either path is
                    // missing, which lands in the catch.
                    if (allowed == null || !mc.f_91069_.toPath().toRealPath()
                        .equals(Path.of(allowed).toRealPath())) {
                        throw new IllegalStateException("Performance world requires the isolated Forge run configuration");
                    }
                }
                // Created before the world so capture never writes into a missing directory.
                Files.createDirectories(out);
                // start from a fresh world every run
                deleteWorld(mc);
                // Survival, non-hardcore, peaceful, commands allowed, default game rules; stage 0
                // later raises difficulty to EASY on the server.
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed keeps terrain the same from run to run, so frames from separate
                // runs are comparable.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261114L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Dragon preview could not create its world", exception);
                mc.m_91395_();
            }
        });
    }

    /**
     * Drives the run: after the end phase of each client tick it enforces the time limit and then
     * performs exactly one step of the current stage; stage 4 and an unset output directory return
     * before anything else.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // keep the game running while the window is unfocused
        mc.f_91066_.f_92126_ = false;
        // A pause screen would stop the integrated server, so it is closed each tick.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // The limit covers the start-up and then each take on its own: 6000 client ticks normally
        // and 14400 in performance mode, about 5 and 12 minutes at 20 ticks a second. nextTake()
        // and leave() reset the counter, so each take and stage 3 get a full budget of their own.
        if (++timeout > 1200 * (DragonPerfCheck.ENABLED ? 12 : 5)) {
            LOGGER.error("Dragon preview timed out at stage {}", stage);
            // leave moves to stage 3, so the time-out still ends in world deletion.
            leave(mc);
            return;
        }
        switch (stage) {
            // Waits until the player and integrated server exist and no screen is open, then
            // queues a one-time setup on the server: time 6000, two game rules off, EASY
            // difficulty, the throat item in slot 0, armour and a lasting effect.
            case 0 -> {
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6_000L);
                    level.m_46469_()
                            .m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_()
                            .m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.SORACH_THROAT.get()));
                    String dressing = System.getenv("FW_DRAGON_PREVIEW_SET");
                    // Count of armour pieces from FW_DRAGON_PREVIEW_SET: 2 gives crown and breast
                    // scales and clears legs and feet; 0 or any negative clears all four; 4 or
                    // more fills them all.
                    int pieces = dressing == null || dressing.isBlank() ? 0 : Integer.parseInt(dressing.trim());
                    EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
                    Item[] pieceItems = {
                            MyMod.SORACH_HORN_CROWN.get(), MyMod.SORACH_BREAST_SCALES.get(),
                            MyMod.SORACH_SPINE.get(), MyMod.SORACH_TALONS.get()
                    };
                    // This loop variable shadows the static take index, which stays at -1 here.
                    for (int index = 0; index < slots.length; index++) {
                        // the first PIECES slots get the set, the rest are cleared
                        player.m_8061_(slots[index], index < pieces
                                ? new ItemStack(pieceItems[index]) : ItemStack.f_41583_);
                    }
                    // Applied after the set loop, so with FW_DRAGON_PREVIEW_KING set to 1 the king
                    // pieces replace every slot whatever FW_DRAGON_PREVIEW_SET said.
                    if ("1".equals(System.getenv("FW_DRAGON_PREVIEW_KING"))) {
                        Item[] kingItems = {MyMod.KINGS_CROWN.get(),
                                MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get()};
                        for (int index = 0; index < slots.length; index++) {
                            player.m_8061_(slots[index], new ItemStack(kingItems[index]));
                        }
                    }
                    // Selects hotbar slot 0, where the throat item was just placed.
                    player.m_150109_().f_35977_ = 0;
                    // Lasts the whole run, which each take's own time-out leaves unbounded.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, MobEffectInstance.f_267420_, 4, false, false));
                });
                // The setup above runs later on the server thread; the 60-tick wait gives it time
                // before the camera and first take start.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                // Pre-decrement: with wait 60 this returns 59 times and goes on during the 60th
                // tick.
                if (--wait > 0) {
                    return;
                }
                // an invisible stand serves as the free camera
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_20242_(true);
                camera.m_6842_(true);
                // Added only to the client level; no server entity exists for it.
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Loads take 0 and queues its reset; stage 2 runs from the next tick.
                nextTake(mc);
            }
            case 2 -> {
                // Each tick reports the take to DragonPerfCheck with a negative count during
                // settling (-40 up to -1) and the take tick afterwards, then frames the view, even
                // while waiting.
                Take take = takes.get(index);
                DragonPerfCheck.scene(take.name, wait > 0 ? -wait : tick);
                frame(mc, take);
                // The 40 settling ticks let the queued reset land before the script starts; tick
                // stays at 0 until wait reaches 0.
                if (wait > 0) {
                    wait--;
                    return;
                }
                // Visual performance mode ignores the take's script and casts on the server
                // directly. Ticks 24, 44, 60, 76 and 92 match the releases of the burst verse and
                // give FALL, FALL, BURN, FALL, FALL, with ALSO only at 24, as verseOn adds it only
                // to the opening cast. 116 is the KNEEL release.
                if (DragonPerfCheck.ENABLED && DragonPerfCheck.VISUAL) {
                    DragonWord struck = switch (tick) {
                        case 44, 76, 92, 24 -> DragonWord.FALL;
                        case 60 -> DragonWord.BURN;
                        case 116 -> DragonWord.KNEEL;
                        default -> null;
                    };
                    if (struck != null) {
                        // The static tick will have moved on by the time the server runs the
                        // lambda, so its value is frozen here.
                        int benchmarkTick = tick;
                        onServer(mc, player -> DragonCasting.speak(player, DragonWord.SKY, struck,
                                benchmarkTick == 24 ? DragonWord.ALSO : null, false));
                    }
                } else {
                // Every beat whose tick equals the current one fires, in array order, so several
                // beats may share a tick.
                for (int[] beat : take.script) {
                    if (beat[0] != tick) {
                        continue;
                    }
                    switch (beat[1]) {
                        case HOLD -> DragonCastClient.previewHold(true);
                        case FLICK -> DragonCastClient.previewFlick(beat[2]);
                        case RELEASE -> DragonCastClient.previewHold(false);
                        case HOARSE ->
                                onServer(mc, player -> DragonCasting.previewHoarse(player, beat[2]));
                        case RAIN ->
                            // start rain
                                onServer(mc, player -> player.m_284548_().m_8606_(0, 6_000, true, false));
                        case LEGEND_KEY -> DragonCastClient.legendKey();
                        case STRUCK ->
                            // clear the hurt cooldown so every strike lands
                            onServer(mc, player -> {
                                player.f_19802_ = 0;
                                // Damage equals the beat argument, so ga_guard strikes for 3, 2
                                // and 6 at ticks 60, 90 and 120.
                                player.m_6469_(player.m_269291_().m_269264_(), beat[2]);
                            });
                        case MOVE ->
                            onServer(mc, player -> player.m_6021_(player.m_20185_(),
                                    player.m_20186_(), player.m_20189_() + beat[2]));
                        default -> {
                        }
                    }
                }
                }
                // The take ends from its largest frame, so frames need not be sorted. With frames
                // {1, 12, 33} tick 34 still runs its beats and the take moves on when tick becomes
                // 35; empty frames give a take of ticks 0 and 1.
                int final_ = 0;
                for (int frame : take.frames) {
                    if (frame == tick) {
                        // In performance mode, frames only set the take length unless
                        // FW_DRAGON_PERF_VISUAL is 1.
                        if (!DragonPerfCheck.ENABLED || "1".equals(System.getenv("FW_DRAGON_PERF_VISUAL"))) {
                            // File name is the take name and a three-digit tick, for example
                            // st_far_033.png; ticks of 1000 or more get four digits.
                            capture(mc, String.format("%s_%03d", take.name, tick));
                        }
                    }
                    final_ = Math.max(final_, frame);
                }
                if (++tick > final_ + 1) {
                    DragonCastClient.previewHold(false); // be certain the last cast closed
                    nextTake(mc);
                }
            }
            case 3 -> {
                // Gives the saving screen 40 ticks before the save is deleted.
                if (--wait > 0) {
                    return;
                }
                // Set first so later ticks return early whatever deleteWorld does.
                stage = 4;
                // leave no preview world behind
                deleteWorld(mc);
                LOGGER.info("Dragon preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Advances to the next take or, past the last one, hands over to leave. The reset is only
     * queued on the server, which is why the counters are zeroed here and stage 2 waits 40 ticks
     * before the first beat.
     */
    private static void nextTake(Minecraft mc) {
        index++;
        if (index >= takes.size()) {
            leave(mc);
            return;
        }
        Take take = takes.get(index);
        tick = 0;
        wait = 40;
        timeout = 0;
        onServer(mc, player -> reset(player, take));
    }

    /**
     * Run every stage-2 tick, settling included, so the view stays fixed while entities move. It
     * sizes the window from FW_DRAGON_PREVIEW_WINDOW, sets the player's rotations and camera mode,
     * and then picks one of three views: third person for pt_ takes, the player's own eyes when
     * camera is null, or the stand.
     */
    private static void frame(Minecraft mc, Take take) {
        if (mc.f_91074_ == null) {
            return;
        }
        String sizeText = System.getenv("FW_DRAGON_PREVIEW_WINDOW");
        // Expects "WIDTHxHEIGHT", such as "1280x720", split at the first x; the resize call is
        // made only when the size differs, not every tick.
        if (sizeText != null && sizeText.contains("x")) {
            int width = Integer.parseInt(sizeText.substring(0, sizeText.indexOf('x')).trim());
            int height = Integer.parseInt(sizeText.substring(sizeText.indexOf('x') + 1).trim());
            if (mc.m_91268_().m_85441_() != width || mc.m_91268_().m_85442_() != height) {
                mc.m_91268_().m_166447_(width, height);
            }
        }
        // Yaw 0 and pitch 8 are written to both current and previous rotation fields, so the
        // render has nothing to blend between ticks.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(8.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 8.0F;
        mc.f_91074_.m_5616_(0.0F);
        mc.f_91074_.f_20883_ = 0.0F;
        mc.f_91074_.f_20884_ = 0.0F;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.m_91300_().m_94919_();
        mc.f_91065_.m_93076_().m_93795_(false);
        // pt_ takes look down at 35 degrees and show the player from behind, or from the front
        // when the name contains "front".
        if (take.name.startsWith("pt_")) {
            mc.f_91074_.m_146926_(35.0F);
            mc.f_91074_.f_19860_ = 35.0F;
            mc.f_91066_.m_92157_(take.name.contains("front")
                    ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK);
            mc.f_91066_.f_92062_ = true;
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
        } else if (take.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
        } else {
            mc.f_91066_.f_92062_ = true;
            // Both offsets are relative to the player. For st_close the direction is (0.95, -0.25,
            // -1.0), so yaw = atan2(-0.95, -1.0) ≈ -136.5 degrees and pitch = -atan2(-0.25, 1.379)
            // ≈ 10.3 degrees, a positive pitch looking down.
            Vec3 target = mc.f_91074_.m_20182_().m_82549_(take.lookAt);
            Vec3 eye = mc.f_91074_.m_20182_().m_82549_(take.camera);
            Vec3 direction = target.m_82546_(eye);
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
                    Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
            // an ArmorStand's feet are its pivot
            camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
            // Every previous-position field is given the new position, so the view jumps straight
            // there instead of gliding from the last take's spot.
            camera.f_19854_ = camera.m_20185_();
            camera.f_19855_ = camera.m_20186_();
            camera.f_19856_ = camera.m_20189_();
            camera.f_19790_ = camera.m_20185_();
            camera.f_19791_ = camera.m_20186_();
            camera.f_19792_ = camera.m_20189_();
            camera.f_19859_ = yaw;
            camera.f_19860_ = pitch;
            camera.m_5616_(yaw);
            // Switched only when different, so the view entity is not reset each tick.
            if (mc.m_91288_() != camera) {
                mc.m_91118_(camera);
            }
        }
    }

    /**
     * Saves the current main render target as out/name.png; a failed grab or write is only logged
     * and the run goes on to the next frame.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            LOGGER.error("Dragon preview capture failed: {}", name, exception);
        }
    }

    /**
     * Captures the client player's UUID on the client thread, then on the server thread looks up
     * that player and runs the action. Nothing happens when there is no server or client player,
     * or when the lookup finds no player. The action runs later, not before this returns.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Ends the take loop from any stage, on the normal path or the time-out: finishes the
     * performance check, gives stage 3 a fresh 40-tick wait and time-out, and returns the view to
     * the player before leaving the level behind a saving-level screen.
     */
    private static void leave(Minecraft mc) {
        DragonPerfCheck.finish();
        stage = 3;
        wait = 40;
        timeout = 0;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // During stage 0 the client level may not exist yet; then only the stage change happens.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /** Deletes the preview world if it exists. */
    private static void deleteWorld(Minecraft mc) {
        // Does nothing when the world folder is absent; a failed delete is logged as a warning and
        // the caller carries on.
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Dragon preview could not delete {}", WORLD, exception);
        }
    }
}
