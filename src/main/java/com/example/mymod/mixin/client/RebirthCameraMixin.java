/*
 * At the end of Camera.setup, shifts the camera by an offset from RebirthStance.view and leaves
 * the vanilla position in place when that call returns null. The offset is combined with the
 * stored position f_90552_ and written back through m_90581_, so it applies on top of wherever
 * setup placed the camera this frame.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.RebirthSword.client.RebirthStance;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class RebirthCameraMixin {
    @Shadow private boolean f_90560_;
    @Shadow private Vec3 f_90552_;
    @Shadow protected abstract void m_90581_(Vec3 offset);

    @Inject(method = "setup", at = @At("TAIL"))
    private void fw$rebirthStanceView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo info) {
        // The shift is skipped whenever f_90560_ is true or there is no entity; the detached
        // argument itself is never read.
        if (f_90560_ || entity == null) return;
        Vec3 offset = RebirthStance.view(entity, partialTick);
        if (offset != null) m_90581_(f_90552_.m_82549_(offset));
    }
}
