/*
 * Turns a stage pose into a matrix relative to the current model-view: inverse(camera) times
 * stage, so camera times the result gives the stage pose back.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public final class LevelStageMatrix {
    private LevelStageMatrix() { }

    public static Matrix4f forStage(PoseStack stageMatrices) {
        return cameraRelative(RenderSystem.getModelViewMatrix(), stageMatrices.m_85850_().m_252922_());
    }

    public static Matrix4f cameraRelative(Matrix4f camera, Matrix4f stage) {
        // Copying first leaves the camera matrix unchanged.
        return new Matrix4f(camera).invert().mul(stage);
    }
}
