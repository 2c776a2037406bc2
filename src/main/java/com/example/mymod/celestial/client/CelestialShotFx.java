package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.celestial.CelestialBlackArrowEntity;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.Comfort;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side effects for the celestial bow: the held-draw glow, the release burst, arrow
 * trails and score rings, black-arrow streaks, impact and ground nail effects, thrown block
 * chunks, target marks and the aim line.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialShotFx {
  private CelestialShotFx() {}

  /** Starts, refreshes or ends the mark over an entity; a non-positive duration ends it. */
  public static void mark(int entityId, UUID entityUuid, int remainingTicks) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    double now = mc.f_91073_.m_46467_();
    Mark mk = MARKS.get(entityId);
    // A non-positive duration only records the first end time, so the linger timer of an already
    // ended mark isn't restarted.
    if (remainingTicks <= 0) {
      if (mk != null && mk.ended < 0) mk.ended = now;
      return;
    }
    // A fresh mark replaces one that is missing, already ended, or held for a different UUID under
    // the same entity id. Only then does the fade-in restart and the sound play; refreshing a live
    // mark keeps its given time.
    if (mk == null || mk.ended >= 0 || !entityUuid.equals(mk.uuid)) {
      mk = new Mark();
      mk.given = now;
      MARKS.put(entityId, mk);
      Entity e = mc.f_91073_.m_6815_(entityId);
      if (e != null)
        mc.f_91073_.m_7785_(e.m_20185_(), e.m_20186_() + e.m_20206_(), e.m_20189_(),
            SoundEvents.f_276532_, SoundSource.PLAYERS, 0.6F, 0.75F, false);
    }
    mk.entityId = entityId;
    mk.uuid = entityUuid;
    // expires is absolute world time. E.g. now 1000 with 200 remaining gives 1200, and onTick
    // drops the mark once now passes 1201.
    mk.expires = now + remainingTicks;
  }

  private static final RenderType GLOW = Types.glow();
  private static final RenderType VEIL = Types.veil();
  private static final RenderType XRAY = Types.xray();
  /**
   * Each effect type gets its own fixed buffer, so render() can end them one by one in a chosen
   * order; any other type falls to the small shared buffer.
   */
  private static final MultiBufferSource.BufferSource BUFFERS =
      MultiBufferSource.m_109900_(
          Map.of(
              GLOW, new BufferBuilder(131072),
              VEIL, new BufferBuilder(131072),
              XRAY, new BufferBuilder(4096)),
          new BufferBuilder(256));
  /** Buffers for the thrown block chunks, drawn as real block models. */
  private static final MultiBufferSource.BufferSource CHUNKS =
      MultiBufferSource.m_109898_(new BufferBuilder(32768));

  private static final float[] IVORY = {0.95F, 0.92F, 0.84F};
  private static final float[] GOLD = {1.0F, 0.84F, 0.5F};
  private static final float[] CINNABAR = {0.90F, 0.24F, 0.18F};
  private static final float[] BLACK = {0.035F, 0.03F, 0.045F};

  // ---- in-flight trail ----
  private static final float TRAIL_LIFE = 46F;
  private static final float TRAIL_SPREAD = 0.5F;
  /**
   * How long the gold core takes to fade, in ticks; TRAIL_LIFE does the same for the veil and
   * strands.
   */
  private static final float CORE_LIFE = 16F;
  /**
   * Ring spacing in blocks flown; the first ring comes at 3 blocks (Flight.nextRing), so rings
   * fall at 3, 8, 13 and so on.
   */
  private static final double RING_EVERY = 5.0;
  /**
   * Ticks of use before the bow counts as fully drawn; drawUp, drawn and the aim line all key off
   * this.
   */
  private static final int FULL_DRAW = 12;

  /** A recorded point of a path: position, time, heading and distance flown so far. */
  private record Sample(Vec3 at, double time, Vec3 dir, double dist) {}

  /**
   * State for one celestial arrow: in FLIGHTS by entity id while the arrow exists, in FADING after
   * it leaves. travelled is path length; nextRing and nextFurrow are the distances at which the
   * next ring and dust kick fall due.
   */
  private static final class Flight {
    final int id;
    final List<Sample> path = new ArrayList<>();
    final List<Burst> rings = new ArrayList<>();
    double travelled;
    double nextRing = 3.0;
    /**
     * Dust kicks start after 1 block and then come every 1.2 blocks: 1.0, 2.2, 3.4 and so on.
     */
    double nextFurrow = 1.0;
    /**
     * -1 until a target is seen; the last one seen survives after the arrow drops it.
     */
    int targetId = -1;
    Vec3 head;
    Vec3 dir = new Vec3(0, 0, 1);
    /**
     * False once the arrow has left; the head then no longer hides the trail and the arrow body
     * isn't drawn.
     */
    boolean alive = true;
    /**
     * Set after the one fly-by sound this flight may play.
     */
    boolean rushed;

    Flight(int id) {
      this.id = id;
    }
  }

  /**
   * Live flights by entity id; flights that have left stay in FADING until their trail and rings
   * have faded.
   */
  private static final Map<Integer, Flight> FLIGHTS = new HashMap<>();
  private static final List<Flight> FADING = new ArrayList<>();

  /**
   * Path of a black arrow: positions and times only, no rings or heading.
   */
  private static final class Streak {
    final List<Sample> path = new ArrayList<>();
    boolean alive = true;
  }

  private static final Map<Integer, Streak> STREAKS = new HashMap<>();

  // ---- events with duration ----
  private enum Kind {
    RELEASE,
    RING,
    IMPACT,
    NAIL
  }

  /**
   * A timed effect; life(kind) decides when onTick drops it from BURSTS. Score rings are Bursts
   * too but live in their Flight.
   */
  private static final class Burst {
    final Kind kind;
    final Vec3 at;
    final Vec3 dir;
    final double time;
    /** The floor height under the burst, or NaN where there is none. */
    final double ground;
    /**
     * Ground tint from dust(); null for kinds that draw no ground.
     */
    final float[] dust;
    final long seed;

    Burst(Kind kind, Vec3 at, Vec3 dir, double time, double ground, float[] dust) {
      this.kind = kind;
      this.at = at;
      this.dir = dir;
      this.time = time;
      this.ground = ground;
      this.dust = dust;
      // The seed comes from position and time, so every frame rebuilds the same random cracks and
      // puffs for this burst.
      this.seed =
          Double.doubleToLongBits(at.f_82479_ * 31.0 + at.f_82481_ * 17.0 + time);
    }
  }
  private static final List<Burst> BURSTS = new ArrayList<>();

  // ---- thrown block chunks: falling, bouncing, settling ----
  private static final class Chunk {
    final BlockState state;
    Vec3 at;
    Vec3 prev;
    Vec3 vel;
    float rx, ry, spinX, spinY;
    final double size;
    final double born;
    final double life;
    /**
     * World height of the floor top; the chunk's bottom, its centre minus half its size, rests
     * here.
     */
    final double floor;
    boolean landed;

    /**
     * prev starts equal to at, so the first frame doesn't interpolate from elsewhere. Rotation
     * starts anywhere in 0..360 degrees and spins at -25..25 degrees a tick on each axis.
     */
    Chunk(BlockState state, Vec3 at, Vec3 vel, double born, double life, double size, double floor, Random r) {
      this.state = state;
      this.prev = at;
      this.at = at;
      this.vel = vel;
      this.born = born;
      this.life = life;
      this.size = size;
      this.floor = floor;
      this.rx = r.nextFloat() * 360F;
      this.ry = r.nextFloat() * 360F;
      this.spinX = (r.nextFloat() - 0.5F) * 50F;
      this.spinY = (r.nextFloat() - 0.5F) * 50F;
    }
  }

  private static final List<Chunk> CHUNK_LIST = new ArrayList<>();

  // ---- the mark drawn over a target ----
  private static final class Mark {
    int entityId;
    /**
     * Guards against the entity id being reused for another entity.
     */
    UUID uuid;
    /**
     * given drives the fade-in; expires is the absolute time the mark runs out.
     */
    double given;
    double expires;
    /** When the mark ended (released or the target was lost); the mark lingers after. */
    double ended = -1;
    /** Set when the marked target was struck. */
    boolean shattered;
    /** Last seen position, so the mark can still be drawn after its entity is gone. */
    Vec3 feet = Vec3.f_82478_;
    float height = 1.8F;
    float width = 0.6F;
  }

  private static final Map<Integer, Mark> MARKS = new HashMap<>();

  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event) {
    if (!event.getLevel().m_5776_()) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    double now = mc.f_91073_.m_46467_();
    // A new celestial arrow starts its path with one sample at its spawn point and the default
    // heading.
    if (event.getEntity() instanceof CelestialArrowEntity arrow) {
      Flight f = new Flight(arrow.m_19879_());
      f.head = arrow.m_20182_();
      f.path.add(new Sample(f.head, now, f.dir, 0));
      FLIGHTS.put(arrow.m_19879_(), f);
      Entity shooter = arrow.m_19749_();
      // The release plays only when the arrow appears within 3 blocks (9, compared squared) of the
      // shooter's eye, so an arrow that comes into view mid-flight doesn't replay it at the
      // shooter.
      if (shooter != null && shooter.m_146892_().m_82557_(arrow.m_20182_()) < 9.0)
        release(mc.f_91073_, shooter, now);
      return;
    }
    if (event.getEntity() instanceof CelestialBlackArrowEntity arrow) {
      // Black arrows only get a streak: no release, rings or impact.
      Streak s = new Streak();
      s.path.add(new Sample(arrow.m_20182_(), now, Vec3.f_82478_, 0));
      STREAKS.put(arrow.m_19879_(), s);
    }
  }

  @SubscribeEvent
  public static void onLeave(EntityLeaveLevelEvent event) {
    if (!event.getLevel().m_5776_()) return;
    Streak sk = STREAKS.remove(event.getEntity().m_19879_());
    if (sk != null) sk.alive = false;
    Flight f = FLIGHTS.remove(event.getEntity().m_19879_());
    if (f == null) return;
    if (!(event.getEntity() instanceof CelestialArrowEntity arrow)) return;
    // The trail keeps fading from FADING whether or not the arrow hit anything. This happens
    // before the level check, so it is never lost.
    f.alive = false;
    FADING.add(f);
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // Prefer the target tracked during flight; fall back to the arrow's own target.
    Entity target = f.targetId >= 0 ? mc.f_91073_.m_6815_(f.targetId) : null;
    if (target == null) target = mc.f_91073_.m_6815_(arrow.targetEntityId());
    if (target == null) return;
    Vec3 aim = aimPoint(target);
    // Only an arrow that ended close enough to the target counts as a hit.
    double reach = arrow.m_20184_().m_82553_() * 1.6 + target.m_20205_() + 1.0;
    // Compared squared. E.g. speed 2.0 and width 0.6: reach = 3.2 + 0.6 + 1.0 = 4.8 blocks.
    if (aim.m_82557_(arrow.m_20182_()) > reach * reach) return;
    Vec3 from = f.head == null ? arrow.m_20182_() : f.head;
    Vec3 dir = aim.m_82546_(from);
    // If the aim point coincides with the head, the last flight heading is kept instead of
    // normalising a zero vector.
    dir = dir.m_82556_() < 1e-6 ? f.dir : dir.m_82541_();
    double ended = mc.f_91073_.m_46467_();
    // A final sample at the aim point makes the trail end on the target; its distance grows by the
    // last gap, so the strand twist stays continuous.
    f.path.add(new Sample(aim, ended, dir, f.travelled + aim.m_82554_(from)));
    impact(mc.f_91073_, target, aim, dir);
  }

  @SubscribeEvent
  public static void onTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft mc = Minecraft.m_91087_();
    // With no level, all state is dropped, so nothing carries into the next world.
    if (mc.f_91073_ == null) {
      clear();
      return;
    }
    double now = mc.f_91073_.m_46467_();
    // A fading flight goes once its newest sample is over TRAIL_LIFE + 2 = 48 ticks old and every
    // ring is past its 16-tick life.
    FADING.removeIf(f -> (f.path.isEmpty() || now - last(f.path).time > TRAIL_LIFE + 2)
        && f.rings.stream().allMatch(r -> now - r.time > 16));
    BURSTS.removeIf(b -> now - b.time > life(b.kind));
    for (Flight f : FLIGHTS.values()) {
      // The arrow's current target is copied each tick while it has one; onLeave prefers this
      // copy.
      if (mc.f_91073_.m_6815_(f.id) instanceof CelestialArrowEntity arrow
          && arrow.targetEntityId() >= 0) f.targetId = arrow.targetEntityId();
      // trim always keeps at least the newest sample, so last(path) stays valid.
      trim(f.path, now, TRAIL_LIFE);
    }
    for (Flight f : FADING) trim(f.path, now, TRAIL_LIFE);
    // Dead streaks stay until their newest sample has faded.
    STREAKS.values().removeIf(s -> !s.alive && (s.path.isEmpty() || now - last(s.path).time > 8));
    for (Streak s : STREAKS.values()) trim(s.path, now, 8);
    // An ended mark lingers a little, longer when it was shattered.
    MARKS.values().removeIf(m -> m.ended >= 0
        ? now - m.ended > (m.shattered ? 16 : 8) : now > m.expires + 1);
    for (Chunk ch : CHUNK_LIST) {
      // prev is taken before the landed check, so a settled chunk has prev equal to at and stops
      // interpolating.
      ch.prev = ch.at;
      if (ch.landed) continue;
      // Gravity of 0.075 a tick, then 3% drag on all axes.
      ch.vel = ch.vel.m_82520_(0.0, -0.075, 0.0).m_82490_(0.97);
      ch.at = ch.at.m_82549_(ch.vel);
      ch.rx += ch.spinX;
      ch.ry += ch.spinY;
      // Only a chunk moving down can land; one still rising past the floor height keeps going.
      if (ch.at.f_82480_ - ch.size * 0.5 <= ch.floor && ch.vel.f_82480_ < 0) {
        // E.g. vertical speed -0.5 bounces back up at 0.15 with half the horizontal speed.
        // Anything from -0.25 up settles instead.
        if (ch.vel.f_82480_ < -0.25) {
          // A hard landing bounces and loses spin; a soft one settles.
          ch.vel = new Vec3(ch.vel.f_82479_ * 0.5, -ch.vel.f_82480_ * 0.3, ch.vel.f_82481_ * 0.5);
          ch.spinX *= 0.5F;
          ch.spinY *= 0.5F;
        } else ch.landed = true;
        // The bottom is snapped onto the floor either way, so the chunk never sinks through it.
        ch.at = new Vec3(ch.at.f_82479_, ch.floor + ch.size * 0.5, ch.at.f_82481_);
      }
    }
    // Removal is by age alone, landed or not; life is 70 to 99 ticks, set in throwChunks.
    CHUNK_LIST.removeIf(c -> now - c.born > c.life);
    drawUp(mc, now);
  }

  @SubscribeEvent
  public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
  }

  /**
   * Drops every effect; runs on logout and whenever no level exists.
   */
  private static void clear() {
    FLIGHTS.clear();
    FADING.clear();
    STREAKS.clear();
    BURSTS.clear();
    CHUNK_LIST.clear();
    MARKS.clear();
  }

  // ---- camera: recoil and shake ----
  private static double recoilAt = -1000;
  /**
   * Both start far in the past, so no recoil or shake runs before the first shot.
   */
  private static double shakeAt = -1000;
  private static double shakeAmount;

  @SubscribeEvent
  public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // Fractional time, so the curves move smoothly between ticks.
    double now = mc.f_91073_.m_46467_() + event.getPartialTick();
    double since = now - recoilAt;
    // Recoil runs 10 ticks and only in first person, the same camera test drawn() uses.
    if (since >= 0 && since < 10 && mc.f_91066_.m_92176_().m_90612_()) {
      // Snap up fast, settle slower.
      double curve = since < 1.2 ? since / 1.2 : Math.pow(1.0 - (since - 1.2) / 8.8, 2);
      // The curve rises linearly to 1 at 1.2 ticks, then falls as a square to 0 at tick 10; the
      // peak offset is 3.4 before Comfort.shake. Subtracting from pitch tilts the view up.
      event.setPitch((float) (event.getPitch() - Comfort.shake(3.4 * curve)));
    }
    // Impact shake: decaying on three axes, scaled by proximity.
    double shakeFor = now - shakeAt;
    if (shakeFor >= 0 && shakeFor < 14) {
      // The envelope falls as a square to 0 at 14 ticks; shakeAmount is 1 at the hit and 0.5 at 7
      // blocks.
      double env = shakeAmount * Math.pow(1 - shakeFor / 14.0, 2);
      // Each axis has its own frequency and phase, so the three don't move in step.
      event.setPitch((float) (event.getPitch() + Comfort.shake(env * Math.sin(shakeFor * 3.1) * 1.6)));
      event.setYaw((float) (event.getYaw() + Comfort.shake(env * Math.sin(shakeFor * 2.3 + 1.0) * 1.2)));
      event.setRoll((float) (event.getRoll() + Comfort.shake(env * Math.sin(shakeFor * 1.7 + 2.0) * 0.8)));
    }
  }

  // ---- drawing the bow ----------------------------------------------------------------

  private static void drawUp(Minecraft mc, double a) {
    for (Player p : mc.f_91073_.m_6907_()) {
      int drawn = drawnFor(p);
      if (drawn >= FULL_DRAW && !(p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 2304)) {
        // Within 48 blocks of the camera: every 6 ticks at full draw, dust rises from the
        // block underfoot.
        if ((drawn - FULL_DRAW) % 6 == 0) {
          BlockPos under = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
          BlockState state = mc.f_91073_.m_8055_(under);
          if (!state.m_60795_()) {
            BlockParticleOption grain = new BlockParticleOption(ParticleTypes.f_123794_, state);
            for (int i = 0; i < 5; i++) {
              double ang = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2;
              mc.f_91073_.m_7106_(grain, p.m_20185_() + Math.cos(ang) * 0.45, under.m_123342_() + 1.02,
                  p.m_20189_() + Math.sin(ang) * 0.45, Math.cos(ang) * 0.05, 0.04, Math.sin(ang) * 0.05);
            }
            // The sound plays only on the tick full draw is reached, not on the later dust ticks.
            if (drawn == FULL_DRAW)
              mc.f_91073_.m_7785_(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                  state.m_60827_().m_56776_(), SoundSource.PLAYERS, 0.7F, 0.6F, false);
          }
        }
      }
    }
  }

  /**
   * Ticks of use while the celestial bow is the item in use, else 0.
   */
  private static int drawnFor(Player p) {
    return p.m_6117_() && p.m_21211_().m_41720_() instanceof CelestialDownfallBowItem
        ? p.m_21252_() : 0;
  }

  /** The release at the shooter: muzzle burst, ground ring, dust and chunks from the block
   *  underfoot, the release sounds and, for the local player, the recoil. */
  private static void release(ClientLevel level, Entity shooter, double a) {
    Vec3 eye = shooter.m_146892_();
    Vec3 look = shooter.m_20154_();
    // The muzzle sits 0.6 ahead of the eye and 0.12 below it.
    Vec3 mouth = eye.m_82549_(look.m_82490_(0.6)).m_82520_(0.0, -0.12, 0.0);
    BlockPos under = BlockPos.m_274561_(shooter.m_20185_(), shooter.m_20186_() - 0.2, shooter.m_20189_());
    BlockState floor = level.m_8055_(under);
    boolean solid = !floor.m_60795_();
    float[] tint = dust(level, under, floor);
    // The burst's ground is the top of the block underfoot, or NaN over air, so burst() then skips
    // the ground ring and cracks.
    BURSTS.add(new Burst(Kind.RELEASE, mouth, look, a, solid ? under.m_123342_() + 1.0 : Double.NaN, tint));
    SceneRefraction.ring(mouth.m_82549_(look.m_82490_(0.8)), 7, 10, 1);
    if (solid) {
      // A ring of dust thrown outward from the feet.
      BlockParticleOption column = new BlockParticleOption(ParticleTypes.f_123794_, floor);
      for (int i = 0; i < 36; i++) {
        double ang = i * Math.PI * 2 / 36 + level.f_46441_.m_188500_() * 0.2;
        double reach = 0.25 + level.f_46441_.m_188500_() * 0.2;
        level.m_7106_(column, shooter.m_20185_() + Math.cos(ang) * 0.5, under.m_123342_() + 1.05,
            shooter.m_20189_() + Math.sin(ang) * 0.5, Math.cos(ang) * reach,
            0.1 + level.f_46441_.m_188500_() * 0.2, Math.sin(ang) * reach);
      }
      // 5 chunks of base size 0.32 with kick 0.5 leave the top face of the floor block.
      throwChunks(level, floor, new Vec3(shooter.m_20185_(), under.m_123342_() + 1.0, shooter.m_20189_()),
          under.m_123342_() + 1.0, 5, 0.32, 0.5, a);
    }
    sound(level, shooter.m_20182_(), SoundEvents.f_11847_, 1.0F, 0.72F);
    sound(level, shooter.m_20182_(), SoundEvents.f_12520_, 1.0F, 0.62F);
    sound(level, shooter.m_20182_(), SoundEvents.f_12519_, 0.7F, 0.85F);
    sound(level, shooter.m_20182_(), SoundEvents.f_11930_, 0.8F, 0.6F);
    if (solid) sound(level, shooter.m_20182_(), floor.m_60827_().m_56775_(), 0.8F, 0.65F);
    if (shooter == Minecraft.m_91087_().f_91074_) recoilAt = a; // recoil only for the local player
  }

  /** The hit: impact burst, sounds, camera shake, and a ground nail with dust and chunks on
   *  the first solid block below the hit point. */
  private static void impact(ClientLevel level, Entity target, Vec3 at, Vec3 dir) {
    double a = level.m_46467_();
    BURSTS.add(new Burst(Kind.IMPACT, at, dir, a, Double.NaN, null));
    SceneRefraction.ring(at, 11, 12, 1.4F);
    sound(level, at, SoundEvents.f_12521_, 0.75F, 0.8F);
    sound(level, at, SoundEvents.f_11913_, 0.6F, 0.7F);
    sound(level, at, SoundEvents.f_12514_, 1.0F, 0.72F);
    sound(level, at, SoundEvents.f_11668_, 0.35F, 0.66F);
    Mark mark = MARKS.get(target.m_19879_());
    // Hitting a marked target ends its mark as shattered, which switches mark() to the fly-apart
    // animation and lets it linger 16 ticks.
    if (mark != null) {
      mark.shattered = true;
      mark.ended = a;
    }
    // Shake the camera when close, weaker with distance.
    double toCam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82554_(at);
    // Shake only within 36 blocks; amount = 1 / (1 + d / 7), e.g. 1 at the hit, 0.5 at 7 blocks,
    // about 0.17 at 35.
    if (toCam < 36) {
      shakeAt = a;
      shakeAmount = 1.0 / (1.0 + toCam / 7.0);
    }
    // The floor is the first solid block up to 24 blocks below the hit; without one there
    // is no nail.
    LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
    // The ray trace below needs an entity for its context; without a local player there is no
    // nail.
    if (viewer == null) return;
    // Fluid.ANY here, so a fluid surface counts as the floor, unlike the dust trace in advance.
    BlockHitResult floor =
        level.m_45547_(
            new ClipContext(
                at,
                at.m_82520_(0, -24, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                viewer));
    if (floor.m_6662_() != HitResult.Type.BLOCK) return;
    BlockPos footprint = floor.m_82425_();
    BlockState ground = level.m_8055_(footprint);
    double y = floor.m_82450_().f_82480_;
    // The nail burst starts at the hit point and records the floor height; nail() draws the column
    // between them.
    BURSTS.add(new Burst(Kind.NAIL, at, dir, a, y, dust(level, footprint, ground)));
    Vec3 foot = new Vec3(at.f_82479_, y, at.f_82481_);
    BlockParticleOption blood = new BlockParticleOption(ParticleTypes.f_123794_, ground);
    // Dust thrown outward over the floor from the nail point.
    for (int i = 0; i < 48; i++) {
      double ang = level.f_46441_.m_188500_() * Math.PI * 2;
      double reach = 0.2 + level.f_46441_.m_188500_() * 0.8;
      double lift = 0.25 + level.f_46441_.m_188500_() * 0.35;
      level.m_7106_(
          blood,
          foot.f_82479_ + Math.cos(ang) * reach,
          y + 0.05,
          foot.f_82481_ + Math.sin(ang) * reach,
          Math.cos(ang) * lift,
          0.25 + level.f_46441_.m_188500_() * 0.35,
          Math.sin(ang) * lift);
    }
    // 14 larger chunks with full kick, against 5 at release.
    throwChunks(level, ground, foot, y, 14, 0.42, 1.0, a);
    SceneRefraction.ring(foot.m_82520_(0, 0.4, 0), 8, 10, 1);
    sound(level, foot, ground.m_60827_().m_56775_(), 1.0F, 0.6F);
    sound(level, foot, SoundEvents.f_12515_, 0.9F, 0.6F);
    sound(level, foot, SoundEvents.f_12090_, 0.3F, 0.8F);
  }

  /** Throws block chunks outward and up from a point; they fall back to the given floor
   *  height. Only blocks rendered as models are thrown. */
  private static void throwChunks(ClientLevel level, BlockState state, Vec3 leaving, double floorY,
      int count, double size, double kick, double a) {
    if (state.m_60799_() != RenderShape.MODEL) return;
    // Seeded from position and time, so the throw is repeatable for the same point and tick.
    Random r = new Random(Double.doubleToLongBits(leaving.f_82479_ * 13 + leaving.f_82481_ * 7 + a));
    for (int i = 0; i < count; i++) {
      double ang = r.nextDouble() * Math.PI * 2;
      // Per chunk: outward speed 0.12..0.34 and upward speed 0.35..0.80, both times kick; size
      // 45..100% of size; life 70..99 ticks.
      double out = (0.12 + r.nextDouble() * 0.22) * kick;
      double up = (0.35 + r.nextDouble() * 0.45) * kick;
      double s = size * (0.45 + r.nextDouble() * 0.55);
      // Starts 0.4 out from the centre and raised by half the chunk's size, so its bottom sits on
      // the point.
      Vec3 from = leaving.m_82520_(Math.cos(ang) * 0.4, s * 0.5, Math.sin(ang) * 0.4);
      CHUNK_LIST.add(new Chunk(state, from,
          new Vec3(Math.cos(ang) * out, up, Math.sin(ang) * out), a, 70 + r.nextInt(30), s,
          floorY, r));
    }
  }

  private static void sound(ClientLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
    // Pitch is held at 0.6 or above; every sound here goes in the PLAYERS category.
    level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, event, SoundSource.PLAYERS,
        volume, Math.max(0.6F, pitch), false);
  }

  @SubscribeEvent
  public static void onEntitiesStage(RenderLevelStageEvent event) {
    // When ShaderCompat defers world effects, both stage handlers do nothing and onLateWorld draws
    // chunks and effects instead.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
    if (ShaderCompat.deferWorldFx()) return;
    chunks(event.getPoseStack(), event.getCamera(), event.getPartialTick());
  }

  @SubscribeEvent
  public static void onStage(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
    if (ShaderCompat.deferWorldFx()) return;
    render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
  }

  /** The deferred pass used when world effects are drawn late: chunks, then the rest. */
  @SubscribeEvent
  public static void onLateWorld(ShaderCompat.LateWorld late) {
    // Chunks first, then the translucent effects over them, the same order as the two normal
    // stages.
    chunks(late.levelPose(), late.camera(), late.partialTick());
    render(late.levelPose(), late.camera(), late.partialTick());
  }

  private static void chunks(PoseStack pose, Camera camera, float a) {
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null || CHUNK_LIST.isEmpty()) return;
    double now = level.m_46467_() + a;
    Vec3 cam = camera.m_90583_();
    // A fresh stack whose pose is the stage matrix from LevelStageMatrix and whose normal matrix
    // is copied from the given stack; positions below are pushed relative to the camera.
    PoseStack s = new PoseStack();
    s.m_85850_().m_252922_().set(LevelStageMatrix.forStage(pose));
    s.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
    for (Chunk c : CHUNK_LIST) {
      // since reaches 0 twenty ticks before the end of life. E.g. life 80: wilting starts at age
      // 60 and is full at 80, when the chunk is at 30% size and sunk by 0.6 of its size.
      double since = now - c.born - (c.life - 20);
      double wilt = Mth.m_14008_(since / 20.0, 0, 1); // the last 20 ticks, shrinking and sinking
      // The position is interpolated between the last two ticks by the partial tick.
      Vec3 at = c.prev.m_165921_(c.at, a);
      double grow = c.size * (1.0 - wilt * 0.7);
      s.m_85836_();
      s.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_ - wilt * c.size * 0.6,
          at.f_82481_ - cam.f_82481_);
      if (!c.landed) {
        // Tumble while airborne; once landed keep only the yaw.
        s.m_252781_(Axis.f_252529_.m_252977_(c.rx + c.spinX * a));
        s.m_252781_(Axis.f_252436_.m_252977_(c.ry + c.spinY * a));
      } else s.m_252781_(Axis.f_252436_.m_252977_(c.ry));
      s.m_85841_((float) grow, (float) grow, (float) grow);
      // The block model spans 0..1, so this centres it on the point within the scaled space.
      s.m_85837_(-0.5, -0.5, -0.5);
      // Lit by the light at the chunk's current position, drawn as cutout.
      mc.m_91289_().renderSingleBlock(c.state, s, CHUNKS,
          LevelRenderer.m_109541_(level, BlockPos.m_274446_(at)),
          OverlayTexture.f_118083_, ModelData.EMPTY,
          RenderType.m_110457_());
      s.m_85849_();
    }
    // All chunks go out in one batch at the end.
    CHUNKS.m_109911_();
  }

  private static void render(PoseStack pose, Camera camera, float a) {
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null) return;
    Entity aimed = aimLine(mc);
    boolean held = false;
    // held is true if any player in the level is at full draw.
    for (Player p : level.m_6907_()) held |= drawnFor(p) >= FULL_DRAW;
    // With nothing to draw, return before any buffer is opened.
    if (FLIGHTS.isEmpty() && FADING.isEmpty() && STREAKS.isEmpty() && BURSTS.isEmpty()
        && MARKS.isEmpty() && aimed == null && !held)return;
    double now = level.m_46467_() + a;
    Vec3 cam = camera.m_90583_();
    Matrix4f m = LevelStageMatrix.forStage(pose);
    Pen pen =
        new Pen(
            m,
            cam,
            BUFFERS.m_6299_(GLOW),
            BUFFERS.m_6299_(VEIL),
            BUFFERS.m_6299_(XRAY));
    try {
      if (held)
        for (Player p : level.m_6907_()) drawn(pen, mc, p, now, a);
      for (Flight f : FLIGHTS.values()) {
        Entity e = level.m_6815_(f.id);
        // advance runs at render time with the interpolated arrow position, so samples are taken
        // per frame, not per tick.
        if (e != null) advance(level, f, e.m_20318_(a), now, cam);
        trail(pen, f, now);
        if (f.alive) arrow(pen, f, now);
      }
      for (Flight f : FADING) trail(pen, f, now);
      for (var entry : STREAKS.entrySet()) {
        Entity e = level.m_6815_(entry.getKey());
        Streak s = entry.getValue();
        // A streak records only while its arrow exists, is alive and moves faster than about 0.14
        // blocks a tick (0.02 squared); a new point needs 0.2 blocks of movement (0.04 squared).
        // Once alive is false it stays false.
        if (e != null && s.alive && e.m_20184_().m_82556_() > 0.02) {
          Vec3 head = e.m_20318_(a);
          // Record a new point only once the arrow has moved far enough.
          if (last(s.path).at.m_82557_(head) > 0.04)
            s.path.add(new Sample(head, now, Vec3.f_82478_, 0));
        } else s.alive = s.alive && e != null;
        streak(pen, s, now);
      }
      for (Burst b : BURSTS) burst(pen, b, now);
      for (Mark m2 : MARKS.values()) mark(pen, level, m2, now, a);
      if (aimed != null) aim(pen, mc, aimed, now, a);
    } finally {
      // The finally ends all three batches even if drawing throws: VEIL first, then GLOW over it,
      // then the see-through XRAY.
      BUFFERS.m_109912_(VEIL);
      BUFFERS.m_109912_(GLOW);
      BUFFERS.m_109912_(XRAY);
    }
  }

  /** A player at full draw: a glowing point ahead of the chest, rings spiralling in toward
   *  it, and a dust ring with cracks on the ground underfoot. Skipped for yourself in first
   *  person. */
  private static void drawn(Pen pen, Minecraft mc, Player p, double now, float pt) {
    int drawn = drawnFor(p);
    if (drawn < FULL_DRAW || p.m_20145_()) return;
    if (p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
    // a fades in over 8 ticks past full draw, using the partial tick; e.g. 4 ticks past gives 0.5.
    float a = Mth.m_14036_((drawn - FULL_DRAW + pt) / 8F, 0, 1);
    Vec3 look = p.m_20252_(pt);
    // The chest point is 0.25 ahead of the eye and 0.15 below; the glowing point sits 1.25 further
    // along the look.
    Vec3 chest = p.m_20299_(pt).m_82549_(look.m_82490_(0.25)).m_82520_(0, -0.15, 0);
    Vec3 cusp = chest.m_82549_(look.m_82490_(1.25));
    float flick = 0.85F + 0.15F * Mth.m_14031_((float) now * 0.9F);
    pen.ribbon(GLOW, new Vec3[] {chest, cusp}, new float[] {0.03F, 0.012F},
        new float[] {0.60F * a, 0.95F * a * flick}, GOLD);
    pen.star(GLOW, cusp, 0.25F * a * flick, IVORY, 0.9F * a);
    // Six rings spiralling in toward the point.
    Vec3 e1 = look.m_82537_(Math.abs(look.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
    Vec3 e2 = look.m_82537_(e1);
    for (int i = 0; i < 6; i++) {
      // Each ring is a phase-shifted point on a loop of about 11 ticks (1 / 0.09).
      double t = (now * 0.09 + i / 6.0) % 1.0;
      Vec3[] pts = new Vec3[7];
      float[] ws = new float[7];
      float[] as = new float[7];
      for (int j = 0; j < pts.length; j++) {
        double u = t + j * 0.05;
        // The radius shrinks from 2.68 to 0.08 as u goes 0..1 and stays there beyond 1.
        double r = 2.6 * (1 - Math.min(1, u)) + 0.08;
        double ang = i * Math.PI * 2 / 6 + u * 2.4;
        pts[j] = cusp.m_82549_(e1.m_82490_(Math.cos(ang) * r)).m_82549_(e2.m_82490_(Math.sin(ang) * r))
            // ...moving forward along the look direction as they close in.
            .m_82549_(look.m_82490_(-0.6 + 0.6 * Math.min(1, u)));
        ws[j] = 0.020F + 0.020F * (1 - (float) j / pts.length);
        // Alpha peaks mid-approach (sin of u times pi) and falls toward the ring's tail.
        as[j] = 0.32F * a * (float) Math.sin(Math.min(1, u) * Math.PI)
            * ((float) j / (pts.length - 1));
      }
      pen.ribbon(VEIL, pts, ws, as, IVORY);
    }
    // Dust ring and cracks on the block underfoot.
    BlockPos under = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
    BlockState stone = mc.f_91073_.m_8055_(under);
    if (!stone.m_60795_()) {
      float[] tint = dust(mc.f_91073_, under, stone);
      Vec3 platform = new Vec3(p.m_20185_(), under.m_123342_() + 1.03, p.m_20189_());
      // pulse runs 0..0.5 over about 8.3 ticks; the radius goes 0.7..1.4 while alpha falls to 0.
      double pulse = 0.5 * (now * 0.12 % 1.0); // the ring expands and restarts
      pen.ring(VEIL, platform, new Vec3(0, 1, 0), 0.7 + pulse * 1.4, 0.12, tint,
          0.35F * a * (float) (1.0 - pulse * 2.0), 32);
      // Seeded by entity id, so each player's crack pattern stays the same from frame to frame.
      cracks(pen, platform, p.m_19879_() * 31L, 5, 0.6 + 0.9 * a, tint, 0.7F * a);
    }
  }

  /** Moves the flight's head to the arrow's current position and records the step: score
   *  rings every few blocks, a fly-by sound near the camera, ground dust under the path and
   *  block punctures along the step. Steps under 0.2 blocks are skipped. */
  private static void advance(ClientLevel level, Flight f, Vec3 now, double at, Vec3 cam) {
    // Here now is the interpolated position and at is the frame time.
    Vec3 from = f.head == null ? now : f.head;
    double d = now.m_82554_(from);
    // A short step doesn't move the head, so small moves add up until one passes 0.2 blocks.
    if (d < 0.2) return;
    f.dir = now.m_82546_(from).m_82490_(1.0 / d);
    f.head = now;
    f.travelled += d;
    f.path.add(new Sample(now, at, f.dir, f.travelled));
    // One ring for every ring distance crossed during this step.
    while (f.travelled >= f.nextRing) {
      // Each ring goes back along the heading by how far the step overshot its distance. E.g.
      // travelled 9.6 with nextRing 8 puts the ring 1.6 behind the head and moves nextRing to 13.
      double overshoot = f.travelled - f.nextRing;
      f.rings.add(new Burst(
          Kind.RING, now.m_82546_(f.dir.m_82490_(overshoot)), f.dir, at, Double.NaN, null));
      f.nextRing += RING_EVERY;
    }
    // Fly-by: once per flight, when the step passes near but not right at the camera.
    Minecraft mc = Minecraft.m_91087_();
    // The step's segment passes within 6 blocks of the camera while the head is over 3.5 away.
    if (!f.rushed && distanceToSegment(cam, from, now) < 6 && cam.m_82554_(now) > 3.5) {
      f.rushed = true;
      sound(level, now, SoundEvents.f_12518_, 0.8F, 1.3F);
    }
    // Steps over 12 blocks skip dust and punctures. nextFurrow is not advanced then, so the next
    // shorter step runs the dust loop once for every 1.2 blocks that were passed.
    if (mc.f_91074_ == null || d > 12) return;
    LocalPlayer player = mc.f_91074_;
    // Every 1.2 blocks, kick up dust from the ground up to 3.2 blocks below, spread across
    // the heading.
    while (f.travelled >= f.nextFurrow) {
      f.nextFurrow += 1.2;
      BlockHitResult hit =
          level.m_45547_(
              new ClipContext(
                  now,
                  now.m_82520_(0, -3.2, 0),
                  ClipContext.Block.COLLIDER,
                  ClipContext.Fluid.NONE,
                  player));
      if (hit.m_6662_() == HitResult.Type.BLOCK) {
        BlockState ground = level.m_8055_(hit.m_82425_());
        // arm is 1 with the ground at the arrow's height and 0 at 3.2 below, giving upward speed
        // 0.37 down to 0.12.
        double arm = 1.0 - (now.f_82480_ - hit.m_82450_().f_82480_) / 3.2;
        BlockParticleOption pebble = new BlockParticleOption(ParticleTypes.f_123794_, ground);
        for (int k = 0; k < 4; k++) {
          Vec3 side =
              new Vec3(-f.dir.f_82481_, 0, f.dir.f_82479_)
                  .m_82490_((level.f_46441_.m_188500_() - 0.5) * 0.9);
          // Offset up to 0.45 either side, across the heading in the horizontal plane.
          Vec3 under = hit.m_82450_().m_82549_(side);
          level.m_7106_(
              pebble,
              under.f_82479_,
              under.f_82480_ + 0.05,
              under.f_82481_,
              f.dir.f_82479_ * 0.2 + side.f_82479_ * 0.3,
              0.12 + 0.25 * arm,
              f.dir.f_82481_ * 0.2 + side.f_82481_ * 0.3);
        }
      }
    }
    // Blocks the step passed through: entry face traced forward, exit face traced backward.
    BlockHitResult in =
        level.m_45547_(
            new ClipContext(from, now, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    // Entry dust is thrown back against the heading, exit dust along it.
    if (in.m_6662_() == HitResult.Type.BLOCK) puncture(level, in, f.dir.m_82490_(-1));
    BlockHitResult out =
        level.m_45547_(
            new ClipContext(now, from, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    if (out.m_6662_() == HitResult.Type.BLOCK) puncture(level, out, f.dir);
  }

  /** A spray of block dust and the block's break sound where the path crosses a block face. */
  private static void puncture(ClientLevel level, BlockHitResult hit, Vec3 dir) {
    BlockState gore = level.m_8055_(hit.m_82425_());
    // Air gives no dust or sound.
    if (gore.m_60795_()) return;
    BlockParticleOption grain = new BlockParticleOption(ParticleTypes.f_123794_, gore);
    Vec3 wound = hit.m_82450_();
    // 26 grains thrown along dir at 0.2..0.55 with jitter; the vertical jitter leans upward,
    // -0.075..0.175.
    for (int k = 0; k < 26; k++) {
      Vec3 throwing =
          dir.m_82490_(0.2 + level.f_46441_.m_188500_() * 0.35)
              .m_82520_(
                  (level.f_46441_.m_188500_() - 0.5) * 0.25,
                  (level.f_46441_.m_188500_() - 0.3) * 0.25,
                  (level.f_46441_.m_188500_() - 0.5) * 0.25);
      level.m_7106_(
          grain, wound.f_82479_, wound.f_82480_, wound.f_82481_, throwing.f_82479_, throwing.f_82480_, throwing.f_82481_);
    }
    level.m_7785_(wound.f_82479_, wound.f_82480_, wound.f_82481_, gore.m_60827_().m_56775_(),
        SoundSource.BLOCKS, 0.9F, 0.7F, false);
  }

  /** The trail of a flight: a widening ivory veil, two strands twisting around it and a thin
   *  gold core, all fading with age and near the live head; then the flight's score rings. */
  private static void trail(Pen pen, Flight f, double now) {
    // rounded() returns the path itself when it has under 3 samples.
    List<Sample> path = rounded(f.path);
    int n = path.size();
    if (n >= 2) {
      Vec3[] mid = new Vec3[n];
      Vec3[] high = new Vec3[n];
      Vec3[] low = new Vec3[n];
      float[] w = new float[n];
      float[] a = new float[n];
      float[] gw = new float[n];
      float[] ga = new float[n];
      float[] vw = new float[n];
      float[] va = new float[n];
      Vec3 head = last(path).at;
      for (int i = 0; i < n; i++) {
        Sample s = path.get(i);
        double age = Math.max(0, now - s.time);
        // t is 0 for a new sample and 1 at TRAIL_LIFE and after.
        float t = (float) Math.min(1, age / TRAIL_LIFE);
        // Older samples drift upward.
        Vec3 rise = new Vec3(0, age * 0.007, 0);
        mid[i] = s.at.m_82549_(rise);
        // Distance to the live head; a finished flight counts as far away.
        double off = f.alive ? s.at.m_82554_(head) : 99;
        // Fade out close behind the arrow so the trail doesn't cover it.
        float honour = (float) Mth.m_14008_(off / 1.5, 0, 1);
        // Width grows from 0.06 to 0.56 with an ease-out; alpha falls as (1 - t)^1.5. At age 23 (t
        // = 0.5) that gives width 0.435 and alpha 0.127 before honour.
        w[i] = 0.06F + TRAIL_SPREAD * (1 - (1 - t) * (1 - t));
        a[i] = 0.36F * (float) Math.pow(1 - t, 1.5) * honour;
        float core = (float) Math.min(1, age / CORE_LIFE);
        gw[i] = 0.05F * (1 - 0.6F * core);
        // The gold core's alpha falls as a square over CORE_LIFE and is hidden within 0.6 of the
        // head.
        ga[i] = 0.95F * (1 - core) * (1 - core) * (float) Mth.m_14008_(off / 0.6, 0, 1);
        // The strands twist around the sample's own heading, or the flight's when unknown.
        Vec3 bolt = s.dir.m_82556_() < 0.5 ? f.dir : s.dir;
        Vec3 sa = bolt.m_82537_(Math.abs(bolt.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 sb = bolt.m_82537_(sa);
        // The phase follows distance flown, so the twist stays fixed along the path, plus a slow
        // drift with age.
        double sphase = s.dist * 1.3 + age * 0.05;
        // The strand radius grows from 0.1 to 0.85 with the same ease as the veil width.
        double throwRad = 0.1 + 0.75 * (1 - (1 - t) * (1 - t));
        Vec3 bloom = sa.m_82490_(Math.cos(sphase) * throwRad).m_82549_(sb.m_82490_(Math.sin(sphase) * throwRad));
        high[i] = mid[i].m_82549_(bloom);
        low[i] = mid[i].m_82546_(bloom);
        vw[i] = 0.035F + 0.12F * t;
        va[i] = 0.30F * (float) Math.pow(1 - t, 1.8) * honour
            // the strands fade in over the first ticks
            * (float) Mth.m_14008_(age / 3.0, 0, 1);
      }
      pen.ribbon(VEIL, mid, w, a, IVORY);
      pen.ribbon(VEIL, high, vw, va, IVORY);
      pen.ribbon(VEIL, low, vw, va, IVORY);

      pen.ribbon(GLOW, mid, gw, ga, GOLD);

    }
    for (Burst r : f.rings) ring(pen, r, now);
  }

  /** Resamples a path at even steps and smooths the positions for drawing. */
  private static List<Sample> rounded(List<Sample> path) {
    int n = path.size();
    // Under 3 samples the list is returned as is, not copied.
    if (n < 3) return path;
    List<Sample> path2 = new ArrayList<>();
    path2.add(path.get(0));
    double leftover = 0.0;
    double step = 0.35;
    // Resampling stops at 3000 points.
    for (int i = 0; i + 1 < n && path2.size() < 3000; i++) {
      Sample p0 = path.get(i);
      Sample p1 = path.get(i + 1);
      double len = p0.at().m_82554_(p1.at());
      // leftover carries across segments so points stay 0.35 apart through sample joins. E.g. a
      // 1.0 segment gives points at 0.35 and 0.70 and leaves 0.30, so the next segment starts at
      // 0.05. A zero-length segment adds nothing and passes the leftover on.
      double t = step - leftover;
      while (t < len) {
        double u = t / len;
        // Time and distance are interpolated; the heading comes from the later sample unless that
        // one is unset (zero).
        path2.add(
            new Sample(
                p0.at().m_165921_(p1.at(), u),
                Mth.m_14139_(u, p0.time(), p1.time()),
                p1.dir().m_82556_() > 0.5 ? p1.dir() : p0.dir(),
                Mth.m_14139_(u, p0.dist(), p1.dist())));
        t += step;
      }
      leftover = len - (t - step);
    }
    // The first and last samples are kept exactly, so the trail still ends at the head.
    path2.add(path.get(n - 1));
    n = path2.size();
    if (n < 5) return path2;
    // Smooth positions only; time, heading and distance stay as resampled.
    Vec3[] pos = new Vec3[n];
    for (int k = 0; k < n; k++) pos[k] = path2.get(k).at();
    // 14 passes of a 1-2-1 average; the end points never move.
    for (int iter = 0; iter < 14; iter++) {
      Vec3[] next = pos.clone();
      for (int k = 1; k + 1 < n; k++)
        next[k] = pos[k - 1].m_82549_(pos[k].m_82490_(2)).m_82549_(pos[k + 1]).m_82490_(0.25);
      pos = next;
    }
    List<Sample> out = new ArrayList<>(n);
    for (int k = 0; k < n; k++) {
      Sample s = path2.get(k);
      out.add(new Sample(pos[k], s.time(), s.dir(), s.dist()));
    }
    return out;
  }

  /** A score ring: expands around the flight direction and fades over 16 ticks. */
  private static void ring(Pen pen, Burst r, double now) {
    double age = now - r.time;
    if (age < 0 || age > 16) return;
    float t = (float) (age / 16);
    // Cubic ease-out: radius 0.3 to 2.5.
    double reach = 0.3 + 2.2 * (1 - (1 - t) * (1 - t) * (1 - t));
    pen.ring(VEIL, r.at, r.dir, reach, 0.22 * (1 - t) + 0.03, IVORY, 0.34F * (1 - t) * (1 - t), 44);
    pen.ring(GLOW, r.at, r.dir, reach, 0.025, GOLD, 0.30F * (1 - t) * (1 - t), 44);
  }

  /** The arrow itself: an ivory cone, a black shaft and blade with a cinnabar edge, a gold
   *  streak behind and a star at the tip. Not drawn within 3 blocks of the camera. */
  private static void arrow(Pen pen, Flight f, double now) {
    if (f.head == null || f.head.m_82557_(pen.cam()) < 9) return;
    Vec3 d = f.dir;
    Vec3 tip = f.head.m_82549_(d.m_82490_(0.9));
    Vec3 at = f.head.m_82549_(d.m_82490_(0.35));
    Vec3 tail = f.head.m_82546_(d.m_82490_(1.1));
    // The cone's apex sits 0.1 past the tip and it opens backward for 3.2 blocks.
    pen.cone(VEIL, tip.m_82549_(d.m_82490_(0.1)), d.m_82490_(-1.0), 3.2, 0.42, IVORY, 0.42F, 0.0F, 28);
    pen.ribbon(VEIL, new Vec3[] {tail, at}, new float[] {0.035F, 0.050F},
        new float[] {0.95F, 0.95F}, BLACK);
    pen.blade(VEIL, at.m_82546_(d.m_82490_(0.05)), tip, 0.15F, BLACK, 0.97F);
    pen.bladeEdge(GLOW, at.m_82546_(d.m_82490_(0.05)), tip, 0.15F, CINNABAR, 0.90F);
    pen.blade(GLOW, tail, tail.m_82549_(d.m_82490_(0.35)), 0.12F, CINNABAR, 0.55F);
    // Gold streak behind the arrow, tapering to nothing at its far end.
    pen.ribbon(GLOW, new Vec3[] {tail.m_82546_(d.m_82490_(2.2)), f.head},
        new float[] {0F, 0.09F}, new float[] {0F, 0.6F}, GOLD);
    float flick = 0.85F + 0.15F * Mth.m_14031_((float) now * 2.3F);
    pen.star(GLOW, tip, 0.42F * flick, IVORY, 1.0F);
    pen.puff(GLOW, tip, 0.5F, GOLD, 0.35F);
  }

  /** A black streak with a cinnabar core behind a black arrow, fading over 8 ticks. */
  private static void streak(Pen pen, Streak s, double now) {
    int n = s.path.size();
    if (n < 2) return;
    Vec3[] pts = new Vec3[n];
    float[] w = new float[n];
    float[] a = new float[n];
    float[] gw = new float[n];
    float[] ga = new float[n];
    for (int i = 0; i < n; i++) {
      Sample p = s.path.get(i);
      // Width and alpha fall linearly to 0 over 8 ticks, the same age onTick trims streaks to.
      float t = (float) Mth.m_14008_((now - p.time) / 8.0, 0, 1);
      pts[i] = p.at;
      w[i] = 0.060F * (1 - t);
      a[i] = 0.60F * (1 - t);
      gw[i] = 0.012F;
      ga[i] = 0.55F * (1 - t) * (1 - t);
    }
    pen.ribbon(VEIL, pts, w, a, BLACK);
    pen.ribbon(GLOW, pts, gw, ga, CINNABAR);
  }

  // ---- events with duration ----

  private static double life(Kind k) {
    // Each life must cover the longest part drawn in burst(): release cracks end at age 22, impact
    // rings at 16, nail cracks at age 86 (g = 84). RING matches the 16-tick check used for flight
    // rings.
    return switch (k) {
      case RELEASE -> 22;
      case RING -> 16;
      case IMPACT -> 22;
      case NAIL -> 90;
    };
  }

  private static void burst(Pen pen, Burst b, double now) {
    double age = now - b.time;
    // A burst with a time still ahead draws nothing.
    if (age < 0) return;
    switch (b.kind) {
      case RELEASE -> {
        float t = (float) Mth.m_14008_(age / 10.0, 0, 1);
        // Ease-out over 10 ticks.
        float out = 1 - (1 - t) * (1 - t);
        // A cone pushed out from the bow along the shot.
        pen.cone(VEIL, b.at.m_82549_(b.dir.m_82490_(1.2 + 2.0 * out)), b.dir.m_82490_(-1.0),
            1.0 + 2.4 * out, 0.30 + 1.1 * out, IVORY, 0.40F * (1 - t), 0.0F, 32);
        for (int i = 0; i < 3; i++) { // three rings leaving the bow
          pen.ring(VEIL, b.at.m_82549_(b.dir.m_82490_(0.5 + i * 0.7 + out * 1.6)), b.dir,
              0.15 + i * 0.15 + out * (0.6 + i * 0.4), 0.08 * (1 - t) + 0.010, IVORY,
              0.34F * (1 - t) * (1 - t) * (1 - 0.2F * i), 32);
        }
        // The flash lasts 4 ticks.
        float flash = (float) Mth.m_14008_(1.0 - age / 4.0, 0, 1);
        if (flash > 0) {
          pen.star(GLOW, b.at.m_82549_(b.dir.m_82490_(0.6)), 1.4F * (0.6F + 0.4F * flash), IVORY, Comfort.flash(0.9F * flash));
        }
        // With solid ground underfoot: a spreading dust ring and cracks.
        if (!Double.isNaN(b.ground)) {
          float ground = (float) Mth.m_14008_(age / 20.0, 0, 1);
          float gout = 1 - (1 - ground) * (1 - ground);
          // Centred slightly behind the shooter.
          Vec3 pit = new Vec3(b.at.f_82479_ - b.dir.f_82479_ * 0.6, b.ground + 0.04,
              b.at.f_82481_ - b.dir.f_82481_ * 0.6);
          pen.ring(VEIL, pit, new Vec3(0, 1, 0), 0.4 + 4.0 * gout,
              0.50 * (1 - ground) + 0.06, b.dust, 0.5F * (1 - ground), 44);
          // Cracks fade out between age 8 and 22, the RELEASE life.
          cracks(pen, pit.m_82520_(0, -0.02, 0), b.seed, 6, 1.0 + 1.0 * Math.min(1, age / 2.0),
              b.dust, 0.8F * (float) Mth.m_14008_(1.0 - (age - 8) / 14.0, 0, 1));
        }
      }
      case IMPACT -> {
        float t = (float) Mth.m_14008_(age / 16.0, 0, 1);
        // Cubic ease-out over 16 ticks: ring radius 0.5 to 6, shell radius 0.4 to 4.
        float out = 1 - (1 - t) * (1 - t) * (1 - t);
        double r = 0.5 + 5.5 * out;
        pen.ring(VEIL, b.at, b.dir, r, 0.80 * (1 - t) + 0.05, IVORY, 0.45F * (1 - t), 56);
        pen.ring(GLOW, b.at, b.dir, r, 0.05, GOLD, 0.80F * (1 - t) * (1 - t), 56);
        // A camera-facing shell that reads as a sphere from any side.
        pen.shell(VEIL, b.at, 0.4 + 3.6 * out, 0.35 * (1 - t) + 0.04, IVORY, 0.30F * (1 - t), 48);
        pen.shell(GLOW, b.at, 0.4 + 3.6 * out, 0.06, GOLD, 0.5F * (1 - t) * (1 - t), 48);
        float cloud = (float) Mth.m_14008_(1.0 - age / 9.0, 0, 1);
        if (cloud > 0) {
          pen.puff(VEIL, b.at, (float) (1.0 + 3.0 * out), IVORY, 0.40F * cloud * cloud);
        }
        float flash = (float) Mth.m_14008_(1.0 - age / 6.0, 0, 1);
        if (flash > 0) {
          pen.star(GLOW, b.at, 2.6F * (0.6F + 0.4F * flash), IVORY, Comfort.flash(flash));
          pen.puff(GLOW, b.at, 1.6F * flash + 0.4F, GOLD, Comfort.flash(0.55F * flash));
        }
        float streak = (float) Mth.m_14008_(1.0 - age / 12.0, 0, 1);
        if (streak > 0) {
          // The streak grows from 4 to 16 blocks over 3 ticks and is gone by tick 12.
          double reach = 4 + 12 * Math.min(1, age / 3.0);
          pen.ribbon(GLOW, new Vec3[] {b.at, b.at.m_82549_(b.dir.m_82490_(reach * 0.4)),
              b.at.m_82549_(b.dir.m_82490_(reach))}, new float[] {0.10F * streak, 0.06F * streak, 0},
              new float[] {0.95F * streak, 0.60F * streak, 0}, GOLD);
        }
      }
      case NAIL -> nail(pen, b, age);
    }
  }

  /** The ground strike under a hit: a gold column driven down to the floor, then spreading
   *  dust rings, a short gold ring, rising dust puffs and cracks that fade late. */
  private static void nail(Pen pen, Burst b, double age) {
    Vec3 at = b.at;
    Vec3 floor = new Vec3(at.f_82479_, b.ground, at.f_82481_);
    // Column height from the floor up to the hit; at 0.3 or less no column is drawn.
    double col = at.f_82480_ - b.ground;

    // The column reaches the floor over 2 ticks and fades out from tick 4 to 16.
    float settle = (float) Mth.m_14008_(age / 2.0, 0, 1);
    float life = (float) Mth.m_14008_(1.0 - (age - 4) / 12.0, 0, 1);
    if (life > 0 && col > 0.3) {
      Vec3 tip = at.m_82520_(0, -col * settle, 0);
      pen.ribbon(GLOW, new Vec3[] {at.m_82520_(0, 1.5, 0), at, tip},
          new float[] {0.0F, 0.08F, 0.14F}, new float[] {0, 0.60F * life, 1.0F * life}, GOLD);
      pen.ribbon(VEIL, new Vec3[] {at, tip}, new float[] {0.2F, 0.45F},
          new float[] {0, 0.25F * life}, IVORY);
      // A cone around the descending tip.
      if (settle < 1) pen.cone(VEIL, tip, new Vec3(0, 1, 0), 1.6, 0.5, IVORY, 0.4F, 0F, 24);
    }

    // Once the column has landed: the ground effects.
    if (settle < 1) return;
    // g counts ticks since the column landed at age 2.
    double g = age - 2;
    Vec3 burr = floor.m_82520_(0, 0.04, 0);
    float open = (float) Mth.m_14008_(g / 20.0, 0, 1);
    pen.ring(VEIL, burr, new Vec3(0, 1, 0), 0.5 + 6.0 * (1 - (1 - open) * (1 - open)),
        0.80 * (1 - open) + 0.08, b.dust, 0.55F * (1 - open), 56);
    // A second, smaller and slower dust ring.
    float hold = (float) Mth.m_14008_(g / 34.0, 0, 1);
    pen.ring(VEIL, burr, new Vec3(0, 1, 0), 0.3 + 3.2 * (1 - (1 - hold) * (1 - hold)),
        0.90 * (1 - hold) + 0.10, b.dust, 0.45F * (1 - hold), 48);
    // The gold catch ring fades over 5 ticks.
    float catch_ = (float) Mth.m_14008_(1.0 - g / 5.0, 0, 1);
    if (catch_ > 0) {
      pen.ring(GLOW, burr.m_82520_(0, 0.02, 0), new Vec3(0, 1, 0), 0.4 + 2.5 * (1 - catch_),
          0.060, GOLD, 0.80F * catch_, 40);
    }
    // Seven dust puffs, each rising, spreading and thinning at its own pace.
    Random r = new Random(b.seed);
    // Seeded from the burst, so every frame puts the puffs in the same places; the number and
    // order of r calls below must stay fixed.
    for (int i = 0; i < 7; i++) {
      double ang = r.nextDouble() * Math.PI * 2;
      double rad = 0.6 + r.nextDouble() * 1.6;
      // Each puff takes its own 50..80 ticks to rise.
      double p = Mth.m_14008_(g / (50.0 + r.nextDouble() * 30.0), 0, 1);
      double ease = 1 - (1 - p) * (1 - p);
      Vec3 dustAt = burr.m_82520_(Math.cos(ang) * rad * (0.4 + 0.9 * ease),
          0.4 + ease * (1.2 + r.nextDouble() * 1.5), Math.sin(ang) * rad * (0.4 + 0.9 * ease));
      float puff = 0.32F * (float) (Math.min(1, g / 3.0) * (1 - p) * (1 - p));
      pen.puff(VEIL, dustAt, (float) (0.7 + 1.6 * ease), b.dust, puff);
    }
    // Radial cracks: fade in over 3 ticks, hold, and fade out between ticks 50 and 84.
    float seams = (float) Mth.m_14008_(g / 3.0, 0, 1) * (float) Mth.m_14008_(1.0 - (g - 50) / 34.0, 0, 1);
    if (seams > 0) cracks(pen, burr, b.seed, 10, 2.2 + 2.0 * Math.min(1, g / 4.0), b.dust, 0.85F * seams);
  }

  /** Dark hairline cracks branching radially over the ground; the seed keeps their shape
   *  stable from frame to frame. */
  private static void cracks(
      Pen pen, Vec3 at, long seed, int rays, double span, float[] base, float alpha) {
    // Near-transparent cracks are skipped.
    if (alpha <= 0.01F) return;
    Random r = new Random(seed);
    // The hairline colour is the dust tint darkened to about a fifth.
    float[] hairline = {base[0] * 0.22F, base[1] * 0.20F, base[2] * 0.18F};
    for (int i = 0; i < rays; i++) {
      // Rays are evenly spaced plus up to 0.5 rad of jitter. All rays and branches draw from one
      // Random, so adding or reordering calls changes every shape.
      double ang = i * Math.PI * 2 / rays + r.nextDouble() * 0.5;
      crack(pen, at, ang, span * (0.55 + r.nextDouble() * 0.6), 0.085, 6, r, hairline, alpha, 1);
    }
  }

  private static void crack(
      Pen pen, Vec3 from, double dir, double len, double w, int steps, Random r, float[] color,
      float alpha, int branch) {
    Vec3[] pts = new Vec3[steps + 1];
    float[] ws = new float[pts.length];
    float[] as = new float[pts.length];
    // yaw and gait are the x and z offsets from the start.
    double yaw = 0;
    double gait = 0;
    for (int i = 0; i <= steps; i++) {
      // A parent sits 0.002 higher than its branches.
      pts[i] = from.m_82520_(yaw, 0.012 + branch * 0.002, gait);
      // Width tapers from w + 0.008 down to 0.008.
      ws[i] = (float) (w * (1 - (float) i / steps) + 0.008);
      as[i] = alpha;
      dir += (r.nextDouble() - 0.5) * 0.7; // the crack meanders
      yaw += Math.cos(dir) * len / steps;
      gait += Math.sin(dir) * len / steps;
      // At the middle point, with 60% chance, a branch turns 0.8 rad off at 45% of the length.
      // branch counts down, so the 1 passed from cracks() allows one level.
      if (branch > 0 && i == steps / 2 && r.nextDouble() < 0.6)
        crack(pen, pts[i], dir + (r.nextBoolean() ? 0.8 : -0.8), len * 0.45, w * 0.6, 4, r, color, alpha, branch - 1);
    }
    pen.flat(VEIL, pts, ws, as, color);
  }

  /** The mark over a target: five gold arcs around the feet that drop out as the mark runs
   *  down, a cinnabar inner arc, and a pointer above the head. When the target was struck the
   *  arcs fly apart and the pointer falls. */
  private static void mark(Pen pen, ClientLevel level, Mark mark, double now, float a) {
    Entity hit = level.m_6815_(mark.entityId);
    // The target is followed only while it is a living entity, m_6084_ holds and its UUID matches;
    // otherwise the last position is kept and the mark ends.
    if (hit instanceof LivingEntity alive && alive.m_6084_() && alive.m_20148_().equals(mark.uuid)) {
      mark.feet = hit.m_20318_(a);
      mark.height = hit.m_20206_();
      mark.width = hit.m_20205_();
    } else if (mark.ended < 0) {
      mark.ended = now; // the target died or is gone
    }
    if (hit instanceof LivingEntity vis && vis.m_20145_()) return;
    // lit is the fade-in over 8 ticks since the mark was given.
    float lit = (float) Mth.m_14008_((now - mark.given) / 8.0, 0, 1);
    float eased = 1 - (1 - lit) * (1 - lit) * (1 - lit);
    // left is 1 with 200 or more ticks remaining.
    float left = (float) Mth.m_14008_((mark.expires - now) / 200.0, 0, 1);
    double denied = -1;
    float fade;
    // A live mark fades over its last 10 ticks; an ended one over 8 ticks, matching the 8-tick
    // linger in onTick; a shattered one stays at full and animates through denied instead, within
    // its 16-tick linger.
    if (mark.ended < 0) fade = (float) Mth.m_14008_((mark.expires - now) / 10.0, 0, 1);
    else if (mark.shattered) {
      fade = 1;
      denied = now - mark.ended;
    } else fade = (float) Mth.m_14008_(1.0 - (now - mark.ended) / 8.0, 0, 1);
    if (fade <= 0) return;
    Vec3 feet = mark.feet;
    // The radius follows the target's width but never drops below 0.8.
    double r = Math.max(0.8, mark.width * 1.05);
    float spin = (float) (now * 0.006); // the arcs turn slowly
    // blowOut runs 0..5: arc i is full while blowOut >= i + 1 and gone at i or below. E.g. 100
    // ticks left gives 2.5, so arcs 0 and 1 are full, arc 2 is at half and arcs 3 and 4 are
    // hidden.
    float blowOut = left * 5F;
    for (int i = 0; i < 5; i++) {
      float half = Mth.m_14036_(blowOut - i, 0, 1);
      // Arcs drop out one by one as the remaining time runs down.
      if (half <= 0 && denied < 0) continue;
      double a0 = spin + i * Math.PI * 2 / 5 + 0.14;
      double span = Math.PI * 2 / 5 - 0.28; // each arc fills its fifth minus a gap
      double a1 = a0 + span * lit;
      float arcA = fade * (0.25F + 0.70F * half);
      Vec3 arc = feet.m_82520_(0, 0.04, 0);
      if (denied >= 0) {
        // Shattered: the arcs fly outward and fade.
        float pull = (float) Mth.m_14008_(denied / 14.0, 0, 1);
        double toward = (a0 + a1) / 2;
        // Each arc flies 2.2 blocks out along its middle angle over 14 ticks.
        arc = arc.m_82520_(Math.cos(toward) * pull * 2.2, 0, Math.sin(toward) * pull * 2.2);
        arcA = 0.95F * (1 - pull) * (1 - pull);
      }
      pen.arc(GLOW, arc, r, a0, a1, 0.065, GOLD, arcA);
    }
    // The inner arc sweeps in with lit and is dropped once shattered.
    if (denied < 0)
      pen.arc(GLOW, feet.m_82520_(0, 0.035, 0), r * 0.82, 0.0, Math.PI * 2 * lit,
          0.025, CINNABAR, 0.45F * fade);
    // The pointer bobs above the head, dropping in from higher as the mark appears.
    double bob = Math.sin(now * 0.08) * 0.04;
    // Starts 1.8 above its rest height and eases down (cubic) as lit rises.
    double peak = mark.height + 0.6 + bob + (1 - eased) * 1.8;
    float peakA = fade;
    if (denied >= 0) {
      // Shattered: the pointer falls to the feet and fades.
      float rise = (float) Mth.m_14008_(denied / 6.0, 0, 1);
      // Falls with an ease-in to 0.1 over 6 ticks; fades between 4 and 12 ticks after the hit.
      peak = Mth.m_14139_(rise * rise, peak, 0.1);
      peakA = (float) Mth.m_14008_(1.0 - (denied - 4) / 8.0, 0, 1);
    }
    if (peakA > 0) pen.pointer(feet.m_82520_(0, peak, 0), 0.46F, peakA * lit);
  }

  /** The marked target to draw the aim line to, while the local player is at full draw. */
  private static Entity aimLine(Minecraft mc) {
    LocalPlayer p = mc.f_91074_;
    return p != null && drawnFor(p) >= FULL_DRAW ? CelestialDownfallHudRenderer.markedTarget() : null;
  }

  /** A dashed cinnabar line from the bow to the target, seen through walls, brightening with
   *  bow power and sliding toward the target. */
  private static void aim(Pen pen, Minecraft mc, Entity e, double now, float a) {
    Player p = mc.f_91074_;
    // drawn maps BowItem.m_40661_ of the use ticks from 0.5..0.75 onto 0..1, so the line is
    // invisible at half power or less.
    float drawn = Mth.m_14036_((BowItem.m_40661_(p.m_21252_()) - 0.5F) / 0.25F, 0, 1);
    Vec3 eye = p.m_20299_(a);
    Vec3 look = p.m_20252_(a);
    Vec3 near = eye.m_82549_(look.m_82490_(1.2)).m_82520_(0, -0.18, 0);
    // Aims at 60% of the target's height.
    Vec3 toward = e.m_20318_(a).m_82520_(0, e.m_20206_() * 0.6, 0).m_82546_(near);
    double range = toward.m_82553_();
    // Closer than 2 blocks, no line.
    if (range < 2) return;
    Vec3 dir = toward.m_82490_(1.0 / range);
    double dash = 0.55;
    double gap = 0.45;
    // Dashes of 0.55 with 0.45 gaps scroll toward the target at 0.35 blocks a tick; starting one
    // period back lets a partial dash cover the start.
    for (double t = (now * 0.35) % (dash + gap) - (dash + gap); t < range; t += dash + gap) {
      double t0 = Math.max(0, t);
      double t1 = Math.min(range, t + dash);
      if (t1 <= t0) continue;
      // Fades in over the first 2 blocks and out over the last 1.
      float fade = (float) (Mth.m_14008_(t0 / 2.0, 0, 1) * Mth.m_14008_((range - t1) / 1.0, 0, 1));
      pen.ribbon(
          XRAY,
          new Vec3[] {near.m_82549_(dir.m_82490_(t0)), near.m_82549_(dir.m_82490_(t1))},
          new float[] {0.018F, 0.018F},
          new float[] {0.50F * drawn * fade, 0.50F * drawn * fade},
          CINNABAR);
    }
  }

  private static Vec3 aimPoint(Entity e) {
    // An EnderDragon is aimed at its f_31080_ part; anything else at half its height.
    return e instanceof EnderDragon d
        ? d.f_31080_.m_20182_() : e.m_20182_().m_82520_(0, e.m_20206_() / 2F, 0);
  }

  private static boolean holdsBow(Player p) {
    return p.m_21205_().m_41720_() instanceof CelestialDownfallBowItem
        || p.m_21206_().m_41720_() instanceof CelestialDownfallBowItem;
  }

  /** Dust colour of a block: its map colour (grass-like blocks use dirt), dimmed by the
   *  light above it. */
  private static float[] dust(ClientLevel level, BlockPos p, BlockState s) {
    int base = (s.m_60734_() instanceof SpreadingSnowyDirtBlock ? Blocks.f_50493_.m_49966_() : s)
        .m_284242_(level, p).f_283871_;
    // A map colour of 0 falls back to a fixed colour.
    if (base == 0) base = 0x8A7A64;
    // Light of the block above, never darker than 0.14.
    BlockPos above = p.m_7494_();
    // Sky light is scaled down by m_7445_ / 13; the brighter of sky and block light wins.
    float catchLight = Math.max(
        level.m_45517_(LightLayer.SKY, above) * (1 - level.m_7445_() / 13F),
        level.m_45517_(LightLayer.BLOCK, above)) / 15F;
    catchLight = Mth.m_14036_(catchLight, 0.14F, 1.0F);
    // Channels are dimmed slightly more toward blue (0.85, 0.82, 0.78). E.g. white in full light
    // gives 0.85, 0.82, 0.78; at the 0.14 floor, about 0.12, 0.11, 0.11.
    return new float[] {((base >> 16) & 255) / 255.0F * 0.85F * catchLight,
        ((base >> 8) & 255) / 255.0F * 0.82F * catchLight,
        (base & 255) / 255.0F * 0.78F * catchLight};
  }

  private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
    Vec3 ab = b.m_82546_(a);
    double len2 = ab.m_82556_();
    // t is the projection onto the segment, clamped to 0..1; a zero-length segment measures to a.
    double t = len2 < 1e-8 ? 0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len2, 0, 1);
    return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
  }

  private static Sample last(List<Sample> path) {
    // The path must not be empty; every path here starts with one sample and trim keeps at least
    // one.
    return path.get(path.size() - 1);
  }

  /** Drops samples older than life from the front, keeping the newest of those old ones so
   *  the path still reaches back to the cut-off. */
  private static void trim(List<Sample> path, double now, double life) {
    int removable = 0;
    // E.g. times 0, 10, 20, 30 at now 60 with life 46: the sample at 10 is 50 old, so only the one
    // at 0 goes and the one at 10 stays as the reach-back point. The newest sample is never
    // removed.
    while (removable + 1 < path.size() && now - path.get(removable + 1).time() > life) {
      removable++;
    }
    for (int k = 0; k < removable; k++) path.remove(0);
  }

  // ---- the draw layer: shapes built in world space, emitted relative to the camera ----

  private record Pen(
      Matrix4f m, Vec3 cam, VertexConsumer glow, VertexConsumer veil, VertexConsumer xray) {

    VertexConsumer out(RenderType t) {
      // Any type other than GLOW and VEIL goes to the xray buffer.
      return t == GLOW ? glow : t == VEIL ? veil : xray;
    }

    void vertex(VertexConsumer buf, Vec3 p, float[] col, float a) {
      // Fade out geometry within 5 blocks of the camera, gone at 1 block.
      double gap = p.m_82554_(cam);
      if (gap < 5) {
        // Smoothstep rather than linear.
        float fade = (float) Mth.m_14008_((gap - 1) / 4, 0, 1);
        // E.g. 3 blocks away: fade 0.5, smoothstep 0.5.
        a *= fade * fade * (3 - 2 * fade);
      }
      // Colour channels are capped at 1 and alpha is clamped to 0..1, so callers may pass
      // unclamped values.
      buf.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
          .m_85950_(
              Math.min(1, col[0]), Math.min(1, col[1]), Math.min(1, col[2]),
              Mth.m_14036_(a, 0, 1))
          .m_5752_();
    }

    /** Camera-facing ribbon through centers with per-point width and alpha. */
    void ribbon(RenderType type, Vec3[] pts, float[] widths, float[] alphas, float[] col) {
      int n = pts.length;
      if (n < 2) return;
      VertexConsumer buf = out(type);
      Vec3[] l = new Vec3[n];
      Vec3[] r = new Vec3[n];
      Vec3 prev = null;
      for (int i = 0; i < n; i++) {
        // Side direction from the local tangent across the view direction.
        Vec3 seg =
            pts[Math.min(n - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]).m_82537_(cam.m_82546_(pts[i]));
        // A degenerate point keeps the previous side direction.
        Vec3 side;
        if (seg.m_82556_() > 1e-10) side = seg.m_82541_();
        else if (prev != null) side = prev;
        else side = new Vec3(0, 1, 0);
        prev = side;
        l[i] = pts[i].m_82549_(side.m_82490_(widths[i]));
        r[i] = pts[i].m_82546_(side.m_82490_(widths[i]));
      }
      for (int i = 0; i + 1 < n; i++) {
        // Skip fully transparent segments.
        if (alphas[i] <= 0.002F && alphas[i + 1] <= 0.002F) continue;
        // Each segment is one quad: l, r, next r, next l.
        vertex(buf, l[i], col, alphas[i]);
        vertex(buf, r[i], col, alphas[i]);
        vertex(buf, r[i + 1], col, alphas[i + 1]);
        vertex(buf, l[i + 1], col, alphas[i + 1]);
      }
    }

    /** A ribbon lying flat, widened horizontally across its path. */
    void flat(RenderType type, Vec3[] pts, float[] widths, float[] alphas, float[] col) {
      int n = pts.length;
      VertexConsumer buf = out(type);
      Vec3[] l = new Vec3[n];
      Vec3[] r = new Vec3[n];
      for (int i = 0; i < n; i++) {
        Vec3 tangent = pts[Math.min(n - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
        // side is the tangent turned 90 degrees in the horizontal plane; a vertical or zero
        // tangent falls back to x.
        Vec3 side = new Vec3(-tangent.f_82481_, 0, tangent.f_82479_);
        if (side.m_82556_() < 1e-10) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        l[i] = pts[i].m_82549_(side.m_82490_(widths[i]));
        r[i] = pts[i].m_82546_(side.m_82490_(widths[i]));
      }
      // Unlike ribbon, transparent segments are still emitted.
      for (int i = 0; i + 1 < n; i++) {
        vertex(buf, l[i], col, alphas[i]);
        vertex(buf, r[i], col, alphas[i]);
        vertex(buf, r[i + 1], col, alphas[i + 1]);
        vertex(buf, l[i + 1], col, alphas[i + 1]);
      }
    }

    /** A full ring around the given normal. */
    void ring(RenderType type, Vec3 center, Vec3 normal, double radius, double width, float[] col, float a, int steps) {
      arcBand(type, center, normal, radius, 0, Math.PI * 2, width, col, a, steps);
    }

    /** A horizontal arc between two angles, with segments in proportion to its length. */
    void arc(RenderType type, Vec3 center, double radius, double from, double to, double width, float[] col, float a) {
      // 48 segments per full turn, at least 4.
      int steps = Math.max(4, (int) Math.ceil(Math.abs(to - from) / (Math.PI * 2) * 48));
      arcBand(type, center, new Vec3(0, 1, 0), radius, from, to, width, col, a, steps);
    }

    /** A ring facing the camera, so it reads as a spherical shell. */
    void shell(RenderType type, Vec3 center, double radius, double width, float[] col, float a, int steps) {
      Vec3 toward = cam.m_82546_(center);
      // With the camera at the centre there is no facing direction, so nothing is drawn.
      if (toward.m_82556_() < 1e-6) return;
      arcBand(type, center, toward, radius, 0, Math.PI * 2, width, col, a, steps);
    }

    private void arcBand(RenderType type, Vec3 center, Vec3 axisRaw, double radius, double from, double to, double width, float[] col, float a, int steps) {
      // A reversed or empty angle range draws nothing.
      if (a <= 0.002F || to <= from) return;
      VertexConsumer buf = out(type);
      Vec3 axis = axisRaw.m_82541_();
      // u takes world up unless the axis is within about 26 degrees of vertical, then x, so the
      // cross product never vanishes.
      Vec3 u = axis.m_82537_(Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
      Vec3 v = axis.m_82537_(u);
      // The inner edge never crosses the centre.
      double in = Math.max(0, radius - width);
      double out = radius + width;
      for (int i = 0; i < steps; i++) {
        double f0 = from + (to - from) * i / steps;
        double f1 = from + (to - from) * (i + 1) / steps;
        Vec3 d0 = u.m_82490_(Math.cos(f0)).m_82549_(v.m_82490_(Math.sin(f0)));
        Vec3 d1 = u.m_82490_(Math.cos(f1)).m_82549_(v.m_82490_(Math.sin(f1)));
        // Two quads per span: transparent inner edge to opaque middle, then opaque middle
        // to transparent outer edge.
        vertex(buf, center.m_82549_(d0.m_82490_(in)), col, 0.0F);
        vertex(buf, center.m_82549_(d1.m_82490_(in)), col, 0.0F);
        vertex(buf, center.m_82549_(d1.m_82490_(radius)), col, a);
        vertex(buf, center.m_82549_(d0.m_82490_(radius)), col, a);

        vertex(buf, center.m_82549_(d0.m_82490_(radius)), col, a);
        vertex(buf, center.m_82549_(d1.m_82490_(radius)), col, a);
        vertex(buf, center.m_82549_(d1.m_82490_(out)), col, 0.0F);
        vertex(buf, center.m_82549_(d0.m_82490_(out)), col, 0.0F);
      }
    }

    void cone(RenderType type, Vec3 apex, Vec3 axis, double length, double radius, float[] col, float alphaBase, float alphaTip, int steps) {
      if (alphaBase <= 0.002F && alphaTip <= 0.002F) return;
      VertexConsumer buf = out(type);
      Vec3 k = axis.m_82541_();
      Vec3 u = k.m_82537_(Math.abs(k.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
      Vec3 v = k.m_82537_(u);
      Vec3 base = apex.m_82549_(k.m_82490_(length));
      // toCam is taken once, at the base centre, for the whole cone.
      Vec3 toCam = cam.m_82546_(base).m_82541_();
      final int rings = 4; // bands along the length, for the alpha gradient
      for (int i = 0; i < steps; i++) {
        double a0 = Math.PI * 2 * i / steps;
        double a1 = Math.PI * 2 * (i + 1) / steps;
        Vec3 dv0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
        Vec3 dv1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
        // Sides seen edge-on are brighter than those facing the camera, so the outline shows.
        float seen0 = (float) (1 - Math.abs(dv0.m_82526_(toCam)));
        float seen1 = (float) (1 - Math.abs(dv1.m_82526_(toCam)));
        // Squared so the brightening stays near the silhouette.
        seen0 = seen0 * seen0;
        seen1 = seen1 * seen1;
        for (int b = 0; b < rings; b++) {
          double q0 = (double) b / rings;
          double q1 = (double) (b + 1) / rings;
          Vec3 ax0 = apex.m_82549_(k.m_82490_(length * q0));
          Vec3 ax1 = apex.m_82549_(k.m_82490_(length * q1));
          double r0 = radius * q0;
          double r1 = radius * q1;
          // Alpha runs from base value to tip value, shaped by sin(pi * q). The apex band uses q
          // of at least 0.08 so it isn't fully transparent, and 0.999 keeps the open end just
          // above zero.
          float f0 = Mth.m_14179_((float) q0, alphaBase, alphaTip) * (float) Math.sin(Math.PI * Math.max(0.08, q0) * 0.999);
          float f1 = Mth.m_14179_((float) q1, alphaBase, alphaTip) * (float) Math.sin(Math.PI * q1 * 0.999);
          vertex(buf, ax0.m_82549_(dv0.m_82490_(r0)), col, f0 * seen0);
          vertex(buf, ax0.m_82549_(dv1.m_82490_(r0)), col, f0 * seen1);
          vertex(buf, ax1.m_82549_(dv1.m_82490_(r1)), col, f1 * seen1);
          vertex(buf, ax1.m_82549_(dv0.m_82490_(r1)), col, f1 * seen0);
        }
      }
    }

    /** A camera-facing soft disc: opaque centre, fading to a transparent rim. */
    void puff(RenderType type, Vec3 at, float radius, float[] col, float a) {
      if (a <= 0.002F) return;
      VertexConsumer buf = out(type);
      Vec3 toCam = cam.m_82546_(at);
      // u is horizontal across the view; looking straight up or down at the puff it falls back to
      // x.
      Vec3 baseLine = new Vec3(0, 1, 0).m_82537_(toCam);
      Vec3 u = baseLine.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : baseLine.m_82541_();
      Vec3 v = toCam.m_82537_(u).m_82541_();
      final int sides = 16;
      for (int i = 0; i < sides; i++) {
        double a0 = Math.PI * 2 * i / sides;
        double a1 = Math.PI * 2 * (i + 1) / sides;
        Vec3 e0 = at.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
        Vec3 e1 = at.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
        // centre opaque, a belt at 0.45 radius at 60%, rim transparent
        Vec3 mid0 = at.m_82549_(e0.m_82546_(at).m_82490_(0.45));
        Vec3 mid1 = at.m_82549_(e1.m_82546_(at).m_82490_(0.45));
        // Each wedge is two quads: centre to the 0.45 belt, with the centre vertex doubled, then
        // belt to rim.
        vertex(buf, at, col, a);
        vertex(buf, at, col, a);
        vertex(buf, mid1, col, a * 0.6F);
        vertex(buf, mid0, col, a * 0.6F);
        vertex(buf, mid0, col, a * 0.6F);
        vertex(buf, mid1, col, a * 0.6F);
        vertex(buf, e1, col, 0);
        vertex(buf, e0, col, 0);
      }
    }

    /** A camera-facing four-point star, the side points shorter. */
    void star(RenderType type, Vec3 at, float size, float[] col, float a) {
      if (a <= 0.002F) return;
      VertexConsumer buf = out(type);
      Vec3 toCam = cam.m_82546_(at);
      Vec3 baseLine = new Vec3(0, 1, 0).m_82537_(toCam);
      Vec3 u = baseLine.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : baseLine.m_82541_();
      Vec3 v = toCam.m_82537_(u).m_82541_();
      for (int i = 0; i < 4; i++) {
        double a0 = Math.PI * i / 2;
        Vec3 tip = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
        Vec3 w = u.m_82490_(-Math.sin(a0)).m_82549_(v.m_82490_(Math.cos(a0)));
        // Even points full length, odd ones at 70%.
        float taper = i % 2 == 0 ? size : size * 0.7F;
        // one point as a quad with a doubled tip vertex
        vertex(buf, at.m_82549_(w.m_82490_(size * 0.09)), col, a);
        vertex(buf, at.m_82549_(tip.m_82490_(taper)), col, 0);
        vertex(buf, at.m_82549_(tip.m_82490_(taper)), col, 0);
        vertex(buf, at.m_82546_(w.m_82490_(size * 0.09)), col, a);
      }
    }

    /** Unit vector across the line from-to, perpendicular to the view. */
    private Vec3 side(Vec3 from, Vec3 to) {
      Vec3 across = to.m_82546_(from).m_82537_(cam.m_82546_(from));
      // Falls back to world up when the line points at the camera.
      return across.m_82556_() < 1e-10 ? new Vec3(0, 1, 0) : across.m_82541_();
    }

    void blade(RenderType type, Vec3 back, Vec3 edge, float halfThick, float[] col, float a) {
      VertexConsumer buf = out(type);
      Vec3 w = side(back, edge).m_82490_(halfThick);
      // The spine sits 12% of the blade's length behind back; the quad is a diamond: back, one
      // side, edge, other side.
      Vec3 spine = back.m_82549_(edge.m_82546_(back).m_82490_(-0.12));
      vertex(buf, back, col, a);
      vertex(buf, spine.m_82549_(w), col, a);
      vertex(buf, edge, col, a);
      vertex(buf, spine.m_82546_(w), col, a);
    }

    void bladeEdge(RenderType type, Vec3 back, Vec3 edge, float halfThick, float[] col, float a) {
      Vec3 w = side(back, edge).m_82490_(halfThick);
      Vec3 spine = back.m_82549_(edge.m_82546_(back).m_82490_(-0.12));
      ribbon(
          type,
          new Vec3[] {spine.m_82549_(w), edge, spine.m_82546_(w)},
          new float[] {0.012F, 0.016F, 0.012F},
          new float[] {a, a, a},
          col);
    }

    /** The pointer above a marked target: an ivory diamond outline, a gold stem above it, a
     *  small ivory circle in the middle and a black-and-cinnabar triangle below. It faces the
     *  camera horizontally and stays upright. */
    void pointer(Vec3 at, float size, float a) {
      Vec3 toCam = cam.m_82546_(at);
      Vec3 baseLine = new Vec3(0, 1, 0).m_82537_(toCam);
      Vec3 u = baseLine.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : baseLine.m_82541_();
      Vec3 vUp = new Vec3(0, 1, 0);
      BiFunction<Double, Double, Vec3> pt =
          (x, y) -> at.m_82549_(u.m_82490_(x * size)).m_82549_(vUp.m_82490_(y * size));
      float st = 0.030F;
      Vec3 tip = pt.apply(0.0, 0.62);
      Vec3 sL = pt.apply(-0.36, 0.0);
      Vec3 sR = pt.apply(0.36, 0.0);
      Vec3 bow = pt.apply(0.0, -0.62);
      // A closed diamond outline: bottom, left, top, right, bottom.
      ribbon(GLOW, new Vec3[] {bow, sL, tip, sR, bow},
          new float[] {st, st, st, st, st}, new float[] {a, a, a, a, a}, IVORY);
      // Gold stem above the diamond, fading toward its top.
      ribbon(GLOW, new Vec3[] {pt.apply(0.0, 0.92), pt.apply(0.0, 0.08)},
          new float[] {st * 0.8F, st}, new float[] {0, 0.9F * a}, GOLD);
      // small circle in the centre
      int segS = 16;
      Vec3[] circle = new Vec3[segS + 1];
      float[] ws = new float[segS + 1];
      float[] aw = new float[segS + 1];
      for (int i = 0; i <= segS; i++) {
        double ang = Math.PI * 2 * i / segS;
        circle[i] = pt.apply(Math.cos(ang) * 0.09, Math.sin(ang) * 0.09);
        ws[i] = st * 0.7F;
        aw[i] = a;
      }
      ribbon(GLOW, circle, ws, aw, IVORY);
      // Triangle below: a dark veil layer and a cinnabar glow layer.
      VertexConsumer c = out(VEIL);
      // Each triangle is a quad whose last vertex repeats t2.
      Vec3 t0 = pt.apply(-0.2, -0.22), t1 = pt.apply(0.2, -0.22), t2 = pt.apply(0.0, -0.78);
      vertex(c, t0, BLACK, 0.55F * a);
      vertex(c, t1, BLACK, 0.55F * a);
      vertex(c, t2, BLACK, 0.55F * a);
      vertex(c, t2, BLACK, 0.55F * a);
      VertexConsumer g = out(GLOW);
      vertex(g, t0, CINNABAR, 0.85F * a);
      vertex(g, t1, CINNABAR, 0.85F * a);
      vertex(g, t2, CINNABAR, 0.95F * a);
      vertex(g, t2, CINNABAR, 0.95F * a);
    }
  }

  /**
   * Holds the three effect render types. The constructor is private and never called; types are
   * built only through m_173215_.
   */
  private static final class Types extends RenderType {
    private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean a, boolean c, Runnable r1, Runnable r2) {
      super(n, f, m, b, a, c, r1, r2);
    }

    /**
     * glow differs from veil in its transparency state (f_110136_ here, f_110139_ there) and in
     * drawing to Bloom.output().
     */
    static RenderType glow() {
      return m_173215_(
          "celestial_glow",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          65536,
          false,
          true,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_173104_)
              .m_110685_(f_110136_)
              .m_110661_(f_110110_)
              .m_110675_(Bloom.output())
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }

    static RenderType veil() {
      return m_173215_(
          "celestial_veil",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          65536,
          false,
          true,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_173104_)
              .m_110685_(f_110139_)
              .m_110661_(f_110110_)
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }

    /**
     * xray shares glow's transparency but uses depth test f_110111_ and no Bloom output; the aim
     * line drawn with it shows through walls.
     */
    static RenderType xray() {
      return m_173215_(
          "celestial_xray",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          4096,
          false,
          true,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_173104_)
              .m_110685_(f_110136_)
              .m_110661_(f_110110_)
              .m_110663_(f_110111_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }
  }
}
