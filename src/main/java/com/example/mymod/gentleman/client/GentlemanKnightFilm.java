/*
 * When FW_GENTLEMAN_KNIGHT_FILM names a directory, client, server and render event handlers drive
 * a staged state machine. On the first title screen it saves options, reads the script and camera
 * settings, rejects an output directory that already holds frames, opens timeline.csv and creates
 * a world. Client ticks then place the knight through the local MinecraftServer, add an
 * armor-stand camera and start recording. Each server tick applies the current script step,
 * publishes a Frame in pending and blocks until the render thread has aimed the camera, seen the
 * knight drawn in that state, and written a PNG and a timeline row. Failure, timeout or the
 * script's end leads through leave to cleanup in stage 3.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightIai;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Creates a temporary world, records the knight's scripted moves as PNG frames plus a timeline, and quits. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanKnightFilm {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GENTLEMAN_KNIGHT_FILM";
    /**
     * Read once when the class loads; a null or blank value makes every handler and hook below
     * return at once.
     */
    private static final String DIR = System.getenv(ENV);
    private static final boolean ENABLED = DIR != null && !DIR.isBlank();
    /**
     * The random UUID suffix gives each run its own world name, which deleteWorld later removes by
     * that name.
     */
    private static final String WORLD = "zz_fw_knight_film_" + UUID.randomUUID();
    /**
     * A fixed negative id, passed with the camera stand to the client level in stage 1.
     */
    private static final int CAMERA_ID = -454_546;
    /**
     * Parsed once when the class loads; keys are frame sequence numbers, not script step indices.
     */
    private static final Map<Integer, Boolean> HITS = hits(System.getenv("FW_GENTLEMAN_KNIGHT_FILM_HITS"));

    /**
     * Snapshot of the server knight at capture time. The final fields identify the state the
     * render thread must see before saving. The latch is released when the frame is saved or
     * abandoned. The three mutable fields are filled on the render thread through sampled.
     */
    private static final class Frame {
        final int sequence;
        final int entityId;
        final int moveTick;
        final long gameTick;
        final long moveStart;
        final long stanceStart;
        final KnightMove move;
        final Vec3 feet;
        final GentlemanKnightEntity.IaiPath iaiPath;
        final GentlemanKnightEntity.Stance stance;
        final CountDownLatch saved = new CountDownLatch(1);
        boolean rendered;
        boolean transitioning;
        double transitionTick;

        Frame(GentlemanKnightEntity knight, int sequence, int moveTick) {
            this.sequence = sequence;
            entityId = knight.m_19879_();
            gameTick = knight.m_9236_().m_46467_();
            this.moveTick = moveTick;
            move = knight.move();
            feet = knight.m_20182_();
            iaiPath = knight.iaiPath();
            stance = knight.stance();
            moveStart = knight.moveStartTick();
            stanceStart = knight.stanceStartTick();
        }

        /**
         * Because && binds tighter than ||, position (within the 1.0E-6 threshold against feet)
         * and iaiPath are compared only for IAI frames, where the knight moves. Other moves need
         * only the same id, move, stance and start ticks.
         */
        boolean matches(GentlemanKnightEntity knight) {
            return knight.m_19879_() == entityId && knight.move() == move && knight.stance() == stance
                    && knight.moveStartTick() == moveStart && knight.stanceStartTick() == stanceStart
                    && (move != KnightMove.IAI || knight.m_20182_().m_82557_(feet) < 1.0E-6
                    && Objects.equals(iaiPath, knight.iaiPath()));
        }
    }

    /**
     * Written by the server thread and read or cleared by the render thread and by fail and leave,
     * so it is volatile, like the other flags shared across those threads.
     */
    private static volatile Frame pending;
    private static volatile boolean recording;
    private static volatile boolean finished;
    private static volatile String failure;
    private static volatile MinecraftServer previewServer;
    /**
     * Set at the START render phase and read by sampleTick and sampled while that frame is drawn.
     */
    private static Frame renderFrame;
    private static Path out;
    private static BufferedWriter timeline;
    private static List<KnightFilmScript.Step> script;
    private static ArmorStand camera;
    private static Vec3 view;

    private static boolean started;
    private static boolean optionsSaved;
    private static boolean oldPauseOnLostFocus;
    private static boolean oldHideGui;
    private static boolean oldBob;
    private static int oldFov;
    private static CameraType oldCamera;
    /**
     * 0 waits for the world and player, 1 waits for the knight to reach the client, 2 records, 3
     * counts down to cleanup, 4 is finished.
     */
    private static int stage;
    private static int wait;
    private static int captured;
    private static long deadline;
    private static GentlemanKnightEntity serverKnight;
    private static ServerPlayer host;
    private static int stepIndex;
    private static int stepTick;
    private static int sequence;
    private static KnightIai filmIai;

    /**
     * Example: "3:right, 7" gives {3=true, 7=false}. Any second field other than "right" (case
     * ignored) gives false. A key that is not an integer, including an empty part from ",,",
     * throws during class initialisation.
     */
    private static Map<Integer, Boolean> hits(String raw) {
        Map<Integer, Boolean> out = new HashMap<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String part : raw.split(",")) {
            String[] fields = part.trim().split(":");
            out.put(Integer.parseInt(fields[0].trim()), fields.length > 1 && fields[1].trim().equalsIgnoreCase("right"));
        }
        return out;
    }

    /** Game tick of the frame being rendered for this knight, or -1 when none is. */
    static long sampleTick(GentlemanKnightEntity knight) {
        return ENABLED && renderFrame != null && renderFrame.entityId == knight.m_19879_() ? renderFrame.gameTick : -1L;
    }

    static void sampled(GentlemanKnightEntity knight, boolean transitioning, double transitionTick) {
        // A renderFrame left over from an earlier, already saved frame no longer equals pending,
        // so it cannot be marked. The END render phase saves only frames marked rendered here.
        if (!ENABLED || renderFrame == null || renderFrame != pending || !renderFrame.matches(knight)) {
            return;
        }
        renderFrame.rendered = true;
        renderFrame.transitioning = transitioning;
        renderFrame.transitionTick = transitionTick;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!ENABLED) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Checked before the started flag, so this screen is dealt with whenever it is
        // initialised.
        if (event.getScreen() instanceof AccessibilityOnboardingScreen onboarding) {
            minecraft.m_6937_(onboarding::m_7379_);
            return;
        }
        // started limits setup to the first TitleScreen init; title screens seen later are
        // ignored.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        started = true;
        // The five-minute limit covers the whole run, from world creation through cleanup, and is
        // checked on every client tick.
        deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5L);
        minecraft.m_6937_(() -> {
            try {
                // The old values are captured before anything below can throw, and optionsSaved
                // tells leave that they are valid to restore.
                oldPauseOnLostFocus = minecraft.f_91066_.f_92126_;
                oldHideGui = minecraft.f_91066_.f_92062_;
                oldBob = minecraft.f_91066_.m_231830_().m_231551_();
                oldFov = minecraft.f_91066_.m_231837_().m_231551_();
                oldCamera = minecraft.f_91066_.m_92176_();
                optionsSaved = true;
                out = Path.of(DIR);
                script = KnightFilmScript.parse(System.getenv("FW_GENTLEMAN_KNIGHT_FILM_SCRIPT"));
                String cameraName = System.getenv("FW_GENTLEMAN_KNIGHT_FILM_CAMERA");
                // Offsets from the knight's position to the camera eye. A missing value means
                // "quarter", and an unknown name throws, which reaches fail.
                view = switch (cameraName == null ? "quarter" : cameraName.toLowerCase(Locale.ROOT)) {
                    case "front" -> new Vec3(0.0, 2.2, -5.0);
                    case "side" -> new Vec3(5.0, 2.2, 0.0);
                    case "quarter" -> new Vec3(3.0, 2.2, -4.0);
                    default -> throw new IllegalArgumentException("Unknown film camera: " + cameraName);
                };
                // The directory is created if absent. Any existing knight_*.png or timeline.csv
                // aborts the run rather than mixing two films.
                Files.createDirectories(out);
                try (var frames = Files.list(out)) {
                    if (frames.anyMatch(file -> file.getFileName().toString()
                            .matches("knight_.*\\.png|timeline\\.csv"))) {
                        throw new IllegalArgumentException("Film output already contains frames/timeline: " + out);
                    }
                }
                timeline = Files.newBufferedWriter(out.resolve("timeline.csv"));
                timeline.write("sequence,game_tick,move,stance,transitioning,transition_tick,move_tick\n");
                // Creative, peaceful settings with the unique world name; the world options below
                // use the fixed seed 20_261_028.
                LevelSettings settings = new LevelSettings(
                        WORLD,
                        GameType.CREATIVE,
                        false,
                        Difficulty.PEACEFUL,
                        true,
                        new GameRules(),
                        WorldDataConfiguration.f_244649_
                );
                minecraft.m_231466_().m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20_261_028L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_()
                );
            } catch (Exception exception) {
                // Only records the failure. The next client tick sees it and calls leave, which
                // works even at stage 0; timeline may still be null here, and stage 3 allows for
                // that.
                fail("Cannot start knight film", exception);
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 is terminal, and only the END phase of each client tick does work.
        if (!ENABLED || !started || stage == 4 || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (stage < 3) {
            // Re-applied every tick until cleanup, together with closing any PauseScreen, so
            // losing focus does not halt the film.
            minecraft.f_91066_.f_92126_ = false;
        }
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // leave runs its body once because it returns at stage 3 or above. The switch below then
        // already runs stage 3 in this same tick.
        if (failure != null || System.nanoTime() > deadline) {
            if (failure == null) {
                fail("Knight film timed out", null);
            }
            leave(minecraft);
        }
        switch (stage) {
            case 0 -> {
                // Stays at stage 0 until a player, a local server and no open screen all exist.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null || minecraft.f_91080_ != null) {
                    return;
                }
                previewServer = minecraft.m_91092_();
                UUID playerId = minecraft.f_91074_.m_20148_();
                // World changes run as a task on the server thread; serverKnight is assigned only
                // when placement succeeds.
                previewServer.execute(() -> {
                    try {
                        host = previewServer.m_6846_().m_11259_(playerId);
                        ServerLevel level = host.m_284548_();
                        level.m_8615_(6_000L);
                        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, previewServer);
                        level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, previewServer);
                        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, previewServer);
                        level.m_8606_(0, 6_000, false, false);
                        // Ground height is taken at x 8, z 16. The host is moved to x 32.5, z 8.5,
                        // and the knight is placed at x 8.5, z 16.5 with yaw 180.
                        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 8, 16);
                        host.m_8999_(level, 32.5, ground, 8.5, 0.0F, 0.0F);
                        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
                        if (knight == null) {
                            throw new IllegalStateException("Knight factory returned null");
                        }
                        knight.m_7678_(8.5, ground, 16.5, 180.0F, 0.0F);
                        knight.m_5618_(180.0F);
                        knight.m_5616_(180.0F);
                        knight.m_21557_(true);
                        // The anchor is the spawn position; the script later resets it at each
                        // step.
                        knight.setAnchor(knight.m_20182_());
                        knight.m_21530_();
                        if (!level.m_7967_(knight)) {
                            throw new IllegalStateException("Knight spawn rejected");
                        }
                        serverKnight = knight;
                    } catch (Exception exception) {
                        fail("Cannot place film knight", exception);
                    }
                });
                // Stage 1 and its 60-tick wait start at once, whether or not the server task has
                // run yet; stage 1 also waits for serverKnight.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                // wait is decremented before the other checks, so at least 60 ticks pass. After
                // that, stage 1 moves on once serverKnight is set and the client level holds a
                // GentlemanKnightEntity with the same id.
                if (--wait > 0 || minecraft.f_91073_ == null || serverKnight == null
                        || !(minecraft.f_91073_.m_6815_(serverKnight.m_19879_()) instanceof GentlemanKnightEntity)) {
                    return;
                }
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                // Overrides the options saved in setup (the ones stored as oldFov, oldBob, the
                // camera type and hide-GUI) with fixed film values; leave restores them.
                minecraft.f_91066_.m_231837_().m_231514_(70);
                minecraft.f_91066_.m_231830_().m_231514_(false);
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                minecraft.f_91066_.f_92062_ = true;
                stage = 2;
                // Set last, after the camera exists, because onServerTick starts capturing as soon
                // as this is true and the render handler uses camera.
                recording = true;
            }
            case 2 -> {
                // finished is set on the server thread when the last script step ends.
                if (finished) {
                    leave(minecraft);
                }
            }
            case 3 -> {
                // Counts down the 20 ticks that leave set before the files and world are touched.
                if (--wait > 0) {
                    return;
                }
                try {
                    // The timeline is closed before film.txt is written. film.txt is written only
                    // if timeline was opened, which means the output directory passed its check.
                    if (timeline != null) {
                        timeline.close();
                    }
                } catch (Exception exception) {
                    fail("Cannot close knight timeline", exception);
                }
                try {
                    deleteWorld(minecraft);
                } catch (Exception exception) {
                    fail("Cannot delete temporary knight world " + WORLD, exception);
                }
                try {
                    if (timeline != null) {
                        // status is "complete" or the failure text; frames counts the PNGs
                        // written.
                        Files.writeString(out.resolve("film.txt"),
                                "status=" + (failure == null ? "complete" : failure) + "\n"
                                        + "frames=" + captured + "\n"
                                        + "inertia=" + GentlemanKnightModel.inertiaEnabled() + "\n"
                                        + "script=" + script + "\n"
                                        + "world=" + WORLD + "\n");
                    }
                } catch (Exception exception) {
                    LOGGER.error("Cannot finish knight film", exception);
                }
                // Stage 4 stops all further client tick work.
                stage = 4;
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // LOWEST priority makes this run after other END handlers of the same server tick, and
        // only for the server created for the film.
        if (!ENABLED || !recording || event.getServer() != previewServer
                || event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            // With no script steps, get throws and the film fails through the catch below.
            KnightFilmScript.Step step = script.get(stepIndex);
            // At step start the stance is reset, the move set, and a fresh KnightIai made only for
            // IAI. Other moves anchor at the current position; IAI clears the anchor.
            if (stepTick == 0) {
                serverKnight.setStance(GentlemanKnightEntity.Stance.STAND);
                serverKnight.setMove(step.move());
                filmIai = step.move() == KnightMove.IAI ? new KnightIai() : null;
                serverKnight.setAnchor(filmIai == null ? serverKnight.m_20182_() : null);
            }
            if (filmIai != null) {
                // Both predicates reject every entity. A teleport packet to the host then carries
                // the position IAI changed to the client.
                filmIai.tick(serverKnight, stepTick, serverKnight.m_146908_(), entity -> false,
                        KnightMove.IAI.damage, entity -> false);
                host.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(serverKnight));
            }
            // Example: "5:right" moves the host to the knight's x + 4 at the same z on frame 5. A
            // plain "5" uses the same x and z - 4. Then m_269196_ is called on the knight with a
            // source built from the host.
            Boolean right = HITS.get(sequence);
            if (right != null) {
                host.m_8999_(host.m_284548_(),
                        serverKnight.m_20185_() + (right ? 4.0 : 0.0),
                        serverKnight.m_20186_(),
                        serverKnight.m_20189_() - (right ? 0.0 : 4.0),
                        0.0F,
                        0.0F);
                host.m_284548_().m_269196_(serverKnight, host.m_269291_().m_269075_(host));
            }
            // The entity data packet is sent only when m_135378_ returns a non-null value.
            var packed = serverKnight.m_20088_().m_135378_();
            if (packed != null) {
                host.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(serverKnight.m_19879_(), packed));
            }
            // sequence counts frames across all steps, while stepTick restarts at 0 for each step.
            Frame capture = new Frame(serverKnight, sequence++, stepTick);
            pending = capture;
            // Holds the server tick until the render thread has saved this frame.
            if (!capture.saved.await(30L, TimeUnit.SECONDS)) {
                // A render thread that saves nothing within 30 seconds turns into a failure here.
                throw new IllegalStateException("No rendered frame " + capture.sequence);
            }
            // fail and leave also release the latch; the step then does not advance.
            if (!recording || failure != null) {
                return;
            }
            // Example: a step with ticks 3 yields frames with moveTick 0, 1 and 2, then the next
            // step. After the last step, recording stops and finished is set for stage 2.
            if (++stepTick >= step.ticks()) {
                stepTick = 0;
                if (++stepIndex >= script.size()) {
                    recording = false;
                    finished = true;
                }
            }
        } catch (Exception exception) {
            // Restores the interrupt flag that await cleared before reporting the failure.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            fail("Knight film capture failed", exception);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (!ENABLED || stage != 2 || pending == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Frame capture = pending;
        // The frame is retried on each render tick until the client level shows the knight in
        // exactly the captured state.
        if (minecraft.f_91073_ == null || minecraft.f_91080_ != null || minecraft.m_91265_() != null
                || !(minecraft.f_91073_.m_6815_(capture.entityId) instanceof GentlemanKnightEntity knight)
                || !capture.matches(knight)) {
            return;
        }
        // START phase: aims the camera and resets rendered. Example with the quarter view (3, 2.2,
        // -4): look is (-3, -0.2, 4), yaw = atan2(3, 4) ≈ 36.87°, and pitch = -atan2(-0.2, 5) ≈
        // 2.29°.
        if (event.phase == TickEvent.Phase.START) {
            renderFrame = capture;
            capture.rendered = false;
            Vec3 anchor = knight.m_20182_();
            Vec3 eye = anchor.m_82549_(view);
            Vec3 look = anchor.m_82520_(0.0, 2.0, 0.0).m_82546_(eye);
            float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(
                    look.f_82480_,
                    Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)
            ));
            camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
            // Each paired coordinate field, and the angle fields, get the same current value, so
            // every copy of the camera pose agrees for this frame.
            camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
            camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
            camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
            camera.f_19859_ = yaw;
            camera.f_19860_ = pitch;
            camera.m_5616_(yaw);
            // leave passes the player back to this same call.
            minecraft.m_91118_(camera);
            return;
        }
        // END phase: saves only if this frame was the one set at START and sampled reported the
        // knight drawn during it.
        if (renderFrame != capture || !capture.rendered) {
            return;
        }
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            // Example: sequence 12, move IAI, moveTick 3 gives knight_0012_iai_003.png.
            String name = String.format(Locale.ROOT, "knight_%04d_%s_%03d.png",
                    capture.sequence, capture.move.name().toLowerCase(Locale.ROOT), capture.moveTick);
            image.m_85066_(out.resolve(name));
            timeline.write(String.format(Locale.ROOT, "%d,%d,%s,%s,%s,%.3f,%d%n",
                    capture.sequence, capture.gameTick, capture.move, capture.stance,
                    capture.transitioning, capture.transitionTick, capture.moveTick));
            // Flushed per row, so the timeline holds every saved frame even if the run stops
            // later.
            timeline.flush();
            captured++;
            // pending is cleared before the latch opens. Clearing it afterwards could erase the
            // next frame the released server thread has just published.
            pending = null;
            capture.saved.countDown();
        } catch (Exception exception) {
            fail("Cannot write knight frame " + capture.sequence, exception);
        }
    }

    /**
     * May run on any thread. It stops recording and opens the latch of any pending frame, so a
     * blocked server tick returns and sees the failure.
     */
    private static void fail(String message, Exception exception) {
        LOGGER.error(message, exception);
        failure = message + (exception == null ? "" : ": " + exception.getMessage());
        recording = false;
        Frame capture = pending;
        pending = null;
        if (capture != null) {
            capture.saved.countDown();
        }
    }

    /**
     * Runs its body once, because it sets stage 3. It releases any waiting server tick, hands the
     * view back to the player and restores the options only if they were saved.
     */
    private static void leave(Minecraft minecraft) {
        if (stage >= 3) {
            return;
        }
        recording = false;
        Frame capture = pending;
        pending = null;
        if (capture != null) {
            capture.saved.countDown();
        }
        renderFrame = null;
        stage = 3;
        wait = 20;
        minecraft.m_91118_(minecraft.f_91074_);
        if (optionsSaved) {
            minecraft.f_91066_.f_92126_ = oldPauseOnLostFocus;
            minecraft.f_91066_.f_92062_ = oldHideGui;
            minecraft.f_91066_.m_231830_().m_231514_(oldBob);
            minecraft.f_91066_.m_231837_().m_231514_(oldFov);
            minecraft.f_91066_.m_92157_(oldCamera);
        }
        // With a client level present, calls m_7462_ on it and shows the saving-level message
        // during the 20-tick countdown.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if the storage source does not report this world name; the storage access is
     * closed by try-with-resources.
     */
    private static void deleteWorld(Minecraft minecraft) throws Exception {
        if (!minecraft.m_91392_().m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = minecraft.m_91392_().m_78260_(WORLD)) {
            access.m_78311_();
        }
    }

    /**
     * Only static members exist, so no instances are made.
     */
    private GentlemanKnightFilm() {
    }
}
