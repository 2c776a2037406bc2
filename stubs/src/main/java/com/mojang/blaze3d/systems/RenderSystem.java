// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/** No GL context: state that can be read back is kept, everything that would touch the GPU does nothing. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] shaderTextures = new int[12];
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;
    private static VertexSorting savedVertexSorting = VertexSorting.f_276633_;
    private static ShaderInstance shader;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;

    /**
     * Checks nothing, unlike the game, which throws when called off the render thread. Here any
     * thread may call it.
     */
    public static void assertOnRenderThread() {
    }

    public static void assertOnRenderThreadOrInit() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * The location is ignored and the unit's stored id is left as it was, so getShaderTexture
     * won't reflect it. The game stores the bound texture's id in that unit.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < shaderTextures.length) {
            shaderTextures[unit] = texture;
        }
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.m_85850_().m_252922_());
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        shaderFogColor[0] = red;
        shaderFogColor[1] = green;
        shaderFogColor[2] = blue;
        shaderFogColor[3] = alpha;
    }

    public static void setShaderFogColor(float red, float green, float blue) {
        setShaderFogColor(red, green, blue, 1.0F);
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void runAsFancy(Runnable task) {
        task.run();
    }

    /**
     * The blend, depth, cull, mask and scissor calls below keep no state, so none of them can be
     * read back, unlike in the game, where they change GL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFunc(int source, int dest) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void blendFuncSeparate(int sourceRgb, int destRgb, int sourceAlpha, int destAlpha) {
    }

    public static void blendEquation(int mode) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void depthFunc(int function) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    /**
     * Frees nothing, unlike the game, which deletes the GL texture, so ids taken from
     * GlStateManager are never handed back.
     */
    public static void deleteTexture(int texture) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void clearDepth(double depth) {
    }
}
