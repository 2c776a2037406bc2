package com.example.mymod.mixin.client;

import com.example.mymod.Divine.colossus.client.ColossusCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the camera to the colossus's eye and adjusts the third-person distance while it is
 * being driven.
 */
@Mixin(Camera.class)
abstract class ColossusCameraMixin {

    @Shadow
    protected abstract void m_90568_(double dist, double right, double up);

    @Shadow
    protected abstract void m_90581_(Vec3 pos);

    @Shadow
    protected abstract double m_90566_(double desired);

    /** Replaces the third-person zoom distance with the one {@link ColossusCamera} asks for. */
    @ModifyArg(method = "setup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"))
    private double colossus$drivingDistance(double desired) {
        // Changes only the desired distance handed to getMaxZoom; vanilla still applies getMaxZoom
        // to the result.
        return ColossusCamera.distance(desired, Minecraft.m_91087_().m_91296_());
    }

    /** Places the camera at the eye and, in third person, moves it back and up. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void colossus$anchor(BlockGetter level, Entity entity, boolean detached,
                                 boolean mirrored, float partialTick, CallbackInfo ci) {
        // No colossus view this frame: leave the camera alone.
        Vec3 eye = ColossusCamera.eye(entity, partialTick);
        if (eye == null) {
            return;
        }
        // The eye must be set first, because the detached move below starts from it.
        this.m_90581_(eye);
        if (detached) {
            // 4.0 is the desired distance handed to ColossusCamera.distance. The result goes
            // through m_90566_ and is negated before being used as the first offset.
            this.m_90568_(-this.m_90566_(ColossusCamera.distance(4.0, partialTick)),
                    ColossusCamera.above(partialTick), 0.0);
        }
    }
}
