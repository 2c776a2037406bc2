/*
 * Redirects opted-in draw batches into one of two floating-point glow targets, then at the
 * AFTER_LEVEL stage blends them into the main target and runs a halving and doubling chain over
 * them. The render-tick handler resets per-frame flags and frees targets that no longer match the
 * main target. beginGlow and endGlow run around each opted-in batch; beginGlow allocates a channel
 * on first use and copies the main depth into it. composite closes the frame. The handlers share
 * static flags, the last seen stage, the targets and the shaders, so frame() must open a frame
 * before any batch can be captured.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

/**
 * The shared emissive pass. Anything drawn with output() or dimOutput() is
 * redirected into a glow buffer that accumulates across every contribution of a
 * frame. After the level has rendered, the glow buffers are copied additively
 * onto the main target and spread through a five-level downsample/upsample
 * chain that lifts the main target additively. Nothing is captured during a
 * shader-pack shadow pass or while bloom is turned off in the client preferences.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class Bloom {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Main channel: its setup lambda redirects with dim set to false, and its clear step hands
   * drawing back through endGlow.
   */
  private static final RenderStateShard.OutputStateShard OUTPUT =
      new RenderStateShard.OutputStateShard("fantasyweapons_bloom",
          () -> beginGlow(false), Bloom::endGlow);
  /** Second channel: copied like OUTPUT, but feeds the bloom chain at DIM strength. */
  private static final RenderStateShard.OutputStateShard DIM_OUTPUT =
      new RenderStateShard.OutputStateShard("fantasyweapons_bloom_dim",
          () -> beginGlow(true), Bloom::endGlow);
  /** Bloom-chain strength of the dim channel; overridable with FW_BLOOM_DIM. */
  private static final float DIM = envFloat("FW_BLOOM_DIM", 0.2F);

  /** Buffer for the single full-screen triangle each pass draws. */
  private static final BufferBuilder QUAD = new BufferBuilder(256);

  /** Threshold applied by the first downsample; overridable with FW_BLOOM_THRESHOLD. */
  private static final float THRESHOLD = envFloat("FW_BLOOM_THRESHOLD", 0.3F);

  /**
   * Entries are either all allocated by ensureChain or all null, because a failed allocation
   * releases the whole chain before rethrowing.
   */
  private static final RenderTarget[] CHAIN = new RenderTarget[BloomSizes.LEVELS];
  /**
   * Allocated by channel() on the first redirected batch, with a depth buffer so main depth can be
   * copied in. frame() releases it when bloom is off or a channel no longer matches the main
   * target.
   */
  private static RenderTarget glow;
  private static RenderTarget dimGlow;

  private static ShaderInstance copy;
  private static ShaderInstance downsample;
  private static ShaderInstance upsample;

  /**
   * Last stage seen outside a shadow pass. beginGlow copies it into depthStage or dimDepthStage
   * when it captures depth, and frame() resets all three to null.
   */
  private static RenderLevelStageEvent.Stage stage;
  private static RenderLevelStageEvent.Stage depthStage;
  private static RenderLevelStageEvent.Stage dimDepthStage;
  /**
   * frameOpen gates capture between tick start and the composite. drew and dimDrew record whether
   * each channel was cleared this frame and so must be composited. redirected tells endGlow
   * whether its beginGlow actually switched targets.
   */
  private static boolean frameOpen;
  private static boolean drew;
  private static boolean dimDrew;
  private static boolean redirected;
  /**
   * disabled stays set until shader registration clears it; warned is never reset, so the failure
   * warning is logged at most once.
   */
  private static boolean disabled;
  private static boolean warned;

  /**
   * Read once at class load. Only the exact value 1 turns on the counters below, which
   * profileFrame logs and resets every 200 frames.
   */
  private static final boolean PROFILING =
      "1".equals(System.getenv("FW_BLOOM_PROFILE"));
  private static long profileFrames;
  private static long profileBatches;
  private static long profileBlits;
  private static long profileAllocations;
  private static long profileCaptureNanos;
  private static long profileCompositeNanos;

  private Bloom() {}

  /** Output state that redirects drawing into the glow channel. */
  public static RenderStateShard.OutputStateShard output() {
    return OUTPUT;
  }

  /** Output state that redirects drawing into the dim glow channel. */
  public static RenderStateShard.OutputStateShard dimOutput() {
    return DIM_OUTPUT;
  }

  /** Posted once per world frame, before the glow buffers are composited. */
  public static final class BeforeComposite extends Event {
    private BeforeComposite() {}
  }

  /** Posted once per world frame after compositing, even if nothing was drawn
      or bloom failed. */
  public static final class AfterComposite extends Event {
    private final RenderLevelStageEvent stage;

    private AfterComposite(RenderLevelStageEvent stage) {
      this.stage = stage;
    }

    public RenderLevelStageEvent stage() {
      return stage;
    }
  }

  /**
   * Returns fallback for an unset or blank variable or one Float.parseFloat rejects:
   * FW_BLOOM_THRESHOLD=abc gives 0.3, while =0.5 gives 0.5.
   */
  private static float envFloat(String name, float fallback) {
    try {
      var value = System.getenv(name);
      return value == null || value.isBlank() ? fallback : Float.parseFloat(value);
    } catch (NumberFormatException unparseable) {
      return fallback;
    }
  }

  /**
   * The three shaders are assigned only through registerShader callbacks, so a failed or pending
   * load keeps this false.
   */
  private static boolean ready() {
    return !disabled && copy != null && downsample != null && upsample != null;
  }

  @SubscribeEvent
  public static void frame(TickEvent.RenderTickEvent event) {
    // Only the START phase opens a frame; a tick during a shadow pass leaves the previous state
    // untouched.
    if (event.phase != TickEvent.Phase.START || ShaderCompat.shadowPass()) return;
    // Every flag and stage is cleared before any early return, so a skipped frame cannot composite
    // stale contributions.
    frameOpen = false; dimDrew = false; drew = false;
    dimDepthStage = null; depthStage = null; stage = null;
    var minecraft = Minecraft.m_91087_();
    // frameOpen follows whether f_91073_ is set; the check below repeats it so that its absence
    // also frees the buffers.
    frameOpen = minecraft.f_91073_ != null;
    if (minecraft.f_91073_ == null || !ClientPrefs.bloom() || !ready()) {
      // Held targets are freed under a GlState snapshot so the caller's bindings and state come
      // back afterwards.
      if (glow != null || dimGlow != null || CHAIN[0] != null) {
        var state = new GlState();
        try { release(); } finally { state.restore(); }
      }
      return;
    }
    var target = minecraft.m_91385_();
    // A zero-sized main target leaves the existing buffers alone.
    if (target.f_83915_ < 1 || target.f_83916_ < 1) return;
    // Both channels absent or matching keeps everything, chain included. Otherwise all are freed
    // and later reallocated by channel() and ensureChain(). For example, a resize from 1920x1080
    // to 1280x720 frees glow, dimGlow and all five chain levels.
    if (matches(glow, target) && matches(dimGlow, target)) return;

    var state = new GlState();
    try { release(); } finally { state.restore(); }
  }

  /** True when the existing channel is absent or still matches the target's
      size and stencil. */
  private static boolean matches(RenderTarget existing, RenderTarget target) {
    // A null channel counts as matching, so an unused channel never forces a release.
    return existing == null
        || existing.f_83915_ == target.f_83915_
            && existing.f_83916_ == target.f_83916_
            && existing.isStencilEnabled() == target.isStencilEnabled();
  }

  /** Allocates a new channel on first actual redirect. */
  private static RenderTarget channel(boolean dim, RenderTarget target) {
    // Returns the cached channel, or allocates one with the main target's dimensions, a depth
    // buffer and matching stencil. Null means allocation failed and bloom is now disabled.
    var existing = dim ? dimGlow : glow;
    if (existing != null) return existing;
    var state = new GlState();
    try {
      // Scissor is disabled and all colour and depth writes opened so the setup in target() is not
      // limited by the caller's state; GlState puts those settings back.
      RenderSystem.disableScissor();
      RenderSystem.colorMask(true, true, true, true);
      RenderSystem.depthMask(true);
      var created = target(target.f_83915_, target.f_83916_, true, target.isStencilEnabled());
      if (dim) {
        dimGlow = created;
      } else {
        glow = created;
      }
      return created;
    } catch (RuntimeException malfunction) {
      disable(malfunction);
      return null;
    } finally { state.restore(); }
  }

  /**
   * Allocates all levels once from BloomSizes.chain and reuses them until release. On failure the
   * partial chain is freed and the exception rethrown so composite() disables bloom.
   */
  private static void ensureChain(RenderTarget target) {
    if (CHAIN[0] != null) return;
    RenderSystem.disableScissor();
    RenderSystem.colorMask(true, true, true, true);
    var sizes = BloomSizes.chain(target.f_83915_, target.f_83916_);
    try {
      for (int i = 0; i < CHAIN.length; i++) {
        CHAIN[i] = target(sizes[i].width(), sizes[i].height(), false, false);
      }
    } catch (RuntimeException malfunction) {
      releaseChain();
      throw malfunction;
    }
  }

  /**
   * Builds a TextureTarget, then re-specifies the texture m_83975_ returns as RGBA16F so
   * accumulated glow can exceed 1.0 without clamping. A failure frees the partly built target
   * before rethrowing.
   */
  private static RenderTarget target(int width, int height, boolean useDepth, boolean stencil) {
    var target = new TextureTarget(width, height, useDepth, Minecraft.f_91002_);
    try {
      if (stencil) target.enableStencil();
      RenderSystem.bindTexture(target.m_83975_());
      // Passing a null pixel pointer only reserves level-0 storage; its contents are undefined
      // until cleared.
      GlStateManager._texImage2D(
          GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
          GL11.GL_RGBA, GL11.GL_FLOAT, (IntBuffer) null
      );
      target.m_83936_(GL11.GL_LINEAR);
      target.m_83947_(false);
      target.m_83949_();
      if (PROFILING) profileAllocations++;
      return target;
    } catch (RuntimeException malfunction) {
      target.m_83930_();
      throw malfunction;
    }
  }

  /** Tracks the current level render stage outside shadow passes. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void stage(RenderLevelStageEvent event) {
    if (!ShaderCompat.shadowPass()) stage = event.getStage();
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void lateStage(ShaderCompat.LateWorld world) {
    // LateWorld also counts as AFTER_LEVEL, so depth captured after it records that stage.
    if (!ShaderCompat.shadowPass()) stage = RenderLevelStageEvent.Stage.AFTER_LEVEL;
  }

  /** Redirects drawing into the chosen glow channel, after copying the main
     target's depth into it so the contribution is depth-tested against the
     world. The channel keeps a stencil buffer matching the main target. */
  private static void beginGlow(boolean dim) {
    // Reset first so endGlow does nothing whenever this call returns early.
    redirected = false;
    if (!frameOpen || !ready() || !ClientPrefs.bloom()
        || ShaderCompat.shadowPass()) return;
    var target = Minecraft.m_91087_().m_91385_();
    // Skip frames with a zero-sized main target.
    if (target.f_83915_ < 1 || target.f_83916_ < 1) return;
    var glowTarget = channel(dim, target);
    if (glowTarget == null) return;
    // A channel still sized for an older target is not drawn into; frame() releases mismatched
    // channels at the next tick start.
    if (glowTarget.f_83915_ != target.f_83915_ || glowTarget.f_83916_ != target.f_83916_) return;
    // The first contribution of a frame clears the colour; later ones
    // accumulate into it.
    boolean alreadyDrew = dim ? dimDrew : drew;

    // Any failure disables bloom and the batch draws to its normal output.
    long start = PROFILING ? System.nanoTime() : 0;
    // The clear and depth copy rebind framebuffers and change masks, so the caller's state is
    // snapshotted and put back before the batch draws.
    var state = new GlState();
    try {
      RenderSystem.disableScissor();
      // Contributions add into the same pixels; clearing each dispatched batch
      // would make the contribution made last consume every other one.
      if (!alreadyDrew) {
        clearColour(glowTarget);
      }
      // Copy the main depth so contributions are occluded by the world.
      glowTarget.m_83945_(target);
      if (PROFILING) profileBlits++;
      // Remember the stage at which this channel's depth was captured.
      if (dim) { dimDepthStage = stage; } else { depthStage = stage; }
    } catch (RuntimeException malfunction) {
      disable(malfunction); return;
    } finally { state.restore(); if (PROFILING) profileCaptureNanos += System.nanoTime() - start; }
    // This m_83947_ call on the channel comes after restore(), which would otherwise undo it.
    // endGlow makes the matching call on the main target.
    glowTarget.m_83947_(false);
    // Marks the channel as cleared this frame, so later batches accumulate and composite()
    // includes it.
    if (dim) { dimDrew = true; } else { drew = true; }
    redirected = true; if (PROFILING) profileBatches++;
  }

  private static void endGlow() {
    if (!redirected) return;
    // The same call beginGlow made on the channel is made on the main target. Clearing redirected
    // turns a repeated call into a no-op.
    Minecraft.m_91087_().m_91385_().m_83947_(false);
    redirected = false;
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void composite(RenderLevelStageEvent event) {
    // LOWEST priority runs this after other AFTER_LEVEL handlers, so their redirected batches land
    // in this frame's glow. Because the finally clears frameOpen, it composites at most once per
    // frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
        || ShaderCompat.shadowPass() || !frameOpen) return;
    long start = PROFILING ? System.nanoTime() : 0;
    try {
    FxBuffers.get().m_109911_();
    MinecraftForge.EVENT_BUS.post(new BeforeComposite());
    // Returning here still runs the outer finally, which closes the frame and posts
    // AfterComposite.
    if ((!drew && !dimDrew) || !ready()) return;

    // GlState(true) also snapshots texture units 0-11 and the current shader, since pass() swaps
    // the shader and binds its Source texture.
    var state = new GlState(true);
    boolean timing = GpuTimer.begin(GpuTimerData.Section.BLOOM);
    try {
      var main = Minecraft.m_91087_().m_91385_();
      float strength = ClientPrefs.bloomStrength();
      // With strength at or below zero only the plain copy runs, and the chain is never allocated.
      if (strength > 0) ensureChain(main);

      // Full-screen passes must not be rejected by depth, culling, scissor or stencil state left
      // over from world rendering.
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.disableScissor();
      GL11.glDisable(GL11.GL_STENCIL_TEST);

      // Copy the glow channels onto the main target additively.
      if (drew) { pass(glow, main, copy, 1); }
      // Both channels are copied at full strength; DIM only weakens the dim channel's share of the
      // chain.
      if (dimDrew) { pass(dimGlow, main, copy, 1); }
      if (strength <= 0) return;

      // Thresholded downsample into the first level, then down the chain.
      clearColour(CHAIN[0]);
      downsample.m_173356_("Threshold").m_5985_(THRESHOLD);
      // Both channels are summed into the first level, the dim one scaled by DIM, so with defaults
      // a dim pixel adds 0.2 of what a main pixel adds.
      if (drew) { pass(glow, CHAIN[0], downsample, 1); }
      if (dimDrew) { pass(dimGlow, CHAIN[0], downsample, DIM); }
      downsample.m_173356_("Threshold").m_5985_(0.0F);   // only the first level thresholds
      var previous = CHAIN[0];
      // Each level samples the previous one, using TexelSize taken from that source. For a
      // 1920x1080 target the levels run 960x540, 480x270, 240x135, 120x67 and 60x33.
      for (int i = 1; i < CHAIN.length; i++) {
        // Clearing first turns the additive blend into a plain write of the downsampled result.
        clearColour(CHAIN[i]);
        pass(previous, CHAIN[i], downsample, 1);
        previous = CHAIN[i];
      }

      // Upsample back up the chain and onto the main target.
      for (int i = CHAIN.length - 1; i > 0; i--) {
        // The blend adds onto the larger level, so each level ends up holding its own downsample
        // plus everything upsampled from below it.
        pass(CHAIN[i], CHAIN[i - 1], upsample, 1);
      }
      // The final blend uses strength divided by the level count: bloomStrength 1.0 over five
      // levels gives a Strength uniform of 0.2.
      pass(CHAIN[0], main, upsample, strength / CHAIN.length);
    } catch (RuntimeException malfunction) {
      // Any failure here turns bloom off until the next shader registration; the outer finally
      // still closes the frame.
      disable(malfunction); return;
    } finally { if (timing) GpuTimer.end(); state.restore(); }
    } finally {
      // Close the frame however compositing ends.
      frameOpen = false;
      if (PROFILING) { profileCompositeNanos += System.nanoTime() - start; profileFrame(); }
      MinecraftForge.EVENT_BUS.post(new AfterComposite(event));
    }
  }

  private static void profileFrame() {
    // Per-frame times are the nanosecond totals over 200 frames divided by 2e8, that is 200 frames
    // times 1e6 ns per ms. A 400,000,000 ns total logs 2.0 ms/frame.
    if (++profileFrames < 200) return;
    // Live pixels sum each allocated channel and chain level as the product of its two dimension
    // fields, computed as long so large targets don't overflow int.
    long pixels = (glow == null ? 0L : (long) glow.f_83915_ * glow.f_83916_)
        + (dimGlow == null ? 0L : (long) dimGlow.f_83915_ * dimGlow.f_83916_);
    for (var target : CHAIN) if (target != null) pixels += (long) target.f_83915_ * target.f_83916_;
    LOGGER.info(
        "BLOOM PROFILE / 200 frames: batches {} depth blits {} allocations {} live colour pixels {}; "
            + "CPU capture {} ms/frame composite {} ms/frame (not GPU time)",
        profileBatches, profileBlits, profileAllocations, pixels,
        profileCaptureNanos / 2e8, profileCompositeNanos / 2e8);
    profileFrames = profileCaptureNanos = profileCompositeNanos = 0;
    profileBatches = profileBlits = profileAllocations = 0;
  }

  /**
   * glClearBufferfv writes transparent black to colour attachment 0 only, ignoring the
   * clear-colour state and leaving depth alone. The full colour mask is set because the clear
   * honours the write mask.
   */
  private static void clearColour(RenderTarget target) {
    target.m_83947_(false);
    RenderSystem.colorMask(true, true, true, true);
    try (MemoryStack stack = MemoryStack.stackPush()) {
      GL30.glClearBufferfv(GL11.GL_COLOR, 0, stack.floats(0, 0, 0, 0));
    }
  }

  /**
   * Draws one oversized triangle with corners (-1,-1), (3,-1) and (-1,3), which covers the whole
   * -1..1 clip square. ONE,ONE blending adds the shader output onto the destination. TexelSize is
   * 1 over each of the source's f_83915_ and f_83916_.
   */
  private static void pass(RenderTarget source, RenderTarget destination, ShaderInstance shader,
      float strength) {
    destination.m_83947_(true);
    // Preserve destination alpha.
    RenderSystem.colorMask(true, true, true, false);
    RenderSystem.enableBlend();
    RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
    RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    RenderSystem.setShader(() -> shader);
    shader.m_173350_("Source", source.m_83975_());
    shader.m_173356_("TexelSize").m_7971_(1f / source.f_83915_, 1f / source.f_83916_);
    shader.m_173356_("Strength").m_5985_(strength);
    QUAD.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
    QUAD.m_5483_(-1, -1, 0).m_5752_();
    QUAD.m_5483_(3, -1, 0).m_5752_();
    QUAD.m_5483_(-1, 3, 0).m_5752_();
    BufferUploader.m_231202_(QUAD.m_231175_());
  }

  /**
   * Nulls every reference so channel() and ensureChain() allocate afresh on next use.
   */
  private static void release() {
    if (glow != null) glow.m_83930_();
    if (dimGlow != null) dimGlow.m_83930_();
    dimGlow = glow = null;
    releaseChain();
  }

  private static void releaseChain() {
    for (int i = 0; i < CHAIN.length; i++) {
      if (CHAIN[i] != null) CHAIN[i].m_83930_();
      CHAIN[i] = null;
    }
  }

  /**
   * Only the first failure is logged with its stack trace; later ones just keep disabled set.
   */
  private static void disable(Exception malfunction) {
    disabled = true;
    if (warned) return;
    warned = true;
    LOGGER.warn("Bloom disabled; opted-in effects will use their normal output. "
        + "Resource reload retries bloom.", malfunction);
  }

  /** Shader load failures disable bloom instead of failing resource loading. */
  @Mod.EventBusSubscriber(
      modid = "fantasyweapons",
      value = Dist.CLIENT,
      bus = Mod.EventBusSubscriber.Bus.MOD
  )
  public static final class Shaders {
    private Shaders() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
      // Clearing the references keeps ready() false until the new programs are handed over.
      // Resetting disabled lets each registration retry bloom.
      upsample = downsample = copy = null;   // unset until the new programs register
      disabled = false;
      ShaderInstance loadedCopy = null;
      ShaderInstance loadedDownsample = null;
      ShaderInstance loadedUpsample = null;
      // All three are built before any is registered, so a failure closes those already built,
      // registers none and leaves ready() false.
      try {
        loadedCopy = load(event, "bloom_copy");
        loadedDownsample = load(event, "bloom_downsample");
        loadedUpsample = load(event, "bloom_upsample");
      } catch (IOException | RuntimeException malfunction) {
        if (loadedCopy != null) loadedCopy.close();
        if (loadedDownsample != null) loadedDownsample.close();
        if (loadedUpsample != null) loadedUpsample.close();
        Bloom.disable(malfunction);
        return;
      }
      event.registerShader(loadedCopy, shader -> Bloom.copy = shader);
      event.registerShader(loadedDownsample, shader -> Bloom.downsample = shader);
      event.registerShader(loadedUpsample, shader -> Bloom.upsample = shader);
    }

    private static ShaderInstance load(RegisterShadersEvent event, String name)
        throws IOException {
      // Each program is looked up as fantasyweapons:<name>, with the same vertex format pass()
      // builds QUAD with.
      return new ShaderInstance(event.getResourceProvider(),
          new ResourceLocation("fantasyweapons", name),
          DefaultVertexFormat.f_85814_);
    }
  }

  /** Snapshot of the GL state these passes touch, put back by restore(). */
  public static final class GlState {
    /**
     * Field initialisers query GL before the constructor body runs, so they record the state as it
     * was at construction.
     */
    private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final float[] clear = new float[4];
    private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    /**
     * Read before the constructor switches units; the constructor reactivates this unit at its
     * end.
     */
    private final int activeTexture = GlStateManager._getActiveTexture();
    private final int activeBinding = GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D);
    private final int texture0;
    private final int[] shaderTextures;
    private final boolean[] colourMask = new boolean[4];
    private final ShaderInstance shader = RenderSystem.getShader();
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int vbo = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

    private GlState() { this(false); }

    public GlState(boolean withShaderTextures) {
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
      GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
      try (var stack = MemoryStack.stackPush()) {
        var mask = stack.malloc(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        for (int i = 0; i < 4; i++) colourMask[i] = mask.get(i) != 0;
      }
      // Unit 0's binding is always captured because restore() rebinds it even without the optional
      // per-unit snapshot.
      RenderSystem.activeTexture(GL13.GL_TEXTURE0);
      texture0 = GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D);
      // Texture units 0-11 are only snapshotted when requested.
      shaderTextures = withShaderTextures ? new int[12] : null;
      if (shaderTextures != null)
        for (int i = 0; i < shaderTextures.length; i++) {
          RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
          shaderTextures[i] = GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D);
        }
      RenderSystem.activeTexture(activeTexture);
    }

    /**
     * Shader and sampler state goes back first, then framebuffers, viewport, toggles, masks and
     * clear values. Unit 0 and then the previously active unit are rebound, so that unit ends
     * active with its own texture. Program, vertex array and array buffer come last.
     */
    public void restore() {
      if (shaderTextures != null) {
        if (shader != null) {
          shader.m_173363_();
          shader.m_173362_();
        } else {
          new BlendMode().m_85526_();
        }
        for (int i = 0; i < shaderTextures.length; i++) {
          RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
          RenderSystem.bindTexture(shaderTextures[i]);
        }
      }
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
      RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
      if (depth) { RenderSystem.enableDepthTest(); }
      else { RenderSystem.disableDepthTest(); }
      RenderSystem.depthFunc(depthFunc);
      RenderSystem.depthMask(depthMask);
      if (blend) { RenderSystem.enableBlend(); }
      else { RenderSystem.disableBlend(); }
      RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
      GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
      if (cull) { RenderSystem.enableCull(); }
      else { RenderSystem.disableCull(); }
      if (scissor) {
        RenderSystem.enableScissor(scissorBox[0], scissorBox[1],
            scissorBox[2], scissorBox[3]);
      } else { RenderSystem.disableScissor(); }
      if (stencil) { GL11.glEnable(GL11.GL_STENCIL_TEST); }
      else { GL11.glDisable(GL11.GL_STENCIL_TEST); }
      RenderSystem.colorMask(colourMask[0], colourMask[1], colourMask[2], colourMask[3]);
      RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
      RenderSystem.clearDepth(clearDepth);
      RenderSystem.activeTexture(GL13.GL_TEXTURE0);
      RenderSystem.bindTexture(texture0);
      RenderSystem.activeTexture(activeTexture);
      RenderSystem.bindTexture(activeBinding);
      RenderSystem.setShader(() -> shader);
      GlStateManager._glUseProgram(program);
      BufferUploader.m_231208_();
      GlStateManager._glBindVertexArray(vao);
      GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
    }
  }
}
