/*
 * Runs a scripted, client-side preview. When the FW_RIFT_PREVIEW environment variable names a
 * directory, the first title screen starts a fresh single-player world, and a tick-driven state
 * machine plays back a list of Steps. The steps dress the held CustomSword, press or release keys,
 * move an invisible armor-stand camera and save screenshots into that directory. All progress
 * lives in static fields: stage goes from 0 (set up the world through the integrated server) to 1
 * (wait, then build the camera), 2 (walk the steps), 3 (wait while saving, then delete the world)
 * and 4 (finished). steps() picks one of four sequences from other environment variables, and
 * next() and frame() together decide when each step's action fires and when its shot is taken.
 */
package com.example.mymod.sword.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.CelestialRiftInputHandler;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.sword.CustomSword;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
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
 * Forge registers both static handlers below for the client side only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable holding the output directory; leaving it unset or blank keeps the
     * preview off entirely.
     */
    private static final String ENV = "FW_RIFT_PREVIEW";
    /**
     * Save name of the throwaway world; any copy left from an earlier run is removed before
     * creation and again when the preview ends.
     */
    private static final String WORLD = "zz_fw_rift_preview";
    /**
     * Entity id under which the camera armor stand is added to the client level.
     */
    private static final int CAMERA_ID = -434377;
    /**
     * The index here is Step.family and is the decimal value FW_RIFT_PREVIEW_FAMILY is matched
     * against; the name becomes the last path segment of each slot option in dress and part of
     * most shot prefixes.
     */
    private static final String[] FAMILIES = {
        "clear_boundary", "riven_silk", "prismatic_fault",
        "astral_vein", "heavenly_disjunction", "abyssal_descent"
    };
    /**
     * Each slot yields one Results entry in dress, after the fixed form entry, so every dressed
     * sword carries five results.
     */
    private static final String[] SLOTS = {
        "rift_style", "boundary_instrument", "void_echo", "sever_space"};

    /**
     * shot is the PNG base name captured when the step ends (null for none); camera is an offset
     * from the player, or null for first person; action is dress, attack, hold or release and runs
     * when the step starts; delay is the number of ticks until the shot and the move to the next
     * step.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
        @Nullable String action, int delay, int family) {}

    // Camera offsets are relative to the player's position.
    private static final Vec3 CUT_CLOSE = new Vec3(-0.4, 1.7, 1.4);
    // Aim point at the first target, spawned 4 m out at -20 degrees.
    private static final Vec3 NEAREST = new Vec3(Math.sin(Math.toRadians(-20)) * 4.0,
        1.1, Math.cos(Math.toRadians(-20)) * 4.0);

    /**
     * Builds the step list fresh from environment variables: FW_RIFT_PREVIEW_SCAB wins over
     * FW_RIFT_PREVIEW_FP, which wins over FW_RIFT_PREVIEW_ATTUNE, and with none of them set the
     * staged-camera sequence at the end is used. FW_RIFT_PREVIEW_FAMILY, trimmed, keeps only the
     * family whose index it spells: "2" keeps prismatic_fault alone, blank keeps all, and a value
     * matching no index leaves the family sequences empty, so the first next() call goes straight
     * to leave.
     */
    private static List<Step> steps() {
        // frame aims offsets shorter than 5 blocks at a point by the player and longer ones at a
        // point 3.5 ahead, so close (about 3.65) and mid (about 3.76) look at the player while
        // wide, side, high and back (about 5.27) look ahead.
        Vec3 close = new Vec3(3.0, 1.7, 1.2);
        Vec3 wide = new Vec3(5.5, 2.0, 2.5);
        Vec3 side = new Vec3(-2.5, 2.4, 6.5);
        Vec3 high = new Vec3(7.0, 9.0, -7.0);
        Vec3 mid = new Vec3(2.6, 1.6, 2.2);
        Vec3 back = new Vec3(-1.5, 2.3, -4.5);
        List<Step> list = new ArrayList<>();

        // Scabbard turntable: shots from each side and from above.
        if (System.getenv("FW_RIFT_PREVIEW_SCAB") != null) {
            // Every scabbard step keeps family 0, so only clear_boundary is dressed; the camera
            // stays on the last offset through release and the closing 40-tick pause.
            list.add(new Step(null, new Vec3(-2.6, 1.0, 0.2), "dress", 12, 0));
            list.add(new Step(null, new Vec3(-2.6, 1.0, 0.2), "hold", 1, 0));
            list.add(new Step("scab_east", new Vec3(2.4, 1.0, 0.0), null, 10, 0));
            list.add(new Step("scab_west", new Vec3(-2.4, 1.0, 0.0), null, 4, 0));
            list.add(new Step("scab_back", new Vec3(0.0, 1.2, -2.6), null, 4, 0));
            list.add(new Step("scab_top", new Vec3(0.3, 3.2, 0.1), null, 4, 0));
            list.add(new Step("scab_front", new Vec3(0.0, 1.1, 2.6), null, 4, 0));
            list.add(new Step(null, new Vec3(0.0, 1.1, 2.6), "release", 1, 0));
            list.add(new Step(null, new Vec3(0.0, 1.1, 2.6), null, 40, 0));
            return list;
        }

        // First-person sequence for each selected family.
        String onlyFamily = System.getenv("FW_RIFT_PREVIEW_FAMILY");
        // Shot times add up from each step's delay: once the step after hold begins, s06 is
        // captured 6 ticks later and s12 a further 6 ticks after that, as long as frame adds no
        // settling tick.
        if (System.getenv("FW_RIFT_PREVIEW_FP") != null) {
            for (int f = 0; f < FAMILIES.length; f++) {
                if (onlyFamily != null && !onlyFamily.isBlank()
                    && !onlyFamily.trim().equals(Integer.toString(f))) {
                    continue;
                }
                // Names here carry only the family index, such as f3_s06, while the other
                // sequences also include the family name.
                String prefix = "f" + f + "_";
                list.add(new Step(null, null, "dress", 12, f));
                list.add(new Step(null, null, "hold", 1, f));
                list.add(new Step(prefix + "s06", null, null, 6, f));
                list.add(new Step(prefix + "s12", null, null, 6, f));
                list.add(new Step(prefix + "s17", null, null, 5, f));
                list.add(new Step(null, null, "release", 1, f));
                list.add(new Step(prefix + "d1", null, null, 1, f));
                list.add(new Step(prefix + "d2", null, null, 1, f));
                list.add(new Step(prefix + "d3", null, null, 1, f));
                list.add(new Step(prefix + "d6", null, null, 3, f));
                list.add(new Step(prefix + "z12", null, null, 6, f));
                list.add(new Step(prefix + "h20", null, null, 8, f));
                list.add(new Step(prefix + "h25", null, null, 5, f));
                list.add(new Step(prefix + "h29", null, null, 4, f));
                list.add(new Step(prefix + "r31", null, null, 2, f));
                list.add(new Step(prefix + "r34", null, null, 3, f));
                list.add(new Step(prefix + "r40", null, null, 6, f));
                // A 25-tick pause with no shot separates this family's hold shots from its attack
                // set or from the next family.
                list.add(new Step(null, null, null, 25, f));
                // The attack sequence runs for family 0 only, unless a family is chosen.
                if (f != 0 && onlyFamily == null) {
                    continue;
                }
                // The c shots follow the attack at cumulative delays of 1, 1, 2, 1, 2, 1, 3, 1 and
                // 2 ticks.
                list.add(new Step(null, null, "attack", 1, f));
                list.add(new Step(prefix + "c1", null, null, 1, f));
                list.add(new Step(prefix + "c2", null, null, 1, f));
                list.add(new Step(prefix + "c4", null, null, 2, f));
                list.add(new Step(prefix + "c5", null, null, 1, f));
                list.add(new Step(prefix + "c7", null, null, 2, f));
                list.add(new Step(prefix + "c8", null, null, 1, f));
                list.add(new Step(prefix + "c11", null, null, 3, f));
                list.add(new Step(prefix + "c12", null, null, 1, f));
                list.add(new Step(prefix + "c14", null, null, 2, f));
                list.add(new Step(null, null, null, 25, f));
            }
            return list;
        }

        // Attunement sequence: attack, then hold and release, for each selected family.
        if (System.getenv("FW_RIFT_PREVIEW_ATTUNE") != null) {
            for (int f = 0; f < FAMILIES.length; f++) {
                if (onlyFamily != null && !onlyFamily.isBlank()
                    && !onlyFamily.trim().equals(Integer.toString(f))) {
                    continue;
                }
                // Attune names carry both index and family name, for example
                // a1_riven_silk_mark_12.
                String prefix = "a" + f + "_" + FAMILIES[f] + "_";
                // Here the attack comes before hold, the reverse of the other sequences; the
                // camera goes from side to wide before hold and to high at release.
                list.add(new Step(null, side, "dress", 12, f));
                list.add(new Step(null, side, "attack", 1, f));
                list.add(new Step(prefix + "mark_12", side, null, 12, f));
                list.add(new Step(prefix + "shadow_18", side, null, 6, f));
                list.add(new Step(prefix + "shadow_22", side, null, 4, f));
                list.add(new Step(null, wide, null, 20, f));
                list.add(new Step(null, wide, "hold", 1, f));
                list.add(new Step(null, wide, null, 17, f));
                list.add(new Step(null, high, "release", 1, f));
                list.add(new Step(prefix + "cuts_20", high, null, 20, f));
                list.add(new Step(prefix + "resolve_44", high, null, 24, f));
                list.add(new Step(prefix + "burst_49", high, null, 5, f));
                list.add(new Step(prefix + "burst_53", high, null, 4, f));
                list.add(new Step(prefix + "burst_56f", side, null, 3, f));
                list.add(new Step(prefix + "burst_60", high, null, 4, f));
                list.add(new Step(prefix + "burst_66", side, null, 6, f));
                list.add(new Step(null, wide, null, 30, f));
            }
            return list;
        }

        // Tracks the first family that passes the filter rather than index 0, so with
        // FW_RIFT_PREVIEW_FAMILY set to 3, family 3 gets the extra attack and draw shots.
        boolean firstFamily = true;
        for (int f = 0; f < FAMILIES.length; f++) {
            if (onlyFamily != null && !onlyFamily.isBlank()
                && !onlyFamily.trim().equals(Integer.toString(f))) {
                continue;
            }
            // Default names look like 0_clear_boundary_stance_04, but the attack shots c_1 to c_5
            // below carry no prefix.
            String prefix = f + "_" + FAMILIES[f] + "_";
            list.add(new Step(null, wide, "dress", 12, f));
            if (firstFamily) {
                list.add(new Step(null, close, null, 3, f));
                list.add(new Step(null, close, "attack", 1, f));
                list.add(new Step("c_1", close, null, 1, f));
                list.add(new Step("c_2", close, null, 3, f));
                list.add(new Step("c_3", close, null, 3, f));
                list.add(new Step("c_4", close, null, 4, f));
                list.add(new Step("c_5", close, null, 3, f));
                list.add(new Step(null, wide, null, 20, f));
            }
            list.add(new Step(null, wide, "hold", 1, f));
            list.add(new Step(prefix + "stance_04", mid, null, 4, f));
            // stance_fp and draw_fp have a null camera, so frame switches to first person for
            // them.
            list.add(new Step(prefix + "stance_fp", null, null, 6, f));
            list.add(new Step(prefix + "stance_ring", high, null, 4, f));
            list.add(new Step(prefix + "stance_17", wide, null, 2, f));
            list.add(new Step(null, wide, "release", 1, f));
            list.add(new Step(prefix + "draw_02", mid, null, 2, f));
            if (firstFamily) {
                list.add(new Step(prefix + "draw_fp", null, null, 1, f));
            }
            list.add(new Step(prefix + "cuts_06", side, null, 3, f));
            list.add(new Step(prefix + "cuts_10", high, null, 4, f));
            // CUT_CLOSE is the only offset that frame aims at NEAREST, because frame compares
            // against this exact instance.
            list.add(new Step(prefix + "cuts_close", CUT_CLOSE, null, 1, f));
            list.add(new Step(prefix + "zanshin_15", wide, null, 4, f));
            list.add(new Step(prefix + "sheathe_22", mid, null, 7, f));
            list.add(new Step(prefix + "sheathe_27", back, null, 5, f));
            list.add(new Step(prefix + "resolve_31", high, null, 4, f));
            list.add(new Step(prefix + "resolve_close", CUT_CLOSE, null, 1, f));
            list.add(new Step(prefix + "resolve_33", side, null, 1, f));
            list.add(new Step(prefix + "resolve_37", high, null, 4, f));
            list.add(new Step(prefix + "after_44", side, null, 7, f));
            // Only the first included family gets the attack set and the first-person draw shot.
            list.add(new Step(null, wide, null, 30, f));
            firstFamily = false;
        }
        return list;
    }

    /**
     * Output directory; while it stays null the tick handler does nothing.
     */
    private static Path out;
    /**
     * Set once a run has begun, so later title screen inits in the same session are ignored.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * Index of the current step; it is -1 before the first next() call, and next() stepping past
     * the end triggers leave.
     */
    private static int index = -1;
    /**
     * Ticks left in the current stage or step; it is decremented before the check, so a value of n
     * returns n-1 times and proceeds on the nth tick.
     */
    private static int wait;
    private static int stage;
    /**
     * Ticks counted since the handler first ran and never reset; past 7200, any stage below 3
     * gives up through leave.
     */
    private static int timeout;
    /**
     * Client-only armor stand used as the view entity for steps with a camera offset; it is
     * created in stage 1.
     */
    private static ArmorStand camera;
    /**
     * Offset of the last camera step framed, so frame can tell a move from a repeat; first-person
     * steps never change it.
     */
    private static Vec3 lastCamera;

    private CelestialRiftPreview() {
    }

    /**
     * Spawns a target zombie at distance forward and angle yaw from the owner's current position:
     * x gets sin(yaw) times forward and z gets cos(yaw) times forward, so yaw 0 lies straight
     * along +z. It is placed with angles 180 and 0 and given 2000 both as an attribute base value
     * and through a direct setter; if creation yields null the call simply returns.
     */
    private static void target(ServerPlayer owner, double forward, double yaw) {
        ServerLevel level = owner.m_284548_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) return;

        double radians = Math.toRadians(yaw);
        Vec3 position = owner.m_20182_().m_82520_(Math.sin(radians) * forward, 0.0,
            Math.cos(radians) * forward);
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        zombie.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        zombie.m_21153_(2000.0F);
        level.m_7967_(zombie);
    }

    /**
     * Starts a run at most once, on the first title screen init while FW_RIFT_PREVIEW is set and
     * not blank.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;

        String requested = System.getenv(ENV);
        if (requested == null || requested.isBlank()) return;

        // started and the step list are set before the world work is queued, so another title
        // screen init during loading cannot begin a second run.
        started = true;
        out = Path.of(requested);
        steps = steps();

        Minecraft minecraft = Minecraft.m_91087_();
        // World creation is queued as a task on the client instead of running inside the screen
        // event. The output directory is created and any leftover preview world removed first, so
        // every run starts from a new world with the same fixed seed, peaceful survival settings
        // and the chosen preset.
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(minecraft);

                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                    Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(20261020L, false, false),
                    access -> access.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Apart from this log and the m_91395_ call nothing resets out, so the tick
                // handler keeps counting and its timeout eventually calls leave.
                LOGGER.error("Rift preview could not create its world", e);
                minecraft.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick at END phase only; it does nothing before a run starts or
        // after stage 3 has finished.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Stage 0 waits until no screen is open, so a pause screen is closed on every tick to keep
        // the run moving.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // At 20 ticks per second, 7200 ticks is six minutes. Stage 3 is exempt, so the final wait
        // and the world delete still happen.
        if (++timeout > 7200 && stage < 3) {
            LOGGER.error("Rift preview timed out at stage {}", stage);
            leave(minecraft);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Setup needs the local player, the integrated server and no open screen.
                if (minecraft.f_91074_ == null || minecraft.m_91092_() == null
                    || minecraft.f_91080_ != null) return;

                // This work runs later on the server thread while stage moves to 1 at once; the
                // 60-tick wait in stage 1 gives it time to finish before the camera and steps
                // start.
                onServer(minecraft, player -> {
                    ServerLevel level = player.m_284548_();
                    // Night when FW_RIFT_PREVIEW_NIGHT is set, otherwise day.
                    level.m_8615_(System.getenv("FW_RIFT_PREVIEW_NIGHT") != null
                        ? 18000L : 6000L);
                    // Two game rules are turned off and the difficulty is set to EASY, although
                    // the world was created as PEACEFUL.
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // Moves the player to x 8.5, z 8.5 at its current height with both angles 0;
                    // the targets below are placed relative to this spot.
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
                    // The sword goes into slot 0 and slot 0 is selected, so it is the main-hand
                    // item that dress looks for.
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.CUSTOM_SWORD.get()));
                    player.m_150109_().f_35977_ = 0;
                    // The effect lasts 12000 ticks at amplifier 4, with both boolean flags false.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 12_000, 4,
                        false, false));
                    // For the attune sequence, the player's attunement for this sword is set to
                    // level 6 with indices 1 to 6 enabled.
                    if (System.getenv("FW_RIFT_PREVIEW_ATTUNE") != null) {
                        PlayerDataAccess.update(player, data -> {
                            data.setConceptAttunementLevel("fantasyweapons:custom_sword", 6);
                            for (int i = 1; i <= 6; i++) {
                                data.setConceptAttunementEnabled("fantasyweapons:custom_sword", i, true);
                            }
                        }, true);
                    }

                    // The first target, 4 blocks out at -20 degrees, sits about (-1.37, 0, 3.76)
                    // from the player; NEAREST aims there, 1.1 blocks up.
                    target(player, 4.0, -20.0);
                    target(player, 5.5, 25.0);
                    target(player, 7.0, -50.0);
                    target(player, 6.5, 70.0);
                    target(player, 8.0, 5.0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The camera exists only in the client level, under CAMERA_ID; next() then starts
                // step 0.
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                minecraft.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(minecraft);
            }
            case 2 -> {
                // After a camera change, wait at least two ticks before capturing.
                if (index < steps.size() && frame(minecraft, steps.get(index))
                    && wait <= 1) {
                    wait = 2;
                }
                if (--wait > 0) return;
                Step current = steps.get(index);
                // The shot is taken once the delay is over, showing what the step's action led to;
                // next() then runs the following step's action right away.
                if (current.shot != null) capture(minecraft, current.shot);
                next(minecraft);
            }
            case 3 -> {
                // After leave, 40 ticks pass while the level saves, then the world is deleted and
                // stage 4 stops the handler.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Rift preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Advances to the next step, runs its action at once and sets its delay; past the last step it
     * calls leave instead. A null or unrecognised action does nothing.
     */
    private static void next(Minecraft minecraft) {
        if (++index >= steps.size()) {
            leave(minecraft);
            return;
        }
        Step current = steps.get(index);
        if ("dress".equals(current.action)) {
            // Apply this family's appearance and refill the rift energy.
            int family = current.family;
            // Dressing happens on the server player and only when the main-hand item is a
            // CustomSword; the appearance is replaced and rift energy is set to the player's
            // maximum.
            onServer(minecraft, player -> {
                ItemStack held = player.m_21205_();
                if (!(held.m_41720_() instanceof CustomSword)) return;
                dress(held, family);
                CustomSword.setRiftEnergy(held, CustomSword.getMaxRiftEnergy(player));
                player.m_150109_().m_6596_();
            });
        } else if ("attack".equals(current.action)) {
            // Attack first releases this key mapping, then hands off to the input handler's
            // preview attack.
            minecraft.f_91066_.f_92096_.m_7249_(false);
            CelestialRiftInputHandler.previewAttack(minecraft);
        } else if ("hold".equals(current.action)) {
            // Keep the use key down, like a player holding the button.
            minecraft.f_91066_.f_92095_.m_7249_(true);
            // Besides holding the key down, the use is also triggered directly with the main hand.
            if (minecraft.f_91072_ != null && minecraft.f_91074_ != null) {
                minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
            }
            LOGGER.info("Rift preview hold");
        } else if ("release".equals(current.action)) {
            minecraft.f_91066_.f_92095_.m_7249_(false);
            LOGGER.info("Rift preview release");
        }
        // A delay of 0 or less still lasts one tick.
        wait = Math.max(1, current.delay);
    }

    /**
     * Overwrites the sword's FantasyWeaponAppearance tag with a new one: a fresh random Instance
     * id on each call, Unlocked 5, zero Progress and Locks, a five-entry zeroed JiMisses array,
     * and a Results list holding the original_rift form and then one entry per slot for the
     * family. For family 2, the void_echo entry is
     * fantasyweapons:celestial_rift/void_echo/prismatic_fault; every entry has rarity ming.
     */
    private static void dress(ItemStack stack, int family) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Version", 2);
        data.m_128359_("Definition", "fantasyweapons:custom_sword");
        data.m_128362_("Instance", java.util.UUID.randomUUID());
        data.m_128405_("Unlocked", 5);
        data.m_128405_("Progress", 0);
        data.m_128405_("Locks", 0);
        data.m_128385_("JiMisses", new int[5]);
        net.minecraft.nbt.ListTag results = new net.minecraft.nbt.ListTag();
        CompoundTag lacquer = new CompoundTag();
        lacquer.m_128359_("Option", "fantasyweapons:celestial_rift/form/original_rift");
        lacquer.m_128359_("Rarity", "ming");
        results.add(lacquer);
        for (String slot : SLOTS) {
            CompoundTag result = new CompoundTag();
            result.m_128359_("Option", "fantasyweapons:celestial_rift/" + slot
                + "/" + FAMILIES[family]);
            result.m_128359_("Rarity", "ming");
            results.add(result);
        }
        data.m_128365_("Results", results);
        stack.m_41784_().m_128365_("FantasyWeaponAppearance", data);
    }

    /**
     * Holds the player's facing, points the view at first person or at the camera armor stand, and
     * returns true when the picture may still show the previous view: after switching the view
     * entity, or after moving the camera to a new offset.
     */
    private static boolean frame(Minecraft minecraft, Step step) {
        if (minecraft.f_91074_ == null) return false;
        // Fix the player's facing so every shot is framed the same way.
        minecraft.f_91074_.m_146922_(0.0F);
        minecraft.f_91074_.m_146926_(8.0F);
        minecraft.f_91074_.f_19859_ = 0.0F;
        minecraft.f_91074_.f_19860_ = 8.0F;
        minecraft.f_91074_.m_5616_(0.0F);
        minecraft.f_91074_.f_20883_ = 0.0F;
        minecraft.f_91074_.f_20884_ = 0.0F;

        // First-person steps clear the flag that camera steps set and leave lastCamera alone, so
        // going back to the same offset afterwards counts as a change only through the view-entity
        // switch.
        if (step.camera == null) {
            minecraft.f_91066_.f_92062_ = false;
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (minecraft.m_91288_() != minecraft.f_91074_) {
                minecraft.m_91118_(minecraft.f_91074_);
                return true; // let the render catch up after the switch
            }
            return false;
        }
        // For wide (5.5, 2.0, 2.5) the length is about 6.36, so the anchor is (0, 1, 3.5) and the
        // direction is (-5.5, -1.0, 1.0). That gives yaw atan2(5.5, 1.0), about 79.7, and pitch
        // about 10.1 from the 5.59 horizontal length.
        minecraft.f_91066_.f_92062_ = true;
        // Close cut shots aim at the nearest target; others aim near the player or ahead of it.
        Vec3 anchor = minecraft.f_91074_.m_20182_().m_82549_(step.camera == CUT_CLOSE ? NEAREST
            : (step.camera.m_82553_() < 5 ? new Vec3(0.0, 1.2, 0.4) : new Vec3(0.0, 1.0, 3.5)));
        Vec3 position = minecraft.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 toward = anchor.m_82546_(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(toward.f_82480_,
            Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_)));

        // The armor stand's m_20192_ value is subtracted from y before placement; the assignments
        // after it copy the new coordinates and angles into the entity's other position and
        // rotation fields so none of them keeps the earlier placement.
        camera.m_7678_(position.f_82479_, position.f_82480_ - camera.m_20192_(), position.f_82481_, yaw, pitch);
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);

        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
            return true; // let the render catch up after the switch
        }
        // lastCamera is compared by value, so two steps with equal offsets count as no move.
        boolean changed = lastCamera == null || !lastCamera.equals(step.camera);
        lastCamera = step.camera;
        return changed; // a frame rendered from the previous camera position is stale
    }

    /**
     * Saves the current main render target as name.png in the output directory; a failure is
     * logged and the run continues without that shot.
     */
    private static void capture(Minecraft minecraft, String name) {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Rift preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Rift preview capture failed: {}", name, e);
        }
    }

    /**
     * Runs action later on the integrated server's thread, with the server player whose UUID
     * matches the local player. With no server, no local player or no matching server player,
     * nothing happens and the caller is not told.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) return;

        java.util.UUID playerId = minecraft.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Ends the run, both after the last step and on timeout: stage 3 with a 40-tick wait, the view
     * back on the player and the camera flag cleared. If a level is loaded, m_7462_ is called on
     * it and a saving screen is shown.
     */
    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91066_.f_92062_ = false;
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Deletes the preview world through level storage if it exists; a failed delete is only logged
     * as a warning, and the delete is tried again when the next run starts.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource storage = minecraft.m_91392_();
        if (!storage.m_78255_(WORLD)) return;

        try (LevelStorageSource.LevelStorageAccess access = storage.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Rift preview could not delete {}", WORLD, exception);
        }
    }
}
