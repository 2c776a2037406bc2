/*
 * Supplies ALPHA, a quad render type drawn with the soft_fx shader, along with the checks and
 * uniform setup it needs before drawing. register loads the shader and resets SceneDepth each time
 * shaders register. prepare(distance) then pushes the depth texture, its size, the inverse
 * projection and the distance into the shader. Each step needs the FW_SOFT_FX switch on, a loaded
 * shader and valid SceneDepth data.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SoftFx extends RenderType {
  /**
   * Read once at class load; only the exact value "0" disables the effect, and an unset variable
   * leaves it on.
   */
  private static final boolean ENABLED = !"0".equals(System.getenv("FW_SOFT_FX"));
  public static final float DEFAULT_DISTANCE = 0.6F;

  /**
   * Null until the registration callback delivers an instance, and null again as soon as each
   * register call begins.
   */
  private static ShaderInstance shader;

  private SoftFx(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
      boolean sortOnUpload, Runnable setup, Runnable clear) {
    super(name, format, mode, bufferSize, crumbling, sortOnUpload, setup, clear);
  }

  /**
   * The shader shard wraps a supplier, so the instance is looked up when drawing, not when this
   * field is built while shader is still null.
   */
  public static final RenderType ALPHA = m_173215_(
      "fantasyweapons_soft_fx",
      DefaultVertexFormat.f_85815_,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.m_110628_()
          .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
          .m_110685_(f_110139_)
          .m_110661_(f_110110_)
          .m_110663_(f_110113_)
          .m_110687_(f_110115_)
          .m_110691_(false));

  public static boolean ready() {
    return ENABLED && shader != null && SceneDepth.valid();
  }

  public static boolean prepare(float distance) {
    // Rejects NaN, infinite, zero and negative distances; because of short-circuiting,
    // SceneDepth.prepare() runs only when the switch is on and the shader is loaded.
    if (!ENABLED || shader == null || !Float.isFinite(distance) || distance <= 0.0F || !SceneDepth.prepare()) {
      return false;
    }
    // These names must match what the soft_fx shader declares.
    shader.m_173350_("SceneDepth", SceneDepth.texture());
    shader.m_173356_("SceneSize").m_7971_(SceneDepth.width(), SceneDepth.height());
    shader.m_173356_("InverseProjection").m_5679_(SceneDepth.inverseProjection());
    shader.m_173356_("SoftDistance").m_5985_(distance);
    // Rechecks every condition, including SceneDepth.valid() after the prepare call above.
    return ready();
  }

  @SubscribeEvent
  public static void register(RegisterShadersEvent event) {
    // Cleared first so that a failed load leaves ready() and prepare() returning false instead of
    // using the previous instance.
    shader = null;
    SceneDepth.reset();
    try {
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
              new ResourceLocation("fantasyweapons", "soft_fx"),
              DefaultVertexFormat.f_85815_),
          instance -> shader = instance);
    } catch (IOException | RuntimeException failure) {
      LogUtils.getLogger().warn("SoftFx shader unavailable; using ordinary alpha effects", failure);
    }
  }
}
