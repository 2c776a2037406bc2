// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.PostPass (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.function.IntSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Matrix4f;

/** One post-processing pass from one target to another; processing sets the Time uniform and draws nothing. */
public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    public final RenderTarget f_110048_;
    public final RenderTarget f_110049_;
    private Matrix4f shaderOrthoMatrix = new Matrix4f();

    /**
     * The resource manager is not used here, unlike the game, which loads the effect from it.
     */
    public PostPass(ResourceManager resourceManager, String name, RenderTarget inTarget, RenderTarget outTarget) throws IOException {
        this.effect = new EffectInstance(name);
        this.f_110048_ = inTarget;
        this.f_110049_ = outTarget;
    }

    /**
     * Width and height are dropped here; the game keeps them for the auxiliary size uniforms.
     */
    public void m_110069_(String name, IntSupplier textureId, int width, int height) {
        effect.m_108954_(name, textureId);
    }

    public void m_253214_(Matrix4f matrix) {
        this.shaderOrthoMatrix = matrix;
    }

    public void m_110065_(float partialTick) {
        effect.m_108954_("DiffuseSampler", f_110048_::m_83975_);
        effect.m_108960_("ProjMat").m_5679_(shaderOrthoMatrix);
        effect.m_108960_("InSize").m_7971_(f_110048_.f_83915_, f_110048_.f_83916_);
        effect.m_108960_("OutSize").m_7971_(f_110049_.f_83915_, f_110049_.f_83916_);
        effect.m_108960_("Time").m_5985_(partialTick);
    }

    public EffectInstance m_110074_() {
        return effect;
    }

    @Override
    public void close() {
        effect.close();
    }
}
