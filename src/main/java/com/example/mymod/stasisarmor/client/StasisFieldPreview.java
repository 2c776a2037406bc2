package com.example.mymod.stasisarmor.client;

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
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
 * Visual-testing harness, gated behind FW_STASIS_PREVIEW=&lt;outDir&gt;. Builds a scratch
 * superflat world, equips the set, and walks the ward through every integrity tier,
 * blow, break, cocoon and regeneration stage, capturing a screenshot at each named step.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldPreview {

    /**
     * Read once, on the first title screen; when unset or blank the harness does nothing.
     */
    private static final String ENV = "FW_STASIS_PREVIEW";
    /** Disposable world name. */
    private static final String WORLD = "zz_fw_stasis_preview";
    /** Client-side entity id of the camera entity. */
    private static final int CAMERA_ID = -575_757;

    /**
     * Non-null only once a run has started; the tick handler does nothing until then.
     */
    private static Path out;
    /**
     * Stops the run from restarting when the title screen comes back after the world is left.
     */
    private static boolean started;

    /**
     * One step of the walk-through. Camera and target are offsets from the player's
     * position; a null camera means first person from the player.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
                        @Nullable Consumer<ServerPlayer> server, int delay) {}

    private static List<Step> steps;

    /**
     * Starts at -1 so the first next() lands on step 0.
     */
    private static int index = -1;
    private static int wait;
    /**
     * 0 waits for the world, 1 lets it settle, 2 walks the steps, 3 saves and deletes, 4 is
     * terminal and silences the tick handler.
     */
    private static int stage;
    /**
     * Counts every END tick of a run; 4800 ticks at 20 per second is the four-minute cap.
     */
    private static int timeout;
    private static ArmorStand camera;

    private StasisFieldPreview() {}

    private static List<Step> steps() {
        // Target is the ward's look-target, ~1.1 blocks up the player.
        final Vec3 TGT = new Vec3(0, 1.1, 0);
        // Camera offsets from the player's position.
        final Vec3 FRONT = new Vec3(1.6, 1.9, 3.4);
        final Vec3 SIDE  = new Vec3(3.4, 1.4, 0.6);
        final Vec3 ABOVE = new Vec3(2.0, 3.8, 2.4);
        final Vec3 CLOSE = new Vec3(0.9, 1.6, 2.0);

        List<Step> s = new ArrayList<>();
        s.add(new Step("01_whole_front",  FRONT, TGT, null, 40));
        s.add(new Step("02_whole_side",   SIDE,  TGT, null, 6));
        s.add(new Step("03_whole_above",  ABOVE, new Vec3(0, 0.4, 0), null, 6));
        s.add(new Step("04_whole_close",  CLOSE, TGT, null, 6));

        // Daylight shot, then back to night.
        s.add(new Step(null, FRONT, TGT, p -> p.m_284548_().m_8615_(6000L), 30));
        s.add(new Step("05_daylight", FRONT, TGT, null, 4));
        s.add(new Step(null, FRONT, TGT, p -> p.m_284548_().m_8615_(14000L), 30));

        // Walk the shield down through the damage tiers.
        s.add(new Step(null, FRONT, TGT, shield(0.58f), 26));
        s.add(new Step("06_cracking_58",  FRONT, TGT, null, 2));
        s.add(new Step(null, FRONT, TGT, shield(0.30f), 26));
        s.add(new Step("07_failing_30",   FRONT, TGT, null, 2));
        s.add(new Step(null, FRONT, TGT, shield(0.10f), 26));
        s.add(new Step("08_last_10",      FRONT, TGT, null, 2));
        // Just below the last tier.
        s.add(new Step(null, FRONT, TGT, shield(0.08f), 3));
        s.add(new Step("08b_facet_falls", FRONT, TGT, null, 4));

        // Refill the shield.
        s.add(new Step(null, FRONT, TGT, shield(0.90f), 26));
        // One hit, sampled across three frames.
        s.add(new Step(null, FRONT, TGT, blow(6.0f), 2));
        // A step captures its delay in ticks after it begins, so these land 3, 7 and 14 ticks
        // after the blow step starts.
        s.add(new Step("09_blow_a", FRONT, TGT, null, 1));
        s.add(new Step("09_blow_b", FRONT, TGT, null, 4));
        s.add(new Step("09_blow_c", FRONT, TGT, null, 7));

        // Near-empty shield, then a heavy hit to break it.
        s.add(new Step(null, FRONT, TGT, shield(0.04f), 30));
        s.add(new Step(null, FRONT, TGT, blow(12.0f), 1));
        // Same timing rule: 2, 5, 12, 22 and 36 ticks after the heavy blow starts.
        s.add(new Step("10_break_a", FRONT, TGT, null, 1));
        s.add(new Step("10_break_b", FRONT, TGT, null, 3));
        s.add(new Step("10_break_c", FRONT, TGT, null, 7));
        s.add(new Step("10_break_d", FRONT, TGT, null, 10));
        s.add(new Step("10_break_e", FRONT, TGT, null, 14));

        // Collapse after the break.
        s.add(new Step("11_collapse_cocoon", FRONT, TGT, null, 40));
        s.add(new Step("11b_collapse_above", ABOVE, new Vec3(0, 0.4, 0), null, 4));

        // Another hit on the spent ward, then shorten the broken timer to trigger the reform.
        s.add(new Step(null, FRONT, TGT, blow(6.0f), 3));
        s.add(new Step("12_cocoon_spent_a", FRONT, TGT, null, 1));
        s.add(new Step("12_cocoon_spent_b", FRONT, TGT, null, 9));
        s.add(new Step(null, FRONT, TGT,
                p -> p.getPersistentData().m_128405_("mymod:stasis_broken_timer", 2), 3));
        s.add(new Step("13_reform_a", FRONT, TGT, null, 2));
        s.add(new Step("13_reform_b", FRONT, TGT, null, 6));
        s.add(new Step("13_reform_c", FRONT, TGT, null, 8));
        s.add(new Step("13_reform_d", ABOVE, new Vec3(0, 0.4, 0), null, 6));
        s.add(new Step("13_reform_e", FRONT, TGT, null, 30));

        // Drop to a low charge with the out-of-combat timer nearly run out, then sample
        // the reshape.
        s.add(new Step(null, FRONT, TGT, p -> {
            CompoundTag d = p.getPersistentData();
            d.m_128350_("mymod:stasis_current", d.m_128457_("mymod:stasis_max") * 0.06f);
            // One tick left on the out-of-combat timer so regeneration starts at once.
            d.m_128405_("mymod:stasis_ooc_timer", 1);
        }, 30));
        s.add(new Step("14_reshape_a", FRONT, TGT, null, 2));
        s.add(new Step("14_reshape_b", FRONT, TGT, null, 20));

        // First person from the player itself.
        s.add(new Step("15_first_person", null, null, null, 6));
        return s;
    }

    private static java.util.function.Consumer<ServerPlayer> blow(float dmg) {
        return p -> {
            // The zombie is never added to the level; it only gives the damage an attacker placed
            // 5 blocks east of the player.
            net.minecraft.world.entity.monster.Zombie z =
                    new net.minecraft.world.entity.monster.Zombie(p.m_9236_());
            z.m_6034_(p.m_20185_() + 5, p.m_20186_(), p.m_20189_() + 0.8);
            // Clear post-hit invulnerability every strike so each one lands.
            p.f_19802_ = 0;
            p.m_6469_(p.m_269291_().m_269333_(z), dmg);
            // Re-arms the out-of-combat timer so the hit is not followed by regeneration.
            p.getPersistentData().m_128405_("mymod:stasis_ooc_timer", 2000);
            // Full health after every hit, so no number of blows ends the run by killing the
            // player.
            p.m_21153_(p.m_21233_());
        };
    }

    private static java.util.function.Consumer<ServerPlayer> shield(float frac) {
        return p -> {
            CompoundTag d = p.getPersistentData();
            // Clears any broken state so the set charge shows right away.
            d.m_128405_("mymod:stasis_broken_timer", 0);
            d.m_128350_("mymod:stasis_current", d.m_128457_("mymod:stasis_max") * frac);
            // Hold it at the set tier: no regeneration mid-showcase.
            d.m_128405_("mymod:stasis_ooc_timer", 2000);
            p.m_21153_(p.m_21233_());
        };
    }

    // ---------------------------------------------------------------- flow

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        if (started || !(e.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();

        Minecraft mc = Minecraft.m_91087_();
        // World creation runs as a queued client task, after this screen event returns. Any
        // failure closes the client, so a run never hangs on the title screen.
        mc.m_18707_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc); // always start from a clean slate
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                // A fixed seed keeps the world, and so the shots, the same from run to run.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261021L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception ex) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        // With pausing off and any pause screen closed, the integrated server keeps ticking when
        // the window loses focus.
        mc.f_91066_.f_92125_ = false;
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) mc.m_91152_(null);

        if (++timeout > 4800 && stage < 3) { leave(mc); return; } // hard failure net, 4 minutes

        switch (stage) {
            case 0: // world is up: night, no cycles or mob spawns, set equipped
                // A screen still open here means the world is not fully loaded yet.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(14_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0f, 0f);
                    p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
                    p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STASIS_CHESTPLATE.get()));
                    p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STASIS_LEGGINGSS.get()));
                    p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STASIS_BOOTS.get()));
                    // Regeneration V for 12000 ticks, with visible false so no effect particles
                    // appear in the shots.
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 12000, 4, false, false));
                });
                stage = 1;
                wait = 60; // let the new world and the server settle
                break;

            case 1: // world is live: build the camera and start the walk-through
                if (--wait > 0) return;
                // The camera entity lives only on the client; no server ever sees it.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_20242_(true);
                camera.m_6842_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
                break;

            case 2: // walk-through: pose, then capture when the dwell elapses
                // The pose is reapplied every tick, so anything that moves the player or camera is
                // undone before the capture.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                Step done = steps.get(index);
                if (done.shot != null) capture(mc, done.shot);
                next(mc);
                break;

            case 3: // finishing: let the level save, then drop the world
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
                break;
        }
    }

    /** Advances to the next step, running its server-side tweak and dwell. */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) { leave(mc); return; }
        Step s = steps.get(index);
        if (s.server != null) onServer(mc, s.server);
        // Every step holds at least one tick, which gives a queued server tweak time to apply
        // before the next capture.
        wait = Math.max(1, s.delay);
    }

    /**
     * Per-frame pose: pins the player's rotation and places the camera entity so it
     * looks from the step's camera offset at its target.
     */
    private static void frame(Minecraft mc, Step s) {
        LocalPlayer viewer = mc.f_91074_;
        if (viewer == null) return;

        // Pin the player's look, head and body so every shot sees the same pose.
        viewer.m_146922_(0f);
        viewer.m_146926_(40f);
        viewer.f_19859_ = 0f;
        viewer.f_19860_ = 40f;
        viewer.m_5616_(0f);
        viewer.f_20886_ = 0f;
        viewer.f_20883_ = 0f;
        viewer.f_20884_ = 0f;

        // First person on a camera entity renders from that entity's eyes, which is what lets a
        // free camera work here.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // Null camera → first person on the player itself.
        if (s.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != viewer) mc.m_91118_(viewer);
            return;
        }
        mc.f_91066_.f_92062_ = true;

        Vec3 origin = viewer.m_20182_();
        Vec3 tgt = origin.m_82549_(s.target);
        Vec3 eye = origin.m_82549_(s.camera);
        Vec3 d = tgt.m_82546_(eye);
        // Minecraft yaw is 0 toward +Z and rises toward -X. For FRONT, d is (-1.6, -0.8, -3.4), so
        // yaw is about 154.8 and pitch about 12.0, looking slightly down.
        float yaw   = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // The entity position is its feet, so subtracting the eye height puts the eyes exactly at
        // the offset.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Setting the previous position and rotation equal to the current ones stops frame
        // interpolation from sliding between camera spots.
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

    private static void capture(Minecraft mc, String base) {
        // try-with-resources frees the native image even when saving throws.
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(base + ".png"));
        } catch (Exception ex) { /* a failed shot is skipped */ }
    }

    /**
     * If there is no server or player, the tweak is silently dropped. Otherwise it runs on the
     * server thread and finds the player by UUID, and is skipped if that player is gone.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> fn) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) fn.accept(p);
        });
    }

    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40; // ~2s before the world is deleted
        // The view goes back to the player before the level is torn down.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            // Disconnecting saves the world; case 3 then waits 40 ticks before deleting it.
            mc.f_91073_.m_7462_();
            mc.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
                    net.minecraft.network.chat.Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource src = mc.m_91392_();
        // Missing worlds are skipped, and delete errors are ignored so cleanup never stops
        // shutdown.
        if (!src.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = src.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
