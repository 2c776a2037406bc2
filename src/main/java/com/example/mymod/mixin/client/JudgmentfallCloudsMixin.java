/*
 * Skips cloud rendering by cancelling renderClouds at its head whenever
 * GrandJudgmentSkyRenderer.hidesClouds() is true. The flag is read on every call, so clouds are
 * drawn again on the first frame after it clears.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.trident.GrandJudgmentSkyRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class JudgmentfallCloudsMixin {
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$judgmentfallClouds(PoseStack stack, Matrix4f matrix4f, float partialTick, double camX, double camY, double camZ, CallbackInfo info) {
        if (GrandJudgmentSkyRenderer.hidesClouds()) {
            info.cancel();
        }
    }
}
