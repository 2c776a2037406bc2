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
  private static final String ENV = "FW_SIEGEBREAKER_PREVIEW";
  private static final String WORLD = "zz_fw_siegebreaker_preview";
  private static final int CAMERA_ID = -535353;

  private static Path out;
  private static boolean started;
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
    Take(String name, @Nullable net.minecraft.world.phys.Vec3 camera, int[][] keys, int frames,
        int every, boolean killAll) {
      // rest -1 together with walk 0 and no quakes is the only case in which reset spawns targets.
      this(name, camera, keys, frames, every, killAll, 0, -1, null);
    }

    static Take walking(String name, @Nullable net.minecraft.world.phys.Vec3 camera,
        int[][] keys, int frames, int every) {
      return new Take(name, camera, keys, frames, every, false, 1, -1, null);
    }

    static Take rest(String name, net.minecraft.world.phys.Vec3 camera, int walk) {
      // Sixteen ticks with no inputs. Standing captures ticks 0 and 16; walking captures every 4
      // ticks, five frames.
      return new Take(name, camera, new int[0][], 16, walk == 0 ? 16 : 4, false, walk, 0, null);
    }

    static Take states(String name, net.minecraft.world.phys.Vec3 camera, int[][] keys, int frames,
        int every, int[]... quakes) {
      return new Take(name, camera, keys, frames, every, false, 0, -1, quakes);
    }

    /** Quakes and pose-only frames with no attack input. */
    static Take quakes(String name, @Nullable net.minecraft.world.phys.Vec3 camera, int frames,
        int every, int[]... quakes) {
      return new Take(name, camera, new int[0][], frames, every, false, 0, -1, quakes);
    }
  }

  private static int index = -1;
  private static int tick;
  private static int stage;
  private static int timeout;
  private static int wait;
  private static net.minecraft.world.entity.decoration.ArmorStand camera;
  /**
   * These values are handed to SiegebreakerCombat.input unchanged. The same numbers also name the
   * run's stages: 0 waiting for the world, 1 settling before the camera exists, 2 running takes, 3
   * leaving.
   */
  private static final int A = 0;
  private static final int P = 1;
  private static final int R = 2;
  private static final int Q = 3;

  private SiegebreakerPreview() {}

  private static List<Take> takes() {
    net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(4.6, 1.5, 1.2);
    net.minecraft.world.phys.Vec3 front = new net.minecraft.world.phys.Vec3(-2.6, 1.7, 4.4);
    net.minecraft.world.phys.Vec3 high = new net.minecraft.world.phys.Vec3(3.4, 5.2, -2.6);
    net.minecraft.world.phys.Vec3 back = new net.minecraft.world.phys.Vec3(-2.8, 2.0, -3.6);
    net.minecraft.world.phys.Vec3 above = new net.minecraft.world.phys.Vec3(0.5, 9.0, 1.5);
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
      list.add(Take.rest("r_" + p.name + "_stand", p.at, 0));
      list.add(Take.rest("r_" + p.name + "_walk", p.at, 1));
    }
    // Optional take filter: FW_SIEGEBREAKER_PREVIEW_ONLY=k_quake,m_walk limits the run to
    // take names containing any of the listed parts.
    String only = System.getenv(ENV + "_ONLY");
    if (only != null && !only.isBlank()) {
      List<String> keep = List.of(only.split(","));
      // Plain substring match on any listed part. Parts are not trimmed, so a space after a comma
      // becomes part of the text matched.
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

  private static void target(ServerPlayer player, double dist, double yaw, float hp) {
    ServerLevel level = player.serverLevel();
    net.minecraft.world.entity.monster.Zombie zombie =
        net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
    if (zombie == null) {
      return;
    }
    // Yaw follows the game's convention: 0 lies along +z and positive turns toward -x. For dist
    // 2.6 and yaw -25 the offset is about (1.10, 0, 2.36).
    double rad = Math.toRadians(yaw);
    net.minecraft.world.phys.Vec3 out =
        player.position().add(-Math.sin(rad) * dist, 0, Math.cos(rad) * dist);
    // Yaw 180 turns the zombie back toward the player.
    zombie.moveTo(out.x, out.y, out.z, 180f, 0f);
    zombie.setNoAi(true);
    zombie.setPersistenceRequired();
    // Max health is raised first because setHealth clamps to the maximum. Otherwise 1000 would
    // fall back to the zombie's default cap.
    zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
        .setBaseValue(1000.0);
    zombie.setHealth(hp);
    level.addFreshEntity(zombie);
  }

  private static void reset(ServerPlayer player, Take take) {
    boolean live = take.killAll;
    // clear the ground effects of the previous take
    SiegebreakerGround.previewClear(player.serverLevel());
    // The hills are built once per run, the first time a z_hill take is reached. Later takes keep
    // standing on them.
    if (take.name.startsWith("z_hill") && !hills) {
      hills = true;
      hills(player.serverLevel(), player.blockPosition());
    }
    ServerLevel level = player.serverLevel();
    // Every non-player living entity within 30 blocks goes, including the previous take's targets.
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(30), m -> !(m instanceof ServerPlayer))) {
      e.discard();
    }
    // once the hills exist, stand on top of the terrain
    double landY = hills ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, 8, 8) : player.getY();
    player.teleportTo(level, 8.5, landY, 8.5, 0f, 0f);
    // 6 health lets the casualty takes show kills. 1000 keeps targets standing through every hit.
    float hp = live ? 6f : 1000f;
    if (take.walk == 0 && take.rest < 0 && take.quakes == null) {
      target(player, 2.6, -25, hp);
      target(player, 3.0, 20, hp);
      target(player, 4.4, 0, hp);
      target(player, 5.5, -40, hp);
    }
    if (take.quakes != null) {
      // Quake offsets are relative to the player's position after the teleport.
      for (int[] q : take.quakes) { // {dx, dz, level, then two further previewQuake arguments}
        SiegebreakerGround.previewQuake(player,
            player.position().add(q[0], 0, q[1]), q[2], q[3], q[4],
            q[2] >= 4 || take.name.contains("step"));
      }
    }
    if (take.name.contains("pull")) {
      // The pull point is 8 blocks straight ahead along +z.
      pullTake(player, player.position().add(0, 0, 8));
    }
    // targets of rising health, each at its own distance and bearing
    if (take.name.contains("hole_kills")) {
      // Thirteen targets: distance 3.0 to 13.8 in 0.9 steps, bearing stepping by 50 degrees,
      // health 2 to 50 in steps of 4.
      for (int i = 0; i < 13; i++) {
        target(player, 3.0 + i * 0.9, i * 50f, 2 + i * 4f);
      }
    }
    if ("1".equals(System.getenv(ENV + "_HELMET"))) {
      player.setItemSlot(
          net.minecraft.world.entity.EquipmentSlot.HEAD,
          new net.minecraft.world.item.ItemStack(MyMod.SETTING_SUN.get()));
    }
    net.minecraft.world.item.ItemStack main = player.getMainHandItem();
    // Written on every reset so each take starts from the same value.
    main.getOrCreateTag().putInt("fw_siege_xianzhen", 80);
  }

  @SubscribeEvent
  public static void onScreenInit(ScreenEvent.Init.Post event) {
    // The started flag keeps later title screens from launching a second run.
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
    Minecraft mc = Minecraft.getInstance();
    // The world is created on the next client task rather than inside the screen-init event.
    mc.tell(
        () -> {
          try {
            java.nio.file.Files.createDirectories(out);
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
            mc.createWorldOpenFlows()
                .createFreshLevel(
                    WORLD,
                    settings,
                    new WorldOptions(20261103L, false, false),
                    access ->
                        access.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT)
                            .value()
                            .createWorldDimensions());
          } catch (Exception e) {
            LOGGER.error("Siegebreaker preview could not create its world", e);
            // Without a world the run cannot proceed, so the client shuts down instead of waiting
            // for the timeout.
            mc.stop();
          }
        });
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // END phase only; stage 4 (above Q) means the run is over and every later tick is ignored.
    if (event.phase != TickEvent.Phase.END || out == null || stage > Q) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    // The run has to keep ticking while the window is unfocused, so focus loss never pauses it,
    // and any pause screen that opens anyway is closed.
    mc.options.pauseOnLostFocus = false;
    if (mc.screen instanceof PauseScreen) {
      mc.setScreen(null);
    }
    // The 7200-tick limit (about six minutes at 20 ticks per second) counts across all takes, not
    // per take. It stops counting once leaving begins.
    if (stage < Q && ++timeout > 7200) {
      LOGGER.error("Siegebreaker preview timed out at stage {}", stage);
      leave(mc);
      return;
    }
    if (stage == Q) {
      // The 40 ticks set by leave give the integrated server time to save and shut down before its
      // world folder is deleted.
      if (--wait > 0) {
        return;
      }
      stage = 4;
      deleteWorld(mc);
      LOGGER.info("Siegebreaker preview done: {}", out.toAbsolutePath());
      mc.stop();
      return;
    }
    if (stage == P) {
      if (--wait > 0) {
        return;
      }
      // The camera stand exists only in the client level. The server-side sweep in reset never
      // sees it, and it is never saved.
      camera = new net.minecraft.world.entity.decoration.ArmorStand(
          net.minecraft.world.entity.EntityType.ARMOR_STAND, mc.level);
      camera.setInvisible(true);
      camera.setNoGravity(true);
      // A fixed negative id keeps clear of the positive ids the server hands out.
      mc.level.putNonPlayerEntity(CAMERA_ID, camera);
      stage = R;
      nextTake(mc);
      return;
    }
    if (stage != R) {
      // Stage 0 waits until the world is loaded: a player, an integrated server and no screen in
      // front.
      if (mc.player == null || mc.getSingleplayerServer() == null || mc.screen != null) {
        return;
      }
      onServer(mc, player -> {
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L); // noon: frames compare poses, not lighting
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)
            .set(false, level.getServer());
        // no day cycle, no mob spawning
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING)
            .set(false, level.getServer());
        // The world is created on Peaceful, which removes hostile mobs. Forcing Easy keeps the
        // zombie and warden targets alive.
        level.getServer().setDifficulty(net.minecraft.world.Difficulty.EASY, true);
        player.getInventory().setItem(0,
            new ItemStack(MyMod.SIEGEBREAKER.get()));
        player.getInventory().selected = 0;
        // Amplifier 4 is Resistance V, which blocks most incoming damage. 18000 ticks is fifteen
        // minutes.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 18000, 4, false, false));
      });
      stage = P;
      wait = 60;
      return;
    }
    Take take = takes.get(index);
    // During the settle wait the frame is still pinned each tick, so the camera is in place by
    // tick 0. Nothing is captured and tick does not advance.
    if (wait > 0) {
      wait--;
      frame(mc, take);
      // walking takes start moving shortly before capture begins
      mc.options.keyUp.setDown(take.walk > 0 && wait < 10);
      return;
    }
    frame(mc, take);
    mc.options.keyUp.setDown(take.walk > 0);
    for (int[] key : take.keys) {
      if (key[0] == tick) {
        input(mc, key[1]);
      }
    }
    // Captures fall on ticks 0, every, 2*every, … up to frames inclusive. For example, frames 60
    // and every 2 give 31 files, b_…_000.png to b_…_060.png.
    if (tick % take.every == 0) {
      capture(mc, String.format("%s_%03d", take.name, tick));
    }
    if (++tick > take.frames) {
      nextTake(mc);
    }
  }

  private static void nextTake(Minecraft mc) {
    // index starts at -1, so the first call selects take 0. Running past the end starts leaving.
    index++;
    if (index >= takes.size()) {
      leave(mc);
      return;
    }
    Take take = takes.get(index);
    tick = 0;
    wait = 30; // let the reset scene settle before capturing
    // reset runs later on the server thread. The 30 settle ticks cover that delay.
    onServer(mc, p -> reset(p, take));
  }

  /**
   * Rolling terrain from summed sine waves around the spawn, dirt topped with grass.
   * Deterministic, so every run gets the same ground.
   */
  private static void hills(ServerLevel level, net.minecraft.core.BlockPos c) {
    net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
    // Only c's height is used. x and z are absolute world coordinates from -46 to 62, centred on
    // 8, the landing column.
    int y0 = c.getY();
    for (int x = -46; x <= 62; x++) {
      for (int z = -46; z <= 62; z++) {
        // Heights range from about -1 to 6; a column with h <= 0 gets no blocks. At x = 0, z = 0:
        // 2.5 + 1.4·sin(1.0) ≈ 3.68, so 4 blocks, grass on top.
        int h = (int) Math.round(
            2.5 + 1.6 * Math.sin(x * 0.17) + 1.4 * Math.sin(z * 0.13 + 1.0)
                + 0.5 * Math.sin((x + z) * 0.31));
        for (int y = 0; y < h; y++) {
          p.set(x, y0 + y, z);
          // Flag 2 sends the change to clients without updating neighbouring blocks.
          level.setBlock(p, y == h - 1 ? Blocks.GRASS_BLOCK.defaultBlockState()
              : Blocks.DIRT.defaultBlockState(), 2);
        }
      }
    }
  }

  /** A target's name, horizontal distance from the pull point, and health. */
  private record Vec3Named(String name, double from, float hp) {
    @Override
    public String toString() {
      return String.format("%s=%.1f(hp %.1f)", name, from, hp);
    }
  }

  /** Named horizontal distances and health of every non-player entity near the player. */
  private static List<Vec3Named> pullTargets(ServerPlayer player) {
    List<Vec3Named> out = new java.util.ArrayList<>();
    net.minecraft.world.phys.Vec3 at = PULL_AT;
    for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(40), m -> !(m instanceof ServerPlayer))) {
      String name = e.getCustomName() == null ? e.getType().getDescriptionId() : e.getCustomName().getString();
      out.add(new Vec3Named(name,
          Math.sqrt(e.distanceToSqr(at.x, e.getY(), at.z)), e.getHealth()));
    }
    return out;
  }

  /** Centre of the current pull take, used for distance logging. */
  private static net.minecraft.world.phys.Vec3 PULL_AT = net.minecraft.world.phys.Vec3.ZERO;

  /** Spawns named zombies around the point at set distances and knockback resistances, plus a warden. */
  private static void pullTake(ServerPlayer player, net.minecraft.world.phys.Vec3 at) {
    PULL_AT = at;
    ServerLevel level = player.serverLevel();
    // name, distance, bearing (deg), knockback resistance (percent)
    for (Object[] tier : new Object[][] { {"near", 4.0, 0.0, 0}, {"mid", 8.0, 90.0, 0},
        {"far", 11.0, 180.0, 0}, {"half_resist", 9.0, 270.0, 30}, {"high_resist", 9.0, 40.0, 60} }) {
      net.minecraft.world.entity.monster.Zombie zombie =
          net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
      if (zombie == null) {
        continue;
      }
      // Here bearing 0 lies along +x and 90 along +z, unlike target().
      double rad = Math.toRadians((double) tier[2]);
      double ring = (double) tier[1];
      zombie.moveTo(at.x + Math.cos(rad) * ring, at.y, at.z + Math.sin(rad) * ring, 0f, 0f);
      zombie.setCustomName(Component.literal((String) tier[0]));
      zombie.setPersistenceRequired();
      zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
          .setBaseValue(0.0);
      zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
          .setBaseValue(1000.0);
      zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE)
          .setBaseValue(((int) tier[3]) / 100.0);
      zombie.setHealth(1000f);
      level.addFreshEntity(zombie);
    }
    net.minecraft.world.entity.monster.warden.Warden warden =
        net.minecraft.world.entity.EntityType.WARDEN.create(level);
    if (warden != null) {
      warden.moveTo(at.x - 6.0, at.y, at.z - 6.0, 0f, 0f);
      warden.setCustomName(Component.literal("boss"));
      warden.setPersistenceRequired();
      warden.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
          .setBaseValue(0.0);
      warden.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE)
          .setBaseValue(0.0);
      level.addFreshEntity(warden);
    }
  }

  private static final int CHAIN = 99;
  private static final int STATE = 98;

  /** Runs an input on the server player; CHAIN fires a quake slam, CHAIN and STATE log the ground state. */
  private static void input(Minecraft mc, int key) {
    // tick is copied because it advances before the server thread runs the lambda.
    int at = tick;
    onServer(mc, p -> {
      // CHAIN and STATE never reach the combat handler; both end in the state log and return.
      if (key == CHAIN || key == STATE) {
        if (key == CHAIN) {
          net.minecraft.world.phys.Vec3 origin = p.position()
              .add(-12 + (at - 4) * 0.27, 0, 10);
          SiegebreakerGround.quakeSlam(p, origin, true, true);
        }
        {
          LOGGER.info("SIEGEBREAKER STATE {} tick {}: {}", takes.get(index).name, at,
              SiegebreakerGround.previewState(p.serverLevel()));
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
    if (mc.player == null) {
      return;
    }
    // hold the player's look fixed
    mc.player.setYRot(0f);
    // The previous-tick values are pinned too, so interpolation between ticks cannot swing the
    // view.
    mc.player.setXRot(8f);
    mc.player.yRotO = 0f;
    mc.player.xRotO = 8f;
    mc.player.setYHeadRot(0f);
    mc.player.yBodyRot = 0f;
    mc.player.yBodyRotO = 0f;
    // First person renders from whichever entity is the camera. With the stand as camera, the
    // player is seen from outside.
    mc.options.setCameraType(CameraType.FIRST_PERSON);
    // Toasts and chat are cleared every tick so they never show in a frame.
    mc.getToasts().clear();
    mc.gui.getChat().clearMessages(false);
    if (take.camera == null) {
      mc.options.hideGui = false;
      if (mc.getCameraEntity() != mc.player) {
        mc.setCameraEntity(mc.player);
      }
      return; // the player's own first-person view, untouched
    }
    mc.options.hideGui = true;
    // aim at a point one block up and one block ahead of the player's feet
    net.minecraft.world.phys.Vec3 aim =
        mc.player.position().add(0, 1.0, 1.0);
    net.minecraft.world.phys.Vec3 eye = mc.player.position().add(take.camera);
    net.minecraft.world.phys.Vec3 look = aim.subtract(eye);
    // atan2(-x, z) matches the game's yaw. For the side camera (4.6, 1.5, 1.2), look is (-4.6,
    // -0.5, -0.2), giving yaw ≈ 92.5 and pitch ≈ 6.2, slightly down.
    float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
    float pitch = (float) -Math.toDegrees(
        Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
    // Subtracting the eye height puts the stand's eyes, not its feet, at the camera point.
    camera.moveTo(eye.x, eye.y - camera.getEyeHeight(), eye.z, yaw, pitch);
    // Old positions and rotations are set equal to the new ones so the partial-tick render does
    // not slide in from the previous spot.
    camera.xo = camera.getX();
    camera.yo = camera.getY();
    camera.zo = camera.getZ();
    camera.xOld = camera.getX();
    camera.yOld = camera.getY();
    camera.zOld = camera.getZ();
    camera.yRotO = yaw;
    camera.xRotO = pitch;
    camera.setYHeadRot(yaw);
    if (mc.getCameraEntity() != camera) {
      mc.setCameraEntity(camera);
    }
  }

  private static void capture(Minecraft mc, String name) {
    // try-with-resources frees the native image. A failed capture is logged and the take carries
    // on.
    try (NativeImage shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
      shot.writeToFile(out.resolve(name + ".png"));
    } catch (Exception e) {
      LOGGER.error("Siegebreaker preview capture failed: {}", name, e);
    }
  }

  private static void onServer(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
    IntegratedServer server = mc.getSingleplayerServer();
    if (server == null || mc.player == null) {
      return;
    }
    // Only the UUID crosses threads. The player is looked up again on the server thread, and the
    // action is dropped if no server, client player or server player is found.
    java.util.UUID id = mc.player.getUUID();
    server.execute(
        () -> {
          ServerPlayer target = server.getPlayerList().getPlayer(id);
          if (target != null) {
            action.accept(target);
          }
        });
  }

  private static void leave(Minecraft mc) {
    stage = Q;
    wait = 40;
    // The player must be the camera again before the level is cleared, since the stand goes away
    // with it.
    mc.setCameraEntity(mc.player); // hand the view back to the player
    mc.options.hideGui = false;
    if (mc.level != null) {
      mc.level.disconnect();
      mc.clearLevel(
          new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
              Component.translatable("menu.savingLevel")));
    }
  }

  private static void deleteWorld(Minecraft mc) {
    net.minecraft.world.level.storage.LevelStorageSource source = mc.getLevelSource();
    if (!source.levelExists(WORLD)) {
      return;
    }
    try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access =
        source.createAccess(WORLD)) {
      access.deleteLevel();
    } catch (Exception e) {
      LOGGER.warn("Siegebreaker preview could not delete {}", WORLD, e);
    }
  }
}
