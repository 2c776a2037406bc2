// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** A render type: name, vertex format, mode and its state shards. Drawing a batch does nothing (no GL). */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final Optional<RenderType> asOptional;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.asOptional = Optional.of(this);
    }

    public static RenderType.CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                                          boolean affectsCrumbling, boolean sortOnUpload, RenderType.CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType.CompositeRenderType m_173209_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                                          RenderType.CompositeState state) {
        return m_173215_(name, format, mode, bufferSize, false, false, state);
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Every plain type here gets buffer size 256, no crumbling, no sorting, no outline and
        // only the default shards, cached by name; the game gives each type its own buffer size
        // and its own shader, transparency and other shards.
        return NAMED.computeIfAbsent(name, key -> m_173209_(key, format, mode, 256, CompositeState.m_110628_().m_110691_(false)));
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        // Every textured type here is quads with crumbling on and only its texture shard set,
        // cached per name and texture; the game gives each entity type its own shader,
        // transparency, lightmap and other shards.
        return NAMED.computeIfAbsent(name + "[" + texture + "]", key -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false)).m_110691_(true)));
    }

    public static RenderType m_110451_() {
        return named("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110457_() {
        return named("cutout_mipped", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110463_() {
        return named("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110466_() {
        return named("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110502_() {
        return named("lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_269166_() {
        return named("debug_quads", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_269508_() {
        return named("text_background", DefaultVertexFormat.f_85816_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_269058_() {
        return named("text_background_see_through", DefaultVertexFormat.f_85816_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_173239_() {
        return named("end_gateway", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_no_outline", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType m_110485_(ResourceLocation texture) {
        return textured("entity_shadow", texture);
    }

    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        // The u and v offsets are ignored and the type is cached by texture alone, so every offset
        // gives the same instance; the game builds an offset texturing shard from them for each
        // call.
        return textured("energy_swirl", texture);
    }

    /**
     * The shards' setup and clear are never run from here, unlike the game, which wraps the upload
     * and draw of the ended buffer in them.
     */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (builder.m_85732_()) {
            if (sortOnUpload) {
                builder.m_277127_(sorting);
            }
            builder.m_231175_().m_231200_();
        }
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public int m_110507_() {
        return bufferSize;
    }

    public boolean m_110405_() {
        return affectsCrumbling;
    }

    public Optional<RenderType> m_110406_() {
        return asOptional;
    }

    public boolean m_110403_() {
        // Always false here, so each m_6299_ call on a BufferSource ends the open shared batch and
        // begins a fresh one, even for the same type: asking twice for solid finishes the first
        // batch before the second starts. In the game this depends on the vertex mode.
        return false;
    }

    public static final class CompositeRenderType extends RenderType {
        private final RenderType.CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, RenderType.CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.f_110576_.forEach(RenderStateShard::m_110185_),
                    () -> state.f_110576_.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        public RenderType.CompositeState m_173265_() {
            return state;
        }

        @Override
        public String toString() {
            return "RenderType[" + f_110133_ + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final RenderStateShard.EmptyTextureStateShard textureState;
        final ImmutableList<RenderStateShard> f_110576_;
        final boolean outline;

        CompositeState(RenderStateShard.EmptyTextureStateShard texture, ImmutableList<RenderStateShard> states, boolean outline) {
            this.textureState = texture;
            this.f_110576_ = states;
            this.outline = outline;
        }

        public static RenderType.CompositeState.CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + f_110576_ + ", outline=" + outline + "]";
        }

        public static class CompositeStateBuilder {
            private RenderStateShard.EmptyTextureStateShard textureState = f_110147_;
            private RenderStateShard.ShaderStateShard shaderState = f_173096_;
            private RenderStateShard.TransparencyStateShard transparencyState = f_110134_;
            private RenderStateShard.DepthTestStateShard depthTestState = f_110113_;
            private RenderStateShard.CullStateShard cullState = f_110158_;
            private RenderStateShard.LightmapStateShard lightmapState = f_110153_;
            private RenderStateShard.OverlayStateShard overlayState = f_110155_;
            private RenderStateShard.LayeringStateShard layeringState = f_110117_;
            private RenderStateShard.OutputStateShard outputState = f_110123_;
            private RenderStateShard.TexturingStateShard texturingState = f_110148_;
            private RenderStateShard.WriteMaskStateShard writeMaskState = f_110114_;
            private RenderStateShard.LineStateShard lineState = f_110130_;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard state) {
                this.depthTestState = state;
                return this;
            }

            public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder m_110671_(RenderStateShard.LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder m_110677_(RenderStateShard.OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder m_110669_(RenderStateShard.LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder m_110675_(RenderStateShard.OutputStateShard state) {
                this.outputState = state;
                return this;
            }

            public CompositeStateBuilder m_110683_(RenderStateShard.TexturingStateShard state) {
                this.texturingState = state;
                return this;
            }

            public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder m_110673_(RenderStateShard.LineStateShard state) {
                this.lineState = state;
                return this;
            }

            public RenderType.CompositeState m_110691_(boolean outline) {
                return new CompositeState(textureState, ImmutableList.of(textureState, shaderState, transparencyState,
                        depthTestState, cullState, lightmapState, overlayState, layeringState, outputState, texturingState,
                        writeMaskState, lineState), outline);
            }
        }
    }
}
