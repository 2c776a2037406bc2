/*
 * Runs a scripted, one-time client-side sequence: it builds a throwaway world from the title
 * screen, equips the player with the four king armour pieces, spawns cows, walks the player
 * forward and writes screenshots taken from set camera offsets. The work is driven by onClientTick
 * as a state machine over the shared static fields stage, wait, index, walking and timeout.
 * Server-side actions are queued through onServer and run on the integrated server thread against
 * the player found by UUID. The world is deleted before it is created and again at the end.
 */
package com.example.mymod.kingarmor.client;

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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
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

/**
 * Scripted client-side preview for the king armour.
 *
 * <p>It creates a throwaway world, plants a herd of cows, moves the player across
 * them, places a camera around the player at several offsets and captures each
 * shot to PNG. It is off unless {@code FW_KINGS_PREVIEW} names an output directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingScorchPreview {

    /**
     * The preview is armed only when this environment variable holds a non-blank path, which
     * becomes the PNG output directory.
     */
    private static final String ENV = "FW_KINGS_PREVIEW";
    /**
     * The same save name is used for creation and for both deletions, so any earlier world of this
     * name is replaced on each run.
     */
    private static final String WORLD = "zz_fw_kings_preview";
    /**
     * Fixed entity id under which the client-only camera stand is added to the client level.
     */
    private static final int CAMERA_ID = -575759;

    /**
     * Stays null until the preview starts; while it is null the tick handler does nothing.
     */
    private static Path out;
    private static boolean started;
    /**
     * Stages: 0 waits for the world, 1 waits before placing the camera, 2 plays the steps, 3 waits
     * after leaving, 4 is finished and ignored.
     */
    private static int stage;
    /**
     * Countdown in client ticks, decremented before it is tested, so a value of 1 lets the stage
     * act on the very next tick.
     */
    private static int wait;
    /**
     * Counts every END tick while stages 0 to 2 run; past 4800 the run is abandoned through leave.
     */
    private static int timeout;
    /**
     * Starts at -1 so the first call to next selects step 0.
     */
    private static int index = -1;
    private static List<Step> steps;
    private static ArmorStand camera;
    /** Ticks left to move the player forward. */
    private static int walking;
    /** Distance moved forward per walking tick. */
    private static final double PACE = 0.215;

    /** One proof shot: place the eyes, aim at a point, settle, capture. */
    private record Step(@Nullable String shot, @Nullable Vec3 cam, @Nullable Vec3 at, @Nullable java.util.function.Consumer<ServerPlayer> sv, int delay) {}

    private KingScorchPreview() {}

    private static List<Step> steps() {
        Vec3 eyes = new Vec3(0, 0.5, 0); // look point: the player's body
        Vec3 front = new Vec3(1.8, 2.0, 4.2);   // in front, off to the side
        Vec3 back = new Vec3(2.4, 4.6, -3.2);  // behind and above, looking down the trail
        Vec3 closing = new Vec3(4.2, 1.6, 0.4);   // to the side, low
        Vec3 lowGrass = new Vec3(1.2, 0.7, 2.4);
        List<Step> list = new ArrayList<>();
        // -- spawn a herd, then a HUD shot -------------------------------------------
        list.add(new Step(null, front, eyes, herd(8), 30));
        // A null camera offset makes frame return to the player's own first-person view.
        list.add(new Step("01_hud_few", null, null, null, 4));
        // -- standing, front view ----------------------------------------------------
        list.add(new Step("02_standing_front", front, eyes, null, 2));
        // -- walking, filmed from several angles -------------------------------------
        list.add(new Step(null, back, new Vec3(0, 0, -2.5), walk(46), 20));
        // Walking is not tied to one step: the 46 ticks set above run down across the following
        // steps (20 + 1 + 14 + 12 ticks of waits), so the player is still moving for these shots
        // and stops near the third.
        list.add(new Step("03_walking_a", back, new Vec3(0, 0, -2.5), null, 1));
        list.add(new Step("03_walking_b", closing, new Vec3(0, 0.3, -1.5), null, 14));
        list.add(new Step("03_walking_c", lowGrass, new Vec3(0, 0.2, -1.2), null, 12));
        // Taken after movement has stopped, 3 and then 40 ticks later, with the same framing.
        list.add(new Step("04_trail_fresh", back, new Vec3(0, 0, -3.0), null, 3));
        list.add(new Step("04_trail_cooling", back, new Vec3(0, 0, -3.0), null, 40));
        // -- standing still, several shots over time ---------------------------------
        list.add(new Step("05_still_a", front, eyes, null, 12));
        list.add(new Step("05_still_b", front, eyes, null, 16));
        list.add(new Step("05_still_c", front, eyes, null, 20));
        list.add(new Step("05_still_close", lowGrass, new Vec3(0, 0.1, 0), null, 6));
        list.add(new Step("05_still_above", new Vec3(1.2, 3.4, 1.4), new Vec3(0, 0, 0), null, 6));
        list.add(new Step("05_still_fp", null, null, null, 4));
        // -- walk on, then look back at the trail ------------------------------------
        list.add(new Step(null, back, new Vec3(0, 0, -3.0), walk(20), 22));
        list.add(new Step("06_left_behind_a", back, new Vec3(0, 0, -3.5), null, 2));
        list.add(new Step("06_left_behind_b", back, new Vec3(0, 0, -3.5), null, 50));
        // -- night: the same shots in the dark ---------------------------------------
        list.add(new Step(null, front, eyes, p -> p.m_284548_().m_8615_(18000), 50));
        list.add(new Step("07_night_still", front, eyes, null, 2));
        list.add(new Step(null, back, new Vec3(0, 0, -2.5), walk(30), 32));
        list.add(new Step("07_night_trail", back, new Vec3(0, 0, -3.0), null, 2));
        // -- more cows, then HUD shots -----------------------------------------------
        list.add(new Step(null, null, null, herd(16), 40));
        list.add(new Step("08_hud_many", null, null, null, 2));
        list.add(new Step(null, null, null, herd(8), 40));
        list.add(new Step("09_hud_full", null, null, null, 2));
        return list;
    }

    /**
     * Only sets the shared walking counter; because it is run through onServer, the value is
     * written on the server thread and read by the client tick.
     */
    private static java.util.function.Consumer<ServerPlayer> walk(int ticks) {
        return p -> walking = ticks;
    }

    /**
     * Example: for i = 3 the bearing is 7.19999 radians plus up to 0.3 of random jitter, and the
     * distance is 5.0 + 3 * 1.4 = 9.2; distances cycle from 5.0 to 13.4 as i goes 0 to 6.
     */
    private static java.util.function.Consumer<ServerPlayer> herd(int count) {
        // Spread cows around the player at varied bearings and distances.
        return p -> {
            ServerLevel level = p.m_284548_();
            for (int i = 0; i < count; i++) {
                Cow cow = EntityType.f_20557_.m_20615_(level);
                // A cow that cannot be created is skipped, so fewer than count may appear.
                if (cow == null) continue;
                double ang = i * 2.39996 + level.f_46441_.m_188500_() * 0.3;
                double dist = 5.0 + (i % 7) * 1.4;
                cow.m_7678_(p.m_20185_() + Math.cos(ang) * dist, p.m_20186_(),
                        p.m_20189_() + Math.sin(ang) * dist, (float) (ang * 57.0), 0.0F);
                cow.m_21557_(true);
                cow.m_21530_();
                level.m_7967_(cow);
            }
        };
    }

    /** Starts the preview once, from the title screen. */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started is never reset, so returning to the title screen after a run does not start a
        // second one.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                // Creates the output directory first; any exception in this block is routed to
                // mc.m_91395_() instead of creating the world.
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261118L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) { mc.m_91395_(); }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Works once per tick at the END phase; stage 4 and any unarmed session are ignored here.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Any open screen would hold stage 0 back, so a PauseScreen is cleared to keep the script
        // moving.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The limit applies only before stage 3, so it cannot cut short the final wait and
        // deletion.
        if (++timeout > 4800 && stage < 3) { leave(mc); return; } // hard bail after a fixed number of ticks
        switch (stage) {
            case 0 -> { // in-world: set the time, game rules, position and armour
                // Waits until the client player and integrated server exist and no screen is
                // shown.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, p -> {
                    ServerLevel lvl = p.m_284548_();
                    lvl.m_8615_(6000L);
                    lvl.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, lvl.m_7654_());
                    lvl.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, lvl.m_7654_());
                    p.m_8999_(lvl, 8.5, p.m_20186_(), 8.5, 0, 0);
                    p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
                    p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                    p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                    p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
                });
                stage = 1;
                // Gives the server-side setup 60 ticks before the camera is placed.
                wait = 60;
            }
            case 1 -> { // plant the camera and enter the proof sequence
                if (--wait > 0) return;
                // The stand exists only in the client level and is never sent to the server.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Move the player forward along +Z while walking, before the camera
                // settles for the frame.
                if (walking > 0 && mc.f_91074_ != null) {
                    walking--;
                    mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_() + PACE);
                }
                // Framing runs on every tick, not only at capture, so the camera keeps its offset
                // while the player moves.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                Step step = steps.get(index);
                // Steps without a shot name exist only to run their action and wait.
                if (step.shot != null) capture(mc, step.shot);
                next(mc);
            }
            case 3 -> {
                // Waits out the 40 ticks set by leave before deleting the world.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
        }
    }

    /**
     * A delay of zero still waits one tick through the Math.max floor; running past the last step
     * hands over to leave.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) { leave(mc); return; }
        Step s = steps.get(index);
        if (s.sv != null) onServer(mc, s.sv);
        wait = Math.max(1, s.delay);
    }

    /** Aim at a point relative to the player, from a camera offset from the player. */
    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        // Reset the player's rotation every frame.
        mc.f_91074_.m_146922_(0);
        mc.f_91074_.m_146926_(20);
        mc.f_91074_.f_19859_ = 0;
        mc.f_91074_.f_19860_ = 20;
        mc.f_91074_.m_5616_(0);
        mc.f_91074_.f_20886_ = 0;
        mc.f_91074_.f_20883_ = 0;
        mc.f_91074_.f_20884_ = 0;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (step.cam == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }
        mc.f_91066_.f_92062_ = true;
        // Both points are offsets from the player's position. Example for the front framing: d =
        // (-1.8, -1.5, -4.2), so yaw = atan2(1.8, -4.2) ≈ 156.8 and pitch = -atan2(-1.5, 4.57) ≈
        // 18.2, positive because the target lies below the camera.
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.at);
        Vec3 pos = mc.f_91074_.m_20182_().m_82549_(step.cam);
        Vec3 d = eye.m_82546_(pos);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_, yaw, pitch);
        // The current position and angles are also copied into the stand's other position and
        // rotation fields, so all of them agree on each frame.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // Switches the view only when it is not already on the stand.
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
    }

    /**
     * Writes name.png into the output directory; any failure is ignored, so a missed shot does not
     * stop the sequence.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    private static void onServer(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        // Actions are dropped when there is no integrated server or client player.
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        // The server player is looked up by the client player's UUID when the task runs, and the
        // action is skipped if that player is absent.
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) action.accept(p);
        });
    }

    private static void leave(Minecraft mc) {
        // Moves to stage 3 with a 40-tick wait, returns the view to the player and turns f_92062_
        // off before the level is left.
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
     * Does nothing if no save of this name exists; errors during deletion are ignored.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource store = mc.m_91392_();
        if (!store.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = store.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
