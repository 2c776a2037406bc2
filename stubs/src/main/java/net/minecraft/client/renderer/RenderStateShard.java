// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderStateShard (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named render state with its setup and clear actions; the vanilla shards do nothing here (no GL). */
public abstract class RenderStateShard {
    private static final Runnable NOTHING = () -> {
    };

    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110137_ = new TransparencyStateShard("glint_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110138_ = new TransparencyStateShard("crumbling_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", NOTHING, NOTHING);
    protected static final ShaderStateShard f_173096_ = new ShaderStateShard();
    /**
     * All these shader shards share one supplier here, so every composite type gets the same
     * shader; in the game each shard names its own shader.
     */
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173101_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173113_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173091_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173073_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_285573_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final TextureStateShard f_110145_ = new TextureStateShard(new ResourceLocation("textures/atlas/blocks.png"), false, true);
    protected static final EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard f_110112_ = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", NOTHING, NOTHING);
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", NOTHING, NOTHING);
    protected static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", NOTHING, NOTHING);
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", NOTHING, NOTHING);
    protected static final OutputStateShard f_110125_ = new OutputStateShard("translucent_target", NOTHING, NOTHING);
    protected static final OutputStateShard f_110129_ = new OutputStateShard("item_entity_target", NOTHING, NOTHING);
    protected static final TexturingStateShard f_110148_ = new TexturingStateShard("default_texturing", NOTHING, NOTHING);
    protected static final LineStateShard f_110130_ = new LineStateShard(OptionalDouble.empty());

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    protected static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.empty();
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + shader + "]";
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", NOTHING, NOTHING);
        }

        protected Optional<ResourceLocation> m_142706_() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(NOTHING, NOTHING);
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> m_142706_() {
            return texture;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) {
            super("lightmap", NOTHING, NOTHING, enabled);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) {
            super("overlay", NOTHING, NOTHING, enabled);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) {
            super("cull", NOTHING, NOTHING, enabled);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * Name and function are both dropped, so toString gives only depth_test and no depth test
         * is set; the game keeps the function name for toString and sets the function during
         * setup.
         */
        public DepthTestStateShard(String name, int function) {
            super("depth_test", NOTHING, NOTHING);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Both flags are ignored here: no colour or depth write is masked and toString leaves them
         * out, unlike the game.
         */
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", NOTHING, NOTHING);
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        /**
         * The width is ignored, so no line width is set and toString leaves it out, unlike the
         * game.
         */
        public LineStateShard(OptionalDouble width) {
            super("line_width", NOTHING, NOTHING);
        }
    }
}
