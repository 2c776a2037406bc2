package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for the Usurper's effects, sky and body. Textured types are cached per texture.
 */
public final class UsurperRenderTypes extends RenderType {
    /**
     * Extends RenderType only to reach its protected factory and state shards; no instance is ever
     * created.
     */
    private UsurperRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                               boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumbling, sort, setup, clear);
    }

    /**
     * One render type per texture, created on first use and kept for the life of the class.
     */
    private static final Map<ResourceLocation, RenderType> LIGHT = new HashMap<>();

    /** Textured entity quads drawn into the bloom target without writing depth, one type per texture. */
    static RenderType light(ResourceLocation texture) {
        // Every texture's type shares this name; the texture shard is what tells them apart.
        return LIGHT.computeIfAbsent(texture, key -> m_173215_("fantasyweapons_usurper_light",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(RenderStateShard.f_173073_)
                        .m_173290_(new TextureStateShard(key, false, false))
                        .m_110685_(RenderStateShard.f_110135_)
                        .m_110687_(RenderStateShard.f_110115_)
                        .m_110675_(Bloom.output())
                        .m_110691_(false)));
    }

    private static final Map<String, RenderType> PIXEL = new HashMap<>();

    /**
     * Textured, coloured quads, sorted, without culling and without writing depth. When {@code lit} is true they
     * use the lit blend and go to the bloom target; otherwise they use translucent blending.
     */
    public static RenderType pixel(ResourceLocation texture, boolean lit) {
        // The key adds "+" or "=" so the lit and unlit types for one texture are cached apart and
        // never share a target or blend.
        return PIXEL.computeIfAbsent(texture + (lit ? "+" : "="), key -> m_173215_(
                "fantasyweapons_usurper_pixel" + (lit ? "_light" : ""),
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 8192, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(RenderStateShard.f_173101_)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(lit ? RenderStateShard.f_110136_ : RenderStateShard.f_110139_)
                        .m_110675_(lit ? Bloom.output() : RenderStateShard.f_110123_)
                        .m_110661_(RenderStateShard.f_110110_)
                        .m_110663_(RenderStateShard.f_110113_)
                        .m_110687_(RenderStateShard.f_110115_)
                        .m_110691_(false)));
    }

    /** Untextured glow quads, sorted, drawn into the bloom target without writing depth. */
    public static final RenderType GLOW = m_173215_("fantasyweapons_usurper_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 32768, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110136_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110675_(Bloom.output())
                    .m_110691_(false));

    /** Untextured sky quads with the same blend as {@link #GLOW}, drawn with no depth test. */
    public static final RenderType SKY = m_173215_("fantasyweapons_usurper_sky",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110136_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110111_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110691_(false));

    /** Untextured translucent quads drawn with no depth test. */
    public static final RenderType SHADE = m_173215_("fantasyweapons_usurper_shade",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110111_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110691_(false));

    /** Untextured translucent quads, depth-tested and sorted, without writing depth. */
    public static final RenderType NIGHT = m_173215_("fantasyweapons_usurper_night",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 16384, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110691_(false));

    /** Untextured translucent body quads, depth-tested, writing both colour and depth. */
    public static final RenderType BODY = m_173215_("fantasyweapons_usurper_body",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110687_(RenderStateShard.f_110114_)
                    .m_110691_(false));

}
