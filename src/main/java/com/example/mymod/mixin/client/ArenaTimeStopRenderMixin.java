/*
 * Before the dispatcher renders any entity, passes every render argument and the dispatcher itself
 * to ArenaTimeStopClient.redraw. When redraw returns true, the vanilla render of that entity is
 * cancelled; otherwise it runs unchanged.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.kingarmor.boss.client.arena.ArenaTimeStopClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the arena time stop draw an entity itself; the vanilla render is skipped when it does.
 */
@Mixin(EntityRenderDispatcher.class)
abstract class ArenaTimeStopRenderMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$timeStop(Entity entity, double camX, double camY, double camZ,
                                         float yaw, float partialTick, PoseStack pose,
                                         MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The (Object) cast is needed because the mixin class is not a subtype of
        // EntityRenderDispatcher at compile time; at run time, this is the dispatcher.
        if (ArenaTimeStopClient.redraw((EntityRenderDispatcher) (Object) this, entity, camX, camY,
                camZ, yaw, partialTick, pose, buffers, light)) {
            ci.cancel();
        }
    }
}
