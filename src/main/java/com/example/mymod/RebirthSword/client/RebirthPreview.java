/*
 * Runs an unattended screenshot session from client events, once per client session. When the
 * title screen first appears and FW_REBIRTH_PREVIEW names a directory, a queued task creates a
 * fresh world. onClientTick then moves through a state machine: stage 0 sets up the world on the
 * server, stage 1 places the camera stand, stage 2 plays the step list, and stage 3 saves and
 * deletes the world. In stage 2, next() runs each step's action and starts its tick countdown,
 * frame() places the camera on every tick, and capture() writes a PNG when the countdown ends.
 * Server changes go through onServer, and all state lives in static fields shared by these
 * handlers.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthCombat;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.networking.ModMessages;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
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

import org.slf4j.Logger;

/** Scripted preview run: when FW_REBIRTH_PREVIEW names an output directory, creates a throwaway
 *  world, stages targets around the player and saves screenshots from a fixed list of camera steps. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the output directory; an unset or blank value turns the whole run off.
     */
    private static final String ENV = "FW_REBIRTH_PREVIEW";
    /**
     * Any world with this name is deleted before the run and again after it.
     */
    private static final String WORLD = "zz_fw_rebirth_preview";
    /**
     * Fixed entity id under which the camera stand is added to the client level.
     */
    private static final int CAMERA_ID = -434391;

    private RebirthPreview() {
    }

    /**
     * shot is the PNG name, or null for no capture. camera is an offset from the player, or null
     * for first person. action runs when the step starts, and delay is the ticks until the capture
     * and the next step.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable String action, int delay) {
    }

    /**
     * Stays null until a run starts; onClientTick does nothing while it is null.
     */
    private static Path out;
    private static boolean started;
    /**
     * Stages 0 to 3 are active; stage 4 means finished, and onClientTick ignores it.
     */
    private static int stage;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first call to next() moves to step 0.
     */
    private static int index = -1;
    /**
     * One countdown shared by stages 1, 2 and 3; next() and leave() reload it.
     */
    private static int wait;
    /**
     * Counts end-phase ticks from the moment out is set, so the time spent creating the world also
     * counts.
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * The last camera offset that frame() saw; frame() compares against it to detect a camera
     * move.
     */
    private static Vec3 lastCamera;

    /**
     * An unset or blank FW_REBIRTH_PREVIEW_ONLY enables every part. Otherwise it is a substring
     * test, so "hud,cast" enables hud and cast but not combo or mirror.
     */
    private static boolean part(String name) {
        String only = System.getenv("FW_REBIRTH_PREVIEW_ONLY");
        return only == null || only.isBlank() || only.contains(name);
    }

    /**
     * Builds the ordered step list. The base rest shots are always included, and each later block
     * is added only when part() accepts its name.
     */
    private static List<Step> steps() {
        List<Step> steps = new ArrayList<>();
        Vec3 side = new Vec3(3.0, 1.5, 1.0);
        Vec3 front = new Vec3(0.5, 1.6, 3.4);
        Vec3 top = new Vec3(9.0, 11.0, -9.0);
        Vec3 combo = new Vec3(2.2, 1.3, 1.5);
        Vec3 behind = new Vec3(-1.2, 1.9, -3.2);

        // ---- Base stage: rest poses seen from around the player ----
        steps.add(new Step(null, side, "grief0", 20));
        // The step before this one sets grief to 0 with no capture and waits 20 ticks. Each rest
        // shot is then taken delay ticks after its camera is placed.
        steps.add(new Step("rest_side", side, null, 4));
        steps.add(new Step("rest_left", new Vec3(-2.8, 1.4, 1.4), null, 3));
        steps.add(new Step("rest_hip", new Vec3(1.9, 1.0, 0.5), null, 3));
        steps.add(new Step("rest_hip_back", new Vec3(1.6, 1.2, -1.6), null, 3));
        steps.add(new Step("rest_front", front, null, 3));
        steps.add(new Step("rest_back", behind, null, 3));
        steps.add(new Step("rest_fp", null, null, 4));

        // Each strike is one press step. Its capture delays are the gaps between listed ticks, so
        // the running sum lands on each listed tick.
        if (part("combo")) {
            // ---- The four strikes in third person: one press each, captured at the listed ticks
            //      after the press ----
            int[][] bursts = {
                    {1, 2, 4},
                    {1, 2, 3},
                    {1, 2, 3, 4, 5, 6, 8},
                    {2, 4, 5, 6, 7, 8, 10, 13, 16, 18}};
            // For style 0, bursts {1, 2, 4} give delays 1, 1 and 2. Styles 2 and 3 are shot from
            // the front camera; styles 0 and 1 use the combo camera.
            for (int style = 0; style < 4; style++) {
                steps.add(new Step(null, combo, "press", 1));
                int at = 0;
                for (int local : bursts[style]) {
                    steps.add(new Step("s" + (style + 1) + "_t" + local,
                            style >= 2 ? front : combo, null, local - at));
                    at = local;
                }
                // The gap before the next press is 2 ticks after the last strike and 4 after the
                // others. The max(1, ...) never changes the result.
                steps.add(new Step(null, combo, null, Math.max(1, style == 3 ? 2 : 4)));
            }

            // ---- The four strikes in first person: three frames from each strike's hit delay ----
            steps.add(new Step(null, null, null, 20));
            // Per-style tick spans in which the first-person frames for each strike fall.
            int[] windows = {5, 5, 9, 16};
            for (int style = 0; style < 4; style++) {
                steps.add(new Step(null, null, "press", 1));
                // Waits until one tick before the strike's hit delay. Then three one-tick steps
                // capture frames a, b and c.
                steps.add(new Step(null, null, null, Math.max(1,
                        RebirthRules.HIT_DELAY[style] - 1)));
                steps.add(new Step("fp_s" + (style + 1) + "_a", null, null, 1));
                steps.add(new Step("fp_s" + (style + 1) + "_b", null, null, 1));
                steps.add(new Step("fp_s" + (style + 1) + "_c", null, null, 1));
                // Waits out the rest of the window. max(1, ...) keeps this at least one tick when
                // the hit delay plus three frames already exceeds the window.
                steps.add(new Step(null, null, null, Math.max(1,
                        windows[style] - 3 - RebirthRules.HIT_DELAY[style])));
            }
            steps.add(new Step("fp_after", null, null, 6));
            steps.add(new Step(null, side, null, 20));
        }

        // ---- HUD stage: grief levels on the gauge, then marks on the nearby targets ----
        if (part("hud")) {
            // Grief is set, and 30 ticks pass before the gauge shot at level 3.
            steps.add(new Step(null, null, "grief3", 30));
            steps.add(new Step("hud_3", null, null, 1));
            steps.add(new Step(null, null, "grief4", 2));
            // Captured 2 ticks after grief changes from 3 to 4, while the change is still showing.
            // hud_4 is then taken 20 ticks later.
            steps.add(new Step("hud_gain", null, null, 2));
            steps.add(new Step("hud_4", null, null, 20));
            steps.add(new Step(null, null, "grief9", 30));
            steps.add(new Step("hud_9", null, null, 2));
            // Marks are applied, and their shots follow from first person, a distant side camera
            // and a close camera.
            steps.add(new Step(null, null, "marks", 6));
            steps.add(new Step("marks_fp", null, null, 2));
            steps.add(new Step("marks_side", new Vec3(-6.5, 4.0, 9.0), null, 3));
            steps.add(new Step("marks_close", new Vec3(1.2, 1.7, 2.2), null, 3));
        }

        // ---- Cast stage: a third-person pass from fixed cameras, then a first-person pass ----
        if (part("cast")) {
            // Grief and marks are set up again before the cast, so this block does not depend on
            // the hud block having run.
            steps.add(new Step(null, new Vec3(-6.5, 4.0, 9.0), "grief9", 6));
            steps.add(new Step(null, new Vec3(-6.5, 4.0, 9.0), "marks", 4));
            steps.add(new Step(null, side, "cast", 1));
            int[] castCaptures = {3, 5, 7, 9, 12, 17, 18, 20, 27, 28, 37, 38, 46, 50, 55,
                    58, 59, 60, 62, 65, 69, 74};
            int castNow = 0;
            for (int local : castCaptures) {
                // Each capture tick picks its own camera. For example, tick 17 uses the distant
                // (-6.5, 4, 9) view with a delay of 17 - 12 = 5, and tick 28 uses the top view.
                Vec3 view = switch (local) {
                    case 17, 27, 37, 59, 62, 69 -> new Vec3(-6.5, 4.0, 9.0);
                    case 28, 50 -> top;
                    case 60, 65 -> front;
                    default -> side;
                };
                steps.add(new Step("cast_" + local, view, null, local - castNow));
                castNow = local;
            }
            // 30 ticks let the cast finish before the first-person pass starts.
            steps.add(new Step(null, side, null, 30));

            steps.add(new Step(null, null, "grief9", 6));
            steps.add(new Step(null, null, "marks", 4));
            steps.add(new Step(null, null, "cast", 1));
            // Same delay scheme as the third-person pass, with every capture in first person.
            int[] firstPerson = {4, 6, 8, 10, 14, 17, 18, 27, 37, 50, 56, 58, 59, 60, 62, 66, 70, 74};
            int firstNow = 0;
            for (int local : firstPerson) {
                steps.add(new Step("cast_fp_" + local, null, null, local - firstNow));
                firstNow = local;
            }
            steps.add(new Step(null, side, null, 30));
        }

        // ---- Mirror stage: the off-hand shield at rest and raised, then a parry in third and
        //      first person ----
        if (part("mirror")) {
            // Equips the shield, then waits 10 ticks before the rest shots.
            steps.add(new Step(null, side, "mirror", 10));
            steps.add(new Step("mirror_rest", side, null, 3));
            steps.add(new Step("mirror_rest_front", front, null, 3));
            // Raise: capture points across the raise.
            steps.add(new Step(null, front, "raise", 3));
            steps.add(new Step("mirror_raise_3", null, null, 1));
            steps.add(new Step("mirror_raise_7", null, null, 4));
            steps.add(new Step("mirror_raised_front", front, null, 6));
            steps.add(new Step("mirror_raised_side", side, null, 3));
            // Parry from third person, then again from first person.
            steps.add(new Step(null, front, "parry", 1));
            // Captured 2 ticks after the parry, from the front camera.
            steps.add(new Step("parry_2", front, null, 2));
            steps.add(new Step("parry_5", new Vec3(-6.5, 4.0, 9.0), null, 3));
            steps.add(new Step(null, null, "parry", 1));
            steps.add(new Step("parry_fp", null, null, 2));
            // Releases the held use key from "raise" and leaves 10 ticks before the list ends.
            steps.add(new Step(null, null, "lower", 10));
        }
        // The list is built once per run; its length is the bound that next() checks.
        return steps;
    }

    /**
     * Places a mob on a circle around the player. Zero degrees points along +z, and the angle
     * turns toward +x. For example, range 3 at -38 degrees gives x ≈ 3·sin(-38°) ≈ -1.85 and z ≈
     * 3·cos(-38°) ≈ 2.36.
     */
    private static void target(ServerPlayer player, EntityType<? extends Mob> type,
            double range, double degrees) {
        ServerLevel level = player.m_284548_();
        Mob mob = type.m_20615_(level);
        // When no mob is produced, the target is skipped and nothing is spawned.
        if (mob == null) {
            return;
        }
        double angle = Math.toRadians(degrees);
        Vec3 spot = player.m_20182_().m_82520_(Math.sin(angle) * range, 0.0, Math.cos(angle) * range);
        // The y offset is 0, so the mob stands at the player's height and is given a yaw of 180.
        mob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 180.0f, 0.0f);
        mob.m_21557_(true);
        mob.m_21530_();
        mob.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        mob.m_21153_(2000.0f);
        level.m_7967_(mob);
    }

    /**
     * Runs only on the first title screen shown after launch, and only when the env variable is
     * set.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before the task is queued so that later title screens cannot start a second run.
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft minecraft = Minecraft.m_91087_();
        // Create the preview world from a queued client task.
        minecraft.m_6937_(() -> {
            // Runs on the client thread. The output folder is created, and any old world is
            // removed first so nothing left over from an earlier run remains.
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed 20261021 produces the same terrain on every run.
                minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261021L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // The failure is only logged. out stays set, so the tick handler keeps waiting in
                // stage 0 until the timeout fires.
                LOGGER.error("Rebirth preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase does work, and only while a run is active.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Keep the pause menu out of the captures.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // 9600 ticks is 8 minutes at 20 ticks per second. Stage 3 is excluded so the timeout
        // cannot cut into leave()'s save wait.
        if (++timeout > 9600 && stage < 3) {
            LOGGER.error("Rebirth preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }
        switch (stage) {
            // The world must exist on both sides and no screen may be open before setup starts.
            case 0 -> {
                // Wait until the world is loaded and no screen is open.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                        || minecraft.f_91080_ != null) {
                    return;
                }
                // Stage the world: time of day, game rules, difficulty, player kit and targets.
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    // Time is 18000 when FW_REBIRTH_PREVIEW_NIGHT is set to any value, and 6000
                    // otherwise.
                    level.m_8615_(System.getenv("FW_REBIRTH_PREVIEW_NIGHT") != null ? 18000L : 6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // The player is moved to x and z 8.5 at their current height, with both angles
                    // set to zero.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0f, 0.0f);
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.REBIRTH_SWORD.get()));
                    player.m_150109_().f_35977_ = 0;
                    // Duration is 20 × 60 × 15 = 18000 ticks at amplifier 4, with both visibility
                    // flags false.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 60 * 15, 4,
                            false, false));
                    // Targets placed around the player by distance and angle.
                    target(player, EntityType.f_20458_, 3.0, -38.0);
                    target(player, EntityType.f_20458_, 3.4, 42.0);
                    target(player, EntityType.f_20458_, 6.5, -62.0);
                    target(player, EntityType.f_20458_, 7.0, 68.0);
                    target(player, EntityType.f_20458_, 9.0, 12.0);
                    // The last target uses a different type. At 5 blocks and -110 degrees it lands
                    // near x ≈ -4.70, z ≈ -1.71.
                    target(player, EntityType.f_20557_, 5.0, -110.0);
                });
                // The server work is only queued here; the 60-tick wait in stage 1 gives it time
                // to apply.
                stage = 1;
                wait = 60;
            }
            // After the countdown ends, the hidden, gravity-free stand is added to the client
            // level under CAMERA_ID.
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // A hidden, gravity-free armor stand serves as the free camera entity.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Starts step 0, running its action and setting wait from its delay.
                next(minecraft);
            }
            // frame() runs on every tick. When the view switches or the camera offset changes,
            // wait is raised to at least 2, which gives at least one more tick before the capture.
            case 2 -> {
                if (index < steps.size() && frame(minecraft, steps.get(index))) {
                    wait = Math.max(wait, 2);
                }
                if (--wait > 0) {
                    return;
                }
                // The countdown has ended, so the current step's shot is taken before moving on.
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(minecraft, step.shot);
                }
                next(minecraft);
            }
            // Waits the 40 ticks set by leave() before deleting the world. Setting stage 4 stops
            // all later ticks.
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Rebirth preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Advances to the next step, starts its action, and reloads wait. Past the end of the list, it
     * calls leave().
     */
    private static void next(Minecraft minecraft) {
        index++;
        if (index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step step = steps.get(index);
        String action = step.action;
        if (action != null) {
            LOGGER.info("Rebirth preview {}", action);
            if (action.startsWith("grief")) {
                // The digits after "grief" become the value, so "grief9" gives 9 and "grief0"
                // gives 0.
                int value = Integer.parseInt(action.substring(5));
                onServer(minecraft, player -> {
                    // Runs on the server thread. The two calls after it push the changed stack to
                    // the client.
                    RebirthSword.setGrief(player.m_21205_(), value);
                    // Push the changed stack to the client.
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_38946_();
                });
            } else {
                switch (action) {
                    // "press" and "cast" go through RebirthInput on the client instead of the
                    // server.
                    case "press" -> RebirthInput.previewPress();
                    case "cast" -> RebirthInput.previewCast();
                    case "marks" -> onServer(minecraft, player -> {
                        // Rising mark counts (capped at 9) on every living entity nearby.
                        int stacks = 1;
                        // Covers living entities within a box grown by 12 around the player,
                        // excluding the player.
                        for (LivingEntity target : player.m_284548_().m_6443_(
                                LivingEntity.class, player.m_20191_().m_82400_(12.0),
                                entity -> entity != player)) {
                            // Counts go 1, 3, 5, 7, 9 and then stay at 9, in the order the query
                            // returns the entities.
                            RebirthCombat.addMarks(target, Math.min(9, stacks));
                            stacks += 2;
                        }
                    });
                    case "mirror" -> onServer(minecraft, player -> {
                        player.m_21008_(InteractionHand.OFF_HAND,
                                new ItemStack(MyMod.MIRROR_SHIELD.get()));
                        player.f_36095_.m_38946_();
                    });
                    // The use key stays held until a "lower" step releases it; the off-hand call
                    // is made only when both client objects exist.
                    case "raise" -> {
                        minecraft.f_91066_.f_92095_.m_7249_(true);
                        if (minecraft.f_91072_ != null && minecraft.f_91074_ != null) {
                            minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.OFF_HAND);
                        }
                    }
                    case "lower" -> {
                        minecraft.f_91066_.f_92095_.m_7249_(false);
                    }
                    // Finds the nearest living entity within 8 blocks and hands it to
                    // RebirthCombat.parried. The result may be null.
                    case "parry" -> onServer(minecraft, player -> {
                        LivingEntity nearest = player.m_284548_().m_45963_(
                                LivingEntity.class, TargetingConditions.m_148353_(), player,
                                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                                player.m_20191_().m_82400_(8.0));
                        RebirthCombat.parried(player, nearest);
                        // With no target, the effect point is 2 blocks out from the player;
                        // otherwise it is at half the target's height.
                        Vec3 strike = nearest == null
                                ? player.m_146892_().m_82549_(player.m_20154_().m_82490_(2.0))
                                : nearest.m_20182_().m_82520_(0.0, nearest.m_20206_() * 0.5, 0.0);
                        // The Visual packet carries the target id, or -1 when there is no target.
                        // It is sent around the player's position with a 48.0 radius.
                        ModMessages.sendToAllAround(new RebirthPackets.Visual(7,
                                player.m_19879_(), 0, player.m_284548_().m_46467_(),
                                strike.f_82479_, strike.f_82480_, strike.f_82481_, player.m_146908_(), 0,
                                nearest == null ? -1 : nearest.m_19879_(), new int[0], 0L),
                                player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(),
                                player.m_20189_(), 48.0);
                    });
                    default -> {
                    }
                }
            }
        }
        // A step with a delay of 0 still takes one tick.
        wait = Math.max(1, step.delay);
    }

    /** Places the camera entity; returns true on the frame it becomes the view. */
    private static boolean frame(Minecraft minecraft, Step step) {
        // Without a client player there is no camera to place, so it reports no change.
        if (minecraft.f_91074_ == null) {
            return false;
        }
        // Hold the player at a fixed facing so every capture sees the same pose.
        minecraft.f_91074_.m_146922_(0.0f);
        // These writes hold the player's facing fixed on every tick, so that every capture sees
        // the same pose.
        minecraft.f_91074_.m_146926_(10.0f);
        minecraft.f_91074_.f_19859_ = 0.0f;
        minecraft.f_91074_.f_19860_ = 10.0f;
        minecraft.f_91074_.m_5616_(0.0f);
        minecraft.f_91074_.f_20883_ = 0.0f;
        minecraft.f_91074_.f_20884_ = 0.0f;
        // With no camera offset, the HUD flag is cleared, first person is set, and the view
        // returns to the player. Returning true there adds the settle tick.
        if (step.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
                return true;
            }
            return false;
        }
        // Set to true for every third-person step and cleared again by the first-person branch and
        // by leave().
        minecraft.f_91066_.f_92062_ = true;
        // Close cameras aim at the player's body, distant ones at a point ahead of the player.
        Vec3 aim = minecraft.f_91074_.m_20182_().m_82549_(step.camera.m_82553_() < 5.0
                ? new Vec3(0.0, 1.0, 0.5) : new Vec3(0.0, 0.8, 3.0));
        // The camera offset is relative to the player's current position, not to a fixed world
        // point.
        Vec3 pos = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 d = aim.m_82546_(pos);
        // For the side offset (3, 1.5, 1), with length 3.5 so the close aim (0, 1, 0.5) applies, d
        // = (-3, -0.5, -0.5). That gives yaw ≈ atan2(3, -0.5) ≈ 99.5° and pitch ≈ +9.3°, aimed
        // slightly down.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // pos.y is lowered by camera.m_20192_() before placement.
        camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_, yaw, pitch);
        // Copies the values just set into the stand's other position and rotation fields, so all
        // of them match the new placement.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The first frame after switching to the stand reports a change, even before lastCamera is
        // updated.
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
            return true;
        }
        // Offsets are compared by value, so consecutive steps that share the same Vec3 constant do
        // not count as a move.
        boolean moved = !step.camera.equals(lastCamera);
        lastCamera = step.camera;
        return moved;
    }

    private static void capture(Minecraft minecraft, String name) {
        // The image is closed by try-with-resources. A failed capture is logged, and the run
        // continues.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Rebirth preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Rebirth preview capture failed: {}", name, e);
        }
    }

    /**
     * Hands an action to the integrated server thread, looking the player up by UUID there. It is
     * dropped when there is no server, no client player, or no matching server player.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return;
        }
        // The UUID is read on the client before the task runs, because the task runs later on
        // another thread.
        UUID id = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Ends the run: stage 3 with a 40-tick wait, the view back on the player, and the HUD flag
     * cleared.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        // Calls m_7462_ on the level and shows the saving screen only when a client level exists.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Deletes the preview world. It returns early when m_78255_ is false for WORLD, and a failure
     * only logs a warning.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        // The storage access is closed by try-with-resources, even when the delete fails.
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Rebirth preview could not delete {}", WORLD, e);
        }
    }
}
