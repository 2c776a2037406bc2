/*
 * Supplies the glaive blade material. Three render types share one quad vertex format, and each
 * draws with one of two shaders that a mod-bus handler loads when shaders are registered. A
 * private batched buffer source keeps one builder per type. Quads written through quad into
 * buffer(type) are drawn when flush(type) ends that type's batch. The family value is static state
 * read by every later vertex, so it must be set before a blade's quads are written. If the shaders
 * are switched off or fail to load, available() reports false.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Shaders, render types and buffers for the glaive blade material. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GlaiveBladeMaterial extends RenderType {
    /**
     * Any value other than "0", including an unset variable, keeps the material on.
     */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_GLAIVE_MATERIAL"));
    private static final VertexFormat FORMAT = DefaultVertexFormat.f_85820_; // pos, color, UV0, UV2
    private static final int PACKED_MAX = (1 << 15) - 1; // upper bound of the packed UV2 components
    private static ShaderInstance body;
    private static ShaderInstance edge;
    /**
     * Edge types skip sorting on upload; only the body type sorts its quads.
     */
    static final RenderType BODY = material("glaive_blade_body", false, false);
    static final RenderType WORLD_EDGE = material("glaive_blade_world_edge", true, true);
    // Edge pass without bloom.
    static final RenderType HAND_EDGE = material("glaive_blade_hand_edge", true, false);
    /**
     * Each render type has its own builder, so body and edge quads can be collected together and
     * ended separately; the 256-byte builder backs any other type.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            BODY, new BufferBuilder(1 << 16),
            WORLD_EDGE, new BufferBuilder(1 << 15),
            HAND_EDGE, new BufferBuilder(1 << 14)
    ), new BufferBuilder(256));
    /**
     * Set by family and written into the red channel of every vertex until it is changed.
     */
    private static float familyCode;

    private GlaiveBladeMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                                boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * The shader shard reads the static fields when the type is drawn, not when it is built, so
     * types created at class load still use shaders registered later.
     */
    private static RenderType material(String name, boolean edge, boolean bloom) {
        return m_173215_(name, FORMAT, VertexFormat.Mode.QUADS, 1 << 16, false, !edge, CompositeState.m_110628_()
                .m_173292_(new ShaderStateShard(() -> edge ? GlaiveBladeMaterial.edge : body))
                .m_110685_(edge ? RenderStateShard.f_110136_ : RenderStateShard.f_110139_)
                .m_110661_(RenderStateShard.f_110110_)
                .m_110663_(RenderStateShard.f_110113_)
                .m_110687_(RenderStateShard.f_110115_)
                .m_110675_(bloom ? Bloom.output() : RenderStateShard.f_110123_)
                .m_110691_(false));
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cleared first so that a reload which is disabled or fails leaves available() false
        // instead of keeping the old shaders.
        body = null;
        edge = null;
        if (!ENABLED) return;
        // Each shader field is set only when the event hands the shader back through its callback.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("fantasyweapons", "glaive_blade_alpha"), FORMAT), shader -> body = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("fantasyweapons", "glaive_blade_light"), FORMAT), shader -> edge = shader);
        } catch (RuntimeException | IOException unavailable) {
            LogUtils.getLogger().warn("Glaive blade material unavailable; using vertex colours", unavailable);
        }
    }

    static boolean available() { return ENABLED && body != null && edge != null; }

    static VertexConsumer buffer(RenderType renderType) { return BUFFERS.m_6299_(renderType); }

    static void flush(RenderType renderType) { BUFFERS.m_109912_(renderType); }

    /**
     * Clamps to 0..3 and divides by 3: appearance 5 becomes 3, giving 1.0, and 1 gives about
     * 0.333.
     */
    static void family(int appearance) {
        familyCode = Mth.m_14045_(appearance, 0, 3) / 3f;
    }

    /**
     * The bottom pair of vertices takes u0 and the 0 values, and the top pair takes u1 and the 1
     * values; front corners use v0 and back corners use v1.
     */
    static void quad(VertexConsumer out, Matrix4f pose, Vector3f bottomF, Vector3f bottomB, Vector3f topB, Vector3f topF,
                     float u0, float u1, float v0, float v1, float l0, float l1, float o0, float o1, float a0, float a1) {
        vertex(out, pose, bottomF, u0, v0, l0, o0, a0);
        vertex(out, pose, bottomB, u0, v1, l0, o0, a0);
        vertex(out, pose, topB, u1, v1, l1, o1, a1);
        vertex(out, pose, topF, u1, v0, l1, o1, a1);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, Vector3f p, float u, float v,
                               float l, float o, float a) {
        // Light l is clamped and then scaled, so 0.5 packs to 16384. Offset o is divided by 36
        // first, so 18 also packs to 16384, anything from 36 up packs to 32767, and negative
        // values pack to 0.
        out.m_252986_(pose, p.x, p.y, p.z).m_85950_(familyCode, 1f, 1f, Mth.m_14036_(a, 0, 1))
                .m_7421_(u, v)
                .m_7120_(
                        Math.round(Mth.m_14036_(l, 0, 1) * PACKED_MAX),
                        Math.round(Mth.m_14036_(o / 36f, 0, 1) * PACKED_MAX)
                ).m_5752_();
    }
}
