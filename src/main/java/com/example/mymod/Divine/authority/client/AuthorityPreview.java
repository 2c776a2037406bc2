/*
 * Runs an unattended photo session on the client. The title-screen hook builds the whole step list
 * and starts a world. The client tick handler then steps through a small state machine (loading,
 * settling, shooting, leaving, done) and advances one Step at a time. For each step, the server
 * action is queued on the integrated server thread for the matching ServerPlayer, the camera
 * function is re-evaluated every tick to place an invisible armor stand that the client renders
 * from, and a named shot is saved once the step's wait runs out. Scene builders pass values to
 * later steps through static fields and one-element arrays captured by lambdas, so steps depend on
 * running strictly in list order.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.authority.Daystar;
import com.example.mymod.Divine.authority.ElsurunWanders;
import com.example.mymod.Divine.authority.GodformAuthority;
import com.example.mymod.Divine.authority.MotherColossus;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.Divine.colossus.ColossusServerTerrain;
import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picture run for the authorities: with {@code FW_AUTHORITY_PREVIEW=<dir>} set, the title screen
 * creates a fresh creative world, scripted steps play out, and named frames are saved as PNGs in that
 * directory before the world is deleted and the game quits.
 * {@code FW_AUTHORITY_PREVIEW_ONLY=<text>} runs only the scenes whose name the text contains:
 * "watcher", "perfect", "father", "daystar", "mother", and, only when it is set, "colossus_flow",
 * "colossus_strike", "colossus_rider", "colossus_perf", "colossus_sea", "colossus_cloudrite",
 * "colossus_hills", "colossus_kneelhoof", "wanders_roll", "colossus_wild" and "colossus_far".
 * Unset, only the first five run.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AuthorityPreview {

    /**
     * Environment variable holding the output directory; when it is missing or blank the
     * title-screen hook does nothing, and every tick handler returns early because out stays null.
     */
    private static final String ENV = "FW_AUTHORITY_PREVIEW";
    /**
     * Name of the throwaway save; it is deleted before the world is created and again after
     * leaving, so a leftover save from an interrupted run is cleared on the next start.
     */
    private static final String WORLD = "zz_fw_authority_preview";
    /**
     * Fixed entity id used to add the camera stand to the client level; the stand exists only on
     * the client and is never sent to the server.
     */
    private static final int CAMERA_ID = -595959;

    /**
     * Indexed by the number passed to path(); index 0 is never visited by path's loop, so path
     * numbers 1 to 4 map directly onto the four advancement names.
     */
    private static final String[] PATHS = {
            "", "apotheosis_path_watcher", "apotheosis_path_azure",
            "apotheosis_path_rejects", "apotheosis_path_divine"};

    /**
     * Written by server-thread lambdas and read by the client tick handler, hence volatile; every
     * client tick copies it onto a key mapping, so setting it true keeps that key held until a
     * later step or leave() clears it.
     */
    private static volatile boolean motherForward;
    /**
     * Output directory for PNGs; its being non-null is also the signal that a run is active.
     */
    private static Path out;
    /**
     * Guards the title-screen hook so the world is created once, even though the title screen is
     * initialised again after the world is left.
     */
    private static boolean started;
    /**
     * Built once, before home is known, which is why every camera and action that needs home is a
     * lambda evaluated later.
     */
    private static List<Step> steps;

    /** A negative delay waits exactly that many ticks; otherwise at least one, three when a shot is taken. */
    private record Step(@Nullable String shot, @Nullable Function<Player, Vec3[]> camera,
            @Nullable Consumer<ServerPlayer> server, int delay) {}

    /**
     * index starts at -1 so the first call to next() moves it to step 0; wait counts down the
     * ticks left in the current step or stage.
     */
    private static int index = -1, wait;
    private static int stage;          // 0 loading, 1 settling, 2 shooting, 3 leaving, 4 done
    /**
     * Counts every client tick once a run is active, loading included; past 9600 ticks (eight
     * minutes at 20 ticks per second) the run is forced to leave from any stage below 3.
     */
    private static int timeout;
    /**
     * Invisible, gravity-free stand that the client renders from whenever a step has a camera;
     * created in stage 1 once the client level exists.
     */
    private static ArmorStand camera;
    /**
     * Player position captured when loading finishes; cameras, ring(), fly() and land() measure
     * from it, so it must be set before the first step runs.
     */
    private static Vec3 home;

    private AuthorityPreview() {}

    /**
     * Selects scenes by substring. When the variable is null or blank every scene is wanted.
     * Otherwise "colossus" alone selects all the colossus_* scenes, and "mother" selects only the
     * mother scene, because "colossus_…" does not contain it.
     */
    private static boolean wants(String scene) {
        String only = System.getenv("FW_AUTHORITY_PREVIEW_ONLY");
        return only == null || only.isBlank() || only.contains(scene);
    }

    /**
     * Assembles the full script in one pass. The first five scenes are added whenever wants()
     * allows them. The colossus and wanders scenes also need the variable to be present. A blank
     * FW_AUTHORITY_PREVIEW_ONLY therefore passes both tests and runs every scene, while an unset
     * one runs only the first five.
     */
    private static List<Step> steps() {
        List<Step> steps = new ArrayList<>();
        // every scene runs unless the variable names the ones that should
        Function<Player, Vec3[]> top = p -> new Vec3[]{home.m_82520_(-14, 9, -14), home.m_82520_(0, 1.5, 0)};
        // Each camera function returns {eye, point looked at}; frame() turns the pair into yaw and
        // pitch for the stand.
        Function<Player, Vec3[]> wide = p -> new Vec3[]{home.m_82520_(-26, 14, -26), home.m_82520_(0, 2, 0)};
        // Low camera close to home, aimed 60 blocks above it, so shots taken with it look upward.
        Function<Player, Vec3[]> low = p -> new Vec3[]{home.m_82520_(-10, 2, -10), home.m_82520_(0, 60, 0)};
        // Distant camera raised 28 blocks, aimed far off and high above home, used for the shots
        // of the god in the sky.
        Function<Player, Vec3[]> gateWide = p -> new Vec3[]{home.m_82520_(10, 28, 46), home.m_82520_(0, 330, -473)};
        // Watcher scene: path 1, twelve full-health husks, a cast, then shots while the player is
        // turned toward three husks in turn.
        if (wants("watcher")) {
            // Combining path() with ring() means dressing and placing the husks happen in one
            // server task, in that order.
            steps.add(new Step(null, null, path(1).andThen(ring(12, 1f)), 30));
            steps.add(new Step(null, null, AuthorityPreview::cast, 10));
            // Delay 0 with a shot becomes 3 ticks in next(), the shortest wait any shot gets when
            // its delay is not negative.
            steps.add(new Step("w01_god_dark", gateWide, null, 0));
            steps.add(new Step("w01b_god_breaking", gateWide, null, 14));
            steps.add(new Step("w01c_god_open", gateWide, null, 14));
            steps.add(new Step("w02_frozen", top, null, 18));
            // Three turns toward husks 0, 4 and 8 in id order, 8 ticks apart; look() clamps the
            // index, so with fewer than nine husks the last turn goes to the last husk.
            for (int i = 0; i < 3; i++) {
                Consumer<ServerPlayer> turn = look(i * 4);
                steps.add(new Step(null, null, turn, 8));
            }
            // A 2-tick delay with a shot is raised to 3 by next().
            steps.add(new Step("w03_marked", top, null, 2));
            steps.add(new Step("w04_god_looking", gateWide, null, 2));
            steps.add(new Step("w05_wide", wide, null, 40));
            // The resolve shots are split around a single god_blink shot, so the gate view is
            // caught between them.
            steps.add(new Step("w06_resolve_a", top, null, 3));
            steps.add(new Step("w06_god_blink", gateWide, null, 1));
            steps.add(new Step("w06_resolve_b", top, null, 6));
            steps.add(new Step("w06_resolve_c", top, null, 30));
        }
        // Perfect scene: path 3, and ring() at 0.35 leaves every even-indexed husk at 35 percent
        // of its maximum health.
        if (wants("perfect")) {
            steps.add(new Step(null, null, path(3).andThen(ring(12, 0.35f)), 30));
            steps.add(new Step(null, null, AuthorityPreview::cast, 6));
            // Each shot's server action is null, so these steps only change the camera and wait
            // for the cast already running.
            steps.add(new Step("p01_gather", top, null, 6));
            steps.add(new Step("p02_ignite", top, null, 2));
            steps.add(new Step("p03_shell", wide, null, 4));
            steps.add(new Step("p04_flames", top, null, 10));
            steps.add(new Step("p05_ash", top, null, 30));
        }
        // Father scene: path 2, ten husks, and a long 50-tick wait after the cast before the first
        // shot.
        if (wants("father")) {
            steps.add(new Step(null, null, path(2).andThen(ring(10, 1f)), 30));
            steps.add(new Step(null, null, AuthorityPreview::cast, 50));
            // Camera 20 blocks off toward negative x and z, aimed 80 blocks up and offset the
            // other way.
            steps.add(new Step("f01_apostle", p -> new Vec3[]{home.m_82520_(-20, 3, -20), home.m_82520_(10, 80, 10)}, null, 0));
            steps.add(new Step("f02_from_below", low, null, 40));
            // Six shots four ticks apart, named f03_beam_0 to f03_beam_5, all from the wide
            // camera.
            for (int i = 0; i < 6; i++) {
                steps.add(new Step("f03_beam_" + i, wide, null, 4));
            }
            // sit out the beam
            steps.add(new Step(null, null, null, 520));
            // A shot whose camera is null is taken from the player's own view; the server turns
            // the player toward husk 0 first.
            steps.add(new Step("f04_command", null, look(0), 20));
            steps.add(new Step(null, null, AuthorityPreview::cast, 8));
            steps.add(new Step("f05_falling", wide, null, 14));
            steps.add(new Step("f06_falling", wide, null, 8));
            steps.add(new Step("f07_impact", wide, null, 4));
            steps.add(new Step("f08_after", wide, null, 40));
        }
        // Daystar scene: path 2, the player flown 18 blocks above home, then Daystar toggled on,
        // filmed by day and again after the time is set to night.
        if (wants("daystar")) {
            steps.add(new Step(null, null, path(2).andThen(fly(18)), 30));
            steps.add(new Step(null, null, Daystar::toggle, 10));
            // These cameras follow the player rather than home, because fly() has lifted the
            // player above home.
            steps.add(new Step("d01_day", p -> new Vec3[]{p.m_20182_().m_82520_(-6, 1, -6), p.m_20182_().m_82520_(0, 1, 0)}, null, 0));
            // Sets the server level's time to 18000; the following 40-tick delay lets the client
            // show the change before d02 is taken.
            steps.add(new Step(null, null, p -> { p.m_284548_().m_8615_(18000L); }, 40));
            steps.add(new Step("d02_night", p -> new Vec3[]{p.m_20182_().m_82520_(-6, 1, -6), p.m_20182_().m_82520_(0, 1, 0)}, null, 0));
            // Camera 14 blocks below and off to the side of the floating player, aimed upward
            // toward the point 6 below the player.
            steps.add(new Step("d03_night_ground", p -> new Vec3[]{p.m_20182_().m_82520_(-24, -14, -24), p.m_20182_().m_82520_(0, -6, 0)}, null, 0));
            steps.add(new Step("d04_night_above", p -> new Vec3[]{p.m_20182_().m_82520_(-30, 30, -30), p.m_20182_().m_82520_(0, -18, 0)}, null, 10));
            // toggle it back off and return to noon
            steps.add(new Step(null, null, p -> { Daystar.toggle(p); p.m_284548_().m_8615_(6000L); }, 20));
        }
        // Mother scene: path 4, landed back at home, eight husks, a cast, then riding, driving,
        // striking and the closing shots, with optional wreck and blast load tests.
        if (wants("mother")) {
            steps.add(new Step(null, null, path(4).andThen(land()).andThen(ring(8, 1f)), 40));
            steps.add(new Step(null, null, AuthorityPreview::cast, 20));
            // Fixed offset from home so the rising shots share one viewpoint and only their aim
            // changes.
            Function<Player, Vec3[]> far = p -> new Vec3[]{home.m_82520_(-45, 6, -45), home.m_82520_(0, 25, 0)};
            steps.add(new Step("m01_rising", far, null, 30));
            steps.add(new Step("m02_rising", p -> new Vec3[]{home.m_82520_(-45, 6, -45), home.m_82520_(0, 30, 0)}, null, 40));
            steps.add(new Step("m03_standing", p -> new Vec3[]{home.m_82520_(-60, 8, -60), home.m_82520_(0, 40, 0)}, null, 60));
            // Follows the player, who by this point may have moved with the colossus.
            steps.add(new Step("m03b_beside", p -> new Vec3[]{p.m_20182_().m_82520_(-55, 2, -55), p.m_20182_().m_82520_(0, 32, 0)}, null, 10));
            // Boards the colossus keyed by the player's own entity id, as every scene that summons
            // with cast() does.
            steps.add(new Step(null, null, p -> MotherColossus.boardAt(p.m_19879_(), p), 20));
            // Setting motherForward makes the client hold the key mapping for the next 140 ticks
            // until a later step clears it.
            steps.add(new Step("m04_rider", null, p -> motherForward = true, 140));
            // turn the rider's view on the client
            steps.add(new Step(null, null, p -> Minecraft.m_91087_().execute(() -> {
                // Runs on the client thread through execute(), because this step's action itself
                // runs on the server thread.
                net.minecraft.client.player.LocalPlayer lp = Minecraft.m_91087_().f_91074_;
                if (lp != null) { lp.m_146922_(40f); lp.m_146926_(25f); }
            }), 60));
            // Both rider_turning and rider_turned use the player's view; the first is taken 2
            // ticks after the turn, the second after 80 more, to compare the turn in progress with
            // its end.
            steps.add(new Step("m04b_rider_turning", null, null, 2));
            steps.add(new Step("m04c_rider_turned", null, null, 80));
            // Only the presence of FW_AUTHORITY_PREVIEW_WRECK matters; any value, even empty, adds
            // wreck().
            if (System.getenv("FW_AUTHORITY_PREVIEW_WRECK") != null) {
                steps.add(new Step(null, null, AuthorityPreview::wreck, 20));
            }
            // The blast is bracketed by two log steps that read the server's mean tick time, so
            // its cost shows as a before and after pair.
            if (System.getenv("FW_AUTHORITY_PREVIEW_BLAST") != null) {
                steps.add(new Step(null, null, s -> LoggerFactory.getLogger("AuthorityPreview").info(
                        "BLAST before: mean tick {} ms", String.format("%.2f", s.f_8924_.m_129903_())), 2));
                steps.add(new Step(null, null, AuthorityPreview::blast, 2));
                steps.add(new Step(null, null, s -> LoggerFactory.getLogger("AuthorityPreview").info(
                        "BLAST after: mean tick {} ms", String.format("%.2f", s.f_8924_.m_129903_())), 40));
            }
            // Six samples 60 ticks apart log the server mean tick time and the client frame rate
            // while the colossus walks.
            for (int i = 0; i < 6; i++) {
                final int sample = i;
                steps.add(new Step(null, null, s -> LoggerFactory.getLogger("AuthorityPreview").info(
                        "WRECK server mean tick {} ms ({}), frame {} fps",
                        String.format("%.2f", s.f_8924_.m_129903_()), sample,
                        Minecraft.m_91087_().m_260875_()), 60));
            }
            // Camera 55 blocks off diagonally and 20 below the rider, looking at the point 10
            // below the rider.
            Function<Player, Vec3[]> walkFollow = p -> new Vec3[]{p.m_20182_().m_82520_(-55, -20, -55), p.m_20182_().m_82520_(0, -10, 0)};
            steps.add(new Step("m05_walking", walkFollow, null, 40));
            // Clearing the flag lets go of the held key; the 160-tick delay leaves time for the
            // colossus to come to rest before m05c is taken.
            steps.add(new Step("m05b_release", null, p -> motherForward = false, 160));
            steps.add(new Step("m05c_stopped", null, null, 30));
            steps.add(new Step("m05d_restart", null, p -> motherForward = true, 140));
            steps.add(new Step(null, null, p -> motherForward = false, 160));
            // The server action of this step is the player's own dismount call, made before the
            // shot is framed.
            steps.add(new Step("m05e_stepped_off", p -> new Vec3[]{p.m_20182_().m_82520_(-55, 2, -55), p.m_20182_().m_82520_(0, 32, 0)}, ServerPlayer::m_8127_, 40));
            steps.add(new Step(null, null, p -> MotherColossus.boardAt(p.m_19879_(), p), 20));
            // look nearly straight down, then strike
            steps.add(new Step(null, null, p -> { p.m_146926_(85); Minecraft.m_91087_().execute(() -> { net.minecraft.client.player.LocalPlayer lp = Minecraft.m_91087_().f_91074_; if (lp != null) lp.m_146926_(85); }); }, 4));
            // A true call followed 2 ticks later by a false call is the short form of the attack;
            // m06_bolt is taken 7 ticks after the false call.
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 2));
            steps.add(new Step("m06_bolt", null, p -> GodformAuthority.colossusAttack(p, false), 7));
            steps.add(new Step(null, null, null, 24));
            Function<Player, Vec3[]> ahead = p -> new Vec3[]{p.m_20182_().m_82520_(-40, 5, -40), p.m_20182_()};
            // Here the true call is held for 64 ticks before the false call in the next step, the
            // long form filmed by m07.
            steps.add(new Step("m07_charge", ahead, p -> GodformAuthority.colossusAttack(p, true), 64));
            Function<Player, Vec3[]> below = p -> new Vec3[]{p.m_20182_().m_82520_(-40, -30, -40), p.m_20182_().m_82520_(0, -30, 0)};
            steps.add(new Step("m07b_cannon", below, p -> GodformAuthority.colossusAttack(p, false), 16));
            Function<Player, Vec3[]> downLook = p -> new Vec3[]{p.m_20182_().m_82520_(-30, -10, -30), p.m_20182_().m_82520_(0, -40, 0)};
            // m08 and m09 share a camera; m09's 600-tick wait lets the aftermath develop before
            // the last shots.
            steps.add(new Step("m08_crack", downLook, null, 20));
            // A second cast follows this 600-tick wait, and the sinking and gone shots come after
            // it.
            steps.add(new Step("m09_roots", downLook, null, 600));
            steps.add(new Step(null, null, AuthorityPreview::cast, 12));
            Function<Player, Vec3[]> swim = p -> new Vec3[]{p.m_20182_().m_82520_(-45, 10, -45), p.m_20182_().m_82520_(0, 20, 0)};
            steps.add(new Step("m10_sinking", swim, null, 30));
            steps.add(new Step("m11_gone", p -> new Vec3[]{p.m_20182_().m_82520_(-45, 10, -45), p.m_20182_().m_82520_(0, 10, 0)}, null, 110));
        }
        // Every colossus scene needs the variable to be present as well as matching, so they never
        // run in the default, unset case.
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_flow")) {
            colossusFlow(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_strike")) {
            colossusStrike(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_rider")) {
            colossusRider(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_perf")) {
            colossusPerf(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_sea")) {
            colossusSea(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_cloudrite")) {
            colossusCloudRite(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_hills")) {
            colossusHills(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_kneelhoof")) {
            colossusKneelHoof(steps);
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("wanders_roll")) {
            wandersRoll(steps, LoggerFactory.getLogger("AuthorityPreview"));
        }
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_wild")) {
            colossusWild(steps, LoggerFactory.getLogger("AuthorityPreview"));
        }
        // colossus_far has no builder of its own: it summons as the other colossus scenes do, runs
        // colossusFar, and ends with a second cast.
        if (System.getenv("FW_AUTHORITY_PREVIEW_ONLY") != null && wants("colossus_far")) {
            Logger log = LoggerFactory.getLogger("AuthorityPreview");
            // Summons at home by day, then waits 280 ticks after the cast before the far flight
            // starts.
            steps.add(new Step(null, null, path(4).andThen(land()), 40));
            steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
            steps.add(new Step(null, null, AuthorityPreview::cast, 280));
            // Shares its flight and checks with the tail of colossusFlow.
            colossusFar(steps, log);
            steps.add(new Step(null, null, AuthorityPreview::cast, 150));
        }
        return steps;
    }

    /**
     * Scripted check of the colossus's reactions: creatures around her, weather, the dusk rite,
     * riding through dawn, an attack, a wound from a husk, and the far flight. Most steps log a
     * COLOSSUS CHECK line rather than take a shot.
     */
    private static void colossusFlow(List<Step> steps) {
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        // Logs her state and then scatters eight creatures 26 blocks out, each set on the topmost
        // motion-blocking block.
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK standing: {}", MotherColossus.describe(p.m_19879_()));
            // scatter creatures in a ring around her
            ServerLevel level = p.m_284548_();
            for (int i = 0; i < 8; i++) {
                // Angles step by 45 degrees, so i=0 is along +x and i=2 along +z.
                double a = i * Math.PI * 2.0 / 8.0;
                // Indices 0 and 4 get the first kind, odd indices the second, and 2 and 6 the
                // third, giving two, four and two creatures.
                EntityType<?> kind = i % 4 == 0 ? EntityType.f_20492_ : (i % 2 == 1 ? EntityType.f_20501_ : EntityType.f_20557_);
                Entity e = kind.m_20615_(level);
                if (e != null) {
                    // Casting to int truncates toward zero, so for negative coordinates the
                    // heightmap column can be one off from the entity's floor column.
                    double x = p.m_20185_() + Math.cos(a) * 26.0, z = p.m_20189_() + Math.sin(a) * 26.0;
                    e.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z), z, 0, 0);
                    level.m_7967_(e);
                }
            }
        }, 10));
        // Logs distance, target and movement for each cow, villager or zombie within 90 blocks; it
        // is reused as the server action of the next shot.
        Consumer<ServerPlayer> checkWalk = s -> {
            // The box is the player's bounding box grown by 90 on every side, so mobs up to about
            // 90 blocks away on each axis are covered.
            for (Mob mob : s.m_284548_().m_45976_(Mob.class, s.m_20191_().m_82400_(90))) {
                if (mob instanceof Cow || mob instanceof net.minecraft.world.entity.npc.Villager || mob instanceof net.minecraft.world.entity.monster.Zombie) {
                    log.info("COLOSSUS CHECK mob {} dist={} target={} moving={}", mob.m_6095_().m_20675_(),
                            String.format("%.1f", Math.hypot(mob.m_20185_() - s.m_20185_(), mob.m_20189_() - s.m_20189_())),
                            mob.m_5448_(), mob.m_21573_().m_26572_());
                }
            }
        };
        steps.add(new Step(null, null, checkWalk, 100));
        Function<Player, Vec3[]> walkCam = p -> {
            // beside the first cow found, looking at it
            java.util.List<Cow> near = p.m_9236_().m_45976_(Cow.class, p.m_20191_().m_82400_(40));
            // Fallback view when no cow is within 40 blocks, so the shot still gets a camera.
            if (near.isEmpty()) return new Vec3[]{p.m_20182_().m_82520_(36, 14, 8), p.m_20182_().m_82520_(22, 1, 2)};
            Cow cow = near.get(0);
            // Horizontal unit vector from player to cow; the y component is zeroed before
            // normalising, so height differences do not tilt it.
            Vec3 dir = cow.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            Vec3 target = cow.m_20182_().m_82520_(0, 0.8, 0);
            // The eye sits 5 blocks past the cow and then 4 blocks sideways: for dir (1,0,0) the
            // added part is (0, 2.2, -4), placing the camera to one side of the line from player
            // to cow.
            return new Vec3[]{cow.m_20182_().m_82549_(dir.m_82490_(5.0)).m_82520_(dir.f_82481_ * 4.0, 2.2, -dir.f_82479_ * 4.0), target};
        };
        // Logs the mob states again, then takes the shot 8 ticks later.
        steps.add(new Step("cf01_creatures", walkCam, checkWalk, 8));
        // read back whether the client bow pass ran
        steps.add(new Step(null, null, p -> {
            // Reads a client-side flag from the server thread; it logs whatever value the client
            // has stored by then.
            log.info("COLOSSUS CHECK client bow pass ran: {}", com.example.mymod.Divine.colossus.client.ColossusReverence.bowed());
        }, 2));

        // Starts rain for 2000 ticks; the shot is taken 140 ticks later, from the player's view.
        steps.add(new Step("cf01b_rain", null, p -> p.m_284548_().m_8606_(0, 2000, true, false), 140));
        // Clears the weather for 2000 ticks, then photographs from 90 blocks away.
        steps.add(new Step("cf01c_clear", p -> new Vec3[]{p.m_20182_().m_82520_(-90, 6, -90), p.m_20182_().m_82520_(0, 40, 0)},
                p -> p.m_284548_().m_8606_(2000, 0, false, false), 20));
        // dusk
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(12750L), 40));
        // Dusk was set 40 ticks earlier; the shot is taken 60 ticks after this log.
        steps.add(new Step("cf05_rite_begin", p -> new Vec3[]{p.m_20182_().m_82520_(-60, 8, -60), p.m_20182_().m_82520_(0, 25, 0)}, p -> {
            log.info("COLOSSUS CHECK dusk, no one on her: {}", MotherColossus.describe(p.m_19879_()));
        }, 60));
        steps.add(new Step("cf06_rite_low", p -> new Vec3[]{p.m_20182_().m_82520_(-60, 8, -60), p.m_20182_().m_82520_(0, 15, 0)}, p -> {
            log.info("COLOSSUS CHECK rite: {}", MotherColossus.describe(p.m_19879_()));
        }, 60));
        // Boards during the rite, and the following log steps record how her state changes while
        // ridden.
        steps.add(new Step(null, null, p -> {
            MotherColossus.boardAt(p.m_19879_(), p);
            log.info("COLOSSUS CHECK climbed on mid-rite: riding={} {}", p.m_20159_(), MotherColossus.describe(p.m_19879_()));
        }, 30));
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK rising for the rider: {}", MotherColossus.describe(p.m_19879_()));
        }, 130));
        // motherForward is set after the "up" log, so driving starts only once she has risen for
        // the rider.
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK up: riding={} {}", p.m_20159_(), MotherColossus.describe(p.m_19879_()));
            motherForward = true;
        }, 100));
        // Jumps to 22750 while she is driven, so dawn arrives during the walk.
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK driven, dawn comes: {}", MotherColossus.describe(p.m_19879_()));
            // The next step's log expects walking with rite=false after being driven through the
            // change.
            p.m_284548_().m_8615_(22750L);
        }, 120));
        // Stops driving and returns to noon.
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK driven through it (must be walking, rite=false): {}", MotherColossus.describe(p.m_19879_()));
            motherForward = false;
            p.m_284548_().m_8615_(6000L);
        }, 120));
        // Pitch 60 is set on both sides, server player and client player, so the aim for the
        // attack that follows agrees between them.
        steps.add(new Step(null, null, p -> {
            p.m_146926_(60);
            Minecraft.m_91087_().execute(() -> { net.minecraft.client.player.LocalPlayer lp = Minecraft.m_91087_().f_91074_; if (lp != null) lp.m_146926_(60); });
        }, 4));
        // True call held for 62 ticks while the camera watches from 70 blocks off and below.
        steps.add(new Step("cf08_gather", p -> new Vec3[]{p.m_20182_().m_82520_(-70, -30, -70), p.m_20182_().m_82520_(0, -20, 0)},
                p -> GodformAuthority.colossusAttack(p, true), 62));
        steps.add(new Step("cf09_loose", p -> new Vec3[]{p.m_20182_().m_82520_(-70, -30, -70), p.m_20182_().m_82520_(0, -20, 0)},
                p -> GodformAuthority.colossusAttack(p, false), 8));
        steps.add(new Step("cf10_recoil", p -> new Vec3[]{p.m_20182_().m_82520_(-70, -30, -70), p.m_20182_().m_82520_(0, -20, 0)},
                null, 20));
        // Dismounts and waits 60 ticks before the husk test.
        steps.add(new Step(null, null, ServerPlayer::m_8127_, 60));
        // a husk is spawned and the first colossus nearby is hurt by it
        steps.add(new Step(null, null, p -> {
            // Spawns one husk 90 blocks toward -x and 10 toward +z, then lets the first colossus
            // within 120 blocks take 500 damage from a source built from that husk.
            ServerLevel level = p.m_284548_();
            Husk husk = EntityType.f_20458_.m_20615_(level);
            if (husk == null) return;
            double x = p.m_20185_() - 90, z = p.m_20189_() + 10;
            husk.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z), z, 0, 0);
            // The same flag ring() sets on its husks is set here.
            husk.m_21557_(true);
            level.m_7967_(husk);
            // Nothing is hurt when no ColossusEntity is within 120 blocks; in that case no wound
            // is logged either.
            List<ColossusEntity> found = level.m_45976_(ColossusEntity.class, p.m_20191_().m_82400_(120));
            if (!found.isEmpty()) {
                found.get(0).m_6469_(level.m_269111_().m_269333_(husk), 500);
                log.info("COLOSSUS CHECK wounded by husk at x={}", String.format("%.1f", x));
            }
        }, 3));
        // Logs what the client has noticed 3 ticks after the wound, then again in the next shot 60
        // ticks later.
        steps.add(new Step(null, null, p -> {
            log.info("COLOSSUS CHECK client notice: {}", com.example.mymod.Divine.colossus.client.ColossusClient.noticed(p.m_19879_()));
        }, 60));
        // Camera 80 blocks up, aimed just above the player, to catch her turning toward the
        // player.
        steps.add(new Step("cf11_noticed", p -> new Vec3[]{p.m_20182_().m_82520_(-70, 80, 40), p.m_20182_().m_82520_(0, 85, 0)}, p -> {
            log.info("COLOSSUS CHECK client notice: {}", com.example.mymod.Divine.colossus.client.ColossusClient.noticed(p.m_19879_()));
        }, 110));

        // The far flight runs while she is still summoned, so its checks see her at a distance.
        colossusFar(steps, log);

        // The closing cast waits 150 ticks before the script moves on.
        steps.add(new Step(null, null, AuthorityPreview::cast, 150));
    }

    /** Hosts of husks struck by her attacks, by day and by night, filmed beside the impact and from her back. */
    private static void colossusStrike(List<Step> steps) {
        // Single-element arrays let the salvo set the impact point and the side offset on the
        // server thread, and let the camera lambdas read them on the client thread later.
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        // Stays null until the first salvo; sideCam and close fall back to player-centred views
        // while it is null.
        final Vec3[] impact = new Vec3[1];
        // Horizontal offset from impact toward the camera, recomputed by each salvo.
        final Vec3[] sideways = new Vec3[1];

        // sideCam sits 36 sideways units from the impact and 21 up, aimed 4 above the impact.
        java.util.function.Function<Player, Vec3[]> sideCam = p -> impact[0] == null
                ? new Vec3[]{p.m_20182_().m_82520_(-60, 10, -60), p.m_20182_()}
                : new Vec3[]{impact[0].m_82549_(sideways[0].m_82490_(36)).m_82520_(0, 21, 0), impact[0].m_82520_(0, 4, 0)};

        // Extra yaw for the next salvo only; a non-zero value also lowers the pitch from 38 to 26.
        final float[] stanceYaw = new float[1];

        // aim where the crosshair lands, and set a host down there
        java.util.function.Function<Integer, Consumer<ServerPlayer>> salvo = size -> p -> {
            float pitch = stanceYaw[0] != 0 ? 26 : 38;
            // The offset is added to the current yaw and then cleared, so only the salvo right
            // after the rider set-up is turned aside.
            float yaw = p.m_146908_() + stanceYaw[0];
            stanceYaw[0] = 0;
            p.m_146926_(pitch); p.m_146922_(yaw);
            // The same pitch and yaw are applied on the client so its view matches the server
            // before the attack.
            Minecraft.m_91087_().execute(() -> { var lp = Minecraft.m_91087_().f_91074_; if (lp != null) { lp.m_146926_(pitch); lp.m_146922_(yaw); } });
            ServerLevel level = p.m_284548_();
            Vec3 eye = p.m_146892_();
            Vec3 look = p.m_20154_();
            // Casts 256 blocks from the eye against block colliders only, ignoring fluids; when
            // nothing is hit the result is still set, at the ray's end.
            impact[0] = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(256)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_();
            // Flattened look direction; a look straight up or down would make this vector zero
            // before normalising.
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            // Worked case: facing +z, flat is (0,0,1), the perpendicular part is (-0.8,0,0) and
            // subtracting 0.6·flat gives (-0.8,0,-0.6), length 1, so sideCam's 36 puts the eye
            // 28.8 to one side and 21.6 back toward the player.
            sideways[0] = new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82490_(0.8).m_82546_(flat.m_82490_(0.6));
            // clear the monsters already near the point
            for (Monster m : level.m_45976_(Monster.class, new AABB(impact[0], impact[0]).m_82400_(30))) {
                // Removes living monsters within 30 blocks of the impact so each host starts on
                // empty ground.
                if (m.m_6084_()) m.m_146870_();
            }
            // Places size monsters around the impact; a failed create skips that one without
            // shifting the others.
            for (int i = 0; i < size; i++) {
                // Each angle is 2.399 rad (about 137.5 degrees) past the last one and r grows as
                // 2.4·√i: i=0 sits at the centre, i=1 at 2.4, i=4 at 4.8.
                double a = i * 2.399, r = i == 0 ? 0 : 2.4 * Math.sqrt(i); // sunflower packing
                double x = impact[0].f_82479_ + Math.cos(a) * r, z = impact[0].f_82481_ + Math.sin(a) * r;
                // The last monster of a host larger than four is a different kind, so hosts of 4,
                // 3 and 1 are all husks, while 11 and 9 end with one other.
                EntityType<? extends Monster> kind = (i == size - 1 && size > 4) ? EntityType.f_20518_ : EntityType.f_20458_;
                Monster m = kind.m_20615_(level);
                if (m == null) continue;
                // Set on the topmost non-leaf motion-blocking block of its floor column, with yaw
                // the placement angle in degrees (57.3 per radian).
                m.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)), z, (float) (a * 57.3), 0);
                m.m_21557_(true);
                m.m_21530_();
                level.m_7967_(m);
            }
            // Logs the host size and impact point.
            log.info("STRIKE CHECK host of {} round {}", size, impact[0]);
        };
        // count the living and sinking host, and the flowers around the impact
        Consumer<ServerPlayer> hunt = p -> {
            // Does nothing before the first salvo has set an impact point.
            if (impact[0] == null) return;
            ServerLevel level = p.m_284548_();
            // Counts monsters within 30 blocks of the impact that pass the first test; the next
            // line counts those that fail it, logged as going into the ground.
            int alive = level.m_6443_(Monster.class, new AABB(impact[0], impact[0]).m_82400_(30), Entity::m_6084_).size();
            int dead = level.m_6443_(Monster.class, new AABB(impact[0], impact[0]).m_82400_(30), e -> !e.m_6084_()).size();
            int flowers = 0;
            // Counts tagged blocks in a 29×13×29 box around the impact, 11,193 blocks per check.
            BlockPos at = BlockPos.m_274446_(impact[0]);
            for (BlockPos q : BlockPos.m_121940_(at.m_7918_(-14, -6, -14), at.m_7918_(14, 6, 14))) {
                if (level.m_8055_(q).m_204336_(BlockTags.f_13037_)) flowers++;
            }
            log.info("STRIKE CHECK alive={} going into the ground={} flowers near={} / {}", alive, dead, flowers, MotherColossus.describe(p.m_19879_()));
        };

        // Same summoning prelude as the other colossus scenes: path 4, landed at home, noon, cast,
        // then boarding.
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> { p.m_284548_().m_8615_(6000L); }, 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        steps.add(new Step(null, null, p -> {
            MotherColossus.boardAt(p.m_19879_(), p);
            log.info("STRIKE CHECK riding={} {}", p.m_20159_(), MotherColossus.describe(p.m_19879_()));
        }, 60));

        // Two passes, day and night; the night pass first sets time 15000 and waits 200 ticks.
        for (int s = 0; s < 2; s++) {
            String tag = s == 0 ? "day" : "night";
            if (s == 1) steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(15000L), 200));

            // Host of four; 30 ticks later the attack is pressed and released one tick apart, and
            // 60 frames follow.
            steps.add(new Step(null, null, salvo.apply(4), 30));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            // A negative delay gives exactly 2 ticks per frame, so 60 frames cover 120 ticks;
            // frame 8 also runs hunt, about 16 ticks in.
            for (int i = 0; i < 60; i++) steps.add(new Step(String.format("cs_%s_tap_%03d", tag, i), sideCam, i == 8 ? hunt : null, -2));
            steps.add(new Step(null, null, hunt, 40));

            // Host of three, filmed by the close camera instead.
            steps.add(new Step(null, null, salvo.apply(3), 30));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            // Close view: 11 sideways units from the impact and 3.5 up, aimed 1 above it; the
            // fallback looks one block along +x from the player.
            java.util.function.Function<Player, Vec3[]> close = p -> impact[0] == null
                    ? new Vec3[]{p.m_20182_(), p.m_20182_().m_82520_(1, 0, 0)}
                    : new Vec3[]{impact[0].m_82549_(sideways[0].m_82490_(11)).m_82520_(0, 3.5, 0), impact[0].m_82520_(0, 1, 0)};
            for (int i = 0; i < 70; i++) steps.add(new Step(String.format("cs_%s_close_%03d", tag, i), close, null, -2));
            steps.add(new Step(null, null, hunt, 40));

            // Host of eleven; the attack is held for 32 frames (64 ticks) between the true call
            // and the false one.
            steps.add(new Step(null, null, salvo.apply(11), 30));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 1));
            for (int i = 0; i < 32; i++) steps.add(new Step(String.format("cs_%s_great_%03d", tag, i), sideCam, null, -2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            // Frames 32 to 129 continue the numbering after the release; frame 44 runs hunt.
            for (int i = 32; i < 130; i++) steps.add(new Step(String.format("cs_%s_great_%03d", tag, i), sideCam, i == 44 ? hunt : null, -2));
            steps.add(new Step(null, null, hunt, 2));

            // the same from her back, turned aside
            steps.add(new Step(null, null, p -> { stanceYaw[0] = 42f; }, 1));
            // The salvo consumes the 42-degree offset set just before it, and the rider frames use
            // the player's own view.
            steps.add(new Step(null, null, salvo.apply(9), 40));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 1));
            // Frames 0–31 are taken while the attack is held and 32–79 after it, all from the
            // player's view.
            for (int i = 0; i < 32; i++) steps.add(new Step(String.format("cs_%s_rider_%03d", tag, i), null, null, -2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            for (int i = 32; i < 80; i++) steps.add(new Step(String.format("cs_%s_rider_%03d", tag, i), null, null, -2));
            steps.add(new Step(null, null, hunt, 110));
            // Only the day pass adds the single-husk sweep.
            if (s == 0) {
                steps.add(new Step(null, null, salvo.apply(1), 110));
                steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 1));
                // sweep the view while charging
                for (int i = 0; i < 60; i++) {
                    // Frames 10 to 30 inclusive each turn the client player 1.1 degrees, 21 frames
                    // or 23.1 degrees in all, while the attack is held.
                    final java.util.function.Consumer<ServerPlayer> track = (i >= 10 && i <= 30)
                            ? (q -> Minecraft.m_91087_().execute(() -> {
                                var lp = Minecraft.m_91087_().f_91074_;
                                if (lp != null) lp.m_146922_(lp.m_146908_() - 1.1f);
                            }))
                            : null;
                    steps.add(new Step(String.format("cs_day_sweep_%03d", i), sideCam, track, -2));
                }
                // Releases after the 60 sweep frames, then waits 60 ticks.
                steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 60));
            }
        }
    }

    /**
     * Frame-rate and server-tick survey: each stage step logs the frame rate as it starts, with
     * the camera held on fixed views around the summoning point by day, by night, from afar and
     * while riding.
     */
    private static void colossusPerf(List<Step> steps) {
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        // Returns a server action that logs the stage name and the client's current frame rate.
        Function<String, Consumer<ServerPlayer>> stage = name -> p -> log.info("PERF stage {} (fps just before: {})",
                name, Minecraft.m_91087_().m_260875_());
        // Set on the first frame that uses the ground camera, and read by every later camera in
        // this scene.
        final Vec3[] anchor = new Vec3[1];
        // The ground camera is framed on the client thread every tick, and its first run fixes the
        // anchor at the player's position.
        Function<Player, Vec3[]> ground = p -> {
            if (anchor[0] == null) anchor[0] = p.m_20182_();
            return new Vec3[]{anchor[0].m_82520_(-70, 8, -40), anchor[0].m_82520_(0, 40, 0)};
        };
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        // Steps with a camera but no shot still move the stand, so the survey measures those views
        // without saving images.
        steps.add(new Step(null, ground, stage.apply("settle"), 100));
        steps.add(new Step(null, ground, stage.apply("ground_day"), 500));
        // Logs before switching to night, so the logged frame rate belongs to the day view.
        steps.add(new Step(null, ground, stage.apply("to_night").andThen(p -> p.m_284548_().m_8615_(15000L)), 200));
        steps.add(new Step(null, ground, stage.apply("ground_night"), 500));
        Function<Player, Vec3[]> above = p -> new Vec3[]{anchor[0].m_82520_(-30, 70, -60), anchor[0].m_82520_(0, 0, 10)};
        Function<Player, Vec3[]> low = p -> new Vec3[]{anchor[0].m_82520_(-60, 12, 30), anchor[0].m_82520_(0, 2, 0)};
        steps.add(new Step("cp_above", above, null, 10));
        steps.add(new Step("cp_low", low, null, 10));
        // Camera 170 and 100 blocks off, aimed twice as far the same way, so the colossus is
        // behind the view.
        Function<Player, Vec3[]> away = p -> new Vec3[]{anchor[0].m_82520_(-170, 8, -100), anchor[0].m_82520_(-340, 8, -200)};
        steps.add(new Step(null, away, stage.apply("to_away"), 100));
        steps.add(new Step(null, away, stage.apply("away_night"), 300));
        // Logs, then boards; 140 ticks later the next step starts driving.
        steps.add(new Step(null, null, stage.apply("to_riding").andThen(p -> MotherColossus.boardAt(p.m_19879_(), p)), 140));
        steps.add(new Step(null, null, p -> {
            log.info("PERF stage ride_night (fps just before: {})", Minecraft.m_91087_().m_260875_());
            motherForward = true;
        }, 200));
        final Vec3[] walkStart = new Vec3[1];
        Function<Player, Vec3[]> walk = p -> {
            // walkStart records the first position seen while walking.
            if (walkStart[0] == null) walkStart[0] = p.m_20182_();
            return new Vec3[]{p.m_20182_().m_82520_(-70, 24, -60), p.m_20182_().m_82520_(0, -60, 0)};
        };
        // Ninety frames, 2 ticks apart, of the driven walk.
        for (int i = 0; i < 90; i++) steps.add(new Step(String.format("cp_walk_%03d", i), walk, null, -2));
        // Waits 220 ticks with no camera before the day stages.
        steps.add(new Step(null, null, null, 220));
        steps.add(new Step(null, null, stage.apply("to_ride_day").andThen(p -> p.m_284548_().m_8615_(6000L)), 100));
        steps.add(new Step(null, null, stage.apply("ride_day"), 500));
        // Ends by clearing motherForward so the key is released.
        steps.add(new Step(null, null, stage.apply("end").andThen(p -> motherForward = false), 20));
    }

    /** The colossus at sea: summoned over the nearest ocean, ridden by day and by night, and striking from the water. */
    private static void colossusSea(List<Step> steps) {
        // Ocean scene: the player is flown over water, set on the surface, and casts there; she is
        // then ridden by day and night and made to attack, with bird frames at the end.
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        // Summoning point on the water, set in the surface step and used by the fixed cameras that
        // follow.
        final Vec3[] set = new Vec3[1];
        // Returns a server action that logs the stage, her state and the player position.
        Function<String, Consumer<ServerPlayer>> note = stage -> p -> log.info("SEA CHECK {}: {} / player {}", stage, MotherColossus.describe(p.m_19879_()), p.m_20182_());
        steps.add(new Step(null, null, path(4).andThen(p -> {
            // Searches around the player for a biome with the tag, with radius 8000 and sampling
            // steps of 32 and 64 as passed.
            var found = p.m_284548_().m_215069_(b -> b.m_203656_(net.minecraft.tags.BiomeTags.f_207602_), p.m_20183_(), 8000, 32, 64);
            // When nothing is found the player stays over its own block and the log says so.
            BlockPos at = found == null ? p.m_20183_() : found.getFirst();
            log.info("SEA CHECK sailing to {} ({})", at, found == null ? "no ocean found" : found.getSecond().m_203543_());
            // fly above it
            p.m_150110_().f_35936_ = true;
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            // The 260-tick delay gives the destination time to load before the surface step reads
            // heightmaps there.
            p.f_8906_.m_9774_(at.m_123341_() + 0.5, 70, at.m_123343_() + 0.5, p.m_146908_(), 0);
        }), 260));

        // come down to the surface and cast
        steps.add(new Step(null, null, p -> {
            // Noon, clear weather for 6000 ticks, then the player is dropped to 0.3 above the
            // topmost motion-blocking block and casts.
            ServerLevel level = p.m_284548_();
            level.m_8615_(6000L);
            level.m_8606_(6000, 0, false, false);
            // The heightmap value is one above the top block, so surface - 1 is the block that
            // gets logged.
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_146903_(), p.m_146907_());
            log.info("SEA CHECK surface {} at {} is {}", surface, p.m_20183_(), level.m_8055_(new BlockPos(p.m_146903_(), surface - 1, p.m_146907_())));
            // Stored a fraction under the top of the surface block; the fixed cameras that follow
            // measure from this point.
            set[0] = new Vec3(p.m_20185_(), surface - 1 + 8.0 / 9.0, p.m_20189_());
            p.f_8906_.m_9774_(p.m_20185_(), surface + 0.3, p.m_20189_(), p.m_146908_(), 0);
            // Logs whether a fresh MotherColossus instance reports it can start here, before the
            // cast.
            log.info("SEA CHECK can she come here: {} / flying {}", new MotherColossus().canStart(p), p.m_150110_().f_35935_);
            cast(p);
        }, 2));

        // rise, hoofAtEye and above all measure from set[0], so they stay fixed while the player
        // rides away.
        Function<Player, Vec3[]> rise = p -> new Vec3[]{set[0].m_82520_(-80, 6, -46), set[0].m_82520_(0, 36, 0)};
        Function<Player, Vec3[]> hoofAtEye = p -> new Vec3[]{set[0].m_82520_(-30, 9, -26), set[0].m_82520_(0, 2, 0)};
        Function<Player, Vec3[]> above = p -> new Vec3[]{set[0].m_82520_(-34, 96, -60), set[0].m_82520_(0, 0, 8)};
        steps.add(new Step(null, null, note.apply("casting"), 70));
        steps.add(new Step("cs_rise1", rise, null, 70));
        steps.add(new Step("cs_rise2", rise, null, 150));
        steps.add(new Step("cs_low", rise, note.apply("standing"), 8));
        steps.add(new Step("cs_hoof", hoofAtEye, null, 8));
        steps.add(new Step("cs_above", above, null, 8));

        // Boards, then drives 140 ticks later.
        steps.add(new Step(null, null, p -> MotherColossus.boardAt(p.m_19879_(), p), 140));
        steps.add(new Step(null, null, p -> motherForward = true, 60));
        Function<Player, Vec3[]> sway = p -> new Vec3[]{p.m_20182_().m_82520_(-90, -52, -70), p.m_20182_().m_82520_(0, -50, 0)};
        // Sixty frames 3 ticks apart; sway follows the rider from 52 below.
        for (int i = 0; i < 60; i++) steps.add(new Step(String.format("cs_walk_%03d", i), sway, null, -3));
        steps.add(new Step("cs_ride", null, note.apply("walking"), 40));
        // The eye is 30 blocks ahead of the player along the flat look, aimed at a point 110
        // behind and 70 down, looking back over the route just ridden.
        steps.add(new Step("cs_wake", p -> {
            Vec3 fwd = p.m_20154_();
            // back is the flattened look scaled by -1, so back.scale(-30) points 30 blocks
            // forward.
            Vec3 back = new Vec3(fwd.f_82479_, 0, fwd.f_82481_).m_82541_().m_82490_(-1);
            return new Vec3[]{p.m_20182_().m_82520_(0, 2, 0).m_82549_(back.m_82490_(-30)), p.m_20182_().m_82549_(back.m_82490_(110)).m_82520_(0, -70, 0)};
        }, p -> motherForward = false, 80));
        // the sea by night
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(15000L), 230));
        // Night was set 230 ticks earlier.
        steps.add(new Step("cs_night_ride", null, null, 4));
        steps.add(new Step("cs_night_low", p -> new Vec3[]{p.m_20182_().m_82520_(-80, -58, -46), p.m_20182_().m_82520_(0, -40, 0)}, null, 8));
        steps.add(new Step("cs_night_hoof", p -> new Vec3[]{p.m_20182_().m_82520_(-30, -60, -26), p.m_20182_().m_82520_(0, -66, 0)}, null, 8));
        steps.add(new Step(null, null, p -> motherForward = true, 40));
        for (int i = 0; i < 40; i++) steps.add(new Step(String.format("cs_nwalk_%03d", i), sway, null, -3));
        // Stops, then returns to noon; the 200-tick wait lets her settle before the attack.
        steps.add(new Step(null, null, note.apply("stopping").andThen(p -> { motherForward = false; p.m_284548_().m_8615_(6000L); }), 200));
        // turn aside and look down
        steps.add(new Step(null, null, p -> { float y = 33, hdg = p.m_146908_() + 20; p.m_146926_(y); p.m_146922_(hdg);
            // Yaw and pitch are set on both sides, as in the other scenes, so the client view
            // matches the server.
            Minecraft.m_91087_().execute(() -> { var lp = Minecraft.m_91087_().f_91074_; if (lp != null) { lp.m_146926_(y); lp.m_146922_(hdg); } }); }, 20));
        // tap, then great
        steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 2));
        // Tap: true then false a tick apart, followed by 22 frames 3 ticks apart.
        steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
        for (int i = 0; i < 22; i++) steps.add(new Step(String.format("cs_tap_%03d", i), null, null, -3));
        // Great: 14 frames 4 ticks apart while held, then 30 frames 3 ticks apart after release,
        // numbered on from 14.
        steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 1));
        for (int i = 0; i < 14; i++) steps.add(new Step(String.format("cs_great_%03d", i), null, null, -4));
        steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
        for (int i = 14; i < 44; i++) steps.add(new Step(String.format("cs_great_%03d", i), null, null, -3));
        java.util.function.Function<Player, Vec3[]> birds = p -> new Vec3[]{p.m_20182_().m_82520_(-44, 14, -30), p.m_20182_().m_82520_(0, 18, 0)};
        // Waits 400 ticks, then takes 60 bird frames 20 ticks apart.
        steps.add(new Step(null, null, null, 400));
        for (int i = 0; i < 60; i++) steps.add(new Step(String.format("cs_birds_%03d", i), birds, null, -20));
        java.util.function.Function<Player, Vec3[]> nearFlock = p -> new Vec3[]{p.m_20182_().m_82520_(-20, 16, -14), p.m_20182_().m_82520_(0, 20, 0)};
        steps.add(new Step("cs_birds_near", nearFlock, null, 4));
        steps.add(new Step("cs_birds_ride", null, null, 4));
        // low2() follows the rider from 58 below.
        steps.add(new Step("cs_birds_low", low2(), null, 4));
        // Driving starts just before the flush frames, so the frames catch what moving does.
        steps.add(new Step(null, null, p -> motherForward = true, 2));
        for (int i = 0; i < 40; i++) steps.add(new Step(String.format("cs_flush_%03d", i), birds, null, -4));
        steps.add(new Step(null, null, note.apply("end").andThen(p -> motherForward = false), 10));
    }

    /** A whole day's round of rites seen from one fixed camera: day, dusk, night, dawn, day. */
    private static void colossusCloudRite(List<Step> steps) {
        // Fixed camera: its first evaluation stores the player position, and the camera never
        // moves after that.
        final Vec3[] set = new Vec3[1];
        java.util.function.Function<Player, Vec3[]> horizontal = p -> {
            if (set[0] == null) set[0] = p.m_20182_();
            return new Vec3[]{set[0].m_82520_(-110, 14, -70), set[0].m_82520_(0, 38, 0)};
        };
        // Standard summon at noon, then one frame each at day, dusk, night, dawn and day again.
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        steps.add(new Step("cr_day", horizontal, null, 10));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(12750L), 2));
        // Forty frames 20 ticks apart, 800 ticks of the dusk rite, at one frame per second of game
        // time.
        for (int i = 0; i < 40; i++) steps.add(new Step(String.format("cr_dusk_%03d", i), horizontal, null, -20));
        steps.add(new Step("cr_night", horizontal, null, 10));
        // Jumps to 22750 before the dawn frames.
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(22750L), 2));
        for (int i = 0; i < 40; i++) steps.add(new Step(String.format("cr_dawn_%03d", i), horizontal, null, -20));
        steps.add(new Step("cr_day2", horizontal, null, 10));
    }

    /** Driven across hill country: find a hill, summon her on open ground, ride her over it. */
    private static void colossusHills(List<Step> steps) {
        // Hill-driving scene: the player is flown to a hill found from generated heights, summons
        // on the nearest leaf-free column, and drives her with previewDrive set while cameras
        // track from the side.
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        // One server task searches for the hill and flies the player to it; the 300-tick delay
        // gives the destination time to load.
        steps.add(new Step(null, null, path(4).andThen(p -> {
            ServerLevel level = p.m_284548_();
            ServerChunkCache cache = level.m_7726_();
            // generated surface height, without loading the chunk
            IntBinaryOperator sky = (x, z) -> cache.m_8481_()
                    .m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, cache.m_214994_());
            // rings outward: a peak of at least 150 that stands 30 above the ground 90 blocks off
            int studyX = p.m_146903_(), studyZ = p.m_146907_();
            // Defaults to the player's own column with height -1 when no ring sample qualifies.
            int hx = studyX, hz = studyZ, height = -1;
            search:
            for (int ring = 256; ring <= 12000; ring += 256) {
                // Samples per ring: max(8, ring/96), so ring 256 gets 8, 960 gets 10 and 12000
                // gets 125.
                for (int i = 0; i < Math.max(8, ring / 96); i++) {
                    double angle = i * Math.PI * 2 / Math.max(8, ring / 96);
                    int x = studyX + (int) (Math.cos(angle) * ring), z = studyZ + (int) (Math.sin(angle) * ring);
                    // Stops at the first qualifying sample, so nearer rings win, and within a ring
                    // the sample taken first wins.
                    int h = sky.applyAsInt(x, z);
                    // Qualifies when the height is at least 150 and stands at least 30 above the
                    // lowest of four points 90 blocks away: 170 with neighbours 160, 145, 150 and
                    // 165 passes (170 - 145 = 25 fails; 180 would pass).
                    if (h >= 150 && h - Math.min(
                            Math.min(sky.applyAsInt(x + 90, z), sky.applyAsInt(x - 90, z)),
                            Math.min(sky.applyAsInt(x, z + 90), sky.applyAsInt(x, z - 90))) >= 30) {
                        hx = x; hz = z; height = h; break search;
                    }
                }
            }
            // FW_AUTHORITY_PREVIEW_HILL=x,z names the hill instead
            String pin = System.getenv("FW_AUTHORITY_PREVIEW_HILL");
            // A value with a comma replaces the search result; the part before the first comma is
            // x and the part after is z.
            if (pin != null && pin.contains(",")) {
                hx = Integer.parseInt(pin.split(",")[0].trim());
                hz = Integer.parseInt(pin.split(",")[1].trim());
                height = sky.applyAsInt(hx, hz);
            }
            // Logs the chosen hill before teleporting.
            log.info("HILL CHECK going to ({}, {}, {})", hx, height, hz);
            // Teleports 40 above the larger of the height and 200, so 240 when no hill was found.
            p.f_8906_.m_9774_(hx + 0.5, Math.max(height, 200) + 40, hz + 0.5, p.m_146908_(), 0);
        }), 300));
        // Looks for nearby ground with nothing above it, sets the player there and casts; its
        // 300-tick delay gives the cast time before boarding.
        steps.add(new Step(null, null, p -> {
            ServerLevel level = p.m_284548_();
            level.m_8615_(6000L);
            level.m_8606_(6000, 0, false, false);
            // nearest column with no leaves above the ground
            int px = p.m_146903_(), pz = p.m_146907_();
            // Falls back to the player's own column when no ring cell qualifies.
            double lx = px + 0.5, lz = pz + 0.5;
            // Square rings of radius 0 to 40 in steps of 2, scanning only perimeter cells of each
            // ring, so nearer rings are tried first.
            outer:
            for (int r = 0; r <= 40; r += 2) {
                for (int dx = -r; dx <= r; dx += 2) {
                    for (int dz = -r; dz <= r; dz += 2) {
                        // Skips interior cells already covered by smaller rings.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int raw = level.m_6924_(Heightmap.Types.WORLD_SURFACE, px + dx, pz + dz);
                        // Qualifies when the world-surface height equals the height that ignores
                        // leaves, so no leaf block tops that column.
                        if (raw == level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px + dx, pz + dz)) {
                            lx = px + dx + 0.5; lz = pz + dz + 0.5; break outer;
                        }
                    }
                }
            }
            // Re-reads the ground at the chosen column so the player stands 0.3 above it.
            int ly = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(lx), (int) Math.floor(lz));
            p.f_8906_.m_9774_(lx, ly + 0.3, lz, p.m_146908_(), 0);
            log.info("HILL CHECK ground at {}, she can come: {}", ly, new MotherColossus().canStart(p));
            cast(p);
        }, 300));
        // Boards, then 140 ticks later aims and starts driving.
        steps.add(new Step(null, null, p -> MotherColossus.boardAt(p.m_19879_(), p), 140));
        // face the highest loaded ground ahead, preferring headings close to the current one
        Consumer<ServerPlayer> aim = p -> {
            // Scores 24 headings and faces the best one, chosen by mean ground height ahead with a
            // cost for turning.
            ServerLevel level = p.m_284548_();
            // Keeps the current yaw when no heading gets three loaded samples.
            double heading = p.m_146908_();
            double bestScore = Double.NEGATIVE_INFINITY;
            // Headings 15 degrees apart, 0 to 345.
            for (int i = 0; i < 24; i++) {
                double h = i * 15.0;
                double rad = Math.toRadians(h);
                double sum = 0.0;
                int count = 0;
                // Nine samples from 40 to 200 blocks ahead in steps of 20.
                for (double d = 40.0; d <= 200.0; d += 20.0) {
                    // -sin and +cos match the yaw convention used in frame(): heading 0 points
                    // along +z and heading 90 along -x.
                    int x = (int) Math.floor(p.m_20185_() - Math.sin(rad) * d);
                    int z = (int) Math.floor(p.m_20189_() + Math.cos(rad) * d);
                    // Samples only chunks already loaded, so the search does not load terrain.
                    if (level.m_7232_(SectionPos.m_123171_(x), SectionPos.m_123171_(z))) {
                        sum += level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        count++;
                    }
                }
                // At least three samples are needed for a heading to compete.
                if (count >= 3) {
                    // Turning away costs 0.06 per degree of the heading difference Mth returns: a
                    // reversal costs 10.8 blocks of mean height, 90 degrees costs 5.4.
                    double score = sum / count - Math.abs(Mth.m_14175_(h - p.m_146908_())) * 0.06;
                    if (score > bestScore) { bestScore = score; heading = h; }
                }
            }
            // Pitch 20 is set on both server and client, as in the other aim steps.
            float yaw = (float) heading;
            float pitch = 20.0F;
            p.m_146922_(yaw);
            p.m_146926_(pitch);
            Minecraft.m_91087_().execute(() -> {
                LocalPlayer lp = Minecraft.m_91087_().f_91074_;
                if (lp != null) { lp.m_146922_(yaw); lp.m_146926_(pitch); }
            });
            log.info("HILL CHECK at {} heading {}, {}", p.m_20183_(), yaw, MotherColossus.describe(p.m_19879_()));
        };
        // Aims first, then sets the static flag on MotherColossus that drives her in this scene.
        steps.add(new Step(null, null, aim.andThen(p -> MotherColossus.previewDrive = true), 120));
        // Shared between both cameras, so a side switch made in one view carries over into the
        // other.
        double[] side = {1.0};
        // Side view: 105 across, eye 46 below the player, aimed 62 below, centred 26 behind.
        Function<Player, Vec3[]> sideView = p -> viewBeside(p, 105.0, -46.0, -62.0, 26.0, side);
        Function<Player, Vec3[]> legsView = p -> viewBeside(p, 56.0, -76.0, -78.0, 28.0, side);
        // Six blocks of 50 side frames, 2 ticks apart, with a re-aim after each block so the
        // heading follows the terrain.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 50; j++) steps.add(new Step(String.format("ch_side_%03d", i * 50 + j), sideView, null, -2));
            steps.add(new Step(null, null, aim, 1));
        }
        // Four blocks of 50 leg frames, numbered on from 0 and re-aimed after each block.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 50; j++) steps.add(new Step(String.format("ch_legs_%03d", i * 50 + j), legsView, null, -2));
            steps.add(new Step(null, null, aim, 1));
        }
        // Eighty frames from the rider's own view.
        for (int i = 0; i < 80; i++) steps.add(new Step(String.format("ch_ride_%03d", i), null, null, -2));
        // Stops driving, then waits 200 ticks before the standing shots.
        steps.add(new Step(null, null, p -> MotherColossus.previewDrive = false, 200));
        steps.add(new Step("ch_stand_side", sideView, null, 4));
        steps.add(new Step("ch_stand_legs", legsView, null, 4));
        steps.add(new Step(null, null, p -> log.info("HILL CHECK end at {} {}", p.m_20183_(), MotherColossus.describe(p.m_19879_())), 2));
    }

    /**
     * Builds a view from one side of the rider and switches sides when rising ground would bury
     * the eye, keeping the choice in side[0] across calls.
     */
    private static Vec3[] viewBeside(Player p, double across, double height, double lookHeight, double behind, double[] side) {
        // Horizontal forward, with its y set to zero before normalising.
        Vec3 f = p.m_20154_();
        Vec3 fwd = new Vec3(f.f_82479_, 0, f.f_82481_).m_82541_();
        // right is forward turned 90 degrees: forward (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // Centre of the view, behind the player by the given distance.
        Vec3 centre = p.m_20182_().m_82546_(fwd.m_82490_(behind));
        // Reads heights from the client's own level, which holds only what the client has loaded;
        // ground counts as 0 when there is no level.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ToDoubleFunction<Vec3> ground = v -> level == null ? 0.0
                : level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(v.f_82479_), (int) Math.floor(v.f_82481_));
        // side[0] is 1 or -1 and picks which side the eye sits on.
        Vec3 eye = centre.m_82549_(right.m_82490_(across * side[0]));
        Vec3 other = centre.m_82549_(right.m_82490_(-across * side[0]));
        // switch sides when a hill stands in the way and the other side is lower
        if (ground.applyAsDouble(eye) > p.m_20186_() + height + 4.0
                && ground.applyAsDouble(other) < ground.applyAsDouble(eye) - 6.0) {
            // Switches when the ground under the eye is more than 4 above the planned eye height
            // and the other side is more than 6 lower than the first.
            side[0] = -side[0];
            eye = other;
        }
        // Keeps the eye at least 6 above the ground beneath it.
        double y = Math.max(p.m_20186_() + height, ground.applyAsDouble(eye) + 6.0);
        // Aims at the centre raised by lookHeight.
        return new Vec3[]{new Vec3(eye.f_82479_, y, eye.f_82481_), centre.m_82520_(0, lookHeight, 0)};
    }

    /** Low shots beside her hoof through the dusk rite. */
    private static void colossusKneelHoof(List<Step> steps) {
        // Summoning point and heading, recorded just before the cast and read by the hoof camera.
        final Vec3[] knelt = new Vec3[1];
        final Vec3[] along = new Vec3[1];
        // Eye 4 along the heading, 26 to the side and 7 up; aim point 6 along the heading and 3
        // up.
        java.util.function.Function<Player, Vec3[]> hoof = p ->
                new Vec3[]{knelt[0].m_82549_(along[0].m_82490_(4)).m_82549_(new Vec3(-along[0].f_82481_, 0, along[0].f_82479_).m_82490_(26)).m_82520_(0, 7, 0),
                        knelt[0].m_82549_(along[0].m_82490_(6)).m_82520_(0, 3, 0)};
        // Lands at home; the next step records the point and direction, then casts.
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        // remember where she is summoned and which way the player faces
        steps.add(new Step(null, null, p -> {
            p.m_284548_().m_8615_(6000L);
            knelt[0] = p.m_20182_();
            float hdg = p.m_146908_();
            along[0] = new Vec3(-Math.sin(Math.toRadians(hdg)), 0, Math.cos(Math.toRadians(hdg)));
        }, 2));
        // Waits 280 ticks, then sets dusk.
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        // dusk
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(12750L), 2));
        // Fifty frames 14 ticks apart, 700 ticks of the rite.
        for (int i = 0; i < 50; i++) steps.add(new Step(String.format("kh_dusk_%03d", i), hoof, null, -14));
    }

    /**
     * Returns a camera 90 and 52 blocks off and 58 below the player, aimed 36 below; used for the
     * low bird frame.
     */
    private static Function<Player, Vec3[]> low2() {
        return p -> new Vec3[]{p.m_20182_().m_82520_(-90, -58, -52), p.m_20182_().m_82520_(0, -36, 0)};
    }

    /**
     * The attack sequence alone, filmed only from the rider's view, by day and by night, with no
     * targets placed.
     */
    private static void colossusRider(List<Step> steps) {
        Logger log = LoggerFactory.getLogger("AuthorityPreview");
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 280));
        steps.add(new Step(null, null, p -> MotherColossus.boardAt(p.m_19879_(), p), 140));
        // Pitch 33 and yaw 20 degrees to the right of the current one, set on both server and
        // client.
        steps.add(new Step(null, null, p -> { float y = 33, hdg = p.m_146908_() + 20; p.m_146926_(y); p.m_146922_(hdg);
            Minecraft.m_91087_().execute(() -> { LocalPlayer lp = Minecraft.m_91087_().f_91074_; if (lp != null) { lp.m_146926_(y); lp.m_146922_(hdg); } }); }, 20));
        for (int s = 0; s < 2; s++) {
            String tag = s == 0 ? "day" : "night";
            // The night pass sets time 15000 and waits 220 ticks before attacking.
            if (s == 1) steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(15000L), 220));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            // Tap: 50 frames 2 ticks apart after press and release.
            for (int i = 0; i < 50; i++) steps.add(new Step(String.format("cr_%s_tap_%03d", tag, i), null, null, -2));
            // Great: held for 32 frames, then released, followed by 78 more frames numbered from
            // 32 to 109.
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, true), 1));
            for (int i = 0; i < 32; i++) steps.add(new Step(String.format("cr_%s_great_%03d", tag, i), null, null, -2));
            steps.add(new Step(null, null, p -> GodformAuthority.colossusAttack(p, false), 1));
            for (int i = 32; i < 110; i++) steps.add(new Step(String.format("cr_%s_great_%03d", tag, i), null, null, -2));
        }
        // Final log of her state.
        steps.add(new Step(null, null, p -> log.info("RIDER CHECK done {}", MotherColossus.describe(p.m_19879_())), 2));
    }

    /** Flies 900 blocks off at night and back, checking what the client still knows of her. */
    private static void colossusFar(List<Step> steps, Logger log) {
        // Departure point, shared by the return teleport and the cameras.
        final Vec3[] left = new Vec3[1];
        // Night, flight, and a teleport 900 blocks toward +x at the larger of 60 above the current
        // height and 230; 300 ticks to arrive.
        steps.add(new Step(null, null, p -> {
            left[0] = p.m_20182_();
            p.m_284548_().m_8615_(18000L);
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            // Same yaw, pitch zero.
            p.f_8906_.m_9774_(p.m_20185_() + 900, Math.max(p.m_20186_() + 60, 230), p.m_20189_(), p.m_146908_(), 0);
        }, 300));
        steps.add(new Step(null, null, p -> log.info("COLOSSUS CHECK 900 blocks away: {} / client: {}",
                MotherColossus.describe(p.m_19879_()), ColossusClient.known(p.m_19879_())), 2));
        steps.add(new Step(null, null, p -> log.info("COLOSSUS CHECK far moons on this client: {}",
                ColossusClient.farMoonsSeen()), 2));
        // Camera 110 above the far player, aimed at the departure point raised 100.
        steps.add(new Step("cf12_second_moon", p -> new Vec3[]{p.m_20182_().m_82520_(0, 110, 0), left[0].m_82520_(0, 100, 0)}, null, 8));
        // Noon, and a teleport back 40 toward +x and 20 above the departure point; 160 ticks to
        // arrive.
        steps.add(new Step(null, null, p -> {
            p.m_284548_().m_8615_(6000L);
            // Uses the stored departure point rather than the current position, so the return
            // point does not depend on the outward trip.
            p.f_8906_.m_9774_(left[0].f_82479_ + 40, left[0].f_82480_ + 20, left[0].f_82481_, p.m_146908_(), 0);
        }, 160));
        // Logs the server-side and client-side views of her again, taken 20 ticks later.
        steps.add(new Step("cf13_back", p -> new Vec3[]{left[0].m_82520_(-70, 25, -50), left[0].m_82520_(0, 40, 0)},
                p -> log.info("COLOSSUS CHECK back: {} / client: {}",
                        MotherColossus.describe(p.m_19879_()), ColossusClient.known(p.m_19879_())), 20));
    }

    /** The wild one: her walk beside a summoned one, far off, near, ridden, struck, and her last rite. */
    private static void colossusWild(List<Step> steps, Logger log) {
        // Fixed id under which the wild one is looked up in MotherColossus and ColossusClient.
        int wildId = 2147483640; // id the wild one goes by
        // Returns a server action that logs the wild one's server state, what the client knows,
        // far moons seen, the player's position and riding, and whether each advancement is done.
        Function<String, Consumer<ServerPlayer>> report = stage -> p -> {
            ServerAdvancementManager manager = p.m_20194_().m_129889_();
            // A missing advancement is logged as false rather than failing the step.
            Advancement seen = manager.m_136041_(new ResourceLocation("fantasyweapons", "legendary/elsurun_seen"));
            Advancement book = manager.m_136041_(new ResourceLocation("fantasyweapons", "legendary/elsurun_first_summon"));
            log.info("WILD CHECK {}: {} / client: {} far moons {} / at {} riding {} seen {} book {}",
                    stage, ElsurunWanders.describe(p.m_284548_()), ColossusClient.known(wildId),
                    ColossusClient.farMoonsSeen(), p.m_20183_(), p.m_20159_(),
                    seen != null && p.m_8960_().m_135996_(seen).m_8193_(),
                    book != null && p.m_8960_().m_135996_(book).m_8193_());
        };
        // Client-side camera that reads the wild one's position from the integrated server's
        // level; it falls back to a view near the player when where() returns null.
        Function<Player, Vec3[]> wildCam = p -> {
            // Reads the server's level from the client thread, once per frame.
            ServerLevel level = Minecraft.m_91087_().m_91092_().m_129783_();
            double[] at = ElsurunWanders.where(level);
            if (at == null) return new Vec3[]{p.m_20182_().m_82520_(-40, 30, -40), p.m_20182_()};
            // Eye 110 blocks off toward -x and -z, at least 28 above her ground and 12 above its
            // own ground.
            double top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) at[0], (int) at[1]);
            double near = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) at[0] - 110, (int) at[1] - 110);
            // Aims 55 above the ground under her.
            return new Vec3[]{new Vec3(at[0] - 110, Math.max(top + 28, near + 12), at[1] - 110), new Vec3(at[0], top + 55, at[1])};
        };
        // set the player down on the ground beside her
        Consumer<ServerPlayer> beside = p -> {
            ServerLevel level = p.m_284548_();
            double[] at = ElsurunWanders.where(level);
            if (at == null) return;
            // Turns flying off before setting the player down 12 blocks from her, so the player
            // does not hover.
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            // Takes ground height from the colossus terrain helper rather than the heightmap, 0.5
            // above it.
            double ground = new ColossusServerTerrain(level).ground(at[0] + 12, at[1] + 12);
            p.f_8906_.m_9774_(at[0] + 12, ground + 0.5, at[1] + 12, p.m_146908_(), 0);
        };
        // A summoned colossus first, so the two can be seen walking side by side.
        steps.add(new Step(null, null, path(4).andThen(land()), 40));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 2));
        steps.add(new Step(null, null, AuthorityPreview::cast, 240));
        // Starts the wild one 130 toward +x and 40 toward +z from the player, with 30.0 as the
        // third argument; 300 ticks to settle.
        steps.add(new Step(null, null, p -> ElsurunWanders.beginAt(p.m_284548_(), p.m_20185_() + 130, p.m_20189_() + 40, 30.0), 300));
        steps.add(new Step(null, null, p -> log.info("WILD CHECK both walk: hers {} / summoned {} / client hers {} summoned {}",
                MotherColossus.describe(wildId), MotherColossus.describe(p.m_19879_()),
                ColossusClient.known(wildId), ColossusClient.known(p.m_19879_())), 2));
        // One frame framing both from far above.
        steps.add(new Step("ww00_both", p -> new Vec3[]{p.m_20182_().m_82520_(-120, 60, -160), p.m_20182_().m_82520_(60, 50, 20)}, null, 8));
        steps.add(new Step(null, null, AuthorityPreview::cast, 150));
        // Casts again and waits 150 ticks, then ends the wild one and logs whether both are gone.
        steps.add(new Step(null, null, p -> ElsurunWanders.endNow(p.m_284548_()), 300));
        steps.add(new Step(null, null, report.apply("the summoned one gone, she has gone too"), 2));
        // Night, and a restart 1200 blocks toward +x so the client first sees her from afar.
        steps.add(new Step(null, null, p -> {
            p.m_284548_().m_8615_(18000L);
            ElsurunWanders.beginAt(p.m_284548_(), p.m_20185_() + 1200, p.m_20189_(), 30.0);
        }, 100));
        steps.add(new Step(null, null, report.apply("far off (a point, with a moon)"), 2));
        steps.add(new Step("ww01_second_moon", p -> new Vec3[]{p.m_20182_().m_82520_(0, 40, 0), p.m_20182_().m_82520_(1200, 110, 0)}, null, 8));
        // Flies to 150 blocks short of her on the x axis; 400 ticks to arrive.
        steps.add(new Step(null, null, p -> {
            double[] at = ElsurunWanders.where(p.m_284548_());
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            // Height is the larger of 60 above the current height and 200.
            p.f_8906_.m_9774_(at[0] - 150, Math.max(p.m_20186_() + 60, 200), at[1], p.m_146908_(), 0);
        }, 400));
        steps.add(new Step(null, null, report.apply("come near (a body, tracked)"), 2));
        steps.add(new Step("ww02_night", wildCam, null, 8));
        // Sets down beside her, then boards her by the wild id.
        steps.add(new Step(null, null, beside, 30));
        // Boards by wildId instead of the player's id, since she was not summoned by this player.
        steps.add(new Step(null, null, p -> MotherColossus.boardAt(wildId, p), 40));
        steps.add(new Step(null, null, report.apply("climbed on (riding, seen, book)"), 100));
        steps.add(new Step("ww03_rider", null, null, 200));
        steps.add(new Step(null, null, report.apply("carried (she has gone her own way)"), 2));
        steps.add(new Step(null, null, p -> p.m_8127_(), 40));
        steps.add(new Step(null, null, report.apply("set down"), 2));
        // Hits her body directly for 500 with a player damage source and logs whether the hit was
        // taken and her health before and after.
        steps.add(new Step(null, null, p -> {
            MotherColossus colossus = ElsurunWanders.body();
            if (colossus == null) return;
            float before = colossus.entity().m_21223_();
            // The hit is made from the player's position.
            boolean hit = colossus.entity().hit(p.m_269291_().m_269075_(p), 500.0F, p.m_20182_());
            log.info("WILD CHECK struck: accepted {} health {} -> {}", hit, before, colossus.entity().m_21223_());
        }, 20));
        steps.add(new Step(null, null, p -> log.info("WILD CHECK looks back at: {} (player {})",
                ColossusClient.noticed(wildId), p.m_19879_()), 2));
        // Jumps to 22700, just before dawn, then waits 180 ticks.
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(22700L), 180));
        steps.add(new Step(null, null, report.apply("dawn"), 60));
        steps.add(new Step("ww05_dawn_rite", wildCam, null, 400));
        steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(6000L), 200));
        steps.add(new Step(null, null, report.apply("day"), 2));
        steps.add(new Step("ww06_day", wildCam, null, 8));
        // Night again, and a flight 1600 blocks past her toward +x.
        steps.add(new Step(null, null, p -> {
            double[] at = ElsurunWanders.where(p.m_284548_());
            p.m_284548_().m_8615_(18000L);
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            // Height is the larger of 60 above the current height and 200.
            p.f_8906_.m_9774_(at[0] + 1600, Math.max(p.m_20186_() + 60, 200), at[1], p.m_146908_(), 0);
        }, 200));
        steps.add(new Step(null, null, report.apply("left behind (a point again)"), 2));
        // Aims at her column at height 150, read from the server level on the client thread.
        steps.add(new Step("ww07_moon_again", p -> {
            double[] at = ElsurunWanders.where(Minecraft.m_91087_().m_91092_().m_129783_());
            return new Vec3[]{p.m_20182_().m_82520_(0, 10, 0), new Vec3(at[0], 150, at[1])};
        }, null, 8));
        // Returns to 110 blocks short of her, at least 200 high.
        steps.add(new Step(null, null, p -> {
            double[] at = ElsurunWanders.where(p.m_284548_());
            p.f_8906_.m_9774_(at[0] - 110, Math.max(p.m_20186_(), 200), at[1], p.m_146908_(), 0);
        }, 400));
        steps.add(new Step(null, null, report.apply("back (a body again)"), 2));
        // Sets dusk and ends her, so the last-rite frames that follow see her leaving.
        steps.add(new Step(null, null, p -> {
            p.m_284548_().m_8615_(12800L);
            ElsurunWanders.endNow(p.m_284548_());
        }, 150));
        steps.add(new Step(null, null, report.apply("last rite"), 2));
        steps.add(new Step("ww08_last_rite", wildCam, null, 40));
        steps.add(new Step("ww09_going", wildCam, null, 60));
        steps.add(new Step("ww10_going", wildCam, null, 200));
        steps.add(new Step(null, null, report.apply("gone"), 2));
        steps.add(new Step("ww11_after", p -> new Vec3[]{p.m_20182_().m_82520_(0, 30, -60), p.m_20182_()}, null, 8));
    }

    /** Nights of every moon phase but the new moon must pass without her; then new moons until she comes. */
    private static void wandersRoll(List<Step> steps, Logger log) {
        // Counts new-moon nights tried before she appears.
        int[] waited = new int[1];
        // Covers moon phases 0 to 7, skipping phase 4, three nights each.
        for (int phase = 0; phase < 8; phase++) {
            // Phase 4 is left for the new-moon search below.
            if (phase == 4) continue;
            // Day 800 has phase 0 (800 % 8 = 0), so day 800+phase has that phase.
            long day = 800L + phase;
            // Each further night is 8 days later, landing on the same phase.
            for (int night = 0; night < 3; night++) {
                // Sets the time to 12100 into the chosen day: phase 1, night 2 gives (801 + 16) ×
                // 24000 + 12100 = 19,620,100.
                long time = (day + 8L * night) * 24000L + 12100L;
                steps.add(new Step(null, null, p -> p.m_284548_().m_8615_(time), 22));
                final int moon = phase;
                // Logs a failure if she exists after 22 ticks on that night.
                steps.add(new Step(null, null, p -> {
                    if (ElsurunWanders.where(p.m_284548_()) != null) {
                        log.info("WILD CHECK FAILED: she came on moon phase {}", moon);
                    }
                }, 1));
            }
        }
        steps.add(new Step(null, null, p -> log.info("WILD CHECK no other night brought her: {}",
                ElsurunWanders.describe(p.m_284548_())), 1));
        // Tries up to 40 new-moon nights; once she is present each remaining step returns at once,
        // so waited stops counting.
        for (int i = 0; i < 40; i++) {
            // Day 804 + 8×(i+10): i=0 gives day 884, and 884 % 8 = 4.
            long time = (804L + 8L * (i + 10)) * 24000L + 12100L;
            steps.add(new Step(null, null, p -> {
                // Returns without counting when she already exists.
                if (ElsurunWanders.where(p.m_284548_()) != null) return;
                waited[0]++;
                p.m_284548_().m_8615_(time);
            }, 22));
        }
        // Logs the number of tries, her distance (-1 when absent), the current moon phase and her
        // state, then ends her.
        steps.add(new Step(null, null, p -> {
            double[] at = ElsurunWanders.where(p.m_284548_());
            log.info("WILD CHECK new moons until she came: {}; she is {} blocks off, moon phase {}: {}",
                    waited[0], at == null ? -1 : (int) Math.hypot(at[0] - p.m_20185_(), at[1] - p.m_20189_()),
                    p.m_284548_().m_46941_(), ElsurunWanders.describe(p.m_284548_()));
            // Ends her so the last log can show the ended state.
            ElsurunWanders.endNow(p.m_284548_());
        }, 40));
        steps.add(new Step(null, null, p -> log.info("WILD CHECK ended: {}", ElsurunWanders.describe(p.m_284548_())), 2));
    }

    /**
     * Three very large explosions around the player, timed together.
     */
    private static void blast(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        long start = System.nanoTime();
        Vec3 at = p.m_20182_();
        // Only three of nine evenly spaced angles are used, so the blasts fall at 0, 40 and 80
        // degrees, 9 blocks out.
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2.0 / 9.0;
            double x = at.f_82479_ + Math.cos(a) * 9.0, z = at.f_82481_ + Math.sin(a) * 9.0;
            // No source entity; each blast sits on the topmost motion-blocking block of its
            // column.
            level.m_254849_(null, x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z,
                    125.0F, Level.ExplosionInteraction.MOB);
        }
        // Logs the wall time spent inside the three calls.
        LoggerFactory.getLogger("AuthorityPreview").info("BLAST three radius-125 explosions took {} ms",
                String.format("%.1f", (System.nanoTime() - start) / 1e6));
    }

    /**
     * Breaks terrain ahead of the player with pairs of explosions.
     */
    private static void wreck(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Vec3 look = p.m_20154_();
        // Flattened look direction; a look straight up or down leaves it with no length.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // Seven points 30, 52, 74 and so on up to 162 blocks ahead.
        for (int i = 0; i < 7; i++) {
            // Distances grow by 22 blocks from 30.
            Vec3 at = p.m_20182_().m_82549_(flat.m_82490_(30.0 + i * 22.0));
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
            // Power 9 at the ground level of the point.
            level.m_254849_(null, at.f_82479_, y, at.f_82481_, 9.0F, Level.ExplosionInteraction.TNT);
            // A second blast of power 7 offset 6 along +x, 3 down and 5 along -z.
            level.m_254849_(null, at.f_82479_ + 6, y - 3, at.f_82481_ - 5, 7.0F, Level.ExplosionInteraction.TNT);
        }
    }

    /** Grants the chosen path's advancement, revokes the others, clears cooldowns and dresses the player. */
    private static Consumer<ServerPlayer> path(int which) {
        // Returns a server action that sets the advancements, clears cooldowns and dresses the
        // player.
        return p -> {
            // Starts at 1, so the first entry is never looked up.
            for (int i = 1; i < PATHS.length; i++) {
                Advancement adv = p.f_8924_.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + PATHS[i]));
                // Skips advancements not found on the server.
                if (adv == null) continue;
                AdvancementProgress progress = p.m_8960_().m_135996_(adv);
                // Criteria from the first list are awarded for the chosen path; for the others,
                // criteria from the second list are revoked.
                if (i == which) {
                    for (String criterion : progress.m_8219_()) p.m_8960_().m_135988_(adv, criterion);
                } else {
                    for (String criterion : progress.m_8220_()) p.m_8960_().m_135998_(adv, criterion);
                }
            }
            // Removes the cooldown entry from the nested compound.
            CompoundTag tag = p.getPersistentData().m_128469_("PlayerPersisted");
            tag.m_128473_("fantasyweapons:authority_cooldowns");
            // Writes the compound back so the removal sticks even if the read returned a detached
            // tag.
            p.getPersistentData().m_128365_("PlayerPersisted", tag);
            // Dressing comes last so the godform refresh in dress() sees the updated advancements.
            dress(p);
        };
    }

    /**
     * Puts the four mod armor pieces on the player, then refreshes the godform state.
     */
    private static void dress(ServerPlayer p) {
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        // Refreshes after equipping, so the armor is in place when the state is worked out.
        GodformHandler.refreshGodformState(p);
    }

    /** A ring of still husks around home; below full strength every other one is weakened. */
    private static Consumer<ServerPlayer> ring(int count, float health) {
        // Removes husks within 80 blocks first, so repeated scenes do not pile up husks.
        return p -> {
            ServerLevel level = p.m_284548_();
            level.m_45976_(Husk.class, p.m_20191_().m_82400_(80)).forEach(h -> h.m_146870_());
            for (int i = 0; i < count; i++) {
                double a = i * Math.PI * 2.0 / count;
                // Radius cycles 9, 12, 15: with count 12, i=0 is at 9, i=1 at 12, i=2 at 15, i=3
                // at 9 again.
                double r = 9.0 + i % 3 * 3.0;
                double x = home.f_82479_ + Math.cos(a) * r, z = home.f_82481_ + Math.sin(a) * r;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
                Husk husk = new Husk(EntityType.f_20458_, level);
                // Each husk faces along the negative of its placement angle, in degrees.
                husk.m_7678_(x, y, z, (float) Math.toDegrees(-a), 0);
                husk.m_21557_(true);
                husk.m_21530_();
                level.m_7967_(husk);
                // Only even-indexed husks are weakened: 12 husks at 0.35 leaves 6 at 35 percent of
                // maximum health.
                if (health < 1.0F && i % 2 == 0) {
                    husk.m_21153_(husk.m_21233_() * health);
                }
            }
        };
    }

    /**
     * Every cast in the script goes through GodformAuthority.key with the server player.
     */
    private static void cast(ServerPlayer p) {
        GodformAuthority.key(p);
    }

    /** Turns the player toward one of the husks, in id order. */
    private static Consumer<ServerPlayer> look(int which) {
        // Returns a server action that turns the player toward a husk within 80 blocks, chosen by
        // index in id order.
        return p -> {
            List<Husk> husks = p.m_284548_().m_45976_(Husk.class, p.m_20191_().m_82400_(80));
            // Sorting by id makes the order stable across calls, so the same index picks the same
            // husk.
            husks.sort(Comparator.comparingInt(Husk::m_19879_));
            if (husks.isEmpty()) return;
            // Aims at the centre of the husk's box from the player's eye; an index past the end is
            // clamped to the last husk.
            Vec3 to = husks.get(Math.min(which, husks.size() - 1)).m_20191_().m_82399_().m_82546_(p.m_146892_());
            // Same yaw and pitch formulas as frame(): a target along +z gives yaw 0, along +x
            // gives -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
            // When riding, rotation is set directly; otherwise a teleport to the same spot carries
            // the new rotation to the client.
            if (p.m_20159_()) {
                p.m_146922_(yaw);
                p.m_146926_(pitch);
                p.m_5616_(yaw);
            } else {
                // Teleports to the current position, so only the facing changes.
                p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, pitch);
            }
        };
    }

    /**
     * Returns a server action that turns flight on and places the player the given height above
     * home.
     */
    private static Consumer<ServerPlayer> fly(double height) {
        return p -> {
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            // Pitch is set to zero; yaw is kept.
            p.f_8906_.m_9774_(home.f_82479_, home.f_82480_ + height, home.f_82481_, p.m_146908_(), 0);
        };
    }

    /**
     * Returns a server action that turns flight off and sets the player back on home.
     */
    private static Consumer<ServerPlayer> land() {
        return p -> {
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            p.f_8906_.m_9774_(home.f_82479_, home.f_82480_, home.f_82481_, p.m_146908_(), 0);
        };
    }

    /**
     * Starts the run the first time the title screen is set up, when the output variable is set.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Skips when already started or when the screen is not the title screen.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        // started is set before the world is made, so the title screen shown after leaving does
        // not start a second run.
        started = true;
        out = Path.of(dir);
        // The steps are built now, before any world exists.
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        // Queued rather than run directly, so the world is created after the screen event has
        // finished.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes any old save of the same name before creating the new one.
                deleteWorld(mc);
                mc.f_91066_.m_231984_().m_231514_(16);
                // Creative, normal difficulty, the fixed world name and default rules.
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed gives the same terrain on every run.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261026L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Quits the client if setup throws.
                mc.m_91395_();
            }
        });
    }

    /**
     * Advances the run once per client tick, after the tick's own work.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only while a run is active and not yet done.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        // Cleared every tick, along with the key mapping on the next line.
        mc.f_91066_.f_92126_ = false;
        // Presses or releases the key mapping to match motherForward.
        mc.f_91066_.f_92085_.m_7249_(motherForward);
        // Closes the pause screen whenever it opens, so the run is never paused.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Leaves when more than 9600 ticks have passed, unless already leaving.
        if (++timeout > 9600 && stage < 3) {
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until there is a client player and an integrated server and no screen is
                // open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                // home is set from the client's view of the player.
                home = mc.f_91074_.m_20182_();
                // Noon, three game rules turned off, and the player dressed, all in one server
                // task.
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    dress(p);
                });
                stage = 1;
                // Lets the world settle for 200 ticks before the camera is made.
                wait = 200;
            }
            case 1 -> {
                // Counts down the settle.
                if (--wait > 0) return;
                // Made against the client level once it exists.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // Added to the client level under the fixed id.
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Starts the first step.
                next(mc);
            }
            case 2 -> {
                // Frames every tick while a step is current, so moving cameras follow their
                // subject.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                // When the wait runs out, the step's shot is saved and the next step starts.
                if (--wait > 0) return;
                Step step = steps.get(index);
                // The shot is taken at the end of the step's wait, after its camera has been
                // framed for that many ticks.
                if (step.shot != null) {
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                // Waits 40 ticks after leaving, then deletes the world and quits.
                if (--wait > 0) return;
                stage = 4;
                // The world has been left by then, so the save can be deleted.
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Moves to the next step, or leaves when there are none.
     */
    private static void next(Minecraft mc) {
        index++;
        // Leaves once every step has run.
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        // The server action is queued as the step starts, so it runs before the step's wait.
        if (step.server != null) {
            onServer(mc, step.server);
        }
        // Delay -2 waits 2 ticks; delay 0 with a shot waits 3; delay 0 without one waits 1; delay
        // 14 waits 14.
        wait = step.delay < 0 ? -step.delay : Math.max(step.shot != null ? 3 : 1, step.delay);
    }

    /** Places the camera stand for this step, or goes back to the player's own view. */
    private static void frame(Minecraft mc, Step step) {
        // Does nothing while there is no client player.
        if (mc.f_91074_ == null) return;
        // Frees the mouse if it is held.
        if (mc.f_91067_.m_91600_()) {
            mc.f_91067_.m_91602_();
        }
        // This option flag follows whether the step uses the stand.
        mc.f_91066_.f_92062_ = step.camera != null;
        if (step.camera == null) {
            // Without a camera the player's own view is used, from behind when riding and first
            // person otherwise.
            mc.f_91066_.m_92157_(mc.f_91074_.m_20159_() ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        // Camera functions are called on the client thread with the client's player.
        Vec3[] view = step.camera.apply(mc.f_91074_);
        Vec3 eye = view[0];
        Vec3 dir = view[1].m_82546_(view[0]);
        // A view along +z gives yaw 0, along +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // Pitch is positive when looking down: a target below gives a negative dy, and so a
        // positive pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        // Lowers the stand by its eye height, so its eye lands on the requested point.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // no interpolation from the last spot
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        // Sets the head rotation to the same yaw.
        camera.m_5616_(yaw);
        // First person, so the view is taken from the stand's eye.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    /**
     * Saves the screen as name.png in the output directory; errors are swallowed, so a failed save
     * does not stop the run.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs an action on the server thread with the server player that has the client player's
     * UUID.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        // The id is read on the client thread, before the task is queued.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            // Skips the action when the server has no such player.
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                action.accept(p);
            }
        });
    }

    /**
     * Stops the run: releases the key, goes back to the player's view, and leaves the world.
     */
    private static void leave(Minecraft mc) {
        motherForward = false;
        mc.f_91066_.f_92085_.m_7249_(false);
        stage = 3;
        // Gives 40 ticks for saving before the world is deleted.
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // Only leaves when there is a client level.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Deletes the run's save if it exists; errors are ignored.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Does nothing when the save does not exist.
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
