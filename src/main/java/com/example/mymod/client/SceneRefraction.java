/*
 * Records shockwave rings in world space and later redraws each one as a camera-facing quad that
 * samples a copy of the main colour buffer. ring() adds events, frame() runs at the start of each
 * render tick to count frames, drop state when the level, shader-pack mode or main target changes,
 * and expire old rings, and afterBloom() copies the scene once per frame before drawing all live
 * rings. The shader arrives through RefractionShaders, and all state is static and shared between
 * these handlers. Any runtime or GL failure sets failed, which blocks both recording and drawing
 * until shaders are registered again.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Screen-space distortion for shockwave rings, drawn after the bloom composite
 * from a copy of the main colour buffer.
 *
 * <p>Nothing is recorded or drawn during a shadow pass or while a shader pack
 * is active.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SceneRefraction extends RenderType {
  /**
   * Read once at class load: refraction is on unless FW_REFRACTION is exactly "0", so an unset
   * variable or any other value enables it.
   */
  private static final boolean ENABLED = !"0".equals(System.getenv("FW_REFRACTION"));
  private static final double DEFAULT_GAIN = 2.2;
  private static final double GAIN = gain();

  private static double gain() {
    try {
      String value = System.getenv("FW_REFRACTION_GAIN");
      // Unset or blank gives 2.2, and a parsed value is clamped to 0..10, so "15" becomes 10 and
      // "-3" becomes 0.
      return value == null || value.isBlank()
          ? DEFAULT_GAIN
          : Math.max(0.0, Math.min(10.0, Double.parseDouble(value.trim())));
    } catch (NumberFormatException malformed) {
      // A value that does not parse, such as "abc", also falls back to 2.2 rather than failing
      // class initialisation.
      return DEFAULT_GAIN;
    }
  }
  private static final RefractionMath.Events EVENTS = new RefractionMath.Events();
  /**
   * Null until the registration callback assigns it; RING's shader shard reads this field through
   * a lambda on each use, so a reloaded shader is picked up without rebuilding RING.
   */
  private static ShaderInstance shader;
  private static final RenderType RING =
      m_173215_(
          "fantasyweapons_scene_refraction",
          DefaultVertexFormat.f_85814_,
          VertexFormat.Mode.QUADS,
          256,
          false,
          false,
          RenderType.CompositeState.m_110628_()
              .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
              .m_110685_(f_110134_)
              .m_110661_(f_110110_)
              .m_110663_(f_110113_)
              .m_110687_(f_110115_)
              .m_110691_(false));
  /**
   * Created on first draw, reused for every ring, and dropped after a failure.
   */
  private static BufferBuilder quad;
  /**
   * The level the current rings belong to, set by ring() and frame(); snapshotLevel is only set by
   * frame(), and the gap between them lets frame() keep rings recorded in a new level before that
   * level's first frame.
   */
  private static ClientLevel level;
  private static ClientLevel snapshotLevel;
  /**
   * Identity, size and attachment ids of the main target when last checked; any change releases
   * the snapshot texture, whose size is fixed at creation.
   */
  private static RenderTarget target;
  private static int texture = -1;
  private static int width;
  private static int height;
  private static int colour = -1;
  private static int depth = -1;
  /**
   * Latches drawing and recording off until RefractionShaders runs again.
   */
  private static boolean failed;
  private static boolean pack;
  /**
   * Bumped once per render tick start and compared with copiedFrame.
   */
  private static long frame;
  /** The frame in which the scene was last copied, so it is copied at most once per frame. */
  private static long copiedFrame = -1;

  private SceneRefraction(
      String name,
      VertexFormat format,
      VertexFormat.Mode mode,
      int buffer,
      boolean crumbling,
      boolean translucent,
      Runnable setup,
      Runnable clear) {
    super(name, format, mode, buffer, crumbling, translucent, setup, clear);
  }

  /** Records an expanding shockwave ring. It is drawn after the bloom composite. */
  public static void ring(Vec3 origin, double maximumRadius, int lifetime, float energy) {
    if (!ENABLED || failed || shader == null || origin == null) {
      return;
    }
    // Rings are never drawn during a shadow pass or under a shader pack.
    if (ShaderCompat.shadowPass() || ShaderCompat.shaderPackActive()) {
      return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ == null) {
      return;
    }
    // The first ring in a different level discards the old level's rings and allows a fresh copy.
    if (level != minecraft.f_91073_) {
      EVENTS.clear();
      level = minecraft.f_91073_;
      copiedFrame = -1;
    }
    // The start time uses the same level-time value that frame() and afterBloom() pass to expire.
    EVENTS.add(
        origin.f_82479_,
        origin.f_82480_,
        origin.f_82481_,
        maximumRadius,
        lifetime,
        energy,
        minecraft.f_91073_.m_46467_());
  }

  @SubscribeEvent
  public static void frame(TickEvent.RenderTickEvent event) {
    if (!ENABLED || event.phase != TickEvent.Phase.START || ShaderCompat.shadowPass()) {
      return;
    }
    // Not bumped during a shadow pass, so a shadow-pass tick cannot unlock a second copy.
    frame++;
    Minecraft minecraft = Minecraft.m_91087_();
    RenderTarget output = minecraft.m_91385_();
    boolean shaderPack = ShaderCompat.shaderPackActive();
    if (snapshotLevel != minecraft.f_91073_
        || pack != shaderPack
        || target != output
        || width != output.f_83915_
        || height != output.f_83916_
        || colour != output.m_83975_()
        || depth != output.m_83980_()) {
      // Rings already recorded for the new level before its first frame are
      // kept; any others belong to a previous level or target.
      if (!(snapshotLevel != minecraft.f_91073_ && level == minecraft.f_91073_)) {
        EVENTS.clear();
      }
      // The texture is recreated lazily by snapshot() at the new width and height.
      releaseSnapshot();
      level = minecraft.f_91073_;
      snapshotLevel = minecraft.f_91073_;
      pack = shaderPack;
      target = output;
      width = output.f_83915_;
      height = output.f_83916_;
      colour = output.m_83975_();
      depth = output.m_83980_();
    }
    if (level != null) {
      // Partial render time is added so expiry matches the time used for drawing.
      EVENTS.expire((double) level.m_46467_() + event.renderTickTime);
    }
  }

  @SubscribeEvent
  public static void afterBloom(Bloom.AfterComposite event) {
    if (!ENABLED
        || failed
        || shader == null
        || EVENTS.empty()
        || ShaderCompat.shadowPass()
        || ShaderCompat.shaderPackActive()) {
      return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    // Draws only when the level and target match what frame() recorded this tick.
    if (minecraft.f_91073_ == null || minecraft.f_91073_ != level || target != minecraft.m_91385_()) {
      return;
    }

    double now = (double) level.m_46467_() + event.stage().getPartialTick();
    EVENTS.expire(now);
    // Copy and draw at most once per frame.
    if (EVENTS.empty() || copiedFrame == frame) {
      return;
    }

    Bloom.GlState state = null;
    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    VertexSorting sorting = RenderSystem.getVertexSorting();
    try {
      state = new Bloom.GlState(true);
      int[] viewport = new int[4];
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      // The copy and the screen-space coordinates assume a viewport covering the whole target from
      // its origin; any pending GL error also aborts before the copy, and the finally block still
      // restores state.
      if (width < 1
          || height < 1
          || depth < 0
          || viewport[0] != 0
          || viewport[1] != 0
          || viewport[2] != width
          || viewport[3] != height
          || GL11.glGetError() != GL11.GL_NO_ERROR) {
        return;
      }

      // GpuTimer.end is called only when begin reported that timing started.
      boolean measured = GpuTimer.begin(GpuTimerData.Section.REFRACTION_COPY);
      try {
        snapshot();
      } finally {
        if (measured) {
          GpuTimer.end();
        }
      }
      // Set only after a successful copy; a throw in snapshot() goes to the catch and sets failed
      // instead.
      copiedFrame = frame;
      target.m_83947_(true);
      // Clears leftover scissor, stencil and colour-mask state so full-screen quads are not
      // clipped or masked.
      RenderSystem.disableScissor();
      GL11.glDisable(GL11.GL_STENCIL_TEST);
      RenderSystem.colorMask(true, true, true, true);
      RenderSystem.setProjectionMatrix(
          new Matrix4f(event.stage().getProjectionMatrix()), VertexSorting.f_276450_);
      // The shader reads the copied texture rather than the target it writes to, avoiding a
      // read-write feedback loop on the same buffer.
      shader.m_173350_("SceneSampler", texture);
      shader.m_173356_("SceneSize").m_7971_(width, height);
      PoseStack back = new PoseStack();
      back.m_85850_().m_252922_().set(ShaderCompat.levelPose());
      Matrix4f pose = LevelStageMatrix.forStage(back);
      boolean drawn = GpuTimer.begin(GpuTimerData.Section.REFRACTION_DRAW);
      try {
        for (RefractionMath.Ring ring : EVENTS.rings()) {
          draw(ring, now, pose, event);
        }
        // One error check after all rings; a GL error throws and is caught below, setting failed.
        checkGl();
      } finally {
        if (drawn) {
          GpuTimer.end();
        }
      }
    } catch (RuntimeException | LinkageError error) {
      // A failure disables refraction until the next shader registration and drops recorded rings
      // and the buffer.
      failed = true;
      EVENTS.clear();
      quad = null;
    } finally {
      // Runs on early returns too, restoring the projection and sorting saved before the try.
      RenderSystem.setProjectionMatrix(projection, sorting);
      try {
        if (state != null) {
          state.restore();
        }
      } catch (RuntimeException | LinkageError disposalError) {
        // An error while restoring state also sets failed.
        failed = true;
        EVENTS.clear();
      }
    }
  }

  private static void snapshot() {
    RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    // Allocated at the current width and height; since releaseSnapshot() runs whenever those
    // change, the texture always matches the copied region.
    if (texture < 0) {
      texture = GlStateManager._genTexture();
      RenderSystem.bindTexture(texture);
      GL11.glTexImage2D(
          GL11.GL_TEXTURE_2D,
          0,
          GL11.GL_RGBA8,
          width,
          height,
          0,
          GL11.GL_RGBA,
          GL11.GL_UNSIGNED_BYTE,
          (IntBuffer) null);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }
    RenderSystem.bindTexture(texture);
    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
    // Copies the full width by height region of the read framebuffer into the texture at offset
    // zero.
    GL11.glCopyTexSubImage2D(
        GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
    checkGl();
  }

  /**
   * Draws one ring as a camera-facing quad, skipping rings behind the camera
   * or entirely off screen.
   */
  private static void draw(
      RefractionMath.Ring ring,
      double now,
      Matrix4f pose,
      Bloom.AfterComposite event) {
    Vec3 camera = event.stage().getCamera().m_90583_();
    Vec3 relative = new Vec3(ring.x(), ring.y(), ring.z()).m_82546_(camera);
    Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1f);
    ShaderCompat.levelPose().transform(clip);
    event.stage().getProjectionMatrix().transform(clip);
    // A w of 0.1 or less means the ring is behind or nearly at the camera, where the divisions
    // below would blow up or flip.
    if (!clip.isFinite() || clip.w <= 0.1f) {
      return;
    }
    // Converts world units at the ring's distance into a fraction of the
    // screen height.
    float scale = event.stage().getProjectionMatrix().m11() / (2f * clip.w);
    float waveWidth = (float) RefractionMath.width(ring.maximum());
    // The quad covers the maximum radius plus three wave widths, so the whole wave fits inside it.
    float extent = (float) ring.maximum() + 3f * waveWidth;
    // Maps normalised device coordinates from -1..1 to 0..1 screen coordinates.
    float screenX = (clip.x / clip.w + 1f) * 0.5f;
    float screenY = (clip.y / clip.w + 1f) * 0.5f;
    float pixelsX = extent * scale;
    // pixelsY is the same extent as a fraction of screen width, so it bounds screenX below while
    // pixelsX bounds screenY; at 1920x1080 a pixelsX of 0.5 gives a pixelsY of 0.28125.
    float pixelsY = pixelsX * height / width;
    if (screenX + pixelsY < 0f
        || screenX - pixelsY > 1f
        || screenY + pixelsX < 0f
        || screenY - pixelsX > 1f) {
      return;
    }
    shader.m_173356_("CentreUV").m_7971_(screenX, screenY);
    // Radius and WaveWidth are passed as fractions of screen height via the same scale.
    shader
        .m_173356_("Radius")
        .m_5985_((float) RefractionMath.radius(
                ring.maximum(), now - ring.start(), ring.life())
            * scale);
    shader.m_173356_("WaveWidth").m_5985_(waveWidth * scale);
    // Strength is multiplied by GAIN and by the screen height over 480, with a minimum factor of
    // 1: 1080 rows give 2.25 and 360 rows give 1.
    shader
        .m_173356_("Pixels")
        .m_5985_(
            (float)
                (RefractionMath.pixels(
                        ring.strength(), now - ring.start(), ring.life())
                    * GAIN
                    * Math.max(1.0, height / 480.0)));
    shader.m_173356_("Sharpness").m_5985_(1.5f);

    // Pull the quad towards the camera so it is not cut by nearby geometry.
    double length = relative.m_82553_();
    // Moves the quad closer by min(extent, half the distance) and shrinks it by the same ratio so
    // it covers the same screen area: at distance 20 with extent 5, shrink is 0.75 and halfExtent
    // 3.75; at distance 6 it is 0.5; within 0.001 nothing changes.
    double shrink = length <= 0.001 ? 1.0 : (length - Math.min(extent, length * 0.5)) / length;
    Vec3 offset = relative.m_82490_(shrink);
    float halfExtent = extent * (float) shrink;
    Matrix4f billboard =
        new Matrix4f(pose)
            .translate((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_)
            .rotate(event.stage().getCamera().m_253121_());
    if (quad == null) {
      quad = new BufferBuilder(256);
    }
    // The finally ensures RING's clear step runs even if building or uploading throws.
    RING.m_110185_();
    try {
      quad.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
      quad.m_252986_(billboard, -halfExtent, -halfExtent, 0f).m_5752_();
      quad.m_252986_(billboard, halfExtent, -halfExtent, 0f).m_5752_();
      quad.m_252986_(billboard, halfExtent, halfExtent, 0f).m_5752_();
      quad.m_252986_(billboard, -halfExtent, halfExtent, 0f).m_5752_();
      // Finishes the buffer and draws the four vertices immediately with RING's state active.
      BufferUploader.m_231202_(quad.m_231175_());
    } finally {
      RING.m_110188_();
    }
  }

  private static void checkGl() {
    if (GL11.glGetError() != GL11.GL_NO_ERROR) {
      throw new IllegalStateException("Refraction GL failure");
    }
  }

  /** Drops all events and releases the lazily-created snapshot texture. */
  private static void reset() {
    EVENTS.clear();
    releaseSnapshot();
  }

  /** Deletes the colour snapshot texture and forgets the last copy. */
  private static void releaseSnapshot() {
    // Resetting copiedFrame allows a new copy even within the same frame.
    copiedFrame = -1;
    if (texture >= 0) {
      RenderSystem.deleteTexture(texture);
      texture = -1;
    }
  }

  /** Loads the shader whenever shaders are registered, including on resource reloads. */
  @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class RefractionShaders {
    private RefractionShaders() {}

    @SubscribeEvent
    public static void registerRefraction(RegisterShadersEvent event) {
      // Clears the old shader and the failure latch, so a resource reload retries after an earlier
      // failure; shader stays null until the callback below runs.
      shader = null;
      reset();
      failed = false;
      if (!ENABLED) {
        return;
      }
      try {
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                new ResourceLocation(
                    "fantasyweapons", "scene_refraction"),
                DefaultVertexFormat.f_85814_),
            loaded -> shader = loaded);
      } catch (IOException | RuntimeException | LinkageError unavailable) {
        // A load error leaves shader null and sets failed, so ring() and afterBloom() return
        // early.
        failed = true;
      }
    }
  }
}
