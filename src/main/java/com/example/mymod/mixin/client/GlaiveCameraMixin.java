package com.example.mymod.mixin.client;

import com.example.mymod.glaive.client.GlaiveCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts the third-person camera for the glaive: the zoom distance passed to
 * {@code getMaxZoom}, and a shoulder offset supplied by {@link GlaiveCamera}.
 */
@Mixin(Camera.class)
abstract class GlaiveCameraMixin {

    @Shadow
    protected abstract void m_90568_(double dist, double right, double up);

    /** Shifts the third-person camera by the offset {@link GlaiveCamera} returns, if any. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void glaive$shoulder(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                 float partialTick, CallbackInfo ci) {
        if (!detached) {
            // Only in third person.
            return;
        }
        // Null means no offset. Otherwise the array needs at least two entries, used as the second
        // and third arguments with a zero first one.
        double[] bite = GlaiveCamera.shoulder((Camera) (Object) this, partialTick);
        if (bite != null) {
            this.m_90568_(0.0, bite[0], bite[1]);
        }
    }

    @ModifyArg(method = "setup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"))
    private double glaive$chainDistance(double desired) {
        // Only the desired distance handed to getMaxZoom changes; ColossusCameraMixin has a
        // ModifyArg on the same call.
        return GlaiveCamera.distance(desired, Minecraft.m_91087_().m_91296_());
    }
}
