/*
 * Runs a scripted client session that makes its own single-player world, plays one of several
 * camera scripts and writes screenshots, film frames and CSV logs into the directory named by the
 * environment. onInit starts it on the first title screen by queueing world creation. onTick then
 * drives a stage machine: it waits for the player, prepares the server side, records the seat and
 * an armor-stand camera, and walks a list of Step records, each holding its camera place for its
 * tick count before running its action and shot. script picks that list from the environment
 * flags, and local and aim turn seat-local offsets into world positions and view angles. In film
 * passes onRenderTick captures frames on a one-third-tick schedule for a writer pool, which leave
 * and stage 3 drain before the logs are written and the world is deleted.
 */
package com.example.mymod.piano.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.prototype.FilmClock;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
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

/**
 * A client-side check that builds its own world, hands the player the dawn hymn, and takes
 * screenshots and film frames of the piano from a set of camera places around the seat.
 *
 * <p>Run it with {@code FW_PIANO_FLOW_CHECK=<dir>} in the environment; it does nothing otherwise.
 * The world it builds is deleted again before the game quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoFlowCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null or blank keeps every handler idle: onInit never sets started, so onTick returns at once
     * and stage stays 0 for onRenderTick. Otherwise it is the root for the piano_*.png shots, the
     * smooth/ frame folder and the CSV logs.
     */
    private static final String DIR = System.getenv("FW_PIANO_FLOW_CHECK");
    // The full pass holds on the playing piece for a long stretch.
    private static final boolean FULL = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_FULL"));
    /**
     * Each of these flags is on only when its variable is exactly "1". script tests baton, combo,
     * charge and harp first, then chorus, then fight, so when several are set the first one in
     * that order wins.
     */
    private static final boolean FIGHT_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_FIGHT"));
    private static final boolean CHORUS_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_CHORUS"));
    private static final boolean BATON_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_BATON"));
    private static final boolean COMBO_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_COMBO"));
    private static final boolean CHARGE_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_CHARGE"));
    private static final boolean HARP_ONLY = "1".equals(System.getenv("FW_PIANO_FLOW_CHECK_HARP"));
    /** The film passes write frames while they run. */
    private static final boolean FILM =
            BATON_ONLY || COMBO_ONLY || CHARGE_ONLY || HARP_ONLY;
    /** Notes played, by film frame. */
    private static final StringBuilder NOTE_LOG = new StringBuilder("frame,velocity,notes" + System.lineSeparator());
    /**
     * Server-side ids of the husks, in spawn order. placeHusks and putHusksBack pair the i-th id
     * with the i-th place, and health prints them in this order. Each husks() call appends up to
     * three more, and every read happens inside a server task.
     */
    private static final java.util.List<UUID> HUSKS = new java.util.ArrayList<>();
    /** The piece to play, overridable from the environment. */
    private static final String PIECE = System.getenv("FW_PIANO_FLOW_CHECK_PIECE") == null
            ? "canon_in_d" : System.getenv("FW_PIANO_FLOW_CHECK_PIECE").trim();
    /**
     * Read once when the class loads. Each film pass passes it to FilmClock.set when filming
     * starts, and leave sets the clock back to 1.
     */
    private static final float SLOW = slow();

    /** How much the film slows the clock; never below 1, 4 when unset or unreadable. */
    private static float slow() {
        // Worked cases: unset gives 4; " 2.5 " is trimmed and gives 2.5; "0.5" is raised to the
        // floor of 1; "fast" throws NumberFormatException and falls back to 4.
        try {
            String s = System.getenv("FW_PIANO_FLOW_CHECK_SLOW");
            return s == null ? 4.0F : Math.max(1.0F, Float.parseFloat(s.trim()));
        } catch (NumberFormatException e) {
            return 4.0F;
        }
    }

    /** PNG writing happens off the render thread. */
    private static final java.util.concurrent.ExecutorService WRITER =
            java.util.concurrent.Executors.newFixedThreadPool(3, r -> {
                // Three named daemon threads, so several frames can be encoded at once and an
                // unfinished write cannot keep the JVM running on its own. Stage 3 shuts the pool
                // down and waits for it before writing the logs.
                Thread t = new Thread(r, "piano-film-writer");
                t.setDaemon(true);
                return t;
            });
    /** Film: frames are scheduled every third of a game tick. */
    private static boolean filming;
    /**
     * Number of the next film frame. It names the files baton_00000.png upward and fills the frame
     * column of the film, note and sound logs, so notes and sounds line up with the images.
     */
    private static int filmIndex;
    /**
     * Tick time, in fractional ticks, of the next frame due. Every film start sets it one tick
     * after the current tick, and onRenderTick advances it by a third for each frame written.
     */
    private static double filmNext;
    /**
     * Label written to the take column of each frame row. dolly also reads it, tilting 6 instead
     * of 10 while it is "eye".
     */
    private static String filmTake = "";
    /** While set, the render tick leaves the player's view alone. */
    private static boolean filmLook;
    /** Per frame: the take and the radio position in milliseconds. */
    private static final StringBuilder FILM_LOG = new StringBuilder("frame,take,music_ms" + System.lineSeparator());
    /** Sound effects played, by film frame. */
    private static final StringBuilder SFX_LOG = new StringBuilder("frame,name,volume,pitch" + System.lineSeparator());
    /**
     * Folder name of the check world. deleteWorld removes it before creation and again after the
     * run, so each start builds it fresh.
     */
    private static final String WORLD = "zz_fw_piano_check";
    /**
     * Entity id under which the camera stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -575764;

    // Where the player stood when the script started; camera places are relative to it.
    private static double seatX;
    /**
     * local adds height offsets straight onto this, with no turning.
     */
    private static double seatY;
    private static double seatZ;

    // Notes played one at a time while scaleAt counts.
    private static final int[] SCALE = {59, 61, 63, 64, 66, 68, 70, 71, 75, 78, 83};

    /**
     * Seat-local camera places in blocks: X sideways, Y up, Z forward. Every shot is built from
     * these places rather than absolute numbers, because the seat is wherever the player stood.
     */
    private static final float[] QUARTER = {-2.2F, 1.8F, 3.4F};
    private static final float[] QUARTER_LOOK = {0F, 0.95F, 1.2F};
    private static final float[] SIDE = {3.2F, 1.4F, 1.0F};
    private static final float[] SIDE_LOOK = {0F, 0.95F, 1.1F};
    private static final float[] BACK = {0.55F, 2.05F, -2.1F};
    private static final float[] BACK_LOOK = {0F, 1.1F, 1.4F};
    private static final float[] HANDS = {0.95F, 1.35F, 0.05F};
    private static final float[] HANDS_LOOK = {0.05F, 0.76F, 0.50F};
    private static final float[] FRONT = {0.3F, 1.5F, 4.8F};
    private static final float[] FRONT_LOOK = {0F, 1.0F, 1.0F};
    private static final float[] EYE = {0F, 1.3F, 0.42F};
    private static final float[] EYE_LOOK = {0F, 0.72F, 1.25F};
    private static final float[] FIGHT = {-2.4F, 2.1F, -1.6F};
    private static final float[] FIGHT_LOOK = {0.2F, 1.1F, 1.8F};
    /**
     * aim compares FIGHT_EYE and EYE by reference and then uses the player's own view. The zeros
     * in these two arrays are never turned into a position.
     */
    private static final float[] FIGHT_EYE = {0F, 0F, 0F};
    private static final float[] FIGHT_EYE_LOOK = {0F, 0F, 0F};
    private static final float[] FIGHT_FRONT = {4.2F, 3.6F, 0.6F};
    private static final float[] FIGHT_FRONT_LOOK = {0F, 0.9F, 1.9F};

    /**
     * Set once by onInit, so later title screens never start a second run. onTick does nothing
     * until it is true.
     */
    private static boolean started;
    // 0 waiting for the world, 1 settling, 2 running the script, 3 leaving, 5 done.
    private static int stage;
    /**
     * Ticks left in the stage-1 settle, the current script step or the stage-3 leave. Each handler
     * decrements before testing, so a value of 1 acts on the very next tick.
     */
    private static int wait;
    /**
     * Client ticks counted since the run started, including world creation. It also feeds the film
     * clock in onRenderTick. Past 6000, before stage 3, leave is forced.
     */
    private static int tick;
    /**
     * Highest sounding-voice count seen in any stage-2 tick; the default script logs it just
     * before closing the keys.
     */
    private static int peak;

    /** A script step: wait this many ticks with the camera here, then run the action and take the named shot. */
    private record Step(int ticks, String shot, float[] camera, float[] look, Runnable action) {}

    /**
     * Index into steps of the step whose wait is counting down.
     */
    private static int step;

    /** Position in the scale; negative while the scale is not playing. */
    private static int scaleAt = -1;

    /**
     * Built once in stage 1 by script and read only in stage 2.
     */
    private static java.util.List<Step> steps;
    /**
     * A client-side armor stand that aim moves and turns. It holds the view for every camera place
     * except EYE and FIGHT_EYE.
     */
    private static net.minecraft.world.entity.decoration.ArmorStand camera;

    private PianoFlowCheck() {
    }

    /** Gives the player the sceptre and the hymn in survival, at low health. */
    private static void sceptre() {
        // Inventory, player data, game mode and health change inside a queued server task. The
        // client player's copy of the same field is set to 0 on the last line as well, without
        // waiting for that task.
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            // Takes the first entry of the list the server returns. Stage 0 has already waited for
            // the player before any script step can call this.
            var player = server.m_6846_().m_11314_().get(0);
            player.m_150109_().m_6836_(0, new ItemStack(MyMod.SORACH_THROAT.get()));
            player.m_150109_().m_6836_(1, new ItemStack(MyMod.DAWN_HYMN.get()));
            player.m_150109_().f_35977_ = 0;
            com.example.mymod.playerdata.PlayerDataAccess.get(player)
                    .ifPresent(data -> data.observeCodexItem("fantasyweapons:dawn_hymn"));
            player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
            player.m_21153_(8.0F);
        });
        mc.f_91074_.m_150109_().f_35977_ = 0;
    }

    /** The player speaks dragon words on the server. */
    private static void say(com.example.mymod.dragontongue.DragonWord first,
                            com.example.mymod.dragontongue.DragonWord second,
                            com.example.mymod.dragontongue.DragonWord ending) {
        // Only queues the speech on the server and returns, so any effect shows up in later ticks.
        // A null ending is passed on unchanged; the chorus script gives ALSO only with its first
        // word.
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            var player = server.m_6846_().m_11314_().get(0);
            com.example.mymod.dragontongue.DragonCasting.speak(player, first, second, ending, false);
        });
    }

    /** Logs whether the dragon chorus is playing for the player. */
    private static void chorusPlaying() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            return;
        }
        // The check runs on the server thread, so the logged value is the server's state when the
        // task runs.
        server.execute(() -> {
            var player = server.m_6846_().m_11314_().get(0);
            LOGGER.info("PIANO CHECK chorus playing: {}",
                    com.example.mymod.dragontongue.DragonHarmony.playing(player));
        });
    }

    /** Logs the radio's piece, position and sounding voices. */
    private static void radio(String label) {
        // Reads client-side PianoClient state directly, with no server hop, so it can be called
        // from any step action.
        LOGGER.info("PIANO CHECK radio {}: piece {} at {} ms, {} voices sounding",
                label, PianoClient.radioPiece(), PianoClient.radioAt(), PianoClient.sounding());
    }

    /** Logs each husk's health and distance to the player, and the player's health and absorption. */
    private static void health() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            StringBuilder line = new StringBuilder();
            for (UUID id : HUSKS) {
                var entity = server.m_129783_().m_8791_(id);
                var player = server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
                line.append(entity instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_()
                        ? String.format("%.1f@%.1f ", living.m_21223_(), player == null ? 0.0F : living.m_20270_(player))
                        : "dead ");
            }
            var player = server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
            LOGGER.info("PIANO CHECK husks {} player {}", line,
                    player == null ? "-" : String.format("%.1f+%.1f", player.m_21223_(), player.m_6103_()));
        });
    }

    /**
     * Queues a time-of-day change on the server level. The scripts use 1500, which stage 0 also
     * sets, 12500 at the start of the harp film, and 18000 before the takes labelled night.
     */
    private static void time(long dayTime) {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server != null) {
            server.execute(() -> server.m_129783_().m_8615_(dayTime));
        }
    }

    /** Spawns three husks in front of the seat for the sword to land on. */
    private static void husks() {
        // The places are computed here on the client thread, from the seat and the current seat or
        // player yaw, and captured by the server task. So the husks stand where the seat faced
        // when this was called.
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server == null) {
            return;
        }
        // A row of three on the seat's floor level, with the middle one a little further forward.
        // With yaw 0, {-0.9, 0, 2.3} lands at (seatX + 0.9, seatY, seatZ + 2.3).
        float[][] spots = {{-0.9F, 0F, 2.3F}, {0F, 0F, 2.6F}, {0.9F, 0F, 2.3F}};
        java.util.List<Vec3> places = new java.util.ArrayList<>();
        for (float[] spot : spots) {
            places.add(local(spot));
        }
        server.execute(() -> {
            // The world is created PEACEFUL; EASY is passed here before any husk is made.
            server.m_129827_(net.minecraft.world.Difficulty.EASY, true);
            var level = server.m_129783_();
            for (Vec3 at : places) {
                var husk = net.minecraft.world.entity.EntityType.f_20458_.m_20615_(level);
                // When creation yields null, that place is skipped and no id is recorded, so HUSKS
                // can end up with fewer than three entries.
                if (husk == null) {
                    continue;
                }
                husk.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
                // Slowed to a standstill and given a deep health bar, so they stay where planted.
                husk.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19597_, 100000, 10, false, false));
                husk.m_21530_();
                var maxHealth = husk.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                if (maxHealth != null) {
                    maxHealth.m_22100_(300.0);
                }
                husk.m_21153_(300.0F);
                level.m_7967_(husk);
                // The id is recorded only after the entity has been added, on the server thread.
                // Later server tasks from health and placeHusks see it because they are queued
                // after this one.
                HUSKS.add(husk.m_20148_());
            }
        });
    }

    /** One swing: hits the nearest husk within reach, except on every third stroke. */
    private static void swing(int at) {
        // Scans every entity the client level returns for husks and keeps the one with the
        // smallest distance value from the player below 9.0. Strokes with at % 3 == 2 (2, 5, 8 and
        // so on) swing without hitting. The fight script calls this with 0 to 3, so stroke 2 is
        // its only miss and stroke 0 its only health log.
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.world.entity.Entity nearest = null;
        double best = 9.0;
        if (mc.f_91073_ != null) {
            for (var e : mc.f_91073_.m_104735_()) {
                if (e.m_6095_() == net.minecraft.world.entity.EntityType.f_20458_ && e.m_20280_(mc.f_91074_) < best) {
                    best = e.m_20280_(mc.f_91074_);
                    nearest = e;
                }
            }
        }
        if (nearest != null && at % 3 != 2) {
            mc.f_91072_.m_105223_(mc.f_91074_, nearest);
        }
        // The swing runs on every stroke, whether or not a husk was hit.
        mc.f_91074_.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (at == 0 || at == 15) {
            health();
        }
    }

    /**
     * A film pass with no husks. It sets the piece, starts filming six ticks later, then runs
     * through the quarter, front, side and eye takes, with three swings along the way. Filming
     * covers 200 + 120 + 60 + 40 + 60 + 80 + 80 = 640 ticks, about 1920 frames at three per tick.
     */
    private static java.util.List<Step> baton() {
        Minecraft mc = Minecraft.m_91087_();
        List<Step> plan = new ArrayList<>();
        float[] quarter = {1.5F, 1.7F, 2.1F};
        float[] quarterAt = {0.1F, 1.25F, 0.35F};
        float[] side = {2.4F, 1.45F, 0.7F};
        float[] sideAt = {0F, 1.3F, 0.55F};
        float[] front = {-0.5F, 1.55F, 2.6F};
        float[] frontAt = {0F, 1.3F, 0F};
        plan.add(new Step(5, null, quarter, quarterAt, () -> ClientPrefs.setHymnPiece(PIECE)));
        plan.add(new Step(6, null, quarter, quarterAt, () -> {
            // The clock is slowed first, then the first frame is scheduled one tick ahead and
            // filming turns on.
            FilmClock.set(SLOW);
            filmNext = tick + 1.0;
            filming = true;
            filmTake = "quarter";
            radio("film starts");
        }));
        // Each take's label is set in the action of the step before it. aim moves the camera in
        // the same tick, so the label and the camera change together.
        plan.add(new Step(200, null, quarter, quarterAt, () -> { filmTake = "front"; }));
        plan.add(new Step(120, null, front, frontAt, () -> { filmTake = "side"; }));
        plan.add(new Step(60, null, side, sideAt, () -> mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND)));
        plan.add(new Step(40, null, side, sideAt, () -> mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND)));
        plan.add(new Step(60, null, side, sideAt, () -> {
            filmTake = "eye";
            mc.m_91300_().m_94919_();
        }));
        plan.add(new Step(80, null, FIGHT_EYE, FIGHT_EYE_LOOK,
                () -> mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND)));
        plan.add(new Step(80, null, FIGHT_EYE, FIGHT_EYE_LOOK, () -> {
            filming = false;
            radio("film ends");
        }));
        return plan;
    }

    /**
     * The harp film. It sets the piece and time 12500, opens and folds the keys and starts filming
     * eight ticks later, then 45 ticks on previews and starts local auto-play of PIECE. The low
     * take drives the open PianoScreen with mouse events while filmLook keeps dolly off the view.
     * The eye, night and night_back takes follow, with the clock turned to 18000 for night.
     */
    private static java.util.List<Step> harp() {
        Minecraft mc = Minecraft.m_91087_();
        java.util.List<Step> plan = new java.util.ArrayList<>();
        float[] high = {-2.6F, 1.6F, 4.6F};
        float[] tall = {0F, 0.7F, 1.0F};
        float[] low = {1.9F, 0.55F, 3.7F};
        float[] level = {-0.2F, 0.6F, 1.0F};
        plan.add(new Step(5, null, high, tall, () -> { ClientPrefs.setHymnPiece(PIECE); time(12500L); }));
        plan.add(new Step(8, null, high, tall, () -> {
            FilmClock.set(SLOW);
            filmNext = tick + 1.0;
            filming = true;
            filmTake = "wide";
            mc.f_91065_.m_93076_().m_93795_(false);
            mc.m_91300_().m_94919_();
            mc.f_91072_.m_233721_(mc.f_91074_, net.minecraft.world.InteractionHand.MAIN_HAND);
            PianoScreen.foldForFilm();
        }));
        plan.add(new Step(45, null, high, tall, () -> {
            PianoScreen.preview(2, 0, 3);
            com.example.mymod.piano.client.PianoClient.localAuto(PIECE);
        }));
        plan.add(new Step(110, null, high, tall, () -> { filmTake = "low"; }));
        plan.add(new Step(30, null, low, level, () -> {
            filmLook = true;
            // Each mouse step acts only while the open screen is a PianoScreen; otherwise it does
            // nothing and the script carries on.
            if (mc.f_91080_ instanceof PianoScreen screen) {
                screen.m_6375_(4.0, 4.0, 1);
            }
        }));
        // A real drag: the button held and the mouse moving, one step per tick.
        for (int kept = 0; kept < 24; kept++) {
            plan.add(new Step(1, null, low, level, () -> {
                if (mc.f_91080_ instanceof PianoScreen screen) {
                    screen.m_7979_(4.0, 4.0, 1, -3.0, -0.6);
                }
            }));
        }
        plan.add(new Step(30, null, low, level, () -> {
            if (mc.f_91080_ instanceof PianoScreen screen) {
                screen.m_6348_(4.0, 4.0, 1);
                screen.m_6375_(4.0, 4.0, 1);
                screen.m_6348_(4.0, 4.0, 1);
            }
        }));
        // filmLook is cleared 16 ticks after the release, which hands the view back to dolly for
        // the eye take.
        plan.add(new Step(16, null, low, level, () -> { filmLook = false; filmTake = "eye"; }));
        plan.add(new Step(100, null, EYE, EYE_LOOK, () -> { filmTake = "night"; time(18000L); }));
        plan.add(new Step(110, null, FRONT, FRONT_LOOK, () -> { filmTake = "night_back"; }));
        plan.add(new Step(100, null, BACK, BACK_LOOK, () -> {
            filming = false;
            radio("film ends");
        }));
        return plan;
    }

    /**
     * Husks combo film. The first step spawns the husks and installs the two taps, so every note
     * and sound is logged against the current frame number. For example, a keyset of 60 and 64 at
     * frame 120 adds the row "120,<velocity>,60,64". Three takes follow, side, front and eye, each
     * running five preview presses and then a health log.
     */
    private static java.util.List<Step> combo() {
        java.util.List<Step> plan = new java.util.ArrayList<>();
        float[] side = {4.4F, 1.9F, 1.6F};
        float[] sideAt = {0F, 1.1F, 1.6F};
        float[] front = {-3.2F, 3.6F, -2.6F};
        float[] frontAt = {0F, 0.8F, 2.6F};
        plan.add(new Step(5, null, side, sideAt, () -> {
            ClientPrefs.setHymnPiece(PIECE);
            husks();
            com.example.mymod.piano.client.PianoComboClient.filmTap = (keyset, velocity) -> {
                NOTE_LOG.append(filmIndex).append(',').append(velocity);
                for (int note : keyset) {
                    NOTE_LOG.append(',').append(note);
                }
                NOTE_LOG.append(System.lineSeparator());
            };
            com.example.mymod.piano.client.PianoComboClient.sfxTap = sound ->
                    SFX_LOG.append(filmIndex).append(',').append(sound)
                            .append(System.lineSeparator());
        }));
        plan.add(new Step(10, null, side, sideAt, () -> {
            FilmClock.set(SLOW);
            filmNext = tick + 1.0;
            filming = true;
            filmTake = "side";
            radio("film starts");
        }));
        String[] shots = {"side", "front", "eye"};
        float[][] cams = {side, front, FIGHT_EYE};
        float[][] lookAt = {sideAt, frontAt, FIGHT_EYE_LOOK};
        // Gaps in ticks before each previewPress. Take 0 spends 14 + 6 + 7 + 8 + 16 = 51 ticks on
        // its presses and then 44 before the health log, 95 in all. Later takes open with a 4-tick
        // reset step and cut the first gap to 12, giving 4 + 12 + 6 + 7 + 8 + 16 + 44 = 97.
        int[] first = {14, 6, 7, 8, 16};
        for (int take = 0; take < shots.length; take++) {
            // Copied into a local so the reset lambda captures this take's label rather than the
            // loop index.
            String shot = shots[take];
            // Later takes reset the husks before their presses begin.
            if (take > 0) {
                plan.add(new Step(4, null, cams[take], lookAt[take],
                        () -> { filmTake = shot; putHusksBack(); Minecraft.m_91087_().m_91300_().m_94919_(); }));
            }
            for (int i = 0; i < first.length; i++) {
                int delay = take > 0 && i == 0 ? 12 : first[i];
                plan.add(new Step(delay, null, cams[take], lookAt[take],
                        com.example.mymod.piano.client.PianoComboClient::previewPress));
            }
            plan.add(new Step(44, null, cams[take], lookAt[take], PianoFlowCheck::health));
        }
        plan.add(new Step(2, null, FIGHT_EYE, FIGHT_EYE_LOOK, () -> {
            filming = false;
            radio("film ends");
        }));
        return plan;
    }

    /**
     * Charge film in four takes. Each take moves the husks to its own layout, presses with
     * previewHeld set 14 ticks later, clears previewHeld after holds[take] ticks and logs health
     * after release[take] more. Only the opening take starts filming, from inside its own
     * placement step.
     */
    private static java.util.List<Step> charge() {
        java.util.List<Step> plan = new java.util.ArrayList<>();
        float[] quarter = {6.0F, 2.2F, 3.0F};
        float[] quarterAt = {0F, 1.2F, 5.5F};
        float[] eighths = {-1.6F, 3.0F, -3.2F};
        float[] eighthsAt = {0F, 1.0F, 7.0F};
        float[] whole = {7.5F, 3.6F, 4.5F};
        float[] wholeAt = {0F, 1.0F, 8.5F};
        // Seat-local husk places for each take.
        float[][] spread = {{0F, 0F, 9.0F}, {-6.0F, 0F, 14.0F}, {6.0F, 0F, 14.0F}};
        float[][] line = {{0F, 0F, 7.5F}, {0.1F, 0F, 10.0F}, {-0.1F, 0F, 12.5F}};
        float[][] arc = {{-1.3F, 0F, 9.5F}, {0F, 0F, 10.5F}, {1.3F, 0F, 9.5F}};
        plan.add(new Step(5, null, quarter, quarterAt, () -> {
            ClientPrefs.setHymnPiece(PIECE);
            husks();
            com.example.mymod.piano.client.PianoComboClient.filmTap = (keyset, velocity) -> {
                NOTE_LOG.append(filmIndex).append(',').append(velocity);
                for (int note : keyset) {
                    NOTE_LOG.append(',').append(note);
                }
                NOTE_LOG.append(System.lineSeparator());
            };
            com.example.mymod.piano.client.PianoComboClient.sfxTap = sound ->
                    SFX_LOG.append(filmIndex).append(',').append(sound)
                            .append(System.lineSeparator());
        }));
        String[] names = {"quarter", "eighths", "whole", "eye"};
        float[][] cams = {quarter, eighths, whole, FIGHT_EYE};
        float[][] lookAt = {quarterAt, eighthsAt, wholeAt, FIGHT_EYE_LOOK};
        // The eye take reuses the arc layout, so placeHusks puts the husks back on the same spots
        // and heals them before that take presses again.
        float[][][] spots = {spread, line, arc, arc};
        // The held phase lasts holds[take] ticks. Take 0 runs 10 + 14 + 24 + 34 = 82 ticks, and
        // take 2 runs 4 + 14 + 60 + 70 = 148.
        int[] holds = {24, 40, 60, 60};
        int[] release = {34, 34, 70, 70};
        for (int take = 0; take < names.length; take++) {
            String shot = names[take];
            final float[][] here = spots[take];
            // Only take 0 waits 10 ticks and turns filming on; the others open after 4 ticks with
            // the film already running.
            boolean opening = take == 0;
            plan.add(new Step(opening ? 10 : 4, null, cams[take], lookAt[take],
                    () -> {
                        placeHusks(here);
                        Minecraft.m_91087_().m_91300_().m_94919_();
                        filmTake = shot;
                        if (opening) {
                            FilmClock.set(SLOW);
                            filmNext = tick + 1.0;
                            filming = true;
                            radio("film starts");
                        }
                    }));
            plan.add(new Step(14, null, cams[take], lookAt[take],
                    () -> {
                        com.example.mymod.piano.client.PianoChargeClient.previewHeld = true;
                        com.example.mymod.piano.client.PianoComboClient.previewPress();
                    }));
            plan.add(new Step(holds[take], null, cams[take], lookAt[take],
                    () -> com.example.mymod.piano.client.PianoChargeClient.previewHeld = false));
            plan.add(new Step(release[take], null, cams[take], lookAt[take],
                    PianoFlowCheck::health));
        }
        plan.add(new Step(2, null, FIGHT_EYE, FIGHT_EYE_LOOK, () -> {
            filming = false;
            radio("film ends");
        }));
        return plan;
    }

    /**
     * Places are computed on the client thread when the step runs, using the seat yaw at that
     * moment. The server task then sends the player back to the saved seat and moves, stops and
     * heals each husk.
     */
    private static void placeHusks(float[][] spots) {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server == null) {
            return;
        }
        java.util.List<Vec3> places = new java.util.ArrayList<>();
        for (float[] spot : spots) {
            places.add(local(spot));
        }
        // The player goes back to the seat before the husks are moved and healed.
        double sx = seatX, sy = seatY, sz = seatZ;
        server.execute(() -> {
            var holder = server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
            if (holder != null) {
                holder.m_8999_(server.m_129783_(), sx, sy, sz, 0.0F, holder.m_146909_());
            }
            // Stops at the shorter of HUSKS and places, so a missing husk or an extra id is simply
            // left alone.
            for (int i = 0; i < HUSKS.size() && i < places.size(); i++) {
                var e = server.m_129783_().m_8791_(HUSKS.get(i));
                if (e instanceof net.minecraft.world.entity.LivingEntity living) {
                    Vec3 p = places.get(i);
                    living.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
                    living.m_20256_(Vec3.f_82478_);
                    living.m_21153_(living.m_21233_());
                }
            }
        });
    }

    /** Puts the husks back at their first three places, healed, with the player at the seat. */
    private static void putHusksBack() {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server == null) {
            return;
        }
        // The same three spots that husks() uses, so each later combo take starts from the opening
        // layout.
        float[][] spots = {{-0.9F, 0F, 2.3F}, {0F, 0F, 2.6F}, {0.9F, 0F, 2.3F}};
        java.util.List<Vec3> places = new java.util.ArrayList<>();
        for (float[] spot : spots) {
            places.add(local(spot));
        }
        double sx = seatX, sy = seatY, sz = seatZ;
        server.execute(() -> {
            var holder = server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
            if (holder != null) {
                holder.m_8999_(server.m_129783_(), sx, sy, sz, 0.0F, holder.m_146909_());
            }
            for (int i = 0; i < HUSKS.size() && i < places.size(); i++) {
                var e = server.m_129783_().m_8791_(HUSKS.get(i));
                if (e instanceof net.minecraft.world.entity.LivingEntity living) {
                    Vec3 p = places.get(i);
                    living.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
                    living.m_20256_(Vec3.f_82478_);
                    living.m_21153_(living.m_21233_());
                }
            }
        });
    }

    /** Holds the player's view at a fixed yaw and tilt while filming. */
    private static void dolly(Minecraft mc) {
        // Runs at the start of every render tick in film passes. Unless filmLook is set, it pins
        // the view to one yaw and one tilt: 3 in the charge pass, 6 for the eye take, and 10
        // otherwise.
        LocalPlayer who = mc.f_91074_;
        if (who == null) {
            return;
        }
        float tilt = CHARGE_ONLY ? 3.0F : filmTake.equals("eye") ? 6.0F : 10.0F;
        if (filmLook) {
            return;
        }
        // The harp take faces its seat; the others face yaw 0.
        PianoClient.Seat bench = HARP_ONLY ? PianoClient.seatOf(who.m_19879_()) : null;
        // In the harp pass the yaw comes from the player's seat when PianoClient reports one.
        // Every other case, including harp with no seat, uses yaw 0.
        float target = bench != null ? bench.yaw() : 0F;
        who.m_146922_(target);
        who.m_146926_(tilt);
        // The same yaw goes into each of these fields and the tilt into the pitch one, so every
        // rotation value written here holds one number each frame.
        who.f_19859_ = target; who.f_19860_ = tilt;
        who.f_20886_ = target; who.f_20885_ = target;
        who.f_20884_ = target; who.f_20883_ = target;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Active only in film passes while the script runs. The START phase hands the view to
        // dolly; the END phase captures frames when filming and one is due.
        if (!FILM || stage != 2) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            dolly(mc);
            return;
        }
        if (!filming) {
            return;
        }
        // Worked example: at tick 100 with partial 0.9 and filmNext 100.0, now is 100.9. The loop
        // writes frames for 100.0, 100.333 and 100.667 from the same image, and filmNext ends at
        // 101.0.
        double now = tick + event.renderTickTime;
        if (now < filmNext) {
            return;
        }
        // One capture may stand for several scheduled frames when rendering falls behind.
        NativeImage image = Screenshot.m_92279_(mc.m_91385_());
        List<Path> frames = new ArrayList<>();
        // Read once per capture, so every frame row filled from one image carries the same radio
        // position.
        int radioAt = PianoClient.radioAt();
        while (filmNext <= now) {
            FILM_LOG.append(filmIndex).append(',').append(filmTake).append(',').append(radioAt)
                    .append(System.lineSeparator());
            // Five-digit names in DIR/smooth, so frames sort in order, up to baton_99999.png.
            frames.add(Path.of(DIR).resolve("smooth").resolve(String.format("baton_%05d.png", filmIndex++)));
            filmNext += 1.0 / 3.0;
        }
        // The image is closed by try-with-resources on the writer thread after all its paths are
        // written. A failure logs the first path and drops the rest of that capture.
        WRITER.execute(() -> {
            try (NativeImage held = image) {
                Files.createDirectories(frames.get(0).getParent());
                for (Path frame : frames) {
                    held.m_85066_(frame);
                }
            } catch (Exception e) {
                LOGGER.error("PIANO CHECK film frame failed: {}", frames.get(0), e);
            }
        });
    }

    /**
     * Film flags return their own plans. The chorus and fight flags build theirs here, and
     * otherwise the default plan runs. It opens the keys, takes six appear shots, plays a scale
     * and then auto-play of "trial_b_major" from five camera places, then two night shots. After
     * an optional long hold it closes the keys, spawns husks, and logs the radio while a field
     * moves to 1 and back and the hymn piece changes.
     */
    private static java.util.List<Step> script() {
        Minecraft mc = Minecraft.m_91087_();
        List<Step> plan = new ArrayList<>();
        if (BATON_ONLY) {
            return baton();
        }
        if (COMBO_ONLY) {
            return combo();
        }
        if (CHARGE_ONLY) {
            return charge();
        }
        if (HARP_ONLY) {
            return harp();
        }
        if (CHORUS_ONLY) {
            float[] high = {-7.0F, 8.5F, -9.0F};
            float[] highAt = {0F, 1.2F, 1.0F};
            float[] near = {5.5F, 2.2F, -6.5F};
            float[] nearAt = {0F, 1.6F, 1.5F};
            plan.add(new Step(10, null, high, highAt, () -> {
                husks();
                sceptre();
            }));
            // Four words, one step of 12 ticks each. Only the first passes ALSO as its ending.
            DragonWord[] words = {DragonWord.BURN, DragonWord.HALT, DragonWord.REND, DragonWord.HUSH};
            for (int i = 0; i < words.length; i++) {
                DragonWord word = words[i];
                boolean opening = i == 0;
                plan.add(new Step(12, null, high, highAt,
                        () -> say(DragonWord.ALL, word, opening ? DragonWord.ALSO : null)));
            }
            plan.add(new Step(12, "chorus_circle", high, highAt, () -> {
                health();
                say(DragonWord.ALL, DragonWord.HARMONY, null);
            }));
            // Holds and shot names pair by index, ten of each.
            int[] holds = {8, 30, 30, 30, 30, 30, 22, 8, 14, 20};
            String[] shots = {"chorus_open", "chorus_bass", "chorus_alto", "chorus_eye", "chorus_tenor", "chorus_low",
                    "chorus_before_last", "chorus_last", "chorus_fall", "chorus_after"};
            for (int i = 0; i < holds.length; i++) {
                // Worked picks: i = 3 uses the player's eye; i = 5 fails i != 5 and uses near; i =
                // 6 passes both tests and uses high; i = 7 to 9 fail i < 7 and use near.
                float[] cam = i == 3 ? FIGHT_EYE : i != 5 && i < 7 ? high : near;
                float[] look = i == 3 ? FIGHT_EYE_LOOK : i != 5 && i < 7 ? highAt : nearAt;
                final int at = i;
                plan.add(new Step(holds[i], shots[i], cam, look, () -> {
                    if (at == 0) {
                        chorusPlaying();
                    }
                    if (at == 3 || at == 8) {
                        health();
                    }
                }));
            }
            return plan;
        }
        if (FIGHT_ONLY) {
            float[] near = {1.6F, 1.7F, 1.4F};
            float[] nearAt = {0F, 1.2F, 0.3F};
            float[] side = {-1.8F, 1.5F, 0.4F};
            float[] sideAt = {0.2F, 1.1F, 0.4F};
            // The husks are spawned in the action of the first step, ten ticks in, and held_near
            // is taken at the end of that same step.
            plan.add(new Step(10, "held_near", near, nearAt, PianoFlowCheck::husks));
            plan.add(new Step(5, "held_side", side, sideAt, null));
            plan.add(new Step(5, "held_eye", FIGHT_EYE, FIGHT_EYE_LOOK, null));
            // Each stroke swings after 10 ticks and is shot 2 ticks later. Strokes 0 and 1 use the
            // near camera, and strokes 2 and 3 the player's eye.
            for (int i = 0; i < 4; i++) {
                final int at = i;
                plan.add(new Step(10, null, i < 2 ? near : FIGHT_EYE, i < 2 ? nearAt : FIGHT_EYE_LOOK,
                        () -> swing(at)));
                plan.add(new Step(2, "held_swing_" + i, i < 2 ? near : FIGHT_EYE, i < 2 ? nearAt : FIGHT_EYE_LOOK,
                        null));
            }
            return plan;
        }
        plan.add(new Step(1, null, QUARTER, QUARTER_LOOK, () -> {
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            PianoScreen.foldForFilm();
            LOGGER.info("PIANO CHECK right button opened the keys: {}", mc.f_91080_ instanceof PianoScreen);
        }));
        for (int hold : new int[]{5, 6, 6, 6, 6, 7}) {
            // plan.size() is read before each add, so the loop sees sizes 1 to 6 and the shots are
            // named appear_1 to appear_6. They span 5 + 6 + 6 + 6 + 6 + 7 = 36 ticks.
            plan.add(new Step(hold, "appear_" + plan.size(), QUARTER, QUARTER_LOOK, null));
        }
        plan.add(new Step(10, "seated_front", FRONT, FRONT_LOOK, null));
        // In stage 2 the scale code runs before the step action, so scaleAt = 0 first counts on
        // the next tick. After the 14-tick hold, scaleAt has reached 14: note 4, value 66, was
        // pressed at 12 and is not yet released when scale_side is taken.
        plan.add(new Step(2, null, SIDE, SIDE_LOOK, () -> scaleAt = 0));
        plan.add(new Step(14, "scale_side", SIDE, SIDE_LOOK, null));
        plan.add(new Step(30, null, QUARTER, QUARTER_LOOK, () -> {
            PianoScreen.preview(11, 0, 3);
            PianoClient.localAuto("trial_b_major");
        }));
        plan.add(new Step(50, "auto_quarter", QUARTER, QUARTER_LOOK, null));
        plan.add(new Step(30, "auto_side", SIDE, SIDE_LOOK, null));
        plan.add(new Step(30, "auto_back", BACK, BACK_LOOK, null));
        plan.add(new Step(30, "auto_eye", EYE, EYE_LOOK, null));
        plan.add(new Step(30, "auto_hands", HANDS, HANDS_LOOK, null));
        plan.add(new Step(30, "auto_front", FRONT, FRONT_LOOK, () -> time(18000L)));
        plan.add(new Step(30, "night_front", FRONT, FRONT_LOOK, null));
        plan.add(new Step(30, "night_back", BACK, BACK_LOOK, null));
        plan.add(new Step(30, "night_eye", EYE, EYE_LOOK, () -> time(1500L)));
        // Adds 2000 ticks to a run that must end its script within the 6000-tick limit counted by
        // onTick.
        if (FULL) {
            plan.add(new Step(2000, null, QUARTER, QUARTER_LOOK, null));
        }
        plan.add(new Step(10, null, QUARTER, QUARTER_LOOK, () -> {
            LOGGER.info("PIANO CHECK peak {} voices, sounding now {}", peak, PianoClient.sounding());
            // The same call onTick uses to dismiss a pause screen, passed null here after the peak
            // is logged.
            mc.m_91152_(null);
        }));
        plan.add(new Step(4, "vanish_1", QUARTER, QUARTER_LOOK, null));
        plan.add(new Step(5, "vanish_2", QUARTER, QUARTER_LOOK, null));
        // The husks spawn around the seat yaw current at this step.
        plan.add(new Step(20, "gone", QUARTER, QUARTER_LOOK, PianoFlowCheck::husks));
        plan.add(new Step(60, "radio_held", FIGHT, FIGHT_LOOK, () -> radio("held")));
        // The radio labels held, put away and taken out follow this field moving to 1 and back to
        // 0.
        plan.add(new Step(1, null, FIGHT, FIGHT_LOOK, () -> mc.f_91074_.m_150109_().f_35977_ = 1));
        plan.add(new Step(40, null, FIGHT, FIGHT_LOOK, () -> radio("put away")));
        plan.add(new Step(1, null, FIGHT, FIGHT_LOOK, () -> mc.f_91074_.m_150109_().f_35977_ = 0));
        plan.add(new Step(30, null, FIGHT, FIGHT_LOOK, () -> radio("taken out")));
        // "raindrop" is one of the two sheets stage 0 granted on the server.
        plan.add(new Step(1, null, FIGHT, FIGHT_LOOK, () -> ClientPrefs.setHymnPiece("raindrop")));
        plan.add(new Step(30, null, FIGHT, FIGHT_LOOK, () -> radio("locked")));
        plan.add(new Step(1, null, FIGHT, FIGHT_LOOK, () -> ClientPrefs.setHymnPiece("")));
        return plan;
    }

    /**
     * Turns a seat-local offset (X sideways, Y up, Z forward) into a world position around the
     * saved seat. The yaw comes from the seat, else from the player, else 0.
     */
    private static Vec3 local(float[] spot) {
        Minecraft mc = Minecraft.m_91087_();
        // Offsets turn with the seat's yaw, or with the player's when there is no seat.
        PianoClient.Seat bench = mc.f_91074_ == null ? null : PianoClient.seatOf(mc.f_91074_.m_19879_());
        double yaw = Math.toRadians(bench != null ? bench.yaw() : mc.f_91074_ != null ? mc.f_91074_.m_146908_() : 0F);
        double sin = -Math.sin(yaw);
        double cos = Math.cos(yaw);
        double rsin = -Math.cos(yaw);
        double rcos = -Math.sin(yaw);
        // With yaw 0 this gives (seatX - x, seatY + y, seatZ + z), so {2, 1, 3} lands at (seatX -
        // 2, seatY + 1, seatZ + 3). With yaw 90, {0, 0, 2} lands at (seatX - 2, seatY, seatZ).
        return new Vec3(seatX + rsin * spot[0] + sin * spot[2], seatY + spot[1], seatZ + rcos * spot[0] + cos * spot[2]);
    }

    /**
     * Points the view for one step. The two eye places use the player's own view at pitch 36 or 6.
     * Any other place moves the camera stand to the place and turns it toward the look point.
     */
    private static void aim(Step step) {
        Minecraft mc = Minecraft.m_91087_();
        if (step.camera() == EYE || step.camera() == FIGHT_EYE) {
            // The player's own view; the HUD is hidden only for the piano eye.
            float pitch = step.camera() == EYE ? 36F : 6F;
            // The HUD flag is set only for EYE; FIGHT_EYE leaves it off.
            mc.f_91066_.f_92062_ = step.camera() == EYE;
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_146926_(pitch);
            mc.f_91074_.f_19860_ = pitch;
            return;
        }
        mc.f_91066_.f_92062_ = true;
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
        Vec3 eye = local(step.camera());
        Vec3 to = local(step.look()).m_82546_(eye);
        // 57.2957… is 180/π, converting the radian angle to degrees. Worked: a look vector of (0,
        // 0, 1) gives 90 - 90 = 0, and (-1, 0, 0) gives 180 - 90 = 90.
        float yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90F;
        // Looking down gives a positive pitch: a vector of (0, -1, 1) gives an angle of -45
        // degrees, so the pitch is 45.
        float pitch = (float) -(Mth.m_14136_(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) * 57.2957763671875);
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        camera.m_5616_(yaw);
        camera.f_19860_ = pitch;
        camera.f_19859_ = yaw;
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // Starts at most once, only on a title screen and only when DIR is set and not blank.
        if (DIR == null || DIR.isBlank() || started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The world is made on a later client task, not inside the screen's init.
        mc.m_6937_(() -> {
        try {
            Files.createDirectories(Path.of(DIR));
            // Deleting first removes a world left by a run that never reached its end.
            deleteWorld(mc);
            // A fixed resolution, so the shots do not depend on the monitor at hand.
            mc.m_91268_().m_166447_(1280, 720);
            // Creative, peaceful and a fixed seed, so every run starts from the same terrain and
            // settings.
            LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                    Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
            mc.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(20261121L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_)
                            .m_203334_()
                            .m_247748_());
        } catch (Exception e) {
            // Any failure while preparing the directory or the world logs the error and makes the
            // same closing call that ends stage 3.
            LOGGER.error("PIANO CHECK could not make the world", e);
            mc.m_91395_();
        }
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, only after onInit started a run, and only until stage 5.
        if (event.phase != TickEvent.Phase.END || !started || stage > 4) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A pause screen is closed on every tick, so the script keeps running.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // The counter includes the world-creation wait, so slow world creation uses up part of the
        // 6000 ticks.
        if (++tick > 6000 && stage < 3) {
            LOGGER.error("PIANO CHECK timed out at stage {}", stage);
            leave(mc);
            return;
        }
        // While the camera entity holds the view, the film passes send the player's rotation themselves.
        if (FILM && stage == 2 && mc.f_91074_ != null && mc.f_91074_.f_108617_ != null
                && mc.m_91288_() != mc.f_91074_) {
            mc.f_91074_.f_108617_.m_104955_(new ServerboundMovePlayerPacket.Rot(mc.f_91074_.m_146908_(),
                    mc.f_91074_.m_146909_(), mc.f_91074_.m_20096_()));
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and the integrated server exist and no screen is open,
                // which is after world loading has finished.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                // A fixed morning, the same for every run.
                IntegratedServer server = mc.m_91092_();
                var uuid = mc.f_91074_.m_20148_();
                server.execute(() -> {
                    var player = server.m_6846_().m_11259_(uuid);
                    if (player == null) {
                        return;
                    }
                    var sl = player.m_284548_();
                    sl.m_8615_(1500L);
                    sl.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_)
                            .m_46246_(false, sl.m_7654_());
                    sl.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46150_)
                            .m_46246_(false, sl.m_7654_());
                    // The player is placed at x 8.5, z 8.5, keeping his height; the seat is read
                    // from this position in stage 1.
                    player.m_8999_(sl, 8.5, player.m_20186_(), 8.5, 0.0F, 10.0F);
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.DAWN_HYMN.get()));
                    player.m_150109_().f_35977_ = 0;
                    // The sheets are granted on the server, the way play grants them.
                    com.example.mymod.piano.PianoSheetService.give(player, PIECE);
                    com.example.mymod.piano.PianoSheetService.give(player, "raindrop");
                });
                mc.f_91074_.m_150109_().f_35977_ = 0;
                stage = 1;
                // Gives the server task 60 ticks to run and the player to settle before the seat
                // is recorded.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // The seat comes from the client's view of the player after the settle, and every
                // later camera and husk place is relative to it.
                seatX = mc.f_91074_.m_20185_();
                seatY = mc.f_91074_.m_20186_();
                seatZ = mc.f_91074_.m_20189_();
                // An invisible armor stand is the camera, so the player stays where the server has him.
                camera = new net.minecraft.world.entity.decoration.ArmorStand(
                        net.minecraft.world.entity.EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The stand is added to the client level only, under CAMERA_ID.
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                mc.f_91066_.f_92062_ = true;
                steps = script();
                step = 0;
                // The first step's wait is loaded and the camera aimed before the view switches to
                // the stand, so the first rendered frame is already placed.
                wait = steps.get(0).ticks();
                aim(steps.get(0));
                mc.m_91118_(camera);
                stage = 2;
            }
            case 2 -> {
                // Sampled on every stage-2 tick, including ticks where nothing else happens.
                peak = Math.max(peak, PianoClient.sounding());
                // The scale: each note pressed, then released two ticks later.
                if (scaleAt >= 0) {
                    // Three counts per note: press on the first, release on the third. For
                    // example, scaleAt 0 presses 59 and scaleAt 2 releases it; scaleAt 3 presses
                    // 61. After 33 counts the note index passes the 11 notes and the counter keeps
                    // climbing silently.
                    int note = scaleAt / 3;
                    if (note < SCALE.length) {
                        if (scaleAt % 3 == 0) {
                            PianoClient.local(0, SCALE[note], 0.5F);
                        }
                        if (scaleAt % 3 == 2) {
                            PianoClient.local(1, SCALE[note], 0.0F);
                        }
                    }
                    scaleAt++;
                }
                if (--wait > 0) {
                    return;
                }
                Step current = steps.get(step);
                if (current.action() != null) {
                    // The action runs before the shot, in the same tick.
                    current.action().run();
                }
                if (current.shot() != null) {
                    shot(mc, current.shot());
                }
                // Finishing the last step hands over to leave, which starts the 40-tick stage 3.
                if (++step >= steps.size()) {
                    leave(mc);
                    return;
                }
                wait = steps.get(step).ticks();
                // The next step is aimed in the same tick its predecessor finished, and its wait
                // starts counting on the following tick.
                aim(steps.get(step));
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                if (FILM) {
                    // The pool is closed and drained for up to two minutes before the logs are
                    // written, so the logs are written after the frames they list.
                    WRITER.shutdown();
                    try {
                        WRITER.awaitTermination(2, java.util.concurrent.TimeUnit.MINUTES);
                        Files.writeString(Path.of(DIR).resolve("baton_frames.csv"), FILM_LOG);
                        if (COMBO_ONLY || CHARGE_ONLY) {
                            Files.writeString(Path.of(DIR).resolve("combo_notes.csv"), NOTE_LOG);
                        }
                        if (COMBO_ONLY || CHARGE_ONLY) {
                            Files.writeString(Path.of(DIR).resolve("sfx.csv"), SFX_LOG);
                        }
                    } catch (Exception e) {
                        LOGGER.error("PIANO CHECK film log failed", e);
                    }
                }
                // Stage 5 makes the handler return at its first check from now on.
                stage = 5;
                deleteWorld(mc);
                LOGGER.info("PIANO CHECK finished: {}", DIR);
                mc.m_91395_();
            }
            default -> { }
        }
    }

    /**
     * Written at once on the client thread as piano_<name>.png, unlike film frames, which go to
     * the pool.
     */
    private static void shot(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(Path.of(DIR).resolve("piano_" + name + ".png"));
        } catch (Exception e) {
            LOGGER.error("PIANO CHECK screenshot failed", e);
        }
    }

    /**
     * Called when the script ends or the run times out. It stops filming, sets the film clock back
     * to 1, then waits 40 ticks in stage 3.
     */
    private static void leave(Minecraft mc) {
        filming = false;
        FilmClock.set(1F);
        stage = 3;
        wait = 40;
        // Give the view back to the player before the world goes away.
        mc.f_91066_.f_92062_ = false;
        mc.m_91118_(mc.f_91074_);
        if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }
        // Only when a level is loaded; the saving-level message screen stays up through the
        // stage-3 wait.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
                    net.minecraft.network.chat.Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Returns early when no world folder of that name exists.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
            // The next start tries again.
        }
    }
}
