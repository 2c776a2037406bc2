/*
 * Runs an unattended end-to-end pass through the trial on the client, and does nothing unless the
 * FW_TRIAL_CHECK environment variable names an output directory. At the first title screen
 * onScreenInit builds a fresh isolated world. onClientTick then walks a numbered step machine:
 * setup, room, arena, first king, city siege, final fight and report page. It moves, aims and
 * strikes through onServer callbacks, which run on the integrated server thread and leave their
 * evidence in static fields. Server-side damage handlers add evidence about the Elsurun call and
 * cancelled hits. finish, or streetCheck for the lane-war scenario, checks everything, writes a
 * JSON result beside the screenshots, removes the world and stops the client.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.SiegeCheckRoute;
import com.example.mymod.kingarmor.boss.court.CourtMemory;
import com.example.mymod.legion.Point;
import com.example.mymod.networking.ElsurunPacket;
import com.example.mymod.prototype.usurper.ArtRoyalGuard;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperPart;
import com.example.mymod.prototype.usurper.client.ColossusLifeHud;
import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperTurnCamera;
import com.example.mymod.unsetting.CityBuildMetrics;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.unsetting.UnsettingCity;
import com.example.mymod.unsetting.UnsettingCityBuilder;
import com.example.mymod.unsetting.UnsettingGate;
import com.example.mymod.unsetting.client.ElsurunClient;
import com.example.mymod.unsetting.client.ElsurunJudgment;
import com.example.mymod.unsetting.client.UnsettingReportScreen;
import com.example.mymod.unsetting.client.UnsettingSky;
import com.example.mymod.victory.VictoryCombatHandler;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 试炼的无人值守验证。由环境变量启动。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrialCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_TRIAL_CHECK";
    private static final String WORLD = "fw_trial_check";
    /**
     * Output directory taken from the environment. It stays null when the check is not running,
     * and every event handler tests it before acting.
     */
    private static Path out;
    /**
     * Guards onScreenInit so that the world is created only for the first title screen shown.
     */
    private static boolean started;
    /**
     * Current step of onClientTick's machine. next advances it by one, a few branches jump
     * directly, and -1 stops all further tick work.
     */
    private static int step;
    /**
     * Client ticks still to skip before the current step runs again. next sets it, and so does the
     * rehearsal's direct jump to step 6.
     */
    private static int wait;
    /**
     * Counts every end-phase client tick, waiting ticks included. Past 108000 (90 minutes at 20
     * ticks per second) the run fails as a timeout.
     */
    private static int timeout;
    /**
     * Per-step counter, reset to 0 whenever a step hands over, so each step's thresholds count
     * from that step's own start. The server lambda in streetCheck also reads it.
     */
    private static int ticks;
    private static int shots;
    private static boolean yielded;
    /**
     * Set once the city sky is seen. It stops step 4 from turning the camera to the first king,
     * and ends build-only runs.
     */
    private static boolean inCity;
    private static boolean finale;
    private static boolean ruins;
    private static int cityTicks;
    private static int walkFrom = -1;
    private static int palaceFrom = -1;
    private static int doorsFrom = -1;
    /**
     * The rehearsal scenario also turns on QUICK, so the siege is hurried and finish skips its
     * siege-only requirements.
     */
    private static final boolean REHEARSAL =
            "rehearsal".equals(System.getenv("FW_TRIAL_CHECK_SCENARIO"));
    private static final boolean QUICK = "1".equals(System.getenv("FW_TRIAL_CHECK_QUICK"))
            || REHEARSAL;
    private static final boolean FILM = "1".equals(System.getenv("FW_TRIAL_CHECK_FILM"));
    private static final boolean WIPE = "1".equals(System.getenv("FW_TRIAL_CHECK_WIPE"));
    /**
     * Set inside a server callback once a wipe was requested for a fighting first-part king. Step
     * 6 measures all later wipe timings from the tick it first sees this.
     */
    private static volatile boolean wiped;
    /**
     * Blocks repeated wipe requests while one is in flight. The server callback clears it again
     * when it finds no king fighting in part 1, so a later tick can retry.
     */
    private static volatile boolean wipeAsked;
    private static boolean wipeBack;
    private static boolean reportShot;
    private static int reportAt;
    private static int homeAt;
    private static int homeWait;
    /**
     * Step-6 tick at which the wipe was first seen on the client, -1 until then. Later checks are
     * counted from it: 30 ticks for the fallen shot, more than 40 for the return, 400 for failure.
     */
    private static int wipedAt = -1;
    /**
     * UUID of the king present at the wipe. After the checkpoint the restored king must carry a
     * different UUID.
     */
    private static volatile UUID wipedKing;
    private static volatile boolean refought;
    private static final boolean STREET =
            "lane_war".equals(System.getenv("FW_TRIAL_CHECK_SCENARIO"));
    private static final boolean LEGION_FILM =
            "legion".equals(System.getenv("FW_TRIAL_CHECK_FILM"));
    private static volatile boolean streetReady;
    /**
     * Latest lane-war snapshot from the server. It is replaced as a whole rather than changed in
     * place, so the client and render threads always read a complete map.
     */
    private static volatile Map<String, Object> warEvidence = Map.of();
    /**
     * Last server tick that produced a film frame. Several render frames inside one server tick
     * therefore yield only one image.
     */
    private static long lastFilmTick = -1L;
    /**
     * Game time of the street dimension. filmServerClock writes it on the server thread and
     * filmFrame reads it on the render thread.
     */
    private static volatile long serverFilmTick;
    /**
     * Dimension of the observer, recorded when the street scenario becomes ready. filmServerClock
     * only samples this dimension's clock.
     */
    private static volatile ResourceKey<Level> streetDimension;
    private static long filmStart = -1L;
    private static int filmMissed;
    private static final List<Map<String, Object>> filmManifest = new ArrayList<>();
    private static final Set<String> warSignals = ConcurrentHashMap.newKeySet();
    private static int filmMaxTickGap;
    /** 尚未完成写盘的抓帧数。 */
    private static final AtomicInteger legionPending = new AtomicInteger();
    private static final AtomicInteger legionFrames = new AtomicInteger();
    private static final AtomicInteger legionDropped = new AtomicInteger();
    /** 容量 8：队列满时丢帧而不阻塞。 */
    private static final ThreadPoolExecutor legionWriter =
            new ThreadPoolExecutor(4, 4, 0L,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8),
                    runnable -> {
                        // Writer threads are daemons, so pending film writes never keep the
                        // process alive after the client stops.
                        Thread thread = new Thread(runnable, "fw-legion-film");
                        thread.setDaemon(true);
                        return thread;
                    });
    /**
     * Last fight part that checkFinalFight logged, so each part change is logged and handled only
     * once.
     */
    private static int serverPart;
    /**
     * Game time at which part 3 began. The harness holds its strikes until 1200 game ticks later.
     */
    private static long secondPartAt;
    /** 已见的终战段位掩码（第 1–4 段）。 */
    private static volatile int partsSeen;
    /**
     * Set once the colossus pool has been hit with three kinds of player damage in part 2.
     */
    private static volatile boolean poolChecked;
    /**
     * True when the pool value was exactly 0 at the moment part 3 began.
     */
    private static volatile boolean poolFell;
    private static volatile boolean failed;
    private static volatile boolean turnSeen;
    private static boolean judgmentShot;
    private static boolean fallenShot;
    private static int wavesSeen;
    private static int elitesSeen;
    private static volatile boolean eliteTargetChecked;
    private static boolean returnedHome;
    /**
     * Largest longestIdle value the king has reported so far. finish fails the run if it exceeds
     * KING_IDLE_LIMIT.
     */
    private static volatile int kingIdle;
    private static final int KING_IDLE_LIMIT = 60;
    /**
     * Set by step 6 when the pool reaches state 2. afterRender then takes the landing screenshot
     * on a render tick.
     */
    private static boolean fallenCaptureRequested;
    private static boolean callSeen;
    private static boolean standingSeen;
    private static boolean judgmentPathSeen;
    /**
     * Call age seen on the previous tick. checkCall compares 100-tick buckets of it to decide when
     * to sample.
     */
    private static long lastCallAge = -1L;
    /**
     * Last Elsurun packet seen on the client. duringCall also reads it from the server thread to
     * bound the call window.
     */
    private static volatile ElsurunPacket auditedCall;
    private static volatile int callAttacks;
    private static volatile int callDamage;
    /**
     * Set once the call age reaches 520. After that, step 5 aims by its own rules again.
     */
    private static boolean callEnded;
    /**
     * Point 12 blocks above Elsurun's centre during the judgment. The camera holds on it while the
     * pool exists and for 160 game ticks after the landing.
     */
    private static Vec3 judgmentLook;
    /**
     * Number of leave-and-return cycles done next to the fallen Ithel. Route tick 260 checks that
     * all three happened.
     */
    private static int reentry;
    /**
     * Step-5 tick until which the player stands 10 blocks off Ithel instead of 1.
     */
    private static int awayUntil;
    /**
     * Counts attackKing strikes that passed the early guards. Its value mod 10 picks the kind of
     * strike.
     */
    private static int attackSequence;
    /** 服务器确认前胸/腹部/双腿全部来自 player.attack 链路。 */
    private static int meleeMask;
    /**
     * One bit per phase in which a stage-5 melee hit, made while holding the Victory item, was
     * accepted.
     */
    private static int modMeleeMask;
    /**
     * Bit 1 marks an accepted arrow and bit 2 an accepted trident. finish requires 0b11.
     */
    private static int rangedMask;
    /**
     * One bit per phase in which the stage-8 Victory attack raised the king's accepted-hit count.
     * finish requires phases 0 to 2.
     */
    private static int sweepMask;
    private static boolean gateWaitChecked;
    private static boolean reentryChecked;
    private static boolean cancelledChecked;
    private static boolean iframeChecked;
    private static boolean cancelHit;
    private static boolean trueDamageChecked;
    private static boolean farPauseChecked;
    private static boolean guardChecked;
    /**
     * Game tick at which the far-away pause ends, or -1 when no pause is running. While it is set,
     * attackKing does nothing and step 6 stops pulling the player back to the gate.
     */
    private static volatile int pauseUntil = -1;
    /**
     * historyTicks when the pause began. It must be unchanged when the pause ends.
     */
    private static int pausedHistory;
    private static boolean cityPerformanceChecked;
    /**
     * Where the player stood before the far-away teleport. The player is sent back here
     * afterwards.
     */
    private static Vec3 resumeSpot;
    /**
     * Count of each spoken line, keyed phase.index. finish requires most of them to equal exactly
     * 1.
     */
    private static Map<String, Integer> finalLines = Map.of();
    /**
     * First king attacked. Every later strike must meet the same UUID with fightStarts() equal to
     * 1. The wipe path clears it so the restored king is accepted.
     */
    private static UUID kingUuid;
    /** 1/2 = 已发射、待核验的箭/三叉。 */
    private static int pendingRanged;
    /**
     * acceptedSource count for the projectile's kind at launch. A higher count on the next strike
     * proves the hit.
     */
    private static int pendingBefore;
    private static UUID pendingKing;
    /**
     * Game time of the first tick that saw the pool in state 2. -1 means not landed yet.
     */
    private static long landedGameTime = -1L;
    /**
     * Written by the server after hurrying the siege. Step 5 leaves quick mode once it is true.
     */
    private static volatile boolean quickReady;
    /**
     * Union of the bit() values of champion kinds that had cast a city art before being struck.
     * finish requires 0b111 outside QUICK runs.
     */
    private static volatile int championsCastMask;
    private static boolean callResent;
    /**
     * Latest siege snapshot, refreshed every 10 ticks by a server callback and read on the client
     * tick.
     */
    private static volatile NewKingEncounterManager.SiegeProgress siegeProgress;
    private static String cityStage = "";
    /**
     * Ticks since the current siege stage began. It drives the route sampling and the stage
     * timers.
     */
    private static int routeAge;
    /**
     * One bit per siege stage entered, from WALL = 1 to THRONE = 32. finish requires all six
     * (0b111111) outside QUICK runs.
     */
    private static int stageMask;
    private static boolean woundedSeen;
    private static boolean woundDuringFight;
    private static boolean lampChecked;
    /**
     * Camera point midway between a nearby fighting legion mob and its target, or null. Step 5
     * uses it as its default aim.
     */
    private static volatile Vec3 battleLook;
    private static final int FILM_SLOTS = 300;
    /**
     * Point the lane-war camera looks at, one block lower than the actual aim.
     */
    private static volatile Vec3 warLook;
    /**
     * Lane-war camera choice. -1 means the west road, 1 the east road and 0 the front itself,
     * chosen from a 2400-tick cycle in streetCheck.
     */
    private static volatile int warView;

    private TrialCheck() {}

    /**
     * Starts the check once, when the title screen first initialises and the environment names an
     * output directory. The setup is queued on the client, deletes any previous check world, and
     * creates a survival world on normal difficulty with a fixed seed and default presets, so
     * every run starts alike.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String target = System.getenv(ENV);
        if (target == null || target.isBlank()) return;
        started = true;
        out = Path.of(target);
        var mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261031L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // If the world cannot be created, the run is marked failed and the client is
                // stopped. No result file is written on this path.
                fail("creating isolated world: {}", e.toString());
                mc.m_91395_();
            }
        });
    }

    /**
     * Marks the whole run as failed without stopping it. Later steps keep gathering evidence, and
     * finish writes passed=false.
     */
    private static void fail(String message, Object... args) {
        failed = true;
        log("FAIL " + message, args);
    }

    /**
     * Every requirement fails through here, so a false condition only logs and flips failed.
     */
    private static void require(boolean condition, String message) {
        if (!condition) fail(message);
    }

    private static void log(String message, Object... args) {
        LOGGER.info("TRIAL CHECK " + message, args);
    }

    /**
     * One step of the acceptance machine per end-phase client tick. A pending wait and the global
     * timeout are handled before the switch.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        var mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Closes any pause screen each tick, so an unattended window never leaves the singleplayer
        // game paused.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // Build-only runs stop as soon as inCity is set. No result file is written, and the log
        // says the run was not a full acceptance run.
        if (inCity && "1".equals(System.getenv("FW_TRIAL_CHECK_BUILD_ONLY"))) {
            log("build profiling completed; not a full-flow acceptance run");
            step = -1;
            mc.m_91395_();
            return;
        }
        timeout++;
        if (timeout > 108000) {
            fail("TIMEOUT at step {}", step);
            finish(mc);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Waits until the client player and the integrated server exist and no screen is
                // open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                // The window is 1280x720 when filming the legion and 1600x900 otherwise, so
                // screenshots share one size.
                mc.m_91268_().m_166447_(LEGION_FILM ? 1280 : 1600, LEGION_FILM ? 720 : 900);
                mc.m_91301_().m_120588_(TutorialSteps.NONE);
                // Server setup: grants every criterion of two first-clear advancements, sets the
                // tear court flag, and puts the echo page in the main hand and the war banner in
                // slot 8. It also applies three effects lasting 36000 ticks (30 minutes). A
                // missing advancement is logged and skipped.
                onServer(player -> {
                    for (String path : new String[] {
                            "boss_battles/ember_throne_first_clear",
                            "boss_battles/gentleman_first_clear"}) {
                        var advancement = player.f_8924_.m_129889_().m_136041_(
                                new ResourceLocation("fantasyweapons", path));
                        if (advancement == null) {
                            log("advancement {} missing", path);
                            continue;
                        }
                        for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
                            player.m_8960_().m_135988_(advancement, criterion);
                        }
                    }
                    CourtMemory.of(player.getPersistentData()).setFlag("tear");
                    player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ECHO_PAGE.get()));
                    player.m_150109_().m_6836_(8, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 36000, 10, false, false));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 36000, 4, false, false));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 36000, 1, false, false));
                    log("gate met: {}", UnsettingGate.canEnter(player));
                });
                next(20);
            }
            case 1 -> {
                // Rehearsal starts the encounter directly and skips the room flow.
                if (REHEARSAL) {
                    onServer(player -> log("rehearsal: {}",
                            NewKingEncounterManager.startRehearsal(player, 0).getString()));
                    next(10);
                    return;
                }
                // Room flow: create a room, mark it ready, then open the trial. Step 2 waits for
                // the resulting arrival in the arena dimension.
                onServer(player -> {
                    EmberThroneRoomManager.handleAction(player,
                            EmberThroneRoomAction.CREATE, null);
                    EmberThroneRoomManager.handleAction(player,
                            EmberThroneRoomAction.TOGGLE_READY, null);
                    boolean opened = EmberThroneRoomManager.openTrial(player);
                    log("room made, page opened: {}", opened);
                });
                next(10);
            }
            case 2 -> {
                if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
                    log("in the throne's field");
                    ticks = 0;
                    next(5);
                } else if (++ticks > 1200) {
                    fail("never reached the throne's field");
                    finish(mc);
                }
            }
            case 3 -> {
                // Rehearsal skips the first king. It films every 40 ticks until the city sky
                // appears, then jumps straight to step 6 with a 20-tick wait. That bypasses steps
                // 4 and 5, and city performance counts as checked.
                if (REHEARSAL) {
                    ticks++;
                    if (ticks % 40 == 0) capture(mc, String.format("a_%04d", ticks));
                    if (UnsettingSky.inCity()) {
                        log("rehearsal: in the city after {} ticks, at {}", ticks,
                                mc.f_91074_ == null ? null : mc.f_91074_.m_20182_());
                        capture(mc, "c_doors");
                        inCity = true;
                        cityPerformanceChecked = true;
                        ticks = 0;
                        step = 6;
                        wait = 20;
                    } else if (ticks > 3600) {
                        fail("rehearsal: no city after three minutes");
                        finish(mc);
                    }
                    return;
                }
                ticks++;
                var king = king(mc);
                face(mc, king);
                if (ticks % 80 == 0) capture(mc, String.format("a_%04d", ticks));
                // After tick 260 the server strikes the king every 70 ticks. The nine strikes at
                // ticks 280 to 840 deal 0.12 of max health each; from tick 910 each deals twice
                // max health. Strikes stop once he yields.
                if (king != null && ticks > 260 && ticks % 70 == 0 && !yielded) {
                    float frac = ticks >= 890 ? 2.0F : 0.12F;
                    onServer(player -> {
                        var boss = serverKing(player);
                        if (boss == null) return;
                        float before = boss.m_21223_();
                        // Zeroing this timer before each strike stops the cooldown left by the
                        // previous hit from swallowing the new one.
                        boss.f_19802_ = 0;
                        boss.m_6469_(player.m_269291_().m_269075_(player), boss.m_21233_() * frac);
                        log("struck him: {} -> {} of {}", before, boss.m_21223_(), boss.m_21233_());
                    });
                }
                // The prelude starting is taken as the yield. next(0) enters step 4 on the very
                // next tick.
                if (UsurperPrelude.running()) {
                    yielded = true;
                    log("he yielded at {}", ticks);
                    ticks = 0;
                    next(0);
                }
                // The timeout only logs here. finish still fails the run, because returnedHome and
                // the other evidence are missing.
                if (ticks > 3600) {
                    log("no yield after three minutes");
                    finish(mc);
                }
            }
            case 4 -> {
                ticks++;
                if (!inCity) face(mc, king(mc));
                if (ticks % 20 == 0) capture(mc, String.format("b_%04d", ticks));
                // Leaving the arena dimension is logged and photographed, and next(20) advances
                // the step with a 20-tick delay.
                if (mc.f_91073_ != null && !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
                    log("sent home after {} ticks, at {}", ticks,
                            mc.f_91074_ == null ? null : mc.f_91074_.m_20182_());
                    capture(mc, "c_home");
                    next(20);
                }
                if (UnsettingSky.inCity() && !inCity) {
                    inCity = true;
                    log("in the city after {} ticks, at {}", ticks,
                            mc.f_91074_ == null ? null : mc.f_91074_.m_20182_());
                    // City server check. It marks the player as an observer only in lane-war runs.
                    // It requires the last build metrics to reach at least 19 TPS with a
                    // 95th-percentile tick under 50 ms. For a clean (not dirty) city, the extra
                    // white wait must be 0.
                    onServer(player -> {
                        player.getPersistentData().m_128379_("fw_trial_observer", STREET);
                        var performance = CityBuildMetrics.last(player.f_8924_);
                        require(performance != null, "city profile missing");
                        if (performance != null) {
                            log("city performance {}", performance);
                            require(performance.tps() >= 19.0D
                                    && performance.p95Ms() < 50.0D,
                                    "city rebuild exceeded near-20-TPS budget");
                            int cityWhiteExtra =
                                    NewKingEncounterManager.cityWhiteWaitTicks(player);
                            log("city white extra wait={} dirty={}",
                                    cityWhiteExtra, performance.dirty());
                            if (!performance.dirty()) {
                                require(cityWhiteExtra == 0,
                                        "clean-city rewind waited for construction");
                            }
                            cityPerformanceChecked = true;
                        }
                    });
                }
                // Once 90 ticks have passed inside the city, takes the city shot and enters step 5
                // immediately.
                if (inCity && ++cityTicks > 90) {
                    capture(mc, "c_city");
                    ticks = 0;
                    next(0);
                }
                // 12000 ticks is ten minutes.
                if (ticks > 12000) {
                    fail("city readiness timeout; no incomplete slot may be entered");
                    finish(mc);
                }
            }
            case 5 -> {
                ticks++;
                if (mc.f_91074_ == null) return;
                // In the lane-war scenario, streetCheck owns every tick of step 5 and ends the run
                // itself.
                if (STREET) {
                    streetCheck(mc);
                    return;
                }
                // Once a second, keeps the latest non-empty lane-war snapshot for result.json.
                if (ticks % 20 == 0) {
                    onServer(player -> {
                        var evidence = NewKingEncounterManager.laneWarProgress(player);
                        if (!evidence.isEmpty()) warEvidence = evidence;
                    });
                }
                var origin = UnsettingCityBuilder.origin(0);
                checkCall(mc);
                // Quick runs skip the walk. From tick 60 they ask the server every 20 ticks to
                // hurry the siege, then test the block 26 up and 589 along z from the city origin.
                // The step ends once ticks ≥ 70 and that test has passed, and fails after 600
                // ticks.
                if (QUICK) {
                    if (ticks % 4 == 0) capture(mc, String.format("d_%05d", ticks));
                    if (ticks >= 60 && ticks % 20 == 0) {
                        onServer(player -> {
                            NewKingEncounterManager.hurrySiege(player);
                            quickReady = player.m_284548_()
                                    .m_8055_(origin.m_7918_(0, 26, 589))
                                    .m_60795_();
                            log("quick: the siege hurried to its doors, ready {}", quickReady);
                        });
                    }
                    if (ticks >= 70 && quickReady) {
                        ticks = 0;
                        next(0);
                    }
                    if (ticks > 600) {
                        fail("TIMEOUT hurrying the siege");
                        finish(mc);
                    }
                    return;
                }
                // Every 10 ticks the server refreshes siegeProgress. It also picks the legion mob
                // within 72 blocks that is closest to the player and has a living target.
                // battleLook is the midpoint between that mob and its target, raised one block.
                if (ticks % 10 == 0) {
                    onServer(player -> {
                        siegeProgress = NewKingEncounterManager.siegeProgress(player);
                        battleLook = player.m_284548_()
                                .m_6443_(Mob.class,
                                        player.m_20191_().m_82400_(72.0D),
                                        mob -> mob.m_5448_() != null
                                                && mob.m_5448_().m_6084_()
                                                && (mob instanceof ExpeditionLegionEntity
                                                || mob instanceof OldKingdomLegionEntity))
                                .stream().min(Comparator.<Mob>comparingDouble(
                                        player::m_20280_))
                                .map(mob -> mob.m_20182_().m_82549_(mob.m_5448_().m_20182_())
                                        .m_82490_(0.5D).m_82520_(0.0D, 1.0D, 0.0D))
                                .orElse(null);
                    });
                }
                var progress = siegeProgress;
                // siegeProgress arrives asynchronously, so the first ticks of step 5 only wait for
                // it.
                if (progress == null) return;
                // A stage change resets routeAge, so each stage's route starts from its beginning.
                // The stage's entry shot and stage bit are taken here.
                if (!cityStage.equals(progress.stage())) {
                    cityStage = progress.stage();
                    routeAge = 0;
                    log("siege stage {} at player {}", cityStage, mc.f_91074_.m_20182_());
                    capture(mc, "d_" + cityStage + "_entry");
                    stageMask |= switch (cityStage) {
                        case "WALL" -> 1;
                        case "STREET" -> 2;
                        case "SQUARE" -> 4;
                        case "AVENUE" -> 8;
                        case "PALACE" -> 16;
                        case "THRONE" -> 32;
                        default -> 0;
                    };
                }
                routeAge++;
                OldKingdomLegionKind cityArt = null;
                boolean needCityArt = false;
                Point point;
                // Route point per stage, relative to the city origin. WALL's sample parameter
                // grows by 0.13 per tick (routeAge 1000 gives 130). STREET and AVENUE hold for 120
                // and 400 ticks, then grow by 0.15 per tick. SQUARE holds one spot. needCityArt
                // enables champion strikes: WALL after 1600 ticks, SQUARE after 700 if no call
                // came, PALACE after 1100.
                switch (cityStage) {
                    case "WALL" -> {
                        cityArt = OldKingdomLegionKind.HUGUAN;
                        needCityArt = routeAge > 1600;
                        point = SiegeCheckRoute.sample(SiegeCheckRoute.wall(),
                                routeAge * 0.130D);
                    }
                    case "STREET" -> point = SiegeCheckRoute.sample(
                            SiegeCheckRoute.street(), Math.max(0, routeAge - 120) * 0.150D);
                    case "SQUARE" -> {
                        cityArt = OldKingdomLegionKind.YUESHEN;
                        needCityArt = routeAge > 700 && !callSeen;
                        point = new Point(-16.0D, 0.0D, 204.0D);
                    }
                    case "AVENUE" -> point = SiegeCheckRoute.sample(
                            SiegeCheckRoute.avenue(), Math.max(0, routeAge - 400) * 0.150D);
                    case "PALACE" -> {
                        point = SiegeCheckRoute.sample(SiegeCheckRoute.palace(), routeAge * 0.12D);
                        cityArt = OldKingdomLegionKind.JINJUN;
                        needCityArt = routeAge > 1100;
                        // The first sight of Ithel down records whether the palace guard fight was
                        // still running. Full runs require that it was.
                        if (progress.ithelDown() && !woundedSeen) {
                            woundedSeen = true;
                            woundDuringFight = !progress.palaceCleared();
                            log("Ithel down alive during guard fight: {} at {}",
                                    woundDuringFight, progress.ithel());
                            capture(mc, "d_ithel_wounded");
                        }
                        if (progress.ithelDown() && progress.ithel() != null
                                && progress.palaceCleared()) {
                            var anchor = progress.ithel();
                            // 每句台词后离开 40 tick 再回来，共三次
                            if (reentry < 3 && ticks >= awayUntil
                                    && progress.talkAge() >= reentry * 50 + 5) {
                                reentry++;
                                awayUntil = ticks + 40;
                                log("Ithel leave after line {}, return in 40 ticks",
                                        reentry - 1);
                            }
                            // Stands 1 block (10 while away) along +x from Ithel, half a block
                            // toward -z and 0.05 above his feet. Offsets subtract the origin
                            // because the point is origin-relative.
                            point = new Point(
                                    anchor.f_82479_ - origin.m_123341_()
                                            + (ticks < awayUntil ? 10 : 1),
                                    anchor.f_82480_ - origin.m_123342_() + 0.05D,
                                    anchor.f_82481_ - origin.m_123343_() - 0.5D);
                        }
                    }
                    // THRONE and any unnamed stage: check once for the lamp. Then follow Ithel for
                    // the first 140 route ticks, held 10 blocks off for the first 50. After that
                    // stand at (2, 25, 584) until 280, and at the gate spot (2, 25, 598) after
                    // that.
                    default -> {
                        point = new Point(2.0D, 25.0D, 598.0D);
                        if (!lampChecked) {
                            onServer(player -> {
                                lampChecked = player.m_150109_().f_35974_.stream()
                                        .anyMatch(IthelLampItem::is);
                                log("lamp inventory after local handover: {}", lampChecked);
                                if (!lampChecked) fail("lamp missing after local handover");
                            });
                        }
                        if (routeAge < 140 && progress.ithel() != null) {
                            var anchor = progress.ithel();
                            point = new Point(anchor.f_82479_ - origin.m_123341_()
                                    + (routeAge < 50 ? 10 : 1),
                                    anchor.f_82480_ - origin.m_123342_() + 0.05D,
                                    anchor.f_82481_ - origin.m_123343_() - 0.5D);
                        } else if (routeAge < 280) {
                            point = new Point(2.0D, 25.0D, 584.0D);
                        }
                        // At route tick 260 the gate must still hold exactly one spawned king and
                        // no started fight. reentryChecked needs all three cycles, and the player
                        // must carry exactly one lamp in total.
                        if (routeAge == 260) {
                            require(progress.bossSpawns() == 1 && !progress.fightStarted(),
                                    "gate wait spawned extra king or started fight");
                            gateWaitChecked = true;
                            reentryChecked = reentry == 3;
                            onServer(player -> require(player.m_150109_().f_35974_.stream()
                                    .filter(IthelLampItem::is).mapToInt(ItemStack::m_41613_).sum() == 1,
                                    "lamp duplicated after reentry"));
                        }
                        // After 400 route ticks the siege walk ends and step 6 begins on the next
                        // tick.
                        if (routeAge > 400) {
                            ticks = 0;
                            next(0);
                            return;
                        }
                    }
                }
                var destination = point;
                double y = destination.y() + 0.05D;
                double z = destination.z();
                Vec3 target;
                // While the Elsurun call runs, aiming is left to checkCall.
                if (callSeen && !callEnded) target = null;
                else target = switch (cityStage) {
                    case "WALL" -> new Vec3(origin.m_123341_()
                            + UnsettingCity.RAMPS[3] + 0.5D, origin.m_123342_() + 15,
                            origin.m_123343_() + 62.5D);
                    case "SQUARE" -> new Vec3(origin.m_123341_() - 12,
                            origin.m_123342_() + 1.5D, origin.m_123343_() + 190 + 18);
                    case "PALACE" -> progress.ithelDown() && progress.ithel() != null
                            ? progress.ithel().m_82520_(0.0D, 0.4D, 0.0D)
                            : new Vec3(origin.m_123341_() + 0.5D,
                            origin.m_123342_() + 26.5D, origin.m_123343_() + 550 + 7);
                    default -> battleLook != null ? battleLook
                            : new Vec3(origin.m_123341_() + 0.5D,
                            origin.m_123342_() + y + 1.5D, origin.m_123343_() + z + 14.0D);
                };
                if (target != null) lookAt(mc, target);
                var cityKind = cityArt;
                // Every 80 ticks while needed, the server strikes each attackable side-1 champion
                // of the stage's kind within 90 blocks. It must already have cast at least one
                // city art, and must not be able to harm any side-1 ally within 40 blocks. Its
                // rebel targets are logged, and then it takes 20 times its max health.
                if (needCityArt && ticks % 80 == 0) {
                    onServer(player -> {
                        var casters = player.m_284548_()
                                .m_6443_(OldKingdomLegionEntity.class,
                                        player.m_20191_().m_82400_(90.0D),
                                        unit -> unit.isChampion() && !unit.isWitness()
                                                && unit.siegeSide() == 1
                                                && unit.getLegionKind() == cityKind
                                                && !unit.m_20147_());
                        if (casters.isEmpty()) {
                            log("{}: no attackable stage boss near {}",
                                    cityKind, player.m_20182_());
                        }
                        for (var caster : casters) {
                            int beforeCasts = caster.getPersistentData().m_128451_(
                                    "fantasyweapons:siege_art_casts");
                            log("{} city arts before harness strike: {} at {}",
                                    cityKind, beforeCasts, caster.m_20182_());
                            if (beforeCasts == 0) fail("{} never cast a city art", cityKind);
                            else championsCastMask |= cityKind.bit();
                            var nearfields = player.m_284548_()
                                    .m_6443_(OldKingdomLegionEntity.class,
                                            caster.m_20191_().m_82400_(40.0D),
                                            unit -> unit != caster && unit.siegeSide() == 1);
                            boolean friendlyFire = nearfields.stream().anyMatch(
                                    unit -> NewKingCombatRules.canBossHarm(caster, unit));
                            log("{} targeting: party={} friendlyFire={} alliesChecked={}",
                                    cityKind,
                                    NewKingCombatRules.canBossHarm(caster, player),
                                    friendlyFire, nearfields.size());
                            if (friendlyFire) fail("{} can harm friendly soldiers", cityKind);
                            var rebelCandidates = player.m_284548_()
                                    .m_6443_(LivingEntity.class,
                                            caster.m_20191_().m_82400_(40.0D),
                                            living -> living instanceof ExpeditionLegionEntity
                                                    || living instanceof OldKingdomLegionEntity moon
                                                    && moon.siegeSide() == 2);
                            log("{} rebel targets: expedition={} defectedMoon={}",
                                    cityKind,
                                    rebelCandidates.stream().filter(living -> living
                                            instanceof ExpeditionLegionEntity
                                            && NewKingCombatRules.canBossHarm(caster, living))
                                    .count(),
                                    rebelCandidates.stream().filter(living -> living
                                            instanceof OldKingdomLegionEntity
                                            && NewKingCombatRules.canBossHarm(caster, living))
                                    .count());
                            caster.f_19802_ = 0;
                            float beforeHealth = caster.m_21223_();
                            caster.m_6469_(player.m_269291_().m_269075_(player),
                                    caster.m_21233_() * 20.0F);
                            log("{} stage boss struck on server: {} -> {}, alive {}",
                                    cityKind, beforeHealth, caster.m_21223_(),
                                    caster.m_6084_());
                        }
                    });
                }
                // Every 5 ticks the server player is teleported to the route point. The +0.5
                // centres it on the block in x and z.
                if (ticks % 5 == 0) {
                    double px = origin.m_123341_() + 0.5D + point.x();
                    double py = origin.m_123342_() + y;
                    double pz = origin.m_123343_() + 0.5D + point.z();
                    onServer(player -> player.m_8999_(player.m_284548_(), px, py, pz, 0.0F, 0.0F));
                }
                // The shot also fires at routeAge 0, because 0 % 250 is 0.
                if (routeAge % 250 == 0)
                    capture(mc, String.format("d_%s_%05d", cityStage, routeAge));
                // 48000 ticks is forty minutes.
                if (ticks > 48000) {
                    fail("TIMEOUT in new-city siege at {}", cityStage);
                    finish(mc);
                }
            }
            case 6 -> {
                ticks++;
                if (mc.f_91074_ == null) return;
                var origin = UnsettingCityBuilder.origin(0);
                var king = usurper(mc);
                checkCall(mc);
                // Server-side final-fight bookkeeping runs every 5 ticks.
                if (ticks % 5 == 0) onServer(TrialCheck::checkFinalFight);
                var pool = ColossusLifeHud.snapshot();
                // Pool state 1 is read as the judgment. The first time it is seen, Elsurun's
                // judgment must already hold the camera.
                if (pool != null && pool.state() == 1 && !judgmentPathSeen) {
                    judgmentPathSeen = true;
                    boolean staged = ElsurunJudgment.takes();
                    if (!staged) fail("Elsurun judgment did not take the camera");
                    log("Elsurun judgment path: takes {}, running {}", staged,
                            ElsurunJudgment.running());
                    var staging = ColossusClient.pose(-7311, 0.0F);
                    if (staging != null) {
                        log("Elsurun begins judgment: centre {}, forward {}",
                                staging.centre, staging.forward);
                    }
                }
                // The judgment shot comes 100 game ticks after the pool started, and the post-turn
                // pose is logged with it.
                if (pool != null && pool.state() == 1
                        && mc.f_91073_.m_46467_() - pool.startedAt() >= 100L && !judgmentShot) {
                    capture(mc, "e_judgment_pool");
                    judgmentShot = true;
                    log("judgment shown: pool {}/{}", pool.life(), pool.maximum());
                    var turning = ColossusClient.pose(-7311, 0.0F);
                    if (turning != null) {
                        log("Elsurun after turn: centre {}, forward {}",
                                turning.centre, turning.forward);
                    }
                }
                // The landing shot is only requested here; afterRender takes it. landedGameTime
                // opens the 160-tick window in which the camera stays on judgmentLook.
                if (pool != null && pool.state() == 2 && !fallenShot) {
                    fallenCaptureRequested = true;
                    if (landedGameTime < 0L) landedGameTime = mc.f_91073_.m_46467_();
                }
                if (UsurperFinale.running() && !finale) {
                    finale = true;
                    log("the finale at {}", ticks);
                }
                // Wipe scenario: after tick 500, every 20 ticks ask the server for a wipe. The
                // request goes ahead only if a king is fighting in part 1, and his UUID is kept so
                // the restored fight can be told apart.
                if (WIPE && !wiped && !wipeAsked && !finale && king != null && ticks > 500
                        && ticks % 20 == 0) {
                    wipeAsked = true;
                    onServer(player -> {
                        var boss = player.m_284548_()
                                .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(96.0D))
                                .stream().findFirst().orElse(null);
                        if (boss == null || !boss.fighting() || boss.fightPart() != 1) {
                            wipeAsked = false;
                            return;
                        }
                        wipedKing = boss.m_20148_();
                        wiped = true;
                        log("wipe: at history {}: {}", boss.collapse(),
                                NewKingEncounterManager.wipeForCheck(player));
                    });
                }
                if (WIPE && wiped && wipedAt < 0) {
                    wipedAt = ticks;
                    capture(mc, "w_before");
                }
                if (WIPE && wiped && wipedAt >= 0 && !wipeBack && ticks - wipedAt == 30) {
                    capture(mc, "w_fallen");
                    log("wipe: fallen, spectator {}", mc.f_91074_.m_5833_());
                    if (!mc.f_91074_.m_5833_()) fail("wipe: the fallen player is not waiting as a spectator");
                }
                // Once the player has stopped spectating, more than 40 ticks after the wipe, check
                // the checkpoint. A king must exist with a new UUID, not fighting and with
                // collapse 0. kingUuid is cleared so attackKing accepts him, and the effects are
                // renewed.
                if (WIPE && wiped && wipedAt >= 0 && !wipeBack && ticks - wipedAt > 40
                        && !mc.f_91074_.m_5833_()) {
                    wipeBack = true;
                    capture(mc, "w_back");
                    onServer(player -> {
                        var after = player.m_284548_()
                                .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(120.0D))
                                .stream().findFirst().orElse(null);
                        kingUuid = null;
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 36000, 10, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 36000, 4, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 36000, 1, false, false));
                        log("wipe: back at {} ({}), king {} (was {}), fighting {}, history {}, revives {}",
                                player.m_20182_(), player.f_8941_.m_9290_(),
                                after == null ? null : after.m_20148_(), wipedKing,
                                after != null && after.fighting(),
                                after == null ? -1f : after.collapse(),
                                NewKingEncounterManager.revivesLeft(player));
                        if (after == null || after.m_20148_().equals(wipedKing) || after.fighting()
                                || after.collapse() > 0.0F) {
                            fail("wipe: the King's fight was not undone");
                        }
                    });
                }
                // The wipe fails if the player is still not back 400 ticks (twenty seconds) after
                // it.
                if (WIPE && wiped && wipedAt >= 0 && !wipeBack && ticks - wipedAt > 400) {
                    fail("wipe: no checkpoint after twenty seconds");
                }
                // The refight counts as seen when a fighting king with a UUID other than the wiped
                // one appears.
                if (WIPE && wipeBack && !refought && ticks % 20 == 0) {
                    onServer(player -> {
                        var after = player.m_284548_()
                                .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(96.0D))
                                .stream().findFirst().orElse(null);
                        if (after != null && after.fighting() && !after.m_20148_().equals(wipedKing)) {
                            refought = true;
                            log("wipe: the fight begun again, king {}", after.m_20148_());
                        }
                    });
                }
                // Before the finale the player is kept at the gate spot, 2 blocks along x and 598
                // along z from the origin, on the ground there. The pull back happens at tick 1
                // and then every 100 ticks when more than 4 blocks away, but never during the
                // far-away pause.
                if (!finale) {
                    double gz = 598;
                    double gateY = origin.m_123342_() + UnsettingCity.ground((int) gz) + 0.05D;
                    var gate = new Vec3(
                            origin.m_123341_() + 0.5D + 2.0D, gateY,
                            origin.m_123343_() + 0.5D + gz);
                    if (pauseUntil < 0 && (ticks == 1
                            || ticks % 100 == 0 && mc.f_91074_.m_20182_().m_82554_(gate) > 4.0D)) {
                        onServer(player -> player.m_8999_(player.m_284548_(),
                                gate.f_82479_, gate.f_82480_, gate.f_82481_, 0.0F, 0.0F));
                    }
                    // Aims 2.5 blocks above the king. During the judgment the pitch is fixed at
                    // -50, which looks upward.
                    if (king != null) {
                        var look = king.m_20182_().m_82520_(0.0D, 2.5D, 0.0D).m_82546_(mc.f_91074_.m_146892_());
                        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
                        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(
                                look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
                        if (pool != null && pool.state() == 1) pitch = -50;
                        mc.f_91074_.m_146922_(yaw);
                        mc.f_91074_.m_146926_(pitch);
                        mc.f_91074_.f_19859_ = yaw;
                        mc.f_91074_.f_19860_ = pitch;
                    }
                    // After tick 120 the server strikes every 30 ticks. In part 3 it first waits
                    // 1200 game ticks from the part's start and for an elite to target the player.
                    // In part 1 the history must never pass 0.5.
                    if (ticks > 120 && ticks % 30 == 0) {
                        onServer(player -> {
                            var boss = player.m_284548_()
                                    .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(96.0D))
                                    .stream().findFirst().orElse(null);
                            if (boss == null) return;
                            if (boss.fightPart() == 3 && (player.m_9236_().m_46467_() - secondPartAt < 1200L
                                    || !eliteTargetChecked)) return;
                            attackKing(player, boss);
                            if (boss.fightPart() == 1 && boss.collapse() > 0.500001F) {
                                fail("first-part history overshoot: {}", boss.collapse());
                            }
                            log("struck him: history {}", boss.collapse());
                        });
                    }
                }
                if (UsurperPrelude.homeAge(0.0F) >= 0.0D && !ruins) {
                    ruins = true;
                    log("back in the ruins after {} ticks, at {}", ticks, mc.f_91074_.m_20182_());
                }
                if (ruins) face(mc, king(mc));
                if (mc.f_91080_ instanceof UnsettingReportScreen && !reportShot) {
                    reportShot = true;
                    reportAt = ticks;
                    log("the run's page is open at {}", ticks);
                }
                // The report page is photographed 40 ticks after it opened.
                if (reportShot && ticks - reportAt == 40) capture(mc, "g_report");
                if (pool != null && pool.state() == 1) {
                    var pose = ColossusClient.pose(-7311, 0.0F);
                    if (pose != null) judgmentLook = pose.centre.m_82520_(0.0D, 12.0D, 0.0D);
                }
                if (judgmentLook != null && (pool != null
                        || landedGameTime >= 0L && mc.f_91073_.m_46467_() - landedGameTime < 160L)) {
                    lookAt(mc, judgmentLook);
                }
                boolean filmingFinale = finale
                        || UsurperTurnCamera.filming()
                        || ElsurunJudgment.filming();
                // Shot interval: every 2 ticks while a finale camera films with FILM set, every 10
                // during the finale otherwise, and every 40 before it. For example, tick 120
                // outside the finale is shot.
                if (ticks % (filmingFinale && FILM ? 2 : finale ? 10 : 40) == 0)
                    capture(mc, String.format("e_%05d", ticks));
                // Leaving the arena ends the fight. The final evidence must be complete, the
                // unsetting advancement is logged, and step 7 follows after 40 ticks.
                if (mc.f_91073_ != null && !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
                    if (partsSeen != 0b11110 || !poolChecked || !poolFell || !judgmentShot
                            || !fallenShot || !eliteTargetChecked) {
                        fail("final evidence incomplete: parts {}, pool {}, fall {}, judgment shot {}, fallen shot {}, elite target {}",
                                partsSeen, poolChecked, poolFell, judgmentShot, fallenShot,
                                eliteTargetChecked);
                    }
                    log("sent home after {} ticks, at {}; advancement: {}", ticks,
                            mc.f_91074_.m_20182_(), mc.f_91074_.f_108617_.m_105145_()
                                    .m_104396_().m_139337_(new ResourceLocation(
                                            "fantasyweapons", "boss_battles/unsetting_first_clear")) != null);
                    returnedHome = true;
                    capture(mc, "f_home");
                    homeAt = ticks;
                    next(40);
                }
                // 7200 ticks is six minutes. Step 7 follows without the way home, so finish later
                // fails on returnedHome.
                if (ticks > 7200) {
                    log("no end of the fight after six minutes");
                    next(0);
                }
            }
            case 7 -> {
                boolean paged = mc.f_91080_ instanceof UnsettingReportScreen;
                // If the report page was seen in the city, wait up to 200 ticks for it to reappear
                // at home before checking it.
                if (reportShot && !paged && ++homeWait <= 200) {
                    return;
                }
                if (reportShot) {
                    log("the run's page at home: open {}", paged);
                    if (!paged) fail("the run's page did not come back after the way home");
                    else capture(mc, "g_report_home");
                }
                finish(mc);
            }
        }
    }

    /** 测试期间取消对 Usurper 的伤害。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelTestHit(LivingDamageEvent event) {
        // Only active while attackKing's cancelled-hit probe sets cancelHit. The highest priority
        // lets it cancel the damage before other handlers see it.
        if (out != null && cancelHit && event.getEntity() instanceof UsurperEntity) {
            event.setCanceled(true);
        }
    }

    /**
     * Performs one harness strike on the server thread, chosen by attackSequence mod 10. stage mod
     * 3 picks the body region. Stages 6 and 7 fire projectiles until each is accepted, stage 8
     * uses the Victory attack, and stage 9 once tests true damage. Before any of these, staggered
     * parts and an active guard must reject hits, and one cancelled hit must not advance history.
     * Projectile results are checked on the following call.
     */
    private static void attackKing(ServerPlayer player, UsurperEntity boss) {
        // Nothing happens while the king is not fighting or while the far-away pause runs.
        // attackSequence does not advance then.
        if (!boss.fighting() || pauseUntil >= 0) return;
        boolean staggered = boss.fightPart() == 2 || boss.fightPart() == 4;
        if (kingUuid == null) kingUuid = boss.m_20148_();
        require(kingUuid.equals(boss.m_20148_()) && boss.fightStarts() == 1,
                "king UUID changed or fight restarted");
        if (WIPE && wiped && !wipeBack) return;
        // The projectile from the previous call counts as accepted if the king's count for its
        // source rose above the snapshot. It is only checked against the same king.
        if (pendingRanged != 0 && boss.m_20148_().equals(pendingKing)) {
            boolean accepted = boss.acceptedSource(
                    pendingRanged == 1 ? "arrow" : "trident") > pendingBefore;
            if (accepted) rangedMask |= pendingRanged;
            log("projectile evidence kind={} accepted={}", pendingRanged, accepted);
            pendingRanged = 0;
        }
        int phase = boss.phase();
        // For example, attackSequence 17 gives stage 7 and region 1.
        int stage = attackSequence++ % 10;
        int material = stage % 3;
        boss.updateHitboxes();
        // 区域 0/1/2 对应部件 0/1/3
        var bodyPart = boss.getParts()[material == 2 ? 3 : material];
        var boxAt = bodyPart.m_20191_();
        var body = boxAt.m_82399_();
        Vec3 foot = null;
        // Four candidate stand points lie 2.3 blocks beyond the part's box on +x, -x, +z and -z,
        // at the box's centre height. The first whose block ray to the centre misses is used. With
        // no clear side the strike is skipped, but attackSequence has already moved on.
        for (var angle : new Vec3[] {
                new Vec3(boxAt.f_82291_ + 2.3D, body.f_82480_, body.f_82481_),
                new Vec3(boxAt.f_82288_ - 2.3D, body.f_82480_, body.f_82481_),
                new Vec3(body.f_82479_, body.f_82480_, boxAt.f_82293_ + 2.3D),
                new Vec3(body.f_82479_, body.f_82480_, boxAt.f_82290_ - 2.3D)}) {
            if (player.m_9236_().m_45547_(new ClipContext(
                    angle, body, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) {
                foot = angle;
                break;
            }
        }
        if (foot == null) return;
        // Yaw and pitch come from the unit vector toward the part's centre. asin is valid because
        // the vector is normalised.
        var stab = body.m_82546_(foot).m_82541_();
        float yaw = (float) Math.toDegrees(Math.atan2(-stab.f_82479_, stab.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(stab.f_82480_));
        // Subtracting the eye height places the player's eye exactly on the stand point.
        player.m_8999_(player.m_284548_(),
                foot.f_82479_, foot.f_82480_ - player.m_20192_(), foot.f_82481_, yaw, pitch);
        var end = foot.m_82549_(player.m_20154_().m_82490_(3.0D));
        // Picks an entity along 3 blocks of the new look direction, accepting only the king or one
        // of his parts. A miss logs and skips the strike.
        var cameraSample = ProjectileUtil.m_37287_(player,
                foot, end, new AABB(foot, end).m_82400_(1.0D),
                target -> target == boss || target instanceof UsurperPart part
                        && part.getParent() == boss, 9.0D);
        if (cameraSample == null || (cameraSample.m_82443_() != boss
                && !(cameraSample.m_82443_() instanceof UsurperPart part
                        && part.getParent() == boss))) {
            log("ray missed phase={} region={}", phase, material);
            return;
        }
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(stage == 5
                || stage == 8 ? MyMod.VICTORY.get() : Items.f_42383_));
        int historyBefore = boss.acceptedHits();
        // Parts 2 and 4 must reject the hit: the accepted count and collapse must not change.
        if (staggered) {
            float collapseBefore = boss.collapse();
            player.m_5706_(cameraSample.m_82443_());
            require(boss.acceptedHits() == historyBefore
                    && boss.collapse() == collapseBefore, "scene accepted a hit");
            return;
        }
        // While the royal guard art is guarding, a hit must change neither the count nor the
        // collapse.
        if (boss.art() == UsurperArt.ROYAL_GUARD
                && ArtRoyalGuard.Guard.guarding(boss.artTime(0.0F))) {
            float collapseBefore = boss.collapse();
            player.m_5706_(cameraSample.m_82443_());
            require(boss.acceptedHits() == historyBefore
                    && boss.collapse() == collapseBefore, "guard accepted damage");
            guardChecked = true;
            return;
        }
        // Once, when the hurt cooldown is zero, the hit is cancelled through cancelTestHit and
        // history must not advance. The finally block resets the flag even if the attack throws.
        if (!cancelledChecked && boss.f_19802_ == 0) {
            cancelHit = true;
            try { player.m_5706_(cameraSample.m_82443_()); } finally { cancelHit = false; }
            require(boss.acceptedHits() == historyBefore, "cancelled damage advanced history");
            cancelledChecked = true;
            return;
        }
        // Stage 6 fires an arrow and stage 7 a trident, each only until its kind has been
        // accepted. The projectile starts at the stand point and flies along the same line at
        // speed 2.5 with zero inaccuracy.
        if ((stage == 6 && (rangedMask & 1) == 0)
                || (stage == 7 && (rangedMask & 2) == 0)) {
            var shot = stage == 6
                    ? new Arrow(player.m_9236_(), player)
                    : new ThrownTrident(player.m_9236_(),
                            player, new ItemStack(Items.f_42713_));
            shot.m_146884_(foot);
            shot.m_20242_(true);
            shot.m_6686_(stab.f_82479_, stab.f_82480_, stab.f_82481_, 2.5F, 0.0F);
            if (player.m_284548_().m_7967_(shot)) {
                pendingRanged = stage == 6 ? 1 : 2;
                pendingBefore = boss.acceptedSource(stage == 6 ? "arrow" : "trident");
                pendingKing = boss.m_20148_();
            }
            return;
        }
        // The Victory attack sets the phase bit when it raised the king's accepted-hit count.
        if (stage == 8) {
            VictoryCombatHandler.requestAttack(player);
            if (boss.acceptedHits() > historyBefore) sweepMask |= 1 << phase;
            log("Victory sweep phase={} accepted={}", phase, boss.acceptedHits() > historyBefore);
            return;
        }
        // Once, at stage 9 with no art running, true damage of twice max health must report
        // success and still leave the king alive at full health.
        if (stage == 9 && !trueDamageChecked && boss.f_19802_ == 0
                && boss.art() == UsurperArt.NONE) {
            var registry = player.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_);
            boolean truePath = UnifiedDamageService.dealTrue(
                    player, boss, new DamageSource(registry
                            .m_246971_(ModDamageSources.VICTORY_TRUE), player),
                    boss.m_21233_() * 2.0F, "trial.true_damage", false);
            require(truePath && boss.m_6084_() && boss.m_21223_() == boss.m_21233_(),
                    "true damage killed history-only king or failed receipt");
            trueDamageChecked = true;
            return;
        }
        // A plain attack. When accepted it sets bit phase*3+region (phase 1, region 2 sets bit 5),
        // and stage 5 also sets the phase bit in modMeleeMask. An immediate second attack must
        // then be absorbed without raising the count.
        player.m_5706_(cameraSample.m_82443_());
        boolean hit = boss.acceptedHits() > historyBefore;
        if (hit) {
            meleeMask |= 1 << (phase * 3 + material);
            if (stage == 5) modMeleeMask |= 1 << phase;
            int ironAfter = boss.acceptedHits();
            player.m_5706_(cameraSample.m_82443_());
            require(boss.acceptedHits() == ironAfter, "iframe duplicate advanced history");
            iframeChecked = true;
        }
        log("player.attack phase={} region={} uuid={} selected={} accepted={} count={}",
                phase, material, boss.m_20148_(), cameraSample.m_82443_().getClass().getSimpleName(),
                hit, boss.acceptedHits());
    }

    /**
     * First living NewKingBossEntity in the client world's entity list, or null.
     */
    private static NewKingBossEntity king(Minecraft mc) {
        if (mc.f_91073_ == null) return null;
        for (var entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof NewKingBossEntity boss && boss.m_6084_()) return boss;
        }
        return null;
    }

    /**
     * Takes the landing screenshot on a render tick once step 6 has asked for it, and only if the
     * pool is still in state 2. It runs once.
     */
    @SubscribeEvent
    public static void afterRender(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !fallenCaptureRequested || fallenShot) return;
        var pool = ColossusLifeHud.snapshot();
        if (pool != null && pool.state() == 2) {
            capture(Minecraft.m_91087_(), "e_colossus_fallen");
            fallenShot = true;
            fallenCaptureRequested = false;
            log("landing shown: pool {}/{}", pool.life(), pool.maximum());
        }
    }

    /**
     * Audits the Elsurun call from the client's packet state on each tick of steps 5 and 6. It
     * logs the first packet, a resend (a new packet object with the same calledAt in state 1) and
     * the staged judgment. On full runs it aims at Elsurun for call ages 280 to 459. It
     * photographs and samples the server at each new 100-tick bucket below 440, and once when the
     * age reaches 520.
     */
    private static void checkCall(Minecraft mc) {
        var call = ElsurunClient.call();
        // With no call, the audit is cleared. duringCall then stops counting attacks.
        if (call == null || mc.f_91073_ == null) {
            if (auditedCall != null) {
                log("Elsurun cleared on client");
                auditedCall = null;
            }
            return;
        }
        if (!callResent && auditedCall != null && auditedCall != call
                && auditedCall.calledAt() == call.calledAt()
                && call.state() == 1) {
            callResent = true;
            log("Elsurun periodic packet received at call age {} ticks",
                    mc.f_91073_.m_46467_() - call.calledAt());
        }
        auditedCall = call;
        long age = mc.f_91073_.m_46467_() - call.calledAt();
        if (!QUICK && age >= 280L && age < 460L && step == 5) {
            lookAt(mc, ElsurunClient.at(-80.0D, 45.0D, 186.0D));
        }
        if (!callSeen) {
            callSeen = true;
            log("Elsurun packet received: state {}, call age {} ticks, origin {}",
                    call.state(), age, call.origin());
        }
        if (!standingSeen && ElsurunJudgment.takes()) {
            standingSeen = true;
            log("Elsurun staged outside wall at call age {} ticks", age);
        }
        // Age 520 closes the call window, the same bound duringCall uses; callJustEnded is true exactly
        // once.
        boolean callJustEnded = !callEnded && age >= 520L;
        if (callJustEnded) callEnded = true;
        // Buckets compare age / 100 with the previous age / 100. Ages 199 then 250 give 1 versus
        // 2, so a sample is taken.
        if (callJustEnded || age >= 0L && age < 440L && age / 100L != lastCallAge / 100L) {
            capture(mc, "d_call_" + age);
            // Server sample: whether the stair block 262 along z from the call origin is the
            // sealing block, plus each moon-kind unit's pose, side and witness flag within 128
            // blocks.
            onServer(player -> {
                var origin = call.origin();
                boolean gateClosed = player.m_284548_().m_8055_(
                        origin.m_7918_(0, 1, 262)).m_60713_(Blocks.f_50375_);
                var enemies = player.m_284548_().m_6443_(
                        OldKingdomLegionEntity.class,
                        player.m_20191_().m_82400_(128.0D),
                        unit -> unit.getLegionKind() == OldKingdomLegionKind.YUESHEN);
                log("call sample age {}: stair sealed {}, moon poses {}; combat attacks {}, damage events {}",
                        age, gateClosed, enemies.stream().map(unit -> unit.m_20089_()
                                + "/side=" + unit.siegeSide()
                                + "/witness=" + unit.isWitness()).toList(),
                        callAttacks, callDamage);
            });
        }
        lastCallAge = age;
    }

    /**
     * True for damage on the server level of the call's dimension, from a living attacker, while
     * the call age is between 0 and 519 game ticks.
     */
    private static boolean duringCall(LivingEvent event, DamageSource source) {
        var call = auditedCall;
        Level level = event.getEntity().m_9236_();
        if (call == null || level.m_5776_()
                || !level.m_46472_().m_135782_().equals(call.dimension())
                || !(source.m_7639_() instanceof LivingEntity)) {
            return false;
        }
        long age = level.m_46467_() - call.calledAt();
        return age >= 0L && age < 520L;
    }

    /** 召唤期间的任何攻击都记为失败。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void callAttack(LivingAttackEvent event) {
        // Any such attack fails the run and is counted for checkCall's samples.
        if (!duringCall(event, event.getSource())) return;
        callAttacks++;
        fail("combat during call: {} -> {}, amount {}", event.getSource().m_7639_(),
                event.getEntity(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void callDamage(LivingDamageEvent event) {
        // Counts only damage events with a positive or NaN amount, because the test is the
        // negation of amount <= 0.
        if (!(event.getAmount() <= 0.0F) && duringCall(event, event.getSource())) callDamage++;
    }

    /**
     * Server-side bookkeeping for the final fight, run every 5 ticks. It runs the far-away pause
     * test in part 1, tracks spoken lines, idle time, reinforcement waves, the elite's target,
     * parts seen, the turn and part changes, and once runs the pool damage test in part 2. It uses
     * the first UsurperEntity within 128 blocks.
     */
    private static void checkFinalFight(ServerPlayer player) {
        var boss = player.m_284548_()
                .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(128.0D))
                .stream().findFirst().orElse(null);
        if (boss == null) return;
        int part = boss.fightPart();
        if (!farPauseChecked && part == 1) {
            int gameTick = (int) player.m_9236_().m_46467_();
            // In part 1, once historyTicks passes 80, the player is moved 90 blocks along x for 80
            // game ticks. When the pause ends, historyTicks must be unchanged and the player is
            // sent back.
            if (pauseUntil < 0 && boss.historyTicks() > 80) {
                resumeSpot = player.m_20182_();
                pausedHistory = boss.historyTicks();
                pauseUntil = gameTick + 80;
                player.m_8999_(player.m_284548_(), boss.m_20185_() + 90.0D, boss.m_20186_(), boss.m_20189_(),
                        0.0F, 0.0F);
                log("leave king for 80 ticks at historyTicks={}", pausedHistory);
                return;
            }
            if (pauseUntil >= 0) {
                if (gameTick < pauseUntil) return;
                require(boss.historyTicks() == pausedHistory,
                        "history time advanced while all participants were away");
                player.m_8999_(player.m_284548_(), resumeSpot.f_82479_, resumeSpot.f_82480_,
                        resumeSpot.f_82481_, 0.0F, 0.0F);
                farPauseChecked = true;
                pauseUntil = -1;
                log("return to king; paused historyTicks={}", boss.historyTicks());
            }
        }
        finalLines = boss.spokenLines();
        kingIdle = Math.max(kingIdle, boss.longestIdle());
        var wave = NewKingEncounterManager.finalFightProgress(player);
        if (wave != null && (wave.waves() != wavesSeen || wave.elites() != elitesSeen)) {
            wavesSeen = wave.waves();
            elitesSeen = wave.elites();
            log("final part 2 reinforcements: waves {}, elites {}", wavesSeen, elitesSeen);
        }
        // Part 4 must not begin before four waves and at least one elite.
        if (part == 4 && (wavesSeen < 4 || elitesSeen < 1)) {
            fail("finale before four waves and an elite: {} / {}", wavesSeen, elitesSeen);
        }
        if (!eliteTargetChecked && elitesSeen > 0) {
            // An elite is a side-1 unit with max health exactly 120. Seeing one target a server
            // player settles the check.
            for (var unit : player.m_284548_()
                    .m_6443_(OldKingdomLegionEntity.class,
                            player.m_20191_().m_82400_(128.0D),
                            candidate -> candidate.siegeSide() == 1 && candidate.m_21233_() == 120.0F)) {
                if (unit.m_5448_() instanceof ServerPlayer) {
                    eliteTargetChecked = true;
                    log("elite targets player: {}, health {}, target {}",
                            unit.m_20148_(), unit.m_21223_(), unit.m_5448_().m_20148_());
                }
            }
        }
        // Parts 1 to 4 set bits 1 to 4, so all four give 0b11110.
        if (part >= 1 && part <= 4) partsSeen |= 1 << part;
        if (!turnSeen && boss.art() == UsurperArt.TURN) {
            turnSeen = true;
            log("the turn begins (stagger, kneel, calamity): part {}, history {}, divinity {}",
                    part, boss.collapse(), boss.divinity());
        }
        // Part 2 with a colossus pool but no turn seen means the judgment skipped the turn.
        if (part == 2 && boss.colossusLife() != null && !turnSeen) {
            fail("the judgment began without the turn");
        }
        if (part != serverPart) {
            serverPart = part;
            log("final {} on server, history {}", switch (part) {
                case 1 -> "part 1";
                case 2 -> "colossus judgment";
                case 3 -> "part 2";
                case 4 -> "part 3 (finale)";
                default -> "inactive";
            }, boss.collapse());
            // When part 3 begins, the pool must already be exactly 0 for the landing to count.
            if (part == 3) {
                secondPartAt = player.m_9236_().m_46467_();
                poolFell = boss.colossusLife().value() == 0.0F;
                log("colossus landed: pool {}/{}", boss.colossusLife().value(), 100000.0F);
            }
        }
        // Once in part 2, the player takes 7 generic damage, 11 true damage and 13 toll damage in
        // turn. The pool, the player's health and the absorption must all stay the same. Only the
        // first hit has its cooldown cleared.
        if (part == 2 && !poolChecked && boss.colossusLife() != null) {
            float before = boss.colossusLife().value();
            float playerHealth = player.m_21223_();
            float barrier = player.m_6103_();
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269264_(), 7.0F);
            float afterSlap = boss.colossusLife().value();
            var registry = player.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_);
            TrueDamageService.deal(player, new DamageSource(registry.m_246971_(
                    ModDamageSources.VICTORY_TRUE)), 11.0F);
            float afterTrue = boss.colossusLife().value();
            player.m_6469_(new DamageSource(registry.m_246971_(
                    ModDamageSources.OCHOKOCHI_TOLL)), 13.0F);
            float afterDirect = boss.colossusLife().value();
            poolChecked = true;
            boolean intact = before == afterSlap && afterSlap == afterTrue
                    && afterTrue == afterDirect && player.m_21223_() == playerHealth
                    && player.m_6103_() == barrier;
            if (!intact) {
                fail("colossus pool damage interception changed pool or player health");
            }
            log("colossus pool damage check: {} -> {} -> {} -> {}; player {} -> {}, absorption {} -> {}; passed {}",
                    before, afterSlap, afterTrue, afterDirect, playerHealth,
                    player.m_21223_(), barrier, player.m_6103_(), intact);
            return;
        }
    }

    /**
     * First living UsurperEntity in the client world, or null.
     */
    private static UsurperEntity usurper(Minecraft mc) {
        if (mc.f_91073_ == null) return null;
        for (var entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof UsurperEntity boss && boss.m_6084_()) return boss;
        }
        return null;
    }

    /**
     * First NewKingBossEntity within 128 blocks of the server player, whether alive or not.
     */
    private static NewKingBossEntity serverKing(ServerPlayer player) {
        return player.m_284548_()
                .m_45976_(NewKingBossEntity.class,
                        player.m_20191_().m_82400_(128.0D)).stream().findFirst().orElse(null);
    }

    /**
     * Aims 2 blocks above the king's feet. It does nothing without a king or a player.
     */
    private static void face(Minecraft mc, NewKingBossEntity boss) {
        if (mc.f_91074_ == null || boss == null) return;
        lookAt(mc, boss.m_20182_().m_82520_(0.0D, 2.0D, 0.0D));
    }

    /**
     * Turns the client player toward a point. yaw = atan2(-dx, dz) and pitch = -atan2(dy,
     * horizontal distance). A target 1 block along +x gives yaw -90, and one 1 up and 1 ahead
     * gives pitch -45 (upward). The previous rotation is set too, so the turn is not eased in.
     */
    private static void lookAt(Minecraft mc, Vec3 target) {
        if (mc.f_91074_ == null) return;
        var look = target.m_82546_(mc.f_91074_.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(
                look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.m_146926_(pitch);
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.f_19860_ = pitch;
    }

    /**
     * Advances the step machine and makes onClientTick idle for nextWait ticks before the new step
     * runs.
     */
    private static void next(int nextWait) {
        step++;
        wait = nextWait;
    }

    /**
     * Saves the current frame as a PNG under the output directory, creating subfolders as needed.
     * A failure to save fails the run.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            Files.createDirectories(out.resolve(name + ".png").getParent());
            image.m_85066_(out.resolve(name + ".png"));
            shots++;
        } catch (Exception e) {
            fail("screenshot {}: {}", name, e.toString());
        }
    }

    /**
     * Front name currently being filmed. frontFilmStart marks the server tick it began, for dense
     * filming.
     */
    private static String filmedFront = "";
    private static long frontFilmStart = -1L;
    /**
     * Step tick of the last front change. Eighteen thousand ticks without a change ends the lane
     * war.
     */
    private static long lastFrontMove;
    private static String lastFront = "";

    /**
     * Lane-war observer mode. It waits until the server reports siege progress, then makes the
     * player a creative observer and records its dimension. After that, every 10 ticks the server
     * moves the camera toward the chosen view while the client keeps looking at warLook. The run
     * ends when the king fight has been watched, the front stalls, or 60000 ticks pass, and
     * result.json is written only once pending film writes finish.
     */
    private static void streetCheck(Minecraft mc) {
        UnsettingCityBuilder.origin(0);
        if (!streetReady) {
            if (ticks % 20 == 0) {
                onServer(player -> {
                    if (NewKingEncounterManager.siegeProgress(player) == null) return;
                    streetReady = true;
                    player.getPersistentData().m_128379_("fw_trial_observer", true);
                    player.m_143403_(GameType.CREATIVE);
                    player.m_150110_().f_35935_ = true;
                    player.m_6885_();
                    streetDimension = player.m_9236_().m_46472_();
                });
            }
            return;
        }
        mc.f_91066_.f_92062_ = true;
        if (ticks % 10 == 0) {
            onServer(player -> {
                warEvidence = NewKingEncounterManager.laneWarProgress(player);
                boolean hosting = Boolean.TRUE.equals(warEvidence.get("sidesOpen"));
                // Every 2400 ticks the cycle shows the west road for 600, the front for 600, the
                // east road for 600 and the front again for 600. Without sidesOpen the camera
                // always shows the front. Tick 1500 gives 1, the east road.
                int cycle = ticks % 2400;
                warView = !hosting ? 0 : cycle < 600 ? -1
                        : (cycle < 1200 || cycle >= 1800) ? 0 : 1;
                warLook = NewKingEncounterManager.laneWarLook(player, warView);
                var progress = NewKingEncounterManager.siegeProgress(player);
                if (progress != null && progress.fightStarted() && fightSeenAt < 0) fightSeenAt = ticks;
                var look = warLook;
                if (look == null) return;
                // The front view sits 2 along x, 12 up and 17 back along z from the look point.
                // Road views sit 17 along x opposite warView's sign and 12 up.
                var eye = warView == 0 ? new Vec3(
                        look.f_82479_ + 2.0D, look.f_82480_ + 12.0D, look.f_82481_ - 17.0D)
                        : new Vec3(look.f_82479_ - warView * 17,
                        look.f_82480_ + 12.0D, look.f_82481_ + 2.0D);
                // 机位被方块挡住时逐格上抬，最多 30 格
                int safetyLift = 0;
                while (safetyLift < 30 && !player.m_9236_().m_45756_(player,
                        player.m_20191_().m_82383_(eye.m_82546_(player.m_146892_())).m_82400_(0.5D))) {
                    eye = eye.m_82520_(0.0D, 1.0D, 0.0D);
                    safetyLift++;
                }
                var from = player.m_146892_();
                // Beyond 30 blocks the camera jumps to the target. Closer, it moves a fifth of the
                // way each 10 ticks for a smooth pan.
                var glide = from.m_82554_(eye) > 30.0D ? eye : from.m_165921_(eye, 0.2D);
                player.m_150110_().f_35935_ = true;
                player.m_6885_();
                player.m_20256_(Vec3.f_82478_);
                player.m_8999_(player.m_284548_(), glide.f_82479_, glide.f_82480_ - player.m_20192_(),
                        glide.f_82481_, player.m_146908_(), player.m_146909_());
            });
        }
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        if (warLook != null) lookAt(mc, warLook.m_82520_(0.0D, 1.0D, 0.0D));
        String front = String.valueOf(warEvidence.getOrDefault("front", ""));
        if (!front.equals(lastFront)) {
            lastFront = front;
            lastFrontMove = ticks;
            log("lane front {} at {}: {}", front, ticks, warEvidence);
        }
        // reachedKing needs FIGHT_WATCH (1200 ticks, one minute) after the fight was first seen.
        // 18000 ticks is fifteen minutes and 60000 is fifty.
        boolean reachedKing = fightSeenAt >= 0
                && ticks - fightSeenAt >= FIGHT_WATCH;
        boolean frontStalled = ticks - lastFrontMove >= 18_000L;
        if (reachedKing || frontStalled || ticks >= 60_000) {
            // Waits for every queued frame to be written, so the frame and drop counts in the
            // result are final.
            if (legionPending.get() > 0) return;
            Map<String, Object> result = new LinkedHashMap<>(warEvidence);
            result.put("scenario", "lane_war");
            result.put("observer", true);
            result.put("filmFrames", legionFrames.get());
            result.put("filmDropped", legionDropped.get());
            result.put("reachedKing", fightSeenAt >= 0);
            result.put("ticks", ticks);
            // A pass needs no recorded failure, the king fight to have been seen and a front
            // index of 11 or more.
            result.put("passed", !failed && fightSeenAt >= 0
                    && ((Number) warEvidence.getOrDefault("frontIndex", 0)).intValue() >= 11);
            try {
                var json = new GsonBuilder().setPrettyPrinting().create();
                Files.writeString(out.resolve("lane-result.json"), json.toJson(result));
            } catch (Exception e) {
                fail("lane evidence {}", e.toString());
            }
            log("lane war {}", result);
            legionWriter.shutdown();
            step = -1;
            mc.m_91395_();
        }
    }

    /**
     * Step tick when the server first reported the king fight started, -1 before that.
     */
    private static int fightSeenAt = -1;
    private static final int FIGHT_WATCH = 1200;

    /**
     * Records the game time of the street dimension at each server level tick. Film frames are
     * then keyed to server ticks rather than render frames.
     */
    @SubscribeEvent
    public static void filmServerClock(
            TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.level.f_46443_
                && event.level.m_46472_().equals(streetDimension)) {
            serverFilmTick = event.level.m_46467_();
        }
    }

    /**
     * Films the lane war on render ticks once per new server tick. It keeps every 2nd tick for 600
     * ticks after a front change when filming the legion, and every 20th otherwise, filed under
     * the camera's scene and the tick.
     */
    @SubscribeEvent
    public static void filmFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !STREET || !streetReady
                || step < 0 || out == null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        long frame = serverFilmTick;
        if (frame <= lastFilmTick) return;
        String front = String.valueOf(warEvidence.getOrDefault("front", ""));
        if (!front.equals(filmedFront)) {
            filmedFront = front;
            frontFilmStart = frame;
        }
        // 新前线的前 600 tick 每 2 tick 一帧，其余每 20 tick 一帧
        int every = LEGION_FILM && frame - frontFilmStart < 600 ? 2 : 20;
        if (frame % every != 0) return;
        lastFilmTick = frame;
        String scene = warView < 0 ? "road-west" : warView > 0 ? "road-east"
                : front.isEmpty() ? "start" : front;
        captureLegion(mc, String.format("lane/%s/f_%07d", scene, frame));
    }

    /**
     * At most four writes run and eight wait at any time. Each write closes its image, and a
     * rejected frame closes it on the caller and counts as dropped.
     */
    private static void captureLegion(Minecraft mc, String path) {
        // 主线程只抓取图像；写盘交给固定容量线程池，被拒绝时计为丢帧。
        var image = Screenshot.m_92279_(mc.m_91385_());
        legionPending.incrementAndGet();
        try {
            legionWriter.execute(() -> {
                try (image) {
                    var output = out.resolve(path + ".png");
                    Files.createDirectories(output.getParent());
                    image.m_85066_(output);
                    legionFrames.incrementAndGet();
                } catch (Exception e) {
                    legionDropped.incrementAndGet();
                    LOGGER.warn("LEGION film write failed", e);
                } finally {
                    legionPending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            image.close();
            legionPending.decrementAndGet();
            legionDropped.incrementAndGet();
        }
    }

    /** 在集成服务器线程上对本地玩家执行。 */
    private static void onServer(Consumer<ServerPlayer> action) {
        // The player is looked up by the client player's UUID when the task runs, and the action
        // is skipped if that player is gone. Results reach the client on later ticks only.
        var minecraft = Minecraft.m_91087_();
        var server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) return;
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            var player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Stops the step machine and checks all collected evidence, recording a failure for each gap.
     * It writes result.json, shows a saving screen and disconnects the world. Three seconds later,
     * back on the client thread, it deletes the check world and stops the client.
     */
    private static void finish(Minecraft mc) {
        step = -1;
        require(returnedHome, "did not return home");
        require(cityPerformanceChecked, "city performance was not checked");
        // Each of phases 0 to 2 needs regions 0 to 2: nine bits, 0b111_111_111.
        require(meleeMask == 0b111_111_111, "chest/abdomen/legs across all phases incomplete: " + meleeMask);
        require(modMeleeMask == 0b111, "mod melee phases incomplete: " + modMeleeMask);
        require(sweepMask == 0b111, "Victory area sweep phases incomplete: " + sweepMask);
        require(trueDamageChecked, "true damage receipt not checked");
        require(farPauseChecked, "history pause outside 48 blocks not checked");
        for (String phase : new String[] {"man", "chosen", "ruin"}) {
            for (int i = 0; i < 3; i++) {
                require(finalLines.getOrDefault(phase + "." + i, 0) == 1,
                        "phase line not exactly once: " + phase + "." + i);
            }
        }
        for (int i = WIPE && wipeBack ? 4 : 0; i < 5; i++) {
            require(finalLines.getOrDefault("parley." + i, 0) == 1,
                    "parley not exactly once: " + i);
        }
        if (WIPE) require(wipeBack && refought,
                "wipe: the checkpoint or the fight after it was not seen");
        require(rangedMask == 0b11, "arrow/trident accepted hits incomplete: " + rangedMask);
        require(cancelledChecked && iframeChecked, "cancelled-hit / iframe rejection not checked");
        // Quick runs skip the gate-wait and reentry checks, because step 5 never walks to the
        // gate.
        if (!QUICK) require(gateWaitChecked && reentryChecked, "gate wait / Ithel reentry not checked");
        log("attack evidence melee={} modMelee={} ranged={} uuid={}",
                meleeMask, modMeleeMask, rangedMask, kingUuid);
        require(partsSeen == 0b11110, "final fight parts incomplete: " + partsSeen);
        require(kingIdle <= KING_IDLE_LIMIT,
                "the King stood with a foe in reach and no art for " + kingIdle + " ticks");
        log("king longest idle {} ticks", kingIdle);
        require(poolChecked, "colossus pool was not checked");
        require(turnSeen, "the turn from the second phase to the third was never seen");
        require(poolFell, "colossus did not land");
        require(eliteTargetChecked, "elite never targeted the player");
        require(judgmentShot && fallenShot, "judgment or landing screenshot missing");
        require(ruins, "did not return to the ruins");
        require(callSeen && standingSeen, "summoning or standing Elsurun missing");
        require(judgmentPathSeen, "judgment path missing");
        require(callResent, "summoning state was not resent");
        if (!QUICK) {
            require(championsCastMask == 0b111, "champion arts incomplete: " + championsCastMask);
            require(stageMask == 0b111_111, "siege stages incomplete: " + stageMask);
            require(woundedSeen, "Ithel did not fall");
            require(woundDuringFight, "Ithel fell only after the palace guard fight");
            require(lampChecked, "lamp handover missing");
        }
        log("siege evidence stageMask={} wounded={} duringFight={} lamp={}",
                stageMask, woundedSeen, woundDuringFight, lampChecked);
        log("city champion cast mask={} (quick={})", championsCastMask, QUICK);
        log("done, {} shots; passed {}", shots, !failed);
        try {
            var result = new LinkedHashMap<String, Object>();
            result.put("passed", !failed);
            result.put("quick", QUICK);
            result.put("dirty", "1".equals(System.getenv("FW_TRIAL_CHECK_DIRTY")));
            result.put("kingUuid", kingUuid == null ? null : kingUuid.toString());
            result.put("meleeMask", meleeMask);
            result.put("modMeleeMask", modMeleeMask);
            result.put("sweepMask", sweepMask);
            result.put("projectiles", rangedMask);
            result.put("historyPause", farPauseChecked);
            result.put("cancelledHit", cancelledChecked);
            result.put("iframe", iframeChecked);
            result.put("trueDamage", trueDamageChecked);
            result.put("guard", guardChecked);
            result.put("kingLongestIdle", kingIdle);
            result.put("reentry", reentryChecked);
            result.put("gateWait", gateWaitChecked);
            result.put("lines", finalLines);
            result.put("war", warEvidence);
            result.put("warSignals", List.copyOf(warSignals));
            result.put("testInjected", true);
            result.put("warScope", "stage-1 street adapter; other sectors retain legacy control");
            Files.writeString(out.resolve("result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception e) {
            LOGGER.error("Could not write check evidence", e);
        }
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // The delay runs on its own thread so the client thread can keep running during the three
        // seconds.
        new Thread(() -> {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException ignored) {
            }
            mc.execute(() -> {
                deleteWorld(mc);
                mc.m_91395_();
            });
        }).start();
    }

    /**
     * Deletes the check world's save when it exists. Errors are swallowed, so a world that cannot
     * be deleted does not stop the run from starting or ending.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
