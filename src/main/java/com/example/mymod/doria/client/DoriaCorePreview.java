/*
 * Scripts a one-shot capture of the sanctuary core visuals, driven entirely by client ticks. When
 * the title screen opens and FW_DORIA_PREVIEW names a directory, onScreenInit deletes and
 * recreates a fixed preview world. onClientTick then moves stage from 0 to 4: a setup action on
 * the integrated server, a 60-tick wait and an ArmorStand camera, the Step list from steps(), and
 * a 40-tick wind-down that deletes the world again. Each step may queue a server action, feed
 * packets straight to DoriaSanctuaryRenderer, and hold its camera for delay ticks before capture
 * writes a PNG.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaBounds;
import com.example.mymod.doria.DoriaContent;
import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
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
 * 按固定步骤截取圣域核心视觉效果的开发者录像器。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DoriaCorePreview {
    /**
     * A non-blank value of this environment variable is the screenshot output directory; without
     * it onScreenInit returns early and out stays null, so onClientTick does nothing.
     */
    private static final String ENV = "FW_DORIA_PREVIEW";
    /**
     * Save-folder name of the preview world, deleted before creation and again at the end so every
     * run starts from a fresh world.
     */
    private static final String WORLD = "zz_fw_doria_preview";
    private static final int CAMERA_ID = -575763;
    /**
     * Serves as the sanctuary id in every packet built by send, and as the owner there when no
     * local player exists.
     */
    private static final UUID RECORD = UUID.fromString("0d0a1a00-0000-4000-8000-000000000001");
    /**
     * Target of the core server actions, and the value passed to Vec3.m_82512_ for every epicenter
     * in send calls.
     */
    private static final BlockPos CORE = new BlockPos(8, -60, 16);
    private static final DoriaBounds BOUNDS = new DoriaBounds(-8, 23, 0, 31);
    /**
     * Stays null until a run starts; onClientTick treats null as "not recording".
     */
    private static Path out;
    /**
     * Set once and never cleared, so a later title screen, including the one reached after stage
     * 4, cannot restart the run.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * index starts at -1 so the first next() lands on step 0; wait counts down the ticks left in a
     * step or stage; timeout aborts through leave after 4800 ticks, about four minutes at 20 ticks
     * per second.
     */
    private static int index = -1, wait, stage, timeout;
    private static ArmorStand camera;

    private DoriaCorePreview() {}

    /** shot 为空表示保持时序但不截图；相机为空表示把视角交还主角。 */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
            @Nullable Consumer<ServerPlayer> server, @Nullable Runnable client, int delay) {}

    /**
     * Builds the ordered script. Camera and target vectors are offsets that frame adds to the
     * local player's position, so after a server action on the player, later offsets are measured
     * from wherever the player then is. A step's actions run when it is entered, and its shot is
     * taken once its delay has run down.
     */
    private static List<Step> steps() {
        List<Step> s = new ArrayList<>();
        Vec3 overview = new Vec3(30, 16, -26), broad = new Vec3(0, 0, 8);
        Vec3 crack = new Vec3(0.9D, 1.25D, 6.85D), crackTarget = new Vec3(0, 0.72D, 8);
        Vec3 read = new Vec3(1.8D, 1.0D, 6.6D), readTarget = new Vec3(0, 0.55D, 8);

        // Runs the core server action and holds the overview for 40 ticks before any visual packet
        // is sent.
        s.add(new Step(null, overview, broad, p -> p.m_284548_().m_7731_(CORE, DoriaContent.SANCTUARY_CORE.get().m_49966_(), 3), null, 40));
        s.add(new Step(null, overview, broad, null, () -> send(DoriaSanctuaryVisualPacket.Action.UPSERT, 20,
                DoriaSanctuaryVisualPacket.Effect.ESTABLISH, Vec3.m_82512_(CORE)), 1));
        // The first shot waits 4 ticks and the rest 7 each, so the seven captures land 4, 11, 18,
        // 25, 32, 39 and 46 ticks after the loop's first step begins.
        for (int t : new int[] {4, 10, 18, 26, 34, 42, 56})
            s.add(new Step(String.format("01_establish_t%02d", t), overview, broad, null, null, t == 4 ? 4 : 7));

        s.add(new Step("02_tear", crack, crackTarget, null, null, 30));
        s.add(new Step("02_shrine", read, readTarget, null, null, 4));
        s.add(new Step("02_shrine_far", new Vec3(2.6D, 1.8D, 3), readTarget, null, null, 4));
        // Tear goes 12 with CORE_HIT, then 3, then back to 20 with no effect, so 03_worn_12 and
        // 03_worn_03 are taken at those values before later sections resume at 20.
        s.add(new Step(null, crack, crackTarget, null, () -> send(DoriaSanctuaryVisualPacket.Action.UPSERT, 12,
                DoriaSanctuaryVisualPacket.Effect.CORE_HIT, Vec3.m_82512_(CORE)), 1));
        s.add(new Step("03_hit_t02", crack, crackTarget, null, null, 2));
        s.add(new Step("03_worn_12", crack, crackTarget, null, null, 14));
        s.add(new Step(null, crack, crackTarget, null, () -> send(DoriaSanctuaryVisualPacket.Action.UPSERT, 3,
                DoriaSanctuaryVisualPacket.Effect.NONE, Vec3.m_82512_(CORE)), 2));
        s.add(new Step("03_worn_03", crack, crackTarget, null, null, 2));
        s.add(new Step(null, crack, crackTarget, null, () -> send(DoriaSanctuaryVisualPacket.Action.UPSERT, 20,
                DoriaSanctuaryVisualPacket.Effect.NONE, Vec3.m_82512_(CORE)), 2));

        // A null camera makes frame hand the view back to the player while the server action runs;
        // the 20-tick hold precedes the next player-relative offsets.
        s.add(new Step(null, null, null, p -> p.m_6021_(8.5D, p.m_20186_(), 2.5D), null, 20));
        Vec3 curtainEye = new Vec3(2, 1.6D, 0.6D), curtainLook = new Vec3(0.5D, 1.4D, -2.5D);
        s.add(new Step("04_curtain", curtainEye, curtainLook, null, null, 6));
        s.add(new Step("04_curtain_along", new Vec3(-5, 1.7D, -0.2D), new Vec3(6, 1.2D, -2.6D), null, null, 4));
        // Two rejections at separate epicenters, followed by ripple shots at 3, 8, 13 and 18 ticks
        // after the loop starts.
        s.add(new Step(null, curtainEye, curtainLook, null, () -> {
            reject(new Vec3(9, -58.6D, 0.1D));
            reject(new Vec3(12.5D, -57.8D, -0.1D));
        }, 1));
        for (int t : new int[] {3, 7, 12, 18})
            s.add(new Step(String.format("05_ripple_t%02d", t), curtainEye, curtainLook, null, null, t == 3 ? 3 : 5));

        s.add(new Step(null, new Vec3(2.5D, 2, 2), new Vec3(0, 1, 7), null, () -> reject(new Vec3(8.5D, -60, 10)), 1));
        s.add(new Step("06_bubble_t04", new Vec3(2.5D, 2, 2), new Vec3(0, 1, 7), null, null, 4));

        // Same pattern as the step at 117, which passes 6000, the value stage 0 also set, instead
        // of 18000, so the sections that follow resume from the setup value.
        s.add(new Step(null, null, null, p -> {
            p.m_284548_().m_8615_(18000L);
            p.m_6021_(8.5D, p.m_20186_(), 8.5D);
        }, null, 30));
        Vec3 nightCrack = new Vec3(0.9D, 1.25D, 6.85D), nightTarget = new Vec3(0, 0.72D, 8);
        s.add(new Step("07_night_tear", nightCrack, nightTarget, null, null, 4));
        s.add(new Step(null, null, null, p -> p.m_6021_(8.5D, p.m_20186_(), 2.5D), null, 20));
        s.add(new Step("07_night_curtain", new Vec3(2, 1.6D, 0.6D), new Vec3(0.5D, 1.4D, -2.5D), null, null, 6));
        s.add(new Step(null, null, null, p -> {
            p.m_284548_().m_8615_(6000L);
            p.m_6021_(8.5D, p.m_20186_(), 8.5D);
        }, null, 30));

        // The server action and a REMOVE packet with tear 0 and COLLAPSE fire in the same step.
        // Delays of 2, 4 and 6 then put the collapse shots at 2, 6 and 12 ticks, matching their
        // suffixes.
        s.add(new Step(null, new Vec3(4, 2.5D, 2), new Vec3(0, 0.6D, 8), p -> p.m_284548_().m_7471_(CORE, false),
                () -> send(DoriaSanctuaryVisualPacket.Action.REMOVE, 0, DoriaSanctuaryVisualPacket.Effect.COLLAPSE,
                        Vec3.m_82512_(CORE)), 1));
        for (int t : new int[] {2, 6, 12})
            s.add(new Step(String.format("08_collapse_t%02d", t), new Vec3(4, 2.5D, 2), new Vec3(0, 0.6D, 8),
                    null, null, t == 2 ? 2 : (t == 6 ? 4 : 6)));
        s.add(new Step("08_collapse_wide", overview, broad, null, null, 2));

        // Repeats the opening core action and upserts tear 20 with no effect, holding 40 ticks so
        // the core is back before the recall.
        s.add(new Step(null, crack, crackTarget, p -> p.m_284548_().m_7731_(CORE, DoriaContent.SANCTUARY_CORE.get().m_49966_(), 3),
                () -> send(DoriaSanctuaryVisualPacket.Action.UPSERT, 20, DoriaSanctuaryVisualPacket.Effect.NONE,
                        Vec3.m_82512_(CORE)), 40));
        s.add(new Step(null, read, readTarget, p -> p.m_284548_().m_7471_(CORE, false),
                () -> send(DoriaSanctuaryVisualPacket.Action.REMOVE, 20, DoriaSanctuaryVisualPacket.Effect.RECALL,
                        Vec3.m_82512_(CORE)), 1));
        // Delays of 4, 8 and 10 put the recall shots at 4, 12 and 22 ticks after the loop starts.
        for (int t : new int[] {4, 12, 22})
            s.add(new Step(String.format("09_recall_t%02d", t), new Vec3(1.8D, 1.6D, 5.6D), new Vec3(0, 1.2D, 8),
                    null, null, t == 4 ? 4 : (t == 12 ? 8 : 10)));
        return s;
    }

    /**
     * Called on the client tick thread from a step's client action. It hands a packet with fixed
     * CORE and BOUNDS directly to the renderer, with no network round trip.
     */
    private static void send(DoriaSanctuaryVisualPacket.Action action, int tear,
            DoriaSanctuaryVisualPacket.Effect effect, Vec3 epicenter) {
        Minecraft mc = Minecraft.m_91087_();
        UUID owner = mc.f_91074_ == null ? RECORD : mc.f_91074_.m_20148_();
        DoriaSanctuaryRenderer.accept(new DoriaSanctuaryVisualPacket(action, RECORD, owner, "Dev",
                "\u8056\u57df", "", CORE, BOUNDS, tear, false, effect, epicenter));
    }

    private static void reject(Vec3 epicenter) {
        DoriaSanctuaryRenderer.accept(DoriaSanctuaryVisualPacket.reject(epicenter));
    }

    /**
     * Only the first TitleScreen init with the variable set starts a run. World deletion and
     * creation go into a task passed to mc.m_6937_, and any exception there falls back to
     * mc.m_91395_().
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started) {
            return;
        }
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String path = System.getenv(ENV);
        if (path == null || path.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(path);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed and settings make every run generate the same world, so the
                // offsets in steps() frame the same scene each time.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261124L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception ignored) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 is terminal, so ticks after the wind-down return here.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Counts every END tick from the moment out is set, including world creation and stage 0
        // waiting. It does not apply once leave has already moved to stage 3.
        if (++timeout > 4_800 && stage < 3) {
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and an integrated server exist and no screen is open; the
                // setup is queued only once because stage changes right after.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    p.m_8999_(level, 8.5D, p.m_20186_(), 8.5D, 0, 0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // Built only after the 60-tick wait from stage 0, then registered under the fixed
                // CAMERA_ID before next() enters step 0.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // frame runs every tick of a step, not just once, so the view is re-pinned each
                // tick until the shot. The capture uses the same tick's framing before next()
                // starts the following step.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                // The 40 ticks set by leave pass here before the world is deleted and
                // mc.m_91395_() is called.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
        }
    }

    /**
     * Running past the last step calls leave. The server action is only queued, while the client
     * action runs at once, so the two may land in different ticks. Math.max keeps a zero or
     * negative delay to one tick.
     */
    private static void next(Minecraft mc) {
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) {
            onServer(mc, step.server);
        }
        if (step.client != null) {
            step.client.run();
        }
        wait = Math.max(1, step.delay);
    }

    /**
     * With no camera vector, the view returns to the player. Otherwise yaw and pitch point from
     * eye to look: for the overview offsets (30,16,-26) to (0,0,8), vector is (-30,-16,34), yaw =
     * atan2(30,34) ≈ 41.4, and pitch = -atan2(-16, √2056 ≈ 45.3) ≈ 19.4, tilting down toward the
     * lower target.
     */
    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) {
            return;
        }
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        mc.f_91066_.f_92062_ = true;
        Vec3 look = mc.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 vector = look.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-vector.f_82479_, vector.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(vector.f_82480_,
                Math.sqrt(vector.f_82479_ * vector.f_82479_ + vector.f_82481_ * vector.f_82481_)));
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
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    /**
     * Writes name.png into out. Failures are swallowed so a missing shot does not stop the script,
     * and try-with-resources closes the image.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Captures the player's UUID on the client thread, then resolves the ServerPlayer inside the
     * queued task. If no player with that id is found then, the action is silently dropped.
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
     * Used both for a normal finish and for the timeout. Stage 3 then counts down the 40 ticks set
     * here before cleanup.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Called before creation and at the end of the run. Any exception is ignored so neither world
     * creation nor shutdown is blocked by a failed delete.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
