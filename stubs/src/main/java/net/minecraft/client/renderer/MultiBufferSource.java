// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Hands out a vertex builder per render type: a fixed builder where one is given, else the shared
 * one, and ends the open shared batch whenever a different or non-consolidating type is asked for.
 */
public interface MultiBufferSource {
    static MultiBufferSource.BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(Map.of(), builder);
    }

    static MultiBufferSource.BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new MultiBufferSource.BufferSource(builder, fixedBuffers);
    }

    VertexConsumer m_6299_(RenderType renderType);

    /** Batches vertices per render type as the game does; ending a batch finishes the buffer without drawing. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected Optional<RenderType> f_109906_ = Optional.empty();
        protected final Set<BufferBuilder> f_109907_ = new HashSet<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = new HashMap<>(fixedBuffers);
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            Optional<RenderType> wanted = renderType.m_110406_();
            BufferBuilder builder = getBuilderRaw(renderType);
            if (!f_109906_.equals(wanted) || !renderType.m_110403_()) {
                if (f_109906_.isPresent()) {
                    RenderType last = f_109906_.get();
                    if (!f_109905_.containsKey(last)) {
                        m_109912_(last);
                    }
                }
                if (f_109907_.add(builder)) {
                    builder.m_166779_(renderType.m_173186_(), renderType.m_110508_());
                }
                f_109906_ = wanted;
            }
            return builder;
        }

        private BufferBuilder getBuilderRaw(RenderType renderType) {
            return f_109905_.getOrDefault(renderType, f_109904_);
        }

        public void m_173043_() {
            if (f_109906_.isPresent()) {
                RenderType last = f_109906_.get();
                if (!f_109905_.containsKey(last)) {
                    m_109912_(last);
                }
                f_109906_ = Optional.empty();
            }
        }

        public void m_109911_() {
            f_109906_.ifPresent(type -> {
                if (m_6299_(type) == f_109904_) {
                    m_109912_(type);
                }
            });
            for (RenderType type : f_109905_.keySet()) {
                m_109912_(type);
            }
        }

        public void m_109912_(RenderType renderType) {
            BufferBuilder builder = getBuilderRaw(renderType);
            boolean current = f_109906_.equals(renderType.m_110406_());
            if (current || builder != f_109904_) {
                if (f_109907_.remove(builder)) {
                    renderType.m_276775_(builder, RenderSystem.getVertexSorting());
                    if (current) {
                        f_109906_ = Optional.empty();
                    }
                }
            }
        }
    }
}
