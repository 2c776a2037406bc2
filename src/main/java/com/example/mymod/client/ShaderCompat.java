package com.example.mymod.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;

/**
 * Iris detection, and a late world pass that runs deferred and replayed
 * effects after the level has been rendered while a shader pack is active.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShaderCompat {
  private static Object iris;
  private static Method packInUse;
  private static Method shadowPass;
  /**
   * Iris is looked up once per run; after a failed lookup it is never retried.
   */
  private static boolean looked;

  /** The camera-relative pose of the current world pass. */
  private static final Matrix4f LEVEL_POSE = new Matrix4f();
  /**
   * Set by any stage before AFTER_LEVEL and consumed by AFTER_LEVEL, so a frame without earlier
   * stages draws nothing late.
   */
  private static boolean havePose;
  private static final List<Deferred> QUEUE = new ArrayList<>();

  private ShaderCompat() {}

  private record Deferred(
      Matrix4f pose,
      BiConsumer<PoseStack, MultiBufferSource> draw) {}

  /**
   * Returns false without Iris. A failing call drops the method, so later calls return false
   * without trying it again.
   */
  public static boolean shaderPackActive() {
    lookUp();
    if (packInUse == null) {
      return false;
    }
    try {
      return (Boolean) packInUse.invoke(iris);
    } catch (ReflectiveOperationException | RuntimeException broken) {
      packInUse = null;
      return false;
    }
  }

  /** Whether Iris is currently rendering its shadow pass. */
  public static boolean shadowPass() {
    lookUp();
    if (shadowPass == null) {
      return false;
    }
    try {
      return (Boolean) shadowPass.invoke(iris);
    } catch (ReflectiveOperationException | RuntimeException broken) {
      shadowPass = null;
      return false;
    }
  }

  public static Matrix4f levelPose() {
    // Returns a copy, so callers cannot change the stored pose.
    return new Matrix4f(LEVEL_POSE);
  }

  /** Whether submitted geometry should wait for the late world pass. */
  public static boolean deferWorldFx() {
    return shaderPackActive();
  }

  /**
   * A copy-on-write list lets handlers register while a replay is iterating; the running loop
   * keeps the list it started with.
   */
  private static final List<Consumer<RenderLevelStageEvent>> REPLAY =
      new CopyOnWriteArrayList<>();
  private static boolean replaying;

  /**
   * Registers a stage handler to be called again in the late pass, for the
   * particle and weather stages.
   */
  public static void replayInLatePass(Consumer<RenderLevelStageEvent> handler) {
    REPLAY.add(handler);
  }

  /**
   * Whether a replayed handler should skip its ordinary stage because it will
   * run in the late pass instead.
   */
  public static boolean skipStage() {
    // During ordinary stages under a shader pack this is true, and while replaying it is false, so
    // each handler draws exactly once.
    return !replaying && deferWorldFx();
  }

  /**
   * Queues {@code draw} to run in the late pass with the current model-view pose.
   */
  public static void defer(
      PoseStack pose, BiConsumer<PoseStack, MultiBufferSource> draw) {
    // Shadow-pass geometry is not drawn in the late pass.
    if (shadowPass()) {
      return;
    }
    // The pose is combined now, because the caller's stack and the model-view matrix change after
    // this returns.
    Matrix4f model = new Matrix4f(RenderSystem.getModelViewMatrix());
    model.mul(pose.m_85850_().m_252922_());
    QUEUE.add(new Deferred(model, draw));
  }

  private static void lookUp() {
    if (looked) {
      return;
    }
    looked = true;
    try {
      Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
      iris = api.getMethod("getInstance").invoke(null);
      packInUse = api.getMethod("isShaderPackInUse");
      shadowPass = api.getMethod("isRenderingShadowPass");
    } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
      // No usable Iris API: behave as the vanilla renderer.
      iris = null;
      packInUse = null;
      shadowPass = null;
    }
  }

  /**
   * Highest priority stores the pose before other handlers of the same stage call levelPose().
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onStage(RenderLevelStageEvent event) {
    // Each earlier stage overwrites the pose, so the last stage before AFTER_LEVEL decides it.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
      LEVEL_POSE.set(event.getPoseStack().m_85850_().m_252922_());
      havePose = true;
      return;
    }
    // Without a recorded pose or without a shader pack, queued draws are discarded, not drawn.
    if (!havePose || !shaderPackActive()) {
      QUEUE.clear();
      havePose = false;
      return;
    }
    // Consumed before the late pass, so an exception there cannot carry the pose into the next
    // frame.
    havePose = false;
    try {
      latePass(event);
    } finally {
      // Clear whatever was drawn, and whatever was not: it must not reach
      // another frame.
      QUEUE.clear();
    }
  }

  private static void latePass(RenderLevelStageEvent event) {
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ == null) {
      return;
    }
    minecraft.m_91385_().m_83947_(true);
    Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
    VertexSorting sorting = RenderSystem.getVertexSorting();
    RenderSystem.setProjectionMatrix(
        new Matrix4f(event.getProjectionMatrix()), VertexSorting.f_276450_);
    PoseStack model = RenderSystem.getModelViewStack();
    // The model-view stack is pushed and reset so late draws use only their own poses; it is
    // popped in finally.
    model.m_85836_();
    model.m_166856_();
    RenderSystem.applyModelViewMatrix();
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    try {
      PoseStack world = new PoseStack();
      world.m_85850_().m_252922_().set(LEVEL_POSE);
      // Let listeners draw into the late pass.
      MinecraftForge.EVENT_BUS.post(
          new LateWorld(
              world,
              event.getCamera(),
              event.getPartialTick(),
              event.getRenderTick()));
      // Call the registered stage handlers again for the particle and weather
      // stages.
      if (!REPLAY.isEmpty()) {
        replaying = true;
        try {
          // Particles are replayed before weather, matching the order of the ordinary stages.
          for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {
            RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER
          }) {
            for (Consumer<RenderLevelStageEvent> handler : REPLAY) {
              PoseStack pose = new PoseStack();
              pose.m_85850_().m_252922_().set(LEVEL_POSE);
              handler.accept(
                  new RenderLevelStageEvent(
                      stage,
                      event.getLevelRenderer(),
                      pose,
                      event.getProjectionMatrix(),
                      event.getRenderTick(),
                      event.getPartialTick(),
                      event.getCamera(),
                      event.getFrustum()));
            }
          }
        } finally {
          replaying = false;
        }
        // Geometry from the replayed handlers is flushed before any deferred draw uses the same
        // buffers.
        FxBuffers.get().m_109911_();
      }
      // Deferred draws share one batch.
      if (!QUEUE.isEmpty()) {
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        for (Deferred item : QUEUE) {
          PoseStack stack = new PoseStack();
          stack.m_85850_().m_252922_().set(item.pose);
          item.draw.accept(stack, buffers);
        }
        buffers.m_109911_();
      }
    } finally {
      model.m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.setProjectionMatrix(proj, sorting);
      // Restore the render state the late draws may have changed.
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.enableDepthTest();
      RenderSystem.depthMask(true);
      RenderSystem.enableCull();
    }
  }

  /** Posted on the Forge bus during the late pass, with the level pose. */
  public static final class LateWorld extends Event {
    private final PoseStack levelPose;
    private final Camera camera;
    private final float partialTick;
    private final int renderTick;

    LateWorld(
        PoseStack levelPose, Camera camera, float partialTick, int renderTick) {
      this.levelPose = levelPose;
      this.camera = camera;
      this.partialTick = partialTick;
      this.renderTick = renderTick;
    }

    public int renderTick() {
      return renderTick;
    }

    public PoseStack levelPose() {
      return levelPose;
    }

    public Camera camera() {
      return camera;
    }

    public float partialTick() {
      return partialTick;
    }
  }

  /**
   * Calls {@code draw} with the pose scaled up uniformly about the camera and
   * depth clamping enabled, restoring fog and render state afterwards.
   */
  public static void lateSky(PoseStack levelPose, Consumer<PoseStack> draw) {
    // At least 4, growing with the render distance.
    float inflate = (float) Math.max(4.0, Minecraft.m_91087_().f_91063_.m_172790_() * 1.5 / 16.0);
    PoseStack grown = new PoseStack();
    grown.m_85850_().m_252922_().set(levelPose.m_85850_().m_252922_());
    // Both matrices of the top entry are copied before scaling, so the caller's stack is left
    // unchanged.
    grown.m_85850_().m_252943_().set(levelPose.m_85850_().m_252943_());
    grown.m_85841_(inflate, inflate, inflate);
    float start = RenderSystem.getShaderFogStart();
    float end = RenderSystem.getShaderFogEnd();
    // Copied so the restore uses the fog colour from before the draw.
    float[] tint = RenderSystem.getShaderFogColor().clone();
    FogShape shape = RenderSystem.getShaderFogShape();
    RenderSystem.enableDepthTest();
    // With depth clamping, geometry beyond the far plane lands exactly on the far depth, and
    // LEQUAL lets it pass against a cleared depth buffer.
    RenderSystem.depthFunc(GL11.GL_LEQUAL);
    try {
      withDepthClamp(() -> draw.accept(grown));
    } finally {
      RenderSystem.setShaderFogStart(start);
      RenderSystem.setShaderFogEnd(end);
      RenderSystem.setShaderFogColor(tint[0], tint[1], tint[2], tint[3]);
      RenderSystem.setShaderFogShape(shape);
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
      RenderSystem.enableCull();
      RenderSystem.depthMask(true);
    }
  }

  /**
   * Enables depth clamping, which turns off near- and far-plane clipping,
   * around {@code draw}.
   */
  public static void withDepthClamp(Runnable draw) {
    GL11.glEnable(GL32.GL_DEPTH_CLAMP);
    try {
      draw.run();
    } finally {
      GL11.glDisable(GL32.GL_DEPTH_CLAMP);
    }
  }
}
