/*
 * Runs an unattended client session that only starts when the FW_UNSETTING_CITY_PREVIEW variable
 * is set and the title screen first opens. It creates a fresh creative world, builds the city on
 * the local server in the arena dimension, then drives a step machine from each end-phase client
 * tick: move the player camera on the server thread, wait some ticks, save a screenshot. One of
 * three shot sets is walked: the fixed SHOTS walk-through, the PEOPLE_SHOTS of staged puppets, or
 * the Elsurun shots timed in game ticks after a client-side call. All progress lives in static
 * fields (step, wait, timeout, and calledAt, timedStep and placed for Elsurun). The run ends in
 * finish, either after the last shot or after 7200 ticks, and finish deletes the world again.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.networking.UnsettingTallyPacket;
import com.example.mymod.networking.UnsettingWordsPacket;
import com.example.mymod.unsetting.UnsettingCityBuilder;
import com.example.mymod.unsetting.UnsettingPeople;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Dev-only preview. Builds the unsetting city in a fresh flat world and screenshots it from
 * fixed camera positions into the directory named by FW_UNSETTING_CITY_PREVIEW, then quits.
 * <pre>
 *   FW_UNSETTING_CITY_PREVIEW=&lt;dir&gt;;FW_ELSURUN=1;FW_UNSETTING_REPORT=1;FW_UNSETTING_STONES=1;FW_UNSETTING_WORDS=1 runClient
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UnsettingCityPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_UNSETTING_CITY_PREVIEW";
    /**
     * The same name is used to create the world and to delete it, both at setup and in finish, so
     * each run starts from an empty save.
     */
    private static final String WORLD = "fw_unsetting_city";
    /** FW_UNSETTING_PEOPLE=1 — stage the people and shoot them instead of the city. */
    private static final boolean PEOPLE = "1".equals(System.getenv("FW_UNSETTING_PEOPLE"));
    /** FW_ELSURUN=1 — play the Elsurun call and shoot it on a timed schedule. */
    private static final boolean ELSURUN = "1".equals(System.getenv("FW_ELSURUN"));
    /** FW_ELSURUN_JUDGMENT=1 — extend the Elsurun run with the judgment shots. */
    private static final boolean ELSURUN_JUDGMENT = "1".equals(System.getenv("FW_ELSURUN_JUDGMENT"));

    /* Camera shots taken a given number of ticks after the call. The camera is moved into
     * place 50 ticks before each shot is captured. */
    private record Timed(String name, int age, double ex, double ey, double ez,
                         double lx, double ly, double lz) {}

    /**
     * Offsets are from the city origin plus half a block in x and z. elsurun takes these strictly
     * in array order; e01, for example, moves the camera at age 60 and captures at age 110.
     */
    private static final Timed[] CALL_SHOTS = {
            new Timed("e01_square_horn", 110, 6, 3, 124, -120, 24, 170),
            new Timed("e02_tears_rise", 132, 10, 2.6, 122, 2, 12, 133),
            new Timed("e03_one_tear", 170, 10, 2.6, 122, 2, 15, 133),
            new Timed("e04_to_the_sky", 214, 2, 3, 130, -78, 58, 147),
            new Timed("e05_moon", 262, 2, 3, 130, -80, 57, 148),
            new Timed("e06_pillar", 300, 2, 4, 128, -80, 26, 168),
            new Timed("e07_rising", 372, 2, 4, 128, -80, 30, 168),
            new Timed("e08_risen", 452, 2, 4, 128, -80, 36, 172),
            new Timed("e09_stair_west", 760, 0, 29, 206, -110, 30, 210),
            new Timed("e10_terrace_west", 960, 0, 31, 270, -110, 34, 226),
            new Timed("e11_overview", 1100, 50, 95, 140, -110, 10, 210),
            new Timed("e12_wall_close", 1240, -50, 18, 190, -112, 36, 200),
            new Timed("e13_throw", 1420, -40, 16, 210, -140, 20, 200),
            new Timed("a01_south_gate", 1500, 8, 27, 56, 0, 6, -140),
            new Timed("a02_west_wall", 1580, -112, 20, 182, -190, 6, 215),
            new Timed("a03_east_wall", 1660, 112, 20, 182, 190, 6, 215),
            new Timed("a04_north_terrace", 1740, 8, 44, 630, 0, 6, 740),
            new Timed("a05_from_the_square", 1820, 0, 34, 226, 0, 14, 40),
    };

    /**
     * Used only when FW_ELSURUN_JUDGMENT is set and FILM is not, appended after CALL_SHOTS in that
     * order.
     */
    private static final Timed[] JUDGMENT_SHOTS = {
            new Timed("j01_turn", 1540, 0, 30, 268, -100, 45, 200),
            new Timed("j02_stream", 1596, 0, 30, 268, -60, 55, 215),
            new Timed("j03_fire", 1612, 0, 30, 268, -45, 55, 228),
            new Timed("j04_clash", 1640, 0, 30, 268, -45, 55, 228),
            new Timed("j05_push", 1690, 70, 60, 290, -30, 70, 160),
            new Timed("j06_break", 1703, 0, 30, 268, -45, 45, 235),
            new Timed("j07_moon_breaks", 1714, 0, 30, 268, -80, 87, 286),
            new Timed("j08_she_goes", 1736, 0, 30, 268, -100, 45, 200),
            new Timed("j09_moonlight", 1770, 0, 27, 262, 0, 22, 300),
    };
    /** Ticks after the call at which the judgment stretch begins. */
    private static final int JUDGMENT = 1500;
    /** FW_ELSURUN_FILM=1 — a frame every third tick over two stretches of the call, flying in creative. */
    private static final boolean FILM = "1".equals(System.getenv("FW_ELSURUN_FILM"));
    /** Built on first use. */
    private static Timed[] filmShots;
    /**
     * Two fixed cameras, one per stretch, with a frame every 3 ticks. The first stretch covers
     * ages 0 to 549 (184 frames, f_0000 to f_0183); the second covers 1490 to 1961 (158 frames).
     * The counter n runs on, so the second stretch's names continue from f_0184. The eye sits 35
     * blocks further along z than the look point at z+596.
     */
    private static Timed[] film() {
        if (filmShots != null) return filmShots;
        java.util.List<Timed> s = new java.util.ArrayList<>();
        int n = 0;
        for (int a = 0; a <= 550; a += 3) s.add(new Timed(String.format("f_%04d", n++), a, -4, 1.6, 203, 0, 1.6, 226));
        for (int a = 1490; a <= 1962; a += 3)
            s.add(new Timed(String.format("f_%04d", n++), a, 7, 26.6, 626 + 5, 0, 30, 626 - 30));
        return filmShots = s.toArray(new Timed[0]);
    }
    /**
     * The same id goes into every life packet judgment sends, in both stage 1 and stage 2.
     */
    private static final java.util.UUID FIGHT = java.util.UUID.fromString("e15a0000-0000-4000-8000-000000000001");
    /**
     * MIN_VALUE marks that the call has not been sent yet. After the first elsurun tick it holds
     * the game time the call is scheduled for.
     */
    private static long calledAt = Long.MIN_VALUE;
    /**
     * Index of the next timed shot. placed records whether the camera for that shot has already
     * been moved, so the teleport is queued only once per shot.
     */
    private static int timedStep;
    private static boolean placed;

    /**
     * Offsets are from the city origin itself, without the half-block added for Timed shots.
     */
    private record Shot(String name, double ex, double ey, double ez, double lx, double ly, double lz) {}

    /* City walk-through: eye position and look-at point, both relative to the city origin. */
    private static final Shot[] SHOTS = {
            new Shot("01_camp", 0, 6, -10, 0, 8, 60),
            new Shot("02_mills", -14, 5, 22, 30, 8, 38),
            new Shot("03_gate", 0, 3, 48, 0, 5, 62),
            new Shot("03b_ramp", 38, 6, 30, 20, 8, 55),
            new Shot("03c_wall_walk", -39, 16, 61, 15, 15, 61),
            new Shot("04_over_the_streets", 0, 22, 57, 0, 2, 160),
            new Shot("05_street", 0, 2.5, 72, 0, 3, 110),
            new Shot("06_barricade", 2, 2.5, 90, 0, 1, 100),
            new Shot("06b_archers_roof", -12, 14.6, 108, 2, 1, 95),
            new Shot("07_alley", -4, 2.5, 120, -28, 2, 120),
            new Shot("07h_flank_mouth", -4, 2.4, 88, -21, 1, 88),
            new Shot("07i_flank_leg", -25, 2.4, 98, -25, 1, 116),
            new Shot("07j_flank_above", -12, 20, 86, -16, 0, 104),
            new Shot("07k_flank_top", -16, 46, 101, -16, 0, 101.5),
            new Shot("07l_flank_from_roof", -10, 14.6, 110, -24, 4, 92),
            new Shot("07b_square_enter", 0, 3, 184, 0, 4, 240),
            new Shot("07c_square_high", 30, 26, 196, -10, 0, 235),
            new Shot("07d_temple", -12, 4, 242, -55, 14, 242),
            new Shot("07e_crescent", 0, 3, 206, 0, 8, 226),
            new Shot("07f_market", 14, 3, 238, 30, 2, 252),
            new Shot("07g_side_street", 60, 3, 205, 118, 5, 205),
            new Shot("08_avenue", 0, 3, 266, 0, 5, 400),
            new Shot("08b_avenue_arch", 4, 2.5, 290, 0, 10, 302),
            new Shot("08c_avenue_high", 0, 30, 268, 0, 0, 420),
            new Shot("08d_inner_gate", 0, 3, 440, 0, 12, 466),
            new Shot("09_forecourt", 0, 3, 474, 0, 15, 520),
            new Shot("09b_stair_head_back", 0, 29, 554, 0, 0, 470),
            new Shot("10_plaza_doors", 0, 28, 556, 0, 32, 588),
            new Shot("11_terrace", 0, 30, 600, 0, 28, 648),
            new Shot("12_above", 170, 150, 60, 0, 0, 330),
            new Shot("12a_above_south", 0, 130, -170, 0, 0, 300),
            new Shot("12b_terrace_back", 0, 29, 640, 0, 34, 588),
            new Shot("12c_gardens", 70, 14, 540, 30, 16, 576),
            new Shot("12d_corner", 96, 22, 40, 118, 14, 62),
    };

    /** Shots of the staged people, relative to the city origin. */
    private static final Shot[] PEOPLE_SHOTS = {
            new Shot("13_people_front", 0, 4.5, -8, 0, 1, 6),
            new Shot("14_people_side", 12, 4.5, -6, 0, 1, 6),
            new Shot("15_people_bows", 0, 2.2, -8, 0, 1, -2),
            new Shot("16_ithel_knee", 2.6, 2, 3.4, 0, 0.7, 6),
            new Shot("17_ithel_down", 2.6, 2.4, 3.4, 0, 0.2, 6),
            new Shot("16b_moon_kneel", 5.6, 2.2, 6, 5.6, 0.7, 10),
    };

    /**
     * Holds at most two ids. Index 0 is the first royal archer and index 1 the rebel archer kept
     * for the bows shot; poseBows places them at x-2 and x+2.
     */
    private static final List<java.util.UUID> peopleArchers = new ArrayList<>();
    /**
     * Only the last Ithel variant spawned is remembered, because each loop pass overwrites it.
     */
    private static java.util.UUID ithelId;
    /**
     * Every puppet whose variant id starts with moon_. The shots starting with 16 or 17 switch
     * these between crouching and standing.
     */
    private static final List<java.util.UUID> moonIds = new ArrayList<>();
    /** The guard held mid-swing during the people shots. */
    private static volatile java.util.UUID swingGuard;
    /**
     * Written on the server thread once building finishes and read on the client tick thread,
     * which is why it is volatile. Every shot step waits on it.
     */
    private static volatile boolean built;

    /**
     * Stays null unless the environment variable is set, and onClientTick does nothing while it is
     * null.
     */
    private static Path out;
    /**
     * Title-screen init can fire again later, for example after finish, and this flag keeps the
     * setup to one run.
     */
    private static boolean started;
    /* 0 setup · then two steps per shot (place, capture) · then the report and finish */
    private static int step;
    /**
     * Ticks to skip before the next step runs: 120 after setup, 60 after a camera move, 2 after a
     * capture.
     */
    private static int wait;
    /**
     * Counts every handled end tick, including waited ones, up to 7200. It also serves as the
     * clock for the report screen's 60-tick delay.
     */
    private static int timeout;

    private UnsettingCityPreview() {}

    /**
     * Entry point of the run. It reacts only to the title screen, and the world-creation work is
     * handed to the client as a task rather than done inside the screen event.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post ev) {
        if (started || !(ev.getScreen() instanceof TitleScreen)) return;
        String prefix = System.getenv(ENV);
        // A missing or blank variable leaves this an ordinary game session.
        if (prefix == null || prefix.isBlank()) return;
        started = true;
        out = Path.of(prefix);
        var mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);   // start from a fresh world each run
                // Difficulty is NORMAL only for the people run and PEACEFUL otherwise.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        PEOPLE ? Difficulty.NORMAL : Difficulty.PEACEFUL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // A fixed seed gives every run the same generated terrain around the built city.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261031L, false, false),
                        reg -> reg.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                // Setup failure is logged and the client is shut down with the same call finish
                // uses, so the run never hangs on the title screen.
                LOGGER.error("CITY PREVIEW setup failed", e);
                mc.m_91395_();
            }
        });
    }

    /**
     * Holds the timeout value when the report screen was shown, and -1 before that. reportTaken
     * limits the report to one capture.
     */
    private static int reportAt = -1;
    private static boolean reportTaken;

    /**
     * Each tick does one of: the initial setup, an Elsurun tick, a camera move, a capture, the
     * report, or finish, chosen by step and by which variables are set.
     */
    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent ev) {
        // Only the end phase counts, so each client tick advances the machine at most once.
        if (ev.phase != net.minecraftforge.event.TickEvent.Phase.END || out == null) return;
        // finish sets step to -1, and from then on ticks are ignored while the save and delete
        // run.
        if (step < 0) return;
        var mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A pause screen is closed on every tick so the unattended run keeps advancing.
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) {
            mc.m_91152_(null);
        }
        // hold the guard mid-swing on every tick
        if (PEOPLE && step >= 6 && mc.f_91073_ != null && swingGuard != null
                && mc.f_91073_.m_6815_(findGuardId(mc)) instanceof net.minecraft.world.entity.Mob swingMob) {
            // The step >= 6 gate means that, with no FW_UNSETTING_CITY_ONLY filter, the swing
            // starts at the capture of the third people shot, 15_people_bows. That is the shot
            // whose placement step (step 5) brings the guard up to the camera.
            swingMob.f_20912_ = net.minecraft.world.InteractionHand.MAIN_HAND;
            swingMob.f_20921_ = 0.2f;   // mid‑swing
            swingMob.f_20920_ = 0.2f;
        }
        // give up after 7200 ticks
        if (++timeout > 7200) {
            LOGGER.info("CITY PREVIEW timeout at {}", step);
            finish(mc);
            return;
        }
        // While waiting, nothing else runs on the tick except the swing hold and the timeout
        // count.
        if (wait > 0) { wait--; return; }
        // Setup waits until the client has a player and a local server and no screen is open,
        // meaning the new world is actually entered.
        if (step == 0) {
            if (mc.f_91074_ == null || mc.m_91092_() == null
                    || mc.f_91080_ != null) return;
            // fixed window size so every screenshot has the same dimensions
            int w = 1600, h = 900;
            mc.m_91268_().m_166447_(w, h);
            // stills hide the GUI; the film keeps it
            mc.f_91066_.f_92062_ = !FILM;
            if (PEOPLE) mc.f_91066_.m_231837_().m_231514_(35);
            var server = mc.m_91092_();
            var uuid = mc.f_91074_.m_20148_();
            // Teleporting, building and staging must happen on the server thread. The client only
            // sees the result once built is set.
            server.execute(() -> {
                var player = server.m_6846_().m_11259_(uuid);
                var dim = server.m_129880_(NewKingArena.DIMENSION);
                // If the arena dimension or the player is missing, built stays false and the run
                // ends at the 7200-tick timeout.
                if (player == null || dim == null) return;
                BlockPos o = UnsettingCityBuilder.origin(0);
                // spectator for stills; the film flies in creative
                player.m_143403_(FILM ? GameType.CREATIVE : GameType.SPECTATOR);
                if (FILM) { player.m_150110_().f_35935_ = true; player.m_6885_(); }
                // The player is parked 40 blocks above the origin and 20 blocks back along z while
                // the city is built.
                player.m_8999_(dim, o.m_123341_(), o.m_123342_() + 40, o.m_123343_() - 20, 0f, 30f);
                long t = System.currentTimeMillis();
                // This local count shadows the static placed flag used by elsurun; it is only
                // logged.
                int placed = UnsettingCityBuilder.build(dim, o);
                if (PEOPLE) standPeople(dim, o);
                LOGGER.info("CITY PREVIEW built {} blocks in {} ms",
                        placed, System.currentTimeMillis() - t);
                // Set last, after the blocks and any people exist, so the first shot never sees a
                // half-built city.
                built = true;
            });
            // The 120-tick wait gives the client time to receive and draw the new chunks before
            // the first camera move.
            step = 1;
            wait = 120;
            return;
        }
        if (!built) return;
        // Elsurun mode replaces the SHOTS and PEOPLE_SHOTS lists entirely and keeps its own
        // counters.
        if (ELSURUN) { elsurun(mc); return; }
        Shot[] shots = PEOPLE ? PEOPLE_SHOTS : SHOTS;
        // FW_UNSETTING_CITY_ONLY: comma-separated name fragments of the shots to keep
        String only = System.getenv("FW_UNSETTING_CITY_ONLY");
        // For example "07,12a" keeps every shot whose name contains 07 or 12a. The filter is
        // rebuilt each tick from the same value, so the step indices stay consistent.
        if (only != null && !only.isBlank()) {
            String[] keep = only.split(",");
            shots = java.util.Arrays.stream(shots)
                    .filter(s -> java.util.Arrays.stream(keep).anyMatch(k -> s.name().contains(k.trim())))
                    .toArray(Shot[]::new);
        }
        // Even i moves the camera for shot i/2 and odd i captures it. For example, step 5 gives i
        // 4 and places shot 2; step 6 gives i 5 and captures it.
        int i = step - 1;
        // Past the last capture, the optional report comes next, then finish.
        if (i >= shots.length * 2) {
            // FW_UNSETTING_REPORT=1: show the report screen with sample tallies and shoot it last
            if ("1".equals(System.getenv("FW_UNSETTING_REPORT")) && reportAt < 0) {
                // The defaults fill all 26 slots. The min guard keeps the copy in range if either
                // length changes.
                int[] v = new int[26];
                int[] defaults = {43800, 5200, 28400, 10200, 1920, 2820, 4660, 2360,
                        2080, 4720, 3, 1, 612, 437, 9, 6, 143, 4, 3, 1, 2, 0, 48100,
                        3, 2, 7};
                System.arraycopy(defaults, 0, v, 0, Math.min(defaults.length, v.length));
                // The GUI must be visible for the report screen to appear in the capture.
                mc.f_91066_.f_92062_ = false;
                UnsettingReportScreen.show(new UnsettingTallyPacket(v));
                // Records the current timeout count so the next ticks can measure the 60-tick
                // delay.
                reportAt = timeout;
                return;
            }
            if (reportAt >= 0 && timeout - reportAt < 60) return;   // give the report screen time to draw
            if (reportAt >= 0 && !reportTaken) {
                capture(mc, "z_report");
                reportTaken = true;
                return;
            }
            // Reached directly when no report was asked for, or on the tick after the report was
            // captured.
            finish(mc);
            return;
        }
        Shot shot = shots[i / 2];
        if ((i & 1) == 0) {
            var server = mc.m_91092_();
            var uuid = mc.f_91074_.m_20148_();
            BlockPos o = UnsettingCityBuilder.origin(0);
            // eye is an absolute position, while look is only a direction from the shot's eye
            // offset to its look offset.
            Vec3 eye = new Vec3(o.m_123341_() + shot.ex, o.m_123342_() + shot.ey,
                    o.m_123343_() + shot.ez);
            Vec3 look = new Vec3(shot.lx - shot.ex, shot.ly - shot.ey, shot.lz - shot.ez);
            // With look along +z the yaw is 0, and with look along -x it is 90. Pitch is positive
            // when looking down: for 04_over_the_streets the look is (0, -20, 103), giving about
            // 11 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                    Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
            // Puppet poses and the teleport are queued together so they land on the same server
            // tick, 60 ticks before the capture.
            server.execute(() -> {
                if (PEOPLE && shot.name.equals("15_people_bows"))
                    poseBows(server.m_129880_(NewKingArena.DIMENSION), o);
                // Moon puppets crouch when the name contains knee, which covers both 16_ithel_knee
                // and 16b_moon_kneel; for 17_ithel_down they stand. Ithel crouches only for names
                // starting with 16_, so he is sleeping for both 16b_moon_kneel and 17_ithel_down.
                if (PEOPLE && (shot.name.startsWith("16") || shot.name.startsWith("17_"))) {
                    var dim = server.m_129880_(NewKingArena.DIMENSION);
                    if (dim != null) for (var mid : moonIds)
                        if (dim.m_8791_(mid) instanceof net.minecraft.world.entity.Mob m)
                            m.m_20124_(shot.name.contains("knee") ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING);
                    if (dim != null && ithelId != null
                            && dim.m_8791_(ithelId) instanceof net.minecraft.world.entity.Mob ih) {
                        // Both hands are emptied before Ithel is posed for these close shots.
                        ih.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.f_41583_);
                        ih.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.f_41583_);
                        ih.m_20124_(shot.name.startsWith("16_")
                                ? net.minecraft.world.entity.Pose.CROUCHING
                                : net.minecraft.world.entity.Pose.SLEEPING);
                    }
                }
                var player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    // The y coordinate is lowered by the player's m_20192_ value so that the
                    // camera's view, not its feet, lands on the shot's eye point.
                    player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - player.m_20192_(),
                            eye.f_82481_, yaw, pitch);
                }
            });
            // This advances to the capture half of the same shot, which runs after the 60-tick
            // wait.
            step++;
            wait = 60;   // ticks to wait before capturing
            // FW_UNSETTING_WORDS=1: show a rotating sample subtitle in each shot
            if ("1".equals(System.getenv("FW_UNSETTING_WORDS"))) {
                // Subtitles need the GUI drawn, so it is switched on even though stills otherwise
                // hide it.
                mc.f_91066_.f_92062_ = false;
                String[] subtitles = {
                    "unsetting.fantasyweapons.siege.ithel.take.2",
                    "unsetting.fantasyweapons.siege.wall_boss",
                    "unsetting.fantasyweapons.siege.ithel.take.7",
                    "unsetting.fantasyweapons.checkpoint.doors"
                };
                String[] subtitleSpeakers = {
                    "unsetting.fantasyweapons.speaker.ithel", "",
                    "unsetting.fantasyweapons.speaker.ithel", "unsetting.fantasyweapons.speaker.book"
                };
                // The three arrays are parallel and indexed together by at. An empty speaker key
                // goes with the wall_boss line.
                int[] subtitleColors = {0xFFB98A, 0xFFD98A, 0xFFB98A, 0xCDBFFF};
                int at = Math.floorMod(step, subtitles.length);
                UnsettingSubtitles.accept(new UnsettingWordsPacket(subtitleSpeakers[at], subtitles[at],
                        java.util.List.of(), subtitleColors[at], 200, false));
            }
            if ("3".equals(System.getenv("FW_UNSETTING_STONES")) && mc.f_91073_ != null) {
                // eight stones scattered around a spot 26 blocks ahead, landing as the shot is taken
                Vec3 at = eye.m_82549_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(26)).m_82520_(0, -shot.ey + 1, 0);
                long now = mc.f_91073_.m_46467_();
                // A fixed seed gives every shot the same scatter pattern around its own target
                // point.
                var rng = new java.util.Random(7);
                for (int k = 0; k < 8; k++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    // Stone k lands in its own equal-area ring. Stone 0 falls between radius 0 and
                    // 2.30, and stone 7 between 6.08 and 6.5, so the eight never bunch at the
                    // centre.
                    double r = 6.5 * Math.sqrt((k + rng.nextDouble()) / 8);
                    Vec3 col = at.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
                    // Each stone starts 26 blocks higher and 62 blocks further back along z than
                    // its landing point. Stone times run from now+30 to now+58 in steps of 4.
                    com.example.mymod.unsetting.client.UnsettingStones.accept(
                            new com.example.mymod.networking.UnsettingStonePacket(col.m_82520_(0, 26, -62), col,
                                    now + 60 - 30 + 4L * k, 36, 3));
                }
            }
            if ("1".equals(System.getenv("FW_UNSETTING_STONES")) && mc.f_91073_ != null) {
                // three stone lines across the view at staggered distances ahead
                Vec3 fwd = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
                // side is fwd crossed with up. When facing +z this gives -x, and each line spans
                // 16 blocks either side, 32 in all.
                Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                long now = mc.f_91073_.m_46467_();
                for (int k = -1; k <= 1; k++) {
                    // For k from -1 to 1 the lines sit 15, 22 and 29 blocks ahead and 10 below the
                    // eye, with times now+37, now+42 and now+47.
                    Vec3 at = eye.m_82549_(fwd.m_82490_(22 + 7 * k)).m_82520_(0, -10, 0);
                    com.example.mymod.unsetting.client.UnsettingStones.accept(
                            new com.example.mymod.networking.UnsettingStonePacket(
                                    at.m_82549_(side.m_82490_(-16)), at.m_82549_(side.m_82490_(16)),
                                    now + 60 - 18 + 5L * k, 36, 1));
                }
            }
        } else {
            // After a capture only 2 ticks pass before the next camera move.
            capture(mc, shot.name);
            step++;
            wait = 2;
        }
    }

    /** Plays the Elsurun call and captures the shots timed from it. */
    private static void elsurun(net.minecraft.client.Minecraft mc) {
        // Nothing happens until the client has a level, since game time is read from it.
        if (mc.f_91073_ == null) return;
        BlockPos o = UnsettingCityBuilder.origin(0);
        // The call is sent once, scheduled 60 ticks ahead, so age is negative on the first ticks
        // after the call.
        if (calledAt == Long.MIN_VALUE) {
            calledAt = mc.f_91073_.m_46467_() + 60;
            // where Elsurun appears and the point he faces
            double gz = 190;
            // With gz 190 this places Elsurun at origin + (-3.5, 1.3, 203.5), facing toward origin
            // + (-10.5, 0.9, 210.5).
            Vec3 at = new Vec3(o.m_123341_() + 0.5 - 4, o.m_123342_() + 1.3, o.m_123343_() + 0.5 + gz + 13);
            Vec3 toward = new Vec3(o.m_123341_() + 0.5 - 11, o.m_123342_() + 0.9,
                    o.m_123343_() + 0.5 + gz + 20);
            com.example.mymod.unsetting.client.ElsurunClient.accept(new com.example.mymod.networking.ElsurunPacket(
                    mc.f_91073_.m_46472_().m_135782_(), 1, calledAt, o, at, toward));
            LOGGER.info("CITY PREVIEW elsurun called at {}", calledAt);
        }
        Timed[] shots = CALL_SHOTS;
        // FILM takes precedence over FW_ELSURUN_JUDGMENT. The judgment life bar runs in both
        // modes.
        if (FILM) { shots = film(); judgment(mc, o); }
        else if (ELSURUN_JUDGMENT) {
            shots = java.util.Arrays.copyOf(CALL_SHOTS, CALL_SHOTS.length + JUDGMENT_SHOTS.length);
            System.arraycopy(JUDGMENT_SHOTS, 0, shots, CALL_SHOTS.length, JUDGMENT_SHOTS.length);
            judgment(mc, o);
        }
        // The run ends right after the last timed capture; there is no report step in this mode.
        if (timedStep >= shots.length) { finish(mc); return; }
        Timed shot = shots[timedStep];
        long age = mc.f_91073_.m_46467_() - calledAt;
        // move the camera 50 ticks ahead of the shot
        if (!placed && age >= shot.age - 50) {
            placed = true;
            var server = mc.m_91092_();
            var uuid = mc.f_91074_.m_20148_();
            Vec3 eye = new Vec3(o.m_123341_() + 0.5 + shot.ex, o.m_123342_() + shot.ey,
                    o.m_123343_() + 0.5 + shot.ez);
            // This uses the same yaw and pitch math as the walk-through, but the eye also gets the
            // half-block offset in x and z.
            Vec3 look = new Vec3(shot.lx - shot.ex, shot.ly - shot.ey, shot.lz - shot.ez);
            float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                    Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
            server.execute(() -> {
                var player = server.m_6846_().m_11259_(uuid);
                if (player != null) player.m_8999_(player.m_284548_(), eye.f_82479_,
                        eye.f_82480_ - player.m_20192_(), eye.f_82481_, yaw, pitch);
            });
        }
        // Capture only happens once placement has been done, so every shot has had its camera move
        // queued at least once.
        if (placed && age >= shot.age) {
            capture(mc, shot.name);
            placed = false;
            timedStep++;
        }
    }

    /** Feeds the colossus life bar through the judgment stretch, then ends it and sends
     * Elsurun's second stage. */
    private static void judgment(net.minecraft.client.Minecraft mc, BlockPos o) {
        // judgment is called on every Elsurun tick, and this window check is what limits its
        // effect to the judgment stretch.
        long age = mc.f_91073_.m_46467_() - calledAt;
        if (age < JUDGMENT || age > JUDGMENT + 319) return;
        // The bar's anchor is 25 above the origin at z+626.5, with a forward point 4 blocks back
        // along z.
        Vec3 top = new Vec3(o.m_123341_() + 0.5, o.m_123342_() + 25, o.m_123343_() + 0.5 + 626);
        Vec3 fwd = new Vec3(o.m_123341_() + 0.5, o.m_123342_() + 25, o.m_123343_() + 0.5 + 626 - 4);
        // The horn time is absolute game time, tick 1500 after the call.
        long hornAt = calledAt + JUDGMENT;
        var rl = mc.f_91073_.m_46472_().m_135782_();
        // Stage 1 updates run for 314 ticks, from age 1500 up to 1813. Age 1814 sends the end, and
        // ages 1815 to 1819 pass the window check but send nothing.
        final int STAND = 280, BUILD = 34;
        if (age < JUDGMENT + STAND + BUILD) {
            // A fresh life is made each tick and worn down by the elapsed judgment ticks, so the
            // value depends only on age; age 1600, for example, bears 100.
            com.example.mymod.prototype.usurper.ColossusLife hp = new com.example.mymod.prototype.usurper.ColossusLife();
            hp.bear((int) (age - JUDGMENT));
            float weakest = hp.value();
            com.example.mymod.prototype.usurper.client.ColossusLifeHud.accept(
                    new com.example.mymod.networking.ColossusLifePacket(
                            FIGHT, rl, 1, weakest, 100000f, hornAt, top, fwd));
        } else if (age == JUDGMENT + STAND + BUILD) {
            com.example.mymod.prototype.usurper.client.ColossusLifeHud.accept(
                    new com.example.mymod.networking.ColossusLifePacket(
                            FIGHT, rl, 2, 0, 100000f, hornAt, top, fwd));
            com.example.mymod.unsetting.client.ElsurunClient.accept(
                    new com.example.mymod.networking.ElsurunPacket(rl, 2, calledAt, o, new Vec3(0, 0, 0), new Vec3(0, 0, 0)));
        }
    }

    /** Client-side entity id of the swing guard, or -1 if it is not loaded. */
    private static int findGuardId(net.minecraft.client.Minecraft mc) {
        // The server only hands out the guard's UUID, so the client scans its own entities to find
        // the matching numeric id.
        for (var e : mc.f_91073_.m_104735_()) {
            if (e.m_20148_().equals(swingGuard)) return e.m_19879_();
        }
        return -1;
    }

    /** Stands every people variant in rows facing the camera: the royal side at z+2, the rebels
     * at z+10, and Ithel between them at z+6. */
    private static void standPeople(ServerLevel dim, BlockPos o) {
        // hold the scene at a fixed time of day
        dim.m_8615_(6000L);
        dim.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, dim.m_7654_());
        dim.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, dim.m_7654_());
        java.util.List<UnsettingPeople.Variant> royal = new java.util.ArrayList<>(), rebels = new java.util.ArrayList<>();
        // GUARD, ARCHER and JINJUN variants form the royal row and every other kind forms the
        // rebel row. Ithel is skipped here and placed on his own below.
        for (UnsettingPeople.Kind k : UnsettingPeople.KINDS) {
            if (k == UnsettingPeople.ITHEL) continue;
            (k == UnsettingPeople.GUARD || k == UnsettingPeople.ARCHER || k == UnsettingPeople.JINJUN
                    ? royal : rebels).addAll(k.variants());
        }
        // spacing between neighbours in a row
        final double PITCH = 1.4;
        // Pass 0 builds the royal row on z+2 and pass 1 the rebel row on z+10, with the same
        // centring in both.
        for (int pass = 0; pass < 2; pass++) {
            var list = pass == 0 ? royal : rebels;
            for (int i = 0; i < list.size(); i++) {
                UnsettingPeople.Variant v = list.get(i);
                // Whether a puppet is an archer is decided by its variant id prefix. This picks
                // its weapon, the rebel archer flag and its place in peopleArchers.
                boolean bows = v.id().startsWith("archer_") || v.id().startsWith("rebel_archer_");
                net.minecraft.world.entity.Mob mu;
                if (pass == 0) {
                    var m = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(dim);
                    // A failed spawn throws inside the server task, so built stays false and the
                    // run ends at the client timeout.
                    if (m == null) throw new IllegalStateException("Cannot create royal preview puppet");
                    m.setPerson(v.number());
                    m.setLegionKind(v.id().startsWith("jinjun_")
                            ? OldKingdomLegionKind.JINJUN : OldKingdomLegionKind.HUGUAN);
                    mu = m;
                } else {
                    var m = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(dim);
                    if (m == null) throw new IllegalStateException("Cannot create rebel preview puppet");
                    m.setPerson(v.number());
                    m.setArcher(bows);
                    mu = m;
                }
                // Every puppet in both rows gets the same four armour pieces.
                mu.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42468_));
                mu.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42469_));
                mu.m_8061_(net.minecraft.world.entity.EquipmentSlot.LEGS,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42470_));
                mu.m_8061_(net.minecraft.world.entity.EquipmentSlot.FEET,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42471_));
                mu.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(bows
                                ? net.minecraft.world.item.Items.f_42411_ : net.minecraft.world.item.Items.f_42383_));
                // centred row, one row per side
                stand(dim, o, mu, (i - (list.size() - 1) / 2.0) * PITCH, pass == 0 ? 2.0 : 10.0);
                // A row of 5 gets x offsets of -2.8, -1.4, 0, 1.4 and 2.8. Rebel archers are only
                // recorded once index 0 holds a royal archer; each later rebel archer overwrites
                // index 1.
                if (v.number() == UnsettingPeople.GUARD.variants().get(0).number()) swingGuard = mu.m_20148_();
                // swingGuard follows any puppet whose number matches the first GUARD variant, so
                // the last match wins.
                if (v.id().startsWith("moon_")) moonIds.add(mu.m_20148_());
                // keep the first royal archer and the last rebel archer for the bows shot
                if (bows) { if ((pass == 0 && peopleArchers.isEmpty()) || (pass == 1 && peopleArchers.size() == 1)) peopleArchers.add(mu.m_20148_());
                    else if (pass == 1 && peopleArchers.size() == 2) peopleArchers.set(1, mu.m_20148_()); }
            }
        }
        // Every Ithel variant stands on the same spot, x 0 and z+6, between the rows.
        for (UnsettingPeople.Variant v : UnsettingPeople.ITHEL.variants()) {
            var m = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(dim);
            if (m == null) throw new IllegalStateException("Cannot create Ithel preview puppet");
            // Ithel is an expedition legion puppet flagged as captain, with his own fixed
            // main-hand and off-hand items.
            m.setPerson(v.number()); m.setCaptain(true);
            m.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42386_));
            m.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42778_));
            stand(dim, o, m, 0.0, 6.0);
            ithelId = m.m_20148_();
        }
        // The counts are of variants, which matches the puppets spawned because each variant gets
        // exactly one.
        LOGGER.info("CITY PREVIEW people: {} royal, {} rebels, {} Ithel",
                royal.size(), rebels.size(), UnsettingPeople.ITHEL.variants().size());
    }

    /** Marks a puppet as a preview prop, freezes it in place and adds it to the level. */
    private static void stand(ServerLevel dim, BlockPos o, net.minecraft.world.entity.Mob mu,
                              double dx, double dz) {
        // The persistent tag marks the puppet as a preview prop in its saved data.
        mu.getPersistentData().m_128379_("fw_dev_preview", true);
        mu.m_21557_(true);
        mu.m_20331_(true);
        mu.m_21530_();
        faceCamera(mu, o, dx, dz);
        // Failing to add the puppet throws, and this aborts the rest of the staging task.
        if (!dim.m_7967_(mu)) throw new IllegalStateException("Cannot add preview puppet");
    }

    /**
     * Yaw 180 turns a puppet toward -z, where the people cameras stand; 13_people_front, for
     * example, is at z-8 looking toward z+6.
     */
    private static void faceCamera(net.minecraft.world.entity.Mob mu, BlockPos o, double dx, double dz) {
        // The puppet stands at the origin's height, offset only in x and z.
        mu.m_7678_(o.m_123341_() + dx, o.m_123342_(), o.m_123343_() + dz, 180f, 0f);
        mu.m_5618_(180f);
        mu.m_5616_(180f);
    }

    /** Draws the chosen archers' bows and brings them and the swing guard up to the camera. */
    private static void poseBows(ServerLevel dim, BlockPos o) {
        // The dimension is looked up by the caller and may be absent, in which case nothing is
        // posed.
        if (dim == null) return;
        for (int i = 0; i < peopleArchers.size(); i++)
            if (dim.m_8791_(peopleArchers.get(i)) instanceof net.minecraft.world.entity.Mob m) {
                m.m_21561_(true);
                // Both archers move to z-2, at x-2 and x+2, in front of the 15_people_bows camera
                // at z-8.
                faceCamera(m, o, i == 0 ? -2 : 2, -2);
            }
        // The swing guard is brought forward to z-2 between the two archers.
        if (swingGuard != null && dim.m_8791_(swingGuard) instanceof net.minecraft.world.entity.Mob m)
            faceCamera(m, o, 0, -2);
    }

    /**
     * In people runs, each capture first logs the sorted person numbers of the legion entities
     * known to the client. This shows which puppets had reached the client at the moment of that
     * shot.
     */
    private static void capture(net.minecraft.client.Minecraft mc, String name) {
        if (PEOPLE && mc.f_91073_ != null) {
            List<Integer> seen = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof OldKingdomLegionEntity se && se.getPerson() > 0) seen.add(se.getPerson());
                else if (e instanceof ExpeditionLegionEntity ee && ee.getPerson() > 0) seen.add(ee.getPerson());
            }
            seen.sort(Integer::compareTo);
            LOGGER.info("CITY PREVIEW synced people {}: {}", name, seen);
        }
        // The image is closed by try-with-resources. A failed write is only logged, and the step
        // machine moves on regardless.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("CITY PREVIEW wrote {}", out.resolve(name + ".png"));
        } catch (Exception e) {
            LOGGER.info("CITY PREVIEW screenshot {} failed: {}", name, e.toString());
        }
    }

    private static void finish(net.minecraft.client.Minecraft mc) {
        // Setting step to -1 stops all further tick handling, even though out stays set.
        step = -1;
        LOGGER.info("CITY PREVIEW done");
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
        // give the save time to finish before the world is deleted
        new Thread(() -> {
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
            // Deleting the world and shutting down happen back on the client thread.
            mc.execute(() -> { deleteWorld(mc); mc.m_91395_(); });
        }).start();
    }

    private static void deleteWorld(net.minecraft.client.Minecraft mc) {
        var source = mc.m_91392_();
        // With no world of this name there is nothing to delete, which is the case on a first run.
        if (!source.m_78255_(WORLD)) return;
        // The level access is closed by try-with-resources. Errors are ignored so a leftover world
        // does not stop the run from starting or ending.
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {}
    }
}
