/*
 * Keeps client-side lists of timed dragon-fire effects. ignite, smoulder, wave, bed and rain add
 * entries to those lists, and onRender walks every list at the AFTER_WEATHER stage. Each entry's
 * age is the fractional game time minus its start tick. An entry is removed once its age passes
 * its own limit, and an entry with a negative age is kept but not drawn. Drawing goes through a
 * Painter that writes into four buffers of one shared BufferSource. After the pose is popped,
 * those buffers are flushed in a fixed order: soot, fire, glow, then the optional soft-alpha
 * buffer. hidesFlame reads the same lists to decide whether an entity's normal flame overlay is
 * hidden.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/// Client-side dragon fire effects: pyres on burning entities, smoulders, breath waves,
/// ember beds, fire rain and scorch marks.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonFireFx {
  private DragonFireFx() {}

  /**
   * Stays null until Shaders.register runs its callback, and onRender returns early while it is
   * null. The fire render type reads this field through a lambda at draw time, not when the class
   * loads.
   */
  private static ShaderInstance shader;

  static {
    // Hands onRender to ShaderCompat.replayInLatePass as well as subscribing it on the event bus.
    // onRender's first check is ShaderCompat.skipStage.
    ShaderCompat.replayInLatePass(DragonFireFx::onRender);
  }

  private static final RenderType FIRE = Types.fire();
  private static final RenderType GLOW = Types.glow();
  private static final RenderType SOOT = Types.soot();
  /**
   * Each of the four batched render types gets its own builder: 1 << 17 = 131072 for fire, 65536
   * for glow and 16384 each for soot and soft alpha. The 256 builder is passed as the extra
   * argument. onRender flushes each type by itself in a fixed order.
   */
  private static final MultiBufferSource.BufferSource BUFFERS =
      MultiBufferSource.m_109900_(
          Map.of(
              FIRE, new BufferBuilder(1 << 17),
              GLOW, new BufferBuilder(1 << 16),
              SOOT, new BufferBuilder(1 << 14),
              SoftFx.ALPHA, new BufferBuilder(1 << 14)),
          new BufferBuilder(256));

  /**
   * RGB triples in the 0..1 range. Every flame sheet is drawn with WHITE, and LIGHT is used only
   * for the ground light.
   */
  private static final float[] WHITE = {1.00f, 0.95f, 0.82f};
  private static final float[] GOLD = {1.00f, 0.72f, 0.26f};
  private static final float[] ORANGE = {1.00f, 0.42f, 0.08f};
  private static final float[] RED = {0.85f, 0.12f, 0.03f};
  private static final float[] LIGHT = {1.00f, 0.46f, 0.14f};
  private static final Vec3 UP = new Vec3(0, 1, 0);

  /**
   * Extends RenderType so the static factories below can use its inherited shard constants by bare
   * name.
   */
  private static final class Types extends RenderType {
    private Types(
        String name,
        VertexFormat format,
        VertexFormat.Mode mode,
        int bufferSize,
        boolean affectsCrumbling,
        boolean sortOnUpload,
        Runnable setupState,
        Runnable clearState) {
      super(
          name,
          format,
          mode,
          bufferSize,
          affectsCrumbling,
          sortOnUpload,
          setupState,
          clearState);
    }

    /**
     * The vertex format must stay the one given to the ShaderInstance in Shaders.register.
     * Painter.v writes three coordinates, four colour values and two texture values per vertex
     * into this buffer. The shader shard reads the shader field lazily, so this type can be built
     * before the shader is registered.
     */
    static RenderType fire() {
      return RenderType.m_173215_(
          "dragon_tongue_fire",
          DefaultVertexFormat.f_85818_,
          VertexFormat.Mode.QUADS,
          1 << 17,
          false,
          true,
          RenderType.CompositeState.m_110628_()
              .m_173292_(new ShaderStateShard(() -> shader))
              .m_110685_(f_110139_)
              .m_110661_(f_110110_)
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }

    /**
     * Glow and soot use a format that Painter.p fills with position and colour only. Glow also
     * sets Bloom.output() as its output, so the blobs drawn here go there.
     */
    static RenderType glow() {
      return RenderType.m_173215_(
          "dragon_tongue_fire_glow",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          1 << 16,
          false,
          false,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_173104_)
              .m_110685_(f_110136_)
              .m_110661_(f_110110_)
              .m_110675_(Bloom.output())
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }

    /**
     * Receives only the scorch discs drawn by scorch(), which is why its buffer is the smallest.
     */
    static RenderType soot() {
      return RenderType.m_173215_(
          "dragon_tongue_fire_soot",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          1 << 14,
          false,
          false,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_173104_)
              .m_110685_(f_110139_)
              .m_110661_(f_110110_)
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
    }
  }

  @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Shaders {
    private Shaders() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
      event.registerShader(
          new ShaderInstance(
              event.getResourceProvider(),
              new ResourceLocation("fantasyweapons", "dragon_fire"),
              DefaultVertexFormat.f_85818_),
          instance -> shader = instance);
    }
  }

  private static final List<Pyre> PYRES = new ArrayList<>();
  private static final List<Smoulder> SMOULDERS = new ArrayList<>();

  /**
   * Maps an entity to the game tick up to which its normal flame overlay stays hidden after quench
   * removed its pyre. Entries are removed lazily in hidesFlame.
   */
  private static final Map<Entity, Long> QUENCHED = new HashMap<>();
  private static final List<Wave> WAVES = new ArrayList<>();
  private static final List<Bed> BEDS = new ArrayList<>();
  private static final List<Rain> RAINS = new ArrayList<>();
  private static final List<Scorch> SCORCHES = new ArrayList<>();

  /**
   * Mutable, unlike the records. foot follows the entity every frame, burn is pushed forward in
   * onRender while a living entity keeps burning, and caught makes the refraction ring fire only
   * on the first drawn frame. on is null for pyres spawned by a landing rain.
   */
  private static final class Pyre {
    @Nullable final Entity on;
    Vec3 foot;
    final double radius;
    final double height;
    final long start;
    int burn;
    final int seed;
    final float power;
    final boolean small;
    boolean caught;

    Pyre(
        @Nullable Entity on, Vec3 foot, double radius, double height, long start,
        int burn, int seed, float power, boolean small) {
      this.on = on;
      this.foot = foot;
      this.radius = radius;
      this.height = height;
      this.start = start;
      this.burn = burn;
      this.seed = seed;
      this.power = power;
      this.small = small;
    }
  }

  /**
   * life counts ticks from start, and onRender drops the scorch once its age exceeds life.
   */
  private record Scorch(Vec3 at, double radius, long start, int life) {}

  private record Smoulder(Entity on, long start, int seed) {}

  private record Wave(Vec3 centre, double radius, long start, int seed) {}

  /**
   * lands is the tick offset from start at which the drops hit the ground. landed flips once, so
   * the landing effects are queued only once.
   */
  private static final class Rain {
    final Vec3 at;
    final double radius;
    final long start;
    final int lands;
    final int seed;
    final float power;
    boolean landed;

    Rain(Vec3 at, double radius, long start, int lands, int seed, float power) {
      this.at = at;
      this.radius = radius;
      this.start = start;
      this.lands = lands;
      this.seed = seed;
      this.power = power;
    }
  }

  /**
   * A record, so endBed shortens a bed by replacing it with a copy that has a smaller ticks value.
   */
  private record Bed(Vec3 at, double radius, long start, int ticks, int seed, float power) {}

  // Drops all active effects.
  static void clear() {
    PYRES.clear();
    SMOULDERS.clear();
    QUENCHED.clear();
    WAVES.clear();
    BEDS.clear();
    RAINS.clear();
    SCORCHES.clear();
  }

  /**
   * Non-living entities get a fixed small pyre: radius 0.22, height 0.8, burn 6, and no scorch.
   * For a living entity with m_20205_ 0.6 and m_20206_ 1.8 at power 1, radius is 0.65 and height
   * is 1.8 * 1.45 + 0.7 = 3.31. At power 1.5 these become 0.9425 and 5.627.
   */
  static void ignite(Entity entity, long start, float power, int burn) {
    boolean small = !(entity instanceof LivingEntity);
    double radius =
        small ? 0.22 : (entity.m_20205_() * 0.5 + 0.35) * (power > 1.0F ? 1.45 : 1);
    double height =
        small ? 0.8 : (entity.m_20206_() * 1.45 + 0.7) * (power > 1.0F ? 1.7 : 1);
    // The seed mixes m_19879_ with the start tick in int arithmetic, which may wrap. Wrapping only
    // changes the seed.
    PYRES.add(
        new Pyre(
            entity,
            entity.m_20182_(),
            radius,
            height,
            start,
            small ? 6 : burn,
            entity.m_19879_() * 7919 + (int) start,
            power,
            small));
    if (!small) {
      // The scorch is 1.8 times the pyre radius and lives burn + 120 ticks, while the pyre itself
      // is dropped at burn + 44.
      SCORCHES.add(new Scorch(entity.m_20182_(), radius * 1.8, start, burn + 120));
    }
  }

  /// Whether the vanilla burning overlay should be hidden for this entity.
  public static boolean hidesFlame(Entity entity) {
    for (Pyre pyre : PYRES) {
      if (pyre.on == entity) return true;
    }
    for (Smoulder smoulder : SMOULDERS) {
      if (smoulder.on == entity) return true;
    }
    // When no pyre or smoulder targets the entity (compared by identity), the QUENCHED deadline
    // decides. An expired entry is removed on this read.
    Long until = QUENCHED.get(entity);
    if (until == null) return false;
    if (entity.m_9236_().m_46467_() <= until) return true;
    QUENCHED.remove(entity);
    return false;
  }

  static void smoulder(Entity entity, long start) {
    // quench runs first, so a pyre on the entity turns into a short hidden-overlay window. The
    // removeIf keeps at most one smoulder per entity.
    quench(entity);
    SMOULDERS.removeIf(smoulder -> smoulder.on == entity);
    SMOULDERS.add(new Smoulder(entity, start, entity.m_19879_() * 7919 + (int) start));
  }

  static void quench(Entity entity) {
    // The deadline is written only when a pyre was actually removed. It keeps the normal overlay
    // hidden for 12 more game ticks.
    if (PYRES.removeIf(pyre -> pyre.on == entity)) {
      QUENCHED.put(entity, entity.m_9236_().m_46467_() + 12);
    }
  }

  static void wave(Vec3 centre, double radius, long start) {
    // The seed is x * 31 + z * 17 truncated to int, plus the start tick. The scorch starts 4 ticks
    // later at 0.9 of the wave radius and lasts 140 ticks.
    WAVES.add(
        new Wave(
            centre,
            radius,
            start,
            (int) (centre.f_82479_ * 31 + centre.f_82481_ * 17) + (int) start));
    SCORCHES.add(new Scorch(centre, radius * 0.9, start + 4, 140));
  }

  static void bed(Vec3 at, double radius, long start, int ticks, float power) {
    BEDS.add(
        new Bed(
            at,
            radius,
            start,
            ticks,
            (int) (at.f_82479_ * 31 + at.f_82481_ * 17) + (int) start,
            power));
    // The scorch lives ticks + 160, well past the bed itself, which onRender drops at ticks + 60.
    SCORCHES.add(new Scorch(at, radius * 1.1, start, ticks + 160));
  }

  static void endBed(Vec3 point, long now) {
    // Only beds still running (start + ticks > now) whose m_82557_ to point is under 2.5 are cut.
    // Their ticks becomes now - start, with a minimum of 1, so the die-away in bed() starts at
    // once. Example: start 100, ticks 200, now 150 gives ticks 50.
    BEDS.replaceAll(
        bed ->
            bed.at.m_82557_(point) < 2.5 && bed.start + bed.ticks > now
                ? new Bed(bed.at, bed.radius, bed.start, (int) Math.max(1, now - bed.start),
                    bed.seed, bed.power)
                : bed);
  }

  static void rain(Vec3 at, double radius, long start, int lands, float power) {
    RAINS.add(
        new Rain(
            at, radius, start, lands, (int) (at.f_82479_ * 31 + at.f_82481_ * 17) + (int) start,
            power));
  }

  // Seeded pseudo-random for stable flames.

  private static double rnd(int seed, int index) {
    // Integer hash of seed and index, with wrapping multiplies. The low 16 bits divided by 65535
    // give a value from 0 to 1 inclusive. The same pair always returns the same value, so flames
    // stay put from frame to frame. Callers add fixed index offsets (+300, +600 and so on) to get
    // separate values for each attribute of one particle.
    int h = seed * 0x9E3779B1 + index * 0x85EBCA6B;
    h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
    h = (h ^ (h >>> 12));
    return (h & 0xFFFF) / 65535.0;
  }

  // Segments along each flame sheet.
  private static final int SEGMENTS = 4;

  // Particle painter.

  private record Painter(
      Matrix4f matrix, VertexConsumer fire, VertexConsumer glow, VertexConsumer soot,
      @Nullable VertexConsumer smoke, Vec3 camera, double now) {

    /// A flat sheet from 'base' along 'step', 'side' from center.
    void sheet(
        Vec3 base, Vec3 step, Vec3 side, double offset, Vec3 lean, int seed, float alpha, float[] color) {
      // Nearly invisible sheets write no vertices at all.
      if (alpha <= 0.01f) return;
      // u0 ranges from 0.02 (seed bits 0) to 2046.02 (0x3FF), and u1 is 0.96 higher. Each sheet
      // therefore gets its own horizontal texture span; seed 5 gives 10.02 to 10.98. The second
      // texture value is t, running from 0 at the base to 1 at the top.
      float u0 = (seed & 0x3FF) * 2.0f + 0.02f;

      float u1 = u0 + 0.96f;
      // Lean is added in proportion to t squared, so the base stays put and the tip bends most. At
      // t = 0.5 only a quarter of the lean applies. Each segment is one quad: minus-side then
      // plus-side at a, plus-side then minus-side at b.
      for (int s = 0; s < SEGMENTS; s++) {
        double t0 = (double) s / SEGMENTS;
        double t1 = (double) (s + 1) / SEGMENTS;
        Vec3 a = base.m_82549_(step.m_82490_(t0)).m_82549_(lean.m_82490_(t0 * t0));
        Vec3 b = base.m_82549_(step.m_82490_(t1)).m_82549_(lean.m_82490_(t1 * t1));
        Vec3 off = side.m_82490_(offset);
        v(fire, a.m_82546_(off), color, alpha, u0, (float) t0);
        v(fire, a.m_82549_(off), color, alpha, u1, (float) t0);
        v(fire, b.m_82549_(off), color, alpha, u1, (float) t1);
        v(fire, b.m_82546_(off), color, alpha, u0, (float) t1);
      }
    }

    private void v(VertexConsumer buf, Vec3 pos, float[] color, float a, float u, float w) {
      buf
          .m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
          .m_85950_(color[0], color[1], color[2], Mth.m_14036_(a, 0, 1))
          .m_7421_(u, w)
          .m_5752_();
    }

    /// Camera-facing soft disc, opaque at the centre and fading to the rim.
    void blob(VertexConsumer buf, Vec3 point, double size, float[] color, float a) {
      // Draws nothing for a null buffer (smoke when soft output is off), negligible alpha, a
      // non-positive size, or a camera sitting on the point.
      if (buf == null || a <= 0.004f || size <= 0) return;
      Vec3 look = camera.m_82546_(point);
      if (look.m_82556_() < 1.0e-6) return;
      Vec3 toward = look.m_82541_();
      Vec3 rt = UP.m_82537_(toward);
      // If toward is nearly parallel to UP (camera straight above or below), the side axis falls
      // back to the x axis.
      rt = rt.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : rt.m_82541_();
      Vec3 up = toward.m_82537_(rt);
      // Twelve wedges, each sent as a quad with the centre repeated, so it is really a triangle.
      // The centre gets alpha a and the rim gets 0, and interpolation fades the disc toward its
      // edge.
      int n = 12;
      for (int i = 0; i < n; i++) {
        double p0 = Math.PI * 2 * i / n;
        double p1 = Math.PI * 2 * (i + 1) / n;
        Vec3 e0 =
            point.m_82549_(rt.m_82490_(Math.cos(p0) * size)).m_82549_(up.m_82490_(Math.sin(p0) * size));
        Vec3 e1 =
            point.m_82549_(rt.m_82490_(Math.cos(p1) * size)).m_82549_(up.m_82490_(Math.sin(p1) * size));

        p(buf, point, color, a);
        p(buf, e0, color, 0);
        p(buf, e1, color, 0);
        p(buf, point, color, a);
      }
    }

    /**
     * Position and colour only, to match the format of the glow, soot and soft-alpha buffers.
     */
    private void p(VertexConsumer buf, Vec3 pos, float[] color, float a) {
      buf
          .m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
          .m_85950_(color[0], color[1], color[2], Mth.m_14036_(a, 0, 1))
          .m_5752_();
    }

    /// Horizontal direction perpendicular to the direction of the camera.
    Vec3 facing(Vec3 at) {
      // Takes the horizontal offset to the camera and rotates it a quarter turn in the xz plane
      // (-z, x), so a sheet spread along it faces the camera. With the camera straight overhead it
      // returns the x axis.
      Vec3 d = new Vec3(camera.f_82479_ - at.f_82479_, 0, camera.f_82481_ - at.f_82481_);
      if (d.m_82556_() < 1.0e-6) return new Vec3(1, 0, 0);
      d = d.m_82541_();
      return new Vec3(-d.f_82481_, 0, d.f_82479_);
    }

    /// Smooth flame flicker around 0.82.
    float flicker(int seed, double speed) {
      // Both sines lie in -1..1, so their product does too, and the result stays between 0.64 and
      // 1.0.
      double a = Math.sin(now * speed + seed * 1.7);
      double b = Math.sin(now * speed * 0.37 + seed);
      return (float) (0.82 + 0.18 * a * b);
    }

    /// Embers spawn down low and drift up away from the core.
    void embers(
        Vec3 center,
        double spread,
        double lift,
        double age,
        double born,
        double until,
        double rate,
        int seed,
        float power) {
      // Particle i is born at born + i * rate. from skips particles older than 34 ticks (the
      // longest life, 16 + 18), and to stops at the last one born by min(age, until). Example: age
      // 40, born 0, rate 0.55 gives from 10 and to 72. With until 26, to becomes 47.
      int from = Math.max(0, (int) Math.floor((age - born - 34) / rate));
      int to = (int) Math.floor((Math.min(age, until) - born) / rate);
      for (int i = from; i <= to; i++) {
        double t = age - born - i * rate;
        double life = 16 + rnd(seed, i) * 18;
        // Still-unborn or already-expired particles in the window are skipped.
        if (t < 0 || t > life) continue;
        double p = t / life;
        double a = rnd(seed, i + 300) * Math.PI * 2;
        // Taking the square root of the uniform value spreads particles evenly over the disc's
        // area rather than bunching them at the centre.
        double r = Math.sqrt(rnd(seed, i + 600)) * spread;
        double wob = t * 0.33 + rnd(seed, i + 900) * 6;
        // Height eases out with 1 - (1 - p)^2, scaled by 25 to 100 percent of lift times 1.6, plus
        // 0.2. The sideways wobble grows with p up to 0.66.
        Vec3 pos =
            center.m_82520_(
                Math.cos(a) * r + Math.sin(wob) * 0.22 * p * 3,
                0.2 + lift * (0.25 + 0.75 * rnd(seed, i + 1200)) * (1 - (1 - p) * (1 - p)) * 1.6,
                Math.sin(a) * r + Math.cos(wob * 0.8) * 0.22 * p * 3);
        // Orange for the first 60 percent of a particle's life, red after.
        float[] heat =
            p < 0.6
                ? ORANGE
                : RED;
        // Fades as (1 - p)^1.3, times a twinkle factor between 0.4 and 1.0.
        float a2 = (float) (Math.pow(1 - p, 1.3) * (0.7 + 0.3 * Math.sin(t * 2.1 + i)));
        blob(
            glow,
            pos,
            (0.035 + 0.04 * rnd(seed, i + 1500)) * (power > 1.0F ? 1.3 : 1),
            heat,
            a2);
      }
    }

    /// Dark smoke puffs billowing upwards.
    void smoke(
        Vec3 center,
        double spread,
        double lift,
        double age,
        double born,
        double until,
        double rate,
        int seed) {
      // Smoke exists only when soft output was prepared. Lives are 30 to 48 ticks, so the 50-tick
      // window bound covers every live puff.
      if (smoke == null) return;
      int from = Math.max(0, (int) Math.floor((age - born - 50) / rate));
      int to = (int) Math.floor((Math.min(age, until) - born) / rate);
      for (int i = from; i <= to; i++) {
        double t = age - born - i * rate;
        double life = 30 + rnd(seed, i + 40) * 18;
        if (t < 0 || t > life) continue;
        double p = t / life;
        double a = rnd(seed, i + 340) * Math.PI * 2;
        double r = rnd(seed, i + 640) * spread;
        Vec3 pos =
            center.m_82520_(
                Math.cos(a) * r + p * 0.6 * Math.sin(i),
                lift * (0.75 + 1.1 * p),
                Math.sin(a) * r + p * 0.6 * Math.cos(i));
        // Opacity climbs over the first third of a puff's life and falls with (1 - p). At p = 1/3
        // it is 0.2 * 2/3, about 0.133. The puff size grows from 0.35 to 1.25.
        float op = (float) (0.2 * Math.sin(Math.min(1, p * 3) * Math.PI / 2) * (1 - p));
        blob(smoke, pos, 0.35 + 0.9 * p, new float[]{0.10f, 0.07f, 0.05f}, op);
      }
    }

    /// Flame column at `origin`: crossed flame sheets plus an orange and gold glow.
    /// `wide` adds more sheets and extra camera-facing ones around the base.
    void column(Vec3 origin, double radius, double height, int seed, float alive, boolean wide) {
      // One time-based sway shared by every sheet of the column, so the whole column bends
      // together.
      Vec3 lean =
          new Vec3(
              Math.sin(now * 0.21 + seed) * radius * 0.5,
              0,
              Math.cos(now * 0.17 + seed * 0.7) * radius * 0.5);
      // Yaws are spaced PI / sheets apart plus a seed offset, so three sheets sit 60 degrees
      // apart. Each sheet's height varies between 86 and 100 percent.
      int sheets = wide ? 5 : 3;
      for (int i = 0; i < sheets; i++) {
        double yaw = Math.PI * i / sheets + seed * 0.37;
        Vec3 face = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        double h = height * (0.86 + 0.14 * rnd(seed, i + 7));
        sheet(origin, UP.m_82490_(h), face, radius * 1.15, lean, seed + i * 13, alive, WHITE);
      }
      // Wide columns add four camera-facing sheets on a ring at 0.75 radius. They are 45 to 75
      // percent of the full height and lean outward along their angle.
      if (wide) {
        Vec3 facing = facing(origin);
        for (int i = 0; i < 4; i++) {
          double a = rnd(seed, i + 30) * Math.PI * 2;
          double r = radius * 0.75;
          sheet(origin.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r), UP.m_82490_(height * (0.45 + 0.3 * rnd(seed, i + 40))), facing, radius * 0.7, lean.m_82520_(Math.cos(a) * radius * 0.4, 0, Math.sin(a) * radius * 0.4), seed + 100 + i * 17, alive * 0.9f, WHITE);
        }
      }
      // One flicker value scales both glows, so they pulse together.
      float f = flicker(seed, 0.9);
      blob(glow, origin.m_82520_(0, height * 0.3, 0), radius * 2.1, ORANGE, 0.34f * alive * f);
      blob(glow, origin.m_82520_(0, height * 0.16, 0), radius * 1.1, GOLD, 0.4f * alive * f);
    }

    /// Fire light on the ground, skipped when too faint.
    void light(Vec3 at, double range, float strength) {
      Minecraft mc = Minecraft.m_91087_();
      // Skipped without a level or for faint strength. The range passed on is capped at 8.
      if (mc.f_91073_ == null || strength <= 0.01f) return;
      GroundLight.draw(mc.f_91073_, at, Math.min(8, range), LIGHT, strength,
          glow, matrix);
    }
  }

  // Rendering.

  @SubscribeEvent
  public static void onRender(RenderLevelStageEvent event) {
    if (ShaderCompat.skipStage()) return;
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
    // Returns early when every effect list is empty. QUENCHED alone does not trigger drawing.
    if (PYRES.isEmpty()
        && WAVES.isEmpty()
        && BEDS.isEmpty()
        && RAINS.isEmpty()
        && SCORCHES.isEmpty()
        && SMOULDERS.isEmpty()) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || shader == null) return;
    // The start value is paired with DragonPerfCheck.cpu in the innermost finally below, so it is
    // recorded even if drawing throws.
    long perf = DragonPerfCheck.start();
    float pt = event.getPartialTick();
    // Fractional game time; every effect age below is measured against it.
    double now = mc.f_91073_.m_46467_() + pt;
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

    // Translate by the negated camera position so vertices can be given in world coordinates.
    PoseStack pose = event.getPoseStack();
    // Pushed here and popped in the finally block before any flush.
    pose.m_85836_();
    pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
    Matrix4f matrix = LevelStageMatrix.forStage(pose);
    // The result decides both whether the Painter gets a smoke buffer and whether the soft-alpha
    // buffer is flushed at the end.
    boolean soft = SoftFx.prepare(0.8f);
    Painter out =
        new Painter(
            matrix,
            BUFFERS.m_6299_(FIRE),
            BUFFERS.m_6299_(GLOW),
            BUFFERS.m_6299_(SOOT),
            soft ? BUFFERS.m_6299_(SoftFx.ALPHA) : null,
            cam,
            now);

    try {
      // Scorches under everything.
      var s = SCORCHES.iterator();
      // Scorches whose age passes their life are removed. Ones with a negative age, such as a
      // wave's scorch delayed by 4 ticks, wait undrawn.
      while (s.hasNext()) {
        Scorch sc = s.next();
        double age = now - sc.start;
        if (age > sc.life) {
          s.remove();
          continue;
        }
        if (age >= 0) {
          scorch(out, sc, age);
        }
      }
      // Mobs and fire.
      var p = PYRES.iterator();
      while (p.hasNext()) {
        Pyre pyre = p.next();
        double age = now - pyre.start;
        // While a living entity is not m_213877_, still reports m_6060_, sits within 3 ticks of
        // the current burn end and is under 1200 ticks old, burn is pushed to age + 3. Example:
        // burn 40 at age 38 becomes 41, and this repeats every frame, so the pyre lasts as long as
        // the entity burns.
        if (pyre.on instanceof LivingEntity && !pyre.on.m_213877_() && pyre.on.m_6060_()
            && age > pyre.burn - 3 && age < 1200) {
          pyre.burn = (int) age + 3;
        }
        // The 44 ticks after burn cover the 9-tick decay and the last embers, which are born until
        // burn + 4 and live at most 34 ticks.
        if (age > pyre.burn + 44) {
          p.remove();
          continue;
        }
        if (age >= 0) {
          pyre(out, pyre, age, pt);
        }
      }

      var m = SMOULDERS.iterator();
      while (m.hasNext()) {
        Smoulder sm = m.next();
        double age = now - sm.start;
        // A smoulder ends when the entity is m_213877_, when it stops reporting m_6060_ after the
        // first 8 ticks, or at 1200 ticks.
        if (sm.on.m_213877_() || (age > 8 && !sm.on.m_6060_()) || age > 1200) {
          m.remove();
          continue;
        }
        if (age < 0) {
          continue;
        }
        Vec3 at = sm.on.m_20318_(pt);
        double r = sm.on.m_20205_() * 0.5 + 0.2;
        double h = sm.on.m_20206_();

        // Passing born 0 and until age + 1 keeps particles spawning for the smoulder's whole life,
        // at 2.2 ticks per puff and 1.5 per ember.
        out.smoke(at.m_82520_(0, h * 0.4, 0), r, h * 1.6, age, 0, age + 1, 2.2, sm.seed);
        out.embers(at.m_82520_(0, h * 0.3, 0), r, h * 1.2, age, 0, age + 1, 1.5, sm.seed, 1f);
      }
      // Breath waves, beds, rain.
      var w = WAVES.iterator();
      while (w.hasNext()) {
        Wave wave = w.next();
        double age = now - wave.start;
        // Alpha reaches 0 at 16 ticks. The 46 ticks cover the ash embers, which are born until 12
        // and live at most 34 ticks.
        if (age > 46) {
          w.remove();
          continue;
        }
        if (age >= 0) {
          wave(out, wave, age);
        }
      }
      var b = BEDS.iterator();
      while (b.hasNext()) {
        Bed bed = b.next();
        double age = now - bed.start;
        // Bed flames are gone by ticks + 14; the extra time lets the last embers and smoke finish.
        if (age > bed.ticks + 60) {
          b.remove();
          continue;
        }
        if (age >= 0) {
          bed(out, bed, age);
        }
      }

      // A landing rain queues its spawns here. They run after every list has been walked, so the
      // new effects are first drawn on the next frame.
      List<Runnable> tail = new ArrayList<>();
      var r = RAINS.iterator();
      while (r.hasNext()) {
        Rain rain = r.next();
        double age = now - rain.start;
        if (age > rain.lands + 30) {
          r.remove();
          continue;
        }
        if (age >= 0) {
          rain(out, rain, age, tail);
        }
      }
      tail.forEach(Runnable::run);
    } finally {
      // Popped before flushing, and flushing happens even if a draw above threw.
      pose.m_85849_();
      boolean gpu = GpuTimer.begin(GpuTimerData.Section.DRAGON_FIRE);
      try {
        // Soot is flushed first. FireTime is set right before the fire buffer, as game seconds
        // wrapped at 4096: now 100000 gives 5000, which wraps to 904. Then glow, then soft alpha
        // if it was prepared.
        BUFFERS.m_109912_(SOOT);
        // Animation time for the fire shader.
        shader.m_173356_("FireTime").m_5985_((float) ((now / 20) % 4096));
        BUFFERS.m_109912_(FIRE);
        BUFFERS.m_109912_(GLOW);
        if (soft) {
          BUFFERS.m_109912_(SoftFx.ALPHA);
        }
      } finally {
        // Ends the GPU section only when begin reported that it started one.
        if (gpu) {
          GpuTimer.end();
        }
        DragonPerfCheck.cpu(GpuTimerData.Section.DRAGON_FIRE, perf);
      }
    }
  }

  /**
   * Example with life 140: age 3 gives 0.5 * 0.5 * 1 = 0.25, and age 100 gives 0.5 * 1 * 40 / 60,
   * about 0.333.
   */
  private static void scorch(Painter out, Scorch sc, double age) {
    // Fade in over 6 ticks, fade out over the last 60.
    float a = (float) (0.5 * Math.min(1, age / 6) * Math.min(1, (sc.life - age) / 60));
    // Lifted 0.03 above the effect point.
    Vec3 c = sc.at.m_82520_(0, 0.03, 0);
    int n = 20;
    float[] soot = {0.020f, 0.015f, 0.012f};
    // Twenty wedges whose rim radius wobbles between 80 and 100 percent, seeded by the start tick.
    // The (i + 1) % n index makes the last wedge reuse the first rim point, which closes the disc.
    for (int i = 0; i < n; i++) {
      double p0 = Math.PI * 2 * i / n;
      double p1 = Math.PI * 2 * (i + 1) / n;
      double wobble0 = 0.8 + 0.2 * rnd((int) sc.start, i);
      double wobble1 = 0.8 + 0.2 * rnd((int) sc.start, (i + 1) % n);
      out.p(out.soot, c, soot, a);
      out.p(out.soot, c.m_82520_(Math.cos(p0) * sc.radius * wobble0, 0, Math.sin(p0) * sc.radius * wobble0), soot, 0);
      out.p(out.soot, c.m_82520_(Math.cos(p1) * sc.radius * wobble1, 0, Math.sin(p1) * sc.radius * wobble1), soot, 0);
      out.p(out.soot, c, soot, a);
    }
  }

  private static void pyre(Painter out, Pyre pyre, double age, float pt) {
    // foot follows the entity's interpolated position until it is m_213877_, then stays at the
    // last position.
    if (pyre.on != null && !pyre.on.m_213877_()) {
      pyre.foot = pyre.on.m_20318_(pt);
    }

    // The refraction ring fires once, on the first frame the pyre is drawn, and only for non-small
    // pyres.
    if (!pyre.caught) {
      pyre.caught = true;
      if (!pyre.small) {
        SceneRefraction.ring(pyre.foot.m_82520_(0, pyre.height * 0.3, 0),
            pyre.radius * 3.2 * pyre.power, 9, 0.55f * pyre.power);
      }
    }
    // Column grows with an overshoot, then lifts off as the pyre burns out.
    double grow = Math.min(1, age / 5.0);
    // grow goes from 0 to 1 over 5 ticks. rise is 0 at grow 0 and 1 at grow 1, and overshoots in
    // between, peaking near 1.05 around grow 0.65.
    double rise = 1 + 2.2 * Math.pow(grow - 1, 3) + 1.2 * Math.pow(grow - 1, 2);
    // decay runs from 0 to 1 over the 9 ticks after burn. alive ramps in over 1.5 ticks and falls
    // as (1 - decay)^1.2, while the base lifts by up to 35 percent of the height and the column
    // grows up to 30 percent taller.
    double decay = Mth.m_14008_((age - pyre.burn) / 9.0, 0, 1);
    float alive = (float) (Math.min(1, age / 1.5) * Math.pow(1 - decay, 1.2));
    if (alive > 0.01f) {
      Vec3 base = pyre.foot.m_82520_(0, decay * pyre.height * 0.35, 0);
      // Height settles lower after the first 14 ticks.
      double collapse = 1 - 0.36 * Mth.m_14008_((age - 14) / 12.0, 0, 1);
      out.column(
          base,
          pyre.radius,
          pyre.height * rise * collapse * (1 + 0.3 * decay),
          pyre.seed,
          alive,
          !pyre.small);
    }

    if (pyre.small) {
      // Small pyres get no flash, light, embers or smoke.
      return;
    }

    // The flash lasts 7 ticks with strength (1 - age / 7) squared, so age 3.5 gives 0.25.
    if (age < 7.0) {
      float f = (float) Math.pow(1 - age / 7.0, 2);
      Vec3 c = pyre.foot.m_82520_(0, pyre.height * 0.3, 0);
      out.blob(out.glow, c, pyre.radius * (1.2 + age * 0.4) * pyre.power, WHITE, 0.8f * f);
      out.blob(out.glow, c, pyre.radius * (2.2 + age * 0.6) * pyre.power, GOLD, 0.30f * f);
    }
    // Flickering light plus an extra flash term that starts at 0.4 and falls to 0 at tick 7.
    out.light(
        pyre.foot,
        pyre.radius * 3.4 + 1.5,
        0.42f * alive * out.flicker(pyre.seed, 1.1)
            + (age < 7.0 ? (float) (0.4 * (1 - age / 7.0)) : 0));
    // The ember rate is 0.55 / power, so stronger pyres spawn more embers. Embers run until burn +
    // 4; smoke starts at tick 5 and runs until burn + 6.
    out.embers(pyre.foot, pyre.radius * 0.8, pyre.height * 1.5, age, 0, pyre.burn + 4, 0.55 / pyre.power, pyre.seed, pyre.power);
    out.smoke(pyre.foot, pyre.radius * 0.5, pyre.height, age, 5, pyre.burn + 6, 3.2, pyre.seed);
  }

  private static void wave(Painter out, Wave wave, double age) {
    // Ease the ring out so it decelerates as it widens.
    double t = Mth.m_14008_(age / 10.0, 0, 1);
    double r = wave.radius * (1 - (1 - t) * (1 - t));
    float alive = (float) (1 - Math.pow(age / 16.0, 2));
    // Also covers age 0, where r is 0.
    if (r < 0.2) return;
    // Ash off the scorched ground, which outlives the sheets.
    out.embers(wave.centre, r, 2.4, age, 0, 12, 0.12, wave.seed + 3, 1f);
    if (alive <= 0.01f) return;
    // Five sheets per block of radius, bounded to 14..64; r = 4 gives 20. The starting height
    // factor falloff shrinks from 1.9 to 1.0 as the ring widens.
    int n = (int) Mth.m_14008_(r * 5, 14, 64);
    double falloff = 1.9 - 0.9 * t;
    for (int i = 0; i < n; i++) {
      // Each angle is jittered by up to half a slot.
      double a = (i + 0.5 * rnd(wave.seed, i)) * Math.PI * 2 / n;
      Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
      // The front rises into a crest that leans back toward the centre.
      Vec3 head =
          wave.centre.m_82549_(dir.m_82490_(r * (0.96 + 0.08 * rnd(wave.seed, i + 50)))).m_82520_(0, 0.02, 0);
      Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
      double rise = falloff * (0.7 + 0.6 * rnd(wave.seed, i + 100));
      // Sheet width is 2 * 1.7 * PI * r / n, which is 1.7 times the arc each sheet owns, so
      // neighbouring sheets overlap.
      out.sheet(
          head,
          UP.m_82490_(rise),
          side,
          Math.PI * r / n * 1.7,
          dir.m_82490_(-0.7 * (1 - t) * rise),
          wave.seed + i * 7,
          alive,
          WHITE);
      // Only every third sheet gets a glow blob.
      if (i % 3 == 0) {

        out.blob(out.glow, head.m_82520_(0, rise * 0.3, 0), 0.9, ORANGE, 0.3f * alive);
      }
    }

    out.light(wave.centre, r + 2.0, 0.4f * alive);
  }

  private static void bed(Painter out, Bed bed, double age) {
    // The bed holds until its last tick (endBed may cut it short), then dies away.
    double dead = Mth.m_14008_((age - bed.ticks) / 14.0, 0, 1);
    // Sheet count grows with radius^1.55; past the cap of 260 the sheets get bigger instead.
    int wanted = (int) (28 * bed.power * Math.pow(Math.max(1.0, bed.radius / 3.0), 1.55));
    int field = Math.min(260, wanted);
    double fill = field < wanted ? Math.min(1.9, Math.pow((double) wanted / field, 0.36)) : 1.0;
    boolean dense = fill > 1.05;
    for (int k = 0; k < field; k++) {
      // Every third flame sits near the rim (92 to 100 percent of the radius) and is taller. The
      // rest fill the disc evenly out to 90 percent.
      boolean cluster = k % 3 == 0;
      double a = rnd(bed.seed, k) * Math.PI * 2;
      double r =
          cluster
              ? bed.radius * (0.92 + 0.08 * rnd(bed.seed, k + 70))
              : Math.sqrt(rnd(bed.seed, k + 140)) * bed.radius * 0.9;
      double spread = r / bed.radius;
      // Each flame lights from the centre outward, then dies outermost first.
      float alive =
          (float)
              (Mth.m_14008_((age - spread * 7) / 4.0, 0, 1)
                  * (1 - Mth.m_14008_(dead * 1.6 - (1 - spread) * 0.6, 0, 1)));
      if (alive <= 0.01f) continue;
      Vec3 base = bed.at.m_82520_(Math.cos(a) * r, 0.02, Math.sin(a) * r);
      // Dense beds skip sheets more than 170 blocks from the camera.
      if (dense && base.m_82557_(out.camera) > 28900) continue;
      // Height combines fill, the cluster or plain factor, seeded variation from 65 to 135
      // percent, a 1.5 boost above power 1, and a slow sway of plus or minus 10 percent.
      double h =
          fill
              * (cluster ? 2.3 : 1.5)
              * (0.65 + 0.7 * rnd(bed.seed, k + 210))
              * (bed.power > 1.0F ? 1.5 : 1)
              * (0.9 + 0.1 * Math.sin(out.now * 0.5 + k));

      Vec3 lean =
          new Vec3(Math.sin(out.now * 0.19 + k) * 0.25, 0, Math.cos(out.now * 0.23 + k * 1.3) * 0.25);
      out.sheet(base, UP.m_82490_(h), out.facing(base), fill * (0.55 + 0.35 * rnd(bed.seed, k + 280)), lean, bed.seed + k * 11, alive, WHITE);
      // Non-dense beds add a second, randomly turned sheet at 80 percent height on every other
      // flame.
      if (k % 2 == 0 && !dense) {
        double a2 = rnd(bed.seed, k + 350) * Math.PI;
        out.sheet(base, UP.m_82490_(h * 0.8), new Vec3(Math.cos(a2), 0, Math.sin(a2)), 0.4, lean, bed.seed + k * 11 + 5, alive * 0.85f, WHITE);
      }
    }
    // One shared glow for the whole bed rather than one per particle.
    float burn = (float) (Math.min(1, age / 6.0) * (1 - dead));
    float f = out.flicker(bed.seed, 0.8);
    out.blob(out.glow, bed.at.m_82520_(0, 0.5, 0), bed.radius * 1.15, ORANGE, 0.22f * burn * f);
    out.blob(out.glow, bed.at.m_82520_(0, 0.25, 0), bed.radius * 0.6, GOLD, 0.20f * burn * f);
    out.light(bed.at, bed.radius + 2.5, 0.55f * burn * f);
    // Embers and smoke over the bed.
    out.embers(bed.at, bed.radius * 0.9, 3.4, age, 2, bed.ticks, 0.3 / bed.power, bed.seed + 9, bed.power);
    out.smoke(bed.at, bed.radius * 0.7, 1.6, age, 8, bed.ticks + 10, 2.6, bed.seed + 11);
  }

  private static void rain(Painter out, Rain rain, double age, List<Runnable> tail) {
    // Power 1 gives 14 drops.
    int n = (int) (14 * rain.power);
    for (int i = 0; i < n; i++) {
      double a = rnd(rain.seed, i) * Math.PI * 2;
      double r = Math.sqrt(rnd(rain.seed, i + 60)) * rain.radius * 0.9;
      Vec3 ground = rain.at.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
      // Impacts are spread over the 10 ticks before the rain lands.
      double stagger = rain.lands - 10 + 10.0 * (i / (n - 1.0));
      // Each drop falls for the 7 ticks before its impact, so t goes from 0 to 1 and reaches 1 at
      // stagger.
      double t = (age - (stagger - 7)) / 7.0;
      if (t <= 0) continue;
      // The drop starts 13 above the ground, shifted up to 2.5 sideways on each horizontal axis.
      Vec3 top = ground.m_82520_((rnd(rain.seed, i + 120) - 0.5) * 5, 13, (rnd(rain.seed, i + 180) - 0.5) * 5);
      if (t < 1) {
        // Moving by t squared makes the fall speed up.
        Vec3 pos = top.m_82549_(ground.m_82546_(top).m_82490_(t * t));
        Vec3 axis = top.m_82546_(ground).m_82541_();
        Vec3 rt = axis.m_82537_(out.camera.m_82546_(pos));
        rt = rt.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : rt.m_82541_();
        // The tail trails back up toward the drop's starting point.
        out.sheet(pos, axis.m_82490_(Math.min(7 * rain.power, pos.m_82554_(top))), rt, 0.55 * rain.power, Vec3.f_82478_, rain.seed + i * 5, 0.95f, WHITE);
        out.blob(out.glow, pos, 0.5 * rain.power, WHITE, 0.95f);
        out.blob(out.glow, pos, 1.3 * rain.power, ORANGE, 0.4f);
      } else {
        // After impact a column burns at full strength for 6 ticks and then fades over 8. A white
        // flash shrinks away over the first 4 ticks.
        double since = age - stagger;
        float pillar = (float) (1 - Mth.m_14008_((since - 6) / 8.0, 0, 1));
        if (pillar > 0.01f) {
          out.column(
              ground,
              0.4 * rain.power,
              1.5 * rain.power * Math.min(1, since / 2.0 + 0.3),
              rain.seed + i * 5,
              pillar,
              false);
        }

        if (since < 4) {
          out.blob(out.glow, ground.m_82520_(0, 0.3, 0), 1.2 + since * 0.4, WHITE, (float) (0.8 * (1 - since / 4.0)));
        }
      }
    }
    // Light strength rises from 0.2 to 0.55 over the last 10 ticks before lands, and is zero once
    // age passes lands + 10.
    out.light(
        rain.at,
        rain.radius + 2,
        (float)
                (0.2
                    + 0.35 * Mth.m_14008_((age - rain.lands + 10.0) / 10.0, 0, 1))
            * (age > rain.lands + 10 ? 0 : 1));

    // The first frame at or after lands queues the landing spawns and the refraction ring.
    if (age >= rain.lands && !rain.landed) {
      rain.landed = true;
      // The spawns use the absolute landing tick, so they start at that tick even when they are
      // added a frame later.
      long lands = rain.start + rain.lands;
      tail.add(
          () ->
              {
                // Landing spawns a wave, a pyre, an ember bed and a scorch mark.
                WAVES.add(new Wave(rain.at, rain.radius * 1.15, lands, rain.seed + 1));
                PYRES.add(
                    new Pyre(
                        null,
                        rain.at,
                        1.7 * rain.power,
                        6.5 * rain.power,
                        lands,
                        22,
                        rain.seed + 2,
                        rain.power,
                        false));
                BEDS.add(
                    new Bed(
                        rain.at,
                        rain.radius * 0.8,
                        lands,
                        34,
                        rain.seed + 3,
                        rain.power));
                SCORCHES.add(new Scorch(rain.at, rain.radius * 1.2, lands, 260));
              });

      // The ring is sent right away, on the frame the landing is detected, unlike the queued
      // spawns.
      SceneRefraction.ring(rain.at.m_82520_(0, 0.5, 0), rain.radius * 2.2, 12, 0.90f);

    }
  }
}
