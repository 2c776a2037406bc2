// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program by name and format. Nothing is compiled; uniforms are kept by name with what is set on them. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId = GlStateManager._genTexture();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_173312_;
    public final Uniform f_173320_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(provider, location.toString(), format);
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.vertexFormat = format;
        this.f_173308_ = m_173356_("ModelViewMat");
        this.f_173309_ = m_173356_("ProjMat");
        this.f_173312_ = m_173356_("ColorModulator");
        this.f_173320_ = m_173356_("ChunkOffset");
    }

    public Uniform m_173356_(String uniformName) {
        // An unknown name creates and keeps a new uniform here, where the game's shader returns
        // null for a uniform its program does not declare.
        return uniformMap.computeIfAbsent(uniformName, Uniform::new);
    }

    public AbstractUniform m_173348_(String uniformName) {
        return m_173356_(uniformName);
    }

    public void m_173350_(String samplerName, Object texture) {
        samplerMap.put(samplerName, texture);
    }

    /**
     * Empty here; the game binds the program and uploads its samplers and uniforms.
     */
    public void m_173363_() {
    }

    public void m_173362_() {
    }

    public int m_108943_() {
        return programId;
    }

    public String m_173365_() {
        return name;
    }

    public VertexFormat m_173364_() {
        return vertexFormat;
    }

    @Override
    public void close() {
        uniformMap.values().forEach(Uniform::close);
    }
}
