/*
 * Runs a scripted screenshot preview on the client, but only when the FW_GROUNDFX_PREVIEW variable
 * names an output directory. On the first title screen it builds the step list, deletes any old
 * preview world and creates a fresh one. A client tick state machine then waits for the player,
 * applies world setup on the integrated server, registers an invisible ArmorStand as a free camera
 * and walks the steps. Each step may queue an action on the server thread, has the camera aimed
 * relative to the player on every tick, and saves a PNG when its delay runs out. When the steps
 * run out or a time limit passes, it leaves and deletes the world.
 */
package com.example.mymod.Divine.DivineBoots.client;

import com.example.mymod.MyMod;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
 * Scripted screenshot preview of the Divine Boots ground effects.
 * Activated by setting the FW_GROUNDFX_PREVIEW environment variable to the output directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GroundFxPreview {

    private static final String ENV = "FW_GROUNDFX_PREVIEW";
    private static final String WORLD = "zz_fw_groundfx_preview";
    private static final int CAMERA_ID = -575_762;

    /**
     * One scripted step. shot is the PNG base name (null for no capture), camera and target are
     * offsets from the player's position (a null camera means the player's own view), server runs
     * once when the step starts, and delay is the number of ticks before the shot is taken and the
     * next step begins.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
            @Nullable Consumer<ServerPlayer> server, int delay) {
    }

    /**
     * A non-null out marks the preview as active; onClientTick ignores every tick until
     * onScreenInit sets it.
     */
    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call moves to step 0.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Stage 0 waits for the player, 1 waits 60 ticks and makes the camera, 2 plays the steps, 3
     * waits before deleting the world, and 4 is finished.
     */
    private static int stage;
    /**
     * Counts client ticks from activation; it is never reset.
     */
    private static int timeout;
    private static ArmorStand camera;

    private GroundFxPreview() {
    }

    private static List<Step> steps() {
        List<Step> seq = new ArrayList<>();
        Vec3 boss = new Vec3(0, 0, 0);
        Vec3 far = new Vec3(6.5, 6.0, -8.5);
        Vec3 near = new Vec3(4.0, 1.6, -5.5);

        // --- first mound and blow, seen from afar ---
        seq.add(new Step(null, far, boss, mound(), 40));
        seq.add(new Step("00_before", far, boss, null, 2));
        seq.add(new Step(null, far, boss, blow(), 1));
        int prev = 0;
        // Each delay is the gap to the previous label, so with prev starting at 0 the delays run
        // 2, 2, 2, 2, 2, 3, 3, 4, 6, which spaces the shots by the tick counts in their names.
        for (int t : new int[]{2, 4, 6, 8, 10, 13, 16, 20, 26}) {
            seq.add(new Step(String.format("01_wither_t%02d", t), far, boss, null, t - prev));
            prev = t;
        }
        seq.add(new Step("01_wither_after", far, boss, null, 20));
        seq.add(new Step("01_wither_low", near, boss, null, 4));

        // --- second mound and blow, seen up close ---
        seq.add(new Step(null, null, null, sv -> sv.m_6021_(40.5, sv.m_20186_(), 8.5), 40));
        seq.add(new Step(null, near, boss, mound(), 40));
        seq.add(new Step(null, near, boss, blow(), 1));
        for (int t : new int[]{3, 6, 9, 12, 16}) {
            seq.add(new Step(String.format("02_close_t%02d", t), near, boss, null, 3));
        }

        // --- pool, then walking with white ash equipped ---
        seq.add(new Step(null, null, null, sv -> sv.m_6021_(80.5, sv.m_20186_(), 8.5), 40));
        Vec3 pcam = new Vec3(-5.0, 4.5, -6.0);
        Vec3 ptgt = new Vec3(3.0, -0.5, 0.0);
        // Steps reuse these fixed offsets instead of far and near because the pool lies on the
        // positive x side of the player.
        seq.add(new Step(null, pcam, ptgt, pool(), 40));
        seq.add(new Step("03_pool_before", pcam, ptgt, null, 2));
        seq.add(new Step(null, pcam, ptgt, whiteAsh(), 1));
        // Each round moves the player one block along x, waits 3 ticks, takes one shot, then a
        // second shot 4 ticks later.
        for (int i = 0; i < 6; i++) {
            seq.add(new Step(null, pcam, ptgt, step(), 3));
            seq.add(new Step(String.format("03_walk_%d_a", i), pcam, ptgt, null, 1));
            seq.add(new Step(String.format("03_walk_%d_b", i), pcam, ptgt, null, 4));
        }
        seq.add(new Step("03_after", pcam, ptgt, null, 20));
        return seq;
    }

    /** Raises an uneven hill under the player, equips the boots and sets health to 4. */
    private static Consumer<ServerPlayer> mound() {
        return sv -> {
            ServerLevel lvl = sv.m_284548_();
            // The hill is built relative to the block below the player, so y = 1 is level with the
            // player's feet.
            BlockPos o = sv.m_20183_().m_7495_();
            for (int x = -9; x <= 9; x++) {
                for (int z = -9; z <= 9; z++) {
                    double r = Math.sqrt(x * x + z * z);
                    // Height falls by 0.32 per block of distance with a sine ripple along x: at
                    // the centre h = round(2.2) = 2, while at x = 9, z = 0 it is round(2.2 - 2.88
                    // + 0.39) = 0, so the outer ring gets no column.
                    int h = (int) Math.round(2.2 - r * 0.32 + Math.sin(x * 0.9) * 0.4);
                    for (int y = 1; y <= h; y++) {
                        BlockState s = (y == h) ? Blocks.f_50440_.m_49966_()
                                : (y == 1 && (x + z) % 3 == 0 ? Blocks.f_50069_ : Blocks.f_50493_).m_49966_();
                        // Beyond radius 6, every block below the top is replaced by f_50069_,
                        // whatever the layer rule above chose.
                        if (r > 6 && y < h) s = Blocks.f_50069_.m_49966_();
                        lvl.m_7731_(o.m_7918_(x, y, z), s, 3);
                    }
                    // h can be negative at the corners, e.g. x = z = 9 gives round(-1.49) = -1, so
                    // top is clamped to 0 and decorations still sit just above ground.
                    int top = Math.max(0, h);
                    // Java's remainder keeps the sign, but a multiple of 5 still gives 0, so the
                    // pattern also covers negative coordinates; r > 1.5 keeps the centre clear.
                    if ((x * 7 + z * 13) % 5 == 0 && r > 1.5) {
                        lvl.m_7731_(o.m_7918_(x, top + 1, z),
                                ((x + z) % 2 == 0 ? Blocks.f_50112_ : Blocks.f_50034_).m_49966_(), 3);
                    }
                }
            }
            // The player is set 3 blocks above the base, on top of the hill's height at the
            // centre.
            sv.m_6021_(sv.m_20185_(), o.m_123342_() + 3, sv.m_20189_());
            sv.m_8061_(EquipmentSlot.FEET, new ItemStack((ItemLike) MyMod.DIVINE_BOOTS.get()));
            sv.m_21153_(4);
        };
    }

    /** Clears the invulnerability ticks and deals a heavy hit to the player. */
    private static Consumer<ServerPlayer> blow() {
        return sv -> {
            // The field is cleared first so the 200-point hit is applied even right after an
            // earlier hit.
            sv.f_19802_ = 0;
            sv.m_6469_(sv.m_269291_().m_269264_(), 200f);
        };
    }

    /** Removes the boots, lays a pool beside the player with a row of blocks at its edge, and switches off a game rule. */
    private static Consumer<ServerPlayer> pool() {
        return sv -> {
            ServerLevel lvl = sv.m_284548_();
            sv.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            BlockPos o = sv.m_20183_().m_7495_();
            // The pool covers x 2 to 9 and z -4 to 4 at foot level, with f_50069_ laid one block
            // below it.
            for (int x = 2; x <= 9; x++) {
                for (int z = -4; z <= 4; z++) {
                    lvl.m_7731_(o.m_7918_(x, 0, z), Blocks.f_49991_.m_49966_(), 3);
                    lvl.m_7731_(o.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // Every second z from -4 to 4 gets a two-block stack at x = 1, between the player and
            // the pool.
            for (int z = -4; z <= 4; z += 2) {
                lvl.m_7731_(o.m_7918_(1, 0, z), Blocks.f_50134_.m_49966_(), 3);
                lvl.m_7731_(o.m_7918_(1, 1, z), Blocks.f_50083_.m_49966_(), 3);
            }
            lvl.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, lvl.m_7654_());
        };
    }

    private static Consumer<ServerPlayer> whiteAsh() {
        return sv -> sv.m_8061_(EquipmentSlot.LEGS, new ItemStack((ItemLike) MyMod.WHITE_ASH.get()));
    }

    private static Consumer<ServerPlayer> step() {
        return sv -> sv.m_6021_(sv.m_20185_() + 1.0, sv.m_20186_(), sv.m_20189_());
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Starts at most once, and only from a TitleScreen, so returning to the title screen at
        // the end does not restart it.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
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
        // World creation is queued through m_6937_, not run inside the screen event; if anything
        // there throws, m_91395_ is called instead.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // An old preview world is deleted first, so every run starts from the same
                // settings and seed.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261123L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks count, and after stage 4 the handler does nothing more.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false; // keep the game from pausing when the window loses focus
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // 20 * 240 = 4800 ticks, which is 240 seconds at 20 ticks per second; in stages 0 to 2 the
        // run is abandoned through leave.
        if (++timeout > 20 * 240 && stage < 3) {
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Setup waits until there is a local player, an integrated server and no open
                // screen, so the world is fully entered.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, sv -> {
                    ServerLevel lvl = sv.m_284548_();
                    lvl.m_8615_(6000);
                    lvl.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, lvl.m_7654_());
                    // Moves the player to x 8.5, z 8.5 at its current height; the later 40-block
                    // moves are relative to this spot.
                    sv.m_8999_(lvl, 8.5, sv.m_20186_(), 8.5, 0, 0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The invisible stand is registered in the client world under the fixed CAMERA_ID,
                // so frame() can switch the view to it.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // The camera is re-aimed on every tick because the offsets follow the player, who
                // can be moved by the step actions.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                Step s = steps.get(index);
                // The shot is taken only after the step's delay has run down, so any effect
                // started by the action has had that many ticks to show.
                if (s.shot != null) capture(mc, s.shot);
                next(mc);
            }
            case 3 -> {
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
        }
    }

    private static void next(Minecraft mc) {
        // Once every step is done, leave() switches to stage 3, so stage 2 never reads past the
        // end of the list.
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step s = steps.get(index);
        if (s.server != null) onServer(mc, s.server);
        // A delay of 0 or less is raised to 1, so every step lasts at least one tick.
        wait = Math.max(1, s.delay);
    }

    /** Places the free camera at the step's offset from the player, aimed at the step's target offset. */
    private static void frame(Minecraft mc, Step s) {
        if (mc.f_91074_ == null) return;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // A step without a camera offset hands the view back to the player and clears f_92062_.
        if (s.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        mc.f_91066_.f_92062_ = true;
        Vec3 tgt = mc.f_91074_.m_20182_().m_82549_(s.target);
        Vec3 pos = mc.f_91074_.m_20182_().m_82549_(s.camera);
        Vec3 d = tgt.m_82546_(pos);
        // Yaw and pitch come from the direction to the target. For far (6.5, 6, -8.5) aimed at the
        // player, d = (-6.5, -6, 8.5), so yaw = atan2(6.5, 8.5) ≈ 37.4 degrees and pitch =
        // -atan2(-6, 10.7) ≈ 29.3 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_, yaw, pitch);
        // The f_19854_ to f_19792_ fields and the two angle fields get the same values just set,
        // so each pair holds the new pose.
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

    private static void capture(Minecraft mc, String name) {
        // The image is closed by try-with-resources; any failure to grab or write it is swallowed,
        // and the step still advances.
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
            // a failed screenshot is skipped
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        // The client player's UUID is looked up on the server thread; if no matching ServerPlayer
        // exists there, the action is dropped.
        UUID id = mc.f_91074_.m_20148_();
        // execute queues the action, so it runs on the server thread after this client tick
        // returns, not right away.
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null) action.accept(sp);
        });
    }

    private static void leave(Minecraft mc) {
        // Stage 3 waits 40 ticks before the world is deleted, and the view is restored to the
        // player first.
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // The saving screen is shown only when a client world is still loaded.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource src = mc.m_91392_();
        // Returns when m_78255_ reports no preview world; failures while deleting are ignored.
        if (!src.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = src.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
