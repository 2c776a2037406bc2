// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Holds the main camera and the render distance; no shaders are compiled, so the shader getters give none. */
public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private boolean renderHand = true;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public float m_109152_() {
        return minecraft.f_91066_.m_193772_() * 16.0F;
    }

    public float m_172790_() {
        return m_109152_() * 4.0F;
    }

    public void m_172736_(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public static ShaderInstance m_172820_() {
        return positionTexShader;
    }

    public static ShaderInstance m_172817_() {
        return positionTexColorShader;
    }

    @Override
    public void close() {
    }
}
