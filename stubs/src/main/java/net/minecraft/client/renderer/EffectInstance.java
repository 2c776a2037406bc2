// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.EffectInstance (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/** A post-effect program by name: uniforms and samplers are kept by name; nothing is compiled. */
public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final Map<String, IntSupplier> samplerMap = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108960_(String uniformName) {
        // An unknown name gets a new uniform here; the game's returns null for a uniform the
        // program doesn't declare.
        return uniformMap.computeIfAbsent(uniformName, Uniform::new);
    }

    public void m_108954_(String samplerName, IntSupplier texture) {
        samplerMap.put(samplerName, texture);
    }

    public String m_108962_() {
        return name;
    }

    public void m_108966_() {
    }

    public void m_108965_() {
    }

    @Override
    public void close() {
    }
}
