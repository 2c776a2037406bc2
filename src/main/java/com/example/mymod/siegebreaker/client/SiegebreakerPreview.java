/*
 * Runs an automated capture session on the client: the first time the title screen opens with
 * FW_SIEGEBREAKER_PREVIEW set, it deletes and recreates a flat survival world. From then on
 * onClientTick drives a stage machine: server setup, camera creation, then one take after another,
 * then leaving and deleting the world. For each take, reset rebuilds the scene on the integrated
 * server, and each client tick frame pins the view, inputs due at that tick are sent to
 * SiegebreakerCombat or SiegebreakerGround, and a screenshot is written every `every` ticks. The
 * static fields index, tick, stage, wait, timeout and camera carry this state between ticks.
 * Server work goes through onServer, so it runs on the server thread after the client tick that
 * queued it.
 */
package com.example.mymod.siegebreaker.client;

import com.example.mymod.MyMod;
import com.example.mymod.siegebreaker.SiegebreakerCombat;
import com.example.mymod.siegebreaker.SiegebreakerGround;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client-side preview: creates a fresh vanilla flat world, runs the real tools, and
 * captures frames around them.
 * Triggered by the environment variable {@code FW_SIEGEBREAKER_PREVIEW}, which also sets
 * the output directory. Frames land in {@code <dir>/<take>_<tick>.png}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerPreview {

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Its value is the output directory. The same name with _ONLY or _HELMET appended is read for
   * the take filter and the helmet option.
   */
  private static final String ENV = "FW_SIEGEBREAKER_PREVIEW";
  /**
   * World folder name; deleteWorld removes it before creation and again once the run ends.
   */
  private static final String WORLD = "zz_fw_siegebreaker_preview";
  /**
   * Entity id under which the client-only armor stand camera is added to the client level.
   */
  private static final int CAMERA_ID = -535353;

  /**
   * Null until a run starts; onClientTick does nothing while it is null.
   */
  private static Path out;
  /**
   * Set on the first qualifying title screen, so later title screens, including the one after the
   * run ends, do not start again.
   */
  private static boolean started;
  /**
   * Built once per run by takes(), already filtered by the _ONLY variable.
   */
  private static List<Take> takes;

  /**
   * A take: inputs at given ticks, optionally walking, optional quakes placed up front,
   * then a frame captured every {@code every} ticks.
   *
   * @param keys   {tick, input}: 0..3 go to the combat handler, 98 logs the ground state,
   *               99 fires a chain slam and logs the ground state.
   * @param walk   {@code >0}: hold forward during the take.
   * @param rest   {@code >=0}: no targets are spawned.
   */
  private record Take(String name, @Nullable net.minecraft.world.phys.Vec3 camera,
      int[][] keys, int frames, int every, boolean killAll, int walk, int rest,
      @Nullable int[][] quakes) {
    /**
     * Plain take: walk 0, rest -1 and no quakes, which is exactly the case where reset spawns the
     * four standard targets.
     */
    Take(String name, @Nullable net.minecraft.world.phys.Vec3 camera, int[][] keys, int frames,
        int every, boolean killAll) {
      this(name, camera, keys, frames, every, killAll, 0, -1, null);
    }

    static Take walking(String name, @Nullable net.minecraft.world.phys.Vec3 camera,
        int[][] keys, int frames, int every) {
      // Walking takes never spawn targets, because reset only spawns them when walk is 0.
      return new Take(name, camera, keys, frames, every, false, 1, -1, null);
    }

    static Take rest(String name, net.minecraft.world.phys.Vec3 camera, int walk) {
      // Sixteen frames with no input; standing takes capture every 16 ticks (ticks 0 and 16),
      // walking ones every 4 (0, 4, 8, 12, 16). Rest 0 keeps reset from spawning targets.
      return new Take(name, camera, new int[0][], 16, walk == 0 ? 16 : 4, false, walk, 0, null);
    }

    static Take states(String name, net.minecraft.world.phys.Vec3 camera, int[][] keys, int frames,
        int every, int[]... quakes) {
      // Quakes are placed in reset and the keys are usually STATE logging points; a non-null quake
      // array also suppresses the standard targets.
      return new Take(name, camera, keys, frames, every, false, 0, -1, quakes);
    }

    /** Quakes and pose-only frames with no attack input. */
    static Take quakes(String name, @Nullable net.minecraft.world.phys.Vec3 camera, int frames,
        int every, int[]... quakes) {
      return new Take(name, camera, new int[0][], frames, every, false, 0, -1, quakes);
    }
  }

  /**
   * Starts at -1 so the first nextTake call moves to take 0.
   */
  private static int index = -1;
  /**
   * Tick within the current take; it runs from 0 through frames inclusive, so a take lasts frames
   * + 1 ticks after its settle wait.
   */
  private static int tick;
  /**
   * Stage of the run: 0 set up the server player, 1 wait then create the camera, 2 run takes, 3
   * wait while leaving, 4 finished. It is compared against the constants below.
   */
  private static int stage;
  /**
   * Counted across the whole run, not per take, and only while stage is below 3.
   */
  private static int timeout;
  /**
   * Shared countdown: 60 ticks before the camera is created, 30 ticks of settling at the start of
   * each take, 40 ticks while leaving.
   */
  private static int wait;
  /**
   * Client-only armor stand created in stage 1; frame moves it and makes it the render view for
   * takes that have a camera offset.
   */
  private static net.minecraft.world.entity.decoration.ArmorStand camera;
  /**
   * These four values serve both as stage numbers in onClientTick and as input codes 0..3 passed
   * to SiegebreakerCombat.input in take key lists.
   */
  private static final int A = 0;
  private static final int P = 1;
  private static final int R = 2;
  private static final int Q = 3;

  private SiegebreakerPreview() {}

  /**
   * Camera vectors are offsets from the player's feet; a null camera means the player's own
   * first-person view.
   */
  private static List<Take> takes() {
    net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(4.6, 1.5, 1.2);
    net.minecraft.world.phys.Vec3 front = new net.minecraft.world.phys.Vec3(-2.6, 1.7, 4.4);
    net.minecraft.world.phys.Vec3 high = new net.minecraft.world.phys.Vec3(3.4, 5.2, -2.6);
    net.minecraft.world.phys.Vec3 back = new net.minecraft.world.phys.Vec3(-2.8, 2.0, -3.6);
    net.minecraft.world.phys.Vec3 above = new net.minecraft.world.phys.Vec3(0.5, 9.0, 1.5);
    // A mutable copy, because later steps append takes and removeIf filters them. Each quake array
    // reads {dx, dz, level, then two previewQuake arguments}; for example {-22, 4, 1, 4, 40}
    // places a level-1 quake 22 blocks along -x and 4 along +z from the player.
    List<Take> list = new java.util.ArrayList<>(List.of(
        // A. passive forms
        new Take("a_rest", side, new int[0][], 6, 3, false),
        new Take("a_face", new net.minecraft.world.phys.Vec3(-0.5, 2.6, 1.5), new int[0][], 3, 3, false),
        new Take("a_back", new net.minecraft.world.phys.Vec3(-1.6, 2.1, -1.8), new int[0][], 3, 3, false),
        // B. the three combo frames across one cycle
        new Take("b_combo_side", side, new int[][] { {2, A}, {13, A}, {25, A} }, 60, 1, false),
        // C. the same combo from the front
        new Take("c_combo_front", front, new int[][] { {2, A}, {13, A}, {25, A} }, 60, 2, false),
        // D. charge and slam
        new Take("d_slam_side", side, new int[][] { {2, P}, {32, R} }, 56, 1, false),
        new Take("e_slam_back", back, new int[][] { {2, P}, {32, R} }, 56, 2, false),
        // F. a single tap from the front, then rapid taps and combo hits from the side
        new Take("f_tap_front", front, new int[][] { {2, P}, {3, R} }, 26, 1, false),
        new Take("f_rapid_side", side, new int[][] { {2, P}, {3, R}, {6, P}, {7, R},
            {10, P}, {11, R}, {14, P}, {15, R}, {22, A}, {30, A} }, 60, 1, false),
        // G. the tremor
        new Take("g_quake_high", high, new int[][] { {2, Q} }, 50, 1, false),
        // H. casualties: weak targets
        new Take("h_kills_above", above, new int[][] { {2, A}, {13, A}, {25, A} }, 120, 3, true),
        new Take("h_kills_low", new net.minecraft.world.phys.Vec3(3.6, 2.6, -0.5), new int[][] { {2, A}, {13, A}, {25, A}, {40, 98}, {90, 98} }, 100, 2, true),
        // I. first person over the whole kit
        new Take("i_combo_fp", null, new int[][] { {2, A}, {13, A}, {25, A} }, 60, 1, false),
        new Take("j_slam_fp", null, new int[][] { {2, P}, {32, R} }, 56, 1, false),
        new Take("k_quake_fp", null, new int[][] { {2, Q} }, 50, 1, false),
        // L. walking with it, both views
        Take.walking("m_walk_combo_side", side, new int[][] { {2, A}, {13, A}, {25, A} }, 50, 2),
        Take.walking("m_walk_slam_side", side, new int[][] { {2, P}, {22, R} }, 40, 2),
        Take.walking("m_walk_combo_tp", TP, new int[][] { {2, A}, {13, A}, {25, A} }, 50, 2),
        Take.walking("m_walk_slam_fp", null, new int[][] { {2, P}, {32, R} }, 50, 2),
        // Q. the quake accessory
        Take.quakes("q_levels_high", new net.minecraft.world.phys.Vec3(0, 24, -26), 50, 5,
            new int[] { -22, 4, 1, 4, 40 }, new int[] { -10, 4, 2, 8, 200 },
            new int[] { 12, 4, 3, 12, 200 }, new int[] { 0, 34, 4, 18, 300 }), // the whole ladder
        Take.quakes("q_l2_fp", null, 60, 4, new int[][] { { 0, 6, 2, 8, 200 } }),
        Take.quakes("q_l3_fp", null, 60, 4, new int[][] { { 0, 8, 3, 12, 200 } }),
        Take.quakes("q_l4_fp", null, 60, 4, new int[][] { { 0, 12, 4, 24, 300 } }),
        new Take("q_chain_high", new net.minecraft.world.phys.Vec3(0, 26, -22), new int[][] { {4, CHAIN}, {34, CHAIN}, {64, CHAIN}, {94, CHAIN} }, 126, 3, false, 0, 0, null),
        Take.states("q_touch_twos", new net.minecraft.world.phys.Vec3(0, 16, -14), new int[][] { {1, STATE}, {10, STATE} }, 20, 4,
            new int[] { -7, 10, 2, 8, 200 }, new int[] { 8, 10, 2, 8, 200 }),
        Take.states("q_touch_ones", new net.minecraft.world.phys.Vec3(0, 12, -10), new int[][] { {1, STATE}, {10, STATE} }, 24, 4,
            new int[] { -4, 8, 1, 4, 40 }, new int[] { 3, 8, 1, 4, 40 },
            new int[] { -4, 3, 1, 4, 40 }, new int[] { 3, 3, 1, 4, 40 }),
        Take.states("q_step_down", new net.minecraft.world.phys.Vec3(0, 16, -14), new int[][] { {1, STATE}, {24, STATE} }, 30, 6,
            new int[][] { { 0, 8, 3, 12, 20 } }),
        Take.states("q_hole_kills", new net.minecraft.world.phys.Vec3(0, 22, -18), new int[][] { {1, STATE}, {25, STATE}, {45, STATE}, {65, STATE} }, 70, 5,
            new int[][] { { 0, 0, 4, 16, 400 } }),
        // Pull probe: logs target distances every ten ticks
        Take.states("q_pull_l3", new net.minecraft.world.phys.Vec3(0, 14, -8), new int[][] { {0, STATE}, {10, STATE}, {20, STATE}, {30, STATE}, {40, STATE}, {50, STATE}, {60, STATE} }, 64, 1,
            new int[][] { { 0, 8, 3, 12, 400 } }),
        Take.quakes("q_l3_tp", new net.minecraft.world.phys.Vec3(0, 3.5, -6), 60, 4, new int[][] { { 0, 7, 3, 12, 200 } }),
        Take.quakes("q_l2_tp", new net.minecraft.world.phys.Vec3(0, 3.5, -6), 60, 4, new int[][] { { 0, 5, 2, 8, 200 } }),
        Take.quakes("q_l4_tp", new net.minecraft.world.phys.Vec3(0, 3.5, -6), 60, 4, new int[][] { { 0, 7, 4, 18, 300 } }),
        Take.quakes("q_l4_low", new net.minecraft.world.phys.Vec3(-16, 2.2, -14), 60, 4, new int[][] { { 0, 8, 4, 24, 300 } }),
        Take.quakes("q_l4_big_high", new net.minecraft.world.phys.Vec3(0, 34, -30), 60, 6, new int[][] { { 0, 8, 4, 36, 300 } })
    ));
    // Z. uneven ground: high and first person over the L4 ring, then high over L3
    list.add(Take.quakes("z_hill_l4_high", new net.minecraft.world.phys.Vec3(0, 26, -24), 40, 5, new int[][] { { 0, 8, 4, 26, 300 } }));
    list.add(Take.quakes("z_hill_l4_fp", null, 40, 5, new int[][] { { 0, 8, 4, 26, 300 } }));
    list.add(Take.quakes("z_hill_l3_high", new net.minecraft.world.phys.Vec3(0, 20, -18), 40, 5, new int[][] { { 0, 8, 3, 12, 200 } }));
    // R. long standing rest, from all three angles, still and walking
    for (Pose3 p : List.of(
        new Pose3("side", new net.minecraft.world.phys.Vec3(-3.4, 1.3, 0.8)),
        new Pose3("front", new net.minecraft.world.phys.Vec3(2.2, 1.5, 3.6)),
        new Pose3("tp", TP))) {
      // Each of the three poses adds a standing and a walking rest take, six takes in all.
      list.add(Take.rest("r_" + p.name + "_stand", p.at, 0));
      list.add(Take.rest("r_" + p.name + "_walk", p.at, 1));
    }
    // Optional take filter: FW_SIEGEBREAKER_PREVIEW_ONLY=k_quake,m_walk limits the run to
    // take names containing any of the listed parts.
    String only = System.getenv(ENV + "_ONLY");
    // Unset or blank keeps every take.
    if (only != null && !only.isBlank()) {
      // Parts are split on commas without trimming, so "k_quake, m_walk" looks for " m_walk" with
      // a leading space.
      List<String> keep = List.of(only.split(","));
      // Substring match: "k_quake,m_walk" keeps k_quake_fp and all four m_walk_* takes and drops
      // the rest.
      list.removeIf(t -> keep.stream().noneMatch(t.name::contains));
    }
    return list;
  }

  private record Pose3(String name, net.minecraft.world.phys.Vec3 at) {}

  /** Third-person camera offset behind the player. */
  private static final net.minecraft.world.phys.Vec3 TP =
      new net.minecraft.world.phys.Vec3(0, 1.62, -4.0);

  /** Whether the rolling terrain for the {@code z_hill_*} takes has been built in this world. */
  private static boolean hills;

  /**
   * Spawns a zombie at dist blocks from the player on a bearing of yaw degrees, offset by
   * (-sin(yaw) * dist, 0, cos(yaw) * dist). For yaw -25 and dist 2.6 that is about (+1.10, 0,
   * +2.36), and yaw 0 puts the zombie straight along +z.
   */
  private static void target(ServerPlayer player, double dist, double yaw, float hp) {
    ServerLevel level = player.m_284548_();
    net.minecraft.world.entity.monster.Zombie zombie =
        net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
    if (zombie == null) {
      return;
    }
    // This bearing convention matches the yaw formula in frame, so targets and camera share one
    // notion of direction.
    double rad = Math.toRadians(yaw);
    net.minecraft.world.phys.Vec3 out =
        player.m_20182_().m_82520_(-Math.sin(rad) * dist, 0, Math.cos(rad) * dist);
    zombie.m_7678_(out.f_82479_, out.f_82480_, out.f_82481_, 180f, 0f);
    zombie.m_21557_(true);
    zombie.m_21530_();
    zombie.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
        .m_22100_(1000.0);
    // Health is set after the attribute change, to 6 for killAll takes and 1000 otherwise.
    zombie.m_21153_(hp);
    level.m_7967_(zombie);
  }

  /**
   * Order matters: old ground effects and nearby creatures are cleared, the player is moved to a
   * fixed spot, and only then are targets and quakes placed relative to the new position.
   */
  private static void reset(ServerPlayer player, Take take) {
    boolean live = take.killAll;
    // clear the ground effects of the previous take
    SiegebreakerGround.previewClear(player.m_284548_());
    // The hills flag is static and never cleared, so the terrain is built once, at the first
    // z_hill take, and stays for every later take in the same world.
    if (take.name.startsWith("z_hill") && !hills) {
      hills = true;
      hills(player.m_284548_(), player.m_20183_());
    }
    ServerLevel level = player.m_284548_();
    // Removes every non-player living entity within 30 blocks of the player's box, which includes
    // the previous take's targets.
    for (LivingEntity e : level.m_6443_(LivingEntity.class,
        player.m_20191_().m_82400_(30), m -> !(m instanceof ServerPlayer))) {
      e.m_146870_();
    }
    // once the hills exist, stand on top of the terrain
    double landY = hills ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 8, 8) : player.m_20186_();
    // Every take starts at (8.5, landY, 8.5) with yaw and pitch 0, near the middle of the hill
    // area.
    player.m_8999_(level, 8.5, landY, 8.5, 0f, 0f);
    float hp = live ? 6f : 1000f;
    // Only plain takes get the four standard targets; walking, rest and quake takes have none.
    if (take.walk == 0 && take.rest < 0 && take.quakes == null) {
      target(player, 2.6, -25, hp);
      target(player, 3.0, 20, hp);
      target(player, 4.4, 0, hp);
      target(player, 5.5, -40, hp);
    }
    if (take.quakes != null) {
      for (int[] q : take.quakes) { // {dx, dz, level, then two further previewQuake arguments}
        // The last argument is true for level 4 or higher, or for any take whose name contains
        // "step", so q_step_down passes true even at level 3.
        SiegebreakerGround.previewQuake(player,
            player.m_20182_().m_82520_(q[0], 0, q[1]), q[2], q[3], q[4],
            q[2] >= 4 || take.name.contains("step"));
      }
    }
    if (take.name.contains("pull")) {
      // The pull centre is 8 blocks along +z from the player.
      pullTake(player, player.m_20182_().m_82520_(0, 0, 8));
    }
    // targets of rising health, each at its own distance and bearing
    if (take.name.contains("hole_kills")) {
      // Thirteen targets with rising distance, bearing and health: i = 0 is 3.0 blocks at 0
      // degrees with 2 hp, and i = 12 is 13.8 blocks at 600 degrees (240) with 50 hp.
      for (int i = 0; i < 13; i++) {
        target(player, 3.0 + i * 0.9, i * 50f, 2 + i * 4f);
      }
    }
    // Only the exact value "1" equips the helmet.
    if ("1".equals(System.getenv(ENV + "_HELMET"))) {
      player.m_8061_(
          net.minecraft.world.entity.EquipmentSlot.HEAD,
          new net.minecraft.world.item.ItemStack(MyMod.SETTING_SUN.get()));
    }
    net.minecraft.world.item.ItemStack main = player.m_21205_();
    // Writes the int tag again on every reset to the main-hand stack, which stage 0 set to the
    // Siegebreaker in slot 0.
    main.m_41784_().m_128405_("fw_siege_xianzhen", 80);
  }

  @SubscribeEvent
  public static void onScreenInit(ScreenEvent.Init.Post event) {
    // Only the first title screen after launch can start a run.
    if (started || !(event.getScreen() instanceof TitleScreen)) {
      return;
    }
    String path = System.getenv(ENV);
    if (path == null || path.isBlank()) {
      return;
    }
    started = true;
    out = Path.of(path);
    takes = takes();
    Minecraft mc = Minecraft.m_91087_();
    // World creation is queued on the client executor rather than run inside the screen event.
    mc.m_18707_(
        () -> {
          try {
            java.nio.file.Files.createDirectories(out);
            // Deleting first means each run starts from the same world.
            deleteWorld(mc); // fresh world every run keeps frames consistent
            LevelSettings settings =
                new LevelSettings(
                    WORLD,
                    GameType.SURVIVAL,
                    false,
                    Difficulty.PEACEFUL,
                    true,
                    new net.minecraft.world.level.GameRules(),
                    WorldDataConfiguration.DEFAULT);
            // Creates and opens WORLD using the flat preset taken from the world-preset registry.
            mc.m_231466_()
                .m_233157_(
                    WORLD,
                    settings,
                    new WorldOptions(20261103L, false, false),
                    access ->
                        access.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_)
                            .m_203334_()
                            .m_247748_());
          } catch (Exception e) {
            // On failure it logs and makes the same call that ends a finished run.
            LOGGER.error("Siegebreaker preview could not create its world", e);
            mc.m_91395_();
          }
        });
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Acts only in the END phase and only while a run is active; stage 4 means done.
    if (event.phase != TickEvent.Phase.END || out == null || stage > Q) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    mc.f_91066_.f_92125_ = false;
    // A pause screen would stop the sequence, so it is closed every tick.
    if (mc.f_91080_ instanceof PauseScreen) {
      mc.m_91152_(null);
    }
    // Example: at 20 ticks per second, 7200 ticks give the whole run six minutes before leave is
    // forced.
    if (stage < Q && ++timeout > 7200) {
      LOGGER.error("Siegebreaker preview timed out at stage {}", stage);
      leave(mc);
      return;
    }
    // Stage 3 waits the 40 ticks set by leave, then deletes the world and finishes.
    if (stage == Q) {
      if (--wait > 0) {
        return;
      }
      stage = 4;
      deleteWorld(mc);
      LOGGER.info("Siegebreaker preview done: {}", out.toAbsolutePath());
      mc.m_91395_();
      return;
    }
    // Stage 1 waits 60 ticks after setup, then adds the armor stand to the client level and starts
    // the first take.
    if (stage == P) {
      if (--wait > 0) {
        return;
      }
      camera = new net.minecraft.world.entity.decoration.ArmorStand(
          net.minecraft.world.entity.EntityType.f_20529_, mc.f_91073_);
      camera.m_6842_(true);
      camera.m_20242_(true);
      mc.f_91073_.m_104627_(CAMERA_ID, camera);
      stage = R;
      nextTake(mc);
      return;
    }
    if (stage != R) {
      // Stage 0 waits until a player and integrated server exist and no screen is open.
      if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
        return;
      }
      onServer(mc, player -> {
        ServerLevel level = player.m_284548_();
        // Time 6000 is fixed each run so frames differ only in pose.
        level.m_8615_(6000L); // noon: frames compare poses, not lighting
        level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_)
            .m_46246_(false, level.m_7654_());
        // no day cycle, no mob spawning
        level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46134_)
            .m_46246_(false, level.m_7654_());
        level.m_7654_().m_129827_(net.minecraft.world.Difficulty.EASY, true);
        player.m_150109_().m_6836_(0,
            new ItemStack(MyMod.SIEGEBREAKER.get()));
        // Selecting slot 0 makes the new Siegebreaker the main-hand item that reset tags.
        player.m_150109_().f_35977_ = 0;
        // Effect lasts 18000 ticks at amplifier 4, longer than the run's 7200-tick limit.
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.f_19606_, 18000, 4, false, false));
      });
      stage = P;
      wait = 60;
      return;
    }
    Take take = takes.get(index);
    // Settle phase: the view is pinned but tick does not advance and nothing is captured.
    if (wait > 0) {
      wait--;
      frame(mc, take);
      // walking takes start moving shortly before capture begins
      mc.f_91066_.f_92085_.m_7249_(take.walk > 0 && wait < 10);
      return;
    }
    // The view is pinned before inputs and capture so each frame uses the take's framing; inputs
    // queued here only take effect when the server thread runs them.
    frame(mc, take);
    mc.f_91066_.f_92085_.m_7249_(take.walk > 0);
    // Several keys with the same tick all fire; a key at tick 0 fires on the first tick after
    // settling.
    for (int[] key : take.keys) {
      if (key[0] == tick) {
        input(mc, key[1]);
      }
    }
    // For example, every 3 and frames 6 writes a_rest_000, a_rest_003 and a_rest_006.
    if (tick % take.every == 0) {
      capture(mc, String.format("%s_%03d", take.name, tick));
    }
    // Moves on after tick passes frames, so tick frames itself is still played and can be
    // captured.
    if (++tick > take.frames) {
      nextTake(mc);
    }
  }

  private static void nextTake(Minecraft mc) {
    // Reaching the end of the list hands over to leave, which sets stage 3.
    index++;
    if (index >= takes.size()) {
      leave(mc);
      return;
    }
    Take take = takes.get(index);
    tick = 0;
    // Settle wait of 30 ticks, during which the queued reset runs on the server.
    wait = 30; // let the reset scene settle before capturing
    onServer(mc, p -> reset(p, take));
  }

  /**
   * Rolling terrain from summed sine waves around the spawn, dirt topped with grass.
   * Deterministic, so every run gets the same ground.
   */
  private static void hills(ServerLevel level, net.minecraft.core.BlockPos c) {
    // Columns span x and z from -46 to 62 in world coordinates (109 by 109), so only the height
    // depends on c. Centred on 8, the middle of that span, which is where reset places the player.
    net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
    int y0 = c.m_123342_();
    for (int x = -46; x <= 62; x++) {
      for (int z = -46; z <= 62; z++) {
        // Example: at x = 0, z = 0 the sum is 2.5 + 0 + 1.4 * sin(1.0) + 0, about 3.68, so h = 4
        // blocks. The sum can fall to -1.0, and h of 0 or less places nothing.
        int h = (int) Math.round(
            2.5 + 1.6 * Math.sin(x * 0.17) + 1.4 * Math.sin(z * 0.13 + 1.0)
                + 0.5 * Math.sin((x + z) * 0.31));
        for (int y = 0; y < h; y++) {
          p.m_122178_(x, y0 + y, z);
          // The top block of each column differs from the ones below it.
          level.m_7731_(p, y == h - 1 ? Blocks.f_50440_.m_49966_()
              : Blocks.f_50493_.m_49966_(), 2);
        }
      }
    }
  }

  /** A target's name, horizontal distance from the pull point, and health. */
  private record Vec3Named(String name, double from, float hp) {
    @Override
    public String toString() {
      // Example output: near=4.0(hp 1000.0).
      return String.format("%s=%.1f(hp %.1f)", name, from, hp);
    }
  }

  /** Named horizontal distances and health of every non-player entity near the player. */
  private static List<Vec3Named> pullTargets(ServerPlayer player) {
    // Distance is horizontal because the entity's own y is used in place of the pull point's y.
    List<Vec3Named> out = new java.util.ArrayList<>();
    net.minecraft.world.phys.Vec3 at = PULL_AT;
    for (LivingEntity e : player.m_284548_().m_6443_(LivingEntity.class,
        player.m_20191_().m_82400_(40), m -> !(m instanceof ServerPlayer))) {
      // Uses the custom name when one is set, otherwise the entity type's description id.
      String name = e.m_7770_() == null ? e.m_6095_().m_20675_() : e.m_7770_().getString();
      out.add(new Vec3Named(name,
          Math.sqrt(e.m_20275_(at.f_82479_, e.m_20186_(), at.f_82481_)), e.m_21223_()));
    }
    return out;
  }

  /** Centre of the current pull take, used for distance logging. */
  private static net.minecraft.world.phys.Vec3 PULL_AT = net.minecraft.world.phys.Vec3.f_82478_;

  /** Spawns named zombies around the point at set distances and knockback resistances, plus a warden. */
  private static void pullTake(ServerPlayer player, net.minecraft.world.phys.Vec3 at) {
    // Stored statically so later STATE logs can measure distances from this centre.
    PULL_AT = at;
    ServerLevel level = player.m_284548_();
    // name, distance, bearing (deg), knockback resistance (percent)
    for (Object[] tier : new Object[][] { {"near", 4.0, 0.0, 0}, {"mid", 8.0, 90.0, 0},
        {"far", 11.0, 180.0, 0}, {"half_resist", 9.0, 270.0, 30}, {"high_resist", 9.0, 40.0, 60} }) {
      net.minecraft.world.entity.monster.Zombie zombie =
          net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
      if (zombie == null) {
        continue;
      }
      // This bearing puts x on cos and z on sin, unlike target(): "mid" at 90 degrees lands 8
      // blocks along +z from the centre.
      double rad = Math.toRadians((double) tier[2]);
      double ring = (double) tier[1];
      zombie.m_7678_(at.f_82479_ + Math.cos(rad) * ring, at.f_82480_, at.f_82481_ + Math.sin(rad) * ring, 0f, 0f);
      zombie.m_6593_(Component.m_237113_((String) tier[0]));
      zombie.m_21530_();
      zombie.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
          .m_22100_(0.0);
      zombie.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
          .m_22100_(1000.0);
      zombie.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
          .m_22100_(((int) tier[3]) / 100.0);
      zombie.m_21153_(1000f);
      level.m_7967_(zombie);
    }
    net.minecraft.world.entity.monster.warden.Warden warden =
        net.minecraft.world.entity.EntityType.f_217015_.m_20615_(level);
    if (warden != null) {
      // The warden sits 6 blocks back on both x and z, about 8.49 blocks from the centre.
      warden.m_7678_(at.f_82479_ - 6.0, at.f_82480_, at.f_82481_ - 6.0, 0f, 0f);
      warden.m_6593_(Component.m_237113_("boss"));
      warden.m_21530_();
      warden.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
          .m_22100_(0.0);
      warden.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
          .m_22100_(0.0);
      level.m_7967_(warden);
    }
  }

  /**
   * Both lie outside 0..3, so they never collide with the combat input codes.
   */
  private static final int CHAIN = 99;
  private static final int STATE = 98;

  /** Runs an input on the server player; CHAIN fires a quake slam, CHAIN and STATE log the ground state. */
  private static void input(Minecraft mc, int key) {
    // Copies tick now, because the lambda runs later on the server thread, when tick may already
    // have moved on.
    int at = tick;
    onServer(mc, p -> {
      if (key == CHAIN || key == STATE) {
        if (key == CHAIN) {
          // The slam origin moves along x by 0.27 per tick: tick 4 gives -12, 34 gives about -3.9,
          // 64 about 4.2 and 94 about 12.3, always 10 blocks along +z.
          net.minecraft.world.phys.Vec3 origin = p.m_20182_()
              .m_82520_(-12 + (at - 4) * 0.27, 0, 10);
          SiegebreakerGround.quakeSlam(p, origin, true, true);
        }
        {
          // Runs for both CHAIN and STATE; the return keeps either from also reaching
          // SiegebreakerCombat.
          LOGGER.info("SIEGEBREAKER STATE {} tick {}: {}", takes.get(index).name, at,
              SiegebreakerGround.previewState(p.m_284548_()));
          if (takes.get(index).name.contains("pull")) {
            StringBuilder sb = new StringBuilder();
            for (Vec3Named t : pullTargets(p)) {
              sb.append(t).append(' ');
            }
            LOGGER.info("SIEGEBREAKER PULL {} tick {}: {}", takes.get(index).name, at, sb);
          }
          return;
        }
      }
      SiegebreakerCombat.input(p, key);
    });
  }

  /**
   * The frame for this take: the player's look is pinned, then either the armor-stand camera
   * is placed at the take's offset looking at the player, or, when the take has no camera,
   * plain first person is used.
   */
  private static void frame(Minecraft mc, Take take) {
    // Does nothing before a local player exists.
    if (mc.f_91074_ == null) {
      return;
    }
    // hold the player's look fixed
    mc.f_91074_.m_146922_(0f);
    mc.f_91074_.m_146926_(8f);
    mc.f_91074_.f_19859_ = 0f;
    mc.f_91074_.f_19860_ = 8f;
    mc.f_91074_.m_5616_(0f);
    mc.f_91074_.f_20883_ = 0f;
    mc.f_91074_.f_20884_ = 0f;
    // Always first person; outside views come from moving the armor stand camera, not from the
    // camera type.
    mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    mc.m_91300_().m_94919_();
    mc.f_91065_.m_93076_().m_93795_(false);
    if (take.camera == null) {
      // This flag is false for first-person takes and in leave, and true for camera takes.
      mc.f_91066_.f_92062_ = false;
      if (mc.m_91288_() != mc.f_91074_) {
        mc.m_91118_(mc.f_91074_);
      }
      return; // the player's own first-person view, untouched
    }
    mc.f_91066_.f_92062_ = true;
    // aim at a point one block up and one block ahead of the player's feet
    net.minecraft.world.phys.Vec3 aim =
        mc.f_91074_.m_20182_().m_82520_(0, 1.0, 1.0);
    net.minecraft.world.phys.Vec3 eye = mc.f_91074_.m_20182_().m_82549_(take.camera);
    net.minecraft.world.phys.Vec3 look = aim.m_82546_(eye);
    float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
    float pitch = (float) -Math.toDegrees(
        Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
    // The camera's eye height is subtracted so its eye, not its feet, lands on the offset point.
    camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
    // Setting previous positions and angles equal to the current ones leaves nothing to
    // interpolate, so a moved camera shows no motion between frames.
    camera.f_19854_ = camera.m_20185_();
    camera.f_19855_ = camera.m_20186_();
    camera.f_19856_ = camera.m_20189_();
    camera.f_19790_ = camera.m_20185_();
    camera.f_19791_ = camera.m_20186_();
    camera.f_19792_ = camera.m_20189_();
    camera.f_19859_ = yaw;
    camera.f_19860_ = pitch;
    camera.m_5616_(yaw);
    // Switches the view only when needed, because frame runs every tick.
    if (mc.m_91288_() != camera) {
      mc.m_91118_(camera);
    }
  }

  private static void capture(Minecraft mc, String name) {
    // Grabs the main render target; a failed write is logged and the run carries on.
    try (NativeImage shot = Screenshot.m_92279_(mc.m_91385_())) {
      shot.m_85066_(out.resolve(name + ".png"));
    } catch (Exception e) {
      LOGGER.error("Siegebreaker preview capture failed: {}", name, e);
    }
  }

  private static void onServer(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
    // Silently does nothing without an integrated server or a local player.
    IntegratedServer server = mc.m_91092_();
    if (server == null || mc.f_91074_ == null) {
      return;
    }
    java.util.UUID id = mc.f_91074_.m_20148_();
    server.execute(
        () -> {
          // Looks the player up by UUID on the server thread, so the action is skipped if that
          // player is gone by then.
          ServerPlayer target = server.m_6846_().m_11259_(id);
          if (target != null) {
            action.accept(target);
          }
        });
  }

  private static void leave(Minecraft mc) {
    // Also the timeout path; stage 3 then waits 40 ticks before the world is deleted.
    stage = Q;
    wait = 40;
    mc.m_91118_(mc.f_91074_); // hand the view back to the player
    mc.f_91066_.f_92062_ = false;
    // When a client level is present it is acted on, and the saving-level screen is shown while
    // the wait runs.
    if (mc.f_91073_ != null) {
      mc.f_91073_.m_7462_();
      mc.m_91320_(
          new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
              Component.m_237115_("menu.savingLevel")));
    }
  }

  private static void deleteWorld(Minecraft mc) {
    net.minecraft.world.level.storage.LevelStorageSource source = mc.m_91392_();
    // A missing world is not an error; there is simply nothing to delete.
    if (!source.m_78255_(WORLD)) {
      return;
    }
    try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access =
        source.m_78260_(WORLD)) {
      // Failure to delete is only logged; creating the world goes ahead regardless.
      access.m_78311_();
    } catch (Exception e) {
      LOGGER.warn("Siegebreaker preview could not delete {}", WORLD, e);
    }
  }
}
