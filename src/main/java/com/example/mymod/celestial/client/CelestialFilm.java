/*
 * Records a scripted scene from the client when FW_CELESTIAL_FILM names an output directory: the
 * first title-screen init deletes and recreates a fixed world, then a client-tick state machine
 * walks through stages 0 to 3. Stage 0 queues the world setup on the integrated server, stage 1
 * waits 60 ticks and adds a client-only camera stand, stage 2 plays the shot list, and stage 3
 * drains the writer and saves frames.csv before moving to stage 5, where every handler stops.
 * During stage 2, render ticks capture screenshots three times per tick and hand them to a small
 * writer pool. All state lives in static fields shared by the three event handlers, and
 * server-side changes go through server.execute so they run on the server thread.
 */
package com.example.mymod.celestial.client;

import com.example.mymod.MyMod;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.prototype.FilmClock;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.projectile.AbstractArrow;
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

/** Scripted client film: builds a fresh world, runs a fixed camera script and writes frames to FW_CELESTIAL_FILM. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialFilm {
    private CelestialFilm() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * When this is null or blank, started stays false, so every handler returns early and nothing
     * is filmed.
     */
    private static final String DIR = System.getenv("FW_CELESTIAL_FILM");
    /**
     * Read once at class load; the first shot passes it to FilmClock.set, and leave resets the
     * clock to 1.
     */
    private static final float SLOW = slow();
    /**
     * Folder name of the world that is deleted before creation and again after the film ends.
     */
    private static final String WORLD = "zz_fw_celestial_film";
    /**
     * Fixed entity id under which the camera stand is added to the client level only; the server
     * never sees it.
     */
    private static final int CAMERA_ID = -575790;
    /**
     * Daemon threads do not keep the JVM alive, and stage 3 shuts the pool down and waits up to
     * two minutes for queued writes.
     */
    private static final ExecutorService WRITER =
            Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "celestial-film-writer");
                t.setDaemon(true);
                return t;
            });
    /**
     * Header row of frames.csv; each captured frame appends a row, and the whole text is written
     * once in stage 3.
     */
    private static final StringBuilder LOG = new StringBuilder("frame,take" + System.lineSeparator());
    /**
     * Set before the world is created, so a later title-screen init cannot queue a second run.
     */
    private static boolean started;
    private static boolean filming;
    /**
     * 0 is setup, 1 is settling, 2 is the script, 3 is wind-down and 5 is finished; onTick ignores
     * anything above 4.
     */
    private static int stage;
    /**
     * Ticks left in the current stage or step; callers decrement it before testing it, so a value
     * of n ends after n ticks.
     */
    private static int wait;
    /**
     * Counts end-phase client ticks after start; it drives the 6000-tick timeout and is the time
     * base for frame capture.
     */
    private static int tick;
    private static int step;
    private static int filmIndex;
    /**
     * Film time, in ticks, of the next frame to capture; it advances by one third per frame.
     */
    private static double filmNext;
    private static String take = "";
    private static List<Step> script;
    private static ArmorStand camera;
    private static Vec3 aimAt;
    /**
     * Player position captured in stage 1, the origin that local() offsets are measured from.
     */
    private static double ox;
    private static double oy;
    private static double oz;
    private static UUID zombie;
    private static UUID phantom;

    /**
     * Defaults to 4 when the variable is unset or unparsable, and clamps parsed values below 1 up
     * to 1; for example, "0.5" becomes 1 and " 2.5 " becomes 2.5 after trimming.
     */
    private static float slow() {
        try {
            String value = System.getenv("FW_CELESTIAL_FILM_SLOW");
            return value == null ? 4f : Math.max(1f, Float.parseFloat(value.trim()));
        } catch (NumberFormatException exception) {
            return 4f;
        }
    }

    /**
     * ticks is how long the step lasts; take is the label written to frames.csv; from and to are
     * local() offsets for the camera and its look point, with a null from meaning the player's own
     * view; prep runs once when the step begins.
     */
    private record Step(int ticks, String take, float[] from, float[] to, Runnable prep) {}

    /**
     * Builds 13 steps lasting 472 ticks in all, played in order by onTick stage 2, which calls
     * leave after the last step's wait runs out.
     */
    private static List<Step> script() {
        List<Step> s = new ArrayList<>();
        // Offsets are {x, y, z} for local(), so nearCam puts the camera 4.2 blocks toward negative
        // x, 1.9 up and 2.2 toward negative z from the origin.
        float[] nearCam = {4.2f, 1.9f, -2.2f}, nearTo = {-0.3f, 1.3f, 9f};
        float[] farCam = {3.2f, 1.9f, 30f}, farTo = {0f, 1.4f, 25f};
        float[] fltCam = {2.2f, 1.55f, 2.8f}, fltTo = {0f, 1.3f, 0f};
        float[] pasCam = {2.4f, 3f, -6.5f}, pasTo = {-1.5f, 4.5f, 14f};
        float[] wallCam = {6.5f, 2.2f, 16f}, wallTo = {0f, 1.5f, 20f};
        float[] aflCam = {17f, 4f, 4f}, aflTo = {1f, 9f, 14f};
        // Each shot is a step that starts holding, followed by a step that releases.
        s.add(new Step(24, "black_arrow", nearCam, nearTo, () -> {
            // Only the first shot turns on filming; filmNext is set one tick ahead, so the first
            // frame is captured once render time reaches tick + 1.
            FilmClock.set(SLOW);
            Minecraft.m_91087_().m_91300_().m_94919_();
            filming = true;
            filmNext = tick + 1d;
            // Aims 0.3 blocks above the zombie body point before pressing the key.
            aim(zombiePoint().m_82520_(0, 0.3, 0));
            hold(true);
        }));
        s.add(new Step(10, "black_arrow", nearCam, nearTo, () -> hold(false)));
        // Null prep means this step only moves the camera, with no input or server change.
        s.add(new Step(56, "mark", farCam, farTo, null));
        s.add(new Step(22, "release", fltCam, fltTo, () -> {
            // The wall task is queued before remark's task, so the server builds the wall before
            // it restores health and re-marks the zombie.
            wall(true);
            remark(zombie, true);
            hold(true);
        }));
        s.add(new Step(30, "release", fltCam, fltTo, () -> hold(false)));
        s.add(new Step(18, "behind", pasCam, pasTo, () -> {
            remark(zombie, true);
            aim(local(new float[] {-7f, 9f, 8f}));
            hold(true);
        }));
        s.add(new Step(54, "behind", pasCam, pasTo, () -> hold(false)));
        s.add(new Step(18, "wall", wallCam, wallTo, () -> {
            remark(zombie, true);
            hold(true);
        }));
        s.add(new Step(60, "wall", wallCam, wallTo, () -> hold(false)));
        // No camera position: filmed from the player's own view.
        s.add(new Step(30, "eye", null, null, () -> {
            Minecraft.m_91087_().m_91300_().m_94919_();
            remark(zombie, true);
            aim(local(new float[] {5f, 4f, 14f}));
            hold(true);
        }));
        s.add(new Step(50, "eye", null, null, () -> hold(false)));
        // Phantom spawning is queued before remark's task, so on the server thread the phantom is
        // added before the mark lookup searches for it; remark aims at the phantom's spot, and the
        // later aim call replaces that with a point 30 blocks up.
        s.add(new Step(20, "phantom", aflCam, aflTo, () -> {
            time(14000L);
            wall(false);
            spawnPhantom();
            remark(phantom, false);
            aim(local(new float[] {0f, 30f, 3f}));
            hold(true);
        }));
        s.add(new Step(80, "phantom", aflCam, aflTo, () -> hold(false)));
        return s;
    }

    /** Presses or releases the key as real input; pressing first faces the aim point and uses the held item. */
    private static void hold(boolean held) {
        Minecraft mc = Minecraft.m_91087_();
        if (held) {
            // Facing again just before use makes the press go toward the stored aim point, even if
            // the view has moved since aim was called.
            if (aimAt != null) face(aimAt);
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
        }
        mc.f_91066_.f_92095_.m_7249_(held);
    }

    /**
     * Storing the point lets hold and every stage-2 tick face it again.
     */
    private static void aim(Vec3 point) {
        aimAt = point;
        face(point);
    }

    /**
     * Turns the offset from the player's eye to the point into two angles and scales them to
     * degrees by 57.2957763671875, which is 180 over pi (1.5708 rad gives 90 degrees). It writes
     * the same yaw and pitch into the other rotation fields as well, so the view does not
     * interpolate from an older angle.
     */
    private static void face(Vec3 point) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 d = point.m_82546_(mc.f_91074_.m_146892_());
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f;
        float pitch = (float) -(Mth.m_14136_(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)) * 57.2957763671875);
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.m_146926_(pitch);
        mc.f_91074_.f_19860_ = pitch;
        mc.f_91074_.f_20885_ = mc.f_91074_.f_20886_ = yaw;
    }

    private static Vec3 zombiePoint() {
        // With the origin at the teleport spot z 8.5, the offset 26 gives z 34.5, which is where
        // stage 0 spawns the zombie.
        return local(new float[] {0f, 1.3f, 26f}); // the zombie's body, straight ahead
    }

    /**
     * Clears the player's runtime data, restores both targets to full health
     * and marks the chosen one.
     */
    private static void remark(UUID on, boolean zombieView) {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        // Without an integrated server the method does nothing, not even the client-side aim.
        if (server == null) return;
        aim(zombieView ? zombiePoint() : local(new float[] {2f, 9f, 24f}));
        server.execute(() -> {
            // Takes the first player in the server's list, so at least one player must be
            // connected.
            ServerPlayer player = server.m_6846_().m_11314_().get(0);
            CelestialDownfallHandler.clearRuntimeData(player.m_20148_());
            for (UUID mob : new UUID[] {zombie, phantom}) {
                var entity = server.m_129783_().m_8791_(mob);
                // Sets every target that is still found back to its maximum health before the new
                // mark, so each take starts alike.
                if (entity instanceof Mob live) live.m_21153_(live.m_21233_());
            }
            var target = server.m_129783_().m_8791_(on);
            if (target instanceof Mob live) {
                CelestialDownfallHandler.setMark(player, live);
            }
        });
    }

    /** Spawns the phantom on the server, high above the zombie's spot. */
    private static void spawnPhantom() {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server == null) return;
        // Same point remark uses for the phantom view; the 0.5 drop puts the phantom 8.5 blocks
        // above the origin.
        Vec3 spawn = local(new float[] {2f, 9f, 24f});
        server.execute(() -> spawn(server.m_129783_(), EntityType.f_20509_, phantom,
                spawn.f_82479_, spawn.f_82480_ - 0.5, spawn.f_82481_));
    }

    private static Vec3 local(float[] offset) {
        // The x offset is subtracted while y and z are added; for example, origin x 8.5 with
        // offset 2 gives x 6.5.
        return new Vec3(ox - offset[0], oy + offset[1], oz + offset[2]);
    }

    /** Builds a 7 by 5 wall in front of the zombie, or clears it to air. */
    private static void wall(boolean up) {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server == null) return;
        // Centred 18 blocks along z, between the origin and the zombie at 26. Columns dx -3..3 and
        // rows dy 0..4 make it 7 wide, 5 high and one block thick.
        Vec3 mid = local(new float[] {0f, 0f, 18f});
        server.execute(() -> {
            ServerLevel level = server.m_129783_();
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = 0; dy < 5; dy++) {
                    level.m_46597_(BlockPos.m_274561_(mid.f_82479_ + dx, mid.f_82480_ + dy, mid.f_82481_),
                            up ? Blocks.f_50222_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
            }
        });
    }

    /**
     * Sets the level time on the server thread; stage 0 uses 6000 and the phantom shot uses 14000.
     */
    private static void time(long at) {
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (server != null) server.execute(() -> server.m_129783_().m_8615_(at));
    }

    /**
     * The fixed UUID lets remark find the mob again by id. If creation returns null the spawn is
     * skipped silently, and later lookups then find nothing.
     */
    private static void spawn(ServerLevel level, EntityType<? extends Mob> type, UUID id,
                              double x, double y, double z) {
        Mob mob = type.m_20615_(level);
        if (mob == null) return;
        mob.m_20084_(id);
        mob.m_7678_(x, y, z, 180f, 0f);
        mob.m_21557_(true);
        mob.m_21530_();
        mob.m_20225_(true);
        var hp = mob.m_21051_(Attributes.f_22276_);
        // Both the attribute and the current value are set to 400.
        if (hp != null) hp.m_22100_(400);
        mob.m_21153_(400);
        // The cast is only reached when the type is the phantom type.
        if (type == EntityType.f_20509_) {
            mob.m_20242_(true);
            ((Phantom) mob).m_33108_(2);
            mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        level.m_7967_(mob);
    }

    /**
     * place runs first so take is already updated when prep starts filming; wait is set last to
     * this step's length.
     */
    private static void begin(Step next) {
        place(next);
        if (next.prep() != null) next.prep().run();
        wait = next.ticks();
    }

    private static void place(Step next) {
        Minecraft mc = Minecraft.m_91087_();
        // take changes even for player-view steps, so frame rows carry the new label.
        take = next.take();
        if (next.from() == null) {
            mc.f_91066_.f_92062_ = false;
            mc.m_91118_(mc.f_91074_);
            return;
        }
        mc.f_91066_.f_92062_ = true;
        // The local variable camera shadows the static field, so the stand itself is reached as
        // CelestialFilm.camera.
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
        Vec3 camera = local(next.from());
        Vec3 look = local(next.to());
        Vec3 d = look.m_82546_(camera);
        // Same angle math as face, measured from the camera point to the look point; a non-null
        // from therefore needs a non-null to.
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f;
        float pitch = (float) -(Mth.m_14136_(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)) * 57.2957763671875);
        // The stand's eye height is subtracted so that its eye, not its feet, sits at the
        // requested camera point.
        CelestialFilm.camera.m_7678_(camera.f_82479_, camera.f_82480_ - CelestialFilm.camera.m_20192_(),
                camera.f_82481_, yaw, pitch);
        CelestialFilm.camera.m_5616_(yaw);
        CelestialFilm.camera.f_19860_ = pitch;
        CelestialFilm.camera.f_19859_ = yaw;
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // Only the first title-screen init after launch starts a run.
        if (DIR == null || DIR.isBlank() || started
                || !(event.getScreen() instanceof TitleScreen)) return;
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The world work is scheduled on the client thread rather than done inside the event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(Path.of(DIR));
                deleteWorld(mc); // always start from a fresh world
                mc.m_91268_().m_166447_(1280, 720);
                LevelSettings settings = new LevelSettings(
                        WORLD, GameType.CREATIVE, false, Difficulty.NORMAL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed, with the world named by WORLD, makes every run start from the same
                // terrain.
                mc.m_231466_().m_233157_(
                        WORLD, settings, new WorldOptions(20_261_124, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception exception) {
                LOGGER.error("CELESTIAL FILM could not make the world", exception);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Stage 5 and any tick before onInit has run are ignored.
        if (DIR == null || event.phase != TickEvent.Phase.END || !started || stage > 4) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // A pause screen is closed each tick so it cannot hold up the script.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The timeout covers stages 0 to 2, counting world loading. leave then moves to stage 3,
        // so frames already queued are still written.
        if (++tick > 6000 && stage < 3) {
            LOGGER.error("CELESTIAL FILM timed out at stage {}", stage);
            leave(mc);
            return;
        }
        // Logs how far each vanilla arrow on the client is from its server copy.
        if (stage == 2 && mc.f_91073_ != null && mc.m_91092_() != null) {
            for (var entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof AbstractArrow
                        && !(entity instanceof CelestialArrowEntity)) {
                    var authoritative = mc.m_91092_().m_129783_().m_8791_(entity.m_20148_());
                    if (authoritative != null) {
                        LOGGER.info("CELESTIAL ARROW {} client {} server {} off {}",
                                entity.getClass().getSimpleName(), entity.m_20182_(),
                                authoritative.m_20182_(), String.format("%.3f",
                                        entity.m_20182_().m_82554_(authoritative.m_20182_())));
                    }
                }
            }
        }
        // Keeps the player facing the aim point and tells the server the rotation.
        if (stage == 2 && mc.f_91074_ != null && mc.f_91074_.f_108617_ != null) {
            if (aimAt != null) face(aimAt);
            mc.f_91074_.f_108617_.m_104955_(new ServerboundMovePlayerPacket.Rot(
                    mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), mc.f_91074_.m_20096_()));
        }
        switch (stage) {
            case 0 -> {
                // Waits until the player and integrated server exist and no screen is open, which
                // is after the world has loaded.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                IntegratedServer server = mc.m_91092_();
                UUID playerId = mc.f_91074_.m_20148_();
                // New UUIDs each run; the server spawns mobs with exactly these ids so later
                // lookups can find them.
                zombie = UUID.randomUUID();
                phantom = UUID.randomUUID();
                server.execute(() -> {
                    ServerPlayer player = server.m_6846_().m_11259_(playerId);
                    // If the player is not found, the whole server setup is skipped, but the
                    // client still goes on to stage 1.
                    if (player == null) return;
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6000);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
                    // Puts the player at x 8.5, z 8.5 at the current height; the zombie is spawned
                    // 26 blocks further along z at that same height.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0, 0);
                    player.m_150109_().m_6836_(0,
                            new ItemStack(MyMod.CELESTIA_DOWNFALL.get()));
                    player.m_150109_().f_35977_ = 0;
                    double landingY = player.m_20186_();
                    spawn(level, EntityType.f_20458_, zombie, 8.5, landingY, 34.5);
                });
                mc.f_91074_.m_150109_().f_35977_ = 0; // same slot selected on the client
                stage = 1;
                // Gives the server tasks and player landing 60 ticks to settle before the origin
                // is taken.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The origin is read after settling, so local() offsets are measured from where
                // the player actually stands.
                ox = mc.f_91074_.m_20185_();
                oy = mc.f_91074_.m_20186_();
                oz = mc.f_91074_.m_20189_();
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                mc.f_91066_.f_92062_ = true;
                script = script();
                step = 0;
                begin(script.get(0));
                stage = 2;
            }
            case 2 -> {
                // A step ends after exactly its ticks count; the next step begins on the same tick
                // the previous one ends.
                if (--wait > 0) return;
                if (++step >= script.size()) {
                    leave(mc);
                    return;
                }
                begin(script.get(step));
            }
            case 3 -> {
                // Waits the 40 ticks set by leave, then blocks the client thread for up to two
                // minutes until the writer has finished.
                if (--wait > 0) return;
                WRITER.shutdown();
                try {
                    WRITER.awaitTermination(2, TimeUnit.MINUTES);
                    Files.writeString(Path.of(DIR).resolve("frames.csv"), LOG);
                } catch (Exception exception) {
                    LOGGER.error("CELESTIAL FILM log failed", exception);
                }
                // Stage 5 makes onTick return from now on, before the world is deleted.
                stage = 5;
                deleteWorld(mc);
                LOGGER.info("CELESTIAL FILM finished: {} frames in {}", filmIndex, DIR);
                mc.m_91395_();
            }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (DIR == null || stage != 2
                || event.phase != TickEvent.Phase.END || !filming) return;
        // Render time in ticks with the partial tick added; for example, tick 10 with a partial of
        // 0.7 gives 10.7.
        double time = tick + event.renderTickTime;
        if (time < filmNext) return;
        // One screenshot is taken per qualifying render and may be written to several frame files.
        NativeImage frame = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_());
        List<Path> targets = new ArrayList<>();
        // One frame every third of a tick; a late render repeats the same image.
        while (filmNext <= time) {
            LOG.append(filmIndex).append(',').append(take).append(System.lineSeparator());
            targets.add(Path.of(DIR).resolve("smooth")
                    .resolve(String.format("celestial_%05d.png", filmIndex++)));
            filmNext += 1d / 3;
        }
        WRITER.execute(() -> {
            // The image is closed after all target files are written, on the writer thread that
            // owns it.
            try (frame) {
                Files.createDirectories(targets.get(0).getParent());
                for (Path target : targets) frame.m_85066_(target);
            } catch (Exception exception) {
                LOGGER.error("CELESTIAL FILM frame failed", exception);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // filming is cleared first so no render tick captures frames once the scene ends.
        filming = false;
        FilmClock.set(1f);
        mc.f_91066_.f_92095_.m_7249_(false);
        // Forty ticks of stage 3 follow before the writer is drained.
        stage = 3;
        wait = 40;
        mc.f_91066_.f_92062_ = false;
        mc.m_91118_(mc.f_91074_);
        if (mc.f_91080_ != null) mc.m_91152_(null);
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            // Only runs when a level is loaded, as on the normal finish or the timeout path.
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Nothing to delete if the world folder does not exist.
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {}
    }
}
