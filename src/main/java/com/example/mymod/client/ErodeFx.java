/*
 * Defines one RenderType, GLOW, whose shader shard reads a static field that is filled when
 * Forge's shader registration event loads the erode program. Callers check ready, set the noise
 * clock with time, and emit vertices through vertex. Each vertex packs its position, its colour
 * with life as alpha, and the seed and edge values in the texture coordinate slot. Extending
 * RenderType gives access to its protected factory and shard constants; the private constructor is
 * never called.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;

/**
 * The eroding glow of trails (the King's and the lance's): an additive pass through the custom
 * {@code erode} shader, which eats the ribbon away with noise as its life runs out. Each vertex
 * carries its colour, its life (0..1, as alpha), a noise seed (u) and its place across the ribbon
 * (v: 0 at the core, 1 at the edge). Callers draw the plain ribbon instead while the shader is not
 * loaded.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ErodeFx extends RenderType {
    /**
     * Null until the register callback runs; the shard reads it through a supplier, so GLOW can be
     * built before the shader loads.
     */
    private static ShaderInstance shader;

    /**
     * Quads, a 1 << 16 = 65536 byte buffer, no crumbling, sorted on upload. The shader supplier is
     * read at draw time rather than here, so an instance loaded or replaced later is picked up.
     */
    public static final RenderType GLOW = m_173215_(
            "fantasyweapons_erode_glow", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
            1 << 16, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    private ErodeFx(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                    boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback stores whichever instance was loaded, so each time the event fires again
        // the field is replaced.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("fantasyweapons", "erode"),
                DefaultVertexFormat.f_85818_), loaded -> shader = loaded);
    }

    /** Whether the erode shader is loaded, so GLOW can be drawn. */
    public static boolean ready() {
        return shader != null;
    }

    /** Sets the noise clock from game time; wraps like the meteor fire so the float stays small. */
    public static void time(double now) {
        if (shader != null) {
            // Does nothing until the shader loads. Game ticks become seconds and wrap at 4096, so
            // the float keeps its precision: 100000 ticks is 5000 s, which wraps to 904.
            shader.m_173356_("ErodeTime").m_5985_((float) ((now / 20.0) % 4096.0));
        }
    }

    /**
     * Writes one vertex in the layout GLOW uses: position, colour with life as alpha, then seed as
     * u and edge as v.
     */
    public static void vertex(VertexConsumer consumer, Matrix4f pose, double x, double y, double z,
                              float r, float g, float b, float life, float seed, float edge) {
        // Life is kept to 0..1 before it becomes alpha; seed and edge are passed through
        // unchanged.
        consumer.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(r, g, b, Math.max(0.0F, Math.min(1.0F, life)))
                .m_7421_(seed, edge)
                .m_5752_();
    }
}
