package com.example.mymod.cloak.client;

import com.example.mymod.cloak.PhantomCloakHandler;
import com.example.mymod.cloak.PhantomDecoyEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PhantomDodgePacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dev tool that builds the reference screenshots for the Phantom Cloak.
 * It creates a simple test world, drops a husk near the player, activates the cloak at
 * predetermined moments, and captures the screen. Camera angles are fixed per shot so
 * every frame reads like a deliberate still, independent of the player's facing.
 *
 * <p>Run with the environment variable {@code FW_CLOAK_PREVIEW=<output dir>}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PhantomCloakPreview {

    private static final String ENV = "FW_CLOAK_PREVIEW";
    private static final String WORLD = "zz_fw_cloak_preview";
    /** Client-only camera entity id, far from normal runtime ids. */
    private static final int CAMERA_ID = -575_761;

    /**
     * One shot: where to put the third-person camera (an offset from the player's
     * position) and what to show at this tick. A null {@code camera} means first-person.
     * {@code target} offsets where the camera aims, typically a point near the decoy.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                        @Nullable java.util.function.Consumer<ServerPlayer> server, int delay) {}

    private static List<Step> steps() {
        Vec3 orbit = new Vec3(3.4, 1.4, 0.8);
        Vec3 trailCam = new Vec3(2.4, 4.2, -3.6);
        Vec3 look = new Vec3(0, 1.0, 0);
        // With the player moved to z 15.5, this offset aims at z 8.5, the spot where the player
        // stood when the cloak was activated.
        Vec3 decoy = new Vec3(0, 1.0, -7);

        List<Step> s = new ArrayList<>();

        // 01_slip: spawn a husk, activate the cloak and capture the first moments.
        Vec3 nearCam = new Vec3(1.4, 1.7, 3.6);
        s.add(new Step(null, nearCam, look, husk(), 30));
        s.add(new Step(null, nearCam, look, p -> PhantomCloakHandler.activate(p, 160), 1));
        s.add(new Step("01_slip_a", nearCam, look, null, 1));
        s.add(new Step("01_slip_b", nearCam, look, null, 2));
        s.add(new Step("01_slip_c", nearCam, look, null, 3));
        s.add(new Step("01_slip_d", nearCam, look, null, 4));

        // 02_trail: the player walks forward while the camera holds still.
        s.add(new Step(null, trailCam, new Vec3(0, 0.5, -2.5), walk(30), 14));
        s.add(new Step("02_trail_a", trailCam, new Vec3(0, 0.5, -2.5), null, 1));
        s.add(new Step("02_trail_side", orbit, new Vec3(0, 1.0, -1.2), null, 6));
        s.add(new Step("02_trail_stop", trailCam, new Vec3(0, 0.5, -2.5), null, 20));

        // 03_decoy: move the player away and show the decoy from several angles.
        s.add(new Step(null, null, null, p -> p.m_6021_(8.5, p.m_20186_(), 15.5), 6));
        s.add(new Step("03_decoy", new Vec3(1.6, 1.8, -3.4), decoy, null, 2));
        s.add(new Step("03_decoy_close", new Vec3(0.8, 1.7, -5.4), decoy, null, 10));
        s.add(new Step("03_decoy_watching", new Vec3(-2.4, 1.5, -6.0), decoy, null, 10));

        // 04_struck: hit the decoy with a weak blow.
        s.add(new Step(null, new Vec3(1.6, 1.8, -3.4), decoy, strike(4F), 1));
        s.add(new Step("04_struck_a", new Vec3(1.6, 1.8, -3.4), decoy, null, 1));
        s.add(new Step("04_struck_b", new Vec3(1.6, 1.8, -3.4), decoy, null, 3));

        // 05_broken: land a heavy blow on the decoy and show it break.
        s.add(new Step(null, new Vec3(1.6, 1.8, -3.4), decoy, strike(40F), 1));
        s.add(new Step("05_broken_a", new Vec3(1.6, 1.8, -3.4), decoy, null, 1));
        s.add(new Step("05_broken_b", new Vec3(1.6, 1.8, -3.4), decoy, null, 3));
        s.add(new Step("05_broken_c", new Vec3(1.6, 1.8, -3.4), decoy, null, 3));
        s.add(new Step("05_broken_d", new Vec3(1.6, 1.8, -3.4), decoy, null, 4));

        // 06_fading: reactivate the cloak for a short time, step away and watch the decoy fade.
        s.add(new Step(null, null, null, p -> p.m_6021_(8.5, p.m_20186_(), 8.5), 80));
        s.add(new Step(null, nearCam, look, p -> PhantomCloakHandler.activate(p, 60), 4));
        s.add(new Step(null, null, null, p -> p.m_6021_(8.5, p.m_20186_(), 15.5), 140));
        // This shot is taken 4 + 140 + 16 = 160 ticks after the second activation is queued.
        s.add(new Step("06_fading_a", new Vec3(1.6, 1.8, -3.4), decoy, null, 16));
        s.add(new Step("06_fading_b", new Vec3(1.6, 1.8, -3.4), decoy, null, 4));
        s.add(new Step("06_fading_c", new Vec3(1.6, 1.8, -3.4), decoy, null, 4));
        s.add(new Step("06_fading_d", new Vec3(1.6, 1.8, -3.4), decoy, null, 4));

        // 07_dodge: clear the player's effects, then send a dodge packet.
        s.add(new Step(null, nearCam, look, p -> p.m_21219_(), 30));
        s.add(new Step(null, nearCam, look, dodge(), 1));
        s.add(new Step("07_dodge_a", nearCam, look, null, 1));
        s.add(new Step("07_dodge_b", nearCam, look, null, 2));
        s.add(new Step("07_dodge_c", nearCam, look, null, 3));
        s.add(new Step("07_dodge_d", nearCam, look, null, 3));
        s.add(new Step("07_dodge_e", nearCam, look, null, 3));

        return s;
    }

    /** Makes the player walk forward for {@code ticks} client ticks. */
    private static java.util.function.Consumer<ServerPlayer> walk(int ticks) {
        // This runs on the server thread but only sets the static counter read by the client tick.
        // That works because the integrated server shares the process. 30 ticks at PACE 0.215
        // moves about 6.45 blocks.
        return p -> walking = ticks;
    }

    /** Spawns a still, persistent husk next to the player. */
    private static java.util.function.Consumer<ServerPlayer> husk() {
        return p -> {
            Husk husk = EntityType.f_20458_.m_20615_(p.m_284548_());
            // If no husk is created, the step still completes and the sequence goes on without it.
            if (husk == null) return;
            husk.m_7678_(p.m_20185_() + 4.5, p.m_20186_(), p.m_20189_() + 2.5, 200F, 0F);
            husk.m_21557_(true);
            husk.m_21530_();
            p.m_284548_().m_7967_(husk);
        };
    }

    /**
     * Finds the decoy in range and lands a hit from a zombie on it, bypassing the re-hit
     * grace window.
     */
    private static java.util.function.Consumer<ServerPlayer> strike(float damage) {
        return p -> {
            for (PhantomDecoyEntity d : p.m_284548_().m_45976_(PhantomDecoyEntity.class,
                    p.m_20191_().m_82400_(24D))) {
                // The zombie is only constructed to serve as the source of the hit. It is never
                // added to the level.
                Zombie zombie = new Zombie(p.m_9236_());
                zombie.m_6034_(d.m_20185_() + 2.0, d.m_20186_(), d.m_20189_());
                d.f_19802_ = 0;
                d.m_6469_(p.m_269291_().m_269333_(zombie), damage);
                // Only the first decoy within 24 blocks is hit. If none is found, nothing happens
                // and the following shots are still taken.
                return;
            }
        };
    }

    private static java.util.function.Consumer<ServerPlayer> dodge() {
        return p -> ModMessages.sendToTrackingAndSelf(new PhantomDodgePacket(p.m_19879_(), 0), p);
    }

    /** Remaining walking ticks and the distance moved per tick. */
    private static int walking;
    private static final double PACE = 0.215;
    private static List<Step> steps;
    private static int index = -1;
    /** Ticks left before the next step starts. */
    private static int wait;
    /** 0: waiting for the world, 1: settling, 2: running steps, 3: leaving world, 4: done. */
    private static int stage;
    private static int timeout;
    private static Path out;
    private static boolean started;
    private static net.minecraft.world.entity.decoration.ArmorStand camera;

    private PhantomCloakPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started keeps the run to once per process, since the title screen is initialised again
        // after quitting.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        // An unset or blank variable leaves the tool inactive, and out stays null, which also
        // disables the tick handler.
        if (dir == null || dir.isBlank()) return;

        started = true;
        out = java.nio.file.Path.of(dir);
        steps = steps();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Build the world only after this title-screen callback returns.
        mc.m_6937_(() -> {
            try {
                java.nio.file.Files.createDirectories(out);
                // Always build a fresh, known world so the shots are identical every run.
                deleteWorld(mc);
                net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                        WORLD, net.minecraft.world.level.GameType.SURVIVAL, false,
                        net.minecraft.world.Difficulty.NORMAL, true,
                        new net.minecraft.world.level.GameRules(),
                        net.minecraft.world.level.WorldDataConfiguration.f_244649_);
                // The fixed seed and preset keep the terrain identical between runs.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new net.minecraft.world.level.levelgen.WorldOptions(20261120L, false, false),
                        access -> access.m_175515_(net.minecraft.core.registries.Registries.f_256729_)
                                .m_246971_(net.minecraft.world.level.levelgen.presets.WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception e) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        // Keep the view stable for screenshots: no pausing and no pause menu.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) {
            mc.m_91152_(null);
        }

        // 4800 client ticks at 20 per second is 240 seconds. The count runs through stages 0 to 2,
        // including the wait for the world, so a stalled run leaves even mid-sequence. Stage 3 is
        // excluded so the save wait is never cut short.
        if (stage < 3 && ++timeout > 4800) { // ~4 minutes
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Wait until the player, the integrated server and an empty screen all exist, so
                // the world is actually playable.
                if (mc.f_91074_ != null && mc.m_91092_() != null && mc.f_91080_ == null) {
                    // Freeze the scene: fixed time, no daylight or weather cycle, no mob spawning.
                    onServer(mc, sp -> {
                        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
                        level.m_8615_(6000L);
                        level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_)
                                .m_46246_(false, level.m_7654_());
                        level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46150_)
                                .m_46246_(false, level.m_7654_());
                        level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46134_)
                                .m_46246_(false, level.m_7654_());
                        // Every later teleport and offset assumes the player starts here, at x 8.5
                        // and z 8.5.
                        sp.m_8999_(level, 8.5, sp.m_20186_(), 8.5, 0f, 0f);
                        sp.m_150109_().m_6836_(8, new net.minecraft.world.item.ItemStack(
                                com.example.mymod.MyMod.PHANTOM_CLOAK.get()));
                    });
                    stage = 1;
                    // The 60 ticks (3 seconds) let the world settle after the setup work runs.
                    wait = 60;
                }
            }
            case 1 -> {
                if (--wait <= 0) {
                    // Screenshots use a dedicated client-only camera entity.
                    camera = new net.minecraft.world.entity.decoration.ArmorStand(
                            net.minecraft.world.entity.EntityType.f_20529_, mc.f_91073_);
                    camera.m_6842_(true);
                    camera.m_20242_(true);
                    // The camera must be in the client level before it can be set as the view
                    // entity in frame().
                    mc.f_91073_.m_104627_(CAMERA_ID, camera);
                    stage = 2;
                    next(mc);
                }
            }
            case 2 -> {
                // Walk the player forward along +Z for this tick.
                if (walking > 0 && mc.f_91074_ != null) {
                    walking--;
                    mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                            mc.f_91074_.m_20189_() + PACE);
                }
                // Reapply the current step's framing every tick.
                if (index < steps.size()) frame(mc, steps.get(index));
                // A step's shot is taken after its delay ticks of framing. For example, 01_slip_c
                // is captured 1 + 1 + 2 + 3 ticks after the activate step.
                if (--wait > 0) return;
                // Shoot the frame that was just shown, then advance.
                Step done = steps.get(index);
                if (done.shot != null) capture(mc, done.shot);
                next(mc);
            }
            case 3 -> {
                // Give the integrated server time to write the world before quitting.
                if (--wait > 0) return;
                stage = 4;
                // The test world is removed after each run so it does not build up in saves.
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(net.minecraft.client.Minecraft mc) {
        // index starts at -1, so the first call selects step 0. Running past the last step starts
        // the exit instead of indexing out of range.
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) onServer(mc, step.server);
        // A delay of 0 or less still waits one tick, so every step gets framed at least once
        // before it is captured or passed.
        wait = Math.max(1, step.delay);
    }

    /** Point either the player (first-person) or the spawned ArmorStand camera at the scene. */
    private static void frame(net.minecraft.client.Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        // Fix the player's facing: yaw 0, pitched 20 degrees down.
        mc.f_91074_.m_146922_(0f);
        mc.f_91074_.m_146926_(20f);
        mc.f_91074_.f_19859_ = 0f;
        mc.f_91074_.f_19860_ = 20f;
        mc.f_91074_.m_5616_(0f);
        mc.f_91074_.f_20886_ = 0f;
        mc.f_91074_.f_20883_ = 0f;
        mc.f_91074_.f_20884_ = 0f;
        mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);

        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            // Returns the view to the player when a previous step used the camera.
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }

        mc.f_91066_.f_92062_ = true;
        // Offsets are added to the player's current position and recomputed every tick, so the
        // camera moves along with the walk and with each teleport.
        Vec3 target = mc.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 cam = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 dir = target.m_82546_(cam);
        // Yaw 0 faces +Z and grows toward -X. For nearCam against look, dir is (-1.4, -0.7, -3.6),
        // giving yaw atan2(1.4, -3.6) ≈ 158.75 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // Positive pitch means looking down. For the same dir, the horizontal length is about
        // 3.863, so pitch is -atan2(-0.7, 3.863) ≈ +10.27 degrees.
        float pitch = (float) -Math.toDegrees(
                Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        // Place the ArmorStand so its eyes sit at the camera position.
        camera.m_7678_(cam.f_82479_, cam.f_82480_ - camera.m_20192_(), cam.f_82481_, yaw, pitch);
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

    private static void capture(net.minecraft.client.Minecraft mc, String name) {
        // A failed capture leaves no file behind and does not stop the sequence.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            // A failed capture is skipped.
        }
    }

    private static void onServer(
            net.minecraft.client.Minecraft mc,
            java.util.function.Consumer<ServerPlayer> work) {
        net.minecraft.client.server.IntegratedServer ip = mc.m_91092_();
        if (ip == null || mc.f_91074_ == null) return;
        // Look the server player up by UUID on the server thread.
        java.util.UUID id = mc.f_91074_.m_20148_();
        // The work is queued, not run now, so its effect shows up only on later ticks. That is why
        // every server step is followed by at least one tick of delay before a shot.
        ip.execute(() -> {
            ServerPlayer server = ip.m_6846_().m_11259_(id);
            if (server != null) work.accept(server);
        });
    }

    private static void leave(net.minecraft.client.Minecraft mc) {
        stage = 3;
        // 40 ticks, or 2 seconds, before the world is deleted and the client quits.
        wait = 40;
        // Restore first-person before the world is torn down.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            // Disconnect and show a saving screen while the integrated server writes the world.
            mc.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(net.minecraft.client.Minecraft mc) {
        net.minecraft.world.level.storage.LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            // A stale test world is harmless and can be removed by the next attempt.
        }
    }
}
